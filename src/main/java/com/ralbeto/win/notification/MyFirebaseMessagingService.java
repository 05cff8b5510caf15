package com.ralbeto.win.notification;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralbeto.win.R;
import com.ralbeto.win.presentation.MainActivity;

/**
 * Shows every incoming push as a notification that opens MainActivity with the message's URI as
 * intent data.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    // Handle the incoming data (message notification).
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getLink());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    private void showNotification(String body, Uri url) {
        final String CHANNEL_ID = "4rabet_notification_channel";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // The channel must exist before posting on API 26+, and re-creating an existing id is
        // harmless, so it is called on every message.
        createNotificationChannel();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.setData(url);
        // FLAG_ONE_SHOT lets the tap fire only once, and request code 0 means every notification
        // reuses the same PendingIntent slot.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(body)
                .setSound(soundUri)
                .setDefaults(0)
                .setContentIntent(resultPendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Without POST_NOTIFICATIONS granted the message is silently dropped; nothing is queued or
        // retried.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Fixed id 1 means each new message replaces the previous notification rather than
        // stacking.
        notificationManager.notify(1, builder.build());
    }

    private void createNotificationChannel() {

        // Must match the id used by the builder, or API 26+ posts go to a channel that does not
        // exist.
        final String CHANNEL_ID = "4rabet_notification_channel";
        final String CHANNEL_NAME = "contoso_notification_channel";
        final String CHANNEL_DESC = "contoso_notification_channel_name";

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CHANNEL_DESC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
