/*
 * Shows the app-update settings page: a toggle for automatic checks, the installed version, the
 * check status and, when a newer release exists, its notes, delivery controls and an ignore
 * action. While resumed, the page marks settings as being viewed, observes update changes and also
 * polls every 700 ms. On pause it undoes these steps in reverse order. Each render builds a key
 * from everything it displays and rebuilds the list only when that key changes, so the repeated
 * poll costs little.
 */
package com.garretro.takeandjam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public final class AppUpdateActivity extends PageActivity {
    @Override boolean ios() { return true; }
    private Switch automaticChecks;
    /**
     * Key of the state last drawn; render compares against it to skip rebuilding identical
     * content.
     */
    private String lastRender = "";
    private IosForm form;
    /**
     * Kept as one field so the very same Runnable is passed to observe and later to remove.
     */
    private final Runnable render = this::render;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each render, so the page refreshes every 700 ms until onPause removes
     * it.
     */
    private final Runnable poll = new Runnable() { public void run() { render(); timer.postDelayed(this, 700); } };
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        form = IosForm.grouped(this, L10n.t("版本更新"));
        root = form.root;
        // render returns early until this list exists.
        body = form.list;
    }
    @Override protected void onResume() {
        super.onResume();
        // Viewing is marked before observing and polling start; onPause reverses these three
        // steps.
        AppUpdates.beginViewingSettings();
        AppUpdates.observe(render);
        timer.postDelayed(poll, 700);
    }
    @Override protected void onPause() {
        // The timer stops first, so no poll runs after the observer is removed and viewing has
        // ended.
        timer.removeCallbacks(poll);
        AppUpdates.remove(render);
        AppUpdates.endViewingSettings();
        super.onPause();
    }
    private void render() {
        if (body == null) return;
        AppUpdateCore.State state = AppUpdates.state;
        // automaticChecks is not part of the key below, so a change to it alone is applied here to
        // the existing switch without a rebuild.
        if (automaticChecks != null && automaticChecks.isChecked() != state.automaticChecks) automaticChecks.setChecked(state.automaticChecks);
        long code = AppUpdates.installed();
        String current = AppUpdates.currentVersion();
        AppUpdateCore.Status status = state.status(code);
        AppUpdateCore.Release release = state.availableRelease(code);
        // Joins every displayed value into one string; any change to version, busy flag, status,
        // check time, ignored code, release or delivery snapshot forces a full rebuild.
        String key = current + ":" + state.busy + ":" + status + ":" + state.checkedAt
            + ":" + state.ignoredCode + ":" + release + ":" + UpdateDelivery.snapshot();
        if (key.equals(lastRender)) return; lastRender = key;
        body.removeAllViews();
        LinearLayout options = form.section(null, null);
        LinearLayout toggle = (LinearLayout) form.toggle(options, L10n.t("自动检查更新"), state.automaticChecks, AppUpdates::setAutomaticChecks);
        // Takes child 1 of the toggle row as its Switch, which depends on the row layout that
        // form.toggle builds.
        automaticChecks = (Switch) toggle.getChildAt(1);
        automaticChecks.setTag("update.automaticChecks");
        form.info(options, L10n.t("当前版本"), current);
        // While a check is running, the busy text replaces the status text.
        View statusRow = form.info(options, L10n.t(state.busy ? "正在检查更新…" : statusText(status)), "");
        statusRow.setTag("update.status");
        // checkedAt stays 0 until a check succeeds, so the time and the offline note appear only
        // after one.
        if (state.checkedAt > 0) {
            form.info(options, L10n.t("上次成功检查"),
                DateFormat.getDateTimeInstance().format(new Date(state.checkedAt)));
            form.note(options, L10n.t("显示上次检查结果，离线时无法确认最新状态。"), IosUi.secondary());
        }
        View check = form.action(options, L10n.t("检查更新"), IosUi.accent(), AppUpdates::checkManually);
        // Disabled and dimmed to half opacity while busy, so a second check cannot be started from
        // this button.
        check.setEnabled(!state.busy); check.setAlpha(state.busy ? 0.5f : 1f); check.setTag("update.check");
        if (release != null) {
            LinearLayout actions = form.section(L10n.t("可用更新"), null);
            form.info(actions, L10n.t("可用版本"), release.version() + " (" + release.code() + ")");
            // Uses the notes for the app language and falls back to the English entry when that
            // language key is absent.
            TextView notes = text(release.notes().getOrDefault(AppSettings.language(this), release.notes().get("en")), 16, 0xFF30271F);
            notes.setTextIsSelectable(true); notes.setTag("update.notes");
            form.custom(actions).addView(notes);
            UpdateDelivery.render(this, form.custom(actions), release);
            // An ignored release still shows its delivery controls; only the ignore action is
            // replaced by a note.
            if (state.ignoredCode == release.code()) {
                form.note(actions, L10n.t("已忽略此版本，仍可手动更新。"), IosUi.secondary());
            } else {
                form.action(actions, L10n.t("忽略此版本"), IosUi.accent(), AppUpdates::ignore).setTag("update.ignore");
            }
        }
    }
    /**
     * Returns the untranslated label for each status; the caller passes it through L10n.t.
     */
    private static String statusText(AppUpdateCore.Status status) {
        return switch (status) {
            case UNCHECKED -> "尚未检查更新";
            case LATEST -> "已是最新版本";
            case AVAILABLE -> "有可用更新";
            case UNAVAILABLE -> "暂无法检查此渠道的版本，请稍后重试。";
            case FAILED -> "检查失败，请重试";
        };
    }
}
