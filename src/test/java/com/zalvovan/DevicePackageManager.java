/*
 * Robolectric uses this shadow in place of ApplicationPackageManager for the two annotated
 * methods. The target SDK comes from Robolectric's own package records, and installed
 * instrumentation comes from a static list that tests can fill.
 */
package com.zalvovan;

import android.app.ApplicationPackageManager;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** The device's part of PackageManager that Robolectric leaves out: target SDK and installed instrumentation. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    /**
     * One list shared by every query and every test; entries added to it stay until they are
     * removed.
     */
    public static final List<InstrumentationInfo> instrumentation = new ArrayList<>();

    @Implementation
    protected int getTargetSdkVersion(String packageName) throws PackageManager.NameNotFoundException {
        return getInternalMutablePackageInfo(packageName).applicationInfo.targetSdkVersion;
    }

    @Implementation
    @Override
    protected List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
        // Ignores targetPackage and flags, so every caller gets the whole list.
        return instrumentation;
    }
}
