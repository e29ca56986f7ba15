/*
 * Robolectric tests that drive the chat screens against the TestServer fixture, which setUp starts
 * and tearDown stops around every test. Each test signs accounts up through ChatKit and sets up
 * friendships, groups and messages. It then opens MainActivity or ChatRoomActivity, acts on their
 * views and dialogs, and checks both what the lists show and what the server holds when read back
 * through ChatKit. Asynchronous results are awaited with waitFor or waitForEvents on a condition.
 * Short idle calls give the looper time before a check that nothing more happened, or before a
 * server read. Message caches come from the ChatService singleton, and the helpers row, unread,
 * last and send turn rows and cached messages into values the assertions compare.
 */
package index.chat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.chat.ChatRoomActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.MessageData.EmojiMessageData;
import index.chat.data.MessageData.FileMessageData;
import index.chat.data.MessageData.ImageMessageData;
import index.chat.data.MessageData.MessageData;
import index.chat.data.MessageData.MessageType;
import index.chat.data.MessageData.TextMessageData;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.ChatRoomType;
import index.chat.data.chat.EmojiData;
import index.chat.data.group.CreateGroupInfo;
import index.chat.fragment.MoreMainFragment;
import index.chat.fragment.chat.ChatListFragment;
import index.chat.fragment.friend.FriendListFragment;
import index.chat.service.ChatService;

/** Jobs 19-25: opening a chat, reading a room, sending text, stickers, photos and files, deleting history, the official group. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
    }

    @After
    public void tearDown() {
        TestServer.tearDown();
    }

    /** Job 19: a tap on a friend, on a group (friends tab) and on a room (chats tab) opens that chat room. */
    @Test
    public void openChatFromFriendsAndChatsTabs() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Chatter");
        ChatKit.Account ann = ChatKit.signUp("Ann Opener");
        ChatKit.befriend(bob, ann);
        // From here on the app acts as this account, so the group and the text below belong to the
        // account whose main screen is opened next.
        ChatKit.logIn(ann);
        CreateGroupInfo club = ChatKit.createGroup("Open Club");
        // The text gives the personal room a last message, and the chats-tab check later finds
        // that room's row by this text.
        ChatKit.sendTexts(ChatKit.personalRoom(bob.id).chatRoomId, "hi bob");

        // openMain's argument picks the starting tab: 0 is used with FriendListFragment, 1 with
        // ChatListFragment and 3 with MoreMainFragment across these tests.
        MainActivity main = ChatKit.openMain(0);
        final ExpandableListView friends = (ExpandableListView) TestServer.page(main, FriendListFragment.class).getView()
                .findViewById(R.id.id_friend_list_expandable_listview);
        // The friend list fills asynchronously, so the test waits until childRow stops returning a
        // negative value for the friend before tapping.
        TestServer.waitFor("friend list", () -> ChatKit.childRow(friends, "Bob Chatter") >= 0);
        ChatKit.tapRow(friends, ChatKit.childRow(friends, "Bob Chatter"));
        // A personal chat must start ChatRoomActivity with the room serialized under the chatroom
        // extra and the group-type extra set to false.
        Intent personal = TestServer.nextStarted(main, ChatRoomActivity.class);
        ChatRoom room = (ChatRoom) personal.getSerializableExtra("com.index.ser.chatroom");
        assertEquals(ChatRoomType.CHAT_ROOM_PERSONAL, room.chatRoomType);
        assertTrue(room.chatRoomUsers.contains(bob.id));
        assertEquals(Boolean.FALSE, personal.getSerializableExtra("com.index.ser.group.type"));
        // Handing the started intent's result back to MainActivity plays the room screen
        // finishing, before the next tap starts another one.
        shadowOf(main).receiveResult(personal, Activity.RESULT_OK, null);

        ChatKit.tapRow(friends, ChatKit.childRow(friends, "Open Club"));
        Intent group = TestServer.nextStarted(main, ChatRoomActivity.class);
        assertEquals(club.chatRoomId, ((ChatRoom) group.getSerializableExtra("com.index.ser.chatroom")).chatRoomId);
        shadowOf(main).receiveResult(group, Activity.RESULT_OK, null);

        // a group tapped before the tapped friend's room has come is the one that opens
        ChatKit.tapRow(friends, ChatKit.childRow(friends, "Bob Chatter"));
        // The group tap follows the friend tap at once, so it comes before the friend's room has
        // arrived; the test expects only the group's room to start.
        ChatKit.tapRow(friends, ChatKit.childRow(friends, "Open Club"));
        group = TestServer.nextStarted(main, ChatRoomActivity.class);
        assertEquals(club.chatRoomId, ((ChatRoom) group.getSerializableExtra("com.index.ser.chatroom")).chatRoomId);
        // Idling and then finding no further started activity shows that the friend's late room
        // does not open a second screen.
        TestServer.idle(500);
        assertNull(shadowOf(main).getNextStartedActivity());

        main = ChatKit.openMain(1);
        final ListView chats = (ListView) TestServer.page(main, ChatListFragment.class).getView().findViewById(R.id.id_chat_list_listview);
        // row matches by substring, so the personal room is found by its last message, the text
        // sent earlier.
        TestServer.waitFor("chat list", () -> row(chats, "hi bob") >= 0);
        ChatKit.tapRow(chats, row(chats, "hi bob"));
        Intent fromList = TestServer.nextStarted(main, ChatRoomActivity.class);
        assertEquals(room.chatRoomId, ((ChatRoom) fromList.getSerializableExtra("com.index.ser.chatroom")).chatRoomId);
        // Opening the intent for real checks that the title bar shows the friend's name.
        ChatRoomActivity chat = TestServer.open(ChatRoomActivity.class, fromList);
        assertEquals("Bob Chatter", TestServer.text(chat, R.id.id_chat_room_title_bar_text));
    }

    /** Job 20: the latest 20 messages, older ones on scrolling to the top, a live message from the other side, read marks. */
    @Test
    public void readARoomWithHistoryLiveMessagesAndReadMarks() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Writer");
        ChatKit.Account ann = ChatKit.signUp("Ann Reader");
        ChatKit.befriend(ann, bob);
        ChatRoom room = ChatKit.personalRoom(ann.id);
        // Twenty-five texts "m1." to "m25."; the dot keeps "m1." from matching inside "m10." to
        // "m19." when rows are checked with contains.
        String[] texts = new String[25];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "m" + (i + 1) + ".";
        }
        ChatKit.sendTexts(room.chatRoomId, texts);
        ChatKit.logIn(ann);

        ChatRoomActivity chat = ChatKit.openRoom(room);
        final ListView list = (ListView) chat.findViewById(R.id.id_messenger_chat_list);
        // The first load is expected to show only the latest 20 of the 25, so row 0 holds m6. (25
        // - 20 = 5 held back) and row 19 holds m25.
        TestServer.waitFor("latest page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        assertTrue(ChatKit.rows(list).get(0).contains("m6."));
        assertTrue(ChatKit.rows(list).get(19).contains("m25."));

        // Robolectric does not scroll a ListView, so the test selects the top row and calls the
        // activity's scroll callbacks itself: first visible 0, 5 visible, 20 total, then the idle
        // state that should ask for the older page.
        list.setSelection(0);
        TestServer.idle(50);
        chat.onScroll(list, 0, 5, 20);
        chat.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The remaining 5 older messages bring the count to 25 and put m1. at the top.
        TestServer.waitFor("older page", () -> list.getAdapter().getCount() == 25);
        assertTrue(ChatKit.rows(list).get(0).contains("m1."));

        // send waits for this message's server id, so it is acknowledged before the other side
        // marks the room read.
        send(chat, "ann here");
        // The Phone sends and marks read as the other account without switching the app's log-in,
        // so the open room can only learn of them through live events.
        ChatKit.Phone bobsPhone = new ChatKit.Phone(bob);
        bobsPhone.sendTexts(room.chatRoomId, "live from bob");
        bobsPhone.markRead(room.chatRoomId);
        // 25 history rows, the own message and the live one make 27; the live one sits last at
        // position 26, the own message at 25.
        TestServer.waitForEvents("live message", () -> list.getAdapter().getCount() == 27);
        assertTrue(ChatKit.rows(list).get(26).contains("live from bob"));
        // A fresh row view for position 25, the own message, must show the read marker once the
        // other side's read event arrives.
        TestServer.waitForEvents("read mark on my message", () -> list.getAdapter().getView(25, null, list)
                .findViewById(R.id.id_chat_row_read_marker).getVisibility() == View.VISIBLE);
    }

    /** Job 21: a typed text shows at once, gets the server's id, and reaches the other side; blank input is not sent. */
    @Test
    public void sendATextMessage() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Receiver");
        ChatKit.Account ann = ChatKit.signUp("Ann Sender");
        ChatKit.befriend(bob, ann);
        ChatRoom room = ChatKit.personalRoom(bob.id);
        // One message already in the room lets the test use a count of 1 as the sign that the room
        // has loaded.
        ChatKit.sendTexts(room.chatRoomId, "first");

        ChatRoomActivity chat = ChatKit.openRoom(room);
        final ListView list = (ListView) chat.findViewById(R.id.id_messenger_chat_list);
        TestServer.waitFor("room", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        EditText input = (EditText) chat.findViewById(R.id.id_messenger_chat_input_edittext);
        // A whitespace-only input must not be sent: after idling the count is still 1.
        input.setText("   ");
        TestServer.click(chat, R.id.id_messenger_chat_send_message);
        TestServer.idle(50);
        assertEquals(1, list.getAdapter().getCount());

        input.setText("hello bob");
        TestServer.click(chat, R.id.id_messenger_chat_send_message);
        // The count is checked straight after the click with no wait, so the new row must show
        // locally before the server answers, and the input must be cleared.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("", input.getText().toString());
        assertTrue(ChatKit.rows(list).get(1).contains("hello bob"));
        // The test keeps this list and polls its last entry, so it relies on the cached list being
        // updated in place when the server returns the id.
        final List<MessageData> cached = ChatService.getInstance(null).getChatRoomAllMsg(room.chatRoomId);
        TestServer.waitFor("server id", () -> cached.get(cached.size() - 1).messageId != null);

        ChatKit.logIn(bob);
        // Read back as the receiver, the server copy must carry the text, the sender's id and the
        // same id the sender's cache got.
        MessageData last = last(ChatKit.serverMessages(room.chatRoomId));
        assertEquals("hello bob", ((TextMessageData) last).text);
        assertEquals(ann.id, last.senderId);
        assertEquals(cached.get(cached.size() - 1).messageId, last.messageId);
    }

    /** Job 21: a text sent into a group I have been removed from gets the server's error in a toast and keeps no id. */
    @Test
    public void sendingWhereIAmNoLongerAMemberShowsTheError() throws Exception {
        ChatKit.Account cid = ChatKit.signUp("Cid Remover");
        final CreateGroupInfo group = ChatKit.createGroup(TestServer.unique("Gone"));
        final ChatKit.Account ann = ChatKit.signUp("Ann Removed");
        ChatKit.logIn(cid);
        // The member is added while the creator is logged in, then joins in its own session; the
        // opened room is expected to already hold one entry.
        ChatKit.addGroupMembers(group.groupId, ann.id);
        ChatKit.logIn(ann);
        ChatKit.joinGroup(group.groupId);

        ChatRoomActivity chat = ChatKit.openRoom(ChatKit.roomInfo(group.chatRoomId));
        final ListView list = (ListView) chat.findViewById(R.id.id_messenger_chat_list);
        TestServer.waitFor("room", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The removal comes through the creator's Phone while the room stays open, so the app
        // still offers the input when the send fails.
        new ChatKit.Phone(cid).removeGroupMember(group.groupId, ann.id);

        ((EditText) chat.findViewById(R.id.id_messenger_chat_input_edittext)).setText("too late");
        TestServer.click(chat, R.id.id_messenger_chat_send_message);
        // The toast starts with the app's own error text and carries the server's message, checked
        // for "no such chat room".
        final String error = TestServer.string(R.string.hint_send_msg_error);
        TestServer.waitFor("error toast", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(error));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no such chat room"));
        // The failed message stays in the cache as the last entry, and its messageId stays null.
        assertNull(last(ChatService.getInstance(null).getChatRoomAllMsg(group.chatRoomId)).messageId);
    }

    /** Job 22: the sticker keyboard opens, a sticker of the second group is sent with its group and key, the keyboard closes. */
    @Test
    public void sendAnEmojiSticker() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Sticker");
        ChatKit.Account ann = ChatKit.signUp("Ann Sticker");
        ChatKit.befriend(bob, ann);
        ChatRoom room = ChatKit.personalRoom(bob.id);

        ChatRoomActivity chat = ChatKit.openRoom(room);
        final ListView list = (ListView) chat.findViewById(R.id.id_messenger_chat_list);
        TestServer.waitFor("room", () -> list.getAdapter() != null);
        View dock = chat.findViewById(R.id.id_messenger_chat_emoji_keyboard_dock);
        // The emoji button must make the sticker dock visible.
        TestServer.click(chat, R.id.id_messenger_chat_emoji);
        assertEquals(View.VISIBLE, dock.getVisibility());
        android.view.ViewGroup groups = (android.view.ViewGroup) dock.findViewById(R.id.id_emoji_select_bar);
        // The second child of the group bar selects group 1; performClick returns true only when a
        // click listener ran, so the assertion also shows the tab is clickable.
        assertTrue(groups.getChildAt(1).performClick());
        GridView grid = (GridView) dock.findViewById(R.id.emoji_gridView);
        // The grid's first item after the switch must belong to group 1, and its key is what the
        // server copy is compared with.
        EmojiData picked = (EmojiData) grid.getAdapter().getItem(0);
        assertEquals(1, picked.groupId);
        // Tapping a sticker both sends it and hides the dock right away.
        ChatKit.tapRow(grid, 0);
        assertEquals(View.GONE, dock.getVisibility());

        // The send is done once the last cached message has a server id; the receiver then checks
        // the group id and key on the server.
        TestServer.waitFor("sent", () -> last(ChatService.getInstance(null).getChatRoomAllMsg(room.chatRoomId)).messageId != null);
        ChatKit.logIn(bob);
        EmojiMessageData sticker = (EmojiMessageData) last(ChatKit.serverMessages(room.chatRoomId));
        assertEquals(1, sticker.emojiGroupId);
        assertEquals(picked.key, sticker.emjiId);
    }

    /** Job 23: a picture from the album and one from the camera go as images; a picked file that is no picture goes as a file. */
    @Test
    public void sendAPhotoOrAFile() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Photo");
        ChatKit.Account ann = ChatKit.signUp("Ann Photo");
        ChatKit.befriend(bob, ann);
        ChatRoom room = ChatKit.personalRoom(bob.id);

        // as on a device, bytes that are no picture decode to nothing
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The activity is opened after invalid image data is disallowed, so only real picture
        // bytes decode.
        final ChatRoomActivity chat = ChatKit.openRoom(room);
        final ListView list = (ListView) chat.findViewById(R.id.id_messenger_chat_list);
        TestServer.waitFor("room", () -> list.getAdapter() != null);
        View dock = chat.findViewById(R.id.id_messenger_chat_add_file_dock);
        TestServer.click(chat, R.id.id_messenger_chat_file);
        assertEquals(View.VISIBLE, dock.getVisibility());
        TestServer.click(dock, R.id.id_widget_add_file_album);
        assertEquals(View.GONE, dock.getVisibility());
        Intent album = TestServer.nextAction(chat, Intent.ACTION_GET_CONTENT);
        assertEquals("image/*", album.getType());
        // a gallery answers with a content Uri of its own provider (here the app's FileProvider)
        File png = new File(android.os.Environment.getExternalStoragePublicDirectory("Pictures"), "holiday.png");
        // A real 40 by 30 PNG, so it decodes even with invalid image data disallowed.
        TestServer.writePicture(png, "png", 40, 30);
        // The Uri comes from the app's FileProvider authority, so the activity gets a content Uri
        // rather than a file path.
        Uri picked = androidx.core.content.FileProvider.getUriForFile(chat, "index.chat.fileprovider", png);
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        // A count of 1 means the image row shows, and a non-null id on the last cached message
        // means the upload finished.
        TestServer.waitFor("album picture sent", () -> list.getAdapter().getCount() == 1
                && last(ChatService.getInstance(null).getChatRoomAllMsg(room.chatRoomId)).messageId != null);

        TestServer.click(chat, R.id.id_messenger_chat_file);
        TestServer.click(dock, R.id.id_widget_add_file_camera);
        Intent camera = TestServer.nextAction(chat, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is handed this output Uri; the test writes a JPEG into the picture save path
        // under its last segment and returns RESULT_OK with no data, as a camera app does when
        // EXTRA_OUTPUT is given.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        TestServer.writePicture(new File(ResourceCenter.getInstance().getPictureSavePath(), output.getLastPathSegment()),
                "jpg", 40, 30);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        TestServer.waitFor("camera picture sent", () -> list.getAdapter().getCount() == 2
                && last(ChatService.getInstance(null).getChatRoomAllMsg(room.chatRoomId)).messageId != null);

        TestServer.click(chat, R.id.id_messenger_chat_file);
        TestServer.click(dock, R.id.id_widget_add_file_album);
        album = TestServer.nextAction(chat, Intent.ACTION_GET_CONTENT);
        // A PDF header and end marker do not decode as a picture, so the same album path must send
        // it as a file.
        File pdf = new File(android.os.Environment.getExternalStoragePublicDirectory("Download"), "trip-plan.pdf");
        pdf.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
        }
        picked = androidx.core.content.FileProvider.getUriForFile(chat, "index.chat.fileprovider", pdf);
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        // Three rows now, and the last cached message has its server id.
        TestServer.waitFor("file sent", () -> list.getAdapter().getCount() == 3
                && last(ChatService.getInstance(null).getChatRoomAllMsg(room.chatRoomId)).messageId != null);
        // nobody has read it yet
        assertNotEquals(View.VISIBLE, list.getAdapter().getView(2, null, list)
                .findViewById(R.id.id_chat_row_read_marker).getVisibility());

        ChatKit.logIn(bob);
        List<MessageData> got = ChatKit.serverMessages(room.chatRoomId);
        // Messages come back in send order: album image, camera image, file; the first must carry
        // a thumbnail link and the file keeps its picked name.
        assertEquals(3, got.size());
        assertEquals(MessageType.IMAGE, got.get(0).messageType);
        assertNotNull(((ImageMessageData) got.get(0)).fileSnapshotLink);
        assertEquals(MessageType.IMAGE, got.get(1).messageType);
        assertEquals(MessageType.FILE, got.get(2).messageType);
        assertEquals("trip-plan.pdf", ((FileMessageData) got.get(2)).fileName);
    }

    /** Job 24: the room menu, a long press in the chats tab and on a group in the friends tab delete my history; others keep it. */
    @Test
    public void deleteChatHistory() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Keeper");
        ChatKit.Account cid = ChatKit.signUp("Cid Keeper");
        ChatKit.Account ann = ChatKit.signUp("Ann Deleter");
        ChatKit.befriend(bob, ann);
        ChatKit.befriend(cid, ann);
        ChatRoom bobRoom = ChatKit.personalRoom(bob.id);
        ChatRoom cidRoom = ChatKit.personalRoom(cid.id);
        // Each room gets history: two texts to the first friend, one to the second and one to the
        // group.
        ChatKit.sendTexts(bobRoom.chatRoomId, "to bob 1", "to bob 2");
        ChatKit.sendTexts(cidRoom.chatRoomId, "to cid");
        final String clubName = TestServer.unique("Wipe");
        final CreateGroupInfo club = ChatKit.createGroup(clubName);
        ChatKit.sendTexts(club.chatRoomId, "to the club");

        ChatRoomActivity chat = ChatKit.openRoom(bobRoom);
        final ListView list = (ListView) chat.findViewById(R.id.id_messenger_chat_list);
        // A count of 2 shows the two texts loaded before the delete.
        TestServer.waitFor("room", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The room's more button opens a dialog; its delete-log item must empty the list without
        // waiting.
        TestServer.click(chat, R.id.id_chat_room_more);
        TestServer.click(TestServer.dialog(), R.id.id_chat_delete_log);
        assertEquals(0, list.getAdapter().getCount());
        // After a short idle the server must also return no messages in that room for this
        // account.
        TestServer.idle(50);
        assertTrue(ChatKit.serverMessages(bobRoom.chatRoomId).isEmpty());

        MainActivity main = ChatKit.openMain(1);
        final ListView chats = (ListView) TestServer.page(main, ChatListFragment.class).getView().findViewById(R.id.id_chat_list_listview);
        TestServer.waitFor("chat list", () -> row(chats, "to cid") >= 0);
        // The deleted room's texts no longer show in the chats tab: no row contains "to bob".
        assertEquals(-1, row(chats, "to bob"));
        // A long press on the second friend's row asks for confirmation; OK removes the row, shows
        // the success toast and empties its server history.
        ChatKit.longPressRow(chats, row(chats, "to cid"));
        TestServer.click(TestServer.dialog(), R.id.id_ok);
        assertEquals(-1, row(chats, "to cid"));
        TestServer.toast(R.string.friend_delete_log_success);
        assertTrue(ChatKit.serverMessages(cidRoom.chatRoomId).isEmpty());
        // The long-click listener is called directly on the official room's row; false means the
        // press was not consumed and no dialog opened.
        assertFalse("the official room has no delete dialog", chats.getOnItemLongClickListener()
                .onItemLongClick(chats, null, row(chats, "Index 廣場"), 0));

        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.id_main_viewpager)).setCurrentItem(0, false);
        // The pager is switched to page 0 without animation so the friends tab holds the group
        // row.
        final ExpandableListView friends = (ExpandableListView) TestServer.page(main, FriendListFragment.class).getView()
                .findViewById(R.id.id_friend_list_expandable_listview);
        TestServer.waitFor("friend list", () -> ChatKit.childRow(friends, clubName) >= 0);
        ChatKit.longPressRow(friends, ChatKit.childRow(friends, clubName));
        TestServer.click(TestServer.dialog(), R.id.id_friend_dialog_delete_log);
        // The group's deletion is awaited on the server, since it is not checked right after the
        // click.
        TestServer.waitFor("group history deleted", () -> ChatKit.serverMessages(club.chatRoomId).isEmpty());

        ChatKit.logIn(bob);
        // Logged in as the first friend, both texts are still there, so the delete only cleared
        // this account's history.
        assertEquals(2, ChatKit.serverMessages(bobRoom.chatRoomId).size());
    }

    /** Job 25: More, Promo opens the official group's room read-only, with its messages. */
    @Test
    public void chatWithTheOfficialGroup() throws Exception {
        // No friends or groups are set up; the official group is expected for a new account
        // anyway.
        ChatKit.signUp("Ann Promo");

        MainActivity main = ChatKit.openMain(3);
        MoreMainFragment more = TestServer.page(main, MoreMainFragment.class);
        // The promo item in the More tab must start the room with the group-type extra true and
        // the official room's name.
        TestServer.click(more.getView(), R.id.id_more_item_promo);
        Intent intent = TestServer.nextStarted(main, ChatRoomActivity.class);
        assertEquals(Boolean.TRUE, intent.getSerializableExtra("com.index.ser.group.type"));
        assertEquals("Index 廣場", ((ChatRoom) intent.getSerializableExtra("com.index.ser.chatroom")).chatRoomName);

        ChatRoomActivity chat = TestServer.open(ChatRoomActivity.class, intent);
        final ListView list = (ListView) chat.findViewById(R.id.id_messenger_chat_list);
        // The official room is expected to hold exactly two messages, the first of them the
        // welcome text.
        TestServer.waitFor("official messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(ChatKit.rows(list).get(0).contains("歡迎加入 Index 廣場"));
        // Read-only: the input dock is GONE and the more button INVISIBLE, which keeps its space
        // in the title bar.
        assertEquals(View.GONE, chat.findViewById(R.id.id_messenger_chat_input_dock).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.id_chat_room_more).getVisibility());
    }

    /**
     * ChatService's unread counts, as the chats tab shows them: new-message events count per room and in
     * total (tab badge); reading a room drops its count, deleting a room's history drops the rest.
     */
    @Test
    public void unreadCountsFollowChatEventsReadingAndDeleting() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Unread");
        ChatKit.Account ann = ChatKit.signUp("Ann Unread");
        ChatKit.befriend(ann, bob);
        // createGroup's second argument invites that account, which then logs in and joins.
        final CreateGroupInfo group = ChatKit.createGroup(TestServer.unique("Unread"), ann.id);
        ChatKit.logIn(ann);
        ChatKit.joinGroup(group.groupId);
        final ChatRoom room = ChatKit.personalRoom(bob.id);

        MainActivity main = ChatKit.openMain(1);
        final ListView chats = (ListView) TestServer.page(main, ChatListFragment.class).getView().findViewById(R.id.id_chat_list_listview);
        // The sliding tab's first child holds the tab views; child 1 is the chats tab, whose badge
        // shows the total unread count.
        android.view.ViewGroup tabs = (android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(R.id.id_main_slidingTab)).getChildAt(0);
        final android.widget.TextView badge = (android.widget.TextView) tabs.getChildAt(1).findViewById(R.id.id_widget_tab_badge);
        TestServer.waitFor("chat list", () -> row(chats, "Unread ") >= 0);
        // With nothing unread yet, the badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());

        ChatKit.Phone bobsPhone = new ChatKit.Phone(bob);
        bobsPhone.sendTexts(room.chatRoomId, "u1", "u2");
        bobsPhone.sendTexts(group.chatRoomId, "g1");
        // Two texts in the personal room and one in the group make 3 on the badge, and 2 and 1 on
        // the two rows.
        TestServer.waitForEvents("badge of 3", () -> badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString()));
        TestServer.waitForEvents("room counts", () -> "2".equals(unread(chats, "u2")) && "1".equals(unread(chats, "g1")));

        // Opening the personal room reads it: both messages show and the badge drops from 3 to 1,
        // the group's count.
        ChatKit.tapRow(chats, row(chats, "u2"));
        ChatRoomActivity chat = TestServer.open(ChatRoomActivity.class, TestServer.nextStarted(main, ChatRoomActivity.class));
        final ListView list = (ListView) chat.findViewById(R.id.id_messenger_chat_list);
        TestServer.waitFor("room read", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && "1".equals(badge.getText().toString()));
        // unread returns null once the row's count view is no longer visible.
        TestServer.waitFor("room count gone", () -> unread(chats, "u2") == null);
        // A message arriving while the room is open is read at once: the list grows to 3 and the
        // badge stays at 1.
        bobsPhone.sendTexts(room.chatRoomId, "u3");
        TestServer.waitForEvents("read while open", () -> list.getAdapter().getCount() == 3 && "1".equals(badge.getText().toString()));

        // Deleting the group's history from the chats tab clears its last unread, so the badge
        // hides at 0.
        ChatKit.longPressRow(chats, row(chats, "g1"));
        TestServer.click(TestServer.dialog(), R.id.id_ok);
        assertEquals(View.GONE, badge.getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    static void send(ChatRoomActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.id_messenger_chat_input_edittext)).setText(text);
        // Clicks send, then blocks until the room's last cached message has a server id; the room
        // id comes from the activity's own intent.
        TestServer.click(chat, R.id.id_messenger_chat_send_message);
        final String roomId = ((ChatRoom) chat.getIntent().getSerializableExtra("com.index.ser.chatroom")).chatRoomId;
        TestServer.waitFor("sent " + text, () -> last(ChatService.getInstance(null).getChatRoomAllMsg(roomId)).messageId != null);
    }

    /**
     * Fails the calling test rather than throwing on a null or empty list; otherwise returns the
     * final entry, the newest in the cache's order.
     */
    static MessageData last(List<MessageData> messages) {
        assertNotNull(messages);
        assertFalse(messages.isEmpty());
        return messages.get(messages.size() - 1);
    }

    /** The position of the first row whose texts contain the text, or -1. */
    static int row(ListView list, String text) {
        List<String> rows = ChatKit.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Matching is by substring, so a short snippet can hit an earlier row that merely
            // contains it, as "m1" would match "m10.".
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The unread count a chats-tab row shows, or null when it shows none. */
    private static String unread(ListView list, String text) {
        int position = row(list, text);
        if (position < 0) {
            return null;
        }
        // A fresh row view is built from the adapter, so the value follows the adapter's data even
        // if the list has not laid out its children.
        View count = list.getAdapter().getView(position, null, list).findViewById(R.id.id_row_chat_list_unread_count);
        return count.getVisibility() == View.VISIBLE ? ((android.widget.TextView) count).getText().toString() : null;
    }
}
