/*
 * Plays a 16-bit sample buffer as floats, reading it at a fractional step with linear
 * interpolation. A looped sample repeats its tail from the loop frame while held, then fades out
 * linearly over the release, and an optional linear attack ramps the start.
 */
package com.garretro.takeandjam;

import java.nio.ShortBuffer;

final class LocalSamplePcm implements JamPrepared.Pcm {
    private final ShortBuffer samples;
    private final double step;
    private final long held;
    private final int loop;
    private final int attack;
    private final int release;
    private final int frames;

    LocalSamplePcm(ShortBuffer samples, double step, long held,
            int loop, int attack, int fade) {
        this.samples = samples;
        this.step = step;
        this.held = held;
        this.loop = loop;
        this.attack = attack;
        release = fade;
        // A looped sample lasts held plus release frames. An unlooped one ends once the step
        // passes the buffer end, so 1000 samples at step 1.5 give 667 frames.
        frames = (int) Math.min(Integer.MAX_VALUE, loop >= 0
                ? held + fade : (long) Math.ceil(samples.limit() / step));
    }

    @Override
    public int length() { return frames; }

    @Override
    public float at(int frame) {
        int count = samples.limit();
        double index = frame * step;
        if (loop >= 0 && index >= count)
            index = loop + ((index - loop) % (count - loop));
        int first = Math.min(count - 1, (int) index);
        int second = first + 1;
        if (second >= count) second = loop >= 0 ? loop : first;
        // Dividing by 32768 scales the interpolated short to roughly −1 to 1.
        float value = (float) ((samples.get(first)
                + (samples.get(second) - samples.get(first))
                * (index - first)) / 32768D);
        if (attack > 0 && frame < attack)
            value *= Math.min(frame, held) / (float) attack;
        if (loop < 0 || frame < held) return value;
        // When the release starts before the attack has finished, the level reached at held
        // carries into the release.
        if (attack > 0 && held < attack && frame >= attack)
            value *= held / (float) attack;
        return value * (1F - (frame - held) / (float) release);
    }
}
