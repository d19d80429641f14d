/*
 * Turns stored songs into JamPattern objects and caches them per instance by song id. An embedded
 * JSON file under the app's jam-patterns folder is used when present; otherwise MusicStore
 * supplies the song, where phraseless songs become audio recordings and others are parsed as a
 * CircleAudio take and converted by fromTake. saveEmbedded writes such a file and clears the cache
 * so the next get rereads it.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Loads jam patterns from embedded takes or MusicStore songs and caches them by id. */
final class JamPatternLibrary {
    private final Context context;
    private final MusicStore store;
    private final File embeddedDirectory;
    /**
     * Touched only under this object's lock, through get and invalidate; holds only successful
     * loads.
     */
    private final Map<String, JamPattern> cache = new HashMap<>();

    JamPatternLibrary(Context context) {
        this.context = context.getApplicationContext();
        store = MusicStore.get(context);
        embeddedDirectory = new File(context.getFilesDir(), "jam-patterns");
    }

    static JamPattern fromTake(
        String id,
        String title,
        CircleAudio.Take take,
        boolean scoreDerived,
        boolean builtin
    ) {
        // A take marked drums or played on a drum instrument is DRUMS whatever else it says; any
        // other kind except chord is MELODY.
        JamPattern.Kind kind = take.patternKind.equals("drums") || LocalInstrumentCatalog.drums(take.instrument)
            ? JamPattern.Kind.DRUMS
            : take.patternKind.equals("chord") ? JamPattern.Kind.CHORD : JamPattern.Kind.MELODY;
        // Any denominator other than 8 becomes 4, and the numerator is at least 1.
        JamMeter meter = new JamMeter(Math.max(1, take.beats), take.meterDenominator == 8 ? 8 : 4);
        double teacherSeconds = take.beatLength();
        double barSeconds = meter.barTicks() / 12.0;
        // Bars cover the whole take: barSeconds 4 and beatLength 9 give ceil(2.25) = 3. The 1e-9
        // stops an exact 8 / 4 from rounding up to 3 through floating point error.
        int bars = Math.max(Math.max(1, take.bars), (int) Math.ceil(teacherSeconds / barSeconds - 1e-9));
        java.util.ArrayList<JamPattern.Sound> sounds = new java.util.ArrayList<>();
        for (CircleAudio.Event event : take.events) {
            sounds.add(new JamPattern.Sound(
                event.beat(),
                event.instrument(),
                event.playbackNote(),
                event.gain(),
                event.duration(),
                event.velocity(),
                event.fadeIn(),
                event.fadeOut(),
                event.scoreEvent() != null
            ));
        }
        java.util.ArrayList<String> chords = new java.util.ArrayList<>();
        java.util.ArrayList<JamPattern.Harmony> harmony = new java.util.ArrayList<>();
        // Labels come from a copy sorted by beat, so chords follow time order while sounds keep
        // the take's own order.
        java.util.ArrayList<CircleAudio.Event> byBeat = new java.util.ArrayList<>(take.events);
        byBeat.sort(java.util.Comparator.comparingDouble(CircleAudio.Event::beat));
        for (CircleAudio.Event event : byBeat) {
            String label = event.chord();
            // Bass performances without a chord label use the note's pitch class as the label.
            if ((label == null || label.isBlank()) && take.sourceKind.equals("bass-performance")) {
                // JamSession.KEY_NAMES is indexed by pitch class, so floorMod keeps the index in
                // 0..11.
                label = JamSession.KEY_NAMES[Math.floorMod(event.playbackNote(), 12)];
            }
            if (label != null && !label.isBlank()) {
                chords.add(label);
                harmony.add(new JamPattern.Harmony(event.beat(), label));
            }
        }
        // Each key-signature fifth is seven semitones: 3 sharps gives 21 % 12 = 9, and 2 flats
        // gives -14 folded to 10.
        int sourceRelativeMajor = ((take.fifths * 7) % 12 + 12) % 12;
        return new JamPattern(
            id,
            title,
            kind,
            meter,
            bars,
            take.instrument,
            sourceRelativeMajor,
            take.tempo(),
            scoreDerived,
            builtin,
            sounds,
            chords,
            harmony
        );
    }

    /**
     * Failed loads return null and are not cached, so a missing id is loaded again on every call.
     */
    synchronized JamPattern get(String songId) {
        JamPattern cached = cache.get(songId);
        if (cached != null) return cached;
        JamPattern loaded = load(songId);
        if (loaded != null) cache.put(songId, loaded);
        return loaded;
    }

    /** Drops all cached patterns so they are loaded again on next access. */
    synchronized void invalidate() { cache.clear(); }

    private JamPattern load(String songId) {
        File embedded = new File(embeddedDirectory, songId + ".json");
        try {
            // An embedded file takes precedence over a store song with the same id and is never
            // builtin; its title falls back to the take's name.
            if (embedded.isFile()) {
                JSONObject object = new JSONObject(
                    new String(Files.readAllBytes(embedded.toPath()), StandardCharsets.UTF_8)
                );
                CircleAudio.Take take = CircleAudio.Take.read(object.getJSONObject("take"));
                return fromTake(
                    songId,
                    object.optString("title", take.name),
                    take,
                    object.optBoolean("scoreDerived"),
                    false
                );
            }
            MusicStore.Song song = store.song(songId);
            if (song == null) return null;
            // A song without a phrase needs an existing audio file; duration is divided by 1000 to
            // give audioSeconds.
            if (song.phrase.isEmpty()) {
                File file = store.file(song);
                return file == null || !file.isFile() ? null
                    : JamPattern.recording(songId, L10n.songName(song), file, song.duration / 1000.0);
            }
            CircleAudio.Take take = CircleAudio.Take.read(store.readPhrase(song));
            return fromTake(songId, L10n.songName(song), take, false, song.builtin);
        } catch (Exception ignored) {
            return null; // An unreadable pattern is treated as missing.
        }
    }

    /**
     * Phrase songs for the picker, leaving out score-derived patterns and ids that fail to load.
     */
    List<JamPattern> pickerPatterns() {
        java.util.ArrayList<JamPattern> patterns = new java.util.ArrayList<>();
        for (MusicStore.Song song : store.phraseSongs()) {
            JamPattern pattern = get(song.id);
            if (pattern != null && !pattern.scoreDerived) patterns.add(pattern);
        }
        return patterns;
    }

    List<JamPattern> recordingPatterns() {
        java.util.ArrayList<JamPattern> patterns = new java.util.ArrayList<>();
        for (MusicStore.Song song : store.songs()) {
            // The kind check also drops an id whose embedded file yields a note pattern.
            if (!song.recording || !song.phrase.isEmpty()) continue;
            JamPattern pattern = get(song.id);
            if (pattern != null && pattern.kind == JamPattern.Kind.RECORDING) patterns.add(pattern);
        }
        return patterns;
    }

    void saveEmbedded(String id, String title, CircleAudio.Take take, boolean scoreDerived)
        throws Exception {
        // Creates the folder on first use and throws IOException if that fails.
        if (!embeddedDirectory.isDirectory() && !embeddedDirectory.mkdirs()) {
            throw new java.io.IOException("无法创建 Jam 乐句目录");
        }
        JSONObject object = new JSONObject()
            .put("title", title)
            .put("scoreDerived", scoreDerived)
            .put("take", take.json());
        ScoreFiles.write(
            new File(embeddedDirectory, id + ".json"),
            object.toString().getBytes(StandardCharsets.UTF_8)
        );
        // Clears every cached pattern, not just this id.
        invalidate();
    }

    Context context() { return context; }
}
