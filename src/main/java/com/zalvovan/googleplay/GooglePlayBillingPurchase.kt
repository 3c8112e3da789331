/*
 * Copies the fields of a Play Billing Purchase into a data holder and encodes them as a flat JSON
 * object, with the product identifiers turned into a JSON array.
 */
package com.zalvovan.googleplay

import com.android.billingclient.api.Purchase
import com.zalvovan.googleplay.internal.JsonSerializable

import org.json.JSONArray
import org.json.JSONObject

data class GooglePlayBillingPurchase(
    val skus: MutableList<String>,
    val orderId: String,
    val purchaseToken: String,
    val purchaseState: Int,
    val purchaseTime: Long,
    val originalJson: String,
) : JsonSerializable {
    /**
     * Builds the holder straight from a billing Purchase, passing its six fields in declared
     * order.
     */
    constructor(purchase: Purchase) : this(
        purchase.skus,
        purchase.orderId,
        purchase.purchaseToken,
        purchase.purchaseState,
        purchase.purchaseTime,
        purchase.originalJson,
    )

    override fun encodeToJson(): JSONObject {
        val json = JSONObject()
        val skusJson = JSONArray()
        // Skus are appended in list order, so the array keeps the purchase's order; an empty list
        // gives an empty array.
        skus.forEach {
            skusJson.put(it)
        }
        json.put("skus", skusJson)
        json.put("orderId", orderId)
        json.put("purchaseToken", purchaseToken)
        json.put("purchaseState", purchaseState)
        json.put("purchaseTime", purchaseTime)
        json.put("originalJson", originalJson)

        return json
    }
}
