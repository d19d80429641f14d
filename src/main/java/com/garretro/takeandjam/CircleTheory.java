/*
 * Music-theory helpers built on a circle-of-fifths key model: a Key, clamped to seven flats
 * through seven sharps in major or minor, spells scale notes, stacks diatonic or blues chords and
 * transposes, and Progression turns digit strings into chord sequences labelled by name and Roman
 * numeral. Further helpers map timeline positions to chord indexes and build scale runs fitted to
 * a register. Chords become playable pitches through voicing: instruments 0 and 3 get fixed MIDI
 * layouts, while fretted tunings get fret arrays, taken from curated open and movable shapes or
 * from bounded searches filtered by chord tones, hand span and finger count. A fret array has one
 * entry per string in TUNINGS order, with -1 for a muted string. All shared data is constant
 * tables, so each method depends only on its arguments.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

public final class CircleTheory {
    /**
     * Tonic spellings indexed by fifths + 7, so index 0 is seven flats and index 14 seven sharps;
     * MINOR holds the relative minor at each index, e.g. index 7 gives C and A.
     */
    static final String[] MAJOR = {"C♭", "G♭", "D♭", "A♭", "E♭", "B♭", "F", "C", "G", "D", "A", "E", "B", "F♯", "C♯"};
    static final String[] MINOR = {"A♭", "E♭", "B♭", "F", "C", "G", "D", "A", "E", "B", "F♯", "C♯", "G♯", "D♯", "A♯"};
    static final String[] INSTRUMENTS = {"钢琴", "吉他", "尤克里里", "竖琴"};
    /**
     * Open-string MIDI pitches per string: row 0 is the six-string tuning used by all guitar
     * checks, row 1 the four-string tuning chosen for instrument 2; string index 0 is the first
     * entry, which in row 1 is not the lowest pitch.
     */
    static final int[][] TUNINGS = {{40, 45, 50, 55, 59, 64}, {67, 60, 64, 69}};
    /**
     * Semitone offsets of the seven degrees from the tonic; MAJOR_STEPS also serves as the natural
     * pitch class of each letter C through B in note().
     */
    static final int[] MAJOR_STEPS = {0, 2, 4, 5, 7, 9, 11};
    static final int[] MINOR_STEPS = {0, 2, 3, 5, 7, 8, 10};

    public static final class Key {
        /**
         * Signed count of sharps (positive) or flats (negative), clamped to -7..7 by the
         * constructor so tonic() can index the name tables.
         */
        final int fifths;
        final boolean minor;

        Key(int fifths, boolean minor) {
            this.fifths = Math.max(-7, Math.min(7, fifths));
            this.minor = minor;
        }

        /**
         * Each fifth adds 7 semitones and a minor key sits 9 semitones above its relative major;
         * fifths 1 gives 7 (G), fifths 0 minor gives 9 (A), fifths -3 minor gives mod(-21 + 9) = 0
         * (C).
         */
        int pc() {
            return mod(fifths * 7 + (minor ? 9 : 0));
        }

        String tonic() {
            return (minor ? MINOR : MAJOR)[fifths + 7];
        }

        String title() {
            return tonic() + (minor ? " 小调" : " 大调");
        }

        int[] steps() {
            return minor ? MINOR_STEPS : MAJOR_STEPS;
        }

        /**
         * Steps the tonic's letter by the degree, then adds the sharps or flats needed to move
         * that letter's natural pitch to the scale pitch; the +6/-6 keeps the shift in -6..5. In D
         * major, degree 2 lands on F (natural 5) while the scale pitch is 2 + 4 = 6, so a shift of
         * 1 gives F♯.
         */
        String note(int degree) {
            int letter = Math.floorMod("CDEFGAB".indexOf(tonic().charAt(0)) + degree, 7);
            int natural = MAJOR_STEPS[letter];
            int shift = Math.floorMod(pc() + steps()[Math.floorMod(degree, 7)] - natural + 6, 12) - 6;
            return "CDEFGAB".charAt(letter) + (shift < 0 ? String.join("", Collections.nCopies(-shift, "♭"))
                    : String.join("", Collections.nCopies(shift, "♯")));
        }

        /**
         * Each 7 degrees add an octave and negative degrees go down; the tonic itself lies in
         * 60..71 depending on pc(). In G major, degree 9 gives 7 + 60 + 12 + 4 = 83.
         */
        int midi(int degree) {
            return pc() + 60 + Math.floorDiv(degree, 7) * 12 + steps()[Math.floorMod(degree, 7)];
        }

        /**
         * Stacks thirds by taking every second scale degree from the chord's degree, adding 12
         * whenever the index wraps past the seventh degree, then subtracting the root so intervals
         * start at 0. For V in a major key the indexes 4, 6, 8, 10 give 0, 4, 7, 10. A blues chord
         * ignores the stack and becomes a four-note shape with a minor third in minor keys; its
         * root name still comes from note().
         */
        Chord chord(int degree, boolean seventh, boolean blues) {
            int fixedDegree = Math.floorMod(degree, 7);
            int root = steps()[fixedDegree];
            int[] ivs = new int[blues || seventh ? 4 : 3];
            for (int i = 0; i < ivs.length; i++) {
                int k = fixedDegree + i * 2;
                ivs[i] = steps()[k % 7] + k / 7 * 12 - root;
            }
            return new Chord(mod(pc() + root), note(fixedDegree), blues ? new int[]{0, minor ? 3 : 4, 7, 10} : ivs, fixedDegree);
        }

        /**
         * Picks the same-mode key whose tonic lies the given semitones away, preferring fewer
         * accidentals; on a tie the flat side wins because it is checked first, so a target of 6
         * in major gives fifths -6 (G♭) rather than 6. Fifths -7..7 cover all twelve pitch
         * classes, so a match is always found.
         */
        Key transpose(int semitones) {
            int target = mod(pc() + semitones);
            Key best = this;
            for (int f = -7; f <= 7; f++) {
                Key candidate = new Key(f, minor);
                if (candidate.pc() == target && (best.pc() != target || Math.abs(f) < Math.abs(best.fifths))) {
                    best = candidate;
                }
            }
            return best;
        }

        String signature() {
            return fifths == 0 ? "无升降号" : Math.abs(fifths) + (fifths > 0 ? " 个升号" : " 个降号");
        }
    }

    public static final class Progression {
        final String name;
        final boolean blues;
        final int[] degrees;

        /**
         * Each character is read as a 1-based degree, so "251" becomes 1, 4, 0.
         */
        Progression(String name, String degrees, boolean blues) {
            this.name = name;
            this.blues = blues;
            this.degrees = degrees.chars().map(c -> c - '1').toArray();
        }

        /**
         * Builds three lines: the name with the digit string, the Roman numerals, then the chord
         * names, chords joined by an en dash. Every chord uses the progression's blues flag, so a
         * blues progression shows four-note chords whatever seventh is.
         */
        String label(Key key, boolean seventh) {
            StringJoiner names = new StringJoiner("–"), romans = new StringJoiner("–");
            StringBuilder numbers = new StringBuilder();
            for (int degree : degrees) {
                Chord chord = key.chord(degree, seventh, blues);
                names.add(chord.name());
                romans.add(chord.roman());
                numbers.append(degree + 1);
            }
            return name + "  " + numbers + "\n" + romans + "\n" + names;
        }
    }

    public static final class Chord {
        /**
         * Root pitch class 0..11; intervals are semitones above it starting at 0, with the third
         * at index 1, the fifth at index 2 and any seventh at index 3, positions that suffix() and
         * roman() rely on.
         */
        final int pc;
        final String root;
        final int[] intervals;
        /**
         * Scale degree 0..6, read by roman() to pick the numeral.
         */
        final int degree;

        Chord(int pc, String root, int[] intervals, int degree) {
            this.pc = pc;
            this.root = root;
            this.intervals = intervals;
            this.degree = degree;
        }

        /**
         * Quality is read from fixed positions: a 3 at index 1 means minor, a 6 at index 2 means
         * diminished, and an 11 at index 3 separates maj7 from a plain 7.
         */
        String suffix() {
            boolean minor = intervals[1] == 3, diminished = intervals[2] == 6;
            if (intervals.length == 3) return diminished ? "°" : (minor ? "m" : "");
            return diminished ? "m7♭5" : minor ? "m7" : intervals[3] == 11 ? "maj7" : "7";
        }

        String name() {
            return root + suffix();
        }

        /**
         * Lower-case for a minor third, then a half-diminished, diminished, maj7 or 7 mark; degree
         * 6 with intervals 0, 3, 6, 10 gives viiø7.
         */
        String roman() {
            String[] romans = {"I", "II", "III", "IV", "V", "VI", "VII"};
            String numeral = romans[degree];
            if (intervals[1] == 3) numeral = numeral.toLowerCase(Locale.ROOT);
            return numeral + (intervals[2] == 6 ? (intervals.length == 4 ? "ø7" : "°")
                    : (intervals.length == 4 ? (intervals[3] == 11 ? "maj7" : "7") : ""));
        }

        /**
         * Tests pitch-class membership, so any octave of a chord tone matches.
         */
        boolean contains(int midi) {
            for (int interval : intervals) if (mod(midi - pc) == interval) return true;
            return false;
        }
    }

    /**
     * Replaces a leading letter and its accidentals with the key's spelling of the degree and
     * keeps the rest, so "F♯m7" for degree 1 of C major becomes "Dm7"; a label with no leading
     * letter just gets the note prefixed.
     */
    static String transposeChordLabel(String label, Key key, int degree) {
        return label.isEmpty() ? "" : key.note(degree) + label.replaceFirst("^[A-G][♯♭]*", "");
    }

    /**
     * Pitch class 0..11 for any int, including negatives, where % would give a negative result.
     */
    static int mod(int value) {
        return Math.floorMod(value, 12);
    }

    /**
     * Names and digit strings are paired by index, so the two arrays of each mode must keep the
     * same length and order.
     */
    static List<Progression> progressions(boolean minor) {
        String[] names = minor
                ? new String[]{
                "小调流行进行", "小调万能进行", "小调卡农进行", "安达卢西亚进行",
                "史诗进行", "电影感进行", "伤感进行", "回响进行",
                "小调三和弦", "小调民谣进行", "小调二五一", "小调十二小节布鲁斯"}
                : new String[]{
                "万能进行", "卡农进行", "流行金曲进行", "50 年代进行",
                "王道进行", "悲情进行", "爵士回转", "二五一",
                "民谣三和弦", "温暖进行", "叙事进行", "下行进行", "十二小节布鲁斯"};
        String[] degrees = minor
                ? new String[]{
                "1637", "4536251", "15634145", "1765",
                "1671", "1376", "1473", "1767",
                "1451", "1415", "251", "111144115415"}
                : new String[]{
                "4536251", "15634145", "1564", "1645",
                "4536", "6415", "1625", "251",
                "145", "1465", "6451", "4321", "111144115415"};
        ArrayList<Progression> result = new ArrayList<>();
        // The last progression of each list is the twelve-bar blues.
        for (int i = 0; i < names.length; i++) result.add(new Progression(names[i], degrees[i], i == names.length - 1));
        return result;
    }

    /**
     * When the progression fits within per chords, each chord lasts chordSixteenths and the
     * sequence loops; longer progressions are squeezed into per * chordSixteenths sixteenths and
     * clamp at the last chord. With count 12, per 4 and 16 sixteenths per chord, position 32 gives
     * 32 * 12 / 64 = 6. Any non-positive size gives 0.
     */
    static int chordIndex(int sixteenth, int count, int per, int chordSixteenths) {
        return count <= 0 || per <= 0 || chordSixteenths <= 0 ? 0
                : count <= per ? sixteenth / chordSixteenths % count
                : Math.min(count - 1, sixteenth * count / (per * chordSixteenths));
    }

    /**
     * Builds a run of MIDI notes from pairs of each degree and the degree span above it, closing
     * on a tonic; direction 0 plays up only, 1 down only, any other value up then down. positions
     * - 1 sets the span, clamped to 1..7, so positions 3 plays in thirds.
     */
    static int[] scale(Key key, int positions, int direction, int register) {
        int span = Math.max(1, Math.min(7, positions - 1));
        ArrayList<Integer> degrees = new ArrayList<>(), result = new ArrayList<>();
        int offset = 0;
        for (int index = 0; index < 7; index++) {
            degrees.add(index);
            degrees.add(index + span);
        }
        // Rounds the last degree to the nearest multiple of 7 so the run ends on a tonic: with
        // span 2 the last pair ends on 8, which rounds to 7.
        degrees.add((int) Math.round(degrees.get(degrees.size() - 1) / 7.0) * 7);
        if (direction != 1) result.addAll(degrees);
        if (direction != 0) {
            // Descending alone starts from the octave tonic at degree 7; after an ascent it starts
            // where the ascent ended, which is 14 for span 7.
            int last = direction == 1 ? 7 : degrees.get(degrees.size() - 1);
            for (int index = 0; index < 7; index++) {
                result.add(last - index);
                result.add(last - index - span);
            }
            result.add((int) Math.round(result.get(result.size() - 1) / 7.0) * 7);
        }
        ArrayList<Integer> notes = new ArrayList<>();
        for (int degree : result) {
            int midi = key.midi(degree);
            // Drops a note equal to the one before it, such as the doubled degree where span-1
            // pairs meet (0, 1, 1, 2 ...).
            if (notes.isEmpty() || notes.get(notes.size() - 1) != midi) notes.add(midi);
        }
        int low = Collections.min(notes), high = Collections.max(notes);
        // Register 1 allows MIDI 40..88, 2 allows 48..96, anything else 24..108; the whole run
        // moves by the first offset that fits, in the order 0, -12, 12, -24, 24, and stays
        // unshifted if none does.
        int minimum = register == 1 ? 40 : register == 2 ? 48 : 24;
        int maximum = register == 1 ? 88 : register == 2 ? 96 : 108;
        for (int candidate : new int[]{0, -12, 12, -24, 24}) {
            if (low + candidate >= minimum && high + candidate <= maximum) {
                offset = candidate;
                break;
            }
        }
        int shift = offset;
        return notes.stream().mapToInt(note -> note + shift).toArray();
    }

    /**
     * Returns MIDI pitches with -1 for an empty slot. Instrument 0 gives eight slots: root, fifth
     * and seventh-or-octave from pc + 36, then root, third, fifth, seventh and octave near middle
     * C. Instrument 3 gives seven slots with middle voices from pc + 48 and a root at pc + 60.
     * Other instruments turn a fret array into one pitch per string.
     */
    static int[] voicing(Chord chord, int instrument, int[] fingering) {
        int root = chord.pc, base = root + 36, fifth = chord.intervals[2], seventh = chord.intervals.length == 4 ? chord.intervals[3] : -1, third = chord.intervals[1];
        if (instrument == 0) {
            // Folds roots above 66 down an octave, keeping the upper root in 55..66, so a B chord
            // (pc 11) sits at 59 rather than 71.
            int upperRoot = chord.pc + 60; if (upperRoot > 66) upperRoot -= 12;
            return new int[]{base, base + fifth, base + (seventh >= 0 ? seventh : 12), upperRoot, upperRoot + third,
                    upperRoot + fifth, seventh >= 0 ? upperRoot + seventh : -1, upperRoot + 12};
        }
        if (instrument == 3) {
            int lower = chord.pc + 48, upper = chord.pc + 60;
            return new int[]{base, base + fifth, base + (seventh >= 0 ? seventh : 12), lower + third, lower + fifth,
                    upper, seventh >= 0 ? lower + seventh : -1};
        }
        int[] tuning = TUNINGS[instrument == 2 ? 1 : 0], frets = fingering;
        // With no fingering given, the best-ranked candidate from fingerings() is used.
        if (frets == null) {
            List<int[]> candidates = fingerings(chord, instrument);
            if (!candidates.isEmpty()) {
                frets = candidates.get(0);
            } else {
                // Fall back to the lowest chord tone on each string.
                frets = new int[tuning.length];
                for (int string = 0; string < tuning.length; string++) {
                    // A string with no chord tone in frets 0..11 keeps fret 0, since the new array
                    // starts zeroed.
                    for (int fret = 0; fret < 12; fret++) {
                        if (chord.contains(tuning[string] + fret)) {
                            frets[string] = fret;
                            break;
                        }
                    }
                }
            }
        }
        // Index 0 repeats the first sounding string in tuning order, and string s lands at index
        // tuning.length - s, so on six strings the first string fills index 6 and the last fills
        // index 1.
        int[] result = new int[tuning.length + 1];
        Arrays.fill(result, -1);
        for (int string = 0; string < tuning.length; string++) {
            if (frets[string] >= 0) {
                result[tuning.length - string] = tuning[string] + frets[string];
                if (result[0] < 0) result[0] = result[tuning.length - string];
            }
        }
        return result;
    }

    /**
     * Instrument 1 uses the curated guitar shapes; every other number goes through the generic
     * search, whose tuning is the four-string row for 2 and the six-string row otherwise.
     */
    static List<int[]> fingerings(Chord chord, int instrument) {
        if (instrument == 1) return practicalGuitarFingerings(chord);
        return searchedLegacy(chord, instrument);
    }

    /**
     * Collects chord-tone fingerings over base positions 0..12, starting no new base once 96 exist
     * and capped at 128 inside search, then keeps the 12 cheapest by fingeringCost.
     */
    private static List<int[]> searchedLegacy(Chord chord, int instrument) {
        int[] tuning = TUNINGS[instrument == 2 ? 1 : 0];
        ArrayList<int[]> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int base = 0; base <= 12 && result.size() < 96; base++)
            search(chord, tuning, base, 0, new int[tuning.length], result, seen);
        result.sort(Comparator.comparingInt(CircleTheory::fingeringCost));
        return result.size() > 12 ? new ArrayList<>(result.subList(0, 12)) : result;
    }

    /**
     * For a seventh chord whose best curated shape lacks a bass root with the seventh on a top
     * string, shapes among the first 24 that have that layout move ahead: those whose highest fret
     * is within 3 of the first shape's come first, then lower positions, more sounding strings and
     * curated order. The rest follow in curated order; at most 12 are returned.
     */
    private static List<int[]> practicalGuitarFingerings(Chord chord) {
        List<int[]> curated = curatedGuitarFingerings(chord);
        if (chord.intervals.length > 3 && !curated.isEmpty() && !hasTrebleSeventh(curated.get(0), chord)) {
            ArrayList<int[]> limited = new ArrayList<>(curated.subList(0, Math.min(24, curated.size())));
            // Keyed by array identity, since int[] has no value-based equals, to recover each
            // shape's curated position as the last tie-breaker.
            IdentityHashMap<int[], Integer> sourceOrder = new IdentityHashMap<>();
            for (int index = 0; index < limited.size(); index++) sourceOrder.put(limited.get(index), index);
            ArrayList<int[]> preferred = new ArrayList<>(), fallback = new ArrayList<>();
            for (int[] fingering : limited) (hasTrebleSeventh(fingering, chord) ? preferred : fallback).add(fingering);
            int reference = maxFret(limited.get(0));
            preferred.sort(Comparator
                    .comparingInt((int[] fingering) -> Math.abs(maxFret(fingering) - reference) <= 3 ? 0 : 1)
                    .thenComparingInt(CircleTheory::maxFret)
                    .thenComparingInt(fingering -> -soundingStringCount(fingering))
                    .thenComparingInt(sourceOrder::get));
            preferred.addAll(fallback);
            return new ArrayList<>(preferred.subList(0, Math.min(12, preferred.size())));
        }
        return new ArrayList<>(curated.subList(0, Math.min(12, curated.size())));
    }

    /**
     * Open shapes matching both root and quality come first in table order; each movable shape of
     * the quality is shifted by the semitone distance from its own root, and the survivors are
     * sorted by compareFingerings. A shape already accepted into either list is not added again.
     * If nothing survives, searchedGuitar supplies the list.
     */
    private static List<int[]> curatedGuitarFingerings(Chord chord) {
        String quality = quality(chord);
        ArrayList<int[]> open = new ArrayList<>(), movable = new ArrayList<>();
        for (GuitarForm form : GUITAR_OPEN)
            if (form.root == chord.pc && form.quality.equals(quality))
                addAccepted(form.frets, chord, open, movable, open);
        for (GuitarForm form : GUITAR_MOVABLE) {
            if (!form.quality.equals(quality)) continue;
            // For F (pc 5) the E-shape major form moves up 1, giving 1, 3, 3, 2, 1, 1.
            int shift = mod(chord.pc - form.root);
            int lowest = Integer.MAX_VALUE;
            for (int fret : form.frets) if (fret >= 0) lowest = Math.min(lowest, fret);
            if (lowest + shift >= 12) shift -= 12;
            int[] shifted = form.frets.clone();
            for (int string = 0; string < shifted.length; string++)
                if (shifted[string] >= 0) shifted[string] += shift;
            addAccepted(shifted, chord, open, movable, movable);
        }
        movable.sort(CircleTheory::compareFingerings);
        open.addAll(movable);
        return open.isEmpty() ? searchedGuitar(chord) : open;
    }

    /**
     * Stores a clone, so a later change to a listed array does not touch the shared form tables.
     */
    private static void addAccepted(int[] frets, Chord chord,
                                    List<int[]> preferred, List<int[]> fallback, List<int[]> target) {
        if (acceptedGuitarFingering(frets, chord) && !containsFingering(preferred, frets)
                && !containsFingering(fallback, frets)) target.add(frets.clone());
    }

    /**
     * A shape passes when its highest fret is at most 14, fingerCount is at most 4, fretted notes
     * span at most 3 frets (open and muted strings ignored) and its sounding pitch classes equal
     * the chord's exactly, none missing or extra.
     */
    private static boolean acceptedGuitarFingering(int[] frets, Chord chord) {
        int lowest = Integer.MAX_VALUE, highest = 0;
        for (int fret : frets) {
            if (fret > 0) { lowest = Math.min(lowest, fret); highest = Math.max(highest, fret); }
        }
        return maxFret(frets) <= 14 && fingerCount(frets) <= 4 && highest - lowest <= 3
                && hasExactChordTones(frets, chord);
    }

    /**
     * Compares pitch-class sets, so doubled notes are allowed; it always reads the six-string
     * tuning.
     */
    private static boolean hasExactChordTones(int[] frets, Chord chord) {
        boolean[] expected = new boolean[12], actual = new boolean[12];
        for (int interval : chord.intervals) expected[mod(chord.pc + interval)] = true;
        for (int string = 0; string < frets.length; string++)
            if (frets[string] >= 0) actual[mod(TUNINGS[0][string] + frets[string])] = true;
        return Arrays.equals(expected, actual);
    }

    private static boolean containsFingering(List<int[]> fingerings, int[] candidate) {
        for (int[] fingering : fingerings) if (Arrays.equals(fingering, candidate)) return true;
        return false;
    }

    /**
     * Maps an interval set to the quality names used in the form tables, falling back to the
     * display suffix for other sets.
     */
    private static String quality(Chord chord) {
        if (Arrays.equals(chord.intervals, new int[]{0, 4, 7})) return "";
        if (Arrays.equals(chord.intervals, new int[]{0, 3, 7})) return "m";
        if (Arrays.equals(chord.intervals, new int[]{0, 3, 6})) return "dim";
        if (Arrays.equals(chord.intervals, new int[]{0, 4, 8})) return "aug";
        if (Arrays.equals(chord.intervals, new int[]{0, 4, 7, 10})) return "7";
        if (Arrays.equals(chord.intervals, new int[]{0, 4, 7, 11})) return "maj7";
        if (Arrays.equals(chord.intervals, new int[]{0, 3, 7, 10})) return "m7";
        if (Arrays.equals(chord.intervals, new int[]{0, 3, 6, 10})) return "m7b5";
        if (Arrays.equals(chord.intervals, new int[]{0, 2, 7})) return "sus2";
        if (Arrays.equals(chord.intervals, new int[]{0, 5, 7})) return "sus4";
        if (Arrays.equals(chord.intervals, new int[]{0, 4, 7, 9})) return "6";
        if (Arrays.equals(chord.intervals, new int[]{0, 3, 7, 9})) return "m6";
        return chord.suffix();
    }

    /**
     * For each distinct fretted value it counts runs of strings at that fret, where a run
     * continues across higher frets and ends at any lower, open or muted string, so one barre
     * counts once. For 1, 3, 3, 2, 1, 1 frets 1, 2 and 3 each form one run, giving 3.
     */
    static int fingerCount(int[] frets) {
        Set<Integer> positive = new HashSet<>();
        for (int fret : frets) if (fret > 0) positive.add(fret);
        int total = 0;
        for (int fret : positive) {
            boolean inBarre = false; int width = 0;
            for (int value : frets) {
                if (value < fret) {
                    inBarre = false;
                } else if (value == fret && !inBarre) {
                    width++;
                    inBarre = true;
                }
            }
            total += width;
        }
        return total;
    }

    /**
     * Orders by highest fret, then finger count, then frets string by string; a must not be longer
     * than b.
     */
    private static int compareFingerings(int[] a, int[] b) {
        int value = Integer.compare(maxFret(a), maxFret(b));
        if (value == 0) value = Integer.compare(fingerCount(a), fingerCount(b));
        if (value == 0) for (int index = 0; index < a.length; index++)
            if ((value = Integer.compare(a[index], b[index])) != 0) break;
        return value;
    }

    private static int maxFret(int[] frets) {
        int result = -1;
        for (int fret : frets) result = Math.max(result, fret);
        return result;
    }

    private static int soundingStringCount(int[] frets) {
        int result = 0;
        for (int fret : frets) if (fret >= 0) result++;
        return result;
    }

    /**
     * True only when the first sounding string in tuning order plays the root and one of the last
     * three strings plays the seventh; it reads intervals[3], so callers pass four-note chords
     * only.
     */
    private static boolean hasTrebleSeventh(int[] frets, Chord chord) {
        int seventh = mod(chord.pc + chord.intervals[3]), bass = -1;
        for (int string = 0; string < frets.length; string++)
            if (frets[string] >= 0) { bass = mod(TUNINGS[0][string] + frets[string]); break; }
        if (bass != chord.pc) return false;
        for (int string = frets.length - 3; string < frets.length; string++)
            if (frets[string] >= 0 && mod(TUNINGS[0][string] + frets[string]) == seventh) return true;
        return false;
    }

    /**
     * Tries four-fret windows starting at 1..9 (capped at 12), letting each string be muted, open,
     * or a chord tone inside the window, and sorts everything found with compareFingerings.
     */
    private static List<int[]> searchedGuitar(Chord chord) {
        ArrayList<int[]> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int start = 1; start <= 9; start++) {
            int[][] options = new int[TUNINGS[0].length][];
            for (int string = 0; string < options.length; string++) {
                ArrayList<Integer> choices = new ArrayList<>();
                choices.add(-1);
                if (chord.contains(TUNINGS[0][string])) choices.add(0);
                for (int fret = start; fret <= Math.min(12, start + 3); fret++)
                    if (chord.contains(TUNINGS[0][string] + fret)) choices.add(fret);
                options[string] = choices.stream().mapToInt(Integer::intValue).toArray();
            }
            searchGuitar(chord, options, 0, new int[TUNINGS[0].length], result, seen);
        }
        result.sort(CircleTheory::compareFingerings);
        return result;
    }

    private static void searchGuitar(Chord chord, int[][] options, int string, int[] frets,
                                     List<int[]> result, Set<String> seen) {
        if (string < frets.length) {
            for (int fret : options[string]) {
                frets[string] = fret; searchGuitar(chord, options, string + 1, frets, result, seen);
            }
            return;
        }
        // Sounding strings must form one unbroken block at least max(3, chord size) long, number
        // at least 4, need at most 4 fingers, hold exactly the chord's pitch classes and put the
        // root in the bass.
        int first = -1, last = -1;
        for (int index = 0; index < frets.length; index++) {
            if (frets[index] >= 0) { if (first < 0) first = index; last = index; }
        }
        if (first < 0 || last - first + 1 < Math.max(3, chord.intervals.length)) return;
        for (int index = first; index <= last; index++) if (frets[index] < 0) return;
        if (soundingStringCount(frets) < 4 || fingerCount(frets) > 4 || !hasExactChordTones(frets, chord)
                || mod(TUNINGS[0][first] + frets[first]) != chord.pc) return;
        // Frets are folded mod 12 for the duplicate key, so fret 12 and an open string count as
        // the same shape, and overlapping windows do not add a shape twice.
        String key = Arrays.toString(Arrays.stream(frets).map(fret -> fret < 0 ? -1 : fret % 12).toArray());
        if (seen.add(key)) result.add(frets.clone());
    }

    private static final class GuitarForm {
        /**
         * Pitch class of the shape's root, the quality name matched against quality(), and one
         * fret per six-string string with -1 for muted.
         */
        final int root;
        final String quality;
        final int[] frets;

        GuitarForm(int root, String quality, int... frets) {
            this.root = root; this.quality = quality; this.frets = frets;
        }
    }

    // The index in "C D EF G A B" is the pitch class of the root letter.
    private static GuitarForm form(String noteAndQuality, int... frets) {
        int root = "C D EF G A B".indexOf(noteAndQuality.charAt(0));
        return new GuitarForm(root, noteAndQuality.substring(1), frets);
    }

    /**
     * Fixed-position shapes, used only when root and quality both match; both G major voicings are
     * kept in table order.
     */
    private static final List<GuitarForm> GUITAR_OPEN = Arrays.asList(
            form("C", -1, 3, 2, 0, 1, 0), form("D", -1, -1, 0, 2, 3, 2),
            form("E", 0, 2, 2, 1, 0, 0), form("F", -1, -1, 3, 2, 1, 1),
            form("G", 3, 2, 0, 0, 0, 3), form("G", 3, 2, 0, 0, 3, 3),
            form("A", -1, 0, 2, 2, 2, 0), form("Am", -1, 0, 2, 2, 1, 0),
            form("Dm", -1, -1, 0, 2, 3, 1), form("Em", 0, 2, 2, 0, 0, 0),
            form("D7", -1, -1, 0, 2, 1, 2), form("E7", 0, 2, 0, 1, 0, 0),
            form("G7", 3, 2, 0, 0, 0, 1), form("A7", -1, 0, 2, 0, 2, 0),
            form("B7", -1, 2, 1, 2, 0, 2), form("Am7", -1, 0, 2, 0, 1, 0),
            form("Bm7", -1, 2, 0, 2, 0, 2), form("Dm7", -1, -1, 0, 2, 1, 1),
            form("Em7", 0, 2, 0, 0, 0, 0), form("Cmaj7", -1, 3, 2, 0, 0, 0),
            form("Dmaj7", -1, -1, 0, 2, 2, 2), form("Fmaj7", -1, -1, 3, 2, 1, 0),
            form("Gmaj7", 3, 2, 0, 0, 0, 2), form("Dsus2", -1, -1, 0, 2, 3, 0),
            form("Dsus4", -1, -1, 0, 2, 3, 3), form("Asus2", -1, 0, 2, 2, 0, 0),
            form("Asus4", -1, 0, 2, 2, 3, 0), form("Esus4", 0, 2, 2, 2, 0, 0),
            form("Gsus4", 3, 3, 0, 0, 1, 3));

    /**
     * Shapes written at an E, A or D root and moved to any root; each has a 0 as its lowest
     * sounding fret, so a shifted shape's lowest fret equals the shift.
     */
    private static final List<GuitarForm> GUITAR_MOVABLE = Arrays.asList(
            form("E", 0, 2, 2, 1, 0, 0), form("Em", 0, 2, 2, 0, 0, 0),
            form("E7", 0, 2, 0, 1, 0, 0), form("E7", 0, 2, 0, 1, 3, 0),
            form("Em7", 0, 2, 0, 0, 0, 0), form("Em7", 0, 2, 0, 0, 3, 0),
            form("Emaj7", 0, 2, 1, 1, 0, 0), form("Esus4", 0, 2, 2, 2, 0, 0),
            form("Edim", 0, 1, 2, 0, -1, -1), form("Eaug", 0, 3, 2, 1, 1, 0),
            form("Em7b5", 0, 1, 0, 0, -1, -1), form("E6", 0, 2, 2, 1, 2, 0),
            form("Em6", 0, 2, 2, 0, 2, 0), form("A", -1, 0, 2, 2, 2, 0),
            form("Am", -1, 0, 2, 2, 1, 0), form("A7", -1, 0, 2, 0, 2, 0),
            form("A7", -1, 0, 2, 2, 2, 3), form("Am7", -1, 0, 2, 0, 1, 0),
            form("Am7", -1, 0, 2, 2, 1, 3), form("Amaj7", -1, 0, 2, 1, 2, 0),
            form("Asus2", -1, 0, 2, 2, 0, 0), form("Asus4", -1, 0, 2, 2, 3, 0),
            form("Adim", -1, 0, 1, 2, 1, -1), form("Aaug", -1, 0, 3, 2, 2, 1),
            form("Am7b5", -1, 0, 1, 0, 1, -1), form("A6", -1, 0, 2, 2, 2, 2),
            form("Am6", -1, 0, 2, 2, 1, 2), form("D", -1, -1, 0, 2, 3, 2),
            form("Dm", -1, -1, 0, 2, 3, 1), form("D7", -1, -1, 0, 2, 1, 2),
            form("Dm7", -1, -1, 0, 2, 1, 1), form("Dmaj7", -1, -1, 0, 2, 2, 2),
            form("Dm7b5", -1, -1, 0, 1, 1, 1), form("Ddim", -1, -1, 0, 1, 3, 1),
            form("Dsus2", -1, -1, 0, 2, 3, 0), form("Dsus4", -1, -1, 0, 2, 3, 3),
            form("Daug", -1, -1, 0, 3, 3, 2));

    /**
     * Picks voicing slots by index, skipping out-of-range and muted ones. When exactly one slot is
     * asked for and it is muted, the nearest sounding slot at index 1 or above stands in, lower
     * index first at equal distance; slot 0 never stands in.
     */
    static int[] notes(int[] voicing, int[] strings) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int string : strings) if (string >= 0 && string < voicing.length) {
            int midi = voicing[string];
            if (midi < 0 && strings.length == 1) for (int distance = 1; distance < voicing.length && midi < 0; distance++)
                for (int candidate : new int[]{string - distance, string + distance})
                    if (candidate >= 1 && candidate < voicing.length && voicing[candidate] >= 0) { midi = voicing[candidate]; break; }
            if (midi >= 0) result.add(midi);
        }
        return result.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Lower is better: each fret of the highest note weighs 6, every fret adds its number and each
     * muted string adds 8, so -1, 0, 2, 2, 2, 0 costs 12 + 6 + 8 = 26.
     */
    private static int fingeringCost(int[] fingering) {
        int high = 0, span = 0, muted = 0;
        for (int value : fingering) {
            high = Math.max(high, value); span += Math.max(0, value); if (value < 0) muted++;
        }
        return high * 6 + span + muted * 8;
    }

    /**
     * Depth-first over strings, allowing open strings and frets base..base+4 (capped at 16) that
     * sound a chord tone; only the first two strings of a six-string tuning may be muted.
     */
    private static void search(Chord chord, int[] tuning, int base, int string, int[] fingering,
                               List<int[]> result, Set<String> seen) {
        if (result.size() >= 128) return;
        if (string == tuning.length) {
            int bass = -1, minimum = 99, maximum = 0, fingers = 0, mask = 0;
            for (int index = 0; index < tuning.length; index++) {
                int fret = fingering[index]; if (fret < 0) continue;
                int midi = tuning[index] + fret; if (bass < 0) bass = midi; fingers++;
                if (fret > 0) { minimum = Math.min(minimum, fret); maximum = Math.max(maximum, fingering[index]); }
                for (int note = 0; note < chord.intervals.length; note++)
                    if (mod(midi - chord.pc) == chord.intervals[note]) mask |= 1 << note;
            }
            // Accepts at least three sounding strings covering every chord interval (the bit
            // mask), a fretted span of at most 4 and, on six strings, the root in the bass; the
            // string form of the array removes repeats across bases.
            if (fingers >= 3 && mask == (1 << chord.intervals.length) - 1 && maximum - minimum <= 4
                    && (tuning.length != 6 || mod(bass) == chord.pc) && seen.add(Arrays.toString(fingering)))
                result.add(fingering.clone());
            return;
        }
        if (string < 2 && tuning.length == 6) {
            fingering[string] = -1; search(chord, tuning, base, string + 1, fingering, result, seen);
        }
        for (int fret = 0; fret <= Math.min(16, base + 4); fret++) {
            if (fret > 0 && fret < base) continue;
            if (chord.contains(tuning[string] + fret)) {
                fingering[string] = fret; search(chord, tuning, base, string + 1, fingering, result, seen);
            }
        }
    }
}
