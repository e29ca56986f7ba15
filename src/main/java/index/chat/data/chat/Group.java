/*
 * Builds a group record from a server JSON object, reading its descriptive fields, its linked chat
 * room id and its member list.
 */
package index.chat.data.chat;

import index.chat.data.group.GroupType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable {
	public int id;
	public String name; // 群组名称
	public String des; // 群组描述
	public String chatRoomId; // 群组聊天室id
	public String avatar; // 群组头像
	public List<String> users; // 群组成员
	public GroupType groupType;

	public Group(JSONObject json) throws JSONException {
		id = json.getInt("ID");
		name = json.getString("NAME");
		des = json.getString("DES");
		chatRoomId = json.getString("CHATROOMID");
		avatar = json.getString("AVATAR");
		groupType = GroupType.getFromValue(json.getInt("TYPE"));

		JSONArray jsonUsers = json.getJSONArray("USERS");
		users = new ArrayList<String>();
		// Member ids are kept as strings, read with getString, unlike the integer user ids kept by
		// ChatRoom.
		for (int i = 0; i < jsonUsers.length(); i++) {
			String uid = jsonUsers.getString(i);
			users.add(uid);
		}
	}
}
