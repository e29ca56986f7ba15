/*
 * Robolectric tests of the cargo features against the test server, run with the default time zone
 * set to Taipei and restored after each test. One test follows the More grid into the shipping web
 * page. The others drive CargoService directly through create, orders and orderDetail, each of
 * which hands a callback to TestServer.answer and returns whatever that callback stored: the
 * result or an EECError. The list, form and detail screens are opened straight from intents, and
 * the form test reads back the server's copy of what the form sent. The last test feeds unread
 * counts to the More fragment to check the dot.
 */
package index.chat.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.cargo.CargoActivity;
import index.chat.activity.cargo.CargoHtmlActivity;
import index.chat.activity.cargo.CargoListActivity;
import index.chat.activity.cargo.CargoOrderDetailActivity;
import index.chat.data.cargo.CargoCountryInfo;
import index.chat.data.cargo.CargoOrderDetailInifo;
import index.chat.data.cargo.OrderReadStatus;
import index.chat.data.cargo.ShippingOrder;
import index.chat.dataAgent.CargoDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateShippingOrderRequestParam;
import index.chat.fragment.MoreMainFragment;
import index.chat.service.CargoService;

/**
 * Job 40: More → Cargo opens the shipping web page; the native order screens, which nothing starts (list, form,
 * detail), and their calls through CargoService; the unread red dot on the More grid.
 */
@RunWith(RobolectricTestRunner.class)
public class CargoTest {

    /**
     * Read when the test instance is built, before setUp changes the default, so tearDown can put
     * back the zone that was in force.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
        // the server's dates are Taipei time, as on the phones the app is made for
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
    }

    @After
    public void tearDown() {
        // TimeZone.setDefault is JVM-wide, so without this restore the Taipei default would stay
        // in force for every later test in the same run.
        TimeZone.setDefault(mZone);
    }

    @Test
    public void moreCargoOpensTheShippingWebPage() throws Exception {
        MainActivity main = MoreKit.mainActivity(null);
        TestServer.view(main, "id_more_item_eec_cargo").performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CargoHtmlActivity.class.getName(), started.getComponent().getClassName());
        CargoHtmlActivity cargo = TestServer.open(CargoHtmlActivity.class, started);
        WebView web = TestServer.view(cargo, "id_web_view");
        // The page must load in a WebView with JavaScript on, under the app's cargo title string.
        assertEquals("http://www.shop-portal.example/kargo.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(cargo.getString(R.string.cargo_order_html_title), ((TextView) TestServer.view(cargo, "id_title_bar_text")).getText().toString());
    }

    @Test
    public void orderMadeThroughCargoServiceIsListedAndShownInDetail() throws Exception {
        // answer returns whichever object the callback passes to h.set: the country list on
        // success, the EECError on failure, so the cast below fails loudly if the server refused.
        Object countries = TestServer.answer(h -> CargoService.getInstance().getCargoCountryInfo(new CargoDataAgent.OnGetBoxSizeCallback() {
            @Override
            public void onGetBoxSixOK(ArrayList<CargoCountryInfo> list) {
                h.set(list);
            }

            @Override
            public void onGetBOxSizeError(EECError error) {
                h.set(error);
            }
        }));
        // The first country and its second box size are checked here because the order below names
        // that country and size.
        CargoCountryInfo indonesia = ((ArrayList<CargoCountryInfo>) countries).get(0);
        assertEquals("ID", indonesia.countryCode);
        assertEquals("M", indonesia.boxs.get(1).sizeCode);

        // create returns Boolean.TRUE only from the success callback, so comparing with TRUE also
        // fails when an EECError comes back instead.
        assertEquals(Boolean.TRUE, create(new CreateShippingOrderRequestParam("王小明", "0912345678", "A123456789", "ID", "M", 3,
                "桃園市中壢區中正路1號", "2030/01/05", "2030/01/08", "易碎物品", null)));

        CargoListActivity list = TestServer.open(CargoListActivity.class, null);
        final ListView orders = TestServer.view(list, "id_cargo_list_order_list");
        TestServer.waitFor("the orders", () -> orders.getAdapter() != null);
        assertEquals(1, orders.getAdapter().getCount());
        ShippingOrder order = (ShippingOrder) orders.getAdapter().getItem(0);
        // An order the user has just made comes back already marked read.
        assertSame(OrderReadStatus.READ, order.isRead);
        // performItemClick needs a row view; getView with a null convertView builds a fresh one
        // for row 0.
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);

        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(CargoOrderDetailActivity.class.getName(), started.getComponent().getClassName());
        // The detail screen receives the order id as an int extra under this key; -1 would mean
        // the extra is absent.
        assertEquals(order.orderId, started.getIntExtra("com.index.ser.cargo.shippingid", -1));
        final CargoOrderDetailActivity detail = TestServer.open(CargoOrderDetailActivity.class, started);
        // The detail fills in asynchronously, so the wait ends once the order id text is
        // non-empty.
        TestServer.waitFor("the order detail", () -> text(detail, "id_cargo_detail_order_id").length() > 0);
        assertTrue(text(detail, "id_cargo_detail_order_id").startsWith("S"));
        assertEquals(detail.getString(R.string.cargo_order_status_code_0), text(detail, "id_cargo_detail_order_status"));
        assertEquals("王小明", text(detail, "id_cargo_detail_user_name"));
        assertEquals("A123456789", text(detail, "id_cargo_detail_member_id"));
        // The country code and box size code sent with the order come back shown as the country's
        // name and the box's dimensions.
        assertEquals("印尼", text(detail, "id_cargo_detail_country"));
        assertEquals("50 x 40 x 40 cm", text(detail, "id_cargo_detail_box_size"));
        assertEquals("3", text(detail, "id_cargo_detail_box_count"));
        assertEquals("2030/01/05", text(detail, "id_cargo_detail_contact_time"));
        assertEquals("2030/01/08", text(detail, "id_cargo_detail_receive_box_time"));
        assertEquals("易碎物品", text(detail, "id_cargo_detail_message"));
    }

    @Test
    public void orderFormChecksItsFieldsThenSendsTheOrder() throws Exception {
        CargoListActivity list = TestServer.open(CargoListActivity.class, null);
        ((ViewGroup) TestServer.view(list, "id_title_bar_right_dock")).getChildAt(0).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(CargoActivity.class.getName(), add.getComponent().getClassName());
        assertNotNull(list.getPackageManager().resolveActivity(add, 0));

        final CargoActivity form = TestServer.open(CargoActivity.class, add);
        // The form counts as ready once the phone field is prefilled and the box-size spinner has
        // an adapter.
        TestServer.waitFor("the form", () -> text(form, "id_cargo_user_phone").length() > 0
                && ((Spinner) TestServer.view(form, "id_cargo_box_size_spinner")).getAdapter() != null);
        assertEquals("0912345678", text(form, "id_cargo_user_phone"));
        // the country spinner starts on its first country, the box size on that country's first size
        assertEquals(0, ((Spinner) TestServer.view(form, "id_cargo_country_spinner")).getSelectedItemPosition());

        // no address: a hint, nothing sent
        ((EditText) TestServer.view(form, "id_cargo_address")).setText("");
        TestServer.view(form, "id_cargo_confirm").performClick();
        // The hint shows as a dialog; dismissing it leaves the form open for the next attempt.
        TestServer.dialog().dismiss();

        // a message over 50 characters is refused
        ((EditText) TestServer.view(form, "id_cargo_address")).setText("台中市西屯區台灣大道三段99號");
        ((EditText) TestServer.view(form, "id_cargo_message")).setText(new String(new char[51]).replace('\0', '箱'));
        TestServer.view(form, "id_cargo_confirm").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(form.getString(R.string.cargo_message_over_count)));

        // the contact date must lie more than two days ahead
        Calendar day = Calendar.getInstance();
        // Exactly two days ahead is not more than two days, so the pick is refused with a toast
        // and the contact field keeps its earlier text.
        day.add(Calendar.DATE, 2);
        String before = text(form, "id_cargo_contact_time");
        pickDate(form, day);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(form.getString(R.string.cargo_time_need_over_two_day)));
        assertEquals(before, text(form, "id_cargo_contact_time"));
        // Adding 5 more days makes seven days ahead, which the form accepts and shows in
        // yyyy/MM/dd form.
        day.add(Calendar.DATE, 5);
        pickDate(form, day);
        // Formatted in the default zone that setUp set, so the expected text matches the picked
        // calendar day.
        String contact = new SimpleDateFormat("yyyy/MM/dd").format(day.getTime());
        assertEquals(contact, text(form, "id_cargo_contact_time"));

        ((EditText) TestServer.view(form, "id_cargo_message")).setText("請在下午來收");
        TestServer.view(form, "id_cargo_confirm").performClick();
        // The form sends the order only after the confirmation dialog's OK view is clicked; then
        // it must finish with RESULT_OK.
        TestServer.waitFor("the confirmation", () -> ShadowDialog.getLatestDialog().findViewById(R.id.id_is_ok) != null);
        TestServer.click(TestServer.dialog(), R.id.id_is_ok);
        assertTrue(form.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The server must now list exactly one order for this user, the one the form sent.
        ArrayList<ShippingOrder> mine = orders();
        assertEquals(1, mine.size());
        CargoOrderDetailInifo detail = (CargoOrderDetailInifo) orderDetail(mine.get(0).orderId);
        assertEquals("ID", detail.countryCode);
        // The spinners were never touched, so the order carries the first country's first size and
        // a box count of 1.
        assertEquals("S", detail.boxSize);
        assertEquals(1, detail.boxCount);
        assertEquals("台中市西屯區台灣大道三段99號", detail.address);
        // contactDate is a Date, and formatting it in the same default zone must give back the
        // picked day.
        assertEquals(contact, new SimpleDateFormat("yyyy/MM/dd").format(detail.contactDate));
        assertEquals("請在下午來收", detail.message);
    }

    /**
     * Opens the date picker from the contact dock, sets the given day, presses the positive
     * button, then idles briefly so the form can react.
     */
    private static void pickDate(CargoActivity form, Calendar day) throws Exception {
        TestServer.view(form, "id_cargo_contact_time_dock").performClick();
        DatePickerDialog picker = (DatePickerDialog) TestServer.dialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idle(50);
    }

    private static ArrayList<ShippingOrder> orders() throws Exception {
        // Asks for orders with 0 and 20 as the paging arguments; returns the list or the EECError.
        return (ArrayList<ShippingOrder>) TestServer.answer(h -> CargoService.getInstance().getShippingOrder(0, 20,
                new CargoDataAgent.OnGetShippingOrderCallback() {
                    @Override
                    public void onGetShippingOrderOK(ArrayList<ShippingOrder> list) {
                        h.set(list);
                    }

                    @Override
                    public void onGetShippingOrderError(EECError error) {
                        h.set(error);
                    }
                }));
    }

    /** CargoOrderDetailInifo, or the EECError. */
    private static Object orderDetail(int orderId) throws Exception {
        return TestServer.answer(h -> CargoService.getInstance().getOrderDetail(orderId, new CargoDataAgent.OnGetCargoOrderDetailCallback() {
            @Override
            public void onGetCargoOrderDetailOK(CargoOrderDetailInifo info) {
                h.set(info);
            }

            @Override
            public void onGetCargoOrderDetailError(EECError error) {
                h.set(error);
            }
        }));
    }

    @Test
    public void boxSizeTheCountryLacksOrAnotherUsersOrderIsRefused() throws Exception {
        // VN with box L is refused with 400, while VN with box S below succeeds.
        Object refused = create(new CreateShippingOrderRequestParam("王小明", "0912345678", "", "VN", "L", 1,
                "台北市", "2030/01/05", "2030/01/08", "", null));
        assertEquals(400, ((EECError) refused).errCode);

        assertEquals(Boolean.TRUE, create(new CreateShippingOrderRequestParam("王小明", "0912345678", "", "VN", "S", 1,
                "台北市", "2030/01/05", "2030/01/08", "", null)));
        final int mine = orders().get(0).orderId;

        // Signing up a new account switches the session, so the first user's order id now yields
        // 404 instead of its detail.
        TestServer.signUp(TestServer.newAccount(), TestServer.PASSWORD);
        assertEquals(404, ((EECError) orderDetail(mine)).errCode);
    }

    @Test
    public void cargoDotShowsTheUnreadCountUpToNinePlus() throws Exception {
        MainActivity main = MoreKit.mainActivity(null);
        TextView dot = TestServer.view(main, "id_more_item_eec_cargo_notify_dot");
        // a new account has no unread orders: the server's 0 hides the dot
        assertEquals(View.INVISIBLE, dot.getVisibility());
        assertEquals("0", dot.getText().toString());

        MoreMainFragment more = TestServer.page(main, MoreMainFragment.class);
        // The fragment's unread callback is called directly: 4 shows the dot with 4, and 12, being
        // over nine, shows 9+.
        more.onGetShippingOrderUnReadOK(4);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals("4", dot.getText().toString());
        more.onGetShippingOrderUnReadOK(12);
        assertEquals("9+", dot.getText().toString());
    }

    /**
     * Returns Boolean.TRUE on success or the EECError from the error callback.
     */
    private static Object create(CreateShippingOrderRequestParam param) throws Exception {
        return TestServer.answer(h -> CargoService.getInstance().createShippingOrder(param, new CargoDataAgent.OnCreateShippingOrderCallback() {
            @Override
            public void onCreateShippingOrderOK() {
                h.set(Boolean.TRUE);
            }

            @Override
            public void onCreateShippingOrderError(EECError error) {
                h.set(error);
            }
        }));
    }

    /**
     * Reads the text of the TextView that TestServer.view finds in the activity under the given id
     * name.
     */
    private static String text(android.app.Activity activity, String idName) {
        return ((TextView) TestServer.view(activity, idName)).getText().toString();
    }
}
