package com.zalvovan.pushnotification.util;

import android.util.Log;

/**
 * d logs only while useLog is on (SettingDataManager.setUseLog switches it on); w always logs.
 */
public class DLog {
    private static final String TAG = "PushNotification";

    public static boolean useLog = false;

    public static void d(String message) {
        if (useLog) {
            Log.d(TAG, message);
        }
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
