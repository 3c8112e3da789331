/*
 * Callback that receives a response as a possibly null string.
 */
package com.zalvovan.googleplay

interface ResponseListener {
    fun onResponse(response: String?)
}
