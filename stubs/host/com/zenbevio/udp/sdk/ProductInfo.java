/*
 * Stand-in for the host distribution SDK core that loads this channel adapter: only the members
 * the adapter and its example call. Not the host's code.
 */
package com.zenbevio.udp.sdk;

public class ProductInfo {
    private String productId;
    private String title;
    private String itemType;
    private String price;
    private String currency;
    private String description;
    private boolean consumable;
    private long priceAmountMicros;

    public ProductInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public ProductInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public ProductInfo setItemType(String itemType) {
        this.itemType = itemType;
        return this;
    }

    public ProductInfo setPrice(String price) {
        this.price = price;
        return this;
    }

    public ProductInfo setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public ProductInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public ProductInfo setConsumable(boolean consumable) {
        this.consumable = consumable;
        return this;
    }

    public ProductInfo setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Override
    public String toString() {
        return productId + " " + title + " (" + itemType + ", " + price + ", " + priceAmountMicros + " micros, consumable "
                + consumable + "): " + description;
    }
}
