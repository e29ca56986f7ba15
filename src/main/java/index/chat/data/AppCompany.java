/*
 * Maps the company codes 213, 214 and 215 to enum constants through a static lookup table filled
 * once from values(); getFromValue(214) returns INDEX and any other code returns null.
 */
package index.chat.data;

import java.util.HashMap;

public enum AppCompany
{

    EEC(213),
    INDEX(214),
    VNEX(215);

    private static HashMap<Integer, AppCompany> m_map = new HashMap<Integer, AppCompany>();
    static
    {
        AppCompany[] values = AppCompany.values();
        for (AppCompany value : values)
        {
            m_map.put(value.getValue(), value);
        }
    }
    private int m_value;

    private AppCompany(int value)
    {
        m_value = value;
    }

    public static AppCompany getFromValue(int value)
    {
        return m_map.get(value);
    }

    public int getValue()
    {
        return m_value;
    }
}
