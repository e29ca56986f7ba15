/*
 * Read flag of an order as stored in JSON, 0 for unread and 1 for read; getFromValue looks the
 * number up in a map and returns null for any other value, such as 2.
 */
package index.chat.data.cargo;

import java.util.HashMap;

public enum OrderReadStatus {
	UNREAD(0), READ(1);

	private int m_value;

	private static HashMap<Integer, OrderReadStatus> m_map = new HashMap<Integer, OrderReadStatus>();

	static {
		OrderReadStatus[] readStatus = OrderReadStatus.values();
		for (OrderReadStatus status : readStatus) {
			m_map.put(status.m_value, status);
		}
	}

	private OrderReadStatus(int value) {
		m_value = value;
	}

	public static OrderReadStatus getFromValue(int value) {
		return m_map.get(value);
	}

	public int getValue() {
		return m_value;
	}

}
