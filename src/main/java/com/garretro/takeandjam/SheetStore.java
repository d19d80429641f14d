/*
 * Keeps the library of sheet-music entries and everything attached to them: tags, books, notes,
 * display choices, ink annotations, page images, previews and PDF import and export. It works in
 * one of two modes, chosen once in the constructor. When a ProjectStore is present, entries, tags,
 * notes and books come from project records and collections. Otherwise entries are merged from
 * MusicStore songs and ScoreFiles documents, with tags, books and per-entry metadata kept in a
 * versioned JSON index in the store's directory. rebuild() refreshes the cached entries and the
 * document map; index edits copy the index, change the copy, write it, swap it in and rebuild.
 * Failures are recorded in error rather than thrown, except by the import methods.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;
import android.util.LruCache;

import com.garretro.takeandjam.SheetLibrary.Meta;
import com.garretro.takeandjam.SheetLibrary.Tag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide instance obtained through get(). Synchronized methods guard index, sheets and
 * documents on this instance's monitor. previewWaiters uses its own lock, so a finishing preview
 * render never has to wait on the store's monitor to wake its waiters.
 */
final class SheetStore {
    /**
     * Stroke coordinates use a page that is SPACE units wide. drawStrokes scales by width / SPACE,
     * so x = 500 lands at 297.5 on a 595-wide PDF page.
     */
    static final float SPACE = 1000;

    /**
     * Marks user-facing import rejections. Each carries a localized message, which separates them
     * from ordinary IOExceptions raised by file access.
     */
    static final class ImportFailure extends IOException {
        ImportFailure(String message) { super(message); }
    }

    /**
     * One annotation stroke. Each element of points is an {x, y} pair in SPACE units. The defaults
     * here are the same fallbacks that parse uses for missing fields.
     */
    static final class Stroke {
        String tool = "pen";
        int color = 0xFFFF3B30;
        float width = 10;
        final ArrayList<float[]> points = new ArrayList<>();
        JSONObject json() throws JSONException {
            JSONArray ps = new JSONArray();
            // Coordinates are flattened to x, y, x, y and rounded to one decimal: 12.34 becomes
            // round(123.4) / 10.0 = 12.3. This rounding is what lets writeStrokes detect an
            // unchanged save by comparing bytes.
            for (var p : points) { ps.put(Math.round(p[0] * 10f) / 10.0); ps.put(Math.round(p[1] * 10f) / 10.0); }
            return new JSONObject().put("tool", tool).put("color", color).put("width", width).put("points", ps);
        }
        /**
         * Missing fields fall back to the field defaults. Points are read two values at a time, so
         * a trailing odd value is dropped: five numbers give two points. A non-numeric entry reads
         * through optDouble as NaN.
         */
        static Stroke parse(JSONObject j) {
            var s = new Stroke();
            s.tool = j.optString("tool", "pen"); s.color = j.optInt("color", 0xFFFF3B30);
            s.width = (float) j.optDouble("width", 10);
            var ps = j.optJSONArray("points");
            if (ps != null) for (int i = 0; i + 1 < ps.length(); i += 2)
                s.points.add(new float[]{(float) ps.optDouble(i), (float) ps.optDouble(i + 1)});
            return s;
        }
    }

    private static SheetStore shared;

    /**
     * Holds only the application context, so the long-lived singleton does not keep an activity
     * alive.
     */
    static synchronized SheetStore get(Context context) {
        if (shared == null) shared = new SheetStore(context.getApplicationContext());
        return shared;
    }

    private final Context context;
    /**
     * Null in index mode. Nearly every public method branches on this field to pick the project
     * path or the index path.
     */
    private final ProjectStore projects;
    private final MusicStore music;
    /**
     * Stays null if constructing ScoreFiles failed. The constructor then records the message in
     * error.
     */
    private ScoreFiles scores;
    private final File directory;
    /**
     * Replaced as a whole by commit and never changed in place. Edits work on a deep copy from
     * copy(), so a failed write leaves the live index untouched.
     */
    private SheetLibrary.Index index = new SheetLibrary.Index();
    /**
     * Set to false once loading failed. commit then refuses to write, so the unreadable file on
     * disk is never overwritten by a partial index.
     */
    private boolean indexReadable = true;
    /**
     * The project revision read just before the last project rebuild. rootSheets compares it with
     * the current revision to skip needless rebuilds. The initial -1 never matches, which forces
     * the first rebuild.
     */
    private long rebuiltProjectsRevision = -1;
    /**
     * The list from the last rebuild. Public getters hand out copies, but the Summary objects
     * themselves are shared.
     */
    private List<SheetLibrary.Summary> sheets = new ArrayList<>();
    /**
     * Score document JSON keyed by document id. It is cleared and refilled on each rebuild and
     * also updated when a display preview is saved.
     */
    private final HashMap<String, JSONObject> documents = new HashMap<>();
    /**
     * Holds at most 48 bitmaps; the default sizeOf counts every entry as one. The whole cache is
     * cleared whenever a display preview is found or stored.
     */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<>(48);
    /**
     * Incremented on every index commit and every preview store. It is part of RootRevision, so
     * observers see cover changes even when no project changed.
     */
    private long coverRevision;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HashMap<String, ArrayList<DisplayPreviewCallback>> previewWaiters = new HashMap<>();
    /**
     * The last failure message. It is overwritten by each new failure and read-and-cleared by
     * takeError.
     */
    String error;

    /**
     * Receives null on success or the exception that stopped the preview. Every path in this class
     * posts or delivers it exactly once per request.
     */
    interface DisplayPreviewCallback { void complete(Exception failure); }

    /**
     * A comparable snapshot of everything that can change what the root list shows, including the
     * current display-preview context string.
     */
    record RootRevision(long projects, long music, long covers, String display) {}

    private SheetStore(Context context) { this(context, new File(context.getFilesDir(), "sheets"), null); }

    /**
     * A non-null scores argument makes useProjects false, so the test store runs in index mode
     * against the given directory.
     */
    static SheetStore forTesting(Context context, File directory, ScoreFiles scores) {
        return new SheetStore(context.getApplicationContext(), directory, scores);
    }

    /**
     * Only the production path, where testScores is null, enables project mode.
     */
    private SheetStore(Context context, File directory, ScoreFiles testScores) {
        this(context, directory, testScores, MusicStore.get(context), testScores == null);
    }

    /**
     * Always enables project mode and takes the MusicStore from the caller instead of the shared
     * one.
     */
    SheetStore(Context context, File directory, ScoreFiles scores, MusicStore music) {
        this(context, directory, scores, music, true);
    }

    /**
     * The order matters. scores must be set before rebuild() lists documents, and loadIndex() must
     * run first so that rebuild can attach index tags and notes to the summaries.
     */
    private SheetStore(Context context, File directory, ScoreFiles scores,
                       MusicStore music, boolean useProjects) {
        this.context = context;
        this.music = music;
        // In index mode music is still used for songs. Only the project store is left unset.
        this.projects = useProjects ? music.projectStore() : null;
        this.directory = directory;
        this.scores = scores;
        if (scores == null) try { this.scores = new ScoreFiles(context); }
        catch (IOException failure) { error = failure.getMessage(); }
        loadIndex(); rebuild();
    }

    private File indexFile() { return new File(directory, "index.json"); }

    /**
     * A missing file leaves the empty index in place and keeps writes enabled. The version must be
     * exactly 1; tags and meta are required and books is optional. Everything is parsed into
     * loaded and assigned only at the end, so a parse failure part way through never installs a
     * half-read index.
     */
    private void loadIndex() {
        File f = indexFile();
        if (!f.isFile()) return;
        try {
            var root = new JSONObject(new String(new AtomicFile(f).readFully(), StandardCharsets.UTF_8));
            if (root.getInt("version") != 1) throw new IOException("version");
            var loaded = new SheetLibrary.Index();
            var tags = root.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) loaded.tags.add(new Tag(tags.getJSONObject(i).getString("id"),
                    tags.getJSONObject(i).getString("name")));
            var books = root.optJSONArray("books");
            if (books != null) for (int i = 0; i < books.length(); i++) loaded.books.add(new SheetLibrary.Book(
                    books.getJSONObject(i).getString("id"), books.getJSONObject(i).getString("name")));
            var meta = root.getJSONObject("meta");
            for (var it = meta.keys(); it.hasNext();) {
                var key = it.next(); var item = meta.getJSONObject(key); var value = new Meta();
                var ids = item.optJSONArray("tagIDs");
                if (ids != null) for (int i = 0; i < ids.length(); i++) value.tagIds.add(ids.getString(i));
                // optString yields an empty string for absent keys, so note, displayChoice and
                // bookId are never null after loading. This matches commit leaving empty values
                // out.
                value.note = item.optString("note"); value.displayChoice = item.optString("displayChoice"); value.bookId = item.optString("bookID");
                loaded.meta.put(key, value);
            }
            index = loaded;
        } catch (Exception ignored) {
            // 只停止索引写入，不能修改或移动用户文件。
            indexReadable = false;
            error = L10n.t("歌谱标签无法读取，原文件已保留。");
        }
    }

    /**
     * Empty note, displayChoice and bookId are left out of the file, and loadIndex turns them back
     * into empty strings. index is swapped in only after ScoreFiles.write returns, and
     * coverRevision plus rebuild then push the new tags and notes into the summaries.
     */
    private void commit(SheetLibrary.Index value) {
        if (!indexReadable) { error = L10n.t("歌谱标签无法读取，原文件已保留。"); return; }
        try {
            var tags = new JSONArray(); for (var tag : value.tags)
                tags.put(new JSONObject().put("id", tag.id).put("name", tag.name));
            var books = new JSONArray(); for (var book : value.books)
                books.put(new JSONObject().put("id", book.id).put("name", book.name));
            var meta = new JSONObject(); for (var entry : value.meta.entrySet()) {
                var item = new JSONObject().put("tagIDs", new JSONArray(entry.getValue().tagIds));
                if (!entry.getValue().note.isEmpty()) item.put("note", entry.getValue().note);
                if (!entry.getValue().displayChoice.isEmpty()) item.put("displayChoice", entry.getValue().displayChoice);
                if (!entry.getValue().bookId.isEmpty()) item.put("bookID", entry.getValue().bookId);
                meta.put(entry.getKey(), item);
            }
            // The sheets directory may not exist before the first write, for example on a fresh
            // install or a test directory.
            directory.mkdirs();
            ScoreFiles.write(indexFile(), new JSONObject().put("version", 1).put("tags", tags)
                    .put("books", books).put("meta", meta).toString().getBytes(StandardCharsets.UTF_8));
            index = value; coverRevision++; rebuild();
        } catch (Exception failure) { error = failure.getMessage(); }
    }

    /**
     * A deep copy, including Meta.copy() for each entry. A change lambda mutating the copy
     * therefore cannot alter the live index before commit decides whether to keep it.
     */
    private SheetLibrary.Index copy() {
        var value = new SheetLibrary.Index();
        for (var tag : index.tags) value.tags.add(new Tag(tag.id, tag.name));
        for (var book : index.books) value.books.add(new SheetLibrary.Book(book.id, book.name));
        for (var entry : index.meta.entrySet()) value.meta.put(entry.getKey(), entry.getValue().copy());
        return value;
    }

    private void edit(Consumer<SheetLibrary.Index> change) {
        var updated = copy(); change.accept(updated); commit(updated);
    }

    /**
     * In project mode the revision is read before rebuilding. If a project change lands during the
     * rebuild, the stored value is already stale, and the next rootSheets call rebuilds again
     * instead of keeping outdated entries.
     */
    synchronized void rebuild() {
        if (projects != null) {
            long revision = projects.revision();
            rebuildProjects(); rebuiltProjectsRevision = revision; return;
        }
        var songList = new ArrayList<SheetLibrary.Song>();
        for (var song : music.songs()) {
            // Songs with no image file name, or with a non-empty phrase, are skipped, as are songs
            // whose image file is missing on disk.
            if (song.image.isEmpty() || !song.phrase.isEmpty()) continue;
            var image = new File(music.directory, song.image);
            if (!image.isFile()) continue;
            // The modified time is the later of when the song was added and when its image file
            // last changed. Replacing the image therefore moves the entry up in date order.
            songList.add(new SheetLibrary.Song(song.id, song.name, song.scoreDocumentId,
                    Math.max(song.added, image.lastModified())));
        }
        var docs = new ArrayList<SheetLibrary.Document>();
        // Cleared first so deleted documents drop out. If scores.list() throws, the map holds
        // whatever was read before the failure, error is set, and the merge still runs with that
        // partial list.
        documents.clear();
        try {
            if (scores != null) for (var data : scores.list()) {
                documents.put(data.optString("id"), data);
                docs.add(new SheetLibrary.Document(data.optString("id"), data.optString("title"),
                        !data.optBoolean("imageOnly"), ScoreFiles.pageCount(data), data.optLong("updated")));
            }
        } catch (Exception failure) { error = failure.getMessage(); }
        var built = SheetLibrary.merge(songList, docs);
        for (var summary : built) {
            // Only tag ids whose Tag still exists are copied, so a deleted tag disappears from
            // summaries without rewriting every meta entry.
            var meta = index.meta(summary.key); for (var id : meta.tagIds)
                if (index.tagById(id) != null) summary.tagIds.add(id);
            summary.note = meta.note; summary.bookId = index.bookId(summary.key);
        }
        sheets = built;
    }

    /**
     * Builds one summary per project that has score content. The key is the song key of the audio
     * id when the original is audio or there is no score id; otherwise it is the score key of the
     * document id. Notes and tags come from the record, not from the index.
     */
    private void rebuildProjects() {
        documents.clear();
        try {
            if (scores != null) for (var data : scores.list()) documents.put(data.optString("id"), data);
        } catch (Exception failure) { error = failure.getMessage(); }
        var result = new ArrayList<SheetLibrary.Summary>();
        for (var record : projects.projectsForContent(ProjectLibrary.Content.SCORE, "all", "")) {
            var summary = new SheetLibrary.Summary();
            var original = record.original();
            summary.projectId = record.id();
            summary.originalRevision = record.originalRevision();
            summary.inputGeneration = record.inputGeneration();
            summary.recordingId = record.audioID() == null ? "" : record.audioID();
            summary.documentId = record.scoreID() == null ? "" : record.scoreID();
            summary.key = original != null && "audio".equals(original.kind())
                    || summary.documentId.isEmpty()
                    ? SheetLibrary.songKey(summary.recordingId) : SheetLibrary.scoreKey(summary.documentId);
            summary.title = record.title();
            summary.note = record.note();
            // Falls back to the creation time when the record reports no positive activity time.
            summary.modifiedAt = record.activity() > 0 ? record.activity() : record.created();
            var data = documents.get(summary.documentId);
            // A summary counts as recognized only when its document is cached and not marked
            // imageOnly. A missing document counts as unrecognized.
            summary.recognized = data != null && !data.optBoolean("imageOnly");
            // A project without an original is treated as one page.
            summary.pageCount = original == null ? 1 : original.pages();
            for (var id : record.tags()) if (index.tagById(id) != null) summary.tagIds.add(id);
            result.add(summary);
        }
        sheets = result;
    }

    /**
     * Always rebuilds first, so this is the fresh but costly accessor. rootSheets rebuilds only
     * when the project revision changed.
     */
    synchronized List<SheetLibrary.Summary> sheets() { rebuild(); return new ArrayList<>(sheets); }
    ProjectStore projectStore() { return projects; }
    /**
     * Returns null in index mode, where no revision tracking exists.
     */
    synchronized RootRevision rootRevision() {
        return projects == null ? null : new RootRevision(projects.revision(), music.revision(),
                coverRevision, displayPreviewContext());
    }
    /**
     * Index mode has no revision to compare, so it rebuilds on every call. Project mode rebuilds
     * only when the project store's revision moved since the last rebuild.
     */
    synchronized List<SheetLibrary.Summary> rootSheets() {
        if (projects == null || rebuiltProjectsRevision != projects.revision()) rebuild();
        return new ArrayList<>(sheets);
    }
    /**
     * In index mode the cached list is filtered by bookId with no rebuild. In project mode the
     * project store decides membership and order, and projects missing from the cached list are
     * dropped.
     */
    synchronized List<SheetLibrary.Summary> sheets(String bookId) {
        if (projects == null) {
            var result = new ArrayList<SheetLibrary.Summary>();
            for (var sheet : sheets) if (sheet.bookId.equals(bookId)) result.add(sheet);
            return result;
        }
        var byProject = new HashMap<String, SheetLibrary.Summary>();
        for (var sheet : sheets) byProject.put(sheet.projectId, sheet);
        var result = new ArrayList<SheetLibrary.Summary>();
        // The fixed book id that books() lists first is queried as "all". Every other id,
        // including "recent" and "favorites", is passed through unchanged as the query.
        var query = "5B00C000-0000-4000-8000-000000000001".equals(bookId) ? "all" : bookId;
        for (var project : projects.projectsForContent(ProjectLibrary.Content.SCORE, query, "")) {
            var summary = byProject.get(project.id());
            if (summary != null) result.add(summary);
        }
        return result;
    }
    synchronized void opened(SheetLibrary.Summary summary) {
        // 打开只写最近记录，不改谱面内容。
        if (projects == null || summary == null || summary.projectId.isEmpty()) return;
        projects.opened(summary.projectId, System.currentTimeMillis());
    }
    /**
     * Maps a sheet key to its project by prefix. For example, "song:42" looks up content kind
     * "audio" with id "42". Unknown prefixes, a null key or index mode give null.
     */
    private ProjectLibrary.Project projectForKey(String key) {
        if (projects == null || key == null) return null;
        if (key.startsWith("song:")) return projects.byContent("audio", key.substring(5));
        if (key.startsWith("score:")) return projects.byContent("score", key.substring(6));
        if (key.startsWith("project:")) return projects.project(key.substring(8));
        return null;
    }
    /**
     * When scores is a production instance, music.requireProjects() is called before any project
     * edit. The returned value is null in index mode, which callers use to choose the index path.
     */
    private ProjectStore editableProjects() {
        if (scores != null && scores.production()) music.requireProjects();
        return projects;
    }
    SheetLibrary.Summary sheet(String key) {
        // Searches only the cached list and does not rebuild, so a key created since the last
        // rebuild is not found.
        synchronized (this) { for (var sheet : sheets) if (sheet.key.equals(key)) return sheet; return null; }
    }
    synchronized List<Tag> tags() { return new ArrayList<>(index.tags); }
    /**
     * Starts from the index entry. For a key backed by a project, tags, note and book are replaced
     * by the project's values; the book is the first collection listing the project, or empty if
     * none does. displayChoice always stays from the index.
     */
    synchronized Meta meta(String key) {
        var result = index.meta(key).copy();
        var project = projectForKey(key);
        if (project != null) {
            result.tagIds.clear();
            result.tagIds.addAll(project.tags());
            result.note = project.note();
            result.bookId = "";
            for (var collection : projects.collections())
                if (collection.projectIDs().contains(project.id())) { result.bookId = collection.id(); break; }
        }
        return result;
    }
    /**
     * Tag ids that no longer resolve are skipped, so the result can be shorter than
     * summary.tagIds.
     */
    synchronized List<Tag> tags(SheetLibrary.Summary summary) {
        var result = new ArrayList<Tag>();
        for (var id : summary.tagIds) { var tag = index.tagById(id); if (tag != null) result.add(tag); }
        return result;
    }
    String takeError() { var value = error; error = null; return value; }

    /**
     * A one-element array carries the result out of the lambda. The tag is then looked up by name
     * in the index that is live after commit. If the write failed, that lookup runs against the
     * previous index.
     */
    synchronized Tag createTag(String name) {
        var created = new Tag[]{null};
        edit(value -> created[0] = value.addTag(name));
        return created[0] == null ? null : index.tag(created[0].name);
    }
    /**
     * Returns false when the index copy rejects the rename. A true result means the rename was
     * accepted; a failed write shows up only through error.
     */
    boolean renameTag(String id, String name) {
        synchronized (this) {
            var updated = copy();
            if (!updated.renameTag(id, name)) return false;
            commit(updated); return true;
        }
    }
    /**
     * Tag definitions live in the index in both modes. Only the per-entry tag assignments move to
     * projects in project mode.
     */
    synchronized void deleteTag(String id) { edit(value -> value.deleteTag(id)); }
    /**
     * Adding a tag that is already assigned is a no-op in both modes. In project mode each key's
     * project is written separately.
     */
    synchronized void addTag(String tag, List<String> keys) {
        if (projects != null) { editProjectMetadata(keys, meta -> {
            if (!meta.tagIds.contains(tag)) meta.tagIds.add(tag); }); return; }
        edit(value -> { for (var key : keys) value.update(key, meta -> { if (!meta.tagIds.contains(tag)) meta.tagIds.add(tag); }); });
    }
    synchronized void removeTag(String tag, List<String> keys) {
        if (projects != null) { editProjectMetadata(keys, meta -> meta.tagIds.remove(tag)); return; }
        edit(value -> { for (var key : keys) value.update(key, meta -> meta.tagIds.remove(tag)); });
    }
    synchronized void setNote(String key, String value) {
        // The note is trimmed before it is stored in both modes.
        if (projects != null) { editProjectMetadata(List.of(key), meta -> meta.note = value.trim()); return; }
        edit(index -> index.update(key, meta -> meta.note = value.trim())); }
    /**
     * For each key the merged metadata is read from the project, the change is applied, and tags
     * and note are written back. Keys without a project are skipped. The first RuntimeException
     * stops the remaining keys and also skips the rebuild.
     */
    private void editProjectMetadata(List<String> keys, Consumer<Meta> change) {
        try {
            for (var key : keys) {
                var project = projectForKey(key); if (project == null) continue;
                var meta = meta(key); change.accept(meta);
                projects.metadata(project.id(), meta.tagIds, meta.note);
            }
            rebuild();
        } catch (RuntimeException failure) { error = failure.getMessage(); }
    }

    boolean projectBooks() { return projects != null; }
    /**
     * In index mode the index supplies its books, including a default named from the localized
     * string. Project mode lists three fixed entries, then one entry per collection in the store's
     * order.
     */
    synchronized List<SheetLibrary.Book> books() {
        if (projects == null) return index.allBooks(L10n.t("默认歌本"));
        var result = new ArrayList<SheetLibrary.Book>();
        result.add(new SheetLibrary.Book("5B00C000-0000-4000-8000-000000000001", L10n.t("全部项目")));
        result.add(new SheetLibrary.Book("recent", L10n.t("最近使用")));
        result.add(new SheetLibrary.Book("favorites", L10n.t("我的收藏")));
        for (var collection : projects.collections()) result.add(new SheetLibrary.Book(collection.id(), collection.name()));
        return result;
    }
    /**
     * Goes through books(), so in project mode each lookup rereads the collections.
     */
    SheetLibrary.Book book(String id) { synchronized (this) { for (var book : books()) if (book.id.equals(id)) return book; return null; } }
    synchronized int sheetCount(String id) { return sheets(id).size(); }
    /**
     * The count plus the first two sheets. Index mode sorts newest first; project mode keeps the
     * order the project store returned. The sublist is copied so the cover does not depend on the
     * list it came from.
     */
    synchronized BookCover bookCover(String id) {
        var all = sheets(id); if (projects == null) all.sort((a, b) -> Long.compare(b.modifiedAt, a.modifiedAt));
        return new BookCover(all.size(), new ArrayList<>(all.subList(0, Math.min(2, all.size()))));
    }
    /**
     * In project mode a name that cleans to empty returns null. A non-default book whose folded
     * name matches the cleaned name is returned instead of creating a duplicate. The new
     * collection is read back through book() so the result has the same shape as other books.
     */
    synchronized SheetLibrary.Book createBook(String name) {
        try {
            if (editableProjects() != null) {
                var clean = SheetLibrary.Index.cleanedBookName(name);
                if (clean.isEmpty()) return null;
                for (var book : books()) if (!book.isDefault() &&
                        SheetLibrary.fold(book.name).equals(SheetLibrary.fold(clean))) return book;
                return book(projects.createCollection(clean, null));
            }
            var created = new SheetLibrary.Book[]{null};
            edit(value -> created[0] = value.addBook(name));
            return created[0] == null ? null : index.book(created[0].name);
        } catch (RuntimeException failure) { error = failure.getMessage(); return null; }
    }
    /**
     * In project mode, missing ids, default books and names that clean to empty are refused with
     * false.
     */
    synchronized boolean renameBook(String id, String name) {
        try {
            if (editableProjects() != null) {
                var book = book(id); var clean = SheetLibrary.Index.cleanedBookName(name);
                if (book == null || book.isDefault() || clean.isEmpty()) return false;
                projects.renameCollection(id, clean);
                return true;
            }
            var updated = copy(); if (!updated.renameBook(id, name)) return false;
            commit(updated); return true;
        } catch (RuntimeException failure) { error = failure.getMessage(); return false; }
    }
    synchronized void deleteBook(String id) {
        try {
            if (editableProjects() != null) projects.deleteCollection(id);
            else edit(index -> index.deleteBook(id));
        } catch (RuntimeException failure) { error = failure.getMessage(); }
    }
    /**
     * In project mode keys are turned into project ids and added to the target collection; keys
     * without a project are silently dropped. Index mode records bookId on each key's meta.
     */
    synchronized void move(List<String> keys, String bookId) {
        try {
            if (editableProjects() == null) { edit(index -> index.move(keys, bookId)); return; }
            var ids = new ArrayList<String>();
            for (var key : keys) { var project = projectForKey(key); if (project != null) ids.add(project.id()); }
            projects.addCollectionMembers(bookId, ids);
        } catch (RuntimeException failure) { error = failure.getMessage(); }
    }

    /**
     * In project mode the project's original kind decides, and a project that has gone missing
     * counts as not having a song original. Index mode uses the summary's own hasSong().
     */
    private boolean songOriginal(SheetLibrary.Summary sheet) {
        if (projects != null && !sheet.projectId.isEmpty()) {
            var project = projects.project(sheet.projectId);
            return project != null && project.original() != null && "audio".equals(project.original().kind());
        }
        return sheet.hasSong();
    }

    /**
     * Returns null when the song is unknown, has no image name, or the file is gone, so callers
     * need only one null check.
     */
    private File songImage(SheetLibrary.Summary sheet) {
        var value = music.song(sheet.recordingId);
        if (value == null || value.image.isEmpty()) return null;
        var file = new File(music.directory, value.image);
        return file.isFile() ? file : null;
    }

    /**
     * "original" is offered when the source image exists: the song image for audio originals,
     * otherwise the document's "original.jpg". Rendered modes are added only for recognized
     * documents, so an image-only import yields just ["original"]. A cached document always comes
     * from scores, so scores is non-null when data is.
     */
    synchronized List<String> availableModes(SheetLibrary.Summary sheet) {
        var result = new ArrayList<String>();
        var data = documents.get(sheet.documentId);
        if (songOriginal(sheet) ? songImage(sheet) != null : data != null &&
                scores.hasImage(data, "original.jpg")) result.add("original");
        if (data != null && !data.optBoolean("imageOnly"))
            result.addAll(ScoreDisplayContract.RENDERED);
        return result;
    }
    /**
     * Song entries read the choice stored with the song, and "text" counts as no choice. Other
     * entries use the index displayChoice. ScoreDisplayContract.resolve then reconciles the choice
     * with the modes actually available.
     */
    synchronized String defaultMode(SheetLibrary.Summary sheet) {
        var choice = ""; if (sheet.hasSong()) {
            var song = music.song(sheet.recordingId);
            choice = song != null && !SongScore.choice(song).equals("text") ? SongScore.choice(song) : "";
        } else choice = index.meta(sheet.key).displayChoice;
        return ScoreDisplayContract.resolve(choice, availableModes(sheet));
    }
    /**
     * Values that are not currently available are ignored. Song entries store the choice through
     * music.scoreAttachment; other entries store it in the index.
     */
    synchronized void setDefaultMode(SheetLibrary.Summary sheet, String value) {
        if (!availableModes(sheet).contains(value)) return;
        if (sheet.hasSong()) {
            var song = music.song(sheet.recordingId);
            if (song != null) music.scoreAttachment(song, song.score, value);
        } else edit(index -> index.update(sheet.key, meta -> meta.displayChoice = value));
    }
    /**
     * Only "original" can span several pages, and it counts as at least one page even when
     * pageCount is 0. Every rendered mode is a single page.
     */
    int pageCount(SheetLibrary.Summary sheet, String mode) {
        return mode.equals("original") ? Math.max(1, sheet.pageCount) : 1;
    }
    int effectivePageCount(SheetLibrary.Summary sheet) { return pageCount(sheet, defaultMode(sheet)); }
    private byte[] bytes(SheetLibrary.Summary sheet, String mode, int page) throws IOException {
        // Only the map read holds the monitor. The file reads and preview lookups below run
        // unlocked so they never block other store calls.
        JSONObject data; synchronized (this) { data = documents.get(sheet.documentId); }
        return switch (mode) {
            case "original" -> {
                if (songOriginal(sheet)) {
                    var file = songImage(sheet); yield file == null ? null : Files.readAllBytes(file.toPath());
                }
                yield scores.pageImage(data, page);
            }
            // Rendered modes return only a preview already stored for the current display context.
            // They give null until prepareDisplayPreview has produced one.
            default -> data == null || !ScoreDisplayContract.rendered(mode) ? null
                    : scores.displayPreview(data, mode, displayPreviewContext());
        };
    }

    /**
     * An unknown document gets one rebuild in case it was created since the last one. If it is
     * still unknown, "numbered" is returned.
     */
    synchronized String defaultModeForDocument(String documentId) {
        var sheet = sheetForDocument(documentId);
        if (sheet == null) { rebuild(); sheet = sheetForDocument(documentId); }
        return sheet == null ? "numbered" : defaultMode(sheet);
    }

    /**
     * Works from the song alone without a cached summary. It builds the same kind of mode list as
     * availableModes and rebuilds once if the linked document is not yet cached.
     */
    synchronized String defaultModeForSong(String songId) {
        var song = music.song(songId); if (song == null) return "original";
        var modes = new ArrayList<String>();
        if (songImage(summaryForSong(song)) != null) modes.add("original");
        var data = documents.get(song.scoreDocumentId);
        if (data == null && !song.scoreDocumentId.isEmpty()) { rebuild(); data = documents.get(song.scoreDocumentId); }
        if (data != null && !data.optBoolean("imageOnly")) modes.addAll(ScoreDisplayContract.RENDERED);
        var choice = SongScore.choice(song);
        return ScoreDisplayContract.resolve("text".equals(choice) ? "" : choice, modes);
    }

    /**
     * Returns {song display name, document title}, and both are null when the document cannot be
     * loaded. The song is found through sourceSongId. Only when that field is empty are all songs
     * scanned for one linked to this document, so a stale sourceSongId gives a null name.
     */
    synchronized String[] documentNaming(String documentId) {
        JSONObject data = null;
        try { if (scores != null) data = scores.load(documentId); } catch (Exception ignored) {}
        if (data == null) return new String[]{null, null};
        var songId = data.optString("sourceSongId");
        var song = songId.isEmpty() ? null : music.song(songId);
        if (songId.isEmpty()) for (var item : music.songs()) if (documentId.equals(item.scoreDocumentId)) { song = item; break; }
        return new String[]{song == null ? null : L10n.songName(song), data.optString("title")};
    }

    /**
     * The sheet is resolved under the lock, with one rebuild for unknown documents. The decode
     * itself runs unlocked and always uses page 0.
     */
    Bitmap documentImage(String documentId, String mode, int maxSide) {
        SheetLibrary.Summary sheet; synchronized (this) {
            sheet = sheetForDocument(documentId);
            if (sheet == null) { rebuild(); sheet = sheetForDocument(documentId); }
        }
        return sheet == null ? null : image(sheet, mode, 0, maxSide);
    }

    Bitmap songDisplayImage(String songId, String mode, int maxSide) {
        var song = music.song(songId); if (song == null) return null;
        synchronized (this) {
            // A rebuild is needed when the linked document is not cached yet. Without it, bytes()
            // would find no data for rendered modes and return null.
            if (!song.scoreDocumentId.isEmpty() && !documents.containsKey(song.scoreDocumentId)) rebuild();
        }
        return image(summaryForSong(song), mode, 0, maxSide);
    }

    /**
     * Fills only key, recordingId and documentId. Every other field keeps the Summary defaults,
     * which is all that image() and songImage() read.
     */
    private static SheetLibrary.Summary summaryForSong(MusicStore.Song song) {
        var summary = new SheetLibrary.Summary();
        summary.key = SheetLibrary.songKey(song.id);
        summary.recordingId = song.id;
        summary.documentId = song.scoreDocumentId;
        return summary;
    }

    /**
     * Reads sheets unlocked, so every caller holds the monitor. Both callers do.
     */
    private SheetLibrary.Summary sheetForDocument(String documentId) {
        for (var sheet : sheets) if (documentId.equals(sheet.documentId)) return sheet;
        return null;
    }

    /**
     * Non-rendered modes succeed at once because nothing has to be prepared. A missing summary or
     * document id fails. Either way the callback is posted to the main thread rather than called
     * directly.
     */
    void prepareDisplayPreview(SheetLibrary.Summary sheet, String mode, DisplayPreviewCallback callback) {
        if (!ScoreDisplayContract.rendered(mode)) { main.post(() -> callback.complete(null)); return; }
        if (sheet == null || sheet.documentId.isEmpty()) {
            main.post(() -> callback.complete(new IOException("无法读取谱面")));
            return;
        }
        prepareDisplayPreview(sheet.documentId, mode, callback);
    }

    /** 按文档 ID 准备排版预览；相同请求只渲染一次。 */
    void prepareDisplayPreview(String documentId, String mode, DisplayPreviewCallback callback) {
        // If a preview for the current context already exists, thumbnails are cleared,
        // coverRevision is bumped and the callback succeeds without rendering. A load or settings
        // failure goes straight to the callback. Otherwise the request joins, or starts, one
        // shared render for its key.
        JSONObject document; ScoreStudioPreferences settings; String displayContext;
        try {
            synchronized (this) { document = scores.load(documentId); }
            if (!ScoreDisplayContract.rendered(mode)) { main.post(() -> callback.complete(null)); return; }
            settings = displayPreviewSettings(); displayContext = displayPreviewContext(settings);
            if (scores.displayPreview(document, mode, displayContext) != null) {
                synchronized (this) { thumbnails.evictAll(); coverRevision++; }
                main.post(() -> callback.complete(null));
                return;
            }
        } catch (Exception failure) {
            main.post(() -> callback.complete(failure));
            return;
        }
        // 按文档、谱面文字、模式和显示语境合并等待者。
        var key = documentId + "|" + document.optString("text") + "|" + mode + "|" + displayContext;
        // The first caller for a key creates the waiter list and goes on to start the render.
        // Later identical requests only append their callback and return, and they are completed
        // when that single render finishes.
        synchronized (previewWaiters) {
            var waiters = previewWaiters.get(key);
            if (waiters != null) { waiters.add(callback); return; }
            waiters = new ArrayList<>(); waiters.add(callback); previewWaiters.put(key, waiters);
        }
        var request = document;
        ScoreDisplayPreviewRenderer.render(context, request, mode, settings, AppSettings.language(context),
                (picture, fault) -> {
                    var outcome = fault;
                    if (fault == null) try {
                        var current = scores.load(documentId);
                        if (!current.optString("text").equals(request.optString("text")))
                            throw new CancellationException("谱面已修改");
                        scores.saveDisplayPreview(current, mode, displayContext, picture);
                        synchronized (this) {
                            documents.put(documentId, current); thumbnails.evictAll(); coverRevision++;
                        }
                    } catch (Exception fileFailure) { outcome = fileFailure; }
                    ArrayList<DisplayPreviewCallback> completions;
                    synchronized (previewWaiters) { completions = previewWaiters.remove(key); }
                    if (completions != null) for (var item : completions) item.complete(outcome);
                });
    }

    /**
     * Reads the "display" preference; parse receives null when it was never saved.
     */
    private ScoreStudioPreferences displayPreviewSettings() {
        return ScoreStudioPreferences.parse(context
                .getSharedPreferences("ScoreStudioActivity", Context.MODE_PRIVATE).getString("display", null));
    }

    String displayPreviewContext() { return displayPreviewContext(displayPreviewSettings()); }

    /**
     * Combines the language with the font, gap and alignment settings. Changing any of them yields
     * a different context string, so previews stored for the old settings are no longer matched.
     */
    private String displayPreviewContext(ScoreStudioPreferences settings) {
        return ScoreDisplayContract.renderContext(AppSettings.language(context),
                settings.font, settings.gap, settings.aligned);
    }

    /**
     * Decodes in two passes. The first reads only the bounds. Then inSampleSize doubles while the
     * longer side divided by twice the sample is at least maxSide. For 4000 px and maxSide 480 the
     * sample becomes 8, the decode is 500 px, and the final scaling gives 480 px. A maxSide of 0
     * or less keeps full size. IO errors and OutOfMemoryError both return null.
     */
    Bitmap image(SheetLibrary.Summary sheet, String mode, int page, int maxSide) {
        try {
            var data = bytes(sheet, mode, page); if (data == null) return null;
            var bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // A non-positive width from the bounds pass means the bytes are not a decodable image.
            if (bounds.outWidth <= 0) return null;
            var options = new BitmapFactory.Options(); options.inSampleSize = 1;
            if (maxSide > 0) while (Math.max(bounds.outWidth, bounds.outHeight) /
                    (options.inSampleSize * 2) >= maxSide) options.inSampleSize *= 2;
            var bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null || maxSide <= 0 || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSide) return bitmap;
            var factor = maxSide / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
            var scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                    Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
            // createScaledBitmap can return the same bitmap, so the source is recycled only when a
            // new one was made.
            if (scaled != bitmap) bitmap.recycle();
            return scaled;
        } catch (IOException | OutOfMemoryError failure) { return null; }
    }

    /**
     * The cache key combines the sheet key, mode and modifiedAt, plus the display context for
     * rendered modes. An edited sheet or changed display settings therefore misses the cache. Null
     * results are not cached, so a missing preview is retried on the next call.
     */
    Bitmap thumbnail(SheetLibrary.Summary sheet) {
        var mode = defaultMode(sheet);
        var key = sheet.key + "|" + mode + "|" + sheet.modifiedAt +
                (ScoreDisplayContract.rendered(mode) ? "|" + displayPreviewContext() : "");
        var cached = thumbnails.get(key); if (cached != null) return cached;
        var image = image(sheet, mode, 0, 480); if (image != null) thumbnails.put(key, image);
        return image;
    }

    /**
     * Rejects an empty list and more than 50 pages. Every page is decoded and re-encoded as
     * quality-90 JPEG before anything is created, so one unreadable page leaves the library
     * unchanged.
     */
    String importImages(List<byte[]> pages, String title) throws Exception {
        if (pages.isEmpty()) throw new ImportFailure(L10n.t("无法读取所选文件"));
        if (pages.size() > 50) throw new ImportFailure(L10n.t("页数过多，最多支持 {0} 页").replace("{0}", "50"));
        var converted = new ArrayList<byte[]>();
        for (var data : pages) {
            Bitmap bitmap;
            try { bitmap = ScoreImageReview.decode(data); }
            catch (IOException failure) { throw new ImportFailure(L10n.t("无法读取所选文件")); }
            converted.add(jpeg(bitmap, 90));
        }
        return create(converted, title);
    }

    /**
     * Each page is rendered with its longer side scaled to 3200 px, but never enlarged more than 4
     * times. A 595×842 page gets factor 3.80 and a 2261×3200 bitmap; a 200×100 page is capped at
     * 4, giving 800×400. The PDF bytes are then read again with a 100 MiB bound and kept as the
     * document's original.
     */
    String importPdf(Uri uri, String title) throws Exception {
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        if (descriptor == null) throw new ImportFailure(L10n.t("无法读取所选文件"));
        var images = new ArrayList<byte[]>();
        // Closes both the renderer and the descriptor. SecurityException and IllegalStateException
        // raised while rendering are reported as ImportFailure instead.
        try (descriptor; var renderer = new PdfRenderer(descriptor)) {
            int count = renderer.getPageCount();
            if (count <= 0) throw new ImportFailure(L10n.t("无法读取所选文件"));
            if (count > 50) throw new ImportFailure(L10n.t("页数过多，最多支持 {0} 页").replace("{0}", "50"));
            for (int i = 0; i < count; i++) try (var page = renderer.openPage(i)) {
                if (page.getWidth() <= 0 || page.getHeight() <= 0) throw new ImportFailure(L10n.t("无法读取所选文件"));
                float factor = Math.min(3200f / Math.max(page.getWidth(), page.getHeight()), 4f);
                var bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * factor)),
                        Math.max(1, Math.round(page.getHeight() * factor)), Bitmap.Config.ARGB_8888);
                // Pages are rendered onto a white background rather than a transparent one.
                bitmap.eraseColor(0xFFFFFFFF);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                images.add(jpeg(bitmap, 88));
            }
        } catch (SecurityException | IllegalStateException failure) {
            throw new ImportFailure(L10n.t("无法读取所选文件"));
        }
        byte[] original;
        try (var stream = context.getContentResolver().openInputStream(uri)) {
            original = ScoreStudioActivity.bounded(stream, 100 * 1024 * 1024);
        }
        return create(images, title, original);
    }

    /**
     * Draws the source over white before compressing, since JPEG has no alpha channel. The source
     * is always recycled in finally, so callers must not use it afterwards. An encoded page larger
     * than 25 MiB is rejected.
     */
    private static byte[] jpeg(Bitmap source, int quality) throws IOException {
        try {
            var flat = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            var canvas = new Canvas(flat); canvas.drawColor(0xFFFFFFFF); canvas.drawBitmap(source, 0, 0, null);
            var output = new ByteArrayOutputStream(); flat.compress(Bitmap.CompressFormat.JPEG, quality, output); flat.recycle();
            var data = output.toByteArray();
            if (data.length > 25 * 1024 * 1024) throw new ImportFailure(L10n.t("文件过大，每页需小于 25 MB"));
            return data;
        } finally { source.recycle(); }
    }

    private synchronized String create(List<byte[]> pages, String title) throws Exception {
        return create(pages, title, null);
    }

    /**
     * Line breaks in the title become spaces, and a title that is blank after trimming gets the
     * localized default. Rebuilding here makes the returned score key resolvable through sheet()
     * right away.
     */
    private synchronized String create(List<byte[]> pages, String title, byte[] originalPdf)
            throws Exception {
        var cleaned = title.replaceAll("\\R", " ").trim();
        if (cleaned.isEmpty()) cleaned = L10n.t("未命名歌谱");
        var document = scores.createImageOnly(cleaned, pages, originalPdf); rebuild();
        return SheetLibrary.scoreKey(document.getString("id"));
    }

    /**
     * Project mode first checks that the key still resolves to the same project. It then passes
     * the summary's inputGeneration and title as the expected state, together with the record's
     * current ids, so the project store receives what the caller last saw. The title there has its
     * line breaks replaced but is not trimmed.
     */
    synchronized void rename(SheetLibrary.Summary sheet, String title) {
        try {
            if (editableProjects() != null) {
                var record = projectForKey(sheet.key); if (record == null || !record.id().equals(sheet.projectId))
                    throw new IllegalStateException("乐谱已移除");
                var expected = new ProjectLibrary.Input(sheet.projectId,
                        record.audioID(), record.scoreID(), sheet.inputGeneration,
                        record.jamGeneration(), sheet.title, record.favorite());
                projects.rename(expected, title.replaceAll("\\R", " "));
                rebuild(); return;
            }
            // In index mode only document-only entries can be renamed. Song entries, entries
            // without a document and blank titles are left unchanged without an error.
            if (sheet.hasSong() || sheet.documentId.isEmpty()) return;
            var data = scores.load(sheet.documentId);
            var cleaned = title.replaceAll("\\R", " ").trim(); if (cleaned.isEmpty()) return;
            data.put("title", cleaned).put("renamed", true).put("updated", System.currentTimeMillis());
            scores.commit(data); rebuild();
        } catch (Exception failure) { error = failure.getMessage(); }
    }

    /**
     * Project mode gathers project ids into an ordered set, so two keys for one project remove it
     * once. Index mode handles keys one by one: it unlinks the song's score and image, deletes the
     * document and the annotations, and clears the index meta. The first failure stops the
     * remaining keys, but the final rebuild still runs.
     */
    synchronized void delete(List<String> keys) {
        try {
            if (editableProjects() != null) {
                var ids = new LinkedHashSet<String>();
                for (var key : keys) { var project = projectForKey(key); if (project != null) ids.add(project.id()); }
                projects.removeProjects(ids); rebuild(); return;
            }
        } catch (RuntimeException failure) { error = failure.getMessage(); return; }
        for (var key : keys) {
            var sheet = sheet(key); if (sheet == null) continue;
            try {
                var data = sheet.documentId.isEmpty() ? null : scores.load(sheet.documentId);
                if (sheet.hasSong()) {
                    var song = music.song(sheet.recordingId);
                    if (song != null) { music.linkScore(song, ""); music.removeScoreImage(song); }
                }
                if (data != null) scores.deleteDocument(data);
                deleteTree(annotationDirectory(key));
                // Each key commits the index on its own, so keys handled before a failure stay
                // deleted.
                edit(index -> index.update(key, meta -> { meta.tagIds.clear(); meta.note = ""; meta.displayChoice = ""; meta.bookId = ""; }));
            } catch (Exception failure) { error = failure.getMessage(); break; }
        }
        rebuild();
    }
    /**
     * Children are removed first because a directory can only be deleted once empty. Failed
     * deletions are ignored.
     */
    private static void deleteTree(File file) {
        var children = file.listFiles();
        if (children != null) for (var child : children) deleteTree(child);
        file.delete();
    }

    private File annotationDirectory(String key) {
        return new File(new File(directory, "annotations"), SheetLibrary.directoryName(key));
    }
    /**
     * Mode "original" and page 2 give "original-2.json" inside the key's annotation directory.
     */
    private File annotationFile(String key, String mode, int page) {
        return new File(annotationDirectory(key), mode + "-" + page + ".json");
    }
    /**
     * Original-mode ink on a project with an original revision is stored under a key that carries
     * that revision. K with revision r3 becomes "K:original:r3", so a new original starts with no
     * ink. Other modes, or a missing revision, use the plain key.
     */
    private String annotationKey(String key, String mode, String revision) {
        return "original".equals(mode) && revision != null ? key + ":original:" + revision : key;
    }

    /**
     * Takes the revision from the live project record. The summary overload below uses the
     * summary's cached originalRevision instead.
     */
    List<Stroke> strokes(String key, String mode, int page) {
        var project = projectForKey(key);
        return readStrokes(annotationKey(key, mode, project == null ? null : project.originalRevision()), mode, page);
    }
    List<Stroke> strokes(SheetLibrary.Summary sheet, String mode, int page) {
        return readStrokes(annotationKey(sheet.key, mode, sheet.originalRevision), mode, page);
    }
    /**
     * A missing file or any parse error yields an empty list rather than an error.
     */
    private List<Stroke> readStrokes(String annotationKey, String mode, int page) {
        var result = new ArrayList<Stroke>();
        var file = annotationFile(annotationKey, mode, page); if (!file.isFile()) return result;
        try {
            var strokes = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8))
                    .getJSONArray("strokes");
            for (int i = 0; i < strokes.length(); i++) result.add(Stroke.parse(strokes.getJSONObject(i)));
        } catch (Exception ignored) {}
        return result;
    }
    /**
     * Records project activity only when writeStrokes reports a real change and the key belongs to
     * a project.
     */
    void saveStrokes(String key, String mode, int page, List<Stroke> value) {
        var project = projectForKey(key);
        var changed = writeStrokes(annotationKey(key, mode, project == null ? null : project.originalRevision()), mode, page, value);
        if (changed && project != null) recordActivity(project.id());
    }
    void saveStrokes(SheetLibrary.Summary sheet, String mode, int page, List<Stroke> value) {
        var project = projectForKey(sheet.key);
        // In project mode, writes for a sheet whose project no longer resolves are dropped.
        if (projects != null && project == null) return;
        var changed = writeStrokes(annotationKey(sheet.key, mode, sheet.originalRevision), mode, page, value);
        if (changed && project != null) recordActivity(project.id());
    }
    private void recordActivity(String projectId) {
        try {
            projects.recordActivity(projectId);
        } catch (RuntimeException failure) {
            error = failure.getMessage();
        }
    }

    /**
     * Returns true only when the file really changed. An empty list deletes an existing file, and
     * bytes identical to the saved ones skip the write. Errors are recorded and count as no
     * change.
     */
    private boolean writeStrokes(String key, String mode, int page, List<Stroke> value) {
        var file = annotationFile(key, mode, page);
        try {
            if (value.isEmpty()) {
                // 不为“本来没有”的批注创建目录、父节点或空 JSON；清空也只删除
                // 现存叶文件，成功返回“真实变更”给项目活动，从而不污染最近。
                if (!file.exists()) return false;
                if (!file.delete()) throw new IOException("无法删除批注");
                return true;
            }
            file.getParentFile().mkdirs();
            var strokes = new JSONArray(); for (var stroke : value) strokes.put(stroke.json());
            var bytes = new JSONObject().put("version", 1).put("strokes", strokes)
                    .toString().getBytes(StandardCharsets.UTF_8);
            // Because json() rounds to one decimal, saving the same strokes again produces
            // identical bytes. This keeps an unchanged save from counting as project activity.
            if (file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), bytes)) return false;
            ScoreFiles.write(file, bytes);
            return true;
        } catch (Exception failure) { error = failure.getMessage(); return false; }
    }

    /**
     * Maps SPACE units onto a canvas of the given width. A stroke width of 10 becomes 5.95 px on a
     * 595 page, with a floor of 1 px. A single-point stroke is drawn as a filled dot whose
     * diameter equals the stroke width.
     */
    static void drawStrokes(Canvas canvas, List<Stroke> strokes, float width) {
        float factor = width / SPACE;
        var paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (var stroke : strokes) {
            boolean highlighter = stroke.tool.equals("highlighter");
            // Highlighters keep the stroke's RGB but use alpha 0x59, so 0xFFFF3B30 is drawn as
            // 0x59FF3B30. Their butt caps keep overlapping segments from adding round ends.
            paint.setColor(highlighter ? (stroke.color & 0x00FFFFFF) | 0x59000000 : stroke.color);
            paint.setStrokeWidth(Math.max(1, stroke.width * factor));
            paint.setStrokeCap(highlighter ? Paint.Cap.BUTT : Paint.Cap.ROUND);
            if (stroke.points.size() == 1) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(stroke.points.get(0)[0] * factor, stroke.points.get(0)[1] * factor,
                        paint.getStrokeWidth() / 2, paint); paint.setStyle(Paint.Style.STROKE); continue;
            }
            var path = new Path(); boolean first = true;
            for (var point : stroke.points) {
                if (first) { path.moveTo(point[0] * factor, point[1] * factor); first = false; }
                else path.lineTo(point[0] * factor, point[1] * factor);
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Writes a UUID-named PDF into the cache directory "audio-share". Every page is drawn 595 wide
     * with its height in proportion, and the ink is drawn over it using the same width. An
     * unreadable page, or an IOException, records error and returns null. The PdfDocument is
     * closed in every case.
     */
    File exportPdf(SheetLibrary.Summary sheet) {
        var mode = defaultMode(sheet);
        var directory = new File(context.getCacheDir(), "audio-share"); directory.mkdirs();
        var file = new File(directory, UUID.randomUUID() + ".pdf");
        var document = new PdfDocument();
        try {
            int pages = pageCount(sheet, mode);
            // 先确认每一页都能读取。
            for (int i = 0; i < pages; i++) {
                // A maxSide of 1 lets the sample size grow until the decode is only a few pixels.
                // The check is cheap, and it stops the export before any page is built.
                var preload = image(sheet, mode, i, 1);
                if (preload == null) { error = L10n.t("无法读取谱面"); return null; }
                preload.recycle();
            }
            for (int i = 0; i < pages; i++) {
                var bitmap = image(sheet, mode, i, 2400); if (bitmap == null) { error = L10n.t("无法读取谱面"); return null; }
                float width = 595;
                // A 2400×3394 bitmap gives 595 × 3394 / 2400 = 841.4, which rounds to 841.
                int height = Math.max(1, Math.round(bitmap.getHeight() * width / bitmap.getWidth()));
                boolean rendered = ScoreDisplayContract.rendered(mode);
                // Rendered modes reserve a footer of 0.072 × 595 = 42.84, rounded to 43. The page
                // height then comes from ScoreDisplayContract.exportHeight for the content plus
                // the footer.
                int footer = rendered ? Math.max(1, Math.round(0.072f * width)) : 0;
                int exportHeight = rendered ? ScoreDisplayContract.exportHeight(595, height + footer) : height;
                try {
                    var page = document.startPage(new PdfDocument.PageInfo.Builder(
                            595, exportHeight, i + 1).create());
                    var canvas = page.getCanvas(); canvas.drawColor(0xFFFFFFFF);
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, 595, height), new Paint(Paint.FILTER_BITMAP_FLAG));
                    drawStrokes(canvas, strokes(sheet.key, mode, i), width);
                    if (rendered)
                        ScoreShareCompositor.footer(context, canvas, 595, exportHeight, footer);
                    document.finishPage(page);
                } finally {
                    bitmap.recycle();
                }
            }
            try (var output = new FileOutputStream(file)) { document.writeTo(output); }
            // 旁边记录分享时使用的文件名。
            var title = sheet.title.replace("/", "-");
            ScoreFiles.write(new File(file.getPath() + ".name"),
                    ((title.trim().isEmpty() ? "sheet" : title) + ".pdf").getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException failure) {
            error = failure.getMessage(); return null;
        } finally {
            document.close();
        }
    }

    void seedForPreview(boolean withBook) {
        // 已有标签或歌本时不再生成示例。
        synchronized (this) { if (!index.tags.isEmpty() || !index.books.isEmpty()) return; }
        // The imports and edits below each take the monitor themselves. The method holds the lock
        // only for the check above.
        try {
            var key = importImages(List.of(seedPage("奇异恩典", 1)), "奇异恩典");
            if (withBook) {
                var book = createBook("敬拜");
                move(List.of(importImages(List.of(seedPage("圣诞颂歌", 1)), "圣诞颂歌")), book.id);
            }
            var pages = new ArrayList<byte[]>(); for (int i = 1; i <= 3; i++) pages.add(seedPage("赞美诗 23 首", i));
            importImages(pages, "赞美诗 23 首");
            importImages(List.of(seedPage("茉莉花", 1)), "茉莉花");
            var tag = createTag("敬拜"); createTag("儿童");
            addTag(tag.id, List.of(key));
        } catch (Exception failure) { error = failure.getMessage(); }
    }

    private static byte[] seedPage(String title, int pageNumber) {
        var bitmap = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888); var canvas = new Canvas(bitmap); canvas.drawColor(0xFFFFFFFF);
        var paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(0xFF000000); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(80);
        canvas.drawText(title, 420, 180, paint);
        paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(40); canvas.drawText("1=C 4/4   p." + pageNumber, 100, 280, paint);
        var linePaint = new Paint(); linePaint.setColor(0xFF000000); linePaint.setStrokeWidth(2);
        for (int row = 0; row < 7; row++) for (int i = 0; i < 5; i++) { float y = 360 + row * 200 + i * 20; canvas.drawLine(100, y, 1140, y, linePaint); }
        var output = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); bitmap.recycle(); return output.toByteArray();
    }

    /**
     * Exports tag names rather than ids, the note, the book name, displayChoice for non-song keys,
     * and original-mode ink for pages 0 to max(1, pages) − 1. Returns null when there is nothing
     * to carry. Only pen and highlighter strokes with points are included, with coordinates
     * rounded to two decimals.
     */
    synchronized Map<String, Object> packMeta(String key, int pages) {
        var value = meta(key);
        var result = new LinkedHashMap<String, Object>();
        var tagNames = new ArrayList<String>();
        for (var id : value.tagIds) {
            var tag = index.tagById(id);
            if (tag != null) tagNames.add(tag.name);
        }
        var bookId = projects == null ? index.bookId(key) : value.bookId;
        // The fixed all-projects id counts as no book, so it is never exported as a book name.
        var book = bookId.equals("5B00C000-0000-4000-8000-000000000001") ? null : book(bookId);
        var annotations = new ArrayList<Object>();
        for (int page = 0; page < Math.max(1, pages); page++) {
            var items = new ArrayList<Object>();
            for (var stroke : strokes(key, "original", page)) {
                if (stroke.points.isEmpty()) continue;
                if (!stroke.tool.equals("pen") && !stroke.tool.equals("highlighter")) continue;
                var flat = new ArrayList<Object>();
                for (var point : stroke.points) {
                    flat.add(Math.round(point[0] * 100) / 100.0);
                    flat.add(Math.round(point[1] * 100) / 100.0);
                }
                // A lone point is doubled, so [1.23, 4.56] becomes [1.23, 4.56, 1.23, 4.56] and
                // every exported stroke has at least two points.
                if (flat.size() == 2) flat.addAll(new ArrayList<>(flat));
                var item = new LinkedHashMap<String, Object>();
                item.put("tool", stroke.tool);
                item.put("color", PackInk.hex(stroke.color));
                // Highlighter widths are divided by 5 here, and applyPackMeta multiplies them
                // back. A stored width of 25 is exported as 5.0.
                item.put("width", Math.round((stroke.tool.equals("highlighter") ? stroke.width / 5 : stroke.width) * 100) / 100.0);
                item.put("points", flat);
                items.add(item);
            }
            if (!items.isEmpty()) {
                var pageItem = new LinkedHashMap<String, Object>();
                pageItem.put("page", (long) page);
                pageItem.put("strokes", items);
                annotations.add(pageItem);
            }
        }
        if (tagNames.isEmpty() && value.note.isEmpty() && book == null && annotations.isEmpty() &&
                (key.startsWith("song:") || value.displayChoice.isEmpty())) return null;
        result.put("tags", tagNames); result.put("note", value.note);
        if (book != null) result.put("book", book.name);
        if (!key.startsWith("song:") && !value.displayChoice.isEmpty())
            result.put("displayChoice", value.displayChoice);
        result.put("annotations", annotations);
        return result;
    }

    /**
     * Merges into the existing entry without overwriting it. Each tag name goes through createTag
     * and is applied only when a Tag comes back. The note is used only if none is set, the book
     * only if the entry has none, and the display choice only when valid and unset. Ink is merged
     * page by page.
     */
    synchronized void applyPackMeta(Map<String, Object> value, String key) {
        if (value == null) return;
        if (value.get("tags") instanceof List tags) for (var raw : tags) if (raw instanceof String name) {
            var tag = createTag(name);
            if (tag != null) addTag(tag.id, List.of(key));
        }
        var note = value.get("note") instanceof String text ? text : "";
        if (meta(key).note.isEmpty() && !note.isEmpty()) setNote(key, note);
        if (value.get("book") instanceof String name && (projects == null ?
                index.bookId(key).equals("5B00C000-0000-4000-8000-000000000001") : meta(key).bookId.isEmpty())) {
            var book = createBook(name); if (book != null) move(List.of(key), book.id);
        }
        var choice = value.get("displayChoice") instanceof String text ? text : "";
        if (!key.startsWith("song:") && ("original".equals(choice) || ScoreDisplayContract.RENDERED.contains(choice)) &&
                index.meta(key).displayChoice.isEmpty()) edit(index -> index.update(key, meta -> meta.displayChoice = choice));
        if (!(value.get("annotations") instanceof List items)) return;
        for (var raw : items) {
            if (!(raw instanceof Map<?, ?> item)) continue;
            int page = item.get("page") instanceof Number number ? number.intValue() : -1;
            // Pages outside 0 to 49 and entries without a strokes list are skipped.
            if (page < 0 || page >= 50 || !(item.get("strokes") instanceof List strokes)) continue;
            var updated = new ArrayList<SheetStore.Stroke>(strokes(key, "original", page));
            var existing = new HashSet<String>();
            // Fingerprints of strokes already on the page. Adding each incoming fingerprint to the
            // same set also removes duplicates within the imported data.
            for (var stroke : updated) existing.add(fingerprint(stroke));
            boolean changed = false;
            for (var rawStroke : strokes) {
                if (!(rawStroke instanceof Map<?, ?> strokeItem)) continue;
                var color = PackInk.argb(strokeItem.get("color") instanceof String text ? text : null);
                var tool = strokeItem.get("tool") instanceof String text ? text : "";
                if (!(strokeItem.get("points") instanceof List rawPoints)) continue;
                // Rejects unknown colours, fewer than two or an odd number of coordinates, a
                // missing or non-numeric width, and tools other than pen and highlighter.
                if (color == null || rawPoints.size() < 2 || rawPoints.size() % 2 != 0 ||
                        !(strokeItem.get("width") instanceof Number rawWidth) ||
                        !(tool.equals("pen") || tool.equals("highlighter"))) continue;
                var stroke = new SheetStore.Stroke();
                stroke.tool = tool;
                stroke.color = color;
                var width = rawWidth.doubleValue();
                // The negated comparison also rejects NaN, which would pass a plain width <= 0
                // test.
                if (!(width > 0) || Double.isInfinite(width)) continue;
                stroke.width = (float) (tool.equals("highlighter") ? width * 5 : width);
                // A non-number or a coordinate beyond 100000 ends the loop. The stroke is kept
                // only when its last pair is reached, so a stroke cut short is dropped whole. With
                // six values the pairs start at 0, 2 and 4, and at 4 the check 7 >= 6 adds the
                // stroke.
                for (int pointIndex = 0; pointIndex + 1 < rawPoints.size(); pointIndex += 2) {
                    if (!(rawPoints.get(pointIndex) instanceof Number x) ||
                            !(rawPoints.get(pointIndex + 1) instanceof Number y)) break;
                    double px = x.doubleValue(), py = y.doubleValue();
                    if (Math.abs(px) > 100_000 || Math.abs(py) > 100_000) break;
                    stroke.points.add(new float[]{(float) px, (float) py});
                    if (pointIndex + 3 >= rawPoints.size()) {
                        if (existing.add(fingerprint(stroke))) {
                            updated.add(stroke);
                            changed = true;
                        }
                    }
                }
            }
            // Each page is written once, and only when at least one new stroke was added.
            if (changed) saveStrokes(key, "original", page, updated);
        }
    }
    /**
     * Built from the tool, hex colour and coordinates only. Width is not part of it, so strokes
     * differing only in width count as duplicates.
     */
    private static String fingerprint(Stroke stroke) {
        var flat = new ArrayList<Object>();
        for (var point : stroke.points) { flat.add((double) point[0]); flat.add((double) point[1]); }
        return PackInk.fingerprint(stroke.tool, PackInk.hex(stroke.color), flat);
    }
    record BookCover(int count, List<SheetLibrary.Summary> sheets) {}
}
