/*
 * Drives the score-studio screen, where a WebView editor shows the score and native controls wrap
 * it for playback, arranging, menus and linking to an original song. Flags such as ready, busy,
 * recognitionPending, arranging and staff are checked by each action and feed
 * refreshNotationControls, which enables or dims the controls. Slow work runs on the single io
 * thread and results come back through the main-thread handler. Stale results are dropped by
 * comparing tokens: a Cancel for playback preparation, or an EditorWrites baseline for saves.
 */
package com.garretro.takeandjam;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScoreStudioActivity extends PageActivity {
    /**
     * Static, so the instrument-sound pack is offered at most once per process, across every
     * instance of this screen, and only on a production score store.
     */
    private static boolean offeredLocalSounds;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued file and voice-preparation jobs run one at a time in submission
     * order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ArrayList<String> queue = new ArrayList<>();
    private ScoreFiles scores;
    private CircleAudio audio;
    private WebView web;
    private FrameLayout surface;
    private SeekBar scrubber;
    private TextView play;
    private View arrangeButton;
    private View displayButton;
    private View addButton;
    private FrameLayout menuButton;
    private View styleToast;
    private LinearLayout infoMenuRow;

    private boolean ready;
    private boolean busy;
    private boolean recognitionPending;
    private boolean arranging;
    private boolean visible;
    private boolean comparingOriginal;
    private boolean degrees;
    private boolean staff;
    private boolean selectFirstWhenReady;
    private String sourceSongId;
    /**
     * Volatile because background work may read it; while non-null, the menu button shows its
     * cancel glyph.
     */
    private volatile byte[] importing;
    private volatile JSONObject document;
    private EditorWrites editorWrites;
    private CircleAudio.Take playing;
    private ScoreAiClient.Cancel localPrepare;
    private long offsetMillis;

    // Tracks the latest saved document of one editor session and whether that session is still active.
    private static final class EditorWrites {
        volatile boolean active = true;
        volatile JSONObject latest;
        String pendingPerformance;
        long savedRecognitionRequest;

        EditorWrites(JSONObject document) {
            latest = document;
        }
    }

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

}
