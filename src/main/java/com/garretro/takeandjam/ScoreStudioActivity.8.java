/*
 * Runs the AI side of the score studio page: recognition and free-play jobs, switching between the
 * local and AI versions, AI audio playback, sharing, and picking images. The current score lives
 * in the volatile `document`. Loads and writes run one at a time on the `io` executor, and their
 * results are posted back through the main-thread `handler`, where UI state changes. Most user
 * actions first save through `navigateAfterSave` or `flushLyrics`, then check that `aiId()` still
 * matches the id captured at the start. The `EditorWrites` token lets background work drop its
 * result once the editor session has been replaced or deactivated.
 */
package com.garretro.takeandjam;
import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONObject;

/** AI score studio containing editing, transport, revisions, and generated work controls. */
public final class ScoreStudioActivity extends PageActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means file loads and writes run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ScoreFiles scores;
    private WebView web;
    /**
     * Assigned on the main thread and volatile, so any thread that reads it sees the newest
     * reference.
     */
    private volatile JSONObject document;
    private TextView play;
    /**
     * Non-null while a camera capture is waiting for its result; `captureScore` ignores new
     * requests until it is cleared.
     */
    private Uri cameraUri;

    private EditorWrites editorWrites;
    private boolean ready;
    private boolean busy;
    private boolean arranging;
    private boolean recognitionPending;
    private TextView aiCaption;
    private TextView aiTime;
    private ProgressBar aiBar;
    private FrameLayout scrubberBand;
    private LinearLayout transport;
    private LinearLayout aiProgress;
    private ScoreAiPlayback aiAudio;
    /**
     * A LinkedHashSet keeps callbacks in registration order and ignores a second add of the same
     * Runnable.
     */
    private final Set<Runnable> aiPlaybackObservers = new LinkedHashSet<>();
    private final Set<Runnable> aiDocumentObservers = new LinkedHashSet<>();
    private ScoreAiJobs aiJobs;
    /**
     * The last job revision seen for `aiRevisionScore`; it is reset to 0 whenever the score id
     * changes.
     */
    private int aiRevision;
    private boolean aiTaskShown;
    private Consumer<byte[]> aiImageReply;
    private ScoreAiClient.Cancel aiAuthorization;
    private Dialog aiConsent;
    private Dialog aiExportSheet;
    private Runnable cancelAiExport;
    private String aiRevisionScore = "";
    private Runnable navigationAction;
    private ScoreImageReview imageReview;
    private android.graphics.Bitmap imageOnlyBitmap;

    /**
     * A per-session token that background tasks capture. A result is applied only if the token is
     * still the same object as `editorWrites` and still `active`. `latest` holds the last stored
     * document and is written from the `io` thread.
     */
    private static final class EditorWrites {
        volatile boolean active = true;
        volatile JSONObject latest;
        String pendingPerformance;
        long savedRecognitionRequest;

        EditorWrites(JSONObject latest) {
            this.latest = latest;
        }
    }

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
                        .addCategory(Intent.CATEGORY_OPENABLE), 921);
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
            startActivityForResult(capture, 922);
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
                    input = bounded(stream, 26214400);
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
                .addCategory(Intent.CATEGORY_OPENABLE), 902);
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
                startActivityForResult(capture, 904);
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

}
