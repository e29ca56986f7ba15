/*
 * Robolectric tests that drive the group screens against a test server: create a group with an
 * invited friend, edit one, invite and change its picture, and leave from two places. Each test
 * builds its own accounts and groups through ChatKit, opens activities from explicit intents,
 * clicks views and waits on asynchronous loads. Results of started activities are handed back by
 * hand with shadowOf(...).receiveResult, using the intent that TestServer.nextStarted captured.
 * Each test checks the screen (toasts, counts, labels) and then the server's state through ChatKit
 * lookups. The account signed up or logged in last is the one that acts in the screens that
 * follow.
 */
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
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.chat.ChatRoomActivity;
import index.chat.activity.chat.CreateGroupActivity;
import index.chat.activity.chat.CreateGroupMemberPickerActivity;
import index.chat.activity.chat.EditGroupActivity;
import index.chat.activity.chat.EditGroupMemberPickerActivity;
import index.chat.activity.chat.InvitationNotifyActivity;
import index.chat.data.chat.Group;
import index.chat.data.group.CreateGroupInfo;
import index.chat.fragment.chat.ChatListFragment;
import index.chat.fragment.friend.FriendListFragment;

/** Jobs 26-28: creating, editing and leaving a group. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Runs before every test so each one starts from TestServer's prepared state; tearDown below
     * undoes it.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
    }

    /**
     * Paired with setUp so one test's server state does not carry into the next.
     */
    @After
    public void tearDown() {
        TestServer.tearDown();
    }

    /** Job 26: name and description are required; a picked friend is invited; the new group is mine. */
    @Test
    public void createAGroupWithAnInvitedFriend() throws Exception {
        // A unique name lets ChatKit.group(name) further down match only the group this test
        // creates.
        String name = TestServer.unique("New");
        ChatKit.Account bob = ChatKit.signUp("Bob Invitee");
        // Ann is signed up after Bob, so Ann is the account that opens the screens and creates the
        // group.
        ChatKit.Account ann = ChatKit.signUp("Ann Creator");
        // The friendship puts Bob in Ann's member picker; the wait below expects exactly that one
        // friend.
        ChatKit.befriend(bob, ann);

        InvitationNotifyActivity invitations = TestServer.open(InvitationNotifyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InvitationNotifyActivity.class));
        // The dock starts the create screen; nextStarted returns that intent, which is opened by
        // hand and kept so its result can be fed back to this screen.
        TestServer.click(invitations, R.id.id_invitation_notify_create_group_dock);
        Intent createIntent = TestServer.nextStarted(invitations, CreateGroupActivity.class);
        CreateGroupActivity create = TestServer.open(CreateGroupActivity.class, createIntent);

        // Validation is ordered: with both fields empty only the name error shows, and the
        // description error shows only once a name is set.
        TestServer.click(create, R.id.id_create_group_ok);
        assertEquals(TestServer.string(R.string.create_group_group_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.id_create_group_group_name_edit)).setText(name);
        TestServer.click(create, R.id.id_create_group_ok);
        assertEquals(TestServer.string(R.string.create_group_group_desc_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.id_create_group_group_description_edit)).setText("for testing");

        // Cell 0 of the member grid is tapped to open the member picker.
        ChatKit.tapRow((GridView) create.findViewById(R.id.id_create_group_member_gridview), 0);
        Intent pickIntent = TestServer.nextStarted(create, CreateGroupMemberPickerActivity.class);
        CreateGroupMemberPickerActivity picker = TestServer.open(CreateGroupMemberPickerActivity.class, pickIntent);
        final ListView friends = (ListView) picker.findViewById(R.id.id_create_group_member_picker_list);
        // The picker fills its list asynchronously, so the click waits for an adapter with one row
        // (Bob).
        TestServer.waitFor("friends to pick", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        // getView builds row 0 afresh, and the click lands on its checker to pick Bob.
        TestServer.click(friends.getAdapter().getView(0, null, friends), R.id.id_row_create_group_member_picker_checker);
        TestServer.click(picker, R.id.id_create_group_member_picker_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's RESULT_OK and result intent are passed into the create screen, which
        // updates its member count from them.
        shadowOf(create).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        String count = TestServer.text(create, R.id.id_create_group_member_count);
        // "(1)" at the end of the count label means one picked member.
        assertTrue(count, count.endsWith("(1)"));

        // The third submit passes both checks; the screen finishing signals the server accepted
        // the group.
        TestServer.click(create, R.id.id_create_group_ok);
        TestServer.waitFor("created", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(TestServer.string(R.string.create_group_successful), ShadowToast.getTextOfLatestToast());
        // Feeding the create result back to the invitations screen makes it finish as well.
        shadowOf(invitations).receiveResult(createIntent, Activity.RESULT_OK, null);
        assertTrue(invitations.isFinishing());

        Group group = ChatKit.group(name);
        assertNotNull(group);
        assertEquals("for testing", group.des);
        // After switching to Bob, the new group is the first entry in his inviting groups, proving
        // the invite was sent.
        ChatKit.logIn(bob);
        assertEquals(name, ChatKit.invitingGroups().get(0).name);
    }

    /** Job 27: the edit screen from a group's long press renames, describes and removes a member; once I am out, 401 is "permission denied". */
    @Test
    public void editAGroup() throws Exception {
        String name = TestServer.unique("Edit");
        ChatKit.Account bob = ChatKit.signUp("Bob Member");
        ChatKit.Account cid = ChatKit.signUp("Cid Member");
        ChatKit.Account ann = ChatKit.signUp("Ann Admin");
        // Bob and Cid are passed when the group is created, then each logs in and joins, giving
        // three members with Ann.
        final CreateGroupInfo created = ChatKit.createGroup(name, bob.id, cid.id);
        ChatKit.logIn(bob);
        ChatKit.joinGroup(created.groupId);
        ChatKit.logIn(cid);
        ChatKit.joinGroup(created.groupId);
        // Back to Ann so the main screen and the edits act as the group's creator.
        ChatKit.logIn(ann);

        // Tab 0 holds the friend list, where groups appear as child rows.
        MainActivity main = ChatKit.openMain(0);
        final ExpandableListView list = (ExpandableListView) TestServer.page(main, FriendListFragment.class).getView()
                .findViewById(R.id.id_friend_list_expandable_listview);
        // Waiting for the row text with "(3)" confirms both joins are reflected before the long
        // press.
        TestServer.waitFor("friend list", () -> ChatKit.childRow(list, name + "(3)") >= 0);
        ChatKit.longPressRow(list, ChatKit.childRow(list, name));
        TestServer.click(TestServer.dialog(), R.id.id_friend_dialog_edit_group);
        Intent intent = TestServer.nextStarted(main, EditGroupActivity.class);
        // The group id travels in this extra; the -1 default would show the extra is missing.
        assertEquals(created.groupId, intent.getIntExtra("com.index.ser.group.info", -1));
        final EditGroupActivity edit = TestServer.open(EditGroupActivity.class, intent);
        // The edit screen loads group info asynchronously, so checks wait for the name label.
        TestServer.waitFor("group info", () -> name.equals(TestServer.text(edit, R.id.id_edit_group_group_name)));
        assertTrue(TestServer.text(edit, R.id.id_edit_group_member_count).endsWith("(3)"));

        // The rename goes through the server, so the label is polled until it shows the new name.
        editText(edit, R.id.id_edit_group_edit_group_name, name + " v2");
        TestServer.waitFor("renamed", () -> (name + " v2").equals(TestServer.text(edit, R.id.id_edit_group_group_name)));
        assertEquals(TestServer.string(R.string.edit_group_change_group_name_successful), ShadowToast.getTextOfLatestToast());
        editText(edit, R.id.id_edit_group_edit_group_description, "new words");
        TestServer.waitFor("described", () -> "new words".equals(TestServer.text(edit, R.id.id_edit_group_group_description)));

        GridView members = (GridView) edit.findViewById(R.id.id_edit_group_member_gridview);
        // Scans every member cell for Bob's name, since member order in the grid is not fixed
        // here.
        int bobCell = -1;
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if (TestServer.texts(members.getAdapter().getView(i, null, members)).contains("Bob Member")) {
                bobCell = i;
            }
        }
        // Clicking the delete control in Bob's cell removes him from the group.
        TestServer.click(members.getAdapter().getView(bobCell, null, members), R.id.id_widget_group_member_delete);
        TestServer.toast(R.string.edit_group_remove_member_success);
        // The count drops from (3) to (2) once the removal is applied.
        TestServer.waitFor("member count", () -> TestServer.text(edit, R.id.id_edit_group_member_count).endsWith("(2)"));
        // The server now knows the group by its new name, with the new description and two users.
        Group group = ChatKit.group(name + " v2");
        assertEquals("new words", group.des);
        assertEquals(2, group.users.size());
        // the chats tab lists the group whose last message is that removal
        final ListView chats = (ListView) TestServer.page(ChatKit.openMain(1), ChatListFragment.class).getView()
                .findViewById(R.id.id_chat_list_listview);
        // Row texts are joined with "|" so one contains check covers every row in the chats tab.
        TestServer.waitFor("chat list", () -> String.join("|", ChatKit.rows(chats)).contains(name + " v2"));

        // Cid, from a separate client, removes Ann; her next rename is refused and shows the
        // permission-denied toast.
        new ChatKit.Phone(cid).removeGroupMember(created.groupId, ann.id);
        editText(edit, R.id.id_edit_group_edit_group_name, name + " v3");
        TestServer.toast(R.string.gen_permission_denied);
    }

    /** Job 27: the edit screen invites a picked friend, and sets and deletes the group's picture. */
    @Test
    public void inviteAndChangeThePictureFromTheEditScreen() throws Exception {
        String name = TestServer.unique("Pic");
        ChatKit.Account dee = ChatKit.signUp("Dee Picked");
        ChatKit.Account ann = ChatKit.signUp("Ann Painter");
        ChatKit.befriend(dee, ann);
        // The group is created by Ann, the last account signed up, so she may edit it.
        final CreateGroupInfo created = ChatKit.createGroup(name);

        // The edit screen is opened directly, with the group id in the same extra the friend list
        // uses.
        final EditGroupActivity edit = TestServer.open(EditGroupActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditGroupActivity.class).putExtra("com.index.ser.group.info", created.groupId));
        TestServer.waitFor("group info", () -> name.equals(TestServer.text(edit, R.id.id_edit_group_group_name)));
        // Cell 0 of the invite grid opens the member picker, the same way as on the create screen.
        ChatKit.tapRow((GridView) edit.findViewById(R.id.id_edit_group_invite_now_gridview), 0);
        Intent pickIntent = TestServer.nextStarted(edit, EditGroupMemberPickerActivity.class);
        EditGroupMemberPickerActivity picker = TestServer.open(EditGroupMemberPickerActivity.class, pickIntent);
        final ListView friends = (ListView) picker.findViewById(R.id.id_edit_group_member_picker_list);
        TestServer.waitFor("friends to pick", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        TestServer.click(friends.getAdapter().getView(0, null, friends), R.id.id_row_create_group_member_picker_checker);
        TestServer.click(picker, R.id.id_edit_group_member_picker_ok);
        // The picker's result is fed to the edit screen, which sends the invite and updates the
        // invite count.
        shadowOf(edit).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestServer.waitFor("invited", () -> TestServer.text(edit, R.id.id_edit_group_invite_count).endsWith("(1)"));
        assertEquals(TestServer.string(R.string.edit_group_invite_member_success), ShadowToast.getTextOfLatestToast());

        TestServer.click(edit, R.id.id_edit_group_avatar);
        TestServer.click(TestServer.dialog(), R.id.id_widget_edit_group_change_avatar_select_from_gallery);
        // Picking from the gallery fires an ACTION_PICK intent; answering it with a generated
        // 40×30 PNG file uri uploads the picture.
        Intent gallery = TestServer.nextAction(edit, Intent.ACTION_PICK);
        java.io.File png = TestServer.picture("png", 40, 30);
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        TestServer.toast(R.string.edit_profile_change_avatar_success);
        // After upload the server holds an http address for the group's avatar.
        assertTrue(ChatKit.group(name).avatar.startsWith("http"));

        TestServer.click(edit, R.id.id_edit_group_avatar);
        TestServer.click(TestServer.dialog(), R.id.id_widget_edit_group_change_avatar_delete_picture);
        TestServer.toast(R.string.edit_profile_remove_avatar_success);
        // Deleting the picture leaves the server's avatar field as the text "null".
        assertEquals("null", ChatKit.group(name).avatar);

        // Dee sees the group as her first inviting group, confirming the invite reached the
        // server.
        ChatKit.logIn(dee);
        assertEquals(name, ChatKit.invitingGroups().get(0).name);
    }

    /** Job 28: leaving from a group's long press (friends tab) and from the room's menu; both groups are gone for me. */
    @Test
    public void leaveAGroup() throws Exception {
        // Two groups, so one can be left from the friends tab and the other from the chat room.
        String first = TestServer.unique("LeaveA");
        String second = TestServer.unique("LeaveB");
        ChatKit.signUp("Ann Leaver");
        ChatKit.createGroup(first);
        CreateGroupInfo other = ChatKit.createGroup(second);

        MainActivity main = ChatKit.openMain(0);
        final ExpandableListView list = (ExpandableListView) TestServer.page(main, FriendListFragment.class).getView()
                .findViewById(R.id.id_friend_list_expandable_listview);
        TestServer.waitFor("friend list", () -> ChatKit.childRow(list, first) >= 0);
        ChatKit.longPressRow(list, ChatKit.childRow(list, first));
        TestServer.click(TestServer.dialog(), R.id.id_friend_dialog_leave_group);
        // The child row vanishing shows the friend list refreshed after leaving.
        TestServer.waitFor("left from the list", () -> ChatKit.childRow(list, first) < 0);
        assertEquals(TestServer.string(R.string.leave_group_successful), ShadowToast.getTextOfLatestToast());

        // The room is opened from the room info of the second group's chat room id.
        final ChatRoomActivity chat = ChatKit.openRoom(ChatKit.roomInfo(other.chatRoomId));
        final ListView messages = (ListView) chat.findViewById(R.id.id_messenger_chat_list);
        // The menu is used only once the message list has an adapter, i.e. after the room has
        // loaded.
        TestServer.waitFor("room", () -> messages.getAdapter() != null);
        TestServer.click(chat, R.id.id_chat_room_more);
        TestServer.click(TestServer.dialog(), R.id.id_chat_group_leave);
        // Leaving from the room's menu closes the room.
        TestServer.waitFor("left from the room", chat::isFinishing);
        assertEquals(TestServer.string(R.string.leave_group_successful), ShadowToast.getTextOfLatestToast());

        // Neither group is found for Ann any more.
        assertNull(ChatKit.group(first));
        assertNull(ChatKit.group(second));
    }

    /**
     * Opens the edit dialog behind the given button, types the value and confirms; the caller
     * checks the outcome.
     */
    private static void editText(Activity screen, int button, String value) {
        TestServer.click(screen, button);
        android.app.Dialog dialog = TestServer.dialog();
        ((EditText) dialog.findViewById(R.id.id_widget_edit_group_dialog_edittext)).setText(value);
        TestServer.click(dialog, R.id.id_widget_edit_group_dialog_ok);
    }
}
