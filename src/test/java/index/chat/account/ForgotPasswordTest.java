/*
 * Drives the forgot-password screen under Robolectric against the shared TestServer. Each test
 * signs up a fresh account, logs it out, opens the login screen and taps through to the reset
 * form. One test fills in the correct details and then logs in with the birthday as the password.
 * The other submits four bad forms in a row on one open screen and then shows the old password
 * still works. Each call to fill sets the spinners by position and taps OK, so each call is one
 * submission.
 */
package index.chat.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.login.ForgotPasswordActivity;
import index.chat.activity.login.LoginActivity;
import index.chat.service.DataService;

/** Job 4: resetting a forgotten password from the login screen (the new one is the birthday, yyyyMMdd). */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /**
     * Account id from TestServer.newAccount, typed into both the reset form and the login screen.
     */
    private String mAccount;

    @Before
    public void setUp() throws Exception {
        TestServer.setUp();
        mAccount = TestServer.newAccount();
        TestServer.signUp(mAccount, "pw1234"); // name "Test User", born 1990-05-01
        // signUp leaves a session stored; clearing it makes the login screen start logged out.
        DataService.getInstance(null).clearLoginData();
    }

    @After
    public void tearDown() {
        TestServer.tearDown();
    }

    private static ForgotPasswordActivity forgotScreen(LoginActivity login) throws Exception {
        login.findViewById(R.id.id_login_forgot_password).performClick();
        ForgotPasswordActivity forgot = TestServer.follow(login, ForgotPasswordActivity.class);
        // The login screen must stay open under the reset form, because both tests sign in on it
        // afterwards.
        assertFalse(login.isFinishing());
        return forgot;
    }

    /**
     * The year spinner counts back from the current year, so position = current year − year: when
     * the current year is 35 years after 1990, 1990 is position 35. The month and day lists start
     * at 1, hence the minus one.
     */
    private static void fill(ForgotPasswordActivity screen, String arc, String name, int year, int month, int day) {
        ((EditText) screen.findViewById(R.id.id_forgot_password_arc_number)).setText(arc);
        ((EditText) screen.findViewById(R.id.id_forgot_password_name)).setText(name);
        ((Spinner) screen.findViewById(R.id.id_forgot_password_year_picker))
                .setSelection(Calendar.getInstance().get(Calendar.YEAR) - year);
        ((Spinner) screen.findViewById(R.id.id_forgot_password_month_picker)).setSelection(month - 1);
        ((Spinner) screen.findViewById(R.id.id_forgot_password_day_picker)).setSelection(day - 1);
        screen.findViewById(R.id.id_forgot_password_ok).performClick();
    }

    private void signIn(LoginActivity login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.id_login_account_edittext)).setText(mAccount);
        ((EditText) login.findViewById(R.id.id_login_password_edittext)).setText(password);
        login.findViewById(R.id.id_login_member_sign_in).performClick();
        TestServer.nextStarted(login, MainActivity.class);
    }

    @Test
    public void resetPasswordIsTheBirthday() throws Exception {
        LoginActivity login = TestServer.open(LoginActivity.class, new Intent());
        ForgotPasswordActivity forgot = forgotScreen(login);
        // The name is typed in lower case and the reset still succeeds, so the name check must not
        // depend on case.
        fill(forgot, mAccount, "test user", 1990, 5, 1);
        TestServer.toast(forgot.getString(R.string.hint_reset_password_success));
        assertTrue(forgot.isFinishing());

        signIn(login, "19900501");
    }

    @Test
    public void resetRefusals() throws Exception {
        LoginActivity login = TestServer.open(LoginActivity.class, new Intent());
        ForgotPasswordActivity forgot = forgotScreen(login);

        fill(forgot, "", "Test User", 1990, 5, 1);
        TestServer.toast(forgot.getString(R.string.hint_register_arc_number));
        fill(forgot, mAccount, "", 1990, 5, 1);
        TestServer.toast(forgot.getString(R.string.hint_forgot_password_name));
        // Right account and name but a birthday one day off is refused with the generic error, the
        // same error as the wrong name below.
        fill(forgot, mAccount, "Test User", 1990, 5, 2);
        TestServer.toast(forgot.getString(R.string.hint_reset_password_error));
        fill(forgot, mAccount, "Someone Else", 1990, 5, 1);
        TestServer.toast(forgot.getString(R.string.hint_reset_password_error));
        assertFalse(forgot.isFinishing());
        assertNull(TestServer.started(forgot));

        // the password is unchanged
        signIn(login, "pw1234");
    }
}
