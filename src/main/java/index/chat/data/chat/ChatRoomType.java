/*
 * Maps the server's PERSONAL or GROUP room type string to a constant through a table built when
 * the enum loads.
 */
package index.chat.data.chat;

import java.util.HashMap;

public enum ChatRoomType {
	CHAT_ROOM_PERSONAL("PERSONAL"), // 个人对个人聊天室

	CHAT_ROOM_GROUP("GROUP"); // 群组聊天室
	private String m_value;

	private ChatRoomType(String value) {
		this.m_value = value;
	}

	public static ChatRoomType getFromValue(String value) {
		// Any string not in the table, including one in different letter case, gives null.
		return m_map.get(value);
	}

	private static HashMap<String, ChatRoomType> m_map = new HashMap<String, ChatRoomType>();

	static {
		for (ChatRoomType type : ChatRoomType.values()) {
			m_map.put(type.m_value, type);
		}
	}
}
