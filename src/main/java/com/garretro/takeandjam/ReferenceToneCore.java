/*
 * Mixes pitched playback voices from recorded PCM roots into 16-bit output. trigger picks the root
 * closest to the requested MIDI note, derives a playback rate from the remaining semitones, the
 * bank's cent offset and the A4 reference, and appends a Voice. render sums every voice per output
 * frame, drops finished ones and soft-clips the sum. A voice either plays its sample once or loops
 * its sustain region with a crossfade until a release fades it over RELEASE_FRAMES. Every entry
 * point that touches the voice list holds the instance lock.
 */
package com.garretro.takeandjam;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;

// Pure PCM layer: choose the nearest recorded root and shift only by the remainder.
final class ReferenceToneCore {
    static final int RATE = 44100;
    /**
     * 44100 / 4 = 11025 frames.
     */
    static final int RELEASE_FRAMES = RATE / 4; // 250 ms release curve
    static final float TUNER_GAIN = 1.5f;
    /**
     * MIDI numbers of the resident roots; the two Sample-array constructors require one sample per
     * entry, in this order.
     */
    static final int[] ROOTS = {48, 50, 52, 55, 59, 62, 65, 69, 72, 76, 79, 83, 86};
    private final Sample[] samples; private final ArrayList<Voice> voices = new ArrayList<>();
    private Bank[] banks; private int instrument;
    static final class Bank {
        final int[] roots; final int[] cents; final Sample[] samples;
        Bank(int[] roots, int[] cents, Sample[] samples) {
            // trigger reads roots, cents and samples at the same chosen index, so all three must
            // have equal, non-zero length.
            if (roots.length == 0 || roots.length != samples.length || cents.length != roots.length)
                throw new IllegalArgumentException("Missing instrument samples");
            this.roots = roots.clone(); this.cents = cents.clone(); this.samples = samples.clone();
        }
    }

    ReferenceToneCore(float[][] rootSamples) {
        if (rootSamples.length != ROOTS.length) throw new IllegalArgumentException("Missing viola roots");
        samples = new Sample[rootSamples.length];
        for (int i = 0; i < samples.length; i++) samples[i] = new Sample(rootSamples[i]);
    }

    ReferenceToneCore(Sample[] resident) {
        if (resident.length != ROOTS.length) throw new IllegalArgumentException("Missing viola roots");
        samples = resident.clone();
    }
    ReferenceToneCore(Bank[] instruments) {
        // Index 0 is read directly, so at least one bank is required; slot 0 is active until
        // instrument is called.
        banks = instruments.clone(); samples = instruments[0].samples;
    }
    /**
     * Out-of-range slots clamp to the first or last bank, so slot 9 with three banks selects 2;
     * without banks the slot stays 0 and is unused.
     */
    synchronized void instrument(int slot) { instrument = banks == null ? 0 : Math.max(0, Math.min(banks.length - 1, slot)); }

    synchronized void trigger(int midi, int referenceHz, float velocity) {
        trigger(midi, referenceHz, velocity, false);
    }

    /** Accepts MIDI notes 23..95 and an A4 reference of 430..450 Hz. */
    synchronized void trigger(int midi, int referenceHz, float velocity, boolean finite) {
        if (midi < 23 || midi > 95 || referenceHz < 430 || referenceHz > 450 || !Float.isFinite(velocity))
            throw new IllegalArgumentException("Invalid reference tone");
        // A new note releases every held sustaining voice, while one-shot voices keep playing.
        for (Voice voice : voices) if (!voice.finite && voice.released < 0) voice.released = 0;
        Bank instrument = banks == null ? null : banks[this.instrument];
        int[] rootMidis = instrument == null ? ROOTS : instrument.roots;
        Sample[] renditions = instrument == null ? samples : instrument.samples;
        int root = 0;
        // The strict comparison keeps the earlier root on a tie: MIDI 57 is two semitones from
        // both 55 and 59 and uses 55.
        for (int i = 1; i < rootMidis.length; i++) if (Math.abs(rootMidis[i] - midi) < Math.abs(rootMidis[root] - midi)) root = i;
        double naturalCents = instrument == null ? 0 : instrument.cents[root];
        Sample sample = renditions[root];
        // Example: MIDI 57 on root 55 with no cents at 442 Hz gives 2^(2/12) * 442/440 ≈ 1.1225 *
        // 1.0045 ≈ 1.128 source frames per output frame.
        double ratio = Math.pow(2, (midi - rootMidis[root] - naturalCents / 100.0) / 12.0)
                * referenceHz / 440.0;
        // Non-bowed samples always play once; bowed ones loop unless finite was requested.
        voices.add(new Voice(sample, ratio, Math.max(0f, Math.min(1f, velocity)),
                finite || !sample.bowed));
    }

    synchronized void volume(float level) {
        // Releasing voices keep their level so their fade-out is unchanged.
        for (Voice voice : voices) if (voice.released < 0)
            voice.level = Math.max(0f, Math.min(1f, level));
    }

    /** Starts the release of voices that would otherwise sustain indefinitely. */
    synchronized void releaseSustain() {
        for (Voice voice : voices) if (!voice.finite && voice.released < 0) voice.released = 0;
    }

    /** Start the 250 ms release curve on every held voice; the mixer retires voices after it. */
    synchronized void release() { for (Voice voice : voices) if (voice.released < 0) voice.released = 0; }
    synchronized void stop() { voices.clear(); }
    synchronized boolean active() { return !voices.isEmpty(); }
    synchronized int voiceCount() { return voices.size(); }
    synchronized void render(short[] out) {
        for (int i = 0; i < out.length; i++) {
            double mixed = 0; for (Voice voice : voices) mixed += voice.next();
            // Removal runs after the frame is mixed, so a voice's last returned value is still
            // summed.
            voices.removeIf(voice -> voice.ended || voice.finite && voice.cursor >= voice.sample.length || voice.released >= RELEASE_FRAMES);
            double magnitude = Math.abs(mixed);
            // Soft-clip peaks above 0.85
            if (magnitude > 0.85) mixed = Math.signum(mixed) * (0.85 + 0.15 * (1 - Math.exp(-(magnitude - 0.85) / 0.15)));
            out[i] = (short) Math.round(mixed * Short.MAX_VALUE);
        }
    }
    static final class Sample {
        final float[] source; final ShortBuffer sharedPcm; final int length, fade, sustainLength; final boolean bowed;
        Sample(float[] loop) { this(loop, true); }
        Sample(float[] loop, boolean bowed) {
            this.bowed = bowed; sharedPcm = null; length = loop.length;
            if (loop.length < (bowed ? 4096 : 2)) throw new IllegalArgumentException("Sustain sample too short");
            source = Arrays.copyOf(loop, loop.length);
            // The crossfade spans at most 882 frames (20 ms at RATE) or a quarter of the sample;
            // the loop excludes that tail and blends it back over the loop start.
            fade = Math.min(882, loop.length / 4); sustainLength = loop.length - fade;
        }
        Sample(ShortBuffer loop) {
            if (loop.limit() < 2) throw new IllegalArgumentException("Sample too short");
            source = null; sharedPcm = loop.asReadOnlyBuffer(); length = loop.limit();
            bowed = false; fade = 0; sustainLength = length;
        }
        float value(int frame) { return sharedPcm == null
                ? source[frame] : sharedPcm.get(frame) / 32768f; }
        float at(int frame, boolean finite, boolean wrapped) {
            // A finite bowed voice fades linearly through the tail, reaching zero at the last
            // frame.
            if (bowed && finite && frame >= sustainLength)
                return value(frame) * ((length - frame - 1) / (float) fade);
            // After the first wrap, the first fade frames blend the excluded tail into the loop
            // start: with fade 882, frame 441 takes half of each.
            if (wrapped && frame < fade)
                return value(sustainLength + frame) * (1 - frame / (float) fade) + value(frame) * (frame / (float) fade);
            return value(frame);
        }
    }

    private static final class Voice {
        final double step; final boolean finite; final Sample sample;
        double cursor; float level; long age; boolean ended; int released = -1; boolean loop;
        Voice(Sample sample, double step, float level, boolean finite) {
            this.sample = sample; this.step = step; this.level = level; this.finite = finite;
        }
        float next() {
            int usable = finite ? sample.length : sample.sustainLength;
            if (finite && cursor >= usable) { ended = true; return 0; }
            // Subtracting the span keeps the fractional position, so pitch stays continuous across
            // the wrap.
            while (cursor >= usable) { cursor -= usable; loop = true; }
            int frame = (int) cursor;
            float current = sample.at(frame, finite, loop);
            int next = frame + 1;
            // At the loop end the target is the crossfaded loop start; a finite voice interpolates
            // toward silence.
            float target = next < usable ? sample.at(next, finite, loop)
                    : finite ? 0 : sample.at(0, false, true);
            // Bowed voices ramp in over 1323 frames (30 ms).
            float entry = sample.bowed ? Math.min(1f, age / 1323f) : 1f;
            if (released >= 0)
                entry *= Math.max(0f, 1f - (released++) / (float) RELEASE_FRAMES);
            float value = (float) (current + (target - current) * (cursor - frame))
                    * level * entry * TUNER_GAIN;
            cursor += step; age++; return value;
        }
    }
}
