package de.mibelix.mec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.mibelix.mec.auth.AccountGeneral;

import java.util.Map;

/**
 * Receives FCM tokens and data messages. It turns data messages into notifications that open
 * AppActivity, and it triggers a throttled sync.
 */
public class FcmService extends FirebaseMessagingService
{
    /**
     * Gives each PendingIntent its own request code, so an older notification's intent and extra
     * are not replaced or cancelled by a newer one. The count starts again at 0 whenever the
     * service instance is recreated; a newer notification then cancels the intent of an older one
     * still shown under the same code and carries its own extra.
     */
    private int counter = 0;

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        Log.d("mec", "New Device Token received");
        SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stored under "deviceToken" in mec_prefs. apply() writes asynchronously.
        editor.putString("deviceToken", token);
        editor.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // Messages missing id, title or message are dropped silently. An id that is not an integer
        // makes parseInt throw.
        if(data.get("id") != null && data.get("title") != null && data.get("message") != null)
            sendNotification(Integer.parseInt(data.get("id")), data.get("title"), data.get("message"));
    }

    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
    }

    private void sendNotification(int id, String title, String msg)
    {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;

        intent = new Intent(this, AppActivity.class);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // A channel is created only once. Later runs reuse the existing channel with the
            // settings it was created with.
            if(notificationManager.getNotificationChannel(AppConstants.NOTIFICATION_CHANNEL_ID) == null)
            {
                NotificationChannel notificationChannel = new NotificationChannel(AppConstants.NOTIFICATION_CHANNEL_ID, "bamboo mec Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Digits of the message are handed to AppActivity
        intent.putExtra("detailFragment", msg.replaceAll("\\D+", ""));

        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, counter /* Request code */, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        else
            pendingIntent = PendingIntent.getActivity(this, counter /* Request code */, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        counter++;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, AppConstants.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher2)  //a resource for your custom small icon
                .setContentTitle(title) //the "title" value you sent in your notification
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg) //ditto
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        notificationBuilder.setContentIntent(pendingIntent);

        // A message with the same id replaces the notification already shown under that id.
        notificationManager.notify(id, notificationBuilder.build());

        // Trigger a sync, at most once per minute
        SharedPreferences preferences = getSharedPreferences("mec_prefs", MODE_PRIVATE);
        long lastSync = preferences.getLong("lastNoticeSync", 0);
        long currentSecs = System.currentTimeMillis() / 1000;
        // Seconds since the epoch. lastSync 0 means no sync has been triggered yet. A second
        // message within 60 seconds of the last triggered sync still shows its notification but
        // requests no sync.
        if(lastSync == 0 || (currentSecs - lastSync) > 60) {
            Bundle settingsSync = new Bundle();
            settingsSync.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsSync.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsSync.putBoolean(AccountGeneral.MANUAL_SYNC, true);
            ContentResolver.requestSync(null, "de.mibelix.mec.provider.order", settingsSync);
            // Also trigger offer sync
            ContentResolver.requestSync(null, "de.mibelix.mec.provider.offer", settingsSync);
            SharedPreferences.Editor editor = preferences.edit();
            // Recorded only when a sync was actually requested, so skipped messages do not push
            // the window further back.
            editor.putLong("lastNoticeSync", currentSecs);
            editor.apply();
        }
    }
}
