package index.chat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTabHost;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.remit.profile.RemitProfileActivity;
import index.chat.data.profile.UserProfileInfo;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;
import index.chat.service.EventService;
import stubserver.StubServer;

/** Plumbing the account tests share: following started screens, waiting on the paused looper, a second device. */
final class Screens {

    private static final long TIMEOUT_MS = 10000;

    private Screens() {
    }

    /** Builds and shows a screen as the system would start it. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper until the condition holds (at most 10 s). The paused looper's clock moves only when told,
     * so it is moved on with the wait: delayed work (the 3 s between event polls) comes due as on a device.
     */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** The next screen the activity starts (waits for it), which must be of the given class. */
    static Intent next(final Activity from, Class<? extends Activity> expected) throws Exception {
        final Intent[] started = new Intent[1];
        until(expected.getSimpleName() + " to be started", () -> {
            started[0] = started(from);
            return started[0] != null;
        });
        assertNotNull("not a screen of this app: " + started[0], started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The next screen the activity has started (the system's permission dialogs passed over), or null. */
    static Intent started(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Follows the next started screen and shows it. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        return open(expected, next(from, expected));
    }

    /** Waits for a toast with exactly this text; once seen, it is forgotten, so the next wait needs a new one. */
    static void toast(final String text) throws Exception {
        until("toast \"" + text + "\" (last: " + ShadowToast.getTextOfLatestToast() + ")",
                () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** The dialog on top, which must be showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("dialog not showing", dialog.isShowing());
        return dialog;
    }

    /** The app's text in Indonesian (values-in), whatever the language now in use. */
    static String indonesian(int id) {
        Context app = RuntimeEnvironment.getApplication();
        Configuration in = new Configuration(app.getResources().getConfiguration());
        in.setLocale(new Locale("in", "ID"));
        return app.createConfigurationContext(in).getString(id);
    }

    /** Stops event polling, so that nothing of one test runs on into the next. */
    static void stopEvents() {
        EventService.getInstance(null).stopGetEvent();
    }

    /**
     * Event polling as on a fresh start of this application: the singletons outlive the test's application and
     * main looper, so a poll whose answer an earlier test's looper dropped would still count as running, and the
     * applications of earlier tests would still listen for multi-login events.
     */
    static void freshEvents(Application app) throws Exception {
        EventService events = EventService.getInstance(app);
        events.stopGetEvent();
        Field agentField = EventService.class.getDeclaredField("m_eventDA");
        agentField.setAccessible(true);
        Object agent = agentField.get(events);
        Field task = agent.getClass().getDeclaredField("mCurrentTask");
        task.setAccessible(true);
        task.set(agent, null);
        Field listeners = EventService.class.getDeclaredField("mMultiLoginEventListener");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(events)).retainAll(Collections.singleton(app));
    }

    /** A new account, signed up and logged in (the session stored as after a log-in), on the main screen. */
    static MainActivity mainScreen(String account, String password) throws Exception {
        TestServer.signUp(account, password);
        return open(MainActivity.class, new Intent());
    }

    /** Main screen → my avatar → profile → its "chat data" tab, once my profile has arrived. */
    static RemitProfileActivity chatProfile(MainActivity main) throws Exception {
        main.findViewById(R.id.id_main_title_bar_avatar).performClick();
        final RemitProfileActivity profile = follow(main, RemitProfileActivity.class);
        ((FragmentTabHost) profile.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        until("my profile", () -> profile.findViewById(R.id.id_edit_profile_progressbar) != null
                && profile.findViewById(R.id.id_edit_profile_progressbar).getVisibility() != View.VISIBLE);
        return profile;
    }

    /**
     * Shared storage and the FileProvider on it as on a device: Robolectric puts the public folders (DCIM…) under
     * another root than Environment.getExternalStorageDirectory(), and androidx keeps the FileProvider's resolved
     * paths in a static cache, which would still point at an earlier test's folders.
     */
    static void freshStorage() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        forgetFileProvider();
    }

    /** Drops the FileProvider's cached paths, so that no later test finds this test's folders there. */
    static void forgetFileProvider() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** My profile as the server now has it (user/getSelfInfo, as the profile screens ask for it). */
    static UserProfileInfo myProfile() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(null).getUserProfile(new UserDataAgent.GetProfileCallback() {
            @Override
            public void onGetProfileSuccess(UserProfileInfo info) {
                result.set(info);
            }

            @Override
            public void onGetProfileError(EECError error) {
                result.set(error);
            }
        });
        return (UserProfileInfo) TestServer.await(result);
    }

    /** Logs the account in on another device (straight to the server): its earlier sessions are taken over. */
    static void logInElsewhere(String account, String password) throws Exception {
        post("user/login2", new JSONObject().put("USERID", account).put("PASSWORD", password)
                .put("COMPANYID", TestServer.COMPANY).put("VERSION", "1.3.7"));
    }

    /** One call straight to the server, as another device or the server's own side makes it; it must succeed. */
    static JSONObject post(String api, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty(StubServer.PROP_SERVER) + "1.2/" + api)
                .openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
        assertEquals(answer.toString(), 0, answer.getInt("ERR"));
        return answer;
    }
}
