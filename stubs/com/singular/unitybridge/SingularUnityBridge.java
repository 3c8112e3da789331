// Stand-in for the attribution SDK's Unity bridge, which can't be had here: onNewIntent writes the
// intent it is handed to the log (tag "Singular").
package com.singular.unitybridge;

import android.content.Intent;
import android.util.Log;

public class SingularUnityBridge {
    public static void onNewIntent(Intent intent) {
        Log.i("Singular", "onNewIntent " + intent);
    }
}
