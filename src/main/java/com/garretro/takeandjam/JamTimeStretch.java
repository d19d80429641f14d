/*
 * Time-stretches a pulled audio stream by overlap-adding Hann-windowed 2048-frame grains at a
 * fixed 1024-frame output hop, while the input position advances by rate × 1024 per grain. process
 * copies out the block that each synthesize call leaves in ready. synthesize pulls input through
 * ensure and picks each grain start with search near the nominal position, so the grain matches
 * the continuation of the previous one. It also records output-to-input positions in a ledger,
 * which inputPositionAtOutput interpolates.
 */
package com.garretro.takeandjam;

import java.util.Arrays;

final class JamTimeStretch {
    static final int WINDOW = 2048;
    static final int HOP = 1024;
    private static final int OVERLAP = WINDOW - HOP;
    static final int TOLERANCE = HOP / 2;
    static final double MIN_RATE = 0.5;
    static final double MAX_RATE = 2.0;

    interface Source { void read(float[] out, int offset, int frames); }

    private static final float[] HANN = new float[WINDOW];
    static {
        for (int i = 0; i < WINDOW; i++) HANN[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / WINDOW));
    }

    private final Source source;
    /**
     * Volatile, so a value set from another thread is used at the next grain, where it advances
     * nominal.
     */
    private volatile double rate = 1;
    private float[] in = new float[32768];
    private long inBase, inEnd;
    private final float[] accumulator = new float[WINDOW];
    private final float[] ready = new float[HOP];
    /**
     * A value of HOP means the block is used up, so the next process call synthesizes a new one
     * first.
     */
    private int readyPosition = HOP;
    private long frame;
    private long chosenPrevious = -1;
    private double nominal;
    private long producedOutput;
    private final float[] template = new float[OVERLAP];
    private final float[] scratch = new float[HOP];
    private static final int LEDGER = 256;
    private final long[] ledgerOut = new long[LEDGER];
    private final double[] ledgerIn = new double[LEDGER];
    private int ledgerCount;

    JamTimeStretch(Source source) { this.source = source; }

    void setRate(double value) { rate = Math.max(MIN_RATE, Math.min(MAX_RATE, value)); }
    double rate() { return rate; }

    void reset() {
        inBase = 0;
        inEnd = 0;
        Arrays.fill(accumulator, 0);
        readyPosition = HOP;
        frame = 0;
        chosenPrevious = -1;
        nominal = 0;
        ledgerCount = 0;
        producedOutput = 0;
    }

    int process(float[] out, int offset, int frames) {
        int produced = 0;
        while (produced < frames) {
            if (readyPosition >= HOP) synthesize();
            int copy = Math.min(HOP - readyPosition, frames - produced);
            System.arraycopy(ready, readyPosition, out, offset + produced, copy);
            readyPosition += copy;
            produced += copy;
        }
        // Returns frames as given, because synthesis never runs short: ensure keeps pulling from
        // the source.
        return frames;
    }

    double inputPositionAtOutput(long outputFrame) {
        if (ledgerCount == 0) return Math.max(0, outputFrame);
        int last = ledgerCount - 1;
        // Before the first entry, the output is shifted by that entry's difference and clamped at
        // 0.
        if (outputFrame <= ledgerOut[0]) return Math.max(0, outputFrame - ledgerOut[0] + ledgerIn[0]);
        for (int i = 0; i < last; i++) if (outputFrame <= ledgerOut[i + 1]) {
            // Example at rate 1.5: the entries 1024→1024 and 2048→2560 map output 1536 to input
            // 1792.
            double t = (outputFrame - ledgerOut[i]) / (double) (ledgerOut[i + 1] - ledgerOut[i]);
            return ledgerIn[i] + t * (ledgerIn[i + 1] - ledgerIn[i]);
        }
        // Past the ledger: extrapolate with the last slope.
        double slope = last > 0 ? (ledgerIn[last] - ledgerIn[last - 1]) / (ledgerOut[last] - ledgerOut[last - 1]) : 1;
        return ledgerIn[last] + (outputFrame - ledgerOut[last]) * slope;
    }

    private void ensure(long endExclusive) {
        while (inEnd < endExclusive) {
            int live = (int) (inEnd - inBase);
            if (live + scratch.length > in.length) {
                // Drop input that lies before the previous grain, then grow if still short.
                long keep = Math.max(inBase, (chosenPrevious >= 0 ? chosenPrevious : 0) - 1);
                int drop = (int) (keep - inBase);
                if (drop > 0) {
                    System.arraycopy(in, drop, in, 0, live - drop);
                    inBase = keep;
                    live -= drop;
                }
                if (live + scratch.length > in.length)
                    in = Arrays.copyOf(in, in.length * 2);
            }
            source.read(scratch, 0, scratch.length);
            System.arraycopy(scratch, 0, in, (int) (inEnd - inBase), scratch.length);
            inEnd += scratch.length;
        }
    }

    private float at(long position) { return in[(int) (position - inBase)]; }

    private void synthesize() {
        long chosen;
        if (chosenPrevious < 0) {
            ensure(WINDOW);
            chosen = 0;
        } else {
            long expected = Math.round(nominal);
            // Covers the full grain of the last search candidate; the next call covers the
            // template, which ends at chosenPrevious + WINDOW.
            ensure(expected + WINDOW + TOLERANCE + 1);
            ensure(chosenPrevious + WINDOW + 1);
            chosen = search(expected);
        }
        for (int i = 0; i < WINDOW; i++) {
            // The first grain has no earlier grain to overlap, so its first half is left
            // unwindowed instead of fading in from silence.
            float window = frame == 0 && i < HOP ? 1f : HANN[i];
            accumulator[i] += at(chosen + i) * window;
        }
        System.arraycopy(accumulator, 0, ready, 0, HOP);
        readyPosition = 0;
        // The grain's second half stays to be summed with the next grain's first half; Hann
        // windows at half overlap sum to one.
        System.arraycopy(accumulator, HOP, accumulator, 0, HOP);
        Arrays.fill(accumulator, HOP, WINDOW, 0f);
        long outputPosition = frame * HOP + HOP;
        if (ledgerCount == LEDGER) {
            System.arraycopy(ledgerOut, 1, ledgerOut, 0, LEDGER - 1);
            System.arraycopy(ledgerIn, 1, ledgerIn, 0, LEDGER - 1);
            ledgerCount--;
        }
        ledgerOut[ledgerCount] = outputPosition;
        // The grain's centre, chosen + HOP, reaches the output at the start of the next block,
        // hence its pairing with (frame + 1) × HOP.
        ledgerIn[ledgerCount] = chosen + HOP;
        ledgerCount++;
        producedOutput += HOP;
        chosenPrevious = chosen;
        if (frame == 0) nominal = 0;
        // Example at rate 1.5: grains are expected at input frames 0, 1536 and 3072.
        nominal += rate * HOP;
        frame++;
    }

    private long search(long expected) {
        long expectedNext = chosenPrevious + HOP;
        // The template is the input that would follow the previous grain unchanged; candidates are
        // ranked by how well their first half matches it.
        for (int i = 0; i < OVERLAP; i++) template[i] = at(expectedNext + i);
        long first = Math.max(inBase, expected - TOLERANCE);
        long last = expected + TOLERANCE;
        // Coarse pass every 4 samples, then a fine pass around the coarse best.
        double coarseBest = -Double.MAX_VALUE;
        long bestPosition = expected;
        // Coarse scores use every second sample, and ties within 1e-9 go to the position nearest
        // expected.
        for (long p = first; p <= last; p += 4) {
            double score = score(p, 2);
            if (score > coarseBest + 1e-9
                    || (Math.abs(score - coarseBest) <= 1e-9
                    && Math.abs(p - expected) < Math.abs(bestPosition - expected))) {
                coarseBest = score;
                bestPosition = p;
            }
        }
        double best = -Double.MAX_VALUE;
        long fineFirst = Math.max(first, bestPosition - 4);
        long fineLast = Math.min(last, bestPosition + 4);
        for (long p = fineFirst; p <= fineLast; p++) {
            double score = score(p, 1);
            if (score > best + 1e-9
                    || (Math.abs(score - best) <= 1e-9
                    && Math.abs(p - expected) < Math.abs(bestPosition - expected))) {
                best = score;
                bestPosition = p;
            }
        }
        // Prefers the unbroken continuation when it is in range, scores no worse and lies nearer
        // expected than the best found.
        if (Math.abs(expectedNext - expected) <= TOLERANCE
                && score(expectedNext, 1) >= best - 1e-9
                && Math.abs(expectedNext - expected) < Math.abs(bestPosition - expected))
            return expectedNext;
        return bestPosition;
    }

    private double score(long position, int stride) {
        double correlation = 0, currentEnergy = 0;
        int base = (int) (position - inBase);
        for (int i = 0; i < OVERLAP; i += stride) {
            float sample = in[base + i];
            correlation += template[i] * sample;
            currentEnergy += sample * sample;
        }
        // Normalized by the candidate's energy only, since the template's energy is the same for
        // every candidate; a silent candidate scores 0.
        return currentEnergy > 1e-9 ? correlation / Math.sqrt(currentEnergy) : 0;
    }

    static int latencyFrames() { return HOP; }
}
