/*
 * Schedules local notifications through PushNotification, makes them due with WorkManager's test
 * driver, then reads what is shown through PushTestSupport. A loopback HTTP server serves the
 * app's push icon, so image loading runs for real. WorkManager runs synchronously, and the app is
 * put in the background before each test. Work is found by the unique name CPP-Local- followed by
 * the id, so the scheduler must use that naming.
 */
package com.zalvovan.pushnotification;

import static com.zalvovan.pushnotification.PushTestSupport.awaitNotification;
import static com.zalvovan.pushnotification.PushTestSupport.context;
import static com.zalvovan.pushnotification.PushTestSupport.foreground;
import static com.zalvovan.pushnotification.PushTestSupport.setting;
import static com.zalvovan.pushnotification.PushTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;
import com.zalvovan.pushnotification.notification.NotificationUtils;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Started for each test on a free loopback port and stopped in tearDown.
     */
    HttpServer images;
    String imageUrl;

    @Before
    public void setUp() throws Exception {
        // SynchronousExecutor runs work on the calling thread, so a job made due runs inside
        // setInitialDelayMet.
        WorkManagerTestInitHelper.initializeTestWorkManager(context(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Background by default; foreground delivery needs the AllowForegroundLocalPush setting,
        // as the foreground test shows.
        foreground(false);
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/push_icon.png"));
        // Port 0 picks a free port; getAddress then gives the real one for imageUrl.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        imageUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/icon.png";
    }

    @After
    public void tearDown() {
        images.stop(0);
    }

    /**
     * Fixes the delay at 60, the sound and the event URL; returns the new notification id or a
     * negative error code.
     */
    static int schedule(String extraKeys, String message, int groupId, String path, String badge, String title,
                        String bigPic, String bigTxt) {
        return PushNotification.setLocalNotification(extraKeys, message, 60, groupId, path, "sound", badge, title,
                "https://example.com/event", bigPic, bigTxt, context());
    }

    /**
     * Marks each job under that unique name as past its initial delay so it runs now; with no job,
     * nothing happens.
     */
    static void runWhenDue(int notificationId) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(context()).getWorkInfosForUniqueWork("CPP-Local-" + notificationId).get()) {
            UUID id = info.getId();
            WorkManagerTestInitHelper.getTestDriver(context()).setInitialDelayMet(id);
        }
    }

    @Test
    public void scheduledNotificationIsShownOnlyWhenDue() throws Exception {
        int id = schedule("{\"event\":\"login\"}", "Your energy is full", 7, imageUrl, "", "Energy", imageUrl, "");
        // Nothing is shown before the delay is met.
        assertTrue(id > 0);
        assertNull(awaitNotification(id));

        runWhenDue(id);

        Notification shown = awaitNotification(id);
        assertNotNull(shown);
        assertEquals("Energy", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("android.app.Notification$BigPictureStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The group key and summary id are 300000000 plus groupId, so 7 gives 300000007.
        assertEquals("CPP-Local-300000007", shown.getGroup());
        Notification summary = awaitNotification(300000007);
        assertTrue(PushTestSupport.isSummary(summary));

        // The click intent carries the event key from extraKeys and the execute URL.
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.zalvovan.metaworld.push.action.CLICK", click.getAction());
        assertEquals("login", click.getStringExtra("event"));
        assertEquals("https://example.com/event", click.getStringExtra("pushExecuteUrl"));
    }

    @Test
    public void cancelledNotificationsAreNeverShown() throws Exception {
        int one = schedule("", "one", 0, "", "", "", "", "");
        int two = schedule("", "two", 0, "", "", "", "", "");
        int three = schedule("", "three", 1, "", "", "", "", "");

        // One is cancelled by id and the other two by cancelAll before they are due, so running
        // them afterwards must show nothing.
        assertTrue(PushNotification.cancelLocalNotification(context(), one));
        runWhenDue(one);
        PushNotification.cancelAllLocalNotifications(context());
        runWhenDue(two);
        runWhenDue(three);

        assertTrue(shown().isEmpty());
        // No notification was scheduled with id 0, so cancelling it answers false.
        assertFalse(PushNotification.cancelLocalNotification(context(), 0));
    }

    @Test
    public void badRequestsAnswerWithTheirErrorCode() {
        // Delay 0 gives -1, group id -1 gives -2, and null strings give -4.
        assertEquals(-1, PushNotification.setLocalNotification("", "m", 0, 0, "", "", "", "", "", "", "", context()));
        assertEquals(-2, PushNotification.setLocalNotification("", "m", 10, -1, "", "", "", "", "", "", "", context()));
        assertEquals(-4, PushNotification.setLocalNotification(null, null, 10, 0, null, null, null, null, null, null, null, context()));
    }

    @Test
    public void notificationIdWrapsAfter200000000() {
        // With 199999999 stored as the last id, the next is 200000000 and the one after wraps to
        // 1.
        context().getSharedPreferences("push_notification_shared", 0).edit().putInt("pre_notification_id", 199999999).commit();

        assertEquals(200000000, NotificationUtils.getNotificationId(context()));
        assertEquals(1, NotificationUtils.getNotificationId(context()));
    }

    @Test
    public void foregroundAppShowsLocalNotificationOnlyWhenAllowed() throws Exception {
        // In the foreground without the AllowForegroundLocalPush setting, the due job shows
        // nothing.
        foreground(true);
        int blocked = schedule("", "blocked", 0, "", "", "", "", "");
        runWhenDue(blocked);
        assertNull(awaitNotification(blocked));

        setting("AllowForegroundLocalPush", "true");
        int allowed = schedule("", "allowed", 0, "", "", "", "", "");
        runWhenDue(allowed);
        Notification shown = awaitNotification(allowed);
        // Cleared at once so later tests see the default.
        setting("AllowForegroundLocalPush", "");
        // The empty title is shown as MetaWorld.
        assertEquals("MetaWorld", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void bigTextStyleInvalidExtrasAndAFailedImageStillShow() throws Exception {
        // Invalid extraKeys JSON, an image path the server answers with 404, and only the big-text
        // fields set.
        int id = schedule("{not json", "body", 0, "http://127.0.0.1:" + images.getAddress().getPort() + "/missing.png",
                "Big title", "", "", "Long text");
        runWhenDue(id);

        Notification shown = awaitNotification(id);
        assertEquals("android.app.Notification$BigTextStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Big title", shown.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Long text", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The failed image leaves no large icon, yet the notification is still shown.
        assertNull(shown.getLargeIcon());
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("https://example.com/event", click.getStringExtra("pushExecuteUrl"));
        // Unparseable extraKeys add no extras, so pushExecuteUrl is the only extra in the click
        // intent.
        assertEquals(1, click.getExtras().size());
    }
}
