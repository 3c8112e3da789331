/*
 * Builds and posts a notification from a NotificationPayload. It first makes sure the "default"
 * channel exists, then hands the payload to ImageLoader and does the rest in the completion
 * callback, where the bitmap fields are read. On Android 7.0 and later each notification joins the
 * payload's group, and a summary is posted under the group id so that several pushes collapse
 * together. Titles and texts are parsed as HTML before they are shown.
 */
package com.zalvovan.pushnotification.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.util.Utils;

public class NotificationController
{
    public void showNotification(final Context context, final NotificationPayload payload)
    {
        // A payload with an empty body is dropped before any channel or notification is made.
        // contentText must not be null, since isEmpty is called on it.
        if (payload.contentText.isEmpty())
            return;

        NotificationChannelManager notificationChannelManager = new NotificationChannelManager();
        // The channel is created before building because on Android 8.0 and later a notification
        // posted to a channel that does not exist is not shown.
        notificationChannelManager.createDefaultChannel(context);

        new ImageLoader().setImageBitmap(payload, new ImageLoader.CompleteListener() {
            @Override
            public void onComplete() {
                // Must match the channel id that NotificationChannelManager registers.
                String DEFAULT_CHANNEL_ID = "default";
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                        .setContentTitle(fromHtml(payload.contentTitle))
                        .setContentText(fromHtml(payload.contentText))
                        .setSmallIcon(getSmallIconResourceId(context))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true);
                // GROUP_ALERT_CHILDREN lets only the child notifications alert, so the summary
                // posted below makes no second sound.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    builder.setGroup(payload.notificationGroupKey).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);

                if (payload.largeIconBitmap != null)
                    builder.setLargeIcon(payload.largeIconBitmap);

                // An expanded style is used when any of the three big fields is set, and an empty
                // big title or text falls back to the normal one. For example, an empty
                // bigContentText with bigContentTitle "Sale" gives a BigTextStyle titled "Sale"
                // whose body is contentText.
                if (payload.bigPictureBitmap != null || !payload.bigContentText.isEmpty() || !payload.bigContentTitle.isEmpty()) {
                    String title = payload.bigContentTitle.isEmpty() ? payload.contentTitle : payload.bigContentTitle;
                    String text = payload.bigContentText.isEmpty() ? payload.contentText: payload.bigContentText;

                    // With a picture, the text becomes the summary line. bigLargeIcon(null) hides
                    // the large icon while the notification is expanded, so it does not appear
                    // beside the picture.
                    builder.setStyle(
                            payload.bigPictureBitmap != null ?
                                    new NotificationCompat.BigPictureStyle()
                                            .bigPicture(payload.bigPictureBitmap)
                                            .bigLargeIcon(null)
                                            .setBigContentTitle(fromHtml(title))
                                            .setSummaryText(fromHtml(text)) :
                                    new NotificationCompat.BigTextStyle()
                                            .setBigContentTitle(fromHtml(title))
                                            .bigText(fromHtml(text))
                    );
                }

                if (payload.clickIntent != null)
                    builder.setContentIntent(payload.clickIntent);

                if (payload.dismissIntent != null)
                    builder.setDeleteIntent(payload.dismissIntent);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Posting under an existing notificationId replaces the notification already shown
                // with that id instead of adding another.
                notificationManager.notify(payload.notificationId, builder.build());

                // notificationGroupId is shared by all payloads, so the summary is reposted in
                // place on each push.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Notification groupNotification = makeGroupNotification(context, payload);

                    notificationManager.notify(payload.notificationGroupId, groupNotification);
                }
            }
        });
    }

    /**
     * The summary uses the application label as both title and text and takes the payload's group
     * key. It stays silent through GROUP_ALERT_CHILDREN and is built with the application context.
     */
    private Notification makeGroupNotification(final Context context, final NotificationPayload payload)
    {
        String summaryText = Utils.getApplicationLabel(context);
        String DEFAULT_CHANNEL_ID = "default";
        return new NotificationCompat.Builder(context.getApplicationContext(), DEFAULT_CHANNEL_ID)
                .setContentTitle(summaryText)
                .setContentText(summaryText)
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup(payload.notificationGroupKey)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Prefers a drawable named push_icon in the host app. getIdentifier returns 0 when there is
     * none, and then the application's own icon is used.
     */
    private int getSmallIconResourceId(final Context context)
    {
        String packageName = context.getPackageName();
        int smallIconId = context.getResources().getIdentifier("push_icon", "drawable", packageName);

        if (smallIconId == 0) {
            smallIconId = context.getApplicationInfo().icon;
        }
        return smallIconId;
    }

    /**
     * On API 24 and later, FROM_HTML_MODE_LEGACY gives the same result as the older one-argument
     * overload used below it.
     */
    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }
}
