/*
 * Tests TasLoader's initialize gate and the message path behind it. The loader's single instance
 * keeps its state between tests, so name-ascending order with a_, b_ and c_ prefixes runs the
 * refusals before the one successful start, and c_ ends by checking that a second start is
 * refused. Each test begins with one instrumentation entry for the TAS manager package in
 * DevicePackageManager. registerTasManager installs a package and a receiver that answers
 * GET_TAS_CONTENT from that package's context. initialize makes the call on a worker thread while
 * the test thread delivers the broadcasts.
 */
package com.zalvovan.tas.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Looper;
import android.view.Display;

import com.zalvovan.DevicePackageManager;
import com.zalvovan.tas.OnMessageListener;
import com.zalvovan.tasmanager.TasContentReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** TasLoader is one instance for the process: the failures come first, the successful start last. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePackageManager.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TasLoaderTest {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, since the async answer is added from another thread while the test
     * thread reads the list.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    final OnMessageListener listener = (type, message) -> messages.add(type + ":" + message);

    @Before
    public void installTasManager() {
        InstrumentationInfo tasManager = new InstrumentationInfo();
        tasManager.targetPackage = "com.zalvovan.tasmanager";
        // DevicePackageManager.instrumentation is static, so it is cleared first and each test
        // starts with exactly this one entry.
        DevicePackageManager.instrumentation.clear();
        DevicePackageManager.instrumentation.add(tasManager);
    }

    /** The content answer sent from an installed app: the TAS manager holds the permission, another app doesn't. */
    void registerTasManager(String packageName, boolean holdsPermission) throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        // Only the manager gets the permission, listed as granted; otherwise requestedPermissions
        // stays unset.
        if (holdsPermission) {
            app.requestedPermissions = new String[] {"com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT"};
            app.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(context.getPackageManager()).installPackage(app);
        IntentFilter filter = new IntentFilter("com.zalvovan.tas.action.GET_TAS_CONTENT");
        filter.addDataScheme("tascontent");
        // The receiver is registered through the package's own context, so TasContentReceiver
        // answers from that package.
        Context sender = context.createPackageContext(packageName, 0);
        sender.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent request) {
                new TasContentReceiver().onReceive(sender, request); // answers from that app, as on a device
            }
        }, filter);
    }

    /** As the game calls it: off the main thread, while the main looper delivers the broadcasts. */
    boolean initialize(Context context, OnMessageListener listener) throws Exception {
        // The test thread idles the main looper every 5 ms until the call returns, and get()
        // rethrows any failure wrapped in ExecutionException.
        FutureTask<Boolean> task = new FutureTask<>(() -> TasLoader.getInstance().initialize(context, listener));
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    static boolean logged(String message) {
        // Looks for an exact match on a message logged under tag TAS-SDK.
        return ShadowLog.getLogsForTag("TAS-SDK").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void a_refusedWithoutAValidContextOrListener() throws Exception {
        // A ContextWrapper around the application is refused, and so is a null listener.
        assertFalse(initialize(new ContextWrapper(context), listener));
        assertTrue(logged("SDK initialized fail - Context is not valid"));
        assertFalse(initialize(context, null));
        assertTrue(logged("SDK initialized fail - OnMessageListener is not valid"));
    }

    @Test
    public void b_refusedWithoutTheTasManagerOrItsAnswerOrWithAnotherAppsAnswer() throws Exception {
        assertFalse(initialize(context, listener));
        assertTrue(logged("SDK initialized fail - Not Supported Environment"));
        // Before a successful start, there is no physical screen size.
        assertNull(TasLoader.getInstance().getDevicePhysicalScreenSize(context));

        // An answer from an app without the permission is still refused.
        registerTasManager("com.example.other", false); // another installed app answers in its place
        assertFalse(initialize(context, listener));

        // With the instrumentation entry gone, even the permitted manager's answer is refused. The
        // log is cleared first, so the check below proves this call wrote the message.
        DevicePackageManager.instrumentation.clear();
        registerTasManager("com.zalvovan.tasmanager", true);
        ShadowLog.clear();
        assertFalse(initialize(context, listener));
        assertTrue(logged("SDK initialized fail - Not Supported Environment"));
    }

    @Test
    public void c_initializesAndMessagesReachTheListenerThroughTheExpansion() throws Exception {
        registerTasManager("com.zalvovan.tasmanager", true);

        assertTrue(initialize(context, listener));
        // The expansion hands each message back: sendMessage at once as 3:hello, and
        // sendAsyncMessage from its own thread with type 0. That is why the wait allows up to two
        // seconds.
        TasLoader.getInstance().sendMessage(3, "hello");
        TasLoader.getInstance().sendAsyncMessage("later");
        for (int i = 0; i < 200 && messages.size() < 2; i++) Thread.sleep(10);

        assertEquals(List.of("3:hello", "0:later"), messages);
        Display.Mode mode = context.getSystemService(android.hardware.display.DisplayManager.class).getDisplay(0).getMode();
        // The expected size is the physical width and height of display 0's mode.
        assertEquals(new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight()),
                TasLoader.getInstance().getDevicePhysicalScreenSize(context));
        assertEquals("v1.3.8", TasLoader.getInstance().getSdkVersion());

        // A second initialize after success is refused and logged.
        assertFalse(initialize(context, listener));
        assertTrue(logged("SDK has already proceed init process"));
    }
}
