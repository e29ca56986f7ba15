/*
 * Drives the app one activity at a time. Each activity is built from the last started intent and
 * polled on the main looper. On each poll the test answers a permission request, the language
 * dialog or the login form, and then looks for the next started activity. Screenshots are numbered
 * through mShot across the whole run. The outer loop stops when an activity starts nothing within
 * its ticks, or after ten activities.
 */
package index.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stubserver.StubServer;

/**
 * The start: brings up the server replacement, launches the app under Robolectric through the manifest's launcher,
 * grants what it asks, and writes a PNG of each screen it reaches to target/screens/. A person's answers are taken
 * from system properties when given: start.language (zh or in) picks in the language dialog; start.account and
 * start.password sign that account up on the replacement and log in with it. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final File mScreens = new File("target/screens");
    /**
     * This is shared by every shot, so the file names keep one running order across activities.
     */
    private int mShot = 0;

    @Test
    public void start() throws Exception {
        StubServer.startForApp();
        TestServer.signPackage();
        Application app = RuntimeEnvironment.getApplication();
        String account = System.getProperty("start.account");
        String password = System.getProperty("start.password");
        mScreens.mkdirs();
        // The first activity comes from the package's launcher entry; a null intent means nothing
        // is launched and the loop does not run.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // This holds the last request object already answered, so a request that is still reported
        // on later ticks is not granted twice.
        ShadowActivity.PermissionsRequest handled = null;
        for (int step = 0; intent != null && step < 10; step++) {
            activity = (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            intent = null;
            // Each activity gets up to 300 polls, each taking at least 10ms, before the test stops
            // looking for its next activity.
            for (int tick = 0; intent == null && tick < 300; tick++) {
                idle();
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                if (asked != null && asked != handled) {
                    handled = asked;
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                    // Every requested permission is reported as granted, matching the grant made
                    // on the application just above.
                    int[] granted = new int[asked.requestedPermissions.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    // The shot is taken before the result is delivered, so it shows the screen as
                    // it was when the request was made.
                    shot(activity, null);
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                    // Continue skips the started-activity check for this tick, so the activity can
                    // react before the next poll.
                    continue;
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && System.getProperty("start.language") != null) {
                    shot(activity, dialog);
                    click(dialog.getWindow().getDecorView(), "id_widget_setting_language_dialog_" + System.getProperty("start.language"));
                    continue;
                }
                // The account is set to null after the first sign-in, so the login form is filled
                // and submitted only once.
                if (account != null && find(activity.getWindow().getDecorView(), "id_login_account_edittext") != null) {
                    TestServer.signUp(account, password);
                    shot(activity, null);
                    ((EditText) find(activity.getWindow().getDecorView(), "id_login_account_edittext")).setText(account);
                    ((EditText) find(activity.getWindow().getDecorView(), "id_login_password_edittext")).setText(password);
                    click(activity.getWindow().getDecorView(), "id_login_member_sign_in");
                    account = null;
                }
                // Started intents with no component are skipped, because only explicit activity
                // intents can be built as the next step.
                do {
                    intent = shadowOf(activity).getNextStartedActivity();
                } while (intent != null && intent.getComponent() == null);
            }
            // The last screen of each activity is saved, with its dialog when one is still
            // showing.
            shot(activity, ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep gives work posted from other threads time to reach the looper before the
        // next poll.
        Thread.sleep(10);
    }

    private static View find(View root, String idName) {
        // getIdentifier returns 0 for an unknown name, which is turned into null here instead of
        // passing 0 to findViewById.
        int id = root.getResources().getIdentifier(idName, "id", "index.chat");
        return id == 0 ? null : root.findViewById(id);
    }

    private static void click(View root, String idName) {
        View view = find(root, idName);
        // A missing view is skipped without failing the test.
        if (view != null) {
            view.performClick();
        }
    }

    private void shot(Activity activity, Dialog dialog) throws Exception {
        View view = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a view that is not yet laid out
        // is drawn onto a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The third shot of an activity class X with a dialog showing is named 03-X-dialog.png;
        // past 99 the number grows to three digits.
        String name = String.format("%02d-%s%s.png", ++mShot, activity.getClass().getSimpleName(), dialog != null ? "-dialog" : "");
        try (FileOutputStream out = new FileOutputStream(new File(mScreens, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
