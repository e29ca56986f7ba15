package index.chat.activity.remit.money.data.enums;

import index.chat.R;
import index.chat.activity.remit.money.adapter.StringListAdapter;
import index.chat.base.ResourceCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * The sender's source of income, sent as sender_source_of_income. There is no "not chosen"
 * entry: the spinner starts on the first one.
 */
public enum MoneySource implements StringListAdapter.IStringAdapter {
    /**
     * Savings and Other share their value strings with MoneyTarget, but each enum keeps its own
     * map, so the lookups never mix.
     */
    Salary("SALARY", R.string.remit_money_source_salary),
    Business("BUSINESS", R.string.remit_money_source_business),
    Savings("SAVINGS", R.string.remit_money_source_savings),
    Other("OTHER", R.string.remit_money_source_other);

    /**
     * The string sent to and read from the server. It must be unique in this enum: a repeat would
     * overwrite the earlier map entry, and getFromValue would return the later constant.
     */
    String mValue;
    int mStringResource;

    /**
     * Built once when the class loads, mapping each value string to its constant.
     */
    static Map<String, MoneySource> mMap = new HashMap<>();
    static {
        for (MoneySource s : MoneySource.values()) {
            mMap.put(s.getValue(), s);
        }
    }

    MoneySource(String value, int stringResource) {
        mValue = value;
        mStringResource = stringResource;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Null for an unknown or null value.
     */
    public static MoneySource getFromValue(String value) {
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
