/*
 * Backs up the user's library to a zip pack and restores it again. Each item in the pack is
 * identified by a content hash. scan() lists draft items with rough sizes for the user to pick
 * from. export() stages each picked item, writes the manifest and every file to a ".partial"
 * archive, and then moves that archive over the target. inspect() reads a pack's manifest and
 * marks each readable item as NEW, SAME or CHANGED against localIdentities(). restore() checks
 * each selected item against its manifest entry and restores the items in dependency order. Pack
 * hashes are mapped to local ids as items land, so later items can link to earlier ones.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no mutable state of its own. Every public operation recomputes what it needs from the
 * music, sheet and score stores, so calls can be made in any order.
 */
final class BackupService {
  /**
   * Written into every exported manifest as the producing platform.
   */
  static final String PLATFORM = "android";
  // Category name to the payload version this build can read.
  static final Map<String, Integer> SUPPORTED = new LinkedHashMap<>();
  static {
    // Songs, playlists, scores, sheets and settings all share payload version 1. The whole map is
    // copied into each exported manifest, and inspect() uses it to filter which pack items are
    // readable.
    for (PackModel.Category category : new PackModel.Category[]{
        PackModel.Category.songs, PackModel.Category.playlists,
        PackModel.Category.scores, PackModel.Category.sheets,
        PackModel.Category.settings}) SUPPORTED.put(category.name(), 1);
    // Phrases are registered at version 1 here. validateItem() separately requires version 2 in
    // each phrase payload.
    SUPPORTED.put(PackModel.Category.phrases.name(), 1);
    // The jam graph is version 2, matching the schemaVersion that exportGraph() writes.
    SUPPORTED.put(PackModel.Category.jam.name(), 2);
  }

  /**
   * Receives progress as a fraction from 0 to 1. Export reports up to 0.6 while building items and
   * the rest while archiving. Restore reports items done divided by items selected.
   */
  interface Progress { void update(double fraction); }

  /**
   * Result of comparing a pack item with the device. SAME means the identical content exists,
   * CHANGED means a local counterpart exists but may differ, and NEW means nothing matches.
   */
  enum Status { NEW, SAME, CHANGED }

  /**
   * Extends IOException, so generic IO handlers still catch it. restore() treats it specially and
   * rethrows it when the cancel flag is set.
   */
  static final class BackupException extends IOException {
    BackupException(String message) { super(message); }
  }

  /**
   * Application context in the default constructor; the context as passed in the scoped
   * constructor.
   */
  private final Context context;
  private final MusicStore music;
  private final SheetStore sheets;
  /**
   * Null unless the scoped constructor supplied a score store; scores() checks this to decide what
   * to return.
   */
  private final ScoreFiles scopedScores;

  /**
   * Converts to the application context before fetching the shared stores, so an Activity context
   * is not kept.
   */
  BackupService(Context context) {
    this.context = context.getApplicationContext();
    music = MusicStore.get(this.context);
    sheets = SheetStore.get(this.context);
    scopedScores = null;
  }

  /**
   * Uses the given context and stores as they are. It fails fast because export and restore both
   * call requireProjects() and depend on the project store.
   */
  BackupService(Context context, MusicStore music, SheetStore sheets,
                ScoreFiles scores) {
    this.context = context;
    this.music = music;
    this.sheets = sheets;
    scopedScores = scores;
    if (music.requireProjects() == null)
      throw new IllegalArgumentException("Project store required");
  }

  /**
   * Shorthand for the localisation lookup used for every user-facing message.
   */
  private static String t(String value) { return L10n.t(value); }

  /**
   * Returns the scoped store when one was injected. Otherwise it creates a fresh ScoreFiles on
   * each call, so separate calls do not share an instance.
   */
  private ScoreFiles scores() throws IOException {
    return scopedScores == null ? new ScoreFiles(context) : scopedScores;
  }

  /**
   * A null flag means the operation can never be cancelled. Cancellation always surfaces as a
   * BackupException with a localised message.
   */
  private static void checkCancel(AtomicBoolean cancel) throws BackupException {
    if (cancel != null && cancel.get()) throw new BackupException(t("已取消。"));
  }

  /**
   * Throws when the directory's usable space is below the needed byte count. The message reports
   * the shortfall, formatted for the device.
   */
  static void requireSpace(Context context, long needed, File directory)
      throws BackupException {
    long available = directory.getUsableSpace();
    // A reported usable space of 0 skips the check entirely. Example: needed 150 MB and available
    // 100 MB gives a message saying 50 MB more is required.
    if (available > 0 && available < needed) {
      throw new BackupException(t("剩余空间不足，至少还需要 {0}。")
          .replace("{0}", Formatter
              .formatFileSize(context, needed - available)));
    }
  }

  /* ---------------------------------------------------------------- scan */

  static final class Inspection {
    /**
     * Readable items only, after filtering by SUPPORTED.
     */
    List<PackModel.Item> items;
    PackModel.Manifest manifest;
    /**
     * Number of manifest items this build cannot read: all manifest items minus the visible ones.
     */
    int skippedUnsupported;
    /**
     * Keyed by pack item id; produced by statuses().
     */
    Map<String, Status> status;
  }

  /** Placeholder item listed by scan before anything is hashed. */
  private static PackModel.Item draft(String id, PackModel.Category category,
      String title, String preview, long byteCount, String... links) {
    // Scan entries have an empty hash and meta "draft". A single placeholder file reference
    // carries the byte estimate, and export() later sums the items' bytes for its space check.
    // Draft ids use local ids, and export() matches them against the same local-id prefixes.
    return new PackModel.Item(id, category, title, preview, "", "draft",
        List.of(new PackModel.FileRef("draft", "", byteCount)),
        List.of(links));
  }

  /**
   * Returns 0 for a null path, a missing file or a directory, so size estimates never fail.
   */
  private static long size(File file) {
    return file != null && file.isFile() ? file.length() : 0L;
  }

  /**
   * Formats milliseconds as minutes and seconds, clamping negatives to zero. Minutes do not wrap
   * at an hour. Example: 125000 ms gives 125 s and "02:05"; 3700000 ms gives "61:40".
   */
  static String clock(long milliseconds) {
    long seconds = Math.max(0, milliseconds / 1000);
    return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
  }

  /**
   * Builds the selection list without hashing anything. Ids are local ids with category prefixes,
   * and sizes are estimates. Song and score playlists, phrases, the jam item and settings get
   * fixed or approximate sizes.
   */
  List<PackModel.Item> scan() throws Exception {
    ArrayList<PackModel.Item> result = new ArrayList<>();
    ScoreFiles files = scores();
    for (MusicStore.Song song : music.songs()) {
      // Built-in songs are never backed up. Songs that carry a phrase are listed later as phrases
      // instead.
      if (song.builtin || !song.phrase.isEmpty()) continue;
      // A song's size estimate is its audio plus its optional image; a missing file counts as 0
      // bytes.
      File image = song.image.isEmpty() ? null
          : new File(music.directory, song.image);
      result.add(draft("songs/" + song.id, PackModel.Category.songs,
          song.name, clock(song.duration), size(music.file(song))
              + size(image)));
    }
    // Song playlists link to their member songs by local id. Their size is a fixed 2000-byte
    // estimate.
    for (MusicStore.Playlist playlist : music.playlists()) {
      ArrayList<String> links = new ArrayList<>();
      for (String id : playlist.ids) links.add("songs/" + id);
      result.add(draft("playlists/song-" + playlist.id,
          PackModel.Category.playlists, playlist.name,
          L10n.t("{0} 首").replace("{0}", String.valueOf(playlist.ids.size())),
          2000, links.toArray(new String[0])));
    }
    // Score playlists live in the score collections JSON. A playlist without a "scores" array is
    // left out of the list.
    JSONArray scorePlaylists = files.collections().getJSONArray("playlists");
    for (int index = 0; index < scorePlaylists.length(); index++) {
      JSONObject playlist = scorePlaylists.getJSONObject(index);
      JSONArray scoreLinks = playlist.optJSONArray("scores");
      if (scoreLinks == null) continue;
      ArrayList<String> links = new ArrayList<>();
      for (int linkIndex = 0; linkIndex < scoreLinks.length(); linkIndex++)
        links.add("scores/" + scoreLinks.optString(linkIndex));
      result.add(draft("playlists/score-" + playlist.optString("id"),
          PackModel.Category.playlists, playlist.optString("title"),
          L10n.t("{0} 份简谱").replace("{0}",
              String.valueOf(scoreLinks.length())),
          2000, links.toArray(new String[0])));
    }
    // Each score's estimate is its text's UTF-8 byte length plus the bytes of every page image
    // that loads. Pages that return null add nothing.
    for (JSONObject score : files.list()) {
      boolean sheet = ScoreFiles.isSheetImport(score);
      long bytes = score.optString("text")
          .getBytes(StandardCharsets.UTF_8).length;
      for (int index = 0; index < ScoreFiles.pageCount(score); index++) {
        byte[] image = files.pageImage(score, index);
        if (image != null) bytes += image.length;
      }
      String title = score.optString("title");
      if (title.isEmpty()) title = t("未命名");
      // Sheet imports become sheet items with a page-count preview. Other scores become score
      // items that link to their source song when linkedSong() finds one.
      if (sheet) {
        result.add(draft("sheets/" + score.optString("id"),
            PackModel.Category.sheets, title,
            L10n.t("{0} 页").replace("{0}", String.valueOf(
                ScoreFiles.pageCount(score))), bytes));
      } else {
        result.add(draft("scores/" + score.optString("id"),
            PackModel.Category.scores, title, null, bytes,
            linkedSong(score) == null ? new String[0]
                : new String[]{"songs/" + linkedSong(score).id}));
      }
    }
    // The jam item links every song, score, sheet and phrase.
    ArrayList<String> phraseIds = new ArrayList<>();
    // The jam item's links are gathered before phrases are appended, so songs, scores and sheets
    // come first, followed by phrase ids.
    for (PackModel.Item item : result)
      if (item.category == PackModel.Category.songs
          || item.category == PackModel.Category.scores
          || item.category == PackModel.Category.sheets) phraseIds.add(item.id);
    // Only non-built-in phrase songs are listed. The estimate is the size of the phrase file in
    // the music directory.
    for (MusicStore.Song phrase : music.phraseSongs()) {
      if (phrase.builtin) continue;
      result.add(draft("phrases/" + phrase.id, PackModel.Category.phrases,
          phrase.name, null, size(new File(music.directory, phrase.phrase))));
      phraseIds.add("phrases/" + phrase.id);
    }
    // The jam and settings entries are always listed, even for an empty library.
    result.add(draft("jam/projects", PackModel.Category.jam,
        t("音乐库与编配"), null, 2000, phraseIds.toArray(new String[0])));
    result.add(draft("settings/main", PackModel.Category.settings,
        t("外观与乐理偏好"), null, 500));
    return result;
  }

  /**
   * Resolves a score's source song in two steps. It first tries the stored sourceSongId, ignoring
   * built-in songs. It then falls back to any song whose scoreDocumentId equals the score's id.
   */
  private MusicStore.Song linkedSong(JSONObject score) {
    String id = score.optString("sourceSongId");
    if (!id.isEmpty()) {
      MusicStore.Song song = music.song(id);
      if (song != null && !song.builtin) return song;
    }
    // The fallback returns the first match in songs() order and does not skip built-in songs.
    for (MusicStore.Song song : music.songs())
      if (song.scoreDocumentId.equals(score.optString("id"))) return song;
    // Null means the score links to no song; export then writes no sourceSongHash.
    return null;
  }

  /* -------------------------------------------------------------- export */

  void export(List<PackModel.Item> items, File target, Progress progress,
              AtomicBoolean cancel) throws Exception {
    // selected holds the draft ids from scan(). Every later step tests membership with the same
    // local-id prefixes.
    HashSet<String> selected = new HashSet<>();
    long attachments = 0;
    for (PackModel.Item item : items) {
      selected.add(item.id);
      attachments += item.bytes;
    }
    // Requires twice the estimated item bytes plus 50,000,000 bytes in the target's folder.
    // Example: 100 MB of items needs 250 MB free.
    requireSpace(context, attachments * 2 + 50_000_000L,
        target.getParentFile());
    // Staged JSON, page images and PDFs go into a uniquely named cache folder. The finally block
    // deletes that folder.
    File temporary = new File(context.getCacheDir(),
        "pack-export-" + UUID.randomUUID());
    temporary.mkdirs();
    // The archive is written beside the target under a ".partial" name. The target is only
    // replaced by the final move.
    File partial = new File(target.getPath() + ".partial");
    // Built items are de-duplicated by item id. Two local songs with the same audio hash both
    // become "songs/<hash>", and only the first is kept.
    ArrayList<Built> built = new ArrayList<>();
    HashSet<String> builtIds = new HashSet<>();
    try {
      ScoreFiles files = scores();
      double done = 0;
      // At least 1, so the progress divisions never divide by zero.
      double total = Math.max(1, items.size());
      // Song id to content hash for songs that already carry one.
      HashMap<String, String> songHashById = new HashMap<>();
      // Seeded from stored hashes, so playlists and the jam graph can refer to songs that were not
      // selected.
      for (MusicStore.Song song : music.songs())
        if (song.phrase.isEmpty() && !song.contentHash.isEmpty())
          songHashById.put(song.id, song.contentHash);
      for (MusicStore.Song song : music.songs()) {
        if (!selected.contains("songs/" + song.id)) continue;
        checkCancel(cancel);
        // inJam tells buildSong whether the jam item is also exported, which decides whether the
        // sheet book is dropped.
        Built adopted = buildSong(song, temporary, selected.contains(
            "jam/projects"));
        if (builtIds.add(adopted.item.id)) built.add(adopted);
        // The map is updated even for a duplicate song, so the id always resolves to its content
        // hash.
        songHashById.put(song.id, adopted.item.hash);
        // Store the freshly computed hash on the song.
        if (adopted.stampId != null)
          music.setContentHash(song, adopted.stampHash);
        done++;
        // The build phase is capped at 0.6. Example: 10 items with 3 done gives 0.18.
        progress.update(Math.min(0.6, done / total * 0.6));
      }
      // Score id to content hash, seeded from the local scores and sheets.
      Local identities = localIdentities(cancel);
      HashMap<String, String> scoreHashById = new HashMap<>();
      // Inverts hash-to-id into id-to-hash, so score playlists and the jam graph can resolve
      // unselected scores and sheets.
      identities.scoreByHash.forEach((hash, id) -> scoreHashById.put(id, hash));
      identities.sheetByHash.forEach((hash, id) -> scoreHashById.put(id, hash));
      for (JSONObject score : files.list()) {
        boolean sheet = ScoreFiles.isSheetImport(score);
        String prefix = sheet ? "sheets/" : "scores/";
        if (!selected.contains(prefix + score.optString("id"))) continue;
        checkCancel(cancel);
        MusicStore.Song song = linkedSong(score);
        // The song hash comes from the map first. It is computed from the audio file only when the
        // song has no stored hash and is absent from the map.
        String songHash = song == null ? null : songHashById.get(song.id);
        if (song != null && songHash == null && song.contentHash.isEmpty()
            && music.file(song).isFile())
          songHash = PackModel.Hash.sha256(music.file(song));
        Built adopted = buildScore(files, score, sheet, songHash, song,
            temporary, selected.contains("jam/projects"));
        // Recorded under the score's local id, so score playlists built below link to the exported
        // hash.
        scoreHashById.put(score.optString("id"), adopted.item.hash);
        if (builtIds.add(adopted.item.id)) built.add(adopted);
        done++;
        progress.update(Math.min(0.6, done / total * 0.6));
      }
      // Playlist members whose songs have no known hash are dropped. The remaining links point to
      // "songs/<hash>" whether or not that song item is in this pack.
      for (MusicStore.Playlist playlist : music.playlists()) {
        if (!selected.contains("playlists/song-" + playlist.id)) continue;
        ArrayList<String> links = new ArrayList<>();
        ArrayList<String> hashes = new ArrayList<>();
        for (String id : playlist.ids) {
          String hash = songHashById.get(id);
          if (hash != null) {
            links.add("songs/" + hash);
            hashes.add(hash);
          }
        }
        // The playlist's updated time becomes its createdAtMs. buildPlaylist() leaves that
        // timestamp out of the hash, so the item hash still depends only on kind, name and
        // members.
        Built adopted = buildPlaylist("song", playlist.name, hashes, links,
            playlist.updated, temporary);
        if (builtIds.add(adopted.item.id)) built.add(adopted);
        done++;
        progress.update(Math.min(0.6, done / total * 0.6));
      }
      // Score playlists carry no timestamp of their own, so the export time is used.
      JSONArray scorePlaylists = files.collections().getJSONArray("playlists");
      for (int index = 0; index < scorePlaylists.length(); index++) {
        JSONObject playlist = scorePlaylists.getJSONObject(index);
        if (!selected.contains("playlists/score-" + playlist.optString("id")))
          continue;
        ArrayList<String> links = new ArrayList<>();
        ArrayList<String> hashes = new ArrayList<>();
        JSONArray scoreLinks = playlist.optJSONArray("scores");
        if (scoreLinks != null) for (int linkIndex = 0;
            linkIndex < scoreLinks.length(); linkIndex++) {
          String hash = scoreHashById.get(scoreLinks.optString(linkIndex));
          if (hash != null) {
            hashes.add(hash);
            links.add("scores/" + hash);
          }
        }
        // Links use "scores/<hash>" even for sheet members, because scoreHashById also holds sheet
        // hashes.
        Built adopted = buildPlaylist("score", playlist.optString("title"),
            hashes, links, System.currentTimeMillis(), temporary);
        if (builtIds.add(adopted.item.id)) built.add(adopted);
        done++;
        progress.update(Math.min(0.6, done / total * 0.6));
      }
      // Every non-built-in phrase is hashed, even unselected ones, because exportGraph() needs
      // each phrase's hash. Only selected phrases become items.
      HashMap<String, String> phraseHashById = new HashMap<>();
      for (MusicStore.Song phrase : music.phraseSongs()) {
        if (phrase.builtin) continue;
        // The name is written into the phrase before conversion, so it is part of the wire form
        // and therefore of the hash.
        Map<String, Object> wirePhrase = ExchangePatterns.toWire(
            phrase.id, music.readPhrase(phrase).put("name", phrase.name));
        String hash = ExchangeWire.phraseHash(wirePhrase);
        phraseHashById.put(phrase.id, hash);
        // Phrase items are addressed by hash, matching the phrase hashes localIdentities()
        // computes on the importing side.
        if (selected.contains("phrases/" + phrase.id)) {
          Built adopted = buildJson("phrases/" + hash,
              PackModel.Category.phrases, phrase.name,
              "phrases/" + hash + "/pattern.json", wirePhrase, hash,
              Collections.emptyList(), temporary);
          if (builtIds.add(adopted.item.id)) built.add(adopted);
        }
      }
      // Must run after all other items are built, so its links can list every song, score, sheet
      // and phrase in this pack.
      if (selected.contains("jam/projects")) {
        ArrayList<String> links = new ArrayList<>();
        for (Built item : built)
          if (item.item.category == PackModel.Category.songs
              || item.item.category == PackModel.Category.scores
              || item.item.category == PackModel.Category.sheets
              || item.item.category == PackModel.Category.phrases)
            links.add(item.item.id);
        // The graph gets every known id mapping, not only the selected ones, so project references
        // resolve to hashes.
        Map<String, Object> graph = exportGraph(songHashById, scoreHashById,
            phraseHashById);
        // The jam item's identity hash is the SHA-256 of the serialized graph. buildJson() hashes
        // the same bytes for the file reference.
        built.add(buildJson("jam/projects", PackModel.Category.jam,
            t("音乐库与编配"), "jam/projects.json", graph,
            PackModel.Hash.sha256(PackJson.write(graph)), links, temporary));
      }
      // One more progress step is added for settings, still capped at 0.6.
      if (selected.contains("settings/main")) {
        built.add(buildSettings(temporary));
        progress.update(Math.min(0.6, (done + 1) / total * 0.6));
      }
      // Manifest items follow build order: songs, scores and sheets, playlists, phrases, jam, then
      // settings.
      ArrayList<PackModel.Item> manifestItems = new ArrayList<>();
      for (Built item : built) manifestItems.add(item.item);
      PackModel.Manifest manifest = new PackModel.Manifest(
          System.currentTimeMillis(), PLATFORM, appVersion(),
          new LinkedHashMap<>(SUPPORTED), manifestItems);
      // Throws before any archive bytes are written if an item path is rejected.
      manifest.validatePaths();
      ArrayList<Object[]> archiveFiles = new ArrayList<>();
      for (Built item : built) archiveFiles.addAll(item.files);
      // The manifest is the first entry, followed by each built file under its archive path.
      try (PackZip.Writer writer = new PackZip.Writer(partial)) {
        writer.addData("manifest.json", manifest.encode());
        int archivedFiles = 0;
        for (Object[] file : archiveFiles) {
          checkCancel(cancel);
          writer.addFile((String) file[0], (File) file[1]);
          // The archive phase maps file count onto 0.6–1.0. Example: 5 of 20 files gives 0.7.
          progress.update(0.6 + 0.4 * (++archivedFiles
              / (double) Math.max(1, archiveFiles.size())));
        }
        writer.finish();
      }
      // Atomic replace, so a failed or cancelled export leaves any existing target as it was.
      Files.move(partial.toPath(), target.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
      // Set to 1 explicitly, since the loop may report less when there are no files.
      progress.update(1);
    } finally {
      // Runs on every path. After a successful move the partial file no longer exists and this
      // call has nothing to delete.
      partial.delete();
      deleteTree(temporary);
    }
  }

  /**
   * One exported item together with the files that make it up.
   */
  private static final class Built {
    PackModel.Item item;
    /** Set when the song had no stored content hash; export() then stores
     * stampHash on that song. */
    String stampId;
    String stampHash;
    /**
     * Pairs of archive path (String) and source File. Sources are either staged copies in the
     * temporary folder or library files such as song audio and AI audio, which are archived in
     * place.
     */
    final ArrayList<Object[]> files = new ArrayList<>();
  }

  /**
   * Serializes the map once and writes those exact bytes, so the file reference's SHA-256 and
   * length match the archived content. The hash argument is the item identity chosen by the caller
   * and is separate from the file digest.
   */
  private Built buildJson(String itemId, PackModel.Category category,
                          String title, String meta, Map<String, Object> map,
                          String hash, List<String> links, File temporary)
      throws Exception {
    // PackJson.write is also used for the graph hash in export(), so the same serializer gives the
    // same digest.
    byte[] data = PackJson.write(map);
    File staged = new File(temporary, UUID.randomUUID() + ".json");
    try (FileOutputStream output = new FileOutputStream(staged)) {
      output.write(data);
    }
    Built built = new Built();
    built.files.add(new Object[]{meta, staged});
    built.item = new PackModel.Item(itemId, category, title, null, hash,
        meta, List.of(new PackModel.FileRef(meta,
            PackModel.Hash.sha256(data), data.length)), links);
    return built;
  }

  /** Builds the portable project library graph carried by the jam item. */
  private Map<String, Object> exportGraph(
      Map<String, String> songIds, Map<String, String> scoreIds,
      Map<String, String> phraseIds) throws Exception {
    // The project store's snapshot is the source. Any stored "exchangeWire" envelope is copied, so
    // fields this code does not set are carried through.
    Map<String, Object> snapshot = music.requireProjects()
        .exchangeSnapshot();
    Map<String, Object> graph = snapshot.get("exchangeWire") == null
        ? new LinkedHashMap<>()
        : ExchangeWire.copy(PackJson.map(snapshot.get("exchangeWire")));
    // The format and schemaVersion are always overwritten, whatever the envelope held.
    graph.put("format", "taj.project-library");
    graph.put("schemaVersion", 2L);
    ArrayList<Object> projects = new ArrayList<>();
    HashSet<String> projectIds = new HashSet<>();
    HashMap<String, String> songUuid = new HashMap<>();
    HashMap<String, String> scoreUuid = new HashMap<>();
    HashMap<String, String> phraseUuid = new HashMap<>();
    // Local song and score ids are turned into wire ids with ExchangeWire.uuid before jam sessions
    // are rewritten.
    for (String id : songIds.keySet())
      songUuid.put(id, ExchangeWire.uuid(id));
    for (String id : scoreIds.keySet())
      scoreUuid.put(id, ExchangeWire.uuid(id));
    LinkedHashMap<String, String> phraseUuidToHash = new LinkedHashMap<>();
    // A phrase's wire id comes from its converted wire form. phraseUuidToHash then maps that id to
    // the phrase content hash for the phraseHashes table.
    for (String songId : phraseIds.keySet()) {
      String id = ExchangeWire.uuid(PackJson.str(ExchangePatterns.toWire(songId,
          music.readPhrase(music.song(songId)).put("name", music.song(songId).name)),
          "id"));
      phraseUuid.put(songId, id);
      phraseUuidToHash.put(id, phraseIds.get(songId));
    }
    // Projects whose audio is a phrase song are left out. Their ids are also missing from
    // projectIds, so collections drop them.
    for (Object raw : PackJson.list(snapshot.get("projects"))) {
      Map<String, Object> app = PackJson.map(raw);
      String audioId = PackJson.str(app, "audioID");
      MusicStore.Song source = audioId == null ? null : music.song(audioId);
      if (source != null && !source.phrase.isEmpty()) continue;
      // Each project starts from its stored wire envelope, and the app fields below overwrite the
      // matching wire keys.
      Map<String, Object> wire = app.get("exchangeWire") == null
          ? new LinkedHashMap<>()
          : ExchangeWire.copy(PackJson.map(app.get("exchangeWire")));
      String id = PackJson.str(app, "id");
      projectIds.add(id);
      wire.put("id", ExchangeWire.uuid(id));
      wire.put("title", app.get("title"));
      // Millisecond timestamps are converted with ExchangeWire.appleSeconds, and missing values
      // become 0 first.
      wire.put("createdAt", ExchangeWire.appleSeconds(PackJson.num(app, "created", 0)));
      wire.put("updatedAt", ExchangeWire.appleSeconds(PackJson.num(app, "updated", 0)));
      wire.put("isFavorite", app.get("favorite"));
      wire.put("note", app.get("note"));
      wire.put("tagIDs", app.get("tags"));
      wire.put("sheetKey", "project:" + id);
      // A zero or missing activity time removes lastActivityAt, so an old envelope value is not
      // exported.
      long activity = PackJson.num(app, "activity", 0);
      if (activity > 0) wire.put("lastActivityAt", ExchangeWire.appleSeconds(activity));
      else wire.remove("lastActivityAt");
      long opened = PackJson.num(app, "opened", 0);
      if (opened > 0) wire.put("lastOpenedAt", ExchangeWire.appleSeconds(opened));
      // Reference fields are exported only when present, each converted to a wire id.
      for (String key : new String[]{"audioID", "scoreID", "sourceProjectID"})
        if (app.get(key) != null)
          wire.put(key, ExchangeWire.uuid(PackJson.str(app, key)));
      // Maps the app's original record onto the wire shape. pages becomes pageCount, and an
      // "audio" kind becomes usesAudioAttachment.
      if (app.get("original") != null) {
        Map<String, Object> original = PackJson.map(app.get("original"));
        Map<String, Object> wireOriginal = PackJson.map(wire.get("original"));
        if (wireOriginal == null) wireOriginal = new LinkedHashMap<>();
        wireOriginal.put("contentID", original.get("contentID"));
        wireOriginal.put("format", original.get("format"));
        wireOriginal.put("pageCount", original.get("pages"));
        wireOriginal.put("usesAudioAttachment", "audio".equals(original.get("kind")));
        wire.put("original", wireOriginal);
      }
      if (app.get("jam") != null) wire.put("jam", exportJam(PackJson.map(app.get("jam")),
          songUuid, scoreUuid, phraseUuid));
      // ExchangeWire normalises optional project fields last, after every key above is set.
      ExchangeWire.normalizeProjectOptionals(wire);
      projects.add(wire);
    }
    // A collection keeps only member ids that were exported as projects above.
    ArrayList<Object> collections = new ArrayList<>();
    for (Object raw : PackJson.list(snapshot.get("collections"))) {
      Map<String, Object> app = PackJson.map(raw);
      Map<String, Object> wire = app.get("exchangeWire") == null
          ? new LinkedHashMap<>()
          : ExchangeWire.copy(PackJson.map(app.get("exchangeWire")));
      wire.put("id", ExchangeWire.uuid(PackJson.str(app, "id")));
      wire.put("name", app.get("name"));
      wire.put("updatedAt", ExchangeWire.appleSeconds(PackJson.num(app, "updated", 0)));
      ArrayList<Object> ids = new ArrayList<>();
      for (Object id : PackJson.list(app.get("projectIDs")))
        if (projectIds.contains(id)) ids.add(id);
      wire.put("projectIDs", ids);
      collections.add(wire);
    }
    // Pocket band files are converted like project sessions, but originalID is removed from their
    // sessions.
    ArrayList<Object> pocketBands = new ArrayList<>();
    List<Object> files = PackJson.list(snapshot.get("pocketBandFiles"));
    if (files != null) for (Object raw : files) {
      Map<String, Object> app = PackJson.map(raw);
      Map<String, Object> wire = ExchangeWire.pocketBandFileEnvelope(app);
      wire.put("id", ExchangeWire.uuid(PackJson.str(app, "id")));
      wire.put("name", app.get("name"));
      for (String key : new String[]{"createdAt", "updatedAt", "lastOpenedAt"})
        wire.put(key, ExchangeWire.appleSeconds(PackJson.num(app, key, 0)));
      Map<String, Object> session = exportJam(PackJson.map(app.get("session")), songUuid, scoreUuid, phraseUuid);
      session.remove("originalID");
      wire.put("session", session);
      pocketBands.add(wire);
    }
    graph.put("pocketBandFiles", pocketBands);
    // Pocket band sessions are wrapped as {"jam": session} records, so mergedHashPairs() scans
    // their references the same way it scans project sessions.
    ArrayList<Object> records = new ArrayList<>(projects);
    for (Object raw : pocketBands) records.add(Map.of("jam", PackJson.map(raw).get("session")));
    graph.put("projects", projects);
    graph.put("collections", collections);
    // Each table is the fresh mapping plus any earlier pair still referenced by the exported
    // records.
    graph.put("audioHashes", mergedHashPairs(graph.get("audioHashes"), songIds, records, "audio"));
    graph.put("scoreHashes", mergedHashPairs(graph.get("scoreHashes"), scoreIds, records, "score"));
    graph.put("phraseHashes", mergedHashPairs(graph.get("phraseHashes"), phraseUuidToHash, records, "phrase"));
    // Tags come from the sheet library, not from the snapshot. restore() recreates them through
    // remapTags().
    ArrayList<Object> tags = new ArrayList<>();
    for (SheetLibrary.Tag tag : sheets.tags())
      tags.add(Map.of("id", tag.id, "name", tag.name));
    graph.put("tags", tags);
    // Removed when the snapshot has none, so a stale envelope value is not exported.
    if (snapshot.get("aiWorksCollectionID") != null)
      graph.put("aiWorksCollectionID", ExchangeWire.uuid(PackJson.str(snapshot, "aiWorksCollectionID")));
    else graph.remove("aiWorksCollectionID");
    // An invalid graph throws here, which aborts the whole export before anything is archived.
    ExchangeWire.validateGraph(graph);
    return graph;
  }

  private Map<String, Object> exportJam(Map<String, Object> jam,
      Map<String, String> songUuids, Map<String, String> scoreUuids,
      Map<String, String> phraseUuids) throws Exception {
    // Starts from the phrase-song aliases and gains an entry for each embedded saved pattern
    // below. ExchangeJam can then rewrite every pattern reference to a wire id.
    HashMap<String, String> aliases = new HashMap<>(phraseUuids);
    LinkedHashMap<String, Object> recordedById = new LinkedHashMap<>();
    // Recorded phrases are read from the session's exchangeWire envelope when there is one,
    // otherwise from the session itself.
    Map<String, Object> vault = jam.get("exchangeWire") == null ? jam
        : PackJson.map(jam.get("exchangeWire"));
    // Keyed by wire id. Saved patterns added below replace an envelope entry with the same id.
    List<Object> recorded = PackJson.list(vault.get("recordedPhrases"));
    if (recorded != null) for (Object raw : recorded) {
      recordedById.put(ExchangeWire.uuid(PackJson.str(PackJson.map(raw), "id")), raw);
    }
    // Live patterns are the explicit recordedPatternIds plus the patterns of every block on
    // non-recording tracks. The set keeps first-seen order.
    LinkedHashSet<String> liveIds = new LinkedHashSet<>();
    List<Object> recordedIds = PackJson.list(jam.get("recordedPatternIds"));
    if (recordedIds != null) for (Object id : recordedIds)
      if (id instanceof String value) liveIds.add(value);
    List<Object> rawTracks = PackJson.list(jam.get("tracks"));
    if (rawTracks != null) for (Object raw : rawTracks) {
      Map<String, Object> track = PackJson.map(raw);
      if ("recording".equals(PackJson.str(track, "role"))) continue;
      for (Object block : PackJson.list(track.get("blocks"))) {
        String id = PackJson.str(PackJson.map(block), "pattern");
        if (id != null) liveIds.add(id);
      }
    }
    // Embed the saved patterns this session references.
    for (String id : liveIds) {
      // Only ids of 1 to 100 letters, digits, underscores or hyphens are looked up. This keeps the
      // file name inside the jam-patterns folder.
      if (!id.matches("[A-Za-z0-9_-]{1,100}")) continue;
      File pattern = new File(new File(context.getFilesDir(),
          "jam-patterns"), id + ".json");
      // A missing pattern file is skipped silently; its block reference stays unaliased.
      if (!pattern.isFile()) continue;
      // Patterns over 25 MiB abort the export instead of being skipped.
      if (pattern.length() > 25L * 1024 * 1024) throw new IOException("Jam phrase too large");
      JSONObject envelope = new JSONObject(new String(Files.readAllBytes(pattern.toPath()), StandardCharsets.UTF_8));
      // The file must hold a "take" object; its absence throws. The envelope title, when present,
      // replaces the take's name.
      JSONObject legacyTake = envelope.getJSONObject("take");
      legacyTake.put("name", envelope.optString("title", legacyTake.optString("name")));
      // Ids already shaped like UUIDs are reused. Any other id gets a stable id derived from
      // "jam-private:" plus the id, so repeated exports give the same wire id.
      Map<String, Object> wire = ExchangePatterns.toWire(id.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}") ? ExchangeWire.uuid(id) : ProjectLibrary.stableID("jam-private:" + id), legacyTake);
      String uuid = ExchangeWire.uuid(PackJson.str(wire, "id"));
      // The local pattern id becomes an alias for its wire id, so blocks in the converted session
      // point at the embedded phrase.
      aliases.put(id, uuid);
      recordedById.put(uuid, wire);
    }
    // ExchangeJam converts the session using the song, score and phrase id maps and the aliases.
    Map<String, Object> portable = ExchangeJam.toWire(jam, songUuids, scoreUuids, aliases);
    // recordedPhrases is written only when at least one phrase exists.
    if (!recordedById.isEmpty())
      portable.put("recordedPhrases", new ArrayList<>(recordedById.values()));
    Map<String, Object> draft = PackJson.map(jam.get("scoreDraft"));
    // Embed the draft's original image as Base64.
    if (draft != null && !PackJson.str(draft, "image", "").isEmpty()) {
      String name = PackJson.str(draft, "image");
      // Only a plain file name is accepted; "." and ".." are rejected, so the lookup stays inside
      // jam-draft.
      if (!name.matches("[A-Za-z0-9._-]+") || name.equals(".") || name.equals(".."))
        throw new IOException("Unsafe Jam original image");
      File file = new File(new File(context.getFilesDir(), "jam-draft"), name);
      // A missing or oversized image aborts the export rather than producing a session without its
      // image.
      if (!file.isFile() || file.length() > 25 * 1024 * 1024)
        throw new IOException("Jam original image missing/too large");
      // The Base64 string replaces the file name inside the converted session's scoreDraft;
      // stageJamImages() decodes it on restore.
      PackJson.map(portable.get("scoreDraft")).put("image",
          Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
    }
    return portable;
  }

  /**
   * Builds the wire id-to-hash table for one kind ("audio", "score" or "phrase"). Fresh pairs
   * always win. An earlier pair is kept only when its id is missing from the fresh map and some
   * exported record still references it.
   */
  private static List<Object> mergedHashPairs(Object existing,
      Map<String, String> fresh, List<Object> collaborationSources,
      String kind) {
    // Copying fresh first gives fresh mappings priority over preserved ones with the same id.
    LinkedHashMap<String, String> output = new LinkedHashMap<>(fresh);
    // Earlier pairs come from the stored graph envelope.
    Map<String, String> preserved = existing == null ? Collections.emptyMap()
        : ExchangeWire.hashPairs(existing);
    // Collects every wire id of this kind referenced by the records. Example: for "audio" that is
    // audioID, an original with usesAudioAttachment true, the session originalID, recording-track
    // block patterns and calibration source ids.
    HashSet<String> required = new HashSet<>();
    for (Object raw : collaborationSources) {
      Map<String, Object> record = PackJson.map(raw);
      String direct = PackJson.str(record, kind + "ID");
      if (direct != null) required.add(ExchangeWire.uuid(direct));
      Map<String, Object> original = PackJson.map(record.get("original"));
      // An original counts as audio when usesAudioAttachment is true and as score otherwise, so it
      // never adds anything for "phrase".
      if (original != null && kind.equals(PackJson.bool(original,
          "usesAudioAttachment", false) ? "audio" : "score"))
        required.add(ExchangeWire.uuid(PackJson.str(original, "contentID")));
      Map<String, Object> session = PackJson.map(record.get("jam"));
      if (session == null) continue;
      // Session references are originalID for audio and scoreSourceID for score. For phrase, the
      // lookup key is scoreSourceID, but the next line ignores it.
      String sessionReference = PackJson.str(session,
          kind.equals("audio") ? "originalID" : "scoreSourceID");
      if (sessionReference != null && !kind.equals("phrase"))
        required.add(ExchangeWire.uuid(sessionReference));
      // Phrase references are the patterns of blocks on non-recording tracks.
      if (kind.equals("phrase")) {
        Map<String, Object> arrangement = PackJson.map(session.get("arrangement"));
        if (arrangement != null) for (Object rawTrack : PackJson.list(arrangement.get("tracks")))
          for (Object rawBlock : PackJson.list(PackJson.map(rawTrack).get("blocks")))
            if (!"recording".equals(PackJson.str(PackJson.map(rawTrack), "role")))
              required.add(ExchangeWire.uuid(PackJson.str(PackJson.map(rawBlock), "patternID")));
      }
      // Audio references are the patterns of blocks on recording tracks, so recorded takes keep
      // their audio hashes.
      if (kind.equals("audio")) {
        Map<String, Object> arrangement = PackJson.map(session.get("arrangement"));
        if (arrangement != null) for (Object rawTrack : PackJson.list(arrangement.get("tracks")))
          if ("recording".equals(PackJson.str(PackJson.map(rawTrack), "role")))
            for (Object rawBlock : PackJson.list(PackJson.map(rawTrack).get("blocks")))
              required.add(ExchangeWire.uuid(PackJson.str(PackJson.map(rawBlock), "patternID")));
      }
      // Blocks the session could not resolve still keep their phrase hashes, so importing again
      // does not lose them.
      if (kind.equals("phrase")) {
        List<Object> unresolved = PackJson.list(session.get("foreignUnresolvedBlocks"));
        if (unresolved != null) for (Object rawBlock : unresolved)
          required.add(ExchangeWire.uuid(PackJson.str(PackJson.map(rawBlock), "patternID")));
      }
      // Calibration sources are added for every kind.
      List<Object> calibrations = PackJson.list(session.get("sourceCalibrations"));
      if (calibrations != null) for (Object rawCalibration : calibrations) {
        String id = PackJson.str(PackJson.map(rawCalibration), "sourceID");
        if (id != null) required.add(ExchangeWire.uuid(id));
      }
    }
    // Carry over earlier pairs that the exported records still reference.
    for (String id : required)
      if (!output.containsKey(id) && preserved.containsKey(id))
        output.put(id, preserved.get(id));
    // Serialized through ExchangeWire.pairs in the insertion order of the fresh map, then carried
    // pairs.
    return ExchangeWire.pairs(output);
  }

  /**
   * Any failure to read package info gives "0", so export never fails on the manifest's version
   * field.
   */
  private String appVersion() {
    try {
      return context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception ignored) { return "0"; }
  }

  /**
   * Deletes depth-first, because a folder can only be removed once empty. Failures are ignored.
   * listFiles() returns null for plain files, which ends the recursion.
   */
  static void deleteTree(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) deleteTree(child);
    file.delete();
  }

  /** Tempo and key section of a song payload. */
  private static Map<String, Object> tempo(double bpm, int tonic,
                                           boolean minor, double downbeat) {
    LinkedHashMap<String, Object> tempo = new LinkedHashMap<>();
    tempo.put("quarterBpm", bpm);
    // The tonic is stored as a long, the integer type used in these JSON maps.
    tempo.put("tonic", (long) tonic);
    tempo.put("minor", minor);
    tempo.put("gridOffsetSeconds", downbeat);
    return tempo;
  }

  /** Guesses the audio container from the file's magic bytes. */
  static String audioExtension(File audioFile) throws IOException {
    // Reads exactly the first 12 bytes. Any file shorter than that is reported as "m4a".
    byte[] header = new byte[12];
    try (InputStream input = new FileInputStream(audioFile)) {
      int count = 0;
      while (count < header.length) {
        int read = input.read(header, count, header.length - count);
        if (read < 0) return "m4a";
        // A read of 0 bytes is followed by one single-byte read, so the loop always moves forward
        // or ends.
        if (read == 0) {
          // A zero-length read: try a single byte instead.
          int single = input.read();
          if (single < 0) return "m4a";
          header[count++] = (byte) single;
          continue;
        }
        count += read;
      }
    }
    // Signatures are tested in a fixed order on bytes 0–3: RIFF, fLaC, OggS, then ID3 on bytes
    // 0–2.
    if ((char) header[0] == 'R' && (char) header[1] == 'I'
        && (char) header[2] == 'F' && (char) header[3] == 'F') return "wav";
    if ((char) header[0] == 'f' && (char) header[1] == 'L'
        && (char) header[2] == 'a' && (char) header[3] == 'C') return "flac";
    if ((char) header[0] == 'O' && (char) header[1] == 'g'
        && (char) header[2] == 'g' && (char) header[3] == 'S') return "ogg";
    if ((char) header[0] == 'I' && (char) header[1] == 'D'
        && (char) header[2] == '3') return "mp3";
    // An MP4-family file has "ftyp" at bytes 4–7.
    if (header[4] == 'f' && header[5] == 't' && header[6] == 'y'
        && header[7] == 'p') return "m4a";
    // Raw frame sync without an ID3 tag: 0xFFF* is AAC-ADTS, 0xFFE* is MP3.
    if ((header[0] & 0xFF) == 0xFF && (header[1] & 0xF6) == 0xF0) return "aac";
    if ((header[0] & 0xFF) == 0xFF && (header[1] & 0xE0) == 0xE0) return "mp3";
    // Anything unrecognised is labelled "m4a", the same as for short files.
    return "m4a";   // default
  }

  /**
   * An explicit label always wins. Otherwise recordings get one fixed label, and imports get one
   * of two labels depending on whether a source URL exists. restoreSong() turns these three
   * defaults back into an empty label.
   */
  private static String sourceLabel(MusicStore.Song song) {
    if (!song.sourceLabel.isEmpty()) return song.sourceLabel;
    if (song.recording) return "录音";
    return song.sourceUrl.isEmpty() ? "导入" : "链接导入";
  }

  private Built buildSong(MusicStore.Song song, File temporary,
                          boolean inJam) throws Exception {
    // The audio must exist. A missing file throws, and export() lets that abort the whole export.
    File audio = music.file(song);
    if (!audio.isFile()) throw new IOException(t("音频文件已丢失"));
    // The file is always hashed so the file reference matches the archived bytes. The item
    // identity prefers the stored contentHash, so it stays stable across exports.
    String computed = PackModel.Hash.sha256(audio);
    String hash = song.contentHash.isEmpty() ? computed : song.contentHash;
    // The extension is sniffed from file content, not taken from the stored file name.
    String extension = audioExtension(audio);
    String directory = "songs/" + hash + "/";
    Built built = new Built();
    ArrayList<PackModel.FileRef> refs = new ArrayList<>();
    String audioMeta = directory + "audio." + extension;
    // The library audio file is archived in place, not copied to the temporary folder.
    built.files.add(new Object[]{audioMeta, audio});
    refs.add(new PackModel.FileRef(audioMeta, computed, audio.length()));
    // Starts from the song's stored exchange metadata, so unknown fields survive a round trip.
    // Keys regenerated below are removed first, so stale values cannot survive when their
    // condition no longer holds.
    LinkedHashMap<String, Object> metadata =
        new LinkedHashMap<>(song.exchangeMeta == null
            ? new LinkedHashMap<>() : ExchangePatterns.map(song.exchangeMeta));
    for (String key : new String[]{"importSourceURL", "tempoKey", "estimate",
        "score", "sheet", "parentHash"}) metadata.remove(key);
    // parentHash is set when this song's project names a source project whose audio song exists.
    // It comes from that song's stored hash or, failing that, from hashing its file.
    ProjectLibrary.Project audioProject = music.requireProjects()
        .byContent("audio", song.id);
    if (audioProject != null && audioProject.sourceProjectID() != null) {
      ProjectLibrary.Project sourceProject = music.requireProjects()
          .project(audioProject.sourceProjectID());
      MusicStore.Song parent = sourceProject == null || sourceProject.audioID() == null
          ? null : music.song(sourceProject.audioID());
      if (parent != null) {
        // Fall back to hashing the parent's file when it has no stored hash.
        String parentHash = parent.contentHash;
        if (parentHash.isEmpty() && music.file(parent).isFile())
          parentHash = PackModel.Hash.sha256(music.file(parent));
        if (!parentHash.isEmpty()) metadata.put("parentHash", parentHash);
      }
    }
    // The fixed fields are written after the copied metadata and so always override it.
    metadata.put("schemaVersion", 1L);
    metadata.put("contentHash", hash);
    metadata.put("name", song.name);
    metadata.put("createdAtMs", song.added);
    // Duration is converted from milliseconds to seconds. Example: 125000 ms becomes 125.0.
    metadata.put("durationSec", song.duration / 1000.0);
    metadata.put("isFavorite", song.favorite);
    metadata.put("source", sourceLabel(song));
    if (!song.sourceUrl.isEmpty())
      metadata.put("importSourceURL", song.sourceUrl);
    LinkedHashMap<String, Object> audioInfo = new LinkedHashMap<>();
    audioInfo.put("file", "audio." + extension);
    audioInfo.put("sha256", computed);
    audioInfo.put("bytes", audio.length());
    audioInfo.put("format", extension);
    metadata.put("audio", audioInfo);
    // tempoKey is written when the user set a tempo or a tonic. The tempo falls back from user, to
    // analysis, to 100, and a negative tonic becomes 0. Example: userBpm 0, userTonic 4 and
    // analysis bpm 120 give quarterBpm 120 with tonic 4.
    if (song.userBpm > 0 || song.userTonic >= 0)
      metadata.put("tempoKey", tempo(song.userBpm > 0 ? song.userBpm
              : song.analysis != null && song.analysis.bpm > 0
              ? song.analysis.bpm : 100, Math.max(0, song.userTonic),
          song.userMinor, Math.max(0.0, song.userDownbeat)));
    // An estimate is exported only when the analysis reports stats for this audio, its tempo is at
    // least 30 and its tonic is known.
    if (song.analysis != null && song.analysis.stats(audio)
        && song.analysis.bpm >= 30 && song.analysis.tonic >= 0)
      metadata.put("estimate", tempo(song.analysis.bpm, song.analysis.tonic,
          song.analysis.minor, song.analysis.gridOriginSeconds));
    // A missing image file is treated as no image at all.
    File image = song.image.isEmpty() ? null
        : new File(music.directory, song.image);
    if (image != null && !image.isFile()) image = null;
    // The score section exists when there is score text or an image. The image is always archived
    // as "score-1.jpg" in the song folder.
    if (!song.score.isEmpty() || image != null) {
      LinkedHashMap<String, Object> scoreInfo = new LinkedHashMap<>();
      scoreInfo.put("text", song.score);
      ArrayList<String> scoreImages = new ArrayList<>();
      if (image != null) {
        String imageMeta = directory + "score-1.jpg";
        scoreImages.add("score-1.jpg");
        built.files.add(new Object[]{imageMeta, image});
        refs.add(new PackModel.FileRef(imageMeta,
            PackModel.Hash.sha256(image), image.length()));
      }
      scoreInfo.put("images", scoreImages);
      // prefersImage is also true when there is only an image and no text.
      scoreInfo.put("prefersImage",
          song.prefersImage || image != null && song.score.isEmpty());
      String displayChoice = SongScore.choice(song);
      // Only known display choices are exported; restoreSong() applies its own fallback when the
      // key is absent.
      if (Arrays.asList("original", "numbered", "staff", "degrees",
          "dualChords", "text").contains(displayChoice))
        scoreInfo.put("displayChoice", displayChoice);
      metadata.put("score", scoreInfo);
    }
    // Sheet metadata is looked up only for songs with an image, and packMeta may return null.
    Map<String, Object> sheet = image == null ? null
        : sheets.packMeta(SheetLibrary.songKey(song.id), 1);
    if (sheet != null) {
      // Drop the book when the jam item is exported as well.
      if (inJam) sheet.remove("book");
      metadata.put("sheet", sheet);
    }
    byte[] data = PackJson.write(metadata);
    File staged = new File(temporary, UUID.randomUUID() + ".json");
    try (FileOutputStream output = new FileOutputStream(staged)) {
      output.write(data);
    }
    String meta = directory + "song.json";
    built.files.add(new Object[]{meta, staged});
    refs.add(new PackModel.FileRef(meta, PackModel.Hash.sha256(data),
        data.length));
    // The item id is "songs/<hash>". That is the form export() and restore() use to detect
    // duplicates.
    built.item = new PackModel.Item("songs/" + hash, PackModel.Category.songs,
        song.name, clock(song.duration), hash, meta, refs,
        Collections.emptyList());
    // stampId is set only when the song had no stored hash; export() then saves this hash on the
    // song.
    if (song.contentHash.isEmpty()) { built.stampId = song.id;
      built.stampHash = hash; }
    return built;
  }

  private Built buildScore(ScoreFiles files, JSONObject score, boolean sheet,
                           String songHash, MusicStore.Song linked,
                           File temporary, boolean inJam)
      throws Exception {
    // backupPages() returning null means page images are missing, and the whole export fails with
    // a localised message.
    List<byte[]> loaded = files.backupPages(score);
    if (loaded == null) throw new IOException(t("原谱图片已丢失"));
    ArrayList<String> pageHashes = new ArrayList<>();
    ArrayList<Map<String, Object>> pageMetas = new ArrayList<>();
    ArrayList<byte[]> pageData = new ArrayList<>();
    for (int index = 0; index < loaded.size(); index++) {
      byte[] image = loaded.get(index);
      String hash = PackModel.Hash.sha256(image);
      pageHashes.add(hash);
      pageData.add(image);
      LinkedHashMap<String, Object> pageMeta = new LinkedHashMap<>();
      pageMeta.put("file", "page-" + (index + 1) + ".jpg");
      pageMeta.put("sha256", hash);
      pageMeta.put("bytes", (long) image.length);
      pageMeta.put("format", "jpg");
      pageMetas.add(pageMeta);
    }
    boolean imageOnly = score.optBoolean("imageOnly");
    String title = score.optString("title");
    // Sheet identity depends only on page hashes. Score identity also covers the text, plus the
    // title when image-only. localIdentities() uses the same formula, so the two sides agree.
    String hash = sheet
        ? PackModel.Hash.sheetHash(pageHashes)
        : PackModel.Hash.scoreHash(score.optString("text"),
            imageOnly ? title : "", pageHashes);
    PackModel.Category category = sheet ? PackModel.Category.sheets
        : PackModel.Category.scores;
    String directory = category.name() + "/" + hash + "/";
    // Stored exchange metadata is copied, and every key rebuilt below is removed first. A key
    // whose condition is now false is therefore left out.
    LinkedHashMap<String, Object> metadata =
        new LinkedHashMap<>(score.optJSONObject("exchangeMeta") == null
            ? new LinkedHashMap<>()
            : ExchangePatterns.map(score.getJSONObject("exchangeMeta")));
    for (String key : new String[]{"imageOnlyTitle", "initialText",
        "performance", "sourceMap", "sourceSongHash", "sourceImageDigest",
        "baselineIsLegacy", "isSourceCopy", "originalPDF", "aiComposition",
        "aiAudio", "playbackVersion", "aiRecognition", "sheet"}) metadata.remove(key);
    metadata.put("schemaVersion", 1L);
    metadata.put("title", title);
    metadata.put("text", score.optString("text"));
    metadata.put("imageOnly", imageOnly);
    if (imageOnly) metadata.put("imageOnlyTitle", title);
    if (!score.optString("initialText").isEmpty())
      metadata.put("initialText", score.optString("initialText"));
    if (!score.optString("performance").isEmpty())
      metadata.put("performance", score.optString("performance"));
    if (!score.optString("sourceMap").isEmpty())
      metadata.put("sourceMap", score.optString("sourceMap"));
    if (songHash != null) metadata.put("sourceSongHash", songHash);
    // The linked song's image digest is recorded when the image file exists.
    if (linked != null && !linked.image.isEmpty()
        && new File(music.directory, linked.image).isFile())
      metadata.put("sourceImageDigest", PackModel.Hash.sha256(
          new File(music.directory, linked.image)));
    for (String key : new String[]{"baselineIsLegacy", "isSourceCopy"})
      if (score.has(key)) metadata.put(key, score.getBoolean(key));
    if (score.has("sourceCopy"))
      metadata.put("isSourceCopy", score.optBoolean("sourceCopy"));
    if (!score.optString("aiComposition").isEmpty())
      metadata.put("aiComposition", score.optString("aiComposition"));
    String playbackVersion = score.optString("playbackVersion");
    // Only "local" and "ai" are exported, and "ai" becomes "local" when there is no aiComposition.
    // Example: "ai" with an empty composition exports "local".
    if (playbackVersion.equals("local") || playbackVersion.equals("ai"))
      metadata.put("playbackVersion", playbackVersion.equals("ai") && score.optString("aiComposition").isEmpty() ? "local" : playbackVersion);
    // The recognition map is converted to wire form; restoreScore() turns atMs back into "at".
    if (score.optJSONObject("aiRecognition") != null) {
      Map<String, Object> recognition = ExchangePatterns.map(score.getJSONObject("aiRecognition"));
      // The wire form stores the recognition time as atMs.
      if (recognition.containsKey("at")) {
        recognition.put("atMs", ExchangeWire.appleMillis(PackJson.dbl(recognition, "at", 0)));
        recognition.remove("at");
      }
      metadata.put("aiRecognition", recognition);
    }
    // Maps an attachment file name to its source file. Insertion order fixes the order of these
    // file references.
    LinkedHashMap<String, File> attachmentFiles = new LinkedHashMap<>();
    // The original PDF and the AI audio travel as extra attachments.
    byte[] sourcePDF = files.image(score, "original.pdf");
    // PDF bytes are staged in the temporary folder so the archive can stream them from a file.
    if (sourcePDF != null) {
      File saved = new File(temporary, UUID.randomUUID() + ".pdf");
      try (FileOutputStream output = new FileOutputStream(saved)) { output.write(sourcePDF); }
      attachmentFiles.put("original.pdf", saved);
      metadata.put("originalPDF", fileMeta("original.pdf", saved, "pdf"));
    }
    File aiAudio = files.aiAudio(score);
    // AI audio is archived from its library file. Its name is derived from aiComposition, which
    // restoreScore() later re-derives and requires to match.
    if (aiAudio != null && aiAudio.isFile()) {
      String fileName = ScoreAiFreePlay.audioName(score.optString("aiComposition"));
      attachmentFiles.put(fileName, aiAudio);
      metadata.put("aiAudio", fileMeta(fileName, aiAudio, "m4a"));
    }
    // Updated time defaults to now. Created time falls back from createdAtMs, to created, to
    // updated.
    long updated = score.optLong("updated", System.currentTimeMillis());
    metadata.put("createdAtMs", score.optLong("createdAtMs",
        score.optLong("created", updated)));
    metadata.put("updatedAtMs", updated);
    metadata.put("pages", pageMetas);
    int pages = pageData.size();
    // Sheet metadata is requested with at least one page, even for scores with no pages.
    Map<String, Object> sheetInfo = sheets.packMeta(
        SheetLibrary.scoreKey(score.optString("id")), Math.max(1, pages));
    if (sheetInfo != null) {
      if (inJam) sheetInfo.remove("book");
      metadata.put("sheet", sheetInfo);
    }
    byte[] metadataBytes = PackJson.write(metadata);
    File metadataFile = new File(temporary, UUID.randomUUID() + ".json");
    try (FileOutputStream output = new FileOutputStream(metadataFile)) {
      output.write(metadataBytes);
    }
    Built built = new Built();
    ArrayList<PackModel.FileRef> refs = new ArrayList<>();
    // Pages are archived as page-1.jpg, page-2.jpg and so on, matching the "file" names in the
    // page metadata.
    for (int index = 0; index < pages; index++) {
      String meta = directory + "page-" + (index + 1) + ".jpg";
      File staged = new File(temporary, UUID.randomUUID() + ".jpg");
      try (FileOutputStream output = new FileOutputStream(staged)) {
        output.write(pageData.get(index));
      }
      built.files.add(new Object[]{meta, staged});
      refs.add(new PackModel.FileRef(meta, pageHashes.get(index),
          pageData.get(index).length));
    }
    // Attachments are hashed from their files here, separately from the digests in fileMeta().
    for (Map.Entry<String, File> attachment : attachmentFiles.entrySet()) {
      String meta = directory + attachment.getKey();
      built.files.add(new Object[]{meta, attachment.getValue()});
      refs.add(new PackModel.FileRef(meta,
          PackModel.Hash.sha256(attachment.getValue()), attachment.getValue().length()));
    }
    // score.json is the item's meta file and is added last.
    String scoreMeta = directory + "score.json";
    built.files.add(new Object[]{scoreMeta, metadataFile});
    refs.add(new PackModel.FileRef(scoreMeta,
        PackModel.Hash.sha256(metadataBytes), metadataBytes.length));
    // Sheets show a page-count preview. Scores with a linked song link to "songs/<songHash>".
    built.item = new PackModel.Item(category.name() + "/" + hash, category,
        title.isEmpty() ? t("未命名") : title,
        sheet ? L10n.t("{0} 页").replace("{0}", String.valueOf(pages)) : null,
        hash, scoreMeta, refs,
        songHash == null ? Collections.emptyList()
            : List.of("songs/" + songHash));
    return built;
  }

  /**
   * Creates the attachment record that attachment() checks against the manifest file reference on
   * restore.
   */
  private static Map<String, Object> fileMeta(String file, File source,
      String format) throws Exception {
    return new LinkedHashMap<>(Map.of("file", file, "sha256",
        PackModel.Hash.sha256(source), "bytes", source.length(),
        "format", format));
  }

  /**
   * Loads one attachment only if the payload's record names a plain file that is listed in the
   * item's manifest with the same digest and length. The archived bytes must then match again.
   */
  private static byte[] attachment(PackModel.Item item,
      PackZip.Reader archive, Map<String, Object> meta) throws Exception {
    String file = PackJson.str(meta, "file", "");
    // Rejects names with slashes or special components, so the path stays inside the item's
    // folder.
    if (!file.matches("[A-Za-z0-9._-]+") || file.equals(".") || file.equals(".."))
      throw new IOException("Unsafe attachment");
    String path = dir(item.meta) + "/" + file;
    PackModel.FileRef expected = null;
    for (PackModel.FileRef ref : item.files) if (ref.path.equals(path)) expected = ref;
    if (expected == null || !expected.sha256.equals(PackJson.str(meta, "sha256"))
        || expected.bytes != PackJson.num(meta, "bytes", -1))
      throw new IOException("Attachment manifest mismatch");
    // The read limit is one more than the expected size. The result must then match the manifest
    // length and SHA-256 exactly.
    byte[] data = archive.data(path, (int) Math.min(Integer.MAX_VALUE, expected.bytes + 1));
    if (data.length != expected.bytes || !PackModel.Hash.sha256(data).equals(expected.sha256))
      throw new IOException("Attachment content mismatch");
    return data;
  }

  /**
   * Playlist identity combines a key built from kind and name with a hash over kind, name and
   * members. The item id and folder use the key, so same-named lists of one kind share an item id.
   * createdAtMs is stored but not hashed.
   */
  private Built buildPlaylist(String listKind, String name,
                              List<String> hashes, List<String> links,
                              long createdAtMs, File temporary)
      throws Exception {
    String key = PackModel.Hash.playlistKey(listKind, name);
    String hash = PackModel.Hash.playlistHash(listKind, name, hashes);
    LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
    payload.put("schemaVersion", 1L);
    payload.put("kind", listKind);
    payload.put("name", name);
    // Members are content hashes, not local ids; restorePlaylist() maps them back through the
    // restored id maps.
    payload.put("members", new ArrayList<>(hashes));
    payload.put("createdAtMs", createdAtMs);
    byte[] data = PackJson.write(payload);
    File staged = new File(temporary, UUID.randomUUID() + ".json");
    try (FileOutputStream output = new FileOutputStream(staged)) {
      output.write(data);
    }
    String meta = "playlists/" + key + "/playlist.json";
    Built built = new Built();
    built.files.add(new Object[]{meta, staged});
    built.item = new PackModel.Item("playlists/" + key,
        PackModel.Category.playlists, name,
        L10n.t(listKind.equals("song") ? "{0} 首" : "{0} 份简谱")
            .replace("{0}", String.valueOf(hashes.size())), hash, meta,
        List.of(new PackModel.FileRef(meta,
            PackModel.Hash.sha256(data), data.length)), links);
    return built;
  }

  /** Appearance and theory-audition preferences; also the local side of the
   *  settings comparison during inspection. */
  Map<String, Object> settingsMeta() {
    // The same map also serves as the local side of the settings comparison in statuses().
    SharedPreferences sharedPreferences = AppSettings.prefs(context);
    LinkedHashMap<String, Object> meta = new LinkedHashMap<>();
    meta.put("styleTheme", StyleThemes.storedId(context));
    meta.put("schemaVersion", 1L);
    meta.put("appearance", sharedPreferences.getString("appearance", "system"));
    meta.put("themeId", sharedPreferences.getString("tint", "orange"));
    // Indexes PRESETS by the stored instrument number.
    meta.put("theoryPresetId",
        PRESETS[TheoryAudition.instrument(context)]);
    // Any spread above zero counts as arpeggio.
    meta.put("chordStyle",
        TheoryAudition.spread(context) > 0 ? "arpeggio" : "block");
    return meta;
  }

  /**
   * The order is part of the stored format: applySettings() writes indexOf(preset) as the
   * instrument number.
   */
  private static final String[] PRESETS =
      {"piano", "classicalGuitar", "ukulele", "harp"};

  /**
   * Uses a fixed staging name, which works because settings produce at most one item per export.
   */
  private Built buildSettings(File temporary) throws Exception {
    byte[] data = PackJson.write(settingsMeta());
    File staged = new File(temporary, "settings.json");
    try (FileOutputStream output = new FileOutputStream(staged)) {
      output.write(data);
    }
    // The item hash and the file digest are the same value.
    String hash = PackModel.Hash.sha256(data);
    Built built = new Built();
    built.files.add(new Object[]{"settings/settings.json", staged});
    built.item = new PackModel.Item("settings/main",
        PackModel.Category.settings, t("外观与乐理偏好"), null, hash,
        "settings/settings.json",
        List.of(new PackModel.FileRef("settings/settings.json", hash,
            data.length)), Collections.emptyList());
    return built;
  }

  /* ------------------------------------------------------------- inspect */

  Inspection inspect(File file, AtomicBoolean cancel) throws Exception {
    // Manifest read failures are split in two: not a pack, or a damaged pack. A zip-level failure
    // is reported as not a pack.
    try (PackZip.Reader archive = new PackZip.Reader(file)) {
      PackModel.Manifest manifest;
      try {
        manifest = PackModel.Manifest.read(archive);
        manifest.validatePaths();
      } catch (PackModel.Manifest.NotAPackage exception) {
        throw new BackupException(t("这不是练琴搭子的备份文件。"));
      } catch (IOException exception) {
        throw new BackupException(t("备份文件已损坏，无法读取。"));
      }
      // Only items whose category and version appear in SUPPORTED are shown.
      List<PackModel.Item> visible = manifest.readableItems(SUPPORTED);
      Local identities = localIdentities(cancel);
      Inspection inspection = new Inspection();
      inspection.manifest = manifest;
      inspection.items = visible;
      inspection.skippedUnsupported = manifest.items.size() - visible.size();
      // Playlist and settings statuses need their payloads. Reads are limited to 1 MiB, and a read
      // failure yields null, which statuses() reports as NEW.
      inspection.status = statuses(visible, identities,
          item -> { try { return archive.data(item.meta, 1 << 20); }
            catch (IOException exception) { return null; } });
      return inspection;
    } catch (PackZip.ZipException exception) {
      throw new BackupException(t("这不是练琴搭子的备份文件。"));
    }
  }

  /**
   * Local content indexed by hash. Each map goes from hash to local id. Playlist maps go from a
   * name-based key to member hashes. settings is the current settingsMeta().
   */
  static final class Local {
    final HashMap<String, String> songByHash = new HashMap<>();
    final HashMap<String, String> scoreByHash = new HashMap<>();
    final HashMap<String, String> sheetByHash = new HashMap<>();
    final HashMap<String, String> phraseByHash = new HashMap<>();
    final HashMap<String, Set<String>> songLists = new HashMap<>();
    final HashMap<String, Set<String>> scoreLists = new HashMap<>();
    Map<String, Object> settings = new LinkedHashMap<>();
  }

  /**
   * Hashes every local song, score, sheet and phrase. As a side effect it stores a content hash on
   * songs that lacked one. Built-in songs are skipped.
   */
  Local localIdentities(AtomicBoolean cancel) throws Exception {
    Local identities = new Local();
    HashMap<String, String> songHashById = new HashMap<>();
    for (MusicStore.Song song : music.songs()) {
      if (song.builtin || !song.phrase.isEmpty()) continue;
      checkCancel(cancel);
      String hash = song.contentHash;
      // Compute and store a missing content hash.
      if (hash.isEmpty() && music.file(song).isFile()) {
        hash = PackModel.Hash.sha256(music.file(song));
        music.setContentHash(song, hash);
      }
      if (!hash.isEmpty()) {
        // putIfAbsent keeps the first local id when two songs share audio content.
        identities.songByHash.putIfAbsent(hash, song.id);
        songHashById.put(song.id, hash);
      }
    }
    ScoreFiles files = scores();
    HashMap<String, String> scoreHashById = new HashMap<>();
    for (JSONObject score : files.list()) {
      checkCancel(cancel);
      ArrayList<String> pageHashes = new ArrayList<>();
      List<byte[]> pages = files.backupPages(score);
      // Scores whose page images are missing are left out and so cannot match pack items.
      if (pages == null) continue;
      for (byte[] image : pages) pageHashes.add(PackModel.Hash.sha256(image));
      if (ScoreFiles.isSheetImport(score)) {
        identities.sheetByHash.putIfAbsent(
            PackModel.Hash.sheetHash(pageHashes), score.optString("id"));
      } else {
        String hash = PackModel.Hash.scoreHash(score.optString("text"),
            score.optBoolean("imageOnly") ? score.optString("title") : "",
            pageHashes);
        identities.scoreByHash.putIfAbsent(hash, score.optString("id"));
        scoreHashById.put(score.optString("id"), hash);
      }
    }
    // Playlist members without a known hash are dropped. Lists are keyed by playlistKey, matching
    // the item naming on export.
    for (MusicStore.Playlist playlist : music.playlists()) {
      HashSet<String> hashes = new HashSet<>();
      for (String id : playlist.ids)
        if (songHashById.containsKey(id)) hashes.add(songHashById.get(id));
      identities.songLists.put(
          PackModel.Hash.playlistKey("song", playlist.name), hashes);
    }
    JSONArray scorePlaylists = files.collections().getJSONArray("playlists");
    for (int index = 0; index < scorePlaylists.length(); index++) {
      JSONObject playlist = scorePlaylists.getJSONObject(index);
      HashSet<String> hashes = new HashSet<>();
      JSONArray links = playlist.optJSONArray("scores");
      if (links != null) for (int linkIndex = 0;
          linkIndex < links.length(); linkIndex++) {
        String hash = scoreHashById.get(links.optString(linkIndex));
        if (hash != null) hashes.add(hash);
      }
      identities.scoreLists.put(PackModel.Hash.playlistKey("score",
          playlist.optString("title")), hashes);
    }
    // Phrases are hashed through the same wire conversion as export. Here a later phrase with the
    // same hash replaces the earlier id.
    for (MusicStore.Song phrase : music.phraseSongs()) {
      if (phrase.builtin) continue;
      checkCancel(cancel);
      identities.phraseByHash.put(ExchangeWire.phraseHash(ExchangePatterns.toWire(phrase.id,
          music.readPhrase(phrase).put("name", phrase.name))), phrase.id);
    }
    identities.settings = settingsMeta();
    return identities;
  }

  /** Compares each pack item with what already exists on this device. */
  static Map<String, Status> statuses(List<PackModel.Item> items,
      Local identities, MetaReader metaReader) {
    HashMap<String, Status> status = new HashMap<>();
    for (PackModel.Item item : items) {
      switch (item.category) {
        case songs -> status.put(item.id,
            identities.songByHash.containsKey(item.hash)
                ? Status.SAME : Status.NEW);
        case scores -> status.put(item.id,
            identities.scoreByHash.containsKey(item.hash)
                ? Status.CHANGED : Status.NEW);
        case sheets -> status.put(item.id,
            identities.sheetByHash.containsKey(item.hash)
                ? Status.CHANGED : Status.NEW);
        case phrases -> status.put(item.id,
            identities.phraseByHash.containsKey(item.hash)
                ? Status.SAME : Status.NEW);
        case jam -> status.put(item.id, Status.CHANGED);
        case playlists -> {
          Map<String, Object> meta = metaMap(metaReader.read(item));
          // Unreadable or unparsable payloads count as NEW; the continue moves on to the next
          // item.
          if (meta == null) { status.put(item.id, Status.NEW); continue; }
          String kind = PackJson.str(meta, "kind", "song");
          String name = PackJson.str(meta, "name", "");
          // Playlists are matched by kind and name. All pack members present locally means SAME.
          // Example: local {a,b,c} against pack [a,b] is SAME; against [a,d] it is CHANGED.
          Set<String> locals = (kind.equals("song") ? identities.songLists
              : identities.scoreLists).get(
              PackModel.Hash.playlistKey(kind, name));
          List<Object> members = PackJson.list(meta.get("members"));
          status.put(item.id, locals == null ? Status.NEW
              : members != null && locals.containsAll(members)
              ? Status.SAME : Status.CHANGED);
        }
        case settings -> {
          Map<String, Object> payload = metaMap(metaReader.read(item));
          if (payload == null) { status.put(item.id, Status.NEW); continue; }
          // Only five keys are compared. A key missing from the pack never makes the result
          // CHANGED.
          boolean same = true;
          for (String key : new String[]{"appearance", "themeId",
              "theoryPresetId", "chordStyle", "styleTheme"})
            if (payload.get(key) != null
                && !payload.get(key).equals(identities.settings.get(key))) same = false;
          status.put(item.id, same ? Status.SAME : Status.CHANGED);
        }
      }
    }
    return status;
  }

  /**
   * Returns the raw meta bytes of an item, or null when they cannot be read.
   */
  interface MetaReader { byte[] read(PackModel.Item item); }

  /**
   * Null input and parse failures both give null, so callers need only a null check.
   */
  private static Map<String, Object> metaMap(byte[] data) {
    if (data == null) return null;
    try { return PackJson.map(PackJson.parse(data)); }
    catch (PackJson.ParseException exception) { return null; }
  }

  /* ------------------------------------------------------------- restore */

  static final class Report {
    /**
     * added and skipped count items. failures holds name/message pairs. unlinked lists names of
     * items whose links could not all be resolved.
     */
    int added, skipped;
    final ArrayList<String[]> failures = new ArrayList<>();
    final ArrayList<String> unlinked = new ArrayList<>();
  }

  /**
   * Restores the selected items one by one, so a failing item does not stop the rest. Each item is
   * checked against its manifest entry before any write. Local ids are then recorded by hash, so
   * later items can link to them.
   */
  Report restore(File file, List<PackModel.Item> selected, Progress progress,
                 AtomicBoolean cancel) throws Exception {
    Report report = new Report();
    File temporary = new File(context.getCacheDir(),
        "pack-restore-" + UUID.randomUUID());
    temporary.mkdirs();
    long attachments = 0;
    for (PackModel.Item item : selected) attachments += item.bytes;
    try (PackZip.Reader archive = new PackZip.Reader(file)) {
      // Space is checked in the cache folder, where files are staged, using the same rule as
      // export.
      requireSpace(context, attachments * 2 + 50_000_000L, temporary);
      Local identities = localIdentities(cancel);
      // Local ids keyed by content hash; restored items are added as they land.
      HashMap<String, String> songIdsByHash = new HashMap<>(identities.songByHash);
      HashMap<String, String> scoreIdsByHash = new HashMap<>(identities.scoreByHash);
      HashMap<String, String> phraseIdsByHash = new HashMap<>(identities.phraseByHash);
      // Scores and sheets share one map, because both restore branches and the jam graph use score
      // ids.
      scoreIdsByHash.putAll(identities.sheetByHash);
      // Built-in phrases are also known by their wire uuid.
      for (MusicStore.Song builtin : music.phraseSongs())
        if (builtin.builtin) phraseIdsByHash.put(ExchangeWire.uuid(builtin.id), builtin.id);
      // Project ids that existed before this restore, passed to restoreExchange.
      ProjectStore store = music.requireProjects();
      HashSet<String> previousProjects = new HashSet<>();
      for (ProjectLibrary.Project project : store.projectsForContent(null, "all", ""))
        previousProjects.add(project.id());
      // Reads the graph of the jam items ahead of time. sheetMeta() and isProjection() need it
      // while earlier categories restore. Failures here are ignored, and the last valid jam graph
      // wins.
      Map<String, Object> graph = null;
      for (PackModel.Item item : selected)
        if (item.category == PackModel.Category.jam) {
          try {
            validateItem(item, archive);
            Map<String, Object> candidate = metaMap(archive.data(item.meta, 64 * 1024 * 1024));
            ExchangeWire.validateGraph(candidate);
            graph = candidate;
          }
          catch (Exception ignored) { /* reported when the jam item itself is restored */ }
        }
      // All sheet hashes, local plus selected. isProjection() uses them to compare score lists
      // with their sheet members removed.
      HashSet<String> sheetHashes = new HashSet<>(identities.sheetByHash.keySet());
      for (PackModel.Item item : selected) if (item.category == PackModel.Category.sheets) sheetHashes.add(item.hash);
      // Items whose hash appears in either retired set are skipped and counted as skipped.
      HashSet<String> retired = new HashSet<>(store.exchangeRetiredHashes(graph));
      retired.addAll(music.retiredPhraseHashes());
      // Dependency order. Songs come before scores so sources can link. Members come before
      // playlists. Jam comes last so its graph maps onto restored ids.
      PackModel.Category[] order = new PackModel.Category[]{
          PackModel.Category.songs, PackModel.Category.scores,
          PackModel.Category.sheets, PackModel.Category.phrases,
          PackModel.Category.playlists,
          PackModel.Category.settings, PackModel.Category.jam};
      ArrayList<PackModel.Item> ordered = new ArrayList<>();
      for (PackModel.Category category : order)
        for (PackModel.Item item : selected)
          if (item.category == category) ordered.add(item);
      double done = 0;
      for (PackModel.Item item : ordered) {
        checkCancel(cancel);
        try {
          if (retired.contains(item.hash)) { report.skipped++; continue; }
          // Every file digest, the payload version and the content identity are checked before
          // anything is written.
          validateItem(item, archive);
          switch (item.category) {
            case songs -> {
              if (songIdsByHash.containsKey(item.hash)) {
                // Song already present: only apply its sheet metadata.
                Map<String, Object> payload = metaMap(archive.data(item.meta,
                    4 * 1024 * 1024));
                // An existing song only receives the pack's sheet metadata and is counted as
                // skipped.
                if (sheetMeta(payload, item.hash, graph) != null)
                  sheets.applyPackMeta(
                      sheetMeta(payload, item.hash, graph),
                      SheetLibrary.songKey(songIdsByHash.get(item.hash)));
                report.skipped++;
              }
              else {
                String localId = restoreSong(item, archive, temporary, graph);
                songIdsByHash.put(item.hash, localId);
                // Newly restored content is marked as staged in the project store.
                store.markExchangeStaged("audio", localId);
                report.added++;
              }
            }
            case scores, sheets -> {
              // A score or sheet that already exists keeps its content; only sheet metadata is
              // merged.
              if (scoreIdsByHash.containsKey(item.hash)) {
                mergeScoreMeta(item, archive,
                    scoreIdsByHash.get(item.hash), graph);
                report.skipped++;
              }
              else {
                // Returns the new local id and whether the source song could not be linked.
                Object[] result = restoreScore(item, archive,
                    item.category == PackModel.Category.sheets, songIdsByHash, graph);
                store.markExchangeStaged("score", (String) result[0]);
                scoreIdsByHash.put(item.hash, (String) result[0]);
                if (item.category == PackModel.Category.sheets)
                  identities.sheetByHash.put(item.hash, (String) result[0]);
                report.added++;
                if ((Boolean) result[1]) report.unlinked.add(item.name);
              }
            }
            case phrases -> {
              if (phraseIdsByHash.containsKey(item.hash)) report.skipped++;
              else {
                Map<String, Object> wire = metaMap(archive.data(item.meta, 4 * 1024 * 1024));
                // The phrase hash is recomputed from the payload and must equal the manifest hash
                // before the phrase is stored.
                if (!ExchangeWire.phraseHash(wire).equals(item.hash))
                  throw new IOException("Phrase content hash mismatch");
                String localId = music.restorePortablePhrase(ExchangePatterns.toTake(ExchangePatterns.json(wire)), item.hash);
                phraseIdsByHash.put(item.hash, localId); report.added++;
              }
            }
            case jam -> {
              // The graph is validated again here, so a bad jam item is reported as its own
              // failure.
              Map<String, Object> jamGraph = metaMap(archive.data(item.meta, 64 * 1024 * 1024));
              ExchangeWire.validateGraph(jamGraph);
              checkCancel(cancel);
              // Images and patterns are staged, and tags remapped, in the graph map itself before
              // restoreExchange reads it.
              stageJamImages(jamGraph);
              remapTags(jamGraph);
              report.unlinked.addAll(store.restoreExchange(jamGraph, songIdsByHash, scoreIdsByHash, phraseIdsByHash, previousProjects, L10n.t("备份")));
              report.added++;
            }
            case settings -> {
              applySettings(PackJson.map(PackJson.parse(
                  archive.data(item.meta, 1 << 20))));
              report.added++;
            }
            case playlists -> {
              // A playlist equal to a same-named jam collection is skipped when a graph exists.
              if (graph != null && isProjection(metaMap(archive.data(
                  item.meta, 4 * 1024 * 1024)), graph, sheetHashes)) report.skipped++;
              else {
                int missing = restorePlaylist(item, archive, songIdsByHash, scoreIdsByHash);
                report.added++;
                if (missing > 0) report.unlinked.add(item.name);
              }
            }
          }
        } catch (BackupException exception) {
          // A BackupException rethrows only when cancellation caused it. Other failures are
          // recorded against the item, and the loop continues.
          if (cancel != null && cancel.get()) throw exception;
          report.failures.add(new String[]{item.name, exception.getMessage()});
        } catch (Exception exception) {
          report.failures.add(new String[]{item.name,
              String.valueOf(exception.getMessage())});
        }
        done++;
        // Progress counts processed items, whether each succeeded, failed or was skipped.
        progress.update(done / Math.max(1, ordered.size()));
      }
    } finally {
      // Runs even after a failure. The temporary folder is removed and the sheet library rebuilt
      // from whatever was applied.
      deleteTree(temporary);
      sheets.rebuild();
    }
    return report;
  }

  /**
   * Turns embedded graph data into local files before the graph is restored. The graph map is
   * edited in place, and the staged file names are written back into it.
   */
  private void stageJamImages(Map<String, Object> graph) throws Exception {
    ArrayList<Map<String, Object>> sessions = new ArrayList<>();
    for (Object raw : PackJson.list(graph.get("projects"))) {
      // Sessions come from project jam entries and from pocket band files.
      Map<String, Object> session = PackJson.map((PackJson.map(raw)).get("jam"));
      if (session != null) sessions.add(session);
    }
    List<Object> pocketFiles = PackJson.list(graph.get("pocketBandFiles"));
    if (pocketFiles != null) for (Object raw : pocketFiles)
      sessions.add(PackJson.map(PackJson.map(raw).get("session")));
    JamPatternLibrary patterns = new JamPatternLibrary(context);
    for (Map<String, Object> session : sessions) {
      List<Object> recorded = PackJson.list(session.get("recordedPhrases"));
      if (recorded != null) for (Object raw : recorded) {
        Map<String, Object> wire = PackJson.map(raw);
        String id = ExchangeWire.uuid(PackJson.str(wire, "id"));
        File retained = new File(new File(context.getFilesDir(),
            "jam-patterns"), id + ".json");
        // Phrases whose pattern file already exists are left as they are.
        if (retained.exists()) continue;
        patterns.saveEmbedded(id, PackJson.str(wire, "title", t("乐句")),
            CircleAudio.Take.read(ExchangePatterns.toTake(
                ExchangePatterns.json(wire))), false);
      }
      Map<String, Object> draft = PackJson.map(session.get("scoreDraft"));
      if (draft == null) continue;
      // Never trust a local file name carried in the pack.
      draft.remove("androidImageFile");
      // Only drafts that carry an embedded image are staged.
      if (PackJson.str(draft, "image") == null) continue;
      String encoded = PackJson.str(draft, "image");
      // The encoded length is checked before decoding, so oversized strings are rejected without
      // being decoded.
      if (encoded.length() > 36700160) throw new IOException("Jam original image too large");
      byte[] image;
      try { image = Base64.getDecoder().decode(encoded); }
      catch (IllegalArgumentException exception) { throw new IOException("Invalid Jam original image", exception); }
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // Decoding only the bounds checks that the bytes form an image without allocating pixels. A
      // width or height below 1 is rejected.
      BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
      if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Invalid Jam original image");
      File directory = new File(context.getFilesDir(), "jam-draft");
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot stage Jam original image");
      // A fresh random file name is used, and its name is recorded in the draft for the local
      // restore.
      String local = "exchange-" + UUID.randomUUID() + ".jpg";
      ScoreFiles.write(new File(directory, local), image);
      draft.put("androidImageFile", local);
    }
  }

  /**
   * Returns the payload's sheet section. When the graph has a collection named after the sheet's
   * book, and a project in it links to this hash, it returns a copy without the book. Otherwise
   * the section is returned unchanged. A null graph or a missing book returns it as is.
   */
  private static Map<String, Object> sheetMeta(Map<String, Object> meta,
      String scoreHash, Map<String, Object> graph) {
    Map<String, Object> sheet = sub(meta, "sheet");
    if (sheet == null || graph == null || PackJson.str(sheet, "book") == null)
      return sheet;
    String bookName = PackJson.str(sheet, "book");
    Map<String, String> audioPairs = ExchangeWire.hashPairs(graph.get("audioHashes"));
    Map<String, String> scorePairs = ExchangeWire.hashPairs(graph.get("scoreHashes"));
    HashMap<String, Map<String, Object>> projects = new HashMap<>();
    for (Object raw : PackJson.list(graph.get("projects"))) { Map<String, Object> project = PackJson.map(raw); projects.put(ExchangeWire.uuid(PackJson.str(project, "id")), project); }
    for (Object raw : PackJson.list(graph.get("collections"))) {
      Map<String, Object> collection = PackJson.map(raw);
      if (!bookName.equals(PackJson.str(collection, "name"))) continue;
      for (Object id : PackJson.list(collection.get("projectIDs"))) {
        Map<String, Object> project = projects.get(ExchangeWire.uuid((String) id));
        for (String kind : new String[]{"audio", "score"}) {
          String direct = PackJson.str(project, kind + "ID");
          // Checks the project's audio and score links against the graph's hash tables; the first
          // match decides.
          if (direct != null && scoreHash.equals((kind.equals("audio") ? audioPairs : scorePairs).get(ExchangeWire.uuid(direct)))) {
            Map<String, Object> scoped = ExchangeWire.copy(sheet); scoped.remove("book"); return scoped;
          }
        }
      }
    }
    return sheet;
  }

  /**
   * Creates a local tag for each named pack tag and maps its wire id to the local id. Project
   * tagIDs are then rewritten, and ids without a mapping are dropped.
   */
  private void remapTags(Map<String, Object> graph) {
    HashMap<String, String> mapping = new HashMap<>();
    List<Object> source = PackJson.list(graph.get("tags"));
    if (source != null) for (Object raw : source) {
      Map<String, Object> tag = PackJson.map(raw);
      if (tag == null) continue; String name = PackJson.str(tag, "name");
      String id = PackJson.str(tag, "id"); if (name == null || id == null) continue;
      SheetLibrary.Tag local = sheets.createTag(name);
      if (local != null) mapping.put(ExchangeWire.uuid(id), local.id);
    }
    for (Object raw : PackJson.list(graph.get("projects"))) {
      Map<String, Object> project = PackJson.map(raw); List<Object> tags = PackJson.list(project.get("tagIDs")); if (tags == null) continue;
      ArrayList<Object> rewritten = new ArrayList<>();
      for (Object id : tags) { String tagId = mapping.get(ExchangeWire.uuid((String) id)); if (tagId != null) rewritten.add(tagId); }
      project.put("tagIDs", rewritten);
    }
  }

  /**
   * For each file reference, the size must be between 0 and 536,870,912 bytes and the entry must
   * exist. Its streamed length and SHA-256 must match, and reading stops as soon as the data runs
   * past the declared length.
   */
  private static void validateItem(PackModel.Item item, PackZip.Reader archive) throws Exception {
    for (PackModel.FileRef file : item.files) {
      if (file.bytes < 0 || file.bytes > 536870912L) throw new IOException("Invalid attachment size");
      if (archive.entry(file.path) == null) throw new IOException("Missing attachment");
      MessageDigest digest = PackModel.Hash.digest(); long[] total = new long[1];
      archive.read(file.path, (data, count) -> {
        if ((total[0] += count) > file.bytes) throw new IOException("Attachment length mismatch");
        digest.update(data, 0, count);
      });
      if (total[0] != file.bytes || !PackModel.Hash.hex(digest.digest()).equals(file.sha256)) throw new IOException("Attachment hash/length mismatch");
    }
    // Payload size limits: 64 MiB for the jam graph, 4 MiB for others.
    Map<String, Object> payload = metaMap(archive.data(item.meta, item.category == PackModel.Category.jam ? 64 * 1024 * 1024 : 4 * 1024 * 1024));
    // Phrase and jam payloads must pass the version check at 2, other categories at 1.
    if (payload == null || !ExchangeWire.version(payload, item.category == PackModel.Category.phrases || item.category == PackModel.Category.jam ? 2 : 1)) throw new IOException("Unsupported payload version");
    // Score and sheet identity is recomputed from the payload. Song identity comes from its
    // contentHash field.
    if ((item.category == PackModel.Category.scores || item.category == PackModel.Category.sheets)
        && !PackModel.Hash.verifiedContentHash(item, payload).equals(item.hash))
      throw new IOException("Score content hash mismatch");
    if (item.category == PackModel.Category.songs && !item.hash.equals(PackJson.str(payload, "contentHash"))) throw new IOException("Song identity mismatch");
  }

  private void mergeScoreMeta(PackModel.Item item, PackZip.Reader archive,
                              String localId, Map<String, Object> graph)
      throws Exception {
    // Merges sheet metadata from the pack into an existing local score; the score content is not
    // touched.
    Map<String, Object> payload = metaMap(archive.data(item.meta, 4 * 1024 * 1024));
    Map<String, Object> sheet = sheetMeta(payload, item.hash, graph);
    if (sheet != null) sheets.applyPackMeta(sheet, SheetLibrary.scoreKey(localId));
  }

  /** True when the playlist equals a same-named collection in the jam graph,
   *  which the graph restore recreates anyway. */
  private static boolean isProjection(Map<String, Object> meta,
      Map<String, Object> graph, Set<String> sheetHashes) {
    if (meta == null) return false;
    String kind = PackJson.str(meta, "kind", "song"), name = PackJson.str(meta, "name", "");
    Map<String, String> pairs = ExchangeWire.hashPairs(graph.get(kind.equals("song") ? "audioHashes" : "scoreHashes"));
    HashMap<String, Map<String, Object>> projects = new HashMap<>();
    for (Object raw : PackJson.list(graph.get("projects"))) { Map<String, Object> p = PackJson.map(raw); projects.put(ExchangeWire.uuid(PackJson.str(p, "id")), p); }
    for (Object raw : PackJson.list(graph.get("collections"))) {
      Map<String, Object> collection = PackJson.map(raw); if (!name.equals(PackJson.str(collection, "name"))) continue;
      ArrayList<String> members = new ArrayList<>();
      for (Object id : PackJson.list(collection.get("projectIDs"))) {
        Map<String, Object> project = projects.get(ExchangeWire.uuid((String) id));
        String sourceID = PackJson.str(project, kind.equals("song") ? "audioID" : "scoreID");
        if (sourceID == null) continue; String hash = pairs.get(ExchangeWire.uuid(sourceID));
        if (hash != null) members.add(hash);
      }
      if (members.equals(PackJson.list(meta.get("members")))) return true;
      if (!kind.equals("song")) { members.removeIf(sheetHashes::contains); if (members.equals(PackJson.list(meta.get("members")))) return true; }
    }
    return false;
  }

  /**
   * Folder part of a path. Example: "songs/abc/song.json" gives "songs/abc"; a path without a
   * slash gives "".
   */
  private static String dir(String meta) {
    int index = meta.lastIndexOf('/');
    return index < 0 ? "" : meta.substring(0, index);
  }

  private static Map<String, Object> sub(Map<String, Object> meta, String key) {
    return PackJson.map(meta.get(key));
  }

  /**
   * Restores a new song from its pack item and returns its local id. The audio is extracted and
   * re-hashed, the first score image extracted, and the song created with its stored fields. Any
   * failure deletes both extracted files.
   */
  private String restoreSong(PackModel.Item item, PackZip.Reader archive,
                             File temporary, Map<String, Object> graph)
      throws Exception {
    Map<String, Object> meta = PackJson.map(
        PackJson.parse(archive.data(item.meta, 4 * 1024 * 1024)));
    if (meta == null) throw new BackupException(t("备份文件已损坏，无法读取。"));
    // Song identity is checked again against the payload's contentHash.
    if (!item.hash.equals(PackJson.str(meta, "contentHash")))
      throw new IOException("Song identity mismatch");
    String directory = dir(item.meta);
    Map<String, Object> audio = sub(meta, "audio");
    if (audio == null || PackJson.str(audio, "file") == null)
      throw new BackupException(t("备份文件已损坏，无法读取。"));
    String audioPath = directory + "/" + PackJson.str(audio, "file");
    PackModel.FileRef audioRef = null;
    for (PackModel.FileRef ref : item.files)
      if (ref.path.equals(audioPath)) audioRef = ref;
    if (audioRef == null) throw new BackupException(t("备份文件已损坏，无法读取。"));
    // Random names in the music folder; adoptRestored takes these files over.
    File audioTarget = new File(music.directory, UUID.randomUUID() + ".audio");
    File imageTarget = null;
    try {
      archive.extract(audioPath, audioTarget);
      // The extracted audio must match its manifest digest before the song is created.
      if (!PackModel.Hash.sha256(audioTarget).equals(audioRef.sha256))
        throw new BackupException(t("备份文件已损坏，无法读取。"));
      Map<String, Object> score = sub(meta, "score");
      // Only the first image name is restored. It must be a plain name listed in the item's
      // manifest.
      if (score != null && PackJson.list(score.get("images")) != null
          && !PackJson.list(score.get("images")).isEmpty()
          && PackJson.list(score.get("images")).get(0) instanceof String name) {
        if (!name.matches("[A-Za-z0-9._-]+")) throw new IOException("Unsafe original image");
        String path = directory + "/" + name;
        boolean known = false;
        for (PackModel.FileRef file : item.files) if (file.path.equals(path)) known = true;
        if (!known) throw new IOException("Original image missing from manifest");
        imageTarget = new File(music.directory, UUID.randomUUID() + ".jpg");
        archive.extract(path, imageTarget);
      }
      // Hash of the extracted audio, recorded with the restored analysis.
      String stamp = audioRef.sha256;
      String label = PackJson.str(meta, "source", "导入");
      // Recordings are recognised by two labels, and the three default labels become empty so
      // sourceLabel() regenerates them on export.
      boolean recording = label.equals("录音") || label.equals("Jam");
      if (label.equals("录音") || label.equals("导入") || label.equals("链接导入")) label = "";
      String sourceUrl = PackJson.str(meta, "importSourceURL", "");
      MusicStore music = this.music;
      File preparedAudio = audioTarget;
      // The callback fills in the remaining fields on the newly created song.
      MusicStore.Song song = music.adoptRestored(audioTarget, imageTarget,
          PackJson.str(meta, "name", "未命名"), recording, sourceUrl,
          "", label, PackJson.num(meta, "createdAtMs", 0),
          restored -> {
        try { restored.exchangeMeta = ExchangePatterns.json(meta); }
        catch (Exception exception) { throw new IllegalArgumentException(exception); }
        restored.favorite = PackJson.bool(meta, "isFavorite", false);
        restored.contentHash = item.hash;
        Map<String, Object> tempo = sub(meta, "tempoKey");
        if (tempo != null) {
          double bpm = PackJson.dbl(tempo, "quarterBpm", 0);
          long tonic = PackJson.num(tempo, "tonic", -1);
          // Tempo is accepted only from 30 to 300 and tonic only from 0 to 11. Mode is set only
          // with a valid tonic.
          if (bpm >= 30 && bpm <= 300) restored.userBpm = bpm;
          if (tonic >= 0 && tonic <= 11) {
            restored.userTonic = (int) tonic;
            restored.userMinor = PackJson.bool(tempo, "minor", false);
          }
          double downbeat = PackJson.dbl(tempo, "gridOffsetSeconds", 0);
          // The downbeat must be positive and before the stored duration.
          if (downbeat > 0 && downbeat < PackJson.dbl(meta, "durationSec", 0))
            restored.userDownbeat = downbeat;
        }
        Map<String, Object> estimate = sub(meta, "estimate");
        if (estimate != null) {
          double bpm = PackJson.dbl(estimate, "quarterBpm", 0);
          long tonic = PackJson.num(estimate, "tonic", -1);
          // An estimate needs both a valid tempo and a valid tonic. Construction errors just leave
          // the analysis unset.
          if (bpm >= 30 && bpm <= 300 && tonic >= 0 && tonic <= 11)
            try {
              restored.analysis = new AnalysisData(stamp, preparedAudio,
          bpm, (int) tonic, PackJson.bool(estimate, "minor", false),
          0, new double[0], restored.duration, 0, 0, 0);
            } catch (RuntimeException ignored) { }
        }
        if (score != null) {
          restored.score = PackJson.str(score, "text", "");
          restored.prefersImage = PackJson.bool(score, "prefersImage", true)
              && !restored.image.isEmpty();
          // Unknown choices fall back by whether an image exists; an image
          // choice without an image becomes text.
          String choice = PackJson.str(score, "displayChoice", "");
          // An unknown display choice falls back to "original" when there is an image, else
          // "text". Example: "staff" stays "staff"; "original" with no image becomes "text".
          if (!Arrays.asList("original", "numbered", "staff", "degrees",
              "dualChords", "text").contains(choice))
            choice = restored.image.isEmpty() ? "text" : "original";
          if (choice.equals("original") && restored.image.isEmpty()) choice = "text";
          restored.scoreDisplayChoice = choice;
          restored.prefersStaff = choice.equals("staff");
          restored.showScore = true;
        }
      });
      Map<String, Object> sheet = sheetMeta(meta, item.hash, graph);
      if (sheet != null)
        sheets.applyPackMeta(sheet, SheetLibrary.songKey(song.id));
      return song.id;
    } catch (Exception exception) {
      audioTarget.delete();
      if (imageTarget != null) imageTarget.delete();
      throw exception;
    }
  }

  /**
   * Creates a new score or sheet from its payload and returns {local id, unlinked flag}. Each page
   * and attachment is checked against the manifest first.
   */
  private Object[] restoreScore(PackModel.Item item, PackZip.Reader archive,
      boolean sheet, Map<String, String> songIdsByHash, Map<String, Object> graph) throws Exception {
    Map<String, Object> meta = PackJson.map(PackJson.parse(
        archive.data(item.meta, 16 * 1024 * 1024)));
    if (meta == null) throw new BackupException(t("备份文件已损坏，无法读取。"));
    dir(item.meta);
    List<Object> pageList = PackJson.list(meta.get("pages"));
    // Page rules: a missing list fails; an empty list is allowed only for text scores; more than
    // 50 pages fails.
    if (pageList == null || pageList.isEmpty() && (sheet || PackJson.bool(meta, "imageOnly", false))
        || pageList.size() > 50)
      throw new BackupException(t("备份文件已损坏，无法读取。"));
    ArrayList<byte[]> images = new ArrayList<>();
    for (Object page : pageList) {
      Map<String, Object> pageMeta = PackJson.map(page);
      if (pageMeta == null || PackJson.str(pageMeta, "file") == null)
        throw new BackupException(t("备份文件已损坏，无法读取。"));
      // Each page goes through attachment(), which checks the manifest file reference and the
      // archived bytes.
      byte[] image = attachment(item, archive, pageMeta);
      if (!PackModel.Hash.sha256(image).equals(PackJson.str(pageMeta, "sha256")))
        throw new BackupException(t("备份文件已损坏，无法读取。"));
      images.add(image);
    }
    boolean imageOnly = PackJson.bool(meta, "imageOnly", false);
    // Image-only scores prefer imageOnlyTitle and get empty text.
    String title = imageOnly
        ? PackJson.str(meta, "imageOnlyTitle", PackJson.str(meta, "title", ""))
        : PackJson.str(meta, "title", "");
    JSONObject imported = new JSONObject()
        .put("title", title.isEmpty() ? t("未命名歌谱") : title)
        .put("text", imageOnly ? "" : PackJson.str(meta, "text", ""));
    if (imageOnly) imported.put("imageOnly", true);
    String initialText = PackJson.str(meta, "initialText", "");
    if (!initialText.isEmpty()) imported.put("initialText", initialText);
    String performance = PackJson.str(meta, "performance", "");
    if (!performance.isEmpty()) imported.put("performance", performance);
    String sourceMap = PackJson.str(meta, "sourceMap", "");
    if (!sourceMap.isEmpty()) imported.put("sourceMap", sourceMap);
    String sourceHash = PackJson.str(meta, "sourceSongHash");
    String linkedSongId = null;
    boolean unlinked = false;
    // A source hash without a local song marks the score as unlinked. Image-only scores are never
    // linked, even when the song exists.
    if (sourceHash != null) {
      linkedSongId = songIdsByHash.get(sourceHash);
      if ((unlinked = linkedSongId == null) || imageOnly) linkedSongId = null;
      if (linkedSongId != null) imported.put("sourceSongId", linkedSongId);
    }
    // Keep the full payload so a later export can carry it again.
    imported.put("exchangeMeta", ExchangePatterns.json(meta));
    imported.put("createdAtMs", PackJson.num(meta, "createdAtMs", 0));
    // Extra keys are carried as stored. isSourceCopy is also written as sourceCopy.
    for (String key : new String[]{"aiComposition", "playbackVersion",
        "baselineIsLegacy", "isSourceCopy"})
      if (meta.get(key) != null) imported.put(key, meta.get(key));
    if (meta.get("isSourceCopy") != null) imported.put("sourceCopy", meta.get("isSourceCopy"));
    if (sub(meta, "aiRecognition") != null) {
      Map<String, Object> recognition = ExchangeWire.copy(sub(meta, "aiRecognition"));
      // Reverses the atMs conversion done on export.
      recognition.put("at", ExchangeWire.appleSeconds(PackJson.num(recognition, "atMs", 0)));
      recognition.remove("atMs");
      imported.put("aiRecognition", ExchangePatterns.json(recognition));
    }
    LinkedHashMap<String, byte[]> androidAttachments = new LinkedHashMap<>();
    if (sub(meta, "originalPDF") != null) {
      androidAttachments.put("original.pdf", attachment(item, archive, sub(meta, "originalPDF")));
      imported.put("originalFormat", "pdf");
    }
    if (sub(meta, "aiAudio") != null) {
      String aiFile = PackJson.str(sub(meta, "aiAudio"), "file");
      String expected = ScoreAiFreePlay.audioName(PackJson.str(meta, "aiComposition", ""));
      // The AI audio file name must equal the name derived from aiComposition.
      if (expected.isEmpty() || !expected.equals(aiFile)) throw new IOException("Score AI audio identity mismatch");
      androidAttachments.put(aiFile, attachment(item, archive, sub(meta, "aiAudio")));
      imported.put("restoredAiAudio", true);
    }
    // The score store creates the record, pages and attachments. The song binding and sheet
    // metadata then use the new id.
    JSONObject created = scores().createRestored(imported, images, sheet,
        PackJson.num(meta, "updatedAtMs", 0), androidAttachments);
    if (linkedSongId != null) {
      MusicStore.Song song = music.song(linkedSongId);
      if (song != null) music.bindRestoredScore(song, created.optString("id"));
    }
    Map<String, Object> sheetMeta = sheetMeta(meta, item.hash, graph);
    if (sheetMeta != null)
      sheets.applyPackMeta(sheetMeta,
          SheetLibrary.scoreKey(created.optString("id")));
    return new Object[]{created.optString("id"), unlinked};
  }

  /** Merges a pack playlist into the local one of the same name, or creates
   *  it; returns how many members could not be linked. */
  private int restorePlaylist(PackModel.Item item, PackZip.Reader archive,
                              Map<String, String> songIds,
                              Map<String, String> scoreIds)
      throws Exception {
    // Members are content hashes, mapped to local ids through the restored maps with duplicates
    // removed. The return value counts entries that were unknown or repeated. Example:
    // [h1,h2,h2,h9] with h1 and h2 known gives two links and 2 missing.
    Map<String, Object> meta = PackJson.map(PackJson.parse(
        archive.data(item.meta, 4 * 1024 * 1024)));
    if (meta == null) throw new BackupException(t("备份文件已损坏，无法读取。"));
    String listKind = PackJson.str(meta, "kind", "song");
    String name = PackJson.str(meta, "name", "");
    List<Object> listed = PackJson.list(meta.get("members"));
    if (listed == null) listed = new ArrayList<>();
    Map<String, String> remap = listKind.equals("song") ? songIds : scoreIds;
    ArrayList<String> links = new ArrayList<>();
    for (Object hash : listed)
      if (hash instanceof String value && remap.containsKey(value)
          && !links.contains(remap.get(value))) links.add(remap.get(value));
    int missing = listed.size() - links.size();
    // Song lists merge into the first list whose name matches ignoring case. A new list is created
    // only when something links, otherwise a BackupException is thrown.
    if (listKind.equals("song")) {
      MusicStore.Playlist existing = null;
      for (MusicStore.Playlist playlist : music.playlists())
        if (playlist.name.equalsIgnoreCase(name)) { existing = playlist; break; }
      if (existing != null) music.addTo(existing, links);
      else if (!links.isEmpty()) music.create(name, links);
      else throw new BackupException(t("没有可导入的歌曲"));
    } else {
      // Score lists live in the collections JSON. A missing list is created, ids are appended
      // without repeats, and the whole document is written back.
      ScoreFiles files = scores();
      JSONObject library = files.collections();
      JSONArray lists = library.getJSONArray("playlists");
      JSONObject existing = null;
      for (int index = 0; index < lists.length(); index++)
        if (lists.getJSONObject(index).optString("title").equalsIgnoreCase(name)) {
          existing = lists.getJSONObject(index); break; }
      if (existing == null) {
        existing = new JSONObject().put("id", UUID.randomUUID().toString())
            .put("title", name).put("scores", new JSONArray());
        lists.put(existing);
      }
      JSONArray ids = existing.optJSONArray("scores");
      if (ids == null) { ids = new JSONArray(); existing.put("scores", ids); }
      HashSet<String> seen = new HashSet<>();
      for (int index = 0; index < ids.length(); index++)
        seen.add(ids.optString(index));
      for (String id : links)
        if (seen.add(id)) ids.put(id);
      files.collections(library);
    }
    return missing;
  }

  /** Applies only recognised values; missing or unknown keys leave the
   *  local setting unchanged. */
  void applySettings(Map<String, Object> meta) {
    // Each value must be one of the known options, so bad or missing data leaves the local setting
    // unchanged.
    if (meta == null) return;
    SharedPreferences.Editor editor =
        AppSettings.prefs(context).edit();
    String appearance = PackJson.str(meta, "appearance");
    String tint = PackJson.str(meta, "themeId");
    String preset = PackJson.str(meta, "theoryPresetId");
    String chordStyle = PackJson.str(meta, "chordStyle");
    if (appearance != null
        && Arrays.asList(AppSettings.APPEARANCES).contains(appearance))
      editor.putString("appearance", appearance);
    if (tint != null && Arrays.asList(AppSettings.TINTS).contains(tint))
      editor.putString("tint", tint);
    int instrument = preset == null ? -1
        : Arrays.asList(PRESETS).indexOf(preset);
    if (instrument >= 0) editor.putInt("theoryInstrument", instrument);
    if (chordStyle != null && (chordStyle.equals("arpeggio")
        || chordStyle.equals("block")))
      editor.putBoolean("theoryArpeggio", chordStyle.equals("arpeggio"));
    // commit() writes synchronously. The style theme is applied afterwards, outside these
    // preferences.
    editor.commit();
    String theme = PackJson.str(meta, "styleTheme");
    if (theme != null && Arrays.asList(StyleThemes.ids()).contains(theme))
      StyleThemes.set(context, theme);
  }
}
