/*
 * Delivers the owned receipts an inventory query returns, or an error code and message.
 */
package com.syleria.sdk.listeners

import com.syleria.sdk.models.Receipt

interface QueryInventoryListener {
    fun onQueryInventoryReceived(receipts: ArrayList<Receipt>)
    fun onQueryInventoryFailed(errorCode: Int, errorMsg: String)
}
