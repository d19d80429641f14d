/*
 * Keeps process-wide maps of separation jobs and detection jobs keyed by song id, and runs both
 * kinds on one shared low-priority worker thread. detect and start each create a Job and submit
 * work to that thread. The work publishes only through the job's Control, either by commit or by a
 * publication guard, and only after re-checking under the store and project-store locks that the
 * song and its project input are unchanged. cancel and cancelAll mark jobs CANCELLED under the
 * class lock. The status readers read the same maps under that lock for UI and service polling.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Cancellable owner for detached single-song analysis that must outlive Activity objects. */
final class AnalysisWork {
    enum State {RUNNING, SUCCEEDED, FAILED, CANCELLED}

    /**
     * With a single thread, a separation submitted while a detection runs waits in the queue.
     * Priority one below normal keeps UI threads ahead of analysis.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "music-analysis");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Both maps are guarded by the AnalysisWork class lock. Each keeps the latest job per song id
     * until it is replaced or dismissed, so finished states stay readable.
     */
    private static final Map<String, Job> jobs = new HashMap<>();
    private static final Map<String, Job> detections = new HashMap<>();

    /** Current detection job for a song, if any. */
    static synchronized Job detection(String songId) { return detections.get(songId); }

    /** Only an already-finished/cancelled detection is removed; running work remains observable. */
    static synchronized void dismissDetection(String songId) {
        Job job = detections.get(songId); if (job != null && job.state != State.RUNNING) detections.remove(songId);
    }

    /** Detection runs, verifies the source, then publishes once through the cancel token; a running job is shared. */
    static synchronized Job detect(Context context, MusicStore store, MusicStore.Song song) {
        Job existing = detections.get(song.id);
        // A second request for a song whose detection is running returns the same job, so callers
        // share one progress stream instead of queuing duplicate work.
        if (existing != null && existing.state == State.RUNNING) return existing;
        Job job = new Job(song.id); detections.put(song.id, job);
        // The project input is captured now, before the work runs, so checkInput can later detect
        // a project change. It is null when there is no project store or no audio project.
        ProjectLibrary.Input input = sourceInput(store, song);
        job.future = worker.submit(() -> {
            try {
                File file = store.file(song);
                AnalysisData data = EssentialsAnalyzer.detect(context.getApplicationContext(), file, job.control, value -> job.progress = value);
                // A result with neither a positive bpm nor a non-negative tonic counts as failure
                // and lands in the catch below.
                if (data.bpm <= 0 && data.tonic < 0) throw new IOException("自动识别失败，请手动修改。");
                StemsPlayback.verify(file, data.sha, job.control);
                // Locking store and then projects, the same order withSource uses, keeps both
                // stores from changing between checkInput and commitVerifiedAnalysis.
                synchronized (store) {
                    job.control.commit(() -> {
                        ProjectStore projects = store.projectStore();
                        if (projects == null) store.commitVerifiedAnalysis(song, data);
                        else synchronized (projects) {
                            projects.checkInput(input); store.commitVerifiedAnalysis(song, data);
                        }
                        job.state = State.SUCCEEDED;
                    });
                }
            } catch (Exception | OutOfMemoryError e) {
                // Failure is recorded only if the job was not cancelled. OutOfMemoryError is
                // caught too, so an oversized input fails the job instead of escaping the worker
                // task.
                if (!job.control.cancelled) { job.message = L10n.t("自动识别失败，请手动修改。"); job.state = State.FAILED; }
            }
        });
        return job;
    }

    private static ProjectLibrary.Input sourceInput(MusicStore store, MusicStore.Song song) {
        ProjectStore projects = store.projectStore();
        ProjectLibrary.Project project = projects == null ? null : projects.byContent("audio", song.id);
        return project == null ? null : project.input();
    }

    /** Same lifetime guard used by detached separation before stems or analysis is published. */
    static void withSource(MusicStore store, MusicStore.Song song, ProjectLibrary.Input input,
                           OfflineAnalyzer.Guard publish) throws Exception {
        // publish.check() runs only after confirming that the store still holds this exact Song
        // object (by identity, not id). When projects exist, the captured input must also be
        // non-null and still pass checkInput. Any mismatch throws before publication.
        synchronized (store) {
            if (store.song(song.id) != song) throw new IOException("歌曲已移除");
            ProjectStore projects = store.projectStore();
            if (projects != null) synchronized (projects) {
                if (input == null) throw new IOException("歌曲已移除");
                projects.checkInput(input); publish.check();
            } else publish.check();
        }
    }

    static final class Job {
        final String songId; final OfflineAnalyzer.Control control = new OfflineAnalyzer.Control();
        /**
         * These fields are volatile because the worker writes state and progress while UI threads
         * read them, sometimes without the class lock.
         */
        volatile State state = State.RUNNING; volatile double progress; volatile String message;
        volatile String title = ""; Future<?> future;
        Job(String id) { songId = id; }
    }

    static synchronized Job job(String songId) { return jobs.get(songId); }

    /** Verify restored source immediately before isolated extraction; then publish all stems atomically. */
    static synchronized Job start(Context context, MusicStore store, MusicStore.Song song) {
        // Any running separation for the song is cancelled first, so only the newest job for a
        // song id can still publish.
        cancel(song.id); Job job = new Job(song.id); job.title = song.name; jobs.put(song.id, job);
        StemService.start(context.getApplicationContext());
        ProjectLibrary.Input input = sourceInput(store, song);
        // The guard runs at publication time inside the stems control, so SUCCEEDED and progress 1
        // are set only once the source check has passed.
        job.control.stems.guardPublication(guard -> {
            withSource(store, song, input, guard);
            job.progress = 1; job.state = State.SUCCEEDED;
        });
        job.future = worker.submit(() -> {
            try {
                job.control.check(); File file = store.file(song);
                // After resolving links, the audio file must sit directly inside the store
                // directory. Otherwise the job fails with this message, which describe passes
                // through.
                if (!file.getCanonicalFile().getParentFile().equals(store.directory.getCanonicalFile()))
                    throw new IOException("音频已变化，请重新分析");
                // Math.max keeps displayed progress from moving backwards when a later stage
                // reports a lower value.
                StemStore.separate(file, (value, label) -> job.progress = Math.max(job.progress, value), job.control.stems);
                job.control.check();
            } catch (Throwable e) {
                // The cause of an IllegalStateException is unwrapped so the classification below
                // sees the underlying error, such as OutOfMemoryError.
                if (e instanceof IllegalStateException && e.getCause() != null) e = e.getCause();
                // An error arriving after the guard has already marked SUCCEEDED is ignored, so it
                // cannot undo a published result.
                if (job.state != State.SUCCEEDED) {
                    if (job.control.cancelled || e instanceof StemCore.Cancelled || e instanceof InterruptedIOException) { job.state = State.CANCELLED; job.message = L10n.t("已取消"); }
                    else { job.state = State.FAILED; job.message = L10n.t("分轨未完成：{0}").replace("{0}", describe(e)); }
                }
            }
        });
        return job;
    }

    /** App-owned separation must report an OOM-specific reason instead of looking like a bad model. */
    static String describe(Throwable error) {
        if (error instanceof OutOfMemoryError) return L10n.t("设备内存不足，无法分轨。");
        if (error instanceof StemCore.Failure) return L10n.t(error.getMessage());
        // IOException messages are passed on only when they contain at least one CJK ideograph
        // (U+4E00 to U+9FFF). Any other message falls back to the generic text.
        if (error instanceof IOException && error.getMessage() != null && !error.getMessage().isEmpty()
                && error.getMessage().matches(".*[\\u4e00-\\u9fff].*"))
            return L10n.t(error.getMessage());
        return L10n.t("分轨模型运行失败，请重试。");
    }

    /** Cancellation is immediate for UI even when the underlying CPU operation is not cooperative. */
    static synchronized void cancel(String songId) {
        Job job = jobs.get(songId);
        if (job == null || job.state != State.RUNNING) return;
        // Tokens make cooperative stages observable; future.cancel also interrupts the worker.
        job.control.cancel();
        // The state is re-read after control.cancel(). If it is no longer RUNNING, that outcome is
        // kept rather than overwritten with CANCELLED.
        if (job.state != State.RUNNING) return;
        // cancel(true) removes a queued task, or interrupts the worker thread if the task has
        // already started.
        if (job.future != null) job.future.cancel(true);
        job.state = State.CANCELLED; job.message = L10n.t("已取消；上次成功结果仍保留。");
    }

    /** Leaving Activity/process must not leave an extraction or analysis able to publish later. */
    static synchronized void cancelAll() {
        // A snapshot of the keys is iterated, so the loop does not depend on the live map.
        for (String id : new ArrayList<>(jobs.keySet())) cancel(id);
        for (Job job : detections.values()) {
            if (job.state != State.RUNNING) continue;
            job.control.cancel(); if (job.state != State.RUNNING) continue;
            if (job.future != null) job.future.cancel(true);
            job.state = State.CANCELLED;
        }
    }

    /** Library status text for a song's separation job, or null when there is nothing to show. */
    static String libraryLabel(MusicStore.Song song, File file) {
        Job job = job(song.id); if (job == null) return null;
        switch (job.state) {
            // Progress is clamped to 0..1 and truncated, so 0.537 shows 53 and an out-of-range 1.2
            // shows 100.
            case RUNNING: return L10n.t("分轨中 {0}%").replace("{0}", String.valueOf((int) (Math.min(1, Math.max(0, job.progress)) * 100)));
            case FAILED: return L10n.t("分轨失败");
            case CANCELLED: return L10n.t("已取消分轨");
            default: return null;
        }
    }

    /** One-line summary of finished separation jobs; success takes precedence over failure. */
    static synchronized String lastResultMessage() {
        boolean success = false, failure = false;
        for (Job job : jobs.values()) {
            if (job.state == State.SUCCEEDED) success = true;
            else if (job.state == State.FAILED) failure = true;
        }
        return success ? L10n.t("四声部已就绪") : failure ? L10n.t("分轨未完成，请回到 App 重试") : null;
    }

    /** True while any separation job is running; detections are not counted. */
    static boolean anyRunning() {
        synchronized (AnalysisWork.class) {
            for (Job job : jobs.values()) if (job.state == State.RUNNING) return true;
            return false;
        }
    }

    /** Read one coherent service observation without exposing Job internals across components. */
    static synchronized Object[] runningSummary() {
        int count = 0; double progress = 0; String title = "";
        for (Job job : jobs.values()) if (job.state == State.RUNNING) {
            // Only the first running job met supplies the title and progress, and HashMap order
            // decides which one that is. The count covers every running job.
            count++; if (title.isEmpty()) { title = job.title; progress = job.progress; }
        }
        return new Object[]{count, title, progress};
    }

    /** Changes whenever a job's state or running progress percentage changes. */
    static synchronized String signature() {
        StringBuilder value = new StringBuilder();
        // Progress is truncated to whole percent, so 0.501 and 0.509 give the same signature and a
        // poller sees a change only on a percentage step.
        for (Job job : jobs.values()) value.append(job.songId).append(job.state)
            .append(job.state == State.RUNNING ? (int) (job.progress * 100) : 0).append(';');
        return value.toString();
    }

    /** True while any import session is running. */
    static boolean importing() {
        // ImportSession.active is read under the ImportSession class lock, not under
        // AnalysisWork's lock.
        synchronized (ImportSession.class) {
            for (ImportSession live : ImportSession.active.values()) if (live.running) return true;
        }
        return false;
    }
}
