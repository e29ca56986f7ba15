/*
 * Maps the TYPE string of a push payload to a notification kind through a lookup table built once
 * from values(). Lookup goes by wire value, not constant name: "QUESTION" gives CUSTOMSERVICE,
 * while "CUSTOMSERVICE", null or any unknown string gives null.
 */
package index.chat.data;

import java.util.HashMap;

// 推播通知類型
public enum NotifyPayloadType
{
    SHIPPING("SHIPPING"),
    CUSTOMSERVICE("QUESTION"),
    CHAT("CHAT"),
    ARTICLE("ARTICLE"),
    VOUCHER("VOUCHER"),
    REMIT("REMIT");

    private  static HashMap<String, NotifyPayloadType> m_map = new HashMap<String, NotifyPayloadType>();
    static
    {
        NotifyPayloadType[] values = NotifyPayloadType.values();
        for (NotifyPayloadType value : values)
        {
            m_map.put(value.getValue(), value);
        }
    }
    private String m_value;

    private NotifyPayloadType(String value)
    {
        m_value = value;
    }

    public static NotifyPayloadType getFromValue(String value)
    {
        return m_map.get(value);
    }

    public String getValue()
    {
        return m_value;
    }
}
