package index.chat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import index.chat.TestServer;
import index.chat.base.PreferenceMgr;
import index.chat.data.LoginInfo;
import index.chat.data.OtherLoginType;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.LoginRequestParam;

/** Sign-up, log-in and sessions through DataService, as the start and login screens call them. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private DataService mDataService;

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
        mDataService = DataService.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        String account = TestServer.newAccount();
        LoginInfo signedUp = TestServer.signUp(account, "pw1234");
        assertNotNull(signedUp.token);

        LoginInfo loggedIn = (LoginInfo) logIn(account, "pw1234");
        assertEquals(signedUp.userId, loggedIn.userId);
        assertEquals(signedUp.remitUUId, loggedIn.remitUUId);
        assertEquals(loggedIn.token, PreferenceMgr.getInstance(null).getToken());
    }

    @Test
    public void wrongPasswordOrUnknownAccountGives2000() throws Exception {
        String account = TestServer.newAccount();
        TestServer.signUp(account, "right-one");

        Object wrongPassword = logIn(account, "wrong-one");
        assertSame(EECError.LOGIN_INFO_ERROR, wrongPassword);
        assertEquals(2000, ((EECError) wrongPassword).errCode);
        assertSame(EECError.LOGIN_INFO_ERROR, logIn(TestServer.newAccount(), "right-one"));
    }

    @Test
    public void secondLogInMakesTheFirstSessionLoggedInElsewhere() throws Exception {
        String account = TestServer.newAccount();
        String first = TestServer.signUp(account, "pw1234").token;
        String second = ((LoginInfo) logIn(account, "pw1234")).token;
        assertNotEquals(first, second);

        assertEquals(OtherLoginType.OTHERLOGIN, isOtherLogin(first));
        assertEquals(OtherLoginType.CURRENTSESSION, isOtherLogin(second));
        assertEquals(OtherLoginType.EXPIRE, isOtherLogin("no-such-token"));
    }

    /** LoginInfo on success, EECError on failure. */
    private Object logIn(String account, String password) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        mDataService.login(new LoginRequestParam(account.toUpperCase(), password, TestServer.COMPANY), new LoginDataAgent.LoginCallback() {
            @Override
            public void onLoginOK(LoginInfo loginInfo) {
                result.set(loginInfo);
            }

            @Override
            public void onLoginError(LoginRequestParam requestParam, EECError error) {
                result.set(error);
            }
        });
        return TestServer.await(result);
    }

    private OtherLoginType isOtherLogin(String token) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        mDataService.isOtherLogin(token, new LoginDataAgent.IsOtherLoginCallback() {
            @Override
            public void onIsOtherLoginError(EECError error) {
                result.set(error);
            }

            @Override
            public void onIsOtherLoginResult(OtherLoginType otherLoginType) {
                result.set(otherLoginType);
            }
        });
        return (OtherLoginType) TestServer.await(result);
    }
}
