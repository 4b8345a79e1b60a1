/*
 * Runs init, an inventory query, a purchase and a consume in that order on one provider service
 * and handler. It uses the token, app id and first product of the first app in
 * stubs/server/store.json. The class itself is the callback for every call. Each callback sets
 * answered, and each next step starts only after waitForAnswer has seen the flag.
 */
package com.zenbevio.udp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.syleria.sdk.StoreTest;
import com.zenbevio.udp.sdk.InitCallback;
import com.zenbevio.udp.sdk.InventoryInfo;
import com.zenbevio.udp.sdk.PurchaseCallback;
import com.zenbevio.udp.sdk.PurchaseInfo;
import com.zenbevio.udp.sdk.internal.ChannelHandler;
import com.zenbevio.udp.sdk.provider.uptodown.UptodownProviderService;
import com.zenbevio.udp.sdk.provider.uptodown.UptodownPurchaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * The example: plays the host distribution SDK's part against the store server stand-in and
 * prints what each callback receives. Not part of the test run; see the README for its command.
 */
public class HostExample extends StoreTest implements InitCallback, PurchaseCallback {
    /**
     * The only progress signal: it is set by every callback through print and cleared by
     * waitForAnswer.
     */
    private boolean answered;

    @Override
    public void onInitFinished(int resultCode, String message, String msgMark) {
        print("init", resultCode, message, "device " + msgMark);
    }

    @Override
    public void onQueryInventoryFinished(int resultCode, String message, InventoryInfo inventoryInfo) {
        // A null inventory is printed as null rather than dereferenced.
        print("inventory", resultCode, message, inventoryInfo == null ? null
                : "products " + inventoryInfo.getProductInfoList() + ", purchases " + inventoryInfo.getPurchaseInfoList());
    }

    @Override
    public void onPurchaseFinished(int resultCode, String message, String purchaseJson) {
        print("purchase", resultCode, message, purchaseJson);
    }

    @Override
    public void onConsumeFinished(int resultCode, String message, String purchaseJson) {
        print("consume", resultCode, message, purchaseJson);
    }

    private void print(String step, int resultCode, String message, String data) {
        System.out.println(step + ": result " + resultCode + ", message \"" + message + "\", " + data);
        answered = true;
    }

    private void waitForAnswer() {
        await(() -> answered);
        // Cleared after each wait, so an answer from the previous step cannot let the next wait
        // pass at once.
        answered = false;
    }

    @Test
    public void run() throws Exception {
        JSONObject app = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/store.json")),
                StandardCharsets.UTF_8)).getJSONArray("apps").getJSONObject(0);
        UptodownProviderService service = new UptodownProviderService();
        ChannelHandler handler = new ChannelHandler("com.syleria.sdk", new ChannelHandler.AppInfo("example-client"), service);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        service.init(handler, game, app.getString("initToken"), app.getString("appId"), this);
        waitForAnswer();

        service.queryInventory(handler, Collections.emptyList(), this);
        waitForAnswer();

        String productId = app.getJSONArray("products").getJSONObject(0).getString("productID");
        service.purchase(handler, game, productId, "example-order-1", "example-payload", this);
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        // Robolectric only records the purchase activity that the game started, so it is built
        // here from that intent.
        Activity purchase = Robolectric.buildActivity(UptodownPurchaseActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        await(() -> answered || shadowOf(purchase).peekNextStartedActivityForResult() != null);
        // If the purchase has already answered, no payment screen runs; otherwise the screen runs
        // unpaid.
        if (!answered) runPaymentScreen(purchase, "example-order-1", false);
        // Also clears answered, which the check above leaves set, so the consume below waits for
        // its own answer.
        waitForAnswer();

        // The purchase to consume is named only by product id and cpOrderId, the same order as the
        // purchase above.
        service.consume(handler, Collections.singletonList(new PurchaseInfo.Builder(productId, "example-order-1").build()), this);
        waitForAnswer();
    }
}
