package com.zalvovan.pushnotification.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.util.DLog;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the payload's large icon and big picture off the main thread, then calls onComplete once.
 * An empty URL is skipped and a failed load leaves the bitmap null; onComplete comes either way.
 */
public class ImageLoader {

    public void setImageBitmap(final NotificationPayload payload, final CompleteListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                payload.largeIconBitmap = load(payload.largeIconUrl);
                payload.bigPictureBitmap = load(payload.bigPictureUrl);
                listener.onComplete();
            }
        }).start();
    }

    private Bitmap load(String url) {
        if (url == null || url.isEmpty())
            return null;

        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            DLog.w("Failed to load image " + url + ": " + e);
            return null;
        }
    }

    public interface CompleteListener {
        void onComplete();
    }
}
