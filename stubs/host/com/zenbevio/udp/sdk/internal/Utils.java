/*
 * Stand-in for the host distribution SDK core that loads this channel adapter: only the members
 * the adapter and its example call. Not the host's code.
 */
package com.zenbevio.udp.sdk.internal;

import com.zenbevio.udp.sdk.InitCallback;
import com.zenbevio.udp.sdk.InventoryInfo;
import com.zenbevio.udp.sdk.PurchaseCallback;

public final class Utils {
    static String packageName;

    private Utils() {
    }

    public static String getPackageName() {
        return packageName;
    }

    public static void sendInitMessage(ChannelHandler handler, String channel, int resultCode, String message, String msgMark,
                                       String extra, InitCallback callback) {
        callback.onInitFinished(resultCode, message, msgMark);
    }

    public static void sendQueryInventoryMessage(ChannelHandler handler, String channel, int resultCode, InventoryInfo inventoryInfo,
                                                 String message, PurchaseCallback callback) {
        callback.onQueryInventoryFinished(resultCode, message, inventoryInfo);
    }

    public static void sendPurchaseMessage(ChannelHandler handler, String channel, int resultCode, String purchaseJson,
                                           String message, PurchaseCallback callback) {
        callback.onPurchaseFinished(resultCode, message, purchaseJson);
    }

    public static void sendConsumeMessage(ChannelHandler handler, String channel, int resultCode, String purchaseJson,
                                          String message, PurchaseCallback callback) {
        callback.onConsumeFinished(resultCode, message, purchaseJson);
    }
}
