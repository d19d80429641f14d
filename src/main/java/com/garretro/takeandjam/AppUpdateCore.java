/*
 * Holds the update logic that does not touch Android: reading and shape-checking the feed,
 * validating one channel's release, tracking check state for the settings page and badge, and
 * matching a downloaded package against the install. readFeed bounds size, time and nesting before
 * the text is parsed elsewhere into maps. parse and release then reject any field with the wrong
 * type, range or form by throwing IllegalArgumentException. State has no locking of its own and is
 * driven by callers through beginCheck, success, fail and the activity and settings-view hooks.
 */
package com.garretro.takeandjam;

import com.android.tools.r8.RecordTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class AppUpdateCore {
    static final String FEED = "https://updates.example/takeandjam/updates.json";
    static final String PLAY = "https://play.google.com/store/apps/details?id=com.garretro.takeandjam";

    /**
     * Reads at most 64 KiB, then decodes as strict UTF-8, so malformed bytes throw a coding
     * exception instead of becoming replacement characters.
     */
    static String readFeed(InputStream input) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream(); byte[] chunk = new byte[4096];
        long deadline = System.nanoTime() + 15_000_000_000L;
        for (int n; (n = input.read(chunk)) != -1;) {
            // A 65,536-byte body passes, but one more byte fails; the deadline is checked only
            // between reads, so a single blocked read is not cut short here.
            if (body.size() + n > 65_536 || System.nanoTime() > deadline) throw new IOException("feed limit");
            body.write(chunk, 0, n);
        }
        String text = StandardCharsets.UTF_8.newDecoder()
            .decode(ByteBuffer.wrap(body.toByteArray())).toString();
        // Counts brackets outside string literals to cap nesting at 16 and to catch unbalanced
        // input; in {"a":"}"} the quoted brace is skipped and the depth ends at 0.
        int depth = 0; boolean string = false, escaped = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (string) {
                // The character after a backslash is skipped, so an escaped quote does not end the
                // string.
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') string = false;
            } else if (c == '"') string = true;
            else if (c == '{' || c == '[') { if (++depth > 16) throw new IOException("feed depth"); }
            else if ((c == '}' || c == ']') && --depth < 0) throw new IOException("feed depth");
        }
        if (depth != 0 || string) throw new IOException("feed syntax");
        return text;
    }

    enum Status { UNCHECKED, LATEST, AVAILABLE, UNAVAILABLE, FAILED }

    static final class State {
        boolean automaticChecks = true;
        boolean busy;
        Release release;
        long checkedAt;
        int ignoredCode;
        int seenCode;
        boolean failed;
        boolean unavailable;
        private boolean foreground;
        /**
         * Counts started activities; foreground turns off only when the count reaches zero outside
         * a configuration change.
         */
        private int startedActivities;
        private int settingsViewCount;
        /**
         * Set when a check starts or runs while settings are open, so success marks the release it
         * finds as seen.
         */
        private boolean pendingReleaseWasSeen;

        /**
         * A release counts as available only if its code exceeds the installed code; release 12
         * with installed 12 gives null.
         */
        Release availableRelease(long installed) {
            return release != null && release.code() > installed ? release : null;
        }

        /**
         * The badge shows only for an available release that is neither ignored nor already seen.
         */
        boolean dot(long installed) {
            Release available = availableRelease(installed);
            return available != null && available.code() != ignoredCode && available.code() != seenCode;
        }

        /**
         * Failure outranks any stored release; otherwise no release means UNCHECKED, and a release
         * that is not newer means LATEST.
         */
        Status status(long installed) {
            return failed ? (unavailable ? Status.UNAVAILABLE : Status.FAILED)
                : release == null ? Status.UNCHECKED : availableRelease(installed) == null ? Status.LATEST : Status.AVAILABLE;
        }

        /**
         * Only the first start after leaving the foreground triggers an automatic check; true
         * means the caller should run it.
         */
        boolean activityStarted() {
            startedActivities++;
            if (foreground) return false;
            foreground = true;
            return beginCheck(false);
        }

        void activityStopped(boolean changingConfiguration) {
            if (--startedActivities == 0 && !changingConfiguration) foreground = false;
        }

        /**
         * Refuses while a check is running, and refuses automatic checks when they are turned off;
         * true means the caller now owns the check.
         */
        boolean beginCheck(boolean manual) {
            if (busy || (!manual && !automaticChecks)) return false;
            pendingReleaseWasSeen = settingsViewCount > 0;
            return busy = true;
        }

        boolean beginViewingSettings(long installed) {
            settingsViewCount++;
            // Opening settings during a running check makes its result count as seen.
            if (busy) pendingReleaseWasSeen = true;
            return acknowledgeAvailableRelease(installed);
        }

        void endViewingSettings() {
            settingsViewCount--;
        }

        /**
         * Returns true only when seenCode changes, for example from 0 to 14 on the first view of
         * release 14.
         */
        private boolean acknowledgeAvailableRelease(long installed) {
            Release viewed = availableRelease(installed);
            if (viewed == null || seenCode == viewed.code()) return false;
            seenCode = viewed.code();
            return true;
        }

        void success(Release found, long now, long installed) {
            // Success clears the failure flags but leaves automaticChecks, ignoredCode and
            // seenCode as they are.
            release = found; checkedAt = now; failed = busy = false; unavailable = false;
            if (pendingReleaseWasSeen) acknowledgeAvailableRelease(installed);
        }

        /**
         * The last release is kept, but status reports the failure until the next success.
         */
        void fail(boolean noChannel) { failed = true; unavailable = noChannel; busy = false; }
    }

    record Release(String version, int code, Map<String, String> notes, String url,
        long bytes, String sha256) {}

    static final class MissingChannel extends IllegalArgumentException {}

    /**
     * Only schema version 1 is accepted; a missing channel throws the distinct MissingChannel
     * rather than a plain IllegalArgumentException.
     */
    static Release parse(Map<String, Object> feed, String channel) {
        if (number(feed.get("schemaVersion")) != 1) throw new IllegalArgumentException("schema");
        Map<String, Object> channels = map(feed.get("channels"));
        if (!channels.containsKey(channel)) throw new MissingChannel();
        return release(map(channels.get(channel)), channel);
    }

    static Release release(Map<String, Object> item, String channel) {
        String version = string(item.get("version"), 39);
        // The version is one to four dot-separated groups of one to nine digits, such as 2.10.3.
        if (!version.matches("[0-9]{1,9}(\\.[0-9]{1,9}){0,3}")) throw new IllegalArgumentException("version");
        int code = number(item.get("versionCode"));
        Map<String, Object> rawNotes = map(item.get("notes"));
        Map<String, String> notes = new HashMap<>();
        // All five note languages are required; a missing entry or one over 4000 characters
        // rejects the whole release.
        for (String language : List.of("zh-Hans", "zh-Hant", "en", "ja", "ko"))
            notes.put(language, string(rawNotes.get(language), 4000));
        String url = string(item.get("url"), 2048); long bytes = 0; String sha = "";
        // Mainland needs a checked APK link, a positive size and a lowercase hex SHA-256.
        // International must equal the PLAY constant exactly and keeps 0 bytes and an empty hash.
        // Any other channel throws.
        if (channel.equals("android-mainland")) {
            validateApkUrl(url);
            bytes = number(item.get("bytes")); sha = string(item.get("sha256"), 64);
            if (!sha.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("hash");
        } else if (!channel.equals("android-international") || !PLAY.equals(url)) {
            throw new IllegalArgumentException("store");
        }
        return new Release(version, code, Map.copyOf(notes), url, bytes, sha);
    }

    /**
     * Accepts only https on one of two fixed hosts with the default port, no user info, query or
     * fragment, and a path ending in .apk that has no percent escapes, backslashes, empty segments
     * or dot segments.
     */
    static void validateApkUrl(String url) {
        try {
            URI uri = new URI(url); String host = uri.getHost(), path = uri.getRawPath();
            if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null
                || uri.getPort() != -1 || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (!"dl.downloads.example".equals(host) && !"mirror.downloads.example".equals(host))
                || path == null || !path.endsWith(".apk") || path.contains("%") || path.contains("\\")
                || path.contains("//") || Arrays.asList(path.split("/")).contains("..")
                || Arrays.asList(path.split("/")).contains(".")) throw new IllegalArgumentException("APK URL");
        } catch (URISyntaxException e) { throw new IllegalArgumentException("APK URL", e); }
    }
    /**
     * Accepts only a boxed Integer or Long from 1 to Integer.MAX_VALUE, so zero, negatives,
     * decimals and larger values all throw.
     */
    static int number(Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException("integer");
        long n = ((Number) value).longValue();
        if (n < 1 || n > Integer.MAX_VALUE) throw new IllegalArgumentException("range");
        return (int) n;
    }
    static String string(Object value, int max) {
        // Null fails the instanceof test and throws; max limits the length in UTF-16 units.
        if (!(value instanceof String) || ((String) value).length() > max) throw new IllegalArgumentException("string");
        return (String) value;
    }
    static Map<String, Object> map(Object value) {
        if (!(value instanceof Map<?, ?>)) throw new IllegalArgumentException("object");
        // Only the map type is checked; the keys are taken to be strings without any check.
        @SuppressWarnings("unchecked") Map<String, Object> result = (Map<String, Object>) value;
        return result;
    }

    /**
     * A package qualifies only with this app's package name, the exact reported versionCode, a
     * code newer than the install, and a non-empty signer set equal to the installed set.
     */
    static boolean compatible(String packageName, long versionCode, long installed, long reported,
        Set<String> signers, Set<String> installedSigners) {
        return "com.garretro.takeandjam".equals(packageName) && versionCode == reported
            && versionCode > installed && !signers.isEmpty() && signers.equals(installedSigners);
    }
}
