/*
 * Maps the integer codes 0, 1 and 2 to EXPIRE, OTHERLOGIN and CURRENTSESSION through a static
 * table filled from values(); any other code, such as 3, makes getFromValue return null.
 */
package index.chat.data;

import java.util.HashMap;

public enum OtherLoginType
{


    EXPIRE(0),
    OTHERLOGIN(1),
    CURRENTSESSION(2);

    private static HashMap<Integer, OtherLoginType> m_map = new HashMap<Integer, OtherLoginType>();
    static
    {
        OtherLoginType[] values = OtherLoginType.values();
        for (OtherLoginType value : values)
        {
            m_map.put(value.getValue(), value);
        }
    }
    private int m_value;

    private OtherLoginType(int value)
    {
        m_value = value;
    }

    public static OtherLoginType getFromValue(int value)
    {
        return m_map.get(value);
    }

    public int getValue()
    {
        return m_value;
    }
}
