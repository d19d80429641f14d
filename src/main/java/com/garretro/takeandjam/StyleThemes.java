/*
 * Loads a catalog of style themes from a bundled JSON asset into an ordered registry and answers
 * palette, control, font and audio queries against the active theme's descriptor. init must run
 * first. Until then the registry is empty, and every static query returns its fallback or the
 * plain index. The static helpers all go through descriptor(), which looks up the selected id on
 * each call. Runnables can be registered and removed for theme change notifications, and set
 * persists a chosen id to preferences.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class StyleThemes {
    /**
     * Wraps one theme's raw JSON object and reads its optional sections, falling back to
     * caller-supplied defaults when a section or key is absent.
     */
    static final class Descriptor {
        final JSONObject data;

        Descriptor(JSONObject data) {
            this.data = data;
        }

        int color(String key, int fallback) {
            JSONObject palette = data.optJSONObject("palette");
            // optString returns an empty string for a missing key, so a missing palette and a
            // missing key both reach the fallback.
            String value = palette == null ? "" : palette.optString(key);
            try {
                return value.isEmpty() ? fallback : Color.parseColor(value);
            } catch (Exception e) {
                return fallback;
            }
        }

        int instrument(int index) {
            JSONObject audio = data.optJSONObject("audio");
            if (audio == null) return index;
            JSONObject samples = audio.optJSONObject("samples");
            // A non-empty metronome sample overrides index 4 before any drum-kit or instrument
            // mapping is consulted.
            if (index == 4 && samples != null && !samples.optString("metronome").isEmpty()) return 16;
            if (LocalInstrumentCatalog.drums(index) || index == 41) {
                // A null or absent drumKit skips kit mapping. A kit name that is neither of the
                // two literals and gets a negative ChipInstruments bank falls through to the
                // per-instrument lookup below.
                if (!audio.isNull("drumKit")) {
                    String kit = audio.optString("drumKit");
                    if (kit.equals("acoustic")) return 7;
                    if (kit.equals("tr808")) return 9;
                    int bank = ChipInstruments.bank(kit);
                    if (bank >= 0) return bank;
                }
            }
            String key = LocalInstrumentCatalog.id(index);
            JSONObject instruments = audio.optJSONObject("instruments");
            int bank = LocalInstrumentCatalog.bank(instruments == null ? "" : instruments.optString(key));
            // A negative bank means no mapping, so the caller's index is returned unchanged.
            return bank >= 0 ? bank : index;
        }

        String sample(String key, String fallback) {
            JSONObject audio = data.optJSONObject("audio");
            JSONObject samples = audio == null ? null : audio.optJSONObject("samples");
            String value = samples == null ? "" : samples.optString(key);
            // Values containing a slash are used as complete paths. Bare names get a folder and
            // extension, so "ChipKick" becomes "chip/ChipKick.wav" and "snare" becomes
            // "audio/snare.wav".
            if (value.isEmpty()) return fallback;
            if (value.contains("/")) return value;
            return (value.startsWith("Chip") ? "chip/" : "audio/") + value + ".wav";
        }
    }

    /**
     * Insertion order follows the catalog array, so ids() and titles() return parallel arrays
     * whose positions match.
     */
    private static final LinkedHashMap<String, Descriptor> registry = new LinkedHashMap<>();
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static volatile String selected = "classic";
    private static volatile int generation;
    /**
     * Cached after the first successful or failed load and reused by every later font call.
     */
    private static Typeface font;

    static void init(Context context) {
        try (InputStream input = context.getAssets().open("style-themes/catalog.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int size;
            while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
            JSONObject catalog = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            JSONArray themes = catalog.getJSONArray("themes");
            // Clearing first means a repeated init replaces the registry instead of merging into
            // it.
            registry.clear();
            for (int i = 0; i < themes.length(); i++) {
                JSONObject theme = themes.getJSONObject(i);
                registry.put(theme.getString("id"), new Descriptor(theme));
            }
            AppSettings.prefs(context).getString(
                "styleTheme",
                catalog.optString("defaultTheme", "classic")
            );
            // The stored theme is not applied here; the active theme always starts as "classic".
            selected = "classic";
        } catch (Exception e) {
            // A missing asset, malformed JSON, or a theme entry without an id makes startup fail.
            throw new IllegalStateException("Theme catalog unavailable", e);
        }
    }

    static String id() {
        return selected;
    }

    static String storedId(Context context) {
        String requested = AppSettings.prefs(context).getString(
            "styleTheme",
            "classic"
        );
        // An unknown stored id, or any id before init has filled the registry, resolves to
        // "classic".
        return registry.containsKey(requested) ? requested : "classic";
    }

    static int generation() {
        return generation;
    }

    static Descriptor descriptor() {
        return registry.get(selected);
    }

    static JSONObject current() {
        return descriptor() == null ? null : descriptor().data;
    }

    static boolean custom() {
        JSONObject theme = current();
        JSONObject palette = theme == null ? null : theme.optJSONObject("palette");
        // A theme counts as custom only when its palette has at least one entry. This also decides
        // whether font loads a bundled file.
        return palette != null && palette.length() > 0;
    }

    static boolean eightBit() {
        return "8bit".equals(selected);
    }

    static boolean dark() {
        return current() != null && "dark".equals(current().optString("appearance"));
    }

    static String[] ids() {
        return registry.keySet().toArray(new String[0]);
    }

    static String[] titles() {
        return registry.values().stream()
            .map(descriptor -> L10n.t(descriptor.data.optString("titleKey")))
            .toArray(String[]::new);
    }

    static int color(String key, int fallback) {
        return descriptor() == null ? fallback : descriptor().color(key, fallback);
    }

    static float control(String key, float fallback) {
        JSONObject controls = current() == null ? null : current().optJSONObject("controls");
        // isNull is true for both a missing key and an explicit JSON null. optDouble still returns
        // the fallback for non-numeric values.
        return controls == null || controls.isNull(key)
            ? fallback
            : (float) controls.optDouble(key, fallback);
    }

    static Typeface font(Context context) {
        if (!custom()) return Typeface.DEFAULT;
        if (font == null) {
            try {
                font = Typeface.createFromAsset(
                    context.getAssets(),
                    "style-themes/" + current().getJSONObject("font").getString("file")
                );
            } catch (Exception e) {
                // A missing font section, a missing file, or an unreadable asset all fall back to
                // monospace.
                font = Typeface.MONOSPACE;
            }
        }
        return font;
    }

    static int instrument(int index) {
        return descriptor() == null ? index : descriptor().instrument(index);
    }

    static String sample(String key, String fallback) {
        return descriptor() == null ? fallback : descriptor().sample(key, fallback);
    }

    static String sampleFor(String themeId, String key, String fallback) {
        Descriptor descriptor = registry.get(themeId);
        return descriptor == null ? fallback : descriptor.sample(key, fallback);
    }

    static void add(Runnable listener) {
        listeners.add(listener);
    }

    static void remove(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Unknown ids are rejected before anything is written. Otherwise the id is stored, any
     * eightBitMode preference is removed, and the result reflects whether commit succeeded.
     */
    static boolean set(Context context, String id) {
        if (!registry.containsKey(id)) return false;
        boolean saved = AppSettings.prefs(context).edit()
            .putString("styleTheme", id)
            .remove("eightBitMode")
            .commit();
        if (!saved) return false;
        return true;
    }
}
