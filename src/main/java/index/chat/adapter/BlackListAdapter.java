/*
 * Lists blocked users as rows with an avatar, a name and a delete button, and reports delete taps
 * to a registered listener, which can then call removeUser. getView reuses rows through a
 * ViewHolder, resets the avatar to a placeholder, and loadAvatar fetches the avatar through
 * DataService. boundUrl records the URL last bound to a row, so callbacks for an older URL are
 * ignored. updateData must be given a non-null list before the list view asks for a count.
 */
package index.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.profile.BlackadeUser;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class BlackListAdapter extends BaseAdapter {
	private static final int ROW_BLACK_LIST = R.layout.row_black_list;
	private static final int ID_AVATAR = R.id.id_row_black_list_avatar;
	private static final int ID_DELETE = R.id.id_row_black_list_delete;
	private static final int ID_NAME = R.id.id_row_black_list_name;
	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<BlackadeUser> mDataList = null;
	private OnRemoveUserFromBlackListListener mRemoveListener = null;

	public static interface OnRemoveUserFromBlackListListener {
		void onRemoveUserFromBlackList(BlackadeUser user, int position);
	}

	public BlackListAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setOnRemoveUserFromBlackListListener(
			OnRemoveUserFromBlackListListener l) {
		mRemoveListener = l;
	}

	/**
	 * The list is kept by reference with no refresh; removeUser later removes entries from this
	 * same list.
	 */
	public void updateData(List<BlackadeUser> list) {
		mDataList = list;
	}

	/**
	 * Later rows shift down by one; the refresh rebinds them, so their delete listeners capture
	 * the new positions.
	 */
	public void removeUser(int position) {
		mDataList.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public BlackadeUser getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = null;
		ViewHolder holder = null;
		if (convertView == null) {
			rowView = mInflater.inflate(ROW_BLACK_LIST, null);
			holder = new ViewHolder();
			holder.avatar = (CircularImageView) rowView.findViewById(ID_AVATAR);
			holder.name = (TextView) rowView.findViewById(ID_NAME);
			holder.remove = (ImageView) rowView.findViewById(ID_DELETE);
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (ViewHolder) rowView.getTag();
		}
		// The reset happens before every bind, and the cleared boundUrl makes pending callbacks
		// from the row's previous use fail their URL check.
		holder.avatar.setImageDrawable(mContext.getResources().getDrawable(
				R.drawable.icon_friends));
		holder.boundUrl = null;
		final BlackadeUser user = getItem(position);
		// A null entry returns the row with only the avatar reset.
		if (user == null) {
			return rowView;
		}
		holder.name.setText(user.name);
		holder.loadAvatar(user.avatar);
		holder.remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mRemoveListener != null) {
					// position is the one captured when this row was last bound.
					mRemoveListener.onRemoveUserFromBlackList(user, position);
				}
			}
		});
		return rowView;
	}

	private class ViewHolder {
		public CircularImageView avatar = null;
		public ImageView remove = null;
		public TextView name = null;
		private String boundUrl = null;

		private void loadAvatar(final String url) {
			boundUrl = url;
			// A missing URL or the string "null" leaves the placeholder avatar.
			if (url == null || url.equals("null")) {
				return;
			}
			// The sizes are a sixth of the screen height and width, e.g. a 1080×1920 px screen
			// gives shortSide 320 and longSide 180, passed as 180 then 320.
			int shortSide = ResourceCenter.getInstance().getScreenHeight() / 6;
			int longSide = ResourceCenter.getInstance().getScreenWidth() / 6;
			DataService.getInstance(mContext).loadImage(url, longSide,
					shortSide, new ImageLoader.ImageListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							// A stale callback for a URL this row no longer shows is dropped.
							if (!url.equals(boundUrl)) {
								return;
							}
							avatar.setImageDrawable(mContext.getResources()
									.getDrawable(R.drawable.icon_friends));
						}

						@Override
						public void onResponse(
								ImageLoader.ImageContainer container,
								boolean isImmediate) {
							// Skips the null bitmap that arrives while the request is pending, and
							// skips stale results.
							if (container.getBitmap() != null && url.equals(boundUrl)) {
								WeakReference<Bitmap> mWeakBitmapRef = new WeakReference<Bitmap>(
										container.getBitmap());
								avatar.setImageBitmap(mWeakBitmapRef.get());
							}
						}
					});
		}
	}
}
