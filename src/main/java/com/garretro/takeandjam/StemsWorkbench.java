/*
 * Runs the stems screen for one song: it builds the track lanes, score view, action steps and
 * transport dock, then keeps them in step with the audio file, the separation and detection jobs,
 * and a live take. A background worker hashes the file to a fingerprint, and posted results are
 * accepted only if the file, its binding and the reload epoch are unchanged. render() rebuilds
 * each part only when a string signature of its inputs changes, and the repeating tick refreshes
 * state every 300 ms, or every 45 ms during a take. A take moves through three stages: preparing
 * (a cancellable token on a worker), engine (JamEngine playing and capturing), and finishing (a
 * worker stops the engine and saves or deletes the take directory). resume() starts the tick and a
 * reload; destroy() stops both workers, and results that arrive later are ignored.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Every mutable field is read and written on the main thread; worker threads capture what they
 * need up front and post their results back through page.handler. The package-visible methods are
 * the hooks the hosting page calls.
 */
final class StemsWorkbench {
    /**
     * REQUEST_MICROPHONE goes to requestPermissions and REQUEST_RESULT to startActivityForResult,
     * so the page has to route the matching callbacks to onPermission and resultClosed.
     */
    static final int REQUEST_MICROPHONE = 504, REQUEST_RESULT = 505;
    private static final int PURPLE = 0xFF9E7AF2;
    /**
     * COLORS and SYMBOLS are indexed in parallel with StemStore.STEMS in renderTracks, so each
     * needs at least as many entries as STEMS has names.
     */
    private static final int[] COLORS = {
            PURPLE, 0xFFFA854D, 0xFF5CAB7A, 0xFFF2BF40
    };
    private static final String[] SYMBOLS = {
            "mic.fill", "stems.drum", "guitars.fill", "pianokeys"
    };

    private final AnalysisActivity page;
    private final FrameLayout host;
    private final MusicStore store;
    private final MusicStore.Song song;
    private final ProjectLibrary.Input input;
    private final File source;
    private final JamPerformerPreferences preferences;
    private final boolean large;
    private final LinearLayout summary, actions, status;
    private final TextView tracksToggle, scoreToggle, position, error;
    private final FrameLayout trackStack, scoreArea;
    private final ScrollView scoreScroll;
    private final TextView scoreText;
    private final ScoreImageView scoreImage;
    private final LinearLayout recoveryRows, dock;
    private final Timeline timeline;

    /**
     * Frames are counted at 44100 per second throughout. sourceLength and sourceModified are the
     * file stats captured just before the last hash, and sourceReady compares the live file
     * against them.
     */
    private long durationFrames, startFrame, sourceLength, sourceModified;
    /**
     * state and trackState are the last render signatures; setting either to "" forces that part
     * to be rebuilt on the next render. previousClock lets updateTimeline skip setting the
     * position text when it has not changed.
     */
    private String fingerprint, message, state = "", trackState = "",
            previousClock = "";
    private StemStore.Result separated;
    /**
     * refreshing and refreshAgain merge overlapping reload requests into one follow-up run.
     * permissionStart holds a start that was granted while the screen was not resumed, until
     * resume() runs it.
     */
    private boolean sourceInvalidated, refreshing, refreshAgain, originalOn = true,
            permissionPending, permissionStart, monitorHint, scoreMode,
            scorePreviewLoading, scorePreviewFailed, scoreImageFailed,
            exporting, resultOpen, resumed, disposed, finishing;
    /**
     * invalidateSource increments the epoch, and any reload result posted under an older epoch is
     * dropped.
     */
    private int reloadEpoch;
    /**
     * Holds one peak array per stem in STEMS order once separation exists, or a single array for
     * the unseparated source; renderTracks uses it only when its length matches one of those
     * shapes.
     */
    private float[][] waves;
    /**
     * A single thread runs hashes in order; shutdownNow in destroy interrupts it, and the
     * interrupt check inside the hash callback then aborts the hash.
     */
    private final ExecutorService sourceWorker = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "stems-source"));
    /**
     * Starts with every stem enabled. Toggling can change the insertion order, but selected()
     * always returns the names in STEMS order.
     */
    private final Set<String> enabled = new LinkedHashSet<>(
            Arrays.asList(StemStore.STEMS));
    /**
     * Holds the selections that have already been exported. List equality depends on order, so
     * entries come from selected() to keep the order canonical.
     */
    private final Set<List<String>> saved = new HashSet<>();
    private final ExecutorService scoreWorker = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "stems-score"));
    /**
     * The keys of the score preview and score image that were last requested; async results whose
     * key no longer matches are discarded.
     */
    private String scorePreviewRequest = "", scoreImageKey = "";

    /**
     * Non-null only while a take is being prepared. The same AtomicBoolean goes to
     * StemsPlayback.prepare as its token, and endTake sets it to true to cancel.
     */
    private AtomicBoolean preparing;
    private JamEngine engine;
    private JamRecovery recording;
    /**
     * The buffer handed to StemsPlayback.prepare, holding float bits in 512 slots. updateTimeline
     * copies it into microphonePeaks, which has the same length and is used only on the main
     * thread.
     */
    private final AtomicIntegerArray microphoneCapture = new AtomicIntegerArray(512);
    private final float[] microphonePeaks = new float[microphoneCapture.length()];
    /**
     * Stays true once any microphone peak is above zero, and is reset only in beginTake and
     * endTake, so the lane rebuild it triggers happens once per take.
     */
    private boolean microphoneHasLevel;
    private Wave microphoneWave;
    private Dialog metadata;
    private View overlay;
    private AnalysisWork.Job reportedSeparation;
    private AnalysisData displayedAnalysis;
    /**
     * Kept in a single field so that removeCallbacks matches the same instance that postDelayed
     * queued.
     */
    private final Runnable ticker = this::tick;

    /**
     * Views are added in a fixed order: summary, actions, status, tracks, error and recovery rows
     * go into form.list, while the dock goes into root outside the scrolling list. The constructor
     * only renders; the first hash and decode wait for resume(), which calls reload.
     */
    StemsWorkbench(AnalysisActivity page, FrameLayout host, LinearLayout root,
                   IosForm form, MusicStore.Song song) {
        this.page = page;
        this.host = host;
        store = page.store;
        this.song = song;
        input = store.sourceInput(song);
        source = store.file(song);
        preferences = new JamPerformerPreferences(page);
        preferences.migrateLastProject(page, store.projectStore());
        // At a font scale of 1.35 or more, actions stack vertically, labels may wrap to two lines
        // and lanes grow taller.
        large = page.getResources().getConfiguration().fontScale >= 1.35f;
        // song.duration is in milliseconds, so 180000 ms gives 180000 × 44100 / 1000 = 7,938,000
        // frames. The minimum of 1 keeps the divisions in the timeline and waveform from dividing
        // by zero.
        durationFrames = Math.max(1, Math.round(song.duration * 44100d / 1000d));

        form.list.setPadding(dp(16), dp(10), dp(16), dp(20));
        summary = ParityUi.column(page);
        add(form.list, summary, 0);
        actions = large ? ParityUi.column(page) : ParityUi.row(page);
        add(form.list, actions, 16);
        status = ParityUi.column(page);
        add(form.list, status, 0);
        LinearLayout tracks = ParityUi.column(page);
        add(form.list, tracks, 20);
        LinearLayout switcher = ParityUi.row(page);
        tracksToggle = label(L10n.t("声部"), 15, tint(), 600);
        scoreToggle = label(L10n.t("原谱"), 15, IosUi.secondary(), 400);
        tracksToggle.setTag("stems.tracks");
        tracksToggle.setSelected(true);
        scoreToggle.setTag("stems.originalScore");
        for (TextView button : new TextView[] {tracksToggle, scoreToggle}) {
            button.setGravity(Gravity.CENTER);
            button.setMinimumHeight(dp(44));
            button.setPadding(0, 0, dp(16), 0);
            switcher.addView(button);
        }
        IosUi.press(tracksToggle, () -> showScore(false));
        IosUi.press(scoreToggle, () -> showScore(true));
        switcher.addView(new View(page), new LinearLayout.LayoutParams(0, 1, 1));
        position = label("", 11, IosUi.secondary(), 400);
        position.setFontFeatureSettings("tnum");
        position.setTag("stems.position");
        switcher.addView(position);
        add(tracks, switcher, 0);

        trackStack = new FrameLayout(page);
        add(tracks, trackStack, 12);
        scoreArea = new FrameLayout(page);
        scoreArea.setTag("stems.score");
        scoreArea.setBackgroundColor(IosUi.dark() ? Color.BLACK : Color.WHITE);
        scoreScroll = new ScrollView(page);
        scoreText = label("", 17, IosUi.label(), 400);
        scoreText.setTypeface(Typeface.MONOSPACE);
        scoreText.setTextIsSelectable(true);
        scoreText.setPadding(dp(16), dp(16), dp(16), dp(16));
        scoreText.setTag("stems.score.text");
        scoreScroll.addView(scoreText);
        // The score scroll sits inside the outer form scroll, so while a finger is down it asks
        // its parents not to intercept, and it lets them intercept again on UP or CANCEL.
        // Returning false leaves normal scrolling to the ScrollView.
        scoreScroll.setOnTouchListener((view, event) -> {
            view.getParent().requestDisallowInterceptTouchEvent(
                    event.getActionMasked() != MotionEvent.ACTION_UP
                            && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
            return false;
        });
        scoreArea.addView(scoreScroll, new FrameLayout.LayoutParams(-1, -1));
        scoreImage = new ScoreImageView(page, true);
        scoreImage.setTag("stems.score.image");
        scoreArea.addView(scoreImage, new FrameLayout.LayoutParams(-1, -1));
        // Acts only in score mode and sizes trackStack to fill the rest of the outer scroll's
        // height, never less than 180dp. For example, at density 1 with a scroll height of 800, a
        // tracks top of 300 and a trackStack top of 40, used is 360 and the height is 440.
        // Parameters are set only when the value differs, so the layout pass does not trigger
        // itself again.
        View.OnLayoutChangeListener trackHeight = (view, left, top, right,
                bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!scoreMode || form.scroll.getHeight() <= 0) return;
            int used = tracks.getTop() + trackStack.getTop() + dp(20);
            int height = Math.max(dp(180), form.scroll.getHeight() - used);
            ViewGroup.LayoutParams params = trackStack.getLayoutParams();
            if (params.height != height) {
                params.height = height;
                trackStack.setLayoutParams(params);
            }
        };
        // Listening on both the scroll and the tracks column recomputes the height whenever either
        // one moves or resizes.
        form.scroll.addOnLayoutChangeListener(trackHeight);
        tracks.addOnLayoutChangeListener(trackHeight);

        timeline = new Timeline();
        error = label("", 13, 0xFFFF3B30, 400);
        add(form.list, error, 16);
        recoveryRows = ParityUi.column(page);
        add(form.list, recoveryRows, 16);
        dock = ParityUi.row(page);
        dock.setPadding(dp(16), dp(12), dp(16), dp(24));
        root.addView(dock, new LinearLayout.LayoutParams(-1, -2));

        render();
    }

    /**
     * When the accent is exactly 0xFFFF8C1A it is replaced by a variant chosen by dark or light
     * mode; any other accent is returned unchanged.
     */
    static int tint() {
        int accent = IosUi.accent();
        if (accent != 0xFFFF8C1A) return accent;
        return IosUi.dark() ? 0xFFFF9230 : 0xFFFF8D28;
    }

    private int dp(float value) {
        return IosUi.dp(page, value);
    }

    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    private TextView label(String text, float size, int color, int weight) {
        return IosUi.weighted(page, text, size, color, weight);
    }

    /**
     * Runs an empty action through AnalysisWork.withSource and treats any exception as meaning the
     * song's input is no longer current.
     */
    private boolean currentBinding() {
        try {
            AnalysisWork.withSource(store, song, input, () -> { });
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * A source counts as ready only after a completed hash that has not been invalidated, and only
     * while the file's length and modification time still match the stats taken before that hash.
     * The cheap stat checks run before the binding check.
     */
    private boolean sourceReady() {
        return !sourceInvalidated && fingerprint != null
                && source.length() == sourceLength
                && source.lastModified() == sourceModified
                && currentBinding();
    }

    /**
     * song.analysis is used only when its sha equals the current fingerprint and stats(source)
     * passes, so before the first hash completes this returns null.
     */
    private AnalysisData estimate() {
        AnalysisData analysis = song.analysis;
        if (analysis != null && analysis.sha.equals(fingerprint)
                && analysis.stats(source)) return analysis;
        return null;
    }

    private RecordingTempoKey tempo() {
        AnalysisData estimate = estimate();
        // A user downbeat of 0 or more takes precedence. Otherwise the analysed grid origin is
        // used, or 0 when there is no estimate; unknown analysed values are passed as bpm 0 and
        // tonic -1.
        double analyzedOrigin = song.userDownbeat >= 0d ? song.userDownbeat
                : estimate == null ? 0d : estimate.gridOriginSeconds;
        return RecordingTempoKey.resolve(song.userBpm, song.userTonic,
                song.userMinor, estimate == null ? 0d : estimate.bpm,
                estimate == null ? -1 : estimate.tonic,
                estimate != null && estimate.minor, analyzedOrigin);
    }

    /**
     * User values win: a positive userBpm, a userTonic of 0 or more, or a non-zero meter numerator
     * count as known even without analysis.
     */
    private boolean knowsTempo() {
        return song.userBpm > 0d || (estimate() != null && estimate().bpm > 0d);
    }

    private boolean knowsKey() {
        return song.userTonic >= 0 || (estimate() != null && estimate().tonic >= 0);
    }

    private boolean knowsMeter() {
        return song.userMeterNumerator != 0;
    }

    /**
     * Runs on every render as part of the signature even when the key is unknown, so tempo().tonic
     * is used directly as an index into NAMES.
     */
    private String keyLabel() {
        RecordingTempoKey key = tempo();
        return RecordingAnalysisCore.NAMES[key.tonic]
                + L10n.t(key.minor ? "小调" : "大调");
    }

    /**
     * Rounds to one decimal and drops trailing zeros: 120.04 becomes 120.0 and then "120", and
     * 98.25 gives round(982.5) = 983, so "98.3".
     */
    private static String bpmLabel(double bpm) {
        double rounded = Math.round(bpm * 10d) / 10d;
        return BigDecimal.valueOf(rounded).stripTrailingZeros().toPlainString();
    }

    /**
     * Both checks count only jobs in the RUNNING state; finished, failed or cancelled jobs stay
     * visible but do not block anything.
     */
    private boolean separating() {
        return running(AnalysisWork.job(song.id));
    }

    private boolean analyzing() {
        return running(AnalysisWork.detection(song.id));
    }

    private static boolean running(AnalysisWork.Job job) {
        return job != null && job.state == AnalysisWork.State.RUNNING;
    }

    /**
     * True from beginTake until endTake clears both preparing and engine; finishing is tracked
     * separately.
     */
    private boolean taking() {
        return preparing != null || engine != null;
    }

    /**
     * Any of these flags blocks separation, export, clearing, metadata edits, recovery and a new
     * take.
     */
    boolean locked() {
        return taking() || finishing || exporting || resultOpen
                || permissionPending;
    }

    /**
     * An input matches a project only when its generation equals the project's input generation;
     * with no input this is always false.
     */
    boolean boundTo(ProjectLibrary.Project project) {
        return input != null && input.generation() == project.inputGeneration();
    }

    /**
     * Separation counts only while the cached stems are still on disk and the source they were
     * made from is still ready.
     */
    boolean separated() {
        return separated != null && separated.stillOnDisk() && sourceReady();
    }

    /**
     * Falls back to the idle playhead when there is no engine; engine positions are clamped so the
     * clock and playhead never pass the end.
     */
    private long frame() {
        JamEngine entered = engine;
        if (entered == null) return startFrame;
        return Math.min(durationFrames, entered.sourceFrame());
    }

    /**
     * Each resume rehashes the file, so changes made while the screen was away are picked up.
     * Callbacks are removed before tick() so that only one tick loop runs, and a start deferred by
     * onPermission runs last.
     */
    void resume() {
        resumed = true;
        AiResources.refresh();
        reload();
        refreshRecovery();
        page.handler.removeCallbacks(ticker);
        tick();
        if (permissionStart) {
            permissionStart = false;
            transport();
        }
    }

    /**
     * A take running during pause is ended without discarding and without opening the result, so
     * it is kept as a saved or recoverable take.
     */
    void pause() {
        resumed = false;
        page.handler.removeCallbacks(ticker);
        if (taking()) endTake(false, false);
    }

    /**
     * pause() runs first so any active take reaches endTake before disposed is set; that take's
     * posted completion then returns early because disposed is true.
     */
    void destroy() {
        pause();
        disposed = true;
        if (metadata != null) metadata.dismiss();
        if (overlay != null) host.removeView(overlay);
        // shutdownNow interrupts a running hash through the interrupt check in reload, and queued
        // score decodes are dropped.
        sourceWorker.shutdownNow();
        scoreWorker.shutdownNow();
    }

    /**
     * Each pass reloads once for every separation job that has just left RUNNING, compared by
     * object identity. It checks the binding and whether the file or cached stems changed,
     * renders, and schedules itself again. When the binding is lost while nothing is locked, the
     * page is asked to refresh and the loop stops without scheduling another pass.
     */
    private void tick() {
        if (disposed || !resumed) return;
        AnalysisWork.Job job = AnalysisWork.job(song.id);
        if (job != null && !running(job) && job != reportedSeparation) {
            reportedSeparation = job;
            reload();
        }
        if (!locked() && !currentBinding()) {
            page.refreshCurrentProject();
            return;
        }
        // Stat and cache checks are skipped during takes and exports, and before any fingerprint
        // exists, so files in use are not invalidated mid-operation.
        if (!taking() && !exporting && !sourceInvalidated
                && fingerprint != null) {
            if (!sourceReady()) {
                invalidateSource();
            } else if (separated != null && !separated.stillOnDisk()) {
                invalidateSource();
            }
        }
        render();
        // Ticks every 45 ms during a take so the clock and microphone level stay smooth, and every
        // 300 ms otherwise.
        page.handler.postDelayed(ticker, taking() ? 45L : 300L);
    }

    /**
     * Dropping separation, waves, saved exports and the lane signature makes the UI fall back to
     * the plain source. The epoch increment makes results still pending from an earlier reload be
     * ignored.
     */
    private void invalidateSource() {
        reloadEpoch++;
        separated = null;
        sourceInvalidated = true;
        waves = null;
        saved.clear();
        trackState = "";
        reload();
    }

    /**
     * Only one reload runs at a time; a request made during a run sets refreshAgain and runs once
     * after it finishes. The epoch, fingerprint, separation and decode status are captured on the
     * main thread so the worker compares against a fixed snapshot.
     */
    private void reload() {
        if (disposed) return;
        if (refreshing) {
            refreshAgain = true;
            return;
        }
        refreshing = true;
        int epoch = reloadEpoch;
        String previous = fingerprint;
        StemStore.Result previousSeparation = separated;
        boolean alreadyDecoded = waves != null;
        // The file stats are read before hashing, so if the file changes while it is being hashed,
        // acceptSource sees different stats and rejects the result.
        sourceWorker.execute(() -> {
            long length = source.length();
            long modified = source.lastModified();
            try {
                // The callback throws when the worker has been interrupted, which ends a long hash
                // early after shutdownNow.
                String hash = OfflineAnalyzer.hash(source, () -> {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("已取消");
                    }
                });
                StemStore.Result stems = StemStore.restore(source, hash);
                // A change means a different hash, or a different stems cache. With no previous
                // separation, it counts as changed only if stems now exist.
                boolean changed = !hash.equals(previous)
                        || (previousSeparation == null
                        ? stems != null
                        : !previousSeparation.sameCache(stems));
                page.handler.post(() -> {
                    if (epoch != reloadEpoch) return;
                    acceptSource(hash, length, modified, stems, changed);
                });
                // Waveforms are decoded again only when something changed or nothing was decoded
                // yet. The decoded peaks are applied only if the epoch, fingerprint and readiness
                // still match, so a stale decode never replaces current lanes.
                if (changed || !alreadyDecoded) {
                    float[][] decoded = decodeWaves(stems);
                    page.handler.post(() -> {
                        if (disposed || epoch != reloadEpoch
                                || !hash.equals(fingerprint) || !sourceReady()) {
                            return;
                        }
                        waves = decoded;
                        trackState = "";
                        render();
                    });
                }
            } catch (Exception failure) {
                // An interrupted worker exits silently. Otherwise the decode error is shown only
                // if the source is still not ready, so a failed repeat reload does not hide a
                // state that is still valid.
                if (Thread.currentThread().isInterrupted()) return;
                page.handler.post(() -> {
                    if (disposed || epoch != reloadEpoch || sourceReady()) return;
                    message = L10n.t("音频无法解码");
                    render();
                });
            } finally {
                // Handler posts run in order, so refreshing is cleared only after the posted
                // acceptSource and waveform results have run; any queued reload then starts fresh.
                page.handler.post(() -> {
                    if (!disposed) {
                        refreshing = false;
                        if (refreshAgain) {
                            refreshAgain = false;
                            reload();
                        }
                    }
                });
            }
        });
    }

    /**
     * Rejects the result if the screen is gone, the binding is stale, the file stats moved since
     * the hash started, or a take is running, and leaves the previous fingerprint in place.
     */
    private void acceptSource(String hash, long length, long modified,
                              StemStore.Result stems, boolean stemsChanged) {
        if (disposed || !currentBinding() || source.length() != length
                || source.lastModified() != modified || taking()) return;
        // The playhead, original toggle and stem selection reset only when a fingerprint already
        // existed and the new hash differs; the first hash keeps the defaults.
        boolean fileChanged = fingerprint != null && !fingerprint.equals(hash);
        if (fileChanged) {
            startFrame = 0;
            originalOn = true;
            enabled.clear();
            enabled.addAll(Arrays.asList(StemStore.STEMS));
        }
        // When the cache changed, the saved exports no longer apply and the old waveforms would
        // not match, so both are cleared.
        if (stemsChanged) {
            saved.clear();
            waves = null;
        }
        fingerprint = hash;
        sourceInvalidated = false;
        sourceLength = length;
        sourceModified = modified;
        separated = stems;
        // A separation provides its own frame count; without one, the length comes back to the
        // value derived from song.duration.
        durationFrames = stems == null
                ? Math.max(1, Math.round(song.duration * 44100d / 1000d))
                : stems.frames;
        trackState = "";
        state = "";
        render();
    }

    /**
     * Without stems the whole source is decoded into one array. With stems, each stem file is
     * decoded under a StemCacheGuard lease with a duration in ms derived from frames, for example
     * 7,938,000 × 1000 / 44100 = 180000.
     */
    private float[][] decodeWaves(StemStore.Result stems) throws Exception {
        if (stems == null) return new float[][] {
                WaveformView.decode(source, song.duration)
        };
        float[][] result = new float[StemStore.STEMS.length][];
        for (int index = 0; index < result.length; index++) {
            File file = stems.file(StemStore.STEMS[index]);
            try (StemCacheGuard.Lease lease = StemCacheGuard.acquire(file)) {
                result[index] = WaveformView.decode(file, Math.max(1,
                        stems.frames * 1000L / 44100L));
            }
        }
        return result;
    }

    /**
     * Guards run in order. If the models are missing, it starts the download, shows the models and
     * returns, so the user taps again once they are ready. Separation also requires a ready source
     * and no running import.
     */
    void separate() {
        if (locked() || separating() || analyzing() || separated()) return;
        if (!AiResources.ready()) {
            AiResources.download(page);
            page.showModels();
            page.toast(L10n.t("正在下载分轨模型，完成后再点分轨。"));
            return;
        }
        if (!sourceReady() || AnalysisWork.importing()) {
            page.toast(L10n.t(AnalysisWork.importing()
                    ? "请先等待或取消当前导入" : "音频已变化，请重新分析"));
            return;
        }
        page.askNotifications();
        AnalysisWork.start(page, store, song);
        render();
    }

    /**
     * Detection needs the same idle, ready-source conditions as separation, except that it does
     * not require the models.
     */
    private void detect() {
        if (locked() || separating() || analyzing() || !sourceReady()
                || AnalysisWork.importing()) return;
        AnalysisWork.detect(page, store, song);
        render();
    }

    /**
     * Builds the list in STEMS order rather than toggle order, so the same selection always
     * produces an equal list for the saved set.
     */
    private List<String> selected() {
        List<String> selected = new ArrayList<>();
        for (String name : StemStore.STEMS) {
            if (enabled.contains(name)) selected.add(name);
        }
        return selected;
    }

    /**
     * The separation and title are captured before the thread starts. While exporting is true the
     * UI stays locked. An already-exported selection or an empty one is ignored.
     */
    private void saveMix() {
        List<String> selected = selected();
        if (locked() || !separated() || selected.isEmpty()
                || saved.contains(selected)) return;
        StemStore.Result stems = separated;
        String title = title();
        exporting = true;
        render();
        new Thread(() -> {
            boolean ok = false;
            try {
                StemLibraryExport.save(store, song, input, stems, selected,
                        title);
                ok = true;
            } catch (Exception ignored) {
            }
            boolean success = ok;
            page.handler.post(() -> {
                if (disposed) return;
                exporting = false;
                // A successful export marks this exact selection as saved. A failure calls
                // invalidateSource, which drops the separation and hashes the file again.
                if (success) saved.add(selected);
                else invalidateSource();
                page.toast(L10n.t(success ? "已保存到音乐库" : "未能保存，请重试。"));
                render();
            });
        }, "stems-save-mix").start();
    }

    /**
     * Clearing sets exporting so other actions stay blocked while files are deleted. On success
     * the local separation is dropped and reload picks up the cache state from disk; on failure
     * the IOException message is shown.
     */
    private void clear() {
        if (locked() || separating() || !separated()) return;
        StemStore.Result stems = separated;
        exporting = true;
        new Thread(() -> {
            String failure = null;
            try {
                StemStore.clear(stems);
            } catch (IOException error) {
                failure = error.getMessage();
            }
            String finalFailure = failure;
            page.handler.post(() -> {
                if (disposed) return;
                exporting = false;
                if (finalFailure == null) {
                    separated = null;
                    waves = null;
                    saved.clear();
                    trackState = "";
                    reload();
                    page.toast(L10n.t("已清除分轨"));
                } else page.toast(L10n.t(finalFailure));
                render();
            });
        }, "stems-clear").start();
    }

    /**
     * Seeking is ignored while preparing or finishing, or while the engine has ended or is
     * loading. Otherwise the frame is clamped to the range 0 to durationFrames - 1, so with 100
     * frames seek(250) becomes 99 and seek(-3) becomes 0.
     */
    private void seek(long frame) {
        if (preparing != null || finishing) return;
        JamEngine entered = engine;
        if (entered != null && (entered.ended() || entered.preparing())) return;
        long clamped = Math.min(durationFrames - 1, Math.max(0, frame));
        if (engine != null) engine.seek(clamped);
        else startFrame = clamped;
        updateTimeline();
    }

    /**
     * One button drives every state. A preparing take is cancelled and discarded, a running engine
     * toggles between pause and resume, and an ended engine ignores the tap. With no take, it
     * checks the guards and microphone permission and then begins.
     */
    private void transport() {
        if (preparing != null) {
            endTake(true, false);
            return;
        }
        if (engine != null) {
            if (engine.preparing()) {
                endTake(true, false);
            } else if (!engine.ended()) {
                if (engine.paused()) engine.resume();
                else engine.pause();
            }
            return;
        }
        if (locked() || !resumed || !sourceReady() || separating() || analyzing()) {
            return;
        }
        // Recording without the microphone permission sends a request; permissionPending keeps the
        // screen locked until onPermission runs.
        if (preferences.records() && page.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionPending = true;
            page.requestPermissions(new String[] {
                    Manifest.permission.RECORD_AUDIO
            }, REQUEST_MICROPHONE);
            render();
            return;
        }
        beginTake();
    }

    /**
     * Results that arrive without a pending request are ignored. A denial leaves an explanatory
     * message. A grant starts right away, or, when the screen is not resumed, sets permissionStart
     * so that resume() starts instead.
     */
    void onPermission(int[] results) {
        if (!permissionPending) return;
        permissionPending = false;
        if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
            message = L10n.t("真人演奏需要访问麦克风；请允许访问，或在 Jam 设置中关闭“我的真人演奏”。");
            render();
            return;
        }
        if (resumed && !page.isFinishing()) transport();
        else {
            permissionStart = true;
            render();
        }
    }

    /**
     * Every input is snapshotted on the main thread: tempo, meter, stems, enabled set, start
     * frame, original toggle and fingerprint. Setting preparing and recording before the worker
     * starts locks the UI and keeps this take out of the recovery list.
     */
    private void beginTake() {
        if (!resumed || locked() || !sourceReady() || separating()
                || analyzing()) return;
        boolean records = preferences.records();
        boolean monitors = records && preferences.monitors();
        // Each take gets its own token; the posted result compares preparing to it by identity, so
        // a cancelled or replaced take cannot start an engine.
        AtomicBoolean token = new AtomicBoolean();
        preparing = token;
        monitorHint = false;
        message = null;
        // Clearing the shared capture buffer keeps the previous take's peaks off the new
        // microphone lane.
        Arrays.fill(microphonePeaks, 0f);
        for (int index = 0; index < microphoneCapture.length(); index++) {
            microphoneCapture.set(index, 0);
        }
        microphoneHasLevel = false;
        RecordingTempoKey key = tempo();
        JamMeter meter = song.meter();
        StemStore.Result stems = separated;
        Set<String> active = new LinkedHashSet<>(enabled);
        long frame = startFrame;
        boolean useOriginal = originalOn;
        String songId = fingerprint;
        // A new take directory with a random UUID name is created under stemsRoot, so takes never
        // share files.
        JamRecovery take = new JamRecovery(new File(JamRecovery.stemsRoot(page),
                UUID.randomUUID().toString()), records);
        take.sourceProjectID = input == null ? null : input.projectID();
        // Recording takes start with both offsets at zero.
        if (records) {
            take.baseOffset = 0d;
            take.microphoneOffset = 0d;
        }
        recording = take;
        render();
        boolean monitor = monitors;
        new Thread(() -> {
            try {
                JamEngine.Setup setup = StemsPlayback.prepare(page, source,
                        songId, stems, useOriginal, active, key, meter, frame,
                        take, monitor, microphoneCapture, token);
                // If the screen was disposed or paused, the token was replaced, or the source
                // changed during preparation, the setup is closed. The take is discarded only
                // while this token is still the current one.
                page.handler.post(() -> {
                    if (disposed || preparing != token || !resumed
                            || !sourceReady()) {
                        StemsPlayback.close(setup);
                        if (preparing == token) endTake(true, false);
                        return;
                    }
                    // The video snapshot is taken and the take saved before the engine starts, so
                    // a crash after this point leaves a recoverable directory. A save failure
                    // closes the setup and discards the take.
                    try {
                        take.jamVideo = StemsPlayback.videoSnapshot(song.id,
                                setup, records);
                        take.save();
                    } catch (Exception ignored) {
                        StemsPlayback.close(setup);
                        message = L10n.t("未能保存，请重试。");
                        endTake(true, false);
                        return;
                    }
                    // Clearing preparing before the engine is assigned moves taking() straight
                    // from the preparing stage to the engine stage. The end frame from the setup
                    // replaces the duration for the clock and the timeline.
                    preparing = null;
                    durationFrames = setup.sourceEndFrame;
                    engine = new JamEngine(page, this::engineChanged);
                    engine.start(setup);
                    render();
                });
            } catch (Exception error) {
                page.handler.post(() -> {
                    if (disposed || preparing != token) return;
                    message = L10n.t(error.getMessage() == null
                            ? "未能保存，请重试。" : error.getMessage());
                    endTake(true, false);
                    invalidateSource();
                });
            }
        }, "stems-prepare-playback").start();
    }

    /**
     * Called by the engine on state changes. An engine error ends the take but keeps what was
     * captured. The Bluetooth hint is shown once per take, because beginTake resets monitorHint.
     */
    private void engineChanged() {
        if (disposed || engine == null) return;
        if (engine.error() != null) {
            message = L10n.t(engine.error());
            endTake(false, false);
            return;
        }
        if (engine.monitorBluetooth() && !monitorHint) {
            monitorHint = true;
            page.toast(L10n.t("有线耳机延迟更低"));
        }
        render();
    }

    /**
     * Does nothing when there is no take or a finish is already running. Setting the token to true
     * cancels a preparation still in flight. The engine, recording and tempo are captured and the
     * fields cleared at once, so the UI shows the finishing state before the worker stops the
     * engine.
     */
    private void endTake(boolean discard, boolean showResultAfter) {
        if (!taking() || finishing) return;
        if (preparing != null) {
            preparing.set(true);
            preparing = null;
        }
        JamEngine completed = engine;
        JamRecovery take = recording;
        double savedBpm = tempo().quarterBpm;
        engine = null;
        recording = null;
        finishing = true;
        startFrame = 0;
        Arrays.fill(microphonePeaks, 0f);
        microphoneHasLevel = false;
        render();
        new Thread(() -> {
            String failure = null;
            try {
                JamEngine.Result result = completed == null ? null
                        : completed.stop();
                // A discard, or a take that never reached an engine and so has no result, deletes
                // the whole take directory.
                if (discard || result == null) {
                    StemStore.deleteTree(take.dir);
                } else {
                    if (take.jamVideo != null) {
                        take.jamVideo.put("moments", JamEngine.videoMoments(
                                result.moments()));
                    }
                    // A take counts as empty when the system track has no frames, or when a
                    // microphone file exists but has no frames.
                    boolean system = JamRecovery.hasFrames(take.system);
                    boolean microphone = JamRecovery.hasFrames(take.microphone);
                    String resultError = result.error();
                    if (resultError == null && (!system
                            || (take.microphone != null && !microphone))) {
                        resultError = "本次没有录到有效音频。";
                    }
                    if (resultError == null) {
                        take.complete(result, savedBpm);
                    } else {
                        try {
                            // The take is deleted only if both tracks have no frames and neither
                            // file exceeds 44 bytes; the error is then reported only when the user
                            // asked to see the result.
                            if ("本次没有录到有效音频。".equals(resultError)
                                    && !system && !microphone
                                    && take.system.length() <= 44
                                    && (take.microphone == null
                                    || take.microphone.length() <= 44)) {
                                // Nothing was written: drop the empty take.
                                StemStore.deleteTree(take.dir);
                                if (showResultAfter) failure = resultError;
                            } else {
                                // Any other failure is recorded with captureFailed, so the
                                // directory stays and appears in the recovery list.
                                take.captureFailed(resultError, result);
                                failure = resultError;
                            }
                        } catch (Exception ignored) {
                            failure = resultError;
                        }
                    }
                }
            } catch (Exception ignored) {
                failure = "未能保存，请重试。";
            }
            String finalError = failure;
            page.handler.post(() -> {
                if (disposed) return;
                finishing = false;
                refreshRecovery();
                // When the directory still exists, the message says the recorded audio can be
                // recovered; otherwise only the error is shown.
                if (finalError != null) {
                    message = take.dir.exists()
                            ? L10n.t("保存未完成，可恢复已写入的录音：{0}")
                            .replace("{0}", L10n.t(finalError))
                            : L10n.t(finalError);
                } else if (showResultAfter && resumed && !page.isFinishing()) {
                    showResult(take);
                }
                render();
            });
        }, discard ? "stems-restart" : "stems-finish").start();
    }

    /**
     * Lists unfinished takes from this project as recovery links, leaving out the take now being
     * recorded. With no input, the list stays empty and hidden.
     */
    private void refreshRecovery() {
        if (disposed) return;
        recoveryRows.removeAllViews();
        if (input == null) return;
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.SHORT);
        for (JamRecovery take : JamRecovery.allStems(page)) {
            // && binds tighter than ||, so the current recording is skipped only when one exists
            // and its directory matches.
            if (take.reviewFinished || !input.projectID()
                    .equals(take.sourceProjectID) || recording != null
                    && take.dir.equals(recording.dir)) continue;
            TextView row = link(L10n.t("恢复现场录音 · {0}")
                    .replace("{0}", format.format(new Date(take.created))),
                    this::render);
            row.setTag("stems.recover");
            row.setOnClickListener(view -> recover(take));
            row.setEnabled(!locked());
            add(recoveryRows, row, 0);
        }
        recoveryRows.setVisibility(recoveryRows.getChildCount() == 0
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Recovery runs on its own thread with finishing set, which keeps other actions locked. On
     * success the result screen opens if the page is still resumed; on failure a toast is shown.
     */
    private void recover(JamRecovery take) {
        if (locked()) return;
        finishing = true;
        render();
        new Thread(() -> {
            boolean repaired = false;
            try {
                // A take whose moments array exists but is empty has its jamVideo dropped before
                // recovery.
                if (take.jamVideo != null && take.jamVideo.optJSONArray("moments")
                        != null && take.jamVideo.optJSONArray("moments").length() == 0) {
                    take.jamVideo = null;
                }
                take.recover();
                repaired = true;
            } catch (Exception ignored) {
            }
            boolean success = repaired;
            page.handler.post(() -> {
                if (disposed) return;
                finishing = false;
                if (success && resumed && !page.isFinishing()) showResult(take);
                else if (!success) page.toast(L10n.t("未能保存，请重试。"));
                render();
            });
        }, "stems-recover").start();
    }

    /**
     * resultOpen keeps the screen locked until resultClosed. The take directory, title, key label
     * and source project are passed as extras.
     */
    private void showResult(JamRecovery take) {
        resultOpen = true;
        startFrame = 0;
        Intent result = new Intent(page, JamResultActivity.class)
                .putExtra("dir", take.dir.getPath())
                .putExtra("name", title())
                .putExtra("key", knowsKey() ? keyLabel() : "")
                .putExtra("original", true)
                .putExtra("sourceProject", take.sourceProjectID)
                .putExtra("stemsTake", true);
        // The BPM is sent only when tempo is known, rounded to a whole number: 119.6 becomes 120.
        if (knowsTempo()) result.putExtra("bpm", (int) Math.round(tempo().quarterBpm));
        page.startActivityForResult(result, REQUEST_RESULT);
    }

    void resultClosed() {
        resultOpen = false;
        startFrame = 0;
        refreshRecovery();
        render();
    }

    /**
     * Uses the project title when the input resolves to a project in the store, and the localized
     * song name otherwise.
     */
    private String title() {
        ProjectLibrary.Project project = input == null
                || store.projectStore() == null ? null
                : store.projectStore().project(input.projectID());
        return project == null ? L10n.songName(song) : project.title();
    }

    /**
     * Each row's enabled state is a snapshot taken when the menu is built. The actions check their
     * own guards again when they run, so a state that changed while the menu was open is still
     * handled.
     */
    void addMenu(LinearLayout parent, Dialog[] dialog) {
        menuRow(parent, dialog, "速度与调性", "slider.horizontal.3",
                "stems.metadata.edit", !locked() && !analyzing(),
                this::editMetadata, false);
        boolean canChange = !locked() && preferences.records();
        menuRow(parent, dialog, "录音耳返",
                preferences.monitors() ? "checkmark" : "headphones",
                "stems.monitor", canChange,
                () -> preferences.monitors(!preferences.monitors()), false);
        menuRow(parent, dialog, "分轨模型", "cpu", "stems.models.open",
                true, page::showModels, false);
        parent.addView(IosUi.separator(page, 0, 0));
        menuRow(parent, dialog, "保存分轨", "square.and.arrow.down",
                "stems.saveMix", !locked() && separated()
                        && !selected().isEmpty()
                        && !saved.contains(selected()), this::saveMix,
                false);
        menuRow(parent, dialog, "清除分轨", "trash", "stems.clear",
                !locked() && separated() && !separating(), this::clear,
                true);
    }

    private void menuRow(LinearLayout parent, Dialog[] dialog, String text,
                         String symbol, String tag, boolean enabled,
                         Runnable action, boolean destructive) {
        menuRow(page, parent, dialog, text, symbol, tag, enabled, action,
                destructive);
    }

    /**
     * The dialog is passed as a one-element array so a row can dismiss a dialog created after the
     * rows. The dialog is dismissed before the action runs, and dialog[0] has to be set before any
     * row is tapped.
     */
    static void menuRow(AnalysisActivity page, LinearLayout parent,
                        Dialog[] dialog, String text, String symbol, String tag,
                        boolean enabled, Runnable action, boolean destructive) {
        int color = destructive ? 0xFFFF3B30 : IosUi.label();
        LinearLayout row = ParityUi.row(page);
        row.setMinimumHeight(page.dp(49));
        row.setPadding(page.dp(16), 0, page.dp(16), 0);
        row.addView(new IosUi.Sym(page, symbol, color),
                new LinearLayout.LayoutParams(page.dp(19), page.dp(19)));
        TextView title = IosUi.weighted(page, L10n.t(text), 16, color, 400);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, -2, 1);
        params.leftMargin = page.dp(12);
        row.addView(title, params);
        row.setTag(tag);
        ParityUi.action(row, L10n.t(text), () -> {
            dialog[0].dismiss();
            action.run();
        });
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : .4f);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The opening user values are kept for a conflict check when saving. A second sheet cannot
     * open while metadata is non-null.
     */
    private void editMetadata() {
        if (metadata != null || locked() || analyzing() || !currentBinding()) return;
        RecordingTempoKey initial = tempo();
        double initialBpm = song.userBpm;
        int initialTonic = song.userTonic;
        boolean initialMinor = song.userMinor;
        LinearLayout content = ScoreDialogs.content(page);
        TextView bpmLabel = label(L10n.t("速度/BPM"), 13, IosUi.secondary(),
                500);
        bpmLabel.setPadding(dp(15), 0, 0, dp(6));
        add(content, bpmLabel, 10);
        LinearLayout bpmCard = IosUi.card(page);
        add(content, bpmCard, 0);
        EditText bpmInput = new EditText(page);
        bpmInput.setSingleLine();
        bpmInput.setTextSize(17);
        bpmInput.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        bpmInput.setRawInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        bpmInput.setTextColor(IosUi.label());
        bpmInput.setHint(L10n.t("速度/BPM（30–300）"));
        bpmInput.setBackgroundColor(Color.TRANSPARENT);
        bpmInput.setPadding(dp(16), 0, dp(16), 0);
        bpmInput.setMinimumHeight(dp(52));
        bpmInput.setTag("stems.metadata.bpm");
        bpmInput.setText(knowsTempo() ? BigDecimal.valueOf(initial.quarterBpm)
                .stripTrailingZeros().toPlainString() : "");
        bpmCard.addView(bpmInput);

        TextView keyLabel = label(L10n.t("调性"), 13, IosUi.secondary(),
                500);
        keyLabel.setPadding(dp(15), 0, 0, dp(6));
        add(content, keyLabel, 22);
        LinearLayout keyCard = IosUi.card(page);
        add(content, keyCard, 0);
        LinearLayout keyRow = ParityUi.row(page);
        keyRow.setPadding(dp(16), 0, dp(12), 0);
        keyRow.setMinimumHeight(dp(49));
        keyRow.addView(label(L10n.t("调性"), 17, IosUi.label(), 400),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Position 0 means unknown and positions 1–12 map to NAMES, so position = tonic + 1: tonic
        // -1 selects 0 and tonic 4 selects 5.
        String[] names = new String[13];
        names[0] = L10n.t("未知");
        System.arraycopy(RecordingAnalysisCore.NAMES, 0, names, 1, 12);
        Spinner tonicPicker = new Spinner(page, Spinner.MODE_DROPDOWN);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(page,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        tonicPicker.setAdapter(adapter);
        tonicPicker.setSelection(knowsKey() ? initial.tonic + 1 : 0);
        tonicPicker.setContentDescription(L10n.t("调性"));
        tonicPicker.setTag("stems.metadata.tonic");
        keyRow.addView(tonicPicker, new LinearLayout.LayoutParams(-2, dp(44)));
        keyCard.addView(keyRow);
        keyCard.addView(IosUi.separator(page, 16, 0));
        // Held in a one-element array so the segment lambdas can change it.
        boolean[] minor = new boolean[] {knowsKey() && initial.minor};
        LinearLayout modeControl = ParityUi.row(page);
        modeControl.setTag("stems.metadata.mode");
        modeControl.setPadding(dp(2), dp(2), dp(2), dp(2));
        modeControl.setBackground(IosUi.shape(page,
                IosUi.dark() ? 0xFF29292B : 0xFFECECEE, 8));
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(
                -1, -2);
        modeParams.setMargins(dp(16), dp(8), dp(16), dp(8));
        keyCard.addView(modeControl, modeParams);
        // Builds the two segments once; later taps restyle them with refreshMode instead of
        // rebuilding them.
        Runnable renderMode = () -> {
            modeControl.removeAllViews();
            boolean[] values = new boolean[] {false, true};
            for (boolean value : values) {
                TextView segment = label(L10n.t(value ? "小调" : "大调"), 13,
                        IosUi.label(), 500);
                segment.setGravity(Gravity.CENTER);
                segment.setSelected(value == minor[0]);
                if (value == minor[0]) {
                    segment.setBackground(IosUi.shape(page,
                            IosUi.dark() ? 0xFF444448 : 0xFFFFFFFF, 6));
                }
                ParityUi.action(segment, segment.getText().toString(), () -> {
                    minor[0] = value;
                    // Only the shared flag and the styling change; nothing is written until the
                    // sheet's save button runs.
                    refreshMode(modeControl, value);
                });
                modeControl.addView(segment, new LinearLayout.LayoutParams(
                        0, dp(32), 1));
            }
        };
        renderMode.run();
        TextView validation = label("", 13, 0xFFFF3B30, 400);
        add(content, validation, 12);

        content.setFocusableInTouchMode(true);
        content.requestFocus();
        // The starting text, mode and picker position are read after the controls are filled, so
        // change detection compares against what the user first saw.
        String initialText = bpmInput.getText().toString();
        boolean initialMode = minor[0];
        int initialPickerPosition = tonicPicker.getSelectedItemPosition();
        View dialog = (metadata = IosSheet.showEditableAtHeight(page,
                L10n.t("速度与调性"), L10n.t("取消"), L10n.t("保存"), content, .5f,
                () -> {
                    // An empty field parses to 0, which is finite, so clearing a stored BPM saves
                    // 0. Text outside 30–300 gives NaN and the save button does nothing.
                    double bpm = parseBpm(bpmInput.getText().toString());
                    if (!Double.isFinite(bpm) || locked() || analyzing()) return;
                    int pickedPosition = tonicPicker.getSelectedItemPosition();
                    int tonic = pickedPosition - 1;
                    // A BPM change needs both edited text and a different number: editing "120"
                    // into "120.0" while 120 is stored saves nothing.
                    boolean changedBpm = !initialText.equals(
                            bpmInput.getText().toString())
                            && bpm != initialBpm;
                    // The key changes when the picker moved, or when major or minor was toggled
                    // with a known tonic; toggling with an unknown tonic is ignored.
                    boolean changedKey = initialPickerPosition
                            != pickedPosition
                            || (initialMode != minor[0] && tonic >= 0);
                    try {
                        // Inside withSource, the save aborts with a message if the fields being
                        // changed were altered elsewhere after the sheet opened; the exception
                        // text is shown in the validation label.
                        AnalysisWork.withSource(store, song, input, () -> {
                            if (((changedBpm && initialBpm != song.userBpm)
                                    || (changedKey && (initialTonic
                                    != song.userTonic
                                    || initialMinor != song.userMinor)))) {
                                throw new IOException("音乐库已更新，请重新打开后保存。");
                            }
                            // Fields that were not edited pass through their current stored
                            // values, and minor is saved only with a known tonic.
                            if (!changedBpm && !changedKey) return;
                            store.practice(song, changedBpm ? bpm
                                            : song.userBpm,
                                    changedKey ? tonic : song.userTonic,
                                    changedKey && tonic >= 0 ? minor[0]
                                            : song.userMinor);
                        });
                        metadata.dismiss();
                        // Clearing the render signature forces the summary chips to show the new
                        // tempo and key.
                        state = "";
                        render();
                    } catch (Exception error) {
                        validation.setText(L10n.t(error.getMessage()));
                    }
                })).findViewById(android.R.id.content)
                .findViewWithTag("sheet.confirm");
        // dialog holds the sheet's confirm button, which was found by its tag.
        dialog.setTag("stems.metadata.save");
        // The window does not resize for the keyboard, and the keyboard starts hidden; content
        // took focus earlier so the field is not focused when the sheet opens.
        metadata.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Resetting the field on dismiss lets the sheet be opened again.
        metadata.setOnDismissListener(value -> metadata = null);
        bpmInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence sequence, int start,
                                          int count, int after) { }
            public void onTextChanged(CharSequence sequence, int start,
                                      int before, int count) {
                // The confirm button is enabled only while the text parses to a finite value.
                boolean ok = Double.isFinite(parseBpm(sequence.toString()));
                validation.setText(ok ? ""
                        : L10n.t("速度需在 30–300 之间。"));
                dialog.setEnabled(ok);
                dialog.setAlpha(ok ? 1f : .4f);
            }
            public void afterTextChanged(Editable editable) { }
        });
    }

    private void refreshMode(LinearLayout control, boolean minor) {
        for (int index = 0; index < control.getChildCount(); index++) {
            View child = control.getChildAt(index);
            boolean active = index == (minor ? 1 : 0);
            child.setSelected(active);
            child.setBackground(active ? IosUi.shape(page,
                    IosUi.dark() ? 0xFF444448 : 0xFFFFFFFF, 6) : null);
        }
    }

    /**
     * Commas count as decimal points: " 98,5 " gives 98.5, "" gives 0, and "29", "301", ".5" and
     * "1e2" all give NaN.
     */
    private static double parseBpm(String value) {
        String normalized = value.trim().replace(',', '.');
        if (normalized.isEmpty()) return 0;
        // The pattern needs digits before any decimal point, so exponent and sign forms are
        // refused before Double.parseDouble is called.
        if (!normalized.matches("[0-9]+(?:\\.[0-9]+)?")) return Double.NaN;
        try {
            double parsed = Double.parseDouble(normalized);
            return parsed >= 30 && parsed <= 300 ? parsed : Double.NaN;
        } catch (NumberFormatException invalid) {
            return Double.NaN;
        }
    }

    /**
     * Collects every input that affects the summary, actions, status, dock, overlay and error into
     * one signature and rebuilds those views only when it changes. The lanes have their own
     * signature; score mode refreshes the score on each call, and the playhead and clock are
     * updated every time.
     */
    private void render() {
        if (disposed) return;
        AnalysisWork.Job separation = AnalysisWork.job(song.id);
        AnalysisWork.Job detection = AnalysisWork.detection(song.id);
        boolean separationRunning = running(separation);
        boolean analysisRunning = running(detection);
        boolean busy = locked();
        // During a take, only the presence of a separation is checked, so lanes do not change in
        // the middle of a take if the cache check starts failing.
        boolean done = taking() ? separated != null : separated();
        int progress = separationRunning
                ? (int) Math.round(separation.progress * 100) : 0;
        displayedAnalysis = estimate();
        // The signature is the list's toString, so it also relies on the string forms of the
        // analysis data and job states.
        String nextState = Arrays.asList(
                title(), knowsTempo(), knowsKey(), knowsMeter(),
                tempo().quarterBpm, keyLabel(), separationRunning,
                analysisRunning, busy, done, progress,
                separation == null ? null : separation.state,
                separation == null ? null : separation.message,
                detection == null ? null : detection.state,
                displayedAnalysis, sourceReady(), AiResources.ready(),
                preparing != null, engine != null && engine.preparing(),
                engine != null && engine.preparingResources(),
                engine == null ? 0 : engine.countInBeat(),
                engine != null && engine.running(),
                engine != null && engine.paused(),
                engine != null && engine.ended(), finishing, message)
                .toString();
        // Whenever the signature changes, the summary, action steps, status, dock, overlay and
        // recovery row states are all rebuilt together.
        if (!nextState.equals(state)) {
            state = nextState;
            renderSummary(busy || analysisRunning);
            actions.removeAllViews();
            String separationDetail = separationRunning
                    ? L10n.t("分轨中 {0}%").replace("{0}", String.valueOf(progress))
                    : L10n.t(done ? "已完成" : "点按开始");
            step("分轨", "square.3.layers.3d", separationDetail,
                    "stems.separate", separationRunning, done, false,
                    !busy && !separationRunning && !analysisRunning && !done,
                    this::separate);
            String analysisDetail = analysisRunning ? L10n.t("分析中")
                    : displayedAnalysis != null ? L10n.t("已分析") : null;
            step("分析调性", "chart.bar", analysisDetail, "stems.analyze",
                    analysisRunning, displayedAnalysis != null, false,
                    !busy && !separationRunning && !analysisRunning
                            && sourceReady(), this::detect);
            renderStatus(separation, detection, done, progress);
            renderDock(separationRunning || analysisRunning);
            renderOverlay();
            for (int index = 0; index < recoveryRows.getChildCount(); index++) {
                recoveryRows.getChildAt(index).setEnabled(!busy);
                recoveryRows.getChildAt(index).setAlpha(busy ? .45f : 1f);
            }
            error.setVisibility(message == null ? View.GONE : View.VISIBLE);
            error.setText(message == null ? "" : message);
        }
        // Waveforms are not part of this signature; the code that replaces waves clears trackState
        // itself.
        String nextTracks = done + "|" + enabled + "|" + originalOn + "|"
                + preferences.records() + "|" + taking() + "|"
                + (preparing != null) + "|" + (engine != null)
                + "|" + finishing + "|" + microphoneHasLevel;
        // Score mode skips lane rendering entirely, because trackStack then holds only the score
        // area.
        if (scoreMode) renderScore();
        else if (!nextTracks.equals(trackState)) {
            trackState = nextTracks;
            renderTracks(done);
        }
        updateTimeline();
    }

    /**
     * Swapping trackStack's content for scoreArea removes the lanes and timeline. When the lanes
     * come back, the height returns to wrap_content because the layout listener sizes trackStack
     * only in score mode.
     */
    private void showScore(boolean show) {
        if (scoreMode == show) return;
        scoreMode = show;
        tracksToggle.setSelected(!show);
        scoreToggle.setSelected(show);
        tracksToggle.setTextColor(show ? IosUi.secondary() : tint());
        scoreToggle.setTextColor(show ? tint() : IosUi.secondary());
        trackStack.removeAllViews();
        if (show) trackStack.addView(scoreArea, new FrameLayout.LayoutParams(
                -1, -1));
        else {
            // trackState is cleared afterwards so the lanes and timeline are rebuilt in the
            // now-empty stack.
            ViewGroup.LayoutParams params = trackStack.getLayoutParams();
            params.height = -2;
            trackStack.setLayoutParams(params);
        }
        trackState = "";
        render();
        trackStack.requestLayout();
    }

    /**
     * A new preview key starts SongScore.prepare, and the callback is ignored if the key has
     * changed in the meantime. The image key joins path, modification time and length, so a
     * rewritten image is decoded again. Decoding runs on scoreWorker, and the bitmap is applied
     * only while its key is still current.
     */
    private void renderScore() {
        String previewRequest = SongScore.previewKey(page, song);
        if (!previewRequest.equals(scorePreviewRequest)) {
            scorePreviewRequest = previewRequest;
            scorePreviewLoading = !previewRequest.isEmpty();
            scorePreviewFailed = false;
            if (!previewRequest.isEmpty()) {
                SongScore.prepare(page, song, error -> {
                    if (disposed || !previewRequest.equals(scorePreviewRequest)) {
                        return;
                    }
                    scorePreviewLoading = false;
                    scorePreviewFailed = error != null;
                    scoreImageKey = "";
                    render();
                });
            }
        }
        SongScore.Display display = SongScore.resolve(page, store, song);
        File image = display.image();
        // An empty key means no image, which also clears the view.
        String nextImageKey = image == null ? "" : image.getPath() + ":"
                + image.lastModified() + ":" + image.length();
        if (!nextImageKey.equals(scoreImageKey)) {
            scoreImageKey = nextImageKey;
            scoreImageFailed = false;
            scoreImage.setImageDrawable(null);
            if (image != null) {
                String decodeKey = nextImageKey;
                scoreWorker.execute(() -> {
                    Bitmap bitmap = PlayerActivity.decodeScore(image);
                    page.runOnUiThread(() -> {
                        // Zoom and pan reset for each new bitmap. A null bitmap marks the image as
                        // failed, so the text fallback is shown.
                        if (disposed || !decodeKey.equals(scoreImageKey)) return;
                        scoreImage.setImageBitmap(bitmap);
                        scoreImage.zoom = 1f;
                        scoreImage.tx = 0;
                        scoreImage.ty = 0;
                        scoreImage.update();
                        if (bitmap == null) {
                            scoreImageFailed = true;
                            render();
                        }
                    });
                });
            }
        }
        boolean renderedOriginal = image != null && !scoreImageFailed;
        scoreImage.setVisibility(renderedOriginal
                ? View.VISIBLE : View.GONE);
        scoreScroll.setVisibility(renderedOriginal
                ? View.GONE : View.VISIBLE);
        String visibleText;
        // The messages follow a fixed precedence: preparing, then failure when no image is shown,
        // then the score text, then a placeholder.
        if (scorePreviewLoading) visibleText = L10n.t("正在准备…");
        else if ((scorePreviewFailed || scoreImageFailed) && !renderedOriginal) {
            visibleText = L10n.t("谱图读取失败");
        } else if (!display.text().isEmpty()) visibleText = display.text();
        else visibleText = L10n.t("暂时没有乐谱");
        if (!scoreText.getText().toString().equals(visibleText)) {
            scoreText.setText(visibleText);
        }
    }

    /**
     * The title and the chips share a row only when they fit in the screen width minus 32dp and
     * the font is not large. For example, at a width of 390dp, 358dp is available, and a title of
     * 200 plus chips of 120 plus 12 is 332, so they fit.
     */
    private void renderSummary(boolean blocked) {
        summary.removeAllViews();
        TextView title = label(title(), 22, IosUi.label(), 600);
        title.setTag("stems.title");
        title.setAccessibilityHeading(true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout metadata = ParityUi.row(page);
        if (knowsTempo()) chip(metadata, "music.note",
                bpmLabel(tempo().quarterBpm) + " BPM", "stems.bpm", blocked);
        if (knowsKey()) chip(metadata, "key", keyLabel(), "stems.key", blocked);
        // The meter chip has no symbol, so it is never tappable and the blocked flag passed here
        // has no effect.
        if (knowsMeter()) chip(metadata, null, song.meter().label(), "stems.meter", true);
        // measure(0, 0) asks for the chips' natural width without limits, which can then be
        // compared with the title's text width.
        int available = dp(page.getResources().getConfiguration().screenWidthDp - 32);
        metadata.measure(0, 0);
        float titleWidth = title.getPaint().measureText(title());
        if (metadata.getChildCount() > 0 && !large
                && titleWidth + metadata.getMeasuredWidth() + dp(12) <= available) {
            LinearLayout row = ParityUi.row(page);
            row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(metadata);
            add(summary, row, 0);
        } else {
            add(summary, title, 0);
            if (metadata.getChildCount() > 0) add(summary, metadata, 10);
        }
    }

    /**
     * Each chip after the first gets a 6dp gap. Only chips with a symbol open the metadata editor,
     * and they are disabled while blocked.
     */
    private void chip(LinearLayout parent, String symbol, String text,
                      String tag, boolean blocked) {
        LinearLayout chip = ParityUi.row(page);
        chip.setPadding(dp(9), dp(4), dp(9), dp(4));
        chip.setMinimumHeight(dp(25));
        int stroke = blend(IosUi.label(), .09f);
        chip.setBackground(outline(Color.TRANSPARENT, stroke, 20, 1));
        if (symbol != null) chip.addView(symbol(symbol, IosUi.secondary()),
                new LinearLayout.LayoutParams(dp(13), dp(13)));
        TextView value = label(text, 12, IosUi.label(), 400);
        value.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = symbol == null ? 0 : dp(4);
        chip.addView(value, params);
        LinearLayout.LayoutParams holder = new LinearLayout.LayoutParams(-2, -2);
        holder.leftMargin = parent.getChildCount() == 0 ? 0 : dp(6);
        parent.addView(chip, holder);
        chip.setTag(tag);
        if (symbol != null) {
            ParityUi.action(chip, text, this::editMetadata);
            chip.setEnabled(!blocked);
        }
    }

    /**
     * Adds one action tile to the actions row. Done tiles are tinted most (fill .10, stroke .40),
     * running tiles show a spinner (.06, .50), and idle ones are faint (.04, .08).
     */
    private void step(String title, String symbol, String detail, String tag,
                      boolean spinning, boolean done, boolean warning,
                      boolean enabled, Runnable action) {
        LinearLayout row = ParityUi.row(page);
        row.setPadding(dp(7), dp(4), dp(7), dp(4));
        row.setMinimumHeight(dp(44));
        int tint = tint();
        int fill = blend(done || spinning ? tint
                : IosUi.label(), done ? .10f : spinning ? .06f : .04f);
        int stroke = blend(!done && !spinning ? IosUi.label() : tint,
                done ? .40f : spinning ? .50f : .08f);
        row.setBackground(outline(fill, stroke, 10,
                done || spinning ? 1 : .5f));
        FrameLayout icon = new FrameLayout(page);
        icon.setBackground(IosUi.shape(page,
                done ? tint : blend(tint, .12f), 12));
        if (spinning) {
            ProgressBar indicator = new ProgressBar(page);
            indicator.setIndeterminateTintList(ColorStateList.valueOf(tint));
            icon.addView(indicator, new FrameLayout.LayoutParams(
                    dp(15), dp(15), Gravity.CENTER));
        } else icon.addView(symbol(done ? "checkmark" : symbol,
                done ? Color.WHITE : tint), new FrameLayout.LayoutParams(
                dp(14), dp(14), Gravity.CENTER));
        row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        LinearLayout text = ParityUi.column(page);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, -2, 1);
        textParams.leftMargin = dp(4);
        row.addView(text, textParams);
        // The length check uses the key text before translation: titles under four characters get
        // 13sp and longer ones get 12sp.
        TextView step = label(L10n.t(title), title.length() < 4 ? 13 : 12,
                IosUi.label(), 500);
        step.setMaxLines(large ? 2 : 1);
        step.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(step);
        if (detail != null) {
            TextView value = label(detail, 10,
                    done || spinning ? tint : IosUi.secondary(), 400);
            value.setMaxLines(1);
            value.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(value);
        }
        if (warning) row.addView(symbol("chevron.right", IosUi.tertiary()),
                new LinearLayout.LayoutParams(dp(11), dp(11)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                large ? -1 : 0, -2, large ? 0 : 1);
        // The first tile has no gap; later tiles get 8dp above in the large stacked layout, or 8dp
        // to the left in the row layout.
        if (actions.getChildCount() > 0) {
            if (large) params.topMargin = dp(8);
            else params.leftMargin = dp(8);
        }
        actions.addView(row, params);
        row.setTag(tag);
        ParityUi.action(row, detail == null ? L10n.t(title)
                : L10n.t(title) + " · " + detail, action);
        row.setSelected(done);
        row.setEnabled(enabled);
        // Only idle disabled tiles are dimmed; done and running tiles stay at full opacity even
        // when they cannot be tapped.
        row.setAlpha(!enabled && !spinning && !done ? .45f : 1f);
    }

    private TextView link(String text, Runnable action) {
        TextView link = label(text, 14, tint(), 600);
        link.setMinimumHeight(dp(44));
        link.setGravity(Gravity.CENTER_VERTICAL);
        ParityUi.action(link, text, action);
        return link;
    }

    /**
     * Shows a progress bar with a cancel link while separation runs. A cancelled or failed
     * separation gets a notice instead, and a retry link only for a failure with models ready and
     * no separation on disk. A finished or failed detection leaves a notice until it is dismissed,
     * but a cancelled one does not.
     */
    private void renderStatus(AnalysisWork.Job separation,
                              AnalysisWork.Job detection,
                              boolean done, int progress) {
        status.removeAllViews();
        if (running(separation)) {
            LinearLayout progressRow = ParityUi.row(page);
            progressRow.setTag("stems.separate.progress");
            ProgressBar indicator = new ProgressBar(page, null,
                    android.R.attr.progressBarStyleHorizontal);
            indicator.setMax(100);
            indicator.setProgress(progress);
            indicator.setProgressTintList(ColorStateList.valueOf(tint()));
            indicator.setContentDescription(L10n.t("正在分轨…"));
            progressRow.addView(indicator, new LinearLayout.LayoutParams(
                    0, dp(5), 1));
            TextView cancel = link(L10n.t("取消"), () -> {
                AnalysisWork.cancel(song.id);
                render();
            });
            cancel.setPadding(dp(12), 0, 0, 0);
            cancel.setTag("stems.separate.cancel");
            progressRow.addView(cancel);
            add(status, progressRow, 12);
        } else if (separation != null && (separation.state
                == AnalysisWork.State.CANCELLED || separation.state
                == AnalysisWork.State.FAILED)) {
            boolean failed = separation.state == AnalysisWork.State.FAILED;
            notice(separation.message, failed ? 0xFFFF3B30 : IosUi.secondary(),
                    !done && failed && AiResources.ready() ? "重试" : null,
                    this::separate);
        }
        if (detection != null && !running(detection)
                && detection.state != AnalysisWork.State.CANCELLED) {
            boolean failed = detection.state == AnalysisWork.State.FAILED;
            notice(L10n.t(failed ? "自动识别失败，请手动修改。"
                            : "算法识别可能出错，请人工确认。"),
                    failed ? 0xFFFF3B30 : 0xFFFF9500, "知道了", () -> {
                        AnalysisWork.dismissDetection(song.id);
                        render();
                    });
        }
        // The status area is hidden when empty, so its top margins do not leave a gap.
        status.setVisibility(status.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    private void notice(String text, int color, String action, Runnable click) {
        LinearLayout row = ParityUi.row(page);
        row.addView(label(text == null ? "" : text, 13, color, 400),
                new LinearLayout.LayoutParams(0, -2, 1));
        if (action != null) {
            TextView button = link(L10n.t(action), click);
            button.setPadding(dp(8), 0, 0, 0);
            row.addView(button);
        }
        add(status, row, 12);
    }

    /**
     * Rebuilds the lanes from scratch: the microphone lane first, then one lane per stem when
     * separated, or a single lane for the original otherwise. The microphone lane shows a waveform
     * only after a level has arrived, and a hint before that. The timeline is added last so it
     * covers the whole stack.
     */
    private void renderTracks(boolean done) {
        trackStack.removeAllViews();
        LinearLayout rows = ParityUi.column(page);
        trackStack.addView(rows, new FrameLayout.LayoutParams(-1, -2));
        boolean records = preferences.records();
        View microphoneLane;
        if (microphoneHasLevel) {
            microphoneWave = new Wave(microphonePeaks, PURPLE);
            microphoneWave.setTag("stems.microphone.waveform");
            microphoneLane = microphoneWave;
        } else {
            microphoneWave = null;
            TextView ready = label(L10n.t(records
                    ? "点开始，跟着伴奏录下你的演奏"
                    : "勾选后点开始，跟着伴奏录下你的演奏"),
                    12, IosUi.secondary(), 400);
            ready.setPadding(dp(8), 0, 0, 0);
            ready.setGravity(Gravity.CENTER_VERTICAL);
            ready.setTag("stems.microphone.ready");
            microphoneLane = ready;
        }
        // The microphone lane can be toggled while idle, or during an engine take that records.
        // Turning it off mid-take stops capture for the rest of that take.
        lane(rows, "我的录音", "mic.fill", "microphone",
                IosUi.dark() ? 0xFFFF375F : 0xFFFF2D55, records,
                !finishing && (!taking() || records && engine != null),
                microphoneLane, () -> {
                    if (taking() && records && engine != null) {
                        engine.disableMicrophoneCapture();
                        page.toast(L10n.t("已关闭我的录音，本次演奏不再录入"));
                    }
                    preferences.records(!records);
                    render();
                }, true);
        if (done) for (int index = 0; index < StemStore.STEMS.length; index++) {
            String stem = StemStore.STEMS[index];
            boolean selected = enabled.contains(stem);
            // A waveform is used only when the waves array has one entry per stem; any other shape
            // draws a flat line.
            Wave wave = new Wave(waves != null && waves.length
                    == StemStore.STEMS.length ? waves[index] : null, COLORS[index]);
            lane(rows, JamStems.title(stem), SYMBOLS[index], stem,
                    COLORS[index], selected, preparing == null, wave, () -> {
                        // remove returns false when the stem was off, in which case it is added
                        // back; the running engine receives the new set straight away.
                        if (!enabled.remove(stem)) enabled.add(stem);
                        if (engine != null) engine.selectStems(enabled);
                        render();
                    }, false);
        } else {
            Wave wave = new Wave(waves != null && waves.length == 1 ? waves[0] : null,
                    blend(tint(), .8f));
            lane(rows, "原曲", "waveform", "original", tint(), originalOn,
                    preparing == null, wave, () -> {
                        originalOn = !originalOn;
                        if (engine != null) engine.setOriginalEnabled(originalOn);
                        render();
                    }, false);
        }
        // FrameLayout dispatches touches to its last child first. The timeline refuses a DOWN
        // outside the waveform area, so lane headers underneath still receive taps.
        trackStack.addView(timeline, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Builds one lane: a fixed-width header with a checkbox, badge and name, and the waveform to
     * its right.
     */
    private void lane(LinearLayout parent, String title, String symbol, String id,
                      int color, boolean selected, boolean interactive,
                      View wave, Runnable action, boolean microphone) {
        LinearLayout lane = ParityUi.row(page);
        lane.setBackground(outline(blend(color, IosUi.dark() ? .18f
                : microphone ? .085f : .12f), blend(color, .15f), 14, .5f));
        LinearLayout header = ParityUi.row(page);
        header.setPadding(dp(8), 0, dp(4), 0);
        header.addView(symbol(selected ? "checkmark.square.fill" : "square",
                        selected ? color : IosUi.secondary()),
                new LinearLayout.LayoutParams(dp(19), dp(19)));
        LinearLayout identity = ParityUi.column(page);
        identity.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(
                0, -2, 1);
        identityParams.leftMargin = dp(6);
        header.addView(identity, identityParams);
        FrameLayout badge = new FrameLayout(page);
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                HomeScreen.alpha(color, .78f), color });
        gradient.setShape(GradientDrawable.OVAL);
        badge.setBackground(selected ? gradient : IosUi.shape(page,
                blend(IosUi.label(), .08f), 15));
        badge.addView(symbol(symbol, selected ? Color.WHITE : IosUi.secondary()),
                new FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER));
        identity.addView(badge, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView name = label(L10n.t(title), 12,
                selected ? IosUi.label() : IosUi.secondary(), 600);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(large ? 2 : 1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        add(identity, name, 4);
        header.setTag("stems.lane." + id);
        ParityUi.action(header, L10n.t(title) + " · " + L10n.t(selected
                ? "已勾选" : "未勾选"), action);
        header.setSelected(selected);
        header.setEnabled(interactive);
        header.setAlpha(interactive ? 1f : .5f);
        // The header width matches labelWidth, which Timeline.left() also uses, so the playhead's
        // zero lines up with the start of the waveform; the waveform's 8dp right margin matches
        // the 8dp that width() subtracts.
        lane.addView(header, new LinearLayout.LayoutParams(dp(labelWidth()), -1));
        LinearLayout.LayoutParams waveParams = new LinearLayout.LayoutParams(
                0, -1, 1);
        waveParams.setMargins(0, dp(13), dp(8), dp(13));
        // Unselected waveforms are dimmed to 35% but still drawn, so the layout of the lanes never
        // changes.
        wave.setAlpha(selected ? 1f : .35f);
        wave.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        lane.addView(wave, waveParams);
        LinearLayout.LayoutParams laneParams = new LinearLayout.LayoutParams(
                -1, dp(large ? 104 : microphone ? 60 : 68));
        if (parent.getChildCount() > 0) laneParams.topMargin = dp(10);
        parent.addView(lane, laneParams);
    }

    /**
     * Rebuilds the restart, transport and finish buttons. Restart discards the take, and finish
     * keeps it and opens the result.
     */
    private void renderDock(boolean analyzing) {
        dock.removeAllViews();
        boolean taking = taking();
        // waiting covers both a preparation that is still running and an engine that is still
        // getting ready.
        boolean waiting = preparing != null || (engine != null
                && engine.preparing());
        boolean active = engine != null && (engine.running() || engine.ended());
        boolean paused = engine != null && engine.paused();
        dockButton("重来", "arrow.counterclockwise", "stems.restart", false,
                taking && !finishing, () -> endTake(true, false));
        // The transport label follows the state: cancel while waiting, continue when paused, pause
        // while running, and start when idle or ended.
        String transportTitle = waiting ? "取消预备"
                : active ? (paused ? "继续" : engine.ended() ? "开始" : "暂停")
                : "开始";
        // The transport stays enabled while waiting so the user can cancel, during a take that has
        // not ended, or when idle with a ready source and nothing being analysed.
        View transport = dockButton(transportTitle, waiting ? "xmark"
                        : active && !paused && !engine.ended() ? "pause.fill" : "play.fill",
                "stems.transport", true, !finishing && !resultOpen
                        && !exporting && !permissionPending && (waiting
                        || (taking && !engine.ended())
                        || (!taking && !analyzing && sourceReady())),
                this::transport);
        // When idle but blocked by a running job, the description explains the reason to screen
        // reader users.
        if (analyzing && !taking) transport.setContentDescription(
                L10n.t("开始") + " · " + L10n.t("分轨或分析完成后再开始"));
        dockButton(finishing ? "保存中" : "完成", "checkmark",
                "stems.finish", false, active && !finishing,
                () -> endTake(false, true));
    }

    private View dockButton(String title, String symbol, String tag,
                            boolean prominent, boolean enabled, Runnable action) {
        LinearLayout button = ParityUi.row(page);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(44));
        int content = prominent ? Color.WHITE : IosUi.label();
        if (prominent) button.setBackground(IosUi.shape(page, tint(), 14));
        button.addView(symbol(symbol, content), new LinearLayout.LayoutParams(
                dp(17), dp(17)));
        TextView label = label(L10n.t(title), 15, content, 500);
        label.setMaxLines(large ? 2 : 1);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                -2, -2);
        labelParams.leftMargin = dp(7);
        button.addView(label, labelParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, -2, 1);
        params.leftMargin = dock.getChildCount() == 0 ? 0 : dp(10);
        dock.addView(button, params);
        button.setTag(tag);
        ParityUi.action(button, L10n.t(title), action);
        button.setEnabled(enabled);
        // The prominent button keeps full opacity when the engine has ended even though it is
        // disabled; other disabled buttons are dimmed.
        button.setAlpha(enabled || (prominent && engine != null && engine.ended())
                ? 1f : prominent ? .55f : .48f);
        return button;
    }

    /**
     * The overlay is removed and rebuilt on each change of the render signature. A spinner shows
     * while preparing or loading resources; otherwise the count-in beat shows while it is
     * non-zero.
     */
    private void renderOverlay() {
        if (overlay != null) {
            host.removeView(overlay);
            overlay = null;
        }
        boolean waiting = preparing != null || (engine != null
                && engine.preparingResources());
        int beat = engine == null ? 0 : engine.countInBeat();
        // With nothing to wait for and no count-in beat, the overlay stays removed.
        if (!waiting && beat == 0) return;
        LinearLayout value = ParityUi.column(page);
        value.setGravity(Gravity.CENTER);
        value.setBackground(IosUi.shape(page, 0xC0000000, 28));
        if (waiting) {
            ProgressBar progress = new ProgressBar(page);
            progress.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
            value.addView(progress, new LinearLayout.LayoutParams(dp(32), dp(32)));
            TextView preparingText = label(L10n.t("正在准备…"), 17, Color.WHITE,
                    600);
            preparingText.setGravity(Gravity.CENTER);
            add(value, preparingText, 16);
        } else {
            TextView badge = label(L10n.t("预备拍"), 17, Color.WHITE,
                    600);
            badge.setGravity(Gravity.CENTER);
            add(value, badge, 0);
            TextView count = label(String.valueOf(beat), 88, Color.WHITE,
                    700);
            count.setGravity(Gravity.CENTER);
            add(value, count, 4);
            TextView meter = label(beat + " / " + song.meter().numerator(), 20,
                    Color.WHITE, 400);
            meter.setGravity(Gravity.CENTER);
            add(value, meter, 4);
            if (!knowsTempo() || !knowsMeter()) {
                TextView hint = label(L10n.t("先分析可获得准确的预备拍"),
                        12, Color.WHITE, 400);
                hint.setGravity(Gravity.CENTER);
                hint.setPadding(dp(10), 0, dp(10), 0);
                add(value, hint, 10);
            }
        }
        value.setTag(waiting ? "stems.preparing" : "stems.countIn");
        value.setContentDescription(L10n.t(waiting ? "正在准备…" : "预备拍")
                + (waiting ? "" : " " + beat));
        value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The box is 190×130dp while waiting and 210×210dp for the count-in, growing to 240dp tall
        // when the extra hint is shown.
        host.addView(value, new FrameLayout.LayoutParams(dp(waiting ? 190 : 210),
                dp(waiting ? 130 : (!knowsTempo() || !knowsMeter()) ? 240 : 210),
                Gravity.CENTER));
        overlay = value;
    }

    /**
     * While an engine is recording, the capture slots are copied into the peaks as floats, and any
     * positive value sets microphoneHasLevel. The playhead and clock then come from the scrub
     * position or the current frame.
     */
    private void updateTimeline() {
        if (engine != null && preferences.records()) {
            boolean hadLevel = microphoneHasLevel;
            for (int index = 0; index < microphonePeaks.length; index++) {
                // Each slot holds the raw bits of a float, which intBitsToFloat turns back into a
                // value.
                microphonePeaks[index] = Float.intBitsToFloat(
                        microphoneCapture.get(index));
                microphoneHasLevel |= microphonePeaks[index] > 0f;
            }
            // Rebuild the lanes once the first microphone level arrives.
            if (!hadLevel && microphoneHasLevel) {
                render();
                return;
            }
        }
        if (microphoneWave != null) microphoneWave.invalidate();
        // During a drag the scrub position is shown instead of the engine's position.
        long shown = timeline.scrub >= 0 ? timeline.scrub : frame();
        String current = clock(shown);
        String text = current + " / " + clock(durationFrames);
        // The text and the accessibility description change only when the whole-second clock
        // changes, not on every 45 ms tick.
        if (!text.equals(previousClock)) {
            previousClock = text;
            position.setText(text);
            timeline.setContentDescription(L10n.t("播放进度") + " · " + current);
        }
        timeline.invalidate();
    }

    /**
     * Whole seconds are truncated: 7,938,000 frames is 180 s, so "3:00", and 2,866,500 frames is
     * 65 s, so "1:05".
     */
    private static String clock(long frames) {
        long seconds = frames / 44_100;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60,
                seconds % 60);
    }

    private int labelWidth() {
        return large ? 120 : 92;
    }

    private View symbol(String name, int color) {
        View symbol = new IosUi.Sym(page, name, color);
        symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return symbol;
    }

    private GradientDrawable outline(int fill, int stroke,
                                     float radius, float width) {
        GradientDrawable drawable = IosUi.shape(page, fill, radius);
        drawable.setStroke(Math.max(1, dp(width)), stroke);
        return drawable;
    }

    private static int blend(int color, float alpha) {
        return HomeScreen.alpha(color, alpha);
    }

    /**
     * Draws a bar waveform. Stem and source peaks are spread over the view by time, while
     * microphone peaks are spread evenly over the slots.
     */
    private final class Wave extends View {
        private final float[] peaks;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float displayGain;

        Wave(float[] peaks, int color) {
            super(page);
            this.peaks = peaks;
            // The microphone buffer is left out of gain scaling. For stems, a loudest peak of .25
            // gives a gain of 4, while a loudest peak of .05 would give 20 and is capped at 8.
            float loudest = .0001f;
            if (peaks != null && peaks != microphonePeaks) {
                for (float peak : peaks) loudest = Math.max(loudest, peak);
            }
            // Stem peaks are scaled up to the loudest one, at most eightfold.
            displayGain = Math.min(8f, 1f / loudest);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float center = getHeight() / 2f;
            // With no peaks, a 1dp center line is drawn at 18% of the paint's alpha, and the alpha
            // is restored for later draws.
            if (peaks == null || peaks.length == 0) {
                int alpha = paint.getAlpha();
                paint.setAlpha(Math.round(alpha * .18f));
                canvas.drawRect(0, center - dp(1) / 2f, getWidth(),
                        center + dp(1) / 2f, paint);
                paint.setAlpha(alpha);
                return;
            }
            boolean microphone = peaks == microphonePeaks;
            float density = getResources().getDisplayMetrics().density;
            // Stems get one bar per dp and the microphone one bar per 2dp: a 300px view at density
            // 3 gives 100 stem bars or 50 microphone bars.
            int bars = Math.max(1, (int) (getWidth()
                    / ((microphone ? 2f : 1f) * density)));
            float width = (float) getWidth() / bars;
            double durationSeconds = durationFrames / 44_100d;
            double barSeconds = durationSeconds / bars;
            // Buckets start at 128 frames and double while they fit in one bar.
            double resolution = 0.0029024943310657597d;
            // With 180 s and 100 bars, barSeconds is 1.8; doubling stops at about 0.743 s because
            // at that point 180 / 0.743 ≈ 242 is not above 256. Bar edges are then snapped outward
            // to this grid, so the buckets stay stable as the width changes.
            while (resolution * 2d <= barSeconds && durationSeconds / resolution > 256d) {
                resolution *= 2d;
            }
            // Each bar takes the maximum peak in its index range, so short transients are not lost
            // when many samples share a bar.
            for (int index = 0; index < bars; index++) {
                int start, end;
                if (microphone) {
                    // For the microphone, 512 slots over 50 bars gives bar 0 slots 0–9 and bar 1
                    // slots 10–19; each bar covers at least one slot.
                    start = peaks.length * index / bars;
                    end = Math.max(start + 1,
                            peaks.length * (index + 1) / bars);
                } else {
                    double time = Math.floor((index * barSeconds) / resolution)
                            * resolution;
                    double nextTime = Math.ceil(((index + 1) * barSeconds)
                            / resolution) * resolution;
                    // The snapped times map to indices in proportion to the duration; start is
                    // kept below peaks.length and end at least one past start.
                    start = Math.min(peaks.length - 1,
                            (int) (peaks.length * time / durationSeconds));
                    end = Math.max(start + 1, (int) Math.ceil(
                            peaks.length * nextTime / durationSeconds));
                }
                float peak = 0f;
                for (int index2 = start;
                     index2 < Math.min(peaks.length, end); index2++) {
                    peak = Math.max(peak, peaks[index2]);
                }
                // Silent microphone bars are skipped so the lane fills in only where something was
                // captured; stem peaks are scaled and capped at 1.
                if (microphone && peak <= 0f) continue;
                if (!microphone) peak = Math.min(1f, peak * displayGain);
                // A power curve compresses the range: a stem peak of .25 becomes .25^0.65 ≈ .406,
                // which at a center of 50px is about 17.9px tall. Every bar is at least .75dp.
                float height = Math.max(.75f * density,
                        (float) Math.pow(peak, microphone ? .6 : .65) * center
                        * (microphone ? .9f : .88f));
                canvas.drawRect(index * width, center - height,
                        (index + 1) * width, center + height, paint);
            }
        }
    }

    /**
     * A transparent layer over the lanes that draws the playhead, turns horizontal drags and taps
     * into seeks, and reports itself to accessibility services as a seek bar in seconds.
     */
    private final class Timeline extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX, downY;
        private boolean horizontal;
        /**
         * -1 means no drag is in progress. While a drag is active the value is only shown, and the
         * seek is committed on ACTION_UP.
         */
        private long scrub = -1;

        Timeline() {
            super(page);
            setTag("stems.timeline");
            setFocusable(true);
            setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            paint.setColor(tint());
        }

        private float left() {
            return dp(labelWidth());
        }

        private float width() {
            return Math.max(1, getWidth() - left() - dp(8));
        }

        /**
         * Maps x to a fraction of the waveform width, clamped to 0–1: with left at 92, a width of
         * 200 and x = 142, the fraction is .25, which is 1,984,500 of 7,938,000 frames.
         */
        private long at(float x) {
            return Math.round(Math.min(1, Math.max(0,
                    (x - left()) / width())) * durationFrames);
        }

        /**
         * Uses the same conditions under which seek() would ignore the request, so gestures that
         * could do nothing are not consumed.
         */
        private boolean adjustable() {
            return !finishing && preparing == null && (engine == null
                    || (!engine.ended() && !engine.preparing()));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long shown = scrub >= 0 ? scrub : frame();
            // The playhead stops at the right edge, even if the shown frame is past
            // durationFrames.
            float x = left() + width() * Math.min(1,
                    (float) shown / durationFrames);
            canvas.drawRect(x - dp(1) / 2f, 0, x + dp(1) / 2f,
                    getHeight(), paint);
            canvas.drawCircle(x, dp(2), dp(2.5f), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!adjustable()) return false;
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                // A touch outside the waveform area is refused, so the lane header beneath
                // receives it.
                case MotionEvent.ACTION_DOWN:
                    if (x < left() || x > left() + width()) return false;
                    downX = x;
                    downY = y;
                    horizontal = false;
                    return true;
                // A drag becomes horizontal only after moving more than the touch slop, and more
                // across than up or down. After that the outer scroll is told not to intercept,
                // and each move updates the shown position.
                case MotionEvent.ACTION_MOVE:
                    int slop = ViewConfiguration.get(page).getScaledTouchSlop();
                    if (horizontal || Math.abs(x - downX) > slop
                            && Math.abs(x - downX) > Math.abs(y - downY)) {
                        horizontal = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        scrub = at(x);
                        updateTimeline();
                    }
                    return true;
                // A horizontal drag or a near-stationary tap seeks to the release point; a
                // vertical swipe lifts without seeking, so scrolling the page never moves the
                // playhead.
                case MotionEvent.ACTION_UP:
                    if (horizontal || Math.abs(y - downY)
                            < ViewConfiguration.get(page).getScaledTouchSlop()) {
                        scrub = -1;
                        seek(at(x));
                        performClick();
                    }
                    horizontal = false;
                    return true;
                // A cancelled gesture drops the scrub preview and shows the real position again.
                case MotionEvent.ACTION_CANCEL:
                    scrub = -1;
                    horizontal = false;
                    updateTimeline();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Returns true so the tap counts as handled after super runs any click listener and
         * accessibility event.
         */
        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * The range runs from 0 to the duration in seconds, with the current frame as the value;
         * the seek actions are offered only when a seek would take effect.
         */
        @Override
        public void onInitializeAccessibilityNodeInfo(
                AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(SeekBar.class.getName());
            info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0,
                    durationFrames / 44_100f, frame() / 44_100f));
            if (adjustable()) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction
                        .ACTION_SCROLL_FORWARD);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction
                        .ACTION_SCROLL_BACKWARD);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction
                        .ACTION_SET_PROGRESS);
            }
        }

        @Override
        public boolean performAccessibilityAction(int action,
                                                  Bundle arguments) {
            if (adjustable()) {
                if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                    // Scrolling forward or backward moves 5 s, which is 220,500 frames, and seek()
                    // clamps the result.
                    seek(frame() + (action
                            == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                            ? 5 : -5) * 44_100L);
                    return true;
                }
                if (action == AccessibilityNodeInfo.AccessibilityAction
                        .ACTION_SET_PROGRESS.getId() && arguments != null) {
                    // The progress argument is in seconds: 12.5 becomes round(12.5 × 44100) =
                    // 551,250 frames.
                    seek(Math.round(arguments.getFloat(
                            AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)
                            * 44_100));
                    return true;
                }
            }
            return super.performAccessibilityAction(action, arguments);
        }
    }
}
