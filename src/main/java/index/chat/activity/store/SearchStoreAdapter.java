/*
 * Binds store search results to list rows that show a picture, a title, an address and a phone
 * number. getView inflates a row once, sizes its picture to a quarter of the screen width and
 * keeps its views in a ViewHolder tag. ViewHolder.update fills the text in the app's current
 * language and starts a Volley image request. A recycled row cancels its pending request before
 * binding a new store, and tapping a picture reports the store to OnStoreItemClickListener when
 * one is set.
 */
package index.chat.activity.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.store.Store;
import index.chat.dataAgent.core.VolleyRequestQueue;

import java.util.List;

public class SearchStoreAdapter extends BaseAdapter {

	private static final int ROW_STORE_LIST = R.layout.row_search_store_list;
	private static final int ID_STORE_PIC = R.id.id_row_store_pic;
	private static final int ID_LOCATION = R.id.id_row_store_location;
	private static final int ID_ADDRESS = R.id.id_row_store_address;
	private static final int ID_TEL = R.id.id_row_store_tel;

	private LayoutInflater mInflater = null;
	private Context mContext = null;
	private List<Store> mDataList = null;
	
	private OnStoreItemClickListener mOnStoreItemClickListener = null;
	
	/**
	 * Receives the store whose picture was tapped.
	 */
	public interface OnStoreItemClickListener {
		public void onReviewStoreInfo(Store store);
	}

	
	/**
	 * Memory cache handed to Volley's ImageLoader. LruCache with its default sizeOf counts
	 * entries, so at most 5 bitmaps are kept and the least recently used is evicted first.
	 */
	private class BitmapLruCache implements ImageLoader.ImageCache {
		
		LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(5);
		
		@Override
		public Bitmap getBitmap(String url) {
			// The key is whatever cache key ImageLoader builds for the request.
			return mCache.get(url);
		}
		@Override
		public void putBitmap(String key, Bitmap bitmap) {
			mCache.put(key, bitmap);
		}
	}

	private class ViewHolder {
		public ImageView storeAvatar = null;
		public TextView location = null;
		public TextView address = null;
		public TextView tel = null;
		public ImageLoader.ImageContainer imageContainer = null;
	
		public void update(final Store store) {

			// ZH selects the tw title and address, and IN the en ones.
			LanguageType currentType = ResourceCenter.getInstance().getAppCurrentLanguage();
			if (currentType.equals(LanguageType.ZH)) {
				location.setText(store.twTitle);
				address.setText(store.twAddress);
			} else if (currentType.equals(LanguageType.IN)){
				location.setText(store.enTitle);
				address.setText(store.enAddress);
			}
			tel.setText(store.phone);
			address.setSelected(true);

			// A recycled row may still have a request for the previous store in flight. Cancelling
			// it keeps a late response from putting the wrong picture in this row.
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			// The default store icon shows until a download finishes.
			storeAvatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_store));
			RequestQueue requestQueue = VolleyRequestQueue.getInstance(mContext).getRequestQueue();
			ImageLoader mImageLoader = new ImageLoader(requestQueue,new BitmapLruCache());
			// Stores with a null or empty img get the no-image icon and no request.
			if (store.img == null || store.img.isEmpty()) {
				storeAvatar.setImageResource(R.drawable.icon_no_image);
			} else {
				ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						Bitmap bitmap = response.getBitmap();
						// ImageLoader can call back with a null bitmap before the download
						// completes; skipping that case keeps the placeholder.
						if (bitmap != null) {
							storeAvatar.setImageBitmap(bitmap);
						}
					}
					@Override
					public void onErrorResponse(VolleyError error) {
						storeAvatar.setImageResource(R.drawable.icon_no_image);
					}
				};
				// The container is kept so the next bind of this row can cancel it.
				imageContainer = mImageLoader.get(store.img, listener);
				// The click listener is attached only when the store has an image URL.
				storeAvatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnStoreItemClickListener != null) {
							mOnStoreItemClickListener.onReviewStoreInfo(store);
						}
					}
				});
			}
		}				
	} 

	public SearchStoreAdapter(Context context) {
		super();
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void updateData(List<Store> data) {
		mDataList = data;
	}

	@Override
	public int getCount() {
		// updateData must have been called first; both activities call it before attaching the
		// adapter.
		return mDataList.size();
	}

	@Override
	public Store getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(ROW_STORE_LIST, null);
            viewHolder.storeAvatar = (ImageView) convertView.findViewById(ID_STORE_PIC);
            viewHolder.location = (TextView) convertView.findViewById(ID_LOCATION);
            viewHolder.address = (TextView) convertView.findViewById(ID_ADDRESS);
            viewHolder.tel = (TextView) convertView.findViewById(ID_TEL);

            // To change the size of store photo
        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.storeAvatar.getLayoutParams();
        	// Makes the picture a square a quarter of the screen width, so a 1080 px screen gives
        	// 270 x 270. It is set only when the row is inflated, and recycled rows keep it.
        	int picSize = ResourceCenter.getInstance().getScreenWidth() / 4;
        	layoutParams.height = picSize;
        	layoutParams.width = picSize;

            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }
		viewHolder.update(mDataList.get(position));
		return convertView;
	}
	
}
