/*
 * Group kinds with integer codes 0 and 1; getFromValue boxes the int for the map lookup, so 1
 * gives Official and any other code, e.g. 2, gives null.
 */
package index.chat.data.group;

import java.util.HashMap;

public enum GroupType {
	General(0), Official(1);

	private static HashMap<Integer, GroupType> m_map = new HashMap<Integer, GroupType>();
	static {
		for (GroupType t : GroupType.values()) {
			m_map.put(t.m_value, t);
		}
	}

	private int m_value;

	GroupType(int initValue) {
		this.m_value = initValue;
	}

	public static GroupType getFromValue(int value) {
		return m_map.get(value);
	}
	public int getValue() {
		return m_value;
	}
}
