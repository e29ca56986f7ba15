/*
 * Turns the error fields of server JSON replies into EECError values that hold a numeric code and
 * a message. genError reads "ERR" and returns null for 0, a shared constant for each listed code,
 * or a new instance carrying "ERRMSG" otherwise. genErrorFromRemit does the same for replies keyed
 * by "statusCode" and "statusMsg", treating 1 as success. Callers test the result for null to
 * decide whether the call succeeded.
 */
package index.chat.dataAgent.core;

import org.json.JSONException;
import org.json.JSONObject;

public class EECError {

    public int errCode;
    public String errMsg;

    /**
     * A null message is stored as an empty string, so errors built through this constructor carry
     * a non-null errMsg.
     */
    public EECError(int errCode, String esg) {
        this.errCode = errCode;
        this.errMsg = esg == null ? "" : esg;
    }

    public static final EECError UNKNOWERROR = new EECError(9999, "client unknow error");
    public static final EECError JSONPASEERROR = new EECError(9998, "json parse error");

    public static final EECError EVENT_EXPIRE = new EECError(1000, "event Expire");

    public static final EECError CONFIRM_PASSWORD_ERROR = new EECError(2003, "confirm password error");

    public static final EECError PERMISSION_DENIED = new EECError(401, "permission denied");//权限不足
    public static final EECError TOKEN_EXPIRE = new EECError(403, "token expire");

    public static final EECError LOGIN_INFO_ERROR = new EECError(2000, "no this user or incorrect password");
    public static final EECError USER_NOT_REGISTER = new EECError(2006, "this not register");
    public static final EECError REGISTER_USER_EXIST = new EECError(2001, "already has this user");
    public static final EECError REGISTER_USER_ALREADY_REGISTER = new EECError(2004, "this user already register");
    //2009 this user already have an edit invite code (in register process)
    public static final EECError ALREADY_INSERT_INVITE_CODE = new EECError(2009, "don't have this invite code");
    //2010 don't have this invite code
    public static final EECError NO_THIS_INVITE_CODE = new EECError(2010, "don't have this invite code");
    public static final EECError BANK_ACCOUNT_NOT_FIND = new EECError(2011, "");

    public static final EECError VOUCHER_NOT_EXIST = new EECError(10001, "voucher code is not exist");
    public static final EECError USE_VERSION_ERR = new EECError(10003, "Silahkan unduh app versi terbaru, terima kasih.");

    /**
     * Throws JSONException when "ERR" is absent or not an int; a missing "ERRMSG" only yields an
     * empty message.
     */
    public static EECError genError(JSONObject json) throws JSONException {
        int ERR = json.getInt("ERR");
        EECError err = null;
        switch (ERR) {
            case 0:
                err = null;
                break;
            // Code 10000 becomes a new error with code 1000 and the server's message, so it
            // matches EVENT_EXPIRE by code but is not that same object.
            case 10000:
                String errmsg10000 = json.has("ERRMSG") ? json.getString("ERRMSG") : "";
                err = new EECError(1000, errmsg10000);
                break;
            //10003 version too low
            case 10003:
                err = USE_VERSION_ERR;
                break;

            case 10001:
                err = VOUCHER_NOT_EXIST;
                break;

            case 2000:
                err = LOGIN_INFO_ERROR;
                break;
            case 2001:
                err = REGISTER_USER_EXIST;
                break;
            case 2003:
                err = CONFIRM_PASSWORD_ERROR;
                break;
            case 2004:
                err = REGISTER_USER_ALREADY_REGISTER;
                break;
            case 2006:
                err = USER_NOT_REGISTER;
                break;
            case 2009:
                err = ALREADY_INSERT_INVITE_CODE;
                break;
            case 2010:
                err = NO_THIS_INVITE_CODE;
                break;
            case 401:
                err = PERMISSION_DENIED;
                break;
            case 403:
                err = TOKEN_EXPIRE;
                break;
            // Unlisted codes, for example 2011, keep their number and message in a fresh instance
            // rather than reusing a constant such as BANK_ACCOUNT_NOT_FIND.
            default:
                String errmsg = json.has("ERRMSG") ? json.getString("ERRMSG") : "";
                err = new EECError(ERR, errmsg);
                break;
        }
        return err;
    }

    /**
     * Unlike genError, "statusMsg" is read with getString, so a non-1 status without that key
     * throws JSONException instead of giving an empty message.
     */
    public static EECError genErrorFromRemit(JSONObject json) throws JSONException {
        int statusCode = json.getInt("statusCode");
        EECError err = null;
        if(statusCode != 1){
            err = new EECError(statusCode, json.getString("statusMsg"));
        }
        return  err;
    }

}
