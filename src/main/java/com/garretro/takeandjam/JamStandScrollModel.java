/*
 * Keeps a vertical scroll offset, clamped to the range 0 to range, that follows a progress
 * fraction from 0 to 1. Drags and pages set the offset directly and start a hold. After
 * MANUAL_HOLD_NANOS, following resumes from wherever the user left the offset.
 */
package com.garretro.takeandjam;

final class JamStandScrollModel
{
    static final long MANUAL_HOLD_NANOS = 3_000_000_000L;

    private double range;
    private double offset;
    private double anchorOffset;
    private double anchorProgress;
    /**
     * NaN means no drag is in progress; during a drag it holds the clamped offset from the drag's
     * start.
     */
    private double dragBase = Double.NaN;
    private boolean hasManual;
    private long lastManual;

    /**
     * Clamped on read because setRange can shrink the range below an offset stored earlier.
     */
    double offset() { return clamp(offset); }
    double range() { return range; }
    boolean dragging() { return !Double.isNaN(dragBase); }

    void setRange(double newRange)
    {
        range = Math.max(0, newRange);
    }

    private double clamp(double value)
    {
        return Math.min(range, Math.max(0, value));
    }

    void onDrag(double displacement, long nanos)
    {
        if (!dragging()) dragBase = clamp(offset);
        // Displacement counts from the touch-down point, so a base of 100 and a finger moved down
        // 40 px gives 60.
        offset = clamp(dragBase - displacement);
        hasManual = true;
        lastManual = nanos;
    }

    void endDrag(long nanos)
    {
        dragBase = Double.NaN;
        hasManual = true;
        lastManual = nanos;
    }

    void page(double delta, long nanos)
    {
        offset = clamp(offset + delta);
        hasManual = true;
        lastManual = nanos;
    }

    // Follows playback progress, pausing for a while after the user scrolled by hand.
    boolean advance(Double progress, long nanos)
    {
        if (progress == null || range <= 0 || dragging()) return false;
        if (hasManual)
        {
            if (nanos - lastManual < MANUAL_HOLD_NANOS) return false;
            // Re-anchoring here makes following carry on from the offset the user chose rather
            // than jumping back.
            anchorOffset = clamp(offset);
            anchorProgress = progress;
            hasManual = false;
        }
        // With anchor offset 200, anchor progress 0.25, progress 0.5 and range 800, this gives 200
        // + 0.25 × 800 = 400.
        double next = clamp(anchorOffset + (progress - anchorProgress) * range);
        boolean changed = next != offset;
        offset = next;
        return changed;
    }

    void reset()
    {
        offset = 0;
        anchorOffset = 0;
        anchorProgress = 0;
        hasManual = false;
        dragBase = Double.NaN;
    }
}
