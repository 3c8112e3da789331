/*
 * Runs when a delayed request from LocalNotificationManager fires and turns its input Data into a
 * NotificationPayload that NotificationController displays. doWork first checks whether the app is
 * in the foreground and whether the stored settings allow foreground local pushes. When the app is
 * in the foreground and the setting does not allow it, the notification is dropped. Missing
 * payload fields are filled with defaults, and a click intent is attached that relaunches the app,
 * carrying any extra keys and the execute URL as intent extras.
 */
package com.zalvovan.pushnotification.local;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.SettingDataManager;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationWorker extends Worker {

    private static final String TAG = "LocalNotificationWorker";

    public LocalNotificationWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        // 등록된 worker 동작 시 foreground local notification 이 허용되지 않으면 동작 안하도록
        boolean isAppForeground = NotificationUtils.isAppForeground(getApplicationContext());
        boolean isAllowForegroundLocalPush = SettingDataManager.getInstance().isAllowForegroundLocalPush(getApplicationContext());
        if (isAppForeground && !isAllowForegroundLocalPush) {
            Log.d(TAG, "Foreground local notification is NOT allowed");
            // Reports success even when skipping, so WorkManager treats the work as finished and
            // does not run it again later.
            return Result.success();
        }

        final NotificationPayload notificationPayload = makePayloadFromInputData(getApplicationContext(), getInputData());
        DLog.d("doWork - notificationPayload: " + notificationPayload);

        NotificationController nc = new NotificationController();
        nc.showNotification(getApplicationContext(), notificationPayload);

        return Result.success();
    }

    private NotificationPayload makePayloadFromInputData(Context context, Data data) {
        // 클릭 동작이 없는 경우를 고려해서 null 을 처리하도록
        String executeURL = Utils.optString(data.getString("executeUrl"));
        // Keeps the request code within 0 to 99,999,999 so it fits in an int; for example
        // 1700000123456 ms gives 123456. Distinct codes give each click its own PendingIntent
        // instead of matching and updating an earlier one built from an equal intent.
        int requestCode = (int)(System.currentTimeMillis() % 100000000);
        String extraKeys = Utils.optString(data.getString("extraKeys"));

        final NotificationPayload notificationPayload = new NotificationPayload();
        // Defaults apply when a key is absent: id 0, group 300000000 (the offset value of group
        // 0), group key "Local", and the app label as title.
        notificationPayload.notificationId = data.getInt("notificationId", 0);
        notificationPayload.notificationGroupId = data.getInt("groupId", 300000000);
        notificationPayload.notificationGroupKey = Utils.optString(data.getString("groupKey"), "Local");
        notificationPayload.contentTitle = Utils.optString(data.getString("title"), Utils.getApplicationLabel(context));
        notificationPayload.contentText = Utils.optString(data.getString("alert"));
        notificationPayload.largeIconUrl = Utils.optString(data.getString("large-icon"));
        notificationPayload.bigContentTitle = Utils.optString(data.getString("big-title"));
        notificationPayload.bigContentText = Utils.optString(data.getString("big-alert"));
        notificationPayload.bigPictureUrl = Utils.optString(data.getString("bigPictureUrl"));
        notificationPayload.clickIntent = getNotificationClickIntent(context, executeURL, requestCode, extraKeys);

        return notificationPayload;
    }

    /**
     * Returns null when the package has no launch intent, which leaves the payload without a click
     * action.
     */
    private PendingIntent getNotificationClickIntent(Context context, String executeURL, int requestCode, String extraKeys) {
        // open application
        String packageName = context.getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK lets the activity start from a notification outside any activity task;
            // SINGLE_TOP reuses the launch activity when it is already on top instead of creating
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!extraKeys.isEmpty()) {
                try {
                    // extraKeys must hold a JSON object, and each value is copied as a string, so
                    // numbers or nested objects arrive as their text form. Malformed JSON only
                    // prints a stack trace and skips every extra, but the execute URL below is
                    // still added.
                    JSONObject jsonObject = new JSONObject(extraKeys);
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        intent.putExtra(key, jsonObject.optString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!executeURL.isEmpty()) {
                intent.putExtra("pushExecuteUrl", executeURL);
            }
        } else {
            return null;
        }

        // The action is set after the extras whether or not any were added; the update-current
        // flag replaces the extras of an existing PendingIntent that matches this one.
        intent.setAction(packageName + ".push.action.CLICK");
        return PendingIntent.getActivity(context, requestCode, intent, NotificationUtils.getUpdateCurrentFlag());
    }
}
