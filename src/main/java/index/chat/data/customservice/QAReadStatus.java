/*
 * Maps the integer read flag, 1 for read and 0 for unread, to a constant; any other value gives
 * null.
 */
package index.chat.data.customservice;

import java.util.HashMap;

public enum QAReadStatus {

	Read(1),  UnRead(0);

	private int m_value;

	private QAReadStatus(int value) {
		this.m_value = value;
	}

	public static QAReadStatus getFromValue(int value) {
		return m_map.get(value);
	}

	public int getValue() {
		return m_value;
	}
	
	private static HashMap<Integer, QAReadStatus> m_map = new HashMap<Integer, QAReadStatus>();
	static {
		for (QAReadStatus type : QAReadStatus.values()) {
			m_map.put(type.m_value, type);
		}
	}
}
