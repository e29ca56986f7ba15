/*
 * Maps the Q or A marker on a support message to Question or Answer; getValue gives the marker
 * back, and unknown markers map to null.
 */
package index.chat.data.customservice;

import java.util.HashMap;

public enum QAType {

	/**
	 * Question
	 */
	Question("Q"), 

	/**
	 * Answer
	 */
	Answer("A");

	private String m_value;

	private QAType(String value) {
		this.m_value = value;
	}

	public static QAType getFromValue(String value) {
		return m_map.get(value);
	}

	public String getValue() {
		return m_value;
	}
	
	private static HashMap<String, QAType> m_map = new HashMap<String, QAType>();
	static {
		for (QAType type : QAType.values()) {
			m_map.put(type.m_value, type);
		}
	}
}
