/*
 * Copies 16-bit PCM into a temporary file in the given directory, maps it read-only as a
 * little-endian ShortBuffer, compares every mapped value with the input, then deletes the file and
 * returns the mapping. Any failing step throws IOException, and the finally block deletes the
 * staging file on those paths too.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

/** Maps PCM through a temporary file that is deleted once the mapping is verified. */
final class ResidentPcm {
    static ShortBuffer store(File cacheDir, short[] pcm) throws IOException {
        if (pcm.length == 0) throw new IOException("Empty PCM");
        File staging = File.createTempFile("circle-pcm-", ".tmp", cacheDir);
        try (RandomAccessFile file = new RandomAccessFile(staging, "rw")) {
            byte[] bytes = new byte[8192]; int offset = 0;
            // Low byte first, matching the little-endian order used when reading back; the even
            // 8192-byte buffer never splits a sample across flushes.
            for (short sample : pcm) { bytes[offset++] = (byte) sample; bytes[offset++] = (byte) (sample >> 8);
                if (offset == bytes.length) { file.write(bytes); offset = 0; } }
            file.write(bytes, 0, offset);
            // The byte length is computed as long so large arrays cannot overflow int.
            MappedByteBuffer mapped = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, pcm.length * 2L);
            ShortBuffer values = mapped.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            for (int i = 0; i < pcm.length; i++) if (values.get(i) != pcm[i]) throw new IOException("PCM mapping mismatch");
            if (!staging.delete()) throw new IOException("PCM staging cleanup failed");
            return values;
        } finally { staging.delete(); }
    }
}
