/*
 * Processing state of a shipping order keyed by its numeric wire value from 0 to 3; getFromValue
 * returns null for any number outside these four.
 */
package index.chat.data.cargo;

import java.util.HashMap;

public enum OrderStatus {
	WaitingToBeProcessed(0), Finish(1), Error(2), Cancel(3);

	private int m_value;

	private static HashMap<Integer, OrderStatus> m_map = new HashMap<Integer, OrderStatus>();

	static {
		OrderStatus[] status = OrderStatus.values();
		for (OrderStatus s : status) {
			m_map.put(s.m_value, s);
		}
	}

	private OrderStatus(int value) {
		m_value = value;
	}

	public static OrderStatus getFromValue(int value) {
		return m_map.get(value);
	}

	public int getValue() {
		return m_value;
	}

}
