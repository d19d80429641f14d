/*
 * Keeps the four-stem cache under files/StemCache/<SHA-256 of the source>/, one WAV per stem.
 * separate hashes the source, reuses a complete cache, or else decodes it to raw PCM, runs the stem
 * model over it into a temporary folder and publishes that folder under the source's hash, through
 * the token's publication guard when one is set. restore reads a complete cache back, or null.
 * submit runs one separation at a time on a background thread and reports it through status();
 * clear, clearCache and cacheBytes go through StemCacheGuard, so leased stems are never deleted.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class StemStore {
    /** Stem names in JamStems.NAMES' order; each stem is stored as <name>.wav. */
    static final String[] STEMS = {"vocals", "drums", "bass", "other"};
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "stem-store");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    private static File root;
    private static volatile Status status = new Status(false, null, null, 0);
    private static CancelToken running;

    private StemStore() { }

    interface Progress { void update(double fraction, String message); }

    /** Runs the final move of a finished separation, handed over as the guard's check(). */
    interface Publication { void publish(OfflineAnalyzer.Guard move) throws Exception; }

    static final class CancelToken {
        private volatile boolean cancelled;
        private volatile OrtStemModel model;
        private volatile Publication publication;

        /** Also stops a model run in progress, which then ends as Cancelled. */
        void cancel() {
            cancelled = true;
            OrtStemModel current = model;
            if (current != null) current.terminate();
        }

        boolean isCancelled() { return cancelled; }

        void guardPublication(Publication publication) { this.publication = publication; }
    }

    /** The one job that submit runs: its source path, last message and progress 0..1. */
    static final class Status {
        final boolean active;
        final String source, message;
        final double progress;

        Status(boolean active, String source, String message, double progress) {
            this.active = active;
            this.source = source;
            this.message = message;
            this.progress = progress;
        }
    }

    static final class Result {
        final File directory, vocals, drums, bass, other;
        final long frames;
        private final long modified;

        private Result(File directory, long frames) {
            this.directory = directory;
            this.frames = frames;
            vocals = file("vocals");
            drums = file("drums");
            bass = file("bass");
            other = file("other");
            modified = Math.max(Math.max(vocals.lastModified(), drums.lastModified()),
                    Math.max(bass.lastModified(), other.lastModified()));
        }

        File file(String stem) { return new File(directory, stem + ".wav"); }

        /** True while every stem file is still there with this result's length. */
        boolean stillOnDisk() {
            for (String stem : STEMS) {
                File file = file(stem);
                if (!file.isFile() || file.length() != StemCore.WavWriter.HEADER + frames * 4) return false;
            }
            return true;
        }

        /** The same cache folder holding the same files (a redone separation is another cache). */
        boolean sameCache(Result other) {
            return other != null && directory.equals(other.directory) && frames == other.frames
                    && modified == other.modified;
        }
    }

    static void init(Context context) {
        root = new File(context.getApplicationContext().getFilesDir(), "StemCache");
    }

    static Result separate(File source, Progress progress, CancelToken token) throws IOException {
        String sha;
        try {
            sha = OfflineAnalyzer.hash(source, () -> {
                if (token.isCancelled()) throw new StemCore.Cancelled();
            });
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        File target = new File(root, sha);
        Result cached = restore(source, sha);
        if (cached != null) {
            publish(token, () -> {
                if (token.isCancelled()) throw new StemCore.Cancelled();
            });
            return cached;
        }
        File work = new File(root, "work-" + UUID.randomUUID());
        if (!work.mkdirs()) throw new IOException("分轨未完成，请重试。");
        try {
            File raw = new File(work, "source.pcm");
            progress.update(0, L10n.t("正在分轨…"));
            StemDecoder.decode(source, raw, token::isCancelled,
                    value -> progress.update(0.1 * value, L10n.t("正在分轨…")));
            int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
            StemCore.WavWriter[] writers = new StemCore.WavWriter[StemCore.MODEL_ORDER.length];
            try (OrtStemModel model = new OrtStemModel(AiResources.model(), threads);
                 StemCore.RawPcm pcm = new StemCore.RawPcm(raw)) {
                token.model = model;
                if (token.isCancelled()) model.terminate();
                for (int i = 0; i < writers.length; i++)
                    writers[i] = new StemCore.WavWriter(new File(work, StemCore.MODEL_ORDER[i] + ".wav"));
                StemCore.separate(model, pcm, StemCore.WINDOW, writers,
                        fraction -> progress.update(0.1 + 0.9 * fraction, L10n.t("正在分离声部…")),
                        token::isCancelled);
            } finally {
                token.model = null;
                for (StemCore.WavWriter writer : writers) if (writer != null) writer.close();
            }
            Files.delete(raw.toPath());
            publish(token, () -> {
                if (token.isCancelled()) throw new StemCore.Cancelled();
                synchronized (StemStore.class) {
                    StemCacheGuard.clear(target);
                    Files.move(work.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
                }
            });
            Result result = restore(source, sha);
            if (result == null) throw new StemCore.Failure("声部文件不完整，请重新生成。");
            return result;
        } finally {
            deleteTree(work);
        }
    }

    private static void publish(CancelToken token, OfflineAnalyzer.Guard move) throws IOException {
        try {
            if (token.publication == null) move.check();
            else token.publication.publish(move);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The cache of this source, or null when there is none or the source can't be read. */
    static Result restore(File source) {
        try {
            return restore(source, OfflineAnalyzer.hash(source, () -> { }));
        } catch (Exception e) {
            return null;
        }
    }

    /** The complete cache for the source whose SHA-256 is sha, or null. */
    static Result restore(File source, String sha) throws IOException {
        File directory = new File(root, sha);
        if (!directory.isDirectory()) return null;
        long frames = -1;
        for (String stem : STEMS) {
            long count;
            try {
                count = StemCore.wavFrames(new File(directory, stem + ".wav"));
            } catch (IOException incomplete) {
                return null;
            }
            if (count <= 0 || frames >= 0 && count != frames) return null;
            frames = count;
        }
        return new Result(directory, frames);
    }

    static Status status() { return status; }

    static boolean isRunning() { return status.active; }

    /** Runs one separation in the background; status() follows it until it ends. */
    static synchronized void submit(File source, Progress progress, CancelToken token) {
        running = token;
        status = new Status(true, source.getPath(), L10n.t("准备本地分轨…"), 0);
        worker.execute(() -> {
            String message;
            try {
                separate(source, (fraction, text) -> {
                    status = new Status(true, source.getPath(), text, fraction);
                    if (progress != null) progress.update(fraction, text);
                }, token);
                message = L10n.t("四声部已就绪");
            } catch (Throwable error) {
                message = AnalysisWork.describe(error);
            }
            status = new Status(false, source.getPath(), message, 1);
        });
    }

    static synchronized void cancelAll() {
        if (running != null) running.cancel();
    }

    static void clear(Result result) throws IOException {
        StemCacheGuard.clear(result.directory);
    }

    static void clearCache() throws IOException {
        StemCacheGuard.clear(root);
    }

    static long cacheBytes() throws IOException {
        return StemCacheGuard.bytes(root);
    }

    static void deleteTree(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
