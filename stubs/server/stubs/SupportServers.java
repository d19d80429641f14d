/*
 * Stand-ins for the support, update and download services, which can't be had here (tests and the
 * start only):
 * - the support payments API (support.example/payments/ and BuildConfig.SUPPORT_API_URL's
 *   api.example/takeandjam/payments/): v1/products lists the six tiers support_tier_01..06, POST
 *   v1/orders opens a PENDING order for the bearer token with an orderInfo for the Alipay SDK, GET
 *   v1/orders/<id> reads it back and POST v1/orders/<id>/close closes it. No payment service stands
 *   behind it, so an order never becomes PAID;
 * - the Play payments API (www.payments.example/takeandjam/payments/v1/google-play/): products,
 *   orders, status, verify, cancel and consume. It cannot ask Google Play about a purchase token,
 *   so verify leaves the order PENDING, cancel abandons it and consume refuses what is unpaid;
 * - the update feed (updates.example/takeandjam/updates.json), computed from the APK the APK hosts
 *   (dl.downloads.example, mirror.downloads.example) serve: stubs/server/apk/takeandjam-<version>.apk,
 *   a manifest-only package (com.garretro.takeandjam, versionCode 41) made with aapt and not
 *   signed, so UpdateDelivery.validate, which reads it with its signing certificates, refuses it;
 * - the resource packs (downloads.example/res/android/<pack>-<revision>/<file>.gz): each file is
 *   made from fixed bytes (a SHA-256 counter stream seeded by its path, FILES gives the sizes),
 *   wrapped in a stored-block gzip, and sent in small timed pieces so that a pause can land
 *   mid-transfer; assets/resource-packs/*.json pin their sizes and digests;
 * - the stem model's download mirror hosts (dl.resources.example, mirror.resources.example), which
 *   serve the model file StemServers serves.
 * Every download honours "Range: bytes=N-" with a 206 and its Content-Range. RANGES records the
 * Range header of each download request ("-" for none).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportServers {
    /** Tier amounts in fen, as the support API lists them. */
    static final long[] AMOUNTS = {100, 600, 1200, 2800, 5000, 10000};
    /** The release the update feed offers; it matches the manifest inside the APK. */
    public static final String VERSION = "0.4.28";
    public static final int VERSION_CODE = 41;
    /** Unpacked size of each resource-pack file, by its path inside the pack. */
    public static final Map<String, Integer> FILES = Map.of(
            "instrument-sounds.bin", 196_608,
            "score-ocr.bin", 65_536);
    public static final List<String> RANGES = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> PLAY = new ConcurrentHashMap<>();

    private SupportServers() {}

    private interface Body { void handle(HttpExchange exchange) throws Exception; }

    private static StubServer.Handler wrap(Body body) {
        return exchange -> {
            try {
                body.handle(exchange);
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    public static void register(StubServer server) {
        server.handle("support.example", "/payments/", wrap(exchange -> support(exchange, "/payments/")));
        server.handle("api.example", "/takeandjam/payments/", wrap(exchange -> support(exchange, "/takeandjam/payments/")));
        server.handle("www.payments.example", "/takeandjam/payments/v1/google-play/", wrap(SupportServers::play));
        server.handle("updates.example", "/takeandjam/updates.json", wrap(SupportServers::feed));
        server.handle("dl.downloads.example", "/takeandjam/android/", wrap(SupportServers::apk));
        server.handle("mirror.downloads.example", "/takeandjam/android/", wrap(SupportServers::apk));
        server.handle("downloads.example", "/res/android/", wrap(SupportServers::pack));
        server.handle("dl.resources.example", "/ai/android/htdemucs-onnx-fp16-", wrap(SupportServers::model));
        server.handle("mirror.resources.example", "/ai/android/htdemucs-onnx-fp16-", wrap(SupportServers::model));
    }

    // ---- support payments (Alipay channel) ----

    private static void support(HttpExchange exchange, String base) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(base.length());
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.equals("v1/products")) {
            JSONArray products = new JSONArray();
            for (int tier = 1; tier <= 6; tier++)
                products.put(new JSONObject().put("productId", "support_tier_0" + tier)
                        .put("amountFen", AMOUNTS[tier - 1]).put("currency", "CNY"));
            json(exchange, 200, new JSONObject().put("enabled", true).put("sandbox", false).put("products", products));
            return;
        }
        String token = bearer(exchange);
        if (token == null) { json(exchange, 401, new JSONObject().put("error", "token")); return; }
        if (method.equals("POST") && path.equals("v1/orders")) {
            JSONObject body = new JSONObject(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
            String requestId = body.getString("requestId"), productId = body.getString("productId");
            if (!productId.matches("support_tier_0[1-6]")) { json(exchange, 400, new JSONObject().put("error", "product")); return; }
            JSONObject order = ORDERS.get(requestId);
            if (order == null) {
                long amount = AMOUNTS[productId.charAt(productId.length() - 1) - '1'];
                order = new JSONObject().put("requestId", requestId).put("productId", productId)
                        .put("amountFen", amount).put("currency", "CNY").put("status", "PENDING")
                        .put("orderInfo", "app_id=stand-in&biz_content=" + new JSONObject()
                                .put("out_trade_no", requestId).put("total_amount", amount / 100.0)
                                .put("subject", productId));
                ORDERS.put(requestId, order);
                OWNERS.put(requestId, token);
            }
            answer(exchange, requestId, token);
            return;
        }
        String[] parts = path.split("/");
        if (parts.length >= 3 && parts[0].equals("v1") && parts[1].equals("orders") && ORDERS.containsKey(parts[2])) {
            if (method.equals("POST") && parts.length == 4 && parts[3].equals("close")) {
                JSONObject order = ORDERS.get(parts[2]);
                if (token.equals(OWNERS.get(parts[2])) && order.getString("status").equals("PENDING")) order.put("status", "CLOSED");
                answer(exchange, parts[2], token);
                return;
            }
            if (method.equals("GET") && parts.length == 3) { answer(exchange, parts[2], token); return; }
        }
        json(exchange, 404, new JSONObject().put("error", "order"));
    }

    private static void answer(HttpExchange exchange, String requestId, String token) throws Exception {
        if (!token.equals(OWNERS.get(requestId))) { json(exchange, 404, new JSONObject().put("error", "order")); return; }
        json(exchange, 200, ORDERS.get(requestId));
    }

    private static String bearer(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") && value.length() > 7 ? value.substring(7) : null;
    }

    // ---- Play payments ----

    private static void play(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/takeandjam/payments/v1/google-play/".length());
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.equals("products")) {
            JSONArray ids = new JSONArray();
            for (int tier = 1; tier <= 6; tier++) ids.put("support_tier_0" + tier);
            json(exchange, 200, new JSONObject().put("enabled", true).put("channel", "google_play")
                    .put("packageName", "com.garretro.takeandjam").put("productIds", ids));
            return;
        }
        String visitor = bearer(exchange);
        if (visitor == null) { json(exchange, 401, new JSONObject().put("error", "token")); return; }
        if (method.equals("POST") && path.equals("orders")) {
            JSONObject body = new JSONObject(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
            String requestId = body.getString("requestId"), productId = body.getString("productId");
            if (!productId.matches("support_tier_0[1-6]")) { json(exchange, 400, new JSONObject().put("error", "product")); return; }
            PLAY.putIfAbsent(visitor + " " + requestId, new JSONObject().put("channel", "google_play")
                    .put("requestId", requestId).put("productId", productId).put("status", "PENDING")
                    .put("consumed", false).put("isTest", false).put("purchaseTokenHash", JSONObject.NULL));
            json(exchange, 200, PLAY.get(visitor + " " + requestId));
            return;
        }
        String[] parts = path.split("/");
        JSONObject order = parts.length >= 2 && parts[0].equals("orders") ? PLAY.get(visitor + " " + parts[1]) : null;
        if (order == null) { json(exchange, 404, new JSONObject().put("error", "order")); return; }
        String action = parts.length == 3 ? parts[2] : "";
        if (method.equals("GET") && parts.length == 2) {
            json(exchange, 200, order);
        } else if (method.equals("POST") && action.equals("verify")) {
            // No Play Developer API here to confirm the token: the order stays as it was.
            new JSONObject(new String(StubServer.body(exchange), StandardCharsets.UTF_8)).getString("purchaseToken");
            json(exchange, 200, order);
        } else if (method.equals("POST") && action.equals("cancel")) {
            if (order.getString("status").equals("PENDING")) order.put("status", "ABANDONED");
            json(exchange, 200, order);
        } else if (method.equals("POST") && action.equals("consume") && order.getString("status").equals("PAID")) {
            json(exchange, 200, order.put("consumed", true));
        } else {
            json(exchange, 409, new JSONObject().put("error", "state"));
        }
    }

    // ---- app updates ----

    private static File apkFile() {
        return new File("stubs/server/apk/takeandjam-" + VERSION + ".apk");
    }

    private static void feed(HttpExchange exchange) throws Exception {
        byte[] apk = Files.readAllBytes(apkFile().toPath());
        JSONObject notes = new JSONObject();
        for (String language : new String[] {"zh-Hans", "zh-Hant", "en", "ja", "ko"})
            notes.put(language, VERSION + " (" + language + "): " + apkFile().getName());
        JSONObject mainland = new JSONObject().put("version", VERSION).put("versionCode", VERSION_CODE)
                .put("notes", notes).put("url", "https://dl.downloads.example/takeandjam/android/" + apkFile().getName())
                .put("bytes", apk.length).put("sha256", sha256(apk));
        JSONObject international = new JSONObject().put("version", VERSION).put("versionCode", VERSION_CODE)
                .put("notes", notes).put("url", "https://play.google.com/store/apps/details?id=com.garretro.takeandjam");
        json(exchange, 200, new JSONObject().put("schemaVersion", 1).put("channels", new JSONObject()
                .put("android-mainland", mainland).put("android-international", international)));
    }

    private static void apk(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/takeandjam/android/".length());
        if (!name.equals(apkFile().getName())) { StubServer.send(exchange, 404, "text/plain", "not found"); return; }
        ranged(exchange, Files.readAllBytes(apkFile().toPath()), 0);
    }

    // ---- resource packs ----

    private static void pack(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/res/android/".length()).split("/", 2);
        String file = parts.length == 2 && parts[0].matches("[a-z-]+-[0-9a-f]{8,64}") && parts[1].endsWith(".gz")
                ? parts[1].substring(0, parts[1].length() - 3) : null;
        if (file == null || !FILES.containsKey(file)) { StubServer.send(exchange, 404, "text/plain", "not found"); return; }
        ranged(exchange, gzip(content(file, FILES.get(file))), 16 * 1024);
    }

    /** The fixed bytes of a pack file: SHA-256 of path + counter, repeated to the size. */
    public static byte[] content(String path, int size) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] out = new byte[size];
            for (int block = 0; block * 32 < size; block++) {
                byte[] hash = digest.digest((path + "#" + block).getBytes(StandardCharsets.UTF_8));
                System.arraycopy(hash, 0, out, block * 32, Math.min(32, size - block * 32));
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A gzip member of stored (uncompressed) deflate blocks: the same bytes on every machine. */
    public static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff});
        int at = 0;
        do {
            int length = Math.min(65_535, data.length - at);
            out.write(at + length == data.length ? 1 : 0);
            out.write(length); out.write(length >> 8); out.write(~length); out.write(~length >> 8);
            out.write(data, at, length);
            at += length;
        } while (at < data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        long value = crc.getValue();
        for (int i = 0; i < 4; i++) out.write((int) (value >> (8 * i)));
        for (int i = 0; i < 4; i++) out.write(data.length >> (8 * i));
        return out.toByteArray();
    }

    public static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void model(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/ai/android/".length()).split("/");
        File file = parts.length == 2 ? new File("stubs/server/models", parts[1]) : null;
        if (file == null || !file.isFile()) { StubServer.send(exchange, 404, "text/plain", "not found"); return; }
        ranged(exchange, Files.readAllBytes(file.toPath()), 0);
    }

    /** Sends body from the Range offset; a positive piece size sends it in pieces 40 ms apart. */
    private static void ranged(HttpExchange exchange, byte[] body, int piece) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        RANGES.add(range == null ? "-" : range);
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        if (from >= body.length) { StubServer.send(exchange, 416, "text/plain", "range"); return; }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (from > 0) exchange.getResponseHeaders().set("Content-Range",
                "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        OutputStream out = exchange.getResponseBody();
        for (int at = from; at < body.length; ) {
            int length = piece > 0 ? Math.min(piece, body.length - at) : body.length - at;
            out.write(body, at, length);
            out.flush();
            at += length;
            if (piece > 0 && at < body.length) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        StubServer.send(exchange, status, "application/json", body.toString());
    }
}
