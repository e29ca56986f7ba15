/*
 * Binds issue reply items to list rows showing author, formatted time, content, a '#' index, an
 * avatar and an add-friend button. getView inflates or reuses a row and hands the item to a view
 * holder. The holder asks DataService for the author's cached user info to pick the avatar and to
 * decide whether the add-friend button shows. Avatars are fetched through DataService.loadImage
 * and kept in one adapter-wide LruCache keyed by image path. Taps on the add-friend button go to
 * the listener set with setOnIssueReplyAddFriendClickListener.
 */
package index.chat.activity.issue.detail.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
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
import index.chat.data.chat.User;
import index.chat.data.issue.IssueReplyItem;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

public class IssueMsgAdapter extends BaseAdapter {
	private Context							mContext;
	private List<IssueReplyItem>			mDataList;
	private OnIssueReplyButtonClickListener	mListener		= null;
	/**
	 * Shared by all rows. It is null after clearLruCache, and every cache access and loadAvatar
	 * check for that before use.
	 */
	private LruCache<String, Bitmap>		mAvatarLruCache	= null;

	public interface OnIssueReplyButtonClickListener {
		public void OnIssueReplyAddFriendClick(IssueReplyItem item);
	}

	public IssueMsgAdapter(Context ctx, List<IssueReplyItem> list) {
		mContext = ctx;

		// Worked number: with a 64 MB heap limit (67,108,864 bytes) the cache holds up to
		// 8,388,608 bytes. That is room for about 145 avatars of 120 by 120 pixels at 4 bytes per
		// pixel (57,600 bytes each).
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory());

		// The cache budget is maxMemory / 8, in bytes because sizeOf returns byte counts.
		final int cacheSize = maxMemory / 8;

		mAvatarLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entries are weighed by their size in bytes.
				if (bitmap != null) {
					return bitmap.getByteCount();
				}
				else
					return 0;
			}
		};
		mDataList = list;
	}

	public void setOnIssueReplyAddFriendClickListener(
			OnIssueReplyButtonClickListener listener) {
		mListener = listener;
	}

	/**
	 * Keeps the first bitmap stored for a key, so a later bitmap for the same path is ignored;
	 * null bitmaps are never stored.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			if (bitmap != null) {
				if (mAvatarLruCache != null) {
					mAvatarLruCache.put(key, bitmap);
				}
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
	 * Empties the cache and drops it. The adapter keeps working, but loadAvatar stops showing
	 * avatars, so rows keep the placeholder.
	 */
	public void clearLruCache() {
		if (mAvatarLruCache != null) {
			mAvatarLruCache.evictAll();
			mAvatarLruCache = null;
		}
	}

	/**
	 * Replaces the backing list by reference and redraws; getCount and getView read whichever list
	 * was set last.
	 */
	public void updateData(List<IssueReplyItem> list) {
		mDataList = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids do not follow an item across updateData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IssueDetailViewHolder holder = null;

		// Rows are recycled: a row is inflated only when the list view has none to reuse, and its
		// holder rides on the view tag.
		if (convertView == null) {
			convertView = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.row_issue_detail, null);
			holder = new IssueDetailViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (IssueDetailViewHolder) convertView.getTag();
		}

		// Reset to the placeholder first so a recycled row does not keep showing the previous
		// author's avatar while the new one loads.
		holder.mAvatar.setImageDrawable(mContext.getResources().getDrawable(
				R.drawable.icon_friends));
		holder.updateView(mDataList.get(position));

		return convertView;
	}

	/**
	 * Holds one row's views and the item currently bound to it. As an inner class it reads the
	 * adapter's context, cache and listener.
	 */
	private class IssueDetailViewHolder implements View.OnClickListener {
		private TextView		mAuthorView		= null;
		private TextView		mDateView		= null;
		private TextView		mContentView	= null;
		private TextView		mIndexView		= null;
		private IssueReplyItem	mReplyItem		= null;
		private ImageView		mAddUserBtn		= null;
		private CircularImageView	mAvatar			= null;

		public IssueDetailViewHolder(View view) {
			mAuthorView = (TextView) view.findViewById(R.id.id_row_author);
			mDateView = (TextView) view.findViewById(R.id.id_row_date);
			mContentView = (TextView) view
					.findViewById(R.id.id_issue_detail_row_content);
			mIndexView = (TextView) view.findViewById(R.id.id_row_index);
			mAddUserBtn = (ImageView) view.findViewById(R.id.id_row_add_people);
			mAvatar = (CircularImageView)view.findViewById(R.id.id_row_avatar);

			mAddUserBtn.setOnClickListener(this);
		}

		public void updateView(IssueReplyItem item) {
			// Set before any request so the async callbacks below can tell whether the row has
			// since been rebound to another item, and drop stale results.
			mReplyItem = item;
			mAuthorView.setText(item.issueReply.userName);
			// Other authors' avatars come from their cached user info; the signed-in user's own
			// avatar comes from ResourceCenter.
			if (item.issueReply.userId != PreferenceMgr.getInstance(mContext)
					.getUserId()) {
				DataService.getInstance(mContext).getUserInfoFromCache(
						item.issueReply.userId,
						new UserDataAgent.GetUserInfoFromCacheCallback() {
							@Override
							public void onGetUserInfoFromCacheOK(User user) {
								if (mReplyItem != item) {
									return;
								}
								if (user != null) {
									loadAvatar(user.avatar);
								}
								else {
									mAvatar.setImageDrawable(mContext
											.getResources().getDrawable(
													R.drawable.icon_friends));
								}
							}

							@Override
							public void onGetUserInfoFromError(int errorCode,
									EECError error) {
								mAvatar.setImageDrawable(mContext.getResources()
										.getDrawable(R.drawable.icon_friends));
							}
						});
			}
			else {
				loadAvatar(ResourceCenter.getInstance().getUserAvatar());
			}

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm aa");
			String timeText = formatter.format(item.issueReply.createTime);

			mDateView.setText(timeText);
			mContentView.setText(item.issueReply.content);

			// Shows the item's index with a '#' prefix, e.g. index 3 shows as #3.
			mIndexView.setText(new String("#" + item.issueIndex));

			// For your own replies the button is hidden. For others it becomes visible only when
			// the user is neither a friend nor blocked. It is left as it was when no user info or
			// an error comes back.
			if (item.issueReply.userId == PreferenceMgr.getInstance(mContext)
					.getUserId()) {
				mAddUserBtn.setVisibility(View.GONE);
			}
			else {
				DataService.getInstance(mContext).getUserInfoFromCache(
						item.issueReply.userId,
						new UserDataAgent.GetUserInfoFromCacheCallback() {
							@Override
							public void onGetUserInfoFromCacheOK(User user) {
								if (user == null) {
									return;
								}
								if (user.isFriend && !user.isBlockade) {
									mAddUserBtn.setVisibility(View.GONE);
								}
								else if (user.isFriend && user.isBlockade) {
									mAddUserBtn.setVisibility(View.GONE);
								}
								else if (!user.isFriend && user.isBlockade) {
									mAddUserBtn.setVisibility(View.GONE);
								}
								else if (!user.isFriend && !user.isBlockade) {
									mAddUserBtn.setVisibility(View.VISIBLE);
								}
								else {
									mAddUserBtn.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void onGetUserInfoFromError(int errorCode,
									EECError error) {

							}
						});
			}
		}

		/**
		 * Shows the avatar for the path from the cache, or fetches it at a twelfth of the screen
		 * size, e.g. 90 by 160 pixels on a 1080 by 1920 screen. Nothing happens for a null path,
		 * the text "null", or a cleared cache.
		 */
		private void loadAvatar(final String userAvatarPath) {
			if (userAvatarPath != null && !userAvatarPath.equals("null")
					&& mAvatarLruCache != null) {
				if (getBitmapFromMemCache(userAvatarPath) == null) {
					int screenHeight = ResourceCenter.getInstance()
							.getScreenHeight() / 12;
					int screenWidth = ResourceCenter.getInstance()
							.getScreenWidth() / 12;
					// Captures the item at request time. The response sets the image only if the
					// row still shows that item, but the bitmap is cached either way.
					final IssueReplyItem boundItem = mReplyItem;
					DataService.getInstance(mContext).loadImage(
							userAvatarPath,
							screenWidth,
							screenHeight,
							new ImageLoader.ImageListener() {
								@Override
								public void onResponse(
										ImageLoader.ImageContainer response,
										boolean isImmediate) {
									if (response.getBitmap() != null) {
										WeakReference<Bitmap> bitmapRef = new WeakReference<Bitmap>(
												response.getBitmap());

										addBitmapToMemoryCache(userAvatarPath,
												bitmapRef.get());
										if (mReplyItem == boundItem) {
											mAvatar.setImageBitmap(bitmapRef
													.get());
										}
									}
								}

								@Override
								public void onErrorResponse(VolleyError error) {
									mAvatar.setImageDrawable(mContext
											.getResources().getDrawable(
													R.drawable.icon_friends));
								}
							});
				}
				else {
					if (userAvatarPath != null
							&& !userAvatarPath.equals("null")
							&& mAvatarLruCache != null
							&& getBitmapFromMemCache(userAvatarPath) != null) {
						mAvatar.setImageBitmap(getBitmapFromMemCache(userAvatarPath));
					}
				}
			}
		}

		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			switch (viewId) {
			// Passes the item bound right now, so a recycled row reports its current reply.
			case R.id.id_row_add_people:
				if (mListener != null) {
					mListener.OnIssueReplyAddFriendClick(mReplyItem);
				}
				break;
			}
		}
	}
}
