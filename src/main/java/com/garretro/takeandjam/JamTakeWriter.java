/*
 * Records interleaved 16-bit PCM into a WAV file through a bounded hand-off. Capture threads call
 * offer or offerFloat, which convert the samples, measure their level and queue a copy. A single
 * background thread drains the queue into the file after the 44-byte header, rewriting the header
 * and syncing at most once per second while data flows. The accepting and failure state is changed
 * under lock, and pause, mute and level are volatile flags read without it. Calling finish or
 * abort stops the drain thread, writes the final header and closes the file.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class JamTakeWriter {
    static final String UNAVAILABLE = "录音格式不可用。";
    static final String FORMAT_CHANGED = "录音期间音频格式发生变化，请重新录制。";
    static final String EMPTY = "本次没有录到有效音频。";
    static final String OVERFLOW = "录音写入跟不上，已停止保留本次录音，请释放空间后重试。";

    /**
     * Queue capacity in chunks; when it is full the take fails with OVERFLOW instead of blocking
     * the capture thread.
     */
    private static final int SLOTS = 32;
    private static final long PATCH_INTERVAL_MS = 1_000L;

    private final File file;
    private final int channels;
    private final int rate;
    private final RandomAccessFile output;
    private final ArrayBlockingQueue<short[]> queue = new ArrayBlockingQueue<>(SLOTS);
    private final Thread drain;
    private final Object lock = new Object();
    /**
     * Counts frames accepted into the queue, so it can run ahead of what the drain thread has
     * written to disk.
     */
    private final AtomicLong frames = new AtomicLong();

    /**
     * PCM bytes written so far; only the drain thread changes it, and finish and abort read it
     * after joining that thread.
     */
    private long written;
    private volatile boolean muted;
    private volatile boolean accepting = true;
    private volatile boolean closing;
    private volatile boolean paused;
    private volatile float power = -50f;
    private volatile String failure;

    /**
     * Once the written frame count reaches this value the next write throws, which ends the take;
     * the default is never reached.
     */
    volatile long failAfterFrames = Long.MAX_VALUE;
    /**
     * When set, the drain thread waits on this latch before every poll; finish and abort count it
     * down once so the thread can exit.
     */
    volatile CountDownLatch drainGate;

    JamTakeWriter(File file, int channels, int rate) throws IOException {
        // Rejects channel counts outside 1..8 and non-positive rates before the file is opened.
        if (channels < 1 || channels > 8 || rate <= 0) throw new IOException(UNAVAILABLE);
        this.file = file;
        this.channels = channels;
        this.rate = rate;
        output = new RandomAccessFile(file, "rw");
        try {
            // Truncates any earlier contents and writes a header for zero data bytes, so the file
            // is valid before any audio arrives.
            output.setLength(0L);
            JamWav.patchHeader(output, channels, rate, 0L);
            output.getFD().sync();
        } catch (IOException error) {
            // The drain thread has not started yet, so closing here is all the cleanup needed
            // before rethrowing.
            output.close();
            throw error;
        }
        drain = new Thread(this::drainLoop, "jam-take-writer");
        drain.start();
    }

    File file() { return file; }
    void offer(short[] samples, int count) { enqueue(samples, null, count, channels, rate); }
    void offer(short[] samples, int count, int channels, int rate) { enqueue(samples, null, count, channels, rate); }
    void offerFloat(float[] samples, int count) { enqueue(null, samples, count, channels, rate); }

    private void enqueue(short[] shortSource, float[] floatSource,
                         int count, int sourceChannels, int sourceRate) {
        // Input is silently dropped while paused, after finish or abort, or after a failure.
        if (!accepting || paused || failure != null) return;
        // Any change in channels or rate ends the whole take.
        if (sourceChannels != channels || sourceRate != rate) {
            fail(FORMAT_CHANGED);
            return;
        }
        // Trims a partial trailing frame: a stereo count of 1001 keeps 1000 values, and a count
        // below the channel count keeps none.
        int values = count - count % channels;
        if (values <= 0) return;
        short[] chunk = new short[values];
        // When muted the chunk is left as the zeros of a new array, so silence is queued and the
        // level reads -100.
        if (muted) {
            power = -100f;
        } else {
            double squared = 0;
            for (int i = 0; i < values; i++) {
                short sample = shortSource != null
                        ? shortSource[i] : toShort(floatSource[i]);
                chunk[i] = sample;
                double normalized = sample / 32768.0;
                squared += normalized * normalized;
            }
            // Level in dB of the mean square: full-scale input gives about 0, and the 1e-10 floor
            // turns digital silence into -100.
            power = (float) (10 * Math.log10(Math.max(1e-10, squared / values)));
        }
        synchronized (lock) {
            // Rechecked under lock so no chunk is queued or counted after finish or abort has
            // cleared accepting.
            if (!accepting || failure != null) return;
            if (!queue.offer(chunk)) {
                failLocked(OVERFLOW);
                return;
            }
            frames.addAndGet(values / channels);
        }
    }

    private static short toShort(float sample) {
        // Clamps to [-1, 1] and scales by 32767, so 1.0 gives 32767, -1.0 gives -32767 and 0.5
        // rounds 16383.5 up to 16384.
        sample = Math.max(-1f, Math.min(1f, sample));
        return (short) Math.round(sample * 32767f);
    }

    private void fail(String message) {
        synchronized (lock) { failLocked(message); }
    }

    private void failLocked(String message) {
        // Only the first failure message is kept; later calls only keep acceptance off.
        if (failure == null) failure = message;
        accepting = false;
    }

    void mute() { muted = true; }
    void setPaused(boolean value) { paused = value; }
    long frames() { return frames.get(); }
    double recordedSeconds() { return frames.get() / (double) rate; }
    float averagePower() { return power; }
    String failure() { return failure; }

    private void drainLoop() {
        // One reused 64 KiB little-endian buffer, which holds 32768 samples per file write.
        ByteBuffer bytes = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        long lastPatch = System.nanoTime();
        try {
            while (true) {
                CountDownLatch gate = drainGate;
                if (gate != null) gate.await();
                // The timeout lets the loop notice closing even when no more chunks arrive.
                short[] samples = queue.poll(50, TimeUnit.MILLISECONDS);
                if (samples == null) {
                    // Exits only when closing and the queue is empty, so chunks queued before
                    // finish are still written.
                    if (closing && queue.isEmpty()) return;
                    continue;
                }
                write(samples, bytes);
                // The header is refreshed only after a write, and no more often than once per
                // second.
                if (System.nanoTime() - lastPatch >= PATCH_INTERVAL_MS * 1_000_000L) {
                    patch();
                    lastPatch = System.nanoTime();
                }
            }
        } catch (IOException error) {
            // An I/O error ends the loop and records the failure; chunks still queued are not
            // written.
            fail(error.getMessage() == null ? UNAVAILABLE : error.getMessage());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    private void write(short[] samples, ByteBuffer bytes) throws IOException {
        // Written frames are bytes divided by channels times 2, so 4000 bytes of stereo audio is
        // 1000 frames.
        if (written / (channels * 2L) >= failAfterFrames) {
            throw new IOException(UNAVAILABLE);
        }
        // PCM data starts after the 44-byte WAV header.
        output.seek(44L + written);
        int sample = 0;
        while (sample < samples.length) {
            bytes.clear();
            // At most 32768 samples per file write, so a 40000-sample chunk takes two writes.
            int count = Math.min(samples.length - sample, bytes.capacity() / 2);
            for (int index = 0; index < count; index++) bytes.putShort(samples[sample + index]);
            output.write(bytes.array(), 0, count * 2);
            sample += count;
        }
        written += samples.length * 2L;
    }

    private void patch() throws IOException {
        // Passes the current data length to the header and syncs, so a crash loses at most about a
        // second of audio.
        JamWav.patchHeader(output, channels, rate, written);
        output.getFD().sync();
    }

    Result finish() throws IOException {
        // Clears accepting under lock, then sets closing and releases the gate. The join then
        // waits until every queued chunk is on disk before the final header is written.
        synchronized (lock) { accepting = false; }
        closing = true;
        CountDownLatch gate = drainGate;
        if (gate != null) gate.countDown();
        try { drain.join(); } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException(UNAVAILABLE);
        }
        IOException patchError = null;
        // The header is patched and the file closed even if one of them fails; the first of the
        // two errors is kept.
        try { patch(); } catch (IOException error) { patchError = error; }
        try { output.close(); } catch (IOException error) {
            if (patchError == null) patchError = error;
        }
        // A recorded failure is reported ahead of I/O errors; the file is left on disk in every
        // error case.
        if (failure != null) throw new IOException(failure);
        if (patchError != null) throw patchError;
        long totalFrames = written / (channels * 2L);
        // Frames are taken from the bytes actually written rather than from the queued count, so
        // chunks lost to a failure are not counted.
        if (totalFrames == 0) throw new IOException(EMPTY);
        return new Result(file, totalFrames, totalFrames / (double) rate);
    }

    /**
     * Uses the same shutdown order as finish but ignores every error and returns nothing.
     */
    void abort() {
        synchronized (lock) { accepting = false; }
        closing = true;
        CountDownLatch gate = drainGate;
        if (gate != null) gate.countDown();
        try { drain.join(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        try { patch(); } catch (IOException ignored) {}
        try { output.close(); } catch (IOException ignored) {}
    }

    /**
     * Seconds is frames divided by rate: 96000 frames at 48000 Hz gives 2.0.
     */
    record Result(File file, long frames, double seconds) {}
}
