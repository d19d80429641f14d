/*
 * Pure helpers that map a section clock to a fractional bar, snap and scroll bar positions, and
 * detect pointer edges, clamping every bar result into the valid range.
 */
package com.garretro.takeandjam;

final class PocketBandPlayhead {
    private PocketBandPlayhead() {}

    /**
     * Example: 5 s into a 10 s section starting at bar 4 with 8 bars gives 4 + 0.5 × 8 = 8,
     * limited to totalBars − 1; durations under 1 s divide by 1.
     */
    static double barAt(double clockSeconds, double sectionStartBar, double sectionDurationSeconds, int sectionBars, int totalBars) {
        double offset = Math.max(0, Math.min(sectionDurationSeconds, clockSeconds));
        double ratio = offset / Math.max(1.0, sectionDurationSeconds);
        return Math.max(0, Math.min(totalBars - 1, sectionStartBar + ratio * sectionBars));
    }

    static int snap(double bar, int totalBars) {
        return Math.max(0, Math.min(totalBars - 1, (int) Math.round(bar)));
    }

    static double scroll(double current, int delta, int visibleBars, int totalBars) {
        // Each delta step moves 0.2 bars, stopping where the visible window reaches the last bar.
        return Math.max(0, Math.min(Math.max(0, totalBars - visibleBars), current + delta * 0.2));
    }

    static int edgeDirection(double x, double width) {
        // Within 24 units of either edge; the left edge wins when width is under 48.
        if (x < 24) return -1;
        if (x > width - 24) return 1;
        return 0;
    }
}
