/*
 * Serves as Volley's in-memory bitmap cache and builds one ImageLoader on the shared request
 * queue. It also writes chat-room images as JPEG files on external storage and records their paths
 * through FileHelper. The cache and the loader are created together on the first getImageLoader
 * call, so getBitmap and putBitmap rely on that call having happened first.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import index.chat.data.EECSqliteHelper;
import index.chat.dataAgent.core.VolleyRequestQueue;
import index.chat.service.DataService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper implements ImageLoader.ImageCache {
	/**
	 * With no sizeOf override the LruCache counts entries, so at most 20 bitmaps are kept.
	 */
	final private int IMAGE_CACHE_SIZE = 20;

	private static ImageHelper mInstance = null;

	public static ImageHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ImageHelper();
		}

		return mInstance;

	}

	private EECSqliteHelper mSqlHelper = null;
	private ImageLoader mImageLoader = null;
	// imageLoader cache
	private LruCache<String, Bitmap> mBitmapLruCache;

	private ImageHelper() {
		DataService dataService = DataService.getInstance(null);
		mSqlHelper = dataService.mSqlHelper;
	}

	/**
	 * The context is used only on the first call, when the loader is built; later calls return the
	 * same loader.
	 */
	public ImageLoader getImageLoader(Context context) {
		if (mImageLoader == null) {
			mBitmapLruCache = new LruCache<String, Bitmap>(IMAGE_CACHE_SIZE);
			mImageLoader = new ImageLoader(VolleyRequestQueue.getInstance(
					context).getRequestQueue(), this);
		}

		return mImageLoader;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90 to eec/images/fileName on external storage and
	 * recycles it. It then stores that path for chatRoomId and url.
	 */
	public void saveChatRoomImage(String chatRoomId, String url, Bitmap image,
			final String fileName) {

		String sdPath = Environment.getExternalStorageDirectory().toString();
		String savePath = sdPath + "/eec/images/" + fileName;
		try {

			File dir = new File(sdPath + "/eec/images/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(savePath);
			// A fileName that resolves outside the images folder returns here, before anything is
			// written or recorded.
			if (!isInsideFolder(dir, file)) {
				return;
			}
			file.createNewFile();
			FileOutputStream fout = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
			fout.close();
			// The bitmap can't be used after recycle, so callers must not draw it again.
			image.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}
		FileHelper.getInstance().saveChatRoomFilePath(chatRoomId, url, savePath);
	}

	private static boolean isInsideFolder(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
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
