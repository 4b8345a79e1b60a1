/*
 * Stand-in for the store's server, not the store's code: see the class comment below.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the store's server (secure.payments.example, secure.store.example and
 * www.store.example), not the store's code: one HTTPS server on 127.0.0.1:443 with real state.
 * The apps, their init tokens and products come from store.json beside this file; receipts and
 * payments are kept per device (the androidID header) and app. Every call must carry the APIKEY
 * that util.Crypto makes for the current hour, or it gets a 401. It is a billing stand-in: a
 * payment stays unpaid until a test's own call to markPaid.
 */
public class StoreServer {
    static final int UNKNOWN_APP = 1;
    static final int INVALID_TOKEN = 2;
    static final int UNKNOWN_PRODUCT = 3;
    static final int NOT_OWNED = 4;
    static final int UNKNOWN_PAYMENT = 5;

    private static final long HOUR_MILLIS = 3600000L;

    private final JSONObject data;
    private final HttpsServer server;
    /** Receipts by device and app. */
    private final Map<String, List<JSONObject>> receipts = new HashMap<>();
    /** Payments by id; the device, app and cpOrderID are kept in each. */
    private final Map<String, JSONObject> payments = new LinkedHashMap<>();
    /** Added to this server's clock when it checks the APIKEY, so a test can put it in another hour. */
    private long clockOffsetMillis;

    private StoreServer(JSONObject data, HttpsServer server) {
        this.data = data;
        this.server = server;
    }

    /**
     * Starts the server with the data file of the store.data property (default
     * stubs/server/store.json) and the key of the store.keystore property, made by the build.
     */
    public static StoreServer start() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("store.data", "stubs/server/store.json"))), StandardCharsets.UTF_8));
        char[] password = System.getProperty("store.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("store.keystore", "target/store-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StoreServer store = new StoreServer(data, https);
        https.createContext("/", store::handle);
        https.start();
        return store;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setClockOffsetMillis(long clockOffsetMillis) {
        this.clockOffsetMillis = clockOffsetMillis;
    }

    /**
     * The test's own call that pays the pending payment of cpOrderId: its receipt, SUCCESS, joins
     * the device's inventory for the app.
     */
    public synchronized void markPaid(String cpOrderId) throws JSONException {
        for (JSONObject payment : payments.values()) {
            if (payment.getString("cpOrderID").equals(cpOrderId) && payment.getString("status").equals("PENDING")) {
                payment.put("status", "SUCCESS").put("payTime", String.valueOf(System.currentTimeMillis()));
                receiptsOf(payment.getString("device"), payment.getString("appID")).add(receipt(payment));
                return;
            }
        }
        throw new IllegalArgumentException("No pending payment " + cpOrderId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        String type = "application/json";
        int status = 200;
        try {
            if (path.startsWith("/udpweb/pay/")) {
                reply = payPage(path.substring("/udpweb/pay/".length()));
                type = "text/html";
            } else if (!apikey(System.currentTimeMillis() + clockOffsetMillis).equals(exchange.getRequestHeaders().getFirst("APIKEY"))) {
                status = 401;
                reply = error(401, "Invalid API key").toString();
            } else {
                String device = String.valueOf(exchange.getRequestHeaders().getFirst("androidID"));
                reply = answer(path, device, form(exchange)).toString();
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = "{\"success\":0,\"errorCode\":400,\"errorMessage\":\"Bad request: " + e.getMessage() + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // No connection outlives a request, so none is left to a server that a test has stopped.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, String device, Map<String, String> form) throws JSONException {
        if (path.startsWith("/udpweb/init/")) {
            String[] parts = path.substring("/udpweb/init/".length()).split("/");
            JSONObject app = app(parts[0]);
            if (app == null || parts.length < 2 || !app.getString("packageName").equals(parts[1])) return error(UNKNOWN_APP, "Unknown app");
            if (!app.getString("initToken").equals(form.get("initToken"))) return error(INVALID_TOKEN, "Invalid init token");
            JSONObject answer = new JSONObject().put("exist", true);
            if (app.has("country")) answer.put("country", app.getString("country"));
            return ok(answer);
        }
        JSONObject app = app(form.get("appID"));
        if (app == null) return error(UNKNOWN_APP, "Unknown app");
        String appId = app.getString("appId");
        switch (path) {
            case "/udpweb/products/list": {
                String ids = form.get("productIDs");
                List<JSONObject> found = new ArrayList<>();
                JSONArray products = app.getJSONArray("products");
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    if (ids == null || ("," + ids + ",").contains("," + product.getString("productID") + ",")) found.add(product);
                }
                return ok(new JSONObject().put("products", page(found, form)));
            }
            case "/udpweb/purchases/inventory":
                return ok(new JSONObject().put("receipts", page(receiptsOf(device, appId), form)));
            case "/udpweb/purchases/consume": {
                List<JSONObject> owned = receiptsOf(device, appId);
                for (JSONObject receipt : owned) {
                    if (receipt.getString("cpOrderID").equals(form.get("cpOrderID")) && receipt.getString("productID").equals(form.get("productID"))) {
                        owned.remove(receipt);
                        return ok(receipt);
                    }
                }
                return error(NOT_OWNED, "Purchase not owned");
            }
            case "/udpweb/products/purchasable": {
                JSONObject product = product(app, form.get("productID"));
                if (product == null) return error(UNKNOWN_PRODUCT, "Unknown product");
                // A product that is not consumable can be bought once.
                boolean owned = false;
                for (JSONObject receipt : receiptsOf(device, appId)) owned |= receipt.getString("productID").equals(product.getString("productID"));
                return ok(new JSONObject().put("purchasable", product.getInt("consumable") == 1 || !owned));
            }
            case "/udpweb/payment/geturl": {
                JSONObject product = product(app, form.get("productID"));
                if (product == null) return error(UNKNOWN_PRODUCT, "Unknown product");
                String id = String.valueOf(payments.size() + 1);
                JSONObject payment = new JSONObject(form).put("device", device).put("status", "PENDING")
                        .put("currency", product.getString("currency")).put("amount", product.getString("price"))
                        .put("title", product.getString("title"));
                payments.put(id, payment);
                return ok(new JSONObject().put("url", "https://www.store.example/udpweb/pay/" + id));
            }
            default:
                if (path.startsWith("/udpweb/payment/check/")) {
                    String cpOrderId = path.substring("/udpweb/payment/check/".length());
                    for (JSONObject payment : payments.values()) {
                        if (payment.getString("device").equals(device) && payment.getString("appID").equals(appId)
                                && payment.getString("cpOrderID").equals(cpOrderId)) {
                            JSONObject receipt = receipt(payment);
                            if (payment.getString("status").equals("PENDING")) receipt.put("status", "CANCELED");
                            return ok(receipt);
                        }
                    }
                    return error(UNKNOWN_PAYMENT, "Payment not found");
                }
                throw new IllegalArgumentException("unknown path " + path);
        }
    }

    private String payPage(String id) throws JSONException {
        JSONObject payment = payments.get(id);
        if (payment == null) throw new IllegalArgumentException("unknown payment " + id);
        return "<html><body><h1>" + payment.getString("title") + "</h1><p>" + payment.getString("amount") + " "
                + payment.getString("currency") + "</p><p>Order " + payment.getString("cpOrderID") + ": "
                + payment.getString("status") + "</p><p>This stand-in takes no payment.</p>"
                + "<a href=\"https://www.store.example/udpweb/paymentko\">Cancel</a></body></html>";
    }

    private static JSONObject receipt(JSONObject payment) throws JSONException {
        JSONObject receipt = new JSONObject();
        for (String key : new String[]{"status", "productID", "payTime", "cpOrderID", "uid", "currency", "country", "amount", "developerPayload"}) {
            if (payment.has(key)) receipt.put(key, payment.get(key));
        }
        return receipt;
    }

    private JSONObject app(String appId) throws JSONException {
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("appId").equals(appId)) return apps.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject product(JSONObject app, String productId) throws JSONException {
        JSONArray products = app.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("productID").equals(productId)) return products.getJSONObject(i);
        }
        return null;
    }

    private List<JSONObject> receiptsOf(String device, String appId) {
        return receipts.computeIfAbsent(device + "/" + appId, key -> new ArrayList<>());
    }

    private static JSONArray page(List<JSONObject> items, Map<String, String> form) {
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(form.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        JSONArray page = new JSONArray();
        for (int i = offset; i < items.size() && page.length() < limit; i++) page.put(items.get(i));
        return page;
    }

    private String apikey(long millis) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((data.getString("apikeySalt") + millis / HOUR_MILLIS).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("success", 1).put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("success", 0).put("errorCode", code).put("errorMessage", message);
    }
}
