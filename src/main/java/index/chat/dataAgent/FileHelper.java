/*
 * Downloads a file over HTTP into the app's download folder and records where chat-room files were
 * saved. downLoadFile opens a status-bar notification and queues a no-cache GET on the shared
 * Volley queue. On success it writes the raw response bytes into the save folder, closes the
 * notification and hands the local path to the caller's callback. The three chat-room path methods
 * pass straight through to the SQLite helper, which the singleton takes from DataService when it
 * is first built.
 */
package index.chat.dataAgent;

import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import index.chat.base.DownloadNotifyMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.EECSqliteHelper;
import index.chat.dataAgent.core.VolleyRequestQueue;
import index.chat.service.DataService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileHelper {

	/**
	 * Lazily creates the single instance on first call; building it also captures DataService's
	 * SQLite helper for the path methods below.
	 */
	public static FileHelper getInstance() {
		if (mInstance == null) {
			mInstance = new FileHelper();
		}
		return mInstance;
	}

	private static FileHelper mInstance = null;
	private EECSqliteHelper mSqlHelper = null;

	private FileHelper() {
		DataService dataService = DataService.getInstance(null);
		mSqlHelper = dataService.mSqlHelper;
	}

	/**
	 * A failure while writing the file is wrapped in a VolleyError, so network errors and disk
	 * errors both arrive through onDownLoadError.
	 */
	public interface IDownLoadFileCallback {
		void onDownLoadOK(String localfilePath);

		void onDownLoadError(VolleyError e);
	}

	/**
	 * The file is saved as fileName inside the download folder. The notification id is kept so the
	 * same notification is closed on success or on error.
	 */
	public void downLoadFile(String sourceUrl, final String fileName,
			final IDownLoadFileCallback callback) {

		/* show notification in status bar */
		final int id = DownloadNotifyMgr.getInstance(
				ResourceCenter.getInstance().getApplicationContext())
				.startDownloadNotify();

		// Passing null params leaves the GET without form parameters.
		InputStreamVolleyRequest myRequest = new InputStreamVolleyRequest(
				Request.Method.GET, sourceUrl,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(byte[] response) {
						if (response != null) {

							try {
								String sdPath = Environment
										.getExternalStorageDirectory()
										.toString();

								// Creates the save folder, including any missing parents, before
								// the file is written into it.
								File dir = new File(ResourceCenter
										.getInstance().getDownloaFileSavePath());
								if (!dir.exists()) {
									dir.mkdirs();
								}
								String resultPath = ResourceCenter
										.getInstance().getDownloaFileSavePath()
										+ "/" + fileName;
								File theFile = new File(resultPath);
								// Rejects names that resolve outside the save folder. For example,
								// fileName "../x" canonicalizes to a path in the folder's parent,
								// so an IOException is thrown and the catch below reports it as a
								// download error.
								if (!isInsideFolder(new File(ResourceCenter
										.getInstance().getDownloaFileSavePath()
										+ "/"), theFile)) {
									throw new IOException("invalid file name: "
											+ fileName);
								}
								// createNewFile does nothing if the file already exists, and
								// FileOutputStream then truncates it, so an earlier download with
								// the same name is overwritten.
								theFile.createNewFile();
								FileOutputStream fout = new FileOutputStream(
										theFile);
								fout.write(response);
								fout.close();

								Log.d("test", "download file OK");

								/* close the notification in status bar */
								DownloadNotifyMgr
										.getInstance(
												ResourceCenter.getInstance()
														.getApplicationContext())
										.closeDownloadNotify(id);

								// The callback runs only after the stream is closed, so the file
								// at resultPath is complete when the caller sees it.
								callback.onDownLoadOK(resultPath);

							} catch (Exception ex) {
								Log.d("test", "UNABLE TO DOWNLOAD FILE");
								ex.printStackTrace();

								/* close the notification with an error */
								DownloadNotifyMgr
										.getInstance(
												ResourceCenter.getInstance()
														.getApplicationContext())
										.closeDownloadNotityWithDownloadError(id);

								callback.onDownLoadError(new VolleyError(ex));
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						/* close the notification with an error */
						DownloadNotifyMgr.getInstance(
								ResourceCenter.getInstance()
										.getApplicationContext())
								.closeDownloadNotityWithDownloadError(id);

						callback.onDownLoadError(error);
					}
				}, null);

		VolleyRequestQueue.getInstance(null).getRequestQueue().add(myRequest);
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * keeps a sibling from matching: with base /dl, the path "/dl2/a" does not start with "/dl/".
	 */
	private static boolean isInsideFolder(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns whatever path the SQLite helper stored for this room and URL.
	 */
	public String getChatRoomFilePath(String chatRoomId, String url) {
		return mSqlHelper.getChatFilePath(chatRoomId, url);
	}

	public void saveChatRoomFilePath(String chatRoomId, String url,
			String savePath) {
		mSqlHelper.saveChatFilePath(chatRoomId, url, savePath);
	}

	public void removeChatRoomFilePath(String chatRoomId, String url,
			String savePath) {
		mSqlHelper.removeChatFilePath(chatRoomId, url, savePath);
	}

	/**
	 * Volley request that hands back the response body as raw bytes instead of parsing it.
	 */
	class InputStreamVolleyRequest extends Request<byte[]> {
		private final Response.Listener<byte[]> mListener;
		public Map<String, String> responseHeaders;
		private Map<String, String> mParams;

		public InputStreamVolleyRequest(int method, String mUrl,
				Response.Listener<byte[]> listener,
				Response.ErrorListener errorListener,
				HashMap<String, String> params) {
			super(method, mUrl, errorListener);
			// this request would never use cache.
			setShouldCache(false);
			mListener = listener;
			mParams = params;
		}

		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			return mParams;
		}

		@Override
		protected void deliverResponse(byte[] response) {
			mListener.onResponse(response);
		}

		@Override
		protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
			// The headers are kept in a public field for callers, and the byte array is passed on
			// unchanged to deliverResponse.
			responseHeaders = response.headers;
			return Response.success(response.data,
					HttpHeaderParser.parseCacheHeaders(response));
		}
	}

}
