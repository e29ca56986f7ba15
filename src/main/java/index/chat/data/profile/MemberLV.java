/*
 * Maps member level codes 1 to 4 to constants through a table built once from values().
 */
package index.chat.data.profile;

import java.util.HashMap;

public enum MemberLV {
	STAFF(1), APPM(2), AGENT(3), GENERAL(4);

	private static HashMap<Integer, MemberLV> m_map = new HashMap<Integer, MemberLV>();
	static {
		for (MemberLV op : MemberLV.values()) {
			m_map.put(op.m_value, op);
		}
	}

	/**
	 * Unknown codes, such as 0 or 5, return GENERAL instead of null.
	 */
	public static MemberLV getFromValue(int value) {
		MemberLV ret = m_map.get(value);
		if (ret == null)
			ret = GENERAL;
		return ret;
	}

	private int m_value = 0;

	private MemberLV(int value) {
		m_value = value;
	}

	public int getValue() {
		return m_value;
	}
}
