/*
 * Hosts a score editor around a notation JSON document loaded from ScoreFiles, and shows it either
 * on a web page surface or on an image-only surface. onCreate picks the document in this order:
 * the requested id, then the first readable recent project score in production, then the first
 * listed notation. A main-thread Handler runs a 50 ms playback tick between onResume and onPause,
 * and that tick pushes positions into the page through js calls. In production stores a
 * ProjectDrawer lists score projects, and switching is refused while scoreSwitchLocked holds.
 * Closing flushes lyrics, asks the page to close, and falls back to finish after EDITOR_ACK_MS.
 */
package com.garretro.takeandjam;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class ScoreStudioActivity extends PageActivity {
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * How long requestClose waits for the page to finish the activity itself before its own
     * fallback finish runs.
     */
    private static final long EDITOR_ACK_MS = 3_000L;
    private static final int AI_ALBUM = 921;
    private static final int AI_CAMERA = 922;
    private static boolean offeredLocalSounds;
    /**
     * Every delayed task (tick, showWaiting-style work, the close fallback) is posted here on the
     * main looper, and onDestroy removes all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so submitted tasks run one at a time in submission order; onDestroy shuts
     * it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Callbacks keyed by an integer id; both this map and replyFailures are cleared in onDestroy.
     */
    private final HashMap<Integer, Consumer<Object>> replies = new HashMap<>();
    private final HashMap<Integer, Runnable> replyFailures = new HashMap<>();
    private final ArrayDeque<LyricCommand> lyricCommands = new ArrayDeque<>();
    private ScoreFiles scores;
    private ProjectDrawer drawer;
    private ScoreAiJobs aiJobs;
    private View displayButton, arrangeButton;
    private LinearLayout infoMenuRow;
    private View waitHud;
    private Dialog aiExportSheet, aiConsent;
    /**
     * The open score, or null when none is open; volatile because it is read off the main thread.
     */
    private volatile JSONObject document;
    private WebView web;
    private FrameLayout surface, menuButton;
    private LinearLayout transport;
    private FrameLayout scrubberBand;
    private SeekBar scrubber;
    private View addButton;
    private TextView play;
    private LinearLayout lyricDock;
    private EditText lyrics;
    private CircleAudio audio;
    private CircleAudio.Take playing;
    private long offsetMillis;
    private boolean scrubbing;
    private boolean closing;
    private boolean staff;
    private LyricCommand pendingLyricHide;
    private boolean lyricWriting;
    private boolean sendingLyrics;
    private boolean lyricEnglish;
    private boolean immersive;
    private boolean visible;
    /**
     * Score ids in play order; entries built by the drawer use "project:" plus the project id for
     * projects without a score id.
     */
    private final ArrayList<String> queue = new ArrayList<>();
    private boolean queueEditing;
    private boolean autoplay;
    private volatile ProjectLibrary.Input recognitionInput;
    private boolean recognitionPending, recognitionFailed;
    private long recognitionRequest;
    private FrameLayout workspaceHost;
    private LinearLayout workspaceContent;
    private View recognitionAbandonButton;
    private View localRecognizeButton, aiRecognizeButton;
    private View aiArrangeButton;
    private View styleToast;
    private volatile boolean newRecognition;
    private volatile byte[] importing;
    private Uri cameraUri;
    private String sourceSongId;
    private String sourceImage;
    private boolean importWhenReady;
    private ScoreAiClient.Cancel localPrepare;
    private ScoreAiClient.Cancel aiAuthorization;
    private Runnable cancelAiExport;
    Runnable displayRefresh;
    private int nextReply, bridgeGeneration, aiRevision;
    private String aiRevisionScore = "";
    private final Set<Runnable> aiPlaybackObservers = new LinkedHashSet<>();
    private final Set<Runnable> aiDocumentObservers = new LinkedHashSet<>();
    private final Runnable aiObserver = this::refreshAi;
    private ScoreAiPlayback aiAudio;
    private ProgressBar aiBar;
    private TextView aiCaption, aiTime;
    private LinearLayout aiJobHost, aiProgress;
    private boolean aiTaskShown;
    private Consumer<byte[]> aiImageReply;
    private boolean selectFirstWhenReady;
    private boolean comparingOriginal;
    private Bitmap imageOnlyBitmap;
    private String currentProject;
    private ScoreImageReview imageReview;
    private Runnable navigationAction;
    private EditorWrites editorWrites;
    private boolean editing, busy, arranging, ready, degrees;

    /** Polls playback every 50 ms while visible and mirrors the position into the score page. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning here without reposting ends the polling chain; onResume starts a new one.
            if (!visible) return;
            if (playing != null) {
                boolean running = audio.running();
                // While running, the position is offset plus the replay position; once stopped it
                // pins to the take's end, e.g. length 2.5 s and offset 1000 give 2500 + 1000 =
                // 3500 ms.
                long position = running ? offsetMillis + audio.replayPositionMillis()
                        : Math.round(playing.length() * 1000.0) + offsetMillis;
                // The millisecond position is scaled by tempo/5000.0, e.g. 3500 ms at tempo 120
                // gives 84.0.
                js("window.scorePlayback&&window.scorePlayback(" + position * playing.tempo() / 5000.0 + "," + running + ",null)");
                play.setText(running ? "\u2161" : "\u25b6");
                // When playback has ended, playing is cleared so later ticks skip this block, and
                // the queue only advances when the audio reported no error.
                if (!running) {
                    playing = null;
                    play.setContentDescription(L10n.t("试听"));
                    if (audio.error.isEmpty()) playNextInQueue();
                }
                syncScrubber();
            }
            if (aiSelected() && aiAudio != null && aiAudio.playing()) syncAiTransport();
            // The tick reposts itself, so exactly one chain must run: onPause removes it before
            // onResume posts it again.
            handler.postDelayed(this, 50L);
        }
    };

    /** Shows the waiting overlay once, while work is pending and the surface exists. */
    private final Runnable showWaiting = () -> {
        // Waiting covers an import, busy, pending recognition, arranging, or a loaded document
        // whose page is not yet ready; an existing waitHud or a missing surface ends it, so
        // repeated posts never stack overlays.
        if (!(importing != null || busy || recognitionPending || arranging || !ready && document != null)
                || surface == null || waitHud != null) return;
        LinearLayout hud = ParityUi.column(this);
        hud.setGravity(Gravity.CENTER);
        hud.setPadding(dp(28.0F), dp(20.0F), dp(28.0F), dp(20.0F));
        hud.setBackground(IosUi.shape(this, IosUi.dark() ? -14079702 : -855053, 16.0F));
        hud.setElevation(dp(8.0F));
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(IosUi.accent()));
        hud.addView(spinner, new LinearLayout.LayoutParams(dp(34.0F), dp(34.0F)));
        TextView label = IosUi.weighted(this, L10n.t("正在处理，请稍候…"), 15.0F, IosUi.label(), 500);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.topMargin = dp(10.0F);
        hud.addView(label, labelParams);
        TextView abandon = control(L10n.t("放弃本机识别"), this::abandonLocalRecognition);
        abandon.setTextSize(15.0F);
        abandon.setPadding(dp(14.0F), dp(8.0F), dp(14.0F), dp(8.0F));
        abandon.setTag("score.recognition.abandon");
        // The abandon control only appears during an import and is disabled once recognition has
        // failed.
        abandon.setVisibility(importing != null ? View.VISIBLE : View.GONE);
        abandon.setEnabled(!recognitionFailed);
        LinearLayout.LayoutParams abandonParams = new LinearLayout.LayoutParams(-2, -2);
        abandonParams.topMargin = dp(10.0F);
        hud.addView(abandon, abandonParams);
        // Kept so its state can be changed after the overlay is built.
        recognitionAbandonButton = abandon;
        hud.setTag("score.waiting");
        hud.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        waitHud = hud;
        surface.addView(hud, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    };

    /**
     * Dialogs are skipped once the activity is finishing or destroyed, because showing one then
     * would attach to a dead window.
     */
    @Override void message(String value) { if (!isFinishing() && !isDestroyed()) ScoreDialogs.notice(this, L10n.t(value)); }

    @Override public void onCreate(Bundle state0) {
        super.onCreate(state0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Restores the camera target so a capture started before recreation can still be read.
        if (state0 != null && state0.getString("cameraUri") != null) cameraUri = Uri.parse(state0.getString("cameraUri"));
        sourceSongId = getIntent().getStringExtra("sourceSong");
        try {
            // fixtureRootAllowed returns false, so this is always null and the app's own
            // ScoreFiles store is used.
            File fixtureRoot = fixtureScoreRoot(getIntent().getStringExtra("scoreRoot"));
            scores = fixtureRoot == null ? new ScoreFiles(this) : new ScoreFiles(fixtureRoot);
            // A saved-state id takes precedence over the intent extra, so recreation reopens the
            // score that was showing.
            String requested = state0 == null ? getIntent().getStringExtra("score") : state0.getString("score");
            // With a source song or a page restore and no explicit id, nothing is loaded here; in
            // production, unreadable recent projects are logged and skipped until one loads.
            if (requested != null) document = scores.load(requested);
            else if (sourceSongId != null || getIntent().getBooleanExtra("restoringPage", false)) { }
            else if (scores.production()) {
                ProjectStore store = MusicStore.get(this).requireProjects();
                if (store != null) for (ProjectLibrary.Project project : store.projectsForContent(ProjectLibrary.Content.SCORE, "recent", "")) try {
                    document = scoreForProject(project);
                    if (document != null) break;
                } catch (Exception skipped) { Log.w("TAJScore", "Skipped unreadable score", skipped); }
            } else { ArrayList<JSONObject> existing = scores.listNotation(); if (!existing.isEmpty()) document = existing.get(0); }
            if (document != null) {
                // Image-only documents not opened from a source song are bound to their source
                // here.
                if (document.optBoolean("imageOnly") && sourceSongId == null) bindImageOnlySource(document);
                // touchScore stamps and commits the opened time and sets currentProject before the
                // id is queued.
                touchScore(document);
            }
            // Non-production stores queue every saved notation; production queues only the open score.
            if (!scores.production()) for (JSONObject saved : scores.listNotation()) queue.add(saved.getString("id"));
            else if (document != null) queue.add(document.getString("id"));
        } catch (Exception e) {
            // A failure while restoring a page finishes quietly; otherwise the error is shown and
            // creation continues with whatever loaded.
            if (getIntent().getBooleanExtra("restoringPage", false)) { finish(); return; }
            message(e.getMessage());
        }
        ScoreEnginePack.get(this);
        aiJobs = ScoreAiJobs.get(this);
        // Registered here and removed in onDestroy, so job updates stop reaching a destroyed
        // activity.
        aiJobs.observe(aiObserver);
        aiAudio = new ScoreAiPlayback(this, new ScoreAiPlayback.Observer() {
            @Override public void update() { syncAiTransport(); }
            @Override public void failure(String value) { message(value); }
        });
        initDrawer();
        audio = new CircleAudio(this, take -> {});
        // Pauses the background player so the two do not sound at once.
        if (PlaybackService.current != null) PlaybackService.current.pause();
        if (document != null && document.optBoolean("imageOnly")) {
            createImageOnlySurface();
            // Recognition and image import run only on a fresh start (state0 == null), so
            // recreation does not repeat them.
            if (state0 == null && getIntent().getBooleanExtra("recognizeOriginal", false)) recognizeImageOnly();
        } else createSurface();
        if (sourceSongId != null && document == null) prepareSourceImage();
        if (state0 == null && getIntent().getData() != null && getIntent().getBooleanExtra("importImage", false)) {
            Uri start = getIntent().getData();
            ResourcePackPrompt.require(this, ResourcePacks.Pack.SCORE_OCR, () -> reviewImage(start, false));
        }
        // From API 33 back goes through the dispatcher; older versions reach requestClose through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::requestClose);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        if (document != null) out.putString("score", document.optString("id"));
        if (cameraUri != null) out.putString("cameraUri", cameraUri.toString());
        super.onSaveInstanceState(out);
    }

    @Override protected void onResume() {
        super.onResume(); visible = true;
        // Posting tick here pairs with the removeCallbacks in onPause, so one polling chain runs
        // per resume.
        refreshAi(); handler.post(tick);
        if (web != null) {
            web.onResume();
            js("window.scoreStudioSetStyleTheme&&window.scoreStudioSetStyleTheme(" + JSONObject.quote(StyleThemes.id()) + ");");
            // Any playback inside the page is paused on resume.
            js("(window.scoreStudioBridge&&window.scoreStudioBridge.pause&&window.scoreStudioBridge.pause())");
        }
    }

    @Override protected void onPostResume() { super.onPostResume(); rememberScore(); }

    @Override protected void onPause() {
        if (drawer != null) drawer.close();
        visible = false;
        // Clearing autoplay keeps playback from resuming on its own after returning.
        autoplay = false;
        if (cancelAiExport != null) cancelAiExport.run();
        if (aiAuthorization != null) { aiAuthorization.stop(); aiAuthorization = null; }
        if (aiConsent != null) { aiConsent.dismiss(); aiConsent = null; }
        // The tick is removed before stop so no tick can rebuild playing state mid-teardown.
        handler.removeCallbacks(tick); stop();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (aiJobs != null) aiJobs.remove(aiObserver);
        if (aiAuthorization != null) aiAuthorization.stop();
        if (aiExportSheet != null) aiExportSheet.dismiss();
        if (aiConsent != null) aiConsent.dismiss();
        if (aiAudio != null) aiAudio.close();
        // Removes every pending runnable, including tick and the close fallback, so none run after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (imageReview != null) imageReview.dismiss();
        imageOnlyBitmap = null;
        if (audio != null) audio.close();
        // Pending replies and lyric commands are dropped because no page remains to answer them.
        io.shutdown(); replies.clear(); replyFailures.clear(); lyricCommands.clear();
        destroyWeb();
        super.onDestroy();
    }

    @Override public void onBackPressed() { requestClose(); }

    private void requestClose() {
        // An open drawer consumes the back action by closing.
        if (drawer != null && drawer.close()) return;
        if (busy || recognitionPending) { message("正在识别，请等待完成后返回。"); return; }
        // Without a ready page there is nothing to flush, so finishing is immediate.
        if (!ready) { finish(); return; }
        closing = true;
        // Lyrics are flushed before the page is asked to close, so unsent text goes first.
        flushLyrics(() -> js("window.scoreStudioClose&&window.scoreStudioClose()"));
        // The fallback finishes only if closing is still set and the activity has not already
        // finished, so no double finish occurs.
        handler.postDelayed(() -> { if (closing && !isFinishing() && !isDestroyed()) finish(); },
                EDITOR_ACK_MS);
    }

    private File fixtureScoreRoot(String requested) throws IOException {
        if (requested == null || !fixtureRootAllowed()) return null;
        File root = getFilesDir().getCanonicalFile();
        // Canonical paths resolve ".." and links before the prefix check; the appended separator
        // rejects siblings such as a "files2" directory next to "files".
        File selected = new File(requested).getCanonicalFile();
        if (!selected.getPath().startsWith(root.getPath() + File.separator))
            throw new IOException("测试乐谱目录超出应用私有存储");
        return selected;
    }

    /** Fixture score roots are never accepted in this build. */
    private static boolean fixtureRootAllowed() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.ROOT);
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.ROOT);
        return false;
    }

    // ---------------- score library ----------------

    private void initDrawer() {
        // The drawer exists only for production stores; elsewhere it stays null and toggleDrawer
        // shows the compatibility path instead.
        if (scores == null || !scores.production()) return;
        drawer = new ProjectDrawer(this, MusicStore.get(this).projectStore(), ProjectLibrary.Content.SCORE,
            new ProjectDrawer.Workspace() {
                @Override public String currentProject() { return currentProject; }
                @Override public boolean includes(ProjectLibrary.Project project) {
                    // Projects with either a score id or an original image are listed.
                    return project.scoreID() != null || project.original() != null;
                }
                @Override public boolean openProject(ProjectLibrary.Project project, List<ProjectLibrary.Project> projects) {
                    return openDrawerScore(project, projects);
                }
                @Override public boolean canDelete(ProjectLibrary.Project project) {
                    // The open project may only be deleted while no work locks score switching.
                    return !project.id().equals(currentProject) || !scoreSwitchLocked();
                }
                @Override public void deleted(ProjectLibrary.Project project) {
                    if (!project.id().equals(currentProject)) return;
                    // Deleting the open project clears playback, document, queue and source
                    // binding, then resets the editor and stores the empty page.
                    stop(); document = null; currentProject = null; queue.clear(); clearSourceBinding();
                    if (drawer != null) drawer.close(); resetEditor(); rememberScore();
                }
                @Override public Runnable duplicate(ProjectLibrary.Project project) {
                    // Projects without a score id offer no duplicate action.
                    if (project.scoreID() == null) return null;
                    return () -> {
                        try { scores.duplicate(scores.load(project.scoreID())); }
                        catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
                    };
                }
            }, 60, 120, "导入歌谱", this::importChoices);
    }

    private JSONObject scoreForProject(ProjectLibrary.Project project) throws Exception {
        // A score id wins; otherwise the score is opened from the project's original.
        if (project.scoreID() != null) return scores.load(project.scoreID());
        return scores.openProjectOriginal(project);
    }

    private void touchScore(JSONObject value) throws Exception {
        // Setting "opened" and committing keeps the recent ordering current.
        value.put("opened", System.currentTimeMillis());
        scores.commit(value);
        ProjectLibrary.Input input = ScoreFiles.viewInput(value);
        // currentProject stays null when the score has no view input.
        currentProject = input == null ? null : input.projectID();
    }

    private void rememberScore() {
        // Only production stores remember the page, and only once the web page is ready or none
        // exists, so a half-loaded score is never recorded.
        if (scores != null && scores.production() && (web == null || ready))
            rememberPage("score", document == null ? null : document.optString("id"));
    }

    private boolean scoreSwitchLocked() {
        // A web page that exists but is not ready also locks switching.
        return busy || recognitionPending || arranging || playing != null
                || (web != null && !ready);
    }

    private boolean openDrawerScore(ProjectLibrary.Project project, List<ProjectLibrary.Project> projects) {
        // Reopening the current project is always allowed; only switching away checks the lock.
        if (!project.id().equals(currentProject) && scoreSwitchLocked()) {
            message("正在处理当前乐谱，完成后再切换。");
            return false;
        }
        Runnable open = () -> {
        try {
            JSONObject value = scoreForProject(project);
            if (value == null) throw new IOException("乐谱已移除");
            queue.clear();
            for (ProjectLibrary.Project item : projects) {
                // The chosen project takes the loaded document's id; the others use their score id
                // or a "project:" entry.
                queue.add(item.id().equals(project.id()) ? value.optString("id")
                        : item.scoreID() == null ? "project:" + item.id() : item.scoreID());
            }
            if (drawer != null) drawer.close();
            // Selecting the open project only updates its place in the rebuilt queue.
            if (!project.id().equals(currentProject)) openScore(value); else refreshQueuePosition();
        } catch (Exception error) { message(error.getMessage()); }
        };
        // With a live page, switching waits for navigateAfterSave and returns false, so the drawer
        // does not treat the switch as done yet.
        if (project.id().equals(currentProject) || web == null) open.run();
        else { navigateAfterSave(open); return false; }
        return true;
    }

    private void toggleDrawer() {
        if (drawer == null) { libraryCompatibility(); return; }
        drawer.toggle(workspaceHost, workspaceContent);
        refreshNotationControls();
    }

    private void mountWorkspace(LinearLayout content) {
        if (drawer != null) drawer.close();
        workspaceContent = content;
        workspaceHost = new FrameLayout(this);
        workspaceHost.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // The host replaces the whole content view; drawer toggling later wraps workspaceHost and
        // workspaceContent.
        setContentView(workspaceHost);
        content.requestApplyInsets();
    }

    /**
     * True when an image-only document is shown without an editor page.
     */
    private boolean showingOriginalImage() { return document != null && document.optBoolean("imageOnly") && web == null; }

    private static final class LyricCommand {
        /**
         * after is not final, so the follow-up to a queued lyric command can be changed after it
         * is queued.
         */
        final JSONObject payload; final String buffer; final boolean hide; Runnable after;
        LyricCommand(JSONObject payload, String buffer, boolean hide, Runnable after) {
            this.payload = payload; this.buffer = buffer; this.hide = hide; this.after = after;
        }
    }

    private static final class EditorWrites {
        String pendingPerformance; long savedRecognitionRequest;
        /**
         * Fields marked volatile because they are read from more than one thread.
         */
        volatile boolean active = true; volatile JSONObject latest;
        EditorWrites(JSONObject latest) { this.latest = latest; }
    }
}
