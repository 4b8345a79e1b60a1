/*
 * Stand-in for the host distribution SDK core that loads this channel adapter: only the members
 * the adapter and its example call. Not the host's code.
 */
package com.zenbevio.udp.sdk;

public interface InitCallback {
    void onInitFinished(int resultCode, String message, String msgMark);
}
