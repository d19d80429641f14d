/*
 * Provides a cleanup hook for legacy waveforms that holds the music store's lock and always
 * reports zero removed, and the storage breakdown that StorageActivity shows: bytes under the
 * music library (its recording drafts counted again on their own), imports, background images,
 * the cache and the installed package. A folder that can't be listed marks the result partial.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.File;
import java.io.IOException;

final class AppStorage {
    static long cleanLegacyWaveforms(MusicStore music) throws IOException {
        synchronized (music) {
            // No legacy waveforms are removed.
            return 0;
        }
    }

    static final class Stats {
        long library, drafts, imports, appearance, cache, app;
        boolean partial;
    }

    static Stats inspect(Context context) {
        Stats stats = new Stats();
        File files = context.getFilesDir();
        File music = MusicStore.get(context).directory;
        stats.library = size(music, stats);
        stats.drafts = size(new File(music, "recording-drafts"), stats);
        stats.imports = size(new File(files, "imports"), stats);
        stats.appearance = size(new File(files, "appearance"), stats);
        stats.cache = size(context.getCacheDir(), stats);
        stats.app = size(new File(context.getApplicationInfo().sourceDir), stats);
        return stats;
    }

    private static long size(File file, Stats stats) {
        if (file.isFile()) return file.length();
        if (!file.isDirectory()) return 0;
        File[] children = file.listFiles();
        if (children == null) { stats.partial = true; return 0; }
        long total = 0;
        for (File child : children) total += size(child, stats);
        return total;
    }
}
