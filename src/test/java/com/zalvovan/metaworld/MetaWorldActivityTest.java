/*
 * Runs MetaWorldActivity under Robolectric and checks its effects through ShadowLog lines and
 * shadows. It covers the display mode chosen at create, the download progress notification,
 * screen-size messages sent to the game, NmssSa calls and lifecycle, and new intents reaching the
 * attribution SDK's log. Many checks compare exact log texts, so changing a message string breaks
 * them.
 */
package com.zalvovan.metaworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MetaWorldActivityTest {

    /**
     * True when any line logged under the tag equals the message exactly, not by prefix.
     */
    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void startSwitchesA120HzWindowToItsSameSize60HzTwin() {
        // Two 1080x2400 modes, at 120 Hz and 60 Hz, plus a smaller 720x1600 mode at 60 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 1080, 2400, 120f),
                new Display.Mode(2, 1080, 2400, 60f), new Display.Mode(3, 720, 1600, 60f));
        ActivityController<MetaWorldActivity> controller = Robolectric.buildActivity(MetaWorldActivity.class);
        WindowManager.LayoutParams lp = controller.get().getWindow().getAttributes();
        // Set before create, so create sees the window asking for mode 1 at 120 Hz.
        lp.preferredDisplayModeId = 1;
        controller.get().getWindow().setAttributes(lp);

        controller.create();

        assertTrue(logged("NmssSa", "init MetaWorldActivity"));
        // Mode 2 wins because it has the same size at 60 Hz; mode 3 has the right rate but the
        // wrong size.
        assertEquals(2, controller.get().getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void aWindowBelow70HzKeepsItsMode() {
        // Both modes are under 70 Hz, so no switch is expected.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 1080, 2400, 60f),
                new Display.Mode(2, 1080, 2400, 59.5f));
        ActivityController<MetaWorldActivity> controller = Robolectric.buildActivity(MetaWorldActivity.class);
        controller.get().getWindow().getAttributes().preferredDisplayModeId = 1;

        controller.create();

        assertEquals(1, controller.get().getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void downloadNotificationRunsProgressesAndStops() {
        MetaWorldActivity activity = Robolectric.buildActivity(MetaWorldActivity.class).create().get();
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));

        MetaWorldActivity.RunDownloadNotification("Download", "Assets");
        // The download notification is posted under id Integer.MAX_VALUE.
        Notification shown = notifications.getNotification(Integer.MAX_VALUE);
        assertEquals("Download", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, shown.extras.getInt(Notification.EXTRA_PROGRESS));

        // 99 of 100 updates the progress in place.
        MetaWorldActivity.DoDownloadNotification(99, 100);
        assertEquals(99, notifications.getNotification(Integer.MAX_VALUE).extras.getInt(Notification.EXTRA_PROGRESS));

        // Reaching the total removes the notification, and a later update does not bring it back.
        MetaWorldActivity.DoDownloadNotification(100, 100);
        assertNull(notifications.getNotification(Integer.MAX_VALUE));
        MetaWorldActivity.DoDownloadNotification(50, 100);
        assertNull(notifications.getNotification(Integer.MAX_VALUE));

        // Stop removes a running notification before it completes.
        MetaWorldActivity.RunDownloadNotification("Download", "Again");
        MetaWorldActivity.StopDownloadNotification();
        assertNull(notifications.getNotification(Integer.MAX_VALUE));
    }

    @Test
    public void boundsChangeIsSentToTheGameAsWidthAndHeightAlsoAfterARotation() {
        ActivityController<MetaWorldActivity> controller = Robolectric.buildActivity(MetaWorldActivity.class).setup();
        MetaWorldActivity activity = controller.get();

        activity.onWindowFocusChanged(true);
        // Laying out the decor view at 1080x2400 produces the width;height message sent to the
        // game.
        activity.getWindow().getDecorView().layout(0, 0, 1080, 2400);
        assertTrue(logged("Unity", "UnitySendMessage ScreenResolution.ReceiveDeviceResolutionChange(1080;2400)"));

        // Switches to landscape. assertSame shows the activity handles the change without being
        // recreated, so the new layout reaches the same instance.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        controller.get().getWindow().getDecorView().layout(0, 0, 3120, 1440);
        assertTrue(logged("Unity", "UnitySendMessage ScreenResolution.ReceiveDeviceResolutionChange(3120;1440)"));
    }

    @Test
    public void securitySdkCallsAndLifecycleReachNmssSa() {
        ActivityController<MetaWorldActivity> controller = Robolectric.buildActivity(MetaWorldActivity.class).setup();

        MetaWorldActivity.NmssSa_Run("GameObject");
        // The stub answers "" for the key "key".
        assertEquals("", MetaWorldActivity.NmssSa_CertValue("key"));
        MetaWorldActivity.NmssSa_Detect();
        controller.pause().resume();

        assertTrue(logged("NmssSa", "run GameObject"));
        assertTrue(logged("NmssSa", "getCertValue key"));
        assertTrue(logged("NmssSa", "detectApkIntgError true true"));
        assertTrue(logged("NmssSa", "onPause"));
        assertTrue(logged("NmssSa", "onResume"));
    }

    @Test
    public void newIntentsAreHandedToTheAttributionSdk() {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("campaign", "winter");

        Robolectric.buildActivity(MetaWorldActivity.class).setup().newIntent(intent);

        // Checks only that the logged intent text contains the VIEW action.
        assertTrue(ShadowLog.getLogsForTag("Singular").stream().anyMatch(l -> l.msg.contains("act=android.intent.action.VIEW")));
    }
}
