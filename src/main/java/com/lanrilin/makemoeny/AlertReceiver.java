/*
 * Turns broadcasts into status-bar notifications for reward timers. onReceive reads five integer
 * extras, and each extra that holds its expected value calls showNotification with a fixed title,
 * message and notification id; one broadcast can post several. showNotification picks the activity
 * to open by id, creates a notification channel on Android 8.0 and later, fills a
 * NotificationBuilder and posts the result under that id.
 */
package com.lanrilin.makemoeny;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.makemoney.realcashplaygames.LoginActivity.NotificationBuilder;
import com.makemoney.realcashplaygames.LoginActivity.PrefsManager;

public class AlertReceiver extends BroadcastReceiver {

    /**
     * The id is both the notification id and the key for choosing what a tap opens; only 1, 2 and
     * 4 map to an activity, so for any other id contentIntent stays null.
     */
    public static void showNotification(Context context, String title, String message, String tickerText, int id) {
        PendingIntent contentIntent = null;
        if (id == 1) {
            contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, SpinWheel.class), 0);
        }
        if (id == 2) {
            contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, ScratchActivity.class), 0);
        }
        if (id == 4) {
            contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, LuckySpin.class), 0);
        }
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = null;
        // Channels exist only from API 26 (O); the same "ID" is used on every call, and creating a
        // channel that already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(
                    "ID", "Name", NotificationManager.IMPORTANCE_DEFAULT);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationBuilder builder;
        // mChannel is non-null only when the API check passes, so the check is repeated here; on
        // older versions the builder gets a null channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationBuilder(context, mChannel.getId());
        } else {
            builder = new NotificationBuilder(context, null);
        }
        builder.notification.icon = R.drawable.coin;
        builder.setTitle(title);
        builder.notification.tickerText = NotificationBuilder.limitCharSequenceLength(tickerText);
        builder.setText(message);
        builder.contentIntent = contentIntent;
        builder.setColor(Color.WHITE);
        // Auto-cancel removes the notification once the user taps it.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);

                /* Create the notification */
        mNotificationManager.notify(id, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The PrefsManager instance is created and not kept.
        new PrefsManager(context);
        // Each extra defaults to 0 when it is absent, and 0 matches none of the values below, so a
        // broadcast that sets only "id1"=2 posts just the Scratch notification.
        int spinAlert = intent.getIntExtra("id", 0);
        int scratchAlert = intent.getIntExtra("id1", 0);
        int videoAlert = intent.getIntExtra("id2", 0);
        int luckySpinAlert = intent.getIntExtra("id3", 0);
        int superOfferAlert = intent.getIntExtra("id4", 0);

        Log.e("NOTIFY", "onReceive: " + spinAlert);
        Log.e("NOTIFY", "onReceive: " + scratchAlert);
        Log.e("NOTIFY", "onReceive: " + videoAlert);
        Log.e("NOTIFY", "onReceive: " + luckySpinAlert);
        Log.e("NOTIFY", "onReceive: " + superOfferAlert);
        // Each check compares against its own value from 1 to 5 and posts under that same id, so a
        // repeated alert of one kind replaces the earlier notification instead of stacking.
        if (spinAlert == 1) {
            String title = "Spin";
            String message = "Time Finish Now You can Spin";
            String tickerText = "Alert";
            showNotification(context, title, message, tickerText, 1);
        }
        if (scratchAlert == 2) {
            String title = "Scratch";
            String message = "Time Finish Now You can Scratch";
            String tickerText = "Alert";
            showNotification(context, title, message, tickerText, 2);
        }
        if (videoAlert == 3) {
            String title = "Watch Video";
            String message = "Time Finish Now You can Watch Video";
            String tickerText = "Alert";
            showNotification(context, title, message, tickerText, 3);
        }

        if (luckySpinAlert == 4) {
            String title = "Lucky Spin";
            String message = "Time Finish Now You can Lucky Spin";
            String tickerText = "Alert";
            showNotification(context, title, message, tickerText, 4);
        }
        if (superOfferAlert == 5) {
            String title = "Super Offer";
            String message = "Time Finish Now You can Super Offer";
            String tickerText = "Alert";
            showNotification(context, title, message, tickerText, 5);
        }

    }

}
