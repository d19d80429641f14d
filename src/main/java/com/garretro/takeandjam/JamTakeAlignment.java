/*
 * Computes a take's placement offset in seconds: a legacy manual value when flagged and present,
 * otherwise automatic plus score adjustment, minus a nudge held within ±600 ms and moved in 10 ms
 * steps.
 */
package com.garretro.takeandjam;

/** Pure platform-free take-placement math. */
final class JamTakeAlignment {
    static final int STEP_MS = 10;
    static final int LIMIT_MS = 600;

    private JamTakeAlignment() {}

    static double effectiveOffset(double automaticSeconds, double scoreAdjustmentSeconds,
                                  Double legacyManualSeconds, boolean legacyManual, int placementNudgeMs) {
        double base = legacyManual && legacyManualSeconds != null
                ? legacyManualSeconds
                : automaticSeconds + scoreAdjustmentSeconds;
        // Nudge is in milliseconds, so base 1.0 with nudge 50 gives 0.95.
        return base - clamp(placementNudgeMs) / 1000.0;
    }

    static int nudge(int current, int direction) {
        // A zero direction only re-clamps the current value.
        if (direction == 0) return clamp(current);
        return clamp(current + (direction < 0 ? -STEP_MS : STEP_MS));
    }

    static int clamp(int value) { return Math.max(-LIMIT_MS, Math.min(LIMIT_MS, value)); }
    /**
     * Non-finite gain falls back to 1; others are held to 0–2.
     */
    static double clampGain(double gain) { return Double.isFinite(gain) ? Math.max(0, Math.min(2, gain)) : 1; }

    /**
     * Sign is flipped and clamped, so legacy 700 becomes -600.
     */
    static int legacyManualToCurrent(int legacyMs) { return clamp(-legacyMs); }
}
