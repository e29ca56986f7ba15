/*
 * Covers three ways a session ends, each starting from Screens.mainScreen on a new account. The
 * first is the logout button on my profile, the second is a log-in of the same account on another
 * device, and the third is the server ending the token. Every path must end with StartActivity
 * started. The first two also check that the main screen finishes and the token is gone.
 */
package index.chat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.login.StartActivity;
import index.chat.activity.remit.profile.RemitProfileActivity;
import index.chat.base.PreferenceMgr;
import index.chat.data.OtherLoginType;

/** Jobs 5 and 6: logging out from my profile, and being logged out when the session ends elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private Application mApp;
    /**
     * Read after each logout to prove the stored login data was cleared.
     */
    private PreferenceMgr mPrefs;

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceMgr.getInstance(mApp);
    }

    @After
    public void tearDown() {
        TestServer.tearDown();
    }

    @Test
    public void logoutFromMyProfileEndsTheSessionAndReturnsToStart() throws Exception {
        MainActivity main = Screens.mainScreen(TestServer.newAccount(), "pw1234");
        // The token is kept before logout so that the server's state for it can be queried
        // afterwards.
        String token = mPrefs.getToken();
        RemitProfileActivity profile = Screens.chatProfile(main);

        profile.findViewById(R.id.id_edit_profile_logout).performClick();
        assertNull("login data is cleared at once", mPrefs.getToken());
        // Clearing the token happens at once, but the profile closes later, so the test polls for
        // it.
        TestServer.waitFor("the profile to close", profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        TestServer.nextStarted(main, StartActivity.class);
        assertTrue(main.isFinishing());
        // -1 is what getUserId reads once no user is stored.
        assertEquals(-1, mPrefs.getUserId());
        assertNull(mPrefs.getUserPassword());
        // The server itself must mark the token expired, not just the app forgetting it locally.
        assertEquals(OtherLoginType.EXPIRE, TestServer.sessionState(token));
    }

    @Test
    public void logInElsewhereLogsThisDeviceOut() throws Exception {
        String account = TestServer.newAccount();
        MainActivity main = Screens.mainScreen(account, "pw1234");

        // A second log-in of the same account ends this device's session on the server; the app
        // learns of it with no tap here.
        TestServer.logInElsewhere(account, "pw1234");
        TestServer.eventToast(R.string.hint_multi_login);
        TestServer.nextStarted(main, StartActivity.class);
        assertTrue(main.isFinishing());
        assertNull(mPrefs.getToken());
    }

    @Test
    public void endedSessionSendsBackToStart() throws Exception {
        Screens.mainScreen(TestServer.newAccount(), "pw1234");
        // the server ends the session (as when it expires): the next poll answers 403
        TestServer.post("user/logout", new JSONObject().put("TOKEN", mPrefs.getToken()));

        TestServer.eventToast(R.string.hint_token_expire);
        // The start is looked up on the application's shadow rather than on an activity.
        Intent start = shadowOf(mApp).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // Only the NEW_TASK bit is tested, so other flags on the intent do not matter.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
