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
 * Spinner adapter over any list whose items tell their own row text through IStringAdapter
 * (vouchers, saved payees, the remit enums), or whose subclass tells it through getShowString.
 * Until updateData is called the list is empty.
 */
public class StringListAdapter<T> extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<T> mDataList = null;

	public StringListAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Before updateData the list is null and the spinner has no rows.
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public T getItem(int position) {
		// No bounds check; positions come from the adapter's own count.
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
			// Inflated against the parent for its layout params but not attached, as the adapter
			// contract requires.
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
	 * Keeps the list itself (not a copy) and refreshes the spinner, so callers may keep indexing
	 * their list by the spinner position.
	 */
	public void updateData(List<T> dataList) {
		mDataList = dataList;
		notifyDataSetChanged();
	}

	private class ViewHolder {
		TextView name;

		public ViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.id_string_list_item_text);
		}

		public void updateView(T item) {
			// A null item, or a null row text, shows as an empty row.
			String text = item == null ? null : getShowString(item);
			name.setText(text == null ? "" : text);
		}
	}

	protected String getShowString(T item) {
		// Items must implement IStringAdapter unless a subclass overrides this. Any other item
		// type fails here with a ClassCastException.
		return ((IStringAdapter) item).getShowString();
	}

	public interface IStringAdapter {
		String getShowString();
	}
}
