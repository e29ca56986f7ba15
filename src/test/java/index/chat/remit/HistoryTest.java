/*
 * Checks the remittance history against orders created at the server through RemitKit. Twelve
 * orders fill a first page of ten, a second page of two loads on scrolling, and a tapped row opens
 * the receipt with that order. A second test covers an empty history: the hint shows and the
 * progress bar hides.
 */
package index.chat.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.remit.RemitHomeActivity;
import index.chat.activity.remit.history.RemitHistoryActivity;
import index.chat.activity.remit.receipt.RemitReceiptActivity;
import index.chat.data.remit.RemitOrderItem;

/** Job 36: the remittance history, ten orders a page, the latest first; an order opens its receipt. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
    }

    @Test
    public void historyPagesOnScrollAndOpensTheReceipt() throws Exception {
        for (int i = 1; i <= 12; i++) {
            // Order i pays 1000 + i NTD to PAYEE i, so PAYEE 12 is the newest and PAYEE 1 the
            // oldest.
            RemitKit.createOrder("PAYEE " + i, 1000 + i);
        }
        RemitHomeActivity home = TestServer.open(RemitHomeActivity.class, null);
        TestServer.view(home, R.id.id_item_transactionhistory_dock).performClick();
        Intent toHistory = shadowOf(home).getNextStartedActivity();
        assertEquals(RemitHistoryActivity.class.getName(), toHistory.getComponent().getClassName());

        RemitHistoryActivity history = TestServer.open(RemitHistoryActivity.class, toHistory);
        final ListView list = TestServer.view(history, R.id.id_remit_history_list);
        // The first rows arriving is only a signal; the idle lets any further load settle before
        // the count must be exactly 10.
        TestServer.waitFor("the first page", () -> list.getAdapter().getCount() > 0);
        TestServer.idle(300);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("PAYEE 12", ((RemitOrderItem) list.getAdapter().getItem(0)).receiptName);

        // scrolled to the end: the second page, and no third
        list.setSelection(9);
        // Selecting the tenth row, the last of page one, loads the second page, 12 rows in all.
        TestServer.waitFor("the second page", () -> list.getAdapter().getCount() == 12);
        // Selecting the last row again must not fetch a third page.
        list.setSelection(11);
        TestServer.idle(300);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("PAYEE 1", ((RemitOrderItem) list.getAdapter().getItem(11)).receiptName);

        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("PAYEE 1", TestServer.text(row, R.id.id_row_remit_history_receiver));
        // PAYEE 1 paid 1001, and with the 150 fee the row total is 1151.
        assertEquals("1151", TestServer.text(row, R.id.id_row_remit_history_total));
        // Position and id 11 mark the last of the 12 rows; the receipt intent carries that order
        // as a Serializable.
        list.performItemClick(row, 11, 11);
        Intent toReceipt = shadowOf(history).getNextStartedActivity();
        assertEquals(RemitReceiptActivity.class.getName(), toReceipt.getComponent().getClassName());
        RemitOrderItem order = (RemitOrderItem) toReceipt.getSerializableExtra("com.index.ser.remit.order.info");
        assertEquals("PAYEE 1", order.receiptName);
    }

    @Test
    public void noOrdersShowsTheHint() throws Exception {
        // Opened with no intent and with no orders at the server.
        RemitHistoryActivity history = TestServer.open(RemitHistoryActivity.class, null);
        final View hint = TestServer.view(history, R.id.id_remit_history_no_data_hint);
        TestServer.waitFor("the hint", () -> hint.getVisibility() == View.VISIBLE);
        // Once loading ends the progress bar is invisible, and the server's first history page
        // confirms it has no orders.
        assertEquals(View.INVISIBLE, TestServer.view(history, R.id.id_remit_history_progressbar).getVisibility());
        assertTrue(RemitKit.history(1).isEmpty());
    }
}
