/*
 * Runs a submit, wait and download flow over a Transport. submit posts a validated payload and
 * returns a 32-hex event id, and result reads the server-sent event stream for that id until a
 * complete or error event. download then fetches the song URL named by the complete event into a
 * file. Each call opens one Response and closes it with try-with-resources. Server output is
 * checked at every step (id format, song URL pattern, stream size, line length, file size), and
 * anything off-pattern raises YuE2Queue.invalid().
 */
package com.garretro.takeandjam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

final class YuE2Legacy {
    /**
     * Every request path starts with this prefix, which the transport resolves against its origin.
     */
    private static final String BASE = "/taj/v1/yue2/";
    /**
     * Shared empty body for GET requests.
     */
    private static final byte[] EMPTY = new byte[0];
    private final YuE2Queue.Transport http;
    private final String key;

    YuE2Legacy(YuE2Queue.Transport http, String key) {
        this.http = http;
        this.key = key;
    }

    /**
     * The payload is validated before serialising, its JSON is capped at 160000 bytes, and the
     * request has a 60 s deadline.
     */
    String submit(Map<String, Object> payload) throws Exception {
        YuE2Queue.validate(payload);
        byte[] body = PackJson.write(payload);
        if (body.length > 160_000) throw YuE2Queue.invalid();
        try (YuE2Queue.Response response =
                     http.send("POST", BASE + "submit", null, key, body, 60_000)) {
            String value = YuE2Queue.string(YuE2Queue.checked(response, 200), "event_id");
            if (!validEvent(value)) throw YuE2Queue.invalid();
            return value;
        }
    }

    static boolean validEvent(String value) {
        // matches covers the whole string, so exactly 32 hex characters in either case pass, with
        // nothing before or after.
        return value.matches("[0-9a-fA-F]{32}");
    }

    static boolean validSong(String value) {
        // Accepts only this exact URL shape, with 64 lowercase hex characters and an mp3 or flac
        // name.
        return value.matches("https://song-host\\.example/gradio_api" +
                "/file=/tmp/gradio/[a-f0-9]{64}/song\\.(mp3|flac)");
    }

    String result(String eventID) throws Exception {
        if (!validEvent(eventID)) throw YuE2Queue.invalid();
        // The 15-minute deadline spans the whole wait for generation, since the transport timer
        // covers the entire request including body reads.
        try (YuE2Queue.Response response = http.send("GET", BASE + "events/" + eventID,
                null, key, EMPTY, 15 * 60_000)) {
            if (response.status() != 200) YuE2Queue.checked(response, 200);
            StringBuilder data = new StringBuilder();
            // A strict decoder makes malformed UTF-8 raise an exception instead of producing
            // replacement characters.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.stream(),
                    StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)));
            String event = "";
            int bytes = 0;
            // Server-sent events: "event:" and "data:" lines, dispatched on an empty line.
            while (true) {
                String line = readLine(reader);
                // A stream that ends before a complete or error event is reported as 503
                // "interrupted".
                if (line == null) throw new YuE2Queue.Failure(503, "interrupted");
                // Counts characters plus one per newline across the whole stream, not per event,
                // against a 4 MiB cap.
                bytes += line.length() + 1;
                if (bytes > 4 * 1024 * 1024) throw YuE2Queue.invalid();
                if (line.startsWith("event:")) {
                    event = line.substring(6).trim();
                } else if (line.startsWith("data:")) {
                    // Multiple data lines join with newlines; trim drops the space after the
                    // colon.
                    data.append(line.substring(5).trim()).append('\n');
                } else if (line.isEmpty()) {
                    if (event.equals("error")) {
                        String text = data.toString().toLowerCase(Locale.ROOT);
                        // Order decides the code when several phrases appear, so "quota exceeded
                        // after timeout" gives "quota".
                        String code = text.contains("quota") ? "quota" :
                                text.contains("timeout") || text.contains("timed out") ||
                                        text.contains("duration limit") ||
                                        text.contains("generation limit") ? "limit" :
                                        text.contains("cuda") ||
                                                text.contains("out of memory") ||
                                                text.contains("no gpu") ||
                                                text.contains("gpu unavailable") ? "gpu" : "failed";
                        throw new YuE2Queue.Failure(422, code);
                    }
                    if (event.equals("complete")) {
                        // The payload must be a JSON array of exactly four items whose first item
                        // is an object with a "url".
                        Object parsed = PackJson.parse(data.toString()
                                .getBytes(StandardCharsets.UTF_8));
                        if (!(parsed instanceof java.util.List<?>) ||
                                ((java.util.List<?>) parsed).size() != 4) throw YuE2Queue.invalid();
                        java.util.List<?> values = (java.util.List<?>) parsed;
                        String value = YuE2Queue.string(YuE2Queue.object(values.get(0)), "url");
                        if (!validSong(value)) throw YuE2Queue.invalid();
                        return value;
                    }
                    // Any other event is discarded and the state reset for the next one.
                    event = "";
                    data.setLength(0);
                }
            }
        }
    }

    /**
     * Reads one character at a time so a line is cut off at 64K characters before it is fully
     * buffered; CR is dropped so CRLF works, and EOF mid-line returns null, discarding the partial
     * line.
     */
    private static String readLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int value = reader.read();
            if (value == -1) return null;
            if (value == '\n') return line.toString();
            if (value != '\r') line.append((char) value);
            if (line.length() > 64 * 1024) throw YuE2Queue.invalid();
        }
    }

    void download(String url, java.nio.file.Path output, Runnable heartbeat) throws Exception {
        if (!validSong(url)) throw YuE2Queue.invalid();
        // Also escape the characters URLEncoder leaves as they are.
        String query = java.net.URLEncoder.encode(url, "UTF-8").replace(".", "%2E")
                .replace("-", "%2D").replace("_", "%5F");
        try (YuE2Queue.Response response = http.send("GET", BASE + "file?url=" + query,
                null, key, EMPTY, 3 * 60_000)) {
            if (response.status() != 200) YuE2Queue.checked(response, 200);
            // The temporary file sits in the output directory so the atomic move stays on one
            // filesystem.
            java.nio.file.Path temporary = java.nio.file.Files.createTempFile(
                    output.getParent(), ".relay-", ".part");
            try {
                try (java.io.FileOutputStream file = new java.io.FileOutputStream(temporary.toFile())) {
                    byte[] data = new byte[64 * 1024];
                    int total = 0;
                    while (true) {
                        int read = response.stream().read(data);
                        if (read == -1) break;
                        // Called on every chunk so a long download keeps signalling progress.
                        heartbeat.run();
                        total += read;
                        // Caps the body at 96 MiB.
                        if (total > 96 * 1024 * 1024) throw YuE2Queue.invalid();
                        file.write(data, 0, read);
                    }
                    // Bodies under 1 KiB are rejected, and a non-empty Content-Length must equal
                    // the bytes read.
                    if (total < 1_024) throw YuE2Queue.invalid();
                    String expected = response.header("Content-Length");
                    if (!expected.isEmpty() && !Integer.toString(total).equals(expected))
                        throw YuE2Queue.invalid();
                    // Flushes the contents to disk before the file appears under its final name.
                    file.getFD().sync();
                }
                heartbeat.run();
                java.nio.file.Files.move(temporary, output, java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // Removes the part file on any failure; after a successful move it is already
                // gone, so nothing happens.
                java.nio.file.Files.deleteIfExists(temporary);
            }
        }
    }
}
