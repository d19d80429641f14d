/*
 * Estimates the delay between a played click track and its recording by comparing the onset
 * envelopes of the two. Each signal is cut into 44-sample hops and reduced to a mean level per
 * hop, then smoothed and high-passed and cross-correlated over a fixed lag window. The strongest
 * lag becomes the delay, and its strength relative to the other lags becomes a prominence score.
 */
package com.garretro.takeandjam;

final class JamLatency {
    static final double DEFAULT_BLUETOOTH_SECONDS = 0.180;
    private static final int HOP = 44;
    private static final int MAX_LAG = 400;
    private static final int MIN_LAG = -40;

    /**
     * Counts as trustworthy only when the normalized peak is at least 0.12 and is at least 1.3
     * times the average absolute score.
     */
    record Estimate(double lagSeconds, double correlation, double prominence) {
        boolean trustworthy() {
            return correlation >= 0.12 && prominence >= 1.3;
        }
    }

    private JamLatency() {}

    /**
     * Accepts a reported latency from 60 to 600 ms inclusive; 0.03 or NaN fall back to 0.180,
     * while 0.25 passes through unchanged.
     */
    static double bluetoothDelay(double outputLatencySeconds) {
        return outputLatencySeconds >= 0.060 && outputLatencySeconds <= 0.600
                ? outputLatencySeconds : DEFAULT_BLUETOOTH_SECONDS;
    }

    static Estimate measure(JamPcmSource click, JamPcmSource recording, double maximumSeconds) {
        // Envelope length in hops is limited by the shorter source and by maximumSeconds at 44100
        // Hz; below 2000 hops, about two seconds, an all-zero estimate comes back.
        int maximumFrames = (int) (Math.min(Math.min(click.frames(), recording.frames()),
                (long) (44100.0 * maximumSeconds)) / HOP);
        if (maximumFrames < 2000) return new Estimate(0, 0, 0);
        double[] first = envelope(click, maximumFrames);
        double[] second = envelope(recording, maximumFrames);
        double firstEnergy = 0, secondEnergy = 0;
        for (int i = 0; i < maximumFrames; i++) {
            firstEnergy += first[i] * first[i];
            secondEnergy += second[i] * second[i];
        }
        if (firstEnergy <= 1e-12 || secondEnergy <= 1e-12) return new Estimate(0, 0, 0);
        double norm = Math.sqrt(firstEnergy * secondEnergy);
        double[] scores = new double[MAX_LAG - MIN_LAG + 1];
        int bestOffset = 0, count = 0;
        double best = -1, sum = 0;
        // Lags run from -40 to 400 hops. The loop bounds keep both i and i + lag inside the
        // envelopes, and dividing by the root of both energies keeps each score within -1..1.
        for (int lag = MIN_LAG; lag <= MAX_LAG; lag++) {
            double dot = 0;
            for (int i = Math.max(0, -lag); i < Math.min(maximumFrames, maximumFrames - lag); i++) {
                dot += first[i] * second[i + lag];
            }
            double score = dot / norm;
            scores[lag - MIN_LAG] = score;
            if (score > best) {
                best = score;
                bestOffset = lag;
            }
            sum += Math.abs(score);
            count++;
        }
        double average = sum / Math.max(1, count);
        // A hop of 44 samples is close to one millisecond at 44100 Hz, so the lag in hops divided
        // by 1000 is read as seconds.
        return new Estimate(bestOffset / 1000.0, best, average > 0 ? best / average : 0);
    }

    private static double[] envelope(JamPcmSource source, int maximumFrames) {
        double[] result = new double[maximumFrames];
        float[] block = new float[HOP];
        for (int frame = 0; frame < maximumFrames; frame++) {
            source.read(frame * (long) HOP, block, 0, HOP);
            double sum = 0;
            for (float sample : block) sum += Math.abs(sample);
            result[frame] = sum / HOP;
        }
        // Subtracting the long average from the short one keeps quick rises in level and removes
        // slow drift in loudness.
        double[] fast = movingAverage(result, 5);
        double[] slow = movingAverage(fast, 100);
        double[] highPass = new double[maximumFrames];
        for (int i = 0; i < maximumFrames; i++) highPass[i] = fast[i] - slow[i];
        return highPass;
    }

    /**
     * Averages up to radius/2 entries on each side, cut off at the array ends: radius 5 averages 5
     * entries in the middle but only 3 at index 0. Prefix sums make each output cost constant
     * time.
     */
    private static double[] movingAverage(double[] source, int radius) {
        int count = source.length;
        double[] prefix = new double[count + 1];
        for (int i = 0; i < count; i++) prefix[i + 1] = prefix[i] + source[i];
        double[] result = new double[count];
        int halfWindow = radius / 2;
        for (int i = 0; i < count; i++) {
            int minimum = Math.max(0, i - halfWindow);
            int maximum = Math.min(count, i + halfWindow + 1);
            result[i] = (prefix[maximum] - prefix[minimum]) / (maximum - minimum);
        }
        return result;
    }
}
