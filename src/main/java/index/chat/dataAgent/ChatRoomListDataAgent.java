/*
 * Fetches chat-room data from the chat server over Volley: a list of recent rooms, the personal
 * room with one user, and the details of one room. Each public method builds a one-shot inner task
 * and calls its start method. That method reads the saved token from PreferenceMgr, puts it with
 * the request's own keys into a JSON body, and queues a POST to a URL from DataConstants.genUrl on
 * the inherited mRequestQueue. Results come back later through the matching callback interface.
 * The Ok method is called when EECError.genError finds no error in the reply. Otherwise the Error
 * method gets the server's error, UNKNOWERROR on a parse failure, or code 9999 with Volley's
 * message on a transport failure.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.ChatRoomInfo;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetRecentChatRoomListRequestParam;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods return as soon as the request is queued, so the caller learns the outcome
 * only through the callback it passed in.
 */
public class ChatRoomListDataAgent extends BaseDataAgent {
    /**
     * Endpoint paths that genUrl appends after the server domain and API version, e.g.
     * chat/getChatRooms becomes SERVER_DOMAIN + "1.2/" + "chat/getChatRooms".
     */
    private static final String apiName_chatRoomList = "chat/getChatRooms";
    private static final String apiName_personChatRoom = "chat/getPersonalChatRoom";
    private static final String apiName_getChatRoomInfo = "chat/getChatRoomInfo";
    private static final String apiName_CreateChatRoom = "chat/createChatRoom";


    /**
     * The context and token-expiry listener go to BaseDataAgent; the mContext and mRequestQueue
     * used by the tasks below are inherited, not declared here.
     */
    public ChatRoomListDataAgent(Context context, ITokenExpireListener tel){
        super(context, tel);
    }

    /**
     * Sends requestParam.count as COUNT. The same requestParam object is handed back to whichever
     * callback method runs, so the caller can match the reply to its request.
     */
    public void getRecentChatRoomList(GetRecentChatRoomListRequestParam requestParam,
                                      final GetRecentChatRoomListCallback callback){
        new GetRecentChatRoomListTask(requestParam, callback) .start();
    }

    /**
     * Holds the inputs of one request so the anonymous Volley listeners can still reach them when
     * the reply arrives. Creating a new instance per call keeps concurrent requests from sharing
     * state.
     */
    private class GetRecentChatRoomListTask {

        private GetRecentChatRoomListCallback callback;
        private GetRecentChatRoomListRequestParam requestParam;

        public GetRecentChatRoomListTask(GetRecentChatRoomListRequestParam requestParam,
                                         GetRecentChatRoomListCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start(){
            String url = DataConstants.genUrl(apiName_chatRoomList);

            JSONObject jsonParams = new JSONObject();
            try {
                PreferenceMgr preferenceMgr = PreferenceMgr.getInstance(mContext);
                String token = preferenceMgr.getToken();
                jsonParams.put("TOKEN", token);

                // If requestParam is null, this line throws and the catch below swallows it, so
                // the POST still goes out with only TOKEN in the body.
                jsonParams.put("COUNT", requestParam.count);
            } catch (Exception ex){
                // do nothing
            }

            // A non-null body makes JsonObjectRequest send it as the POST payload, and the reply
            // is parsed into a JSONObject before onResponse runs.
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetRecentChatRoomList", "onResponse response = " + response);

                            try {
                                // A null result from genError is treated as success; any non-null
                                // error is passed to the error callback unchanged.
                                EECError eecError = EECError.genError(response);
                                if (eecError == null){
                                    // A success reply must carry a RESULT array. If it is missing,
                                    // getJSONArray throws and the call is reported as UNKNOWERROR
                                    // rather than as an empty list, while an empty array gives an
                                    // empty list to the Ok callback.
                                    JSONArray jsonArray = response.getJSONArray("RESULT");
                                    ArrayList<ChatRoom> chatRooms = new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++){
                                        JSONObject chatRoomJson = jsonArray.getJSONObject(i);

                                        // If any one element makes the ChatRoom constructor throw,
                                        // the whole call is reported as UNKNOWERROR and no partial
                                        // list is delivered.
                                        ChatRoom chatRoom = new ChatRoom(chatRoomJson);
                                        chatRooms.add(chatRoom);
                                    }

                                    callback.onGetRecentChatRoomListOk(requestParam, chatRooms);
                                } else {
                                    callback.onGetRecentChatRoomListError(requestParam, eecError);
                                }
                            } catch (JSONException | ParseException ex) {
                                callback.onGetRecentChatRoomListError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Transport failures land here and are reported with code 9999 and
                            // Volley's own message, separate from the server's error codes.
                            callback.onGetRecentChatRoomListError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    }
            );

            // Nothing is sent until the request is queued; the queue performs the network call, so
            // start returns at once.
            mRequestQueue.add(request);
        }
    }

    /**
     * Each request ends in a call to one of these two methods, and both receive the original
     * requestParam.
     */
    public static interface GetRecentChatRoomListCallback {
        void onGetRecentChatRoomListOk(GetRecentChatRoomListRequestParam requestParam, List<ChatRoom> chatRooms);
        void onGetRecentChatRoomListError(GetRecentChatRoomListRequestParam requestParam, EECError error);
    }






    /**
     * Sends userId as USER; the same userId is passed back to both callback methods.
     */
    public void getPersonalChatRoom(int userId, final GetPersonalChatRoomCallback callback){
        new ChatRoomListDataAgent.GetPersonChatRoomTask(userId, callback) .start();
    }

    /**
     * Keeps userId and the callback of one request for the listeners below.
     */
    private class GetPersonChatRoomTask {
        private int userId;
        private GetPersonalChatRoomCallback callback;

        public GetPersonChatRoomTask(int userId, GetPersonalChatRoomCallback callback){
            this.userId = userId;
            this.callback = callback;
        }

        protected void start(){

            String url = DataConstants.genUrl(apiName_personChatRoom);

            JSONObject jsonParams = new JSONObject();
            try {
                PreferenceMgr preferenceMgr = PreferenceMgr.getInstance(mContext);
                String token = preferenceMgr.getToken();
                jsonParams.put("TOKEN", token);

                // Any exception while building the body is swallowed, and the request is still
                // sent with whatever keys were put before the failure.
                jsonParams.put("USER", userId);


            } catch (Exception ex){
                // do nothing
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetPersonChatRoom", "onResponse response = " + response);

                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null){

                                    // Unlike the recent-room list, the room is read from the whole
                                    // response object, not from a RESULT field.
                                    ChatRoom chatRoom = new ChatRoom(response);

                                    callback.onGetPersonalChatRoomOk(userId, chatRoom);

                                } else {
                                    callback.onGetPersonalChatRoomError(userId, eecError);
                                }
                            } catch (JSONException ex) {
                                Log.d("GetPersonChatRoom", "JSONException" + ex);
                                callback.onGetPersonalChatRoomError(userId, EECError.UNKNOWERROR);
                            }catch (ParseException pe) {
                                Log.d("GetPersonChatRoom", "ParseException " + pe);
                                callback.onGetPersonalChatRoomError(userId, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetPersonalChatRoomError(userId, new EECError(9999, error.getMessage()));
                        }
                    }
            );

            mRequestQueue.add(request);
        }
    }

    public static interface GetPersonalChatRoomCallback {
        void onGetPersonalChatRoomOk(int user, ChatRoom item);
        void onGetPersonalChatRoomError(int user, EECError error);
    }

    /**
     * 取得 ChatRoomInfo
     *
     * @param roomId
     * @param callback
     * */
    public void getChatRoomInfo(String roomId, final GetChatRoomInfoCallback callback){
        // roomId is sent as CHATROOMID and comes back as the first argument of both callback
        // methods.
        new GetChatRoomInfo(roomId, callback).start();
    }

    /**
     * Captures chatRoomId and the callback for one POST so the listeners can report against that
     * room id.
     */
    private class GetChatRoomInfo {
        private String chatRoomId;
        private GetChatRoomInfoCallback callback;

        public GetChatRoomInfo(String chatRoomId, GetChatRoomInfoCallback callback){
            this.chatRoomId = chatRoomId;
            this.callback = callback;
        }

        /**
         * The varargs parameter is never read; getChatRoomInfo calls this with no arguments.
         */
        protected void start(Void ... params){

            String url = DataConstants.genUrl(apiName_getChatRoomInfo);

            JSONObject jsonParams = new JSONObject();
            try {
                PreferenceMgr preferenceMgr = PreferenceMgr.getInstance(mContext);
                String token = preferenceMgr.getToken();
                jsonParams.put("TOKEN", token);

                jsonParams.put("CHATROOMID", chatRoomId);

                // the token is left out of the log
                Log.d("GetChatRoomInfo", "request CHATROOMID = " + chatRoomId);
            } catch (Exception ex){
                // do nothing
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetChatRoomInfo", "onResponse response = " + response);
                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null){

                                    // ChatRoomInfo is built from the whole response; if it throws
                                    // JSONException or ParseException, the caller gets
                                    // UNKNOWERROR.
                                    ChatRoomInfo chatRoomInfo = new ChatRoomInfo(response);

                                    callback.onGetChatRoomInfoOk(chatRoomId, chatRoomInfo);

                                } else {
                                    callback.onGetChatRoomError(chatRoomId, eecError);
                                }
                            } catch (JSONException ex) {
                                Log.d("GetChatRoomInfo", "JSONException" + ex);
                                callback.onGetChatRoomError(chatRoomId, EECError.UNKNOWERROR);
                            }catch (ParseException pe) {
                                Log.d("GetChatRoomInfo", "ParseException " + pe);
                                callback.onGetChatRoomError(chatRoomId, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetChatRoomError(chatRoomId, new EECError(9999, error.getMessage()));
                        }
                    }
            );

            mRequestQueue.add(request);
        }
    }

    /**
     * Implementers must override onGetChatRoomError, under exactly that name, to receive failures
     * of the info request.
     */
    public static interface GetChatRoomInfoCallback {
        void onGetChatRoomInfoOk(String roomId, ChatRoomInfo chatRoomInfo);
        void onGetChatRoomError(String roomId, EECError error);
    }
}
