/*
 * Registers the "default" notification channel that NotificationController posts to and
 * NotificationUtils checks, using the same literal id, with high importance, private lock-screen
 * visibility, green lights and vibration. Below Android 8.0 it does nothing, because channels do
 * not exist there.
 */
package com.zalvovan.pushnotification.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.zalvovan.pushnotification.util.Utils;

public class NotificationChannelManager
{
    public void createDefaultChannel(Context context)
    {
        // Channel APIs need API 26. Calling this again with the same id updates the existing
        // channel's name and description instead of adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "default";
            String channelName = Utils.getApplicationLabel(context);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            mChannel.setDescription("");
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
