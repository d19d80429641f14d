/*
 * Runs a Take and Jam session: a worker thread prepares the mixers, count-in, metronome, WAV
 * writers, the output track and optionally the microphone and its monitor, then loops under ctl.
 * On each pass, feed keeps the track queue ahead of the playback head and monitor advances the
 * heard position, commits heard mix frames from jamRing to the system writer, publishes snapshots
 * and detects the end. A microphone thread fills micRing under micLock and writes only the input
 * frames inside a window, which resolveMicrophone opens and closeMicWindow closes by mapping
 * output frames to input frames. start runs once; stop joins both threads, releases the devices,
 * finishes both files and caches the Result.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Take and Jam runtime. One worker thread renders the arrangement, mixes in the
 * count-in and metronome, and writes it to the track; when a take is recorded, the heard
 * system mix is committed to one WAV and the microphone, read on its own thread, to another.
 */
final class JamEngine implements AutoCloseable {
    private static final String TAG = "JamEngine";
    /**
     * Every track, the record and both writers run at this rate, and every frame-to-seconds
     * conversion in the engine divides by it.
     */
    static final int RATE = 44_100;
    /**
     * fillBlock renders exactly this many frames per block: 441 / 44100 = 10 ms.
     */
    private static final int BLOCK = 441;                 // 10 ms
    /**
     * feed stops writing once writtenOut is this many frames ahead of the playback head.
     */
    private static final int TARGET_QUEUE = 4410;         // 100 ms
    /**
     * A power of two, so ring slots are taken by masking with JAM_RING - 1. 65536 frames is about
     * 1.49 s, and a rendered frame's slot is reused that many frames later.
     */
    private static final int JAM_RING = 1 << 16;          // rendered frames kept until committed
    /**
     * 96 / 44100 is about 2.2 ms; the small read keeps the monitor path short.
     */
    private static final int MONITOR_READ = 96;           // about 2 ms per monitor read
    /**
     * 264600 frames. This is not a power of two, so micRing is indexed with a modulo.
     */
    private static final int MIC_RING = RATE * 6;         // 6 s of microphone input

    /**
     * openMicrophone maps these modes to an AudioSource and a set of effects. Only MIC_RAW and
     * UNPROCESSED mark the input echo-free, which the monitor requires.
     */
    enum EchoMode { VOICE_COMMUNICATION, MIC_WITH_AEC, MIC_RAW, UNPROCESSED }

    // Override with the debug.jam.echo system property.
    static volatile EchoMode echoMode = EchoMode.VOICE_COMMUNICATION;

    /**
     * A null or empty property leaves the current mode. Any other value is trimmed and upper-cased
     * first, so " mic_raw " selects MIC_RAW; names that match no mode are logged and ignored.
     */
    static void overrideEchoMode(String property) {
        if (property == null || property.isEmpty()) return;
        try {
            echoMode = EchoMode.valueOf(property.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unknown echo mode " + property);
        }
    }

    /** One marker on the continuous timeline the Share video draws from. */
    record Moment(double seconds, double tick, List<JamArrangement.Role> enabled,
                  List<JamArrangement.Role> sounding, boolean performer, boolean original,
                  boolean continuous) {}

    /**
     * Converts each moment, in list order, into one JSON object; role lists become arrays of role
     * keys.
     */
    static JSONArray videoMoments(List<Moment> moments) throws JSONException {
        JSONArray array = new JSONArray();
        for (Moment moment : moments) {
            JSONArray enabled = new JSONArray();
            JSONArray sounding = new JSONArray();
            for (JamArrangement.Role role : moment.enabled()) enabled.put(role.key);
            for (JamArrangement.Role role : moment.sounding()) sounding.put(role.key);
            array.put(new JSONObject().put("seconds", moment.seconds()).put("tick", moment.tick())
                    .put("enabled", enabled).put("sounding", sounding)
                    .put("performer", moment.performer()).put("original", moment.original())
                    .put("continuous", moment.continuous()));
        }
        return array;
    }

    /** Everything a take needs, set before start. */
    static final class Setup {
        List<JamArrangement.Lane> lanes;
        Map<String, JamPrepared> prepared;
        double bpm = 96.0;
        JamMeter meter = JamMeter.standard();
        /**
         * When this is zero or less, no musical end frame is given to the metronome (endFrame -1).
         */
        int endTick;
        /**
         * The source frame where playback begins; it seeds mapSource and the first published
         * snapSource.
         */
        long startFrame;
        /**
         * When positive, this source frame ends the take: monitor detects the end by it, commit
         * stops there, and it scales the microphone peak buckets.
         */
        long sourceEndFrame;
        boolean countIn;
        boolean metronome;
        boolean oneShot;
        double gridOffsetSeconds;
        /**
         * When set, monitor never calls reachEnd, so playback runs past the detected end.
         */
        boolean continueAfterEnd;
        /**
         * Only takes effect when the microphone is requested.
         */
        boolean monitor;
        /**
         * Tempo follow starts only with the microphone and with neither an original nor stems.
         */
        boolean followInput;
        JamPcmSource original;
        JamPcmSource originalRight;
        boolean originalEnabled = true;
        String[] stemNames;
        JamPcmSource[] stems;
        JamPcmSource[] stemsRight;
        Set<String> enabledStems = new HashSet<>();
        JamMixLevels mix = new JamMixLevels();
        /**
         * Each entry holds a float peak stored as int bits, one bucket per slice of the source
         * from 0 to sourceEndFrame.
         */
        AtomicIntegerArray microphonePeaks;
        File systemFile;
        File microphoneFile;
    }

    /**
     * stop always builds this with microphoneOffsetSeconds 0. alignmentMethod is "timestamps",
     * "estimate", "timestamps+estimate", or "none" when the window never opened.
     */
    record Result(File system, File microphone, double microphoneOffsetSeconds,
                  double deviceLatencySeconds, String alignmentMethod, String error,
                  List<Moment> moments) {}

    /**
     * Always invoked on the main thread through notifyChanged.
     */
    interface Listener { void changed(); }

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    /**
     * A focus change below zero is a loss, and it halts the session through deviceChanged.
     */
    private final AudioFocusRequest focus;
    /**
     * ACTION_AUDIO_BECOMING_NOISY, an output route going away, halts the session the same way a
     * focus loss does.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { deviceChanged(); }
    };

    /**
     * The worker holds ctl for each feed and monitor pass, so a control call waits at most one
     * pass.
     */
    private final Object ctl = new Object();   // setup/pause/seek/stop happen-before
    /**
     * Reads micWriter once into a local, because stop nulls the field from another thread; returns
     * 0 when there is no microphone.
     */
    double microphoneRecordedSeconds() {
        JamTakeWriter source = micWriter;
        return source == null ? 0 : source.recordedSeconds();
    }

    /**
     * Returns -100 when there is no microphone writer.
     */
    float microphoneAveragePower() {
        JamTakeWriter source = micWriter;
        return source == null ? -100f : source.averagePower();
    }
    /**
     * preparing stays true through the count-in. preparingResources clears at the first audible
     * count-in beat, or together with preparing when there is no count-in.
     */
    private volatile boolean preparing;
    private volatile boolean preparingResources;
    private volatile int countInBeat;
    /**
     * Volatile because the main thread reads these. ended is set only for recorded takes that
     * reach their end.
     */
    private volatile boolean running, paused, ended;
    private volatile boolean stopRequested, started;
    private volatile String error;

    // Worker-owned.
    private Setup setup;
    private JamMixer mixer;
    /**
     * Identity-based, so distinct source objects that compare equal are all kept, and each is
     * closed once in stop.
     */
    private final Set<JamPcmSource> recordingSources = Collections.newSetFromMap(new IdentityHashMap<>());
    private JamMixer rightMixer;
    /**
     * 1 or 2; this is also the interleave stride in outBlock and commitScratch.
     */
    private int outputChannels = 1;
    /**
     * Right-channel twin of jamRing, allocated only for stereo recorded takes and indexed by the
     * same slots.
     */
    private float[] rightRing;
    private float[] rightBlock;
    private AudioTrack track;
    private AudioTrack monitorTrack;
    private AudioRecord record;
    private AcousticEchoCanceler aec;
    private NoiseSuppressor noise;
    private AutomaticGainControl agc;
    private boolean micRequested;
    private volatile boolean micRunning;
    private volatile boolean micDisabled;
    private boolean monitorRequested;
    /**
     * Written from the main and worker threads and read by the mic thread in feedMonitor.
     */
    private volatile boolean monitorLive;   // cleared on pause, end and device change
    /**
     * Set by openMicrophone for MIC_RAW and UNPROCESSED; the monitor only plays when this is true.
     */
    private volatile boolean monitorEchoFree;
    private AudioDeviceCallback monitorDevices;
    private AudioRouting.OnRoutingChangedListener monitorRouting;
    /**
     * updateMonitorRoute writes these on the main thread; routeOk is false when JamRoute reports
     * NONE.
     */
    private volatile boolean monitorRouteOk;
    private volatile boolean monitorBluetooth;
    /**
     * Touched only by the mic thread, through feedMonitor.
     */
    private boolean monitorPlaying;
    /**
     * Half of this buffer is counted as input latency by the estimate, micOnset and stop.
     */
    private int recordBufferFrames;
    private JamTakeWriter systemWriter;
    private JamTakeWriter micWriter;
    /**
     * Indexed by Role ordinal; captureMoment reads it to list the enabled roles.
     */
    private final boolean[] laneEnabled = new boolean[JamArrangement.Role.values().length];
    /**
     * Length of the count-in bar in frames; seek sets it to 0 for the rest of the session.
     */
    private int countInFrames;
    private JamMetronome metronome;
    private volatile boolean metronomeEnabled;
    private final List<Moment> moments = new ArrayList<>();
    private volatile Set<JamArrangement.Role> snapSounding = Collections.emptySet();
    /**
     * Added to the latency reported in the Result.
     */
    private volatile double routeDelay;
    /**
     * Multiplies the setup bpm; it stays 1.0 unless the tempo follower runs.
     */
    private volatile double followRate = 1.0;
    private volatile boolean following;
    private JamTimeStretch stretch;
    private JamTempoFollower follower;
    private JamOnsetDetector onsetDetector;
    /**
     * NaN until audibleRel gets a usable track timestamp. Until then, the code uses two HAL
     * buffers (outputFramesPerBuffer * 2) as the output latency.
     */
    private double measuredOutputLatency = Double.NaN;
    private boolean recordsTake;
    /**
     * The heard position frozen by pause, which audibleRel returns while paused.
     */
    private long pausedAudibleRel;
    /**
     * A head position (relative to baseHead). Until the head passes it, feed keeps the larger
     * initialQueue, so a restart gets a full first fill.
     */
    private long primeFromHead;
    /**
     * The engine's own copy of the mix levels, read by captureMoment.
     */
    private JamMixLevels mix = new JamMixLevels();
    private boolean originalOn = true;
    private final Set<String> stemOn = new HashSet<>();
    private float[] countInPcm = new float[0];
    /**
     * At least 1, so dividing headRel by it in monitor is defined.
     */
    private int beatFrames = 1;
    /**
     * Frames handed to the track since baseHead, count-in included.
     */
    private long writtenOut;
    /**
     * Measured in shorts of outBlock: where the unwritten part of the current block starts, and
     * how much of it remains.
     */
    private int pendingOffset, pendingLength;
    /**
     * The absolute head position at the last play or seek. The 32-bit head is read unsigned
     * through the 0xFFFF_FFFF mask.
     */
    private long baseHead;
    /**
     * The source frame heard at the first music frame after the count-in, measured from baseHead.
     */
    private long mapSource;
    private final float[] mixBlock = new float[BLOCK];
    /**
     * Sized for stereo; in mono only the first BLOCK shorts are used.
     */
    private final short[] outBlock = new short[BLOCK * 2];
    /**
     * Before Android 12 this becomes the whole track buffer, because the track will not start
     * until it is full.
     */
    private int initialQueue = TARGET_QUEUE;
    /**
     * Allocated only for recorded takes; fillBlock writes every rendered music frame here and
     * commit reads it back.
     */
    private float[] jamRing;

    /**
     * Music frames rendered into the ring and committed to the system writer since the last seek.
     * Count-in frames are excluded, and seek resets both counters.
     */
    private long jamRendered;
    private long jamCommitted;
    /**
     * Total committed frames across seeks; moments take their time from it, so they line up with
     * the system file.
     */
    private long takeFrames;
    private int countInWritten;
    /**
     * Never decreases between seeks, so the heard position cannot step back when timestamp
     * readings jitter.
     */
    private long lastAudibleRel;
    /**
     * 4096 floats holds 2048 interleaved stereo frames, which is why commit moves at most 2048
     * frames per chunk.
     */
    private final float[] commitScratch = new float[4096];

    // Microphone ring, filled by its own thread. A start target is deposited here and
    // turned into an input frame later by resolveMicrophone.
    private final Object micLock = new Object();
    private short[] micRing;
    /**
     * Total frames read from the microphone since it opened; never reset, so ring slots and window
     * bounds use this one count.
     */
    private long inputCount;
    private long lastReadNanos;
    /**
     * The onset detector's input ends here, which lets micOnset work out how old an onset is.
     */
    private long detectorEndCount;   // inputCount as of the last read
    /**
     * -1 when no start is pending; otherwise an absolute output head frame whose input frame still
     * has to be resolved.
     */
    private long micTarget = -1;

    private long micTargetNanos;
    private final short[] micScratch = new short[2048];
    /**
     * All three are input frame counts. A writeFrom of Long.MAX_VALUE means no window has opened;
     * a writeUntil of Long.MAX_VALUE means the window is open-ended.
     */
    private long nextToWrite, writeFrom = Long.MAX_VALUE, writeUntil = Long.MAX_VALUE;

    /**
     * Replaced by the HAL value in prepareSession, with 64 as the minimum.
     */
    private int outputFramesPerBuffer = 256;
    /**
     * Track timestamps older than this belong to an earlier play and are rejected.
     */
    private long playNanos;
    private Thread worker, micThread;

    // Published snapshots, refreshed by the worker and read from the main thread.
    private volatile long snapSource;
    private volatile double snapTick;
    private volatile String alignment = "";
    /**
     * Once set by stop, later stop calls return it, and moments() reads from it.
     */
    private Result result;

    /**
     * Stops feed. It is set on failure, on reaching the end, on a device change and by stop, and
     * it is never cleared.
     */
    private boolean halted;

    /**
     * Keeps the application context, builds the focus request, then reads debug.jam.echo through
     * the hidden SystemProperties class by reflection. Any failure leaves property null, and
     * echoMode keeps its value.
     */
    JamEngine(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.audioManager = this.context.getSystemService(AudioManager.class);
        this.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(CircleAudio.attributes()).setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(change -> {
                    if (change < 0) deviceChanged();
                }, main).build();
        String property = null;
        try {
            property = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, "debug.jam.echo", "");
        } catch (Throwable ignored) {}
        overrideEchoMode(property);
    }

    boolean preparing() { return preparing; }
    boolean preparingResources() { return preparingResources; }
    boolean running() { return running; }
    boolean paused() { return paused; }
    boolean ended() { return ended; }
    int countInBeat() { return countInBeat; }
    String error() { return error; }
    double tick() { return snapTick; }
    long sourceFrame() { return snapSource; }
    Set<JamArrangement.Role> sounding() { return snapSounding; }
    boolean monitorBluetooth() { return monitorRequested && monitorBluetooth; }
    /**
     * Falls back to 96, the Setup default, before start and after stop.
     */
    double activeBpm() {
        Setup source = setup;
        return source == null ? 96.0 : source.bpm * followRate;
    }
    /**
     * Returns a copy taken under ctl. After stop, the working list is cleared, so the copy comes
     * from the Result.
     */
    List<Moment> moments() { synchronized (ctl) { Result source = result; return new ArrayList<>(source == null ? moments : source.moments()); } }

    // Listener calls are posted to the main thread, never made directly.
    private void notifyChanged() { main.post(listener::changed); }
    private void fail(String message) { error = message; Log.w(TAG, "failure: " + message); notifyChanged(); }

    /**
     * Runs once: started is never reset, so a second call does nothing. It sets the session flags,
     * copies the mix and lane state, pauses app playback, takes audio focus, registers the noisy
     * receiver and starts the worker.
     */
    void start(Setup incoming) {
        if (started) return;
        started = true;
        setup = incoming;
        error = null;
        preparing = true;
        preparingResources = true;
        ended = false;
        running = paused = false;
        stopRequested = false;
        // Whether this is a recorded take follows only from systemFile being set.
        recordsTake = setup.systemFile != null;
        // A recorded take never carries the metronome.
        metronomeEnabled = incoming.metronome && !recordsTake;
        retainRecordings(incoming.prepared);
        micRequested = recordsTake && setup.microphoneFile != null;

        if (recordsTake) jamRing = new float[JAM_RING];
        micDisabled = false;
        // Report the chart's starting position until playback moves it.
        snapSource = incoming.startFrame;
        mix = new JamMixLevels(incoming.mix);
        originalOn = incoming.originalEnabled;
        // Lanes that are not listed keep their earlier value in laneEnabled.
        for (JamArrangement.Lane lane : incoming.lanes) laneEnabled[lane.role().ordinal()] = lane.enabled();
        if (incoming.enabledStems != null) stemOn.addAll(incoming.enabledStems);

        // Pauses the app's own playback service when it is playing, so the two do not sound
        // together.
        if (PlaybackService.current != null && PlaybackService.current.wantPlay) PlaybackService.current.pause();
        // When focus is denied, no worker starts and only the error is reported; stop still
        // releases what exists and returns a Result.
        if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            preparing = false;
            preparingResources = false;
            fail("当前无法使用音频，请稍后再试");
            return;
        }
        // The overload that takes a receiver-export flag is used only from API 33 on.
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Lets stop unregister exactly once.
        receiverRegistered = true;
        notifyChanged();
        worker = new Thread(this::run, "Jam engine");
        worker.start();
    }

    private boolean receiverRegistered;

    /**
     * Picks the accent or plain metronome theme sample by whether the name contains "Accent", then
     * decodes and calibrates the bundled WAV.
     */
    private float[] asset(String name) throws IOException {
        return SampleLoader.calibrate(SampleLoader.decode(BundledAudio.read(context,
                StyleThemes.sample(name.contains("Accent") ? "metronomeAccent" : "metronome", "audio/" + name + ".wav"))));
    }

    /**
     * Runs on the worker at audio priority. If preparation declines, the preparing flags are
     * cleared and the error set by prepareSession is reported. A throwable halts the session and
     * records its message, or its class when there is no message.
     */
    private void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        try {
            if (!prepareSession()) {
                preparing = false;
                preparingResources = false;
                notifyChanged();
                return;
            }
            loop();
        } catch (Throwable e) {
            Log.e(TAG, "engine failed", e);
            error = e.getMessage() == null ? e.toString() : e.getMessage();
            synchronized (ctl) { halted = true; }
            preparing = false;
            preparingResources = false;
            running = false;
            notifyChanged();
        }
    }

    /**
     * Builds the session in order: permission, HAL buffer size, mixers, tempo follow, metronome,
     * count-in, writers, track, monitor, microphone. It then starts playback under ctl. Returns
     * false when microphone permission is missing or stop was requested meanwhile.
     */
    private boolean prepareSession() throws Exception {
        Setup source = setup;
        if (micRequested && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            error = "真人演奏需要访问麦克风；请允许访问，或在 Jam 设置中关闭“我的真人演奏”。";
            return false;
        }
        String framesText = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        // A missing or unparsable property keeps the default of 256; anything smaller than 64 is
        // raised to 64.
        if (framesText != null) try { outputFramesPerBuffer = Math.max(64, Integer.parseInt(framesText)); }
            catch (NumberFormatException ignored) {}

        mixer = new JamMixer(source.lanes, source.prepared, source.bpm, source.meter, source.endTick,
                source.startFrame, source.gridOffsetSeconds, source.oneShot, source.original,
                source.originalEnabled, source.stems, source.stemNames, source.enabledStems, source.mix);
        // The second mixer renders the right channel from originalRight and stemsRight over the
        // same arrangement; the first mixer then supplies the left.
        if (source.originalRight != null || source.stemsRight != null) {
            outputChannels = 2;
            rightBlock = new float[BLOCK];
            if (recordsTake) rightRing = new float[JAM_RING];
            rightMixer = new JamMixer(source.lanes, source.prepared, source.bpm, source.meter,
                    source.endTick, source.startFrame, source.gridOffsetSeconds, source.oneShot,
                    source.originalRight, source.originalEnabled, source.stemsRight,
                    source.stemNames, source.enabledStems, source.mix);
        }
        // Tempo follow only for arrangements without a recorded original or stems.
        if (source.followInput && micRequested && source.original == null
                && (source.stems == null || source.stems.length == 0)) {
            // The stretcher pulls source audio from mixer.render, so at followRate r each output
            // block consumes about r blocks of source.
            stretch = new JamTimeStretch(mixer::render);
            follower = new JamTempoFollower(source.bpm);
            following = true;
            onsetDetector = new JamOnsetDetector(RATE, this::micOnset);
            Log.i(TAG, "tempo follow on at " + source.bpm + " bpm");
        }

        // Only sessions that do not record a take get a metronome, which matches metronomeEnabled.
        if (!recordsTake) metronome = new JamMetronome(asset("Click"), asset("MetroClavesAccent"),
                source.bpm, source.meter);

        // countInPcm may run longer than the bar. fillBlock plays the tail over the music but
        // keeps it out of the take.
        if (source.countIn) {
            JamCountIn build = JamCountIn.build(asset("Click"), asset("MetroClavesAccent"), source.bpm, source.meter);
            countInPcm = build.samples;
            countInFrames = build.barFrames();
            // For example, a beatDuration of 0.625 s gives round(27562.5) = 27563 frames.
            beatFrames = Math.max(1, (int) Math.round(build.beatDuration * RATE));
        } else { countInPcm = new float[0]; countInFrames = 0; }

        if (recordsTake) systemWriter = new JamTakeWriter(source.systemFile, outputChannels, RATE);
        if (micRequested) micWriter = new JamTakeWriter(source.microphoneFile, 1, RATE);
        int channels = outputChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // The HAL minimum in bytes. 17640 bytes is 8820 frames of 16-bit audio, 200 ms per
        // channel, multiplied by outputChannels for stereo.
        int hal = AudioTrack.getMinBufferSize(RATE, channels, AudioFormat.ENCODING_PCM_16BIT);
        // At least 200 ms of 16-bit PCM per channel.
        AudioTrack candidate = new AudioTrack.Builder().setAudioAttributes(CircleAudio.attributes())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE).setChannelMask(channels)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(hal, outputChannels * 17640))
                .setTransferMode(AudioTrack.MODE_STREAM).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
        // Assigned before the state check, so a track that failed to initialize is still released
        // by stop.
        track = candidate;
        if (candidate.getState() != AudioTrack.STATE_INITIALIZED) throw new IOException("AudioTrack unavailable");

        // Without a start threshold (before Android 12), the first fill is the whole buffer.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            candidate.setStartThresholdInFrames(Math.min(candidate.getBufferSizeInFrames(), BLOCK * 2));
        else initialQueue = Math.max(TARGET_QUEUE, candidate.getBufferSizeInFrames());
        Log.i(TAG, "track startThreshold=" + (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                ? candidate.getStartThresholdInFrames() : -1));

        // hal / 2 converts the mono byte minimum to frames.
        Log.i(TAG, "track buffer=" + candidate.getBufferSizeInFrames() + " frames, hal framesPerBuffer="
                + outputFramesPerBuffer + ", min=" + hal / 2 + ", echoMode=" + echoMode);

        // Bring the microphone up before the music starts.
        monitorRequested = micRequested && source.monitor;
        EchoMode mode = echoMode;
        // updateMonitorRoute runs first so monitorRouteOk is known before the source mode is
        // chosen.
        if (monitorRequested) {
            updateMonitorRoute();
            // With a usable monitor route, the raw microphone replaces voice communication.
            if (monitorRouteOk && echoMode == EchoMode.VOICE_COMMUNICATION) mode = EchoMode.MIC_RAW;
            // The monitor track is created before the microphone thread starts, so micLoop sees it
            // and reads 96-frame blocks.
            startMonitor();
        }
        // The microphone runs before play, so input is already counting when the first window is
        // resolved.
        if (micRequested) startMicrophone(mode);
        routeDelay = JamRoute.bluetoothDelay(context, candidate);

        // stop may arrive during the slow preparation; checking under ctl means playback never
        // starts after it. baseHead is read just before play, so the relative head starts at 0.
        synchronized (ctl) {
            if (stopRequested) return false;
            baseHead = candidate.getPlaybackHeadPosition() & 0xFFFF_FFFFL;
            writtenOut = 0;
            mapSource = source.startFrame;
            candidate.play();
            playNanos = System.nanoTime();
            monitorLive = true;
            // The window target is the first music frame after the count-in. The microphone file
            // therefore starts where committed system audio starts, since that excludes the
            // count-in too.
            if (micRequested) requestMicStart(baseHead + countInFrames);
            // With a count-in, monitor switches to running once the head passes the bar.
            if (!source.countIn) {
                preparingResources = false;
                preparing = false;
                running = true;
                captureMoment(false);
            }
        }
        notifyChanged();
        return true;
    }

    /**
     * The ring is allocated before opening. Only a failed VOICE_COMMUNICATION open is retried, as
     * MIC_WITH_AEC; other modes rethrow.
     */
    private void startMicrophone(EchoMode mode) throws IOException {
        micRing = new short[MIC_RING];
        try {
            openMicrophone(mode);
        } catch (IOException | RuntimeException e) {
            // Some hardware cannot open the voice communication source; fall back to MIC_WITH_AEC.
            if (mode != EchoMode.VOICE_COMMUNICATION) throw e;
            Log.w(TAG, "voice communication source unavailable, falling back to MIC_WITH_AEC", e);
            // Releases the failed record before the retry opens a new one.
            if (record != null) record.release();
            record = null;
            openMicrophone(EchoMode.MIC_WITH_AEC);
        }
    }

    /**
     * Both MIC_WITH_AEC and MIC_RAW use the plain MIC source; they differ only in the effects
     * attached.
     */
    private void openMicrophone(EchoMode mode) throws IOException {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            throw new IOException("真人演奏需要访问麦克风；请允许访问，或在 Jam 设置中关闭“我的真人演奏”。");
        int source = mode == EchoMode.VOICE_COMMUNICATION ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                : mode == EchoMode.UNPROCESSED ? MediaRecorder.AudioSource.UNPROCESSED
                : MediaRecorder.AudioSource.MIC;
        int minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IOException("44.1 kHz microphone unavailable");
        // Never smaller than 4096 frames.
        recordBufferFrames = Math.max(4096, minimum);
        AudioRecord candidate = new AudioRecord.Builder()
                .setAudioSource(source)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(recordBufferFrames * 2).build();
        record = candidate;
        if (candidate.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IOException("麦克风未开始采集，请检查音频设备后重试。");

        boolean aecAvailable = AcousticEchoCanceler.isAvailable();
        boolean nsAvailable = NoiseSuppressor.isAvailable();
        boolean agcAvailable = AutomaticGainControl.isAvailable();
        // Echo cancelling and noise suppression are attached only in MIC_WITH_AEC, and each only
        // when available and created.
        if (mode == EchoMode.MIC_WITH_AEC) {
            if (aecAvailable) {
                aec = AcousticEchoCanceler.create(candidate.getAudioSessionId());
                if (aec != null) aec.setEnabled(true);
            }
            if (nsAvailable) {
                noise = NoiseSuppressor.create(candidate.getAudioSessionId());
                if (noise != null) noise.setEnabled(true);
            }
        }
        // AGC is created in every mode where it is available, and it is always left disabled.
        if (agcAvailable) {
            agc = AutomaticGainControl.create(candidate.getAudioSessionId());
            if (agc != null) agc.setEnabled(false);
        }
        Log.i(TAG, "microphone mode=" + mode + " source=" + source + " aecAvailable=" + aecAvailable
                + " aecOn=" + (aec != null && aec.getEnabled()) + " nsOn=" + (noise != null && noise.getEnabled())
                + " agcAvailable=" + agcAvailable + " recordBuffer=" + recordBufferFrames
                + " frames, routedDevice=" + candidate.getRoutedDevice());
        monitorEchoFree = mode == EchoMode.MIC_RAW || mode == EchoMode.UNPROCESSED;
        candidate.startRecording();
        if (candidate.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
            throw new IOException("麦克风未开始采集，请检查音频设备后重试。");
        // Set before the thread starts, so micLoop's first check passes.
        micRunning = true;
        micThread = new Thread(this::micLoop, "Jam microphone");
        micThread.start();
    }

    /** Reads continuously even while paused, which is how pause and resume keep one clock. */
    private void micLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] block = new short[monitorTrack != null ? MONITOR_READ : 1024];
        try {
            while (micRunning) {
                int read = record.read(block, 0, block.length, AudioRecord.READ_BLOCKING);
                if (read <= 0) {
                    if (micRunning) throw new IOException("Microphone read failed: " + read);
                    return;
                }
                synchronized (micLock) {
                    for (int index = 0; index < read; index++)
                        micRing[(int) ((inputCount + index) % MIC_RING)] = block[index];
                    inputCount += read;
                    lastReadNanos = System.nanoTime();
                    detectorEndCount = inputCount;
                    drainMicLocked();
                }
                if (monitorTrack != null) feedMonitor(block, read);
                // The detector is fed only while following, which disableMicrophoneCapture turns
                // off.
                if (onsetDetector != null && following) onsetDetector.feed(block, 0, read);
            }
        } catch (Throwable e) {
            // A microphone failure reports an error but leaves the music running.
            if (micRunning) {
                Log.e(TAG, "microphone failed", e);
                fail("无法继续录音，请重试或完成保存。");
            }
        }
    }

    /**
     * When the track cannot be built or initialized, monitorTrack stays null and only a warning is
     * logged. The routing listener goes on the main track, because the monitor route is derived
     * from it; both callbacks run on the main thread.
     */
    private void startMonitor() {
        try {
            int minimum = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // At least two monitor reads of 16-bit mono.
            AudioTrack candidate = new AudioTrack.Builder().setAudioAttributes(CircleAudio.attributes())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimum, MONITOR_READ * 2 * 2))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
            if (candidate.getState() != AudioTrack.STATE_INITIALIZED) {
                candidate.release();
                Log.w(TAG, "monitor track unavailable");
                return;
            }
            // The monitor starts after a single read instead of waiting for a full buffer.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                candidate.setStartThresholdInFrames(Math.min(candidate.getBufferSizeInFrames(), MONITOR_READ));
            monitorTrack = candidate;
            monitorRouting = routedTrack -> updateMonitorRoute();
            track.addOnRoutingChangedListener(monitorRouting, main);
            monitorDevices = new AudioDeviceCallback() {
                @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { updateMonitorRoute(); }
                @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { updateMonitorRoute(); }
            };
            audioManager.registerAudioDeviceCallback(monitorDevices, main);
            Log.i(TAG, "monitor buffer=" + candidate.getBufferSizeInFrames() + " frames, route ok="
                    + monitorRouteOk + " bluetooth=" + monitorBluetooth);
        } catch (RuntimeException e) {
            Log.w(TAG, "monitor unavailable", e);
            monitorTrack = null;
        }
    }

    /**
     * Listeners are notified only when the Bluetooth state flips, not on every route check.
     */
    private void updateMonitorRoute() {
        JamRoute.Monitor next = JamRoute.monitorOutput(context, track);
        boolean nextBluetooth = next == JamRoute.Monitor.BLUETOOTH;
        monitorRouteOk = next != JamRoute.Monitor.NONE;
        if (nextBluetooth != monitorBluetooth) {
            monitorBluetooth = nextBluetooth;
            notifyChanged();
        }
    }

    /**
     * Plays the microphone back only while the take is live, the route allows it and the
     * input carries no echo processing; otherwise the monitor is paused and flushed.
     */
    private void feedMonitor(short[] block, int frames) {
        // The monitor plays only while the take is live, the route is usable, the input is
        // echo-free and capture is not disabled.
        boolean live = monitorLive && monitorRouteOk && monitorEchoFree && !micDisabled;
        try {
            if (live != monitorPlaying) {
                if (live) monitorTrack.play();
                else { monitorTrack.pause(); monitorTrack.flush(); }
                monitorPlaying = live;
            }
            // A non-blocking write drops what does not fit rather than stalling the microphone
            // thread.
            if (live) monitorTrack.write(block, 0, frames, AudioTrack.WRITE_NON_BLOCKING);
        } catch (IllegalStateException ignored) {}
    }

    /**
     * The caller must hold micLock. Nothing is written until a window has opened. Frames from
     * max(nextToWrite, writeFrom) up to min(inputCount, writeUntil) go to the writer in chunks of
     * at most 2048.
     */
    private void drainMicLocked() {
        if (micWriter == null || writeFrom == Long.MAX_VALUE) return;
        if (nextToWrite < writeFrom) nextToWrite = writeFrom;
        long until = Math.min(inputCount, writeUntil);
        // Frames older than the ring holds are already overwritten; skip them and report.
        long retained = inputCount - MIC_RING;
        // For example, with inputCount 300000 the ring keeps frames from 35400 on; a nextToWrite
        // of 30000 jumps to 35400 and an error is reported.
        if (nextToWrite < retained && nextToWrite < until) {
            nextToWrite = retained;
            fail("录音写入跟不上，已停止保留本次录音，请释放空间后重试。");
        }
        while (nextToWrite < until) {
            int count = (int) Math.min(until - nextToWrite, micScratch.length);
            for (int index = 0; index < count; index++)
                micScratch[index] = micRing[(int) ((nextToWrite + index) % MIC_RING)];
            micWriter.offer(micScratch, count);
            AtomicIntegerArray peaks = setup.microphonePeaks;
            if (peaks != null && !micDisabled && setup.sourceEndFrame > 0) {
                // For example, 200 buckets, a sourceEndFrame of 441000 and a heard frame of 220500
                // give bucket 100; the heard position is clamped to the last bucket.
                int bucket = (int) Math.min(peaks.length() - 1,
                        Math.max(0, snapSource) * peaks.length() / setup.sourceEndFrame);
                float peak = Float.intBitsToFloat(peaks.get(bucket));
                for (int index = 0; index < count; index++)
                    peak = Math.max(peak, Math.abs(micScratch[index]) / 32768f);
                peaks.set(bucket, Float.floatToIntBits(peak));
            }
            nextToWrite += count;
        }
    }

    /** Deposits an output frame target; resolveMicrophone turns it into an input frame. */
    private void requestMicStart(long target) {
        synchronized (micLock) {
            micTarget = target;
            micTargetNanos = System.nanoTime();
        }
    }

    /**
     * Maps an output frame to the microphone frame captured when it is heard, using the
     * track and record timestamps. Returns -1 when either timestamp is unavailable.
     */
    private long inputFrameFromTimestamps(long outputFrame) {
        if (record == null) return -1;
        AudioTimestamp out = new AudioTimestamp();
        if (!track.getTimestamp(out) || out.nanoTime < playNanos) return -1;
        AudioTimestamp in = new AudioTimestamp();
        if (record.getTimestamp(in, AudioTimestamp.TIMEBASE_MONOTONIC) != AudioRecord.SUCCESS) return -1;
        double heardNanos = out.nanoTime + (outputFrame - out.framePosition) * 1e9 / RATE;
        long inputFrame = in.framePosition
                + Math.round((heardNanos - in.nanoTime) * (double) RATE / 1e9);
        return inputFrame;
    }

    /** Our own clock across: where the microphone is now, minus the frames in flight. */
    private long inputFrameFromEstimate(long outputFrame) {
        long headNow = track.getPlaybackHeadPosition() & 0xFFFF_FFFFL;
        double heardNanos = System.nanoTime()
                + (outputFrame - (headNow - outputFramesPerBuffer * 2L)) * 1e9 / RATE;
        synchronized (micLock) {
            return inputCount + Math.round((heardNanos - lastReadNanos) * (double) RATE / 1e9)
                    - recordBufferFrames / 2;
        }
    }

    /** Turns a pending frame target into the input frame where the microphone window opens. */
    private void resolveMicrophone(long headRel) {
        long target;
        long requestedNanos;
        synchronized (micLock) { target = micTarget; requestedNanos = micTargetNanos; }
        if (target < 0 || micWriter == null) return;
        long frame = inputFrameFromTimestamps(target);
        String method = "timestamps";
        if (frame < 0) {
            long head = track.getPlaybackHeadPosition() & 0xFFFF_FFFFL;
            // Wait for timestamps until the head is 300 ms past the target or 3 s have
            // passed, then fall back to the estimate.
            if (head - baseHead <= target - baseHead + RATE * 3L / 10
                    && System.nanoTime() - requestedNanos <= 3_000_000_000L) return;
            frame = inputFrameFromEstimate(target);
            method = "estimate";
        } else {
            // When timestamps work, the estimate is also computed, but only to log how far it
            // differs.
            long estimate = inputFrameFromEstimate(target);
            Log.i(TAG, "mic start: timestamps frame=" + frame + " estimate=" + estimate
                    + " differenceMs=" + (estimate - frame) * 1000.0 / RATE);
        }
        synchronized (micLock) {
            if (micTarget != target) return;   // re-written or closed meanwhile
            micTarget = -1;
            // An input frame before the first frame read is clamped to 0.
            writeFrom = Math.max(frame, 0);
            writeUntil = Long.MAX_VALUE;
            // Once both methods have been used in a take, record both.
            alignment = alignment.isEmpty() || alignment.equals(method) ? method : "timestamps+estimate";
            Log.i(TAG, "mic window opens at input frame " + writeFrom + " (" + method
                    + "), inputCount=" + inputCount);
            drainMicLocked();
        }
    }

    /**
     * Maps the heard output frame to an input frame and ends the window there. It never ends
     * before nextToWrite, so frames already written stay. Any pending start is dropped, so a later
     * resume must request a new one. If no window ever opened, only the target is cleared.
     */
    private void closeMicWindow(long headAbs) {
        if (micWriter == null) return;
        long frame = inputFrameFromTimestamps(headAbs);
        if (frame < 0) {
            frame = inputFrameFromEstimate(headAbs);
            synchronized (micLock) {
                // Only the estimate path changes alignment here.
                alignment = alignment.isEmpty() || alignment.equals("estimate") ? "estimate" : "timestamps+estimate";
            }
        }
        synchronized (micLock) {
            micTarget = -1;
            if (writeFrom != Long.MAX_VALUE) writeUntil = Math.max(nextToWrite, frame);
            drainMicLocked();
        }
    }

    /**
     * Each pass feeds the track unless halted, paused or ended, and always runs monitor, both
     * under ctl. When nothing was written, including when the queue is full, it sleeps 4 ms;
     * stop's interrupt ends the loop.
     */
    private void loop() throws Exception {
        while (!stopRequested) {
            boolean idle;
            synchronized (ctl) {
                idle = halted || paused || ended || !feed();
                monitor();
            }
            if (idle) try { Thread.sleep(4); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * Writes at most 16 blocks (160 ms) per pass. A new block is rendered only when the queued
     * frames fall below the target. For example, in stereo a 3-short write counts (0 + 3) / 2 = 1
     * frame, and a following 5-short write counts (1 + 5) / 2 = 3, for 4 frames from 8 shorts.
     */
    private boolean feed() {
        boolean worked = false;
        for (int blocks = 0; blocks < 16; blocks++) {
            if (pendingLength == 0) {
                // The head relative to baseHead, so it compares directly with writtenOut.
                long head = (track.getPlaybackHeadPosition() & 0xFFFF_FFFFL) - baseHead;
                // Keep the target queue ahead of the head; the larger initial queue applies
                // until the head passes the point playback was (re)started from.
                int target = head <= primeFromHead ? initialQueue : TARGET_QUEUE;
                if (writtenOut - head >= target) return worked;
                fillBlock();
            }
            int wrote = track.write(outBlock, pendingOffset, pendingLength, AudioTrack.WRITE_NON_BLOCKING);
            // A negative result is a track error; the session halts with the device-changed
            // message.
            if (wrote < 0) { halted = true; fail("音频设备发生变化，已停止并保留已录演奏。"); return worked; }
            // Zero means the queue is full.
            if (wrote == 0) return worked;
            // A partial write may end mid-frame; count only whole frames.
            int before = pendingOffset % outputChannels;
            writtenOut += (before + wrote) / outputChannels;
            pendingOffset += wrote;
            pendingLength -= wrote;
            // A partial write keeps the rest for the next pass; returning true marks the pass as
            // busy.
            if (pendingLength > 0) return true;
            worked = true;
        }
        return worked;
    }

    /**
     * Clamps to [-1, 1] and scales by 32767, so -1 maps to -32767, not -32768.
     */
    private static short toShort(float value) {
        return (short) Math.round(Math.max(-1f, Math.min(1f, value)) * 32767f);
    }

    /**
     * The count-in bar is copied straight to the output, into both channels, and never into the
     * ring, so the take excludes it; its last block may be shorter than BLOCK. After that, each
     * block is rendered through the stretcher or the mixer, the metronome is added, and the result
     * is stored in the ring and written to outBlock.
     */
    private void fillBlock() {
        pendingOffset = 0;
        int channels = outputChannels;
        if (countInWritten < countInFrames) {
            int count = Math.min(BLOCK, countInFrames - countInWritten);
            for (int index = 0; index < count; index++) {
                short sample = toShort(countInPcm[countInWritten + index]);
                outBlock[index * channels] = sample;
                if (channels == 2) outBlock[index * 2 + 1] = sample;
            }
            countInWritten += count;
            pendingLength = count * channels;
            return;
        }

        // Read before rendering, so the metronome places clicks against the source frame this
        // block starts at.
        long canonical = mixer.queuedSourceFrame();
        if (stretch != null) {
            stretch.setRate(followRate);
            stretch.process(mixBlock, 0, BLOCK);
        } else mixer.render(mixBlock, 0, BLOCK);
        if (rightMixer != null) rightMixer.render(rightBlock, 0, BLOCK);
        if (metronomeEnabled && metronome != null) {
            long endFrame = setup.endTick > 0 ? mixer.musicalFrame(setup.endTick) : -1;
            metronome.mix(mixBlock, 0, canonical, BLOCK, endFrame);
            if (rightMixer != null) metronome.mix(rightBlock, 0, canonical, BLOCK, endFrame);
            for (int index = 0; index < BLOCK; index++) {
                // Re-protected only when the metronome has been added on top of the mix.
                mixBlock[index] = JamMixer.protect(mixBlock[index]);
                if (rightMixer != null) rightBlock[index] = JamMixer.protect(rightBlock[index]);
            }
        }
        long ring = jamRendered;
        for (int index = 0; index < BLOCK; index++) {
            int slot = (int) ((ring + index) & (JAM_RING - 1));
            if (jamRing != null) jamRing[slot] = mixBlock[index];
            float playback = mixBlock[index];
            // Any count-in audio past its bar rings on over the music, but stays out of the take.
            if (jamRendered + index + countInFrames < countInPcm.length)
                playback = JamMixer.protect(playback + countInPcm[(int) (jamRendered + index + countInFrames)]);
            outBlock[index * channels] = toShort(playback);
            if (rightBlock != null) {
                float right = rightBlock[index];
                if (rightRing != null) rightRing[slot] = right;
                if (jamRendered + index + countInFrames < countInPcm.length)
                    right = JamMixer.protect(right + countInPcm[(int) (jamRendered + index + countInFrames)]);
                outBlock[index * 2 + 1] = toShort(right);
            }
        }
        jamRendered += BLOCK;
        pendingLength = BLOCK * channels;
    }

    /** Frames the playback head has passed since baseHead. */
    private long headRel() { return Math.max(0, (track.getPlaybackHeadPosition() & 0xFFFF_FFFFL) - baseHead); }

    /**
     * Extrapolates the track timestamp to now, caps it at the head, and measures output latency as
     * the gap. For example, a head of 10000 with a stamp at 9000 taken 5 ms ago gives 9000 + 221 =
     * 9221, a latency of 779 frames, about 17.7 ms. The result never exceeds writtenOut and never
     * goes backwards.
     */
    private long audibleRel() {
        if (paused) return pausedAudibleRel;
        long headAbs = baseHead + headRel();
        AudioTimestamp timestamp = new AudioTimestamp();
        if (track.getTimestamp(timestamp) && timestamp.nanoTime >= playNanos) {
            double elapsed = (System.nanoTime() - timestamp.nanoTime) * (double) RATE / 1e9;
            long heardAbs = Math.min(timestamp.framePosition + Math.round(elapsed), headAbs);
            // The gap between the head and the frame being heard is the output latency.
            measuredOutputLatency = (headAbs - heardAbs) / (double) RATE;
            headAbs = heardAbs;
        }
        long heard = Math.max(0, Math.min(writtenOut, headAbs - baseHead));
        lastAudibleRel = Math.max(lastAudibleRel, heard);
        return lastAudibleRel;
    }

    /** Source frame heard at the given output position, through the time stretch if any. */
    private long audibleSource(long headRel) {
        long outputRel = Math.max(0, headRel - countInFrames);
        if (stretch != null) return mapSource + Math.round(stretch.inputPositionAtOutput(outputRel));
        return mapSource + outputRel;
    }

    /**
     * Copies heard music frames from the ring into the system writer, in interleaved chunks of at
     * most 2048 frames. The target is capped at what has been rendered and, when sourceEndFrame is
     * set, at its distance from mapSource. takeFrames keeps growing across seeks while
     * jamCommitted resets.
     */
    private void commit(long targetRel) {
        if (systemWriter != null) {
            long target = Math.min(targetRel, jamRendered);
            if (setup.sourceEndFrame > 0) target = Math.min(target, setup.sourceEndFrame - mapSource);
            int channels = outputChannels;
            while (jamCommitted < target) {
                int count = (int) Math.min(target - jamCommitted, Math.min(2048, commitScratch.length / channels));
                for (int index = 0; index < count; index++) {
                    int slot = (int) ((jamCommitted + index) & (JAM_RING - 1));
                    commitScratch[index * channels] = jamRing[slot];
                    if (rightRing != null) commitScratch[index * 2 + 1] = rightRing[slot];
                }
                systemWriter.offerFloat(commitScratch, count * channels);
                jamCommitted += count;
                takeFrames += count;
            }
        }
    }

    /**
     * Runs after every feed pass, under ctl. It commits heard audio, publishes the heard source,
     * tick and sounding roles, steps the count-in display, resolves a pending microphone start,
     * records a moment every 50 ms during a take, and ends the session when the music and any
     * metronome are done.
     */
    private void monitor() {
        if (track == null) return;
        long headRel = audibleRel();
        long committed = Math.max(0, headRel - countInFrames);

        // Paused sessions commit nothing here; pause itself has already committed up to the frozen
        // position.
        if (recordsTake && !paused) commit(committed);
        long heardSource = audibleSource(headRel);
        advanceFollower();
        snapSource = heardSource;
        snapTick = mixer.tickAt(heardSource);
        snapSounding = mixer.soundingAt(snapTick);

        if (preparing && !stopRequested) {
            int beat = 0;
            // For example, with 27563-frame beats, a head of 30000 shows beat 2; the beat never
            // exceeds the meter's numerator.
            if (headRel < countInFrames) beat = (int) Math.min(setup.meter.numerator(), headRel / beatFrames + 1);
            if (headRel > 0 && beat != countInBeat) {
                countInBeat = beat;
                // The first audible count-in beat ends resource preparation, but preparing stays
                // true until the bar has played.
                if (beat == 1) preparingResources = false;
                notifyChanged();
            }

            // The countInFrames check keeps sessions without a count-in from entering here;
            // prepareSession already set them running.
            if (headRel >= countInFrames && countInFrames > 0) {
                countInBeat = 0;
                preparingResources = false;
                preparing = false;
                running = true;
                captureMoment(false);
                notifyChanged();
            }
        }
        if (micRequested) resolveMicrophone(headRel);
        if (running && !paused && recordsTake && System.nanoTime() - lastMomentNanos >= 50_000_000L)
            captureMoment(true);

        // A positive sourceEndFrame decides completion by source frame; otherwise the mixer
        // decides. When the metronome plays, it must have finished too.
        boolean complete = setup.sourceEndFrame > 0
                ? heardSource >= setup.sourceEndFrame : mixer.finishedAt(heardSource);
        if (complete && metronomeEnabled && metronome != null) complete = metronome.finishedAt(heardSource,
                setup.endTick > 0 ? mixer.musicalFrame(setup.endTick) : -1);
        if (running && !paused && !ended && complete && !setup.continueAfterEnd) reachEnd();
    }

    private long lastMomentNanos, lastAdvanceNanos;

    /** Advances the tempo follower by the wall time since the last call. */
    private void advanceFollower() {
        long now = System.nanoTime();
        if (stretch == null || !following || !running || paused || ended || follower == null) {
            lastAdvanceNanos = now;
            return;
        }
        follower.advance(Math.max(0, (now - lastAdvanceNanos) / 1e9), now / 1e9);
        followRate = follower.rate();
        lastAdvanceNanos = now;
    }

    /** Hands a detected microphone onset to the tempo follower, corrected for latency. */
    private void micOnset(double inputSeconds) {
        long readNanos;
        long inputEnd;
        synchronized (micLock) {
            readNanos = lastReadNanos;
            inputEnd = detectorEndCount;
        }
        double ageSeconds = (inputEnd - inputSeconds * RATE) / RATE;
        double outputLatency = Double.isNaN(measuredOutputLatency)
                ? outputFramesPerBuffer * 2.0 / RATE : measuredOutputLatency;
        double latency = outputLatency + (double) recordBufferFrames / 2.0 / RATE;
        synchronized (ctl) {
            if (!following || follower == null || !running || paused || halted || ended
                    || mixer == null) return;
            double total = Math.max(0, ageSeconds) + latency;
            if (total > 0.6) return;
            // For example, 0.1 s at 96 bpm and rate 1 is 0.16 beats; at the 12 ticks per beat used
            // here, that is 1.92 ticks earlier.
            double beats = total * setup.bpm * followRate / 60.0;
            double musicalTick = mixer.tickAt(snapSource) - beats * 12.0;
            follower.onset(readNanos / 1e9 - Math.max(0, ageSeconds) - latency, musicalTick);
        }
    }

    /**
     * Called from monitor under ctl. Without a sourceEndFrame, everything rendered is committed;
     * otherwise commit already stops at the source end. A recorded take is marked ended; any other
     * session clears its preparing flags and stops with neither running nor ended set.
     */
    private void reachEnd() {
        if (setup.sourceEndFrame <= 0) commit(jamRendered);
        captureMoment(true);
        closeMicWindow(baseHead + audibleRel());
        halted = true;
        monitorLive = false;
        track.pause();
        running = false;
        paused = false;
        if (recordsTake) ended = true;
        else {
            preparing = false;
            preparingResources = false;
        }
        notifyChanged();
    }

    /**
     * Moments exist only for recorded takes. A role sounds when its lane is enabled, the mixer
     * reports it sounding and its level is above zero. The guide comes from any enabled stem with
     * a level above zero or, without stems, from an enabled original.
     */
    private void captureMoment(boolean continuous) {
        if (!recordsTake) return;
        lastMomentNanos = System.nanoTime();
        double seconds = takeFrames / (double) RATE;
        double tick = snapTick;
        List<JamArrangement.Role> enabled = new ArrayList<>();
        List<JamArrangement.Role> sounding = new ArrayList<>();
        Set<JamArrangement.Role> snapshot = mixer.soundingAt(tick);
        for (JamArrangement.Role role : JamArrangement.Role.values()) {
            if (!laneEnabled[role.ordinal()]) continue;
            enabled.add(role);
            if (snapshot.contains(role) && mix.get(role.key) > 0) sounding.add(role);
        }
        boolean guide = false;
        if (setup.stems != null && setup.stems.length > 0) {
            for (String name : setup.stemNames) if (stemOn.contains(name) && mix.get("stem." + name) > 0) guide = true;
        } else guide = originalOn && setup.original != null;
        boolean original = guide && mix.get("original") > 0;
        Moment moment = new Moment(seconds, tick, enabled, sounding, micRequested && !micDisabled, original, continuous);
        // A moment at the same or an earlier take time replaces the last one rather than adding a
        // step.
        if (!moments.isEmpty() && seconds <= moments.get(moments.size() - 1).seconds()) {
            Moment previous = moments.get(moments.size() - 1);
            // Same take time: replace the last moment, continuous only if both were.
            moments.set(moments.size() - 1, new Moment(moment.seconds(), moment.tick(),
                    moment.enabled(), moment.sounding(), moment.performer(), moment.original(),
                    moment.continuous() && previous.continuous()));
        }
        else moments.add(moment);
    }

    /**
     * Ignored unless running, unpaused and not halted. It commits what has been heard, closes the
     * microphone window and freezes the heard position. The microphone keeps reading, so its input
     * count goes on advancing, and resume opens a new window.
     */
    void pause() {
        synchronized (ctl) {
            if (!running || paused || halted) return;
            long headRel = audibleRel();
            commit(Math.max(0, headRel - countInFrames));
            captureMoment(true);
            closeMicWindow(baseHead + headRel);
            pausedAudibleRel = headRel;
            snapSource = audibleSource(headRel);
            snapTick = mixer.tickAt(snapSource);
            monitorLive = false;
            track.pause();
            paused = true;
            if (follower != null) follower.resetEvidence();
        }
        notifyChanged();
    }

    /**
     * primeFromHead lets feed rebuild the initial queue, and the new playNanos rejects stale
     * timestamps. The new window opens at the frame being heard when paused, which is where the
     * last one closed.
     */
    void resume() {
        synchronized (ctl) {
            if (!running || !paused || halted) return;
            primeFromHead = headRel();
            track.play();
            lastAdvanceNanos = playNanos = System.nanoTime();
            paused = false;
            monitorLive = true;
            if (follower != null) follower.resetEvidence();
            if (micRequested) requestMicStart(baseHead + pausedAudibleRel);
        }
        notifyChanged();
    }

    /**
     * Ignored unless running and not halted. It commits and closes at the current position,
     * flushes the queue, rebases the head, and drops the count-in for the rest of the session. The
     * ring counters reset while takeFrames does not. A paused session stays paused at the new
     * spot, and resume then opens the window at baseHead.
     */
    void seek(long source) {
        synchronized (ctl) {
            if (!running || halted) return;
            long headRel = audibleRel();
            commit(Math.max(0, headRel - countInFrames));
            captureMoment(true);
            if (!paused) closeMicWindow(baseHead + headRel);
            track.pause();
            track.flush();
            baseHead = track.getPlaybackHeadPosition() & 0xFFFF_FFFFL;
            // With 0, the initial queue applies only until the head moves past the rebased start.
            primeFromHead = 0;
            writtenOut = 0;
            pendingLength = 0;
            pendingOffset = 0;
            countInFrames = 0;
            countInWritten = 0;
            countInPcm = new float[0];
            lastAudibleRel = pausedAudibleRel = 0;
            jamRendered = jamCommitted = 0;
            mapSource = Math.max(0, source);
            mixer.seek(mapSource);
            if (rightMixer != null) rightMixer.seek(mapSource);
            if (stretch != null) stretch.reset();
            if (follower != null) follower.resetEvidence();
            if (!paused) {
                track.play();
                playNanos = System.nanoTime();
                if (micRequested) requestMicStart(baseHead);
            }
            snapSource = mapSource;
            snapTick = mixer.tickAt(mapSource);
            captureMoment(false);
        }
        notifyChanged();
    }

    /**
     * Always false for a recorded take.
     */
    void setMetronomeEnabled(boolean enabled) { metronomeEnabled = enabled && !recordsTake; }

    /**
     * Keeps every prepared recording source so stop can close it, including ones a later
     * arrangement no longer uses.
     */
    private void retainRecordings(Map<String, JamPrepared> prepared) {
        if (prepared != null) for (JamPrepared value : prepared.values())
            if (value.recording != null) recordingSources.add(value.recording);
    }

    /** Swaps in an edited arrangement and continues from the current position. */
    void updateArrangement(List<JamArrangement.Lane> lanes, Map<String, JamPrepared> prepared, int endTick) {
        synchronized (ctl) {
            // Only a session that records no take can be edited live.
            if (recordsTake || mixer == null || halted) return;
            long source = audibleSource(audibleRel());
            retainRecordings(prepared);
            mixer.updateArrangement(lanes, prepared, endTick);
            if (rightMixer != null) rightMixer.updateArrangement(lanes, prepared, endTick);
            setup.lanes = lanes;
            setup.prepared = prepared;
            setup.endTick = endTick;
            Arrays.fill(laneEnabled, false);
            for (JamArrangement.Lane lane : lanes) laneEnabled[lane.role().ordinal()] = lane.enabled();
            seek(source);
        }
    }

    /**
     * laneEnabled is updated even before the mixers exist, so later moments see the change.
     */
    void setLaneEnabled(JamArrangement.Role role, boolean enabled) {
        synchronized (ctl) {
            laneEnabled[role.ordinal()] = enabled;
            if (mixer != null) mixer.setLaneEnabled(role, enabled);
            if (rightMixer != null) rightMixer.setLaneEnabled(role, enabled);
        }
    }

    void setMix(JamMixLevels next) {
        synchronized (ctl) {
            // Copied, so later changes to the caller's object do not reach the moment records.
            mix = new JamMixLevels(next);
            if (mixer != null) mixer.setMix(next);
            if (rightMixer != null) rightMixer.setMix(next);
        }
    }

    void setOriginalEnabled(boolean enabled) {
        synchronized (ctl) { originalOn = enabled; if (mixer != null) mixer.setOriginalEnabled(enabled); if (rightMixer != null) rightMixer.setOriginalEnabled(enabled); }
    }

    void selectStems(Set<String> next) {
        synchronized (ctl) { stemOn.clear(); stemOn.addAll(next); if (mixer != null) mixer.selectStems(next); if (rightMixer != null) rightMixer.selectStems(next); }
    }

    /**
     * The microphone thread keeps reading. The writer is muted, the monitor and peak updates stop,
     * tempo follow ends, and later moments show no performer.
     */
    void disableMicrophoneCapture() {
        synchronized (ctl) {
            micDisabled = true;
            if (micWriter != null) micWriter.mute();
            following = false;
        }
    }

    void drain() {
        synchronized (ctl) {
            if (mixer != null) mixer.drain();
            if (rightMixer != null) rightMixer.drain();
        }
    }

    // Lost focus or a becoming-noisy route halts the session and keeps what was recorded.
    private void deviceChanged() {
        synchronized (ctl) {
            if (halted || stopRequested || !started) return;
            halted = true;
            monitorLive = false;
            if (track != null && !paused) try { track.pause(); } catch (IllegalStateException ignored) {}
        }
        fail("音频设备发生变化，已停止并保留已录演奏。");
    }

    /**
     * Synchronized on the engine so concurrent calls run one after another; any call after the
     * first returns the cached Result. It stops the worker, commits the rest, stops the microphone
     * and drains its window, releases every device, finishes both writers and builds the Result.
     */
    synchronized Result stop() {
        synchronized (ctl) { if (result != null) return result; }
        stopRequested = true;
        // Interrupt first so the worker's sleep ends at once.
        if (worker != null) {
            worker.interrupt();
            try { worker.join(3000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        // The first error raised during the session wins over writer errors found below.
        String reason = error;

        // Commit what has been heard: from the live position, or up to the last one when
        // paused, halted or ended.
        synchronized (ctl) {
            // A live session commits from its current heard position. A paused, halted or ended
            // one commits up to the last recorded heard position.
            if (track != null && recordsTake && !ended && !halted && mixer != null && !paused) {
                long headRel = audibleRel();
                commit(Math.max(0, headRel - countInFrames));
                captureMoment(true);
                closeMicWindow(baseHead + headRel);
            } else if (track != null && recordsTake && (paused || halted || ended))
                commit(Math.max(0, lastAudibleRel - countInFrames));
            // Set so a worker that outlived the join timeout stops feeding.
            halted = true;
        }
        monitorLive = false;
        // Cleared before record.stop, so the read that fails afterwards ends micLoop without an
        // error.
        micRunning = false;
        if (record != null) {
            try { record.stop(); } catch (IllegalStateException ignored) {}
        }
        if (micThread != null) try { micThread.join(2000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        synchronized (micLock) {
            // An open-ended window is closed at the last frame read, so everything captured is
            // written.
            if (writeFrom != Long.MAX_VALUE && writeUntil == Long.MAX_VALUE) writeUntil = inputCount;
            drainMicLocked();
        }
        // The track is paused and flushed before release.
        if (track != null) { try { track.pause(); track.flush(); } catch (IllegalStateException ignored) {} track.release(); }
        if (monitorDevices != null) audioManager.unregisterAudioDeviceCallback(monitorDevices);
        if (monitorRouting != null && track != null) track.removeOnRoutingChangedListener(monitorRouting);
        if (monitorTrack != null) {
            try { monitorTrack.pause(); monitorTrack.flush(); } catch (IllegalStateException ignored) {}
            monitorTrack.release();
        }
        if (record != null) record.release();
        if (aec != null) aec.release();
        if (noise != null) noise.release();
        if (agc != null) agc.release();
        audioManager.abandonAudioFocusRequest(focus);
        if (receiverRegistered) {
            receiverRegistered = false;
            try { context.unregisterReceiver(noisy); } catch (IllegalArgumentException ignored) {}
        }

        File systemFile = null;
        // On a finish error, the file reference is still returned and the first error is kept.
        if (systemWriter != null) {
            try { systemFile = systemWriter.finish().file(); }
            catch (IOException e) { if (reason == null) reason = e.getMessage(); systemFile = systemWriter.file(); }
        }
        File microphoneFile = null;
        if (micWriter != null) {
            try { microphoneFile = micWriter.finish().file(); }
            catch (IOException e) { if (reason == null) reason = e.getMessage(); microphoneFile = micWriter.file(); }
        }

        // Output latency, plus half the record buffer when recording, plus the route delay.
        double latency = Double.isNaN(measuredOutputLatency)
                ? outputFramesPerBuffer * 2.0 / RATE : measuredOutputLatency;
        if (micRequested) latency += recordBufferFrames / 2.0 / RATE;
        latency += routeDelay;
        synchronized (ctl) {
            running = false;
            paused = false;
            preparing = false;
            preparingResources = false;
            countInBeat = 0;
            // The Result's list is copied here because moments is cleared below.
            result = new Result(systemFile, microphoneFile, 0, latency,
                    alignment.isEmpty() ? "none" : alignment, reason, new ArrayList<>(moments));
        }
        // Recording sources and source PCM are closed only after the worker and writers are done
        // with them.
        for (JamPcmSource source : recordingSources) source.close();
        recordingSources.clear();
        if (setup != null) {
            closeSources(setup.original, setup.stems);
            closeSources(setup.originalRight, setup.stemsRight);
        }
        synchronized (ctl) {
            // Drop every reference so the engine holds no audio objects after stop.
            setup = null; mixer = null; rightMixer = null;
            monitorTrack = null;
            track = null; record = null; aec = null; noise = null; agc = null;
            micWriter = null; systemWriter = null; jamRing = null; rightRing = null;
            rightBlock = null;
            micRing = null; countInPcm = new float[0]; metronome = null;
            stretch = null; follower = null; onsetDetector = null; micThread = null; worker = null;
            monitorDevices = null; monitorRouting = null;
            snapSounding = Collections.emptySet();
            moments.clear();
        }
        // Uses only the file lengths and stored values, since the audio objects have already been
        // nulled.
        Log.i(TAG, "stopped: system=" + (systemFile == null ? "-" : systemFile.length()) + "B mic="
                + (microphoneFile == null ? "-" : microphoneFile.length()) + "B alignment=" + alignment
                + " outputLatency=" + measuredOutputLatency);
        notifyChanged();
        return result;
    }

    /**
     * Accepts a null original, a null array and null entries.
     */
    private static void closeSources(JamPcmSource original, JamPcmSource[] stems) {
        if (original != null) original.close();
        if (stems != null) for (JamPcmSource stem : stems) if (stem != null) stem.close();
    }

    /**
     * Runs stop on its own thread, because its joins can block for seconds; the result is posted
     * to the main thread.
     */
    void stopAsync(Consumer<Result> received) {
        new Thread(() -> { Result finished = stop(); main.post(() -> received.accept(finished)); },
                "Jam engine stop").start();
    }

    /**
     * A no-op for an engine that never started.
     */
    @Override public void close() { if (started) stop(); }
}
