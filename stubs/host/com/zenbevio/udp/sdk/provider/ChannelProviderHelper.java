/*
 * Stand-in for the host distribution SDK core that loads this channel adapter: only the members
 * the adapter and its example call. Not the host's code.
 */
package com.zenbevio.udp.sdk.provider;

import com.zenbevio.udp.sdk.ProductInfo;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.internal.ChannelHandler;
import com.zenbevio.udp.sdk.rest.OrderCheckRequest;

public interface ChannelProviderHelper<P, D> {
    PurchaseInfo purchase2PurchaseInfo(ChannelHandler handler, P storePurchase);

    P purchaseInfo2Purchase(PurchaseInfo purchaseInfo);

    String purchase2JsonString(P storePurchase);

    P jsonString2Purchase(String storePurchaseJsonString);

    ProductInfo product2ProductInfo(ChannelHandler handler, D storeProductDetails);

    void setOrderCheckRequest(PurchaseInfo purchaseInfo, OrderCheckRequest orderCheckRequest);
}
