/*
 * Signs requests to a remote AI configuration service and unwraps its encrypted reply into a
 * checked endpoint, key, model and effort. A Credential read from the bundled JSON asset signs
 * with HMAC-SHA256. Request.fresh adds a one-off X25519 key whose public half is signed and sent.
 * open derives an AES-256-GCM key from the server's public key and that private key, checks the
 * reply against the request's canonical bytes, and validates the fields. Secret arrays are zeroed
 * once nothing owns them, so a Request must be closed only after open returns.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class ScoreAiProtocol {
    static final URI CONFIG = URI.create("https://www.scoreapp.example/takeandjam/api/ai-config");
    static final String PATH = "/takeandjam/api/ai-config";
    private static final String ALGORITHM = "X25519-HKDF-SHA256-AES-256-GCM";
    private static final Set<String> EFFORTS = new HashSet<>(Arrays.asList("off", "low", "medium", "high", "max"));
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Credential implements AutoCloseable {
        final String id;
        private final byte[] secret;

        Credential(String id, byte[] secret) throws IOException {
            // Ids are 1 to 64 letters, digits, dots, underscores or hyphens, and secrets are
            // exactly 32 bytes. The array is kept as given, so close zeroes the caller's own
            // bytes.
            if (!id.matches("[A-Za-z0-9._-]{1,64}") || secret.length != 32) {
                throw new IOException("AI App 凭证不可用。");
            }
            this.id = id;
            this.secret = secret;
        }

        /**
         * Reads at most 16 KiB through ScoreStudioActivity.bounded and takes key_id plus a base64
         * secret of exactly 32 bytes. Any failure becomes the same generic IOException, and
         * finally zeroes the file bytes and any secret not yet handed over.
         */
        static Credential load(Context context) throws IOException {
            byte[] file = null;
            byte[] secret = null;
            try {
                try (InputStream input = context.getAssets().open("ai-config-client.json")) {
                    file = ScoreStudioActivity.bounded(input, 16 * 1024);
                }
                try {
                    JSONObject json = new JSONObject(decode(file));
                    secret = b64(json.getString("secret"), 32);
                    Credential credential = new Credential(json.getString("key_id"), secret);
                    // The secret now belongs to the credential and must not be wiped here.
                    secret = null;
                    return credential;
                } catch (Exception e) {
                    throw new IOException("AI App 凭证不可用。");
                }
            } finally {
                wipe(file, secret);
            }
        }

        /**
         * Keeps the current credential when its id is already targetKeyId. Otherwise it wipes that
         * credential and reads the 32-byte secret stored under the id in the asset's
         * relay_previous_keys object, failing with the generic IOException if it is absent.
         */
        static Credential loadRelay(Context context, String targetKeyId) throws IOException {
            Credential current = load(context);
            if (current.id.equals(targetKeyId)) return current;
            current.close();
            byte[] file = null;
            byte[] secret = null;
            try {
                try (InputStream input = context.getAssets().open("ai-config-client.json")) {
                    file = ScoreStudioActivity.bounded(input, 16 * 1024);
                    JSONObject old = new JSONObject(decode(file)).getJSONObject("relay_previous_keys");
                    secret = b64(old.getString(targetKeyId), 32);
                    Credential credential = new Credential(targetKeyId, secret);
                    // The secret now belongs to the credential and must not be wiped here.
                    secret = null;
                    return credential;
                }
            } catch (Exception e) {
                throw new IOException("AI App 凭证不可用。");
            } finally {
                wipe(file, secret);
            }
        }

        /**
         * Returns the HMAC-SHA256 as 64 lowercase hex chars and zeroes the raw MAC afterwards.
         */
        String sign(byte[] message) throws Exception {
            byte[] mac = hmac(secret, message);
            try {
                return hex(mac);
            } finally {
                wipe(mac);
            }
        }

        @Override
        public void close() {
            wipe(secret);
        }
    }

    static final class Request implements AutoCloseable {
        final byte[] canonical;
        final Map<String, String> headers;
        /**
         * decrypt reads this key directly, so close must not run before open has finished.
         */
        private final byte[] privateKey;

        Request(Credential credential, long timestamp, String nonce, byte[] privateKey) throws Exception {
            this.privateKey = privateKey;
            byte[] publicKey = ScoreAiNative.x25519(privateKey, null);
            if (publicKey == null) throw new IOException("AI 请求签名失败。");
            String encodedPublic = Base64.getEncoder().encodeToString(publicKey);
            // Seven newline-joined lines with no trailing newline, ending in the public key, so
            // the signature covers that key. decrypt reuses these same bytes as AES-GCM associated
            // data.
            canonical = utf8(String.join("\n", "TAJ-AI-CONFIG-1", "GET", PATH,
                    credential.id, Long.toString(timestamp), nonce, encodedPublic));
            headers = auth(credential, timestamp, nonce, canonical);
            // auth returns a mutable LinkedHashMap, so this header is appended last.
            headers.put("X-TAJ-Public-Key", encodedPublic);
        }

        /**
         * The timestamp is in seconds, and the nonce is 16 random bytes written as 32 hex chars.
         * On failure the key is zeroed here, since no Request exists yet to close it.
         */
        static Request fresh(Credential credential) throws Exception {
            byte[] privateKey = random(32);
            try {
                return new Request(credential, System.currentTimeMillis() / 1000L,
                        hex(random(16)), privateKey);
            } catch (Exception | Error e) {
                wipe(privateKey);
                throw e;
            }
        }

        @Override
        public void close() {
            wipe(privateKey);
        }
    }

    static final class Configuration {
        final URI endpoint;
        final String key;
        final String model;
        final String effort;

        Configuration(URI endpoint, String key, String model, String effort) {
            this.endpoint = endpoint;
            this.key = key;
            this.model = model;
            this.effort = effort;
        }

        /**
         * A missing port counts as 443, and Locale.ROOT keeps the lowercasing independent of the
         * device locale. For example, host Api.Test with no port gives api.test:443, plus the
         * relay suffix when relay is true.
         */
        String provider(boolean relay) {
            int port = endpoint.getPort() < 0 ? 443 : endpoint.getPort();
            return endpoint.getHost().toLowerCase(Locale.ROOT) + ":" + port
                    + (relay ? "+proxy.example" : "");
        }

        @Override
        public String toString() {
            return "AI configuration";
        }
    }

    static class InvalidResponse extends IOException {
        InvalidResponse() { super("AI 服务返回了无效响应。"); }
    }

    static class Unavailable extends IOException {
        Unavailable() { super("AI 功能暂不可用。"); }
    }

    /**
     * Relay signatures use their own version tag and put the hex SHA-256 of body where Request
     * puts the public key. This binds the method, the path and the exact body bytes, and each call
     * gets a fresh timestamp and nonce.
     */
    static Map<String, String> relayHeaders(Credential credential, String method, String path, byte[] body)
            throws Exception {
        long timestamp = System.currentTimeMillis() / 1000L;
        String nonce = hex(random(16));
        String canonical = String.join("\n", "TAJ-YUE2-1", method, path, credential.id,
                Long.toString(timestamp), nonce,
                hex(MessageDigest.getInstance("SHA-256").digest(body)));
        return auth(credential, timestamp, nonce, utf8(canonical));
    }

    private static Map<String, String> auth(Credential credential, long timestamp,
                                            String nonce, byte[] canonical) throws Exception {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-TAJ-Key-ID", credential.id);
        headers.put("X-TAJ-Timestamp", Long.toString(timestamp));
        headers.put("X-TAJ-Nonce", nonce);
        headers.put("X-TAJ-Signature", credential.sign(canonical));
        return headers;
    }

    /**
     * An empty body means Unavailable rather than malformed. The two own exception types pass
     * through unchanged, and any other failure, such as a failed GCM tag, becomes InvalidResponse.
     */
    static Configuration open(Request request, byte[] response) throws IOException {
        if (response.length == 0) throw new Unavailable();
        byte[] plain = null;
        try {
            plain = decrypt(request, response);
            return configuration(plain);
        } catch (InvalidResponse | Unavailable e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidResponse();
        } finally {
            wipe(plain);
        }
    }

    static byte[] decrypt(Request request, byte[] response) throws Exception {
        if (response.length > 32 * 1024) throw new InvalidResponse();
        JSONObject envelope = new JSONObject(decode(response));
        // Input is capped at 32 KiB first. version must be a JSON integer, so "1" or 1.0 fail, and
        // algorithm must match exactly.
        if (!(envelope.opt("version") instanceof Integer) || envelope.getInt("version") != 1
                || !ALGORITHM.equals(envelope.opt("algorithm"))) {
            throw new InvalidResponse();
        }
        byte[] serverPublic = b64(envelope.getString("server_public_key"), 32);
        byte[] salt = b64(envelope.getString("salt"), 32);
        byte[] nonce = b64(envelope.getString("nonce"), 12);
        // expected -1 skips the size check. The bounds then allow anything from a bare 16-byte GCM
        // tag up to 16400 bytes, which is 16384 plaintext bytes plus the tag.
        byte[] ciphertext = b64(envelope.getString("ciphertext"), -1);
        if (ciphertext.length < 16 || ciphertext.length > 16400) throw new InvalidResponse();

        byte[] shared = null;
        byte[] prk = null;
        byte[] key = null;
        try {
            shared = ScoreAiNative.x25519(request.privateKey, serverPublic);
            if (shared == null) throw new InvalidResponse();
            // HKDF-SHA256: extract with the salt, then the first expand block with the info string.
            prk = hmac(salt, shared);
            // One expand block is enough because its 32-byte output is exactly an AES-256 key.
            key = hmac(prk, utf8("takeandjam-ai-config-v1" + (char) 0x01));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            // Using the canonical request as associated data makes a reply sealed for any other
            // request fail the tag check.
            cipher.updateAAD(request.canonical);
            return cipher.doFinal(ciphertext);
        } finally {
            wipe(shared, prk, key);
        }
    }

    private static Configuration configuration(byte[] bytes) throws Unavailable {
        try {
            JSONObject json = new JSONObject(decode(bytes));
            String rawEndpoint = field(json, "api_url");
            String key = field(json, "api_key");
            String model = field(json, "model");
            String effort = field(json, "reasoning_effort");
            URI url = new URI(rawEndpoint);
            // Requires https with a host, no user info, query or fragment, and a port that is
            // neither 0 nor above 65535. effort must also be one of EFFORTS.
            if (!"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null
                    || url.getHost().isEmpty() || url.getRawUserInfo() != null
                    || url.getRawQuery() != null || url.getRawFragment() != null
                    || url.getPort() == 0 || url.getPort() > 65535 || !EFFORTS.contains(effort)) {
                throw new Unavailable();
            }
            // Trailing slashes are removed, then the suffix is added unless it is already there.
            // /v1/ becomes /v1/chat/completions, as does /v1/chat/completions/, and an empty path
            // becomes /chat/completions.
            String path = url.getRawPath().replaceFirst("/+$", "");
            if (!path.endsWith("/chat/completions")) path += "/chat/completions";
            return new Configuration(
                    new URI("https://" + url.getRawAuthority() + path),
                    key, model, effort);
        } catch (Exception e) {
            throw new Unavailable();
        }
    }

    private static String field(JSONObject json, String name) throws Exception {
        // json.get throws on a missing name, which configuration turns into Unavailable. Control
        // characters are checked before trimming, so even a trailing newline rejects the value.
        if (!(json.get(name) instanceof String)) throw new Unavailable();
        String value = json.getString(name);
        if (value.trim().isEmpty() || value.chars().anyMatch(Character::isISOControl)) {
            throw new Unavailable();
        }
        return value.trim();
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] hmac(byte[] key, byte[] value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }

    private static byte[] b64(String value, int expected) throws IOException {
        try {
            byte[] bytes = Base64.getDecoder().decode(value);
            // Re-encoding must reproduce the input exactly, which rejects non-canonical text. QQ
            // decodes but re-encodes as QQ==, and QR== yields the same byte as QQ==. Rejected
            // bytes are zeroed first.
            if ((expected >= 0 && bytes.length != expected)
                    || !Base64.getEncoder().encodeToString(bytes).equals(value)) {
                wipe(bytes);
                throw new InvalidResponse();
            }
            return bytes;
        } catch (IllegalArgumentException e) {
            throw new InvalidResponse();
        }
    }

    static String hex(byte[] value) {
        char[] chars = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            // Masking stops bytes from 0x80 upward from giving negative indexes. For example, 0xAF
            // gives 175, whose nibbles are 10 and 15, so the output is af.
            int x = value[i] & 0xff;
            chars[i * 2] = "0123456789abcdef".charAt(x >> 4);
            chars[i * 2 + 1] = "0123456789abcdef".charAt(x & 0x0f);
        }
        return new String(chars);
    }

    static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Malformed or unmappable bytes throw CharacterCodingException instead of becoming replacement
     * characters.
     */
    static String decode(byte[] bytes) throws IOException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Nulls are skipped so finally blocks can pass buffers that were never assigned.
     */
    private static void wipe(byte[]... buffers) {
        for (byte[] buffer : buffers) {
            if (buffer != null) Arrays.fill(buffer, (byte) 0);
        }
    }
}
