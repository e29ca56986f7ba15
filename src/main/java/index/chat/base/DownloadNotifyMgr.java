/*
 * Shows a download notification with an indeterminate progress bar, then later rewrites it under
 * the same id as finished or failed. One lazily created instance keeps the Context from its first
 * getInstance call and the builder from the latest startDownloadNotify.
 */
package index.chat.base;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import index.chat.R;

public class DownloadNotifyMgr {

    //Single Instance
    private static DownloadNotifyMgr mInstance = null;
    // This is the system notification manager
    private NotificationManager mNotifyMgr = null;
    private NotificationCompat.Builder mDownloadBuilder = null;

    private Context mContext = null;


    private DownloadNotifyMgr(Context ctx) {
        mContext = ctx;
        mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static DownloadNotifyMgr getInstance(Context ctx) {
        if(mInstance == null) {
            mInstance = new DownloadNotifyMgr(ctx);
        }
        return mInstance;
    }

    public int startDownloadNotify() {
        mDownloadBuilder= new NotificationCompat.Builder(mContext);
        mDownloadBuilder.setContentTitle(mContext.getResources().getString(R.string.gen_file_download))
                .setContentText(mContext.getResources().getString(R.string.gen_file_download_in_progress))
                .setSmallIcon(R.drawable.icon_doenload_notify);
        // Math.random() is in [0, 1), so the id ranges from 1 to 10000; the caller must keep it to
        // update the same notification.
        int id = (int)(Math.random()*10000)+1;
        mDownloadBuilder.setProgress(0,0,true);
        mNotifyMgr.notify(id, mDownloadBuilder.build());
        return id;
    }

    public void closeDownloadNotify(int id) {
        // Reuses the builder from the most recent startDownloadNotify, so a close call requires a
        // start first. Progress (0, 0, false) removes the bar.
        mDownloadBuilder.setContentText(mContext.getResources().getString(R.string.gen_file_download_complete))
                .setProgress(0,0, false);
        mNotifyMgr.notify(id, mDownloadBuilder.build());

    }

    public void closeDownloadNotityWithDownloadError(int id) {
        mDownloadBuilder.setContentText(mContext.getResources().getString(R.string.gen_file_download_error))
                .setProgress(0,0, false);
        mNotifyMgr.notify(id, mDownloadBuilder.build());
    }
}
