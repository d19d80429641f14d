/*
 * Calls a payment backend's Google Play endpoints through a SupportApi.Transport. products fetches
 * the catalogue and checks its channel, package and product set. create, status, verify, cancel
 * and consume each act on one order keyed by its requestId. Each of these passes the response
 * through validate, which checks the echoed identifiers, status, flags and the purchase-token
 * proof.
 */
package com.garretro.takeandjam;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class GooglePlayApi {
    private final SupportApi.Transport transport;
    GooglePlayApi() { this(new SupportApi.HttpsTransport("https://www.payments.example/takeandjam/payments/")); }
    GooglePlayApi(SupportApi.Transport transport) { this.transport = transport; }
    JSONObject products() throws Exception {
        JSONObject response = transport.request("GET", "v1/google-play/products", null, null);
        // enabled must be a JSON boolean but its value is not checked, so false passes. channel
        // and packageName must match exactly.
        if (!(response.get("enabled") instanceof Boolean) || !"google_play".equals(response.getString("channel"))
                || !"com.garretro.takeandjam".equals(response.getString("packageName")))
            throw new IOException("Invalid Play catalog");
        JSONArray products = response.getJSONArray("productIds");
        HashSet<String> declared = new HashSet<>();
        for (int index = 0; index < products.length(); index++) {
            // Each id must be one of support_tier_01 to support_tier_06 and appear once. Together
            // with the size check, the list must be exactly those six ids.
            if (!products.getString(index).matches("support_tier_0[1-6]")
                    || !declared.add(products.getString(index))) throw new IOException("Invalid Play product");
        }
        if (declared.size() != 6) throw new IOException("Incomplete Play catalog");
        return response;
    }
    JSONObject create(String visitorId, JSONObject order) throws Exception {
        // Only requestId and productId are sent. The order's other fields are used just for
        // validating the reply.
        JSONObject payload = new JSONObject()
                .put("requestId", order.getString("requestId"))
                .put("productId", order.getString("productId"));
        return validate(transport.request("POST", "v1/google-play/orders", visitorId, payload), order);
    }
    JSONObject status(String visitorId, JSONObject order) throws Exception {
        return validate(transport.request("GET", path(order), visitorId, null), order);
    }
    JSONObject verify(String visitorId, JSONObject order) throws Exception {
        JSONObject payload = new JSONObject().put("purchaseToken", order.getString("purchaseToken"));
        return validate(transport.request("POST", path(order) + "/verify", visitorId, payload), order);
    }
    JSONObject cancel(String visitorId, JSONObject order) throws Exception {
        return validate(transport.request("POST", path(order) + "/cancel", visitorId, new JSONObject()), order);
    }
    JSONObject consume(String visitorId, JSONObject order) throws Exception {
        return validate(transport.request("POST", path(order) + "/consume", visitorId, new JSONObject()), order);
    }
    private String path(JSONObject order) throws Exception {
        String requestId = order.getString("requestId");
        // requestId must be a lowercase hex 8-4-4-4-12 UUID, so only hex digits and hyphens reach
        // the request path.
        if (!requestId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
            throw new IOException("Invalid Play request");
        return "v1/google-play/orders/" + requestId;
    }
    static JSONObject validate(JSONObject response, JSONObject requested) throws Exception {
        if (!"google_play".equals(response.getString("channel"))
                || !requested.getString("requestId").equals(response.getString("requestId"))
                || !requested.getString("productId").equals(response.getString("productId")))
            throw new IOException("Mismatched Play order");
        String status = response.getString("status");
        if (!status.matches("PENDING|PAID|CLOSED|ABANDONED")) throw new IOException("Unknown Play result");
        // JSONObject.get throws when a key is absent, so both flags must be present and boolean.
        if (!(response.get("consumed") instanceof Boolean) || !(response.get("isTest") instanceof Boolean))
            throw new IOException("Invalid Play state");
        // A missing or JSON-null purchaseTokenHash becomes empty.
        String hash = response.isNull("purchaseTokenHash") ? "" : response.optString("purchaseTokenHash", "");
        // The proof is checked for PAID orders and for any status that carries a hash, including
        // PENDING.
        if (status.equals("PAID") || !hash.isEmpty()) {
            // The hash must be 64 lowercase hex characters, and tradeNo must be "google_play:"
            // followed by that hash.
            if (!hash.matches("[0-9a-f]{64}")
                    || !("google_play:" + hash).equals(response.getString("tradeNo")))
                throw new IOException("Invalid Play proof");
            String requested_hash = requested.optString("purchaseTokenHash", "");
            // A raw purchaseToken on the request takes precedence over any stored
            // purchaseTokenHash and is hashed with CompanionStore.purchaseHash.
            if (requested.has("purchaseToken")) requested_hash = CompanionStore.purchaseHash(requested.getString("purchaseToken"));
            // An empty requested hash skips the comparison, as for an order that has no token yet.
            if (!requested_hash.isEmpty() && !requested_hash.equals(hash))
                throw new IOException("Mismatched Play purchase");
        }
        if (status.equals("PAID")) {
            Object paidAt = response.get("paidAt");
            // This reads as (not Integer and not Long) or not positive. A fractional or string
            // paidAt fails, and so does 0.
            if (!(paidAt instanceof Integer) && !(paidAt instanceof Long) || response.getLong("paidAt") <= 0)
                throw new IOException("Invalid Play settlement");
        }
        return response;
    }
}
