/*
 * Runs a sample-based audio engine on its own PCM thread. That thread loads the instrument banks
 * and mixes voices into a low-latency mono AudioTrack. It also schedules beat-timed notes for
 * chord accompaniment, recording, replay, ear training and touch previews. Calls from the UI take
 * `lock`, change the shared schedule (pending onsets, voices, config, replay or ear-training
 * state) and notify the thread. Under the same lock, the thread advances `frame` one sample at a
 * time, calls schedule() to queue due beats and turns due onsets into voices, then writes each
 * 256-frame block outside the lock. A finished recording is handed to `finished` on the main
 * looper, and render() mixes a Take into a 16-bit WAV file offline.
 */
package com.garretro.takeandjam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one AudioTrack and the thread that feeds it for its whole life. close() unregisters the
 * receiver and lets the thread leave its loop and release the track.
 */
final class CircleAudio implements AutoCloseable {
    /**
     * Samples not at this rate are resampled to it when the first manifest is loaded. Every frame
     * count and onset frame below is therefore at 44100 frames per second.
     */
    static final int RATE = 44_100;
    /**
     * Gain for previews, touch-free accompaniment strokes, scales, ear-training notes and count-in
     * clicks after the first.
     */
    static final float PREVIEW_GAIN = 0.55f;
    /**
     * Only the first count-in click uses this louder gain.
     */
    static final float TOUCH_GAIN = 0.85f;
    /**
     * Guards `cachedBanks`. Once one load succeeds, every later loadBanks call returns that same
     * array, shared by every instance and by the static render helpers.
     */
    private static final Object bankLock = new Object();
    private static ArrayList<Sample>[] cachedBanks;
    /**
     * Counts fresh bank loads, so caches built from the banks can tell when they are stale.
     */
    private static volatile int bankGeneration;
    /**
     * `finished` receives each completed recording, always through the main looper when called
     * from another thread.
     */
    private final Context context; private final Consumer<Take> finished;
    /**
     * The same focus request object is used both to request focus and to abandon it.
     */
    private final AudioManager manager; private final AudioFocusRequest focus;
    /**
     * Focus-change callbacks run on this handler, and finished takes are posted to it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stops and releases playback when output becomes noisy, such as a headset being unplugged. An
     * instance marked as music owner ignores the broadcast.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!musicOwner) { interrupted = true; stop(true); }
        }
    };
    /**
     * Guards all scheduling state, `frame`, `track` and the take. The PCM thread waits on it, so
     * every method that adds work calls notifyAll to wake it.
     */
    private final Object lock = new Object();
    /**
     * `banks` holds empty lists until load() replaces them on the PCM thread. `nearestSamples`
     * memoizes sample() per bank for MIDI notes 0 to 127.
     */
    private ArrayList<Sample>[] banks; private final Sample[][] nearestSamples =
            new Sample[ChipInstruments.BANK_COUNT][128];
    /**
     * Voices currently sounding. Only the PCM thread mixes them, and it removes each one once it
     * has ended.
     */
    private final ArrayList<Voice> voices = new ArrayList<>();
    /**
     * Onsets ordered by frame. The PCM thread turns each into a voice once `frame` reaches it.
     */
    private final PriorityQueue<Onset> pending = new PriorityQueue<>(
            Comparator.comparingLong(Onset::frame));
    /**
     * `track` is set only while the PCM thread owns a live track. `config` is the active
     * accompaniment or recording, and `take` is the recording being built.
     */
    private AudioTrack track; private Config config; private Take take;
    /**
     * These flags are read across threads. `interrupted` marks a stop caused by focus loss or a
     * noisy broadcast, and `error` keeps the last failure text.
     */
    private volatile boolean ready, closed; volatile boolean interrupted; volatile String error = "";
    /**
     * Display text that the calls below update as the state changes.
     */
    volatile String status = "正在加载乐器…";
    /**
     * When set, focus() neither requests focus nor pauses the playback service, and noisy
     * broadcasts are ignored.
     */
    private boolean musicOwner;

    /**
     * `root` is the MIDI note the PCM sounds at, `rate` its frame rate and `cents` a detune
     * subtracted when pitching. The PCM is 16-bit mono.
     */
    record Sample(int root, int rate, int cents, ShortBuffer pcm) {}
    /**
     * `scoreEvent` is the score note an event came from (null for played notes); `envelope`
     * carries authored fades in beats under "fadeIn" and "fadeOut" (null for none).
     */
    record Event(double beat, int instrument, int note, float gain, int degree, String chord,
            double duration, JSONObject scoreEvent, JSONObject envelope) {
        /**
         * A played note with no length: the duration is 0.
         */
        Event(double beat, int instrument, int note, float gain, int degree, String chord) {
            this(beat, instrument, note, gain, degree, chord, 0);
        }
        /**
         * A note with no score event and no envelope.
         */
        Event(double beat, int instrument, int note, float gain, int degree, String chord,
                double duration) {
            this(beat, instrument, note, gain, degree, chord, duration, null, null);
        }
        /**
         * Same note moved to another beat, with every other field kept, including the score note
         * and envelope.
         */
        Event at(double value) {
            return new Event(value, instrument, note, gain, degree, chord, duration, scoreEvent,
                    envelope);
        }
        /** A copy with another instrument, note and chord; a score note is updated to match. */
        Event edited(int instrument, int note, String chord) throws JSONException {
            // The score note is re-parsed from its JSON text, so the new midi and instrument are
            // written into a separate object and the event's own score note is left unchanged.
            JSONObject score = scoreEvent == null ? null : new JSONObject(scoreEvent.toString())
                    .put("midi", note).put("instrument", LocalInstrumentCatalog.id(instrument));
            return new Event(beat, instrument, note, gain, degree, chord, duration, score, envelope);
        }
        /**
         * A missing envelope or key reads as 0 beats.
         */
        double fadeIn() { return envelope == null ? 0 : envelope.optDouble("fadeIn", 0); }
        double fadeOut() { return envelope == null ? 0 : envelope.optDouble("fadeOut", 0); }
        boolean faded() { return fadeIn() > 0 || fadeOut() > 0; }
        /** Score notes keep their stored pitch; drum notes map to kit slots only on playback. */
        int playbackNote() {
            return scoreEvent == null ? note : LocalInstrumentCatalog.playbackNote(instrument, note);
        }
        /** A score note's own velocity; played notes use their gain. */
        float velocity() {
            return scoreEvent == null ? gain : (float) scoreEvent.optDouble("velocity", 1);
        }
        /**
         * Beat to frame through seconds. For example, beat 2 at 120 bpm is 1 second, so frame
         * 44100.
         */
        long onsetFrame(double tempo) { return Math.round(beat * 60 / tempo * RATE); }
    }
    /**
     * A recorded or loaded phrase: events placed in quarter beats, plus the tempo, meter and key
     * used to label and replay them.
     */
    final static class Take {
        final ArrayList<Event> events = new ArrayList<>();
        /**
         * `beats` and `meterDenominator` are the meter's numerator and denominator. `bars` counts
         * bars of that meter.
         */
        int bpm, beats, meterDenominator = 4, bars, instrument, fifths, transpose, scoreID;
        double durationBeats;
        /**
         * Exact quarter-note tempo when it is not a whole number; 0 means `bpm` holds it.
         */
        double quarterBpm;
        boolean minor;
        String style = "", name = "和弦乐句", credit = "";
        String sourceKind = ""; String patternKind = "";
        /**
         * An explicit duration wins. Otherwise the length is bars times quarters per bar; for
         * example, 2 bars of 6/8 give 2 × 6 × 4 / 8 = 6 quarters.
         */
        double beatLength() { return durationBeats > 0 ? durationBeats :
                bars * quartersPerBar(); }
        double quartersPerBar() { return beats * 4.0 / meterDenominator; }
        /**
         * Length in seconds at the exact tempo, for example 8 quarters at 120 bpm give 4 seconds.
         */
        double length() { return beatLength() * 60 / tempo(); }
        double tempo() { return quarterBpm > 0 ? quarterBpm : bpm; }
        /** The instrument of a stored take, or -1 when it names none. */
        static int instrument(JSONObject object) { return object.optInt("instrument", -1); }

        /**
         * Each event is written as a positional array: beat, instrument, note, gain, degree,
         * chord, duration. Slots 7 and 8 hold the score note and envelope. read() depends on this
         * exact order.
         */
        JSONObject json() throws JSONException {
            var values = new JSONArray();
            for (var e : events) {
                var value = new JSONArray().put(e.beat).put(e.instrument)
                        .put(e.note).put(e.gain).put(e.degree).put(e.chord).put(e.duration);
                // Score notes and envelopes ride along only when present.
                if (e.scoreEvent != null || e.envelope != null) value
                        .put(e.scoreEvent == null ? JSONObject.NULL : e.scoreEvent)
                        .put(e.envelope == null ? JSONObject.NULL : e.envelope);
                values.put(value);
            }
            // An empty sourceKind is written as "music-box" when scoreID is positive and
            // "circle-chords" otherwise. The version is always 2.
            return new JSONObject().put("durationBeats", durationBeats)
                    .put("scoreID", scoreID).put("credit", credit)
                    .put("version", 2)
                    .put("patternKind", patternKind).put("sourceKind",
                            sourceKind.isEmpty() ? scoreID > 0 ? "music-box" : "circle-chords"
                                    : sourceKind)
                    .put("bpm", bpm).put("quarterBpm", quarterBpm)
                    .put("beats", beats).put("meterDenominator", meterDenominator)
                    .put("bars", bars).put("instrument", instrument)
                    .put("fifths", fifths).put("minor", minor).put("transpose", transpose)
                    .put("style", style).put("name", name).put("events", values);
        }
        /**
         * The keys bpm, beats, bars, instrument, fifths, minor and events are required, and a
         * missing one throws JSONException. Other keys fall back to defaults.
         */
        static Take read(JSONObject object) throws JSONException {
            var take = new Take(); take.bpm = object.getInt("bpm");
            take.quarterBpm = object.optDouble("quarterBpm", 0);
            take.durationBeats = object.optDouble("durationBeats", 0);
            take.scoreID = object.optInt("scoreID");
            take.credit = object.optString("credit");
            take.sourceKind = object.optString("sourceKind");
            take.patternKind = object.optString("patternKind");
            take.beats = object.getInt("beats"); take.meterDenominator = object.optInt("meterDenominator", 4);
            take.bars = object.getInt("bars"); take.instrument = object.getInt("instrument");
            take.fifths = object.getInt("fifths"); take.minor = object.getBoolean("minor");
            take.transpose = object.optInt("transpose"); take.style = object.optString("style");
            take.name = object.optString("name");
            var values = object.getJSONArray("events");
            for (int i = 0; i < values.length(); i++) {
                var e = values.getJSONArray(i);
                // Slots 0 to 5 are required. The duration defaults to 0, and a missing or
                // JSON-null slot 7 or 8 gives a null score note or envelope.
                take.events.add(new Event(e.getDouble(0), e.getInt(1), e.getInt(2),
                        (float) e.getDouble(3), e.getInt(4),
                        e.getString(5), e.optDouble(6, 0.0), e.optJSONObject(7),
                        e.optJSONObject(8)));
            }
            return take;
        }
    }
    /** `strike` is set for accompaniment notes, which the screen animates once they sound. */
    record Onset(long frame, Event event, AccompanimentStrike strike) {
        /**
         * An onset with no accompaniment strike to report.
         */
        Onset(long frame, Event event) { this(frame, event, null); }
    }
    /** An accompaniment note: `string` is the string it sounds on, or -1 when not a string. */
    record AccompanimentStrike(int instrument, int string, int pitch) {}
    /**
     * Receives each sounded accompaniment note together with the uptime at which the PCM thread
     * started its voice.
     */
    interface AccompanimentListener {
        void strike(AccompanimentStrike strike, long uptimeMillis);
    }
    private record Sounded(AccompanimentStrike strike, long uptimeMillis) {}
    /**
     * Filled by the PCM thread and capped at 256 entries, dropping the oldest. It is emptied by
     * drainAccompanimentStrikes.
     */
    private final ArrayDeque<Sounded> sounded = new ArrayDeque<>();
    /** A chip note held by one finger; `event` is its recorded copy, if any. */
    private record Held(Voice voice, Event event, long frame) {}
    /**
     * Keyed by pointer id, so one pointer holds at most one note.
     */
    private final HashMap<Integer, Held> held = new HashMap<>();
    /**
     * Identity map from replayed events to prepared clips, set only by replayPrepared. It is null
     * otherwise.
     */
    private Map<Event, ScoreEngineVoices.Clip> replayClips;
    /**
     * Lane gain keyed by an event's chord string. Voices whose lane is absent play at 1.
     */
    private final Map<String, Float> replayLevels = new HashMap<>();
    /**
     * `replayLength` is in quarters at `replayBpm`. `replayOrigin` is the frame that position
     * reporting counts from; unlike `start`, it does not move when a loop wraps.
     */
    private List<Event> replay; private double replayLength; private double replayBpm;
    private boolean replayLoop; private long replayOrigin;
    /**
     * `earOrigin` is the frame where round 0 begins, and `earRound` is the next round to schedule.
     */
    private CircleEarTraining earTraining; private int earKind, earBpm, earInstrument;
    private CircleEarTraining.Cue earCue; private long earOrigin, earRound;
    private final Random earRandom = new Random();
    private record Prompt(long frame, CircleEarTraining.Cue cue) {}
    /**
     * Cues in frame order. earCue() pops those the device has already played.
     */
    private final ArrayDeque<Prompt> earPrompts = new ArrayDeque<>();

    /** Sets the gain applied to voices of the given lane. */
    void setReplayLevel(String lane, float value) {
        // Rejects NaN, infinities, negative levels and levels above 2.
        if (!Float.isFinite(value) || value < 0 || value > 2)
            throw new IllegalArgumentException("Invalid lane level");
        synchronized (lock) { replayLevels.put(lane, value); }
    }

    /**
     * Registers the noisy receiver and starts the PCM thread at once. The instance only becomes
     * ready after that thread has loaded the banks and started the track, and close() must be
     * called to unregister.
     */
    CircleAudio(Context context, Consumer<Take> finished) {
        this.context = context.getApplicationContext(); this.finished = finished;
        banks = new ArrayList[ChipInstruments.BANK_COUNT];
        for (int i = 0; i < banks.length; i++) banks[i] = new ArrayList<>();
        manager = context.getSystemService(AudioManager.class);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes()).setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(change -> {
                    // Every negative focus change stops playback and drops sounding voices. That
                    // includes transient and duck-able losses, because ducking is not accepted.
                    if (change < 0) { interrupted = true; stop(true); }
                }, main).build();
        // The receiver-flag overload is used from API 33. Earlier versions use the plain
        // registration.
        if (Build.VERSION.SDK_INT >= 33) this.context.registerReceiver(noisy,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                Context.RECEIVER_NOT_EXPORTED);
        else this.context.registerReceiver(noisy,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        new Thread(this::run, "Circle PCM").start();
    }

    static AudioAttributes attributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }
    boolean ready() { return ready; }
    /**
     * True while an accompaniment or recording, a replay or an ear-training session is active.
     */
    boolean running() {
        synchronized (lock) {
            return config != null || replay != null || earTraining != null;
        }
    }
    boolean recording() { synchronized (lock) { return config != null && config.record; } }

    private static byte[] asset(Context context, String path) throws IOException {
        return BundledAudio.read(context, path);
    }

    /**
     * Calibrates, clamps each value to -1..1 and scales it by 32767. The result is stored through
     * ResidentPcm in the cache directory.
     */
    private static ShortBuffer calibratedPcm(Context context, float[] mono) throws IOException {
        short[] pcm = new short[(mono = SampleLoader.calibrate(mono)).length];
        for (int j = 0; j < pcm.length; j++)
            pcm[j] = (short) Math.round(Math.max(-1, Math.min(1, mono[j])) * Short.MAX_VALUE);
        return ResidentPcm.store(context.getCacheDir(), pcm);
    }

    private void load() throws Exception {
        banks = loadBanks(context);
    }

    /**
     * The first call decodes every manifest while holding `bankLock`, so concurrent callers wait
     * and then share the cached result. If any read fails, the exception propagates and nothing is
     * cached, so a later call starts over. The generation counter rises only after a successful
     * load.
     */
    static ArrayList<Sample>[] loadBanks(Context context) throws Exception {
        synchronized (bankLock) {
            if (cachedBanks != null) return cachedBanks;
            var fresh = new ArrayList[ChipInstruments.BANK_COUNT];
            for (int i = 0; i < fresh.length; i++) fresh[i] = new ArrayList<Sample>();
            var manifest = new JSONArray(new String(asset(context, "circle/samples.json"),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < manifest.length(); i++) {
                var item = manifest.getJSONObject(i);
                byte[] raw = asset(context, "circle/" + item.getString("file"));
                var reader = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
                // The raw asset is read as little-endian 16-bit mono. An odd trailing byte is
                // ignored.
                var mono = new float[raw.length / 2];
                for (int j = 0; j < mono.length; j++) mono[j] = reader.getShort() / 32768f;
                int rate = item.getInt("rate");
                if (rate != RATE) {
                    // Linear interpolation to RATE. For example, 1000 frames at 22050 Hz become
                    // 2000 frames, and output frame j reads source position j / 2.
                    var resampled = new float[(int) Math.ceil(mono.length * (double) RATE / rate)];
                    for (int j = 0; j < resampled.length; j++) {
                        double position = j * (double) rate / RATE;
                        // Clamping both neighbours to the last index keeps reads inside the source
                        // at its end.
                        int left = Math.min(mono.length - 1, (int) position);
                        int right = Math.min(mono.length - 1, left + 1);
                        resampled[j] = (float) (mono[left] + (mono[right] - mono[left])
                                * (position - left));
                    }
                    mono = resampled; rate = RATE;
                }
                // The manifest's instrument must be a valid bank index, or the array access
                // throws.
                fresh[item.getInt("instrument")].add(new Sample(item.getInt("root"),
                        rate, item.optInt("cents"), calibratedPcm(context, mono)));
            }
            // Bank 4 gets a single wood sample rooted at 60. The clicks below play instrument 4,
            // note 60.
            fresh[4].add(new Sample(60, RATE, 0,
                    calibratedPcm(context, SampleLoader.decode(asset(context, "audio/Wood.wav")))));
            // Bank 5 gets three music-box samples rooted at 72, 82 and 89.
            for (int root : new int[]{72, 82, 89}) {
                fresh[5].add(new Sample(root, RATE, 0, calibratedPcm(context,
                        SampleLoader.decode(asset(context, "circle/MusicBox" + root + ".wav")))));
            }
            // These samples are taken as already at RATE. Unlike the first manifest, they are not
            // resampled.
            var custom = new JSONArray(new String(asset(context, "patterns/samples.json"), StandardCharsets.UTF_8));
            for (int i = 0; i < custom.length(); i++) {
                var item = custom.getJSONObject(i);
                fresh[item.getInt("instrument")].add(new Sample(item.getInt("root"), RATE,
                        item.optInt("cents"), calibratedPcm(context,
                        SampleLoader.decode(asset(context, "patterns/" + item.getString("file"))))));
            }
            var parity = new JSONArray(new String(asset(context, "parity-audio/samples.json"),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < parity.length(); i++) {
                var item = parity.getJSONObject(i);
                fresh[item.getInt("instrument")].add(new Sample(item.getInt("root"), RATE,
                        item.optInt("cents"), calibratedPcm(context,
                        SampleLoader.decode(asset(context, "parity-audio/" + item.getString("file"))))));
            }
            bankGeneration++;
            return cachedBanks = fresh;
        }
    }

    /** Renders one bundled sample through the app voice path. */
    static float[] voicePcm(Context context, int instrument, int midi, float gain) throws Exception {
        // Instrument is clamped to the bank range, and the nearest root wins, with ties going to
        // the earliest entry.
        var sample = loadBanks(context)[Math.max(0, Math.min(ChipInstruments.BANK_COUNT - 1,
                instrument))].stream().min(
                Comparator.comparingInt(value -> Math.abs(value.root() - midi)))
                .orElseThrow(() -> new IllegalStateException("Missing sample"));
        // Output length is the source length divided by the pitch step, plus one frame. For
        // example, 1000 frames pitched up an octave (step 2) give 501 frames, the last being 0
        // once the cursor passes the end.
        var voice = new Voice(sample, midi, gain);
        var output = new float[(int) Math.ceil(sample.pcm().limit() / voice.step) + 1];
        for (int i = 0; i < output.length; i++) output[i] = voice.next();
        return output;
    }

    /**
     * Like the four-argument form, but sustained chip banks loop their sample for `beats` at
     * `bpm` and then release, so the result lasts the note's length plus the release.
     */
    static float[] voicePcm(Context context, int instrument, int midi, float gain, double beats,
            double bpm) throws Exception {
        // Non-sustained banks ignore `beats` and `bpm` and play their sample once.
        if (!ChipInstruments.sustained(instrument)) return voicePcm(context, instrument, midi, gain);
        // Only the note is clamped here. The instrument indexes the banks directly, so it must
        // already be a valid bank.
        int note = ChipInstruments.clamp(instrument, midi);
        var sample = loadBanks(context)[instrument].stream().min(
                Comparator.comparingInt(value -> Math.abs(value.root() - note)))
                .orElseThrow(() -> new IllegalStateException("Missing sample"));
        // The release frame comes from the beat length at `bpm`. The output is sized by
        // ChipVoice's own length, which includes the release.
        var voice = new Voice(sample, note, gain, ChipInstruments.frames(beats, bpm));
        var output = new float[(int) voice.frames()];
        for (int i = 0; i < output.length; i++) output[i] = voice.next();
        return output;
    }

    /** Changes whenever the banks are loaded afresh. */
    static int bankGeneration() { return bankGeneration; }

    /**
     * Base synthesis for the score and jam parts: the bank's fallback under the theme, rendered
     * through the app voice path at the given level.
     */
    static ScoreEngineVoices.Clip baseClip(Context context, int bank, int note, float level,
            double beats, double tempo, StyleThemes.Descriptor theme) throws InterruptedException {
        // Checked first, so a cancelled job stops before loading or rendering anything.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        try {
            // Rendered at unit gain; the level travels with the Clip and is applied when the clip
            // plays.
            return new ScoreEngineVoices.Clip(voicePcm(context,
                    ScoreEngineVoices.fallbackBank(bank, theme), note, 1f, beats, tempo), level);
        } catch (InterruptedException | RuntimeException error) {
            // Interruption and runtime failures pass through unchanged.
            throw error;
        } catch (Exception error) {
            // Checked failures, such as asset reads, are wrapped as IllegalStateException.
            throw new IllegalStateException(error);
        }
    }

    private Sample sample(int instrument, int midi) {
        // The instrument is clamped to the bank range. Notes outside 0 to 127 are searched every
        // time and never memoized.
        instrument = Math.max(0, Math.min(ChipInstruments.BANK_COUNT - 1, instrument));
        if (midi >= 0 && midi < nearestSamples[instrument].length
                && nearestSamples[instrument][midi] != null)
            return nearestSamples[instrument][midi];
        Sample best = null; int score = Integer.MAX_VALUE;
        for (var sample : banks[instrument]) {
            int d = Math.abs(sample.root() - midi);
            // A strictly smaller distance is required, so ties go to the earliest entry. For
            // example, with roots 72 and 82, note 77 picks 72.
            if (d < score) { best = sample; score = d; }
        }
        // An empty bank, for example before load() has run, throws here.
        if (best == null) throw new IllegalStateException("Missing sample");
        if (midi >= 0 && midi < nearestSamples[instrument].length)
            nearestSamples[instrument][midi] = best;
        return best;
    }

    void musicOwner() { musicOwner = true; }

    /**
     * Returns false before the track is ready or after close. A granted request clears
     * `interrupted`. The music owner skips both the pause of a playing PlaybackService and the
     * focus request.
     */
    private boolean focus() {
        if (!ready || closed) return false;
        if (musicOwner) return true;
        if (PlaybackService.current != null && PlaybackService.current.wantPlay) PlaybackService.current.pause();
        if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            error = "当前无法使用音频，请稍后再试"; return false;
        }
        interrupted = false; return true;
    }
    void preview(int instrument, int[] values, double delay) { preview(instrument, values, delay, PREVIEW_GAIN); }
    void preview(int instrument, int[] values, double delay, float gain) {
        preview(instrument, values, delay, gain, "");
    }
    /** `chord` labels the notes recorded into a take; the sounding preview stays unlabelled. */
    void preview(int instrument, int[] values, double delay, float gain, String chord) {
        // Nothing is scheduled or recorded when focus is refused.
        if (!focus()) return;
        synchronized (lock) {
            // Wakes the PCM thread if it is paused waiting for work.
            lock.notifyAll();
            for (int i = 0; i < values.length; i++) {
                // Negative entries are skipped, as are their recorded copies.
                if (values[i] < 0) continue;
                if (config != null && config.record && config.liveTouches && take != null) {
                    // Beat of this note in the take: elapsed quarters minus the count-in, plus the
                    // note's strum delay in beats. For example, at 120 bpm with a 4-quarter
                    // count-in, 220500 frames after start give 5 − 4 = 1.0.
                    double beat = (frame - start) * tempo(config) / (60.0 * RATE)
                            - lead(config) + i * delay * tempo(config) / 60;
                    // Beats are quantized to twelfths of a quarter. Notes before beat 0 or past
                    // the take's end are not recorded, and recorded copies last 1 beat.
                    if (beat >= 0 && beat < take.beatLength())
                        take.events.add(new Event(Math.round(beat * 12) / 12.0, instrument, values[i],
                                gain,
                                Math.max(0, selected), chord, 1.0));
                }
                // The sounding copy fires `i × delay` seconds after the current frame, at beat 0
                // and without a chord label.
                pending.add(new Onset(frame + Math.round(i * delay * RATE),
                        new Event(0, instrument, values[i], gain, 0, "")));
            }
        }
    }
    /**
     * Holds a note for one pointer until it is released. Sustained chip banks loop through
     * ChipVoice; while a take records live touches, the note is recorded and gets its duration on
     * release.
     */
    void hold(int pointer, int instrument, int midi, float gain) {
        if (!focus()) return;
        synchronized (lock) {
            // Releases any note this pointer already holds, so a repeated press never leaves an
            // orphaned voice.
            releaseHeld(pointer);
            // The sounding bank comes from StyleThemes. The recorded event keeps the given
            // instrument but uses the clamped note.
            int bank = StyleThemes.instrument(instrument);
            int note = ChipInstruments.clamp(bank, midi);
            // This constructor always wraps a ChipVoice, and a release frame of Long.MAX_VALUE
            // means only release() ends the note.
            var voice = new Voice(sample(bank, note), note, gain, Long.MAX_VALUE);
            voices.add(voice);
            Event event = null;
            if (config != null && config.record && config.liveTouches && take != null) {
                double beat = (frame - start) * tempo(config) / (60.0 * RATE) - lead(config);
                if (beat >= 0 && beat < take.beatLength()) {
                    // Recorded with duration 0. The real length is filled in on release, or by
                    // finishTake if still held.
                    event = new Event(Math.round(beat * 12) / 12.0, instrument, note, gain,
                            Math.max(0, selected), "", 0);
                    take.events.add(event);
                }
            }
            // The press frame is kept so the held length can be measured.
            held.put(pointer, new Held(voice, event, frame));
            lock.notifyAll();
        }
    }
    void releaseTouch(int pointer) { synchronized (lock) { releaseHeld(pointer); } }
    void releaseTouches() {
        synchronized (lock) { for (var pointer : new ArrayList<>(held.keySet())) releaseHeld(pointer); }
    }
    private void releaseHeld(int pointer) {
        // An unknown pointer is ignored.
        var note = held.remove(pointer);
        if (note == null) return;
        note.voice().release();
        // Without a recorded copy, or once the take or config is gone, only the sound is released.
        if (note.event() == null || take == null || config == null) return;
        lengthen(note);
    }
    /** Replaces a held note's recorded copy by one lasting from press to now, in beats. */
    private void lengthen(Held note) {
        // For example, 22050 frames from press to now at 120 bpm give 0.5 beats. Events are
        // matched by identity because records compare equal by value.
        double beats = (frame - note.frame()) * tempo(config) / (60.0 * RATE);
        for (int i = 0; i < take.events.size(); i++) if (take.events.get(i) == note.event()) {
            var e = note.event();
            take.events.set(i, new Event(e.beat(), e.instrument(), e.note(), e.gain(), e.degree(),
                    e.chord(), beats));
        }
    }
    /** Passes on the accompaniment notes that have sounded since the last call, in order. */
    void drainAccompanimentStrikes(AccompanimentListener listener) {
        ArrayList<Sounded> ready;
        // Copied and cleared under the lock. The listener then runs outside it, so it cannot stall
        // the PCM thread.
        synchronized (lock) { ready = new ArrayList<>(sounded); sounded.clear(); }
        for (var value : ready) listener.strike(value.strike(), value.uptimeMillis());
    }
    void playScale(int instrument, int[] notes, int bpm) {
        if (!focus()) return;
        synchronized (lock) {
            // Notes are half a quarter apart, and the replay lasts `notes.length × 0.5` quarters
            // without looping.
            cancel(false); var events = new ArrayList<Event>();
            for (int i = 0; i < notes.length; i++) events.add(new Event(i * .5, instrument, notes[i],
                    PREVIEW_GAIN, 0, ""));
            beginReplay(events, notes.length * .5, bpm, false);
        }
    }
    int earKind() { synchronized (lock) { return earTraining == null ? 0 : earKind; } }
    CircleEarTraining.Cue earCue() {
        synchronized (lock) {
            // Uses the device playback head (outputBase plus head position), so a cue changes when
            // it is heard, not when it is mixed. The last cue reached stays current.
            if (earTraining == null || track == null) return null;
            long position = outputBase + Integer.toUnsignedLong(track.getPlaybackHeadPosition());
            while (!earPrompts.isEmpty() && earPrompts.peekFirst().frame() <= position)
                earCue = earPrompts.removeFirst().cue();
            return earCue;
        }
    }

    void trainEar(int kind, CircleEarTraining training, int instrument, int bpm) {
        if (!focus()) return;
        synchronized (lock) {
            // The tempo is clamped to 40..200. No notes are queued here; schedule() queues each
            // round when its start frame arrives.
            cancel(false); earTraining = training; earKind = kind;
            earInstrument = instrument; earBpm = Math.max(40, Math.min(200, bpm));
            earOrigin = frame; earRound = 0; status = "练耳"; lock.notifyAll();
        }
    }

    /**
     * Runs every frame. Once `frame` reaches the next round's start, it queues that whole round of
     * notes, cues and clicks. For example, at 60 bpm with 8-beat rounds, round 1 starts 352800
     * frames after `earOrigin`.
     */
    private void scheduleEarRound() {
        if (earTraining == null) return;
        double frames = RATE * 60.0 / earBpm;
        double start = earRound * earTraining.roundBeats();
        if (frame < earOrigin + Math.round(start * frames)) return;
        // Each round draws a random question, so repeats are possible.
        var question = earTraining.questions.get(earRandom.nextInt(earTraining.questions.size()));
        for (var event : earTraining.events(question)) {
            long onset = earOrigin + Math.round((event.beat() + start) * frames);
            earPrompts.addLast(new Prompt(onset, event.cue()));
            var notes = event.item().notes();
            // `sampleLength` is seconds per demonstration item. Instruments 1 and 2 strum their
            // notes `arpeggioGap` apart: the smaller of 12 or 10 ms and 75% of the item shared
            // among its notes. Other instruments sound all notes together.
            double sampleLength = earTraining.demonstrationBeats
                    / (double) earTraining.demonstration.size() * 60.0 / earBpm;
            double arpeggioGap = earInstrument == 1 || earInstrument == 2
                    ? Math.min(earInstrument == 1 ? 0.012 : 0.010,
                    sampleLength * 0.75 / Math.max(1, notes.length)) : 0;
            for (int note = 0; note < notes.length; note++)
                pending.add(new Onset(onset + Math.round(note * arpeggioGap * RATE),
                        new Event(0, earInstrument, notes[note], PREVIEW_GAIN,
                                event.item().degree(), "")));
        }
        // One wood click per beat of the round, louder on every fourth counted beat.
        for (int counted = 0; counted < earTraining.roundBeats(); counted++)
            pending.add(new Onset(earOrigin + Math.round((start + counted) * frames),
                    new Event(0, 4, 60, counted % 4 == 0 ? .105f : .077f, 0, "")));
        earRound++;
    }
    void replay(Take take, boolean loop) {
        if (!focus()) return;
        // Cancels without cutting sounding voices.
        synchronized (lock) { cancel(false); beginReplay(take.events, take.beatLength(), take.tempo(), loop); }
    }
    /** Replays a take whose events play the clips prepared for them, where one was prepared. */
    void replayPrepared(Take take, boolean loop, IdentityHashMap<Event, ScoreEngineVoices.Clip> clips) {
        if (!focus()) return;
        synchronized (lock) {
            cancel(false); beginReplay(take.events, take.beatLength(), take.tempo(), loop);
            // Set before the lock is released, so the PCM thread never starts one of these onsets
            // without its clip.
            replayClips = clips;
        }
    }
    private void beginReplay(List<Event> events, double length, double bpm, boolean loop) {
        // The events are copied, so later edits to the take do not change this replay. `start` and
        // `replayOrigin` both begin at the current frame.
        lock.notifyAll(); replay = new ArrayList<>(events); replayLength = length;
        replayBpm = bpm; replayLoop = loop; start = replayOrigin = frame;
        enqueueReplay(); status = "试听中";
    }
    private void enqueueReplay() {
        // Only onsets at or after the current frame are queued. This skips earlier events when
        // seeking, and each loop pass re-queues with `start` moved forward.
        for (var event : replay) {
            long offset = Math.round(event.beat() * 60 / replayBpm * RATE);
            if (start + offset >= frame) pending.add(new Onset(start + offset, event));
        }
    }
    void replayAt(Take take, long position) { replayAt(take, position, true); }
    void replayAt(Take take, long position, boolean loop) {
        if (!focus()) return;
        // Cuts sounding voices, then moves `start` back by the position so earlier events are
        // skipped. The position is clamped to 0..length − 1 ms; for example, 500 ms moves `start`
        // back 22050 frames.
        synchronized (lock) { cancel(true); replay = new ArrayList<>(take.events);
            replayLength = take.beatLength(); replayBpm = take.tempo();
            replayLoop = loop; start = frame - Math.round(Math.max(0,
                Math.min(take.length() * 1000 - 1, position)) * RATE / 1000.0);
            replayOrigin = start; enqueueReplay(); lock.notifyAll(); status = "播放乐句"; }
    }
    long replayPositionMillis() {
        synchronized (lock) {
            if (replay == null || track == null) return 0;
            long now = outputBase + Integer.toUnsignedLong(track.getPlaybackHeadPosition());
            // A length of at least one frame avoids division by zero. For example, with a 4-second
            // loop and 9 seconds elapsed, this returns 1000 ms.
            long total = Math.max(1, Math.round(replayLength * 60 / replayBpm * RATE));
            long elapsed = Math.max(0, now - replayOrigin);
            return (replayLoop ? elapsed % total : Math.min(elapsed, total)) * 1000 / RATE;
        }
    }

    void start(Config value) {
        if (!focus()) return;
        synchronized (lock) {
            // A recording begins `countIn` beats before beat 0. `selected` starts at the first
            // degree for live touches and at -1 (no chord) otherwise.
            cancel(false); lock.notifyAll(); config = value; start = frame;
            beat = value.record ? -countIn(value) : 0; selected = value.liveTouches ? value.degrees[0] : -1;
            take = new Take(); take.bpm = value.bpm; take.quarterBpm = value.quarterBpm;
            // A take against a meter carries that meter; otherwise the style's beats over 4.
            take.beats = value.meter != null ? value.meter.numerator() : value.style.beats();
            take.meterDenominator = value.meter != null ? value.meter.denominator() : 4;
            take.bars = value.bars; take.instrument = value.instrument;
            // The key is labelled from the transposed key. With a meter, the source key replaces
            // it; for example, sourceFifths 7 becomes floorMod(13, 12) − 6 = −5.
            take.fifths = value.key.transpose(value.transpose).fifths; take.minor = value.key.minor;
            // A take against a song is labelled with the song's key, with fifths kept in -6..5.
            if (value.meter != null) {
                take.fifths = Math.floorMod(value.sourceFifths + 6, 12) - 6; take.minor = value.sourceMinor;
            }
            take.transpose = value.transpose; take.style = value.style.name();
            status = value.record ? "预备拍" : "试听中";
        }
    }

    /** Returns elapsed beats on the audio-device clock, excluding the recording count-in. */
    double performanceBeat() {
        synchronized (lock) {
            if (config == null) return 0;
            long now = track == null ? frame
                    : outputBase + Integer.toUnsignedLong(track.getPlaybackHeadPosition());
            // Uses the frame the device has played, or the mixed frame when there is no track.
            return (now - start) * tempo(config) / (60.0 * RATE) - lead(config);
        }
    }
    void select(int degree) {
        synchronized (lock) {
            // With immediateFirstSelection, the first chord chosen after the count-in sounds at
            // once: the current beat is scheduled again with it.
            if (config != null && config.immediateFirstSelection && selected < 0 && degree >= 0
                    && beat > 0) beat--;
            selected = degree;
        }
    }
    void update(Config value) {
        // Only a running, non-recording config can be updated. It keeps the current loop flag, and
        // schedule() swaps it in at the next beat boundary.
        synchronized (lock) { if (config != null && !config.record) {
            value.loop = config.loop; requested = value; } }
    }
    private Config requested;
    void stop(boolean finish) {
        // The take is delivered before cancel clears the config. Voices are cut and focus is
        // abandoned only when `finish` is true.
        synchronized (lock) { finishTake(); cancel(finish); }
        if (finish) manager.abandonAudioFocusRequest(focus);
    }
    private void finishTake() {
        if (config == null || !config.record || take == null) return;
        // Events after the current beat are dropped.
        double end = (frame - start) * tempo(config) / (60.0 * RATE) - lead(config);
        take.events.removeIf(value -> value.beat() > end);
        // Notes still held last until stop time.
        for (var note : held.values()) if (note.event() != null) lengthen(note);
        // The take is cleared first, so it is delivered at most once. Delivery is skipped if the
        // instance has closed by then.
        var done = take; take = null;
        Runnable deliver = () -> { if (!closed) finished.accept(done); };
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run(); else main.post(deliver);
    }
    private void cancel(boolean release) {
        // The backing is released before `config` is dropped, since the release is only reachable
        // through it.
        releaseBacking(config);
        config = null; requested = null; replay = null; replayClips = null; earTraining = null; earKind = 0;
        earCue = null; earPrompts.clear();
        pending.clear();
        if (release) { voices.clear(); held.clear();
            // With `release`, the track is paused, flushed and restarted. `outputBase` records the
            // frame of the flush, and device-position readers add the head position to it.
            if (track != null) { track.pause(); track.flush(); outputBase = frame; track.play(); } }
        lock.notifyAll(); status = "已停止";
    }
    /**
     * `beat` is the next beat to schedule, in quarters, and is negative during the count-in.
     * `selected` is the chosen degree or -1. `start` is the frame of the first count-in beat or of
     * the replay. `frame` counts frames mixed so far.
     */
    private int beat, selected = -1; private long start, outputBase, frame;
    /** Runs a config's backing release once. */
    private static void releaseBacking(Config value) {
        if (value == null || value.releaseBacking == null) return;
        // The field is cleared before running, so any later call does nothing.
        Runnable release = value.releaseBacking; value.releaseBacking = null; release.run();
    }
    private static double tempo(Config value) { return value.quarterBpm > 0 ? value.quarterBpm : value.bpm; }
    /** Count-in clicks: one bar of the meter, or the style's beats. */
    private static int countIn(Config value) {
        return value.meter != null ? value.meter.numerator() : value.style.beats();
    }
    /** Quarters between count-in clicks. */
    private static double click(Config value) { return value.meter != null ? 4.0 / value.meter.denominator() : 1; }
    /** Quarters of count-in before a recording's beat 0. */
    private static double lead(Config value) { return value.record ? countIn(value) * click(value) : 0; }
    /** Quarters per bar. */
    private static double barBeats(Config value) {
        // barTicks counts twelfths of a quarter. Without a meter, a bar is the style's beat count.
        return value.meter != null ? value.meter.barTicks() / 12.0 : value.style.beats();
    }
    /**
     * Called under the lock once per mixed frame. It queues at most one accompaniment beat per
     * call.
     */
    private void schedule() {
        scheduleEarRound();
        // At the replay's end, a loop moves `start` forward one length and re-queues. Otherwise
        // the replay ends.
        if (replay != null && frame >= start + Math.round(replayLength * 60 / replayBpm * RATE)) {
            if (replayLoop) { start += Math.round(replayLength * 60 / replayBpm * RATE); enqueueReplay(); }
            else { replay = null; status = "试听完成"; }
        }
        if (config == null) return;
        double lead = lead(config);
        // Frame of the current beat, where `start` is the first count-in beat. For example, at 120
        // bpm with a 4-beat count-in, beat 0 lands at start + 88200. Count-in beats (negative) are
        // spaced by the meter's beat.
        long at = start + Math.round((beat < 0 ? lead + beat * click(config) : beat + lead)
                * 60.0 / tempo(config) * RATE);
        // Nothing happens until the current beat's frame arrives.
        if (frame < at) return;
        // A pending update is swapped in at a beat boundary. `start` is rebased so the current
        // beat keeps its frame under the new tempo; for example, beat 8 at 60 bpm gives start = at
        // − 352800.
        if (requested != null) { config = requested; start = at - Math.round((beat + lead)
                * 60.0 / tempo(config) * RATE); requested = null; }
        // Past the last bar, a non-recording loop restarts from beat 0. A recording, or an
        // accompaniment that does not loop, finishes and releases its backing.
        if (beat >= config.bars * barBeats(config)) {
            if (config.loop && !config.record) { start = at; beat = 0; }
            else { finishTake(); releaseBacking(config); config = null; status = "录制完成"; return; }
        }
        // Bar numbering and stroke positions use the style's beats even when a meter is set.
        int beats = config.style.beats();
        if (beat < 0) {
            int count = countIn(config);
            status = "预备 " + (beat + count + 1) + " / " + count;
            // The first count-in click uses the louder touch gain.
            pending.add(new Onset(at, new Event(0, 4, 60, beat == -count ?
                    TOUCH_GAIN : PREVIEW_GAIN, 0, "")));
        } else {
            status = (config.record ? "录制" : "试听") + " · 第 " + (beat / beats + 1) + " / "
                    + config.bars + " 小节";
        }
        // Recording metronome, accented on each bar's first beat; none after a count-in-only
        // count-in.
        if (beat >= 0 && config.record && !config.countInOnly) pending.add(new Onset(at, new Event(0, 4, 60,
                beat % beats == 0 ? .35f : .22f, 0, "")));
        // During the count-in there is no chord. Manual recording or live touches use the selected
        // degree, and other manual play uses the first degree. Automatic play picks a degree
        // through chordIndex from the beat.
        int degree = beat < 0 ? -1 : config.manual
                ? (config.record || config.liveTouches ? selected : config.degrees[0])
                : config.degrees[CircleTheory.chordIndex(beat, config.degrees.length,
                config.bars, beats)];
        // With no chord chosen, the beat passes silently.
        if (degree < 0) { beat++; return; }
        var chord = config.chords[degree]; var group = config.voices[degree];
        var strokes = new ArrayList<>(Arrays.asList(config.style.strokes()));
        int seventh = -1;
        boolean represented = false;
        // For seventh chords, the last group note with the seventh's pitch class is found. It is
        // also checked whether any stroke's voices already sound that pitch class.
        if (chord.intervals.length == 4) {
            int pitchClass = CircleTheory.mod(chord.pc + chord.intervals[3]);
            for (int note : group) if (note >= 0 && CircleTheory.mod(note) == pitchClass)
                seventh = note;
            for (var stroke : strokes)
                for (int note : CircleTheory.notes(group, stroke.voices()))
                    if (CircleTheory.mod(note) == pitchClass) represented = true;
        }
        for (int index = 0; index < strokes.size(); index++) {
            var stroke = strokes.get(index);
            // Stroke ticks are twelfths of a quarter, so tick / 12 is the beat within the bar.
            // Only strokes on this beat sound.
            if (stroke.tick() / 12 != beat % beats) continue;
            var notes = CircleTheory.notes(group, stroke.voices());
            // When no stroke sounds the seventh, the last stroke's top note carries it.
            if (!represented && seventh >= 0 && index == strokes.size() - 1 && notes.length > 0)
                notes[notes.length - 1] = seventh;
            for (int i = 0; i < notes.length; i++) {
                int subdivision = stroke.tick() % 12;
                // The strum delay in seconds is converted to beats and added to the subdivision.
                // For example, at 96 bpm with a 0.02 s spread, note 2 of a tick-6 stroke lands
                // 0.064 + 0.5 beats after the beat.
                double delay = i * stroke.spread();
                double offset = tempo(config) * delay / 60.0 + subdivision / 12.0;
                double exactBeat = beat + offset;
                // The note is transposed. The chord root comes from `chord.root` only for
                // untransposed manual live touches on instruments other than 1 and 2; otherwise it
                // is spelled from the transposed key's degree.
                var event = new Event(exactBeat, config.instrument,
                        notes[i] + config.transpose, PREVIEW_GAIN,
                        degree, new CircleTheory.Chord(CircleTheory.mod(chord.pc + config.transpose),
                        config.transpose == 0 && config.manual && config.liveTouches
                                && config.instrument != 1 && config.instrument != 2 ? chord.root
                                : config.key.transpose(config.transpose).note(degree),
                        chord.intervals, degree).name());
                pending.add(new Onset(at + Math.round(offset * 60.0 / tempo(config) * RATE), event,
                        new AccompanimentStrike(config.instrument, string(config.instrument, group,
                                notes[i]), event.note())));
                // Recorded beats count from beat 0, after the count-in.
                if (config.record) take.events.add(event);
            }
        }
        beat++;
    }
    /**
     * Guitar and ukulele voicings hold the bass in slot 0 and the strings high to low after it;
     * the bass sounds on its string 0. Other instruments have no strings.
     */
    private static int string(int instrument, int[] group, int note) {
        // Instrument 6 always reports string 0.
        if (instrument == 6) return 0;
        if (instrument != 1 && instrument != 2) return -1;
        // Slot s maps to string length − 1 − s. For example, in a 7-slot group, slot 1 is string 5
        // and slot 6 is string 0, and the first matching slot wins.
        for (int slot = 1; slot < group.length; slot++)
            if (group[slot] == note) return group.length - 1 - slot;
        return -1;
    }
    /** A voice for an event: sustained chip notes hold for their duration at `tempo`. */
    private Voice voice(Event event, double tempo) {
        var sample = sample(event.instrument(), event.note());
        return ChipInstruments.sustained(event.instrument())
                ? new Voice(sample, event.note(), event.gain(),
                ChipInstruments.frames(event.duration(), tempo))
                : new Voice(sample, event.note(), event.gain());
    }
    /**
     * The PCM thread: it loads the banks, opens the track and loops until closed. Any failure
     * leaves `error` and `status` set, and the finally block releases the track.
     */
    private void run() {
        AudioTrack output = null;
        try {
            load();
            int size = AudioTrack.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            output = new AudioTrack.Builder().setAudioAttributes(attributes())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(2_048, size))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
            // Published under the lock, because device-position readers read it there.
            synchronized (lock) { track = output; }
            // Priority -16 is the platform's audio thread priority.
            output.play(); ready = true; status = "已就绪"; android.os.Process.setThreadPriority(-16);
            short[] buffer = new short[256];
            float[] backing = new float[buffer.length];
            while (!closed) {
                synchronized (lock) {
                    // When idle, the thread waits up to 100 ms for work. If still idle, it pauses
                    // the track and waits until some call notifies the lock.
                    while (!closed && voices.isEmpty() && pending.isEmpty() && config == null
                            && earTraining == null && replay == null) { lock.wait(100);
                    if (!closed && voices.isEmpty() && pending.isEmpty() && config == null
                            && earTraining == null && replay == null) { output.pause();
                    lock.wait(); } }
                    if (closed) return;
                    // Restarts the track after an idle pause.
                    if (output.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                        output.play();
                    // A recording's backing sounds from the end of the count-in.
                    JamMixer backed = config != null && config.record ? config.backing : null;
                    int backedFrom = buffer.length;
                    if (backed != null) {
                        // `begin` is the frame of beat 0. `backedFrom` is the first index in this
                        // block at or after it, and only that part is rendered.
                        long begin = start + Math.round(lead(config) * 60.0 / tempo(config) * RATE);
                        backedFrom = (int) Math.max(0, Math.min(buffer.length, begin - frame));
                        Arrays.fill(backing, 0);
                        if (backedFrom < buffer.length)
                            backed.render(backing, backedFrom, buffer.length - backedFrom);
                    }
                    for (int i = 0; i < buffer.length; i++, frame++) {
                        schedule();
                        // Every onset due by this frame becomes a voice, in frame order.
                        while (!pending.isEmpty() && pending.peek().frame <= frame) {
                            var onset = pending.remove(); var event = onset.event;
                            // Looked up by identity, so only the exact event objects passed to
                            // replayPrepared match.
                            var clip = replayClips == null ? null : replayClips.get(event);
                            var voice = clip != null ? new Voice(clip)
                                    : voice(event, config != null ? tempo(config) : replay != null ? replayBpm : 96);
                            // The lane is the event's chord string, which selects the gain in
                            // `replayLevels`.
                            voice.lane = event.chord();
                            voices.add(voice);
                            if (onset.strike() != null) {
                                sounded.addLast(new Sounded(onset.strike(), SystemClock.uptimeMillis()));
                                if (sounded.size() > 256) sounded.removeFirst();
                            }
                        }
                        // Backing is used only while the config still holds the same mixer, so a
                        // config swapped mid-block stops it from that frame on.
                        float mix = i >= backedFrom && config != null && config.backing == backed
                                ? backing[i] : 0;
                        // Iterates backwards, so removing an ended voice does not skip the next
                        // one.
                        for (int j = voices.size() - 1; j >= 0; j--) {
                            var voice = voices.get(j);
                            mix += voice.next() * (voice.lane.isEmpty() ? 1
                                    : replayLevels.getOrDefault(voice.lane, 1f));
                            if (voice.ended()) voices.remove(j);
                        }
                        // The mix is limited by JamMixer.protect before conversion to 16 bits.
                        buffer[i] = (short) Math.round(JamMixer.protect(mix) * Short.MAX_VALUE);
                    }
                }
                // Written outside the lock, so callers are not blocked. The blocking write paces
                // the loop to the device, and a zero-length write abandons the rest of the block.
                for (int offset = 0; offset < buffer.length && !closed;) {
                    int written = output.write(buffer, offset, buffer.length - offset,
                            AudioTrack.WRITE_BLOCKING);
                    if (written < 0) throw new IOException("AudioTrack write " + written);
                    if (written == 0) break;
                    offset += written;
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            error = "乐器音频不可用：" + e.getMessage(); status = error;
        } finally {
            ready = false; synchronized (lock) { track = null; }
            if (output != null) output.release();
        }
    }
    /**
     * Renders offline: events are sorted by onset, voices are mixed per frame and frames are
     * written as little-endian 16-bit. A 44-byte placeholder is written first and replaced by the
     * real header at the end.
     */
    void render(Take take, File target) throws Exception {
        var events = new ArrayList<Onset>();
        // At least the take's own length, so a silent tail still covers the phrase.
        long length = Math.round(take.length() * RATE);
        for (var event : take.events) {
            long at = Math.round(event.beat() * 60 / take.tempo() * RATE);
            events.add(new Onset(at, event));
            // The last frame each note sounds.
            length = Math.max(length, at + voice(event, take.tempo()).frames());
        }
        events.sort(Comparator.comparingLong(Onset::frame));
        try (var file = new RandomAccessFile(target, "rw")) {
            file.setLength(0); file.write(new byte[44]); var active = new ArrayList<Voice>();
            var bytes = new byte[8192]; int used = 0, index = 0;
            for (long frame = 0; frame < length; frame++) {
                // Checked once per frame, so a cancelled render stops promptly.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                while (index < events.size() && events.get(index).frame <= frame) {
                    var event = events.get(index++).event;
                    active.add(voice(event, take.tempo()));
                }
                float mix = 0;
                for (var iterator = active.iterator(); iterator.hasNext();) {
                    var voice = iterator.next();
                    mix += voice.next();
                    if (voice.ended()) iterator.remove();
                }
                short value = (short) Math.round(JamMixer.protect(mix) * Short.MAX_VALUE);
                bytes[used++] = (byte) value; bytes[used++] = (byte) (value >> 8);
                // Flushed in 8192-byte chunks. The remainder is written after the loop.
                if (used == bytes.length) { file.write(bytes); used = 0; }
            }
            file.write(bytes, 0, used);
            // Mono 16-bit, so the data size is two bytes per frame.
            writeHeader(file, RATE, 1, length * 2);
        }
    }
    static void writeHeader(RandomAccessFile file, int rate, int channels, long bytes) throws IOException {
        // The limit is 2^32 − 1 − 36, so the RIFF size of bytes + 36 still fits an unsigned 32-bit
        // field. The int casts below keep those low 32 bits.
        if (bytes > 4294967259L) throw new IOException("音频过长");
        var header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A standard PCM header: format 1, 16 bits, byte rate of rate × channels × 2 and block
        // align of channels × 2.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (bytes + 36))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2))
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII))
                .putInt((int) bytes);
        file.seek(0); file.write(header.array());
    }

    @Override public void close() {
        // The `closed` flag makes repeated calls return at once.
        if (closed) return; closed = true; context.unregisterReceiver(noisy);
        // Cancelling notifies the lock, so the PCM thread wakes, sees `closed` and exits.
        synchronized (lock) { cancel(true); } manager.abandonAudioFocusRequest(focus);
    }

    /**
     * Mutable settings for one accompaniment or recording. start() reads them, and schedule()
     * reads them every beat.
     */
    final static class Config {
        /**
         * Defaults: 96 bpm, instrument 1, 4 bars, untransposed.
         */
        int bpm = 96, instrument = 1, transpose, bars = 4;
        boolean record, loop, manual;
        CircleTheory.Key key; CircleStyles.Style style; int[] degrees = {0};
        CircleTheory.Chord[] chords; int[][] voices; boolean liveTouches;
        /**
         * countInOnly: no metronome after the count-in. With a meter, the count-in is one bar of
         * it and the take carries it; quarterBpm, when positive, is the exact clock tempo.
         * sourceFifths (mod 12) and sourceMinor label the take's key. immediateFirstSelection
         * sounds the first chosen chord at once. backing is mixed in while recording, and
         * releaseBacking runs once when it is no longer needed.
         */
        boolean countInOnly; JamMeter meter; double quarterBpm; int sourceFifths;
        boolean sourceMinor, immediateFirstSelection; JamMixer backing; Runnable releaseBacking;
    }
    /**
     * One sounding note in one of three modes. A ChipVoice loops until released, a prepared clip
     * plays at step 1, and a sample plays once at a pitch step.
     */
    private static final class Voice {
        /**
         * `step` is source frames per output frame, and `cursor` is the fractional read position.
         */
        final Sample sample; final double step; final float gain; double cursor; String lane = "";
        /** Set for sustained chip notes, which loop until released. */
        ChipVoice chip;
        /** Set for a prepared clip, played as is. */
        JamPrepared.Pcm clip;
        /**
         * Builds the plain pitch step first, then hands the PCM and step to ChipVoice.
         */
        Voice(Sample sample, int midi, float gain, long releaseAt) {
            this(sample, midi, gain); chip = new ChipVoice(sample.pcm(), step, gain, releaseAt);
        }
        Voice(ScoreEngineVoices.Clip prepared) {
            // A clip plays one source frame per output frame, scaled by its level.
            sample = null; step = 1; gain = prepared.level(); clip = prepared.pcm();
        }
        void release() { if (chip != null) chip.release(); }
        /** Frames until the voice ends. */
        long frames() {
            return chip != null ? chip.length() : clip != null ? clip.length()
                    : (long) Math.ceil(sample.pcm().limit() / step);
        }
        Voice(Sample sample, int midi, float gain) {
            // For example, rate 44100, root 60, no cents and MIDI 72 give step 2.0. Positive cents
            // lower the step, since the sample already sounds higher.
            this.sample = sample; this.step = sample.rate() / (double) RATE
                    * Math.pow(2, (midi - sample.root() - sample.cents() / 100.0) / 12.0);
            this.gain = gain;
        }
        float next() {
            if (chip != null) return chip.next();
            if (clip != null) {
                int i = (int) cursor; if (i >= clip.length()) return 0;
                cursor++; return clip.at(i) * gain;
            }
            // Past the end, a sample voice returns silence.
            int i = (int) cursor; if (i >= sample.pcm().limit()) return 0;
            // Linear interpolation between neighbouring frames, with the right neighbour clamped
            // to the last frame.
            float a = sample.pcm().get(i) / 32768f, b = sample.pcm()
                    .get(Math.min(i + 1, sample.pcm().limit() - 1)) / 32768f;
            float value = (float) (a + (b - a) * (cursor - i)) * gain; cursor += step; return value;
        }
        boolean ended() {
            // Each mode reports ending when its own read position reaches its end.
            return chip != null ? chip.ended() : clip != null ? cursor >= clip.length()
                    : cursor >= sample.pcm().limit();
        }
    }
}
