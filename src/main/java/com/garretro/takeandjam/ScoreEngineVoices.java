/*
 * Turns a bank and note into a playable Clip, first trying a voice rendered by the installed score
 * engine bank and then falling back to local band samples or base synthesis. Callers create a
 * Batch, which holds a frame budget, drum rotation cursors and fallback clips for one preparation
 * pass, and ask it for notes. The batch sends engine requests to the synchronized engineNote,
 * which shares static caches of rendered voices, drum layer rotations, calibration gains and
 * failed notes across batches. All of those caches are dropped together whenever the installed
 * bank or CircleAudio's bank generation changes.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Builds note clips from voices recorded by the installed score engine bank,
 * caching rendered voices, drum layers and loudness calibration per bank.
 */
final class ScoreEngineVoices {
    /**
     * Gain per key (engine, drum key and recording range, without gate length), matching recorded
     * voices to local loudness; values never exceed 16, and the map is cleared with the other
     * caches on a bank or generation change.
     */
    private static final Map<String, Float> calibration = new HashMap<>();

    /**
     * Immutable pairing of PCM with a playback level; recorded drum clips also carry the rotation
     * their strike came from, and equality compares all three parts.
     */
    static final class Clip {
        private final JamPrepared.Pcm pcm;
        private final float level;
        // Non-null only for recorded drum layers.
        private final JamPrepared.Rotation rotation;

        Clip(JamPrepared.Pcm pcm, float level) {
            this(pcm, level, null);
        }

        Clip(JamPrepared.Pcm pcm, float level, JamPrepared.Rotation rotation) {
            this.pcm = pcm;
            this.level = level;
            this.rotation = rotation;
        }

        Clip(float[] samples, float level) {
            this(new JamPrepared.Buffer(samples), level);
        }

        public float level() { return level; }

        public JamPrepared.Pcm pcm() { return pcm; }

        public JamPrepared.Rotation rotation() { return rotation; }

        @Override public final boolean equals(Object value) {
            if (!(value instanceof Clip)) return false;
            Clip clip = (Clip) value;
            return level == clip.level && Objects.equals(pcm, clip.pcm)
                && Objects.equals(rotation, clip.rotation);
        }

        @Override public final int hashCode() {
            int result = Objects.hashCode(pcm);
            result = 31 * result + Float.hashCode(level);
            return 31 * result + Objects.hashCode(rotation);
        }

        @Override public final String toString() {
            return "Clip[pcm=" + pcm + ", level=" + level
                + ", rotation=" + rotation + "]";
        }

        /**
         * Gives the backing array only when the PCM is a plain Buffer, otherwise null.
         */
        float[] samples() {
            return pcm instanceof JamPrepared.Buffer
                ? ((JamPrepared.Buffer) pcm).samples() : null;
        }

        /**
         * Builds a new array of every frame times level; the PCM itself is left unchanged.
         */
        float[] scaled() {
            int length = pcm.length();
            float[] scaled = new float[length];
            for (int i = 0; i < length; i++) scaled[i] = pcm.at(i) * level;
            return scaled;
        }

        /**
         * Returns a copy sharing the same PCM and rotation, so a cached clip can be reused at
         * different levels without being changed.
         */
        Clip level(float value) { return new Clip(pcm, value, rotation); }

        /**
         * Returns this unchanged when AuthoredEnvelope hands back the same PCM object; otherwise
         * every take of a drum rotation is enveloped too, so the rotation kept on the clip matches
         * the struck sound.
         */
        Clip enveloped(double base, double attack, double decay, double tempo) {
            JamPrepared.Pcm replacement = AuthoredEnvelope.apply(
                pcm, base, attack, decay, tempo);
            if (replacement == pcm) return this;
            JamPrepared.Rotation recorded = null;
            if (rotation != null) {
                JamPrepared.Pcm[] layers = new JamPrepared.Pcm[rotation.takes.length];
                for (int i = 0; i < layers.length; i++) {
                    layers[i] = AuthoredEnvelope.apply(
                        rotation.takes[i], base, attack, decay, tempo);
                }
                recorded = new JamPrepared.Rotation(layers, rotation);
            }
            return new Clip(replacement, level, recorded);
        }
    }

    /**
     * Value key for the batch's fallback clips; equals and hashCode cover bank, note and gate so
     * equal requests hit the same HashMap entry.
     */
    private static final class Fallback {
        private final int bank;
        private final int note;
        private final long gate;

        private Fallback(int bank, int note, long gate) {
            this.bank = bank;
            this.note = note;
            this.gate = gate;
        }

        public int bank() { return bank; }

        public int note() { return note; }

        public long gate() { return gate; }

        @Override public final boolean equals(Object value) {
            if (!(value instanceof Fallback)) return false;
            Fallback fallback = (Fallback) value;
            return bank == fallback.bank && note == fallback.note
                && gate == fallback.gate;
        }

        @Override public final int hashCode() {
            int result = bank;
            result = 31 * result + note;
            return 31 * result + Long.hashCode(gate);
        }

        @Override public final String toString() {
            return "Fallback[bank=" + bank + ", note=" + note
                + ", gate=" + gate + "]";
        }
    }
    private static final int CACHE_FRAMES = 5_292_000; // 2 min mono PCM
    /**
     * Access-ordered, so iteration starts at the least recently used clip and the eviction loop
     * removes from the oldest end first.
     */
    private static final LinkedHashMap<String, Clip> cache
        = new LinkedHashMap<String, Clip>(32, 0.75f, true);
    /**
     * Running total of cached PCM lengths, kept in step by every put and eviction.
     */
    private static int cacheFrames;

    // General MIDI kit map.
    private static final int[] DRUM_KEYS = {36, 38, 42, 47, 49, 45, 51};
    private static final int DRUM_CACHE_FRAMES = 5_292_000;
    /**
     * Drum layer rotations keyed without gate length, also access-ordered and evicted oldest first
     * against DRUM_CACHE_FRAMES.
     */
    private static final LinkedHashMap<String, JamPrepared.Rotation> drums
        = new LinkedHashMap<String, JamPrepared.Rotation>(16, 0.75f, true);
    private static int drumFrames;

    // Notes whose rendering failed with the current bank.
    private static final Set<String> damaged = new HashSet<String>();

    /**
     * Bank and generation the static caches were filled for; a change to either empties them all.
     */
    private static ScoreEnginePack.Installed current;
    private static int currentBaseGeneration;

    // A bank that failed after it was no longer current; skipped from then on.
    private static ScoreEnginePack.Installed unavailableBank;

    private ScoreEngineVoices() {}

    /**
     * Applies the theme, asks the catalog for a fallback, and themes again only if the fallback is
     * a different bank; if the catalog returns the themed bank itself, that bank is returned as
     * is.
     */
    static int fallbackBank(int bank, StyleThemes.Descriptor theme) {
        int tinted = themed(bank, theme);
        int base = LocalInstrumentCatalog.fallback(tinted);
        return base == tinted ? base : themed(base, theme);
    }

    private static int themed(int bank, StyleThemes.Descriptor theme) {
        return theme == null ? bank : theme.instrument(bank);
    }

    /**
     * One-off request with its own Batch; the level is also passed as the velocity.
     */
    static Clip note(Context context, int bank, int note, float level,
            double beats, double tempo, StyleThemes.Descriptor theme) throws Exception {
        return new Batch(context, theme).optional(
            bank, note, level, level, beats, tempo);
    }

    /**
     * Synchronized on the class because it reads and writes all the static caches; a null result
     * tells the caller to use a non-engine source.
     */
    private static synchronized Clip engineNote(Batch batch, int bank,
            int note, float velocity,
            long frames) throws Exception {
        ScoreEnginePack.Installed installed = batch.installed;
        // Refuses banks already marked unavailable and banks that are no longer installed since
        // the batch captured them.
        if (installed == unavailableBank
                || installed != ScoreEnginePack.get(batch.context).installed()) {
            return null;
        }
        String engine = LocalInstrumentCatalog.engine(bank);
        boolean drums = bank == 7;
        // For drums the note is an index into DRUM_KEYS, so only 0 to 6 are accepted.
        if (note < 0 || note > 127 || (drums && note >= DRUM_KEYS.length)) {
            return null;
        }
        // Velocity arrives as a 0 to 1 fraction and is scaled to the MIDI range; the memo uses its
        // rounded value so near-equal velocities share a failure mark.
        float clampedVelocity = 127f * velocity;
        String memo = engine + ':' + note + ':' + Math.round(clampedVelocity)
            + ':' + frames;

        try {
            int generation = CircleAudio.bankGeneration();
            if (installed != current || generation != currentBaseGeneration) {
                // Native voices are prepared again only when the installed bank changes, not when
                // only the generation moves.
                if (installed != current) ScoreAiNative.prepareVoices(installed);
                cache.clear();
                calibration.clear();
                ScoreEngineVoices.drums.clear();
                damaged.clear();
                cacheFrames = 0;
                drumFrames = 0;
                current = installed;
                currentBaseGeneration = generation;
            }
            if (damaged.contains(memo)) return null;
            int nativeNote = drums ? DRUM_KEYS[note] : note;
            byte[] nativeEngine = ScoreAiNative.utf8(engine);
            // The native call always gets a velocity of 1 to 127; the code reads the result as
            // source note, recording range bounds, loop flag and, for drums, layer count.
            int[] info = ScoreAiNative.voiceInfo(nativeEngine, nativeNote,
                Math.max(1, Math.min(127, Math.round(clampedVelocity))));
            if (info == null) return null;
            boolean looping = info[3] == 1;
            // Looping voices longer than 2,205,000 frames (50 s at 44.1 kHz) are not rendered.
            if (looping && frames > 2_205_000L) return null;
            // Renders from the midpoint of the reported recording range, e.g. 40 and 60 give 50.
            int recordingSource = (info[1] + info[2]) / 2;
            // Drum layers and calibration are keyed without the gate length.
            String key = engine + (drums ? ":" + nativeNote : "") + ':' + info[1] + '-' + info[2];
            // Non-looping voices ignore the gate (0) so one rendering serves every duration,
            // except bank 6 and synth_bass, whose gate is kept but capped at 48,510 frames (1.1 s
            // at 44.1 kHz).
            if (!looping) {
                frames = bank != 6 && !engine.equals("synth_bass")
                    ? 0L : Math.min(frames, 48_510L);
            }
            int gate = (int) frames;
            String clipKey = key + ':' + nativeNote + ':' + gate;
            // Drum voices must report between one and eight layers.
            int layers = drums ? info[4] : 0;
            if (drums && (layers < 1 || layers > 8)) return null;
            JamPrepared.Rotation recorded = null;
            if (drums) {
                // The batch's own copy is checked first, so a rotation the batch already uses
                // still resolves after the global cache has evicted it.
                recorded = batch.drumLayers.get(key);
                if (recorded == null) recorded = ScoreEngineVoices.drums.get(key);
                if (recorded != null) {
                    // Only a rotation not yet retained by this batch has to fit in the remaining
                    // budget.
                    if (!batch.retained.containsKey(recorded)
                            && recorded.frames
                                > batch.maxFrames - batch.retainedFrames)
                        return null;
                    batch.drumLayers.put(key, recorded);
                    // Striking uses the batch's cursor map, so rotation position is tracked per
                    // batch rather than in the shared cache.
                    return new Clip(recorded.strike(batch.cursors), 1f, recorded);
                }
            }
            // Drum clips are never kept in the clip cache; their rotation is the shared part.
            Clip cached = drums ? null : cache.get(clipKey);
            if (cached != null) return cached;
            int freeFrames = batch.maxFrames - batch.retainedFrames;
            // Stops when the batch budget is spent, or when a looping voice's gate alone would not
            // fit.
            if (freeFrames <= 0 || looping && gate > freeFrames) return null;
            Float adjust = calibration.get(key);
            if (adjust == null) {
                // Drums calibrate against the local sample for the kit index; other voices use the
                // source note the engine reported.
                int calibrationNote = drums ? note : info[0];
                // Match the recording's loudness to the local sample or base synthesis.
                JamPrepared.Pcm reference = LocalBandSamples.note(
                    batch.context, bank, calibrationNote, 44_100L);
                Clip live = reference == null
                    ? CircleAudio.baseClip(batch.context, bank, calibrationNote,
                        0.8f, 1.0, 60.0, batch.theme) : new Clip(reference, 0.8f);
                float[] source = ScoreAiNative.voice(nativeEngine, info[0],
                    recordingSource, 44_100, looping);
                // Dividing by 0.8 undoes the reference's 0.8 level. Example: reference loudness
                // 0.4 gives target 0.5; recorded 0.1 gives gain 5, recorded 0.01 would give 50 and
                // is capped at 16; a zero on either side gives 1.
                double targetPeak = loudness(live.scaled()) / 0.8;
                double recordedPeak = loudness(source);
                adjust = targetPeak > 0 && recordedPeak > 0
                    ? (float) Math.min(16, targetPeak / recordedPeak) : 1f;
                calibration.put(key, adjust);
            }

            if (drums) {
                // Each layer is a separate non-looping render of the same drum key, scaled by the
                // same gain.
                JamPrepared.Pcm[] takes = new JamPrepared.Pcm[layers];
                for (int i = 0; i < takes.length; i++) {
                    takes[i] = recording(nativeEngine, nativeNote,
                        recordingSource, 1, false, adjust);
                }
                recorded = new JamPrepared.Rotation(takes);
                ScoreEngineVoices.drums.put(key, recorded);
                // The new rotation is counted before eviction, so with a small cache it may itself
                // be evicted, though the batch still keeps it below.
                drumFrames += recorded.frames;
                for (Iterator<Map.Entry<String, JamPrepared.Rotation>> it
                        = ScoreEngineVoices.drums.entrySet().iterator();
                        drumFrames > DRUM_CACHE_FRAMES && it.hasNext();) {
                    drumFrames -= it.next().getValue().frames;
                    it.remove();
                }
                // The budget check comes after caching, so a rotation too large for this batch is
                // still kept for later ones.
                if (recorded.frames > batch.maxFrames - batch.retainedFrames)
                    return null;
                batch.drumLayers.put(key, recorded);
                return new Clip(recorded.strike(batch.cursors), 1f, recorded);
            }

            JamPrepared.Pcm retained = recording(nativeEngine, nativeNote,
                recordingSource, Math.max(1, gate), looping, adjust);
            Clip clip = new Clip(retained, 1f);
            // Cached at level 1; callers set their own level through level(value).
            cache.put(clipKey, clip);
            cacheFrames += retained.length();
            for (Iterator<Map.Entry<String, Clip>> it
                    = cache.entrySet().iterator();
                    cacheFrames > CACHE_FRAMES && it.hasNext();) {
                cacheFrames -= it.next().getValue().pcm.length();
                it.remove();
            }
            return clip;
        } catch (InterruptedException | CancellationException error) {
            // Interruption and cancellation pass through without marking the note or bank.
            throw error;
        } catch (Exception | LinkageError error) {
            // Any other failure while the thread is interrupted is reported as an interruption
            // instead.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // A bank that is no longer current is disabled; otherwise only
            // this note is marked damaged, up to a bounded count.
            if (installed != current) unavailableBank = installed;
            else if (damaged.size() < 2_048) damaged.add(memo);
            return null;
        }
    }

    // Renders a recorded voice and scales it by the calibration gain.
    private static JamPrepared.Pcm recording(byte[] nativeEngine, int nativeNote,
            int recordingSource, int frames, boolean looping, float adjust)
            throws IOException {
        float[] source = ScoreAiNative.voice(nativeEngine, nativeNote,
            recordingSource, frames, looping);
        if (source == null || source.length == 0) {
            throw new IOException("Missing recorded voice");
        }
        // Scales the freshly rendered array in place before wrapping it.
        for (int i = 0; i < source.length; i++) source[i] *= adjust;
        return new JamPrepared.Buffer(source);
    }

    /** Prepares clips for a take's events in beat order within one batch. */
    static IdentityHashMap<CircleAudio.Event, Clip> prepare(Context context,
            CircleAudio.Take take, ScoreAiClient.Cancel cancel) throws Exception {
        // The theme is read once, so every event in the take is themed the same way.
        Batch batch = new Batch(context, StyleThemes.descriptor());
        IdentityHashMap<CircleAudio.Event, Clip> supplied =
            new IdentityHashMap<CircleAudio.Event, Clip>();
        ArrayList<CircleAudio.Event> chronological =
            new ArrayList<CircleAudio.Event>(take.events);
        // ArrayList sorting is stable, so events on the same beat keep their take order as drum
        // rotations are struck.
        chronological.sort(Comparator.comparingDouble(CircleAudio.Event::beat));
        for (CircleAudio.Event event : chronological) {
            cancel.check();
            // Faded events go through note, which falls back to base synthesis; the rest use
            // optional, and an event with no clip is left out of the map.
            Clip clip = event.faded()
                ? batch.note(event.instrument(), event.playbackNote(),
                    event.gain(), event.velocity(), event.duration(), take.tempo(),
                    event.fadeIn(), event.fadeOut())
                : batch.optional(event.instrument(), event.playbackNote(),
                    event.gain(), event.velocity(), event.duration(), take.tempo());
            if (clip != null) supplied.put(event, clip);
        }
        return supplied;
    }

    /**
     * Per-pass state: the frame budget, which shared PCMs and rotations are already counted, drum
     * cursors and rotations, and fallback clips; a batch is meant for one pass and is not
     * synchronized.
     */
    static final class Batch {
        private final int maxFrames;
        private int retainedFrames;
        private final Map<JamPrepared.Rotation, Integer> cursors
            = new IdentityHashMap<JamPrepared.Rotation, Integer>();
        private final Map<String, JamPrepared.Rotation> drumLayers
            = new HashMap<String, JamPrepared.Rotation>();
        /**
         * Identity keys, so a shared PCM or rotation counts once even if equal-looking objects
         * exist.
         */
        private final IdentityHashMap<Object, Boolean> retained
            = new IdentityHashMap<Object, Boolean>();
        final Context context;
        final StyleThemes.Descriptor theme;
        private final ScoreEnginePack.Installed installed;
        private final Map<Fallback, Clip> ordinary
            = new HashMap<Fallback, Clip>();

        Batch(Context context, StyleThemes.Descriptor theme) {
            this(context, theme, CACHE_FRAMES);
        }

        Batch(Context context, StyleThemes.Descriptor theme, int maxFrames) {
            this.context = context;
            this.theme = theme;
            this.maxFrames = maxFrames;
            // Captured once; if the installed bank changes mid-batch, engineNote returns null for
            // the rest of the batch.
            installed = ScoreEnginePack.get(context).installed();
        }

        Clip optional(int bank, int note, float level,
                float velocity, double beats, double tempo) throws Exception {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // The engine is used only when the theme leaves the bank unchanged and the catalog
            // names an engine for it.
            int themed = themed(bank, theme);
            long frames = ChipInstruments.frames(beats, tempo);
            Clip clip = themed == bank
                    && installed != null
                    && LocalInstrumentCatalog.engine(bank) != null
                    ? engineNote(this, bank, note, velocity, frames) : null;
            if (clip != null) {
                Object retention = clip.rotation == null ? clip.pcm : clip.rotation;
                // Each shared PCM or rotation counts once against the batch budget.
                int clipFrames = clip.rotation == null
                    ? clip.pcm.length() : clip.rotation.frames;
                // Already counted against this batch, so it costs no further budget.
                if (retained.containsKey(retention)) {
                    return clip.level(level);
                }
                if (clipFrames <= maxFrames - retainedFrames) {
                    retained.put(retention, true);
                    retainedFrames += clipFrames;
                    return clip.level(level);
                }
            }
            // Local samples use the themed bank and the requested gate length; a clip over budget
            // also ends up here.
            JamPrepared.Pcm pcm = LocalBandSamples.note(
                context, themed, note, frames);
            return pcm == null ? null : new Clip(pcm, level);
        }

        Clip note(int bank, int note, float level, float velocity, double beats,
                double tempo, double attack, double decay) throws Exception {
            // Builds the plain note first and then shapes it, passing beats as the envelope base.
            return note(bank, note, level, velocity, beats, tempo).enveloped(
                beats, attack, decay, tempo);
        }

        Clip note(int bank, int note, float level, float velocity, double beats,
                double tempo) throws Exception {
            Clip live = optional(bank, note, level, velocity, beats, tempo);
            if (live != null) return live;

            // Sustained voices are shared per gate length; others per note only.
            int resolved = fallbackBank(bank, theme);
            // Sustained instruments get one shared clip per gate length; others one clip per note,
            // since frames stays 0.
            long frames = ChipInstruments.sustained(resolved)
                ? ChipInstruments.frames(beats, tempo) : 0L;
            // Keyed by the requested bank, while the sustain check uses the resolved fallback
            // bank.
            Fallback key = new Fallback(bank, note, frames);
            Clip shared = ordinary.get(key);
            if (shared == null) {
                shared = CircleAudio.baseClip(context, bank, note, 1,
                    beats, tempo, theme);
                // The map stops growing at 4,096 entries; beyond that, clips are built anew for
                // each request.
                if (ordinary.size() < 4_096) ordinary.put(key, shared);
            }
            return shared.level(level);
        }
    }

    /**
     * Returns the highest RMS over any 4,410-frame window. A 2,000-sample input makes the window
     * the whole array, giving its overall RMS; null or empty input gives 0.
     */
    private static double loudness(float[] samples) {
        if (samples == null || samples.length == 0) return 0;
        int window = Math.min(4_410, samples.length); // 0.1 s at 44.1 kHz
        double sum = 0;
        double peak = 0;
        for (int i = 0; i < samples.length; i++) {
            sum += samples[i] * samples[i];
            // Removes the sample that has just left the window, keeping sum equal to the last
            // window's total energy.
            if (i >= window) sum -= samples[i - window] * samples[i - window];
            if (i >= window - 1) peak = Math.max(peak, sum / window);
        }
        return Math.sqrt(peak);
    }
}
