/*
 * Turns a vocal take and its backing track, recorded sample for sample together, into one analysis
 * frame per 10 ms slot, each with loudness, a silence flag, an onset flag and up to four pitch
 * guesses from each signal. Both signals are checked, measured as RMS per slot and decimated by
 * four. Candidate search then runs in parallel over chunks of slots, each task writing only its
 * own slots of a shared array. A sequential pass afterwards detects onsets and builds the frames,
 * so every candidate list exists before any frame is made.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class VocalAcousticEvidence {
    private VocalAcousticEvidence() {}

    /**
     * Rejects the input with a user-facing failure when the lengths differ, are empty, exceed 90 ×
     * 88,200 samples or contain NaN or infinity. Frame i is stamped i × 0.01 s, which with
     * 441-sample slots means the code treats input as 44,100 samples per second.
     */
    static List<VocalScoreDecoder.Frame> extract(
            float[] vocal, float[] backing, VocalDsp.Guard guard
    ) throws Exception {
        if (vocal.length == 0 || vocal.length != backing.length
                || vocal.length > 90 * 88_200) {
            throw new VocalPattern.Failure("乐句数据无效，请重新录制。");
        }
        for (int i = 0; i < vocal.length; i++) {
            if (Float.isNaN(vocal[i]) || Float.isInfinite(vocal[i])
                    || Float.isNaN(backing[i]) || Float.isInfinite(backing[i])) {
                throw new VocalPattern.Failure("乐句数据无效，请重新录制。");
            }
        }
        final int slot = 441;
        double[] levels = levels(vocal, slot);
        double[] accompanimentLevels = levels(backing, slot);
        double[] sorted = levels.clone();
        Arrays.sort(sorted);
        // Takes the 90th-percentile slot level: with 100 slots the index is min(99, 90) = 90, and
        // the min keeps a single slot in range.
        double percentileLevel = sorted[Math.min(sorted.length - 1, (int) (sorted.length * 0.9))];
        // Silence is relative to the take: a 90th-percentile level of 0.2 gives a threshold of
        // 0.005, and the 0.00001 floor keeps a near-silent take from treating noise as voice.
        double threshold = Math.max(0.00001, percentileLevel * 0.025);
        // Both signals are decimated to a quarter rate, 11,025 samples per second, the rate that
        // candidates() assumes for its lags and spectrum.
        double[] downSignal = downsample(vocal, guard);
        double[] backingSignal = downsample(backing, guard);
        List<VocalScoreDecoder.Pitch>[] candidates = newPitchLists(levels.length);
        // Uses between one and four threads, whatever the processor count.
        int workers = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
        ExecutorService executor = Executors.newFixedThreadPool(workers);
        try {
            ArrayList<Future<Void>> futures = new ArrayList<>();
            // Each task owns a disjoint range of 200 slots, so writes into the shared candidates
            // array never overlap.
            for (int begin = 0; begin < levels.length; begin += 200) {
                final int first = begin;
                final int end = Math.min(levels.length, begin + 200);
                futures.add(executor.submit(() -> {
                    // Lets a cancelled analysis stop between chunks; an exception thrown here
                    // surfaces through future.get below.
                    guard.check();
                    for (int frameIndex = first; frameIndex < end; frameIndex++) {
                        ArrayList<VocalScoreDecoder.Pitch> frameCandidates = new ArrayList<>();
                        if (levels[frameIndex] > threshold) {
                            // Centre of the 10 ms slot in the downsampled signal
                            int center = (int) ((frameIndex + 0.5) * 110.25);
                            // Vocal guesses are tagged source 0.
                            frameCandidates.addAll(candidates(downSignal, center, 0));
                            // Backing pitches are sought only when the accompaniment is at least a
                            // quarter of the silence threshold, and are tagged source 1.
                            if (accompanimentLevels[frameIndex] > threshold * 0.25) {
                                frameCandidates.addAll(candidates(backingSignal, center, 1));
                            }
                        }
                        // Silent slots still get an empty list, so no element of the array is left
                        // null.
                        candidates[frameIndex] = frameCandidates;
                    }
                    return null;
                }));
            }
            // Waits for the chunks in submission order and rethrows the first failure's own
            // exception rather than the ExecutionException wrapper.
            for (Future<Void> future : futures) {
                try { future.get(); }
                catch (ExecutionException exception) {
                    Throwable cause = exception.getCause();
                    if (cause instanceof Exception)
                        throw (Exception) cause;
                    throw new RuntimeException(cause);
                }
            }
        } finally {
            // In the finally block, so the pool is released on success and on failure, and tasks
            // still running are interrupted.
            executor.shutdownNow();
        }
        ArrayList<VocalScoreDecoder.Frame> frames =
                new ArrayList<>(levels.length);
        // Starting at -100 lets an onset be found as early as slot 3, while later onsets must be
        // at least 9 slots, 90 ms, apart.
        int previousOnset = -100;
        for (int i = 0; i < levels.length; i++) {
            boolean silent = levels[i] <= threshold;
            double onset = 0;
            // Onset: the next three slots clearly louder than the previous three
            if (i >= 3 && i + 2 < levels.length
                    && i - previousOnset >= 9 && !silent) {
                double before = Double.NEGATIVE_INFINITY;
                for (int j = i - 3; j < i; j++)
                    before = Math.max(before, levels[j]);
                double after = Double.POSITIVE_INFINITY;
                for (int j = i; j <= i + 2; j++)
                    after = Math.min(after, levels[j]);
                // The weakest of the next three slots must beat both twice the threshold and 1.9
                // times the loudest of the previous three: with before = 0.01 and threshold =
                // 0.005 it must exceed 0.019.
                if (after > Math.max(2 * threshold, before * 1.9)) {
                    onset = 1;
                    previousOnset = i;
                }
            }
            frames.add(new VocalScoreDecoder.Frame(
                    i * 0.01, levels[i], silent, onset, candidates[i]));
        }
        return frames;
    }

    @SuppressWarnings("unchecked")
    private static List<VocalScoreDecoder.Pitch>[] newPitchLists(int length) {
        return new List[length];
    }

    /**
     * Computes RMS per block of slot samples; the last block may be partial and is averaged over
     * its real length, so 1,000 samples at 441 per slot give three levels, the last from 118
     * samples.
     */
    private static double[] levels(float[] signal, int slot) {
        double[] result = new double[
                (signal.length + slot - 1) / slot];
        for (int frame = 0; frame < result.length; frame++) {
            int start = frame * slot;
            int end = Math.min(signal.length, start + slot);
            double sum = 0.0;
            for (int i = start; i < end; i++) sum += (double) signal[i] * signal[i];
            result[frame] = Math.sqrt(sum / (end - start));
        }
        return result;
    }

    // Windowed-sinc low-pass filter followed by decimation by four
    static double[] downsample(float[] signal, VocalDsp.Guard guard)
            throws Exception {
        final int factor = 4;
        final int zeros = 16;
        // 33 taps, 16 on each side of the centre.
        double[] filter = new double[2 * zeros + 1];
        double sum = 0.0;
        for (int i = -zeros; i <= zeros; i++) {
            // An ideal low-pass cut at 0.1 cycles per input sample, below the Nyquist limit of the
            // quartered rate; 0.2 is the limit of the expression at i = 0.
            double sinc = i == 0 ? 0.2
                    : Math.sin(Math.PI * 0.2 * i) / (Math.PI * i);
            // A Hamming window spanning the 33 taps, which tapers the truncated sinc.
            double window = 0.54 + 0.46 * Math.cos(Math.PI * i / zeros);
            filter[i + zeros] = sinc * window;
            sum += filter[i + zeros];
        }
        // Normalising the taps to sum to one gives the filter unity gain for a constant signal.
        for (int i = 0; i < filter.length; i++) filter[i] /= sum;
        double[] result = new double[(signal.length + factor - 1) / factor];
        for (int out = 0; out < result.length; out++) {
            // Checks for cancellation every 4,410 output samples.
            if (out % 4410 == 0) guard.check();
            int center = out * factor;
            double value = 0.0;
            for (int tap = 0; tap < filter.length; tap++) {
                // Samples outside the signal count as zero, so the first and last outputs are
                // attenuated rather than reading out of bounds.
                int index = center + tap - zeros;
                if (index >= 0 && index < signal.length)
                    value += signal[index] * filter[tap];
            }
            result[out] = value;
        }
        return result;
    }

    /**
     * Finds pitch candidates for a 768-sample window centred on start in an 11,025 Hz signal,
     * returning MIDI pitches with a strength in [0, 1]. A lag is kept only if it is a strong
     * autocorrelation peak and the spectral peaks form a harmonic series on it. Returns at most
     * four, strongest first, or an empty list for a quiet or unpitched window.
     */
    static List<VocalScoreDecoder.Pitch> candidates(
            double[] signal, int start, int source
    ) {
        final int length = 768;
        final int minLag = 6;
        final int maxLag = 221;
        final double referenceRate = 11_025.0;
        double[] frame = new double[length];
        // Samples before or after the signal stay zero.
        for (int i = 0; i < length; i++) {
            int sample = start + i - length / 2;
            if (sample >= 0 && sample < signal.length)
                frame[i] = signal[sample];
        }
        double mean = 0.0;
        for (double value : frame) mean += value;
        mean /= length;
        // Removes DC so a constant offset cannot inflate the correlation.
        for (int i = 0; i < frame.length; i++)
            frame[i] -= mean;
        double[] prefix = new double[length + 1];
        for (int i = 0; i < length; i++)
            prefix[i + 1] = prefix[i] + frame[i] * frame[i];
        // prefix[k] holds the energy of the first k samples; the negated comparison also returns
        // empty when the energy is NaN.
        if (!(prefix[length] > 1e-10))
            return Collections.emptyList();

        // Normalized autocorrelation per lag
        double[] correlation = new double[maxLag + 1];
        // Lags 6 to 221 cover about 1,837 Hz down to about 49.9 Hz at 11,025 Hz.
        for (int lag = minLag; lag <= maxLag; lag++) {
            int count = length - lag;
            double value = 0.0;
            for (int i = 0; i < count; i++)
                value += frame[i] * frame[i + lag];
            // The energies of the two overlapping segments, frame[0, count) and frame[lag,
            // length), taken from the prefix sums. Twice their cross product divided by this sum
            // stays within [-1, 1].
            double denominator = prefix[count] + prefix[length]
                    - prefix[lag];
            correlation[lag] = (2 * value) / Math.max(1e-20, denominator);
        }
        ArrayList<Integer> lags = new ArrayList<>();
        double strongest = Double.NEGATIVE_INFINITY;
        // Local maxima must beat the left neighbour strictly and at least tie the right, so a flat
        // top is counted once.
        for (int lag = minLag + 1; lag <= maxLag - 1; lag++) {
            if (correlation[lag] > correlation[lag - 1]
                    && correlation[lag] >= correlation[lag + 1]) {
                lags.add(lag);
                strongest = Math.max(strongest, correlation[lag]);
            }
        }
        if (lags.isEmpty() || strongest < 0.60)
            return Collections.emptyList();

        // Picks the shortest lag, the highest frequency, within 10% of the strongest peak and at
        // least 0.60; it is the reference point for the long-lag penalty.
        int selected = -1;
        for (int lag : lags) {
            if (correlation[lag] >= Math.max(
                    0.60, strongest * 0.90)) {
                selected = lag;
                break;
            }
        }
        if (selected < 0)
            return Collections.emptyList();

        VocalDsp.PitchSpectrum spectrum =
                new VocalDsp.PitchSpectrum(frame, referenceRate);
        List<VocalDsp.Peak> spectralPeaks =
                spectrum.peaks(40.0, 4800.0);
        double maximumPower = 0.0;
        for (VocalDsp.Peak peak : spectralPeaks)
            maximumPower = Math.max(maximumPower, peak.power);
        ArrayList<VocalDsp.Peak> usefulPeaks = new ArrayList<>();
        double usefulPower = 0.0;
        for (VocalDsp.Peak peak : spectralPeaks) {
            // Peaks below 0.25% of the loudest are ignored, both for matching and in the total
            // power used by the ratio.
            if (peak.power >= maximumPower * 0.0025) {
                usefulPeaks.add(peak);
                usefulPower += peak.power;
            }
        }
        ArrayList<VocalScoreDecoder.Pitch> result = new ArrayList<>();
        for (int lag : lags) {
            // A looser cut than the selection step, so octave-related lags can also be offered as
            // candidates.
            if (correlation[lag] < Math.max(0.55, strongest * 0.82))
                continue;
            // Parabolic interpolation of the correlation peak
            double refinement = 0.0;
            double curve = correlation[lag - 1] - 2.0 * correlation[lag]
                    + correlation[lag + 1];
            if (Math.abs(curve) > 1e-12) {
                // The vertex offset of a parabola through the three correlations, clamped to half
                // a lag either way.
                refinement = Math.max(-0.5, Math.min(0.5,
                        0.5 * (correlation[lag - 1]
                                - correlation[lag + 1]) / curve));
            }
            double candidateLag = lag + refinement;
            double frequency = referenceRate / candidateLag;
            // Spectral peaks must form a harmonic series of this frequency
            int combGcd = 0;
            double matchedPower = 0.0;
            Double fundamental = null;
            for (VocalDsp.Peak peak : usefulPeaks) {
                // Rounds each peak to its nearest harmonic number and accepts it only if that
                // number is between 1 and 20 and the peak lies within 55 cents of it.
                int harmonic = (int) Math.floor(
                        peak.frequency / frequency + 0.5);
                if (harmonic < 1 || harmonic > 20)
                    continue;
                double expected = harmonic * frequency;
                double cents = Math.abs(1200.0 * Math.log(
                        peak.frequency / expected) / Math.log(2.0));
                if (cents >= 55.0)
                    continue;
                matchedPower += peak.power;
                // A gcd other than 1 means only every n-th harmonic matched, for example just even
                // ones, so the candidate is a subharmonic of the real pitch and is dropped. With
                // no matches, combGcd stays 0 and the candidate is dropped too.
                combGcd = VocalDsp.gcd(combGcd, harmonic);
                if (harmonic == 1 && fundamental == null)
                    fundamental = peak.frequency;
            }
            double harmonicRatio =
                    matchedPower / Math.max(usefulPower, 1e-20);
            if (combGcd != 1 || harmonicRatio < 0.65)
                continue;
            // A matched first-harmonic peak replaces the lag-based frequency, because its estimate
            // is finer.
            if (fundamental != null)
                frequency = fundamental;
            // Costs 0.025 per octave beyond the selected lag: twice the selected lag loses 0.025,
            // and shorter lags lose nothing.
            double longLagPenalty = Math.max(0.0,
                    Math.log((double) lag / selected) / Math.log(2.0)) * 0.025;
            double strength = 0.55 * correlation[lag]
                    + 0.45 * harmonicRatio
                    - longLagPenalty;
            // Converts to MIDI with A4 = 440 Hz = 69: a lag of exactly 50 gives 220.5 Hz, about
            // 57.04.
            result.add(new VocalScoreDecoder.Pitch(
                    69 + 12 * Math.log(frequency / 440.0)
                            / Math.log(2.0),
                    Math.max(0.0, Math.min(1.0, strength)), source));
        }
        // Sorts the strongest first, then truncates to four.
        result.sort((left, right) -> Double.compare(
                right.strength, left.strength));
        if (result.size() > 4)
            return new ArrayList<>(result.subList(0, 4));
        return result;
    }
}
