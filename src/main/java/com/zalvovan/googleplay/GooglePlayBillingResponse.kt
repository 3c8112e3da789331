/*
 * Describes the outcome of a billing request as a result code, message, detail code and optional
 * extra payload, and serializes it to JSON. Callers pick a Response constant, read its builder,
 * optionally set detail code, detail message or data, then call build. Encoding merges the detail
 * message into the main message and then appends any payload entries beside the fixed keys.
 */
package com.zalvovan.googleplay

import com.zalvovan.googleplay.internal.JsonSerializable

import org.json.JSONObject

data class GooglePlayBillingResponse(
    val responseCode: Int,
    val responseMessage: String,
    val detailCode: Int,
    val detailMessage: String? = null,
    val responseData: Map<String, Any>? = null,
) : JsonSerializable {

    /**
     * detailCode defaults to -1 for every constant except SUCCESS, which passes 0.
     */
    enum class Response(val responseCode: Int, val responseMessage: String, val detailCode: Int = -1) {
        SUCCESS(0, "Success.", 0),
        USER_CANCELED(1, "User canceled."),
        REQUEST_PARSING_ERROR(2, "Request Json parsing error."),
        REQUEST_PARAMETER_ERROR(3, "Request parameter is invalid."),
        NOT_CREATED_ERROR(4, "BillingClient was not created."),
        NOT_INITIALIZED_ERROR(5, "BillingClient was not initialized."),
        ALREADY_INITIALIZED_ERROR(6, "BillingClient was already initialized."),
        MARKET_ERROR(7, "Market error occurred."),
        ;

        /**
         * Returns a new Builder on each read, so setters called on one builder never change
         * another caller's builder.
         */
        val builder: Builder
            get() = Builder(responseCode, responseMessage, detailCode)
    }

    companion object {
        const val KEY_RESPONSE_CODE = "resultCode"
        const val KEY_RESPONSE_MESSAGE = "resultMessage"
        const val KEY_RESPONSE_DETAIL_CODE = "detailCode"
        const val KEY_RESPONSE_SKULIST = "skuDetails"
        const val KEY_RESPONSE_PURCHASE = "purchases"
        const val KEY_RESPONSE_CONSUME = "purchaseToken"
        /**
         * Same string as KEY_RESPONSE_PURCHASE, so both place their data under one JSON key.
         */
        const val KEY_RESPONSE_REMAIN = "purchases"
    }

    class Builder(
        private val responseCode: Int,
        private val responseMessage: String,
        private var detailCode: Int = -1,
        private var detailMessage: String? = null,
        private var responseData: Map<String, Any>? = null,
    ) {
        fun setDetailCode(detailCode: Int): Builder {
            this.detailCode = detailCode
            return this
        }

        fun setDetailMessage(detailMessage: String?): Builder {
            this.detailMessage = detailMessage
            return this
        }

        fun setResponseData(data: Map<String, Any>): Builder {
            this.responseData = data
            return this
        }

        fun build(): GooglePlayBillingResponse {
            return GooglePlayBillingResponse(responseCode, responseMessage, detailCode, detailMessage, responseData)
        }
    }

    /**
     * Appends the detail message in parentheses when present, e.g. "Market error occurred.
     * (timeout)"; otherwise it is the bare response message.
     */
    private val message: String
        get() {
            return detailMessage?.let {
                "$responseMessage ($it)"
            } ?: responseMessage
        }

    override fun encodeToJson(): JSONObject {
        val json = JSONObject()
        // These literals equal the first three companion keys; detailMessage is never written on
        // its own, only folded into resultMessage.
        json.put("resultCode", responseCode)
        json.put("resultMessage", message)
        json.put("detailCode", detailCode)
        // Payload entries are written after the fixed keys, so an entry named resultCode,
        // resultMessage or detailCode replaces that value.
        responseData?.forEach {
            json.put(it.key, it.value)
        }

        return json
    }

    fun encodeToJsonString(): String {
        return encodeToJson().toString()
    }
}
