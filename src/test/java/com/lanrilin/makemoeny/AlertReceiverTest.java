/*
 * Checks that a broadcast to AlertReceiver posts one notification for each extra holding its
 * expected value. broadcast() sends the intent, drains the main looper so the receiver runs, and
 * returns the notification manager's shadow. assertAlert then checks the title, text, ticker,
 * icon, auto-cancel flag and the screen a tap opens.
 */
package com.lanrilin.makemoeny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // The broadcast is delivered through the main looper; idling it runs the receiver before
        // anything is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    private static void assertAlert(Notification alert, String title, String text, Class<?> tapTarget) {
        assertEquals(title, alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Alert", alert.tickerText.toString());
        assertEquals(R.drawable.coin, alert.icon);
        // Masks out the other bits so that only auto-cancel is checked.
        assertEquals(Notification.FLAG_AUTO_CANCEL, alert.flags & Notification.FLAG_AUTO_CANCEL);
        if (tapTarget == null) {
            assertNull(alert.contentIntent);
        } else {
            // Compares the class of the Activity that the pending intent would start.
            assertEquals(tapTarget.getName(),
                    shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void eachExtraWithItsValuePostsItsAlert() {
        // The extras id, id1, id2, id3 and id4 carry 1 to 5; the alerts are then read back under
        // ids 1 to 5.
        ShadowNotificationManager notifications = broadcast(new Intent(context, AlertReceiver.class)
                .putExtra("id", 1).putExtra("id1", 2).putExtra("id2", 3).putExtra("id3", 4).putExtra("id4", 5));

        assertEquals(5, notifications.size());
        assertAlert(notifications.getNotification(1), "Spin", "Time Finish Now You can Spin", SpinWheel.class);
        assertAlert(notifications.getNotification(2), "Scratch", "Time Finish Now You can Scratch",
                ScratchActivity.class);
        assertAlert(notifications.getNotification(3), "Watch Video", "Time Finish Now You can Watch Video", null);
        assertAlert(notifications.getNotification(4), "Lucky Spin", "Time Finish Now You can Lucky Spin",
                LuckySpin.class);
        assertAlert(notifications.getNotification(5), "Super Offer", "Time Finish Now You can Super Offer", null);
        assertEquals("ID", notifications.getNotification(1).getChannelId());
    }

    @Test
    public void extrasWithOtherValuesPostNothing() {
        // These are the same keys with different values, and the result is no alerts. The receiver
        // therefore matches each key together with its value.
        ShadowNotificationManager notifications = broadcast(new Intent(context, AlertReceiver.class)
                .putExtra("id", 2).putExtra("id1", 1).putExtra("id3", 5));

        assertEquals(0, notifications.size());
    }
}
