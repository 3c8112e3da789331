/*
 * Schedules and cancels delayed local notifications through WorkManager. setLocalNotification
 * validates its arguments, packs the notification fields into WorkManager Data and enqueues a
 * one-time request for LocalNotificationWorker. That request runs after the given delay under a
 * unique name built from a freshly obtained notification id. The returned id is the handle for
 * later cancellation: cancelLocalNotification rebuilds the same unique name from it, while
 * cancelAllLocalNotifications removes every request carrying the shared main tag. Negative return
 * values are error codes rather than ids.
 */
package com.zalvovan.pushnotification.local;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.util.DLog;

import java.util.concurrent.TimeUnit;

public class LocalNotificationManager {

    private static final String TAG = "LocalPushNotification";

    /**
     * Negative error codes returned by setLocalNotification in place of an id; the checks run in
     * the order seconds, group id, content, so only the first failing check is reported.
     */
    static final int ERR_SECONDS = -1;
    static final int ERR_GROUP_ID = -2;
    static final int ERR_CONTENT = -4;

    /**
     * Unique work names are this prefix plus the notification id, e.g. "CPP-Local-42", and group
     * keys use it with the offset group id, e.g. "CPP-Local-300000005".
     */
    private static final String TAG_PREFIX_WORK = "CPP-Local-";
    private static final String TAG_PREFIX_GROUP = "CPP-Local-Group-";
    /**
     * Every scheduled request carries this tag, which is what cancelAllLocalNotifications matches
     * on.
     */
    private static final String TAG_MAIN_WORK = "CPP-Local-Notification";

    private static LocalNotificationManager INSTANCE = null;

    private LocalNotificationManager() {
    }

    public static synchronized LocalNotificationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocalNotificationManager();
        }

        return INSTANCE;
    }

    public int setLocalNotification(String payloadContent,
                                    String payloadTitle,
                                    int payloadGroupID,
                                    int payloadSeconds,
                                    String payloadExecuteURL,
                                    String payloadBigPictureURL,
                                    String payloadExtraKeys,
                                    String payloadLargeIconURL,
                                    String payloadBigAlert,
                                    String payloadBigTitle,
                                    Context context) {

        DLog.d("Call setLocalNotification ----------"
                + "\nmessage: " + payloadContent
                + "\ntitle: " + payloadTitle
                + "\ngroupId: " + payloadGroupID
                + "\ndelaySeconds: " + payloadSeconds
                + "\nexecuteUrl: " + payloadExecuteURL
                + "\nattachmentUrl: " + payloadBigPictureURL
                + "\nextra: " + payloadExtraKeys
                + "\nlargeIconUrl: " + payloadLargeIconURL
                + "\nbigContentText: " + payloadBigAlert
                + "\nbigContentTitle: " + payloadBigTitle
                + "\n----------");

        // A zero delay is rejected as well, so every scheduled notification waits at least one
        // second.
        if (payloadSeconds <= 0) {
            Log.d(TAG, "seconds must be greater than 0");
            return ERR_SECONDS;
        }

        if (payloadGroupID < 0) {
            Log.d(TAG, "groupId must be equal to or greater than 0");
            return ERR_GROUP_ID;
        }

        if (payloadContent.isEmpty()) {
            Log.d(TAG, "payload.content is empty");
            return ERR_CONTENT;
        }

        int notificationID = NotificationUtils.getNotificationId(context.getApplicationContext());
        // Offsets the caller's group id into its own numeric range, so group 5 becomes 300000005
        // and group 0 becomes 300000000.
        int notificationGroupId = 300000000 + payloadGroupID;
        // API 24 미만에서는 group id 를 notification id 로 사용
        int displayNotificationID = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? notificationID : notificationGroupId;

        // The worker reads these values back under the same key strings, so renaming a key here
        // needs the matching change in LocalNotificationWorker.
        Data data = new Data.Builder()
                .putInt("notificationId", displayNotificationID)
                .putInt("groupId", notificationGroupId)
                .putString("groupKey", TAG_PREFIX_WORK + notificationGroupId)
                .putString("title", payloadTitle)
                .putString("alert", payloadContent)
                .putString("large-icon", payloadLargeIconURL)
                .putString("big-title", payloadBigTitle)
                .putString("big-alert", payloadBigAlert)
                .putString("bigPictureUrl", payloadBigPictureURL)
                .putString("executeUrl", payloadExecuteURL)
                .putString("extraKeys", payloadExtraKeys)
                .build();

        // 여기서는 one-time work request를 사용하고, 그 request에 unique ID 를 줬다.
        // 동일한 ID의 work 가 있다면 그 뒤에 이어 붙인다.
        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(data)
                // work manager 에 의해 background 에 scheduling 됨. delay 에 지정 시간이 있으면 대기하다가 지정시간 되면 동작
                .setInitialDelay(payloadSeconds, TimeUnit.SECONDS)
                .addTag(TAG_MAIN_WORK)
                .addTag(TAG_PREFIX_GROUP + payloadGroupID);

        // The unique name uses notificationID rather than displayNotificationID, so cancellation
        // must pass the id returned here even below API 24. APPEND queues the new request after
        // any unfinished work already holding that name.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(
                        TAG_PREFIX_WORK + notificationID,
                        ExistingWorkPolicy.APPEND,
                        request.build()
                );

        DLog.d("LocalNotification scheduled - notificationId: " + notificationID);
        // The returned id is the one the unique work name was built from, which below API 24
        // differs from the id the notification is displayed with.
        return notificationID;
    }

    /**
     * Returns true as soon as the cancel is requested, whether or not any work with that name was
     * still pending.
     */
    public boolean cancelLocalNotification(Context context, int notificationID) {
        DLog.d("cancelNotification - notificationID: " + notificationID);

        if (notificationID <= 0) {
            Log.d(TAG, "notificationID must be greater than 0.");
            return false;
        }

        WorkManager.getInstance(context).cancelUniqueWork(TAG_PREFIX_WORK + notificationID);

        return true;
    }

    /**
     * Cancels by the shared main tag, so it reaches every request made by setLocalNotification
     * regardless of its group.
     */
    public void cancelAllLocalNotifications(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG_MAIN_WORK);
    }
}
