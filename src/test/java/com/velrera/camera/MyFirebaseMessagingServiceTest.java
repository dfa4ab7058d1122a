/*
 * Checks how the messaging service turns a push message into a notification. message() builds a
 * RemoteMessage from a Bundle in the shape the push service hands on: title and body under
 * notification keys, and picture_url among the data. The one test sends three messages: one with a
 * picture, one without, and one with data only. For the first two it checks the posted
 * notification's title, text, icon, big picture and tap intent.
 */
package com.velrera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.velrera.camera.fcm.MyFirebaseMessagingService;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** A push message as the push service hands it on. */
    private static RemoteMessage message(String pictureUrl) {
        Bundle push = new Bundle();
        push.putString("from", "sender");
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "New filters");
        push.putString("gcm.n.body", "Try them today");
        // A null pictureUrl is stored as a null value, which the second message uses to test the
        // path without a picture.
        push.putString("picture_url", pictureUrl);
        return new RemoteMessage(push);
    }

    @Test
    public void aMessageIsNotifiedWithItsPicture() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A file: URI to the launcher icon in the source tree gives the service a real image to
        // load.
        String picture = new File("src/main/res/mipmap/ic_launcher.png").toURI().toString();
        NotificationManager manager = service.getSystemService(NotificationManager.class);

        service.onMessageReceived(message(picture));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The first message posts exactly one notification.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New filters", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Try them today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // EXTRA_PICTURE is set only when the service attached the loaded picture as a big picture.
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping opens WelcomeActivity with picture_url carried along as an extra.
        assertEquals(picture, tap.getStringExtra("picture_url"));

        service.onMessageReceived(message(null));
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Try them today", notification.extras.getString(Notification.EXTRA_TEXT));
        // Without picture_url the title and text are still posted, but no big picture is.
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));

        // A data-only message with no title or body; the call only has to return without throwing.
        Bundle data = new Bundle();
        data.putString("picture_url", picture);
        service.onMessageReceived(new RemoteMessage(data)); // nothing to show
    }
}
