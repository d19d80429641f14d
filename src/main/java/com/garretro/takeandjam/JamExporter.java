/*
 * Renders recorded vocals to 16-bit WAV files, either alone or mixed over an accompaniment stem,
 * with automatic level matching and tanh soft clipping. Every source is streamed in BLOCK-frame
 * chunks: level measures RMS and peak, recordingGain and backingGain turn those into gains, and
 * protect limits each output sample. renderAligned is the shared path behind alignedSolo and mix;
 * it shifts the vocal by an offset, optionally wraps it in Styled for voice-style processing, and
 * writes through Sink. Sources are read once in full for measuring and again for rendering, so
 * they must accept reads from any frame.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class JamExporter {
    /**
     * Frames per chunk; Sink sizes its byte buffer from it, so write calls must never pass more
     * than BLOCK frames.
     */
    private static final int BLOCK = 8192;

    private JamExporter() {}

    /**
     * Makes two full passes: the first finds the absolute peak, the second averages squared
     * samples only at or above a gate derived from that peak, so silence between phrases does not
     * drag the RMS down.
     */
    static Level level(JamPcmSource source) {
        float peak = 0;
        float[] buffer = new float[BLOCK];
        for (long frame = 0; frame < source.frames(); frame += BLOCK) {
            int count = (int) Math.min(BLOCK, source.frames() - frame);
            source.read(frame, buffer, 0, count);
            for (int index = 0; index < count; index++) {
                peak = Math.max(peak, Math.abs(buffer[index]));
            }
        }
        // Gate is 2.5% of the peak with a floor of 0.0001; a peak of 0.8 gives a gate of 0.02. On
        // an all-zero source no sample reaches the floor, so active stays 0.
        float gate = Math.max(0.0001f, peak * 0.025f);
        double sum = 0;
        long active = 0;
        for (long frame = 0; frame < source.frames(); frame += BLOCK) {
            int count = (int) Math.min(BLOCK, source.frames() - frame);
            source.read(frame, buffer, 0, count);
            for (int index = 0; index < count; index++) {
                if (Math.abs(buffer[index]) >= gate) {
                    sum += buffer[index] * (double) buffer[index];
                    active++;
                }
            }
        }
        // RMS is 0 when no sample passed the gate, which the gain helpers treat as "leave
        // unchanged".
        return new Level(active > 0 ? (float) Math.sqrt(sum / active) : 0, peak);
    }

    static float recordingGain(Level level) {
        return recordingGain(level, 16f);
    }

    /**
     * Picks the gain that brings gated RMS to 0.12 or the peak to 0.85, whichever is lower, then
     * clamps to [1, maximumGain]; it never attenuates. Example: RMS 0.03 and peak 0.5 give min(4,
     * 1.7) = 1.7.
     */
    private static float recordingGain(Level level, float maximumGain) {
        if (level.rms() <= 0 || level.peak() <= 0.0001f) {
            return 1f;
        }
        float usefulGain = Math.min(0.12f / level.rms(), 0.85f / level.peak());
        return Math.min(maximumGain, Math.max(1f, usefulGain));
    }

    /**
     * Clamps the caller's gain to [0, 2], with NaN or infinity becoming 1; 3.0 becomes 2 and -1
     * becomes 0.
     */
    private static float userRecordingGain(double gain) {
        return (float) (Double.isFinite(gain) ? Math.max(0, Math.min(2, gain)) : 1);
    }

    /**
     * Scales the backing so its RMS matches the boosted vocal, clamped to [0.25, 1]. Example:
     * vocal RMS 0.1 at gain 1.2 over backing RMS 0.3 gives 0.4. A silent vocal or backing keeps
     * gain 1.
     */
    static float backingGain(Level vocal, float vocalGain, Level instrumental) {
        if (vocal.rms() <= 0 || instrumental.rms() <= 0) {
            return 1f;
        }
        return Math.min(1f, Math.max(0.25f, (vocal.rms() * vocalGain) / instrumental.rms()));
    }

    // Soft-clips samples above the knee with a tanh curve.
    static float protect(float sample) {
        float magnitude = Math.abs(sample);
        if (magnitude <= 0.8f) {
            return sample;
        }
        float knee = 0.8f;
        float range = 0.18f;
        // Magnitudes up to 0.8 pass unchanged; above that the output approaches but never reaches
        // 0.98. Example: 0.9 maps to about 0.8 + 0.18 × tanh(0.556) ≈ 0.891.
        float compressed = knee + range * (float) Math.tanh((magnitude - knee) / range);
        return sample < 0 ? -compressed : compressed;
    }

    static void solo(File input, File output) throws IOException {
        try (JamPcmSource source = JamWavPcm.open(input)) {
            // An empty recording is rejected before any output file is created.
            if (source.frames() == 0) {
                throw new IOException("本次没有采集到录音，请检查麦克风。");
            }
            float gain = recordingGain(level(source));
            try (Sink sink = new Sink(output, 1)) {
                float[] buffer = new float[BLOCK];
                for (long frame = 0; frame < source.frames(); frame += BLOCK) {
                    int count = (int) Math.min(BLOCK, source.frames() - frame);
                    source.read(frame, buffer, 0, count);
                    for (int index = 0; index < count; index++) {
                        buffer[index] = protect(buffer[index] * gain);
                    }
                    sink.write(buffer, count);
                }
                sink.commit();
            }
        }
    }

    static void alignedSolo(File stem, File vocal, double offset, File solo) throws IOException {
        alignedSolo(stem, vocal, offset, solo, 1);
    }

    static void alignedSolo(File stem, File vocal, double offset, File solo, double vocalGain) throws IOException {
        alignedSolo(stem, vocal, offset, solo, vocalGain, "natural");
    }

    static void alignedSolo(
            File stem,
            File vocal,
            double offset,
            File solo,
            double vocalGain,
            String vocalStyle
    ) throws IOException {
        renderAligned(stem, vocal, offset, null, solo, vocalGain, vocalStyle, false);
    }

    static void mix(File stem, File vocal, double offset, File mix) throws IOException {
        mix(stem, vocal, offset, mix, 1);
    }

    static void mix(File stem, File vocal, double offset, File mix, double vocalGain) throws IOException {
        mix(stem, vocal, offset, mix, vocalGain, "natural");
    }

    static void mix(
            File stem,
            File vocal,
            double offset,
            File mix,
            double vocalGain,
            String vocalStyle
    ) throws IOException {
        renderAligned(stem, vocal, offset, mix, null, vocalGain, vocalStyle, false);
    }

    static void renderAligned(
            File stem,
            File vocal,
            double offset,
            File mix,
            File solo,
            double vocalGain,
            String vocalStyle,
            boolean aggressive
    ) throws IOException {
        // Offsets that are NaN, infinite or at least an hour in magnitude are rejected before any
        // file is opened.
        if (!Double.isFinite(offset) || Math.abs(offset) >= 3600) {
            throw new IOException("录音格式不可用。");
        }
        // Stereo output only happens when mixing over a two-channel stem; solo output and mono
        // stems use the single accompanimentLeft source opened with channel -1.
        boolean stereo = mix != null && JamWav.info(stem).channels() == 2;
        try (JamPcmSource accompanimentLeft = JamWavPcm.openChannel(stem, stereo ? 0 : -1);
             JamPcmSource accompanimentRight = stereo ? JamWavPcm.openChannel(stem, 1) : null;
             JamPcmSource source = JamWavPcm.open(vocal)) {
            if (source.frames() == 0) {
                throw new IOException("本次没有采集到录音，请检查麦克风。");
            }
            JamPcmSource aligned = aggressive
                    ? new StemsMicrophoneCleanup(source)
                    : source;
            Level level = level(aligned);
            // Cleaned-up recordings get a lower ceiling of 3 instead of 16. The automatic gain
            // also drives backingGain, so the backing level follows the boosted vocal, not the
            // user's extra gain.
            float vocalGainLevel = recordingGain(level, aggressive ? 3 : 16);
            float backingGain = mix == null
                    ? 1
                    : backingGain(level, vocalGainLevel, backingLevel(accompanimentLeft, accompanimentRight));
            // For styled voices the automatic gain is applied inside Styled before the style
            // processor, so it is set to 1 here to avoid applying it twice.
            float userVocalGain = "natural".equals(JamVoiceStyle.normalize(vocalStyle))
                    ? vocalGainLevel
                    : 1;
            float finalVocalGain = userVocalGain * userRecordingGain(vocalGain);
            // Converts the offset in seconds to frames at 44100 per second; 0.5 s skips 22050
            // vocal frames, and a negative offset reads from before the vocal's start.
            long skip = Math.round(44100.0 * offset);
            JamPcmSource processedVocal = "natural".equals(JamVoiceStyle.normalize(vocalStyle))
                    ? null
                    : new Styled(aligned, vocalGainLevel, vocalStyle);
            JamPcmSource selected = processedVocal == null ? aligned : processedVocal;
            // Output runs to the longer of the backing and the shifted vocal. If both are empty or
            // the skip swallows the whole vocal, frames is not positive and rendering fails.
            long frames = Math.max(accompanimentLeft.frames(), selected.frames() - skip);
            if (frames <= 0) {
                throw new IOException("录音格式不可用。");
            }
            float[] leftBacking = mix == null ? null : new float[BLOCK];
            float[] voice = new float[BLOCK];
            float[] rightBacking = stereo ? new float[BLOCK] : null;
            // A null resource is allowed in try-with-resources and is simply not closed, so only
            // the requested outputs get a Sink.
            try (Sink mixSink = mix == null
                            ? null
                            : new Sink(mix, stereo ? 2 : 1);
                    Sink soloSink = solo == null
                            ? null
                            : new Sink(solo, 1)) {
                for (long frame = 0; frame < frames; frame += BLOCK) {
                    int count = (int) Math.min(BLOCK, frames - frame);
                    selected.read(frame + skip, voice, 0, count);
                    for (int index = 0; index < count; index++) {
                        voice[index] *= finalVocalGain;
                    }
                    if (mixSink != null) {
                        mixChannel(accompanimentLeft, frame, leftBacking, voice, count, backingGain);
                        if (rightBacking != null) {
                            mixChannel(accompanimentRight, frame, rightBacking, voice, count, backingGain);
                        }
                        mixSink.write(leftBacking, rightBacking, count);
                    }
                    if (soloSink != null) {
                        for (int index = 0; index < count; index++) {
                            // Soft clipping is applied to the voice only after it was mixed, so
                            // the mix sums the unclipped gained vocal with the backing and clips
                            // once.
                            voice[index] = protect(voice[index]);
                        }
                        soloSink.write(voice, count);
                    }
                }
                if (mixSink != null) {
                    mixSink.commit();
                }
                if (soloSink != null) {
                    soloSink.commit();
                }
            }
        }
    }

    /**
     * Stereo backing is measured per channel and the louder RMS and peak are kept, so backingGain
     * follows the louder side.
     */
    private static Level backingLevel(JamPcmSource left, JamPcmSource right) {
        Level leftLevel = level(left);
        if (right == null) {
            return leftLevel;
        }
        Level rightLevel = level(right);
        return new Level(Math.max(leftLevel.rms(), rightLevel.rms()), Math.max(leftLevel.peak(), rightLevel.peak()));
    }

    private static void mixChannel(
            JamPcmSource source,
            long frame,
            float[] output,
            float[] vocal,
            int count,
            float gain
    ) {
        source.read(frame, output, 0, count);
        for (int index = 0; index < count; index++) {
            // Both channels reuse the same voice buffer, so the vocal sits centred in stereo
            // output.
            output[index] = protect(output[index] * gain + vocal[index]);
        }
    }

    record Level(float rms, float peak) {}

    /**
     * Writes 16-bit little-endian PCM to a sibling ".part" file and only replaces the target in
     * commit; closing without a commit deletes the partial file and leaves any existing target
     * untouched.
     */
    private static final class Sink implements AutoCloseable {
        private final File target;
        private final File temporary;
        private final RandomAccessFile file;
        private final ByteBuffer bytes;
        private final int channels;
        private long written;
        private boolean committed;

        Sink(File target, int channels) throws IOException {
            this.target = target;
            this.channels = channels;
            // Two bytes per sample per channel for BLOCK frames, exactly one full chunk.
            bytes = ByteBuffer.allocate(channels * BLOCK * 2).order(ByteOrder.LITTLE_ENDIAN);
            File directory = target.getAbsoluteFile().getParentFile();
            if (directory != null) {
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();
            }
            temporary = new File(directory, target.getName() + ".part");
            file = new RandomAccessFile(temporary, "rw");
            file.setLength(0);
            // Header is written with a zero data length as a placeholder; commit patches in the
            // real byte count once all samples are written.
            file.write(JamWav.header(channels, 44100, 0));
        }

        void write(float[] mono, int count) throws IOException {
            write(mono, null, count);
        }

        /**
         * Interleaves left and right per frame when right is given; written counts bytes, not
         * frames, which is what patchHeader receives.
         */
        void write(float[] left, float[] right, int count) throws IOException {
            bytes.clear();
            for (int index = 0; index < count; index++) {
                bytes.putShort(pcm(left[index]));
                if (right != null) {
                    bytes.putShort(pcm(right[index]));
                }
            }
            file.write(bytes.array(), 0, bytes.position());
            written += bytes.position();
        }

        private static short pcm(float sample) {
            // Clamps to [-1, 1] and scales by 32767, so 0.5 becomes 16384 and -1 becomes -32767.
            return (short) Math.round(Math.max(-1, Math.min(1, sample)) * Short.MAX_VALUE);
        }

        /**
         * Order matters: patch the header, flush to disk, close, then atomically rename, so the
         * target is either the old file or a complete new one. committed is set last, so a failing
         * move still lets close remove the temporary file.
         */
        void commit() throws IOException {
            JamWav.patchHeader(file, channels, 44100, written);
            file.getFD().sync();
            file.close();
            Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
            committed = true;
        }

        @Override
        public void close() throws IOException {
            if (committed) {
                return;
            }
            try {
                file.close();
            } finally {
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
            }
        }
    }

    /**
     * Streams the input through a JamVoiceStyle processor that carries state from sample to
     * sample, so samples must be produced in order; backward reads rebuild the processor and
     * replay from frame 0.
     */
    static final class Styled implements JamPcmSource {
        private final JamPcmSource input;
        private final float automaticGain;
        private final String style;
        private final long inputFrames;
        private JamVoiceStyle processor;
        private long next;
        private final float[] block = new float[BLOCK];

        Styled(JamPcmSource input, float automaticGain, String style) {
            this.input = input;
            this.automaticGain = automaticGain;
            this.style = style;
            processor = new JamVoiceStyle(style, 44100);
            inputFrames = input.frames();
        }

        @Override
        public long frames() {
            // Adds the processor's tail so effects keep ringing after the input ends.
            return inputFrames + processor.tailFrames();
        }

        @Override
        public void read(long frame, float[] output, int outputOffset, int count) {
            long requestedEnd = frame + count;
            long frames = frames();
            // Reading a frame already passed forces a full restart; level's two passes and the
            // render pass each trigger one replay.
            if (frame < next) {
                restart();
            }
            int outputIndex = 0;
            // Frames before 0, from a negative offset, are zero-filled without touching the
            // processor.
            while (outputIndex < count && outputIndex + frame < 0) {
                output[outputOffset + outputIndex++] = 0;
            }
            long suffixStart = outputIndex + frame;
            // Runs the processor up to the first requested frame with output discarded, keeping
            // its state as if every earlier frame had been read.
            advance(Math.min(suffixStart, frames), null, 0);
            long outputEnd = Math.min(requestedEnd, frames);
            if (suffixStart < outputEnd) {
                advance(outputEnd, output, outputOffset + outputIndex);
                outputIndex += (int) (outputEnd - suffixStart);
            }
            while (outputIndex < count) {
                output[outputOffset + outputIndex++] = 0;
            }
        }

        private void restart() {
            processor = new JamVoiceStyle(style, 44100);
            next = 0;
        }

        private void advance(long end, float[] output, int outputOffset) {
            while (next < end) {
                // While input remains, samples are processed a chunk at a time, never past end, so
                // next ends exactly on the requested frame.
                if (next < inputFrames) {
                    int count = (int) Math.min(
                            Math.min(BLOCK, inputFrames - next),
                            end - next
                    );
                    input.read(next, block, 0, count);
                    for (int index = 0; index < count; index++) {
                        float sample = (float) processor.process(block[index] * automaticGain);
                        if (output != null) {
                            output[outputOffset++] = sample;
                        }
                    }
                    next += count;
                } else {
                    // Past the input, zeros are fed through the processor and scaled by tailGain,
                    // indexed by the frame's distance past the input's end.
                    float sample = (float) (processor.process(0)
                            * processor.tailGain((int) (next - inputFrames)));
                    if (output != null) {
                        output[outputOffset++] = sample;
                    }
                    next++;
                }
            }
        }

        @Override
        public void close() {}
    }
}
