/*
 * Lists search results as rows showing a category icon, title, author and creation time. getView
 * inflates or reuses a row and its holder, then updateView binds one IssueItem. The author's name
 * arrives later through a cache callback, and the holder's boundItem lets a late callback tell
 * whether its row has since been rebound to another item. updateData swaps in a new list and
 * refreshes the attached view.
 */
package index.chat.activity.issue.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import index.chat.R;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.User;
import index.chat.data.issue.IssueItem;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

public class IssueSearchAdapter extends BaseAdapter {

    private class IssueRowViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView authorView;
        TextView dateView;
        /**
         * The item this row currently shows; the asynchronous author callback compares against it.
         */
        IssueItem boundItem;

        public IssueRowViewHolder(View v) {
            imageView = (ImageView)v.findViewById(R.id.id_issue_search_imageview);
            titleView = (TextView)v.findViewById(R.id.id_issue_search_title);
            authorView = (TextView)v.findViewById(R.id.id_issue_search_author);
            dateView = (TextView)v.findViewById(R.id.id_issue_search_date);
        }

        public void updateView(final IssueItem item) {
            boundItem = item;
            WeakReference<Bitmap> imageBtimap = new WeakReference<Bitmap>(ResourceCenter.getInstance().getArticleCategoryIcon(item.issueCategory));
            imageView.setImageBitmap(imageBtimap.get());
            titleView.setText(item.title);
            // The current user's own items show the localized self label with no lookup.
            if (item.userId == PreferenceMgr.getInstance(mContext).getUserId())
                authorView.setText(mContext.getResources().getString(R.string.gen_my_self));
            else {
                // Cleared first, so a recycled row does not show the previous item's author while
                // the lookup is pending.
                authorView.setText("");
                DataService.getInstance(mContext)
                        .getUserInfoFromCache(item.userId, new UserDataAgent.GetUserInfoFromCacheCallback() {

                            public void onGetUserInfoFromCacheOK(User user) {
                                // The row may have been rebound to another item before this
                                // callback runs; writing then would put this author on the wrong
                                // row.
                                if (boundItem != item)
                                    return;
                                authorView.setText(user.name + "");
                            }

                            // On error the author view stays empty.
                            public void onGetUserInfoFromError(int code, EECError error) {
                            }
                        });
            }
            // HH gives a 24-hour hour while aa still appends the AM/PM marker, in the default
            // locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm aa");
            String time = dateFormat.format(item.createTime);
            dateView.setText(time);
        }
    }

    Context mContext;
    List<IssueItem> mDataList;

    public IssueSearchAdapter(Context c, List<IssueItem> items) {

        mContext = c;
        mDataList = items;
    }

    /**
     * Replaces the list reference rather than copying it; notifyDataSetChanged makes the attached
     * view rebind its rows from the new list.
     */
    public void updateData(List<IssueItem> items) {
        mDataList = items;
        notifyDataSetChanged();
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
        IssueRowViewHolder holder;

        if ( row == null) {
            Activity activity = (Activity) mContext;
            row = activity.getLayoutInflater().inflate(R.layout.row_issue_search, null);
            holder = new IssueRowViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (IssueRowViewHolder)row.getTag();
        }

        holder.updateView(mDataList.get(position));

        return row;
    }
}
