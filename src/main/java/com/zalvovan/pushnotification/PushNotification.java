package com.zalvovan.pushnotification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalvovan.pushnotification.data.SettingDataManager;
import com.zalvovan.pushnotification.local.LocalNotificationManager;
import com.zalvovan.pushnotification.notification.NotificationChannelManager;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.permission.PermissionRequestManager;
import com.zalvovan.pushnotification.remote.RemoteNotificationManager;
import com.zalvovan.pushnotification.util.DLog;

/**
 * This class has Push Notification interface
 */
public class PushNotification {
    /**
     * (Android only) No runtime permission result (below Android 13 or not targeting it)
     */
    public static int PERMISSION_CODE_NONE = -99;

    /**
     * (Android only) Permission denied
     */
    public static int PERMISSION_CODE_DENIED = -1;

    /**
     * (Android only) Permission granted
     */
    public static int PERMISSION_CODE_GRANTED = 0;

    /**
     * request remote push token
     * @param context Application context
     * @param listener the callback to receive push token data
     */
    public static void requestRemotePushToken(final Context context, final RemotePushTokenListener listener) {
        // Open the log
        SettingDataManager.getInstance().setUseLog(context.getApplicationContext());

        DLog.d("Call requestRemotePushToken");

        // Request Push Token
        RemoteNotificationManager.getInstance().requestRemotePushToken(new RemoteNotificationManager.RemotePushTokenListener() {
            @Override
            public void onComplete(String token) {
                DLog.d("onNewToken : " + token);
                listener.onNewToken(token);
            }
        });
    }

    /**
     * set Local Notification
     * Null strings are passed on as empty strings.
     */
    public static int setLocalNotification(String bundleId, String message, int delaySeconds, int repeatInterval,
                                           String path, String sound, String badge, String category,
                                           String scheme, String bigPic, String bigTxt, Context context) {
        // Each null string is replaced with "", so the manager never receives null text. The int
        // values are passed unchanged, and the manager's result is returned as is.
        // The manager has no sound parameter, so sound is not passed on.
        return LocalNotificationManager.getInstance().setLocalNotification( message != null ? message : "", category != null ? category : "", repeatInterval,
                                                                            delaySeconds, scheme != null ? scheme : "", bigPic != null ? bigPic : "",
                                                                            bundleId != null ? bundleId : "", path != null ? path : "", bigTxt != null ? bigTxt : "",
                                                                            badge != null ? badge : "", context);

    }

    /**
     * cancelLocalNotification
     */
    public static boolean cancelLocalNotification(Context context, int notificationId) {
        DLog.d("Call cancelLocalNotification : " + notificationId);
        return LocalNotificationManager.getInstance().cancelLocalNotification(context, notificationId);
    }

    /**
     * cancelAllLocalNotifications
     */
    public static void cancelAllLocalNotifications(Context context) {
        DLog.d("Call cancelAllLocalNotifications");
        LocalNotificationManager.getInstance().cancelAllLocalNotifications(context);
    }

    /**
     * (Android only) getNotificationSettings
     * @param context Application context
     * @return 2 : ON , 1 : OFF
     */
    public static int getNotificationSetting(Context context) {
        DLog.d("Call getNotificationSetting");
        // The result is never 0 or a boolean. Callers must compare it against 2 and 1.
        return NotificationUtils.isNotificationEnabled(context)? 2 : 1;
    }

    /**
     * (Android only) permission (Android 13+)
     *
     * @return the value (-99, -1, or 0)
     */
    public static int getCurrentNotificationPermissionCode(Context context) {
        DLog.d("Call getCurrentNotificationPermissionCode");
        int permissionCode = PERMISSION_CODE_NONE;

        // Below API 33 there is no runtime notification permission, so -99 is returned even when
        // notifications are turned off.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final boolean isNotificationPermissionGranted = PermissionRequestManager.getInstance().areNotificationsEnabled(context);
            // The code comes from areNotificationsEnabled, so notifications turned off in settings
            // also read as denied.
            return (isNotificationPermissionGranted) ? PERMISSION_CODE_GRANTED : PERMISSION_CODE_DENIED;
        }

        return permissionCode;
    }

    /**
     * (Android only) request permission (Android 13+)
     * In the Android 13 environment or higher, it notifies whether permission can receive notifications.
     *
     * @param context Application context
     * @param listener the callback to receive push permission data
     */
    public static void requestNotificationPermission(final Context context,
                                                     final NotificationPermissionResultListener listener) {
        DLog.d("Call requestNotificationPermission");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The dialog is requested only when the app targets API 33 or higher. An app targeting
            // lower gets the system prompt when its first notification channel is created, which
            // is why the default channel is created instead.
            if (isTargetingMoreThanTiramisu(context)) {
                final String[] permissions = new String[]{
                        Manifest.permission.POST_NOTIFICATIONS
                };

                PermissionRequestManager.getInstance().requestPermission(context, permissions, new PermissionRequestManager.PermissionsResultListener() {
                            @Override
                            public void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean isAlreadyGranted) {
                                // Only isAlreadyGranted decides the code; permissions and
                                // grantResults are not read.
                                int resultCode = (isAlreadyGranted)? PERMISSION_CODE_GRANTED : PERMISSION_CODE_DENIED;
                                listener.onRequestPermissionResult(resultCode);
                            }
                        });
            }
            else {
                NotificationChannelManager channelManager = new NotificationChannelManager();
                channelManager.createDefaultChannel(context);

                listener.onRequestPermissionResult(PERMISSION_CODE_NONE);
            }
        }
        else {
            // Below API 33 no channel is created, and the listener always gets -99.
            listener.onRequestPermissionResult(PERMISSION_CODE_NONE);
        }
    }

    /**
     * (Android only) permission (Android 13+)
     * Go to the system setting menu to grant permission.
     *
     * @param context Application context
     */
    public static void openAppNotificationSettings(Context context) {
        DLog.d("Call openAppNotificationSettings");
        PermissionRequestManager.getInstance().openAppNotificationSettings(context);
    }

    /*
     * Checks whether the app's target SDK version is 33 or higher.
     * Below API 31 the target version is not read and counts as 0.
     */
    private static boolean isTargetingMoreThanTiramisu(Context context) {
        boolean hasTargetingMoreThanTiramisu = false;
        int targetSdkVersion = 0;

        // PackageManager.getTargetSdkVersion needs API 31. The only caller already checks for API
        // 33 or higher, so the 0 fallback is not reached from there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                targetSdkVersion = context.getPackageManager().getTargetSdkVersion(context.getPackageName());
            }
            catch (PackageManager.NameNotFoundException e) {
                // If the package name is not found, targetSdkVersion stays 0, and the method
                // returns false.
                e.printStackTrace();
            }
        }

        if (targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            hasTargetingMoreThanTiramisu = true;
        }

        return hasTargetingMoreThanTiramisu;
    }

    /**
     * The callback to receive remote push token data
     */
    public interface RemotePushTokenListener {
        /**
         * @param newToken The remote push token.
         */
        void onNewToken(String newToken);
    }

    /**
     * The Callback to receive Push permission data
     */
    public interface NotificationPermissionResultListener {
        /**
         * @param permissionCode Permission code
         */
        void onRequestPermissionResult(int permissionCode);
    }
}
