/*
 * Logs each new Firebase messaging token and passes it to the shared DataService instance through
 * registerGCM.
 */
package index.chat.base.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import index.chat.service.DataService;

public class FCMInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        Log.d("FCM", "Token:" + s);

        DataService.getInstance(this).registerGCM(s);
    }
}
