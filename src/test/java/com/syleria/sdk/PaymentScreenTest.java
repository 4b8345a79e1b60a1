/*
 * Drives the payment screen through Robolectric against a new store server. A caller activity
 * calls startPayment, the started intent builds IAP, and the tests check what it loads and the
 * result it sets. Each test inits the SDK first, since the screen's requests send the stored app
 * id and country.
 */
package com.syleria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syleria.sdk.activities.IAP;
import com.syleria.sdk.models.PaymentData;
import com.syleria.sdk.models.Product;
import com.syleria.sdk.models.Receipt;
import com.syleria.sdk.util.CustomWebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The payment screen that startPayment opens, run against the store server. */
public class PaymentScreenTest extends StoreTest {
    private UptodownSdk sdk;
    private Activity caller;

    @Before
    public void setUp() {
        sdk = new UptodownSdk(RuntimeEnvironment.getApplication());
        // A real started activity, so startPayment can start the screen for result from it and the
        // shadow records the intent.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private IAP pay(String productId, String cpOrderId) throws Exception {
        Product product = new Product();
        product.setProductId(productId);
        sdk.startPayment(new PaymentData("client-1", cpOrderId, product, "payload"), caller);
        // false leaves the order unpaid, so the outcome check answers with a CANCELED receipt.
        return runPaymentScreen(caller, cpOrderId, false);
    }

    @Test
    public void closingTheServersPageUnpaidGivesACanceledReceipt() throws Exception {
        assertNull(init(sdk, TOKEN, APP));
        IAP iap = pay("gems_100", "order-unpaid");
        WebView webView = iap.findViewById(R.id.wv_payment);
        // The URL came from the server's answer, so the WebView's last load is the server's
        // payment path.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://www.store.example/udpweb/pay/"));
        assertTrue(shadowOf(webView).getWebViewClient() instanceof CustomWebViewClient);
        // Result 0 even though nothing was paid: the outcome is in the receipt's status.
        assertEquals(0, shadowOf(iap).getResultCode());
        Receipt receipt = shadowOf(iap).getResultIntent().getParcelableExtra("receipt");
        assertEquals("CANCELED", receipt.getStatus());
        assertEquals("order-unpaid", receipt.getCpOrderId());
        // The amount is the product's price as a string, 2.01 for gems_100.
        assertEquals("2.01", receipt.getAmount());
    }

    @Test
    public void anUnknownProductFinishesWithTheServersError() throws Exception {
        assertNull(init(sdk, TOKEN, APP));
        IAP iap = pay("unknown", "order-unknown");
        // The server's code 3 and its message reach the result through reportError, not through
        // the generic error.
        assertEquals(1, shadowOf(iap).getResultCode());
        assertEquals(3, shadowOf(iap).getResultIntent().getIntExtra("errorCode", 0));
        assertEquals("Unknown product", shadowOf(iap).getResultIntent().getStringExtra("errorMsg"));
    }

    @Test
    public void withoutACountryTheListIsShownAndAClickStoresIt() throws Exception {
        // Init for app 1002 stores no country, so the screen must show the list.
        assertNull(init(sdk, "init-token-1002", "1002"));
        assertNull(sdk.getCountry());
        Product product = new Product();
        product.setProductId("lives_5");
        sdk.startPayment(new PaymentData("client-1", "order-country", product, "payload"), caller);
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Built by hand, not with runPaymentScreen, because the list must be tapped before any
        // page loads.
        IAP iap = Robolectric.buildActivity(IAP.class, started).setup().get();
        RecyclerView list = iap.findViewById(R.id.rv_countries);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 0 is the first country by shown name after sorting.
        View firstRow = list.getChildAt(0);
        String shownName = ((TextView) firstRow.findViewById(R.id.tv_name_country)).getText().toString();
        // The tap stores the code, hides the list and starts the purchasable check, whose page
        // load the await below waits for.
        firstRow.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Afghanistan", shownName);
        assertEquals("AF", sdk.getCountry());
        WebView webView = iap.findViewById(R.id.wv_payment);
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
    }

    @Test
    public void linksOfThePaymentPageAreRouted() {
        // Built on caller, so activities it starts show up in caller's shadow.
        CustomWebViewClient client = new CustomWebViewClient(caller);
        WebView webView = new WebView(caller);
        webView.loadUrl("https://www.store.example/udpweb/pay/1");
        // true means the client handled the link itself by starting an activity, here a VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://bank.example/3ds"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(caller).getNextStartedActivity().getAction());
        // false leaves the link to the WebView: the store's own pages and a plain http link stay
        // inside.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.store.example/udpweb/paymentok?id=1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://bank.example/3ds"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@store.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(caller).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(caller).getNextStartedActivity().getAction());

        // Once the WebView is on the other host, its links stay inside and start nothing.
        webView.loadUrl("https://bank.example/3ds");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://bank.example/next"));
        assertNull(shadowOf(caller).getNextStartedActivity());
    }
}
