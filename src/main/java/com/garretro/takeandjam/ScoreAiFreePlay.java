/*
 * Builds the inputs and parses the replies for AI free-play generation. freeze assembles the
 * generation request map from the lyrics and score responses. styleMessages builds a system and
 * user message pair that asks for a style phrase, and style parses and checks the reply to that
 * request. The hasLyrics flag steers each step: it chooses the vocal or instrumental style
 * wording, the lyrics text and the ABC field. audioName reads an archived audio file name out of a
 * JSON descriptor.
 */
package com.garretro.takeandjam;

import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScoreAiFreePlay {
  static boolean hasLyrics(JSONObject lyrics) {
    return lyrics.optBoolean("hasLyrics");
  }

  static String instrumentalLyrics(String lyrics) {
    return FreePlaySections.instrumental(lyrics);
  }

  static Map<String, Object> freeze(
      JSONObject lyricsResponse,
      JSONObject scoreResponse,
      String style,
      boolean hasLyrics) throws Exception {
    // Without lyrics, the raw lyrics still go through instrumentalLyrics, and the ABC text comes
    // from "instrumentalABC" instead of "abc". A missing field throws JSONException.
    String lyrics = lyricsResponse.getString("lyrics");
    Map<String, Object> request = Map.of(
        "style", style + ", " + (hasLyrics
            ? "lead vocals, sing only the supplied lyrics"
            : "instrumental, no vocals, no humming, no choir, no vocal samples")
            + ", aim for a complete song under 3 minutes, concise intro and outro",
        "lyrics", hasLyrics ? lyrics : instrumentalLyrics(lyrics),
        "abc", scoreResponse.getString(hasLyrics ? "abc" : "instrumentalABC"),
        "quality", 16L,
        "seed", (long) new SecureRandom().nextInt(Integer.MAX_VALUE));
    // The map is returned only if YuE2Queue.validate returns without throwing.
    YuE2Queue.validate(request);
    return request;
  }

  static JSONArray styleMessages(
      String app,
      JSONObject lyricsResponse,
      JSONObject scoreResponse,
      String title,
      String description,
      String keySignature,
      boolean hasLyrics,
      String previous) throws Exception {
    String lyrics = lyricsResponse.getString("lyrics");
    JSONArray sections = new JSONArray();
    for (String label : FreePlaySections.labels(lyrics)) {
      // Each label loses its first and last character, so "[Chorus]" becomes "Chorus". A label
      // shorter than two characters makes substring throw.
      sections.put(label.substring(1, label.length() - 1));
    }
    JSONObject input = new JSONObject()
        .put("title", title)
        .put("request", description)
        .put("bpm", Math.round(scoreResponse.getDouble("bpm")))
        .put("key", keySignature)
        .put("sections", sections);
    if (hasLyrics) {
      // The sample is capped at 400 UTF-16 units. If the cut would end on a high surrogate, that
      // unit is dropped so no half pair is sent. For example, a high surrogate at index 399 gives
      // a 399-unit sample.
      int count = Math.min(400, lyrics.length());
      if (count > 0 && Character.isHighSurrogate(lyrics.charAt(count - 1))) {
        count--;
      }
      input.put("lyrics_sample", lyrics.substring(0, count));
    }
    if (!previous.isEmpty()) {
      input.put("previous_style", previous);
    }
    return new JSONArray()
        .put(ScoreAiClient.system(app))
        .put(ScoreAiClient.user(input.toString()));
  }

  static String style(String response, boolean hasLyrics) throws Exception {
    final String value;
    try {
      value = new JSONObject(ScoreAiInput.object(response)).getString("style").trim();
    } catch (JSONException e) {
      // Any JSON failure, including a missing "style" key, is rethrown as ScoreAiInput.Invalid.
      throw new ScoreAiInput.Invalid("style 必须是有效的英文短语。");
    }
    try {
      return FreePlaySections.checkedStyle(value, hasLyrics);
    } catch (IllegalArgumentException e) {
      throw new ScoreAiInput.Invalid(e.getMessage());
    }
  }

  static String audioName(String value) {
    try {
      JSONObject object = new JSONObject(value);
      String file = object.getString("file");
      // Any mismatch or malformed JSON returns "". The pattern allows only letters, digits and
      // hyphens between the fixed prefix and ".m4a", so the result never contains a path
      // separator.
      return object.getString("format").equals("taj.ai-audio")
          && object.getInt("version") == 1
          && file.matches("ai-audio-[A-Za-z0-9-]{1,80}\\.m4a") ? file : "";
    } catch (JSONException e) {
      return "";
    }
  }
}
