/*
 * Animates the tines of a drawn music box from the playback position. The constructor sorts the
 * cues by beat and spreads their distinct notes evenly across the tines, with the lowest note on
 * tine 0. update is called repeatedly with the current beat and clock; it compares these with the
 * previous call and strikes a tine for each cue passed over, while handling start-up, pauses, long
 * time gaps and loop wraparound. The recorded strike time and strength of each tine then drive
 * displacement, a decaying oscillation, and moving. discontinuity resets the baseline without
 * striking, so a jump in position does not sound every cue in between.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

final class MusicBoxTineMotion {
    /**
     * Tolerance used when comparing beats, so cues that sit exactly on a range boundary are not
     * lost to rounding.
     */
    private static final double EPSILON = 1.0e-7;
    /**
     * How long a strike keeps a tine moving; it matches the 0.85 s cutoff in displacement.
     */
    private static final long DECAY_NANOS = 850_000_000L;
    /**
     * Updates further apart than this are treated as a skip, and no cues are struck for them.
     */
    private static final long MAX_UPDATE_GAP_NANOS = 750_000_000L;

    record Cue(double beat, int note, float gain) {}

    private final int tineCount;
    private final double length;
    private final ArrayList<Cue> cues;
    private final long[] struckAt;
    private final float[] strengths;
    private final HashMap<Integer, Integer> tineByNote = new HashMap<>();

    private double previousBeat;
    private long previousUpdate;
    private boolean initialized, wasPlaying;

    MusicBoxTineMotion(int tines, double durationBeats, List<Cue> source) {
        tineCount = Math.max(1, tines);
        length = Math.max(0, durationBeats);
        cues = new ArrayList<>(source);
        cues.sort(Comparator.comparingDouble(Cue::beat));
        TreeSet<Integer> notes = new TreeSet<>();
        for (Cue cue : cues) notes.add(cue.note);
        int index = 0;
        for (int note : notes) {
            // index * (tineCount - 1) / (n - 1), rounded. With 3 notes on 10 tines: 0, round(4.5)
            // = 5, and 9. A single note goes to the middle tine, 4 for 10 tines.
            int tine = notes.size() == 1
                ? (tineCount - 1) / 2
                : Math.round(index * (tineCount - 1f) / (notes.size() - 1));
            tineByNote.put(note, tine);
            ++index;
        }
        struckAt = new long[tineCount];
        // Long.MIN_VALUE marks a tine that has never been struck; displacement and moving test for
        // it.
        Arrays.fill(struckAt, Long.MIN_VALUE);
        strengths = new float[tineCount];
    }

    /**
     * A note missing from the map falls back to the tine of the nearest mapped note; on a tie, the
     * first one met in HashMap iteration order wins.
     */
    int tineForNote(int note) {
        Integer tine = tineByNote.get(note);
        if (tine != null) return tine;
        if (tineByNote.isEmpty()) return (tineCount - 1) / 2;
        int nearestNote = tineByNote.keySet().iterator().next();
        for (int candidate : tineByNote.keySet())
            if (Math.abs(candidate - note) < Math.abs(nearestNote - note)) nearestNote = candidate;
        return tineByNote.get(nearestNote);
    }

    void discontinuity(double beat, boolean playing, long now) {
        clearMotion();
        previousBeat = clamp(beat);
        previousUpdate = now;
        initialized = true;
        wasPlaying = playing;
    }

    void clearMotion() {
        Arrays.fill(struckAt, Long.MIN_VALUE);
        Arrays.fill(strengths, 0f);
    }

    void update(double beat, boolean playing, long now, double playbackRate) {
        double current = clamp(beat);
        if (!initialized) {
            initialized = true;
            previousBeat = current;
            previousUpdate = now;
            wasPlaying = playing;
            // On the first call, if playback is near the start (at most half a beat per unit of
            // rate), cues from beat 0 up to current are struck. Starting at -2ε lets a cue at beat
            // 0 pass the exclusive lower bound.
            if (playing && current <= Math.max(EPSILON, playbackRate * 0.5))
                strikeRange(-2.0 * EPSILON, current, now, playbackRate, 0.0);
            return;
        }
        if (!playing) {
            previousBeat = current;
            previousUpdate = now;
            wasPlaying = false;
            return;
        }
        if (!wasPlaying) {
            // The allowed jump is three times the beats expected for the elapsed time at this
            // rate, but at least half a beat; for example, 0.1 s at rate 2 gives 0.6 beats.
            double gap = Math.max(0.5, Math.max(0.0, (now - previousUpdate) / 1e9)
                * Math.max(0.01, playbackRate) * 3.0);
            // On resume, cues are struck only when playback restarts from the beginning; resuming
            // mid-score strikes nothing for the paused stretch.
            if (previousBeat <= EPSILON && current <= gap)
                strikeRange(-2.0 * EPSILON, current, now, playbackRate, 0.0);
            previousBeat = current;
            previousUpdate = now;
            wasPlaying = true;
            return;
        }
        long elapsed = now - previousUpdate;
        // A backwards clock or a long gap only resyncs the baseline, without striking anything;
        // wasPlaying stays true.
        if (now < previousUpdate || elapsed > MAX_UPDATE_GAP_NANOS) {
            previousBeat = current;
            previousUpdate = now;
            return;
        }
        double seconds = Math.max(0, elapsed / 1e9);
        double gap = Math.max(0.5, seconds * Math.max(0.01, playbackRate) * 3.0);
        double forward = current - previousBeat;
        if (forward >= -EPSILON) {
            // Forward jumps larger than gap are treated as seeks and strike nothing.
            if (forward <= gap)
                strikeRange(previousBeat, current, now, playbackRate, 0.0);
        } else {
            // Loop wraparound: with length 16, previous 15.5 and current 0.3, wrapped is 0.8. This
            // strikes (15.5, 16], using 0.3 as extra lateness, and then [0, 0.3].
            double wrapped = length - previousBeat + current;
            if (length > 0 && previousBeat >= length * 0.75
                && current <= length * 0.25 && wrapped >= 0 && wrapped <= gap) {
                strikeRange(previousBeat, length, now, playbackRate, current);
                strikeRange(-2.0 * EPSILON, current, now, playbackRate, 0.0);
            }
        }
        previousBeat = current;
        previousUpdate = now;
    }

    double displacement(int tine, long now) {
        if (tine < 0 || tine >= tineCount || struckAt[tine] == Long.MIN_VALUE) return 0.0;
        double age = (now - struckAt[tine]) / 1e9;
        if (age < 0 || age >= 0.85) return 0.0;
        // An exponential decay multiplied by a linear taper that reaches zero at 0.85 s. The
        // cosine oscillates 17 times per second, neighbouring tines swing in opposite directions,
        // and the peak size is 16 × strength.
        double envelope = Math.exp(-age * 4.2) * (1.0 - age / 0.85);
        return ((tine & 1) == 0 ? 1.0 : -1.0)
            * 16.0 * strengths[tine] * envelope * Math.cos(age * Math.PI * 34.0);
    }

    boolean moving(long now) {
        for (long struck : struckAt)
            if (struck != Long.MIN_VALUE && now - struck >= 0 && now - struck < DECAY_NANOS)
                return true;
        return false;
    }

    /**
     * Returns the raw value, which may be Long.MIN_VALUE; an out-of-range tine throws
     * ArrayIndexOutOfBoundsException.
     */
    long lastStrikeNanos(int tine) {
        return struckAt[tine];
    }

    private void strikeRange(double startExclusive, double endInclusive,
        long now, double rate, double wrapOffset) {
        // The end is padded by ε so that a cue exactly at endInclusive is still struck despite
        // rounding.
        double end = endInclusive + EPSILON;
        if (end < startExclusive) return;
        for (Cue cue : cues) {
            if (cue.beat <= startExclusive + EPSILON || cue.beat > end) continue;
            int tine = tineForNote(cue.note);
            // How many beats playback is already past the cue. Dividing by the rate turns this
            // into seconds, so the strike time is set back by that amount and the animation phase
            // matches the cue's real time.
            double progressed = Math.max(0, endInclusive - cue.beat + wrapOffset);
            long lateness = Math.round(progressed / Math.max(0.01, rate) * 1e9);
            // A later cue on the same tine overwrites an earlier one within the same range.
            struckAt[tine] = Math.min(now, now - lateness);
            // Gain is clamped into [0.65, 1], so quiet cues still move the tine visibly.
            strengths[tine] = Math.max(0.65f, Math.min(1f, cue.gain));
        }
    }

    private double clamp(double beat) {
        return Math.max(0.0, Math.min(length, beat));
    }
}
