/*
 * Feeds data pushes to FCMService, follows each posted notification's tap intent into
 * MainActivity, and checks which screen the main screen then starts. push builds the data map the
 * way Firebase delivers it. It reads the notification back under FCMService.NOTIFICATION_ID, so
 * each new push replaces the one before. The remit case first creates a real order through
 * RemitService with remitOrder, so the server knows the number the push carries, and a made-up
 * number covers the refusal path. A QUESTION push starts nothing on the main screen.
 */
package index.chat.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.cargo.CargoHtmlActivity;
import index.chat.activity.chat.ChatRoomActivity;
import index.chat.activity.remit.money.data.enums.MoneySource;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.activity.remit.point.PVActivity;
import index.chat.activity.remit.receipt.RemitReceiptActivity;
import index.chat.base.fcm.FCMService;
import index.chat.data.remit.OrderType;
import index.chat.data.remit.RemitOrderItem;
import index.chat.data.remit.TransType;
import index.chat.dataAgent.RemitDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.remit.CreateRemitOrderRequestParam;
import index.chat.service.RemitService;

/**
 * Job 47: FCMService turns a push into a notification whose tap opens MainActivity with TYPE and ID; the main screen
 * routes REMIT to the receipt, SHIPPING to the cargo page, CHAT to the official group, VOUCHER to the points screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
    }

    @Test
    public void shippingPushOpensTheCargoPage() throws Exception {
        // The tracking number is the push body, shown after the cargo title and one space.
        Notification note = push("SHIPPING", "77", "S2030010100077");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cargo_notify_title) + " S2030010100077",
                note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent unwraps the PendingIntent to the intent a tap would send.
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // TYPE and ID are copied from the push data into the tap intent, and the main screen
        // routes on them.
        assertEquals("SHIPPING", tap.getStringExtra("TYPE"));
        assertEquals("77", tap.getStringExtra("ID"));

        // Opening the main screen with the tap intent does what a tap on the notification would.
        MainActivity main = MoreKit.mainActivity(tap);
        // SHIPPING routes at once, so the started activity is read without waiting, unlike the
        // REMIT and CHAT cases.
        assertEquals(CargoHtmlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a push without a body still posts its notification
        assertEquals("78", shadowOf(push("SHIPPING", "78", null).contentIntent).getSavedIntent().getStringExtra("ID"));
    }

    @Test
    public void remitPushOpensThatOrdersReceiptOrSaysWhyNot() throws Exception {
        // A real order is made first so that the receipt lookup finds it.
        String order = remitOrder();
        Intent tap = shadowOf(push("REMIT", order, "您的匯款已完成").contentIntent).getSavedIntent();
        MainActivity main = MoreKit.mainActivity(tap);
        // The receipt is not started synchronously, so the test waits for it.
        TestServer.waitFor("the receipt", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent receipt = shadowOf(main).getNextStartedActivity();
        assertEquals(RemitReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        // The receipt receives the whole order item, and its orderId must match the pushed ID.
        assertEquals(order, ((RemitOrderItem) receipt.getSerializableExtra("com.index.ser.remit.order.info")).orderId);

        // an order the server does not know: a toast, no receipt
        tap = shadowOf(push("REMIT", "EU0000000000", "?").contentIntent).getSavedIntent();
        MainActivity other = MoreKit.mainActivity(tap);
        // An order number the server does not know makes the main screen toast the generic
        // unknown-error text.
        TestServer.waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(EECError.UNKNOWERROR.errMsg, ShadowToast.getTextOfLatestToast());
        // No receipt or other screen is started on that refusal.
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void chatPushOpensTheOfficialGroupAndVoucherPushThePoints() throws Exception {
        // A CHAT push carries no ID, so the tap intent has none either.
        Intent chat = shadowOf(push("CHAT", null, "Index 廣場:本週活動").contentIntent).getSavedIntent();
        MainActivity main = MoreKit.mainActivity(chat);
        TestServer.waitFor("the official group", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ChatRoomActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Intent voucher = shadowOf(push("VOUCHER", "5", "您獲得一張折價券").contentIntent).getSavedIntent();
        // VOUCHER routes without waiting, so the next started activity can be read at once.
        Intent points = shadowOf(MoreKit.mainActivity(voucher)).getNextStartedActivity();
        assertEquals(PVActivity.class.getName(), points.getComponent().getClassName());
        // This route passes a true VOUCHER extra to the points screen.
        assertTrue(points.getBooleanExtra("VOUCHER", false));
    }

    @Test
    public void questionPushOpensTheMainScreenAsItIs() throws Exception {
        Notification note = push("QUESTION", "9", "客服已回覆");
        Context app = RuntimeEnvironment.getApplication();
        // The text is built from two fixed strings, so the push body does not appear in it.
        assertEquals(app.getString(R.string.custom_service_notify_title) + " " + app.getString(R.string.custom_service_question_has_been_reply),
                note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        MainActivity main = MoreKit.mainActivity(shadowOf(note.contentIntent).getSavedIntent());
        // The More item must be found, showing that the main screen came up on its usual tab.
        TestServer.view(main, "id_more_item_eec_cargo");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Hands FCMService a data push (as Firebase does) and returns the notification it posts. */
    private static Notification push(String type, String id, String body) {
        // body is put even when null, while ID is left out when null; the CHAT and no-body cases
        // above rely on both.
        Map<String, String> data = new HashMap<String, String>();
        data.put("TYPE", type);
        data.put("body", body);
        if (id != null) {
            data.put("ID", id);
        }
        // A fresh service is created for each push, and onMessageReceived is called directly as
        // Firebase would.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage("server", data, null));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // All pushes share NOTIFICATION_ID, so this returns the notification of the latest push.
        return shadowOf(manager).getNotification(FCMService.NOTIFICATION_ID);
    }

    /** A remit order of this account, made as the remit screens make one; returns its number. */
    private static String remitOrder() throws Exception {
        CreateRemitOrderRequestParam param = new CreateRemitOrderRequestParam(TransType.BTB, "SITI AMINAH", "BANK BRI", 150, 0, 5000,
                5150, 480.5, 480.5, "1234567890", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "", "", 0,
                MoneySource.Salary, MoneyTarget.FamilySupport, PayeeType.Parent, 0, 0, "");
        // The holder receives either the new order number or an EECError.
        Object answer = TestServer.answer(h -> RemitService.getInstance(RuntimeEnvironment.getApplication()).createRemitOrder(param,
                new RemitDataAgent.CreateRemitOrderCallback() {
                    @Override
                    public void onCreateRemitOrderOK(String orderId, OrderType type) {
                        h.set(orderId);
                    }

                    @Override
                    public void onCreateRemitOrderError(EECError err) {
                        h.set(err);
                    }
                }));
        // On refusal the assertion message carries the server's code and text, so a failure says
        // why.
        assertTrue("remit order refused: " + (answer instanceof EECError ? ((EECError) answer).errCode + " " + ((EECError) answer).errMsg : ""),
                answer instanceof String);
        return (String) answer;
    }
}
