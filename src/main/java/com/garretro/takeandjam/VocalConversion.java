/*
 * Converts a sung or hummed recording into a VocalPattern by chaining several stages. It validates
 * the grid and the recording length, then separates a vocal stem and decodes the original to mono
 * PCM. It extracts pitch-candidate frames and gates them with VoiceGate voice windows, then
 * recovers admitted pitches from paired DSP analyses of both signals. Candidate lists are rescored
 * against the admitted fundamental before VocalScoreDecoder turns them into the pattern. One
 * cancel token is checked between stages, and every failure surfaces as a VocalPattern.Failure,
 * StemCore.Failure or StemCore.Cancelled that describe and failureMessage turn into localized
 * text.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

final class VocalConversion {
    static final String PROGRESS_SEPARATE = "正在分离人声，寻找旋律…";
    static final String PROGRESS_PITCH = "正在提取音高候选与停顿…";
    static final String PROGRESS_VOCAL = "正在提取人声旋律…";
    static final String PROGRESS_FEATURES = "正在提取旋律与前后变化…";
    static final String PROGRESS_KEY = "正在整理调性、节奏与简谱…";
    static final String PROGRESS_CONFIRM = "正在确认可用乐句…";
    static final String CANCELLED = "已取消转换，原录音已保留。";
    static final String INCOMPLETE = "转换未完成，原录音已保留。{0}";

    private VocalConversion() {
    }

    /**
     * Maps a failure to a localized message, and the first matching branch wins. Pattern and stem
     * failures show their own message, out-of-memory gets a fixed text, and anything else gets a
     * generic retry text.
     */
    static String describe(Throwable failure) {
        if (failure instanceof VocalPattern.Failure) {
            return L10n.t(failure.getMessage());
        }
        if (failure instanceof StemCore.Cancelled) {
            return L10n.t(CANCELLED);
        }
        if (failure instanceof OutOfMemoryError) {
            return L10n.t("设备内存不足，无法分轨。");
        }
        if (failure instanceof StemCore.Failure) {
            return L10n.t(failure.getMessage());
        }
        return L10n.t("转换失败，请重试。");
    }

    /**
     * Cancellation returns the cancelled text on its own. Any other failure has describe's text
     * substituted for the {0} placeholder of the incomplete-conversion template.
     */
    static String failureMessage(Throwable failure) {
        if (failure instanceof StemCore.Cancelled) {
            return L10n.t(CANCELLED);
        }
        return L10n.t(INCOMPLETE).replace("{0}", describe(failure));
    }

    /**
     * Reads the container's duration metadata in milliseconds and converts it to seconds, so 95000
     * becomes 95.0. A missing value or any runtime error from the retriever or the number parse is
     * reported as a decode failure.
     */
    static double durationSeconds(File file) throws IOException {
        try (MediaMetadataRetriever metadata = new MediaMetadataRetriever()) {
            metadata.setDataSource(file.getPath());
            String duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) throw new StemCore.Failure("音频无法解码");
            return Long.parseLong(duration) / 1000.0;
        } catch (RuntimeException ex) {
            throw new StemCore.Failure("音频无法解码");
        }
    }

    static VocalPattern prepare(Context context, File recording, String id, VocalPattern.Grid grid,
                                Consumer<String> progress, StemStore.CancelToken cancel)
            throws Exception {
        // Written as !(bpm >= 30) and !(bpm <= 300) so a NaN tempo also fails both tests. The
        // tempo is only checked when the grid follows a beat.
        if (!VocalPattern.supported(grid.meter)
                || Double.isNaN(grid.offsetSeconds) || Double.isInfinite(grid.offsetSeconds)
                || (grid.followedBeat
                        && (grid.quarterBpm == null
                        || !(grid.quarterBpm >= 30) || !(grid.quarterBpm <= 300)))) {
            throw new VocalPattern.Failure("乐句数据无效，请重新录制。");
        }
        // The length limit is checked before separation, so recordings over 180 seconds never
        // reach the costly stem stage.
        if (durationSeconds(recording) > 180.0) {
            throw new VocalPattern.Failure("清唱转简谱目前支持最长 3 分钟的录音，原录音已保留。");
        }
        // Two adapters wrap the same token: guard throws Cancelled for the DSP stages, while inner
        // is polled by the decoders and VoiceGate.
        VocalDsp.Guard guard = () -> {
            if (cancel.isCancelled()) throw new StemCore.Cancelled();
        };
        StemCore.Cancel inner = cancel::isCancelled;
        progress.accept(L10n.t(PROGRESS_SEPARATE));
        // The separator's fraction is ignored, and every callback just repeats the separation
        // message.
        StemStore.Result stem = StemStore.separate(recording,
                (fraction, message) -> progress.accept(L10n.t(PROGRESS_SEPARATE)), cancel);
        guard.check();
        progress.accept(L10n.t(PROGRESS_FEATURES));
        float[] vocal = AnalysisPcm.readWavMono(stem.vocals, inner);
        // A random file name keeps concurrent conversions apart, and the finally block deletes the
        // temporary PCM even when decoding or reading throws.
        File rawRecording = new File(context.getCacheDir(), "vocal-original-" + UUID.randomUUID() + ".pcm");
        float[] original;
        try {
            StemDecoder.decode(recording, rawRecording, inner, fraction -> {
            });
            original = AnalysisPcm.readRawMono(rawRecording, inner);
        } finally {
            rawRecording.delete();
        }
        // The two signals must be sample-aligned because later steps subtract them sample by
        // sample and pair their analysis frames by index.
        if (original.length != vocal.length) {
            throw new VocalPattern.Failure("乐句数据无效，请重新录制。");
        }
        progress.accept(L10n.t(PROGRESS_PITCH));
        List<VocalScoreDecoder.Frame> timeline = VocalAcousticEvidence.extract(original, vocal, guard);
        List<VoiceGate.Window> voiceWindows;
        try (VoiceGate gate = new VoiceGate(context)) {
            voiceWindows = gate.analyze(original, inner);
            boolean originalHasVoice = false;
            for (VoiceGate.Window window : voiceWindows) {
                if (window.confidence >= VoiceGate.THRESHOLD) {
                    originalHasVoice = true;
                    break;
                }
            }
            // Fall back to the separated vocal stem when the original shows no voice.
            if (!originalHasVoice) {
                voiceWindows = new ArrayList<>(voiceWindows);
                voiceWindows.addAll(gate.analyze(vocal, inner));
            }
        }
        // Counts frames that have pitch candidates and fall inside a confident window [start,
        // end). Fewer than 8 such frames aborts the conversion.
        int vocalEvidenceFrames = 0;
        for (VocalScoreDecoder.Frame frame : timeline) {
            if (frame.pitches.isEmpty()) continue;
            for (VoiceGate.Window window : voiceWindows) {
                if (window.start <= frame.time && window.end > frame.time
                        && window.confidence >= VoiceGate.THRESHOLD) {
                    vocalEvidenceFrames++;
                    break;
                }
            }
        }
        if (vocalEvidenceFrames < 8) {
            throw new VocalPattern.Failure(
                    "这段录音暂时无法提取清晰的人声旋律，请靠近麦克风，连续清唱或哼唱一小段后重试。");
        }
        // Both signals are analysed with identical parameters so that frame index i refers to the
        // same time in each.
        VocalDsp.Analysis original2048 =
                VocalDsp.analyze(original, 40, 2000, 8192, true, guard);
        VocalDsp.Analysis vocal2048 =
                VocalDsp.analyze(vocal, 40, 2000, 8192, true, guard);
        // Rounds up to whole blocks of 4410 samples. For example, 10000 samples give
        // (10000+4409)/4410 = 3 blocks, and the last block holds 1180 samples.
        int blocks = (original.length + 4409) / 4410;
        VocalAdmission.Block[] admissionBlocks = new VocalAdmission.Block[blocks];
        int block = 0;
        for (int offset = 0; offset < original.length; offset += 4410, block++) {
            guard.check();
            int end = Math.min(original.length, offset + 4410);
            // Mean power of the vocal stem and of the residual (original minus vocal) per block
            // feed the admission stage.
            double vocalPower = 0.0;
            double removedPower = 0.0;
            for (int sample = offset; sample < end; sample++) {
                vocalPower += (double) vocal[sample] * vocal[sample];
                double removed = original[sample] - (double) vocal[sample];
                removedPower += removed * removed;
            }
            admissionBlocks[block] = new VocalAdmission.Block(
                    vocalPower / (end - offset), removedPower / (end - offset));
        }
        double[] times = new double[original2048.frames.length];
        for (int index = 0; index < times.length; index++) times[index] = original2048.frames[index].time;
        double[] voiceScores = VoiceGate.scores(times, voiceWindows);
        VocalAdmission.Recovery recovery = VocalAdmission.recover(
                original2048.frames, vocal2048.frames, admissionBlocks, 0,
                grid.followedBeat ? grid.quarterBpm : null, voiceScores, guard);
        // Collects RMS of frames where neither analysis found pitch, which serves as a noise-floor
        // sample.
        ArrayList<Double> emptyRmsValues = new ArrayList<>();
        for (int index = 0; index < original2048.frames.length; index++) {
            if (!original2048.frames[index].hasPitch() && !vocal2048.frames[index].hasPitch()) {
                emptyRmsValues.add(original2048.frames[index].rms);
            }
        }
        Collections.sort(emptyRmsValues);
        double[] rmsValues = new double[original2048.frames.length];
        for (int index = 0; index < rmsValues.length; index++) {
            rmsValues[index] = original2048.frames[index].rms;
        }
        Arrays.sort(rmsValues);
        // The 90th-percentile RMS: with 100 frames it is element 90 of the sorted array. Clamping
        // keeps the index valid for very short inputs.
        double activeLevel = rmsValues[Math.min(rmsValues.length - 1, (int) (rmsValues.length * 0.9))];
        // The median of the unpitched frames is used only when there are at least 20 of them. A
        // value of 0 disables the quiet-frame check below.
        double quietNoise = emptyRmsValues.size() >= 20
                ? emptyRmsValues.get(emptyRmsValues.size() / 2) : 0.0;
        VocalDsp.Frame[] admitted = recovery.frames;
        for (int index = 0; index < timeline.size(); index++) {
            VocalScoreDecoder.Frame frame = timeline.get(index);
            // Timeline frames beyond the admitted range, or without an admitted pitch, lose all
            // candidates.
            if (index >= admitted.length || !admitted[index].hasPitch()) {
                frame.pitches = new ArrayList<>();
                continue;
            }
            double fundamental = admitted[index].pitch;
            // In quiet frames, keep the pitch only if neighbours agree and at least one is voiced.
            if (quietNoise > 0 && quietNoise < 0.40 * activeLevel
                    && frame.rms < 1.8 * quietNoise) {
                int first = Math.max(0, index - 10);
                int last = Math.min(admitted.length - 1, index + 10);
                int agreeing = 0, windowVoiceFrames = 0;
                for (int neighbor = first; neighbor <= last; neighbor++) {
                    boolean agrees = admitted[neighbor].hasPitch()
                            && Math.abs(admitted[neighbor].pitch - fundamental) <= 0.65;
                    if (agrees) agreeing++;
                    if (agrees && voiceScores[neighbor] >= VoiceGate.THRESHOLD) {
                        windowVoiceFrames++;
                    }
                }
                // Needs at least 70% agreement across the up-to-21-frame window. With 21 frames,
                // 15 agreeing passes (0.714) and 14 fails (0.667).
                if (windowVoiceFrames == 0 || (double) agreeing / (last - first + 1) < 0.70) {
                    frame.pitches = new ArrayList<>();
                    continue;
                }
            }
            ArrayList<VocalScoreDecoder.Pitch> pitches = new ArrayList<>();
            for (VocalScoreDecoder.Pitch candidate : frame.pitches) {
                // Candidates more than 0.80 away from the admitted fundamental lose 0.35 strength,
                // floored at zero. For example, 0.5 becomes 0.15.
                double strength = Math.abs(candidate.value - fundamental) > 0.80
                        ? Math.max(0.0, candidate.strength - 0.35) : candidate.strength;
                pitches.add(new VocalScoreDecoder.Pitch(candidate.value, strength, candidate.source));
            }
            frame.pitches = pitches;
            // Non-silent frames keep their 7 strongest candidates plus the fundamental itself as
            // source 2, with its strength capped at 1.0.
            if (!frame.silence) {
                pitches.sort((left, right) -> Double.compare(right.strength, left.strength));
                ArrayList<VocalScoreDecoder.Pitch> limited =
                        new ArrayList<>(pitches.subList(0, Math.min(7, pitches.size())));
                limited.add(new VocalScoreDecoder.Pitch(fundamental, Math.min(1.0,
                        admitted[index].support), 2));
                frame.pitches = limited;
            }
        }
        progress.accept(L10n.t(PROGRESS_KEY));
        // The volatile hook is read once into a local so it cannot change to null between the
        // check and the call. It sees the rewritten timeline just before decoding.
        Consumer<List<VocalScoreDecoder.Frame>> tap = decoderInputTap;
        if (tap != null) tap.accept(timeline);
        VocalPattern pattern = VocalScoreDecoder.decode(timeline, grid, id, guard);
        progress.accept(L10n.t(PROGRESS_CONFIRM));
        guard.check();
        return pattern;
    }

    /**
     * Optional observer of the decoder input. Being static, it applies to every conversion in the
     * process.
     */
    static volatile Consumer<List<VocalScoreDecoder.Frame>> decoderInputTap;
}
