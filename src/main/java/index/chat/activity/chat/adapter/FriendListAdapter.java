/*
 * Feeds an Android expandable list with up to three sections, official groups, groups and friends,
 * and binds a row for each entry with a name, a description, an optional gender icon and an
 * avatar. updateData builds the section header labels and stores the three lists.
 * getChildrenCount, getChild and getChildView then map a section position to one of those lists by
 * checking which lists are non-empty, always in the order official groups, groups, friends.
 * Avatars are fetched through DataService and kept in a byte-sized LruCache shared by all rows.
 * updateData must run before the list asks for children, because the three list fields stay null
 * until then.
 */
package index.chat.activity.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.base.UrlUtil;
import index.chat.data.chat.Gender;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表，扩展列表适配器
 *
 * */
public class FriendListAdapter extends BaseExpandableListAdapter {

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    /**
     * Section header labels. One entry is added per non-empty list, in the fixed order official
     * groups, groups, friends, so an index here is the groupPosition used by every other method.
     */
    private ArrayList<String> mGroups = new ArrayList<>();
    /**
     * The three child lists are stored by reference in updateData and stay null before that; every
     * size() check in the adapter dereferences them.
     */
    private List<Group> mChildGroup = null;
    private List<User> mChildUser= null;
    private List<Group> mChildOfficialGroup = null;
    /**
     * Keys are the avatar URLs as stored on the model, not the encoded URLs sent to the network;
     * values are counted in bytes by sizeOf. clearLruCache sets this to null, after which no
     * avatar is cached or fetched.
     */
    private LruCache<String, Bitmap> mAvatarLruCache;

    /**
     * Layout and view ids are resolved once here so the inflate and findViewById calls below stay
     * short.
     */
    private static final int ROW_GROUP = R.layout.widget_friend_list_row_group;
    private static final int ROW_CHILD = R.layout.widget_friend_list_row_child;
    private static final int ID_GROUP_NAME = R.id.id_widget_friend_list_group_expand_text;
    private static final int ID_GROUP_ARROW = R.id.id_widget_friend_list_group_expand_arrow;
    private static final int ID_AVATAR = R.id.id_row_friend_list_child_avatar;
    private static final int ID_NAME = R.id.id_row_friend_list_child_name;
    private static final int ID_DESC = R.id.id_row_friend_list__child_des;
    private static final int ID_GENDER = R.id.id_row_friend_list_child_gender;
    private static final int ID_CHILD_ROOTVIEW = R.id.id_widget_friend_list_child_rootview;

    /**
     * Stored in the header view's tag on first inflate so recycled header views skip the
     * findViewById lookups.
     */
    private static class GroupViewHolder {
        public TextView groupName = null;
        public ImageView groupArrow = null;
    }

    /**
     * 子节点
     *
     */
    public class ChildViewHolder{
        /**
         * Filled once when a child row is inflated and then reused through the row's tag. The
         * class is non-static so loadAvatar can reach mContext and the adapter's cache.
         */
        public RelativeLayout rootView = null;
        public CircularImageView avatar = null;
        public ImageView gender = null;
        public TextView name = null;
        public TextView des = null;

        /**
         * Shows the placeholder for the row type first, then either starts a fetch (cache miss) or
         * shows the cached bitmap (cache hit). A null URL, the literal string "null", or a cleared
         * cache leaves only the placeholder. The fetch asks for one fifth of the screen in each
         * direction; for example a 1080x1920 screen requests 216 wide by 384 high.
         */
        private void loadAvatar(final String url, final boolean isGroup) {
            if(isGroup) {
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                avatar.setImageDrawable(drawable.get());
            }else{
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_friends));
                avatar.setImageDrawable(drawable.get());
            }
            // Records which URL this recycled row currently wants. Both callbacks compare against
            // this tag, so a late response for an item the row no longer shows does not overwrite
            // the newer avatar.
            avatar.setTag(ID_AVATAR, url);
            if (url != null && !url.equals("null") && mAvatarLruCache != null
                    && getBitmapFromMemCache(url) == null) {
                final int height = ResourceCenter.getInstance().getScreenHeight() / 5;
                final int width = ResourceCenter.getInstance().getScreenWidth() / 5;
                //更正Url，进行httpCode编码
                String u = UrlUtil.getInstance().refactorAndEncode(url);
                DataService.getInstance(mContext).loadImage(u, width, height, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader may call onResponse without a bitmap, for example
                        // immediately when the image is not yet loaded, so only a real bitmap is
                        // cached and shown.
                        if(response.getBitmap() != null) {
                            WeakReference<Bitmap> bitmap = new WeakReference<>(response.getBitmap());
                            // The bitmap is cached even when the row has moved on, so the next row
                            // that asks for this URL gets it without a fetch.
                            addBitmapToMemoryCache(url, bitmap.get());
                            if (url.equals(avatar.getTag(ID_AVATAR))) {
                                avatar.setImageBitmap(bitmap.get());
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The row has been rebound to another URL since the request started, so
                        // this error must not touch its image.
                        if (!url.equals(avatar.getTag(ID_AVATAR))) {
                            return;
                        }
                        // Puts back the placeholder matching the row type.
                        if (isGroup) {
                            WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                            avatar.setImageDrawable(drawable.get());
                        } else {
                            WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_friends));
                            avatar.setImageDrawable(drawable.get());
                        }
                    }
                });
            } else if (url != null && !url.equals("null") && mAvatarLruCache != null
                    && getBitmapFromMemCache(url) != null) {
                // Cache hit: the bitmap is shown at once, with no network request. LruCache.get
                // also marks the entry as recently used.
                avatar.setImageBitmap(getBitmapFromMemCache(url));
            }
        }
    }

    /**
     * Creates the inflater and the avatar cache; the cache lives until clearLruCache is called.
     */
    public FriendListAdapter(Context cxt) {
        mContext = cxt;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The limit is one eighth of the heap size in bytes, and sizeOf below counts bytes, so both
        // share the same unit. For example, a 268,435,456-byte heap gives a limit of 33,554,432.
        final int maxMemory = (int)Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;
        mAvatarLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                if(bitmap != null){
                    return bitmap.getByteCount();
                }
                return 0;
            }
        };
    }

    /**
     * Keeps the first bitmap stored for a key and does not replace it. A null bitmap or a cleared
     * cache makes this a no-op.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if(getBitmapFromMemCache(key) == null) {
            if (bitmap != null && mAvatarLruCache != null) {
                mAvatarLruCache.put(key, bitmap);
            }
        }
    }

    /**
     * Returns null both when the key is absent and when the cache has been cleared, so callers
     * cannot tell these two cases apart.
     */
    private Bitmap getBitmapFromMemCache(String key) {
        if(mAvatarLruCache != null) {
            return mAvatarLruCache.get(key);
        }
        return null;
    }

    /**
     * Drops every cached bitmap and the cache itself. From then on loadAvatar shows only
     * placeholders, because both of its branches require a non-null cache, and nothing in this
     * class creates a new one.
     */
    public void clearLruCache(){
        if(mAvatarLruCache != null) {
            mAvatarLruCache.evictAll();
            mAvatarLruCache = null;
        }
    }

    /**
     * Rebuilds the header labels in the same order that getChildrenCount and getChild assume, then
     * keeps the three lists by reference. For example, an empty officialGroup, 3 groups and 5
     * friends give headers [groups, friends], and position 0 maps to the group list. Null
     * arguments throw at size(). Observers are not notified here; the view refreshes only after
     * notifyDataSetChanged.
     */
    public void updateData(List<User> friends,List<Group> group, final List<Group> officialGroup) {
        mGroups.clear();
        if(officialGroup.size() > 0) {
            mGroups.add(mContext.getResources().getString(R.string.gen_official_group));
        }
        if(group.size() > 0) {
            mGroups.add(mContext.getResources().getString(R.string.gen_groups));
        }
        if(friends.size() > 0) {
            mGroups.add(mContext.getResources().getString(R.string.gen_friends));
        }
        mChildOfficialGroup = officialGroup;
        mChildGroup = group;
        mChildUser = friends;
    }

    /**
     * Equals the number of non-empty lists, from 0 to 3.
     */
    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    /**
     * The eight branches cover every combination of empty and non-empty lists, and position k maps
     * to the k-th non-empty list in the order official groups, groups, friends. For example, with
     * 2 official groups, no groups and 7 friends, position 0 gives 2, position 1 gives 7, and
     * position 2 gives 0. A position past the last section returns 0.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        //官方群、群、好友
        if(mChildOfficialGroup.size() > 0 && mChildGroup.size() > 0 && mChildUser.size() > 0){
            if(groupPosition == 0){
                return mChildOfficialGroup.size();
            }else if(groupPosition == 1){
                return mChildGroup.size();
            }else if(groupPosition == 2){
                return mChildUser.size();
            }else{
                return 0;
            }
        }
        //官方群、好友
        else if (mChildOfficialGroup.size() > 0 && mChildGroup.size() <= 0 && mChildUser.size() > 0){
            if(groupPosition == 0){
                return mChildOfficialGroup.size();
            }else if(groupPosition == 1){
                return mChildUser.size();
            }else{
                return 0;
            }
        }
        //官方群、群
        else if (mChildOfficialGroup.size() > 0 && mChildGroup.size() > 0 && mChildUser.size() <= 0){
            if(groupPosition == 0){
                return mChildOfficialGroup.size();
            }else if(groupPosition == 1){
                return mChildGroup.size();
            }else{
                return 0;
            }
        }
        //官方群
        else if(mChildOfficialGroup.size() > 0 && mChildGroup.size() <= 0 && mChildUser.size() <= 0){
            if(groupPosition == 0){
                return mChildOfficialGroup.size();
            }else{
                return 0;
            }
        }
        //群、好友
        else if (mChildOfficialGroup.size() <= 0 && mChildGroup.size() > 0 && mChildUser.size() > 0){
            if(groupPosition == 0){
                return mChildGroup.size();
            }else if(groupPosition == 1){
                return mChildUser.size();
            }else{
                return 0;
            }
        }
        //好友
        else if(mChildOfficialGroup.size() <= 0 && mChildGroup.size() <= 0 && mChildUser.size() > 0){
            if(groupPosition == 0){
                return mChildUser.size();
            }else{
                return 0;
            }
        }
        //群
        else if(mChildOfficialGroup.size() <= 0 && mChildGroup.size() > 0 && mChildUser.size() <= 0){
            if(groupPosition == 0){
                return mChildGroup.size();
            }else{
                return 0;
            }
        }
        //空
        else if(mChildOfficialGroup.size() <= 0 && mChildGroup.size() <= 0 && mChildUser.size() <= 0){
            return 0;
        }
        return 0;
    }

    /**
     * Reads the label straight from mGroups, so a position outside 0 to getGroupCount()-1 throws
     * IndexOutOfBoundsException.
     */
    @Override
    public String getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    /**
     * Uses the same section mapping as getChildrenCount. The caller must pass a childPosition
     * below that section's child count, or List.get throws.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        //官方群、群、好友
        if(mChildOfficialGroup.size() > 0 && mChildGroup.size() > 0 && mChildUser.size() > 0){
            if(groupPosition == 0){
                return mChildOfficialGroup.get(childPosition);
            }else if(groupPosition == 1){
                return mChildGroup.get(childPosition);
            }else if(groupPosition == 2){
                return mChildUser.get(childPosition);
            }else{
                return 0;
            }
        }
        //官方群、好友
        else if (mChildOfficialGroup.size() > 0 && mChildGroup.size() <= 0 && mChildUser.size() > 0){
            if(groupPosition == 0){
                return mChildOfficialGroup.get(childPosition);
            }else if(groupPosition == 1){
                return mChildUser.get(childPosition);
            }else{
                return 0;
            }
        }
        //官方群、群
        else if (mChildOfficialGroup.size() > 0 && mChildGroup.size() > 0 && mChildUser.size() <= 0){
            if(groupPosition == 0){
                return mChildOfficialGroup.get(childPosition);
            }else if(groupPosition == 1){
                return mChildGroup.get(childPosition);
            }else{
                return 0;
            }
        }
        //官方群
        else if(mChildOfficialGroup.size() > 0 && mChildGroup.size() <= 0 && mChildUser.size() <= 0){
            if(groupPosition == 0){
                return mChildOfficialGroup.get(childPosition);
            }else{
                return 0;
            }
        }
        //群、好友
        else if (mChildOfficialGroup.size() <= 0 && mChildGroup.size() > 0 && mChildUser.size() > 0){
            if(groupPosition == 0){
                return mChildGroup.get(childPosition);
            }else if(groupPosition == 1){
                return mChildUser.get(childPosition);
            }else{
                return 0;
            }
        }
        //好友
        else if(mChildOfficialGroup.size() <= 0 && mChildGroup.size() <= 0 && mChildUser.size() > 0){
            if(groupPosition == 0){
                return mChildUser.get(childPosition);
            }else{
                return 0;
            }
        }
        //群
        else if(mChildOfficialGroup.size() <= 0 && mChildGroup.size() > 0 && mChildUser.size() <= 0){
            if(groupPosition == 0){
                return mChildGroup.get(childPosition);
            }else{
                return 0;
            }
        }
        //空
        else if(mChildOfficialGroup.size() <= 0 && mChildGroup.size() <= 0 && mChildUser.size() <= 0){
            return 0;
        }
        return 0;
    }

    /**
     * The position itself is used as the id; hasStableIds returns false, so the list does not
     * treat these ids as stable across data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Only the child index is returned, so children in different sections share ids such as 0, 1,
     * 2.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reuses the holder stored on a recycled header view. The arrow icon follows the expanded
     * state, and the text is the label followed by a space and the section's child count, for
     * example "label 5".
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        View v;
        if(convertView == null) {
            holder = new GroupViewHolder();
            v = mInflater.inflate(ROW_GROUP, null);
            holder.groupName = (TextView)v.findViewById(ID_GROUP_NAME);
            holder.groupArrow = (ImageView)v.findViewById(ID_GROUP_ARROW);
            v.setTag(holder);
        } else {
            // The tag is set only by this method, so any recycled header view here holds a
            // GroupViewHolder.
            holder = (GroupViewHolder) convertView.getTag();
            v = convertView;
        }
        if(isExpanded) {
            holder.groupArrow.setImageResource(R.drawable.icon_group_expand);
        } else {
            holder.groupArrow.setImageResource(R.drawable.icon_group_expand_right);
        }

        String g = getGroup(groupPosition);
        if(g != null) {
            // The count is recomputed through getChildrenCount on every bind, so it follows the
            // current lists.
            holder.groupName.setText(g + " " + getChildrenCount(groupPosition));
        }

        return v;
    }

    /**
     * Inflates or reuses a row, then picks the section's list with the same branch order as
     * getChildrenCount. Group rows hide the gender icon, friend rows show it, and only the plain
     * group section adds the member count to the name.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        View v;
        if(convertView == null) {
            holder = new ChildViewHolder();
            v = mInflater.inflate(ROW_CHILD, null);
            holder.avatar = (CircularImageView)v.findViewById(ID_AVATAR);
            holder.name = (TextView) v.findViewById(ID_NAME);
            holder.des = (TextView)v.findViewById(ID_DESC);
            holder.gender = (ImageView) v.findViewById(ID_GENDER);
            holder.rootView = (RelativeLayout)v.findViewById(ID_CHILD_ROOTVIEW);
            // Row height is set once per inflated row to one eighth of the screen height; for
            // example a 1920-pixel-high screen gives 240-pixel rows.
            AbsListView.LayoutParams p = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, ResourceCenter.getInstance().getScreenHeight()/8);
            holder.rootView.setLayoutParams(p);
            v.setTag(holder);
        } else {
            holder = (ChildViewHolder)convertView.getTag();
            v = convertView;
        }

        // Looked up once and cast below to Group or User according to the section the branch
        // identifies.
        Object child = getChild(groupPosition, childPosition);
        //官方群、群、好友
        if(mChildOfficialGroup.size() > 0 && mChildGroup.size() > 0 && mChildUser.size() > 0){
            // In this branch a null child returns the recycled row unchanged, before any
            // placeholder is set.
            if(child == null){
                return v;
            }
            //官方群
            if(groupPosition == 0) {
                // The placeholder is set here and again inside loadAvatar, which leaves it in
                // place until a fetch or a cache hit replaces it.
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                holder.avatar.setImageDrawable(drawable.get());
                Group cg = (Group) child;
                holder.loadAvatar(cg.avatar, true);
                holder.name.setText(cg.name);
                // Rows are recycled across sections, so each branch sets the gender visibility
                // explicitly; otherwise a row reused from a friend would keep its icon.
                holder.gender.setVisibility(View.GONE);
                holder.des.setText(cg.des);
            }
            //群
            else if(groupPosition == 1) {
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                holder.avatar.setImageDrawable(drawable.get());
                Group cg = (Group) child;
                holder.loadAvatar(cg.avatar, true);
                // Member count in parentheses: a group with 12 users shows "name(12)".
                holder.name.setText(cg.name + "(" + cg.users.size() + ")");
                holder.gender.setVisibility(View.GONE);
                holder.des.setText(cg.des);
            }
            //好友
            else if(groupPosition == 2) {
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_friends));
                holder.avatar.setImageDrawable(drawable.get());
                User cu = (User) child;
                holder.loadAvatar(cu.avatar, false);
                holder.name.setText(cu.name);
                holder.des.setText(cu.des);
                holder.gender.setVisibility(View.VISIBLE);
                // Every value other than Gender.Male gets the female icon.
                if(cu.gender.equals(Gender.Male)){
                    holder.gender.setImageResource(R.drawable.icon_male);
                }else{
                    holder.gender.setImageResource(R.drawable.icon_female);
                }
            }
        }
        //官方群、好友
        else if (mChildOfficialGroup.size() > 0 && mChildGroup.size() <= 0 && mChildUser.size() > 0){
            //官方群
            if(groupPosition == 0){
                // In this branch the official-group placeholder is set before the null check,
                // unlike the friend section below, which sets nothing for a null child.
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                holder.avatar.setImageDrawable(drawable.get());
                if(child != null) {
                    Group cg = (Group) child;
                    holder.loadAvatar(cg.avatar, true);
                    holder.name.setText(cg.name);
                    holder.gender.setVisibility(View.GONE);
                    holder.des.setText(cg.des);
                }
            }
            //好友
            else if(groupPosition == 1){
                if(child != null) {
                    WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_friends));
                    holder.avatar.setImageDrawable(drawable.get());
                    User cu = (User) child;
                    holder.loadAvatar(cu.avatar, false);
                    holder.name.setText(cu.name);
                    holder.des.setText(cu.des);
                    // Must be turned back on here because this row may last have shown a group
                    // with the icon hidden.
                    holder.gender.setVisibility(View.VISIBLE);
                    if (cu.gender.equals(Gender.Male)) {
                        holder.gender.setImageResource(R.drawable.icon_male);
                    } else {
                        holder.gender.setImageResource(R.drawable.icon_female);
                    }
                }
            }

        }
        //官方群、群
        else if (mChildOfficialGroup.size() > 0 && mChildGroup.size() > 0 && mChildUser.size() <= 0){
            //官方群
            if(groupPosition == 0){
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                holder.avatar.setImageDrawable(drawable.get());
                if(child != null) {
                    Group cg = (Group) child;
                    holder.loadAvatar(cg.avatar, true);
                    holder.name.setText(cg.name);
                    holder.gender.setVisibility(View.GONE);
                    holder.des.setText(cg.des);
                }
            }
            //群
            else if(groupPosition == 1){
                if(child != null) {
                    WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                    holder.avatar.setImageDrawable(drawable.get());
                    Group cg = (Group) child;
                    holder.loadAvatar(cg.avatar, true);
                    // Only the plain group section appends the member count; the official group
                    // section above does not.
                    holder.name.setText(cg.name + "(" + cg.users.size() + ")");
                    holder.gender.setVisibility(View.GONE);
                    holder.des.setText(cg.des);
                }
            }
        }
        //官方群
        else if(mChildOfficialGroup.size() > 0 && mChildGroup.size() <= 0 && mChildUser.size() <= 0){
            if(groupPosition == 0){
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                holder.avatar.setImageDrawable(drawable.get());
                if(child != null) {
                    Group cg = (Group) child;
                    holder.loadAvatar(cg.avatar, true);
                    holder.name.setText(cg.name);
                    holder.gender.setVisibility(View.GONE);
                    holder.des.setText(cg.des);
                }
            }
        }
        //群、好友
        else if (mChildOfficialGroup.size() <= 0 && mChildGroup.size() > 0 && mChildUser.size() > 0){
            if(child == null){
                return v;
            }
            //群
            if(groupPosition == 0) {
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                holder.avatar.setImageDrawable(drawable.get());
                Group cg = (Group) child;
                holder.loadAvatar(cg.avatar, true);
                holder.name.setText(cg.name + "(" + cg.users.size() + ")");
                holder.gender.setVisibility(View.GONE);
                holder.des.setText(cg.des);
            }
            //好友
            else if(groupPosition == 1) {
                // Friend rows always start from the friends placeholder; the gender icon below is
                // visible in every case.
                WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_friends));
                holder.avatar.setImageDrawable(drawable.get());
                User cu = (User) child;
                holder.loadAvatar(cu.avatar, false);
                holder.name.setText(cu.name);
                holder.des.setText(cu.des);
                holder.gender.setVisibility(View.VISIBLE);
                if(cu.gender.equals(Gender.Male)){
                    holder.gender.setImageResource(R.drawable.icon_male);
                }else{
                    holder.gender.setImageResource(R.drawable.icon_female);
                }
            }
        }
        //好友
        else if(mChildOfficialGroup.size() <= 0 && mChildGroup.size() <= 0 && mChildUser.size() > 0){
            //好友
            if(groupPosition == 0) {
                // Friends are the only section here, so position 0 is the friend list.
                if(child != null) {
                    WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_friends));
                    holder.avatar.setImageDrawable(drawable.get());
                    User cu = (User) child;
                    holder.loadAvatar(cu.avatar, false);
                    holder.name.setText(cu.name);
                    holder.des.setText(cu.des);
                    holder.gender.setVisibility(View.VISIBLE);
                    if (cu.gender.equals(Gender.Male)) {
                        holder.gender.setImageResource(R.drawable.icon_male);
                    } else {
                        holder.gender.setImageResource(R.drawable.icon_female);
                    }
                }
            }
        }
        //群
        else if(mChildOfficialGroup.size() <= 0 && mChildGroup.size() > 0 && mChildUser.size() <= 0){
            //群
            if(groupPosition == 0) {
                // Groups are the only section here, so position 0 is the plain group list and its
                // member count is shown.
                if(child != null) {
                    WeakReference<Drawable> drawable = new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_group));
                    holder.avatar.setImageDrawable(drawable.get());
                    Group cg = (Group) child;
                    holder.loadAvatar(cg.avatar, true);
                    holder.name.setText(cg.name + "(" + cg.users.size() + ")");
                    holder.gender.setVisibility(View.GONE);
                    holder.des.setText(cg.des);
                }
            }
        }
        //空
        else if(mChildOfficialGroup.size() <= 0 && mChildGroup.size() <= 0 && mChildUser.size() <= 0){
            // With no data getChildrenCount returns 0, so the list normally asks for no child rows
            // at all.
            return v;
        }

        return v;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, whatever section it belongs to.
        return true;
    }
    
}
