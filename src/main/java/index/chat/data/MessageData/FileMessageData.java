/*
 * Builds a file chat message from the nested CONTENT.CONTENT object, taking its name, link and
 * expiry date; filePath is not in the JSON and is filled afterwards by MessageDataFactory from the
 * chat room and message ids.
 */
package index.chat.data.MessageData;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FileMessageData extends MessageData {
	public String fileName;
	public String fileLink;
	public String fileType;
	public String filePath;
	public Date expireDate;

	public FileMessageData() {

	}

	public FileMessageData(JSONObject json) throws JSONException, ParseException {
		super(json);
		JSONObject contentJson = json.getJSONObject("CONTENT").getJSONObject("CONTENT");

		fileName = contentJson.getString("FILENAME");
		fileLink = contentJson.getString("FILELINK");

		String expireDateString = contentJson.getString("EXPIREDATE");
		ISO8601DateFormat dateFormat = new ISO8601DateFormat();
		// A malformed EXPIREDATE makes the whole constructor fail with ParseException.
		expireDate = dateFormat.parse(expireDateString);
	}

}
