/*
 * Coordinates cloud score work: it prunes cached render WAVs, decides whether a score's cloud job
 * still occupies the cloud slot, picks the next waiting score, and serializes tasks. taken and
 * next work on Slot snapshots supplied by the caller. RENDER and PARSER are separate fair locks,
 * so a render never waits on a parse.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

final class ScoreAiConcurrency {
    static final int RETAINED_RENDERS = 3;
    static final long RENDER_GRACE_MILLIS = 10 * 60_000L;
    static final Serial RENDER = new Serial();
    static final Serial PARSER = new Serial();

    interface Check { void check() throws Exception; }

    /**
     * Touches keep, then sorts the other 64-hex-digit WAVs newest first and spares the first two,
     * so three renders remain counting keep. Older ones are deleted only after more than ten
     * minutes untouched. With fewer than three others, nothing is deleted.
     */
    static void pruneRenders(File keep, long now) {
        keep.setLastModified(now);
        File[] renders = keep.getParentFile()
                .listFiles((f, name) -> name.matches("[a-f0-9]{64}\\.wav")
                        && !name.equals(keep.getName()));
        if (renders == null || renders.length < RETAINED_RENDERS) return;
        Arrays.sort(renders, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = RETAINED_RENDERS - 1; i < renders.length; i++) {
            if (now - renders[i].lastModified() > RENDER_GRACE_MILLIS) renders[i].delete();
        }
    }

    static boolean holdsCloud(boolean cloud, boolean dismissed, boolean saved,
                              boolean baked, String phase, String jobStatus, boolean expired) {
        return cloud && !dismissed && !saved && !baked && !phase.equals("done")
                && !expired
                && !List.of("succeeded", "failed", "cancelled", "expired")
                .contains(jobStatus);
    }

    record Slot(String score, boolean holds, boolean waiting, boolean running,
                boolean idle, long createdAt) {}

    static boolean taken(Collection<Slot> slots, String except) {
        for (Slot slot : slots) {
            if (!slot.score().equals(except)
                    && (slot.holds() || (slot.running() && slot.waiting()))) return true;
        }
        return false;
    }

    /**
     * Nothing starts while another slot holds a cloud job or is running and waiting. Otherwise the
     * oldest waiting idle slot wins; on equal createdAt the earlier one in iteration order is
     * kept.
     */
    static String next(Collection<Slot> slots) {
        if (taken(slots, "")) return null;
        Slot best = null;
        for (Slot slot : slots) {
            if (slot.waiting() && slot.idle()
                    && (best == null || slot.createdAt() < best.createdAt())) best = slot;
        }
        return best == null ? null : best.score();
    }

    static final class Serial {
        private final ReentrantLock lock = new ReentrantLock(true);
        <T> T run(Check check, Callable<T> task) throws Exception {
            check.check();
            while (!lock.tryLock(100, TimeUnit.MILLISECONDS)) check.check();
            try {
                check.check();
                return task.call();
            } finally {
                lock.unlock();
            }
        }
    }

    private ScoreAiConcurrency() {}
}
