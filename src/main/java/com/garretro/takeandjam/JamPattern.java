/*
 * Models one loop that a jam session can play: either a recorded audio file or timed note events
 * with chord labels, a meter and a bar count. All constructors funnel into one private constructor
 * that normalises bars and key and freezes the lists, so instances are read-only once built.
 * Display titles shift stored chord labels by the same semitone amount that jamTranspose gives for
 * playback. accepts, preferredRole and availability decide which arrangement role a pattern may
 * fill and whether its meter fits the session.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class JamPattern {
    enum Kind { RECORDING, MELODY, CHORD, DRUMS }

    /**
     * Splits a chord label into root letter, an optional ASCII or Unicode sharp or flat, and the
     * rest, such as quality and slash bass.
     */
    private static final java.util.regex.Pattern CHORD_ROOT = java.util.regex.Pattern.compile("^([A-G])([#b♯♭]?)(.*)$");

    final String id;
    final String title;
    final Kind kind;
    final JamMeter meter;
    final int bars;
    final int instrument;
    /**
     * Pitch class 0 to 11 of the major key matching the source key signature; jamTranspose
     * measures shifts from it.
     */
    final int sourceRelativeMajor;
    final double bpm;
    final boolean scoreDerived;
    final boolean builtin;
    final List<Sound> sounds;
    final List<String> chordLabels;
    /**
     * Chord labels with their beats, kept sorted by beat so displayTitle lists chords in time
     * order.
     */
    final List<Harmony> harmony;
    final File audioFile;
    final double audioSeconds;

    JamPattern(String id, String title, Kind kind, JamMeter meter, int bars, int instrument, int sourceRelativeMajor, double bpm, boolean scoreDerived, boolean builtin, List<Sound> sounds) {
        this(id, title, kind, meter, bars, instrument, sourceRelativeMajor, bpm, scoreDerived, builtin, sounds, java.util.Collections.emptyList(), null, 0);
    }

    JamPattern(
        String id,
        String title,
        Kind kind,
        JamMeter meter,
        int bars,
        int instrument,
        int sourceRelativeMajor,
        double bpm,
        boolean scoreDerived,
        boolean builtin,
        List<Sound> sounds,
        List<String> chordLabels
    ) {
        this(id, title, kind, meter, bars, instrument, sourceRelativeMajor, bpm, scoreDerived, builtin, sounds, chordLabels, null, 0);
    }

    private JamPattern(
        String id,
        String title,
        Kind kind,
        JamMeter meter,
        int bars,
        int instrument,
        int sourceRelativeMajor,
        double bpm,
        boolean scoreDerived,
        boolean builtin,
        List<Sound> sounds,
        List<String> chordLabels,
        File audioFile,
        double audioSeconds
    ) {
        this(
            id,
            title,
            kind,
            meter,
            bars,
            instrument,
            sourceRelativeMajor,
            bpm,
            scoreDerived,
            builtin,
            sounds,
            chordLabels,
            java.util.Collections.emptyList(),
            audioFile,
            audioSeconds
        );
    }

    JamPattern(
        String id,
        String title,
        Kind kind,
        JamMeter meter,
        int bars,
        int instrument,
        int sourceRelativeMajor,
        double bpm,
        boolean scoreDerived,
        boolean builtin,
        List<Sound> sounds,
        List<String> chordLabels,
        List<Harmony> harmony
    ) {
        this(id, title, kind, meter, bars, instrument, sourceRelativeMajor, bpm, scoreDerived, builtin, sounds, chordLabels, harmony, null, 0);
    }

    private JamPattern(
        String id,
        String title,
        Kind kind,
        JamMeter meter,
        int bars,
        int instrument,
        int sourceRelativeMajor,
        double bpm,
        boolean scoreDerived,
        boolean builtin,
        List<Sound> sounds,
        List<String> chordLabels,
        List<Harmony> harmony,
        File audioFile,
        double audioSeconds
    ) {
        this.chordLabels = List.copyOf(chordLabels);
        // Harmony is copied and sorted by beat before freezing, so callers may pass it in any
        // order; equal beats keep their input order because List.sort is stable.
        java.util.ArrayList<Harmony> ordered = new java.util.ArrayList<>(harmony);
        ordered.sort(java.util.Comparator.comparingDouble(Harmony::beat));
        this.harmony = List.copyOf(ordered);
        this.audioFile = audioFile;
        this.audioSeconds = audioSeconds;
        this.id = id;
        this.title = title;
        this.kind = kind;
        this.meter = meter;
        // A zero or negative bar count becomes 1.
        this.bars = Math.max(1, bars);
        this.instrument = instrument;
        // Folds any integer into 0..11, for example -3 gives ((-3 % 12) + 12) % 12 = 9.
        this.sourceRelativeMajor = ((sourceRelativeMajor % 12) + 12) % 12;
        this.bpm = bpm;
        this.scoreDerived = scoreDerived;
        this.builtin = builtin;
        // A fresh copy behind an unmodifiable view, so later changes to the caller's list do not
        // reach the pattern.
        this.sounds = Collections.unmodifiableList(new ArrayList<>(sounds));
    }

    /**
     * Audio-only pattern: one bar of the standard meter, instrument -1, bpm 100 and no sounds or
     * chords; it fits only the RECORDING role and jamTranspose returns 0 for it.
     */
    static JamPattern recording(String id, String title, File audioFile, double audioSeconds) {
        return new JamPattern(
            id,
            title,
            Kind.RECORDING,
            JamMeter.standard(),
            1,
            -1,
            0,
            100,
            false,
            false,
            java.util.Collections.emptyList(),
            java.util.Collections.emptyList(),
            audioFile,
            audioSeconds
        );
    }

    /**
     * Joins all usable chord labels, shifted to the requested key, with " · ", and falls back to
     * the title when none remain.
     */
    String displayTitle(int requestedKey, boolean minor) {
        java.util.ArrayList<String> chords = new java.util.ArrayList<>();
        for (String raw : chordLabels) {
            if (raw == null || raw.isBlank()) continue;
            String chord = transposeChord(raw.trim(), jamTranspose(requestedKey, minor));
            // Only immediate repeats merge, so C, C, G, C shows as C · G · C.
            if (chords.isEmpty() || !chords.get(chords.size() - 1).equals(chord)) chords.add(chord);
        }
        return chords.isEmpty() ? title : String.join(" · ", chords);
    }

    /**
     * Shows the chords whose beat falls before the start of barIndex. Without harmony it shows the
     * full chord list once barIndex reaches the loop length and the plain title before that.
     */
    String displayTitle(int requestedKey, boolean minor, int barIndex) {
        if (harmony.isEmpty()) return barIndex >= bars ? displayTitle(requestedKey, minor) : title;
        // Ticks run at 12 per beat, matching the beat * 12 rounding below; barIndex 0 gives end 0,
        // so no chord qualifies and the title is returned. The long cast avoids int overflow for
        // large bar indexes.
        long end = (long) Math.max(0, barIndex) * meter.barTicks();
        java.util.ArrayList<String> chords = new java.util.ArrayList<>();
        for (Harmony item : harmony) {
            if (!Double.isFinite(item.beat()) || item.beat() < 0
                || Math.round(item.beat() * 12) >= end
                || item.label() == null || item.label().isBlank()) continue;
            String chord = transposeChord(item.label().trim(), jamTranspose(requestedKey, minor));
            if (chords.isEmpty() || !chords.get(chords.size() - 1).equals(chord)) chords.add(chord);
        }
        return chords.isEmpty() ? title : String.join(" · ", chords);
    }

    /**
     * Shifts the root, and any slash bass, by step semitones and spells it with
     * JamSession.KEY_NAMES; labels not starting with A to G come back unchanged. For example
     * "Am7/G" with step 2 becomes KEY_NAMES[11] + "m7/" + KEY_NAMES[9].
     */
    private static String transposeChord(String label, int step) {
        if (step == 0) return label;
        java.util.regex.Matcher matcher = CHORD_ROOT.matcher(label);
        if (!matcher.matches()) return label;
        String suffix = matcher.group(3);
        // The last slash marks the bass; it is shifted by recursion, and a bass that is not a note
        // name stays as written.
        int slash = suffix.lastIndexOf('/');
        if (slash >= 0) {
            String bass = suffix.substring(slash + 1);
            suffix = suffix.substring(0, slash + 1) + transposeChord(bass, step);
        }
        int base = switch (matcher.group(1)) {
            case "C" -> 0;
            case "D" -> 2;
            case "E" -> 4;
            case "F" -> 5;
            case "G" -> 7;
            case "A" -> 9;
            default -> 11;
        };
        int accidental = switch (matcher.group(2)) {
            case "#", "♯" -> 1;
            case "b", "♭" -> -1;
            default -> 0;
        };
        // floorMod keeps negative shifts in range: "C" with step -2 gives floorMod(-2, 12) = 10.
        int chroma = Math.floorMod(base + accidental + step, 12);
        return JamSession.KEY_NAMES[chroma] + suffix;
    }

    int loopTicks() { return bars * meter.barTicks(); }

    /**
     * Recordings and the RECORDING role pair only with each other. Drums fit only DRUMS; BASS and
     * GUITAR also test the instrument through LocalInstrumentCatalog.fallback or its raw number;
     * any other role takes every non-drum pattern.
     */
    boolean accepts(JamArrangement.Role role) {
        if (kind == Kind.RECORDING || role == JamArrangement.Role.RECORDING) {
            return kind == Kind.RECORDING && role == JamArrangement.Role.RECORDING;
        }
        return switch (role) {
            case DRUMS -> kind == Kind.DRUMS;
            case BASS -> kind != Kind.DRUMS
                && (LocalInstrumentCatalog.fallback(instrument) == 6 || instrument == 14);
            case GUITAR -> kind != Kind.DRUMS
                && (LocalInstrumentCatalog.fallback(instrument) == 1 || instrument == 2);
            default -> kind != Kind.DRUMS;
        };
    }

    /**
     * Picks a role from the kind, then from the instrument's LocalInstrumentCatalog.fallback
     * value; anything unmatched goes to MELODY.
     */
    static JamArrangement.Role preferredRole(JamPattern pattern) {
        if (pattern.kind == Kind.RECORDING) return JamArrangement.Role.RECORDING;
        if (pattern.kind == Kind.DRUMS) return JamArrangement.Role.DRUMS;
        int base = LocalInstrumentCatalog.fallback(pattern.instrument);
        if (base == 1 || base == 2) return JamArrangement.Role.GUITAR;
        if (base == 6 || base == 14) return JamArrangement.Role.BASS;
        return JamArrangement.Role.MELODY;
    }

    /**
     * Role fit is tested first, so a pattern failing both tests reports INSTRUMENT_MISMATCH;
     * recordings skip the meter test.
     */
    Availability availability(JamArrangement.Role role, JamMeter referenceMeter) {
        if (!accepts(role)) return Availability.INSTRUMENT_MISMATCH;
        if (kind != Kind.RECORDING && !meter.equals(referenceMeter)) return Availability.METER_MISMATCH;
        return Availability.AVAILABLE;
    }

    /**
     * Semitone shift from the source key to the requested key, kept in -5..6 so notes move the
     * shorter way.
     */
    int jamTranspose(int requestedKey, boolean requestedMinor) {
        if (kind == Kind.DRUMS || kind == Kind.RECORDING) return 0;
        int requested = ((requestedKey % 12) + 12) % 12;
        // A minor key moves up three semitones to its relative major: A minor, key 9, gives 12 %
        // 12 = 0.
        int major = ((requested + (requestedMinor ? 3 : 0)) % 12);
        int delta = ((major - sourceRelativeMajor) % 12 + 12) % 12;
        // Source 0 and requested major 9 give delta 9, returned as -3.
        return delta > 6 ? delta - 12 : delta;
    }

    enum Availability { AVAILABLE, METER_MISMATCH, INSTRUMENT_MISMATCH }

    record Sound(
        double beat,
        int instrument,
        int note,
        float gain,
        double duration,
        float velocity,
        double fadeIn,
        double fadeOut,
        boolean scoreTiming
    ) {
        /**
         * Shorter constructors fill defaults in turn: no fades, scoreTiming false, velocity equal
         * to gain, and duration 0 when none is given.
         */
        Sound(
            double beat,
            int instrument,
            int note,
            float gain,
            double duration,
            float velocity,
            double fadeIn,
            double fadeOut
        ) {
            this(beat, instrument, note, gain, duration, velocity, fadeIn, fadeOut, false);
        }

        Sound(double beat, int instrument, int note, float gain, double duration, float velocity) {
            this(beat, instrument, note, gain, duration, velocity, 0, 0);
        }

        Sound(double beat, int instrument, int note, float gain, double duration) {
            this(beat, instrument, note, gain, duration, gain);
        }

        Sound(double beat, int instrument, int note, float gain) { this(beat, instrument, note, gain, 0); }
    }

    /** A chord label anchored to its original beat; unlike a repeated label, this carries timing. */
    record Harmony(double beat, String label) {}
}
