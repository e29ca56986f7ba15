/*
 * Turns the app's callback-style service calls into plain returning methods for the remit tests.
 * history, usefulVouchers and createOrder each give TestServer.successfulAnswer a lambda that
 * starts one call, and both arms of its callback put into the same holder: the result on success,
 * the EECError on failure. select works on the screen instead, setting a spinner and then idling.
 * Every helper is static, and the class keeps no state and cannot be instantiated.
 */
package index.chat.remit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Spinner;

import java.util.List;

import index.chat.TestServer;
import index.chat.activity.remit.money.data.enums.MoneySource;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.data.Paging;
import index.chat.data.remit.OrderType;
import index.chat.data.remit.RemitOrderItem;
import index.chat.data.remit.TransType;
import index.chat.data.voucher.Voucher;
import index.chat.dataAgent.RemitDataAgent;
import index.chat.dataAgent.VoucherDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.remit.CreateRemitOrderRequestParam;
import index.chat.service.DataService;
import index.chat.service.RemitService;

/**
 * Plumbing the remit tests share: spinners, and the app's own calls that make orders or read the server's state back
 * (failing the test on an error answer).
 */
final class RemitKit {

    private RemitKit() {
    }

    /** Picks a spinner's item, and lets its listener run. */
    static void select(Activity a, int spinnerId, int position) throws Exception {
        ((Spinner) TestServer.view(a, spinnerId)).setSelection(position);
        // The 300 passed to TestServer.idle gives the spinner's selection listener time to run
        // before the caller looks at the screen.
        TestServer.idle(300);
    }

    /** A page of the logged-in account's orders, through RemitService as the history screen asks. */
    static List<RemitOrderItem> history(int page) throws Exception {
        return TestServer.successfulAnswer(holder -> RemitService.getInstance(null).queryRemitOrder(page,
                new RemitDataAgent.QueryRemitOrderCallback() {
                    @Override
                    public void onQueryRemitOrderOK(List<RemitOrderItem> orderItemList, Paging paging) {
                        // The Paging the callback also receives is dropped; only the page's item
                        // list comes back.
                        holder.set(orderItemList);
                    }

                    @Override
                    public void onQueryRemitOrderError(EECError err) {
                        holder.set(err);
                    }
                }));
    }

    /**
     * The vouchers DataService reports as usable for the signed-in account, unfiltered and in the
     * callback's order.
     */
    static List<Voucher> usefulVouchers() throws Exception {
        return TestServer.successfulAnswer(holder -> DataService.getInstance(null).getSelfUsefulVoucherList(
                new VoucherDataAgent.GetVoucherUsefulListCallback() {
                    @Override
                    public void onGetVoucherUsefulListOK(List<Voucher> voucherList) {
                        holder.set(voucherList);
                    }

                    @Override
                    public void onGetVoucherUsefulListError(EECError eecError) {
                        holder.set(eecError);
                    }
                }));
    }

    /** An order for a bank payee, made as AuthorLetterActivity makes it; its order id. */
    static String createOrder(String payee, int amount) throws Exception {
        // With no points and Voucher.NONE_VOUCHER, discount is just that voucher's price.
        return createOrder(payee, amount, 0, Voucher.NONE_VOUCHER);
    }

    /** The same, with points and a voucher taken off. */
    static String createOrder(String payee, int amount, int points, Voucher voucher) throws Exception {
        // Example: points 20 and a voucher priced 30 give discount 50. With amount 100, the
        // seventh argument is 100 + 150 - 50 = 200 and the ninth is 100 * 480 = 48000. That
        // product is int arithmetic, so an amount above 4,473,924 wraps past the int range.
        int discount = points + voucher.price;
        // Apart from payee, amounts, points and voucher, every field is fixed: a BTB transfer, one
        // account number, a new 40 by 20 RGB_565 bitmap, and Salary, FamilySupport and Parent as
        // source, target and payee type.
        CreateRemitOrderRequestParam param = new CreateRemitOrderRequestParam(TransType.BTB, payee, "BANK MANDIRI", 150, discount,
                amount, amount + 150 - discount, 480, amount * 480, "1370012345678", Bitmap.createBitmap(40, 20, Bitmap.Config.RGB_565),
                null, null, points, MoneySource.Salary, MoneyTarget.FamilySupport, PayeeType.Parent, voucher.voucherId, voucher.price, "");
        return TestServer.successfulAnswer(holder -> RemitService.getInstance(null).createRemitOrder(param,
                new RemitDataAgent.CreateRemitOrderCallback() {
                    @Override
                    public void onCreateRemitOrderOK(String orderId, OrderType type) {
                        // Only the order id is returned; the OrderType is ignored.
                        holder.set(orderId);
                    }

                    @Override
                    public void onCreateRemitOrderError(EECError err) {
                        holder.set(err);
                    }
                }));
    }
}
