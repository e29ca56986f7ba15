/*
 * Calls the e-book endpoints of the chat server: fetching the e-book list, raising the download
 * count of one item given by timId, and fetching details for a list of timIds. Each public method
 * creates a one-shot inner task. Its start method puts the saved token and any request keys into a
 * JSON body and queues a Volley POST on the inherited mRequestQueue. A null result from
 * EECError.genError on the reply leads to the OK callback, and any other result leads to the error
 * callback. A JSONException on the reply and any transport failure reach the callbacks as
 * UNKNOWERROR. A failure while building the request body is reported as JSONPASEERROR.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.ebook.EBookInfo;
import index.chat.data.ebook.EBookListData;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetEBookInfoRequestParam;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The endpoint names below are joined to the server domain and API version by
 * DataConstants.genUrl.
 */
public class EBookDataAgent extends BaseDataAgent {
    private static final String apiName_getEbookList = "ebook/getEBookList";
    private static final String apiName_addDownloadCount = "ebook/addDownloadCount";
    private static final String apiName_getEbookInfo = "ebook/getEBookInfo";


    /**
     * Hands the context and token-expiry listener to BaseDataAgent, which supplies the mContext
     * and mRequestQueue used by every task here.
     */
    public EBookDataAgent(Context context, ITokenExpireListener tel){
        super(context, tel);
    }

    /**
     * Only the token is sent; each entry of the reply's RESULT array becomes one EBookListData.
     */
    public void getEbookList(final GetEBookCallback callback){
        new GetEbookListTask(callback).start();
    }



    /**
     * Keeps the callback of one list request so the listeners can reach it when the reply arrives.
     */
    private class GetEbookListTask {

        private GetEBookCallback callback;


        public GetEbookListTask(GetEBookCallback callback){
            this.callback = callback;
        }

        protected void start(){
            String url = DataConstants.genUrl(apiName_getEbookList);

            JSONObject jsonParams = new JSONObject();
            try {
                PreferenceMgr preferenceMgr = PreferenceMgr.getInstance(mContext);
                String token = preferenceMgr.getToken();
                jsonParams.put("TOKEN", token);
            } catch (Exception ex){
                callback.onGetEbookError(EECError.JSONPASEERROR);
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetEbookListTask", "onResponse response = " + response);

                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null){
                                    ArrayList<EBookListData> eBookListDataArrayList = new ArrayList<>();
                                    // A success reply must hold a RESULT array; without one,
                                    // getJSONArray throws and the caller gets UNKNOWERROR instead
                                    // of an empty list.
                                    JSONArray ebookListArray = response.getJSONArray("RESULT");
                                    // An element whose EBookListData constructor throws
                                    // ParseException is skipped after its stack trace is printed,
                                    // and the rest are kept: three entries with one that fails to
                                    // parse give a list of two.
                                    for (int i=0; i<ebookListArray.length(); i++){
                                        try {
                                            eBookListDataArrayList.add(new EBookListData((JSONObject) ebookListArray.get(i)));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    callback.onGetEbookOK(eBookListDataArrayList);
                                } else {
                                    callback.onGetEbookError(eecError);
                                }
                            } catch (JSONException ex) {
                                callback.onGetEbookError(EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Network errors are reported to the callback as UNKNOWERROR.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetEbookError(EECError.UNKNOWERROR);
                        }
                    }
            );

            mRequestQueue.add(request);
        }
    }

    /**
     * The OK method may receive an empty list, and neither method is told which request it
     * answers.
     */
    public static interface GetEBookCallback {
        void onGetEbookOK(ArrayList<EBookListData> eBookListDataArrayList);
        void onGetEbookError(EECError error);
    }




    /**
     * Sends timId as TIMID; the OK callback takes no arguments, while the error callback gets
     * timId back.
     */
    public void addDownloadCount(int timId, final AddEbookDownloadCountCallback callback){
        new AddEbookDownloadCountTask(timId, callback).start();
    }



    /**
     * Keeps timId and the callback of one count request so the listeners can report against that
     * timId.
     */
    private class AddEbookDownloadCountTask {

        private AddEbookDownloadCountCallback callback;
        private int timId;


        public AddEbookDownloadCountTask(int timId, AddEbookDownloadCountCallback callback){
            this.timId = timId;
            this.callback = callback;
        }

        protected void start(){
            String url = DataConstants.genUrl(apiName_addDownloadCount);

            JSONObject jsonParams = new JSONObject();
            try {
                PreferenceMgr preferenceMgr = PreferenceMgr.getInstance(mContext);
                String token = preferenceMgr.getToken();
                jsonParams.put("TOKEN", token);
                jsonParams.put("TIMID", timId);
            } catch (Exception ex){
                callback.onAddEbookDownloadCountError(timId, EECError.JSONPASEERROR);
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AddEbookDownloadCount", "onResponse response = " + response);
                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null){
                                    // The reply carries nothing else that is read; only the
                                    // absence of a server error decides success.
                                    callback.onAddEbookDownloadCountOK();
                                } else {
                                    callback.onAddEbookDownloadCountError(timId, eecError);
                                }
                            } catch (JSONException ex) {
                                callback.onAddEbookDownloadCountError(timId, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Transport failures are reported to the callback as UNKNOWERROR.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onAddEbookDownloadCountError(timId, EECError.UNKNOWERROR);
                        }
                    }
            );

            mRequestQueue.add(request);
        }
    }

    /**
     * The OK method carries no data, so a caller that needs to know which item was counted must
     * track that itself.
     */
    public static interface AddEbookDownloadCountCallback {
        void onAddEbookDownloadCountOK();
        void onAddEbookDownloadCountError(int timId, EECError error);
    }


    /**
     * Each entry of requestParam.books goes into a TIMIDS JSON array in list order; requestParam
     * comes back with every error callback.
     */
    public void getEbookInfoList(GetEBookInfoRequestParam requestParam, final GetEBookInfoCallback callback){
        new GetEbookInfoTask(requestParam, callback).start();
    }

    /**
     * Keeps requestParam and the callback of one details request for the listeners below.
     */
    private class GetEbookInfoTask {

        private GetEBookInfoCallback callback;
        private GetEBookInfoRequestParam requestParam;


        public GetEbookInfoTask(GetEBookInfoRequestParam requestParam, GetEBookInfoCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start(){
            String url = DataConstants.genUrl(apiName_getEbookInfo);

            JSONObject jsonParams = new JSONObject();
            // Declared outside the try so the finished array can still be logged after the body is
            // built.
            JSONArray array = new JSONArray();
            try {
                PreferenceMgr preferenceMgr = PreferenceMgr.getInstance(mContext);
                String token = preferenceMgr.getToken();
                jsonParams.put("TOKEN", token);
                // An empty books list sends an empty TIMIDS array instead of failing.
                for(int i = 0; i < requestParam.books.size();i++){
                    array.put(requestParam.books.get(i));
                }
                jsonParams.put("TIMIDS", array);
            } catch (Exception ex){
                // A null requestParam or books ends up here, and the request is then not
                // sent.
                callback.onGetEbookInfoError(requestParam, EECError.JSONPASEERROR);
                return;
            }
            // the token is left out of the log
            Log.d("GetEbookInfoTask", "request TIMIDS = " + array);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetEbookInfoTask", "onResponse response = " + response);

                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null){
                                    ArrayList<EBookInfo> eBookInfoArrayList = new ArrayList<>();
                                    // A missing RESULT array makes getJSONArray throw, which the
                                    // outer catch reports as UNKNOWERROR.
                                    JSONArray ebookInfoArray = response.getJSONArray("RESULT");
                                    for (int i=0; i<ebookInfoArray.length(); i++){
                                        try {
                                            eBookInfoArrayList.add(new EBookInfo((JSONObject)ebookInfoArray.get(i)));
                                        } catch (ParseException e) {
                                            callback.onGetEbookInfoError(requestParam, EECError.JSONPASEERROR);
                                        }
                                    }
                                    // The list keeps the order of the RESULT array.
                                    callback.onGetEbookInfoOK(eBookInfoArrayList);
                                } else {
                                    callback.onGetEbookInfoError(requestParam, eecError);
                                }
                            } catch (JSONException ex) {
                                callback.onGetEbookInfoError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Transport failures are reported to the callback as UNKNOWERROR.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetEbookInfoError(requestParam, EECError.UNKNOWERROR);
                        }
                    }
            );

            mRequestQueue.add(request);
        }
    }

    /**
     * Only the error method gets the original requestParam, so a caller can tell which lookup
     * failed but not which one succeeded.
     */
    public static interface GetEBookInfoCallback {
        void onGetEbookInfoOK(ArrayList<EBookInfo> infoArrayList);
        void onGetEbookInfoError(GetEBookInfoRequestParam requestParam, EECError error);
    }


}
