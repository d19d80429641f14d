/*
 * Generates a metronome click track as 16-bit PCM at 44100 frames per second. render fills each
 * buffer sample by sample and calls trigger whenever the running frame reaches the next scheduled
 * beat. trigger reads the current Config, logs an Event and starts a Voice that plays a decoded
 * sample. Other threads can swap the Config through update and read the logged events under the
 * events lock. TapTempo separately turns tap timestamps into a BPM estimate.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MetroCore {
    public static final int RATE = 44100;

    public static final int[] METERS = {1, 2, 3, 4, 6};
    public static final String[] SOUNDS = {"经典", "木质", "响棒", "牛铃", "沙锤", "铃鼓"};
    public static final String[] SAMPLES = {
        "Click", "MetroClavesAccent", "Wood", "MetroWoodAccent",
        "MetroClaves", "MetroClavesAccent", "MetroCowbell", "MetroCowbellAccent",
        "MetroShaker", "MetroShakerAccent", "MetroTambourine", "MetroTambourineAccent"
    };

    public static float[] defaultLevels(int meter) {
        float[] values = new float[meter];
        for (int index = 0; index < values.length; index++) {
            // Beat 0, and beat 3 of a 6 meter, get full level and the rest get two thirds, so
            // meter 6 gives [1, .67, .67, 1, .67, .67].
            values[index] = index == 0 || meter == 6 && index == 3 ? 1f : .6666667f;
        }
        return values;
    }

    public static final class Config {
        public final int bpm, meter, sound;
        public final float volume;
        private final float[] levels;
        public final boolean training;
        public final int normalBars, silentBars;

        public Config(int bpm, int meter, int sound, float volume, float[] levels,
                      boolean training, int normalBars, int silentBars) {
            // Out-of-range values are clamped rather than rejected, and an unsupported meter falls
            // back to 4.
            this.bpm = Math.max(30, Math.min(300, bpm));
            this.meter = Arrays.stream(METERS).anyMatch(value -> value == meter) ? meter : 4;
            this.sound = Math.max(0, Math.min(SOUNDS.length - 1, sound));
            this.volume = Float.isFinite(volume) ? Math.max(0, Math.min(1, volume)) : .65f;
            // Levels of the wrong length are replaced by defaults, and any non-finite entry
            // becomes 1.
            this.levels = levels == null || levels.length != this.meter
                    ? defaultLevels(this.meter) : levels.clone();
            for (int index = 0; index < this.levels.length; index++)
                this.levels[index] = Float.isFinite(this.levels[index])
                    ? Math.max(0, Math.min(1, this.levels[index])) : 1f;
            this.training = training;
            this.normalBars = Math.max(1, Math.min(8, normalBars));
            this.silentBars = Math.max(1, Math.min(8, silentBars));
        }

        public float level(int beat){ return levels[beat]; }

        /**
         * Only a bar downbeat can be accented, and only when its level beats every other beat by
         * more than .001. With meter 1 there are no other beats, so the comparison is against 1
         * and never succeeds. With meter 4 and default levels, 1 > .667 + .001 gives an accent.
         */
        public boolean accent(int beat) {
            if (beat != 0 && !(meter == 6 && beat == 3)) return false;
            float maximum = -1f;
            for (int index = 0; index < meter; index++) {
                if (index != 0 && !(meter == 6 && index == 3)) {
                    maximum = Math.max(maximum, levels[index]);
                }
            }
            return levels[beat] > (maximum < 0 ? 1f : maximum) + .001f;
        }
    }

    public static final class Event {
        public final long frame, bar;
        public final int beat, bpm;

        public final double interval;
        public final boolean silent;
        Event(long frame, long bar, int beat, int bpm, double interval, boolean silent) {
            this.frame = frame;
            this.bar = bar;
            this.beat = beat;
            this.bpm = bpm;
            this.interval = interval;
            this.silent = silent;
        }
    }

    private static final class Voice {
        final float[] sample;
        final float gain;

        int offset;
        Voice(float[] sample, float gain) {
            this.sample = sample;
            this.gain = gain;
        }
    }

    private final float[][] samples;
    private final int meter;
    private final List<Voice> voices = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();

    /**
     * Volatile, so a Config set by update on another thread is seen at the render thread's next
     * trigger.
     */
    private volatile Config requested;
    private int activeBpm;
    private long frame, bar, nextFrame;
    private double barOrigin;
    private int nextBeat;

    public MetroCore(Config config, float[][] decodedSamples) {
        requested = config;
        meter = config.meter;
        activeBpm = config.bpm;
        samples = decodedSamples;
    }

    public void update(Config config) {
        // Meter is fixed at construction because beat counting and level arrays are sized by it.
        if (config.meter != meter) throw new IllegalArgumentException("Stop before changing meter");
        requested = config;
    }

    private void trigger() {
        Config config = requested;
        // A new BPM takes effect only at a bar start, so beats within one bar stay evenly spaced.
        if (nextBeat == 0) activeBpm = config.bpm;
        // Frames per beat: 120 BPM gives 22050, and meter 6 halves this to 11025.
        double interval = RATE * 60.0 / activeBpm * (meter == 6 ? .5 : 1);
        // With 2 normal and 1 silent bars, bars 0 and 1 sound, bar 2 is muted, and the cycle
        // repeats.
        long cycle = bar % (config.normalBars + config.silentBars);
        boolean silent = config.training && cycle >= config.normalBars;
        Event event = new Event(frame, bar, nextBeat, activeBpm, interval, silent);
        synchronized (events) {
            events.add(event);
            if (events.size() > 128) events.remove(0);
        }
        float gain = silent ? 0 : config.volume * config.level(nextBeat);
        if (gain > 0) {
            // The sample index is sound*2 plus 1 when accented, so decodedSamples needs a plain
            // and an accented array for each sound.
            voices.add(new Voice(samples[config.sound * 2 + (config.accent(nextBeat) ? 1 : 0)], gain));
        }
        nextBeat++;
        if (nextBeat == meter) {
            // The bar origin is kept as a double and each beat is rounded from it, so rounding
            // errors do not pile up.
            barOrigin += meter * interval;
            bar++;
            nextBeat = 0;
        }
        nextFrame = Math.round(barOrigin + nextBeat * interval);
    }

    public void render(short[] output) {
        for (int index = 0; index < output.length; index++) {
            if (frame >= nextFrame) trigger();
            double mixed = 0;

            // Walking backwards lets finished voices be removed without skipping the next one.
            for (int voiceIndex = voices.size() - 1; voiceIndex >= 0; voiceIndex--) {
                Voice voice = voices.get(voiceIndex);
                mixed += voice.sample[voice.offset++] * voice.gain;
                if (voice.offset == voice.sample.length) voices.remove(voiceIndex);
            }
            double positive = Math.abs(mixed);
            // Above .85, the excess is squeezed toward 1: a mix of 1.2 becomes about .985 instead
            // of clipping.
            if (positive > .85) {
                mixed = Math.signum(mixed) * (.85 + .15 * (1 - Math.exp(-(positive - .85) / .15)));
            }
            output[index] = (short) Math.round(mixed * Short.MAX_VALUE);
            frame++;
        }
    }

    /**
     * Returns the newest logged event at or before the frame, or null if every retained event is
     * later.
     */
    public Event eventAt(long playbackFrame) {
        synchronized (events) {
            for (int index = events.size() - 1; index >= 0; index--) {
                if (events.get(index).frame <= playbackFrame) return events.get(index);
            }
        }
        return null;
    }

    public List<Event> recentEvents(){
        // Copies under the lock so callers can iterate while render keeps adding events.
        synchronized (events) { return new ArrayList<>(events); }
    }

    public static final class TapTempo {
        private double last = -1;
        private final List<Double> intervals = new ArrayList<>();

        /**
         * Taps outside .2–2 s apart reset the history. Otherwise it keeps up to six intervals and
         * returns 60 divided by their median, but only when the median absolute deviation is under
         * 20% of it. Intervals .5 and .52 give median .51, spread about .02, result 118. Any other
         * case returns 0.
         */
        public int tap(double seconds) {
            double previous = last;
            double interval = seconds - previous;
            last = seconds;
            if (!Double.isFinite(seconds)) {
                last = -1;
                intervals.clear();
                return 0;
            }
            if (previous < 0) return 0;
            if (interval < .2 || interval > 2) {
                intervals.clear();
                return 0;
            }
            intervals.add(interval);
            if (intervals.size() > 6) intervals.remove(0);
            if (intervals.size() < 2) return 0;
            double[] values = intervals.stream().mapToDouble(Double::doubleValue)
                    .sorted().toArray();
            double typical = values.length % 2 == 0
                    ? (values[values.length / 2 - 1] + values[values.length / 2]) / 2
                    : values[values.length / 2];
            double spread = Arrays.stream(values).map(value -> Math.abs(value - typical))
                    .sorted().toArray()[values.length / 2] / typical;
            return spread < .2 ? (int) Math.round(60 / typical) : 0;
        }
    }
}
