package index.chat.dataAgent.core;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import index.chat.base.ResourceCenter;

/**
 * Holds the one Volley request queue that every data agent, image loader and download shares.
 */
public class VolleyRequestQueue {

    private static VolleyRequestQueue mInstance = null;
    private RequestQueue mRequestQueue = null;

    private VolleyRequestQueue(Context appContext) {
        mRequestQueue = Volley.newRequestQueue(appContext);
    }

    /**
     * The argument may be null. The queue is built once, on the application context (ResourceCenter's,
     * or else the argument's), and later arguments are ignored.
     */
    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            Context appContext = ResourceCenter.getInstance().getApplicationContext();
            if (appContext == null && context != null) {
                // An activity context is replaced by its application context so the shared queue
                // does not hold the activity. If there is no application context, the argument
                // itself is used.
                appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            }
            mInstance = new VolleyRequestQueue(appContext);
        }
        // The method is synchronized, so concurrent first calls still build only one queue.
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
