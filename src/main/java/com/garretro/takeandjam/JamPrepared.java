/*
 * Holds a rendered pattern: either sounds placed on a tick grid or a decoded recording, plus the
 * loop length in ticks. Each sound plays one Pcm, or the next take of a Rotation picked through a
 * cursor map the player supplies. onsetFrame and playbackEndFrame convert tick positions to sample
 * frames using the framesPerBeat rate the caller gives.
 */
package com.garretro.takeandjam;

import java.util.Map;

final class JamPrepared {
    record Buffer(float[] samples) implements Pcm {
        @Override
        public int length() {
            return samples.length;
        }

        @Override
        public float at(int frame) {
            return samples[frame];
        }
    }

    /**
     * Cycles through alternative takes in turn. Copies made from an original share its cursorKey,
     * so they advance one common position; frames is the sum of all take lengths and longest the
     * largest.
     */
    static final class Rotation {
        final Pcm[] takes;
        final int frames;
        final int longest;
        final Rotation cursorKey;

        Rotation(Pcm[] takes) {
            this(takes, null);
        }

        Rotation(Pcm[] takes, Rotation original) {
            this.takes = takes;
            cursorKey = original == null ? this : original.cursorKey;
            int total = 0, max = 0;
            for (Pcm take : takes) {
                total += take.length();
                max = Math.max(max, take.length());
            }
            frames = total;
            longest = max;
        }

        /**
         * The position lives in the caller's map, not in the rotation: with three takes,
         * successive calls return takes 0, 1, 2, 0. At least one take is needed, since the modulo
         * divides by takes.length.
         */
        Pcm strike(Map<Rotation, Integer> cursors) {
            int index = cursors.getOrDefault(cursorKey, 0);
            cursors.put(cursorKey, (index + 1) % takes.length);
            return takes[index];
        }
    }

    static final class Sound {
        final boolean scoreTiming;
        final int startTick;
        final Pcm pcm;
        final Rotation rotation;
        /**
         * Sub-tick offset added to startTick when computing the onset frame.
         */
        final double fractionalTick;
        final float level;
        Sound(int startTick, float[] samples) {
            this(startTick, new Buffer(samples), null, 0d, 1f);
        }
        Sound(int startTick, Pcm pcm, Rotation rotation, double fractionalTick, float level) {
            this(startTick, pcm, rotation, fractionalTick, level, false);
        }
        Sound(int startTick, Pcm pcm, Rotation rotation, double fractionalTick,
              float level, boolean scoreTiming) {
            this.scoreTiming = scoreTiming;
            this.startTick = startTick;
            this.pcm = pcm;
            this.rotation = rotation;
            this.fractionalTick = fractionalTick;
            this.level = level;
        }
    }

    /**
     * Non-null only for recordings, which then carry no sounds.
     */
    final JamPcmSource recording;
    final int lengthTicks;
    /**
     * -1 means the content runs to lengthTicks.
     */
    final int contentEndTick;
    final Sound[] sounds;
    JamPrepared(int lengthTicks, int contentEndTick, Sound[] sounds) {
        this(lengthTicks, contentEndTick, sounds, null);
    }

    private JamPrepared(int lengthTicks, int contentEndTick, Sound[] sounds,
                        JamPcmSource recording) {
        this.recording = recording;
        this.lengthTicks = lengthTicks;
        this.contentEndTick = contentEndTick;
        this.sounds = sounds;
    }

    static JamPrepared recording(int lengthTicks, JamPcmSource source) {
        return new JamPrepared(lengthTicks, -1, new Sound[0], source);
    }

    /**
     * With scoreTiming the whole and fractional parts are rounded separately and summed, so each
     * whole unit lands on the same frame whatever its fraction: at 10.4 frames per unit, 1.5 gives
     * 16 plainly but 10 + 5 = 15 with scoreTiming.
     */
    static long onsetFrame(double beat, double framesPerBeat, boolean scoreTiming) {
        if (!scoreTiming) {
            return Math.round(beat * framesPerBeat);
        }
        double bar = Math.floor(beat);
        return Math.round(bar * framesPerBeat)
            + Math.round((beat - bar) * framesPerBeat);
    }

    /**
     * Ends at the later of the content end and the last frame of any sound starting before it, so
     * tails ringing past the loop are kept; rotations use their longest take as the tail.
     */
    long playbackEndFrame(double framesPerBeat) {
        if (recording != null) {
            return recording.frames();
        }
        int content = contentEndTick >= 0 ? contentEndTick : lengthTicks;
        long end = Math.round(content * framesPerBeat);
        for (Sound sound : sounds) {
            if (sound.startTick < content) {
                long tail = sound.rotation == null ? sound.pcm.length() : sound.rotation.longest;
                end = Math.max(end, onsetFrame(
                    sound.startTick + sound.fractionalTick, framesPerBeat, sound.scoreTiming) + tail);
            }
        }
        return end;
    }

    interface Pcm {
        int length();
        float at(int frame);
    }
}
