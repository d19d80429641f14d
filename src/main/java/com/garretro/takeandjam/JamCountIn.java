package com.garretro.takeandjam;

/**
 * Count-in rendering for one bar: the emphasis cue plays on the first beat and the normal cue on
 * every other beat; a cue running past the end of the bar lengthens the buffer.
 */
final class JamCountIn {
    final float[] samples;
    final double beatDuration;
    final int beats;

    private JamCountIn(float[] samples, double beatDuration, int beats) {
        this.samples = samples;
        this.beatDuration = beatDuration;
        this.beats = beats;
    }

    int barFrames() {
        return (int) Math.round(beats * beatDuration * 44100.0);
    }

    static JamCountIn build(float[] normal, float[] emphasis, double bpm, JamMeter meter) {
        double beat = meter.beatSeconds(bpm);
        int beats = meter.numerator();
        int[] offsets = new int[beats];
        // The bar length in frames at 44100 per second: 4 beats of 0.5 s give 88200 frames.
        int length = (int) Math.round(beats * beat * 44100.0);
        for (int i = 0; i < beats; i++) {
            offsets[i] = (int) Math.round(i * beat * 44100.0);
            // A cue that runs past the bar extends the buffer.
            length = Math.max(length, offsets[i] + (i == 0 ? emphasis.length : normal.length));
        }
        float[] out = new float[length];
        for (int i = 0; i < beats; i++) {
            float[] cue = i == 0 ? emphasis : normal;
            int at = offsets[i];
            // Cues are summed into the buffer, so overlapping cues add together before protection.
            for (int j = 0; j < cue.length; j++) out[at + j] += cue[j];
        }
        // Every mixed sample goes through the mixer's protection.
        for (int i = 0; i < out.length; i++) out[i] = JamMixer.protect(out[i]);
        return new JamCountIn(out, beat, beats);
    }
}
