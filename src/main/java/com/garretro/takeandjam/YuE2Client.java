/*
 * Sends one HTTP request to a fixed relay origin and returns its status, a few headers and a body
 * stream, as YuE2Queue.Transport. The path is resolved against the origin and rejected unless it
 * stays on that host over https on the default port. When a key ID is given, relay headers are
 * computed from the stored credential over method, path and body. A shared timer disconnects the
 * connection when the timeout elapses, and the cancel hook disconnects it on cancellation. The
 * returned stream rechecks both around every read, and closing it clears the hook, stops the timer
 * and disconnects, so callers must close it.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

final class YuE2Client implements YuE2Queue.Transport {
    private static final URI ORIGIN = URI.create("https://relay-host.example");
    /**
     * One scheduler thread, shared by every instance, fires the per-request deadlines.
     */
    private static final ScheduledExecutorService TIMEOUT = Executors.newSingleThreadScheduledExecutor();
    /**
     * Disconnects run on this pool instead of the timer thread, so a slow disconnect cannot hold
     * up other deadlines.
     */
    private static final ExecutorService DISCONNECT = Executors.newCachedThreadPool();
    private final Context context;
    private final ScoreAiClient.Cancel cancel;

    YuE2Client(Context context, ScoreAiClient.Cancel cancel) {
        this.context = context;
        this.cancel = cancel;
    }

    /**
     * Opens the stored credential only to read its id; try-with-resources closes it before the id
     * is returned.
     */
    static String keyID(Context context) throws IOException {
        try (ScoreAiProtocol.Credential item = ScoreAiProtocol.Credential.load(context)) {
            return item.id;
        }
    }

    @Override
    public YuE2Queue.Response send(String method, String path, String authorization,
                                   String keyID, byte[] body, int timeout) throws Exception {
        cancel.check();
        // A path carrying its own authority replaces the host, for example "//other/x" resolves to
        // host "other", which the next check rejects.
        URI url = ORIGIN.resolve(path);
        // Only plain HTTPS requests to the relay origin, without cookies, are allowed.
        if (!ORIGIN.getHost().equals(url.getHost()) || !"https".equals(url.getScheme()) ||
                url.getPort() != -1 || url.getUserInfo() != null ||
                CookieHandler.getDefault() != null) throw YuE2Queue.invalid();
        // Stays empty when keyID is null, so no relay headers are sent.
        Map<String, String> relay = Map.of();
        if (keyID != null) {
            try (ScoreAiProtocol.Credential item = ScoreAiProtocol.Credential.loadRelay(context, keyID)) {
                relay = ScoreAiProtocol.relayHeaders(item, method, path, body);
            } catch (IOException error) {
                // Any credential load failure is reported as 403 "credential_unavailable", and the
                // IOException itself is dropped.
                throw new YuE2Queue.Failure(403, "credential_unavailable");
            }
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.toURL().openConnection();
        // Redirects are not followed, so a 3xx comes back as a status instead of leading off the
        // origin.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        // Connect time is capped at 20 s, so a timeout of 900000 gives 20000 for connecting and
        // 900000 per read; the whole-request deadline is the separate timer below.
        connection.setConnectTimeout(Math.min(timeout, 20_000));
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("User-Agent", "TakeAndJam/0.4.32");
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Audio types for "/audio" paths and file downloads, an event stream for "/events/" paths,
        // otherwise JSON.
        connection.setRequestProperty("Accept", path.endsWith("/audio") || path.startsWith("/taj/v1/yue2/file?") ?
                "audio/mpeg, audio/flac" : path.contains("/events/") ? "text/event-stream" : "application/json");
        for (Map.Entry<String, String> item : relay.entrySet())
            connection.setRequestProperty(item.getKey(), item.getValue());
        if (authorization != null)
            connection.setRequestProperty("X-TAJ-Job-Token", authorization);
        // Lets a disconnect caused by the deadline be reported as SocketTimeoutException rather
        // than whatever I/O error the disconnect produces.
        AtomicBoolean timedOut = new AtomicBoolean();
        ScheduledFuture<?> timer = TIMEOUT.schedule(() -> {
            timedOut.set(true);
            DISCONNECT.execute(connection::disconnect);
        }, timeout, TimeUnit.MILLISECONDS);
        // Runs either on failure below or when the caller closes the returned stream.
        Runnable cleanup = () -> {
            cancel.clear();
            timer.cancel(false);
            connection.disconnect();
        };
        // Cancellation disconnects from another thread, which makes a blocked write or read fail.
        cancel.hook(() -> DISCONNECT.execute(connection::disconnect));
        try {
            // Checked again after the hook is installed, so a cancellation arriving between the
            // first check and the hook is not missed.
            cancel.check();
            if (method.equals("POST")) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // POST requires a non-null body, whose length is sent up front.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            // Sends the request and blocks until the status line arrives.
            int status = connection.getResponseCode();
            // The deadline may have fired just as the status came back.
            if (timedOut.get()) throw new SocketTimeoutException();
            cancel.check();
            Map<String, String> headers = new LinkedHashMap<>();
            // Only these three headers are copied; all others are dropped.
            for (String item : List.of("Content-Type", "Content-Length", "ETag")) {
                String value = connection.getHeaderField(item);
                if (value != null) headers.put(item, value);
            }
            // Bodies of statuses from 400 upward come from the error stream; a missing body
            // becomes an empty stream.
            InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (source == null) source = new ByteArrayInputStream(new byte[0]);
            InputStream stream = source;
            return new YuE2Queue.Response(status, headers, new FilterInputStream(stream) {
                // Checking both before and after the read makes a read that returns data after
                // cancellation or the deadline still fail.
                private void check() throws IOException {
                    cancel.check();
                    if (timedOut.get()) throw new SocketTimeoutException();
                }
                @Override public int read() throws IOException {
                    check();
                    int value = super.read();
                    check();
                    return value;
                }
                @Override public int read(byte[] data, int offset, int length) throws IOException {
                    check();
                    int value = super.read(data, offset, length);
                    check();
                    return value;
                }
                // Cleanup runs even when closing the underlying stream throws.
                @Override public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        cleanup.run();
                    }
                }
            });
        } catch (Exception | Error error) {
            cleanup.run();
            // Runs after cleanup and before rethrowing, giving a cancellation the chance to be
            // reported instead of the error its disconnect caused.
            cancel.check();
            throw error;
        }
    }
}
