/*
 * Turns a share-page link into a downloaded audio file and score image. It first checks the link's
 * short code and the page markup. It then calls a JSON API three times: to decode the code into
 * song and image ids, to fetch the title, and to list download hosts. The image and audio are then
 * downloaded from the first working host among up to four. All fetching goes through Download,
 * which the public overloads bind to UrlAudioImport.fetch, and stage callbacks report progress.
 * Page and API response files are always deleted; downloaded assets are deleted unless a Song is
 * returned, which then owns them.
 */
package com.garretro.takeandjam;

import com.android.tools.r8.RecordTag;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turn a 12180 share page into a downloaded song with its score image.
 */
final class SongLinkResolver {
    /**
     * Accepts only a path of /m/ followed by 1–40 ASCII letters or digits, with an optional
     * trailing slash. Example: "/m/Ab12/" splits to ["", "m", "Ab12"] and gives "Ab12". Any parse
     * exception yields null.
     */
    static String code(String source) {
        try {
            URI uri = UrlAudioImport.uri(source);
            if (!uri.getPath().matches("/m/[A-Za-z0-9]{1,40}/?")) return null;
            return uri.getPath().split("/")[2];
        } catch (Exception ignored) { return null; }
    }

    /**
     * Recognize the share page by its title, web-app title and script shell.
     * Pages longer than 2,000,000 characters are rejected.
     */
    static boolean isSongPage(String html) {
        if (html == null || html.length() > 2_000_000) return false;
        // Builds a non-capturing alternation of two three-character titles from code points. The
        // title tag and the web-app meta tag must each contain one of them.
        String expected = "(?:" + new String(new int[]{0x8BD7,0x6B4C,0x672C}, 0, 3)
                + "|" + new String(new int[]{0x8A69,0x6B4C,0x672C}, 0, 3) + ")";
        boolean title = matches(html, "<title\\b[^>]*>\\s*" + expected + "\\s*</title\\s*>");
        // The two lookaheads let the name and content attributes appear in either order inside the
        // meta tag.
        boolean marker = matches(html,
                "<meta\\b(?=[^>]*\\bname\\s*=\\s*[\"']apple-mobile-web-app-title[\"'])"
                        + "(?=[^>]*\\bcontent\\s*=\\s*[\"']" + expected + "[\"'])[^>]*>");
        // The shell check passes on a script whose src ends in flutter_bootstrap.js or
        // main.dart.js, optionally with a query. It also passes on a module script with a
        // non-empty src together with a div whose id is app.
        boolean shell = matches(html,
                "<script\\b[^>]*\\bsrc\\s*=\\s*[\"'][^\"']*(?:flutter_bootstrap|main\\.dart)\\.js(?:\\?[^\"']*)?[\"']")
                || (matches(html, "<script\\b(?=[^>]*\\btype\\s*=\\s*[\"']module[\"'])"
                        + "(?=[^>]*\\bsrc\\s*=\\s*[\"'][^\"']+)[^>]*>")
                && matches(html, "<div\\b[^>]*\\bid\\s*=\\s*[\"']app[\"']"));
        return title && marker && shell;
    }

    private static boolean matches(String input, String pattern) {
        // The pattern is compiled on every call, and find() means a match anywhere in the page
        // counts.
        return java.util.regex.Pattern.compile(pattern, java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(input).find();
    }

    static boolean allowsCertificateException(URI uri) {
        return DownloadCertificateException.eligible(uri);
    }

    static Song resolve(String source, File directory, UrlAudioImport.Cancel cancel,
                        UrlAudioImport.Progress progress, boolean trustCertificate) throws Exception {
        // Fetches the page itself and stamps every API call with the current time.
        return resolve(source, (url, limit, query) -> UrlAudioImport.fetch(withQuery(url, query), directory,
                cancel, progress, limit, trustCertificate, true,
                Collections.emptyMap()).file(), cancel, System.currentTimeMillis());
    }

    static Song resolve(String source, String html, File directory, UrlAudioImport.Cancel cancel,
                        UrlAudioImport.Progress progress, boolean trustCertificate) throws Exception {
        // Passes a stage consumer that ignores all stages.
        return resolve(source, html, directory, cancel, progress, trustCertificate, ignored -> {});
    }

    static Song resolve(String source, String html, File directory,
                        UrlAudioImport.Cancel cancel, UrlAudioImport.Progress progress,
                        boolean trustCertificate, Consumer<SongImportStage> stages)
            throws Exception {
        return resolve(source, html, (url, limit, query) -> UrlAudioImport.fetch(withQuery(url, query), directory,
                cancel, progress, limit, trustCertificate, true,
                Collections.emptyMap()).file(), cancel, System.currentTimeMillis(), stages);
    }

    /**
     * Returns a local file holding the response for url with the given query added, limited to
     * limit bytes. The resolver takes responsibility for deleting it.
     */
    interface Download { File get(String url, long limit, Map<String, String> query) throws Exception; }

    /** url with the fields URL-encoded as its query, after '&' when it already has one. */
    private static String withQuery(String url, Map<String, String> query) {
        StringBuilder out = new StringBuilder(url);
        for (Map.Entry<String, String> field : query.entrySet())
            out.append(out.indexOf("?") < 0 ? '?' : '&').append(android.net.Uri.encode(field.getKey()))
                    .append('=').append(android.net.Uri.encode(field.getValue()));
        return out.toString();
    }

    static Song resolve(String source, Download get, UrlAudioImport.Cancel cancel,
                        long timestamp) throws Exception {
        // The page is limited to 2,000,000 bytes and fetched with no extra query.
        File page = get.get(source, 2_000_000L, Collections.emptyMap());
        try {
            // Read as UTF-8; the finally block removes the temporary page even when reading or
            // resolving fails.
            String html = new String(Files.readAllBytes(page.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8);
            return resolve(source, html, get, cancel, timestamp);
        } finally { page.delete(); }
    }

    static Song resolve(String source, String html, Download get,
                        UrlAudioImport.Cancel cancel, long timestamp) throws Exception {
        return resolve(source, html, get, cancel, timestamp, ignored -> {});
    }

    static Song resolve(String source, String html, Download get,
                        UrlAudioImport.Cancel cancel, long timestamp,
                        Consumer<SongImportStage> stages) throws Exception {
        stages.accept(SongImportStage.FINDING_SONG);
        String code = code(source);
        // Both checks run before any API call, so a wrong link or page fails with no network
        // traffic beyond the page itself.
        if (code == null || !isSongPage(html)) throw invalid();
        // audio and image start null so the finally block deletes only files that have actually
        // been downloaded.
        String songUrl = UrlAudioImport.uri(source).toString(); File audio = null; File image = null;
        try {
            // The decode result must carry integer musicId and imageId; if either is missing,
            // getInt throws a JSONException that propagates as is.
            cancel.check(); JSONObject decoded = api("shorten/decode", Map.of("code", code, "type", "0"), get, timestamp);
            int songId = decoded.getInt("musicId"), imageId = decoded.getInt("imageId");
            if (songId <= 0 || imageId <= 0) throw invalid();
            JSONObject info = api("music/info", Map.of("musicId", Integer.toString(songId), "loginName", ""), get, timestamp);
            // The info response must echo the same musicId, or the import is rejected.
            if (info.getInt("musicId") != songId) throw invalid();
            // Reads the title from "name", then "musicName", then empty. Both empty and the
            // literal text "null" are rejected.
            String title = info.optString("name", info.optString("musicName", "")).trim();
            if (title.isEmpty() || title.equals("null")) throw invalid();
            stages.accept(SongImportStage.CHECKING_SCORE);
            JSONArray hosts = api("hosts", Map.of("ver", "3"), get, timestamp).getJSONArray("downloadHosts");
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < hosts.length(); i++) {
                JSONObject host = hosts.getJSONObject(i);
                // Only host types 1 and 3 are kept; a missing type reads as 0 and is skipped.
                if (host.optInt("type") != 1 && host.optInt("type") != 3) continue;
                try { URI u = UrlAudioImport.uri(host.getString("url"));
                    // Accepts only https URLs without a query, and strips trailing slashes so that
                    // appending "/download/" yields a single slash. URLs that fail to parse are
                    // skipped.
                    if (u.getScheme().equalsIgnoreCase("https") && u.getRawQuery() == null)
                        urls.add(u.toString().replaceAll("/+$", "")); }
                catch (IOException ignored) {}
            }
            if (urls.isEmpty()) throw invalid();
            stages.accept(SongImportStage.DOWNLOADING_SCORE);
            // The image is limited to 20,000,000 bytes and validated before the audio is
            // requested, so a rejected image ends the import before the larger download.
            image = asset("image", code, urls, 20_000_000L, get, cancel);
            stages.accept(SongImportStage.VALIDATING);
            MusicStore.validateImage(image);
            stages.accept(SongImportStage.DOWNLOADING_MUSIC);
            audio = asset("music", code, urls, 150_000_000L, get, cancel);
            stages.accept(SongImportStage.VALIDATING);
            // The audio, limited to 150,000,000 bytes, must also pass UrlAudioImport.signature.
            if (!UrlAudioImport.signature(audio)) throw invalid();
            // A last cancel check comes first. The locals are then nulled so the finally block
            // keeps the files now owned by the returned Song.
            cancel.check(); Song song = new Song(title, audio, image, songUrl); audio = image = null; return song;
        } finally { if (audio != null) audio.delete(); if (image != null) image.delete(); }
    }
    /** Opaque product diagnostic that never includes the source URL or response. */
    static IOException invalid() { return new IOException("下载失败，请检查网络或链接"); }

    static JSONObject api(String path, Map<String, String> fields, Download get,
                          long timestamp) throws Exception {
        // Copies the caller's fields and adds appid, timestamp and token. The token is the
        // lowercase hex MD5 of a fixed salt followed by the decimal timestamp; for example,
        // timestamp 42 hashes the salt followed by "42".
        String data = Long.toString(timestamp); Map<String, String> query = new HashMap<>(fields);
        query.put("appid", "YOUR_APP_ID"); query.put("timestamp", data); query.put("token", md5("YOUR_TOKEN_SALT" + data));
        // Each API response is limited to 2,000,000 bytes, and its fields travel as query
        // parameters.
        File body = get.get("https://12180.net:8819/api/" + path, 2_000_000L, query);
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(body.toPath()), java.nio.charset.StandardCharsets.UTF_8));
            // Any code other than 200 becomes the generic failure; otherwise the "result" object
            // is returned, and a missing one throws.
            if (json.getInt("code") != 200) throw invalid();
            return json.getJSONObject("result");
        } finally { body.delete(); }
    }

    static File asset(String type, String code, List<String> hosts, long limit,
                      Download get, UrlAudioImport.Cancel cancel) throws Exception {
        // Starts from the generic failure, so an empty host list throws it. Every request adds the
        // share code as a query.
        Exception last = invalid(); String query = "?shareCode=" + code;
        // Tries at most the first four hosts, in order, and returns the first successful download.
        for (String host : hosts.subList(0, Math.min(4, hosts.size()))) {
            // Cancellation is checked before each attempt and after each failure, so a cancel
            // stops the retries at once.
            cancel.check();
            try { return get.get(host + "/download/" + type + query, limit, Collections.emptyMap()); }
            catch (Exception error) {
                cancel.check();
                // Each failure replaces the remembered error until a certificate failure is
                // recorded; from then on that failure is kept and rethrown.
                if (!DownloadCertificateException.isCertificateFailure(last)) last = error;
            }
        }
        throw last;
    }

    static String md5(String source) throws Exception {
        byte[] bytes = MessageDigest.getInstance("MD5")
                .digest(source.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        // Each byte is masked to 0–255 and written as two lowercase hex digits, giving 32
        // characters. Example: byte -1 becomes 0xff, written "ff".
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * An immutable result holding the title, the audio file, the image file and the normalized
     * source link. Equality, hashing and toString cover all four fields.
     */
    static final class Song extends RecordTag {
        private final File audio, image; private final String name, source;
        Song(String name, File audio, File image, String source) {
            this.name = name; this.audio = audio; this.image = image; this.source = source;
        }
        public File audio() { return audio; } public File image() { return image; }
        public String name() { return name; } public String source() { return source; }
        @Override public final boolean equals(Object object) {
            if (!(object instanceof Song)) return false;
            Song other = (Song) object;
            return Objects.equals(name, other.name) && Objects.equals(audio, other.audio)
                    && Objects.equals(image, other.image) && Objects.equals(source, other.source);
        }
        @Override public final int hashCode() {
            return Objects.hash(name, audio, image, source);
        }
        @Override public final String toString() {
            return "Song[name=" + name + ", audio=" + audio + ", image=" + image
                    + ", source=" + source + "]";
        }
    }
}
