/*
 * Models a time signature, with a fixed list of supported meters, bar length in ticks, a text
 * label, and beat length in seconds at a tempo.
 */
package com.garretro.takeandjam;

import java.util.List;

final record JamMeter(int numerator, int denominator) {
    static final JamMeter FOUR_FOUR = new JamMeter(4, 4);
    static final List<JamMeter> SUPPORTED = List.of(
            new JamMeter(2, 4), new JamMeter(3, 4), FOUR_FOUR, new JamMeter(6, 8));

    static JamMeter standard() {
        return FOUR_FOUR;
    }

    // 48 ticks per whole note.
    int barTicks() {
        // Integer division: 6/8 gives 6 * 48 / 8 = 36 ticks.
        return numerator * 48 / denominator;
    }

    String label() {
        return numerator + "/" + denominator;
    }

    boolean supported() {
        return SUPPORTED.contains(this);
    }

    double beatSeconds(double tempoBpm) {
        // At 120 bpm, 4/4 gives 0.5 s and 6/8 gives 0.25 s.
        return (60.0 / tempoBpm) * 4.0 / denominator;
    }
}
