/*
 * Keeps the app alive as a foreground service while AnalysisWork has jobs running or AiResources
 * is downloading, and mirrors that progress in one ongoing notification. The start helpers launch
 * it. onStartCommand handles the pause and cancel actions, ensures the channels exist, takes a
 * wake lock and schedules tick. tick re-polls both sources once a second through update until
 * neither reports work. finish then replaces the progress notification with a completion notice
 * and stops the service. The foreground flag tells update whether to promote the service or just
 * re-post, and resourcesNotification decides whose result message finish shows.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Foreground service that shows progress of the analysis queue and of resource downloads,
 * holding a partial wake lock while work is running.
 */
public final class StemService extends Service {
    private static final String CHANNEL = "stems";
    private static final String DONE_CHANNEL = "stems-done";
    /**
     * Both progress views post under this id, so the download and analysis notifications replace
     * each other rather than stacking.
     */
    private static final int ID = 21;
    /**
     * A separate id keeps the completion notice from being removed by stopForeground(true) in
     * finish.
     */
    private static final int DONE_ID = 22;
    private static final String CANCEL = "com.garretro.takeandjam.STEM_CANCEL";
    private static final String PAUSE = "com.garretro.takeandjam.STEM_PAUSE";
    private static final String RESOURCE_DOWNLOAD =
            "com.garretro.takeandjam.RESOURCE_DOWNLOAD";

    /**
     * Posting to the main looper runs tick on the same thread as the service callbacks, so the
     * fields below are only touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wake;
    private boolean foreground;
    private boolean resourcesNotification;
    /**
     * Holds the last non-empty analysis title, so the completion notice can still name the track
     * after the running summary's title has gone empty.
     */
    private String lastTitle = "";

    static void start(Context context) { start(context, false); }
    static void startResources(Context context) { start(context, true); }

    /**
     * Any RuntimeException from the start call is swallowed; the caller carries on and no service
     * runs.
     */
    private static void start(Context context, boolean resources) {
        try {
            Intent intent = new Intent(context, StemService.class);
            if (resources) intent.setAction(RESOURCE_DOWNLOAD);
            context.startForegroundService(intent);
        } catch (RuntimeException ignored) {
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This only ever sets the flag; update clears it once analysis work is showing.
        if (intent != null && RESOURCE_DOWNLOAD.equals(intent.getAction())) {
            resourcesNotification = true;
        }
        // Each notification has its own action: one pauses a resource download, the other
        // cancels all analysis.
        if (intent != null && PAUSE.equals(intent.getAction())) {
            if (AiResources.isDownloading()) AiResources.pause();
        }
        if (intent != null && CANCEL.equals(intent.getAction())) {
            AnalysisWork.cancelAll();
        }
        channels();
        // Even with nothing to show, the service is promoted first, because a service started with
        // startForegroundService must call startForeground. finish removes that notification
        // straight away.
        if (!AnalysisWork.anyRunning() && !AiResources.isDownloading()) {
            enterForeground(notification(0, "", 0));
            finish();
            return START_NOT_STICKY;
        }
        // The wake lock is created once per service instance. It is not reference counted, so the
        // single release in onDestroy frees it. The timeout caps it at 6 × 60 × 60,000 =
        // 21,600,000 ms, six hours.
        if (wake == null) {
            wake = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "takeandjam:stems");
            wake.setReferenceCounted(false); wake.acquire(6 * 60 * 60_000L);
        }
        update();
        // Removing before posting keeps exactly one tick chain alive when onStartCommand is
        // delivered repeatedly.
        handler.removeCallbacks(tick); handler.postDelayed(tick, 1_000);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        handler.removeCallbacks(tick);
        // isHeld guards the case where the six-hour timeout has already released the lock.
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    private final Runnable tick = new Runnable() { public void run() {
        // The loop ends simply by not re-posting. finish also removes any pending tick.
        if (!AnalysisWork.anyRunning() && !AiResources.isDownloading()) finish();
        else {
            update(); handler.postDelayed(this, 1_000);
        } }};

    private void channels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists keeps its user settings, so calling this on every
        // start is harmless. The low importance keeps per-second progress updates silent.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                L10n.t("分轨进度"), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(DONE_CHANNEL,
                L10n.t("分轨完成"), NotificationManager.IMPORTANCE_DEFAULT));
    }

    private void enterForeground(Notification first) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the service type is passed explicitly as data sync.
            startForeground(ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID, first);
        }
        foreground = true;
    }

    private void update() {
        // The download view is shown only when no analysis is running; if both are active,
        // analysis progress wins.
        if (!AnalysisWork.anyRunning() && AiResources.isDownloading()) {
            resourcesNotification = true;
            Notification notification = resourceNotification();
            if (!foreground) enterForeground(notification);
            else getSystemService(NotificationManager.class).notify(ID, notification);
            return;
        }
        resourcesNotification = false;
        // The summary is read as a three-slot array: pending count, title and progress fraction.
        // The casts fail if those types change.
        Object[] snapshot = AnalysisWork.runningSummary();
        int pending = (Integer) snapshot[0]; String title = (String) snapshot[1];
        double fraction = (Double) snapshot[2];
        if (!title.isEmpty()) lastTitle = title;
        Notification notification = notification(pending, title, fraction);
        if (!foreground) enterForeground(notification);
        else getSystemService(NotificationManager.class).notify(ID, notification);
    }

    private Notification resourceNotification() {
        AiResources.Snapshot s = AiResources.snapshot();
        // For example, 30 MB of 120 MB gives 25. The value is capped at 100, and an unknown total
        // of 0 shows 0 instead of dividing by zero.
        int percent = s.total() > 0
                ? (int) Math.min(100.0, s.downloaded() * 100.0 / s.total()) : 0;
        PendingIntent intent = PendingIntent.getActivity(this, 3, new Intent(this,
                        MusicActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This shares request code 1 with the cancel intent. Their different actions keep them
        // distinct PendingIntents.
        PendingIntent pause = PendingIntent.getService(this, 1,
                new Intent(this, StemService.class).setAction(PAUSE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_music)
                .setContentTitle(L10n.t(s.state() == AiResources.State.VERIFYING
                        ? "正在校验分轨资源…" : "正在下载分轨资源…"))
                .setContentText(AiResources.formatSize(s.downloaded()) + " / "
                        + AiResources.formatSize(s.total()))
                .setProgress(100, percent, false).setOnlyAlertOnce(true)
                .setOngoing(true).setContentIntent(intent)
                .addAction(new Notification.Action.Builder(null, L10n.t("暂停下载"), pause)
                        .build()).build();
    }

    private Notification notification(int pending, String title, double fraction) {
        // The fraction is clamped to 0..1 before scaling. For example, 0.456 becomes 46 and 1.3
        // becomes 100.
        int percent = (int) Math.round(Math.min(1, Math.max(0, fraction)) * 100);
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this,
                        MusicActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent cancel = PendingIntent.getService(this, 1,
                new Intent(this, StemService.class).setAction(CANCEL),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // pending includes the running track, so pending 3 fills the placeholder with 2 queued
        // tracks. Otherwise the second localized message is shown.
        String detail = pending > 1
                ? L10n.t("还有 {0} 首在排队").replace("{0}", String.valueOf(pending - 1))
                : L10n.t("AI 模型正在本机运行，无需流量");
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_music)
                .setContentTitle(L10n.t("正在分轨") + (title.isEmpty() ? "" : " · " + title)
                        + " " + percent + "%")
                .setContentText(detail).setProgress(100, percent, pending == 0)
                .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(intent)
                .addAction(new Notification.Action.Builder(null, L10n.t("取消"), cancel).build())
                .build();
    }

    private void finish() {
        handler.removeCallbacks(tick);
        // The flag picks which subsystem's last result becomes the completion title.
        String done = resourcesNotification
                ? AiResources.lastResult() : AnalysisWork.lastResultMessage();
        // The ongoing notification is removed before the completion notice goes out under its own
        // id.
        stopForeground(true); foreground = false;
        // A null or empty result posts nothing, as does a missing notification permission.
        if (done != null && !done.isEmpty() && canNotify()) {
            PendingIntent intent = PendingIntent.getActivity(this, 2, new Intent(this,
                            MusicActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            getSystemService(NotificationManager.class).notify(DONE_ID,
                    new Notification.Builder(this, DONE_CHANNEL)
                            .setSmallIcon(R.drawable.ic_music).setContentTitle(done)
                            .setContentText(lastTitle).setAutoCancel(true)
                            .setContentIntent(intent).build());
        }
        stopSelf();
    }

    private boolean canNotify() {
        // API 33 added the runtime POST_NOTIFICATIONS permission. Earlier versions need no check.
        return Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
