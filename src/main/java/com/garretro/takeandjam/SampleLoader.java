/*
 * Turns WAV bytes into float samples and reshapes them for playback. decode walks the chunk list,
 * accepts only the one format it checks for and scales 16-bit values into -1..1.
 * electricBassPresence boosts the lows of such an array in place, while calibrate returns a
 * loudness-scaled copy. Both build fresh Biquad filters, whose state carries from sample to
 * sample.
 */
package com.garretro.takeandjam;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SampleLoader {
    public static float[] decode(byte[] bytes) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // A header of at least 44 bytes and two fixed tag words at offsets 0 and 8 are required.
        if (bytes.length < 44 || buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) {
            throw new IOException("Invalid WAV");
        }
        // Chunks follow the 12-byte header; each has a 4-byte id, a 4-byte size and a body padded
        // to an even length.
        int offset = 12;
        boolean format = false;
        while (offset + 8 <= bytes.length) {
            int id = buffer.getInt(offset);
            int size = buffer.getInt(offset + 4);
            int body = offset + 8;
            // A negative or overlong size rejects the file, which also keeps body + size within
            // the array length.
            if (size < 0 || size > bytes.length - body) {
                throw new IOException("Truncated WAV");
            }
            // format is true only for format 1, one channel, 44100 Hz and 16 bits; a later format
            // chunk overwrites the earlier result.
            if (id == 0x20746d66 && size >= 16) {
                format = buffer.getShort(body) == 1
                        && buffer.getShort(body + 2) == 1
                        && buffer.getInt(body + 4) == 44100
                        && buffer.getShort(body + 14) == 16;
            }
            if (id == 0x61746164) {
                // The data chunk must come after a matching format chunk and hold a non-zero, even
                // byte count.
                if (!format || size == 0 || size % 2 != 0) {
                    throw new IOException("Expected mono PCM16 44100Hz");
                }
                float[] samples = new float[size / 2];
                for (int index = 0; index < samples.length; index++) {
                    // Dividing by 32768 maps -32768 to exactly -1 and 32767 to just under 1.
                    samples[index] = buffer.getShort(body + index * 2) / 32768f;
                }
                return samples;
            }
            // Skips the body plus its pad byte, e.g. size 5 at body 20 moves offset to 26.
            offset = body + size + size % 2;
        }
        throw new IOException("Missing WAV data");
    }

    /**
     * Changes the caller's array in place; the coefficients are divided by a0 so that Biquad can
     * treat a0 as 1.
     */
    static void electricBassPresence(float[] samples) {
        // Low shelf at roughly 165 Hz for 44.1 kHz samples.
        double gain = Math.pow(10.0, 0.4);
        double cos = Math.cos(0.023508516455433823);
        double root = Math.sqrt(gain * 2.0) * Math.sin(0.023508516455433823);
        double a0 = gain + 1.0 - (gain - 1.0) * cos + root;
        Biquad filter = new Biquad();
        filter.b0 = gain * ((gain + 1.0) + (gain - 1.0) * cos + root) / a0;
        filter.b1 = -2.0 * gain * ((gain - 1.0) + (gain + 1.0) * cos) / a0;
        filter.b2 = gain * ((gain + 1.0) + (gain - 1.0) * cos - root) / a0;
        filter.a1 = 2.0 * ((gain - 1.0) - (gain + 1.0) * cos) / a0;
        filter.a2 = ((gain + 1.0) - (gain - 1.0) * cos - root) / a0;
        for (int index = 0; index < samples.length; index++) {
            samples[index] = (float) filter.process(samples[index]);
        }
    }

    /**
     * Returns a scaled copy of a mono 44.1 kHz sample without changing its
     * duration. Loudness is taken from the loudest 100 ms block after
     * K-weighting; the gain targets a weighted RMS of 0.24, keeps the raw
     * peak at or below 0.85 and never exceeds 10^1.2. Near-silent input is
     * copied unscaled.
     */
    public static float[] calibrate(float[] samples) {
        // The weighted signal is only measured; the output is the raw input times one gain.
        Biquad weighting = new Biquad();
        Biquad protection = new Biquad();

        // High-shelf stage of the ITU-R BS.1770 K-weighting curve.
        double k = Math.tan(0.1198203759330528);
        double shelfGain = Math.pow(10.0, 0.19999219269866736);
        double bandGain = Math.pow(shelfGain, 0.4996667741545416);
        double kOverQ = k / 0.7071752369554196;
        double kSquared = k * k;
        double a0 = kOverQ + 1.0 + kSquared;
        double bandKOverQ = bandGain * k / 0.7071752369554196;
        weighting.b0 = (shelfGain + bandKOverQ + kSquared) / a0;
        weighting.b1 = (kSquared - shelfGain) * 2.0 / a0;
        weighting.b2 = (shelfGain - bandKOverQ + kSquared) / a0;
        weighting.a1 = (kSquared - 1.0) * 2.0 / a0;
        weighting.a2 = (1.0 - kOverQ + kSquared) / a0;

        // RBJ high-pass stage of the ITU-R BS.1770 K-weighting curve.
        k = Math.tan(0.002716691953408297);
        kOverQ = k / 0.5003270373238773;
        kSquared = k * k;
        a0 = kOverQ + 1.0 + kSquared;
        protection.b0 = 1.0;
        protection.b1 = -2.0;
        protection.b2 = 1.0;
        protection.a1 = (kSquared - 1.0) * 2.0 / a0;
        protection.a2 = (1.0 - kOverQ + kSquared) / a0;

        // 100 ms at 44.1 kHz.
        final int blockSize = 4410;
        // Ring buffer of the last 4410 squared weighted samples; the running sum drops the leaving
        // value as the new one enters, giving each sliding 100 ms mean in constant time.
        double[] weightedEnergy = new double[blockSize];
        double maximumBlockMeanSquare = 0;
        double weightedRunningSum = 0;
        double rawPeak = 0;
        double totalWeightedEnergy = 0;
        for (int index = 0; index < samples.length; index++) {
            rawPeak = Math.max(rawPeak, Math.abs(samples[index]));
            double cleaned = protection.process(weighting.process(samples[index]));
            double energy = cleaned * cleaned;
            int offset = index % blockSize;
            weightedRunningSum += energy - weightedEnergy[offset];
            weightedEnergy[offset] = energy;
            totalWeightedEnergy += energy;
            // Only full windows count, and every window position is checked, not just aligned
            // blocks.
            if (index + 1 >= blockSize) {
                maximumBlockMeanSquare = Math.max(maximumBlockMeanSquare, weightedRunningSum / blockSize);
            }
        }
        // Input shorter than one window uses the mean over all samples; an empty array divides by
        // 1, gives 0, and so gain stays 1.
        if (samples.length < blockSize) {
            maximumBlockMeanSquare = totalWeightedEnergy / Math.max(1, samples.length);
        }

        double gain = 1.0;
        // Near-silent input stays unscaled; otherwise the gain respects the
        // peak limit, the weighted-loudness target and the overall cap.
        if (maximumBlockMeanSquare > 1e-6 && rawPeak > 0.0) {
            // E.g. rawPeak 0.5 and a window mean square of 0.01 give min(15.85, min(1.7, 2.4)) =
            // 1.7, so the peak limit wins.
            gain = Math.min(Math.pow(10.0, 1.2),
                    Math.min(0.85 / rawPeak, 0.24 / Math.sqrt(maximumBlockMeanSquare)));
        }

        // A new array is returned even when gain is 1, leaving the input untouched.
        float[] calibrated = new float[samples.length];
        for (int index = 0; index < samples.length; index++) {
            calibrated[index] = (float) (samples[index] * gain);
        }
        return calibrated;
    }

    /**
     * Transposed direct form II section with a0 taken as 1; z1 and z2 carry state between calls,
     * so each instance must filter one signal in order, and a fresh one with only b0 = 1 passes
     * input through.
     */
    private static final class Biquad {
        double b0 = 1.0;
        double b1;
        double b2;
        double a1;
        double a2;
        double z1;
        double z2;

        double process(double x) {
            double y = b0 * x + z1;
            z1 = b1 * x - a1 * y + z2;
            z2 = b2 * x - a2 * y;
            return y;
        }
    }
}
