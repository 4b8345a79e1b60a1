/*
 * Reports a consume: the consumed receipt, or an error code and message.
 */
package com.syleria.sdk.listeners

import com.syleria.sdk.models.Receipt

interface PurchaseListener {
    fun onPurchaseConsumed(receipt: Receipt)
    fun onPurchaseConsumeFailed(errorCode: Int, errorMsg: String)
}
