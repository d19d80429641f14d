/*
 * Reports the times, in seconds, at which the loudness of a PCM stream jumps. Each sample is
 * pushed to the detector. At each frame end, the RMS of the last hop of samples is compared with a
 * smoothed running energy. An onset is reported when it beats both a floor and 1.7 times that
 * average, and when it comes at least 0.160 s after the last one.
 */
package com.garretro.takeandjam;

/**
 * Real-time onset feature for input PCM.
 */
final class JamOnsetDetector {
    static final double HOP_SECONDS = 0.040;
    static final double FIRST_FRAME_SECONDS = 0.192;

    interface Listener {
        void onset(double seconds);
    }
    private final int rate;
    private final int hop;
    private final Listener listener;
    private double sumSquares, previousEnergy, lastOnset = -10;
    private long total, nextEnd;
    private int inHop;
    private boolean started;

    JamOnsetDetector(int rate, Listener listener) {
        this.rate = rate;
        hop = (int) Math.ceil(rate * HOP_SECONDS);
        this.listener = listener;
        reset();
    }

    void reset() {
        total = 0;
        // At 48000 Hz the first frame ends at sample 9216 and the hop is 1920.
        nextEnd = (long) Math.ceil(rate * FIRST_FRAME_SECONDS);
        sumSquares = inHop = 0;
        previousEnergy = 0;
        lastOnset = -10;
        started = true;
    }

    void feed(short[] pcm, int offset, int count) {
        // Short samples are scaled by 32768 so that they fall roughly within -1 to 1.
        for (int i = 0; i < count; i++) push(pcm[offset + i] / 32768.0);
    }

    void feed(float[] pcm, int offset, int count) {
        for (int i = 0; i < count; i++) push(pcm[offset + i]);
    }

    private void push(double sample) {
        total++;
        // Only the hop samples just before nextEnd are summed, so the earlier samples of the first
        // frame are skipped.
        if (total > nextEnd - hop) {
            sumSquares += sample * sample;
            inHop++;
        }
        if (total != nextEnd) return;
        double rms = Math.sqrt(sumSquares / hop);
        double seconds = (double) total / rate;
        if (rms > Math.max(0.008, previousEnergy * 1.7)
                && seconds - lastOnset > 0.160) {
            lastOnset = seconds;
            listener.onset(seconds);
        }
        // Exponential smoothing gives the new frame a weight of 0.2.
        previousEnergy = previousEnergy * 0.8 + rms * 0.2;
        sumSquares = 0;
        inHop = 0;
        nextEnd += hop;
    }
}
