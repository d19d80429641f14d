/*
 * Holds a transcribed melody as tick-based notes within a bar meter, together with tempo, key,
 * pickup and beat-phase data, and turns it into scale-degree form. `relativeNotes` runs each note
 * through `rebased` against the MIDI reference from `solfegeReference`. `validate` checks the
 * header fields first, then each note's bounds, then the content end, pickup and phase, and
 * finally that the notes do not overlap. It throws `Failure` carrying one of its fixed message
 * constants. `Grid` is a separate mutable holder for beat-tracking settings.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class VocalPattern {
    /**
     * Semitone offsets of major-scale degrees 1 to 7; `rebased` uses the array index plus one as
     * the degree.
     */
    static final int[] SCALE = {0, 2, 4, 5, 7, 9, 11};
    static final Meter FOUR_FOUR = new Meter(4, 4);
    static final Meter[] SUPPORTED = {
            new Meter(2, 4), new Meter(3, 4), FOUR_FOUR, new Meter(6, 8),
    };

    static final class Meter {
        final int numerator;
        final int denominator;

        Meter(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }

        /**
         * Uses 48 ticks per whole note, so a quarter note is 12 ticks. For example 4/4 gives 48,
         * 3/4 and 6/8 both give 36, and 2/4 gives 24; every supported meter divides evenly.
         */
        int barTicks() {
            return numerator * 48 / denominator;
        }

        String label() {
            return numerator + "/" + denominator;
        }

        /**
         * Value equality lets `supported` match a meter built elsewhere against the `SUPPORTED`
         * table.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Meter
                    && ((Meter) other).numerator == numerator
                    && ((Meter) other).denominator == denominator;
        }

        @Override
        public int hashCode() {
            return numerator * 31 + denominator;
        }
    }

    static final class Note {
        int startTick;
        int durationTicks;
        int midi;

        Note(int startTick, int durationTicks, int midi) {
            this.startTick = startTick;
            this.durationTicks = durationTicks;
            this.midi = midi;
        }

        int endTick() {
            return startTick + durationTicks;
        }
    }

    static final class Relative {
        final int startTick;
        final int durationTicks;
        final int degree;
        final int accidental;
        final int octave;

        Relative(int startTick, int durationTicks, int degree, int accidental, int octave) {
            this.startTick = startTick;
            this.durationTicks = durationTicks;
            this.degree = degree;
            this.accidental = accidental;
            this.octave = octave;
        }
    }

    static final class Failure extends Exception {
        static final String NO_VOICE =
                "这段录音暂时无法提取清晰的人声旋律，请靠近麦克风，连续清唱或哼唱一小段后重试。";
        static final String RANGE =
                "这段旋律超出乐器音域，请换一种乐器。";
        static final String EMPTY = "没有识别到旋律。";
        static final String UNCLEAR =
                "这段录音暂时无法提取连贯旋律，请靠近麦克风，连续清唱或哼唱一小段后重试。";
        static final String TOO_LONG =
                "清唱转简谱目前支持最长 3 分钟的录音，原录音已保留。";
        static final String COMPRESSED =
                "小节数太少，无法保留每次起音，请选择更长的小节数。";
        static final String INVALID = "乐句数据无效，请重新录制。";

        Failure(String message) {
            super(message);
        }
    }

    String title;
    String sourceKind = "vocal-relative";
    Meter meter = FOUR_FOUR;
    int loopTicks;
    int contentEndTick;
    int pickupTicks;
    final ArrayList<Note> notes = new ArrayList<>();
    double bpm = 96.0;
    boolean downbeatKnown;
    double beatPhaseSeconds;
    int sourceTonic;
    boolean sourceMinor;
    String conversionNotice;

    static boolean supported(Meter meter) {
        for (Meter candidate : SUPPORTED) if (candidate.equals(meter)) return true;
        return false;
    }

    /**
     * Puts the reference in the octave starting at MIDI 60. A minor key is shifted up 3 semitones
     * so that degree 1 is its relative major's tonic; for example, tonic 9 minor gives (9+3)%12 =
     * 0, which is 60.
     */
    int solfegeReference() {
        return 60 + (sourceTonic + (sourceMinor ? 3 : 0)) % 12;
    }

    // Snaps the pitch to the nearest major-scale degree above the reference;
    // the remaining semitone difference becomes the accidental.
    static Relative rebased(Note note, int reference) {
        // `floorDiv` and `floorMod` keep the pitch class in 0..11 for notes below the reference:
        // an offset of -1 gives octave -1 and pitch class 11.
        int offset = note.midi - reference;
        int octave = Math.floorDiv(offset, 12);
        int pitchClass = Math.floorMod(offset, 12);
        int degree = 0;
        // The strict `<` keeps the lower degree on a tie, so the accidental is only ever 0 or +1.
        // For example, pitch class 6 ties between 5 and 7 and becomes degree 4 with +1; pitch
        // class 1 becomes degree 1 with +1.
        for (int index = 1; index < SCALE.length; index++) {
            if (Math.abs(SCALE[index] - pitchClass) < Math.abs(SCALE[degree] - pitchClass)) {
                degree = index;
            }
        }
        return new Relative(
                note.startTick, note.durationTicks, degree + 1,
                pitchClass - SCALE[degree], octave
        );
    }

    List<Relative> relativeNotes() {
        ArrayList<Relative> result = new ArrayList<>();
        int reference = solfegeReference();
        for (Note note : notes) result.add(rebased(note, reference));
        return result;
    }

    /**
     * Rounds the content up to whole bars, with at least one bar. For example, in 4/4 a content
     * end of 50 gives 96, and 0 gives 48.
     */
    static int paddedLength(int contentEndTick, Meter meter) {
        int bar = meter.barTicks();
        return Math.max(bar, (contentEndTick + bar - 1) / bar * bar);
    }

    void validate() throws Failure {
        boolean nonFinite = Double.isNaN(beatPhaseSeconds)
                || Double.isInfinite(beatPhaseSeconds);
        // NaN needs its own test because comparisons with NaN are false; infinities fail the
        // 30..300 range check. This header check runs before the empty check, so an empty pattern
        // with bad fields reports INVALID, not EMPTY.
        if (!supported(meter)
                || loopTicks <= 0 || loopTicks > 1000000
                || loopTicks % meter.barTicks() != 0
                || Double.isNaN(bpm) || bpm < 30 || bpm > 300
                || sourceTonic < 0 || sourceTonic > 11
                || notes.size() > 10000) {
            throw new Failure(Failure.INVALID);
        }
        if (notes.isEmpty()) throw new Failure(Failure.EMPTY);
        int latestEnd = 0;
        for (Note note : notes) {
            if (note.midi < 0 || note.midi > 127
                    || note.startTick < 0 || note.startTick >= loopTicks
                    || note.durationTicks < 1 || note.durationTicks > loopTicks - note.startTick) {
                throw new Failure(Failure.INVALID);
            }
            latestEnd = Math.max(latestEnd, note.endTick());
        }
        // The content end must cover the latest note end, and the pickup must be shorter than one
        // bar.
        if (contentEndTick <= 0 || contentEndTick > loopTicks
                || contentEndTick < latestEnd
                || pickupTicks < 0 || pickupTicks >= meter.barTicks()
                || nonFinite) {
            throw new Failure(Failure.INVALID);
        }
        // Sorts a copy so the order of `notes` is left unchanged. A note ending exactly where the
        // next one starts is allowed; only a real overlap is rejected.
        ArrayList<Note> ordered = new ArrayList<>(notes);
        ordered.sort(Comparator.comparingInt(note -> note.startTick));
        for (int index = 1; index < ordered.size(); index++) {
            if (ordered.get(index - 1).endTick() > ordered.get(index).startTick) {
                throw new Failure(Failure.INVALID);
            }
        }
    }

    static String keyName(int tonic, boolean sharpContext) {
        String[] sharps = {
                "C", "C♯", "D", "E♭", "E", "F", "F♯", "G", "G♯", "A", "B♭", "B"
        };
        String[] flats = {
                "C", "D♭", "D", "E♭", "E", "F", "F♯", "G", "A♭", "A", "B♭", "B"
        };
        // `floorMod` lets out-of-range or negative tonics wrap, so -3 maps to index 9.
        return (sharpContext ? sharps : flats)[Math.floorMod(tonic, 12)];
    }

    /**
     * `quarterBpm` is boxed so it can be null; the activity passes a freshly constructed default
     * instance into conversion.
     */
    static final class Grid {
        Double quarterBpm;
        double[] beatTimesInRecording;
        boolean[] downbeatFlags;
        boolean followedBeat;
        double offsetSeconds;
        Meter meter = FOUR_FOUR;
    }
}
