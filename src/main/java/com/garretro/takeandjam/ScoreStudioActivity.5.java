/*
 * Connects a web page that shows and edits a score to native Android controls and storage. receive
 * parses each JSON event the page sends, updates native state, and sends commands back through js.
 * Score writes run one at a time on a single-thread executor. Each editing session is an
 * EditorWrites token, and results from that executor are posted to the main-thread handler and
 * applied only while that token is still the active editor and the activity is alive. Pending
 * performance values are committed before drafts are saved and before navigation, closing or
 * import continue.
 */
package com.garretro.takeandjam;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScoreStudioActivity extends PageActivity {
    /**
     * Background work posts results through this handler, because UI fields, js and the
     * non-volatile state are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queued writes in submission order, so a draft save queued after a
     * performance commit sees the document that commit produced.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Callbacks keyed by request id; a reply event removes the id from both maps, so each callback
     * pair runs at most once.
     */
    private final HashMap<Integer, Consumer<Object>> replies = new HashMap<>();
    private final HashMap<Integer, Runnable> replyFailures = new HashMap<>();
    /**
     * Ids of saved scores, each added once by save.
     */
    private final ArrayList<String> queue = new ArrayList<>();

    private ScoreFiles scores;
    private ScoreAiClient.Cancel localPrepare;
    private ScoreAiPlayback aiAudio;
    private CircleAudio audio;
    private CircleAudio.Take playing;
    private EditText lyrics;
    private LinearLayout lyricDock;
    private LinearLayout transport;
    private TextView play;
    private Runnable navigationAction;
    Runnable displayRefresh;
    private LyricCommand pendingLyricHide;
    private EditorWrites editorWrites;

    private volatile JSONObject document;
    private boolean ready;
    private boolean busy;
    private boolean editing;
    private boolean immersive;
    private boolean staff;
    private boolean degrees;
    private boolean comparingOriginal;
    private boolean autoplay;
    private boolean importWhenReady;
    private boolean selectFirstWhenReady;
    private String currentProject;

    /**
     * JPEG bytes waiting for recognition; when non-null, the ready event starts recognition and
     * recognized drafts are accepted.
     */
    private volatile byte[] importing;
    private volatile ProjectLibrary.Input recognitionInput;
    private volatile boolean newRecognition;
    private boolean recognitionPending;
    private boolean recognitionFailed;
    private long recognitionRequest;
    private String sourceSongId;
    private String sourceImage;

    /**
     * Token for one editing session; active and latest are volatile because the executor thread
     * reads them while the main thread can change them, and pendingPerformance is only touched on
     * the executor thread in this code.
     */
    private static final class EditorWrites {
        volatile boolean active = true;
        volatile JSONObject latest;
        String pendingPerformance;
        long savedRecognitionRequest;

        EditorWrites(JSONObject latest) { this.latest = latest; }
    }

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
                    // The read is given a limit of 25 * 1024 * 1024 = 26,214,400 bytes.
                    byte[] sourceBytes = bounded(sourceStream, 25 * 1024 * 1024);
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
}
