/*
 * Sends chat-completion requests to an AI service over HTTPS and turns the reply into one trimmed
 * text. `configuration` fetches the service settings once on a background worker and caches them,
 * and `granted`/`grant` keep per-provider consent flags in private preferences. `complete` builds
 * the JSON body and hands it to `request`, which runs the connection under a total-time watchdog
 * and a `Cancel` hook. `readReply` then parses a plain JSON or server-sent-event body into
 * `Reply`, which collects the first choice's content. One `Cancel` is meant for one request at a
 * time, because `request` installs its hook and clears it when it finishes.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ScoreAiClient {

    /**
     * Upper bound in characters (4 MiB) for one reply line, one joined plain body, one event's
     * data, and the collected content when no progress callback is given.
     */
    static final int MAX_REPLY = 4194304;
    /**
     * One thread, so configuration fetches run one after another.
     */
    private static final ExecutorService CONFIG_WORKER =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "score-ai-config"));
    /**
     * Disconnects triggered by `Cancel.stop` run here, so `stop` returns without waiting on the
     * network.
     */
    private static final ExecutorService DISCONNECT =
            Executors.newCachedThreadPool(runnable -> new Thread(runnable, "score-ai-disconnect"));
    /**
     * A single thread runs every request's total-time watchdog; the watchdog's disconnect runs on
     * this thread.
     */
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "score-ai-timeout"));

    private final Context context;
    private final SharedPreferences consent;
    /**
     * Set only after a fetch succeeds and never cleared, so later calls skip the network.
     * `fetching` is the in-flight fetch that concurrent callers share; both fields are guarded by
     * this instance's monitor.
     */
    private ScoreAiProtocol.Configuration cached;
    private CompletableFuture<ScoreAiProtocol.Configuration> fetching;

    ScoreAiClient(Context context) {
        this.context = context.getApplicationContext();
        consent = this.context.getSharedPreferences("score-ai-consent", Context.MODE_PRIVATE);
    }

    /**
     * Returns the cached configuration, or joins or starts the single shared fetch. The worker
     * uses its own `Cancel` that nothing stops, so a caller's cancel ends only that caller's wait
     * and never the fetch that others may share.
     */
    ScoreAiProtocol.Configuration configuration(Cancel cancel) throws Exception {
        CompletableFuture<ScoreAiProtocol.Configuration> future;
        synchronized (this) {
            if (cached != null) {
                cancel.check();
                return cached;
            }
            // No fetch in flight: create the future first and publish it under the lock, so a
            // second caller arriving meanwhile waits on the same future instead of starting
            // another fetch.
            if (fetching == null) {
                future = new CompletableFuture<>();
                fetching = future;
                CONFIG_WORKER.execute(() -> {
                    try (ScoreAiProtocol.Credential credential =
                                 ScoreAiProtocol.Credential.load(context);
                         ScoreAiProtocol.Request request = ScoreAiProtocol.Request.fresh(credential)) {
                        ScoreAiProtocol.Configuration value = ScoreAiProtocol.open(request, request(
                                ScoreAiProtocol.CONFIG, "GET", request.headers, null,
                                20000, new Cancel(),
                                (stream, type) -> {
                                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[4096];
                                    int read;
                                    while ((read = stream.read(buffer)) != -1) {
                                        // The configuration body is capped at 32 KiB; a longer
                                        // body fails as an invalid response rather than growing
                                        // without limit.
                                        if (output.size() + read > 32 * 1024) {
                                            throw new ScoreAiProtocol.InvalidResponse();
                                        }
                                        output.write(buffer, 0, read);
                                    }
                                    return output.toByteArray();
                                }));
                        synchronized (this) {
                            cached = value;
                            fetching = null;
                        }
                        future.complete(value);
                    } catch (Exception | LinkageError failure) {
                        synchronized (this) {
                            fetching = null;
                        }
                        future.completeExceptionally(failure);
                    }
                });
            } else {
                future = fetching;
            }
        }
        // Polls in 100 ms slices rather than blocking, so a cancel or thread interrupt is noticed
        // within about 100 ms even while the fetch is still running.
        while (true) {
            cancel.check();
            try {
                ScoreAiProtocol.Configuration value = future.get(100, TimeUnit.MILLISECONDS);
                cancel.check();
                return value;
            } catch (TimeoutException ignored) {
            } catch (ExecutionException failure) {
                // Exceptions from the worker are rethrown as they are; a non-Exception cause such
                // as a linkage error becomes `Unavailable`.
                if (failure.getCause() instanceof Exception) {
                    throw (Exception) failure.getCause();
                }
                throw new ScoreAiProtocol.Unavailable();
            }
        }
    }

    /**
     * Image use needs the image flag for the chosen provider. For text, when `fallback` is false,
     * a text flag stored under `provider(true)` also counts.
     */
    boolean granted(ScoreAiProtocol.Configuration configuration,
                           boolean includeImage, boolean fallback) {
        String provider = configuration.provider(fallback);
        if (includeImage) {
            return consent.getBoolean("image:" + provider, false);
        }
        return consent.getBoolean("text:" + provider, false)
                || !fallback && consent.getBoolean("text:" + configuration.provider(true), false);
    }

    /**
     * Granting image use always grants text use for the same provider too. `commit` writes
     * synchronously, so a failed write is reported to the caller instead of being lost.
     */
    void grant(ScoreAiProtocol.Configuration configuration,
                      boolean includeImage, boolean fallback) throws IOException {
        String provider = configuration.provider(fallback);
        SharedPreferences.Editor editor = consent.edit().putBoolean("text:" + provider, true);
        if (includeImage) {
            editor.putBoolean("image:" + provider, true);
        }
        if (!editor.commit()) {
            throw new IOException("无法保存隐私设置。");
        }
    }

    String complete(ScoreAiProtocol.Configuration configuration, JSONArray messages,
                           Cancel cancel, Consumer<String> progress) throws Exception {
        // A progress callback selects streaming: 16384 max tokens, a 300000 ms timeout and an
        // event-stream-only Accept header. Without one it uses 98304 tokens and a 900000 ms
        // timeout and accepts either JSON or an event stream. The body always asks for `stream`
        // true, which `readReply` handles either way.
        boolean streamed = progress != null;
        JSONObject body = new JSONObject()
                .put("model", configuration.model)
                .put("messages", messages)
                .put("stream", true)
                .put("max_tokens", streamed ? 16 * 1024 : 96 * 1024);
        // The effort value "off" means the reasoning field is left out of the body.
        if (!"off".equals(configuration.effort)) {
            body.put("reasoning_effort", configuration.effort);
        }
        byte[] payload = ScoreAiProtocol.utf8(body.toString());
        // Bodies over 24 MiB (mostly base64 images) are refused before any connection is opened.
        if (payload.length > 24 * 1024 * 1024) {
            throw new IOException("原谱图片或文本过大，无法完整发送。");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + configuration.key);
        headers.put("Content-Type", "application/json");
        headers.put("Accept", streamed ? "text/event-stream" : "application/json, text/event-stream");
        return request(configuration.endpoint, "POST", headers, payload,
                streamed ? 300000 : 900000, cancel,
                (stream, type) -> readReply(stream, type, progress, cancel));
    }

    /**
     * Sends one request and returns what `receive` parses from a 200 reply. Every failure surfaces
     * as a `CancellationException` when the request was cancelled, and otherwise as a `Network`
     * error, an invalid response, or whatever the parser throws.
     */
    static <T> T request(URI uri, String method, Map<String, String> headers, byte[] payload,
                                int timeout, Cancel cancel, Receive<T> receive) throws Exception {
        cancel.check();
        // Non-HTTPS URIs are refused, and so is any request while a process-wide `CookieHandler`
        // is installed, so requests never pass through one.
        if (!"https".equals(uri.getScheme()) || CookieHandler.getDefault() != null) {
            throw new Network("AI 服务需要安全连接。");
        }
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        // Redirects are not followed, so any 3xx reply fails the status check below instead of
        // reaching another host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        // The connect timeout is capped at 20 s. The read timeout covers only one stalled read, so
        // the watchdog below adds a deadline for the whole exchange.
        connection.setConnectTimeout(Math.min(20000, timeout));
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("User-Agent", "TakeAndJam/0.4.32");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        AtomicBoolean timedOut = new AtomicBoolean();
        // When the total time runs out, the watchdog marks the timeout and disconnects, which
        // makes any blocked read or write throw. `timedOut` then lets the error report a timeout
        // rather than a plain network failure.
        ScheduledFuture<?> watchdog = TIMER.schedule(() -> {
            timedOut.set(true);
            connection.disconnect();
        }, timeout, TimeUnit.MILLISECONDS);
        // If `stop` already ran, `hook` runs the disconnect at once and the check that follows
        // throws.
        cancel.hook(() -> DISCONNECT.execute(connection::disconnect));
        try {
            cancel.check();
            int status;
            try {
                if (payload != null) {
                    connection.setDoOutput(true);
                    // Fixed-length mode streams the body with a Content-Length. Writing it in 64
                    // KiB chunks lets a cancel stop an upload of up to 24 MiB between chunks.
                    connection.setFixedLengthStreamingMode(payload.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        int offset = 0;
                        while (offset < payload.length) {
                            cancel.check();
                            int count = Math.min(64 * 1024, payload.length - offset);
                            output.write(payload, offset, count);
                            offset += count;
                        }
                    }
                }
                status = connection.getResponseCode();
            } catch (IOException failure) {
                throw networkFailure(cancel,
                        timedOut.get() || failure instanceof SocketTimeoutException);
            }
            cancel.check();
            if (status != 200) {
                throw new Network(L10n.t("AI 请求失败（HTTP {0}）。")
                        .replace("{0}", Integer.toString(status)));
            }
            try (InputStream input = connection.getInputStream()) {
                T result = receive.parse(input, connection.getContentType());
                cancel.check();
                // A watchdog disconnect can cut the stream mid-read, so even a successful parse is
                // discarded once the timeout has fired.
                if (timedOut.get()) {
                    throw networkFailure(cancel, true);
                }
                return result;
            } catch (ScoreAiProtocol.InvalidResponse invalid) {
                throw invalid;
            } catch (IOException failure) {
                throw networkFailure(cancel,
                        timedOut.get() || failure instanceof SocketTimeoutException);
            }
        } finally {
            // Clearing the hook first means a later `stop` on this `Cancel` cannot disconnect a
            // finished connection. Cancelling the watchdog keeps it from firing after return.
            cancel.clear();
            watchdog.cancel(false);
            connection.disconnect();
        }
    }

    /**
     * Checks cancel first, so a disconnect caused by `stop` is reported as a cancellation and not
     * as a network error.
     */
    private static Network networkFailure(Cancel cancel, boolean timeout) {
        cancel.check();
        return new Network(timeout ? "AI 请求超时，请重试。" : "AI 网络请求失败，请重试。");
    }

    static JSONObject system(String text) throws Exception {
        return new JSONObject().put("role", "system").put("content", text);
    }

    static JSONObject assistant(String text) throws Exception {
        return new JSONObject().put("role", "assistant").put("content", text);
    }

    static JSONObject user(String text) throws Exception {
        return user(new JSONArray().put(text(text)));
    }

    static JSONObject user(JSONArray content) throws Exception {
        return new JSONObject().put("role", "user").put("content", content);
    }

    static JSONObject text(String text) throws Exception {
        return new JSONObject().put("type", "text").put("text", text);
    }

    /**
     * Embeds the bytes as a base64 JPEG data URL inside an image content part; the bytes are not
     * checked to be JPEG.
     */
    static JSONObject jpeg(byte[] image) throws Exception {
        return new JSONObject().put("type", "image_url").put("image_url",
                new JSONObject().put("url",
                        "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(image)));
    }

    /**
     * Reads the whole body with a strict UTF-8 decoder, so any malformed byte becomes an invalid
     * response. An empty or blank-only body is rejected.
     */
    static String readReply(InputStream input, String type, Consumer<String> progress,
                                   Cancel cancel) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input,
                StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)))) {
            String first;
            do {
                first = line(reader, MAX_REPLY, cancel);
            } while (first != null && first.trim().isEmpty());
            if (first == null) {
                throw new ScoreAiProtocol.InvalidResponse();
            }
            // The body counts as an event stream if the content type says so, or if its first
            // non-blank line starts with "data:", "event:" or ":". This catches servers that send
            // events under another content type.
            boolean streamed = type != null && type.toLowerCase(Locale.ROOT)
                    .startsWith("text/event-stream")
                    || first.startsWith("data:") || first.startsWith("event:")
                    || first.startsWith(":");
            // A progress callback needs incremental events, so a plain JSON reply is rejected when
            // one is given.
            if (progress != null && !streamed) {
                throw new ScoreAiProtocol.InvalidResponse();
            }
            Reply reply = new Reply(progress);
            if (!streamed) {
                // A plain body is re-joined with "\n" and parsed as one JSON document; any line
                // break inside it is harmless to JSON.
                StringBuilder body = new StringBuilder(first);
                String next;
                while ((next = line(reader, MAX_REPLY, cancel)) != null) {
                    if (body.length() + 1 + next.length() > MAX_REPLY) {
                        throw new ScoreAiProtocol.InvalidResponse();
                    }
                    body.append('\n').append(next);
                }
                reply.accept(body.toString(), false);
            } else {
                // Events follow server-sent-event framing. Data lines are joined with "\n", and a
                // blank line dispatches the event. Event, id and comment lines are skipped, and
                // "[DONE]" ends reading early.
                StringBuilder event = new StringBuilder();
                boolean hasData = false;
                long bytes = 0;
                String current = first;
                while (current != null) {
                    // A running count of characters plus one per line stops an endless stream at
                    // about 64 Mi characters, even when every single line is short.
                    bytes += current.length() + 1L;
                    if (bytes > 64 * 1024 * 1024) {
                        throw new ScoreAiProtocol.InvalidResponse();
                    }
                    if (current.isEmpty()) {
                        if (hasData) {
                            String data = event.toString();
                            if ("[DONE]".equals(data.trim())) {
                                break;
                            }
                            reply.accept(data, true);
                        }
                        event.setLength(0);
                        hasData = false;
                    } else if (current.startsWith("data:") || current.equals("data")) {
                        // A bare "data" line gives empty data, and one leading space is dropped:
                        // "data: {}" yields "{}".
                        String value = current.length() < 5 ? "" : current.substring(5);
                        if (value.startsWith(" ")) {
                            value = value.substring(1);
                        }
                        if (event.length() + 1 + value.length() > MAX_REPLY) {
                            throw new ScoreAiProtocol.InvalidResponse();
                        }
                        if (hasData) {
                            event.append('\n');
                        }
                        event.append(value);
                        hasData = true;
                    }
                    current = line(reader, MAX_REPLY, cancel);
                }
                // A last event with no closing blank line is still delivered when the stream ends.
                if (hasData) {
                    reply.accept(event.toString(), true);
                }
            }
            cancel.check();
            return reply.result(streamed);
        } catch (CharacterCodingException failure) {
            throw new ScoreAiProtocol.InvalidResponse();
        }
    }

    /**
     * Reads one line, dropping "\n" and a preceding "\r". At end of stream it returns the partial
     * line, or null if nothing was read. Cancel is checked every 4096 characters, including at the
     * start of each line.
     */
    private static String line(BufferedReader reader, int limit, Cancel cancel) throws IOException {
        StringBuilder value = new StringBuilder();
        while (true) {
            if ((value.length() & 0xFFF) == 0) {
                cancel.check();
            }
            int character = reader.read();
            if (character < 0) {
                return value.length() == 0 ? null : value.toString();
            }
            if (character == '\n') {
                if (value.length() > 0 && value.charAt(value.length() - 1) == '\r') {
                    value.setLength(value.length() - 1);
                }
                return value.toString();
            }
            // A line may hold exactly `limit` characters; reading one more character throws.
            if (value.length() == limit) {
                throw new ScoreAiProtocol.InvalidResponse();
            }
            value.append((char) character);
        }
    }

    interface Receive<T> {
        T parse(InputStream input, String type) throws Exception;
    }

    /**
     * `stop` may be called from any thread. The flag is volatile for `check`, and the single hook
     * slot is guarded by the monitor.
     */
    static final class Cancel {
        private volatile boolean cancelled;
        private Runnable onCancel;

        synchronized void hook(Runnable action) {
            if (cancelled) {
                action.run();
            } else {
                onCancel = action;
            }
        }

        synchronized void clear() {
            onCancel = null;
        }

        /**
         * The hook runs outside the lock, so a slow action never blocks `hook` or `clear` on the
         * request thread.
         */
        void stop() {
            Runnable action;
            synchronized (this) {
                cancelled = true;
                action = onCancel;
                onCancel = null;
            }
            if (action != null) {
                action.run();
            }
        }

        boolean stopped() {
            return cancelled;
        }

        /**
         * A thread interrupt counts as a cancel as well, so interrupted workers stop at the next
         * check.
         */
        void check() {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Collects the content of the choice with index 0 across one or more JSON chunks and records
     * its finish reason.
     */
    private static final class Reply {
        final Consumer<String> callback;
        final int limit;
        final StringBuilder content = new StringBuilder();
        String reason;

        Reply(Consumer<String> callback) {
            this.callback = callback;
            // The 32 KiB cap with a progress callback holds for both the character count and the
            // UTF-8 byte count of the collected text.
            limit = callback == null ? MAX_REPLY : 32 * 1024;
        }

        void accept(String event, boolean streamed) throws Exception {
            if ("[DONE]".equals(event.trim())) {
                return;
            }
            JSONObject value;
            try {
                JSONTokener tokener = new JSONTokener(event);
                Object parsed = tokener.nextValue();
                // `nextClean` returning 0 means nothing but whitespace follows the object, so
                // trailing data after it is rejected.
                if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) {
                    throw new ScoreAiProtocol.InvalidResponse();
                }
                value = (JSONObject) parsed;
            } catch (JSONException failure) {
                throw new ScoreAiProtocol.InvalidResponse();
            }
            if (value.has("error") && !value.isNull("error")) {
                throw new ScoreAiProtocol.InvalidResponse();
            }
            JSONArray choices = value.optJSONArray("choices");
            if (choices == null) {
                throw new ScoreAiProtocol.InvalidResponse();
            }
            for (int index = 0; index < choices.length(); index++) {
                JSONObject choice = choices.optJSONObject(index);
                if (choice == null) {
                    throw new ScoreAiProtocol.InvalidResponse();
                }
                // Only choice 0 is collected. A choice without an index counts only at array
                // position 0, and a choice with another index is skipped.
                Object choiceIndex = choice.opt("index");
                if (!(choiceIndex == null
                        ? index == 0 : choiceIndex instanceof Integer && (Integer) choiceIndex == 0)) {
                    continue;
                }
                JSONObject delta = choice.optJSONObject(streamed ? "delta" : "message");
                if (delta != null && !delta.isNull("content")) {
                    Object deltaContent = delta.opt("content");
                    if (!(deltaContent instanceof String)
                            || content.length() + ((String) deltaContent).length() > limit) {
                        throw new ScoreAiProtocol.InvalidResponse();
                    }
                    content.append((String) deltaContent);
                    if (callback != null && !((String) deltaContent).isEmpty()) {
                        // The character check above misses multi-byte text: 20000 CJK characters
                        // pass it, but take 60000 UTF-8 bytes, which exceeds 32768 and is rejected
                        // here before the callback sees it.
                        if (ScoreAiProtocol.utf8(content.toString()).length > limit) {
                            throw new ScoreAiProtocol.InvalidResponse();
                        }
                        callback.accept(content.toString());
                    }
                }
                if (!choice.isNull("finish_reason")) {
                    Object finish = choice.opt("finish_reason");
                    // Once set, the finish reason may repeat but never change; a different value
                    // in a later chunk is rejected.
                    if (!(finish instanceof String) || ((String) finish).isEmpty()
                            || reason != null && !reason.equals(finish)) {
                        throw new ScoreAiProtocol.InvalidResponse();
                    }
                    reason = (String) finish;
                }
            }
        }

        String result(boolean streamed) throws java.io.IOException {
            String result = content.toString().trim();
            // A streamed reply must carry a finish reason. An empty result is rejected, and so is
            // a result cut off by "length". With a callback, only "stop" is accepted.
            if (streamed && reason == null || result.isEmpty() || "length".equals(reason)
                    || callback != null && !"stop".equals(reason)
                    || ScoreAiProtocol.utf8(result).length > limit) {
                throw new ScoreAiProtocol.InvalidResponse();
            }
            return result;
        }
    }

    static class Network extends IOException {
        Network(String message) {
            super(message);
        }
    }
}
