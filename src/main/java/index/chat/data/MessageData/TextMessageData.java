/*
 * Builds a text chat message; unlike the other kinds, the text sits directly in CONTENT.CONTENT as
 * a string, with no further nesting.
 */
package index.chat.data.MessageData;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessageData extends MessageData {
	public String text;

	public TextMessageData() {

	}

	public TextMessageData(JSONObject json) throws JSONException, ParseException {
		super(json);
		JSONObject contentJson = json.getJSONObject("CONTENT");

		text = contentJson.getString("CONTENT");
	}

}
