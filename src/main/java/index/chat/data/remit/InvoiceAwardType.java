/*
 * Maps invoice award codes "0" to "12" to constants, each paired with a display text, through a
 * table that the static block builds once from values().
 */
package index.chat.data.remit;

import java.util.HashMap;
import java.util.Map;

/**
 * 發票中獎類別
 */
public enum InvoiceAwardType {
	award0("0", "未中獎"), award1("1", "$200,000"), award2("2", "$40,000"), award3(
			"3", "$10,000"), award4("4", "$4,000"), award5("5", "$1,000"), award6(
			"6", "$200"), award7("7", "Selamat!! $ 2,000,000"), award8("8",
			"Selamat !! $ 10,000,000"), award9("9", "Cloud $ 2,000"), award10(
			"10", "Cloud $ 1,000,000"), award11("11", "Cloud $ 500"), award12(
			"12", "Cloud $ 800");

	static Map<String, InvoiceAwardType> mMap = new HashMap<String, InvoiceAwardType>();

	static {
		InvoiceAwardType[] values = InvoiceAwardType.values();
		for (InvoiceAwardType item : values) {
			mMap.put(item.getValue(), item);
		}
	}

	String mValue;
	String mShowValue;

	InvoiceAwardType(String value, String showValue) {
		this.mValue = value;
		this.mShowValue = showValue;
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * Looks up a constant by its string code. For example, "3" gives award3, and any string
	 * outside "0" to "12" returns null.
	 */
	public static InvoiceAwardType getFromValue(String value) {
		return mMap.get(value);
	}
}
