/*
 * Records one take's raw System and optional microphone WAV files, its alignment estimates, review
 * choices and rendered outputs, and keeps them as a JSON manifest inside the take's own directory.
 * A capture creates an instance, and complete or captureFailed then fills in the timing facts and
 * saves. load and loadStems rebuild instances from disk, migrate older manifests and flag
 * interrupted stems takes. recover produces the usable audio: it either adopts a single surviving
 * track or renders an aligned mix and lead into an aligned- subdirectory, and it saves after each
 * change of output paths so the manifest names the files on disk. Manifest paths are stored
 * relative to the take directory, and on load they are rejected if they resolve outside it.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JamRecovery {
    static final String MANIFEST = "recovery.json";

    /**
     * Written into every manifest; load rejects manifests with a higher version and migrates lower
     * ones, treating a missing version as 1.
     */
    private static final int ALIGNMENT_VERSION = 2;
    private static final String CAPTURE_INTERRUPTED = "录音中断，原始文件已保留在草稿。";
    private static final String STEMS_DIRECTORY = "stems-takes";

    /**
     * The take directory: its name is the take id, and every path in the manifest is resolved
     * against it and confined to it.
     */
    final File dir;
    File system;
    File microphone;
    /**
     * Stays null until timing is known, and recover refuses to mix a microphone take while it is
     * null; complete finally sets it to the combined effective offset.
     */
    Double microphoneOffset;
    Double deviceLatency;
    /**
     * baseOffset comes from the engine, fallbackLag from a latency measurement or the device
     * latency, and autoLag from the alignment estimate (null when that estimate is unusable);
     * effectiveOffset combines them.
     */
    Double baseOffset;
    Double fallbackLag;
    Double autoLag;
    double autoConfidence;
    String autoLevel = "";
    String autoMethod = "";
    boolean autoEnabled = true;
    /**
     * The user's manual trim in milliseconds, clamped on load; globalMs is always zeroed on load
     * and is only folded into fallbackLag for legacy manifests.
     */
    int manualMs;
    double recordingGain = 1.0;
    String recordingStyle = "natural";
    int globalMs;
    /**
     * Insertion-ordered maps keyed by slot, written to the manifest only when non-empty.
     */
    final Map<String, String> savedRenditions = new LinkedHashMap<>();
    final Map<String, String> reviewNames = new LinkedHashMap<>();
    String sourceProjectID;
    String reviewMode = "";
    boolean reviewFinished;
    String alignmentMethod = "";
    // Non-empty when the capture of this take was interrupted; holds the message shown for it.
    String captureProblem = "";
    JSONObject jamVideo;
    File finalFile;
    File alignedSoloFile;
    long created;

    /**
     * Stamps the creation time now; the flag decides whether a microphone.wav path exists. load
     * always passes false and then takes the microphone path from the manifest.
     */
    JamRecovery(final File dir, final boolean microphone) {
        this.dir = dir;
        this.created = System.currentTimeMillis();
        this.system = new File(dir, "system.wav");
        this.microphone = microphone ? new File(dir, "microphone.wav") : null;
    }

    static File root(final Context context) {
        return new File(context.getFilesDir(), "jam-audio");
    }

    static File stemsRoot(final Context context) {
        return new File(context.getFilesDir(), STEMS_DIRECTORY);
    }

    String id() {
        return dir.getName();
    }

    /**
     * Prefers the aligned render while it exists on disk, otherwise dir/solo.wav, which only
     * counts for takes that have a microphone track.
     */
    File soloFile() {
        if (alignedSoloFile != null && alignedSoloFile.isFile()) return alignedSoloFile;
        File solo = new File(dir, "solo.wav");
        return microphone == null || !solo.isFile() ? null : solo;
    }

    /**
     * With leadBackground true on a take without a microphone, soloFile gives null unless an
     * aligned solo exists, so the result falls through to finalFile or the raw System track.
     */
    File audioFor(final boolean leadBackground) {
        File selected = leadBackground ? soloFile() : null;
        if (selected != null) return selected;
        return finalFile != null ? finalFile : system;
    }

    /**
     * Optional values are omitted instead of written as null, so load's has() checks can tell
     * "absent" from zero. relative throws IllegalArgumentException for any file outside dir, and
     * save does not wrap that exception. Gain and style are canonicalized on the way out.
     */
    private JSONObject json() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("system", relative(system));
        if (microphone != null) out.put("microphone", relative(microphone));
        if (microphoneOffset != null) out.put("microphoneOffset", microphoneOffset.doubleValue());
        if (deviceLatency != null) out.put("deviceLatency", deviceLatency.doubleValue());
        if (baseOffset != null) out.put("baseOffset", baseOffset.doubleValue());
        if (fallbackLag != null) out.put("fallbackLag", fallbackLag.doubleValue());
        if (autoLag != null) out.put("autoLag", autoLag.doubleValue());
        out.put("autoConfidence", autoConfidence);
        out.put("autoLevel", autoLevel);
        out.put("autoMethod", autoMethod);
        out.put("autoEnabled", autoEnabled);
        out.put("manualMs", manualMs);
        out.put("recordingGain", JamTakeAlignment.clampGain(recordingGain));
        out.put("recordingStyle", JamVoiceStyle.normalize(recordingStyle));
        out.put("globalMs", globalMs);
        out.put("alignmentVersion", ALIGNMENT_VERSION);
        out.put("alignmentMethod", alignmentMethod);
        if (jamVideo != null) out.put("jamVideo", jamVideo);
        if (sourceProjectID != null) out.put("sourceProjectID", sourceProjectID);
        if (!savedRenditions.isEmpty()) out.put("savedRenditions", new JSONObject(savedRenditions));
        if (!reviewNames.isEmpty()) out.put("reviewNames", new JSONObject(reviewNames));
        if (!reviewMode.isEmpty()) out.put("reviewMode", reviewMode);
        if (reviewFinished) out.put("reviewFinished", true);
        if (!captureProblem.isEmpty()) out.put("captureProblem", captureProblem);
        if (finalFile != null) out.put("finalFile", relative(finalFile));
        if (alignedSoloFile != null) out.put("alignedSoloFile", relative(alignedSoloFile));
        out.put("created", created);
        return out;
    }

    void save() throws IOException {
        try {
            // Create + write + fsync + atomic-rename, so a crash or power loss at any point leaves
            // either the previous or the next complete recovery manifest — never a torn one.
            dir.mkdirs();
            // The .part file sits in the same directory as the manifest, so the rename stays
            // within one filesystem.
            File tmp = new File(dir, MANIFEST + ".part");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(json().toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            Files.move(tmp.toPath(), new File(dir, MANIFEST).toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (JSONException e) {
            // JSON errors are turned into IOException so callers deal with a single failure type.
            throw new IOException(e);
        }
    }

    /**
     * Deletes only the manifest and keeps the audio; load then returns null for this directory, so
     * listings skip it.
     */
    void remove() throws IOException {
        Files.deleteIfExists(new File(dir, MANIFEST).toPath());
    }

    /**
     * Returns null, instead of throwing, when the manifest is missing, unreadable, newer than this
     * code, lacks "system", holds a non-finite number or names a path outside dir.
     */
    static JamRecovery load(final File dir) {
        File manifest = new File(dir, MANIFEST);
        if (!manifest.isFile()) return null;
        try {
            JSONObject json = new JSONObject(new String(
                    Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
            // A manifest from a newer alignment model is ignored rather than misread.
            if (json.optInt("alignmentVersion", 1) > ALIGNMENT_VERSION) return null;
            JamRecovery recovery = new JamRecovery(dir, false);
            recovery.reviewFinished = json.optBoolean("reviewFinished");
            recovery.captureProblem = json.optString("captureProblem", "");
            JSONObject sources = json.optJSONObject("savedRenditions");
            if (sources != null) {
                Iterator<String> keys = sources.keys();
                while (keys.hasNext()) {
                    String slot = keys.next();
                    recovery.savedRenditions.put(slot, sources.getString(slot));
                }
            }
            JSONObject names = json.optJSONObject("reviewNames");
            if (names != null) {
                Iterator<String> keys = names.keys();
                while (keys.hasNext()) {
                    String slot = keys.next();
                    recovery.reviewNames.put(slot, names.getString(slot));
                }
            }
            recovery.reviewMode = json.optString("reviewMode", "");
            // The null fallback keeps sourceProjectID absent, so json() will not write it back.
            recovery.sourceProjectID = json.optString("sourceProjectID", null);
            // The System path is required: getString throws when it is missing, and the whole load
            // fails.
            recovery.system = named(dir, json.getString("system"));
            recovery.microphone = json.has("microphone") ? named(dir, json.getString("microphone")) : null;
            // finite throws on NaN or infinity, which rejects the entire manifest instead of
            // loading a broken offset.
            if (json.has("microphoneOffset")) recovery.microphoneOffset = finite(json.getDouble("microphoneOffset"));
            if (json.has("deviceLatency")) recovery.deviceLatency = finite(json.getDouble("deviceLatency"));
            recovery.alignmentMethod = json.optString("alignmentMethod", "");
            if (json.has("baseOffset")) recovery.baseOffset = finite(json.getDouble("baseOffset"));
            if (json.has("fallbackLag")) recovery.fallbackLag = finite(json.getDouble("fallbackLag"));
            if (json.has("autoLag")) recovery.autoLag = finite(json.getDouble("autoLag"));
            recovery.autoConfidence = json.optDouble("autoConfidence", 0.0);
            recovery.autoLevel = json.optString("autoLevel", "");
            recovery.autoMethod = json.optString("autoMethod", "");
            recovery.autoEnabled = json.optBoolean("autoEnabled", true);
            recovery.manualMs = json.optInt("manualMs", 0);
            recovery.recordingGain = JamTakeAlignment.clampGain(json.optDouble("recordingGain", 1.0));
            recovery.recordingStyle = JamVoiceStyle.normalize(json.optString("recordingStyle", null));
            recovery.globalMs = json.optInt("globalMs", 0);
            // Legacy migration folds the old offset and manual trim into the current lag model.
            // Example: microphoneOffset 0.120 and a converted manualMs of 30 give old = 0.150.
            // With auto applied, autoLag becomes 0.150; otherwise baseOffset becomes 0.150 and
            // fallbackLag 0.
            if (json.optInt("alignmentVersion", 1) < ALIGNMENT_VERSION) {
                recovery.manualMs = JamTakeAlignment.legacyManualToCurrent(recovery.manualMs);
                if (recovery.microphoneOffset != null) {
                    double old = recovery.microphoneOffset + recovery.manualMs / 1_000.0;
                    if (recovery.autoEnabled && recovery.autoLag != null) recovery.autoLag = old;
                    else {
                        recovery.baseOffset = old;
                        recovery.fallbackLag = 0.0;
                    }
                } else if (recovery.globalMs != 0) {
                    recovery.fallbackLag = (recovery.fallbackLag == null ? 0.0 : recovery.fallbackLag)
                            + recovery.globalMs / 1_000.0;
                }
                recovery.globalMs = 0;
            } else {
                // Canonicalize a current manifest's manual trim too, not just legacy ones.
                recovery.manualMs = JamTakeAlignment.clamp(recovery.manualMs);
            }
            recovery.globalMs = 0;
            recovery.jamVideo = json.optJSONObject("jamVideo");
            if (json.has("finalFile")) {
                recovery.finalFile = named(dir, json.getString("finalFile"));
            }
            if (json.has("alignedSoloFile")) {
                recovery.alignedSoloFile = named(dir, json.getString("alignedSoloFile"));
            }
            // Manifests without a creation time use the manifest's modification time, so the sort
            // in all() still has a key.
            recovery.created = json.optLong("created", manifest.lastModified());
            return recovery;
        } catch (IOException | JSONException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Loads a stems take, marking it interrupted when it was never finished and its capture left
     * no final file or an empty microphone track. An interrupted take falls back to its single
     * surviving track, if only one has audio. */
    static JamRecovery loadStems(final File dir) {
        JamRecovery recovery = load(dir);
        if (recovery == null) return null;
        // Only takes that were neither finished in review nor already flagged are checked; an
        // existing problem text is kept as it is.
        if (!recovery.reviewFinished && recovery.captureProblem.isEmpty()) {
            if (recovery.finalFile != null) {
                // A final file exists, but the microphone track it was built from has no audio.
                if (recovery.microphone != null && !hasFrames(recovery.microphone)) {
                    recovery.captureProblem = CAPTURE_INTERRUPTED;
                }
            } else {
                // Capture never produced a final file.
                recovery.captureProblem = CAPTURE_INTERRUPTED;
            }
        }
        // The video box is dropped only when a moments array is present and empty; a missing array
        // leaves it alone.
        if (!recovery.captureProblem.isEmpty()) {
            JSONArray moments = recovery.jamVideo == null
                    ? null : recovery.jamVideo.optJSONArray("moments");
            if (moments != null && moments.length() == 0) {
                // A video box without moments has nothing to recover.
                recovery.jamVideo = null;
            }
            File surviving = recovery.survivingTrack();
            if (surviving != null) {
                // These changes are made in memory only and are not saved. alignedSoloFile is
                // cleared so soloFile falls back to solo.wav or null.
                recovery.finalFile = surviving;
                recovery.alignedSoloFile = null;
            }
        }
        return recovery;
    }

    /**
     * Returns a track only when exactly one of the two has audio; when both or neither do, it
     * returns null.
     */
    private File survivingTrack() {
        boolean system = hasFrames(this.system);
        boolean microphone = hasFrames(this.microphone);
        if (system == microphone) return null;
        return system ? this.system : this.microphone;
    }

    private static Double finite(final double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("non-finite");
        return value;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. For
     * example "../other/system.wav" is rejected. An empty name would name dir itself and is
     * refused too. The non-canonical file is returned.
     */
    private static File named(final File root, final String name) {
        if (name.isEmpty()) throw new IllegalArgumentException(name);
        File file = new File(root, name);
        try {
            Path parent = root.getCanonicalFile().toPath();
            if (!file.getCanonicalFile().toPath().startsWith(parent)) {
                throw new IllegalArgumentException(name);
            }
            return file;
        } catch (IOException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * The inverse of named: dir/aligned-recovered/mix.wav is stored as
     * "aligned-recovered/mix.wav".
     */
    private String relative(final File file) {
        try {
            File root = dir.getCanonicalFile();
            File child = file.getCanonicalFile();
            if (!child.toPath().startsWith(root.toPath())) {
                throw new IllegalArgumentException(file.getPath());
            }
            return root.toPath().relativize(child.toPath()).toString();
        } catch (IOException e) {
            throw new IllegalArgumentException(file.getPath(), e);
        }
    }

    /**
     * A null file, an unreadable file or a bad header all count as having no audio.
     */
    static boolean hasFrames(final File file) {
        if (file == null) return false;
        try {
            return JamWav.info(file).frames() > 0;
        } catch (IOException ignored) {
            return false;
        }
    }

    static List<JamRecovery> all(final File root) {
        return all(root, false);
    }

    /** Stems takes directly under {@link #stemsRoot}. */
    static List<JamRecovery> allStems(final Context context) {
        return all(stemsRoot(context), true);
    }

    /**
     * listFiles returns null when root is missing or is not a directory, and the result is then an
     * empty list; otherwise takes are returned oldest first by created.
     */
    private static List<JamRecovery> all(final File root, final boolean stems) {
        List<JamRecovery> takes = new ArrayList<>();
        File[] directories = root.listFiles(File::isDirectory);
        if (directories == null) return takes;
        for (File directory : directories) {
            JamRecovery recovery = stems ? loadStems(directory) : load(directory);
            if (recovery == null) continue;
            // A take with an empty System track is kept only when it is a stems take or was
            // interrupted, and its microphone track still has audio.
            if (!hasFrames(recovery.system)
                    && !((stems || !recovery.captureProblem.isEmpty()) && hasFrames(recovery.microphone))) continue;
            takes.add(recovery);
        }
        takes.sort((a, b) -> Long.compare(a.created, b.created));
        return takes;
    }

    /**
     * The automatic lag counts only when it is enabled and a usable estimate was stored.
     */
    boolean autoApplied() {
        return autoEnabled && autoLag != null;
    }

    /**
     * Missing base and fallback lags count as zero; autoLag is passed through, possibly null,
     * together with the flag that decides its use.
     */
    double effectiveOffset() {
        return JamTakeAlignment.effectiveOffset(
                baseOffset == null ? 0 : baseOffset,
                fallbackLag == null ? 0 : fallbackLag,
                autoLag, autoEnabled, manualMs);
    }

    /**
     * Changes only the in-memory trim; nothing is saved here.
     */
    void nudge(final int deltaMs) {
        manualMs = JamTakeAlignment.nudge(manualMs, deltaMs);
    }

    void resetManual() {
        manualMs = 0;
    }

    /**
     * The order matters: check the audio, record device timing, save the raw offset, estimate,
     * save again, and only then render through recover.
     */
    void complete(final JamEngine.Result result, final double maxLagSeconds) throws IOException {
        // Fails when the engine reported no System track or the System file holds no frames;
        // JamWav.info may also throw for an unreadable file.
        if (result.system() == null || JamWav.info(this.system).frames() == 0) {
            throw new IOException("本次没有录到有效音频。");
        }
        deviceLatency = Double.isFinite(result.deviceLatencySeconds())
                ? Double.valueOf(result.deviceLatencySeconds()) : null;
        alignmentMethod = result.alignmentMethod() == null ? "" : result.alignmentMethod();
        // Without usable microphone audio the take is System-only. finalFile is set before saving
        // so the manifest names it, and recover then returns system because microphone is now
        // null.
        if (microphone == null || result.microphone() == null || !microphone.isFile()
                || JamWav.info(microphone).frames() == 0) {
            microphone = null;
            finalFile = system;
            save();
            finalFile = recover();
            return;
        }

        // The engine's offset seeds both fields; a non-finite value becomes 0.
        microphoneOffset = baseOffset = Double.isFinite(result.microphoneOffsetSeconds())
            ? result.microphoneOffsetSeconds() : 0;
        save(); // the raw timing fact must survive even if this estimate is interrupted.
        try (JamPcmSource systemPcm = JamWavPcm.open(system);
             JamPcmSource microphonePcm = JamWavPcm.open(microphone)) {
            JamLatency.Estimate fallback = JamLatency.measure(
                    systemPcm, microphonePcm, 90.0);
            // A measurement that is not trustworthy falls back to the device latency, which may
            // itself be null.
            fallbackLag = fallback.trustworthy() ? Double.valueOf(fallback.lagSeconds()) : deviceLatency;

            JamAlignment.Result estimate = JamAlignment.estimate(
                    systemPcm, microphonePcm, maxLagSeconds,
                    deviceLatency == null ? Double.NaN : baseOffset + deviceLatency,
                    600.0);
            autoLevel = estimate.level().name();
            autoMethod = estimate.method();
            autoConfidence = estimate.confidence();
            // An unusable estimate leaves autoLag null, so autoApplied is false and
            // effectiveOffset does not use it.
            autoLag = estimate.usable() ? estimate.lagSeconds() : null;
        }
        // The combined offset is saved before rendering, so a failed render still leaves complete
        // timing for a later recover.
        microphoneOffset = effectiveOffset();
        save();
        finalFile = recover();
    }

    /** Atomically records an interrupted capture, together with the timing facts of the result if any. */
    void captureFailed(final String problem, final JamEngine.Result result) throws IOException {
        // The problem text is stored even when there is no result, and the single save writes it
        // together with any timing facts.
        captureProblem = problem;
        if (result != null) {
            microphoneOffset = baseOffset = Double.isFinite(result.microphoneOffsetSeconds())
                    ? result.microphoneOffsetSeconds() : 0;
            deviceLatency = Double.isFinite(result.deviceLatencySeconds())
                    ? Double.valueOf(result.deviceLatencySeconds()) : null;
            alignmentMethod = result.alignmentMethod() == null ? "" : result.alignmentMethod();
        }
        save();
    }

    /**
     * A stems take is recognized only by the name of its parent directory.
     */
    private boolean isStemsTake() {
        File parent = dir.getParentFile();
        return parent != null && STEMS_DIRECTORY.equals(parent.getName());
    }

    /** Renders the System and microphone tracks, aligned by the given offset, into the given outputs. */
    void renderAligned(final double offset, final File mixOutput,
                       final File leadOutput, final double gain,
                       final String style) throws IOException {
        JamExporter.renderAligned(system, microphone, offset, mixOutput, leadOutput,
                gain, style, isStemsTake());
    }

    /**
     * Deletes a render directory only when it is a direct child of dir named aligned-* and holds
     * none of the current files. Example: after a re-render into aligned-456,
     * dir/aligned-123/mix.wav causes aligned-123 to be removed.
     */
    void discardRender(final File mix) {
        if (mix == null) return;
        File outputDir = mix.getParentFile();
        if (outputDir == null || !dir.equals(outputDir.getParentFile())
                || !outputDir.getName().startsWith("aligned-")) return;
        boolean active = (finalFile != null && outputDir.equals(finalFile.getParentFile()))
                || (alignedSoloFile != null && outputDir.equals(alignedSoloFile.getParentFile()))
                || outputDir.equals(system.getParentFile())
                || (microphone != null && outputDir.equals(microphone.getParentFile()));
        if (!active) StemStore.deleteTree(outputDir);
    }

    File recover() throws IOException {
        // For an interrupted capture, a take with no audio at all is an error, and a single
        // surviving track is returned without any rendering.
        if (!captureProblem.isEmpty()) {
            boolean hasSystem = hasFrames(system);
            boolean hasMicrophone = hasFrames(microphone);
            if (!hasSystem && !hasMicrophone) {
                throw new IOException("本次没有录到有效音频。");
            }
            if (!hasSystem || !hasMicrophone) {
                // Only one track has audio: adopt it as the take as it is.
                File survivor = hasSystem ? system : microphone;
                finalFile = survivor;
                alignedSoloFile = null;
                return survivor;
            }

            // Both tracks survived; fall back to the current offset when none was recorded.
            if (microphoneOffset == null) microphoneOffset = effectiveOffset();
        }

        if (microphone == null) return system;
        if (microphoneOffset == null) {
            throw new IOException(L10n.t("麦克风对齐元数据尚未完成；系统与麦克风原始文件均保留，不能假报完整混音。"));
        }
        // Stems takes always render again into a fresh directory, even when outputs already exist.
        if (isStemsTake()) {
            return recoverStems();
        }
        // Ordinary takes reuse existing outputs and render only what is missing into the fixed
        // aligned-recovered directory, overwriting files of the same name.
        if (finalFile == null || !finalFile.isFile()) {
            File outputDir = new File(this.dir, "aligned-recovered");
            if (!outputDir.exists() && !outputDir.mkdirs()) {
                throw new IOException("录音格式不可用。");
            }
            File mix = new File(outputDir, "mix.wav");
            File lead = new File(outputDir, "solo.wav");
            renderAligned(effectiveOffset(), mix, lead, recordingGain, recordingStyle);
            finalFile = mix;
            alignedSoloFile = lead;
            save();
        } else if (alignedSoloFile == null || !alignedSoloFile.isFile()) {
            File outputDir = new File(this.dir, "aligned-recovered");
            if (!outputDir.exists() && !outputDir.mkdirs()) throw new IOException("录音格式不可用。");
            File lead = new File(outputDir, "solo.wav");
            // Only the lead is missing, so the mix output is null and only the lead is rendered.
            renderAligned(effectiveOffset(), null, lead, recordingGain, recordingStyle);
            alignedSoloFile = lead;
            save();
        }
        return finalFile;
    }

    /** Renders a stems take into a fresh temp directory under [dir], promotes both outputs only once
     * the manifest is saved, and then discards the previous render. On failure the previous outputs
     * stay in place and the temp directory is deleted. */
    private File recoverStems() throws IOException {
        // The temp directory name starts with aligned-, so discardRender will recognize it as
        // disposable once it is replaced later.
        File scratch = java.nio.file.Files.createTempDirectory(dir.toPath(), "aligned-").toFile();
        File oldMix = finalFile;
        File oldLead = alignedSoloFile;
        File mix = new File(scratch, "mix.wav");
        File lead = new File(scratch, "solo.wav");
        try {
            renderAligned(effectiveOffset(), mix, lead, recordingGain, recordingStyle);
            finalFile = mix;
            alignedSoloFile = lead;
            save();
        } catch (IOException | RuntimeException e) {
            finalFile = oldMix;
            alignedSoloFile = oldLead;
            StemStore.deleteTree(scratch);
            throw e;
        }
        // The old render directories are removed only after the new manifest is saved;
        // discardRender ignores null or still-referenced paths.
        discardRender(oldMix);
        discardRender(oldLead);
        return mix;
    }

}
