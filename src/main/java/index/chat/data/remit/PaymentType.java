/*
 * Maps the payment codes "CVS" and "BARCODE" to constants through a table built once from
 * values().
 */
package index.chat.data.remit;

import java.util.HashMap;
import java.util.Map;

public enum PaymentType {
	CVS("CVS"), BARCODE("BARCODE");

	static Map<String, PaymentType> mMap = new HashMap<String, PaymentType>();

	static {
		PaymentType[] values = PaymentType.values();
		for (PaymentType item : values) {
			mMap.put(item.getValue(), item);
		}
	}

	String mValue;

	PaymentType(String value) {
		this.mValue = value;
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * Any other string, including one that differs only in letter case, returns null.
	 */
	public static PaymentType getFromValue(String value) {
		return mMap.get(value);
	}
}
