/*
 * Converts bar and beat positions into 44.1 kHz frame counts, using the tempo in quarters per
 * minute. It also sizes takes in whole bars and counts the beats left before the start point.
 */
package com.garretro.takeandjam;

/**
 * Maps one recorder journey to the bar clock of the arrangement.
 */
final class PocketBandCaptureClock {
    final double bpm;
    final JamMeter meter;
    final int startBar;

    PocketBandCaptureClock(double bpm, JamMeter meter, int startBar) {
        this.bpm = bpm;
        this.meter = meter;
        this.startBar = Math.max(0, startBar);
    }

    /**
     * Twelve ticks count as one quarter, so a `barTicks` of 48 gives 4 quarters.
     */
    double quartersPerBar() { return meter.barTicks() / 12.0; }

    /** The count-in occupies one bar of frames. */
    long countInFrames() {
        // At 120 bpm, a 4-quarter bar lasts 2 s, which is 88200 frames.
        return Math.round(quartersPerBar() * 60.0 / bpm * 44100.0);
    }

    long startFrame() {
        return Math.round(startBar * quartersPerBar() * 60.0 / bpm * 44100.0);
    }

    /** Bars needed for the given quarters, clamped to 1..remainingBars. */
    int actualBars(double quarters, int remainingBars) {
        // The 1e-8 keeps a tiny floating-point excess from rounding up to an extra bar.
        return Math.max(1, Math.min(remainingBars,
                (int) Math.ceil(quarters / quartersPerBar() - 1e-8)));
    }

    /**
     * A negative elapsed value is time before the start point. In 6/8, -1.5 quarters gives 3
     * beats, clamped to 1..numerator.
     */
    int remainingBeats(double elapsedQuarters) {
        return Math.max(1, Math.min(meter.numerator(),
                (int) Math.ceil(-elapsedQuarters * meter.denominator() / 4.0)));
    }
}
