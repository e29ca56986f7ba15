/*
 * Builds one user's read record from a JSON object that holds USERID and DATE keys.
 */
package index.chat.data.chat;

import android.net.ParseException;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgReadInfo implements Serializable {
	public int userId = -1;
	public Date date = null;

	public ChatMsgReadInfo(JSONObject json) throws JSONException,
			ParseException, java.text.ParseException {
		userId = json.getInt("USERID");
		// DATE must be a string the ISO 8601 parser accepts, or construction fails with a parse
		// exception.
		String dd = json.getString("DATE");
		ISO8601DateFormat format = new ISO8601DateFormat();
		date = format.parse(dd);
	}
}
