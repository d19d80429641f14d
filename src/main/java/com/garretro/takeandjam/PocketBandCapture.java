/*
 * Runs one recording pass for a single track role of a saved Pocket Band project. The project ID
 * and role come from the launching intent, and `reload` loads the session. `prepare` and `mixer`
 * build playback of every other track so the performer can hear them while recording.
 * `savePattern` or `saveRecording` then re-reads the project, writes the take into the arrangement
 * and persists it. `result` packs the IDs for the caller.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/** Owns one Pocket Band recording journey, from track checks to the saved take and optional song insert. */
final class PocketBandCapture {
    final Context context;
    final PocketBandLibrary library;
    final JamPatternLibrary patterns;
    final String projectId;
    final JamArrangement.Role role;
    JamSession session;
    long sessionGeneration;
    int startBar;

    /**
     * The start bar is clamped into 0..totalBars-1: with 8 bars a requested 12 becomes 7, and with
     * 0 bars the result is 0.
     */
    PocketBandCapture(Context context, Intent intent) throws Exception {
        this.context = context;
        projectId = intent.getStringExtra(EXTRA_PROJECT_ID);
        if (projectId == null) throw new IOException("口袋乐队文件不存在");
        library = new PocketBandLibrary(MusicStore.get(context).requireProjects());
        patterns = new JamPatternLibrary(context);
        role = JamArrangement.Role.of(intent.getStringExtra(EXTRA_ROLE));
        if (role == null) throw new IOException("音轨不存在");
        reload();
        startBar = Math.max(0, Math.min(session.arrangement.totalBars - 1, intent.getIntExtra(EXTRA_START_BAR, 0)));
    }

    /**
     * Replaces the session and its generation together. `persist` always saves with the generation
     * read here, so every save path reloads first.
     */
    void reload() throws Exception {
        JamSessionStore.PocketBandLoaded loaded = new JamSessionStore(context, patterns).loadPocketBand(library, projectId);
        session = loaded.session();
        sessionGeneration = loaded.generation();
    }

    PocketBandCaptureClock clock() {
        return new PocketBandCaptureClock(session.quarterBpm, session.meter, startBar);
    }

    /**
     * Any pattern IDs that the library cannot resolve are skipped, so their lanes are not
     * playable.
     */
    JamEngine.Setup prepare() throws Exception {
        JamEngine.Setup setup = new JamEngine.Setup();
        setup.prepared = new HashMap<>();
        try {
            for (String id : session.arrangement.patternIds()) {
                JamPattern pattern = patterns.get(id);
                if (pattern == null) continue;
                setup.prepared.put(id, JamPatternRenderer.prepare(context, pattern, session.quarterBpm,
                        session.key, session.keyMinor, session.meter));
            }
            setup.lanes = session.arrangement.playableLanes(session.barTicks(), setup.prepared.keySet());
            // Lanes of the role being recorded are dropped, so the old part is not heard under the
            // new take.
            setup.lanes.removeIf(lane -> lane.role() == role);
            setup.bpm = session.quarterBpm;
            setup.meter = session.meter;
            setup.endTick = session.endTick();
            setup.startFrame = clock().startFrame();
            setup.countIn = true;
            setup.mix = new JamMixLevels(session.mixLevels);
            return setup;
        } catch (Exception e) {
            closeSources(setup);
            throw e;
        }
    }

    static void closeSources(JamEngine.Setup setup) {
        if (setup == null || setup.prepared == null) return;
        for (JamPrepared p : setup.prepared.values()) if (p.recording != null) p.recording.close();
    }

    JamMixer mixer(JamEngine.Setup setup) {
        return new JamMixer(setup.lanes, setup.prepared, setup.bpm, setup.meter,
                setup.endTick, setup.startFrame, 0.0, false, null, false,
                null, null, Collections.emptySet(), setup.mix);
    }

    /**
     * The track is full when its end bar is at or past the arrangement length.
     */
    boolean trackFull() { return session.arrangement.trackEnd(role) >= session.arrangement.totalBars; }

    /** Saves a fresh recording idempotently. Repeated delivery returns the existing block. */
    String savePattern(String blockId, CircleAudio.Take take, boolean expand) throws Exception {
        // Reloads before any checks, so they run against the latest stored project.
        reload();
        if (take.beats != session.meter.numerator() || take.meterDenominator != session.meter.denominator())
            throw new IOException(L10n.t("拍号已改变，录制草稿已保留"));
        JamArrangement arrangement = session.arrangement;
        JamArrangement.Track track = arrangement.track(role);
        // A block that already has this ID means the take was saved earlier. Its ID is returned
        // with no new write.
        for (JamArrangement.Block block : track.blocks)
            if (block.id().equals(blockId)) return block.id();
        if (trackFull()) {
            // Null tells the caller the track is full and expansion was not allowed.
            if (!expand) return null;
            // Growth is capped at 512 bars in total: at 500 bars a 20-bar take adds 12. At 512
            // nothing is added and the append below fails.
            int extra = Math.min(take.bars, 512 - arrangement.totalBars);
            if (extra > 0) arrangement.setTotalBars(arrangement.totalBars + extra);
        }
        // Deriving the pattern ID from the block ID makes a repeat delivery map to the same
        // pattern.
        String patternId = "capture-" + blockId;
        if (arrangement.append(blockId, patternId, take.bars, role).block() == null)
            throw new IOException(L10n.t("这一轨已排满，请先缩短或删除块"));
        patterns.saveEmbedded(patternId, take.name, take, false);
        if (!session.recordedPatternIds.contains(patternId)) session.recordedPatternIds.add(patternId);
        track.enabled = true;
        // Persisting comes last, after the arrangement, embedded pattern and enabled flag have all
        // changed.
        persist();
        return blockId;
    }

    /** Inserts a complete song as a recording block at the start bar. */
    String saveRecording(String blockId, MusicStore.Song song) throws Exception {
        reload();
        // `song.duration` is divided by 1000 before it is passed as the length.
        JamArrangement.AppendResult result = session.arrangement.insertRecording(blockId, song.id, startBar,
                song.duration / 1000.0, session.quarterBpm, session.meter);
        if (result.block() == null) throw new IOException("这一轨已排满，请先缩短或删除块");
        persist();
        return result.block().id();
    }

    private void persist() throws Exception {
        library.save(projectId, ProjectAdapters.map(JamSessionStore.toJson(session)), sessionGeneration);
    }

    Intent result(String blockId) {
        return new Intent().putExtra(EXTRA_PROJECT_ID, projectId)
                .putExtra(EXTRA_ROLE, role.key).putExtra(EXTRA_BLOCK_ID, blockId);
    }

    /**
     * These keys are shared by the launching intent and the result intent.
     */
    static final String EXTRA_PROJECT_ID = "jamProjectId";
    static final String EXTRA_ROLE = "jamRole";
    static final String EXTRA_START_BAR = "jamStartBar";
    static final String EXTRA_BLOCK_ID = "jamBlockId";
}
