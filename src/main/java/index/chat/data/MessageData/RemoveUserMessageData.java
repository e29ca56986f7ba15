/*
 * Builds a message announcing a removed chat member, reading one user id from the nested
 * CONTENT.CONTENT object; -1 remains only on instances made with the no-argument constructor.
 */
package index.chat.data.MessageData;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveUserMessageData extends MessageData {
	public int removeUser = -1;

	public RemoveUserMessageData() {

	}

	public RemoveUserMessageData(JSONObject json) throws JSONException, ParseException {
		super(json);
		JSONObject contentJson = json.getJSONObject("CONTENT").getJSONObject("CONTENT");
		removeUser = contentJson.getInt("USER");
	}

}
