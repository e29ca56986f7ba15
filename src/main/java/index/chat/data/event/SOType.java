/*
 * Kinds of object an event parameter can refer to, looked up by wire string, so "CHATROOM"
 * resolves to CAHTROOM; unknown strings give null.
 */
package index.chat.data.event;

import java.util.HashMap;

public enum SOType {
	USER("USER"), USERS("USERS"), CAHTROOM("CHATROOM"), CHATMSG("CHATMSG");

	private static HashMap<String, SOType> m_map = new HashMap<String, SOType>();
	static {
		for (SOType t : SOType.values()) {
			m_map.put(t.m_value, t);
		}
	}

	private String m_value;

	SOType(String initValue) {
		this.m_value = initValue;
	}

	public static SOType getFromValue(String value) {
		return m_map.get(value);
	}
}
