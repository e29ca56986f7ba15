/*
 * Builds an emoji keyboard view: a strip of group cover icons above a grid of the emojis in the
 * selected group. A tapped emoji is forwarded to a registered listener. getView must run before
 * show, since show and the grid rely on the views it finds. show rebuilds the strip from
 * EmojiService and loads group 0 only when no group is loaded yet. Tapping a cover drops the
 * current adapter, so the chosen group is always loaded.
 */
package index.chat.app;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import index.chat.R;
import index.chat.data.chat.EmojiData;
import index.chat.data.chat.EmojiGroupData;
import index.chat.service.EmojiService;
import index.chat.widget.EmojiSelectItem;

import java.util.List;

public class EmojiKeyboardController implements AdapterView.OnItemClickListener {
    //Data
    // Context
    Context mContext = null;

    //Layout inflater
    LayoutInflater mInflater = null;

    //Root View
    ViewGroup mRootView = null;

    //GridView
    GridView mGridView = null;
    GridViewAdapter mGridViewAdapter = null;

    //Select Bar
    LinearLayout mSelectbar = null;
    ProgressBar mProgressbar = null;

    // Listener
    OnEmojiClickListener mListener = null;

    public EmojiKeyboardController(Context ctx) {
        mContext = ctx;
        // The inflater from the constructor's context builds each grid cell; the root view uses
        // the inflater passed to getView instead.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ViewGroup getView(LayoutInflater inflater) {
        // The root view is inflated once and reused, so later calls return the same instance
        // whichever inflater is passed.
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.emoji_keyboard, null);
            mGridView = (GridView) mRootView.findViewById(R.id.emoji_gridView);
            mSelectbar = (LinearLayout) mRootView.findViewById(R.id.id_emoji_select_bar);
            mProgressbar = (ProgressBar) mRootView.findViewById(R.id.id_emoji_select_progressbar);
            mGridView.setOnItemClickListener(this);
        }
        return mRootView;
    }

    public void show() {
        if (mSelectbar != null) {
            mSelectbar.removeAllViews();
        }
        // The loop reads this many entries from the cover list, so the count must not exceed the
        // list's size.
        int emojiCurGroupCount = EmojiService.getInstance().getCurrentEmojiCount();
        List<EmojiGroupData> dataList = EmojiService.getInstance().getEmojiGroupCoverList();

        if (dataList != null) {
            for (int i = 0; i < emojiCurGroupCount; i++) {
                EmojiSelectItem item = new EmojiSelectItem(mContext);
                item.setIcon(dataList.get(i).mCoverResId);
                // The tag carries the group id boxed as an object; the click handler unboxes it
                // with the (int) cast and loads that group.
                item.setTag(dataList.get(i).mGroupId);

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the adapter first forces changeEmojiGroup to reload, even when
                        // the tapped group is the one already showing.
                        mGridViewAdapter = null;
                        changeEmojiGroup((int) view.getTag());
                    }
                });

                mSelectbar.addView(item);
            }

            // Takes effect only when no adapter exists, as on the first show; after that, the last
            // chosen group stays in the grid.
            changeEmojiGroup(0);
        }
    }


    private void changeEmojiGroup(int groupId) {
        // A non-null adapter means a group is already in the grid, so nothing is fetched.
        if (mGridViewAdapter == null) { //else:has been loaded.
            Log.d("EmojiController", "changeEmojiGroup:" + groupId);
            List<EmojiData> list = EmojiService.getInstance().getEmojiList(groupId);
            mGridViewAdapter = new GridViewAdapter(list);
            mGridView.setAdapter(mGridViewAdapter);
        }
    }

    public void setEmonjiClickListener(OnEmojiClickListener listener) {
        mListener = listener;
    }


    //GridView click listener
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (mListener != null) {
            // Position i indexes the adapter currently set on the grid, so the emoji returned
            // belongs to the group on screen.
            EmojiData data = (EmojiData) mGridViewAdapter.getItem(i);
            mListener.onEmojiClick(data);
        }
    }

    // GridView 的 adapter
    private class GridViewAdapter extends BaseAdapter {
        public List<EmojiData> mDataList = null;
        int onRowCount = 5;// 一行的columns數

        public GridViewAdapter(List<EmojiData> list) {
            mDataList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder = null;

            // View-holder reuse: a cell is inflated only when the grid has none to recycle. Its
            // ImageView is kept in the tag, so recycled cells skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_emoji_keyboard, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (mDataList.get(position) != null) {
                holder.icon.setImageDrawable(mDataList.get(position).drawable);
            }

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            public ImageView icon = null;
        }
    }

    /////////////////////////////////////////////////////////
    //  Emoji Click Listener
    public interface OnEmojiClickListener {
        public void onEmojiClick(EmojiData data);
    }
}
