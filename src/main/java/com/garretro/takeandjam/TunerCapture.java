/*
 * Runs microphone capture on a background thread, feeds 48 kHz mono 16-bit PCM into a
 * TunerAnalyzer, and posts each Reading to the listener on the main looper. A generation counter
 * ties each thread to the start call that created it. start and stop bump the counter, the loop
 * exits once it no longer matches, and readings or failures posted from an older generation are
 * dropped. select hands a string choice to the running thread through a volatile field, which it
 * applies before the next batch.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

final class TunerCapture {
    interface Listener {
        void reading(TunerAnalyzer.Reading reading);

        void failed(String text);
    }

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Incremented by start and stop; a thread keeps running only while its token equals this.
     */
    private volatile int generation;
    private volatile boolean running;
    private volatile int selected = -1;
    /**
     * The record of the current thread, exposed so stop can halt it from another thread.
     */
    private volatile AudioRecord active;

    TunerCapture(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    boolean running() {
        return running;
    }

    void select(int value) {
        selected = value;
    }

    /**
     * stop runs first so any earlier thread sees a changed generation and exits.
     */
    void start(int instrument, int tuning, int reference, int initialSelected) {
        stop();
        selected = initialSelected;
        int token = ++generation;
        running = true;
        new Thread(() -> run(token, instrument, tuning, reference), "TunerCapture").start();
    }

    @SuppressLint("MissingPermission")
    private void run(int token, int instrument, int tuning, int reference) {
        AudioRecord record = null;
        try {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) throw new SecurityException();
            int minimum = AudioRecord.getMinBufferSize(48000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(48000)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                    .setBufferSizeInBytes(Math.max(minimum, 15360))
                    .build();
            if (record.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException();
            // stop may have been called during setup; returning here still releases the record in
            // finally.
            if (token != generation) return;
            active = record;
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                throw new IllegalStateException();
            // 1920 samples is exactly one analyzer hop, 40 ms.
            short[] buffer = new short[1920];
            int localSelected = selected;
            TunerAnalyzer analyzer = new TunerAnalyzer(
                    instrument, tuning, reference, localSelected);
            while (token == generation) {
                int count = record.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                // A non-positive count after stop is an expected exit; otherwise it is reported as
                // a failure.
                if (count <= 0) {
                    if (token != generation) return;
                    throw new IllegalStateException();
                }
                // Applies a selection made through select since the last batch.
                if (localSelected != selected) analyzer.select(localSelected = selected);
                for (TunerAnalyzer.Reading reading : analyzer.append(buffer, count))
                    main.post(() -> {
                        if (token == generation) listener.reading(reading);
                    });
            }
        } catch (Exception ignored) {
            // Errors from a superseded thread are dropped silently.
            if (token != generation) return;
            main.post(() -> {
                if (token == generation) {
                    running = false;
                    listener.failed("无法读取麦克风，请检查权限、系统麦克风开关或其他应用占用。");
                }
            });
        } finally {
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception ignored) {
                }
                record.release();
            }
            // Only the current generation clears shared state, so a newer start is not undone.
            if (token == generation) {
                active = null;
                running = false;
            }
        }
    }

    /**
     * Bumping generation makes the loop exit, and stopping the record lets a blocked read return.
     */
    void stop() {
        generation++;
        running = false;
        AudioRecord record = active;
        active = null;
        if (record != null) try {
            record.stop();
        } catch (Exception ignored) {
        }
    }
}
