/*
 * Maps the integer reply flag, 1 for replied and 0 for not yet replied, to a constant through a
 * table built when the enum loads; other values give null.
 */
package index.chat.data.customservice;

import java.util.HashMap;

public enum QuestionStatus {

	Reply(1),  UnReply(0);

	private int m_value;

	private QuestionStatus(int value) {
		this.m_value = value;
	}

	public static QuestionStatus getFromValue(int value) {
		return m_map.get(value);
	}

	public int getValue() {
		return m_value;
	}
	
	private static HashMap<Integer, QuestionStatus> m_map = new HashMap<Integer, QuestionStatus>();
	static {
		for (QuestionStatus type : QuestionStatus.values()) {
			m_map.put(type.m_value, type);
		}
	}
}
