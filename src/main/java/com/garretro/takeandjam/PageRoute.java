/*
 * Remembers the page the user last had open and, on a launcher start, turns it back into an
 * Intent. entered() reports the current activity through rememberPage. save() keeps one small JSON
 * object with page and optional content under a single key in a private preferences file.
 * takeLaunch() reads and removes that object at most once per process, rejecting any malformed
 * shape. destination() then maps the entry to an Intent only if the referenced song, sheet,
 * project or subpage still exists and can be read, and otherwise returns null.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.android.tools.r8.RecordTag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

final class PageRoute {
    /**
     * An immutable pair in which content may be null. Equality and hashing use both fields, e.g.
     * two null fields hash to 0.
     */
    static final class Entry extends RecordTag {
        private final String page, content;

        Entry(String page, String content) {
            this.page = page; this.content = content;
        }

        public String page() { return page; }
        public String content() { return content; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Entry)) return false;
            Entry other = (Entry) o;
            return Objects.equals(page, other.page) && Objects.equals(content, other.content);
        }

        @Override
        public final int hashCode() { return 31 * Objects.hashCode(page) + Objects.hashCode(content); }

        @Override
        public final String toString() { return "Entry[page=" + page + ", content=" + content + "]"; }
    }

    /**
     * There is only one slot, so each save replaces the previous page.
     */
    private static final String KEY = "visible";
    /**
     * Being static, this flag lasts as long as the loaded class, which limits restoring to one
     * attempt per process.
     */
    private static boolean launcherChecked;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("session-page", Context.MODE_PRIVATE);
    }

    static void save(Context context, String page, String content) {
        try {
            JSONObject value = new JSONObject().put("page", page);
            // Null or empty content is left out, so takeLaunch later sees a one-key object and
            // treats the content as null.
            if (content != null && !content.isEmpty()) value.put("content", content);
            SharedPreferences prefs = prefs(context);
            String next = value.toString();
            // An identical value is not rewritten. If building the JSON fails, the slot is cleared
            // so that an older page is not restored later.
            if (!next.equals(prefs.getString(KEY, null)))
                prefs.edit().putString(KEY, next).apply();
        } catch (Exception ignored) { prefs(context).edit().remove(KEY).apply(); }
    }

    // Hands out the saved page once per process, and only for a launcher start; the entry is consumed.
    static Entry takeLaunch(Activity context) {
        Intent intent = context.getIntent();
        // An intent that is not a launcher start returns null without setting the flag. The first
        // launcher start sets it even when nothing has been saved.
        if (launcherChecked || !Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) return null;
        launcherChecked = true;
        SharedPreferences prefs = prefs(context);
        // getAll avoids the ClassCastException that getString would throw on a non-String value.
        // The entry is used only if commit() confirms its synchronous removal, so a restored page
        // is not replayed on the next launch.
        Object ticket = prefs.getAll().get(KEY);
        if (ticket == null || !prefs.edit().remove(KEY).commit() || !(ticket instanceof String)) return null;
        try {
            JSONObject value = new JSONObject((String) ticket);
            Object page = value.get("page");
            // The key count must match exactly: {"page":"x"} or {"page":"x","content":"y"} pass,
            // while any extra key rejects the entry. A missing page makes get() throw, which the
            // catch turns into null.
            if (!(page instanceof String)
                    || value.length() != (value.has("content") ? 2 : 1)) return null;
            Object content = value.opt("content");
            // Content, when present, must be a non-empty String of at most 256 characters.
            if (content != null && (!(content instanceof String)
                    || ((String) content).isEmpty() || ((String) content).length() > 256)) return null;
            return new Entry((String) page, (String) content);
        } catch (Exception ignored) { return null; }
    }

    static Intent destination(Activity context, Entry entry) {
        if (entry == null) return null;
        try {
            String content = entry.content();
            // Each case checks the content that its page accepts. Pages that take none go through
            // simple(), which rejects any content. Anything thrown during a check, including
            // OutOfMemoryError, means no restore.
            switch (entry.page()) {
                case "music": return simple(context, MusicTabActivity.class, content);
                case "sheets": return simple(context, SheetsTabActivity.class, content);
                case "book": return content != null && SheetStore.get(context).book(content) != null
                        ? new Intent(context, SheetsTabActivity.class).putExtra("restoreBook", content)
                        : null;
                case "sheet":
                    return readableSheet(context, content)
                            ? new Intent(context, SheetViewerActivity.class)
                            .putStringArrayListExtra("keys", new ArrayList<>(List.of(content)))
                            .putExtra("start", content) : null;
                case "score":
                    // With a score id, the saved file must load: image-only scores pass their
                    // original.jpg to ScoreImageReview.validateReadable, and others need non-empty
                    // text. Without an id the studio still opens.
                    if (content != null) {
                        ScoreFiles files = new ScoreFiles(context);
                        JSONObject source = files.load(content);
                        if (source.optBoolean("imageOnly"))
                            ScoreImageReview.validateReadable(files.image(source, "original.jpg"));
                        if (!source.optBoolean("imageOnly") && source.optString("text").isEmpty()) return null;
                    }
                    return new Intent(context, ScoreStudioActivity.class).putExtra("score", content)
                            .putExtra("restoringPage", true);
                case "jam":
                    // A missing project store or entry cancels the restore. An entry that exists
                    // but is not visible clears the id, so JamActivity opens without a project.
                    // Visible entries have their session draft validated first.
                    if (content != null) {
                        ProjectStore projects = MusicStore.get(context).requireProjects();
                        if (projects == null) return null;
                        PocketBandLibrary library = new PocketBandLibrary(projects);
                        PocketBandLibrary.Entry jam = library.entry(content);
                        if (jam == null) return null;
                        if (library.visibleEntry(content) == null) content = null;
                        else JamSessionStore.validateProjectDraft(ProjectAdapters.json(jam.session()));
                    }
                    return new Intent(context, JamActivity.class).putExtra("projectId", content)
                            .putExtra("restoringPage", true);
                case "stems":
                    // The analysis page may open with no song, but a named song must be readable;
                    // the player page always needs one.
                    if (content != null && !readableSong(context, content)) return null;
                    return new Intent(context, AnalysisActivity.class).putExtra("song", content);
                case "song": return readableSong(context, content)
                        ? new Intent(context, PlayerActivity.class).putExtra("restoreSong", content) : null;
                // Tuner, recorder and companion are only restored with no content; any content
                // makes the entry invalid.
                case "tuner": return content == null
                        ? new Intent(context, TunerActivity.class).putExtra("restoreSilent", true) : null;
                case "circle": return simple(context, CircleActivity.class, content);
                case "theory": return content != null && List.of("scale", "chords",
                        "progressions").contains(content) ? new Intent(context, CircleActivity.class)
                        .putExtra("restoreTheory", content) : null;
                case "record": return content == null ? new Intent(context, MusicActivity.class)
                        .putExtra("recorderOnly", true) : null;
                case "instrument": return instrument(context, content);
                case "settings":
                // Both page names open SettingsActivity, and entered() only records "settings".
                case "storage": return simple(context, SettingsActivity.class, content);
                case "appearance": return simple(context, BackgroundActivity.class, content);
                case "updates": return simple(context, AppUpdateActivity.class, content);
                case "backup": return simple(context, BackupHubActivity.class, content);
                case "support": return simple(context, SupportActivity.class, content);
                case "companion": return content == null ? new Intent(context, SupportActivity.class)
                        .putExtra("companion", true) : null;
                // This list must stay in step with the one in entered(), or recorded info pages
                // will fail to restore.
                case "info": return content != null && List.of("about", "usage", "licenses",
                        "materials", "privacy").contains(content) ? new Intent(context, InfoActivity.class)
                        .putExtra("page", content) : null;
                default: return null;
            }
        } catch (Exception | OutOfMemoryError ignored) { return null; }
    }

    private static Intent instrument(Activity context, String content) {
        try {
            // parseInt also rejects null content by throwing NumberFormatException, so an
            // instrument entry always needs an index, and only 0 to 3 and 6 to 8 are accepted.
            int index = Integer.parseInt(content);
            return index == 0 || index == 1 || index == 2 || index == 3
                    || index == 6 || index == 7 || index == 8
                    ? new Intent(context, InstrumentActivity.class).putExtra("instrument", index)
                    .putExtra("restoringPage", true) : null;
        } catch (NumberFormatException ignored) { return null; }
    }

    private static Intent simple(Activity context, Class<? extends Activity> type, String content) {
        return content == null ? new Intent(context, type) : null;
    }

    private static boolean readableSong(Context context, String key) {
        if (key == null) return false;
        MusicStore store = MusicStore.get(context);
        MusicStore.Song song = store.song(key);
        if (song == null) return false;
        // A song with a non-empty phrase counts as readable if its phrase data parses. Otherwise
        // the file must exist, be non-empty and contain at least one track whose MIME type starts
        // with "audio/".
        if (!song.phrase.isEmpty()) {
            try { CircleAudio.Take.read(store.readPhrase(song)); return true; }
            catch (Exception ignored) { return false; }
        }
        File file = store.file(song);
        if (!file.isFile() || file.length() == 0) return false;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                String type = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME);
                if (type != null && type.startsWith("audio/")) return true;
            }
            return false;
        } catch (Exception ignored) { return false; }
        finally { extractor.release(); }
    }

    private static boolean readableSheet(Context context, String key) {
        if (key == null) return false;
        SheetStore store = SheetStore.get(context);
        store.sheets();
        SheetLibrary.Summary sheet = store.sheet(key);
        if (sheet == null) return false;
        String mode = store.defaultMode(sheet);
        // Only "original" mode needs an image that actually decodes. The bitmap is recycled at
        // once because only its existence matters here.
        if (!"original".equals(mode)) return true;
        Bitmap bitmap = store.image(sheet, mode, 0, 32);
        if (bitmap == null) return false;
        bitmap.recycle();
        return true;
    }

    /**
     * Records pages whose state needs no content, plus the instrument index (defaulting to 1 when
     * the extra is missing) and info subpages from the allowed list. Activities not matched here
     * record nothing, so any earlier saved page stays.
     */
    static void entered(LocalizedActivity activity) {
        Intent intent = activity.getIntent();
        if (activity instanceof MusicTabActivity) activity.rememberPage("music", null);
        else if (activity instanceof MusicActivity && intent.getBooleanExtra("recorderOnly", false))
            activity.rememberPage("record", null);
        else if (activity instanceof TunerActivity) activity.rememberPage("tuner", null);
        else if (activity instanceof InstrumentActivity) activity.rememberPage("instrument",
                Integer.toString(intent.getIntExtra("instrument", 1)));
        else if (activity instanceof SettingsActivity) activity.rememberPage("settings", null);
        else if (activity instanceof BackgroundActivity) activity.rememberPage("appearance", null);
        else if (activity instanceof AppUpdateActivity) activity.rememberPage("updates", null);
        else if (activity instanceof BackupHubActivity) activity.rememberPage("backup", null);
        else if (activity instanceof SupportActivity)
            activity.rememberPage(intent.getBooleanExtra("companion", false)
                    ? "companion" : "support", null);
        else if (activity instanceof InfoActivity) {
            String page = intent.getStringExtra("page");
            if (page != null && List.of("about", "usage", "licenses", "materials", "privacy").contains(page))
                activity.rememberPage("info", page);
        }
    }
}
