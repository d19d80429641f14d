/*
 * Loads a share snapshot from the file named in the launch intent on a background thread, then
 * lets the user pick score, audio or video, preview it, and export it on a worker thread before
 * passing the result to the system share chooser. Every screen change goes through render(), which
 * rebuilds the views from the activity's fields. Workers post back to the main handler, and each
 * export is tied to its own Cancel token, so results from a superseded export are dropped and
 * their files deleted. A job counter, together with the destroyed flag, decides when the snapshot
 * can be recycled. Audition runs an audio export and plays it with MediaPlayer, refreshing the
 * screen every 250 ms.
 */
package com.garretro.takeandjam;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

public final class ScoreShareActivity extends LocalizedActivity {
    /**
     * Intent extra holding a file path. The loader reads that file once and deletes it.
     */
    static final String EXTRA_SNAPSHOT = "snapshot";

    private final Handler main = new Handler(Looper.getMainLooper());
    private ScoreShareSnapshot snapshot;
    private ScoreShareExporter.Kind kind = ScoreShareExporter.Kind.SCORE;
    private LinearLayout content;
    private LinearLayout bottom;
    /**
     * Holds only the most recently started thread, so onDestroy can interrupt only that one.
     */
    private Thread worker;
    /**
     * The export being handed to the share chooser. It is deleted on the next export or on
     * destroy, unless present succeeded and cleared it.
     */
    private JamVideoExporter.Result artifact;
    /**
     * Token of the export in flight. Worker callbacks compare their own token to this field by
     * identity to tell whether they are still current.
     */
    private JamVideoExporter.Cancel cancel;
    private MediaPlayer player;
    /**
     * Audio file behind the audition player. releasePreview deletes it together with the player.
     */
    private JamVideoExporter.Result previewArtifact;
    private Bitmap previewBitmap;
    private ScoreShareExporter.Kind previewBitmapKind;
    /**
     * Preview cache key in 250 ms steps. The value -1 means nothing is cached.
     */
    private int previewFrame = -1;
    private boolean playing;
    private volatile boolean busy;
    private volatile boolean cancelling;
    private double progress;
    private String error;
    private int jobs = 1; // 初始的一份属于载入快照的工作线程。
    private volatile boolean destroyed;

    /**
     * Converts dp to pixels with rounding; for example, 20 dp at density 2.75 gives 55 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        buildShell();
        worker = new Thread(() -> {
            try {
                // If the extra is missing, new File(null) throws a NullPointerException, which
                // lands in the catch below and is shown as the error.
                File file = new File(getIntent().getStringExtra(EXTRA_SNAPSHOT));
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // The file is deleted before parsing, so a parse failure also leaves it removed.
                file.delete();
                ScoreShareSnapshot loaded = ScoreShareSnapshot.parse(new JSONObject(json));
                main.post(() -> {
                    // A snapshot that arrives after destruction never reaches the field, so
                    // cleanupWhenIdle cannot reach it either; it is recycled here instead.
                    if (destroyed) loaded.recycle();
                    else { snapshot = loaded; render(); }
                });
            } catch (Exception e) {
                main.post(() -> { error = e.getMessage(); render(); });
            } finally {
                // Runs whether loading succeeded or failed, releasing the initial job count.
                jobDone();
            }
        }, "score-share-load");
        worker.start();
    }

    /**
     * Builds the fixed frame: a nav bar with a close button, a scrolling content column and a
     * bottom bar. render() later refills the two columns.
     */
    private void buildShell() {
        LinearLayout root = ParityUi.column(this);
        root.setBackgroundColor(ParityUi.grouped());
        ParityUi.insets(root);
        FrameLayout nav = new FrameLayout(this);
        nav.addView(IosUi.weighted(this, L10n.t("分享"), 17, IosUi.label(), 600),
                new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView close = IosUi.text(this, L10n.t("关闭"), 17, IosUi.accent(), false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> finish());
        nav.addView(close, new FrameLayout.LayoutParams(dp(64), dp(44), Gravity.START));
        root.addView(nav, new LinearLayout.LayoutParams(-1, dp(48)));
        ScrollView body = new ScrollView(this);
        content = ParityUi.column(this);
        content.setPadding(dp(20), dp(8), dp(20), dp(20));
        body.addView(content);
        // Height 0 with weight 1 lets the scroll body take all space left between the nav bar and
        // the bottom bar.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
        bottom = ParityUi.column(this);
        bottom.setPadding(dp(20), dp(10), dp(20), dp(16));
        root.addView(bottom);
        setContentView(root);
        render();
    }

    /**
     * Clears and rebuilds both columns from the current state on every call, so each state change
     * only needs to call render() again.
     */
    private void render() {
        // Nothing is drawn until buildShell has created both containers, or after destruction.
        if (destroyed || content == null || bottom == null) return;
        content.removeAllViews();
        bottom.removeAllViews();
        LinearLayout tabs = ParityUi.row(this);
        tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        tabs.setBackground(ParityUi.rounded(this, 0xffe5e5ea, 14));
        tab(tabs, ScoreShareExporter.Kind.SCORE, "乐谱");
        tab(tabs, ScoreShareExporter.Kind.AUDIO, "音频");
        tab(tabs, ScoreShareExporter.Kind.VIDEO, "视频");
        content.addView(tabs, new LinearLayout.LayoutParams(-1, dp(48)));
        // When loading failed, the snapshot stays null and error is set, so only the error text
        // shows and there is no spinner.
        if (snapshot == null) {
            // 快照仍在载入时显示等待指示。
            if (error == null) {
                ProgressBar wait = new ProgressBar(this);
                LinearLayout.LayoutParams waitLp = new LinearLayout.LayoutParams(-2, -2);
                waitLp.gravity = Gravity.CENTER;
                waitLp.topMargin = dp(80);
                content.addView(wait, waitLp);
            }
        } else {
            if (kind == ScoreShareExporter.Kind.SCORE) {
                try {
                    // For SCORE the cache key frame is always 0, so repeated renders reuse one
                    // bitmap until the kind changes.
                    Bitmap sharedSheet = previewBitmap();
                    ImageView sheet = new ImageView(this);
                    sheet.setImageBitmap(sharedSheet);
                    sheet.setAdjustViewBounds(true);
                    sheet.setContentDescription(L10n.t("乐谱"));
                    LinearLayout.LayoutParams sheetLp = new LinearLayout.LayoutParams(-1, -2);
                    sheetLp.topMargin = dp(18);
                    content.addView(sheet, sheetLp);
                } catch (Exception failure) { error = failure.getMessage(); }
            } else if (kind == ScoreShareExporter.Kind.VIDEO) {
                // 视频预览用合成器画出当前帧；播放中每 250ms 刷新一帧。
                try {
                    // The cached frame is keyed by player position in 250 ms steps, so each
                    // tick-driven render draws a new frame only when a step boundary is crossed.
                    Bitmap videoFrame = previewBitmap();
                    ImageView frame = new ImageView(this);
                    frame.setImageBitmap(videoFrame);
                    frame.setAdjustViewBounds(true);
                    frame.setContentDescription(L10n.t("视频预览，练琴搭子"));
                    LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(-1, -2);
                    frameLp.topMargin = dp(18);
                    content.addView(frame, frameLp);
                } catch (Exception failure) { error = failure.getMessage(); }
            } else {
                // 音频只显示标题卡片。
                TextView audio = IosUi.weighted(this, "\u303d\n" + snapshot.title + "\nM4A · AAC", 18, IosUi.label(), 600);
                audio.setGravity(Gravity.CENTER);
                audio.setMinHeight(dp(210));
                LinearLayout.LayoutParams audioLp = new LinearLayout.LayoutParams(-1, -2);
                audioLp.topMargin = dp(18);
                content.addView(audio, audioLp);
            }
        }
        TextView subject = IosUi.text(this, L10n.t(kind == ScoreShareExporter.Kind.SCORE ? "按当前谱面样式分享完整乐谱"
                : kind == ScoreShareExporter.Kind.AUDIO ? "按当前编配和演奏顺序分享整曲音频"
                : "当前谱面随编配音频同步播放"), 13, IosUi.secondary(), false);
        subject.setGravity(Gravity.CENTER);
        subject.setPadding(0, dp(16), 0, dp(8));
        content.addView(subject);
        // The audition button appears only for audio and video, and is hidden while an export
        // runs.
        if (snapshot != null && kind != ScoreShareExporter.Kind.SCORE && !busy) {
            TextView audition = button(playing ? "停止试听" : "试听编配", false);
            audition.setTag("score.share.previewAudio");
            audition.setOnClickListener(v -> audition());
            content.addView(audition, new LinearLayout.LayoutParams(-1, dp(48)));
        }
        if (error != null) {
            TextView failure = IosUi.text(this, error, 13, 0xFFFF3B30, false);
            failure.setGravity(Gravity.CENTER);
            content.addView(failure);
        }
        if (busy) {
            // Progress 0.427 shows as 42% here and as 427 out of 1000 on the bar below.
            TextView status = IosUi.text(this, cancelling ? L10n.t("取消") + "…"
                    : L10n.t("正在生成 {0}%").replace("{0}", String.valueOf((int) (progress * 100))),
                    15, IosUi.label(), false);
            status.setGravity(Gravity.CENTER);
            bottom.addView(status);
            ProgressBar generation = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            generation.setMax(1000);
            generation.setProgress((int) (progress * 1000));
            bottom.addView(generation, new LinearLayout.LayoutParams(-1, dp(8)));
            TextView stop = button("取消", false);
            stop.setTag("score.share.cancel");
            // Disabled once cancelling, so the token is signalled only once.
            stop.setEnabled(!cancelling);
            stop.setOnClickListener(v -> cancel());
            bottom.addView(stop, new LinearLayout.LayoutParams(-1, dp(48)));
        } else {
            TextView generate = button("生成并分享", true);
            // Stays disabled until the snapshot has loaded.
            generate.setEnabled(snapshot != null);
            generate.setTag("score.share.generate");
            generate.setOnClickListener(v -> generate());
            bottom.addView(generate, new LinearLayout.LayoutParams(-1, dp(54)));
        }
    }

    /**
     * Tabs are disabled while busy or before loading. Switching to another kind stops the audition
     * and drops the cached bitmap, because both belong to the old kind. Tapping the current tab
     * only clears the error.
     */
    private void tab(LinearLayout parent, ScoreShareExporter.Kind value, String title) {
        TextView tab = IosUi.weighted(this, L10n.t(title), 15, IosUi.label(), 600);
        tab.setGravity(Gravity.CENTER);
        // Tag is the lower-cased kind, such as score.share.video.
        tab.setTag("score.share." + value.name().toLowerCase(Locale.ROOT));
        if (kind == value) tab.setBackground(ParityUi.rounded(this, 0xffffffff, 10));
        tab.setEnabled(!busy && snapshot != null);
        tab.setOnClickListener(v -> {
            if (kind != value) {
                releasePreview();
                recyclePreview();
            }
            kind = value;
            error = null;
            render();
        });
        parent.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
    }

    private TextView button(String text, boolean primary) {
        TextView out = IosUi.weighted(this, L10n.t(text), 17, primary ? 0xffffffff : IosUi.accent(), 600);
        out.setGravity(Gravity.CENTER);
        if (primary) out.setBackground(ParityUi.rounded(this, IosUi.accent(), 15));
        return out;
    }

    private void generate() { startExport(false); }

    /**
     * nativePreview true means an audio-only export that feeds the audition player instead of the
     * share sheet.
     */
    private void startExport(boolean nativePreview) {
        if (busy || snapshot == null) return;
        // A real export stops any audition and deletes its file first.
        if (!nativePreview) releasePreview();
        // Deletes an earlier result that was never handed off, for example after the chooser
        // failed.
        ScoreShareExporter.deleteResult(artifact);
        artifact = null;
        busy = true;
        cancelling = false;
        progress = 0;
        error = null;
        // The token is stored in the field and also captured by the worker. Starting a new export
        // replaces the field, which makes every callback from older workers stale.
        JamVideoExporter.Cancel operation = cancel = new JamVideoExporter.Cancel();
        ScoreShareExporter.Kind requested = nativePreview ? ScoreShareExporter.Kind.AUDIO : kind;
        render();
        // Counted on the main thread before the thread starts, so cleanupWhenIdle cannot reach
        // zero and recycle the snapshot while this export may still read it.
        synchronized (this) { jobs++; }
        worker = new Thread(() -> {
            try {
                JamVideoExporter.Result generated = ScoreShareExporter.export(ScoreShareActivity.this,
                        snapshot, requested, operation, fraction -> main.post(() -> {
                    // Progress updates are ignored once cancel is pressed or the export is
                    // superseded, so the bar freezes at that point.
                    if (operation == cancel && !cancelling) {
                        progress = fraction;
                        render();
                    }
                }));
                main.post(() -> {
                    // The result can no longer be shown, so its file is removed.
                    if (destroyed || operation != cancel) {
                        ScoreShareExporter.deleteResult(generated);
                        return;
                    }
                    // The export finished even though cancel was pressed; the output is discarded
                    // and the cancelled state is reported.
                    if (cancelling) {
                        ScoreShareExporter.deleteResult(generated);
                        settleCancelled();
                        return;
                    }
                    busy = false;
                    cancel = null;
                    // An audition result goes to the player, which takes ownership of the file.
                    if (nativePreview) { playPreview(generated); return; }
                    artifact = generated;
                    render();
                    // artifact is set before presenting, so if the chooser throws, the file is
                    // still deleted later. After success it is cleared, so this activity never
                    // deletes a file it has handed off.
                    try { present(generated); artifact = null; }
                    catch (RuntimeException failure) { error = failure.getMessage(); render(); }
                });
            } catch (Exception failure) {
                main.post(() -> {
                    // Failures from superseded exports are dropped.
                    if (operation != cancel) return;
                    // An explicit cancel and a cancellation exception both show the same retry
                    // message.
                    boolean interrupted = cancelling || failure instanceof JamVideoExporter.CancelledException;
                    busy = false; cancelling = false; cancel = null;
                    error = interrupted ? L10n.t("已取消，可重新生成。") : failure.getMessage();
                    render();
                });
            } finally {
                jobDone();
            }
        }, nativePreview ? "score-share-preview" : "score-share-export");
        worker.start();
    }

    /**
     * The first press exports audio; later presses pause or resume. Resuming within 50 ms of the
     * end restarts from 0; for example, position 29960 with duration 30000 seeks back to the
     * start.
     */
    private void audition() {
        if (player == null) { startExport(true); return; }
        if (playing) { player.pause(); playing = false; }
        else { if (player.getCurrentPosition() >= player.getDuration() - 50) player.seekTo(0);
            player.start(); playing = true; main.post(tick); }
        render();
    }

    /**
     * Re-posts itself every 250 ms while playing. It stops once the player has finished on its
     * own, after one last render to update the button label.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (!playing || player == null) return;
        if (!player.isPlaying()) playing = false;
        render();
        if (playing) main.postDelayed(this, 250);
    } };

    /**
     * Replaces any previous player and keeps the file in previewArtifact, so releasePreview
     * deletes it later. prepare() runs synchronously on the main thread.
     */
    private void playPreview(JamVideoExporter.Result generated) {
        releasePreview();
        try {
            previewArtifact = generated;
            player = new MediaPlayer();
            player.setDataSource(generated.file().getPath());
            player.prepare();
            player.setOnCompletionListener(done -> { playing = false; render(); });
            player.start();
            playing = true;
            main.post(tick);
            render();
        } catch (Exception failure) {
            // On failure the partially set up player and the generated file are both discarded,
            // and the error is shown.
            if (player != null) { player.release(); player = null; }
            ScoreShareExporter.deleteResult(generated);
            previewArtifact = null;
            error = failure.getMessage();
            render();
        }
    }

    /**
     * Returns the cached bitmap when the kind and the 250 ms frame both match; otherwise it
     * recycles the old one and draws a new one.
     */
    private Bitmap previewBitmap() throws Exception {
        int timeMs = kind == ScoreShareExporter.Kind.VIDEO && player != null
                ? player.getCurrentPosition() : 0;
        int frame = timeMs / 250;
        if (previewBitmap != null && previewBitmapKind == kind && previewFrame == frame) return previewBitmap;
        recyclePreview();
        previewBitmapKind = kind;
        previewFrame = frame;
        if (kind == ScoreShareExporter.Kind.SCORE) {
            // Screen width minus the 40 dp of horizontal content padding, but never below 1.
            int width = Math.max(1, getResources().getDisplayMetrics().widthPixels - dp(40));
            previewBitmap = ScoreShareCompositor.scorePreview(this, snapshot, width, 1_000_000L);
        } else {
            int width = 720;
            // Height is 720 divided by the aspect ratio, rounded to an even number and at least
            // 360. Ratio 16/9 gives 720/1.777 = 405, then 202.5 rounds to 203, so the height is
            // 406. Ratio 3 gives 240, which is raised to 360.
            int height = Math.max(360, (int) Math.round(720 / snapshot.aspectRatio / 2) * 2);
            previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // frame / 4.0 turns the frame index back into seconds; position 1300 ms gives frame 5,
            // which is 1.25 s.
            ScoreShareCompositor.frame(this, new Canvas(previewBitmap), snapshot,
                    width, height, frame / 4.0);
        }
        return previewBitmap;
    }

    private void recyclePreview() {
        if (previewBitmap != null) previewBitmap.recycle();
        previewBitmap = null;
        previewBitmapKind = null;
        previewFrame = -1;
    }

    /**
     * Stops the tick, releases the player and deletes the audition file, leaving no audition state
     * behind.
     */
    private void releasePreview() {
        main.removeCallbacks(tick);
        playing = false;
        if (player != null) { player.release(); player = null; }
        ScoreShareExporter.deleteResult(previewArtifact);
        previewArtifact = null;
    }

    /**
     * Only signals the token. The worker then finishes through settleCancelled or the catch
     * branch, which clears busy.
     */
    private void cancel() {
        if (!busy || cancelling || cancel == null) return;
        cancelling = true;
        cancel.cancel();
        error = null;
        render();
    }

    private void settleCancelled() {
        busy = false;
        cancelling = false;
        cancel = null;
        error = L10n.t("已取消，可重新生成。");
        render();
    }

    /**
     * Builds a content URI from the package name plus .audio-share and the file name. Read access
     * is granted through the flag and also through ClipData on the intent.
     */
    private void present(JamVideoExporter.Result generated) {
        Uri uri = Uri.parse("content://" + getPackageName() + ".audio-share/" + generated.file().getName());
        Intent share = new Intent(Intent.ACTION_SEND).setType(generated.mime())
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setClipData(ClipData.newRawUri(generated.displayName(), uri));
        startActivity(Intent.createChooser(share, L10n.t("分享")));
    }

    @Override
    protected void onStop() {
        // Leaving the screen pauses the audition and cancels any export in progress.
        if (player != null && playing) { player.pause(); playing = false; render(); }
        cancel();
        super.onStop();
    }

    /**
     * Synchronized because workers call this as well as the main thread.
     */
    private synchronized void jobDone() {
        jobs--;
        cleanupWhenIdle();
    }

    private synchronized void cleanupWhenIdle() {
        // Recycles the snapshot only once the activity is gone and no worker still counts, so a
        // running export never sees recycled data.
        if (destroyed && jobs == 0 && snapshot != null) {
            snapshot.recycle();
            snapshot = null;
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Posts still queued from workers still run, so they can release what they carry. They
        // and anything a worker posts later are kept off the screen by the destroyed check.
        main.removeCallbacks(tick);
        // Signals the current export so its worker can stop early; its late result is then deleted
        // by the destroyed check.
        JamVideoExporter.Cancel c = cancel;
        if (c != null) c.cancel();
        if (worker != null) worker.interrupt();
        releasePreview();
        recyclePreview();
        ScoreShareExporter.deleteResult(artifact);
        artifact = null;
        // Recycles right away if no worker is pending; otherwise the last jobDone does it.
        cleanupWhenIdle();
        super.onDestroy();
    }
}
