/*
 * Provides a cleanup hook for legacy waveforms that holds the music store's lock and always
 * reports zero removed.
 */
package com.garretro.takeandjam;

import java.io.IOException;

final class AppStorage {
    static long cleanLegacyWaveforms(MusicStore music) throws IOException {
        synchronized (music) {
            // No legacy waveforms are removed.
            return 0;
        }
    }
}
