/*
 * Estimates the pitch of a single note from a block of samples and supplies the note tables a
 * tuner shows. detect filters and decimates the input, finds candidate periods from normalized
 * autocorrelation peaks, then checks each one against the strongest spectral peaks from spectrum.
 * It keeps the candidate whose harmonics explain most of the spectral energy. name, frequency and
 * cents convert between MIDI note numbers, hertz and cent offsets, with reference as the frequency
 * of MIDI 69. All methods are static and keep no state between calls.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;

/** Monophonic pitch detector used by the tuner. */
public final class TunerCore {
    /**
     * Indexes into this array are the instrument argument of tunings and notes; index 3 has no
     * string table, so notes returns an empty array for it.
     */
    static final String[] INSTRUMENTS = {"吉他", "贝斯", "尤克里里", "十二平均律"};

    /**
     * Tuning names are positional: the i-th entry labels row i of the matching table in notes.
     */
    static String[] tunings(int instrument) {
        switch (instrument) {
            case 0:
                return new String[]{"标准调弦", "Drop D", "全降半音", "DADGAD"};
            case 1:
                return new String[]{"四弦标准", "五弦标准", "Drop D"};
            case 2:
                return new String[]{"标准 High G", "Low G"};
            default:
                return new String[]{"自动识音"};
        }
    }

    /**
     * Returns the MIDI note numbers of the open strings, lowest first except in the first ukulele
     * row, whose first entry 67 is above the next two. A tuning index past the end of the guitar
     * or bass table throws ArrayIndexOutOfBoundsException.
     */
    static int[] notes(int instrument, int tuning) {
        final int[][] guitar = {
                {40, 45, 50, 55, 59, 64},
                {38, 45, 50, 55, 59, 64},
                {39, 44, 49, 54, 58, 63},
                {38, 45, 50, 55, 57, 62}
        };
        final int[][] bass = {{28, 33, 38, 43}, {23, 28, 33, 38, 43}, {26, 33, 38, 43}};
        final int[][] ukulele = {{67, 60, 64, 69}, {55, 60, 64, 69}};
        if (instrument == 0) return guitar[tuning];
        if (instrument == 1) return bass[tuning];
        // Any ukulele tuning other than the first is Low G.
        if (instrument == 2) return tuning == 0 ? ukulele[0] : ukulele[1];
        return new int[0];
    }

    static String name(int midi) {
        final String[] names = {"C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B"};
        // Octave numbers put MIDI 60 at C4 and 69 at A4; floorMod and floorDiv keep negative
        // numbers valid, so -1 gives B-2.
        return names[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1);
    }

    static double frequency(int midi, double reference) {
        // Equal temperament from reference at MIDI 69: with reference 440, MIDI 64 gives 440 ×
        // 2^(-5/12) ≈ 329.63 Hz.
        return reference * Math.pow(2, (midi - 69) / 12.0);
    }

    static double cents(double frequency, double reference) {
        // Positive when frequency is above reference; 880 against 440 gives 1200, and 445 against
        // 440 gives about 19.6.
        return 1200.0 * Math.log(frequency / reference) / Math.log(2);
    }

    /**
     * Vertex offset of the parabola through three evenly spaced points, measured from the centre
     * point and clamped to ±0.5 so it never passes a neighbour; 1, 3, 2 gives 0.5·(1-2)/(-3) ≈
     * 0.167. A nearly flat triple returns 0.
     */
    private static double parabola(double left, double center, double right) {
        final double a = left - 2 * center + right;
        if (Math.abs(a) > 1.0e-20) return Math.max(-.5, Math.min(.5, .5 * (left - right) / a));
        return 0;
    }

    /**
     * In-place second-order filter at cut hertz with quality q: high selects high-pass, otherwise
     * low-pass. Every coefficient is divided by 1 + alpha so the recursion has unit leading gain.
     */
    private static void filter(double[] x, double sr, double cut, boolean high, double q) {
        final double w = Math.PI * 2 * cut / sr, c = Math.cos(w), alpha = Math.sin(w) / (2 * q);
        final double a0 = 1 + alpha, b0 = (high ? 1 + c : 1 - c) / 2 / a0, b1 = (high ? -1 : 1) * 2 * b0,
                a1 = -2 * c / a0, a2 = (1 - alpha) / a0;
        // History starts as if x[0] had been held forever, so a low-pass output starts at that
        // level and a high-pass output at 0, with no start-up jump.
        double px1 = x[0], px2 = x[0], y1 = high ? 0 : px1, y2 = y1;
        for (int n = 0; n < x.length; n++) {
            final double current = x[n], out = b0 * current + b1 * px1 + b0 * px2 - a1 * y1 - a2 * y2;
            px2 = px1;
            px1 = current;
            y2 = y1;
            y1 = out;
            x[n] = out;
        }
    }

    /**
     * A spectral peak; harmonic stays 0 until detect copies the peak and sets the harmonic number
     * it matches.
     */
    private static final class Peak {
        double frequency, power;
        int harmonic;
        Peak(double frequency, double power) {
            this.frequency = frequency;
            this.power = power;
        }
    }

    /**
     * Returns up to 24 local maxima of the Hann-windowed, zero-padded power spectrum, strongest
     * first, with each frequency refined between bins.
     */
    private static ArrayList<Peak> spectrum(double[] signal, double sampleRate) {
        // FFT size is the next power of two at or above eight times the signal length, capped at
        // 65,536; 1,000 samples give 8,192, so bins are finer than the raw block alone allows.
        int size = 1;
        while (size < signal.length * 8 && size < 65_536) size <<= 1;
        final double[] re = new double[size], im = new double[size];
        for (int n = 0; n < signal.length; n++) {
            // Hann window over the real samples only; the padded tail stays zero.
            final double phase = 2 * Math.PI * n / (signal.length - 1);
            re[n] = signal[n] * (.5 - .5 * Math.cos(phase));
        }
        // Bit-reversal reordering for the in-place radix-2 FFT; only re needs swapping because im
        // is still all zero.
        for (int i = 1, j = 0; i < size; i++) {
            int bit = size >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                double temp = re[i];
                re[i] = re[j];
                re[j] = temp;
            }
        }
        // Butterfly stages of doubling length; the twiddle factor advances by complex
        // multiplication instead of a cos and sin call for every offset.
        for (int length = 2; length <= size; length <<= 1) {
            final double angle = -2 * Math.PI / length, wlenRe = Math.cos(angle), wlenIm = Math.sin(angle);
            for (int start = 0; start < size; start += length) {
                double currentRe = 1, currentIm = 0;
                for (int offset = 0; offset < length / 2; offset++) {
                    final int even = start + offset, odd = even + length / 2;
                    final double valueRe = re[odd] * currentRe - im[odd] * currentIm,
                            valueIm = re[odd] * currentIm + im[odd] * currentRe;
                    re[odd] = re[even] - valueRe;
                    im[odd] = im[even] - valueIm;
                    re[even] += valueRe;
                    im[even] += valueIm;
                    final double nextRe = currentRe * wlenRe - currentIm * wlenIm;
                    currentIm = currentRe * wlenIm + currentIm * wlenRe;
                    currentRe = nextRe;
                }
            }
        }
        final double[] power = new double[size / 2];
        for (int k = 0; k < power.length; k++) power[k] = re[k] * re[k] + im[k] * im[k];
        final ArrayList<Peak> peaks = new ArrayList<>();
        // The search band runs from 24 Hz up to the lower of 5,000 Hz and 0.45 of the sample rate;
        // at 12,000 Hz with 8,192 points that is bins 17 to about 3,413.
        final int first = Math.max(1, (int) Math.ceil(24 * size / sampleRate));
        final double last = Math.min(power.length - 1, Math.min(size * 5000 / sampleRate, .45 * size));
        for (int k = first; k < last; k++) {
            if (power[k] > power[k - 1] && power[k] >= power[k + 1]) {
                // Interpolating log power fits a Gaussian-shaped peak and gives a sub-bin
                // position; the 1e-30 floor keeps the log finite for zero bins.
                final double position = k + parabola(Math.log(Math.max(power[k - 1], 1.0e-30)),
                        Math.log(Math.max(power[k], 1.0e-30)), Math.log(Math.max(power[k + 1], 1.0e-30))),
                        frequency = position * sampleRate / size;
                peaks.add(new Peak(frequency, power[k]));
            }
        }
        // Sorting strongest first lets detect treat the first peak as the loudest, and the cut
        // keeps the 24 loudest.
        peaks.sort((left, right) -> Double.compare(right.power, left.power));
        return new ArrayList<>(peaks.subList(0, Math.min(24, peaks.size())));
    }

    /**
     * gcd(0, h) is h, so detect can start its running value at 0.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    /**
     * Result of detect: frequency in hertz, clarity as the autocorrelation peak capped at 1,
     * support as the share of peak power explained by harmonics, uncertainty in cents, rms of the
     * filtered input before decimation, and the count of matched harmonics.
     */
    public static final class Estimate {
        double frequency, clarity, support, uncertainty, rms;
        int harmonics;
    }

    /**
     * Returns null for rates below 8,000 Hz, fewer than 64 samples, any non-finite sample,
     * near-silence, weak periodicity, or when no candidate passes the harmonic checks. The input
     * array is left unchanged.
     */
    public static Estimate detect(double[] input, double sampleRate) {
        if (sampleRate < 8000 || input.length < 64) return null;
        final double[] signal = input.clone();
        for (double value : signal) if (!Double.isFinite(value)) return null;
        // Forward and backward high-pass passes give a zero-phase DC/rumble filter.
        for (int pass = 0; pass < 2; pass++) {
            filter(signal, sampleRate, 19.5, true, Math.sqrt(.5));
            // Reversing after each pass makes the second pass run backwards and puts the samples
            // back in their first order at the end.
            for (int n = 0; n < signal.length / 2; n++) {
                final double temp = signal[n];
                signal[n] = signal[signal.length - 1 - n];
                signal[signal.length - 1 - n] = temp;
            }
        }
        double sum = 0;
        for (double value : signal) sum += value * value;
        final double meanPower = sum / signal.length;
        // Mean power at or below 1e-9 is treated as silence.
        if (meanPower <= 1.0e-9) return null;

        // Decimation brings the working rate near or above 12,000 Hz: 48,000 Hz uses factor 4, and
        // 44,100 Hz uses factor 3 for 14,700 Hz; below 24,000 Hz no decimation happens.
        final int decimation = Math.max(1, (int) (sampleRate / 12_000));
        final double processRate = sampleRate / decimation;
        // Two low-pass sections in series at 0.32 of the new rate remove content that would alias
        // once only every decimation-th sample is kept.
        if (decimation > 1) for (double q : new double[]{.541196100146197, 1.306562964876377}) {
            filter(signal, sampleRate, processRate * .32, false, q);
        }
        final int length = (signal.length + decimation - 1) / decimation;
        final double[] x = new double[length];
        for (int n = 0; n < length; n++) x[n] = signal[n * decimation];

        // Lags cover 30 to 1,200 Hz, which is lags 10 to 400 at 12,000 Hz; maxLag also needs two
        // periods to fit in the block, so short blocks return null.
        final int minLag = Math.max(2, (int) (processRate / 1200));
        final int maxLag = Math.min(length / 2 - 1, (int) Math.ceil(processRate / 30));
        if (minLag >= maxLag) return null;
        // r runs to maxLag + 1 so the neighbour test and interpolation at maxLag stay in bounds.
        final double[] prefix = new double[length + 1], r = new double[maxLag + 2];
        for (int i = 0; i < length; i++) prefix[i + 1] = prefix[i] + x[i] * x[i];
        // Normalized autocorrelation per lag.
        for (int lag = 0; lag <= maxLag + 1; lag++) {
            double correlation = 0;
            for (int n = 0; n < length - lag; n++) correlation += x[n] * x[n + lag];
            // Energy of the two overlapping segments comes from the prefix sums; 2·Σab over Σa² +
            // Σb² is at most 1 in magnitude and equals 1 for an exact repeat.
            final double energy = prefix[length - lag] + prefix[length] - prefix[lag];
            r[lag] = 2 * correlation / Math.max(1.0e-20, energy);
        }
        final ArrayList<Integer> lags = new ArrayList<>();
        double strongest = 0;
        // Only local maxima become candidates, collected from short lags (high pitch) upwards.
        for (int lag = minLag; lag <= maxLag; lag++) {
            if (r[lag] > r[lag - 1] && r[lag] >= r[lag + 1]) {
                lags.add(lag);
                strongest = Math.max(strongest, r[lag]);
            }
        }
        if (strongest < .65) return null;

        final ArrayList<Peak> peaks = spectrum(x, processRate);
        if (peaks.isEmpty()) return null;
        // Peaks more than about 26 dB below the loudest are dropped before the energy totals.
        final double noise = peaks.get(0).power * .0025;
        peaks.removeIf(peak -> peak.power < noise);
        double spectralEnergy = 0;
        for (Peak peak : peaks) spectralEnergy += peak.power;

        Estimate best = null;
        double bestScore = -1;
        int evaluated = 0;
        for (int lag : lags) {
            // Candidates must reach 90% of the best correlation and at least 0.65; at most 16 such
            // candidates are scored.
            if (r[lag] < Math.max(.65, strongest * .9)) continue;
            if (evaluated++ >= 16) break;
            final double position = lag + parabola(r[lag - 1], r[lag], r[lag + 1]);
            // For example, an interpolated lag of 54.5 at 12,000 Hz gives about 220.2 Hz.
            final double frequency = processRate / position;
            if (frequency < 30 || frequency > 1200) continue;
            double harmonicEnergy = 0;
            int gcdAll = 0;
            final ArrayList<Peak> harmonics = new ArrayList<>();
            for (Peak peak : peaks) {
                // Each peak is assigned to its nearest harmonic number and counts only within 40
                // cents of it, up to the 20th.
                final int harmonic = (int) Math.round(peak.frequency / frequency);
                if (harmonic < 1 || harmonic > 20) continue;
                final double deviation = Math.abs(cents(peak.frequency, harmonic * frequency));
                if (deviation < 40) {
                    harmonicEnergy += peak.power;
                    gcdAll = gcd(gcdAll, harmonic);
                    final Peak candidate = new Peak(peak.frequency, peak.power);
                    candidate.harmonic = harmonic;
                    harmonics.add(candidate);
                }
            }
            final double support = harmonicEnergy / Math.max(spectralEnergy, 1.0e-20);
            final double score = support + .015 * r[lag];
            // A gcd above 1 means only every k-th harmonic matched, as when a 110 Hz candidate
            // fits a 220 Hz note at harmonics 2, 4 and 6, so that sub-octave is rejected. Strong
            // correlation lowers the support needed to 0.80, and a later candidate must beat the
            // best score by more than 0.01, so near-ties keep the shorter lag.
            if (support < (r[lag] >= .82 ? .80 : .90) || gcdAll != 1 || score <= bestScore + .01) continue;

            final Estimate estimate = new Estimate();
            Peak fundamental = null;
            for (Peak peak : harmonics) if (peak.harmonic == 1) fundamental = peak;
            if (fundamental != null) {
                estimate.frequency = fundamental.frequency;
                // With a matched first harmonic the spectral peak gives the frequency; uncertainty
                // is a quarter of its cent distance from the lag estimate, held between 0.5 and
                // 12.
                estimate.uncertainty = Math.max(.5, Math.min(12, Math.abs(
                        cents(estimate.frequency, frequency)) * .25));
            } else {
                // Missing fundamental: weighted average of the low harmonics divided down.
                double sumWeight = 0, sumValue = 0, minimumValue = Double.POSITIVE_INFINITY,
                        maximumValue = 0;
                int fits = 0;
                for (Peak peak : harmonics) {
                    if (peak.harmonic > 6) continue;
                    fits++;
                    // Each harmonic up to the sixth implies a fundamental. Louder peaks weigh more
                    // through the square root of power, and the cent spread between the highest
                    // and lowest implied values becomes the uncertainty.
                    final double weight = Math.sqrt(peak.power), value = peak.frequency / peak.harmonic;
                    sumWeight += weight;
                    sumValue += weight * value;
                    minimumValue = Math.min(minimumValue, value);
                    maximumValue = Math.max(maximumValue, value);
                }
                if (fits < 2) continue;
                estimate.frequency = sumValue / sumWeight;
                estimate.uncertainty = Math.max(.75, cents(maximumValue, minimumValue));
            }
            // The frequency must also span at least six periods of the original block: 2,048
            // samples at 48,000 Hz last about 43 ms, so about 141 Hz and above pass but 100 Hz
            // does not.
            if (estimate.uncertainty > 12 || estimate.frequency < 30 || estimate.frequency > 1200
                    || estimate.frequency * signal.length / sampleRate < 6) continue;
            estimate.clarity = Math.min(1, r[lag]);
            estimate.rms = Math.sqrt(meanPower);
            estimate.support = support;
            estimate.harmonics = harmonics.size();
            best = estimate;
            bestScore = score;
        }
        return best;
    }
}
