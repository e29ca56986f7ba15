/*
 * Lists IssueCategoryItem rows, each with an icon and a title, and reports taps through its own
 * listener interface rather than the widget's selection. Each row's holder keeps the position it
 * was last bound to, so a tap on a recycled row reports that row's current position.
 */
package index.chat.activity.issue.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import index.chat.R;

import java.util.List;

public class IssueCategoryAdapter extends BaseAdapter implements SpinnerAdapter {

    public interface IssueCategoryItemClickListener {
        public void onItemClick(int position);
    }

    /**
     * The click listener is attached once per inflated row and reads position and mListener only
     * at tap time. A listener set after the rows exist still gets clicks, and taps with no
     * listener set are ignored.
     */
    private class SpinnerViewHolder {

        int position;
        ImageView imageView;
        TextView textView;

        public SpinnerViewHolder(View v) {
            imageView = (ImageView)v.findViewById(R.id.id_category_icon_view);
            textView = (TextView)v.findViewById(R.id.id_category_text_view);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(position);
                    }
                }
            });
        }

        public void updateView(IssueCategoryItem item, int position) {
            imageView.setImageBitmap(item.icon);
            textView.setText(item.title);
            this.position = position;
        }
    }

    Context mContext;
    List<IssueCategoryItem> mDataList;

    IssueCategoryItemClickListener mListener;

    /**
     * The list is kept by reference, not copied.
     */
    public IssueCategoryAdapter(Context context, List<IssueCategoryItem> list) {
        mContext = context;
        mDataList = list;
    }

    public void setIssueCategoryItemClickListener(IssueCategoryItemClickListener l) {
        mListener = l;
    }

    public int getCount() {
        return mDataList.size();
    }

    public Object getItem(int position) {
        return mDataList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View rootView, ViewGroup parent) {
        View row = rootView;
        SpinnerViewHolder holder;

        if ( row == null) {
            Activity activity = (Activity) mContext;
            row = activity.getLayoutInflater().inflate(R.layout.row_issue_category, null);
            holder = new SpinnerViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (SpinnerViewHolder)row.getTag();
        }

        // Also refreshes the holder's stored position, which the row's click listener reports.
        holder.updateView(mDataList.get(position), position);

        return row;
    }
}
