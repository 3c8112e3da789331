/*
 * Turns each dismiss broadcast into a DISMISS push log. It reads gameCode, pushId and abTest from
 * the intent's extras and hands them to a new PushLogSender.
 */
package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.util.Utils;

import java.util.ArrayList;

/**
 * Receives the dismiss intent of a remote notification (FCMService) and sends the DISMISS log.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {
    public static final String ACTION_DISMISS = "com.zalvovan.pushnotification.action.DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<String> logTypes = new ArrayList<>();
        logTypes.add("DISMISS");
        // Only abTest goes through optString, so a missing abTest extra becomes ""; gameCode and
        // pushId are passed on as they are, null included.
        new PushLogSender().sendLog(context, logTypes, intent.getStringExtra("gameCode"),
                intent.getStringExtra("pushId"), Utils.optString(intent.getStringExtra("abTest")));
    }
}
