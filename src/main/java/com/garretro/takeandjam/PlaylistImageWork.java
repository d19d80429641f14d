/*
 * Background work of the playlist image screen. worker runs one image task at a time with room for
 * one waiting task (a further submit is refused until it finishes). read copies the chosen image
 * into the cache (at most 25 MB, checking the cancel handle as it goes) and decodes the playlist
 * from its QR code; the copy is always deleted. close cancels a running read.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PlaylistImageWork {
    static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1), runnable -> {
                Thread thread = new Thread(runnable, "playlist-image");
                thread.setDaemon(true);
                return thread;
            });

    private PlaylistImageWork() {}

    static PlaylistPayload read(Context context, Uri uri, UrlAudioImport.Cancel cancel) throws Exception {
        File directory = new File(context.getCacheDir(), "playlist-read");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法读取所选文件");
        File copy = new File(directory, UUID.randomUUID() + ".img");
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(copy)) {
                if (input == null) throw new IOException("无法读取所选文件");
                cancel.input(input);
                byte[] buffer = new byte[64 * 1024]; long total = 0;
                for (int count; (count = input.read(buffer)) > 0;) {
                    cancel.check();
                    total += count;
                    if (total > 26_214_400L) throw new IOException("图片过大");
                    output.write(buffer, 0, count);
                }
            } finally { cancel.clearInput(); }
            cancel.check();
            return PlaylistQR.recognize(copy);
        } finally { copy.delete(); }
    }

    static void close(UrlAudioImport.Cancel cancel) { cancel.cancel(); }
}
