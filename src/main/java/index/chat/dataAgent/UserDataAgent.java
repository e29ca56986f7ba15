/*
 * Sends the signed-in user's requests to the chat server and passes the outcome back through
 * callback interfaces. Each public method wraps its arguments and callback in a small task object.
 * The task's start method builds the request body, adds the request to the inherited mRequestQueue
 * and returns at once. Most bodies are JSON; the avatar and identity-document uploads use
 * multipart bodies built by the three Request subclasses at the end. Every body carries the
 * session token read from PreferenceMgr when the request is built. A null from EECError.genError
 * means success, an error it returns goes to the error callback, a JSON failure while reading a
 * reply becomes UNKNOWERROR, and a Volley failure becomes an EECError with code 9999.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import index.chat.data.chat.User;
import index.chat.data.chat.UserInfo;
import index.chat.data.profile.AddrInfo;
import index.chat.data.profile.UserProfileInfo;
import index.chat.data.remit.PointHistoryItem;
import index.chat.data.setting.NotifySettingData;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.EditNotifyInfoRequestParam;
import index.chat.dataAgent.core.requestParam.EditProfileRequestParam;
import index.chat.dataAgent.core.requestParam.EditSelfArcAddrInfoRP;
import index.chat.dataAgent.core.requestParam.EditSelfArcInfoRequestParam;
import index.chat.dataAgent.core.requestParam.EditUserNameRequestParam;
import index.chat.dataAgent.core.requestParam.SearchUserRequestParam;
import index.chat.dataAgent.core.requestParam.UpdateBlockadeRequestParam;
import index.chat.dataAgent.core.requestParam.remit.GetUserPointHistoryRequestParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method here is asynchronous: it returns before the server answers, and the result
 * arrives later on a callback. The shown methods keep no mutable state of their own between calls,
 * so calls can be made in any order and may overlap. Each call builds its own task, listeners and
 * request, and the only things they share are the inherited context, request queue and the token
 * store.
 */
public class UserDataAgent extends BaseDataAgent{

    /**
     * The context and token-expiry listener go to BaseDataAgent, which is where mContext and
     * mRequestQueue, used by every task below, come from.
     */
    public UserDataAgent(Context context, ITokenExpireListener tokenExpireListener){
        super(context,tokenExpireListener);
    }

    // Request body as text for logging, without the session token
    private static String loggable(JSONObject request){
        // Builds a second JSONObject by walking every key of the request and copying its value, so
        // the request that is actually sent is left untouched. For example, a request holding
        // TOKEN, FIELD and KEY logs as an object holding only FIELD and KEY.
        JSONObject copy = new JSONObject();
        Iterator<String> keys = request.keys();
        while (keys.hasNext()){
            String key = keys.next();
            // The match is exact and case-sensitive, so only a key spelled "TOKEN" is dropped. All
            // of the JSON bodies in this class use that exact spelling for the session token.
            if(!"TOKEN".equals(key)){
                try {
                    copy.put(key, request.opt(key));
                } catch (JSONException e) {
                    // values taken from a valid JSONObject are always accepted
                }
            }
        }
        // Returns the copy's JSON text. Key order in that text follows JSONObject's own iteration
        // order and may not match the order of the put calls.
        return copy.toString();
    }

    /**
     * The endpoint path is relative; DataConstants.genUrl turns it into the full URL when the task
     * starts. The other apiName_ constants below work the same way.
     */
    private static final String apiName_searchUser = "user/searchUser";
    /**
     * Both methods hand back the original request parameters, so a caller that pages through
     * results can tell which offset a reply or failure belongs to.
     */
    public interface SearchUserCallback{
        void onSearchUserOK(SearchUserRequestParam requestParam, List<User> userList);
        void onSearchUserError(SearchUserRequestParam requestParam, EECError error);
    }
    /**
     * Returns at once. The callback fires later, once the queued request succeeds or fails.
     */
    public void searchUser(SearchUserRequestParam requestParam, SearchUserCallback callback){
        SearchUserTask task = new SearchUserTask(requestParam, callback);
        task.start();
    }
    /**
     * The task's fields are read by the anonymous listeners created in start, so the parameters
     * and callback stay reachable until the reply has been handled.
     */
    private class SearchUserTask{
        private SearchUserRequestParam requestParam;
        private SearchUserCallback callback;
        public SearchUserTask(SearchUserRequestParam requestParam, SearchUserCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_searchUser);

            JSONObject request = new JSONObject();
            try {
                // The token is read from PreferenceMgr each time a request is built, so a token
                // stored after login is picked up by the next call without rebuilding this agent.
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // The server receives the keyword type as the text of its toString, so whatever
                // that method returns is the field name the server must understand.
                request.put("FIELD", requestParam.keywordType.toString());
                // In org.json, putting a null value removes the key, so a null keyword leaves KEY
                // out of the body entirely rather than sending a JSON null.
                request.put("KEY", requestParam.keyword);
                // OFFSET and COUNT select a page of results. For example, OFFSET 20 with COUNT 10
                // asks for the third page of ten users, and the list passed to the callback holds
                // at most what the server returns.
                request.put("OFFSET", requestParam.offset);
                request.put("COUNT", requestParam.count);
                // The request is logged through loggable so the session token never reaches the
                // log.
                Log.d("SearchUserTask","request =  "+loggable(request));
            } catch (Exception e) {
                callback.onSearchUserError(requestParam, EECError.UNKNOWERROR);
            }
            // JsonObjectRequest sends the JSON body as a POST and parses the reply as a JSONObject
            // before handing it to the listener.
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("SearchUserTask","onResponse response = "+response);
                            try {
                                // genError reads the reply's status; a null result means the call
                                // succeeded. It may also throw JSONException, which the catch
                                // below turns into UNKNOWERROR.
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    List<User> list = new ArrayList<User>();
                                    // A missing RESULT key throws JSONException and becomes
                                    // UNKNOWERROR. An empty array gives an empty list, which is
                                    // still reported as success.
                                    JSONArray userList = response.getJSONArray("RESULT");
                                    for (int i=0;i<userList.length();i++){
                                        // Each element is cast to JSONObject and handed whole to
                                        // the User constructor, which reads the fields it needs
                                        // from it.
                                        JSONObject jsonObject = (JSONObject)userList.get(i);
                                        list.add(new User(jsonObject));
                                    }
                                    callback.onSearchUserOK(requestParam, list);
                                }else{
                                    callback.onSearchUserError(requestParam, er);
                                }
                            } catch (JSONException e) {
                                callback.onSearchUserError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley failures such as timeouts, connection errors, HTTP error
                            // statuses and reply parse errors all arrive here and are reported
                            // with code 9999. Because getMessage can be null, the error text may
                            // be absent.
                            callback.onSearchUserError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    }
            );
            // Adding the request to the queue is what actually sends it. Until this line runs,
            // nothing goes to the server.
            mRequestQueue.add(jsonObjectRequest);

        }
    }


    /**
     * Adds a friend. The body is the token plus FRIENDID set to the given user id.
     */
    private static final String apiName_addUser = "user/addFriend";
    public interface AddUserCallback{
        /**
         * Both outcomes carry the user id, so one callback object can serve several add requests
         * at once.
         */
        void onAddUserOK(int userId);
        void onAddUserError(int userId, EECError error);
    }
    public void addUser(int userId, AddUserCallback callback){
        AddUserTask task = new AddUserTask(userId,callback);
        task.start();
    }
    private class AddUserTask{
        private int userId;
        private AddUserCallback callback;
        public AddUserTask(int userId, AddUserCallback callback){
            this.userId = userId;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_addUser);

            JSONObject request = new JSONObject();
            try {
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // The int id is stored as a JSON number under FRIENDID.
                request.put("FRIENDID",userId);
            } catch (Exception e) {
                callback.onAddUserError(userId, EECError.UNKNOWERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AddUserTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    // Success carries no reply data, only the id that was sent.
                                    callback.onAddUserOK(userId);
                                }else{
                                    callback.onAddUserError(userId, er);
                                }
                            } catch (JSONException e) {
                                callback.onAddUserError(userId, EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onAddUserError(userId, new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }


    /**
     * Removes a friend through a different endpoint, with the same body shape as addUser: the
     * token plus FRIENDID.
     */
    private static final String apiName_removeFriend = "user/removeFriend";
    public interface RemoveUserCallback{
        /**
         * The success method takes no id, so a caller with several removals in flight cannot tell
         * from it which one finished. The error method does carry the id.
         */
        void onRemoveUserOK();
        void onRemoveUserError(int userId, EECError error);
    }
    public void removeUser(int userId, RemoveUserCallback callback){
        RemoveUserTask task = new RemoveUserTask(userId, callback);
        task.start();
    }
    private class RemoveUserTask{
        private int userId;
        private RemoveUserCallback callback;
        public RemoveUserTask(int userId, RemoveUserCallback callback){
            this.userId = userId;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_removeFriend);

            JSONObject request = new JSONObject();
            try {
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // FRIENDID holds the id of the friend to remove.
                request.put("FRIENDID",userId);
            } catch (Exception e) {
                callback.onRemoveUserError(userId, EECError.UNKNOWERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("AddUserTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    // The reply body is not read beyond its status check.
                                    callback.onRemoveUserOK();
                                }else{
                                    callback.onRemoveUserError(userId, er);
                                }
                            } catch (JSONException e) {
                                callback.onRemoveUserError(userId, EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onRemoveUserError(userId, new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Fetches the signed-in user's stored address entries. The body holds only the token.
     */
    private static final String apiName_getArcAddressInfo = "user/getSelfArcAddressInfo";
    public interface GetArcAddressInfoCallback{
        /**
         * The list keeps the order of the ADDRS array in the reply.
         */
        void onGetArcAddrInfoOK(List<AddrInfo> addrInfoList);
        void onGetArcAddrInfoError(EECError error);
    }
    public void getArcAddressInfo(GetArcAddressInfoCallback callback){
        GetAddressInfoTask task = new GetAddressInfoTask(callback);
        task.start();
    }
    private class GetAddressInfoTask{
        private GetArcAddressInfoCallback callback;
        public GetAddressInfoTask(GetArcAddressInfoCallback callback){
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_getArcAddressInfo);
            JSONObject request = new JSONObject();
            try {
                // The token is the only field, since the server identifies the user from it.
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            } catch (Exception e) {
                // A failure while building this body is reported as JSONPASEERROR, while a failure
                // reading the reply is reported as UNKNOWERROR. That lets a caller tell the two
                // apart.
                callback.onGetArcAddrInfoError(EECError.JSONPASEERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetUserInfoTask", "onResponse response = " + response);
                            try {
                                EECError er = EECError.genError(response);
                                if (er == null) {
                                    List<AddrInfo> list = new ArrayList<AddrInfo>();
                                    // ADDRS must be present, or JSONException yields UNKNOWERROR.
                                    // An empty array gives an empty list as success.
                                    JSONArray jsAddrArray = response.getJSONArray("ADDRS");
                                    for(int i=0;i<jsAddrArray.length();i++){
                                        // getJSONObject throws JSONException if an element is not
                                        // an object, so one bad entry fails the whole call with
                                        // UNKNOWERROR instead of skipping it.
                                        JSONObject jsAddr = jsAddrArray.getJSONObject(i);
                                        list.add(new AddrInfo(jsAddr));
                                    }
                                    callback.onGetArcAddrInfoOK(list);
                                } else {
                                    callback.onGetArcAddrInfoError(er);
                                }
                            } catch (JSONException e) {
                                callback.onGetArcAddrInfoError(EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetArcAddrInfoError(new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Fetches another member's information by id. The reply object as a whole becomes a UserInfo.
     */
    private static final String apiName_getUserInfo = "user/getUserInfo";
    public interface GetUserInfoCallback{
        void onGetUserInfoOK(UserInfo userInfo);
        void onGetUserInfoError(int userId,EECError error);
    }

    /**
     * This callback shape delivers a User rather than a UserInfo. No method in this class takes it
     * as a parameter.
     */
    public interface GetUserInfoFromCacheCallback{
        void onGetUserInfoFromCacheOK(User userInfo);
        void onGetUserInfoFromError(int userId,EECError error);
    }

    public void getUserInfo(int userId, GetUserInfoCallback callback){
        GetUserInfoTask task = new GetUserInfoTask(userId, callback);
        task.start();
    }
    private class GetUserInfoTask{
        private int userId;
        private GetUserInfoCallback callback;
        public GetUserInfoTask(int userId, GetUserInfoCallback callback){
            this.userId = userId;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_getUserInfo);
            JSONObject request = new JSONObject();
            try {
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // The id goes under MEMBERID, the same key updateBlockade uses for the target
                // member.
                request.put("MEMBERID",userId);
            } catch (Exception e) {
                callback.onGetUserInfoError(userId, EECError.JSONPASEERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetUserInfoTask", "onResponse response = " + response);
                            try {
                                EECError er = EECError.genError(response);
                                if (er == null) {
                                    // The entire reply, status fields included, is given to
                                    // UserInfo, which picks out the fields it needs. A
                                    // JSONException thrown there becomes UNKNOWERROR.
                                    UserInfo userInfo = new UserInfo(response);
                                    callback.onGetUserInfoOK(userInfo);
                                } else {
                                    callback.onGetUserInfoError(userId, er);
                                }
                            } catch (JSONException e) {
                                callback.onGetUserInfoError(userId, EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetUserInfoError(userId, new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Fetches the signed-in user's own profile. The user is identified by the token alone.
     */
    private static final String apiName_getProfile = "user/getSelfInfo";
    public interface GetProfileCallback{
        void onGetProfileSuccess(UserProfileInfo profileInfo);
        void onGetProfileError(EECError error);
    }
    public void getUserProfile(GetProfileCallback callback){
        GetSelfInfoTask task = new GetSelfInfoTask(callback);
        task.start();
    }
    private class GetSelfInfoTask{
        private GetProfileCallback callback;
        public GetSelfInfoTask(GetProfileCallback callback){
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_getProfile);
            JSONObject request = new JSONObject();
            try {
                // A failure while building the body is reported as UNKNOWERROR here, unlike the
                // tasks that report JSONPASEERROR.
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            } catch (Exception e) {
                callback.onGetProfileError(EECError.UNKNOWERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetSelfInfoTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){

                                    try {
                                        // UserProfileInfo can throw ParseException, presumably
                                        // while parsing a date field. That exception is caught
                                        // just below, printed and reported as UNKNOWERROR.
                                        UserProfileInfo userProfileInfo = new UserProfileInfo(response);
                                        callback.onGetProfileSuccess(userProfileInfo);
                                    }catch (ParseException e){
                                        e.printStackTrace();
                                        callback.onGetProfileError(EECError.UNKNOWERROR);
                                    }

                                }else{
                                    // The server's own error from genError is passed through
                                    // unchanged.
                                    callback.onGetProfileError(er);
                                }
                            } catch (JSONException e) {
                                // Catches JSONException from genError or from UserProfileInfo.
                                // ParseException is handled by the inner catch.
                                callback.onGetProfileError(EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetProfileError(new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Submits an invitation code for the signed-in user.
     */
    private static final String apiName_insertInviteCode = "user/insertInviteCodeIndexTest";
    public interface InsertInviteCodeCallback{
        /**
         * The success method echoes back the code that was sent, not a value read from the reply.
         */
        void onInsertInviteCodeOK(String inviteCode);
        void onInsertInviteCodeError(String inviteCode, EECError error);
    }
    public void insertInviteCode(String inviteCode, InsertInviteCodeCallback callback){
        InsertInviteCodeTask task = new InsertInviteCodeTask(inviteCode,callback);
        task.start();
    }
    private class InsertInviteCodeTask{
        private String inviteCode;
        private InsertInviteCodeCallback callback;
        public InsertInviteCodeTask(String inviteCode, InsertInviteCodeCallback callback){
            this.inviteCode = inviteCode;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_insertInviteCode);

            JSONObject request = new JSONObject();
            try {
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // The code string is sent as given. A null code removes the INVITECODE key, as
                // org.json does for null values.
                request.put("INVITECODE",inviteCode);
            } catch (Exception e) {
                callback.onInsertInviteCodeError(inviteCode,EECError.UNKNOWERROR);
            }
            // The log tag matches the one used by EditProfileTask, so both tasks show up under the
            // same tag. The token is still left out by loggable.
            Log.d("EditProfileTask","request = "+loggable(request) );
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("EditProfileTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    // Any reply that passes genError counts as success; no other
                                    // field is read.
                                    callback.onInsertInviteCodeOK(inviteCode);
                                }else{
                                    callback.onInsertInviteCodeError(inviteCode, er);
                                }
                            } catch (JSONException e) {
                                callback.onInsertInviteCodeError(inviteCode, EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onInsertInviteCodeError(inviteCode, new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Sends an edited profile for the signed-in user. Every field of the request parameters goes
     * into one JSON body.
     */
    private static final String apiName_editProfile = "user/editSelfInfo";
    public interface EditProfileCallback{
        void onEditProfileSuccess();
        /**
         * Only the error method carries the parameters back, so a caller can keep or restore the
         * edits it tried to save.
         */
        void onEditProfileError(EditProfileRequestParam requestParam,EECError error);
    }
    public void editUserProfile(EditProfileRequestParam requestParam, EditProfileCallback callback){
        EditProfileTask task = new EditProfileTask(requestParam,callback);
        task.start();
    }
    private class EditProfileTask{
        private EditProfileRequestParam requestParam;
        private EditProfileCallback callback;
        public EditProfileTask(EditProfileRequestParam requestParam, EditProfileCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_editProfile);

            JSONObject request = new JSONObject();
            try {
                // Each field below maps one-to-one to a body key. A null String field removes its
                // key, so the server sees that field as absent rather than empty.
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                request.put("NAME",requestParam.name);
                request.put("GENDER",requestParam.gender);
                request.put("MOBILE",requestParam.mobile);
                request.put("STATUS",requestParam.status);
                request.put("NICKNAME",requestParam.nickname);
                request.put("DEST",requestParam.dest);
                request.put("COUNTRY",requestParam.country);
                request.put("HOMETOWN",requestParam.hometown);
                request.put("WORKPLACE",requestParam.workplace);
                request.put("COMPANY",requestParam.company);
                // ALLOWQUERY is sent with whatever JSON type the parameter field has, such as a
                // boolean or a number, exactly as stored.
                request.put("ALLOWQUERY",requestParam.allowquery);
            } catch (Exception e) {
                callback.onEditProfileError(requestParam,EECError.UNKNOWERROR);
            }
            // Logged after the body is complete, so the log shows every field that was actually
            // set, minus the token.
            Log.d("EditProfileTask","request = "+loggable(request) );
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("EditProfileTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    // Success carries nothing; a caller that needs the saved
                                    // profile must fetch it again, for example with
                                    // getUserProfile.
                                    callback.onEditProfileSuccess();
                                }else{
                                    callback.onEditProfileError(requestParam,er);
                                }
                            } catch (JSONException e) {
                                callback.onEditProfileError(requestParam,EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onEditProfileError(requestParam,new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Uploads up to three address-related pictures as a multipart POST through
     * EditSelfArcAddrInfoRequest rather than a JSON body.
     */
    private static final String apiName_uploadArcAddressInfo = "user/editSelfArcAddress";
    public interface EditSelfArcAddrInfoCallback{
        /**
         * Both methods hand back the parameter object, so the caller can see which picture paths
         * were sent.
         */
        void onEditSelfArcAddrInfoOK(EditSelfArcAddrInfoRP requestParam);
        void onEditSelfArcAddrInfoError(EditSelfArcAddrInfoRP requestParam, EECError error);
    }
    public void editSelfArcAddrInfo(EditSelfArcAddrInfoRP requestParam, EditSelfArcAddrInfoCallback callback){
        EditSelfArcAddrInfoTask task = new EditSelfArcAddrInfoTask(requestParam,callback);
        task.start();
    }
    private class EditSelfArcAddrInfoTask{
        private EditSelfArcAddrInfoRP requestParam;
        private EditSelfArcAddrInfoCallback callback;
        public EditSelfArcAddrInfoTask(EditSelfArcAddrInfoRP requestParam, EditSelfArcAddrInfoCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_uploadArcAddressInfo);
            // The multipart body, token included, is built inside the request's constructor, so it
            // is fixed at this point and any later change to requestParam is not sent.
            EditSelfArcAddrInfoRequest request = new EditSelfArcAddrInfoRequest(Request.Method.POST, url,
                    this.requestParam,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("EditSelfArcAddrInfoTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    // The reply is checked only through genError, the same as for
                                    // the JSON requests.
                                    callback.onEditSelfArcAddrInfoOK(requestParam);
                                }else{
                                    callback.onEditSelfArcAddrInfoError(requestParam, er);
                                }
                            } catch (JSONException e) {
                                callback.onEditSelfArcAddrInfoError(requestParam,EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onEditSelfArcAddrInfoError(requestParam,new EECError(9999, error.getMessage()));
                        }
                    });
            mRequestQueue.add(request);
        }
    }

    /**
     * Sets or clears a block on another member. The body is the token, MEMBERID and ISBLOCKADE.
     */
    private static final String apiName_updateBlockade = "user/updateBlockade";
    public interface UpdateBlockadeCallback{
        void onUpdateBlockadeSuccess();
        void onUpdateBlockadeError(UpdateBlockadeRequestParam requestParam, EECError error);
    }
    public void updateBlockade(UpdateBlockadeRequestParam requestParam, UpdateBlockadeCallback callback){
        UpdateBlockadeTask task = new UpdateBlockadeTask(requestParam,callback);
        task.start();
    }
    private class UpdateBlockadeTask{
        private UpdateBlockadeRequestParam requestParam;
        private UpdateBlockadeCallback callback;
        public UpdateBlockadeTask(UpdateBlockadeRequestParam requestParam, UpdateBlockadeCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_updateBlockade);

            JSONObject request = new JSONObject();
            try {
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // userId is the member being blocked or unblocked, not the signed-in user.
                request.put("MEMBERID",requestParam.userId);
                // ISBLOCKADE is sent with the field's own JSON type, so the server gets the flag
                // as the parameter object stores it.
                request.put("ISBLOCKADE",requestParam.isBlockade);
            } catch (Exception e) {
                // A null requestParam makes the field reads throw NullPointerException. catch
                // (Exception) takes that as well and reports JSONPASEERROR.
                callback.onUpdateBlockadeError(requestParam,EECError.JSONPASEERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("UpdateBlockadeTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    callback.onUpdateBlockadeSuccess();
                                }else{
                                    callback.onUpdateBlockadeError(requestParam, er);
                                }
                            } catch (JSONException e) {
                                callback.onUpdateBlockadeError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onUpdateBlockadeError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Sets the display name the signed-in user sees for a friend. The body is the token, FRIENDID
     * and NAME.
     */
    private static final String apiName_editFriendName = "user/editFriendName";
    public interface EditUserNameCallback{
        void onEditUserNameOK();
        void onEditUserNameError(EditUserNameRequestParam requestParam,EECError error);
    }
    public void editUserName(EditUserNameRequestParam requestParam, EditUserNameCallback callback){
        EditUserNameTask task = new EditUserNameTask(requestParam,callback);
        task.start();
    }
    private class EditUserNameTask{
        private EditUserNameRequestParam requestParam;
        private EditUserNameCallback callback;
        public EditUserNameTask(EditUserNameRequestParam requestParam, EditUserNameCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_editFriendName);

            JSONObject request = new JSONObject();
            try {
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                request.put("FRIENDID",requestParam.userId);
                // A null name removes NAME from the body rather than sending an empty name.
                request.put("NAME",requestParam.name);
            } catch (Exception e) {
                callback.onEditUserNameError(requestParam, EECError.JSONPASEERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("EditUserNameTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    callback.onEditUserNameOK();
                                }else{
                                    callback.onEditUserNameError(requestParam, er);
                                }
                            } catch (JSONException e) {
                                callback.onEditUserNameError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onEditUserNameError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Reports the device position. Latitude and longitude go as JSON numbers under LAT and LNG.
     */
    private static final String apiName_updateLocation = "user/updateLocation";
    public interface UpdateLocationCallback{
        void onUpdateLocationOK();
        void onUpdateLocationError(EECError error);
    }
    public void updateLocation(double lat, double lng, UpdateLocationCallback callback){
        UpdateLocationTask task = new UpdateLocationTask(lat,lng,callback);
        task.start();
    }
    private class UpdateLocationTask{
        private double lat;
        private double lng;
        private UpdateLocationCallback callback;
        public UpdateLocationTask(double lat, double lng, UpdateLocationCallback callback){
            this.lat = lat;
            this.lng = lng;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_updateLocation);

            JSONObject request = new JSONObject();
            try {
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // org.json rejects NaN and infinite doubles, so such a coordinate makes put throw,
                // and the catch below reports JSONPASEERROR.
                request.put("LAT",lat);
                request.put("LNG",lng);
            } catch (Exception e) {
                // Only reached when building the body fails, for example because of a NaN
                // coordinate.
                callback.onUpdateLocationError(EECError.JSONPASEERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("UpdateLocationTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    callback.onUpdateLocationOK();
                                }else{
                                    callback.onUpdateLocationError(er);
                                }
                            } catch (JSONException e) {
                                callback.onUpdateLocationError(EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onUpdateLocationError(new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Sends this app's installed version name so the server can judge it. The result is only
     * success or an error.
     */
    private static final String apiName_checkAppVersion = "user/checkVersion";
    public interface CheckAppVersionCallback{
        /**
         * Success carries no data. A server that wants the caller to act signals it through the
         * error path, whose EECError holds the server's code.
         */
        void oCheckAppVersionOK();
        void onCheckAppVersionError(EECError error);
    }
    public void checkAppVersion(CheckAppVersionCallback callback){
        CheckAppVersionTask task = new CheckAppVersionTask(callback);
        task.start();
    }
    private class CheckAppVersionTask{
        private CheckAppVersionCallback callback;
        public CheckAppVersionTask(CheckAppVersionCallback callback){
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_checkAppVersion);
            // Starts as null and stays null if the package lookup fails.
            String versionName = null;
            PackageManager manager = mContext.getPackageManager();
            try {
                // Looks up this app's own package with flags 0, which is enough to read
                // versionName.
                PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            JSONObject request = new JSONObject();
            try {
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // When versionName is null, put removes VERSION, so the server receives only the
                // token.
                request.put("VERSION",versionName);
            } catch (Exception e) {
                callback.onCheckAppVersionError(EECError.UNKNOWERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("CheckAppVersionTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    // Nothing is read from the reply beyond the genError status
                                    // check.
                                    callback.oCheckAppVersionOK();
                                }else{
                                    callback.onCheckAppVersionError(er);
                                }
                            } catch (JSONException e) {
                                callback.onCheckAppVersionError(EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onCheckAppVersionError(new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Saves the notification switches, five on/off settings sent in one JSON body.
     */
    private static final String apiName_editNotifyInfo = "user/editNotifyInfo";
    public interface EditNotifyInfoCallback{
        void onEditNotifyInfoOK();
        void onEditNotifyInfoError(EECError error);
    }
    public void editNotifySettingInfo(EditNotifyInfoRequestParam requestParam, EditNotifyInfoCallback callback){
        EditNotifyInfoTask task = new EditNotifyInfoTask(requestParam,callback);
        task.start();
    }
    private class EditNotifyInfoTask{
        private EditNotifyInfoRequestParam requestParam;
        private EditNotifyInfoCallback callback;
        public EditNotifyInfoTask(EditNotifyInfoRequestParam requestParam, EditNotifyInfoCallback callback){
            // The fields are assigned in the opposite order from the other tasks; nothing depends
            // on that order.
            this.callback = callback;
            this.requestParam = requestParam;
        }
        protected void start(){

            String url = DataConstants.genUrl(apiName_editNotifyInfo);

            JSONObject request = new JSONObject();
            try {

                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // Each setting is an object whose getValue result is what the server receives. If
                // any of them is null, the NullPointerException is caught below as JSONPASEERROR.
                request.put("ISNOTIFY",requestParam.isNotify.getValue());
                request.put("ISCHATNOTIFY",requestParam.isChatNotify.getValue());
                request.put("ISARTICLENOTIFY",requestParam.isArticleNotify.getValue());
                request.put("ISSHIPPINGNOTIFY",requestParam.isShippingNotify.getValue());
                // ISQANOTIFY is filled from isServiceNotify; the key name and the field name
                // differ.
                request.put("ISQANOTIFY",requestParam.isServiceNotify.getValue());

            } catch (Exception e) {
                callback.onEditNotifyInfoError(EECError.JSONPASEERROR);
            }

            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("EditNotifyInfoTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    // Success carries nothing. A caller that wants the stored
                                    // values back can use getNotifySettingInfo.
                                    callback.onEditNotifyInfoOK();
                                }else{
                                    callback.onEditNotifyInfoError(er);
                                }
                            } catch (JSONException e) {
                                callback.onEditNotifyInfoError(EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onEditNotifyInfoError(new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Reads the stored notification settings. The whole reply is turned into a NotifySettingData.
     */
    private static final String apiName_getNotifyInfo = "user/getNotifyInfo";
    public interface GetNotifyInfoCallback{
        void onGetNotifyInfoOK(NotifySettingData data);
        void onGetNotifyInfoError(EECError error);
    }
    public void getNotifySettingInfo(GetNotifyInfoCallback callback){
        GetNotifyInfoTask task = new GetNotifyInfoTask(callback);
        task.start();
    }
    private class GetNotifyInfoTask{
        private GetNotifyInfoCallback callback;
        public GetNotifyInfoTask(GetNotifyInfoCallback callback){
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_getNotifyInfo);
            JSONObject request = new JSONObject();
            try {
                // The token alone identifies whose settings are returned.
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            } catch (Exception e) {
                callback.onGetNotifyInfoError(EECError.JSONPASEERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetNotifyInfoTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    try {
                                        // If NotifySettingData throws ParseException, it is
                                        // printed and reported as UNKNOWERROR.
                                        NotifySettingData data = new NotifySettingData(response);
                                        callback.onGetNotifyInfoOK(data);
                                    }catch (ParseException e){
                                        e.printStackTrace();
                                        callback.onGetNotifyInfoError(EECError.UNKNOWERROR);
                                    }

                                }else{
                                    callback.onGetNotifyInfoError(er);
                                }
                            } catch (JSONException e) {
                                // Catches JSONException thrown by genError or by
                                // NotifySettingData. ParseException is handled by the inner catch.
                                callback.onGetNotifyInfoError(EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetNotifyInfoError(new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Uploads a new avatar image from a local file path as a multipart POST through
     * ChangeUserAvatarRequest.
     */
    private static final String apiName_changeAvatar = "user/changeAvatar";
    public interface ChangeUserAvatarCallback{
        /**
         * The success value is the AVATAR string from the server reply, not the local path. The
         * error method returns the local path so the caller can retry.
         */
        void onChangeAvatarOK(String avatar);
        void onChangeAvatarError(String filePath,EECError error);
    }
    public void changeUserAvatar(String filePath, ChangeUserAvatarCallback callback){
        ChangeUserAvatarTask task = new ChangeUserAvatarTask(filePath,callback);
        task.start();
    }
    private class ChangeUserAvatarTask{
        private String filePath;
        private ChangeUserAvatarCallback callback;
        public ChangeUserAvatarTask(String filePath, ChangeUserAvatarCallback callback){
            this.filePath = filePath;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_changeAvatar);

            // The file is not read here. The multipart entity only refers to the file, and its
            // bytes are read when Volley asks for the body.
            ChangeUserAvatarRequest request = new ChangeUserAvatarRequest(Request.Method.POST, url,
                    this.filePath,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The log tag says CreateArticleTask, so avatar replies appear under
                            // that tag in the log.
                            Log.d("CreateArticleTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    // A reply without AVATAR throws JSONException, which is
                                    // reported as UNKNOWERROR even though genError found no error.
                                    String avatar = response.getString("AVATAR");
                                    callback.onChangeAvatarOK(avatar);
                                }else{
                                    callback.onChangeAvatarError(filePath, er);
                                }
                            } catch (JSONException e) {
                                callback.onChangeAvatarError(filePath, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onChangeAvatarError(filePath, new EECError(9999, error.getMessage()));
                        }
                    });
            mRequestQueue.add(request);

        }
    }

    /**
     * Uploads identity details and up to three pictures in one multipart POST. This is the only
     * request here with its own retry policy.
     */
    private static final String apiName_editSelfArcInfo = "user/editSelfArcInfo";
    public interface EditSelfArcInfoCallback{
        void onEditSelfArcInfoOK(EditSelfArcInfoRequestParam requestParam);
        void onEditSelfArcInfoError(EditSelfArcInfoRequestParam requestParam, EECError error);
    }
    public void editSelfArcInfo(EditSelfArcInfoRequestParam requestParam, EditSelfArcInfoCallback callback){
        EditSelfArcInfoTask task = new EditSelfArcInfoTask(requestParam,callback);
        task.start();
    }
    private class EditSelfArcInfoTask{
        private EditSelfArcInfoRequestParam requestParam;
        private EditSelfArcInfoCallback callback;
        public EditSelfArcInfoTask(EditSelfArcInfoRequestParam requestParam, EditSelfArcInfoCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_editSelfArcInfo);
            // Built with the same listener pattern as the JSON tasks. Because the body carries
            // several files, the timeout below is longer than Volley's default.
            EditSelfArcInfoRequest request = new EditSelfArcInfoRequest(Request.Method.POST, url,
                    this.requestParam,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("EditSelfArcInfoTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    callback.onEditSelfArcInfoOK(requestParam);
                                }else{
                                    callback.onEditSelfArcInfoError(requestParam, er);
                                }
                            } catch (JSONException e) {
                                callback.onEditSelfArcInfoError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onEditSelfArcInfoError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    });
            // Replaces Volley's default policy for this one request. The other requests in this
            // class keep whatever policy Volley assigns by default.
            request.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    // Each attempt may take up to 30000 milliseconds, that is 30 seconds, before
                    // Volley treats it as timed out.
                    return 30000;
                }

                @Override
                public int getCurrentRetryCount() {
                    // Reporting zero retries so far tells Volley this is the first and only
                    // attempt.
                    return 0;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    // Volley calls retry when an attempt times out. This implementation rethrows,
                    // so the error listener reports the error to the caller.
                    throw error;
                }
            });
            mRequestQueue.add(request);
        }
    }


    /**
     * Pages through the signed-in user's point history. The body is the token plus OFFSET and
     * COUNT.
     */
    private static final String apiName_getUserPointHistory = "user/getUserPointHistory";
    public interface GetUserPointHistoryCallback{
        /**
         * total is the server's figure for the whole history, while listItem holds one page. For
         * example, total 57 with OFFSET 50 and COUNT 10 should give at most 7 items.
         */
        void onGetUserPointHistoryOK(GetUserPointHistoryRequestParam requestParam,int total,List<PointHistoryItem> listItem);
        void onGetUserPointHistoryError(GetUserPointHistoryRequestParam requestParam,EECError error);
    }
    public void getUserPointHistory(GetUserPointHistoryRequestParam requestParam, GetUserPointHistoryCallback callback){
        GetUserPointHistoryTask task = new GetUserPointHistoryTask(requestParam,callback);
        task.start();
    }
    private class GetUserPointHistoryTask{
        private GetUserPointHistoryRequestParam requestParam;
        private GetUserPointHistoryCallback callback;
        public GetUserPointHistoryTask(GetUserPointHistoryRequestParam requestParam, GetUserPointHistoryCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }
        protected void start(){
            String url = DataConstants.genUrl(apiName_getUserPointHistory);

            JSONObject request = new JSONObject();
            try {
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // OFFSET and COUNT are sent as given; this code does not check their range.
                request.put("OFFSET",requestParam.offset);
                request.put("COUNT",requestParam.count);
            } catch (Exception e) {
                callback.onGetUserPointHistoryError(requestParam,EECError.UNKNOWERROR);
            }
            // Logged under the tag GetInviteCodeNameTask, and the token is removed by loggable.
            Log.d("GetInviteCodeNameTask","request = "+loggable(request) );
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetInviteCodeNameTask","onResponse response = "+response);
                            try {
                                EECError er = EECError.genError(response);
                                if(er == null){
                                    // TOTAL must be present and readable as an int, or
                                    // JSONException yields UNKNOWERROR.
                                    int total = response.getInt("TOTAL");
                                    List<PointHistoryItem> list = new ArrayList<PointHistoryItem>();
                                    // HIST must be present. Each element must be an object, and it
                                    // becomes one PointHistoryItem in reply order.
                                    JSONArray codeArray = response.getJSONArray("HIST");
                                    for(int i=0;i<codeArray.length();i++){
                                        JSONObject code = codeArray.getJSONObject(i);
                                        list.add(new PointHistoryItem(code));
                                    }
                                    callback.onGetUserPointHistoryOK(requestParam,total,list);
                                }else{
                                    callback.onGetUserPointHistoryError(requestParam,er);
                                }
                            } catch (JSONException e) {
                                callback.onGetUserPointHistoryError(requestParam,EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetUserPointHistoryError(requestParam,new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }


    /**
     * Asks whether remittance is enabled for the signed-in user. The reply is reduced to a
     * boolean.
     */
    private static final String apiName_getRemitEnable = "user/getRemitEnable";
    public interface GetRemitEnableCallback{
        void oGetRemitEnableDataOK(boolean enable);
        void oGetRemitEnableDataError(EECError error);
    }
    public void getRemitEnable(GetRemitEnableCallback callback){
        GetRemitEnableTask task = new GetRemitEnableTask(callback);
        task.start();
    }
    private class GetRemitEnableTask{
        private GetRemitEnableCallback callback;
        public GetRemitEnableTask(GetRemitEnableCallback callback){
            this.callback = callback;
        }
        protected void start() {
            String url = DataConstants.genUrl(apiName_getRemitEnable);
            JSONObject request = new JSONObject();
            try {
                request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            } catch (Exception e) {
                callback.oGetRemitEnableDataError(EECError.UNKNOWERROR);
            }
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetRemitEnableTask", "onResponse response = " + response);
                            try {
                                EECError er = EECError.genError(response);
                                if (er == null) {
                                    // getString also turns a numeric value into text, so a reply
                                    // of 1 or "1" both become "1". A missing RemitEnable key
                                    // throws and is reported as UNKNOWERROR.
                                    String enable = response.getString("RemitEnable");
                                    boolean bEnable = false;
                                    // Only the exact text "1" enables it. "0", "true", " 1" and
                                    // any other value give false.
                                    if(enable !=null && enable.equals("1"))
                                        bEnable = true;
                                    callback.oGetRemitEnableDataOK(bEnable);
                                } else {
                                    callback.oGetRemitEnableDataError(er);
                                }
                            } catch (JSONException e) {
                                callback.oGetRemitEnableDataError(EECError.UNKNOWERROR);
                            }
                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.oGetRemitEnableDataError(new EECError(9999, error.getMessage()));
                        }
                    }
            );
            mRequestQueue.add(jsonObjectRequest);

        }
    }



    /**
     * A Volley request whose body is a multipart entity holding the identity text fields and up to
     * three picture files. The reply is parsed as JSON. It is an inner class so it can read
     * mContext for the token.
     */
    private class EditSelfArcInfoRequest extends Request<JSONObject> {

        /**
         * The listener is stored as a raw type and called from deliverResponse with the parsed
         * reply.
         */
        private Response.Listener mListener;
        /**
         * Built once in the constructor and written out each time Volley asks for the body, so
         * every send uses the same fields and boundary.
         */
        private HttpEntity mHttpEntity;

        public EditSelfArcInfoRequest(int method, String url,
                                         EditSelfArcInfoRequestParam requestParam,
                                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.mListener = listener;
            // Building the entity in the constructor means the token and field values are taken
            // from the moment the request was created, not when it is sent.
            mHttpEntity = buildMultipartEntity( requestParam);
        }

        /**
         * Text parts are added first, then the three optional file parts, and build fixes the
         * boundary used in both the header and the body.
         */
        private HttpEntity buildMultipartEntity(EditSelfArcInfoRequestParam requestParam) {
            MultipartEntityBuilder builder= MultipartEntityBuilder.create();
            // STRICT mode writes the part headers in the standard multipart/form-data form.
            builder.setMode(HttpMultipartMode.STRICT);
            builder.addTextBody("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            // The text fields are sent as strings under the keys the server expects. Dates such as
            // BIRTHDAY and ARCDATE are passed on in whatever format the caller put in them.
            builder.addTextBody("NAME",requestParam.name);
            builder.addTextBody("ARCNO",requestParam.arcNo);
            builder.addTextBody("BIRTHDAY",requestParam.birthday);
            builder.addTextBody("ARCDATE",requestParam.arcDate);
            builder.addTextBody("MOBILE",requestParam.mobile);
            addFileBodyToBuilder(builder, requestParam.arcPic, "ARCPIC"); //이미지
            addFileBodyToBuilder(builder, requestParam.userPic, "USERPIC");
            addFileBodyToBuilder(builder, requestParam.arcBackPic, "ARCBACKPIC");
            return builder.build();
        }

        /**
         * Adds one file part, or nothing. Two conditions must both hold: the path is non-null, and
         * an extension can be read from it.
         */
        private void addFileBodyToBuilder(MultipartEntityBuilder builder, String filePath, String key){
            if(filePath !=null){
                File file = new File(filePath.toString());
                // The extension is taken from the path text as if it were a URL, so it is based on
                // the name alone, not on the file's contents.
                String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                String mimType = null;

                if(extension != null) {
                    // The MIME type is looked up from the extension in Android's table and then
                    // converted by contentTypeOf into the part's content type.
                    mimType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    // The part's file name is the last segment of the path. The file is read only
                    // when the entity is written out, in getBody.
                    builder.addBinaryBody(key,file, contentTypeOf(mimType), file.getName());
                }

            }
        }

        /**
         * Returns the entity's content type, which carries the boundary string. The header must
         * name the same boundary that separates the parts in the body, or the server cannot split
         * them.
         */
        public String getBodyContentType() {
            return mHttpEntity.getContentType().getValue();
        }

        /**
         * Writes the whole entity, file bytes included, into memory and returns it. Memory use
         * therefore grows with the size of the pictures.
         */
        public byte[] getBody() throws AuthFailureError {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // If writing fails, for example because a file cannot be read, the error is logged
                // and the bytes written so far are returned.
                mHttpEntity.writeTo(bos);
            }catch (IOException e) {
                Log.e("test", "e:" + e.getMessage());
            }
            return bos.toByteArray();
        }

        /**
         * Runs on a Volley worker thread. It decodes the reply with the charset named in the
         * response headers and parses it as a JSON object.
         */
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

            String parsed;
            try {
                // HttpHeaderParser.parseCharset reads the charset from the Content-Type header,
                // falling back to Volley's default when the header names none.
                parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                // parseCacheHeaders builds the cache entry from the response headers and is passed
                // along with the parsed reply.
                return Response.success(new JSONObject(parsed), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // An encoding or JSON failure becomes a ParseError, which Volley passes to the
                // error listener, where it is reported with code 9999.
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        /**
         * Hands the parsed reply to the task's listener, which then applies the genError check.
         */
        @Override
        protected void deliverResponse(JSONObject json) {


            mListener.onResponse(json);
        }

    }

    /**
     * Has the same structure as EditSelfArcInfoRequest, but its body holds only the token and up
     * to three picture parts, with no text fields.
     */
    private class EditSelfArcAddrInfoRequest extends Request<JSONObject> {

        private Response.Listener mListener;
        private HttpEntity mHttpEntity;


        public EditSelfArcAddrInfoRequest(int method, String url,
                             EditSelfArcAddrInfoRP requestParam,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.mListener = listener;
            // The entity is built here, so the token and picture paths are captured when the
            // request is created.
            mHttpEntity = buildMultipartEntity( requestParam);

        }

        /**
         * If all three paths are null or have no readable extension, the body still goes out with
         * only the TOKEN part.
         */
        private HttpEntity buildMultipartEntity(EditSelfArcAddrInfoRP requestParam) {
            MultipartEntityBuilder builder= MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.STRICT);
            builder.addTextBody("TOKEN", PreferenceMgr.getInstance(mContext).getToken());

            // Pictures are sent under the keys PIC1, PIC2 and PIC3, in the same order as pic1,
            // pic2 and pic3.
            addFileBodyToBuilder(builder, requestParam.pic1, "PIC1");
            addFileBodyToBuilder(builder, requestParam.pic2, "PIC2");
            addFileBodyToBuilder(builder, requestParam.pic3, "PIC3");

            return builder.build();
        }

        /**
         * Same rules as the helper in EditSelfArcInfoRequest: a part is added only when the path
         * is non-null and has a readable extension.
         */
        private void addFileBodyToBuilder(MultipartEntityBuilder builder, String filePath, String key){
            if(filePath !=null){
                File file = new File(filePath.toString());
                String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                String mimType = null;

                if(extension != null) {
                    mimType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    // The part's file name is the last segment of the path, and the content type
                    // comes from contentTypeOf.
                    builder.addBinaryBody(key,file, contentTypeOf(mimType), file.getName());
                }

            }
        }


        /**
         * Must return the content type of mHttpEntity so the boundary in the header matches the
         * one in the body.
         */
        public String getBodyContentType() {
            return mHttpEntity.getContentType().getValue();
        }

        /**
         * Buffers the whole multipart body, pictures included, in memory before Volley sends it.
         */
        public byte[] getBody() throws AuthFailureError {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                mHttpEntity.writeTo(bos);
            }catch (IOException e) {
                // A write failure is logged and the partial body is still returned.
                Log.e("test", "e:" + e.getMessage());
            }
            return bos.toByteArray();
        }

        /**
         * Turns the reply bytes into a JSONObject. A decode or parse failure becomes a ParseError,
         * which reaches the task as code 9999.
         */
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

            String parsed;
            try {
                parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(new JSONObject(parsed), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        /**
         * Passes the parsed reply to the EditSelfArcAddrInfoTask listener.
         */
        @Override
        protected void deliverResponse(JSONObject json) {


            mListener.onResponse(json);
        }

    }

    /**
     * A multipart request carrying the token and at most one file part, named AVATAR. The JSON
     * reply is expected to name the stored avatar.
     */
    private class ChangeUserAvatarRequest extends Request<JSONObject> {

        private Response.Listener mListener;
        private HttpEntity mHttpEntity;


        public ChangeUserAvatarRequest(int method, String url,
                                     String filePath,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.mListener = listener;
            // The entity is built once here, so the token is read when the request is created.
            mHttpEntity = buildCreateArticleEntity( filePath);
        }

        /**
         * Only forwards to buildMultipartEntity; the resulting body is identical either way.
         */
        private HttpEntity buildCreateArticleEntity(String filePath){
            return buildMultipartEntity(filePath);
        }

        private HttpEntity buildMultipartEntity(String filePath) {
            MultipartEntityBuilder builder= MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.STRICT);
            builder.addTextBody("TOKEN", PreferenceMgr.getInstance(mContext).getToken());

            // With a null path, or a path whose extension cannot be read, the body holds only
            // TOKEN. The server's reply to that then decides whether the callback reports success
            // or an error.
            if(filePath !=null){
                File file = new File(filePath.toString());
                String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                String mimType = null;

                if(extension != null) {
                    mimType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    // The file part is named AVATAR, the same name the reply uses for the
                    // resulting avatar value.
                    builder.addBinaryBody("AVATAR",file, contentTypeOf(mimType), file.getName());
                }

            }

            return builder.build();
        }

        /**
         * The content type includes the boundary of the entity built in the constructor, so header
         * and body agree.
         */
        public String getBodyContentType() {
            return mHttpEntity.getContentType().getValue();
        }

        /**
         * Reads the image file into memory while writing the entity. This happens when Volley asks
         * for the body, not when the request is created.
         */
        public byte[] getBody() throws AuthFailureError {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                mHttpEntity.writeTo(bos);
            }catch (IOException e) {
                // An IOException is logged and the bytes written so far are returned as the body.
                Log.e("test", "e:" + e.getMessage());
            }
            return bos.toByteArray();
        }

        /**
         * Decodes the reply with the charset from its headers and parses it as JSON. A failure
         * goes to the error listener as a ParseError.
         */
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

            String parsed;
            try {
                parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(new JSONObject(parsed), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        /**
         * Passes the parsed reply to ChangeUserAvatarTask's listener, which reads AVATAR from it.
         */
        @Override
        protected void deliverResponse(JSONObject json) {


            mListener.onResponse(json);
        }

    }

}
