/*
 * Launches StartActivity through the manifest's launcher intent under Robolectric and checks where
 * it leads. launch resolves and opens that intent. answerPermission answers the
 * notification-permission request the start screen makes. TestServer reports the dialogs, toasts
 * and next screens that follow. setUp leaves the permission ungranted and the first-install flag
 * set, so the first two tests see the permission request and the language picker; the
 * stored-session test grants and clears them itself.
 */
package index.chat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.login.LoginActivity;
import index.chat.activity.login.StartActivity;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;

/** The start from the launcher: permission, first-start language picker, and where a stored session leads. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestServer.tearDown();
    }

    /** The launcher intent the manifest declares, shown. */
    private StartActivity launch() {
        // Fails unless the manifest's MAIN/LAUNCHER entry names StartActivity, then opens that
        // very intent.
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity", launcher);
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        return TestServer.open(StartActivity.class, launcher);
    }

    /**
     * Reads the last request the shadow recorded and checks that its first entry is
     * POST_NOTIFICATIONS. It then hands the activity a single result for it, as the system does
     * after the user answers.
     */
    private static void answerPermission(Activity activity, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", asked);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
    }

    @Test
    public void firstStartPicksLanguageThenShowsLogin() throws Exception {
        StartActivity start = launch();
        answerPermission(start, PackageManager.PERMISSION_GRANTED);

        Dialog picker = TestServer.dialog();
        assertFalse("the picker must not be cancellable", shadowOf(picker).isCancelable());
        picker.findViewById(R.id.id_widget_setting_language_dialog_in).performClick();
        assertFalse(picker.isShowing());
        // Tapping the Indonesian entry sets the app language and also clears the first-install
        // flag, so a later start skips the picker.
        assertEquals(LanguageType.IN, ResourceCenter.getInstance().getAppCurrentLanguage());
        assertFalse(PreferenceMgr.getInstance(mApp).isFirstTimeInstall());

        LoginActivity login = TestServer.follow(start, LoginActivity.class);
        assertTrue(start.isFinishing());
        assertTrue(login.findViewById(R.id.id_login_account_edittext) instanceof EditText);
        assertTrue(login.findViewById(R.id.id_login_password_edittext) instanceof EditText);
        assertTrue(login.findViewById(R.id.id_login_member_sign_in).isShown());
        assertTrue(login.findViewById(R.id.id_fb_login_button).isShown());
        // the login screen speaks the language just picked
        assertEquals(Screens.indonesian(R.string.gen_login),
                ((TextView) login.findViewById(R.id.id_title_bar_text)).getText().toString());

        // a second start does not ask again
        StartActivity again = launch();
        answerPermission(again, PackageManager.PERMISSION_GRANTED);
        TestServer.nextStarted(again, LoginActivity.class);
        // No new dialog appeared on the second start: the latest dialog is still the first picker.
        assertSame(picker, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedPermissionClosesTheApp() throws Exception {
        StartActivity start = launch();
        answerPermission(start, PackageManager.PERMISSION_DENIED);
        // A denied permission finishes the start screen without opening login or main.
        assertTrue(start.isFinishing());
        assertNull(TestServer.started(start));
    }

    @Test
    public void storedSessionGoesStraightToMainOrLogsInAgain() throws Exception {
        // Set here so the launch goes straight to the stored-session check, with no permission
        // request or picker in between.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PreferenceMgr.getInstance(mApp).markNotFirstTimeInstall();
        String account = TestServer.newAccount();
        // TestServer.signUp leaves the app signed in; its token is kept to compare after each
        // launch.
        String current = TestServer.signUp(account, "pw1234").token;

        // current session: no new log-in
        TestServer.nextStarted(launch(), MainActivity.class);
        assertEquals(current, PreferenceMgr.getInstance(mApp).getToken());

        // taken over by another device: a silent log-in with the stored password gets a new session
        TestServer.logInElsewhere(account, "pw1234");
        TestServer.nextStarted(launch(), MainActivity.class);
        String renewed = PreferenceMgr.getInstance(mApp).getToken();
        assertNotNull(renewed);
        assertFalse(current.equals(renewed));

        // stored password no longer right: the splash closes with the error and the session is dropped
        PreferenceMgr.getInstance(mApp).setUserPassword("not-it");
        // Another log-in elsewhere makes the stored session stale again, so this launch must try
        // the silent log-in with the wrong stored password.
        TestServer.logInElsewhere(account, "pw1234");
        StartActivity start = launch();
        // The toast joins the app's login-error text with the server's own message.
        TestServer.toast(mApp.getResources().getString(R.string.hint_login_error) + "no this user or incorrect password");
        assertTrue(start.isFinishing());
        // Dropping the session clears the token and resets the stored user id to -1.
        assertNull(PreferenceMgr.getInstance(mApp).getToken());
        assertEquals(-1, PreferenceMgr.getInstance(mApp).getUserId());
    }
}
