/*
 * Renders the jam arrangement into a mono float stream at RATE, one chunk at a time. A chunk first
 * builds per-frame lane gain ramps. It then starts the sounds whose onsets fall inside the chunk
 * as voices and mixes the voices and each block's recording with those ramps. The original track
 * or the stems are added under their own fades, and the sum is soft-clipped. Arrangement, mix and
 * seek setters change the shared state under `lock` while `render` holds the same lock for a whole
 * call. So every change lands between render calls.
 */
package com.garretro.takeandjam;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class JamMixer {
    static final double RATE = 44100.0;
    static final float ORIGINAL_GAIN = 0.7F;
    static final double FADE_SECONDS = 0.08;
    // One step of a linear fade lasting FADE_SECONDS at RATE.
    static final float FADE_STEP = 0.00028344672F;

    private static final int CHUNK = 2_048;
    private static final int ROLES = JamArrangement.Role.values().length;
    /**
     * Most voices that can sound at once; past this, new onsets are dropped until older voices
     * end.
     */
    private static final int ACTIVE_LIMIT = 4096;

    /**
     * Guards every mutable field below; all package-level methods except the pure frame and tick
     * conversions take it.
     */
    private final Object lock = new Object();
    private final JamArrangement.Lane[] lanes = new JamArrangement.Lane[ROLES];
    private final boolean[] laneEnabled = new boolean[ROLES];
    private final Map<String, Content> contents = new HashMap<>();
    /**
     * Per-lane read cursors into the current tick's sounds: `tickCursor` up to `tickLimit` index
     * `tickContent[role].ordered`, and equal values mean the lane has nothing left on this tick.
     */
    private final Content[] tickContent = new Content[ROLES];
    private final int[] tickCursor = new int[ROLES];
    private final int[] tickLimit = new int[ROLES];
    private final float[] laneGain = new float[ROLES];
    /**
     * Parallel arrays of sounding voices; only the first `activeCount` slots are live, and slots
     * past it are nulled so they hold no sample.
     */
    private final JamPrepared.Pcm[] activeSamples = new JamPrepared.Pcm[ACTIVE_LIMIT];
    private final long[] activeStart = new long[ACTIVE_LIMIT];
    private final int[] activeLane = new int[ACTIVE_LIMIT];
    private final float[] activeLevel = new float[ACTIVE_LIMIT];
    private final Map<JamPrepared.Rotation, Integer> roundRobin = new IdentityHashMap<>();
    /**
     * Per-frame gains for the current chunk, rebuilt by `renderChunk` before any mixing so voices
     * and recordings share the same fade.
     */
    private final float[][] laneRamp = new float[ROLES][CHUNK];
    private final float[] originalRamp = new float[CHUNK];
    private final float[] endRamp = new float[CHUNK];
    private final float[] scratch = new float[CHUNK];
    private final double framesPerTick;
    private final int gridOffsetFrames;
    private final boolean oneShot;
    private final JamPcmSource original;
    private final JamPcmSource[] stems;
    private final String[] stemNames;
    private final boolean[] stemEnabled;
    private final float[] stemGain;
    /**
     * Tick at which playback stops and the fade-out starts; zero or less means no end.
     */
    private int endTick;
    /**
     * Next source frame to render; each chunk advances it by its length.
     */
    private long position;
    private int nextTick;
    private boolean tickPrepared;
    private int activeCount;
    private boolean draining;
    private JamMixLevels mix;
    private float originalGain;
    private boolean originalEnabled;
    /**
     * Latest frame at which any started voice ends, used by `finishedAt` so tails are not cut.
     */
    private long lastSoundEnd;

    JamMixer(List<JamArrangement.Lane> arrangementLanes, Map<String, JamPrepared> preparedPatterns,
            double tempoBpm, JamMeter meter, int endTick, long startSourceFrame, double gridOffsetSeconds,
            boolean oneShot, JamPcmSource original, boolean originalEnabled, JamPcmSource[] stems,
            String[] stemNames, Set<String> stemEnabled, JamMixLevels initialMix) {
        // Tempo must lie in 30 to 300 BPM and the grid offset in 0 to one hour, so later frame
        // maths stays in range.
        if (!Double.isFinite(tempoBpm) || tempoBpm < 30.0
                || tempoBpm > 300.0) {
            throw new IllegalArgumentException("Invalid tempo");
        }
        if (meter == null || !meter.supported()) throw new IllegalArgumentException("Invalid meter");
        if (!Double.isFinite(gridOffsetSeconds) || gridOffsetSeconds < 0.0
                || gridOffsetSeconds > 3_600.0) {
            throw new IllegalArgumentException("Invalid grid offset");
        }
        if (startSourceFrame < 0L) throw new IllegalArgumentException("Invalid start frame");
        // Each role may appear once, and every block must name a prepared pattern at least one
        // tick long.
        for (JamArrangement.Lane lane : arrangementLanes) {
            int index = lane.role().ordinal();
            if (this.lanes[index] != null) throw new IllegalArgumentException("Duplicate lane");
            this.lanes[index] = lane;
            laneEnabled[index] = lane.enabled();
            for (JamArrangement.LaneBlock block : lane.blocks()) {
                JamPrepared prepared = preparedPatterns.get(block.patternId());
                if (prepared == null || prepared.lengthTicks <= 0) {
                    throw new IllegalArgumentException("Missing pattern " + block.patternId());
                }
            }
        }
        for (Map.Entry<String, JamPrepared> entry : preparedPatterns.entrySet()) {
            contents.put(entry.getKey(), new Content(entry.getValue()));
            for (JamPrepared.Sound sound : entry.getValue().sounds) {
                // Round-robin cursors are keyed by identity of `cursorKey` and start at zero.
                if (sound.rotation != null) roundRobin.put(sound.rotation.cursorKey, 0);
            }
        }
        // Twelve ticks per beat: at 120 BPM this is 60 × 44100 / 120 / 12 = 1837.5 frames per
        // tick.
        framesPerTick = 60.0 * RATE / tempoBpm / 12.0;
        gridOffsetFrames = (int) Math.round(RATE * gridOffsetSeconds);
        this.endTick = endTick;
        this.oneShot = oneShot;
        mix = new JamMixLevels(initialMix);
        this.originalEnabled = originalEnabled;
        // With stems present the original source is dropped, and `stemNames` is read at the same
        // indices as `stems`.
        boolean hasStems = stems != null && stems.length > 0;
        this.stems = hasStems ? stems.clone() : new JamPcmSource[0];
        this.stemNames = hasStems ? stemNames.clone() : new String[0];
        this.original = hasStems ? null : original;
        this.stemEnabled = new boolean[this.stems.length];
        this.stemGain = new float[this.stems.length];
        for (int i = 0; i < this.stems.length; i++) {
            this.stemEnabled[i] = stemEnabled != null && stemEnabled.contains(this.stemNames[i]);
        }
        // Sets the start position and jumps every gain straight to its target.
        synchronized (lock) { reposition(startSourceFrame); }
    }

    // Soft-clips magnitudes above 0.8 with a tanh knee.
    static float protect(float sample) {
        float magnitude = Math.abs(sample);
        if (magnitude <= 0.8f) return sample;
        float soft = (float) (0.8 + 0.18 * Math.tanh((magnitude - 0.8) / 0.18));
        return sample < 0f ? -soft : soft;
    }

    double framesPerTick() { return framesPerTick; }

    /**
     * Grid frame of a tick: at 1837.5 frames per tick and a 0.5 s offset (22050 frames), tick 4 is
     * 22050 + 7350 = 29400.
     */
    int musicalFrame(double tick) {
        return gridOffsetFrames + (int) Math.round(tick * framesPerTick);
    }

    double musicalTick(long sourceFrame) {
        return (sourceFrame - gridOffsetFrames) / framesPerTick;
    }

    /**
     * Like `musicalTick`, but frames before the grid offset report tick 0 instead of a negative
     * tick.
     */
    double tickAt(long sourceFrame) {
        return Math.max(0.0, musicalTick(sourceFrame));
    }

    /**
     * A seek drops every sounding voice and resets the round-robin cursors. `nextTick` becomes the
     * first tick whose grid frame is at or after the new position, so an onset exactly on the seek
     * point is still played.
     */
    private void reposition(long sourceFrame) {
        position = Math.max(0L, sourceFrame);
        nextTick = Math.max(0, (int) Math.ceil(musicalTick(position)));
        tickPrepared = false;
        Arrays.fill(activeSamples, 0, activeCount, null);
        activeCount = 0;
        roundRobin.replaceAll((ignored, value) -> 0);
        lastSoundEnd = 0L;
        primeGains();
    }

    private float laneTarget(int role) {
        return mix.lane(JamArrangement.Role.values()[role]);
    }

    private float originalTarget() {
        return originalEnabled ? (float) mix.get("original") : 0f;
    }

    private float stemTarget(int index) {
        return stemEnabled[index] ? (float) mix.get("stem." + stemNames[index]) : 0f;
    }

    /**
     * Gains are set to their targets with no ramp; used only after a reposition.
     */
    private void primeGains() {
        for (int role = 0; role < ROLES; role++) laneGain[role] = laneTarget(role);
        originalGain = originalTarget();
        for (int i = 0; i < stemGain.length; i++) stemGain[i] = stemTarget(i);
    }

    /**
     * Pattern indexes are built and checked outside the lock, so a bad arrangement throws before
     * any state changes and the audio thread waits only for the swap.
     */
    void updateArrangement(List<JamArrangement.Lane> arrangementLanes,
                           Map<String, JamPrepared> preparedPatterns, int endTick) {
        Map<String, Content> nextContents = new HashMap<>();
        for (Map.Entry<String, JamPrepared> entry : preparedPatterns.entrySet()) {
            nextContents.put(entry.getKey(), new Content(entry.getValue()));
        }
        JamArrangement.Lane[] nextLanes = new JamArrangement.Lane[ROLES];
        for (JamArrangement.Lane lane : arrangementLanes) {
            if (nextLanes[lane.role().ordinal()] != null) {
                throw new IllegalArgumentException("Duplicate lane");
            }
            for (JamArrangement.LaneBlock block : lane.blocks()) {
                if (!nextContents.containsKey(block.patternId())) {
                    throw new IllegalArgumentException("Missing pattern " + block.patternId());
                }
            }
            nextLanes[lane.role().ordinal()] = lane;
        }
        synchronized (lock) {
            // Voices already sounding keep playing. Only future onsets come from the new
            // arrangement, and the rescan starts again from the tick at the current position.
            contents.clear();
            contents.putAll(nextContents);
            System.arraycopy(nextLanes, 0, lanes, 0, ROLES);
            for (int role = 0; role < ROLES; role++) {
                laneEnabled[role] = lanes[role] != null && lanes[role].enabled();
            }
            for (JamPrepared prepared : preparedPatterns.values()) {
                for (JamPrepared.Sound sound : prepared.sounds) {
                    if (sound.rotation != null) {
                        // New rotation keys start at zero, and existing keys keep their cursor.
                        roundRobin.putIfAbsent(sound.rotation.cursorKey, 0);
                    }
                }
            }
            this.endTick = endTick;
            nextTick = Math.max(0, (int) Math.ceil(musicalTick(position)));
            tickPrepared = false;
        }
    }

    void setLaneEnabled(JamArrangement.Role role, boolean enabled) {
        synchronized (lock) { laneEnabled[role.ordinal()] = enabled; }
    }

    void setMix(JamMixLevels values) {
        synchronized (lock) { mix = new JamMixLevels(values); }
    }

    void setOriginalEnabled(boolean enabled) {
        synchronized (lock) { originalEnabled = enabled; }
    }

    void selectStems(Set<String> ids) {
        synchronized (lock) {
            for (int i = 0; i < stemEnabled.length; i++) stemEnabled[i] = ids.contains(stemNames[i]);
        }
    }

    void seek(long sourceFrame) {
        synchronized (lock) { reposition(sourceFrame); }
    }

    /**
     * From here on no new onsets or recordings start; only voices already sounding finish.
     */
    void drain() {
        synchronized (lock) { draining = true; }
    }

    long queuedSourceFrame() {
        synchronized (lock) { return position; }
    }

    /**
     * With a draining mixer, playback ends when the last voice ends. An end tick waits for both
     * its grid frame and the last voice. In one-shot mode, playback ends once the first block of
     * every lane has played through. Otherwise it never ends.
     */
    boolean finishedAt(long sourceFrame) {
        synchronized (lock) {
            if (draining) return sourceFrame >= lastSoundEnd;
            if (endTick > 0) {
                return sourceFrame >= Math.max(musicalFrame(endTick), lastSoundEnd);
            }
            if (oneShot) {
                for (JamArrangement.Lane lane : lanes) {
                    if (lane == null || lane.blocks().isEmpty()) continue;
                    JamArrangement.LaneBlock block = lane.blocks().get(0);
                    Content content = contents.get(block.patternId());
                    if (content != null && sourceFrame < musicalFrame(block.startTick())
                            + content.prepared.playbackEndFrame(framesPerTick)) return false;
                }
                return true;
            }
            return false;
        }
    }

    Set<JamArrangement.Role> soundingAt(double tick) {
        Set<JamArrangement.Role> active = EnumSet.noneOf(JamArrangement.Role.class);
        // Truncates toward zero, so tick 3.9 counts as tick 3.
        int integerTick = (int) tick;
        synchronized (lock) {
            if (endTick > 0 && integerTick >= endTick) return active;
            for (int role = 0; role < ROLES; role++) {
                if (lanes[role] != null && laneEnabled[role]
                        && lanes[role].blockAt(integerTick) != null) {
                    active.add(lanes[role].role());
                }
            }
        }
        return active;
    }

    /**
     * Splits the request into CHUNK-sized pieces because the ramp and scratch arrays hold one
     * chunk; the whole length is always written and returned.
     */
    int render(float[] buffer, int offset, int length) {
        synchronized (lock) {
            int written = 0;
            while (written < length) {
                int count = Math.min(CHUNK, length - written);
                renderChunk(buffer, offset + written, count);
                written += count;
            }
            return length;
        }
    }

    /**
     * Points each lane's cursor at the bucket of sounds for `nextTick` in the pattern under that
     * tick. Lanes with no block, no content, or a one-shot block already past its content end get
     * an empty range.
     */
    private void prepareTick() {
        for (int role = 0; role < ROLES; role++) {
            tickCursor[role] = tickLimit[role] = 0;
            if (lanes[role] == null) continue;
            JamArrangement.LaneBlock block = lanes[role].blockAt(nextTick);
            if (block == null) continue;
            Content content = contents.get(block.patternId());
            if (content == null) continue;
            int length = content.prepared.lengthTicks;
            int contentEnd = content.prepared.contentEndTick >= 0
                    ? content.prepared.contentEndTick : length;
            // In one-shot mode a block plays its content once; ticks after `contentEndTick`, or
            // the pattern length if that is negative, stay silent.
            if (oneShot && nextTick - block.startTick() >= contentEnd) continue;
            int local = JamArrangement.localTick(nextTick, block, length);
            tickContent[role] = content;
            tickCursor[role] = content.firstSound[local];
            tickLimit[role] = content.firstSound[local + 1];
        }
        tickPrepared = true;
    }

    /**
     * Merges the lanes' sounds in onset order: each pass picks the lane whose next sound starts
     * earliest. When no lane has a sound left, it moves to the next tick, and it stops at the
     * chunk end or at `endTick`.
     */
    private void mixLanes(float[] buffer, int offset, long start, long end) {
        long rendered = start;
        // A tick whose grid frame is at or past the chunk end waits for a later chunk, and
        // `tickPrepared` keeps its cursors until then.
        while (!draining && musicalFrame(nextTick) < end) {
            if (endTick > 0 && nextTick >= endTick) break;
            if (!tickPrepared) prepareTick();
            int selectedLane = -1;
            long selectedFrame = Long.MAX_VALUE;
            for (int role = 0; role < ROLES; role++) {
                if (tickCursor[role] >= tickLimit[role]) continue;
                JamPrepared.Sound sound = tickContent[role].ordered[tickCursor[role]];
                long frame = gridOffsetFrames + JamPrepared.onsetFrame(
                        nextTick + sound.fractionalTick, framesPerTick, sound.scoreTiming);
                if (frame < selectedFrame) {
                    selectedFrame = frame;
                    selectedLane = role;
                }
            }
            if (selectedLane < 0) {
                nextTick++;
                tickPrepared = false;
                continue;
            }
            if (selectedFrame >= end) break;
            JamPrepared.Sound sound = tickContent[selectedLane].ordered[tickCursor[selectedLane]++];
            // The cursor has already moved, so a muted lane skips its sound without starting a
            // voice or turning its round-robin cursor.
            if (!laneEnabled[selectedLane]) continue;
            // When the voice table is full, it renders up to this onset first so voices ending
            // before it are freed. If the table is still full, the sound is dropped.
            if (activeCount == ACTIVE_LIMIT && selectedFrame > rendered) {
                mixVoices(buffer, offset, start, rendered, selectedFrame);
                rendered = selectedFrame;
            }
            if (activeCount == ACTIVE_LIMIT) continue;
            // A rotation sound picks its sample through the shared cursor table, which
            // `reposition` resets to zero.
            JamPrepared.Pcm pcm = sound.rotation == null
                    ? sound.pcm : sound.rotation.strike(roundRobin);
            if (add(pcm, selectedFrame, selectedLane, sound.level)) {
                lastSoundEnd = Math.max(lastSoundEnd, selectedFrame + pcm.length());
            }
        }
        // Renders the rest of the chunk, from the last partial render point to its end, with all
        // voices started above.
        mixVoices(buffer, offset, start, rendered, end);
    }

    private boolean add(JamPrepared.Pcm sample, long frame, int role, float level) {
        // Empty samples never become voices, so they do not move `lastSoundEnd`.
        if (sample.length() == 0 || activeCount == activeSamples.length) return false;
        activeSamples[activeCount] = sample;
        activeStart[activeCount] = frame;
        activeLane[activeCount] = role;
        activeLevel[activeCount] = level;
        activeCount++;
        return true;
    }

    /**
     * Moves at most one FADE_STEP per call toward the target without passing it, so going from 0
     * to 1 takes 3528 calls, one per frame.
     */
    private static float approach(float gain, float target) {
        if (gain < target) return Math.min(target, gain + FADE_STEP);
        if (gain > target) return Math.max(target, gain - FADE_STEP);
        return gain;
    }

    private void renderChunk(float[] output, int offset, int count) {
        long start = position;
        long end = start + count;
        Arrays.fill(output, offset, offset + count, 0f);
        // Lane ramps follow the mix level only; lane enabling is applied separately when onsets
        // and recordings are started.
        for (int role = 0; role < ROLES; role++) {
            float gain = laneGain[role], target = laneTarget(role);
            for (int i = 0; i < count; i++) {
                gain = approach(gain, target);
                laneRamp[role][i] = gain;
            }
            laneGain[role] = gain;
        }
        mixLanes(output, offset, start, end);
        mixRecordings(output, offset, start, end);
        float nextOriginal = originalTarget();
        // After the end tick's grid frame, everything except the lane sounds fades linearly to
        // silence over 3528 frames, for example to half at 1764 frames past it.
        long fadeStart = endTick > 0 ? musicalFrame(endTick) : -1L;
        float nextOriginalGain = originalGain;
        for (int i = 0; i < count; i++) {
            nextOriginalGain = approach(nextOriginalGain, nextOriginal);
            originalRamp[i] = nextOriginalGain;
            long frame = start + i;
            endRamp[i] = (fadeStart < 0 || frame < fadeStart) ? 1f
                    : Math.max(0f, 1f - FADE_STEP * (frame - fadeStart));
        }
        originalGain = nextOriginalGain;
        // The original is read at the same source frame as the grid, so it stays aligned with the
        // arrangement.
        if (original != null) {
            original.read(start, scratch, 0, count);
            for (int i = 0; i < count; i++) {
                output[offset + i] += scratch[i] * ORIGINAL_GAIN * originalRamp[i] * endRamp[i];
            }
        }
        for (int stem = 0; stem < stems.length; stem++) {
            // Each stem fades on its own gain and is also multiplied by the original's ramp, so
            // turning the original off fades the stems too.
            float target = stemTarget(stem), gain = stemGain[stem];
            stems[stem].read(start, scratch, 0, count);
            for (int i = 0; i < count; i++) {
                gain = approach(gain, target);
                float level = gain * endRamp[i];
                if (level > 0f) {
                    output[offset + i] += scratch[i] * ORIGINAL_GAIN * level * originalRamp[i];
                }
            }
            stemGain[stem] = gain;
        }
        // Soft-clips the summed chunk once at the end, after every source has been added.
        for (int i = 0; i < count; i++) output[offset + i] = protect(output[offset + i]);
        position = end;
    }

    /**
     * A recording plays in step with its block: its read offset is the chunk frame minus the
     * block's start frame, and it is cut at the block end or at `endTick`, whichever comes first.
     */
    private void mixRecordings(float[] output, int offset, long start, long end) {
        if (draining) return;
        for (int role = 0; role < ROLES; role++) {
            JamArrangement.Lane lane = lanes[role];
            // A muted lane's recording stops at once, because the lane ramp follows only the mix
            // level.
            if (lane == null || !laneEnabled[role]) continue;
            for (JamArrangement.LaneBlock block : lane.blocks()) {
                Content content = contents.get(block.patternId());
                if (content == null || content.prepared.recording == null) continue;
                long blockStart = musicalFrame(block.startTick());
                int blockEndTick = endTick > 0
                        ? Math.min(endTick, block.endTick()) : block.endTick();
                long blockEnd = musicalFrame(blockEndTick);
                long mixStart = Math.max(start, blockStart), mixEnd = Math.min(end, blockEnd);
                // Skips blocks that do not overlap this chunk. The overlap is never longer than a
                // chunk, so it fits `scratch`.
                if (mixEnd <= mixStart) continue;
                int count = (int) (mixEnd - mixStart);
                content.prepared.recording.read(mixStart - blockStart, scratch, 0, count);
                for (int i = 0; i < count; i++) {
                    int index = (int) (mixStart - start) + i;
                    output[offset + index] += scratch[i] * laneRamp[role][index];
                }
            }
        }
    }

    /**
     * Adds each voice's part inside [from, to), scaled by its level and its lane's ramp at the
     * frame's index within the chunk. Then it keeps, in order, only the voices that sound past
     * `to`.
     */
    private void mixVoices(float[] output, int offset, long start, long from, long to) {
        for (int voice = 0; voice < activeCount; voice++) {
            JamPrepared.Pcm sample = activeSamples[voice];
            long sampleStart = activeStart[voice];
            float[] ramp = laneRamp[activeLane[voice]];
            float gain = activeLevel[voice];
            long drawStart = Math.max(from, sampleStart);
            long drawEnd = Math.min(to, sampleStart + sample.length());
            for (long frame = drawStart; frame < drawEnd; frame++) {
                // `start` is the chunk's first frame, so the index stays inside this chunk's ramp
                // even when `from` lies mid-chunk.
                int index = (int) (frame - start);
                output[offset + index] += sample.at((int) (frame - sampleStart))
                        * gain * ramp[index];
            }
        }
        int writeIndex = 0;
        for (int voice = 0; voice < activeCount; voice++) {
            if (activeStart[voice] + activeSamples[voice].length() > to) {
                activeSamples[writeIndex] = activeSamples[voice];
                activeStart[writeIndex] = activeStart[voice];
                activeLane[writeIndex] = activeLane[voice];
                activeLevel[writeIndex] = activeLevel[voice];
                writeIndex++;
            }
        }
        for (int voice = writeIndex; voice < activeCount; voice++) activeSamples[voice] = null;
        activeCount = writeIndex;
    }

    /**
     * Pattern sounds bucketed by start tick: `ordered[firstSound[t]]` up to `firstSound[t + 1]`
     * are the sounds at tick t, sorted by fractional tick so onsets in a tick come out in time
     * order.
     */
    private static final class Content {
        final JamPrepared prepared;
        final int[] firstSound;
        final JamPrepared.Sound[] ordered;

        Content(JamPrepared prepared) {
            this.prepared = prepared;
            int length = prepared.lengthTicks;
            firstSound = new int[length + 1];
            for (JamPrepared.Sound sound : prepared.sounds) {
                // Counts each tick's sounds one slot later, so the prefix sum gives bucket starts.
                // For sounds at ticks 0, 0 and 2 in a 3-tick pattern, counts [0, 2, 0, 1] become
                // [0, 2, 2, 3]. Sounds outside the pattern are left out.
                if (sound.startTick >= 0 && sound.startTick < length) firstSound[sound.startTick + 1]++;
            }
            for (int i = 0; i < length; i++) firstSound[i + 1] += firstSound[i];
            ordered = new JamPrepared.Sound[firstSound[length]];
            int[] cursor = new int[length];
            for (JamPrepared.Sound sound : prepared.sounds) {
                if (sound.startTick >= 0 && sound.startTick < length) {
                    ordered[firstSound[sound.startTick] + cursor[sound.startTick]++] = sound;
                }
            }
            Comparator<JamPrepared.Sound> order = Comparator.comparingDouble(
                    value -> value.fractionalTick);
            for (int tick = 0; tick < length; tick++) {
                if (firstSound[tick + 1] - firstSound[tick] > 1) {
                    Arrays.sort(ordered, firstSound[tick], firstSound[tick + 1], order);
                }
            }
        }
    }
}
