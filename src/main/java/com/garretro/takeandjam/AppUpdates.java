/*
 * Checks a remote feed for app releases on one channel, keeps the result in a shared state object,
 * persists it to preferences and tells registered listeners when anything visible changes. init
 * must run first: it sets the application, restores the cached state and re-parses the last stored
 * feed text. It also hooks activity start and stop so the state can request automatic checks. A
 * check fetches and parses on a background thread, then posts the result to the main looper, so
 * state, preferences and listeners are only touched there.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdates {

    private static final String endpoint = "https://updates.example/takeandjam/updates.json";
    static final AppUpdateCore.State state = new AppUpdateCore.State();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<Runnable> listeners = new HashSet<>();
    private static Application app;
    private static SharedPreferences prefs;
    private static SharedPreferences preferences;

    static String channel() {
        // The returned key names both the per-channel preferences file and the channel that parse
        // looks up in the feed.
        return "mainland".equals("mainland") ? "android-mainland" : "android-international";
    }

    static void init(Application application) {
        app = application;
        prefs = app.getSharedPreferences("app-updates-" + channel(), Context.MODE_PRIVATE);
        // Only the automatic-check switch lives in this channel-independent file; everything else
        // is per channel.
        preferences = app.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        state.checkedAt = prefs.getLong("checked", 0L);
        state.failed = prefs.getBoolean("failed", false);
        state.unavailable = prefs.getBoolean("unavailable", false);
        state.ignoredCode = prefs.getInt("ignored", 0);
        state.seenCode = prefs.getInt("seen", 0);
        state.automaticChecks = preferences.getBoolean("automaticChecks", true);
        try {
            String stored = prefs.getString("feed", null);
            if (stored != null) {
                state.release = AppUpdateCore.parse(object(new JSONObject(stored)), channel());
            }
        } catch (Exception e) {
            // If the cached feed can no longer be parsed, the check time drops to 0, as if no
            // check had ever succeeded.
            state.checkedAt = 0L;
        }
        UpdateDelivery.init(app);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            public void onActivityStarted(Activity activity) {
                // The state decides whether this start warrants a check; startCheck runs only on
                // its say-so.
                if (state.activityStarted()) {
                    startCheck();
                }
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
                // Passing the configuration-change flag lets the state treat a stop from rotation
                // differently from leaving the activity.
                state.activityStopped(activity.isChangingConfigurations());
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    static long installed() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (Exception e) {
            // Falls back to a fixed code when the package lookup throws.
            return 45L;
        }
    }

    static String currentVersion() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return info.versionName + " (" + installed() + ")";
        } catch (Exception e) {
            return "0.4.32";
        }
    }

    static boolean dot() {
        return state.dot(installed());
    }

    static void observe(Runnable listener) {
        listeners.add(listener);
        // Runs the listener at once so it reflects the current state without waiting for the next
        // change.
        listener.run();
    }

    static void remove(Runnable listener) {
        listeners.remove(listener);
    }

    private static void changed() {
        // Iterates a copy, so a listener may add or remove listeners while being notified.
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    static void setAutomaticChecks(boolean enabled) {
        if (state.automaticChecks == enabled) {
            // Skips the write and the notification when nothing changes.
            return;
        }
        state.automaticChecks = enabled;
        preferences.edit().putBoolean("automaticChecks", enabled).apply();
        changed();
    }

    static void beginViewingSettings() {
        if (state.beginViewingSettings(installed())) {
            prefs.edit().putInt("seen", state.seenCode).apply();
            changed();
        }
    }

    static void endViewingSettings() {
        state.endViewingSettings();
    }

    static void ignore() {
        // With no release available for the installed code there is nothing to ignore.
        AppUpdateCore.Release available = state.availableRelease(installed());
        if (available == null) {
            return;
        }
        state.ignoredCode = available.code();
        prefs.edit().putInt("ignored", state.ignoredCode).apply();
        changed();
    }

    static void checkManually() {
        // beginCheck gates the request; when it refuses, no thread starts.
        if (state.beginCheck(true)) {
            startCheck();
        }
    }

    private static void startCheck() {
        // Notifies before the thread starts so listeners can show the in-progress state.
        changed();
        new Thread(() -> {
            String feed = null;
            AppUpdateCore.Release release = null;
            boolean unavailable = false;
            try {
                feed = fetch();
                release = AppUpdateCore.parse(object(new JSONObject(feed)), channel());
            } catch (AppUpdateCore.MissingChannel e) {
                // A feed without this channel is reported as unavailable rather than as a plain
                // failure.
                unavailable = true;
            } catch (Exception ignored) {
                // Any other error counts as a failed check.
            }
            // Copies into final locals so the posted lambda can capture them.
            String confirmedFeed = feed;
            AppUpdateCore.Release confirmed = release;
            boolean missingChannel = unavailable;
            main.post(() -> finishCheck(confirmedFeed, confirmed, missingChannel));
        }, "app-version-check").start();
    }

    private static void finishCheck(String feed, AppUpdateCore.Release release, boolean unavailable) {
        if (release != null) {
            long now = System.currentTimeMillis();
            state.success(release, now, installed());
            // The raw feed text is stored so init can rebuild the release offline; seenCode is
            // saved as success left it.
            prefs.edit().putString("feed", feed).putLong("checked", now)
                    .putInt("seen", state.seenCode).putBoolean("failed", false)
                    .putBoolean("unavailable", false).apply();
            UpdateDelivery.cleanup(app);
        } else {
            // On failure the previously stored feed and check time are kept.
            state.fail(unavailable);
            prefs.edit().putBoolean("failed", true).putBoolean("unavailable", unavailable).apply();
        }
        changed();
    }

    static String fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        // Redirects are refused, so only a direct 200 from the endpoint is accepted.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        // Asking for an uncompressed body keeps the declared length equal to the bytes read.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > 65536L) {
                throw new IOException("feed");
            }
            try (InputStream input = connection.getInputStream()) {
                return AppUpdateCore.readFeed(input);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Converts nested JSONObjects into nested Maps recursively, so {"a":{"b":1}} becomes
     * {a={b=1}}; arrays and other values are stored as they are.
     */
    static Map<String, Object> object(JSONObject json) throws JSONException {
        Map<String, Object> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                value = object((JSONObject) value);
            }
            result.put(key, value);
        }
        return result;
    }
}
