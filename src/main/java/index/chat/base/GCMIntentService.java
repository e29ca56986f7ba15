/*
 * Turns push messages queued through JobIntentService into system notifications. onHandleWork
 * hands each intent to onHandleIntent, which passes send-error, deleted and normal messages with
 * non-empty extras to sendNotification. That method does nothing when no account is stored or the
 * app is in the foreground, and otherwise reads a JSON "payload" extra whose TYPE chooses one of
 * five notification layouts. Every notification opens MainActivity carrying that type and uses the
 * same ID, so a new one replaces the previous one.
 */
package index.chat.base;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import index.chat.R;
import index.chat.activity.MainActivity;
import index.chat.data.NotifyPayloadType;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends JobIntentService {
	
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;


	/**
	 * JobIntentService needs the same job id for all work enqueued for one service class, so the
	 * fixed value 1 must not change between calls.
	 */
	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, GCMIntentService.class, 1, work);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		onHandleIntent(intent);
	}

	private void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // Intents with no extras are dropped, and message types other than the three checked are
        // ignored.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            }
        }
    }

    private void sendNotification(Bundle extras) {
        // No notification is shown when nobody is logged in or when checkAppRunning reports the
        // app is in the foreground.
        if (PreferenceMgr.getInstance(ResourceCenter.getInstance().getApplicationContext()).getAccount() == null
                || checkAppRunning()) {
            return;
        }

        String message = extras.getString("message", "");
        String payLoad = extras.getString("payload");

        if (payLoad == null) {
        	return;
		}

        // The text before the first colon is treated as a sender or name and the next piece as the
        // body; for example "Alice:hi there" gives ["Alice", "hi there"].
        String[] messageArray = message.split(":");
        String content = "";
        NotifyPayloadType notifyPayloadType;
        try {
            JSONObject jsonObject = new JSONObject(payLoad);
            // A payload without a TYPE key throws JSONException, and an unknown TYPE value makes
            // getFromValue return null; both cases end without a notification.
            Object o = jsonObject.get("TYPE");
            notifyPayloadType = NotifyPayloadType.getFromValue(o.toString());
			if (notifyPayloadType == null) {
				return;
			}
        } 
        catch (JSONException e) {
			e.printStackTrace();
			return;
		}

        Log.d("GCMIntentService", "payload= " + payLoad);
        Log.d("GCMIntentService", "message= " + message);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel; creating a channel that already exists
        // with the same id does not add a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            CharSequence name = "Index";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        if (notifyPayloadType != null) {
            intent.putExtra("TYPE", notifyPayloadType.getValue());
        }

        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top of the task is reused
        // and gets the intent through onNewIntent instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and FLAG_UPDATE_CURRENT make every notification share one PendingIntent
        // whose extras are replaced by the latest TYPE.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap notificationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_app);
        WeakReference<Bitmap> iconBitmap = new WeakReference<Bitmap>(notificationIcon);

        if (notifyPayloadType.equals(NotifyPayloadType.CHAT)) {
			// "Alice:hi" gives title text "Alice" and body "hi". "hi" alone gives body "hi" with
			// the app name as sender. A message made only of colons, such as ":", splits into an
			// empty array and leaves the sender empty. With more than one colon, only the first
			// two pieces are used.
			if (messageArray.length > 1) {
				content = messageArray[1];
				message = messageArray[0];
			} 
			else if (messageArray.length <= 1 && messageArray.length > 0) {
				content = messageArray[0];
				message = ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.app_name);
			}
			else {
				message = "";
			}

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.icon_main_title_icon)
                            .setLargeIcon(iconBitmap.get())
                            .setContentTitle(ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(content))
                            .setContentText(message + ":" +  content)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mBuilder.setChannelId("my_channel_01");
            }

            // DEFAULT_ALL turns on the default sound, vibration and lights for the notification.
            mBuilder.setDefaults(Notification.DEFAULT_ALL);

            // Sharing NOTIFICATION_ID means this notification replaces any earlier one from this
            // service instead of stacking beside it.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        else if (notifyPayloadType.equals(NotifyPayloadType.CUSTOMSERVICE)) {
            // Customer-service and article replies ignore the pushed text and show fixed localized
            // strings.
            content = ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.custom_service_question_has_been_reply);

            message = getApplicationContext().getResources().getString(R.string.custom_service_notify_title);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_main_title_icon)
                    .setLargeIcon(iconBitmap.get())
                    .setContentTitle(ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setContentText(message + " " +  content)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setChannelId("my_channel_01");
            }

            builder.setDefaults(Notification.DEFAULT_ALL);

            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        }
        else if (notifyPayloadType.equals(NotifyPayloadType.ARTICLE)) {
            content = ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.issue_reply_notify_content);

            message = getApplicationContext().getResources().getString(R.string.issue_reply_notify_title);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_main_title_icon)
                    .setLargeIcon(iconBitmap.get())
                    .setContentTitle(ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setContentText(message + " " +  content)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setChannelId("my_channel_01");
            }
            builder.setDefaults(Notification.DEFAULT_ALL);

            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        }
        else if (notifyPayloadType.equals(NotifyPayloadType.VOUCHER)) {
			String voucherName = "";

			// The voucher text is whatever comes before the first colon, or the whole message when
			// it has no colon.
			if (messageArray[0] != null) {
				voucherName = messageArray[0];
			}

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_main_title_icon)
                    .setLargeIcon(iconBitmap.get())
                    .setContentTitle(ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(voucherName))
                    .setContentText(voucherName)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setChannelId("my_channel_01");
            }

            builder.setDefaults(Notification.DEFAULT_ALL);

            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        }
        else {
			// Every other known type gets a fixed title with the text before the first colon
			// appended.
			String noticeName = "";

			if (messageArray[0] != null) {
				noticeName = messageArray[0];
			}

			message = getApplicationContext().getResources().getString(R.string.cargo_notify_title);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon_main_title_icon)
					.setLargeIcon(iconBitmap.get())
					.setContentTitle(ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(noticeName))
					.setContentText(message + " " +  noticeName)
					.setContentIntent(contentIntent)
					.setAutoCancel(true);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				builder.setChannelId("my_channel_01");
			}

			builder.setDefaults(Notification.DEFAULT_ALL);

			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}
    }

    /**
     * Returns true only when a running process named after this package has foreground importance;
     * a null process list counts as not running.
     */
    public boolean checkAppRunning() {
        // Get ActivityManager
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Get available processes
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;
        String packageName = getPackageName();

        // Check foreground process
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
