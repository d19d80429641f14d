/*
 * Holds the mutable state of one jam and derives its timing: ticks come from the meter and audio
 * frames from the tempo. JamSessionStore reads and writes these fields directly and keeps
 * persistedJson as the base for the next write.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class JamSession {
    static final double DEFAULT_BPM = 100;
    static final String[] KEY_NAMES = {"C", "C♯", "D", "E♭", "E", "F", "F♯", "G", "A♭", "A", "B♭", "B"};

    int key;
    boolean keyMinor;
    JamMeter meter = JamMeter.standard();
    String originalId;
    Boolean originalPlaybackEnabled;
    Integer performerPreferenceVersion;
    String persistedJson;
    List<String> recordedPatternIds = new ArrayList<>();
    double quarterBpm = DEFAULT_BPM;
    JamArrangement arrangement = new JamArrangement();
    List<String> enabledStems = new ArrayList<>(JamSession.ALL_STEMS);
    JamMixLevels mixLevels = new JamMixLevels();
    boolean recordMicrophone = true;
    ScoreDraft scoreDraft = new ScoreDraft();
    String scoreSourceId;
    boolean monitorMicrophone;

    String keyLabel() {
        // floorMod keeps negative keys in range, so -1 labels as B.
        return KEY_NAMES[Math.floorMod(key, 12)] + (keyMinor ? "小调" : "大调");
    }

    boolean originalEnabled(boolean performer) {
        // A performer always hears the original; otherwise an unset (null) preference counts as
        // enabled.
        return performer || originalPlaybackEnabled == null || originalPlaybackEnabled;
    }

    int barTicks() { return meter.barTicks(); }

    /**
     * Assumes 44.1 kHz and 12 ticks per quarter note: at 100 BPM, 44100 × 60 / 100 / 12 = 2205
     * frames per tick.
     */
    double framesPerTick() { return 44_100 * 60.0 / quarterBpm / 12.0; }

    int endTick() { return arrangement.totalBars * barTicks(); }

    Set<String> enabledStemSet() { return new LinkedHashSet<>(enabledStems); }

    static final List<String> ALL_STEMS = List.of("vocals", "drums", "bass", "other");

    /**
     * Keeps known stems only, once each, in ALL_STEMS order: [bass, x, vocals, bass] becomes
     * [vocals, bass].
     */
    void setEnabledStems(Collection<String> stems) {
        List<String> sorted = new ArrayList<>();
        for (String stem : ALL_STEMS) if (stems.contains(stem)) sorted.add(stem);
        enabledStems = sorted;
    }

    static String defaultTakeName(String userName, String ideaTitle, String originalTitle, String date) {
        // Returns the first non-blank name, trimmed, in this priority order; if all are null or
        // blank, the date label is used.
        for (String name : new String[] {userName, ideaTitle, originalTitle}) {
            if (name != null && !name.trim().isEmpty()) return name.trim();
        }
        return "Jam · " + date;
    }

    static final class ScoreDraft {
        String text = "";
        String imageFile = "";
        boolean prefersImage = true;

        boolean isEmpty() { return text.isEmpty() && imageFile.isEmpty(); }

        /**
         * All fields are strings or a boolean, so the copy shares no mutable state with this
         * draft.
         */
        ScoreDraft copy() {
            ScoreDraft draft = new ScoreDraft();
            draft.text = text;
            draft.imageFile = imageFile;
            draft.prefersImage = prefersImage;
            return draft;
        }
    }

    static String[] stemNames() { return ALL_STEMS.toArray(new String[0]); }

    @Override
    public String toString() {
        return "JamSession" + Arrays.asList(
            quarterBpm, key, keyMinor, meter, originalId);
    }
}
