/*
 * Part of the stand-in for the app's server (which cannot be had here): the remit API ("<name>.api",
 * multipart, answered as {statusCode, statusMsg, response_text}) and remit/createOrderIndex, which the
 * app sends to the main API. Exchange rate, fees, banks and known bank accounts come from content.json;
 * orders are kept per remit UUID. One method per call.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Db.User;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Handler;
import stubserver.StubServer.Req;

class RemitApi {

    private static final int PAGE_ITEMS = 10;
    private static final long PAY_WITHIN = 3 * Db.DAY;

    private final Db mDb;
    private final Map<String, List<JSONObject>> mOrders = new HashMap<String, List<JSONObject>>();

    RemitApi(Db db) {
        mDb = db;
    }

    void register(Map<String, Handler> r) {
        r.put("remit/queryER.api", this::queryER);
        r.put("remit/queryServiceFeeV2.api", this::queryServiceFee);
        r.put("remit/queryBankList.api", req -> mDb.mContent.getJSONArray("banks"));
        r.put("remit/verifyBankAccount.api", this::verifyBankAccount);
        r.put("remit/queryRemitOrder.api", this::queryRemitOrder);
        r.put("remit/createOrderIndex", this::createOrderIndex);
    }

    private Object queryER(Req r) throws Exception {
        return new JSONArray().put(new JSONObject().put("exchange_rate", mDb.mContent.getInt("exchangeRate")));
    }

    /** The fee of the first step of the trans_type's table whose "upTo" covers the amount (0 = any). */
    private Object queryServiceFee(Req r) throws Exception {
        int amount = r.num("amount");
        JSONArray steps = mDb.mContent.getJSONObject("serviceFee").getJSONArray(r.need("trans_type"));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.getInt("upTo") == 0 || amount <= step.getInt("upTo")) {
                return new JSONObject().put("service_fee", step.getInt("fee"));
            }
        }
        throw new ApiError(2, "amount too large");
    }

    /** A bank not in the list is refused (statusCode 2); an unknown account has an empty name. */
    private Object verifyBankAccount(Req r) throws Exception {
        String bank = r.need("bank_name"), account = r.need("bank_account").trim();
        JSONArray banks = mDb.mContent.getJSONArray("banks");
        boolean known = false;
        for (int i = 0; i < banks.length(); i++) {
            known |= banks.getString(i).equals(bank);
        }
        if (!known) {
            throw new ApiError(2, "bank not supported: " + bank);
        }
        String name = "";
        JSONArray accounts = mDb.mContent.getJSONArray("bankAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("bank_name").equals(bank) && a.getString("bank_account").equals(account)) {
                name = a.getString("bank_account_name");
            }
        }
        return new JSONObject().put("bank_account_name", name);
    }

    /** uuid + euso_order: that order; uuid + page: a page of the orders, the latest first, with "paging". */
    private Object queryRemitOrder(Req r) throws Exception {
        List<JSONObject> orders = mOrders.get(r.str("uuid", ""));
        orders = orders == null ? new ArrayList<JSONObject>() : orders;
        String id = r.str("euso_order");
        JSONArray result = new JSONArray();
        if (id != null) {
            for (JSONObject o : orders) {
                if (o.getString("euso_order").equals(id)) {
                    result.put(o);
                }
            }
            return result;
        }
        // the paged answer has "paging" beside response_text, so it gives the whole envelope
        int page = Math.max(1, r.num("page", 1));
        return new JSONObject().put("response_text", UserApi.page(orders, (page - 1) * PAGE_ITEMS, PAGE_ITEMS))
                .put("paging", new JSONObject().put("page", page).put("pageItems", PAGE_ITEMS).put("items", orders.size())
                        .put("pageNumbers", (orders.size() + PAGE_ITEMS - 1) / PAGE_ITEMS));
    }

    /**
     * Main API (TOKEN, ERR envelope). Makes an order waiting for payment at a convenience store, spends
     * the voucher (VOUCHERID) and the points (red_point_discount) it names.
     */
    private Object createOrderIndex(Req r) throws Exception {
        User me = mDb.me(r);
        int voucherId = r.num("VOUCHERID", 0), points = r.num("red_point_discount", 0);
        Db.Voucher voucher = null;
        for (Db.Voucher v : mDb.mVouchers) {
            if (v.id == voucherId && v.userId == me.id && !v.used && v.end > System.currentTimeMillis()) {
                voucher = v;
            }
        }
        if (voucherId > 0 && voucher == null) {
            throw new ApiError(10001, "voucher code is not exist");
        }
        if (points > me.points) {
            throw new ApiError(400, "not enough points");
        }
        long now = System.currentTimeMillis();
        int seq = mDb.nextId("remit");
        String orderId = "EU" + Db.format(now, "yyyyMMdd", "Asia/Taipei") + String.format("%05d", seq);
        String payment = r.str("payment_type", "CVS");
        JSONObject ecPay = new JSONObject().put("paymentType", payment).put("merchantTradeNo", orderId)
                .put("expireDate", Db.format(now + PAY_WITHIN, "yyyy/MM/dd HH:mm", "Asia/Taipei"));
        if (payment.equals("BARCODE")) {
            ecPay.put("barcode1", Db.format(now + PAY_WITHIN, "yyMMdd", "Asia/Taipei") + "637")
                    .put("barcode2", String.format("%016d", seq)).put("barcode3", String.format("%015d", r.num("total_amount")));
        } else {
            ecPay.put("paymentNo", "LLL" + String.format("%011d", seq))
                    .put("paymentURLs", new JSONObject().put("iBon", mDb.mBase + "static/pay_ibon.html")
                            .put("Family", mDb.mBase + "static/pay_family.html").put("Hilife", mDb.mBase + "static/pay_hilife.html"));
        }
        JSONObject order = new JSONObject().put("euso_order", orderId).put("pay", "0").put("status", "1")
                .put("trans_type", r.need("trans_type")).put("total_amount", r.need("total_amount"))
                .put("recipinent_name", r.need("recipinent_name")).put("bank_name", r.str("bank_name", ""))
                .put("bank_branch", r.str("bank_branch", "")).put("bank_account", r.str("bank_account", ""))
                .put("create_time", Db.format(now, "yyyy-MM-dd HH:mm", "Asia/Taipei")).put("amount", r.need("amount"))
                .put("service_fee", r.need("service_fee")).put("trans_remark", "")
                .put("ecPayOrderList", new JSONArray().put(ecPay));
        if (voucher != null) {
            voucher.used = true;
        }
        if (points > 0) {
            mDb.addPoints(me, -points, "匯款折抵 " + orderId);
        }
        mDb.keep(r.file("sign_image_file"));
        List<JSONObject> orders = mOrders.get(me.remitUuid);
        if (orders == null) {
            orders = new ArrayList<JSONObject>();
            mOrders.put(me.remitUuid, orders);
        }
        orders.add(0, order);
        return new JSONObject().put("REMITUUID", me.remitUuid).put("REMITORDIERID", orderId).put("REMITSTATUS", "1");
    }
}
