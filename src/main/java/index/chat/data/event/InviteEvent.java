/*
 * Holds only the shared Event fields; its own class lets callers tell invitations apart.
 */
package index.chat.data.event;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteEvent extends Event {

	public InviteEvent(JSONObject obj) throws JSONException, ParseException {
		super(obj);
	}
	
}
