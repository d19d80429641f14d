/*
 * Loads a per-language string catalog from the app's assets and looks strings up in it. init must
 * run first, because it stores the application context and parses the catalog. t returns the key
 * itself in three cases: when init has not run, when the selected language has no table, or when
 * the key is absent. theory translates free text by replacing the known terms found inside it, and
 * it takes those terms from the zh-Hans table.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class L10n {

    private static Context app;
    private static JSONObject catalog;
    private static List<String> terminology;

    /**
     * Reads the whole asset into memory in 8 KB chunks and decodes it as UTF-8. Any read or parse
     * failure becomes an IllegalStateException, so a missing or broken catalog stops startup.
     */
    static void init(Context context) {
        app = context.getApplicationContext();
        try (InputStream input = app.getAssets().open("localization/catalog.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            catalog = new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception failure) {
            throw new IllegalStateException("Localization catalog unavailable", failure);
        }
    }

    static String t(String key) {
        if (key == null) return "";
        if (app == null) return key;
        // The language is read from AppSettings on every call, so a change of setting applies to
        // the next lookup.
        JSONObject table = catalog.optJSONObject(AppSettings.language(app));
        return table != null && table.has(key) ? table.optString(key, key) : key;
    }

    static String[] labels(String[] keys) {
        String[] out = new String[keys.length];
        for (int i = 0; i < keys.length; i++) out[i] = t(keys[i]);
        return out;
    }

    static String f(String key, Object... arguments) {
        // Locale.ROOT keeps number formatting the same whatever the device locale is.
        return String.format(Locale.ROOT, t(key), arguments);
    }

    static String theory(String value) {
        if (value == null) return "";
        // A value that is itself a zh-Hans key is translated whole.
        if (catalog.optJSONObject("zh-Hans").has(value)) return t(value);
        // The term list is built once on first use and sorted longest first, so the longest key
        // wins at each position. For example, with the keys "ab" and "a", the text "abc" becomes
        // t("ab") followed by "c".
        if (terminology == null) {
            terminology = new ArrayList<>(keys());
            terminology.sort((a, b) -> Integer.compare(b.length(), a.length()));
        }
        StringBuilder out = new StringBuilder();
        // The scan runs left to right. At each index the first matching term is translated and
        // skipped over; if none matches, one character is copied unchanged.
        for (int index = 0; index < value.length(); ) {
            String matched = null;
            for (String key : terminology)
                if (!key.isEmpty() && value.startsWith(key, index)) { matched = key; break; }
            if (matched == null) { out.append(value.charAt(index++)); continue; }
            out.append(t(matched)); index += matched.length();
        }
        return out.toString();
    }

    static String keyName(String name) {
        return name.replace("", t("")).replace("", t(""));
    }

    /** Built-in song names are localized; user song names are returned unchanged. */
    static String songName(MusicStore.Song song) {
        return song.builtin ? t(song.name) : song.name;
    }

    /**
     * Returns the key names of the zh-Hans table, which theory uses as its term list.
     */
    static Set<String> keys() {
        JSONObject source = catalog.optJSONObject("zh-Hans");
        Set<String> out = new HashSet<>(); Iterator<String> names = source.keys();
        while (names.hasNext()) out.add(names.next()); return out;
    }
}
