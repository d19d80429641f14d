/*
 * Turns a source recording into a loudness-normalized M4A at the target path and returns its
 * length in seconds. prepare first decodes the source to raw 16-bit little-endian interleaved PCM.
 * Meter reads that PCM once to compute a single gain. A second pass writes the gain-scaled samples
 * as a WAV, which is then encoded to M4A and moved over the target. The cancel check is polled in
 * every loop and once more before the move, so a cancelled run leaves the target untouched.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class ScoreAiCloudAudio {
    /**
     * Twenty minutes. prepare passes one millisecond more than this to decode, so a source that
     * runs past the limit gives a duration above it and fails the check below.
     */
    private static final long MAX_DURATION_MS = 20 * 60 * 1000L;
    /**
     * 10^-0.1 ≈ 0.794 of full scale (-2 dBFS). The applied gain never lifts the measured peak
     * above this.
     */
    private static final double PEAK_CEILING = Math.pow(10.0, -0.1);
    private static final double TARGET_LUFS = -16.0;

    static double prepare(File source, File target, ScoreAiClient.Cancel cancel) throws Exception {
        File pcm = null, wavOut = null, m4a = null;
        try {
            File dir = target.getParentFile();
            // The temp files sit beside the target so the final ATOMIC_MOVE stays within one file
            // system. The finally block deletes all three whether the run succeeds, fails or is
            // cancelled.
            pcm = File.createTempFile(".cloud-", ".pcm", dir);
            wavOut = File.createTempFile(".cloud-", ".wav", dir);
            m4a = File.createTempFile(".cloud-", ".m4a", dir);
            AudioEdits.Format format = AudioEdits.decode(
                    source, pcm, 0, MAX_DURATION_MS + 1, p -> cancel.check());
            double duration = format.frames() / (double) format.rate();
            // Rejects a source that is over the limit, a rate outside 8–192 kHz, or PCM whose byte
            // length is not exactly frames × channels × 2, meaning not the whole 16-bit frames the
            // format reports.
            if (duration > MAX_DURATION_MS / 1000.0 || format.rate() < 8000
                    || format.rate() > 192000
                    || pcm.length() != format.frames() * (long) format.channels() * 2) {
                throw new IOException("无法处理云端音频。");
            }
            // The gain comes from a complete first pass, so the second pass can scale every sample
            // by one constant.
            double gain = Meter.measure(pcm, format, cancel);
            try (RandomAccessFile in = new RandomAccessFile(pcm, "r");
                 RandomAccessFile out = new RandomAccessFile(wavOut, "rw")) {
                // The header is written for the full PCM length up front; scaling keeps that
                // length, so the header stays valid.
                CircleAudio.writeHeader(out, format.rate(), format.channels(), pcm.length());
                out.seek(44);
                // channels × 16384 bytes holds 8192 whole frames, so a block never splits a frame;
                // the last block may be shorter.
                byte[] block = new byte[format.channels() * 16384];
                ByteBuffer data = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
                for (long remaining = pcm.length(); remaining > 0;) {
                    cancel.check();
                    int count = (int) Math.min(remaining, block.length);
                    in.readFully(block, 0, count);
                    for (int i = 0; i < count; i += 2) {
                        // Scales each sample in place. Because gain ≤ PEAK_CEILING / peak, the
                        // largest sample, 32768 × peak, maps to at most about 26 000, so the short
                        // cast cannot wrap.
                        data.putShort(i, (short) Math.round(data.getShort(i) * gain));
                    }
                    out.write(block, 0, count);
                    remaining -= count;
                }
            }
            AudioEdits.encodeM4a(wavOut, m4a, p -> cancel.check());
            // Flushes the encoded file to disk before the rename, so the moved file's bytes are
            // already synced.
            try (RandomAccessFile optimized = new RandomAccessFile(m4a, "rw")) {
                optimized.getFD().sync();
            }
            cancel.check();
            Files.move(m4a.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return duration;
        } finally {
            if (pcm != null) pcm.delete();
            if (wavOut != null) wavOut.delete();
            if (m4a != null) m4a.delete();
        }
    }

    /**
     * Accumulates filtered per-frame energy summed over channels. It keeps a ring of the last 0.4
     * s of energies with its running sum, adds a block mean every 0.1 s once the ring is full, and
     * tracks the whole-file total and the largest raw absolute sample.
     */
    private static final class Meter {
        private final Filter[] shelf;
        private final Filter[] highPass;
        private final double[] ring;
        private final int hop;
        private final List<Double> blocks = new ArrayList<>();
        private double sum;
        private double total;
        private double peak;
        private int frames;

        Meter(int rate, int channels) {
            shelf = new Filter[channels];
            highPass = new Filter[channels];
            for (int c = 0; c < channels; c++) {
                shelf[c] = Filter.shelf(rate);
                highPass[c] = Filter.highpass(rate);
            }
            ring = new double[(int) Math.round(rate * 0.4)];
            // At 48 000 Hz the window is 19 200 frames and the hop is 4 800, so blocks are taken
            // at frames 19 200, 24 000, 28 800 and so on.
            hop = (int) Math.round(rate * 0.1);
        }

        static double measure(File pcm, AudioEdits.Format format, ScoreAiClient.Cancel cancel)
                throws Exception {
            Meter meter = new Meter(format.rate(), format.channels());
            byte[] block = new byte[format.channels() * 16384];
            ByteBuffer data = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
            try (RandomAccessFile input = new RandomAccessFile(pcm, "r")) {
                for (long remaining = pcm.length(); remaining > 0;) {
                    cancel.check();
                    int count = (int) Math.min(remaining, block.length);
                    input.readFully(block, 0, count);
                    data.position(0);
                    // Steps one frame (channels × 2 bytes) at a time. frame() reads the shorts
                    // with relative gets, which is why the position is reset for each block.
                    for (int i = 0; i < count; i += format.channels() * 2) meter.frame(data);
                    remaining -= count;
                }
            }
            return meter.gain();
        }

        private void frame(ByteBuffer data) {
            double energy = 0;
            for (int c = 0; c < shelf.length; c++) {
                double sample = data.getShort() / 32768.0;
                // The peak is taken from the unfiltered sample, so the ceiling limits what is
                // actually written.
                peak = Math.max(peak, Math.abs(sample));
                sample = highPass[c].next(shelf[c].next(sample));
                energy += sample * sample;
            }
            // Subtracts the energy about to be overwritten, keeping sum equal to the ring's total;
            // unused slots start at zero.
            sum += energy - ring[frames % ring.length];
            ring[frames % ring.length] = energy;
            total += energy;
            frames++;
            if (frames >= ring.length && (frames - ring.length) % hop == 0) {
                blocks.add(sum / ring.length);
            }
        }

        private double gain() {
            // All-zero audio has no measurable level, so its samples pass through unchanged.
            if (peak == 0) return 1;
            // A file shorter than one window produces no blocks, so its mean energy over all
            // frames stands in as a single block.
            List<Double> loudness = frames < ring.length
                    ? List.of(total / Math.max(1, frames)) : blocks;
            // Gated loudness: absolute gate near -70 LUFS, then a relative gate 10 dB below the mean.
            double threshold = Math.pow(10, -6.930899999999999);
            double first = 0;
            int count = 0;
            for (double value : loudness) {
                if (value > threshold) { first += value; count++; }
            }
            double lufs;
            if (count == 0) {
                lufs = Double.NEGATIVE_INFINITY;
            } else {
                double relative = first * 0.1 / count;
                double second = 0;
                count = 0;
                for (double value : loudness) {
                    if (value > threshold && value >= relative) { second += value; count++; }
                }
                lufs = count == 0 ? Double.NEGATIVE_INFINITY
                        : -0.691 + 10 * Math.log10(second / count);
            }
            // Audio quieter than -55 LUFS, or fully gated, stays at unity. Otherwise the gain
            // reaches -16 LUFS, capped at 10^1.2 ≈ 15.8. Example: -22 LUFS gives 10^(6/20) ≈ 2.0,
            // but with a peak of 0.5 the ceiling 0.794 / 0.5 ≈ 1.59 is smaller and wins.
            double loudnessGain = lufs > -55
                    ? Math.min(Math.pow(10, 1.2),
                    Math.pow(10, (TARGET_LUFS - lufs) / 20)) : 1;
            return Math.min(loudnessGain, PEAK_CEILING / peak);
        }
    }

    /**
     * Second-order section in transposed direct form II. z1 and z2 carry state between calls, so
     * each channel needs its own instance and must feed its samples in order.
     */
    private static final class Filter {
        private final double b0;
        private final double b1;
        private final double b2;
        private final double a1;
        private final double a2;
        private double z1;
        private double z2;

        private Filter(
                double b0, double b1, double b2, double a1, double a2) {
            this.b0 = b0; this.b1 = b1; this.b2 = b2; this.a1 = a1; this.a2 = a2;
        }

        static Filter shelf(int rate) {
            double g = Math.pow(10, 0.19999219269866736);
            double a = Math.pow(g, 0.4996667741545416);
            double k = Math.tan(5284.078578647628 / rate);
            // The coefficients are divided by norm so the recursion in next() runs with a leading
            // denominator term of 1.
            double norm = k / 0.7071752369554196 + 1 + k * k;
            return new Filter(
                    (g + a * k / 0.7071752369554196 + k * k) / norm,
                    2 * (k * k - g) / norm,
                    (g - a * k / 0.7071752369554196 + k * k) / norm,
                    2 * (k * k - 1) / norm,
                    (1 - k / 0.7071752369554196 + k * k) / norm);
        }

        static Filter highpass(int rate) {
            double k = Math.tan(119.8061151453059 / rate);
            double norm = k / 0.5003270373238773 + 1 + k * k;
            return new Filter(1, -2, 1,
                    2 * (k * k - 1) / norm,
                    (1 - k / 0.5003270373238773 + k * k) / norm);
        }

        double next(double input) {
            double output = b0 * input + z1;
            z1 = b1 * input - a1 * output + z2;
            z2 = b2 * input - a2 * output;
            return output;
        }
    }
}
