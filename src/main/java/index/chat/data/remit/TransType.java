/*
 * Maps the two transfer type codes to enum constants through a static lookup table filled once
 * when the enum class loads.
 */
package index.chat.data.remit;

import java.util.HashMap;
import java.util.Map;

public enum TransType {
    BTB("BTB"),
    PIN("PIN");
    String mValue;

    static Map<String, TransType> mMap = new HashMap<>();
    static {
        for (TransType s: TransType.values()) {
            mMap.put(s.getValue(), s);
        }
    }
    TransType(String value) {
        mValue = value;
    }
    public String getValue() {
        return mValue;
    }
    /**
     * Returns null for any code not in the table.
     */
    public static TransType getFromValue(String i) {
        return mMap.get(i);
    }
}
