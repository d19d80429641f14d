/*
 * Converts a jam session between the exchange wire map and the local session map, in both
 * directions. toLocal renames fields, resolves each block's pattern id and the top-level
 * references through caller-supplied id and pattern maps, and drops blocks it cannot resolve. It
 * also records bookkeeping keys (exchangeWire, exchangeResolvedBlocks, exchangeResolvedRefs) that
 * toWire reads back later. toWire starts from that stored wire snapshot, overlays the local state
 * and translates ids through export maps. It keeps unresolved foreign blocks where they fit and
 * parks the others in foreignUnresolvedBlocks.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ExchangeJam {
    private ExchangeJam() {}

    /**
     * Keys that toWire strips from its copy of the local map before merging it onto the wire, so
     * renamed or session-only fields and the exchange bookkeeping are never exported under their
     * local names; the shared-name fields among them are put back explicitly afterwards.
     */
    private static final Set<String> LOCAL_SESSION_FIELDS = Set.of(
            "version", "bpm", "key", "keyMinor", "meter", "totalBars",
            "tracks", "originalID", "enabledStems", "mix",
            "originalPlayback", "performerVersion", "recordMicrophone", "monitorMicrophone",
            "scoreSourceID", "scoreDraft", "sourceCalibrations", "recordedPhrases",
            "recordedPatternIds", "exchangeWire", "exchangeResolvedBlocks",
            "exchangeResolvedRefs", "androidLegacyDraft");

    /**
     * Two-step lookup: the raw id is normalized with ExchangeWire.uuid, mapped to an internal id
     * by idMap, then to a pattern by patternMap. A null rawId or a miss in either map gives null,
     * which lets callers chain fallbacks; a raw id present only in patternMap still yields null
     * here.
     */
    static String resolve(String rawId, Map<String, String> idMap,
                          Map<String, String> patternMap) {
        if (rawId == null) return null;
        String internal = idMap.get(ExchangeWire.uuid(rawId));
        return internal == null ? null : patternMap.get(internal);
    }

    /**
     * Builds the local map from a full copy of the wire, so fields it does not rename still travel
     * with it. Every block whose pattern cannot be resolved is left out of its local track and
     * described in the caller's unresolved list, which this method appends to.
     */
    static Map<String, Object> toLocal(Map<String, Object> wire,
                                       Map<String, String> recordingSources,
                                       Map<String, String> scoreSources,
                                       Map<String, String> phraseBlocks,
                                       Map<String, String> recordingPatterns,
                                       Map<String, String> scorePatterns,
                                       Map<String, String> phrasePatterns,
                                       List<String> unresolved) {
        // Keep unknown wire fields for the next export.
        Map<String, Object> local = ExchangeWire.copy(wire);
        // The wire map is kept under exchangeWire so toWire can rebuild from it and restore fields
        // and blocks the local form does not carry.
        local.put("exchangeWire", ExchangeWire.copy(wire));
        local.put("version", 1L);
        local.put("bpm", wire.get("quarterBpm"));
        Map<String, Object> meter = ProjectLibrary.object(wire.get("meter"));
        // The meter becomes a two-element list; for example {numerator: 3, denominator: 4} becomes
        // [3, 4], and toWire reads indexes 0 and 1 back.
        local.put("meter", List.of(meter.get("numerator"), meter.get("denominator")));
        Map<String, Object> arrangement = ProjectLibrary.object(wire.get("arrangement"));
        local.put("totalBars", arrangement.get("totalBars"));

        ArrayList<Object> tracks = new ArrayList<>();
        ArrayList<Object> resolvedBlocks = new ArrayList<>();

        // Ids of this jam's recorded phrases; phrase blocks may refer to them directly.
        LinkedHashMap<String, String> ownRecordedPatterns = new LinkedHashMap<>();
        List<Object> recordedPhrases = PackJson.list(wire.get("recordedPhrases"));
        if (recordedPhrases != null) for (Object o : recordedPhrases) {
            String id = ExchangeWire.uuid(ProjectLibrary.string(ProjectLibrary.object(o), "id"));
            ownRecordedPatterns.put(id, id);
        }
        ArrayList<String> recordedPatternIds = new ArrayList<>(ownRecordedPatterns.keySet());
        local.put("recordedPatternIds", recordedPatternIds);
        for (Object trackValue : ProjectLibrary.array(arrangement.get("tracks"))) {
            // The whole track is copied so its other fields survive; only "blocks" is replaced
            // with the resolved list.
            Map<String, Object> track = ExchangeWire.copy(ProjectLibrary.object(trackValue));
            ArrayList<Object> blocks = new ArrayList<>();
            for (Object blockValue : ProjectLibrary.array(track.get("blocks"))) {
                Map<String, Object> block = ExchangeWire.copy(ProjectLibrary.object(blockValue));
                String patternId = ProjectLibrary.string(block, "patternID");
                // The track role picks the namespace the pattern id resolves in.
                boolean recording = "recording".equals(ProjectLibrary.string(track, "role"));
                // Recording tracks resolve only through the recording namespace; every other role
                // goes through phrase blocks.
                String pattern = recording
                        ? resolve(patternId, recordingSources, recordingPatterns)
                        : resolve(patternId, phraseBlocks, phrasePatterns);
                // Phrase blocks fall back to recorded phrases and raw pattern ids.
                if (pattern == null && !recording)
                    pattern = ownRecordedPatterns.get(ExchangeWire.uuid(patternId));
                if (pattern == null && !recording)
                    pattern = phrasePatterns.get(ExchangeWire.uuid(patternId));
                // A skipped block stays in the exchangeWire snapshot, and its id is not added to
                // exchangeResolvedBlocks, so toWire treats it as foreign and keeps or parks it.
                if (pattern == null) {
                    unresolved.add((recording ? "Jam recording: " : "Jam phrase: ") + patternId);
                    continue;
                }
                // Resolved ids let toWire tell a block the user deleted locally, which stays gone,
                // from one that was never imported.
                resolvedBlocks.add(block.get("id"));
                block.put("pattern", pattern);
                // start and end mirror the bar fields; startBar and endBar also remain in the
                // copy, and toWire overwrites them from start and end.
                block.put("start", block.get("startBar"));
                block.put("end", block.get("endBar"));
                blocks.add(block);
            }
            track.put("blocks", blocks);
            tracks.add(track);
        }
        local.put("tracks", tracks);
        local.put("exchangeResolvedBlocks", resolvedBlocks);
        Map<String, Object> mix = PackJson.map(wire.get("mixLevels"));
        // The local mix is only the "values" map inside mixLevels, or a new empty map when either
        // level is absent.
        local.put("mix", mix == null ? new LinkedHashMap<>()
                : mix.getOrDefault("values", new LinkedHashMap<String, Object>()));
        local.put("originalPlayback", wire.get("originalPlaybackEnabled"));
        local.put("performerVersion", wire.get("performerPreferenceVersion"));

        // A reference that fails to resolve is stored as null locally, while its raw id survives
        // in the exchangeWire snapshot.
        String original = resolve(ProjectLibrary.optional(wire, "originalID"),
                recordingSources, recordingPatterns);
        String scoreReference = resolve(ProjectLibrary.optional(wire, "scoreSourceID"),
                scoreSources, scorePatterns);
        local.put("originalID", original);
        local.put("scoreSourceID", scoreReference);
        // Only references that did resolve are listed, so toWire can tell "cleared by the user"
        // from "never resolved".
        ArrayList<String> resolvedRefs = new ArrayList<>();
        if (original != null) resolvedRefs.add("originalID");
        if (scoreReference != null) resolvedRefs.add("scoreSourceID");
        local.put("exchangeResolvedRefs", resolvedRefs);
        if (wire.get("sourceCalibrations") != null) {
            ArrayList<Object> calibrations = new ArrayList<>();
            for (Object value : ProjectLibrary.array(wire.get("sourceCalibrations"))) {
                Map<String, Object> calibration = ExchangeWire.copy(ProjectLibrary.object(value));
                String source = ProjectLibrary.optional(calibration, "sourceID");
                // Calibrations try the recording namespace first, then phrase blocks; an
                // unresolved sourceID keeps its wire value.
                String resolved = resolve(source, recordingSources, recordingPatterns);
                if (resolved == null) resolved = resolve(source, phraseBlocks, phrasePatterns);
                if (resolved != null) calibration.put("sourceID", resolved);
                calibrations.add(calibration);
            }
            local.put("sourceCalibrations", calibrations);
        }
        // The local draft keeps its image under "image", taken from androidImageFile.
        if (wire.get("scoreDraft") != null) {
            Map<String, Object> draft = ExchangeWire.copy(ProjectLibrary.object(wire.get("scoreDraft")));
            draft.remove("imageFile");
            // A missing androidImageFile gives an empty image string.
            draft.put("image", PackJson.str(draft, "androidImageFile", ""));
            draft.remove("androidImageFile");
            local.put("scoreDraft", draft);
        }
        return local;
    }

    /**
     * Rebuilds the wire map from the stored snapshot, or from an empty map when there is none.
     * Local ids are translated through the export maps, and any id missing from a map is exported
     * unchanged.
     */
    static Map<String, Object> toWire(Map<String, Object> local,
                                      Map<String, String> recordingExports,
                                      Map<String, String> scoreExports,
                                      Map<String, String> phraseExports) {
        Map<String, Object> wire = local.get("exchangeWire") == null
                ? new LinkedHashMap<>()
                : ExchangeWire.copy(ProjectLibrary.object(local.get("exchangeWire")));
        Map<String, Object> localState = ExchangeWire.copy(local);
        // Local fields outside the session set, such as ones carried over from the wire copy or
        // added locally, overwrite the snapshot's values.
        for (String field : LOCAL_SESSION_FIELDS) localState.remove(field);
        wire.putAll(localState);
        // These keys have the same name in both forms; they are copied only when present, and a
        // present null value is copied too.
        for (String key : new String[] {
                "key", "keyMinor", "enabledStems", "recordMicrophone", "monitorMicrophone",
                "sourceCalibrations", "recordedPhrases"
        }) if (local.containsKey(key)) wire.put(key, local.get(key));
        wire.put("quarterBpm", local.get("bpm"));
        List<Object> meter = ProjectLibrary.array(local.get("meter"));
        // A meter list with fewer than two entries makes List.get throw, and a null entry makes
        // Map.of throw a NullPointerException.
        wire.put("meter", Map.of("numerator", meter.get(0), "denominator", meter.get(1)));

        Map<String, Object> arrangement =
                PackJson.map(wire.get("arrangement"));
        if (arrangement == null) arrangement = new LinkedHashMap<>();
        // Original tracks are matched to local tracks by role; when two original tracks share a
        // role, the later one wins.
        HashMap<String, Map<String, Object>> originalTracks = new HashMap<>();
        List<Object> original = PackJson.list(arrangement.get("tracks"));
        if (original != null) for (Object value : original) {
            Map<String, Object> track = ProjectLibrary.object(value);
            originalTracks.put(ProjectLibrary.string(track, "role"), track);
        }
        // Ids of the blocks resolved on import.
        List<Object> resolvedBlocks = local.get("exchangeResolvedBlocks") == null
                ? new ArrayList<>()
                : ProjectLibrary.array(local.get("exchangeResolvedBlocks"));
        arrangement.put("totalBars", local.get("totalBars"));
        ArrayList<Object> tracks = new ArrayList<>();
        for (Object localValue : ProjectLibrary.array(local.get("tracks"))) {
            Map<String, Object> localTrack = ProjectLibrary.object(localValue);
            Map<String, Object> source = originalTracks.get(ProjectLibrary.string(localTrack, "role"));
            Map<String, Object> track = source == null
                    ? new LinkedHashMap<>()
                    : ExchangeWire.copy(source);
            // Removing the original blocks first ensures that a local track without "blocks"
            // iterates nothing, rather than re-exporting the originals as local blocks.
            track.remove("blocks");
            track.putAll(ExchangeWire.copy(localTrack));
            ArrayList<Object> blocks = new ArrayList<>();
            HashMap<String, Map<String, Object>> originalBlocks = new HashMap<>();
            if (source != null) for (Object value : ProjectLibrary.array(source.get("blocks"))) {
                Map<String, Object> block = ProjectLibrary.object(value);
                originalBlocks.put(ProjectLibrary.string(block, "id"), block);
            }
            for (Object localBlockValue : ProjectLibrary.array(track.get("blocks"))) {
                Map<String, Object> localBlock = ProjectLibrary.object(localBlockValue);
                Map<String, Object> sourceBlock =
                        originalBlocks.get(ProjectLibrary.string(localBlock, "id"));
                // The local block is merged over its original by id, so fields only the wire knows
                // are kept.
                Map<String, Object> block = sourceBlock == null
                        ? new LinkedHashMap<>()
                        : ExchangeWire.copy(sourceBlock);
                block.putAll(ExchangeWire.copy(localBlock));
                String pattern = ProjectLibrary.string(block, "pattern");
                // patternID is translated in the namespace chosen by the track role, falling back
                // to the local pattern name.
                block.put("patternID", ("recording".equals(
                        ProjectLibrary.string(track, "role"))
                        ? recordingExports : phraseExports)
                        .getOrDefault(pattern, pattern));
                block.put("startBar", block.get("start"));
                block.put("endBar", block.get("end"));
                for (String key : new String[] { "pattern", "start", "end" })
                    block.remove(key);
                blocks.add(block);
            }
            // This pass reconciles the original blocks absent from the export.
            if (source != null) {
                HashSet<String> exported = new HashSet<>();
                for (Object value : blocks)
                    exported.add(ProjectLibrary.string(ProjectLibrary.object(value), "id"));
                for (Object value : ProjectLibrary.array(source.get("blocks"))) {
                    Map<String, Object> foreign = ProjectLibrary.object(value);
                    String id = ProjectLibrary.string(foreign, "id");
                    // Foreign blocks neither exported nor resolved are kept if they fit, else parked.
                    if (exported.contains(id)
                            || resolvedBlocks.contains(id)) continue;
                    // A foreign block fits only when start >= 0, end > start, end <= totalBars,
                    // and it overlaps no block already in the list, including foreign blocks kept
                    // earlier. With totalBars 8, a foreign block 4–6 against an exported block 2–5
                    // fails both 4 >= 5 and 6 <= 2, so it is parked. A missing totalBars counts as
                    // 0, so nothing fits.
                    long start = PackJson.num(foreign, "startBar", 0L);
                    long end = PackJson.num(foreign, "endBar", 0L);
                    boolean safeToExport = start >= 0 && end > start
                            && end <= PackJson.num(local, "totalBars", 0L);
                    for (Object exportedValue : blocks) {
                        Map<String, Object> exportedBlock = ProjectLibrary.object(exportedValue);
                        safeToExport &= start >= PackJson.num(exportedBlock, "endBar", 0L)
                                || end <= PackJson.num(exportedBlock, "startBar", 0L);
                    }
                    if (safeToExport) blocks.add(ExchangeWire.copy(foreign));
                    else {
                        // Parked blocks collect in a top-level list that is created on first use.
                        // The contains check compares maps by content, so a block that is already
                        // parked is not added twice.
                        List<Object> unresolvedBlocks = PackJson.list(
                                wire.get("foreignUnresolvedBlocks"));
                        if (unresolvedBlocks == null) {
                            unresolvedBlocks = new ArrayList<Object>();
                            wire.put("foreignUnresolvedBlocks", unresolvedBlocks);
                        }
                        Map<String, Object> preserved = ExchangeWire.copy(foreign);
                        if (!unresolvedBlocks.contains(preserved))
                            unresolvedBlocks.add(preserved);
                    }
                }
            }
            track.put("blocks", blocks);
            tracks.add(track);
        }
        arrangement.put("tracks", tracks);
        wire.put("arrangement", arrangement);
        Map<String, Object> mixLevels =
                PackJson.map(wire.get("mixLevels"));
        if (mixLevels == null) mixLevels = new LinkedHashMap<>();
        // The local mix replaces only "values"; other mixLevels fields from the snapshot remain.
        mixLevels.put("values", local.getOrDefault("mix", new LinkedHashMap<>()));
        wire.put("mixLevels", mixLevels);
        // sourceCalibrations is always present on the wire, as an empty list when neither side has
        // it.
        wire.putIfAbsent("sourceCalibrations", new ArrayList<>());
        for (String[] pair : new String[][] {
                { "originalPlayback", "originalPlaybackEnabled" },
                { "performerVersion", "performerPreferenceVersion" }
        }) if (local.get(pair[0]) != null) wire.put(pair[1], local.get(pair[0]));
        // References resolved on import are dropped from the wire once cleared locally.
        List<Object> resolvedRefs = local.get("exchangeResolvedRefs") == null
                ? Collections.emptyList() : ProjectLibrary.array(local.get("exchangeResolvedRefs"));
        String originalId = ProjectLibrary.optional(local, "originalID");
        // A null local reference removes the wire field only if it resolved on import; otherwise
        // the snapshot's raw id, which local never understood, is kept.
        if (originalId != null) wire.put("originalID", recordingExports.getOrDefault(originalId, originalId));
        else if (resolvedRefs.contains("originalID")) wire.remove("originalID");
        String scoreSource = ProjectLibrary.optional(local, "scoreSourceID");
        if (scoreSource != null) wire.put("scoreSourceID", scoreExports.getOrDefault(scoreSource, scoreSource));
        else if (resolvedRefs.contains("scoreSourceID")) wire.remove("scoreSourceID");
        if (local.get("sourceCalibrations") != null) {
            ArrayList<Object> calibrations = new ArrayList<>();
            for (Object value : ProjectLibrary.array(local.get("sourceCalibrations"))) {
                Map<String, Object> calibration = ExchangeWire.copy(ProjectLibrary.object(value));
                String source = ProjectLibrary.optional(calibration, "sourceID");
                // Recording exports take precedence over phrase exports, and an id in neither map
                // is exported unchanged.
                if (source != null) calibration.put("sourceID",
                        recordingExports.getOrDefault(source,
                                phraseExports.getOrDefault(source, source)));
                calibrations.add(calibration);
            }
            wire.put("sourceCalibrations", calibrations);
        }
        if (local.get("scoreDraft") != null) {
            Map<String, Object> score = ExchangeWire.copy(ProjectLibrary.object(local.get("scoreDraft")));
            // All three image keys are local-only and are stripped from the exported draft.
            score.remove("image");
            score.remove("imageFile");
            score.remove("androidImageFile");
            wire.put("scoreDraft", score);
        }
        // Normalization runs last so it sees every field set above.
        ExchangeWire.normalizeJamOptionals(wire);
        return wire;
    }
}
