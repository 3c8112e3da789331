/*
 * Static helpers for the push flow. They tell whether this process is in the foreground, hand out
 * rising notification ids kept in shared preferences, report whether notifications can be shown,
 * and supply the PendingIntent flags used for click and dismiss intents.
 */
package com.zalvovan.pushnotification.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.util.SharedPrefHelper;

import java.util.List;

public class NotificationUtils {
    public static final int GRANTED_CODE_DENIED = 1;
    public static final int GRANTED_CODE_AUTHORIZED = 2;

    /**
     * Looks for this process by pid among the running processes. The result is false when the list
     * is null, when the process is not found, or when its importance is anything other than
     * foreground.
     */
    public static boolean isAppForeground(final Context context)
    {
        int myPid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
        if (procInfo != null) {
            for (ActivityManager.RunningAppProcessInfo info : procInfo) {
                if (info.pid == myPid) {
                    return (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                }
            }
        }
        return false;
    }

    /**
     * Reads the last id (default 1), wraps it to 0 once it reaches 200000000, then stores and
     * returns the incremented value. For example, a stored 5 returns 6, a stored 200000000 returns
     * 1, and with nothing stored the first call returns 2.
     */
    public static int getNotificationId(final Context context)
    {
        int MAX_NOTIFICATION_ID = 200000000;

        int id = SharedPrefHelper.getInt(context, SharedPrefHelper.KEY_PRE_NOTIFICATION_ID, 1);
        if (id >= MAX_NOTIFICATION_ID) {
            id = 0;
        }

        SharedPrefHelper.setInt(context, SharedPrefHelper.KEY_PRE_NOTIFICATION_ID, ++id);
        return id;
    }

    /**
     * Returns false when notifications are off for the app or, on API 26 and later, when the
     * "default" channel is set to IMPORTANCE_NONE. If that channel is missing,
     * getNotificationChannel returns null and the exception is swallowed, leaving the app-level
     * answer.
     */
    public static boolean isNotificationEnabled(final Context context)
    {
        boolean result = true;
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        if (!managerCompat.areNotificationsEnabled())
            result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String DEFAULT_CHANNEL_ID = "default";
            try {
                int importance = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID).getImportance();
                if (importance == NotificationManager.IMPORTANCE_NONE)
                    result = false;
            } catch (Exception e) {
                // Continue
            }
        }
        return result;
    }

    /**
     * FLAG_UPDATE_CURRENT makes a PendingIntent that matches an existing one take the new extras.
     * FLAG_IMMUTABLE stops the holder from filling in the Intent, and Android 12 and later require
     * mutability to be stated explicitly.
     */
    public static int getUpdateCurrentFlag()
    {
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
