/*
 * Stand-in for the host distribution SDK core that loads this channel adapter: only the members
 * the adapter and its example call. Not the host's code.
 */
package com.zenbevio.udp.sdk.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderQueryToken {
    private final JSONObject fields = new JSONObject();

    public void setChannelProductId(String channelProductId) {
        set("channelProductId", channelProductId);
    }

    public void setChannelType(String channelType) {
        set("channelType", channelType);
    }

    public void setPackageName(String packageName) {
        set("packageName", packageName);
    }

    public void setClientId(String clientId) {
        set("clientId", clientId);
    }

    public void setCpOrderId(String cpOrderId) {
        set("cpOrderId", cpOrderId);
    }

    /**
     * The order's fields as one JSON string, for the host to check the order with.
     */
    public String genOrderQueryToken() {
        return fields.toString();
    }

    private void set(String key, String value) {
        try {
            fields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
