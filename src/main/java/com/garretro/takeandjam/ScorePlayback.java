/*
 * Turns a JSON score (bar count, tempo, optional start beat, optional tonic and a list of note
 * events) into a CircleAudio.Take that the player can use. Every value is range-checked first, and
 * any bad value throws JSONException, so callers get either a complete take or none. Note
 * positions and lengths arrive in ticks and are converted to beats at 24 ticks per beat.
 * Instrument names resolve through LocalInstrumentCatalog.
 */
package com.garretro.takeandjam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScorePlayback {
    static CircleAudio.Take take(JSONObject score) throws JSONException {
        int bars = score.getInt("bars");
        double tempo = score.getDouble("bpm");
        double startBeat = score.optDouble("start", 0);
        JSONArray notes = score.getJSONArray("events");
        // A missing or JSON-null tonic falls back to 0.
        int tonic = score.isNull("tonic") ? 0 : score.getInt("tonic");
        // 24 ticks per beat, 4 beats per bar
        if (tonic < 0 || tonic > 11 || bars < 1 || bars > 512
                || !Double.isFinite(tempo) || tempo < 30 || tempo > 300
                || !Double.isFinite(startBeat) || startBeat < 0
                || startBeat >= bars * 96.0
                || notes.length() > 30000) {
            throw new JSONException("无效的简谱演奏数据");
        }
        CircleAudio.Take take = new CircleAudio.Take();
        take.bpm = (int) Math.round(tempo);
        take.quarterBpm = tempo;
        take.beats = 4;
        take.bars = bars;
        take.durationBeats = bars * 4;
        take.name = "简谱演奏";
        // Maps the tonic pitch class to a signed key-signature count in -6..5 by stepping in
        // fifths, e.g. tonic 2 gives floorMod(20,12)-6 = 2, and tonic 5 gives floorMod(41,12)-6 =
        // -1.
        take.fifths = Math.floorMod(tonic * 7 + 6, 12) - 6;
        take.sourceKind = "score";
        take.patternKind = "melody";
        double totalTicks = bars * 96.0;
        for (int index = 0; index < notes.length(); index++) {
            JSONObject note = notes.getJSONObject(index);
            double tick = note.getDouble("tick");
            double duration = note.getDouble("duration");
            double velocity = note.optDouble("velocity", 1);
            int midi = note.getInt("midi");
            // The 1e-3 tick slack lets a note whose end lands on the last tick pass despite
            // floating-point rounding.
            if (!Double.isFinite(tick) || !Double.isFinite(duration) || !Double.isFinite(velocity)
                    || tick < 0 || tick >= totalTicks || duration <= 0
                    || tick + duration > totalTicks + 1.0e-3
                    || midi < 0 || midi > 127 || velocity < 0 || velocity > 1) {
                throw new JSONException("无效的乐谱音符");
            }
            int instrument = instrument(note.getString("instrument"));
            // Gain is scaled to 0.55 of velocity, and the event keeps its own copy of the note,
            // parsed again from its text.
            take.events.add(new CircleAudio.Event(
                    tick / 24.0, instrument, midi,
                    (float) (0.55 * velocity), 0, note.optString("role"),
                    duration / 24.0, new JSONObject(note.toString()), null));
        }
        // With no events, the take's default instrument is left as it was.
        if (!take.events.isEmpty()) take.instrument = take.events.get(0).instrument();
        return take;
    }

    static int instrument(String name) throws JSONException {
        int instrument = LocalInstrumentCatalog.bank(name);
        if (instrument < 0) throw new JSONException("未知乐器：" + name);
        return instrument;
    }

    static int drumNote(int instrument) {
        return LocalInstrumentCatalog.playbackNote(7, instrument);
    }
}
