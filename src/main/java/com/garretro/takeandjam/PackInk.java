/*
 * Ink stroke values in exchange form. hex writes an ARGB colour as "#RRGGBB", or "#RRGGBBAA"
 * when it is not opaque; argb reads either form back and gives null for anything else.
 * fingerprint identifies a stroke by tool, colour and coordinates rounded to hundredths, so a
 * stroke exported and imported again matches the one already on the page.
 */
package com.garretro.takeandjam;

import java.util.List;
import java.util.Locale;

final class PackInk {
    private PackInk() {}

    static String hex(int argb) {
        int alpha = argb >>> 24;
        String rgb = String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF);
        return alpha == 0xFF ? rgb : rgb + String.format(Locale.ROOT, "%02X", alpha);
    }

    static Integer argb(String hex) {
        if (hex == null || !hex.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})")) return null;
        int rgb = Integer.parseInt(hex.substring(1, 7), 16);
        int alpha = hex.length() == 9 ? Integer.parseInt(hex.substring(7), 16) : 0xFF;
        return (alpha << 24) | rgb;
    }

    static String fingerprint(String tool, String hex, List<Object> flatXY) {
        StringBuilder out = new StringBuilder(tool).append('|').append(hex);
        for (Object value : flatXY) {
            double number = value instanceof Number n ? n.doubleValue() : Double.NaN;
            out.append('|').append(String.format(Locale.ROOT, "%.2f", number));
        }
        return out.toString();
    }
}
