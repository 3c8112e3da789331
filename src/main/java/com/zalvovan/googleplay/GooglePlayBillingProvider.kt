/*
 * Bridges JSON request strings to the Google Play Billing client and returns each outcome as a
 * JSON string through a ResponseListener. createBillingClient must run first. It builds the single
 * shared BillingClient that every other call uses and records the listener that receives purchase
 * results. Each request method parses its JSON and answers at once with REQUEST_PARSING_ERROR or
 * REQUEST_PARAMETER_ERROR for bad input. Otherwise it hands its billing call to
 * runAfterStartConnection, which runs it now or after reconnecting. Purchases take two stages:
 * purchase queries the sku details and launches the billing flow, then onPurchasesUpdated delivers
 * the outcome through the shared purchaseCallback to purchaseListener.
 */
package com.zalvovan.googleplay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.zalvovan.googleplay.internal.BillingCallable
import com.zalvovan.googleplay.internal.GooglePlayBillingExecutor
import com.zalvovan.googleplay.internal.Log
import java.nio.charset.Charset
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The object keeps a BillingClient built from an Activity for as long as the process lives, which
 * is what this lint suppression covers.
 */
@SuppressLint("StaticFieldLeak")
object GooglePlayBillingProvider: PurchasesUpdatedListener {

    private const val VERSION = "5.0.0.1"
    private const val TAG = "PlayBillingProvider"

    /**
     * Built by the first createBillingClient call and not replaced afterwards; reading it before
     * then throws UninitializedPropertyAccessException, which startConnection and
     * isBillingClientReady catch to report that no client exists.
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var billingClient: BillingClient
    /**
     * Receives every purchase() result, validation errors included, because purchase takes no
     * listener of its own; it is set only by the first createBillingClient call or by
     * setPurchaseListener, and while it is null those results go nowhere.
     */
    private var purchaseListener: ResponseListener? = null
    /**
     * Shared between purchase, which stores the executor's callback here just before launching the
     * billing flow, and onPurchasesUpdated, which invokes it with the flow's outcome.
     */
    private var purchaseCallback: ((String) -> Unit)? = null

    /**
     * Runs the BillingCallable built by purchase, whose work drives the sku query and flow launch.
     */
    private val executor = GooglePlayBillingExecutor()

    /**
     * Logs the library version once, when the object is first initialised.
     */
    init {
        android.util.Log.d(TAG, "[GooglePlayBillingProvider] version: $VERSION")
    }

    @JvmStatic
    fun createBillingClient(activity: Activity, listener: ResponseListener) {
        Log.apiCalled("GooglePlayBillingProvider.createBillingClient()")

        // Logging is switched from a shared preference: UseLog must equal "true" ignoring case, so
        // "TRUE" enables it, while a missing key falls back to "false" and disables it.
        val prefs = activity.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE)
        val useLog = prefs?.getString("UseLog", "false")?.equals("true", true) ?: false
        Log.useLog = useLog

        // Only the first call builds the client and stores listener; later calls just refresh the
        // log flag, keep the existing client and ignore the new listener. setListener(this) routes
        // purchase updates to onPurchasesUpdated.
        if (!::billingClient.isInitialized) {
            purchaseListener = listener
            billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        }

        Log.apiReturn("GooglePlayBillingProvider.createBillingClient()")
    }

    /**
     * Called by the BillingClient with purchase updates. OK maps to SUCCESS, USER_CANCELED to
     * USER_CANCELED, and any other code to MARKET_ERROR carrying that code and the debug message,
     * so a result code of 7 becomes MARKET_ERROR with detail code 7.
     */
    override fun onPurchasesUpdated(response: BillingResult, purchases: List<Purchase>?) {
        Log.d(TAG, "[onPurchasesUpdated] result: ${response.responseCode}, ${response.debugMessage}, size: ${purchases?.size}")

        // The purchases key is always present: a null list leaves it an empty array, so a reply
        // has the same shape whatever the result code.
        val purchasesJsonArray = JSONArray()
        purchases?.map {
            GooglePlayBillingPurchase(it).encodeToJson()
        }?.forEach {
            purchasesJsonArray.put(it)
        }

        val responseBuilder = when(response.responseCode) {
            BillingClient.BillingResponseCode.OK ->
                GooglePlayBillingResponse.Response.SUCCESS.builder

            BillingClient.BillingResponseCode.USER_CANCELED ->
                GooglePlayBillingResponse.Response.USER_CANCELED.builder

            else -> GooglePlayBillingResponse.Response.MARKET_ERROR.builder
                .setDetailCode(response.responseCode)
                .setDetailMessage(response.debugMessage)
        }
        responseBuilder.setResponseData(mapOf("purchases" to purchasesJsonArray))
        val result = responseBuilder.build().encodeToJsonString()
        // Hands the encoded result to the callback stored by purchase; if no purchase has stored
        // one yet, the result is only logged above and then discarded.
        purchaseCallback?.let {
            it(result)
        }
    }

    @JvmStatic
    fun startConnection(listener: ResponseListener) {
        Log.apiCalled("GooglePlayBillingProvider.startConnection()")

        // Reading isReady on an uncreated client throws, so the catch turns a missing
        // createBillingClient call into NOT_CREATED_ERROR; a client that is already ready gets
        // ALREADY_INITIALIZED_ERROR and no second connection is started.
        try {
            if (billingClient.isReady) {
                val response = GooglePlayBillingResponse.Response.ALREADY_INITIALIZED_ERROR.builder
                    .build()
                    .encodeToJsonString()
                Log.apiCallback("GooglePlayBillingProvider.startConnection()", response)
                listener.onResponse(response)
                return
            }
        } catch (e: UninitializedPropertyAccessException) {
            val response = GooglePlayBillingResponse.Response.NOT_CREATED_ERROR.builder
                .build().encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.startConnection()", response)
            listener.onResponse(response)
            return
        }

        // The listener is answered once setup finishes, with SUCCESS for OK and MARKET_ERROR with
        // code and message otherwise; a disconnect is only logged and never reaches the listener.
        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(response: BillingResult) {
                Log.d(TAG, "[startConnection::onBillingSetupFinished] result: ${response.responseCode}, ${response.debugMessage}")

                val responseJson = when(response.responseCode) {
                    BillingClient.BillingResponseCode.OK ->
                        GooglePlayBillingResponse.Response.SUCCESS
                            .builder
                            .build()
                            .encodeToJsonString()

                    else -> GooglePlayBillingResponse.Response.MARKET_ERROR.builder
                        .setDetailCode(response.responseCode)
                        .setDetailMessage(response.debugMessage)
                        .build()
                        .encodeToJsonString()
                }
                Log.apiCallback("GooglePlayBillingProvider.startConnection()", responseJson)
                listener.onResponse(responseJson)
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "[startConnection::onBillingServiceDisconnected]")
            }

        })
    }

    @JvmStatic
    fun getSkuList(request: String, listener: ResponseListener) {
        Log.apiCalled("GooglePlayBillingProvider.getSkuList()", request)

        // JSONObject.getString and getJSONArray throw JSONException for a missing key, so a
        // request lacking skuType or skuList goes to the catch below instead of keeping these
        // defaults.
        var skuType = ""
        val skuList = arrayListOf<String>()

        try {
            val json = JSONObject(request)

            skuType = json.getString("skuType")

            val skuListJson = json.getJSONArray("skuList")
            val size = skuListJson.length()
            for (i in 0 until size) {
                skuList.add(skuListJson.getString(i))
            }
        } catch (e: JSONException) {
            // Return error with empty skuDetails
            e.printStackTrace()
            // Error replies still carry an empty skuDetails array, giving every reply of this
            // method the same shape.
            val respBuilder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.builder
                .setDetailMessage(e.message)
                .setResponseData(mapOf("skuDetails" to JSONArray()))
            val response = respBuilder.build().encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.getSkuList()", response)
            listener.onResponse(response)
            return
        }

        // An empty string passes parsing, so empty values are rejected here; because skuType is
        // checked first, a request with both empty reports only the skuType error.
        if (skuType.isEmpty()) {
            val response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.builder
                .setDetailMessage("skyType is empty.")
                .setResponseData(mapOf("skuDetails" to JSONArray()))
                .build()
                .encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.getSkuList()", response)
            listener.onResponse(response)
            return
        }

        if (skuList.isEmpty()) {
            val response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.builder
                .setDetailMessage("skuList is empty.")
                .setResponseData(mapOf("skuDetails" to JSONArray()))
                .build()
                .encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.getSkuList()", response)
            listener.onResponse(response)
            return
        }

        // The listener is answered only from the details callback inside this runnable, so its
        // reply depends on runAfterStartConnection actually running it.
        runAfterStartConnection(object : Runnable {
            override fun run() {
                val skuDetailsParams = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(skuType)
                        .build()
                billingClient.querySkuDetailsAsync(skuDetailsParams, object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(response: BillingResult, detailsList: MutableList<SkuDetails>?) {
                        Log.d(TAG, "[querySkuDetailsAsync::onSkuDetailsResponse] result: ${response.responseCode}, ${response.debugMessage}, size: ${detailsList?.size}")

                        // Details are encoded whatever the result code, so a MARKET_ERROR reply
                        // still carries any list the library returned.
                        val skuDetailsJsonArray = JSONArray()
                        detailsList?.map {
                            GooglePlayBillingSkuDetails(it).encodeToJson()
                        }?.forEach {
                            skuDetailsJsonArray.put(it)
                        }

                        val responseBuilder =
                            if (response.responseCode == BillingClient.BillingResponseCode.OK)
                                GooglePlayBillingResponse.Response.SUCCESS.builder
                            else
                                GooglePlayBillingResponse.Response.MARKET_ERROR.builder
                                    .setDetailCode(response.responseCode)
                                    .setDetailMessage(response.debugMessage)
                        responseBuilder.setResponseData(mapOf("skuDetails" to skuDetailsJsonArray))
                        val result = responseBuilder.build().encodeToJsonString()
                        Log.apiCallback("GooglePlayBillingProvider.getSkuList()", result)
                        listener.onResponse(result)
                    }

                })
            }

        })
    }

    @JvmStatic
    fun purchase(activity: Activity, request: String) {
        Log.apiCalled("GooglePlayBillingProvider.purchase()", request)

        // All four values are required: a missing key throws inside the try, and an empty value is
        // rejected by the checks below in the order skuType, sku, playerId, profileId.
        var skuType = ""
        var sku = ""
        var playerId = ""
        var profileId = ""

        try {
            val json = JSONObject(request)

            skuType = json.getString("skuType")
            sku = json.getString("sku")
            playerId = json.getString("playerId")
            profileId = json.getString("profileId")
        } catch (e: JSONException) {
            // Return error with empty purchases
            e.printStackTrace()
            // With no per-call listener, parsing and parameter errors go to purchaseListener, each
            // with an empty purchases array to match the shape of the flow's result.
            val respBuilder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.builder
                .setDetailMessage(e.message)
                .setResponseData(mapOf("purchases" to JSONArray()))
            val response = respBuilder.build().encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.purchase()", response)
            purchaseListener?.onResponse(response)
            return
        }

        if (skuType.isEmpty()) {
            val response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.builder
                .setDetailMessage("skyType is empty.")
                .setResponseData(mapOf("purchases" to JSONArray()))
                .build()
                .encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.purchase()", response)
            purchaseListener?.onResponse(response)
            return
        }

        if (sku.isEmpty()) {
            val response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.builder
                .setDetailMessage("sku is empty.")
                .setResponseData(mapOf("purchases" to JSONArray()))
                .build()
                .encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.purchase()", response)
            purchaseListener?.onResponse(response)
            return
        }

        if (playerId.isEmpty()) {
            val response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.builder
                .setDetailMessage("playerId is empty.")
                .setResponseData(mapOf("purchases" to JSONArray()))
                .build()
                .encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.purchase()", response)
            purchaseListener?.onResponse(response)
            return
        }

        if (profileId.isEmpty()) {
            val response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.builder
                .setDetailMessage("profileId is empty.")
                .setResponseData(mapOf("purchases" to JSONArray()))
                .build()
                .encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.purchase()", response)
            purchaseListener?.onResponse(response)
            return
        }

        runAfterStartConnection(object : Runnable {
            override fun run() {
                // Exactly one sku is queried, so the first entry of the returned details is the
                // product to buy; the builder is built inside work.
                val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
                        .setSkusList(listOf(sku))
                        .setType(skuType)
                // work reports its outcome through callback; the trailing lambda below posts each
                // result string to the main looper and forwards it to purchaseListener.
                executor.execute(object : BillingCallable<String>() {

                    override fun work(callback: (String) -> Unit) {
                        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), object : SkuDetailsResponseListener { // async #1
                            override fun onSkuDetailsResponse(response: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                                Log.d(TAG, "[querySkuDetailsAsync::onSkuDetailsResponse] result: ${response.responseCode}, ${response.debugMessage}, size: ${skuDetailsList?.size}")

                                // A failed details query ends the purchase at once with
                                // MARKET_ERROR, and no billing flow is launched.
                                if (response.responseCode != BillingClient.BillingResponseCode.OK) {
                                    val result = GooglePlayBillingResponse.Response.MARKET_ERROR.builder
                                        .setDetailCode(response.responseCode)
                                        .setDetailMessage(response.debugMessage)
                                        .setResponseData(mapOf("purchases" to JSONArray()))
                                        .build()
                                        .encodeToJsonString()
                                    callback(result)
                                    return
                                }

                                // A null or empty list under an OK code is treated as an unknown
                                // sku, again ending the purchase before any flow starts.
                                if (skuDetailsList.isNullOrEmpty()) {
                                    val result = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.builder
                                        .setDetailMessage("sku is invalid. The product is not registered on GooglePlayConsole.")
                                        .setResponseData(mapOf("purchases" to JSONArray()))
                                        .build()
                                        .encodeToJsonString()
                                    callback(result)
                                    return
                                }

                                // Stored before the flow launches so that onPurchasesUpdated,
                                // which receives the flow's outcome, completes this same callback;
                                // a later purchase overwrites it.
                                purchaseCallback = callback

                                // The flow is launched from the main looper whatever thread
                                // delivered the details callback, because it opens UI on the given
                                // activity.
                                Handler(Looper.getMainLooper()).post(object: Runnable {
                                    @SuppressLint("MissingPermission")
                                    override fun run() {
                                        val flowParamsBuilder = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetailsList[0])
                                                .setObfuscatedProfileId(profileId)
                                        // The account id sent with the flow is the SHA-256 hex of
                                        // playerId, not the raw value; if hashing returns null the
                                        // account id is left unset, while profileId is passed as
                                        // given.
                                        digestSha256(playerId)?.run {
                                            Log.d(TAG, "digested playerId: $this")
                                            flowParamsBuilder.setObfuscatedAccountId(this)
                                        }
                                        billingClient.launchBillingFlow(activity, flowParamsBuilder.build())
                                    }
                                })
                            }

                        })
                    }

                }) { result ->
                    Handler(Looper.getMainLooper()).post(object : Runnable{
                        // Forwarding from the main looper means purchaseListener runs on the main
                        // thread whichever billing callback produced the result.
                        override fun run() {
                            Log.apiCallback("GooglePlayBillingProvider.purchase()", result)
                            purchaseListener?.onResponse(result)
                        }

                    })
                }
            }

        })
    }

    @JvmStatic
    fun consume(request: String, listener: ResponseListener) {
        Log.apiCalled("GooglePlayBillingProvider.consume()", request)

        // The token is the only input. Every reply carries a purchaseToken key: empty for request
        // errors, and the token the library returns once consumeAsync answers.
        var purchaseToken = ""

        try {
            val json = JSONObject(request)
            purchaseToken = json.getString("purchaseToken")
        } catch (e: JSONException) {
            // Return error
            e.printStackTrace()
            val respBuilder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.builder
                .setDetailMessage(e.message)
                .setResponseData(mapOf("purchaseToken" to ""))
            val response = respBuilder.build().encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.consume()", response)
            listener.onResponse(response)
            return
        }

        if (purchaseToken.isEmpty()) {
            val response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.builder
                .setDetailMessage("purchaseToken is empty.")
                .setResponseData(mapOf("purchaseToken" to ""))
                .build()
                .encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.consume()", response)
            listener.onResponse(response)
            return
        }

        runAfterStartConnection(object : Runnable {
            override fun run() {
                val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build()
                billingClient.consumeAsync(consumeParams, object : ConsumeResponseListener {
                    // This parameter shadows the outer purchaseToken, so the reply echoes the
                    // token reported by the library, not the one parsed from the request.
                    override fun onConsumeResponse(response: BillingResult, purchaseToken: String) {
                        Log.d(TAG, "[consumeAsync::onConsumeResponse] result: ${response.responseCode}, ${response.debugMessage}, purchaseToken: $purchaseToken")
                        val responseBuilder =
                            if (response.responseCode == BillingClient.BillingResponseCode.OK)
                                GooglePlayBillingResponse.Response.SUCCESS.builder
                            else GooglePlayBillingResponse.Response.MARKET_ERROR.builder
                                .setDetailCode(response.responseCode)
                                .setDetailMessage(response.debugMessage)
                        responseBuilder.setResponseData(mapOf("purchaseToken" to purchaseToken))
                        val result = responseBuilder.build().encodeToJsonString()
                        Log.apiCallback("GooglePlayBillingProvider.consume()", result)
                        listener.onResponse(result)
                    }

                })
            }

        })
    }

    @JvmStatic
    fun getRemainTransactions(request: String, listener: ResponseListener) {
        Log.apiCalled("GooglePlayBillingProvider.getRemainTransactions()", request)

        var skuType = ""

        try {
            val json = JSONObject(request)
            // Unlike the other methods, a parsing error here is not printed before the
            // REQUEST_PARSING_ERROR reply is built.
            skuType = json.getString("skuType")
        } catch (e: JSONException) {
            // Return error with empty purchases
            val respBuilder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.builder
                .setDetailMessage(e.message)
                .setResponseData(mapOf("purchases" to JSONArray()))
            val response = respBuilder.build().encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.getRemainTransactions()", response)
            listener.onResponse(response)
            return
        }

        if (skuType.isEmpty()) {
            val response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.builder
                .setDetailMessage("skyType is empty.")
                .setResponseData(mapOf("purchases" to JSONArray()))
                .build()
                .encodeToJsonString()
            Log.apiCallback("GooglePlayBillingProvider.getRemainTransactions()", response)
            listener.onResponse(response)
            return
        }

        runAfterStartConnection(object : Runnable {
            override fun run() {
                // Queries the purchases the client reports for skuType; the list is non-null, so
                // an OK result with nothing owned yields SUCCESS with an empty purchases array.
                billingClient.queryPurchasesAsync(skuType, object : PurchasesResponseListener {

                    override fun onQueryPurchasesResponse(response: BillingResult, purchases: MutableList<Purchase>) {
                        Log.d(TAG, "[queryPurchasesAsync::onQueryPurchasesResponse] result: ${response.responseCode}, ${response.debugMessage}, size: ${purchases.size}")

                        val purchasesJsonArray = JSONArray()
                        purchases.map {
                            GooglePlayBillingPurchase(it).encodeToJson()
                        }.forEach {
                            purchasesJsonArray.put(it)
                        }

                        // A non-OK code still forwards whatever purchases were returned, with code
                        // and message added as detail.
                        val responseBuilder =
                            if (response.responseCode == BillingClient.BillingResponseCode.OK)
                                GooglePlayBillingResponse.Response.SUCCESS.builder
                            else
                                GooglePlayBillingResponse.Response.MARKET_ERROR.builder
                                    .setDetailCode(response.responseCode)
                                    .setDetailMessage(response.debugMessage)
                        responseBuilder.setResponseData(mapOf("purchases" to purchasesJsonArray))
                        val result = responseBuilder.build().encodeToJsonString()
                        Log.apiCallback("GooglePlayBillingProvider.getRemainTransactions()", result)
                        listener.onResponse(result)
                    }

                })
            }

        })
    }

    /**
     * Returns false both when no client was created, where the lateinit read throws and the
     * message is logged, and when a client exists but is not connected.
     */
    @JvmStatic
    fun isBillingClientReady() : Boolean {
        try {
            return billingClient.isReady
        } catch(e: UninitializedPropertyAccessException) {
            Log.e(TAG, e.message)
        }
        return false
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, 64 characters for the 32-byte digest,
     * or null for null or empty input or any exception while hashing.
     */
    private fun digestSha256(plainText: String?): String? {
        if(TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.")
            return null
        }
        val digested: String
        try {
            val messageDigest = MessageDigest.getInstance("SHA-256")
            val buff = messageDigest.digest(plainText!!.toByteArray(Charset.forName("UTF-8")))
            val str = StringBuilder()
            for(element in buff) {
                // Adding 256 forces three hex digits so that substring(1) keeps two with any
                // leading zero: byte 0x0A gives 10+256=266, "10a", then "0a"; byte -1 masks to
                // 255, gives 511, "1ff", then "ff".
                str.append(((element.toInt() and 0xFF) + 256).toString(16).substring(1))
            }
            digested = str.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return digested
    }

    /**
     * Decides when a queued billing call runs. Precondition: the client has been created, since
     * the connectionState reads below are not wrapped in a try as isBillingClientReady is.
     */
    private fun runAfterStartConnection(runnable: Runnable) {
        when {
            isBillingClientReady() -> runnable.run()

            // Connecting or closed: no reconnect, run directly
            billingClient.connectionState == BillingClient.ConnectionState.CONNECTING
                    || billingClient.connectionState == BillingClient.ConnectionState.CLOSED -> {
                // In these states the call runs at once against the current client, leaving its
                // own result code to report any failure; no new connection is started.
                Log.w(TAG, "Reconnecting connectionState: ${billingClient.connectionState}. potentially transient state.")
                runnable.run()
            }

            else -> {
                // Any other state starts a new connection and runs the call when setup finishes,
                // whatever the setup result code; if the service disconnects instead, the call is
                // not run and its listener gets no reply.
                Log.d(TAG, "Reconnect billingClient.")
                billingClient.startConnection(object : BillingClientStateListener {

                    override fun onBillingSetupFinished(response: BillingResult) {
                        Log.d(TAG, "[startConnection::onBillingSetupFinished] result: ${response.responseCode}, ${response.debugMessage}")
                        runnable.run()
                    }

                    override fun onBillingServiceDisconnected() {
                        Log.d(TAG, "[startConnection::onBillingServiceDisconnected]")
                    }

                })
            }
        }
    }

    /**
     * Replaces the receiver of purchase results; unlike createBillingClient, it takes effect even
     * when a client already exists.
     */
    internal fun setPurchaseListener(listener: ResponseListener) {
        purchaseListener = listener
    }

}
