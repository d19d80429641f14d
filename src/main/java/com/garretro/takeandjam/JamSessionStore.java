/*
 * Reads and writes the jam session as versioned JSON in the app's files directory, and converts
 * older draft layouts. load tries the current file, then the older arrangement file, then a
 * default session, and reports parse failures through Loaded instead of throwing. Writing starts
 * from the JSON the session was read from and overlays the modelled fields, so unknown keys, track
 * fields and block fields survive a round trip. Older drafts go through readLegacy. migrateLegacy
 * also saves their embedded audio as patterns and copies the score image into the draft folder,
 * and loadPocketBand does the same for library entries and then writes the converted session back.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JamSessionStore {
    static final String FILE = "jam-session.json";
    static final String LEGACY_FILE = "jam-arrangement.json";
    private static final int VERSION = 1;
    /**
     * readable is false only when reading or parsing threw. The session is then a fresh default
     * and message holds the error text.
     */
    record Loaded(JamSession session, boolean readable, String message) {}
    record PocketBandLoaded(JamSession session, long generation) {}
    private final File directory;
    private final JamPatternLibrary patterns;

    JamSessionStore(Context context, JamPatternLibrary patterns) {
        directory = context.getFilesDir();
        this.patterns = patterns;
    }

    File file() { return new File(directory, FILE); }
    File draftDirectory() { return new File(directory, "jam-draft"); }
    File scoreImage(JamSession session) {
        // imageFile holds only a file name, resolved inside the draft folder; an empty name means
        // no image and yields null.
        return session.scoreDraft.imageFile.isEmpty() ? null : new File(draftDirectory(), session.scoreDraft.imageFile);
    }

    Loaded load() {
        File file = file();
        try {
            if (file.isFile()) {
                JSONObject root = new JSONObject(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                return new Loaded(fromJson(root), true, null);
            }
            File legacy = new File(directory, LEGACY_FILE);
            if (legacy.isFile()) {
                JSONObject root = new JSONObject(new String(
                    Files.readAllBytes(legacy.toPath()), StandardCharsets.UTF_8));
                return new Loaded(migrateLegacy(root), true, null);
            }
            // Neither file exists, so a fresh session is returned, still marked readable because
            // nothing failed.
            return new Loaded(new JamSession(), true, null);
        } catch (Exception error) {
            // Any failure gives a default session flagged unreadable. This includes an unsupported
            // version or an invalid tempo rejected by fromJson.
            return new Loaded(new JamSession(), false, error.getMessage());
        }
    }

    void save(JamSession session) throws IOException {
        try {
            ScoreFiles.write(file(), toJson(session).toString()
                .getBytes(StandardCharsets.UTF_8));
        } catch (JSONException error) {
            // JSON building errors are rethrown as IOException, so callers handle one failure
            // type.
            throw new IOException(error);
        }
    }

    PocketBandLoaded loadPocketBand(
        PocketBandLibrary library, String id
    ) throws Exception {
        PocketBandLibrary.Entry entry = library.entry(id);
        if (entry == null) {
            throw new IOException("口袋乐队文件已移除");
        }
        // Entries without an androidLegacyDraft key parse as current JSON. Otherwise the draft is
        // migrated and the legacy key dropped. The rest of the root is kept as persistedJson, so
        // the save overlays the converted session on the entry's other fields.
        var root = ProjectAdapters.json(entry.session());
        JSONObject legacy = root.optJSONObject(
            "androidLegacyDraft");
        if (legacy == null) {
            return new PocketBandLoaded(
                fromJson(root), entry.sessionGeneration());
        }

        JamSession session = migrateLegacy(legacy);
        root.remove("androidLegacyDraft");
        session.persistedJson = root.toString();
        // Copied explicitly because a migrated session starts without a score source.
        session.scoreSourceId = root.isNull("scoreSourceID")
            ? null : root.optString("scoreSourceID", null);
        // Passes the generation read at the start. The entry is read again afterwards so that the
        // returned generation is the one after this save.
        library.save(id, ProjectAdapters.map(toJson(session)),
            entry.sessionGeneration());
        entry = library.entry(id);
        return new PocketBandLoaded(session, entry.sessionGeneration());
    }

    static JSONObject toJson(JamSession session) throws JSONException {
        JSONObject root = session.persistedJson == null
            ? new JSONObject() : new JSONObject(session.persistedJson);
        JSONArray existingTracks = root.optJSONArray("tracks");
        JSONArray tracks = new JSONArray();
        for (JamArrangement.Track track : session.arrangement.tracks) {
            // Starts from a copy of the stored track with the same role, so its unmodelled fields
            // are kept and only role, enabled and blocks are overwritten. Blocks are matched the
            // same way by id.
            JSONObject trackJson = find(existingTracks, "role", track.role.key);
            JSONArray existingBlocks = trackJson.optJSONArray("blocks");
            JSONArray blocks = new JSONArray();
            for (JamArrangement.Block block : track.blocks) {
                blocks.put(find(existingBlocks, "id", block.id())
                    .put("id", block.id())
                    .put("pattern", block.patternId())
                    .put("start", block.start())
                    .put("end", block.end()));
            }
            tracks.put(trackJson.put("role", track.role.key)
                .put("enabled", track.enabled)
                .put("blocks", blocks));
        }
        // Tracks whose role isn't a known Role are appended unchanged after the modelled tracks.
        // fromJson skips them on read, so they are only carried along.
        if (existingTracks != null) {
            for (int i = 0; i < existingTracks.length(); ++i) {
                JSONObject track = existingTracks.getJSONObject(i);
                if (JamArrangement.Role.of(track.optString("role")) == null) {
                    tracks.put(new JSONObject(track.toString()));
                }
            }
        }
        // Mix is rebuilt from the current levels, so a level no longer in the session is dropped
        // from the file.
        JSONObject mix = new JSONObject();
        for (Map.Entry<String, Double> value : session.mixLevels.raw().entrySet()) {
            mix.put(value.getKey(), value.getValue());
        }
        // The stored score draft object is merged rather than replaced, keeping its other keys.
        JSONObject scoreDraft = root.optJSONObject("scoreDraft");
        if (scoreDraft == null) scoreDraft = new JSONObject();
        // Nullable fields are written as explicit JSON null, and fromJson reads them back as null
        // through isNull.
        return root.put("version", VERSION)
            .put("bpm", session.quarterBpm)
            .put("key", session.key)
            .put("keyMinor", session.keyMinor)
            .put("meter", new JSONArray()
                .put(session.meter.numerator())
                .put(session.meter.denominator()))
            .put("totalBars", session.arrangement.totalBars)
            .put("tracks", tracks)
            .put("recordedPatternIds", new JSONArray(session.recordedPatternIds))
            .put("originalID", session.originalId == null ? JSONObject.NULL : session.originalId)
            .put("enabledStems", new JSONArray(session.enabledStems))
            .put("mix", mix)
            .put("originalPlayback", session.originalPlaybackEnabled == null ? JSONObject.NULL : session.originalPlaybackEnabled)
            .put("performerVersion", session.performerPreferenceVersion == null ? JSONObject.NULL : session.performerPreferenceVersion)
            .put("recordMicrophone", session.recordMicrophone)
            .put("monitorMicrophone", session.monitorMicrophone)
            .put("scoreSourceID", session.scoreSourceId == null ? JSONObject.NULL : session.scoreSourceId)
            .put("scoreDraft", scoreDraft
                .put("text", session.scoreDraft.text)
                .put("image", session.scoreDraft.imageFile)
                .put("prefersImage", session.scoreDraft.prefersImage));
    }

    private static JSONObject find(
        JSONArray array, String key, String value
    ) throws JSONException {
        // Returns a copy of the first object whose key equals value, or a new empty object.
        // Copying leaves the stored array unchanged while the result is edited, and a missing key
        // compares as an empty string.
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.getJSONObject(i);
                if (value.equals(item.optString(key))) {
                    return new JSONObject(item.toString());
                }
            }
        }
        return new JSONObject();
    }

    static JamSession fromJson(JSONObject root) throws JSONException {
        // Only version 1 is accepted; any other or missing version fails the whole read.
        if (root.optInt("version", -1) != VERSION) {
            throw new JSONException("Unsupported Jam version");
        }
        JamSession session = new JamSession();
        // The whole input is kept so that a later write preserves keys not read here.
        session.persistedJson = root.toString();
        JSONArray patterns = root.optJSONArray("recordedPatternIds");
        if (patterns != null) {
            for (int i = 0; i < patterns.length(); ++i) {
                String id = patterns.getString(i);
                // Duplicate pattern ids are dropped, keeping the first-seen order.
                if (!session.recordedPatternIds.contains(id)) {
                    session.recordedPatternIds.add(id);
                }
            }
        }
        double tempo = root.getDouble("bpm");
        // Tempo is required and limited to 30–300 BPM. NaN, infinite or out-of-range values fail
        // the read rather than being clamped.
        if (!Double.isFinite(tempo) || tempo < 30 || tempo > 300) {
            throw new JSONException("invalid tempo");
        }
        session.quarterBpm = tempo;
        // The key is wrapped into 0–11, so 14 becomes 2 and -3 becomes 9; a missing key reads as
        // 0.
        session.key = Math.floorMod(root.optInt("key"), 12);
        session.keyMinor = root.optBoolean("keyMinor");
        JSONArray meter = root.optJSONArray("meter");
        // A malformed or unsupported meter is ignored and the standard meter is kept.
        if (meter != null && meter.length() == 2) {
            JamMeter candidate = new JamMeter(meter.getInt(0), meter.getInt(1));
            if (candidate.supported()) {
                session.meter = candidate;
            }
        }
        int bars = root.getInt("totalBars");
        if (bars < JamArrangement.MIN_BARS || bars > JamArrangement.MAX_BARS) {
            throw new JSONException("invalid bars");
        }
        session.arrangement = new JamArrangement(bars);
        JSONArray tracks = root.getJSONArray("tracks");
        for (int trackIndex = 0; trackIndex < tracks.length(); ++trackIndex) {
            JSONObject encoded = tracks.getJSONObject(trackIndex);
            JamArrangement.Role role = JamArrangement.Role.of(encoded.getString("role"));
            // Unknown roles are skipped here; toJson carries them through from persistedJson.
            if (role == null) continue;
            JamArrangement.Track track = session.arrangement.track(role);
            track.enabled = encoded.optBoolean("enabled", true);
            JSONArray blocks = encoded.getJSONArray("blocks");
            // Every known track must have a blocks array with at most 2048 entries.
            if (blocks.length() > 2048) {
                throw new JSONException("too many blocks");
            }
            for (int i = 0; i < blocks.length(); ++i) {
                JSONObject block = blocks.getJSONObject(i);
                track.blocks.add(new JamArrangement.Block(
                    block.getString("id"), block.getString("pattern"),
                    block.getInt("start"), block.getInt("end")));
            }
        }
        // The arrangement is checked once as a whole after all blocks are added; single blocks are
        // not checked as they are read.
        if (!session.arrangement.valid()) {
            throw new JSONException("invalid arrangement");
        }
        // isNull is true for a missing key too, so both absent and null give no original.
        session.originalId = root.isNull("originalID") ? null : root.optString("originalID", null);
        JSONArray stems = root.optJSONArray("enabledStems");
        if (stems != null) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < stems.length(); ++i) values.add(stems.getString(i));
            session.setEnabledStems(values);
        }
        JSONObject mix = root.optJSONObject("mix");
        if (mix != null) {
            Iterator<String> keys = mix.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every mix key is passed on, and a non-numeric value throws and fails the read.
                session.mixLevels.set(key, mix.getDouble(key));
            }
        }
        // An absent or null value leaves the preference null, which originalEnabled treats as
        // enabled.
        if (!root.isNull("originalPlayback") && root.has("originalPlayback")) {
            session.originalPlaybackEnabled = root.getBoolean("originalPlayback");
        }
        if (!root.isNull("performerVersion") && root.has("performerVersion")) {
            session.performerPreferenceVersion = root.getInt("performerVersion");
        }
        // Files without these flags record the microphone but do not monitor it.
        session.recordMicrophone = root.optBoolean("recordMicrophone", true);
        session.monitorMicrophone = root.optBoolean("monitorMicrophone", false);
        session.scoreSourceId = root.isNull("scoreSourceID")
            ? null : root.optString("scoreSourceID", null);
        JSONObject draft = root.optJSONObject("scoreDraft");
        if (draft != null) {
            session.scoreDraft.text = draft.optString("text");
            session.scoreDraft.imageFile = draft.optString("image");
            session.scoreDraft.prefersImage = draft.optBoolean("prefersImage", true);
        }
        return session;
    }

    static void validateProjectDraft(JSONObject root) throws Exception {
        // Runs the same parsing as a load without saving patterns or copying images, so an invalid
        // draft throws before anything is stored.
        JSONObject legacy = root.optJSONObject("androidLegacyDraft");
        if (legacy == null) fromJson(root);
        else readLegacy(legacy, null);
    }

    JamSession migrateLegacy(JSONObject root) throws Exception {
        ArrayList<LegacyPattern> types = new ArrayList<>();
        JamSession session = readLegacy(root, types);
        // Patterns are saved before the image copy. If the copy throws, the patterns are already
        // stored but no session is returned.
        for (LegacyPattern value : types) {
            patterns.saveEmbedded(value.id(), value.title(), value.take(), false);
        }
        File image = new File(directory, "jam-score.jpg");
        File nested = draftDirectory();
        // The old image is copied, not moved, and replaces any existing score.jpg. If the folder
        // can't be created, the image is skipped silently.
        if (image.isFile()
            && (nested.isDirectory() || nested.mkdirs())) {
            File destination = new File(nested, "score.jpg");
            Files.copy(image.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Only the file name is stored, and scoreImage resolves it against the draft folder.
            session.scoreDraft.imageFile = destination.getName();
        }
        return session;
    }

    private static JamSession readLegacy(
        JSONObject root, List<LegacyPattern> types
    ) throws Exception {
        JamSession session = new JamSession();
        // Tempo is clamped, not rejected: 20 becomes 30 and 400 becomes 300, and a missing tempo
        // defaults to 100.
        session.quarterBpm = Math.min(300, Math.max(30, root.optDouble("bpm", JamSession.DEFAULT_BPM)));
        // Defaults to 32 bars. There is no range check here; the bar count is only covered by the
        // valid() check at the end.
        session.arrangement = new JamArrangement(root.optInt("bars", 32));
        session.performerPreferenceVersion = 1;
        JSONArray tracks = root.getJSONArray("tracks");
        // In the first pass, if no track is already melody, every other track is read as melody in
        // the second pass.
        boolean hasMelody = false;
        for (int index = 0; index < tracks.length(); ++index) {
            if ("melody".equals(tracks.getJSONObject(index).optString("role"))) {
                hasMelody = true;
            }
        }
        for (int trackIndex = 0; trackIndex < tracks.length(); ++trackIndex) {
            JSONObject encoded = tracks.getJSONObject(trackIndex);
            String roleKey = encoded.getString("role");
            if (!hasMelody && roleKey.equals("other")) roleKey = "melody";
            JamArrangement.Role role = JamArrangement.Role.of(roleKey);
            if (role == null) continue;
            JamArrangement.Track track = session.arrangement.track(role);
            track.enabled = encoded.optBoolean("enabled", true);
            double volume = encoded.optDouble("volume", 1);
            // Legacy per-track volume moves into the mix, keyed by role, and non-finite volumes
            // are skipped.
            if (Double.isFinite(volume)) session.mixLevels.set(role.key, volume);
            JSONArray blocks = encoded.optJSONArray("blocks");
            if (blocks == null) continue;
            for (int blockIndex = 0; blockIndex < blocks.length(); ++blockIndex) {
                JSONObject block = blocks.getJSONObject(blockIndex);
                String oldId = block.optString("id", "");
                // An id that is empty, too long or holds other characters is replaced with a
                // stable id built from the track and block position.
                if (!oldId.matches("[A-Za-z0-9_-]{1,80}")) {
                    oldId = ProjectLibrary.stableID("legacy-jam-block:"
                        + trackIndex + ":" + blockIndex);
                }
                int start = block.getInt("start");
                // Legacy blocks store a length, so a block at start 4 with 8 bars ends at 12.
                int end = start + block.getInt("bars");
                JSONObject take = block.optJSONObject("take");
                // Blocks without audio, or outside the bar range, are dropped silently instead of
                // failing the migration.
                if (take == null || start < 0
                    || end > session.arrangement.totalBars) continue;
                CircleAudio.Take audioType = CircleAudio.Take.read(take);
                // This pattern id ties the block to the pattern that migrateLegacy saves from the
                // same take.
                String patternId = "legacy-" + oldId;
                // types is null during validation, so nothing is collected then.
                if (types != null) {
                    types.add(new LegacyPattern(
                        patternId,
                        block.optString("name", "乐句"),
                        audioType));
                }
                track.blocks.add(new JamArrangement.Block(
                    oldId, patternId, start, end));
            }
        }
        // Validity is checked once for the whole assembled arrangement, and a failure here fails
        // the whole migration.
        if (!session.arrangement.valid()) {
            throw new JSONException("Invalid 0.4.0 Jam arrangement");
        }
        return session;
    }

    private record LegacyPattern(
        String id, String title, CircleAudio.Take take) {}
}
