/*
 * Sends advertisement requests over the agent's Volley queue: fetching the ad list, counting a
 * click on one ad, and fetching marquee data. Each public method builds a one-shot task whose
 * start() posts a JSON body carrying the stored token, and the task then reports back through a
 * callback interface. Every response is first checked with EECError.genError, and a null result
 * leads to parsing. Server errors, parse failures and network failures all reach the callback's
 * error method.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.advertisement.AdvertisementInfo;
import index.chat.data.advertisement.MarqueeData;
import index.chat.dataAgent.core.EECError;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvDataAgent extends BaseDataAgent {

    /**
     * Endpoint paths that DataConstants.genUrl turns into request URLs.
     */
    private static final String apiName_GetAdvList = "ad/getAdList";
    private static final String apiName_AddClickCount = "ad/addAdClickCount";
    private static final String apiName_GetMarquee = "ad/appGetMarquee";

    public AdvDataAgent(Context context, ITokenExpireListener listener) {
        super(context, listener);
    }

    /**
     * Returns at once; the result arrives later through the callback, after the queued request
     * completes.
     */
    public void getAdvertisementList(GetAdvertisementCallback callback) {
        GetAdvertisementListTask getAdvertisementListTask = new GetAdvertisementListTask(callback);
        getAdvertisementListTask.start();
    }

    /**
     * adid is sent as ADID next to the token, and the success callback carries no data.
     */
    public void addAdvClickCount(int adid, AddAdvClickCountCallback callback) {
        AddAdvClickTask addAdvClickTask = new AddAdvClickTask(adid, callback);
        addAdvClickTask.start();
    }

    public void getMarquee(GetAdvMarqueeCallback callback) {
        GetMarqueeTask getMarqueeTask = new GetMarqueeTask(callback);
        getMarqueeTask.start();
    }

    /**
     * Holds the callback for one ad-list request. A new instance is made per call, so calls share
     * nothing beyond the request queue.
     */
    private class GetAdvertisementListTask {

        private GetAdvertisementCallback callback;

        public GetAdvertisementListTask(GetAdvertisementCallback callback) {
            this.callback = callback;
        }

        protected void start() {

            String url = DataConstants.genUrl(apiName_GetAdvList);
            JSONObject jsonObject = new JSONObject();
            // A failure while putting the token is swallowed, so the request is still sent,
            // possibly without TOKEN.
            try {
                jsonObject.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            } catch (Exception ex) {
            }

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("GetAdvTask", "onResponse response = " + response);

                    try {

                        // A non-null error is handed to the error callback unchanged, and the body
                        // is not parsed.
                        EECError eecError = EECError.genError(response);
                        if (eecError == null) {
                            // A missing RESULT key throws JSONException and ends in UNKNOWERROR.
                            // An empty array gives an empty list to the OK callback.
                            JSONArray jsonArrayResult = response.getJSONArray("RESULT");

                            ArrayList<AdvertisementInfo> result = new ArrayList<AdvertisementInfo>();
                            // Each element becomes one AdvertisementInfo in server order. A single
                            // element that fails to parse aborts the whole list rather than being
                            // skipped.
                            for (int i = 0; i < jsonArrayResult.length(); i++) {
                                JSONObject jsonObjectResult = jsonArrayResult.getJSONObject(i);
                                result.add(new AdvertisementInfo(jsonObjectResult));
                            }

                            callback.onGetAdvertisementOK(result);
                        } else {
                            callback.onGetAdvertisementError(eecError);
                        }

                    } catch (JSONException ex) {
                        Log.d("test", "JSONException ex = " + ex);
                        callback.onGetAdvertisementError(EECError.UNKNOWERROR);
                    } catch (ParseException ex) {
                        Log.d("test", "ParseException ex = " + ex);
                        callback.onGetAdvertisementError(EECError.UNKNOWERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures carry no server error code, so they are reported
                    // as code 9999 with Volley's message, which can be null.
                    callback.onGetAdvertisementError(new EECError(9999, error.getMessage()));
                }
            });

            mRequestQueue.add(jsonObjRequest);
        }
    }

    public interface GetAdvertisementCallback {
        void onGetAdvertisementOK(ArrayList<AdvertisementInfo> result);

        void onGetAdvertisementError(EECError eecError);
    }

    private class AddAdvClickTask {

        private int advid;
        private AddAdvClickCountCallback callback;

        public AddAdvClickTask(int advid, AddAdvClickCountCallback callback) {
            this.advid = advid;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_AddClickCount);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // The ad id is added after the token, so if putting the token throws, the body
                // goes out without either key.
                jsonObject.put("ADID", advid);
            } catch (Exception ex) {
            }

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("AddAdvClickTask", "onResponse response = " + response);

                    try {

                        EECError eecError = EECError.genError(response);
                        // Success depends only on the error check, and the body is not read
                        // further, which is why only JSONException is caught here.
                        if (eecError == null) {
                            callback.onAddAdvClickOK();
                        } else {
                            callback.onAddAdvClickError(eecError);


                        }
                    } catch (JSONException ex) {
                        Log.d("test", "JSONException ex = " + ex);
                        callback.onAddAdvClickError(EECError.UNKNOWERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // As with the list request, transport failures map to code 9999.
                    callback.onAddAdvClickError(new EECError(9999, error.getMessage()));
                }
            });

            mRequestQueue.add(jsonObjRequest);
        }
    }

    public interface AddAdvClickCountCallback {
        void onAddAdvClickOK();

        void onAddAdvClickError(EECError eecError);
    }

    /**
     * The callback's error method is declared first, but the order of its methods does not matter.
     */
    public interface GetAdvMarqueeCallback {
        void onGetMarqueeError(EECError eecError);

        void onGetMarqueeOK(MarqueeData marqueeData);
    }

    private class GetMarqueeTask {

        private GetAdvMarqueeCallback callback;

        public GetMarqueeTask(GetAdvMarqueeCallback callback) {

            this.callback = callback;
        }

        protected void start() {

            String url = DataConstants.genUrl(apiName_GetMarquee);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            } catch (Exception ex) {
            }

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("GetMarqueeTask", "onResponse response = " + response);

                    try {

                        EECError eecError = EECError.genError(response);
                        if (eecError == null) {

                            // MarqueeData is built from the whole response object rather than from
                            // a RESULT field, and only after the error check has passed.
                            MarqueeData data = new MarqueeData(response);

                            callback.onGetMarqueeOK(data);
                        } else {
                            callback.onGetMarqueeError(eecError);
                        }

                    } catch (JSONException ex) {
                        Log.d("test", "JSONException ex = " + ex);
                        callback.onGetMarqueeError(EECError.UNKNOWERROR);
                    } catch (ParseException ex) {
                        Log.d("test", "ParseException ex = " + ex);
                        callback.onGetMarqueeError(EECError.UNKNOWERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Uses the same 9999 mapping for transport failures as the other tasks.
                    callback.onGetMarqueeError(new EECError(9999, error.getMessage()));
                }
            });

            mRequestQueue.add(jsonObjRequest);
        }
    }
}
