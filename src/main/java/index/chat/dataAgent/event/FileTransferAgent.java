/*
 * Downloads a file by URL through Volley and saves the raw response body as a timestamp-named .pdf
 * in the e-book save path. downloadFile creates a DownloadFileTask, which opens a download
 * notification and queues an InputStreamVolleyRequest that hands back the body bytes, then writes
 * those bytes with writeBytesToFile. Each outcome closes the notification, either normally or with
 * an error, and reports to the caller's callback.
 */
package index.chat.dataAgent.event;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import index.chat.base.DownloadNotifyMgr;
import index.chat.base.ResourceCenter;
import index.chat.dataAgent.BaseDataAgent;
import index.chat.dataAgent.core.EECError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FileTransferAgent extends BaseDataAgent {

	public interface FileTransferCallback {
		void onUploadFileOK();
		void onUploadFileError(EECError error);

		void onDownloadFileOK(String filePath);
		void onDownloadFileError(EECError error);
	}

	public FileTransferAgent(Context context, ITokenExpireListener listener) {
		super(context, listener);
	}

	/**
	 * Each call queues its own independent request; nothing stops the same URL from being fetched
	 * twice at once.
	 */
	public void downloadFile(String fileUrl,String originalFileName, FileTransferCallback callback) {
			new DownloadFileTask(fileUrl, originalFileName, callback).start();
	}

	private class DownloadFileTask {

		private String mFileUrl;
		private String mFileName;
		private FileTransferCallback callback;
		
		public DownloadFileTask(String fileUrl,String fileName,FileTransferCallback callback ) {
			this.mFileUrl = fileUrl;
			this.mFileName = fileName;
			this.callback = callback;

		}
		
		protected void start() {
			// The notification id is final so that both the success and error listeners can close
			// the same notification.
			final int notifyId = DownloadNotifyMgr.getInstance(mContext).startDownloadNotify();
			
			InputStreamVolleyRequest  request = new InputStreamVolleyRequest (Request.Method.GET, mFileUrl,
				new Response.Listener<byte[]>() {
					 @Override
					 public void onResponse(byte[] result) {

					 if(null != result) {
					 	 Date date = new Date();
					     SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					     // The stamp has one-second resolution, so two downloads saved within the
					     // same second get the same path and the later write replaces the earlier
					     // file.
					     String timestamp = sdf.format(date);

		                 //save the downloaded data to a file
                         String imgFileName = ResourceCenter.getInstance().getEBookSavePath() + "/EEC_EBOOK_" + timestamp + ".pdf";
		                 File imgFile = new File(imgFileName);

		                 try {
		 					// writeBytesToFile reports failure by returning false, so both this
		 					// branch and the catch end in the same UNKNOWERROR report.
		 					if(writeBytesToFile(imgFile, result)) {
		 						DownloadNotifyMgr.getInstance(mContext).closeDownloadNotify(notifyId);
		 						callback.onDownloadFileOK(imgFileName);
		 					} else {
								DownloadNotifyMgr.getInstance(mContext).closeDownloadNotityWithDownloadError(notifyId);
		 						callback.onDownloadFileError(EECError.UNKNOWERROR);
		 					}
		 					 
		 				} catch (IOException e) {
							DownloadNotifyMgr.getInstance(mContext).closeDownloadNotityWithDownloadError(notifyId);
		 					callback.onDownloadFileError(EECError.UNKNOWERROR);
		 				}
					 }
				}
			}, new Response.ErrorListener() {				  
				@Override
				public void onErrorResponse(VolleyError error) {
					DownloadNotifyMgr.getInstance(mContext).closeDownloadNotityWithDownloadError(notifyId);
					// Volley failures reach the callback as code 9999, carrying the Volley
					// message.
					callback.onDownloadFileError(new EECError(9999, error.getMessage()));
				}
			}, null);
			
			mRequestQueue.add(request);
		}
	}	
	
	/**
	 * Writes the whole array to the file, creating or truncating it; any exception is caught and
	 * printed, and the method returns false instead of throwing.
	 */
	public static boolean writeBytesToFile(File file, byte[] byteData) throws IOException
	{
		Log.d("DataTransferAgent","writeBytesToFile:"+byteData);
		Log.d("DataTransferAgent","writeBytesToFile:"+file.getAbsolutePath());
		
		try
		{
			FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());

			fos.write(byteData);
			fos.close();
			Log.d("DataTransferAgent" ,"writeBytesToFile Done!");
			return true;
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

	
	/**
	 * GET request whose result is the body bytes exactly as received, delivered to the supplied
	 * listener.
	 */
	private  class InputStreamVolleyRequest extends Request<byte[]> {

		private final Response.Listener<byte[]> mListener;
		private Map<String, String> mParams;
		public Map<String, String> responseHeaders ; 

		public InputStreamVolleyRequest (int method, String mUrl,  Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> params) {
			super(method, mUrl, errorListener);
			// this request would never use cache. 
            setShouldCache( false );    
            mListener = listener;
            mParams=params;
		}
	
		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			// downloadFile passes null here; Volley reads these params only when it builds a
			// request body.
			return mParams;
		}
	
		@Override
		protected void deliverResponse(byte[] response) {
			mListener.onResponse(response);
		}
	  
	    @Override  
	    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {  
	    	// Headers of the last parsed response, kept in a public field for callers that hold
	    	// the request.
	    	responseHeaders = response.headers; 
	    	return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));  
	    }  
	} 
	
}
