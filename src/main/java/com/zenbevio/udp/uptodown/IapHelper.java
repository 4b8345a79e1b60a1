/*
 * Wraps the Uptodown billing SDK behind one shared instance that callers use to initialize, list
 * products and receipts, buy and consume. A purchase runs in two stages. goPurchaseActivity stores
 * the purchase listener, checks the inventory for an earlier successful receipt and opens
 * UptodownPurchaseActivity with the order data. goPurchase then looks up the product and starts
 * payment, and handleActivityResult turns the checkout result into listener callbacks. Listing
 * chains a product query into an inventory query and merges both into one Inventory, and every
 * operation except init first passes checkInit.
 */
package com.zenbevio.udp.uptodown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenbevio.udp.sdk.common.Logger;
import com.zenbevio.udp.sdk.provider.uptodown.UptodownListener;
import com.zenbevio.udp.sdk.provider.uptodown.UptodownPurchaseActivity;
import com.syleria.sdk.UptodownSdk;
import com.syleria.sdk.listeners.InitListener;
import com.syleria.sdk.listeners.PurchaseListener;
import com.syleria.sdk.listeners.QueryInventoryListener;
import com.syleria.sdk.listeners.QueryProductsListener;
import com.syleria.sdk.models.PaymentData;
import com.syleria.sdk.models.Product;
import com.syleria.sdk.models.Receipt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IapHelper {
    /**
     * Set by queryProducts and read in the queryInventory callbacks, so a later listing call
     * replaces the listener of one still in flight.
     */
    private UptodownListener.QueryListener queryListener;
    /**
     * Set by goPurchaseActivity and read by goPurchase and handleActivityResult, so only the most
     * recent purchase's listener receives results.
     */
    private UptodownListener.PurchaseListener purchaseListener;

    /**
     * Replaced on each queryProducts call; products and then receipts are added to it before
     * querySuccess hands it out.
     */
    private Inventory inventory;
    /**
     * Once true, uptodownSdk is non-null, because init assigns the SDK object before starting
     * initialization.
     */
    private boolean isInit = false;
    /**
     * These three record how the current listing's product query ended, so queryInventory can
     * choose between a partial success and the product error when its own query fails.
     */
    private boolean isQueryProductSuccess = false;
    private UptodownSdk uptodownSdk;
    private int queryErrorCode;
    private String errorMessage;

    public static IapHelper getInstance() {
        return IapHelperInstance.instance;
    }

    /**
     * The JVM creates the instance when this holder class is first initialized, which happens on
     * the first getInstance call, and class initialization is thread-safe.
     */
    public static class IapHelperInstance {
        private static IapHelper instance = new IapHelper();
    }

    /**
     * Reuses one SDK object across repeated calls but reruns SDK initialization each time. isInit
     * changes only when initListener is non-null, so with a null listener it keeps its earlier
     * value and later operations fail checkInit if it was never set.
     */
    public void init(Context context, String token, String appId, UptodownListener.InitListener initListener) {
        if (uptodownSdk == null) {
            uptodownSdk = new UptodownSdk(context);
        }

        uptodownSdk.init(token, appId, "UnityIAP", new InitListener() {
            @Override
            public void onInitialized(String androidId) {
                if (initListener != null) {
                    isInit = true;
                    initListener.initSuccess(androidId);
                }
            }

            @Override
            public void onInitializedFailed(int errorCode, String errorMsg) {
                if (initListener != null) {
                    isInit = false;
                    initListener.initFailure(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Throws IllegalStateException through checkInit before any SDK call. A failed inventory query
     * ends the purchase with -201 and never opens the checkout activity.
     */
    private void purchase(final String clientId, final String cpOrderId, final String developerPayload, final String productId, final Activity activity) {
        checkInit("purchase");

        uptodownSdk.queryInventory(Integer.MAX_VALUE, 0, new QueryInventoryListener() {
            @Override
            public void onQueryInventoryReceived(ArrayList<Receipt> receipts) {
                // The loop stops at the first SUCCESS receipt for productId, so a count below the
                // size means one exists. Example: receipts [A SUCCESS, B SUCCESS] with productId
                // B: A gives count 1, B breaks, 1 != 2 so the flag is true. With no match the
                // count reaches 2 and the flag stays false.
                boolean isOrderAlreadyExist = false;
                if (receipts != null && receipts.size() > 0) {
                    int count = 0;
                    for (Receipt purchase : receipts) {
                        if (purchase.getStatus().equalsIgnoreCase("SUCCESS") && purchase.getProductId().equals(productId)) {
                            break;
                        }
                        count++;
                    }
                    if (count != receipts.size()) {
                        isOrderAlreadyExist = true;
                    }
                }

                // The extras are exactly the arguments goPurchase takes, with the flag as its
                // isOrderAlreadyExist.
                Intent intent = new Intent(activity, UptodownPurchaseActivity.class);
                intent.putExtra("clientId", clientId);
                intent.putExtra("cpOrderId", cpOrderId);
                intent.putExtra("developerPayload", developerPayload);
                intent.putExtra("productId",productId);
                intent.putExtra("flag", isOrderAlreadyExist);
                activity.startActivity(intent);
            }

            @Override
            public void onQueryInventoryFailed(int errorCode, String errorMsg) {
                if (purchaseListener != null) {
                    purchaseListener.purchaseFailure(-201, "Purchase failed, please try again later.");
                }
            }
        });
    }

    /**
     * Queries only the requested product. An owned consumable (getConsumable() == 1 with
     * isOrderAlreadyExist) is rejected with -200, otherwise payment starts in the given activity.
     * Failure paths finish the activity so the checkout screen closes.
     */
    public void goPurchase(final String clientId, final String cpOrderId, final String developerPayload, final String productId, final Activity activity, final boolean isOrderAlreadyExist) {
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(productId);

        uptodownSdk.queryProducts(productIds, productIds.size(), 0, new QueryProductsListener() {
            @Override
            public void onQueryProductsReceived(ArrayList<Product> products) {
                if(products.size() > 0) {
                    // count tallies products whose id differs, so reaching products.size() means
                    // the id was not returned. Example: [X, Y] with id Y: X gives 1, Y starts
                    // payment and breaks, 1 != 2 so no failure. With [X] only, 1 == 1 gives -201.
                    int count = 0;
                    for (Product product : products) {
                        if (product.getProductId().equals(productId)) {
                            if (isOrderAlreadyExist && product.getConsumable() == 1) {
                                if (purchaseListener != null) {
                                    purchaseListener.purchaseFailure(-200, "You have already purchased this product, you must consume it before you can buy it again");
                                }
                                if(activity != null) {
                                    activity.finish();
                                }
                            } else {
                                final PaymentData paymentData = new PaymentData(clientId, cpOrderId, product, developerPayload);
                                if (uptodownSdk != null) {
                                    uptodownSdk.startPayment(paymentData, activity);
                                    break;
                                }
                            }
                        } else {
                            ++count;
                        }
                    }

                    if(count == products.size()) {
                        if (purchaseListener != null) {
                            purchaseListener.purchaseFailure(-201, "Purchase failed, please try again later.");
                        }
                        if(activity != null) {
                            activity.finish();
                        }
                    }
                }else{
                    if(purchaseListener != null) {
                        purchaseListener.purchaseFailure(-201, "Purchase failed, please try again later.");
                    }
                    if(activity != null) {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onQueryProductsFailed(int errorCode, String errorMsg) {
                // Unlike the other failures here, the SDK's own code and message are passed
                // through.
                if(purchaseListener != null) {
                    purchaseListener.purchaseFailure(errorCode, errorMsg);
                }

                if(activity != null){
                    activity.finish();
                }
            }
        });
    }

    /**
     * The entry point for buying: the listener must be stored before purchase runs, because every
     * later stage reports through the field.
     */
    public void goPurchaseActivity(final String clientId, final String cpOrderId, final String developerPayload, final String productId, final Activity activity, UptodownListener.PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        purchase(clientId, cpOrderId, developerPayload, productId, activity);
    }

    /**
     * Consumes every SUCCESS receipt whose id is in productIds and mapped to true. consumes needs
     * an entry for each id because the Boolean is unboxed. Each consumed receipt yields its own
     * success or failure call, so the listener can fire several times.
     */
    public void queryAndConsume(final List<String> productIds, final Map<String, Boolean> consumes, final UptodownListener.ConsumeListener consumeListener) {
        checkInit("consume");
        if(uptodownSdk != null) {
            uptodownSdk.queryInventory(Integer.MAX_VALUE, 0, new QueryInventoryListener() {
                @Override
                public void onQueryInventoryReceived(ArrayList<Receipt> receipts) {
                    // Any matching SUCCESS receipt sets this, even one mapped to false, which then
                    // gets no callback at all. Only when no id has such a receipt is -100
                    // reported.
                    boolean canConsume = false;

                    for(String productId: productIds){
                        for(Receipt purchase: receipts){
                            if(productId.equals(purchase.getProductId()) && purchase.getStatus().equalsIgnoreCase("SUCCESS")){
                                canConsume = true;
                                if(consumes.get(productId)){
                                    // Built before the consume call, so consumeSuccess receives
                                    // data from the queried receipt rather than the one the
                                    // callback returns.
                                    final ReceiptInfo receiptInfo = ReceiptInfo.receiptToReceiptInfo(purchase);
                                    uptodownSdk.consumePurchase(purchase, new PurchaseListener() {
                                        @Override
                                        public void onPurchaseConsumed(Receipt receipt) {
                                            consumeListener.consumeSuccess(receiptInfo);
                                        }

                                        @Override
                                        public void onPurchaseConsumeFailed(int errorCode, String errorMsg) {
                                            consumeListener.consumeFailure(errorCode, errorMsg);
                                        }
                                    });
                                }
                            }
                        }
                    }

                    if(!canConsume){
                        consumeListener.consumeFailure(-100, "there are no consumable products");
                    }
                }

                @Override
                public void onQueryInventoryFailed(int errorCode, String errorMsg) {
                    // An inventory failure reports the same -100 code and message as having
                    // nothing to consume, not the SDK's error.
                    consumeListener.consumeFailure(-100, "there are no consumable products");
                }
            });
        }
    }

    /**
     * Last step of the listing chain. It adds receipts to the inventory field, so queryProducts
     * must have created it first.
     */
    public void queryInventory() {
        checkInit("queryInventory");
        if(uptodownSdk != null) {
            uptodownSdk.queryInventory(Integer.MAX_VALUE, 0, new QueryInventoryListener() {
                @Override
                public void onQueryInventoryReceived(ArrayList<Receipt> receipts) {
                    inventory.addPurchases(receipts);
                    if(queryListener != null) {
                        queryListener.querySuccess(inventory);
                    }
                }

                @Override
                public void onQueryInventoryFailed(int errorCode, String errorMsg) {
                    if(queryListener != null) {
                        // If the product query succeeded, the listing still succeeds with products
                        // but no receipts. Otherwise the stored product error is reported instead
                        // of this one.
                        if(isQueryProductSuccess){
                            queryListener.querySuccess(inventory);
                        }else{
                            queryListener.queryFailure(queryErrorCode, errorMessage);
                        }
                    }
                }
            });
        }
    }

    /**
     * Null or empty productIds lists all products. Either path ends in queryInventory, which alone
     * calls the listener: products, then receipts, then one querySuccess or queryFailure.
     */
    public void queryProducts(List<String> productIds, UptodownListener.QueryListener queryListener) {
        checkInit("queryProducts");
        inventory = new Inventory();
        this.queryListener = queryListener;

        if(uptodownSdk != null) {
            if(productIds != null && productIds.size() != 0) {
                queryProductByIds(productIds);
            }else{
                queryAllProducts();
            }
        }
    }

    /**
     * Both callbacks continue into queryInventory, so a product failure does not end the chain
     * early.
     */
    private void queryAllProducts(){
        uptodownSdk.queryProducts(Integer.MAX_VALUE,0, new QueryProductsListener() {
            @Override
            public void onQueryProductsReceived(ArrayList<Product> products) {
                inventory.addProducts(products);
                isQueryProductSuccess = true;
                queryInventory();
            }

            @Override
            public void onQueryProductsFailed(int errorCode, String errorMsg) {
                isQueryProductSuccess = false;
                queryErrorCode = errorCode;
                errorMessage = errorMsg;
                queryInventory();
            }
        });
    }
    /**
     * Same chain as queryAllProducts, but the request carries the given ids with their count.
     */
    private void queryProductByIds(List<String> productIds){
        uptodownSdk.queryProducts(productIds,productIds.size(),0, new QueryProductsListener() {
            @Override
            public void onQueryProductsReceived(ArrayList<Product> products) {
                inventory.addProducts(products);
                isQueryProductSuccess = true;
                queryInventory();
            }

            @Override
            public void onQueryProductsFailed(int errorCode, String errorMsg) {
                isQueryProductSuccess = false;
                queryErrorCode = errorCode;
                errorMessage = errorMsg;
                queryInventory();
            }
        });
    }
    /**
     * Logs before throwing, so the operation name appears both in the log and in the exception
     * message.
     */
    private void checkInit(String operation) {
        if (!isInit) {
            Logger.logError("Illegal state for operation (" + operation + "): sdk is not init.");
            throw new IllegalStateException("sdk is not init. Can't perform operation: " + operation);
        }
    }

    /**
     * Must be forwarded from the host activity's result callback. Other request codes are ignored,
     * and results reach only the listener stored by the latest goPurchaseActivity.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data){
        // 2398 is the checkout request code; result 0 carries a receipt, result 1 an error
        if(requestCode == 2398){
            switch (resultCode){
                case 0:
                    // Without data, without the receipt extra or without a listener, result 0
                    // produces no callback.
                    if (data != null && data.hasExtra("receipt")) {
                        Receipt receipt =  data.getParcelableExtra("receipt");
                        if(purchaseListener != null){
                            ReceiptInfo receiptInfo = ReceiptInfo.receiptToReceiptInfo(receipt);
                            // Statuses are compared case-insensitively. An unrecognised status is
                            // reported like FAILED, with -1002.
                            if(receiptInfo.getStatus().equalsIgnoreCase("SUCCESS")){
                                purchaseListener.purchaseSuccess(receiptInfo);
                            }else if(receiptInfo.getStatus().equalsIgnoreCase("CANCELED")){
                                purchaseListener.purchaseFailure(-1000, "Payment cancelled");
                            }else if(receiptInfo.getStatus().equalsIgnoreCase("UNCONFIRMED")){
                                purchaseListener.purchaseFailure(-1001, "Payment unconfirmed");
                            }else if(receiptInfo.getStatus().equalsIgnoreCase("FAILED")){
                                purchaseListener.purchaseFailure(-1002, "Purchase failed");
                            }else if(receiptInfo.getStatus().equalsIgnoreCase("REFUNDED")){
                                purchaseListener.purchaseFailure(-1003, "Payment refunded");
                            }else{
                                purchaseListener.purchaseFailure(-1002, "Purchase failed");
                            }
                        }
                    }
                    break;

                case 1:
                    // These defaults are reported when data or either extra is absent, so the
                    // listener always receives a code and message.
                    int errorCode = 0;
                    String errorMsg = "purchase failed";
                    if (data != null) {
                        if(data.hasExtra("errorCode")) {
                            errorCode =  data.getIntExtra("errorCode", 0);
                        }
                        if(data.hasExtra("errorMsg")) {
                            errorMsg =  data.getStringExtra("errorMsg");
                        }
                    }

                    if(purchaseListener != null){
                        purchaseListener.purchaseFailure(errorCode, errorMsg);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
