/*
 * Builds the app's settings screen as one grouped form of sections for language, appearance,
 * sound, network import, local storage, support, help and reset, and writes each choice to shared
 * preferences. Most pickers save their value and then recreate the activity, so the whole form is
 * rebuilt from the stored values. A single background worker measures the installed package size
 * and clears caches, and its results are posted back to the UI thread. While the screen is
 * resumed, two main-thread handlers poll resource sizes every 250 ms and wait for the tone preview
 * to become ready; both are cancelled in onPause and onDestroy.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every row is built in onCreate; later changes rebuild the screen through recreate(), not by
 * updating rows in place.
 */
public final class SettingsActivity extends LocalizedActivity {
    /**
     * A single thread, so a size measurement and a cache clear run one after the other, never at
     * the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    private IosForm form;
    private TextView cacheMessage;
    private TextView resourceValue;
    private TextView resourceStatus;
    private ResourcePackRows packRows;
    private CircleAudio audition;
    private boolean previewWanted;
    private AlertDialog reset;
    private TextView updateDot;
    /**
     * Registered with AppUpdates in onResume and removed in onPause, so it only touches the dot
     * while the screen is in the foreground.
     */
    private final Runnable updateObserver = () -> {
        if (updateDot != null) {
            updateDot.setText("●");
            updateDot.setVisibility(AppUpdates.dot() ? View.VISIBLE : View.GONE);
            updateDot.setTextColor(0xFFFF3B30);
        }
    };
    private final Handler resourceHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 250 ms, so sizes and pack rows keep updating while resources install;
     * it stops once the activity is finishing or destroyed, or when onPause removes it.
     */
    private final Runnable resourcePoll = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) return;
            refreshResourceSizes();
            packRows.render();
            resourceHandler.postDelayed(this, 250L);
        }
    };
    /**
     * Negative until measure() finishes, and refreshResourceSizes leaves the total untouched while
     * it is negative.
     */
    private long packagedBytes = -1L;

    /**
     * Falls back to 0 when the stored value is missing from the list, so an unknown stored
     * language shows and selects the first label.
     */
    private int index(String[] values, String value) {
        for (int i = 0; i < values.length; ++i) if (values[i].equals(value)) return i;
        return 0;
    }

    /**
     * A true result recreates the screen so the new language or theme takes effect; false, or a
     * RuntimeException, leaves the current screen and shows a dialog instead.
     */
    private void apply(String language, String appearance, String tint) {
        try {
            if (AppSettings.apply(this, language, appearance, tint)) recreate();
            else new AlertDialog.Builder(this).setMessage(L10n.t("设置保存失败，请重试。"))
                    .setPositiveButton(L10n.t("好"), null).show();
        } catch (RuntimeException e) {
            new AlertDialog.Builder(this).setMessage(e.getMessage())
                    .setPositiveButton(L10n.t("好"), null).show();
        }
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        TuningRewardAudio.get(this);
        form = IosForm.grouped(this, L10n.t("设置"));
        String language = AppSettings.selection(this);
        String appearance = AppSettings.prefs(this).getString("appearance", "system");
        String tint = AppSettings.prefs(this).getString("tint", "orange");
        // The labels follow the order of AppSettings.LANGUAGES, because the picker index is used
        // directly as an index into that array.
        String[] languages = {L10n.t("跟随系统"), "简体中文", "繁體中文", "English", "日本語", "한국어"};
        LinearLayout languageSection = form.section(L10n.t("语言"), null);
        // Each callback passes the other two settings as captured here; recreate() afterwards
        // re-reads them, so these captured values never go stale.
        form.picker(languageSection, L10n.t("App 语言"),
                languages[index(AppSettings.LANGUAGES, language)], languages,
                index(AppSettings.LANGUAGES, language), value ->
            apply(AppSettings.LANGUAGES[value], appearance, tint)).setTag("settings.language");
        String[] appearances = {L10n.t("跟随系统"), L10n.t("浅色"), L10n.t("深色")};
        String[] tints = {L10n.t("暖橙"), L10n.t("海蓝"), L10n.t("森林绿")};
        LinearLayout appearanceSection = form.section(L10n.t("外观"), null);
        form.picker(appearanceSection, L10n.t("外观"), appearances[index(AppSettings.APPEARANCES, appearance)],
                appearances, index(AppSettings.APPEARANCES, appearance), value ->
            apply(language, AppSettings.APPEARANCES[value], tint));
        form.picker(appearanceSection, L10n.t("主题色调"), tints[index(AppSettings.TINTS, tint)],
                tints, index(AppSettings.TINTS, tint), value ->
            apply(language, appearance, AppSettings.TINTS[value])).setTag("settings.theme");
        // The label depends on whether a background id is stored; an empty id means no image has
        // been chosen yet.
        form.link(appearanceSection, L10n.t("背景图片"), L10n.t(AppBackground.get(this).id().isEmpty()
                ? "选择图片" : "更换图片"), IosUi.accent(), () -> startActivity(
                new Intent(this, BackgroundActivity.class))).setTag("background.pick");
        SharedPreferences recording = getSharedPreferences("recording", MODE_PRIVATE);
        LinearLayout monitor = form.section(L10n.t("声音"), null);
        int theoryInstrument = TheoryAudition.instrument(this);
        form.picker(monitor, L10n.t("和弦与音阶试听"), L10n.t(TheoryAudition.NAMES[theoryInstrument]),
                L10n.labels(TheoryAudition.NAMES), theoryInstrument, value -> {
            AppSettings.prefs(this).edit().putInt("theoryInstrument", value).apply();
            recreate();
        }).setTag("settings.timbre");
        // A spread above zero means arpeggio, which maps to picker index 1; zero means a block
        // chord, index 0.
        boolean arpeggio = TheoryAudition.spread(this) > 0d;
        form.picker(monitor, L10n.t("和弦试听方式"), L10n.t(arpeggio ? "分解和弦" : "柱式和弦"),
                L10n.labels(new String[]{"柱式和弦", "分解和弦"}), arpeggio ? 1 : 0, value -> {
            AppSettings.prefs(this).edit().putBoolean("theoryArpeggio", value == 1).apply();
            recreate();
        }).setTag("chord.auditionStyle");
        form.action(monitor, L10n.t("试听音色"), IosUi.accent(), this::previewTone)
                .setTag("settings.preview");
        String format = recording.getString("format", "M4A");
        // Any stored format other than "WAV" selects index 0, which is M4A.
        form.picker(monitor, L10n.t("录音格式"), format, new String[]{"M4A", "WAV"},
                format.equals("WAV") ? 1 : 0, value -> {
            recording.edit().putString("format", value == 1 ? "WAV" : "M4A").apply();
            recreate();
        });
        LinearLayout download = form.section(L10n.t("网络导入"), null);
        form.toggle(download, L10n.t("忽略歌曲下载的 HTTPS 证书错误"),
                AppSettings.prefs(this).getBoolean("ignoreDownloadCertificate", false),
                value -> AppSettings.prefs(this).edit().putBoolean(
                        "ignoreDownloadCertificate", value).apply())
                .setTag("settings.ignoreDownloadCertificate");
        LinearLayout storage = form.section(L10n.t("本地存储"), null);
        // form.info returns a row whose child at index 1 is the value text view; both size fields
        // depend on that layout.
        resourceValue = (TextView) ((LinearLayout) form.info(storage,
                L10n.t("音色与分轨模型"), "…")).getChildAt(1);
        resourceStatus = (TextView) ((LinearLayout) form.info(storage, L10n.t("分轨资源"),
                AiResources.statusTitle())).getChildAt(1);
        resourceStatus.setTag("settings.stemResources");
        packRows = new ResourcePackRows(this, form, storage);
        form.link(storage, L10n.t("备份、还原与共享"), null,
                () -> startActivity(new Intent(this, BackupHubActivity.class)))
                .setTag("settings.backup");
        form.action(storage, L10n.t("清理可再生成缓存"), IosUi.accent(), this::clearCache);
        cacheMessage = form.note(storage, "", IosUi.label());
        hideMessage(true);
        // Starts the package-size measurement; until it completes, the total-size row keeps its
        // placeholder text.
        measure();

        boolean supporter = false;
        // Any failure while reading the companion store counts as not a supporter, so the extra
        // support rows are simply left out.
        try {
            supporter = new CompanionStore(this).artist() != null;
        } catch (Exception ignored) {
        }
        LinearLayout support = form.section(null, L10n.t("如果练琴搭子让练习轻松了一点，可以分享给朋友，或请作者喝杯咖啡。"));
        form.linkIcon(support, L10n.t("支持练琴搭子"), "heart",
                () -> startActivity(new Intent(this, SupportActivity.class)))
                .setTag("settings.support");
        if (supporter) {
            form.linkIcon(support, L10n.t("今日音乐伙伴"), "crown",
                    () -> startActivity(new Intent(this, SupportActivity.class)
                            .putExtra("companion", true)));
            // A second store instance backs the toggle; if it cannot be created, the toggle is
            // skipped and the row above stays.
            try {
                CompanionStore store = new CompanionStore(this);
                form.toggle(support, L10n.t("在首页显示支持者标记"), store.showMark(), value -> {
                    try {
                        store.showMark(value);
                    } catch (Exception e) {
                        new AlertDialog.Builder(this).setMessage(e.getMessage()).show();
                    }
                }).setTag("support.showMark");
            } catch (Exception ignored) {
            }
        }
        LinearLayout about = form.section(L10n.t("帮助与关于"), null);
        form.link(about, L10n.t("关于我们"), null, () -> info("about")).setTag("settings.aboutUs");
        form.link(about, L10n.t("使用说明"), null, () -> info("usage"));
        form.link(about, L10n.t("授权说明"), null, () -> info("licenses"))
                .setTag("settings.scoreAbout");
        form.link(about, L10n.t("隐私与致谢"), null, () -> info("privacy"));
        LinearLayout updateRow = (LinearLayout) form.link(about, L10n.t("版本更新"), "",
                () -> startActivity(new Intent(this, AppUpdateActivity.class)));
        updateRow.setTag("settings.appUpdate");
        updateDot = new TextView(this);
        updateDot.setContentDescription(L10n.t("发现新版本"));
        // Inserts the dot before the row's last child; Math.max keeps the index at 0 if the row
        // has no children.
        updateRow.addView(updateDot, Math.max(0, updateRow.getChildCount() - 1));
        form.info(about, L10n.t("版本"), version());
        LinearLayout reset = form.section(null, null);
        form.action(reset, L10n.t("恢复默认设置"), 0xFFFF3B30, () -> {
            // Kept in a field so onDestroy can dismiss the dialog if it is still open.
            this.reset = new AlertDialog.Builder(this)
                    .setTitle(L10n.t("恢复外观、主题、背景图片、乐理音色？不会删除音乐库或练习设置。"))
                    .setNegativeButton(L10n.t("取消"), null)
                    .setPositiveButton(L10n.t("恢复默认设置"), (dialog, which) -> {
                try {
                    // The background reset is best effort; a failure must not stop the preference
                    // reset that follows.
                    AppBackground.get(this).replace(null);
                } catch (Exception ignored) {
                }
                AppSettings.prefs(this).edit()
                        .remove("theoryInstrument").remove("theoryArpeggio").apply();
                // Removes the timbre and arpeggio keys, then resets language, appearance and tint
                // through apply, which recreates the screen.
                apply("system", "system", "orange");
            }).show();
        });
    }

    private void selectStyle(String[] styles, int index) {
        if (StyleThemes.set(this, styles[index])) {
            TuningRewardAudio.get(this).playModeSwitch();
            recreate();
        }
    }

    private void hideMessage(boolean hidden) {
        IosForm.show((View) cacheMessage.getParent(), !hidden);
    }

    private void info(String page) {
        startActivity(new Intent(this, InfoActivity.class).putExtra("page", page));
    }

    /**
     * Adds the base APK size to the sizes of all split APKs, for example 80 MB base plus a 20 MB
     * split gives 100 MB.
     */
    private void measure() {
        worker.submit(() -> {
            long total = new File(getApplicationInfo().sourceDir).length();
            String[] splits = getApplicationInfo().splitSourceDirs;
            if (splits != null) {
                for (String split : splits) total += new File(split).length();
            }
            long measured = total;
            // The result is applied on the UI thread, and the destroyed check keeps it from
            // touching views after teardown.
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                packagedBytes = measured;
                refreshResourceSizes();
            });
        });
    }

    /**
     * Called from the poll and from measure(). The text views are updated only when their text
     * changes, which avoids redundant layout passes on each 250 ms tick.
     */
    private void refreshResourceSizes() {
        AiResources.Snapshot snapshot = AiResources.snapshot();
        // Models count only once they are ready; otherwise they add 0 bytes.
        long models = snapshot.modelReady() ? AiResources.modelBytes() : 0L;
        String status = snapshot.state() == AiResources.State.READY
                ? AiResources.formatSize(models) : AiResources.statusTitle();
        if (!status.contentEquals(resourceStatus.getText())) resourceStatus.setText(status);
        if (packagedBytes >= 0L) {
            // The total adds the packaged size, models, score engine, runtime if ready and each
            // installed pack; for example, 100 MB packaged plus 50 MB of models and nothing else
            // gives 150 MB.
            long total = packagedBytes + models
                    + ScoreEnginePack.get(this).installedBytes()
                    + (snapshot.runtimeReady() ? AiResources.runtimeBytes() : 0L);
            for (ResourcePacks.Pack pack : ResourcePacks.Pack.values()) {
                if (ResourcePacks.installed(pack)) total += ResourcePacks.bytes(pack);
            }
            String value = Formatter.formatFileSize(this, total);
            if (!value.contentEquals(resourceValue.getText())) resourceValue.setText(value);
        }
    }

    private void clearCache() {
        worker.submit(() -> {
            String message;
            try {
                StemStore.clearCache();
                message = L10n.t("已清理分轨缓存，音乐与分析结果已保留。");
            } catch (Exception e) {
                // A null exception message becomes the text "null" through String.valueOf.
                message = L10n.t(String.valueOf(e.getMessage()));
            }
            String result = message;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                cacheMessage.setText(result);
                hideMessage(false);
            });
        });
    }

    private String version() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Produces "versionName (versionCode)"; if the package cannot be found, it returns
            // "?".
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException ignored) {
            return "?";
        }
    }

    private void previewTone() {
        // The audio is created on first use and reused; its pitch callback does nothing.
        if (audition == null) audition = new CircleAudio(this, pitch -> {});
        previewWanted = true;
        previewWhenReady();
    }

    /**
     * Polls every 80 ms until the audio is ready or reports an error, and plays a fixed three-note
     * chord using the current instrument and spread setting.
     */
    private void previewWhenReady() {
        // previewWanted is cleared by onPause, so a queued poll ends quietly once the screen
        // leaves the foreground.
        if (!previewWanted || isFinishing() || isDestroyed()) return;
        if (audition.ready()) {
            previewWanted = false;
            audition.preview(TheoryAudition.instrument(this), new int[]{60, 64, 67},
                    TheoryAudition.spread(this));
        } else if (!audition.error.isEmpty()) {
            previewWanted = false;
            new AlertDialog.Builder(this).setMessage(L10n.t(audition.error))
                    .setPositiveButton(L10n.t("好"), null).show();
        } else {
            previewHandler.postDelayed(this::previewWhenReady, 80L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUpdates.beginViewingSettings();
        AppUpdates.observe(updateObserver);
        AiResources.refresh();
        // Removing the callback first prevents a second 250 ms chain if the poll is already
        // queued; run() then refreshes at once and schedules itself.
        resourceHandler.removeCallbacks(resourcePoll);
        resourcePoll.run();
    }

    @Override
    protected void onPause() {
        AppUpdates.remove(updateObserver);
        AppUpdates.endViewingSettings();
        resourceHandler.removeCallbacks(resourcePoll);
        previewWanted = false;
        // Drops any pending preview poll, and the audio is stopped so it does not keep playing in
        // the background.
        previewHandler.removeCallbacksAndMessages(null);
        if (audition != null) audition.stop(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        resourceHandler.removeCallbacks(resourcePoll);
        if (audition != null) audition.close();
        if (reset != null) reset.dismiss();
        // Interrupts any queued or running work; callbacks that it already posted check
        // isDestroyed before touching views.
        worker.shutdownNow();
        super.onDestroy();
    }
}
