/*
 * Renders a voice through a chain built per style from JamVoiceStyleTable parameters. The chain is
 * optional highpass and EQ biquads, an optional compressor, an optional feedback echo, and an
 * optional reverb made of a predelay, parallel damped combs and series allpasses. The dry signal,
 * echo and reverb are then mixed and scaled by the output gain. Every stage keeps state across
 * process calls, so one instance serves one stream fed sample by sample in order. render builds a
 * fresh instance, processes the buffer, then runs silence through for a faded tail. Styles without
 * table parameters pass samples through unchanged.
 */
package com.garretro.takeandjam;

/** Offline voice/room style renderer. */
final class JamVoiceStyle {
    static final String NATURAL = "natural";
    /**
     * IDS and TITLES are parallel arrays. normalize accepts only exact, case-sensitive matches
     * from IDS.
     */
    static final String[] IDS = {"natural", "studio", "ktv", "concert", "hall", "church"};
    static final String[] TITLES = {"原声", "录音棚", "KTV", "演唱会", "音乐厅", "教堂"};
    /**
     * Internal kind for the highpass, kept distinct from the band kinds 0, 1 and 2 that Biquad
     * accepts.
     */
    private static final int HIGHPASS = -1;

    static String normalize(String rawStyle) {
        if (rawStyle != null) {
            for (String style : IDS) {
                if (style.equals(rawStyle)) return style;
            }
        }
        // Null or unknown styles fall back to natural.
        return NATURAL;
    }

    static int frames(double seconds, int sampleRate) {
        // Rounds to the nearest frame: 0.0123 s at 48000 Hz is 590.4, giving 590.
        return (int) Math.floor(seconds * sampleRate + 0.5);
    }

    private static double dbToGain(double decibels) {
        // Converts decibels to an amplitude ratio: -6 dB gives about 0.501.
        return Math.pow(10.0, decibels / 20.0);
    }

    private final boolean natural;
    private Biquad[] filters;
    private boolean hasCompressor;
    private double threshold;
    private double slope;
    private double attack;
    private double release;
    private double envelope;
    private boolean hasEcho;
    private double[] echoBuffer;
    private int echoIndex;
    private double echoFeedback;
    private double echoDamp;
    private double echoLow;
    private boolean hasReverb;
    private double[] predelay;
    private int predelayIndex;
    private double[][] combBuffers;
    private double[] combFeedback;
    private int[] combIndex;
    private double[] combStore;
    private double combDamp;
    private double[][] allpassBuffers;
    private int[] allpassIndex;
    private double allpassFeedback;
    private double inputGain;
    private double wet;
    private double dry;
    private double echoWet;
    private double outputGain;
    private int tailFrames;
    private int fadeFrames;

    JamVoiceStyle(String rawStyle, int sampleRate) {
        this(JamVoiceStyleTable.forStyle(normalize(rawStyle)), sampleRate);
    }

    JamVoiceStyle(JamVoiceStyleTable.Parameters parameters, int sampleRate) {
        // Null parameters mean pass-through. Every other field then keeps its default, and
        // tailFrames stays 0, so render returns a same-length copy.
        natural = parameters == null;
        if (parameters == null) return;

        // The highpass, when configured, takes slot 0 so it runs before the EQ bands; 0.7071 is
        // the Butterworth Q.
        filters = new Biquad[parameters.bands().length + (parameters.highpassHz() > 0 ? 1 : 0)];
        int filterIndex = 0;
        if (parameters.highpassHz() > 0) {
            filters[filterIndex++] = new Biquad(
                HIGHPASS,
                parameters.highpassHz(),
                0,
                0.7071,
                sampleRate
            );
        }
        for (JamVoiceStyleTable.Band band : parameters.bands()) {
            filters[filterIndex++] = new Biquad(
                band.kind(),
                band.freq(),
                band.gainDb(),
                band.q(),
                sampleRate
            );
        }

        JamVoiceStyleTable.Compressor compressor = parameters.compressor();
        hasCompressor = compressor != null;
        if (compressor != null) {
            threshold = dbToGain(compressor.thresholdDb());
            // Exponent of the gain reduction. Ratio 4 gives -0.75, so an envelope at twice the
            // threshold scales the sample by 2^-0.75 ≈ 0.595, leaving the level near 1.19 times
            // the threshold.
            slope = 1 / compressor.ratio() - 1;
            // One-pole smoothing coefficients: 10 ms at 48000 Hz spans 480 samples, giving
            // exp(-1/480) ≈ 0.9979.
            attack = Math.exp(-1 / ((compressor.attackMs() * 0.001) * sampleRate));
            release = Math.exp(-1 / ((compressor.releaseMs() * 0.001) * sampleRate));
        }

        JamVoiceStyleTable.Echo echo = parameters.echo();
        hasEcho = echo != null;
        if (echo != null) {
            // Ring buffer holding exactly one delay period, with at least one frame so indexing
            // never fails.
            echoBuffer = new double[Math.max(1, frames(echo.delayMs() * 0.001, sampleRate))];
            echoFeedback = echo.feedback();
            // Coefficient of a one-pole lowpass that darkens each echo repeat in the feedback
            // path.
            echoDamp = Math.exp(-2 * Math.PI * echo.dampHz() / sampleRate);
        }

        JamVoiceStyleTable.Reverb reverb = parameters.reverb();
        hasReverb = reverb != null;
        if (reverb != null) {
            // May have zero length, in which case process skips the predelay.
            predelay = new double[frames(reverb.predelayMs() * 0.001, sampleRate)];
            int branchCount = JamVoiceStyleTable.COMB_DELAYS_44K.length;
            combBuffers = new double[branchCount][];
            combFeedback = new double[branchCount];
            combIndex = new int[branchCount];
            combStore = new double[branchCount];
            for (int branch = 0; branch < branchCount; branch++) {
                // Delays are tabulated at 44100 Hz and rescaled to the actual sample rate.
                int delayFrames = frames(
                    JamVoiceStyleTable.COMB_DELAYS_44K[branch] / 44100.0,
                    sampleRate
                );
                combBuffers[branch] = new double[delayFrames];
                // Per-loop gain chosen so the signal falls by 10^-3 (60 dB) after decaySeconds.
                // Example: decay 2 s at 44100 Hz with 1000 frames gives 10^-0.034 ≈ 0.925.
                combFeedback[branch] = Math.pow(
                    10.0,
                    -3.0 * delayFrames / (reverb.decaySeconds() * sampleRate)
                );
            }
            combDamp = Math.exp(-2 * Math.PI * reverb.dampHz() / sampleRate);

            int allPassCount = JamVoiceStyleTable.ALLPASS_DELAYS_44K.length;
            allpassBuffers = new double[allPassCount][];
            allpassIndex = new int[allPassCount];
            for (int allPass = 0; allPass < allPassCount; allPass++) {
                allpassBuffers[allPass] = new double[
                    frames(JamVoiceStyleTable.ALLPASS_DELAYS_44K[allPass] / 44100.0, sampleRate)
                ];
            }
            allpassFeedback = 0.5;
            inputGain = 0.015;
            wet = reverb.wet();
        }

        dry = parameters.dry();
        echoWet = parameters.echoWet();
        outputGain = dbToGain(parameters.outputGainDb());
        tailFrames = frames(parameters.tailSeconds(), sampleRate);
        // The fade can never be longer than the tail, so fadeStart in tailGain is never negative.
        fadeFrames = Math.min(tailFrames, frames(parameters.fadeSeconds(), sampleRate));
    }

    boolean natural() {
        return natural;
    }

    int tailFrames() {
        return tailFrames;
    }

    double process(double input) {
        if (natural) return input;
        double sample = input;
        // Stage order matters: filters, then compressor, then echo, then reverb. The reverb input
        // includes the echo, so the repeats reverberate too.
        for (Biquad filter : filters) sample = filter.process(sample);

        if (hasCompressor) {
            double magnitude = Math.abs(sample);
            // The envelope follower rises with the attack coefficient and falls with release. Gain
            // reduction applies only while the envelope is above the threshold.
            double coefficient = magnitude > envelope ? attack : release;
            envelope = coefficient * envelope + (1 - coefficient) * magnitude;
            if (envelope > threshold) {
                sample *= Math.pow(envelope / threshold, slope);
            }
        }

        double delay = 0;
        if (hasEcho) {
            // Reads the sample written one delay ago, lowpasses it for the feedback path, and
            // outputs it unfiltered as the echo.
            double read = echoBuffer[echoIndex];
            echoLow = echoDamp * (echoLow - read) + read;
            delay = read;
            echoBuffer[echoIndex] = sample + echoFeedback * echoLow;
            echoIndex = echoIndex + 1 == echoBuffer.length ? 0 : echoIndex + 1;
        }

        double reverb = 0;
        if (hasReverb) {
            double pre = sample + delay;
            // Plain ring buffer: the output is the value written predelay.length samples earlier.
            if (predelay.length > 0) {
                double read = predelay[predelayIndex];
                predelay[predelayIndex] = pre;
                predelayIndex = predelayIndex + 1 == predelay.length ? 0 : predelayIndex + 1;
                pre = read;
            }
            double combInput = pre * inputGain;
            double sum = 0;
            for (int comb = 0; comb < combBuffers.length; comb++) {
                double[] buffer = combBuffers[comb];
                int index = combIndex[comb];
                double out = buffer[index];
                // Each comb lowpasses its own output in combStore before feeding it back, so high
                // frequencies die away faster. The raw outputs are summed.
                combStore[comb] = out * (1 - combDamp) + combStore[comb] * combDamp;
                buffer[index] = combInput + combFeedback[comb] * combStore[comb];
                combIndex[comb] = index + 1 == buffer.length ? 0 : index + 1;
                sum += out;
            }
            double diffused = sum;
            for (int allPass = 0; allPass < allpassBuffers.length; allPass++) {
                double[] buffer = allpassBuffers[allPass];
                int index = allpassIndex[allPass];
                double out = buffer[index];
                // Each stage stores its input plus half the delayed value and outputs the delayed
                // value minus its input. The stages run in series on the comb sum.
                buffer[index] = diffused + allpassFeedback * out;
                diffused = out - diffused;
                allpassIndex[allPass] = index + 1 == buffer.length ? 0 : index + 1;
            }
            reverb = diffused * wet;
        }

        // Dry, echo and reverb are independent weights, all scaled by the output gain.
        return (dry * sample + echoWet * delay + reverb) * outputGain;
    }

    double tailGain(int tailFrameIndex) {
        // Raised-cosine fade over the last fadeFrames frames that reaches 0 on the final tail
        // frame. Example: tailFrames 10 and fadeFrames 4 give fadeStart 6; frame 6 yields about
        // 0.854 and frame 9 yields 0. With fadeFrames 0, every index render passes returns 1.
        int fadeStart = tailFrames - fadeFrames;
        if (tailFrameIndex < fadeStart) return 1;
        return 0.5 +
            0.5 * Math.cos(Math.PI * (tailFrameIndex - fadeStart + 1.0) / fadeFrames);
    }

    // Processes the input, then feeds tailFrames of silence through the same filter, delay and
    // reverb state, applying the cosine fade to that tail.
    static double[] render(String style, double[] input, int sampleRate) {
        JamVoiceStyle renderer = new JamVoiceStyle(style, sampleRate);
        // The output is the input length plus the tail; for natural the tail is 0.
        double[] output = new double[input.length + renderer.tailFrames];
        for (int frame = 0; frame < input.length; frame++) {
            output[frame] = renderer.process(input[frame]);
        }
        for (int tail = 0; tail < renderer.tailFrames; tail++) {
            // Feeding silence lets the echo and reverb buffers drain into the tail.
            output[input.length + tail] = renderer.process(0) * renderer.tailGain(tail);
        }
        return output;
    }

    /**
     * Second-order IIR filter with coefficients divided by a0, so a0 is effectively 1. z1 and z2
     * carry state between samples.
     */
    private static final class Biquad {
        final double b0;
        final double b1;
        final double b2;
        final double a1;
        final double a2;
        double z1;
        double z2;

        Biquad(int kind, double freq, double gainDb, double q, int sampleRate) {
            double limitedQ = q;
            double omega = 2 * Math.PI * freq / sampleRate;
            double cosine = Math.cos(omega);
            double alpha = Math.sin(omega) / (2 * limitedQ);
            // Square root of the linear gain, which the peak and shelf formulas use: +6 dB gives
            // about 1.413.
            double amplitude = Math.pow(10.0, gainDb / 40.0);
            double normalizedB0;
            double normalizedB1;
            double normalizedB2;
            double normalizedA1;
            double normalizedA2;
            // The highpass ignores gainDb.
            if (kind == HIGHPASS) {
                normalizedB0 = (1 + cosine) / 2;
                normalizedB1 = -(1 + cosine);
                normalizedB2 = normalizedB0;
                normalizedA1 = -2 * cosine;
                normalizedA2 = 1 - alpha;
                double a0 = 1 + alpha;
                b0 = normalizedB0 / a0;
                b1 = normalizedB1 / a0;
                b2 = normalizedB2 / a0;
                a1 = normalizedA1 / a0;
                a2 = normalizedA2 / a0;
                return;
            }
            // Kind 1 is a peaking band that boosts or cuts by gainDb around freq, with its width
            // set by Q.
            if (kind == 1) {
                normalizedA1 = -2 * cosine;
                normalizedA2 = 1 - alpha / amplitude;
                normalizedB0 = 1 + alpha * amplitude;
                normalizedB1 = normalizedA1;
                normalizedB2 = 1 - alpha * amplitude;
                double a0 = 1 + alpha / amplitude;
                b0 = normalizedB0 / a0;
                b1 = normalizedB1 / a0;
                b2 = normalizedB2 / a0;
                a1 = normalizedA1 / a0;
                a2 = normalizedA2 / a0;
                return;
            }
            // Kinds 0 and 2 are the low and high shelves, which share shelfAlpha.
            if (kind == 0 || kind == 2) {
                double shelfAlpha = 2 * Math.sqrt(amplitude) * alpha;
                if (kind == 0) {
                    normalizedB0 = amplitude *
                        ((amplitude + 1) - (amplitude - 1) * cosine + shelfAlpha);
                    normalizedB1 = amplitude * 2 * ((amplitude - 1) - (amplitude + 1) * cosine);
                    normalizedB2 = amplitude *
                        ((amplitude + 1) - (amplitude - 1) * cosine - shelfAlpha);
                    double a0 = (amplitude + 1) + (amplitude - 1) * cosine + shelfAlpha;
                    normalizedA1 = -2 * ((amplitude - 1) + (amplitude + 1) * cosine);
                    normalizedA2 = (amplitude + 1) + (amplitude - 1) * cosine - shelfAlpha;
                    b0 = normalizedB0 / a0;
                    b1 = normalizedB1 / a0;
                    b2 = normalizedB2 / a0;
                    a1 = normalizedA1 / a0;
                    a2 = normalizedA2 / a0;
                    return;
                }
                normalizedB0 = amplitude *
                    ((amplitude + 1) + (amplitude - 1) * cosine + shelfAlpha);
                normalizedB1 = -2 * amplitude * ((amplitude - 1) + (amplitude + 1) * cosine);
                normalizedB2 = amplitude *
                    ((amplitude + 1) + (amplitude - 1) * cosine - shelfAlpha);
                double a0 = (amplitude + 1) - (amplitude - 1) * cosine + shelfAlpha;
                normalizedA1 = 2 * ((amplitude - 1) - (amplitude + 1) * cosine);
                normalizedA2 = (amplitude + 1) - (amplitude - 1) * cosine - shelfAlpha;
                b0 = normalizedB0 / a0;
                b1 = normalizedB1 / a0;
                b2 = normalizedB2 / a0;
                a1 = normalizedA1 / a0;
                a2 = normalizedA2 / a0;
                return;
            }
            // Any other kind is rejected at construction.
            throw new IllegalArgumentException("band " + kind);
        }

        double process(double input) {
            // Transposed direct form II: the output needs only this input and z1, then both states
            // update for the next sample.
            double output = b0 * input + z1;
            z1 = b1 * input - a1 * output + z2;
            z2 = b2 * input - a2 * output;
            return output;
        }
    }
}
