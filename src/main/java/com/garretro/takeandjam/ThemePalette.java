/*
 * Converts the colors written in layouts into the colors actually drawn. It depends on three
 * inputs: whether a custom style theme is active, the dark setting and the saved tint preference.
 * Callers pass a canonical color to background, foreground or paint and get the adjusted one back,
 * and 0xff296ed6 is always swapped for the current tint. Before init runs, dark() is false and the
 * tint reads as orange.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Color;

/**
 * Maps the app's canonical colors to the active tint, dark mode and the
 * custom style theme.
 */
final class ThemePalette {
    /**
     * Holds the application context rather than an activity, so this static field does not keep a
     * screen alive.
     */
    private static Context app;

    static void init(Context context) {
        app = context.getApplicationContext();
    }

    static boolean dark() {
        return app != null && AppSettings.dark(app);
    }

    /** The active tint color. */
    static int accent() {
        // A custom theme overrides every tint choice with its primary color.
        if (StyleThemes.custom()) return StyleThemes.color("primary", 0xffffd166);
        String tint = app == null ? "orange" : AppSettings.prefs(app).getString("tint", "orange");
        if (tint.equals("blue")) return 0xff326ac2;
        if (tint.equals("green")) return 0xff327d46;
        // Any stored tint other than blue or green, including an unknown value, ends here.
        return 0xffff8c1a;
    }

    /** A darker shade of the active tint. */
    static int textAccent() {
        if (StyleThemes.custom()) return StyleThemes.color("primary", 0xffffd166);
        String tint = app == null ? "orange" : AppSettings.prefs(app).getString("tint", "orange");
        if (tint.equals("blue")) return 0xff285da8;
        if (tint.equals("green")) return 0xff296d3c;
        return 0xff9c4712;
    }

    /**
     * Surface color. Transparent stays transparent. In a custom theme other
     * surfaces become the panel color; in dark mode light surfaces are darkened.
     */
    static int background(int color) {
        // Under a custom theme every non-transparent surface becomes the panel color, whatever it
        // was.
        if (StyleThemes.custom()) return Color.alpha(color) == 0 ? color : StyleThemes.color("panel", 0xff202842);
        if (Color.alpha(color) == 0) return color;
        if (color == 0xff296ed6) {
            // In dark mode, surfaces given 0xff296ed6 take the darker textAccent shade.
            return dark() ? textAccent() : accent();
        }
        if (!dark()) return color;
        double l = luminance(color);
        // Dark mode darkens light surfaces by luminance. Pure white (-1) or luminance above 0.95
        // becomes 0xff181a1e, and 0.8 to 0.95 becomes 0xff272b32. White, at luminance 1.0,
        // therefore ends as 0xff181a1e.
        if (l > 0.8) return color == -1 || l > 0.95 ? 0xff181a1e : 0xff272b32;
        // Mid-tones between 0.3 and 0.8 collapse to one dark gray, and darker colors pass through
        // unchanged.
        if (l > 0.3) color = 0xff303641;
        return color;
    }

    /**
     * Text color. In dark mode, white and dark text are lifted to light tones;
     * a custom theme uses its text color.
     */
    static int foreground(int color) {
        if (StyleThemes.custom()) return StyleThemes.color("text", 0xfffff3d6);
        if (color == 0xff296ed6) return dark() ? bright(accent()) : textAccent();
        // Light mode changes only one text color, turning 0xff82776b into the darker 0xff70665a.
        if (!dark()) return color == 0xff82776b ? 0xff70665a : color;
        // Mostly transparent text, with alpha under 128, is kept as is.
        if (Color.alpha(color) < 128) return color;
        if (color == -1) return 0xfff5f3ef;
        if (luminance(color) < 0.22) return 0xffe7e5e1;
        return color;
    }

    static int paint(int color) {
        if (StyleThemes.custom()) return StyleThemes.color("text", 0xfffff3d6);
        if (color == 0xff296ed6) return accent();
        // Applies the same dark-mode lift as foreground, but requires alpha strictly above 128, so
        // a color with alpha exactly 128 is lifted by foreground and kept by paint.
        return dark() && Color.alpha(color) > 128 && luminance(color) < 0.22 ? 0xffe7e5e1 : color;
    }

    private static int bright(int color) {
        // Averages each channel with 255 and drops alpha, so 0xffff8c1a becomes 0xffffc58c.
        return Color.rgb((Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2);
    }

    static double luminance(int color) {
        double[] v = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        for (int i = 0; i < 3; i++) {
            double c = v[i];
            // Linearizes each sRGB channel before weighting, so luminance is 0 for black and 1.0
            // for white.
            v[i] = c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
    }

    static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        // The ratio runs from 1 for equal luminances to 21 for black against white, which is (1.0
        // + 0.05) / (0 + 0.05).
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }
}
