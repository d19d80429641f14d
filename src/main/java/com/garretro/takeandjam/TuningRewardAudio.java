/*
 * Plays short, theme-dependent confirmation and mode-switch sounds with low latency by decoding
 * each theme's WAV once into four static AudioTrack voices. One shared instance, built from the
 * application context, starts a background thread that fills the two per-theme maps. play and
 * playModeSwitch look up the current StyleThemes id and pass the matching Prepared set to the
 * private play, which borrows a voice from TuningRewardVoices while holding that Prepared's lock.
 * A mode switch requested before its sound has loaded is remembered and played once preloading
 * ends.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TuningRewardAudio {
    private static final String TAG = "TakeAndJamTuner";
    /**
     * Up to four plays of the same sound can overlap; a request made while all four are active and
     * none has finished is dropped.
     */
    private static final int VOICE_COUNT = 4;
    private static TuningRewardAudio shared;
    /**
     * Keyed by theme id. A theme whose asset fails to load gets no entry, so lookups for it return
     * null.
     */
    private final Map<String,Prepared> themePrepared = new ConcurrentHashMap<>();
    private final Map<String,Prepared> switchPrepared = new ConcurrentHashMap<>();
    /**
     * Volatile because any caller thread sets it and the preload thread reads and clears it.
     */
    private volatile boolean switchWanted;

    private TuningRewardAudio(Context context) {
        // Registers stop with StyleThemes as a callback before any sound is loaded.
        StyleThemes.add(this::stop);
        new Thread(() -> {
            for (String id : StyleThemes.ids()) {
                Prepared theme = preload(context, StyleThemes.sampleFor(id, "confirmation",
                        "audio/TuningReward.wav"));
                if (theme != null) themePrepared.put(id, theme);
                Prepared modeSwitch = preload(context, StyleThemes.sampleFor(id, "modeSwitch",
                        "chip/ChipPluck72.wav"));
                if (modeSwitch != null) switchPrepared.put(id, modeSwitch);
            }
            // Checked once after every theme is loaded, against whichever theme is current then;
            // if that theme still has no switch sound, playModeSwitch raises the flag again.
            if (switchWanted) { switchWanted = false; playModeSwitch(); }
        }, "tuner-reward-preload").start();
    }

    static synchronized TuningRewardAudio get(Context context) {
        // Keeping only the application context stops the singleton from holding an Activity for
        // its whole life.
        if (shared == null) shared = new TuningRewardAudio(context.getApplicationContext());
        return shared;
    }

    void play() { play(themePrepared.get(StyleThemes.id())); }

    void playModeSwitch() {
        Prepared sound = switchPrepared.get(StyleThemes.id());
        // A missing entry may only mean preloading has not finished, so the request is deferred
        // rather than lost.
        if (sound == null) { switchWanted = true; return; }
        play(sound);
    }

    private void stop() {
        for (Prepared prepared : themePrepared.values()) {
            // Locking each Prepared keeps a stop from interleaving with play resetting the same
            // track; a failure on one track is ignored so the others still stop.
            synchronized (prepared) {
                for (AudioTrack track : prepared.tracks()) {
                    try { track.stop(); } catch (RuntimeException ignored) {}
                }
            }
        }
    }

    private void play(Prepared prepared) {
        if (prepared == null) return;
        synchronized (prepared) {
            // The head position is read as unsigned and compared with the frame count, so a voice
            // at frame 4800 of a 4800-frame sound counts as finished and can be reclaimed on
            // acquire's second pass.
            int index = prepared.voices().acquire(candidate -> Integer.toUnsignedLong(
                    prepared.tracks()[candidate].getPlaybackHeadPosition()) >= prepared.frames());
            if (index < 0) return;
            AudioTrack track = prepared.tracks()[index];
            try {
                // A static track is stopped, its data reloaded and its head rewound to 0, so play
                // always starts the sound from the beginning.
                if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) track.stop();
                if (track.reloadStaticData() != AudioTrack.SUCCESS
                        || track.setPlaybackHeadPosition(0) != AudioTrack.SUCCESS) {
                    throw new IllegalStateException("Unable to reset tuning reward voice");
                }
                track.play();
            } catch (RuntimeException error) {
                // The voice is handed back on failure so it does not stay marked active.
                prepared.voices().release(index);
                Log.w(TAG, "Unable to play preloaded tuning confirmation", error);
            }
        }
    }

    private Prepared preload(Context context, String asset) {
        AudioTrack[] tracks = new AudioTrack[VOICE_COUNT];
        try {
            byte[] bytes = BundledAudio.read(context, asset);
            // Rejects assets over 128,000 bytes before decoding, which keeps each static buffer
            // small.
            if (bytes.length > 128_000) throw new IOException("Tuning reward asset is too large");
            TuningRewardPcm pcm = TuningRewardPcm.decode(bytes);
            // The static buffer must hold the whole sound: 24,000 16-bit mono samples need 48,000
            // bytes. multiplyExact throws on overflow, and the catch turns that into a null
            // result.
            int bytesPerVoice = Math.multiplyExact(pcm.samples.length, Short.BYTES);
            for (int index = 0; index < VOICE_COUNT; index++) {
                AudioTrack track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(pcm.sampleRate)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setBufferSizeInBytes(bytesPerVoice)
                        .setTransferMode(AudioTrack.MODE_STATIC).build();
                if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                    track.release();
                    throw new IOException("Unable to create tuning reward output");
                }
                // A short write, or a track that leaves the initialized state, means the buffer is
                // incomplete, so that track is released and loading fails.
                if (track.write(pcm.samples, 0, pcm.samples.length, AudioTrack.WRITE_BLOCKING)
                        != pcm.samples.length
                        || track.getState() != AudioTrack.STATE_INITIALIZED) {
                    track.release();
                    throw new IOException("Unable to preload complete tuning reward PCM");
                }
                track.setVolume(0.65f);
                tracks[index] = track;
            }
            // frames comes from the decoder and is the end point that play compares head positions
            // against.
            return new Prepared(tracks, new TuningRewardVoices(VOICE_COUNT), pcm.frames);
        } catch (Exception error) {
            // Releases any tracks already built when a later one fails, so a partial voice set is
            // never returned.
            for (AudioTrack track : tracks) if (track != null) track.release();
            Log.w(TAG, "Unable to preload tuning confirmation", error);
            return null;
        }
    }

    private record Prepared(AudioTrack[] tracks, TuningRewardVoices voices, int frames) {}
}
