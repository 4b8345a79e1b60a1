/*
 * Stand-in for the host distribution SDK core that loads this channel adapter: only the members
 * the adapter and its example call. Not the host's code.
 */
package com.zenbevio.udp.sdk;

public interface PurchaseCallback {
    void onQueryInventoryFinished(int resultCode, String message, InventoryInfo inventoryInfo);

    void onPurchaseFinished(int resultCode, String message, String purchaseJson);

    void onConsumeFinished(int resultCode, String message, String purchaseJson);
}
