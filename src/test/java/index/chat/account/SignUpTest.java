/*
 * Drives the sign-up screen under Robolectric against TestServer. Each test reaches it from the
 * login screen's register button, fills it through fill and taps OK. Two tests follow a successful
 * sign-up through the start screen and read the stored profile back from TestServer. The third
 * test keeps one screen and walks through one refused field at a time. setUp grants the
 * notification permission and clears the first-install flag, so the start screen neither asks for
 * permission nor shows the language picker.
 */
package index.chat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.login.LoginActivity;
import index.chat.activity.login.PreRegisterActivity;
import index.chat.activity.login.StartActivity;
import index.chat.base.PreferenceMgr;
import index.chat.data.profile.UserProfileInfo;
import index.chat.service.DataService;

/** Job 3: signing up on the sign-up screen the login screen opens, then straight in through the start. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Shared by every arcNumber call in the run; it separates numbers made within the same
     * millisecond.
     */
    private static final AtomicInteger sCount = new AtomicInteger();
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PreferenceMgr.getInstance(mApp).markNotFirstTimeInstall();
    }

    @After
    public void tearDown() {
        TestServer.tearDown();
    }

    /** An ARC number (one letter, nine digits) no other test uses. */
    private static String arcNumber() {
        // Millis times 100 plus the counter, cut to nine digits and zero-padded: at 1234 ms with
        // the counter at 5 the sum is 123405, giving "B000123405".
        return String.format("B%09d", (System.currentTimeMillis() * 100 + sCount.incrementAndGet()) % 1000000000L);
    }

    private static PreRegisterActivity signUpScreen() throws Exception {
        LoginActivity login = TestServer.open(LoginActivity.class, new Intent());
        login.findViewById(R.id.id_login_register).performClick();
        PreRegisterActivity signUp = TestServer.follow(login, PreRegisterActivity.class);
        // Tapping register must close the login screen rather than leave it under the sign-up
        // screen.
        assertTrue(login.isFinishing());
        return signUp;
    }

    /**
     * Every call overwrites all fields, so a refusal case differs from a valid form in one value
     * only. The year spinner counts down from the current year: 1995 in year Y is position Y −
     * 1995. Month and day positions are one less than the value, so March 7 is positions 2 and 6.
     */
    private static void fill(PreRegisterActivity screen, String arc, String mobile, String name, String password,
            int year, int month, int day) {
        ((EditText) screen.findViewById(R.id.id_register_arc_number)).setText(arc);
        ((EditText) screen.findViewById(R.id.id_register_mobile)).setText(mobile);
        ((EditText) screen.findViewById(R.id.id_register_name)).setText(name);
        ((EditText) screen.findViewById(R.id.id_register_password)).setText(password);
        ((Spinner) screen.findViewById(R.id.id_register_year_picker))
                .setSelection(Calendar.getInstance().get(Calendar.YEAR) - year);
        ((Spinner) screen.findViewById(R.id.id_register_month_picker)).setSelection(month - 1);
        ((Spinner) screen.findViewById(R.id.id_register_day_picker)).setSelection(day - 1);
    }

    private static String day(UserProfileInfo profile) {
        return new SimpleDateFormat("yyyy-MM-dd").format(profile.birthday);
    }

    @Test
    public void newPersonSignsUpAndIsLoggedIn() throws Exception {
        PreRegisterActivity signUp = signUpScreen();
        String arc = arcNumber();
        // The ARC is typed in lower case, yet the stored account must equal the upper-case number
        // arcNumber made.
        fill(signUp, arc.toLowerCase(), "0911222333", "Dewi Lestari", "pw1234", 1995, 3, 7);
        ((RadioButton) signUp.findViewById(R.id.id_register_gender_radio_female)).performClick();
        signUp.findViewById(R.id.id_register_ok).performClick();

        // A successful sign-up passes through the start screen, closes the sign-up screen and then
        // reaches the main screen with no further input.
        StartActivity start = TestServer.follow(signUp, StartActivity.class);
        assertTrue(signUp.isFinishing());
        TestServer.nextStarted(start, MainActivity.class);
        UserProfileInfo me = TestServer.myProfile();
        assertEquals("Dewi Lestari", me.name);
        assertEquals(1, me.gender);
        assertEquals("0911222333", me.mobile);
        assertEquals("1995-03-07", day(me));
        assertEquals(arc, PreferenceMgr.getInstance(mApp).getAccount());
    }

    @Test
    public void companyMemberSignsUpUnderTheListedName() throws Exception {
        PreRegisterActivity signUp = signUpScreen();
        // on the company's member list (stubs/stubserver/content.json) with this birthday
        fill(signUp, "A800000002", "0922333444", "agus", "pw1234", 1988, 11, 20);
        signUp.findViewById(R.id.id_register_ok).performClick();

        TestServer.nextStarted(signUp, StartActivity.class);
        UserProfileInfo me = TestServer.myProfile();
        // The typed short name gives way to the full name on the member list, while mobile and
        // birthday stay as typed.
        assertEquals("AGUS PRATAMA", me.name);
        assertEquals("0922333444", me.mobile);
        assertEquals("1988-11-20", day(me));
    }

    @Test
    public void signUpRefusals() throws Exception {
        String taken = arcNumber();
        TestServer.signUp(taken, "pw1234");
        // TestServer.signUp leaves the app holding that account's session; clearing it lets the
        // final check expect no token.
        DataService.getInstance(null).clearLoginData();
        PreRegisterActivity signUp = signUpScreen();

        fill(signUp, "", "0911222333", "Dewi", "pw1234", 1995, 3, 7);
        signUp.findViewById(R.id.id_register_ok).performClick();
        TestServer.toast(signUp.getString(R.string.register_arc_number_empty));

        // Each value breaks the one-letter-plus-nine-digits shape: eight digits, no letter, three
        // letters, a letter among the digits. Only the ARC field changes, so the other fields keep
        // the valid values filled just before.
        for (String bad : new String[] {"A12345678", "1234567890", "ABC1234567", "A1234567B9"}) {
            ((EditText) signUp.findViewById(R.id.id_register_arc_number)).setText(bad);
            signUp.findViewById(R.id.id_register_ok).performClick();
            TestServer.toast("FORMAT NO. ARC SALAH");
        }

        // A fresh ARC keeps the ARC check passing, so only the six-digit mobile is refused.
        fill(signUp, arcNumber(), "091122", "Dewi", "pw1234", 1995, 3, 7);
        signUp.findViewById(R.id.id_register_ok).performClick();
        TestServer.toast("NO. HANDPHONE HARUS 10 ANGKA. CONTOH : 0911111111");

        fill(signUp, arcNumber(), "0911222333", "", "pw1234", 1995, 3, 7);
        signUp.findViewById(R.id.id_register_ok).performClick();
        TestServer.toast(signUp.getString(R.string.register_name_empty));

        fill(signUp, arcNumber(), "0911222333", "Dewi", "abc", 1995, 3, 7);
        signUp.findViewById(R.id.id_register_ok).performClick();
        TestServer.toast(signUp.getString(R.string.hint_password_length_error));

        // already signed up (server 2004): the screen stays and can be used again
        fill(signUp, taken, "0911222333", "Dewi", "pw1234", 1995, 3, 7);
        signUp.findViewById(R.id.id_register_ok).performClick();
        TestServer.toast(signUp.getString(R.string.register_arc_number_exist));

        // Every refusal, the server's included, must leave the screen open, start nothing and
        // store no session.
        assertFalse(signUp.isFinishing());
        assertNull(TestServer.started(signUp));
        assertNull(PreferenceMgr.getInstance(mApp).getToken());
    }
}
