/*
 * Drives the login screen's Facebook path against the server that TestServer.setUp starts, each
 * test on a fresh device and closed by TestServer.tearDown. facebookAnswers builds, through the
 * SDK's non-public LoginClient types, the result the SDK hands back and feeds it to
 * LoginActivity.onActivityResult. One test sends an id the server has never seen and follows the
 * confirm dialog to sign-up. The other registers the id on the server first and expects the main
 * screen. It then takes that session over with a direct loginFB and checks that the next start
 * logs in again with a new token.
 */
package index.chat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginBehavior;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.login.LoginActivity;
import index.chat.activity.login.PreRegisterActivity;
import index.chat.activity.login.StartActivity;
import index.chat.base.PreferenceMgr;

/**
 * Job 2: logging in with Facebook. The log-in at Facebook itself cannot complete here, so its result is handed to
 * the login screen the way the Facebook SDK hands it back (onActivityResult with the SDK's result), and the app's
 * part runs from there: profile id → user/loginFB → main screen, or the "not registered" dialog → sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
    }

    @After
    public void tearDown() {
        TestServer.tearDown();
    }

    /** Facebook answers the login screen's request with a granted log-in of this Facebook user. */
    private static void facebookAnswers(LoginActivity login, String fbId) throws Exception {
        // The app reads the Facebook user id from this current profile before calling
        // user/loginFB.
        Profile.setCurrentProfile(new Profile(fbId, "Test", null, "User", "Test User", null));
        Set<String> permissions = Collections.singleton("public_profile");
        // Expires one hour from now (3,600,000 ms), so the SDK does not treat the token as expired
        // when it handles the result.
        AccessToken token = new AccessToken("token-" + fbId, FacebookSdk.getApplicationId(), fbId, permissions, null,
                null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000L), new Date(), null);
        // The SDK builds its result from the request it sent, and Request's constructor is not
        // public, so reflection makes one with the same permissions and application id.
        Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
        Constructor<?> newRequest = request.getDeclaredConstructor(LoginBehavior.class, Set.class,
                Class.forName("com.facebook.login.DefaultAudience"), String.class, String.class, String.class);
        newRequest.setAccessible(true);
        Object asked = newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, permissions,
                Enum.valueOf(Class.forName("com.facebook.login.DefaultAudience").asSubclass(Enum.class), "FRIENDS"),
                "rerequest", FacebookSdk.getApplicationId(), "auth-" + fbId);
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request, AccessToken.class);
        tokenResult.setAccessible(true);
        // The extra key is the one under which the SDK's login fragment returns its result. With
        // RESULT_OK and the SDK's login request code, the screen handles it as a granted Facebook
        // log-in.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, asked, token));
        login.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, data);
    }

    @Test
    public void unregisteredFacebookUserIsSentToSignUp() throws Exception {
        LoginActivity login = TestServer.open(LoginActivity.class, new Intent());
        // Prefixing a fresh account id gives a Facebook id no test has registered, so the server
        // answers that it is unknown.
        facebookAnswers(login, "fb" + TestServer.newAccount());

        TestServer.waitFor("the not-registered dialog",
                () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Confirming the dialog must start PreRegisterActivity and finish the login screen.
        TestServer.dialog().findViewById(R.id.id_is_ok).performClick();
        TestServer.nextStarted(login, PreRegisterActivity.class);
        assertTrue(login.isFinishing());
        // No log-in succeeded, so no session token may have been stored.
        assertNull(PreferenceMgr.getInstance(login).getToken());
    }

    @Test
    public void registeredFacebookUserLogsInAndStaysLoggedIn() throws Exception {
        String fbId = "fb" + TestServer.newAccount();
        // Registered straight on the server, so the app's loginFB finds the account.
        TestServer.post("user/registerFB", new JSONObject().put("COMPANYID", TestServer.COMPANY).put("USERID", fbId)
                .put("NAME", "Test User").put("PHOTO", ""));

        LoginActivity login = TestServer.open(LoginActivity.class, new Intent());
        facebookAnswers(login, fbId);
        TestServer.nextStarted(login, MainActivity.class);
        PreferenceMgr prefs = PreferenceMgr.getInstance(login);
        assertTrue(prefs.getIsFb());
        assertEquals(fbId, prefs.getAccount());
        // Kept so the re-login's token can be told apart from this session's.
        String first = prefs.getToken();

        // taken over elsewhere: the next start logs in again through Facebook's id
        TestServer.post("user/loginFB", new JSONObject().put("COMPANYID", TestServer.COMPANY).put("USERID", fbId)
                .put("PASSWORD", fbId).put("VERSION", "1.3.7"));
        // With notification permission granted and the install marked as not the first,
        // StartActivity is expected to go straight on to MainActivity, which nextStarted checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs.markNotFirstTimeInstall();
        TestServer.nextStarted(TestServer.open(StartActivity.class, new Intent()), MainActivity.class);
        assertTrue(prefs.getIsFb());
        // The stored token changed, so the start logged in anew instead of keeping the taken-over
        // session.
        assertFalse(first.equals(prefs.getToken()));
    }
}
