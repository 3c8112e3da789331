package com.zalvovan.pushnotification;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalvovan.pushnotification.data.SettingDataManager;
import com.zalvovan.pushnotification.remote.NotificationClickReceiver;
import com.zalvovan.pushnotification.util.DLog;

/**
 * This provider serves no data: every data call returns 0 or null. It exists for onCreate, which
 * the system runs when the app process starts.
 */
public class ApplicationInitProvider extends ContentProvider {

    public ApplicationInitProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        DLog.d("ApplicationInitProvider created");
        Context context = getContext();
        // getContext can be null here. In that case log and click-receiver setup are skipped.
        if (context != null) {
            // Open log
            SettingDataManager.getInstance().setUseLog(context);

            // Set the NotificationClickReceiver
            NotificationClickReceiver notificationClickReceiver = new NotificationClickReceiver();
            notificationClickReceiver.setOnIntentEventReceiver(context);
        }

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
