/*
 * Shows the four separated stems of one song on the analysis page, with per-stem preview playback,
 * waveform seeking and saving to the music library. A result restored off the main thread drives
 * show, which rebuilds the rows only when the result really changes and then refreshes playback
 * state and save labels. One MediaPlayer at a time previews a stem under a cache lease, and a 100
 * ms tick keeps the waveforms in step. attach must run before the lifecycle calls, and onPause and
 * onDestroy cancel polling, preview and pending restores.
 */
package com.garretro.takeandjam;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

final class StemPanel {
    /**
     * The latest restored result, or null when no stems are available; assigned only on the main
     * thread.
     */
    StemStore.Result result;
    TextView status;
    ProgressBar progress;
    TextView start;
    TextView cancel;
    TextView hint;
    View[] playButtons;
    /**
     * Index of the stem now playing, or -1; it differs from selected, which stays set while a
     * prepared player is paused.
     */
    int playing = -1;
    /**
     * Positions here must match StemStore.STEMS, since the same index picks the title, the icon
     * and the file.
     */
    private static final String[] TITLES = {"人声", "鼓", "贝斯", "其他"};
    private static final String[] ICONS = {
            "mic.fill", "square.grid.2x2.fill", "guitars.fill", "pianokeys"
    };
    private final AnalysisActivity page;
    private final MusicStore store;
    private final MusicStore.Song song;
    private final File source;
    private final ProjectLibrary.Input input;
    /**
     * Set to true by the constructor, so attach never adds the progress, start and cancel views,
     * and show keeps status hidden unless a preview error is shown.
     */
    private final boolean passive;
    /**
     * Identities of single-stem saves still running; this stops a second tap from starting a
     * duplicate save.
     */
    private final Set<String> saving = new HashSet<>();
    private boolean attached;
    private boolean destroyed;
    /**
     * While true, pollOnce stops copying job messages into status, so the cancel text stays on
     * screen until the job ends.
     */
    private boolean cancelling;
    private boolean polling;
    /**
     * While a seek is pending, updatePreview reports seekTarget, because the player position may
     * not reflect the seek until the completion callback fires.
     */
    private boolean seeking;
    private long seekTarget;
    /**
     * Each reload takes a new number, and a restore applies its result only if the number is
     * unchanged, so late results from older threads or from before a pause are dropped.
     */
    private int restoreGeneration;
    /**
     * The result whose rows are built now; comparing it with result lets show skip rebuilding
     * views and stopping playback.
     */
    private StemStore.Result displayed;
    private LinearLayout rows;
    private WaveformView[] waves;
    private TextView[] saveButtons;
    private IosUi.Sym[] playIcons;
    private Consumer<Boolean> availability;
    private MediaPlayer player;
    /**
     * Keeps the previewed stem file leased while the player reads it; released only in
     * stopPreview.
     */
    private StemCacheGuard.Lease previewLease;
    private String previewError;
    /**
     * Everything here, including background completions, runs through this main-thread handler, so
     * the fields need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int selected = -1;
    private final Runnable poll = StemPanel.this::pollOnce;
    /**
     * Repeats every 100 ms only while a stem is playing; pausing, completion and stopPreview end
     * the chain.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (destroyed || player == null) {
                return;
            }
            updatePreview();
            if (playing >= 0) {
                handler.postDelayed(this, 100);
            }
        }
    };

    StemPanel(AnalysisActivity page, MusicStore store, MusicStore.Song song) {
        this.page = page;
        this.store = store;
        this.song = song;
        source = store.file(song);
        input = store.sourceInput(song);
        passive = true;
    }

    /**
     * The callback is invoked at once with the current state and again at the end of every show.
     */
    void onAvailability(Consumer<Boolean> callback) {
        availability = callback;
        if (callback != null) callback.accept(result != null);
    }

    /**
     * Creates every view that show uses, so it must run before show; the attached flag lets
     * onResume and reload act only afterwards.
     */
    void attach(LinearLayout container) {
        TextView header = IosUi.weighted(page, L10n.t("分轨"), 14, IosUi.secondary(), 600);
        header.setPadding(page.dp(16), page.dp(18), page.dp(16), page.dp(6));
        container.addView(header);
        rows = IosUi.card(page);
        container.addView(rows, new LinearLayout.LayoutParams(-1, -2));
        hint = IosUi.text(page, L10n.t("分轨后显示人声、鼓、贝斯和其他声部"), 15, IosUi.secondary(),
            false);
        hint.setPadding(page.dp(16), page.dp(13), page.dp(16), page.dp(13));
        rows.addView(hint);
        status = page.text("", 14, IosUi.secondary());
        page.add(container, status, -2, 8);
        progress = new ProgressBar(page, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setContentDescription(L10n.t("分轨"));
        start = page.button(L10n.t("开始本地分轨"), StemPanel.this::begin);
        cancel = page.button(L10n.t("取消分轨"), StemPanel.this::cancel);
        if (!passive) {
            page.add(container, progress, -2, 8);
            page.add(container, start, -2, 8);
            page.add(container, cancel, -2, 8);
        }
        attached = true;
        show();
    }

    /**
     * Polling resumes only when the active separation job is for this song's file.
     */
    void onResume() {
        if (!attached || destroyed) return;
        reload();
        StemStore.Status current = StemStore.status();
        if (current.active && source.getPath().equals(current.source)) startPolling();
    }

    void reload() {
        if (!attached || destroyed) return;
        int generation = ++restoreGeneration;
        // StemStore.restore runs off the main thread, and its result is applied on the handler
        // only if no later reload or pause has happened.
        new Thread(() -> {
            StemStore.Result restored = StemStore.restore(source);
            handler.post(() -> {
                if (destroyed || generation != restoreGeneration) return;
                result = restored;
                show();
            });
        }, "stem-restore").start();
    }

    void onPause() {
        // Bumping the generation drops any restore still running; updatePreview then redraws idle
        // icons because the player is gone.
        restoreGeneration++;
        stopPreview();
        handler.removeCallbacks(poll);
        polling = false;
        updatePreview();
    }

    void onDestroy() {
        // Set before onPause so that posted callbacks arriving later return early.
        destroyed = true;
        onPause();
    }

    private void begin() {
        // Only one separation job runs at a time; a second tap while one is running does nothing.
        if (StemStore.isRunning() || destroyed) return;
        stopPreview();
        cancelling = false;
        status.setText(L10n.t("准备本地分轨…"));
        progress.setProgress(0);
        StemStore.submit(source, null, new StemStore.CancelToken());
        startPolling();
        show();
    }

    private void cancel() {
        cancelling = true;
        StemStore.cancelAll();
        status.setText(L10n.t("已取消，仍可播放完整原曲。"));
        show();
    }

    /**
     * The polling flag ensures that only one poll chain is posted on the handler.
     */
    private void startPolling() {
        if (!polling && !destroyed) { polling = true; handler.post(poll); }
    }

    private void pollOnce() {
        if (!polling || destroyed) return;
        StemStore.Status current = StemStore.status();
        // The store reports a single global job, so messages and progress are shown only when its
        // source path is this song's.
        boolean mine = source.getPath().equals(current.source);
        if (current.active) {
            if (mine && current.message != null && !cancelling) {
                status.setText(current.message);
                // Progress is a fraction, so 0.375 becomes 37 on the 0 to 100 bar.
                progress.setProgress((int) (current.progress * 100));
            }
            show();
            handler.postDelayed(poll, 300);
            return;
        }
        // Once the job is inactive the chain stops, the cancel flag resets, and reload picks up
        // any new result.
        polling = false;
        cancelling = false;
        if (mine && current.message != null) status.setText(current.message);
        reload();
    }

    private long duration() {
        // Milliseconds at 44100 frames per second, computed in long: 441000 frames give 10000 ms.
        // The minimum of 1 keeps results of fewer than 45 frames from having zero length.
        return result == null ? 0 : Math.max(1, result.frames * 1000L / 44100L);
    }

    private void show() {
        boolean live = StemStore.isRunning() && !passive;
        start.setEnabled(!live);
        start.setAlpha(live ? 0.45f : 1f);
        cancel.setVisibility(live ? View.VISIBLE : View.GONE);
        cancel.setEnabled(live && !cancelling);
        progress.setVisibility(live ? View.VISIBLE : View.GONE);
        start.setVisibility(!passive && (result == null || live)
            ? View.VISIBLE : View.GONE);
        // Status stays hidden in passive mode and when empty; a preview error always shows, in
        // red.
        status.setVisibility(previewError == null && (passive || status.length() <= 0)
            ? View.GONE : View.VISIBLE);
        if (previewError != null) {
            status.setText(previewError);
            status.setTextColor(0xffd63c32);
        }
        // Rows are rebuilt only when result changes to a different cache; a new object for the
        // same cache keeps the views and any playback.
        if (displayed != result && (displayed == null || !displayed.sameCache(result))) {
            stopPreview();
            displayed = result;
            rows.removeAllViews();
            playButtons = null;
            waves = null;
            playIcons = null;
            saveButtons = null;
            if (result == null) {
                hint.setVisibility(View.VISIBLE);
                rows.addView(hint);
            } else {
                hint.setVisibility(View.GONE);
                playButtons = new View[4];
                waves = new WaveformView[4];
                playIcons = new IosUi.Sym[4];
                saveButtons = new TextView[4];
                // Exactly four rows are built, one for each of the first four entries of
                // StemStore.STEMS.
                for (int index = 0; index < 4; index++) {
                    final int stem = index;
                    if (index > 0) {
                        rows.addView(IosUi.separator(page, 16, 16));
                    }
                    LinearLayout part = ParityUi.column(page);
                    // The tags use the stem name from StemStore.STEMS, so each view can be found
                    // by stem.
                    part.setTag("analysis.stem." + StemStore.STEMS[index]);
                    part.setPadding(page.dp(16), page.dp(8), page.dp(16), page.dp(14));
                    rows.addView(part, new LinearLayout.LayoutParams(-1, -2));
                    LinearLayout row = ParityUi.row(page);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    part.addView(row, new LinearLayout.LayoutParams(-1, page.dp(44)));
                    IosUi.Sym icon = new IosUi.Sym(page, ICONS[index], IosUi.accent());
                    icon.setImportantForAccessibility(
                        android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    row.addView(icon, new LinearLayout.LayoutParams(page.dp(22), page.dp(22)));
                    TextView title = IosUi.text(page, L10n.t(TITLES[index]), 17, IosUi.label(),
                        false);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
                    titleParams.leftMargin = page.dp(12);
                    row.addView(title, titleParams);
                    FrameLayout playButton = new FrameLayout(page);
                    playIcons[index] = new IosUi.Sym(page, "play.fill", IosUi.accent());
                    playIcons[index]
                        .setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    playButton.addView(playIcons[index], new FrameLayout.LayoutParams(
                        page.dp(18), page.dp(18), Gravity.CENTER));
                    IosUi.describe(playButton, L10n.t("试听") + L10n.t(TITLES[index]));
                    IosUi.press(playButton, () -> toggle(stem));
                    playButtons[index] = playButton;
                    row.addView(playButton, new LinearLayout.LayoutParams(page.dp(44),
                        page.dp(44)));
                    TextView save = IosUi.weighted(page, "", 14, IosUi.accent(), 600);
                    save.setGravity(Gravity.CENTER);
                    save.setPadding(page.dp(8), 0, page.dp(8), 0);
                    save.setTag("analysis.stem." + StemStore.STEMS[index] + ".save");
                    IosUi.press(save, () -> save(stem));
                    saveButtons[index] = save;
                    row.addView(save, new LinearLayout.LayoutParams(-2, page.dp(44)));
                    WaveformView wave = new WaveformView(page,
                        fraction -> seek(stem, fraction));
                    wave.setTag("analysis.stem." + StemStore.STEMS[index] + ".waveform");
                    wave.setContentDescription(L10n.t("播放波形") + " · " + L10n.t(TITLES[index]));
                    waves[index] = wave;
                    LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-1,
                            page.dp(40));
                    wp.topMargin = page.dp(8);
                    part.addView(wave, wp);
                    // Each waveform is given the stem file and the shared duration, so seek
                    // fractions map to the same time scale.
                    wave.loadStem(result.file(StemStore.STEMS[index]), duration());
                }
            }
        }
        updatePreview();
        refreshSaveButtons();
        if (availability != null) availability.accept(result != null);
    }

    private void refreshSaveButtons() {
        if (result == null || saveButtons == null) return;
        for (int stem = 0; stem < saveButtons.length; stem++) {
            // Each button checks the identity for that stem alone: "saved" if the library already
            // has a song with that id, "busy" while a save is running, and the button is disabled
            // in both cases.
            String id = StemLibraryExport.identity(
                    song, input, result, List.of(StemStore.STEMS[stem]));
            boolean saved = store.song(id) != null;
            boolean busy = saving.contains(id);
            String label = L10n.t(saved ? "已保存" : busy ? "保存中…" : "保存");
            saveButtons[stem].setText(label);
            saveButtons[stem].setTextColor(saved || busy ? IosUi.secondary() : IosUi.accent());
            saveButtons[stem].setContentDescription(label + " · " + L10n.t(TITLES[stem]));
            saveButtons[stem].setEnabled(!saved && !busy);
        }
    }

    private void save(int index) {
        // The result is captured now, so the identity and the save use the stems shown at the tap
        // even if a reload replaces result later.
        StemStore.Result expected = result;
        if (destroyed || expected == null) return;
        List<String> selection = List.of(StemStore.STEMS[index]);
        String id = StemLibraryExport.identity(song, input, expected, selection);
        // saving.add returns false for an identity already saving, which makes repeated taps do
        // nothing.
        if (store.song(id) != null || !saving.add(id)) return;
        refreshSaveButtons();
        ProjectLibrary.Project project = input == null ? null
                : store.projectStore().project(input.projectID());
        // The saved name is based on the project title when the song came from a project,
        // otherwise on the song name.
        String base = project == null ? L10n.songName(song) : project.title();
        new Thread(() -> {
            boolean saved = false;
            try {
                StemLibraryExport.save(store, song, input, expected, selection, base);
                saved = true;
            } catch (Exception ignored) {
            }
            boolean success = saved;
            handler.post(() -> {
                // The identity is removed even after destroy, so the set never keeps a finished
                // save.
                saving.remove(id);
                if (destroyed) return;
                page.toast(L10n.t(success ? "已保存到音乐库" : "未能保存，请重试。"));
                refreshSaveButtons();
                // After a failure the result is restored again, in case the cache changed under
                // the save.
                if (!success) reload();
            });
        }, "inline-stem-save").start();
    }

    private boolean select(int index) {
        if (result == null) return false;
        // Reselecting the stem whose player already exists keeps it and its position.
        if (selected == index && player != null) return true;
        // Any earlier player and its lease are released before a new file is leased.
        stopPreview();
        previewError = null;
        status.setVisibility(View.GONE);
        try {
            previewLease = StemCacheGuard.acquire(result.file(StemStore.STEMS[index]));
            MediaPlayer created = new MediaPlayer();
            // player is set before the listeners are added, and each listener ignores events
            // unless player is still this instance, so a replaced player cannot change state.
            player = created;
            selected = index;
            created.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            created.setDataSource(result.file(StemStore.STEMS[index]).getPath());
            created.setOnCompletionListener(done -> {
                if (player != created) return;
                playing = -1;
                // On completion the stem rewinds, so the next play starts from the beginning.
                created.seekTo(0);
                updatePreview();
            });
            created.setOnSeekCompleteListener(done -> {
                if (player != created) return;
                seeking = false;
                updatePreview();
            });
            created.setOnErrorListener((failed, what, extra) -> {
                if (player != created) return true;
                stopPreview();
                previewError = L10n.t("声部文件不完整，请重新生成。");
                show();
                return true;
            });
            // prepare runs on the main thread; any failure here ends in the catch, which releases
            // the player and lease and shows the error.
            created.prepare();
            return true;
        } catch (Exception error) {
            stopPreview();
            previewError = L10n.t("声部文件不完整，请重新生成。");
            show();
            return false;
        }
    }

    private void toggle(int index) {
        if (!select(index)) return;
        try {
            // A second tap on the playing stem pauses it and keeps it selected, so playback
            // resumes from the same point.
            if (playing == index) {
                player.pause();
                playing = -1;
                handler.removeCallbacks(tick);
                updatePreview();
                return;
            }
            // Main playback is paused first, so the preview never plays over it.
            if (PlaybackService.current != null) PlaybackService.current.pause();
            player.start();
            playing = index;
            // Removing the tick before posting it keeps a single 100 ms chain.
            handler.removeCallbacks(tick);
            handler.post(tick);
            updatePreview();
        } catch (RuntimeException ignored) {
            stopPreview();
            previewError = L10n.t("声部文件不完整，请重新生成。");
            show();
        }
    }

    private void seek(int index, double fraction) {
        if (!Double.isFinite(fraction) || !select(index)) return;
        // The fraction is clamped to [0, 1]: 0.25 of a 10000 ms stem seeks to 2500 ms, and a
        // non-finite value was already rejected.
        long position = Math.round(Math.max(0, Math.min(1, fraction)) * duration());
        seekTarget = position;
        // Cleared by the seek-complete listener or by stopPreview.
        seeking = true;
        player.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        updatePreview();
    }

    private void updatePreview() {
        if (waves == null) return;
        long position = 0;
        if (player != null) {
            try {
                // The position query is guarded because it can throw IllegalStateException, and 0
                // is used then.
                position = seeking ? seekTarget : player.getCurrentPosition();
            } catch (IllegalStateException ignored) {
            }
        }
        for (int item = 0; item < waves.length; item++) {
            // Only the selected stem shows a playhead; the others are drawn at 0.
            waves[item].position(item == selected ? position : 0, duration());
            playIcons[item].set(playing == item ? "pause.fill" : "play.fill", IosUi.accent());
            playButtons[item].setContentDescription(L10n.t(playing == item ? "暂停" : "试听")
                    + L10n.t(StemPanel.TITLES[item]));
        }
    }

    private void stopPreview() {
        handler.removeCallbacks(tick);
        MediaPlayer current = player;
        // The field is cleared before stop and release, so callbacks from the old player fail
        // their identity check.
        player = null;
        playing = -1;
        selected = -1;
        seeking = false;
        if (current != null) {
            // stop may throw in some player states; release still runs so the native player is
            // always freed.
            try {
                current.stop();
            } catch (RuntimeException ignored) {
            }
            current.release();
        }
        if (previewLease != null) {
            previewLease.close();
            previewLease = null;
        }
    }
}
