package com.garretro.takeandjam;

import java.util.Locale;

/** Estimates the delay between a voice recording and its backing track from
 *  the audio itself, by correlating onset envelopes of both and cross-checking
 *  the result against JamLatency's echo measurement. */
final class JamAlignment {
    static final int RATE = 44100;
    static final int HOP = 88;                               // ~2 ms envelope frames
    static final int WINDOW = 4;                             // hops in the running energy sum
    static final double STEP = (double) HOP / RATE;          // 1.995 ms per correlation slot
    // Lag search range, in seconds.
    static final double MIN_LAG = -0.1;
    static final double MAX_LAG = 0.6;
    // Width of the prior around the claimed start, in seconds.
    static final double PRIOR_SIGMA = 0.15;
    // Offset subtracted from the grid lag, in seconds.
    static final double ONSET_BIAS = 0.006;
    static boolean DEBUG = false;

    record Result(double lagSeconds,
                  double confidence,       // 0..1
                  Level level,
                  String method,           // echo | echo+grid | grid | none
                  double score,
                  double margin,
                  double halfDifferenceSeconds) {
        static final Result NONE = new Result(0, 0, Level.LOW, "none", 0, 0, 0);

        boolean usable() {
            // A grid-only MEDIUM result is not usable, so estimate() lets a trustworthy echo
            // replace it.
            return level == Level.HIGH || (level == Level.MEDIUM && method.startsWith("echo"));
        }
        String label() {
            return method + " " + Math.round(lagSeconds * 1000) + "ms " + level.name().toLowerCase(Locale.ROOT)
                    + " z=" + Math.round(score * 10) / 10.0 + " margin=" + Math.round(margin * 10) / 10.0;
        }
    }

    private JamAlignment() {}

    /** Log-compressed RMS of the pre-emphasised signal over a running window of
     *  WINDOW hops, one value per hop, turned into an onset envelope. */
    static double[] onsetEnvelope(JamPcmSource src, double seconds) {
        int n = (int) (Math.min(src.frames(), (long) (seconds * RATE)) / HOP);
        // The previous sample carries across hops, so the pre-emphasis has no seam at buffer
        // boundaries.
        double pre = 0;
        double[] env = new double[n];
        float[] buf = new float[HOP];
        double[] sums = new double[WINDOW];
        double window = 0;
        for (int i = 0; i < n; i++) {
            src.read((long) i * HOP, buf, 0, HOP);
            double energy = 0;
            for (float x : buf) {
                double flux = x - 0.97 * pre;                 // pre-emphasis high-pass
                energy += flux * flux;
                pre = x;
            }
            // This is a ring buffer of the last WINDOW hop energies; the first WINDOW-1 frames
            // still divide by the full window length.
            window += energy - sums[i % WINDOW];
            sums[i % WINDOW] = energy;
            final int windowSamples = WINDOW * HOP;
            // Repeated add and subtract can drift slightly below zero, and sqrt of a negative is
            // NaN.
            double rms = Math.sqrt(Math.max(0, window) / (double) windowSamples);
            env[i] = Math.log1p(rms * 2000);
        }
        return onsetFromLogEnergy(env);
    }

    /** Rising log energy is the onset cue, with rises capped at four times the
     *  mean positive rise so one strong beat cannot outshout several weaker ones.
     *  Adjacent hops spread the peak to damp jitter. */
    static double[] onsetFromLogEnergy(double[] env) {
        int n = env.length;
        double[] diff = new double[n];
        double sum = 0;
        int positive = 0;
        for (int i = 1; i < n; i++) {
            diff[i] = Math.max(0, env[i] - env[i - 1]);
            if (diff[i] > 0) { sum += diff[i]; positive++; }
        }
        // With no rising frame the cap is 0, so every diff stays 0. For example, rises 0.1, 0.1
        // and 0.4 give a cap of 0.8.
        double cap = positive == 0 ? 0 : 4 * sum / positive;
        for (int i = 1; i < n; i++) diff[i] = Math.min(diff[i], cap);
        double[] out = new double[n];
        for (int i = 0; i < n; i++)
            out[i] = (2 * diff[i] + (i > 0 ? diff[i - 1] : 0)
                    + (i + 1 < n ? diff[i + 1] : 0)) / 4.0;
        return out;
    }

    /** Combines the onset-grid estimate with the echo measurement from
     *  JamLatency. */
    static Result estimate(JamPcmSource voice, JamPcmSource track, double bpm,
                           double claimedStart, double span) {
        Result grid = estimate(onsetEnvelope(voice, span), onsetEnvelope(track, span),
                bpm, claimedStart);
        JamLatency.Estimate echo = JamLatency.measure(voice, track, Math.min(90, span));
        // A trustworthy echo inside the lag range replaces an unusable grid result,
        // or promotes the grid result to HIGH when both agree within 40 ms.
        if (!echo.trustworthy() || echo.lagSeconds() < MIN_LAG || echo.lagSeconds() > MAX_LAG) return grid;
        // An echo-only result keeps its prominence in score and its correlation in margin.
        if (!grid.usable())
            return new Result(echo.lagSeconds(), Math.min(1, echo.correlation() * 3), Level.MEDIUM,
                    "echo", echo.prominence(), echo.correlation(), 0);
        // When both agree, the grid lag is kept and only the level and confidence come from the
        // echo.
        return Math.abs(grid.lagSeconds() - echo.lagSeconds()) <= 0.04
                ? new Result(grid.lagSeconds(), Math.max(Math.min(1, echo.correlation() * 3),
                grid.confidence()), Level.HIGH, "echo+grid", grid.score(), grid.margin(),
                grid.halfDifferenceSeconds())
                : grid;
    }

    /** Positive lag means the track arrived after the voice. */
    static Result estimate(double[] voice, double[] track, double bpm, double claimedStart) {
        int n = Math.min(voice.length, track.length);
        // 3000 envelope frames is about 6 s of audio; shorter overlaps give no estimate.
        if (n < 3000) return Result.NONE;
        double[] track0 = centered(track, n);
        // With STEP = 88/44100 s, minLag rounds -50.1 to -50 and maxLag rounds 300.7 to 301, so
        // corr holds 352 slots.
        int minLag = (int) Math.round(MIN_LAG / STEP);
        int maxLag = (int) Math.round(MAX_LAG / STEP);

        double[] tmpl = centered(gridTemplate(voice, n, bpm), n);
        double[] corr = correlate(tmpl, track0, n, minLag, maxLag);
        if (corr == null) return Result.NONE;

        Peak best = pick(corr, claimedStart, minLag);
        if (best.index < 0) return Result.NONE;
        double lagSeconds = refine(corr, best.index, minLag) - ONSET_BIAS;

        // Search each half separately around the peak; disagreement between the
        // halves lowers the level and the confidence.
        int half = n / 2;
        // The ±60 ms window is 30 slots.
        int window = (int) Math.round(0.06 / STEP);
        double first = halfLag(tmpl, track0, 0, half, best.index + minLag, window);
        double second = halfLag(tmpl, track0, half, n, best.index + minLag, window);
        // A half without a positive correlation counts as a 1 s disagreement, which forces LOW and
        // an agreement factor of 0.2.
        double halfDiff = Double.isNaN(first) || Double.isNaN(second) ? 1.0 : Math.abs(first - second) * STEP;
        double z = best.z, margin = best.margin;
        Level level = z >= 3.5 && margin >= 1.0 && halfDiff <= 0.025 ? Level.HIGH
                : z >= 2.5 && margin >= 0.5 && halfDiff <= 0.04 ? Level.MEDIUM : Level.LOW;
        // Confidence runs from 0 at z = 2 to 1 at z = 5, scaled by margin up to 1.5; for example,
        // z = 3.5 and margin 0.75 give 0.5 × 0.5 = 0.25.
        double confidence = Math.max(0, Math.min(1, (z - 2) / 3)) * Math.max(0, Math.min(1, margin / 1.5));
        double agreement = halfDiff <= 0.025 ? 1.0 : halfDiff <= 0.04 ? 0.6 : 0.2;
        return new Result(lagSeconds, confidence * agreement, level, "grid",
                z, margin, halfDiff);
    }

    /** Scaled voice onsets plus, when the tempo is known and one beat phase of
     *  the voice clearly stands out, a pulse train on that phase weighted by
     *  beat subdivision. */
    static double[] gridTemplate(double[] voice, int n, double bpm) {
        double[] t = new double[n];
        double hi = 0; for (int i = 0; i < n; i++) hi = Math.max(hi, voice[i]);
        // An all-zero template centres to zeros, so correlate() returns null and the result is
        // NONE.
        if (hi <= 0) return t;

        // Find the grid phase whose beats carry the most onset energy, and only
        // add the grid when that phase stands out from the average phase.
        for (int i = 0; i < n; i++) t[i] = 0.6 * voice[i] / hi;   // genuine onsets stay visible
        // The negated range test also rejects NaN, so an unknown tempo skips the grid.
        if (!(bpm >= 30 && bpm <= 300)) return t;                 // no tempo, no grid
        // This is the beat period in envelope slots; at 120 bpm it is about 250.6.
        double period = 60.0 / bpm / STEP;
        double beats = 0, bestLine = -1, bestPhase = 0;
        for (int phase = 0; phase < (int) Math.ceil(period); phase++) {
            double line = 0;
            for (double b = phase; b < n - 2; b += period) {
                int i = (int) Math.round(b);
                line += Math.max(voice[i], Math.max(voice[Math.max(0, i - 1)],
                        voice[Math.min(n - 1, i + 1)]));
            }
            beats += line;
            if (line > bestLine) { bestLine = line; bestPhase = phase; }
        }
        // The best phase must carry at least 15% more onset energy than the average phase, or the
        // template stays onset-only.
        if (beats <= 0 || bestLine < beats / (int) Math.ceil(period) * 1.15) return t;

        // Gaussian pulses on quarter beats, weighted 1, 0.25, 0.5, 0.25.
        double[] groove = {1, 0.25, 0.5, 0.25};
        double gbeat = period / 4;
        for (int g = 0; g < 4; g++)
            for (double b = bestPhase + g * gbeat; b < n; b += period) {
                int i = (int) Math.round(b);
                // Each pulse is a Gaussian with sigma 4 slots (2σ² = 32), about 8 ms, cut off at
                // ±12 slots; a downbeat peak adds 0.4 on top of onsets scaled to 0.6.
                for (int k = -12; k <= 12; k++)
                    if (i + k >= 0 && i + k < n) t[i + k] += groove[g] * 0.4 * Math.exp(-(k * k) / 32.0);
            }
        return t;
    }

    /** Mean-removed, so the DC can't carry the correlation on its own. */
    private static double[] centered(double[] x, int n) {
        double sum = 0; for (int i = 0; i < n; i++) sum += x[i];
        double mean = sum / n;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = x[i] - mean;
        return out;
    }

    /** corr[k] = Σ a[i]·b[i + (k + minLag)], normalized by the geometric mean
     *  of both energies. */
    private static double[] correlate(double[] a, double[] b, int n, int minLag, int maxLag) {
        double ea = 0, eb = 0;
        for (int i = 0; i < n; i++) { ea += a[i] * a[i]; eb += b[i] * b[i]; }
        if (ea <= 1e-12 || eb <= 1e-12) return null;   // silence on either side vetoes the alignment
        double norm = Math.sqrt(ea * eb);
        double[] corr = new double[maxLag - minLag + 1];
        for (int lag = minLag; lag <= maxLag; lag++) {
            double sum = 0;
            // These bounds keep both i and i + lag inside [0, n) for negative and positive lags.
            for (int i = Math.max(0, -lag), e = Math.min(n, n - lag); i < e; i++)
                sum += a[i] * b[i + lag];
            corr[lag - minLag] = sum / norm;
        }
        return corr;
    }

    /** Best lag within ±window of pivot over [from, to); NaN when no lag gives
     *  a positive correlation. */
    private static double halfLag(double[] a, double[] b, int from, int to, int pivot, int window) {
        double best = -Double.MAX_VALUE; int bestLag = 0, seen = 0;
        for (int lag = pivot - window; lag <= pivot + window; lag++) {
            double sum = 0;
            for (int i = Math.max(from, -lag), e = Math.min(to, b.length - lag); i < e; i++)
                sum += a[i] * b[i + lag];
            if (sum > best) { best = sum; bestLag = lag; seen = 1; }
        }
        return seen == 1 && best > 0 ? bestLag : Double.NaN;
    }

    private record Peak(int index, double value, double z, double margin) {}

    /** Highest z-score, penalised by a Gaussian prior around claimedStart unless
     *  it is NaN; margin is the lead over the best score outside a 60 ms radius. */
    private static Peak pick(double[] corr, double claimedStart, int minLag) {
        int n = corr.length; double sum = 0;
        for (double c : corr) sum += c;
        double mean = sum / n;
        double var = 0;
        for (double c : corr) var += (c - mean) * (c - mean);
        double sd = Math.sqrt(var / n);
        if (sd <= 1e-12) return new Peak(-1, 0, 0, 0);

        double[] score = new double[n];
        for (int k = 0; k < n; k++) {
            double z = (corr[k] - mean) / sd;
            if (!Double.isNaN(claimedStart)) {
                // A lag 0.15 s from the claimed start gives d = 1 and costs half a z unit; at 0.3
                // s it costs 2.
                double d = ((k + minLag) * STEP - claimedStart) / PRIOR_SIGMA;
                z -= 0.5 * d * d;               // Gaussian prior penalty
            }
            score[k] = z;
        }
        int best = 0;
        for (int k = 1; k < n; k++) if (score[k] > score[best]) best = k;
        int radius = (int) Math.round(0.06 / STEP);   // rivals within 60 ms don't count
        double runnerUp = -Double.MAX_VALUE;
        for (int k = 0; k < n; k++) if (Math.abs(k - best) > radius && score[k] > runnerUp) runnerUp = score[k];
        // The reported z is the raw peak z-score, but the margin is taken from the prior-penalised
        // scores.
        double z = (corr[best] - mean) / sd;
        double margin = score[best] - runnerUp;
        return new Peak(best, corr[best], z, margin);
    }

    /** Parabolic interpolation around the peak, offset clamped to ±0.5 slots;
     *  returns the lag in seconds. */
    private static double refine(double[] corr, int p, int minLag) {
        double dx = 0;
        if (p > 0 && p + 1 < corr.length) {
            double a = corr[p - 1], b = corr[p], c = corr[p + 1];
            double curvature = a - 2 * b + c;
            // Peaks on the first or last slot, or with a flat top, keep dx = 0.
            if (Math.abs(curvature) > 1e-15) dx = Math.max(-0.5, Math.min(0.5, 0.5 * (a - c) / curvature));
        }
        return (p + minLag + dx) * STEP;
    }

    enum Level {
        HIGH,
        MEDIUM,
        LOW
    }
}
