package pointstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's point store server (the AppConfig URLs), a billing service that can't be
 * had here: a small HTTP server on 127.0.0.1 that answers as BillingClient reads it. It issues
 * nonces, accepts only requests whose nonce comes encrypted with the store's public key, pages the
 * purchased items one at a time, and signs each purchase with the store's private key. It answers
 * unpaid: a purchase fails for want of points (402) until a test's own call gives points (setPoints);
 * items and purchases likewise exist only when a test's own call adds them.
 */
public class PointStoreServer {
    private final HttpServer server;
    private final KeyPair keys;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> items = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private int points = 0;

    public PointStoreServer(KeyPair keys) throws IOException {
        this.keys = keys;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: the user's points. */
    public synchronized void setPoints(int points) {
        this.points = points;
    }

    public synchronized int getPoints() {
        return points;
    }

    /** A test's own call: an item the store sells. */
    public void addItem(String id, String name, String description, int price) throws JSONException {
        items.put(id, new JSONObject().put("in_app_item_id", id).put("in_app_item_name", name)
                .put("description", description).put("price", price));
    }

    /** A test's own call: an item the user has bought. */
    public synchronized void addPurchase(String id) throws Exception {
        purchases.put(id, purchase(id));
    }

    public synchronized boolean owns(String id) {
        return purchases.containsKey(id);
    }

    private JSONObject purchase(String id) throws GeneralSecurityException, JSONException {
        String data = new JSONObject().put("in_app_item_id", id).put("order_id", UUID.randomUUID().toString()).toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("in_app_item_id", id).put("purchase_data", data)
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), form(exchange.getRequestURI().getRawQuery()), form(body(exchange)));
        } catch (Exception e) {
            answer = error(500, e.toString());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String path, Map<String, List<String>> query, Map<String, List<String>> body) throws Exception {
        if (path.endsWith("/iai/3/nonce")) {
            String nonce = UUID.randomUUID().toString();
            nonces.add(nonce);
            return new JSONObject().put("nonce", nonce).toString();
        }
        Map<String, List<String>> params = path.endsWith("/iai/3/purchase/in_app_item") ? body : query;
        if (!validNonce(first(params, "encrypt_nonce"))) {
            return error(401, "nonce が不正です。");
        }
        if (path.endsWith("/iai/3/in_app_items")) {
            JSONArray found = new JSONArray();
            for (String id : params.getOrDefault("in_app_item_ids[]", List.of())) {
                if (!items.containsKey(id)) {
                    return error(404, "アイテムが見つかりません。(" + id + ")");
                }
                found.put(items.get(id));
            }
            return new JSONObject().put("in_app_items", found).toString();
        }
        if (path.endsWith("/iai/3/purchase/product")) {
            List<JSONObject> owned = new ArrayList<>(purchases.values());
            String token = first(params, "continuation_token");
            int index = token == null ? 0 : Integer.parseInt(token);
            JSONObject page = new JSONObject().put("in_app_items",
                    new JSONArray(owned.subList(Math.min(index, owned.size()), Math.min(index + 1, owned.size()))));
            if (index + 1 < owned.size()) {
                page.put("continuation_token", String.valueOf(index + 1));
            }
            return page.toString();
        }
        if (path.endsWith("/iai/3/purchase/in_app_item")) {
            String id = first(params, "in_app_item_id");
            if (!items.containsKey(id)) {
                return error(404, "アイテムが見つかりません。(" + id + ")");
            }
            if (purchases.containsKey(id)) {
                return error(403, "既に購入済みです。");
            }
            int price = items.get(id).getInt("price");
            if (points < price) {
                return error(402, "ポイントが足りません。");
            }
            points -= price;
            JSONObject bought = purchase(id);
            purchases.put(id, bought);
            return new JSONObject().put("inapp_purchase_data", bought.getString("purchase_data"))
                    .put("inapp_data_signature", bought.getString("signature")).toString();
        }
        return error(404, "Not Found");
    }

    private boolean validNonce(String encrypted) {
        if (encrypted == null) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return nonces.contains(new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static String error(int code, String description) {
        return "{\"error\":" + code + ",\"error_description\":" + JSONObject.quote(description) + "}";
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, List<String>> form(String text) {
        Map<String, List<String>> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
