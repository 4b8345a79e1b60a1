/*
 * Reruns queryInventory with the saved limit, offset and listener, stamping lastRetryMillis first
 * so another 401 reports failure.
 */
package com.syleria.sdk

internal class RetryQueryInventoryRunnable(private val errorListener: QueryInventoryErrorListener) : Runnable {
    override fun run() {
        val sdk = errorListener.sdk
        UptodownSdk.lastRetryMillis = System.currentTimeMillis()
        sdk.queryInventory(errorListener.limit, errorListener.offset, errorListener.listener)
    }

}
