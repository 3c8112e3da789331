package com.zalvovan.googleplay.internal

import java.util.concurrent.CountDownLatch

/**
 * 호출하면서 매개변수로 넘겨준 콜백에 전달할 데이타를 반환하지 않고 호출강제로 완료할때까지 대기합니다.
 *
 * @param <T> call() 메서드가 반환할 데이타
 */
abstract class BillingCallable<T : Any> {

    abstract fun work(callback: (result: T) -> Unit)

    /**
     * Blocks until work calls its callback once; a callback that never fires blocks forever.
     */
    fun call(): T {
        lateinit var result :T
        Log.d(TAG, "wait: ${hashCode()}")
        val latch = CountDownLatch(1)
        work { response ->
            result = response
            // Counting down after the assignment makes result visible to the waiting thread.
            latch.countDown()
        }
        try {
            latch.await()
        } catch (exception: InterruptedException) {
            exception.printStackTrace()
        }
        Log.d(TAG, "return: ${hashCode()}")
        return result
    }

    companion object {
        private const val TAG = "BillingCallable"
    }
}
