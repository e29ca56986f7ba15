/*
 * Adapts a list of group members into rows that show a name, an asynchronously loaded avatar and a
 * delete button. The delete button only reports the user's id and position to the registered
 * listener; the list itself changes only when removeUser is called. Each recycled row's ViewHolder
 * remembers the avatar URL it last requested, and image callbacks for any other URL are dropped.
 */
package index.chat.activity.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.User;
import index.chat.service.DataService;
import index.chat.widget.GroupMemberItem;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
    private static final int LAYOUT_GROUP_MEMBER_ITEM = R.layout.row_group_member;
    private static final int ID_MEMBER_ITEM = R.id.id_row_group_member_item;

    public interface OnMemerRemoveListener {
        public void OnMemberRemove(int uid, int position);
    }

    private LayoutInflater mInflater = null;
    private List<User> mDataList = null;
    private OnMemerRemoveListener mMemberRemoveListener = null;
    private Context mContext;

    /**
     * Row views cached in the row's tag; boundAvatarUrl is the URL the row expects, or null after
     * a reset.
     */
    private class ViewHolder {
        public GroupMemberItem memberItem = null;
        private String boundAvatarUrl = null;

        /**
         * Setting boundAvatarUrl first means even a skipped load (null or "null") replaces the
         * row's binding. Thumbnails are a fifth of the screen, e.g. 1080 x 1920 gives 216 x 384.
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
                    // Volley may first deliver an immediate response with a null bitmap when the
                    // image isn't cached; the cleared avatar stays until the real one arrives.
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

    public GroupMemberAdapter(Context ctx) {
        mContext = ctx;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnMemberRemoveListener(OnMemerRemoveListener l) {
        mMemberRemoveListener = l;
    }


    /**
     * Holds the caller's list, not a copy, and does not redraw; it must be set before getCount
     * runs since mDataList starts null.
     */
    public void updateData(List<User> dataList) {
        mDataList = dataList;
    }

    /**
     * Does nothing when no list is set; otherwise removes from the caller's list and redraws. The
     * position must be within the list.
     */
    public void removeUser(int position) {
        if (mDataList != null) {
            mDataList.remove(position);
            notifyDataSetChanged();
        }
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
        // Ids are positions, so they shift after removeUser.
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
            vholder.memberItem.setAvatarSize(itemWidth);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }
        // Clears what a recycled row showed for its earlier user, so that user's pending avatar
        // callback is ignored.
        vholder.memberItem.setAvatar(null);
        vholder.boundAvatarUrl = null;

        final User user = getItem(position);
        if (user != null) {
            vholder.loadAvatar(user.avatar);
        }
        vholder.memberItem.setVisibility(View.VISIBLE);
        vholder.memberItem.setItemName(user.name);
        vholder.memberItem.setDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if (mMemberRemoveListener != null) {
                    mMemberRemoveListener.OnMemberRemove(user.id, position);
                }
            }
        });

        return convertView;
    }
}
