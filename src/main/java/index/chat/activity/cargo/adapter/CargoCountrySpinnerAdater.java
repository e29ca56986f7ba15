/*
 * Supplies CargoCountryInfo entries to a spinner, showing each country's name in the app's current
 * language. updateData hands over the list, and getView recycles rows with a ViewHolder kept in
 * each row's tag. For each row it picks enName or twName according to the language ResourceCenter
 * reports.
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
import index.chat.data.LanguageType;
import index.chat.data.cargo.CargoCountryInfo;

import java.util.ArrayList;

public class CargoCountrySpinnerAdater extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater = null;
	/**
	 * Null until updateData runs. getCount reads it directly, so updateData has to come before the
	 * adapter is used.
	 */
	private ArrayList<CargoCountryInfo> mDataList = null;
	
	public CargoCountrySpinnerAdater (Context context) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}


	@Override
	public CargoCountryInfo getItem(int position) {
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
			convertView = mInflater.inflate(R.layout.layout_spinner_item_white, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		CargoCountryInfo goodsCountry = getItem(position);
		LanguageType languageType = ResourceCenter.getInstance().getAppCurrentLanguage();
		
		// Only IN and ZH set the label here: IN shows enName and ZH shows twName. Any other
		// language leaves the text view as it was.
		if (languageType.equals(LanguageType.IN)) {
			viewHolder.updateView(goodsCountry.enName);
		} else  if (languageType.equals(LanguageType.ZH)) {
			viewHolder.updateView(goodsCountry.twName);
		}
		
		return convertView;
	}
	
	public void updateData(ArrayList<CargoCountryInfo> dataList) {
		// Replaces the list reference without sending any change notification to attached views.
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
