/*
 * Works out what a jam video frame shows at a given playback time: the transport tick, which track
 * roles are enabled and sounding, and the performer and original flags. The constructor copies
 * titles and moments, so the snapshot does not follow later changes to the caller's collections.
 * withSolo derives a solo variant with a new audio offset. moment() either derives state from
 * tempo and the arrangement when nothing was recorded, or looks it up in the moments, which must
 * be sorted by seconds, and interpolates the tick. visibleStart uses moment() to pick an eight-bar
 * window, and presetFor and Layout size the output from a 1080-wide design.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class JamVideoSnapshot {
    final JamArrangement arrangement;
    final Map<String, String> titles;
    final double bpm;
    final int barTicks;
    final double startTick;
    final boolean performer;
    final boolean original;
    final List<Moment> moments;
    final double audioOffset;
    final boolean solo;

    JamVideoSnapshot(
        JamArrangement arrangement,
        Map<String, String> titles,
        double bpm,
        int barTicks,
        double startTick,
        boolean performer,
        boolean original,
        List<Moment> moments,
        double audioOffset,
        boolean solo
    ) {
        this.arrangement = arrangement;
        // Copied, so later changes to the caller's map do not reach the snapshot.
        this.titles = new HashMap<>(titles);
        this.bpm = bpm;
        this.barTicks = barTicks;
        this.startTick = startTick;
        this.performer = performer;
        this.original = original;
        // The list itself cannot change, but each Moment in it is mutable, which is why moment()
        // works on a copy.
        this.moments = Collections.unmodifiableList(new ArrayList<>(moments));
        this.audioOffset = audioOffset;
        this.solo = solo;
    }

    /** Copy of this snapshot with the solo flag and audio offset replaced. */
    JamVideoSnapshot withSolo(boolean soloMode, double transportOffset) {
        // Passes through the constructor, so titles and moments are copied again for the new
        // snapshot.
        return new JamVideoSnapshot(
            arrangement,
            titles,
            bpm,
            barTicks,
            startTick,
            performer,
            original,
            moments,
            transportOffset,
            soloMode
        );
    }

    /** State at the given time, shifted by the audio offset. */
    Moment moment(double seconds) {
        // The offset shifts the lookup time, and any time before zero clamps to the start.
        double transportTime = Math.max(0, seconds + audioOffset);
        if (moments.isEmpty()) {
            // With no recorded moments the tick comes from tempo at 12 ticks per beat: at 120 bpm,
            // 2 s is 4 beats, so the tick is startTick + 48.
            double tick = Math.max(0, startTick + bpm * transportTime / 60.0 * 12.0);
            EnumSet<JamArrangement.Role> enabled = EnumSet.noneOf(JamArrangement.Role.class);
            // In solo mode no role is enabled, so nothing sounds and original is reported false.
            if (!solo) {
                for (JamArrangement.Track track : arrangement.tracks) {
                    if (track.enabled) {
                        enabled.add(track.role);
                    }
                }
            }
            EnumSet<JamArrangement.Role> sounding = EnumSet.noneOf(JamArrangement.Role.class);
            // A zero barTicks is treated as 1. A role counts as sounding only when its track has a
            // block in the current bar.
            int bar = (int) tick / Math.max(1, barTicks);
            for (JamArrangement.Role role : enabled) {
                if (arrangement.track(role).blockAt(bar) != null) {
                    sounding.add(role);
                }
            }
            return new Moment(transportTime, tick, enabled, sounding, performer, original && !solo, true);
        }
        // Binary search for the last moment at or before this time.
        int low = 0;
        // Upper-bound search: low ends at the first moment strictly later than transportTime.
        int high = moments.size();
        while (low < high) {
            int middle = (low + high) / 2;
            if (moments.get(middle).seconds <= transportTime) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        // Times before the first moment fall back to moment 0. Example: with moments at 0, 1 and 2
        // s and a time of 1.5, low ends at 2 and index is 1.
        int index = Math.max(0, low - 1);
        // Copied because seconds, tick and the role sets are overwritten below, and the stored
        // moments must stay as recorded.
        Moment chosen = moments.get(index).copy();
        if (index + 1 < moments.size()) {
            Moment next = moments.get(index + 1);
            // The tick is interpolated only when the next moment is continuous and strictly later,
            // which also prevents division by zero. In the example, progress 0.5 puts the tick
            // halfway between the two moments.
            if (next.continuous && next.seconds > chosen.seconds) {
                double progress = Math.min(
                    1,
                    Math.max(
                        0,
                        (transportTime - chosen.seconds) / (next.seconds - chosen.seconds)
                    )
                );
                chosen.tick += (next.tick - chosen.tick) * progress;
            }
        }
        // The reported time is the requested transport time, not the matched moment's own
        // timestamp.
        chosen.seconds = transportTime;
        if (solo) {
            chosen.enabled = EnumSet.noneOf(JamArrangement.Role.class);
            chosen.sounding = EnumSet.noneOf(JamArrangement.Role.class);
            chosen.original = false;
        }
        return chosen;
    }

    /** First bar of the 8-bar window holding the playhead, clamped to the last full window. */
    int visibleStart(double seconds) {
        // Example with totalBars 20: bar 13 gives window 8, and bar 17 gives 16, clamped to 12 so
        // eight full bars stay visible. Arrangements shorter than eight bars always give 0.
        int bar = (int) Math.max(0, moment(seconds).tick) / Math.max(1, barTicks);
        return Math.min(Math.max(0, arrangement.totalBars - 8), bar / 8 * 8);
    }

    // Output size 1080 wide, with the height following the aspect ratio rounded to an even number.
    static int[] presetFor(double shortSide, double longSide) {
        double shortPx = Math.min(shortSide, longSide);
        double longPx = Math.max(shortSide, longSide);
        // A non-positive side falls back to a 1080 x 1920 preset.
        if (shortPx <= 0) {
            return new int[]{1080, 1920};
        }
        // Example: 1170 x 2532 gives 2532 * 1080 / 1170 = 2337.2; halved that is 1168.6, rounded
        // 1169, doubled 2338.
        int height = (int) Math.round(longPx * 1080.0 / shortPx / 2.0) * 2;
        return new int[]{1080, height};
    }

    /**
     * Mutable state for one instant. The continuous flag on the following moment tells moment()
     * whether to interpolate the tick toward it.
     */
    static final class Moment {
        double seconds;
        double tick;
        Set<JamArrangement.Role> enabled;
        Set<JamArrangement.Role> sounding;
        boolean performer;
        boolean original;
        boolean continuous;

        Moment(
            double seconds,
            double tick,
            Set<JamArrangement.Role> enabled,
            Set<JamArrangement.Role> sounding,
            boolean performer,
            boolean original,
            boolean continuous
        ) {
            this.seconds = seconds;
            this.tick = tick;
            // EnumSet.copyOf on a collection that is not an EnumSet needs at least one element, so
            // empty inputs are swapped for an empty EnumSet. Either way the Moment owns its own
            // sets.
            this.enabled = EnumSet.copyOf(enabled.isEmpty() ? EnumSet.noneOf(JamArrangement.Role.class) : enabled);
            this.sounding = EnumSet.copyOf(
                sounding.isEmpty() ? EnumSet.noneOf(JamArrangement.Role.class) : sounding
            );
            this.performer = performer;
            this.original = original;
            this.continuous = continuous;
        }

        Moment copy() {
            return new Moment(seconds, tick, enabled, sounding, performer, original, continuous);
        }
    }

    /** Canvas geometry scaled from a 1080-wide design. */
    record Layout(
        int width,
        int height,
        double scale,
        double canvasHeight,
        double extra,
        double stageExtra,
        double panelExtra
    ) {
        static Layout of(int width, int height) {
            // Height measured in units of the 1080-wide design. extra is the space beyond 1920 and
            // can be negative; 55% of it goes to the stage and the rest to the panel. Example:
            // 1080 x 2340 gives extra 420, stage 231, panel 189.
            double canvasHeight = height * 1080.0 / width;
            double extra = canvasHeight - 1920.0;
            double stageExtra = 0.55 * extra;
            return new Layout(
                width,
                height,
                width / 1080.0,
                canvasHeight,
                extra,
                stageExtra,
                extra - stageExtra
            );
        }

        double rowHeight(int trackCount) {
            // Rows share the panel's extra height plus a fixed 651 units: panelExtra 189 with 4
            // tracks gives rows of 210.
            return (panelExtra + 690.0 - 39.0) / trackCount;
        }
    }
}
