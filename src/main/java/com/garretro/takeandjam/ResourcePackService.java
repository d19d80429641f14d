/*
 * Runs as a foreground data-sync service while any resource pack is downloading, holding a partial
 * wake lock and showing an ongoing progress notification. onStartCommand posts the notification. A
 * one-second tick on the main looper then refreshes it from ResourcePacks snapshots until no pack
 * is downloading, and at that point the service removes the notification and stops. The
 * notification's pause action re-enters onStartCommand with ACTION_PAUSE, which pauses all packs
 * before the usual refresh.
 */
package com.garretro.takeandjam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.garretro.takeandjam.ResourcePacks.Pack;
import com.garretro.takeandjam.ResourcePacks.Snapshot;
import com.garretro.takeandjam.ResourcePacks.State;

/**
 * Foreground host that keeps resource-pack downloads running and shows their progress. The
 * service itself does not download; ResourcePacks holds the pack states.
 */
public final class ResourcePackService extends Service {

  private static final String CHANNEL = "resource-packs";
  private static final String ACTION_PAUSE = "com.garretro.takeandjam.RESOURCE_PACK_PAUSE";
  private static final int NOTIFICATION_ID = 23;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Stops the service as soon as no pack is downloading; otherwise it refreshes the notification
   * and reschedules itself one second later.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!ResourcePacks.anyDownloading()) {
        finish();
        return;
      }
      update();
      handler.postDelayed(this, 1000);
    }
  };
  /**
   * Records whether startForeground has been called; update() uses it to choose between
   * startForeground and a plain notify.
   */
  private boolean foreground;
  private PowerManager.WakeLock wake;

  /**
   * Any RuntimeException thrown by startForegroundService is swallowed, so callers get no signal
   * when the service does not start.
   */
  static void start(Context context) {
    try {
      context.startForegroundService(
          new Intent(context, ResourcePackService.class));
    } catch (RuntimeException ignored) {
      // Start failures are ignored.
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
      ResourcePacks.pauseAll();
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(
        CHANNEL,
        L10n.t("资源下载"),
        NotificationManager.IMPORTANCE_LOW));
    // update() runs before the check so that startForeground is called even when the service is
    // about to stop. A service started through startForegroundService must enter the foreground.
    update();
    if (!ResourcePacks.anyDownloading()) {
      finish();
      return START_NOT_STICKY;
    }
    // The wake lock is created once per service instance. Because it is not reference-counted, the
    // single release in onDestroy frees it. Its timeout of 6 × 60 × 60,000 ms = 21,600,000 ms
    // releases it after six hours in any case.
    if (wake == null) {
      PowerManager power = getSystemService(PowerManager.class);
      wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
          "takeandjam:resource-packs");
      wake.setReferenceCounted(false);
      wake.acquire(6L * 60L * 60_000L);
    }
    // Removing the pending tick first keeps repeated start commands from stacking several tick
    // loops.
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, 1000);
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacks(tick);
    if (wake != null && wake.isHeld()) wake.release();
    super.onDestroy();
  }

  /**
   * Aggregates only busy packs: their bytes are summed and their titles joined with a separator
   * for the notification title. Percent is capped at 100 and stays 0 while the total is zero; 50
   * MB of 200 MB gives 25.
   */
  private void update() {
    int percent = 0;
    long downloaded = 0;
    long total = 0;
    boolean verifying = false;
    StringBuilder names = new StringBuilder();
    for (Pack pack : Pack.values()) {
      if (!ResourcePacks.busy(pack)) continue;
      Snapshot snapshot = ResourcePacks.snapshot(pack);
      downloaded += snapshot.downloaded();
      total += snapshot.total();
      verifying |= snapshot.state() == State.VERIFYING;
      if (names.length() > 0) names.append(" · ");
      names.append(pack.title());
    }
    if (total > 0) {
      percent = (int) Math.min(100, downloaded * 100.0 / total);
    }
    // Tapping the notification opens SettingsActivity with NEW_TASK and CLEAR_TOP set.
    PendingIntent open = PendingIntent.getActivity(
        this,
        4,
        new Intent(this, SettingsActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE
            | PendingIntent.FLAG_UPDATE_CURRENT);
    // The pause action sends ACTION_PAUSE back to this service's onStartCommand.
    PendingIntent pause = PendingIntent.getService(
        this,
        5,
        new Intent(this, ResourcePackService.class)
            .setAction(ACTION_PAUSE),
        PendingIntent.FLAG_IMMUTABLE
            | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new Notification.Builder(
        this,
        CHANNEL)
        .setSmallIcon(R.drawable.ic_music)
        .setContentTitle(
            L10n.t(verifying ? "校验中" : "下载中")
                + " · " + names + " " + percent + "%")
        .setContentText(
            AiResources.formatSize(downloaded)
                + " / " + AiResources.formatSize(total))
        .setProgress(100, percent, false)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setContentIntent(open)
        .addAction(new Notification.Action.Builder(
            null,
            L10n.t("暂停下载"),
            pause).build())
        .build();
    // The first update puts the service in the foreground; later updates only replace the
    // notification under the same id.
    if (!foreground) {
      startForeground(
          NOTIFICATION_ID,
          notification,
          android.content.pm.ServiceInfo
              .FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      foreground = true;
    } else {
      getSystemService(NotificationManager.class)
          .notify(NOTIFICATION_ID, notification);
    }
  }

  /**
   * Cancels the tick, leaves the foreground while removing the notification, then stops; onDestroy
   * releases the wake lock afterward.
   */
  private void finish() {
    handler.removeCallbacks(tick);
    stopForeground(STOP_FOREGROUND_REMOVE);
    foreground = false;
    stopSelf();
  }
}
