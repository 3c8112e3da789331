/*
 * Builds one JSON object from the current LogDefaultData, overlays the caller's game code, push
 * id, A/B test tag and log types, and posts it on a new thread for each call. If the JSON cannot
 * be built, the log is dropped with a warning. Send failures are only logged, so the caller never
 * learns the outcome.
 */
package com.zalvovan.pushnotification.log;

import android.content.Context;

import com.zalvovan.pushnotification.data.LogDefaultData;
import com.zalvovan.pushnotification.data.SettingDataManager;
import com.zalvovan.pushnotification.util.DLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a push log as one HTTP POST of a JSON object to the LogURL setting, off the main thread.
 * Without a LogURL nothing is sent.
 */
public class PushLogSender {

    public void sendLog(Context context, ArrayList<String> logTypes, String gameCode, String pushId, String abTest) {
        final LogDefaultData defaultData = SettingDataManager.getInstance().getLogDefaultData(context);
        if (defaultData.logUrl.isEmpty()) {
            DLog.w("LogURL is empty, push log " + logTypes + " is not sent");
            return;
        }

        final JSONObject log = new JSONObject();
        try {
            // Copies each public field under its own name; org.json's put removes the key for a
            // null value, so unset defaults are left out.
            for (Field field : LogDefaultData.class.getFields()) {
                log.put(field.getName(), field.get(defaultData));
            }
            // Written after the defaults, so this gameCode replaces the one that came from
            // LogDefaultData.
            log.put("gameCode", gameCode)
                    .put("pushId", pushId)
                    .put("abTest", abTest)
                    .put("logTypes", new JSONArray(logTypes));
        } catch (Exception e) {
            DLog.w("Failed to build push log: " + e);
            return;
        }

        // The POST runs on its own thread, so sendLog returns at once and can be called from the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(defaultData.logUrl, log.toString());
            }
        }).start();
    }

    private void post(String logUrl, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(logUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // try-with-resources closes the body stream before getResponseCode, which completes
            // the request and reads the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            DLog.d("Push log sent: " + connection.getResponseCode() + " " + body);
        } catch (Exception e) {
            DLog.w("Failed to send push log: " + e);
        } finally {
            // connection stays null when URL parsing or openConnection throws, hence the check.
            if (connection != null)
                connection.disconnect();
        }
    }
}
