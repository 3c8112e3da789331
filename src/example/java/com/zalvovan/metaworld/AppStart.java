package com.zalvovan.metaworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.util.Arrays;
import java.util.Comparator;

import logserver.PushLogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, doing Android's part and no more: the manifest's providers are
 * created as at process start, then the launcher activity is launched from the package's launch
 * intent. Push logs go to the stand-in log server on loopback. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        PushLogServer logServer = new PushLogServer();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit()
                .putString("LogURL", logServer.url()).putString("UseLog", "true").commit();

        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo provider : providers) {
            System.out.println("[start] provider " + provider.name);
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("[start] launching " + launch);
        Activity activity = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch)
                .setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] " + activity.getLocalClassName() + " resumed, push logs go to " + logServer.url());
        logServer.stop();
    }
}
