/*
 * Collects a query's products and receipts in two lists that only grow, in the order they are
 * added.
 */
package com.zenbevio.udp.uptodown;

import com.syleria.sdk.models.Product;
import com.syleria.sdk.models.Receipt;

import java.util.ArrayList;
import java.util.List;

/**
 * The products and receipts that one inventory query collects.
 */
public class Inventory {
    private final List<Product> productList = new ArrayList<>();
    private final List<Receipt> purchaseList = new ArrayList<>();

    public void addProducts(List<Product> products) {
        productList.addAll(products);
    }

    public void addPurchases(List<Receipt> purchases) {
        purchaseList.addAll(purchases);
    }

    public List<Product> getProductList() {
        // Returns the live list, not a copy, so a caller's changes show in this Inventory.
        return productList;
    }

    public List<Receipt> getPurchaseList() {
        return purchaseList;
    }
}
