/*
 * Listens for the app's own ".push.action.CLICK" broadcasts, the action that FCMService sets on
 * its notification click intents. For each one it sends a CLICK log built from the pushClickLog
 * extra. When a pushExecuteUrl extra holds an http or https address, it also opens that address in
 * a viewing activity. Each instance creates its receiver once and registers it as not exported, so
 * other apps cannot send to it.
 */
package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.util.DLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClickReceiver
{
    private BroadcastReceiver mOnNewIntentReceiver = null;

    public void setOnIntentEventReceiver(final Context context)
    {
        DLog.d("Set intent event receiver");

        // The receiver object is created only once per instance. Each call registers that same
        // object again with the given context.
        if (mOnNewIntentReceiver == null) {
            mOnNewIntentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (context != null) {
                        pushClick(context, intent);
                    } else {
                        DLog.w("Context is null");
                    }
                }
            };
        }

        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(context.getPackageName() + ".push.action.CLICK");
            ContextCompat.registerReceiver(context, mOnNewIntentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void pushClick(Context context, Intent intent)
    {
        if (intent != null) {

            String broadcastSenderName = intent.getStringExtra("broadcastSenderName");
            if (broadcastSenderName != null) {
                DLog.d("Received new intent event from " + broadcastSenderName);
            }

            String pushClickLog = intent.getStringExtra("pushClickLog");
            if (pushClickLog != null) {
                // A pushClickLog that is not valid JSON sends no log, but the URL handling below
                // still runs.
                try {
                    JSONObject objLog = new JSONObject(pushClickLog);
                    String gameCode = objLog.optString("gameCode");
                    String pushId = objLog.optString("pushId");
                    // abTest is empty when the key is absent, which matches FCMService adding the
                    // key only when the value is non-empty.
                    String abTest = objLog.has("abTest") ? objLog.optString("abTest") : "";

                    ArrayList<String> logTypes = new ArrayList<>();
                    logTypes.add("CLICK");
                    new PushLogSender().sendLog(context, logTypes, gameCode, pushId, abTest);
                } catch (JSONException e) {
                    // Continue
                }
            }

            final String execUrl = intent.getStringExtra("pushExecuteUrl");
            if (execUrl != null && (execUrl.contains("http://") || execUrl.contains("https://"))) {
                Intent execIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(execUrl));
                execIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(execIntent);
            }
        }
    }
}
