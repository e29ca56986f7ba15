/*
 * Turns incoming Firebase push messages into system notifications that open MainActivity when
 * tapped. onMessageReceived picks one of two senders. The typed sender reads TYPE and ID from the
 * data map, shapes the text for each NotifyPayloadType and hands it to genActionAndSend. The plain
 * sender shows a title and body with the launcher icon. Both post on one channel, creating it
 * first on Android O and later, and the typed path must assign mNotificationManager before
 * genActionAndSend reads it. Plain notifications use id 0 and typed ones NOTIFICATION_ID, so each
 * new post replaces the previous one of its kind.
 */
package index.chat.base.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import index.chat.R;
import index.chat.activity.MainActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.NotifyPayloadType;

import java.lang.ref.WeakReference;
import java.util.Map;

public class FCMService extends FirebaseMessagingService
{
    /**
     * Assigned by each sender just before posting; genActionAndSend relies on the typed sender
     * having set it.
     */
    private NotificationManager mNotificationManager;
    /**
     * Every notification from this service uses this one channel, shown to the user under the name
     * "Index".
     */
    private static final String CHANNEL_ID = "my_channel_02";
    /**
     * Fixed id for typed notifications, so a new typed push replaces the one already shown rather
     * than stacking.
     */
    public static final int NOTIFICATION_ID = 1;


    public FCMService()
    {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("FCMService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if( remoteMessage.getData().size() > 0 ){
            Log.d("FCMService", "Message data payload: " + remoteMessage.getData());
        }

        // A notification payload that also carries data goes to the typed sender with the
        // notification body as text; the data map still decides the type and target.
        if( remoteMessage.getNotification() != null && remoteMessage.getData() != null){
            Log.d("FCMService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody(),remoteMessage.getData());
        }else if(remoteMessage.getNotification() == null && remoteMessage.getData() != null){
            Map<String,String> payload = remoteMessage.getData();

            // A data-only message carries its text in the "body" key; if that key is absent, body
            // is null and the typed sender treats it as empty.
            String body = payload.get("body");
            Log.d("FCMService", "Message Notification body: " + body);
            sendNotification(body, remoteMessage.getData());
        }else{
            // Reached only when getData() returns null, since every non-null data map is taken by
            // one of the branches above.
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }


    /**
     * Plain sender: posts title and body with notification id 0, used for messages without data
     * and for unrecognised TYPE values.
     */
    private void sendNotification(String title, String msgBody)
    {
        this.mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API level O; creating a channel id that already exists does not
        // add a second channel, so repeating this on every message is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Index", NotificationManager.IMPORTANCE_DEFAULT);
            this.mNotificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationintent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new copy;
        // NEW_TASK is needed to start an activity from a service context.
        notificationintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent;

        // From API level S a PendingIntent must state its mutability, and older levels lack that
        // flag, hence the two calls.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
        {
            intent = PendingIntent.getActivity(this, 0, notificationintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            intent = PendingIntent.getActivity(this, 0, notificationintent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msgBody)
                .setAutoCancel(false)
                .setSound(defaultSoundUri)
                .setContentIntent(intent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 keeps plain notifications apart from typed ones, which use NOTIFICATION_ID.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Typed sender: chooses title and text from the TYPE entry, attaches TYPE and ID to the launch
     * intent and posts through genActionAndSend.
     */
    private void sendNotification(String msgBody, Map<String,String> data) {

        String appName = ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.app_name);

        Log.d("FCMService" , "sendNotification payload =  " + data);
        // A missing TYPE key or a value no enum constant declares gives null here, which leads to
        // the plain fallback below.
        NotifyPayloadType type = NotifyPayloadType.getFromValue(data.get("TYPE"));

        String id = data.get("ID");
        // A null body becomes empty so split never fails; "".split(":") yields one empty part.
        if (msgBody == null) { msgBody = ""; }
        // Splits on every colon, e.g. "Amy:hello" gives ["Amy", "hello"]; trailing empty parts are
        // dropped, so ":" gives an empty array.
        String msg[] = msgBody.split(":");

        // Unknown type: shown as a plain notification titled with the app name, with no TYPE or ID
        // extras.
        if (type == null)
        {
            sendNotification(appName, msgBody); //default
            return;
        }

        this.mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Index", NotificationManager.IMPORTANCE_DEFAULT);
            this.mNotificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationintent = new Intent(this, MainActivity.class);
        // Every PendingIntent here has request code 0 and the same target, so FLAG_UPDATE_CURRENT
        // lets the newest TYPE and ID extras replace those behind any earlier notification.
        notificationintent.putExtra("TYPE", type.getValue());
        if (id != null)
        {
            notificationintent.putExtra("ID", id);
        }

        notificationintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
        {
            intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationintent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Large icon passed to genActionAndSend, which reads it back with get().
        WeakReference<Bitmap> icon = new WeakReference<>(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_app));

        if (type.equals(NotifyPayloadType.CHAT))
        {
            String sender = "";
            String context = "";
            // Two or more parts: the first is the sender and the second the message, so "a:b:c"
            // shows "a:b". One part: the app name stands in as sender. Zero parts (body ":")
            // leaves both empty and the text is just ":".
            if (msg.length > 1)
            {
                sender = msg[0];
                context = msg[1];
            }
            else if (msg.length <= 1 && msg.length > 0)
            {
                context = msg[0];
                sender = ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.app_name);
            }
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(context);
            String text = sender + ":" + context;
            genActionAndSend(intent, icon, style, text);
        }
        else if (type.equals(NotifyPayloadType.CUSTOMSERVICE))
        {

            // The pushed body is ignored; customer-service pushes always show a fixed reply
            // notice.
            msgBody = ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.custom_service_question_has_been_reply);
            String title = getApplicationContext().getResources().getString(R.string.custom_service_notify_title);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(msgBody);
            String text = title + " " + msgBody;

            genActionAndSend(intent, icon, style, text);
        }
        else if (type.equals(NotifyPayloadType.ARTICLE))
        {
            // Like the customer-service branch, the incoming body is replaced by fixed strings.
            msgBody = ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.issue_reply_notify_content);
            String title = getApplicationContext().getResources().getString(R.string.issue_reply_notify_title);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(msgBody);
            String text = title + " " + msgBody;

            genActionAndSend(intent, icon, style, text);
        }
        else if (type.equals(NotifyPayloadType.REMIT))
        {
            // Remit text is shown as received, colons included.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(msgBody);
            String text = msgBody;

            genActionAndSend(intent, icon, style, text);
        }
        else if (type.equals(NotifyPayloadType.VOUCHER))
        {
            // Only the part before the first colon is shown, e.g. "T123:extra" shows "T123".
            String trackNo = msg[0];

            if (trackNo == null) { trackNo = ""; }

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(trackNo);

            genActionAndSend(intent, icon, style,  trackNo);
        }
        else
        {
            // With the enum as declared, only SHIPPING reaches here; the text is the cargo title,
            // a space and the first colon-separated part.
            String trackNo = msg[0];

            if (trackNo == null) { trackNo = ""; }

            String title = getApplicationContext().getResources().getString(R.string.cargo_notify_title);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(trackNo);
            String text = title + " " + trackNo;

            genActionAndSend(intent, icon, style, text);
        }
    }

    /**
     * Builds and posts a typed notification: app name as title, text as the collapsed line and the
     * style's big text when expanded, dismissed once tapped.
     */
    private void genActionAndSend(PendingIntent intent, WeakReference<Bitmap> icon, NotificationCompat.BigTextStyle style, String text)
    {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_main_title_icon)
                .setLargeIcon(icon.get())
                .setContentTitle(ResourceCenter.getInstance().getApplicationContext().getResources().getString(R.string.app_name))
                .setStyle(style)
                .setContentText(text)
                .setSound(defaultSoundUri)
                .setContentIntent(intent)
                .setAutoCancel(true);

        // Same literal as CHANNEL_ID, so the builder's channel matches the one created by the
        // caller.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String channelId = "my_channel_02";
            notificationBuilder.setChannelId(channelId);
        }

        // DEFAULT_ALL applies the default sound, vibration and lights on top of the explicit
        // sound.
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        // Uses the manager field set by the typed sender; calling this before that assignment
        // would find it unset.
        this.mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}
