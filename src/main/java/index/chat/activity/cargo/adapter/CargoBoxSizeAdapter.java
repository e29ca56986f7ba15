/*
 * Feeds a list of CargoBox entries to a spinner-style list, one row per entry showing its title.
 * Callers hand the list over through updateData, and getView then inflates or recycles a white
 * spinner row. It fills the row's single text view through a ViewHolder kept in the row's tag.
 */
package index.chat.activity.cargo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.cargo.CargoBox;

import java.util.ArrayList;

public class CargoBoxSizeAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater = null;
	/**
	 * Stays null until updateData is called, so getCount and getItem need updateData to run first.
	 * The list is held by reference, not copied.
	 */
	private ArrayList<CargoBox> mDataList = null;
	
	public CargoBoxSizeAdapter (Context context) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}


	@Override
	public CargoBox getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled. A new row is inflated and tagged with its holder only when
		// convertView is null; otherwise the holder stored in the tag is reused.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.layout_spinner_item_white, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		CargoBox goodsCountry = getItem(position);
		ResourceCenter.getInstance().getAppCurrentLanguage();
		viewHolder.updateView(goodsCountry.title);
		return convertView;
	}
	
	public void updateData(ArrayList<CargoBox> dataList) {
		mDataList = dataList;
	}

	private class ViewHolder {
		TextView name;
		
		public ViewHolder(View view) {
			name = (TextView)view.findViewById(R.id.id_widget_spinner_item_text);
		}
		
		public void updateView(String spinnerItem) {
			name.setText(spinnerItem.toString());
		}
		
	}
}
