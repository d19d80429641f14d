package com.garretro.takeandjam;

import android.content.Context;
import android.content.SharedPreferences;

/** Instrument and arpeggio settings for theory auditions. */
final class TheoryAudition {

    static final String[] NAMES = {"钢琴", "古典吉他", "尤克里里", "竖琴"};

    static int instrument(Context c) {
        SharedPreferences prefs = AppSettings.prefs(c);
        // Clamped to 0..3 to match NAMES, so a bad stored value never indexes out of range.
        return Math.max(0, Math.min(3, prefs.getInt("theoryInstrument", 0)));
    }

    /** Delay between successive chord tones; 0 lets them sound together. */
    static double spread(Context c) {
        return AppSettings.prefs(c).getBoolean("theoryArpeggio", false) ? 0.18 : 0;
    }

}
