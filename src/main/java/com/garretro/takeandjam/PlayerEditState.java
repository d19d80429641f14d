/*
 * Holds the trim-selection state for a track of known duration, an undo/redo history of earlier
 * selections, and a small counter-based ramp that nudges a value toward a target. reset must be
 * called first so that duration and the full-length selection are set. Every change goes through
 * select, which clamps, enforces a minimum length and records history; move, undo and redo build
 * on it or on the two stacks. transformed is a pure helper that rescales a selection without
 * touching the instance state.
 */
package com.garretro.takeandjam;

import java.util.ArrayDeque;

final class PlayerEditState {
    record Range(long start, long end) {}

    /**
     * Raises a value by a fixed step once every `every` calls until it reaches the target; the
     * fields keep their defaults until start is called.
     */
    final static class Ramp {
        int every = 2;
        float step = .05f, target = 1f;
        int completed;
        boolean enabled;
        /**
         * Inputs are clamped to 1..32 calls, 0.01..0.25 per step and a 0.5..2 target, but enabling
         * compares the unclamped destination with current.
         */
        void start(float current, int repeatCount, float increment, float destination) {
            every = Math.max(1, Math.min(32, repeatCount));
            step = Math.max(.01f, Math.min(.25f, increment));
            target = Math.max(.5f, Math.min(2f, destination));
            completed = 0; enabled = destination > current;
        }
        /**
         * Example with every=2, step=.05, target=1 and current .9: the first call returns .9, the
         * second .95, and the fourth returns 1 and disables the ramp.
         */
        float completed(float current) {
            if (!enabled || ++completed < every) return current;
            completed = 0; float next = Math.min(target, current + step);
            // The 1e-5 tolerance stops float rounding from leaving the ramp enabled just short of
            // the target.
            if (next >= target - 1e-5) enabled = false; return next;
        }
        void stop() { enabled = false; completed = 0; }
    }

    long duration;
    long start;
    long end;
    private final ArrayDeque<Range> undo = new ArrayDeque<>();
    private final ArrayDeque<Range> redo = new ArrayDeque<>();

    void reset(long duration) {
        this.duration = Math.max(0, duration);
        start = 0;
        end = this.duration;
        undo.clear();
        redo.clear();
    }

    /**
     * Both ends are clamped to 0..duration; a result shorter than 250 ms (or the whole duration if
     * that is shorter) is rejected with false and leaves state and history untouched.
     */
    boolean select(long requestedStart, long requestedEnd) {
        long clampedStart = Math.max(0, Math.min(duration, requestedStart));
        long clampedEnd = Math.max(0, Math.min(duration, requestedEnd));
        long minimum = Math.min(250, duration);
        if (clampedEnd - clampedStart < minimum) return false;
        // Re-selecting the current range succeeds without adding an undo entry or clearing redo.
        if (clampedStart == start && clampedEnd == end) return true;
        // History keeps at most 50 entries; the oldest is dropped from the far end of the deque.
        undo.push(new Range(start, end));
        while (undo.size() > 50) undo.removeLast();
        redo.clear();
        start = clampedStart;
        end = clampedEnd;
        return true;
    }

    /**
     * Shifts the range by delta while keeping its length, pinning it so it never runs past 0 or
     * duration.
     */
    boolean move(long delta) {
        long length = end - start;
        long newStart = Math.max(0, Math.min(duration - length, start + delta));
        return select(newStart, newStart + length);
    }

    boolean undo() {
        if (undo.isEmpty()) return false;
        // The current range goes onto the opposite stack, so alternating undo and redo walks back
        // and forth through the same entries.
        redo.push(new Range(start, end));
        Range previous = undo.pop();
        start = previous.start;
        end = previous.end;
        return true;
    }

    boolean redo() {
        if (redo.isEmpty()) return false;
        undo.push(new Range(start, end));
        Range next = redo.pop();
        start = next.start;
        end = next.end;
        return true;
    }

    boolean hasUndo() {
        return !undo.isEmpty();
    }

    boolean hasRedo() {
        return !redo.isEmpty();
    }

    /** Scales the selection length by the ratio and re-anchors it inside the given duration. */
    static Range transformed(Range selection, long duration, double speedRatio,
                             double startTransform, double lengthTransform) {
        // Zero duration, a non-positive speed ratio or any non-finite factor returns the selection
        // unchanged.
        if (duration <= 0 || !Double.isFinite(speedRatio) || speedRatio <= 0
                || !Double.isFinite(startTransform) || !Double.isFinite(lengthTransform)) return selection;
        long minimum = Math.min(250, duration);
        long sourceLength = selection.end() - selection.start();
        long length = Math.min(duration, Math.max(minimum, Math.round(sourceLength / speedRatio)));
        // Example: selection 1000..3000, duration 10000, ratio 2 and both factors 0.5 give length
        // 1000 and position 1000+1000-500=1500, so 1500..2500 keeps the original centre.
        long position = Math.round(selection.start() + sourceLength * startTransform - length * lengthTransform);
        long start = Math.max(0, Math.min(duration - length, position));
        return new Range(start, start + length);
    }
}
