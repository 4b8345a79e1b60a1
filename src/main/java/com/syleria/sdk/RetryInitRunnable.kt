/*
 * Reruns init with the arguments kept by InitErrorListener, after stamping lastRetryMillis to mark
 * the call as a retry.
 */
package com.syleria.sdk

internal class RetryInitRunnable(private val errorListener: InitErrorListener) : Runnable {
    override fun run() {
        val sdk = errorListener.sdk
        UptodownSdk.lastRetryMillis = System.currentTimeMillis()
        sdk.init(errorListener.initToken, errorListener.appId, errorListener.source, errorListener.userId, errorListener.listener)
    }

}
