/*
 * Hashes an audio file with SHA-256, with a way to cancel it partway. Control joins a volatile
 * flag, a stem-store token and thread interruption into one check. commit runs a step only while
 * not cancelled. hash reads in chunks and checks the guard before each chunk is added to the
 * digest.
 */
package com.garretro.takeandjam;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class OfflineAnalyzer {
    static final class Control implements Guard {
        volatile boolean cancelled;
        final StemStore.CancelToken stems = new StemStore.CancelToken();
        final long started = SystemClock.elapsedRealtime();

        void cancel() {
            cancelled = true;
            stems.cancel();
            // An empty lock block waits for any commit that is already running to finish. After
            // cancel returns, no commit body is still running.
            synchronized (this) {}
        }

        @Override
        public void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("分析已取消");
        }

        synchronized void commit(Runnable body) throws IOException {
            check();
            body.run();
        }
    }
    interface Guard { void check() throws Exception; }

    static final long MAX_BYTES = 1_000_000_000L;

    static String hash(File source, Guard cancelled) throws Exception {
        if (!source.isFile() || source.length() == 0 || source.length() > MAX_BYTES)
            throw new IOException("分析支持最长 60 分钟音频。");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long read = 0;
        try (InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) { cancelled.check(); read += count;
                // The file can grow after the length check above, so the limit is checked again on
                // the bytes actually read.
                if (read > MAX_BYTES) throw new IOException("分析支持最长 60 分钟音频。");
                digest.update(buffer, 0, count); }
        }
        StringBuilder result = new StringBuilder();
        // Masking stops sign extension: byte -1 gives "ff", not "ffffffff".
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }
}
