/*
 * Holds the score studio's display settings, read leniently from a JSON-like string and written
 * back out as JSON or as JavaScript calls into the page. parse pulls each field out with its own
 * regex and falls back to a default when the field is missing. The constructor then clamps or
 * adjusts every value, so each instance is already valid. The class also derives a transposition
 * shift of 1 to 11 and labels a second key by rotating through a twelve-name key list.
 */
package com.garretro.takeandjam;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ScoreStudioPreferences {
  static final boolean DEFAULT_ALIGNED = false;
  static final int DEFAULT_FONT = 12;
  static final int DEFAULT_GAP = 3;

  final int font, gap;
  final boolean aligned, showMelody, showChords, showLyrics;

  ScoreStudioPreferences(int font, int gap, boolean aligned) {
    this(font, gap, aligned, true, true, true);
  }
  ScoreStudioPreferences(int font, int gap, boolean aligned, boolean showMelody,
                        boolean showChords, boolean showLyrics) {
    // Clamps rather than rejects: a font of 20 becomes 16, 3 becomes 8; gap is likewise held to
    // 0..12.
    this.font = Math.max(8, Math.min(16, font));
    this.gap = Math.max(0, Math.min(12, gap));
    this.aligned = aligned;
    // Melody cannot be hidden while chords are hidden, so hiding both still shows the melody.
    this.showMelody = showMelody || !showChords;
    this.showChords = showChords;
    this.showLyrics = showLyrics;
  }

  static ScoreStudioPreferences parse(String raw) {
    // A null string or an absent key yields the default, and out-of-range numbers are clamped by
    // the constructor.
    return new ScoreStudioPreferences(number(raw, "font", DEFAULT_FONT),
        number(raw, "gap", DEFAULT_GAP), bool(raw, "aligned", DEFAULT_ALIGNED),
        bool(raw, "showMelody", true), bool(raw, "showChords", true),
        bool(raw, "showLyrics", true));
  }

  String json() {
    return "{\"font\":" + font + ",\"gap\":" + gap + ",\"aligned\":" + aligned +
        ",\"showMelody\":" + showMelody + ",\"showChords\":" + showChords +
        ",\"showLyrics\":" + showLyrics + "}";
  }

  String displayScript() {
    // Each script checks that the page function exists, so running it before the page defines the
    // function does nothing; aligned is passed as 1 or 0.
    return "window.scoreStudioDisplay&&window.scoreStudioDisplay(" + font + "," +
        gap + "," + (aligned ? 1 : 0) + ")";
  }

  String contentScript() {
    return "window.scoreStudioContent&&window.scoreStudioContent(" + showMelody +
        "," + showChords + "," + showLyrics + ")";
  }

  private static final String[] KEYS = {"C", "bD", "D", "bE", "E", "F", "#F", "G", "bA", "A", "bB", "B"};

  static int secondKeyShift(String raw) {
    try {
      int shift = Integer.parseInt(raw == null ? "" : raw.trim());
      // Null, blank, non-numeric or out-of-range input all give 0, meaning no second key.
      return shift >= 1 && shift <= 11 ? shift : 0;
    } catch (NumberFormatException ignored) { return 0; }
  }

  static int retainedSecondKeyShift(String raw, int fallback) {
    int parsed = secondKeyShift(raw);
    if (parsed > 0) return parsed;
    // The fallback is checked against the same range, and 2 is used when it also fails.
    return fallback >= 1 && fallback <= 11 ? fallback : 2;
  }

  static String secondKeyLabel(String key, int shift, String melody) {
    int index = -1;
    for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) index = i;
    // The index wraps modulo 12, so key "B" (index 11) with shift 2 gives KEYS[1], "bD". An
    // unknown key returns the melody text alone.
    return melody + (index < 0 ? "" : " · 1=" + KEYS[(index + shift) % KEYS.length]);
  }

  private static int number(String raw, String key, int fallback) {
    if (raw != null) {
      // Takes the first match anywhere in the text, ignoring nesting; digits too large for an int
      // throw and fall back.
      Matcher m = Pattern.compile("\\\"" + key + "\\\"\\s*:\\s*(-?\\d+)").matcher(raw);
      if (m.find()) try { return Integer.parseInt(m.group(1)); }
      catch (NumberFormatException ignored) { }
    }
    return fallback;
  }
  private static boolean bool(String raw, String key, boolean fallback) {
    if (raw != null) {
      Matcher m = Pattern.compile("\\\"" + key + "\\\"\\s*:\\s*(true|false)").matcher(raw);
      // Only lowercase true or false literals match; anything else keeps the fallback.
      if (m.find()) return Boolean.parseBoolean(m.group(1));
    }
    return fallback;
  }
}
