package index.chat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import index.chat.R;
import index.chat.activity.MainActivity;
import index.chat.activity.chat.ChatRoomActivity;
import index.chat.activity.chat.CreateGroupActivity;
import index.chat.activity.chat.CreateGroupMemberPickerActivity;
import index.chat.activity.chat.EditGroupActivity;
import index.chat.activity.chat.EditGroupMemberPickerActivity;
import index.chat.activity.chat.InvitationNotifyActivity;
import index.chat.data.chat.Group;
import index.chat.data.group.CreateGroupInfo;
import index.chat.fragment.friend.FriendListFragment;

/** Jobs 26-28: creating, editing and leaving a group. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @Before
    public void setUp() throws Exception {
        ChatKit.setUp();
    }

    @After
    public void tearDown() {
        ChatKit.tearDown();
    }

    /** Job 26: name and description are required; a picked friend is invited; the new group is mine. */
    @Test
    public void createAGroupWithAnInvitedFriend() throws Exception {
        String name = "New " + ChatKit.tag();
        ChatKit.Account bob = ChatKit.signUp("Bob Invitee");
        ChatKit.Account ann = ChatKit.signUp("Ann Creator");
        ChatKit.befriend(bob, ann);

        InvitationNotifyActivity invitations = ChatKit.open(InvitationNotifyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InvitationNotifyActivity.class));
        ChatKit.click(invitations.getWindow().getDecorView(), R.id.id_invitation_notify_create_group_dock);
        Intent createIntent = ChatKit.nextStarted(invitations, CreateGroupActivity.class);
        CreateGroupActivity create = ChatKit.open(CreateGroupActivity.class, createIntent);

        ChatKit.click(create.getWindow().getDecorView(), R.id.id_create_group_ok);
        assertEquals(string(R.string.create_group_group_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.id_create_group_group_name_edit)).setText(name);
        ChatKit.click(create.getWindow().getDecorView(), R.id.id_create_group_ok);
        assertEquals(string(R.string.create_group_group_desc_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.id_create_group_group_description_edit)).setText("for testing");

        ChatKit.tapRow((GridView) create.findViewById(R.id.id_create_group_member_gridview), 0);
        Intent pickIntent = ChatKit.nextStarted(create, CreateGroupMemberPickerActivity.class);
        CreateGroupMemberPickerActivity picker = ChatKit.open(CreateGroupMemberPickerActivity.class, pickIntent);
        final ListView friends = (ListView) picker.findViewById(R.id.id_create_group_member_picker_list);
        ChatKit.waitUntil("friends to pick", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        ChatKit.click(friends.getAdapter().getView(0, null, friends), R.id.id_row_create_group_member_picker_checker);
        ChatKit.click(picker.getWindow().getDecorView(), R.id.id_create_group_member_picker_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(create).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        String count = ChatKit.text(create.getWindow().getDecorView(), R.id.id_create_group_member_count);
        assertTrue(count, count.endsWith("(1)"));

        ChatKit.click(create.getWindow().getDecorView(), R.id.id_create_group_ok);
        ChatKit.waitUntil("created", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(string(R.string.create_group_successful), ShadowToast.getTextOfLatestToast());
        shadowOf(invitations).receiveResult(createIntent, Activity.RESULT_OK, null);
        assertTrue(invitations.isFinishing());

        Group group = ChatKit.group(name);
        assertNotNull(group);
        assertEquals("for testing", group.des);
        ChatKit.logIn(bob);
        assertEquals(name, ChatKit.invitingGroups().get(0).name);
    }

    /** Job 27: the edit screen from a group's long press renames, describes and removes a member; once I am out, 401 is "permission denied". */
    @Test
    public void editAGroup() throws Exception {
        String name = "Edit " + ChatKit.tag();
        ChatKit.Account bob = ChatKit.signUp("Bob Member");
        ChatKit.Account cid = ChatKit.signUp("Cid Member");
        ChatKit.Account ann = ChatKit.signUp("Ann Admin");
        final CreateGroupInfo created = ChatKit.createGroup(name, bob.id, cid.id);
        ChatKit.logIn(bob);
        ChatKit.joinGroup(created.groupId);
        ChatKit.logIn(cid);
        ChatKit.joinGroup(created.groupId);
        ChatKit.logIn(ann);

        MainActivity main = ChatKit.openMain(0);
        final ExpandableListView list = (ExpandableListView) ChatKit.page(main, FriendListFragment.class).getView()
                .findViewById(R.id.id_friend_list_expandable_listview);
        ChatKit.waitUntil("friend list", () -> ChatKit.childRow(list, name + "(3)") >= 0);
        ChatKit.longPressRow(list, ChatKit.childRow(list, name));
        ChatKit.click(ChatKit.dialog().getWindow().getDecorView(), R.id.id_friend_dialog_edit_group);
        Intent intent = ChatKit.nextStarted(main, EditGroupActivity.class);
        assertEquals(created.groupId, intent.getIntExtra("com.index.ser.group.info", -1));
        final EditGroupActivity edit = ChatKit.open(EditGroupActivity.class, intent);
        ChatKit.waitUntil("group info", () -> name.equals(ChatKit.text(edit.getWindow().getDecorView(), R.id.id_edit_group_group_name)));
        assertTrue(ChatKit.text(edit.getWindow().getDecorView(), R.id.id_edit_group_member_count).endsWith("(3)"));

        editText(edit, R.id.id_edit_group_edit_group_name, name + " v2");
        ChatKit.waitUntil("renamed", () -> (name + " v2").equals(ChatKit.text(edit.getWindow().getDecorView(), R.id.id_edit_group_group_name)));
        assertEquals(string(R.string.edit_group_change_group_name_successful), ShadowToast.getTextOfLatestToast());
        editText(edit, R.id.id_edit_group_edit_group_description, "new words");
        ChatKit.waitUntil("described", () -> "new words".equals(ChatKit.text(edit.getWindow().getDecorView(), R.id.id_edit_group_group_description)));

        GridView members = (GridView) edit.findViewById(R.id.id_edit_group_member_gridview);
        int bobCell = -1;
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if (ChatKit.texts(members.getAdapter().getView(i, null, members)).contains("Bob Member")) {
                bobCell = i;
            }
        }
        ChatKit.click(members.getAdapter().getView(bobCell, null, members), R.id.id_widget_group_member_delete);
        ChatKit.waitUntil("member removed", () -> string(R.string.edit_group_remove_member_success).equals(ShadowToast.getTextOfLatestToast()));
        Group group = ChatKit.group(name + " v2");
        assertEquals("new words", group.des);
        assertEquals(2, group.users.size());

        ChatKit.as(cid, () -> ChatKit.removeGroupMember(created.groupId, ann.id));
        editText(edit, R.id.id_edit_group_edit_group_name, name + " v3");
        ChatKit.waitUntil("refused", () -> string(R.string.gen_permission_denied).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 27: the edit screen invites a picked friend, and sets and deletes the group's picture. */
    @Test
    public void inviteAndChangeThePictureFromTheEditScreen() throws Exception {
        String name = "Pic " + ChatKit.tag();
        ChatKit.Account dee = ChatKit.signUp("Dee Picked");
        ChatKit.Account ann = ChatKit.signUp("Ann Painter");
        ChatKit.befriend(dee, ann);
        final CreateGroupInfo created = ChatKit.createGroup(name);

        final EditGroupActivity edit = ChatKit.open(EditGroupActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditGroupActivity.class).putExtra("com.index.ser.group.info", created.groupId));
        ChatKit.waitUntil("group info", () -> name.equals(ChatKit.text(edit.getWindow().getDecorView(), R.id.id_edit_group_group_name)));
        ChatKit.tapRow((GridView) edit.findViewById(R.id.id_edit_group_invite_now_gridview), 0);
        Intent pickIntent = ChatKit.nextStarted(edit, EditGroupMemberPickerActivity.class);
        EditGroupMemberPickerActivity picker = ChatKit.open(EditGroupMemberPickerActivity.class, pickIntent);
        final ListView friends = (ListView) picker.findViewById(R.id.id_edit_group_member_picker_list);
        ChatKit.waitUntil("friends to pick", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        ChatKit.click(friends.getAdapter().getView(0, null, friends), R.id.id_row_create_group_member_picker_checker);
        ChatKit.click(picker.getWindow().getDecorView(), R.id.id_edit_group_member_picker_ok);
        shadowOf(edit).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ChatKit.waitUntil("invited", () -> ChatKit.text(edit.getWindow().getDecorView(), R.id.id_edit_group_invite_count).endsWith("(1)"));
        assertEquals(string(R.string.edit_group_invite_member_success), ShadowToast.getTextOfLatestToast());

        ChatKit.click(edit.getWindow().getDecorView(), R.id.id_edit_group_avatar);
        ChatKit.click(ChatKit.dialog().getWindow().getDecorView(), R.id.id_widget_edit_group_change_avatar_select_from_gallery);
        Intent gallery = ChatKit.nextAction(edit, Intent.ACTION_PICK);
        java.io.File png = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "team.png");
        ChatKit.writePicture(png, "png");
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        ChatKit.waitUntil("picture set", () -> string(R.string.edit_profile_change_avatar_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ChatKit.group(name).avatar.startsWith("http"));

        ChatKit.click(edit.getWindow().getDecorView(), R.id.id_edit_group_avatar);
        ChatKit.click(ChatKit.dialog().getWindow().getDecorView(), R.id.id_widget_edit_group_change_avatar_delete_picture);
        ChatKit.waitUntil("picture deleted", () -> string(R.string.edit_profile_remove_avatar_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("null", ChatKit.group(name).avatar);

        ChatKit.logIn(dee);
        assertEquals(name, ChatKit.invitingGroups().get(0).name);
    }

    /** Job 28: leaving from a group's long press (friends tab) and from the room's menu; both groups are gone for me. */
    @Test
    public void leaveAGroup() throws Exception {
        String first = "LeaveA " + ChatKit.tag();
        String second = "LeaveB " + ChatKit.tag();
        ChatKit.signUp("Ann Leaver");
        ChatKit.createGroup(first);
        CreateGroupInfo other = ChatKit.createGroup(second);

        MainActivity main = ChatKit.openMain(0);
        final ExpandableListView list = (ExpandableListView) ChatKit.page(main, FriendListFragment.class).getView()
                .findViewById(R.id.id_friend_list_expandable_listview);
        ChatKit.waitUntil("friend list", () -> ChatKit.childRow(list, first) >= 0);
        ChatKit.longPressRow(list, ChatKit.childRow(list, first));
        ChatKit.click(ChatKit.dialog().getWindow().getDecorView(), R.id.id_friend_dialog_leave_group);
        ChatKit.waitUntil("left from the list", () -> ChatKit.childRow(list, first) < 0);
        assertEquals(string(R.string.leave_group_successful), ShadowToast.getTextOfLatestToast());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class);
        intent.putExtra("com.index.ser.chatroom", ChatKit.roomInfo(other.chatRoomId));
        intent.putExtra("com.index.ser.group.type", false);
        final ChatRoomActivity chat = ChatKit.open(ChatRoomActivity.class, intent);
        final ListView messages = (ListView) chat.findViewById(R.id.id_messenger_chat_list);
        ChatKit.waitUntil("room", () -> messages.getAdapter() != null);
        ChatKit.click(chat.getWindow().getDecorView(), R.id.id_chat_room_more);
        ChatKit.click(ChatKit.dialog().getWindow().getDecorView(), R.id.id_chat_group_leave);
        ChatKit.waitUntil("left from the room", chat::isFinishing);
        assertEquals(string(R.string.leave_group_successful), ShadowToast.getTextOfLatestToast());

        assertNull(ChatKit.group(first));
        assertNull(ChatKit.group(second));
    }

    private static void editText(Activity screen, int button, String value) {
        ChatKit.click(screen.getWindow().getDecorView(), button);
        android.app.Dialog dialog = ChatKit.dialog();
        ((EditText) dialog.findViewById(R.id.id_widget_edit_group_dialog_edittext)).setText(value);
        ChatKit.click(dialog.getWindow().getDecorView(), R.id.id_widget_edit_group_dialog_ok);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
