/*
 * Builds an emoji chat message: after the shared fields are parsed, CONTENT.CONTENT holds a JSON
 * string rather than an object, so it is parsed a second time to read the emoji id and its group
 * id.
 */
package index.chat.data.MessageData;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class EmojiMessageData extends MessageData {
	public String emjiId;
	public int emojiGroupId;

	public EmojiMessageData() {

	}

	public EmojiMessageData(JSONObject json) throws JSONException, ParseException {
		super(json);
		String contentString = json.getJSONObject("CONTENT").getString("CONTENT");
		JSONObject contentJson = new JSONObject(contentString);

		emjiId = contentJson.getString("EMOJI_ID");
		emojiGroupId = contentJson.getInt("EMOJI_GROUP_ID");
	}

}
