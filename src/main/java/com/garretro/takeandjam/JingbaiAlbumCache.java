/*
 * Looks up pre-copied song resources for a list of source links through a catalog batch endpoint,
 * validates each entry's manifest and signed download addresses, and later downloads and verifies
 * the files of one song. lookup builds CachedSong values. resolve passes a download callback to
 * NasSongResolver.prepareFixed, which calls it once per file entry. Every transfer goes through
 * the shared request helper, which enforces deadlines and byte limits. A 404 on a cached object
 * makes resolve queue a fire-and-forget report on a one-thread background executor. All transfers
 * share the instance's Cancel object, except reports, which get a fresh one.
 */
package com.garretro.takeandjam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

final class JingbaiAlbumCache {
    /**
     * Opens a connection for a URI, so callers can swap in something other than the HTTPS default
     * below.
     */
    interface Connections { HttpsURLConnection open(URI uri) throws IOException; }
    /**
     * addresses maps manifest file paths to the signed URI that downloads that file.
     */
    record CachedSong(String cacheVersion, FixedNasSong manifest, Map<String, URI> addresses) {}

    private static final URI BATCH = URI.create("https://catalog.example/api/resources/batch");
    private static final URI MISSING = URI.create("https://catalog.example/api/resources/missing");
    private static final String TOS_HOST = "song-cache.storage.example";
    private static final String SIGNATURE = "X-Tos-Signature=";
    /**
     * No core threads and at most one worker, which exits after four idle seconds; once 100
     * reports are queued, the discard policy drops further ones silently.
     */
    private static final ThreadPoolExecutor reports = new ThreadPoolExecutor(
            0,
            1,
            4,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(100),
            new ThreadPoolExecutor.DiscardPolicy()
    );
    static final Connections HTTPS = uri -> (HttpsURLConnection) uri.toURL().openConnection();

    private final File directory;
    private final UrlAudioImport.Cancel cancel;
    private final UrlAudioImport.Progress progress;
    private final Connections connections;
    private final Consumer<SongImportStage> stages;

    JingbaiAlbumCache(File directory, UrlAudioImport.Cancel cancel, UrlAudioImport.Progress progress, Connections connections) {
        this(directory, cancel, progress, connections, stage -> {});
    }

    JingbaiAlbumCache(File directory, UrlAudioImport.Cancel cancel, UrlAudioImport.Progress progress, Connections connections, Consumer<SongImportStage> stages) {
        this.directory = directory;
        this.cancel = cancel;
        this.progress = progress;
        this.connections = connections;
        this.stages = stages;
    }

    /**
     * Returns only links that were requested, appear once in the response and pass prepare. Any
     * failure other than cancellation yields an empty map instead of an exception, and empty input
     * never touches the network.
     */
    Map<String, CachedSong> lookup(List<String> sources) throws IOException {
        if (sources.isEmpty()) return Collections.emptyMap();
        try (var out = new ByteArrayOutputStream()) {
            // POST with 8 s per-operation and 8 s total timeouts and a 2,000,000 byte cap; with no
            // object path, a 404 here is an ordinary failure.
            request(
                    connections,
                    BATCH,
                    PackJson.write(Map.of("urls", sources)),
                    8000,
                    8000,
                    2_000_000L,
                    null,
                    cancel,
                    out,
                    null
            );
            // The strict UTF-8 decoder throws on malformed bytes, and the generic catch below
            // turns that into an empty map.
            var root = PackJson.map(PackJson.parseStrict(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(out.toByteArray())).toString()));
            var resources = root == null ? null : PackJson.list(root.get("resources"));
            // More than 100 resources rejects the whole response, not just the extra entries.
            if (resources == null || resources.size() > 100) return Collections.emptyMap();
            var requested = new HashSet<>(sources);
            var seen = new HashSet<String>();
            var result = new HashMap<String, CachedSong>();
            for (var raw : resources) {
                cancel.check();
                var resource = PackJson.map(raw);
                if (resource == null) continue;
                var legacy = PackJson.str(resource, "legacyUrl");
                if (!requested.contains(legacy)) continue;
                // A link listed more than once is ambiguous and is dropped.
                if (!seen.add(legacy)) {
                    // If link A appears twice, the first pass stores it and the second removes it.
                    // A third appearance also fails seen.add, so A stays out.
                    result.remove(legacy);
                    continue;
                }
                try {
                    // A resource that fails prepare is left out while the others still count; it
                    // was already added to seen, so a later duplicate of it is skipped too.
                    result.put(legacy, prepare(resource, legacy));
                } catch (IOException ignored) {
                }
            }
            return result;
        } catch (CancellationException e) {
            // The check runs first, so a pending cancellation on this Cancel takes precedence over
            // rethrowing the caught exception.
            cancel.check();
            throw e;
        } catch (Exception e) {
            cancel.check();
            return Collections.emptyMap();
        }
    }

    /**
     * Requires source "tos", copyStatus "ready", an object-valued manifest and an available "歌曲"
     * entry. Every rejection is thrown through FixedNasSong.invalid.
     */
    private static CachedSong prepare(Map<String, Object> resource, String legacyUrl) throws IOException {
        if (!"tos".equals(resource.get("source")) || !"ready".equals(resource.get("copyStatus"))
                || PackJson.map(resource.get("manifest")) == null) throw FixedNasSong.invalid();
        // The manifest object is re-serialized so FixedNasSong.parse reads it together with the
        // song id derived from the legacy link.
        var manifest = PackJson.write(resource.get("manifest"));
        var songId = NasSongResolver.fixedSongID(legacyUrl);
        var song = FixedNasSong.parse(manifest, songId);
        if (song.available("歌曲") == null) throw FixedNasSong.invalid();
        var declared = PackJson.list(resource.get("files"));
        if (declared == null || declared.size() > 3) throw FixedNasSong.invalid();
        var addresses = new HashMap<String, URI>();
        // The "歌谱" slot may be absent, while "歌曲" was required above. Only the first file of each
        // chosen entry gets an address.
        for (var slot : List.of("歌谱", "歌曲")) {
            var chosen = song.available(slot);
            if (chosen == null) continue;
            var file = chosen.files().get(0);
            Map<String, Object> match = null;
            for (var entry : declared) {
                var object = PackJson.map(entry);
                if (object != null && file.path().equals(object.get("path"))) {
                    // Two declared records with the same path make the whole resource invalid.
                    if (match != null) throw FixedNasSong.invalid();
                    match = object;
                }
            }
            // Long.equals only matches another Long, so the size check passes only when the parsed
            // JSON value is a Long equal to the manifest size.
            if (match == null || !Long.valueOf(file.bytes()).equals(match.get("bytes")) || !file.sha256().equals(match.get("sha256")))
                throw FixedNasSong.invalid();
            addresses.put(file.path(), signedAddress(PackJson.str(match, "url")));
        }
        // cacheVersion may be null here; report ignores null versions later.
        return new CachedSong(PackJson.str(resource, "cacheVersion"), song, addresses);
    }

    // Accepts only https links to the cache host that carry exactly one non-empty signature.
    private static URI signedAddress(String raw) throws IOException {
        // Rejects null input and anything longer than 8192 characters before parsing.
        if (raw == null || raw.length() > 8192) throw FixedNasSong.invalid();
        try {
            var uri = new URI(raw);
            // The raw authority must equal the host exactly, so any port or user info fails.
            if (!"https".equals(uri.getScheme()) || !TOS_HOST.equals(uri.getRawAuthority()) || uri.getRawFragment() != null || uri.getRawQuery() == null)
                throw FixedNasSong.invalid();
            var signature = false;
            for (var part : uri.getRawQuery().split("&")) {
                // A bare "X-Tos-Signature" or a "X-Tos-Signature=" with nothing after it fails the
                // length test. "a=1&X-Tos-Signature=abc" passes, but a second signature parameter
                // fails.
                if (part.equals("X-Tos-Signature") || part.startsWith(SIGNATURE)) {
                    if (signature || part.length() <= SIGNATURE.length()) throw FixedNasSong.invalid();
                    signature = true;
                }
            }
            if (!signature) throw FixedNasSong.invalid();
            return uri;
        } catch (URISyntaxException e) {
            throw FixedNasSong.invalid();
        }
    }

    /**
     * Returns null on any non-cancellation failure so the caller can fall back. On success, the
     * caller takes over the returned audio and image files.
     */
    NasSongResolver.FixedResult resolve(String source, CachedSong cached) throws IOException {
        NasSongResolver.FixedResult result = null;
        var completed = false;
        try {
            result = NasSongResolver.prepareFixed(
                    source,
                    cached.manifest(),
                    true,
                    entry -> download(cached, entry),
                    stages
            );
            stages.accept(SongImportStage.VALIDATING);
            ImportAudioValidation.checkComplete(result.audio(), cancel);
            cancel.check();
            completed = true;
            return result;
        } catch (Exception e) {
            cancel.check();
            if (e instanceof CancellationException cancelled) throw cancelled;
            // Only a 404 for a named object, raised as MissingObject, reports the missing path.
            if (e instanceof MissingObject missing) report(source, cached.cacheVersion(), missing.path);
            return null;
        } finally {
            // Files of an unfinished import are removed, whatever ended it.
            if (!completed && result != null) {
                result.audio().delete();
                var image = result.image();
                if (image != null) image.delete();
            }
        }
    }

    /**
     * Streams into a temp file in directory, syncs it to disk, then verifies it against the entry.
     * The file is deleted on any Exception or Error.
     */
    private File download(CachedSong cached, FixedNasSong.FileEntry entry) throws Exception {
        var file = File.createTempFile("url-import-", ".audio", directory);
        try {
            try (var out = new FileOutputStream(file)) {
                // The limit is entry.bytes, which request treats as the exact expected size; the
                // timeouts are 30 s per operation and 180 s overall.
                request(connections, cached.addresses().get(entry.path()), null, 30_000, 180_000, entry.bytes(), entry.path(), cancel, out, progress);
                // Sync happens before the stream closes, so verification reads data that has
                // reached the disk.
                out.getFD().sync();
            }
            stages.accept(SongImportStage.VALIDATING);
            NasSongResolver.verifyFixedFile(file, entry, cancel);
            return file;
        } catch (Exception | Error e) {
            file.delete();
            throw e;
        }
    }

    /**
     * Skips empty versions, versions longer than 80 characters, and payloads over 4096 bytes.
     */
    private void report(String source, String cacheVersion, String path) {
        if (cacheVersion == null || cacheVersion.isEmpty() || cacheVersion.length() > 80) return;
        var payload = PackJson.write(Map.of("url", source, "cacheVersion", cacheVersion, "path", path));
        if (payload.length > 4096) return;
        reports.execute(() -> {
            try (var out = new ByteArrayOutputStream()) {
                // A fresh Cancel keeps the report from being cut off by the import's own
                // cancellation; all failures are ignored.
                request(connections, MISSING, payload, 4000, 4000, 4096, null, new UrlAudioImport.Cancel(), out, null);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Copies the response body into out. timeout bounds each connect and read, and totalTimeout is
     * a wall-clock deadline checked after the headers and after every chunk. limit is a cap, or
     * the exact size when objectPath is set.
     */
    private static void request(
            Connections cacheConnections,
            URI uri,
            byte[] body,
            int timeout,
            int totalTimeout,
            long limit,
            String objectPath,
            UrlAudioImport.Cancel requestCancel,
            OutputStream out,
            UrlAudioImport.Progress progress
    ) throws IOException {
        var deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(totalTimeout);
        requestCancel.check();
        var connection = cacheConnections.open(uri);
        try {
            requestCancel.attach(connection);
            // With redirects off, a 3xx response falls through to the non-200 failure.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Identity encoding keeps received byte counts comparable with stored sizes and
            // hashes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (var request = connection.getOutputStream()) {
                    request.write(body);
                }
            }
            int status = connection.getResponseCode();
            requestCancel.check();
            if (System.nanoTime() > deadline) throw new SocketTimeoutException();
            if (status == 404 && objectPath != null) throw new MissingObject(objectPath);
            // Only the missing-report endpoint accepts 204, which carries no body.
            if (status == 204 && MISSING.equals(uri)) return;
            if (status != 200) throw new IOException("歌曲清单不可用，请检查链接后重试。");
            var encoding = connection.getHeaderField("Content-Encoding");
            var length = connection.getContentLengthLong();
            // An object expected at 5000 bytes that declares 4999 fails here. An unknown length
            // (-1) is left to the counts taken after reading.
            if ((encoding != null && !encoding.equalsIgnoreCase("identity")) || length > limit
                    || (objectPath != null && length >= 0 && length != limit))
                throw new IOException("歌曲文件校验失败，未导入任何文件。");
            try (var input = connection.getInputStream()) {
                requestCancel.input(input);
                var buffer = new byte[32768];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    requestCancel.check();
                    if (System.nanoTime() > deadline) throw new SocketTimeoutException();
                    total += read;
                    // The running total catches bodies longer than allowed even when no length was
                    // declared.
                    if (total > limit) throw new IOException("歌曲文件校验失败，未导入任何文件。");
                    out.write(buffer, 0, read);
                    if (progress != null) progress.update(total, limit);
                }
                requestCancel.check();
                if (System.nanoTime() > deadline) throw new SocketTimeoutException();
                // With 5000 bytes expected, a stream ending at 4800 fails here.
                if ((objectPath != null && total != limit) || (length >= 0 && total != length))
                    throw new IOException("歌曲文件校验失败，未导入任何文件。");
            } finally {
                requestCancel.clearInput();
            }
        } finally {
            // The connection is always detached from Cancel and disconnected, whether the call
            // succeeded or not.
            requestCancel.detach(connection);
            connection.disconnect();
        }
    }

    /**
     * Carries the object path from a 404 so resolve can report it.
     */
    private static final class MissingObject extends IOException {
        final String path;

        MissingObject(String path) {
            this.path = path;
        }
    }
}
