/*
 * Names two sort orders by their one-letter codes.
 */
package index.chat.data.customservice;

import java.util.HashMap;

public enum OrderSortType {
	SortByCreateDate("Q"), SortByReplyDate("A");

	private String m_value;

	private OrderSortType(String value) {
		this.m_value = value;
	}

	public static OrderSortType getFromValue(int value) {
		// The int is taken as a character code: 81 becomes "Q" and gives SortByCreateDate, 65
		// becomes "A" and gives SortByReplyDate; other values give null.
		return m_map.get(String.valueOf((char) value));
	}

	public String getValue() {
		return m_value;
	}

	private static HashMap<String, OrderSortType> m_map = new HashMap<String, OrderSortType>();
	static {
		for (OrderSortType type : OrderSortType.values()) {
			m_map.put(type.m_value, type);
		}
	}
}
