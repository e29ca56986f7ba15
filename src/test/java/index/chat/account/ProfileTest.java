/*
 * Exercises my own profile screen, reached through Screens.chatProfile. The tests edit and save
 * fields, change the password through its dialog, set and remove the avatar from the camera or the
 * gallery, and unblock a user from the block list. Results are checked both on screen and on the
 * server through TestServer.myProfile and TestServer.logIn. profile() logs in on the first call
 * and then reopens the profile from the same main screen, so a test can save, reopen and compare.
 * Camera and gallery are faked by writing or creating a picture file and feeding the result intent
 * back through Robolectric's shadow.
 */
package index.chat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.editprofile.BlackListActivity;
import index.chat.activity.remit.profile.RemitProfileActivity;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.LoginInfo;
import index.chat.dataAgent.core.EECError;

/** Jobs 7–10 on my profile (main screen → avatar → "chat data" tab): edit, password, avatar, block list. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private String mAccount;
    /**
     * Main screen made on the first profile() call and reused by later calls in the same test;
     * blockedUserIsListedAndUnblocked sets it itself.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
        mAccount = TestServer.newAccount();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.tearDown();
    }

    private RemitProfileActivity profile() throws Exception {
        // Only the first call signs up, so a second profile() in the same test reopens the profile
        // of the same session.
        if (mMain == null) {
            mMain = Screens.mainScreen(mAccount, "pw1234");
        }
        return Screens.chatProfile(mMain);
    }

    private static EditText edit(Activity screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void myProfileShowsAndSaves() throws Exception {
        RemitProfileActivity profile = profile();
        // Expected values are the ones signUp gave the account; the password is shown as eight
        // asterisks, not as its text.
        assertEquals(mAccount, text(profile, R.id.id_edit_profile_arc_number));
        assertEquals("Test User", text(profile, R.id.id_edit_profile_name));
        assertEquals("********", text(profile, R.id.id_edit_profile_password));
        assertEquals("0912345678", text(profile, R.id.id_edit_profile_mobile));
        assertEquals("Test User", text(profile, R.id.id_edit_profile_nickname));
        assertTrue(((RadioButton) profile.findViewById(R.id.id_edit_profile_sex_m)).isChecked());
        assertTrue(((CheckBox) profile.findViewById(R.id.id_edit_profile_publish_checker)).isChecked());

        edit(profile, R.id.id_edit_profile_mobile).setText("0987654321");
        edit(profile, R.id.id_edit_profile_nickname).setText("Budi");
        edit(profile, R.id.id_edit_profile_status).setText("sibuk");
        edit(profile, R.id.id_edit_profile_self_introduction).setText("Halo semua");
        edit(profile, R.id.id_edit_profile_nationality).setText("Indonesia");
        edit(profile, R.id.id_edit_profile_home_town).setText("Bandung");
        // Non-ASCII text is included to check that it survives the save and reload.
        edit(profile, R.id.id_edit_profile_work_area).setText("桃園");
        edit(profile, R.id.id_edit_profile_company).setText("ACME");
        ((RadioButton) profile.findViewById(R.id.id_edit_profile_sex_f)).setChecked(true);
        ((CheckBox) profile.findViewById(R.id.id_edit_profile_publish_checker)).setChecked(false);
        profile.findViewById(R.id.id_edit_profile_save).performClick();
        // Saving closes the profile once the server answers; waiting here makes sure the reopened
        // profile reads the saved data.
        TestServer.waitFor("the profile to close after saving", profile::isFinishing);

        RemitProfileActivity again = profile();
        assertEquals("0987654321", text(again, R.id.id_edit_profile_mobile));
        assertEquals("Budi", text(again, R.id.id_edit_profile_nickname));
        assertEquals("sibuk", text(again, R.id.id_edit_profile_status));
        assertEquals("Halo semua", text(again, R.id.id_edit_profile_self_introduction));
        assertEquals("Indonesia", text(again, R.id.id_edit_profile_nationality));
        assertEquals("Bandung", text(again, R.id.id_edit_profile_home_town));
        assertEquals("桃園", text(again, R.id.id_edit_profile_work_area));
        assertEquals("ACME", text(again, R.id.id_edit_profile_company));
        assertTrue(((RadioButton) again.findViewById(R.id.id_edit_profile_sex_f)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.id_edit_profile_publish_checker)).isChecked());
    }

    @Test
    public void profileIsNotSavedWithBadMobileOrEmptyNickname() throws Exception {
        RemitProfileActivity profile = profile();
        // Five digits, while the toast below expects a 10-digit number.
        edit(profile, R.id.id_edit_profile_mobile).setText("09123");
        edit(profile, R.id.id_edit_profile_status).setText("not saved");
        profile.findViewById(R.id.id_edit_profile_save).performClick();
        // This is a literal string, not a resource, so the check depends on the toast text exactly
        // as the app builds it.
        TestServer.toast("NO. HANDPHONE HARUS 10 ANGKA. CONTOH : 0911111111");

        edit(profile, R.id.id_edit_profile_mobile).setText("0912345678");
        edit(profile, R.id.id_edit_profile_nickname).setText("");
        profile.findViewById(R.id.id_edit_profile_save).performClick();
        // An empty nickname brings up a dialog instead of a toast, and its OK button only closes
        // that dialog.
        Dialog empty = TestServer.dialog();
        empty.findViewById(R.id.id_is_ok).performClick();
        assertFalse(empty.isShowing());

        assertFalse(profile.isFinishing());
        // The status typed above never reached the server: both refusals stopped the save.
        assertEquals("", TestServer.myProfile().status);
    }

    @Test
    public void passwordChanges() throws Exception {
        RemitProfileActivity profile = profile();
        profile.findViewById(R.id.id_edit_profile_change_password_button).performClick();
        Dialog dialog = TestServer.dialog();
        ((EditText) dialog.findViewById(R.id.id_edit_profile_old_password)).setText("pw1234");
        ((EditText) dialog.findViewById(R.id.id_edit_profile_new_password)).setText("pw5678");
        ((EditText) dialog.findViewById(R.id.id_edit_profile_confirm_password)).setText("pw5678");
        // Old, new and confirmation are all filled before OK; on success the app toasts and closes
        // the dialog.
        dialog.findViewById(R.id.id_widget_edit_profile_change_password_ok).performClick();
        TestServer.toast(profile.getString(R.string.edit_profile_change_password_success));
        assertFalse(dialog.isShowing());

        assertTrue(TestServer.logIn(mAccount, "pw5678") instanceof LoginInfo);
        // The old password must now fail with LOGIN_INFO_ERROR; logIn returns either a LoginInfo
        // or an EECError.
        assertEquals(EECError.LOGIN_INFO_ERROR.errCode, ((EECError) TestServer.logIn(mAccount, "pw1234")).errCode);
    }

    @Test
    public void passwordChangeRefusals() throws Exception {
        RemitProfileActivity profile = profile();
        profile.findViewById(R.id.id_edit_profile_change_password_button).performClick();
        Dialog dialog = TestServer.dialog();
        EditText old = (EditText) dialog.findViewById(R.id.id_edit_profile_old_password);
        EditText fresh = (EditText) dialog.findViewById(R.id.id_edit_profile_new_password);
        EditText confirm = (EditText) dialog.findViewById(R.id.id_edit_profile_confirm_password);

        // 4 to 10 characters, checked before anything is sent
        old.setText("pw1234");
        // Three characters is below the minimum of 4; the next case uses 11, above the maximum of
        // 10.
        fresh.setText("abc");
        confirm.setText("abc");
        dialog.findViewById(R.id.id_widget_edit_profile_change_password_ok).performClick();
        TestServer.toast(profile.getString(R.string.edit_profile_change_password_length_short));
        fresh.setText("abcdefghijk");
        confirm.setText("abcdefghijk");
        dialog.findViewById(R.id.id_widget_edit_profile_change_password_ok).performClick();
        TestServer.toast(profile.getString(R.string.edit_profile_change_password_length_short));

        // the confirmation differs (server 2003)
        fresh.setText("pw5678");
        // The lengths are valid but the confirmation differs; this refusal clears the new-password
        // field.
        confirm.setText("pw8765");
        dialog.findViewById(R.id.id_widget_edit_profile_change_password_ok).performClick();
        TestServer.toast(profile.getString(R.string.edit_profile_change_password_confirm_error));
        assertEquals("", fresh.getText().toString());

        // the old password is wrong (server 400)
        old.setText("wrong1");
        // New password and confirmation agree, so only the old password is wrong; the old field is
        // cleared and the dialog stays up for another try.
        fresh.setText("pw5678");
        confirm.setText("pw5678");
        dialog.findViewById(R.id.id_widget_edit_profile_change_password_ok).performClick();
        TestServer.toast(profile.getString(R.string.edit_profile_change_password_error));
        assertEquals("", old.getText().toString());
        assertTrue(dialog.isShowing());

        // After all the refusals, the original password still logs in.
        assertTrue(TestServer.logIn(mAccount, "pw1234") instanceof LoginInfo);
    }

    /** The avatar dialog's choice; returns the screen the choice starts, if any. */
    private static Intent chooseAvatar(RemitProfileActivity profile, int choice) throws Exception {
        // Tapping the avatar opens a chooser dialog. Camera and gallery start an activity, while
        // delete acts at once, in which case started returns null.
        profile.findViewById(R.id.id_edit_profile_avatar).performClick();
        TestServer.dialog().findViewById(choice).performClick();
        return TestServer.started(profile);
    }

    @Test
    public void cameraPictureBecomesMyAvatarAndCanBeRemoved() throws Exception {
        RemitProfileActivity profile = profile();
        Intent camera = chooseAvatar(profile, R.id.id_widget_edit_profile_change_avatar_take_picture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI goes through the app's file provider, and its path begins with "/ext/".
        // The next line strips that prefix to find the real file, so "/ext/a.jpg" becomes "a.jpg"
        // under external storage.
        assertEquals("index.chat.fileprovider", output.getAuthority());
        // the camera writes its picture to the file behind that URI (the provider's "ext" root: shared storage)
        TestServer.writePicture(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/ext/".length())), "jpg", 64, 48);
        // Feeding RESULT_OK back makes the profile upload the picture the camera would have
        // written.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        TestServer.toast(profile.getString(R.string.edit_profile_change_avatar_success));
        String url = TestServer.myProfile().avatar;
        assertNotNull(url);
        // The app also keeps the new avatar URL in ResourceCenter, equal to what the server
        // stored.
        assertEquals(url, ResourceCenter.getInstance().getUserAvatar());

        assertNull(chooseAvatar(profile, R.id.id_widget_edit_profile_change_avatar_delete_picture));
        TestServer.toast(profile.getString(R.string.edit_profile_remove_avatar_success));
        assertNull(ResourceCenter.getInstance().getUserAvatar());
        String removed = TestServer.myProfile().avatar;
        // After removal the server may report the avatar as null or as the text "null", and both
        // are accepted.
        assertTrue(removed == null || "null".equals(removed));
    }

    @Test
    public void galleryPictureBecomesMyAvatar() throws Exception {
        RemitProfileActivity profile = profile();
        Intent gallery = chooseAvatar(profile, R.id.id_widget_edit_profile_change_avatar_select_from_gallery);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        File picked = TestServer.picture("jpg", 64, 48);
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestServer.toast(profile.getString(R.string.edit_profile_change_avatar_success));
        assertNotNull(TestServer.myProfile().avatar);
        assertEquals(TestServer.myProfile().avatar, ResourceCenter.getInstance().getUserAvatar());
    }

    @Test
    public void blockedUserIsListedAndUnblocked() throws Exception {
        // A second account to block; the row check below expects its name to be "Test User", the
        // name signUp gives.
        int blocked = TestServer.signUp(TestServer.newAccount(), "pw1234").userId;
        // Set here, before profile(), so that profile() reuses this session instead of making
        // another.
        mMain = Screens.mainScreen(mAccount, "pw1234");
        TestServer.post("user/updateBlockade", new JSONObject().put("TOKEN", PreferenceMgr.getInstance(mMain).getToken())
                .put("MEMBERID", blocked).put("ISBLOCKADE", true));

        RemitProfileActivity profile = profile();
        profile.findViewById(R.id.id_edit_profile_black_list_detail).performClick();
        final BlackListActivity list = TestServer.follow(profile, BlackListActivity.class);
        String count = list.getString(R.string.edit_profile_black_list_count);
        // The count label is the resource text followed by the number in parentheses, e.g. "(1)"
        // for one blocked user.
        assertEquals(count + "(1)", text(list, R.id.id_black_list_count));
        final ListView rows = (ListView) list.findViewById(R.id.id_black_list);
        // Rows appear only after the list has loaded, so the test polls for one child view.
        TestServer.waitFor("the blocked user's row", () -> rows.getChildCount() == 1);
        assertEquals("Test User", ((TextView) rows.getChildAt(0).findViewById(R.id.id_row_black_list_name)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.id_row_black_list_delete).performClick();
        // Deleting a row asks for confirmation in a dialog first.
        TestServer.dialog().findViewById(R.id.id_widget_black_list_ok).performClick();
        TestServer.toast(list.getString(R.string.edit_profile_unblock_user_success));
        assertEquals(count + "(0)", text(list, R.id.id_black_list_count));
        assertEquals(0, rows.getAdapter().getCount());
        // Both the screen and the server's block list must be empty afterwards.
        assertTrue(TestServer.myProfile().blackList.isEmpty());
    }
}
