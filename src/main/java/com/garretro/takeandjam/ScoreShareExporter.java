/*
 * Exports a score snapshot as a shareable PNG image, audio file or video, and lets only one export
 * run at a time. export waits for the single permit, checking for cancellation while it waits,
 * then exportSerial picks the path for the kind. The image path composes the picture and writes it
 * straight into the share root, next to a ".name" sidecar file that holds the display name. The
 * audio and video paths first render a WAV into a new per-export cache folder and hand it to
 * JamVideoExporter. That folder is deleted afterwards whether the export succeeds or fails.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class ScoreShareExporter {
    enum Kind { SCORE, AUDIO, VIDEO }
    /**
     * The one permit serialises exports, and fairness serves waiting exports in arrival order.
     */
    private static final Semaphore EXPORT_QUEUE = new Semaphore(1, true);

    private ScoreShareExporter() {}

    static JamVideoExporter.Result export(Context context, ScoreShareSnapshot snapshot,
                                          Kind kind, JamVideoExporter.Cancel cancel,
                                          JamVideoExporter.Progress progress) throws Exception {
        boolean acquired = false;
        try {
            // A short timed wait replaces a blocking acquire, so a cancellation is noticed within
            // about 50 ms while another export holds the permit.
            while (!(acquired = EXPORT_QUEUE.tryAcquire(50L, TimeUnit.MILLISECONDS))) {
                cancel.check();
            }
            cancel.check();
            return exportSerial(context, snapshot, kind, cancel, progress);
        } catch (InterruptedException cause) {
            Thread.currentThread().interrupt();
            cancel.check();
            throw new JamVideoExporter.CancelledException();
        } finally {
            // The permit is released only if it was acquired, so cancelling while waiting cannot
            // add a permit.
            if (acquired) EXPORT_QUEUE.release();
        }
    }

    private static JamVideoExporter.Result exportSerial(Context context, ScoreShareSnapshot snapshot,
                                                        Kind kind, JamVideoExporter.Cancel cancel,
                                                        JamVideoExporter.Progress progress)
            throws Exception {
        cancel.check();
        if (kind == Kind.SCORE) return exportImage(context, snapshot, cancel, progress);
        snapshot.requirePlayback(kind == Kind.VIDEO);
        File work = new File(context.getCacheDir(), "score-share-work");
        // Removes work folders older than a day that earlier exports left behind because their
        // cleanup never ran.
        cleanOldWork(work);
        File folder = new File(work, UUID.randomUUID().toString());
        if (!folder.mkdirs()) {
            throw new IOException(L10n.t("无法创建分享目录"));
        }
        File wav = new File(folder, "arrangement.wav");
        try {
            ScoreShareAudioRenderer.writeWav(context, snapshot.playback, snapshot.playbackBpm,
                    wav, cancel,
                    fraction -> progress.update(0.05 + fraction * 0.30));
            cancel.check();
            if (kind == Kind.AUDIO) {
                return JamVideoExporter.exportAudio(context, wav, snapshot.title, true,
                        cancel, fraction -> progress.update(0.35 + fraction * 0.65));
            }
            int width = 1080;
            // Height is width divided by the aspect ratio, rounded to an even value, with 540 as
            // the minimum. For example, a ratio of 1.5 gives 720, and a ratio of 3 gives 360,
            // which is raised to 540.
            int height = Math.max(540, (int) Math.round(width / snapshot.aspectRatio / 2.0) * 2);
            try (ScoreShareCompositor.VideoFrames frames =
                         new ScoreShareCompositor.VideoFrames(context, snapshot, width, height)) {
                return JamVideoExporter.exportVideo(context, wav, snapshot.title, width, height,
                        cancel, fraction -> progress.update(0.35 + fraction * 0.65), frames);
            }
        } finally {
            delete(folder);
        }
    }

    private static JamVideoExporter.Result exportImage(Context context, ScoreShareSnapshot snapshot,
                                                       JamVideoExporter.Cancel cancel,
                                                       JamVideoExporter.Progress progress)
            throws Exception {
        File root = JamVideoExporter.root(context);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException(L10n.t("无法创建分享目录"));
        }
        JamVideoExporter.cleanOld(context);
        String display = JamVideoExporter.displayName(snapshot.title, new Date(), "png");
        File output = new File(root, UUID.randomUUID() + ".png");
        File marker = new File(output.getPath() + ".name");
        boolean committed = false;
        Bitmap image = null;
        try {
            // The sidecar is written before the image, so a committed PNG always has its display
            // name beside it.
            Files.write(marker.toPath(),
                    display.getBytes(StandardCharsets.UTF_8));
            image = ScoreShareCompositor.scoreImage(context, snapshot);
            // Once the composite exists the snapshot is recycled, so callers must not reuse it
            // after an image export.
            snapshot.recycle();
            progress.update(0.35);
            cancel.check();
            try (FileOutputStream stream = new FileOutputStream(output)) {
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw new IOException(L10n.t("保存失败，请重试。"));
                }
                stream.getFD().sync();
            }
            cancel.check();
            // committed is set only after the last cancel check, so a late cancellation still
            // deletes both the PNG and its sidecar.
            committed = true;
            progress.update(1.0);
            return new JamVideoExporter.Result(output, display, "image/png");
        } finally {
            if (image != null) image.recycle();
            if (!committed) {
                output.delete();
                marker.delete();
            }
        }
    }

    static void deleteResult(JamVideoExporter.Result result) {
        if (result == null) return;
        result.file().delete();
        // The sidecar path follows the same output-path-plus-".name" rule used by exportImage.
        new File(result.file().getPath() + ".name").delete();
    }

    /**
     * Children are deleted before their parent because File.delete fails on a directory that is
     * not empty.
     */
    private static void delete(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        target.delete();
    }

    private static void cleanOldWork(File work) {
        File[] folders = work.listFiles();
        if (folders != null) {
            // The cutoff is 24 hours earlier: 24 × 60 × 60 × 1000 = 86,400,000 ms before now.
            long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            for (File folder : folders) {
                if (folder.lastModified() < cutoff) delete(folder);
            }
        }
    }
}
