/*
 * Maps the TYPE string of a chat room's last message to one of five kinds through a table built
 * when the enum loads; ChatRoom uses it to decide whether there is text to show.
 */
package index.chat.data.chat;

import java.io.Serializable;
import java.util.HashMap;

public enum LastMsgContentType implements Serializable {
	TEXT("TEXT"), FILE("FILE"), IMAGE("IMAGE"), EMOJI("EMOJI"), ADDUSER(
			"ADDUSER");

	private String m_value;

	private LastMsgContentType(String value) {
		this.m_value = value;
	}

	public static LastMsgContentType getFromValue(String value) {
		return m_map.get(value);
	}

	private static HashMap<String, LastMsgContentType> m_map = new HashMap<String, LastMsgContentType>();

	static {
		for (LastMsgContentType type : LastMsgContentType.values()) {
			m_map.put(type.m_value, type);
		}
	}
}
