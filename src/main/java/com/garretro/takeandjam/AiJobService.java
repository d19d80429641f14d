/*
 * Keeps the process in the foreground while ScoreAiJobs reports busy AI score work, then posts a
 * completion notice and stops itself. start() asks the system to launch the service. Each
 * onStartCommand creates both notification channels, goes to the foreground once, marks the
 * background service as running on ScoreAiJobs, takes a partial wake lock once, and restarts a
 * two-second poll. The poll calls finish() on the first check where busy() is false. finish(),
 * onTimeout() and onDestroy() all cancel the poll, and the teardown paths clear the running flag
 * again.
 */
package com.garretro.takeandjam;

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

public final class AiJobService extends Service {
    private static final String CHANNEL = "ai-jobs";
    private static final String DONE_CHANNEL = "ai-jobs-done";
    private static final int ID = 31;
    private static final int DONE_ID = 32;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wake;
    private boolean foreground;
    /**
     * Runs on the main looper and reschedules itself only while jobs are busy, so the first idle
     * check ends the service through finish().
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!ScoreAiJobs.get(AiJobService.this).busy()) { finish(); return; }
            handler.postDelayed(this, 2_000L);
        }
    };

    static void start(Context context) {
        // A refused foreground start is swallowed, so callers get no signal that the service did
        // not run.
        try { context.startForegroundService(new Intent(context, AiJobService.class)); }
        catch (RuntimeException ignored) { }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, L10n.t("AI 任务进度"), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(
                new NotificationChannel(DONE_CHANNEL, L10n.t("AI 任务完成"), NotificationManager.IMPORTANCE_DEFAULT));
        // The flag is reset in finish(), so a start command after completion goes to the
        // foreground again with a fresh ongoing notice.
        if (!foreground) {
            startForeground(ID, ongoing(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            foreground = true;
        }
        ScoreAiJobs jobs = ScoreAiJobs.get(this);
        jobs.setBackgroundServiceRunning(true);
        // Created once per service instance and not reference-counted, so repeated start commands
        // never stack acquisitions and the single release in onDestroy() drops it; the timeout is
        // 10,800,000 ms.
        if (wake == null) {
            wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "takeandjam:ai-jobs");
            wake.setReferenceCounted(false);
            // Bounded to three hours.
            wake.acquire(3L * 60L * 60L * 1_000L);
        }
        // Removing first keeps repeated start commands from stacking several polls on the handler.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 2_000L);
        // The service is not recreated if the process is killed, so the next start() call has to
        // bring it back.
        return START_NOT_STICKY;
    }

    /**
     * Invoked when the system's foreground time limit for this service type runs out; it stops
     * polling and stops the service without posting the completion notice.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        handler.removeCallbacks(tick);
        stopSelf();
        ScoreAiJobs.get(this).setBackgroundServiceRunning(false);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        ScoreAiJobs.get(this).setBackgroundServiceRunning(false);
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    /**
     * The request code keeps the ongoing notice (0) and the done notice (1) as separate
     * PendingIntents, so FLAG_UPDATE_CURRENT on one never replaces the other; MainActivity is the
     * fallback when the package has no launch intent.
     */
    private PendingIntent open(int request) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) launch = new Intent(this, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, request, launch, flags);
    }

    /**
     * Indeterminate progress, because the service only knows busy or idle and has no percentage to
     * show.
     */
    private Notification ongoing() {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_music)
                .setContentTitle(L10n.t("AI 正在处理乐谱"))
                .setContentText(L10n.t("可以先离开，完成后会通知你"))
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open(0))
                .build();
    }

    /**
     * takeNotice() supplies the completion title; the ongoing notice is removed before the done
     * notice is posted on its own ID.
     */
    private void finish() {
        handler.removeCallbacks(tick);
        ScoreAiJobs jobs = ScoreAiJobs.get(this);
        String title = jobs.takeNotice();
        stopForeground(true);
        foreground = false;
        // Skip the completion notice while the app is in view.
        if (title != null && !title.isEmpty() && canNotify() && !ScoreAiJobs.get(this).visible()) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.notify(DONE_ID, new Notification.Builder(this, DONE_CHANNEL)
                    .setSmallIcon(R.drawable.ic_music)
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setContentIntent(open(1))
                    .build());
        }
        stopSelf();
    }

    /**
     * Below API 33 posting needs no runtime permission.
     */
    private boolean canNotify() {
        return Build.VERSION.SDK_INT < 33
                || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
