/*
 * Renders a take offline into a mono, 16-bit, 44.1 kHz WAV file. Events are sorted by beat and
 * each becomes a prepared clip with an onset frame. The clips are then mixed in 8192-frame blocks
 * and streamed to a ".part" file. Only after the header is patched and the data synced is that
 * file moved over the output. Interruption and the cancel callback are checked per event and per
 * block, and any failure deletes the partial file.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class ScoreShareAudioRenderer {
    private static final int BLOCK = 8192;

    private ScoreShareAudioRenderer() {
    }

    static void writeWav(Context context, CircleAudio.Take take,
            File output, JamVideoExporter.Cancel cancelled, JamVideoExporter.Progress progress)
            throws Exception {
        // A null take passes tempo 0 here, and the next overload rejects it.
        writeWav(context, take, take == null ? 0 : take.tempo(), output,
                cancelled, progress);
    }

    static void writeWav(Context context, CircleAudio.Take take,
            double tempo, File output, JamVideoExporter.Cancel cancelled,
            JamVideoExporter.Progress progress) throws Exception {
        if (take == null || !Double.isFinite(tempo) || tempo < 30 || tempo > 300)
            throw new IOException(L10n.t("当前乐谱无法播放，请先检查谱子。"));
        // Frames per beat at 44.1 kHz, e.g. 120 bpm gives 22050.
        double frames = 44100 * 60 / tempo;
        ScoreEngineVoices.Batch sounds =
                new ScoreEngineVoices.Batch(context, StyleThemes.descriptor());
        List<Sound> plan = new ArrayList<>();
        // Length starts at the take's nominal length and grows below to fit any clip tail that
        // runs past it.
        long total = Math.round(take.beatLength() * frames);
        List<CircleAudio.Event> sorted = new ArrayList<>(take.events);
        sorted.sort(Comparator.comparingDouble(CircleAudio.Event::beat));
        for (CircleAudio.Event event : sorted) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            cancelled.check();
            ScoreEngineVoices.Clip clip = sounds.note(event.instrument(),
                    event.playbackNote(), event.gain(), event.velocity(),
                    event.duration(), tempo, event.fadeIn(), event.fadeOut());
            // Events without a score event are placed by beat. Score events compute their own
            // onset from the tempo.
            long onset = event.scoreEvent() == null
                    ? Math.round(event.beat() * frames)
                    : event.onsetFrame(tempo);
            plan.add(new Sound(onset, clip.pcm(), clip.level()));
            total = Math.max(total, onset + clip.pcm().length());
        }
        if (total <= 0)
            throw new IOException(L10n.t("当前乐谱无法播放，请先检查谱子。"));
        File parent = output.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create score share folder");
        File incomplete = new File(output.getPath() + ".part");
        boolean finalized = false;
        try (RandomAccessFile file = new RandomAccessFile(incomplete, "rw")) {
            file.setLength(0);
            // The header is written with a zero data length, which is patched once the total is
            // known.
            file.write(JamWav.header(1, 44100, 0));
            float[] mix = new float[BLOCK];
            ByteBuffer bytes = ByteBuffer.allocate(BLOCK * Short.BYTES)
                    .order(ByteOrder.LITTLE_ENDIAN);
            List<Integer> active = new ArrayList<>();
            int next = 0;
            for (long block = 0; block < total; block += BLOCK) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                cancelled.check();
                int count = (int) Math.min(BLOCK, total - block);
                long blockEnd = block + count;
                Arrays.fill(mix, 0, count, 0f);
                // Sounds are admitted in plan order once they start before this block ends, so the
                // plan must stay in start order.
                while (next < plan.size() && plan.get(next).start < blockEnd)
                    active.add(next++);
                for (int index : active) {
                    Sound sound = plan.get(index);
                    // Mixes only the overlap of the sound with this block, e.g. a sound starting
                    // at frame 9000 contributes to block 8192 from mix index 808 onward.
                    long mixStart = Math.max(block, sound.start);
                    long mixEnd = Math.min(blockEnd, sound.start + sound.samples.length());
                    for (long frame = mixStart; frame < mixEnd; frame++)
                        mix[(int) (frame - block)] += sound.samples.at(
                                (int) (frame - sound.start)) * sound.level;
                }
                // A sound that ends inside or at the end of this block is dropped so later blocks
                // skip it.
                active.removeIf(index -> plan.get(index).start
                        + plan.get(index).samples.length() <= blockEnd);
                bytes.clear();
                for (int index = 0; index < count; index++)
                    bytes.putShort((short) Math.round(JamMixer.protect(mix[index]) * 32767f));
                file.write(bytes.array(), 0, count * Short.BYTES);
                progress.update((double) blockEnd / total);
            }
            // Data length is two bytes per mono frame.
            JamWav.patchHeader(file, 1, 44100, total * Short.BYTES);
            file.getFD().sync();
            finalized = true;
        } finally {
            // Reached on any exception or cancellation, so no stale ".part" file is left behind.
            if (!finalized) //noinspection ResultOfMethodCallIgnored
                incomplete.delete();
        }
        // Replaces any existing output in a single atomic move, so readers never see a
        // half-written file.
        Files.move(incomplete.toPath(), output.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private record Sound(long start, JamPrepared.Pcm samples, float level) {
    }
}
