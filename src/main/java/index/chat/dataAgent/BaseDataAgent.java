/*
 * Shared base for the data agents. It keeps the context, a Volley request queue and an optional
 * token-expiry listener, and gives subclasses a helper that picks the content type for uploaded
 * file parts.
 */
package index.chat.dataAgent;

import android.content.Context;

import com.android.volley.RequestQueue;

import org.apache.http.entity.ContentType;

import index.chat.dataAgent.core.VolleyRequestQueue;

public class BaseDataAgent {

    protected Context mContext = null;
    protected RequestQueue mRequestQueue = null;
    protected ITokenExpireListener mTokenExpireListener = null;

    public BaseDataAgent(Context context, ITokenExpireListener listener) {

        mContext = context;
        // The queue comes from VolleyRequestQueue.getInstance for this context, and subclasses add
        // their requests to it.
        mRequestQueue = VolleyRequestQueue.getInstance(context).getRequestQueue();
        mTokenExpireListener = listener;
    }

    /**
     * Does nothing when no listener was given, so subclasses can call it without a null check.
     */
    protected void handleTokenExpire() {
        if (mTokenExpireListener != null) {
            mTokenExpireListener.onTokenExpire();
        }
    }

    /**
     * The content type of an uploaded file part: the given MIME type, or generic binary when none
     * is known.
     */
    protected static ContentType contentTypeOf(String mimeType) {
        return mimeType != null ? ContentType.create(mimeType) : ContentType.DEFAULT_BINARY;
    }

    public interface ITokenExpireListener {
        void onTokenExpire();
    }

}
