/*
 * Estimates tempo, beat times and key for an audio file. It hashes the file, rejects durations
 * that are not positive or exceed 60 minutes, and splits stems. It then decodes the whole file to
 * a temporary raw PCM file in the cache for onset and harmonic analysis. Before returning, it
 * checks that size, modification time and hash still match the values taken at the start. Progress
 * runs 0.01, then 0.01–0.70 during stem separation, then 0.85, 0.99 and 1.0.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.DoubleConsumer;

final class EssentialsAnalyzer {
    private EssentialsAnalyzer() {}

    static AnalysisData detect(Context context, File source, OfflineAnalyzer.Control control,
                                DoubleConsumer progress) throws Exception {
        long size = source.length();
        long modified = source.lastModified();
        String sha = OfflineAnalyzer.hash(source, control);
        double durationMs = VocalConversion.durationSeconds(source) * 1000.0;
        // The negated comparison also rejects NaN. Valid values are above 0 and at most 3,600,000
        // ms.
        if (!(durationMs > 0.0) || durationMs > 60.0 * 60.0 * 1000.0)
            throw new IOException("分析支持最长 60 分钟音频。");

        progress.accept(0.01);
        StemStore.Result stems = StemStore.separate(source, (value, message) ->
                        progress.accept(0.01 + 0.69 * value), control.stems);
        control.check();
        StemCore.Cancel cancel = () -> control.cancelled;
        File original = new File(context.getCacheDir(),
                "analysis-original-" + UUID.randomUUID() + ".pcm");
        try {
            StemDecoder.decode(source, original, cancel, value -> { });
            // Treats each 4 bytes as one frame at 44.1 kHz. For example, 17,640,000 bytes gives
            // 4,410,000 frames, which is 100,000 ms.
            double ms = (original.length() / 4 / 44100.0) * 1000.0;
            RecordingAnalysisCore.Estimate rhythm = onset(stems.drums, null, ms, control, cancel);
            // When the drums stem yields no estimate, onset detection runs a second time over the
            // full decoded mix.
            if (rhythm == null) rhythm = onset(null, original, ms, control, cancel);
            progress.accept(0.85);
            RecordingAnalysisCore.HarmonicStream harmony =
                    new RecordingAnalysisCore.HarmonicStream(44100.0, original.length() / 4);
            AnalysisPcm.streamRaw(original, harmony::add, cancel);
            RecordingAnalysisCore.Key key = RecordingAnalysisCore.key(harmony, ms);
            control.check();
            progress.accept(0.99);
            // Analysis results are returned only if the file is unchanged since the first hash was
            // taken.
            if (size != source.length() || modified != source.lastModified()
                    || !sha.equals(OfflineAnalyzer.hash(source, control)))
                throw new IOException("音频已变化，请重新分析");
            double[] beats = rhythm == null ? new double[0] : rhythm.rhythm.beats;
            int keep = 0;
            while (keep < beats.length && beats[keep] <= durationMs) keep++;
            beats = keep == beats.length ? beats : Arrays.copyOf(beats, keep);
            // Tempo is zero when no beats survive, and the beat array passed on is then empty.
            double tempo = rhythm == null || beats.length == 0 ? 0 : rhythm.rhythm.bpm;
            progress.accept(1.0);
            // A missing key gives tonic −1, major and score 0. Support and periodicity are capped
            // at 1.
            return new AnalysisData(sha, source, tempo, key == null ? -1 : key.tonic,
                    key != null && key.minor, key == null ? 0 : key.score, tempo == 0 ? new double[0] : beats,
                    durationMs,
                    rhythm == null ? 0 : Math.min(1, rhythm.rhythm.support),
                    rhythm == null ? 0 : Math.min(1, rhythm.periodicity),
                    rhythm == null ? 0 : rhythm.reliableWindowFraction);
        } finally {
            // The temporary PCM file is deleted on success, cancellation or error.
            original.delete();
        }
    }

    /**
     * Exactly one of drums or original is read: drums as WAV, original as raw PCM.
     */
    private static RecordingAnalysisCore.Estimate onset(File drums, File original, double durationMs,
                                                        OfflineAnalyzer.Control control,
                                                        StemCore.Cancel cancel) throws Exception {
        RecordingAnalysisCore.OnsetStream stream =
                new RecordingAnalysisCore.OnsetStream(44100.0);
        if (drums != null) AnalysisPcm.streamWav(drums, stream::add, cancel);
        else AnalysisPcm.streamRaw(original, stream::add, cancel);
        return stream.estimate(durationMs, control::check);
    }
}
