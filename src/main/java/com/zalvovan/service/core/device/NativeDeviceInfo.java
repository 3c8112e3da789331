/*
 * Gathers device and app facts for callers: build fields, app version, ANDROID_ID, locale tag,
 * carrier name, screen metrics, target SDK, and the app-set and advertising IDs. Most getters read
 * synchronously from Build, Settings, resources or the package manager. The two ID lookups return
 * their results through callbacks instead. refreshAdid first checks by reflection that the Play
 * services advertising class is present. It then passes the blocking lookup to an
 * AdvertisingIdHandler on a new background HandlerThread and forwards only the ID.
 */
package com.zalvovan.service.core.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Locale;

public final class NativeDeviceInfo {
    /**
     * Checked by containsClass, so the advertising lookup is attempted only when this library
     * class can be loaded.
     */
    private final String googleAdvertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private final String getAdvertisingIdThreadName = "getAdvertisingIdThread";
    private final String tag = "NativeDeviceInfo";

    public final String getTag() {
        return tag;
    }

    public final String getApplicationVersion(Context context) {
        // Returned as "" if the package lookup throws; versionName itself can be null when the
        // manifest sets none.
        String version = "";
        if (context == null) {
            return "";
        }
        try {
            // Uses the application context, so an activity context resolves to the same package.
            Context applicationContext = context.getApplicationContext();
            PackageManager packageManager = applicationContext.getPackageManager();
            String packageName = applicationContext.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public final String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public final String getDeviceModel() {
        return Build.MODEL;
    }

    public final String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public final String getDeviceKey(Context context) {
        // CUPCAKE is API level 3, so this is true on every release from then on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return "";
    }

    public final String getDeviceLanguageCode(Context context) {
        Configuration config = context.getApplicationContext().getResources().getConfiguration();
        // config.locale is the primary locale; toLanguageTag gives a BCP 47 tag such as "en-US".
        Locale locale = config.locale;
        return locale.toLanguageTag();
    }

    public final void refreshAdid(final Context context, final AdvertisingIdCallback callback) {
        if (containsClass(this.googleAdvertisingIdClientClassName)) {
            // Each call starts its own thread, whose looper serves only this one lookup.
            final HandlerThread thread = new HandlerThread(this.getAdvertisingIdThreadName, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            Looper looper = thread.getLooper();
            AdvertisingIdHandler.AdvertisingIdCallback listener = new AdvertisingIdHandler.AdvertisingIdCallback() {
                @Override
                public void onReceived(String advertisingId, boolean isLimitAdTracking) {
                    if (callback != null) {
                        // Only the ID is forwarded; isLimitAdTracking is dropped here.
                        callback.onReceived(advertisingId);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                        // Stops this lookup's looper once the result has been delivered.
                        thread.quit();
                    }
                }
            };
            AdvertisingIdHandler handler = new AdvertisingIdHandler(looper, context, listener);
            handler.sendEmptyMessage(0);
            // The thread ends once the lookup is handled, also when it yields no info
            thread.quitSafely();
            return;
        }
        // Reached when the advertising class is absent: the callback gets "" at once on the
        // caller's thread.
        callback.onReceived("");
    }

    public final String getUdid(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            // Returns the same ANDROID_ID value as getDeviceKey.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return "";
    }

    public final String getNetworkCarrierName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCarrierName = telephonyManager.getNetworkOperatorName();
        // The operator name can be empty, for example without a SIM or network, and "UNKNOWN" is
        // returned then.
        if (networkCarrierName == null || networkCarrierName.isEmpty()) {
            return "UNKNOWN";
        }
        return networkCarrierName;
    }

    private final boolean containsClass(String className) {
        try {
            // Class.forName loads and initializes the class; ClassNotFoundException only means the
            // library is not on the classpath.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public interface AppSetIdCallback {
        void onAppSetId(String appSetId);
    }

    public interface AdvertisingIdCallback {
        void onReceived(String advertisingId);
    }

    /**
     * The ID arrives later in onSuccess through callback.onAppSetId; the return value is "" in
     * every case.
     */
    public String getAppSetId(Context context, final AppSetIdCallback callback) {
        AppSetIdClient client = AppSet.getClient(context);
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();
        task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo appSetIdInfo) {
                String appSetId = appSetIdInfo.getId();
                callback.onAppSetId(appSetId);
            }
        });
        return "";
    }

    public String getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // From API R the activity's own display gives real metrics, including system bars. If that
        // display is null, dm stays zeroed, and the result is {"x":0, "y":0}. Before R, getMetrics
        // on the default display may leave out system decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = activity.getDisplay();
            if (display != null) {
                display.getRealMetrics(dm);
            }
        } else {
            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(dm);
        }
        // Builds a small JSON object by hand; for example, a 1080 by 2400 display yields
        // {"x":1080, "y":2400}.
        return "{\"x\":" + dm.widthPixels + ", \"y\":" + dm.heightPixels + "}";
    }

    public float getScaleFactor(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = activity.getDisplay();
            if (display != null) {
                display.getRealMetrics(dm);
            }
        } else {
            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(dm);
        }
        // density is dpi divided by 160; for example, 440 dpi gives 2.75. It is 0 when the display
        // was null.
        return dm.density;
    }

    public int getTargetSdkVersion(Activity activity) {
        ApplicationInfo appInfo = activity.getApplicationContext().getApplicationInfo();
        // The target SDK declared in the app's manifest, not the device's API level.
        return appInfo.targetSdkVersion;
    }
}
