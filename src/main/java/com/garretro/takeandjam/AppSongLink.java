/*
 * Extracts the web address from a takeandjam import link. The link may have no path, user info,
 * port or fragment, and exactly one url parameter. The decoded target must be http or https with a
 * host and no user info, backslashes, whitespace or control characters. Every failure is rethrown
 * as the same IOException, keeping its cause.
 */
package com.garretro.takeandjam;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;

final class AppSongLink {
    static String source(String link) throws IOException {
        try {
            if (link == null || link.length() > 32 * 1024) throw new IllegalArgumentException();
            URI uri = new URI(link);
            if (!"takeandjam".equalsIgnoreCase(uri.getScheme()) || !"import".equalsIgnoreCase(uri.getHost())
                    || !uri.getRawPath().isEmpty() || uri.getRawUserInfo() != null || uri.getPort() != -1
                    || uri.getRawFragment() != null) throw new IllegalArgumentException();
            String query = uri.getRawQuery();
            // Rejecting '&' means a second parameter fails the link instead of being ignored.
            if (query == null || !query.startsWith("url=") || query.indexOf('&') >= 0) throw new IllegalArgumentException();
            String source = URLDecoder.decode(query.substring(4), "UTF-8");
            // U+FFFD shows up when percent escapes do not form valid UTF-8, so such input is
            // refused along with a literal one.
            if (source.isEmpty() || source.indexOf('\\') >= 0 || source.indexOf('\uFFFD') >= 0) throw new IllegalArgumentException();
            for (int i = 0; i < source.length(); i++) if (Character.isWhitespace(source.charAt(i)) || Character.isISOControl(source.charAt(i))) throw new IllegalArgumentException();
            URI target = new URI(source);
            if (!("https".equalsIgnoreCase(target.getScheme()) || "http".equalsIgnoreCase(target.getScheme()))
                    || target.getHost() == null || target.getRawUserInfo() != null) throw new IllegalArgumentException();
            return source;
        } catch (Exception e) { throw new IOException("无法打开此链接。", e); }
    }
}
