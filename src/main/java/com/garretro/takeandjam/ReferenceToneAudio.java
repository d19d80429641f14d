/*
 * Streams reference tones to a mono 16-bit PCM output from one dedicated worker thread. The
 * constructor starts that worker, which builds a ReferenceToneCore from sample banks, opens an
 * Output and then loops: it waits on lock until a voice is active, renders and writes 256-sample
 * blocks, then lets the queued frames drain before pausing. Callers on other threads drive it
 * through play, stop and finishTails, which hold lock and call notifyAll to wake the worker. Bank
 * rebuilds after pack or style changes run on short-lived threads and replace the core only while
 * no voice sounds. Listener callbacks are always posted to the main looper.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.io.IOException;

/** Plays reference tones through a 16-bit mono PCM stream from banks prepared out of CircleAudio samples. */
final class ReferenceToneAudio implements AutoCloseable {
    /**
     * Called on the main thread when readiness or playback state changes; the private changed()
     * wrapper drops the call once the object is closed, terminated or in error.
     */
    interface Listener {
        void changed();
    }

    /**
     * PCM sink driven only by the worker thread; write must return the full sample count, and head
     * is read as an unsigned frame position.
     */
    interface Output {
        void play();

        void pause();

        void flush();

        int head();

        int write(short[] samples);

        void release();
    }

    /**
     * Source of banks and output; DeviceBackend serves banks through prepared, and other backends
     * through load.
     */
    interface Backend {
        float[][] load(Context context) throws Exception;

        Output create() throws Exception;
    }

    private final class DeviceBackend implements Backend {
        @Override
        public float[][] load(Context c) {
            // run and swapBanks call prepared for this backend, so load is never reached here.
            throw new UnsupportedOperationException("Use prepared instrument banks");
        }

        /**
         * Banks are cached in static fields shared by every instance and keyed by
         * CircleAudio.bankGeneration, so the class monitor guards them rather than the instance
         * lock; each call returns a fresh core over the cached banks.
         */
        ReferenceToneCore prepared(Context c) throws Exception {
            synchronized (ReferenceToneAudio.class) {
                int generation = CircleAudio.bankGeneration();
                if (preparedBanks == null || preparedGeneration != generation) {
                    java.util.ArrayList<CircleAudio.Sample>[] source = CircleAudio.loadBanks(c);
                    ReferenceToneCore.Bank[] banks = new ReferenceToneCore.Bank[4];
                    for (int i = 0; i < 4; i++) {
                        int instrument = StyleThemes.instrument(sampleInstrument(i));
                        java.util.ArrayList<CircleAudio.Sample> samples = new java.util.ArrayList<>(source[instrument]);
                        // For sustained instruments, samples whose root would be clamped to
                        // another note are dropped, so every kept root plays as recorded.
                        if (ChipInstruments.sustained(instrument))
                            samples.removeIf(s -> ChipInstruments.clamp(instrument, s.root()) != s.root());
                        int[] roots = new int[samples.size()], cents = new int[samples.size()];
                        ReferenceToneCore.Sample[] converted = new ReferenceToneCore.Sample[samples.size()];
                        for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
                            CircleAudio.Sample sample = samples.get(sampleIndex);
                            roots[sampleIndex] = sample.root();
                            cents[sampleIndex] = sample.cents();
                            // Sustained instruments get PCM rendered by voicePcm at the sample's
                            // root; others reuse the sample's own PCM. roots, cents and converted
                            // stay index-aligned.
                            converted[sampleIndex] = ChipInstruments.sustained(StyleThemes.instrument(
                                    sampleInstrument(i)))
                                    ? new ReferenceToneCore.Sample(CircleAudio.voicePcm(c, StyleThemes.instrument(
                                    sampleInstrument(i)), sample.root(), 1f, 1d, 96d), false)
                                    : new ReferenceToneCore.Sample(sample.pcm());
                        }
                        banks[i] = new ReferenceToneCore.Bank(roots, cents, converted);
                    }
                    preparedBanks = banks;
                    preparedGeneration = generation;
                }
                return new ReferenceToneCore(preparedBanks);
            }
        }

        @Override
        public Output create() throws Exception {
            // A zero or negative minimum means the device cannot open this format.
            int minimum = AudioTrack.getMinBufferSize(RATE, 4, 2);
            if (minimum <= 0) throw new IOException("No PCM output");
            // The buffer is at least 2048 bytes, which is 1024 mono 16-bit samples, or four
            // 256-sample blocks.
            AudioTrack device = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimum, 2048)).setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
            // An uninitialized track is released before throwing so it is not left holding the
            // device.
            if (device.getState() != AudioTrack.STATE_INITIALIZED) {
                device.release();
                throw new IOException("PCM output unavailable");
            }
            // Stored under lock so stop can pause and flush it from a caller's thread; run's
            // finally clears it.
            synchronized (lock) {
                track = device;
            }
            return new Output() {
                @Override
                public void play() {
                    device.play();
                }

                @Override
                public void pause() {
                    device.pause();
                }

                @Override
                public void flush() {
                    device.flush();
                }

                @Override
                public int head() {
                    return device.getPlaybackHeadPosition();
                }

                @Override
                public int write(short[] samples) {
                    // Blocking writes hold the worker here until the block is queued, which paces
                    // rendering to the device.
                    return device.write(samples, 0, samples.length, AudioTrack.WRITE_BLOCKING);
                }

                @Override
                public void release() {
                    device.release();
                }
            };
        }
    }

    static final int RATE = 44100;
    /**
     * Samples per render and per write, and the step by which expectedFrames advances.
     */
    private static final int BLOCK = 256;
    /**
     * Longest wait for queued frames to play out before playback is treated as stalled.
     */
    private static final long FLUSH_TIMEOUT_MILLIS = 2_000L;
    private final Listener listener;
    private final Backend backend;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Thread worker;
    private final Object lock = new Object();
    private final Runnable packChanged;
    /**
     * Stopping first silences every voice, so swapBanks can replace the core at once.
     */
    private final Runnable modeChanged = () -> {
        stop();
        swapBanks(this.context, 0);
    };

    /**
     * Null until the worker has opened output, and again after it ends; readers copy it to a local
     * first.
     */
    private volatile ReferenceToneCore core;
    private volatile boolean closed;
    private volatile boolean terminated;
    /**
     * Set by finishTails: play refuses new notes, and the worker exits once voices fall silent.
     */
    private volatile boolean retiring;
    private volatile String error;
    private volatile int instrument;
    /**
     * True from output.play until the drain finishes; stop and close clear it to make the write
     * loop break and skip draining.
     */
    private volatile boolean outputActive;
    private AudioTrack track;
    /**
     * Completion from finishTails, posted once the worker has terminated.
     */
    private Runnable retired;
    private Context context;

    ReferenceToneAudio(Context context, Listener listener) {
        this(context, listener, null);
    }

    ReferenceToneAudio(Context context, Listener listener, Backend backend) {
        this.listener = listener;
        this.backend = backend != null ? backend : new DeviceBackend();
        Context app = context.getApplicationContext();
        this.context = app;
        worker = new Thread(() -> run(app), "tuner-reference-audio");
        worker.start();
        // Only DeviceBackend subscribes to pack and style changes, because swapBanks casts the
        // backend to it.
        if (this.backend instanceof DeviceBackend) {
            packChanged = () -> swapBanks(app, 0);
            ResourcePacks.addListener(packChanged);
            StyleThemes.add(modeChanged);
        } else {
            packChanged = null;
        }
    }

    /**
     * A generation of -1 forces the first prepared call to build banks.
     */
    private static ReferenceToneCore.Bank[] preparedBanks;
    private static int preparedGeneration = -1;

    /** Rebuilds the banks on a background thread and swaps them in once no voice is sounding, retrying every 500 ms. */
    private void swapBanks(Context c, int attempt) {
        // Preparation runs on its own thread so the callers of swapBanks never wait for it.
        new Thread(() -> {
            try {
                ReferenceToneCore next = ((DeviceBackend) backend).prepared(c);
                synchronized (lock) {
                    // Nothing to replace if closed, if the worker has ended, or before the worker
                    // has published its first core.
                    if (closed || terminated || core == null) return;
                    if (core.active()) {
                        // Retries up to 120 times at 500 ms, about 60 seconds, then keeps the old
                        // banks; each retry reuses the cache unless the generation moved.
                        if (attempt < 120) main.postDelayed(() -> swapBanks(c, attempt + 1), 500L);
                        return;
                    }
                    core = next;
                }
            } catch (Exception ignored) {
                // Keep the current banks when a reload fails.
            }
        }, "tuner-reference-reload").start();
    }

    boolean ready() {
        return core != null && error == null && !closed && !terminated;
    }

    boolean active() {
        ReferenceToneCore referenceCore = core;
        // outputActive stays true while queued frames drain after voices end, so this reports
        // sound still leaving the device.
        return outputActive || referenceCore != null && referenceCore.active();
    }

    String error() {
        return error;
    }

    private void changed() {
        main.post(() -> {
            if (!closed && !terminated && error == null) listener.changed();
        });
    }

    boolean play(int midi, int referenceHz, float velocity, boolean finite) {
        synchronized (lock) {
            // ready already excludes closed; retiring blocks new notes while tails are being
            // finished.
            if (!ready() || closed || retiring) return false;
            // The instrument is applied on each trigger, so instrument() affects the next note.
            core.instrument(instrument);
            core.trigger(midi, referenceHz, velocity, finite);
            // Wakes the worker if it is waiting for an active voice.
            lock.notifyAll();
            return true;
        }
    }

    /**
     * Runs without lock, using a local copy of the volatile core.
     */
    void volume(float value) {
        ReferenceToneCore referenceCore = core;
        if (referenceCore != null) referenceCore.volume(value);
    }

    void release() {
        ReferenceToneCore referenceCore = core;
        if (referenceCore != null) referenceCore.release();
    }

    void stop() {
        synchronized (lock) {
            // The track is paused and flushed directly so queued audio is cut at once instead of
            // draining.
            if (core != null) core.stop();
            if (track != null) {
                track.pause();
                track.flush();
            }
            outputActive = false;
            lock.notifyAll();
        }
        changed();
    }

    void instrument(int value) {
        // Clamped to 0..3, one slot per prepared bank.
        instrument = Math.max(0, Math.min(3, value));
    }

    static int sampleInstrument(int value) {
        // The slot is clamped first, so -5 reads the entry at index 0.
        return new int[]{1, 6, 2, 0}[Math.max(0, Math.min(3, value))];
    }

    private void run(Context c) {
        Output output = null;
        boolean failed = false;
        try {
            // Audio priority keeps the render loop ahead of the device.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            ReferenceToneCore next = backend instanceof DeviceBackend
                    ? ((DeviceBackend) backend).prepared(c) : new ReferenceToneCore(backend.load(c));
            synchronized (lock) {
                // If closed during preparation, no output is opened; finally still marks the
                // worker terminated.
                if (closed) return;
            }
            output = backend.create();
            synchronized (lock) {
                // The core is published only after output exists, so ready() is never true without
                // an output.
                if (!closed) core = next;
            }
            changed();
            short[] buffer = new short[BLOCK];
            long expectedFrames = 0L;
            while (!closed) {
                synchronized (lock) {
                    while (!closed && !retiring && !core.active()) lock.wait();
                    // Retiring with no active voice ends the worker, and finally posts the
                    // completion.
                    if (closed || (retiring && !core.active())) break;
                    // A fresh start records the current head as the baseline that writes are
                    // counted from.
                    if (!outputActive) expectedFrames = Integer.toUnsignedLong(output.head());
                    outputActive = true;
                    output.play();
                }
                changed();
                // Rendering happens outside lock so callers are not blocked, while each write
                // holds lock so stop cannot flush mid-write.
                while (!closed && core.active()) {
                    core.render(buffer);
                    synchronized (lock) {
                        if (!outputActive) break;
                        // A short write is raised as an error and ends the worker through the
                        // catch.
                        if (output.write(buffer) != BLOCK) throw new IOException("PCM write failed");
                        // From a head of 1000, three writes leave expectedFrames at 1768, the head
                        // the drain waits for.
                        expectedFrames += BLOCK;
                    }
                }
                synchronized (lock) {
                    if (outputActive && !closed) {
                        // Let the queued frames drain before pausing the track.
                        long deadline = SystemClock.elapsedRealtime() + FLUSH_TIMEOUT_MILLIS;
                        // Waits in 10 ms slices that release lock, so a new note can end the drain
                        // early.
                        while (!closed && outputActive && !core.active()
                                && Integer.toUnsignedLong(output.head()) < expectedFrames
                                && SystemClock.elapsedRealtime() < deadline) {
                            lock.wait(10L);
                        }
                        // A new note arrived during the drain: the outer loop resumes with output
                        // still playing and the count unchanged.
                        if (core.active()) continue;
                        // Frames still unplayed after the deadline are reported as an error.
                        if (outputActive && Integer.toUnsignedLong(output.head()) < expectedFrames) {
                            throw new IOException("PCM playback stalled");
                        }
                        output.pause();
                        output.flush();
                        outputActive = false;
                    }
                }
                changed();
            }
        } catch (Exception ignored) {
            // Failures after close are silent; otherwise an error message is stored for error().
            synchronized (lock) {
                if (!closed) {
                    error = "参考音输出失败，请重新打开调音器";
                    failed = true;
                }
            }
        } finally {
            Runnable callback;
            synchronized (lock) {
                // Clearing core makes ready() false and makes swapBanks skip.
                core = null;
                outputActive = false;
                if (output != null) {
                    try {
                        output.release();
                    } catch (RuntimeException ignored) {
                        // A release failure counts as an error only while not closed.
                        if (!closed) {
                            error = "参考音输出失败，请重新打开调音器";
                            failed = true;
                        }
                    }
                }
                track = null;
                // Lets a later finishTails post its completion immediately.
                terminated = true;
                callback = retired;
                retired = null;
            }
            // Posted straight to the listener because changed() drops calls once error is set.
            if (failed) main.post(listener::changed);
            if (callback != null) main.post(callback);
        }
    }

    /**
     * If the worker has already ended, the completion is posted at once; otherwise it replaces any
     * pending completion, sustained notes are released and the worker is woken to finish their
     * tails.
     */
    void finishTails(Runnable completion) {
        synchronized (lock) {
            if (terminated) {
                main.post(completion);
                return;
            }
            retired = completion;
            retiring = true;
            if (core != null) core.releaseSustain();
            lock.notifyAll();
        }
    }

    /**
     * Unsubscribes first so no rebuild starts, then marks closed and stops voices; the worker is
     * not joined and releases the output itself in its finally block.
     */
    @Override
    public void close() {
        if (packChanged != null) ResourcePacks.removeListener(packChanged);
        StyleThemes.remove(modeChanged);
        synchronized (lock) {
            closed = true;
            if (core != null) core.stop();
            outputActive = false;
            lock.notifyAll();
        }
    }
}
