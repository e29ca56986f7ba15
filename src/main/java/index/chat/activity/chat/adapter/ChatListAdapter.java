package index.chat.activity.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.base.UrlUtil;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.ChatRoomType;
import index.chat.data.chat.Group;
import index.chat.data.chat.LastMsgContentType;
import index.chat.data.chat.User;
import index.chat.dataAgent.UserDataAgent.GetUserInfoFromCacheCallback;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室列表（聊天分页）的适配器：名称、最后一条消息、日期、未读数、头像
 *
 * */
public class ChatListAdapter extends BaseAdapter {

    private static final int ROW_CHAT_LIST = R.layout.row_chat_list;
    private static final int ID_AVATAR = R.id.id_row_chat_list_avatar;
    private static final int ID_NAME = R.id.id_row_chat_list_name;
    private static final int ID_LAST_MSG = R.id.id_row_chat_list_last_msg;
    private static final int ID_DATE = R.id.id_row_chat_list_date;
    private static final int ID_UNREAD_COUNT = R.id.id_row_chat_list_unread_count;

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private List<ChatRoom> mDataList = new ArrayList<>();
    private LruCache<String, Bitmap> mAvatarLruCache;

    private class ViewHolder {
        public CircularImageView avatar = null;
        public TextView name = null;
        public TextView lastMsg = null;
        public TextView date = null;
        public TextView unReadCount = null;
        /* the room this row shows now; an answer that comes back for an earlier room is dropped */
        public String chatRoomId = null;

        /**
         * The placeholder icon is set first, so a recycled row never keeps the avatar of the row
         * it showed before. The literal string "null" counts as having no URL.
         */
        private void loadAvatar(final String url, final boolean isGroup, final String roomId) {
            setDefaultAvatar(isGroup);
            if (url != null && !url.equals("null") && mAvatarLruCache != null
                    && getBitmapFromMemCache(url) == null) {
                final int height = ResourceCenter.getInstance().getScreenHeight() / 5;
                final int width = ResourceCenter.getInstance().getScreenWidth() / 5;
                //更正Url，进行httpCode编码
                String u = UrlUtil.getInstance().refactorAndEncode(url);
                DataService.getInstance(mContext).loadImage(u, width, height, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            WeakReference<Bitmap> bitmap = new WeakReference<>(response.getBitmap());
                            addBitmapToMemoryCache(url, bitmap.get());
                            if (roomId.equals(chatRoomId)) {
                                avatar.setImageBitmap(bitmap.get());
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (roomId.equals(chatRoomId)) {
                            setDefaultAvatar(isGroup);
                        }
                    }
                });
            } else if (url != null && !url.equals("null") && mAvatarLruCache != null
                    && getBitmapFromMemCache(url) != null) {
                avatar.setImageBitmap(getBitmapFromMemCache(url));
            }
        }

        private void setDefaultAvatar(boolean isGroup) {
            if (isGroup) {
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                avatar.setImageDrawable(drawable.get());
            } else {
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_friends));
                avatar.setImageDrawable(drawable.get());
            }
        }
    }

    public ChatListAdapter(Context cxt) {
        mContext = cxt;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The same cache sizing as FriendListAdapter: one eighth of the heap, counted in bytes.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;
        mAvatarLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                if (bitmap != null) {
                    return bitmap.getByteCount();
                }
                return 0;
            }
        };
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            if (bitmap != null && mAvatarLruCache != null) {
                mAvatarLruCache.put(key, bitmap);
            }
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        if (mAvatarLruCache != null) {
            return mAvatarLruCache.get(key);
        }
        return null;
    }

    /**
     * After this call the cache reference is null; avatars are no longer cached or fetched.
     */
    public void clearLruCache() {
        if (mAvatarLruCache != null) {
            mAvatarLruCache.evictAll();
            mAvatarLruCache = null;
        }
    }

    /**
     * The list is copied, so later changes to the caller's list show only after the next call.
     * A null list empties the adapter.
     */
    public void updateData(List<ChatRoom> chatRooms) {
        mDataList = new ArrayList<>();
        if (chatRooms != null) {
            mDataList.addAll(chatRooms);
        }
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public ChatRoom getItem(int position) {
        if (position >= 0 && position < mDataList.size()) {
            return mDataList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;
        if (convertView == null) {
            holder = new ViewHolder();
            v = mInflater.inflate(ROW_CHAT_LIST, null);
            holder.avatar = (CircularImageView) v.findViewById(ID_AVATAR);
            holder.name = (TextView) v.findViewById(ID_NAME);
            holder.lastMsg = (TextView) v.findViewById(ID_LAST_MSG);
            holder.date = (TextView) v.findViewById(ID_DATE);
            holder.unReadCount = (TextView) v.findViewById(ID_UNREAD_COUNT);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        ChatRoom room = getItem(position);
        if (room == null) {
            return v;
        }
        holder.chatRoomId = room.chatRoomId;

        boolean isGroup = ChatRoomType.CHAT_ROOM_GROUP.equals(room.chatRoomType);
        // Ordinary group names carry the member count in brackets, as in the friend list and the
        // chat room title; official group names do not.
        if (isGroup && !Boolean.TRUE.equals(room.isOfficial) && room.chatRoomUsers != null) {
            holder.name.setText(room.chatRoomName + "(" + room.chatRoomUsers.size() + ")");
        } else {
            holder.name.setText(room.chatRoomName);
        }
        holder.lastMsg.setText(getLastMsgText(room));
        String date = ResourceCenter.getInstance().getChatListDivideDate(room.date);
        holder.date.setText(date != null ? date : "");

        if (room.unReadCount > 0) {
            holder.unReadCount.setText(room.unReadCount > 99 ? "99+" : String.valueOf(room.unReadCount));
            holder.unReadCount.setVisibility(View.VISIBLE);
        } else {
            holder.unReadCount.setVisibility(View.GONE);
        }

        if (isGroup) {
            Group group = DataService.getInstance(mContext).getGroupInfoByChatRoomIdFromCache(room.chatRoomId);
            holder.loadAvatar(group != null ? group.avatar : null, true, room.chatRoomId);
        } else {
            holder.setDefaultAvatar(false);
            loadPersonalAvatar(holder, room);
        }
        return v;
    }

    /**
     * A personal room shows the avatar of its other member, taken from the user cache.
     */
    private void loadPersonalAvatar(final ViewHolder holder, ChatRoom room) {
        if (room.chatRoomUsers == null) {
            return;
        }
        final String roomId = room.chatRoomId;
        int selfId = PreferenceMgr.getInstance(mContext).getUserId();
        for (int userId : room.chatRoomUsers) {
            if (userId != selfId) {
                DataService.getInstance(mContext).getUserInfoFromCache(userId, new GetUserInfoFromCacheCallback() {
                    @Override
                    public void onGetUserInfoFromCacheOK(User user) {
                        if (user != null && roomId.equals(holder.chatRoomId)) {
                            holder.loadAvatar(user.avatar, false, roomId);
                        }
                    }

                    @Override
                    public void onGetUserInfoFromError(int userId, EECError error) {
                    }
                });
                return;
            }
        }
    }

    /**
     * Only a text message carries preview text; the other kinds show a word for their kind.
     */
    private String getLastMsgText(ChatRoom room) {
        if (room.lastMsgContentType == null) {
            return "";
        }
        if (room.lastMsgContentType.equals(LastMsgContentType.TEXT)) {
            return room.lastMsg != null ? room.lastMsg : "";
        } else if (room.lastMsgContentType.equals(LastMsgContentType.IMAGE)) {
            return mContext.getResources().getString(R.string.chat_list_msg_image);
        } else if (room.lastMsgContentType.equals(LastMsgContentType.FILE)) {
            return mContext.getResources().getString(R.string.chat_list_msg_file);
        } else if (room.lastMsgContentType.equals(LastMsgContentType.EMOJI)) {
            return mContext.getResources().getString(R.string.chat_list_msg_emoji);
        } else if (room.lastMsgContentType.equals(LastMsgContentType.ADDUSER)) {
            return mContext.getResources().getString(R.string.chat_list_msg_adduser);
        }
        return "";
    }
}
