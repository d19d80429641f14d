/*
 * The text a playlist share QR code carries: a title and the public source links of the chosen
 * songs. envelope() writes it as PackJson ({"type", "version" 1, "title", "urls"}) and decode reads
 * exactly that form back, with the same checks as the constructor: a valid title, 1 to 400 links,
 * each a public domain link (publicExport), and an envelope small enough for one QR code. Every
 * failure is the same IOException from invalid().
 */
package com.garretro.takeandjam;

import java.io.IOException;
import java.net.IDN;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PlaylistPayload {
    static final String TYPE = "takeandjam.playlist";
    static final int MAX_URLS = 400;
    /** Bytes one QR code holds at the error correction PlaylistQR uses. */
    static final int MAX_BYTES = 2_331;
    final String title;
    final List<String> urls;

    PlaylistPayload(String title, List<String> urls) throws IOException {
        this.title = title(title);
        if (urls == null || urls.isEmpty() || urls.size() > MAX_URLS) throw invalid();
        for (String url : urls) if (!publicExport(url)) throw invalid();
        this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
        if (envelope().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw invalid();
    }

    String envelope() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("type", TYPE);
        root.put("version", 1L);
        root.put("title", title);
        root.put("urls", new ArrayList<Object>(urls));
        return new String(PackJson.write(root), StandardCharsets.UTF_8);
    }

    static PlaylistPayload decode(String text) throws IOException {
        try {
            Map<String, Object> root = PackJson.map(PackJson.parseStrict(text));
            if (root == null || root.size() != 4 || !TYPE.equals(root.get("type"))
                    || !Long.valueOf(1L).equals(root.get("version"))) throw invalid();
            List<Object> values = PackJson.list(root.get("urls"));
            if (values == null) throw invalid();
            List<String> urls = new ArrayList<>();
            for (Object value : values) {
                if (!(value instanceof String)) throw invalid();
                urls.add((String) value);
            }
            return new PlaylistPayload(PackJson.str(root, "title"), urls);
        } catch (PackJson.ParseException | RuntimeException e) { throw invalid(); }
    }

    /**
     * An http(s) link to a named public host: no user info, no query, no numeric IP (v4 or v6) and
     * no local or private name (localhost, .local, .lan, .internal, .home.arpa, single labels).
     */
    static boolean publicExport(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !scheme.equals("http")) return false;
            if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getHost() == null) return false;
            String host = IDN.toASCII(uri.getHost()).toLowerCase(Locale.ROOT);
            if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            if (host.startsWith("[") || host.matches("[0-9.]+") || host.matches("(0x[0-9a-f]+|[0-9]+)")
                    || !host.contains(".")) return false;
            for (String local : new String[] {"localhost", ".localhost", ".local", ".lan", ".internal", ".home.arpa"})
                if (host.equals(local) || host.endsWith(local)) return false;
            return true;
        } catch (Exception e) { return false; }
    }

    /** The error for any payload that can't be shared or imported, over 400 links included. */
    static IOException invalid() { return new IOException("歌单内容无效"); }

    /** The album title rules: no control characters, at most 512 bytes, not blank; trimmed. */
    static String title(String text) throws IOException {
        try { return AppAlbumLink.title(text); } catch (IOException e) { throw invalid(); }
    }
}
