/*
 * Receives Firebase Cloud Messaging callbacks for the camera app. A message that carries a
 * notification payload becomes a system notification whose tap opens WelcomeActivity, passing the
 * payload's "picture_url" data value as an extra. When that value is non-empty, the notification
 * also gets a big-picture style: the image is downloaded from the URL before the notification is
 * posted. A refreshed token is handed, together with the device's ANDROID_ID and model name, to
 * RegisterFcmTask, which is then executed.
 */
package com.velrera.camera.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velrera.camera.R;
import com.velrera.camera.WelcomeActivity;
import com.velrera.camera.api.RegisterFcmTask;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The notification is shown for every incoming message with a notification payload, whose
        // title and body it shows, before any of the logging below runs.
        if (remoteMessage.getNotification() != null)
            sendNotification(remoteMessage.getNotification(), remoteMessage.getData());
        Log.e(TAG, "From: " + remoteMessage.getFrom());


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        // Runs on every token refresh, so the registration is repeated with each new token.
        new RegisterFcmTask(token, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), Build.MODEL).execute();
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.e(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID of 0 means each new notification replaces the one already shown instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());


    }

    private void sendNotification(final RemoteMessage.Notification notification, Map<String, String> data) {
        // The launcher bitmap serves as the large icon; the same resource is also the small icon
        // below.
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);

        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle();

        // Map.get returns null when the key is absent, so the extra is then present but null.
        extras.putString("picture_url", data.get("picture_url"));
        intent.putExtras(extras);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);


        // The builder is final because the picture style may still be added to it in the try block
        // before build() is called.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setContentInfo("Hello")
                .setLargeIcon(icon)
                .setColor(Color.RED)
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.mipmap.ic_launcher);

        try {
            String picture_url = data.get("picture_url");
            // A null or empty "picture_url" skips the download and leaves a plain text
            // notification.
            if (picture_url != null && !"".equals(picture_url)) {
                URL url = new URL(picture_url);
                // The stream is read fully here, so the notification is posted only after the
                // download finishes.
                Bitmap bigPicture = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                notificationBuilder.setStyle(
                        new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(
                                notification.getBody()
                        )

                );
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL and a failed download both end
            // here, and the notification is still posted without the picture.
            e.printStackTrace();
        }


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the same ID 0 as the other overload, so notifications from either path replace one
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
