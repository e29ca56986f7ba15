/*
 * Loads images through a Volley ImageLoader, and this class supplies the loader's ImageCache as an
 * LruCache bounded by memory. loadImage and loadAdvertisement each wrap the request in a small
 * task object whose start method calls the loader. Results and failures reach the caller's
 * ImageListener.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

import index.chat.base.ResourceCenter;
import index.chat.dataAgent.core.VolleyRequestQueue;

public class ImageLoadingAgent extends BaseDataAgent implements
		ImageLoader.ImageCache {
	private ImageLoader mImageLoader = null;

	// ImageLoading cache
	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * maxMemory is the heap limit in kilobytes, and an eighth of it is allowed for bitmaps. For
	 * example, a 256 MB limit gives 262144 KB and a cacheSize of 32768 KB.
	 */
	final int cacheSize = maxMemory / 8;
	/**
	 * sizeOf reports each bitmap in kilobytes, so cacheSize here caps the cached bitmap memory.
	 */
	private LruCache<String, Bitmap> mBitmapLruCache = new LruCache<String, Bitmap>(
			cacheSize) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Integer division rounds down: a 100x100 ARGB_8888 bitmap of 40000 bytes counts as
			// 39.
			return bitmap.getByteCount() / 1024;
		}
	};

	public ImageLoadingAgent(Context context,
			BaseDataAgent.ITokenExpireListener tokenExpireListener) {
		super(context, tokenExpireListener);
		// The loader uses this object as its cache, so getBitmap and putBitmap below serve every
		// request it makes.
		mImageLoader = new ImageLoader(VolleyRequestQueue.getInstance(
				mContext).getRequestQueue(), this);
	}

	public void loadAdvertisement(String url, int width, int high,
			ImageLoader.ImageListener callback) {
		LoadAdvTask loadAdvTask = new LoadAdvTask(url, width, high, callback);
		loadAdvTask.start();
	}

	private class LoadAdvTask {
		private String url;
		private int width;
		private int high;
		private ImageLoader.ImageListener callback;

		public LoadAdvTask(String url, int width, int high, ImageLoader.ImageListener callback) {
			this.url = url;
			this.width = width;
			this.high = high;
			this.callback = callback;
		}

		protected void start() {
			// advertisements always span the full screen width
			mImageLoader.get(url, callback, ResourceCenter.getInstance().getScreenWidth(), high);
		}
	}
	
	public void loadImage(String url, int width, int high,
			ImageLoader.ImageListener callback) {
		LoadImageTask loadImageTask = new LoadImageTask(url, width, high, callback);
		loadImageTask.start();
	}

	private class LoadImageTask {
		private String url;
		private int width;
		private int high;
		private ImageLoader.ImageListener callback;

		public LoadImageTask(String url, int width, int high, ImageLoader.ImageListener callback) {
			this.url = url;
			this.width = width;
			this.high = high;
			this.callback = callback;
		}

		protected void start() {
			// A null URL starts nothing, and the callback is never invoked.
			if(this.url != null) {
				// If either dimension is -1, the image is requested without a size limit, so the
				// loader does no resizing.
				if (this.width != -1 && this.high != -1) {
					// FIT_XY takes width by high as the exact target rather than keeping the
					// aspect ratio.
					mImageLoader.get(url, callback, width, high, ImageView.ScaleType.FIT_XY);
				}
				else {
					mImageLoader.get(url, callback);
				}
			}
		}
	}
	
	@Override
	public Bitmap getBitmap(String url) {
		return mBitmapLruCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mBitmapLruCache.put(url, bitmap);
	}
}
