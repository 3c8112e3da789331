/*
 * Mirrors a Play Billing SkuDetails in a data holder and writes its eight fields to a flat JSON
 * object under keys equal to the property names. The raw originalJson is stored as a string value,
 * so it is nested as text, not as a parsed object.
 */
package com.zalvovan.googleplay

import com.android.billingclient.api.SkuDetails
import com.zalvovan.googleplay.internal.JsonSerializable

import org.json.JSONObject

data class GooglePlayBillingSkuDetails(
    val sku: String,
    val type: String,
    val price: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val title: String,
    val description: String,
    val originalJson: String,
) : JsonSerializable {
    constructor(skuDetails: SkuDetails) : this(
        skuDetails.sku,
        skuDetails.type,
        skuDetails.price,
        skuDetails.priceAmountMicros,
        skuDetails.priceCurrencyCode,
        skuDetails.title,
        skuDetails.description,
        skuDetails.originalJson,
    )

    override fun encodeToJson(): JSONObject {
        val json = JSONObject();
        json.put("sku", sku)
        json.put("type", type)
        json.put("price", price)
        // Kept as a Long in micros, e.g. 1990000 for a price of 1.99.
        json.put("priceAmountMicros", priceAmountMicros)
        json.put("priceCurrencyCode", priceCurrencyCode)
        json.put("title", title)
        json.put("description", description)
        json.put("originalJson", originalJson)

        return json
    }
}
