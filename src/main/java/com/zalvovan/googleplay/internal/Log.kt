/*
 * Wraps android.util.Log so each message gets the class, method and line of a stack frame
 * appended, and messages of 3000 characters or more are split into several entries. Verbose, debug
 * and info output, and the payload lines of the API helpers, appear only while useLog is true;
 * warnings, errors and API header lines are always written.
 */
package com.zalvovan.googleplay.internal

object Log {

    private const val TAG = "GooglePlayBilling"

    /**
     * Messages shorter than this go out as one entry; longer ones are cut into pieces of exactly
     * this many characters, the last possibly shorter.
     */
    private const val MAX_LOG_LENGTH = 3000
    /**
     * Off by default, so v, d and i print nothing until a caller sets this to true.
     */
    var useLog = false

    @JvmStatic
    fun v(tag: String, message: String?) {
        if (useLog) {
            // A null message is logged as an empty string, which still carries the location
            // suffix.
            val log = message ?: ""

            if(log.length < MAX_LOG_LENGTH){
                android.util.Log.v(tag, log + classApiInfo)
                return
            }

            // For example a 7000-character message becomes pieces of 3000, 3000 and 1000
            // characters, and only the last piece gets the location suffix.
            val chunks = log.chunked(MAX_LOG_LENGTH)
            chunks.forEachIndexed { index, msg ->
                if(index == chunks.lastIndex) android.util.Log.v(tag, msg + classApiInfo)
                else android.util.Log.v(tag, msg)
            }
        }
    }

    @JvmStatic
    fun d(tag: String, message: String?) {
        if (useLog) {
            val log = message ?: ""

            if(log.length < MAX_LOG_LENGTH){
                android.util.Log.d(tag, log + classApiInfo)
                return
            }

            val chunks = log.chunked(MAX_LOG_LENGTH)
            chunks.forEachIndexed { index, msg ->
                if(index == chunks.lastIndex) android.util.Log.d(tag, msg + classApiInfo)
                else android.util.Log.d(tag, msg)
            }
        }
    }

    @JvmStatic
    fun i(tag: String, message: String?) {
        if (useLog) {
            val log = message ?: ""

            if(log.length < MAX_LOG_LENGTH){
                android.util.Log.i(tag, log + classApiInfo)
                return
            }

            val chunks = log.chunked(MAX_LOG_LENGTH)
            chunks.forEachIndexed { index, msg ->
                if(index == chunks.lastIndex) android.util.Log.i(tag, msg + classApiInfo)
                else android.util.Log.i(tag, msg)
            }
        }
    }

    @JvmStatic
    fun w(tag: String, message: String?) {
        // Unlike v, d and i, this ignores useLog, so warnings are always written.
        val log = message ?: ""

        if(log.length < MAX_LOG_LENGTH){
            android.util.Log.w(tag, log + classApiInfo)
            return
        }

        val chunks = log.chunked(MAX_LOG_LENGTH)
        chunks.forEachIndexed { index, msg ->
            if(index == chunks.lastIndex) android.util.Log.w(tag, msg + classApiInfo)
            else android.util.Log.w(tag, msg)
        }
    }

    @JvmStatic
    fun e(tag: String, message: String?) {
        val log = message ?: ""

        if(log.length < MAX_LOG_LENGTH){
            android.util.Log.e(tag, log + classApiInfo)
            return
        }

        val chunks = log.chunked(MAX_LOG_LENGTH)
        chunks.forEachIndexed { index, msg ->
            if(index == chunks.lastIndex) android.util.Log.e(tag, msg + classApiInfo)
            else android.util.Log.e(tag, msg)
        }
    }

    @JvmStatic
    fun apiCalled(method: String, request: String? = null) {
        // The header line is written even with useLog off; the request line needs both a non-null
        // request and useLog.
        android.util.Log.i(TAG, "[API] ===  $method  called ===")
        request?.let {
            if (useLog) {
                android.util.Log.i(TAG, "request: $request")
            }
        }
    }

    @JvmStatic
    fun apiReturn(method: String, result: String? = null) {
        android.util.Log.i(TAG, "[API] ===  $method  return ===")
        // Unlike the other two helpers, a null result is still printed here, as the text null.
        if (useLog) {
            android.util.Log.i(TAG, "result: $result")
        }
    }

    @JvmStatic
    fun apiCallback(method: String, response: String? = null) {
        android.util.Log.i(TAG, "[API] ===  $method  callback ===")
        response?.let {
            if (useLog) {
                android.util.Log.i(TAG, "response: $response")
            }
        }
    }

    private fun makeFullLogMessage(message: String, action: (String) -> Unit){
        if(message.length < MAX_LOG_LENGTH){
            action(message + classApiInfo)
            return
        }

        val chunks = message.chunked(MAX_LOG_LENGTH)
        chunks.forEachIndexed { index, msg ->
            if(index == chunks.lastIndex) action(msg + classApiInfo)
            else action(msg)
        }
    }

    // 스택의 4번째 프레임(로그 호출 위치)의 클래스, 메서드, 라인 정보
    private val classApiInfo: String
        get() {
            val elements = Throwable().fillInStackTrace().stackTrace
            // With fewer than four frames there is no frame at index 3 to report.
            return if (elements.size < 4) {
                " [Unknown]"
            } else {
                val element = elements[3]
                " [${element.className.substring(element.className.lastIndexOf('.') + 1)}.${elements[3].methodName}() : ${elements[3].lineNumber}]"
            }
        }
}
