package index.chat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.base.PreferenceMgr;
import index.chat.data.LoginInfo;
import index.chat.data.MessageData.MessageData;
import index.chat.data.MessageData.TextMessageData;
import index.chat.data.MessageData.MessageType;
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
import index.chat.dataAgent.RegisterDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.AddGroupMemberRequestParam;
import index.chat.dataAgent.core.requestParam.CreateGroupRequestParam;
import index.chat.dataAgent.core.requestParam.GetChatRoomMsgRequestParam;
import index.chat.dataAgent.core.requestParam.JoinGroupRequestParam;
import index.chat.dataAgent.core.requestParam.RemoveGroupMemberRequestParam;
import index.chat.dataAgent.core.requestParam.LoginRequestParam;
import index.chat.dataAgent.core.requestParam.MarkMsgReadRequestParam;
import index.chat.dataAgent.core.requestParam.RegisterRequestParam;
import index.chat.dataAgent.core.requestParam.SendMsgDataRequestParam;
import index.chat.service.ChatService;
import index.chat.service.DataService;
import index.chat.service.EventService;

/**
 * Plumbing of the chat tests: accounts and session switches, the app calls that set up friends,
 * groups and messages on the server replacement, bounded waits on the paused main looper (with the
 * clock moved on so that event polling comes round), and the screens the tests opened.
 */
final class ChatKit {

    static final String PASSWORD = "pw1234";
    private static final long TIMEOUT_MS = 10000;
    private static final List<ActivityController<?>> sOpened = new ArrayList<ActivityController<?>>();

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

    private static int sTag = 0;

    private ChatKit() {
    }

    /** A word no other name on the server has, for searches (the server keeps everyone signed up in the run). */
    static String tag() {
        return "q" + Long.toString(System.nanoTime() % 1000000000L, 36) + (++sTag);
    }

    /**
     * The server, a signed package, chat and event services without another test's rooms or polls,
     * and one shared storage folder that FileProvider serves.
     */
    static void setUp() throws Exception {
        TestServer.setUp();
        TestServer.signPackage();
        clearStatic(EventService.class, "mInstance");
        clearStatic(ChatService.class, "mInstance");
        // one shared storage, as on a device (Robolectric gives the public folders another root than
        // the one FileProvider's external-path reads); FileProvider keeps the roots it resolved
        java.nio.file.Path storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Closes the screens the test opened, newest first, so that none of them hears later events. */
    static void tearDown() {
        for (int i = sOpened.size() - 1; i >= 0; i--) {
            try {
                sOpened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the test
            }
        }
        sOpened.clear();
        EventService.getInstance(null).stopGetEvent();
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    // ------------------------------------------------------------------ accounts

    /** Signs a new person up, from hometown NAME Town, at company NAME Co (the app is then logged in as that person). */
    static Account signUp(String name) throws Exception {
        String account = TestServer.newAccount();
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(null).register(new RegisterRequestParam(TestServer.COMPANY, account, PASSWORD, name, 0,
                "0912345678", "1990-05-01", name, "", "", name + " Town", "", name + " Co"), new RegisterDataAgent.RegisterCallback() {
                    @Override
                    public void onRegisterOK(RegisterRequestParam requestParam, LoginInfo loginInfo) {
                        result.set(loginInfo);
                    }

                    @Override
                    public void onRegisterError(RegisterRequestParam requestParam, EECError e) {
                        result.set(e);
                    }
                });
        Object answer = TestServer.await(result);
        assertTrue("sign-up failed: " + answer, answer instanceof LoginInfo);
        return new Account(account, name, ((LoginInfo) answer).userId);
    }

    /** Logs the app in as this person, as the login screen does. */
    static void logIn(Account who) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(null).login(new LoginRequestParam(who.account, PASSWORD, TestServer.COMPANY),
                new LoginDataAgent.LoginCallback() {
                    @Override
                    public void onLoginOK(LoginInfo loginInfo) {
                        result.set(loginInfo);
                    }

                    @Override
                    public void onLoginError(LoginRequestParam requestParam, EECError error) {
                        result.set(error);
                    }
                });
        assertTrue(TestServer.await(result) instanceof LoginInfo);
    }

    /** What another person does meanwhile. */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Does the steps as the other person (the other phone), then takes up again the session the app
     * had: its token and user id, so that its event poll goes on where it was.
     */
    static void as(Account other, Step steps) throws Exception {
        PreferenceMgr prefs = PreferenceMgr.getInstance(null);
        String token = prefs.getToken();
        int userId = prefs.getUserId();
        logIn(other);
        steps.run();
        prefs.setToken(token);
        prefs.setUserId(userId);
    }

    // ------------------------------------------------------------------ server state through the app's calls

    /** Each adds the other: a friendship both ways. Leaves the app logged in as b. */
    static void befriend(Account a, Account b) throws Exception {
        logIn(a);
        addFriend(b.id);
        logIn(b);
        addFriend(a.id);
    }

    /** Adds (or invites) the user as the logged-in person. */
    static void addFriend(int userId) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(null).addUser(userId, new UserDataAgent.AddUserCallback() {
            @Override
            public void onAddUserOK(int id) {
                result.set(id);
            }

            @Override
            public void onAddUserError(int id, EECError error) {
                result.set(error);
            }
        });
        assertEquals(userId, TestServer.await(result));
    }

    /** The logged-in person's friends and groups: [List<User>, List<Group>]. */
    static Object[] friends() throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        DataService.getInstance(null).getFriends(new LoginDataAgent.GetFriendCallback() {
            @Override
            public void onGetFriendCallback(List<User> users, List<Group> groups) {
                result.set(new Object[] {users, groups});
            }

            @Override
            public void onGetFriendError(EECError error) {
                fail("getFriends: " + error.errMsg);
            }
        });
        return TestServer.await(result);
    }

    @SuppressWarnings("unchecked")
    static User friend(String name) throws Exception {
        for (User user : (List<User>) friends()[0]) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Group group(String name) throws Exception {
        for (Group group : (List<Group>) friends()[1]) {
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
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

    private static Object[] invitations() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(null).getInviteList(new InvitationDataAgent.GetInviteListCallback() {
            @Override
            public void onGetInviteListOK(List<User> users, List<Group> groups) {
                result.set(new Object[] {users, groups});
            }

            @Override
            public void onGetInviteListError(EECError error) {
                result.set(error);
            }
        });
        Object answer = TestServer.await(result);
        assertTrue("getInviteList: " + answer, answer instanceof Object[]);
        return (Object[]) answer;
    }

    /** Accepts the group's invitation as the logged-in person. */
    static void joinGroup(int groupId) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(null).joinGroup(new JoinGroupRequestParam(groupId), new InvitationDataAgent.JoinGroupCallback() {
            @Override
            public void onJoinGroupOK(JoinGroupRequestParam param) {
                result.set(param);
            }

            @Override
            public void onJoinGroupError(JoinGroupRequestParam param, EECError error) {
                result.set(error);
            }
        });
        assertTrue(TestServer.await(result) instanceof JoinGroupRequestParam);
    }

    /** Invites users into the group as the logged-in person (a member). */
    static void addGroupMembers(int groupId, Integer... userIds) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        List<Integer> users = new ArrayList<Integer>();
        for (Integer id : userIds) {
            users.add(id);
        }
        DataService.getInstance(null).addGroupMember(new AddGroupMemberRequestParam(groupId, users),
                new GroupDataAgent.AddGroupMemberCallback() {
                    @Override
                    public void onAddGroupMemberOK() {
                        result.set(Boolean.TRUE);
                    }

                    @Override
                    public void onAddGroupMemberError(AddGroupMemberRequestParam param, EECError error) {
                        result.set(error);
                    }
                });
        assertEquals(Boolean.TRUE, TestServer.await(result));
    }

    /** Removes a member from the group as the logged-in person. */
    static void removeGroupMember(int groupId, int userId) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(null).removeGroupMember(new RemoveGroupMemberRequestParam(groupId, userId),
                new GroupDataAgent.RemoveGroupMemberCallback() {
                    @Override
                    public void onRemoveGroupMemberOK() {
                        result.set(Boolean.TRUE);
                    }

                    @Override
                    public void onRemoveGroupMemberError(RemoveGroupMemberRequestParam param, EECError error) {
                        result.set(error);
                    }
                });
        assertEquals(Boolean.TRUE, TestServer.await(result));
    }

    /** The room (with its read marks) as the logged-in person sees it. */
    static ChatRoomInfo roomInfo(String roomId) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        ChatService.getInstance(null).requestGetChatRoomInfo(roomId, new ChatRoomListDataAgent.GetChatRoomInfoCallback() {
            @Override
            public void onGetChatRoomInfoOk(String id, ChatRoomInfo info) {
                result.set(info);
            }

            @Override
            public void onGetChatRoomError(String id, EECError error) {
                result.set(error);
            }
        });
        Object answer = TestServer.await(result);
        assertTrue("getChatRoomInfo: " + answer, answer instanceof ChatRoomInfo);
        return (ChatRoomInfo) answer;
    }

    /** The profile of a user as the logged-in person sees it. */
    static UserInfo userInfo(int userId) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(null).getUserInfoFromServer(userId, new UserDataAgent.GetUserInfoCallback() {
            @Override
            public void onGetUserInfoOK(UserInfo info) {
                result.set(info);
            }

            @Override
            public void onGetUserInfoError(int id, EECError error) {
                result.set(error);
            }
        });
        Object answer = TestServer.await(result);
        assertTrue("getUserInfo: " + answer, answer instanceof UserInfo);
        return (UserInfo) answer;
    }

    /** Creates a group as the logged-in person, inviting the given users. */
    static CreateGroupInfo createGroup(String name, Integer... invited) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        List<Integer> users = new ArrayList<Integer>();
        for (Integer id : invited) {
            users.add(id);
        }
        DataService.getInstance(null).createGroup(new CreateGroupRequestParam(name, "about " + name, null, users),
                new GroupDataAgent.CreateGroupCallback() {
                    @Override
                    public void onCreateGroupOK(CreateGroupRequestParam param, CreateGroupInfo info) {
                        result.set(info);
                    }

                    @Override
                    public void onCreateGroupError(CreateGroupRequestParam param, EECError error) {
                        result.set(error);
                    }
                });
        Object answer = TestServer.await(result);
        assertTrue("createGroup: " + answer, answer instanceof CreateGroupInfo);
        return (CreateGroupInfo) answer;
    }

    /** The personal room of the logged-in person with this user. */
    static ChatRoom personalRoom(int userId) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        ChatService.getInstance(null).requestGetPersonalChatRoom(userId, new ChatRoomListDataAgent.GetPersonalChatRoomCallback() {
            @Override
            public void onGetPersonalChatRoomOk(int uid, ChatRoom chatRoom) {
                result.set(chatRoom);
            }

            @Override
            public void onGetPersonalChatRoomError(int uid, EECError error) {
                result.set(error);
            }
        });
        Object answer = TestServer.await(result);
        assertTrue("getPersonalChatRoom: " + answer, answer instanceof ChatRoom);
        return (ChatRoom) answer;
    }

    /** Sends texts into the room as the logged-in person, one after the other. */
    static void sendTexts(String roomId, String... texts) throws Exception {
        for (String text : texts) {
            final AtomicReference<Object> result = new AtomicReference<Object>();
            TextMessageData msg = new TextMessageData();
            msg.chatRoomId = roomId;
            msg.messageType = MessageType.TEXT;
            msg.text = text;
            SendMsgDataRequestParam param = new SendMsgDataRequestParam();
            param.chatRoomId = roomId;
            param.messageData = msg;
            ChatService.getInstance(null).sendMessage(param, new ChatMessageDataAgent.SendMsgDataCallback() {
                @Override
                public void onSendMsgDataOK(SendMsgDataRequestParam requestParam, String messageId, java.util.Date date) {
                    result.set(messageId);
                }

                @Override
                public void onSendDataError(SendMsgDataRequestParam requestParam, EECError error) {
                    result.set(error);
                }
            });
            assertTrue(TestServer.await(result) instanceof String);
        }
    }

    /** Marks the room read up to the last of the messages, as the room screen does. */
    static void markRead(String roomId, List<MessageData> messages) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        MarkMsgReadRequestParam param = new MarkMsgReadRequestParam();
        param.chatRoomId = roomId;
        param.messageId = messages.get(messages.size() - 1).messageId;
        ChatService.getInstance(null).markMessageRead(param, new ChatMessageDataAgent.MarkMsgReadCallback() {
            @Override
            public void onMarkMsgReadOK(MarkMsgReadRequestParam requestParam) {
                result.set(requestParam);
            }

            @Override
            public void onMarkMsgReadError(MarkMsgReadRequestParam requestParam, EECError error) {
                result.set(error);
            }
        });
        assertTrue(TestServer.await(result) instanceof MarkMsgReadRequestParam);
    }

    /** What the logged-in person gets for the room from the server (newest count, oldest first). */
    static List<MessageData> serverMessages(String roomId) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        GetChatRoomMsgRequestParam param = new GetChatRoomMsgRequestParam();
        param.chatRoomId = roomId;
        param.messageId = "-1";
        param.isMore = false;
        param.count = 50;
        // the agent itself, so that this look leaves the app's message cache as it is
        new ChatMessageDataAgent(RuntimeEnvironment.getApplication(), null).getMessages(param,
                new ChatMessageDataAgent.GetChatRoomMsgCallback() {
            @Override
            public void onGetChatRoomMsgOK(GetChatRoomMsgRequestParam requestParam, List<MessageData> results) {
                result.set(results);
            }

            @Override
            public void onGetChatRoomMsgError(GetChatRoomMsgRequestParam requestParam, EECError error) {
                result.set(error);
            }
        });
        Object answer = TestServer.await(result);
        assertTrue("getMessages: " + answer, answer instanceof List);
        @SuppressWarnings("unchecked")
        List<MessageData> messages = (List<MessageData>) answer;
        return messages;
    }

    /** A real picture file (the host's image encoder), which the app's decoder has to read. */
    static void writePicture(java.io.File file, String format) throws Exception {
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xC87828);
        assertTrue(javax.imageio.ImageIO.write(image, format, file));
    }

    // ------------------------------------------------------------------ waiting

    /** Runs what is due on the main looper, a few times over. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until the condition holds (at most 10 s). Every ~200 ms the clock moves on
     * 3 s, so the event poll that waits 3 s between answers comes round.
     */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        int turn = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(10);
            if (++turn % 20 == 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
        }
        fail("not within " + TIMEOUT_MS + " ms: " + what);
    }

    // ------------------------------------------------------------------ screens

    /** Builds and shows the activity; it is closed again in tearDown. */
    static <A extends Activity> A open(Class<A> cls, Intent intent) throws Exception {
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        sOpened.add(controller);
        idle();
        return controller.get();
    }

    /** The activity the given one started last, built and shown; fails unless it is of that class. */
    static <A extends Activity> A openNext(Activity from, Class<A> cls) throws Exception {
        Intent intent = nextStarted(from, cls);
        return open(cls, intent);
    }

    /**
     * The next activity of that class the given one starts, waiting for it (the permission requests
     * and other implicit intents it starts meanwhile are passed over).
     */
    static Intent nextStarted(final Activity from, final Class<?> cls) throws Exception {
        return next(from, cls.getSimpleName(), intent -> intent.getComponent() != null
                && cls.getName().equals(intent.getComponent().getClassName()));
    }

    /** The next intent of that action (another app's screen) the given activity starts, waiting for it. */
    static Intent nextAction(final Activity from, final String action) throws Exception {
        return next(from, action, intent -> action.equals(intent.getAction()));
    }

    private static Intent next(final Activity from, String what, final java.util.function.Predicate<Intent> wanted)
            throws Exception {
        final AtomicReference<Intent> found = new AtomicReference<Intent>();
        waitUntil(what + " started by " + from.getClass().getSimpleName(), () -> {
            for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null && found.get() == null;
                    intent = shadowOf(from).getNextStartedActivity()) {
                if (wanted.test(intent)) {
                    found.set(intent);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** MainActivity of the logged-in person, on the given tab (0 friends, 1 chats, 3 more). */
    static MainActivity openMain(int tab) throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ViewPager pager = (ViewPager) main.findViewById(R.id.id_main_viewpager);
        pager.setCurrentItem(tab, false);
        idle();
        return main;
    }

    /** The page of MainActivity's pager of that class. */
    static <F extends Fragment> F page(FragmentActivity main, Class<F> cls) {
        for (Fragment top : main.getSupportFragmentManager().getFragments()) {
            for (Fragment child : top.getChildFragmentManager().getFragments()) {
                if (cls.isInstance(child)) {
                    return cls.cast(child);
                }
            }
        }
        fail("no page " + cls.getSimpleName());
        return null;
    }

    /** The dialog shown last (Robolectric keeps it even after it is dismissed). */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static void click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull("no view " + root.getResources().getResourceEntryName(id), view);
        // a check box has no click listener: its click only toggles it
        assertTrue(view.performClick() || view instanceof android.widget.CompoundButton);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the list's rows as its adapter binds them, each row's text views joined. */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<String>();
        if (list.getAdapter() == null) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The text of every shown text view under the view, joined by "|". */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** The flat list position of a child row whose bound text contains the given text, or -1. */
    static int childRow(ExpandableListView list, String text) {
        if (list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            long packed = list.getExpandableListPosition(i);
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** A tap on the list row, as the list reports it to its listeners. */
    static void tapRow(AdapterView<?> list, int position) {
        assertTrue("no row " + position, position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** A long press on the list row, as the list reports it to its listener. */
    static void longPressRow(AdapterView<?> list, int position) {
        assertTrue("no row " + position, position >= 0);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
    }
}
