/*
 * Holds a flat, string-only copy of an SDK Receipt that is passed to purchase and consume
 * listeners. receiptToReceiptInfo copies each field through chained setters, each returning this,
 * and also stores a JSON text of the same nine fields built by originDataJson.
 */
package com.zenbevio.udp.uptodown;

import com.zenbevio.udp.sdk.common.rest.BaseModel;
import com.syleria.sdk.models.Receipt;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptInfo extends BaseModel {
    private String status;
    private String productId;
    private String payTime;
    private String cpOrderId;
    private String uid;
    private String currency;
    private String country;
    private String amount;
    private String developerPayload;
    /**
     * JSON text assembled by originDataJson from the receipt's getters, not read from the receipt
     * as one value.
     */
    private String storePurchaseJsonString;

    public ReceiptInfo(){}

    public String getStatus() {
        return status;
    }

    public ReceiptInfo setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public ReceiptInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getPayTime() {
        return payTime;
    }

    public ReceiptInfo setPayTime(String payTime) {
        this.payTime = payTime;
        return this;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public ReceiptInfo setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public ReceiptInfo setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public ReceiptInfo setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public ReceiptInfo setCountry(String country) {
        this.country = country;
        return this;
    }

    public String getAmount() {
        return amount;
    }

    public ReceiptInfo setAmount(String amount) {
        this.amount = amount;
        return this;
    }

    public String getDeveloperPayload() { return developerPayload; }

    public ReceiptInfo setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
        return this;
    }

    public String getStorePurchaseJsonString() {
        return storePurchaseJsonString;
    }

    public ReceiptInfo setStorePurchaseJsonString(String storePurchaseJsonString) {
        this.storePurchaseJsonString = storePurchaseJsonString;
        return this;
    }

    /**
     * The receipt must be non-null. Values are copied exactly as the getters return them, nulls
     * included, with no checks.
     */
    public static ReceiptInfo receiptToReceiptInfo(Receipt receipt){
        ReceiptInfo receiptInfo = new ReceiptInfo();
        receiptInfo.setStatus(receipt.getStatus())
                .setProductId(receipt.getProductId())
                .setCurrency(receipt.getCurrency())
                .setCpOrderId(receipt.getCpOrderId())
                .setCountry(receipt.getCountry())
                .setAmount(receipt.getAmount())
                .setDeveloperPayload(receipt.getDeveloperPayload())
                .setPayTime(receipt.getPayTime())
                .setUid(receipt.getUid())
                .setStorePurchaseJsonString(originDataJson(receipt));
        return receiptInfo;
    }

    /**
     * org.json's put with a null value removes the key, so fields the receipt leaves null are left
     * out of the text rather than written as null. A JSONException is printed and whatever was
     * added so far is still serialized, so a string is always returned.
     */
    private static String originDataJson(Receipt receipt){
        JSONObject object = new JSONObject();
        try {
            object.put("status", receipt.getStatus());
            object.put("productId",receipt.getProductId());
            object.put("payTime", receipt.getPayTime());
            object.put("cpOrderId", receipt.getCpOrderId());
            object.put("uid", receipt.getUid());
            object.put("currency", receipt.getCurrency());
            object.put("country", receipt.getCountry());
            object.put("amount", receipt.getAmount());
            object.put("developerPayload", receipt.getDeveloperPayload());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }
}
