/*
 * Fetches voucher lists tied to the stored login token from the server and hands them to
 * caller-supplied callbacks. Each public method creates a one-shot task whose start() builds a
 * JSON POST body, adds a Volley request to the request queue inherited from BaseDataAgent, and
 * returns at once. When the reply arrives, the listener turns the RESULT array into Voucher
 * objects and calls the callback's OK method, or its error method for server, parse or network
 * failures. Nothing is cached here, so each call produces a fresh request.
 */
package index.chat.dataAgent;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.voucher.Voucher;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetSelfVoucherListRP;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; mContext and mRequestQueue come from BaseDataAgent, and each request
 * gets its own task object.
 */
public class VoucherDataAgent extends BaseDataAgent {
    private final static String apiName_getVoucherList = "voucher/getSelfVoucherList";
    private final static String apiName_getUsefulVoucherList = "voucher/getSelfUsefulVoucherList";

    public VoucherDataAgent(Context ctx,ITokenExpireListener tokenExpireListener){
        super(ctx,tokenExpireListener);
    }

    /**
     * Both methods receive the same requestParam that was passed in, so a caller sharing one
     * callback across several queries can tell which query each result belongs to.
     */
    public interface IGetVoucherListCallback{
        public void onGetVoucherListOK(GetSelfVoucherListRP requestParam, List<Voucher> voucherList);
        public void onGetVoucherListError(GetSelfVoucherListRP requestParam, EECError eecError);
    }

    /**
     * Returns before the server answers; the list arrives later through the callback.
     */
    public void getSelfVoucherList(GetSelfVoucherListRP requestParam, IGetVoucherListCallback callback){
        new GetVoucherListTask(requestParam,callback).start();
    }

    /**
     * Takes no request parameters; the body carries only the token and a fixed TYPE.
     */
    public void getSelfUsefulVoucherList(GetVoucherUsefulListCallback callback){
        new GetVoucherUsefulListTask(callback).start();
    }


    /**
     * Binds one request parameter object to one callback for the lifetime of a single HTTP call.
     */
    private class GetVoucherListTask {
        private GetSelfVoucherListRP requestParam;
        private IGetVoucherListCallback callback;
        public GetVoucherListTask(GetSelfVoucherListRP requestParam,IGetVoucherListCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start(){
            String requestUrl = DataConstants.genUrl(apiName_getVoucherList);
            JSONObject requestData = new JSONObject();
            try {
                // The token is read from preferences when start() runs, so a token saved after
                // this agent was built is still used.
                requestData.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                requestData.put("TYPE", 1);
                requestData.put("FORCEEXPIRE", true);
                // Applied after the default fields so the request param can add or overwrite keys;
                // the object it returns replaces requestData and is what gets posted.
                requestData = requestParam.genJsonObject(requestData);
            }catch (Exception ex){
                // Reports the failure and returns, so no request is queued when the body cannot be
                // built.
                callback.onGetVoucherListError(requestParam,EECError.UNKNOWERROR);
                return;
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, requestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A null result from genError is the only route to parsing RESULT; any
                        // non-null error goes straight to the callback.
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            try {
                                List<Voucher> list = new ArrayList<Voucher>();
                                // An empty RESULT array, for example [], yields an empty list that
                                // is still passed to onGetVoucherListOK rather than treated as an
                                // error.
                                JSONArray resultList = response.getJSONArray("RESULT");
                                for(int i=0;i<resultList.length();i++) {
                                    list.add(new Voucher(resultList.getJSONObject(i)));
                                }
                                callback.onGetVoucherListOK(requestParam,list);
                            } catch (ParseException e) {
                                callback.onGetVoucherListError(requestParam,EECError.JSONPASEERROR);
                            }
                        } else {
                            callback.onGetVoucherListError(requestParam, error);
                        }
                    } catch (JSONException e) {
                        // A missing or non-array RESULT, or other JSON access failures, end here
                        // as UNKNOWERROR.
                        callback.onGetVoucherListError(requestParam, EECError.UNKNOWERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures are wrapped in a new EECError with code 9999 and
                    // Volley's message, instead of one of the shared constants.
                    callback.onGetVoucherListError(requestParam,new EECError(9999, error.getMessage()));
                }
            });
            mRequestQueue.add(request);
        }
    }

    /**
     * Unlike IGetVoucherListCallback, these methods carry no request object, because this query
     * has no parameters.
     */
    public interface GetVoucherUsefulListCallback{
        public void onGetVoucherUsefulListOK(List<Voucher> voucherList);
        public void onGetVoucherUsefulListError(EECError eecError);
    }
    /**
     * Same flow as GetVoucherListTask against the useful-voucher endpoint, with a body limited to
     * TOKEN and TYPE.
     */
    private class GetVoucherUsefulListTask {
        private GetVoucherUsefulListCallback callback;
        public GetVoucherUsefulListTask(GetVoucherUsefulListCallback callback){
            this.callback = callback;
        }

        protected void start(){
            String requestUrl = DataConstants.genUrl(apiName_getUsefulVoucherList);
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                requestData.put("TYPE", 1);
            }catch (Exception ex){
                callback.onGetVoucherUsefulListError(EECError.UNKNOWERROR);
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, requestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            try {
                                List<Voucher> list = new ArrayList<Voucher>();
                                JSONArray resultList = response.getJSONArray("RESULT");
                                for(int i=0;i<resultList.length();i++) {
                                    list.add(new Voucher(resultList.getJSONObject(i)));
                                }
                                callback.onGetVoucherUsefulListOK(list);
                            } catch (ParseException e) {
                                callback.onGetVoucherUsefulListError(EECError.JSONPASEERROR);
                            }
                        } else {
                            callback.onGetVoucherUsefulListError(error);
                        }
                    } catch (JSONException e) {
                        callback.onGetVoucherUsefulListError(EECError.UNKNOWERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures use the same code 9999 wrapping as the full voucher list.
                    callback.onGetVoucherUsefulListError(new EECError(9999, error.getMessage()));
                }
            });
            mRequestQueue.add(request);
        }
    }
}
