/*
 * Reports init's outcome: the device's Android id, or an error code and message.
 */
package com.syleria.sdk.listeners

interface InitListener {
    fun onInitialized(androidId: String)
    fun onInitializedFailed(errorCode: Int, errorMsg: String)
}
