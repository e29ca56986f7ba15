/*
 * Converts the integer gender code, 0 or 1, to Male or Female through a table filled when the enum
 * loads; any other code yields null.
 */
package index.chat.data.chat;

import java.util.HashMap;

public enum Gender {
	Male(0), Female(1);

	private int m_value;

	private Gender(int value) {
		this.m_value = value;
	}

	public static Gender getFromValue(int value) {
		return m_map.get(value);
	}

	public int getValue() {
		return m_value;
	}

	private static HashMap<Integer, Gender> m_map = new HashMap<Integer, Gender>();
	static {
		for (Gender type : Gender.values()) {
			m_map.put(type.m_value, type);
		}
	}
}
