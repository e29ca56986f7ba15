/*
 * Drives a remittance order through Robolectric one screen at a time. Each step opens an activity,
 * fills it in and confirms, then takes the intent that screen started for result and opens the
 * next activity with it. The static helpers each handle one screen and return the activity, so the
 * test can later feed that activity a result. The bank-transfer test checks the order the server
 * recorded, then replays RESULT_OK back up the chain to the home screen. The smart-pin test builds
 * the letter intent itself and so skips the payer and disclaimer screens. PayeeTest reuses
 * transferScreen.
 */
package index.chat.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.remit.RemitHomeActivity;
import index.chat.activity.remit.history.RemitHistoryActivity;
import index.chat.activity.remit.money.AuthorLetterActivity;
import index.chat.activity.remit.money.DisclaimerActivity;
import index.chat.activity.remit.money.MoneyTransferActivity;
import index.chat.activity.remit.money.PayeeBTBActivity;
import index.chat.activity.remit.money.PayeeSmartPinActivity;
import index.chat.activity.remit.money.PayerInfoActivity;
import index.chat.activity.remit.money.data.MoneyInfo;
import index.chat.activity.remit.money.data.PayeeMoneyInfo;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.base.ResourceCenter;
import index.chat.data.profile.UserProfileInfo;
import index.chat.data.remit.OrderType;
import index.chat.data.remit.RemitOrderItem;
import index.chat.data.remit.TransType;
import index.chat.data.voucher.Voucher;
import index.chat.widget.SignatureView;

/** Job 34: a remittance order, screen by screen, each built with the intent the previous one starts. */
@RunWith(RobolectricTestRunner.class)
public class CreateOrderTest {

    /**
     * Runs before each test, so every screen below loads the signed-in user's profile, points and
     * vouchers.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
    }

    @Test
    public void bankTransferFromAmountToCreatedOrder() throws Exception {
        // Opened with no intent because the remit home needs no extras.
        RemitHomeActivity home = TestServer.open(RemitHomeActivity.class, null);
        TestServer.view(home, R.id.id_item_money_dock).performClick();
        // 1025 is the request code for the transfer screen. PayeeTest checks the same code when a
        // picked payee starts a transfer.
        Intent toTransfer = TestServer.startedForResult(home, MoneyTransferActivity.class, 1025);

        // 1000 NTD: fee 150, 20 points and the 50 NT voucher off
        MoneyTransferActivity transfer = transferScreen(toTransfer, 1000, 20, false);
        Intent toPayee = TestServer.startedForResult(transfer, PayeeBTBActivity.class, 1020);
        MoneyInfo money = (MoneyInfo) toPayee.getSerializableExtra("com.index.ser.remit.money.info");
        // Traced through transferScreen: 1000 NTD at rate 480 gives referenceER 1000 × 480 =
        // 480000. The amount owed is 1000 + 150 fee − 20 points − 50 voucher = 1080, the figure
        // the payee and letter screens show.
        assertEquals(TransType.BTB, money.transType);
        assertEquals(1000, money.amount);
        assertEquals(150, money.fee);
        assertEquals(480, money.rate);
        assertEquals(480000, money.referenceER);
        assertEquals(20, money.point);
        assertEquals(50, money.voucher.price);

        // bankPayeeScreen asserts the 1080 and 480000 figures, so it only fits a transfer made
        // with exactly these inputs.
        PayeeBTBActivity bankPayee = bankPayeeScreen(toPayee);
        Intent toPayer = TestServer.startedForResult(bankPayee, PayerInfoActivity.class, 1022);
        // The birthday typed as 19900501 arrives as 1990/05/01. Spinner positions 1 and 2, picked
        // in bankPayeeScreen, come back as FamilySupport and Parent.
        PayeeMoneyInfo payee = (PayeeMoneyInfo) toPayer.getSerializableExtra("com.index.ser.remit.money.payee.info");
        assertEquals("SITI AMINAH", payee.payeeName);
        assertEquals("BANK MANDIRI", payee.bankName);
        assertEquals("1370012345678", payee.bankAccount);
        assertEquals("1990/05/01", payee.payeeBirthday);
        assertEquals(MoneyTarget.FamilySupport, payee.moneyTarget);
        assertEquals(PayeeType.Parent, payee.payeeType);
        // isPin is false because transferScreen ran with pin false, which keeps the bank-to-bank
        // route.
        assertFalse(payee.isPin);

        PayerInfoActivity payer = payerScreen(toPayer);
        // The disclaimer screen and the letter screen both use request code 1024.
        Intent toDisclaimer = TestServer.startedForResult(payer, DisclaimerActivity.class, 1024);
        DisclaimerActivity disclaimer = signatureScreen(toDisclaimer);
        Intent toLetter = TestServer.startedForResult(disclaimer, AuthorLetterActivity.class, 1024);
        // The signature drawn in signatureScreen reaches the letter screen as a Parcelable under
        // "Image".
        assertNotNull(toLetter.getParcelableExtra("Image"));

        AuthorLetterActivity letter = TestServer.open(AuthorLetterActivity.class, toLetter);
        assertEquals("SITI AMINAH", TestServer.text(letter, R.id.id_author_letter_payee_name_text));
        // The discount 70 is the 20 points plus the 50 NT voucher, and 1150 − 70 = 1080.
        assertEquals("70", TestServer.text(letter, R.id.id_author_letter_discount_text));
        assertEquals("1080", TestServer.text(letter, R.id.id_author_letter_total_text));
        TestServer.view(letter, R.id.id_confirm_btn).performClick();
        // Confirming posts the order to the server, so the test polls until the screen finishes
        // instead of assuming one idle is enough.
        TestServer.waitFor("the order", letter::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(letter).getResultCode());

        // the server has the order, and took the points and the voucher
        RemitOrderItem order = RemitKit.history(1).get(0);
        // history(1) is read as the first page, newest first, so get(0) is the order just placed;
        // the latest toast must contain its id.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(order.orderId));
        assertEquals(OrderType.WAIT_FOR_PAY, order.orderStatus);
        assertEquals("SITI AMINAH", order.receiptName);
        assertEquals("1370012345678", order.bankAccount);
        assertEquals("1080", order.totalAmount);
        // 80 is the 100 registration points that PVTest shows, less the 20 spent here.
        assertEquals(80, TestServer.myProfile().showPoint);
        // No voucher still usable may carry the id of the one the order spent.
        for (Voucher v : RemitKit.usefulVouchers()) {
            assertFalse("voucher still usable", v.voucherId == money.voucher.voucherId);
        }

        // RESULT_OK closes the chain back to the remit home, which opens the history
        Activity[] steps = {disclaimer, payer, bankPayee, transfer};
        // started[i] is the intent that steps[i] launched, so both arrays must stay in the same
        // order. Each step gets RESULT_OK and must finish, passing RESULT_OK on, from the
        // disclaimer back to the transfer screen.
        Intent[] started = {toLetter, toDisclaimer, toPayer, toPayee};
        for (int i = 0; i < steps.length; i++) {
            shadowOf(steps[i]).receiveResult(started[i], Activity.RESULT_OK, null);
            assertTrue(steps[i].getClass().getSimpleName(), steps[i].isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(steps[i]).getResultCode());
        }
        // The home screen answers RESULT_OK from the transfer by starting the history screen,
        // which is checked by class name.
        shadowOf(home).receiveResult(toTransfer, Activity.RESULT_OK, null);
        assertEquals(RemitHistoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void smartPinPayeeGoesOnToThePayer() throws Exception {
        // A bare intent is enough for transferScreen. pin true picks the smart-pin route, which
        // starts PayeeSmartPinActivity with the same request code 1020 as the bank route.
        Intent toPayee = TestServer.startedForResult(transferScreen(new Intent(), 3000, 0, true), PayeeSmartPinActivity.class, 1020);
        // 3000 NTD costs a fee of 180 here, against 150 for 1000 NTD in the bank test.
        assertEquals(180, ((MoneyInfo) toPayee.getSerializableExtra("com.index.ser.remit.money.info")).fee);

        PayeeSmartPinActivity pin = TestServer.open(PayeeSmartPinActivity.class, toPayee);
        // 3130 = 3000 + 180 fee − 0 points − the 50 NT voucher that transferScreen selects.
        assertEquals("3130", TestServer.text(pin, R.id.id_pay_money_total));
        ((EditText) TestServer.view(pin, R.id.id_payee_name_edit_text)).setText("andi wijaya");
        ((EditText) TestServer.view(pin, R.id.id_payee_ktp_edit_text)).setText("3201012345670001");
        ((EditText) TestServer.view(pin, R.id.id_payee_bank_tel_edit_text)).setText("081234567890");
        // Purpose position 2 and relation position 4 come back below as Education and Sibling.
        RemitKit.select(pin, R.id.id_payee_money_target_spinner, 2);
        RemitKit.select(pin, R.id.id_payee_type_spinner, 4);
        TestServer.view(pin, R.id.id_confirm_btn).performClick();

        Intent toPayer = TestServer.startedForResult(pin, PayerInfoActivity.class, 1022);
        PayeeMoneyInfo payee = (PayeeMoneyInfo) toPayer.getSerializableExtra("com.index.ser.remit.money.payee.info");
        assertTrue(payee.isPin);
        // The name typed in lower case is stored in upper case, and the birthday stays empty on
        // this route.
        assertEquals("ANDI WIJAYA", payee.payeeName);
        assertEquals("3201012345670001", payee.recId);
        assertEquals("081234567890", payee.recTel);
        assertEquals("", payee.payeeBirthday);
        assertEquals(MoneyTarget.Education, payee.moneyTarget);
        assertEquals(PayeeType.Sibling, payee.payeeType);

        // Like the bank payee screen, the pin screen finishes with RESULT_OK once the payer intent
        // returns RESULT_OK.
        shadowOf(pin).receiveResult(toPayer, Activity.RESULT_OK, null);
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // the payer and disclaimer screens hand the payee on unchanged, with the signature
        Intent toLetter = new Intent().putExtra("com.index.ser.remit.money.payee.info", payee)
                .putExtra("Image", Bitmap.createBitmap(40, 20, Bitmap.Config.RGB_565));
        // This letter screen gets only the payee extra and a blank 40×20 bitmap under "Image".
        AuthorLetterActivity letter = TestServer.open(AuthorLetterActivity.class, toLetter);
        TestServer.view(letter, R.id.id_confirm_btn).performClick();
        TestServer.waitFor("the order", letter::isFinishing);
        RemitOrderItem order = RemitKit.history(1).get(0);
        // The order records the PIN route, and it holds the total and the fee as strings.
        assertEquals(TransType.PIN, order.transType);
        assertEquals("ANDI WIJAYA", order.receiptName);
        assertEquals("3130", order.totalAmount);
        assertEquals("180", order.fee);
    }

    /** MoneyTransferActivity: types the amount and points, picks the first voucher, confirms. */
    static MoneyTransferActivity transferScreen(Intent intent, int amount, int points, boolean pin) throws Exception {
        final MoneyTransferActivity a = TestServer.open(MoneyTransferActivity.class, intent);
        // The points balance and the voucher spinner fill asynchronously; the spinner must reach 3
        // entries before a voucher is picked.
        final Spinner vouchers = TestServer.view(a, R.id.id_use_voucher_spinner);
        TestServer.waitFor("points and vouchers", () -> !TestServer.text(a, R.id.id_point_text_view).isEmpty()
                && vouchers.getAdapter().getCount() == 3);
        // The route is chosen before the amount is typed, so the fee read below belongs to the
        // chosen route.
        if (pin) {
            TestServer.view(a, R.id.id_smart_pin_btn).performClick();
        }
        final EditText ntd = TestServer.view(a, R.id.id_ntd_price_text);
        // the rate arrives on its own: retype until the amount is converted at it
        TestServer.waitFor("the IDR amount", () -> {
            // The lambda retypes on every poll. IME_ACTION_DONE makes the screen convert, and
            // idle(10) lets it run before the IDR text is compared with amount × 480 (480000 for
            // 1000).
            ntd.setText("" + amount);
            ntd.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TestServer.idle(10);
            return TestServer.text(a, R.id.id_indo_price_text).equals("" + amount * 480);
        });
        // The fee text appears after the conversion and is parsed as an int, so it must be plain
        // digits.
        TestServer.waitFor("the fee", () -> !TestServer.text(a, R.id.id_fee_text).isEmpty());
        int fee = Integer.parseInt(TestServer.text(a, R.id.id_fee_text));
        // Before any discount the total is amount + fee, e.g. 1000 + 150 = 1150.
        assertEquals("" + (amount + fee), TestServer.text(a, R.id.id_total_price_text));

        // The price is read from the selected Voucher, not written in, so the expected total
        // follows whatever voucher sits at position 1.
        RemitKit.select(a, R.id.id_use_voucher_spinner, 1);
        int voucher = ((Voucher) vouchers.getSelectedItem()).price;
        EditText usePoints = TestServer.view(a, R.id.id_use_point_edit_text);
        usePoints.setText("" + points);
        usePoints.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After discounts the total is amount + fee − points − voucher, e.g. 1150 − 20 − 50 =
        // 1080.
        assertEquals("" + (amount + fee - points - voucher), TestServer.text(a, R.id.id_total_price_text));

        // Confirm starts the payee screen for result; the caller reads that intent from the
        // returned activity.
        TestServer.view(a, R.id.id_confirm_btn).performClick();
        return a;
    }

    /** PayeeBTBActivity: bank and account verified at the server, purpose and relation, confirmed. */
    static PayeeBTBActivity bankPayeeScreen(Intent intent) throws Exception {
        final PayeeBTBActivity a = TestServer.open(PayeeBTBActivity.class, intent);
        // These header figures come from the money info extra: 1080 to pay and 480000 IDR to
        // arrive.
        assertEquals("1080", TestServer.text(a, R.id.id_pay_money_total));
        assertEquals("480000", TestServer.text(a, R.id.id_pay_money_total_transfer));
        final Spinner banks = TestServer.view(a, R.id.id_payee_bank_spinner);
        // The bank list loads from the server, and 7 entries must be present before position 2 can
        // be selected.
        TestServer.waitFor("the bank list", () -> banks.getAdapter().getCount() == 7);

        ((EditText) TestServer.view(a, R.id.id_payee_bank_account_edit_text)).setText("1370012345678");
        RemitKit.select(a, R.id.id_payee_bank_spinner, 2); // BANK MANDIRI: selecting it verifies the account
        // The typed account must already be in place; verification fills the payee name, and the
        // ok marker becomes visible when it succeeds.
        TestServer.waitFor("the account holder", () -> TestServer.text(a, R.id.id_payee_name_edit_text).equals("SITI AMINAH"));
        assertEquals(View.VISIBLE, TestServer.view(a, R.id.id_payee_bank_get_info_ok_text_view).getVisibility());

        ((EditText) TestServer.view(a, R.id.id_payee_birthday_edit_text)).setText("19900501");
        // Position 1 of the purpose spinner and position 2 of the relation spinner give
        // FamilySupport and Parent in the payee info.
        RemitKit.select(a, R.id.id_payee_money_target_spinner, 1);
        RemitKit.select(a, R.id.id_payee_type_spinner, 2);
        // Confirm starts the payer screen with request code 1022.
        TestServer.view(a, R.id.id_confirm_btn).performClick();
        return a;
    }

    /** PayerInfoActivity: the profile fills it; ARC data and two photos taken and saved at the server. */
    static PayerInfoActivity payerScreen(Intent intent) throws Exception {
        // Camera permission is granted before opening, because each upload-image tap below starts
        // an image-capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final PayerInfoActivity a = TestServer.open(PayerInfoActivity.class, intent);
        // The payer fields fill from the profile asynchronously; a non-empty name marks that
        // loading has finished.
        TestServer.waitFor("the profile", () -> !TestServer.text(a, R.id.id_payer_name_edit_text).isEmpty());
        assertEquals("TEST USER", TestServer.text(a, R.id.id_payer_name_edit_text));
        assertEquals("0912345678", TestServer.text(a, R.id.id_payer_tel_edit_text));
        assertEquals("1990/05/01", TestServer.text(a, R.id.id_payer_birthday_edit_text));

        ((EditText) TestServer.view(a, R.id.id_payer_arc_edit_text)).setText("ab12345678");
        ((EditText) TestServer.view(a, R.id.id_payer_arc_date_edit_text)).setText("20991231");
        // One capture for the ARC image and one for the profile image, each answered by takePhoto.
        takePhoto(a, R.id.id_arc_upload_image);
        takePhoto(a, R.id.id_profile_upload_image);
        TestServer.view(a, R.id.id_confirm_btn).performClick();

        // Confirm saves the ARC data to the server first. The disclaimer being started for result
        // marks that the save is done, and only then is the profile read back.
        TestServer.waitFor("the saved ARC data", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        UserProfileInfo saved = TestServer.myProfile();
        // The ARC number typed as ab12345678 is stored upper-cased, and both photos are recorded.
        assertEquals("AB12345678", saved.arcNo);
        assertNotNull(saved.arcPic);
        assertNotNull(saved.userPic);
        return a;
    }

    /** The camera answers: a JPEG written where the capture intent asked for it. */
    static void takePhoto(Activity a, int imageId) throws Exception {
        TestServer.view(a, imageId).performClick();
        // The tap must have started an image-capture intent whose EXTRA_OUTPUT Uri names the file
        // the screen expects.
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The JPEG goes into the app's temp picture directory under the Uri's last path segment,
        // so its name matches the one the capture intent gave.
        File file = new File(ResourceCenter.getInstance().getTempPictureSavePath(), out.getLastPathSegment());
        try (FileOutputStream fos = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }
        // The result carries no data intent, so the screen must find the photo through the file it
        // asked for.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** DisclaimerActivity: signs on the pad in the dialog, confirms. */
    static DisclaimerActivity signatureScreen(Intent intent) throws Exception {
        DisclaimerActivity a = TestServer.open(DisclaimerActivity.class, intent);
        // Confirming before signing must start nothing, which the empty result queue proves.
        TestServer.view(a, R.id.id_confirm_btn).performClick();
        assertEquals("no signature yet", null, shadowOf(a).getNextStartedActivityForResult());

        // Tapping the sign view opens a dialog holding the pad; idle(300) lets the dialog show.
        TestServer.view(a, R.id.id_sign_view).performClick();
        TestServer.idle(300);
        View dialog = TestServer.dialog().getWindow().getDecorView();
        SignatureView pad = (SignatureView) dialog.findViewById(R.id.id_widget_sign_view);
        View ok = dialog.findViewById(R.id.id_ok_btn);
        // The dialog's ok button stays disabled until the pad has a stroke.
        assertFalse(ok.isEnabled());
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (5,5), move to (30,20), up at (40,25) over 20 ms, with t as the down
        // time of every event.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 25, 0));
        assertTrue(ok.isEnabled());
        ok.performClick();
        // With a signature kept, confirm now starts the letter screen for result.
        TestServer.view(a, R.id.id_confirm_btn).performClick();
        return a;
    }
}
