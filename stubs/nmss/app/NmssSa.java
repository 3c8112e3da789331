// Stand-in for the security SDK, which can't be had here: it checks nothing, holds no
// certificates (getCertValue answers "") and writes each call to the log (tag "NmssSa").
package nmss.app;

import android.app.Activity;
import android.util.Log;

public class NmssSa {
    private static final String TAG = "NmssSa";
    private static final NmssSa INSTANCE = new NmssSa();

    public static NmssSa getInstObj() {
        return INSTANCE;
    }

    public void init(Activity activity, Object callback) {
        Log.i(TAG, "init " + activity.getClass().getSimpleName());
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void run(String obj) {
        Log.i(TAG, "run " + obj);
    }

    public String getCertValue(String key) {
        Log.i(TAG, "getCertValue " + key);
        return "";
    }

    public void detectApkIntgError(boolean first, boolean second) {
        Log.i(TAG, "detectApkIntgError " + first + " " + second);
    }
}
