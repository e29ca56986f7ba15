package index.chat.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.remit.money.data.enums.MoneySource;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.data.Paging;
import index.chat.data.profile.UserProfileInfo;
import index.chat.data.remit.OrderType;
import index.chat.data.remit.RemitOrderItem;
import index.chat.data.remit.TransType;
import index.chat.data.voucher.Voucher;
import index.chat.dataAgent.RemitDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.VoucherDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.remit.CreateRemitOrderRequestParam;
import index.chat.service.DataService;
import index.chat.service.RemitService;

/**
 * Plumbing the remit tests share: bounded waits on the paused main looper, views and dialogs, and
 * the app's own calls that read the server's state back (failing the test on an error answer).
 */
final class RemitKit {

    private static final long TIMEOUT_MS = 10000;

    private RemitKit() {
    }

    /** Each test's start: the server, a device id as every device has one, a new account logged in. */
    static void setUp() throws Exception {
        TestServer.setUp();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        TestServer.signUp(TestServer.newAccount(), "pw1234");
    }

    /** Runs the main looper until the condition holds (at most 10 s); fails the test otherwise. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** The activity the screen started for a result, checked for its class and request code. */
    static Intent next(Activity from, Class<?> to, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(from.getClass().getSimpleName() + " started nothing; toast: " + ShadowToast.getTextOfLatestToast()
                + "; dialog: " + dialogText(R.id.id_content_text_view), next);
        assertEquals(to.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    /** Picks a spinner's item, and lets its listener run. */
    static void select(Activity a, int spinnerId, int position) throws Exception {
        ((Spinner) view(a, spinnerId)).setSelection(position);
        settle();
    }

    /** Waits until the activity has started one of this class (others it starts are passed over). */
    static Intent waitForStart(final Activity from, final Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** Runs the looper a short while: layout passes and the listeners they call, answers not otherwise waited for. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        return (T) v;
    }

    static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** The text of a view inside a row or dialog. */
    static String text(View root, int id) {
        TextView v = (TextView) root.findViewById(id);
        assertNotNull("no view " + root.getResources().getResourceEntryName(id), v);
        return v.getText().toString();
    }

    /** The text of the view with this id in the latest dialog, or null when no dialog shows. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView tv = (TextView) dialog.getWindow().getDecorView().findViewById(id);
        return tv == null ? null : tv.getText().toString();
    }

    /** A page of the logged-in account's orders, through RemitService as the history screen asks. */
    static List<RemitOrderItem> history(int page) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        RemitService.getInstance(null).queryRemitOrder(page, new RemitDataAgent.QueryRemitOrderCallback() {
            @Override
            public void onQueryRemitOrderOK(List<RemitOrderItem> orderItemList, Paging paging) {
                result.set(orderItemList);
            }

            @Override
            public void onQueryRemitOrderError(EECError err) {
                result.set(err);
            }
        });
        return answer(result);
    }

    static UserProfileInfo profile() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(RuntimeEnvironment.getApplication()).getUserProfile(new UserDataAgent.GetProfileCallback() {
            @Override
            public void onGetProfileSuccess(UserProfileInfo info) {
                result.set(info);
            }

            @Override
            public void onGetProfileError(EECError err) {
                result.set(err);
            }
        });
        return answer(result);
    }

    static List<Voucher> usefulVouchers() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(RuntimeEnvironment.getApplication()).getSelfUsefulVoucherList(new VoucherDataAgent.GetVoucherUsefulListCallback() {
            @Override
            public void onGetVoucherUsefulListOK(List<Voucher> voucherList) {
                result.set(voucherList);
            }

            @Override
            public void onGetVoucherUsefulListError(EECError eecError) {
                result.set(eecError);
            }
        });
        return answer(result);
    }

    @SuppressWarnings("unchecked")
    private static <T> T answer(AtomicReference<Object> result) throws Exception {
        Object answer = TestServer.await(result);
        assertFalse("error answer: " + answer, answer instanceof EECError);
        return (T) answer;
    }

    /** An order for a bank payee, made as AuthorLetterActivity makes it; its order id. */
    static String createOrder(String payee, int amount) throws Exception {
        return createOrder(payee, amount, 0, Voucher.NONE_VOUCHER);
    }

    /** The same, with points and a voucher taken off. */
    static String createOrder(String payee, int amount, int points, Voucher voucher) throws Exception {
        int discount = points + voucher.price;
        CreateRemitOrderRequestParam param = new CreateRemitOrderRequestParam(TransType.BTB, payee, "BANK MANDIRI", 150, discount,
                amount, amount + 150 - discount, 480, amount * 480, "1370012345678", Bitmap.createBitmap(40, 20, Bitmap.Config.RGB_565),
                null, null, points, MoneySource.Salary, MoneyTarget.FamilySupport, PayeeType.Parent, voucher.voucherId, voucher.price, "");
        final AtomicReference<Object> result = new AtomicReference<Object>();
        RemitService.getInstance(null).createRemitOrder(param, new RemitDataAgent.CreateRemitOrderCallback() {
            @Override
            public void onCreateRemitOrderOK(String orderId, OrderType type) {
                result.set(orderId);
            }

            @Override
            public void onCreateRemitOrderError(EECError err) {
                result.set(err);
            }
        });
        return answer(result);
    }

    /** One order, as MainFragment asks for it when a REMIT notification is opened. */
    static RemitOrderItem order(String orderId) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        RemitService.getInstance(null).querySingleRemitOrder(orderId, new RemitDataAgent.QuerySingleRemitOrderCallback() {
            @Override
            public void onQuerySingleRemitOrderOK(RemitOrderItem orderItem) {
                result.set(orderItem);
            }

            @Override
            public void onQuerySingleRemitOrderError(EECError err) {
                result.set(err);
            }
        });
        return answer(result);
    }
}
