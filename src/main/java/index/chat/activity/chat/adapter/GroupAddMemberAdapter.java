/*
 * Feeds an adapter view with group member tiles, where position 0 always shows the add-member dock
 * and every later position shows a member's name, avatar and delete button. Tapping delete removes
 * that entry from the list given to updateData, redraws, then passes the removed user's id and
 * position to the registered listener. Avatars load asynchronously through DataService, and each
 * row's ViewHolder remembers the URL it last asked for so that late callbacks are dropped.
 */
package index.chat.activity.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.User;
import index.chat.service.DataService;
import index.chat.widget.GroupMemberItem;

import java.util.List;

public class GroupAddMemberAdapter extends BaseAdapter {
    private static final int LAYOUT_GROUP_MEMBER_ITEM = R.layout.row_group_add_member;
    private static final int ID_MEMBER_ITEM = R.id.id_row_group_add_member_item;
    private static final int ID_ADD_MEMBER_ITEM = R.id.id_row_group_add_member_dock;

    public interface OnAddMemerRemoveListener {
        public void OnAddMemberRemove(int uid, int position);
    }

    private LayoutInflater mInflater = null;
    private List<User> mDataList = null;
    private OnAddMemerRemoveListener mMemberRemoveListener = null;
    private Context mContext;

    /**
     * Child views of one inflated row, stored as the row's tag so a recycled row skips
     * findViewById; boundAvatarUrl is the URL this row currently expects, or null after a reset.
     */
    private class ViewHolder {
        public GroupMemberItem memberItem = null;
        public RelativeLayout  addItem = null;
        private String boundAvatarUrl = null;

        /**
         * The URL is recorded before the early return, so a null or the literal string "null"
         * still replaces the binding. Thumbnails are a fifth of the screen, e.g. 1080 x 1920 gives
         * 216 x 384.
         */
        private void loadAvatar(final String avatarUrl) {
            boundAvatarUrl = avatarUrl;
            if (avatarUrl == null || avatarUrl.equals("null")) {
                return;
            }

            int thumbHeight = ResourceCenter.getInstance().getScreenHeight() / 5;
            int thumbWidth = ResourceCenter.getInstance().getScreenWidth() / 5;
            DataService.getInstance(mContext).loadImage(avatarUrl, thumbWidth,
                    thumbHeight, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (!avatarUrl.equals(boundAvatarUrl)) {
                        return;
                    }
                    // Volley can answer first with an immediate response whose bitmap is null when
                    // the image isn't cached yet, so the cleared avatar stays until the real
                    // bitmap arrives.
                    if (response.getBitmap() != null) {
                        memberItem.setAvatar(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!avatarUrl.equals(boundAvatarUrl)) {
                        return;
                    }
                    memberItem.setAvatar(null);
                }
            });
        }
    }

    public GroupAddMemberAdapter(Context ctx) {
        mContext = ctx;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnAddMemberRemoveListener(OnAddMemerRemoveListener l) {
        mMemberRemoveListener = l;
    }

    /**
     * Keeps the caller's list itself, so deletions made here change it too; no redraw is
     * triggered, and it must be set before getCount runs because mDataList starts null.
     */
    public void updateData(List<User> dataList) {
        mDataList = dataList;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public User getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after a deletion.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vholder = null;
        int itemWidth = ResourceCenter.getInstance().getScreenWidth() / 5;
        if (convertView == null) {
            convertView = mInflater.inflate(LAYOUT_GROUP_MEMBER_ITEM, null);

            vholder = new ViewHolder();
            vholder.memberItem = (GroupMemberItem) convertView.findViewById(ID_MEMBER_ITEM);
            vholder.addItem = (RelativeLayout) convertView.findViewById(ID_ADD_MEMBER_ITEM);
            vholder.memberItem.setAvatarSize(itemWidth);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }
        // A recycled row may still show the previous user's avatar; clearing boundAvatarUrl makes
        // any callback still pending for that user return early.
        vholder.memberItem.setAvatar(null);
        vholder.boundAvatarUrl = null;

        final User user = getItem(position);
        // Index 0 of the list backs the dock tile, and its User is fetched but not shown, so
        // members begin at position 1.
        if (position == 0) {
            vholder.memberItem.setVisibility(View.GONE);
            vholder.addItem.setVisibility(View.VISIBLE);
        } else {
            // The avatar load starts before the row is made visible; the callback writes into this
            // holder only if it still shows the same avatar URL when it arrives.
            vholder.loadAvatar(user.avatar);
            vholder.memberItem.setVisibility(View.VISIBLE);
            vholder.addItem.setVisibility(View.GONE);
            vholder.memberItem.setItemName(user.name);
            vholder.memberItem.setDeleteClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pop data from dataset
                    mDataList.remove(position);
                    notifyDataSetChanged();
                    // The list has already shrunk when the listener runs, so the position it gets
                    // refers to the list as it was before removal.
                    if (mMemberRemoveListener != null) {
                        mMemberRemoveListener.OnAddMemberRemove(user.id, position);
                    }
                }
            });
        }

        return convertView;
    }
}
