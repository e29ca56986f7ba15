package index.chat.more;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;

/** Plumbing the tests of the More area share: a signed-in start, bounded waits, views by id name. */
final class MoreKit {

    private MoreKit() {
    }

    /** The server, the zh-TW language the app starts in, and a new account that is left logged in. */
    static void signedIn() throws Exception {
        TestServer.setUp();
        ResourceCenter.getInstance().setLanguageType(LanguageType.ZH);
        TestServer.signUp(TestServer.newAccount(), "pw1234");
    }

    /** Runs the main looper for about the given time. */
    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** The answer a callback puts in the holder: the value on success, the EECError on failure. */
    static Object answer(Call call) throws Exception {
        AtomicReference<Object> holder = new AtomicReference<Object>();
        call.start(holder);
        return TestServer.await(holder);
    }

    interface Call {
        void start(AtomicReference<Object> holder) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, String idName) {
        int id = root.getResources().getIdentifier(idName, "id", "index.chat");
        View view = id == 0 ? null : root.findViewById(id);
        assertNotNull("no view " + idName, view);
        return (T) view;
    }

    static <T extends View> T find(Activity activity, String idName) {
        return find(activity.getWindow().getDecorView(), idName);
    }

    /** The main screen as the given intent opens it (null: as the start does), settled on its More tab. */
    static MainActivity mainActivity(Intent opening) throws Exception {
        // the location the main screen asks for is granted, so that it starts nothing else
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = opening != null ? opening : new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final int dot = activity.getResources().getIdentifier("id_more_item_eec_cargo_notify_dot", "id", "index.chat");
        until(() -> activity.findViewById(dot) != null);
        idle(300);
        return activity;
    }
}
