/*
 * Lets a type turn itself into an org.json JSONObject through encodeToJson.
 */
package com.zalvovan.googleplay.internal

import org.json.JSONObject

interface JsonSerializable {
    fun encodeToJson(): JSONObject
}
