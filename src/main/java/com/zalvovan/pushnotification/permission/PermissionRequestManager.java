/*
 * Checks runtime permissions and, when any is missing, starts RequestActivity in a new task to ask
 * the system. The caller's listener is kept in the singleton until the activity's result callback
 * takes it. Only one listener is held, so a second request made before the first is answered
 * replaces it, and the first listener is never called. The class also reports whether
 * notifications are enabled and opens the app's notification settings page.
 */
package com.zalvovan.pushnotification.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class PermissionRequestManager {
    private static final String EXTRA_PERMISSIONS = "permissions";

    /**
     * Created lazily by getInstance; the synchronized getter stops two threads from each making an
     * instance.
     */
    private static PermissionRequestManager INSTANCE = null;

    /**
     * The listener of the request that RequestActivity is asking the system about.
     */
    private PermissionsResultListener mPendingListener = null;

    private PermissionRequestManager() {
    }

    public static synchronized PermissionRequestManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PermissionRequestManager();
        }

        return INSTANCE;
    }

    /**
     * Notifications turned off for the app read as not enabled, as well as a missing permission.
     */
    public boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * When every permission is granted already, the listener hears at once; otherwise
     * RequestActivity asks the system and hands the result back.
     */
    public void requestPermission(Context context, String[] permissions, PermissionsResultListener listener) {
        // One check per permission in the same order, so grantResults[i] belongs to
        // permissions[i].
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
        }
        // An empty permissions array does not count as all granted, so it still goes through
        // RequestActivity.
        if (isAllGranted(grantResults)) {
            listener.onRequestPermissionsResult(permissions, grantResults, true);
            return;
        }

        // Stored before startActivity so the listener is in place when RequestActivity's result
        // arrives.
        mPendingListener = listener;
        Intent intent = new Intent(context, RequestActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openAppNotificationSettings(Context context) {
        // Opens the system's notification settings page for the package named in
        // EXTRA_APP_PACKAGE.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static boolean isAllGranted(int[] grantResults) {
        // {GRANTED, DENIED} gives false, {} gives false, and {GRANTED, GRANTED} gives true.
        return grantResults.length > 0 && Arrays.stream(grantResults).allMatch(r -> r == PackageManager.PERMISSION_GRANTED);
    }

    public interface PermissionsResultListener {
        void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean isAlreadyGranted);
    }

    /**
     * Asks the system for the permissions in its intent, hands the result to the pending listener
     * and finishes.
     */
    public static class RequestActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The request code 1 is not checked when the result comes back.
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PermissionRequestManager manager = getInstance();
            // Taken and cleared before the call, so a repeated result cannot reach the same
            // listener twice.
            PermissionsResultListener listener = manager.mPendingListener;
            manager.mPendingListener = null;
            if (listener != null) {
                listener.onRequestPermissionsResult(permissions, grantResults, isAllGranted(grantResults));
            }
            // Finishes even when there is no listener, so the activity does not stay open.
            finish();
        }
    }
}
