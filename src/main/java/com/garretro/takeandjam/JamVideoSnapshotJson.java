/*
 * Converts a JSON snapshot of a jam video into a JamVideoSnapshot. The snapshot holds the
 * arrangement with its tracks and blocks, an optional title map, an optional list of timed
 * moments, and top-level timing values and flags. Role strings are resolved through
 * JamArrangement.Role.of, and any that resolve to null are dropped, both as whole tracks and
 * inside the role sets of moments. Required fields use the throwing getters, so a missing one
 * aborts parsing with JSONException, while optional fields fall back to defaults.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JamVideoSnapshotJson {
    private JamVideoSnapshotJson() {}

    static JamVideoSnapshot parse(JSONObject json) throws JSONException {
        JSONObject arrangementJson = json.getJSONObject("arrangement");
        // The arrangement is sized from totalBars before any track is filled, and each track is
        // fetched from the arrangement by role rather than built here.
        JamArrangement arrangement = new JamArrangement(arrangementJson.getInt("totalBars"));
        JSONArray tracks = arrangementJson.getJSONArray("tracks");
        for (int index = 0; index < tracks.length(); index++) {
            JSONObject trackJson = tracks.getJSONObject(index);
            JamArrangement.Role role = JamArrangement.Role.of(trackJson.getString("role"));
            // A track whose role string does not resolve is skipped entirely, and its blocks are
            // skipped with it.
            if (role == null) continue;
            JamArrangement.Track track = arrangement.track(role);
            // A track without an "enabled" field stays enabled.
            track.enabled = trackJson.optBoolean("enabled", true);
            JSONArray blocks = trackJson.getJSONArray("blocks");
            for (int item = 0; item < blocks.length(); item++) {
                JSONObject blockJson = blocks.getJSONObject(item);
                track.blocks.add(new JamArrangement.Block(blockJson.getString(""),
                        blockJson.getString("pattern"), blockJson.getInt("start"),
                        blockJson.getInt("end")));
            }
        }
        // If the titles object is absent the map stays empty, and each title value must be a
        // string or getString throws.
        Map<String, String> titles = new HashMap<>();
        JSONObject titleJson = json.optJSONObject("titles");
        if (titleJson != null)
            for (Iterator<String> keys = titleJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                titles.put(key, titleJson.getString(key));
            }
        List<JamVideoSnapshot.Moment> moments = new ArrayList<>();
        JSONArray momentJson = json.optJSONArray("moments");
        if (momentJson != null)
            for (int index = 0; index < momentJson.length(); index++) {
                JSONObject item = momentJson.getJSONObject(index);
                // Moment flags default to false when absent, except continuous, which defaults to
                // true, and missing role arrays become empty sets through roles.
                moments.add(new JamVideoSnapshot.Moment(item.getDouble("seconds"),
                        item.getDouble("tick"), roles(item.optJSONArray("enabled")),
                        roles(item.optJSONArray("sounding")), item.optBoolean("performer"),
                        item.optBoolean("original"), item.optBoolean("continuous", true)));
            }
        // When absent, audioOffset defaults to 0 and the performer, original and solo flags
        // default to false.
        return new JamVideoSnapshot(arrangement, titles, json.getDouble(""),
                json.getInt("barTicks"), json.getDouble("startTick"),
                json.optBoolean("performer"), json.optBoolean("original"),
                moments, json.optDouble("audioOffset", 0), json.optBoolean("solo"));
    }

    /**
     * Collects the roles named in the array into an EnumSet and skips names that do not resolve,
     * so a null array yields an empty set.
     */
    private static Set<JamArrangement.Role> roles(JSONArray values) throws JSONException {
        Set<JamArrangement.Role> out = EnumSet.noneOf(JamArrangement.Role.class);
        if (values != null)
            for (int index = 0; index < values.length(); index++) {
                JamArrangement.Role role = JamArrangement.Role.of(values.getString(index));
                if (role != null) out.add(role);
            }
        return out;
    }
}
