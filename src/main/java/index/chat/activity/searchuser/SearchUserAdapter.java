/*
 * Binds searched users to list rows that show an avatar, name, description, a gender icon and a
 * status icon reflecting friend or block state. The activity passes its list in through
 * updateData, which also drops the signed-in user. getView reuses rows through a ViewHolder stored
 * as the row tag. Avatars load asynchronously through DataService, and each holder remembers the
 * URL it last asked for, so a late reply for a row that has since been reused is ignored. Taps on
 * the avatar or the add icon go to the registered OnUserItemClickListener.
 */
package index.chat.activity.searchuser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.Gender;
import index.chat.data.chat.User;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchUserAdapter extends BaseAdapter {
	
	private static final int ROW_SEARCH_USER = R.layout.row_search_user;
	private static final int ID_AVATAR = R.id.id_row_search_user_avatar;
	private static final int ID_NAME = R.id.id_row_search_user_name;
	private static final int ID_DESC = R.id.id_row_search_user_des;
	private static final int ID_GENDER = R.id.id_row_search_user_gender;
	private static final int ID_STATUS = R.id.id_row_search_user_status;

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private List<User> mDataList = null;
	private OnUserItemClickListener mOnUserItemClickListener = null;
	
	
	public void setOnUserItemClickListener(OnUserItemClickListener listener){
		mOnUserItemClickListener = listener;
	}
	
	
	public SearchUserAdapter(Context context){
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list by reference, so removals made here and in removeUser also change
	 * that list. Entries whose id matches the stored signed-in user id are removed.
	 */
	public void updateData(List<User> dataList){
		mDataList = dataList;
		for(int i = 0; i < mDataList.size(); i++){
			User user = mDataList.get(i);
			if(user.id == PreferenceMgr.getInstance(mContext).getUserId()){
				mDataList.remove(user);
			}
		}
	}
	
	/**
	 * Removes entries with the given id, then refreshes the list whether or not anything matched.
	 */
	public void removeUser(int id){
		if(mDataList != null){
			for(int i = 0; i < mDataList.size(); i++){
				User user = mDataList.get(i);
				if(user.id == id){
					mDataList.remove(user);
				}
			}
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
		// Positions double as ids, so an id changes when earlier rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			row = mInflater.inflate(ROW_SEARCH_USER, null);
			holder.avatar = (CircularImageView) row.findViewById(ID_AVATAR);
			holder.name = (TextView) row.findViewById(ID_NAME);
			holder.des = (TextView)	row.findViewById(ID_DESC);
			holder.gender = (ImageView)	row.findViewById(ID_GENDER);
			holder.status = (ImageView) row.findViewById(ID_STATUS);
			row.setTag(holder);
		}else{
			row = convertView;
			holder = (ViewHolder) row.getTag();
		}
		
		// Resets the avatar to the default icon and clears avatarUrl before binding. Because of
		// this, a reused row never shows the previous user's picture, and replies to its old image
		// request are dropped.
		WeakReference<Drawable> drawable = new WeakReference<Drawable>(mContext.getResources().getDrawable(R.drawable.icon_friends));
		holder.avatar.setImageDrawable(drawable.get());
		holder.avatarUrl = null;
		if(mDataList.get(position) != null){
			// The signed-in user's row is not bound, so its text fields keep whatever a reused row
			// last held.
			if(mDataList.get(position).id != PreferenceMgr.getInstance(mContext).getUserId()){
				holder.update(mDataList.get(position));
			}
		}
		
		return row;
	}
	
	private class ViewHolder{
		public CircularImageView avatar = null;
		public TextView name = null;
		public TextView des = null;
		public ImageView gender = null;
		public ImageView status = null;
		public String avatarUrl = null;
		
		public void update(final User user){
			this.name.setText(user.name);
			this.des.setText(user.des);
			this.gender.setVisibility(View.VISIBLE);
			
			loadAvatar(user.avatar);
			// Any gender other than Male gets the female icon.
			if(user.gender.equals(Gender.Male)){
				this.gender.setImageResource(R.drawable.icon_male);
			}else{
				this.gender.setImageResource(R.drawable.icon_female);
			}
			this.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(mOnUserItemClickListener != null){
						mOnUserItemClickListener.onReviewUserInfo(user);
					}
				}
			});
			// Not a friend and not blocked shows the add icon with a click action. Blocked shows
			// the unblock icon whether or not the user is a friend. A friend who is not blocked
			// shows the check icon. The click listener is cleared in the last two cases so that a
			// reused row does not keep an add action.
			if(!user.isFriend && !user.isBlockade){
				this.status.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_append_file));
				this.status.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(mOnUserItemClickListener != null){
							mOnUserItemClickListener.onAddUser(user);
						}
					}
				});
			}else if(user.isBlockade){
				this.status.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_btn_unblock_list));
				this.status.setOnClickListener(null);
			}else if(user.isFriend && !user.isBlockade){
				this.status.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_ebook_check));
				this.status.setOnClickListener(null);
			}
		}
		
		private void loadAvatar(final String url){
			avatarUrl = url;
			// The URL is skipped both when it is null and when it is the literal text "null". The
			// requested size is a quarter of the screen, so a 1920x1080 screen asks for 480 by
			// 270.
			if(url != null && !url.equals("null")){
				int height = ResourceCenter.getInstance().getScreenHeight()/4;
				int width = ResourceCenter.getInstance().getScreenWidth()/4;
				DataService.getInstance(mContext).loadImage(url, width, height, new ImageLoader.ImageListener() {
					
					@Override
					public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
						// Matching against avatarUrl makes sure the image still belongs to the
						// user this holder now shows.
						if(container.getBitmap() != null && url.equals(avatarUrl)){
							WeakReference<Bitmap> bitmap = new WeakReference<Bitmap>(container.getBitmap());
							avatar.setImageBitmap(bitmap.get());
						}
					}
					
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// The fallback icon is set only if the holder has not been bound to a
						// different URL since the request.
						if(url.equals(avatarUrl)){
							WeakReference<Drawable> drawable = new WeakReference<Drawable>(mContext.getResources().getDrawable(R.drawable.icon_avatar));
							avatar.setImageDrawable(drawable.get());
						}
					}
				});
			}
		}
	}
	
	public interface OnUserItemClickListener{
		public void onAddUser(User user);
		public void onReviewUserInfo(User user);
	}

}
