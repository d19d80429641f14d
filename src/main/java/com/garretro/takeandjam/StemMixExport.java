/*
 * Writes the stems chosen from a separation result to one WAV file. A single stem is copied byte
 * for byte. Several stems are read in blocks of 4096 frames, summed sample by sample, passed
 * through JamMixer.protect and written by StemCore.WavWriter. Every source file is held under a
 * StemCacheGuard lease for the whole render, and all leases and readers are released in the
 * finally block.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

final class StemMixExport {
    private StemMixExport() {
    }

    /**
     * Throws IllegalArgumentException on an empty list. The names in stems are looked up through
     * result.file, and output is replaced if it already exists.
     */
    static void render(StemStore.Result result, List<String> stems, File output) throws IOException {
        if (stems.isEmpty()) throw new IllegalArgumentException("No stems selected");
        // With one stem there is nothing to mix, so no frame-count check is made and the header
        // and data are copied unchanged.
        if (stems.size() == 1) {
            File source = result.file(stems.get(0));
            try (StemCacheGuard.Lease ignored = StemCacheGuard.acquire(source)) {
                Files.copy(source.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }
        RandomAccessFile[] inputs = new RandomAccessFile[stems.size()];
        // Leases and readers sit in arrays parallel to stems so that the finally block releases
        // exactly those acquired before a failure.
        StemCacheGuard.Lease[] leases = new StemCacheGuard.Lease[stems.size()];
        try {
            for (int stem = 0; stem < stems.size(); stem++) {
                File file = result.file(stems.get(stem));
                leases[stem] = StemCacheGuard.acquire(file);
                // Each stem must hold exactly result.frames frames, so every reader can be
                // advanced by the same count per block; a mismatch aborts before any output is
                // written.
                if (StemCore.wavFrames(file) != result.frames) {
                    throw new IOException("Stem frame counts differ");
                }
                inputs[stem] = new RandomAccessFile(file, "r");
                // Skip the 44-byte WAV header.
                inputs[stem].seek(44);
            }
            // Each frame is 4 bytes, a little-endian 16-bit sample for each of two channels, so
            // the buffer holds 4096 frames.
            byte[] bytes = new byte[4096 * 4];
            ByteBuffer direct = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            float[] left = new float[4096];
            float[] right = new float[4096];
            try (StemCore.WavWriter writer = new StemCore.WavWriter(output)) {
                for (long written = 0; written < result.frames; written += 4096L) {
                    // Only the last block is partial: with 10000 frames the blocks are 4096, 4096
                    // and 1808 frames, the last reading 7232 bytes per stem.
                    int count = (int) Math.min(4096L, result.frames - written);
                    // The arrays are accumulators for every stem in the block, so they must be
                    // cleared each time or earlier blocks would leak into this one.
                    Arrays.fill(left, 0f);
                    Arrays.fill(right, 0f);
                    for (RandomAccessFile input : inputs) {
                        // readFully throws EOFException if a stem ends early, which aborts the
                        // render.
                        input.readFully(bytes, 0, count * 4);
                        ((Buffer) direct).position(0);
                        for (int frame = 0; frame < count; frame++) {
                            // Dividing by 32768 maps each sample into [-1, 1); sums of several
                            // stems can go past that range, so JamMixer.protect is applied to each
                            // sample only after every stem has been added.
                            left[frame] += direct.getShort() / 32768f;
                            right[frame] += direct.getShort() / 32768f;
                        }
                    }
                    for (int frame = 0; frame < count; frame++) {
                        left[frame] = JamMixer.protect(left[frame]);
                        right[frame] = JamMixer.protect(right[frame]);
                    }
                    writer.write(left, right, count);
                }
            }
        } finally {
            // A failed close is ignored so that the remaining readers and every lease are still
            // released.
            for (int stem = 0; stem < stems.size(); stem++) {
                try {
                    if (inputs[stem] != null) {
                        inputs[stem].close();
                    }
                } catch (IOException ignored) {
                }
                if (leases[stem] != null) {
                    leases[stem].close();
                }
            }
        }
    }
}
