/*
 * Stores language, appearance and tint in private SharedPreferences and turns them into a locale,
 * a dark-mode decision and a style resource. On API 33 and later the per-app locale from
 * LocaleManager decides the language and the stored language is not read; earlier versions use the
 * preference, applied through wrap. fingerprint joins every input that changes the look, so
 * comparing two strings shows whether the UI must be rebuilt.
 */
package com.garretro.takeandjam;

import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.Locale;

final class AppSettings {
    /**
     * These arrays list the only values apply accepts.
     */
    static final String[] LANGUAGES = {"system", "zh-Hans", "zh-Hant", "en", "ja", "ko"};
    static final String[] APPEARANCES = {"system", "light", "dark"};
    static final String[] TINTS = {"orange", "blue", "green"};

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-settings", Context.MODE_PRIVATE);
    }

    static String selection(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleList locales = context.getSystemService(LocaleManager.class).getApplicationLocales();
            // An empty app locale list means the user follows the system language.
            return locales.isEmpty() ? "system" : resolve(locales);
        }
        return prefs(context).getString("language", "system");
    }

    /**
     * The first locale with a supported language wins: zh becomes zh-Hant for the Hant script or
     * for TW, HK or MO and zh-Hans otherwise, and [fr-FR, ja-JP] gives ja. A list with no match
     * gives en.
     */
    static String resolve(LocaleList locales) {
        for (int i = 0; i < locales.size(); i++) {
            Locale item = locales.get(i);
            switch (item.getLanguage()) {
                case "zh":
                    return item.getScript().equalsIgnoreCase("Hant")
                            || Arrays.asList("TW", "HK", "MO").contains(item.getCountry())
                            ? "zh-Hant" : "zh-Hans";
                case "en":
                case "ja":
                case "ko":
                    return item.getLanguage();
            }
        }
        return "en";
    }

    static String language(Context context) {
        String selection = selection(context);
        if (!selection.equals("system")) return selection;
        // "system" is resolved against the device locales, so the result is always one of the
        // concrete tags.
        LocaleList locales = Build.VERSION.SDK_INT >= 33
                ? context.getSystemService(LocaleManager.class).getSystemLocales()
                : Resources.getSystem().getConfiguration().getLocales();
        return resolve(locales);
    }

    static Context wrap(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(LocaleList.forLanguageTags(language(context)));
        return context.createConfigurationContext(configuration);
    }

    static boolean dark(Context context) {
        String appearance = prefs(context).getString("appearance", "system");
        // A dark style theme forces dark mode whatever the appearance preference says.
        return StyleThemes.dark() || appearance.equals("dark")
                || (appearance.equals("system") && (context.getApplicationContext().getResources()
                .getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
    }

    static String fingerprint(Context context) {
        return StyleThemes.id() + ":" + language(context) + ":" + dark(context)
                + ":" + prefs(context).getString("tint", "orange")
                + ":" + AppBackground.get(context).id();
    }

    static boolean apply(Context context, String language, String appearance, String tint) {
        // Any value outside the lists throws before anything is stored.
        if (!Arrays.asList(LANGUAGES).contains(language)
                || !Arrays.asList(APPEARANCES).contains(appearance)
                || !Arrays.asList(TINTS).contains(tint))
            throw new IllegalArgumentException("Invalid app preferences");
        // commit writes synchronously; if it fails, the locale is left unchanged and false is
        // returned.
        if (!prefs(context).edit().putString("language", language)
                .putString("appearance", appearance).putString("tint", tint).commit()) return false;
        if (Build.VERSION.SDK_INT >= 33)
            context.getSystemService(LocaleManager.class).setApplicationLocales(
                    language.equals("system") ? LocaleList.getEmptyLocaleList()
                            : LocaleList.forLanguageTags(language));
        return true;
    }

    /**
     * Any tint other than green or blue, including an unexpected stored value, falls back to
     * orange.
     */
    static int theme(Context context) {
        String tint = prefs(context).getString("tint", "orange");
        boolean dark = dark(context);
        if (dark) {
            if (tint.equals("green")) return R.style.AppDarkGreen;
            if (tint.equals("blue")) return R.style.AppDarkBlue;
            return R.style.AppDarkOrange;
        }
        if (tint.equals("green")) return R.style.AppLightGreen;
        if (tint.equals("blue")) return R.style.AppLightBlue;
        return R.style.AppLightOrange;
    }
}
