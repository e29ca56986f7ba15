/*
 * Shows users as rows with an avatar, name, description and gender icon, taking its rows from a
 * list it holds itself. getView recycles rows through a ChildViewHolder kept in the view tag.
 * Before binding a row, it resets the avatar to a default icon and clears the holder's remembered
 * URL. The holder then starts an image load through DataService. The load callbacks apply the
 * image only if the holder still wants that URL, so a late response cannot paint another user's
 * row.
 */
package index.chat.activity.searchfriend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.Gender;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchFriendAdapter<T> extends ArrayAdapter<T> {

    private static final int ROW_CHILD = R.layout.row_search_friend;
    private static final int ID_NAME = R.id.id_row_friend_list_child_name;
    private static final int ID_DESC = R.id.id_row_friend_list__child_des;
    private static final int ID_AVATAR = R.id.id_row_friend_list_child_avatar;
    private static final int ID_GENDER = R.id.id_row_friend_list_child_gender;

    private Context mContext = null;
    private LayoutInflater mInflater  = null;
    private List<T> mChildUser = null;

    public SearchFriendAdapter(Context context) {
        // The base class list stays empty; getCount and getItem are overridden to read mChildUser
        // instead.
        super(context, 0);
        mChildUser = new ArrayList<T>();
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list without notifying, so callers must call notifyDataSetChanged afterwards.
     */
    public void updateData(List<T> userList) {
        mChildUser = userList;
    }

    @Override
    public int getCount(){
        return mChildUser.size();
    }

    @Override
    public T getItem(int position){
        return mChildUser.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View curView = convertView;
        ChildViewHolder holder;
        if(curView == null){
            holder = new ChildViewHolder();
            curView = mInflater.inflate(ROW_CHILD, null);
            holder.avatar = (CircularImageView)curView.findViewById(ID_AVATAR);
            holder.name = (TextView)curView.findViewById(ID_NAME);
            holder.des = (TextView)curView.findViewById(ID_DESC);
            holder.gender = (ImageView)curView.findViewById(ID_GENDER);
            curView.setTag(holder);
        } else {
            holder = (ChildViewHolder)curView.getTag();
        }
        // Resetting before binding makes a recycled row show the default icon, not the previous
        // user's avatar, while the new one loads. Clearing avatarUrl also makes pending loads for
        // the old user drop their results.
        holder.avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_friends));
        holder.avatarUrl = null;
        holder.update(mChildUser.get(position));
        return curView;
    }

    private class ChildViewHolder {
        public CircularImageView avatar = null;
        public ImageView gender = null;
        public TextView name = null;
        public TextView des  = null;
        /**
         * The URL this row currently wants; load callbacks compare against it to ignore responses
         * for a user the row no longer shows.
         */
        private String avatarUrl = null;
        public void update(T data) {
            if (data instanceof Group) {

            } else if (data instanceof User) {
                User user = (User)data;
                loadAvatar(user.avatar);
                name.setText(user.name);
                des.setText(user.des);
                gender.setVisibility(View.VISIBLE);
                // Any gender other than Male gets the female icon.
                if (user.gender.equals(Gender.Male)){
                    gender.setImageResource(R.drawable.icon_male);
                } else {
                    gender.setImageResource(R.drawable.icon_female);
                }
            }
        }

        private void loadAvatar(final String imgUrl) {
            avatarUrl = imgUrl;
            // A null URL or the literal text "null" means no avatar, which leaves the default icon
            // set in getView.
            if (imgUrl != null && !imgUrl.equals("null")) {

                // Requests a quarter of the screen in each dimension: a 1920 by 1080 screen gives
                // 480 high by 270 wide.
                int height = ResourceCenter.getInstance().getScreenHeight()/4;
                int width = ResourceCenter.getInstance().getScreenWidth()/4;

                DataService.getInstance(mContext).loadImage(imgUrl, width, height, new ImageLoader.ImageListener() {

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Skips a null bitmap. Volley's ImageLoader may answer at once with no
                        // bitmap and call again when the image arrives.
                        if (response.getBitmap() != null && imgUrl.equals(avatarUrl)) {
                            WeakReference<Bitmap> scaledBitmap = new WeakReference<Bitmap>(response.getBitmap());
                            avatar.setImageBitmap(scaledBitmap.get());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a row still waiting for this URL falls back to the default icon.
                        if (!imgUrl.equals(avatarUrl)) {
                            return;
                        }
                        WeakReference<Drawable> defaultImageDrawable =
                                new WeakReference<Drawable>(mContext.getResources().getDrawable(R.drawable.icon_friends));
                        avatar.setImageDrawable(defaultImageDrawable.get());
                    }
                });

            }
        }
    }
}
