/*
 * Stores and reads typed values in one private shared-preferences file; every getter, setter and
 * clear call goes through getPreferences, so all keys share that file. The shorter getters fall
 * back to "", 0L, 0 or false when a key is absent. Each write commits with apply, which updates
 * the in-memory copy at once and writes to disk in the background without blocking the caller.
 */
package com.zalvovan.pushnotification.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPrefHelper class provides functions of saving and loading data save in the shared preference.
 */
public class SharedPrefHelper {
    /**
     * Public key name for callers; nothing in this class reads it.
     */
    public static final String KEY_PRE_NOTIFICATION_ID = "pre_notification_id";

    /**
     * The one file name behind every accessor. MODE_PRIVATE at its use keeps the file readable
     * only by this app.
     */
    private static final String SHARED_NAME_INNER_ONLY = "push_notification_shared";

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        // Because apply updates memory first, a getString right after this call already sees the
        // new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static Long getLong(Context context, String key) {
        return getLong(context, key, 0L);
    }

    /**
     * defaultValue is unboxed to long for the platform call, so it must not be null.
     */
    public static Long getLong(Context context, String key, Long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void setLong(Context context, String key, Long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void clearAllSharedPrefData(Context context) {
        // Empties only this file; other preference files of the app are untouched.
        getPreferences(context).edit().clear().apply();
    }

    /**
     * Looked up by name on each call through the passed context, so every public method needs a
     * non-null context.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SharedPrefHelper.SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
    }
}
