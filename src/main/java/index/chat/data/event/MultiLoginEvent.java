/*
 * Event for OTHER_USER_LOGIN that also requires a TOKEN key, stored in loginToken; a missing TOKEN
 * throws JSONException.
 */
package index.chat.data.event;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiLoginEvent extends Event {
	public String loginToken=null;

	public MultiLoginEvent(JSONObject obj) throws JSONException, ParseException {
		super(obj);
		loginToken=obj.getString("TOKEN");
	}

}
