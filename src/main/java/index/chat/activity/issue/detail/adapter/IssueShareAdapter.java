/*
 * Supplies share options as rows with an icon and a label, for a list or a spinner. Row taps are
 * reported by position to a listener set through setIssueCategoryItemClickListener. Rows are
 * recycled, and each row's holder keeps the position it was last bound to.
 */
package index.chat.activity.issue.detail.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import index.chat.R;
import index.chat.data.issue.ShareType;

import java.util.List;

public class IssueShareAdapter extends BaseAdapter implements SpinnerAdapter {
	public interface IssueItemClickListener {
		public void onItemClick(int position);
	}
	
	Context mContext;
	List<ShareType> mDataList;
	/**
	 * Null until set. It may be set after rows exist, since clicks read it at click time.
	 */
	IssueItemClickListener mListener;

	public IssueShareAdapter(Context context, List<ShareType> list) {
		mContext = context;
		mDataList = list;
	}
	
	public void setIssueCategoryItemClickListener(IssueItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SpinnerViewHolder holder = null;

		if (convertView == null) {
			convertView = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.row_issue_share, null);
			holder = new SpinnerViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (SpinnerViewHolder) convertView.getTag();
		}

		holder.updateView(mDataList.get(position), position);

		return convertView;
	}

	private class SpinnerViewHolder {
		ImageView imageView;
		TextView textView;
		/**
		 * Updated on every bind, so the click listener, attached once when the row is created,
		 * reports the row's current position rather than the one it was inflated for.
		 */
		int position;
		
		public SpinnerViewHolder(View view) {
			imageView = (ImageView)view.findViewById(R.id.id_icon_view);
			textView = (TextView)view.findViewById(R.id.id_text_view);
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener set, taps are ignored.
					if(mListener != null) {
						mListener.onItemClick(position);
					}
				}
			});
		}

		public void updateView(ShareType item, int position) {
			imageView.setImageResource(item.getmImageResource());
			textView.setText(item.getStringResource());
			this.position = position;
		}
	}
}
