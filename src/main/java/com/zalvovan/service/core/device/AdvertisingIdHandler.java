/*
 * Runs the Google Play services advertising-ID lookup on the looper it is built with, so the
 * blocking call stays off the caller's thread. Any message sent to it triggers one lookup. On
 * success the ID and the limit-ad-tracking flag go to the callback. On any of the three caught
 * exceptions the trace is printed, and the callback is not called.
 */
package com.zalvovan.service.core.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class AdvertisingIdHandler extends Handler {
    private AdvertisingIdCallback advertisingIdCallback;
    private Context context;

    public interface AdvertisingIdCallback {
        void onReceived(String id, boolean isLimitAdTracking);
    }

    public final AdvertisingIdCallback getAdvertisingIdCallback() {
        return advertisingIdCallback;
    }

    public final void setAdvertisingIdCallback(AdvertisingIdCallback advertisingIdCallback) {
        this.advertisingIdCallback = advertisingIdCallback;
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // Stays null when one of the exceptions below is caught, so the branch after the try skips
        // the callback.
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks, which is why refreshAdid runs this handler on a background
            // HandlerThread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        if (adInfo != null) {
            String advertisingID = adInfo.getId();
            boolean isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
            // The callback may be cleared through the setter, so it is checked before use.
            if (advertisingIdCallback != null) {
                advertisingIdCallback.onReceived(advertisingID, isLimitAdTrackingEnabled);
            }
        }
    }

    /**
     * The looper chooses the thread that handleMessage runs on.
     */
    public AdvertisingIdHandler(Looper looper, Context context, AdvertisingIdCallback callback) {
        super(looper);
        this.context = context;
        this.advertisingIdCallback = callback;
    }
}
