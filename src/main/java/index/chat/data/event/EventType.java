/*
 * Names the server event types; getFromValue looks one up by its wire string through a map built
 * once when the enum loads, and gives null for unknown or null input.
 */
package index.chat.data.event;

import java.util.HashMap;

public enum EventType {
	CHAT_ADD_USER("CHAT_ADD_USER"), CHAT_NEW_MESSAGE("CHAT_NEW_MESSAGE"), CHAT_REMOVE_USER("CHAT_REMOVE_USER"), CHAT_MARK_READ(
			"CHAT_MARK_READ"), INVITE_FRIEND_OR_GROUP("INVITE_FRIEND_OR_GROUP"), OTHER_USER_LOGIN("OTHER_USER_LOGIN");

	private static HashMap<String, EventType> m_map = new HashMap<String, EventType>();
	static {
		for (EventType t : EventType.values()) {
			m_map.put(t.m_value, t);
		}
	}

	private String m_value;

	EventType(String initValue) {
		this.m_value = initValue;
	}

	public static EventType getFromValue(String value) {
		return m_map.get(value);
	}
}
