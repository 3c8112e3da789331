/*
 * Receives Firebase Cloud Messaging data messages and turns them into local notifications. For
 * each message it stores the game code, push id and A/B test value in fields and sends a RECEIVED
 * log. It then builds a NotificationPayload whose click and dismiss PendingIntents carry those
 * values and hands it to NotificationController. When the app is in the foreground it also sends a
 * RECEIVED_RUN log, and the notification is shown only if the settings allow that kind of push.
 * The fields hold per-message state, so the helpers must run after onMessageReceived has set them.
 */
package com.zalvovan.pushnotification.remote;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.SettingDataManager;
import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService
{
    private final String TAG = "FCMService";

    /**
     * These fields are reset at the start of each message and read by the log and intent builders
     * that onMessageReceived calls afterwards.
     */
    private String mGameCode = "";
    private String mPushId = "";
    private String mABTest = "";
    private boolean mIsInGamePush = false;

    @Override
    public void onNewToken(String token) {
        // When the token changes, nothing is stored or sent; only a debug log is written.
        Log.d(TAG, "onNewToken: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        DLog.d("onMessageReceived: " + data);

        // Without a game code, no log is sent and nothing is shown.
        mGameCode = SettingDataManager.getInstance().getGameCode(getApplicationContext());
        if (mGameCode.isEmpty()) {
            DLog.d("Did not show notification because the game code is empty");
            return;
        }

        // isInGamePush reads the raw pushId from the data again; it does not use this field.
        mPushId = Utils.optString(data.get("pushId"), "0");
        mABTest = Utils.optString(data.get("abTest"));

        // This is sent before the foreground checks, so a RECEIVED log goes out even when the push
        // is then suppressed.
        sendReceivePushLog();

        mIsInGamePush = isInGamePush(data);
        // The payload is built before the foreground decision. On Android 7.0 and later this
        // advances the stored notification id even if nothing is shown.
        final NotificationPayload payload = makePayloadFromRemoteData(data);

        // In the foreground, in-game pushes (no pushId) and notice pushes each depend on their own
        // setting. In the background every payload goes to the controller, which still drops
        // payloads with an empty body.
        if (NotificationUtils.isAppForeground(getApplicationContext())) {
            ArrayList<String> logTypes = new ArrayList<>();
            logTypes.add("RECEIVED_RUN");
            new PushLogSender().sendLog(getApplicationContext(), logTypes, mGameCode, mPushId, mABTest);

            if (mIsInGamePush) {
                if (SettingDataManager.getInstance().isAllowForegroundGamePush(getApplicationContext())) {
                    new NotificationController().showNotification(getApplicationContext(), payload);
                } else {
                    Log.d(TAG, "Foreground game notification is NOT allowed");
                }
            } else {
                if (SettingDataManager.getInstance().isAllowForegroundNoticePush(getApplicationContext())) {
                    new NotificationController().showNotification(getApplicationContext(), payload);
                } else {
                    Log.d(TAG, "Foreground notice notification is NOT allowed");
                }
            }
        } else {
            new NotificationController().showNotification(getApplicationContext(), payload);
        }
    }

    /**
     * PUSH_OFF is added next to RECEIVED when the app, or its default channel on API 26 and later,
     * cannot show notifications.
     */
    private void sendReceivePushLog() {
        ArrayList<String> logTypes = new ArrayList<>();
        logTypes.add("RECEIVED");
        if (!NotificationUtils.isNotificationEnabled(getApplicationContext())) {
            logTypes.add("PUSH_OFF");
        }

        new PushLogSender().sendLog(getApplicationContext(), logTypes, mGameCode, mPushId, mABTest);
    }

    private NotificationPayload makePayloadFromRemoteData(Map<String, String> data) {
        // Below Android 7.0 every notification uses id 0, so each new push replaces the one before
        // it. From 7.0 the ids rise, and the group summary collects the notifications.
        int notificationId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationId = NotificationUtils.getNotificationId(getApplicationContext());
        }

        // Push option
        String option = data.get("content-data");
        String bigContentTitle = "";
        String bigContentText = "";
        String imageUrl = "";
        String execUrl = "";
        int pushType = 0;
        // content-data is a JSON string with optional big-title, big-alert, url (the big picture),
        // type and execute-data.url. If the string is not valid JSON the constructor throws, and
        // every option keeps its default.
        if (option != null) {
            try {
                JSONObject optionObj = new JSONObject(option);
                bigContentTitle = optionObj.optString("big-title", "");
                bigContentText = optionObj.optString("big-alert", "");
                imageUrl = optionObj.optString("url", "");
                pushType = optionObj.optInt("type", 0);
                JSONObject jsonObject = optionObj.optJSONObject("execute-data");
                if (jsonObject != null)
                    execUrl = jsonObject.optString("url", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The request code keeps PendingIntents from different pushes apart; without it they would
        // match, and FLAG_UPDATE_CURRENT would overwrite the older extras. For example, a clock
        // value ending in 12345678 gives click code 12345678 and dismiss code 12345677. Two pushes
        // exactly a multiple of 100000000 ms apart get the same codes.
        int requestCode = (int)(System.currentTimeMillis() % 100000000);

        final String title = data.get("title");
        final String body = data.get("alert");
        final String largeIconUrl = data.get("large-icon");

        NotificationPayload payload = new NotificationPayload();
        payload.notificationId = notificationId;
        payload.notificationGroupId = 200000;
        payload.notificationGroupKey = "Default";
        // A missing title falls back to the app label. Titles and bodies are URL-decoded, so a '+'
        // becomes a space.
        payload.contentTitle = title != null ? decodeString(title) : Utils.getApplicationLabel(getApplicationContext());
        payload.contentText = decodeString(Utils.optString(body));
        payload.largeIconUrl = Utils.optString(largeIconUrl);
        payload.bigContentTitle = bigContentTitle;
        payload.bigContentText = bigContentText;
        payload.bigPictureUrl = imageUrl;
        payload.notificationId = notificationId;
        payload.clickIntent = getNotificationClickIntent(execUrl, requestCode);
        payload.dismissIntent = getNotificationDismissIntent(requestCode - 1);
        payload.remoteType = pushType;

        return payload;
    }

    /**
     * Wraps the app's launch intent. The CLICK action and the pushClickLog and pushExecuteUrl
     * extras are the names NotificationClickReceiver filters for and reads. Returns null when the
     * package has no launch activity, and the notification then has no tap action.
     */
    private PendingIntent getNotificationClickIntent(final String execUrl, int id) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            JSONObject pushClickLog = new JSONObject();
            try {
                pushClickLog
                        .put("gameCode", mGameCode)
                        .put("pushId", mPushId);
                if (mABTest != null && !mABTest.isEmpty())
                    pushClickLog.put("abTest", mABTest);
            } catch (JSONException e) {
                // Continue
            }
            launchIntent.putExtra("pushClickLog", pushClickLog.toString());
            // In-game pushes never carry an execute URL, so tapping one only opens the app.
            if (!mIsInGamePush && !execUrl.isEmpty())
                launchIntent.putExtra("pushExecuteUrl", execUrl);

            // SINGLE_TOP reuses an instance already at the top of the stack instead of stacking
            // another. NEW_TASK is needed because the intent is started from outside an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setAction(getPackageName() + ".push.action.CLICK");

            return PendingIntent.getActivity(getApplicationContext(), id, launchIntent,
                    NotificationUtils.getUpdateCurrentFlag());
        }
        return null;
    }

    /**
     * An explicit broadcast to NotificationDismissReceiver carrying the same identifiers as the
     * click log. It fires when the user clears the notification.
     */
    private PendingIntent getNotificationDismissIntent(final int id) {
        Intent dismissIntent = new Intent(getApplicationContext(), NotificationDismissReceiver.class);
        dismissIntent.putExtra("gameCode", mGameCode)
                .putExtra("pushId", mPushId);
        if (mABTest != null && !mABTest.isEmpty())
            dismissIntent.putExtra("abTest", mABTest);
        dismissIntent.setAction(NotificationDismissReceiver.ACTION_DISMISS);

        return PendingIntent.getBroadcast(getApplicationContext(), id, dismissIntent, NotificationUtils.getUpdateCurrentFlag());
    }

    /**
     * A push whose pushId is missing or empty counts as an in-game push.
     */
    private boolean isInGamePush(Map<String, String> data) {
        String pushId = Utils.optString(data.get("pushId"));
        return TextUtils.isEmpty(pushId);
    }

    /**
     * Returns the decoded text. When decoding throws (for example on a lone '%') or gives an empty
     * string, the input is returned unchanged.
     */
    private String decodeString(String str)
    {
        String out = "";
        try {
            out = URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            // Continue
        }

        if (out.isEmpty())
            out = str;

        return out;
    }
}
