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
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScoreStudioActivity extends PageActivity {
    /**
     * How long requestClose waits for the page to finish the activity itself before its own
     * fallback finish runs.
     */
    private static final long EDITOR_ACK_MS = 3_000L;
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

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Restores the camera target so a capture started before recreation can still be read.
        if (savedInstanceState != null && savedInstanceState.getString("cameraUri") != null) cameraUri = Uri.parse(savedInstanceState.getString("cameraUri"));
        sourceSongId = getIntent().getStringExtra("sourceSong");
        try {
            // fixtureRootAllowed returns false, so this is always null and the app's own
            // ScoreFiles store is used.
            File fixtureRoot = fixtureScoreRoot(getIntent().getStringExtra("scoreRoot"));
            scores = fixtureRoot == null ? new ScoreFiles(this) : new ScoreFiles(fixtureRoot);
            // A saved-state id takes precedence over the intent extra, so recreation reopens the
            // score that was showing.
            String requested = savedInstanceState == null ? getIntent().getStringExtra("score") : savedInstanceState.getString("score");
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
            // Recognition and image import run only on a fresh start (savedInstanceState == null), so
            // recreation does not repeat them.
            if (savedInstanceState == null && getIntent().getBooleanExtra("recognizeOriginal", false)) recognizeImageOnly();
        } else createSurface();
        if (sourceSongId != null && document == null) prepareSourceImage();
        if (savedInstanceState == null && getIntent().getData() != null && getIntent().getBooleanExtra("importImage", false)) {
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

    /*
     * Shows a score page that can hold only the original photo of a score, and switches it to
     * recognition and an editor WebView. createImageOnlySurface builds the image view with a local
     * recognition chip, plus an AI chip in production. After a resource-pack check, recognizeImageOnly
     * queues the image through beginRecognition and rebuilds the surface. Editor teardown runs through
     * destroyWeb and retireEditor, which advance bridgeGeneration and deactivate the shared
     * EditorWrites. menuOrCancel makes the menu action first cancel pending recognition or busy work.
     */

    private void createImageOnlySurface() {
        try {
            // Yields null when no original image is stored, which leads to the error text below.
            byte[] original = scores.image(document, "original.jpg");
            // When restoring a page, an unreadable image closes the page instead of showing an error.
            if (getIntent().getBooleanExtra("restoringPage", false)) {
                ScoreImageReview.validateReadable(original);
            }
            imageOnlyBitmap = original == null ? null : ScoreImageReview.decode(original);
        } catch (Exception | OutOfMemoryError error) {
            imageOnlyBitmap = null;
            if (getIntent().getBooleanExtra("restoringPage", false)) {
                finish();
                return;
            }
        }
        LinearLayout root = ParityUi.column(this);
        ParityUi.insets(root, true, 14);
        root.setBackgroundColor(ParityUi.paper());
        root.addView(workspaceNavigation(false), new LinearLayout.LayoutParams(-1, dp(56)));
        // Chips from an earlier surface are dropped; only the AI recognition chip is recreated
        // here, and only in production, so the arrange chip stays null.
        aiRecognizeButton = aiArrangeButton = null;
        aiTime = null;
        aiProgress = null;
        aiCaption = null;
        aiBar = null;
        if (imageOnlyBitmap != null) {
            ScoreImageView image = new ScoreImageView(this);
            image.setImageBitmap(imageOnlyBitmap);
            image.setBackgroundColor(Color.WHITE);
            image.setTag("score.imageOnly.original");
            root.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            TextView error = IosUi.text(this, L10n.t("无法读取谱图"), 17, IosUi.secondary(), false);
            error.setGravity(Gravity.CENTER);
            root.addView(error, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        LinearLayout actions = ParityUi.row(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(dp(12), dp(8), dp(22), dp(12));
        localRecognizeButton = transportChip(actions, "\u8bc6\u522b\u7b80\u8c31",
                "text.viewfinder", true, "score.imageOnly.recognize", () -> {
            // The AI id is captured before the pack prompt. The callback recognizes only if the
            // activity is alive, the id is unchanged, the original image still shows and the chip
            // is enabled.
            String generation = aiId();
            ResourcePackPrompt.require(this, ResourcePacks.Pack.SCORE_OCR, () -> {
                if (!isDestroyed() && !isFinishing() && generation.equals(aiId())
                        && showingOriginalImage() && localRecognizeButton.isEnabled()) {
                    recognizeImageOnly();
                }
            });
        });
        if (scores.production()) {
            aiRecognizeButton = transportChip(actions, "AI\u8bc6\u522b",
                    "sparkles", false, "score.imageOnly.aiRecognize",
                    () -> ScoreAiDialogs.recognize(this));
        }
        // The host is assigned and filled in one step, then added above the action row.
        aiJobCard(aiJobHost = ParityUi.column(this));
        root.addView(aiJobHost, new LinearLayout.LayoutParams(-1, -2));
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        mountWorkspace(root);
        refreshAi();
    }

    private void recognizeImageOnly() {
        try {
            byte[] image = scores.image(document, "original.jpg");
            // A lost image becomes an exception whose text is shown by message below.
            if (image == null) throw new IOException("原谱图片已丢失");
            recognitionInput = ScoreFiles.viewInput(document);
            beginRecognition(image);
            // The bitmap is released before createSurface rebuilds the page for the recognition
            // that just began.
            imageOnlyBitmap = null;
            createSurface();
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    private void retireEditor() {
        // Each retirement gives the editor bridge a new generation and detaches the write holder,
        // marking it inactive.
        bridgeGeneration++;
        navigationAction = null;
        if (editorWrites != null) {
            editorWrites.active = false;
            editorWrites = null;
        }
    }

    private void destroyWeb() {
        retireEditor();
        if (web == null) {
            return;
        }
        WebView oldWeb = web;
        // The field is cleared before teardown; the interface is removed and the view detached
        // before destroy.
        web = null;
        oldWeb.removeJavascriptInterface("TajScore");
        oldWeb.stopLoading();
        if (oldWeb.getParent() instanceof ViewGroup) {
            ((ViewGroup) oldWeb.getParent()).removeView(oldWeb);
        }
        oldWeb.destroy();
    }

    private void bindImageOnlySource(JSONObject data) {
        sourceSongId = data.optString("sourceSongId");
        sourceImage = data.optString("sourceImage");
        // optString returns an empty string for a missing key, so empty values are stored as null.
        if (sourceSongId.isEmpty()) sourceSongId = null;
        if (sourceImage.isEmpty()) sourceImage = null;
    }

    private void beginRecognition(byte[] image) {
        recognitionRequest++;
        importing = image;
        recognitionPending = true;
    }

    private void clearSourceBinding() {
        sourceSongId = null;
        sourceImage = null;
        recognitionInput = null;
        newRecognition = false;
    }

    private void showImageOnly(JSONObject state) {
        try {
            openScore(state);
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    private void menuOrCancel() {
        // Pending local recognition wins first, then busy state, so the menu opens only when idle.
        if (importing != null) { abandonLocalRecognition(); return; }
        if (busy) {
            importing = null;
            busy = recognitionPending = false;
            clearSourceBinding();
            // An image-only document goes back to its image view; anything else resets the editor.
            if (document != null && document.optBoolean("imageOnly")) showImageOnly(document);
            else resetEditor();
            return;
        }
        menu();
    }

    /*
     * Builds the score studio screen: a WebView that loads the bundled studio page, with a native
     * transport bar, AI progress and job area, scrubber and lyric dock around it. The page talks back
     * through a JavaScript interface. Messages reach receive on the main thread only while their
     * bridge generation is still the current one, so a rebuilt surface ignores late messages from an
     * older WebView. Native controls steer the page by injecting script through js; for example, the
     * scrubber writes the page's playback-position input and the lyric dock sends lyric commands.
     * createSurface assigns the views that the later helpers and listeners read, so it must run first.
     */
    /**
 * Activity state is split between native views assigned in createSurface and the page inside web;
 * document is the score snapshot handed to each new EditorWrites.
 */
    /**
     * JavaScript-facing object registered as the page global TajScore; it forwards page messages
     * to the main thread.
     */
    private final class Bridge {
        private final int generation;

        Bridge(int generation) {
            this.generation = generation;
        }

        /**
         * Runs on a WebView background thread, not the UI thread. Null messages and ones over
         * 75,000,000 characters are dropped before posting. The activity and generation checks
         * happen when the posted task runs, so a surface rebuilt in the meantime still blocks the
         * message.
         */
        @JavascriptInterface public void postMessage(String message) {
            if (message == null || message.length() > 75_000_000) return;
            handler.post(() -> {
                if (!isDestroyed() && generation == bridgeGeneration) receive(message);
            });
        }
    }


    private void createSurface() {
        // Cancels any pending showWaiting run and forgets the wait HUD views, which belong to the
        // surface being replaced.
        handler.removeCallbacks(showWaiting);
        waitHud=recognitionAbandonButton=localRecognizeButton=null;
        LinearLayout root = ParityUi.column(this);
        ParityUi.insets(root, true, 14);
        // Paints the page colour over the whole root, then fills the bottom padding strip (the
        // inset reserve) only while the lyric dock is hidden, so the strip matches the transport
        // instead of showing the page colour.
        root.setBackground(new Drawable() {
            final Paint fill = new Paint();
            @Override public void draw(Canvas c) {
                // surface>>>24 reads the transport colour's alpha unsigned. With a white paper red
                // of 255, a transport red of 0 and alpha 128, the blended red is
                // (255*127+0*128)/255 = 127.
                int paper = ParityUi.paper(), surface = scoreTransportBackground(), alpha=surface>>>24;
                // Transport colour blended over the page colour by its alpha.
                int lowered = Color.rgb((Color.red(paper)*(255-alpha)+Color.red(surface)*alpha)/255,
                        (Color.green(paper)*(255-alpha)+Color.green(surface)*alpha)/255,
                        (Color.blue(paper)*(255-alpha)+Color.blue(surface)*alpha)/255);
                c.drawColor(paper);
                int reserve=root.getPaddingBottom();
                if (reserve>0&&lyricDock.getVisibility()!=View.VISIBLE) {
                    fill.setColor(ThemePalette.dark() ? lowered : 0xffececf2);
                    c.drawRect(0, (float)getBounds().bottom-reserve, getBounds().right, (float)getBounds().bottom, fill);}
            }
            // Reported opaque because draw always begins with drawColor over the full canvas;
            // alpha and colour filters are ignored.
            @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter f) {} @Override public int getOpacity() {return android.graphics.PixelFormat.OPAQUE;}
        });
        root.addView(workspaceNavigation(true), new LinearLayout.LayoutParams(-1, dp(56)));
        surface = new FrameLayout(this);
        root.addView(surface, new LinearLayout.LayoutParams(-1, 0, 1));
        web = new WebView(this);
        // Script and DOM storage are on for the studio page; file and content access, mixed
        // content, extra windows and gesture-free media playback are all turned off.
        WebSettings settings=web.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        web.setBackgroundColor(ParityUi.paper());web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        editorWrites = new EditorWrites(document);
        // Pre-increment gives this bridge the new generation value; the interface must be added
        // before loadUrl so the page sees TajScore on its first load.
        web.addJavascriptInterface(new Bridge(++bridgeGeneration), "TajScore");
        web.setWebViewClient(new Client(editorWrites)); web.setWebChromeClient(new WebChromeClient() {
            // Returning true consumes page console messages so they are not passed on to the
            // default logging.
            @Override public boolean onConsoleMessage(ConsoleMessage m) {return true;}
        });
        surface.addView(web,new FrameLayout.LayoutParams(-1,-1));
        transport=ParityUi.column(this);transport.setGravity(Gravity.CENTER);int transportColor=scoreTransportBackground();transport.setBackgroundColor(transportColor);
        // A max of 1000 lets AI playback progress be set in tenths of a percent.
        aiProgress=ParityUi.column(this);aiProgress.setPadding(dp(24),dp(6),dp(24),0);aiProgress.setVisibility(View.GONE);aiBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);aiBar.setMax(1000);aiBar.setTag("score.ai.progress");
        GradientDrawable trackBack=IosUi.shape(this,IosUi.dark()?0xff3a3a3c:0xffe5e5ea,2f);
        GradientDrawable trackFront=IosUi.shape(this,IosUi.accent(),2f);
        // The background and progress ids tell ProgressBar which layer to clip; without them the
        // accent fill would not track progress.
        LayerDrawable progress=new LayerDrawable(new Drawable[]{trackBack,new ClipDrawable(trackFront,Gravity.START,ClipDrawable.HORIZONTAL)});progress.setId(0,android.R.id.background);progress.setId(1,android.R.id.progress);aiBar.setProgressDrawable(progress);aiBar.setContentDescription(L10n.t("AI 播放进度"));aiProgress.addView(aiBar,new LinearLayout.LayoutParams(-1,dp(4)));
        LinearLayout caption=ParityUi.row(this);aiCaption=IosUi.text(this,L10n.t("AI 版本"),12f,IosUi.secondary(),false);aiCaption.setFontFeatureSettings("tnum");aiCaption.setMaxLines(1);caption.addView(aiCaption,new LinearLayout.LayoutParams(0,-2,1));
        aiTime=IosUi.text(this,"0:00 / --:--",12f,IosUi.label(),false);aiTime.setFontFeatureSettings("tnum");aiTime.setMaxLines(1);aiTime.setTag("score.ai.time");caption.addView(aiTime,new LinearLayout.LayoutParams(-2,-2));
        LinearLayout.LayoutParams captionLayout=new LinearLayout.LayoutParams(-1,-2);captionLayout.topMargin=dp(5);aiProgress.addView(caption,captionLayout);
        transport.addView(aiProgress,new LinearLayout.LayoutParams(-1,-2));
        // Builds the AI job card inside aiJobHost and clears the background of the view tagged
        // score.ai.job, so the card sits flat on the transport.
        aiJobHost=ParityUi.column(this);aiJobHost.setPadding(dp(24),0,dp(24),0); aiJobCard(aiJobHost);View popupJob=aiJobHost.findViewWithTag("score.ai.job"); if(popupJob!=null) popupJob.setBackground(null); transport.addView(aiJobHost,new LinearLayout.LayoutParams(-1,-2));
        scrubber=new SeekBar(this);scrubber.setMax(1);scrubber.setContentDescription(L10n.t("播放进度"));scrubber.setPadding(dp(12),0,dp(13),0);
        GradientDrawable trackBackgroundBase=IosUi.shape(this,0xffe4e4e5,2f);GradientDrawable trackFillBase=IosUi.shape(this,0xffcecdd2,2f);LayerDrawable scrubberDrawable=new LayerDrawable(new Drawable[]{trackBackgroundBase,new ClipDrawable(trackFillBase,Gravity.START,ClipDrawable.HORIZONTAL)});scrubberDrawable.setId(0,android.R.id.background);scrubberDrawable.setId(1,android.R.id.progress);for(int i=0;i<2;i++){scrubberDrawable.setLayerHeight(i,dp(4));scrubberDrawable.setLayerGravity(i,Gravity.FILL_HORIZONTAL|Gravity.CENTER_VERTICAL);}scrubber.setProgressDrawable(scrubberDrawable);GradientDrawable thumbBase=IosUi.shape(this,0xffffffff,8f);thumbBase.setStroke(Math.max(1,dp(.5f)),0x1f000000);thumbBase.setSize(dp(24),dp(16));scrubber.setThumb(thumbBase);scrubber.setThumbOffset(0);
        scrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While the thumb is held, scrubbing is true; local playback is stopped unless the AI
            // version is selected.
            @Override public void onStartTrackingTouch(SeekBar s) {scrubbing = true;if(!aiSelected())stop();}
            // Only user drags are forwarded. The value goes into the page's playback-position
            // element, and an input event is dispatched so the page reacts as if its own slider
            // moved; programmatic updates are not echoed back.
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {if(user)js("(()=>{let s=document.getElementById('playback-position');s.value="+p+";s.dispatchEvent(new Event('input'))})()");}
            @Override public void onStopTrackingTouch(SeekBar s) {scrubbing = false;}
        });
        FrameLayout band=new FrameLayout(this);band.setBackgroundColor(0xfffafafa);band.addView(scrubber,new FrameLayout.LayoutParams(-1,dp(28),Gravity.CENTER));scrubberBand=band;
        transport.addView(band,new LinearLayout.LayoutParams(-1,dp(28)));
        LinearLayout row=ParityUi.row(this);row.setGravity(Gravity.CENTER);row.setPadding(dp(24),dp(6),dp(24),dp(12));
        play=new TextView(this){
            boolean pause; final Paint ink=new Paint(1);
            // setText acts as a state switch: the pause marker string selects the pause icon, any
            // other text selects play. The stored text is always emptied and the icon is painted
            // in onDraw.
            @Override public void setText(CharSequence t, BufferType b){pause=t!=null&&"\u2161".contentEquals(t);super.setText("",b);invalidate();}
            // Pause draws two rounded bars at 36–46% and 54–64% of the width, from 30% to 70% of
            // the height; play draws a triangle pointing right from 40% to 66% of the width.
            @Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight();ink.setColor(0xffffffff);if(pause){float y=h*.3f,q=h*.7f;c.drawRoundRect(w*.36f,y,w*.46f,q,dp(1.5f),dp(1.5f),ink);c.drawRoundRect(w*.54f,y,w*.64f,q,dp(1.5f),dp(1.5f),ink);}else{Path t=new Path();t.moveTo(w*.4f,h*.31f);t.lineTo(w*.66f,h*.5f);t.lineTo(w*.4f,h*.69f);t.close();c.drawPath(t,ink);}}
        };
        GradientDrawable playBackground=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xffffa756,0xffff8a22});playBackground.setCornerRadius(dp(16));
        play.setBackground(playBackground);play.setTag("score.transport.play");ParityUi.action(play,L10n.t("试听"),this::toggleScorePlayback);
        play.setText("\u25b6");row.addView(play,new LinearLayout.LayoutParams(dp(64),dp(52)));

        arrangeButton=transportChip(row,"自动编排","score.dice",true,"score.transport.autoArrange",this::randomizeArrangement);
aiRecognizeButton=transportChip(row,"AI识谱","text.viewfinder",true,"score.transport.aiRecognize",()->ScoreAiDialogs.recognize(this));
// If the AI version isn't selected but AI work already exists, the first tap selects it; otherwise
// it opens the arrange dialog.
aiArrangeButton=transportChip(row,"AI编曲","sparkles",true,"score.transport.aiArrange",()->{if(!aiSelected()&&!aiWork().isEmpty())aiSelect("ai",null);else ScoreAiDialogs.arrange(this);});
displayButton=transportChip(row,"谱面设置","textformat.size",false,"score.transport.display",()->ScorePanels.display(this,web));
        transport.addView(row,new LinearLayout.LayoutParams(-1,-2));surface.addView(transport,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
        // Runs after all four chips exist, since it may update their state.
        refreshNotationControls();

        lyricDock = ParityUi.row(this);
        lyricDock.setPadding(dp(8),dp(6),dp(8),dp(6)); lyricDock.setBackgroundColor(ParityUi.grouped());
        lyricDock.setVisibility(View.GONE);
 // Added to root after surface, so when shown the dock takes space below the web area rather than
 // covering it.
 root.addView(lyricDock);
        lyrics=new EditText(this); lyrics.setSingleLine(true);
        lyrics.setHint(L10n.t("歌词输入")); lyrics.setTextSize(16);
        lyrics.setBackground(null);
        lyrics.setPadding(dp(4),0,dp(10),0);
       lyrics.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        lyrics.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        lyrics.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int a,int n,int out){}
            @Override public void onTextChanged(CharSequence s,int a,int n,int out){}
            @Override public void afterTextChanged(Editable s){lyricTyped();}
        });
       // Backspace on an empty field sends the delete command to the page and consumes the key;
       // while text remains, normal editing handles it.
       lyrics.setOnKeyListener((v,code,event)->{if(code!=KeyEvent.KEYCODE_DEL||event.getAction()!=KeyEvent.ACTION_DOWN||lyrics.length()>0)return false;lyricCommand("delete",null);return true;});
        lyrics.setOnEditorActionListener((v, actionId, e) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Next does nothing while composingLyric is true. An empty field commits one empty
                // word; otherwise lyricCommand runs with no command.
                if(composingLyric())return true;
                if(lyrics.length()==0)lyricWords(new String[]{""});else lyricCommand(null,null);
                return true;
            }
            return false;
        });
        // Each row is display glyph, accessibility description, and the command passed to
        // lyricCommand.
        String[][] commandControls = {
            {"\u21b6","\u64a4\u9500","undo"},{"\u2190","\u4e0a\u4e00\u6b4c\u8bcd\u4f4d\u7f6e","left"},{"\u2192","\u4e0b\u4e00\u6b4c\u8bcd\u4f4d\u7f6e","right"},{"\u2713","\u5b8c\u6210","hide"}
        };
        int index = 0;
        while (index < commandControls.length) {
            String[] item = commandControls[index++];
            TextView b=control(item[0],()->lyricCommand(item[2],null));
            b.setTextSize(18); b.setContentDescription(L10n.t(item[1]));
            // The lyric field and its language switch sit before the third command.
            if(index==3){ LinearLayout.LayoutParams editorParams=new LinearLayout.LayoutParams(0,dp(40),1);editorParams.leftMargin=dp(4);editorParams.rightMargin=dp(4);LinearLayout editor=ParityUi.row(this);editor.setBackground(ParityUi.rounded(this,ParityUi.paper(),10));TextView language=ParityUi.label(this,"中⌄",14,ThemePalette.accent(),false);language.setGravity(Gravity.CENTER);language.setContentDescription(L10n.t("中文逐字"));ParityUi.action(language,L10n.t("中文逐字"),()->{final PopupMenu menu=new PopupMenu(this,language);menu.getMenu().add(0,0,0,L10n.t("中文逐字"));menu.getMenu().add(0,1,1,L10n.t("英文词节"));menu.setOnMenuItemClickListener(choice->{if(composingLyric())return true;boolean next=choice.getItemId()==1;if(next!=lyricEnglish)lyricCommand(null,()->{lyricEnglish=next;language.setText(next?"EN⌄":"中⌄");language.setContentDescription(L10n.t(next?"英文词节":"中文逐字"));});return true;});menu.show();});editor.addView(language,new LinearLayout.LayoutParams(dp(40),-1));editor.addView(lyrics,new LinearLayout.LayoutParams(0,-1,1));lyricDock.addView(editor,editorParams); }
            // Every button except the first and the one right after the editor gets a left gap;
            // the editor's own right margin covers the latter.
            LinearLayout.LayoutParams commandParams=new LinearLayout.LayoutParams(dp(40),dp(40));if(index>1&&index!=3)commandParams.leftMargin=dp(4);
            lyricDock.addView(b,commandParams);}
        // When the web view's height changes while the dock is shown, such as on a keyboard
        // resize, the page's lyric geometry is re-synced.
        web.addOnLayoutChangeListener((v,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{if(bottom-top!=oldBottom-oldTop&&lyricDock.getVisibility()==View.VISIBLE)syncLyricGeometry();});

        mountWorkspace(root);
        // Loaded last, after the bridge, clients, transport and dock are all in place.
        web.loadUrl("https://appassets.androidplatform.net/studio.html");
    }

    private void syncLyricGeometry() {
        // Repeats at 0, 120, 350 and 800 ms so the page catches the final height after a resize
        // settles. Each run first checks that the activity is alive and the dock still visible,
        // and the page hook is called only if it exists.
        for (int delay : new int[]{0, 120, 350, 800}) handler.postDelayed(() -> {
            if (!isDestroyed() && lyricDock.getVisibility() == View.VISIBLE)
                js("requestAnimationFrame(()=>window.scoreNativeLyricGeometry&&window.scoreNativeLyricGeometry(innerHeight))");
        }, delay);
    }

    private void lyricPageSpace(boolean visible) {
        // Injects the native-lyric style once (checked by id), then toggles the class that removes
        // body padding and hides the footer while the dock is visible. The resize event makes the
        // page lay out again.
        js("(()=>{if(!document.getElementById('native-lyric-style')){const s=document.createElement('style');s.id='native-lyric-style';s.textContent='html.native-lyric body.studio{padding-bottom:0!important}html.native-lyric body.studio>footer{display:none!important}';document.head.appendChild(s)}document.documentElement.classList.toggle('native-lyric',"+visible+");window.dispatchEvent(new Event('resize'))})()");
    }

    /**
     * Reserves 98px at the page bottom for the native transport and hides the page footer. It
     * exits early once the style exists, so the resize fires only the first time.
     */
    private void nativeTransportSpace(){js("(()=>{if(document.getElementById(\'native-transport-style\'))return;const s=document.createElement(\'style\');s.id=\'native-transport-style\';s.textContent=\'body.studio{padding-bottom:98px!important}body.studio>footer{display:none!important}\';document.head.appendChild(s);window.dispatchEvent(new Event(\'resize\'))})()");}

    private void refreshQueuePosition(){syncScrubber();}

    /**
     * With library true the bar ends with the add and more buttons. Otherwise both fields are
     * cleared, and a 48dp spacer before the add button keeps the title centred.
     */
    private LinearLayout workspaceNavigation(boolean library) {
        LinearLayout g=ParityUi.row(this);g.setGravity(Gravity.CENTER_VERTICAL);g.setPadding(dp(10),0,dp(10),0);g.setBackgroundColor(ParityUi.paper());
        g.addView(workspaceIcon("chevron.left","返回","score.editor.done",this::requestClose),new LinearLayout.LayoutParams(dp(48),dp(48)));
        g.addView(workspaceIcon("list.bullet","资料库","score.editor.drawer",this::toggleDrawer),new LinearLayout.LayoutParams(dp(48),dp(48)));
        TextView title=IosUi.weighted(this,L10n.t("简谱识别"),17,IosUi.label(),600);title.setTag("score.editor.title");title.setGravity(Gravity.CENTER);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAccessibilityHeading(true);g.addView(title,new LinearLayout.LayoutParams(0,dp(48),1));
        FrameLayout addButtonItem=workspaceIcon("plus.circle","导入与新建","score.editor.add",this::importChoices);
        if(library){addButton=addButtonItem;menuButton=workspaceIcon("ellipsis.circle","更多操作","score.editor.more",this::menuOrCancel);g.addView(addButton,new LinearLayout.LayoutParams(dp(48),dp(48)));g.addView(menuButton,new LinearLayout.LayoutParams(dp(48),dp(48)));return g;}
        addButton=menuButton=null;g.addView(new View(this),new LinearLayout.LayoutParams(dp(48),1));g.addView(addButtonItem,new LinearLayout.LayoutParams(dp(48),dp(48)));return g;
    }

    /**
     * The whole 48dp frame takes taps, while the visible 44dp glass pill with its 21dp symbol sits
     * centred inside it; the tag makes the button findable by view lookups.
     */
    private FrameLayout workspaceIcon(String slug,String description,String tag,Runnable work){FrameLayout b=new FrameLayout(this),pill=new FrameLayout(this);IosUi.glassBackground(pill,22f);pill.addView(new IosUi.Sym(this,slug,IosUi.accent()),new FrameLayout.LayoutParams(dp(21),dp(21),Gravity.CENTER));b.addView(pill,new FrameLayout.LayoutParams(dp(44),dp(44),Gravity.CENTER));b.setTag(tag);ParityUi.action(b,L10n.t(description),work);return b;}

    /*
     * Runs a score editor whose content lives in a WebView, and feeds lyric text typed into a native
     * input to the page. Native code reaches the page through js, which fires and forgets, and call,
     * which numbers each request so that the page's async answer can be routed to a callback in
     * replies or replyFailures. Lyric edits become LyricCommand entries in a FIFO queue. drainLyrics
     * sends them one at a time, and finishLyricCommand either pops the head and continues or, on
     * failure, folds all unsent text back into the input. The flags importing, busy,
     * recognitionPending, arranging, ready and document feed refreshWaiting, which shows or removes a
     * waiting overlay.
     */

    /**
     * words are complete tokens to send, and pending is a trailing English word that is not yet
     * finished.
     */
    private static final class LyricTokens {
        final JSONArray words = new JSONArray();
        String pending = "";
    }

    /**
     * Uses the title both as the visible text and as the label passed to ParityUi.action.
     */
    private TextView control(String title, Runnable action) {
        TextView button = ParityUi.label(this, title, 21, ThemePalette.accent(), false);
        button.setGravity(Gravity.CENTER);
        button.setBackground(ParityUi.rounded(this, ParityUi.grouped(), 24));
        ParityUi.action(button, title, action);
        return button;
    }

    /**
     * Width 0 with weight 1 gives every chip in the row an equal share, each with a 10dp left gap.
     * The tag lets other code find the chip in the parent.
     */
    private View transportChip(LinearLayout parent, String title, String icon, boolean active,
            String tag, Runnable action) {
        LinearLayout chip = ParityUi.column(this);
        chip.setGravity(Gravity.CENTER);
        chip.setMinimumHeight(dp(52));
        chip.setPadding(dp(2), 0, dp(2), 0);
        int tint = active ? IosUi.accent() : IosUi.label();
        GradientDrawable background = IosUi.shape(this, active ? IosUi.accentSoft(0.12f) : IosUi.cardBg(), 16);
        // Math.max keeps the hairline stroke at least 1px even if dp(0.5f) rounds to 0.
        background.setStroke(Math.max(1, dp(0.5f)), IosUi.dark() ? 0x0fffffff : 0x0f000000);
        chip.setBackground(background);
        String language = AppSettings.language(this);
        // For the text-size icon in zh, ja or ko, a text glyph spanning the full chip width
        // replaces the 22dp-square symbol.
        if (icon.equals("textformat.size") && (language.startsWith("zh") || language.equals("ja") || language.equals("ko"))) {
            TextView symbol = sizeGlyph(19, tint);
            symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            chip.addView(symbol, new LinearLayout.LayoutParams(-1, dp(22)));
        } else {
            chip.addView(new IosUi.Sym(this, icon, tint), new LinearLayout.LayoutParams(dp(22), dp(22)));
        }
        TextView caption = IosUi.weighted(this, L10n.t(title), 11, tint, 500);
        caption.setGravity(Gravity.CENTER);
        caption.setMaxLines(1);
        // The caption shrinks in 1sp steps from 11sp down to 8sp so it fits on a single line.
        caption.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(-1, -2);
        text.topMargin = dp(3);
        chip.addView(caption, text);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
        layout.leftMargin = dp(10);
        parent.addView(chip, layout);
        chip.setTag(tag);
        ParityUi.action(chip, L10n.t(title), action);
        return chip;
    }

    private boolean sizeGlyphLocale() {
        String language = AppSettings.language(this);
        return language.startsWith("zh") || language.equals("ja") || language.equals("ko");
    }

    // Two-character size glyph with the second character drawn smaller.
    private TextView sizeGlyph(int size, int tint) {
        String text = AppSettings.language(this).equals("ko") ? "\uac00\uac00" : "\u5927\u5c0f";
        TextView view = IosUi.weighted(this, text, size, tint, 700);
        SpannableString attributed = new SpannableString(text);
        // Range 1 to 2 covers only the second character, so at size 19 it renders at about 12.9sp.
        attributed.setSpan(new RelativeSizeSpan(0.68f), 1, 2, 0);
        view.setText(attributed);
        view.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        view.setIncludeFontPadding(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private int scoreTransportBackground() {
        return IosUi.dark() ? 0xff1c1c1e : 0xfff2f2f7;
    }

    /**
     * Mirrors the page's playback-position max and value into the native SeekBar. It stays idle
     * while the user drags so that it does not fight the touch.
     */
    private void syncScrubber() {
        if (aiSelected()) syncAiTransport();
        if (!ready || scrubber == null || scrubbing || web == null) return;
        // The captured view lets the callback drop an answer that arrives after web has been
        // replaced.
        WebView expected = web;
        expected.evaluateJavascript("(()=>{let s=document.getElementById('playback-position');"
                + "return [+s.max,+s.value]})()", result -> {
            if (expected != web || scrubbing || result == null || aiSelected()) return;
            try {
                JSONArray pair = new JSONArray(result);
                // A page max of 0 still becomes 1, so the SeekBar never gets a zero range.
                // Malformed JSON leaves the scrubber unchanged.
                scrubber.setMax(Math.max(1, pair.getInt(0)));
                scrubber.setProgress(pair.getInt(1));
            } catch (JSONException ignored) {}
        });
    }

    private void refreshWaiting() {
        // Cancelling first means a wait that ends within the 500ms delay never shows the overlay.
        handler.removeCallbacks(showWaiting);
        // A loaded document that is not yet ready also counts as a wait.
        boolean wait = importing != null || busy || recognitionPending || arranging
                || !ready && document != null;
        if (recognitionAbandonButton != null) {
            recognitionAbandonButton.setVisibility(importing == null ? View.GONE : View.VISIBLE);
            // Once recognition has failed, the abandon button stays visible but cannot be pressed.
            recognitionAbandonButton.setEnabled(!recognitionFailed);
        }
        if (wait && waitHud == null) {
            // Imports show the overlay at once; other waits only after a short delay.
            if (importing != null) showWaiting.run();
            else handler.postDelayed(showWaiting, 500);
        }
        if (!wait && waitHud != null) {
            if (waitHud.getParent() instanceof ViewGroup) {
                ((ViewGroup) waitHud.getParent()).removeView(waitHud);
            }
            // Both references are cleared so that the next wait builds a fresh overlay.
            waitHud = null;
            recognitionAbandonButton = null;
        }
    }

    /**
     * Silently does nothing when the activity is destroyed or has no WebView.
     */
    private void js(String script) {
        if (!isDestroyed() && web != null) web.evaluateJavascript(script, null);
    }

    void call(String script, Consumer<Object> result) {
        call(script, result, null);
    }

    // Each call gets an id so the page's async answer can be routed back to its callback.
    void call(String script, Consumer<Object> result, Runnable failure) {
        int id = ++nextReply;
        replies.put(id, result);
        if (failure != null) replyFailures.put(id, failure);
        // The script follows return, so it must be a single expression. The async wrapper lets the
        // page await it before answering with the id.
        js("window.androidScoreCall(" + id + ",async()=>{return " + script + "})");
    }

    /**
     * Before running after, makes sure any typed lyric text is committed. If a hide is already
     * pending, after replaces its callback; if the dock is visible, it queues a hide; otherwise
     * after runs at once.
     */
    private void flushLyrics(Runnable after) {
        if (pendingLyricHide != null) {
            if (after != null) pendingLyricHide.after = after;
        } else if (lyricDock != null && lyricDock.getVisibility() == View.VISIBLE) {
            lyricCommand("hide", after);
        } else if (after != null) after.run();
    }

    private void lyricCommand(String action, Runnable after) {
        try {
            // No new command is built while a hide awaits confirmation. The only effect is to
            // update what runs after it.
            if (pendingLyricHide != null) {
                if (after != null) pendingLyricHide.after = after;
                return;
            }
            // During IME composition only hide proceeds, and it discards the composing text, so
            // the hide carries no words.
            if (composingLyric()) {
                if (!"hide".equals(action)) return;
                lyrics.setText("");
            }
            // Delete acts as a local backspace while the input has text. Only an empty input sends
            // words as null to the page.
            if ("delete".equals(action) && lyrics.length() > 0) {
                lyrics.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                lyrics.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                return;
            }
            String buffer = lyrics.getText().toString();
            JSONObject payload = new JSONObject();
            if ("delete".equals(action)) {
                payload.put("words", JSONObject.NULL);
            } else {
                if (action != null) payload.put("action", action);
                // With flushPending set, a trailing unfinished English word is sent too.
                JSONArray words = lyricTokens(buffer, true).words;
                if (words.length() > 0) payload.put("words", words);
            }
            LyricCommand command = new LyricCommand(payload, buffer, "hide".equals(action), after);
            lyricCommands.add(command);
            // The input is cleared once its text is queued, and command.buffer keeps the text for
            // recovery.
            lyrics.setText("");
            if (command.hide) {
                pendingLyricHide = command;
                // Typing is blocked until the page confirms the hide.
                lyrics.setEnabled(false);
            }
            drainLyrics();
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    /**
     * Sends a tap target, with null mapped to JSON null, together with any buffered words. It is
     * skipped during IME composition.
     */
    private void lyricTapCommand(Object target) {
        try {
            if (composingLyric()) return;
            String buffer = lyrics.getText().toString();
            JSONObject payload = new JSONObject();
            payload.put("target", target == null ? JSONObject.NULL : target);
            JSONArray words = lyricTokens(buffer, true).words;
            if (words.length() > 0) payload.put("words", words);
            lyricCommands.add(new LyricCommand(payload, buffer, false, null));
            lyrics.setText("");
            drainLyrics();
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    // Retries a few times, since the keyboard may refuse to appear right after layout.
    private void focusLyricInput() {
        // Three attempts are made, at 0, 120 and 350ms after the call.
        int[] delays = new int[] {0, 120, 350};
        for (int delay : delays) {
            handler.postDelayed(() -> {
                // Each attempt re-checks the state, so attempts after the dock hides or the input
                // is disabled do nothing.
                if (isDestroyed() || lyricDock.getVisibility() != View.VISIBLE
                        || !lyrics.isEnabled()) return;
                if (!lyrics.hasFocus()) {
                    lyrics.requestFocus();
                    lyrics.setSelection(lyrics.length());
                }
                InputMethodManager keyboard = getSystemService(InputMethodManager.class);
                // Restarting the input reattaches the IME when it is not yet bound to this field.
                if (lyrics.hasFocus() && !keyboard.isActive(lyrics)) {
                    keyboard.restartInput(lyrics);
                }
                if (lyrics.hasFocus()) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        WindowInsetsController controller = lyrics.getWindowInsetsController();
                        if (controller != null) controller.show(WindowInsets.Type.ime());
                    }
                    keyboard.showSoftInput(lyrics, 0);
                }
            }, delay);
        }
    }

    // Non-English text becomes one word per character; English splits on whitespace and hyphens.
    private LyricTokens lyricTokens(String buffer, boolean flushPending) {
        LyricTokens tokens = new LyricTokens();
        if (!lyricEnglish) {
            buffer.codePoints()
                    .filter(codePoint -> codePoint != '\r' && codePoint != '\n')
                    .forEach(codePoint -> tokens.words.put(
                            Character.isWhitespace(codePoint) ? "" : new String(Character.toChars(codePoint))));
            return tokens;
        }
        StringBuilder pending = new StringBuilder();
        for (int index = 0; index < buffer.length(); index++) {
            char character = buffer.charAt(index);
            if (Character.isWhitespace(character)) {
                tokens.words.put(pending.toString());
                pending.setLength(0);
            } else if (character == '-') {
                tokens.words.put(pending + "-");
                pending.setLength(0);
            } else {
                pending.append(character);
            }
        }
        // With flushing, the example above also sends "st" and leaves pending empty.
        if (flushPending && pending.length() > 0) {
            tokens.words.put(pending.toString());
            pending.setLength(0);
        }
        tokens.pending = pending.toString();
        return tokens;
    }

    /**
     * A composing span start of 0 or more means the IME still holds uncommitted text, so callers
     * wait rather than split it.
     */
    private boolean composingLyric() {
        return BaseInputConnection.getComposingSpanStart(lyrics.getText()) >= 0;
    }

    /**
     * Streams finished words to the page as the user types and keeps only the unfinished tail in
     * the input.
     */
    private void lyricTyped() {
        if (lyricWriting || lyricDock.getVisibility() != View.VISIBLE
                || pendingLyricHide != null || composingLyric()) return;
        String buffer = lyrics.getText().toString();
        LyricTokens tokens = lyricTokens(buffer, false);
        if (tokens.words.length() == 0) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("words", tokens.words);
            lyricCommands.add(new LyricCommand(payload,
                    buffer.substring(0, buffer.length() - tokens.pending.length()), false, null));
            lyricWriting = true;
            lyrics.setText(tokens.pending);
            lyrics.setSelection(lyrics.length());
            lyricWriting = false;
            drainLyrics();
        } catch (Exception error) {
            // Resets the guard so that later typing is not ignored forever.
            lyricWriting = false;
            message(error.getMessage());
        }
    }

    private void lyricWords(String[] words) {
        try {
            JSONObject payload = new JSONObject();
            JSONArray snapped = new JSONArray();
            for (String word : words) snapped.put(word);
            payload.put("words", snapped);
            // On failure, recovery restores a single space for this command, not the words.
            lyricCommands.add(new LyricCommand(payload, " ", false, null));
            drainLyrics();
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    // Sends queued lyric commands to the page one at a time.
    private void drainLyrics() {
        // Only one command is ever in flight. peek leaves it at the head until it is confirmed.
        if (sendingLyrics || lyricCommands.isEmpty() || isDestroyed()) return;
        sendingLyrics = true;
        LyricCommand command = lyricCommands.peek();
        try {
            call("window.scoreNativeLyricCommand(" + command.payload + ")",
                    result -> finishLyricCommand(command, Boolean.TRUE.equals(result)),
                    () -> finishLyricCommand(command, false));
        } catch (RuntimeException failure) {
            finishLyricCommand(command, false);
            message(failure.getMessage());
        }
    }

    private void finishLyricCommand(LyricCommand command, boolean committed) {
        // Ignores callbacks for a command no longer at the head, for example after a failure has
        // cleared the queue.
        if (lyricCommands.peek() != command) return;
        sendingLyrics = false;
        if (committed) {
            lyricCommands.remove();
            // A confirmed hide unlocks the input again.
            if (command == pendingLyricHide) {
                pendingLyricHide = null;
                lyrics.setEnabled(true);
            }
            // after runs before the next queued command is sent.
            if (command.after != null) command.after.run();
            drainLyrics();
            return;
        }
        // On failure, put all unsent text back into the input.
        StringBuilder recovered = new StringBuilder();
        // Oldest text comes first, followed by the live input. Buffers "hel" and "lo " with input
        // "wor" restore "hello wor".
        for (LyricCommand queued : lyricCommands) recovered.append(queued.buffer);
        recovered.append(lyrics.getText());
        lyricCommands.clear();
        // The queue is dropped and any pending hide is forgotten, so the dock stays open for the
        // user to retry.
        pendingLyricHide = null;
        lyrics.setEnabled(true);
        lyrics.setText(recovered.toString());
        lyrics.setSelection(lyrics.length());
        if (lyricDock.getVisibility() == View.VISIBLE) lyrics.requestFocus();
    }

    /*
     * Connects a web page that shows and edits a score to native Android controls and storage. receive
     * parses each JSON event the page sends, updates native state, and sends commands back through js.
     * Score writes run one at a time on a single-thread executor. Each editing session is an
     * EditorWrites token, and results from that executor are posted to the main-thread handler and
     * applied only while that token is still the active editor and the activity is alive. Pending
     * performance values are committed before drafts are saved and before navigation, closing or
     * import continue.
     */

    /**
     * Unknown event types fall through the switch; any exception, including malformed JSON or a
     * missing required field, ends up in the outer catch and is shown through message.
     */
    private void receive(String text) {
        try {
            JSONObject event = new JSONObject(text);
            switch (event.optString("type")) {
                // Only one pending start action runs, in priority order: recognition when an image
                // is waiting, then import, select-first, then autoplay; each flag is cleared as it
                // is consumed.
                case "ready": ready = true; nativeTransportSpace();
                    refreshAi(); rememberScore(); refreshWaiting();
                    comparingOriginal = false;
                    refreshQueuePosition(); refreshNotationControls();
                    if (importing != null) js("window.scoreStudioRecognize&&window.scoreStudioRecognize()");
                    else if (importWhenReady) { importWhenReady = false; js("window.scoreStudioImport&&window.scoreStudioImport()"); }
                    else if (selectFirstWhenReady) { selectFirstWhenReady = false; js("window.scoreStudioSelectFirst&&window.scoreStudioSelectFirst()"); }
                    else if (autoplay) { autoplay = false; if (!aiSelected()) js("document.getElementById('btn-audition').click()"); }
                    break;
                case "performance": savePerformance(event.getString("value")); break;
                case "display":
                    // The event is parsed into preferences and re-serialized before being stored
                    // under the display key, rather than storing the raw event text.
                    ScoreStudioPreferences preferences = ScoreStudioPreferences.parse(event.toString());
                    getPreferences(MODE_PRIVATE).edit().putString("display", preferences.json()).apply();
                    break;
                case "play":
                    try {
                        play(event);
                    } catch (Exception error) {
                        // Reset the page's playback state before reporting the failure.
                        js("window.scorePlayback&&window.scorePlayback(0,false,null,false)");
                        // Rethrowing sends the failure to the outer catch, so the user still sees
                        // the message after the page is reset.
                        throw error;
                    }
                    break;
                case "stop": stop(); break;
                case "busy": busy = event.optBoolean("value");
                    // When the page stops being busy, a pending recognition ends unless it failed,
                    // which lets notice events show messages again.
                    if (!busy && !recognitionFailed) recognitionPending = false;
                    refreshNotationControls(); break;
                case "recognizeFailed": fallBackAfterRecognition(); break;
                case "editing":
                    editing = event.optBoolean("value");
                    // Editing alone decides transport visibility here, while the immersive branch
                    // below hides it if either flag is set.
                    transport.setVisibility(!editing ? View.VISIBLE : View.GONE);
                    refreshNotationControls();
                    break;
                case "immersive": immersive = event.optBoolean("value");
                    transport.setVisibility(!immersive && !editing ? View.VISIBLE : View.GONE);
                    refreshNotationControls();
                    break;
                case "notation":
                    staff = event.optBoolean("staff");
                    degrees = event.optBoolean("degrees");
                    refreshNotationControls();
                    if (displayRefresh != null) displayRefresh.run();
                    break;
                case "comparison":
                    comparingOriginal = event.optBoolean("value");
                    if (displayRefresh != null) displayRefresh.run();
                    break;
                case "keyboardClick": {
                    AudioManager audio = getSystemService(AudioManager.class);
                    if (audio != null) audio.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
                    break;
                }
                case "lyricOpen":
                    // Text is cleared only when the dock was closed, so a second lyricOpen while
                    // it is open keeps what was typed.
                    if (lyricDock.getVisibility() != View.VISIBLE) lyrics.setText("");
                    String hint = event.optString("value"); lyrics.setHint(hint.isEmpty() ? L10n.t("歌词输入") : hint);
                    lyricDock.setVisibility(View.VISIBLE); lyricPageSpace(true); syncLyricGeometry(); focusLyricInput();
                    break;
                case "lyricClose": lyricDock.setVisibility(View.GONE); lyricPageSpace(false);
                    getSystemService(InputMethodManager.class).hideSoftInputFromWindow(
                            lyrics.getWindowToken(), 0); break;
                // The target is JSON-encoded through a one-element array to get a JavaScript literal.
                case "lyricTap": String target = new JSONArray().put(event.opt("target")).toString();
                    // Stripping the brackets leaves the literal: a target of 3 becomes "[3]" then
                    // 3, and a string a becomes ["a"] then "a" with quotes.
                    target = target.substring(1, target.length() - 1);
                    // While the dock is open and no hide is pending the tap is handled natively;
                    // otherwise typed lyrics are flushed before the page receives the tap.
                    if (lyricDock.getVisibility() == View.VISIBLE && pendingLyricHide == null) lyricTapCommand(event.opt("target"));
                    else { String command = "window.scoreNativeLyricTap&&window.scoreNativeLyricTap(" + target + ")";
                        flushLyrics(() -> js(command)); }
                    break;
                case "draft": save(event); break;
                case "navigate":
                    // The action is cleared before it runs, so a repeated navigate event cannot
                    // run it twice.
                    afterPerformanceSaved(() -> { if (navigationAction != null) { Runnable action = navigationAction; navigationAction = null; action.run(); } });
                    break;
                case "close": afterPerformanceSaved(this::finish); break;
                case "import":
                    // Import needs the OCR resource pack; once it is available, pending
                    // performance is committed and the source binding cleared before the picker
                    // opens.
                    ResourcePackPrompt.require(this, ResourcePacks.Pack.SCORE_OCR, () ->
                            afterPerformanceSaved(() -> { clearSourceBinding(); pickImage(); }));
                    break;
                case "camera": captureScore(); break;
                case "blank": createBlank(); break;
                // Page notices are suppressed while recognition is pending.
                case "notice": if (!recognitionPending) message(event.optString("text")); break;
                case "reply":
                    // Both maps lose the id whatever the outcome; on success the callback gets the
                    // value, which is null when the event has none.
                    Consumer<Object> reply = replies.remove(event.optInt("id"));
                    Runnable replyFailure = replyFailures.remove(event.optInt("id"));
                    if (event.has("error")) {
                        message(event.optString("error"));
                        if (replyFailure != null) replyFailure.run();
                    } else if (reply != null) reply.accept(event.opt("value"));
                    break;
            }
        } catch (Exception error) { message(error.getMessage()); }
    }

    private void saveFailure(Exception error) {
        Log.w("TAJScore", "Score save failed", error); message("保存失败，请重试");
    }

    /**
     * Work started for a replaced or closed session fails this check, so its late results are
     * dropped instead of overwriting the current editor.
     */
    private boolean activeEditor(EditorWrites writes) {
        return writes != null && writes.active && editorWrites == writes
                && !isDestroyed() && !isFinishing();
    }

    /**
     * Runs on the main thread; a document that cannot produce a view input is still published and
     * remembered after the error is reported.
     */
    private void publishScore(EditorWrites writes, JSONObject saved) {
        if (!activeEditor(writes)) return;
        document = saved;
        syncAiSelection();
        try {
            ProjectLibrary.Input current = ScoreFiles.viewInput(saved);
            currentProject = current == null ? null : current.projectID();
        } catch (JSONException e) { saveFailure(e); }
        rememberScore(); notifyAiDocument();
    }

    private void savePerformance(String values) {
        // The token is captured on the main thread, so values always go to the session that was
        // current when the page sent them.
        EditorWrites writes = editorWrites; if (writes == null) return;
        io.execute(() -> {
            if (!writes.active || writes.latest == null) return;
            // A newer value overwrites an uncommitted older one, so the latest performance is the
            // one written.
            writes.pendingPerformance = values;
            try {
                commitPerformance(writes);
            } catch (Exception error) { handler.post(() -> { if (activeEditor(writes)) saveFailure(error); }); }
        });
    }

    private void commitPerformance(EditorWrites writes) throws Exception {
        String values = writes.pendingPerformance;
        if (values == null || writes.latest == null) return;
        // The copy made through toString keeps writes.latest unchanged if commitEditor throws;
        // pendingPerformance is then kept for the next commit or save to retry.
        JSONObject next = new JSONObject(writes.latest.toString()).put("performance", values);
        // The supplier lets commitEditor check whether the session is still active.
        scores.commitEditor(next, () -> writes.active);
        writes.latest = next;
        writes.pendingPerformance = null;
        handler.post(() -> publishScore(writes, next));
    }

    private void afterPerformanceSaved(Runnable action) { afterPerformanceSaved(action, () -> {
    }); }

    /**
     * With no session the action runs at once on the caller's thread; otherwise it waits behind
     * earlier writes and runs on the main thread only after the commit succeeds, and neither
     * callback runs if the session has ended.
     */
    private void afterPerformanceSaved(Runnable action, Runnable failure) {
        EditorWrites writes = editorWrites;
        if (writes == null) {
            action.run();
            return;
        }
        io.execute(() -> {
            if (!writes.active) return;
            try {
                commitPerformance(writes);
                handler.post(() -> { if (activeEditor(writes)) action.run(); });
            } catch (Exception error) {
                handler.post(() -> { if (activeEditor(writes)) {
                    failure.run(); saveFailure(error); } });
            }
        });
    }

    private void save(JSONObject event) {
        EditorWrites writes = editorWrites;
        if (writes == null) return;
        // All inputs are captured on the main thread before queueing, so a recognition started
        // afterwards cannot change what this save writes.
        boolean recognized = event.optBoolean("recognized");
        if (recognized && importing == null) return;
        byte[] jpeg = recognized ? importing : null;
        long requestId = recognitionRequest;
        ProjectLibrary.Input input = recognized ? recognitionInput : null;
        String songId = sourceSongId, image = sourceImage;
        // A new recognition starts from no document instead of the session's latest one.
        boolean created = recognized && newRecognition;
        io.execute(() -> {
            if (!writes.active) return;
            try {
                JSONObject existing = created ? null : writes.latest;
                if (input != null && input.scoreID() != null) existing = scores.load(input.scoreID());
                // An ordinary draft needs a document to update; a recognized one may create it.
                if (!recognized && existing == null) throw new IOException("乐谱已移除");
                if (recognized && songId != null && image != null) {
                    MusicStore.Song liveSong = MusicStore.get(this).song(songId);
                    // The song's image must still be the one recognition used; if the library
                    // changed, the save is refused.
                    if (liveSong == null || !image.equals(liveSong.image)) {
                        throw new IOException(L10n.t("音乐库已更新，请重新打开后保存。"));
                    }
                }
                JSONObject base = existing;
                // Uncommitted performance values are folded into ordinary drafts so the save does
                // not drop them; recognized saves skip this.
                if (!recognized && writes.pendingPerformance != null)
                    base = new JSONObject(existing.toString())
                            .put("performance", writes.pendingPerformance);
                JSONObject saved = scores.save(base, event, jpeg, input, songId, image,
                        () -> writes.active);
                writes.latest = saved;
                writes.pendingPerformance = null;
                if (recognized) writes.savedRecognitionRequest = requestId;
                handler.post(() -> {
                    if (!activeEditor(writes)) return;
                    publishScore(writes, saved);
                    if (!queue.contains(saved.optString("id")))
                        queue.add(saved.optString("id"));
                    // importing is cleared only if no newer recognition began meanwhile: a save
                    // captured for request 5 leaves the image in place once request 6 has started.
                    if (recognized && requestId == recognitionRequest) {
                        importing = null; clearSourceBinding();
                    }
                    refreshQueuePosition();
                    js("window.dispatchEvent(new Event('draft-saved'))");
                });
            }
            catch (Exception error) { handler.post(() -> { if (!activeEditor(writes)) return;
                // The page is told the save failed so it can leave its saving state.
                js("window.dispatchEvent(new Event('draft-failed'))");
                message("保存失败，请重试\n" + error.getMessage()); }); }
        });
    }

    /**
     * Loads the song's image on the executor, re-encodes it as JPEG at quality 95 and starts
     * recognition on the main thread. The result is discarded if the activity is destroyed or
     * another song was selected meanwhile, and any failure shows a message and finishes the
     * activity.
     */
    private void prepareSourceImage() {
        String songId = sourceSongId;
        io.execute(() -> {
            try {
                MusicStore musicStore = MusicStore.get(this);
                MusicStore.Song song = musicStore.song(songId);
                if (song == null || song.image.isEmpty()) throw new IOException("歌曲没有可识别的图片谱");
                ProjectStore store = musicStore.requireProjects();
                ProjectLibrary.Project project = store == null ? null
                        : store.byContent("audio", songId);
                ProjectLibrary.Input projectInput = project == null ? null
                        : store.input(project.id());
                byte[] jpeg;
                String image = song.image;
                File source = new File(musicStore.directory, image);
                // The image must sit directly in the store directory after canonical resolution,
                // so a name such as ../x.png or a subdirectory path is rejected.
                if (!source.getCanonicalFile().getParentFile().equals(
                        musicStore.directory.getCanonicalFile())) throw new IOException("图片谱位置无效");
                try (InputStream sourceStream = new FileInputStream(source)) {
                    // The read is given the image limit, MAX_IMAGE (26,214,400 bytes).
                    byte[] sourceBytes = bounded(sourceStream, MAX_IMAGE);
                    Bitmap bitmap = ScoreImageReview.decode(sourceBytes);
                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output))
                            throw new IOException("谱图读取失败");
                        jpeg = output.toByteArray();
                    } finally {
                        // The bitmap is recycled even when compression fails.
                        bitmap.recycle();
                    }
                }
                handler.post(() -> {
                    if (isDestroyed() || !Objects.equals(songId, sourceSongId)) return;
                    sourceImage = image;
                    recognitionInput = projectInput;
                    beginRecognition(jpeg);
                    refreshNotationControls();
                    if (ready) js("window.scoreStudioRecognize&&window.scoreStudioRecognize()");
                });
            } catch (Exception | OutOfMemoryError error) {
                handler.post(() -> { if (!isDestroyed()) { message("图片导入失败：" + error.getMessage()); finish(); } });
            }
        });
    }

    private void stop() {
        if (localPrepare != null) {
            localPrepare.stop();
            localPrepare = null;
        }
        if (aiAudio != null) aiAudio.stop(false);
        // playing is cleared whether or not audio exists, since only the stop call is guarded.
        if (audio != null) audio.stop(true); playing = null;
        if (play != null) { play.setText("▶"); play.setContentDescription(L10n.t("试听")); }
        // The page's own player is paused as well, so native and page playback stop together.
        js("(window.scoreStudioBridge&&window.scoreStudioBridge.pause&&window.scoreStudioBridge.pause())");
    }

    /*
     * Drives the score-studio screen, where a WebView editor shows the score and native controls wrap
     * it for playback, arranging, menus and linking to an original song. Flags such as ready, busy,
     * recognitionPending, arranging and staff are checked by each action and feed
     * refreshNotationControls, which enables or dims the controls. Slow work runs on the single io
     * thread and results come back through the main-thread handler. Stale results are dropped by
     * comparing tokens: a Cancel for playback preparation, or an EditorWrites baseline for saves.
     */

    /**
     * Builds a take from the score's start position, prepares its voices on the io thread, and
     * then replays it on the main thread. A second call while preparation is pending returns at
     * once because localPrepare is still set.
     */
    private void play(JSONObject score) throws Exception {
        // When the AI score is selected, the WebView bridge handles playback.
        if (aiSelected()) {
            js("(window.scoreStudioBridge&&window.scoreStudioBridge.pause&&window.scoreStudioBridge.pause())");
            return;
        }
        if (localPrepare != null) return;
        if (!audio.ready()) {
            throw new IOException(audio.error.isEmpty() ? "\u4e50\u5668\u6b63\u5728\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                    : audio.error);
        }
        CircleAudio.Take take = ScorePlayback.take(score);
        // Playback starts at the selected position: earlier events are dropped and the rest shifted.
        double beat = score.optDouble("start", 0) / 24;
        offsetMillis = Math.round(beat * 60 / take.tempo() * 1000);
        take.events.removeIf(event -> event.beat() < beat);
        for (int i = 0; i < take.events.size(); i++) {
            CircleAudio.Event event = take.events.get(i);
            take.events.set(i, event.at(event.beat() - beat));
        }
        // A start at or past the end would leave a zero or negative length, so the length is
        // clamped to 0.01 beats.
        take.durationBeats = Math.max(0.01, take.beatLength() - beat);
        ScoreAiClient.Cancel prepare = new ScoreAiClient.Cancel();
        localPrepare = prepare;
        // Voices are prepared off the main thread; prepared data is reused only if the sound bank is unchanged.
        int bank = CircleAudio.bankGeneration();
        ScoreEnginePack.Installed enginePack = ScoreEnginePack.get(this).installed();
        play.setText("\u2161");
        play.setContentDescription(L10n.t("\u505c\u6b62"));
        io.execute(() -> {
            try {
                IdentityHashMap prepared = ScoreEngineVoices.prepare(this, take, prepare);
                handler.post(() -> {
                    // Identity comparison with the token drops results from a preparation that was
                    // superseded or stopped, and also when the screen is hidden or the AI score
                    // has since been selected.
                    if (localPrepare != prepare || !visible || isDestroyed() || aiSelected()) return;
                    localPrepare = null;
                    // Voices prepared against a sound bank or engine pack that has since changed
                    // are thrown away, and the take is replayed from scratch.
                    if (bank == CircleAudio.bankGeneration()
                            && enginePack == ScoreEnginePack.get(this).installed()) {
                        audio.replayPrepared(take, false, prepared);
                    } else {
                        audio.replay(take, false);
                    }
                    playing = take;
                    play.setContentDescription(L10n.t("\u6682\u505c"));
                });
            } catch (Exception | OutOfMemoryError notation) {
                handler.post(() -> {
                    if (localPrepare != prepare) return;
                    stop();
                    message("\u5f53\u524d\u4e50\u8c31\u65e0\u6cd5\u64ad\u653e\uff0c\u8bf7\u5148\u68c0\u67e5\u8c31\u5b50\u3002");
                });
            }
        });
    }

    /**
     * Ignored until the editor is ready. Lyrics are flushed first, so the rows reflect the saved
     * document. The one-slot holder lets each row dismiss the popover, which is created only after
     * all rows exist.
     */
    private void menu() {
        if (!ready) return;
        flushLyrics(() -> {
            LinearLayout column = ParityUi.column(this);
            column.setPadding(0, dp(6), 0, dp(6));
            Dialog[] holder = new Dialog[1];
            LinearLayout infoRow = (LinearLayout) menuRow("\u57fa\u672c\u4fe1\u606f", "info.circle", true,
                    this::info, holder);
            infoMenuRow = infoRow;
            column.addView(infoRow);
            // Runs after infoMenuRow is set, so the new info row immediately gets the current
            // editable state.
            refreshNotationControls();
            column.addView(menuRow("\u6f14\u594f\u7f16\u6392", "music.note.list", document != null,
                    () -> ScorePanels.arrangement(this, web), holder));
            column.addView(menuRow("\u8c31\u9762\u8bbe\u7f6e", "textformat.size", document != null,
                    () -> ScorePanels.display(this, web), holder));
            column.addView(IosUi.separator(this, 0, 0));
            MusicStore.Song linked = linkedSong();
            column.addView(menuRow("\u67e5\u770b\u539f\u66f2", "arrow.uturn.backward", linked != null,
                    () -> openOriginal(linked), holder));
            column.addView(menuRow("\u5206\u4eab", "square.and.arrow.up", document != null,
                    aiSelected() ? this::aiShare : this::share, holder));
            holder[0] = ScoreDialogs.popover(this, menuButton, column);
            // Clear the reference only if it still belongs to this menu instance.
            holder[0].setOnDismissListener(menu -> {
                if (infoMenuRow == infoRow) infoMenuRow = null;
            });
        });
    }

    /**
     * Every exit after arranging becomes true goes through release, whether a bridge call fails,
     * an error string comes back, or an exception is thrown, so the controls are never left
     * disabled.
     */
    private void randomizeArrangement() {
        if (!ready || document == null || staff || busy || recognitionPending || arranging) return;
        if (aiSelected()) {
            // Switches to the local score first and then retries; the guards are evaluated again
            // on the retry.
            aiSelect("local", this::randomizeArrangement);
            return;
        }
        if (!offeredLocalSounds && scores != null && scores.production()) {
            offeredLocalSounds = true;
            ResourcePackPrompt.offer(this, ResourcePacks.Pack.INSTRUMENT_SOUNDS);
        }
        arranging = true;
        refreshNotationControls();
        arrangeButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        Runnable release = () -> {
            arranging = false;
            refreshNotationControls();
        };
        // Pending lyric edits are flushed before the performance is read.
        flushLyrics(() -> call("window.scoreStudioBridge.performance()", value -> {
            try {
                JSONObject payload = new JSONObject(String.valueOf(value));
                JSONObject performance = payload.getJSONObject("performance");
                // The rolled style is kept for the toast, while the same performance object is
                // serialised and written back through the bridge.
                String style = ScoreArrangementPanel.rollStyle(this, performance,
                        payload.optString("inferredGenre", "pop"), new Random());
                call("window.scoreStudioBridge.setPerformance(" +
                                JSONObject.quote(performance.toString()) + ",'preserve-rhythms')",
                        saved -> {
                            // A non-empty string result from setPerformance signals failure; any
                            // other result counts as saved.
                            String error = saved instanceof String ? (String) saved : "";
                            if (!error.isEmpty()) {
                                release.run();
                                message(error);
                                return;
                            }
                            afterPerformanceSaved(() -> {
                                release.run();
                                showStyleToast(style);
                            }, release);
                        }, release);
            } catch (Exception error) {
                release.run();
                message(error.getMessage());
            }
        }, release));
    }

    /**
     * Only one style toast is shown at a time: the previous one is removed before the new one is
     * added.
     */
    private void showStyleToast(String genre) {
        if (styleToast != null) surface.removeView(styleToast);
        String message = L10n.t("\u5f53\u524d\u66f2\u98ce\uff1a") + ScoreArrangementPanel.genreTitle(genre);
        LinearLayout toast = ParityUi.row(this);
        toast.setGravity(Gravity.CENTER);
        toast.setPadding(dp(20), dp(14), dp(20), dp(14));
        toast.setBackground(IosUi.shape(this, 0xD1000000, 30));
        toast.setElevation(dp(8));
        toast.addView(new IosUi.Sym(this, "dice", Color.WHITE),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = dp(8);
        toast.addView(IosUi.weighted(this, message, 17, Color.WHITE, 600), textParams);
        toast.setTag("score.transport.autoArrange.toast");
        toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        surface.addView(toast, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        styleToast = toast;
        // Removes the toast after 2500 ms. styleToast is cleared only if no newer toast has
        // replaced it.
        handler.postDelayed(() -> {
            if (toast.getParent() instanceof ViewGroup) ((ViewGroup) toast.getParent()).removeView(toast);
            if (styleToast == toast) styleToast = null;
        }, 2500);
    }

    /**
     * Any action that is set up is disabled unless the editor is ready, a document is loaded, and
     * no save, recognition or arrangement is running. Random arrangement is also disabled in staff
     * view. The add button only needs ready, not busy and no recognition, and is merely hidden
     * while busy.
     */
    private void refreshNotationControls() {
        refreshWaiting();
        boolean playable = ready && document != null && !busy && !recognitionPending && !arranging;
        if (play != null) {
            play.setEnabled(playable);
            play.setAlpha(playable ? 1 : .45f);
        }
        if (arrangeButton != null) {
            arrangeButton.setEnabled(playable && !staff);
            arrangeButton.setAlpha(playable && !staff ? 1 : .45f);
        }
        if (displayButton != null) {
            displayButton.setEnabled(playable);
            displayButton.setAlpha(playable ? 1 : .45f);
        }
        if (scrubber != null) scrubber.setEnabled(playable);
        refreshAiButtons(playable);
        if (addButton != null) {
            addButton.setEnabled(ready && !busy && !recognitionPending);
            // Hidden but still laid out while busy.
            addButton.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
        }
        // The glyph is reached through two child levels and swapped only when that exact layout is
        // present; otherwise this step is skipped.
        if (menuButton != null && menuButton.getChildAt(0) instanceof FrameLayout) {
            FrameLayout glyph = (FrameLayout) menuButton.getChildAt(0);
            if (glyph.getChildAt(0) instanceof IosUi.Sym) {
                boolean cancel = busy || importing != null;
                ((IosUi.Sym) glyph.getChildAt(0)).set(cancel ? "xmark" : "ellipsis.circle",
                        IosUi.accent());
                menuButton.setContentDescription(L10n.t(cancel ? "\u53d6\u6d88" : "\u66f4\u591a\u64cd\u4f5c"));
            }
        }
        // Update the open menu's info row in place when editability changes.
        if (infoMenuRow != null) {
            boolean editable = canEditInfo();
            // Relies on menuRow's layout: child 0 is the icon and child 1 is the label.
            TextView title = (TextView) infoMenuRow.getChildAt(1);
            if (title.isEnabled() != editable) {
                title.setEnabled(editable);
                title.setTextColor(editable ? IosUi.label() : IosUi.tertiary());
                // The icon is recreated with the new tint and inserted with the old layout params,
                // so its size and margins stay the same.
                View old = infoMenuRow.getChildAt(0);
                ViewGroup.LayoutParams params = old.getLayoutParams();
                infoMenuRow.removeViewAt(0);
                infoMenuRow.addView(ScoreDialogs.symbol(this, "info.circle",
                        editable ? IosUi.accent() : IosUi.tertiary()), 0, params);
            }
        }
    }

    /**
     * The text-size symbol gets a locale-specific glyph with wrap-content width; other symbols use
     * a fixed 22dp square. The action is posted after the dialog is dismissed, so it runs once the
     * popover is closing.
     */
    private View menuRow(String title, String symbol, boolean enabled, Runnable action, Dialog[] dialog) {
        LinearLayout row = ParityUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(44));
        int tint = enabled ? IosUi.accent() : IosUi.tertiary();
        View icon = symbol.equals("textformat.size") && sizeGlyphLocale()
                ? sizeGlyph(14, tint) : ScoreDialogs.symbol(this, symbol, tint);
        LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(
                symbol.equals("textformat.size") && sizeGlyphLocale() ? -2 : dp(22),
                dp(22));
        symbolParams.leftMargin = dp(16);
        symbolParams.rightMargin = dp(7);
        row.addView(icon, symbolParams);
        TextView label = ScoreDialogs.row(this, L10n.t(title), enabled, () -> {
            if (dialog[0] != null) dialog[0].dismiss();
            handler.post(action);
        });
        label.setPadding(0, 0, dp(16), 0);
        label.setMinHeight(dp(44));
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * Returns null without a document. A pending sourceSongId is used only if the store still has
     * that song. A non-empty stored id is returned directly, even if no song matches. Otherwise
     * the first song whose scoreDocumentId equals the document id is used.
     */
    MusicStore.Song linkedSong() {
        if (document == null) return null;
        MusicStore store = MusicStore.get(this);
        // A pending source song id takes precedence over the one stored in the document.
        if (sourceSongId != null) {
            MusicStore.Song pending = store.song(sourceSongId);
            if (pending != null) return pending;
        }
        String id = document.optString("sourceSongId");
        if (!id.isEmpty()) return store.song(id);
        String itemId = document.optString("id");
        for (MusicStore.Song song : store.songs()) {
            if (itemId.equals(song.scoreDocumentId)) return song;
        }
        return null;
    }

    private void openOriginal(MusicStore.Song song) {
        stop();
        PlaybackService.open(this, new ArrayList<>(Collections.singleton(song.id)), 0,
                L10n.t("\u67e5\u770b\u539f\u66f2"), null, false);
        startActivity(new Intent(this, PlayerActivity.class));
    }

    /**
     * The modes are exclusive and checked in priority order; null means plain notation.
     */
    String viewMode() {
        if (comparingOriginal) return "original";
        if (degrees) return "degrees";
        if (staff) return "staff";
        return null;
    }

    private void setViewMode(String mode, boolean enabled) {
        switch (mode) {
            case "original":
                // The original view is toggled by a button click, so it fires only when the
                // current state differs from the wanted one. The other modes take an explicit
                // boolean.
                if (comparingOriginal != enabled) js("document.getElementById('btn-original-quick').click()");
                break;
            case "degrees":
                js("window.scoreStudioChordDegrees&&window.scoreStudioChordDegrees(" + enabled + ")");
                break;
            // Covers "staff" and any other name.
            default:
                js("window.scoreStudioNotation&&window.scoreStudioNotation(" + enabled + ")");
        }
    }

    /**
     * For example, with degrees active, choosing staff turns degrees off and then staff on, while
     * choosing degrees again just turns it off.
     */
    void chooseViewMode(String mode) {
        // Choosing the active mode turns it off; otherwise the active mode is replaced.
        String active = viewMode();
        if (mode.equals(active)) setViewMode(mode, false);
        else {
            if (active != null) setViewMode(active, false);
            setViewMode(mode, true);
        }
    }

    boolean hasOriginal() {
        // An original is present if the document has pages, is image-only, or has an original.jpg
        // image in the store.
        return document != null && scores != null
                && (document.has("pageCount") || document.optBoolean("imageOnly")
                || scores.hasImage(document, "original.jpg"));
    }

    /**
     * Works from a copy of the session's latest saved document, so an unfinished change never
     * touches it. Without a session or document it returns without calling done or failed, and it
     * also stops silently if the session has ended before the job runs.
     */
    void bindOriginal(String songId, Runnable done, Runnable failed) {
        EditorWrites baseline = editorWrites;
        if (baseline == null || document == null) return;
        MusicStore store = MusicStore.get(this);
        // The song and its input are looked up on the main thread before the job is queued; a null
        // songId unlinks.
        MusicStore.Song song = songId == null ? null : store.song(songId);
        ProjectLibrary.Input songInput = song == null ? null : store.sourceInput(song);
        io.execute(() -> {
            if (!baseline.active || baseline.latest == null) return;
            try {
                JSONObject next = new JSONObject(baseline.latest.toString());
                if (scores.production()) {
                    if (songId != null && songInput == null) throw new IOException("\u6b4c\u66f2\u5df2\u79fb\u9664");
                    next = scores.changeOriginal(next, songInput);
                } else {
                    // The non-production path stores an empty id when unlinking, clears
                    // sourceImage, and commits only while the session stays active.
                    next.put("sourceSongId", songId == null ? "" : songId).put("sourceImage", "");
                    scores.commitEditor(next, () -> baseline.active);
                }
                // Updated before posting, so later writes in this session start from the rebound
                // document even if the screen has moved on.
                baseline.latest = next;
                JSONObject saved = next;
                handler.post(() -> {
                    if (!activeEditor(baseline)) return;
                    publishScore(baseline, saved);
                    clearSourceBinding();
                    done.run();
                });
            } catch (Exception save) {
                handler.post(() -> {
                    if (activeEditor(baseline)) {
                        saveFailure(save);
                        failed.run();
                    }
                });
            }
        });
    }

    static String blankText() {
        return blankText(L10n.t("\u672a\u547d\u540d\u4e50\u8c31"));
    }

    /**
     * Carriage returns and newlines become spaces, so the title stays on its single T: line and
     * cannot start a new header line.
     */
    private static String blankText(String title) {
        String label = title.replace('\r', ' ').replace('\n', ' ');
        return "X:1\nT:" + label + "\nK:1=C\nM:4/4\nL:1/4\nQ:1/4=100\n0 - - - |]\n";
    }

    /**
     * Builds a minimal performance: one section spanning 0 to 1 and one order entry pointing at it
     * by the same random id. Each call gets fresh ids.
     */
    private static String blankPerformance() throws JSONException {
        String section = UUID.randomUUID().toString();
        return new JSONObject()
                .put("version", 1)
                .put("global", new JSONObject()
                        .put("melody", "piano").put("chord", "guitar").put("drum", "").put("bass", "")
                        .put("style", "arpeggio"))
                .put("sections", new JSONArray().put(new JSONObject()
                        .put("id", section).put("name", "\u6bb5\u843d1").put("start", 0).put("end", 1)))
                .put("order", new JSONArray().put(new JSONObject()
                        .put("id", UUID.randomUUID().toString()).put("section", section).put("mode", "section")))
                .toString();
    }

    private void createBlank() {
        if (busy || recognitionPending || arranging) return;
        // Runs only after pending edits are saved. The queue is cleared and the first item is
        // flagged for selection, so the new score is the one shown once ready.
        navigateAfterSave(() -> {
            try {
                JSONObject created = scores.createBlank(blankText(), blankPerformance());
                queue.clear();
                selectFirstWhenReady = true;
                openScore(created);
            } catch (Exception error) {
                message(error.getMessage());
            }
        });
    }

    /**
     * A retained document always wins. Otherwise the score is loaded by the input's scoreID, and
     * the result is null when neither is available. Load failures propagate to the caller.
     */
    static JSONObject recognitionFallbackSource(ScoreFiles scores, JSONObject retained,
                                                ProjectLibrary.Input retry) throws Exception {
        // Without a retained document, load the score referenced by the input.
        return retained == null && retry != null && retry.scoreID() != null
                ? scores.load(retry.scoreID()) : retained;
    }

    /**
     * Same routine as fallBackAfterRecognition, with its flag set to false.
     */
    private void abandonLocalRecognition() {
        fallBackAfterRecognition(false);
    }

    private void fallBackAfterRecognition() {
        fallBackAfterRecognition(true);
    }

    /*
     * Hosts a score editor in a WebView and manages everything around it: opening saved scores or
     * image-only sources, creating a blank score that keeps the original image when recognition fails,
     * moving through a play queue, sharing snapshots and enabling the AI buttons. Slow file work runs
     * one task at a time on the io executor, and results come back through the main-thread handler. A
     * result is applied only if activeEditor still accepts the EditorWrites object that started it
     * and, for recognition, recognitionRequest still matches. Leaving the current score goes through
     * navigateAfterSave, which asks the page to save first and has a three-second timeout as a
     * fallback.
     */

    /**
     * Returns at once when there is no imported image or a fallback is already underway, so it
     * runs once per failure. Every field the background job needs is copied into locals before the
     * page is torn down, because the main thread may change those fields while the job runs.
     */
    private void fallBackAfterRecognition(boolean notify) {
        byte[] originalImage = importing;
        if (originalImage == null || recognitionFailed) return;
        recognitionFailed = true;
        recognitionPending = true;
        navigationAction = null;
        long request = recognitionRequest;
        JSONObject source = document;
        ProjectLibrary.Input input = recognitionInput;
        boolean nav = newRecognition;
        String sourceSong = sourceSongId;
        String binding = sourceImage;
        EditorWrites state = editorWrites;
        destroyWeb();
        ready = editing = immersive = autoplay = false;
        busy = false;
        replies.clear();
        replyFailures.clear();
        lyricCommands.clear();
        pendingLyricHide = null;
        sendingLyrics = false;
        // A fresh EditorWrites starts a new session, so any result still tied to the old session
        // is ignored.
        EditorWrites writes = new EditorWrites(source);
        editorWrites = writes;
        refreshNotationControls();
        io.execute(() -> {
            if (!writes.active) return;
            try {
                // If the previous session already saved for this same request, its latest JSON is
                // reused instead of building the recognition fallback source again.
                boolean modified = state != null && state.savedRecognitionRequest == request;
                JSONObject candidate = modified ? state.latest : recognitionFallbackSource(scores, source, input);
                if (modified) {
                    writes.latest = candidate;
                    writes.savedRecognitionRequest = request;
                }
                ProjectLibrary.Input destination = modified ? ScoreFiles.viewInput(candidate) : input;
                boolean singleImage = modified ? source != null && source.optBoolean("imageOnly")
                        : candidate != null && candidate.optBoolean("imageOnly");
                // The candidate's own title is kept only for an image-only candidate outside a new
                // recognition. For example, nav false with an image-only candidate titled "Etude"
                // gives "Etude"; nav true gives the default title.
                String title = !nav && singleImage
                        ? candidate.optString("title", L10n.t("未命名乐谱")) : L10n.t("未命名乐谱");
                // The music-library song must still carry the image this score was bound to;
                // otherwise the save stops with an IOException and the failure branch below runs.
                if (sourceSong != null && binding != null) {
                    MusicStore.Song current = MusicStore.get(this).song(sourceSong);
                    if (current == null || !binding.equals(current.image)) {
                        throw new IOException(L10n.t("音乐库已更新，请重新打开后保存。"));
                    }
                }
                // && binds tighter than ||, so attach is modified, or else image-only and not a
                // new recognition.
                boolean attach = modified || candidate != null && candidate.optBoolean("imageOnly") && !nav;
                JSONObject saved = scores.saveBlankOriginal(attach ? candidate : null, blankText(title),
                        blankPerformance(), originalImage,
                        !attach && (destination == null || destination.scoreID() != null) ? null : destination,
                        sourceSong, binding, () -> writes.active);
                // Recording the save against this request lets a repeated fallback for the same
                // request reuse it (see the modified check above).
                writes.latest = saved;
                writes.savedRecognitionRequest = request;
                handler.post(() -> {
                    // A result from an older session or an older recognition request is ignored.
                    if (!activeEditor(writes) || request != recognitionRequest) return;
                    recognitionFailed = recognitionPending = busy = false;
                    importing = null;
                    // After a successful fallback, the queue is reset so it holds only the new
                    // blank score.
                    queue.clear();
                    selectFirstWhenReady = false;
                    publishScore(writes, saved);
                    clearSourceBinding();
                    queue.add(saved.optString("id"));
                    imageOnlyBitmap = null;
                    resetEditor();
                    rememberScore();
                    if (notify) message("没能识别出乐谱，已为你新建空白谱面，原图已保留。");
                });
            } catch (Exception exception) {
                handler.post(() -> {
                    if (activeEditor(writes) && request == recognitionRequest) {
                        // Clearing recognitionFailed lets the fallback be tried again;
                        // recognitionPending stays true, which keeps importChoices blocked.
                        recognitionFailed = false;
                        recognitionPending = true;
                        busy = false;
                        refreshNotationControls();
                        saveFailure(exception);
                    }
                });
            }
        });
    }
    /**
     * Refuses to switch while work is in progress. Choice 2 creates a blank score, choice 1
     * captures a photo, and choice 0 saves first, then requires the OCR resource pack before
     * picking an image.
     */
    private void importChoices() {
        if (busy || recognitionPending || arranging) {
            message("正在处理当前乐谱，完成后再切换。");
            return;
        }
        new AlertDialog.Builder(this).setTitle(L10n.t("导入与新建"))
                .setItems(L10n.labels(new String[]{"导入新谱", "拍照识谱", "新建乐谱"}), (dialog, choice) -> {
                    if (drawer != null) drawer.close();
                    if (choice == 2) createBlank();
                    else if (choice == 1) captureScore();
                    else navigateAfterSave(() -> ResourcePackPrompt.require(this,
                            ResourcePacks.Pack.SCORE_OCR, this::pickImage));
                })
                .setNegativeButton(L10n.t("取消"), null).show();
    }

    /**
     * With no ready page there is nothing to save, so the action runs at once. Otherwise lyrics
     * are flushed before the page is asked to navigate, and the timeout runs the action if it is
     * still pending.
     */
    private void navigateAfterSave(Runnable action) {
        if (web == null || !ready) {
            action.run();
            return;
        }
        navigationAction = action;
        flushLyrics(() -> js("window.scoreStudioNavigate&&window.scoreStudioNavigate()"));
        forceNavigationIfUnanswered(action);
    }

    // Runs the action anyway if the editor has not answered within three seconds.
    private void forceNavigationIfUnanswered(Runnable action) {
        handler.postDelayed(() -> {
            // The identity check makes the action run at most once and skips it if the activity is
            // already going away.
            if (navigationAction == action && !isFinishing() && !isDestroyed()) {
                navigationAction = null;
                action.run();
            }
        }, 3_000);
    }

    /**
     * Image-only scores get an image surface in place of the editor page; any other score rebuilds
     * the editor through resetEditor.
     */
    private void openScore(JSONObject opened) throws Exception {
        touchScore(opened);
        stop();
        document = opened;
        clearSourceBinding();
        importing = null;
        rememberScore();
        imageOnlyBitmap = null;
        if (opened.optBoolean("imageOnly")) {
            ready = false;
            destroyWeb();
            bindImageOnlySource(opened);
            createImageOnlySurface();
            rememberScore();
        } else resetEditor();
    }

    /**
     * Clears all editor state and pending callbacks, including the delayed showWaiting, before
     * creating a new surface, so nothing from the old page reaches the new one.
     */
    private void resetEditor() {
        if (aiAudio != null) aiAudio.stop(true);
        ready = busy = editing = immersive = staff = degrees = arranging = false;
        handler.removeCallbacks(showWaiting);
        waitHud = recognitionAbandonButton = styleToast = null;
        destroyWeb();
        replies.clear();
        replyFailures.clear();
        lyricCommands.clear();
        pendingLyricHide = null;
        sendingLyrics = false;
        createSurface();
    }
    private void share() {
        flushLyrics(this::requestShare);
    }

    /**
     * The page's reply may be a JSONObject or any other value, which is turned into a string. The
     * snapshot is written to a uniquely named cache file, and files in that folder older than 24
     * hours (86,400,000 ms) are deleted first.
     */
    private void requestShare() {
        stop();
        call("window.scoreStudioBridge.share()", value -> {
            String snapshot = value instanceof JSONObject ? value.toString() : String.valueOf(value);
            io.execute(() -> {
                try {
                    File directory = new File(getCacheDir(), "score-share-snapshots");
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建分享目录");
                    File[] stale = directory.listFiles();
                    if (stale != null) for (File file : stale) {
                        if (System.currentTimeMillis() - file.lastModified() > 24 * 60 * 60 * 1_000L) file.delete();
                    }
                    File file = new File(directory, UUID.randomUUID() + ".json");
                    ScoreFiles.write(file, snapshot.getBytes(StandardCharsets.UTF_8));
                    handler.post(() -> {
                        // If the activity was destroyed in the meantime, no share screen can open,
                        // so the file is deleted instead.
                        if (!isDestroyed()) startActivity(new Intent(this, ScoreShareActivity.class)
                                .putExtra("snapshot", file.getPath()));
                        else file.delete();
                    });
                } catch (Exception exception) {
                    handler.post(() -> { if (!isDestroyed()) message(exception.getMessage()); });
                }
            });
        });
    }

    /**
     * Info can be edited only on a ready, idle, non-staff editor that has a document.
     */
    boolean canEditInfo() { return ready && !busy && !staff && document != null; }

    private void info() { if (canEditInfo()) ScoreInfoSheet.show(this); }

    /**
     * An empty queue opens the drawer instead. refresh rebuilds the whole sheet each time. The
     * one-element arrays let the row lambdas refer to the dialog and to refresh before either is
     * assigned.
     */
    private void showQueue() {
        if (queue.isEmpty()) {
            toggleDrawer();
            return;
        }
        queueEditing = false;
        LinearLayout content = ScoreDialogs.content(this);
        final Dialog[] reference = new Dialog[1];
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            try {
                content.removeAllViews();
                LinearLayout header = ScoreDialogs.card(this);
                content.addView(header, new LinearLayout.LayoutParams(-1, -2));
                ScoreDialogs.addRow(header, ScoreDialogs.row(this, L10n.t("我的乐谱"), true, () -> {
                    reference[0].dismiss();
                    toggleDrawer();
                }));
                LinearLayout card = ScoreDialogs.card(this);
                LinearLayout.LayoutParams cardParams =
                        new LinearLayout.LayoutParams(-1, -2);
                cardParams.topMargin = dp(20);
                content.addView(card, cardParams);
                // Entries whose project is missing or whose score is deleted are hidden from the
                // sheet but stay in queue, so positions in liveQueue can differ from positions in
                // queue.
                ArrayList<String> liveQueue = new ArrayList<>();
                ArrayList<String> liveLabels = new ArrayList<>();
                for (String id : queue) {
                    try {
                        if (id.startsWith("project:")) {
                            ProjectStore store = MusicStore.get(this).projectStore();
                            ProjectLibrary.Project project = store == null ? null
                                    : store.project(id.substring("project:".length()));
                            if (project != null) {
                                liveQueue.add(id);
                                liveLabels.add(project.title());
                            }
                            continue;
                        }
                        JSONObject saved = scores.load(id);
                        if (!saved.optBoolean("deleted")) {
                            liveQueue.add(id);
                            liveLabels.add(saved.optString("title"));
                        }
                    } catch (Exception exception) { Log.w("TAJScore", "Unavailable queue item", exception); }
                }
                for (int index = 0; index < liveQueue.size(); index++) {
                    String id = liveQueue.get(index);
                    boolean current = document != null && id.equals(document.optString("id"));
                    LinearLayout line = ParityUi.row(this);
                    line.setGravity(Gravity.CENTER_VERTICAL);
                    if (queueEditing) {
                        FrameLayout remove = new FrameLayout(this);
                        remove.setBackground(IosUi.shape(this, 0xFFFF3B30, 11));
                        remove.addView(new IosUi.Sym(this, "minus", Color.WHITE), new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.CENTER));
                        IosUi.press(remove, () -> {
                            queue.remove(id);
                            refreshQueuePosition();
                            if (queue.isEmpty()) reference[0].dismiss();
                            else refresh[0].run();
                        });
                        IosUi.describe(remove, L10n.t("从列表移除"));
                        LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(dp(22), dp(22));
                        removeParams.leftMargin = dp(16);
                        line.addView(remove, removeParams);
                    }
                    // While editing, tapping a row does nothing, so a tap cannot open a score by
                    // mistake.
                    line.addView(ScoreDialogs.row(this, liveLabels.get(index), true, queueEditing ? () -> {} : () -> {
                        reference[0].dismiss();
                        navigateQueueEntry(id, false);
                    }), new LinearLayout.LayoutParams(0, -2, 1));
                    if (queueEditing) {
                        // Runs twice, for -1 (up) and +1 (down). At either end a 36dp spacer takes
                        // the button's place so rows stay lined up. For example, with [A,B,C] row
                        // A gets a spacer above and a down button that targets B.
                        for (int direction = -1; direction <= 1; direction += 2) {
                            int targetIndex = index + direction;
                            if (targetIndex < 0 || targetIndex >= liveQueue.size()) {
                                line.addView(new View(this), new LinearLayout.LayoutParams(dp(36), dp(36)));
                                continue;
                            }
                            IosUi.Sym chevron = new IosUi.Sym(this, "chevron.down", IosUi.accent());
                            if (direction < 0) chevron.setRotation(180);
                            FrameLayout button = new FrameLayout(this);
                            button.addView(chevron, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
                            String target = liveQueue.get(targetIndex);
                            IosUi.press(button, () -> {
                                // Swaps by position in queue, not in liveQueue, because hidden
                                // entries can shift indexes between the two lists.
                                Collections.swap(queue, queue.indexOf(id), queue.indexOf(target));
                                refreshQueuePosition();
                                refresh[0].run();
                            });
                            IosUi.describe(button, L10n.t(direction < 0 ? "上移" : "下移"));
                            line.addView(button, new LinearLayout.LayoutParams(dp(36), dp(36)));
                        }
                        line.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
                    } else if (current) {
                        IosUi.Sym playing = new IosUi.Sym(this, "speaker.wave.2.fill", IosUi.accent());
                        LinearLayout.LayoutParams icon =
                                new LinearLayout.LayoutParams(dp(20), dp(20));
                        icon.rightMargin = dp(16);
                        line.addView(playing, icon);
                    }
                    ScoreDialogs.addRow(card, line);
                }
            } catch (Exception exception) {
                message(exception.getMessage());
            }
        };
        refresh[0].run();
        // The confirm button toggles edit mode; its label is found through the "sheet.confirm" tag
        // and switches between the edit and done texts.
        reference[0] = IosSheet.showEditable(this, L10n.t("当前队列"), L10n.t("关闭"),
                L10n.t("编辑"), content, () -> {
                    queueEditing = !queueEditing;
                    View confirm = reference[0].getWindow().getDecorView()
                            .findViewWithTag("sheet.confirm");
                    if (confirm instanceof TextView) {
                        String next = L10n.t(queueEditing ? "完成" : "编辑");
                        ((TextView) confirm).setText(next);
                        IosUi.describe(confirm, next);
                    }
                    refresh[0].run();
                });
    }

    /**
     * Works like navigateAfterSave but does nothing unless the editor is ready; the library opens
     * with request code 903.
     */
    private void libraryCompatibility() {
        if (!ready) return;
        Runnable action = () -> startActivityForResult(
                new Intent(this, ScoreLibraryActivity.class), REQ_SCORE);
        navigationAction = action;
        flushLyrics(() -> js("window.scoreStudioNavigate&&window.scoreStudioNavigate()"));
        forceNavigationIfUnanswered(action);
    }

    /**
     * Scans forward from the current score and opens the first entry that is neither a project,
     * nor image-only, nor empty, nor unloadable. For example, with [A, project:x, B] and A
     * current, project:x is skipped and B is opened. If the current id is not in the queue, index
     * is -1 and the loop never runs.
     */
    private void playNextInQueue() {
        if (document == null || !visible || closing) return;
        int index = queue.indexOf(document.optString("id"));
        for (int next = index + 1; index >= 0 && next < queue.size(); next++) {
            String id = queue.get(next);
            if (id.startsWith("project:")) continue;
            try {
                JSONObject candidate = scores.load(id);
                if (!candidate.optBoolean("imageOnly") && !candidate.optString("text").isEmpty()) {
                    navigateQueueEntry(id, true);
                    return;
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * A project entry is turned into a score, and its queue slot is replaced by that score's id so
     * later lookups by document id find it. Autoplay is set only while the activity is visible.
     */
    private void navigateQueueEntry(String id, boolean autoplayNext) {
        navigateAfterSave(() -> {
            try {
                JSONObject item;
                if (id.startsWith("project:")) {
                    ProjectStore store = MusicStore.get(this).requireProjects();
                    ProjectLibrary.Project project = store == null ? null
                            : store.project(id.substring("project:".length()));
                    item = project == null ? null : scoreForProject(project);
                } else {
                    item = scores.load(id);
                }
                if (item == null) throw new IOException("乐谱已移除");
                int current = queue.indexOf(id);
                if (current >= 0) queue.set(current, item.optString("id"));
                // Autoplay is reset when opening fails, so a later open does not start playing
                // unexpectedly.
                autoplay = autoplayNext && visible;
                openScore(item);
            } catch (Exception exception) {
                autoplay = false;
                message(exception.getMessage());
            }
        });
    }

    /**
     * Only the id is kept; the score is loaded again from storage after the save, so the newest
     * stored copy is opened.
     */
    private void navigate(JSONObject next) {
        String id = next.optString("id");
        navigateAfterSave(() -> {
            try { openScore(scores.load(id)); } catch (Exception exception) { message(exception.getMessage()); }
        });
    }

    JSONObject aiDocument() { return document; }

    String aiId() { return document == null ? "" : document.optString("id"); }

    ScoreAiJobs aiJobs() { return aiJobs; }

    String aiWork() { return document == null ? "" : document.optString("aiComposition"); }

    /**
     * True only when playback is set to "ai" and an AI composition id is present.
     */
    boolean aiSelected() {
        return document != null && "ai".equals(document.optString("playbackVersion"))
                && !aiWork().isEmpty();
    }

    boolean aiSupported() { return scores != null && scores.production() && document != null; }

    /**
     * When AI playback is not selected, the player gets an empty work and a null file.
     */
    private void syncAiSelection() {
        if (aiAudio != null) aiAudio.select(aiSelected() ? aiWork() : "",
                aiSelected() ? aiCloudFile() : null);
        syncAiTransport();
    }

    /**
     * AI actions are blocked when unsupported, when there are no jobs, while a job runs, or when a
     * job card is in recovery or has a result that is not done. Disabled buttons are drawn at 45%
     * alpha.
     */
    private void refreshAiButtons(boolean locallyReady) {
        boolean blocked = !aiSupported() || aiJobs == null || aiJobs.busy(aiId());
        ScoreAiJobs.Card card = aiJobs == null ? null : aiJobs.card(aiId());
        blocked = blocked || card != null && (card.status().equals("recovery")
                || card.result() != null && !card.status().equals("done"));
        boolean localImage = showingOriginalImage() && imageOnlyBitmap != null
                && !busy && !recognitionPending;
        if (localRecognizeButton != null) {
            // Local recognition needs the original image shown, its bitmap loaded and no work
            // pending; job blocking counts only when AI is supported.
            boolean enabled = localImage && (!aiSupported() || !blocked);
            localRecognizeButton.setEnabled(enabled);
            localRecognizeButton.setAlpha(enabled ? 1 : 0.45f);
        }
        if (aiRecognizeButton != null) {
            boolean enabled = !blocked && (locallyReady || localImage);
            aiRecognizeButton.setEnabled(enabled);
            aiRecognizeButton.setAlpha(enabled ? 1 : 0.45f);
        }
        if (aiArrangeButton != null) {
            boolean enabled = locallyReady && !blocked;
            aiArrangeButton.setEnabled(enabled);
            aiArrangeButton.setAlpha(enabled ? 1 : 0.45f);
            aiArrangeButton.setSelected(aiSelected());
            // The background tint is stronger (0.23 against 0.1) while AI playback is selected.
            aiArrangeButton.setBackground(IosUi.shape(this,
                    IosUi.accentSoft(aiSelected() ? 0.23f : 0.1f), 14));
        }
    }

    /*
     * Runs the AI side of the score studio page: recognition and free-play jobs, switching between the
     * local and AI versions, AI audio playback, sharing, and picking images. The current score lives
     * in the volatile `document`. Loads and writes run one at a time on the `io` executor, and their
     * results are posted back through the main-thread `handler`, where UI state changes. Most user
     * actions first save through `navigateAfterSave` or `flushLyrics`, then check that `aiId()` still
     * matches the id captured at the start. The `EditorWrites` token lets background work drop its
     * result once the editor session has been replaced or deactivated.
     */
    /** AI score studio containing editing, transport, revisions, and generated work controls. */

    /**
     * Reloads the score when the job revision for this id differs from the last one seen. The
     * reload runs on `io`, then is applied on the main thread. The editor is rebuilt only if the
     * notation text or the `imageOnly` flag changed; otherwise only the controls are re-synced.
     * Selection and button state are refreshed on every call.
     */
    private void refreshAi() {
        if (aiJobs == null || isDestroyed() || isFinishing()) return;
        String id = aiId();
        // Example: moving from score A (revision 3) to score B resets `aiRevision` to 0. If B
        // reports revision 2, the mismatch triggers a load.
        if (!id.equals(aiRevisionScore)) {
            aiRevisionScore = id;
            aiRevision = 0;
        }
        int revision = aiJobs.revision(id);
        // `aiRevision` is updated before the load finishes, so repeated calls don't queue
        // duplicate loads. A failed load is swallowed and is not retried until the revision
        // changes again.
        if (revision != aiRevision && aiSupported()) {
            aiRevision = revision;
            EditorWrites writes = editorWrites;
            io.execute(() -> {
                try {
                    JSONObject latest = scores.load(id);
                    handler.post(() -> {
                        // The result is discarded if the activity was destroyed, the score was
                        // switched, or the editor session was replaced while loading.
                        if (isDestroyed() || !id.equals(aiId()) || writes != editorWrites) return;
                        JSONObject previous = document;
                        document = latest;
                        if (writes != null) writes.latest = latest;
                        // Metadata-only updates keep the editor as it is. A change in text or
                        // image-only mode clears the cached bitmap and resets the editor.
                        if (!latest.optString("text").equals(previous.optString("text"))
                                || latest.optBoolean("imageOnly") != previous.optBoolean("imageOnly")) {
                            imageOnlyBitmap = null;
                            resetEditor();
                        }
                        syncAiSelection();
                        syncScrubber();
                        refreshNotationControls();
                        notifyAiDocument();
                    });
                } catch (Exception ignored) { }
            });
        }
        syncAiSelection();
        // Buttons are enabled only when the editor is ready, a document is loaded, and no busy,
        // recognition or arranging flag is set.
        refreshAiButtons(ready && document != null && !busy && !recognitionPending && !arranging);
    }

    void aiJobCard(LinearLayout stack) {
        ScoreAiDialogs.mountJobCard(this, stack);
    }

    /**
     * Reads the text from the web editor's bridge, so it reflects edits not yet stored. If the
     * editor isn't ready or the JS call fails, it falls back to the stored document text, or ""
     * when there is no document.
     */
    void aiLiveText(Consumer<String> consumer) {
        if (web == null || !ready) {
            consumer.accept(document == null ? "" : document.optString("text"));
            return;
        }
        call("JSON.parse(window.scoreStudioBridge.info()).text",
                value -> consumer.accept(String.valueOf(value)),
                () -> consumer.accept(document == null ? "" : document.optString("text")));
    }

    File aiCloudFile() {
        return scores == null ? null : scores.aiAudio(document);
    }

    /**
     * When the web editor isn't ready, the source is computed from the stored text on `io`, and
     * any failure yields an empty JSONObject. When the editor is ready, the bridge supplies it,
     * and a non-object reply also becomes empty. Either way the consumer is called on the main
     * thread.
     */
    void aiFreeSource(Consumer<JSONObject> consumer) {
        if (web == null || !ready) {
            String text = document == null ? "" : document.optString("text");
            io.execute(() -> {
                JSONObject source;
                try { source = new ScoreAiAnalyzer(this).freePlay(text, new ScoreAiClient.Cancel()); }
                catch (Exception ignored) { source = new JSONObject(); }
                JSONObject result = source;
                handler.post(() -> { if (!isDestroyed()) consumer.accept(result); });
            });
            return;
        }
        call("JSON.parse(window.scoreStudioBridge.freePlaySource())",
                value -> consumer.accept(value instanceof JSONObject json ? json : new JSONObject()),
                () -> consumer.accept(new JSONObject()));
    }

    /**
     * Asks for notification permission once, on API 33 and later. Then it saves, obtains consent,
     * and starts the job, re-checking the score id after each asynchronous step.
     */
    void aiStart(String action, String source, byte[] jpeg, boolean resetTakes) {
        if (!aiSupported()) return;
        String id = aiId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
                && !AppSettings.prefs(this).getBoolean("askedResourcePackNotifications", false)) {
            // The flag is written before the request, so the prompt appears at most once even if
            // the user declines.
            AppSettings.prefs(this).edit().putBoolean("askedResourcePackNotifications", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 504);
        }
        navigateAfterSave(() -> {
            if (!id.equals(aiId())) return;
            // `&&` binds tighter than `||`. Image consent is therefore needed for "recognize", or
            // when an original exists and no `aiRecognition` is stored yet. Notation consent is
            // needed only for "free-play".
            aiAuthorize(action.equals("recognize")
                            || hasOriginal() && !document.has("aiRecognition"),
                    action.equals("free-play"), () -> {
                if (!id.equals(aiId())) return;
                // `start` returns false when another job is in the way, and the user is told to
                // deal with the current task first.
                if (!aiJobs.start(id, action, source, jpeg, resetTakes, this::message))
                    message("请先处理当前 AI 任务");
            });
        });
    }

    /**
     * Asks for consent only when the pending job needs the model. The image and notation flags
     * come from the job's own state and its card kind.
     */
    void aiResume() {
        String id = aiId();
        Runnable resume = () -> {
            if (id.equals(aiId()) && !aiJobs.resume(id, this::message))
                message("请先处理当前 AI 任务");
        };
        ScoreAiJobs.Card card = aiJobs.card(id);
        if (aiJobs.requiresModel(id)) {
            aiAuthorize(aiJobs.wantsImage(id), card != null && card.kind().equals("free-play"), resume);
        } else {
            resume.run();
        }
    }

    /**
     * Only one consent flow can be live: the previous token is stopped and its dialog dismissed.
     * Each callback checks that its own `cancel` is still the current one, so replies from a
     * replaced flow are ignored. A null decline message means nothing is shown.
     */
    private void aiAuthorize(boolean sendsImages, boolean sendsNotation, Runnable approved) {
        ScoreAiClient.Cancel previous = aiAuthorization;
        if (previous != null) previous.stop();
        Dialog previousDialog = aiConsent;
        if (previousDialog != null) previousDialog.dismiss();
        ScoreAiClient.Cancel cancel = new ScoreAiClient.Cancel();
        aiAuthorization = cancel;
        ScoreAiDialogs.authorize(this, sendsImages, sendsNotation, cancel, done -> {
            if (aiAuthorization != cancel) return;
            aiAuthorization = null;
            aiConsent = null;
            approved.run();
        }, message -> {
            if (aiAuthorization != cancel) return;
            aiAuthorization = null;
            aiConsent = null;
            if (message != null) message(message);
        }, dialog -> aiConsent = dialog);
    }

    /**
     * Saves before passing the adopt or reject decision to the jobs for the same score.
     */
    void aiDecide(boolean adopt) {
        String id = aiId();
        navigateAfterSave(() -> {
            if (id.equals(aiId())) aiJobs.decide(id, adopt, this::message);
        });
    }

    /**
     * Accepts only "local" or "ai" and stops playback before switching. The store receives `() ->
     * writes.active`, so it can see the session end mid-write. A missing view input raises
     * `Changed`, whose text comes from `ScoreAiJobs.message`. `completion` runs only if this
     * session is still the active editor.
     */
    void aiSelect(String kind, Runnable completion) {
        if (document == null || !(kind.equals("local") || kind.equals("ai"))) return;
        String id = aiId();
        stop();
        navigateAfterSave(() -> {
            EditorWrites writes = editorWrites;
            io.execute(() -> {
                try {
                    if (writes == null || !writes.active || !id.equals(aiId())) return;
                    ProjectLibrary.Input lyrics = ScoreFiles.viewInput(writes.latest);
                    if (lyrics == null) throw new ScoreAiInput.Changed();
                    JSONObject latest = scores.selectAiVersion(id, lyrics.projectID(), kind,
                            () -> writes.active);
                    writes.latest = latest;
                    handler.post(() -> {
                        if (activeEditor(writes)) {
                            publishScore(writes, latest);
                            refreshAi();
                            syncScrubber();
                            if (completion != null) completion.run();
                        }
                    });
                } catch (Exception failure) {
                    handler.post(() -> message(ScoreAiJobs.message(failure)));
                }
            });
        });
    }

    /**
     * Does nothing without a session, with an empty id, or with no stored recognition. The current
     * recognition value and its job id are captured on the main thread before queuing, so the
     * clear targets what was seen at call time.
     */
    void aiClearRecognition() {
        EditorWrites writes = editorWrites;
        String id = aiId();
        if (writes == null || id.isEmpty()) return;
        JSONObject previous = writes.latest;
        if (previous == null || !previous.has("aiRecognition")) return;
        String current = previous.optString("aiRecognition");
        String activeJob = previous.optString("aiRecognitionJobID");
        io.execute(() -> {
            try {
                if (!writes.active) return;
                ProjectLibrary.Input lyrics = ScoreFiles.viewInput(previous);
                if (lyrics == null) throw new ScoreAiInput.Changed();
                JSONObject latest = scores.clearAiRecognition(id, lyrics.projectID(), current,
                        activeJob, () -> writes.active);
                writes.latest = latest;
                handler.post(() -> publishScore(writes, latest));
            } catch (Exception failure) {
                handler.post(() -> message(ScoreAiJobs.message(failure)));
            }
        });
    }

    /**
     * For the local version, lyrics are flushed first and then the page's audition button is
     * clicked. For the AI version, audio needs either a cloud file or an installed engine pack; if
     * neither exists, the download notice is shown instead.
     */
    void toggleScorePlayback() {
        if (!aiSelected()) {
            flushLyrics(() -> js("document.getElementById('btn-audition').click()"));
            return;
        }
        if (!aiSupported() || aiAudio == null) return;
        // Pause the shared playback service before the AI audition starts.
        if (PlaybackService.current != null) PlaybackService.current.pause();
        if (aiCloudFile() == null && ScoreEnginePack.get(this).installed() == null) {
            ScoreAiDialogs.downloadNotice(this, () -> ScoreAiDialogs.showResources(this));
            return;
        }
        syncAiSelection();
        aiAudio.toggle();
    }

    /**
     * Without a player, an idle state with zero values is reported.
     */
    ScoreAiPlayback.State aiPlayback() {
        return aiAudio == null ? new ScoreAiPlayback.State(false, false, 0.0, 0, 0) : aiAudio.state();
    }

    void observeAiPlayback(View view, Runnable callback) {
        observeAttached(view, callback, aiPlaybackObservers);
    }

    /**
     * Runs the callback on document changes while the view stays attached.
     */
    void observeAiDocument(View view, Runnable callback) {
        observeAttached(view, callback, aiDocumentObservers);
    }

    /**
     * The callback is registered on each attach and removed on detach. It runs right away so the
     * view shows the current state. If the view is already attached, it is added now, because no
     * attach event will come for the current attachment.
     */
    private void observeAttached(View view, Runnable callback, Set<Runnable> callbacks) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                callbacks.add(callback);
                callback.run();
            }

            @Override
            public void onViewDetachedFromWindow(View ignored) {
                callbacks.remove(callback);
            }
        });
        if (view.isAttachedToWindow()) {
            callbacks.add(callback);
            callback.run();
        }
    }

    private void notifyAiDocument() {
        // Iterating a copy lets callbacks attach or detach views, changing the set, without a
        // ConcurrentModificationException.
        for (Runnable callback : new ArrayList<>(aiDocumentObservers)) callback.run();
    }

    void aiTaskShown(boolean visible) {
        if (aiTaskShown == visible) return;
        aiTaskShown = visible;
        syncAiTransport();
    }

    /**
     * In AI mode the progress row shows unless a task card is visible. The scrubber is hidden in
     * AI mode or while a task card is shown. Playback details are updated only in AI mode.
     */
    private void syncAiTransport() {
        if (aiProgress == null || play == null || aiAudio == null) return;
        boolean ai = aiSelected();
        aiProgress.setVisibility(ai && !aiTaskShown ? View.VISIBLE : View.GONE);
        if (scrubberBand != null) scrubberBand.setVisibility(ai || aiTaskShown ? View.GONE : View.VISIBLE);
        transport.setBackgroundColor(ai ? (IosUi.dark() ? 0xFF000000 : 0xFFF2F2F7)
                : scoreTransportBackground());
        if (!ai) return;
        ScoreAiPlayback.State state = aiPlayback();
        play.setText(state.active() ? "Ⅱ" : "▶");
        play.setContentDescription(L10n.t(state.active() ? "停止" : "试听"));
        // While preparing, the bar shows preparation progress; otherwise it shows position /
        // duration. The value is clamped to 0..1 and scaled by 1000. Example: position 30 of
        // duration 120 gives 0.25, which becomes 250.
        double ready = state.preparing() ? state.progress()
                : state.duration() > 0 ? state.position() / (double) state.duration() : 0;
        aiBar.setProgress((int) Math.round(Math.max(0, Math.min(1, ready)) * 1000));
        aiBar.setContentDescription(L10n.t("AI 播放进度") + ", " + state.clock());
        // Example: progress 0.374 is shown as 37%.
        aiCaption.setText(state.preparing()
                ? L10n.t("正在本机演奏") + " " + Math.round(state.progress() * 100) + "%"
                : L10n.t("AI 版本"));
        aiTime.setText(state.clock());
        for (Runnable observer : new ArrayList<>(aiPlaybackObservers)) observer.run();
    }

    void aiShare() {
        if (aiSelected()) ScoreAiDialogs.share(this, aiId(), aiWork());
    }

    /**
     * Keeps only one export sheet open, and dismissing a sheet always runs its cancel. The
     * identity check stops a late dismissal of an older sheet from clearing the fields that now
     * belong to a newer one.
     */
    void trackAiExport(Dialog sheet, Runnable cancel) {
        Dialog previous = aiExportSheet;
        if (previous != null) previous.dismiss();
        aiExportSheet = sheet;
        cancelAiExport = cancel;
        sheet.setOnDismissListener(dialog -> {
            cancel.run();
            if (aiExportSheet == sheet) {
                aiExportSheet = null;
                cancelAiExport = null;
            }
        });
    }

    void aiShareFile(File file) {
        // When the activity is finishing, nothing will share the file, so it is deleted.
        if (isFinishing() || isDestroyed()) { file.delete(); return; }
        Uri uri = Uri.parse("content://" + getPackageName() + ".audio-share/" + file.getName());
        // The read grant together with the ClipData lets the receiving app open the content URI.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("ai-work", uri));
        startActivity(Intent.createChooser(intent, L10n.t("分享")));
    }

    /**
     * Stores the reply for the activity result, then opens either the document picker or a camera
     * capture that writes into a URI from `ScoreCameraProvider`. If launching fails, that URI is
     * discarded and the reply cleared.
     */
    void aiChooseImage(boolean fromCamera, Consumer<byte[]> completion) {
        aiImageReply = completion;
        stop();
        try {
            if (!fromCamera) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), REQ_AI_IMAGE);
                return;
            }
            cameraUri = ScoreCameraProvider.create(this);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Grant flags cover ClipData URIs, which is what gives the camera app write access to
            // the `EXTRA_OUTPUT` target.
            capture.setClipData(ClipData.newRawUri("score-ai-camera", cameraUri));
            startActivityForResult(capture, REQ_AI_CAMERA);
        } catch (Exception failure) {
            ScoreCameraProvider.discard(this, cameraUri);
            cameraUri = null;
            aiImageReply = null;
            message("无法打开图片来源。");
        }
    }

    /**
     * On `io`, it reads the image with a size bound, decodes it, and shows the crop review on the
     * main thread. The chosen crop is compressed to JPEG at quality 95 on `io` and handed to
     * `completion` on the main thread. OutOfMemoryError is caught alongside exceptions.
     */
    private void aiReadCrop(Uri source, boolean deleteAfter, Consumer<byte[]> completion) {
        io.execute(() -> {
            try {
                byte[] input;
                try (InputStream stream = getContentResolver().openInputStream(source)) {
                    input = bounded(stream, MAX_IMAGE);
                } finally {
                    // A temporary camera file is discarded whether or not the read succeeds.
                    if (deleteAfter) ScoreCameraProvider.discard(this, source);
                }
                android.graphics.Bitmap bitmap = ScoreImageReview.decode(input);
                handler.post(() -> {
                    // The decoded bitmap is recycled if the activity is gone before review.
                    if (isDestroyed()) { bitmap.recycle(); return; }
                    imageReview = new ScoreImageReview(this, bitmap, selected -> io.execute(() -> {
                        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            if (!selected.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, output))
                                throw new IOException("谱图保存失败");
                            byte[] jpeg = output.toByteArray();
                            handler.post(() -> { if (!isDestroyed()) completion.accept(jpeg); });
                        } catch (Exception failure) {
                            handler.post(() -> message("谱图保存失败"));
                        } finally {
                            // The selected bitmap is recycled after compression, on success or
                            // failure.
                            selected.recycle();
                        }
                    }));
                    imageReview.show();
                });
            } catch (Exception | OutOfMemoryError failure) {
                handler.post(() -> message("图片读取失败，请重试。"));
            }
        });
    }

    private void pickImage() {
        stop();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), REQ_IMAGE);
    }

    /**
     * Requires the score OCR resource pack first. A non-null `cameraUri` means a capture is
     * already outstanding, so the request is ignored. With a ready editor, the action is stored in
     * `navigationAction`, lyrics are flushed and the page is asked to navigate, and the action is
     * also passed to `forceNavigationIfUnanswered`.
     */
    private void captureScore() {
        Runnable action = () -> ResourcePackPrompt.require(this, ResourcePacks.Pack.SCORE_OCR, () -> {
            if (cameraUri != null) return;
            stop();
            try {
                cameraUri = ScoreCameraProvider.create(this);
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                capture.setClipData(ClipData.newRawUri("score-camera", cameraUri));
                startActivityForResult(capture, REQ_CAMERA);
            } catch (android.content.ActivityNotFoundException ignored) {
                ScoreCameraProvider.discard(this, cameraUri);
                cameraUri = null;
                message("相机不可用，请使用导入图片。");
            } catch (Exception failure) {
                ScoreCameraProvider.discard(this, cameraUri);
                cameraUri = null;
                message("相机照片读取失败，请重试。");
            }
        });
        if (web != null && ready) {
            navigationAction = action;
            flushLyrics(() -> js("window.scoreStudioNavigate&&window.scoreStudioNavigate()"));
            forceNavigationIfUnanswered(action);
        } else {
            action.run();
        }
    }

    /*
     * Hosts a score editor web page in a WebView and feeds it score images from the gallery, the
     * camera or a picker screen. onActivityResult sends each returned image through a capped
     * background read on the single io executor, then a crop review dialog, then recognition. Score
     * picks either build a fresh surface when no WebView exists or navigate the live page. Client
     * serves every page request itself from one fixed https host, answering draft data, images and the
     * bridge script from in-memory state and refusing all else. On a render crash it tears the WebView
     * down and offers a reload that re-checks the saved score, while Bridge passes page messages to
     * the main thread only for the current generation.
     */
  /**
   * Byte cap for an image read in reviewImage, 25 × 1024 × 1024; bounded throws once the running
   * total passes it.
   */
  private static final int MAX_IMAGE = 26214400;
  /**
   * Byte cap handed to ScoreStudioRuntime.resource for ordinary page assets.
   */
  private static final int MAX_ASSET = 83886080;
  /**
   * Longest payload, in characters, that Bridge.postMessage forwards; longer messages are dropped
   * without any reply.
   */
  private static final int MAX_SCORE_MESSAGE = 75000000;
  /**
   * Request codes must stay distinct, because onActivityResult routes purely on them; the two
   * REQ_AI codes bypass the review dialog and go to aiReadCrop.
   */
  private static final int REQ_IMAGE = 902;
  private static final int REQ_CAMERA = 904;

  private static final int REQ_SCORE = 903;
  private static final int REQ_AI_IMAGE = 921;
  private static final int REQ_AI_CAMERA = 922;
  /**
   * The only origin the page may load from; local() also demands https and no explicit port.
   */
  private static final String SCORE_HOST = "appassets.androidplatform.net";

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // AI image results take the camera photo from cameraUri and gallery picks from the intent; the
    // reply is taken and cleared before the result is checked, so one request is never answered
    // twice.
    if (requestCode == REQ_AI_IMAGE || requestCode == REQ_AI_CAMERA) {
      Uri uri = requestCode == REQ_AI_CAMERA ? cameraUri : data == null ? null : data.getData();
      // Cleared so a later camera result cannot reuse this photo.
      if (requestCode == REQ_AI_CAMERA) cameraUri = null;
      Consumer<byte[]> reply = aiImageReply;
      aiImageReply = null;
      if (resultCode == RESULT_OK && uri != null && reply != null) {
        aiReadCrop(uri, requestCode == REQ_AI_CAMERA, reply);
      } else if (requestCode == REQ_AI_CAMERA) ScoreCameraProvider.discard(this, uri);
      return;
    }
    if (requestCode == REQ_IMAGE && resultCode == RESULT_OK && data != null
        && data.getData() != null) {
      // Gallery images are not temporary, so reviewImage keeps the source unless it lies in the
      // incoming-image cache.
      reviewImage(data.getData(), false);
    } else if (requestCode == REQ_CAMERA) {
      Uri uri = cameraUri;
      cameraUri = null;
      if (resultCode == RESULT_OK && uri != null) reviewImage(uri, true);
      else ScoreCameraProvider.discard(this, uri);
    } else if (requestCode == REQ_SCORE && resultCode == RESULT_OK && data != null) {
      // No page exists yet, so state is prepared first and createSurface at the end builds it; the
      // camera, blank and image-only branches return early and never reach it.
      if (web == null) {
        try {
          imageOnlyBitmap = null;
          ArrayList<String> nativeImages = data.getStringArrayListExtra("queue");
          if (nativeImages != null) {
            queue.clear();
            queue.addAll(nativeImages);
          }
          // With no page to call, importWhenReady is set instead and the old document is dropped.
          if (data.getBooleanExtra("import", false)) {
            document = null;
            clearSourceBinding();
            importWhenReady = true;
          } else if (data.getBooleanExtra("camera", false)) {
            captureScore();
            return;
          } else if (data.getBooleanExtra("blank", false)) {
            createBlank();
            return;
          } else {
            JSONObject chosenScore = scores.load(data.getStringExtra("score"));
            if (chosenScore.optBoolean("imageOnly")) {
              showImageOnly(chosenScore);
              return;
            }
            // The score is stamped and committed before it becomes the document, so the opened
            // time is stored first.
            chosenScore.put("opened", System.currentTimeMillis());
            scores.commit(chosenScore);
            document = chosenScore;
            clearSourceBinding();
          }
          createSurface();
        } catch (Exception e) {
          message(e.getMessage());
        }
      } else if (data.getBooleanExtra("import", false)) {
        // A live page runs the import itself through its own hook, if the page defines one.
        clearSourceBinding();
        js("window.scoreStudioImport&&window.scoreStudioImport()");
      } else if (data.getBooleanExtra("camera", false)) captureScore();
      else if (data.getBooleanExtra("blank", false)) createBlank();
      else {
        try {
          ArrayList<String> nativeImages = data.getStringArrayListExtra("queue");
          if (nativeImages != null) {
            queue.clear();
            queue.addAll(nativeImages);
            // The queue position is refreshed only when a new queue arrived.
            refreshQueuePosition();
          }
          navigate(scores.load(data.getStringExtra("score")));
        } catch (Exception e) {
          message(e.getMessage());
        }
      }
    }
  }

  /**
   * The source is read and decoded on io, the review dialog is shown on the main thread, and the
   * reviewed bitmap is encoded back on io before recognition starts on the main thread.
   */
  private void reviewImage(Uri uri, boolean temporary) {
    io.execute(() -> {
      try {
        byte[] bytes;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          // Capped at MAX_IMAGE; a larger file throws and ends in the failure message below.
          bytes = bounded(input, MAX_IMAGE);
        } finally {
          // The source is read once; temporary camera files and cached incoming images are dropped.
          if (temporary) ScoreCameraProvider.discard(this, uri);
          else if ("file".equals(uri.getScheme())
              && uri.getPath() != null
              && uri.getPath().startsWith(new File(getCacheDir(), "incoming-image").getPath())) {
            // Runs in finally, so the cached file is deleted whether the read succeeded or not.
            new File(uri.getPath()).delete();
          }
        }
        Bitmap source = ScoreImageReview.decode(bytes);
        handler.post(
            () -> {
              // The activity may have closed during decoding; the bitmap is recycled so it is not
              // held.
              if (isDestroyed()) {
                source.recycle();
                return;
              }
              imageReview =
                  new ScoreImageReview(
                      this,
                      source,
                      reviewed ->
                          io.execute(
                              () -> {
                                try {
                                  ByteArrayOutputStream png = new ByteArrayOutputStream();
                                  // Encoded as JPEG at quality 95; a false return becomes an
                                  // IOException whose message is shown.
                                  if (!reviewed.compress(Bitmap.CompressFormat.JPEG, 95, png)) {
                                    throw new IOException("谱图保存失败");
                                  }
                                  byte[] corrected = png.toByteArray();
                                  handler.post(
                                      () -> {
                                        if (isDestroyed()) return;
                                        // Recognition state is set before either branch; with no
                                        // WebView a fresh surface is built with no document, with
                                        // a ready page its recognize hook is called, and a page
                                        // not yet ready gets no call here.
                                        clearSourceBinding();
                                        newRecognition = true;
                                        beginRecognition(corrected);
                                        refreshNotationControls();
                                        if (web == null) {
                                          imageOnlyBitmap = null;
                                          document = null;
                                          createSurface();
                                        } else if (ready) {
                                          js(
                                              "window.scoreStudioRecognize&&window.scoreStudioRecognize()");
                                        }
                                      });
                                } catch (Exception e) {
                                  handler.post(
                                      () -> {
                                        if (!isDestroyed()) message(e.getMessage());
                                      });
                                } finally {
                                  // Recycled in finally on success and failure alike; the encoded
                                  // byte array no longer depends on the bitmap.
                                  reviewed.recycle();
                                }
                              }));
              imageReview.show();
            });
      } catch (Exception | OutOfMemoryError e) {
        handler.post(
            () -> {
              if (!isDestroyed()) {
                message(temporary ? "相机照片读取失败，请重试。" : "图片导入失败：" + e.getMessage());
              }
            });
      }
    });
  }

  /**
   * Pack lookup uses the path without its leading slash, while the asset path keeps it: "/a.js" is
   * checked as "a.js" and opened as "score-studio/a.js". A pack file that is not downloaded throws
   * FileNotFoundException.
   */
  static InputStream studioFile(Context context, String path) throws IOException {
    // Files that belong to the downloaded recognition pack are served from it; the rest from assets.
    String relative = path.startsWith("/") ? path.substring(1) : path;
    if (!ResourcePacks.contains(ResourcePacks.Pack.SCORE_OCR, relative)) {
      return context.getAssets().open("score-studio" + path);
    }
    File file = ResourcePacks.file(ResourcePacks.Pack.SCORE_OCR, relative);
    if (file == null) throw new FileNotFoundException("Score recognition model not downloaded");
    return new FileInputStream(file);
  }

  /**
   * Reads 16 KiB at a time and throws as soon as the running total passes max, before writing that
   * chunk; exactly max bytes is allowed. With max 10 and reads of 8 then 3, the total 11 throws.
   * The stream is left open for the caller to close.
   */
  static byte[] bounded(InputStream input, int max) throws IOException {
    if (input == null) throw new IOException("文件读取失败");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    int read, total = 0;
    while ((read = input.read(buffer)) != -1) {
      total += read;
      if (total > max) throw new IOException("文件过大");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * getPort returns -1 only when the URL names no port, so an explicit ":443" is rejected as well.
   */
  private static boolean local(Uri uri) {
    return "https".equals(uri.getScheme())
        && SCORE_HOST.equals(uri.getHost())
        && uri.getPort() == -1;
  }

  private static WebResourceResponse response(String type, byte[] bytes, int code) {
    return response(type, new ByteArrayInputStream(bytes), code);
  }

  /**
   * Every response is uncached and carries cross-origin isolation headers plus a content policy
   * limited to this origin, blobs and data URLs. The reason phrase is OK for 200, Not Found for
   * 404 and Forbidden for any other code.
   */
  private static WebResourceResponse response(String type, InputStream body, int code) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("Cross-Origin-Opener-Policy", "same-origin");
    headers.put("Cross-Origin-Embedder-Policy", "require-corp");
    headers.put(
        "Content-Security-Policy",
        "default-src 'self' blob:; script-src 'self' 'wasm-unsafe-eval'; style-src 'self' 'unsafe-inline'; font-src 'self' data:; img-src 'self' blob: data:; connect-src 'self'; frame-src 'none'; object-src 'none'");
    return new WebResourceResponse(
        type,
        "UTF-8",
        code,
        code == 200 ? "OK" : code == 404 ? "Not Found" : "Forbidden",
        headers,
        body);
  }

  /**
   * Matches by case-sensitive suffix, so "x.JS" falls through to application/octet-stream.
   */
  static String mime(String path) {
    if (path.endsWith(".js") || path.endsWith(".mjs")) return "text/javascript";
    if (path.endsWith(".wasm")) return "application/wasm";
    if (path.endsWith(".css")) return "text/css";
    if (path.endsWith(".html")) return "text/html";
    if (path.endsWith(".json")) return "application/json";
    if (path.endsWith(".woff2")) return "font/woff2";
    if (path.endsWith(".otf")) return "font/otf";
    if (path.endsWith(".png")) return "image/png";
    return "application/octet-stream";
  }

  private final class Client extends WebViewClient {
    private final EditorWrites owner;

    Client(EditorWrites writes) {
      owner = writes;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Returning true cancels navigation, so the WebView only follows links on the local host.
      return !local(request.getUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
        WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();

      // Page blob URLs are left to the WebView, but only while this editor is active.
      if (owner.active && ScoreStudioRuntime.pageBlob(uri)) return null;
      // An inactive editor, any other host or any non-GET method gets an empty 403.
      if (!owner.active || !local(uri) || !request.getMethod().equals("GET")) {
        return response("text/plain", new byte[0], 403);
      }
      try {
        String path = uri.getPath();
        // Paths with "..", a backslash or a NUL character are rejected; the catch turns that into
        // a 404.
        if (path == null || path.contains("..") || path.contains("\\") || path.indexOf(0) >= 0) {
          throw new IOException("Invalid path");
        }
        byte[] bytes;
        String mimeType = "text/javascript";
        switch (path) {
          // Draft fields fall back to empty strings when there is no document; display preferences
          // are read fresh for every request.
          case "/draft.json":
            JSONObject value = owner.latest;
            ScoreStudioPreferences preferences =
                ScoreStudioPreferences.parse(getPreferences(MODE_PRIVATE).getString("display", null));
            bytes =
                new JSONObject()
                    .put("text", value == null ? "" : value.optString("text"))
                    .put("initialText", value == null ? "" : value.optString("initialText"))
                    .put("sourceMap", value == null ? "" : value.optString("sourceMap"))
                    .put("performance", value != null ? value.optString("performance") : "")
                    .put("classicAmbience", true)
                    .put("styleTheme", StyleThemes.id())
                    .put("eightBitMode", StyleThemes.eightBit())
                    .put("language", AppSettings.language(ScoreStudioActivity.this))
                    .put("hasPreview", value != null && scores.hasImage(value, "preview.png"))
                    .put("display", new JSONObject(preferences.json()))
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            mimeType = "application/json";
            break;
          case "/original.jpg":
            bytes = scores.image(owner.latest, "original.jpg");
            mimeType = "image/jpeg";
            break;
          case "/import.jpg":
            // A null value here becomes an empty 404 below.
            bytes = importing;
            mimeType = "image/jpeg";
            break;
          case "/android-bridge.js":
            try (InputStream bridge = getAssets().open("score-host/bridge.js")) {
              // The bridge script is capped at 128,000 bytes.
              bytes = bounded(bridge, 128 * 1000);
            }
            break;
          default:
            boolean legacy = ScoreStudioRuntime.legacy(ScoreStudioActivity.this);
            InputStream direct = ScoreStudioRuntime.legacyScript(ScoreStudioActivity.this, path, legacy);
            // Legacy scripts are streamed directly without the MAX_ASSET cap.
            if (direct != null) return response("text/javascript", direct, 200);
            bytes =
                ScoreStudioRuntime.resource(
                    ScoreStudioActivity.this, path, legacy, MAX_ASSET, name -> studioFile(ScoreStudioActivity.this, name));
            mimeType = mime(path);
            break;
        }
        return response(mimeType, bytes == null ? new byte[0] : bytes, bytes == null ? 404 : 200);
      } catch (Exception e) {
        return response("text/plain", new byte[0], 404);
      }
    }

    /**
     * Only the reload for the crash that captured myGeneration proceeds, and only while no WebView
     * exists. The saved score is reloaded on io; it is kept only if the id still matches, it is
     * not deleted and its project input is unchanged. When the document had no project input,
     * production builds drop it.
     */
    private void reloadSurface(int myGeneration) {
      if (isDestroyed()
          || isFinishing()
          || web != null
          || bridgeGeneration != myGeneration) return;
      io.execute(
          () -> {
            long expectedRequest;
            JSONObject nativeDocument = null;
            ProjectLibrary.Input current = null;
            JSONObject expected = owner.latest;
            try {
              if (expected != null) {
                String id = expected.getString("id");
                ProjectLibrary.Input initial = ScoreFiles.viewInput(expected);
                JSONObject loaded = scores.load(id);
                ProjectLibrary.Input reopened = ScoreFiles.viewInput(loaded);
                if (!id.equals(loaded.optString("id")) || loaded.optBoolean("deleted")) {
                  reopened = null;
                } else if (initial == null) {
                  if (scores.production()) reopened = null;
                  else nativeDocument = loaded;
                } else if (reopened == null || !initial.projectID().equals(reopened.projectID())) {
                  reopened = null;
                } else {
                  nativeDocument = loaded;
                }
                current = reopened;
              }
              // The saved recognition request is read on both paths, so the main-thread step can
              // compare it.
              expectedRequest = owner.savedRecognitionRequest;
            } catch (Exception retry) {
              Log.w("TAJScore", "Cannot reopen the saved score", retry);
              nativeDocument = null;
              expectedRequest = owner.savedRecognitionRequest;
            }
            ProjectLibrary.Input resolvedInput = current;
            JSONObject resolvedDocument = nativeDocument;
            long activeRequest = expectedRequest;
            boolean savedStillMissing = expected != null && nativeDocument == null;
            handler.post(
                () -> {
                  // The guards are repeated because a new surface or generation may have arrived
                  // while io was loading.
                  if (isDestroyed()
                      || isFinishing()
                      || web != null
                      || bridgeGeneration != myGeneration) return;
                  if (resolvedInput != null) {
                    // The project's input changed while loading; load again.
                    ProjectStore store = MusicStore.get(ScoreStudioActivity.this).projectStore();
                    ProjectLibrary.Project active =
                        store == null ? null : store.byContent("score", resolvedInput.scoreID());
                    // If the store now maps this score to another project or a newer input
                    // generation, reloadSurface runs again and repeats every check.
                    if (active == null
                        || !resolvedInput.projectID().equals(active.id())
                        || resolvedInput.generation() != active.inputGeneration()) {
                      reloadSurface(myGeneration);
                      return;
                    }
                  }
                  document = resolvedDocument;
                  currentProject = resolvedInput == null ? null : resolvedInput.projectID();
                  // A pending import is dropped when the saved score vanished outside a new
                  // recognition, or when the import belongs to the request already saved with the
                  // editor.
                  if ((savedStillMissing && !newRecognition)
                      || (importing != null && recognitionRequest == activeRequest)) {
                    importing = null;
                    clearSourceBinding();
                  }
                  recognitionFailed = false;
                  // Pending only if an import survived the check above.
                  recognitionPending = importing != null;
                  if (resolvedDocument == null) {
                    queue.clear();
                    selectFirstWhenReady = false;
                  } else if (!queue.contains(resolvedDocument.optString("id"))) {
                    queue.add(resolvedDocument.optString("id"));
                  }
                  // An image-only score without a pending import gets the image-only surface;
                  // everything else rebuilds the editor.
                  if (resolvedDocument != null
                      && resolvedDocument.optBoolean("imageOnly")
                      && importing == null) {
                    bindImageOnlySource(resolvedDocument);
                    createImageOnlySurface();
                    rememberScore();
                  } else resetEditor();
                });
          });
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true keeps the app alive; a crash from a WebView other than the current one
      // needs no cleanup.
      if (view != web) return true;
      stop();
      ready = false;
      busy = false;
      autoplay = false;
      // Only the head lyric command is finished, with a false result.
      if (!lyricCommands.isEmpty()) finishLyricCommand(lyricCommands.peek(), false);
      replies.clear();
      replyFailures.clear();
      retireEditor();
      surface.removeView(view);
      view.destroy();
      web = null;
      transport.setVisibility(View.GONE);
      refreshNotationControls();
      // Captured so taps after a later crash cannot reopen for this one.
      int myGeneration = bridgeGeneration;
      TextView reopen = control(L10n.t("编辑器已中断，点按重新打开"), () -> reloadSurface(myGeneration));
      // This listener takes the place of any set by control, and it disables the button first so
      // repeated taps start only one reload.
      reopen.setOnClickListener(
          clicked -> {
            clicked.setEnabled(false);
            reloadSurface(myGeneration);
          });
      surface.addView(reopen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        dp(80.0F), Gravity.CENTER));
      return true;
    }
  }
}
