/*
 * Keeps the app's music library: built-in phrases read from the assets catalog, user songs, a
 * trash and playlists, all persisted as one JSON index in the library folder. The constructor
 * loads the catalog first and then the index, falling back to a .bak copy. Most later changes go
 * through mutate, which snapshots state, runs the change, calls save and puts everything back if
 * either step throws. The adopt methods turn audio files already placed directly in the private
 * folder into songs, after checking that they hold playable audio; an intent id makes a retried
 * adoption return the earlier song. requireProjects hands songs to the project library outside the
 * store lock, using the save revision counter to skip work when nothing was saved.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.BreakIterator;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process is reached through get(). Its lists are changed only inside
 * synchronized methods, and callers receive copies of the lists but the live Song and Playlist
 * objects.
 */
public final class MusicStore {
    /**
     * One entry of the library, the trash or the built-in catalog. json() writes its fields and
     * readSong reads them back. The two must stay in step, because mutate rolls a song back by
     * feeding its json() snapshot through readSong. builtin is set only for catalog songs and
     * neither method stores it.
     */
    public static final class Song {
        /**
         * file, image and phrase are bare names resolved against the library folder; an empty
         * string means none.
         */
        public String id, name, file, score = "", image = "";
        public boolean prefersImage;
        public String phrase = "", sourceUrl = "", resolvedUrl = "";
        public String sourceLabel = "";
        public String scoreDocumentId = "", scoreDisplayChoice = "";
        /**
         * 0 means no user meter. practice accepts 0 without asking JamMeter, and meter() falls
         * back to the standard meter whenever the stored pair is not supported.
         */
        public int userMeterNumerator;
        public int userMeterDenominator = 4;
        /**
         * Seconds from the start of the audio, or -1 when the user set none; practice rejects a
         * non-negative value that is not before the end of the song.
         */
        public double userDownbeat = -1;
        /**
         * Set by initializeBundledScoreLink so that the bundled score link is attempted only once.
         */
        boolean bundledScoreInitialized;
        public boolean prefersStaff, showScore;
        public boolean builtin;
        public boolean recording, favorite;
        /**
         * User overrides: 0 bpm and tonic -1 mean unknown. practice limits bpm to 0 or 30–300 and
         * tonic to -1..11.
         */
        public double userBpm;
        public int userTonic = -1;
        public boolean userMinor;
        /**
         * duration is in milliseconds; added and played are epoch milliseconds. A built-in's
         * duration is derived from its catalog beats and bpm.
         */
        public long duration, added, played;
        /**
         * Stored offline analysis, or null. tempoKey uses it only while analysis.stats(file) still
         * accepts the audio file.
         */
        AnalysisData analysis;
        /// Playlist positions remembered while the song is in the trash; on
        /// restore they are clamped to the current list size.
        public JSONObject restoreLists = new JSONObject();
        /** Exchange identity hash of the audio, "" until a backup stamps or restores it. */
        public String contentHash = "";
        /** Exchange fields a restored song carried that this app does not read, or null. */
        JSONObject exchangeMeta;
        /**
         * A user meter that JamMeter does not support, including the unset numerator 0 if JamMeter
         * rejects it, is never returned; the standard meter takes its place.
         */
        JamMeter meter() {
            JamMeter userMeter = new JamMeter(userMeterNumerator, userMeterDenominator);
            return userMeter.supported() ? userMeter : JamMeter.standard();
        }

        /**
         * Unverified analysis contributes 0 bpm, tonic -1 and major, the same values a song never
         * analyzed would give. The downbeat passed on is the user's when it is 0 or more, else the
         * verified grid origin, else 0. For example, userDownbeat -1 with a verified origin of
         * 0.42 passes 0.42.
         */
        RecordingTempoKey tempoKey(File file) {
            boolean verified = analysis != null && analysis.stats(file);
            return RecordingTempoKey.resolve(userBpm, userTonic, userMinor,
                    verified ? analysis.bpm : 0, verified ? analysis.tonic : -1,
                    verified && analysis.minor,
                    userDownbeat >= 0 ? userDownbeat
                            : verified ? analysis.gridOriginSeconds : 0);
        }

        /**
         * Writes every persisted field. An absent analysis or exchangeMeta becomes JSON null,
         * which readSong's optJSONObject turns back into null. restoreLists is put by reference,
         * so mutate reparses the string form to get an independent snapshot.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("file", file)
                .put("score", score).put("image", image)
                .put("prefersImage", prefersImage).put("prefersStaff", prefersStaff)
                .put("showScore", showScore).put("scoreDocumentId", scoreDocumentId)
                .put("scoreDisplayChoice", scoreDisplayChoice)
                .put("bundledScoreInitialized", bundledScoreInitialized)
                .put("userMeterNumerator", userMeterNumerator)
                .put("userMeterDenominator", userMeterDenominator)
                .put("userDownbeat", userDownbeat)
                .put("phrase", phrase).put("sourceUrl", sourceUrl)
                    .put("resolvedUrl", resolvedUrl).put("sourceLabel", sourceLabel)
                    .put("duration", duration).put("added", added).put("played", played)
                    .put("favorite", favorite)
                    .put("recording", recording).put("userBpm", userBpm)
                    .put("userTonic", userTonic).put("userMinor", userMinor)
                    .put("restoreLists", restoreLists)
                    .put("contentHash", contentHash)
                    .put("exchangeMeta", exchangeMeta == null ? JSONObject.NULL : exchangeMeta)
                    .put("analysis", analysis == null ? JSONObject.NULL : analysis.json());
        }
    }

    /**
     * ids holds song ids in play order; create, addTo and importPlaylist skip ids that are already
     * present. updated, in epoch milliseconds, orders playlists() newest first and is bumped on
     * every edit.
     */
    public static final class Playlist {
        public String id, name;
        public final ArrayList<String> ids = new ArrayList<>();
        public long updated;
    }

    /**
     * Created lazily by get() with the application context, so the store holds no activity.
     */
    private static MusicStore instance;
    private final Context context;
    /**
     * The private library folder. Every adopted file must sit directly in it, and index.json lives
     * here too.
     */
    final File directory;
    /**
     * Only its base file is used: loading reads index.json and index.json.bak directly, and save
     * writes through commitIO instead of AtomicFile's own methods.
     */
    private final AtomicFile index;
    /**
     * Catalog phrases by id, in catalog order. They are never removed, and only their favorite and
     * played state is persisted.
     */
    private final LinkedHashMap<String, Song> builtins = new LinkedHashMap<>();
    /**
     * Library songs, newest first: adoptInternal inserts at index 0, and restore re-sorts by
     * added.
     */
    private final ArrayList<Song> songs = new ArrayList<>();
    /**
     * Songs moved here by trashSongs keep their files until restore or purge.
     */
    private final ArrayList<Song> trash = new ArrayList<>();
    private final ArrayList<Playlist> lists = new ArrayList<>();
    /**
     * File operations used by save, kept in a field so the write and the rename can be swapped as
     * a unit.
     */
    CommitIO commitIO = new CommitIO();

    public static synchronized MusicStore get(Context context) {
        // The application context outlives any caller's context, which matters because the store
        // is kept for the life of the process.
        if (instance == null) instance = new MusicStore(context.getApplicationContext());
        return instance;
    }

    /**
     * A catalog failure aborts construction, because built-ins are always required. A missing
     * index leaves an empty library, but an index that exists and can't be read throws instead of
     * starting empty, so no store exists that could save over that file.
     */
    MusicStore(Context context, File directory) {
        this.context = context;
        this.directory = directory;
        directory.mkdirs();
        index = new AtomicFile(new File(directory, "index.json"));
        /// Built-in phrases come from the assets; only their favorite and played
        /// state is merged from the music index.
        try {
            // Each catalog entry needs id, name, durationBeats and bpm; a missing or mistyped one
            // aborts the whole load.
            JSONArray catalog = new JSONArray(new String(readAsset("patterns/catalog.json"), StandardCharsets.UTF_8));
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject item = catalog.getJSONObject(i);
                Song song = new Song();
                song.id = item.getString("id");
                song.name = item.getString("name");
                // Built-ins have no audio file; their phrase is read from '<id>.json' under
                // patterns/ in the assets.
                song.file = ""; song.phrase = song.id + ".json";
                song.builtin = true;
                // Beats to milliseconds: 8 beats at 120 bpm give 8 × 60000 / 120 = 4000 ms.
                song.duration = Math.round(item.getDouble("durationBeats") * 60_000 / item.getInt("bpm"));
                builtins.put(song.id, song);
            }
        } catch (Exception e) { throw new IllegalStateException("内置乐句读取失败", e); }
        // Null only when neither index.json nor its .bak exists, which leaves just the built-ins.
        JSONObject root = readIndexCandidates(index.getBaseFile());
        if (root == null) return;
        try {
            JSONArray states = root.optJSONArray("builtinStates");
            // States for ids that are no longer in the catalog are skipped.
            if (states != null) for (int i = 0; i < states.length(); i++) {
                JSONObject item = states.getJSONObject(i);
                Song built = builtins.get(item.optString("id"));
                if (built != null) {
                    built.favorite = item.optBoolean("favorite");
                    built.played = item.optLong("played");
                }
            }
            // songs and lists are required keys, while trash and builtinStates are optional,
            // matching validateIndex.
            JSONArray items = root.getJSONArray("songs");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Song song = new Song();
                readSong(song, item);
                songs.add(song);
            }
            if ((items = root.optJSONArray("trash")) != null)
                for (int i = 0; i < items.length(); i++) {
                    Song song = new Song(); readSong(song, items.getJSONObject(i)); trash.add(song);
                }
            JSONArray collections = root.getJSONArray("lists");
            for (int i = 0; i < collections.length(); i++) {
                JSONObject item = collections.getJSONObject(i);
                Playlist list = new Playlist();
                list.id = item.getString("id"); list.name = item.getString("name");
                list.updated = item.getLong("updated");
                JSONArray array = item.getJSONArray("ids");
                for (int j = 0; j < array.length(); j++) list.ids.add(array.getString(j));
                lists.add(list);
            }
        } catch (Exception e) {
            throw new IllegalStateException("音乐索引读取失败；保留原文件", e);
        }
    }

    /**
     * The normal library lives in the 'music' folder of the app's files directory.
     */
    private MusicStore(Context context) { this(context, new File(context.getFilesDir(), "music")); }

    /**
     * Three outcomes: absent (false, null, null); valid (true, root, null); present but unparsable
     * or rejected by validateIndex (true, null, cause).
     */
    private static IndexCandidate candidate(File file) {
        if (!file.exists()) return new IndexCandidate(false, null, null);
        try {
            JSONObject root = new JSONObject(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            validateIndex(root);
            return new IndexCandidate(true, root, null);
        } catch (Exception failure) { return new IndexCandidate(true, null, failure); }
    }

    /**
     * The primary file wins whenever it validates, and the backup is used only when the primary is
     * missing or broken. When both are absent the library starts empty. Otherwise the method
     * throws with both causes attached as suppressed and leaves the files in place.
     */
    private static JSONObject readIndexCandidates(File index) {
        IndexCandidate primary = candidate(index);
        IndexCandidate backup = candidate(new File(index.getPath() + ".bak"));
        if (primary.root() != null) return primary.root();
        if (backup.root() != null) return backup.root();
        if (!primary.present() && !backup.present()) return null;
        IllegalStateException failure =
                new IllegalStateException("音乐主索引和备份均无法读取；原文件已保留");
        if (primary.failure() != null) failure.addSuppressed(primary.failure());
        if (backup.failure() != null) failure.addSuppressed(backup.failure());
        throw failure;
    }

    /**
     * opt returns null for a missing key, so absence fails isInstance just like a wrong type.
     * Numbers must also be finite.
     */
    private static void required(JSONObject item, String name, Class<?> type)
            throws JSONException {
        if (!type.isInstance(item.opt(name)) ||
                (type == Number.class
                && !Double.isFinite(((Number) item.opt(name)).doubleValue())))
            throw new JSONException("Invalid index field: " + name);
    }

    /**
     * Type-checks each song field by field, then runs readSong on a throwaway Song so that the
     * loader's own getters are exercised before the index is accepted.
     */
    private static void validateSongs(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (String name : new String[] {"id", "name", "file"})
                required(item, name, String.class);
            for (String name : new String[] {"duration", "added"})
                required(item, name, Number.class);
            // Optional fields may be absent or JSON null, but a present value must have the right
            // type.
            for (String name : new String[] {"played", "userBpm", "userTonic"})
                if (item.has(name) && !item.isNull(name)) required(item, name, Number.class);
            for (String name : new String[] {"favorite", "recording", "prefersImage",
                    "userMinor", "bundledScoreInitialized"})
                if (item.has(name) && !item.isNull(name)) required(item, name, Boolean.class);
            for (String name : new String[] {"score", "image", "phrase", "sourceUrl",
                    "resolvedUrl"})
                if (item.has(name) && !item.isNull(name)) required(item, name, String.class);
            // Each restoreLists value is a saved playlist position and must be numeric.
            if (item.has("restoreLists") && !item.isNull("restoreLists")) {
                required(item, "restoreLists", JSONObject.class);
                JSONObject restore = item.getJSONObject("restoreLists");
                Iterator<String> keys = restore.keys();
                while (keys.hasNext()) required(restore, keys.next(), Number.class);
            }
            readSong(new Song(), item);
        }
    }

    /**
     * An all-or-nothing check that runs before any part of the index is loaded, so the constructor
     * only ever reads a file that passed it.
     */
    private static void validateIndex(JSONObject root) throws JSONException {
        JSONArray items = root.getJSONArray("songs");
        validateSongs(items);
        if (root.has("trash")) validateSongs(root.getJSONArray("trash"));
        JSONArray lists = root.getJSONArray("lists");
        for (int i = 0; i < lists.length(); i++) {
            JSONObject list = lists.getJSONObject(i);
            required(list, "id", String.class);
            required(list, "name", String.class);
            required(list, "updated", Number.class);
            JSONArray ids = list.getJSONArray("ids");
            // Member ids must be strings. Whether they name existing songs is not checked here.
            for (int j = 0; j < ids.length(); j++)
                if (!(ids.get(j) instanceof String)) throw new JSONException("Invalid playlist member");
        }
        if (root.has("builtinStates")) {
            JSONArray states = root.getJSONArray("builtinStates");
            for (int i = 0; i < states.length(); i++) {
                JSONObject state = states.getJSONObject(i);
                required(state, "id", String.class);
                if (state.has("favorite")) required(state, "favorite", Boolean.class);
                if (state.has("played")) required(state, "played", Number.class);
            }
        }
    }

    /**
     * Overwrites every persisted field of an existing Song, which is how mutate rolls a song back
     * in place. Fields missing from item fall back to the same defaults a new Song has.
     */
    private static void readSong(Song song, JSONObject item) throws JSONException {
        song.id = item.getString("id"); song.name = item.getString("name");
        song.file = item.getString("file"); song.duration = item.getLong("duration");
        song.added = item.getLong("added"); song.played = item.optLong("played");
        song.favorite = item.optBoolean("favorite"); song.recording = item.optBoolean("recording");
        song.score = item.optString("score"); song.image = item.optString("image");
        song.phrase = item.optString("phrase");
        song.sourceUrl = item.optString("sourceUrl");
        song.resolvedUrl = item.optString("resolvedUrl");
        song.sourceLabel = item.optString("sourceLabel");
        song.prefersImage = item.optBoolean("prefersImage");
        song.prefersStaff = item.optBoolean("prefersStaff");
        song.showScore = item.optBoolean("showScore");
        song.scoreDocumentId = item.optString("scoreDocumentId");
        song.scoreDisplayChoice = item.optString("scoreDisplayChoice");
        song.bundledScoreInitialized = item.optBoolean("bundledScoreInitialized");
        song.userMeterNumerator = item.optInt("userMeterNumerator", 0);
        song.userMeterDenominator = item.optInt("userMeterDenominator", 4);
        song.userDownbeat = item.optDouble("userDownbeat", -1);
        // Cleared first so that a rollback also drops an analysis the failed change had attached.
        // A saved analysis that no longer parses is discarded, and the song loads unanalyzed.
        song.analysis = null;
        JSONObject saved = item.optJSONObject("analysis");
        if (saved != null) try {
            song.analysis = new AnalysisData(saved);
        } catch (JSONException ignored) {}
        song.userBpm = item.optDouble("userBpm", 0);
        song.userTonic = item.optInt("userTonic", -1);
        song.userMinor = item.optBoolean("userMinor");
        // A missing map becomes an empty one, so restore can query it without null checks.
        song.restoreLists = item.optJSONObject("restoreLists");
        if (song.restoreLists == null) song.restoreLists = new JSONObject();
        song.contentHash = item.optString("contentHash");
        song.exchangeMeta = item.optJSONObject("exchangeMeta");
    }

    /**
     * A copy of the list, but the Song objects are live. Changes to them are saved only through
     * the store's methods.
     */
    public synchronized ArrayList<Song> songs() { return new ArrayList<>(songs); }
    public synchronized ArrayList<Playlist> playlists() {
        ArrayList<Playlist> result = new ArrayList<>(lists);
        // Newest update first.
        result.sort((a, b) -> Long.compare(b.updated, a.updated));
        return result;
    }
    /**
     * Searches the library first, then the built-ins. Trashed songs are not found here, and the
     * many song(id) != song checks rely on this to refuse edits to songs that have left the
     * library.
     */
    public synchronized Song song(String id) {
        for (Song song : songs) if (song.id.equals(id)) return song;
        return builtins.get(id);
    }
    /**
     * Built-ins come first, followed by library songs that have a phrase file.
     */
    public synchronized ArrayList<Song> phraseSongs() {
        ArrayList<Song> result = new ArrayList<>(builtins.values());
        for (Song song : songs) if (!song.phrase.isEmpty()) result.add(song);
        return result;
    }
    /// Library songs followed by the built-in phrases.
    public synchronized ArrayList<Song> allPracticeSongs() {
        ArrayList<Song> result = new ArrayList<>(songs);
        result.addAll(builtins.values());
        return result;
    }
    /**
     * Reads the whole asset into memory in 8 KB chunks.
     */
    private byte[] readAsset(String name) throws IOException {
        try (InputStream input = context.getAssets().open(name);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }
    /**
     * A built-in reads patterns/<phrase> from the assets; a library phrase reads its file from the
     * library folder. In both cases the content must be a JSON object.
     */
    JSONObject readPhrase(Song song) throws Exception {
        byte[] data = song.builtin ? readAsset("patterns/" + song.phrase) : Files.readAllBytes(new File(directory, song.phrase).toPath());
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }
    /**
     * Trims with both isWhitespace and isSpaceChar so that no-break spaces, which isWhitespace
     * alone does not count, are stripped too. It then keeps at most 20 user-visible characters. A
     * null name, or one that is empty after trimming, throws.
     */
    static String playlistName(String proposed) {
        if (proposed == null) throw new IllegalArgumentException("请输入播放列表名称");
        int begin = 0, end = proposed.length();
        while (begin < end) {
            int codePoint = proposed.codePointAt(begin);
            if (!Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint)) break;
            begin += Character.charCount(codePoint);
        }
        // codePointBefore steps back over a whole surrogate pair, so trimming never splits one.
        while (end > begin) {
            int codePoint = proposed.codePointBefore(end);
            if (!Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint)) break;
            end -= Character.charCount(codePoint);
        }
        String trimmed = proposed.substring(begin, end);
        ///播放列表名称按用户可见字符计数，避免组合字符被半个截断。
        BreakIterator units = BreakIterator.getCharacterInstance(Locale.ROOT);
        units.setText(trimmed);
        // cut starts at 0 and moves one boundary per unit. For '  Morning  ' the trimmed text
        // 'Morning' yields boundaries 1 to 7, the eighth next() returns DONE, and cut becomes 7,
        // keeping the whole name.
        int cut = units.first();
        for (int unit = 0; unit < 20; ++unit) {
            cut = units.next();
            if (cut == BreakIterator.DONE) { cut = trimmed.length(); break; }
        }
        String result = trimmed.substring(0, cut);
        if (result.isEmpty()) throw new IllegalArgumentException("请输入播放列表名称");
        return result;
    }
    /**
     * Built-ins are read-only; every editing method calls this first.
     */
    private static void editable(Song song) {
        if (song.builtin) throw new IllegalStateException("内置乐句只读，请编辑并保存副本");
    }

    /**
     * Not synchronized, since it only joins names. A song with an empty file name resolves to the
     * folder itself.
     */
    public File file(Song song) { return new File(directory, song.file); }

    static class CommitIO {
        /**
         * flush and then sync force the bytes to storage before replace renames the file into
         * place, so the new index is never visible half-written.
         */
        void write(File file, byte[] data) throws IOException {
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(data); output.flush(); output.getFD().sync();
            }
        }
        /**
         * ATOMIC_MOVE makes the swap all-or-nothing. It needs source and target on the same file
         * system, which save ensures by creating the temp file beside the index.
         */
        void replace(File from, File to) throws IOException {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Serializes the whole store and swaps it in with one atomic move; revision rises only after
     * the move succeeds. On failure the temp file is deleted and the in-memory state is left
     * unchanged, so callers such as mutate must roll back themselves.
     */
    public synchronized void save() {
        File commit = null;
        try {
            JSONArray values = new JSONArray(), trashed = new JSONArray(),
                    collections = new JSONArray(),
                    builtins = new JSONArray();
            // Built-ins store only id, favorite and played; everything else comes from the
            // catalog.
            for (Song song : this.builtins.values())
                builtins.put(new JSONObject().put("id", song.id)
                        .put("favorite", song.favorite)
                        .put("played", song.played));
            for (Song song : trash) trashed.put(song.json());
            for (Song song : songs) values.put(song.json());
            for (Playlist list : lists)
                collections.put(new JSONObject().put("id", list.id).put("name", list.name)
                        .put("updated", list.updated).put("ids", new JSONArray(list.ids)));
            byte[] data = new JSONObject().put("builtinStates", builtins).put("songs", values)
                    .put("lists", collections).put("trash", trashed)
                    .toString().getBytes(StandardCharsets.UTF_8);
            File target = index.getBaseFile();
            // Created in the index's own folder so that the following move stays on one file
            // system.
            commit = File.createTempFile("music-index-", ".commit", target.getParentFile());
            commitIO.write(commit, data);
            commitIO.replace(commit, target);
            revision++;
        } catch (Exception storageFailure) {
            if (commit != null) commit.delete();
            throw new IllegalStateException("无法保存音乐库，请检查存储空间", storageFailure);
        }
    }

    /// 单个导入文件的大小上限（1 GB）。
    static final int MAX_SOURCE_BYTES = 1024 * 1024 * 1024;

    /**
     * Not synchronized: the slow copy runs without the store lock, and only adopt takes it. Any
     * failure, including adopt rejecting the file as non-audio, deletes the copy.
     */
    public Song importUri(Uri uri) throws Exception {
        String name = "导入的音乐";
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[] {android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // Keeps the default name when the provider returns no cursor, no row or a null name.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        }
        // A random file name prevents collisions and keeps the user's file name out of the path.
        File target = new File(directory, UUID.randomUUID() + ".audio");
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                    OutputStream output = new FileOutputStream(target)) {
                if (input == null) throw new IOException("无法读取文件");
                byte[] buffer = new byte[64 * 1024]; long total = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    total += read;
                    // Checked before writing, so the copy stops as soon as the running total
                    // passes the limit.
                    if (total > MAX_SOURCE_BYTES)
                        throw new IOException("单个文件不能超过 1 GB");
                    output.write(buffer, 0, read);
                }
            }
            // Strips only the last extension: 'Song.mp3' becomes 'Song', 'a.b.flac' becomes 'a.b',
            // and a name without a dot is kept as it is.
            return adopt(target, name.replaceFirst("\\.[^.]+$", ""), false);
        } catch (Exception failure) {
            target.delete();
            throw failure;
        }
    }

    /// Adopts an audio file as a new library song.
    public synchronized Song adopt(File source, String proposedName, boolean recording)
            throws Exception {
        // No intent id, so every call creates a new song with a random id.
        return adoptInternal(source, proposedName, recording, "", null);
    }

    /**
     * The phraseId is stored as the song's phrase name; when it is non-empty, phraseSongs() lists
     * the song.
     */
    public synchronized Song adoptPhrase(File source, String proposedName, String phraseId)
            throws Exception {
        return adoptInternal(source, proposedName, false, phraseId, null);
    }

    /**
     * Also searches the trash, so an intent id stays taken while its song is trashed, and a retry
     * returns the trashed song.
     */
    synchronized Song recordingByID(String id) {
        Song current = song(id);
        if (current != null) return current;
        for (Song deleted : trash) if (deleted.id.equals(id)) return deleted;
        return null;
    }

    synchronized Song adoptJam(File source, String name, String scoreText, String sourceProject)
            throws Exception {
        return adoptJam(source, name, scoreText, sourceProject, null);
    }

    /**
     * A non-null songId makes the adoption idempotent: a retry returns the song saved under that
     * id. sourceProject is the project the take was made from, or null.
     */
    synchronized Song adoptJam(File source, String name, String scoreText, String sourceProject,
            String songId) throws Exception {
        // A retry with a known id skips the location check and goes straight to adoptInternal's
        // identity check, which returns the saved song or throws on a mismatch. The label and
        // score are not applied again.
        if (songId != null && recordingByID(songId) != null) return adoptInternal(source, name, true, "", songId);
        // Canonical paths resolve links and '..', so only a file directly inside the library
        // folder passes.
        if (!source.getCanonicalFile().getParentFile()
                .equals(directory.getCanonicalFile()))
            throw new IOException("Jam take is outside private storage");
        Song song = adoptInternal(source, name, true, "", songId);
        // Label and score are a second save after the adoption. If that save fails, mutate
        // restores the song's fields, but the song itself stays adopted.
        mutate(() -> {
            song.sourceLabel = "Jam";
            if (scoreText != null && !scoreText.isEmpty()) song.score = scoreText;
        });
        return song;
    }

    /**
     * UUID.fromString rejects an intentId that is not UUID-shaped with IllegalArgumentException
     * before anything is touched.
     */
    synchronized Song adoptRecording(File source, String name, String intentId)
            throws Exception {
        UUID.fromString(intentId);
        if (!source.getCanonicalFile().getParentFile()
                .equals(directory.getCanonicalFile()))
            throw new IOException("Recording is outside private storage");
        return adoptInternal(source, name, true, "", intentId);
    }

    private Song adoptInternal(File source, String proposedName, boolean recording,
            String phraseId, String intentId) throws Exception {
        return adoptInternal(source, proposedName, recording, phraseId, intentId,
                "", "");
    }

    /**
     * No intent id here, so each call adds a new song; bySource can later find it by either URL.
     */
    synchronized Song adoptDownload(File source, String name, String sourceUrl,
            String resolvedUrl) throws Exception {
        if (!source.getCanonicalFile().getParentFile()
                .equals(directory.getCanonicalFile()))
            throw new IOException("Download is outside private storage");
        return adoptInternal(source, name, false, "", null, sourceUrl, resolvedUrl);
    }

    synchronized Song adoptImport(File source, String name, String sourceUrl,
            String resolvedUrl, String intentId) throws Exception {
        // The id must be UUID-shaped; it later becomes the song id.
        UUID.fromString(intentId);
        if (!source.getCanonicalFile().getParentFile()
                .equals(directory.getCanonicalFile()))
            throw new IOException("Import is outside private storage");
        return adoptInternal(source, name, false, "", intentId, sourceUrl, resolvedUrl);
    }

    /**
     * Replaces a song's image. The old file is deleted only after the index names the new one, and
     * only when it lies directly in the library folder.
     */
    synchronized void adoptImage(File source, String songId) throws Exception {
        Song song = song(songId);
        if (song == null) throw new IOException("歌曲已移除");
        editable(song);
        if (!source.getCanonicalFile().getParentFile()
                .equals(directory.getCanonicalFile()))
            throw new IOException("Image is outside private storage");
        // Validated before the index changes, so an image that can't be decoded is never recorded.
        validateImage(source);
        String previous = song.image;
        // Switches the display to the original image and unlinks any score document.
        mutate(() -> {
            song.image = source.getName();
            song.prefersImage = true;
            song.prefersStaff = false;
            song.scoreDocumentId = "";
            song.scoreDisplayChoice = "original";
        });
        if (!previous.isEmpty() && !previous.equals(song.image)) {
            File old = new File(directory, previous);
            if (old.getCanonicalFile().getParentFile()
                    .equals(directory.getCanonicalFile())) old.delete();
        }
    }

    /**
     * First decodes only the header to read the size, rejecting a zero size or more than 40,000 px
     * on a side. It then decodes at a power-of-two sample size that brings the pixel count to
     * 4,000,000 or less, and throws if that decode fails. For 4000×3000 (12 M pixels) the size
     * doubles once: 12 M / 2 / 2 = 3 M.
     */
    static void validateImage(File image) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                bounds.outWidth > 40_000 || bounds.outHeight > 40_000)
            throw new IOException("无法识别图片格式");
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        // The long cast keeps width × height from overflowing int at the 40,000 px limit.
        while ((long) bounds.outWidth * bounds.outHeight
                / bounds.inSampleSize / bounds.inSampleSize > 4_000_000L) bounds.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath(), bounds);
        if (bitmap == null) throw new IOException("无法识别图片格式");
        // Only the success of the decode matters, so the bitmap is freed at once.
        bitmap.recycle();
    }

    /**
     * Audio and image must both sit directly in the library folder. The image is checked before
     * the audio is probed, so a bad image rejects the whole import.
     */
    synchronized Song adoptImport(File audio, File image, String name,
            String sourceUrl, String resolvedUrl, String intentId) throws Exception {
        UUID.fromString(intentId);
        if (!audio.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                || !image.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
            throw new IOException("Import is outside private storage");
        validateImage(image);
        return adoptInternal(audio, name, false, "", intentId, sourceUrl,
                resolvedUrl, image.getName());
    }

    /**
     * Seeds the example with fixed practice settings: 70 bpm, tonic 0 major, 4/4, no user
     * downbeat, with the image preferred and the score shown.
     */
    synchronized Song adoptBundledExample(File audio, File image, String name,
            String intentId) throws Exception {
        UUID.fromString(intentId);
        if (!audio.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                || !image.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
            throw new IOException("Bundled example is outside private storage");
        validateImage(image);
        return adoptInternal(audio, name, false, "", intentId, "", "", image.getName(),
                song -> {
                    song.userBpm = 70; song.userTonic = 0; song.userMinor = false;
                    song.userMeterNumerator = 4; song.userMeterDenominator = 4;
                    song.userDownbeat = -1; song.prefersImage = true;
                    song.showScore = true; song.scoreDisplayChoice = "original";
                });
    }

    private Song adoptInternal(File source, String proposedName, boolean recording,
            String phraseId, String intentId, String sourceUrl, String resolvedUrl)
            throws Exception {
        return adoptInternal(source, proposedName, recording, phraseId, intentId,
                sourceUrl, resolvedUrl, "");
    }

    private Song adoptInternal(File source, String proposedName, boolean recording,
            String phraseId, String intentId, String sourceUrl, String resolvedUrl,
            String fixedImage) throws Exception { return adoptInternal(source, proposedName,
                    recording, phraseId, intentId, sourceUrl, resolvedUrl, fixedImage, null); }

    /**
     * Every adoption ends here, and all callers hold the store lock. When the intent id already
     * names a song in the library or the trash, that song is returned if it is not built-in and
     * has the same recording flag and file name; otherwise the call throws. A new file must report
     * a positive duration and an audio track. The song is then inserted first and saved, and a
     * failed save takes it back out.
     */
    private Song adoptInternal(File source, String proposedName, boolean recording,
            String phraseId, String intentId, String sourceUrl, String resolvedUrl,
            String fixedImage, Consumer<Song> configure) throws Exception {
        if (intentId != null) {
            Song existing = recordingByID(intentId);
            if (existing != null) {
                if (existing.recording != recording || existing.builtin
                        || !existing.file.equals(source.getName())) throw new IOException("Import identity conflict");
                return existing;
            }
        }
        long duration;
        // The retriever's duration metadata is in milliseconds. A missing value counts as 0 and is
        // rejected, as is a file without an audio track.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(source.getPath());
            String value = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = value == null ? 0 : Long.parseLong(value);
            String hasAudio = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            if (duration <= 0 || !"yes".equals(hasAudio))
                throw new IOException("文件不含可播放的音频");
        }
        Song song = new Song();
        // The intent id doubles as the song id, which is what lets recordingByID find it on a
        // retry.
        song.id = intentId == null ? UUID.randomUUID().toString() : intentId;
        song.file = source.getName(); song.name = proposedName;
        // An empty phraseId marks plain audio; only a non-empty one makes this a phrase song.
        song.recording = recording; song.phrase = phraseId;
        song.sourceUrl = sourceUrl;
        song.resolvedUrl = resolvedUrl;
        song.image = fixedImage;
        song.prefersImage = !fixedImage.isEmpty();
        // configure runs before duration and added are set, so it cannot override those two
        // fields.
        if (configure != null) configure.accept(song);
        song.duration = duration;
        song.added = System.currentTimeMillis();
        songs.add(0, song);
        // Undone by hand rather than through mutate, since only the new entry needs removing.
        try { save(); } catch (RuntimeException failure) { songs.remove(song); throw failure; }
        return song;
    }

    public synchronized Playlist create(String name) {
        return create(name, Collections.emptyList());
    }

    /**
     * Null for an unknown id; importPlaylist uses this to tell a new import from a retry.
     */
    synchronized Playlist playlist(String id) {
        for (Playlist item : lists) if (item.id.equals(id)) return item;
        return null;
    }

    /// Scheme and host are case-insensitive, but a regular path-case change can
    /// address a different server object; preserve it instead of over-folding.
    static String sourceIdentity(String source) {
        try {
            URI uri = new URI(source);
            if (uri.getHost() == null || uri.getRawUserInfo() != null) return "";
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !scheme.equals("http")) return "";
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            if (scheme.equals("https") && port == 443
                    || scheme.equals("http") && port == 80) port = -1;
            String path = uri.getRawPath(); if (path == null || path.isEmpty()) path = "/";
            String query = uri.getRawQuery(); String fragment = uri.getRawFragment();
            // Fragments are dropped, except on one host, where a fragment of the form song=N (N a
            // positive integer of up to 19 digits with no leading zero) is kept as part of the
            // identity.
            if (fragment != null && (!host.equals("gofile.me")
                    || !fragment.matches("song=[1-9][0-9]{0,18}"))) fragment = null;
            return scheme + "://" + host + (port < 0 ? "" : ":" + port) + path
                    + (query == null ? "" : "?" + query)
                    + (fragment == null ? "" : "#" + fragment);
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Finds the single library song whose source or resolved URL has the same identity and whose
     * audio file still exists. No match, or two or more matches, gives null, so an ambiguous link
     * never picks a song.
     */
    synchronized Song bySource(String source) {
        String identity = sourceIdentity(source);
        if (identity.isEmpty()) return null; Song result = null;
        for (Song song : songs) if (file(song).isFile() && (identity.equals(sourceIdentity(song.sourceUrl))
                || identity.equals(sourceIdentity(song.resolvedUrl)))) {
            if (result != null) return null; result = song;
        }
        return result;
    }

    /**
     * Idempotent by intentId: with an empty existingId, a playlist already stored under intentId
     * is returned unchanged. With an existingId, new songs are appended to that playlist, which
     * must still exist. Ids that name no library or built-in song, are already in the target, or
     * repeat in the input are skipped. A new playlist with nothing left to add throws.
     */
    synchronized Playlist importPlaylist(String requestedName, Collection<String> incomingIds,
            String intentId, String existingId) {
        UUID.fromString(intentId); Playlist existing = playlist(existingId.isEmpty() ? intentId : existingId);
        if (!existingId.isEmpty() && existing == null) throw new IllegalStateException("播放列表已移除");
        if (existingId.isEmpty() && existing != null) return existing;
        ArrayList<String> ids = new ArrayList<>(); for (String id : incomingIds)
            if (song(id) != null && (existing == null || !existing.ids.contains(id))
                    && !ids.contains(id)) ids.add(id);
        // Appends only when there is something new, so a repeated import leaves updated untouched.
        if (existing != null) { if (!ids.isEmpty()) mutate(() -> {
            existing.ids.addAll(ids); existing.updated = System.currentTimeMillis();
        }); return existing; }
        if (ids.isEmpty()) throw new IllegalStateException("没有可导入的歌曲");
        // On a name clash the suffix ' 2', ' 3' and so on replaces the tail so that the result
        // stays within 20 units. If 'Road trip' (9 units) is taken, the result is 'Road trip 2'; a
        // 20-unit base keeps 18 units before ' 2'.
        String base = playlistName(requestedName), name = base;
        for (int copy = 2; hasPlaylistName(name); ++copy) {
            String suffix = " " + copy;
            BreakIterator units = BreakIterator.getCharacterInstance(Locale.ROOT);
            units.setText(base); int cut = units.first();
            for (int unit = 0; unit < 20 - suffix.length(); ++unit) {
                cut = units.next(); if (cut == BreakIterator.DONE) { cut = base.length(); break; }
            }
            name = base.substring(0, cut) + suffix;
        }
        // The intent id becomes the playlist id, so a retry finds this playlist and returns it.
        Playlist playlist = new Playlist(); playlist.id = intentId; playlist.name = name;
        playlist.ids.addAll(ids); playlist.updated = System.currentTimeMillis();
        mutate(() -> lists.add(playlist)); return playlist;
    }

    /**
     * The session form: an album import (albumImport) names its list after the album and goes
     * through the same rules as a playlist import.
     */
    synchronized Playlist importPlaylist(String requestedName, Collection<String> incomingIds,
            String intentId, String existingId, boolean albumImport) {
        // albumImport does not change the outcome; both forms share one code path.
        return importPlaylist(requestedName, incomingIds, intentId, existingId);
    }

    /**
     * A fixed NAS track that is already in the library (same source link) returns that song and
     * drops the new copies; otherwise the audio, with its score image when there is one, is
     * adopted under intentId like any import.
     */
    synchronized Song adoptFixedTrack(File audio, File score, String name, String source,
            String intentId) throws Exception {
        // The source lookup runs only while intentId is unused. Once the id is taken,
        // adoptImport's identity check returns that song on a retry. A match by source consumes
        // the freshly written files.
        Song existing = recordingByID(intentId) == null ? bySource(source) : null;
        if (existing != null) {
            audio.delete();
            if (score != null) score.delete();
            return existing;
        }
        // The source link is stored as sourceUrl, with no resolved URL.
        return score == null ? adoptImport(audio, name, source, "", intentId)
                : adoptImport(audio, score, name, source, "", intentId);
    }

    /** The project input of the project holding this song's audio, or null. */
    ProjectLibrary.Input sourceInput(Song song) {
        // Not synchronized. A project library that can't be opened gives null instead of an error.
        ProjectStore projects = projectStore();
        ProjectLibrary.Project project = projects == null ? null : projects.byContent("audio", song.id);
        return project == null ? null : project.input();
    }

    /** Renames the song and, when it belongs to a project, that project (checked against input). */
    synchronized void rename(Song song, String name, ProjectLibrary.Input input) {
        // The project is renamed first, under the project store's lock, and then the song through
        // mutate. With no input, only the song changes.
        editable(song);
        ProjectStore projects = input == null ? null : requireProjects();
        if (projects != null) synchronized (projects) { projects.rename(input, name); }
        rename(song, name);
    }

    /**
     * Adopts an edited copy of a song (in the library directory) as a new song, after checking
     * that the source project has not changed since the edit began.
     */
    synchronized Song adoptDerived(File source, String name, ProjectLibrary.Input input)
            throws Exception {
        // Any exception from checkInput stops the adoption before the audio is probed.
        if (!source.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
            throw new IOException("Derived audio is outside private storage");
        if (input != null) { ProjectStore projects = requireProjects();
            synchronized (projects) { projects.checkInput(input); } }
        return adoptInternal(source, name, false, "", null);
    }

    /** Attaches a score image to a song once the Jam input it was made for is still current. */
    synchronized void adoptImage(File source, String songId, ProjectLibrary.Input jam)
            throws Exception {
        // Without a Jam input this behaves like the plain adoptImage.
        if (jam != null) requireProjects().checkJamInput(jam);
        adoptImage(source, songId);
    }

    /** Adopts a stem mix under its stable id, after checking the source project. */
    synchronized Song adoptStemMix(File source, String name, ProjectLibrary.Input project,
            String id) throws Exception {
        // id acts as the intent id, so repeating the call for the same mix returns the saved song.
        if (!source.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
            throw new IOException("Stem mix is outside private storage");
        if (project != null) { ProjectStore projects = requireProjects();
            synchronized (projects) { projects.checkInput(project); } }
        return adoptInternal(source, name, false, "", id);
    }

    /**
     * Adopts a published AI rendition (in the library directory) under its publication id and
     * records it in the project library with the staged score pointer; if that record fails, the
     * song entry is taken back out.
     */
    synchronized Song adoptAiArchive(File archive, String name, String publication,
            ProjectLibrary.Input view, String pointer, java.util.function.BooleanSupplier active)
            throws Exception {
        // Everything runs under the project store's lock, so the check, the adoption and the
        // project record can't interleave with other project edits. active is asked once, after
        // the input check; false cancels before the song exists.
        if (!archive.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
            throw new IOException("AI audio is outside private storage");
        ProjectStore projects = requireProjects();
        synchronized (projects) {
            projects.checkInput(view);
            if (!active.getAsBoolean()) throw new java.util.concurrent.CancellationException();
            Song song = adoptInternal(archive, name, false, "", publication);
            try { projects.aiArchive(view, publication, song.id, pointer); }
            catch (RuntimeException failure) { mutate(() -> songs.remove(song)); throw failure; }
            return song;
        }
    }

    /** Stores an analysis whose file checks were already done by the caller (AnalysisWork). */
    synchronized void commitVerifiedAnalysis(Song song, AnalysisData data) {
        // Skips the file and hash checks of analysis(), but still refuses built-ins and songs that
        // are no longer in the library.
        editable(song);
        if (song(song.id) != song) throw new IllegalStateException("歌曲已移除");
        mutate(() -> song.analysis = data);
    }

    /**
     * An exact, case-sensitive comparison.
     */
    private boolean hasPlaylistName(String candidate) {
        for (Playlist item : lists) if (item.name.equals(candidate)) return true;
        return false;
    }

    /**
     * Every id is checked before anything changes, so one unknown id rejects the whole call.
     * Duplicates are dropped, keeping the first position. A failed save removes the new playlist
     * again.
     */
    public synchronized Playlist create(String name, Collection<String> initialIds) {
        for (String id : initialIds) if (song(id) == null) throw new IllegalStateException("Song unavailable");
        Playlist playlist = new Playlist(); playlist.id = UUID.randomUUID().toString();
        playlist.name = playlistName(name); playlist.updated = System.currentTimeMillis();
        for (String id : initialIds) if (!playlist.ids.contains(id)) playlist.ids.add(id);
        lists.add(playlist);
        try { save(); } catch (RuntimeException failure) { lists.remove(playlist); throw failure; }
        return playlist;
    }

    /**
     * Transaction wrapper for changes to songs, trash and playlists. It records list membership, a
     * deep copy of every library, built-in and trashed song, and each playlist's ids, name and
     * updated time, then runs the change and saves. On any exception it puts all of that back and
     * rethrows, wrapping checked exceptions in IllegalStateException. Objects created inside the
     * change drop out when the lists are restored.
     */
    private void mutate(Runnable change) {
        ArrayList<Song> oldSongs = new ArrayList<>(songs), oldTrash = new ArrayList<>(trash);
        ArrayList<Playlist> oldLists = new ArrayList<>(lists);
        IdentityHashMap<Song, JSONObject> songSnapshots = new IdentityHashMap<>();
        IdentityHashMap<Playlist, ArrayList<String>> listSnapshots = new IdentityHashMap<>();
        IdentityHashMap<Playlist, String> nameSnapshots = new IdentityHashMap<>();
        IdentityHashMap<Playlist, Long> updatedSnapshots = new IdentityHashMap<>();
        try {
            // The toString and parse round trip gives a copy that shares no nested objects, such
            // as restoreLists, with the live song.
            for (Song song : oldSongs) songSnapshots.put(song, new JSONObject(song.json().toString()));
            for (Song song : builtins.values()) songSnapshots.put(song,
                    new JSONObject(song.json().toString()));
            for (Song song : oldTrash) songSnapshots.put(song, new JSONObject(song.json().toString()));
            for (Playlist playlist : oldLists) {
                listSnapshots.put(playlist, new ArrayList<>(playlist.ids));
                nameSnapshots.put(playlist, playlist.name);
                updatedSnapshots.put(playlist, playlist.updated);
            }
            // save runs inside the try, so a storage failure rolls back exactly like a failing
            // change.
            change.run(); save();
        } catch (Exception failure) {
            songs.clear(); songs.addAll(oldSongs);
            trash.clear(); trash.addAll(oldTrash);
            lists.clear(); lists.addAll(oldLists);
            // readSong overwrites each song's fields in place, keeping object identity for callers
            // that hold the Song.
            try { for (Song song : songSnapshots.keySet())
                readSong(song, songSnapshots.get(song)); }
            catch (JSONException impossible) { throw new AssertionError(impossible); }
            for (Playlist playlist : oldLists) {
                playlist.ids.clear(); playlist.ids.addAll(listSnapshots.get(playlist));
                playlist.name = nameSnapshots.get(playlist);
                playlist.updated = updatedSnapshots.get(playlist);
            }
            if (failure instanceof RuntimeException) throw (RuntimeException) failure;
            throw new IllegalStateException(failure);
        }
    }

    public synchronized ArrayList<Song> trash() { return new ArrayList<>(trash); }

    /**
     * Opened lazily by requireProjects and kept for the life of the store.
     */
    private ProjectStore projects;
    /** Counts saves, so pages can tell the library changed since they drew it. */
    private long revision;
    /**
     * The revision at which the project library last received the song list; -1 forces the first
     * call to sync.
     */
    private long projectsRevision = -1;

    /** Stamps the exchange hash a backup computed for the song's audio. */
    synchronized void setContentHash(Song song, String hash) {
        // No save when the song has left the library or already has this hash.
        if (song(song.id) != song || song.contentHash.equals(hash)) return;
        mutate(() -> song.contentHash = hash);
    }

    /** Hashes of phrases the user moved to the trash; a restore does not bring them back. */
    synchronized Set<String> retiredPhraseHashes() {
        // Only trashed phrase songs that already carry a hash count; purged songs are gone from
        // the trash and so drop out of the set.
        HashSet<String> hashes = new HashSet<>();
        for (Song song : trash) if (!song.phrase.isEmpty() && !song.contentHash.isEmpty()) hashes.add(song.contentHash);
        return hashes;
    }

    /** Adds a phrase from a backup as a phrase song played from its take; returns its id. */
    synchronized String restorePortablePhrase(JSONObject take, String hash) throws IOException {
        // The phrase is a file named '<id>.phrase.json' holding the take; the song has no audio
        // file and a duration of 0. The file is written before the index entry exists, so a failed
        // write adds no song.
        Song song = new Song();
        song.id = UUID.randomUUID().toString();
        song.name = take.optString("name", "未命名");
        song.file = "";
        song.phrase = song.id + ".phrase.json";
        song.contentHash = hash;
        song.added = System.currentTimeMillis();
        Files.write(new File(directory, song.phrase).toPath(), take.toString().getBytes(StandardCharsets.UTF_8));
        songs.add(0, song);
        try { save(); } catch (RuntimeException failure) { songs.remove(song); throw failure; }
        return song.id;
    }

    /** Adopts a song extracted from a backup into the music folder; fill sets the restored fields. */
    synchronized Song adoptRestored(File audio, File image, String name, boolean recording, String sourceUrl,
            String resolvedUrl, String label, long createdMs, Consumer<Song> fill) throws Exception {
        // fill runs as the configure step, before duration and added are set. The label, and added
        // when createdMs is positive, are then applied in a second save.
        if (image != null) validateImage(image);
        Song song = adoptInternal(audio, name, recording, "", null, sourceUrl, resolvedUrl,
                image == null ? "" : image.getName(), fill);
        mutate(() -> {
            song.sourceLabel = label;
            if (createdMs > 0) song.added = createdMs;
        });
        return song;
    }

    /** Links a restored song to the score restored with it. */
    synchronized void bindRestoredScore(Song song, String scoreId) {
        // No save when the song has left the library or the score id is empty.
        if (song(song.id) != song || scoreId.isEmpty()) return;
        mutate(() -> {
            song.scoreDocumentId = scoreId;
            song.showScore = true;
        });
    }

    synchronized long revision() { return revision; }

    /**
     * The project library beside this music library, opened (and migrated from the older data)
     * on first use. Null when it can't be opened; requireProjects reports why.
     */
    ProjectStore projectStore() {
        // Logs and swallows the failure for callers that can work without projects;
        // requireProjects throws instead.
        try { return requireProjects(); } catch (RuntimeException failure) {
            android.util.Log.w("MusicStore", "Project library unavailable", failure);
            return null;
        }
    }

    /**
     * Opens the project library once, then hands it the current songs' audio whenever the library
     * was saved since the last hand-over. The revision read with the snapshot is recorded
     * afterwards, so a save that lands during adoptSongs leaves projectsRevision behind and the
     * next call syncs again.
     */
    ProjectStore requireProjects() {
        ProjectStore store;
        ArrayList<ProjectLibrary.LegacyAudio> audio = new ArrayList<>();
        long seen;
        synchronized (this) {
            // RuntimeExceptions pass through unchanged; checked ones are wrapped, keeping their
            // message.
            if (projects == null) try { projects = ProjectAdapters.open(context, this); }
            catch (RuntimeException failure) { throw failure; }
            catch (Exception failure) { throw new IllegalStateException(failure.getMessage(), failure); }
            store = projects;
            seen = revision;
            // Nothing was saved since the last sync, so the snapshot is skipped.
            if (projectsRevision == seen) return store;
            for (Song song : songs) audio.add(ProjectAdapters.audio(this, song));
        }
        // Songs added since the last look get their audio projects (outside this store's lock,
        // as project edits elsewhere take the project store first).
        store.adoptSongs(audio, L10n.t("未命名"));
        synchronized (this) { projectsRevision = seen; }
        return store;
    }

    /** The library songs, playlists and trash as the index holds them: the migration's input. */
    synchronized ArrayList<Song> legacySongs() { return new ArrayList<>(songs); }
    /**
     * Copies, so the migration can iterate while the store changes.
     */
    synchronized ArrayList<Playlist> legacyLists() { return new ArrayList<>(lists); }
    synchronized ArrayList<Song> legacyTrash() { return new ArrayList<>(trash); }

    /**
     * Refuses built-ins. The name is stored as given, unlike playlist names, which playlistName
     * trims and shortens.
     */
    public synchronized void rename(Song song, String name) {
        editable(song); mutate(() -> song.name = name);
    }
    /**
     * playlistName runs inside the change, so an invalid name throws and mutate restores the list.
     */
    public synchronized void rename(Playlist list, String name) {
        mutate(() -> {
            list.name = playlistName(name);
            list.updated = System.currentTimeMillis();
        });
    }
    /**
     * Also works for built-ins, whose played time is saved in builtinStates.
     */
    synchronized void markPlayed(Song song) {
        mutate(() -> song.played = System.currentTimeMillis());
    }
    /**
     * Unknown ids are skipped, and so are trashed songs, since song() does not find them.
     * Built-ins can be marked favorite because song() returns them.
     */
    public synchronized void favorites(Collection<String> ids, boolean favorite) {
        mutate(() -> { for (String id : ids) {
            Song song = song(id); if (song != null) song.favorite = favorite;
        } });
    }
    /**
     * Overload with a guard that never objects.
     */
    void analysis(Song song, AnalysisData data) { analysis(song, data, () -> {}); }

    /**
     * Accepts an analysis only while the song is still the library's object and its file still
     * matches. stats is checked, the file is hashed and compared with data.sha, and stats is
     * checked again so that a change during hashing is caught. Any failure becomes
     * IllegalStateException with the same message.
     */
    synchronized void analysis(Song song, AnalysisData data, OfflineAnalyzer.Guard guard) {
        editable(song);
        File source = file(song);
        try {
            if (song(song.id) != song
                    || !data.stats(source)
                    || !data.sha.equals(OfflineAnalyzer.hash(source, guard))
                    || !data.stats(source))
                throw new IOException("音频已变化，请重新分析");
            // The guard gets a final say after the file checks and before the result is stored.
            guard.check();
        } catch (Exception failure) {
            throw new IllegalStateException(failure.getMessage(), failure);
        }
        mutate(() -> song.analysis = data);
    }
    /// Clears the analysis only while the song is still in the library and
    /// still holds this very analysis.
    synchronized void invalidateAnalysis(Song expectedSong, AnalysisData deleted) {
        if (song(expectedSong.id) != expectedSong || expectedSong.analysis != deleted) return;
        mutate(() -> expectedSong.analysis = null);
    }
    /**
     * Keeps the song's current meter and downbeat.
     */
    public synchronized void practice(Song song, double bpm, int tonic, boolean minor) {
        practice(song, bpm, tonic, minor, song.userMeterNumerator,
                song.userMeterDenominator, song.userDownbeat);
    }
    /**
     * Checks meter, downbeat, bpm and tonic before the library check and the save.
     */
    public synchronized void practice(Song song, double bpm, int tonic, boolean minor,
            int meterNumerator, int meterDenominator, double downbeat) {
        editable(song);
        // Numerator 0 means no meter and skips the support check. Values below -1 are rejected,
        // and a non-negative downbeat must fall before the end: for a 180000 ms song, 179.9
        // passes, while 180.0 fails because 180.0 × 1000 ≥ 180000.
        if (meterNumerator != 0
                && !new JamMeter(meterNumerator, meterDenominator).supported()
                || !Double.isFinite(downbeat) || downbeat < -1.0
                || downbeat >= 0 && downbeat * 1000.0 >= song.duration)
            throw new IllegalArgumentException("拍号或首拍位置无效");
        // bpm 0 means unknown; otherwise it must be 30 to 300 inclusive. Tonic -1 means unknown;
        // otherwise it must be 0 to 11.
        if (!Double.isFinite(bpm) || bpm != 0 && (bpm < 30 || bpm > 300)
                || tonic < -1 || tonic > 11)
            throw new IllegalArgumentException("BPM须为30–300，留空表示未知");
        if (song(song.id) != song) throw new IllegalStateException("歌曲已移除");
        mutate(() -> { song.userBpm = bpm; song.userTonic = tonic; song.userMinor = minor;
        song.userMeterNumerator = meterNumerator;
        song.userMeterDenominator = meterDenominator; song.userDownbeat = downbeat; });
    }
    synchronized void transcribedScore(Song song, String doremi) {
        editable(song);
        if (song(song.id) != song)
            throw new IllegalStateException("歌曲已移除");
        // A transcribed text score replaces any linked document and switches the display to text.
        mutate(() -> { song.score = doremi;
            song.scoreDocumentId = "";
        song.prefersImage = false; song.showScore = true;
        song.scoreDisplayChoice = "text"; });
    }
    synchronized void linkScore(Song song, String documentId) {
        editable(song);
        if (song(song.id) != song) throw new IllegalStateException("歌曲已移除");
        // An empty documentId unlinks. The pattern accepts 36 characters of hex digits and
        // hyphens, the length of a UUID's text form, without checking where the hyphens sit.
        if (!documentId.isEmpty() && !documentId.matches("[0-9a-fA-F-]{36}"))
            throw new IllegalArgumentException("无效的乐谱编号");
        mutate(() -> {
            song.scoreDocumentId = documentId;
            song.prefersImage = !documentId.isEmpty() || !song.image.isEmpty();
            song.prefersStaff = false; song.showScore = true;
            // Linked document first, then the image, then text, so unlinking falls back to
            // whatever the song still has.
            song.scoreDisplayChoice = !documentId.isEmpty() ? "numbered"
                    : !song.image.isEmpty() ? "original" : "text";
        });
    }
    synchronized void initializeBundledScoreLink(
            Song song, String documentId, String expectedImage) {
        editable(song);
        if (song(song.id) != song) throw new IllegalStateException("歌曲已移除");
        if (!documentId.matches("[0-9a-fA-F-]{36}"))
            throw new IllegalArgumentException("无效的乐谱编号");
        // After the first call, later calls return without saving.
        if (song.bundledScoreInitialized)
            return;
        /// The score ID is linked only while the song still has its untouched
        /// bundled defaults; the one-time initialization flag is set either way.
        boolean bundledOriginalDefaults = song.image.equals(expectedImage)
                && song.scoreDocumentId.isEmpty()
                && song.score.isEmpty()
                && song.scoreDisplayChoice.equals("original")
                && song.prefersImage && !song.prefersStaff && song.showScore;
        // The flag is set in the same save as the link, so a failed save leaves both unset and the
        // next call tries again.
        mutate(() -> {
            if (bundledOriginalDefaults) {
                song.scoreDocumentId = documentId;
                song.prefersImage = true;
                song.prefersStaff = false;
                song.showScore = true;
                song.scoreDisplayChoice = "original";
            }
            song.bundledScoreInitialized = true;
        });
    }
    synchronized void scoreAttachment(Song song, String doremi, String choice) {
        editable(song);
        if (song(song.id) != song) throw new IllegalStateException("歌曲已移除");
        // These six names are the only display choices the store accepts.
        if (!Arrays.asList("original", "numbered", "staff", "degrees", "dualChords",
                "text").contains(choice))
            throw new IllegalArgumentException("Invalid score display choice");
        mutate(() -> { song.score = doremi; song.scoreDisplayChoice = choice;
            // Every choice except text shows an image-style view; staff also sets prefersStaff.
            song.prefersImage = !choice.equals("text");
            song.prefersStaff = choice.equals("staff"); song.showScore = true; });
    }

    /// The old image file is deleted only after the index no longer names it.
    synchronized void removeScoreImage(Song song) {
        editable(song);
        String previous = song.image;
        mutate(() -> song.image = "");
        // Runs only after mutate returned, which means the save succeeded.
        if (!previous.isEmpty()) new File(directory, previous).delete();
    }

    /**
     * Like adoptImage for a song known to be in the library, but it keeps the linked score
     * document.
     */
    synchronized void replaceScoreImage(Song song, File source) throws IOException {
        editable(song);
        if (song(song.id) != song) throw new IOException("歌曲已移除");
        if (!source.getCanonicalFile().getParentFile()
                .equals(directory.getCanonicalFile()))
            throw new IOException("Image is outside private storage");
        validateImage(source);
        String previous = song.image;
        mutate(() -> { song.image = source.getName(); song.prefersImage = true;
            song.prefersStaff = false; song.scoreDisplayChoice = "original"; });
        if (!previous.isEmpty() && !previous.equals(song.image))
            new File(directory, previous).delete();
    }
    synchronized void scoreDisplay(Song song, boolean visible, boolean preferStaff) {
        // Only the visibility and the staff preference change; the display choice stays as it is.
        editable(song); mutate(() -> { song.showScore = visible;
            song.prefersStaff = preferStaff; });
    }
    /**
     * Song membership lives in the list, so deleting the list touches no songs.
     */
    public synchronized void deleteList(Playlist list) { mutate(() -> lists.remove(list)); }
    public synchronized void addTo(Playlist list, Collection<String> ids) {
        if (!lists.contains(list)) throw new IllegalStateException("播放列表已移除");
        mutate(() -> {
        // Unknown ids and ids already present are skipped, but updated is bumped even when nothing
        // is added.
        for (String id : ids) if (song(id) != null && !list.ids.contains(id)) list.ids.add(id);
        list.updated = System.currentTimeMillis(); });
    }
    public synchronized void removeFrom(Playlist list, Collection<String> ids) {
        if (!lists.contains(list)) throw new IllegalStateException("播放列表已移除");
        // Ids not in the list are ignored.
        mutate(() -> { list.ids.removeAll(ids); list.updated = System.currentTimeMillis(); });
    }

    public synchronized void order(Playlist list, List<String> previous, List<String> reordered) {
        if (!lists.contains(list)) throw new IllegalStateException("播放列表已移除");
        // Optimistic check: previous must equal the list the caller reordered, and reordered must
        // be a permutation of it. [a,b,c] to [c,a,b] passes; [a,a,b] fails the duplicate test, and
        // [a,b,d] fails the set test.
        if (!list.ids.equals(previous) || reordered.size() != list.ids.size()
                || new HashSet<>(reordered).size() != reordered.size()
                || !new HashSet<>(reordered).equals(new HashSet<>(list.ids)))
            throw new IllegalStateException("列表内容已变化，请重新排序");
        mutate(() -> { list.ids.clear(); list.ids.addAll(reordered);
        list.updated = System.currentTimeMillis(); });
    }

    /**
     * Records where each song sat in each playlist, moves it to the trash, and then removes it
     * from every list. A built-in id makes editable throw inside the change, so mutate undoes the
     * whole batch.
     */
    public synchronized void trashSongs(Collection<String> ids) {
        rememberBundledExampleDeletion(ids);
        mutate(() -> {
            // A HashSet, so a repeated id is handled once.
            for (String id : new HashSet<>(ids)) {
                Song song = song(id); if (song == null) continue; editable(song);
                song.restoreLists = new JSONObject();
                for (Playlist list : lists) {
                    // For example, a song at index 2 of playlist P gets restoreLists {P: 2}; only
                    // the first occurrence in a list is recorded.
                    int index = list.ids.indexOf(id);
                    if (index >= 0) try {
                        song.restoreLists.put(list.id, index);
                    } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
                }
                songs.remove(song); trash.add(song);
            }
            // Runs after the loop, so positions are recorded before any list shrinks.
            for (Playlist list : lists) list.ids.removeAll(ids);
        });
    }

    public synchronized void restore(Collection<String> ids) {
        // All or nothing: if one selected song's audio, or its phrase file for a song without
        // audio, is missing, the change throws and mutate undoes everything. Ids not in the trash
        // are ignored.
        mutate(() -> {
            ArrayList<Song> selected = new ArrayList<>();
            for (Song song : trash) if (ids.contains(song.id)) {
                if (!(song.file.isEmpty() ? new File(directory, song.phrase) : file(song)).isFile())
                    throw new IllegalStateException("音频文件已丢失，无法恢复");
                selected.add(song);
            }
            for (Playlist list : lists) {
                // Sorting by ascending saved position puts each song back where it was. With list
                // [x, y], B saved at 0 and A at 3, B is inserted first to give [B, x, y], then A
                // goes to min(3, 3) = 3, giving [B, x, y, A]. Songs without a position for this
                // list sort last and are not inserted.
                selected.sort(Comparator.comparingInt(song -> song.restoreLists.optInt(list.id, Integer.MAX_VALUE)));
                for (Song song : selected)
                    if (song.restoreLists.has(list.id) && !list.ids.contains(song.id))
                        list.ids.add(Math.min(list.ids.size(), song.restoreLists.optInt(list.id)), song.id);
            }
            // Positions are cleared once used. The library is re-sorted by added, newest first,
            // which puts restored songs back among the others.
            for (Song song : selected) { trash.remove(song); songs.add(song); song.restoreLists = new JSONObject(); }
            songs.sort((a, b) -> Long.compare(b.added, a.added));
        });
    }

    /**
     * Only trashed songs can be purged. Their files are deleted after the index no longer lists
     * them, and a failed save throws before any file is touched.
     */
    public synchronized void purge(Collection<String> ids) {
        ArrayList<Song> removed = new ArrayList<>();
        for (Song song : trash) if (ids.contains(song.id)) removed.add(song);
        mutate(() -> trash.removeAll(removed));
        for (Song song : removed) deleteFiles(song);
    }

    /**
     * Deletes at once without going through the trash, from the library and the trash alike, and
     * removes the id from every playlist before the files go.
     */
    public synchronized void delete(Song song) {
        editable(song); rememberBundledExampleDeletion(Collections.singleton(song.id));
        mutate(() -> {
            songs.remove(song); trash.remove(song);
            for (Playlist list : lists) list.ids.remove(song.id);
        });
        deleteFiles(song);
    }
    /**
     * Removes the audio, image and phrase files the song names; empty image or phrase names are
     * skipped.
     */
    private void deleteFiles(Song song) {
        file(song).delete();
        if (!song.image.isEmpty()) new File(directory, song.image).delete();
        if (!song.phrase.isEmpty()) new File(directory, song.phrase).delete();
    }

    private void rememberBundledExampleDeletion(Collection<String> ids) {
        // Acts only when the ids include this one fixed id, recording through
        // BundledSongbieInitializer that it was deleted. A failure to write that record throws
        // before the library changes.
        if (!ids.contains("6f3109c1-bda2-4a4b-9df0-7eed3b91451a")) return;
        try { BundledSongbieInitializer.markMusicDeleted(directory); }
        catch (IOException failure) { throw new IllegalStateException("无法保存示例删除状态", failure); }
    }

    /**
     * The result of reading one index file: whether it exists, its validated JSON, or the reason
     * it was rejected.
     */
    private record IndexCandidate(boolean present, JSONObject root,
            Exception failure) {}
}
