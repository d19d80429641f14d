/*
 * Stand-ins for the score AI services, which can't be had here (tests and the start only):
 * - the AI config server (www.scoreapp.example/takeandjam/api/ai-config): checks the app's HMAC
 *   signature with the credential in src/main/assets/ai-config-client.json and seals the language
 *   model settings for the request's X25519 key (HKDF-SHA256, AES-256-GCM, the canonical request as
 *   associated data), as ScoreAiProtocol reads them;
 * - the language model it names (llm.example/v1/chat/completions): answers in streamed
 *   chat-completion events, built from the request (recognition from the image bytes, suggestion
 *   from title and style, free-play style from bpm and sections, arrangement from the melody);
 * - the engine library archive (cdn.example/res/ios/engine-library-<rev>/engine-library.zip),
 *   whose files assets/ai-score/engine-library.json lists;
 * - the YuE2 relay (relay-host.example): /health, the v2 job queue and the v1 submit/events/file
 *   paths, signed with the same credential; and the song host (song-host.example) it names.
 *   Songs are FLAC tones made from the request's notation. Tests may set queueProtocol and outcome.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiServers {
    /** What /health reports: 2 for the job queue, 1 for the older submit/events relay. */
    public static volatile int queueProtocol = 2;
    /** The state a v2 job ends in once generated: succeeded, failed, expired or cancelled. */
    public static volatile String outcome = "succeeded";
    /** The engine library revision the archive path must name. */
    public static final String ENGINE_REVISION = "a1e0c0de5c0e2026";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();
    private static final Map<String, Map<String, Object>> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> SONGS = new ConcurrentHashMap<>();
    private static final Map<String, String> EVENTS = new ConcurrentHashMap<>();

    private AiServers() {}

    private interface Body { void handle(HttpExchange exchange) throws Exception; }

    /** org.json throws checked exceptions here; the harness takes IOExceptions. */
    private static StubServer.Handler wrap(Body body) {
        return exchange -> {
            try {
                body.handle(exchange);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    public static void register(StubServer server) {
        server.handle("www.scoreapp.example", "/takeandjam/api/ai-config", wrap(AiServers::config));
        server.handle("llm.example", "/v1/chat/completions", wrap(AiServers::chat));
        server.handle("cdn.example", "/res/ios/engine-library-", wrap(AiServers::engine));
        // A relay of the older protocol reports no queueProtocol.
        server.handle("relay-host.example", "/health", wrap(exchange -> json(exchange, 200, new JSONObject()
                .put("ok", true).put("service", "yue2-hf-relay")
                .putOpt("queueProtocol", queueProtocol == 2 ? 2 : null))));
        server.handle("relay-host.example", "/taj/v2/yue2/", wrap(AiServers::queue));
        server.handle("relay-host.example", "/taj/v1/yue2/", wrap(AiServers::legacy));
        server.handle("song-host.example", "/gradio_api/file=/tmp/gradio/", wrap(exchange -> {
            String hash = exchange.getRequestURI().getPath().replaceAll(".*/gradio/([a-f0-9]{64})/song\\.flac$", "$1");
            byte[] song = SONGS.get(hash);
            if (song == null) StubServer.send(exchange, 404, "text/plain", "");
            else StubServer.send(exchange, 200, "audio/flac", song);
        }));
    }

    // ---- credential and signatures -------------------------------------------------------------

    private static JSONObject credentialFile() throws Exception {
        return new JSONObject(Files.readString(Paths.get("src/main/assets/ai-config-client.json")));
    }

    /** The secret of a key id: the current one or one of relay_previous_keys. */
    private static byte[] secret(String keyId) throws Exception {
        JSONObject file = credentialFile();
        if (file.getString("key_id").equals(keyId)) return Base64.getDecoder().decode(file.getString("secret"));
        JSONObject old = file.optJSONObject("relay_previous_keys");
        return old == null || !old.has(keyId) ? null : Base64.getDecoder().decode(old.getString(keyId));
    }

    private static byte[] hmac(byte[] key, byte[] value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks X-TAJ-Signature over the canonical lines; null when the signature or clock fails. */
    private static String signed(HttpExchange exchange, String tag, String method, String path, String last)
            throws Exception {
        var headers = exchange.getRequestHeaders();
        String id = headers.getFirst("X-TAJ-Key-ID");
        String time = headers.getFirst("X-TAJ-Timestamp");
        String nonce = headers.getFirst("X-TAJ-Nonce");
        String signature = headers.getFirst("X-TAJ-Signature");
        if (id == null || time == null || nonce == null || signature == null || last == null) return null;
        byte[] secret = secret(id);
        if (secret == null || Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(time)) > 300) return null;
        String canonical = String.join("\n", tag, method, path, id, time, nonce, last);
        byte[] expected = hmac(secret, canonical.getBytes(StandardCharsets.UTF_8));
        return MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8).length == 64
                ? HEX.parseHex(signature) : new byte[0]) ? canonical : null;
    }

    /** The model key handed out to the app, tied to its credential. */
    private static String modelKey() throws Exception {
        JSONObject file = credentialFile();
        return "sk-standin-" + HEX.formatHex(hmac(Base64.getDecoder().decode(file.getString("secret")),
                "language-model".getBytes(StandardCharsets.UTF_8))).substring(0, 32);
    }

    // ---- AI config server ----------------------------------------------------------------------

    private static void config(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String clientKey = exchange.getRequestHeaders().getFirst("X-TAJ-Public-Key");
        String canonical = signed(exchange, "TAJ-AI-CONFIG-1", exchange.getRequestMethod(), path, clientKey);
        if (canonical == null || !exchange.getRequestMethod().equals("GET")) {
            StubServer.send(exchange, 401, "text/plain", "");
            return;
        }
        {
            byte[] plain = new JSONObject().put("api_url", "https://llm.example/v1")
                    .put("api_key", modelKey()).put("model", "standin-chat")
                    .put("reasoning_effort", "off").toString().getBytes(StandardCharsets.UTF_8);
            KeyPair server = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            byte[] clientPublic = Base64.getDecoder().decode(clientKey);
            PublicKey client = KeyFactory.getInstance("XDH").generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, littleEndian(clientPublic)));
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(server.getPrivate());
            agreement.doPhase(client, true);
            byte[] shared = agreement.generateSecret();
            byte[] salt = random(32);
            byte[] nonce = random(12);
            byte[] key = hmac(hmac(salt, shared), "takeandjam-ai-config-v1\u0001".getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(canonical.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(plain);
            Base64.Encoder b64 = Base64.getEncoder();
            json(exchange, 200, new JSONObject().put("version", 1)
                    .put("algorithm", "X25519-HKDF-SHA256-AES-256-GCM")
                    .put("server_public_key", b64.encodeToString(
                            toLittleEndian(((XECPublicKey) server.getPublic()).getU())))
                    .put("salt", b64.encodeToString(salt)).put("nonce", b64.encodeToString(nonce))
                    .put("ciphertext", b64.encodeToString(sealed)));
        }
    }

    private static BigInteger littleEndian(byte[] value) {
        byte[] big = new byte[value.length];
        for (int i = 0; i < value.length; i++) big[i] = value[value.length - 1 - i];
        big[0] &= 0x7f;
        return new BigInteger(1, big);
    }

    private static byte[] toLittleEndian(BigInteger value) {
        byte[] big = value.toByteArray();
        byte[] out = new byte[32];
        for (int i = 0; i < 32 && i < big.length; i++) out[i] = big[big.length - 1 - i];
        return out;
    }

    private static byte[] random(int length) {
        byte[] value = new byte[length];
        RANDOM.nextBytes(value);
        return value;
    }

    // ---- language model ------------------------------------------------------------------------

    private static void chat(HttpExchange exchange) throws Exception {
        if (!("Bearer " + modelKey()).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || !exchange.getRequestMethod().equals("POST")) {
            StubServer.send(exchange, 401, "application/json", "{\"error\":{\"message\":\"unauthorized\"}}");
            return;
        }
        JSONObject body = new JSONObject(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
        String answer = answer(body.getJSONArray("messages"));
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        for (int at = 0; at < answer.length(); at += 24) {
            String piece = answer.substring(at, Math.min(answer.length(), at + 24));
            event(out, new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                    .put("delta", new JSONObject().put("content", piece)).put("finish_reason", JSONObject.NULL))));
        }
        event(out, new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                .put("delta", new JSONObject()).put("finish_reason", "stop"))));
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void event(OutputStream out, JSONObject value) throws Exception {
        out.write(("data: " + value + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The model's answer, computed from what it was asked. */
    static String answer(JSONArray messages) throws Exception {
        String system = "";
        String text = "";
        byte[] image = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getString("role").equals("system")) system = message.optString("content");
            if (!message.getString("role").equals("user") || !text.isEmpty()) continue;
            Object content = message.get("content");
            JSONArray parts = content instanceof JSONArray array ? array
                    : new JSONArray().put(new JSONObject().put("type", "text").put("text", content));
            for (int p = 0; p < parts.length(); p++) {
                JSONObject part = parts.getJSONObject(p);
                if (part.optString("type").equals("text")) text += part.getString("text");
                if (part.optString("type").equals("image_url") && image == null) {
                    String url = part.getJSONObject("image_url").getString("url");
                    image = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1));
                }
            }
        }
        if (image != null) return recognition(image, text);
        JSONObject input;
        try {
            input = new JSONObject(text);
        } catch (Exception notJson) {
            return "收到：" + text;
        }
        if (input.has("original_lyrics")) {
            return "以" + input.getString("style") + "风格重新编排《" + input.optString("title") + "》："
                    + (input.getString("original_lyrics").isEmpty() ? "纯器乐，" : "保留原歌词，")
                    + "前奏由钢琴铺垫，主歌轻快，副歌加入鼓和贝斯，结尾回到主题。";
        }
        if (input.has("source")) return arrangement(input.getJSONObject("source"), system);
        if (input.has("sections") && input.has("bpm")) {
            long bpm = input.getLong("bpm");
            String key = input.optString("key", "C").replaceAll("[^A-Za-z#]", "");
            return new JSONObject().put("style", (bpm >= 110 ? "upbeat pop" : "mellow ballad")
                    + (input.has("lyrics_sample") ? ", warm lead vocal" : ", piano lead")
                    + ", key of " + (key.isEmpty() ? "C" : key) + ", " + bpm + " bpm feel, "
                    + input.getJSONArray("sections").length() + " section form").toString();
        }
        return "收到：" + text;
    }

    /** A transcription whose notes follow the image bytes, four bars of 4/4. */
    private static String recognition(byte[] image, String request) throws Exception {
        byte[] hash = sha256(image);
        StringBuilder score = new StringBuilder("X:1\nT:图片 " + HEX.formatHex(hash, 0, 3) + "\nK:1=C\nM:4/4\n");
        for (int bar = 0; bar < 4; bar++) {
            for (int note = 0; note < 4; note++) {
                score.append((hash[bar * 4 + note] & 0xff) % 7 + 1).append(note == 3 ? " |" : " ");
            }
            score.append(bar == 3 ? "]\n" : " ");
        }
        int bar = (hash[20] & 0xff) % 4 + 1;
        return new JSONObject().put("kind", "transcription").put("score", score.toString())
                .put("doubts", new JSONArray().put("第 " + bar + " 小节的音高不够清楚。")).toString();
    }

    /** A lead track with the melody and a bass track an octave below each bar's first note. */
    private static String arrangement(JSONObject source, String system) throws Exception {
        String[] instruments = system.replaceAll("(?s).*Available instruments:", "").trim().split("\\s+");
        String lead = instruments.length > 0 && !instruments[0].isEmpty() ? instruments[0] : "engine-keys";
        String low = instruments.length > 2 ? instruments[2] : lead;
        JSONArray notes = source.getJSONArray("notes");
        JSONArray melody = new JSONArray();
        JSONArray bass = new JSONArray();
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.getJSONObject(i);
            melody.put(new JSONObject(note.toString()).put("velocity", 0.8));
            if (note.getDouble("beat") % 4 == 0) {
                bass.put(new JSONObject().put("pitch", note.getInt("pitch") - 12)
                        .put("beat", note.getDouble("beat")).put("duration", 4).put("velocity", 0.6));
            }
        }
        return new JSONObject().put("tracks", new JSONArray()
                .put(new JSONObject().put("instrument", lead).put("notes", melody))
                .put(new JSONObject().put("instrument", low).put("notes", bass))).toString();
    }

    // ---- engine library ------------------------------------------------------------------------

    /** The library's files: each family catalog, the reverb table and two room noise prints. */
    public static Map<String, byte[]> engineFiles() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String family : new String[]{"engine-keys", "engine-guitars", "engine-bass", "engine-drums",
                "engine-strings", "engine-winds", "engine-world-synth"}) {
            files.put(family + "/catalog.json", new JSONObject().put("family", family)
                    .put("instruments", new JSONArray().put(family.substring(7) + "-1"))
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        files.put("engine-core/reverbs.json", "{\"rooms\":[{\"name\":\"studio\",\"decay\":0.6}]}"
                .getBytes(StandardCharsets.UTF_8));
        for (int seconds : new int[]{7, 29}) {
            byte[] noise = new byte[256];
            for (int i = 0; i < noise.length; i += 4) {
                int bits = Float.floatToIntBits((float) Math.sin(i * seconds) * 0.001f);
                for (int b = 0; b < 4; b++) noise[i + b] = (byte) (bits >> (8 * b));
            }
            files.put("engine-core/video-room-noise-" + seconds + ".f32", noise);
        }
        return files;
    }

    /** The archive, stored (not deflated) with a fixed time, so its bytes never change. */
    public static byte[] engineZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : engineFiles().entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                CRC32 crc = new CRC32();
                crc.update(file.getValue());
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(file.getValue().length);
                entry.setCompressedSize(file.getValue().length);
                entry.setCrc(crc.getValue());
                entry.setTime(1_700_000_000_000L);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void engine(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals(
                "/res/ios/engine-library-" + ENGINE_REVISION + "/engine-library.zip")) {
            StubServer.send(exchange, 404, "text/plain", "");
            return;
        }
        byte[] zip = engineZip();
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        if (from > 0 && from < zip.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
            byte[] rest = java.util.Arrays.copyOfRange(zip, from, zip.length);
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(206, rest.length);
            exchange.getResponseBody().write(rest);
            return;
        }
        StubServer.send(exchange, 200, "application/zip", zip);
    }

    // ---- YuE2 relay ----------------------------------------------------------------------------

    private static String relayPath(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
    }

    /** Reads the body and checks the relay signature over method, path and body. */
    private static byte[] relayBody(HttpExchange exchange) throws Exception {
        byte[] body = StubServer.body(exchange);
        String digest = HEX.formatHex(sha256(body));
        return signed(exchange, "TAJ-YUE2-1", exchange.getRequestMethod(), relayPath(exchange), digest) == null
                ? null : body;
    }

    private static void queue(HttpExchange exchange) throws Exception {
        byte[] body = relayBody(exchange);
        if (body == null) {
            json(exchange, 401, new JSONObject().put("error", "unauthorized"));
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring("/taj/v2/yue2/".length()).split("/");
        String method = exchange.getRequestMethod();
        String token = exchange.getRequestHeaders().getFirst("X-TAJ-Job-Token");
        if (method.equals("POST") && path.length == 1 && path[0].equals("jobs")) {
            JSONObject create = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String id = create.getString("requestID");
            Map<String, Object> fresh = new ConcurrentHashMap<>(Map.of("token", create.getString("token"),
                    "status", "queued", "polls", 0, "request", create.getJSONObject("request").toString()));
            Map<String, Object> job = JOBS.computeIfAbsent(id, key -> fresh);
            json(exchange, 202, status(id, job));
            return;
        }
        Map<String, Object> job = path.length >= 2 ? JOBS.get(path[1]) : null;
        if (job == null) {
            json(exchange, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        if (!job.get("token").equals(token)) {
            json(exchange, 403, new JSONObject().put("error", "forbidden"));
            return;
        }
        if (path.length == 3 && path[2].equals("cancel")) {
            job.put("status", "cancelled");
            json(exchange, 200, status(path[1], job));
        } else if (path.length == 3 && path[2].equals("audio")) {
            if (!job.get("status").equals("succeeded")) {
                json(exchange, 409, new JSONObject().put("error", "audio_not_ready"));
                return;
            }
            byte[] song = song(new JSONObject((String) job.get("request")));
            exchange.getResponseHeaders().set("ETag", "\"" + HEX.formatHex(md5(song)) + "\"");
            StubServer.send(exchange, 200, "audio/flac", song);
        } else {
            // Each look moves the job on: queued (one ahead), generating, then the outcome.
            int polls = (Integer) job.get("polls") + 1;
            job.put("polls", polls);
            if (job.get("status").equals("queued") && polls >= 1) job.put("status", "generating");
            else if (job.get("status").equals("generating")) job.put("status", outcome);
            json(exchange, 200, status(path[1], job));
        }
    }

    private static JSONObject status(String id, Map<String, Object> job) throws Exception {
        String state = (String) job.get("status");
        return new JSONObject().put("id", id).put("status", state)
                .put("ahead", state.equals("queued") ? 1 : 0).put("retryAfter", 1)
                .put("servicePaused", false).put("cancelRequested", state.equals("cancelled"))
                .put("error", state.equals("failed") ? "quota" : JSONObject.NULL)
                .put("expiresAt", System.currentTimeMillis() / 1000L + 7 * 86_400L);
    }

    private static void legacy(HttpExchange exchange) throws Exception {
        byte[] body = relayBody(exchange);
        if (body == null) {
            json(exchange, 401, new JSONObject().put("error", "unauthorized"));
            return;
        }
        String path = exchange.getRequestURI().getPath().substring("/taj/v1/yue2/".length());
        if (path.equals("submit") && exchange.getRequestMethod().equals("POST")) {
            String request = new String(body, StandardCharsets.UTF_8);
            String event = HEX.formatHex(sha256(body), 0, 16);
            EVENTS.put(event, request);
            json(exchange, 200, new JSONObject().put("event_id", event));
        } else if (path.startsWith("events/") && EVENTS.containsKey(path.substring(7))) {
            byte[] song = song(new JSONObject(EVENTS.get(path.substring(7))));
            String hash = HEX.formatHex(sha256(song));
            SONGS.put(hash, song);
            String url = "https://song-host.example/gradio_api/file=/tmp/gradio/" + hash + "/song.flac";
            StubServer.send(exchange, 200, "text/event-stream", "event: generating\ndata: null\n\n"
                    + "event: complete\ndata: " + new JSONArray().put(new JSONObject().put("url", url))
                    .put(JSONObject.NULL).put(JSONObject.NULL).put(JSONObject.NULL) + "\n\n");
        } else if (path.equals("file")) {
            String url = java.net.URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(4),
                    StandardCharsets.UTF_8);
            byte[] song = SONGS.get(url.replaceAll(".*/gradio/([a-f0-9]{64})/song\\.flac$", "$1"));
            if (song == null) json(exchange, 404, new JSONObject().put("error", "not_found"));
            else StubServer.send(exchange, 200, "audio/flac", song);
        } else {
            json(exchange, 404, new JSONObject().put("error", "not_found"));
        }
    }

    /** One short tone per digit of the notation (up to 16): mono 16-bit 22.05 kHz samples. */
    public static short[] tones(String abc) {
        StringBuilder digits = new StringBuilder();
        for (char c : abc.toCharArray()) if (c >= '1' && c <= '7') digits.append(c);
        if (digits.length() == 0) digits.append("135");
        if (digits.length() > 16) digits.setLength(16);
        int rate = 22_050;
        int per = rate / 4;
        short[] samples = new short[Math.max(rate, digits.length() * per)];
        int[] steps = {0, 2, 4, 5, 7, 9, 11};
        for (int i = 0; i < samples.length; i++) {
            int note = 60 + steps[digits.charAt(Math.min(digits.length() - 1, i / per)) - '1'];
            double f = 440 * Math.pow(2, (note - 69) / 12.0);
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * f * i / rate));
        }
        return samples;
    }

    /** The request's song: its notation's tones as a FLAC stream (verbatim subframes). */
    static byte[] song(JSONObject request) throws Exception {
        short[] samples = tones(request.optString("abc"));
        int rate = 22_050;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("fLaC".getBytes(StandardCharsets.US_ASCII));
        int block = 4096;
        byte[] info = new byte[38];
        info[0] = (byte) 0x80; // last metadata block, STREAMINFO
        info[3] = 34;
        info[4] = (byte) (block >> 8); info[5] = (byte) block;
        info[6] = (byte) (block >> 8); info[7] = (byte) block;
        long packed = ((long) rate << 44) | (0L << 41) | (15L << 36) | samples.length;
        for (int i = 0; i < 8; i++) info[14 + i] = (byte) (packed >>> (56 - 8 * i));
        out.writeBytes(info);
        for (int frame = 0; frame * block < samples.length; frame++) {
            int count = Math.min(block, samples.length - frame * block);
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0xFF); f.write(0xF8);
            f.write(0x70); // block size from the header's 16 bits, rate from STREAMINFO
            f.write(0x08); // mono, 16 bits per sample
            f.write(frame); // frame number (below 128)
            f.write((count - 1) >> 8); f.write(count - 1);
            f.write(crc8(f.toByteArray()));
            f.write(0x02); // verbatim subframe
            for (int i = 0; i < count; i++) {
                short s = samples[frame * block + i];
                f.write(s >> 8); f.write(s);
            }
            int crc = crc16(f.toByteArray());
            f.write(crc >> 8); f.write(crc);
            out.writeBytes(f.toByteArray());
        }
        return out.toByteArray();
    }

    private static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
        }
        return crc;
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x8005) & 0xffff : (crc << 1) & 0xffff;
        }
        return crc;
    }

    private static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] value) {
        try {
            return MessageDigest.getInstance("MD5").digest(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange exchange, int status, JSONObject value) throws Exception {
        StubServer.send(exchange, status, "application/json", value.toString());
    }
}
