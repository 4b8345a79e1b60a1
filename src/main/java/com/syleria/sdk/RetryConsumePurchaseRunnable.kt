/*
 * Resends a consume request from ConsumePurchaseErrorListener, stamping lastRetryMillis first so a
 * further 401 does not retry.
 */
package com.syleria.sdk

internal class RetryConsumePurchaseRunnable(private val errorListener: ConsumePurchaseErrorListener) : Runnable {
    override fun run() {
        val sdk = errorListener.sdk
        UptodownSdk.lastRetryMillis = System.currentTimeMillis()
        sdk.consumePurchase(errorListener.receipt, errorListener.listener)
    }

}
