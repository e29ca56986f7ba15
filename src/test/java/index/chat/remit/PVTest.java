/*
 * Checks the points-and-vouchers screen after orders created through RemitKit spend points and
 * vouchers: the balance, the point entries newest first, and each voucher's used or usable state.
 * MainActivity reaches the screen two ways. The More grid passes VOUCHER false and the points tab
 * shows; a launch intent with TYPE VOUCHER passes true and the voucher tab shows. Point entries
 * load twenty at a time.
 */
package index.chat.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.remit.point.PVActivity;
import index.chat.data.voucher.Voucher;

/** Job 39: points and vouchers, from the More grid and from a VOUCHER notification. */
@RunWith(RobolectricTestRunner.class)
public class PVTest {

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
    }

    @Test
    public void moreGridShowsPointsAndVouchersWithWhatAnOrderSpent() throws Exception {
        // The first usable voucher is spent by one order that also uses 30 points.
        Voucher spent = RemitKit.usefulVouchers().get(0);
        RemitKit.createOrder("SITI AMINAH", 1000, 30, spent);

        final Activity main = TestServer.open(MainActivity.class, null);
        // The More grid item exists only once MainActivity has built it.
        TestServer.waitFor("the More grid", () -> main.findViewById(R.id.id_more_item_pv) != null);
        main.findViewById(R.id.id_more_item_pv).performClick();
        Intent toPV = TestServer.nextStarted(main, PVActivity.class);
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(toPV.getBooleanExtra("VOUCHER", true));

        final PVActivity pv = TestServer.open(PVActivity.class, toPV);
        final ListView points = TestServer.view(pv, R.id.id_pv_point_list);
        final ListView vouchers = TestServer.view(pv, R.id.id_pv_voucher_list);
        // 70 = 100 registration points − 30. The lists hold two point entries (the bonus and the
        // spend) and two vouchers.
        TestServer.waitFor("balance, points and vouchers", () -> TestServer.text(pv, R.id.id_pv_point_text).equals("70")
                && points.getAdapter().getCount() == 2 && vouchers.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, points.getVisibility());
        // The points tab opens first, and the voucher list is gone until its tab is chosen.
        assertEquals(View.GONE, vouchers.getVisibility());
        assertTrue(TestServer.view(pv, R.id.id_pv_point_tab_btn).isSelected());
        TestServer.idle(300);
        // The idle lets the rows lay out. Row 0 is the newest entry, the 30-point spend, and the
        // +100 bonus follows.
        View latest = points.getChildAt(0);
        assertEquals("-30", TestServer.text(latest, R.id.id_row_point_value));
        assertEquals("+100", TestServer.text(points.getChildAt(1), R.id.id_row_point_value));
        assertEquals("新會員註冊贈點", TestServer.text(points.getChildAt(1), R.id.id_row_point_desc));

        TestServer.view(pv, R.id.id_pv_voucher_tab_btn).performClick();
        TestServer.idle(300);
        assertEquals(View.VISIBLE, vouchers.getVisibility());
        assertEquals(View.INVISIBLE, TestServer.view(pv, R.id.id_pv_no_data_hint).getVisibility());
        // Counts the laid-out rows that show the spent voucher's name. Exactly one must read used,
        // with its price shown as price + "NT", and every other row must read usable.
        int usedRows = 0;
        for (int i = 0; i < vouchers.getChildCount(); i++) {
            View row = vouchers.getChildAt(i);
            if (TestServer.text(row, R.id.id_row_voucher_name).equals(spent.name)) {
                assertEquals(pv.getString(R.string.remit_pv_voucher_used), TestServer.text(row, R.id.id_row_voucher_state));
                assertEquals(spent.price + "NT", TestServer.text(row, R.id.id_row_voucher_price));
                usedRows++;
            } else {
                assertEquals(pv.getString(R.string.remit_pv_voucher_usable), TestServer.text(row, R.id.id_row_voucher_state));
            }
        }
        assertEquals(1, usedRows);
    }

    @Test
    public void voucherNotificationOpensTheVouchersAndHistoryPagesByTwenty() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty orders, each spending 1 point and no voucher.
            RemitKit.createOrder("SITI AMINAH", 1000, 1, Voucher.NONE_VOUCHER);
        }
        // The launch intent carries TYPE VOUCHER, and the default false below makes the check fail
        // if the extra is missing.
        Activity main = TestServer.open(MainActivity.class, new Intent().putExtra("TYPE", "VOUCHER"));
        Intent toPV = TestServer.nextStarted(main, PVActivity.class);
        assertTrue(toPV.getBooleanExtra("VOUCHER", false));

        PVActivity pv = TestServer.open(PVActivity.class, toPV);
        assertTrue(TestServer.view(pv, R.id.id_pv_voucher_tab_btn).isSelected());
        assertEquals(View.VISIBLE, TestServer.view(pv, R.id.id_pv_voucher_list).getVisibility());

        // 21 entries: twenty, then the last one when scrolled to the end
        TestServer.view(pv, R.id.id_pv_point_tab_btn).performClick();
        final ListView points = TestServer.view(pv, R.id.id_pv_point_list);
        // 21 entries are the bonus plus twenty 1-point spends, and the first page stops at 20.
        TestServer.waitFor("the first page", () -> points.getAdapter().getCount() == 20);
        // Selecting index 19, the last row of page one, loads the remaining entry.
        points.setSelection(19);
        TestServer.waitFor("the second page", () -> points.getAdapter().getCount() == 21);
        // Selecting the final row must not fetch more.
        points.setSelection(20);
        TestServer.idle(300);
        assertEquals(21, points.getAdapter().getCount());
        // 80 = 100 − 20 × 1.
        assertEquals("80", TestServer.text(pv, R.id.id_pv_point_text));
    }
}
