/*
 * Advertisement page kinds keyed by lowercase wire strings; fromValueOf looks a string up in a map
 * built at class load and returns null for an unknown value, and toString gives back the wire
 * string.
 */
package index.chat.data.advertisement;

import java.util.HashMap;

public enum AdvType {
	MAIN("main"), TIM("tim"), REMIT("remit");

	private final String type;
	static HashMap<String, AdvType> mMap = new HashMap<String, AdvType>();
	static {
		AdvType[] enums = AdvType.values();
		for (AdvType e : enums) {
			mMap.put(e.type, e);
		}
	}

	AdvType(String type) {
		this.type = type;
	}

	public boolean equalsName(String otherName) {
		if (otherName == null)
			return false;
		return type.equals(otherName);
	}

	public static AdvType fromValueOf(String type) {
		return mMap.get(type);
	}

	@Override
	public String toString() {
		return type;
	}
}
