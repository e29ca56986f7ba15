/*
 * Maps wire type strings and ordinal indexes to message kinds. Both lookup maps are filled once in
 * the static block, and both lookups return UNKNOW instead of null for an unmatched key.
 */
package index.chat.data.MessageData;

import java.util.HashMap;

public enum MessageType {
	UNKNOW(""), TEXT("TEXT"), ADDUSER("ADDUSER"), IMAGE("IMAGE"), EMOJI("EMOJI"), FILE("FILE"), REMOVEUSER("REMOVEUSER");

	private String m_value;
	private int m_index;

	private static HashMap<String, MessageType> m_map = new HashMap<String, MessageType>();
	private static HashMap<Integer, MessageType> m_Indexmap = new HashMap<Integer, MessageType>();

	static {
		// Enum constants are constructed before this block runs, which is why the maps are filled
		// here and not from the constructor.
		MessageType[] messageTypes = MessageType.values();
		for (MessageType messageType : messageTypes) {
			m_map.put(messageType.m_value, messageType);
			m_Indexmap.put(messageType.m_index, messageType);
		}
	}

	private MessageType(String v) {
		m_value = v;
		// The index is the declaration position, for example IMAGE is 3, so reordering the
		// constants changes every stored index.
		m_index = this.ordinal();
	}

	public int getIndex() {
		return m_index;
	}

	public static MessageType getFromValue(String value) {
		MessageType temp = m_map.get(value);

		return (temp != null) ? temp : UNKNOW;
	}

	public static MessageType getFromIndex(int index) {
		MessageType temp = m_Indexmap.get(index);

		return (temp != null) ? temp : UNKNOW;
	}

}
