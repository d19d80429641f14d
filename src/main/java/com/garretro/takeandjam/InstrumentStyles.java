/*
 * Builds the rhythm-style choices offered for an instrument. The constructor parses a bundled JSON
 * catalog once into groups keyed by strings such as "guitar.arp" or "drums.rock". list() derives
 * the same kind of key from the program, source and genre. It then merges matching four-beat
 * templates from CircleStyles.ALL with that key's catalog group.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class InstrumentStyles {
  /**
   * Holds genre keys by index, matching NAMES entry for entry; list() indexes GENRES directly with
   * its genre argument, so genre must be 0 to 5.
   */
  static final String[] GENRES = {"pop", "rock", "funk", "jazz", "electronic", "latin"};
  static final String[] NAMES = {"流行", "摇滚", "放克", "爵士", "电子", "拉丁"};
  /**
   * Maps a catalog group key to its styles, in file order; filled only by the constructor.
   */
  private final Map<String, List<CircleStyles.Style>> groups = new HashMap<>();

  InstrumentStyles(Context context) {
    try (InputStream input = context.getAssets().open("instrument-styles.json")) {
      // The asset is read through ScoreStudioActivity.bounded with a 2,000,000 limit before it is
      // decoded as UTF-8.
      JSONObject root = new JSONObject(new String(ScoreStudioActivity.bounded(input, 2_000_000), StandardCharsets.UTF_8));
      JSONObject source = root.getJSONObject("groups");
      for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
        String key = keys.next();
        JSONArray values = source.getJSONArray(key);
        ArrayList<CircleStyles.Style> styles = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
          JSONObject value = values.getJSONObject(i);
          JSONArray strokesJson = value.getJSONArray("strokes");
          CircleStyles.Stroke[] strokes = new CircleStyles.Stroke[strokesJson.length()];
          for (int strokeIndex = 0; strokeIndex < strokes.length; strokeIndex++) {
            JSONObject stroke = strokesJson.getJSONObject(strokeIndex);
            JSONArray voicesJson = stroke.getJSONArray("voices");
            int[] voices = new int[voicesJson.length()];
            for (int voiceIndex = 0; voiceIndex < voices.length; voiceIndex++) voices[voiceIndex] = voicesJson.getInt(voiceIndex);
            strokes[strokeIndex] = new CircleStyles.Stroke(stroke.getInt("tick"), voices, stroke.getDouble("spread"));
          }
          styles.add(new CircleStyles.Style(value.getString("id"), value.getString("name"),
              value.getString("notation"), value.getInt("beats"), strokes));
        }
        groups.put(key, styles);
      }
    } catch (Exception exc) {
      // Any missing field, wrong type or read failure aborts construction as a whole, so no partly
      // loaded catalog is ever kept.
      throw new IllegalStateException("Invalid iOS rhythm catalog", exc);
    }
  }

  List<CircleStyles.Style> list(int program, int source, int genre) {
    // The drum test comes before program 3, so a program that ChipInstruments.drum accepts maps to
    // "drums" even if it is 3; anything unmatched falls back to "piano".
    String instrument = program == 1 ? "guitar" : program == 2 ? "ukulele"
        : program == 6 ? "bass" : ChipInstruments.drum(program) ? "drums"
        : program == 3 ? "harp" : "piano";
    // Bass and drums are keyed by genre; other instruments are keyed by source, with 0 giving
    // "arp" and anything else "block", e.g. program 1 and source 0 give "guitar.arp".
    String action = program == 6 || ChipInstruments.drum(program) ? GENRES[genre]
        : source == 0 ? "arp" : "block";
    String key = instrument + "." + action;
    ArrayList<CircleStyles.Style> out = new ArrayList<>();
    // Programs 6, 7 and 9 take styles only from the JSON catalog.
    if (program != 6 && program != 7 && program != 9) {
      for (CircleStyles.Style style : CircleStyles.ALL) {
        // Only four-beat templates from the shared catalog are offered.
        if (style.id().startsWith(key + ".") && style.beats() == 4) out.add(style);
      }
    }
    // A key with no catalog group adds nothing, and a new list is built on every call, so callers
    // may change it.
    out.addAll(groups.getOrDefault(key, Collections.emptyList()));
    return out;
  }
}
