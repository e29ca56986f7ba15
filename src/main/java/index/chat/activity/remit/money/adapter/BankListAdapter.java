package index.chat.activity.remit.money.adapter;

import android.content.Context;

/**
 * Spinner adapter over the bank names from queryBankList. The caller puts its "Pilih Bank"
 * placeholder at index 0, so spinner positions are indices into the caller's list. Until
 * updateData is called the list is empty.
 */
public class BankListAdapter extends StringListAdapter<String> {

	public BankListAdapter(Context context) {
		super(context);
	}

	/**
	 * The bank name is its own row text. A null name shows as an empty row.
	 */
	@Override
	protected String getShowString(String bankName) {
		return bankName;
	}
}
