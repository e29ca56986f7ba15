/*
 * Wraps the shipping order HTTP endpoints in asynchronous calls. Each public method builds a small
 * task holding its arguments and callback, and the task's start() assembles a request and adds it
 * to the agent's shared mRequestQueue. Order creation posts a multipart form through the custom
 * CreateShippingOrderRequest, while the other five calls post a JSON body carrying the stored
 * TOKEN. Every response listener first asks EECError.genError for a server-side error: a null
 * result counts as success and the JSON is mapped for the callback's OK method, otherwise the
 * error goes to the callback's error method. Transport failures become an EECError with code 9999
 * and Volley's message.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.cargo.CargoCountryInfo;
import index.chat.data.cargo.CargoOrderDetailInifo;
import index.chat.data.cargo.ShippingOrder;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateShippingOrderRequestParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public entry point returns at once after queueing a request; results arrive later through
 * the callback that was passed in, and no task object is reused after its start() call.
 */
public class CargoDataAgent extends BaseDataAgent {

    // 创建货运单
    private final static String apiName_createShippingOrder = "shipping/createShippingOrder";
    // 获取货运单列表
    private final static String apiName_getShippingOrderList = "shipping/getShippingOrderList";
    // 获取货运单未读数目
    private final static String apiName_getShippingOrderUnReadCount = "shipping/getShippingOrderUnReadCount";
    // 获取货运单详情
    private final static String apiName_getShippingOrderDetail = "shipping/getShippingOrderDetail";
    // 获取stock国家分部信息
    private final static String apiName_getBoxSize = "shipping/getBoxsizes";
    // 标记货运单已读
    private final static String apiName_markShippingOrderRead = "shipping/markShippingOrderRead";


    /**
     * The context and token-expiry listener go to BaseDataAgent, which provides the mContext and
     * mRequestQueue fields that every task below reads.
     */
    public CargoDataAgent(Context context, ITokenExpireListener listener) {
        super(context, listener);
    }


    // 创建stock
    public void createShippingOrder(CreateShippingOrderRequestParam requestParam, OnCreateShippingOrderCallback callback) {
        CreateShippingOrderTask task = new CreateShippingOrderTask(requestParam, callback);
        task.start();
    }

    // 获取stock订单列表
    public void getShippingOrder(int offset, int requestCount, OnGetShippingOrderCallback callback) {
        // offset and requestCount are sent unchanged as OFFSET and SIZE, so paging is done by the
        // server.
        GetShippingOrderListTask task = new GetShippingOrderListTask(offset, requestCount, callback);
        task.start();
    }

    // 获取stock订单详情
    public void getOrderDetail(int orderId, OnGetCargoOrderDetailCallback callback) {
        // The order id is sent under the SHIPPINGID key, the same key used when marking an order
        // read.
        GetCargoOrderDetailTask task = new GetCargoOrderDetailTask(orderId, callback);
        task.start();
    }

    // 获取stock订单未读数量
    public void getShippingOrderUnreadCount(GetShippingOrderUnReadCountCallback callback) {
        GetShippingOrderUnreadCountTask task = new GetShippingOrderUnreadCountTask(callback);
        task.start();
    }

    // 获取stock国家分部信息（包括各类箱子的大小等）
    public void getCargoCountryInfo(OnGetBoxSizeCallback callback) {
        // This calls the box-size endpoint and delivers one CargoCountryInfo per entry of its
        // RESULT array.
        GetBoxSizeTask task = new GetBoxSizeTask(callback);
        task.start();
    }

    // 标记shipping order已读
    public void markShippingOrderRead(int orderId, OnMarkShippingOrderReadCallback callback) {
        MarkOrderReadTask task = new MarkOrderReadTask(orderId, callback);
        task.start();
    }


    // region 创建stock
    public interface OnCreateShippingOrderCallback {
        void onCreateShippingOrderOK();

        void onCreateShippingOrderError(EECError error);
    }

    /**
     * Holds the form data until start() runs; the data goes into a multipart request rather than a
     * JSON body.
     */
    private class CreateShippingOrderTask {
        private OnCreateShippingOrderCallback callback;
        private CreateShippingOrderRequestParam requestParam;

        public CreateShippingOrderTask(CreateShippingOrderRequestParam requestParam, OnCreateShippingOrderCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_createShippingOrder);

            // Creating the request builds the multipart entity on the caller's thread, but the
            // image file itself is only read when Volley later asks for the body.
            CreateShippingOrderRequest request = new CreateShippingOrderRequest(Request.Method.POST, url, requestParam, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("CreateShippingOrderTask", "onResponse response = " + response);

                    try {
                        // genError returns null when the response reports no error; a
                        // JSONException raised while reading the response becomes UNKNOWERROR, so
                        // the callback still hears back.
                        EECError err = EECError.genError(response);
                        if (err == null) {
                            callback.onCreateShippingOrderOK();
                        } else {
                            callback.onCreateShippingOrderError(err);
                        }
                    } catch (JSONException e) {
                        callback.onCreateShippingOrderError(EECError.UNKNOWERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network, timeout and parse failures all arrive here and are wrapped with the
                    // fixed code 9999 and Volley's message, which may be null.
                    callback.onCreateShippingOrderError(new EECError(9999, error.getMessage()));
                }
            });

            // No retry policy is set here, so this request keeps Volley's default timeout and
            // retry behaviour, unlike the list and detail requests.
            mRequestQueue.add(request);
        }

    }
    // endregion

    // region 获取订单列表
    public interface OnGetShippingOrderCallback {
        void onGetShippingOrderOK(ArrayList<ShippingOrder> orderArrayList);

        void onGetShippingOrderError(EECError error);
    }

    /**
     * Keeps the paging window for one list call.
     */
    private class GetShippingOrderListTask {
        private OnGetShippingOrderCallback callback;
        private int offset;
        private int requestCount;

        public GetShippingOrderListTask(int offset, int requestCount, OnGetShippingOrderCallback callback) {
            this.offset = offset;
            this.requestCount = requestCount;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_getShippingOrderList);

            JSONObject param = new JSONObject();

            try {
                param.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                param.put("OFFSET", offset);
                param.put("SIZE", requestCount);

                Log.d("GetShippingOrderList", "offset = " + offset + " size = " + requestCount);
            } catch (Exception ex) {
                callback.onGetShippingOrderError(EECError.UNKNOWERROR);
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    param,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetOrderListTask", "onResponse response = " + response);
                            try {
                                EECError err = EECError.genError(response);
                                if (err == null) {
                                    ArrayList<ShippingOrder> resArray = new ArrayList<ShippingOrder>();
                                    // RESULT has to be an array; if it is absent or of another
                                    // type, getJSONArray throws and the whole call reports
                                    // UNKNOWERROR.
                                    JSONArray jarray = response.getJSONArray("RESULT");

                                    for (int i = 0; i < jarray.length(); i++) {
                                        // A ParseException from one order drops only that order.
                                        // For example, with 10 entries and one that fails to
                                        // parse, the callback receives a list of 9.
                                        try {
                                            resArray.add(new ShippingOrder((JSONObject) jarray.get(i)));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // An empty RESULT array still counts as success and delivers
                                    // an empty list.
                                    callback.onGetShippingOrderOK(resArray);
                                } else {
                                    callback.onGetShippingOrderError(err);
                                }
                            } catch (JSONException e) {
                                callback.onGetShippingOrderError(EECError.UNKNOWERROR);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onGetShippingOrderError(new EECError(9999, error.getMessage()));
                }
            });

            // A fixed 3000 ms timeout with zero retries: retry() rethrows the error straight away,
            // so the first timeout or failure reaches the error listener and the callback fires
            // once.
            request.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 3000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 0;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });

            mRequestQueue.add(request);
        }
    }

    // endregion

    // region 获取stock订单详情
    public interface OnGetCargoOrderDetailCallback {
        void onGetCargoOrderDetailOK(CargoOrderDetailInifo detailInifo);

        void onGetCargoOrderDetailError(EECError error);
    }

    /**
     * Fetches one order by id; the detail object is built from the whole response.
     */
    private class GetCargoOrderDetailTask {
        private OnGetCargoOrderDetailCallback callback;
        private int shippingId;

        public GetCargoOrderDetailTask(int shippingId, OnGetCargoOrderDetailCallback callback) {
            this.shippingId = shippingId;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_getShippingOrderDetail);

            JSONObject param = new JSONObject();

            try {
                param.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                param.put("SHIPPINGID", shippingId);
            } catch (Exception ex) {
                callback.onGetCargoOrderDetailError(EECError.UNKNOWERROR);
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    param,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("CargoOrderDetailTask", "onResponse response = " + response);
                            try {
                                EECError err = EECError.genError(response);
                                if (err == null) {
                                    try {
                                        // The whole response object, not a RESULT field, is handed
                                        // to CargoOrderDetailInifo for parsing.
                                        CargoOrderDetailInifo info = new CargoOrderDetailInifo(response);
                                        callback.onGetCargoOrderDetailOK(info);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    callback.onGetCargoOrderDetailError(err);
                                }
                            } catch (JSONException e) {
                                callback.onGetCargoOrderDetailError(EECError.UNKNOWERROR);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onGetCargoOrderDetailError(new EECError(9999, error.getMessage()));
                }
            });

            // The same single-attempt, 3000 ms policy as the list request, so a slow server gives
            // an error rather than a repeated POST.
            request.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 3000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 0;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });

            mRequestQueue.add(request);
        }
    }
    // endregion

    // region 获取stock订单未读数量
    public interface GetShippingOrderUnReadCountCallback {
        void onGetShippingOrderUnReadOK(int count);

        void onGetShippingOrderUnReadError(EECError error);
    }

    /**
     * Needs only the token; the server decides which orders count as unread.
     */
    private class GetShippingOrderUnreadCountTask {
        private GetShippingOrderUnReadCountCallback callback;

        public GetShippingOrderUnreadCountTask(GetShippingOrderUnReadCountCallback callback) {
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_getShippingOrderUnReadCount);

            JSONObject param = new JSONObject();

            try {
                param.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            } catch (Exception e) {
                callback.onGetShippingOrderUnReadError(EECError.UNKNOWERROR);
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    param,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("OrderUnreadCountTask", "onResponse response = " + response);

                            try {
                                EECError err = EECError.genError(response);
                                if (err == null) {
                                    // A COUNT that is missing or JSON null gives 0, because
                                    // org.json's isNull covers both cases; only a COUNT that is
                                    // present but not numeric reaches the JSONException path.
                                    int count = 0;
                                    if (!response.isNull("COUNT"))
                                        count = response.getInt("COUNT");

                                    callback.onGetShippingOrderUnReadOK(count);
                                } else {
                                    callback.onGetShippingOrderUnReadError(err);
                                }
                            } catch (JSONException e) {
                                callback.onGetShippingOrderUnReadError(EECError.UNKNOWERROR);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onGetShippingOrderUnReadError(new EECError(9999, error.getMessage()));
                }
            });

            mRequestQueue.add(request);
        }
    }
    // endregion

    // region 获取国家stock点信息
    public interface OnGetBoxSizeCallback {
        void onGetBoxSixOK(ArrayList<CargoCountryInfo> countryInfoList);

        void onGetBOxSizeError(EECError error);
    }

    /**
     * Loads the per-country box information used when creating an order.
     */
    private class GetBoxSizeTask {
        private OnGetBoxSizeCallback callback;

        public GetBoxSizeTask(OnGetBoxSizeCallback callback) {
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_getBoxSize);

            JSONObject param = new JSONObject();

            try {
                param.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            } catch (Exception e) {
                callback.onGetBOxSizeError(EECError.UNKNOWERROR);
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    param,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetBoxSizeTask", "onResponse response = " + response);
                            try {
                                EECError err = EECError.genError(response);
                                if (err == null) {
                                    ArrayList<CargoCountryInfo> resArray = new ArrayList<CargoCountryInfo>();
                                    // The layout matches the list call, with RESULT as an array of
                                    // objects.
                                    JSONArray jarray = response.getJSONArray("RESULT");

                                    for (int i = 0; i < jarray.length(); i++) {
                                        try {
                                            // getJSONObject throws JSONException for an element
                                            // that is not an object, which fails the whole call
                                            // with UNKNOWERROR; a ParseException thrown by
                                            // CargoCountryInfo skips only that element.
                                            resArray.add(new CargoCountryInfo(jarray.getJSONObject(i)));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    callback.onGetBoxSixOK(resArray);
                                } else {
                                    callback.onGetBOxSizeError(err);
                                }
                            } catch (JSONException e) {
                                callback.onGetBOxSizeError(EECError.UNKNOWERROR);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onGetBOxSizeError(new EECError(9999, error.getMessage()));
                }
            });

            mRequestQueue.add(request);
        }
    }
    // endregion

    // region 标记shipping已读
    public interface OnMarkShippingOrderReadCallback {
        void onMarkShippingOrderRead();

        void onMarkShippingOrderReadError(EECError error);
    }

    /**
     * Marks a single order read on the server.
     */
    private class MarkOrderReadTask {
        private OnMarkShippingOrderReadCallback callback;
        private int orderId;

        public MarkOrderReadTask(int orderId, OnMarkShippingOrderReadCallback callback) {
            this.callback = callback;
            this.orderId = orderId;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_markShippingOrderRead);

            JSONObject param = new JSONObject();

            try {
                param.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                param.put("SHIPPINGID", orderId);
            } catch (Exception e) {
                callback.onMarkShippingOrderReadError(EECError.UNKNOWERROR);
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    param,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("MarkOrderReadTask", "onResponse response = " + response);

                            try {
                                EECError err = EECError.genError(response);
                                if (err == null) {
                                    // Success carries no data; the caller is expected to refresh
                                    // any unread count it shows.
                                    callback.onMarkShippingOrderRead();
                                } else {
                                    callback.onMarkShippingOrderReadError(err);
                                }
                            } catch (JSONException e) {
                                callback.onMarkShippingOrderReadError(EECError.UNKNOWERROR);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onMarkShippingOrderReadError(new EECError(9999, error.getMessage()));
                }
            });

            mRequestQueue.add(request);
        }
    }
    // endregion

    // region Volley NetworkRequest
    private class CreateShippingOrderRequest extends Request<JSONObject> {
        private Response.Listener mListener;
        /**
         * Built once in the constructor and shared by getBodyContentType and getBody, so the
         * boundary declared in the header matches the one written into the body.
         */
        private HttpEntity mHttpEntity;

        public CreateShippingOrderRequest(int method, String url, CreateShippingOrderRequestParam requestParam, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mListener = listener;
            mHttpEntity = buildCreateShippingOrderEntity(requestParam);
        }

        private HttpEntity buildCreateShippingOrderEntity(CreateShippingOrderRequestParam param) {
            return buildMultipartEntity(param);
        }

        private HttpEntity buildMultipartEntity(CreateShippingOrderRequestParam param) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // STRICT mode writes the part headers in strict multipart form.
            builder.setMode(HttpMultipartMode.STRICT);


            // TOKEN uses the builder's default text content type, while every other field below is
            // tagged APPLICATION_JSON.
            builder.addTextBody("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            builder.addTextBody("USERNAME", param.userName, ContentType.APPLICATION_JSON);
            builder.addTextBody("USERPHONE", param.userPhone, ContentType.APPLICATION_JSON);
            builder.addTextBody("USERNO", param.userId, ContentType.APPLICATION_JSON);
            builder.addTextBody("COUNTRY", param.country, ContentType.APPLICATION_JSON);
            builder.addTextBody("BOXSIZE", param.boxSize, ContentType.APPLICATION_JSON);
            // boxCount is numeric, so it is turned into its decimal text, for example 3 becomes
            // "3".
            builder.addTextBody("BOXCOUNT", String.valueOf(param.boxCount), ContentType.APPLICATION_JSON);
            builder.addTextBody("CONTACTDATE", param.contactTime, ContentType.APPLICATION_JSON);
            builder.addTextBody("RECEIVEDATE", param.receiveTime, ContentType.APPLICATION_JSON);
            builder.addTextBody("MESSAGE", param.message, ContentType.APPLICATION_JSON);
            builder.addTextBody("ADDRESS", param.userAddress, ContentType.APPLICATION_JSON);
            // The IMG part is added only when imagePath is set and an extension can be taken from
            // that path. Its MIME type is looked up in Android's MimeTypeMap and converted by
            // contentTypeOf, and the file name is sent as the part's filename.
            if (param.imagePath != null) {

                File file = new File(param.imagePath);
                String extension = MimeTypeMap.getFileExtensionFromUrl(param.imagePath);
                if (extension != null) {
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    builder.addBinaryBody("IMG", file, contentTypeOf(mimeType), file.getName());
                }
            }

            return builder.build();

        }

        @Override
        public String getBodyContentType() {
            // Returns the entity's full Content-Type value. For multipart form data this includes
            // the boundary parameter the server needs to split the parts.
            return mHttpEntity.getContentType().getValue();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // Volley wants the body as a byte array, so writeTo streams every part into memory,
            // including the whole image file.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try {
                mHttpEntity.writeTo(bos);
            } catch (IOException e) {
                Log.e("test", "e:" + e.getMessage());
            }

            return bos.toByteArray();
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the response's Content-Type header; HttpHeaderParser uses
                // its default when the header names none.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // Both decoding and JSON syntax failures are turned into ParseError, which Volley
                // routes to the error listener, where they become code 9999.
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // Passes the parsed object to the listener supplied by CreateShippingOrderTask, which
            // then checks it with genError.
            mListener.onResponse(response);
        }
    }

    // endregion

}
