/*
 * A client for a payment backend that lists support tiers, creates orders, and polls or closes
 * them, checking every response before returning it. Calls go through a Transport, so another
 * implementation can replace the HTTPS one. The default transport targets a fixed base URL. create
 * and status both pass the server's order through validate against the order the caller selected,
 * so requestId, productId, amount and currency must echo back unchanged. Failed checks raise
 * IOException; non-200 replies raise ApiException carrying the HTTP code.
 */
package com.garretro.takeandjam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportApi {
    /**
     * path is appended to the transport's base. A null token omits authorization, and a null body
     * is allowed.
     */
    interface Transport { JSONObject request(String method, String path, String token, JSONObject body) throws Exception; }

    /**
     * Thrown by HttpsTransport for any non-200 response, so callers can read status to tell a
     * server rejection apart from a validation failure.
     */
    static final class ApiException extends IOException {
        final int status;
        ApiException(int status) { super("Payment API " + status); this.status = status; }
    }

    private final Transport transport;
    SupportApi() { this(new HttpsTransport("https://support.example/payments/")); }
    SupportApi(Transport transport) { this.transport = transport; }

    JSONObject products() throws Exception {
        JSONObject response = transport.request("GET", "v1/products", null, null);
        JSONArray products = response.getJSONArray("products");
        // A reply flagged as sandbox is rejected; a missing flag counts as false.
        if (response.optBoolean("sandbox", false)) throw new IOException("Payment environment mismatch");
        // The catalog must hold exactly six entries, and enabled must be a JSON boolean rather
        // than a string or a number.
        if (products.length() != 6 || !(response.get("enabled") instanceof Boolean)) throw new IOException("Invalid payment catalog");
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i); String id = product.getString("productId");
            // Ids must match support_tier_01 through support_tier_06 with no repeats, so six valid
            // entries means each tier appears exactly once. amountFen must be an integer from 1 to
            // 10000: 600 passes, while 0, 10001 and 6.5 fail.
            if (!id.matches("support_tier_0[1-6]") || !ids.add(id) || !"CNY".equals(product.getString("currency")) ||
                !wholeNumber(product.get("amountFen")) || product.getLong("amountFen") <= 0 || product.getLong("amountFen") > 10000)
                throw new IOException("Invalid support tier");
        }
        return response;
    }
    JSONObject create(String token, JSONObject selected) throws Exception {
        // Only requestId and productId are sent, so selected must also carry amountFen for
        // validate to compare against.
        return validate(transport.request("POST", "v1/orders", token, new JSONObject().put("requestId", selected.getString("requestId")).put("productId", selected.getString("productId"))), selected);
    }
    JSONObject status(String token, JSONObject expected, boolean close) throws Exception {
        // With close set, the call becomes a POST to the /close sub-path; otherwise a GET polls.
        // For example, requestId r1 gives v1/orders/r1 or v1/orders/r1/close.
        return validate(transport.request(close ? "POST" : "GET", "v1/orders/" + expected.getString("requestId") + (close ? "/close" : ""), token, null), expected);
    }
    static JSONObject validate(JSONObject order, JSONObject expected) throws Exception {
        // expected.getLong throws if expected lacks amountFen. The order's amount must be an
        // integer equal to the expected one.
        if (!expected.getString("requestId").equals(order.getString("requestId")) || !expected.getString("productId").equals(order.getString("productId")) || !wholeNumber(order.get("amountFen")) ||
            expected.getLong("amountFen") != order.getLong("amountFen") || !"CNY".equals(order.getString("currency"))) throw new IOException("Mismatched payment order");
        String status = order.getString("status");
        if (!status.equals("PENDING") && !status.equals("PAID") && !status.equals("CLOSED")) throw new IOException("Unknown payment result");
        // A PAID order needs a non-empty tradeNo and a positive paidAt. Missing fields read as
        // empty and 0, so they fail.
        if (status.equals("PAID") && (order.optString("tradeNo").isEmpty() || order.optLong("paidAt") <= 0)) throw new IOException("Incomplete payment result");
        return order;
    }
    /**
     * Accepts only Integer or Long, so fractional or otherwise typed amounts never pass.
     */
    private static boolean wholeNumber(Object value) { return value instanceof Integer || value instanceof Long; }

    static final class HttpsTransport implements Transport {
        private final String base;
        /**
         * The base must be https with a host, no user info, query or fragment, and must end in a
         * slash so paths append directly. A malformed URL also becomes an
         * IllegalArgumentException.
         */
        HttpsTransport(String base) { try { URL url = new URL(base); if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null || !base.endsWith("/")) throw new IllegalArgumentException("HTTPS payment endpoint required"); this.base = base;} catch (MalformedURLException e) { throw new IllegalArgumentException(e); } }
        @Override public JSONObject request(String method, String path, String token, JSONObject body) throws Exception {
            // Redirects are not followed, so a 3xx reply fails the 200 check. Timeouts are 12 s to
            // connect and 18 s per read.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12_000); connection.setReadTimeout(18_000); connection.setRequestMethod(method); connection.setRequestProperty("Accept","application/json"); if(token != null) connection.setRequestProperty("Authorization","Bearer "+token);
            // A POST with no body sends an empty JSON object. Fixed-length mode declares the exact
            // UTF-8 byte count.
            try { if(method.equals("POST")){ byte[] data=(body==null?"{}":body.toString()).getBytes(StandardCharsets.UTF_8); connection.setDoOutput(true); connection.setRequestProperty("Content-Type","application/json; charset=utf-8"); connection.setFixedLengthStreamingMode(data.length); try(OutputStream out=connection.getOutputStream()){out.write(data);} }
                // A non-200 code throws before the body is read. The body is read in 4 KB chunks,
                // and reading aborts once the total would exceed 262,144 bytes.
                int code=connection.getResponseCode(); if(code!=HttpsURLConnection.HTTP_OK) throw new ApiException(code); try(InputStream in=connection.getInputStream()){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]buffer=new byte[4096];int count;while((count=in.read(buffer))!=-1){if(out.size()+count>256*1024)throw new IOException("Payment response too large");out.write(buffer,0,count);}return new JSONObject(out.toString("UTF-8"));}
            } finally { connection.disconnect(); }
        }
    }
}
