/*
 * Maps integer status codes to constants through a lookup table that the static block fills once
 * from values().
 */
package index.chat.data.profile;

import java.util.HashMap;

public enum AddrInfoStatus {
	None(-1), Fail(0), Success(1), Progress(2);

	private static HashMap<Integer, AddrInfoStatus> m_map = new HashMap<Integer, AddrInfoStatus>();
	static {
		for (AddrInfoStatus op : AddrInfoStatus.values()) {
			m_map.put(op.m_value, op);
		}
	}

	/**
	 * Any code not in the table, such as 5, falls back to None, so callers never get null.
	 */
	public static AddrInfoStatus getFromValue(int value) {
		AddrInfoStatus ret = m_map.get(value);
		if (ret == null)
			ret = None;
		return ret;
	}

	private int m_value = 0;

	private AddrInfoStatus(int value) {
		m_value = value;
	}

	public int getValue() {
		return m_value;
	}
}
