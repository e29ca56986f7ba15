/*
 * Holds a signed-in user's id, account, token, avatar and remit UUID, filled from a login response
 * JSON plus the account supplied separately.
 */
package index.chat.data;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

//使用者資訊的物件
public class LoginInfo implements Serializable
{
    public int userId = -1;
    public String account = null;
    public String token = null;
    public String avatar = null;
    public String remitUUId = null;

    /**
     * Empty state: userId -1 and every string null.
     */
    public LoginInfo()
    {
    }

    public LoginInfo(JSONObject dataJson, String account) throws JSONException, ParseException {
        updateData(dataJson, account);
    }

    /**
     * USERID, REMITUUID, TOKEN and AVATAR must all be present, since getInt and getString throw
     * JSONException on a missing key, leaving the object partly filled.
     */
    private void updateData(JSONObject dataJson, String account) throws JSONException, ParseException
    {
        //取資料
        this.userId = dataJson.getInt("USERID");
        this.remitUUId = dataJson.getString("REMITUUID");
        this.account = account;
        this.token = dataJson.getString("TOKEN");
        this.avatar = dataJson.getString("AVATAR");
    }

    @Override
    public String toString()
    {
        return new String("userId = " + this.userId + ", token = " + this.token);
    }
}
