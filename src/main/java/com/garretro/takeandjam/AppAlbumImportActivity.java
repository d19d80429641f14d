/*
 * Runs the import of a linked album into a new playlist through an ImportSession, and shows
 * resumable progress for it. onCreate works out whether the intent holds a link or a job id before
 * super.onCreate runs, and reuses a pending session when it is for the same album. render builds
 * the whole page, and refresh fills it from a snapshot of the session's items, redrawing only when
 * the derived Progress value changes. The buttons start or resume, pause, save partial results,
 * open the saved playlist or end the task. finish clears a finished idle album session before it
 * closes.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * 链接歌单导入与续传进度。
 */
public final class AppAlbumImportActivity extends ImportActivity {
    /**
     * Parsed from the intent data. Stays null when the page is opened by resumeIntent, which
     * carries only a job id.
     */
    private AppAlbumLink album;
    /**
     * Copied onto every session that confirmAlbumImport creates.
     */
    JingbaiAlbumCache.Connections albumConnections = JingbaiAlbumCache.HTTPS;

    private ProgressBar overall;
    private TextView summary;
    private TextView currentStage;
    private TextView pendingCount;
    private TextView explanation;
    private LinearLayout failures;
    private View startAction;
    private View pauseAction;
    private View saveAction;
    private View openAction;
    private TextView endAction;
    private TextView closeAction;
    /**
     * The failure text the failure list was last built from. render resets it to empty, and
     * refresh rebuilds the list only when the text differs.
     */
    private String failureFingerprint = "";
    /**
     * The last Progress that was drawn. Null forces the next refresh to redraw every widget.
     */
    private Progress renderedProgress;
    /**
     * True from a pause tap until refresh sees the session no longer running, or until a resume.
     * While true the pause button shows a pausing label and is disabled.
     */
    private boolean stopping;

    /**
     * Import from a link: the Uri travels as intent data, which onCreate parses.
     */
    static Intent intent(Context context, Uri link) {
        return new Intent(context, AppAlbumImportActivity.class).setData(link);

    }
    /**
     * Resume an existing session: its id travels in the "job" extra, and no data is set.
     */
    static Intent resumeIntent(Context context, ImportSession session) {
        return new Intent(context, AppAlbumImportActivity.class).putExtra("job", session.id);
    }

    @Override
    public void onCreate(Bundle state) {
        // Errors are kept here instead of thrown, so super.onCreate still runs before the page
        // shows a toast and finishes.
        Exception preparation = null;
        try {
            if (getIntent().getData() != null) {
                album = AppAlbumLink.parse(getIntent().getDataString());
                // Only one album import may be pending. A pending import for a different album is
                // rejected. One for the same album puts its id into the "job" extra, so its saved
                // progress is used instead of a new session.
                ImportSession pending = ImportSession.pendingAlbum(this);
                if (pending != null) {
                    if (!pending.matchesAlbum(album)) {
                        throw new IOException("已有歌单导入任务，请在我的音乐中完成或结束后重试。");
                    }
                    getIntent().putExtra("job", pending.id);
                }
            } else if (getIntent().getStringExtra("job") == null) {
                throw new IOException("无法打开此链接。");
            }
        } catch (Exception exception) {
            preparation = exception;
        }
        super.onCreate(state);
        // The page closes if preparation failed, or if there is no parsed album and no session
        // marked as an album import. The toast uses the exception message, a fixed read-progress
        // text when that message is null, or the link error when no exception occurred.
        if (preparation != null
                || album == null && (session == null || !session.albumImport)) {
            Toast.makeText(this, L10n.t(preparation == null
                    ? "无法打开此链接。"
                    : preparation.getMessage() == null
                    ? "无法读取导入进度"
                    : preparation.getMessage()), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    AppAlbumLink albumLink() {
        return album;
    }

    @Override
    void confirmAlbumImport(AppAlbumLink link) {
        // Does nothing once a session exists, so repeated taps cannot create a second session.
        if (session != null) return;
        try {
            session = ImportSession.createAlbum(this, link);
            if (nasFactory != null) session.nasFactory = nasFactory;
            session.albumConnections = albumConnections;
            // Starts with false here, while startOrResume passes true when restarting an existing
            // session. The later render sees the non-null session and shows progress controls.
            session.start(false);
            render();
        } catch (Exception exception) {
            message(L10n.t(exception.getMessage() == null
                    ? "无法保存导入进度"
                    : exception.getMessage()));
        }
    }

    @Override
    void render() {
        page(L10n.t("链接导入"));
        closeAction = action("关闭", this::finish);
        closeAction.setTag("playlist.closeProgress");
        endAction = action("结束此任务", this::confirmEnd);
        endAction.setTag("playlist.changeImport");
        root.removeViewAt(0);
        root.addView(IosUi.navBar(this, L10n.t("链接导入"), this::finish, closeAction), 0);
        body.setPadding(dp(24), dp(16), dp(24), dp(28));

        LinearLayout sourceRow = row();
        IosUi.Sym sourceIcon = new IosUi.Sym(this, "music.note.list", IosUi.accent());
        sourceRow.addView(sourceIcon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView sourceName = IosUi.text(
                this, L10n.t("练琴搭子"), 16, IosUi.accent(), false);
        LinearLayout.LayoutParams sourceNameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sourceNameParams.leftMargin = dp(8);
        sourceRow.addView(sourceName, sourceNameParams);
        body.addView(sourceRow, ImportUi.stack(this, 0));
        // The title falls back in this order: name of the saved playlist, session title, album
        // title, then empty.
        String title = session != null
                ? session.playlistTitle
                : album == null ? "" : album.title;
        if (session != null && !session.playlistResult.isEmpty()) {
            MusicStore.Playlist playlist = MusicStore.get(this)
                    .playlist(session.playlistResult);
            if (playlist != null) title = playlist.name;
        }
        TextView heading = IosUi.weighted(this, title, 32, IosUi.label(), 700);
        heading.setTag("playlist.taskIdentity");
        heading.setAccessibilityHeading(true);
        body.addView(heading, ImportUi.stack(this, 16));

        pendingCount = IosUi.text(this, "", 16, IosUi.label(), false);
        pendingCount.setTag("playlist.pendingCount");
        body.addView(pendingCount, ImportUi.stack(this, 16));

        explanation = IosUi.text(this, L10n.t("将创建新的播放列表，同名自动加序号。已有歌曲直接复用，只下载本地没有的歌曲。"), 14, IosUi.secondary(), false);
        body.addView(explanation, ImportUi.stack(this, 12));
        overall = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives per-mille steps. For example, 7 of 12 songs done gives 7*1000/12
        // = 583.
        overall.setMax(1000);
        overall.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
        body.addView(overall, ImportUi.stack(this, 18));

        summary = IosUi.text(this, "", 14, IosUi.label(), false);
        body.addView(summary, ImportUi.stack(this, 10));
        currentStage = IosUi.text(this, "", 15, IosUi.label(), false);
        body.addView(currentStage, ImportUi.stack(this, 12));
        status = IosUi.text(this, "", 14, IosUi.secondary(), false);
        body.addView(status, ImportUi.stack(this, 12));

        startAction = ImportUi.primary(
                this, L10n.t("导入播放列表"), null, this::startOrResume);
        startAction.setTag("playlist.startImport");
        body.addView(startAction, ImportUi.stack(this, 18));
        pauseAction = ImportUi.secondary(
                this, L10n.t("暂停导入"),false, () -> {
            // Acts only while running. stopping is set before cancel so that the refresh right
            // after already shows the pausing state.
            if (session != null && session.running) {
                stopping = true;
                session.cancel();
                refresh();
            }
        });
        body.addView(pauseAction, ImportUi.stack(this, 14));
        saveAction = ImportUi.secondary(
                this, L10n.t("保存播放列表"), false, this::saveImported);
        saveAction.setTag("playlist.keepImported");
        body.addView(saveAction, ImportUi.stack(this, 12));
        openAction = ImportUi.primary(
                this, L10n.t("打开播放列表"), null, this::openPlaylist);
        openAction.setTag("playlist.openImported");
        body.addView(openAction, ImportUi.stack(this, 18));
        failures = column();
        body.addView(failures, ImportUi.stack(this, 16));
        body.addView(endAction, ImportUi.stack(this, 12));
        failureFingerprint = "";
        renderedProgress = null;
        refresh();
    }

    /**
     * Builds the text buttons for the nav bar and footer: localized label, at least 48dp high,
     * with the label also used as the accessibility description.
     */
    private TextView action(String text, Runnable run) {
        TextView view = IosUi.text(this, L10n.t(text), 15, IosUi.accent(), false);
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        view.setMinimumHeight(dp(48));
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        IosUi.describe(view, L10n.t(text));
        IosUi.press(view, run);
        return view;
    }

    /**
     * Translates the template first, then fills {0}, {1} and so on in order. For example, "{0} of
     * {1}" with (3, 10) becomes "3 of 10". Placeholders with no value stay as written.
     */
    static String formatted(String format, Object... values) {
        String text = L10n.t(format);
        for (int i = 0; i < values.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(values[i]));
        return text;
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * With no session yet, this creates one from the album. Otherwise it restarts only an idle,
     * unfinished session and clears any leftover stopping flag.
     */
    private void startOrResume() {
        if (session == null && album != null) confirmAlbumImport(album);
        else if (session != null && !session.running && !session.albumFinished()) {
            stopping = false;
            session.start(true);
            refresh();
        }
    }

    private void saveImported() {
        // Saving is refused while the import runs. After finishPlaylist, a full render switches
        // the page to the saved state.
        if (session == null || session.running) return;
        try {
            session.finishPlaylist();
            render();
        } catch (Exception exception) {
            message(exception.getMessage() == null
                    ? L10n.t("无法保存导入进度") : exception.getMessage());
        }
    }

    private void openPlaylist() {
        // Needs the id of a saved playlist, which MusicActivity receives in the "playlist" extra.
        if (session == null || session.playlistResult.isEmpty()) return;
        startActivity(new android.content.Intent(this, MusicActivity.class)
                .putExtra("playlist", session.playlistResult));
    }

    private void confirmEnd() {
        // Ending is allowed only while idle, and asks for confirmation first.
        if (session == null || session.running) return;
        confirmation = new AlertDialog.Builder(this)
                .setMessage(L10n.t("结束此任务？已导入的歌曲仍保留在全部歌曲中。"))
                .setNegativeButton(L10n.t("取消"), null)
                .setPositiveButton(L10n.t("结束此任务"), (dialog, which) -> {
                    try {
                        session.clearAlbum();
                        // Dropping the session before finish makes finish skip its own result and
                        // cleanup checks.
                        session = null;
                        finish();
                    } catch (Exception exception) {
                        message(exception.getMessage() == null
                                ? L10n.t("无法保存导入进度")
                                : exception.getMessage());
                    }
                }).show();
    }

    @Override
    void refresh() {
        // Returns early until render has created the widgets.
        if (status == null || pendingCount == null) return;
        ImportUi.style(confirmation);
        boolean running = session != null && session.running;
        boolean finished = session != null && session.albumFinished();
        if (!running) stopping = false;
        List<ImportSession.Item> items = session == null
                ? Collections.emptyList() : session.snapshot();
        // Before a session exists, the total is the album's URL count. After that it is the number
        // of session items.
        int total = session == null
                ? album == null ? 0 : album.urls.size() : items.size();
        StringBuilder failureText = new StringBuilder();
        int success = 0, skipped = 0, failed = 0, current = 0;
        // Counts each item state. current ends as the 1-based position of the last downloading
        // item, and 0 means none is downloading, so stage stays null.
        for (int i = 0; i < items.size(); i++) {
            String state = items.get(i).state;
            if (state.equals("committed")) success++;
            else if (state.equals("skipped")) skipped++;
            else if (state.equals("failed")) {
                failed++;
                failureText.append(items.get(i).id).append(items.get(i).error);
            } else if (state.equals("downloading")) current = i + 1;
        }
        // Failed items count as pending. For example, total 10 with 6 committed, 1 skipped and 2
        // failed gives pending 3.
        int pending = total - success - skipped;
        boolean saved = session != null && !session.playlistResult.isEmpty();
        SongImportStage stage = current == 0
                ? null : session.progressSnapshot().stage();
        // The certificate prompt opens only for an idle, unfinished session and only when no
        // confirmation dialog is showing.
        if (session != null && !running && session.certificatePrompt && !finished
                && (confirmation == null || !confirmation.isShowing())) promptCertificate();

        Progress next = new Progress(running, stopping, finished, saved, total,
                success, skipped, current, stage,
                session == null ? "" : session.fatal, failureText.toString());
        // Progress is a record, so equals compares every field. An unchanged snapshot skips all
        // the widget updates below.
        if (next.equals(renderedProgress)) return;
        renderedProgress = next;

        pendingCount.setText(saved ? L10n.t("已创建播放列表")
                : formatted("共 {0} 首 · {1} 首待导入", total, pending));
        // Green text marks the saved state.
        pendingCount.setTextColor(saved ? 0xFF34C759 : IosUi.label());
        show(explanation, !finished);
        if (running) explanation.setText(L10n.t(
                "可以关闭此页面，导入会继续。若被系统中断，可从我的音乐顶部的任务入口继续。"));
        else explanation.setText(L10n.t(
                "将创建新的播放列表，同名自动加序号。已有歌曲直接复用，只下载本地没有的歌曲。"));
        // The bar counts failed and skipped items as done. For example, 6+2+1 out of 10 gives 900.
        // It is hidden after saving, and also before anything has run.
        show(overall, !saved && (running || success + failed + skipped > 0));
        overall.setProgress(total == 0 ? 0
                : (success + failed + skipped) * 1000 / total);
        summary.setText(saved
                ? formatted("{0} 首歌曲已按分享顺序加入，已有歌曲不会重复添加。", success)
                : formatted("已成功 {0} 首 · 失败 {1} 首", success, failed));
        show(summary, saved || running || success + failed + skipped > 0);
        currentStage.setText(stage == null ? "" : formatted(
                "第 {0} / {1} 首 · {2}", current, total, stage.title()));
        show(currentStage, running && current > 0);

        // Builds the status text from the session's fatal message, a note on skipped failures
        // after saving, a resume hint for a paused import that has successes, and a count of
        // skipped items, joined by newlines.
        String message = session == null || saved ? "" : L10n.t(session.fatal);
        if (saved && failed > 0)
            message = formatted("已跳过 {0} 首失败歌曲，其余歌曲已导入。", failed)
                    + (message.isEmpty() ? "" : "\n" + message);
        if (!running && !finished && success > 0)
            message += (message.isEmpty() ? "" : "\n") + L10n.t(
                    "导入进度会保留，可从我的音乐顶部的任务入口继续。");
        if (skipped > 0) message += (message.isEmpty() ? "" : "\n")
                + formatted("已跳过 {0} 首仅有歌谱的歌曲。", skipped);
        status.setText(message);
        show(status, !message.isEmpty());

        // The start button shows only while idle, unfinished and with pending songs. Its label
        // changes once a session exists.
        show(startAction, !running && !finished && pending > 0);
        String startLabel = L10n.t(session == null
                ? "导入播放列表" : "继续导入未完成歌曲");
        ((TextView) ((LinearLayout) startAction).getChildAt(0)).setText(startLabel);
        startAction.setContentDescription(startLabel);
        show(pauseAction, running);
        String pauseLabel = L10n.t(stopping ? "正在暂停…" : "暂停导入");
        ((TextView) pauseAction).setText(pauseLabel);
        pauseAction.setContentDescription(pauseLabel);
        pauseAction.setEnabled(!stopping);
        // Saving partial results needs at least one success. The label says only the successful
        // songs will be saved while any are still pending.
        show(saveAction, !running && !finished && success > 0);
        String saveLabel = pending == 0
                ? L10n.t("保存播放列表")
                : formatted("仅保存已成功的 {0} 首", success);
        ((TextView) saveAction).setText(saveLabel);
        saveAction.setContentDescription(saveLabel);
        show(openAction, saved);
        show(endAction, session != null && !running && !finished);
        // While running, the close button reads as background import, because closing does not
        // cancel the session.
        String closeLabel = L10n.t(running ? "后台导入" : finished ? "完成" : "关闭");
        closeAction.setText(closeLabel);
        closeAction.setContentDescription(closeLabel);
        // The failure list is rebuilt only when the failure text changes, numbering rows by item
        // position starting at 1.
        if (!failureFingerprint.equals(next.failures())) {
            failureFingerprint = next.failures();
            failures.removeAllViews();
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).state.equals("failed")) continue;
                TextView failure = IosUi.text(this, formatted(
                        "第 {0} 首：{1}", i + 1, L10n.t(items.get(i).error)),
                        13, IosUi.secondary(), false);
                failures.addView(failure, ImportUi.stack(this, 8));
            }
        }
    }

    @Override
    public void finish() {
        // Sets RESULT_OK if any item was committed. A finished, idle session is cleared before
        // closing. If clearing fails, the page stays open and shows the error.
        if (session != null) {
            for (ImportSession.Item item : session.snapshot()) {
                if (item.state.equals("committed")) {
                    setResult(RESULT_OK);
                    break;
                }
            }
            if (!session.running && session.albumFinished()) {
                try {
                    session.clearAlbum();
                } catch (Exception exception) {
                    message(exception.getMessage() == null
                            ? L10n.t("无法保存导入进度")
                            : exception.getMessage());
                    return;
                }
            }
        }
        super.finish();
    }

    @Override
    boolean cancelImportOnClose() {
        return false;
    }

    /**
     * An immutable snapshot of everything refresh draws. Its failures field also feeds
     * failureFingerprint.
     */
    private record Progress(boolean running,boolean stopping,boolean finished,boolean saved,int total,int success, int skipped, int current
    ,SongImportStage stage,String error,String failures) { }
}
