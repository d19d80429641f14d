/*
 * Stand-ins (tests and the start only) for the servers the music imports reach, on the loopback
 * harness (StubServer). Every answer is computed from the request:
 * - song-host.example: /songs/<name>.wav?ms=N, a tone WAV of N ms (default 2000) whose pitch comes
 *   from the name; /pages/<name>?songs=a,b, an HTML page linking /songs/a.wav and /songs/b.wav;
 *   /12180/download/{music,image}?shareCode=C, the files of a 12180 share.
 * - 12180.net:8819: the share-link API (/api/shorten/decode, /api/music/info, /api/hosts); the
 *   token must be the MD5 the app computes for the request's timestamp.
 * - QuickConnect (global.quickconnect.to/Serv.php) and the NAS relay hosts
 *   gofile-<hex>.us1.quickconnect.to: the sharing page, the session and folder listing of
 *   entry.cgi, downloads through file_download.cgi, and by-id/<n>.json song manifests. A share
 *   code ending in digits (Songs2) holds that many songs, "Song k.mp3" each with "Song k.png".
 * - catalog.example /api/resources/batch and /missing, and song-cache.storage.example: the album
 *   cache, which answers for gofile.me links with #song=<n> with the same manifests and signed
 *   object addresses.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Nothing is stored, unlike the real file hosts: each file served is built by wav or png from a
 * hash of its name, so a folder listing's size, a manifest's sha256 and bytes, and a later
 * download of that name all agree, and files named .mp3 hold WAV data rather than MP3.
 */
public final class MusicServers {
    private MusicServers() {}

    /** Registers every music stand-in; the 12180 API listens on its own port 8819. */
    public static void install(StubServer https) {
        https.handle("song-host.example", "/songs/", MusicServers::song);
        https.handle("song-host.example", "/pages/", MusicServers::page);
        https.handle("song-host.example", "/12180/download/", MusicServers::shareFile);
        StubServer.on(8819).handle("12180.net", "/api/", MusicServers::api);
        https.handle("global.quickconnect.to", "/Serv.php", MusicServers::quickConnect);
        for (String code : new String[] {"AbC", "Album"})
            https.handle(relayHost(code), "/", MusicServers::relay);
        https.handle("catalog.example", "/api/resources/", MusicServers::catalog);
        https.handle("song-cache.storage.example", "/", MusicServers::cacheObject);
    }

    /** The relay host QuickConnect names for a gofile.me link code. */
    public static String relayHost(String code) {
        StringBuilder hex = new StringBuilder();
        for (byte value : code.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", value & 0xff));
        return "gofile-" + hex + ".us1.quickconnect.to";
    }

    // ------------------------------------------------------------------ plain links

    private static void song(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/songs/".length());
        String ms = query(exchange).get("ms");
        StubServer.send(exchange, 200, "audio/wav", wav(name, ms == null ? 2000 : Integer.parseInt(ms)));
    }

    private static void page(HttpExchange exchange) throws IOException {
        String songs = query(exchange).getOrDefault("songs", "");
        StringBuilder html = new StringBuilder("<html><body><h1>")
                .append(exchange.getRequestURI().getPath().substring("/pages/".length())).append("</h1>");
        for (String song : songs.split(","))
            if (!song.isEmpty()) html.append("<p><a href=\"/songs/").append(song).append(".wav\">").append(song).append("</a></p>");
        StubServer.send(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    // ------------------------------------------------------------------ 12180

    private static void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        if (!md5("YOUR_TOKEN_SALT" + query.get("timestamp")).equals(query.get("token"))) {
            StubServer.send(exchange, 200, "application/json", "{\"code\":401,\"message\":\"bad token\"}");
            return;
        }
        String result;
        switch (path) {
            case "shorten/decode" -> {
                int id = Math.floorMod(query.getOrDefault("code", "").hashCode(), 100_000) + 1;
                result = "{\"musicId\":" + id + ",\"imageId\":" + (id + 1) + "}";
            }
            case "music/info" -> result = "{\"musicId\":" + Integer.parseInt(query.get("musicId"))
                    + ",\"name\":\"Song " + query.get("musicId") + "\"}";
            case "hosts" -> result = "{\"downloadHosts\":[{\"type\":2,\"url\":\"https://other.example\"},"
                    + "{\"type\":1,\"url\":\"https://song-host.example/12180/\"}]}";
            default -> { StubServer.send(exchange, 404, "application/json", "{\"code\":404}"); return; }
        }
        StubServer.send(exchange, 200, "application/json", "{\"code\":200,\"result\":" + result + "}");
    }

    private static void shareFile(HttpExchange exchange) throws IOException {
        String code = query(exchange).getOrDefault("shareCode", "");
        if (exchange.getRequestURI().getPath().endsWith("/image")) StubServer.send(exchange, 200, "image/png", png(code));
        else StubServer.send(exchange, 200, "audio/mpeg", wav(code, 1500));
    }

    // ------------------------------------------------------------------ NAS

    private static void quickConnect(HttpExchange exchange) throws IOException {
        String body = new String(StubServer.body(exchange), StandardCharsets.UTF_8);
        Matcher server = Pattern.compile("\"serverID\"\\s*:\\s*\"([A-Za-z0-9]+)\"").matcher(body);
        if (!server.find() || !body.contains("get_server_info")) {
            StubServer.send(exchange, 200, "application/json", "[{\"errno\":4}]");
            return;
        }
        StubServer.send(exchange, 200, "application/json", "[{\"errno\":0,\"env\":{\"control_host\":\"global.quickconnect.to\","
                + "\"relay_region\":\"us1\"},\"service\":{\"relay_port\":443},\"server\":{\"redirect_prefix\":\"sharing\"}}]");
    }

    private static void relay(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.startsWith("/sharing/")) {
            StubServer.send(exchange, 200, "text/html", "<html><body>sharing " + path.substring(9) + "</body></html>");
        } else if (path.equals("/webapi/entry.cgi") && "SYNO.Core.Sharing.Session".equals(query.get("api"))) {
            String code = unquote(query.get("sharing_id"));
            StubServer.send(exchange, 200, "text/html", "<script>SYNO.SDS.Session = {\"sharing_status\":\"none\"};\n"
                    + "SYNO.SDS.ExtraSession = {\"filename\":\"" + code + "\",\"status\":0,\"is_folder\":true};</script>");
        } else if (path.equals("/webapi/entry.cgi") && "SYNO.FolderSharing.List".equals(query.get("api"))) {
            String folder = unquote(query.get("folder_path"));
            List<String> names = names(folder.substring(1));
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            StringBuilder files = new StringBuilder();
            for (int i = offset; i < names.size(); i++) {
                if (files.length() > 0) files.append(',');
                files.append("{\"name\":\"").append(names.get(i)).append("\",\"path\":\"").append(folder).append('/')
                        .append(names.get(i)).append("\",\"isdir\":false,\"additional\":{\"size\":")
                        .append(content(names.get(i)).length).append("}}");
            }
            StubServer.send(exchange, 200, "application/json", "{\"success\":true,\"data\":{\"total\":" + names.size()
                    + ",\"offset\":" + offset + ",\"files\":[" + files + "]}}");
        } else if (path.startsWith("/fsdownload/webapi/file_download.cgi/")) {
            String file = unquote(query.get("path").replaceAll("^\\[|\\]$", ""));
            Matcher manifest = Pattern.compile("/by-id/([0-9]+)\\.json$").matcher(file);
            if (manifest.find()) StubServer.send(exchange, 200, "application/json", manifest(file.substring(1, file.indexOf('/', 1)), Integer.parseInt(manifest.group(1)), null));
            else {
                String name = file.substring(file.lastIndexOf('/') + 1);
                if (!name.matches("Song [0-9]+\\.(mp3|png)")) StubServer.send(exchange, 404, "text/plain", "missing");
                else StubServer.send(exchange, 200, "application/octet-stream", content(name));
            }
        } else StubServer.send(exchange, 404, "text/plain", "no such NAS call");
    }

    /** The files of a share whose code ends in n: Song 1.mp3, Song 1.png ... Song n. */
    private static List<String> names(String code) {
        Matcher count = Pattern.compile("([0-9]+)$").matcher(code);
        int songs = count.find() ? Integer.parseInt(count.group(1)) : 1;
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= songs; i++) { names.add("Song " + i + ".mp3"); names.add("Song " + i + ".png"); }
        return names;
    }

    private static byte[] content(String name) {
        return name.endsWith(".png") ? png(name) : wav(name, 1500);
    }

    /** The hymns.song.v1 manifest of song n; with a cache base, also the album cache's file records. */
    private static String manifest(String folder, int n, StringBuilder cacheFiles) {
        String audio = "Song " + n + ".mp3", image = "Song " + n + ".png";
        StringBuilder resources = new StringBuilder();
        for (String[] kind : new String[][] {{"歌曲", audio}, {"歌谱", image}}) {
            byte[] data = content(kind[1]);
            if (resources.length() > 0) resources.append(',');
            resources.append("\"").append(kind[0]).append("\":{\"status\":\"available\",\"files\":[{\"name\":\"")
                    .append(kind[1]).append("\",\"path\":\"").append(folder).append('/').append(kind[1])
                    .append("\",\"sha256\":\"").append(sha256(data)).append("\",\"bytes\":").append(data.length).append("}]}");
            if (cacheFiles != null) {
                String object = folder + "/" + kind[1];
                if (cacheFiles.length() > 0) cacheFiles.append(',');
                cacheFiles.append("{\"path\":\"").append(object).append("\",\"bytes\":").append(data.length)
                        .append(",\"sha256\":\"").append(sha256(data)).append("\",\"url\":\"https://song-cache.storage.example/")
                        .append(object.replace(" ", "%20")).append("?X-Tos-Signature=").append(sign(object)).append("\"}");
            }
        }
        return "{\"schema\":\"hymns.song.v1\",\"book\":\"" + folder + "\",\"song\":{\"id\":\"" + n + "\",\"number\":\"" + n
                + "\",\"title\":\"Song " + n + "\",\"folder\":\"" + folder + "\",\"resources\":{" + resources + "},\"missing\":[]}}";
    }

    // ------------------------------------------------------------------ album cache

    private static void catalog(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(StubServer.body(exchange), StandardCharsets.UTF_8);
        if (path.endsWith("/missing")) { StubServer.send(exchange, 204, "application/json", new byte[0]); return; }
        Matcher link = Pattern.compile("\"(https://gofile\\.me/([A-Za-z0-9]+)/([A-Za-z0-9]+)#song=([0-9]+))\"").matcher(body);
        StringBuilder resources = new StringBuilder();
        while (link.find()) {
            StringBuilder files = new StringBuilder();
            String manifest = manifest(link.group(3), Integer.parseInt(link.group(4)), files);
            if (resources.length() > 0) resources.append(',');
            resources.append("{\"legacyUrl\":\"").append(link.group(1)).append("\",\"source\":\"tos\",\"copyStatus\":\"ready\",")
                    .append("\"cacheVersion\":\"v1\",\"manifest\":").append(manifest).append(",\"files\":[").append(files).append("]}");
        }
        StubServer.send(exchange, 200, "application/json", "{\"resources\":[" + resources + "]}");
    }

    private static void cacheObject(HttpExchange exchange) throws IOException {
        String object = exchange.getRequestURI().getPath().substring(1);
        String name = object.substring(object.lastIndexOf('/') + 1);
        if (!sign(object).equals(query(exchange).get("X-Tos-Signature"))) StubServer.send(exchange, 403, "text/plain", "bad signature");
        else if (!name.matches("Song [0-9]+\\.(mp3|png)")) StubServer.send(exchange, 404, "text/plain", "missing");
        else StubServer.send(exchange, 200, "application/octet-stream", content(name));
    }

    private static String sign(String object) { return sha256(("cache:" + object).getBytes(StandardCharsets.UTF_8)).substring(0, 32); }

    // ------------------------------------------------------------------ content

    /** A mono 8 kHz 16-bit WAV with a tone whose pitch follows the name. */
    public static byte[] wav(String name, int millis) {
        int rate = 8000, frames = rate * millis / 1000;
        double hz = 220 + Math.floorMod(name.hashCode(), 440);
        ByteBuffer out = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 2);
        for (int i = 0; i < frames; i++) out.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        return out.array();
    }

    /** A small solid PNG whose colour follows the name. */
    public static byte[] png(String name) {
        BufferedImage image = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
        int colour = new Color(name.hashCode() | 0x404040).getRGB();
        for (int y = 0; y < 64; y++) for (int x = 0; x < 48; x++) image.setRGB(x, y, colour);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    // ------------------------------------------------------------------ helpers

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String unquote(String value) {
        if (value == null) return null;
        value = value.replace("\\/", "/");
        return value.length() >= 2 && value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    static String md5(String text) { return hex("MD5", text.getBytes(StandardCharsets.UTF_8)); }

    static String sha256(byte[] data) { return hex("SHA-256", data); }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte value : MessageDigest.getInstance(algorithm).digest(data)) out.append(String.format("%02x", value & 0xff));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
