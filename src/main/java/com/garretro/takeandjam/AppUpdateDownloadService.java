/*
 * Runs an update download as a foreground data-sync service with a notification that shows
 * progress and offers a cancel action. Each start carries an attempt number from
 * UpdateDelivery.tasks, and only the current attempt may attach a worker thread. That thread runs
 * UpdateDelivery.run under a partial wake lock and hands its finish step back to the main thread.
 * A one-second tick refreshes the notification while the worker lives. Cancel intents, timeouts,
 * start failures and destruction each cancel or finish the attempt and stop the service.
 */
package com.garretro.takeandjam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/** Foreground transport for update downloads. */
public final class AppUpdateDownloadService extends Service {
    private static final int ID = 27;
    private static final String CHANNEL = "app-update";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each start id to the attempt it carried, so onTimeout can tell whether a timed-out
     * start still belongs to the running attempt.
     */
    private final Map<Integer, Long> startOwners = new HashMap<>();
    private long attempt;
    /**
     * Newest start id; stopSelfResult with it stops the service only if no later start has
     * arrived.
     */
    private int latestStartId;
    private Thread worker;
    private PowerManager.WakeLock wake;
    private boolean destroyed;
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or extra gives attempt 0, which current never accepts.
        long requested = intent == null ? 0 : intent.getLongExtra("attempt", 0);
        if (worker == null && UpdateDelivery.tasks.current(requested)) attempt = requested;
        latestStartId = startId;
        if (UpdateDelivery.tasks.current(requested)) startOwners.put(startId, requested);
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, L10n.t("版本更新"), NotificationManager.IMPORTANCE_LOW));
            // Foreground is entered before any early return, so every start, including a cancel,
            // first posts the notification.
            startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            // With no worker, the cancel finishes the attempt here; with a worker running, only
            // the cancel flag is set and completion is left to the worker's finish path.
            if (intent != null && "cancel".equals(intent.getAction())) {
                UpdateDelivery.tasks.cancel(requested);
                if (worker == null) {
                    UpdateDelivery.tasks.finish(requested, () -> {
                        UpdateDelivery.verifying = false;
                        UpdateDelivery.message = "下载已取消，可重新下载";
                    });
                    stopIfIdle();
                }
                return START_NOT_STICKY;
            }
            if (worker != null) return START_NOT_STICKY;
            // attach succeeds once per attempt, so a stale or repeated start only stops the
            // service if it is idle.
            if (!UpdateDelivery.tasks.attach(requested)) { stopIfIdle(); return START_NOT_STICKY; }
            attempt = requested;
            wake = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "takeandjam:app-update");
            wake.setReferenceCounted(false);
            // The lock is not reference-counted and is capped at six hours, so a single release
            // clears it.
            wake.acquire(6 * 60L * 60L * 1000L);
            // Copied into a local so the thread and its finish step keep this attempt even if the
            // field changes later.
            long current = attempt;
            worker = new Thread(() -> {
                try { UpdateDelivery.run(current); }
                finally { UpdateDelivery.tasks.workerFinished(current, handler::post, () -> completeWorker(current)); }
            }, "app-update-download");
            worker.start();
            handler.post(tick);
        } catch (RuntimeException e) {
            // If the failure came after the worker launched, it is cancelled and interrupted;
            // otherwise the attempt is finished with a retry message.
            if (worker != null && worker.isAlive()) {
                UpdateDelivery.tasks.cancel(attempt);
                worker.interrupt();
                stopTransport();
            } else {
                worker = null;
                UpdateDelivery.tasks.finish(requested, () -> {
                    UpdateDelivery.verifying = false;
                    UpdateDelivery.message = "无法开始下载，请重试";
                });
                stopTransport();
            }
        }
        return START_NOT_STICKY;
    }
    private void completeWorker(long finished) {
        // Ignores the completion of any attempt other than the one this service runs.
        if (attempt != finished) return;
        worker = null; attempt = 0; UpdateDelivery.verifying = false;
        handler.removeCallbacks(tick); releaseWake();
        // After onDestroy only state is cleared, because the service is already stopping.
        if (!destroyed) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelfResult(latestStartId); }
    }
    private void stopIfIdle() {
        if (worker == null) stopTransport();
    }
    private void releaseWake() {
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
    }
    private void stopTransport() {
        handler.removeCallbacks(tick);
        releaseWake();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelfResult(latestStartId);
    }
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (!destroyed && worker != null && UpdateDelivery.tasks.current(attempt)) {
            getSystemService(NotificationManager.class).notify(ID, notification()); handler.postDelayed(this, 1000);
        }
    } };
    private Notification notification() {
        // Received bytes as a percentage of the target size, capped at 100; 3,000,000 of
        // 12,000,000 bytes shows 25.
        int progress = UpdateDelivery.target == null ? 0 : (int) Math.min(
            100, UpdateDelivery.received * 100L / UpdateDelivery.target.bytes());
        PendingIntent open = PendingIntent.getActivity(this, ID, new Intent(this, AppUpdateActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Carries the attempt number, so a cancel action from an older attempt matches no current
        // attempt and cancels nothing.
        PendingIntent cancel = PendingIntent.getService(this, ID + 1, new Intent(this,
            AppUpdateDownloadService.class).setAction("cancel").putExtra("attempt", attempt),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_music)
            .setContentTitle(L10n.t("版本更新"))
            .setContentText(L10n.t(UpdateDelivery.verifying ? "校验中" : "下载中") + " " + progress + "%")
            .setProgress(100, progress, UpdateDelivery.verifying).setContentIntent(open)
            .setOnlyAlertOnce(true).setOngoing(true)
            .addAction(new Notification.Action.Builder(null, L10n.t("取消下载"), cancel).build()).build();
    }
    @Override public void onTimeout(int startId, int type) {
        long owner = startOwners.getOrDefault(startId, 0L);
        // Acts only if the timed-out start belongs to the running attempt and that attempt is
        // still current.
        if (owner != attempt || !UpdateDelivery.tasks.current(owner)) return;
        UpdateDelivery.tasks.cancel(owner);
        if (worker != null) {
            worker.interrupt();
            stopTransport();
        } else {
            UpdateDelivery.tasks.finish(attempt, () -> {
                UpdateDelivery.verifying = false;
                UpdateDelivery.message = "下载已取消，可重新下载";
            });
            stopTransport();
        }
    }
    @Override public void onDestroy() {
        destroyed = true; handler.removeCallbacks(tick); releaseWake();
        // A running worker is cancelled and interrupted; without one, the attempt is finished
        // directly and verifying is cleared.
        if (worker != null) {
            UpdateDelivery.tasks.cancel(attempt);
            worker.interrupt();
        } else {
            UpdateDelivery.tasks.finish(attempt, () -> UpdateDelivery.verifying = false);
        }
        super.onDestroy();
    }
}
