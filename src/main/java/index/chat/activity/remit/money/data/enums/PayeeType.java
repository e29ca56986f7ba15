package index.chat.activity.remit.money.data.enums;

import index.chat.R;
import index.chat.activity.remit.money.adapter.StringListAdapter;
import index.chat.base.ResourceCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * The sender's relationship to the payee, sent as recipinent_relationship and stored with a
 * saved payee. None ("not chosen") must stay first: the spinners start on it and refuse it.
 */
public enum PayeeType implements StringListAdapter.IStringAdapter {
    /**
     * Its value "NONE" maps back to None, so a saved payee with no relationship reads back as
     * None, while an unknown string gives null.
     */
    None("NONE", R.string.remit_payee_type_none),
    Spouse("SPOUSE", R.string.remit_payee_type_spouse),
    Parent("PARENT", R.string.remit_payee_type_parent),
    Child("CHILD", R.string.remit_payee_type_child),
    Sibling("SIBLING", R.string.remit_payee_type_sibling),
    Relative("RELATIVE", R.string.remit_payee_type_relative),
    Friend("FRIEND", R.string.remit_payee_type_friend),
    Other("OTHER", R.string.remit_payee_type_other);

    /**
     * The string sent to and read from the server. It must stay unique in this enum, because a
     * repeated key in the map would make getFromValue return the later constant.
     */
    String mValue;
    int mStringResource;

    /**
     * Built once when the class loads, mapping each value string to its constant.
     */
    static Map<String, PayeeType> mMap = new HashMap<>();
    static {
        for (PayeeType s : PayeeType.values()) {
            mMap.put(s.getValue(), s);
        }
    }

    PayeeType(String value, int stringResource) {
        mValue = value;
        mStringResource = stringResource;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Null for an unknown or null value.
     */
    public static PayeeType getFromValue(String value) {
        return mMap.get(value);
    }

    /**
     * Looked up on every call, so it follows the current locale; needs ResourceCenter's context.
     */
    @Override
    public String getShowString() {
        return ResourceCenter.getInstance().getApplicationContext().getResources().getString(mStringResource);
    }
}
