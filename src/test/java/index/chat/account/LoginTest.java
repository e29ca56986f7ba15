/*
 * Checks log-in on the login screen end to end against TestServer. account() creates a logged-out
 * account, and loginScreen() opens a fresh LoginActivity with both fields filled. The tests then
 * press the sign-in button or send Enter from the password field. A success must store the
 * account, token and password in PreferenceMgr and land on MainActivity with four tabs and the
 * last one selected. Refusals must toast a reason; for a wrong password they must also start
 * nothing and store no token.
 */
package index.chat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.login.LoginActivity;
import index.chat.base.PreferenceMgr;
import index.chat.fragment.MoreMainFragment;
import index.chat.fragment.chat.ChatListFragment;
import index.chat.fragment.friend.FriendListFragment;
import index.chat.fragment.issue.IssueFragment;
import index.chat.service.DataService;

/** Job 1: logging in on the login screen, to the main screen with its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Preferences singleton that the app writes the session to; read back to check what a log-in
     * stored.
     */
    private PreferenceMgr mPrefs;

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
        mPrefs = PreferenceMgr.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestServer.tearDown();
    }

    /** A signed-up account, logged out again. */
    private static String account(String password) throws Exception {
        String account = TestServer.newAccount();
        TestServer.signUp(account, password);
        // signUp leaves a session stored; clearing it makes the account look logged out before the
        // login screen opens.
        DataService.getInstance(null).clearLoginData();
        return account;
    }

    private static LoginActivity loginScreen(String account, String password) {
        LoginActivity login = TestServer.open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.id_login_account_edittext)).setText(account);
        ((EditText) login.findViewById(R.id.id_login_password_edittext)).setText(password);
        return login;
    }

    @Test
    public void signInOpensMainWithMoreTab() throws Exception {
        String account = account("pw1234");
        // The id is typed in lower case, and the next assertion expects the field to hold it
        // exactly as newAccount returned it, so the field must change the case.
        LoginActivity login = loginScreen(account.toLowerCase(), "pw1234");
        // the account field forces upper case
        assertEquals(account, ((EditText) login.findViewById(R.id.id_login_account_edittext)).getText().toString());
        login.findViewById(R.id.id_login_member_sign_in).performClick();

        MainActivity main = TestServer.follow(login, MainActivity.class);
        // On success the login screen finishes itself, unlike on a refusal.
        assertTrue(login.isFinishing());
        assertEquals(account, mPrefs.getAccount());
        assertNotNull(mPrefs.getToken());
        assertEquals("pw1234", mPrefs.getUserPassword());

        ViewPager pager = (ViewPager) main.findViewById(R.id.id_main_viewpager);
        FragmentStatePagerAdapter tabs = (FragmentStatePagerAdapter) pager.getAdapter();
        // Friends, chats, issues and more, in that order.
        assertEquals(4, tabs.getCount());
        assertTrue(tabs.getItem(0) instanceof FriendListFragment);
        assertTrue(tabs.getItem(1) instanceof ChatListFragment);
        assertTrue(tabs.getItem(2) instanceof IssueFragment);
        assertTrue(tabs.getItem(3) instanceof MoreMainFragment);
        // The pager opens on the last tab, index 3, not on the first.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(main.getString(R.string.main_tab_item_more_page), tabs.getPageTitle(3).toString());
        // Once logged in, the title bar shows the avatar and hides the login button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_main_title_bar_avatar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.id_main_title_bar_login).getVisibility());
    }

    @Test
    public void refusedLogInsSayWhyAndStay() throws Exception {
        String account = account("pw1234");

        // A password of only spaces counts as empty, so the input is trimmed before the emptiness
        // check.
        LoginActivity empty = loginScreen(account, "   ");
        empty.findViewById(R.id.id_login_member_sign_in).performClick();
        TestServer.toast(empty.getString(R.string.hint_login_info_empty));

        LoginActivity wrong = loginScreen(account, "wrong");
        enter(wrong);
        TestServer.toast(wrong.getString(R.string.hint_login_error));
        // After the server refuses, the progress bar is hidden again and no token is stored.
        assertEquals(View.INVISIBLE, wrong.findViewById(R.id.di_login_progressbar).getVisibility());
        assertNull(TestServer.started(wrong));
        assertNull(mPrefs.getToken());

        // after a refusal Enter on the password signs in again
        ((EditText) wrong.findViewById(R.id.id_login_password_edittext)).setText("pw1234");
        // This is the same screen instance that was just refused, so it also shows the screen
        // recovers from a failed attempt.
        enter(wrong);
        TestServer.nextStarted(wrong, MainActivity.class);
    }

    /**
     * Only ACTION_DOWN is sent, so the screen must act on the key-down of Enter without a matching
     * key-up.
     */
    private static void enter(LoginActivity login) {
        login.findViewById(R.id.id_login_password_edittext)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }
}
