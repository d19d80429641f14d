/*
 * Converts a stored vocal recording into a `VocalPattern` on a background thread, then opens
 * `PatternReviewActivity` with the pattern serialized as JSON. `begin` bumps `generation`, creates
 * a fresh cancel token and runs `VocalConversion.prepare` on the shared worker. Progress and the
 * final outcome are posted back to the main thread, and each posted callback is dropped if
 * `generation` has changed or the activity is destroyed. `cancelWork` and `onDestroy` cancel the
 * token and advance `generation`. `show` toggles the rows from the `processing` flag.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VocalTranscriptionActivity extends PageActivity {
    static final String EXTRA_SONG = "song";

    /**
     * Static and single-threaded, so conversions from any instance of this screen queue one at a
     * time, at slightly below normal priority.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "vocal-conversion");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MusicStore.Song song;
    private File file;
    private StemStore.CancelToken token;
    private View workingRow;
    private View errorRow;
    private View start;
    private View cancel;
    private ProgressBar spinner;
    private TextView status;
    private TextView error;
    /**
     * Each run captures its value as `id`; callbacks for that run act only while the two still
     * match.
     */
    private volatile int generation;
    private boolean processing;
    private String progressMessage = L10n.t("正在提取人声旋律…");

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        MusicStore store = MusicStore.get(this);
        song = store.song(getIntent().getStringExtra(EXTRA_SONG));
        // Only a user recording that has no phrase yet gets this screen; anything else closes it
        // before any UI is built.
        if (song == null || song.builtin || !song.phrase.isEmpty() || !song.recording) {
            finish();
            return;
        }
        file = store.file(song);
        // Closing cancels first, so a running conversion is told to stop and its result is
        // ignored.
        IosForm f = IosForm.modal(this, L10n.t("人声转曲谱"), L10n.t("关闭"),
                () -> { cancelWork(); finish(); });
        LinearLayout header = f.section(null, null);
        TextView title = text(song.name, 17, -13621473);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        f.custom(header).addView(title, new LinearLayout.LayoutParams(
                -1, -2));
        f.custom(header).addView(text(L10n.t("适合单旋律清唱或哼唱。转换会保留音区、重复和停顿，原录音始终保留。"), 17,
                -8226965), new LinearLayout.LayoutParams(-1, -2));

        LinearLayout body = f.section(null, null);
        LinearLayout progress = f.custom(body);
        LinearLayout working = row();
        spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        working.addView(spinner, new LinearLayout.LayoutParams(
                dp(28), dp(28)));
        status = text(progressMessage, 15, -13621473);
        status.setPadding(dp(12), 0, 0, 0);
        working.addView(status, new LinearLayout.LayoutParams(0, -2, 1f));
        progress.addView(working, new LinearLayout.LayoutParams(-1, -2));
        workingRow = progress;
        cancel = f.action(body, L10n.t("取消转换"), IosUi.accent(),
                this::cancelWork);
        error = f.note(body, "", -50384);
        // The note's parent row is toggled, so the whole error row hides rather than only the
        // empty text.
        errorRow = (View) error.getParent();
        start = f.action(body, L10n.t("开始转换"), IosUi.accent(), this::begin);
        start.setTag("recording.transcription.start");
        show();
    }

    private void show() {
        IosForm.show(workingRow, processing);
        IosForm.show(cancel, processing);
        IosForm.show(start, !processing);
        IosForm.show(errorRow, !processing && error.length() > 0);
        status.setText(progressMessage);
    }

    private void begin() {
        if (processing) return;
        // Playback is paused before a conversion starts.
        if (PlaybackService.current != null) PlaybackService.current.pause();
        processing = true;
        error.setText("");
        progressMessage = L10n.t("正在提取人声旋律…");
        int id = ++generation;
        // The local `current` stays bound to this run even after a later run or cancel replaces
        // `token`.
        StemStore.CancelToken current = token = new StemStore.CancelToken();
        show();
        Context context = getApplicationContext();
        String name = song.name + L10n.t(" · 乐句");
        String source = song.id;
        WORKER.execute(() -> {
            VocalPattern result = null;
            Throwable failure = null;
            try {
                result = VocalConversion.prepare(context, file, name,
                        new VocalPattern.Grid(), message -> handler.post(() -> {
                            if (id != generation || isDestroyed()) return;
                            progressMessage = message;
                            status.setText(message);
                        }), current);
                // If the token was cancelled while `prepare` still returned normally, this turns
                // the result into a failure so the review screen does not open.
                if (current.isCancelled()) throw new StemCore.Cancelled();
            } catch (Throwable thrown) {
                failure = thrown;
            }
            VocalPattern completed = result;
            Throwable finished = failure;
            handler.post(() -> {
                if (id != generation || isDestroyed()) return;
                processing = false;
                if (finished != null) {
                    // Either a `Cancelled` exception or a cancelled token shows the cancel
                    // message; other errors are mapped by `VocalConversion.failureMessage`.
                    error.setText(finished instanceof StemCore.Cancelled
                            || current.isCancelled()
                            ? L10n.t("已取消转换，原录音已保留。")
                            : VocalConversion.failureMessage(finished));
                    show();
                    return;
                }
                // If serialization or the launch throws, the error is shown and the screen stays
                // open, back in its idle state.
                try {
                    startActivity(new Intent(this, PatternReviewActivity.class)
                            .putExtra("pattern",
                                    PatternReviewActivity.toJson(completed)
                                            .toString())
                            .putExtra("source", source));
                    show();
                } catch (Exception error) {
                    this.error.setText(VocalConversion.failureMessage(error));
                    show();
                }
            });
        });
    }

    /**
     * The token is cancelled even when idle. While processing, bumping `generation` discards the
     * worker's eventual result, so the UI returns to idle at once without waiting for the worker.
     */
    private void cancelWork() {
        if (token != null) token.cancel();
        if (!processing) return;
        generation++;
        processing = false;
        error.setText(L10n.t("已取消转换，原录音已保留。"));
        show();
    }

    @Override
    protected void onDestroy() {
        if (token != null) token.cancel();
        generation++;
        // Removing every pending post, together with the generation bump, keeps late callbacks
        // from touching destroyed views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override boolean ios() { return true; }
}
