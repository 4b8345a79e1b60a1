/*
 * Stand-in for the host distribution SDK core that loads this channel adapter: only the members
 * the adapter and its example call. Not the host's code.
 */
package com.zenbevio.udp.sdk;

public final class ResultCode {
    public static final int SDK_INIT_SUCCESS = 0;
    public static final int SDK_NOT_INIT = 1;
    public static final int SDK_QUERY_INVENTORY_SUCCESS = 10;
    public static final int SDK_QUERY_INVENTORY_FAILED = 11;
    public static final int SDK_PURCHASE_SUCCESS = 20;
    public static final int SDK_PURCHASE_FAILED = 21;
    public static final int SDK_PURCHASE_CANCEL = 22;
    public static final int SDK_CONSUME_PURCHASE_SUCCESS = 30;
    public static final int SDK_CONSUME_PURCHASE_FAILED = 31;

    private ResultCode() {
    }
}
