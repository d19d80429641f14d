/*
 * Talks to a remote queue relay to create, poll, cancel and fetch audio jobs, reaching the network
 * only through the injected Transport. Every JSON reply passes through checked, parse and the
 * typed getters, which turn any malformed or oversized reply into a Failure with status 0 and code
 * "invalid_response". An Intent ties a job id to its bearer token, installation id, creation time
 * and key id. The usual order is protocol to check the relay, then lookupOrCreate to poll or start
 * a job, and download once it has succeeded. cancel may be called at any point.
 */
package com.garretro.takeandjam;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class YuE2Queue {
    /**
     * Implementations return a Response that the caller closes; every caller here opens it in
     * try-with-resources.
     */
    interface Transport { Response send(String method, String path, String bearer, String keyID, byte[] body, int timeout) throws Exception; }
    interface BeforeCreate { void check() throws Exception; }
    record Response(int status, Map<String,String> headers, InputStream stream) implements Closeable {
        /**
         * Header names match case-insensitively, and a missing header yields an empty string, so
         * the parsing code below treats it as invalid.
         */
        String header(String name) { for (var e : headers.entrySet()) if (name.equalsIgnoreCase(e.getKey())) return e.getValue(); return ""; }
        @Override public void close() throws IOException { stream.close(); }
    }
    record Status(String state, int ahead, int retryAfter, boolean paused, boolean cancelRequested, String error, Long expiresAt) {
        /**
         * Only failed, cancelled and expired count as terminal; succeeded and needs_attention do
         * not.
         */
        boolean terminal() { return Set.of("failed", "cancelled", "expired").contains(state); }
    }
    record Intent(String id, String token, String installation, long createdAt, String key) {
        Intent {
            // The id and installation must be 32 lowercase hex characters and the token 64.
            // createdAt must be positive.
            if (!id.matches("[a-f0-9]{32}") || !token.matches("[a-f0-9]{64}") || !installation.matches("[a-f0-9]{32}") || createdAt <= 0 || !key.matches("[A-Za-z0-9._-]{1,80}"))
                throw new IllegalArgumentException("Invalid relay intent");
        }
        /**
         * Keeps the token out of logs and exception messages.
         */
        @Override public String toString() { return "YuE2 relay intent"; }
        Map<String,Object> identity() { return Map.of("token", token, "installationID", installation, "createdAt", createdAt); }
        /**
         * The stored form is identity() plus id and keyID, which is exactly the set of keys read()
         * expects back.
         */
        Map<String,Object> stored() { var out = new LinkedHashMap<String,Object>(identity()); out.put("id", id); out.put("keyID", key); return out; }
        static Intent read(Map<String,Object> value) throws IOException {
            // Missing or mistyped fields already throw invalid() from string/integer. Pattern
            // failures from the constructor are mapped to the same Failure.
            try { return new Intent(string(value, "id"), string(value, "token"), string(value, "installationID"), integer(value, "createdAt"), string(value, "keyID")); }
            catch (IllegalArgumentException ignored) { throw invalid(); }
        }
    }
    static final class Failure extends IOException {
        final int status; final String code;
        Failure(int status, String code) { super("Relay request failed"); this.status = status; this.code = code; }
        /**
         * Failures from invalid() carry status 0, so they are never retryable.
         */
        boolean retryable() { return status == 408 || status == 429 || status >= 500 || (status == 409 && "audio_not_ready".equals(code)); }
    }

    /**
     * The value is 86400 seconds, one day. lookupOrCreate compares it against now minus createdAt,
     * so now must also be in seconds.
     */
    static final long INTENT_TTL = 24L * 60L * 60L;
    private static final String BASE = "/taj/v2/yue2/";
    private static final int MAX_AUDIO = 96 * 1024 * 1024;
    private static final byte[] EMPTY = new byte[0];
    private static final Set<String> STATES = Set.of(
        "queued", "submitting", "generating", "storing", "succeeded",
        "failed", "cancelled", "needs_attention", "expired"
    );
    private final Transport http;

    YuE2Queue(Transport http) { this.http = http; }

    /**
     * Requires a 200 reply with ok true and the expected service name. The only accepted
     * queueProtocol value is 2.
     */
    int protocol() throws Exception {
        try (var response = http.send("GET", "/health", null, null, EMPTY, 10_000)) {
            var value = checked(response, 200);
            if (!Boolean.TRUE.equals(value.get("ok")) || !"yue2-hf-relay".equals(value.get("service"))) throw invalid();
            // Relays that do not report a queue protocol speak version 1.
            if (!value.containsKey("queueProtocol")) return 1;
            if (integer(value, "queueProtocol") != 2L) throw invalid();
            return 2;
        }
    }

    Status lookupOrCreate(Intent intent, Map<String,Object> request, boolean quotaExhausted, long now) throws Exception {
        return lookupOrCreate(intent, request, quotaExhausted, now, () -> {});
    }

    Status lookupOrCreate(Intent intent, Map<String,Object> request, boolean quotaExhausted, long now, BeforeCreate beforeCreate) throws Exception {
        // Lookup always comes first, so repeating a create with the same intent reuses the
        // existing job instead of making a duplicate.
        try { return status("GET", "jobs/" + intent.id, intent, intent.token, EMPTY, 200, 15_000); }
        catch (Failure error) {
            if (error.status != 404) throw error;
            // With createdAt 1000 and now 87400, the age is 86400, which equals the TTL, so the
            // job is reported as expired and never created.
            if (quotaExhausted || now - intent.createdAt >= INTENT_TTL) throw new Failure(410, "expired");
            var body = new LinkedHashMap<String,Object>(intent.identity());
            body.put("requestID", intent.id); body.put("request", request);
            // The request is serialized and then validated. Either step throwing stops creation
            // before anything is sent.
            var bytes = PackJson.write(body); validate(request);
            // Caps the whole create body at 160,000 bytes.
            if (bytes.length > 160_000) throw invalid();
            // The hook runs only after every local check has passed, immediately before the POST.
            // If it throws, no job is created.
            beforeCreate.check();
            // Create sends no bearer token because the token travels inside the body. It expects
            // 202 rather than 200.
            return status("POST", "jobs", intent, null, bytes, 202, 30_000);
        }
    }

    boolean cancel(Intent intent) throws Exception {
        try { status("POST", "jobs/" + intent.id + "/cancel", intent, intent.token, PackJson.write(intent.identity()), 200, 15_000); return true; }
        catch (Failure error) {
            // 404, 410, and 409 with a non-empty code count as already cancelled or finished, so
            // cancel is idempotent.
            if (error.status == 404 || error.status == 410 || (error.status == 409 && !error.code.isEmpty())) return true;
            throw error;
        }
    }

    void download(Intent intent, Path destination, Runnable progress) throws Exception {
        try (var response = http.send("GET", BASE + "jobs/" + intent.id + "/audio", intent.token, intent.key, EMPTY, 180_000)) {
            // checked always throws when the status differs from 200, so the return is never
            // reached.
            if (response.status != 200) { checked(response, 200); return; }
            // Strips parameters, so "Audio/MPEG; x=1" becomes "audio/mpeg".
            var contentType = response.header("Content-Type").split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!Set.of("audio/mpeg", "audio/flac").contains(contentType)) throw invalid();
            int length; String etag;
            try { length = Integer.parseInt(response.header("Content-Length")); } catch (NumberFormatException ignored) { throw invalid(); }
            etag = response.header("ETag");
            // The ETag carries the MD5 of the audio body as quoted hex.
            if (length <= 0 || length > MAX_AUDIO || !etag.matches("\"[0-9a-f]{32}\"")) throw invalid();
            // The temp file is created beside the destination so the atomic move stays on one
            // filesystem.
            var temp = Files.createTempFile(destination.getParent(), ".relay-", ".part");
            try {
                var digest = MessageDigest.getInstance("MD5");
                try (var output = new FileOutputStream(temp.toFile())) {
                    var buffer = new byte[65_536]; int total = 0;
                    for (int count; (count = response.stream.read(buffer)) != -1; ) {
                        progress.run();
                        // Stops as soon as more bytes arrive than Content-Length promised, before
                        // writing them.
                        total += count; if (total > length) throw invalid();
                        output.write(buffer, 0, count); digest.update(buffer, 0, count);
                    }
                    // Rejects short bodies and any mismatch between the MD5 and the ETag.
                    if (total != length || !etag.equals("\"" + hex(digest.digest()) + "\"")) throw invalid();
                    // Flushes to disk before the rename so a completed file is never half-written.
                    output.getFD().sync();
                }
                progress.run();
                // After a successful move the temp path is gone, so the finally block's delete
                // does nothing. On any failure it removes the partial file.
                Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally { Files.deleteIfExists(temp); }
        }
    }

    private Status status(String method, String path, Intent intent, String token, byte[] body, int expected, int timeout) throws Exception {
        try (var response = http.send(method, BASE + path, token, intent.key, body, timeout)) {
            var value = checked(response, expected); var state = string(value, "status"); long ahead = integer(value, "ahead"), retry = integer(value, "retryAfter");
            // Both counters must fit in an int because Status stores them narrowed. The id must
            // echo the intent so a reply for another job is rejected.
            if (!intent.id.equals(string(value, "id")) || !STATES.contains(state) || ahead < 0 || ahead > Integer.MAX_VALUE || retry < 0 || retry > Integer.MAX_VALUE ||
                !(value.get("servicePaused") instanceof Boolean paused) || !(value.get("cancelRequested") instanceof Boolean cancel)) throw invalid();
            // A null or absent error becomes an empty string. expiresAt stays null when absent.
            return new Status(state, (int)ahead, (int)retry, paused, cancel, value.get("error") == null ? "" : string(value, "error"),
                value.get("expiresAt") == null ? null : integer(value, "expiresAt"));
        }
    }

    static Map<String,Object> checked(Response response, int expected) throws Exception {
        if (response.status != expected) {
            // A different 2xx status is a protocol mismatch, not a server failure.
            if (response.status >= 200 && response.status < 300) throw invalid();
            // The error code is best-effort: an unreadable body leaves it empty.
            String code = ""; try { code = string(parse(response.stream), "error"); } catch (IOException ignored) {}
            throw new Failure(response.status, code);
        }
        return parse(response.stream);
    }

    private static Map<String,Object> parse(InputStream input) throws IOException {
        var output = new ByteArrayOutputStream(); var buffer = new byte[4096];
        for (int count; (count = input.read(buffer)) != -1; ) {
            // The running total is checked before each write, so no reply body above 64 KiB is
            // ever buffered.
            if (output.size() + count > 64 * 1024) throw invalid();
            output.write(buffer, 0, count);
        }
        return parse(output.toByteArray());
    }
    static Map<String,Object> parse(byte[] bytes) throws IOException {
        try { return object(PackJson.parse(bytes)); } catch (PackJson.ParseException ignored) { throw invalid(); }
    }
    static Map<String,Object> object(Object value) throws IOException {
        if (!(value instanceof Map<?,?> map)) throw invalid();
        @SuppressWarnings("unchecked") var result = (Map<String,Object>)map; return result;
    }
    static String string(Map<String,Object> map, String key) throws IOException {
        if (!(map.get(key) instanceof String value)) throw invalid(); return value;
    }
    static long integer(Map<String,Object> map, String key) throws IOException {
        // Accepts only a Long; any other numeric type is rejected.
        if (!(map.get(key) instanceof Long value)) throw invalid(); return value;
    }
    static void validate(Map<String,Object> value) throws IOException {
        // Limits count UTF-16 chars, not bytes. Blank text is rejected.
        for (var field : Map.of("style", 1000, "lyrics", 12_000, "abc", 100_000).entrySet()) {
            var text = string(value, field.getKey());
            if (text.trim().isEmpty() || text.length() > field.getValue()) throw invalid();
            // REPORT makes unpaired surrogates fail the encode instead of being replaced.
            try { StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT).encode(CharBuffer.wrap(text)); }
            catch (CharacterCodingException ignored) { throw invalid(); }
        }
        long quality = integer(value, "quality"), seed = integer(value, "seed");
        // quality must be exactly 16 or 32, and seed must fall within 0 to Integer.MAX_VALUE.
        if ((quality != 16 && quality != 32) || seed < 0 || seed > Integer.MAX_VALUE) throw invalid();
    }
    static Failure invalid() { return new Failure(0, "invalid_response"); }
    /**
     * Produces two hex characters per byte, so 16 bytes give 32 characters.
     */
    static String random(int bytes) { var output = new byte[bytes]; new SecureRandom().nextBytes(output); return hex(output); }
    static String hex(byte[] bytes) {
        var out = new StringBuilder(bytes.length * 2);
        // Masking with 0xff avoids sign extension. Byte 0xAB gives "ab", always lowercase.
        for (byte b : bytes) { out.append(Character.forDigit((b & 0xff) >>> 4, 16)); out.append(Character.forDigit(b & 0xf, 16)); }
        return out.toString();
    }
}
