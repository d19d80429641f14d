/*
 * Turns finger rotation around a music-box crank into playback of a score. explore decides, from
 * recent rotation deltas, whether the user has turned far enough and widely enough: over a rolling
 * window it sums the absolute rotation and records which of 12 angular sectors were touched. After
 * activate resets the state, move converts rotation into beats and stops at the ends of the score,
 * or wraps when repeating. It reports each stretch of beats passed over through the Span callback.
 * canSave becomes true once four beats of motion are played or an end is reached.
 */
package com.garretro.takeandjam;

import java.util.ArrayDeque;

final class MusicBoxMotion {
    boolean active, completed;
    double position, length, played;
    final ArrayDeque<Movement> history = new ArrayDeque<>();

    record Movement(double radians, long time, int sector) {}

    boolean explore(double delta, long now, int touchedSector) {
        // A pause longer than 2 s drops the earlier history, so separate slow gestures do not add
        // up.
        if (!history.isEmpty() && now - history.peekLast().time > 2000) history.clear();
        int touched = 0;
        // Counts how many 30° sectors this delta sweeps, capped at 12; steps run 0..count
        // inclusive. For example, a delta of 1.0 rad gives ceil(1.0 / 0.524) = 2, so touchedSector
        // and the two sectors after it are marked.
        for (int step = 0, count = Math.min(12,
            (int) Math.ceil(Math.abs(delta) / (Math.PI * 2 / 12))); step <= count; ++step) {
            int offset = delta > 0 ? step : -step;
            touched |= 1 << Math.floorMod(touchedSector + offset, 12);
        }
        history.add(new Movement(Math.abs(delta), now, touched));
        while (!history.isEmpty() && now - history.peekFirst().time > 8000) history.remove();
        double turns = 0;
        int sectors = 0;
        for (Movement movement : history) {
            turns += movement.radians;
            sectors |= movement.sector;
        }
        // Needs at least two full turns (4π) within the last 8 s, spread over at least 6 of the 12
        // sectors.
        return turns >= Math.PI * 4 && Integer.bitCount(sectors) >= 6;
    }

    void activate(double beats) {
        active = true;
        length = beats;
        played = 0;
        position = 0;
        completed = false;
        history.clear();
    }

    boolean canSave() {
        return played >= 4 || completed;
    }

    void move(double delta, boolean repeat, Span span) {
        if (!active || length <= 0) return;
        // One beat per quarter turn, so a full turn moves four beats; the sign of delta sets the
        // direction.
        double remaining = 2 * delta / Math.PI;
        // played counts beats of motion in either direction, so turning back and forth still
        // counts toward canSave.
        played += Math.abs(remaining);
        // The guard stops after 32 passes, so a large delta on a very short repeating score drops
        // whatever rotation is left.
        for (int guard = 0; Math.abs(remaining) > 1.0e-9 && guard++ < 32; ) {
            double before = position;
            if (remaining > 0) {
                double beats = Math.min(remaining, length - position);
                position += beats;
                // Starting exactly at 0, from is nudged just below zero so the half-open span
                // (from, to] includes a note at beat 0.
                span.crossed(before == 0 ? -1.0e-10 : before, position, true);
                remaining -= beats;
                if (position >= length) {
                    completed = true;
                    // Without repeat, any rotation past the end is discarded and position stays at
                    // the boundary.
                    if (!repeat) return;
                    position = 0;
                }
            } else {
                double beats = Math.min(-remaining, position);
                position -= beats;
                span.crossed(before, position, false);
                remaining += beats;
                if (position <= 0) {
                    completed = true;
                    if (!repeat) return;
                    position = length;
                }
            }
        }
    }

    @FunctionalInterface
    interface Span {
        void crossed(double from, double to, boolean forward);
    }
}
