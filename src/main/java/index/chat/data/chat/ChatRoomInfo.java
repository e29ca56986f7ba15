/*
 * Extends a chat room with per-user read records: the inherited fields are parsed first, then each
 * READDATE entry becomes a ChatMsgReadInfo.
 */
package index.chat.data.chat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomInfo extends ChatRoom {
	public List<ChatMsgReadInfo> readInfos;

	public ChatRoomInfo(JSONObject json) throws JSONException, ParseException {
		this._updateData(json);

		readInfos = new ArrayList<ChatMsgReadInfo>();
		JSONArray infos = json.getJSONArray("READDATE");
		for (int i = 0; i < infos.length(); i++) {
			ChatMsgReadInfo msgInfo = new ChatMsgReadInfo(infos.getJSONObject(i));
			readInfos.add(msgInfo);
		}
	}
}
