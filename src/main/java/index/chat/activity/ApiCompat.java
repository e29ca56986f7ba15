/*
 * Thin static wrappers around platform calls that need a newer API level, so callers can invoke
 * them behind their own SDK_INT checks. Each method passes its arguments unchanged to the platform
 * object and returns its result, if any. The requestPermissions overloads differ only in the
 * activity type they accept.
 */
package index.chat.activity;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.Size;
import androidx.fragment.app.FragmentActivity;

import index.chat.activity.camera.HeadCameraActivity;
import index.chat.activity.camera.IDCameraActivity;
import index.chat.activity.remit.money.PayerInfoActivity;

public final class  ApiCompat {

    /**
     * NotificationChannel exists only from API 26, so callers must guard this call on
     * Build.VERSION_CODES.O.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelID, CharSequence seq, int importance) {
        return new NotificationChannel(channelID,seq,importance);
    }

    /**
     * The registerReceiver overload with flags exists only from API 26. MainActivity calls it only
     * on API 26 and above.
     */
    public static Intent registerReceiver(MainActivity activity, BroadcastReceiver br, IntentFilter iFilter, int inProcessFlags){
        return activity.registerReceiver(br,iFilter,inProcessFlags);
    }
    /**
     * Same forwarding as the MainActivity overload, for any FragmentActivity; the caller needs the
     * same API 26 guard.
     */
    public static Intent registerReceiver(FragmentActivity activity, BroadcastReceiver br, IntentFilter iFilter, int inProcessFlags){
        return activity.registerReceiver(br,iFilter,inProcessFlags);
    }
    /**
     * MainActivity reaches this only inside a Build.VERSION_CODES.M check. The outcome arrives
     * later in that activity's onRequestPermissionsResult, carrying the same request code.
     */
    public static void requestPermissions(MainActivity activity,@Size(min = 1) @NonNull String[] permissions, int requestCode){
        activity.requestPermissions(permissions,requestCode);
    }
    public static void requestPermissions(HeadCameraActivity activity,@Size(min = 1) @NonNull String[] permissions, int requestCode){
        activity.requestPermissions(permissions,requestCode);
    }
    public static void requestPermissions(IDCameraActivity activity,@Size(min = 1) @NonNull String[] permissions, int requestCode){
        activity.requestPermissions(permissions,requestCode);
    }
    public static void requestPermissions(PayerInfoActivity activity,@Size(min = 1) @NonNull String[] permissions, int requestCode){
        activity.requestPermissions(permissions,requestCode);
    }


}
