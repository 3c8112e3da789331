// Stand-in for the TAS expansion, the code that the TAS manager app hands over and TasLoader loads;
// neither can be had here. There is no TAS server, so each message it is sent goes back to the
// game's listener: sendMessage at once, sendAsyncMessage from another thread (type 0).
package com.zalvovan.tas.expansion;

import android.content.Context;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

public class TasExpansion {
    private static OnMessageListener listener;

    public static void setSdkVersion(String sdkVersion) {
        Log.i("TasExpansion", "SDK version " + sdkVersion);
    }

    public static boolean initialize(Context context, Object messageListener) {
        if (!(messageListener instanceof OnMessageListener))
            return false;
        listener = (OnMessageListener) messageListener;
        return true;
    }

    public static void sendMessage(int type, String message) {
        listener.onMessage(type, message);
    }

    public static void sendAsyncMessage(final String message) {
        new Thread(() -> listener.onMessage(0, message)).start();
    }
}
