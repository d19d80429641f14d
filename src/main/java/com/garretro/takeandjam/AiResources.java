/*
 * Reads a bundled catalog that pins one model file and the runtime library files for this device's
 * ABI, then tracks whether the local copies match it. refresh() and download() each run their work
 * on one shared background thread and publish progress by replacing the volatile snapshot; the
 * working flag stops them overlapping, and a download requested during a check is deferred through
 * downloadAfterCheck. check() validates a file against its artifact and caches each success by
 * size and modification time. model() and requireRuntime() are gates for callers that need the
 * files. init() must run first: before it, entries are empty and the snapshot stays CHECKING.
 */
package com.garretro.takeandjam;

import ai.onnxruntime.AndroidNativeLibraryLoader;

import android.content.Context;
import android.os.Build;

import com.android.tools.r8.RecordTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Downloads pinned AI resources on demand and verifies them against the bundled catalog. */
final class AiResources {
    /**
     * One thread means an inspection and a download never run at the same time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> new Thread(task, "ai-resources"));
    private static final ResourceDownload download = new ResourceDownload();
    private static List<Entry> entries = Collections.emptyList();
    private static List<Entry> runtime = Collections.emptyList();
    private static Entry model;
    private static Context app;
    private static String catalogError;
    /**
     * Starts as CHECKING with zero totals until init() replaces it.
     */
    private static volatile Snapshot snapshot = new Snapshot(State.CHECKING, 0, 0, false, false, null);
    /**
     * Read and written only while holding the class lock.
     */
    private static boolean downloadAfterCheck;
    private static volatile boolean working;
    private static volatile boolean pauseRequested;
    private static volatile String lastResult;
    /**
     * Touched only inside synchronized methods, so the plain HashMap is shared under the class
     * lock.
     */
    private static final Map<File, Stamp> verified = new HashMap<>();

    private AiResources() { }

    /**
     * app is set before parsing, so init() runs once even if the catalog fails; any failure sets
     * catalogError for good, which makes refresh, download, model() and requireRuntime() refuse.
     */
    static void init(Context context) {
        if (app != null) return;
        app = context.getApplicationContext();
        try (InputStream input = app.getAssets().open("ai-resources/catalog.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            JSONObject root = new JSONObject(output.toString("UTF-8"));
            // Only schema 1 is accepted; any other value goes to the failure branch.
            if (root.getInt("schema") != 1) throw new IOException("Unsupported resource catalog");
            String modelRevision = root.getString("modelRevision");
            String runtimeVersion = root.getString("runtimeVersion");
            // Both strings become directory names, so anything outside these character sets fails
            // init().
            if (!modelRevision.matches("[a-zA-Z0-9._-]+") || !runtimeVersion.matches("[0-9.]+"))
                throw new IOException("Invalid resource revision");
            model = entry("分轨模型", new File(new File(app.getFilesDir(), "StemModels"), modelRevision),
                    root.getJSONObject("model"));
            List<Entry> pinned = new ArrayList<>();
            JSONObject abis = root.getJSONObject("runtime");
            String selected = null;
            // Picks the first ABI, in the device's preference order, that the catalog lists; the
            // 64-bit list is used only when this process is 64-bit.
            for (String abi : android.os.Process.is64Bit()
                    ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS) if (abis.has(abi)) { selected = abi; break; }
            if (selected == null) throw new IOException("Unsupported device ABI");
            // Runtime files live under files/AiResources/onnxruntime-<runtimeVersion>/<abi>, so a
            // new version or ABI gets its own folder.
            File folder = new File(new File(new File(app.getFilesDir(), "AiResources"),
                    "onnxruntime-" + runtimeVersion), selected);
            JSONArray files = abis.getJSONArray(selected);
            for (int i = 0; i < files.length(); i++)
                pinned.add(entry("运行组件", folder, files.getJSONObject(i)));
            // The model comes first in entries; download() walks this order and builds each
            // progress offset from the entries before it.
            runtime = Collections.unmodifiableList(pinned);
            List<Entry> all = new ArrayList<>();
            all.add(model);
            all.addAll(runtime);
            entries = Collections.unmodifiableList(all);
            snapshot = new Snapshot(State.CHECKING, 0, totalBytes(), false, false, null);
        } catch (Exception failure) {
            catalogError = "分轨资源信息不可用，请更新 App 后重试。";
            snapshot = new Snapshot(State.FAILED, 0, 0, false, false, catalogError);
        }
    }

    /**
     * The file name must match the character set and the URL must start with the pinned prefix, or
     * the whole catalog is rejected; the remaining fields fill the Artifact as given.
     */
    private static Entry entry(String label, File folder, JSONObject item) throws JSONException, IOException {
        String name = item.getString("file");
        String url = item.getString("url");
        if (!name.matches("[A-Za-z0-9._-]+")
                || !url.startsWith("https://downloads.example/ai/android/"))
            throw new IOException("Invalid pinned resource");
        return new Entry(label, new File(folder, name), new ResourceDownload.Artifact(url,
                item.getLong("downloadBytes"), item.getString("downloadSha256"), item.getLong("bytes"),
                item.getString("sha256"), item.getBoolean("gzip"), item.getBoolean("readOnly")));
    }

    static Snapshot snapshot() { return snapshot; }

    /**
     * A pending pause overrides the shown state until the worker finishes.
     */
    static String statusTitle() {
        Snapshot status = snapshot();
        if (isPausing()) return L10n.t("暂停中");
        switch (status.state()) {
            case DOWNLOADING:
                // Clamped to 0–100 and 0 when total is unknown; 45,000,000 of 90,000,000 bytes
                // gives 50%.
                int percent = status.total() > 0
                        ? (int) Math.min(100, Math.max(0, status.downloaded() * 100.0 / status.total())) : 0;
                return L10n.t("下载中") + " " + percent + "%";
            case MISSING:
                return L10n.t("未下载");
            case CHECKING:
                return L10n.t("检查中");
            case PAUSED:
                return L10n.t("已暂停");
            case VERIFYING:
                return L10n.t("校验中");
            case READY:
                return L10n.t("已就绪");
            default:
                return L10n.t("未就绪");
        }
    }

    static boolean isWorking() { return working; }

    static boolean isDownloading() {
        // True only for the download phases of active work, not for a running check.
        return working && (snapshot.state() == State.DOWNLOADING || snapshot.state() == State.VERIFYING);
    }

    static boolean isPausing() { return working && pauseRequested; }

    static String lastResult() { return lastResult; }

    static long modelBytes() { return model == null ? 0 : model.artifact.bytes(); }

    static long runtimeBytes() {
        long total = 0;
        for (Entry item : runtime) total += item.artifact.bytes();
        return total;
    }

    /**
     * Reports how much of the download is still to fetch.
     */
    static long remainingBytes() {
        Snapshot status = snapshot;
        // Never report negative remaining space.
        return Math.max(0, status.total() - status.downloaded());
    }

    /**
     * Decimal megabytes with Locale.ROOT so the separator is always a dot: 1,500,000 bytes gives
     * "1.5 MB".
     */
    static String formatSize(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_000_000.0);
    }

    /**
     * Ignored while other work runs or the catalog failed; a READY snapshot stays visible during
     * the recheck instead of dropping back to CHECKING.
     */
    static synchronized void refresh() {
        if (working || catalogError != null) return;
        working = true;
        if (!ready()) snapshot = new Snapshot(State.CHECKING, snapshot.downloaded(), totalBytes(),
                snapshot.modelReady(), snapshot.runtimeReady(), null);
        worker.execute(() -> {
            try {
                inspect();
            } catch (Exception failure) {
                snapshot = new Snapshot(State.FAILED, 0, totalBytes(), false, false, message(failure));
            } finally {
                // working is cleared under the same lock that download() takes, so a deferred
                // download sees the worker idle and starts at once rather than deferring again.
                synchronized (AiResources.class) {
                    working = false;
                    if (downloadAfterCheck) {
                        downloadAfterCheck = false;
                        download(app);
                    }
                }
            }
        });
    }

    /**
     * Sums progress in download bytes: a valid entry counts in full, otherwise its partial file
     * counts, capped at downloadBytes. With entries of 100 and 50 bytes, the first valid and a
     * 20-byte partial for the second, completed is 120 of 150 and the state is PAUSED.
     */
    private static void inspect() throws IOException {
        boolean oldModelReady = check(model);
        boolean allRuntimeReady = true;
        boolean anyPartial = false;
        long completed = 0;
        for (Entry item : entries) {
            // The model is checked once before the loop, and that result is reused here.
            boolean itemReady = item == model ? oldModelReady : check(item);
            if (item != model && !itemReady) allRuntimeReady = false;
            long partialBytes = itemReady ? 0
                    : Math.min(item.artifact.downloadBytes(), ResourceDownload.partial(item.file).length());
            anyPartial |= partialBytes > 0;
            completed += itemReady ? item.artifact.downloadBytes() : partialBytes;
        }
        boolean modelReady = oldModelReady;
        boolean runtimeReady = allRuntimeReady;
        State state = modelReady && runtimeReady ? State.READY
                : (anyPartial ? State.PAUSED : State.MISSING);
        snapshot = new Snapshot(state, completed, totalBytes(), modelReady, runtimeReady, null);
    }

    /**
     * Returns early if the catalog failed or everything is READY; during a check the request is
     * deferred, and during any other work it is dropped.
     */
    static synchronized void download(Context context) {
        if (catalogError != null || snapshot.state() == State.READY) return;
        if (working) {
            if (snapshot.state() == State.CHECKING) downloadAfterCheck = true;
            return;
        }
        working = true;
        pauseRequested = false;
        lastResult = null;
        snapshot = new Snapshot(State.DOWNLOADING, snapshot.downloaded(), totalBytes(),
                snapshot.modelReady(), snapshot.runtimeReady(), null);
        // The resource service is started before the worker begins so the process has it for the
        // whole download.
        StemService.startResources(context);
        worker.execute(() -> {
            long completedBeforeFile = 0;
            try {
                for (Entry item : entries) {
                    long base = completedBeforeFile;
                    // Progress is offset by the download bytes of earlier entries: with a 100-byte
                    // model done and 30 bytes written for the next file, downloaded shows 130.
                    download.ensure(item.artifact, item.file, () -> pauseRequested, (written, total, verifying) ->
                            snapshot = new Snapshot(verifying ? State.VERIFYING : State.DOWNLOADING,
                                    base + written, totalBytes(), snapshot.modelReady(),
                                    snapshot.runtimeReady(), null));
                    // Caching the stamp here lets the closing inspect() skip rehashing files that
                    // were just fetched.
                    remember(item);
                    completedBeforeFile += item.artifact.downloadBytes();
                }
                // The final state comes from a fresh inspection rather than from the loop alone.
                inspect();
                lastResult = "分轨资源已就绪";
            } catch (InterruptedIOException request) {
                snapshot = new Snapshot(State.PAUSED, snapshot.downloaded(), totalBytes(),
                        snapshot.modelReady(), snapshot.runtimeReady(), null);
            } catch (Exception failure) {
                // Failures keep the progress reached and store the mapped message both in the
                // snapshot and as lastResult.
                String message = message(failure);
                snapshot = new Snapshot(State.FAILED, snapshot.downloaded(), totalBytes(),
                        snapshot.modelReady(), snapshot.runtimeReady(), message);
                lastResult = message;
            } finally {
                // Clearing both flags lets a later refresh() or download() start again.
                working = false;
                pauseRequested = false;
            }
        });
    }

    /**
     * Only raises the flag; the download sees it when ensure() reads the supplier.
     */
    static void pause() { pauseRequested = true; }

    static boolean ready() { return snapshot.state() == State.READY; }

    /**
     * Runs the full validation path on every call, cached or not, and throws if the model is
     * absent or does not match.
     */
    static File model() throws IOException {
        if (catalogError != null || model == null || !check(model)) throw missing();
        return model.file;
    }

    /**
     * Every runtime file must pass check() before the loader is pointed at their shared folder,
     * taken from the first entry, and native libraries are preloaded.
     */
    static void requireRuntime() throws IOException {
        if (catalogError != null || app == null) throw missing();
        try {
            for (Entry item : runtime) if (!check(item)) throw missing();
            // Off Android (a desktop JVM) the onnxruntime jar loads its own bundled natives.
            if (!"Dalvik".equals(System.getProperty("java.vm.name"))) return;
            AndroidNativeLibraryLoader.useDirectory(runtime.get(0).file.getParentFile());
            AndroidNativeLibraryLoader.preload();
        } catch (SecurityException | LinkageError likelyBrokenDownload) {
            throw new StemCore.Failure(
                    "运行组件加载失败，请重试；仍失败时请重新打开 App。");
        }
    }

    // Caches successful verifications by path, size and modification time.
    private static synchronized boolean check(Entry item) throws IOException {
        // A null entry, such as the model before init, counts as not present.
        if (item == null) return false;
        Stamp known = verified.get(item.file);
        // A cache hit needs the file to exist with the same length and modification time;
        // rewriting the file changes one of these and forces full validation.
        if (known != null && item.file.isFile()
                && known.bytes() == item.file.length()
                && known.modified() == item.file.lastModified()) return true;
        if (!ResourceDownload.valid(item.artifact, item.file)) {
            // Dropping the stale stamp keeps a later size and time match from reviving a file that
            // failed validation.
            verified.remove(item.file);
            return false;
        }
        remember(item);
        return true;
    }

    private static synchronized void remember(Entry item) {
        verified.put(item.file, new Stamp(item.file.length(), item.file.lastModified()));
    }

    /**
     * Totals use download sizes, matching the progress units, whereas modelBytes() and
     * runtimeBytes() report installed sizes.
     */
    private static long totalBytes() {
        long total = 0;
        for (Entry item : entries) total += item.artifact.downloadBytes();
        return total;
    }

    private static StemCore.Failure missing() {
        return new StemCore.Failure("请先在分轨页面下载分轨资源。");
    }

    /**
     * Maps failures by substring of the message; a null message falls through to the generic
     * network text.
     */
    private static String message(Exception failure) {
        String text = failure.getMessage() == null ? "" : failure.getMessage();
        if (text.contains("RESOURCE_DISK_FULL") || text.contains("ENOSPC"))
            return "存储空间不足，请清理后重试。";
        if (text.contains("HASH_MISMATCH") || text.contains("SIZE_MISMATCH"))
            return "资源校验失败，请重试下载。";
        return "下载未完成，请检查网络后继续。";
    }

    enum State { CHECKING, MISSING, DOWNLOADING, PAUSED, VERIFYING, READY, FAILED }

    /**
     * Immutable, and every update replaces the whole object, so one read of the volatile field
     * gives a consistent set of values; equality compares all six fields.
     */
    static final class Snapshot extends RecordTag {
        private final State state;
        private final long downloaded;
        private final long total;
        private final boolean modelReady;
        private final boolean runtimeReady;
        private final String error;

        Snapshot(State state, long downloaded, long total,
                 boolean modelReady, boolean runtimeReady, String error) {
            this.state = state;
            this.downloaded = downloaded;
            this.total = total;
            this.modelReady = modelReady;
            this.runtimeReady = runtimeReady;
            this.error = error;
        }

        public  long downloaded() { return downloaded; }

        @Override
        public final boolean equals(Object o) {
            return sameAs(o);
        }

        public  String error() { return error; }

        @Override
        public final int hashCode() {
            return RecordMethods.hashBooleansLongsObjects2(modelReady, runtimeReady, downloaded, total, state, error);
        }

        public  boolean modelReady() { return modelReady; }

        public  boolean runtimeReady() { return runtimeReady; }

        public  State state() { return state; }

        @Override
        public final String toString() {
            return RecordMethods.toRecordString(fields(), Snapshot.class,
                    "state;downloaded;total;modelReady;runtimeReady;error");
        }

        public  long total() { return total; }

        private boolean sameAs(Object o) {
            if (!(o instanceof Snapshot)) return false;
            Snapshot other = (Snapshot) o;
            return modelReady == other.modelReady && runtimeReady == other.runtimeReady
                    && downloaded == other.downloaded && total == other.total
                    && Objects.equals(state, other.state) && Objects.equals(error, other.error);
        }

        private Object[] fields() {
            return new Object[]{state, downloaded, total, modelReady, runtimeReady, error};
        }
    }

    /**
     * Ties a display label and target file to its pinned artifact; equality compares all three.
     */
    private static final class Entry extends RecordTag {
        private final String label;
        private final File        file;
        private final ResourceDownload.Artifact    artifact;

        private Entry(String label, File file, ResourceDownload.Artifact artifact) {
            this.label = label;
            this.file = file;
            this.artifact = artifact;
        }

        public  ResourceDownload.Artifact artifact() { return artifact; }

        @Override
        public final boolean equals(Object o) {
            return sameAs(o);
        }

        public  File file() { return file; }

        @Override
        public final int hashCode() {
            return RecordMethods.hashObjects3(label, file, artifact);
        }

        public  String label() { return label; }

        @Override
        public final String toString() {
            return RecordMethods.toRecordString(fields(), Entry.class, "label;file;artifact");
        }

        private boolean sameAs(Object o) {
            if (!(o instanceof Entry)) return false;
            Entry other = (Entry) o;
            return Objects.equals(label, other.label) && Objects.equals(file, other.file)
                    && Objects.equals(artifact, other.artifact);
        }

        private Object[] fields() {
            return new Object[]{label, file, artifact};
        }
    }

    /**
     * The file length and modification time recorded when an entry last passed validation.
     */
    private static final class Stamp extends RecordTag {
        private final long bytes;
        private final long modified;

        private Stamp(long bytes, long modified) {
            this.bytes = bytes;
            this.modified = modified;
        }

        public  long bytes() { return bytes; }

        @Override
        public final boolean equals(Object o) {
            return sameAs(o);
        }

        @Override
        public final int hashCode() {
            return RecordMethods.hashLongs(bytes, modified);
        }

        public  long modified() { return modified; }

        @Override
        public final String toString() {
            return RecordMethods.toRecordString(fields(), Stamp.class, "bytes;modified");
        }

        private boolean sameAs(Object o) {
            if (!(o instanceof Stamp)) return false;
            Stamp other = (Stamp) o;
            return bytes == other.bytes && modified == other.modified;
        }

        private Object[] fields() {
            return new Object[]{bytes, modified};
        }
    }
}
