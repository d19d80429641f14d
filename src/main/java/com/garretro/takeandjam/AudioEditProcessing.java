/*
 * Edits a 16-bit PCM WAV in two streaming passes. The header is parsed into rate, channel count
 * and frame count. A scan then measures the overall peak and where audible content starts and
 * ends. A second pass copies the kept range into a new file with gain and linear fades applied.
 * process must have the scan results before writing, because trimming, normalization and the
 * clipping check all depend on them. Progress runs from 0 to 0.45 during the scan and from 0.45 to
 * 1 during the write, and a thread interrupt aborts either pass.
 */
package com.garretro.takeandjam;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.function.DoubleConsumer;

final class AudioEditProcessing {
    /**
     * Sample data is always read and written at this fixed offset, so only the canonical layout,
     * with the fmt chunk directly followed by the data chunk, is accepted.
     */
    private static final int HEADER_BYTES = 44;
    /**
     * This is -50 dBFS as a linear amplitude, about 0.00316; a 20 ms window whose RMS is at or
     * below it counts as silence.
     */
    private static final double SILENCE_THRESHOLD = Math.pow(10.0, -50.0 / 20.0);

    record Options(float gain, boolean normalize, boolean trimSilence,
                   double fadeIn, double fadeOut) {
        Options {
            // Gain is limited to 0..2, and both fades must be finite and non-negative; anything
            // else is rejected before any file is touched.
            if (!Float.isFinite(gain) || gain < 0f || gain > 2f
                    || !Double.isFinite(fadeIn) || !Double.isFinite(fadeOut)
                    || fadeIn < 0 || fadeOut < 0)
                throw new IllegalArgumentException("声音处理参数无效");
        }

        static Options defaults() { return new Options(1f, false, false, 0, 0); }

        /**
         * True when any option would change the audio; defaults() yields false here.
         */
        boolean active() {
            return gain != 1f || normalize || trimSilence || fadeIn != 0 || fadeOut != 0;
        }
    }

    static File process(File source, File outputDir, Options options, DoubleConsumer progress)
            throws Exception {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(outputDir, "directory");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(progress, "progress");
        Wav wav = readWav(source);
        progress.accept(0);
        // First scan locates valid content and peak in one constant-memory pass.
        Scan scan = scan(source, wav, progress);
        // Without trimming the whole file is kept; end is exclusive.
        long start = 0, end = wav.frames;
        if (options.trimSilence) {
            if (scan.first < 0 || scan.last < 0)
                throw new IOException("选段没有可处理的声音");
            // At 44100 Hz keep is 8820 frames and attack is 2205 frames. Silence is cut only when
            // it lasts at least 0.2 s, and 50 ms before the first content and after the last is
            // kept. For example, first = 10000 gives start 7795, while first = 5000 leaves start
            // at 0.
            long keep = (long) (wav.rate * 0.2);
            long attack = (long) (wav.rate * 0.05);
            if (scan.first >= keep) start = Math.max(0, scan.first - attack);
            if (wav.frames - scan.last - 1 >= keep)
                end = Math.min(wav.frames, scan.last + attack + 1);
        }
        double duration = (end - start) / (double) wav.rate;
        // The tiny tolerance lets fades that exactly fill the selection pass despite
        // floating-point rounding.
        if (options.fadeIn + options.fadeOut > duration + 1e-12)
            throw new IOException("淡入和淡出超过选段长度，请缩短淡化时间");
        // The peak comes from the whole file, not just the trimmed range; a peak of 32768 maps to
        // exactly 1.0.
        double peak = scan.peak / 32768.0;
        double gain = options.gain;
        // Normalization targets a peak of -1 dBFS.
        if (options.normalize && scan.peak > 0 && options.gain > 0)
            gain = Math.pow(10.0, -0.05) / peak * options.gain;
        // This check runs before any output file is created, so a setting that is too loud fails
        // without writing anything.
        if (peak * gain > 1.000001)
            throw new IOException("音量会产生削波，请降低音量或开启归一化");
        // The random name keeps repeated edits in the same directory from overwriting each other.
        File out = new File(outputDir, "audio-edit-" + UUID.randomUUID() + ".wav");
        try {
            write(source, out, wav, start, end, gain, options, progress);
            progress.accept(1);
            return out;
        } catch (Exception error) {
            // Any failure, including interruption, removes the partial file before the error is
            // rethrown.
            out.delete();
            throw error;
        }
    }

    static long durationMillis(File file) throws IOException {
        Wav wav = readWav(file);
        // The value is rounded up and is at least 1 ms: 1 frame at 44100 Hz gives 1, and 44100
        // frames give 1000.
        return Math.max(1, (long) Math.ceil(wav.frames * 1000.0 / wav.rate));
    }

    private static Wav readWav(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // A file shorter than the fixed header cannot be parsed; a premature end elsewhere
            // becomes an IOException in the catch below.
            if (input.length() < HEADER_BYTES) throw new IOException("无法读取 WAV 音频");
            byte[] id = new byte[4];
            input.readFully(id);
            if (!"RIFF".equals(ascii(id))) throw new IOException("不支持此 WAV 格式");
            // The RIFF size is ignored; the data length comes from the data chunk and the actual
            // file size.
            readUnsignedIntLE(input);
            input.readFully(id);
            if (!"WAVE".equals(ascii(id))) throw new IOException("不支持此 WAV 格式");
            input.readFully(id);
            // Only a 16-byte fmt chunk is accepted, so extended fmt chunks fail here.
            if (!"fmt ".equals(ascii(id)) || readUnsignedIntLE(input) != 16)
                throw new IOException("不支持此 WAV 格式");
            int format = readUnsignedShortLE(input);
            int channels = readUnsignedShortLE(input);
            long rate = readUnsignedIntLE(input);
            // The byte rate is skipped; block align is validated instead.
            readUnsignedIntLE(input);
            int blockAlign = readUnsignedShortLE(input);
            int bits = readUnsignedShortLE(input);
            input.readFully(id);
            if (!"data".equals(ascii(id))) throw new IOException("不支持此 WAV 格式");
            long declaredBytes = readUnsignedIntLE(input);
            if (format != 1 || channels < 1 || channels > 2
                    || rate < 1 || rate > Integer.MAX_VALUE || bits != 16
                    || blockAlign != channels * 2)
                throw new IOException("需要单声道或立体声 PCM16 WAV");
            long available = input.length() - HEADER_BYTES;
            // Taking the smaller of the declared and the actual byte counts tolerates truncated
            // files and oversized declarations; a trailing partial frame is dropped.
            long frames = Math.min(declaredBytes, available) / blockAlign;
            if (frames < 1) throw new IOException("选段没有可处理的声音");
            // The rate range check above makes the int cast exact.
            return new Wav((int) rate, channels, frames);
        } catch (EOFException error) {
            throw new IOException("无法读取 WAV 音频", error);
        }
    }

    private static Scan scan(File file, Wav wav, DoubleConsumer progress) throws Exception {
        // Windows are 20 ms long, which is 882 frames at 44100 Hz, and at least one frame at very
        // low rates.
        int windowFrames = Math.max(1, (int) (wav.rate * 0.02));
        int frameBytes = wav.channels * 2;
        int chunkBytes = 64 * 1024;
        // The buffer holds a whole number of frames, so no frame straddles two reads; 65536 is
        // already a multiple of both 2 and 4.
        chunkBytes -= chunkBytes % frameBytes;
        byte[] bytes = new byte[chunkBytes];
        int peak = 0, framePeak = 0;
        long windowStart = 0, first = -1, last = -1;
        int windowFill = 0;
        double squareSum = 0;
        long frame = 0;
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(HEADER_BYTES);
            while (frame < wav.frames) {
                cancelled();
                int read = (int) Math.min(chunkBytes / frameBytes, wav.frames - frame);
                input.readFully(bytes, 0, read * frameBytes);
                int offset = 0;
                for (int i = 0; i < read; i++) {
                    framePeak = 0;
                    for (int channel = 0; channel < wav.channels; channel++) {
                        // Samples are little-endian: the low byte is taken unsigned and the high
                        // byte carries the sign.
                        short value = (short) ((bytes[offset] & 0xff)
                                | (bytes[offset + 1] << 8));
                        offset += 2;
                        // abs of the int-promoted value gives 32768 for -32768, so the peak can
                        // reach full scale.
                        framePeak = Math.max(framePeak, Math.abs(value));
                    }
                    peak = Math.max(peak, framePeak);
                    double normalized = framePeak / 32768.0;
                    squareSum += normalized * normalized;
                    windowFill++;
                    // The final window may be shorter than windowFrames; it is still evaluated and
                    // averaged over its actual length.
                    if (windowFill >= windowFrames || frame == wav.frames - 1) {
                        // Content is measured relative to a full-scale square wave:
                        // 0 dBFS is RMS 1.0, independent of channel count.
                        double rms = Math.sqrt(squareSum / windowFill);
                        if (rms > SILENCE_THRESHOLD) {
                            // first is the start of the first loud window and last is the final
                            // frame of the last loud window, so both fall on window edges; both
                            // stay -1 when no window exceeds the threshold.
                            if (first < 0) first = windowStart;
                            last = frame;
                        }
                        windowStart = frame + 1;
                        windowFill = 0;
                        squareSum = 0;
                    }
                    frame++;
                }
                // The scan covers the first 45% of the progress range.
                progress.accept(0.45 * frame / wav.frames);
            }
        }
        return new Scan(first, last, peak);
    }

    private static void write(File source, File destination, Wav wav, long start, long end,
                              double gain, Options options, DoubleConsumer progress)
            throws Exception {
        long samples = (end - start) * wav.channels;
        long dataBytes = samples * 2;
        // 0xffffffdb is 2^32 - 1 - 36, the most data that keeps the RIFF size (36 + dataBytes)
        // within an unsigned 32-bit field.
        if (dataBytes > 0xffff_ffdbL) throw new IOException("处理后的 WAV 文件过大");
        int frameBytes = wav.channels * 2;
        int chunkBytes = 64 * 1024;
        chunkBytes -= chunkBytes % frameBytes;
        byte[] bytes = new byte[chunkBytes];
        try (RandomAccessFile input = new RandomAccessFile(source, "r");
             RandomAccessFile output = new RandomAccessFile(destination, "rw")) {
            // Truncates the file in case the destination already exists.
            output.setLength(0);
            writeHeader(output, wav.rate, wav.channels, dataBytes);
            // Seeks straight to the first kept frame.
            input.seek(HEADER_BYTES + start * frameBytes);
            long frame = 0, totalFrames = end - start;
            while (frame < totalFrames) {
                cancelled();
                int read = (int) Math.min(chunkBytes / frameBytes, totalFrames - frame);
                int bytesRead = read * frameBytes;
                input.readFully(bytes, 0, bytesRead);
                int position = 0;
                for (int i = 0; i < read; i++) {
                    // Fade positions are measured from the start of the kept range, not from the
                    // start of the source file.
                    double seconds = frame / (double) wav.rate;
                    double remaining = (totalFrames - frame) / (double) wav.rate;
                    double fade = 1;
                    // Fades are linear ramps: with a 0.5 s fade-in at 44100 Hz, frame 11025 sits
                    // at 0.25 s and gets 0.5, and frame 0 is silent. The fade-out is multiplied in
                    // and reaches 1/rate/fadeOut on the last frame, so overlapping fades combine.
                    if (options.fadeIn > 0) fade = Math.min(fade, seconds / options.fadeIn);
                    if (options.fadeOut > 0) fade *= Math.min(1, remaining / options.fadeOut);
                    for (int channel = 0; channel < wav.channels; channel++) {
                        short sample = (short) ((bytes[position] & 0xff)
                                | (bytes[position + 1] << 8));
                        // Each sample is rounded and clamped to the 16-bit range, then written
                        // back into the same buffer.
                        int processed = Math.max(-32768,
                                Math.min(32767, (int) Math.round(sample * gain * fade)));
                        bytes[position++] = (byte) processed;
                        bytes[position++] = (byte) (processed >> 8);
                    }
                    frame++;
                }
                // Only the filled part of the buffer is written.
                output.write(bytes, 0, bytesRead);
                progress.accept(0.45 + 0.55 * frame / totalFrames);
            }
        }
    }

    private static void writeHeader(RandomAccessFile output, int rate, int channels,
                                    long dataBytes) throws IOException {
        output.writeBytes("RIFF");
        // The RIFF size covers the 36 header bytes that follow this field plus the data.
        writeIntLE(output, 36 + dataBytes);
        output.writeBytes("WAVEfmt ");
        writeIntLE(output, 16);
        writeShortLE(output, 1);
        writeShortLE(output, channels);
        writeIntLE(output, rate);
        // The rate is widened to long before multiplying, so large rates cannot overflow an int.
        writeIntLE(output, (long) rate * channels * 2);
        writeShortLE(output, channels * 2);
        writeShortLE(output, 16);
        output.writeBytes("data");
        writeIntLE(output, dataBytes);
    }

    private static String ascii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static int readUnsignedShortLE(RandomAccessFile input) throws IOException {
        // RandomAccessFile reads big-endian, so the bytes are swapped for WAV's little-endian
        // fields.
        return Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
    }

    private static long readUnsignedIntLE(RandomAccessFile input) throws IOException {
        return Integer.toUnsignedLong(Integer.reverseBytes(input.readInt()));
    }

    private static void writeShortLE(RandomAccessFile output, int value) throws IOException {
        output.writeShort(Short.reverseBytes((short) value));
    }

    private static void writeIntLE(RandomAccessFile output, long value) throws IOException {
        // Only the low 32 bits are written, so values up to 2^32 - 1 are stored as unsigned.
        output.writeInt(Integer.reverseBytes((int) value));
    }

    private static void cancelled() throws InterruptedException {
        // Thread.interrupted clears the flag, so the thrown exception is the only remaining record
        // of the interrupt.
        if (Thread.interrupted()) throw new InterruptedException();
    }

    /**
     * frames counts sample frames, with one sample per channel in each frame.
     */
    private record Wav(int rate, int channels, long frames) {}
    /**
     * first and last are frame indexes, or -1 when there is no content; peak is the largest
     * absolute sample, in the range 0..32768.
     */
    private record Scan(long first, long last, int peak) {}

    private AudioEditProcessing() {}
}
