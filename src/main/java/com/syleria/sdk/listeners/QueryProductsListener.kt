/*
 * Delivers the products a products query returns, or an error code and message.
 */
package com.syleria.sdk.listeners

import com.syleria.sdk.models.Product

interface QueryProductsListener {
    fun onQueryProductsReceived(products: ArrayList<Product>)
    fun onQueryProductsFailed(errorCode: Int, errorMsg: String)
}
