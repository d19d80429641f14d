/*
 * Holds one cached audio analysis: the source file's identity (sha, name, size, mtime), tempo, key
 * and a beat grid in milliseconds. One constructor builds an entry from a fresh analysis of a
 * File. The other parses stored JSON and validates it strictly, throwing JSONException on any
 * wrong type, range or ordering, and keeps every key outside FIELDS as extensions. json() writes
 * the known fields and then the extensions back out, and retainingExtensions carries extensions
 * from an older entry into a new one.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validated analysis cache entry; unknown fields are kept as extensions. */
final class AnalysisData {
    static final String METHOD = "stems-essentials-v1";
    static final int MAX_BEATS = 100_000;
    /**
     * Keys listed here are parsed into fields; any other key, including schemaVersion, goes into
     * extensions and is written back unchanged by json().
     */
    private static final Set<String> FIELDS = Set.of("method","sha","file","size","mtime","bpm","tonic","minor","keyScore","durationMs","beatSupport","periodicity","reliableWindowFraction","gridOriginSeconds","beatsMs");
    final String sha, file; final long size, mtime;
    final double bpm, keyScore, durationMs, beatSupport, periodicity, reliableWindowFraction, gridOriginSeconds; final double[] beatsMs;
    final int tonic;
    final boolean minor;
    private final JSONObject extensions;
    AnalysisData(String sha, File f, double bpm, int tonic, boolean minor, double key, double[] beats, double duration, double support, double periodicity, double reliable) {
        extensions = new JSONObject();
        this.sha = sha; file = f.getName(); size = f.length(); mtime = f.lastModified();
        this.bpm = bpm; this.tonic=tonic; this.minor=minor; keyScore=key; beatsMs=beats;
        durationMs = duration; beatSupport = support; this.periodicity = periodicity; reliableWindowFraction = reliable;
        // The grid origin is the first beat in seconds, so a first beat at 512 ms gives 0.512;
        // with no beats the origin is 0.
        gridOriginSeconds = beats.length > 0 ? beats[0] / 1000.0 : 0;
    }
    AnalysisData(JSONObject item) throws JSONException {
        // A missing schemaVersion is accepted, but one that is present must be numerically 1, so 1
        // and 1.0 pass while "1" and 2 throw.
        if (item.has("schemaVersion")) { Object scheme = item.get("schemaVersion"); if (!(scheme instanceof Number) || ((Number) scheme).doubleValue() != 1.0) throw new JSONException("Unknown analysis schema version"); }
        JSONObject retained = new JSONObject(); Iterator<String> keys = item.keys();
        while (keys.hasNext()) { String key = keys.next(); if (!FIELDS.contains(key)) retained.put(key, item.get(key)); }
        // Rebuilding from the string gives extensions a separate object from the parsed item.
        extensions = new JSONObject(retained.toString());
        if (!METHOD.equals(typed(item, "method", String.class))) throw new JSONException("Unknown analysis method");
        sha = typed(item, "sha", String.class); file = typed(item, "file", String.class);
        size = integer(item, "size"); mtime = integer(item, "mtime");
        if (!sha.matches("[a-f0-9]{64}") || size <= 0 || size > 1_000_000_000L || file.isEmpty()) throw new JSONException("Invalid analysis source");
        // Zero means no tempo was found; any other tempo must lie in 30..300, so 0 and 120 pass
        // while 25 throws.
        bpm = number(item, "bpm", 0, 300); if (bpm != 0 && bpm < 30) throw new JSONException("Invalid tempo");
        long key = integer(item, "tonic"); if (key < -1 || key > 11) throw new JSONException("Invalid tonic");
        tonic = (int) key;
        minor = typed(item, "minor", Boolean.class);
        keyScore = number(item, "keyScore", -1, 1); durationMs = number(item, "durationMs", 0, 3_600_000);
        beatSupport = number(item, "beatSupport", 0, 1); periodicity = number(item, "periodicity", 0, 1.0001);
        reliableWindowFraction = number(item, "reliableWindowFraction", 0, 1);
        JSONArray values = typed(item, "beatsMs", JSONArray.class);
        // A tempo of 0 must come with an empty beat list.
        if (values.length() > MAX_BEATS || (bpm == 0 && values.length() > 0)) throw new JSONException("Invalid beats");
        beatsMs = new double[values.length()]; double previous = -1;
        for (int i=0;i<values.length();i++) {
            Object raw = values.get(i); if (!(raw instanceof Number)) throw new JSONException("Invalid beat type");
            double value = ((Number) raw).doubleValue();
            // Each beat must be finite, within 0..durationMs and strictly greater than the one
            // before, so a repeated pair such as 500, 500 is rejected.
            if (!Double.isFinite(value) || value < 0 || value > durationMs || value <= previous) throw new JSONException("Invalid beat");
            beatsMs[i] = value; previous = value;
        }
        gridOriginSeconds = number(item, "gridOriginSeconds", 0, 3600);
        // The stored origin must match the first beat to within 1e-6 s, so a first beat at 512 ms
        // needs a gridOriginSeconds of 0.512.
        if (beatsMs.length > 0 && Math.abs(gridOriginSeconds - beatsMs[0] / 1000.0) > 1e-6) throw new JSONException("Invalid grid origin");
    }
    /**
     * A missing key throws through get, and a value of the wrong class, including JSON null, fails
     * the isInstance check.
     */
    private static <T> T typed(JSONObject value, String name, Class<T> type) throws JSONException { Object raw = value.get(name); if (!type.isInstance(raw)) throw new JSONException("Invalid analysis field: " + name); return type.cast(raw); }
    /**
     * Integer and Long values pass directly; any other number must be whole and inside the long
     * range, so 12.0 gives 12 while 12.5 or 1e19 throw.
     */
    private static long integer(JSONObject v,String n) throws JSONException { Number value = typed(v,n,Number.class); if (value instanceof Integer || value instanceof Long) return value.longValue(); double d=value.doubleValue(); if(d<-9.223372036854776E18||d>=9.223372036854776E18||d!=Math.rint(d)) throw new JSONException("Invalid analysis integer: "+n); return (long)d; }
    /**
     * Both bounds are inclusive, and NaN or infinity always fail.
     */
    private static double number(JSONObject v,String n,double lo,double hi) throws JSONException { double value = typed(v,n,Number.class).doubleValue(); if(!Double.isFinite(value)||value<lo||value>hi) throw new JSONException("Invalid analysis field: "+n); return value; }
    JSONObject json() throws JSONException {
        // Extension keys never overlap FIELDS, so adding them after the known fields overwrites
        // none of those fields.
        JSONObject merged = knownFields(); JSONObject preserved = new JSONObject(extensions.toString());
        Iterator<String> keys = preserved.keys(); while(keys.hasNext()) { String key=keys.next(); merged.put(key,preserved.get(key)); }
        return merged;
    }
    AnalysisData retainingExtensions(AnalysisData old) throws JSONException {
        if (old == null || !old.hasExtensions()) return this;
        // The old JSON is the base and every key of this entry overwrites it, so an old extension
        // survives unless this entry has the same key; reparsing the merged object runs all
        // validation again.
        JSONObject merged = old.json(); JSONObject modern = json(); Iterator<String> keys = modern.keys(); while(keys.hasNext()) { String key=keys.next(); merged.put(key,modern.get(key)); }
        return new AnalysisData(merged);
    }
    boolean hasExtensions() { return extensions.length() > 0; }
    private JSONObject knownFields() throws JSONException {
        return new JSONObject().put("method",METHOD).put("sha",sha).put("file",file)
            .put("size",size).put("mtime",mtime).put("bpm",bpm).put("tonic",tonic)
            .put("minor",minor).put("keyScore",keyScore).put("durationMs",durationMs)
            .put("beatSupport",beatSupport).put("periodicity",periodicity)
            .put("reliableWindowFraction",reliableWindowFraction).put("gridOriginSeconds",gridOriginSeconds)
            .put("beatsMs",new JSONArray(beatsMs));
    }
    /**
     * A cached entry matches a file only while its name, length and modification time still equal
     * the recorded values; the sha is not checked here.
     */
    boolean stats(File f) { return f.isFile() && f.getName().equals(file) && f.length()==size && f.lastModified()==mtime; }
    /**
     * Rounds to the nearest whole bpm, so 119.6 shows as 120, and 0 stays 0.
     */
    int displayBpm() { return bpm > 0 ? (int) Math.round(bpm) : 0; }
}
