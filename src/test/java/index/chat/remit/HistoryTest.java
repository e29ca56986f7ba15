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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import index.chat.R;
import index.chat.activity.remit.RemitHomeActivity;
import index.chat.activity.remit.history.RemitHistoryActivity;
import index.chat.activity.remit.receipt.RemitReceiptActivity;
import index.chat.data.remit.RemitOrderItem;

/** Job 36: the remittance history, ten orders a page, the latest first; an order opens its receipt. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() throws Exception {
        RemitKit.setUp();
    }

    @Test
    public void historyPagesOnScrollAndOpensTheReceipt() throws Exception {
        for (int i = 1; i <= 12; i++) {
            RemitKit.createOrder("PAYEE " + i, 1000 + i);
        }
        RemitHomeActivity home = Robolectric.buildActivity(RemitHomeActivity.class).setup().get();
        RemitKit.view(home, R.id.id_item_transactionhistory_dock).performClick();
        Intent toHistory = shadowOf(home).getNextStartedActivity();
        assertEquals(RemitHistoryActivity.class.getName(), toHistory.getComponent().getClassName());

        RemitHistoryActivity history = Robolectric.buildActivity(RemitHistoryActivity.class, toHistory).setup().get();
        final ListView list = RemitKit.view(history, R.id.id_remit_history_list);
        RemitKit.waitFor("the first page", () -> list.getAdapter().getCount() > 0);
        RemitKit.settle();
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("PAYEE 12", ((RemitOrderItem) list.getAdapter().getItem(0)).receiptName);

        // scrolled to the end: the second page, and no third
        list.setSelection(9);
        RemitKit.waitFor("the second page", () -> list.getAdapter().getCount() == 12);
        list.setSelection(11);
        RemitKit.settle();
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("PAYEE 1", ((RemitOrderItem) list.getAdapter().getItem(11)).receiptName);

        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("PAYEE 1", RemitKit.text(row, R.id.id_row_remit_history_receiver));
        assertEquals("1151", RemitKit.text(row, R.id.id_row_remit_history_total));
        list.performItemClick(row, 11, 11);
        Intent toReceipt = shadowOf(history).getNextStartedActivity();
        assertEquals(RemitReceiptActivity.class.getName(), toReceipt.getComponent().getClassName());
        RemitOrderItem order = (RemitOrderItem) toReceipt.getSerializableExtra("com.index.ser.remit.order.info");
        assertEquals("PAYEE 1", order.receiptName);
    }

    @Test
    public void noOrdersShowsTheHint() throws Exception {
        RemitHistoryActivity history = Robolectric.buildActivity(RemitHistoryActivity.class).setup().get();
        final View hint = RemitKit.view(history, R.id.id_remit_history_no_data_hint);
        RemitKit.waitFor("the hint", () -> hint.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, RemitKit.view(history, R.id.id_remit_history_progressbar).getVisibility());
        assertTrue(RemitKit.history(1).isEmpty());
    }
}
