/*
 * Parses and validates an album import link. The route prefix is stripped, and what remains must
 * be canonical unpadded base64url that decodes to at most 16 KiB of UTF-8 JSON. That JSON must
 * hold exactly a version of 1, a title and a list of song URLs. title trims and bounds the name,
 * validateUrl checks each entry against one fixed share-link shape, and every failure becomes the
 * same IOException. Repeated URLs collapse to their first occurrence.
 */
package com.garretro.takeandjam;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class AppAlbumLink {
    static final int MAX_URLS = 100;
    private static final String ROUTE = "takeandjam://import-album?data=";
    /**
     * Unpadded base64 of 16384 bytes takes ceil(16384 * 4 / 3) = 21846 characters, so a longer
     * payload could never decode within MAX_BYTES and is rejected before decoding.
     */
    private static final int MAX_BYTES = 16 * 1024, MAX_ENCODED = 21846;
    private static final Pattern BASE64URL = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern SONG_URL = Pattern.compile("https://gofile\\.me/[A-Za-z0-9]{1,128}/[A-Za-z0-9]{1,128}#song=[1-9][0-9]{0,18}");
    final String title;
    final List<String> urls;
    private AppAlbumLink(String title, Set<String> urls) { this.title = title; this.urls = Collections.unmodifiableList(new ArrayList<>(urls)); }
    static AppAlbumLink parse(String link) throws IOException {
        if (link == null || link.length() > ROUTE.length() + MAX_ENCODED || !link.startsWith(ROUTE)) throw invalid();
        String encoded = link.substring(ROUTE.length());
        if (!BASE64URL.matcher(encoded).matches()) throw invalid();
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(encoded);
            // Re-encoding must give back the input exactly, so tolerated variants such as stray
            // trailing bits are refused and each byte sequence has only one accepted spelling.
            if (decoded.length > MAX_BYTES || !Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(encoded)) throw invalid();
            // A fresh decoder reports malformed UTF-8 as CharacterCodingException instead of
            // substituting replacement characters.
            String json = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(decoded)).toString();
            Map<String, Object> root = PackJson.map(PackJson.parseStrict(json));
            // Three keys with version present leaves room only for title and urls, which are
            // checked next; version must equal the Long 1.
            if (root == null || root.size() != 3 || !Long.valueOf(1L).equals(root.get("version"))) throw invalid();
            String title = title(PackJson.str(root, "title"));
            List<Object> values = PackJson.list(root.get("urls"));
            if (values == null || values.isEmpty() || values.size() > MAX_URLS) throw invalid();
            // Keeps first-seen order and silently drops repeats, so urls can end up shorter than
            // values.
            Set<String> urls = new LinkedHashSet<>(values.size());
            for (Object value : values) {
                if (!(value instanceof String)) throw invalid();
                String url = (String) value;
                validateUrl(url);
                urls.add(url);
            }
            return new AppAlbumLink(title, urls);
        } catch (IllegalArgumentException | CharacterCodingException | PackJson.ParseException e) { throw invalid(); }
    }
    /**
     * Rejects control characters and titles over 512 UTF-8 bytes, then strips leading and trailing
     * blanks; a title that is all blanks is refused.
     */
    static String title(String text) throws IOException {
        if (text == null) throw invalid();
        for (int i = 0; i < text.length(); i++) if (Character.isISOControl(text.charAt(i))) throw invalid();
        // Encoding fails on an unpaired surrogate, which also lands in invalid().
        try { if (StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(text)).remaining() > 512) throw invalid(); }
        catch (CharacterCodingException e) { throw invalid(); }
        // Trimming walks whole code points so a surrogate pair is never split.
        int start = 0, end = text.length();
        while (start < end && space(text.codePointAt(start))) start += Character.charCount(text.codePointAt(start));
        while (end > start && space(text.codePointBefore(end))) end -= Character.charCount(text.codePointBefore(end));
        if (start == end) throw invalid();
        return text.substring(start, end);
    }
    /**
     * Also counts Unicode space characters such as the no-break space, which isWhitespace alone
     * does not treat as blank.
     */
    private static boolean space(int value) { return Character.isWhitespace(value) || Character.isSpaceChar(value); }
    /**
     * Needs two alphanumeric segments of 1 to 128 characters and a song number of 1 to 19 digits
     * with no leading zero.
     */
    static void validateUrl(String url) throws IOException {
        if (!SONG_URL.matcher(url).matches()) throw invalid();
    }
    private static IOException invalid() { return new IOException("无法打开此链接。"); }
}
