/*
 * Tests the settings reached from the main screen's More tab on a freshly logged-in account. It
 * covers four notification switches saved to the server when leaving with back, the language
 * label, the version dialog, the FAQ list and switching the app to Indonesian. settings() builds
 * SettingActivity through an ActivityController from the intent the More tab started, so the
 * language test can take it through pause, stop and destroy after it finishes. Sub-screens are
 * reached by following the intent each tap starts, and data from the server is awaited with
 * TestServer.waitFor.
 */
package index.chat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.setting.FAQActivity;
import index.chat.activity.setting.NotifySettingActivity;
import index.chat.activity.setting.SettingActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;

/** Jobs 11 and 12: More → Setup: notification switches, language, version, FAQ. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Main screen of the account made in setUp, showing the More tab that opens Setup.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
        mMain = Screens.mainScreen(TestServer.newAccount(), "pw1234");
    }

    @After
    public void tearDown() {
        TestServer.tearDown();
    }

    /** More tab (the one shown) → Setup. */
    private ActivityController<SettingActivity> settings() throws Exception {
        // The More tab's view may not exist yet, so the test waits before clicking it.
        TestServer.waitFor("the More tab", () -> mMain.findViewById(R.id.id_more_item_setup) != null);
        mMain.findViewById(R.id.id_more_item_setup).performClick();
        // The intent the tap started is turned into a controller-driven activity, so the caller
        // owns its lifecycle.
        return Robolectric.buildActivity(SettingActivity.class, TestServer.nextStarted(mMain, SettingActivity.class)).setup();
    }

    private static NotifySettingActivity notifySettings(SettingActivity settings) throws Exception {
        settings.findViewById(R.id.id_setting_notification_switch_dock).performClick();
        final NotifySettingActivity screen = TestServer.follow(settings, NotifySettingActivity.class);
        // The test treats the chat switch becoming enabled as the sign that the server's values
        // have arrived.
        TestServer.waitFor("the switches from the server", () -> check(screen, R.id.id_notify_setting_turn_on_chat_check).isEnabled());
        return screen;
    }

    private static CheckBox check(NotifySettingActivity screen, int id) {
        return (CheckBox) screen.findViewById(id);
    }

    /** Settings → FAQ: the questions listed once they have arrived. */
    private static ExpandableListAdapter faq(SettingActivity settings) throws Exception {
        settings.findViewById(R.id.id_setting_common_problem_dock).performClick();
        FAQActivity faq = TestServer.follow(settings, FAQActivity.class);
        final ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.id_faq_expandablelistview);
        // The adapter stays null until the questions are loaded, hence the wait for a non-null
        // one.
        TestServer.waitFor("the questions", () -> list.getExpandableListAdapter() != null);
        return list.getExpandableListAdapter();
    }

    @Test
    public void notificationSwitchesAreSavedOnBack() throws Exception {
        SettingActivity settings = settings().get();
        final NotifySettingActivity first = notifySettings(settings);
        // All four switches are on for a new account.
        assertTrue(check(first, R.id.id_notify_setting_turn_on_chat_check).isChecked());
        assertTrue(check(first, R.id.id_notify_setting_turn_on_issue_check).isChecked());
        assertTrue(check(first, R.id.id_notify_setting_turn_on_order_check).isChecked());
        assertTrue(check(first, R.id.id_notify_setting_turn_on_service_check).isChecked());

        // performClick toggles, so chat and order go off while issue and service stay on.
        check(first, R.id.id_notify_setting_turn_on_chat_check).performClick();
        check(first, R.id.id_notify_setting_turn_on_order_check).performClick();
        first.onBackPressed();
        // The switches are saved on back, after which the screen finishes; waiting makes the
        // reopened screen read the saved values.
        TestServer.waitFor("the switches to be saved", first::isFinishing);

        NotifySettingActivity again = notifySettings(settings);
        assertFalse(check(again, R.id.id_notify_setting_turn_on_chat_check).isChecked());
        assertTrue(check(again, R.id.id_notify_setting_turn_on_issue_check).isChecked());
        assertFalse(check(again, R.id.id_notify_setting_turn_on_order_check).isChecked());
        assertTrue(check(again, R.id.id_notify_setting_turn_on_service_check).isChecked());
    }

    @Test
    public void versionInfoAndFaq() throws Exception {
        // A new account shows Traditional Chinese as its language.
        SettingActivity settings = settings().get();
        assertEquals(settings.getString(R.string.setting_zh_tw),
                ((TextView) settings.findViewById(R.id.id_setting_language_type)).getText().toString());

        settings.findViewById(R.id.id_setting_version_info_dock).performClick();
        Dialog version = TestServer.dialog();
        // The dialog text is the version label, a space and the version name.
        assertEquals(settings.getString(R.string.gen_app_version) + " 1.3.7",
                ((TextView) version.findViewById(R.id.id_widget_setting_version_info_content)).getText().toString());
        version.dismiss();

        ExpandableListAdapter questions = faq(settings);
        // the first category's questions (stubs/stubserver/content.json), in the app's language (zh-TW)
        assertEquals(2, questions.getGroupCount());
        assertEquals("如何變更密碼？", questions.getGroup(0));
        assertEquals("請到個人資料頁，選擇「變更密碼」。", questions.getChild(0, 0));
    }

    @Test
    public void indonesianIsPickedAndTheMainScreenRestartsInIt() throws Exception {
        ActivityController<SettingActivity> controller = settings();
        SettingActivity settings = controller.get();
        settings.findViewById(R.id.id_setting_language_dock).performClick();
        // Picking Indonesian finishes the settings screen at once. Destroying it through the
        // controller lets the rest of the test run as if the user had left it.
        TestServer.dialog().findViewById(R.id.id_widget_setting_language_dialog_in).performClick();
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy();

        // The language change is not applied at once, so the test polls ResourceCenter for
        // LanguageType.IN.
        TestServer.waitFor("the language change", () -> ResourceCenter.getInstance().getAppCurrentLanguage() == LanguageType.IN);
        // The main screen restarts in the new language: a new MainActivity is started and the old
        // one finishes.
        TestServer.nextStarted(mMain, MainActivity.class);
        assertTrue(mMain.isFinishing());

        // screens opened from now on are in Indonesian, the FAQ in its English text
        SettingActivity reopened = TestServer.open(SettingActivity.class, new Intent());
        // Screens.indonesian reads the title from the Indonesian resources whatever the test's
        // locale, so this shows the reopened screen uses them.
        assertEquals(Screens.indonesian(R.string.setting_title),
                ((TextView) reopened.findViewById(R.id.id_title_bar_text)).getText().toString());
        assertEquals(reopened.getString(R.string.setting_in),
                ((TextView) reopened.findViewById(R.id.id_setting_language_type)).getText().toString());
        // The FAQ now comes back in English even though the app is in Indonesian.
        assertEquals("How do I change my password?", faq(reopened).getGroup(0));
    }
}
