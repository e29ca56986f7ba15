/*
 * Robolectric tests for the friends tab and the screens it leads to: the friend list, the friend
 * search, the people search with paging, the invitation screen and the profile card. Each test
 * sets up accounts through ChatKit against the TestServer fixture that setUp and tearDown bracket.
 * It then opens the screen under test, acts on its views and dialogs, and checks the UI as well as
 * the server state read back through ChatKit. Started activities are caught with nextStarted or
 * follow, and are either opened for real or answered with receiveResult to drive the next step.
 * The helpers searchUser and rename build a people-search intent and run the rename dialog steps.
 */
package index.chat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.UserInfoActivity;
import index.chat.activity.chat.ChatRoomActivity;
import index.chat.activity.chat.InvitationNotifyActivity;
import index.chat.activity.searchfriend.SearchFriendActivity;
import index.chat.activity.searchuser.SearchUserActivity;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.ChatRoomType;
import index.chat.data.chat.User;
import index.chat.data.invitation.SearchUserInfo;
import index.chat.data.invitation.SearchUserKeywordType;
import index.chat.fragment.friend.FriendListFragment;

/** Jobs 13-18: the friends tab, finding and adding people, invitations, the profile card. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
    }

    @After
    public void tearDown() {
        TestServer.tearDown();
    }

    /** Job 13: the friends tab lists the official group, my groups with their size, my friends, and the invite badge (live too). */
    @Test
    public void friendsTabListsGroupsFriendsAndInviteBadge() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Friend");
        ChatKit.Account carol = ChatKit.signUp("Carol Inviter");
        ChatKit.Account dan = ChatKit.signUp("Dan Inviter");
        ChatKit.Account ann = ChatKit.signUp("Ann Owner");
        ChatKit.befriend(bob, ann);
        // The group is made before the session changes, so it belongs to the account whose tab is
        // checked below.
        ChatKit.createGroup("Ann Club");
        // A friend request is sent from the third account's own session; back in the owner's
        // session it must count on the invite badge and not show as a friend.
        ChatKit.logIn(carol);
        ChatKit.addFriend(ann.id);
        ChatKit.logIn(ann);

        MainActivity main = ChatKit.openMain(0);
        final FriendListFragment friends = TestServer.page(main, FriendListFragment.class);
        final ExpandableListView list = (ExpandableListView) friends.getView().findViewById(R.id.id_friend_list_expandable_listview);
        TestServer.waitFor("friend list", () -> ChatKit.childRow(list, "Bob Friend") >= 0);

        // The official group is listed without any setup, and a group row carries its member count
        // in parentheses, here 1 for the creator alone.
        assertTrue(ChatKit.childRow(list, "Index 廣場") >= 0);
        assertTrue(ChatKit.childRow(list, "Ann Club(1)") >= 0);
        assertEquals(-1, ChatKit.childRow(list, "Carol Inviter"));
        // The invite badge lives in the toolbar's right item view, not in the list.
        final View badge = friends.getToolbarRightItemView().findViewById(R.id.id_friend_invite_unread_badge);
        TestServer.waitForEvents("invite badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", TestServer.text(friends.getToolbarRightItemView(), R.id.id_friend_invite_unread_badge));

        // A fourth account's request arrives through a Phone while the tab is open, so the badge
        // must rise from 1 to 2 through live events.
        new ChatKit.Phone(dan).addFriend(ann.id);
        TestServer.waitForEvents("live invitation", () -> "2".equals(TestServer.text(friends.getToolbarRightItemView(),
                R.id.id_friend_invite_unread_badge)));
    }

    /** Job 14: the search dialog of the friends tab finds my friends by name and opens the chosen one's profile card. */
    @Test
    public void findAFriendOpensTheirProfileCard() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Finder");
        ChatKit.Account dee = ChatKit.signUp("Dee Other");
        ChatKit.Account ann = ChatKit.signUp("Ann Searcher");
        ChatKit.befriend(bob, ann);
        ChatKit.befriend(dee, ann);

        MainActivity main = ChatKit.openMain(0);
        FriendListFragment friends = TestServer.page(main, FriendListFragment.class);
        TestServer.click(friends.getToolbarRightItemView(), R.id.id_friend_search);
        Dialog dialog = TestServer.dialog();
        // Searching with an empty box shows the keyword-empty toast instead of starting a search.
        TestServer.click(dialog, R.id.search_imageview);
        assertEquals(TestServer.string(R.string.gen_keyword_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.search_edittext)).setText(" bOB ");
        // The keyword has spaces around it and mixed case; the search is expected to trim it and
        // ignore case, matching one of the two friends.
        TestServer.click(dialog, R.id.search_imageview);

        Intent search = TestServer.nextStarted(main, SearchFriendActivity.class);
        SearchFriendActivity found = TestServer.open(SearchFriendActivity.class, search);
        final ListView list = (ListView) found.findViewById(R.id.id_friend_list);
        TestServer.waitFor("search result", () -> list.getAdapter().getCount() > 0);
        List<String> rows = ChatKit.rows(list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Bob Finder"));

        // Tapping a result finishes the search with RESULT_OK; that result is handed back to the
        // main activity, which must start the card for the chosen user.
        ChatKit.tapRow(list, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(found).getResultCode());
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(found).getResultIntent());
        TestServer.idle(50);
        Intent card = TestServer.nextStarted(main, UserInfoActivity.class);
        assertEquals(bob.id, ((User) card.getSerializableExtra("com.index.ser.user")).id);
    }

    /** Job 15: from the friends tab to the invitation screen, a people search by name, and adding the one found. */
    @Test
    public void findNewPeopleAndAddThem() throws Exception {
        // A unique name keeps the nickname search to exactly one hit, which the count check below
        // needs.
        String zedName = TestServer.unique("Zed");
        ChatKit.Account zed = ChatKit.signUp(zedName);
        ChatKit.Account ann = ChatKit.signUp("Ann Adder");

        MainActivity main = ChatKit.openMain(0);
        TestServer.click(TestServer.page(main, FriendListFragment.class).getToolbarRightItemView(), R.id.id_friend_add);
        InvitationNotifyActivity invitations = TestServer.follow(main, InvitationNotifyActivity.class);
        ViewGroup titleButtons = (ViewGroup) invitations.findViewById(R.id.id_title_bar_right_dock);
        // The first title-bar button opens the people search dialog; performClick returns true
        // only when a listener handled it.
        assertTrue(titleButtons.getChildAt(0).performClick());
        Dialog dialog = TestServer.dialog();
        ((EditText) dialog.findViewById(R.id.invitation_notify_search_edittext)).setText(zedName.toLowerCase());
        // Searching by the lowercased name must start SearchUserActivity with a NICKNAME keyword
        // type.
        TestServer.click(dialog, R.id.invitation_notify_search_imageview);

        Intent intent = TestServer.nextStarted(invitations, SearchUserActivity.class);
        SearchUserInfo info = (SearchUserInfo) intent.getSerializableExtra("com.index.ser.searchuserinfo");
        assertEquals(SearchUserKeywordType.NICKNAME, info.keywordType);
        SearchUserActivity search = TestServer.open(SearchUserActivity.class, intent);
        final ListView list = (ListView) search.findViewById(R.id.id_search_user_list);
        TestServer.waitFor("people found", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(ChatKit.rows(list).get(0).contains(zedName));

        // The row's status button adds the person; the row then leaves the results and a success
        // toast shows.
        TestServer.click(list.getAdapter().getView(0, null, list), R.id.id_row_search_user_status);
        TestServer.waitFor("added", () -> list.getAdapter().getCount() == 0);
        assertEquals(TestServer.string(R.string.search_user_add_friend_successful), ShadowToast.getTextOfLatestToast());
        assertNotNull(ChatKit.friend(zedName));

        // The company search uses the upper-cased name plus " co"; with sign-up giving a company
        // of the name plus " Co", as the profile card test shows, this only matches if case is
        // ignored.
        SearchUserActivity byCompany = TestServer.open(SearchUserActivity.class,
                searchUser(SearchUserKeywordType.COMPANY, zedName.toUpperCase() + " co"));
        final ListView companyList = (ListView) byCompany.findViewById(R.id.id_search_user_list);
        TestServer.waitFor("found by company", () -> companyList.getAdapter() != null && companyList.getAdapter().getCount() == 1);
        // Logged in as the person found, the adder must be the first inviting user.
        ChatKit.logIn(zed);
        assertEquals(ann.id, ChatKit.invitingUsers().get(0).id);
    }

    /** Job 15: the people search pages on at the end of the list without losing anyone, and says so when nobody matches. */
    @Test
    public void peopleSearchPagesOnAndTellsOfNoMatch() throws Exception {
        // newAccount's value is used as a shared tag in 31 nicknames, so one search hits exactly
        // them.
        String tag = TestServer.newAccount();
        for (int i = 0; i < 31; i++) {
            ChatKit.signUp("Many " + tag + " " + i);
        }
        ChatKit.signUp("Ann Pager");

        SearchUserActivity search = TestServer.open(SearchUserActivity.class, searchUser(SearchUserKeywordType.NICKNAME, tag));
        final ListView list = (ListView) search.findViewById(R.id.id_search_user_list);
        // The first page holds 30 of the 31 matches.
        TestServer.waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 30);
        // Scroll callbacks with first visible 25, 5 visible and 30 total put the last row on
        // screen (25 + 5 = 30); the idle state then asks for the next page.
        search.onScroll(list, 25, 5, 30);
        search.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestServer.waitFor("second page", () -> list.getAdapter().getCount() == 31);
        // A set of names shows no row repeated across pages: 31 distinct names for 31 rows.
        java.util.Set<String> names = new java.util.HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(TestServer.text(list.getAdapter().getView(i, null, list), R.id.id_row_search_user_name));
        }
        assertEquals(31, names.size());

        // A unique keyword no account has must show the no-data hint.
        SearchUserActivity none = TestServer.open(SearchUserActivity.class, searchUser(SearchUserKeywordType.NICKNAME, TestServer.unique("nobody")));
        final View hint = none.findViewById(R.id.id_search_user_no_data_hint);
        TestServer.waitFor("no-match hint", () -> hint.getVisibility() == View.VISIBLE);
    }

    /**
     * Builds the intent SearchUserActivity reads, a SearchUserInfo under the searchuserinfo extra
     * with the field to match and the keyword, so a test can open the search without the dialog.
     */
    private static Intent searchUser(SearchUserKeywordType field, String keyword) {
        SearchUserInfo info = new SearchUserInfo();
        info.keywordType = field;
        info.keyword = keyword;
        return new Intent(RuntimeEnvironment.getApplication(), SearchUserActivity.class).putExtra("com.index.ser.searchuserinfo", info);
    }

    /** Job 16: the invitation screen lists a friend and a group invitation; accepting them makes a friend and a member. */
    @Test
    public void acceptFriendAndGroupInvitations() throws Exception {
        String team = TestServer.unique("Team");
        ChatKit.Account carol = ChatKit.signUp("Carol Asker");
        ChatKit.Account dan = ChatKit.signUp("Dan Owner");
        ChatKit.Account ann = ChatKit.signUp("Ann Answerer");
        // The friend request and the group invitation come from two other accounts, each in its
        // own session, before the invited account logs in.
        ChatKit.logIn(carol);
        ChatKit.addFriend(ann.id);
        ChatKit.logIn(dan);
        ChatKit.createGroup(team, ann.id);
        ChatKit.logIn(ann);

        InvitationNotifyActivity invitations = TestServer.open(InvitationNotifyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InvitationNotifyActivity.class));
        final ExpandableListView list = (ExpandableListView) invitations.findViewById(R.id.id_invitation_notify_expandable_listview);
        // Both invitations must be loaded before either is answered.
        TestServer.waitFor("invitations", () -> list.getAdapter() != null && ChatKit.childRow(list, team) >= 0
                && ChatKit.childRow(list, "Carol Asker") >= 0);

        // The row is looked up again before each click, since child positions shift when an
        // answered invitation leaves the list.
        TestServer.click(list.getAdapter().getView(ChatKit.childRow(list, "Carol Asker"), null, list), R.id.id_row_invitation_notify_list_child_add);
        TestServer.waitFor("friend invitation answered", () -> ChatKit.childRow(list, "Carol Asker") < 0);
        TestServer.click(list.getAdapter().getView(ChatKit.childRow(list, team), null, list), R.id.id_row_invitation_notify_list_child_add);
        TestServer.waitFor("group invitation answered", () -> ChatKit.childRow(list, team) < 0);

        // Accepting made the requester a friend and the account a member of the group.
        assertNotNull(ChatKit.friend("Carol Asker"));
        assertNotNull(ChatKit.group(team));
    }

    /**
     * Job 16: a long press on an invitation refuses it (friend or group) or blocks the person, and each leaves
     * the list; on a section header it does nothing.
     */
    @Test
    public void refuseOrBlockInvitations() throws Exception {
        String team = TestServer.unique("Crew");
        ChatKit.Account eve = ChatKit.signUp("Eve Refused");
        ChatKit.Account fay = ChatKit.signUp("Fay Blocked");
        ChatKit.Account ann = ChatKit.signUp("Ann Refuser");
        ChatKit.logIn(eve);
        ChatKit.addFriend(ann.id);
        ChatKit.createGroup(team, ann.id);
        ChatKit.logIn(fay);
        ChatKit.addFriend(ann.id);
        ChatKit.logIn(ann);

        InvitationNotifyActivity invitations = TestServer.open(InvitationNotifyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InvitationNotifyActivity.class));
        final ExpandableListView list = (ExpandableListView) invitations.findViewById(R.id.id_invitation_notify_expandable_listview);
        TestServer.waitFor("invitations", () -> list.getAdapter() != null && ChatKit.childRow(list, "Fay Blocked") >= 0);

        // Position 0 is a section header; a long press there must open no dialog, shown by the
        // latest dialog being the same object as before.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        ChatKit.longPressRow(list, 0);
        assertEquals("a section header has no menu", before, ShadowDialog.getLatestDialog());
        ChatKit.longPressRow(list, ChatKit.childRow(list, "Eve Refused"));
        // The same refuse item serves both the friend invitation and the group invitation.
        TestServer.click(TestServer.dialog(), R.id.id_widget_invitation_notify_dialog_refuse);
        TestServer.waitFor("friend invitation refused", () -> ChatKit.childRow(list, "Eve Refused") < 0);
        ChatKit.longPressRow(list, ChatKit.childRow(list, team));
        TestServer.click(TestServer.dialog(), R.id.id_widget_invitation_notify_dialog_refuse);
        TestServer.waitFor("group invitation refused", () -> ChatKit.childRow(list, team) < 0);
        ChatKit.longPressRow(list, ChatKit.childRow(list, "Fay Blocked"));
        // Blocking shows its success toast and removes the invitation.
        TestServer.click(TestServer.dialog(), R.id.id_widget_invitation_notify_dialog_block);
        TestServer.toast(R.string.friend_blockade_success);
        TestServer.waitFor("blocked person's invitation gone", () -> ChatKit.childRow(list, "Fay Blocked") < 0);

        // Refusing leaves no friendship or membership, while blocking sets the person's blocked
        // flag on the server.
        assertNull(ChatKit.friend("Eve Refused"));
        assertNull(ChatKit.group(team));
        assertTrue(ChatKit.userInfo(fay.id).isBlockade);
    }

    /** Job 17: the profile card of a friend: chat opens our room; block, unblock, remove and add switch the buttons shown. */
    @Test
    public void profileCardActions() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Card");
        ChatKit.Account ann = ChatKit.signUp("Ann Viewer");
        ChatKit.befriend(bob, ann);

        MainActivity main = ChatKit.openMain(0);
        final ExpandableListView friendList = (ExpandableListView) TestServer.page(main, FriendListFragment.class).getView()
                .findViewById(R.id.id_friend_list_expandable_listview);
        TestServer.waitFor("friend list", () -> ChatKit.childRow(friendList, "Bob Card") >= 0);
        // The long-press dialog's view-info item starts UserInfoActivity, which follow opens.
        ChatKit.longPressRow(friendList, ChatKit.childRow(friendList, "Bob Card"));
        TestServer.click(TestServer.dialog(), R.id.id_friend_dialog_view_user_info);
        final UserInfoActivity card = TestServer.follow(main, UserInfoActivity.class);
        // The card has three button docks, one each for friend, stranger and blocked; every action
        // is checked by which dock becomes visible.
        final View friendDock = card.findViewById(R.id.id_friend_btn_dock);
        final View strangerDock = card.findViewById(R.id.id_unfriend_btn_dock);
        final View blockedDock = card.findViewById(R.id.id_blockade_friend_btn_dock);
        TestServer.waitFor("card", () -> friendDock.getVisibility() == View.VISIBLE);
        assertEquals("Bob Card", TestServer.text(card, R.id.id_user_name));
        // The test expects sign-up to give the hometown and company as the name plus " Town" and "
        // Co".
        assertEquals("Bob Card Town", TestServer.text(card, R.id.id_user_info_hometown_text));
        assertEquals("Bob Card Co", TestServer.text(card, R.id.id_user_info_company_text));

        // Chat on the card must start the personal room holding both accounts.
        TestServer.click(friendDock, R.id.id_chat_btn);
        ChatRoom room = (ChatRoom) TestServer.nextStarted(card, ChatRoomActivity.class).getSerializableExtra("com.index.ser.chatroom");
        assertEquals(ChatRoomType.CHAT_ROOM_PERSONAL, room.chatRoomType);
        assertTrue(room.chatRoomUsers.contains(bob.id) && room.chatRoomUsers.contains(ann.id));

        // Block, unblock, remove and add each wait for the new relation's dock, so each server
        // call finishes before the next click.
        TestServer.click(friendDock, R.id.id_friend_blockade_btn);
        TestServer.waitFor("blocked", () -> blockedDock.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, friendDock.getVisibility());
        TestServer.click(blockedDock, R.id.id_unblockade_btn);
        TestServer.waitFor("unblocked", () -> friendDock.getVisibility() == View.VISIBLE);
        TestServer.click(friendDock, R.id.id_friend_remove_btn);
        TestServer.waitFor("removed", () -> strangerDock.getVisibility() == View.VISIBLE);
        assertNull(ChatKit.friend("Bob Card"));
        TestServer.click(strangerDock, R.id.id_add_friend_btn);
        TestServer.waitFor("added again", () -> friendDock.getVisibility() == View.VISIBLE);
        assertNotNull(ChatKit.friend("Bob Card"));
    }

    /** Job 18: a long press on a friend renames (and an empty name restores), blocks or deletes them. */
    @Test
    public void renameBlockOrDeleteAFriend() throws Exception {
        ChatKit.Account bob = ChatKit.signUp("Bob Named");
        ChatKit.Account cid = ChatKit.signUp("Cid Blocked");
        ChatKit.Account dee = ChatKit.signUp("Dee Deleted");
        ChatKit.Account ann = ChatKit.signUp("Ann Editor");
        ChatKit.befriend(bob, ann);
        ChatKit.befriend(cid, ann);
        ChatKit.befriend(dee, ann);

        MainActivity main = ChatKit.openMain(0);
        final ExpandableListView list = (ExpandableListView) TestServer.page(main, FriendListFragment.class).getView()
                .findViewById(R.id.id_friend_list_expandable_listview);
        TestServer.waitFor("friend list", () -> ChatKit.childRow(list, "Dee Deleted") >= 0);

        // The search text has "|" right after the name, so a row that kept the input's trailing
        // spaces would not match.
        rename(list, "Bob Named", "  Bobby  ");
        TestServer.waitFor("renamed", () -> ChatKit.childRow(list, "Bobby|") >= 0);
        assertEquals(TestServer.string(R.string.friend_edit_user_name_success), ShadowToast.getTextOfLatestToast());
        // An empty name restores the friend's own name.
        rename(list, "Bobby", "");
        TestServer.waitFor("name restored", () -> ChatKit.childRow(list, "Bob Named") >= 0);

        // Blocking from the dialog shows a toast and sets the server's blocked flag.
        ChatKit.longPressRow(list, ChatKit.childRow(list, "Cid Blocked"));
        TestServer.click(TestServer.dialog(), R.id.id_friend_dialog_blockade_user);
        TestServer.toast(R.string.friend_blockade_success);
        assertTrue(ChatKit.userInfo(cid.id).isBlockade);

        // Deleting removes the row, shows the remove toast and clears the server's friend flag.
        ChatKit.longPressRow(list, ChatKit.childRow(list, "Dee Deleted"));
        TestServer.click(TestServer.dialog(), R.id.id_friend_dialog_delete_user);
        TestServer.waitFor("deleted", () -> ChatKit.childRow(list, "Dee Deleted") < 0);
        assertEquals(TestServer.string(R.string.friend_remove_user_success), ShadowToast.getTextOfLatestToast());
        assertFalse(ChatKit.userInfo(dee.id).isFriend);
    }

    /**
     * Long press, edit item, then type into the second dialog and confirm; callers do their own
     * waiting for the list to change.
     */
    private static void rename(ExpandableListView list, String who, String newName) {
        ChatKit.longPressRow(list, ChatKit.childRow(list, who));
        TestServer.click(TestServer.dialog(), R.id.id_friend_dialog_edit_user);
        Dialog rename = TestServer.dialog();
        ((EditText) rename.findViewById(R.id.id_user_name)).setText(newName);
        TestServer.click(rename, R.id.id_ok);
    }
}
