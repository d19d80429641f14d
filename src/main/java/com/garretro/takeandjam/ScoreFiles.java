/*
 * Stores score documents as JSON under a root directory and keeps each revision's page images,
 * previews and assets in a subdirectory named by a random revision UUID. With no MusicStore, every
 * score is one `<id>.json` pointer file that is rewritten in place. With a MusicStore, each
 * committed version is a new `project-pointers/<uuid>.json` file, and the ProjectStore records
 * which pointer is current. Loads attach a `_projectView` snapshot, and commit compares it against
 * the stored pointer to detect concurrent changes. Writers stage a fresh revision directory first
 * and then commit, deleting that directory if anything throws. Lock order is always the instance
 * monitor first, then the static PROJECT_POINTERS lock, then the ProjectStore.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScoreFiles {
    /**
     * Upper bound on page count, enforced by createImageOnly and createRestored before any
     * directory is created.
     */
    static final int MAX_PAGES = 50;
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes per page or preview; the error messages divide by
     * 1048576 to show "25".
     */
    static final int MAX_PAGE_BYTES = 25 * 1024 * 1024;
    /**
     * Static, so every instance serializes pointer reads and commits on one lock, even when
     * several instances share a root. It is always taken while already holding the instance
     * monitor.
     */
    private static final Object PROJECT_POINTERS = new Object();
    /**
     * Key of the transient snapshot added by projectView; it is removed before any copy is written
     * to a pointer file.
     */
    private static final String VIEW = "_projectView";
    /**
     * Fields written only by AI operations. editorStamp ignores them, and an AI-aware commit
     * copies them from the stored version when only they changed in the meantime.
     */
    private static final String[] AI_FIELDS = {
            "aiComposition", "aiRecognition", "aiRecognitionJobID", "aiPublicationID",
            "playbackVersion", "restoredAiAudio", "aiAudioRevision"
    };
    private final File root;
    /**
     * Null selects raw mode: plain `<id>.json` pointers, no project store and no conflict checks.
     */
    private MusicStore music;
    /**
     * Project-ID snapshot of the collections from the last collections() call;
     * collections(JSONObject) uses it as the base of an edit and refuses to run before it is set.
     */
    private java.util.List<ProjectLibrary.Collection> collectionView;

    ScoreFiles(Context context) throws IOException {
        this(context, MusicStore.get(context));
    }

    ScoreFiles(Context context, MusicStore music) throws IOException {
        // Scores live in a "scores" folder inside the app's private files directory.
        this(new File(context.getFilesDir(), "scores"), music);
    }

    ScoreFiles(File root, MusicStore music) throws IOException {
        this(root);
        this.music = music;
    }

    ScoreFiles(File root) throws IOException {
        this.root = root;
        // An existing directory is accepted as is; creation failure surfaces at construction time,
        // not on first write.
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建乐谱目录");
    }

    /**
     * Answers conservatively: an unreadable project pointer, an unparsable file or any leftover
     * side file counts as a real document. Only sheet imports are ignored. The directory scan also
     * runs in project mode, so raw pointers left on disk still count.
     */
    synchronized boolean hasAnyDocumentFiles() throws IOException {
        ProjectStore projects = music == null ? null : music.projectStore();
        if (projects != null) for (ProjectLibrary.Project project : projects.projectsForContent(
                ProjectLibrary.Content.SCORE_DOCUMENT, "all", "")) {
            try {
                if (!isSheetImport(readPointer(project.scoreID(), project.scorePointer())))
                    return true;
            } catch (Exception poisoned) {
                return true;
            }
        }
        // Besides `.json`, the filter picks up `.json.bak` and `.json.new` leftovers of AtomicFile
        // writes; the loop below returns true for them without parsing.
        File[] files = root.listFiles((ignored, name) ->
                name.endsWith(".json") || name.endsWith(".json.bak")
                        || name.endsWith(".json.new"));
        if (files == null) throw new IOException("无法读取乐谱目录");
        for (File file : files) {
            if (!file.getName().endsWith(".json")) return true;
            try {
                String text = new String(new android.util.AtomicFile(file).readFully(),
                        java.nio.charset.StandardCharsets.UTF_8);
                if (!isSheetImport(new JSONObject(text))) return true;
            } catch (Exception error) {
                return true;
            }
        }
        return false;
    }

    static boolean isSheetImport(JSONObject document) {
        // A null document is never a sheet import. The decision rests on the imageOnly flag and on
        // whether pageCount exists at all, not on its value.
        return document != null && SheetLibrary.isSheetImport(
                document.optBoolean("imageOnly"), document.has("pageCount"));
    }

    /**
     * Notation documents only. It goes through list(), so ordering and the view snapshot are the
     * same as there.
     */
    synchronized ArrayList<JSONObject> listNotation() throws Exception {
        ArrayList<JSONObject> result = new ArrayList<>();
        for (JSONObject score : list()) if (!isSheetImport(score)) result.add(score);
        return result;
    }

    /**
     * In project mode a score exists only when the store maps the id to a project and that
     * project's current pointer file is present. An id that is not 36 hex or hyphen characters
     * throws rather than returning false.
     */
    synchronized boolean hasDocument(String id) throws IOException {
        ProjectStore projects = music == null ? null : music.projectStore();
        if (projects == null) return pointer(id).isFile();
        ProjectLibrary.Project project = projects.byContent("score", id);
        return project != null && committedPointer(id, project.scorePointer()).isFile();
    }

    File root() {
        return root;
    }

    ProjectStore projectsForAi() {
        // Valid only on production instances; in raw mode music is null.
        return music.requireProjects();
    }

    boolean production() {
        // True exactly when a MusicStore was supplied, whether or not it has a project store yet.
        return music != null;
    }

    synchronized ArrayList<JSONObject> list() throws Exception {
        // Holding the pointer lock keeps commits from swapping or deleting pointer files while
        // they are being read.
        synchronized (PROJECT_POINTERS) {
            return listProjects();
        }
    }

    /**
     * Unreadable pointers are logged and skipped, not removed, so a damaged score stays on disk.
     * Results are sorted newest first by "opened", falling back to "updated". Example: A with
     * opened=200 and B with only updated=300 gives B, then A.
     */
    private ArrayList<JSONObject> listProjects() throws Exception {
        ProjectStore projects = music == null ? null : music.projectStore();
        if (projects == null) return rawList();
        java.util.List<ProjectLibrary.Project> entries = projects.projectsForContent(
                ProjectLibrary.Content.SCORE_DOCUMENT, "all", "");
        ArrayList<JSONObject> result = new ArrayList<>();
        for (ProjectLibrary.Project project : entries) {
            try {
                JSONObject score = readPointer(project.scoreID(), project.scorePointer());
                projectView(score, project);
                result.add(score);
            } catch (Exception poisoned) {
                android.util.Log.w("ScoreFiles", "Unreadable score retained: " + project.scoreID());
            }
        }
        result.sort((first, second) -> Long.compare(
                second.optLong("opened", second.optLong("updated")),
                first.optLong("opened", first.optLong("updated"))));
        return result;
    }

    /**
     * Reads every `<id>.json` directly. Documents flagged "deleted" are left out, and unparsable
     * files are logged and kept on disk.
     */
    synchronized ArrayList<JSONObject> rawList() throws Exception {
        ArrayList<JSONObject> result = new ArrayList<>();
        File[] files = root.listFiles((ignored, name) -> name.endsWith(".json"));
        if (files == null) throw new IOException("无法读取乐谱目录");
        for (File file : files) {
            try {
                String text = new String(new android.util.AtomicFile(file).readFully(),
                        java.nio.charset.StandardCharsets.UTF_8);
                JSONObject score = new JSONObject(text);
                if (!score.optBoolean("deleted")) result.add(score);
            } catch (Exception poisoned) {
                android.util.Log.w("ScoreFiles", "Unreadable score retained: " + file.getName());
            }
        }
        result.sort((first, second) -> Long.compare(
                second.optLong("opened", second.optLong("updated")),
                first.optLong("opened", first.optLong("updated"))));
        return result;
    }

    /**
     * Returns 0 when the project is missing. File.lastModified also yields 0 for a missing
     * pointer, so callers cannot tell "absent" from "never written".
     */
    synchronized long modified(String id) throws IOException {
        ProjectStore projects = music == null ? null : music.projectStore();
        if (projects == null) return pointer(id).lastModified();
        ProjectLibrary.Project project = projects.byContent("score", id);
        return project == null ? 0 : committedPointer(id, project.scorePointer()).lastModified();
    }

    synchronized JSONObject load(String id) throws Exception {
        // Load runs under the pointer lock so the pointer named by the project cannot be deleted
        // by a concurrent commit mid-read.
        synchronized (PROJECT_POINTERS) { return loadProject(id); }
    }

    /**
     * Throws when the id no longer maps to a project. The returned document carries the view
     * snapshot that a later commit needs for its conflict check.
     */
    private JSONObject loadProject(String id) throws Exception {
        ProjectStore projects = music == null ? null : music.projectStore();
        if (projects == null) return rawLoad(id);
        ProjectLibrary.Project project = projects.byContent("score", id);
        if (project == null) throw new IOException("乐谱已移除");
        JSONObject score = readPointer(id, project.scorePointer());
        projectView(score, project);
        return score;
    }

    private JSONObject rawLoad(String id) throws Exception {
        return readPointer(id, null);
    }

    /**
     * A null revision reads the raw `<id>.json` file; otherwise it reads the named file in
     * project-pointers. It goes through AtomicFile so an interrupted earlier write is resolved on
     * read.
     */
    private JSONObject readPointer(String id, String revision) throws Exception {
        String text = new String(new android.util.AtomicFile(
                committedPointer(id, revision)
        ).readFully(), java.nio.charset.StandardCharsets.UTF_8);
        return new JSONObject(text);
    }

    private File committedPointer(String id, String revision) throws IOException {
        if (revision == null) return pointer(id);
        // The pattern allows only hex digits and hyphens, so the revision cannot contain a path
        // separator or "..". It checks characters and length, not UUID layout.
        if (!revision.matches("[0-9a-fA-F-]{36}")) throw new IOException("无效的乐谱版本编号");
        return new File(new File(root, "project-pointers"), revision + ".json");
    }

    /**
     * Project-owned values (title, favorite, timestamps, bound audio) overwrite the document's
     * copies. When the project is bound to a different audio than the document, the song id is
     * replaced and the source image cleared.
     */
    private static void projectView(JSONObject score, ProjectLibrary.Project project)
            throws JSONException {
        if (project.scoreBoundAudio() != null
                && !project.scoreBoundAudio().equals(score.optString("sourceSongId")))
            score.put("sourceSongId", project.scoreBoundAudio()).put("sourceImage", "");
        score.put("title", project.title()).put("favorite", project.favorite())
                .put("opened", project.opened())
                .put("updated", project.updated());
        // Snapshot used by commit: project id and input generation identify what was loaded, and
        // the two stamps fingerprint the document content. The bound* fields record the source
        // binding at load time for the AI merge check.
        JSONObject view = new JSONObject()
                .put("project", project.id())
                .put("generation", project.inputGeneration())
                .put("title", project.title())
                .put("favorite", project.favorite())
                .put("audioID", project.audioID())
                .put("jamGeneration", project.jamGeneration())
                .put("opened", project.opened())
                .put("updated", project.updated())
                .put("contentStamp", contentStamp(score))
                .put("editorStamp", editorStamp(score))
                .put("boundSong", score.optString("sourceSongId"))
                .put("boundImage", score.optString("sourceImage"))
                .put("boundOriginalRevision", project.originalRevision() != null
                        ? project.originalRevision() : "");
        score.put(VIEW, view);
    }

    /**
     * Rebuilds the project input from the snapshot. It returns null when there is no snapshot, and
     * throws JSONException if the snapshot lacks a required field. The score id comes from the
     * document body, not the view.
     */
    static ProjectLibrary.Input viewInput(JSONObject body) throws JSONException {
        if (body == null) return null;
        JSONObject view = body.optJSONObject(VIEW);
        return view == null ? null : new ProjectLibrary.Input(view.getString("project"),
                view.optString("audioID", null), body.getString("id"),
                view.getLong("generation"), view.getLong("jamGeneration"),
                view.getString("title"), view.getBoolean("favorite"));
    }

    ProjectStore.ScoreAttachment aiAttachment(String scoreId, String revision, String publication) {
        // Without a music library, only the publication id is carried; all other attachment fields
        // are null.
        return music == null
                ? new ProjectStore.ScoreAttachment(null, publication, null, null, null)
                : music.requireProjects().scoreAttachment(scoreId, revision, publication);
    }

    /**
     * Raw mode rewrites the source binding and commits directly; a null replacement clears it.
     * Project mode needs a loaded snapshot, lets the store rebind, then reloads so the returned
     * document carries a fresh view.
     */
    synchronized JSONObject changeOriginal(JSONObject score, ProjectLibrary.Input replacement)
            throws Exception {
        ProjectStore projects = music == null ? null : music.requireProjects();
        if (projects == null) {
            score.put("sourceSongId", replacement == null ? "" : replacement.audioID())
                    .put("sourceImage", "");
            commit(score);
            return score;
        }
        ProjectLibrary.Input current = viewInput(score);
        if (current == null) throw new IOException("音乐库已更新，请重新打开后保存。");
        projects.changeOriginal(current, replacement);
        return load(score.getString("id"));
    }

    private static String contentStamp(JSONObject score) throws JSONException {
        // Round-trips through a string so removing fields never touches the caller's object.
        JSONObject clone = new JSONObject(score.toString());
        // Metadata excluded from the stamp: documents that differ only in title, favorite,
        // timestamps or source binding hash the same. A rename alone therefore never counts as a
        // content change.
        for (String field : new String[]{
                VIEW, "title", "renamed", "favorite", "opened", "updated", "sourceSongId",
                "sourceImage"}) clone.remove(field);
        return PackModel.Hash.sha256(clone.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Same as contentStamp but also ignores AI_FIELDS. A stored version whose editorStamp still
     * matches the view differs from it only in AI data.
     */
    private static String editorStamp(JSONObject score) throws JSONException {
        JSONObject clone = new JSONObject(score.toString());
        for (String field : AI_FIELDS) clone.remove(field);
        return contentStamp(clone);
    }

    private File pointer(String id) throws IOException {
        // Same character check as committedPointer; it guards the raw pointer name built from the
        // score id.
        if (!id.matches("[0-9a-fA-F-]{36}")) throw new IOException("无效的乐谱编号");
        return new File(root, id + ".json");
    }

    /**
     * Reads a named file from the document's current revision directory. It returns null for a
     * null document, an invalid revision or a missing file, so callers treat all three as "not
     * available".
     */
    synchronized byte[] image(JSONObject score, String name) throws IOException {
        if (score == null) return null;
        String revision = score.optString("revision");
        if (!revision.matches("[0-9a-fA-F-]{36}")) return null;
        File file = new File(new File(root, revision), name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
    synchronized byte[] displayPreview(JSONObject score, String kind, String context)
            throws IOException {
        // Only kinds that ScoreDisplayContract counts as rendered are cached; any other kind is
        // always a miss.
        if (score == null || !ScoreDisplayContract.rendered(kind)) return null;
        byte[] data = image(score, "display-preview-" + kind + ".json");
        if (data == null) return null;
        try {
            JSONObject body = new JSONObject(new String(data, java.nio.charset.StandardCharsets.UTF_8));
            // The cached preview counts only if it was written with render version 1, for exactly
            // the current notation text and the same render context. Any mismatch returns null so
            // the caller re-renders.
            if (body.optInt("renderVersion") != 1
                    || !score.optString("text").equals(body.optString("text"))
                    || !context.equals(body.optString("renderContext"))) return null;
            String value = body.optString("image");
            byte[] preview = value.isEmpty() ? null : Base64.decode(value, Base64.DEFAULT);
            // Empty, oversized or undecodable images are also treated as misses rather than
            // errors.
            return preview == null || preview.length == 0 || preview.length > MAX_PAGE_BYTES
                    ? null : preview;
        } catch (JSONException | IllegalArgumentException error) {
            return null;
        }
    }

    /**
     * Writes into the document's current revision directory. A new revision starts with no cached
     * preview, and the old cache goes when its directory is deleted.
     */
    synchronized void saveDisplayPreview(JSONObject score, String kind, String context,
                                         byte[] preview) throws IOException {
        if (score == null || !ScoreDisplayContract.rendered(kind) || preview == null
                || preview.length == 0 || preview.length > MAX_PAGE_BYTES)
            throw new IOException("谱面预览生成失败");
        String revision = score.optString("revision");
        // Unlike the read side, which returns null, an invalid revision is an error here.
        if (!revision.matches("[0-9a-fA-F-]{36}")) throw new IOException("无效的乐谱版本编号");
        JSONObject body = new JSONObject();
        try {
            body.put("text", score.optString("text")).put("renderVersion", 1)
                    .put("renderContext", context)
                    .put("image", Base64.encodeToString(preview, Base64.NO_WRAP));
        } catch (JSONException error) {
            throw new IOException("谱面预览生成失败", error);
        }
        write(new File(new File(root, revision), "display-preview-" + kind + ".json"),
                body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static int pageCount(JSONObject score) {
        // Never below 1: a missing pageCount gives 1, and a stored 0 or negative count also gives
        // 1.
        return Math.max(1, score == null ? 1 : score.optInt("pageCount", 1));
    }

    static String pageName(int page) {
        // Page 0 keeps the original file name; later pages are one-based in the name. Page 1 is
        // "page-2.jpg" and page 2 is "page-3.jpg".
        return page == 0 ? "original.jpg" : "page-" + (page + 1) + ".jpg";
    }

    synchronized byte[] pageImage(JSONObject score, int page) throws IOException {
        // Out-of-range pages return null without touching disk.
        return page < 0 || page >= pageCount(score) ? null : image(score, pageName(page));
    }

    synchronized JSONObject createImageOnly(String title, List<byte[]> pages) throws Exception {
        return createImageOnly(title, pages, null);
    }

    synchronized JSONObject createImageOnly(String title, List<byte[]> pages, byte[] pdf)
            throws Exception {
        // All pages are checked before the revision directory exists, so a bad page leaves nothing
        // behind.
        if (pages.isEmpty() || pages.size() > MAX_PAGES) throw new IOException("页数无效");
        for (byte[] page : pages) if (page == null || page.length == 0
                || page.length > MAX_PAGE_BYTES) throw new IOException("文件过大，每页需小于 "
                + (MAX_PAGE_BYTES / 1048576) + " MB");
        // Document id and revision are separate random UUIDs; the revision names the directory
        // that holds the pages.
        String id = UUID.randomUUID().toString();
        String revision = UUID.randomUUID().toString();
        File directory = new File(root, revision);
        // mkdir (not mkdirs) fails if the directory already exists or root is gone, so an existing
        // revision directory is never reused.
        if (!directory.mkdir()) throw new IOException("无法保存谱面");
        try {
            for (int i = 0; i < pages.size(); i++) write(new File(directory, pageName(i)), pages.get(i));
            if (pdf != null) write(new File(directory, "original.pdf"), pdf);
            long now = System.currentTimeMillis();
            // renamed=true keeps the given title, since save only derives titles for unrenamed
            // documents. Empty text and imageOnly mark a picture-only score.
            JSONObject score = new JSONObject().put("id", id).put("revision", revision)
                    .put("title", title).put("renamed", true).put("text", "")
                    .put("initialText", "").put("sourceMap", "").put("imageOnly", true)
                    .put("sourceSongId", "").put("sourceImage", "")
                    .put("pageCount", pages.size()).put("updated", now).put("opened", now);
            if (pdf != null) score.put("originalFormat", "pdf");
            commit(score);
            return score;
        } catch (Exception error) {
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) //noinspection ResultOfMethodCallIgnored
                file.delete();
            //noinspection ResultOfMethodCallIgnored
            directory.delete();
            throw error;
        }
    }

    JSONObject createRestored(JSONObject metadata, List<byte[]> pages, boolean bundledImageUpgrade,
                              long deletedAt) throws Exception {
        synchronized (this) {
            return createRestored(metadata, pages, bundledImageUpgrade, deletedAt, java.util.Collections.emptyMap());
        }
    }

    /**
     * Recreates a document from backup metadata under a fresh id and revision. Empty pages are
     * allowed only for a notation document that is neither imageOnly nor a bundled-image upgrade.
     */
    synchronized JSONObject createRestored(JSONObject metadata, List<byte[]> pages,
                              boolean bundledImageUpgrade, long deletedAt,
                              Map<String, byte[]> assets) throws Exception {
        boolean imageOnly = metadata.optBoolean("imageOnly");
        if ((pages.isEmpty() && (bundledImageUpgrade || imageOnly)) || pages.size() > MAX_PAGES)
            throw new IOException("页数无效");
        for (byte[] page : pages) if (page == null || page.length == 0
                || page.length > MAX_PAGE_BYTES) throw new IOException("文件过大，每页需小于 "
                + (MAX_PAGE_BYTES / 1048576) + " MB");
        String id = UUID.randomUUID().toString();
        String revision = UUID.randomUUID().toString();
        File directory = new File(root, revision);
        if (!directory.mkdir()) throw new IOException("无法保存谱面");
        try {
            for (int i = 0; i < pages.size(); i++) write(new File(directory, pageName(i)), pages.get(i));
            // Assets go into the same revision directory as the pages and are removed with it on
            // failure.
            for (Map.Entry<String, byte[]> item : assets.entrySet()) {
                String name = item.getKey();
                // The character class alone would accept "." and "..", so those are rejected
                // explicitly to keep every asset inside the revision directory.
                if (!name.matches("[A-Za-z0-9._-]+") || name.equals(".") || name.equals(".."))
                    throw new IOException("Unsafe attachment name");
                write(new File(directory, name), item.getValue());
            }
            long now = System.currentTimeMillis();
            // The metadata is copied, and identity and timestamps are replaced. "updated" keeps
            // the deletion time when one is given (deletedAt > 0), so a restored score keeps its
            // place in time.
            JSONObject score = new JSONObject(metadata.toString()).put("id", id)
                    .put("revision", revision).put("updated", deletedAt > 0 ? deletedAt : now)
                    .put("opened", now);
            // Restored AI audio sits in this new revision directory; aiAudio looks it up through
            // aiAudioRevision.
            if (score.optBoolean("restoredAiAudio")) score.put("aiAudioRevision", revision);
            // pageCount is rewritten only for multi-page or bundled-upgrade restores. A
            // single-page restore keeps whatever the metadata had.
            if (bundledImageUpgrade || pages.size() > 1) score.put("pageCount", pages.size());
            if (!score.has("sourceSongId")) score.put("sourceSongId", "");
            if (!score.has("sourceImage")) score.put("sourceImage", "");
            // Backups without initialText start with their current text as the initial one.
            if (!score.has("initialText")) score.put("initialText", score.optString("text"));
            if (!score.has("sourceMap")) score.put("sourceMap", "");
            score.put("renamed", bundledImageUpgrade || score.optBoolean("imageOnly"));
            ProjectStore projects = music == null ? null : music.requireProjects();
            // If the document names an audio project that has no score yet, commit binds the
            // restored score to that project's input; otherwise commit gets no input.
            ProjectLibrary.Project stagedAudio =
                    projects == null || score.optBoolean("imageOnly")
                    || score.optString("sourceSongId").isEmpty() ? null
                    : projects.byContent("audio", score.optString("sourceSongId"));
            commit(score, stagedAudio != null && stagedAudio.scoreID() == null
                    ? projects.input(stagedAudio.id()) : null);
            return score;
        } catch (Exception error) {
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) //noinspection ResultOfMethodCallIgnored
                file.delete();
            //noinspection ResultOfMethodCallIgnored
            directory.delete();
            throw error;
        }
    }

    synchronized JSONObject createBlank(String text, String measures) throws Exception {
        long now = System.currentTimeMillis();
        // The title is derived from the first "T:" line of the text, and renamed is left unset, so
        // later saves keep re-deriving it.
        JSONObject score = new JSONObject().put("id", UUID.randomUUID().toString())
                .put("revision", UUID.randomUUID().toString()).put("title", title(text))
                .put("text", text).put("initialText", text).put("sourceMap", "")
                .put("sourceSongId", "").put("sourceImage", "").put("performance", measures)
                .put("updated", now).put("opened", now);
        commit(score);
        return score;
    }

    /**
     * Opening an audio project's original either loads its existing score or, the first time,
     * stages a picture-only score from the song's image. Non-audio originals and projects without
     * audio yield null.
     */
    JSONObject openProjectOriginal(ProjectLibrary.Project project) throws Exception {
        synchronized (this) {
            if (project.scoreID() != null) return load(project.scoreID());
            ProjectLibrary.Original original = project.original();
            if (original == null || !"audio".equals(original.kind())
                    || project.audioID() == null) return null;
            MusicStore.Song song = music.song(project.audioID());
            if (song == null || song.image.isEmpty())
                throw new IOException("原谱图片已丢失");
            File file = new File(music.directory, song.image);
            // Canonical paths must have the music directory as the direct parent. This rejects
            // names that climb out through ".." or point into subfolders or links elsewhere.
            if (!file.getCanonicalFile().getParentFile().equals(music.directory.getCanonicalFile()))
                throw new IOException("图片谱位置无效");
            byte[] image;
            try (java.io.FileInputStream input = new java.io.FileInputStream(file)) {
                // Reads at most MAX_PAGE_BYTES, through the same bounded reader used elsewhere.
                image = ScoreStudioActivity.bounded(input, MAX_PAGE_BYTES);
            }
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            // Only dimensions are decoded, so a non-image file is rejected without allocating a
            // bitmap.
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                throw new IOException("谱图读取失败");
            // A null text makes stageOriginal create a picture-only document with the project's
            // title.
            return stageOriginal(null, image, project.input(), song.id, song.image,
                    null, null, project.title(), null);
        }
    }

    synchronized JSONObject saveBlankOriginal(JSONObject previous, String text,
                                              String measures, byte[] source,
                                              ProjectLibrary.Input audio,
                                              String audioId, String image,
                                              BooleanSupplier project) throws Exception {
        // The text is non-null here, so the staged document is a notation document whose title
        // comes from its "T:" line.
        return stageOriginal(previous, source, audio, audioId, image, text, measures,
                title(text), project);
    }

    /**
     * Writes a new original.jpg into a fresh revision directory. It either creates a new document
     * (previous null) or revises one (previous given), keeping its id and extra pages. A null text
     * means picture-only.
     */
    private JSONObject stageOriginal(JSONObject previous, byte[] source,
                                     ProjectLibrary.Input audio, String audioId,
                                     String image, String text, String measures,
                                     String title, BooleanSupplier project) throws Exception {
        if (source == null || source.length == 0 || source.length > MAX_PAGE_BYTES)
            throw new IOException("文件过大，每页需小于 "
                    + (MAX_PAGE_BYTES / 1048576) + " MB");
        String revision = UUID.randomUUID().toString();
        File directory = new File(root, revision);
        if (!directory.mkdir()) throw new IOException("无法保存谱面");
        try {
            write(new File(directory, "original.jpg"), source);
            if (previous != null) copyExtraPages(previous, directory);
            long now = System.currentTimeMillis();
            // Revisions keep the previous id and fields through a string copy, so the caller's
            // previous object is never mutated.
            JSONObject score = previous == null ? new JSONObject()
                    .put("id", UUID.randomUUID().toString()) : new JSONObject(previous.toString());
            // A picture-only document is marked renamed so its given title sticks. A notation
            // document is left unrenamed so its title follows the text.
            score.put("revision", revision).put("title", title)
                    .put("renamed", text == null).put("text", text == null ? "" : text)
                    .put("initialText", text == null ? "" : text).put("sourceMap", "")
                    .put("updated", now).put("opened", now);
            // A new original invalidates any earlier AI recognition and its job id.
            score.remove("aiRecognition");
            score.remove("aiRecognitionJobID");
            if (audioId != null) score.put("sourceSongId", audioId);
            if (image != null) score.put("sourceImage", image);
            // Only one older revision is tracked; its directory is what save later deletes once it
            // falls out of previousRevision.
            if (previous != null) score.put("previousRevision", previous.optString("revision"));
            if (text == null) score.put("imageOnly", true);
            else {
                score.remove("imageOnly");
                score.put("performance", measures);
            }
            // The supplier lets commit abort with CancellationException if the caller has gone
            // inactive.
            commit(score, audio, project);
            return score;
        } catch (Exception error) {
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) //noinspection ResultOfMethodCallIgnored
                file.delete();
            //noinspection ResultOfMethodCallIgnored
            directory.delete();
            throw error;
        }
    }

    synchronized boolean hasImage(JSONObject score, String name) {
        if (score == null) return false;
        String revision = score.optString("revision");
        // Same revision check as image(); a false result covers an invalid revision as well as a
        // missing file.
        return revision.matches("[0-9a-fA-F-]{36}")
                && new File(new File(root, revision), name).isFile();
    }

    List<byte[]> backupPages(JSONObject score) throws IOException {
        synchronized (this) {
        java.util.ArrayList<byte[]> pages = new java.util.ArrayList<>();
        // A notation document with no pageCount and no original image has no pages, which is
        // reported as an empty list.
        if (!score.optBoolean("imageOnly") && !score.has("pageCount")
                && !hasImage(score, "original.jpg")) return pages;
        for (int i = 0; i < pageCount(score); i++) {
            byte[] page = pageImage(score, i);
            // A null result, rather than a shorter list, signals that an expected page is missing,
            // so a backup is never silently incomplete.
            if (page == null) return null;
            pages.add(page);
        }
        return pages;
        }
    }

    /**
     * Project mode needs the load snapshot to identify the project, asks the store to remove it
     * and only flags the in-memory object. Its files are not deleted here. Raw mode persists the
     * deleted flag, then removes both revision directories.
     */
    synchronized void deleteDocument(JSONObject score) throws Exception {
        ProjectStore projects = music == null ? null : music.requireProjects();
        if (projects != null) {
            ProjectLibrary.Input stored = viewInput(score);
            if (stored == null) throw new IOException("音乐库已更新，请重新打开后保存。");
            projects.removeProject(stored);
            score.put("deleted", true);
            return;
        }
        score.put("deleted", true);
        commit(score);
        deleteRevisions(score);
    }

    /**
     * Removes the current and previous revision directories. Files that fail to delete are left in
     * place without an error.
     */
    private void deleteRevisions(JSONObject score) {
        for (String field : new String[]{"revision", "previousRevision"}) {
            String revision = score.optString(field);
            if (revision.matches("[0-9a-fA-F-]{36}")) {
                File directory = new File(root, revision);
                File[] files = directory.listFiles();
                if (files != null) for (File file : files) file.delete();
                @SuppressWarnings("ResultOfMethodCallIgnored") boolean ignored = directory.delete();
            }
        }
    }

    /**
     * Removes a retired score's files. A raw pointer (pointer null) is rewritten with deleted=true
     * so rawList hides it. A project pointer file is deleted last, after the revision directories
     * and AI audio, so a failure part-way leaves the pointer to retry from.
     */
    void purgeRetired(String id, String pointer) throws Exception {
        File file = committedPointer(id, pointer);
        if (!file.isFile()) return;
        JSONObject score = readPointer(id, pointer);
        score.put("deleted", true);
        if (pointer == null) replacePointer(file, score);
        // This fixed id gets its deletion recorded through BundledSongbieInitializer, the same as
        // in raw-mode commit.
        if ("f1c25b3e-cd1d-4c20-8de8-8578a25728af".equals(id))
            BundledSongbieInitializer.markScoreDeleted(root);
        for (String field : new String[]{"revision", "previousRevision"}) {
            String revision = score.optString(field);
            if (revision.matches("[0-9a-fA-F-]{36}")) {
                File directory = new File(root, revision);
                File[] files = directory.listFiles();
                if (files != null) for (File local : files)
                    Files.deleteIfExists(local.toPath());
                Files.deleteIfExists(directory.toPath());
            }
        }
        File audio = aiAudio(score);
        if (audio != null) Files.deleteIfExists(audio.toPath());
        if (pointer != null) Files.deleteIfExists(file.toPath());
    }

    /**
     * Copies everything except page 0, which each caller writes itself. pageCount 3 copies
     * page-2.jpg and page-3.jpg. A recorded PDF origin whose PDF is gone, or any missing extra
     * page, aborts rather than producing a partial revision.
     */
    private void copyExtraPages(JSONObject previous, File directory) throws IOException {
        byte[] pdf = image(previous, "original.pdf");
        if ("pdf".equals(previous.optString("originalFormat")) && pdf == null)
            throw new IOException("原谱图片已丢失");
        if (pdf != null) write(new File(directory, "original.pdf"), pdf);
        for (int i = 1; i < pageCount(previous); i++) {
            byte[] page = image(previous, pageName(i));
            if (page == null) throw new IOException("原谱图片已丢失");
            write(new File(directory, pageName(i)), page);
        }
    }

    JSONObject save(JSONObject previous, JSONObject edited, byte[] original) throws Exception {
        synchronized (this) { return save(previous, edited, original, null, null, null); }
    }

    JSONObject save(JSONObject previous, JSONObject edited, byte[] original,
                    ProjectLibrary.Input audio, String audioId, String image) throws Exception {
        synchronized (this) { return save(previous, edited, original, audio, audioId, image, null); }
    }

    synchronized JSONObject save(JSONObject previous, JSONObject edited, byte[] original,
                    ProjectLibrary.Input audio, String audioId, String image,
                    BooleanSupplier project) throws Exception {
        return save(previous, edited, original, audio, audioId, image, project, true);
    }

    /**
     * Core save: always writes a new revision directory holding the original, the extra pages and
     * the previews, then commits. aiResult is forwarded to commit and selects its AI-merge path.
     */
    private JSONObject save(JSONObject previous, JSONObject edited, byte[] original,
                    ProjectLibrary.Input audio, String audioId, String image,
                    BooleanSupplier project, boolean aiResult) throws Exception {
        String text = edited.getString("text");
        // Text over one million characters is refused before any file work.
        if (text.length() > 1_000_000)
            throw new IOException("谱子过长，请分段导入。");
        boolean recognized = edited.optBoolean("recognized");
        // Recognition onto a picture-only document turns it into a notation document in place
        // (layerOnly).
        boolean layerOnly = recognized && previous != null && previous.optBoolean("imageOnly");
        // In raw mode a recognition result saved over an existing notation document starts a new
        // document with a fresh id; in project mode it revises the same document.
        boolean recognitionRevision =
                recognized && previous != null && (layerOnly || music != null);
        JSONObject score = previous == null || (recognized && !recognitionRevision)
                ? new JSONObject().put("id", UUID.randomUUID().toString())
                .put("initialText", text) : new JSONObject(previous.toString());
        // The audio binding is applied only when creating a document; revisions keep their
        // existing binding.
        if (audio != null && previous == null)
            score.put("sourceSongId", audioId).put("sourceImage", image);
        if (layerOnly) {
            score.remove("imageOnly");
            score.put("initialText", text);
        }
        byte[] preview = decode(edited, "preview");
        byte[] staffPreview = decode(edited, "staffPreview");
        // The main preview is mandatory and decoded before the directory exists; the staff preview
        // is optional.
        if (preview == null) throw new IOException("谱面预览生成失败");
        String revision = UUID.randomUUID().toString();
        File directory = new File(root, revision);
        if (!directory.mkdir()) throw new IOException("无法保存谱面");
        try {
            if (recognized) {
                score.remove("aiRecognition");
                score.remove("aiRecognitionJobID");
                // The marker tells commit that this save clears recognition, so an AI merge must
                // not bring it back; commit strips the marker before writing.
                score.put("aiClearMark", true);
            }
            // Without a new original the previous revision's original.jpg is carried over; with no
            // previous document, image() returns null and no original is written.
            byte[] source = original != null ? original : image(previous, "original.jpg");
            if (source != null) write(new File(directory, "original.jpg"), source);
            // aiReplaceOriginal means the original was replaced by an AI result, so the old PDF
            // and extra pages are not carried forward.
            if (previous != null && (!recognized || recognitionRevision)
                    && !edited.optBoolean("aiReplaceOriginal"))
                copyExtraPages(previous, directory);
            write(new File(directory, "preview.png"), preview);
            if (staffPreview != null) write(new File(directory, "staff.png"), staffPreview);
            score.put("revision", revision).put("text", text)
                    .put("sourceMap", edited.optString("sourceMap"))
                    .put("updated", System.currentTimeMillis());
            if (!score.has("opened")) score.put("opened", System.currentTimeMillis());
            // Unrenamed documents re-derive their title from the text on every save.
            if (!score.has("title") || !score.optBoolean("renamed"))
                score.put("title", title(text));
            // Captures the revision that is about to drop out of history. With previous at B
            // (previousRevision A), the new revision C gets previousRevision B, and A's directory
            // is deleted after the commit succeeds.
            String replacedPublication = score.optString("previousRevision");
            if (previous != null && (!recognized || recognitionRevision))
                score.put("previousRevision", previous.optString("revision"));
            commit(score, audio, project, aiResult);
            // Deletion happens only after a successful commit, and never for the new revision, the
            // one still referenced or a value that fails the revision check.
            if (!replacedPublication.equals(revision) && !replacedPublication.equals(
                    score.optString("previousRevision"))
                    && replacedPublication.matches("[0-9a-fA-F-]{36}")) {
                File old = new File(root, replacedPublication);
                File[] files = old.listFiles();
                if (files != null) for (File file : files) //noinspection ResultOfMethodCallIgnored
                    file.delete();
                //noinspection ResultOfMethodCallIgnored
                old.delete();
            }
            return score;
        } catch (Exception error) {
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) //noinspection ResultOfMethodCallIgnored
                file.delete();
            //noinspection ResultOfMethodCallIgnored
            directory.delete();
            throw error;
        }
    }

    /**
     * Records the outcome of an AI recognition job. Keeping the result or replacing the whole
     * score only updates the recognition metadata. Replacing just the layer writes a new revision
     * with the edited text through save.
     */
    synchronized JSONObject aiDecision(FreshAiSource fresh, JSONObject decisionScore,
                                       JSONObject edited, byte[] original, String job,
                                       boolean replaceLayer, boolean replaceScore,
                                       BooleanSupplier callerActive) throws Exception {
        synchronized (PROJECT_POINTERS) {
            requireActiveEditor(callerActive);
            // fresh.check() re-reads the current document; a job already recorded there returns it
            // unchanged, so repeating the call is harmless.
            JSONObject score = fresh.check();
            if (job.equals(score.optString("aiRecognitionJobID"))) return score;
            // Without any replacement the decision is recorded as "kept" with an empty doubts
            // list.
            String kind = replaceLayer || replaceScore ? decisionScore.getString("kind") : "kept";
            // "at" is measured in seconds since 2001-01-01 UTC
            score.put("aiRecognition", new JSONObject()
                    .put("at", System.currentTimeMillis() / 1000.0 - 978307200)
                    .put("kind", kind).put("doubts", replaceLayer || replaceScore
                            ? decisionScore.getJSONArray("doubts") : new JSONArray()))
                    .put("aiRecognitionJobID", job);
            // Passing false for the AI flag keeps commit's AI-merge path out of this write, which
            // already holds the latest stored document.
            if (!replaceLayer || replaceScore) {
                commit(score, null, callerActive, false);
                return score;
            }
            score.remove("imageOnly");
            // A layer replacement requires "performance" in the edited body, and its source map is
            // reset.
            score.put("performance", edited.getString("performance"));
            edited.put("sourceMap", "");
            // A new original replaces all pages, so pageCount and originalFormat are dropped, and
            // save is told not to copy the old extra pages.
            if (original != null) { score.remove("pageCount"); score.remove("originalFormat");
                edited.put("aiReplaceOriginal", true); }
            return save(score, edited, original, null, null, null, callerActive, false);
        }
    }

    synchronized JSONObject selectAiVersion(String id, String projectId, String version,
                                            BooleanSupplier callerActive) throws Exception {
        // Only "local" and "ai" are accepted, and "ai" also needs a published composition.
        if (!version.equals("local") && !version.equals("ai"))
            throw new IllegalArgumentException("Invalid playback version");
        synchronized (PROJECT_POINTERS) {
            JSONObject score = ownedAiDocument(id, projectId, callerActive);
            if (version.equals("ai") && score.optString("aiComposition").isEmpty())
                throw new ScoreAiInput.Changed();
            score.put("playbackVersion", version);
            commit(score, null, callerActive, false);
            return score;
        }
    }

    /**
     * Compare-and-clear: the recognition is removed only if the caller's proof equals its current
     * string form and the job id matches. A document without recognition is returned as is.
     */
    synchronized JSONObject clearAiRecognition(
            String id, String projectId, String proof, String job, BooleanSupplier callerActive)
            throws Exception {
        synchronized (PROJECT_POINTERS) {
            JSONObject score = ownedAiDocument(id, projectId, callerActive);
            if (!score.has("aiRecognition")) return score;
            if (!proof.equals(score.optString("aiRecognition"))
                    || !job.equals(score.optString("aiRecognitionJobID")))
                throw new ScoreAiInput.Changed();
            score.remove("aiRecognition");
            score.remove("aiRecognitionJobID");
            commit(score, null, callerActive, false);
            return score;
        }
    }

    /**
     * Loads under the caller's pointer lock and confirms the document still belongs to the
     * expected project; any mismatch raises Changed.
     */
    private JSONObject ownedAiDocument(String id, String projectId,
                                       BooleanSupplier callerActive) throws Exception {
        requireActiveEditor(callerActive);
        JSONObject score = loadProject(id);
        ProjectLibrary.Input view = viewInput(score);
        if (view == null || !view.projectID().equals(projectId))
            throw new ScoreAiInput.Changed();
        return score;
    }


    /**
     * Restored AI audio lives in the restoring revision's directory (aiAudioRevision, falling back
     * to revision). Published audio lives under ai-audio/<score id>/.
     */
    File aiAudio(JSONObject score) {
        if (score == null) return null;
        if (score.optBoolean("restoredAiAudio")) {
            String archive = ScoreAiFreePlay.audioName(score.optString("aiComposition"));
            if (!archive.isEmpty())
                return new File(new File(root, score.optString("aiAudioRevision",
                        score.optString("revision"))), archive);
        }
        return aiAudio(score.optString("id"), score.optString("aiComposition"));
    }

    File aiAudio(String scoreId, String archive) {
        String name = ScoreAiFreePlay.audioName(archive);
        // Null when the archive has no audio name or the score id fails ScoreAiJobs.uuid, so no
        // path is built from an unchecked id.
        return name.isEmpty() || !ScoreAiJobs.uuid(scoreId) ? null
                : new File(new File(root, "ai-audio"), scoreId + "/" + name);
    }

    /**
     * Publishes a staged AI audio file. It stages a new pointer with the AI fields, copies the
     * audio to the per-score location and into the music directory, and lets MusicStore adopt it.
     * Only after that succeeds are the old pointer and old audio removed.
     */
    JSONObject publishAi(FreshAiSource fresh, String archive, File staged,
                         String publication, String title, BooleanSupplier callerActive)
            throws Exception {
        if (music == null) throw new IOException("音乐库不可用。");
        synchronized (this) {
            synchronized (PROJECT_POINTERS) {
                JSONObject score = fresh.check();
                // Already published under this id: returns the current document, so a retried
                // publish is harmless.
                if (publication.equals(score.optString("aiPublicationID"))) return score;
                if (!callerActive.getAsBoolean()) throw new java.util.concurrent.CancellationException();
                ProjectStore projects = music.requireProjects();
                ProjectLibrary.Input view = viewInput(score);
                ProjectLibrary.Project project = projects.byContent("score", score.getString("id"));
                if (project == null || view == null
                        || !project.id().equals(view.projectID()))
                    throw new ScoreAiInput.Changed();
                String oldPointer = project.scorePointer();
                File oldAudio = aiAudio(score);
                File audio = aiAudio(score.getString("id"), archive);
                score.put("aiComposition", archive).put("playbackVersion", "ai")
                        .put("aiPublicationID", publication);
                score.remove("restoredAiAudio"); score.remove("aiAudioRevision");
                // The view snapshot is stripped so the stored pointer never contains transient
                // project data.
                JSONObject stored = new JSONObject(score.toString());
                stored.remove(VIEW);
                String stagedPointer = stageProjectPointer(stored);
                java.io.File archiveFile = new java.io.File(
                        music.directory, "ai-" + UUID.fromString(publication) + ".m4a");
                try {
                    if (projects.alias("audio", publication) != null)
                        throw new ScoreAiInput.Changed();
                    if (audio != null) {
                        // The per-score file name must match this publication; a different name
                        // means the composition changed, and the publish is abandoned.
                        if (!audio.getName().equals("ai-audio-" + publication + ".m4a"))
                            throw new ScoreAiInput.Changed();
                        Files.createDirectories(audio.getParentFile().toPath());
                        copyAiAudio(staged, audio, callerActive);
                    }
                    copyAiAudio(staged, archiveFile, callerActive);
                    music.adoptAiArchive(archiveFile, title, publication, view,
                            stagedPointer, callerActive);
                } catch (Throwable error) {
                    Files.deleteIfExists(committedPointer(
                            score.getString("id"), stagedPointer).toPath());
                    // If the alias exists, adoption went through and the copies are now
                    // referenced, so only the staged pointer is removed.
                    if (projects.alias("audio", publication) == null) {
                        Files.deleteIfExists(archiveFile.toPath());
                        if (audio != null) Files.deleteIfExists(audio.toPath());
                    }
                    throw error;
                }
                // Old pointer and old audio cleanup is best effort; failures leave stray files but
                // do not undo a completed publish.
                if (oldPointer != null)
                    try {
                        Files.deleteIfExists(committedPointer(
                                score.getString("id"), oldPointer).toPath());
                    } catch (IOException ignored) { }
                if (oldAudio != null && !oldAudio.equals(audio))
                    try { Files.deleteIfExists(oldAudio.toPath()); }
                    catch (IOException ignored) { }
                // Reloading returns the document as the store now sees it, with a fresh view
                // snapshot.
                return loadProject(score.getString("id"));
            }
        }
    }

    private static void copyAiAudio(File source, File destination,
                                    BooleanSupplier callerActive) throws Exception {
        // The temporary file sits in the destination directory so the atomic move stays on one
        // filesystem.
        File temporary = File.createTempFile(".ai-publish-", ".m4a", destination.getParentFile());
        boolean moved = false;
        try {
            try (java.io.InputStream input = new java.io.FileInputStream(source);
                 java.io.FileOutputStream output = new java.io.FileOutputStream(temporary)) {
                byte[] buffer = new byte[131072]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Cancellation is checked once per 128 KiB chunk, so a large copy stops soon
                    // after the caller goes inactive.
                    if (!callerActive.getAsBoolean()) throw new java.util.concurrent.CancellationException();
                    output.write(buffer, 0, read);
                }
                // Data is synced to disk before the rename makes it visible under the final name.
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            moved = true;
        } finally { if (!moved) temporary.delete(); }
    }

    /**
     * Plain commit without project input, cancellation check or AI merge.
     */
    synchronized void commit(JSONObject score) throws Exception { commit(score, null); }

    private void commit(JSONObject score, ProjectLibrary.Input audio) throws Exception {
        commit(score, audio, null);
    }

    /**
     * Editor commits enable the AI-merge path, so AI results written while the editor was open are
     * not rejected as conflicts.
     */
    synchronized void commitEditor(JSONObject score, BooleanSupplier callerActive)
            throws Exception { commit(score, null, callerActive, true); }

    private void commit(JSONObject score, ProjectLibrary.Input audio,
                        BooleanSupplier callerActive) throws Exception {
        commit(score, audio, callerActive, false);
    }

    /**
     * Raw mode writes `<id>.json` directly. Project mode runs under the pointer lock: it rejects
     * stale snapshots, stages a new pointer only when content changed, reports the commit to the
     * store, deletes the superseded pointer and refreshes the caller's view.
     */
    private void commit(JSONObject score, ProjectLibrary.Input audio,
                        BooleanSupplier callerActive, boolean ai) throws Exception {
        ProjectStore projects = music == null ? null : music.requireProjects();
        if (projects == null) {
            requireActiveEditor(callerActive);
            if (score.optBoolean("deleted") && "f1c25b3e-cd1d-4c20-8de8-8578a25728af".equals(
                    score.optString("id"))) {
                BundledSongbieInitializer.markScoreDeleted(root);
            }
            score.remove("aiClearMark");
            write(pointer(score.getString("id")),
                    score.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return;
        }
        String id = score.getString("id");
        // From here on, the stored pointer, the project record and the new pointer are read and
        // replaced under one lock.
        synchronized (PROJECT_POINTERS) {
        ProjectLibrary.Project project = projects.byContent("score", id);
        // Deleted documents are routed to removal instead of a new pointer.
        if (score.optBoolean("deleted")) {
            deleteDocument(score);
            return;
        }
        JSONObject stored = project == null ? null : readPointer(id, project.scorePointer());
        JSONObject view = score.optJSONObject(VIEW);
        boolean fileChange = false;
        boolean favoriteChange = false;
        if (project != null) {
            // AI merge applies only when an editor commit (ai set, no explicit input) finds the
            // project generation advanced and the stored content changed, while the stored
            // editorStamp still equals the loaded one. That combination means only AI fields
            // changed since the load.
            if (ai && stored != null && view != null && audio == null
                    && project.id().equals(view.optString("project"))
                    && project.inputGeneration() != view.optLong("generation", -1)
                    && !contentStamp(stored).equals(view.optString("contentStamp"))
                    && editorStamp(stored).equals(view.optString("editorStamp"))) {
                JSONObject merged = new JSONObject(stored.toString());
                projectView(merged, project);
                // The merge is also refused if the source binding moved since the load; the stale
                // snapshot then fails the check below.
                if (merged.optString("sourceSongId").equals(view.optString("boundSong"))
                        && merged.optString("sourceImage").equals(view.optString("boundImage"))
                        && merged.getJSONObject(VIEW).optString("boundOriginalRevision")
                        .equals(view.optString("boundOriginalRevision"))) {
                    for (String field : AI_FIELDS) {
                        if (merged.has(field)) score.put(field, merged.get(field));
                        else score.remove(field);
                    }
                    // A save that cleared recognition (aiClearMark) wins over recognition that
                    // arrived meanwhile, but only for callers that pass a liveness supplier.
                    if (callerActive != null && score.has("aiClearMark")) {
                        score.remove("aiRecognition");
                        score.remove("aiRecognitionJobID");
                    }
                    // The refreshed snapshot matches the stored version, so the conflict check
                    // below now passes.
                    view = merged.getJSONObject(VIEW);
                    score.put(VIEW, view);
                }
            }
            // Optimistic check: the snapshot must name this project, match the stored content
            // stamp and the current input generation, or the save is refused.
            if (stored == null || view == null || !project.id().equals(view.optString("project"))
                    || !contentStamp(stored).equals(view.optString("contentStamp"))
                    || project.inputGeneration() != view.optLong("generation", -1))
                throw new IOException("音乐库已更新，请重新打开后保存。");
            // A rename counts only for renamed documents whose title differs from the snapshot. If
            // the project title also changed since the load, both sides renamed, and the save is
            // refused.
            fileChange = score.optBoolean("renamed")
                    && !score.optString("title").equals(view.optString("title"));
            if (fileChange && !project.title().equals(view.optString("title")))
                throw new IOException("音乐库已更新，请重新打开后保存。");
            // Favorite follows the same rule: a local toggle conflicts only if the project value
            // also changed.
            favoriteChange = score.optBoolean("favorite") != view.optBoolean("favorite");
            if (favoriteChange && project.favorite() != view.optBoolean("favorite"))
                throw new IOException("音乐库已更新，请重新打开后保存。");
            // Unchanged fields take the project's current values, so a stale snapshot never
            // reverts another writer's rename or favorite.
            if (!fileChange) score.put("title", project.title());
            if (!favoriteChange) score.put("favorite", project.favorite());
            // Without an explicit input, the commit is checked against the input captured at load
            // time.
            if (audio == null) audio = viewInput(score);
        }
        score.remove("aiClearMark");
        // The pointer copy never contains the view snapshot.
        JSONObject legacy = new JSONObject(score.toString());
        legacy.remove(VIEW);
        LegacyStage staged = stageScore(projects, legacy, audio);
        synchronized (projects) {
            // With an input, the store checks it is still current; without one, a retired score id
            // is refused.
            if (staged.input() != null) projects.checkInput(staged.input());
            else if (projects.retired("score", id))
                throw new IOException("乐谱已移除");
            // Metadata-only changes (title, favorite, timestamps) produce no new pointer file,
            // since contentStamp ignores those fields.
            boolean scoreChanged = stored == null
                    || !contentStamp(stored).equals(contentStamp(legacy));
            String stagedPointer = null;
            File stagedPointerFile = null;
            if (scoreChanged) {
                stagedPointer = stageProjectPointer(legacy);
                stagedPointerFile = committedPointer(id, stagedPointer);
            }
            // The liveness check comes last, right before the store records the commit. If either
            // fails, the staged pointer is deleted, and a cleanup failure is attached as
            // suppressed.
            try {
                requireActiveEditor(callerActive);
                projects.scoreCommitted(staged.legacy(), staged.input(), fileChange,
                        favoriteChange, scoreChanged,
                        L10n.t("未命名简谱"),
                        stagedPointerFile == null ? null : stagedPointer);
            } catch (Exception error) {
                if (stagedPointerFile != null) try { Files.deleteIfExists(stagedPointerFile.toPath()); }
                catch (Exception cleanup) { error.addSuppressed(cleanup); }
                throw error;
            }
            // The superseded pointer is removed only after the store accepted the new one; a
            // failed delete is logged and the file left.
            if (scoreChanged && project != null && project.scorePointer() != null)
                try { Files.deleteIfExists(committedPointer(
                        id, project.scorePointer()).toPath()); }
                catch (IOException expected) { android.util.Log.w(
                        "ScoreFiles", "Retired score pointer retained", expected); }
        }
        // Refreshing the view lets the same object be committed again without a false conflict.
        project = projects.byContent("score", id);
        if (project != null) projectView(score, project);
        }
    }

    private static void requireActiveEditor(BooleanSupplier callerActive) {
        // A null supplier means no liveness requirement.
        if (callerActive != null && !callerActive.getAsBoolean())
            throw new java.util.concurrent.CancellationException();
    }

    /**
     * Pairs the adapted legacy score with its project input, attaching a summary of the bound song
     * when one exists in the music store.
     */
    private LegacyStage stageScore(ProjectStore projects, JSONObject legacy,
                                   ProjectLibrary.Input audio) {
        String id = legacy.optString("sourceSongId");
        MusicStore.Song stored = id.isEmpty() ? null : music.song(id);
        ProjectLibrary.LegacyAudio summary = stored == null ? null
                : ProjectAdapters.audio(music, stored);
        // For this fixed id only, a score still showing its song's image is bound to that song's
        // audio project when the project has no score yet.
        if (audio == null && stored != null
                && "f1c25b3e-cd1d-4c20-8de8-8578a25728af".equals(legacy.optString("id"))
                && !stored.image.isEmpty()
                && stored.image.equals(legacy.optString("sourceImage"))) {
            ProjectLibrary.Project song = projects.byContent("audio", stored.id);
            if (song != null && song.scoreID() == null) audio = projects.input(song.id());
        }
        return new LegacyStage(ProjectAdapters.score(this, legacy, summary), audio);
    }

    /**
     * Each call writes a fresh random pointer file under project-pointers, creating the folder if
     * needed, and returns the name that committedPointer resolves back to that file.
     */
    String stageProjectPointer(JSONObject legacy) throws IOException,
            org.json.JSONException {
        String revision = UUID.randomUUID().toString();
        File path = committedPointer(legacy.getString("id"), revision);
        Files.createDirectories(path.toPath().getParent());
        replacePointer(path, legacy);
        return revision;
    }
    private static void replacePointer(File target, JSONObject value) throws IOException {
        // The temporary file is created next to the target so the replace stays within one
        // directory.
        File temporary = File.createTempFile("score-", ".commit", target.getParentFile());
        try {
            MusicStore.CommitIO filesystem = new MusicStore.CommitIO();
            filesystem.write(temporary, value.toString().getBytes(
                    java.nio.charset.StandardCharsets.UTF_8));
            filesystem.replace(temporary, target);
        } finally { //noinspection ResultOfMethodCallIgnored
            // Runs on every path, so a failed write leaves no stray ".commit" file.
            temporary.delete(); }
    }

    /**
     * Creates a fixed picture-only score only if it does not exist, so repeated calls return the
     * existing document. pointer(id) runs first purely to validate the id.
     */
    synchronized JSONObject ensureImageOnly(String id, String revision, String title,
                                            String audioId, String image, byte[] source)
            throws Exception {
        pointer(id);
        if (hasDocument(id)) return load(id);
        if (!revision.matches("[0-9a-fA-F-]{36}")) throw new IOException("无效的乐谱版本编号");
        File directory = new File(root, revision);
        // The revision directory may already exist from an earlier attempt and is reused.
        if (!directory.isDirectory() && !directory.mkdir()) throw new IOException("无法保存示例乐谱");
        File file = new File(directory, "original.jpg");
        // An existing original.jpg must match the supplied bytes byte for byte; any difference
        // aborts instead of overwriting.
        if (file.isFile() && !java.util.Arrays.equals(Files.readAllBytes(file.toPath()), source))
            throw new IOException("示例乐谱资源冲突");
        if (!file.isFile()) write(file, source);
        // opened=0 sorts this score after anything the user has opened.
        commit(new JSONObject().put("id", id).put("revision", revision).put("title", title)
                .put("renamed", true)
                .put("text", "").put("initialText", "").put("sourceMap", "").put("imageOnly", true)
                .put("sourceSongId", audioId).put("sourceImage", image)
                .put("updated", System.currentTimeMillis()).put("opened", 0));
        JSONObject score = load(id);
        // Reloads and verifies that the committed document has the expected revision and is still
        // picture-only.
        if (!revision.equals(score.optString("revision")) || !score.optBoolean("imageOnly"))
            throw new IOException("无法确认示例乐谱初始化状态");
        return score;
    }

    synchronized JSONObject rawCollections() throws Exception {
        File index = new File(root, "playlists.index");
        // A missing index is an empty version-1 list; a present but unexpected index throws and is
        // left untouched.
        if (!index.exists()) return new JSONObject().put("version", 1).put("playlists", new JSONArray());
        JSONObject body = new JSONObject(new String(new android.util.AtomicFile(index).readFully(),
                java.nio.charset.StandardCharsets.UTF_8));
        if (body.getInt("version") != 1 || body.getJSONArray("playlists") == null)
            throw new IOException("播放列表无法读取，原文件已保留。");
        return body;
    }

    /**
     * In project mode the listing is rebuilt from the store. The JSON "scores" arrays carry score
     * ids for callers, while the cached collectionView keeps project ids for the next edit.
     */
    synchronized JSONObject collections() throws Exception {
        ProjectStore projects = music == null ? null : music.projectStore();
        if (projects == null) return rawCollections();
        JSONArray playlists = new JSONArray();
        java.util.List<ProjectLibrary.Collection> projected =
                new java.util.ArrayList<>();
        for (ProjectLibrary.Collection collection :
                projects.collections()) {
            JSONArray scores = new JSONArray();
            java.util.List<String> scoreIds = new java.util.ArrayList<>();
            for (ProjectLibrary.Project score : projects.projectsForContent(
                    ProjectLibrary.Content.SCORE_DOCUMENT, collection.id(), ""))
            { scores.put(score.scoreID()); scoreIds.add(score.id()); }
            projected.add(new ProjectLibrary.Collection(collection.id(),
                    collection.name(), scoreIds, collection.updated()));
            playlists.put(new JSONObject().put("id", collection.id())
                    .put("title", collection.name()).put("scores", scores));
        }
        collectionView = projected;
        return new JSONObject().put("version", 1).put("playlists", playlists);
    }

    synchronized void collections(JSONObject body) throws Exception {
        ProjectStore projects = music == null ? null : music.requireProjects();
        if (projects == null) {
            // The read runs first only to throw on an unreadable index, so such an index is never
            // overwritten.
            rawCollections();
            write(new File(root, "playlists.index"),
                    body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return;
        }
        java.util.List<ProjectLibrary.Collection> base = collectionView;
        // An edit needs the snapshot from a prior collections() call to compare against.
        if (base == null) throw new IOException("播放列表无法读取，原文件已保留。");
        java.util.List<ProjectLibrary.Collection> edited =
                new java.util.ArrayList<>();
        JSONArray playlists = body.getJSONArray("playlists");
        for (int collection = 0; collection < playlists.length(); collection++) {
            JSONObject source = playlists.getJSONObject(collection);
            JSONArray scores = source.getJSONArray("scores");
            java.util.List<String> projectIds = new java.util.ArrayList<>();
            for (int score = 0; score < scores.length(); score++) {
                ProjectLibrary.Project project = projects.byContent("score",
                        scores.getString(score));
                // Every listed score id must still map to a project; otherwise the whole edit is
                // refused before the store is touched.
                if (project == null) throw new IOException("乐谱已移除");
                projectIds.add(project.id());
            }
            // An updated value of 0 is passed for edited collections.
            edited.add(new ProjectLibrary.Collection(source.getString("id"),
                    source.getString("title"), projectIds, 0));
        }
        projects.editCollections(ProjectLibrary.Content.SCORE_DOCUMENT, base, edited);
        // The caller's body is replaced with the store's resulting listing, which also refreshes
        // collectionView for the next edit.
        body.put("playlists", collections().getJSONArray("playlists"));
    }

    /**
     * Copies a document's images and previews into a new revision under a new id. The copy loses
     * its audio binding, history and view snapshot, so commit treats it as a new document with no
     * conflict check.
     */
    synchronized JSONObject duplicate(JSONObject source) throws Exception {
        String revision = UUID.randomUUID().toString();
        File directory = new File(root, revision);
        if (!directory.mkdir()) throw new IOException("无法保存谱面");
        try {
            // A picture-only source whose original is missing cannot be copied; a notation source
            // without one is copied without pages.
            if (source.optBoolean("imageOnly") && !hasImage(source, "original.jpg"))
                throw new IOException("原谱图片已丢失");
            if (hasImage(source, "original.jpg")) {
                write(new File(directory, "original.jpg"), pageImage(source, 0));
                copyExtraPages(source, directory);
            }
            for (String name : new String[]{"preview.png", "staff.png"}) {
                byte[] value = image(source, name);
                if (value != null) write(new File(directory, name), value);
            }
            long now = System.currentTimeMillis();
            JSONObject score = new JSONObject(source.toString());
            // The cleared keys would tie the copy to the source's history, project snapshot or
            // pending state.
            for (String key : new String[]{
                    VIEW, "previousRevision", "deleted",
                    "bundledImageUpgradePending"})
                score.remove(key);
            score.put("id", UUID.randomUUID().toString()).put("revision", revision)
                    .put("title", source.optString("title") + " · " + L10n.t("副本"))
                    .put("renamed", true)
                    .put("sourceSongId", "")
                    .put("sourceImage", "")
                    .put("sourceCopy", true)
                    .put("updated", now).put("opened", now);
            commit(score);
            return score;
        } catch (Exception error) {
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) //noinspection ResultOfMethodCallIgnored
                file.delete();
            //noinspection ResultOfMethodCallIgnored
            directory.delete();
            throw error;
        }
    }

    static void write(File file, byte[] data) throws IOException {
        // AtomicFile writes a new file and only then replaces the old one. On an IOException,
        // failWrite discards the partial write so the previous content remains.
        android.util.AtomicFile atomic = new android.util.AtomicFile(file);
        FileOutputStream output = null;
        try { output = atomic.startWrite(); output.write(data); atomic.finishWrite(output); }
        catch (IOException error) { if (output != null) atomic.failWrite(output); throw error; }
    }

    private static byte[] decode(JSONObject object, String field) throws IOException {
        String value = object.optString(field);
        // An empty or missing field yields null, so the caller decides whether the image is
        // required.
        if (value.isEmpty()) return null;
        // Caps the encoded length: 36,000,000 Base64 characters decode to at most about 27,000,000
        // bytes.
        if (value.length() > 36_000_000) throw new IOException("谱面图片过大");
        try { return Base64.decode(value, Base64.DEFAULT); }
        catch (IllegalArgumentException error) { throw new IOException("无效的谱面图片", error); }
    }

    private static String title(String book) {
        // Multiline mode matches the first line starting with "T:". "X:1\nT: Song \n" yields
        // "Song"; text without such a line gets the default title.
        Matcher title = Pattern.compile("(?m)^T:([^\\r\\n]+)").matcher(book);
        return title.find() ? title.group(1).trim() : "未命名简谱";
    }

    /**
     * Supplied by callers to re-read the current document under the locks; it is expected to throw
     * when the document no longer matches what the caller started from.
     */
    interface FreshAiSource { JSONObject check() throws Exception; }
    private record LegacyStage(
            ProjectLibrary.LegacyScore legacy,
            ProjectLibrary.Input input) {}
}
