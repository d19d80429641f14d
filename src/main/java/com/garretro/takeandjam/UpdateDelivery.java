/*
 * Takes a downloaded app update from the update screen through download, verification and handoff
 * to the system installer, keeping progress in static fields that the UI reads through render and
 * snapshot. init restores a pending release saved in SharedPreferences. start records the release
 * and launches the download service with a generation from AppUpdateTask. run, called with that
 * generation, downloads to a fixed file and then checks size, hash, package and signers. install
 * re-validates on a worker thread and opens the installer on the main thread, and discard deletes
 * every file that belongs to the download.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class UpdateDelivery {
    static AppUpdateCore.Release target;
    static final AppUpdateTask tasks = new AppUpdateTask();
    /**
     * Worker threads write these fields and the UI reads them, so they are volatile. message holds
     * text passed through L10n.t, and an empty string means nothing to show.
     */
    static volatile long received;
    static volatile boolean verified, verifying;
    static volatile String message = "";
    private static Context app; private static SharedPreferences prefs;

    static boolean busy() { return tasks.busy(); }
    /**
     * Joins busy, verifying, verified, received and message with colons, for example
     * "true:false:false:1048576:".
     */
    static String snapshot() { return busy() + ":" + verifying + ":" + verified + ":" + received + ":" + message; }
    static File file(Context c) { return new File(new File(c.getFilesDir(), "app-update"), "update.apk"); }
    /**
     * Must run before start, run, install or discard, because they all use app and prefs.
     */
    static void init(Context c) {
        app = c.getApplicationContext();
        prefs = app.getSharedPreferences("apk-update", Context.MODE_PRIVATE);
        try {
            String raw = prefs.getString("target", null);
            if (raw != null) target = AppUpdateCore.release(AppUpdates.object(new JSONObject(raw)), "android-mainland");
        } catch (Exception ignored) { discard(); prefs.edit().clear().apply(); }
        cleanup(c);
        // A target still present after cleanup at startup is treated as an interrupted download:
        // the retry message is shown, and received starts from the partial file's size.
        if (target != null) {
            message = "下载中断，请重试";
            File p = ResourceDownload.partial(file(app));
            received = p.isFile() ? p.length() : 0;
        }
    }

    static void cleanup(Context c) {
        // Once the installed version code reaches the target's and no task is running, the update
        // is complete and all its state is dropped.
        if (target != null && AppUpdates.installed() >= target.code() && !busy()) {
            discard(); target = null; prefs.edit().clear().apply(); message = "";
        }
    }

    static void render(AppUpdateActivity a, LinearLayout content, AppUpdateCore.Release r) {
        a.add(content, a.text(L10n.t("安装包大小") + "  " + Formatter.formatFileSize(a, r.bytes()),
                14, 0xff82776b), LinearLayout.LayoutParams.WRAP_CONTENT, 12);
        // A match needs both the same version code and the same hash.
        boolean matches = target != null && target.code() == r.code() && target.sha256().equals(r.sha256());
        if (busy()) {
            // The percentage is received*100/bytes capped at 100; for example, 3,000,000 of
            // 12,000,000 bytes gives 25.
            a.add(content, a.text(L10n.t(verifying ? "校验中" : "下载中") + "  "
                    + (target == null ? 0 : Math.min(100, received * 100 / target.bytes())) + "%", 16,
                    0xff30271f), LinearLayout.LayoutParams.WRAP_CONTENT, 12);
            ProgressBar p = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            p.setMax(100); p.setProgress(target == null ? 0 : (int) Math.min(100, received * 100 / target.bytes()));
            a.add(content, p, 8, 8);
            a.add(content, a.button(L10n.t("取消下载"), UpdateDelivery::cancel), LinearLayout.LayoutParams.WRAP_CONTENT, 12);
            return;
        }
        if (!message.isEmpty()) a.add(content, a.text(L10n.t(message), 15, 0xff82776b), LinearLayout.LayoutParams.WRAP_CONTENT, 12);
        // The install button needs a matching release, a passed verification and the file on disk.
        // Otherwise a download button is shown, labelled as a retry whenever a message is present.
        if (matches && verified && file(app).isFile()) {
            a.add(content, a.text(L10n.t("安装包已校验，安装需由系统确认。"), 14, 0xff82776b), LinearLayout.LayoutParams.WRAP_CONTENT, 12);
            a.add(content, a.button(L10n.t("安装更新"), () -> install(a)), LinearLayout.LayoutParams.WRAP_CONTENT, 12);
        } else a.add(content, a.button(L10n.t(message.isEmpty() ? "下载更新" : "重试下载"), () -> start(a, r)), LinearLayout.LayoutParams.WRAP_CONTENT, 12);
    }

    static synchronized void start(Context c, AppUpdateCore.Release r) {
        long generation = tasks.begin();
        // A zero generation means begin started no task, so no state is changed.
        if (generation == 0) return;
        // A different version code or hash deletes the old files, so bytes from another build are
        // not kept.
        if (target == null || target.code() != r.code() || !target.sha256().equals(r.sha256())) discard();
        target = r; verified = verifying = false; message = ""; received = ResourceDownload.partial(file(app)).length();
        try {
            JSONObject record = new JSONObject().put("version", r.version()).put("versionCode", r.code())
                    .put("notes", new JSONObject(r.notes())).put("url", r.url()).put("bytes", r.bytes())
                    .put("sha256", r.sha256());
            // Uses commit instead of apply so the target is written before the service starts;
            // init reads it back after a restart.
            if (!prefs.edit().putString("target", record.toString()).commit()) throw new IOException("metadata");
            // The generation goes to the service as "attempt", and a null component from
            // startForegroundService counts as failure.
            if (c.startForegroundService(new Intent(c, AppUpdateDownloadService.class)
                    .putExtra("attempt", generation)) == null) throw new IOException("service");
        } catch (Exception ignored) {
            // Any failure here ends the generation through tasks.finish with a cannot-start
            // message.
            tasks.finish(generation, () -> { verifying = false; message = "无法开始下载，请重试"; });
        }
    }

    static void run(long g) {
        try {
            // Reads the shared static target that start set; no copy is kept per attempt.
            AppUpdateCore.Release r = target; if (r == null) throw new IOException("target");
            AppUpdateCore.validateApkUrl(r.url());
            ResourceDownload.Artifact artifact = new ResourceDownload.Artifact(r.url(), r.bytes(), r.sha256(), r.bytes(),
                    r.sha256(), false, false);
            // The progress callback updates received and verifying as bytes arrive, and the cancel
            // check lets ensure stop early.
            new ResourceDownload().ensure(artifact, file(app), () -> tasks.cancelled(g), (written, total, validating) -> {
                received = written; verifying = validating;
            });
            if (tasks.cancelled(g)) throw new InterruptedIOException();
            // verifying is set before validate, so a failure inside validate is classed below as a
            // verification failure, which discards the file.
            verifying = true; validate(r); if (tasks.cancelled(g)) throw new InterruptedIOException();
            verified = true; message = "";
        } catch (InterruptedIOException ignored) {
            // An interruption caused by cancel discards the files; any other interruption keeps
            // them and reports a network error.
            if (tasks.cancelled(g)) { discard(); message = "下载已取消，可重新下载"; }
            else { verified = false; message = "下载失败，请检查网络并重试"; }
        } catch (Exception e) {
            verified = false;
            String text = e.getMessage();
            // Disk-full keeps the files. Failures during verification and size or hash mismatches
            // discard them, and anything else is reported as a network error with the partial file
            // kept.
            if (text != null && text.contains("DISK_FULL")) message = "存储空间不足，请释放空间后重试";
            else if (verifying || text != null && (text.contains("SIZE_MISMATCH") || text.contains("HASH_MISMATCH"))) {
                discard(); message = "安装包校验失败，请重新下载";
            } else message = "下载失败，请检查网络并重试";
        } finally { verifying = false; }
    }

    static void cancel() { tasks.cancel(tasks.active()); }
    /**
     * Clears verified and deletes the final file, the partial file and the unpacked temporary file
     * in the same directory.
     */
    static void discard() { verified = false; file(app).delete();
            ResourceDownload.partial(file(app)).delete();
            new File(file(app).getParentFile(), "update.apk.unpacked.tmp").delete(); }
    private static ResourceDownload.Artifact artifact(AppUpdateCore.Release r) {
        return new ResourceDownload.Artifact(r.url(), r.bytes(), r.sha256(), r.bytes(), r.sha256(), false, false);
    }
    static void validate(AppUpdateCore.Release r) throws Exception {
        if (!ResourceDownload.valid(artifact(r), file(app))) throw new IOException("invalid bytes/hash");
        PackageManager pm = app.getPackageManager();
        // The archive is read with signing certificates so the candidate's signers can be compared
        // with the installed app's.
        PackageInfo candidate = pm.getPackageArchiveInfo(file(app).getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (candidate == null) throw new IOException("invalid apk");
        // The package name, both version codes and both signer sets go to
        // AppUpdateCore.compatible, and a false result rejects the file.
        if (!AppUpdateCore.compatible(candidate.packageName, candidate.getLongVersionCode(),
                AppUpdates.installed(), r.code(), signatures(installed), signatures(candidate)))
            throw new IOException("incompatible apk");
    }

    static Set<String> signatures(PackageInfo info) {
        Set<String> values = new HashSet<>();
        // Prefers the current signers from signingInfo and falls back to the legacy signatures
        // field; if there are no signers, the set is empty.
        Signature[] signatures = info.signingInfo != null ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures != null) for (Signature signature : signatures) values.add(signature.toCharsString());
        return values;
    }

    static void install(AppUpdateActivity a) {
        // Without permission to request installs, a dialog offers this app's unknown-sources
        // settings page, and the user must tap install again after granting it.
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(a)
                    .setMessage(L10n.t("安装官网更新需要允许本应用安装未知应用。请在系统设置中授权，返回后再次点击安装更新。"))
                    .setNegativeButton(L10n.t("取消"), null)
                    .setPositiveButton(L10n.t("打开系统设置"), (d, w) -> {
                        try {
                            a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.getPackageName())));
                        } catch (RuntimeException ignored) { a.message("无法打开系统设置，请重试"); }
                    }).show();
            return;
        }
        long generation = tasks.begin(); if (generation == 0) return;
        verifying = true;
        new Thread(() -> {
            boolean ok;
            // Re-runs the full check on the file as it is now instead of trusting the earlier
            // verified flag; a cancel during the check counts as failure.
            try { validate(target); ok = !tasks.cancelled(generation); if (!ok) throw new IOException("cancelled"); }
            catch (Exception e) { ok = false; discard(); message = "安装包校验失败，请重新下载"; }
            final boolean valid = ok;
            // workerFinished receives a poster that runs the callback on the main looper, where
            // the activity is started.
            tasks.workerFinished(generation, action -> new Handler(Looper.getMainLooper()).post(action), () -> {
                verifying = false;
                // Skips the launch when the check failed, the activity is closing or the
                // generation was cancelled.
                if (!valid || a.isDestroyed() || a.isFinishing() || tasks.cancelled(generation)) return;
                try {
                    // The file lives in app-private storage, so the installer gets it through a
                    // content URI under this package's ".app-update" authority with a read grant.
                    Uri uri = Uri.parse("content://" + a.getPackageName() + ".app-update/update.apk");
                    a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                            "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (RuntimeException ignored) { a.message("无法打开系统安装程序，请重试"); }
            });
        }, "verify-update-install").start();
    }
}
