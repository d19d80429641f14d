/*
 * Parses a RIFF/WAVE byte array into 16-bit samples and rescales them to a set loudness. decode
 * walks the chunks to find the format and data chunks and rejects anything but uncompressed mono
 * 16-bit. It then applies one gain limited by both peak level and RMS.
 */
package com.garretro.takeandjam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class TuningRewardPcm {
    private static final double TARGET_RMS = .120, PEAK_KNEE = .800,
            MAX_EFFECT_GAIN = 15.848932, CONFIRMATION_BOOST = 3.2;

    final short[] samples;
    final int sampleRate;
    final int channels;
    final int frames;

    private TuningRewardPcm(short[] samples, int sampleRate, int channels) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channels = channels;
        frames = samples.length / channels;
    }

    /**
     * Rounds up: 22,050 frames at 44,100 Hz give 500 ms, and one more frame gives 501.
     */
    int durationMillis() {
        return (int) Math.ceil(frames * 1_000.0 / sampleRate);
    }

    static TuningRewardPcm decode(byte[] data) throws IOException {
        if (data.length < 12 || !tag(data, 0, "RIFF") || !tag(data, 8, "WAVE")) {
            throw new IOException("Invalid tuning reward WAV");
        }
        int format = -1, sampleRate = -1, channels = -1, bits = -1, dataOffset = -1, dataSize = -1;
        int offset = 12;
        while (offset + 8 <= data.length) {
            // The size is read as unsigned, so values above 2^31 are rejected instead of turning
            // negative.
            long rawSize = Integer.toUnsignedLong(le32(data, offset + 4));
            if (rawSize > Integer.MAX_VALUE) throw new IOException("Oversized WAV chunk");
            int size = (int) rawSize;
            int payload = offset + 8;
            // Written as payload > length - size so the check itself cannot overflow.
            if (payload > data.length - size) throw new IOException("Truncated WAV chunk");
            if (tag(data, offset, "fmt ")) {
                if (size < 16) throw new IOException("Invalid WAV format chunk");
                format = le16(data, payload);
                // Fields sit at fixed places past the payload start: channels at +2, rate at +4,
                // bits per sample at +14.
                channels = le16(data, offset + 10);
                sampleRate = le32(data, offset + 12);
                bits = le16(data, offset + 22);
            } else if (tag(data, offset, "data")) {
                dataOffset = payload;
                dataSize = size;
            }
            // Chunks are padded to an even length.
            long padded = payload + rawSize + (rawSize & 1L);
            // The walk stops at the last chunk that fits; if a chunk type repeats, the last one
            // wins.
            if (padded > data.length || padded <= offset) break;
            offset = (int) padded;
        }
        if (format != 1 || channels != 1 || bits != 16 || sampleRate <= 0
                || dataOffset < 0 || dataSize <= 0 || (dataSize & 1) != 0) {
            throw new IOException("Tuning reward must be mono PCM16 WAV");
        }

        short[] samples = new short[dataSize / 2];
        double peak = 0, energy = 0;
        for (int sample = 0; sample < samples.length; sample++) {
            samples[sample] = (short) le16(data, dataOffset + sample * 2);
            double value = samples[sample] / 32_768.0;
            peak = Math.max(peak, Math.abs(value));
            energy += value * value;
        }
        // Near-silent clips are left unscaled, which avoids huge gains.
        if (peak > .0001) {
            double rms = Math.sqrt(energy / samples.length);
            // For a peak of 0.5 and an RMS of 0.05, safeGain is min(15.85, 1.7, 2.4) = 1.7; the
            // boosted 5.44 is then capped at 0.8/0.5, so gain is 1.6 and the new peak is 0.8.
            double safeGain = Math.min(MAX_EFFECT_GAIN, Math.min(.850 / peak, TARGET_RMS / rms));
            double gain = Math.min(safeGain * CONFIRMATION_BOOST, PEAK_KNEE / peak);
            for (int i = 0; i < samples.length; i++) {
                // Rounded products are clamped to the 16-bit range before the cast.
                samples[i] = (short) Math.max(Short.MIN_VALUE,
                        Math.min(Short.MAX_VALUE, (int) Math.round(samples[i] * gain)));
            }
        }
        return new TuningRewardPcm(samples, sampleRate, channels);
    }

    private static boolean tag(byte[] data, int offset, String value) {
        return offset >= 0 && offset + 4 <= data.length
                && value.equals(new String(data, offset, 4, StandardCharsets.US_ASCII));
    }

    private static int le16(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    private static int le32(byte[] data, int offset) {
        return le16(data, offset) | (le16(data, offset + 2) << 16);
    }
}
