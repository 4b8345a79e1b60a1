/*
 * Checks the result codes, messages and JSON that the uptodown provider service gives for init,
 * purchase, inventory query and consume, all made through one ChannelHandler from a Robolectric
 * host Activity. Messages keeps only the latest callback. So every step clears its code to null
 * before the call and then hands await the condition that the code is set again. setUp swaps a new
 * IapHelper into the singleton before each test. buy takes a purchase from the host through
 * UptodownPurchaseActivity to the payment screen, building each activity from the intent that the
 * one before it started.
 */
package com.zenbevio.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.syleria.sdk.StoreTest;
import com.zenbevio.udp.sdk.InitCallback;
import com.zenbevio.udp.sdk.InventoryInfo;
import com.zenbevio.udp.sdk.PurchaseCallback;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.ResultCode;
import com.zenbevio.udp.sdk.internal.ChannelHandler;
import com.zenbevio.udp.sdk.provider.uptodown.UptodownHelper;
import com.zenbevio.udp.sdk.provider.uptodown.UptodownProviderService;
import com.zenbevio.udp.sdk.provider.uptodown.UptodownPurchaseActivity;
import com.zenbevio.udp.sdk.rest.OrderCheckRequest;
import com.zenbevio.udp.uptodown.IapHelper;
import com.zenbevio.udp.uptodown.ReceiptInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Collections;

/** The channel adapter as the host calls its provider service. */
public class AdapterTest extends StoreTest {
    private final UptodownProviderService service = new UptodownProviderService();
    /**
     * Built around the same service object as the field above, with package name com.syleria.sdk
     * and client id client-1, so every call in a test passes the same handler and service pair.
     */
    private final ChannelHandler handler = new ChannelHandler("com.syleria.sdk", new ChannelHandler.AppInfo("client-1"), service);
    private Activity host;
    private final Messages messages = new Messages();

    /** The last message the host was sent. */
    static class Messages implements InitCallback, PurchaseCallback {
        /**
         * An Integer rather than an int, so that null can mean no answer yet: the helpers set it
         * to null before a call and wait for it to become non-null.
         */
        Integer code;
        String message;
        String text;
        InventoryInfo inventory;

        @Override public void onInitFinished(int resultCode, String message, String msgMark) { got(resultCode, message, msgMark); }
        /**
         * Inventory answers carry no JSON text, so text becomes null here; the inventory is kept
         * in its own field, which no other callback clears.
         */
        @Override public void onQueryInventoryFinished(int resultCode, String message, InventoryInfo inventoryInfo) {
            inventory = inventoryInfo;
            got(resultCode, message, null);
        }
        @Override public void onPurchaseFinished(int resultCode, String message, String purchaseJson) { got(resultCode, message, purchaseJson); }
        @Override public void onConsumeFinished(int resultCode, String message, String purchaseJson) { got(resultCode, message, purchaseJson); }

        /**
         * Overwrites code, message and text together, so only the latest answer of any kind is
         * kept.
         */
        private void got(int resultCode, String message, String text) {
            this.code = resultCode;
            this.message = message;
            this.text = text;
        }
    }

    @Before
    public void setUp() throws Exception {
        // IapHelper is a process-wide singleton; each test starts with a new one, as a new process would.
        Field instance = IapHelper.IapHelperInstance.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Set with a null target, which reflection allows because the field is static, to an
        // IapHelper made through its declared constructor.
        instance.set(null, IapHelper.class.getDeclaredConstructor().newInstance());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void init(String token) {
        // Cleared first so that the await below waits for this call's answer and not an earlier
        // one; initSucceedsAndARefusedTokenDoesNot calls init twice and depends on this.
        messages.code = null;
        service.init(handler, host, token, APP, messages);
        await(() -> messages.code != null);
    }

    /** Buys through the purchase activity and the payment screen, paid by the test's own call or not. */
    private void buy(String productId, String cpOrderId, boolean paid) throws Exception {
        messages.code = null;
        // The developer payload is derived from the order id: for example, order-paid gives
        // payload-order-paid, which the paid test finds again in the receipt and in the inventory.
        service.purchase(handler, host, productId, cpOrderId, "payload-" + cpOrderId, messages);
        // Robolectric lists every started activity, with or without a result, in one queue.
        await(() -> messages.code != null || shadowOf(host).peekNextStartedActivityForResult() != null);
        // Robolectric records started activities instead of launching them, so the purchase
        // activity is built here from the intent the host started; this step needs that start to
        // have happened even when an answer is already in.
        UptodownPurchaseActivity purchase = Robolectric.buildActivity(UptodownPurchaseActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        await(() -> messages.code != null || shadowOf(purchase).peekNextStartedActivityForResult() != null);
        // If an answer is already in before any payment screen was started, the purchase ended
        // inside the purchase activity; only otherwise is the screen run, paid or unpaid as asked.
        if (messages.code == null) runPaymentScreen(purchase, cpOrderId, paid);
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void initSucceedsAndARefusedTokenDoesNot() {
        init(TOKEN);
        assertEquals(Integer.valueOf(ResultCode.SDK_INIT_SUCCESS), messages.code);
        assertEquals(DEVICE, messages.text);
        init("wrong-token");
        // The refused token gives SDK_NOT_INIT, with the store's own error text passed through as
        // the message.
        assertEquals(Integer.valueOf(ResultCode.SDK_NOT_INIT), messages.code);
        assertEquals("Invalid init token", messages.message);
    }

    @Test
    public void closingThePaymentUnpaidIsACancel() throws Exception {
        init(TOKEN);
        buy("gems_100", "order-cancel", false);
        assertEquals(Integer.valueOf(ResultCode.SDK_PURCHASE_CANCEL), messages.code);
        assertEquals("Payment cancelled", messages.message);
    }

    @Test
    public void aPaidPurchaseSucceedsAndTheInventoryHoldsIt() throws Exception {
        init(TOKEN);
        buy("gems_100", "order-paid", true);
        assertEquals(Integer.valueOf(ResultCode.SDK_PURCHASE_SUCCESS), messages.code);
        JSONObject receipt = new JSONObject(messages.text);
        assertEquals("SUCCESS", receipt.getString("status"));
        assertEquals("payload-order-paid", receipt.getString("developerPayload"));

        messages.code = null;
        service.queryInventory(handler, Collections.singletonList("gems_100"), messages);
        await(() -> messages.code != null);
        assertEquals(Integer.valueOf(ResultCode.SDK_QUERY_INVENTORY_SUCCESS), messages.code);
        // Micros are the price times one million, so 2010000 is a price of 2.01.
        assertEquals(2010000L, messages.inventory.getProductInfoList().get(0).getPriceAmountMicros());
        PurchaseInfo purchase = messages.inventory.getPurchaseInfoList().get(0);
        assertEquals("payload-order-paid", purchase.getDeveloperPayload());
        assertEquals("order-paid", new JSONObject(purchase.getOrderQueryToken()).getString("cpOrderId"));

        // The order check wraps the store's own JSON of the receipt.
        OrderCheckRequest check = new OrderCheckRequest();
        UptodownHelper.getInstance().setOrderCheckRequest(purchase, check);
        JSONObject checkData = new JSONObject(check.getCheckData());
        // The check data holds RESPONSE_CODE 0 and the store's receipt JSON as a string under
        // INAPP_PURCHASE_DATA, so that string is parsed a second time to reach cpOrderId.
        assertEquals(0, checkData.getInt("RESPONSE_CODE"));
        assertEquals("order-paid", new JSONObject(checkData.getString("INAPP_PURCHASE_DATA")).getString("cpOrderId"));
    }

    @Test
    public void buyingAnOwnedConsumableAgainIsRefused() throws Exception {
        init(TOKEN);
        buy("gold_500", "order-owned", true);
        // paid is false here but makes no difference: the expected answer is a failure, not the
        // cancel that an unpaid payment screen gives.
        buy("gold_500", "order-again", false);
        assertEquals(Integer.valueOf(ResultCode.SDK_PURCHASE_FAILED), messages.code);
        assertTrue(messages.message.startsWith("You have already purchased this product"));
    }

    @Test
    public void consumeSucceedsOnceThenFindsNothing() throws Exception {
        init(TOKEN);
        buy("gems_100", "order-consume", true);
        PurchaseInfo purchase = new PurchaseInfo.Builder("gems_100", "order-consume").build();
        messages.code = null;
        service.consume(handler, Collections.singletonList(purchase), messages);
        await(() -> messages.code != null);
        assertEquals(Integer.valueOf(ResultCode.SDK_CONSUME_PURCHASE_SUCCESS), messages.code);
        assertEquals("order-consume", new JSONObject(messages.text).getString("cpOrderId"));

        messages.code = null;
        service.consume(handler, Collections.singletonList(purchase), messages);
        await(() -> messages.code != null);
        assertEquals(Integer.valueOf(ResultCode.SDK_CONSUME_PURCHASE_FAILED), messages.code);
        assertEquals("there are no consumable products", messages.message);
    }

    @Test
    public void receiptJsonRoundTrip() {
        ReceiptInfo receipt = new ReceiptInfo().setStatus("SUCCESS").setProductId("gems_100").setCpOrderId("order-1")
                .setAmount("2.01").setStorePurchaseJsonString("{\"cpOrderId\":\"order-1\"}");
        UptodownHelper helper = UptodownHelper.getInstance();
        ReceiptInfo back = helper.jsonString2Purchase(helper.purchase2JsonString(receipt));
        assertEquals("order-1", back.getCpOrderId());
        assertEquals("2.01", back.getAmount());
        // A developer payload that was never set comes back as the empty string, not null.
        assertEquals("", back.getDeveloperPayload());
        assertEquals(receipt.getStorePurchaseJsonString(), back.getStorePurchaseJsonString());
        // Text that is not JSON gives null instead of an exception.
        assertEquals(null, helper.jsonString2Purchase("not json"));
    }
}
