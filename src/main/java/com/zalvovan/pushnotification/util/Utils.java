/*
 * Static helpers that turn null strings into defaults and read the app's display label.
 */
package com.zalvovan.pushnotification.util;

import android.content.Context;

public class Utils {
    /**
     * Gives "" for null.
     */
    public static String optString(String value) {
        return value != null ? value : "";
    }

    /**
     * Gives the fallback for null or "".
     */
    public static String optString(String value, String fallback) {
        // optString("", "x") gives "x", optString(null, "x") gives "x", and optString("a", "x")
        // gives "a".
        return value == null || value.isEmpty() ? fallback : value;
    }

    public static String getApplicationLabel(Context context) {
        // loadLabel returns a CharSequence, so toString is needed to return a String.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
