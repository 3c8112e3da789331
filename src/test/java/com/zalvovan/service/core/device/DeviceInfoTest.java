/*
 * Checks NativeDeviceInfo's getters against values the test fixes on the emulated device, and
 * checks its asynchronous app set id and advertising id paths. Those answers come through
 * main-thread posts, so idleUntil runs the main looper until a callback list gets its first entry.
 */
package com.zalvovan.service.core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalvovan.metaworld.MetaWorldActivity;
import com.zalvovan.unity.ADIDManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    final Application context = RuntimeEnvironment.getApplication();
    final NativeDeviceInfo info = new NativeDeviceInfo();

    static void idleUntil(List<?> heard) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about five seconds.
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void gettersAnswerFromTheDevice() {
        // The one ANDROID_ID feeds both getDeviceKey and getUdid. The xxhdpi qualifier means a
        // scale of 3, so 360 by 640 dp become the 1080 by 1920 pixels that getScreenSize reports.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Activity activity = Robolectric.buildActivity(MetaWorldActivity.class).setup().get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");

        assertEquals("1.02.00", info.getApplicationVersion(activity));
        assertEquals(Build.MANUFACTURER, info.getDeviceManufacturer());
        assertEquals(Build.MODEL, info.getDeviceModel());
        assertEquals("15", info.getDeviceOsVersion());
        assertEquals("a1b2c3", info.getDeviceKey(activity));
        assertEquals("a1b2c3", info.getUdid(activity));
        assertEquals("en-US", info.getDeviceLanguageCode(activity));
        assertEquals("Carrier", info.getNetworkCarrierName(activity));
        assertEquals("{\"x\":1080, \"y\":1920}", info.getScreenSize(activity));
        assertEquals(3.0f, info.getScaleFactor(activity), 0f);
        assertEquals(33, info.getTargetSdkVersion(activity));

        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("");
        // An empty operator name comes back as UNKNOWN.
        assertEquals("UNKNOWN", info.getNetworkCarrierName(activity));
    }

    @Test
    public void appSetIdReachesItsCallback() throws Exception {
        List<String> ids = new ArrayList<>();

        // The call itself returns an empty string; the id arrives only through the callback.
        assertEquals("", info.getAppSetId(context, ids::add));
        idleUntil(ids);

        assertFalse(ids.get(0).isEmpty());
    }

    @Test
    public void advertisingIdFailsAsTheClientAnswersWithoutPlayServices() throws Exception {
        List<String> heard = new ArrayList<>();
        List<String> refreshed = new ArrayList<>();

        info.refreshAdid(context, refreshed::add);
        // The callback must run on the main thread.
        ADIDManager.getAdvertisingId(context, (state, adId) -> {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            heard.add(state + ":" + adId);
        });
        idleUntil(heard);

        // Without Play Services the client fails: there is one answer, state 1 with an empty id,
        // and refreshAdid never calls back within the wait.
        assertEquals(List.of("1:"), heard);
        assertTrue(refreshed.isEmpty());
    }
}
