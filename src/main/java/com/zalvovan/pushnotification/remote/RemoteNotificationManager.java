/*
 * A process-wide singleton that asks Firebase Messaging for the device registration token. It
 * reports the outcome to a listener as a JSON string with code, message and granted fields, plus
 * the token on success. Only one request runs at a time: a call made while another is pending is
 * answered at once with code -1. The code is 0 on success and -9999 on any failure.
 */
package com.zalvovan.pushnotification.remote;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvovan.pushnotification.notification.NotificationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationManager {

    private static RemoteNotificationManager INSTANCE;

    private final int ERROR_SUCCESS = 0;
    private final int ERROR_ALREADY = -1;
    private final int ERROR_UNKNOWN = -9999;

    /**
     * Cleared on every completion path, including a synchronous exception, so that a later request
     * can start.
     */
    private boolean mIsRequestingToken = false;

    private RemoteNotificationManager() {
        // Nothing to do
    }

    /**
     * Synchronized so that two concurrent first calls cannot create two instances.
     */
    public static synchronized RemoteNotificationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RemoteNotificationManager();
        }

        return INSTANCE;
    }

    public void requestRemotePushToken(final RemotePushTokenListener listener) {
        if (mIsRequestingToken) {
            // In this case the listener is called synchronously, before this method returns.
            listener.onComplete(makeJsonResult(ERROR_ALREADY, "Token request is already in progress.", null));
        } else {
            mIsRequestingToken = true;
            getFirebaseIdToken(listener);
        }
    }

    private void getFirebaseIdToken(final RemotePushTokenListener listener) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            mIsRequestingToken = false;
                            // Success requires a non-empty token. Otherwise the message is the
                            // task's exception message, or a fixed text when there is none.
                            if (!task.isSuccessful() || task.getResult() == null || task.getResult().isEmpty()) {
                                Exception e = task.getException();
                                final String message = e != null ? e.getMessage() : null;
                                final String resultMessage = message != null ? message : "Getting token is failed.";
                                listener.onComplete(makeJsonResult(ERROR_UNKNOWN, resultMessage, null));
                            } else {
                                HashMap<String, Object> resultMap = new HashMap<>();
                                resultMap.put("token", task.getResult());
                                listener.onComplete(makeJsonResult(ERROR_SUCCESS, "", resultMap));
                            }
                        }
                    });
        } catch (Exception e) {
            // Handles getInstance or getToken throwing synchronously, for example when Firebase
            // has not been initialized.
            e.printStackTrace();
            mIsRequestingToken = false;
            final String message = e.getMessage();
            final String resultMessage = message != null ? message : "Getting token is failed.";
            listener.onComplete(makeJsonResult(ERROR_UNKNOWN, resultMessage, null));
        }
    }

    private String makeJsonResult(int code, String message, Map<String, Object> resultMap) {
        // On success the message is always "success", whatever text was passed in. granted is
        // always 2 here, with no permission check. For example, a success gives
        // {"code":0,"message":"success","granted":2,"token":...}.
        String resultMessage = code == ERROR_SUCCESS ? "success" : message;

        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("code", code)
                    .put("message", resultMessage)
                    .put("granted", NotificationUtils.GRANTED_CODE_AUTHORIZED);

            if (resultMap != null) {
                for (String key : resultMap.keySet()) {
                    Object value = resultMap.get(key);
                    resultJson.put(key, value);
                }
            }
        } catch (JSONException e) {
        }
        return resultJson.toString();
    }

    public interface RemotePushTokenListener {
        void onComplete(String result);
    }
}
