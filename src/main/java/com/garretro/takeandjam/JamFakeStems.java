/*
 * Writes four synthetic stereo 16-bit WAV files to the app cache, one per stem name, each as long
 * as the backing media. Each file holds a sine tone whose frequency rises with the stem index. The
 * files are returned as a stem set together with the frame count, and any I/O or runtime failure
 * returns null.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class JamFakeStems {
    private JamFakeStems() {
    }

    static JamStems.JamStemSet make(Context context, File backing) {
        final long frames;
        File directory;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long duration;
            try {
                retriever.setDataSource(backing.getPath());
                // A missing duration makes parseLong throw, which the outer catch turns into null.
                duration = Long.parseLong(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                retriever.release();
            }
            // Converts milliseconds to 44.1 kHz frames; for example, 2,000 ms gives 88,200 frames.
            frames = duration * 44_100L / 1_000L;
            directory = new File(context.getCacheDir(), "jam-fake-stems");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return null;
            }
            File[] files = new File[4];
            for (int index = 0; index < 4; index++) {
                files[index] = new File(directory, JamStems.NAMES[index] + ".wav");
                try (RandomAccessFile file = new RandomAccessFile(files[index], "rw")) {
                    // Truncating first keeps stale bytes from an earlier, longer file from
                    // lingering past the new data.
                    file.setLength(0);
                    // The data size is frames times 4 bytes: two channels of 16-bit samples.
                    file.write(JamWav.header(2, 44_100, frames * 4));
                    ByteBuffer bytes = ByteBuffer.allocate(4_410 * 4)
                            .order(ByteOrder.LITTLE_ENDIAN);
                    // Writes in chunks of 4,410 frames (0.1 s); count trims the final partial
                    // chunk.
                    for (long start = 0; start < frames; start += 4_410) {
                        ((Buffer) bytes).clear();
                        int count = (int) Math.min(4_410, frames - start);
                        for (int offset = 0; offset < count; offset++) {
                            // A phase step of 0.02 times (index + 1) gives each stem its own
                            // pitch, and both channels get the same sample.
                            short value = (short) (3_000 *
                                    Math.sin((start + offset) * 0.02 * (index + 1)));
                            bytes.putShort(value).putShort(value);
                        }
                        file.write(bytes.array(), 0, count * 4);
                    }
                }
            }
            return new JamStems.JamStemSet(files[0], files[1], files[2], files[3], frames);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
