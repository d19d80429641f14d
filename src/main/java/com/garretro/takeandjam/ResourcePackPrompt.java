/*
 * Shows a sheet that asks the user to download a resource pack, refreshes its progress every 250
 * ms, and runs an optional continuation once the pack is ready. The static dialog, continuation
 * and quietUntil fields keep only one prompt on screen at a time. They also make automatic offers
 * wait 1.5 s after the last prompt closes. offer and offerOnEntry respect that quiet period, while
 * require does not. start runs the download after a one-time notification permission request.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Resource-pack download prompt.  Offers the prompt once on entry and always on an
 * explicit request; closing it leaves a running download going.
 */
final class ResourcePackPrompt {
    /**
     * Runs the entry retries and the refresh ticks on the main thread, where the views they update
     * live.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The sheet now showing, or null. Only that same sheet's dismiss listener clears it, so it
     * acts as the one-prompt-at-a-time guard.
     */
    private static Dialog dialog;
    /**
     * Runs after dismissal only if the pack reached READY. It is cleared when the user closes the
     * sheet by choice.
     */
    private static Runnable continuation;
    /**
     * Uptime in milliseconds before which automatic offers stay silent. It is set to the dismissal
     * time plus 1500.
     */
    private static long quietUntil;

    private ResourcePackPrompt() {}

    /**
     * Adds no continuation; if any guard fails, nothing is shown and the call is simply dropped.
     */
    static void offer(Activity activity, ResourcePacks.Pack pack) {
        if (ResourcePacks.installed(pack) || dialog != null
                || SystemClock.uptimeMillis() < quietUntil) {
            return;
        }
        present(activity, pack, null);
    }

    /**
     * Unlike offer, this ignores the quiet period. If another prompt is already open, the request
     * is dropped and then never runs.
     */
    static void require(Activity activity, ResourcePacks.Pack pack, Runnable then) {
        if (ResourcePacks.installed(pack)) {
            then.run();
        } else if (dialog == null) {
            present(activity, pack, then);
        }
    }

    /**
     * Offers the one-time prompt once the activity has window focus.
     */
    static void offerOnEntry(Activity activity, ResourcePacks.Pack pack) {
        offerOnEntry(activity, pack, 0);
    }

    /**
     * The first try fires after 450 ms and each retry 500 ms later. Retries stop after generation
     * 60, so the last attempt comes 450 + 60 × 500 = 30450 ms after the first call.
     */
    private static void offerOnEntry(Activity activity, ResourcePacks.Pack pack,
                                     int generation) {
        String key = "resourcePackOffered." + pack.id;
        // Skips scheduling entirely once this pack's one-time offer has been used.
        if (AppSettings.prefs(activity).getBoolean(key, false)) return;
        main.postDelayed(() -> {
            if (activity.isFinishing() || activity.isDestroyed()
                    || ResourcePacks.installed(pack)) return;
            // Retry while the window lacks focus, another prompt is showing,
            // or the quiet period after the last prompt has not yet passed.
            if (!activity.hasWindowFocus() || dialog != null
                    || SystemClock.uptimeMillis() < quietUntil) {
                if (generation < 60) offerOnEntry(activity, pack, generation + 1);
                return;
            }
            // Checked again because the flag can be set while this callback waited.
            if (AppSettings.prefs(activity).getBoolean(key, false)) return;
            // The flag is stored before offering, so later entries never show the one-time prompt
            // again.
            AppSettings.prefs(activity).edit().putBoolean(key, true).apply();
            offer(activity, pack);
        }, generation == 0 ? 450 : 500);
    }

    /**
     * SDK 33 is the first level where POST_NOTIFICATIONS is a runtime permission. The request is
     * asynchronous, so the download below starts whatever the user answers.
     */
    static void start(Activity activity, ResourcePacks.Pack pack) {
        // Ask once for notification permission before downloading.
        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            boolean asked = AppSettings.prefs(activity)
                    .getBoolean("askedResourcePackNotifications", false);
            if (!asked) {
                AppSettings.prefs(activity).edit()
                        .putBoolean("askedResourcePackNotifications", true).apply();
                activity.requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 503);
            }
        }
        ResourcePacks.download(activity, pack);
    }

    private static void present(Activity activity, ResourcePacks.Pack pack,
                                Runnable then) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        int gap = IosUi.dp(activity, 16);
        final int wide = IosUi.dp(activity, 24);
        LinearLayout content = ParityUi.column(activity);
        content.setPadding(wide, IosUi.dp(activity, 4), wide, wide);
        content.setTag("resourcePrompt");
        content.addView(IosUi.text(activity, L10n.t(pack == ResourcePacks.Pack.SCORE_OCR
                ? "识别简谱需要本机识别模型，下载一次后可离线识别。"
                : "现在使用基础音色播放。下载后换成真实的钢琴、古典吉他、竖琴和小提琴音色，之后可离线使用。"), 16, IosUi.label(), false));
        content.addView(IosUi.text(activity, pack.detail(), 13, IosUi.secondary(), false),
                margin(activity, 8));

        // Range 0 to 100, matching the percentage from ResourcePacks.percent.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
        content.addView(bar, new LinearLayout.LayoutParams(-1, IosUi.dp(activity, 10)) {{
            topMargin = gap;
        }});
        TextView progress = IosUi.text(activity, "", 12, IosUi.secondary(), false);
        progress.setFontFeatureSettings("tnum");
        content.addView(progress, margin(activity, 6));
        TextView error = IosUi.text(activity, "", 13, 0xffd63c32, false);
        content.addView(error, margin(activity, 8));
        TextView ready = IosUi.text(activity, L10n.t("已就绪"), 16, 0xff34a853, true);
        ready.setGravity(Gravity.CENTER);
        content.addView(ready, margin(activity, 16));
        TextView primary = button(activity, true, "resourcePrompt.download");
        TextView later = button(activity, false, "resourcePrompt.later");
        content.addView(primary, margin(activity, 16));
        content.addView(later, margin(activity, 10));
        content.addView(IosUi.text(activity, L10n.t("也可以在 设置 → 本地存储 中下载。"), 12, IosUi.secondary(), false), margin(activity, 14));

        Dialog sheet = IosSheet.show(activity,
                L10n.t("下载{0}").replace("{0}", pack.title()), null, null, content,
                false, null);
        dialog = sheet;
        continuation = then;
        // A one-element array lets the refresh and dismiss lambdas share a mutable flag.
        boolean[] completed = new boolean[1];
        // Declare before assignment: the lambda needs a stable self-reference
        // for the next UI-refresh tick.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            // Ends the polling loop once a newer sheet has replaced this one or this one was
            // cleared.
            if (dialog != sheet) return;
            ResourcePacks.Snapshot snapshot = ResourcePacks.snapshot(pack);
            // Marking completion before closing lets the dismiss listener run the continuation.
            if (snapshot.state() == ResourcePacks.State.READY) {
                completed[0] = true;
                close(sheet, true);
                return;
            }
            boolean pausing = ResourcePacks.pausing(pack);
            // Counts PAUSED as active so the bar and size text stay visible while paused.
            boolean active = ResourcePacks.busy(pack)
                    || snapshot.state() == ResourcePacks.State.PAUSED;
            bar.setVisibility(active ? View.VISIBLE : View.GONE);
            progress.setVisibility(active ? View.VISIBLE : View.GONE);
            bar.setProgress(ResourcePacks.percent(snapshot));
            progress.setText(ResourcePacks.statusTitle(pack) + " · "
                    + AiResources.formatSize(snapshot.downloaded()) + " / "
                    + AiResources.formatSize(snapshot.total()));
            error.setVisibility(snapshot.error() == null ? View.GONE : View.VISIBLE);
            error.setText(snapshot.error() == null ? "" : L10n.t(snapshot.error()));
            ready.setVisibility(View.GONE);
            if (active) {
                // && binds tighter than ||, so the pause label shows when downloading and not
                // pausing, or while a pause is pending. Otherwise, for example in PAUSED, the
                // resume label shows.
                String title = snapshot.state() == ResourcePacks.State.DOWNLOADING && !pausing
                        || pausing ? "暂停下载" : "继续下载";
                label(primary, L10n.t(title), () -> {
                    if (ResourcePacks.busy(pack)) ResourcePacks.pause(pack);
                    else start(activity, pack);
                });
                // Dims and disables the primary button while a pause is settling or the files are
                // being verified.
                boolean button = !pausing
                        && snapshot.state() != ResourcePacks.State.VERIFYING;
                primary.setEnabled(button);
                primary.setAlpha(button ? 1f : .45f);
                label(later, L10n.t("后台继续下载"), () -> close(sheet, false));
            } else {
                primary.setEnabled(true);
                primary.setAlpha(1f);
                label(primary, L10n.t("下载") + " · "
                        + AiResources.formatSize(ResourcePacks.remaining(pack)), () -> start(activity, pack));
                label(later, L10n.t("暂不下载"), () -> close(sheet, false));
            }
            // Reschedules itself until the pack is READY or the sheet is dismissed.
            main.postDelayed(refresh[0], 250);
        };
        sheet.setOnDismissListener(closed -> {
            main.removeCallbacks(refresh[0]);
            // Only the current sheet may clear the guard and start the quiet period, so a stale
            // sheet cannot reset a newer one.
            if (dialog == sheet) {
                dialog = null;
                quietUntil = SystemClock.uptimeMillis() + 1500L;
            }
            // Reads the static field rather than then, so a close by choice, which nulls it,
            // cancels the continuation.
            Runnable next = completed[0] ? continuation : null;
            continuation = null;
            if (next != null && !activity.isFinishing() && !activity.isDestroyed()) next.run();
        });
        // The first tick runs at once so the sheet opens with its labels and state already filled
        // in.
        refresh[0].run();
    }

    /**
     * Never pauses or cancels the download; a running transfer keeps going after the sheet closes.
     */
    private static void close(Dialog sheet, boolean completed) {
        if (!completed) continuation = null;
        if (sheet.isShowing()) sheet.dismiss();
    }

    /**
     * The text starts empty and label fills it on the first refresh tick.
     */
    private static TextView button(Activity activity, boolean filled, String tag) {
        TextView view = IosUi.weighted(activity, "", 16, filled ? 0xffffffff : IosUi.accent(), 600);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(IosUi.dp(activity, 48));
        view.setPadding(IosUi.dp(activity, 12), IosUi.dp(activity, 10),
                IosUi.dp(activity, 12), IosUi.dp(activity, 10));
        view.setBackground(IosUi.shape(activity,
                filled ? IosUi.accent() : IosUi.accentSoft(.12f), 24));
        view.setTag(tag);
        AndroidNavigation.feedback(view);
        view.setFocusable(true);
        return view;
    }

    private static void label(TextView view, String value, Runnable action) {
        // Skips setText when the text is unchanged, so the 250 ms ticks do not reset an identical
        // label. The click listener is still replaced each tick so it matches the current state.
        if (!value.contentEquals(view.getText())) view.setText(value);
        view.setContentDescription(value);
        view.setOnClickListener(ignored -> action.run());
    }

    /**
     * -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
     */
    private static LinearLayout.LayoutParams margin(Activity activity, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = IosUi.dp(activity, top);
        return params;
    }
}
