/*
 * Singleton that requests the Firebase Cloud Messaging token and passes it to DataService for
 * registration.
 */
package index.chat.base;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import index.chat.service.DataService;

public class GCMHandler implements OnCompleteListener<String>{

    private static GCMHandler mInstance;
    protected Context mContext;

    private GCMHandler(Context context) {
        mContext = context;
    }

    /**
     * Only the context given on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public final static GCMHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GCMHandler(context);
        }
        return mInstance;
    }

    public void registerGCM() {
        FirebaseMessaging.getInstance().getToken ().addOnCompleteListener(this);
    }

    @Override
    public void onComplete(Task<String> task) {
        // On failure the error is only logged and no registration happens.
        if (!task.isSuccessful()) {
            Log.d("GCMHandler", "getInstanceId failed", task.getException());
            return;
        }

        String token = task.getResult();

        Log.d("GCMHandler", "FCM token received");

        DataService.getInstance(mContext).registerGCM(token);
    }
}
