/*
 * Backs a list of shipping orders. Each row shows the order date, a localized status label and a
 * dot marking unread orders. Unlike the spinner adapters, this adapter owns its list from
 * construction: updateData appends the given orders and cleanData empties the list. getView
 * recycles rows through a tag-held ViewHolder, whose updateView formats each order and calls
 * fetchStatus for the status label.
 */
package index.chat.activity.cargo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import index.chat.R;
import index.chat.data.cargo.OrderReadStatus;
import index.chat.data.cargo.OrderStatus;
import index.chat.data.cargo.ShippingOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CargoOrderListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater = null;
	private ArrayList<ShippingOrder> mDataList = null;
	
	public CargoOrderListAdapter (Context context) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Created empty here, so getCount returns 0 before any data arrives. The null checks in
		// getCount and getItem only matter if this field is ever set to null.
		mDataList = new ArrayList<ShippingOrder>();
	}
	
	@Override
	public int getCount() {
		if (null != mDataList) {
			return mDataList.size();
		} else {
			return 0;
		}
	}

	@Override
	public ShippingOrder getItem(int position) {
		if (null != mDataList) {
			return mDataList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.row_cargo_order_list, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.updateView(getItem(position));
		return convertView;
	}
	
	private class ViewHolder {
		View    dotView;
		TextView orderDate;
		TextView orderStatus;
		
		public ViewHolder(View view) {
			dotView = view.findViewById(R.id.id_row_cargo_order_list_dot);
			orderDate = (TextView)view.findViewById(R.id.id_row_cargo_list_order_date);
			orderStatus = (TextView)view.findViewById(R.id.id_row_cargo_list_order_status);
		}
		
		public void updateView(ShippingOrder order) {
			// Dates render as a four-digit year, month and day joined by slashes, using the
			// device's default locale and time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
			orderDate.setText(formatter.format(order.orderDate));
			orderStatus.setText(fetchStatus(order.orderStatus.getValue()));
			// The dot is hidden with INVISIBLE rather than GONE, so it keeps its space and the row
			// layout does not shift between read and unread orders.
			if (order.isRead.equals(OrderReadStatus.READ)) {
				dotView.setVisibility(View.INVISIBLE);
			} else {
				dotView.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Turns a numeric status into display text by comparing it with each OrderStatus value.
	 * Waiting maps to code_0, finish to code_1, error to code_2 and cancel to code_3; any other
	 * number shows three dashes.
	 */
	private String fetchStatus(int orderStatus) {
		if (orderStatus == OrderStatus.WaitingToBeProcessed.getValue()) {
			return 	mContext.getResources().getString(R.string.cargo_order_status_code_0);
		} else if (orderStatus == OrderStatus.Finish.getValue()) {
			return 	mContext.getResources().getString(R.string.cargo_order_status_code_1);
		} else if (orderStatus == OrderStatus.Cancel.getValue()) {
			return 	mContext.getResources().getString(R.string.cargo_order_status_code_3);
		} else if (orderStatus == OrderStatus.Error.getValue()) {
			return 	mContext.getResources().getString(R.string.cargo_order_status_code_2);
		} else {
			return "---";
		}
	}
	
	/**
	 * Appends rather than replaces. Calling it twice with the same list shows each order twice
	 * unless cleanData runs in between.
	 */
	public void updateData(ArrayList<ShippingOrder> dataList) {
		for (int i = 0; i < dataList.size(); i++) {
			mDataList.add(dataList.get(i));
		}
	}
	
	public void cleanData() {
		mDataList.clear();
	}
}
