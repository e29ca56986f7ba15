package index.chat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.chat.ChatRoomActivity;
import index.chat.data.LoginInfo;
import index.chat.data.MessageData.MessageData;
import index.chat.data.MessageData.MessageType;
import index.chat.data.MessageData.TextMessageData;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.ChatRoomInfo;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.data.chat.UserInfo;
import index.chat.data.group.CreateGroupInfo;
import index.chat.dataAgent.ChatMessageDataAgent;
import index.chat.dataAgent.ChatRoomListDataAgent;
import index.chat.dataAgent.GroupDataAgent;
import index.chat.dataAgent.InvitationDataAgent;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.AddGroupMemberRequestParam;
import index.chat.dataAgent.core.requestParam.CreateGroupRequestParam;
import index.chat.dataAgent.core.requestParam.GetChatRoomMsgRequestParam;
import index.chat.dataAgent.core.requestParam.JoinGroupRequestParam;
import index.chat.dataAgent.core.requestParam.SendMsgDataRequestParam;
import index.chat.service.ChatService;
import index.chat.service.DataService;

/**
 * Plumbing of the chat tests: the people of a test and the other person's phone, the app calls that set up and read
 * back friends, groups and messages on the server replacement, and the rows of the chat screens' lists.
 */
final class ChatKit {

    /** One signed-up person. */
    static final class Account {
        final String account;
        final String name;
        final int id;

        Account(String account, String name, int id) {
            this.account = account;
            this.name = name;
            this.id = id;
        }
    }

    /**
     * The other person's phone: a session of their own, with calls straight to the server. The app's main looper does
     * not run while they act, so every event the app gets afterwards finds all they did.
     */
    static final class Phone {
        private final String mToken;

        Phone(Account owner) throws Exception {
            // A separate log-in gives this phone its own token; the app's stored session is not
            // touched here.
            mToken = TestServer.logInElsewhere(owner.account, TestServer.PASSWORD);
        }

        /** Sends texts into the room, one after the other. */
        void sendTexts(String roomId, String... texts) throws Exception {
            for (String text : texts) {
                post("chat/sendTextMessage", new JSONObject().put("CHATROOMID", roomId).put("CONTENT", text));
            }
        }

        /** Marks the room read up to its last message. */
        void markRead(String roomId) throws Exception {
            // MESSAGEID "-1" asks for the newest messages, returned oldest first, so the last
            // entry is the newest; the room needs at least one message, or the index below is -1
            // and the JSON read throws.
            JSONArray messages = post("chat/getMessages", new JSONObject().put("CHATROOMID", roomId).put("MESSAGEID", "-1")
                    .put("COUNT", 50)).getJSONArray("RESULT");
            post("chat/markMessageRead", new JSONObject().put("CHATROOMID", roomId)
                    .put("MESSAGEID", messages.getJSONObject(messages.length() - 1).getString("MESSAGEID")));
        }

        /** Adds (or invites) the user. */
        void addFriend(int userId) throws Exception {
            post("user/addFriend", new JSONObject().put("FRIENDID", userId));
        }

        void removeGroupMember(int groupId, int userId) throws Exception {
            post("user/removeGroupMember", new JSONObject().put("GROUPID", groupId).put("MEMBERID", userId));
        }

        private JSONObject post(String api, JSONObject body) throws Exception {
            // Every call carries this phone's token, added to the body given.
            return TestServer.post(api, body.put("TOKEN", mToken));
        }
    }

    private ChatKit() {
    }

    // ------------------------------------------------------------------ accounts

    /** Signs a new person up, from hometown NAME Town, at company NAME Co (the app is then logged in as that person). */
    static Account signUp(String name) throws Exception {
        String account = TestServer.newAccount();
        // The name doubles as the base of the hometown and company, e.g. "X" gives "X Town" and "X
        // Co".
        return new Account(account, name, TestServer.signUp(account, TestServer.PASSWORD, name, name + " Town", name + " Co").userId);
    }

    /** Logs the app in as this person, as the login screen does. */
    static void logIn(Account who) throws Exception {
        assertTrue(TestServer.logIn(who.account, TestServer.PASSWORD) instanceof LoginInfo);
    }

    // ------------------------------------------------------------------ server state through the app's calls

    /** Each adds the other: a friendship both ways. Leaves the app logged in as b. */
    static void befriend(Account a, Account b) throws Exception {
        // Order matters: each add runs as whoever is logged in, so a adds b before b adds a, which
        // leaves b logged in.
        logIn(a);
        addFriend(b.id);
        logIn(b);
        addFriend(a.id);
    }

    /** Adds (or invites) the user as the logged-in person. */
    static void addFriend(int userId) throws Exception {
        // Succeeds only if the callback reports the id asked for; an error set in the holder is
        // not equal to it and fails the test.
        assertEquals(userId, TestServer.answer(holder -> DataService.getInstance(null).addUser(userId, new UserDataAgent.AddUserCallback() {
            @Override
            public void onAddUserOK(int id) {
                holder.set(id);
            }

            @Override
            public void onAddUserError(int id, EECError error) {
                holder.set(error);
            }
        })));
    }

    /** The logged-in person's friend of that name, or null. */
    @SuppressWarnings("unchecked")
    static User friend(String name) throws Exception {
        // Index 0 is the users' list; names are matched exactly and the first match wins.
        for (User user : (List<User>) friendsAndGroups()[0]) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    /** The logged-in person's group of that name, or null. */
    @SuppressWarnings("unchecked")
    static Group group(String name) throws Exception {
        // Index 1 is the groups' list, matched the same way as friends.
        for (Group group : (List<Group>) friendsAndGroups()[1]) {
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    /** [List<User>, List<Group>] */
    private static Object[] friendsAndGroups() throws Exception {
        // Both lists come from one call, packed as [users, groups] for the two lookups above.
        return TestServer.successfulAnswer(holder -> DataService.getInstance(null).getFriends(new LoginDataAgent.GetFriendCallback() {
            @Override
            public void onGetFriendCallback(List<User> users, List<Group> groups) {
                holder.set(new Object[] {users, groups});
            }

            @Override
            public void onGetFriendError(EECError error) {
                holder.set(error);
            }
        }));
    }

    /** The people whose friend invitations the logged-in person has not answered. */
    @SuppressWarnings("unchecked")
    static List<User> invitingUsers() throws Exception {
        return (List<User>) invitations()[0];
    }

    /** The groups whose invitations the logged-in person has not answered. */
    @SuppressWarnings("unchecked")
    static List<Group> invitingGroups() throws Exception {
        return (List<Group>) invitations()[1];
    }

    /** [List<User>, List<Group>] */
    private static Object[] invitations() throws Exception {
        // Same packing as friendsAndGroups: [users, groups].
        return TestServer.successfulAnswer(holder -> DataService.getInstance(null).getInviteList(new InvitationDataAgent.GetInviteListCallback() {
            @Override
            public void onGetInviteListOK(List<User> users, List<Group> groups) {
                holder.set(new Object[] {users, groups});
            }

            @Override
            public void onGetInviteListError(EECError error) {
                holder.set(error);
            }
        }));
    }

    /** Accepts the group's invitation as the logged-in person. */
    static void joinGroup(int groupId) throws Exception {
        // Only success matters here; the returned parameter is not used.
        TestServer.successfulAnswer(holder -> DataService.getInstance(null).joinGroup(new JoinGroupRequestParam(groupId),
                new InvitationDataAgent.JoinGroupCallback() {
                    @Override
                    public void onJoinGroupOK(JoinGroupRequestParam param) {
                        holder.set(param);
                    }

                    @Override
                    public void onJoinGroupError(JoinGroupRequestParam param, EECError error) {
                        holder.set(error);
                    }
                }));
    }

    /** Invites users into the group as the logged-in person (a member). */
    static void addGroupMembers(int groupId, Integer... userIds) throws Exception {
        // The ids are copied into an ArrayList because the request takes that type.
        TestServer.successfulAnswer(holder -> DataService.getInstance(null).addGroupMember(new AddGroupMemberRequestParam(groupId,
                new ArrayList<Integer>(Arrays.asList(userIds))), new GroupDataAgent.AddGroupMemberCallback() {
                    @Override
                    public void onAddGroupMemberOK() {
                        holder.set(Boolean.TRUE);
                    }

                    @Override
                    public void onAddGroupMemberError(AddGroupMemberRequestParam param, EECError error) {
                        holder.set(error);
                    }
                }));
    }

    /** Creates a group as the logged-in person, inviting the given users. */
    static CreateGroupInfo createGroup(String name, Integer... invited) throws Exception {
        // The description is derived from the name; the third argument is passed as null.
        return TestServer.successfulAnswer(holder -> DataService.getInstance(null).createGroup(new CreateGroupRequestParam(name,
                "about " + name, null, new ArrayList<Integer>(Arrays.asList(invited))), new GroupDataAgent.CreateGroupCallback() {
                    @Override
                    public void onCreateGroupOK(CreateGroupRequestParam param, CreateGroupInfo info) {
                        holder.set(info);
                    }

                    @Override
                    public void onCreateGroupError(CreateGroupRequestParam param, EECError error) {
                        holder.set(error);
                    }
                }));
    }

    /** The room (with its read marks) as the logged-in person sees it. */
    static ChatRoomInfo roomInfo(String roomId) throws Exception {
        return TestServer.successfulAnswer(holder -> ChatService.getInstance(null).requestGetChatRoomInfo(roomId,
                new ChatRoomListDataAgent.GetChatRoomInfoCallback() {
                    @Override
                    public void onGetChatRoomInfoOk(String id, ChatRoomInfo info) {
                        holder.set(info);
                    }

                    @Override
                    public void onGetChatRoomError(String id, EECError error) {
                        holder.set(error);
                    }
                }));
    }

    /** The profile of a user as the logged-in person sees it. */
    static UserInfo userInfo(int userId) throws Exception {
        return TestServer.successfulAnswer(holder -> DataService.getInstance(null).getUserInfoFromServer(userId,
                new UserDataAgent.GetUserInfoCallback() {
                    @Override
                    public void onGetUserInfoOK(UserInfo info) {
                        holder.set(info);
                    }

                    @Override
                    public void onGetUserInfoError(int id, EECError error) {
                        holder.set(error);
                    }
                }));
    }

    /** The personal room of the logged-in person with this user. */
    static ChatRoom personalRoom(int userId) throws Exception {
        return TestServer.successfulAnswer(holder -> ChatService.getInstance(null).requestGetPersonalChatRoom(userId,
                new ChatRoomListDataAgent.GetPersonalChatRoomCallback() {
                    @Override
                    public void onGetPersonalChatRoomOk(int uid, ChatRoom chatRoom) {
                        holder.set(chatRoom);
                    }

                    @Override
                    public void onGetPersonalChatRoomError(int uid, EECError error) {
                        holder.set(error);
                    }
                }));
    }

    /** Sends texts into the room as the logged-in person, one after the other. */
    static void sendTexts(String roomId, String... texts) throws Exception {
        for (String text : texts) {
            TextMessageData msg = new TextMessageData();
            msg.chatRoomId = roomId;
            msg.messageType = MessageType.TEXT;
            msg.text = text;
            SendMsgDataRequestParam param = new SendMsgDataRequestParam();
            param.chatRoomId = roomId;
            param.messageData = msg;
            // Each send waits for its answer before the next starts, so the texts reach the room
            // in the order given.
            TestServer.successfulAnswer(holder -> ChatService.getInstance(null).sendMessage(param,
                    new ChatMessageDataAgent.SendMsgDataCallback() {
                        @Override
                        public void onSendMsgDataOK(SendMsgDataRequestParam requestParam, String messageId, Date date) {
                            holder.set(messageId);
                        }

                        @Override
                        public void onSendDataError(SendMsgDataRequestParam requestParam, EECError error) {
                            holder.set(error);
                        }
                    }));
        }
    }

    /** What the logged-in person gets for the room from the server (newest 50, oldest first). */
    static List<MessageData> serverMessages(String roomId) throws Exception {
        GetChatRoomMsgRequestParam param = new GetChatRoomMsgRequestParam();
        param.chatRoomId = roomId;
        // "-1" with isMore false asks for the newest messages, at most the 50 set below.
        param.messageId = "-1";
        param.isMore = false;
        param.count = 50;
        // the agent itself, so that this look leaves the app's message cache as it is
        return TestServer.successfulAnswer(holder -> new ChatMessageDataAgent(RuntimeEnvironment.getApplication(), null)
                .getMessages(param, new ChatMessageDataAgent.GetChatRoomMsgCallback() {
                    @Override
                    public void onGetChatRoomMsgOK(GetChatRoomMsgRequestParam requestParam, List<MessageData> results) {
                        holder.set(results);
                    }

                    @Override
                    public void onGetChatRoomMsgError(GetChatRoomMsgRequestParam requestParam, EECError error) {
                        holder.set(error);
                    }
                }));
    }

    // ------------------------------------------------------------------ screens and their lists

    /** MainActivity of the logged-in person, on the given tab (0 friends, 1 chats, 3 more). */
    static MainActivity openMain(int tab) throws Exception {
        // Opened with no intent, as the logged-in person.
        MainActivity main = TestServer.open(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.id_main_viewpager)).setCurrentItem(tab, false);
        TestServer.idle(50);
        return main;
    }

    /** The room's screen, as a tap on the room opens it (not the official group's). */
    static ChatRoomActivity openRoom(ChatRoom room) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class);
        // The same extras the room list puts in when a room is tapped; false marks it as not the
        // official group.
        intent.putExtra("com.index.ser.chatroom", room);
        intent.putExtra("com.index.ser.group.type", false);
        return TestServer.open(ChatRoomActivity.class, intent);
    }

    /** The texts of the list's rows as its adapter binds them, each row's text views joined. */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<String>();
        // A list with no adapter gives no rows; each row is built with no recycled view, so every
        // text comes from a fresh bind.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(TestServer.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The flat list position of a child row whose bound text contains the given text, or -1. */
    static int childRow(ExpandableListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Group header rows are skipped; the index counts headers too, so it can be passed
            // straight to tapRow or longPressRow.
            if (ExpandableListView.getPackedPositionType(list.getExpandableListPosition(i)) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && TestServer.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** A tap on the list row, as the list reports it to its listeners. */
    static void tapRow(AdapterView<?> list, int position) {
        // A -1 from childRow fails here with the position in the message.
        assertTrue("no row " + position, position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** A long press on the list row, as the list reports it to its listener. */
    static void longPressRow(AdapterView<?> list, int position) {
        assertTrue("no row " + position, position >= 0);
        // Calls the list's long-press listener directly.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
    }
}
