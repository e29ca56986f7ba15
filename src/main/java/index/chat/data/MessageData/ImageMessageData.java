/*
 * Builds an image chat message the same way as a file message, with a snapshot link as well as the
 * full link; every one of the four keys read here is required, and filePath is set later by
 * MessageDataFactory.
 */
package index.chat.data.MessageData;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMessageData extends MessageData {
	public String fileName;
	public String fileSnapshotLink;
	public String fileLink;
	public String fileType;
	public String filePath;
	public Date expireDate;

	public ImageMessageData() {

	}

	public ImageMessageData(JSONObject json) throws JSONException, ParseException {
		super(json);
		JSONObject contentJson = json.getJSONObject("CONTENT").getJSONObject("CONTENT");

		fileName = contentJson.getString("FILENAME");
		fileSnapshotLink = contentJson.getString("FILESNAPSHOTLINK");
		fileLink = contentJson.getString("FILELINK");
		String expireDateString = contentJson.getString("EXPIREDATE");
		ISO8601DateFormat dateFormat = new ISO8601DateFormat();
		expireDate = dateFormat.parse(expireDateString);
	}

}
