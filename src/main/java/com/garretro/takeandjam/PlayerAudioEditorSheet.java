/*
 * Builds a bottom-sheet dialog for the song that is playing. In it the user picks a range on a
 * waveform, sets gain, peak normalization, silence trimming and fades, previews the result and
 * saves it as a new copy in the library. The constructor pauses playback, sets up audio focus and
 * a receiver for headphone unplugging, builds the views, shows the dialog and starts a 100 ms tick
 * that calls refresh. User edits go through changed(), which re-renders a running preview and
 * updates the labels. Previews and saves are rendered by AudioEdits.export on one background
 * worker and handed back to the UI thread, where a generation counter throws away stale preview
 * results.
 */
package com.garretro.takeandjam;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * One editing session, bound to the song that was playing when it opened; refresh dismisses the
 * sheet as soon as playback reports a different song.
 */
final class PlayerAudioEditorSheet {
    private final PlayerActivity activity;
    private final PlaybackService playback;
    private final MusicStore.Song song;
    private final Consumer<String> saved;
    /**
     * A single thread, so preview renders and saves run one at a time in submit order; it is shut
     * down when the dialog is dismissed.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    private final AudioFocusRequest focus;
    /**
     * ACTION_AUDIO_BECOMING_NOISY fires when audio output is about to switch to the speaker, for
     * example when headphones are unplugged; suspend then stops any preview.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { suspend(); }
    };

    final Dialog dialog;
    final WaveformView waveform;
    final TextView message;
    final TextView previewButton;
    final TextView saveButton;
    final SeekBar gainSlider;
    final Switch normalizeSwitch;
    final Switch trimSwitch;

    /**
     * Fade lengths in seconds, taken from the fade menus (0, 1, 2, 3 or 5); 0 means no fade.
     */
    private double fadeIn;
    private double fadeOut;
    private final TextView rangeTitle, rangeSummary, startLabel, endLabel, lengthLabel;
    private final TextView undo, gainLabel, speedLabel, pitchLabel;
    private final LinearLayout processing;

    /**
     * rendering is true from the start of a preview export until the MediaPlayer is prepared;
     * saving locks editing during a save; closed is set on dismiss, and late callbacks check it
     * before touching views.
     */
    private boolean rendering, saving, closed;
    private MediaPlayer preview;
    private File previewFile;
    /**
     * Every stopPreview increments generation. A preview render records the value it started with
     * and drops its result if the value has changed since.
     */
    private Future<?> previewJob;
    private int generation;
    /**
     * savedRecipe is the last recipe written to the library and keeps Save disabled until
     * something differs; previewRecipe is the recipe behind the current preview file, used to map
     * player time back to song time.
     */
    private Recipe savedRecipe, previewRecipe;
    /**
     * Range last written to the labels; starting at -1 makes the first refresh always write them.
     */
    private long shownStart = -1, shownEnd = -1;

    PlayerAudioEditorSheet(PlayerActivity activity, PlaybackService playback, Consumer<String> saved) {
        this.activity = activity;
        this.playback = playback;
        this.song = playback.song();
        this.saved = saved;
        // Main playback is paused so it does not play over the preview.
        playback.pause();
        audioManager = activity.getSystemService(AudioManager.class);
        // Focus-change values below zero are the loss cases (permanent, transient and can-duck),
        // and every one of them stops the preview.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(focus -> { if (focus < 0) suspend(); }).build();
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions register without flags.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(noisy,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        LinearLayout content = ParityUi.column(activity);
        content.setPadding(dp(16), dp(16), dp(16), dp(28));
        // View tags let code find views by findViewWithTag, as rangeMenu does to anchor its popup
        // on the range button.
        content.setTag("audio.editor");
        LinearLayout editCard = ParityUi.column(activity);
        editCard.setPadding(dp(16), dp(16), dp(16), dp(16));
        editCard.setBackground(IosUi.shape(activity, IosUi.cardBg(), 16));
        content.addView(editCard, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout header = ParityUi.row(activity);
        header.addView(new IosUi.Sym(activity, "scissors", IosUi.label()), new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView title = label("编辑音频", 17, IosUi.label(), true);
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(-2, -2);
        titleP.leftMargin = dp(8);
        header.addView(title, titleP);
        add(editCard, header, 0);
        rangeSummary = label("", 12, IosUi.secondary(), false);
        add(editCard, rangeSummary, 8);
        add(editCard, label("保存当前选段为新音频，原音频保留。", 12, IosUi.secondary(), false), 6);
        rangeTitle = label("", 17, IosUi.label(), true);
        add(editCard, rangeTitle, 16);
        LinearLayout timeRow = ParityUi.row(activity);
        startLabel = label("", 12, IosUi.label(), false);
        endLabel = label("", 12, IosUi.label(), false);
        lengthLabel = label("", 12, IosUi.secondary(), false);
        // Three equal-weight cells in start, length, end order; the gravity settings below center
        // the length and right-align the end.
        for (TextView cell : new TextView[]{ startLabel, lengthLabel, endLabel }) {
            cell.setTypeface(Typeface.MONOSPACE);
            timeRow.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        lengthLabel.setGravity(Gravity.CENTER);
        endLabel.setGravity(Gravity.END);
        add(editCard, timeRow, 8);

        // A tap on the waveform reports a fraction of the song, which seekPreview maps into the
        // preview file.
        waveform = new WaveformView(activity, this::seekPreview);
        waveform.setTag("audio.editor.waveform");
        waveform.listening(false);
        // Selection bounds become fractions of the duration, e.g. start 30000 ms of 120000 ms
        // gives 0.25; the callback multiplies back and rounds to whole milliseconds.
        waveform.selection((double) playback.edit.start / playback.duration(),
                (double) playback.edit.end / playback.duration(), (start, end) -> {
                    playback.setSelection(Math.round(start * playback.duration()), Math.round(end * playback.duration()));
                    changed();
                });
        LinearLayout.LayoutParams waveformParams = new LinearLayout.LayoutParams(-1, dp(110));
        waveformParams.topMargin = dp(8);
        editCard.addView(waveform, waveformParams);
        WaveformView.WaveformOverview overview = new WaveformView.WaveformOverview(activity, waveform);
        overview.setTag("audio.editor.overview");
        waveform.overview(overview);
        LinearLayout.LayoutParams overviewParams = new LinearLayout.LayoutParams(-1, dp(44));
        overviewParams.topMargin = dp(8);
        editCard.addView(overview, overviewParams);

        LinearLayout actions = ParityUi.row(activity);
        // Steps back through the selection history kept by playback; refresh enables this button
        // only while edit.hasUndo() is true.
        undo = action("撤销选段", "audio.editor.undo", false, () -> { playback.selectionHistory(false); changed(); });
        TextView nudge = action("范围调整", "audio.editor.range", false, this::rangeMenu);
        TextView all = action("选取全曲", "audio.editor.all", false, () -> {
            playback.setSelection(0, playback.duration());
            changed();
        });
        for (TextView button : new TextView[]{ undo, nudge, all }) {
            button.setTextSize(12);
            button.setMinHeight(dp(36));
            button.setPadding(dp(4), dp(8), dp(4), dp(8));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.setMargins(dp(2), 0, dp(2), 0);
            actions.addView(button, p);
        }
        add(editCard, actions, 8);
        add(editCard, label("单指划选 · 双指缩放 · 两侧即起止点", 11, IosUi.secondary(), false), 8);
        add(editCard, label("两侧之间的内容将被保留，原文件不变", 12, IosUi.secondary(), false), 8);

        LinearLayout buttons = ParityUi.row(activity);
        previewButton = action("试听选段", "audio.editor.preview", false, this::togglePreview);
        saveButton = action("保存裁剪副本", "audio.editor.save", true, this::save);
        for (TextView button : new TextView[]{ previewButton, saveButton }) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.setMargins(dp(3), 0, dp(3), 0);
            buttons.addView(button, p);
        }
        add(editCard, buttons, 14);
        message = label("", 12, IosUi.secondary(), false);
        message.setTag("audio.editor.status");
        add(editCard, message, 8);

        processing = ParityUi.column(activity);
        add(processing, label("音量、速度、调性和下列处理都会应用于试听及保存的新副本。", 12, IosUi.secondary(), false), 14);
        gainLabel = label("", 16, IosUi.label(), false);
        add(processing, gainLabel, 16);
        gainSlider = new SeekBar(activity);
        // Progress is a gain percentage from 0 to 200, divided by 100 in recipe(); a playback
        // volume of 0.8 starts the slider at 80.
        gainSlider.setMax(200);
        gainSlider.setProgress(Math.round(playback.volume * 100));
        gainSlider.setTag("audio.editor.gain");
        gainSlider.setContentDescription(L10n.t("编辑保存音量"));
        add(processing, gainSlider, 4);
        speedLabel = label("", 16, IosUi.label(), false);
        pitchLabel = label("", 16, IosUi.label(), false);
        add(processing, speedLabel, 12);
        add(processing, pitchLabel, 16);
        normalizeSwitch = toggle(processing, "峰值归一化至 -1 分贝", "audio.editor.normalize");
        trimSwitch = toggle(processing, "删除头尾静音", "audio.editor.trimSilence");
        fadeRow(processing, true);
        fadeRow(processing, false);
        add(processing, label("淡入让开头逐渐响起，淡出让结尾逐渐安静；关闭则不处理。", 12, IosUi.secondary(), false), 16);
        add(processing, label("保存为新的无损音频副本。若删除静音，成品时长可能短于选段。", 12, IosUi.secondary(), false), 12);
        editCard.addView(processing, new LinearLayout.LayoutParams(-1, -2));

        // During a drag only the labels update. Clearing savedRecipe keeps Save enabled even if
        // the slider returns to the saved value. The preview is re-rendered once, on release,
        // through changed().
        gainSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                gainLabel.setText(L10n.f("音量 %d%%", value));
                if (fromUser) {
                    savedRecipe = null;
                    refresh();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) { changed(); }
        });
        normalizeSwitch.setOnCheckedChangeListener((buttonView, checked) -> changed());
        trimSwitch.setOnCheckedChangeListener((buttonView, checked) -> changed());

        // Opens at 60% of the screen height; configureDetents adds the drag behaviour to the sheet
        // it creates.
        dialog = IosSheet.showAtHeight(activity, L10n.t("编辑音频"), null, L10n.t("完成"), content, 0.6f, null);
        configureDetents(content);
        // closed is set first so that callbacks still queued on the UI thread return early;
        // teardown then stops the tick and preview, unregisters the receiver and shuts the worker
        // down.
        dialog.setOnDismissListener(value -> { closed = true; handler.removeCallbacks(tick); stopPreview();
            activity.unregisterReceiver(noisy); worker.shutdown(); });
        waveform.load(playback.store, song);
        refresh();
        // Starts the 100 ms tick that keeps the labels and playhead in sync.
        handler.post(tick);
    }

    private int dp(float value) { return IosUi.dp(activity, value); }

    private TextView label(String text, int size, int color, boolean bold) {
        return IosUi.text(activity, L10n.t(text), size, color, bold);
    }

    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(top);
        parent.addView(child, p);
    }

    /**
     * A primary button is white text on the accent color; other buttons use accent text on a soft
     * accent background.
     */
    private TextView action(String title, String tag, boolean primary, Runnable click) {
        TextView button = label(title, 15, primary ? 0xffffffff : IosUi.accent(), false);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(10), dp(12), dp(10), dp(12));
        button.setBackground(IosUi.shape(activity, primary ? IosUi.accent() : IosUi.accentSoft(0.12f), 10));
        button.setTag(tag);
        IosUi.describe(button, L10n.t(title));
        IosUi.press(button, click);
        return button;
    }

    private Switch toggle(LinearLayout parent, String text, String tag) {
        Switch toggle = new Switch(activity);
        toggle.setText(L10n.t(text));
        toggle.setTextSize(16);
        toggle.setTextColor(IosUi.label());
        toggle.setSwitchPadding(dp(12));
        toggle.setMinHeight(dp(52));
        toggle.setTag(tag);
        add(parent, toggle, 8);
        return toggle;
    }

    /**
     * Menu item ids are indexes into values, so the chosen id maps straight to the fade length and
     * to the label shown beside it.
     */
    private void fadeRow(LinearLayout parent, boolean in) {
        LinearLayout row = ParityUi.row(activity);
        row.setMinimumHeight(dp(48));
        row.addView(label(in ? "淡入" : "淡出", 16, IosUi.label(), false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = label("无", 16, IosUi.accent(), false);
        value.setPadding(dp(12), dp(14), 0, dp(14));
        value.setTag(in ? "audio.editor.fadeIn" : "audio.editor.fadeOut");
        row.addView(value);
        IosUi.describe(row, L10n.t(in ? "淡入时长" : "淡出时长"));
        IosUi.press(row, () -> {
            PopupMenu menu = new PopupMenu(activity, value, Gravity.END);
            double[] values = { 0, 1, 2, 3, 5 };
            for (int i = 0; i < values.length; i++) {
                menu.getMenu().add(0, i, i, values[i] == 0 ? L10n.t("无") : L10n.f("%d 秒", (int) values[i]));
            }
            menu.setOnMenuItemClickListener(selected -> {
                if (in) fadeIn = values[selected.getItemId()];
                else fadeOut = values[selected.getItemId()];
                value.setText(values[selected.getItemId()] == 0
                        ? L10n.t("无") : L10n.f("%d 秒", (int) values[selected.getItemId()]));
                changed();
                return true;
            });
            menu.show();
        });
        add(parent, row, 4);
    }

    /**
     * Snapshot of every setting that affects the output; comparing it with savedRecipe decides
     * whether Save is offered.
     */
    private Recipe recipe() {
        return new Recipe(playback.edit.start, playback.edit.end, playback.speed, playback.semitones,
                new AudioEditProcessing.Options(gainSlider.getProgress() / 100f, normalizeSwitch.isChecked(),
                        trimSwitch.isChecked(), fadeIn, fadeOut));
    }

    /**
     * True when any processing option is active, speed is not 1 or pitch is not 0; it chooses the
     * save button label and the title suffix.
     */
    private boolean processed(Recipe recipe) {
        return recipe.options.active() || recipe.speed != 1 || recipe.pitch != 0;
    }

    private void refresh() {
        if (closed) return;
        if (playback.song() != song) {
            dialog.dismiss();
            return;
        }
        Recipe recipe = recipe();
        // The tick runs every 100 ms, so the range labels are rewritten only when the range
        // actually moved.
        if (recipe.start != shownStart || recipe.end != shownEnd) {
            shownStart = recipe.start;
            shownEnd = recipe.end;
            rangeTitle.setText(L10n.f("保留 %.2f 秒", (recipe.end - recipe.start) / 1000.0));
            rangeSummary.setText(L10n.f("保留 %s–%s · %.2f 秒", time(recipe.start), time(recipe.end),
                    (recipe.end - recipe.start) / 1000.0));
            startLabel.setText(L10n.t("起 ") + time(recipe.start));
            endLabel.setText(L10n.t("止 ") + time(recipe.end));
            lengthLabel.setText(L10n.f("%.2f 秒", (recipe.end - recipe.start) / 1000.0));
        }
        // Re-applies the selection so that changes made elsewhere (undo, range menu, select all)
        // show on the waveform.
        waveform.selection((double) recipe.start / playback.duration(), (double) recipe.end / playback.duration(),
                (start, end) -> {
                    playback.setSelection(Math.round(start * playback.duration()), Math.round(end * playback.duration()));
                    changed();
                });
        long oldPosition = -1;
        // Maps preview time to song time as start + position × speed, e.g. start 10000, player at
        // 4000 ms, speed 1.5 gives 16000. This is skipped while trimming silence, because the
        // rendered file no longer lines up with the song, and -1 is passed instead.
        if (preview != null && !rendering && previewRecipe != null && !recipe.options.trimSilence()) {
            try {
                oldPosition = previewRecipe.start
                        + Math.round(preview.getCurrentPosition() * previewRecipe.speed);
            } catch (RuntimeException ignored) { }
        }
        waveform.position(oldPosition, playback.duration());
        undo.setEnabled(playback.edit.hasUndo() && !saving);
        undo.setAlpha(undo.isEnabled() ? 1 : 0.4f);
        gainLabel.setText(L10n.f("音量 %d%%", gainSlider.getProgress()));
        speedLabel.setText(L10n.f("保存速度  %.2f×", recipe.speed));
        pitchLabel.setText(L10n.f("保存变调  %+d 半音", recipe.pitch));
        previewButton.setText(L10n.t(rendering ? "正在准备试听"
                : preview != null ? "停止试听" : "试听选段"));
        previewButton.setContentDescription(previewButton.getText());
        saveButton.setText(L10n.t(saving ? "正在保存…"
                : recipe.equals(savedRecipe) ? "已保存"
                : processed(recipe) ? "保存编辑副本" : "保存裁剪副本"));
        saveButton.setContentDescription(saveButton.getText());
        // Save is disabled while a save runs or when nothing differs from the last saved recipe.
        saveButton.setEnabled(!saving && !recipe.equals(savedRecipe));
        saveButton.setAlpha(saveButton.isEnabled() ? 1 : 0.45f);
        previewButton.setEnabled(!saving);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            refresh();
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Ignored while saving. If a preview is playing or rendering, it is rebuilt so it reflects the
     * new settings.
     */
    private void changed() {
        if (closed || saving) return;
        message.setText("");
        if (rendering || preview != null) startPreview();
        refresh();
    }

    private void rangeMenu() {
        View anchor = dialog.getWindow().getDecorView().findViewWithTag("audio.editor.range");
        PopupMenu menu = new PopupMenu(activity, anchor);
        String[] titles = {
                "扩大范围", "缩小范围", "前移范围", "后移范围",
                "起点提前 0.05 秒", "起点延后 0.05 秒", "终点提前 0.05 秒", "终点延后 0.05 秒"
        };
        for (int i = 0; i < titles.length; i++) menu.getMenu().add(0, i, i, L10n.t(titles[i]));
        menu.setOnMenuItemClickListener(item -> {
            // Works on a copy of the range; only a result that passes the check below is applied.
            long start = playback.edit.start, end = playback.edit.end, length = end - start, duration = playback.duration();
            switch (item.getItemId()) {
                case 0:
                case 1: {
                    // Expand and shrink are delegated to PlayerEditState.transformed, with factor
                    // 0.5 for item 0 and 2 for item 1.
                    PlayerEditState.Range transformed = PlayerEditState.transformed(
                            new PlayerEditState.Range(start, end), duration,
                            item.getItemId() == 0 ? 0.5 : 2, 0.5, 0.5);
                    start = transformed.start();
                    end = transformed.end();
                    break;
                }
                case 2:
                case 3:
                    // Shifts by a quarter of the length, clamped so the range stays inside the
                    // song. Example: range 20000–40000 in a 60000 ms song moves later to
                    // 25000–45000.
                    start = Math.max(0, Math.min(duration - length,
                            start + (length / 4) * (item.getItemId() == 2 ? -1 : 1)));
                    end = start + length;
                    break;
                // 50 ms nudges are not clamped here; the check below rejects any result that falls
                // out of bounds.
                case 4: start -= 50; break;
                case 5: start += 50; break;
                case 6: end -= 50; break;
                case 7: end += 50; break;
            }
            // Applied only if the range stays inside the song and lasts at least 250 ms, or the
            // whole duration if the song is shorter. A rejected nudge leaves the selection
            // unchanged, but changed() still runs.
            if (start >= 0 && end <= duration && end - start >= Math.min(250, duration)) {
                playback.setSelection(start, end);
            }
            changed();
            return true;
        });
        menu.show();
    }

    /**
     * Called on focus loss and on the noisy broadcast; it stops the preview and, if the sheet is
     * still open, refreshes the labels.
     */
    void suspend() {
        stopPreview();
        if (!closed) refresh();
    }

    private void seekPreview(double fraction) {
        if (preview == null || rendering || previewRecipe == null || trimSwitch.isChecked()) return;
        try {
            // Inverse of the mapping in refresh: (song time − start) / speed, clamped to the
            // preview length. Example: fraction 0.5 of 60000 ms, start 20000, speed 2 gives 5000
            // ms.
            long position = Math.round(fraction * playback.duration());
            preview.seekTo((int) Math.max(0, Math.min(preview.getDuration(),
                    (position - previewRecipe.start) / previewRecipe.speed)));
        } catch (RuntimeException ignored) { }
    }

    private void togglePreview() {
        if (rendering || preview != null) {
            stopPreview();
            refresh();
        } else {
            startPreview();
        }
    }

    private void stopPreview() {
        // Incrementing generation makes any pending render or prepare callback see it is stale and
        // discard itself.
        generation++;
        audioManager.abandonAudioFocusRequest(focus);
        if (previewJob != null) {
            // cancel(true) interrupts the worker thread if the render is still running.
            previewJob.cancel(true);
            previewJob = null;
        }
        rendering = false;
        if (preview != null) {
            preview.release();
            preview = null;
        }
        if (previewFile != null) {
            // The rendered preview lives in the cache and is removed together with its player.
            previewFile.delete();
            previewFile = null;
        }
    }

    private void startPreview() {
        // Any earlier preview is torn down first, so id records the generation that stopPreview
        // just set.
        stopPreview();
        Recipe recipe = recipe();
        int id = generation;
        rendering = true;
        message.setText("");
        refresh();
        File directory = new File(activity.getCacheDir(), "audio-editor");
        directory.mkdirs();
        previewJob = worker.submit(() -> {
            File out = null;
            try {
                // Exports with the captured recipe, so later edits do not change a render already
                // in progress; the progress callback does nothing.
                out = AudioEdits.export(playback.store.file(song), directory,
                        recipe.start, recipe.end, recipe.speed, recipe.pitch, recipe.options, value -> { });
                // Called after the export; any exception it throws goes to the catch below, which
                // deletes the exported file.
                AudioEdits.cancelled();
                File temporary = out;
                // from here the UI callback owns the rendered file
                out = null;
                activity.runOnUiThread(() -> {
                    // A stale or closed result is discarded and its file deleted.
                    if (closed || id != generation) {
                        temporary.delete();
                        return;
                    }
                    try {
                        previewFile = temporary;
                        previewRecipe = recipe;
                        MediaPlayer created = new MediaPlayer();
                        preview = created;
                        created.setDataSource(temporary.getPath());
                        created.setOnPreparedListener(player -> {
                            // Only the current player of the current generation may start; a
                            // prepare that finishes after a stop is ignored.
                            if (closed || id != generation || preview != player) return;
                            rendering = false;
                            // Playback starts only when transient focus is granted; otherwise the
                            // preview is torn down and a retry message is shown.
                            if (audioManager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                player.start();
                            } else {
                                stopPreview();
                                message.setText(L10n.t("试听失败，请重试"));
                            }
                            refresh();
                        });
                        created.setOnCompletionListener(player -> {
                            stopPreview();
                            refresh();
                        });
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        created.setOnErrorListener((player, what, extra) -> {
                            stopPreview();
                            message.setText(L10n.t("试听失败，请重试"));
                            refresh();
                            return true;
                        });
                        created.prepareAsync();
                    } catch (Exception error) {
                        stopPreview();
                        message.setText(L10n.theory(error.getMessage()));
                        refresh();
                    }
                });
            } catch (Exception error) {
                if (out != null) out.delete();
                // An InterruptedException comes from cancel(true) during a stop and is not
                // reported; other errors are shown only if their generation is still current.
                if (!(error instanceof InterruptedException)) activity.runOnUiThread(() -> {
                    if (closed || id != generation) return;
                    rendering = false;
                    message.setText(L10n.theory(error.getMessage()));
                    refresh();
                });
            }
        });
    }

    private void save() {
        // Repeated taps are ignored, and so is a save whose recipe matches the last one saved.
        if (saving) return;
        Recipe recipe = recipe();
        if (recipe.equals(savedRecipe)) return;
        stopPreview();
        saving = true;
        message.setText("");
        enableEditing(false);
        refresh();
        // The title gets an edit suffix or a trim suffix, depending on whether any processing
        // applies.
        String title = song.name + L10n.t(processed(recipe) ? " · 编辑" : " · 裁剪");
        File directory = new File(activity.getCacheDir(), "audio-editor");
        directory.mkdirs();
        worker.submit(() -> {
            File out = null;
            File copied = null;
            try {
                out = AudioEdits.export(playback.store.file(song), directory,
                        recipe.start, recipe.end, recipe.speed, recipe.pitch, recipe.options, value -> { });
                AudioEdits.cancelled();
                // The export is copied into the library directory under the same file name and
                // registered with adopt.
                copied = new File(playback.store.directory, out.getName());
                Files.copy(out.toPath(), copied.toPath());
                playback.store.adopt(copied, title, false);
                // the copy now belongs to the library
                copied = null;
                File temporary = out;
                // savedRecipe is updated even if the sheet has closed; the saved callback runs
                // only while the activity is alive.
                activity.runOnUiThread(() -> {
                    saving = false;
                    savedRecipe = recipe;
                    if (!closed) {
                        enableEditing(true);
                        message.setText(L10n.t("已保存到我的音乐：") + title);
                        refresh();
                    }
                    if (!activity.isDestroyed()) saved.accept(title);
                });
                // The cache export can be deleted once the library copy exists.
                if (temporary != null) temporary.delete();
            } catch (Exception error) {
                // On failure, both the partial library copy and the cache export are removed
                // before editing is re-enabled.
                if (copied != null) copied.delete();
                if (out != null) out.delete();
                activity.runOnUiThread(() -> {
                    saving = false;
                    if (!closed) {
                        enableEditing(true);
                        message.setText(L10n.theory(error.getMessage()));
                        refresh();
                    }
                });
            }
        });
    }

    /**
     * Disables or enables the processing column, the waveform, the overview and every other row in
     * the card. Only the waveform's sibling LinearLayouts are matched, and processing is skipped
     * because it was already handled.
     */
    private void enableEditing(boolean value) {
        setEnabled(processing, value);
        waveform.setEnabled(value);
        ViewGroup waveformParent = (ViewGroup) waveform.getParent();
        for (int i = 0; i < waveformParent.getChildCount(); i++) {
            View child = waveformParent.getChildAt(i);
            if (child instanceof WaveformView.WaveformOverview
                    || child instanceof LinearLayout && child != processing) {
                setEnabled(child, value);
            }
        }
    }

    /**
     * Recurses through the whole subtree, because disabling a ViewGroup alone leaves its children
     * enabled.
     */
    private void setEnabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setEnabled(group.getChildAt(i), value);
        }
    }

    /**
     * Record equality compares all five components, which is how refresh and save detect settings
     * that have not changed.
     */
    private record Recipe(long start, long end, float speed, int pitch, AudioEditProcessing.Options options) {}

    /**
     * Formats as minutes and seconds with two decimals; 83456 ms gives 01:23.46.
     */
    private static String time(long milliseconds) {
        return String.format(Locale.ROOT, "%02d:%05.2f", milliseconds / 60_000,
                (milliseconds % 60_000) / 1000.0);
    }

    /** Lets the sheet's top views be dragged between the 60% and 92% heights, or down to dismiss. */
    private void configureDetents(View scrollView) {
        // Expects the sheet from IosSheet to nest the content in a parent whose parent is the
        // sheet, with the drag handle and header as its first two children.
        View keyboardRoot = (View) scrollView.getParent();
        ViewGroup sheet = (ViewGroup) keyboardRoot.getParent();
        View handle = sheet.getChildAt(0), header = sheet.getChildAt(1);
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        // A one-element array, so the lambda and the listener can both change the shared expanded
        // state.
        boolean[] expanded = { false };
        Runnable resize = () -> {
            // On a 2000 px tall screen the targets are 1200 px collapsed and 1840 px expanded; the
            // dialog window is resized to match.
            int target = (int) (screen * (expanded[0] ? 0.92f : 0.6f));
            ViewGroup.LayoutParams parameters = sheet.getLayoutParams();
            parameters.height = target;
            sheet.setLayoutParams(parameters);
            dialog.getWindow().setLayout(-1, target);
        };
        View.OnTouchListener listener = new View.OnTouchListener() {
            private float downY;
            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Dragging down more than 70 dp collapses an expanded sheet or dismisses a
                        // collapsed one. Dragging up more than 30 dp, or a tap moving under 8 dp,
                        // toggles the state. Movements in between change nothing.
                        float travel = event.getRawY() - downY;
                        if (travel > dp(70)) {
                            if (expanded[0]) {
                                expanded[0] = false;
                                resize.run();
                            } else {
                                dialog.dismiss();
                            }
                        } else if (travel < -dp(30) || Math.abs(travel) < dp(8)) {
                            expanded[0] = !expanded[0];
                            resize.run();
                        }
                        // performClick keeps accessibility click handling working for this custom
                        // touch handler.
                        view.performClick();
                        return true;
                    default:
                        // Every other event is consumed so the handle and header never pass
                        // touches to the views below.
                        return true;
                }
            }
        };
        handle.setOnTouchListener(listener);
        header.setOnTouchListener(listener);
        handle.setContentDescription(L10n.t("展开或收起编辑面板"));
    }
}
