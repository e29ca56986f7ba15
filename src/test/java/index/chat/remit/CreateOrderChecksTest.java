/*
 * Checks the refusals along the transfer flow: the amount screen, the bank payee screen, the payer
 * screen and the authorization letter that sends the order. Each screen shows one refusal at a
 * time in a fixed order, so the tests fix fields one by one and expect the next message.
 * assertRefused and assertPayerRefused press confirm, read the dialog text and check that no next
 * screen was started. money and letterIntent build the extras the screens pass on, a 1000 NTD
 * transfer at rate 480. The letter test shares server state across its steps: the first order
 * spends the voucher and leaves one entry in the order history for the later refusals.
 */
package index.chat.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.remit.money.AuthorLetterActivity;
import index.chat.activity.remit.money.MoneyTransferActivity;
import index.chat.activity.remit.money.PayeeBTBActivity;
import index.chat.activity.remit.money.PayerInfoActivity;
import index.chat.activity.remit.money.data.MoneyInfo;
import index.chat.activity.remit.money.data.PayeeMoneyInfo;
import index.chat.activity.remit.money.data.enums.MoneySource;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.data.remit.TransType;
import index.chat.data.voucher.Voucher;

/** Job 34: what the transfer screens refuse, and the server's refusals the last one shows. */
@RunWith(RobolectricTestRunner.class)
public class CreateOrderChecksTest {

    /**
     * Extra keys under which the screens pass the money info and the payee info on.
     */
    private static final String MONEY = "com.index.ser.remit.money.info";
    private static final String PAYEE = "com.index.ser.remit.money.payee.info";

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
    }

    @Test
    public void transferScreenRefusesEmptyAmountMissingPointsAndOverTheCap() throws Exception {
        final MoneyTransferActivity a = TestServer.open(MoneyTransferActivity.class, null);
        // The points text fills in from the server, and the point checks below need it.
        TestServer.waitFor("the points", () -> !TestServer.text(a, R.id.id_point_text_view).isEmpty());
        View confirm = TestServer.view(a, R.id.id_confirm_btn);

        // Confirming with no amount gives the first refusal.
        confirm.performClick();
        assertEquals("NOMINAL HARUS DIISI", ShadowToast.getTextOfLatestToast());

        // an IDR amount is converted back at the rate: 9600480 / 480 = 20001 NTD
        final EditText idr = TestServer.view(a, R.id.id_indo_price_text);
        // The IDR amount is retyped and confirmed on each poll, so the conversion is retried until
        // the NTD field shows it.
        TestServer.waitFor("the NTD amount", () -> {
            idr.setText("9600480");
            idr.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TestServer.idle(10);
            return TestServer.text(a, R.id.id_ntd_price_text).equals("20001");
        });
        // The fee for 20001 NTD is 250.
        TestServer.waitFor("the fee", () -> TestServer.text(a, R.id.id_fee_text).equals("250"));
        EditText points = TestServer.view(a, R.id.id_use_point_edit_text);
        // 101 points is refused here, while 100 passes this check below.
        points.setText("101");
        confirm.performClick();
        assertEquals("Points are not enough", ShadowToast.getTextOfLatestToast());

        // 20001 + 250 - 100 points is over 20000
        points.setText("100");
        // With 100 points the point check passes and the cap is hit: 20001 + 250 − 100 = 20151.
        confirm.performClick();
        assertEquals("max. $ 20000", ShadowToast.getTextOfLatestToast());
        // The refused confirm started no payee screen.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // 19900 + 200 - 100 is exactly 20000, which goes on
        final EditText ntd = TestServer.view(a, R.id.id_ntd_price_text);
        ntd.setText("19900");
        ntd.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The total is awaited so that confirm sees the recomputed amounts.
        TestServer.waitFor("the total", () -> TestServer.text(a, R.id.id_total_price_text).equals("20000"));
        confirm.performClick();
        // The payee screen is expected to start for a result with request code 1020.
        TestServer.startedForResult(a, PayeeBTBActivity.class, 1020);
    }

    @Test
    public void bankPayeeScreenChecksItsFieldsAndTheAccount() throws Exception {
        // Built directly with only the money extra, as the transfer screen passes it.
        final PayeeBTBActivity a = Robolectric.buildActivity(PayeeBTBActivity.class,
                new Intent().putExtra(MONEY, money(null))).setup().get();
        final Spinner banks = TestServer.view(a, R.id.id_payee_bank_spinner);
        // The bank list holds seven entries once loaded, and the spinner selections below rely on
        // it.
        TestServer.waitFor("the bank list", () -> banks.getAdapter().getCount() == 7);
        EditText name = TestServer.view(a, R.id.id_payee_name_edit_text);
        EditText account = TestServer.view(a, R.id.id_payee_bank_account_edit_text);
        EditText birthday = TestServer.view(a, R.id.id_payee_birthday_edit_text);

        assertRefused(a, "NAMA LENGKAP HARUS DIISI");
        name.setText("siti");
        // The name field upper-cases what is typed.
        assertEquals("SITI", name.getText().toString());
        assertRefused(a, "BANK HARUS DIISI");

        // an account the bank does not know
        account.setText("999");
        // Choosing a bank with account 999 filled in gets the not-found dialog from the lookup,
        // and the lookup's ok marker stays hidden.
        RemitKit.select(a, R.id.id_payee_bank_spinner, 2);
        TestServer.waitFor("the refusal", () -> "Bank dan No. Rekening Tabungan tercantum tidak ditemukan"
                .equals(TestServer.dialogText(R.id.id_content_text_view)));
        assertEquals(View.GONE, TestServer.view(a, R.id.id_payee_bank_get_info_ok_text_view).getVisibility());
        // The failed lookup leaves the typed name as it was.
        assertEquals("SITI", name.getText().toString());

        account.setText("");
        // With the account emptied, its own refusal comes back ahead of the date checks.
        assertRefused(a, "NO. REKENING TABUNGAN HARUS DIISI");
        account.setText("999");
        // Month 13 makes the birthday malformed; 19900501 then passes and moves the refusals on to
        // the spinners.
        birthday.setText("19901340");
        assertRefused(a, "TANGGAL LAHIR PENERIMA FORMAT TGL SALAH");
        birthday.setText("19900501");
        assertRefused(a, "TUJUAN HARUS DIISI");
        RemitKit.select(a, R.id.id_payee_money_target_spinner, 1);
        assertRefused(a, "HUBUNGAN DENGAN PENERIMA HARUS DIISI");
        RemitKit.select(a, R.id.id_payee_type_spinner, 1);
        // A well-formed date in 1900 is refused as a wrong year, which shows only once both
        // selections are made.
        birthday.setText("19000101");
        assertRefused(a, "TAHUN YANG ANDA MASUKAN SALAH");
    }

    @Test
    public void payerScreenRefusesBadPhoneArcDatesAndMissingPhotos() throws Exception {
        // The payee info the payer screen receives, built from the same money info.
        PayeeMoneyInfo payee = new PayeeMoneyInfo(money(null), "SITI AMINAH", "", "BANK MANDIRI", "1370012345678",
                MoneySource.Salary, MoneyTarget.FamilySupport, PayeeType.Parent);
        final PayerInfoActivity a = TestServer.open(PayerInfoActivity.class, new Intent().putExtra(PAYEE, payee));
        // The profile fills the payer fields, so the test waits for the name before editing.
        TestServer.waitFor("the profile", () -> !TestServer.text(a, R.id.id_payer_name_edit_text).isEmpty());
        EditText tel = TestServer.view(a, R.id.id_payer_tel_edit_text);
        EditText arc = TestServer.view(a, R.id.id_payer_arc_edit_text);
        EditText arcDate = TestServer.view(a, R.id.id_payer_arc_date_edit_text);
        EditText birthday = TestServer.view(a, R.id.id_payer_birthday_edit_text);

        // A ten-digit number starting with 08 is refused, while one starting with 09 passes.
        tel.setText("0812345678");
        assertPayerRefused(a, "NO. HANDPHONE HARUS 10 ANGKA. CONTOH : 0911111111");
        tel.setText("0912345678");
        // An eight-character ARC number is refused; a letter and nine digits passes, lower case
        // included.
        arc.setText("A1234567");
        assertPayerRefused(a, "FORMAT NO. ARC SALAH");
        arc.setText("a123456789");
        assertPayerRefused(a, "MASA BERLAKU ARC HARUS DIIS");
        // An expiry date in the past gets the expire error; 20991231 passes.
        arcDate.setText("20000101");
        assertPayerRefused(a, a.getString(R.string.remit_payer_arc_expire_error));
        arcDate.setText("20991231");
        // A birthday in 2020 is refused as a wrong year.
        birthday.setText("20200101");
        assertPayerRefused(a, "TAHUN YANG ANDA MASUKAN SALAH");
        birthday.setText("19900501");
        // With every field valid, the missing ARC photo is the last refusal.
        assertPayerRefused(a, "SERTAKAN FOTO ARC");
        // The ARC number in upper case must not have reached the profile, so the refused confirms
        // sent nothing.
        assertNotEquals("ARC data were sent", "A123456789", TestServer.myProfile().arcNo);
    }

    @Test
    public void letterShowsTheServersRefusalAndCanBeSentAgain() throws Exception {
        // A voucher still usable for this account, so the first order succeeds.
        Voucher voucher = RemitKit.usefulVouchers().get(0);
        Intent toLetter = letterIntent(money(voucher));
        AuthorLetterActivity first = TestServer.open(AuthorLetterActivity.class, toLetter);
        TestServer.view(first, R.id.id_confirm_btn).performClick();
        // The letter closes itself after a successful order.
        TestServer.waitFor("the first order", first::isFinishing);

        // the same letter again: its voucher is spent now
        final AuthorLetterActivity again = TestServer.open(AuthorLetterActivity.class, toLetter);
        final View confirm = TestServer.view(again, R.id.id_confirm_btn);
        confirm.performClick();
        // Confirm is disabled at once, so a second tap cannot send a second order.
        assertFalse("one confirm, one order", confirm.isEnabled());
        // Confirm is enabled again when the refusal comes back.
        TestServer.waitFor("the refusal", confirm::isEnabled);
        assertEquals(again.getString(R.string.remit_author_letter_create_error) + " voucher code is not exist",
                ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        // The refused order adds nothing to the history.
        assertEquals(1, RemitKit.history(1).size());

        // more points than the account has
        MoneyInfo tooManyPoints = new MoneyInfo(TransType.BTB, 1000, 150, 480, 500, Voucher.NONE_VOUCHER, 480000);
        final AuthorLetterActivity points = TestServer.open(AuthorLetterActivity.class, letterIntent(tooManyPoints));
        final View confirmPoints = TestServer.view(points, R.id.id_confirm_btn);
        confirmPoints.performClick();
        TestServer.waitFor("the refusal", confirmPoints::isEnabled);
        assertEquals(points.getString(R.string.remit_author_letter_create_error) + " not enough points",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, RemitKit.history(1).size());
    }

    /** As MoneyTransferActivity makes it: 1000 NTD, fee 150, rate 480, no points. */
    private static MoneyInfo money(Voucher voucher) {
        // 480000 is 1000 × 480, the amount at the rate.
        return new MoneyInfo(TransType.BTB, 1000, 150, 480, 0, voucher == null ? Voucher.NONE_VOUCHER : voucher, 480000);
    }

    /** As DisclaimerActivity starts the letter: the payee info and the signature. */
    private static Intent letterIntent(MoneyInfo money) {
        PayeeMoneyInfo payee = new PayeeMoneyInfo(money, "SITI AMINAH", "", "BANK MANDIRI", "1370012345678",
                MoneySource.Salary, MoneyTarget.FamilySupport, PayeeType.Parent);
        return new Intent().putExtra(PAYEE, payee).putExtra("Image", Bitmap.createBitmap(40, 20, Bitmap.Config.RGB_565));
    }

    /**
     * On the payee screen the message sits in the content text view of the shown dialog.
     */
    private static void assertRefused(Activity a, String message) {
        TestServer.view(a, R.id.id_confirm_btn).performClick();
        assertEquals(message, TestServer.dialogText(R.id.id_content_text_view));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /**
     * The payer screen shows its message in id_widget_remit_param_msg instead.
     */
    private static void assertPayerRefused(Activity a, String message) {
        TestServer.view(a, R.id.id_confirm_btn).performClick();
        assertEquals(message, TestServer.dialogText(R.id.id_widget_remit_param_msg));
        assertTrue(shadowOf(a).getNextStartedActivityForResult() == null);
    }
}
