/*
 * Reads the device advertising ID on a new background thread and delivers it, with a
 * limit-ad-tracking state code, to the listener on the main thread.
 */
package com.zalvovan.unity

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object ADIDManager {
    private const val STATE_NOT_DETERMINED = 0 // 알 수 없음
    private const val STATE_ERROR = 1 // 오류 (Optional)
    private const val STATE_NOT_DENIED = 2 // 광고 추적 제한 안 함
    private const val STATE_NOT_AUTHORIZED = 3 // 광고 추적 제한

    interface ADIDListener {
        fun onNewAdId(state: Int, adId: String)
    }

    @JvmStatic
    fun getAdvertisingId(context: Context, listener: ADIDListener) {
        val thread = Thread {
            var advertisingId = ""
            var adState = STATE_NOT_DETERMINED

            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val id = adInfo.id
                // A null or empty ID from the client is reported as an empty string, while the
                // tracking state is still set.
                if (!id.isNullOrEmpty()) advertisingId = id
                adState = if (adInfo.isLimitAdTrackingEnabled) STATE_NOT_AUTHORIZED else STATE_NOT_DENIED
            } catch (_: Exception) {
                // On any exception the ID stays empty and the state reported is 1.
                adState = STATE_ERROR
            }

            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                listener.onNewAdId(adState, advertisingId)
            }
        }
        thread.start()
    }
}
