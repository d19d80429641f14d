/*
 * Tracks one transfer at a time through an increasing attempt number, where 0 means none. attach,
 * cancel and finish each refuse a number that is not current, and every state change happens under
 * this object's monitor.
 */
package com.garretro.takeandjam;

import java.util.function.Consumer;

/** Shared ownership for a transfer: only the active attempt may finish it. */
final class AppUpdateTask {
    private long sequence, active;
    private boolean attached, cancelled;
    synchronized long begin() {
        // Returns 0 while another attempt is active; otherwise it returns the next number, such as
        // 3 after two earlier attempts, with the flags reset.
        if (active != 0) return 0;
        active = ++sequence; attached = false; cancelled = false;
        return active;
    }
    synchronized boolean busy() { return active != 0; }
    synchronized boolean current(long attempt) { return attempt != 0 && active == attempt; }
    synchronized long active() { return active; }
    boolean attach(long attempt) { synchronized (this) {
        if (!current(attempt) || attached) return false;
        attached = true; return true;
    } }
    boolean cancel(long attempt) { synchronized (this) {
        if (current(attempt)) { cancelled = true; return true; }
        return false;
    } }
    /**
     * A stale attempt counts as cancelled, so work left over from a superseded attempt also sees a
     * stop.
     */
    synchronized boolean cancelled(long attempt) { return !current(attempt) || cancelled; }
    /** Hands the finish step to the given queue. */
    void workerFinished(long attempt, Consumer<Runnable> queue, Runnable main) {
        queue.accept(() -> finish(attempt, main));
    }
    boolean finish(long attempt, Runnable action) {
        synchronized (this) {
            if (!current(attempt)) return false;
            try { action.run(); }
            finally { active = 0; attached = false; cancelled = false; }
            return true;
        }
    }
}
