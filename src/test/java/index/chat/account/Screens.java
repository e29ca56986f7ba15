package index.chat.account;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.FragmentTabHost;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.remit.profile.RemitProfileActivity;

/** Plumbing the account tests share: the main screen of a new account, my profile screen, the Indonesian texts. */
final class Screens {

    private Screens() {
    }

    /** The app's text in Indonesian (values-in), whatever the language now in use. */
    static String indonesian(int id) {
        Context app = RuntimeEnvironment.getApplication();
        // The configuration is copied so the application's own locale is left unchanged.
        Configuration in = new Configuration(app.getResources().getConfiguration());
        // "in" is the language code Android uses for Indonesian resources (values-in).
        in.setLocale(new Locale("in", "ID"));
        return app.createConfigurationContext(in).getString(id);
    }

    /** A new account, signed up and logged in (the session stored as after a log-in), on the main screen. */
    static MainActivity mainScreen(String account, String password) throws Exception {
        TestServer.signUp(account, password);
        // No intent is passed; the main screen runs on the session signUp stored.
        return TestServer.open(MainActivity.class, null);
    }

    /** Main screen → my avatar → profile → its "chat data" tab, once my profile has arrived. */
    static RemitProfileActivity chatProfile(MainActivity main) throws Exception {
        main.findViewById(R.id.id_main_title_bar_avatar).performClick();
        final RemitProfileActivity profile = TestServer.follow(main, RemitProfileActivity.class);
        ((FragmentTabHost) profile.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The progress bar is null until the tab's layout exists. Once it is hidden, my profile
        // has arrived.
        TestServer.waitFor("my profile", () -> profile.findViewById(R.id.id_edit_profile_progressbar) != null
                && profile.findViewById(R.id.id_edit_profile_progressbar).getVisibility() != View.VISIBLE);
        return profile;
    }
}
