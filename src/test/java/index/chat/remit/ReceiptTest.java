/*
 * Robolectric tests of the remittance receipt screen, each starting logged in as a new account.
 * The first creates an order with RemitKit, opens MainActivity as a REMIT notification tap would,
 * follows the receipt it starts and checks its fields and buttons. The second builds order answers
 * in JSON, hands each to RemitReceiptActivity as a RemitOrderItem extra and checks the state text
 * and middle view that each status, pay and trans_code combination picks.
 */
package index.chat.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.news.DetailWebViewActivity;
import index.chat.activity.remit.faq.RemitFAQActivity;
import index.chat.activity.remit.receipt.RemitReceiptActivity;
import index.chat.data.remit.OrderType;
import index.chat.data.remit.RemitOrderItem;

/** Job 37: a receipt, opened from a REMIT notification, with the view of each order state. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    /**
     * The extra under which MainActivity hands the receipt its order, and under which receipt()
     * hands one in directly.
     */
    private static final String ORDER = "com.index.ser.remit.order.info";

    @Before
    public void setUp() throws Exception {
        // Starts the server if needed, resets the app to a fresh start and signs up a new account,
        // so orders from earlier tests belong to other accounts.
        TestServer.signedIn();
    }

    @Test
    public void notificationOpensTheReceiptToPayAtAStore() throws Exception {
        String orderId = RemitKit.createOrder("SITI AMINAH", 1000);
        // TYPE and ID are the extras a notification tap carries; MainActivity has to look up the
        // order by that id before it starts the receipt.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("TYPE", "REMIT").putExtra("ID", orderId)).setup().get();
        // Runs the main looper until MainActivity starts a screen, passing over permission
        // requests, and asserts that it is the receipt.
        Intent toReceipt = TestServer.nextStarted(main, RemitReceiptActivity.class);
        RemitOrderItem order = (RemitOrderItem) toReceipt.getSerializableExtra(ORDER);
        // A matching id shows MainActivity fetched the order that was created, not some other one.
        assertEquals(orderId, order.orderId);

        RemitReceiptActivity receipt = TestServer.open(RemitReceiptActivity.class, toReceipt);
        assertEquals(orderId, TestServer.text(receipt, R.id.id_order_id_text));
        assertEquals("SITI AMINAH", TestServer.text(receipt, R.id.id_receiver_name_text));
        assertEquals("1370012345678", TestServer.text(receipt, R.id.id_bank_account_name_text));
        // The created order sent 1000, and 1150 is the total the receipt shows for it.
        assertEquals("1150", TestServer.text(receipt, R.id.id_total_price_text));
        assertEquals(OrderType.WAIT_FOR_PAY.getShowName(), TestServer.text(receipt, R.id.id_status_text));
        // the payment number to show at the store's counter, and its last day
        assertEquals(order.ecPayList.get(0).paymentNo, TestServer.text(receipt, R.id.id_cvs_barcode1_text));
        assertEquals(View.VISIBLE, TestServer.view(receipt, R.id.barcode_cvs_dock).getVisibility());
        // The receipt shows the store payment's last day as yyyy/MM/dd, without the time.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(order.ecPayList.get(0).expireDate),
                TestServer.text(receipt, R.id.id_expire_date));

        TestServer.view(receipt, R.id.id_faq_btn).performClick();
        // Read straight from the shadow with no wait, so the FAQ screen must start within the
        // click itself.
        assertEquals(RemitFAQActivity.class.getName(), shadowOf(receipt).getNextStartedActivity().getComponent().getClassName());
        TestServer.view(receipt, R.id.id_pay_ibon_btn).performClick();
        // The pay button starts the web page for a result with request code 1014, and the URL it
        // hands over is the order's iBonPayURL.
        Intent toPay = TestServer.startedForResult(receipt, DetailWebViewActivity.class, 1014);
        assertEquals(order.ecPayList.get(0).iBonPayURL, toPay.getStringExtra("com.index.ser.url"));
        assertTrue(toPay.getStringExtra("com.index.ser.url").endsWith("/static/pay_ibon.html"));
        // Even a cancelled pay page ends the receipt, and the receipt reports RESULT_OK to whoever
        // opened it.
        shadowOf(receipt).receiveResult(toPay, Activity.RESULT_CANCELED, null);
        assertTrue(receipt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(receipt).getResultCode());
    }

    @Test
    public void eachOrderStateHasItsView() throws Exception {
        // Each row feeds order() and names the OrderType expected; for example status 1, pay 1 and
        // trans_code 7 must show PAY_PROBLEM, while trans_code 0 shows PAY_PROCESSING.
        String[][] states = { // status, pay, trans_code, expected state
                {"0", "0", "", "VERIFY_FAIL"}, {"2", "0", "", "WAIT_FOR_VERIFY"}, {"1", "1", "1", "PAY_OK"},
                {"1", "1", "0", "PAY_PROCESSING"}, {"1", "1", "7", "PAY_PROBLEM"}, {"0", "1", "", "PAY_FAIL"}};
        for (String[] s : states) {
            JSONObject json = order(s[0], s[1], s[2]);
            // Only the PAY_OK row carries an invoice, whose middle view checks it.
            if (s[3].equals("PAY_OK")) {
                json.put("invoice", new JSONObject().put("award_type", "0").put("invoiceNo", "AB12345678")
                        .put("invoiceDate", "2024-03-15").put("company_title", "INDEX").put("items", new JSONArray()
                                .put(new JSONObject().put("itemName", "FEE").put("itemAmount", 150).put("itemCount", "1"))));
            }
            RemitReceiptActivity receipt = receipt(json);
            // The row's state name is the failure message, so a failing assertion tells which row
            // broke.
            assertEquals(s[3], OrderType.valueOf(s[3]).getShowName(), TestServer.text(receipt, R.id.id_status_text));
            View middle = TestServer.view(receipt, R.id.id_remit_content_dock);
            if (s[3].equals("PAY_OK")) {
                assertEquals(receipt.getString(R.string.remit_receipt_pay_ok_btb), TestServer.text(middle, R.id.id_success_title));
                // The invoice date 2024-03-15 shows as year 113 (2024 − 1911) and the two-month
                // period 03~04 that holds March.
                assertEquals("113", TestServer.text(middle, R.id.id_invoice_year));
                assertEquals("03~04", TestServer.text(middle, R.id.id_invoice_month));
                assertEquals("150", TestServer.text(middle, R.id.id_total_amount));
            } else if (s[3].equals("PAY_PROBLEM")) {
                // For PAY_PROBLEM the title is the order's trans_remark, and there is no invoice
                // to show.
                assertEquals("KTP TIDAK COCOK", TestServer.text(middle, R.id.id_success_title));
                assertEquals(View.GONE, middle.findViewById(R.id.id_invoice_dock).getVisibility());
            }
            // In these states the close button finishes the receipt at once; waiting for payment
            // asks first.
            middle.findViewById(R.id.id_close_btn).performClick();
            assertTrue(s[3], receipt.isFinishing());
        }

        // not paid before the store payment's expiry
        JSONObject expired = order("1", "0", "");
        // A past expiry turns an unpaid verified order (status 1, pay 0) into WAIT_FOR_PAY_EXPIRE.
        expired.getJSONArray("ecPayOrderList").getJSONObject(0).put("expireDate", "2020/01/01 10:00");
        RemitReceiptActivity receipt = receipt(expired);
        assertEquals(OrderType.WAIT_FOR_PAY_EXPIRE.getShowName(), TestServer.text(receipt, R.id.id_status_text));
        // verification failed, and the store payment's expiry has passed since
        JSONObject failed = order("0", "0", "");
        // With status 0 the same past expiry still shows VERIFY_FAIL, so the failed verification
        // takes precedence over the expiry.
        failed.getJSONArray("ecPayOrderList").getJSONObject(0).put("expireDate", "2020/01/01 10:00");
        assertEquals(OrderType.VERIFY_FAIL.getShowName(), TestServer.text(receipt(failed), R.id.id_status_text));

        // waiting for payment with barcodes instead of a payment number
        JSONObject barcodes = order("1", "0", "");
        // A BARCODE payment shows the three-barcode dock in place of the single payment-number
        // dock.
        barcodes.getJSONArray("ecPayOrderList").getJSONObject(0).put("paymentType", "BARCODE")
                .put("barcode1", "261231637").put("barcode2", "0000000000000001").put("barcode3", "000000000001150");
        receipt = receipt(barcodes);
        assertEquals(View.VISIBLE, TestServer.view(receipt, R.id.barcode_dock).getVisibility());
        assertEquals(View.GONE, TestServer.view(receipt, R.id.barcode_cvs_dock).getVisibility());
        assertEquals("261231637", TestServer.text(receipt, R.id.id_barcode1_text));
        assertEquals("000000000001150", TestServer.text(receipt, R.id.id_barcode3_text));

        // waiting for payment: closing asks first
        receipt = receipt(order("1", "0", ""));
        View middle = TestServer.view(receipt, R.id.id_remit_content_dock);
        middle.findViewById(R.id.id_close_btn).performClick();
        assertFalse(receipt.isFinishing());
        // The dialog's own close button confirms, and only then does the receipt finish.
        TestServer.click(TestServer.dialog(), R.id.id_close_btn);
        assertTrue(receipt.isFinishing());
    }

    /** An order as queryRemitOrder.api answers it. */
    private static JSONObject order(String status, String pay, String transCode) throws Exception {
        // The default expiry in 2099 keeps the store payment open, so only the rows that set a
        // past date see an expired one; "recipinent_name" is the key as the answer spells it.
        return new JSONObject().put("euso_order", "EU2024031500001").put("status", status).put("pay", pay)
                .put("trans_code", transCode).put("trans_type", "BTB").put("total_amount", "1150")
                .put("recipinent_name", "SITI AMINAH").put("bank_name", "BANK MANDIRI").put("bank_account", "1370012345678")
                .put("create_time", "2024-03-15 10:20").put("amount", "1000").put("service_fee", "150")
                .put("trans_remark", "KTP TIDAK COCOK")
                .put("ecPayOrderList", new JSONArray().put(new JSONObject().put("paymentType", "CVS")
                        .put("paymentNo", "LLL00000000001").put("expireDate", "2099/01/01 10:00")));
    }

    private static RemitReceiptActivity receipt(JSONObject json) throws Exception {
        // Builds and shows the receipt directly, skipping MainActivity and the server.
        RemitReceiptActivity receipt = Robolectric.buildActivity(RemitReceiptActivity.class,
                new Intent().putExtra(ORDER, new RemitOrderItem(json))).setup().get();
        assertNotNull(receipt);
        // Every order made by order() has create_time 2024-03-15 10:20, which the receipt shows as
        // 2024/03/15 10:20.
        assertEquals("2024/03/15 10:20", TestServer.text(receipt, R.id.id_trade_date_text));
        return receipt;
    }
}
