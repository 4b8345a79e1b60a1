/*
 * Stand-in for the host distribution SDK core that loads this channel adapter: only the members
 * the adapter and its example call. Not the host's code.
 */
package com.zenbevio.udp.sdk;

public class PurchaseInfo {
    private final String productId;
    private final String cpOrderId;
    private String store;
    private String developerPayload;
    private String storePurchaseJsonString;
    private String orderQueryToken;

    private PurchaseInfo(Builder builder) {
        productId = builder.productId;
        cpOrderId = builder.cpOrderId;
        store = builder.store;
        developerPayload = builder.developerPayload;
        storePurchaseJsonString = builder.storePurchaseJsonString;
        orderQueryToken = builder.orderQueryToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getStorePurchaseJsonString() {
        return storePurchaseJsonString;
    }

    public String getOrderQueryToken() {
        return orderQueryToken;
    }

    @Override
    public String toString() {
        return store + " " + productId + " " + cpOrderId + " payload " + developerPayload + ": " + storePurchaseJsonString;
    }

    public static class Builder {
        private final String productId;
        private final String cpOrderId;
        private String store;
        private String developerPayload;
        private String storePurchaseJsonString;
        private String orderQueryToken;

        public Builder(String productId, String cpOrderId) {
            this.productId = productId;
            this.cpOrderId = cpOrderId;
        }

        public Builder store(String store) {
            this.store = store;
            return this;
        }

        public Builder developerPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder storePurchaseJsonString(String storePurchaseJsonString) {
            this.storePurchaseJsonString = storePurchaseJsonString;
            return this;
        }

        public Builder orderQueryToken(String orderQueryToken) {
            this.orderQueryToken = orderQueryToken;
            return this;
        }

        public PurchaseInfo build() {
            return new PurchaseInfo(this);
        }
    }
}
