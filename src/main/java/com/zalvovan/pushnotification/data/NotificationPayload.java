/*
 * Carries one notification's ids, texts, image URLs and click and dismiss intents. ImageLoader
 * sets the two bitmap fields from the matching URL fields on its worker thread before it calls
 * onComplete.
 */
package com.zalvovan.pushnotification.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * What NotificationController shows. The strings start empty; ImageLoader sets the bitmaps from
 * the URLs.
 */
public class NotificationPayload {
    public int notificationId;
    public int notificationGroupId;
    public String notificationGroupKey = "";
    public String contentTitle = "";
    public String contentText = "";
    public String largeIconUrl = "";
    public String bigContentTitle = "";
    public String bigContentText = "";
    public String bigPictureUrl = "";
    public int remoteType;
    public PendingIntent clickIntent;
    public PendingIntent dismissIntent;
    /**
     * Stays null when largeIconUrl is empty or the download or decode fails.
     */
    public Bitmap largeIconBitmap;
    public Bitmap bigPictureBitmap;
}
