/*
 * Imports songs from NAS sharing links reached through gofile.me and QuickConnect relays. A link
 * is checked, resolved to a relay sharing page and opened as a sharing session. From there, one of
 * two paths is taken. Ordinary links are listed, paging through folder contents, and paired into
 * MP3-plus-score entries. Fixed links carrying a song fragment are resolved through a per-song
 * JSON manifest whose files are checked by size and SHA-256. All network access goes through the
 * Download interface, which yields temporary files; each method that fetches deletes what it
 * fetched on failure, and cancel.check runs before requests.
 */
package com.garretro.takeandjam;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NasSongResolver {
    /**
     * User-facing messages used as IOException messages by the methods below, so callers can match
     * a failure against these constants.
     */
    static final String UNAVAILABLE = "无法读取 NAS 分享，请确认链接有效、无需密码且允许下载。";
    static final String TOO_MANY = "NAS 分享文件过多，请分成每次不超过 100 首歌曲的分享。";
    static final String AMBIGUOUS = "存在多张同名歌谱，请每首歌曲只保留一张同名图片后重试。";
    static final String NO_MUSIC = "NAS 分享中没有可导入的 MP3 文件。";
    static final String INVALID_LINK = "歌曲链接无效，请检查固定歌曲 ID。";
    static final String MANIFEST_UNAVAILABLE = "歌曲清单不可用，请检查链接后重试。";
    static final String INVALID_MANIFEST = "歌曲清单内容无效，未导入任何文件。";
    static final String INTEGRITY = "歌曲文件校验失败，未导入任何文件。";
    static final String SCORE_ONLY = "已跳过仅有歌谱的歌曲。";

    /**
     * Fetches url with a byte cap, optional headers and optional request body into a file; every
     * caller here either deletes that file or hands it back to its own caller.
     */
    interface Download { File get(String url, long maximum, Map<String, String> headers, byte[] body) throws Exception; }
    /**
     * Lets prepareFixed obtain files without a Session; resolveFixed supplies verified as the
     * loader.
     */
    interface FixedFileLoader { File load(FixedNasSong.FileEntry file) throws Exception; }
    record FixedResult(String name, File audio, File image, String source, FixedNasSong manifest) {}
    /**
     * size is -1 when the listing gave no size, which media treats as unknown and lets through its
     * size check.
     */
    record SharedFile(String name, String path, boolean directory, long size) {}
    /**
     * score is null when no image shares the audio file's stem.
     */
    record Pair(SharedFile audio, SharedFile score) {}
    /**
     * source is the share URL without any taj_file parameter, base is the relay origin, code is
     * the sharing id, and folder tells which download URL form media builds.
     */
    record Listing(String source, String base, String code, boolean folder, List<Pair> songs) {}
    /**
     * root is "/" followed by the shared item's name, checked by filename in open.
     */
    record Session(String source, String base, String code, boolean folder, String root) {}

    final UrlAudioImport.Cancel cancel;
    /**
     * No-op by default; callers may replace it before inspect, resolve or resolveFixed to receive
     * stage updates.
     */
    Consumer<SongImportStage> stages = stage -> {};
    final Download download;
    /**
     * Keyed by share(source), so links differing only in taj_file reuse one listing; entries are
     * added only after a full successful inspect and never removed.
     */
    final Map<String, Listing> listings = new HashMap<>();

    /**
     * One CookieManager is created per resolver and passed to every fetch, so all requests made by
     * this resolver are given the same cookie store.
     */
    NasSongResolver(File temporary, UrlAudioImport.Cancel cancel, UrlAudioImport.Progress progress, boolean ignoreCertificates) {
        this.cancel = cancel;
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        download = (source, maximum, headers, body) -> UrlAudioImport.fetch(source, temporary, cancel, progress, maximum, ignoreCertificates, true, headers, cookies, body).file();
    }

    /**
     * Uses the given Download directly, with no temporary directory, cookies or progress of its
     * own.
     */
    NasSongResolver(Download download, UrlAudioImport.Cancel cancel) { this.download = download; this.cancel = cancel; }

    /**
     * Whole-string match: 1 to 128 ASCII letters or digits, so "" and "a-b" fail.
     */
    static boolean validCode(String value) { return value.matches("[A-Za-z0-9]{1,128}"); }
    /**
     * The path must split into exactly "", first and second segment, as in "/AbC/xyz"; gofile.me
     * needs a valid first code, any other host needs "sharing" there, and a parse error or missing
     * host yields false.
     */
    static boolean supports(String source) { try { URI uri = UrlAudioImport.uri(source); String[] parts = uri.getPath().split("/"); if (parts.length != 3 || !validCode(parts[2])) return false; return (uri.getHost().equalsIgnoreCase("gofile.me") && validCode(parts[1])) || parts[1].equals("sharing"); } catch (Exception ignored) { return false; } }

    static String fixedSongID(String source) throws IOException {
        URI uri;
        try { uri = new URI(source == null ? "" : source.trim()); }
        catch (Exception error) { throw new IOException(INVALID_LINK, error); }
        // The host is compared ignoring case here but exactly below, so an upper-case gofile.me
        // host with a fragment throws INVALID_LINK instead of returning null.
        if (uri.getRawFragment() == null || uri.getHost() == null || !uri.getHost().equalsIgnoreCase("gofile.me")) return null;
        String[] parts = uri.getRawPath().split("/");
        String fragment = uri.getRawFragment();
        // The fragment must be song= followed by 1 to 19 digits with no leading zero; a port, user
        // info, query or extra path segment is also rejected.
        if (!"https".equals(uri.getScheme()) || !"gofile.me".equals(uri.getHost()) || uri.getPort() != -1
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || parts.length != 3
                || !validCode(parts[1]) || !validCode(parts[2]) || !fragment.matches("song=[1-9][0-9]{0,18}"))
            throw new IOException(INVALID_LINK);
        return fragment.substring("song=".length());
    }
    /**
     * Accepts only a single path segment: not empty, not "." or "..", no slash or backslash, and
     * no control characters.
     */
    static boolean filename(String value) { if (value.isEmpty() || value.equals(".") || value.equals("..") || value.contains("/") || value.contains("\\")) return false; for (int index = 0; index < value.length(); index++) if (Character.isISOControl(value.charAt(index))) return false; return true; }
    /**
     * Only lower-case hosts under the quickconnect.to or quickconnect.cn domains pass, which
     * bounds the hosts that sharingPage contacts.
     */
    static boolean controlHost(String host) { return host.matches("[a-z0-9.-]+") && (host.endsWith(".quickconnect.to") || host.endsWith(".quickconnect.cn")); }
    static String enc(String value) { return Uri.encode(value); }
    /**
     * Keys are sorted through a TreeSet so the URL is the same for equal maps; for example
     * query("b", {y=1, x=a b}) gives "b?x=a%20b&y=1".
     */
    static String query(String base, Map<String, String> values) { List<String> parts = new ArrayList<>(); for (String key : new TreeSet<>(values.keySet())) parts.add(enc(key) + "=" + enc(values.get(key))); return base + "?" + String.join("&", parts); }
    static String share(String source) throws Exception { URI uri = UrlAudioImport.uri(source); String query = uri.getRawQuery(); List<String> kept = new ArrayList<>(); if (query != null) for (String pair : query.split("&")) if (!URLDecoder.decode(pair.split("=", 2)[0], "UTF-8").equals("taj_file")) kept.add(pair); return new URI(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath() + (kept.isEmpty() ? "" : "?" + String.join("&", kept))).toString(); }
    /**
     * Returns the decoded taj_file value, or null if absent; a repeated taj_file or one without
     * "=" throws UNAVAILABLE.
     */
    static String selection(String source) throws Exception { String query = UrlAudioImport.uri(source).getRawQuery(); String result = null; if (query != null) for (String pair : query.split("&")) { String[] parts = pair.split("=", 2); if (URLDecoder.decode(parts[0], "UTF-8").equals("taj_file")) { if (result != null || parts.length != 2) throw new IOException(UNAVAILABLE); result = URLDecoder.decode(parts[1], "UTF-8"); } } return result; }
    /**
     * Reverses selection: the share URL plus one encoded taj_file, so the result resolves back to
     * this one file.
     */
    static String source(String shared, String path) throws Exception { String full = share(shared); return full + (full.contains("?") ? "&" : "?") + "taj_file=" + enc(path); }

    /**
     * Responses are capped at 2,000,000 bytes and read into memory; the temporary file is deleted
     * even when reading fails.
     */
    byte[] data(String url, Map<String, String> headers, byte[] body) throws Exception { cancel.check(); File file = download.get(url, 2000000L, headers, body); try { return Files.readAllBytes(file.toPath()); } finally { file.delete(); } }
    byte[] data(String url) throws Exception { return data(url, Collections.emptyMap(), null); }

    // Resolves a gofile.me link to its QuickConnect relay sharing page, following fallback control hosts.
    String sharingPage(String source) throws Exception { URI uri = UrlAudioImport.uri(source); if (!uri.getHost().equalsIgnoreCase("gofile.me")) return uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath(); String[] parts = uri.getPath().split("/"); Deque<String> fallbacks = new ArrayDeque<>(); fallbacks.add("global.quickconnect.to"); Set<String> visited = new HashSet<>(); while (!fallbacks.isEmpty() && visited.size() < 4) { String host = fallbacks.removeFirst(); if (!controlHost(host) || !visited.add(host)) continue; JSONArray servers = quickConnect(host, "get_server_info", parts[1]); for (int index = 0; index < servers.length(); index++) { JSONObject server = servers.getJSONObject(index); if (server.optInt("errno", -1) != 0) { JSONArray sites = server.optJSONArray("sites"); if (sites != null) for (int value = 0; value < sites.length(); value++) if (controlHost(sites.getString(value))) fallbacks.add(sites.getString(value)); continue; } JSONObject env = server.optJSONObject("env"); JSONObject service = server.optJSONObject("service"); if (service == null || !service.has("relay_port")) { if (env == null || !controlHost(env.optString("control_host"))) throw new IOException(UNAVAILABLE); JSONArray tunnels = quickConnect(env.getString("control_host"), "request_tunnel", parts[1]); server = null; for (int value = 0; value < tunnels.length(); value++) if (tunnels.getJSONObject(value).optInt("errno", -1) == 0) { server = tunnels.getJSONObject(value); break; } if (server == null) throw new IOException(UNAVAILABLE); env = server.optJSONObject("env"); service = server.optJSONObject("service"); } if (env == null || !controlHost(env.optString("control_host")) || !validCode(env.optString("relay_region")) || service == null || !service.has("relay_port") || !server.getJSONObject("server").optString("redirect_prefix").equals("sharing")) throw new IOException(UNAVAILABLE); StringBuilder hash = new StringBuilder(); for (byte value : parts[1].getBytes(StandardCharsets.UTF_8)) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return "https://gofile-" + hash + "." + env.getString("relay_region") + ".quickconnect." + (env.getString("control_host").endsWith(".cn") ? "cn" : "to") + "/sharing/" + parts[2]; } } throw new IOException(UNAVAILABLE); }

    /**
     * Sends a one-element JSON array command to the host's Serv.php and parses the reply as a JSON
     * array; the link code fills both serverID and path.
     */
    JSONArray quickConnect(String host, String command, String link) throws Exception { JSONObject value = new JSONObject().put("version", 1).put("command", command).put("stop_when_error", false).put("stop_when_success", false).put("id", "file_sharing_https").put("serverID", link).put("is_gofile", true).put("path", link); return new JSONArray(new String(data("https://" + host + "/Serv.php", Map.of("Content-Type", "application/json"), new JSONArray().put(value).toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)); }

    /**
     * Fetches and discards the sharing page before the session call, then takes baseURL as the
     * page URL up to "/sharing/". The session data comes from two script assignments, and the
     * share is accepted only with sharing_status "none", status 0 and a root name that passes
     * filename.
     */
    Session open(String source) throws Exception { if (!supports(source)) throw new IOException(UNAVAILABLE); String shared = share(source); String page = sharingPage(source); data(page); String baseURL = page.substring(0, page.lastIndexOf("/sharing/")); String link = UrlAudioImport.uri(source).getPath().split("/")[2]; String response = new String(data(query(baseURL + "/webapi/entry.cgi", Map.of("api", "SYNO.Core.Sharing.Session", "version", "1", "method", "get", "sharing_id", JSONObject.quote(link), "sharing_status", JSONObject.quote("none")))), StandardCharsets.UTF_8); JSONObject session = assignment("SYNO.SDS.Session", response); JSONObject extra = assignment("SYNO.SDS.ExtraSession", response); String root = extra.getString("filename"); if (!session.optString("sharing_status").equals("none") || extra.optInt("status", -1) != 0 || !filename(root)) throw new IOException(UNAVAILABLE); boolean folder = extra.getBoolean("is_folder"); String folderPath = "/" + root; return new Session(shared, baseURL, link, folder, folderPath); }

    Listing inspect(String source) throws Exception {
        // Reported before any link check, so even rejected links show this stage.
        stages.accept(SongImportStage.FINDING_SONG);
        // Links with a song fragment belong to resolveFixed and are refused here.
        if (fixedSongID(source) != null) throw new IOException(INVALID_LINK);
        String shared = share(source);
        Listing cached = listings.get(shared);
        if (cached != null) return cached;
        // open is reached only on a cache miss, so a cached share makes no requests.
        Session session = open(source); String baseURL = session.base; String link = session.code; String folderPath = session.root; boolean folder = session.folder;
        List<SharedFile> files = new ArrayList<>();
        // Folders are listed in pages of 200: for a total of 450, offset goes 0, 200, 400 and then
        // stops. Totals over 2000 give TOO_MANY, and a server offset that differs from the
        // requested one fails. An empty page before total is reached also fails, which keeps the
        // loop from spinning. Each path must equal folderPath plus "/" plus name, so only direct
        // children are kept. A single-file share becomes one entry named after the root, with
        // unknown size.
        if (folder) { for (int offset = 0; ; ) { cancel.check(); Map<String, String> values = new HashMap<>(Map.of("api", "SYNO.FolderSharing.List", "version", "2", "method", "list", "_sharing_id", JSONObject.quote(link), "folder_path", JSONObject.quote(folderPath), "additional", "[\"size\"]", "offset", Integer.toString(offset), "limit", "200", "sort_by", JSONObject.quote("name"), "sort_direction", JSONObject.quote("asc"))); JSONObject response = new JSONObject(new String(data(query(baseURL + "/webapi/entry.cgi", values), Map.of("X-SYNO-SHARING", link), null), StandardCharsets.UTF_8)); if (!response.optBoolean("success")) throw new IOException(UNAVAILABLE); JSONObject data = response.getJSONObject("data"); int total = data.getInt("total"); if (total > 2000) throw new IOException(TOO_MANY); if (total < 0 || data.getInt("offset") != offset) throw new IOException(UNAVAILABLE); JSONArray entries = data.getJSONArray("files"); for (int index = 0; index < entries.length(); index++) { JSONObject entry = entries.getJSONObject(index); String name = entry.getString("name"), path = entry.getString("path"); if (!filename(name) || !path.equals(folderPath + "/" + name)) throw new IOException(UNAVAILABLE); JSONObject size = entry.optJSONObject("additional"); files.add(new SharedFile(name, path, entry.getBoolean("isdir"), size == null ? -1 : size.optLong("size", -1))); } offset += entries.length(); if (offset >= total) break; if (entries.length() == 0) throw new IOException(UNAVAILABLE); } } else files.add(new SharedFile(folderPath.substring(1), folderPath, false, -1));
        // Duplicate paths are rejected so each pair refers to a distinct file.
        Set<String> paths = new HashSet<>(); for (SharedFile file : files) if (!paths.add(file.path)) throw new IOException(UNAVAILABLE);
        // pairs throws for no MP3s or too many, in which case nothing is cached.
        Listing result = new Listing(shared, baseURL, link, folder, pairs(files)); listings.put(shared, result); return result;
    }

    FixedResult resolveFixed(String source, boolean skipScoreOnly) throws Exception {
        stages.accept(SongImportStage.FINDING_SONG);
        String identifier = fixedSongID(source);
        if (identifier == null) throw new IOException(INVALID_LINK);
        Session session = open(source);
        // Manifests live inside the shared folder, so a single-file share cannot hold one.
        if (!session.folder) throw new IOException(UNAVAILABLE);
        // The manifest path is root/by-id/<id>.json, using the digits from the fragment.
        SharedFile manifest = new SharedFile(identifier + ".json", session.root + "/by-id/" + identifier + ".json", false, -1);
        File source_manifest = null;
        byte[] bytes;
        try {
            // Capped at 262144 bytes; any fetch or read failure is rethrown as
            // MANIFEST_UNAVAILABLE with the cause attached, and the file is deleted in finally
            // because only the bytes are kept.
            source_manifest = download.get(mediaURL(session, manifest), 262144, Collections.emptyMap(), null);
            bytes = Files.readAllBytes(source_manifest.toPath());
            if (bytes.length > 262144) throw new IOException(MANIFEST_UNAVAILABLE);
        } catch (Exception error) {
            throw new IOException(MANIFEST_UNAVAILABLE, error);
        } finally {
            if (source_manifest != null) source_manifest.delete();
        }
        FixedNasSong song = FixedNasSong.parse(bytes, identifier);
        // Each manifest file is downloaded through verified, so size and hash are checked before
        // validation.
        return prepareFixed(source, song, skipScoreOnly, file -> verified(session, file), stages);
    }

    static FixedResult prepareFixed(String source, FixedNasSong song, boolean skipScoreOnly, FixedFileLoader loader) throws Exception {
        return prepareFixed(source, song, skipScoreOnly, loader, value -> {});
    }

    /**
     * Needs at least one of the two resources; when skipScoreOnly is set and there is no music, it
     * throws SCORE_ONLY before any download. The score is loaded and validated before the music,
     * and only the first file of each resource is used. Any failure deletes whichever files were
     * already loaded.
     */
    static FixedResult prepareFixed(String source, FixedNasSong song, boolean skipScoreOnly, FixedFileLoader loader, Consumer<SongImportStage> progress) throws Exception {
        FixedNasSong.Resource music = song.available("歌曲");
        FixedNasSong.Resource sheet = song.available("歌谱");
        if (music == null && sheet == null) throw new IOException(MANIFEST_UNAVAILABLE);
        if (skipScoreOnly && music == null) throw new IOException(SCORE_ONLY);
        File image = null; File audio = null;
        try {
            if (sheet != null) { progress.accept(SongImportStage.DOWNLOADING_SCORE); image = loader.load(sheet.files().get(0)); progress.accept(SongImportStage.VALIDATING); MusicStore.validateImage(image); }
            if (music != null) { progress.accept(SongImportStage.DOWNLOADING_MUSIC); audio = loader.load(music.files().get(0)); progress.accept(SongImportStage.VALIDATING); if (!UrlAudioImport.signature(audio)) throw new IOException("链接不是支持的音频或静态网页"); }
            // audio is null when the manifest has only a score.
            return new FixedResult(song.displayName(), audio, image, source, song);
        } catch (Exception error) {
            if (audio != null) audio.delete();
            if (image != null) image.delete();
            throw error;
        }
    }

    File verified(Session session, FixedNasSong.FileEntry entry) throws Exception {
        // The manifest's byte count serves as the download cap, and the file's path is the entry
        // path placed under the share root.
        File file = download.get(mediaURL(session, new SharedFile(entry.name(), session.root + "/" + entry.path(), false, entry.bytes())), entry.bytes(), Collections.emptyMap(), null);
        stages.accept(SongImportStage.VALIDATING);
        return verifyFixedFile(file, entry, cancel);
    }

    /**
     * Compares the length first, then the lower-case hex SHA-256 with the manifest value. The file
     * is deleted on any failure, including cancellation, and returned only when both match.
     */
    static File verifyFixedFile(File file, FixedNasSong.FileEntry entry, UrlAudioImport.Cancel cancel) throws Exception {
        try {
            if (file.length() != entry.bytes()) throw new IOException(INTEGRITY);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                // Cancellation is polled once per 64 KiB chunk so hashing a large file can be
                // interrupted.
                for (int count; (count = input.read(buffer)) != -1; ) { cancel.check(); digest.update(buffer, 0, count); }
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!actual.toString().equals(entry.sha256())) throw new IOException(INTEGRITY);
            return file;
        } catch (Exception error) {
            file.delete();
            throw error;
        }
    }

    /**
     * The name is encoded into the path, and the file is selected by a JSON array holding its one
     * share path.
     */
    String mediaURL(Session session, SharedFile file) { return query(session.base + "/fsdownload/webapi/file_download.cgi/" + enc(file.name), Map.of("api", "SYNO.FolderSharing.Download", "version", "2", "method", "download", "mode", "download", "_sharing_id", JSONObject.quote(session.code), "path", new JSONArray().put(file.path).toString())); }

    /**
     * Only non-directory .mp3 files count, sorted by path, with 1 to 100 allowed. Each one pairs
     * with the image whose stem matches; "/S/Song.MP3" pairs with "/S/song.png". A second matching
     * image throws AMBIGUOUS.
     */
    static List<Pair> pairs(List<SharedFile> files) throws Exception { List<SharedFile> audio = new ArrayList<>(); for (SharedFile file : files) if (!file.directory && extension(file.name).equals("mp3")) audio.add(file); audio.sort(Comparator.comparing(SharedFile::path)); if (audio.isEmpty()) throw new IOException(NO_MUSIC); if (audio.size() > 100) throw new IOException(TOO_MANY); List<Pair> result = new ArrayList<>(); for (SharedFile item : audio) { SharedFile score = null; for (SharedFile file : files) if (!file.directory && Arrays.asList("jpg", "jpeg", "png", "heic", "heif", "webp", "tif", "tiff", "gif", "bmp").contains(extension(file.name)) && stem(file.path).equals(stem(item.path))) { if (score != null) throw new IOException(AMBIGUOUS); score = file; } result.add(new Pair(item, score)); } return result; }
    /**
     * Lower-cases the text after the last dot: "a.b.MP3" gives "mp3", and a name with no dot gives
     * "".
     */
    static String extension(String name) { int dot = name.lastIndexOf('.'); return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT); }
    /**
     * The path without its extension, NFC-normalised and lower-cased, so differently composed or
     * cased names still match; it is called only on names that contain a dot.
     */
    static String stem(String path) { return Normalizer.normalize(path.substring(0, path.lastIndexOf('.')), Normalizer.Form.NFC).toLowerCase(Locale.ROOT); }

    /**
     * Without taj_file every pair is returned; otherwise only the pair whose audio path equals it,
     * or NO_MUSIC if none does.
     */
    List<Pair> selected(String source, Listing listing) throws Exception { String path = selection(source); if (path == null) return listing.songs; for (Pair pair : listing.songs) if (pair.audio.path.equals(path)) return Collections.singletonList(pair); throw new IOException(NO_MUSIC); }

    /**
     * Exactly one pair must be selected, so a folder link without taj_file holding more than one
     * song fails here. Audio is capped at 150,000,000 bytes and the score at 20,000,000. The song
     * name is the audio name without its extension. The returned source carries taj_file, so that
     * link resolves back to this same file.
     */
    SongLinkResolver.Song resolve(String source) throws Exception { Listing listing = inspect(source); List<Pair> selectedPairs = selected(source, listing); if (selectedPairs.size() != 1) throw new IOException(UNAVAILABLE); Pair pair = selectedPairs.get(0); File image = null, audio = null; try { stages.accept(SongImportStage.DOWNLOADING_MUSIC); audio = media(listing, pair.audio, 150000000); stages.accept(SongImportStage.VALIDATING); if (!UrlAudioImport.signature(audio)) throw new IOException("链接不是支持的音频或静态网页"); if (pair.score != null) { stages.accept(SongImportStage.DOWNLOADING_SCORE); image = media(listing, pair.score, 20000000); stages.accept(SongImportStage.VALIDATING); MusicStore.validateImage(image); } cancel.check(); return new SongLinkResolver.Song(pair.audio.name.substring(0, pair.audio.name.lastIndexOf('.')), audio, image, source(source, pair.audio.path)); } catch (Exception error) { if (audio != null) audio.delete(); if (image != null) image.delete(); throw error; } }

    /**
     * A known size over the cap fails before any request, while size -1 is left to the download
     * cap. Folder shares use the list-style download URL, and single-file shares use
     * base/fsdownload/code/name.
     */
    File media(Listing listing, SharedFile file, long maximum) throws Exception { cancel.check(); if (file.size > maximum) throw new IOException("文件超过大小限制"); String url = listing.folder ? query(listing.base + "/fsdownload/webapi/file_download.cgi/" + enc(file.name), Map.of("api", "SYNO.FolderSharing.Download", "version", "2", "method", "download", "mode", "download", "_sharing_id", JSONObject.quote(listing.code), "path", new JSONArray().put(file.path).toString())) : listing.base + "/fsdownload/" + listing.code + "/" + enc(file.name); return download.get(url, maximum, Collections.emptyMap(), null); }

    // Extracts the object literal assigned to the given name in a script by matching braces outside strings.
    static JSONObject assignment(String name, String html) throws Exception { Matcher matcher = Pattern.compile(Pattern.quote(name) + "\\s*=\\s*\\{").matcher(html); if (!matcher.find()) throw new IOException(UNAVAILABLE); int start = matcher.end() - 1, depth = 0; boolean quoted = false, escaped = false; for (int index = start; index < html.length(); index++) { char value = html.charAt(index); if (quoted) { if (escaped) escaped = false; else if (value == '\\') escaped = true; else if (value == '"') quoted = false; } else if (value == '"') quoted = true; else if (value == '{') depth++; else if (value == '}' && --depth == 0) return new JSONObject(html.substring(start, index + 1)); } throw new IOException(UNAVAILABLE); }
}
