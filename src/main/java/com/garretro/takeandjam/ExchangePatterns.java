/*
 * Converts between a portable MusicPattern JSON (schema 2, 12 ticks per quarter) and the app's
 * take JSON, in both directions. toTake builds a CircleAudio.Take from score events when they
 * exist, or else from scale-degree notes, chords and drum hits. It then stores the incoming
 * pattern and a hash of the resulting take. toWire returns that stored pattern unchanged while the
 * take still hashes to the baseline. Otherwise it rebuilds the pattern, reusing source entries by
 * position so their ids and extra fields carry over.
 */
package com.garretro.takeandjam;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ExchangePatterns {
    private ExchangePatterns() {}

    /**
     * Marker written into conversionNotice lines; withoutProvenance drops any line holding it in
     * quotes, so each export replaces the previous record instead of stacking another.
     */
    static final String PROVENANCE = "taj.android-score-provenance";
    /**
     * Semitone offsets of the seven major-scale degrees from the tonic; degree d maps to SCALE[d -
     * 1].
     */
    static final int[] SCALE = {0, 2, 4, 5, 7, 9, 11};
    /**
     * Both helpers round-trip through PackJson bytes, so their results follow PackJson's parse and
     * write rather than org.json's structure.
     */
    static Map<String, Object> map(JSONObject value) throws Exception { return PackJson.map(PackJson.parse(value.toString().getBytes(StandardCharsets.UTF_8))); }
    static JSONObject json(Map<String, Object> value) throws Exception { return new JSONObject(new String(PackJson.write(value), StandardCharsets.UTF_8)); }

    static JSONObject toTake(JSONObject pattern) throws Exception {
        // Every tick below is divided by 12 to get beats, which only holds for the accepted 12
        // ticks per quarter.
        if (pattern.getInt("schemaVersion") != 2 || pattern.getInt("ticksPerQuarter") != 12) throw new JSONException("Unsupported MusicPattern version");
        CircleAudio.Take take = new CircleAudio.Take();
        JSONObject time = pattern.getJSONObject("timeSignature"); take.beats = time.getInt("numerator"); take.meterDenominator = time.getInt("denominator");
        JSONObject playback = pattern.optJSONObject("defaultPlayback"); double tempo = playback != null ? playback.optDouble("quarterBpm", 96) : 96;
        // Bars round up so a partial last bar still counts, e.g. 18 beats over 4 quarters per bar
        // gives ceil(4.5) = 5, and never fewer than 1.
        take.bpm = (int)Math.round(tempo); take.quarterBpm = tempo; take.durationBeats = pattern.getDouble("sourceLoopLengthTicks") / 12.0; take.bars = Math.max(1, (int)Math.ceil(take.durationBeats / take.quartersPerBar()));
        if (take.durationBeats <= 0 || take.durationBeats > 2048 || tempo < 30 || tempo > 300) throw new JSONException("Invalid phrase timing");
        take.name = pattern.getString("title"); take.patternKind = pattern.getString("kind"); take.sourceKind = pattern.optString("sourceKind"); take.minor = pattern.optBoolean("sourceMinor");
        // A minor source tonic is shifted up three semitones to its relative major, so A minor (9)
        // becomes 0 and tonicMidi 60; all degrees are measured from that major tonic.
        int sourceTonic = Math.floorMod(pattern.optInt("sourceTonic") + (take.minor ? 3 : 0), 12), tonicMidi = 60 + sourceTonic;
        // Picks the key signature whose fifths times 7 lands on the tonic, e.g. tonic 7 gives 1;
        // tonic 6 matches both -6 and 6, and the break keeps -6. Every pitch class has a match in
        // this range.
        for (int fifths = -6; fifths <= 6; fifths++) if (Math.floorMod(fifths * 7, 12) == sourceTonic) { take.fifths = fifths; break; }
        // An unknown playback instrument falls back to bank 0, while an unknown score-event
        // instrument below throws.
        take.instrument = LocalInstrumentCatalog.bank(playback == null ? "piano" : playback.optString("instrument", "piano")); if (take.instrument < 0) take.instrument = 0;
        take.transpose = playback == null ? 0 : playback.optInt("transposeSemitones");
        JSONArray scoreEvents = pattern.optJSONArray("scoreEvents");
        // When score events are present, notes, chords and drumHits are ignored entirely.
        if (scoreEvents != null && scoreEvents.length() > 0) {
            for (int i = 0; i < scoreEvents.length(); i++) {
                JSONObject entry = scoreEvents.getJSONObject(i); int instrument = LocalInstrumentCatalog.bank(entry.optString("instrument", "piano"));
                if (instrument < 0) throw new JSONException("Unknown score instrument");
                double tick = entry.getDouble("tick");
                // Score ticks run at 24 per beat, not 12, and the raw entry rides on the event so
                // toWire can write it back.
                take.events.add(new CircleAudio.Event(tick / 24.0, instrument, entry.getInt("midi"), .7f, 0, entry.optString("role"), entry.getDouble("duration") / 24.0, entry, null));
            }
        } else {
            JSONArray notes = pattern.getJSONArray("notes");
            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = notes.getJSONObject(i); int degree = note.getInt("degree");
                if (degree < 1 || degree > 7) throw new JSONException("Invalid note degree");
                // Example: tonic 60, degree 5, accidental 0, octaveOffset 1 gives 60 + 7 + 12 =
                // 79.
                int midi = tonicMidi + SCALE[degree - 1] + note.getInt("accidental") + note.getInt("octaveOffset") * 12;
                take.events.add(new CircleAudio.Event(note.getDouble("startTick") / 12.0, take.instrument, midi, .7f, degree, "", note.getDouble("durationTicks") / 12.0));
            }
            JSONArray chords = pattern.getJSONArray("chords");
            for (int i = 0; i < chords.length(); i++) {
                JSONObject chord = chords.getJSONObject(i); int root = chord.getInt("rootDegree");
                if (root < 1 || root > 7) throw new JSONException("Invalid chord degree");
                int rootMidi = tonicMidi + SCALE[root - 1] + chord.optInt("accidental"); JSONArray intervals = chord.getJSONArray("intervals");
                // Each interval becomes its own event sharing the chord's start and duration, so
                // the chord plays as stacked notes on the root degree.
                for (int j = 0; j < intervals.length(); j++) take.events.add(new CircleAudio.Event(chord.getDouble("startTick") / 12.0, take.instrument, rootMidi + intervals.getInt(j), .7f, root, "", chord.getDouble("durationTicks") / 12.0));
            }
            JSONArray drumHits = pattern.getJSONArray("drumHits"); String[] voices = {"kick","snare","closedHat","tom","crash","tom2","ride"};
            // If chipDrums is not found, the chiptune kit falls back to bank 7; only a take of
            // kind drums switches its own instrument to the kit.
            String drumKit = pattern.optString("drumKit", "acoustic"); int drums = drumKit.equals("tr808") ? 9 : drumKit.equals("chiptune") ? ChipInstruments.bank("chipDrums") : 7; if (drums < 0) drums = 7; if (take.patternKind.equals("drums")) take.instrument = drums;
            // A voice is stored as its index in voices and played as that note number; an unknown
            // name becomes 2 (closedHat), and every hit lasts a quarter beat.
            for (int i = 0; i < drumHits.length(); i++) { JSONObject hit = drumHits.getJSONObject(i); int voice = 2; for (int j = 0; j < voices.length; j++) if (voices[j].equals(hit.getString("voice"))) voice = j; take.events.add(new CircleAudio.Event(hit.getDouble("startTick") / 12.0, drums, voice, .7f, 0, "", .25)); }
        }
        // The baseline hash lets toWire tell whether the take changed since import.
        JSONObject json = take.json();
        json.put("portableBaseline", projection(json));
        json.put("portablePattern", pattern);
        return json;
    }

    private static String projection(JSONObject t) throws Exception {
        // Copying through text leaves the caller's object untouched when the two portable fields
        // are removed before hashing.
        JSONObject copy = new JSONObject(t.toString());
        copy.remove("portablePattern"); copy.remove("portableBaseline");
        return PackModel.Hash.sha256(PackJson.write(map(copy)));
    }

    private static JSONObject event(JSONObject source, String field, int index, String seed) throws Exception {
        JSONArray values = source == null ? null : source.optJSONArray(field);
        // Reuses a copy of the source entry at the same position, keeping its id and fields;
        // otherwise mints an id from seed, field and index, so repeated exports give the same ids.
        return values != null && index < values.length() ? new JSONObject(values.getJSONObject(index).toString()) :
            new JSONObject().put("id", ProjectLibrary.stableID("phrase:" + seed + ":" + field + ":" + index).toUpperCase(Locale.ROOT));
    }

    static String playbackInstrument(int bank, JSONObject source) {
        // Drum banks are never named as the playback instrument; the kit goes into drumKit, and
        // the source's own instrument, or piano, is kept.
        JSONObject p = source == null ? null : source.optJSONObject("defaultPlayback"); if (!LocalInstrumentCatalog.drums(bank)) return LocalInstrumentCatalog.id(bank);
        return p == null ? "piano" : p.optString("instrument", "piano");
    }

    static String withoutProvenance(String notice) {
        StringJoiner lines = new StringJoiner("\n");
        // The -1 limit keeps trailing empty lines, so only provenance lines disappear; an empty
        // notice stays empty.
        for (String line : notice.split("\n", -1)) if (!line.contains("\"" + PROVENANCE + "\"")) lines.add(line);
        return lines.toString();
    }

    static Map<String, Object> toWire(String id, JSONObject json) throws Exception {
        CircleAudio.Take take = CircleAudio.Take.read(json);
        JSONObject source = json.optJSONObject("portablePattern");
        // A take unchanged since import returns the exact stored pattern, skipping the lossy
        // rebuild below.
        if (source != null && json.optString("portableBaseline").equals(projection(take.json()))) return map(source);
        // The stored kind wins; otherwise a drum bank means drums, circle-chords means chord, and
        // anything else is exported as melody.
        String derived = !take.patternKind.isEmpty() ? take.patternKind : LocalInstrumentCatalog.drums(take.instrument) ? "drums" : take.sourceKind.equals("circle-chords") ? "chord" : "melody";
        // Starting from a copy of the source keeps its unknown fields. sourceTonic undoes toTake's
        // relative-major shift, e.g. fifths 0 and minor give floorMod(-3, 12) = 9.
        JSONObject out = (source == null ? new JSONObject() : new JSONObject(source.toString())).put("schemaVersion", 2).put("id", ExchangeWire.uuid(source == null ? id : source.getString("id"))).put("title", take.name).put("ticksPerQuarter", 12).put("timeSignature", new JSONObject().put("numerator", take.beats).put("denominator", take.meterDenominator)).put("referenceOctaveConvention", "relative-major-do4").put("sourceLoopLengthTicks", Math.max(1L, Math.round(take.beatLength() * 12))).put("sourceKind", take.sourceKind.isEmpty() ? "virtual" : take.sourceKind).put("kind", derived).put("sourceTonic", Math.floorMod(take.fifths * 7 - (take.minor ? 3 : 0), 12)).put("sourceMinor", take.minor).put("defaultPlayback", (source != null && source.optJSONObject("defaultPlayback") != null ? new JSONObject(source.getJSONObject("defaultPlayback").toString()) : new JSONObject()).put("quarterBpm", take.tempo()).put("instrument", playbackInstrument(take.instrument, source)).put("transposeSemitones", take.transpose).put("arpeggiated", source != null && source.optJSONObject("defaultPlayback") != null && source.getJSONObject("defaultPlayback").optBoolean("arpeggiated")));
        JSONArray notes = new JSONArray(), scoreEvents = new JSONArray(), drums = new JSONArray(), chords = new JSONArray(), conversion = new JSONArray();
        int tonic = Math.floorMod(take.fifths * 7, 12) + 60; int index = 0; Map<Double, List<CircleAudio.Event>> grouped = new LinkedHashMap<>();
        for (CircleAudio.Event event : take.events) {
            // Floor division keeps notes below the tonic in the lower octave: note 59 against
            // tonic 60 gives relative -1, octave -1, pc 11.
            int relative = event.note() - tonic; int octave = (int)Math.floor(relative / 12.0); int pc = Math.floorMod(relative, 12);
            // Chooses the nearest scale degree, and the strict comparison sends ties to the lower
            // degree, so out-of-scale notes come out sharp: pc 6 gives degree 4 with accidental
            // +1.
            int degree = 0; for (int i = 1; i < 7; i++) if (Math.abs(SCALE[i] - pc) < Math.abs(SCALE[degree] - pc)) degree = i;
            if (derived.equals("melody")) notes.put(event(source, "notes", index, id).put("startTick", Math.max(0, Math.round(event.beat() * 12))).put("durationTicks", Math.max(1, Math.round(event.duration() * 12))).put("degree", degree + 1).put("accidental", pc - SCALE[degree]).put("octaveOffset", octave));
            if (derived.equals("drums")) drums.put(event(source, "drumHits", index, id).put("startTick", Math.max(0, Math.round(event.beat() * 12))).put("voice", new String[]{"kick","snare","closedHat","tom","crash","tom2","ride"}[Math.max(0,Math.min(6,event.scoreEvent()==null?event.note():LocalInstrumentCatalog.playbackNote(event.instrument(),event.note())))]));
            if (derived.equals("chord")) grouped.computeIfAbsent(event.beat(), key -> new ArrayList<>()).add(event);
            // The index counts every event, so reused source entries follow the take's event
            // order.
            index++;
            if (event.scoreEvent() != null) {
                JSONObject copy = new JSONObject(event.scoreEvent().toString());
                // Records where an event's tick moved from its source tick; a missing tick reads
                // as NaN, never compares equal, and is recorded too.
                if (copy.optDouble("tick") != event.beat() * 24) conversion.put(new JSONObject().put("index", scoreEvents.length()).put("sourceTick", copy.opt("tick")).put("sourcePart", copy.opt("part")));
                copy.put("tick", event.beat() * 24.0); copy.put("duration", event.duration() * 24.0); scoreEvents.put(copy);
            }
        }
        index = 0;
        for (var entry : grouped.entrySet()) {
            // The lowest note is taken as the chord root, intervals are measured from it, and the
            // longest member sets the duration.
            List<CircleAudio.Event> group = entry.getValue(); int bass = group.stream().mapToInt(CircleAudio.Event::note).min().orElse(60);
            int pc = Math.floorMod(bass - tonic, 12); int degree = 0; for (int i = 1; i < 7; i++) if (Math.abs(SCALE[i] - pc) < Math.abs(SCALE[degree] - pc)) degree = i;
            JSONArray intervals = new JSONArray(); for (CircleAudio.Event event : group) intervals.put(event.note() - bass);
            double duration = group.stream().mapToDouble(CircleAudio.Event::duration).max().orElse(1);
            chords.put(event(source, "chords", index++, id).put("startTick", Math.max(0, Math.round(entry.getKey() * 12))).put("durationTicks", Math.max(1, Math.round(duration * 12))).put("rootDegree", degree + 1).put("accidental", pc - SCALE[degree]).put("intervals", intervals));
        }
        // Reverses toTake's kit choice from the take's drum bank.
        if (derived.equals("drums")) out.put("drumKit", take.instrument == 9 ? "tr808" : take.instrument == ChipInstruments.bank("chipDrums") ? "chiptune" : "acoustic");
        String notice = withoutProvenance(source == null ? "" : source.optString("conversionNotice"));
        // The provenance record is appended as one JSON line after any notice text the source
        // already had.
        if (conversion.length() > 0) notice = (notice.isEmpty() ? "" : notice + "\n") + new JSONObject().put("format", PROVENANCE).put("version", 1).put("events", conversion);
        if (notice.isEmpty()) out.remove("conversionNotice"); else out.put("conversionNotice", notice);
        // All three arrays are always written, empty for kinds not derived, so they replace
        // whatever the source held.
        out.put("notes", notes).put("chords", chords).put("drumHits", drums);
        // scoreEvents appears only when at least one event carried a score entry.
        if (scoreEvents.length() > 0) out.put("scoreEvents", scoreEvents); else out.remove("scoreEvents");
        return map(out);
    }
}
