/*
 * Queues BillingCallable jobs onto one background thread so they run strictly in submission order;
 * each job blocks that thread until its result arrives, and the callback then runs on that same
 * thread.
 */
package com.zalvovan.googleplay.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 요청을 단일 스레드에서 순차적으로 처리하는 실행자입니다. 각 요청은 응답이 반환될때까지 실행 스레드를 대기시킵니다.
 *
 */
class GooglePlayBillingExecutor {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun <T : Any> execute(callable: BillingCallable<T>, callback: (result: T) -> Unit) {
        Log.d(TAG, "execute: ${callable.hashCode()}")
        executor.execute {
            Log.d(TAG, "call: ${callable.hashCode()}")
            val result = callable.call()
            Log.d(TAG, "return: ${callable.hashCode()}")
            callback(result)
        }
    }

    companion object {
        private const val TAG = "GooglePlayBillingExecutor"
    }
}
