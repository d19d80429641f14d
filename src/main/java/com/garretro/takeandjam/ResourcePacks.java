/*
 * Tracks and downloads the optional resource packs listed in Pack, keeping one Holder per pack
 * with its ResourcePackCore, current Snapshot and a single-thread worker. init must run before
 * anything else: it reads each pack's bundled catalog JSON, builds the core and takes the starting
 * state from what is already on disk. download runs the core's install on the pack's worker and
 * publishes progress into a volatile snapshot that the UI reads through snapshot, statusTitle and
 * percent. pause only raises a flag that install checks, and listeners are told on the main thread
 * only when a pack becomes READY.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResourcePacks {
    /**
     * Each constant's id names its catalog asset and is passed to ResourcePackCore; title and
     * detail are source strings run through L10n each time they are read.
     */
    enum Pack {
        INSTRUMENT_SOUNDS("instrument-sounds", "乐器音色", "钢琴、古典吉他、竖琴和小提琴的真实采样，用于五度圈、虚拟乐器、一起 Jam 和简谱试听；未下载时用基础音色播放。"),
        SCORE_OCR("score-ocr", "简谱识别模型", "图片识谱使用的本机离线模型。");

        final String id;
        final String title;
        final String detail;

        Pack(String id, String title, String detail) {
            this.id = id;
            this.title = title;
            this.detail = detail;
        }

        String title() { return L10n.t(title); }
        String detail() { return L10n.t(detail); }
    }

    /**
     * MISSING and PAUSED differ only in whether the core reports downloaded bytes; DOWNLOADING and
     * VERIFYING come from the install progress callback.
     */
    enum State { MISSING, DOWNLOADING, PAUSED, VERIFYING, READY, FAILED }

    /**
     * Replaced as a whole on every change, so a reader never sees downloaded and total from
     * different moments; error is a user-facing message or null.
     */
    record Snapshot(State state, long downloaded, long total, String error) {}

    static final String PUBLIC = "https://downloads.example/";
    /**
     * Filled once by init; a missing entry means init has not run, and the accessors below then
     * report FAILED, not busy, or zero.
     */
    private static final EnumMap<Pack, Holder> packs = new EnumMap<>(Pack.class);
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Listeners always run on the main looper, whatever thread caused the change.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set once in init; it also guards against a second initialization.
     */
    private static Context app;

    private ResourcePacks() {}

    static synchronized void init(Context context) {
        if (app != null) return;
        app = context.getApplicationContext();
        File base = new File(app.getFilesDir(), "ResourcePacks");
        String debugBase = debugBase();
        // Used by every ResourceDownload: it accepts HTTPS only, plus plain HTTP to a loopback or
        // emulator-host address when a debug base is set, and such loopback connections bypass any
        // proxy.
        ResourceDownload.ConnectionFactory factory = url -> {
            boolean debugLoopback = "http".equals(url.getProtocol())
                    && debugBase != null
                    && ("127.0.0.1".equals(url.getHost()) || "10.0.2.2".equals(url.getHost()) || "localhost".equals(url.getHost()));
            // && binds tighter than ||, so a URL with user info is rejected even over HTTPS.
            if (!"https".equals(url.getProtocol()) && !debugLoopback || url.getUserInfo() != null)
                throw new IOException("HTTPS required");
            return (HttpURLConnection) (debugLoopback ? url.openConnection(Proxy.NO_PROXY) : url.openConnection());
        };
        for (Pack pack : Pack.values()) {
            Holder holder = new Holder(pack);
            packs.put(pack, holder);
            // A bad or unsupported catalog leaves core null and marks the pack FAILED with
            // catalogError, which makes download refuse every later attempt.
            try {
                holder.core = new ResourcePackCore(pack.id, catalog(pack, debugBase), base, new ResourceDownload(factory, null));
                holder.snapshot = inspect(holder);
            } catch (Exception exception) {
                holder.catalogError = "资源信息不可用，请更新 App 后重试。";
                holder.snapshot = new Snapshot(State.FAILED, 0, 0, holder.catalogError);
            }
        }
    }

    /**
     * Reads resource-packs/<id>.json from the assets through ScoreStudioActivity.bounded with a
     * limit of 1 << 20 bytes, then turns its artifacts into core items.
     */
    private static ResourcePackCore.Catalog catalog(Pack pack, String debugBase) throws IOException, JSONException {
        JSONObject root;
        try (InputStream input = app.getAssets().open("resource-packs/" + pack.id + ".json")) {
            root = new JSONObject(new String(ScoreStudioActivity.bounded(input, 1 << 20), StandardCharsets.UTF_8));
        }
        // Only schema 1 is understood; any other value fails the whole pack.
        if (root.getInt("schema") != 1) throw new IOException("Unsupported resource pack catalog");
        String revision = root.getString("revision");
        // Every artifact must sit under a folder tied to the revision, e.g. id score-ocr with
        // revision r7 gives PUBLIC + res/android/score-ocr-r7/.
        String base = PUBLIC + "res/android/" + pack.id + "-" + revision + "/";
        JSONArray literal = root.getJSONArray("artifacts");
        ArrayList<ResourcePackCore.Item> items = new ArrayList<>();
        for (int index = 0; index < literal.length(); index += 1) {
            JSONObject item = literal.getJSONObject(index);
            String relative = item.getString("path");
            String url = item.getString("url");
            // Each url must equal base + path + .gz exactly and gzip must be true, so a catalog
            // entry cannot point its path at another location.
            if (!url.equals(base + relative + ".gz") || !item.getBoolean("gzip"))
                throw new IOException("Invalid pinned resource");
            // The prefix is swapped only after the pin check, so the revision folder and path are
            // kept under a debug base.
            if (debugBase != null) url = debugBase + url.substring(PUBLIC.length());
            // Sizes and digests are taken from the catalog as given; the two boolean flags are the
            // same for every item.
            items.add(new ResourcePackCore.Item(relative, new ResourceDownload.Artifact(
                    url,
                    item.getLong("downloadBytes"),
                    item.getString("downloadSha256"),
                    item.getLong("bytes"),
                    item.getString("sha256"),
                    true,
                    false)));
        }
        return new ResourcePackCore.Catalog(revision, items);
    }

    /**
     * Derives a resting state from disk: READY reports total as both counts so percent gives 100,
     * and otherwise any partial bytes show as PAUSED rather than MISSING.
     */
    private static Snapshot inspect(Holder holder) {
        ResourcePackCore core = holder.core;
        long total = core.catalog.downloadBytes();
        if (core.installed()) return new Snapshot(State.READY, total, total, null);
        long downloaded = core.downloaded();
        return new Snapshot(downloaded > 0 ? State.PAUSED : State.MISSING, downloaded, total, null);
    }

    static Snapshot snapshot(Pack pack) {
        Holder holder = packs.get(pack);
        // Before init, or for a pack without a holder, a fresh FAILED snapshot with no message is
        // returned.
        return holder == null ? new Snapshot(State.FAILED, 0, 0, null) : holder.snapshot;
    }

    static boolean installed(Pack pack) { return snapshot(pack).state() == State.READY; }
    static boolean busy(Pack pack) { Holder holder = packs.get(pack); return holder != null && holder.working; }
    /**
     * True only between a pause request and the worker finishing, because the worker clears both
     * flags in its finally block.
     */
    static boolean pausing(Pack pack) { Holder holder = packs.get(pack); return holder != null && holder.working && holder.pauseRequested; }
    static boolean anyDownloading() {
        for (Holder holder : packs.values()) if (holder.working) return true;
        return false;
    }
    static long bytes(Pack pack) { Holder holder = packs.get(pack); return holder == null || holder.core == null ? 0 : holder.core.catalog.bytes(); }
    /**
     * Clamped at zero so a snapshot whose downloaded exceeds total never yields a negative size.
     */
    static long remaining(Pack pack) { Snapshot snapshot = snapshot(pack); return Math.max(0, snapshot.total() - snapshot.downloaded()); }
    /**
     * Bumped by changed, so a caller that saw an earlier value can tell that the pack has since
     * become READY.
     */
    static int generation(Pack pack) { Holder holder = packs.get(pack); return holder == null ? 0 : holder.generation; }

    static boolean contains(Pack pack, String path) {
        Holder holder = packs.get(pack);
        return holder != null && holder.core != null && holder.core.catalog.contains(path);
    }

    static File file(Pack pack, String path) {
        Holder holder = packs.get(pack);
        // Files are handed out only when READY and the path is in the catalog; otherwise callers
        // get null.
        if (holder == null || holder.core == null || holder.snapshot.state() != State.READY || !holder.core.catalog.contains(path)) return null;
        return holder.core.file(path);
    }

    static String statusTitle(Pack pack) {
        Snapshot snapshot = snapshot(pack);
        // A pending pause takes priority, because the snapshot still says DOWNLOADING until the
        // worker actually stops.
        if (pausing(pack)) return L10n.t("暂停中");
        return switch (snapshot.state()) {
            case MISSING -> L10n.t("未下载");
            case PAUSED -> L10n.t("已暂停");
            case DOWNLOADING -> L10n.t("下载中") + " " + percent(snapshot) + "%";
            case VERIFYING -> L10n.t("校验中");
            case READY -> L10n.t("已就绪");
            case FAILED -> L10n.t("未就绪");
        };
    }

    static int percent(Snapshot snapshot) {
        // Uses a double to avoid long overflow and clamps to 0..100; e.g. 3 of 8 bytes gives 37.5,
        // cast down to 37, and a zero total gives 0.
        return snapshot.total() <= 0 ? 0 : (int) Math.min(100, Math.max(0, snapshot.downloaded() * 100.0 / snapshot.total()));
    }

    static void addListener(Runnable listener) { listeners.add(listener); }
    static void removeListener(Runnable listener) { listeners.remove(listener); }

    /**
     * generation is bumped before the post, so listeners see the new value when they run.
     */
    private static void changed(Holder holder) {
        holder.generation += 1;
        main.post(() -> {
            for (Runnable listener : listeners) listener.run();
        });
    }

    /**
     * Returns without effect if the catalog failed, the pack is READY or a run is in flight; being
     * synchronized makes the working check and set one step against another download call.
     */
    static synchronized void download(Context context, Pack pack) {
        Holder holder = packs.get(pack);
        if (holder == null || holder.working || holder.catalogError != null || holder.snapshot.state() == State.READY) return;
        holder.working = true;
        holder.pauseRequested = false;
        // Shows DOWNLOADING at once, keeping any earlier byte counts, before the worker has begun.
        holder.snapshot = new Snapshot(State.DOWNLOADING, holder.snapshot.downloaded(), holder.snapshot.total(), null);
        ResourcePackService.start(context);
        holder.worker.execute(() -> {
            try {
                // install polls the pause flag through the supplier and reports progress through
                // the callback, which replaces the snapshot from the worker thread.
                holder.core.install(() -> holder.pauseRequested,
                        (downloaded, total, verifying) -> holder.snapshot = new Snapshot(
                                verifying ? State.VERIFYING : State.DOWNLOADING,
                                downloaded,
                                total,
                                null));
                // After install returns, the final state is re-read from disk, and listeners are
                // told only if that reads READY.
                holder.snapshot = inspect(holder);
                if (holder.snapshot.state() == State.READY) changed(holder);
            } catch (InterruptedIOException exception) {
                // An interrupted read after a pause request is stored as PAUSED with no message;
                // otherwise it is logged as a timeout and shown as FAILED.
                if (!holder.pauseRequested) Log.w("ResourcePacks", pack.id + " download timed out", exception);
                holder.snapshot = new Snapshot(
                        holder.pauseRequested ? State.PAUSED : State.FAILED,
                        holder.core.downloaded(),
                        holder.snapshot.total(),
                        holder.pauseRequested ? null : message(exception));
            } catch (Exception exception) {
                Log.w("ResourcePacks", pack.id + " download failed", exception);
                holder.snapshot = new Snapshot(
                        State.FAILED,
                        holder.core.downloaded(),
                        holder.snapshot.total(),
                        message(exception));
            } finally {
                // Both flags are cleared on every exit path so a new download can start and
                // pausing stops reporting true.
                holder.working = false;
                holder.pauseRequested = false;
            }
        });
    }

    /**
     * Only sets a flag; the state changes later, when the worker notices it, not when this
     * returns.
     */
    static void pause(Pack pack) {
        Holder holder = packs.get(pack);
        if (holder != null && holder.working) holder.pauseRequested = true;
    }

    static void pauseAll() { for (Pack pack : Pack.values()) pause(pack); }

    /**
     * Maps a failure to one of three fixed user messages by searching the exception text for
     * marker words; a null message falls through to the generic network text.
     */
    private static String message(Exception exception) {
        String text = exception.getMessage() == null ? "" : exception.getMessage();
        if (text.contains("RESOURCE_DISK_FULL") || text.contains("ENOSPC")) return "存储空间不足，请清理后重试。";
        if (text.contains("HASH_MISMATCH") || text.contains("SIZE_MISMATCH")) return "资源校验失败，请重试下载。";
        return "下载未完成，请检查网络后继续。";
    }

    // Optional base URL that replaces PUBLIC in artifact URLs; none in this build.
    private static String debugBase() { return null; }

    /**
     * Per-pack state shared by the UI thread and the pack's worker; the fields read across threads
     * are volatile, and the single-thread executor runs one pack's installs in order.
     */
    private static final class Holder {
        final Pack pack;
        final ExecutorService worker;
        ResourcePackCore core;
        String catalogError;
        volatile Snapshot snapshot;
        volatile boolean working;
        volatile boolean pauseRequested;
        volatile int generation;

        Holder(Pack pack) {
            this.pack = pack;
            // The thread name carries the pack id so each pack's worker can be told apart.
            worker = Executors.newSingleThreadExecutor(call -> new Thread(call, "resource-pack-" + pack.id));
        }
    }
}
