/*
 * Sends the chat server's user requests: password and Facebook login, logout, session-state check,
 * password reset and change, friend list fetch, and push token registration. Each public method
 * builds a one-shot task object and calls its start(), which builds a JSON POST body, wraps it in
 * a Volley JsonObjectRequest and adds it to the inherited mRequestQueue, so the method returns
 * before the server answers. Except for registerGCM, results come back later through the caller's
 * callback interface. A null from EECError.genError means success, a non-null error or a
 * JSONException goes to the error method, and Volley transport failures become an EECError with
 * code 9999 and Volley's message.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.LoginInfo;
import index.chat.data.OtherLoginType;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.ChangePasswordRequestParam;
import index.chat.dataAgent.core.requestParam.LoginRequestParam;
import index.chat.dataAgent.core.requestParam.ResetPasswordRequestParam;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IndexChatSDK Android
 *
 * Index Chat SDK数据接口代理类，负责和数据包通信和交互。
 * */

public class LoginDataAgent extends BaseDataAgent {

    // end point
    private static final String apiName_login = "user/login2";
    /**
     * Each path here is passed to DataConstants.genUrl by the matching task to build the POST URL.
     * loginFB sends exactly the same body as login and differs only in using this path.
     */
    private static final String apiName_loginFB = "user/loginFB";
    private static final String apiName_logout = "user/logout";
    private static final String apiName_resetPassword = "user/resetPassword";
    private static final String apiName_getfriend = "user/getFriends";
    private static final String apiName_isOtherLogin = "user/isOtherLogin";
    private static final String apiName_changePassword = "user/changePassword";
    private static final String apiName_registerGCM = "chat/registerNotificationTokens";

    /**
     * Context and token-expiry listener go to BaseDataAgent; every task below depends on the
     * inherited mContext and mRequestQueue, so both must be ready before any public method is
     * called.
     */
    public LoginDataAgent(Context context, ITokenExpireListener l) {
        super(context,l);
    }

    /*用户登录*/
    public interface LoginCallback {
        /**
         * Called after a response with no server error. loginInfo is null when the LoginInfo
         * constructor throws ParseException, so implementations must accept a null argument.
         */
        public void onLoginOK(LoginInfo loginInfo);
        /**
         * Gets back the same parameter object that was sent, with either the server's error,
         * UNKNOWERROR for a response that could not be read, or a code-9999 error for a transport
         * failure.
         */
        public void onLoginError(LoginRequestParam requestParam, EECError error);
    }
    /**
     * Returns once the request is queued; the callback runs later, when Volley delivers the
     * response or the failure.
     */
    public void login(LoginRequestParam requestParam, LoginCallback l) {
        LoginTask loginTask = new LoginTask(requestParam,l);
        loginTask.start();
    }

    /*使用facebook登录*/
    public void loginFB(LoginRequestParam requestParam, LoginCallback l) {

        // Uses the same fields as password login (account, company id, password, app version);
        // only the endpoint path differs.
        LoginTaskFB loginTaskFB = new LoginTaskFB(requestParam,l);
        loginTaskFB.start();

    }

    /**
     * Holds the parameters and callback for one login request. login() calls start() right after
     * construction, and the anonymous listeners keep both fields alive until the response arrives.
     */
    private class LoginTask  {
        private LoginRequestParam requestParam = null;
        private LoginCallback callback = null;
        public LoginTask(LoginRequestParam requestParam, LoginCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }
        protected void start() {
            LoginInfo loginInfo = new LoginInfo();

            // The app's own versionName is sent as VERSION. If the package lookup throws, sver
            // stays null, and org.json's put with a null value leaves VERSION out of the body
            // instead of sending a null.
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = null;
            String sver = null;
            try {
                info = manager.getPackageInfo(mContext.getPackageName(), 0);
                sver = info.versionName;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }

            //1.create url
            String url = DataConstants.genUrl(apiName_login);

            //2.create jsonObject
            JSONObject jsonObject = new JSONObject();
            // A failure while filling the body is only logged. The request is still sent with
            // whatever fields were added before the failure.
            try {
                jsonObject.put("USERID", requestParam.account);
                jsonObject.put("COMPANYID",requestParam.appCompanyId);
                jsonObject.put("PASSWORD", requestParam.password);
                jsonObject.put("VERSION", sver);
            }
            catch (Exception e) {
                Log.d("Login", "json exception userId = " + requestParam.account);
            }

            //3.create JsonObjectRequest
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, url, jsonObject, new  Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Login", "onResponse response = " + response);
                    try {
                        // Both genError and any JSON read inside this block can throw
                        // JSONException, which the outer catch reports as UNKNOWERROR, not as a
                        // login result.
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            LoginInfo loginInfo = null;
                            try {
                                // LoginInfo is built from the response together with the account
                                // that was sent, since the account is taken from the request
                                // parameters, not from the response.
                                loginInfo = new LoginInfo(response, requestParam.account);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            callback.onLoginOK(loginInfo);
                        } else {
                            callback.onLoginError(requestParam, error);
                        }
                    }
                    catch (JSONException e) {
                        callback.onLoginError(requestParam, EECError.UNKNOWERROR);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Login", "onErrorResponse response = " + error.getMessage());
                    // Volley calls this for network errors, timeouts and non-success HTTP
                    // statuses. All of them are reported with the fixed code 9999 and Volley's
                    // message text.
                    callback.onLoginError(requestParam, new EECError(9999, error.getMessage()));
                }
            });
            // The timeout is 20 seconds per attempt. The retry count reported is always 0, and
            // retry() rethrows the error so it reaches onLoginError.
            jsonRequest.setRetryPolicy(new RetryPolicy() {
                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }

                @Override
                public int getCurrentTimeout() {
                    return 20*1000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 0;
                }
            });
            //4.move it into queueRequest ,making it execute automatic
            mRequestQueue.add(jsonRequest);
        }
    }

    /**
     * Same fields, body and response handling as LoginTask, field for field. When either login
     * flow's request or parsing changes, the other has to be changed to match.
     */
    private class LoginTaskFB  {
        private LoginRequestParam requestParam = null;
        private LoginCallback callback = null;
        public LoginTaskFB(LoginRequestParam requestParam, LoginCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }
        protected void start() {
            LoginInfo loginInfo = new LoginInfo();

            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = null;
            String sver = null;
            try {
                // Same version lookup as password login: if the package is not found, sver is null
                // and VERSION is left out of the body.
                info = manager.getPackageInfo(mContext.getPackageName(), 0);
                sver = info.versionName;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }

            //1.create url
            String url = DataConstants.genUrl(apiName_loginFB);

            //2.create jsonObject
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("USERID", requestParam.account);
                jsonObject.put("COMPANYID",requestParam.appCompanyId);
                jsonObject.put("PASSWORD", requestParam.password);
                jsonObject.put("VERSION", sver);
            }
            catch (Exception e) {
                Log.d("Login", "json exception userId = " + requestParam.account);
            }

            //3.create JsonObjectRequest
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, url, jsonObject, new  Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Login", "onResponse response = " + response);
                    try {
                        // A success response from the Facebook endpoint must have the same shape
                        // as password login, because the same LoginInfo constructor parses it.
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            LoginInfo loginInfo = null;
                            try {
                                loginInfo = new LoginInfo(response, requestParam.account);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            callback.onLoginOK(loginInfo);
                        } else {
                            callback.onLoginError(requestParam, error);
                        }
                    }
                    catch (JSONException e) {
                        callback.onLoginError(requestParam, EECError.UNKNOWERROR);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Login", "onErrorResponse response = " + error.getMessage());
                    // Transport failures for Facebook login take the same code-9999 path as
                    // password login.
                    callback.onLoginError(requestParam, new EECError(9999, error.getMessage()));
                }
            });
            // This request uses the same single-attempt, 20-second policy as password login, so a
            // slow or failed Facebook login shows up at onErrorResponse with no second attempt.
            jsonRequest.setRetryPolicy(new RetryPolicy() {
                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }

                @Override
                public int getCurrentTimeout() {
                    return 20*1000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 0;
                }
            });
            //4.move it into queueRequest ,making it execute automatic
            mRequestQueue.add(jsonRequest);
        }
    }


    /**
     * 登出事件监听器
     * */
    public interface LogoutCallback {
        public void onLogoutOK();
        public void onLogoutError(EECError error);
    }
    /**
     * The token is read from PreferenceMgr when this is called, not passed in by the caller, so it
     * logs out whichever session is stored on the device at that moment.
     */
    public void logout(LogoutCallback l) {
        LogoutTask logoutTask = new LogoutTask(l);
        logoutTask.start();
    }
    private class LogoutTask  {
        public String token = null;
        public LogoutCallback callback = null;
        public LogoutTask(LogoutCallback l) {
            // The token is read once, in the constructor. If no token is stored, put drops the
            // TOKEN key and the request is sent without it.
            this.token = PreferenceMgr.getInstance(mContext).getToken();
            this.callback = l;
        }
        protected void start() {
            //1.create url
            String url = DataConstants.genUrl(apiName_logout);
            //2.create jsonObject
            JSONObject jsonObject = new JSONObject();
            // Any exception while building the body is swallowed, so the request is always queued.
            try {
                jsonObject.put("TOKEN", token);
            }
            catch (Exception e) {
            }
            //3.create JsonObjectRequest
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, url, jsonObject, new  Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Reset password", "onResponse response = " + response);
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            // Success only signals completion; nothing is read from the response
                            // body.
                            callback.onLogoutOK();
                        } else {
                            callback.onLogoutError(error);
                        }
                    }
                    catch (JSONException e) {
                        callback.onLogoutError(EECError.UNKNOWERROR);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // No retry policy is set for logout, so Volley's default timeout and retry
                    // behaviour apply before this listener runs.
                    Log.d("Login", "onErrorResponse response = " + error.getMessage());
                    callback.onLogoutError(new EECError(9999, error.getMessage()));
                }
            });

            //4.move it into queueRequest ,making it execute automatic
            mRequestQueue.add(jsonRequest);
        }
    }

    /**
     * 检查用户登陆状态
     * */
    public interface IsOtherLoginCallback {
        public void onIsOtherLoginError(EECError otherLoginStatusError);
        public void onIsOtherLoginResult(OtherLoginType otherLoginType);
    }
    /**
     * Unlike logout and getFriends, this takes the token as an argument instead of reading
     * PreferenceMgr, so the caller chooses which session to check.
     */
    public void isOtherLogin(String token, IsOtherLoginCallback callback) {
        IsOtherLoginTask isOtherLoginTask = new IsOtherLoginTask(token,callback);
        isOtherLoginTask.start();
    }
    private class IsOtherLoginTask {
        public String token;
        public IsOtherLoginCallback callback;
        public IsOtherLoginTask(String token,IsOtherLoginCallback callback) {
            this.token = token;
            this.callback = callback;
        }
        protected void start() {
            //1.create url
            String url = DataConstants.genUrl(apiName_isOtherLogin);
            //2.create jsonObject
            JSONObject jsonObject = new JSONObject();
            try {
                // A null token is dropped from the body by put, as in logout.
                jsonObject.put("TOKEN", token);
            }
            catch (Exception e) {
            }
            //3.create JsonObjectRequest
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, url, jsonObject, new  Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("IsOtherLoginTask", "onResponse response = " + response);
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            // RESULT 0 maps to EXPIRE, 1 to OTHERLOGIN and 2 to CURRENTSESSION.
                            // Any other number calls neither callback method. A missing or
                            // non-numeric RESULT throws JSONException and is reported as
                            // UNKNOWERROR.
                            int result = response.getInt("RESULT");
                            if (result == 0){
                                callback.onIsOtherLoginResult(OtherLoginType.EXPIRE);
                            }else if (result == 1){
                                callback.onIsOtherLoginResult(OtherLoginType.OTHERLOGIN);
                            }else if (result == 2) {
                                callback.onIsOtherLoginResult(OtherLoginType.CURRENTSESSION);
                            }
                        } else {
                            callback.onIsOtherLoginError(error);
                        }
                    }
                    catch (JSONException e) {
                        callback.onIsOtherLoginError(EECError.UNKNOWERROR);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("IsOtherLoginTask", "onErrorResponse response = " + error.getMessage());
                    // Transport failures and the 20-second timeout set below both arrive here as a
                    // code-9999 error.
                    callback.onIsOtherLoginError(new EECError(9999, error.getMessage()));
                }
            });
            // Timeout is 20 seconds. Retry count is reported as 0, and retry() rethrows so the
            // error reaches onIsOtherLoginError.
            jsonRequest.setRetryPolicy(new RetryPolicy() {
                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }

                @Override
                public int getCurrentTimeout() {
                    return 20*1000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 0;
                }
            });
            //4.move it into queueRequest ,making it execute automatic
            mRequestQueue.add(jsonRequest);
        }
    }

    /**
     * 为用户重置密码
     * */
    public interface ResetPasswordCallback {
        public void onResetPasswordSuccess();
        public void onResetPasswordError(ResetPasswordRequestParam resetPasswordRequestParam, EECError eecError);
    }
    /**
     * Queues the reset request and returns at once; the outcome comes back through
     * resetPasswordCallback.
     */
    public void resetPassword(ResetPasswordRequestParam resetPasswordRequestParam, ResetPasswordCallback resetPasswordCallback) {

        ResetPasswordTask resetPasswordTask = new ResetPasswordTask(resetPasswordRequestParam,resetPasswordCallback);
        resetPasswordTask.start();
    }
    private class ResetPasswordTask  {
        private ResetPasswordRequestParam requestParam = null;
        private ResetPasswordCallback callback = null;
        public ResetPasswordTask(ResetPasswordRequestParam requestParam, ResetPasswordCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }
        protected void start() {
            //1.create url
            String url = DataConstants.genUrl(apiName_resetPassword);

            //2.create jsonObject
            JSONObject jsonObject = new JSONObject();
            try {
                // The request names the user by account, company id, birthday and name and carries
                // no session token, so it can be used while logged out.
                jsonObject.put("USERID", requestParam.account);
                jsonObject.put("COMPANYID",requestParam.appCompanyId);
                jsonObject.put("BIRTHDAY", requestParam.birthday);
                jsonObject.put("NAME", requestParam.username);
            }
            catch (Exception e) {
                // A failure while filling the body is only logged, and the request is still sent.
                Log.d("Reset password", "json exception userId = " + requestParam.account);
            }
            //3.create JsonObjectRequest
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, url, jsonObject, new  Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Reset password", "onResponse response = " + response);
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            // Success only signals completion; no field of the response is read.
                            callback.onResetPasswordSuccess();
                        } else {
                            callback.onResetPasswordError(requestParam, error);
                        }
                    }
                    catch (JSONException e) {
                        callback.onResetPasswordError(requestParam, EECError.UNKNOWERROR);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Login", "onErrorResponse response = " + error.getMessage());
                    // No retry policy is set here, so Volley's defaults decide how long the reset
                    // waits before this error is reported.
                    callback.onResetPasswordError(requestParam, new EECError(9999, error.getMessage()));
                }
            });

            //4.move it into queueRequest ,making it execute automatic
            mRequestQueue.add(jsonRequest);
        }
    }

    /***
     * 获取用户好友列表
     * */
    public interface GetFriendCallback {
        /**
         * Both lists keep the order of the server's USERS and GROUPS arrays and are never null on
         * this path, though either may be empty.
         */
        public void onGetFriendCallback(List<User> UserList, List<Group> groupList);
        public void onGetFriendError(EECError error);
    }
    /**
     * Requires a stored session token; without one the request is never sent.
     */
    public void getFriends(GetFriendCallback callback) {
        GetFriendTask getfriendTask = new GetFriendTask(callback);
        getfriendTask.start();
    }
    private class GetFriendTask {
        private GetFriendCallback callback;
        public GetFriendTask(GetFriendCallback callback) {
            this.callback = callback;
        }
        protected void start() {
            //1.create url
            String url = DataConstants.genUrl(apiName_getfriend);
            //2.create jsonObject
            JSONObject jsonObject = new JSONObject();
            // With no stored token, start() returns before queuing anything, and neither callback
            // method is ever called.
            if (PreferenceMgr.getInstance(mContext).getToken() != null) {
                try {
                    jsonObject.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                }
                catch (Exception e) {
                    Log.d("GetFriend", "json exception ");
                }
            }else {
                return;
            }

            //3.create JsonObjectRequest
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, url, jsonObject, new  Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("GetFriend", "onResponse response = " + response);
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null) {
                            // Both arrays must be present. If either is missing, getJSONArray
                            // throws and the whole call reports UNKNOWERROR instead of a partial
                            // result. For example, USERS with two objects and an empty GROUPS
                            // gives a two-element user list and an empty group list.
                            JSONArray user_array = response.getJSONArray("USERS");
                            JSONArray group_array = response.getJSONArray("GROUPS");
                            ArrayList<User> userList = new ArrayList<User>();
                            ArrayList<Group> groupList = new ArrayList<Group>();
                            for (int i = 0; i < user_array.length(); i++) {
                                JSONObject user_result = user_array.getJSONObject(i);
                                // Each array element must be a JSON object; a non-object element
                                // throws JSONException, and the lists built so far are thrown
                                // away.
                                User user = new User(user_result);
                                userList.add(user);
                            }
                            for (int i = 0; i < group_array.length(); i++) {
                                JSONObject group_result = group_array.getJSONObject(i);
                                Group group = new Group(group_result);
                                groupList.add(group);
                            }

                            callback.onGetFriendCallback(userList, groupList);
                        } else {
                            callback.onGetFriendError(error);
                        }
                    }
                    catch (JSONException e) {
                        callback.onGetFriendError(EECError.UNKNOWERROR);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only the callback is called here; unlike the other tasks, nothing is logged
                    // for this failure.
                    callback.onGetFriendError(new EECError(9999, error.getMessage()));
                }
            });

            //4.move it into queueRequest ,making it execute automatic
            mRequestQueue.add(jsonRequest);
        }
    }

    /**
     * 修改用户密码
     * */
    public interface ChangePasswordCallback {
        public void onChangePasswordOK();
        public void onChangePasswordCurrentPasswordError();
        public void onChangePasswordError(ChangePasswordRequestParam requestParam, EECError error);
        public void onNewPasswordSameAsOldPassword();
        public void onChangePasswordConfirmError();
    }

    /**
     * Uses the stored session token; the three password strings are sent as given, and the
     * comparisons are left to the server.
     */
    public void changePassword(ChangePasswordRequestParam requestParam, ChangePasswordCallback l) {
        ChangePasswordTask changePasswordTask = new ChangePasswordTask(requestParam,l);
        changePasswordTask.start();
    }

    private class ChangePasswordTask {
        private ChangePasswordRequestParam requestParam = null;
        private ChangePasswordCallback callback = null;

        public ChangePasswordTask(ChangePasswordRequestParam requestParam, ChangePasswordCallback l) {
            this.requestParam = requestParam;
            this.callback = l;
        }

        protected void start() {
            //1.create url
            String url = DataConstants.genUrl(apiName_changePassword);
            //2.create jsonObject
            JSONObject jsonObject = new JSONObject();
            try {
                // Token, old, new and confirm passwords all go in one body; a null value makes put
                // leave that key out.
                jsonObject.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                jsonObject.put("OLDPASSWORD", requestParam.oldPwd);
                jsonObject.put("NEWPASSWORD", requestParam.newPwd);
                jsonObject.put("CONFIRMPASSWORD", requestParam.confirmPwd);
            }
            catch (Exception e) {
                callback.onChangePasswordError(requestParam, EECError.JSONPASEERROR);
            }
            //3.create JsonObjectRequest
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, url, jsonObject, new  Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("ChangePasswordTask", "onResponse response = " + response);
                    try {
                        EECError error = EECError.genError(response);
                        if (error == null){
                            callback.onChangePasswordOK();
                        }else {
                            // A confirm-password mismatch goes to its own callback. It is checked
                            // before the generic error branch.
                            if (error.equals(EECError.CONFIRM_PASSWORD_ERROR)) {
                                callback.onChangePasswordConfirmError();
                            }else {
                                callback.onChangePasswordError(requestParam, error);
                            }
                        }
                    }
                    catch (JSONException e) {
                        // A JSON failure here is reported as JSONPASEERROR, while the other tasks
                        // in this class use UNKNOWERROR for the same case.
                        callback.onChangePasswordError(requestParam, EECError.JSONPASEERROR);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport failures go to the generic error callback with code 9999 and the
                    // request parameters that were sent.
                    callback.onChangePasswordError(requestParam, new EECError(9999, error.getMessage()));
                }
            });

            //4.move it into queueRequest ,making it execute automatic
            mRequestQueue.add(jsonRequest);
        }
    }

    /**
     * 注册GCM到IndexChat服务器
     * */
    public void registerGCM(String token) {
        // Fire-and-forget: there is no callback, and the caller cannot tell whether registration
        // succeeded.
        RegisterGCMTask task = new RegisterGCMTask(token);
        task.start();
    }
    private class RegisterGCMTask {
        String mRegisterToken;
        public RegisterGCMTask(String token) {
            mRegisterToken = token;
        }
        protected void start() {
            //1.create url
            String url = DataConstants.genUrl(apiName_registerGCM);
            //2.create jsonObject
            JSONObject jsonObject = new JSONObject();
            // Registration is skipped with no trace when no session token is stored, so it has to
            // be called again after login for the push token to reach the server.
            if (PreferenceMgr.getInstance(mContext).getToken() != null) {
                try {
                    jsonObject.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                    // DEVICE is always the fixed string ANDROID; DEVICETOKEN is the push token
                    // passed to registerGCM, not the session token.
                    jsonObject.put("DEVICE", "ANDROID");
                    jsonObject.put("DEVICETOKEN", mRegisterToken);
                } catch (Exception e) {
                    Log.d("RegisterGCMTask", "json exception ");
                }
            }else {
                return;
            }
            
            //3.create JsonObjectRequest
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.POST, url, jsonObject, new  Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The server's reply is only logged; no error check is done on it.
                    Log.d("RegisterGCMTask", "onResponse response = " + response);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("RegisterGCMTask", "onErrorResponse = " + error);
                }
            });
            
            //4.move it into queueRequest ,making it execute automatic
            mRequestQueue.add(jsonRequest);
        }
    }

}
