/*
 * Exercises PushNotification's permission calls under Robolectric, with the DevicePackageManager
 * shadow installed. The notification switch and channel importance drive getNotificationSetting
 * and getCurrentNotificationPermissionCode. requestNotificationPermission is followed into the
 * activity it starts, PermissionRequestManager.RequestActivity, and answered as the system would
 * answer. Apps targeting below 33 get a channel and code -99 instead, and
 * openAppNotificationSettings is checked for the intent it starts. Callback results collect in
 * codes, so a test reads them in call order.
 */
package com.zalvovan.pushnotification;

import static com.zalvovan.pushnotification.PushTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zalvovan.DevicePackageManager;
import com.zalvovan.pushnotification.permission.PermissionRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePackageManager.class)
public class PermissionTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts with an empty list.
     */
    final List<Integer> codes = new ArrayList<>();

    @Test
    public void settingAndPermissionCodeFollowTheNotificationSwitch() {
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // With the switch on and no channel yet, the setting is 2 and the permission code 0;
        // switching it off gives 1 and -1.
        assertEquals(2, PushNotification.getNotificationSetting(context()));
        assertEquals(0, PushNotification.getCurrentNotificationPermissionCode(context()));

        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals(1, PushNotification.getNotificationSetting(context()));
        assertEquals(-1, PushNotification.getCurrentNotificationPermissionCode(context()));

        shadowOf(manager).setNotificationsEnabled(true);
        // Even with the switch back on, a "default" channel at IMPORTANCE_NONE keeps the setting
        // at 1.
        manager.createNotificationChannel(new NotificationChannel("default", "d", NotificationManager.IMPORTANCE_NONE));
        assertEquals(1, PushNotification.getNotificationSetting(context()));
    }

    /**
     * Runs one full request: the started intent is replayed into RequestActivity, which must ask
     * for POST_NOTIFICATIONS; the given result is then fed back, and the activity must finish.
     */
    void userAnswers(int result) {
        PushNotification.requestNotificationPermission(context(), codes::add);
        Intent request = shadowOf(context()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(PermissionRequestManager.RequestActivity.class, request).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);

        // Robolectric shows no dialog, so the answer is handed in directly, with request code 1
        // and one result per asked permission.
        activity.onRequestPermissionsResult(1, asked, new int[]{result});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestAsksTheSystemThroughItsActivity() {
        userAnswers(PackageManager.PERMISSION_GRANTED);
        userAnswers(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(0, -1), codes);

        // With the permission already held, the callback gets 0 at once, before any activity
        // answers.
        shadowOf(context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotification.requestNotificationPermission(context(), codes::add);
        assertEquals(List.of(0, -1, 0), codes);
    }

    @Test
    public void targetBelow33CreatesTheDefaultChannelInstead() {
        // Target 32 sends the request down the older path: the callback gets -99 and a "default"
        // channel is created.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .applicationInfo.targetSdkVersion = 32;

        PushNotification.requestNotificationPermission(context(), codes::add);

        assertEquals(List.of(-99), codes);
        assertNotNull(context().getSystemService(NotificationManager.class).getNotificationChannel("default"));
    }

    @Test
    public void settingsScreenOpensForThisApp() {
        PushNotification.openAppNotificationSettings(context());

        Intent opened = shadowOf(context()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("com.zalvovan.metaworld", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not from an activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
