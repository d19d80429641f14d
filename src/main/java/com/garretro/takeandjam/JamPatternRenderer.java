/*
 * Turns a jam pattern into a JamPrepared ready for playback. A recording is decoded to a mono PCM
 * source and sized to whole bars. A note pattern is rendered sound by sound through a
 * ScoreEngineVoices.Batch. Rendered note patterns go into a shared least-recently-used cache,
 * keyed by everything that changes the output and bounded by both entry count and total sample
 * frames. The Context overload checks the cache, calls the Batch overload on a miss, then measures
 * and stores the result; the Batch overload itself never caches.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class JamPatternRenderer {
    private static final int MAX_BARS = 512;
    /**
     * Frame budget for the whole cache: two minutes at 44100 frames per second, which is 5,292,000
     * frames.
     */
    private static final int CACHE_FRAMES = 2 * 60 * 44100;
    /**
     * Access-ordered (third argument true), so iteration runs from least to most recently used and
     * removing from the front is LRU eviction; guarded, together with cachedFrames, by
     * synchronizing on this map.
     */
    private static final LinkedHashMap<Key, Cached> CACHE = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * Running sum of the frames of every entry in CACHE, changed only while holding the CACHE
     * lock.
     */
    private static int cachedFrames;

    private JamPatternRenderer() {
    }

    static JamPrepared prepare(Context context, JamPattern pattern, double bpm, int shift, boolean englishStyle,
                               JamMeter meter) throws Exception {
        if (pattern.kind == JamPattern.Kind.RECORDING) {
            if (pattern.audioFile == null || !pattern.audioFile.isFile()) {
                throw new IllegalArgumentException("录音文件不存在");
            }
            JamPcmSource source = JamWavPcm.open(JamOriginalDecoder.decodeToMonoWav(
                context, pattern.audioFile, new AtomicBoolean(false)));
            // The decoded length in seconds, at 44100 frames per second, becomes a bar count, and
            // the loop spans that many bars in ticks.
            double seconds = source.frames() / 44100.0;
            int bars = JamArrangement.barsForOriginal(seconds, 0d, bpm, meter.barTicks());
            return JamPrepared.recording(bars * meter.barTicks(), source);
        }
        // The key holds the transposed amount rather than the raw shift, so shift and style pairs
        // giving the same transpose share an entry; bank generation and engine install state make
        // a changed bank or engine miss.
        Key key = new Key(pattern.id, pattern.sounds, pattern.bars, bpm,
            pattern.jamTranspose(shift, englishStyle), meter,
            CircleAudio.bankGeneration(), ScoreEnginePack.get(context).installed());
        synchronized (CACHE) {
            Cached cached = CACHE.get(key);
            if (cached != null) {
                return cached.prepared;
            }
        }
        // The lock is not held while rendering, so two threads missing on one key can both render;
        // the later put replaces the earlier and the frame total is corrected below.
        ScoreEngineVoices.Batch batch =
            new ScoreEngineVoices.Batch(context, StyleThemes.descriptor());
        JamPrepared prepared =
            prepare(batch, pattern, bpm, shift, englishStyle, meter);
        // Frames are counted by identity so shared audio counts once: a rotation through its
        // cursorKey with the total of all takes, a Buffer by itself; other Pcm kinds add nothing.
        IdentityHashMap<Object, Boolean> counted = new IdentityHashMap<>();
        int frames = 0;
        for (JamPrepared.Sound sound : prepared.sounds) {
            if (sound.rotation != null) {
                JamPrepared.Rotation cursorKey = sound.rotation.cursorKey;
                if (counted.put(cursorKey, true) == null) {
                    frames += cursorKey.frames;
                }
                continue;
            }
            JamPrepared.Pcm pcm = AuthoredEnvelope.source(sound.pcm);
            if (pcm instanceof JamPrepared.Buffer) {
                if (counted.put(pcm, true) == null) {
                    frames += pcm.length();
                }
            }
        }
        synchronized (CACHE) {
            Cached old = CACHE.put(key, new Cached(prepared, frames));
            // Replacing an entry subtracts its old size, e.g. 100 frames replaced by 150 raises
            // the total by 50.
            cachedFrames += frames - (old == null ? 0 : old.frames);
            Iterator<Map.Entry<Key, Cached>> iterator =
                CACHE.entrySet().iterator();
            // Evicts from the least recently used end until at most 8 entries remain and the total
            // fits the budget; a result larger than the whole budget is evicted too, yet still
            // returned.
            while ((CACHE.size() > 8 || cachedFrames > CACHE_FRAMES) && iterator.hasNext()) {
                Map.Entry<Key, Cached> eldest = iterator.next();
                cachedFrames -= eldest.getValue().frames;
                iterator.remove();
            }
            return prepared;
        }
    }

    static JamPrepared prepare(ScoreEngineVoices.Batch voices, JamPattern pattern,
                               double bpm, int shift, boolean englishStyle, JamMeter meter)
            throws Exception {
        // Rejects empty patterns, more than MAX_BARS bars, and a tempo that is not finite or lies
        // outside 30 to 300.
        if (pattern.sounds.isEmpty() || pattern.bars > MAX_BARS || !Double.isFinite(bpm)
                || bpm < 30d || bpm > 300d) {
            throw new IllegalArgumentException("乐句数据无效，请重新录制。");
        }
        int transpose = pattern.jamTranspose(shift, englishStyle);
        int barTicks = meter.barTicks();
        int sourceTicks = pattern.loopTicks();
        // Pattern length rounded up to whole bars and never below one bar: with barTicks 48, 100
        // source ticks give 144 and 0 give 48.
        int ticks = Math.max(barTicks, ((sourceTicks + barTicks - 1) / barTicks) * barTicks);
        List<JamPrepared.Sound> sounds = new ArrayList<>(pattern.sounds.size());
        for (JamPattern.Sound sound : pattern.sounds) {
            // Checked once per sound so a long render can be cancelled; Thread.interrupted clears
            // the flag before throwing.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // Beats become ticks at 12 per beat. Values within 1e-6 of a whole tick snap to it,
            // otherwise the tick is floored and the rest kept: beat 1.3 gives 15.6, so base 15
            // with fraction 0.6.
            double exactTick = sound.beat() * 12d;
            long base = Math.round(exactTick);
            if (Math.abs(exactTick - base) > 1e-6) {
                base = (long) Math.floor(exactTick);
            }
            // Onsets before zero or at or past the loop end are dropped, not wrapped.
            if (base < 0 || base >= ticks) {
                continue;
            }
            // Unpitched instruments and drum patterns keep their written note; everything else is
            // transposed.
            int note =
                LocalInstrumentCatalog.unpitched(sound.instrument())
                    || pattern.kind == JamPattern.Kind.DRUMS
                    ? sound.note()
                    : sound.note() + transpose;
            ScoreEngineVoices.Clip voice =
                voices.note(sound.instrument(), note, sound.gain(), sound.velocity(),
                    sound.duration(), bpm, sound.fadeIn(), sound.fadeOut());
            // The max clamps the tiny negative remainder left when a value just under a tick was
            // snapped up.
            sounds.add(new JamPrepared.Sound((int) base, voice.pcm(), voice.rotation(),
                Math.max(0d, exactTick - base), voice.level(), sound.scoreTiming()));
        }
        // Every sound may have been dropped as out of range, which counts as invalid data like an
        // empty pattern.
        if (sounds.isEmpty()) {
            throw new IllegalArgumentException("乐句数据无效，请重新录制。");
        }
        return new JamPrepared(ticks, -1, sounds.toArray(new JamPrepared.Sound[0]));
    }

    /**
     * Record equality compares the sound list element by element, so an edited pattern with the
     * same id gets its own entry.
     */
    private record Key(String id, List<JamPattern.Sound> sounds, int bars, double bpm,
                       int shift, JamMeter meter, int bankGeneration,
                       ScoreEnginePack.Installed engine) {
    }

    private record Cached(JamPrepared prepared, int frames) {
    }
}
