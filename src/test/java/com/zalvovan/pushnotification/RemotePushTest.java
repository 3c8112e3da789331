/*
 * End-to-end checks of remote push handling: each test feeds a RemoteMessage to FCMService, then
 * watches the JSON log bodies that reach a local PushLogServer and the notifications in the
 * shadowed NotificationManager. setUp starts a fresh server, points the LogURL setting at it, sets
 * game code G1 and puts the app in the background; tearDown stops the server. Taps and dismissals
 * are replayed from the notification's own PendingIntents through the launch activity and the
 * registered receivers. That way the CLICK and DISMISS logs come out of the same path a device
 * would take.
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
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zalvovan.metaworld.MetaWorldActivity;
import com.zalvovan.pushnotification.remote.FCMService;
import com.zalvovan.pushnotification.util.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import logserver.PushLogServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    PushLogServer server;

    @Before
    public void setUp() throws Exception {
        server = new PushLogServer();
        setting("LogURL", server.url());
        setting("GameCode", "G1");
        foreground(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    JSONObject nextLog() throws Exception {
        // Waits up to five seconds for the next body the server received; returns null when none
        // came.
        String body = server.received.poll(5, TimeUnit.SECONDS);
        return body == null ? null : new JSONObject(body);
    }

    static String types(JSONObject log) throws Exception {
        // join puts quotes around each string, so they are stripped: ["RECEIVED","PUSH_OFF"]
        // becomes RECEIVED,PUSH_OFF.
        return log.getJSONArray("logTypes").join(",").replace("\"", "");
    }

    static void deliver(String... keysAndValues) {
        // Arguments pair up as key then value, so an even count is expected. The service is built
        // through Robolectric, so its lifecycle has run before onMessageReceived.
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(FCMService.class).onMessageReceived(message.build());
    }

    /** Waits until ImageLoader's thread has posted a notification and its group summary; null when none comes. */
    static Notification latest() throws Exception {
        // Same three-second poll as awaitNotification, but it looks for the first non-summary
        // notification and does not idle the main looper.
        for (int i = 0; i < 300; i++) {
            List<Notification> all = shown();
            Notification shown = all.stream().filter(n -> !PushTestSupport.isSummary(n)).findFirst().orElse(null);
            if (shown != null && all.stream().anyMatch(PushTestSupport::isSummary))
                return shown;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void appStartTurnsLogOnAndRegistersTheClickReceiver() {
        // Written before the init provider runs; the test expects DLog.useLog to be on afterwards.
        setting("UseLog", "true");

        Robolectric.setupContentProvider(ApplicationInitProvider.class, "com.zalvovan.metaworld.ApplicationInitProvider");

        assertTrue(DLog.useLog);
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(context()).getRegisteredReceivers())
            registered |= wrapper.getIntentFilter().hasAction("com.zalvovan.metaworld.push.action.CLICK");
        assertTrue(registered);
    }

    @Test
    public void tokenRequestAnswersWithTheClientsFailure() throws Exception {
        // Firebase is started through its init provider, and the two token requests are issued
        // back to back. The test expects the first answer to carry code -1 and the second to carry
        // the client's failure: code -9999 with granted 2.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zalvovan.metaworld.firebaseinitprovider");
        List<String> tokens = new ArrayList<>();

        PushNotification.requestRemotePushToken(context(), tokens::add);
        PushNotification.requestRemotePushToken(context(), tokens::add);
        // Idles up to 500 times at 10 ms each, until both callbacks have answered.
        for (int i = 0; i < 500 && tokens.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(-1, new JSONObject(tokens.get(0)).getInt("code"));
        JSONObject failed = new JSONObject(tokens.get(1));
        assertEquals(-9999, failed.getInt("code"));
        assertTrue(failed.getString("message").endsWith("IOException: MISSING_INSTANCEID_SERVICE"));
        assertEquals(2, failed.getInt("granted"));
    }

    @Test
    public void receivedPushIsLoggedShownTappedAndDismissed() throws Exception {
        Robolectric.setupContentProvider(ApplicationInitProvider.class, "com.zalvovan.metaworld.ApplicationInitProvider");
        // The expected texts show %20 in the title and + in the alert both coming out as spaces.
        // big-alert becomes the big text, and execute-data's url is what a tap opens.
        deliver("title", "Hello%20World", "alert", "Gift+arrived", "pushId", "77", "abTest", "B",
                "content-data", "{\"big-alert\":\"More\",\"execute-data\":{\"url\":\"https://example.com/gift\"}}");

        JSONObject received = nextLog();
        assertEquals("RECEIVED", types(received));
        assertEquals("G1", received.getString("gameCode"));
        assertEquals("77", received.getString("pushId"));
        assertEquals("B", received.getString("abTest"));
        assertEquals(server.url(), received.getString("logUrl"));
        Notification shown = latest();
        assertEquals("Hello World", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gift arrived", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("More", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // The tap is replayed by launching the activity with the intent saved in contentIntent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MetaWorldActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity passes the tap on as a broadcast with the same action, limited to this
        // package.
        Intent forwarded = shadowOf(context()).getBroadcastIntents().stream()
                .filter(i -> tap.getAction().equals(i.getAction())).findFirst().get();
        assertEquals(context().getPackageName(), forwarded.getPackage());
        JSONObject click = nextLog();
        assertEquals("CLICK", types(click));
        assertEquals("B", click.getString("abTest"));
        Intent opened = shadowOf(context()).getNextStartedActivity();
        assertEquals("https://example.com/gift", opened.getDataString());

        // Sending deleteIntent does what swiping the notification away does.
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject dismiss = nextLog();
        assertEquals("DISMISS", types(dismiss));
        assertEquals("77", dismiss.getString("pushId"));
    }

    @Test
    public void noGameCodeSendsAndShowsNothing() throws Exception {
        setting("GameCode", "");
        deliver("alert", "hi", "pushId", "1");

        // With an empty game code, nothing reaches the server within 300 ms and nothing is posted.
        assertNull(server.received.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void offNotificationsAddPushOffAndBackgroundStillShows() throws Exception {
        // With notifications off, the single RECEIVED log also carries PUSH_OFF, and in the
        // background the notification is still posted.
        shadowOf(context().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        deliver("alert", "hi", "pushId", "1");

        assertEquals("RECEIVED,PUSH_OFF", types(nextLog()));
        assertNotNull(latest());
    }

    @Test
    public void foregroundShowsEachPushKindOnlyWhenItsSettingAllows() throws Exception {
        foreground(true);
        // A foreground push with an execute url yields two logs, RECEIVED and RECEIVED_RUN, in no
        // fixed order, so they are compared as a set. Since no pushId was sent, the second log
        // reads "0".
        deliver("alert", "game", "content-data", "{\"execute-data\":{\"url\":\"https://example.com\"}}");
        JSONObject first = nextLog(), second = nextLog();
        assertEquals(Set.of("RECEIVED", "RECEIVED_RUN"), Set.of(types(first), types(second)));
        assertEquals("0", second.getString("pushId"));
        deliver("alert", "notice", "pushId", "5");
        // With neither foreground setting on, no notification is posted at all, neither the
        // earlier push nor this notice; latest() gives up after about three seconds.
        assertNull(latest());

        setting("AllowForegroundGamePush", "true");
        deliver("alert", "game", "content-data", "{\"execute-data\":{\"url\":\"https://example.com\"}}");
        Notification game = latest();
        // Once allowed in the foreground, the push is shown, but its tap intent carries no
        // pushExecuteUrl.
        assertFalse(shadowOf(game.contentIntent).getSavedIntent().hasExtra("pushExecuteUrl"));

        setting("AllowForegroundNoticePush", "true");
        setting("AllowForegroundGamePush", "");
        // The first summary is kept so the wait below can tell when another summary appears; after
        // that, three notifications are expected in all.
        Notification firstSummary = shown().stream().filter(PushTestSupport::isSummary).findFirst().get();
        deliver("alert", "notice", "pushId", "5");
        for (int i = 0; i < 300 && !shown().stream().anyMatch(n -> PushTestSupport.isSummary(n) && n != firstSummary); i++)
            Thread.sleep(10);
        assertEquals(3, shown().size());
    }

    @Test
    public void badContentDataKeepsTheBasicNotification() throws Exception {
        // Content-data that isn't JSON leaves the notification with the alert text, the default
        // title and no style template.
        deliver("alert", "plain", "pushId", "3", "content-data", "{broken");

        Notification shown = latest();
        assertEquals("plain", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("MetaWorld", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(shown.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void clickWithoutAbTestAndANonHttpUrlOpensNothing() throws Exception {
        Robolectric.setupContentProvider(ApplicationInitProvider.class, "com.zalvovan.metaworld.ApplicationInitProvider");
        // A hand-built tap whose click log has no abTest and whose url isn't http: the CLICK log
        // gets an empty abTest, and no activity is started.
        Intent tap = new Intent("com.zalvovan.metaworld.push.action.CLICK")
                .putExtra("pushClickLog", "{\"gameCode\":\"G1\",\"pushId\":\"9\"}")
                .putExtra("pushExecuteUrl", "market://details?id=x");

        Robolectric.buildActivity(MetaWorldActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject click = nextLog();
        assertEquals("", click.getString("abTest"));
        assertNull(shadowOf(context()).getNextStartedActivity());
    }
}
