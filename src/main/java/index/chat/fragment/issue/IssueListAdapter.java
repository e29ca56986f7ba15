/*
 * Holds issue rows in one growing list and renders each into row_issue_list through a view holder
 * kept in the row's tag. IssueFragment appends each page with updateData and clears the rows with
 * cleanData, then calls notifyDataSetChanged itself, since neither method does.
 */
package index.chat.fragment.issue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.issue.IssueItem;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class IssueListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<IssueItem> mDataList;


    public IssueListAdapter(Context context) {
        mContext = context;
        mDataList = new ArrayList<>();
    }

    /**
     * Appends in the given order and never replaces existing rows, so each page ends up after the
     * previous one.
     */
    public void updateData(ArrayList<IssueItem> dataList) {


        for (IssueItem item : dataList) {
            mDataList.add(item);
        }

    }

    public void cleanData() {
        if (mDataList != null) {
            mDataList.clear();
        }
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public IssueItem getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids move whenever the rows are cleared and reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IssueRowViewHolder viewHolder;
        if (convertView == null) {
            // The context must be an Activity because of this cast.
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.row_issue_list, null);
            viewHolder = new IssueRowViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (IssueRowViewHolder) convertView.getTag();
        }

        // A position outside the list leaves a recycled row showing its previous content.
        if (mDataList != null && mDataList.size() > 0 && position <= mDataList.size() - 1) {
            viewHolder.updateView(mDataList.get(position));
        }

        return convertView;
    }


    private class IssueRowViewHolder {

        ImageView imageView;
        TextView titleView;
        TextView authorView;
        TextView dateView;
        TextView replyCount;

        public IssueRowViewHolder(View rootView) {
            imageView = (ImageView) rootView.findViewById(R.id.id_issue_row_imageview);
            titleView = (TextView) rootView.findViewById(R.id.id_issue_row_title);
            authorView = (TextView) rootView.findViewById(R.id.id_issue_row_author);
            dateView = (TextView) rootView.findViewById(R.id.id_issue_row_date);
            replyCount = (TextView) rootView.findViewById(R.id.id_issue_row_reply_count);
        }

        public void updateView(final IssueItem issue) {
            // The icon is looked up by the issue's category and passed as-is; a null bitmap clears
            // the image.
            WeakReference<Bitmap> tempIcon = new WeakReference<>(ResourceCenter.getInstance().getArticleCategoryIcon(issue.issueCategory));
            imageView.setImageBitmap(tempIcon.get());

            titleView.setText(issue.title);
            authorView.setText(String.valueOf(issue.name));
            // Uses the device's default locale and time zone, with a new formatter on every bind.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm aa");
            String dateToStr = dateFormat.format(issue.createTime);
            dateView.setText(dateToStr);
            // Reply counts are capped for display: 150 shows "99+", while 99 shows "99".
            if (issue.replyCount > 99) {
                replyCount.setText("99+");
            } else {
                replyCount.setText(String.valueOf(issue.replyCount));
            }

        }
    }
}
