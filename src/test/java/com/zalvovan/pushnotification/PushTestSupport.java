/*
 * Shared helpers for the push tests. They write string settings into the "cpp_native_shared"
 * preferences, fake whether this process is in the foreground, and read back what the shadowed
 * NotificationManager holds.
 */
package com.zalvovan.pushnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Settings, foreground state and shown notifications, as the game and the device set them. */
public class PushTestSupport {
    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setting(String key, String value) {
        // commit() writes synchronously, so code that reads the setting right after the call sees
        // it.
        context().getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static void foreground(boolean foreground) {
        // The process list is replaced by one entry for this pid, either foreground or cached, so
        // any check of the running processes sees only that entry.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(context().getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    public static List<Notification> shown() {
        return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static boolean isSummary(Notification notification) {
        return (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    /**
     * Waits until ImageLoader's thread has posted the notification with this id and, after it, the
     * group summary; null when none comes.
     */
    public static Notification awaitNotification(int id) throws InterruptedException {
        // Polls up to 300 rounds of 10 ms, about three seconds. Each round runs pending
        // main-thread work, then requires both the notification with this id and a summary.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(context().getSystemService(NotificationManager.class)).getNotification(id);
            if (notification != null && shown().stream().anyMatch(PushTestSupport::isSummary))
                return notification;
            Thread.sleep(10);
        }
        return null;
    }
}
