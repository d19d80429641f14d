/*
 * The pieces the backup, restore and LAN pages share: the bottom bar with its one primary button,
 * plain messages, the restore report, and a progress dialog with a cancel button that worker
 * threads update.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

final class BackupUi {
    private BackupUi() {}

    /** Adds a bar under form.scroll holding an optional note and the button; returns the button. */
    static TextView bottomBar(Activity a, IosForm form, String note) {
        LinearLayout bar = ParityUi.column(a);
        bar.setPadding(IosUi.dp(a, 16), IosUi.dp(a, 8), IosUi.dp(a, 16), IosUi.dp(a, 16));
        if (note != null) bar.addView(ImportUi.footnote(a, note), new LinearLayout.LayoutParams(-1, -2));
        TextView button = IosUi.text(a, "", 17, 0xFFFFFFFF, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(IosUi.dp(a, 52));
        button.setBackground(IosUi.shape(a, IosUi.accent(), 40));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = IosUi.dp(a, 8);
        bar.addView(button, p);
        form.root.addView(bar, form.root.indexOfChild(form.scroll) + 1, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    static void enable(TextView button, boolean enabled, String label, Runnable action) {
        button.setText(label);
        IosUi.describe(button, label);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
        IosUi.press(button, action);
    }

    static void message(Activity a, String title, String text) {
        SheetUi.alert(a, title, text);
    }

    /** Replaces the form's content with the restore result and a button that runs done. */
    static void report(Activity a, IosForm form, BackupService.Report report, Runnable done) {
        form.list.removeAllViews();
        LinearLayout counts = form.section(L10n.t("还原完成"), null);
        form.info(counts, L10n.t("新增"), String.valueOf(report.added));
        form.info(counts, L10n.t("已存在，已跳过"), String.valueOf(report.skipped));
        if (!report.failures.isEmpty()) {
            LinearLayout failed = form.section(L10n.t("未能还原"), null);
            for (String[] failure : report.failures) form.info(failed, failure[0], failure[1]);
        }
        if (!report.unlinked.isEmpty()) {
            LinearLayout unlinked = form.section(L10n.t("部分关联未能恢复"), null);
            for (String name : report.unlinked) form.note(unlinked, name, IosUi.secondary());
        }
        form.action(form.section(null, null), L10n.t("完成"), IosUi.accent(), done);
    }

    /** A modal progress dialog; cancelling sets the flag the worker checks. */
    static final class Progress {
        private final Dialog dialog;
        private final ProgressBar bar;

        Progress(Activity a, String title, AtomicBoolean cancel) {
            dialog = new Dialog(a);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            LinearLayout box = ParityUi.column(a);
            box.setPadding(IosUi.dp(a, 20), IosUi.dp(a, 20), IosUi.dp(a, 20), IosUi.dp(a, 12));
            box.addView(IosUi.text(a, title, 17, IosUi.label(), true));
            bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            box.addView(bar, new LinearLayout.LayoutParams(-1, IosUi.dp(a, 24)));
            TextView stop = IosUi.text(a, L10n.t("取消"), 16, IosUi.accent(), false);
            stop.setGravity(Gravity.CENTER);
            stop.setMinHeight(IosUi.dp(a, 44));
            IosUi.press(stop, () -> {
                cancel.set(true);
                stop.setEnabled(false);
            });
            box.addView(stop, new LinearLayout.LayoutParams(-1, -2));
            dialog.setContentView(box);
        }

        void show() {
            dialog.show();
        }

        void dismiss() {
            if (dialog.isShowing()) dialog.dismiss();
        }

        /** Called from worker threads; fraction is 0 to 1. */
        void update(Activity a, double fraction) {
            a.runOnUiThread(() -> bar.setProgress((int) Math.round(Math.max(0, Math.min(1, fraction)) * 1000)));
        }
    }
}
