/*
 * Renders metronome clicks into 44100 Hz sample buffers, with the accent sound on the first beat
 * of each measure and each beat start rounded from a fractional frame spacing.
 */
package com.garretro.takeandjam;

final class JamMetronome {
    private final float[] regular;
    private final float[] accent;
    private final double beatFrames;
    private final int beats;
    private final int longestClick;

    JamMetronome(float[] regular, float[] accent, double tempo, JamMeter meter) {
        this.regular = regular;
        this.accent = accent;
        beatFrames = meter.beatSeconds(tempo) * 44100.0;
        beats = meter.numerator();
        longestClick = Math.max(regular.length, accent.length);
    }

    /**
     * Reports whether the clicks have died away by frame when stopping at target; a negative
     * target never finishes and zero finishes at once. With 22050 frames per beat, 4 beats and
     * target 50000, the last beat before the target is index 2 at 44100, so the end is the later
     * of 44100 plus the regular length and 0 plus the accent length.
     */
    boolean finishedAt(long frame, long target) {
        if (target < 0) return false;
        if (target == 0) return true;
        // Find the last beat that starts before the target frame.
        long index = Math.max(0, (long) Math.ceil(target / beatFrames) - 1);
        while (index > 0 && Math.round(index * beatFrames) >= target) index--;
        long beatFrame = Math.round(index * beatFrames);
        int duration = index % beats == 0 ? accent.length : regular.length;
        long measureFrame = Math.round((index - index % beats) * beatFrames);
        long clickEnd = Math.max(beatFrame + duration, measureFrame + accent.length);
        return frame >= clickEnd;
    }

    void mix(float[] output, int offset, long outputFrame, int count, long stopFrame) {
        // Starting longestClick frames early picks up clicks that began before this buffer and
        // still ring into it.
        long firstBeat = Math.max(0, (long) Math.floor((
                outputFrame - longestClick - 1) / beatFrames));
        long end = outputFrame + count;
        long lastBeat = (long) Math.ceil(end / beatFrames);
        for (long beat = firstBeat; beat <= lastBeat; beat++) {
            long beatFrame = Math.round(beat * beatFrames);
            // Samples are added into output, not written over it, and beats at or after a
            // non-negative stopFrame are skipped.
            if (stopFrame >= 0 && beatFrame >= stopFrame) break;
            float[] sound = beat % beats == 0 ? accent : regular;
            long start = Math.max(outputFrame, beatFrame);
            long soundEnd = Math.min(end, beatFrame + sound.length);
            for (long frame = start; frame < soundEnd; frame++) {
                output[offset + (int) (frame - outputFrame)] += sound[(int) (frame - beatFrame)];
            }
        }
    }
}
