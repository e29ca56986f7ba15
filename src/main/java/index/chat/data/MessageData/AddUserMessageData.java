/*
 * Builds a message announcing added chat members: the base constructor fills the shared fields
 * first, then the nested CONTENT.CONTENT array is read into a list of user ids in array order.
 */
package index.chat.data.MessageData;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUserMessageData extends MessageData {
	public ArrayList<Integer> addUsers = null;

	public AddUserMessageData() {

	}

	public AddUserMessageData(JSONObject json) throws JSONException, ParseException {
		super(json);
		JSONArray contentJson = (JSONArray) json.getJSONObject("CONTENT").get("CONTENT");

		addUsers = new ArrayList<Integer>();
		for (int i = 0; i < contentJson.length(); i++) {
			// Each element goes through its string form, so both 42 and "42" become 42; a
			// non-numeric element throws NumberFormatException.
			addUsers.add(Integer.valueOf(contentJson.get(i).toString()));
		}

	}

}
