/*
 * Models one chat room as parsed from a server JSON object, and can be refilled in place from a
 * newer object. Both the JSON constructor and updateData go through _updateData, which overwrites
 * every field, resets the unread count and builds a display string for the last message via
 * handleLastMsg. The no-argument constructor leaves every field unset, for callers that fill them
 * in themselves.
 */
package index.chat.data.chat;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom implements Serializable {
	public String chatRoomId;
	public String chatRoomName;
	public ChatRoomType chatRoomType;
	public String lastMsg;
	public LastMsgContentType lastMsgContentType;
	public Boolean isRemind;
	public Boolean isOfficial;
	public List<Integer> chatRoomUsers;
	public Date date;
	public int unReadCount;
	public int lastLastMsgSender = -1;

	public ChatRoom() {

	}

	public ChatRoom(JSONObject json) throws JSONException, ParseException {
		this._updateData(json);
	}

	protected void _updateData(JSONObject json) throws JSONException,
			ParseException {
		chatRoomId = json.getString("CHATROOMID");
		chatRoomName = json.getString("CHATROOMNAME");
		chatRoomType = ChatRoomType.getFromValue(json.getString("CHATROOMTYPE"));
		// An empty LASTMSG string means the room has no last message, so type, sender and text are
		// all cleared; otherwise LASTMSG is read as a nested object.
		if (!json.getString("LASTMSG").equals("")) {
			lastMsgContentType = LastMsgContentType.getFromValue(json
					.getJSONObject("LASTMSG").getString("TYPE"));
			lastLastMsgSender = json.getJSONObject("LASTMSG").getInt("USERID");
			lastMsg = handleLastMsg(lastMsgContentType,
					json.getJSONObject("LASTMSG"));
		} else {
			lastMsgContentType = null;
			lastLastMsgSender = -1;
			lastMsg = null;
		}

		// A missing or null ISREMIND or ISOFFICIAL counts as false.
		isRemind = json.isNull("ISREMIND") ? false : json
				.getBoolean("ISREMIND");

		isOfficial = json.isNull("ISOFFICIAL") ? false : json
				.getBoolean("ISOFFICIAL");

		chatRoomUsers = new ArrayList<Integer>();
		JSONArray tmpArray = json.getJSONArray("USERS");
		for (int i = 0; i < tmpArray.length(); i++) {
			int uId = tmpArray.getInt(i);
			chatRoomUsers.add(uId);
		}

		String dd = json.getString("DATE");
		ISO8601DateFormat format = new ISO8601DateFormat();
		date = format.parse(dd);

		// Each refresh sets unReadCount back to 0, so a caller tracking unread messages must set
		// it again after updateData.
		unReadCount = 0;
	}

	/**
	 * Only TEXT messages yield visible text, taken from CONTENT; every other type, a null type or
	 * a missing CONTENT gives an empty string.
	 */
	private String handleLastMsg(LastMsgContentType type, JSONObject msg) {
		if (type == null) {
			return "";
		}
		if (type.equals(LastMsgContentType.TEXT)) {
			try {
				return msg.getString("CONTENT");
			} catch (JSONException e) {
				return "";
			}
		} else if (type.equals(LastMsgContentType.EMOJI)) {
			return "";
		} else if (type.equals(LastMsgContentType.FILE)) {
			return "";
		} else if (type.equals(LastMsgContentType.IMAGE)) {
			return "";
		} else if (type.equals(LastMsgContentType.ADDUSER)) {
			return "";
		}
		return "";
	}

	public void updateData(JSONObject json) throws JSONException, ParseException {
		this._updateData(json);
	}

	@Override
	public String toString() {
		return new String("chatRoomId = " + chatRoomId + ", chatRoomName = "
				+ chatRoomName + ", chatRoomType = " + chatRoomType + ", ");
	}
}
