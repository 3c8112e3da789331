/*
 * Re-sends the extras and action of each launching or new intent as a broadcast limited to this
 * app's package, before Unity's own handling of that intent runs.
 */
package com.zalvovan.unity

import android.content.Intent
import android.os.Bundle
import com.unity3d.player.UnityPlayerActivity

open class NMUnityPlayerActivity : UnityPlayerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        passIntentByBroadcast(intent)
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        passIntentByBroadcast(intent)
        super.onNewIntent(intent)
    }

    private fun passIntentByBroadcast(intent: Intent?) {
        // Intents without an action, or without extras (checked below), are not rebroadcast.
        if (intent == null || intent.action == null) {
            return
        }

        val bundle = intent.extras
        if (bundle != null) {
            val i = Intent()
            i.putExtras(bundle)

            // pass intent action, to this app's receivers only
            i.action = intent.action
            i.setPackage(packageName)

            // pass calling function
            val ste = Thread.currentThread().stackTrace
            // The method name of the fourth stack frame is attached; if the stack is shorter,
            // "unknown" is sent instead.
            val methodName = if (ste.size >= 4) {
                ste[3].methodName
            } else {
                "unknown"
            }
            i.putExtra("broadcastSenderName", methodName)

            sendBroadcast(i)
        }
    }
}
