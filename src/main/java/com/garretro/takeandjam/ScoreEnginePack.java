/*
 * Keeps one process-wide installer for the score engine's resource archive and reports its
 * progress to observers on the main thread. The constructor parses a bundled JSON manifest into a
 * Catalog, then queues inspect on a single worker thread to find an existing install or a partial
 * download. download queues the fetch, extraction into a hidden staging directory, per-file size
 * and SHA-256 checks, and an atomic rename to a revision-named folder. Every state change goes
 * through update, which replaces the volatile Snapshot and notifies observers. pause only sets a
 * flag that the running work polls.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads, verifies and installs the score engine's instrument and room resources. */
final class ScoreEnginePack {
  /**
   * Lazily created by get under the class lock, so the manifest is parsed once per process.
   */
  private static ScoreEnginePack shared;
  /**
   * identity reads each family's catalog.json hash, so the manifest must list every one of these
   * paths or identity fails.
   */
  private static final String[] FAMILIES = {
    "engine-keys", "engine-guitars", "engine-bass", "engine-drums",
    "engine-strings", "engine-winds", "engine-world-synth",
  };

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Copy-on-write, so observers can be added or removed while update's posted loop is running.
   */
  private final Set<Runnable> observers = new CopyOnWriteArraySet<>();
  /**
   * One thread runs inspect and every download in submission order, so they never run at the same
   * time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(
      runnable -> new Thread(runnable, "score-engine-pack"));
  private final File directory;
  private final Catalog catalog;
  /**
   * Replaced whole, never mutated, so readers on any thread see a consistent state, done and
   * total.
   */
  private volatile Snapshot state;
  /**
   * Polled by the download, hash and extraction loops through check; cleared at the start of each
   * download.
   */
  private volatile boolean pause;
  /**
   * Stays null until a verified tree is in place; download returns early while it is set.
   */
  private volatile Installed installed;

  private ScoreEnginePack(Context context) {
    directory = new File(context.getFilesDir(), "score-engine");
    Catalog resolved;
    try (InputStream input = context.getAssets().open("ai-score/engine-library.json")) {
      resolved = parse(ScoreAiProtocol.decode(ScoreStudioActivity.bounded(
          input, 1 << 20)));
    } catch (Exception rejected) {
      // Any unreadable or invalid manifest leaves catalog null; the pack then stays in ERROR and
      // never schedules work.
      resolved = null;
    }
    catalog = resolved;
    state = new Snapshot(catalog == null ? State.ERROR : State.CHECKING,
        0, catalog == null ? 0 : catalog.zip.downloadBytes(),
        catalog == null ? "资源清单无效。" : null);
    if (catalog != null) worker.execute(this::inspect);
  }

  static synchronized ScoreEnginePack get(Context context) {
    if (shared == null) shared = new ScoreEnginePack(context.getApplicationContext());
    return shared;
  }

  Snapshot snapshot() { return state; }
  Installed installed() { return installed; }
  /**
   * Reports the manifest's unpacked total rather than measuring the folder on disk.
   */
  long installedBytes() { return installed == null ? 0 : catalog.installedBytes; }

  void observe(Runnable runnable) { observers.add(runnable); }
  void remove(Runnable runnable) { observers.remove(runnable); }

  private void update(State next, long done, String error) {
    // total is carried forward from the constructor's archive size, so a Snapshot's total never
    // changes after construction.
    state = new Snapshot(next, done, state.total(), error);
    // Observers run on the main looper, even when update is called from the worker thread.
    main.post(() -> {
      for (Runnable runnable : new ArrayList<>(observers)) runnable.run();
    });
  }

  static Catalog parse(String body) throws Exception {
    JSONObject document = new JSONObject(body);
    String revision = document.getString("revision");
    // The revision is used as a folder and file name, so only 16 lowercase hex characters are
    // allowed.
    if (!revision.matches("[a-f0-9]{16}")) {
      throw new IOException("Invalid engine revision");
    }
    JSONArray artifacts = document.getJSONArray("artifacts");
    if (artifacts.length() != 1) throw new IOException("Invalid engine archive count");
    JSONObject selected = artifacts.getJSONObject(0);
    long archiveBytes = selected.getLong("downloadBytes");
    String archiveUrl = selected.getString("url");
    String archiveHash = selected.getString("downloadSHA256");
    // Caps the archive at 1 GiB and requires the URL to be the fixed pattern built from the
    // revision.
    if (archiveBytes <= 0 || archiveBytes > 1L << 30
        || !archiveUrl.equals("https://cdn.example/res/ios/engine-library-" + revision
            + "/engine-library.zip")
        || !selected.getString("path").equals("engine-library.zip")) {
      throw new IOException("Invalid engine archive");
    }
    ResourceDownload.Artifact zip = new ResourceDownload.Artifact(
        archiveUrl, archiveBytes, archiveHash, archiveBytes, archiveHash, false, false);
    Map<String, Entry> files = new LinkedHashMap<>();
    long installedBytes = 0;
    JSONArray entries = document.getJSONArray("files");
    // Between 1 and 10,000 entries are allowed; each must be a safe relative path of at most 64
    // MiB with a lowercase hex SHA-256.
    if (entries.length() <= 0 || entries.length() > 10_000) {
      throw new IOException("Invalid engine file count");
    }
    for (int index = 0; index < entries.length(); index++) {
      JSONObject entry = entries.getJSONObject(index);
      String path = entry.getString("path");
      String hash = entry.getString("sha256");
      long bytes = entry.getLong("bytes");
      if (!safePath(path) || bytes <= 0 || bytes > 64 * 1024 * 1024L
          || !hash.matches("[a-f0-9]{64}")
          || files.put(path, new Entry(bytes, hash)) != null) {
        throw new IOException("Invalid engine file");
      }
      installedBytes += bytes;
    }
    // The entries must add up to the artifact's declared "bytes" and stay within 2 GiB.
    if (installedBytes != selected.getLong("bytes") || installedBytes > 2L << 30) {
      throw new IOException("Invalid engine size");
    }
    return new Catalog(revision, zip, installedBytes, Collections.unmodifiableMap(files));
  }

  private static boolean safePath(String value) {
    // Accepts only slash-separated components of letters, digits, underscore, dot, plus, space and
    // hyphen, with no leading or trailing slash; the loop below also rejects "." and ".."
    // components.
    if (value.length() > 256 || !value.matches("[A-Za-z0-9_.+ -]+(?:/[A-Za-z0-9_.+ -]+)*")) return false;
    for (String component : value.split("/")) {
      if (component.equals(".") || component.equals("..")) return false;
    }
    return true;
  }

  private File target() { return new File(directory, catalog.revision); }
  private File archive() {
    return new File(directory, "engine-library-" + catalog.revision + ".zip");
  }

  private void inspect() {
    try {
      // Staging folders named ".install-…" that a previous run left behind are removed before
      // anything is checked.
      File[] leftovers = directory.listFiles((parent, name) -> name.startsWith(".install-"));
      if (leftovers != null) {
        for (File leftover : leftovers) {
          try { removeTree(leftover.toPath()); } catch (IOException ignored) {}
        }
      }
      if (target().isDirectory()) {
        // An existing install is fully re-hashed; any mismatch lands in the catch and reports
        // ERROR instead of READY.
        verifyTree(target(), catalog, () -> false);
        installed = identity(target(), catalog);
        update(State.READY, state.total(), null);
        return;
      }
      // Progress is the larger of the finished archive and the partial file returned by
      // ResourceDownload.partial.
      long done = Math.max(archive().length(), ResourceDownload.partial(archive()).length());
      // Bytes beyond the expected size cannot belong to this revision, so progress restarts from
      // zero.
      if (done > state.total()) done = 0;
      update(done > 0 ? State.PAUSED : State.MISSING, done, null);
    } catch (Exception failure) {
      update(State.ERROR, 0, "资源校验失败，请重试下载。");
    }
  }

  synchronized void download() {
    // Ignored with no manifest, once installed, or while CHECKING, DOWNLOADING or VERIFYING, so a
    // second tap never queues a duplicate job.
    if (catalog == null || installed != null || state.active()) return;
    pause = false;
    update(State.DOWNLOADING, state.done(), null);
    worker.execute(() -> {
      File staging = null;
      try {
        Files.createDirectories(directory.toPath());
        File compressed = archive();
        long store = ResourceDownload.partial(compressed).length();
        long archiveWrites = ResourceDownload.valid(catalog.zip, compressed)
            ? 0 : catalog.zip.downloadBytes() * 2 - Math.min(store, catalog.zip.downloadBytes());
        if (directory.getUsableSpace() < catalog.installedBytes + archiveWrites + (8L << 20)) {
          throw new IOException("RESOURCE_DISK_FULL");
        }
        new ResourceDownload().ensure(catalog.zip, compressed, () -> pause,
            (done, total, verifying) -> {
              // Progress updates are throttled to every 256 KiB of growth, the last byte, or a
              // verifying phase.
              if (verifying || done - state.done() > (256 << 10) || done == total) {
                update(verifying ? State.VERIFYING : State.DOWNLOADING, done, null);
              }
            });
        update(State.VERIFYING, state.total(), null);
        // Extraction goes into a fresh hidden folder so a half-written tree never sits at the
        // final path.
        staging = Files.createTempDirectory(directory.toPath(), ".install-").toFile();
        extract(compressed, staging, catalog, () -> pause);
        Installed value = identity(staging, catalog);
        // Holding the lock makes pause wait until the swap finishes; the check just before it lets
        // a pause issued during extraction stop the job before anything moves.
        synchronized (this) {
          check(() -> pause);
          File revisionDirectory = target();
          if (revisionDirectory.exists()) removeTree(revisionDirectory.toPath());
          // ATOMIC_MOVE makes the finished tree appear at the revision path in one step; nulling
          // staging stops the finally block from deleting the moved folder.
          Files.move(staging.toPath(), revisionDirectory.toPath(), StandardCopyOption.ATOMIC_MOVE);
          staging = null;
          installed = new Installed(revisionDirectory, value.catalogs(), value.rooms(), value.revision());
        }
        update(State.READY, state.total(), null);
        // The archive is only deleted after READY has been published; failing to delete it is
        // ignored.
        try { Files.deleteIfExists(compressed.toPath()); } catch (IOException ignored) {}
      } catch (Exception failure) {
        // An exception thrown because of pause is shown as PAUSED with its progress kept, so a
        // later download can continue.
        if (pause) update(State.PAUSED, state.done(), null);
        else update(State.ERROR, state.done(),
            "RESOURCE_DISK_FULL".equals(failure.getMessage())
                ? "存储空间不足，请清理后重试。" : "音色资源下载或校验失败，请重试。");
      } finally {
        if (staging != null) try { removeTree(staging.toPath()); } catch (IOException ignored) {}
      }
    });
  }

  synchronized void pause() {
    // Only takes effect during DOWNLOADING or VERIFYING; the flag is picked up at the worker's
    // next check.
    if (state.state() == State.DOWNLOADING || state.state() == State.VERIFYING) pause = true;
  }

  /**
   * Builds JSON maps from the catalog's recorded hashes, not from files on disk, so the result
   * only describes a tree that has been verified.
   */
  static Installed identity(File directory, Catalog catalog) throws Exception {
    JSONObject catalogs = new JSONObject();
    for (String family : FAMILIES) {
      String path = family + "/catalog.json";
      catalogs.put(path, catalog.files.get(path).hash);
    }
    JSONObject rooms = new JSONObject()
        .put("reverbs", catalog.files.get("engine-core/reverbs.json").hash)
        .put("noise7", catalog.files.get("engine-core/video-room-noise-7.f32").hash)
        .put("noise29", catalog.files.get("engine-core/video-room-noise-29.f32").hash);
    return new Installed(directory, catalogs.toString(), rooms.toString(), catalog.revision);
  }

  static void verifyTree(File directory, Catalog catalog, BooleanSupplier cancelled)
      throws IOException {
    // A symbolic link at the root is rejected, and each file must resolve under the root's
    // canonical path.
    if (Files.isSymbolicLink(directory.toPath())) throw new IOException("Invalid engine root");
    String prefix = directory.getCanonicalPath() + File.separator;
    for (Map.Entry<String, Entry> item : catalog.files.entrySet()) {
      check(cancelled);
      File file = new File(directory, item.getKey());
      Entry expected = item.getValue();
      if (!file.getCanonicalPath().startsWith(prefix) || Files.isSymbolicLink(file.toPath())
          || !file.isFile() || file.length() != expected.bytes
          || !expected.hash.equals(ResourceDownload.hash(file, cancelled))) {
        throw new IOException("Engine file verification failed");
      }
    }
  }

  static void extract(File compressed, File directory, Catalog catalog, BooleanSupplier cancelled)
      throws Exception {
    // Collects every parent prefix of each listed path; for "a/b/c.f32" the loop adds "a/b/" then
    // "a/", the only directory entries the zip may contain.
    Set<String> directories = new HashSet<>();
    for (String path : catalog.files.keySet()) {
      for (int slash = path.lastIndexOf('/'); slash >= 0; slash = path.lastIndexOf('/', slash - 1)) {
        directories.add(path.substring(0, slash) + "/");
      }
    }
    Set<String> seen = new HashSet<>();
    byte[] buffer = new byte[128 * 1024];
    try (ZipFile archive = new ZipFile(compressed)) {
      Enumeration<? extends ZipEntry> entries = archive.entries();
      while (entries.hasMoreElements()) {
        check(cancelled);
        ZipEntry zipEntry = entries.nextElement();
        String name = zipEntry.getName();
        // A name repeated in the zip is an error, so one path cannot be written twice.
        if (!seen.add(name)) throw new IOException("Duplicate engine archive entry");
        if (zipEntry.isDirectory()) {
          if (!directories.contains(name)) throw new IOException("Unexpected engine archive directory");
          continue;
        }
        Entry expected = catalog.files.get(name);
        // Only manifest paths with the manifest's declared size are extracted; anything else
        // aborts the install.
        if (expected == null || zipEntry.getSize() != expected.bytes || !safePath(name)) {
          throw new IOException("Unexpected engine archive file");
        }
        File output = new File(directory, name);
        Files.createDirectories(output.getParentFile().toPath());
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        long copied = 0;
        try (InputStream input = archive.getInputStream(zipEntry);
             FileOutputStream sink = new FileOutputStream(output)) {
          int read;
          while ((read = input.read(buffer)) != -1) {
            check(cancelled);
            copied += read;
            // The running count is checked during copying, so an entry that expands past its size
            // fails before more is written.
            if (copied > expected.bytes) throw new IOException("Engine entry exceeded its size");
            hash.update(buffer, 0, read);
            sink.write(buffer, 0, read);
          }
          // Forces the data to storage before the tree can be renamed into place.
          sink.getFD().sync();
        }
        // The stream's own digest must match the manifest, so no second hashing pass is needed.
        if (copied != expected.bytes || !expected.hash.equals(ScoreAiProtocol.hex(hash.digest()))) {
          throw new IOException("Engine entry failed checksum verification");
        }
      }
    }
    // Every manifest path must have appeared in the zip, otherwise the staged tree is incomplete.
    if (!seen.containsAll(catalog.files.keySet())) throw new IOException("Incomplete engine archive");
  }

  /**
   * Thread interruption is treated like a pause; both raise InterruptedIOException.
   */
  private static void check(BooleanSupplier cancelled) throws InterruptedIOException {
    if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
      throw new InterruptedIOException("Engine installation paused");
    }
  }

  static void removeTree(Path path) throws IOException {
    try (Stream<Path> paths = Files.walk(path)) {
      // Reverse path order puts children before parents, so each directory is empty when it is
      // deleted.
      for (Path item : paths.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
        Files.deleteIfExists(item);
      }
    }
  }

  enum State { CHECKING, MISSING, DOWNLOADING, VERIFYING, READY, PAUSED, ERROR }
  record Snapshot(State state, long done, long total, String error) {
    /**
     * These states mean the worker owns the pack; download refuses to start while any of them
     * holds.
     */
    boolean active() {
      return state == State.CHECKING || state == State.DOWNLOADING || state == State.VERIFYING;
    }
  }
  record Installed(File root, String catalogs, String rooms, String revision) {}
  record Catalog(String revision, ResourceDownload.Artifact zip, long installedBytes,
      Map<String, Entry> files) {}
  record Entry(long bytes, String hash) {}
}
