/*
 * Base for the Robolectric tests. Every test gets a new store server and a fixed ANDROID_ID. The
 * helpers turn the SDK's asynchronous calls into blocking ones by pumping the main looper. A test
 * inits through init, starts a payment through the SDK, then hands the caller to runPaymentScreen.
 */
package com.syleria.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.syleria.sdk.activities.IAP;
import com.syleria.sdk.listeners.InitListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.StoreServer;

/**
 * What the tests share: the store server, the device id, waiting for Volley's answers on the main
 * looper, init, and running the payment screen that startPayment opened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTest {
    /**
     * Set as ANDROID_ID before each test, so init reports this id.
     */
    public static final String DEVICE = "device-1";
    public static final String APP = "1001";
    public static final String TOKEN = "init-token-1001";

    protected StoreServer server;

    /** Starts a new server, with the data file's state, inside the test's sandbox, where its TLS provider is in place. */
    @Before
    public void startServerAndSetDevice() throws Exception {
        server = StoreServer.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopServer() {
        // Stopped after each test, so no test sees another's orders or paid state.
        server.stop();
    }

    /** Idles the main looper, moving its clock on, until done or 30 s have passed. */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        // Volley answers on its own threads and posts the result to the main looper, which runs
        // only when idled here. The loop moves it forward 10 ms at a time and sleeps 5 ms of real
        // time to let the network threads run.
        while (!done.getAsBoolean()) {
            // The deadline is in real time; idleFor moves only the looper's clock.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Inits the SDK with the app's token and waits for the answer: null on success, else the error code. */
    public static Integer init(UptodownSdk sdk, String token, String appId) {
        // One-element arrays let the anonymous listener write results that the lambda and the
        // return can read.
        Integer[] result = new Integer[1];
        boolean[] done = new boolean[1];
        sdk.init(token, appId, "test", "user-7", new InitListener() {
            @Override
            public void onInitialized(String androidId) {
                done[0] = true;
            }

            @Override
            public void onInitializedFailed(int errorCode, String errorMsg) {
                result[0] = errorCode;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        // Stays null when onInitialized ran, since only the failure path writes it.
        return result[0];
    }

    /**
     * Builds the payment screen that caller started, waits until it shows the server's page (or
     * has finished), marks the payment paid when asked, closes it with back and hands its result
     * to caller. Returns the screen.
     */
    public IAP runPaymentScreen(Activity caller, String cpOrderId, boolean paid) throws Exception {
        // Takes the intent that startPayment started for result from caller.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        IAP iap = Robolectric.buildActivity(IAP.class, started.intent).setup().get();
        WebView webView = iap.findViewById(R.id.wv_payment);
        // A screen that failed early finishes without loading any page, so either condition ends
        // the wait.
        await(() -> iap.isFinishing() || shadowOf(webView).getLastLoadedUrl() != null);
        if (!iap.isFinishing()) {
            // Marked before back, so the outcome check finds the order paid.
            if (paid) server.markPaid(cpOrderId);
            iap.onBackPressed();
            await(iap::isFinishing);
        }
        Intent result = shadowOf(iap).getResultIntent();
        // Delivers the screen's result to caller as onActivityResult would see it.
        shadowOf(caller).receiveResult(started.intent, shadowOf(iap).getResultCode(), result);
        return iap;
    }
}
