/*
 * Builds the JamEngine setup for playing along over a song on the stems page, as JamActivity and
 * PocketBandCapture do for theirs: the four separated stems (left and right channels opened apart,
 * each stem switched by the enabled set) or, before separation, the song decoded to a mono WAV as
 * the original; no arrangement lanes, no count-in or metronome. The take's files, the monitor
 * choice and the microphone peak buckets come from the caller. verify checks the source still has
 * the hash the work started from, and videoSnapshot writes what JamVideoSnapshotJson reads back.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.json.JSONArray;
import org.json.JSONObject;

final class StemsPlayback {
    private StemsPlayback() { }

    static JamEngine.Setup prepare(AnalysisActivity page, File source, String sha, StemStore.Result stems,
                                   boolean originalOn, Set<String> enabled, RecordingTempoKey key,
                                   JamMeter meter, long startFrame, JamRecovery take, boolean monitor,
                                   AtomicIntegerArray micPeaks, AtomicBoolean cancelled) throws Exception {
        OfflineAnalyzer.Guard guard = () -> {
            if (cancelled.get()) throw new StemCore.Cancelled();
        };
        verify(source, sha, guard);
        JamEngine.Setup setup = new JamEngine.Setup();
        setup.lanes = new ArrayList<>();
        setup.prepared = new HashMap<>();
        setup.bpm = key.quarterBpm;
        setup.meter = meter;
        setup.gridOffsetSeconds = key.gridOffsetSeconds;
        setup.startFrame = startFrame;
        setup.originalEnabled = originalOn;
        setup.enabledStems = new LinkedHashSet<>(enabled);
        setup.systemFile = take.system;
        setup.microphoneFile = take.microphone;
        setup.monitor = monitor;
        setup.microphonePeaks = micPeaks;
        try {
            if (stems != null) {
                setup.stemNames = JamStems.NAMES.clone();
                setup.stems = new JamPcmSource[setup.stemNames.length];
                setup.stemsRight = new JamPcmSource[setup.stemNames.length];
                for (int i = 0; i < setup.stemNames.length; i++) {
                    setup.stems[i] = JamWavPcm.openChannel(stems.file(setup.stemNames[i]), 0);
                    setup.stemsRight[i] = JamWavPcm.openChannel(stems.file(setup.stemNames[i]), 1);
                }
                setup.sourceEndFrame = stems.frames;
            } else {
                setup.original = JamWavPcm.open(JamOriginalDecoder.decodeToMonoWav(page, source, cancelled));
                setup.sourceEndFrame = setup.original.frames();
            }
            guard.check();
            return setup;
        } catch (Exception e) {
            close(setup);
            throw e;
        }
    }

    static void close(JamEngine.Setup setup) {
        if (setup == null) return;
        if (setup.original != null) setup.original.close();
        for (JamPcmSource[] sources : new JamPcmSource[][] {setup.stems, setup.stemsRight})
            if (sources != null) for (JamPcmSource stem : sources) if (stem != null) stem.close();
    }

    /** The take's video description: no arrangement tracks, the song's tempo grid from the start frame. */
    static JSONObject videoSnapshot(String songId, JamEngine.Setup setup, boolean performer) throws Exception {
        double framesPerTick = 44_100 * 60.0 / setup.bpm / 12.0;
        int barTicks = setup.meter.barTicks();
        double gridFrames = setup.gridOffsetSeconds * 44_100;
        int totalBars = (int) Math.max(1, Math.ceil((setup.sourceEndFrame - gridFrames) / framesPerTick / barTicks));
        return new JSONObject()
                .put("song", songId)
                .put("arrangement", new JSONObject().put("totalBars", totalBars).put("tracks", new JSONArray()))
                .put("titles", new JSONObject())
                .put("bpm", setup.bpm)
                .put("barTicks", barTicks)
                .put("startTick", Math.max(0, (setup.startFrame - gridFrames) / framesPerTick))
                .put("performer", performer)
                .put("original", true)
                .put("moments", new JSONArray())
                .put("audioOffset", 0)
                .put("solo", false);
    }

    /** Throws when the file's SHA-256 is no longer sha256. */
    static void verify(File source, String sha256, OfflineAnalyzer.Guard guard) throws Exception {
        if (!OfflineAnalyzer.hash(source, guard).equals(sha256)) throw new IOException("音频已变化，请重新分析");
    }
}
