/*
 * Shows one link import from the session held by the base activity and lets the user finish it.
 * render builds the page once, and refresh, which may run many times, rebuilds the form only when
 * a signature of the session and its items changes. Between rebuilds it only moves the progress
 * bar. The rebuilt form is one of three views: the committed songs, import progress and errors
 * with retry, or a picker that binds a lone score image to an existing song.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/** Shows the progress and result of a link import. */
public final class AppWebSongImportActivity extends ImportActivity {

    private LinearLayout form;
    private ProgressBar download;
    private TextView closeAction;
    private TextView progressStage;
    private String renderedState;

    @Override
    protected void navigateBack() {
        // Back and close do nothing while the import runs, so it can't be abandoned halfway.
        if (session != null && session.running) {
            return;
        }
        super.navigateBack();
    }

    @Override
    public void onBackPressed() {
        // Routes system back through the same running check as the close button.
        navigateBack();
    }

    @Override
    void render() {
        page(L10n.t("链接导入"));
        closeAction = IosUi.text(this, L10n.t("关闭"), 16f, IosUi.accent(), false);
        closeAction.setPadding(dp(12), 0, dp(12), 0);
        closeAction.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        IosUi.press(closeAction, this::navigateBack);
        // Swaps the first child of root for a nav bar that carries the close action.
        root.removeViewAt(0);
        root.addView(IosUi.navBar(this, L10n.t("链接导入"), null, closeAction), 0);
        form = column();
        body.addView(form);
        // Clearing the signature makes refresh rebuild the form.
        renderedState = null;
        refresh();
    }

    @Override
    void refresh() {
        // Returns when called before render has built the form.
        if (form == null) {
            return;
        }
        ImportSession current = session;
        if (current == null) {
            // The missing-session label is added only once; the "missing" marker stops repeats.
            if (renderedState == null) {
                label(L10n.t("无法读取导入进度"));
            }
            renderedState = "missing";
            return;
        }
        if (!current.running && current.certificatePrompt
                && (confirmation == null || !confirmation.isShowing())) {
            promptCertificate();
        }
        List<ImportSession.Item> items = current.snapshot();
        // For example, session "a" running with no fatal text and no items gives "atrue".
        // Byte-count progress is not part of the signature, so download ticks never rebuild the
        // form.
        StringBuilder signature = new StringBuilder(current.id)
                .append(current.running).append(current.fatal);
        for (ImportSession.Item item : items) {
            signature.append(item.id).append(item.state).append(item.error);
        }
        String nextState = signature.toString();
        boolean shapeChanged = !nextState.equals(renderedState);
        if (shapeChanged) {
            renderedState = nextState;
            form.removeAllViews();
            // Drops references to the removed views so the progress block below sees null until
            // showImport recreates them.
            input = null;
            download = null;
            progressStage = null;
            // An empty item list never counts as committed.
            boolean committed = !items.isEmpty();
            for (ImportSession.Item item : items) {
                committed &= item.state.equals("committed");
            }
            closeAction.setText(L10n.t(committed ? "完成" : "关闭"));
            closeAction.setEnabled(!current.running);
            closeAction.setAlpha(current.running ? 0.5f : 1f);
            if (committed) {
                label(L10n.t(items.get(0).target.isEmpty()
                        ? "已导入到我的音乐" : "歌谱已绑定"));
                for (ImportSession.Item item : items) {
                    if (item.target.isEmpty() && !item.resourceSummary().isEmpty()) {
                        label(item.resourceSummary());
                    }
                    // Uses the bind target if there is one, else the item's songID, else its id.
                    String songID = !item.target.isEmpty() ? item.target
                            : (item.songID.isEmpty() ? item.id : item.songID);
                    MusicStore.Song song = current.store.song(songID);
                    if (song != null) {
                        action(L10n.songName(song), () -> openSong(songID), "webSong.open");
                    }
                }
            } else if (current.running || items.size() != 1
                    || !items.get(0).state.equals("scoreOnly")) {
                showImport(items);
            } else {
                showScore(items.get(0));
            }
        }
        if (download != null) {
            ImportSession.StageProgress progress = current.progressSnapshot();
            progressStage.setText(progress.stage().title());
            download.setIndeterminate(progress.total() <= 0);
            // Progress is in thousandths, capped at 1000; 250 of 1000 bytes sets 250. A total of 0
            // or less shows an indeterminate bar.
            if (progress.total() > 0) {
                download.setProgress((int) Math.min(1000,
                        progress.bytes() * 1000 / progress.total()));
            }
        }
    }

    private void showImport(List<ImportSession.Item> items) {
        // Only this branch creates progressStage and download, which the progress block in refresh
        // updates.
        if (session.running) {
            progressStage = IosUi.text(this, L10n.t("正在查找歌曲…"),
                    15f, IosUi.label(), false);
            form.addView(progressStage, ImportUi.stack(this, 12));
            download = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            download.setMax(1000);
            form.addView(download, ImportUi.stack(this, 16));
            label(L10n.t("请保持此页面打开，正在准备歌曲。"));
            action(L10n.t("取消导入"), session::cancel, "webSong.cancel");
            return;
        }
        boolean failed = false;
        if (!session.fatal.isEmpty()) {
            label(L10n.t(session.fatal));
        }
        for (ImportSession.Item item : items) {
            if (item.state.equals("links")) {
                action(L10n.t("选择网页音频链接"), () -> chooseLinks(item), "webSong.links");
            }
            if (item.state.equals("failed")) {
                failed = true;
                label(L10n.t(item.error));
            }
            if (item.state.equals("committed")) {
                String songID = item.songID.isEmpty() ? item.id : item.songID;
                MusicStore.Song song = session.store.song(songID);
                if (song != null) {
                    action(L10n.songName(song), () -> openSong(songID), "webSong.open");
                }
            }
        }
        if (failed || !session.fatal.isEmpty()) {
            action(L10n.t("重试"), () -> {
                // Restarts the session and refreshes at once so the running view replaces the
                // errors.
                session.start(true);
                refresh();
            }, "webSong.retry");
        }
    }

    private void showScore(ImportSession.Item item) {
        if (!item.name.isEmpty()) {
            label(ImportUi.songLabel(item.name, 1));
        }
        label(L10n.t("仅有歌谱，请选择要绑定的歌曲。"));
        File source = new File(session.folder, item.id + ".pending-score");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        // Zero bounds mean the pending file could not be decoded, so no preview is added.
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = 1;
            // Doubles the sample size until the longer side is at most 1200. A 4000×3000 image
            // gives 1, 2, then 4 (1000 px).
            while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1200) {
                bounds.inSampleSize *= 2;
            }
            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setImageBitmap(BitmapFactory.decodeFile(source.getPath(), bounds));
            preview.setContentDescription(L10n.t("歌谱"));
            add(form, preview, 240, 8);
        }
        form.addView(ImportUi.caption(this, L10n.t("选择要添加歌谱的歌曲")));
        List<MusicStore.Song> songs = session.store.songs();
        if (songs.isEmpty()) {
            label(L10n.t("还没有歌曲。请先在练琴搭子导入音频，再分享图片添加歌谱。"));
        }
        for (MusicStore.Song song : songs) {
            // The input is fetched while the list is built and captured for the click.
            ProjectLibrary.Input image = session.store.sourceInput(song);
            boolean hasImage = !song.image.isEmpty();
            action(L10n.songName(song), () -> {
                // A song without an image is bound at once; one with an image asks first and binds
                // with replace set.
                if (!hasImage) {
                    attach(item, song.id, image, false);
                    return;
                }
                confirmation = new AlertDialog.Builder(this)
                        .setTitle(L10n.t("替换这首歌现有的图片歌谱？"))
                        .setMessage(L10n.songName(song))
                        .setNegativeButton(L10n.t("取消"), null)
                        .setPositiveButton(L10n.t("替换图片歌谱"),
                                (dialog, each) -> attach(item, song.id, image, true))
                        .show();
            }, "webSong.target." + song.id);
        }
    }

    private void attach(ImportSession.Item item, String songID,
                        ProjectLibrary.Input image, boolean replace) {
        try {
            session.attachScore(item, songID, image, replace);
            refresh();
        } catch (Exception failure) {
            // After a failed attach the form is rebuilt from session state before the message is
            // shown.
            renderedState = null;
            refresh();
            message(L10n.t(failure.getMessage()));
        }
    }

    private void openSong(String songID) {
        // The song may have been removed since its button was built.
        if (session.store.song(songID) == null) {
            message(L10n.t("歌曲已移除"));
            return;
        }
        startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("restoreSong", songID));
    }

    private void action(String value, Runnable action, String identifier) {
        View delegate = ImportUi.secondary(this, value, false, action);
        // The tag gives each button a stable identifier string, such as "webSong.retry".
        delegate.setTag(identifier);
        form.addView(delegate, ImportUi.stack(this, 8));
    }

    private void label(String value) {
        form.addView(ImportUi.footnote(this, value), ImportUi.stack(this, 6));
    }
}
