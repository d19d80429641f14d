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
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class ScoreStudioActivity extends PageActivity {
    /**
     * Runs on the main looper, so io tasks use it to touch views and activity state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued file jobs run one after another in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ScoreFiles scores;
    private WebView web;
    private ProjectDrawer drawer;
    private View waitHud;
    private View recognitionAbandonButton;
    private View styleToast;
    private View localRecognizeButton;
    private View aiRecognizeButton;
    private View aiArrangeButton;
    private ScoreAiJobs aiJobs;
    private ScoreAiPlayback aiAudio;
    /**
     * Volatile, so a write on one thread is seen by reads on any other.
     */
    private volatile JSONObject document;
    private boolean ready;
    private boolean visible;
    private boolean busy;
    /**
     * Bytes of the imported image; fallBackAfterRecognition does nothing while this is null, and
     * it is cleared once a score is opened or the fallback save succeeds.
     */
    private volatile byte[] importing;
    private Bitmap imageOnlyBitmap;
    private boolean editing, immersive, arranging, autoplay, closing;
    private boolean staff, degrees;
    private boolean queueEditing;
    private boolean selectFirstWhenReady;
    private boolean sendingLyrics;
    private boolean recognitionFailed;
    private boolean recognitionPending;
    private volatile boolean newRecognition;
    private volatile ProjectLibrary.Input recognitionInput;
    private String sourceSongId;
    private String sourceImage;
    /**
     * Holds the action that is waiting for the editor to finish saving; it is compared by
     * identity, so replacing or clearing it cancels an earlier timeout.
     */
    private Runnable navigationAction;
    /**
     * Marks the current editor session; a background result whose EditorWrites is no longer this
     * one is dropped.
     */
    private EditorWrites editorWrites;
    private LyricCommand pendingLyricHide;
    /**
     * Reply callbacks keyed by integer; they are cleared whenever the page is destroyed, so no
     * callback from an old page ever runs.
     */
    private final HashMap<Integer, Consumer<Object>> replies = new HashMap<>();
    private final HashMap<Integer, Runnable> replyFailures = new HashMap<>();
    private final ArrayDeque<LyricCommand> lyricCommands = new ArrayDeque<>();
    /**
     * Ids in play order; plain ids are score ids, and ids with the "project:" prefix name
     * projects.
     */
    private final ArrayList<String> queue = new ArrayList<>();
    /**
     * Tags each recognition attempt; background tasks capture it and discard their result if it
     * has changed.
     */
    private long recognitionRequest;

    /**
     * Shared between the main thread and io tasks: active is read on the io thread and is also
     * passed to saveBlankOriginal as a cancel check, latest holds the newest saved JSON, and
     * savedRecognitionRequest records which request that save belongs to.
     */
    private static final class EditorWrites {
        volatile boolean active = true;
        volatile JSONObject latest;
        String pendingPerformance;
        long savedRecognitionRequest;
        EditorWrites(JSONObject latest) { this.latest = latest; }
    }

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
                new Intent(this, ScoreLibraryActivity.class), 903);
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
}
