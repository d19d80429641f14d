/*
 * Tracks which of a fixed number of voices are in use. Acquire and release are synchronized, so
 * several threads can share one table.
 */
package com.garretro.takeandjam;

import java.util.function.IntPredicate;

final class TuningRewardVoices {
    private final boolean[] active;

    TuningRewardVoices(int voiceCount) {
        if (voiceCount <= 0) throw new IllegalArgumentException();
        active = new boolean[voiceCount];
    }

    // First pass takes a free voice; second pass may also reclaim one the predicate reports as finished.
    synchronized int acquire(IntPredicate terminal) {
        for (int pass = 0; pass < 2; pass++) {
            for (int index = 0; index < active.length; index++) {
                if (!active[index] || (pass == 1 && terminal.test(index))) {
                    active[index] = true;
                    return index;
                }
            }
        }
        // -1 means every voice is active and the predicate reported none as finished.
        return -1;
    }

    synchronized void release(int index) {
        // Out-of-range indexes are ignored, including the -1 that acquire can return.
        if (index >= 0 && index < active.length) active[index] = false;
    }
}
