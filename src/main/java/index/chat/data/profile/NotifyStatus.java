/*
 * Maps the codes 1 and 0 to TurnOn and TurnOff through a table built once from values().
 */
package index.chat.data.profile;

import java.util.HashMap;

public enum NotifyStatus {

	TurnOn(1), TurnOff(0);

	private static HashMap<Integer, NotifyStatus> m_map = new HashMap<Integer, NotifyStatus>();
	static {
		for (NotifyStatus op : NotifyStatus.values()) {
			m_map.put(op.m_value, op);
		}
	}

	/**
	 * Returns null for any other code, so callers must check the result.
	 */
	public static NotifyStatus getFromValue(int value) {
		return m_map.get(value);
	}

	private int m_value = 0;

	private NotifyStatus(int value) {
		m_value = value;
	}

	public int getValue() {
		return m_value;
	}

}
