/*
 * Names the score display variants and picks which one to show from what is available. It also
 * builds a settings key for rendered previews and sizes exported images. `rendered` and `resolve`
 * both check against the `RENDERED` and `ALL` lists. `scoreImageWidth` calls `exportHeight` both
 * for its first estimate and for each width it tests against the canvas limit.
 */
package com.garretro.takeandjam;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class ScoreDisplayContract {
    static final int CACHE_VERSION = 1;
    static final String ORIGINAL = "original";
    static final String NUMBERED = "numbered";
    static final String STAFF = "staff";
    static final String DEGREES = "degrees";
    static final String DUAL_CHORDS = "dualChords";

    /**
     * `ORIGINAL` is left out here, and the order of this list is the fallback order `resolve` uses
     * when neither the request nor `ORIGINAL` is available.
     */
    static final List<String> RENDERED = Collections.unmodifiableList(Arrays.asList(NUMBERED, STAFF, DEGREES, DUAL_CHORDS));
    static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(ORIGINAL, NUMBERED, STAFF, DEGREES, DUAL_CHORDS));
    private static final String RENDERER_VERSION = "score-display-preview-renderer-v2";

    private ScoreDisplayContract() {
    }

    static boolean rendered(String variant) {
        return RENDERED.contains(variant);
    }

    /**
     * An unknown or null request becomes empty, and an empty request prefers `NUMBERED`. For
     * example, requested "bogus" with available [staff, degrees] skips every earlier branch and
     * returns "staff". If nothing matches, `ORIGINAL` is returned even when it is not in
     * `available`.
     */
    static String resolve(String requested, List<String> available) {
        String value = ALL.contains(requested) ? requested : "";
        if (value.isEmpty() && available.contains(NUMBERED)) return NUMBERED;
        if (!value.isEmpty() && available.contains(value)) return value;
        if (available.contains(ORIGINAL)) return ORIGINAL;
        for (String variant : RENDERED) if (available.contains(variant)) return variant;
        return ORIGINAL;
    }

    /**
     * Font outside 8..16 falls back to 12 and gap outside 0..12 falls back to 3. For example, font
     * 20 and gap 5 give "font=12|gap=5", and a null language gives "language=".
     */
    static String renderContext(String language, int fontSize, int gap, boolean alignedBars) {
        return RENDERER_VERSION + "|language=" + (language == null ? "" : language)
            + "|font=" + (fontSize < 8 || fontSize > 16 ? 12 : fontSize)
            + "|gap=" + (gap < 0 || gap > 12 ? 3 : gap)
            + "|aligned=" + (alignedBars ? 1 : 0);
    }

    static int exportHeight(int pixelWidth, int scoreHeightPixels) {
        // For a width of 1000, 1000*297/210 is about 1414.3, so the page height is 1415.
        int page = Math.max(1, (int) Math.ceil(pixelWidth * 297.0 / 210.0));
        return Math.max(page, Math.max(1, scoreHeightPixels));
    }

    // Largest width whose A4-shaped export (score plus margin) stays within the canvas pixel limit.
    static int scoreImageWidth(int pageWidth, int lineHeightPixels, int sourcePixels, long canvasPixelLimit) {
        // The first estimate adds a margin of 7.2% of the page width (at least 1 pixel) below the
        // line height.
        int height = exportHeight(pageWidth, lineHeightPixels + Math.max(1, Math.round(pageWidth * 0.072f)));
        double mediaRatio = Math.min(1.0, (double) sourcePixels / (double) pageWidth);
        // Scaling both sides by the square root of limit/area brings the estimated area down to
        // the limit, while `mediaRatio` keeps the width from going past the source pixels.
        double areaRatio = Math.sqrt((double) canvasPixelLimit / ((long) pageWidth * height));
        int width = Math.max(1, (int) Math.floor(pageWidth * Math.min(mediaRatio, areaRatio)));
        // Rounding of the margin and the ceiling in `exportHeight` can still push the area over
        // the limit, so the width drops one pixel at a time and stops at 1 even if still over.
        while (width > 1) {
            int margin = Math.max(1, Math.round(width * 0.072f));
            int scaledHeight = Math.max(1, (int) Math.floor(lineHeightPixels * width / (double) pageWidth));
            if ((long) width * exportHeight(width, scaledHeight + margin) <= canvasPixelLimit) break;
            width--;
        }
        return width;
    }
}
