/*
 * Wraps the remittance back end's HTTP calls (exchange rate, service fee, bank list, order
 * creation, order history, single-order lookup and bank-account verification) as methods that
 * return at once and report later through per-call callback interfaces. Each public method creates
 * a small task whose start() resolves the endpoint URL, builds a Volley request and adds it to the
 * inherited mRequestQueue. Every request extends BaseRemitQuest, which posts a multipart form
 * built lazily by the subclass's addEntity and parses the reply as a JSONObject. The task
 * listeners then read fields from response_text or from top-level keys, and turn network, parse
 * and missing-field failures into EECError values. A successful order creation stores the returned
 * remit UUID in PreferenceMgr, and both order queries send whatever UUID is stored there.
 */
package index.chat.dataAgent;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import index.chat.R;
import index.chat.base.PreferenceMgr;
import index.chat.data.Paging;
import index.chat.data.remit.OrderType;
import index.chat.data.remit.RemitOrderItem;
import index.chat.data.remit.TransType;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.remit.CreateRemitOrderRequestParam;
import index.chat.dataAgent.core.requestParam.remit.QueryFeeRequestParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemitDataAgent extends BaseDataAgent{

    /**
     * Endpoint names passed to DataConstants; all of them except apiName_createOrder are resolved
     * with genRemitUrl, while the order-creation path is resolved with genUrl instead.
     */
    private final static String apiName_queryER = "queryER.api";    // 匯率查詢
    private final static String apiName_queryServiceFeev2 = "queryServiceFeeV2.api";    // 手續費
    private final static String apiName_queryBankList = "queryBankList.api";    // 銀行列表查詢
    /**
     * Shared by the paged history query and the single-order query; the two requests differ only
     * in whether they add a page field or a euso_order field.
     */
    private final static String apiName_queryOrder = "queryRemitOrder.api";   // 歷史訂單查詢
    private final static String apiName_createOrder = "remit/createOrderIndex"; // 建立訂單
    private final static String apiName_verify_bank_account = "verifyBankAccount.api";  // 收款帳戶查詢

    public RemitDataAgent(Context context, ITokenExpireListener listener) {
        super(context, listener);
    }

    /**
     * Returns immediately; the rate arrives later through QueryERCallback once the queued request
     * completes or fails.
     */
    public void queryER(QueryERCallback callback) {
        new QueryERTask(callback).start();
    }

    /**
     * The param's fields are read only when Volley first builds the request body, which happens
     * after this call returns.
     */
    public void queryFee(QueryFeeRequestParam param, QueryFeeCallback callback) {
        new QueryFeeTask(param, callback).start();

    }

    /**
     * Returns immediately; the list of bank names arrives through QueryBankListCallback.
     */
    public void queryBankList(QueryBankListCallback callback) {
        new QueryBankListTask(callback).start();
    }

    /**
     * The param must carry non-null signImage, transType, moneySource, moneyTarget and payeeType,
     * because the body builder dereferences each of them. On success the returned remit UUID is
     * saved to PreferenceMgr.
     */
    public void createRemitOrder(CreateRemitOrderRequestParam param, CreateRemitOrderCallback callback) {
        new CreateRemitOrderTask(param, callback).start();
    }

    /**
     * page is sent as its decimal string in the page form field, and the sender is identified by
     * the remit UUID read from PreferenceMgr when the body is built.
     */
    public void queryRemitOrder(int page, QueryRemitOrderCallback callback) {
        new QueryOrderTask(page, callback).start();
    }


    /**
     * orderId is sent as euso_order to the same endpoint as the history query, and only the first
     * returned order is delivered.
     */
    public void querySingleRemitOrder(String orderId, QuerySingleRemitOrderCallback callback) {
        new QuerySingleOrderTask(orderId, callback).start();
    }

    /**
     * Both inputs are echoed back in either callback, so a caller verifying several accounts can
     * tell which result belongs to which input.
     */
    public void verifyBankAccount(String bankName, String bankAccount, VerifyBankAccountCallback callback) {
        new VerifyBankAccountTask(bankName, bankAccount, callback).start();
    }

    /**
     * One instance per request; it only holds the callback until start() wires it into the
     * response listeners.
     */
    private class QueryERTask {
        private QueryERCallback callback;

        public QueryERTask(QueryERCallback callback) {
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genRemitUrl(apiName_queryER);

            QueryERRequest request = new QueryERRequest(
                    Request.Method.POST, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("QueryERTask", "onResponse response = " + response);
                            try {
                                EECError err = EECError.genErrorFromRemit(response);
                                // getJSONArray throws JSONException when response_text is missing
                                // or is not an array, and the catch below reports that as
                                // UNKNOWERROR.
                                JSONArray ja = response.getJSONArray("response_text");

                                if(ja != null && ja.length() > 0) {
                                    // Only the first element is read. getInt truncates a
                                    // fractional value, so a rate sent as 30.5 is delivered as 30,
                                    // and a missing exchange_rate key throws and becomes
                                    // UNKNOWERROR.
                                    JSONObject obj = ja.getJSONObject(0);
                                    int exchange_rate = obj.getInt("exchange_rate");
                                    callback.onQueryERResult(exchange_rate);
                                }
                                else {
                                    // An empty array is treated as a failure rather than as a zero
                                    // rate.
                                    callback.onQueryERError(EECError.UNKNOWERROR);
                                }
                            }
                            catch(JSONException e) {
                                callback.onQueryERError(EECError.UNKNOWERROR);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Transport failures, non-success HTTP statuses and ParseErrors raised
                            // by parseNetworkResponse all arrive here. They are wrapped with the
                            // fixed code 9999 and the Volley error message.
                            callback.onQueryERError(new EECError(9999, error.getMessage()));
                        }
                    });

            // Adding the request to the queue is what sends it; the listeners above run when the
            // queue delivers the outcome.
            mRequestQueue.add(request);
        }
    }

    /**
     * Results of queryER; onQueryERResult receives the rate from the first array entry as an int.
     */
    public interface QueryERCallback {
        public void onQueryERResult(int exchangeRate);
        public void onQueryERError(EECError err);
    }

    /**
     * Keeps the fee parameters and callback together until start() hands them to QueryFeeRequest.
     */
    private class QueryFeeTask{
        private QueryFeeCallback callback;
        private QueryFeeRequestParam requestParam;

        public QueryFeeTask(QueryFeeRequestParam requestParam, QueryFeeCallback callback) {
            this.requestParam = requestParam;

            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genRemitUrl(apiName_queryServiceFeev2);

            QueryFeeRequest request = new QueryFeeRequest(
                    Request.Method.POST, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("QueryERTask", "onResponse response = " + response);
                            try {
                                EECError err = EECError.genErrorFromRemit(response);

                                // Unlike the rate and bank-list replies, response_text here is a
                                // single object. An array or a missing key makes getJSONObject
                                // throw, which is reported as UNKNOWERROR.
                                JSONObject responseObj = response.getJSONObject("response_text");

                                if(responseObj != null) {
                                    // service_fee is truncated to an int in the same way as the
                                    // exchange rate, so 15.9 would arrive as 15.
                                    int serviceFee = responseObj.getInt("service_fee");
                                    callback.onQueryFeeResult(serviceFee);
                                }
                                else {
                                    callback.onQueryFeeError(EECError.UNKNOWERROR);
                                }
                            }
                            catch(JSONException e) {
                                callback.onQueryFeeError(EECError.UNKNOWERROR);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onQueryFeeError(new EECError(9999, error.getMessage()));
                        }
                    },requestParam);

            mRequestQueue.add(request);
        }

    }

    /**
     * Results of queryFee; the fee is the service_fee integer taken from the response object.
     */
    public interface QueryFeeCallback {
        public void onQueryFeeResult(int serviceFee);
        public void onQueryFeeError(EECError err);
    }

    /**
     * Holds only the callback; the bank-list request needs no caller input beyond the resource
     * identifiers.
     */
    private class QueryBankListTask {
        private QueryBankListCallback callback;

        public QueryBankListTask(QueryBankListCallback callback) {
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genRemitUrl(apiName_queryBankList);

            QueryBankListRequest request = new QueryBankListRequest(
                    Request.Method.POST, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("QueryERTask", "onResponse response = " + response);
                            try {
                                EECError err = EECError.genErrorFromRemit(response);
                                JSONArray ja = response.getJSONArray("response_text");

                                if(ja != null) {
                                    // An empty array produces an empty list that is delivered as
                                    // success, not as an error, so callers must handle a
                                    // zero-length list.
                                    List<String> bankList = new ArrayList<>();

                                    for(int i=0; i<ja.length(); i++) {
                                        // getString turns a non-string element into its text form,
                                        // so every entry becomes a name string, kept in the
                                        // server's order.
                                        String bankName = ja.getString(i);
                                        bankList.add(bankName);
                                    }

                                    callback.onQueryBankListResult(bankList);
                                }
                                else {
                                    callback.onQueryBankListError(EECError.UNKNOWERROR);
                                }
                            }
                            catch(JSONException e) {
                                callback.onQueryBankListError(EECError.UNKNOWERROR);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onQueryBankListError(new EECError(9999, error.getMessage()));
                        }
                    });

            mRequestQueue.add(request);
        }

    }

    /**
     * Results of queryBankList; on success the list may be empty.
     */
    public interface QueryBankListCallback {
        public void onQueryBankListResult(List<String> bankList);
        public void onQueryBankListError(EECError err);
    }

    /**
     * Carries the full order parameters, including the signature bitmap, to
     * CreateRemitOrderRequest.
     */
    private class CreateRemitOrderTask {
        private CreateRemitOrderCallback callback;
        private CreateRemitOrderRequestParam requestParam;

        public CreateRemitOrderTask(CreateRemitOrderRequestParam requestParam, CreateRemitOrderCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start() {
            // This endpoint is resolved with genUrl, and its reply carries REMITUUID,
            // REMITORDIERID and REMITSTATUS as top-level keys rather than inside response_text.
            String url = DataConstants.genUrl(apiName_createOrder);


            CreateRemitOrderRequest request = new CreateRemitOrderRequest(
                    Request.Method.POST, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("CreateRemitOrderTask", "onResponse response = " + response);
                            try {
                                // Here the error object decides the branch: genError is used
                                // instead of genErrorFromRemit, and a non-null result goes
                                // straight to the callback.
                                EECError err = EECError.genError(response);

                                if(err == null) {
                                    // The UUID is written to preferences before the other keys are
                                    // read. If REMITORDIERID or REMITSTATUS is then missing, the
                                    // callback gets UNKNOWERROR while the new UUID stays stored
                                    // for later order queries.
                                    String remitUUID = response.getString("REMITUUID");
                                    PreferenceMgr.getInstance(mContext).setRemitUUID(remitUUID);

                                    String orderId = response.getString("REMITORDIERID");

                                    String remitStatusStr = response.getString("REMITSTATUS");
                                    // The raw status string is mapped through
                                    // OrderType.getNoPayFromValue before it reaches the caller.
                                    OrderType remitStatus = OrderType.getNoPayFromValue(remitStatusStr);

                                    callback.onCreateRemitOrderOK(orderId, remitStatus);
                                }
                                else {
                                    callback.onCreateRemitOrderError(err);
                                }
                            }
                            catch(JSONException e) {
                                callback.onCreateRemitOrderError(EECError.UNKNOWERROR);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onCreateRemitOrderError(new EECError(9999, error.getMessage()));
                        }
                    },requestParam);

            mRequestQueue.add(request);
        }
    }

    /**
     * Results of createRemitOrder; type is the OrderType mapped from REMITSTATUS.
     */
    public interface CreateRemitOrderCallback {
        public void onCreateRemitOrderOK(String orderId, OrderType type);
        public void onCreateRemitOrderError(EECError err);
    }

    /**
     * Holds the requested page number alongside the callback for QueryPaggingOrderRequest.
     */
    private class QueryOrderTask {
        private QueryRemitOrderCallback callback;
        private int page;

        public QueryOrderTask(int page, QueryRemitOrderCallback callback) {
            this.callback = callback;
            this.page = page;
        }

        protected void start() {
            String url = DataConstants.genRemitUrl(apiName_queryOrder);


            QueryPaggingOrderRequest request = new QueryPaggingOrderRequest(
                    Request.Method.POST, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("QueryOrderTask", "onResponse response = " + response);
                            try {
                                EECError err = EECError.genErrorFromRemit(response);
                                JSONArray ja = response.getJSONArray("response_text");

                                // Defaults to an empty Paging, so the OK callback receives a
                                // non-null object even when the reply has no paging key.
                                Paging paging = new Paging();
                                if(response.has("paging")) {
                                    JSONObject objPaging = response.getJSONObject("paging");
                                    paging = new Paging(objPaging);
                                }

                                if(ja != null) {
                                    List<RemitOrderItem> orderItemList = new ArrayList<>();

                                    for(int i=0; i<ja.length(); i++) {
                                        // A non-object element makes getJSONObject throw. The
                                        // whole page is then reported as UNKNOWERROR rather than
                                        // delivering the items parsed so far.
                                        JSONObject objOrderItem = ja.getJSONObject(i);
                                        RemitOrderItem orderItem = new RemitOrderItem(objOrderItem);
                                        orderItemList.add(orderItem);
                                    }


                                    // Items keep the server's array order; an empty array is
                                    // delivered as an empty list together with its paging.
                                    callback.onQueryRemitOrderOK(orderItemList, paging);
                                }
                                else {
                                    callback.onQueryRemitOrderError(EECError.UNKNOWERROR);
                                }
                            }
                            catch(JSONException e) {
                                callback.onQueryRemitOrderError(EECError.UNKNOWERROR);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onQueryRemitOrderError(new EECError(9999, error.getMessage()));
                        }
                    },page);

            mRequestQueue.add(request);
        }
    }

    /**
     * Results of queryRemitOrder; paging is non-null on the success path.
     */
    public interface QueryRemitOrderCallback {
        public void onQueryRemitOrderOK(List<RemitOrderItem> orderItemList, Paging paging);
        public void onQueryRemitOrderError(EECError err);
    }


    /**
     * Holds the order id that QuerySingleOrderRequest sends as euso_order.
     */
    private class QuerySingleOrderTask {
        private QuerySingleRemitOrderCallback callback;
        private String orderId;

        public QuerySingleOrderTask(String orderId, QuerySingleRemitOrderCallback callback) {
            this.orderId = orderId;
            this.callback = callback;
        }

        protected void start() {
            // Uses the same endpoint as the history query; the request subclass adds euso_order
            // instead of page.
            String url = DataConstants.genRemitUrl(apiName_queryOrder);


            QuerySingleOrderRequest request = new QuerySingleOrderRequest(
                    Request.Method.POST, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("QuerySingleOrderTask", "onResponse response = " + response);
                            try {
                                EECError err = EECError.genErrorFromRemit(response);
                                JSONArray ja = response.getJSONArray("response_text");


                                // An empty array means no order matched and is reported as
                                // UNKNOWERROR; any elements after the first are ignored.
                                if(ja != null && ja.length() != 0) {
                                    JSONObject objOrderItem= ja.getJSONObject(0);
                                    RemitOrderItem orderItem = new RemitOrderItem(objOrderItem);
                                    callback.onQuerySingleRemitOrderOK(orderItem);
                                }
                                else {
                                    callback.onQuerySingleRemitOrderError(EECError.UNKNOWERROR);
                                }
                            }
                            catch(JSONException e) {
                                callback.onQuerySingleRemitOrderError(EECError.UNKNOWERROR);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onQuerySingleRemitOrderError(new EECError(9999, error.getMessage()));
                        }
                    },orderId);

            mRequestQueue.add(request);
        }
    }

    /**
     * Results of querySingleRemitOrder; only the first item from the reply is passed.
     */
    public interface QuerySingleRemitOrderCallback {
        public void onQuerySingleRemitOrderOK(RemitOrderItem orderItem);
        public void onQuerySingleRemitOrderError(EECError err);
    }

    /**
     * Keeps the queried bank name and account so that both callback paths can return them with the
     * result.
     */
    private class VerifyBankAccountTask {
        VerifyBankAccountCallback callback;
        String bankName;
        String bankAccount;

        public VerifyBankAccountTask(String bankName, String bankAccount, VerifyBankAccountCallback callback){
            this.bankName = bankName;
            this.bankAccount = bankAccount;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genRemitUrl(apiName_verify_bank_account);


            VerifyBankAccountRequest request = new VerifyBankAccountRequest(
                    Request.Method.POST, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("VerifyBankAccountTask", "onResponse response = " + response);
                            try {
                                EECError err = EECError.genErrorFromRemit(response);

                                // A server-reported error takes priority; response_text is read
                                // only when genErrorFromRemit returns null.
                                if(err == null) {
                                    JSONObject obj = response.getJSONObject("response_text");
                                    // getString throws on a missing bank_account_name key, which
                                    // gives UNKNOWERROR instead of BANK_ACCOUNT_NOT_FIND.
                                    String bankAccountName = obj.getString("bank_account_name");

                                    // An empty account name means the account was not found; any
                                    // non-empty name counts as verified and is passed to the
                                    // caller.
                                    if(bankAccountName.equals("")) {
                                        callback.onVerifyBankAccountError(bankName,bankAccount,EECError.BANK_ACCOUNT_NOT_FIND);
                                    }
                                    else {
                                        callback.onVerifyBankAccountOK(bankName,bankAccount, bankAccountName);
                                    }
                                }
                                else {
                                    callback.onVerifyBankAccountError(bankName,bankAccount,err);
                                }
                            }
                            catch(JSONException e) {
                                Log.d("VerifyBankAccountTask", "onResponse JSONException = " + e);
                                callback.onVerifyBankAccountError(bankName,bankAccount,EECError.UNKNOWERROR);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("VerifyBankAccountTask", "onResponse onErrorResponse = " + error);
                            callback.onVerifyBankAccountError(bankName,bankAccount,new EECError(9999, error.getMessage()));
                        }
                    }
                    ,bankName, bankAccount);

            mRequestQueue.add(request);
        }
    }

    /**
     * Results of verifyBankAccount; both methods receive the bank name and account that were
     * checked.
     */
    public interface VerifyBankAccountCallback {
        public void onVerifyBankAccountOK(String bankName, String bankAccount, String bankAccountName);
        public void onVerifyBankAccountError(String bankName, String bankAccount,EECError err);
    }



    /**
     * Base Volley request that posts a multipart form and parses the reply as a JSONObject;
     * subclasses contribute only their form fields through addEntity.
     */
    private abstract class BaseRemitQuest extends Request<JSONObject> {
        /**
         * Held here because Volley's Request base keeps only the error listener; deliverResponse
         * forwards successful results to this one.
         */
        private Response.Listener mListener;
        /**
         * Cached entity, so the content type and the body come from one builder and share one
         * multipart boundary.
         */
        private HttpEntity mHttpEntity;

        /**
         * Runs at most once per request, on first access to the body or its content type, so
         * subclass fields such as requestParam are already assigned when it reads them.
         */
        protected abstract void addEntity(MultipartEntityBuilder builder);

        public BaseRemitQuest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mListener = listener;
        }



        private HttpEntity buildCreateArticleEntity() {
            return buildMultipartEntity();
        }

        private HttpEntity buildMultipartEntity() {


            final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // STRICT mode formats part headers by the MIME multipart rules rather than in the
            // browser-compatible form.
            builder.setMode(HttpMultipartMode.STRICT);


            addEntity(builder);


            return builder.build();
        }

        /**
         * Lazy initialiser. If the entity were built in the constructor, addEntity would run
         * before subclass constructors assign their fields and would read nulls.
         */
        private HttpEntity getHttpEntity() {
            if (mHttpEntity == null) {
                mHttpEntity = buildCreateArticleEntity();
            }
            return mHttpEntity;
        }

        @Override
        public String getBodyContentType() {
            // The Content-Type value contains the generated boundary, which is why it must come
            // from the same cached entity that getBody writes.
            return getHttpEntity().getContentType().getValue();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try {
                // The whole entity is written into memory at once. On IOException only a log line
                // is produced, and whatever bytes were already written are sent.
                getHttpEntity().writeTo(bos);
            } catch (IOException e) {
                Log.e("test", "e:" + e.getMessage());
            }

            return bos.toByteArray();
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset named in the Content-Type header; HttpHeaderParser
                // falls back to ISO-8859-1 when the header names none.
                String jsonStr = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                return Response.success(
                        new JSONObject(jsonStr),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // A body that is not valid JSON, including an empty body, becomes a ParseError.
                // Volley routes it to the error listener, so the callback sees code 9999.
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // Reached only after a successful parse; every failure goes through the error listener
            // instead.
            mListener.onResponse(response);
        }
    }

    /**
     * Sends only the company and apid identifiers read from string resources.
     */
    private class QueryERRequest extends BaseRemitQuest{
        public QueryERRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        @Override
        protected void addEntity(MultipartEntityBuilder builder) {

            builder.addTextBody("company", mContext.getResources().getString(R.string.remit_company));
            builder.addTextBody("apid", mContext.getResources().getString(R.string.remit_apid));
        }

    }

    /**
     * Adds the trans type, amount and bank name to the common identifiers; requestParam.transType
     * must be non-null when the body is built.
     */
    private class QueryFeeRequest extends BaseRemitQuest{
        private QueryFeeRequestParam requestParam;

        public QueryFeeRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, QueryFeeRequestParam requestParam) {
            super(method, url, listener, errorListener);

            this.requestParam = requestParam;
        }

        @Override
        protected void addEntity(MultipartEntityBuilder builder) {
            builder.addTextBody("company", mContext.getResources().getString(R.string.remit_company));
            builder.addTextBody("apid", mContext.getResources().getString(R.string.remit_apid));
            builder.addTextBody("trans_type", requestParam.transType.getValue());
            // Numeric values go out as their Java string form through concatenation with an empty
            // string.
            builder.addTextBody("amount", ""+requestParam.amount);
            builder.addTextBody("bank_name", requestParam.bankName);
        }

    }

    /**
     * Sends the same two identifier fields as the rate query, with nothing else.
     */
    private class QueryBankListRequest extends BaseRemitQuest{

        public QueryBankListRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        @Override
        protected void addEntity(MultipartEntityBuilder builder) {
            builder.addTextBody("company", mContext.getResources().getString(R.string.remit_company));
            builder.addTextBody("apid", mContext.getResources().getString(R.string.remit_apid));

        }

    }

    private class CreateRemitOrderRequest extends BaseRemitQuest{
        private CreateRemitOrderRequestParam requestParam;

        public CreateRemitOrderRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, CreateRemitOrderRequestParam requestParam) {

            super(method, url, listener, errorListener);
            this.requestParam = requestParam;
            // 30-second timeout, zero retries and a backoff multiplier of 1, so a slow order
            // creation is reported through the error listener after 30 s instead of being posted a
            // second time.
            setRetryPolicy( new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(30), 0, 1f));
        }

        @Override
        protected void addEntity(MultipartEntityBuilder builder) {
            ContentResolver cr = mContext.getContentResolver();
            // ANDROID_ID is read when the body is built and sent as device_id.
            String deviceId = Settings.Secure.getString(cr,Settings.Secure.ANDROID_ID);

            // The session token is taken from PreferenceMgr at body-build time, not when the
            // request is created.
            builder.addTextBody("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            builder.addTextBody("company", mContext.getResources().getString(R.string.remit_company));
            builder.addTextBody("apid", mContext.getResources().getString(R.string.remit_apid));
            builder.addTextBody("device_id", deviceId);
            builder.addTextBody("lang", "zh_TW");
            builder.addTextBody("sender_country", mContext.getResources().getString(R.string.remit_country));
            builder.addTextBody("recipinent_name", requestParam.payeeName);
            // Fees, amounts, rates and points are all sent as their Java string form.
            builder.addTextBody("service_fee", ""+requestParam.serivceFee);
            builder.addTextBody("discount_fee", ""+requestParam.discountFee);
            builder.addTextBody("amount", ""+requestParam.amount);
            builder.addTextBody("total_amount", ""+requestParam.totalAmount);
            builder.addTextBody("exchange_rate_flag", mContext.getResources().getString(R.string.remit_dollar));
            builder.addTextBody("exchange_rate", ""+requestParam.exchangeRate);
            builder.addTextBody("referenceER", ""+requestParam.referenceER);
            builder.addTextBody("payment_type", "CVS");
            builder.addTextBody("sender_source_of_income", requestParam.moneySource.getValue());
            builder.addTextBody("sender_remittance_purpose", requestParam.moneyTarget.getValue());
            builder.addTextBody("recipinent_relationship", requestParam.payeeType.getValue());
            builder.addTextBody("red_point_discount", ""+requestParam.point);
            builder.addTextBody("recipinent_birthday_note", requestParam.payeeBirthday);

            builder.addTextBody("trans_type", requestParam.transType.getValue());

            // BTB sends the chosen bank and account with an empty branch. PIN sends fixed bank
            // name and branch strings plus the recipient's phone and ID. Any other transType adds
            // neither block, only the trans_type value above.
            if(requestParam.transType == TransType.BTB) {
                builder.addTextBody("bank_name", requestParam.bankName);
                builder.addTextBody("bank_branch", "");
                builder.addTextBody("bank_account", requestParam.bankAccount);
            }
            else if(requestParam.transType == TransType.PIN){
                builder.addTextBody("bank_name","WESEL PIN");
                builder.addTextBody("bank_branch", "WESEL PIN");
                builder.addTextBody("recipinent_tel", requestParam.recTel);
                builder.addTextBody("recipinent_personal_id", requestParam.recId);
            }

            // Voucher fields are sent with every order, whatever the trans type.
            builder.addTextBody("VOUCHERID", ""+requestParam.voucherId);
            builder.addTextBody("PRICE", ""+requestParam.voucherValue);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The signature bitmap is encoded as PNG, which is lossless, so the quality argument
            // has no effect; a null signImage makes building the body throw NullPointerException.
            requestParam.signImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] data = baos.toByteArray();
            // Attached as a binary part named sign_image_file with the file name sign.png, after
            // all text fields.
            builder.addBinaryBody("sign_image_file", data, ContentType.create("png"), "sign.png");

        }
    }

    /**
     * Adds a page number to the order query; super.addEntity runs first, so the company, apid and
     * uuid fields come before page.
     */
    private class QueryPaggingOrderRequest extends QueryOrderRequest {
        private int page;

        public QueryPaggingOrderRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int page) {
            super(method, url, listener, errorListener);
            this.page = page;
        }

        @Override
        protected void addEntity(MultipartEntityBuilder builder) {
            super.addEntity(builder);
            builder.addTextBody("page", ""+page);
        }
    }

    /**
     * Common base for both order lookups; it identifies the sender by the remit UUID held in
     * PreferenceMgr.
     */
    private class QueryOrderRequest extends BaseRemitQuest {

        public QueryOrderRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        @Override
        protected void addEntity(MultipartEntityBuilder builder) {
            builder.addTextBody("company", mContext.getResources().getString(R.string.remit_company));
            builder.addTextBody("apid", mContext.getResources().getString(R.string.remit_apid));
            PreferenceMgr.getInstance(null).getRemitUUID();
            // The UUID is read when the body is built, so a value saved by a successful order
            // creation is used by any query whose body is built after that point.
            builder.addTextBody("uuid", PreferenceMgr.getInstance(null).getRemitUUID());
        }
    }

    /**
     * Narrows the order query to one order by adding euso_order after the common fields.
     */
    private class QuerySingleOrderRequest extends QueryOrderRequest {
        private String mOrderId;

        public QuerySingleOrderRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String orderId) {
            super(method, url, listener, errorListener);
            mOrderId = orderId;
        }

        @Override
        protected void addEntity(MultipartEntityBuilder builder) {
            super.addEntity(builder);


            builder.addTextBody("euso_order", mOrderId);
        }
    }



    /**
     * Sends the bank name and account to be checked, together with the remit_country value taken
     * from the string resources.
     */
    private class VerifyBankAccountRequest extends BaseRemitQuest {
        String bankName;
        String bankAccount;

        public VerifyBankAccountRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                           String bankName, String bankAccount) {
            super(method, url, listener, errorListener);
            this.bankName = bankName;
            this.bankAccount = bankAccount;
        }

        @Override
        protected void addEntity(MultipartEntityBuilder builder) {
            builder.addTextBody("company", mContext.getResources().getString(R.string.remit_company));
            builder.addTextBody("apid", mContext.getResources().getString(R.string.remit_apid));
            builder.addTextBody("remit_country", mContext.getResources().getString(R.string.remit_country));
            builder.addTextBody("bank_name", bankName);
            builder.addTextBody("bank_account", bankAccount);
        }
    }

}
