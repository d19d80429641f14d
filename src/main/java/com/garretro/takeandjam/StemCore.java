/*
 * Splits a stereo track into four stems by running a model over overlapping fixed-size windows,
 * checking its output, and cross-fading the windows into per-stem 16-bit stereo WAV files at RATE.
 * separate pulls float frames from a PcmSource, sends each non-silent window to the Model, and
 * streams finished frames to the writers indexed in MODEL_ORDER. RawPcm and RawPcmWriter hold
 * intermediate raw 16-bit stereo data. Resampler converts frames from any input rate to RATE and
 * passes them to a Sink, whose signature matches RawPcmWriter.frame. wavFrames accepts only the
 * exact header that WavWriter.header produces.
 */
package com.garretro.takeandjam;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class StemCore {
    interface PcmSource { long frames(); void read(long frame, int frames, float[] left, float[] right) throws IOException; }
    /**
     * The window is planar, with all left samples followed by all right samples. The model fills
     * stems with eight planes of frames samples each, where plane stem*2+channel holds one stem
     * and channel.
     */
    interface Model { void infer(float[] window, float[] stems, int frames) throws IOException; }
    interface Progress { void onProgress(double fraction); }
    interface Cancel { boolean isCancelled(); }

    static final class Stats {
        long inferNanos, maxInferNanos;
        int windows, silent, inferred;
        /**
         * Largest residual-to-source energy ratio seen over all inferred windows.
         */
        double worstResidualRatio;
    }

    static final class Cancelled extends IOException {
        Cancelled() { super("已取消，仍可播放完整原曲。"); }
    }

    static final class Failure extends IOException {
        Failure(String message) { super(message); }
    }

    static final int RATE = 44100;
    static final int WINDOW = 343_980;
    static final double MAX_ABS = 16.0;
    static final double MAX_RESIDUAL_RATIO = 0.64;
    static final double SILENCE = 1e-10;
    static final String[] MODEL_ORDER = { "drums", "bass", "other", "vocals" };

    /**
     * For example, a window of 8 frames gives an overlap of 2, and WINDOW gives 85_995.
     */
    static int overlap(int frames) {
        return frames / 4;
    }

    // Linear cross-fade over the overlap region, except at the very start and end of the track.
    static float weight(int index, int frames, boolean first, boolean last) {
        int overlap = overlap(frames);
        float fade = 1;
        // The overlap != 1 guard avoids dividing by zero; with an overlap of 1 there is no fade.
        // With frames 8 and overlap 2, a middle window weights index 0 at 0, indices 1 to 6 at 1,
        // and index 7 at 0.
        if (!first && index < overlap && overlap != 1)
            fade = (float) index / (overlap - 1);
        int tail = frames - 1 - index;
        if (!last && tail < overlap)
            return Math.min(fade, overlap == 1 ? 1 : (float) tail / (overlap - 1));
        return fade;
    }

    static Stats separate(Model model, PcmSource pcm, int windowFrames, WavWriter[] writers, Progress progress, Cancel cancelled)
            throws IOException {
        long frames = pcm.frames();
        if (frames <= 0) throw new Failure("音频无法解码");
        // Each window starts hop frames after the previous one, so a window's last overlap frames
        // are the same track frames as the next window's first overlap frames.
        int overlap = overlap(windowFrames), hop = windowFrames - overlap;
        float[] left = new float[windowFrames], right = new float[windowFrames];
        float[] input = new float[windowFrames * 2], output = new float[windowFrames * 8];
        // sums[stem*2+channel][i] accumulates weighted stem output for frame i of the current
        // window position, including the tail carried over from the previous window.
        float[][] sums = new float[8][windowFrames];
        float[] weights = new float[windowFrames], outLeft = new float[windowFrames], outRight = new float[windowFrames];
        Stats stats = new Stats();
        long start = 0, written = 0;
        while (!cancelled.isCancelled()) {
            // For example, with 20 frames and a window of 8, windows start at 0, 6 and 12. Only
            // the window starting at 12 is last, because 12+8 >= 20.
            boolean first = start == 0, last = start + windowFrames >= frames;
            int actual = (int) Math.min((long) windowFrames, frames - start);
            pcm.read(start, actual, left, right);
            double source = 0;
            for (int i = 0; i < actual; i++) {
                float l = left[i], r = right[i];
                if (!Float.isFinite(l) || !Float.isFinite(r)) throw new Failure("音频无法解码");
                source += (double) l * l + (double) r * r;
            }
            stats.windows++;
            // A silent window skips the model and adds weight but no stem signal, so its frames
            // come out silent except where a neighbouring window overlaps them.
            boolean silent = source <= SILENCE;
            if (silent) stats.silent++;
            else {
                for (int i = 0; i < windowFrames; i++) {
                    // Frames past actual are zero-padded, so the model always receives
                    // windowFrames samples per channel.
                    input[i] = i < actual ? left[i] : 0;
                    input[windowFrames + i] = i < actual ? right[i] : 0;
                }
                long inferStart = System.nanoTime();
                model.infer(input, output, windowFrames);
                long elapsed = System.nanoTime() - inferStart;
                stats.inferNanos += elapsed;
                stats.maxInferNanos = Math.max(stats.maxInferNanos, elapsed);
                stats.inferred++;
                // Cancellation is checked again after the potentially long inference, so a cancel
                // during it stops before anything more is written.
                if (cancelled.isCancelled()) throw new Cancelled();
                // The four stems must add back up to the input mix.
                double residual = 0;
                // Only the actual frames are compared, so zero padding never adds to the residual.
                for (int channel = 0; channel < 2; channel++)
                    for (int i = 0; i < actual; i++) {
                        float predicted = 0;
                        for (int stem = 0; stem < 4; stem++) {
                            float value = output[(stem * 2 + channel) * windowFrames + i];
                            if (!Float.isFinite(value) || Math.abs(value) > MAX_ABS)
                                throw new Failure("分轨模型输出异常，请保留完整原曲。");
                            predicted += value;
                        }
                        double delta = predicted - input[channel * windowFrames + i];
                        residual += delta * delta;
                    }
                stats.worstResidualRatio = Math.max(stats.worstResidualRatio, residual / source);
                // The source energy here exceeds SILENCE, so the ratio is finite. For example,
                // source 10 and residual 7 give 0.7, which is above 0.64 and fails.
                if (residual > source * MAX_RESIDUAL_RATIO)
                    throw new Failure("声部分轨校验未通过，请保留完整原曲。");
            }
            for (int i = 0; i < actual; i++) {
                float window = weight(i, windowFrames, first, last);
                weights[i] += window;
                // Silent windows add nothing here, so the output buffer left over from an earlier
                // window is never mixed in.
                if (!silent) for (int stem = 0; stem < 4; stem++) {
                    sums[stem * 2][i] += output[(stem * 2) * windowFrames + i] * window;
                    sums[stem * 2 + 1][i] += output[(stem * 2 + 1) * windowFrames + i] * window;
                }
            }
            // In a non-last window, only the first hop frames have received every contribution
            // they will get. The final overlap frames wait for the next window's fade-in. The last
            // window emits all actual frames.
            int emit = last ? actual : hop;
            for (int stem = 0; stem < 4; stem++) {
                for (int i = 0; i < emit; i++) {
                    // The floor keeps the division finite wherever the accumulated weight is zero.
                    float weight = Math.max(weights[i], 1e-8f);
                    outLeft[i] = sums[stem * 2][i] / weight;
                    outRight[i] = sums[stem * 2 + 1][i] / weight;
                }
                writers[stem].write(outLeft, outRight, emit);
            }
            written += emit;
            if (last) {
                // In the 20-frame example, the windows emit 6, 6 and 8 frames, so written reaches
                // exactly 20.
                if (written != frames) throw new IOException("Frame count mismatch");
                progress.onProgress(1);
                return stats;
            }
            // Frame hop+i of this window becomes frame i of the next, so the carried tail moves to
            // the front. The remainder is zeroed for fresh accumulation.
            for (int channel = 0; channel < 8; channel++) {
                System.arraycopy(sums[channel], hop, sums[channel], 0, overlap);
                Arrays.fill(sums[channel], overlap, windowFrames, 0);
            }
            System.arraycopy(weights, hop, weights, 0, overlap);
            Arrays.fill(weights, overlap, windowFrames, 0);
            progress.onProgress(Math.min(1, (double) written / frames));
            start += hop;
        }
        // The loop condition fails only when cancellation is requested before a window starts.
        throw new Cancelled();
    }

    static final class RawPcm implements PcmSource, Closeable {
        private final RandomAccessFile file;
        private final long frames;
        private final byte[] bytes = new byte[65536];

        RawPcm(File source) throws IOException {
            file = new RandomAccessFile(source, "r");
            // Each frame is 4 bytes: 16-bit little-endian left, then right. A trailing partial
            // frame is ignored.
            frames = file.length() / 4;
        }

        @Override
        public long frames() {
            return frames;
        }

        @Override
        public void read(long frame, int count, float[] left, float[] right) throws IOException {
            file.seek(frame * 4);
            for (int done = 0; done < count; ) {
                // Reads at most 16384 frames per pass to fit the 65536-byte buffer. readFully
                // throws if the file ends early.
                int frames = Math.min(count - done, bytes.length / 4);
                file.readFully(bytes, 0, frames * 4);
                for (int i = 0; i < frames; i++) {
                    int offset = i * 4;
                    // The low byte is masked and the high byte keeps its sign through the shift.
                    // For example, bytes 0x00,0x80 give -32768, which is -1.0f, and 0xff,0x7f give
                    // 32767, which is about 0.99997f.
                    left[done + i] = (short) ((bytes[offset] & 0xff) | (bytes[offset + 1] << 8)) / 32768f;
                    right[done + i] = (short) ((bytes[offset + 2] & 0xff) | (bytes[offset + 3] << 8)) / 32768f;
                }
                done += frames;
            }
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }

    static final class RawPcmWriter implements Closeable {
        private final OutputStream output;
        private final File wav;
        long frames;

        RawPcmWriter(File file) throws IOException {
            this(file, false);
        }

        RawPcmWriter(File file, boolean wav) throws IOException {
            output = new BufferedOutputStream(new FileOutputStream(file), 65536);
            this.wav = wav ? file : null;
            // A placeholder header with zero length is written first; close rewrites it with the
            // real frame count.
            if (wav) output.write(WavWriter.header(0));
        }

        void frame(float left, float right) throws IOException {
            // 158_760_000 frames is 3600 seconds at 44100 frames per second.
            if (frames >= 158_760_000L) throw new Failure("分析支持最长 60 分钟音频。");
            short l = WavWriter.pcm(left), r = WavWriter.pcm(right);
            // OutputStream.write(int) keeps only the low 8 bits, so these two writes store the
            // short in little-endian order.
            output.write(l);
            output.write(l >> 8);
            output.write(r);
            output.write(r >> 8);
            frames++;
        }

        @Override
        public void close() throws IOException {
            output.close();
            if (wav == null) return;
            // The stream is already closed, so writing at offset 0 of a fresh handle replaces only
            // the header bytes. sync forces them to storage.
            try (RandomAccessFile file = new RandomAccessFile(wav, "rw")) {
                file.write(WavWriter.header(frames));
                file.getFD().sync();
            }
        }
    }

    static final class Resampler {
        interface Sink { void frame(float left, float right) throws IOException; }

        private static final int HALF = 16;
        private static final int PHASES = 512;

        private final int inRate;
        private final Sink sink;
        /**
         * Input frames consumed per output frame; for example, 48000 Hz in gives 48000/44100,
         * about 1.088.
         */
        private final double step;
        private final double cutoff;
        private final int taps;
        private final int mask;
        private final float[][] kernel;
        private final boolean identity;
        private float[] left;
        private float[] right;
        private long pushed, nextOut;

        Resampler(int inRate, Sink sink) {
            this.inRate = inRate;
            this.sink = sink;
            identity = inRate == RATE;
            step = inRate / (double) RATE;
            // When downsampling, the cutoff drops to RATE/inRate to suppress aliasing. support
            // widens by the same factor, so the narrower sinc keeps HALF zero crossings on each
            // side.
            cutoff = Math.min(1.0, RATE / (double) inRate);
            double support = HALF / cutoff;
            // For 48000 Hz in: cutoff is 0.91875, support is about 17.4, and taps is 36. The ring
            // capacity is then the smallest power of two >= 40, which is 64, giving a mask of 63.
            taps = 2 * (int) Math.ceil(support);
            int capacity = 1;
            while (capacity < taps + 4) capacity <<= 1;
            mask = capacity - 1;
            left = new float[capacity];
            right = new float[capacity];
            if (identity) {
                kernel = null;
                return;
            }
            // Windowed-sinc kernel tabulated at PHASES + 1 fractional offsets, each normalised to unit gain.
            kernel = new float[PHASES + 1][taps];
            int center = taps / 2;
            for (int phase = 0; phase <= PHASES; phase++) {
                double fraction = phase / (double) PHASES;
                double sum = 0;
                for (int tap = 0; tap < taps; tap++) {
                    // offset is the distance from this tap's input sample to the output position.
                    // It matches emit, where index - position equals tap - center + 1 - fraction.
                    double offset = tap - center + 1 - fraction;
                    double value = sinc(cutoff * offset) * cutoff * window(offset / support);
                    kernel[phase][tap] = (float) value;
                    sum += value;
                }
                // Normalising each phase to sum to 1 keeps a constant input at the same level in
                // the output.
                for (int tap = 0; tap < taps; tap++) kernel[phase][tap] /= (float) sum;
            }
        }

        private static double sinc(double x) {
            if (x == 0) return 1;
            double angle = Math.PI * x;
            return Math.sin(angle) / angle;
        }

        private static double window(double position) {
            if (Math.abs(position) >= 1) return 0;
            double angle = Math.PI * (position + 1);
            // Four-term Blackman-Harris window over -1 to 1, and zero outside it.
            return 0.35875 - 0.48829 * Math.cos(angle)
                    + 0.14128 * Math.cos(2 * angle)
                    - 0.01168 * Math.cos(3 * angle);
        }

        void push(float l, float r) throws IOException {
            if (identity) {
                sink.frame(l, r);
                return;
            }
            left[(int) (pushed & mask)] = l;
            right[(int) (pushed & mask)] = r;
            pushed++;
            // Emitting after every push keeps the samples still needed within taps frames of the
            // newest one, so the ring never overwrites a sample in use.
            emit(false);
        }

        void finish() throws IOException {
            if (identity) return;
            emit(true);
        }

        private void emit(boolean finish) throws IOException {
            int center = taps / 2;
            while (true) {
                double position = nextOut * step;
                long base = (long) Math.floor(position);
                // Normally this waits until base+center, the newest sample the kernel touches, has
                // been pushed. When finishing, it flushes until base passes the last pushed
                // sample.
                if (finish ? base >= pushed : base + center >= pushed) return;
                double scaled = (position - base) * PHASES;
                // scaled lies in [0, PHASES), so phase+1 is at most PHASES, which is why PHASES+1
                // tables exist. The two neighbouring tables are blended linearly by fraction.
                int phase = (int) scaled;
                float fraction = (float) (scaled - phase);
                float[] k0 = kernel[phase];
                float[] k1 = kernel[phase + 1];
                double outL = 0, outR = 0;
                for (int tap = 0; tap < taps; tap++) {
                    long index = base - center + 1 + tap;
                    // Samples before the start or after the last pushed frame are skipped, which
                    // treats them as zero.
                    if (index < 0 || index >= pushed) continue;
                    float value = k0[tap] + (k1[tap] - k0[tap]) * fraction;
                    outL += (double) (value * left[(int) (index & mask)]);
                    outR += (double) (value * right[(int) (index & mask)]);
                }
                sink.frame((float) outL, (float) outR);
                nextOut++;
            }
        }
    }

    static final class WavWriter implements Closeable {
        static final int HEADER = 44;
        private final RandomAccessFile file;
        private final byte[] buffer = new byte[HEADER * 0 + 65536];
        private boolean closed;
        long frames;

        WavWriter(File target) throws IOException {
            file = new RandomAccessFile(target, "rw");
            // Truncates any existing file before writing the placeholder header.
            file.setLength(0);
            file.write(header(0));
        }

        static byte[] header(long frames) {
            // Four bytes per frame. The RIFF size 36+data is the file length minus the 8-byte RIFF
            // chunk header.
            long data = frames * 4;
            byte[] output = new byte[HEADER];
            put(output, 0, "RIFF");
            le32(output, 4, 36 + data);
            put(output, 8, "WAVE");
            put(output, 12, "fmt ");
            le32(output, 16, 16);
            le16(output, 20, 1);
            le16(output, 22, 2);
            le32(output, 24, RATE);
            le32(output, 28, (long) RATE * 4);
            le16(output, 32, 4);
            le16(output, 34, 16);
            put(output, 36, "data");
            le32(output, 40, data);
            return output;
        }

        void write(float[] left, float[] right, int count) throws IOException {
            for (int done = 0; done < count; ) {
                int batch = Math.min(count - done, buffer.length / 4);
                for (int i = 0; i < batch; i++) {
                    int frame = done + i;
                    short outputLeft = pcm(left[frame]);
                    short outputRight = pcm(right[frame]);
                    int offset = i * 4;
                    buffer[offset] = (byte) outputLeft;
                    buffer[offset + 1] = (byte) (outputLeft >> 8);
                    buffer[offset + 2] = (byte) outputRight;
                    buffer[offset + 3] = (byte) (outputRight >> 8);
                }
                file.write(buffer, 0, batch * 4);
                done += batch;
            }
            frames += count;
        }

        static short pcm(float value) {
            // Only NaN is unequal to itself; it maps to 0.
            if (value != value) return 0;
            // Values are scaled by 32768 and clamped. For example, 1.0 becomes 32767, -1.0 becomes
            // -32768, and 0.5 becomes 16384.
            return (short) Math.max(-32768, Math.min(32767, Math.round(value * 32768f)));
        }

        private static void put(byte[] output, int offset, String value) {
            for (int i = 0; i < 4; i++) output[offset + i] = (byte) value.charAt(i);
        }

        private static void le16(byte[] output, int offset, int value) {
            output[offset] = (byte) value;
            output[offset + 1] = (byte) (value >> 8);
        }

        private static void le32(byte[] output, int offset, long value) {
            for (int i = 0; i < 4; i++) output[offset + i] = (byte) (value >> (8 * i));
        }

        @Override
        public void close() throws IOException {
            // The closed flag makes repeated close calls harmless.
            if (closed) return;
            closed = true;
            try {
                file.seek(0);
                file.write(header(frames));
            } finally {
                file.close();
            }
        }
    }

    static long wavFrames(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[WavWriter.HEADER];
            if (input.length() < WavWriter.HEADER) throw new IOException("short wav");
            input.readFully(header);
            if (!"RIFF".equals(text(header, 0)) || !"WAVE".equals(text(header, 8))
                    || !"fmt ".equals(text(header, 12))
                    || !"data".equals(text(header, 36))) throw new IOException("wav chunks");
            // Each field must equal what header writes, so any other format or chunk layout is
            // rejected.
            if (rd32(header, 16) != 16
                    || rd16(header, 20) != 1
                    || rd16(header, 22) != 2
                    || rd32(header, 24) != RATE
                    || rd16(header, 34) != 16
                    || rd16(header, 32) != 4) throw new IOException("wav format");
            long data = rd32(header, 40);
            // For example, data 400 requires a 444-byte file and RIFF size 436, and returns 100
            // frames.
            if (data % 4 != 0 || WavWriter.HEADER + data != input.length()
                    || rd32(header, 4) != 36 + data) throw new IOException("wav size");
            return data / 4;
        }
    }

    private static String text(byte[] data, int offset) {
        return new String(data, offset, 4, StandardCharsets.US_ASCII);
    }

    private static int rd16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static long rd32(byte[] data, int offset) {
        // Built as a long so that sizes of 2^31 and above stay positive.
        return rd16(data, offset) | ((long) rd16(data, offset + 2) << 16);
    }
}
