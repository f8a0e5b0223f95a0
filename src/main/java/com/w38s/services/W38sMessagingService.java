/*
 * Receives Firebase Cloud Messaging messages and turns each one into either an in-app broadcast or
 * a system notification. When the service is created, it registers three notification channels on
 * Android 8 and later, so that the channel ids named by incoming messages exist. onMessageReceived
 * first copies the notification part of a message into its data map. A "token" key is then
 * broadcast inside the app; otherwise a title, body and channel_id produce a notification whose
 * tap opens StartupActivity. onNewToken only stores the new registration token in AppPreferences.
 */
package com.w38s.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.paketkuotadata.apk.R;
import com.w38s.StartupActivity;
import com.app.model.AppPreferences;

import java.util.Map;

public class W38sMessagingService extends FirebaseMessagingService {
    /**
     * Each of the ids "transactions", "promo" and "info" is created only when the lookup returns
     * null, so repeated service starts leave channels that already exist alone.
     */
    private void createNotificationChannels() {

        // Channels exist only from API 26; on older releases NotificationCompat ignores the
        // channel id passed to its builder, so no setup is needed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // Transaksi
            if (notificationManager.getNotificationChannel("transactions") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("transactions", getString(R.string.transactions_status), NotificationManager.IMPORTANCE_DEFAULT));
            }

            // Promo
            if (notificationManager.getNotificationChannel("promo") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("promo", getString(R.string.promotions), NotificationManager.IMPORTANCE_DEFAULT));
            }

            // Informasi
            if (notificationManager.getNotificationChannel("info") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("info", getString(R.string.informations), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Notification title, body and channel id are written into this same map, so the checks
        // below read one source and a notification field replaces a data entry of the same name.
        Map<String, String> payload = remoteMessage.getData();
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification.getTitle() != null) {
                payload.put("title", notification.getTitle());
            }
            if (notification.getBody() != null) {
                payload.put("body", notification.getBody());
            }
            if (notification.getChannelId() != null) {
                payload.put("channel_id", notification.getChannelId());
            }
        }

        // A "token" key takes precedence: such a message never shows a notification, even when it
        // also carries a title and body.
        if (payload.containsKey("token")) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.w38s.TOKEN_RECEIVER");
            // Setting the package limits delivery of the broadcast to receivers inside this app.
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra("token", payload.get("token"));
            sendBroadcast(broadcastIntent);

        } else if (payload.containsKey("title") && payload.containsKey("body")) {

            String title = payload.get("title");
            String body = payload.get("body");
            String channelId = null;

            if (payload.containsKey("channel_id")) {
                channelId = payload.get("channel_id");
            }

            // A message without channel_id, or with any of the three values null, is dropped
            // without showing anything.
            if (title != null && body != null && channelId != null) {

                // The cast keeps the low 32 bits of the millisecond clock. Distinct request codes
                // stop Android from matching an earlier PendingIntent, because extras are not part
                // of intent matching and the earlier PendingIntent would otherwise be reused with
                // its old extras.
                int requestCode = (int) System.currentTimeMillis();
                Intent activityIntent = new Intent(this, StartupActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                // Only the first key present, in the order transaction_id, deposit_id, webview,
                // sets the action. When none is present, StartupActivity starts with no action
                // extra.
                if (payload.containsKey("transaction_id")) {
                    activityIntent.putExtra("action", "transaction_details");
                    activityIntent.putExtra("data", payload.get("transaction_id"));
                } else if (payload.containsKey("deposit_id")) {
                    activityIntent.putExtra("action", "deposit_details");
                    activityIntent.putExtra("data", payload.get("deposit_id"));
                } else if (payload.containsKey("webview")) {
                    activityIntent.putExtra("action", "webview");
                    activityIntent.putExtra("data", payload.get("webview"));
                }

                PendingIntent activityPendingIntent = PendingIntent.getActivity(this, requestCode, activityIntent, 0);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setContentIntent(activityPendingIntent)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

                // The id is the number of seconds since the epoch, cast to int. Two messages that
                // arrive within the same second share an id, so the second replaces the first in
                // the shade.
                notificationManagerCompat.notify((int) (System.currentTimeMillis() / 1000L), builder.build());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is only saved locally here; nothing is sent from this method.
        AppPreferences.getInstance(getApplicationContext()).setFcmToken(token);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so channels are in place before any message is delivered to
        // this instance.
        createNotificationChannels();
    }
}
