/*
 * Loads link data for the news, game, FB, agency and shopping sections from the server and caches
 * each result on this agent. Each public getter answers at once from its cache field when that
 * field is non-null. Otherwise it starts a one-shot task that posts the stored token to its
 * endpoint through the inherited Volley queue. The response listener parses RESULT, stores it in
 * the matching field and then calls the callback. News and game read RESULT as an array of
 * objects, FB reads it as one object, and agency and shopping pull a single WEBSITE string from
 * it. Caches are filled only on success and never cleared here, so a value stays for the lifetime
 * of this agent once loaded.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.weblink.FBWebLink;
import index.chat.data.weblink.GameWebLink;
import index.chat.data.weblink.NewsWebLink;
import index.chat.dataAgent.core.EECError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call to one of the five getters either answers from cache at once or starts a request; all
 * callbacks are the caller's only way to get results.
 */
public class WebLinkDataAgent extends BaseDataAgent{
    private final static String apiName_getNewsLink = "news/getNewsWebList";
    private final static String apiName_getGameLink = "game/getGameWebList";
    private final static String apiName_getFBLink = "fb/getFB";
    private final static String apiName_getAgency = "agency/getAgency";
    private final static String apiName_getShopping = "shopping/getShopping";

    // Cached results; each getter only hits the server while its cache is null
    protected List<NewsWebLink> mNewsWebLink;
    /**
     * Holds the list object created by the last successful game link response; the same instance
     * is handed to every later caller.
     */
    protected List<GameWebLink> mGameWebLink;
    /**
     * Built from the RESULT object of the FB endpoint; a successful response always sets it to a
     * new non-null instance.
     */
    protected FBWebLink mFBWebLink;
    /**
     * Can remain null after a successful response whose WEBSITE is null or absent, in which case
     * the next getAgencyWebsite call asks the server again.
     */
    protected String mAgencyWebsit;
    protected String mShoppingWebsit;
    

    public WebLinkDataAgent(Context ctx,ITokenExpireListener tokenExpireListener){
        super(ctx,tokenExpireListener);
    }

    public interface GetNewsLinkCallback{
        public void onGetNewsLinkOK(List<NewsWebLink> newsWebLinkList);
        public void onGetNewsLinkError(EECError eecError);
    }
    public interface GetGameLinkCallback{
        public void onGetGameLinkOK(List<GameWebLink> gameWebLinkList);
        public void onGetGameLinkError(EECError eecError);
    }
    public interface GetFBLinkCallback{
        public void onGetFBLinkOK(FBWebLink fbWebLink);
        public void onGetFBLinkError(EECError eecError);
    }
    public interface GetAgencyLinkCallback{
        public void onGetAgencyLinkOK(String webList);
        public void onGetAgencyLinkError(EECError eecError);
    }
    public interface GetShoppingLinkCallback{
        public void onGetShoppingLinkOK(String webList);
        public void onGetShoppingLinkError(EECError eecError);
    }

    /**
     * Cache hits call the callback on the caller's own thread before returning, while misses call
     * it later from the Volley listener. Two calls made before the first response lands both see
     * null, and each sends its own request.
     */
    public void getNewsLink(GetNewsLinkCallback callback){
        if(mNewsWebLink == null) {
            new GetNewsLinkTask(callback).start();
        }else{
            callback.onGetNewsLinkOK(mNewsWebLink);
        }
    }
    /**
     * Same cache-or-fetch rule as getNewsLink, using mGameWebLink.
     */
    public void getGameLink(GetGameLinkCallback callback){
        if(mGameWebLink == null) {
            new GetGameLinkTask(callback).start();
        }else{
            callback.onGetGameLinkOK(mGameWebLink);
        }
    }
    /**
     * Same cache-or-fetch rule, using mFBWebLink.
     */
    public void getFBLink(GetFBLinkCallback callback){
        if(mFBWebLink == null) {
            new GetFBLinkTask(callback).start();
        }else{
            callback.onGetFBLinkOK(mFBWebLink);
        }
    }
    /**
     * A cache hit passes the stored string unchanged; a fetch may pass null to onGetAgencyLinkOK
     * when the server's WEBSITE is null.
     */
    public void getAgencyWebsite(GetAgencyLinkCallback callback){
        if(mAgencyWebsit == null) {
            new GetAgencyLinkTask(callback).start();
        }else{
            callback.onGetAgencyLinkOK(mAgencyWebsit);
        }
    }
    /**
     * Same rule as getAgencyWebsite, using mShoppingWebsit and the shopping endpoint.
     */
    public void getShoppingWebsite(GetShoppingLinkCallback callback){
        if(mShoppingWebsit == null) {
            new GetShoppingLinkTask(callback).start();
        }else{
            callback.onGetShoppingLinkOK(mShoppingWebsit);
        }
    }


    /**
     * Fetches the news list once and fills mNewsWebLink, which later getNewsLink calls read
     * directly.
     */
    private class GetNewsLinkTask {
        private GetNewsLinkCallback callback;
        public GetNewsLinkTask(GetNewsLinkCallback callback){
            this.callback = callback;
        }
        protected void start(){
            String requestUrl = DataConstants.genUrl(apiName_getNewsLink);
            JSONObject requestData = new JSONObject();
            try {
                // Only the token is sent; these endpoints take no other parameters from the
                // caller.
                requestData.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            }catch (Exception ex){
                // Failures while building the body are reported as JSONPASEERROR here, while the
                // voucher agent uses UNKNOWERROR for the same step.
                callback.onGetNewsLinkError(EECError.JSONPASEERROR);
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, requestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Logs the whole raw response under the task name at debug level before any
                    // parsing.
                    Log.d("GetNewsLinkTask","response = "+response.toString());
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            // The cache field gets a new list only when genError reports no error,
                            // so a server error leaves any earlier value in place.
                            mNewsWebLink = new ArrayList<NewsWebLink>();
                            JSONArray websites = response.getJSONArray("RESULT");
                            for (int i = 0; i < websites.length(); i++) {
                                // Each array element becomes one NewsWebLink in server order; an
                                // empty array yields an empty but non-null cache, which counts as
                                // loaded.
                                NewsWebLink newsWebLink = new NewsWebLink(websites.getJSONObject(i));
                                mNewsWebLink.add(newsWebLink);
                            }
                            callback.onGetNewsLinkOK(mNewsWebLink);
                        }else {
                            callback.onGetNewsLinkError(error);
                        }
                    }catch (JSONException ex){
                        // JSONException and ParseException are kept apart so a missing RESULT
                        // gives UNKNOWERROR while a bad entry gives JSONPASEERROR.
                        callback.onGetNewsLinkError(EECError.UNKNOWERROR);
                    }catch (ParseException ex){
                        callback.onGetNewsLinkError(EECError.JSONPASEERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures carry no Volley detail here; they are mapped to the same
                    // UNKNOWERROR constant that JSON access failures get.
                    callback.onGetNewsLinkError(EECError.UNKNOWERROR);
                }
            });
            mRequestQueue.add(request);
        }
    }
    /**
     * Same flow as GetNewsLinkTask against the game endpoint, filling mGameWebLink, but without
     * the debug log of the response.
     */
    private class GetGameLinkTask {
        private GetGameLinkCallback callback;
        public GetGameLinkTask(GetGameLinkCallback callback){
            this.callback = callback;
        }
        protected void start(){
            String requestUrl = DataConstants.genUrl(apiName_getGameLink);
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            }catch (Exception ex){
                callback.onGetGameLinkError(EECError.JSONPASEERROR);
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, requestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            // Replaces any earlier list with a new one, so callers that kept the
                            // old list do not see the new entries.
                            mGameWebLink = new ArrayList<GameWebLink>();
                            JSONArray websites = response.getJSONArray("RESULT");
                            for (int i = 0; i < websites.length(); i++) {
                                GameWebLink newsWebLink = new GameWebLink(websites.getJSONObject(i));
                                mGameWebLink.add(newsWebLink);
                            }
                            callback.onGetGameLinkOK(mGameWebLink);
                        }else {
                            callback.onGetGameLinkError(error);
                        }
                    }catch (JSONException ex){
                        callback.onGetGameLinkError(EECError.UNKNOWERROR);
                    }catch (ParseException ex){
                        callback.onGetGameLinkError(EECError.JSONPASEERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onGetGameLinkError(EECError.UNKNOWERROR);
                }
            });
            mRequestQueue.add(request);
        }
    }
    /**
     * RESULT is read as a single object rather than an array, giving one FBWebLink.
     */
    private class GetFBLinkTask {
        private GetFBLinkCallback callback;
        public GetFBLinkTask(GetFBLinkCallback callback){
            this.callback = callback;
        }
        protected void start(){
            String requestUrl = DataConstants.genUrl(apiName_getFBLink);
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            }catch (Exception ex){
                callback.onGetFBLinkError(EECError.JSONPASEERROR);
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, requestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            // If RESULT is an array or missing, getJSONObject throws
                            // JSONException, which is reported as UNKNOWERROR.
                            JSONObject website = response.getJSONObject("RESULT");
                            // The FBWebLink constructor may throw ParseException; that case leaves
                            // mFBWebLink unchanged and reports JSONPASEERROR.
                            mFBWebLink = new FBWebLink(website);
                            callback.onGetFBLinkOK(mFBWebLink);
                        }else {
                            callback.onGetFBLinkError(error);
                        }
                    }catch (JSONException ex){
                        callback.onGetFBLinkError(EECError.UNKNOWERROR);
                    }catch (ParseException ex){
                        callback.onGetFBLinkError(EECError.JSONPASEERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onGetFBLinkError(EECError.UNKNOWERROR);
                }
            });
            mRequestQueue.add(request);
        }
    }
    /**
     * Reads one string field from the RESULT object; there is no ParseException path, because no
     * data class is built.
     */
    private class GetAgencyLinkTask {
        private GetAgencyLinkCallback callback;
        public GetAgencyLinkTask(GetAgencyLinkCallback callback){
            this.callback = callback;
        }
        protected void start(){
            String requestUrl = DataConstants.genUrl(apiName_getAgency);
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            }catch (Exception ex){
                callback.onGetAgencyLinkError(EECError.JSONPASEERROR);
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, requestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            JSONObject website = response.getJSONObject("RESULT");
                            // isNull is true both for a missing WEBSITE key and for an explicit
                            // JSON null, so either case stores null and reports success with a
                            // null value. For example, {"RESULT":{"WEBSITE":null}} leaves the
                            // cache empty.
                            mAgencyWebsit = website.isNull("WEBSITE") ? null : website.getString("WEBSITE");
                            callback.onGetAgencyLinkOK(mAgencyWebsit);
                        }else {
                            callback.onGetAgencyLinkError(error);
                        }
                    }catch (JSONException ex){
                        callback.onGetAgencyLinkError(EECError.UNKNOWERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onGetAgencyLinkError(EECError.UNKNOWERROR);
                }
            });
            mRequestQueue.add(request);
        }
    }
    /**
     * Mirrors GetAgencyLinkTask against the shopping endpoint and fills mShoppingWebsit.
     */
    private class GetShoppingLinkTask {
        private GetShoppingLinkCallback callback;
        public GetShoppingLinkTask(GetShoppingLinkCallback callback){
            this.callback = callback;
        }
        protected void start(){
            String requestUrl = DataConstants.genUrl(apiName_getShopping);
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            }catch (Exception ex){
                callback.onGetShoppingLinkError(EECError.JSONPASEERROR);
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, requestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            JSONObject website = response.getJSONObject("RESULT");
                            // As with the agency link, a null or absent WEBSITE stores null, so
                            // the value is fetched again on the next getShoppingWebsite call.
                            mShoppingWebsit = website.isNull("WEBSITE") ? null : website.getString("WEBSITE");
                            callback.onGetShoppingLinkOK(mShoppingWebsit);
                        }else {
                            callback.onGetShoppingLinkError(error);
                        }
                    }catch (JSONException ex){
                        callback.onGetShoppingLinkError(EECError.UNKNOWERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures map to UNKNOWERROR, and the cached value is not changed.
                    callback.onGetShoppingLinkError(EECError.UNKNOWERROR);
                }
            });
            mRequestQueue.add(request);
        }
    }
}
