/*
 * Base chat message holding the fields every message kind shares, read from the top level of the
 * JSON; each subclass calls this constructor first and then reads its own part of the nested
 * CONTENT object.
 */
package index.chat.data.MessageData;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageData {
	/**
	 * Not touched by parsing, so it stays false unless a caller sets it.
	 */
	public boolean isDateStart = false;
	public String messageId;
	public String chatRoomId;
	public int senderId;
	public Date date;
	public MessageType messageType;

	public MessageData() {

	}

	public MessageData(JSONObject obj) throws JSONException, ParseException {
		messageId = obj.getString("MESSAGEID");
		chatRoomId = obj.getString("CHATROOMID");
		senderId = obj.getInt("USER");

		String dateString = obj.getString("DATE");
		ISO8601DateFormat dateFormat = new ISO8601DateFormat();
		date = dateFormat.parse(dateString);

		// An unrecognized TYPE string yields UNKNOW rather than an exception.
		messageType = MessageType.getFromValue(obj.getJSONObject("CONTENT").getString("TYPE"));
	}

}
