/*
 * Follows tempo from onset times and turns it into a playback rate that eases toward it. Each
 * onset folds the gap since the previous onset to a half, whole or double beat and keeps the last
 * five tempo estimates. Once at least three agree within 12% of their median, it nudges targetBpm,
 * sets a phase correction and marks the follower locked. Repeated advance calls move rate toward
 * targetBpm / initialBpm plus that correction at a limited speed, and drop the lock when onsets
 * stop.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class JamTempoFollower {
    final double initialBpm;
    private double targetBpm;
    private double rate = 1;
    private Double previous;
    private final List<Double> intervals = new ArrayList<>();
    private double phaseRate;
    private boolean locked;

    JamTempoFollower(double initialBpm) {
        this.initialBpm = initialBpm;
        targetBpm = initialBpm;
    }

    double targetBpm() { return targetBpm; }
    double rate() { return rate; }
    boolean locked() { return locked; }

    void resetEvidence() {
        previous = null;
        intervals.clear();
        locked = false;
        phaseRate = 0;
    }

    void onset(double timeSeconds, double beatError) {
        if (!Double.isFinite(timeSeconds) || !Double.isFinite(beatError)) return;
        Double last = previous;
        // The reference moves even when the timestamp does not increase, so the next gap is
        // measured from this onset.
        previous = timeSeconds;
        if (last == null || timeSeconds <= last) return;
        double interval = timeSeconds - last;
        if (interval < 0.12 || interval > 2.5) {
            resetEvidence();
            previous = timeSeconds;
            return;
        }

        // Pick the half, whole or double beat closest to the current tempo.
        double expected = 60 / targetBpm;
        double bestError = Double.MAX_VALUE;
        double bestFactor = 0.5;
        // Example at 120 BPM, where the expected beat is 0.5 s: a 1.0 s gap gives candidates of
        // 2.0, 1.0 and 0.5 s, so factor 2 wins and the estimate is 120 BPM.
        for (double factor : new double[]{0.5, 1, 2}) {
            double candidate = interval / factor;
            double error = Math.abs(candidate - expected);
            if (error < bestError) {
                bestError = error;
                bestFactor = factor;
            }
        }
        double beatInterval = interval / bestFactor;
        double candidateBpm = 60 / beatInterval;
        if (Math.abs(candidateBpm - targetBpm) / targetBpm >= 0.25) {
            intervals.clear();
            locked = false;
            return;
        }

        intervals.add(candidateBpm);
        if (intervals.size() > 5) intervals.remove(0);
        if (intervals.size() < 3) return;
        double[] sorted = intervals.stream().mapToDouble(Double::doubleValue).toArray();
        Arrays.sort(sorted);
        double median = sorted[sorted.length / 2];
        for (double value : intervals) {
            if (Math.abs(value - median) / median >= 0.12) {
                locked = false;
                return;
            }
        }
        targetBpm = Math.max(30, Math.min(300, targetBpm * 0.75 + median * 0.25));
        double phase = beatError / 6;
        // Rounds beatError to the nearest multiple of 6, so phaseBeats lies in [-3, 3]; for
        // example, a beatError of 7 gives phaseBeats 1 and a phaseRate of about -0.0067.
        double nearestBar = Math.signum(phase) * Math.floor(Math.abs(phase) + 0.5) * 6;
        double phaseBeats = beatError - nearestBar;
        phaseRate = Math.max(-0.025, Math.min(0.025, -phaseBeats / 12 * 0.08));
        locked = true;
    }

    void advance(double elapsed, double systemTimeSeconds) {
        if (!Double.isFinite(elapsed) || elapsed <= 0) return;
        // If no onset has arrived for more than two beat periods, measured on the same clock as
        // the onset times, the phase correction and the lock are dropped.
        if (previous != null && systemTimeSeconds - previous > 120 / targetBpm) {
            phaseRate = 0;
            locked = false;
        }
        double baseline = Math.max(0.5, Math.min(2, targetBpm / initialBpm + phaseRate));
        // Slew-limit the rate change.
        double maxDelta = Math.min(elapsed, 0.1) * 0.04;
        rate += Math.max(-maxDelta, Math.min(maxDelta, baseline - rate));
    }
}
