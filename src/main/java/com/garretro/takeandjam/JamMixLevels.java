/*
 * Stores a volume level per lane id, clamped to 0..2, with non-finite input read as 1.0 and unset
 * lanes falling back to a per-lane default.
 */
package com.garretro.takeandjam;

import java.util.HashMap;
import java.util.Map;

final class JamMixLevels {
    private final Map<String, Double> values;
    JamMixLevels() { values = new HashMap<>(); }
    JamMixLevels(JamMixLevels source) {
        values = new HashMap<>();
        values.putAll(source.values);
    }
    private static double clamp(double level) {
        return Double.isFinite(level) ? Math.min(2.0, Math.max(0.0, level)) : 1.0;
    }
    double get(String laneId) {
        Double level = values.get(laneId);
        return clamp(level == null ? defaultLevel(laneId) : level);
    }
    /**
     * Drums, guitar, bass and other default to 0.70 and every other lane to 1.0; a null id throws.
     */
    static double defaultLevel(String laneId) {
        return laneId.equals("drums") || laneId.equals("guitar")
                || laneId.equals("bass") || laneId.equals("other") ? 0.70 : 1.0;
    }
    void reset() { values.clear(); }
    void set(String laneId, double level) { values.put(laneId, clamp(level)); }
    float lane(JamArrangement.Role role) { return (float) get(role.key); }
    /**
     * Returns the backing map itself, so changes made through it show up in get, which still
     * clamps on read.
     */
    Map<String, Double> raw() { return values; }
}
