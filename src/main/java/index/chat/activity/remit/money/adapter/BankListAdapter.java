package index.chat.activity.remit.money.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import index.chat.R;

import java.util.List;

/**
 * Spinner adapter over the bank names from queryBankList. The caller puts its "Pilih Bank"
 * placeholder at index 0, so spinner positions are indices into the caller's list. Until
 * updateData is called the list is empty.
 */
public class BankListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<String> mDataList = null;

	public BankListAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public String getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.layout_string_list_item, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.updateView(getItem(position));

		return convertView;
	}

	/**
	 * Keeps the list itself, not a copy; the callers call notifyDataSetChanged afterwards.
	 */
	public void updateData(List<String> dataList) {
		mDataList = dataList;
	}

	private class ViewHolder {
		TextView name;

		public ViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.id_string_list_item_text);
		}

		public void updateView(String bankName) {
			name.setText(bankName == null ? "" : bankName);
		}
	}
}
