/*
 * Wraps a PCM source with smooth fade-in and fade-out over a held length measured in frames. apply
 * converts the durations into frames and skips wrapping when neither fade is non-zero, and source
 * peels off wrappers to reach the underlying PCM.
 */
package com.garretro.takeandjam;

/** Authored fade envelope layered over a PCM source. */
final class AuthoredEnvelope implements JamPrepared.Pcm {
    private final JamPrepared.Pcm source;
    /**
     * held is the playback length in frames, between 1 and the source length; both fades are
     * capped to it.
     */
    private final int held;
    private final int fadeIn;
    private final int fadeOut;

    private AuthoredEnvelope(JamPrepared.Pcm source, int held, int fadeIn, int fadeOut) {
        this.source = source;
        this.held = held;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
    }

    static JamPrepared.Pcm apply(JamPrepared.Pcm source, double holdSeconds,
                                 double fadeInSeconds, double fadeOutSeconds,
                                 double gridBpm) {
        // frames() multiplies by 12 again, so a duration becomes seconds × 2.646E06 / gridBpm
        // frames; at 120 bpm, 1 s gives 22050 frames.
        double tickFrames = 2.646E06 / gridBpm / 12.0;
        int held = Math.min(source.length(),
                Math.max(1, frames(holdSeconds, tickFrames)));
        int fadeIn = Math.min(held, frames(fadeInSeconds, tickFrames));
        int fadeOut = Math.min(held, frames(fadeOutSeconds, tickFrames));
        if (fadeIn == 0 && fadeOut == 0) return source;
        return new AuthoredEnvelope(source, held, fadeIn, fadeOut);
    }

    static JamPrepared.Pcm source(JamPrepared.Pcm pcm) {
        // Recurses through nested envelopes down to the innermost source.
        return pcm instanceof AuthoredEnvelope e ? source(e.source) : pcm;
    }

    private static int frames(double seconds, double tickFrames) {
        // A NaN, infinite, zero or negative duration means no fade.
        if (!Double.isFinite(seconds) || seconds <= 0) return 0;
        return (int) Math.min(Integer.MAX_VALUE, seconds * 12.0 * tickFrames);
    }

    @Override public int length() { return source.length(); }

    @Override public float at(int frame) {
        float value = source.at(frame);
        if (frame < fadeIn) {
            value *= smooth(frame / (double) fadeIn);
        }
        // The fade-out spans [held - fadeOut, held), and frames from held onward are zeroed;
        // without a fade-out, frames past held pass through unchanged.
        if (fadeOut > 0 && frame >= held - fadeOut) {
            if (frame >= held) value *= 0.0F;
            else value *= smooth(1.0 - (frame - held + fadeOut) / (double) fadeOut);
        }
        return value;
    }

    private static float smooth(double value) {
        // This is the smoothstep curve 3v² - 2v³: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
        return (float) (value * value * (3.0 - value * 2.0));
    }
}
