package index.chat.more;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import index.chat.TestServer;
import index.chat.activity.MainActivity;

/** Plumbing the tests of the More area share: the main screen on its More tab. */
final class MoreKit {

    private MoreKit() {
    }

    /** The main screen as the given intent opens it (null: as the start does), settled on its More tab. */
    static MainActivity mainActivity(Intent opening) throws Exception {
        // the location the main screen asks for is granted, so that it starts nothing else
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        final MainActivity activity = TestServer.open(MainActivity.class, opening);
        // The More tab counts as shown once its cargo notify dot exists.
        TestServer.waitFor("the More tab", () -> activity.findViewById(activity.getResources()
                .getIdentifier("id_more_item_eec_cargo_notify_dot", "id", "index.chat")) != null);
        // This lets the rest of the start-up settle before a test acts.
        TestServer.idle(300);
        return activity;
    }
}
