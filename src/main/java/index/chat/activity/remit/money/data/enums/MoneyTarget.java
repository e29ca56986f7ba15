package index.chat.activity.remit.money.data.enums;

import index.chat.R;
import index.chat.activity.remit.money.adapter.StringListAdapter;
import index.chat.base.ResourceCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * The purpose of the remittance, sent as sender_remittance_purpose and stored with a saved
 * payee. None ("not chosen") must stay first: the spinners start on it and refuse it.
 */
public enum MoneyTarget implements StringListAdapter.IStringAdapter {
    /**
     * Its value "NONE" maps back to None, so getFromValue tells "not chosen" (None) apart from an
     * unknown string (null).
     */
    None("NONE", R.string.remit_money_target_none),
    FamilySupport("FAMILY_SUPPORT", R.string.remit_money_target_family_support),
    Education("EDUCATION", R.string.remit_money_target_education),
    Medical("MEDICAL", R.string.remit_money_target_medical),
    Savings("SAVINGS", R.string.remit_money_target_savings),
    Other("OTHER", R.string.remit_money_target_other);

    /**
     * The string sent to and read from the server. It must be unique in this enum, since the map
     * keeps only the last constant put under a repeated key.
     */
    String mValue;
    int mStringResource;

    /**
     * Built once when the class loads, mapping each value string to its constant.
     */
    static Map<String, MoneyTarget> mMap = new HashMap<>();
    static {
        for (MoneyTarget s : MoneyTarget.values()) {
            mMap.put(s.getValue(), s);
        }
    }

    MoneyTarget(String value, int stringResource) {
        mValue = value;
        mStringResource = stringResource;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Null for an unknown or null value.
     */
    public static MoneyTarget getFromValue(String value) {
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
