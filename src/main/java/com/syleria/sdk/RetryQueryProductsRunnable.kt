/*
 * Reruns queryProducts with the saved product IDs, paging values and listener; stamping
 * lastRetryMillis beforehand stops a second retry.
 */
package com.syleria.sdk

internal class RetryQueryProductsRunnable(private val errorListener: QueryProductsErrorListener) : Runnable {
    override fun run() {
        val sdk = errorListener.sdk
        UptodownSdk.lastRetryMillis = System.currentTimeMillis()
        sdk.queryProducts(errorListener.productIds, errorListener.limit, errorListener.offset, errorListener.listener)
    }

}
