/*
 * Runs the account lifecycle against the test server: a fresh account is signed up and then logged
 * into again. The tests check that both answers name the same user and that the stored token
 * follows the latest log-in. They also check that bad credentials give one shared error, and how
 * each token's session state reads after a second log-in.
 */
package index.chat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import index.chat.TestServer;
import index.chat.base.PreferenceMgr;
import index.chat.data.LoginInfo;
import index.chat.data.OtherLoginType;
import index.chat.dataAgent.core.EECError;

/** Sign-up, log-in and sessions through DataService, as the start and login screens call them. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        String account = TestServer.newAccount();
        LoginInfo signedUp = TestServer.signUp(account, "pw1234");
        assertNotNull(signedUp.token);

        // The account is logged in upper-cased, so this only passes if the server matches accounts
        // without regard to case.
        LoginInfo loggedIn = (LoginInfo) TestServer.logIn(account.toUpperCase(), "pw1234");
        assertEquals(signedUp.userId, loggedIn.userId);
        assertEquals(signedUp.remitUUId, loggedIn.remitUUId);
        // PreferenceMgr must hold the token from this log-in, not the one from sign-up.
        assertEquals(loggedIn.token, PreferenceMgr.getInstance(null).getToken());
    }

    @Test
    public void wrongPasswordOrUnknownAccountGives2000() throws Exception {
        String account = TestServer.newAccount();
        TestServer.signUp(account, "right-one");

        Object wrongPassword = TestServer.logIn(account.toUpperCase(), "wrong-one");
        assertSame(EECError.LOGIN_INFO_ERROR, wrongPassword);
        assertEquals(2000, ((EECError) wrongPassword).errCode);
        // An unknown account gets the very same constant as a wrong password, so callers cannot
        // tell the two cases apart.
        assertSame(EECError.LOGIN_INFO_ERROR, TestServer.logIn(TestServer.newAccount().toUpperCase(), "right-one"));
    }

    @Test
    public void secondLogInMakesTheFirstSessionLoggedInElsewhere() throws Exception {
        String account = TestServer.newAccount();
        String first = TestServer.signUp(account, "pw1234").token;
        String second = ((LoginInfo) TestServer.logIn(account.toUpperCase(), "pw1234")).token;
        assertNotEquals(first, second);

        // The sign-up token now reads as logged in elsewhere, the newer one as current, and a
        // token never issued as expired.
        assertEquals(OtherLoginType.OTHERLOGIN, TestServer.sessionState(first));
        assertEquals(OtherLoginType.CURRENTSESSION, TestServer.sessionState(second));
        assertEquals(OtherLoginType.EXPIRE, TestServer.sessionState("no-such-token"));
    }
}
