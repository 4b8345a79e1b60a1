/*
 * Calls the SDK as an app would, against a new store server, and checks what its listeners hear.
 * The tests cover init, product and inventory queries, a paid purchase with its consumes, and a
 * rejected API key. Answer records each listener call so that await can wait for it.
 */
package com.syleria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syleria.sdk.activities.IAP;
import com.syleria.sdk.listeners.InitListener;
import com.syleria.sdk.listeners.PurchaseListener;
import com.syleria.sdk.listeners.QueryInventoryListener;
import com.syleria.sdk.listeners.QueryProductsListener;
import com.syleria.sdk.models.PaymentData;
import com.syleria.sdk.models.Product;
import com.syleria.sdk.models.Receipt;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The SDK's calls as an app makes them, against the store server. */
public class UptodownSdkTest extends StoreTest {
    private UptodownSdk sdk;

    @Before
    public void setUp() {
        sdk = new UptodownSdk(RuntimeEnvironment.getApplication());
    }

    /** What a listener was told: the value, or the error code and message. */
    static class Answer<T> implements QueryProductsListener, QueryInventoryListener, PurchaseListener {
        T value;
        Integer code;
        String message;

        /**
         * An empty list still counts as done; only a null value together with a null code means no
         * call yet.
         */
        boolean done() {
            return value != null || code != null;
        }

        @SuppressWarnings("unchecked")
        private void got(Object value) {
            this.value = (T) value;
        }

        private void failed(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override public void onQueryProductsReceived(ArrayList<Product> products) { got(products); }
        @Override public void onQueryProductsFailed(int errorCode, String errorMsg) { failed(errorCode, errorMsg); }
        @Override public void onQueryInventoryReceived(ArrayList<Receipt> receipts) { got(receipts); }
        @Override public void onQueryInventoryFailed(int errorCode, String errorMsg) { failed(errorCode, errorMsg); }
        @Override public void onPurchaseConsumed(Receipt receipt) { got(receipt); }
        @Override public void onPurchaseConsumeFailed(int errorCode, String errorMsg) { failed(errorCode, errorMsg); }
    }

    private List<String> productIds(List<Product> products) {
        List<String> ids = new ArrayList<>();
        for (Product product : products) ids.add(product.getProductId());
        return ids;
    }

    @Test
    public void queryProductsBeforeInitFailsWithMissingToken() {
        Answer<List<Product>> answer = new Answer<>();
        // Checked without await: the missing-token failure arrives before queryProducts returns.
        sdk.queryProducts(10, 0, answer);
        assertEquals(Integer.valueOf(UptodownSdk.IAPHELPER_MISSING_TOKEN), answer.code);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_init_token), answer.message);
    }

    @Test
    public void initStoresCountryAndGivesTheAndroidId() {
        String[] androidId = new String[1];
        // This overload takes no user id, unlike the one StoreTest.init uses.
        sdk.init(TOKEN, APP, "test", new InitListener() {
            @Override public void onInitialized(String id) { androidId[0] = id; }
            @Override public void onInitializedFailed(int errorCode, String errorMsg) { androidId[0] = "failed " + errorMsg; }
        });
        await(() -> androidId[0] != null);
        assertEquals(DEVICE, androidId[0]);
        // ES is the country the server gives app 1001 on init.
        assertEquals("ES", sdk.getCountry());
        assertEquals(APP, sdk.getAppId());
    }

    @Test
    public void refusedTokenClearsTheToken() {
        // Code 2 is the server's refusal of the token. The later missing-token error, again
        // without waiting, shows the token was cleared.
        assertEquals(Integer.valueOf(2), init(sdk, "wrong-token", APP));
        Answer<List<Product>> answer = new Answer<>();
        sdk.queryProducts(10, 0, answer);
        assertEquals(Integer.valueOf(UptodownSdk.IAPHELPER_MISSING_TOKEN), answer.code);
    }

    @Test
    public void productsByIdsAndByPage() {
        assertNull(init(sdk, TOKEN, APP));
        Answer<List<Product>> byIds = new Answer<>();
        // Though gold_500 is asked for first, the answer starts with gems_100, so the order is the
        // server's, not the request's.
        sdk.queryProducts(Arrays.asList("gold_500", "gems_100"), 10, 0, byIds);
        await(byIds::done);
        assertEquals(Arrays.asList("gems_100", "gold_500"), productIds(byIds.value));
        assertEquals("2.01", byIds.value.get(0).getPrice());
        assertEquals(1, byIds.value.get(0).getConsumable());

        Answer<List<Product>> page = new Answer<>();
        // With 0 as the start used elsewhere, the arguments 1 and 1 ask for a single product past
        // the first one, here no_ads.
        sdk.queryProducts(1, 1, page);
        await(page::done);
        assertEquals(Arrays.asList("no_ads"), productIds(page.value));
    }

    @Test
    public void paidReceiptIsInTheInventoryAndIsConsumedOnce() throws Exception {
        assertNull(init(sdk, TOKEN, APP));
        Product product = new Product();
        product.setProductId("gems_100");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.startPayment(new PaymentData("client-1", "order-consume", product, "payload-1"), caller);
        // true marks the order paid before back, so the check returns a SUCCESS receipt.
        IAP iap = runPaymentScreen(caller, "order-consume", true);
        assertEquals(0, shadowOf(iap).getResultCode());
        assertEquals("SUCCESS", shadowOf(iap).getResultIntent().<Receipt>getParcelableExtra("receipt").getStatus());

        Answer<List<Receipt>> inventory = new Answer<>();
        sdk.queryInventory(10, 0, inventory);
        await(inventory::done);
        // The server is new for this test, so this paid order is the only receipt expected.
        Receipt owned = inventory.value.get(0);
        assertEquals("SUCCESS", owned.getStatus());
        // The payload given to startPayment comes back in the owned receipt.
        assertEquals("payload-1", owned.getDeveloperPayload());

        Answer<Receipt> consumed = new Answer<>();
        sdk.consumePurchase(owned, consumed);
        await(consumed::done);
        assertEquals("order-consume", consumed.value.getCpOrderId());

        Answer<Receipt> again = new Answer<>();
        // Consuming the same receipt twice fails: the server answers code 4 once the purchase is
        // used up.
        sdk.consumePurchase(owned, again);
        await(again::done);
        assertEquals(Integer.valueOf(4), again.code);
        assertEquals("Purchase not owned", again.message);
    }

    @Test
    public void a401IsRetriedOnceThenReported() throws Exception {
        assertNull(init(sdk, TOKEN, APP));
        UptodownSdk.Companion.setDebug(true);
        // A two-hour offset puts the server's key hour two away from the device's, so the key is
        // refused whatever the time within the hour.
        server.setClockOffsetMillis(2 * 3600000L);
        try {
            Answer<List<Receipt>> answer = new Answer<>();
            sdk.queryInventory(10, 0, answer);
            // The first 401 is not reported: its retry waits 5 s on the looper's clock.
            long until = System.currentTimeMillis() + 2000;
            // idle runs only what is already due, so the looper's clock stays short of the retry
            // delay.
            while (System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertFalse(answer.done());
            // Moving the looper's clock 5 s releases the retry, whose 401 is then reported.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            await(answer::done);
            assertEquals(Integer.valueOf(401), answer.code);
            assertEquals("Invalid API key", answer.message);
        } finally {
            // Reset in finally so that a failed assertion leaves no debug flag or clock offset for
            // later tests.
            UptodownSdk.Companion.setDebug(false);
            server.setClockOffsetMillis(0);
        }
    }
}
