/*
 * Decides what to show for a song's score: its plain text, its stored image, or a PNG rendered
 * from a linked score document. resolve picks a mode from the song's display choice and
 * SheetStore's default. It then serves rendered results from a process-wide eight-entry cache
 * keyed by document, mode and preview context. An entry is rebuilt when the document's modified
 * stamp changes or its file disappears. prepare asks SheetStore to build a preview and clears the
 * cache once it finishes, and previewKey gives a string that changes whenever those inputs change.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.tools.r8.RecordTag;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Shared score-display resolution for the library and import previews: the
 * song's text, its original image, or a rendered preview image, with a small
 * cache of rendered previews.
 */
final class SongScore {
    /**
     * Carries the text and image to show. Rendered results have empty text, and a null image means
     * there is no picture.
     */
    static final class Display extends RecordTag {

        Display(String text, File image) { this.text = text; this.image = image; }

        public String text() { return text; }
        public File image() { return image; }
        private final String text; private final File image;
        @Override public final String toString() {
            return "Display[text=" + text + ", image=" + image + "]";
        }
        @Override public final int hashCode() {
            return Objects.hash(text, image);
        }
        @Override public final boolean equals(Object object) {
            if (!(object instanceof Display)) return false;
            Display other = (Display) object;
            return Objects.equals(text, other.text) && Objects.equals(image, other.image);
        }
    }
    /**
     * Pairs a Display with the document modified stamp it was built from, so a changed document
     * misses the cache.
     */
    private static final class Cached extends RecordTag {
        private Cached(long modified, Display value) {
            this.modified = modified; this.value = value;
        }

        public long modified() { return modified; }
        public Display value() { return value; }
        private final long modified; private final Display value;
        @Override public final String toString() {
            return "Cached[modified=" + modified + ", value=" + value + "]";
        }
        @Override public final int hashCode() {
            return Objects.hash(modified, value);
        }
        @Override public final boolean equals(Object object) {
            if (!(object instanceof Cached)) return false;
            Cached other = (Cached) object;
            return modified == other.modified && Objects.equals(value, other.value);
        }
    }
    /**
     * Kept in insertion order, so the first key is the oldest entry added; get() does not reorder
     * it. All access holds the class lock, through the synchronized resolve and the block in
     * prepare.
     */
    private static final LinkedHashMap<String, Cached> cache = new LinkedHashMap<>();

    static boolean attached(MusicStore.Song song) {
        // True when the song has score text, an image name or a linked document id.
        return !song.score.isEmpty() || !song.image.isEmpty() || !song.scoreDocumentId.isEmpty();
    }

    static synchronized Display resolve(Context context, MusicStore store,
            MusicStore.Song song) {
        // The image name is resolved against store.directory; no name gives a null image.
        File image = song.image.isEmpty() ? null : new File(store.directory, song.image);
        Display original = new Display(song.score, image);
        String choice = choice(song);
        // An explicit text choice with non-empty text returns the text alone, without the image
        // and without touching any store.
        if (choice.equals("text") && !song.score.isEmpty()) {
            return new Display(song.score, null);
        }
        String mode = effectiveChoice(context, song);
        // The original image is used only when its file exists; otherwise the linked document is
        // tried.
        if (mode.equals("original") && image != null && image.isFile()) return original;
        // With no linked document, the original display is returned in every mode, possibly with a
        // null image.
        if (song.scoreDocumentId.isEmpty()) return original;
        try {
            ScoreFiles scores = new ScoreFiles(context);
            long modified = scores.modified(song.scoreDocumentId);
            // Including the preview context means a context change produces a separate entry
            // instead of a stale one.
            String key = song.scoreDocumentId + ":" + mode + ":"
                    + SheetStore.get(context).displayPreviewContext();
            Cached cached = cache.get(key);
            // A hit needs the same modified stamp and either no image or an image file that still
            // exists, so a cleared cache directory forces a rebuild.
            if (cached != null && cached.modified == modified
                    && (cached.value.image == null || cached.value.image.isFile())) {
                return cached.value;
            }
            JSONObject document = scores.load(song.scoreDocumentId);
            if (document.optBoolean("deleted")) return original;
            byte[] rendered;
            java.io.File file;
            // Only modes that ScoreDisplayContract.rendered accepts get a preview. Other modes
            // cache Display("", null).
            rendered = ScoreDisplayContract.rendered(mode) ? scores.displayPreview(document, mode,
                    SheetStore.get(context).displayPreviewContext()) : null;
            if (rendered != null) {
                File root = new File(context.getCacheDir(), "linked-scores");
                root.mkdirs();
                // Names the file from revision, the key's hash in hex and the mode. Example:
                // revision "r3", hash 255 and mode "staff" give "r3-ff-staff.png". An existing
                // file is reused without rewriting.
                file = new File(root, document.getString("revision") + "-"
                        + Integer.toHexString(key.hashCode()) + "-" + mode
                        + ".png");
                if (!file.isFile()) ScoreFiles.write(file, rendered);
            } else {
                file = null;
            }
            Display value = new Display("", file);
            cache.put(key, new Cached(modified, value));
            // Keep at most eight entries, dropping the oldest first.
            while (cache.size() > 8) cache.remove(cache.keySet().iterator().next());
            return value;
        } catch (Exception ignored) { return original; }
    }

    static void prepare(Context context, MusicStore.Song song,
            SheetStore.DisplayPreviewCallback callback) {
        String mode = effectiveChoice(context, song);
        // With nothing to render, the callback still always runs: it is posted to the main looper
        // with a null error.
        if (song.scoreDocumentId.isEmpty() || !ScoreDisplayContract.rendered(mode)) {
            new Handler(Looper.getMainLooper()).post(() -> callback.complete(null));
            return;
        }
        SheetStore.get(context).prepareDisplayPreview(song.scoreDocumentId, mode, error -> {
            // The cache is cleared under the class lock once preparation finishes, so the next
            // resolve picks up the new preview.
            synchronized (SongScore.class) { cache.clear(); }
            callback.complete(error);
        });
    }

    static String previewKey(Context context, MusicStore.Song song) {
        if (song.scoreDocumentId.isEmpty()
                || !ScoreDisplayContract.rendered(effectiveChoice(context, song))) {
            // Empty means no preview applies, either because there is no document or because the
            // mode is not rendered. A failed lookup also gives empty.
            return "";
        }
        try {
            // Adds the song id and the document's modified stamp to the parts of the cache key.
            return song.id + ":" + song.scoreDocumentId + ":"
                    + effectiveChoice(context, song) + ":"
                    + new ScoreFiles(context).modified(song.scoreDocumentId) + ":"
                    + SheetStore.get(context).displayPreviewContext();
        } catch (Exception ignored) { return ""; }
    }

    static String effectiveChoice(Context context, MusicStore.Song song) {
        // Text wins only when it is chosen and present. Any other stored choice, including
        // original, gives way to SheetStore's default mode for the song id.
        if ("text".equals(choice(song)) && !song.score.isEmpty()) return "text";
        return SheetStore.get(context).defaultModeForSong(song.id);
    }

    static String choice(MusicStore.Song song) {
        // Without a stored choice the mode is derived from flags. No image preference gives text,
        // no document gives original, and otherwise prefersStaff selects staff or numbered.
        if (song.scoreDisplayChoice.isEmpty()) {
            if (!song.prefersImage) return "text";
            if (song.scoreDocumentId.isEmpty()) return "original";
            return song.prefersStaff ? "staff" : "numbered";
        }
        return song.scoreDisplayChoice;
    }

    static boolean available(Context context, MusicStore store, MusicStore.Song song,
            String mode) {
        // Text is available when non-empty; original when the image file exists.
        if (mode.equals("text")) return !song.score.isEmpty();
        if (mode.equals("original")) {
            return !song.image.isEmpty() && new File(store.directory, song.image).isFile();
        }
        try {
            JSONObject document = new ScoreFiles(context).load(song.scoreDocumentId);
            // Rendered modes need a loadable document that is not deleted, not image-only, has
            // non-empty text, and uses a mode that ScoreDisplayContract.rendered accepts. Any load
            // failure counts as unavailable.
            return !document.optBoolean("deleted") && !document.optBoolean("imageOnly")
                    && !document.optString("text").isEmpty()
                    && ScoreDisplayContract.rendered(mode);
        } catch (Exception ignored) { return false; }
    }
}
