/*
 * Maps a voice style name to a fixed set of effect settings: a high-pass cutoff, a chain of EQ
 * bands, an optional compressor and echo, a reverb, and mix and timing values. forStyle builds a
 * fresh Parameters record from literals on each call. The nested records only hold numbers, and
 * nothing here applies them to audio.
 */
package com.garretro.takeandjam;

import java.util.Objects;

/** Fixed effect parameters for each named voice style. */
final class JamVoiceStyleTable {
    static final int VERSION = 1;
    static final double REVERB_INPUT_GAIN = 0.015d;

    /**
     * Band kind codes stored in Band.kind, passed as the first Band argument in the tables below.
     */
    static final int LOW_SHELF = 0;
    static final int PEAK = 1;
    static final int HIGH_SHELF = 2;

    static final int[] COMB_DELAYS_44K = {};
    static final int[] ALLPASS_DELAYS_44K = {};
    static final double ALLPASS_FEEDBACK = 0.5d;

    private JamVoiceStyleTable() {}

    /**
     * Returns null for a null or unknown name, so callers must check the result. The string switch
     * matches names case-sensitively. Each call allocates new records and arrays, so editing a
     * returned bands array does not change later results.
     */
    static Parameters forStyle(String style) {
        if (style == null) return null;
        switch (style) {
            case "studio":
                // Arguments follow the Parameters field order. For studio, that gives dry 1,
                // echoWet 0, outputGainDb 0, tailSeconds 0.8 and fadeSeconds 0.4, with no echo
                // stage.
                return new Parameters(100d, new Band[] {
                                new Band(LOW_SHELF, 220d, -3d, 0.7071d),
                                new Band(PEAK, 3500d, 4d, 1d),
                                new Band(HIGH_SHELF, 10000d, 3d, 0.7071d)
                        },
                        new Compressor(-26d, 4d, 6d, 100d), null,
                        new Reverb(6d, 0.35d, 7000d, 0.7d), 1d, 0d, 0d, 0.8d, 0.4d);
            case "ktv":
                return new Parameters(120d, new Band[] {
                                new Band(LOW_SHELF, 250d, -4d, 0.7071d),
                                new Band(PEAK, 2500d, 4d, 0.9d),
                                new Band(HIGH_SHELF, 8000d, 6d, 0.7071d)
                        },
                        new Compressor(-26d, 4d, 4d, 120d),
                        new Echo(260d, 0.5d, 5500d),
                        new Reverb(15d, 1.4d, 5500d, 1.4d), 1d, 0.7d, -2d, 3d, 1.2d);
            case "concert":
                return new Parameters(90d, new Band[] {
                                new Band(PEAK, 3500d, 2.5d, 1d),
                                new Band(HIGH_SHELF, 9000d, 2.5d, 0.7071d)
                        },
                        new Compressor(-20d, 2.5d, 8d, 150d),
                        new Echo(400d, 0.35d, 4000d),
                        new Reverb(40d, 2.8d, 5000d, 2.2d), 0.8d, 0.3d, 1.5d, 3d, 1.2d);
            case "hall":
                return new Parameters(70d, new Band[] {
                                new Band(LOW_SHELF, 250d, 3d, 0.7071d),
                                new Band(HIGH_SHELF, 8000d, -3.5d, 0.7071d)
                        },
                        new Compressor(-16d, 1.5d, 12d, 220d), null,
                        new Reverb(30d, 2.4d, 3500d, 2.4d), 0.7d, 0d, 4d, 3d, 1.2d);
            // Church passes null for both the compressor and the echo, leaving only EQ and a long
            // reverb.
            case "church":
                return new Parameters(100d, new Band[] {
                                new Band(LOW_SHELF, 300d, 1d, 0.7071d),
                                new Band(HIGH_SHELF, 6000d, -5d, 0.7071d)
                        },
                        null, null,
                        new Reverb(60d, 6d, 2500d, 3.4d), 0.55d, 0d, -1d, 3d, 1.5d);
            default:
                return null;
        }
    }

    /**
     * The compressor and echo may be null, and the bands array is held by reference rather than
     * copied.
     */
    record Parameters(
            double highpassHz,
            Band[] bands,
            Compressor compressor,
            Echo echo,
            Reverb reverb,
            double dry,
            double echoWet,
            double outputGainDb,
            double tailSeconds,
            double fadeSeconds
    ) {
    }

    /**
     * kind is one of LOW_SHELF, PEAK or HIGH_SHELF, freq is in Hz, and q sets the bandwidth or
     * shelf slope.
     */
    record Band(int kind, double freq, double gainDb, double q) {}
    record Compressor(double thresholdDb, double ratio, double attackMs, double releaseMs) {}
    record Echo(double delayMs, double feedback, double dampHz) {}
    record Reverb(double predelayMs, double decaySeconds, double dampHz, double wet) {}
}
