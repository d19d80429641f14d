/*
 * Moves the app's older on-disk data into a ProjectStore once. open gathers legacy songs, scores,
 * playlists, trash, the sheet index and the jam draft into a ProjectLibrary.Legacy. It then copies
 * the source files into projects/legacy-backup and finally calls migrate. Helpers convert single
 * records and translate between JSONObject and the PackJson map form that ProjectLibrary uses.
 * purgeFiles is the separate deletion path: it removes a project's retired score files, jam draft
 * image and annotation folders.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProjectAdapters {
    private ProjectAdapters() {}
    /**
     * Any parse or version failure throws before store.migrate runs, so the store stays unmigrated
     * and the next call retries from the legacy files.
     */
    static ProjectStore open(Context c, MusicStore songs) throws Exception {
        File files = c.getFilesDir(), pr_dir = new File(files, "projects");
        ProjectStore store = new ProjectStore(new File(pr_dir, "library.json").toPath());
        // Once migrated, nothing legacy is read again, so later calls cost only the store load.
        if (store.didMigrate()) return store;
        ScoreFiles scores = new ScoreFiles(new File(files, "scores"));
        ProjectLibrary.Legacy legacy = new ProjectLibrary.Legacy();
        ArrayList<MusicStore.Song> legacy_songs = songs.legacySongs();
        // Inline scores are keyed by song id, not by score id, so each song's embedded score
        // travels with its audio record.
        for (MusicStore.Song song : legacy_songs) { legacy.songs.add(audio(songs, song)); legacy.inlineScores.put(song.id, song.score); }
        HashMap<String, ProjectLibrary.LegacyAudio> songsByID = new HashMap<>();
        for (ProjectLibrary.LegacyAudio a : legacy.songs) songsByID.put(a.id(), a);
        ArrayList<JSONObject> rawScores = scores.rawList();
        for (JSONObject raw : rawScores) { // the score's own source song wins, otherwise the lexicographically smallest song id
            String id = raw.optString("id"), score_song = raw.optString("sourceSongId"), explicit_audio = null;
            // The else binds to the inner if, so only songs whose scoreDocumentId matches this
            // score take part. For example, with matching songs "b" and "a" and sourceSongId "c",
            // the link is "a"; if sourceSongId were "b", the loop would stop on "b".
            for (MusicStore.Song song : legacy_songs) if (id.equals(song.scoreDocumentId))
                if (song.id.equals(score_song)) { explicit_audio = song.id; break; }
                else if (explicit_audio == null || song.id.compareTo(explicit_audio) < 0) explicit_audio = song.id;
            if (explicit_audio != null) legacy.explicitScoreLinks.put(id, explicit_audio);
            // source is null when sourceSongId is empty or names no legacy song, and score() then
            // clears the source image.
            legacy.scores.add(score(scores, raw, songsByID.get(score_song)));
        }
        for (MusicStore.Playlist list : songs.legacyLists()) {
            ArrayList<String> members = new ArrayList<>();
            // Members and the collection itself get "audio"-prefixed keys, so they share one key
            // space with the audio records.
            for (String id : list.ids) members.add(ProjectLibrary.key("audio", id));
            legacy.collections.add(new ProjectLibrary.LegacyCollection(ProjectLibrary.key("audio", list.id), list.name, L10n.t("歌曲"), members));
        }
        for (MusicStore.Song song : songs.legacyTrash()) {
            LinkedHashMap<String, Integer> ids = new LinkedHashMap<>();
            // Each restore list id becomes an audio key, and its stored integer is kept unchanged;
            // the LinkedHashMap keeps the order the JSON keys are read in.
            for (Iterator<String> it = song.restoreLists.keys(); it.hasNext();) { String id = it.next(); ids.put(ProjectLibrary.key("audio", id), song.restoreLists.getInt(id)); }
            legacy.trash.put(song.id, ids);
        }
        // getJSONArray throws when "playlists" is missing, which aborts the whole migration.
        JSONArray legacy_lists = scores.rawCollections().getJSONArray("playlists");
        for (int i = 0; i < legacy_lists.length(); ++i) {
            JSONObject list = legacy_lists.getJSONObject(i); JSONArray jscores = list.getJSONArray("scores");
            ArrayList<String> members = new ArrayList<>();
            for (int j = 0; j < jscores.length(); ++j) members.add(ProjectLibrary.key("score", jscores.getString(j)));
            legacy.collections.add(new ProjectLibrary.LegacyCollection(ProjectLibrary.key("score", list.getString("id")), list.getString("title"), L10n.t("简谱"), members));
        }
        File sheet_index = new File(files, "sheets/index.json");
        // The sheet index is optional; without it, no sheet metadata or book collections are
        // produced.
        if (sheet_index.isFile()) readSheets(read(sheet_index), legacy, songs, rawScores);
        File legacy_jam = new File(files, "jam-session.json"), old_jam = new File(files, "jam-arrangement.json");
        // A session whose version is not exactly 1 (or is absent, read as -1) aborts migration.
        // JamSessionStore.fromJson is called only for its effect, so any exception it throws also
        // aborts. The older arrangement file is used only when no session file exists; it must
        // hold a "tracks" array and is stored wrapped under "androidLegacyDraft".
        if (legacy_jam.isFile()) { JSONObject jsession = read(legacy_jam); if (jsession.optInt("version", -1) != 1) throw new java.io.IOException("Unsupported legacy Jam version"); JamSessionStore.fromJson(jsession); legacy.jam = new ProjectLibrary.LegacyJam(jsession.optString("originalID", null), map(jsession)); }
        else if (old_jam.isFile()) { JSONObject arrangement = read(old_jam); arrangement.getJSONArray("tracks"); legacy.jam = new ProjectLibrary.LegacyJam(arrangement.optString("originalID", null), map(new JSONObject().put("androidLegacyDraft", arrangement))); }

        // Backups are made before migrate, so a failed copy stops migration before the store
        // changes.
        File backup = new File(pr_dir, "legacy-backup");
        backup(new File(songs.directory, "index.json"), backup, "music.json");
        backup(new File(songs.directory, "index.json.bak"), backup, "music.json.bak");
        backup(new File(scores.root(), "playlists.index"), backup, "score-playlists.json");
        backup(sheet_index, backup, "sheets.json");
        backup(legacy_jam, backup, "jam-session.json");
        backup(old_jam, backup, "jam-arrangement.json");
        backup(new File(files, "jam-score.jpg"), backup, "jam-score.jpg");
        // Only ids of exactly 36 hex digits or hyphens are used in file names, so an id cannot add
        // path separators or dot segments.
        for (JSONObject raw : rawScores) { String id = raw.getString("id"); if (id.matches("[0-9a-fA-F-]{36}")) backup(new File(scores.root(), id + ".json"), backup, "score-" + id + ".json"); }
        // The image name must be one plain file name and not "." or "..", so the backup source
        // stays inside jam-draft.
        if (legacy.jam != null) { JSONObject draft = new JSONObject(legacy.jam.data()).optJSONObject("scoreDraft"); if (draft != null) { String image = draft.optString("image"); if (image.matches("[A-Za-z0-9._-]+") && !image.equals(".") && !image.equals("..")) backup(new File(new File(files, "jam-draft"), image), backup, "jam-draft-" + image); } }
        store.migrate(legacy, L10n.t("未命名"));
        return store;
    }
    /**
     * Sheet keys are mapped to project keys here: metadata, then book collections filled in RECENT
     * order.
     */
    private static void readSheets(JSONObject index, ProjectLibrary.Legacy legacy, MusicStore songs, List<JSONObject> rawScores) throws JSONException, IOException {
        if (index.getInt("version") != 1) throw new java.io.IOException("Unsupported legacy sheet index");
        JSONObject meta = index.getJSONObject("meta"); LinkedHashMap<String, List<String>> library = new LinkedHashMap<>();
        // Both lists hold only image-based songs with an existing image file (see legacySheets);
        // trashed songs count too.
        List<SheetLibrary.Song> all_songs = legacySheets(songs, songs.songs()), trash = legacySheets(songs, songs.legacyTrash());
        ArrayList<SheetLibrary.Document> all_scores = new ArrayList<>();
        for (JSONObject score : rawScores) all_scores.add(new SheetLibrary.Document(score.optString("id"), score.optString("title"), !score.optBoolean("imageOnly"), ScoreFiles.pageCount(score), score.optLong("updated")));
        ArrayList<SheetLibrary.Summary> merged = SheetLibrary.merge(all_songs, all_scores);
        // From the trash merge, only summaries that have a song are added, so score-only summaries
        // are not counted twice.
        for (SheetLibrary.Summary summary : SheetLibrary.merge(trash, all_scores)) if (summary.hasSong()) merged.add(summary);
        // The RECENT sort decides member order inside each book collection, because members are
        // appended in this loop's order.
        for (SheetLibrary.Summary sheet : new SheetLibrary.Filter().apply(merged, Collections.<SheetLibrary.Tag>emptyList(), SheetLibrary.Sort.RECENT)) {
            JSONObject sheet_meta = meta.optJSONObject(sheet.key); if (sheet_meta == null) continue;
            String book = sheet_meta.optString("bookID"); String id = sheet.hasSong() ? ProjectLibrary.key("audio", sheet.recordingId) : ProjectLibrary.key("score", sheet.documentId);
            // Empty book ids and this one fixed id get no member list; the same id is also skipped
            // when books become collections.
            if (!book.isEmpty() && !"5B00C000-0000-4000-8000-000000000001".equals(book)) library.computeIfAbsent(book, unused -> new ArrayList<>()).add(id);
        }
        for (Iterator<String> it = meta.keys(); it.hasNext();) {
            String old_key = it.next(); JSONObject value = meta.getJSONObject(old_key); JSONArray jtag = value.optJSONArray("tagIDs");
            ArrayList<String> tags = new ArrayList<>(); if (jtag != null) for (int i = 0; i < jtag.length(); ++i) tags.add(jtag.getString(i));
            // Only the "song:" prefix is rewritten: "song:42" becomes "audio:42", and any other
            // key stays as it is.
            String key = old_key.startsWith("song:") ? "audio:" + old_key.substring(5) : old_key;
            legacy.metadata.add(new ProjectLibrary.LegacyMetadata(key, tags, value.optString("note")));
        }
        JSONArray books = index.optJSONArray("books");
        if (books != null) for (int i = 0; i < books.length(); ++i) {
            JSONObject book = books.getJSONObject(i); String id = book.getString("id");
            // A book with no listed sheets still becomes an empty collection.
            if (!"5B00C000-0000-4000-8000-000000000001".equals(id)) legacy.collections.add(new ProjectLibrary.LegacyCollection(ProjectLibrary.key("sheet", id), book.getString("name"), L10n.t("我的歌谱"), library.getOrDefault(id, Collections.<String>emptyList())));
        }
    }
    private static List<SheetLibrary.Song> legacySheets(MusicStore songs, List<MusicStore.Song> all) {
        ArrayList<SheetLibrary.Song> out = new ArrayList<>();
        // The timestamp is the later of the two values: added 1000 and a file modified at 5000
        // give 5000.
        for (MusicStore.Song song : all) if (!song.image.isEmpty() && song.phrase.isEmpty()) { File source = new File(songs.directory, song.image); if (source.isFile()) out.add(new SheetLibrary.Song(song.id, song.name, song.scoreDocumentId, Math.max(song.added, source.lastModified()))); }
        return out;
    }
    static ProjectLibrary.LegacyAudio audio(MusicStore s, MusicStore.Song song) {
        String image = "";
        String name = song.image; // kept only when it names a file directly inside the music directory
        // The canonical parent check rejects names such as "sub/x.jpg" or "../x.jpg". A null image
        // name makes File throw NullPointerException, which is caught and leaves image empty.
        try { File f = new File(s.directory, name); if (f.getCanonicalFile().getParentFile().equals(s.directory.getCanonicalFile()) && f.isFile()) image = name; } catch (IOException | NullPointerException ignored) {}
        return new ProjectLibrary.LegacyAudio(song.id, song.name, image, song.favorite, song.added, song.played);
    }
    static ProjectLibrary.LegacyScore score(ScoreFiles files, JSONObject raw, ProjectLibrary.LegacyAudio source) {
        String song = raw.optString("sourceSongId"), image = raw.optString("sourceImage");
        // The image is kept only when it matches the linked audio's accepted image, and it is
        // always dropped when no legacy song matched.
        if (source != null && (song.isEmpty() || song.equals(source.id()))) {
            song = source.id();
            if (!Objects.equals(source.image(), image)) image = "";
        } else if (source == null) image = "";
        // Without the original image, the page count is recorded as 0, whatever the score reports.
        boolean has_original = files.hasImage(raw, "original.jpg");
        return new ProjectLibrary.LegacyScore(raw.optString("id"), raw.optString("title"), song, image, raw.optBoolean("sourceCopy"), raw.optBoolean("favorite"), "pdf".equals(raw.optString("originalFormat")) ? "pdf" : "images", has_original ? ScoreFiles.pageCount(raw) : 0, raw.optLong("updated"), raw.optLong("opened"));
    }
    static JSONObject read(File file) throws IOException, JSONException { return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)); }
    /**
     * The round trip through text means only JSON-representable content reaches the map; parse
     * errors surface as IOException.
     */
    static Map<String, Object> map(JSONObject value) throws IOException { try { return ProjectLibrary.object(PackJson.parse(value.toString().getBytes(StandardCharsets.UTF_8))); } catch (PackJson.ParseException e) { throw new IOException(e); } }
    static JSONObject json(Map<String, Object> value) throws JSONException { return new JSONObject(new String(PackJson.write(value), StandardCharsets.UTF_8)); }
    static void purgeFiles(Context context, ProjectLibrary.Project project) throws Exception {
        File files = context.getFilesDir();
        if (project.scoreID() != null) new ScoreFiles(new File(files, "scores")).purgeRetired(project.scoreID(), project.scorePointer());
        // Only this one fixed audio id causes the music directory to be marked through
        // BundledSongbieInitializer.
        if (project.audioID() != null && "6f3109c1-bda2-4a4b-9df0-7eed3b91451a".equals(project.audioID())) BundledSongbieInitializer.markMusicDeleted(new File(files, "music"));
        if (project.jam() != null) {
            JSONObject draft = json(project.jam()).optJSONObject("scoreDraft"); String image = draft == null ? "" : draft.optString("image");
            // Only draft images named like "score-<uuid>.jpg/png" are deleted.
            if (image.matches("score-[0-9a-fA-F-]{36}\\.(jpg|png)")) Files.deleteIfExists(new File(new File(files, "jam-draft"), image).toPath());
        }
        // Annotation folders are looked up through SheetLibrary's key for each id, so audio and
        // score annotations are removed separately.
        if (project.audioID() != null) removeAnnotations(files, SheetLibrary.songKey(project.audioID()));
        if (project.scoreID() != null) removeAnnotations(files, SheetLibrary.scoreKey(project.scoreID()));
    }

    private static void removeAnnotations(File files, String key) throws IOException {
        // Deletes the key's annotation folder and its "-original-" variants.
        File annotations = new File(files, "sheets/annotations"); String target = SheetLibrary.directoryName(key);
        // Matches the exact folder name plus any name that starts with it and "-original-".
        File[] existing = annotations.listFiles((dir, name) -> name.equals(target) || name.startsWith(target + "-original-"));
        // listFiles returns null when the annotations folder is missing or unreadable; that is
        // treated as nothing to delete.
        if (existing == null) return;
        // Only direct files are removed before the folder itself is deleted.
        for (File dir : existing) { File[] children = dir.listFiles(); if (children != null) for (File child : children) if (child.isFile()) Files.deleteIfExists(child.toPath()); Files.deleteIfExists(dir.toPath()); }
    }
    private static void backup(File source, File directory, String name) throws IOException {
        File target = new File(directory, name);
        // An existing target is never overwritten, so a retried migration keeps the first backup
        // copy.
        if (!source.isFile() || target.isFile()) return;
        // The copy is staged in a temporary file inside the backup directory and handed to
        // io.replace; the finally removes that temporary if it is still there.
        Files.createDirectories(directory.toPath()); File temporary = File.createTempFile("legacy-", ".backup", directory);
        try { MusicStore.CommitIO io = new MusicStore.CommitIO(); io.write(temporary, Files.readAllBytes(source.toPath())); io.replace(temporary, target); } finally { temporary.delete(); }
    }
}
