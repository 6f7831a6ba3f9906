/*
 * Turns each incoming push message into a system notification. onReceive reads the message text
 * and site id from the bundle, and sendNotification builds a notification whose tap opens
 * MainActivity with a notification flag and that site id. The context from the latest onReceive is
 * kept in a field for sendNotification, so onReceive must set it before the call.
 */
package com.fenvozo.wiserair_android.widgets;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;

import java.util.Random;

public class NotificationHandler extends NotificationsHandler {
	public static final int NOTIFICATION_ID = 31392;
	private static final String TAG = "NotificationHandler";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
    /**
     * Set on every onReceive and read by sendNotification.
     */
    Context ctx;

    @Override
    public void onReceive(Context context, Bundle bundle) {
        try {
            ctx = context;
            String nhMessage = bundle.getString("msg");
            String siteId = bundle.getString("siteId");
            Log.d("NOTIFICATION RECEIVED", siteId);
            sendNotification(nhMessage, siteId);
        } catch (Exception e) {
            Log.d(TAG, "EXCEPTION: Notification unable to display... " + e.toString());
        }

    }

    private void sendNotification(String msg, String siteId) {
        Intent in = new Intent(ctx, MainActivity.class);
        Bundle b = new Bundle();
        // MainActivity receives these extras: the flag marks a launch from a notification, and the
        // site id says which site to open.
        b.putBoolean("notification", true);
        b.putString("siteId", siteId);
        in.putExtras(b);
        // If MainActivity is already in the task, the activities above it are cleared instead of a
        // new copy being stacked on top.
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mNotificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Random rand = new Random();
        // A random id gives each notification its own slot instead of replacing the previous one,
        // and its own PendingIntent, so that each tap opens its own site.
        int randomTime = rand.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, randomTime,
                in, 0);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The vibration pattern alternates off and on durations in milliseconds. With every off
        // set to 0, the buzzes of 100, 200 and 300 run back to back, about 600 ms in total.
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                	.setSmallIcon(R.drawable.wiser_air_android_notification)
                	.setContentTitle("Wiser Air")
                    .setVibrate(new long[]{0, 100L, 0, 200L, 0, 300L})
                	.setSound(uri)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setContentText(msg)
                	.setTicker(msg);

        // Failing to decode the launcher bitmap only drops the large icon; the notification is
        // still posted.
        try {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(TrackApplication.getAppContext().getResources(),
                    R.drawable.ic_launcher));
        }
        catch(Exception e){
            Log.d(TAG, "EXCEPTION: Exception thrown in notification handler large icon set... " + e.toString());
        }
        mBuilder.setContentIntent(contentIntent);
        // Uses the same random number as the PendingIntent request code, so the notification id
        // and its intent stay paired.
        mNotificationManager.notify(randomTime, mBuilder.build());
    }
}
