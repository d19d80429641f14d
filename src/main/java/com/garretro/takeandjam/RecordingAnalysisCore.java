/*
 * Estimates tempo, beat times, a pitch-class chroma and a musical key from recorded audio.
 * OnsetStream takes samples one at a time and records an onset-strength value every hop; beats
 * turns that curve into an Estimate through local normalisation, windowed autocorrelation, a
 * period choice and a dynamic program. HarmonicStream computes a chroma of each quarter-second
 * frame through chroma, and key weights those frames over a time range before keyOf matches the
 * sum against the major and minor profiles. The note dictionary and its norms are built once in a
 * static initialiser and only read by chroma afterwards. Both streams must be fed samples before
 * estimate or key is asked for, since they read only what has been accumulated.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Recording analysis: beat tracking, chroma and key estimation.
 */
final class RecordingAnalysisCore {
    /**
     * Indexed by pitch class with C at 0, the same numbering chroma produces and keyOf returns as
     * tonic.
     */
    static final String[] NAMES = {"C", "C\u266f", "D", "E\u266d", "E", "F", "F\u266f", "G",
                                   "A\u266d", "A", "B\u266d", "B"};

    /**
     * bpm comes from a trimmed mean of beat gaps, support is the share of beats with normalised
     * strength of at least 0.5, and beats holds times in milliseconds below epochMs.
     */
    static final class Rhythm { double bpm; double support; double[] beats; }

    /**
     * periodicity is the median of the per-window correlations that reach 0.12;
     * reliableWindowFraction is how many windows reach it, divided by all windows started.
     */
    static final class Estimate {
        Rhythm rhythm; double periodicity; double reliableWindowFraction;
    }

    /**
     * tonic is 0..11 into NAMES; score is the Pearson correlation of the winning profile.
     */
    static final class Key {
        int tonic; boolean minor; double score;
        String spelling() { return NAMES[tonic]; }
    }

    /**
     * One autocorrelation window: center is a frame index into the strength curve, energy is the
     * mean squared centred strength, and correlations is indexed by lag with slot 0 left at zero.
     */
    private static final class Win {
        int center; double energy; double[] correlations;
    }

    /**
     * Streaming onset-strength curve: feed samples incrementally; every hop
     * (10 ms) a Hann-windowed frame is reduced to 48 mel bands and the
     * log-compressed positive flux against the neighbouring bands of the
     * previous frame is recorded.
     */
    static final class OnsetStream {
        /**
         * FFT frame length in samples, always a power of two from 512 to 16384.
         */
        final int size;
        final int hop;
        final double rate;
        private final int logSize;
        private final double[] window;
        /**
         * Circular buffer of the last size samples, written at total % size.
         */
        private final double[] ring;
        /**
         * Maps each bin below Nyquist to one of 48 mel-spaced bands, or to -1 for bins under 30 Hz
         * or above the analysed maximum.
         */
        private final int[] bandForBin;
        /**
         * Log-compressed band values of the previous frame; all zero before the first frame.
         */
        private final double[] previous = new double[48];
        /**
         * Grows by doubling in push; only the first count entries are meaningful.
         */
        private double[] strengths = new double[1024];

        /**
         * Samples ever added; also the write position into ring modulo size.
         */
        private int total;
        private int sinceHop;
        private int count;

        OnsetStream(double sampleRate) {
            rate = sampleRate;
            // Window of about 46 ms, rounded to a power of two between 512 and 16384.
            logSize = Math.min(14, Math.max(9,
                (int) VocalScoreDecoder.round(Math.log(0.046 * sampleRate) / Math.log(2.0))));
            size = 1 << logSize;
            // At 44100 Hz the hop is 441 samples; the cast truncates, so hopMs reports the real
            // hop rather than exactly 10 ms.
            hop = Math.max(1, (int) (sampleRate * 0.010));
            window = new double[size];
            for (int index = 0; index < size; ++index) {
                // The size - 1 denominator makes both ends of the window zero.
                window[index] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * index / (size - 1));
            }
            ring = new double[size];
            double maximumHz = Math.min(8000.0, sampleRate / 2.0);
            // Band index is log1p(hz/700) divided by this top value, times 48, capped at 47 so the
            // maximum frequency falls in the last band instead of a 49th.
            double bandTop = Math.log1p(maximumHz / 700.0);
            bandForBin = new int[size / 2];
            for (int bin = 0; bin < size / 2; ++bin) {
                // Bin spacing is rate/size, e.g. 44100/2048 ≈ 21.5 Hz, so bin 1 lies below 30 Hz
                // and is excluded.
                double hz = bin * sampleRate / size;
                bandForBin[bin] = hz < 30 || hz > maximumHz
                    ? -1 : Math.min(47, (int) (Math.log1p(hz / 700.0) / bandTop * 48));
            }
        }

        double hopMs() { return hop / rate * 1000.0; }

        /** Time offset in milliseconds of each strength frame: one hop minus half a window. */
        double offsetMs() { return (hop - size / 2.0) / rate * 1000.0; }

        /**
         * A strength value is produced once hop samples have arrived since the last one, so the
         * first arrives after hop samples while the frame is still mostly zero padding.
         */
        void add(float sample) {
            ring[total % size] = sample;
            ++total;
            if (++sinceHop < hop) return;
            sinceHop = 0;
            push(strength());
        }

        void add(float[] samples, int length) {
            for (int index = 0; index < length; ++index) add(samples[index]);
        }

        private void push(double strength) {
            // Doubling keeps appends amortised constant time from the initial 1024 frames.
            if (count == strengths.length) strengths = Arrays.copyOf(strengths, count * 2);
            strengths[count++] = strength;
        }

        /**
         * Uses the most recent min(size, total) samples, right-aligned with zeros in front and
         * windowed by the matching tail of the Hann window; e.g. after 441 samples with size 2048
         * only window positions 1607..2047 are used.
         */
        private double strength() {
            int length = Math.min(size, total);
            double[] frame = new double[size];
            int offset = size - length;
            for (int index = 0; index < length; ++index) {
                frame[offset + index] =
                    ring[(total - length + index) % size] * window[offset + index];
            }
            double[] power = VocalDsp.realPowers(frame, size);
            double[] bands = new double[48];
            // Starting at 1 leaves the DC bin out; the 4/size² factor scales FFT power toward
            // squared amplitude.
            for (int index = 1; index < power.length; ++index) {
                int band = bandForBin[index];
                if (band >= 0) bands[band] += power[index] * 4.0 / ((double) size * size);
            }
            double value = 0.0;
            for (int band = 0; band < 48; ++band) {
                // log1p keeps silent bands at 0 and compresses loud ones, so flux tracks relative
                // rather than absolute change.
                double current = Math.log1p(bands[band] * 100000.0);
                double maxPrevious = 0.0;
                // Comparing against the largest of the previous frame's same and adjacent bands
                // means energy that merely shifts by one band does not count as an onset.
                for (int c = Math.max(0, band - 1); c <= Math.min(47, band + 1); ++c) {
                    maxPrevious = Math.max(maxPrevious, previous[c]);
                }
                value += Math.max(0.0, current - maxPrevious);
                // Storing the compressed value here is what the copy into previous relies on.
                bands[band] = current;
            }
            System.arraycopy(bands, 0, previous, 0, 48);
            // Mean positive flux per band, so the value is never negative.
            return value / 48.0;
        }

        /**
         * Returns a copy trimmed to count, detached from the internal buffer that keeps growing.
         */
        double[] strengths() { return Arrays.copyOf(strengths, count); }

        Estimate estimate(double epochMs, VocalDsp.Guard guard) throws Exception {
            return beats(strengths(), hopMs(), offsetMs(), epochMs, guard);
        }
    }

    /**
     * Parabolic interpolation through the peak and its two neighbours; peak must have a neighbour
     * on each side. Example: left 0.2, center 0.5, right 0.4 gives curvature -0.4 and fraction
     * 0.5*(-0.2)/(-0.4) = 0.25, so peak + 0.25; a non-concave triple returns the integer peak.
     */
    private static double refine(double[] values, int peak) {
        double left = values[peak - 1], center = values[peak], right = values[peak + 1];
        double curvature = left - 2.0 * center + right;
        double fraction = curvature < -1e-9
            ? Math.max(-0.5, Math.min(0.5, 0.5 * (left - right) / curvature)) : 0.0;
        return peak + fraction;
    }

    /**
     * Beat tracker on an onset-strength curve: local-mean normalisation, then
     * windowed autocorrelation with a tempo prior and a subharmonic check to
     * pick the period, and a dynamic program that follows the local period
     * through the onsets.
     */
    static Estimate beats(double[] rawStrength, double hopMs, double offsetMs, double epochMs,
                          VocalDsp.Guard guard) throws Exception {
        // Null for a non-positive or NaN hop or epoch, or fewer than 300 frames, which is 3 s at a
        // 10 ms hop.
        if (!(hopMs > 0) || !(epochMs > 0) || rawStrength.length < 300) return null;
        for (double value : rawStrength) {
            if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) return null;
        }
        int length = rawStrength.length;
        // Prefix sums give each local mean in constant time.
        double[] cumulative = new double[length + 1];
        for (int index = 0; index < length; ++index) {
            cumulative[index + 1] = cumulative[index] + rawStrength[index];
        }
        // Half-width of 500 ms, e.g. 50 frames at 10 ms, so the mean spans about one second.
        int half = Math.max(1, (int) (500.0 / hopMs));
        double[] strength = new double[length];
        for (int position = 0; position < length; ++position) {
            int begin = Math.max(0, position - half);
            int end = Math.min(length, position + half + 1);
            double mean = (cumulative[end] - cumulative[begin]) / (end - begin);
            // Excess over half the local mean, relative to that mean and capped at 5; e.g. raw 3
            // with mean 1 gives 2.5. Frames whose local mean is at most 1e-5 become 0.
            strength[position] = mean > 1e-5
                ? Math.min(5, Math.max(0, rawStrength[position] - 0.5 * mean) / mean) : 0.0;
        }

        // Require at least 8 prominent peaks spanning 3 seconds or more.
        int peaks = 0, first = -1, last = -1;
        // A peak exceeds 1, meaning raw strength above 1.5 times the local mean; with >= on the
        // left and > on the right a flat top counts once, at its last frame.
        for (int position = 1; position < length - 1; ++position) {
            if (strength[position] > 1.0
                && strength[position] >= strength[position - 1]
                && strength[position] > strength[position + 1]) {
                ++peaks;
                if (first < 0) first = position;
                last = position;
            }
        }
        if (peaks < 8 || (last - first) * hopMs < 3000.0) return null;

        // Periods from 272 ms to 1500 ms, about 220 to 40 BPM, i.e. lags 27..150 at 10 ms;
        // correlations reach twice the maximum so score can read lag * 2.
        int minimumLag = Math.max(2, (int) (272.0 / hopMs)), maximumLag = (int) (1500.0 / hopMs);
        int correlationLag = maximumLag * 2;
        // At 10 ms: max(900, 1600) = 1600 frames per window with a 800-frame hop, so windows
        // overlap by half.
        int window = Math.max(maximumLag * 6, (int) (16000.0 / hopMs)), hop = Math.max(1, window / 2);
        ArrayList<Win> windows = new ArrayList<>();
        int starts = 0;
        for (int begin = 0; begin < length; begin += hop) {
            guard.check();
            int end = Math.min(length, begin + window), span = end - begin;
            // Short tail windows are skipped without counting in starts, while low-energy windows
            // below are counted and so lower the reliable fraction.
            if (span < maximumLag * 3) continue;
            ++starts;
            double mean = 0;
            for (int index = begin; index < end; ++index) mean += strength[index];
            mean /= span;
            double[] centered = new double[span];
            double energy = 0;
            for (int index = 0; index < span; ++index) {
                centered[index] = strength[begin + index] - mean;
                energy += centered[index] * centered[index];
            }
            if (energy <= 1.0) continue;
            double[] correlations = new double[correlationLag + 1];
            for (int lag = 1; lag <= correlationLag; ++lag) {
                double cross = 0, beginEnergy = 0, lagEnergy = 0;
                for (int index = lag; index < span; ++index) {
                    double now = centered[index], before = centered[index - lag];
                    cross += now * before;
                    beginEnergy += now * now;
                    lagEnergy += before * before;
                }
                // Normalised over the overlapping part with negatives clipped, so each correlation
                // lies in [0, 1].
                correlations[lag] = Math.max(0.0, cross / Math.max(1e-12, Math.sqrt(beginEnergy * lagEnergy)));
            }
            Win item = new Win();
            item.center = (begin + end) / 2;
            item.correlations = correlations;
            item.energy = energy / span;
            windows.add(item);
        }
        if (windows.isEmpty()) return null;
        double[] main = new double[correlationLag + 1];
        double total = 0;
        for (Win item : windows) {
            // Capping the weight at 1 stops a few loud windows from dominating the averaged curve.
            double weight = Math.min(1.0, item.energy);
            for (int lag = 1; lag <= correlationLag; ++lag) main[lag] += item.correlations[lag] * weight;
            total += weight;
        }
        for (int lag = 0; lag <= correlationLag; ++lag) main[lag] /= Math.max(1e-12, total);

        // Strict comparison keeps the smaller lag on ties.
        int best = minimumLag;
        for (int lag = minimumLag + 1; lag <= maximumLag; ++lag) {
            if (score(main, lag, hopMs) > score(main, best, hopMs)) best = lag;
        }
        // Repeatedly tries half the period, accepting it when its raw correlation keeps 75% of the
        // current one. Example at 10 ms: best 100 with main 0.6; halfLag 50 searches 49..51, and
        // 51 at 0.5 ≥ 0.45 is taken; then 25 is below the minimum lag 27 and the loop ends.
        while (best / 2 >= minimumLag) {
            int halfLag = best / 2;
            int leftmost = Math.max(minimumLag, halfLag - 1), bestHalf = leftmost;
            int rightmost = Math.min(maximumLag, halfLag + 1);
            for (int lag = leftmost + 1; lag <= rightmost; ++lag) {
                if (score(main, lag, hopMs) > score(main, bestHalf, hopMs)) bestHalf = lag;
            }
            if (main[bestHalf] >= main[best] * 0.75) best = bestHalf;
            else break;
        }
        double bestLag = best;
        // A ±15% band around the chosen lag; bestLag within range guarantees narrowLow ≤
        // narrowHigh.
        int narrowLow = Math.max(minimumLag, (int) (bestLag * 0.85));
        int narrowHigh = Math.min(maximumLag, (int) (bestLag * 1.15));
        double[] reliability = new double[windows.size()];
        for (int item = 0; item < windows.size(); ++item) {
            double value = Double.NEGATIVE_INFINITY;
            for (int lag = narrowLow; lag <= narrowHigh; ++lag) {
                value = Math.max(value, windows.get(item).correlations[lag]);
            }
            reliability[item] = value;
        }
        // Sorts reliability in place; it is not read in window order again.
        double[] sorted = reliability;
        Arrays.sort(sorted);
        ArrayList<Double> reliable = new ArrayList<>();
        for (double value : sorted) if (value >= 0.12) reliable.add(value);
        // The fraction divides by starts, so low-energy windows count against it; an empty
        // reliable list gives 0 and returns null, so the median lookup has at least one value.
        double reliableFraction = (double) reliable.size() / starts;
        if (reliableFraction < 0.4) return null;
        // Upper median for even counts; period is the refined fractional lag of the averaged
        // curve.
        double median = reliable.get(reliable.size() / 2), period = refine(main, best);
        double[][] windowLags = new double[windows.size()][];
        for (int item = 0; item < windows.size(); ++item) {
            Win candidate = windows.get(item);
            int bestWindowLag = narrowLow;
            double bestScore = Double.NEGATIVE_INFINITY;
            // Each window picks the lag in the band that maximises its correlation weighted by a
            // Gaussian in log-lag around period; 15% away, the weight is about exp(-8 * 0.14²) ≈
            // 0.85.
            for (int lag = narrowLow; lag <= narrowHigh; ++lag) {
                double distance = Math.log(lag / period);
                double promoted = candidate.correlations[lag] * Math.exp(-8.0 * distance * distance);
                if (promoted > bestScore) { bestScore = promoted; bestWindowLag = lag; }
            }
            double localPeak = candidate.correlations[bestWindowLag];
            // Pairs of centre frame and local period; a weak local peak falls back to the global
            // period.
            windowLags[item] = new double[] {
                candidate.center, localPeak >= 0.12 ? refine(candidate.correlations, bestWindowLag) : period
            };
        }
        double[] dynamicScore = new double[length];
        int[] previous = new int[length]; Arrays.fill(previous, -1);
        // Each frame scores its strength plus the best predecessor score minus a log-deviation
        // penalty from the local target period; penalty starts at 0, so a frame links back only to
        // a positive adjusted score, otherwise previous stays -1 and a new chain starts.
        for (int position = 0, item = 0; position < length; ++position) {
            if (position % 2048 == 0) guard.check();
            while (item + 1 < windowLags.length && windowLags[item + 1][0] < position) ++item;
            // Between window centres the target period is interpolated linearly; before the first
            // centre the clamp keeps the first window's value, after the last centre its value is
            // used unchanged.
            double targetLag = windowLags[item][1];
            if (item + 1 < windowLags.length) {
                double start = windowLags[item][0];
                double fraction = Math.max(0.0, Math.min(1.0, (position - start)
                    / (windowLags[item + 1][0] - start)));
                targetLag = windowLags[item][1] * (1.0 - fraction) + windowLags[item + 1][1] * fraction;
            }
            // Predecessors lie 0.7 to 1.3 periods back; e.g. target 50 allows sources 35..65
            // frames back, the far end costing 40 * log(1.3)² ≈ 2.75. Early frames get an empty
            // range.
            int begin = Math.max(0, position - (int) (1.3 * targetLag));
            int end = position - Math.max(1, (int) (0.7 * targetLag));
            double penalty = 0; int selected = -1;
            for (int source = begin; source <= end; ++source) {
                double distance = Math.log((position - source) / targetLag);
                double candidate = dynamicScore[source] - 40.0 * distance * distance;
                if (candidate > penalty) { penalty = candidate; selected = source; }
            }
            dynamicScore[position] = strength[position] + penalty;
            previous[position] = selected;
        }
        // Backtracking starts from the best score within the last two periods up to the final
        // peak, but not before the first peak.
        int cursor = Math.max(first, last - (int) (2.0 * period));
        for (int position = cursor + 1; position <= last; ++position) {
            if (dynamicScore[position] > dynamicScore[cursor]) cursor = position;
        }
        ArrayList<Integer> selected = new ArrayList<>();
        // Follows predecessor links until a chain start marked -1.
        while (cursor >= 0) { selected.add(cursor); cursor = previous[cursor]; }
        Collections.reverse(selected);
        while (!selected.isEmpty() && strength[selected.get(0)] < 0.5) selected.remove(0);
        while (!selected.isEmpty() && strength[selected.get(selected.size() - 1)] < 0.5) {
            selected.remove(selected.size() - 1);
        }
        // Snap each beat to the strongest raw onset within a tenth of a period.
        int snapRadius = Math.max(1, (int) (period * 0.1));
        for (int index = 0; index < selected.size(); ++index) {
            int beat = selected.get(index);
            int bestBeat = Math.max(0, beat - snapRadius);
            for (int candidate = bestBeat + 1;
                 candidate <= Math.min(length - 1, beat + snapRadius); ++candidate) {
                // Snapping uses raw strength, and ties keep the earliest frame.
                if (rawStrength[candidate] > rawStrength[bestBeat]) bestBeat = candidate;
            }
            selected.set(index, bestBeat);
        }
        int support = 0;
        // Support is measured after snapping, so a moved beat may no longer reach 0.5.
        for (int beat : selected) if (strength[beat] >= 0.5) ++support;
        double musicalSupport = (double) support / Math.max(1, selected.size());
        ArrayList<Double> beatTimes = new ArrayList<>();
        for (int beat : selected) {
            // Frame index to milliseconds, clamped at 0; beats at or after epochMs are dropped.
            double timestamp = Math.max(0.0, beat * hopMs + offsetMs);
            if (timestamp < epochMs) beatTimes.add(timestamp);
        }
        if (beatTimes.size() < 8 || musicalSupport < 0.5) return null;
        double[] gaps = new double[beatTimes.size() - 1];
        for (int index = 0; index + 1 < beatTimes.size(); ++index) {
            gaps[index] = beatTimes.get(index + 1) - beatTimes.get(index);
        }
        Arrays.sort(gaps);
        // Drops a tenth of the sorted gaps at each end; e.g. 20 gaps keep 16, and a mean of 500 ms
        // gives 120 BPM.
        int trimmed = gaps.length / 10; double sum = 0;
        for (int index = trimmed; index < gaps.length - trimmed; ++index) sum += gaps[index];
        Estimate result = new Estimate();
        result.rhythm = new Rhythm();
        result.rhythm.bpm = 60000.0 / (sum / (gaps.length - 2 * trimmed));
        result.rhythm.support = musicalSupport;
        result.rhythm.beats = new double[beatTimes.size()];
        for (int index = 0; index < beatTimes.size(); ++index) result.rhythm.beats[index] = beatTimes.get(index);
        result.periodicity = median; result.reliableWindowFraction = reliableFraction;
        return result;
    }

    /**
     * Correlation at the lag plus 35% of that at double the lag, times a Gaussian prior centred on
     * 120 BPM with a 0.9-octave spread; at 10 ms lag 50 (120 BPM) has prior 1 and lag 100 (60 BPM)
     * about 0.54. lag * 2 never exceeds the doubled maximum lag.
     */
    private static double score(double[] correlation, int lag, double hopMs) {
        double bpm = 60000.0 / (lag * hopMs);
        double distance = Math.log(bpm / 120.0) / Math.log(2.0) / 0.9;
        double tempoPrior = Math.exp(-0.5 * distance * distance);
        return (correlation[lag] + 0.35 * correlation[lag * 2]) * tempoPrior;
    }

    // Krumhansl-Schmuckler key profiles.
    static final double[] MAJOR = {
        6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    /**
     * Index 0 is the tonic and each following entry is one semitone higher.
     */
    static final double[] MINOR = {
        6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};

    /**
     * Note dictionary: 61 templates (MIDI 28..88) of 8 harmonics decaying by
     * 0.7, each harmonic split linearly between the two nearest of 73 semitone
     * bins (MIDI 28..100).
     */
    private static final double[][] DICTIONARY = new double[61][73];
    /**
     * Squared L2 norm of each template, used as the step divisor in the fit.
     */
    private static final double[] NORMS = new double[61];
    static {
        // Example: MIDI 28, harmonic 3 sits at 47.02, so bin 47 gets 0.98 and bin 48 gets 0.02,
        // each times 0.7² = 0.49; partials above MIDI 100 are dropped.
        for (int midi = 28; midi <= 88; ++midi) {
            double[] cells = DICTIONARY[midi - 28];
            for (int harmonic = 1; harmonic <= 8; ++harmonic) {
                double pitch = midi + 12.0 * Math.log(harmonic) / Math.log(2.0);
                int lower = (int) Math.floor(pitch);
                double upper = pitch - lower;
                int[] bins = {lower, lower + 1};
                double[] weights = {1.0 - upper, upper};
                for (int side = 0; side < 2; ++side) {
                    if (bins[side] >= 28 && bins[side] <= 100) {
                        cells[bins[side] - 28] += weights[side] * Math.pow(0.7, harmonic - 1);
                    }
                }
            }
            double norm = 0.0;
            for (double value : cells) norm += value * value;
            NORMS[midi - 28] = norm;
        }
    }

    /**
     * Chroma from a sparse nonnegative fit of the note dictionary to Goertzel
     * semitone magnitudes (fixed-iteration ISTA), rounded to 1e-4.
     */
    static double[] chroma(float[] mono, int count, double sampleRate) {
        double[] result = new double[12];
        // All zeros for rates under 8000 or NaN, or fewer than 512 samples.
        if (!(sampleRate >= 8000) || count < 512) return result;
        // Aims for about 11025 Hz; 44100 decimates by 4, 48000 by 4 to 12000 Hz, with each group
        // box-averaged.
        int decimation = Math.max(1, (int) (sampleRate / 11025.0));
        // Analyses only the last size * decimation samples, at most 8192 decimated samples.
        int size = Math.min(8192, count / decimation), source = count - size * decimation;
        double rate = sampleRate / decimation;
        double[] signal = new double[size];
        for (int index = 0; index < size; ++index) {
            float sum = 0;
            for (int sample = 0; sample < decimation; ++sample) {
                sum += mono[source + index * decimation + sample];
            }
            double window = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * index / (size - 1));
            signal[index] = sum / decimation * window;
        }
        double[] observation = new double[73];
        double strongest = 0;
        for (int midi = 28; midi <= 100; ++midi) {
            double frequency = 440.0 * Math.pow(2.0, (midi - 69.0) / 12.0);
            double power = 0;
            // Goertzel magnitude at each semitone centre from MIDI 28 to 100; frequencies at or
            // above 0.47 of the rate stay 0.
            if (frequency < 0.47 * rate) {
                double coefficient = 2.0 * Math.cos(2.0 * Math.PI * frequency / rate);
                double q1 = 0, q2 = 0; int index = 0;
                while (index < size) { double q0 = signal[index] + coefficient * q1 - q2; q2 = q1; q1 = q0; ++index; }
                // The clamp keeps rounding error from producing the square root of a small
                // negative.
                power = Math.sqrt(Math.max(0.0, q1 * q1 + q2 * q2 - coefficient * q1 * q2));
            }
            observation[midi - 28] = power; strongest = Math.max(strongest, power);
        }
        // Also catches NaN, since the comparison fails.
        if (!(strongest > 1e-4)) return result;
        // Scaling the strongest band to 1 makes lambda a fixed fraction of the peak.
        for (int band = 0; band < observation.length; ++band) observation[band] /= strongest;
        double[] residual = observation.clone(), code = new double[61];
        final double lambda = 0.015;
        // 24 sweeps of nonnegative soft-threshold coordinate updates; residual is updated after
        // each note, so later notes in the same sweep see earlier changes and note order affects
        // the result.
        for (int iteration = 0; iteration < 24; ++iteration) {
            for (int note = 0; note < 61; ++note) {
                double sum = 0;
                for (int band = 0; band < 73; ++band) sum += DICTIONARY[note][band] * residual[band];
                double updated = Math.max(0, code[note] + (sum - lambda) / NORMS[note]);
                double delta = updated - code[note]; code[note] = updated;
                for (int band = 0; band < 73; ++band) residual[band] -= delta * DICTIONARY[note][band];
            }
        }
        double gate = 0, norm = 0; double[] profile = new double[12];
        for (int note = 0; note < 61; ++note) gate = Math.max(gate, code[note]);
        for (int note = 0; note < 61; ++note) {
            // Notes under 6% of the largest coefficient are ignored, and square roots compress the
            // rest.
            if (code[note] < 0.06 * gate) continue;
            // Note 0 is MIDI 28, pitch class 4 (E); MIDI 60 maps to 0 (C).
            profile[(note + 28) % 12] += Math.sqrt(Math.max(0, code[note]));
        }
        for (double value : profile) norm += value * value; norm = Math.sqrt(norm);
        if (norm > 0) for (int index = 0; index < 12; ++index) {
            // Unit-norm profile rounded to four decimals; stays all zero when no note survives.
            result[index] = Math.floor(profile[index] / norm * 10000.0 + 0.5) / 10000.0;
        }
        return result;
    }

    /**
     * Streaming chroma frames every quarter second, each paired with its time
     * span and RMS energy.
     */
    static final class HarmonicStream {
        // Raw chroma frames (~768ms window) aligned with the energy spans.
        final ArrayList<double[]> chromas = new ArrayList<>();
        /**
         * Each entry is {start ms, end ms, RMS}, index-aligned with chromas.
         */
        final ArrayList<double[]> spans = new ArrayList<>();
        final double rate;
        final int hop, window;
        private final float[] history;
        /**
         * Reaching this sample count forces a final frame even part-way through a hop.
         */
        private final long expected;
        private double start;
        /**
         * next is the sample count that triggers the next frame; start is where the next span
         * begins.
         */
        private int total, next;

        HarmonicStream(double sampleRate, long lengthSamples) {
            rate = sampleRate;
            // At 44100 Hz: hop 11025 and window 33868 samples.
            hop = (int) (0.25 * sampleRate);
            window = (int) (0.768 * sampleRate);
            history = new float[window];
            next = hop;
            expected = lengthSamples;
        }

        void add(float sample) {
            history[total % window] = sample;
            ++total;
            // When total reaches both next and expected together, only one frame is produced.
            if (total >= next || total == expected) frame();
        }

        void add(float[] samples, int length) {
            for (int index = 0; index < length; ++index) add(samples[index]);
        }

        private void frame() {
            // Chroma uses up to a full window, overlapping neighbouring frames, while the span
            // only covers time since the previous frame.
            int size = Math.min(window, total);
            float[] frame = new float[size];
            for (int index = 0; index < size; ++index) frame[index] =
                history[(total - size + index) % window];
            double end = total / rate * 1000.0, energy = 0;
            for (int index = 0; index < size; ++index) energy += (double) frame[index] * frame[index];
            energy = Math.sqrt(energy / Math.max(1, size));
            // Frames with RMS at or below 1e-3 get a zero chroma without analysis.
            chromas.add(energy > 1e-3 ? chroma(frame, size, rate) : new double[12]);
            spans.add(new double[] {start, end, energy});
            start = end;
            next += hop;
        }
    }

    /**
     * Key from the chroma frames weighted by their overlap with [0, end),
     * skipping near-silent frames.
     */
    static Key key(HarmonicStream stream, double end) {
        double[] overlap = new double[12];
        double duration = 0;
        for (int index = 0; index < stream.spans.size(); ++index) {
            double[] span = stream.spans.get(index);
            if (span[2] <= 1e-3) continue;
            // Weight is each span's overlap with [0, end) in milliseconds; e.g. span 1000..1250
            // with end 1100 weighs 100.
            double weight = Math.max(0, Math.min(end, span[1]) - Math.max(0, span[0]));
            double[] frame = stream.chromas.get(index);
            for (int pitchClass = 0; pitchClass < 12; ++pitchClass) {
                overlap[pitchClass] += weight * frame[pitchClass];
            }
            duration += weight;
        }
        double norm = 0;
        for (double value : overlap) norm += value * value; norm = Math.sqrt(norm);
        // Null when no audible frame overlaps the range or the weighted sum is all zero.
        if (duration <= 0 || norm <= 0) return null;
        // Pearson correlation ignores scale, so normalising leaves keyOf's choice unchanged.
        for (int index = 0; index < 12; ++index) overlap[index] /= norm;
        return keyOf(overlap);
    }

    static Key keyOf(double[] chroma) {
        // Pearson correlation against the Krumhansl-Schmuckler profiles for
        // every tonic and mode; the best must be strong and clear of the runner-up.
        double mean = 0;
        for (double value : chroma) mean += value; mean /= 12.0;
        ArrayList<double[]> candidates = new ArrayList<>();
        for (int tonic = 0; tonic < 12; ++tonic) {
            for (int mode = 0; mode < 2; ++mode) {
                double[] profile = mode == 0 ? MAJOR : MINOR;
                double pmean = 0;
                for (double value : profile) pmean += value; pmean /= 12.0;
                double covariance = 0, x2 = 0, y2 = 0;
                for (int pitchClass = 0; pitchClass < 12; ++pitchClass) {
                    // Rotation aligns profile[0] with chroma[tonic]; for tonic 7, index 4 is
                    // compared with chroma[11].
                    double x = chroma[(pitchClass + tonic) % 12] - mean;
                    double y = profile[pitchClass] - pmean;
                    covariance += x * y; x2 += x * x; y2 += y * y;
                }
                // The 1e-6 floor makes a flat chroma score 0 instead of dividing by zero.
                candidates.add(new double[] {tonic, mode, covariance / Math.max(1e-6, Math.sqrt(x2 * y2))});
            }
        }
        candidates.sort((left, right) -> Double.compare(right[2], left[2]));
        // Null unless the best exceeds 0.55 and leads by more than 0.025; e.g. 0.70 against 0.68
        // is rejected.
        if (candidates.get(0)[2] <= 0.55 || candidates.get(0)[2] - candidates.get(1)[2] <= 0.025) return null;
        Key result = new Key();
        result.tonic = (int) candidates.get(0)[0];
        result.minor = candidates.get(0)[1] == 1;
        result.score = candidates.get(0)[2];
        return result;
    }

    /**
     * Not instantiable; used through its static members and nested classes.
     */
    private RecordingAnalysisCore() { }
}
