/*
 * Turns a parsed JSON score response into a jam session whose arrangement has one block per
 * segment and role. It first checks the bar count, tempo, segment count and event count, then
 * gives each segment a take for each role that has events. Each event's tick is shifted to the
 * segment start and converted to beats. Takes are held in memory and saved to the pattern library
 * only after every segment and the take limit have been checked.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JamScoreJam {
    private JamScoreJam() {
    }

    /**
     * Throws JSONException when any range check fails, and it does so before anything reaches the
     * library.
     */
    static JamSession build(JSONObject response, String sourceText, String sourceId,
                            JamPatternLibrary library) throws Exception {
        int bars = response.getInt("bars");
        double bpm = response.getDouble("bpm");
        JSONArray parts = response.optJSONArray("segments");
        JSONArray events = response.getJSONArray("events");
        // Bars must be within the arrangement limits and bpm must be finite and between 30 and
        // 300. There must be 1 to 200 segments and at most 30,000 events; a missing segments array
        // is rejected too.
        if (bars < JamArrangement.MIN_BARS || bars > JamArrangement.MAX_BARS
                || !Double.isFinite(bpm) || bpm < 30 || bpm > 300
                || parts == null || parts.length() == 0 || parts.length() > 200 || events.length() > 30_000) {
            throw new JSONException("无效的简谱演奏数据");
        }
        JamSession session = new JamSession();
        session.quarterBpm = bpm;
        // A tonic that is absent or JSON null gives key 0.
        session.key = response.has("tonic") && !response.isNull("tonic") ? response.getInt("tonic") : 0;
        session.arrangement = new JamArrangement(bars);
        session.scoreDraft.text = sourceText;
        session.scoreSourceId = sourceId == null || sourceId.isEmpty() ? null : sourceId;
        session.performerPreferenceVersion = 1;
        int created = 0;
        record Pending(String id, String name, CircleAudio.Take take) {}
        ArrayList<Pending> pending = new ArrayList<>();
        for (int part = 0; part < parts.length(); part++) {
            JSONObject segment = parts.getJSONObject(part);
            int start = segment.getInt("start");
            int segmentBars = segment.getInt("bars");
            // The segment must fit inside the piece: with 8 bars, start 6 and 3 bars gives 9 > 8
            // and is rejected.
            if (start < 0 || segmentBars <= 0 || start + segmentBars > bars) {
                throw new JSONException("无效的简谱演奏数据");
            }
            // The full event list is scanned once for each role in each segment.
            for (JamArrangement.Role role : JamArrangement.Role.values()) {
                CircleAudio.Take take = new CircleAudio.Take();
                take.bpm = (int) Math.round(bpm);
                take.beats = 4;
                take.bars = segmentBars;
                take.durationBeats = segmentBars * 4;
                take.sourceKind = "score-derived";
                take.patternKind = role == JamArrangement.Role.DRUMS ? "drums" : "melody";
                for (int offset = 0; offset < events.length(); offset++) {
                    JSONObject item = events.getJSONObject(offset);
                    // An event without a part reads as -1 and never matches.
                    if (item.optInt("part", -1) != part || !role.key.equals(item.optString("role"))) continue;
                    // Ticks are 96 per bar and 24 per beat: start 2 and tick 200 give 200 - 192 =
                    // 8, which becomes 8 / 24 ≈ 0.33 beats.
                    double tick = item.getDouble("tick") - start * 96.0;
                    double duration = item.getDouble("duration");
                    double velocity = item.optDouble("velocity", 1);
                    int patch = ScorePlayback.instrument(item.getString("instrument"));
                    int note = item.getInt("midi");
                    if (patch == 7 || patch == 9) note = ScorePlayback.drumNote(note);
                    if (patch == 10) note = 60 + Math.abs(note) % 6;
                    // The take's instrument comes from its first matching event.
                    if (take.events.isEmpty()) take.instrument = patch;
                    take.events.add(new CircleAudio.Event(
                            tick / 24.0, patch, note, (float) (velocity * .55), 0, role.key, duration / 24.0));
                }
                // A role with no events in this segment gets no take and no block.
                if (take.events.isEmpty()) continue;
                String takeId = UUID.randomUUID().toString();
                String name = sourceText + " · " + segment.optString("name") + " · "
                        + L10n.t(role.title);
                pending.add(new Pending(takeId, name, take));
                session.arrangement.track(role).blocks.add(new JamArrangement.Block(
                        JamArrangement.newBlockId(), takeId, start, start + segmentBars));
                // Counts takes across all segments and roles, so the 201st take causes the throw
                // below.
                created++;
                // Takes are saved only after every segment passes, so nothing is written to the
                // library when this throws.
                if (created > 200) throw new JSONException("无效的简谱演奏数据");
            }
        }
        // Saves in creation order under the same ids that the blocks reference.
        for (Pending value : pending) library.saveEmbedded(value.id(), value.name(), value.take(), true);
        return session;
    }
}
