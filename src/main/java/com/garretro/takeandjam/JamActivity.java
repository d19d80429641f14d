/*
 * Runs the pocket-band jam workspace. It loads a saved project into a JamSession, builds the
 * screen in code (stage, musician buttons, stem chips, arrangement editor, timeline slider and
 * transport dock) and redraws it through render() and the 50 ms ticker. Auditions and takes run on
 * a JamEngine that prepareSetup fills on a background thread. A stopped engine is never reused; it
 * is always swapped for a fresh one. Background results come back through the main Handler, and
 * setupGeneration and the cancellation flag drop stale ones. Every edit goes through persist(),
 * which writes the session JSON only when it changed and passes the last known library generation.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.tools.r8.RecordTag;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the JamEngine.Listener for its own engines, so every engine state change arrives in
 * changed() and ends in a full render. All fields are read and written on the main thread. Worker
 * threads only touch copies or captured locals and post their results back.
 */
public final class JamActivity extends PageActivity implements JamEngine.Listener {
    /**
     * ARGB colour constants used by the hand-built views below. The three REQUEST_ codes tell the
     * activity and permission results apart.
     */
    private static final int BLUE = 0xff007aff;
    private static final int INK = 0xff171c29;
    private static final int PAGE = 0xfff7f4ed;
    private static final int SECONDARY = 0x993c3c43;
    private static final int RECORD_RED = 0xffff3b30;
    private static final int REQUEST_MICROPHONE = 706;
    private static final int REQUEST_RESULT = 707;
    private static final int REQUEST_CAPTURE = 708;
    private static final int IDLE_BUTTON = 0xffe9e5e0;

    /**
     * Main-looper handler. The ticker, the toast timer, the debounced audition restart and every
     * background result run through it. onDestroy clears all of them at once with
     * removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private MusicStore store;
    private PocketBandLibrary pocketLibrary;
    private JamPerformerPreferences performerPreferences;
    private ProjectStore projectStore;
    private String projectID;
    /**
     * Set only by restoreProjectSession. It holds the project input that projectStore.saveJam
     * returned after a legacy draft was flushed.
     */
    private ProjectLibrary.Input jamInput;
    /**
     * didLoad gates render() and persist() until load() has run. draftReadable goes false when the
     * stored draft could not be parsed, and persist() then refuses to write, so the unreadable
     * draft is never replaced with an empty session.
     */
    private boolean didLoad, draftReadable = true;
    /**
     * Library generation of the last read or write. pocketLibrary.save receives it as the expected
     * generation, and it is re-read after every save or load. onActivityResult compares it with
     * the reloaded generation to decide whether caches are stale.
     */
    private long savedGeneration;
    /**
     * JSON text last written or loaded. persist() skips the write when the new text is identical.
     * Setting it to null forces the next persist() to write.
     */
    private String savedJam;
    /**
     * When non-null and applied to the live session, persistentJam writes these original-song
     * fields instead of the session's own. keepAuthoredSource moves them back into the session and
     * clears this field.
     */
    private AuthoredSource authoredSource;
    private JamSessionStore sessions;
    private JamSession session = new JamSession();
    private JamPatternLibrary patterns;
    private JamEngine engine;
    /**
     * Separate engine used only for the pattern-picker preview. Its listener is a no-op, so it
     * never triggers changed() or render.
     */
    private JamEngine previewEngine;
    private String previewingPatternId;
    /**
     * previewing marks an audition rather than a take. settingUp is true while prepareSetup is
     * still working on a background thread. saving is true while finishTake finalises a take.
     * arranging is forced true on load and on every render.
     */
    private boolean metronome, previewing, settingUp, originalExpanded, arranging, saving, monitorHintShown, reusingPreparedAudio;
    /**
     * Non-null from beginTake until finishTake or restart ends the take. While it is set,
     * canArrange() is false and the play, stop and metronome buttons are disabled.
     */
    private JamRecovery takeRecovery;
    private File takeDirectory;
    /**
     * Transport position, in frames on the session-tempo timeline, used whenever the engine is
     * idle. transportFrame() returns it directly in that case.
     */
    private long startFrame;
    /**
     * First visible bar in the arrangement editor. It is kept in step with the editor's view-start
     * callback and clamped by setTotalBars.
     */
    private double viewStart;
    /**
     * Frame shown while the user drags the slider or the editor playhead. A non-null value
     * overrides the engine position in tickUi, so the display follows the finger until commit or
     * cancel.
     */
    private Double scrub;
    /**
     * Set when an audition was paused as the instrument screen opened. renderDock then labels play
     * as continue, and the stop button stays enabled.
     */
    private boolean suspendedAudition;
    /**
     * Stems are trusted only for the song named in stemsFor. stemsReady() returns null as soon as
     * originalId points elsewhere, so stems from a previous song are never mixed in.
     */
    private JamStems.JamStemSet stems;
    private String stemsFor;
    /**
     * Snapshot taken when playback or a take starts. hasStems() reads it while the engine is
     * active, so stems finishing loading mid-play do not change the state shown.
     */
    private boolean playbackUsesStems;
    private String errorText;

    private ScrollView scroll;
    private LinearLayout page, content, stemRow, dockHolder, musicians;
    private JamStageView stage;
    private JamArrangementEditor editor;
    private PocketBandDrawer drawer;
    private JamTimelineSlider slider;
    private TextView progressLabel, totalLabel, errorView, toastView, countTitle, countBeat, countFraction;
    private LinearLayout countInCard, progressRow, resourceCard;
    private FrameLayout rootFrame;
    private LinearLayout floatingNavigation;
    private FrameLayout playButton, stopButton, recordButton, metronomeButton;
    private View recordIndicator;
    private String toastText;
    /**
     * Cache of synthesised phrase audio from the last setup, keyed by every input that affects
     * rendering. prepareSetup reuses its phrases when the new key is equal. Capture results,
     * workspace resets and bank changes clear it or make the key differ.
     */
    private PreparedAudio preparedAudio;
    /**
     * Set by refreshAudition when an edit lands while auditioning. Pressing play on a paused
     * audition then restarts it with the new arrangement instead of resuming the old audio.
     */
    private boolean auditionNeedsRefresh;
    private boolean resumeAuditionAfterCapture;
    /**
     * Debounced target posted by refreshAudition. It restarts only an audition that is still
     * audible; a paused one waits for auditionNeedsRefresh to be handled when play is pressed.
     */
    private final Runnable applyAuditionEdits = () -> {
        if (previewing && !engine.paused()) restartAudition();
    };
    /**
     * Each prepareSetup run gets its own flag. Setting the current one cancels that run's pattern
     * loop and decoding; the field is then replaced, so older runs keep their own, already set,
     * flag.
     */
    private AtomicBoolean setupCancellation = new AtomicBoolean();
    /**
     * Incremented by every new setup, stopPreview, restart and onDestroy. Posted results compare
     * their captured value against it and discard themselves, closing sources, when it has moved
     * on.
     */
    private int setupGeneration;

    /**
     * Polls the engine every 50 ms while the activity is resumed and moves the playhead only when
     * audio is actually sounding. It always reposts itself, and onPause removes it, so at most one
     * chain runs.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (engine.running() && !engine.paused()) tickUi();
            main.postDelayed(this, 50);
        }
    };

    /**
     * Fake stems are used only when the application is debuggable and a marker file exists in the
     * files directory. Both conditions must hold.
     */
    private boolean debugFakeStems() {
        return (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && new File(getFilesDir(), "jam-fake-stems").isFile();
    }

    /**
     * Rounds dp to whole pixels; at density 2.75, dp(14) gives Math.round(38.5) = 39.
     */
    @Override int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Looks up the localised template and replaces {0}, {1}, ... with the arguments in order. For
     * example, t("{0} 小节", 8) yields the localised text with {0} replaced by 8. Placeholders
     * without a matching argument are left in the text.
     */
    private String t(String key, Object... args) {
        String text = L10n.t(key);
        for (int i = 0; i < args.length; i++) text = text.replace('{' + String.valueOf(i) + '}', String.valueOf(args[i]));
        return text;
    }

    /**
     * True only for a take, never for an audition. The trailing !previewing makes any preview
     * return false even while its engine runs. A take counts as performing while it is being set
     * up, preparing, running or ended.
     */
    private boolean performing() {
        return (engine.running() || engine.preparing() || engine.ended()
                || settingUp && !previewing)
                && !previewing;
    }

    /**
     * Gate for every arrangement or navigation change. It refuses while a take exists, a take is
     * performing, finishTake is saving, or a permission request is open.
     */
    private boolean canArrange() {
        return takeRecovery == null && !performing() && !saving && !permissionPending;
    }

    /**
     * Seeking is allowed while idle or during an audition, but not while a setup is pending, the
     * engine prepares or has ended, or a take is being saved.
     */
    private boolean canSeek() {
        return !settingUp && !engine.preparing() && !engine.ended() && !saving;
    }

    /**
     * While idle or setting up it returns startFrame. An audition engine plays at activeBpm, so
     * its source position is rescaled to the session tempo. For example, source frame 88200 at
     * activeBpm 120 with quarterBpm 100 gives 88200 * 120 / 100 = 105840. Takes report the engine
     * frame unchanged.
     */
    private long transportFrame() {
        if (settingUp || !engine.running() && !engine.preparing() && !engine.ended()) return startFrame;
        long source = engine.sourceFrame();
        return previewing ? Math.round(source * engine.activeBpm() / session.quarterBpm) : source;
    }

    /**
     * Resolves the linked song. It returns null when none is linked, the song is missing from the
     * store, or the song has a non-empty phrase; only songs with an empty phrase count as an
     * original.
     */
    private MusicStore.Song original() {
        if (session.originalId == null) return null;
        MusicStore.Song song = store.song(session.originalId);
        return song == null || !song.phrase.isEmpty() ? null : song;
    }

    /**
     * While the engine is active, the answer is the snapshot taken at start. Otherwise it depends
     * on whether stems are ready for the current original.
     */
    private boolean hasStems() {
        if (engine != null) {
            if (engine.running() || engine.preparing() || engine.ended()) {
                return playbackUsesStems;
            }
        }
        return stemsReady() != null;
    }

    private JamStems.JamStemSet stemsReady() {
        return session.originalId != null && session.originalId.equals(stemsFor) ? stems : null;
    }

    private boolean originalEnabled() {
        return session.originalEnabled(hasStems());
    }

    /**
     * Stage state: -1 means no original or the original is switched off, 0 means stems exist but
     * every stem is muted, and 1 means the original or at least one stem plays.
     */
    private int engineerState() {
        if (session.originalId == null) return -1;
        if (hasStems()) return session.enabledStems.isEmpty() ? 0 : 1;
        return originalEnabled() ? 1 : -1;
    }

    /**
     * Seconds before the first bar line of the original, taken from its tempo key. It is 0 without
     * an original, so pattern-only jams start bar 1 at frame 0.
     */
    private double gridOffsetSeconds() {
        MusicStore.Song song = original();
        return song == null ? 0 : tempoKey(song).gridOffsetSeconds;
    }

    /**
     * Converts the offset to frames at 44100 per second; 0.5 s gives 22050 frames.
     */
    private int gridOffsetFrames() {
        return (int) Math.round(gridOffsetSeconds() * 44100.0);
    }

    /**
     * Timeline length is the grid offset plus the arrangement's end tick in frames. Callers clamp
     * positions to timelineFrames() - 1 and divide by Math.max(1, timelineFrames()), so an empty
     * timeline never divides by zero.
     */
    private long timelineFrames() {
        return gridOffsetFrames() + Math.round(session.endTick() * session.framesPerTick());
    }

    @Override
    public void onCreate(Bundle saved) {
        // The order below matters. Stores and preferences exist before the engine and stem
        // provider. The view tree is built before load(), because load() may toast. render() runs
        // last, after the session is known.
        super.onCreate(saved);
        // On API 33 and later, back gestures go through handleBack; older versions reach it
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        store = MusicStore.get(this);
        performerPreferences = new JamPerformerPreferences(this);
        projectStore = store.projectStore();
        pocketLibrary = new PocketBandLibrary(projectStore);
        // Moves any older last-project preference into the project store before the pocket-band
        // library is queried in load().
        performerPreferences.migrateLastProject(this, projectStore);
        patterns = new JamPatternLibrary(this);
        sessions = new JamSessionStore(this, patterns);
        engine = new JamEngine(this, this);
        // Registers the stem provider used by prepareStemsAsync. Stems restored from StemStore
        // win, and fake stems are built only when nothing was restored and debugFakeStems() allows
        // them.
        JamStems.setProvider(file -> {
            StemStore.Result restored = StemStore.restore(file);
            if (restored == null && debugFakeStems()) {
                return JamFakeStems.make(this, file);
            }
            return restored == null ? null : new JamStems.JamStemSet(restored.vocals, restored.drums, restored.bass, restored.other, restored.frames);
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Instrument banks load on their own thread so the first frame is not delayed. Failures
        // are ignored here; a later setup includes CircleAudio.bankGeneration() in its cache key.
        new Thread(() -> { try { CircleAudio.loadBanks(this); } catch (Exception ignored) { } }, "jam-banks").start();
        // The resource-pack prompt is skipped when the page is being restored rather than entered.
        if (!getIntent().getBooleanExtra("restoringPage", false))
        ResourcePackPrompt.offerOnEntry(
                this, ResourcePacks.Pack.INSTRUMENT_SOUNDS);
        build();
        // A saved instance state supplies the project id, which takes precedence over the intent
        // in load().
        load(saved == null ? null : saved.getString("jamProject"));
        if (!isFinishing()) render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        main.post(ticker);
        if (didLoad) {
            session.recordMicrophone = false;
            render();
        }
    }

    @Override protected void onPostResume() {
        // Records this page only when the draft was readable, so an unreadable project is not
        // reopened automatically.
        super.onPostResume();
        if (didLoad && draftReadable)
        rememberPage("jam", projectID);
    }

    @Override
    protected void onPause() {
        main.removeCallbacks(ticker);
        if (engine != null && !isFinishing()) {
            if (settingUp || engine.preparing()) {
                restart();
            } else if (engine.running() && !engine.paused()) {
                engine.pause();
            }
        }
        stopPreviewEngine();
        persist();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        setupCancellation.set(true);
        setupGeneration++;
        settingUp = false;
        persist();
        stopPreviewEngine();
        JamEngine oldEngine = engine;
        if (oldEngine != null) {
            new Thread(() -> { oldEngine.stop(); oldEngine.close(); }, "jam-leave").start();
        }
        super.onDestroy();
    }

    @Override
    public void changed() {
        if (isDestroyed()) return;
        String engineError = engine.error();
        // An audition that ended or failed after setup hands its position back to startFrame. A
        // normal end snaps the last start position. An error keeps the engine position, rescaled
        // to session tempo and clamped inside the timeline, for example min(105840,
        // timelineFrames() - 1).
        if (previewing && !settingUp && (engineError != null || !engine.running() && !engine.preparing())) {
            if (engineError == null) startFrame = snappedFrame(startFrame);
            else startFrame = Math.min(Math.round(engine.sourceFrame() * engine.activeBpm() / session.quarterBpm),
                    Math.max(0, timelineFrames() - 1));
            stopPreview();
        }
        // Only a take's end triggers onTimelineEnded; auditions were already handled above.
        if (engine.ended() && !previewing) onTimelineEnded();
        if (engineError != null) errorText = L10n.t(engineError);
        render();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Only the project id is kept; load() reads it back through restoredID.
        out.putString("jamProject", projectID);
        super.onSaveInstanceState(out);
    }

    /**
     * Chooses a project in this order: the restored id, the intent's projectId, then the stored
     * preference. An id that matches no visible entry is tried as a source project, then the most
     * recent entry is used, and a new empty project is created only when the library has none. The
     * original song is always unlinked after loading.
     */
    private void load(String restoredID) {
        Intent intent = getIntent();
        try {
            String id = restoredID != null ? restoredID : intent.getStringExtra("projectId");
            if (id == null) id = getPreferences(MODE_PRIVATE).getString("jamProject", null);
            // A restored id may name an entry that the visible lookup would hide, so it is fetched
            // directly.
            PocketBandLibrary.Entry entry = restoredID != null ? pocketLibrary.entry(restoredID)
                    : pocketLibrary.visibleEntry(id);
            if (entry == null && id != null) entry = pocketLibrary.findBySourceProject(id);
            if (entry == null) entry = pocketLibrary.recent();
            if (entry == null) {
                session = new JamSession();
                // New projects are created immediately so projectID and savedGeneration are valid
                // before the first persist().
                projectID = pocketLibrary.create(ProjectAdapters.map(JamSessionStore.toJson(session)), null);
                savedGeneration = pocketLibrary.entry(projectID).sessionGeneration();
            } else {
                JamSessionStore.PocketBandLoaded loaded = sessions.loadPocketBand(pocketLibrary, entry.id());
                projectID = entry.id();
                savedGeneration = loaded.generation();
                session = loaded.session();
                pocketLibrary.touch(projectID);
            }
            session.originalId = null;
            session.recordMicrophone = false;
            // From here the session counts as loaded, so render() and persist() start working.
            arranging = true;
            draftReadable = true;
            didLoad = true;
            // A pattern passed by the intent is added only on a fresh entry, not after
            // restoration, so rotating the screen does not add it twice.
            String patternID = restoredID == null ? intent.getStringExtra("patternId") : null;
            if (patternID != null) {
                JamPattern pattern = patterns.get(patternID);
                if (pattern != null) {
                    // An empty arrangement adopts the pattern's meter and tempo, so the pattern
                    // always fits. A non-empty one keeps its meter and rejects a mismatched
                    // pattern with a toast.
                    if (session.arrangement.isEmpty()) {
                        session.meter = pattern.meter;
                        session.quarterBpm = pattern.bpm;
                    }
                    if (pattern.meter.equals(session.meter)) {
                        add(pattern, JamPattern.preferredRole(pattern));
                    } else {
                        toast(L10n.t("这个乐句的拍号与当前 Jam 不同，未加入编曲"));
                    }
                }
            }
            // Clearing savedJam forces persist() to write, which stores the unlinked original and
            // any added pattern.
            savedJam = null;
            persist();
            showMissingPatterns();
        } catch (Exception error) {
            // The draft stays on disk untouched. persist() will refuse to overwrite it because
            // draftReadable is now false.
            draftReadable = false;
            didLoad = true;
            arranging = true;
            toast(t("Jam 草稿无法读取，原文件已保留：") + error.getMessage());
        }
    }

    private void restoreProjectSession(ProjectLibrary.Project project) throws Exception {
        // Convenience form that flushes a migrated legacy draft back to the store.
        restoreProjectSession(project, true);
    }

    private void restoreProjectSession(ProjectLibrary.Project project, boolean flush) throws Exception {
        // Builds a replacement session from a library project. An audio-only project becomes a
        // session linked to that audio. A jam project is parsed, or migrated when it carries a
        // legacy draft. Performer preferences are merged in, and the result replaces the live
        // session with savedJam set to the persisted form.
        JamSession next = new JamSession();
        ProjectLibrary.Input replacementInput = project == null ? null : project.input();
        if (project != null) {
            if (project.jam() == null) next.originalId = project.audioID();
            else {
                JSONObject object = ProjectAdapters.json(project.jam());
                JSONObject legacy = object.optJSONObject("androidLegacyDraft"); next = legacy == null
                        ? JamSessionStore.fromJson(object) : sessions.migrateLegacy(legacy);
                // With flush, the migrated session is written back immediately, and the returned
                // input replaces the old one.
                if (legacy != null && flush) {
                    replacementInput = projectStore.saveJam(replacementInput, ProjectAdapters.map(JamSessionStore.toJson(next)));
                }
            }
            // A link to a song no longer in the store is dropped instead of failing later in
            // original().
            if (next.originalId != null && store.song(next.originalId) == null) next.originalId = null;
            projectStore.opened(project.id(), System.currentTimeMillis());
        }
        if (project != null && project.jam() != null) performerPreferences.migrate(next);
        performerPreferences.readInto(next);
        projectID = project == null ? null : project.id();
        jamInput = replacementInput;
        session = next;
        draftReadable = true;
        authoredSource = null;
        // Only audio-only projects sync tempo, key, meter and length from the original; a stored
        // jam keeps its own values.
        String linkedOriginal = project == null || project.jam() != null ? null : next.originalId;
        if (linkedOriginal != null) syncOriginal(false);
        // Uses the same stripped form that persistentJam produces, so an unchanged session
        // compares equal and is not rewritten.
        savedJam = persistentJam(session).toString();
        getPreferences(MODE_PRIVATE).edit().putString("jamProject", projectID).apply();
        rememberPage("jam", projectID);
    }

    /**
     * Serialises a session for storage. The authored source overrides the original fields only for
     * the live session. Performer and microphone keys are always removed because they are
     * per-device preferences, not part of the jam.
     */
    private JSONObject persistentJam(JamSession targetSession) throws JSONException {
        JSONObject object = JamSessionStore.toJson(targetSession);
        if (authoredSource != null && targetSession == session) {
            object.put("originalID", authoredSource.id == null ? JSONObject.NULL : authoredSource.id);
            object.put("originalPlayback", authoredSource.playing == null ? JSONObject.NULL : authoredSource.playing);
            object.put("enabledStems", new org.json.JSONArray(authoredSource.stems));
        }
        object.remove("performerVersion");
        object.remove("recordMicrophone");
        object.remove("monitorMicrophone");
        return object;
    }

    private void keepAuthoredSource() {
        // Writes the authored original, playback flag and stems back into the session and then
        // forgets them, so later saves use the session's own fields.
        if (authoredSource == null) return;
        session.originalId = authoredSource.id;
        session.originalPlaybackEnabled = authoredSource.playing;
        session.setEnabledStems(authoredSource.stems);
        authoredSource = null;
    }

    /**
     * Returns true when there is nothing to save yet or the write succeeded, and false when the
     * draft is unreadable, the library is missing or the write threw. Callers such as
     * openStageInstrument, switchJam and handleBack stop when it returns false. originalID is
     * always stored as null, so a pocket-band draft never keeps a song link.
     */
    private boolean persist() {
        if (!didLoad) return true;
        if (!draftReadable || pocketLibrary == null) return false;
        try {
            JSONObject object = JamSessionStore.toJson(session);
            object.put("originalID", JSONObject.NULL);
            String text = object.toString();
            if (text.equals(savedJam)) return true;
            // A null projectID means the current project was deleted from the drawer. The session
            // is then stored as a brand-new entry instead of being saved over a missing id.
            if (projectID == null) projectID = pocketLibrary.create(ProjectAdapters.map(object), null);
            else pocketLibrary.save(projectID, ProjectAdapters.map(object), savedGeneration);
            // Re-reads the generation after writing, so the next save passes the value the library
            // now holds.
            savedGeneration = pocketLibrary.entry(projectID).sessionGeneration();
            savedJam = text;
            getPreferences(MODE_PRIVATE).edit().putString("jamProject", projectID).apply();
            rememberPage("jam", projectID);
            return true;
        } catch (Exception error) {
            toast(t("会话草稿未能保存：{0}", L10n.t(error.getMessage())));
            return false;
        }
    }

    /**
     * Rounded rectangle filled with one colour; radius is in dp.
     */
    private GradientDrawable rounded(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    /**
     * Text view without font padding, so sizes and margins line up exactly; bold uses the medium
     * sans-serif face.
     */
    private TextView label(String text, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return view;
    }

    private void build() {
        // Builds the whole view tree once. rootFrame stacks the page, toast, count-in card,
        // preparation card and floating navigation. The page holds the scrolling content and the
        // transport dock. Layout values of -1 and -2 mean match_parent and wrap_content.
        rootFrame = new FrameLayout(this);
        rootFrame.setBackgroundColor(PAGE);

        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Pads the page so content clears the system bars, the cut-out and the keyboard. The top
        // gets an extra 14 dp, and the floating navigation is moved to match.
        page.setOnApplyWindowInsetsListener((v, insets) -> {
            // API 30 and later read typed insets; the bottom takes the larger of the bars and the
            // keyboard, so the dock sits above whichever is taller.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top + dp(14), bars.right,
                        Math.max(bars.bottom, keyboard.bottom));
                positionFloatingNavigation(bars.left, bars.top + dp(14), bars.right);
                return insets;
            }
            // Older versions use system-window insets, which include the keyboard under
            // adjustResize.
            v.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop() + dp(14),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            positionFloatingNavigation(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop() + dp(14),
                    insets.getSystemWindowInsetRight());
            return insets;
        });
        // Asks for insets now. The first dispatch can arrive before floatingNavigation exists,
        // which positionFloatingNavigation tolerates.
        page.requestApplyInsets();
        rootFrame.addView(page, new FrameLayout.LayoutParams(-1, -1));

        scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new ViewGroup.LayoutParams(-1, -2));
        // The scroll view takes all remaining height (weight 1), so the dock added later stays
        // pinned at the bottom.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        stage = new JamStageView(this);
        // Turning off the performer from the stage clears microphone recording in the session, the
        // saved preference and the engine together, so all three agree.
        stage.setOnDisablePerformer(() -> {
            originalExpanded = false;
            session.recordMicrophone = false;
            performerPreferences.records(false);
            engine.disableMicrophoneCapture();
            toast(L10n.t("已关闭我的录音，可在右上角设置中开启"));
            render();
        });
        stage.setOnOpenInstrument(this::openStageInstrument);
        stage.setOnClickListener(v -> {
            originalExpanded = false;
            render();
        });
        content.addView(stage, new LinearLayout.LayoutParams(-1, dp(180)));

        musicians = new LinearLayout(this);
        musicians.setPadding(dp(12), dp(10), dp(12), 0);
        content.addView(musicians, new LinearLayout.LayoutParams(-1, -2));

        stemRow = new LinearLayout(this);
        LinearLayout.LayoutParams stemLayout = new LinearLayout.LayoutParams(-1, -2);
        stemLayout.setMargins(dp(12), dp(8), dp(12), 0);
        content.addView(stemRow, stemLayout);

        editor = new JamArrangementEditor(this, new EditorHost());
        // Keeps viewStart in step with the editor. The stop button depends on it, but the dock is
        // redrawn only after it has been built and a project loaded.
        editor.setViewStartListener(start -> {
            viewStart = start;
            if (playButton != null && didLoad) renderDock();
        });
        LinearLayout.LayoutParams editorLayout = new LinearLayout.LayoutParams(-1, -2);
        editorLayout.setMargins(dp(12), dp(10), dp(12), 0);
        content.addView(editor, editorLayout);

        progressRow = new LinearLayout(this);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progressLabel = label("", 12, SECONDARY, false);
        progressLabel.setFontFeatureSettings("tnum");
        progressLabel.setTag("jam.progress.bar");
        progressLabel.setMinWidth(dp(70));
        slider = new JamTimelineSlider(this);
        slider.setTag("jam.progress");
        slider.setAccent(IosUi.accent());
        slider.setListener(new JamTimelineSlider.Listener() {
            @Override public void preview(double fraction) {
                // Dragging previews a frame position without seeking. commit seeks and cancel
                // returns to the engine position. Math.max(1, ...) keeps an empty timeline from
                // giving frame 0 for every fraction.
                scrub = fraction * Math.max(1, timelineFrames());
                tickUi();
            }
            @Override public void commit(double fraction) {
                seekProgress(fraction * Math.max(1, timelineFrames()));
                scrub = null;
                tickUi();
            }
            @Override public void cancel() {
                scrub = null;
                tickUi();
            }
        });
        totalLabel = label("", 12, SECONDARY, false);
        totalLabel.setFontFeatureSettings("tnum");
        progressRow.addView(progressLabel, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams sliderLayout = new LinearLayout.LayoutParams(0, dp(32), 1);
        sliderLayout.setMargins(dp(10), 0, dp(10), 0);
        progressRow.addView(slider, sliderLayout);
        progressRow.addView(totalLabel, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(-1, -2);
        progressLayout.setMargins(dp(20), dp(4), dp(20), 0);
        content.addView(progressRow, progressLayout);
        // Removing and re-adding the editor moves it below the progress row, leaving the order
        // stage, musicians, stems, progress, editor.
        content.removeView(editor);
        content.addView(editor, editorLayout);

        errorView = label("", 12, RECORD_RED, false);
        errorView.setPadding(dp(16), dp(6), dp(16), 0);
        content.addView(errorView, new LinearLayout.LayoutParams(-1, -2));
        content.setPadding(0, 0, 0, dp(12));
        dockHolder = new LinearLayout(this);
        buildDock();
        page.addView(dockHolder, new LinearLayout.LayoutParams(-1, -2));

        // Toast and count-in overlays float over the page; -1 is opaque white text.
        toastView = label("", 14, -1, true);
        toastView.setBackground(rounded(0xc7000000, 40));
        toastView.setPadding(dp(16), dp(10), dp(16), dp(10));
        toastView.setVisibility(View.GONE);
        FrameLayout.LayoutParams toastLayout = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toastLayout.bottomMargin = dp(160);
        rootFrame.addView(toastView, toastLayout);

        countInCard = new LinearLayout(this);
        countInCard.setOrientation(LinearLayout.VERTICAL);
        countInCard.setGravity(Gravity.CENTER);
        countInCard.setBackground(rounded(0xbf000000, 28));
        countTitle = label(L10n.t("预备拍"), 17, -1, true);
        countBeat = label("1", 66, -1, true);
        countFraction = label("", 20, -1, false);
        countInCard.addView(countTitle, new LinearLayout.LayoutParams(-2, -2));
        countInCard.addView(countBeat, new LinearLayout.LayoutParams(-2, -2));
        countInCard.addView(countFraction, new LinearLayout.LayoutParams(-2, -2));
        countInCard.setVisibility(View.GONE);
        rootFrame.addView(countInCard, new FrameLayout.LayoutParams(dp(190), dp(210), Gravity.CENTER));

        // Indeterminate spinner card shown by tickUi while audio resources are prepared; it is not
        // clickable.
        resourceCard = new LinearLayout(this);
        resourceCard.setOrientation(LinearLayout.VERTICAL);
        resourceCard.setGravity(Gravity.CENTER);
        resourceCard.setBackground(rounded(0xbf000000, 28));
        resourceCard.setClickable(false);

        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(-1));
        resourceCard.addView(spinner, new LinearLayout.LayoutParams(dp(38), dp(38)));

        TextView resourceLabel = label(L10n.t("正在准备…"), 17, -1, true);
        LinearLayout.LayoutParams resourceLabelLayout = new LinearLayout.LayoutParams(-2, -2);
        resourceLabelLayout.topMargin = dp(16);
        resourceCard.addView(resourceLabel, resourceLabelLayout);
        resourceCard.setContentDescription(L10n.t("正在准备…"));
        resourceCard.setTag("jam.resourcePreparation");
        resourceCard.setVisibility(View.GONE);
        rootFrame.addView(resourceCard, new FrameLayout.LayoutParams(
                dp(190), dp(130), Gravity.CENTER));

        floatingNavigation = new LinearLayout(this);
        floatingNavigation.setGravity(Gravity.CENTER_VERTICAL);
        View back = floatingNavigationButton("chevron.left", L10n.t("返回"), this::handleBack);
        back.setTag("jam.back");
        View settings = floatingNavigationButton("ellipsis.circle",
                L10n.t("口袋乐队设置"), this::showSettings);
        settings.setTag("jam.settings");
        floatingNavigation.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The drawer reads the current id lazily and can switch, create or delete jams only when
        // canArrange() allows. Its last callback handles deletion of the current project: clearing
        // projectID and savedJam makes persist() create a new entry holding an empty session.
        drawer = new PocketBandDrawer(this, pocketLibrary, () -> projectID, this::switchJam,
                this::createNamedJam, this::canArrange,
                () -> { projectID = null;
                    session = new JamSession();
                    savedJam = null;
                    persist();
                    resetWorkspace();
                });
        View drawerButton = floatingNavigationButton("list.bullet", L10n.t("口袋乐队"),
                () -> drawer.toggle(rootFrame));
        drawerButton.setTag("jam.drawer");
        LinearLayout.LayoutParams drawerButtonLayout =
                new LinearLayout.LayoutParams(dp(48), dp(48));
        drawerButtonLayout.leftMargin = dp(4);
        floatingNavigation.addView(drawerButton, drawerButtonLayout);
        // Zero-width, weight-1 spacer that pushes the settings button to the far end.
        floatingNavigation.addView(new View(this), new LinearLayout.LayoutParams(
                0, 1, 1));
        floatingNavigation.addView(settings, new LinearLayout.LayoutParams(dp(44), dp(44)));
        FrameLayout.LayoutParams navigationLayout =
                new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        navigationLayout.setMargins(dp(12), dp(6), dp(12), 0);
        rootFrame.addView(floatingNavigation, navigationLayout);
        setContentView(rootFrame);
        // When the scroll area's height changes, for example as the keyboard opens, a render is
        // posted so it runs after this layout pass finishes.
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) main.post(this::render);
        });
    }

    private View floatingNavigationButton(String symbol, String name, Runnable action) {
        // Glyph button with a translucent pill background chosen for dark or light mode, lifted by
        // 4 dp.
        View button = IosUi.glyphButton(this, symbol, IosUi.accent(), 20, name, action);
        button.setBackground(rounded(IosUi.dark() ? 0xd9262628 : 0xd9ffffff, 40));
        button.setElevation(dp(4));
        return button;
    }

    private void positionFloatingNavigation(int left, int top, int right) {
        // Called from the insets listener, which can run before the navigation row is created; the
        // null check covers that first call.
        if (floatingNavigation == null) return;
        FrameLayout.LayoutParams layout =
                (FrameLayout.LayoutParams) floatingNavigation.getLayoutParams();
        layout.setMargins(left + dp(12), top + dp(6), right + dp(12), 0);
        floatingNavigation.setLayoutParams(layout);
    }

    private float contentWidthDp() {
        // Screen width in dp, used to size the stage.
        return getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;
    }

    /**
     * Stage height is 53 % of the width but never under 180 dp. For example, 400 dp gives 212 and
     * 300 dp gives 180. render caps the width at 760, so the stage never exceeds 402.8 dp.
     */
    static float stageHeightDp(float contentWidthDp) {
        return Math.max(180, contentWidthDp * .53f);
    }

    /**
     * Full redraw from the session and engine state. It sizes the stage, refreshes musicians and
     * stems, rebinds the editor, and updates the error text, dock, toast and playhead. It does
     * nothing until build() and load() have both run.
     */
    private void render() {
        if (stage == null || !didLoad) return;
        float stageHeight = stageHeightDp(Math.min(contentWidthDp(), 760));
        boolean[] enabledRoles = new boolean[JamArrangement.Role.values().length];
        for (JamArrangement.Role role : JamArrangement.Role.values()) {
            enabledRoles[role.ordinal()] = session.arrangement.track(role).enabled;
        }
        stage.setLayoutParams(sized(stage, -1, dp(stageHeight)));
        stage.setState(session.recordMicrophone, enabledRoles,
                engine.sounding(), engineerState(),
                engine.running() && !engine.paused(), engine.activeBpm());
        // The wired-headphone hint is shown at most once per take, when the engine reports
        // Bluetooth monitoring.
        if (!monitorHintShown && engine.running() && engine.monitorBluetooth()) {
            monitorHintShown = true;
            toast(L10n.t("有线耳机延迟更低"));
        }
        renderMusicians();
        renderStems();
        arranging = true;
        // Rebinding the editor on every render keeps it pointing at the current arrangement
        // object, which load, capture results and project switches replace.
        editor.bind(session.arrangement, session.barTicks(), infoText());
        errorView.setText(errorText == null ? "" : errorText);
        errorView.setVisibility(errorText == null ? View.GONE : View.VISIBLE);
        renderDock();
        renderToast();
        tickUi();
    }

    private ViewGroup.LayoutParams sized(View view, int width, int height) {
        // Reuses the view's existing layout params when present, so parent-specific fields such as
        // margins survive; otherwise it creates LinearLayout params.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) params = new LinearLayout.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        return params;
    }

    private String infoText() {
        return t("BPM {0} | {1} | {2} | {3} 小节",
                (int) session.quarterBpm,
                session.meter.label(),
                L10n.keyName(session.keyLabel()),
                session.arrangement.totalBars);
    }

    /**
     * Lightweight per-frame update called by the ticker, the slider and the editor. The time text
     * is set only when it changes. The slider follows the engine unless a drag is in progress. The
     * playhead tick is the visible frame minus the grid offset, divided by framesPerTick and
     * floored at 0. It also decides between the preparation card and the count-in card.
     */
    private void tickUi() {
        if (!didLoad) return;
        long frame = transportFrame();
        double visible = scrub != null ? scrub : frame;
        double duration = Math.max(1, timelineFrames());
        String progress = progressText((long) visible);
        if (!progress.contentEquals(progressLabel.getText())) progressLabel.setText(progress);
        // The total duration is shown only with an original; pattern-only jams show bars instead.
        String total = session.originalId == null ? "" : clock(duration / 44100.0);
        if (!total.contentEquals(totalLabel.getText())) totalLabel.setText(total);
        if (scrub == null) slider.setValue(Math.min(1, Math.max(0, visible / duration)));
        slider.setEnabled(canSeek());
        editor.setPlayheadTick(Math.max(0, visible - gridOffsetFrames()) / session.framesPerTick());
        boolean sounding = engine.running() && !engine.paused();
        stage.setState(session.recordMicrophone, enabledFlags(),
                engine.sounding(), engineerState(), sounding, engine.activeBpm());
        int beat = engine.countInBeat();
        // The preparation card is hidden when cached audio is reused. It shows while a setup runs
        // before the engine starts, or while the engine itself reports resource preparation.
        boolean resourcePreparation = !reusingPreparedAudio
                && (settingUp && !engine.running() || engine.preparingResources());
        resourceCard.setVisibility(resourcePreparation ? View.VISIBLE : View.GONE);
        // The count-in card appears only for a positive beat and never together with the
        // preparation card. For example, beat 3 in a meter with numerator 4 shows 3 and 3 / 4.
        if (resourcePreparation || beat <= 0) countInCard.setVisibility(View.GONE);
        else {
            countBeat.setText(String.valueOf(beat));
            countFraction.setText(beat + " / " + session.meter.numerator());
            countInCard.setContentDescription(t("预备拍 {0}", beat));
            countInCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enabled flag per role, indexed by ordinal, for the stage view.
     */
    private boolean[] enabledFlags() {
        boolean[] enabled = new boolean[JamArrangement.Role.values().length];
        for (JamArrangement.Role role : JamArrangement.Role.values())
            enabled[role.ordinal()] = session.arrangement.track(role).enabled;
        return enabled;
    }

    /**
     * Truncates to whole seconds and clamps negatives to 0; 125.7 s becomes 02:05.
     */
    private String clock(double seconds) {
        int value = Math.max(0, (int) seconds);
        return String.format(Locale.ROOT, "%02d:%02d", value / 60, value % 60);
    }

    private String progressText(long frame) {
        // With an original, progress is shown as a clock. Otherwise it is shown as a one-based bar
        // number against the arrangement's total bars.
        if (session.originalId != null) return clock(frame / 44100.0);
        return t("第 {0} / {1} 小节", barAtFrame(frame) + 1, session.arrangement.totalBars);
    }

    private void renderToast() {
        if (toastView == null) return;
        toastView.setText(toastText == null ? "" : toastText);
        toastView.setVisibility(toastText == null ? View.GONE : View.VISIBLE);
    }

    /**
     * A new toast replaces the current one and restarts the 2.2 s hide timer, so rapid toasts
     * never hide each other early.
     */
    private void toast(String text) {
        toastText = text;
        renderToast();
        main.removeCallbacks(hideToast);
        main.postDelayed(hideToast, 2200);
    }

    private final Runnable hideToast = () -> { toastText = null; renderToast(); };

    /**
     * Opens the recording screen or the instrument screen for one role. The session is persisted
     * first so the child screen loads the current project from the library. A sounding audition is
     * flagged for restart when the child returns, except when recording.
     */
    private void openStageInstrument(JamArrangement.Role role) {
        if (!canArrange()) {
            toast(t("请先按“重来”或“完成”结束本次演奏"));
            return;
        }
        if (!persist()) return;
        resumeAuditionAfterCapture = role != JamArrangement.Role.RECORDING
                && previewing && engine.running() && !engine.paused();
        long frame = transportFrame();
        int bar = barAtFrame(frame);
        if (previewing) {
            // A paused audition is remembered as suspended, except for recording. A recording
            // starts at the beginning of the current bar, while other roles keep the exact frame.
            suspendedAudition = role != JamArrangement.Role.RECORDING
                    && engine.running() && engine.paused();
            startFrame = role == JamArrangement.Role.RECORDING ? frameForBar(bar) : frame;
            stopPreview();
        }
        if (role == JamArrangement.Role.RECORDING) {
            suspendedAudition = false;
        }
        Class<?> destination = role == JamArrangement.Role.RECORDING
                ? PocketBandRecordingActivity.class : InstrumentActivity.class;
        // Instrument code sent with the intent for each role; MELODY and any other role share the
        // default.
        int instrument;
        switch (role) {
        case BASS: instrument = 6; break;
        case DRUMS: instrument = 7; break;
        case GUITAR: instrument = 1; break;
        case MELODY:
        default: instrument = 3; break;
        }
        // Results arrive in onActivityResult under REQUEST_CAPTURE, which reloads the project the
        // child screen may have changed.
        startActivityForResult(new Intent(this, destination)
                        .putExtra("fromJam", true)
                        .putExtra("instrument", instrument)
                        .putExtra("jamProjectId", projectID)
                        .putExtra("jamRole", role.key)
                        .putExtra("jamStartBar", bar), REQUEST_CAPTURE);
    }

    private void renderMusicians() {
        // Buttons are created once per role and found again by tag. Each pass only refreshes
        // background, enabled state, alpha and accessibility text. Alpha multiplies: a disabled
        // role while arranging is locked gets 0.7 × 0.5 = 0.35.
        for (JamArrangement.Role role : JamArrangement.Role.values()) {
            String tag = "jam.instrument." + role.key;
            View button = musicians.findViewWithTag(tag);
            if (button == null) {
                button = musicianButton(role);
                button.setTag(tag);
                musicians.addView(button, buttonParams());
            }
            boolean enabled = session.arrangement.track(role).enabled;
            boolean action = canArrange();
            button.setBackground(rounded(enabled ? HomeScreen.alpha(IosUi.accent(), 0.20f)
                    : IDLE_BUTTON, 12));
            button.setEnabled(action);
            button.setAlpha((enabled ? 1f : .70f) * (action ? 1f : .5f));
            String state = role == JamArrangement.Role.RECORDING
                    ? (enabled ? "开启" : "已关闭") : (enabled ? "已加入舞台" : "已离开舞台");
            button.setContentDescription(t(role.title) + "，" + t(state));
        }
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(54), 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        return params;
    }

    private View musicianButton(JamArrangement.Role role) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.addView(JamIcons.roleIcon(this, role), new LinearLayout.LayoutParams(dp(26), dp(24)));
        LinearLayout labelRow = new LinearLayout(this);
        labelRow.setGravity(Gravity.CENTER);
        TextView name = label(t(role.title), 12, INK, true);
        name.setMaxLines(2);
        name.setGravity(Gravity.CENTER);
        labelRow.addView(name);
        LinearLayout.LayoutParams nameLayout = new LinearLayout.LayoutParams(-2, -2);
        nameLayout.topMargin = dp(2);
        box.addView(labelRow, nameLayout);
        // Tap toggles the role; long-press opens its volume, and both re-check canArrange() at the
        // moment of the gesture.
        box.setOnClickListener(view -> {
            if (canArrange()) toggleRole(role);
        });
        box.setOnLongClickListener(view -> {
            if (!canArrange()) return false;
            showVolume(role.key, t(role.title));
            return true;
        });
        return box;
    }

    private void onOriginalTapped() {
        if (session.originalId == null) {
            showOriginalPicker();
        } else if (hasStems()) {
            originalExpanded = !originalExpanded;
            render();
        } else {
            session.originalPlaybackEnabled = !originalEnabled();
            engine.setOriginalEnabled(originalEnabled());
            persist();
            render();
        }
    }

    private void toggleRole(JamArrangement.Role role) {
        // Flips the track flag and forwards it to the engine, so a running audition mutes or
        // unmutes that lane at once.
        JamArrangement.Track track = session.arrangement.track(role);
        track.enabled = !track.enabled;
        engine.setLaneEnabled(role, track.enabled);
        persist();
        render();
    }

    private void renderStems() {
        // Stem chips are rebuilt from scratch on every render. They appear only when the original
        // is expanded and stems are available. The four symbols are matched to JamStems.NAMES by
        // position.
        stemRow.removeAllViews();
        boolean show = originalExpanded && hasStems() && !arranging || originalExpanded && hasStems() && arranging;
        stemRow.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        stemRow.setBackground(rounded(0x0f007aff, 14));
        stemRow.setPadding(dp(6), dp(6), dp(6), dp(6));
        String[] symbols = {"mic.fill", "drum.fill", "guitars.fill", "pianokeys"};
        Set<String> enabled = session.enabledStemSet();
        for (int i = 0; i < JamStems.NAMES.length; i++) {
            String stem = JamStems.NAMES[i];
            boolean on = enabled.contains(stem);
            LinearLayout chip = new LinearLayout(this);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(rounded(on ? 0x1f007aff : 0xb3ffffff, 11));
            chip.addView(JamSymbols.view(this, symbols[i], INK), new LinearLayout.LayoutParams(dp(15), dp(15)));
            TextView name = label(L10n.t(JamStems.title(stem)), 12, INK, true);
            name.setPadding(dp(5), 0, dp(5), 0);
            chip.addView(name);
            View dot = new View(this);
            dot.setBackground(rounded(on ? 0xff007aff : 0x2e000000, 8));
            chip.addView(dot, new LinearLayout.LayoutParams(dp(8), dp(8)));
            chip.setContentDescription(L10n.t("原曲") + L10n.t(JamStems.title(stem)) + "，" + L10n.t(on ? "开启" : "已关闭"));
            chip.setOnClickListener(view -> toggleStem(stem));
            chip.setOnLongClickListener(view -> {
                showVolume("stem." + stem, L10n.t("原曲") + L10n.t(JamStems.title(stem)));
                return true;
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(40), 1);
            // Outer chips get no outer margin, so the row lines up with its padding.
            layout.setMargins(i == 0 ? 0 : dp(4), 0, i == 3 ? 0 : dp(4), 0);
            stemRow.addView(chip, layout);
        }
    }

    private void toggleStem(String stem) {
        // Set.remove returns false when the stem was off, in which case it is added; one call
        // toggles either way.
        Set<String> enabled = session.enabledStemSet();
        if (!enabled.remove(stem)) enabled.add(stem);
        session.setEnabledStems(enabled);
        engine.selectStems(session.enabledStemSet());
        persist();
        render();
    }

    private void buildDock() {
        // Builds the four transport buttons, each with weight 1, separated by 8 dp except before
        // the first.
        dockHolder.setGravity(Gravity.CENTER_VERTICAL);
        dockHolder.setPadding(dp(14), dp(8), dp(14), dp(12));

        // Stop returns to the start through restart(). It is ignored during a take or while
        // saving, because restart() would discard the take directory.
        stopButton = transportIcon("jam.stop", "stop.fill", "回到开头", false, () -> {
            if (takeRecovery == null && !saving) restart();
        });
        // Play has four outcomes. It cancels an audition still being set up, resumes or pauses a
        // running engine, restarts a paused audition whose arrangement changed, and otherwise
        // starts a new audition.
        playButton = transportIcon("jam.play", "play.fill", "播放", true, () -> {
            if (takeRecovery != null || saving) return;
            if (previewing && (settingUp || engine.preparing())) {
                stopPreview();
            } else if (engine.running()) {
                if (engine.paused()) {
                    if (auditionNeedsRefresh) restartAudition();
                    else engine.resume();
                } else {
                    engine.pause();
                }
                renderDock();
            } else {
                preview();
            }
        });

        recordButton = new FrameLayout(this);
        recordButton.setTag("jam.record");
        recordButton.setBackground(rounded(0x0f000000, 12));
        recordIndicator = new View(this);
        recordButton.addView(recordIndicator, new FrameLayout.LayoutParams(dp(15), dp(15), Gravity.CENTER));
        // Record starts a take from the current position. During a take it finishes the take only
        // once setup is done and the system recording file exists; otherwise it cancels through
        // restart().
        IosUi.press(recordButton, () -> {
            if (saving) return;
            if (takeRecovery != null) {
                if (!settingUp && !engine.preparing() && takeRecovery.system.isFile()) finishTake();
                else restart();
                return;
            }
            long frame = transportFrame();
            stopPreview();
            startFrame = frame;
            start();
        });

        metronomeButton = transportIcon("jam.metronome", "metronome", "节拍器", false, () -> {
            metronome = !metronome;
            engine.setMetronomeEnabled(metronome);
            renderDock();
        });
        if (Build.VERSION.SDK_INT >= 30)
            metronomeButton.setStateDescription(t("已关闭"));

        FrameLayout[] buttons = {stopButton, playButton, recordButton, metronomeButton};
        for (int i = 0; i < buttons.length; i++) {
            FrameLayout button = buttons[i];
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(46), 1);
            if (button != stopButton) layout.leftMargin = dp(8);
            dockHolder.addView(button, layout);
        }
    }

    /**
     * Updates transport icons, labels and enabled states from the current flags. The record glyph
     * and metronome styling are reapplied only when their state actually changes, which avoids
     * redrawing them on every render.
     */
    private void renderDock() {
        boolean recording = takeRecovery != null;
        boolean sounding = engine.running() && !engine.paused();
        boolean canceling = previewing && (settingUp || engine.preparing());
        setTransportIcon(playButton, canceling ? "xmark" : sounding ? "pause.fill" : "play.fill",
                canceling ? "取消试听" : sounding ? "暂停" : engine.running() || suspendedAudition ? "继续" : "播放",
                -1);
        String recordText = L10n.t(recording
                ? settingUp || engine.preparing() ? "取消预备" : "完成" : "录音");
        if (!recordText.contentEquals(recordButton.getContentDescription() == null
                ? "" : recordButton.getContentDescription())) {
            IosUi.describe(recordButton, recordText);
            recordIndicator.setBackground(rounded(RECORD_RED, recording ? 2 : 15));
        }
        if (metronomeButton.isSelected() != metronome) {
            metronomeButton.setSelected(metronome);
            setTransportIcon(metronomeButton, "metronome", "节拍器", metronome ? -1 : INK);
            if (Build.VERSION.SDK_INT >= 30)
                metronomeButton.setStateDescription(t(metronome ? "已开启" : "已关闭"));
            metronomeButton.setBackground(rounded(metronome ? IosUi.accent() : 0x0f000000, 12));
        }
        boolean canAudition = !recording && !saving;
        // Reset is offered only when there is somewhere to return from: an audition, a suspended
        // audition, or a non-zero start frame or view position.
        boolean canReset = canAudition && (previewing || suspendedAudition
                || startFrame != 0 || viewStart != 0);
        // Recording needs something to play, either arrangement blocks or an original. During a
        // take the button stays enabled so it can finish the take.
        boolean canCapture = !saving && (recording
                || !session.arrangement.isEmpty() || original() != null);
        playButton.setEnabled(canAudition);
        stopButton.setEnabled(canReset);
        playButton.setAlpha(canAudition ? 1 : .38f);
        stopButton.setAlpha(canReset ? 1 : .38f);
        recordButton.setEnabled(canCapture);
        recordButton.setAlpha(canCapture ? 1 : .38f);
        metronomeButton.setEnabled(canAudition);
        metronomeButton.setAlpha(canAudition ? 1 : .38f);
    }

    private FrameLayout transportIcon(String tag, String symbol, String name,
                                      boolean accent, Runnable action) {
        FrameLayout button = (FrameLayout) IosUi.glyphButton(this, symbol,
                accent ? -1 : INK, 26, L10n.t(name), action);
        button.setTag(tag);
        button.setBackground(rounded(accent ? IosUi.accent() : 0x0f000000, 12));
        return button;
    }

    private static void setTransportIcon(FrameLayout button, String symbol, String name, int color) {
        ((IosUi.Sym) button.getChildAt(0)).set(symbol, color);
        button.setContentDescription(L10n.t(name));
    }

    private LinearLayout dockButton(String text, String glyph, boolean primary) {
        return iconLabel(text, glyph, primary ? IosUi.accent() : 0x0f000000,
                primary ? -1 : INK, 12, 16);
    }

    private LinearLayout capsule(String text, String glyph, int color, int textColor) {
        return iconLabel(text, glyph, color, textColor, 26, 16);
    }

    /**
     * Pill with a symbol and a single-line bold label; the label also serves as the content
     * description.
     */
    private LinearLayout iconLabel(String text, String symbol, int color, int textColor,
                                   float radius, float textSize) {
        LinearLayout view = new LinearLayout(this);
        view.setGravity(Gravity.CENTER);
        view.setBackground(rounded(color, radius));
        view.addView(JamSymbols.view(this, symbol, textColor), new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView name = label(text, textSize, textColor, true);
        name.setSingleLine();
        name.setPadding(dp(6), 0, 0, 0);
        view.addView(name);
        view.setContentDescription(text);
        return view;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The capture screen saved into the same project, so the session is reloaded from the
        // library rather than kept. A changed generation invalidates the pattern library cache and
        // the prepared audio, because new or edited recordings may exist. The resume flag is read
        // and cleared first, so it is used at most once.
        if (request == REQUEST_CAPTURE) {
            boolean resume = resumeAuditionAfterCapture;
            resumeAuditionAfterCapture = false;
            try {
                JamSessionStore.PocketBandLoaded loaded = sessions.loadPocketBand(
                        pocketLibrary, projectID);
                if (savedGeneration != loaded.generation()) {
                    patterns.invalidate();
                    preparedAudio = null;
                }
                savedGeneration = loaded.generation();
                session = loaded.session();
                session.originalId = null;
                session.recordMicrophone = false;
                savedJam = JamSessionStore.toJson(session).toString();
                editor.bind(session.arrangement, session.barTicks(), infoText());
                // When the child reports a saved block, the editor selects it. For a recording
                // block, the transport also jumps to its first bar.
                String blockID = data == null ? null : data.getStringExtra("jamBlockId");
                if (blockID != null) {
                    JamArrangement.Located saved = session.arrangement.locate(blockID);
                    if (saved != null && saved.role() == JamArrangement.Role.RECORDING)
                        seekProgress(frameForBar(saved.block().start()));
                    editor.selectBlock(blockID);
                }
                if (resume) preview();
                render();
            } catch (Exception error) { toast(error.getMessage()); }
        } else if (request == REQUEST_RESULT) {
            onResultClosed(data == null ? null : data.getStringExtra("outcome"));
        }
    }

    /**
     * Debounces restarts: each edit pushes the restart 180 ms further out, so a burst of edits
     * restarts the audition once.
     */
    private void refreshAudition() {
        if (!previewing) return;
        auditionNeedsRefresh = true;
        main.removeCallbacks(applyAuditionEdits);
        main.postDelayed(applyAuditionEdits, 180);
    }

    private void restartAudition() {
        // Captures the position before stopPreview discards the engine, then starts a fresh
        // audition there.
        startFrame = transportFrame();
        stopPreview();
        preview();
    }

    private void pickRecording(String blockID) {
        // The insertion bar is fixed when the sheet opens, not when a recording is chosen.
        int bar = barAtFrame(transportFrame());
        // The first callback opens the recording screen for a new take. The second replaces the
        // given block's pattern, or inserts at the bar. It returns false when the block changed or
        // the track is full, and the sheet uses that result.
        JamPatternPickerSheet.showRecordings(this, patterns.recordingPatterns(), () -> {
            if (canArrange()) openStageInstrument(JamArrangement.Role.RECORDING);
        }, pattern -> {
            if (!canArrange()) return false;
            if (blockID != null) {
                if (!session.arrangement.replacePattern(blockID, pattern.id)) {
                    toast(L10n.t("片段已变化，请重新选择。"));
                    return false;
                }
            } else {
                // Insertion needs the recording length, tempo and meter to work out how many bars
                // the recording covers.
                JamArrangement.AppendResult inserted = session.arrangement.insertRecording(
                        pattern.id, bar, pattern.audioSeconds, session.quarterBpm, session.meter);
                if (inserted.block() == null) {
                    toast(t("这一轨已排满"));
                    return false;
                }
                seekProgress(frameForBar(inserted.block().start()));
                editor.selectBlock(inserted.block().id());
            }
            refreshAudition();
            persist();
            render();
            return true;
        });
    }

    private void pickPattern(JamArrangement.Role role, String blockID) {
        if (role == JamArrangement.Role.RECORDING) {
            pickRecording(blockID);
            return;
        }
        showPatternPicker(role, blockID);
    }

    private void showPatternPicker(JamArrangement.Role role, String blockID) {
        // Choices are the picker patterns plus this session's own recorded patterns that still
        // exist.
        List<JamPattern> choices = new ArrayList<>(patterns.pickerPatterns());
        for (String id : session.recordedPatternIds) {
            JamPattern recorded = patterns.get(id);
            if (recorded != null) choices.add(recorded);
        }
        JamPatternPickerSheet.show(this, role, session.meter, choices, blockID != null,
                blockID == null ? () -> {
                    if (canArrange()) openStageInstrument(role);
                } : null,
                new JamPatternPickerSheet.PreviewPlayer() {
            // Preview toggling is keyed by pattern id, and isPlaying also requires a live preview
            // engine, so the sheet sees playback stop when the engine ends.
            @Override public void toggle(JamPattern pattern) {
                if (pattern.id.equals(previewingPatternId)) stopPatternPreview();
                else playPatternPreview(pattern);
            }
            @Override public boolean isPlaying(String id) {
                return id.equals(previewingPatternId) && previewEngine != null && previewEngine.running();
            }
            @Override public void stop() { stopPatternPreview(); }
        }, pattern -> {
            if (!canArrange()) return;
            if (blockID != null) {
                // The chosen pattern may have been removed or may no longer fit since the sheet opened.
                if (patterns.get(pattern.id) == null
                        || pattern.availability(role, session.meter)
                        != JamPattern.Availability.AVAILABLE
                        || !session.arrangement.replacePattern(blockID, pattern.id)) {
                    toast(L10n.t("片段已变化，请重新选择。"));
                    return;
                }
                refreshAudition();
                persist();
                render();
            } else {
                add(pattern, role);
            }
        });
    }

    /**
     * Appends a pattern to the role's track and reports the append kind. TRUNCATED means the block
     * was cut at the end, and FULL means nothing fit. Any created block is selected, and the
     * audition refresh, save and redraw follow.
     */
    private void add(JamPattern pattern, JamArrangement.Role role) {
        JamArrangement.AppendResult added = session.arrangement.append(pattern.id, pattern.bars,
                role);
        switch (added.kind()) {
            case TRUNCATED: toast(L10n.t("剩余小节不足，已截断到结尾"));break;
            case FULL: toast(L10n.t("这一轨已排满，请先缩短或删除块"));break;
            default: break;
        }
        if (added.block() != null) editor.selectBlock(added.block().id());
        refreshAudition();
        persist();
        render();
    }

    private void applyCanonKit() {
        // Adds the built-in kit only to an empty arrangement. The first pattern decides the phrase
        // length, and the kit is repeated to fill the timeline. For example, 16 total bars with
        // 4-bar phrases append each pattern 4 times. Without an original, meter, tempo and key are
        // reset to the kit's values first.
        if (!canArrange() || !session.arrangement.isEmpty()) return;
        stopPreview();
        String[] ids = {"ca170000-0000-4000-8000-000000000001", "ca170000-0000-4000-8000-000000000002",
                "ca170000-0000-4000-8000-000000000003", "ca170000-0000-4000-8000-000000000004"};
        JamArrangement.Role[] roles = {JamArrangement.Role.DRUMS,
                JamArrangement.Role.BASS, JamArrangement.Role.GUITAR,
                JamArrangement.Role.MELODY};
        JamPattern drums = patterns.get(ids[0]);
        if (drums == null) {
            toast(L10n.t("内置乐句读取失败"));
            return;
        }
        int phraseBars = drums.bars;
        if (session.originalId == null) {
            setMeter(drums.meter);
            session.quarterBpm = 100;
            session.key = 2;
            session.keyMinor = false;
        }
        // Too short a timeline is first extended to one whole phrase.
        if (session.arrangement.totalBars < phraseBars) setTotalBars(phraseBars, true);
        int repeats = Math.max(1, session.arrangement.totalBars / phraseBars);
        for (int repeat = 0; repeat < repeats; repeat++) {
            for (int i = 0; i < 4; i++) {
                JamPattern pattern = patterns.get(ids[i]);
                if (pattern != null) session.arrangement.append(pattern.id, pattern.bars, roles[i]);
            }
        }
        viewStart = 0; editor.setViewStart(0);
        persist(); toast(L10n.t("已加入卡农套件")); render();
    }

    /**
     * Sets the bar count and keeps positions valid afterwards. startFrame stays inside the
     * timeline, and viewStart stays within the last eight bars; with 12 bars it is at most 4. The
     * arrangement reports whether blocks were cut, and only then is the optional toast shown.
     */
    private void setTotalBars(int bars, boolean toast) {
        if (session.arrangement.setTotalBars(bars) && toast)
            toast(L10n.t("超出总小节的编曲已被裁剪"));
        startFrame = Math.min(startFrame, Math.max(0, timelineFrames() - 1));
        viewStart = Math.min(viewStart, Math.max(0, session.arrangement.totalBars - 8));
        if (editor != null) editor.setViewStart(viewStart);
    }

    /**
     * Changing meter keeps the bar the transport sits on, re-deriving its frame with the new bar
     * length. It then removes every non-recording block whose pattern has a different meter.
     * Recordings and blocks with missing patterns stay.
     */
    private void setMeter(JamMeter meter) {
        if (meter.equals(session.meter)) return;
        int bar = barAtFrame(startFrame);
        session.meter = meter;
        startFrame = frameForBar(bar);
        int removed = session.arrangement.removeBlocks(id -> {
            JamPattern pattern = patterns.get(id);
            return pattern != null && pattern.kind != JamPattern.Kind.RECORDING
                    && !pattern.meter.equals(meter);
        });
        if (removed > 0) toast(t("已移除 {0} 个拍号不同的块", removed));
    }

    private void newJam() {
        createNamedJam();
    }

    /**
     * Switches to another saved jam. A null id creates a new one and the current id is a no-op.
     * Otherwise the current session must be idle and saved first. The loaded session is
     * re-persisted with its original unlinked, and the workspace returns to bar 1.
     */
    private boolean switchJam(String id) {
        if (id == null) {
            createNamedJam();
            return true;
        }
        if (id.equals(projectID)) return true;
        if (!canArrange()) {
            toast(t("请先按“重来”或“完成”结束本次演奏"));
            return false;
        }
        stopPreview();
        if (!persist()) return false;
        try {
            JamSessionStore.PocketBandLoaded loaded = sessions.loadPocketBand(pocketLibrary, id);
            savedGeneration = loaded.generation();
            session = loaded.session();
            session.originalId = null;
            session.recordMicrophone = false;
            projectID = id;
            savedJam = null;
            persist();
            pocketLibrary.touch(id);
            resetWorkspace();
            return true;
        } catch (Exception error) {
            toast(error.getMessage());
            return false;
        }
    }

    private void createNamedJam() {
        createNamedJam(null);
    }

    private void createNamedJam(Runnable completion) {
        // Asks for a name and creates an empty jam with it. The positive button is given its click
        // listener after the dialog is shown, so a failed create keeps the dialog open and shows
        // the error on the field. The button is disabled while the trimmed name is empty.
        if (!canArrange()) return;
        EditText name = new EditText(this);
        name.setTag("jam.drawer.name");
        name.setSingleLine(true);
        name.setHint(L10n.t("名称"));
        name.setText(pocketLibrary.suggestedName());
        name.selectAll();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(L10n.t("新的编排"))
                .setView(name)
                .setNegativeButton(L10n.t("取消"), null)
                .setPositiveButton(L10n.t("创建"), null)
                .create();
        dialog.setOnShowListener(shown -> {
            Button create = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            create.setTag("jam.drawer.create");
            create.setEnabled(!name.getText().toString().trim().isEmpty());
            name.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start,
                        int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start,
                        int before, int count) {
                    create.setEnabled(!text.toString().trim().isEmpty());
                }
                @Override public void afterTextChanged(Editable text) {}
            });
            create.setOnClickListener(view -> {
                String title = name.getText().toString().trim();
                if (title.isEmpty()) return;
                stopPreview();
                if (!persist()) return;
                try {
                    JamSession fresh = new JamSession();
                    projectID = pocketLibrary.create(ProjectAdapters.map(
                            JamSessionStore.toJson(fresh)), title);
                    savedGeneration = pocketLibrary.entry(projectID).sessionGeneration();
                    session = fresh;
                    savedJam = null;
                    persist();
                    resetWorkspace();
                    dialog.dismiss();
                    if (drawer != null) drawer.close();
                    if (completion != null) completion.run();
                } catch (Exception error) {
                    name.setError(error.getMessage());
                }
            });
        });
        dialog.show();
    }

    /**
     * Resets view and transport state for a newly loaded or created session. It drops the phrase
     * cache, reloads stems for whatever original the session names, and warns about missing
     * patterns.
     */
    private void resetWorkspace() {
        preparedAudio = null;
        suspendedAudition = false;
        originalExpanded = false;
        arranging = true;
        errorText = null;
        viewStart = 0;
        startFrame = 0;
        if (editor != null) editor.setViewStart(0);
        prepareStemsAsync();
        render();
        showMissingPatterns();
    }

    private void showMissingPatterns() {
        // Counts blocks whose pattern no longer exists. Playback skips them, and the toast invites
        // replacing or deleting them.
        int missing = 0;
        for (JamArrangement.Track track : session.arrangement.tracks) {
            for (JamArrangement.Block block : track.blocks)
                if (patterns.get(block.patternId()) == null) missing++;
        }
        if (missing > 0)
            toast(t("{0} 个乐句已不存在，演奏时会跳过，可替换或删除这些块", missing));
    }

    private RecordingTempoKey tempoKey(MusicStore.Song song) {
        return song.tempoKey(store.file(song));
    }

    /**
     * Sizes the timeline to the original's duration (milliseconds converted to seconds), grid
     * offset and tempo in the current meter.
     */
    private void applyOriginalBars(MusicStore.Song song) {
        RecordingTempoKey tempoKey = tempoKey(song);
        setTotalBars(JamArrangement.barsForOriginal(song.duration / 1000.0,
                tempoKey.gridOffsetSeconds, tempoKey.quarterBpm,
                session.meter.barTicks()), true);
    }

    /**
     * Adopts the original's tempo and key unconditionally. The meter and length are adopted only
     * when the arrangement may change, and stem loading always starts.
     */
    private void syncOriginal(boolean selectionChanged) {
        MusicStore.Song song = original();
        if (song == null) return;
        RecordingTempoKey tempoKey = tempoKey(song);
        session.quarterBpm = tempoKey.quarterBpm;
        session.key = tempoKey.tonic;
        session.keyMinor = tempoKey.minor;
        if (canArrange()) {
            JamMeter detected = song.meter();
            if (!session.meter.equals(detected)) setMeter(detected);
            applyOriginalBars(song);
        }
        prepareStemsAsync();
    }

    /**
     * Links, switches or unlinks the original. Null unlinks after restoring any authored source. A
     * song owned by another project switches to that project instead. A song of this project is
     * linked and enabled, and stem loading starts only after a successful save.
     */
    private void selectOriginal(String id) {
        if (Objects.equals(id, session.originalId)) return;
        if (id == null) {
            keepAuthoredSource();
            session.originalId = null;
            originalExpanded = false;
            if (persist()) prepareStemsAsync();
            render();
            return;
        }
        if (!persist()) return;
        try {
            // Projects are looked up by their audio content; a song without a project is reported
            // as removed.
            ProjectLibrary.Project existing = projectStore.byContent("audio", id);
            if (existing == null) throw new IOException("歌曲已移除");
            if (!existing.id().equals(projectID)) {
                stopPreview();
                restoreProjectSession(existing);
                originalExpanded = false;
                prepareStemsAsync();
                render();
                return;
            }
            keepAuthoredSource();
            session.originalId = id;
            session.originalPlaybackEnabled = true;
            if (persist()) {
                originalExpanded = false;
                prepareStemsAsync();
                render();
            }
        } catch (Exception error) {
            toast(t("会话草稿未能保存：{0}", L10n.t(error.getMessage())));
        }
    }

    private void prepareStemsAsync() {
        // Restores stems on a background thread. The result is applied only if the activity is
        // alive and the same original is still selected, so a slow restore for an earlier song is
        // discarded. Without an original, the stems are cleared at once.
        String id = session.originalId;
        MusicStore.Song song = original();
        if (id == null || song == null) {
            stems = null;
            stemsFor = null;
            return;
        }
        File file = store.file(song);
        new Thread(() -> {
            JamStems.JamStemSet restored;
            try {
                restored = JamStems.provider().restore(file);
            } catch (Exception ignored) {
                restored = null;
            }
            final JamStems.JamStemSet result = restored;
            main.post(() -> {
                if (!isDestroyed() && id.equals(session.originalId)) {
                    stems = result;
                    stemsFor = id;
                    render();
                }
            });
        }, "jam-stems").start();
    }

    /**
     * Moves the transport to a requested frame, snapped to a bar unless an original is linked. A
     * running audition is sought in engine frames, the inverse of transportFrame: 105840 at
     * quarterBpm 100 and activeBpm 120 becomes 88200. The editor scrolls only when the target bar
     * falls outside its eight-bar window.
     */
    private void seekProgress(double requested) {
        if (!canSeek()) return;
        long frame = snappedFrame((long) requested);
        if (engine.running()) engine.seek(previewing ?
                Math.round(frame * session.quarterBpm / engine.activeBpm()) : frame);
        else startFrame = frame;
        double bar = barAtFrame(frame);
        if (bar < viewStart || bar >= viewStart + 8) editor.setViewStart(bar);
        renderDock();
    }

    private long snappedFrame(long raw) {
        // With an original the timeline is continuous, so the frame is only clamped to
        // 0..timelineFrames(). Otherwise it snaps to the start of its bar.
        if (session.originalId != null) return Math.max(0, Math.min(timelineFrames(), raw));
        int bar = barAtFrame(raw);
        return frameForBar(bar);
    }

    /**
     * Bar index containing a frame, clamped to 0..totalBars-1. The 0.5 frame added treats a frame
     * a rounding error short of a bar line as that bar. For example, with no offset and 88200
     * frames per bar, frame 200000 gives 2.27, which is bar 2.
     */
    private int barAtFrame(long frame) {
        double bar = (frame - gridOffsetFrames() + .5)
                / (session.framesPerTick() * session.barTicks());
        return Math.max(0, Math.min(session.arrangement.totalBars - 1, (int) Math.floor(bar)));
    }

    /**
     * Inverse of barAtFrame: the grid offset plus whole bars in frames; bar 2 with 88200 frames
     * per bar and no offset gives 176400.
     */
    private long frameForBar(int bar) {
        return gridOffsetFrames() + Math.round(bar * session.barTicks() * session.framesPerTick());
    }

    private long viewStartFrame() {
        int bar = Math.min(session.arrangement.totalBars - 1,
                Math.max(0, (int) Math.floor(viewStart)));
        return gridOffsetFrames() + Math.round(bar * session.barTicks() * session.framesPerTick());
    }

    private interface SetupReady { void ready(JamEngine.Setup setup) throws Exception; }

    /**
     * Prepares every audio source for an audition or a take on a worker thread, then calls ready
     * on the main thread. The session is snapshotted first, and the cache key is built from
     * everything that changes rendered audio. Any earlier setup is cancelled and its generation
     * retired. Reusing the cache only hides the preparation card for auditions; the cached phrases
     * are reused either way.
     */
    private void prepareSetup(boolean recording, SetupReady ready) {
        JamSession target = copyForAudio();
        MusicStore.Song song = original();
        JamStems.JamStemSet acceptedStems = stemsReady();
        boolean originalEnabled = originalEnabled();
        PreparedAudioKey key = new PreparedAudioKey(projectID, target.quarterBpm,
                target.meter, target.key, target.keyMinor,
                List.copyOf(target.arrangement.patternIds()), target.originalId,
                acceptedStems, CircleAudio.bankGeneration(), ScoreEnginePack.get(this).installed());
        PreparedAudio cached = preparedAudio != null && preparedAudio.key().equals(key)
                ? preparedAudio : null;
        reusingPreparedAudio = !recording && cached != null;

        setupCancellation.set(true);
        AtomicBoolean cancellation = new AtomicBoolean();
        setupCancellation = cancellation;
        int generation = ++setupGeneration;
        settingUp = true;
        new Thread(() -> {
            JamEngine.Setup setup = new JamEngine.Setup();
            try {
                Map<String, JamPrepared> upgraded = new HashMap<>();
                setup.prepared = new HashMap<>();
                ScoreEngineVoices.Batch synthesis = null;
                // Cancellation is checked before each pattern. A cached phrase is reused, and a
                // missing pattern is skipped, so its blocks are left out of the playable lanes.
                for (String id : key.patterns()) {
                    if (cancellation.get()) throw new CancellationException();
                    JamPrepared audio = cached == null ? null : cached.phrases().get(id);
                    if (audio != null) {
                        setup.prepared.put(id, audio);
                        continue;
                    }
                    JamPattern pattern = patterns.get(id);
                    if (pattern == null) continue;
                    // Recordings are rendered directly. Other patterns share one lazily created
                    // synthesis batch, and only these synthesised phrases go into the new cache.
                    if (pattern.kind == JamPattern.Kind.RECORDING) {
                        audio = JamPatternRenderer.prepare(this, pattern, key.bpm(),
                                key.key(), key.minor(), key.meter());
                    } else {
                        if (synthesis == null) synthesis = new ScoreEngineVoices.Batch(
                                this, StyleThemes.descriptor());
                        audio = JamPatternRenderer.prepare(synthesis, pattern, key.bpm(),
                                key.key(), key.minor(), key.meter());
                        upgraded.put(id, audio);
                    }
                    setup.prepared.put(id, audio);
                }
                // Only blocks whose pattern was prepared become playable lanes.
                setup.lanes = target.arrangement.playableLanes(
                        target.barTicks(), setup.prepared.keySet());
                setup.bpm = target.quarterBpm;
                setup.meter = target.meter;
                setup.endTick = target.endTick();
                setup.gridOffsetSeconds = gridOffsetSeconds();
                setup.mix = new JamMixLevels(target.mixLevels);
                setup.originalEnabled = originalEnabled;
                setup.enabledStems = target.enabledStemSet();
                // Accepted stems are opened as separate sources. Otherwise a linked original is
                // decoded to mono WAV, and that decode can also be cancelled.
                if (acceptedStems != null) {
                    setup.stems = JamStems.open(acceptedStems);
                    setup.stemNames = JamStems.NAMES.clone();
                } else if (song != null) {
                    File decoded = JamOriginalDecoder.decodeToMonoWav(
                            this, store.file(song), cancellation);
                    setup.original = JamWavPcm.open(decoded);
                }
                // A setup cancelled after opening sources closes them itself, because no
                // main-thread code will receive them.
                if (cancellation.get()) {
                    closeSources(setup);
                    return;
                }
                main.post(() -> {
                    // A newer setup, stop or restart has happened since; this result is discarded
                    // and its sources closed.
                    if (generation != setupGeneration) {
                        closeSources(setup);
                        return;
                    }
                    settingUp = false;
                    // The cache is replaced only when this run did not come from it, so a cache
                    // hit keeps the earlier entry.
                    if (cached == null)
                        preparedAudio = new PreparedAudio(key, Map.copyOf(upgraded));
                    try {
                        ready.ready(setup);
                    } catch (Exception error) {
                        closeSources(setup);
                        previewing = false;
                        errorText = error.getMessage();
                        render();
                    }
                });
            } catch (Exception error) {
                closeSources(setup);
                // Failures become the error line, unless the setup was superseded in the meantime.
                main.post(() -> {
                    if (generation != setupGeneration) return;
                    settingUp = false;
                    previewing = false;
                    errorText = error.getMessage() == null
                            ? error.toString() : error.getMessage();
                    render();
                });
            }
        }, "jam-prepare").start();
    }

    /**
     * Closes every source a setup may hold: capture sources, the decoded original and each stem.
     */
    private void closeSources(JamEngine.Setup setup) {
        PocketBandCapture.closeSources(setup);
        if (setup.original != null) setup.original.close();
        if (setup.stems != null) for (JamPcmSource stem : setup.stems) stem.close();
    }

    /**
     * Detached copy for the worker thread, so edits made during preparation cannot change what is
     * being rendered.
     */
    private JamSession copyForAudio() {
        JamSession copy = new JamSession();
        copy.quarterBpm = session.quarterBpm;
        copy.key = session.key;
        copy.keyMinor = session.keyMinor;
        copy.meter = session.meter;
        copy.arrangement = session.arrangement.copy();
        copy.originalId = session.originalId;
        copy.setEnabledStems(session.enabledStems);
        copy.mixLevels = new JamMixLevels(session.mixLevels);
        return copy;
    }

    /**
     * Starts an audition from startFrame. It is ignored while any setup or engine is active, and
     * needs content unless the metronome alone is wanted. The start frame is fixed before
     * preparing, so later transport changes do not move it.
     */
    private void preview() {
        if (settingUp || engine.running() || engine.preparing()) return;
        suspendedAudition = false;
        if (!metronome && !hasPlayableContent()) {
            toast(t("请先在编曲中添加录音或乐句"));
            renderDock();
            return;
        }
        long frame = Math.min(startFrame, Math.max(0, timelineFrames() - 1));
        scrub = null; previewing = true;
        playbackUsesStems = stemsReady() != null;
        errorText = null;
        prepareSetup(false, setup -> {
            setup.startFrame = frame;
            setup.metronome = metronome;
            engine.start(setup);
        });
        render();
    }

    private void stopPreview() {
        // Ends an audition by cancelling its setup, retiring its generation and discarding its
        // engine. stopAsync lets the engine finish in the background while a fresh engine replaces
        // it at once.
        if (!previewing) return;
        main.removeCallbacks(applyAuditionEdits);
        auditionNeedsRefresh = false;
        setupCancellation.set(true);
        setupGeneration++;
        settingUp = false;
        previewing = false;
        engine.stopAsync(result -> {});
        engine = replacement();
        render();
    }

    private JamEngine replacement() { return new JamEngine(this, this); }

    private void start() {
        if (!hasPlayableContent()) {
            toast(t("请先在编曲中添加录音或乐句"));
            return;
        }
        beginTake();
    }

    /**
     * Content means a resolvable original or at least one arrangement pattern that still exists.
     */
    private boolean hasPlayableContent() {
        return original() != null || session.arrangement.patternIds().stream().anyMatch(id -> patterns.get(id) != null);
    }

    private boolean permissionPending;

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only the microphone request is handled. A grant starts the take, and a denial shows the
        // error asking the user to allow access or turn off live performance.
        if (code != REQUEST_MICROPHONE) return;
        permissionPending = false;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) beginTake();
        else {
            errorText = L10n.t("真人演奏需要访问麦克风；请允许访问，或在 Jam 设置中关闭“我的真人演奏”。");
            render();
        }
    }

    /**
     * Starts a take. The session is saved, then a uniquely named recovery directory is created. A
     * snapshot is written there before the engine starts, so an interrupted take can be recovered.
     * If the directory or snapshot cannot be created the take is abandoned, and takeRecovery stays
     * null.
     */
    private void beginTake() {
        errorText = null;
        if (!persist()) return;
        suspendedAudition = false;
        long frame = Math.min(startFrame, Math.max(0, timelineFrames() - 1));
        playbackUsesStems = stemsReady() != null;
        previewing = false;
        File dir = new File(JamRecovery.root(this), UUID.randomUUID().toString());
        if (!dir.mkdirs()) {
            toast(L10n.t("无法保存图片谱"));
            return;
        }
        takeDirectory = dir;
        JamRecovery recovery = new JamRecovery(dir, false);
        takeRecovery = recovery;
        try {
            recovery.jamVideo = videoSnapshot(frame, new ArrayList<>(), false);
            recovery.save();
        } catch (Exception error) {
            toast(error.getMessage());
            takeRecovery = null;
            return;
        }
        // The take engine writes the system mix to the recovery's system file; count-in,
        // metronome, input following and monitoring are all off.
        prepareSetup(true, setup -> {
            setup.startFrame = frame;
            setup.countIn = false;
            setup.metronome = false;
            String captureId = session.originalId;
            setup.followInput = false;
            setup.systemFile = recovery.system;
            setup.microphoneFile = null;
            setup.monitor = false;
            monitorHintShown = false;
            engine.start(setup);
        });
        render();
    }

    /**
     * Builds the JSON that describes the take for video rendering: arrangement tracks, pattern
     * titles, tempo and tick geometry, start position and engine moments. startTick is the clamped
     * frame minus the grid offset, in ticks and never negative.
     */
    private JSONObject videoSnapshot(long frame, List<JamEngine.Moment> moments, boolean guideMuted) throws Exception {
        JSONObject json = JamSessionStore.toJson(session);
        JSONObject titles = new JSONObject();
        for (String id : session.arrangement.patternIds()) {
            JamPattern pattern = patterns.get(id);
            if (pattern != null) titles.put(id, pattern.title);
        }
        org.json.JSONArray momentArray = JamEngine.videoMoments(moments);
        double startTick = Math.max(0, (Math.min(frame, Math.max(0, timelineFrames() - 1))
                - gridOffsetFrames()) / session.framesPerTick());
        return new JSONObject()
                .put("arrangement", new JSONObject().put("totalBars", json.getInt("totalBars"))
                        .put("tracks", json.getJSONArray("tracks")))
                .put("titles", titles)
                .put("bpm", session.quarterBpm)
                .put("barTicks", session.barTicks())
                .put("startTick", startTick)
                .put("performer", session.recordMicrophone)
                .put("original", session.originalId != null)
                .put("moments", momentArray)
                .put("audioOffset", 0)
                .put("solo", guideMuted);
    }

    /**
     * Abandons any audition, setup or take and returns the transport to bar 1. The old engine is
     * stopped and closed, and the take directory's files deleted, on a background thread so the UI
     * does not wait. A fresh engine replaces the old one at once.
     */
    private void restart() {
        main.removeCallbacks(applyAuditionEdits);
        auditionNeedsRefresh = false;
        suspendedAudition = false;
        setupCancellation.set(true);
        setupGeneration++;
        settingUp = false;
        JamEngine old = engine;
        File directory = takeDirectory;
        takeDirectory = null;
        takeRecovery = null; startFrame = 0; viewStart = 0; scrub = null; editor.setViewStart(0);
        previewing = false;
        engine = replacement();
        new Thread(() -> {
            old.stop();
            old.close();
            if (directory != null) {
                File[] files = directory.listFiles();
                if (files != null) for (File file : files) file.delete();
                directory.delete();
            }
        }, "jam-restart").start();
        render();
    }

    /**
     * Finalises a take on a worker thread. It stops the engine, and when a microphone track
     * exists, estimates its offset from the system mix and writes the mixed and solo files. The
     * recovery file is saved after each stage. The main thread then opens the result screen or
     * shows the error, and a failure still saves the recovery.
     */
    private void finishTake() {
        if (saving) return;
        JamRecovery recovery = takeRecovery;
        if (recovery == null) return;
        JamEngine old = engine;
        // Position and tempo are captured before the worker starts, so the worker never reads
        // activity state.
        long frame = startFrame;
        double bpm = session.quarterBpm;
        saving = true;
        // The engine field is replaced at once, so renders during saving see an idle engine.
        engine = replacement();
        render();
        new Thread(() -> {
            try {
                JamEngine.Result r = old.stop(); old.close();
                recovery.deviceLatency = Double.isNaN(r.deviceLatencySeconds()) ? null : r.deviceLatencySeconds();
                recovery.alignmentMethod = r.alignmentMethod() == null ? "" : r.alignmentMethod();
                recovery.jamVideo = videoSnapshot(frame, r.moments(), false);
                File result;
                String method = recovery.alignmentMethod;
                if (recovery.microphone != null && r.microphone() != null &&
                        r.microphone().isFile()) {
                    double base = Double.isNaN(r.microphoneOffsetSeconds()) ?
                            0 : r.microphoneOffsetSeconds();
                    method = recovery.alignmentMethod;
                    recovery.baseOffset = base;
                    try (JamPcmSource system = JamWavPcm.open(recovery.system);
                         JamPcmSource microphone = JamWavPcm.open(recovery.microphone)) {
                        // Echo correlation is tried first. A trustworthy lag becomes the fallback;
                        // otherwise the device latency is used when known. The method string
                        // records which one was used.
                        JamLatency.Estimate echo = JamLatency.measure(system, microphone, 90);
                        if (echo.trustworthy()) {
                            recovery.fallbackLag = echo.lagSeconds();
                            method += "+echo-correlation " + Math.round(echo.lagSeconds() * 1000)
                                    + "ms r=" + (Math.round(echo.correlation() * 100) / 100.0);
                        } else if (recovery.deviceLatency != null) {
                            recovery.fallbackLag = recovery.deviceLatency;
                            method += "+latency-estimate " + Math.round(recovery.deviceLatency * 1000) + "ms"
                                    + " (echo r=" + (Math.round(echo.correlation() * 100) / 100.0) + ")";
                        }
                        // The automatic alignment suggestion uses the tempo and, when latency is
                        // known, base offset plus device latency as its expected lag.
                        JamAlignment.Result suggestion = JamAlignment.estimate(system, microphone,
                                bpm, recovery.deviceLatency == null ? Double.NaN
                                        : base + recovery.deviceLatency, 600.0);
                        recovery.autoLevel = suggestion.level().name();
                        recovery.autoMethod = suggestion.method();
                        recovery.autoConfidence = suggestion.confidence();
                        recovery.autoLag = suggestion.usable() ? suggestion.lagSeconds() : null;
                        method += "+auto " + suggestion.label();
                    }
                    // The offset actually applied comes from the recovery's own rules over the
                    // values stored above, with the global adjustment reset to 0.
                    recovery.globalMs = 0;
                    double effective = recovery.effectiveOffset();
                    recovery.alignmentMethod = method;
                    recovery.microphoneOffset = effective;
                    recovery.save();
                    File aligned = new File(recovery.dir, "aligned-initial");
                    if (!aligned.exists() && !aligned.mkdirs()) {
                        throw new IOException("录音格式不可用。");
                    }
                    result = new File(aligned, "mix.wav");
                    File solo = new File(aligned, "solo.wav");
                    JamExporter.mix(recovery.system, recovery.microphone, effective, result);
                    JamExporter.alignedSolo(recovery.system, recovery.microphone,
                            effective, solo);
                    recovery.alignedSoloFile = solo;
                } else {
                    result = recovery.system;
                }
                recovery.finalFile = result;
                recovery.save();
                main.post(() -> {
                    saving = false;
                    takeRecovery = null;
                    takeDirectory = null;
                    if (r.error() != null) errorText = L10n.t(r.error());
                    showResult(recovery);
                });
            } catch (Exception error) {
                try { recovery.save(); } catch (IOException ignored) {}
                main.post(() -> {
                    saving = false;
                    takeRecovery = null;
                    takeDirectory = null;
                    errorText = L10n.t("保存失败，草稿已保留：") + L10n.t(String.valueOf(error.getMessage()));
                    render();
                });
            }
        }, "jam-finish").start();
    }

    private void showResult(JamRecovery recovery) {
        // Opens the result screen with a date-based default name, the tempo, the key and the roles
        // that were enabled and had blocks. Its close comes back under REQUEST_RESULT.
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());
        String name = JamSession.defaultTakeName(null, null, null, date);
        List<String> playable = new ArrayList<>();
        for (JamArrangement.Role role : JamArrangement.Role.values()) {
            JamArrangement.Track track = session.arrangement.track(role);
            if (track.enabled && !track.blocks.isEmpty()) playable.add(role.key);
        }
        startActivityForResult(new Intent(this, JamResultActivity.class)
                .putExtra("pocketBand", true)
                .putExtra("dir", recovery.dir.getPath()).putExtra("name", name)
                .putExtra("bpm", (int) session.quarterBpm)
                .putExtra("key", L10n.keyName(session.keyLabel()))
                .putExtra("roles", playable.toArray(new String[0])), REQUEST_RESULT);
        render();
    }

    private void onResultClosed(String outcome) {
        startFrame = 0;
        render();
    }

    /**
     * Plays one pattern from the picker on its own engine. The tempo is clamped to 30..300 BPM,
     * and the pattern is laid out as a single block from tick 0 on its preferred role. The engine
     * starts only if it is still the current preview when preparation finishes; otherwise it is
     * closed unused.
     */
    private void playPatternPreview(JamPattern pattern) {
        stopPatternPreview();
        previewingPatternId = pattern.id;
        JamEngine preview = new JamEngine(this, () -> {});
        previewEngine = preview;
        new Thread(() -> {
            try {
                JamEngine.Setup setup = new JamEngine.Setup();
                setup.prepared = new HashMap<>();
                double tempo = Math.min(300, Math.max(30, pattern.bpm));
                setup.prepared.put(pattern.id, JamPatternRenderer.prepare(
                        this, pattern, tempo, 0, false, pattern.meter));
                List<JamArrangement.LaneBlock> blocks = new ArrayList<>();
                blocks.add(new JamArrangement.LaneBlock(
                        pattern.id, 0, 536870911));
                setup.lanes = new ArrayList<>();
                setup.lanes.add(new JamArrangement.Lane(JamPattern.preferredRole(pattern),
                        true, blocks));
                setup.bpm = tempo;
                setup.meter = pattern.meter;
                setup.endTick = 0;
                main.post(() -> {
                    if (previewEngine == preview) preview.start(setup);
                    else preview.close();
                });
            } catch (Exception error) {
                main.post(() -> {
                    // A failed preview clears the playing id only if no newer preview has replaced
                    // it.
                    if (previewEngine == preview) previewingPatternId = null;
                    toast(L10n.t("乐器音试听失败，请重试。{0}").replace("{0}",
                            String.valueOf(error.getMessage())));
                });
            }
        }, "jam-pattern-preview").start();
    }

    private void stopPatternPreview() {
        previewingPatternId = null;
        stopPreviewEngine();
    }

    private void stopPreviewEngine() {
        // Clears the field first so callbacks see no preview, then closes the engine only after
        // its asynchronous stop completes.
        JamEngine preview = previewEngine;
        previewEngine = null;
        if (preview != null) preview.stopAsync(completed -> preview.close());
    }

    /**
     * Full-width bottom sheet with a centred title and a back pill. Dismissing it saves the
     * session, runs the optional action and redraws.
     */
    private Dialog sheet(String title, View view, boolean tall, Runnable dismissAction) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setBackground(rounded(PAGE, 0));

        FrameLayout header = new FrameLayout(this);
        header.setBackgroundColor(0xfffaf7f2);
        TextView titleView = label(title, 17, INK, true);
        header.addView(titleView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView back = label(L10n.t("返回"), 17, BLUE, true);
        back.setContentDescription(L10n.t("返回 Jam"));
        back.setTextColor(INK);
        back.setPadding(dp(16), 0, dp(16), 0);
        back.setGravity(Gravity.CENTER);
        back.setBackground(rounded(0xf2ffffff, 20));
        back.setOnClickListener(view2 -> dialog.dismiss());
        FrameLayout.LayoutParams backLayout = new FrameLayout.LayoutParams(
                -2, dp(40), Gravity.END | Gravity.CENTER_VERTICAL);
        backLayout.rightMargin = dp(12);
        header.addView(back, backLayout);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        header.addOnLayoutChangeListener((headerView, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) -> {
            // Limits the title width by the back button's width and margin on both sides, so the
            // centred title never runs under it. The change is posted, so it is not made during
            // layout.
            int maxWidth = Math.max(0, (right - left)
                    - (back.getWidth() + backLayout.rightMargin + dp(8)) * 2);
            if (titleView.getMaxWidth() != maxWidth) header.post(() -> titleView.setMaxWidth(maxWidth));
        });
        frame.addView(header, new LinearLayout.LayoutParams(-1, dp(52)));

        ScrollView contentScroll = new ScrollView(this);
        contentScroll.addView(view);
        frame.addView(contentScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(frame);
        // Every dismissal saves and redraws, so edits made inside a sheet are never lost.
        dialog.setOnDismissListener(ignored -> { persist(); if (dismissAction != null) dismissAction.run(); render(); });
        Window window = dialog.getWindow();
        if (window != null) {
            // The sheet covers 92 % of the screen height, with only its top corners rounded.
            window.setLayout(-1, (int) (getResources().getDisplayMetrics().heightPixels * .92));
            window.setGravity(Gravity.BOTTOM);
            GradientDrawable background = new GradientDrawable();
            background.setColor(PAGE);
            background.setCornerRadii(new float[]{dp(38), dp(38), dp(38), dp(38), 0, 0, 0, 0});
            window.setBackgroundDrawable(background);
            frame.setBackground(background);
            frame.setClipToOutline(true);
        }
        dialog.show();
        return dialog;
    }

    private LinearLayout card(float radius) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(rounded(0xe0ffffff, radius));
        return box;
    }

    /**
     * Settings panel. An original locks tempo, meter, key and length to read-only rows; otherwise
     * they are editable controls. Per-role volume sliders follow. Every control is disabled when
     * canArrange() is false.
     */
    private void showSettings() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(24), dp(16), dp(24));
        content.setTag("jam.settings.panel");
        boolean action = canArrange();
        content.setAlpha(action ? 1f : .5f);
        // The one-element array lets the new-jam callback dismiss a dialog that is created only at
        // the end of this method.
        Dialog[] dialogBox = new Dialog[1];
        LinearLayout newJam = iconLabel(L10n.t("新建编排"), "plus",
                0xe0ffffff, INK, 20, 17);
        newJam.setTag("jam.settings.new");
        newJam.setEnabled(action);
        newJam.setOnClickListener(view -> createNamedJam(() -> dialogBox[0].dismiss()));
        content.addView(newJam, new LinearLayout.LayoutParams(-1, dp(48)));

        LinearLayout musicHeader = new LinearLayout(this);
        musicHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView musicTitle = label(L10n.t("音乐设置"), 17, INK, true);
        musicTitle.setTag("jam.settings.music");
        musicHeader.addView(musicTitle, new LinearLayout.LayoutParams(0, -2, 1));
        if (session.originalId != null) {
            musicHeader.addView(JamSymbols.view(this, "lock.fill", SECONDARY),
                    new LinearLayout.LayoutParams(dp(12), dp(12)));
            musicHeader.addView(label(" " + L10n.t("跟随原曲"), 12, SECONDARY, false));
        }
        LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(-1, -2);
        headerLayout.topMargin = dp(24);
        content.addView(musicHeader, headerLayout);

        LinearLayout music = card(20);
        music.setPadding(dp(20), 0, dp(20), 0);
        if (session.originalId != null) {
            music.addView(valueRow(L10n.t("速度"), (int) session.quarterBpm + " BPM"));
            music.addView(divider());
            music.addView(valueRow(L10n.t("拍号"), session.meter.label()));
            music.addView(divider());
            music.addView(valueRow(L10n.t("调性"), L10n.keyName(session.keyLabel())));
            music.addView(divider());
            music.addView(valueRow(L10n.t("小节数"), t("{0} 小节", session.arrangement.totalBars)));
        } else {
            TextView bpmValue = label((int) session.quarterBpm + " BPM", 20, INK, true);
            music.addView(stepperRow(L10n.t("速度"), "jam.settings.bpm", bpmValue, action,
                    () -> (int) session.quarterBpm, 30, 300, delta -> {
                double previous = session.quarterBpm;
                session.quarterBpm = Math.min(300, Math.max(30, Math.floor(
                        session.quarterBpm) + delta));
                if (session.quarterBpm != previous)
                    startFrame = Math.round(startFrame * previous / session.quarterBpm);
                bpmValue.setText((int) session.quarterBpm + " BPM");
            }));
            music.addView(divider());
            TextView meterValue = label(session.meter.label(), 17, IosUi.accent(), false);
            LinearLayout meter = (LinearLayout) pickerRow(L10n.t("拍号"), meterValue, action);
            meter.setTag("jam.settings.meter");
            meter.setOnClickListener(view -> {
                String[] names = new String[JamMeter.SUPPORTED.size()];
                int selection = 0;
                for (int i = 0; i < names.length; i++) {
                    names[i] = JamMeter.SUPPORTED.get(i).label();
                    if (JamMeter.SUPPORTED.get(i).equals(session.meter)) selection = i;
                }
                showSettingsMenu(meterValue, names, selection, index -> {
                    setMeter(JamMeter.SUPPORTED.get(index));
                    refreshAudition();
                    meterValue.setText(session.meter.label());
                    meter.setContentDescription(L10n.t("拍号") + " " + meterValue.getText());
                    persist();
                });
            });
            music.addView(meter);
            music.addView(divider());
            TextView keyValue = label(L10n.keyName(session.keyLabel()), 17, IosUi.accent(), false);
            LinearLayout key = (LinearLayout) pickerRow(L10n.t("调性"), keyValue, action);
            key.setTag("jam.settings.key");
            key.setOnClickListener(view -> {
                // 24 entries, twelve major tonics followed by twelve minor; index % 12 is the
                // tonic and index >= 12 marks minor.
                String[] names = new String[24];
                int selection = 0;
                for (int i = 0; i < names.length; i++) {
                    names[i] = L10n.keyName(JamSession.KEY_NAMES[i % 12]
                            + (i >= 12 ? "小调" : "大调"));
                }
                selection = session.key + (session.keyMinor ? 12 : selection);
                showSettingsMenu(keyValue, names, selection, index -> {
                    session.key = index % 12;
                    session.keyMinor = index >= 12;
                    refreshAudition();
                    keyValue.setText(L10n.keyName(session.keyLabel()));
                    key.setContentDescription(L10n.t("调性") + " " + keyValue.getText());
                    persist();
                });
            });
            music.addView(key);
            music.addView(divider());
            TextView barsValue = label(t("{0} 小节", session.arrangement.totalBars), 20, INK, true);
            // Bar count steps by one between 1 and 512, through setTotalBars, which trims
            // overflowing blocks and clamps positions.
            music.addView(stepperRow(L10n.t("小节数"), "jam.settings.bars", barsValue,
                    action, () -> session.arrangement.totalBars, 1, 512, delta -> {
                setTotalBars(session.arrangement.totalBars + delta, true);
                barsValue.setText(t("{0} 小节", session.arrangement.totalBars));
            }));
        }
        LinearLayout.LayoutParams musicLayout = new LinearLayout.LayoutParams(-1, -2);
        musicLayout.topMargin = dp(14);
        content.addView(music, musicLayout);

        TextView hint = label(L10n.t(session.originalId != null
                ? "速度、拍号、调性与长度由原曲决定。" : "调整速度与长度，开始你的自由合奏。"),
                13, SECONDARY, false);
        LinearLayout.LayoutParams hintLayout = new LinearLayout.LayoutParams(-1, -2);
        hintLayout.topMargin = dp(12);
        content.addView(hint, hintLayout);

        TextView tracksTitle = label(L10n.t("音轨音量"), 17, INK, true);
        tracksTitle.setTag("jam.settings.volumes");
        LinearLayout.LayoutParams trackTitleLayout = new LinearLayout.LayoutParams(-1, -2);
        trackTitleLayout.topMargin = dp(22);
        content.addView(tracksTitle, trackTitleLayout);
        LinearLayout tracks = card(20);
        tracks.setPadding(dp(20), dp(12), dp(20), dp(12));
        Map<JamArrangement.Role, SeekBar> sliders = new HashMap<>();
        Map<JamArrangement.Role, TextView> values = new HashMap<>();
        for (JamArrangement.Role trackRole : JamArrangement.Role.values()) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            LinearLayout nameRow = new LinearLayout(this);
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            nameRow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            nameRow.addView(JamIcons.roleIcon(this, trackRole), new LinearLayout.LayoutParams(dp(20), dp(18)));
            TextView name = label(L10n.t(trackRole.title), 15, INK, false);
            LinearLayout.LayoutParams nameLayout = new LinearLayout.LayoutParams(0, -2, 1);
            nameLayout.leftMargin = dp(8);
            nameRow.addView(name, nameLayout);
            TextView value = label(mixPercentage(trackRole.key), 15, SECONDARY, false);
            value.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            value.setFontFeatureSettings("tnum");
            nameRow.addView(value);
            row.addView(nameRow, new LinearLayout.LayoutParams(-1, dp(20)));

            SeekBar slider = new SeekBar(this);
            slider.setTag("jam.settings.volume." + trackRole.key);
            // Slider steps 0..40 map to levels 0..2.0 in steps of 0.05; progress 30 is level 1.5,
            // shown as 150 %.
            slider.setMax(40);
            slider.setProgress((int) Math.round(session.mixLevels.get(
                    trackRole.key) * 20));
            slider.setEnabled(action);
            slider.setPadding(0, 0, 0, 0);
            slider.setSplitTrack(false);
            slider.setThumbTintList(null);
            slider.setThumb(settingsVolumeThumb());
            slider.setThumbOffset(dp(22));
            GradientDrawable track = rounded(0xffe1e1e3, 3);
            GradientDrawable progressShape = rounded(IosUi.accent(), 3);
            LayerDrawable progress = new LayerDrawable(new Drawable[] {
                    track, new ClipDrawable(progressShape, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL)
            });
            progress.setId(0, android.R.id.background);
            progress.setId(1, android.R.id.progress);
            for (int layer = 0; layer < 2; layer++) {
                progress.setLayerHeight(layer, dp(6));
                progress.setLayerGravity(layer, Gravity.CENTER_VERTICAL);
            }
            slider.setProgressDrawable(progress);
            slider.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
            slider.setProgressBackgroundTintList(ColorStateList.valueOf(0xffe1e1e3));
            slider.setContentDescription(L10n.t(trackRole.title) + " " + value.getText());
            JamArrangement.Role changedRole = trackRole;
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar view, int level, boolean user) {
                    // Only user drags change the mix, so the programmatic setProgress during reset
                    // does not echo back. Levels reach the engine live, and the session is saved
                    // once when the drag ends.
                    if (!user) return;
                    session.mixLevels.set(changedRole.key, level / 20.0);
                    engine.setMix(session.mixLevels);
                    value.setText(mixPercentage(changedRole.key));
                    view.setContentDescription(L10n.t(changedRole.title) + " " + value.getText());
                }
                public void onStartTrackingTouch(SeekBar view) {}
                public void onStopTrackingTouch(SeekBar view) { persist(); }
            });
            LinearLayout.LayoutParams sliderLayout = new LinearLayout.LayoutParams(-1, dp(28));
            sliderLayout.topMargin = dp(2);
            row.addView(slider, sliderLayout);
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
            if (!sliders.isEmpty()) rowLayout.topMargin = dp(12);
            tracks.addView(row, rowLayout);
            sliders.put(trackRole, slider);
            values.put(trackRole, value);
        }

        View trackDivider = divider();
        LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(-1, 1);
        dividerLayout.topMargin = dp(10);
        tracks.addView(trackDivider, dividerLayout);
        LinearLayout reset = iconLabel(L10n.t("还原默认音量"), "arrow.counterclockwise",
                0x00000000, IosUi.accent(), 0, 17);
        ((TextView) reset.getChildAt(1)).setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        reset.setTag("jam.settings.volume.reset");
        reset.setEnabled(action);
        reset.setOnClickListener(view -> {
            // Reset replaces the whole mix with defaults and then syncs every slider and label to
            // it.
            session.mixLevels = new JamMixLevels();
            engine.setMix(session.mixLevels);
            for (JamArrangement.Role role : JamArrangement.Role.values()) {
                sliders.get(role).setProgress((int) Math.round(
                        session.mixLevels.get(role.key) * 20));
                values.get(role).setText(mixPercentage(role.key));
                sliders.get(role).setContentDescription(
                        L10n.t(role.title) + " " + values.get(role).getText());
            }
            persist();
        });
        LinearLayout.LayoutParams resetLayout = new LinearLayout.LayoutParams(-1, dp(44));
        resetLayout.topMargin = dp(10);
        tracks.addView(reset, resetLayout);
        LinearLayout.LayoutParams tracksLayout = new LinearLayout.LayoutParams(-1, -2);
        tracksLayout.topMargin = dp(12);
        content.addView(tracks, tracksLayout);

        dialogBox[0] = JamSheet.show(this, L10n.t("口袋乐队设置"), null, L10n.t("返回 Jam"),
                PAGE, content, () -> { persist(); render(); });
    }

    private String mixPercentage(String key) {
        return NumberFormat.getPercentInstance().format(session.mixLevels.get(key));
    }

    /**
     * Thumb drawable: a white rounded pill with a hairline border, over three widening shadow
     * layers whose alpha falls from 15 to 10 to 5 as the inset grows.
     */
    private Drawable settingsVolumeThumb() {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF rect = new RectF();

            @Override public int getIntrinsicWidth() { return dp(44); }
            @Override public int getIntrinsicHeight() { return dp(28); }

            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                rect.set(bounds.left + dp(4), bounds.top + dp(1),
                        bounds.right - dp(4), bounds.bottom - dp(3));
                paint.setStyle(Paint.Style.FILL);
                for (int i = 3; i > 0; i--) {
                    float inset = dp(i);
                    paint.setColor(((4 - i) * 5) << 24);
                    canvas.drawRoundRect(rect.left - inset, rect.top - inset + dp(1),
                            rect.right + inset, rect.bottom + inset + dp(1),
                            dp(12) + inset, dp(12) + inset, paint);
                }
                paint.setColor(0xffffffff);
                canvas.drawRoundRect(rect, dp(12), dp(12), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1, dp(0.5f)));
                paint.setColor(0x0d000000);
                canvas.drawRoundRect(rect, dp(12), dp(12), paint);
            }

            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Drop-down list for meter or key. It is at most 250 dp wide and fits the larger free space
     * above or below the anchor. For example, 24 keys need 24 × 44 + 16 = 1072 dp, so the list is
     * capped and scrolls to the current choice.
     */
    private void showSettingsMenu(View anchor, String[] labels, int selected, IntConsumer selection) {
        Rect screen = new Rect(); anchor.getWindowVisibleDisplayFrame(screen);
        int[] location = new int[2]; anchor.getLocationOnScreen(location);
        int width = Math.min(dp(250), Math.max(dp(1), screen.width() - dp(32)));
        int available = Math.max(location[1] - screen.top,
                screen.bottom - location[1] - anchor.getHeight()) - dp(16);
        int height = Math.min(dp(labels.length * 44 + 16), Math.max(dp(44), available));
        ListView list = new ListView(this);
        list.setTag("jam.settings.menu");
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDivider(null);
        list.setPadding(0, dp(8), 0, dp(8));
        list.setBackground(rounded(0xfaffffff, 30));
        list.setClipToOutline(true);
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, labels) {
            @Override public View getView(int position, View recycled, android.view.ViewGroup parent) {
                CheckedTextView choice = new CheckedTextView(JamActivity.this);
                choice.setTag("jam.settings.menu.choice." + position);
                choice.setText(labels[position]);
                choice.setTextSize(17);
                choice.setTextColor(INK);
                choice.setIncludeFontPadding(false);
                choice.setGravity(Gravity.CENTER_VERTICAL);
                choice.setPadding(dp(20), 0, dp(20), 0);
                choice.setCompoundDrawablePadding(dp(8));
                // Unselected rows carry a transparent check, so all labels keep the same indent.
                choice.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        settingsMenuCheck(position == selected), null, null, null);
                choice.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1, dp(44)));
                return choice;
            }
        });
        list.setItemChecked(selected, true);
        PopupWindow menu = new PopupWindow(list, width, height, true);
        menu.setBackgroundDrawable(rounded(0xfaffffff, 30));
        menu.setElevation(dp(18));
        menu.setOutsideTouchable(true);
        menu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        list.setOnItemClickListener((parent, view, index, id) -> {
            selection.accept(index);
            menu.dismiss();
        });
        menu.showAsDropDown(anchor, dp(22), -anchor.getHeight() - dp(8), Gravity.END);
        if (dp(labels.length * 44 + 16) > height) list.setSelection(selected);
    }

    /**
     * Check mark drawn as a stroked path in a 16 × 16 box; the colour is transparent when
     * unselected.
     */
    private Drawable settingsMenuCheck(boolean selected) {
        Path path = new Path();
        path.moveTo(3, 8);
        path.lineTo(6.5f, 12);
        path.lineTo(13, 3);
        ShapeDrawable icon = new ShapeDrawable(new PathShape(path, 16, 16));
        icon.setIntrinsicWidth(dp(16));
        icon.setIntrinsicHeight(dp(16));
        icon.getPaint().setStyle(Paint.Style.STROKE);
        icon.getPaint().setStrokeWidth(1.8f);
        icon.getPaint().setStrokeCap(Paint.Cap.ROUND);
        icon.getPaint().setStrokeJoin(Paint.Join.ROUND);
        icon.getPaint().setColor(selected ? INK : 0x00000000);
        return icon;
    }

    private View valueRow(String name, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(16), 0, dp(16));
        row.addView(label(name, 17, INK, false), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(label(value, 17, SECONDARY, false));
        return row;
    }

    private View divider() {
        View view = new View(this);
        view.setBackgroundColor(0x1f000000);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
        return view;
    }

    /**
     * Label, value and minus/plus control. After each step the audition is refreshed, the buttons
     * are re-enabled against the limits through the current supplier, and the session is saved.
     */
    private View stepperRow(String name, String tag, TextView value, boolean enabled,
                            IntSupplier current, int minimum, int maximum, Stepped change) {
        LinearLayout row = new LinearLayout(this);
        row.setTag(tag);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(74));
        row.setPadding(0, dp(12), 0, dp(12));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(label(name, 15, SECONDARY, false));
        value.setTag(tag + ".value");
        value.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams valueLayout = new LinearLayout.LayoutParams(-2, -2);
        valueLayout.topMargin = dp(4);
        labels.addView(value, valueLayout);
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout stepper = new LinearLayout(this);
        stepper.setGravity(Gravity.CENTER_VERTICAL);
        stepper.setBackground(rounded(0xffd3d3d6, 16));
        TextView down = label("−", 22, INK, false);
        TextView up = label("+", 22, INK, false);
        Runnable refresh = () -> {
            down.setEnabled(enabled && current.getAsInt() > minimum);
            up.setEnabled(enabled && current.getAsInt() < maximum);
            down.setAlpha(down.isEnabled() ? 1 : .25f);
            up.setAlpha(up.isEnabled() ? 1 : .25f);
        };
        int[] deltas = {-1, 1};
        for (int delta : deltas) {
            TextView button = delta < 0 ? down : up;
            button.setTag(tag + (delta < 0 ? ".decrement" : ".increment"));
            button.setContentDescription(name + " " + (delta < 0 ? "−" : "+"));
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(view -> {
                change.step(delta);
                refreshAudition();
                refresh.run();
                persist();
            });
            stepper.addView(button, new LinearLayout.LayoutParams(dp(47), dp(32)));
            if (delta < 0) {
                View separator = new View(this);
                separator.setBackgroundColor(0x33000000);
                stepper.addView(separator, new LinearLayout.LayoutParams(1, dp(18)));
            }
        }
        refresh.run();
        row.addView(stepper, new LinearLayout.LayoutParams(-2, dp(32)));
        return row;
    }

    private View pickerRow(String name, TextView value, boolean enabled) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(58));
        row.setPadding(0, dp(12), 0, dp(12));
        row.addView(label(name, 17, SECONDARY, false), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(value);
        LinearLayout chevrons = new LinearLayout(this);
        chevrons.setOrientation(LinearLayout.VERTICAL);
        chevrons.addView(JamSymbols.view(this, "chevron.up", IosUi.accent()),
                new LinearLayout.LayoutParams(dp(8), dp(6)));
        chevrons.addView(JamSymbols.view(this, "chevron.down", IosUi.accent()),
                new LinearLayout.LayoutParams(dp(8), dp(6)));
        LinearLayout.LayoutParams chevronLayout = new LinearLayout.LayoutParams(-2, -2);
        chevronLayout.leftMargin = dp(6);
        chevronLayout.rightMargin = dp(8);
        row.addView(chevrons, chevronLayout);
        row.setEnabled(enabled);
        row.setFocusable(true);
        IosUi.describe(row, name + " " + value.getText());
        return row;
    }

    /**
     * Sheet listing the option to use no original, followed by every song with an empty phrase,
     * with the current one checked. It is refused while a performance or take is in progress.
     */
    private void showOriginalPicker() {
        if (!canArrange()) {
            toast(L10n.t("请先完成当前演奏，再选择原曲。"));
            return;
        }
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Dialog[] dialog = new Dialog[1];
        list.addView(pickerEntry(L10n.t("不使用原曲"), false, () -> {
            selectOriginal(null); dialog[0].dismiss();
        }));
        List<MusicStore.Song> songs = new ArrayList<>();
        for (MusicStore.Song song : store.songs())
            if (song.phrase.isEmpty()) songs.add(song);
        if (songs.isEmpty()) {
            TextView empty = label(L10n.t("请先在我的音乐中录制或导入歌曲。"), 16, SECONDARY, false);
            empty.setPadding(dp(20), dp(14), dp(20), dp(14));
            list.addView(empty);
        }
        for (MusicStore.Song song : songs) {
            String id = song.id;
            list.addView(pickerEntry(L10n.songName(song), id.equals(session.originalId), () -> {
                selectOriginal(id); dialog[0].dismiss();
            }));
        }
        dialog[0] = sheet(L10n.t("选择原曲"), list, false, null);
    }

    private View pickerEntry(String name, boolean selected, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xe0ffffff);
        row.setPadding(dp(20), dp(14), dp(20), dp(14));
        TextView title = label(name, 17, INK, false);
        title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        if (selected) row.addView(JamSymbols.view(this, "checkmark", 0xff007aff),
                new LinearLayout.LayoutParams(dp(18), dp(18)));
        row.setOnClickListener(view -> action.run());
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(row, new LinearLayout.LayoutParams(-1, -2));
        wrapper.addView(divider());
        return wrapper;
    }

    /**
     * Volume dialog for one mix key. The slider shows level / 2, so its 0..1 range covers levels
     * 0..2.0. A drag snaps to 0.05 steps: fraction 0.62 gives round(1.24 / 0.05) × 0.05 = 1.25,
     * shown as 125 %. Commit and dismissal save, and reset restores the default for this key.
     */
    private void showVolume(String key, String title) {
        int accent = ThemePalette.accent();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(24));
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = label(title + L10n.t("音量"), 20, INK, true);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        TextView done = label(L10n.t("完成"), 17, accent, false);
        done.setTag("jam.volume.done");
        done.setOnClickListener(view -> dialog.dismiss());
        header.addView(done);
        content.addView(header);

        LinearLayout sliderRow = new LinearLayout(this);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);
        sliderRow.addView(JamSymbols.view(this, "speaker.fill", INK), new LinearLayout.LayoutParams(dp(18), dp(18)));
        JamTimelineSlider slider = new JamTimelineSlider(this);
        slider.setAccent(accent);
        slider.setValue(session.mixLevels.get(key) / 2);
        slider.setContentDescription(title + L10n.t("音量"));
        slider.setTag("jam.volume.slider");
        slider.setAccessibilityValue(value -> Math.round(value * 200) + "%");
        LinearLayout.LayoutParams sliderLayout = new LinearLayout.LayoutParams(0, dp(40), 1);
        sliderLayout.setMargins(dp(8), 0, dp(8), 0);
        sliderRow.addView(slider, sliderLayout);
        sliderRow.addView(JamSymbols.view(this, "speaker.wave.3.fill", INK), new LinearLayout.LayoutParams(dp(24), dp(18)));
        LinearLayout.LayoutParams sliderRowLayout = new LinearLayout.LayoutParams(-1, -2);
        sliderRowLayout.topMargin = dp(22);
        content.addView(sliderRow, sliderRowLayout);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        TextView percent = label(Math.round(session.mixLevels.get(key) * 100) + "%", 17, INK, false);
        percent.setTag("jam.volume.value");
        percent.setFontFeatureSettings("tnum");
        bottom.addView(percent, new LinearLayout.LayoutParams(0, -2, 1));
        TextView reset = label(L10n.t("还原默认音量"), 17, accent, false);
        bottom.addView(reset);
        LinearLayout.LayoutParams bottomLayout = new LinearLayout.LayoutParams(-1, -2);
        bottomLayout.topMargin = dp(22);
        content.addView(bottom, bottomLayout);
        slider.setListener(new JamTimelineSlider.Listener() {
            private void apply(double fraction) {
                double snapped = Math.round(fraction * 2 / .05) * .05;
                session.mixLevels.set(key, snapped);
                engine.setMix(session.mixLevels);
                percent.setText(Math.round(snapped * 100) + "%");
            }
            @Override public void preview(double fraction) { apply(fraction); }
            @Override public void commit(double fraction) { apply(fraction); persist(); }
            @Override public void cancel() {}
        });
        reset.setOnClickListener(view -> {
            double value = new JamMixLevels().get(key); session.mixLevels.set(key, value);
            engine.setMix(session.mixLevels); slider.setValue(value / 2);
            percent.setText(Math.round(value * 100) + "%"); persist();
        });
        // The original's volume dialog also offers to pick or change the song, but only when
        // arranging is allowed.
        if (key.equals("original")) {
            TextView switchOriginal = label(L10n.t("选择或更换原曲"), 17, accent, false);
            switchOriginal.setGravity(Gravity.CENTER);
            switchOriginal.setEnabled(canArrange());
            switchOriginal.setAlpha(canArrange() ? 1 : .4f);
            switchOriginal.setOnClickListener(view -> { dialog.dismiss(); showOriginalPicker(); });
            LinearLayout.LayoutParams switchLayout = new LinearLayout.LayoutParams(-1, -2);
            switchLayout.topMargin = dp(22);
            content.addView(switchOriginal, switchLayout);
        }
        dialog.setContentView(content);
        dialog.setOnDismissListener(ignored -> persist());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(24), dp(640)), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams attributes = window.getAttributes(); attributes.y = dp(12);
            window.setAttributes(attributes); window.setBackgroundDrawable(rounded(0xf7f6f1ec, 38));
            window.setWindowAnimations(R.style.AppSheetAnimation);
        }
        dialog.show();
    }

    @Override public void onBackPressed() {
        handleBack();
    }

    /**
     * The drawer closes first if open. Leaving is refused during a performance or take, and
     * otherwise stops any audition and finishes only after a successful save.
     */
    private void handleBack() {
        if (drawer != null && drawer.close()) return;
        if (!canArrange() || takeRecovery != null) {
            toast(t("请先按“重来”或“完成”结束本次演奏"));
            return;
        }
        stopPreview();
        if (persist()) finish();
    }
    private void onTimelineEnded() {}

    private interface Stepped { void step(int delta); }

    /**
     * Cache key for prepared phrase audio. Equality covers the project, tempo, meter, key and
     * mode, ordered pattern ids, original, stems, bank generation and installed voice bank. Any
     * change forces the phrases to be rendered again. Tempo is compared with ==, so any change in
     * tempo gives a different key.
     */
    private static final class PreparedAudioKey extends RecordTag {
        private final String project;
        private final double bpm;
        private final JamMeter meter;
        private final int key;
        private final boolean minor;
        private final List<String> patterns;
        private final String original;
        private final JamStems.JamStemSet stems;
        private final int bankGeneration;
        private final ScoreEnginePack.Installed voiceBank;

        private PreparedAudioKey(String project, double bpm, JamMeter meter,
                                 int key, boolean minor, List<String> patterns,
                                 String original, JamStems.JamStemSet stems,
                                 int bankGeneration, ScoreEnginePack.Installed voiceBank) {
            this.project = project; this.bpm = bpm; this.meter = meter; this.key = key;
            this.minor = minor; this.patterns = patterns; this.original = original;
            this.stems = stems; this.bankGeneration = bankGeneration;
            this.voiceBank = voiceBank;
        }

        public int bankGeneration() { return bankGeneration; }

        public double bpm() { return bpm; }

        @Override
        public final boolean equals(final Object o) {
            if (!(o instanceof PreparedAudioKey)) return false;
            PreparedAudioKey other = (PreparedAudioKey) o;
            return minor == other.minor && key == other.key && bankGeneration == other.bankGeneration
                    && bpm == other.bpm && Objects.equals(project, other.project)
                    && Objects.equals(meter, other.meter) && Objects.equals(patterns, other.patterns)
                    && Objects.equals(original, other.original) && Objects.equals(stems, other.stems)
                    && Objects.equals(voiceBank, other.voiceBank);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(project, bpm, meter, key, minor, patterns, original, stems,
                    bankGeneration, voiceBank);
        }

        public int key() { return key; }

        public JamMeter meter() { return meter; }

        public boolean minor() { return minor; }

        public String original() { return original; }

        public List<String> patterns() { return patterns; }

        public String project() { return project; }

        public JamStems.JamStemSet stems() { return stems; }

        @Override
        public final String toString() {
            return "PreparedAudioKey[project=" + project + ", bpm=" + bpm + ", meter=" + meter
                    + ", key=" + key + ", minor=" + minor + ", patterns=" + patterns
                    + ", original=" + original + ", stems=" + stems
                    + ", bankGeneration=" + bankGeneration + ", voiceBank=" + voiceBank + "]";
        }

        public ScoreEnginePack.Installed voiceBank() { return voiceBank; }
    }

    /**
     * Pairs a key with the synthesised phrases prepared under it, by pattern id.
     */
    private static final class PreparedAudio extends RecordTag {
        private final PreparedAudioKey key;
        private final Map<String, JamPrepared> phrases;

        private PreparedAudio(PreparedAudioKey key,
                              Map<String, JamPrepared> phrases) {
            this.key = key; this.phrases = phrases;
        }

        @Override
        public final boolean equals(final Object o) {
            if (!(o instanceof PreparedAudio)) return false;
            PreparedAudio other = (PreparedAudio) o;
            return Objects.equals(key, other.key) && Objects.equals(phrases, other.phrases);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(key, phrases);
        }

        public PreparedAudioKey key() { return key; }

        public Map<String, JamPrepared> phrases() { return phrases; }

        @Override
        public final String toString() {
            return "PreparedAudio[key=" + key + ", phrases=" + phrases + "]";
        }
    }

    /**
     * Original-song choice kept apart from the session: song id, playback flag and enabled stem
     * names. persistentJam writes it, and keepAuthoredSource moves it back into the session.
     */
    private static final class AuthoredSource extends RecordTag {
        private final String id;
        private final Boolean playing;
        private final List<String> stems;

        private AuthoredSource(String id, Boolean playing, List<String> stems) {
            this.id = id; this.playing = playing; this.stems = stems;
        }

        @Override
        public final boolean equals(final Object o) {
            if (!(o instanceof AuthoredSource)) return false;
            AuthoredSource other = (AuthoredSource) o;
            return Objects.equals(id, other.id) && Objects.equals(playing, other.playing)
                    && Objects.equals(stems, other.stems);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(id, playing, stems);
        }

        public String id() { return id; }

        public Boolean playing() { return playing; }

        public List<String> stems() { return stems; }

        @Override
        public final String toString() {
            return "AuthoredSource[id=" + id + ", playing=" + playing + ", stems=" + stems + "]";
        }
    }

    /**
     * Bridges the arrangement editor to this activity. Edits, adds and seeks are passed through
     * the same canArrange and canSeek gates, and every change triggers an audition refresh and a
     * save.
     */
    private final class EditorHost implements JamArrangementEditor.Host {
        @Override public void onAdd(JamArrangement.Role role) {
            if (canArrange()) pickPattern(role, null);
        }

        @Override public void onModify(String blockID) {
            JamArrangement.Located located = session.arrangement.locate(blockID);
            if (located != null && canArrange()) pickPattern(located.role(), blockID);
        }

        @Override public boolean canEdit() { return canArrange(); }

        @Override public boolean canSeek() { return JamActivity.this.canSeek(); }

        /**
         * Converts a fractional bar to a frame with the grid offset. While dragging, it only sets
         * scrub for display; a commit seeks there and clears scrub.
         */
        @Override public void onSeek(double bar, boolean commit) {
            if (!canSeek()) return;
            scrub = (double) gridOffsetFrames() + Math.round(bar * session.barTicks() * session.framesPerTick());
            if (commit) {
                seekProgress(scrub);
                scrub = null;
            }
            tickUi();
        }

        @Override public void onInfo() { showSettings(); }

        @Override public void onCanon() { applyCanonKit(); }

        @Override public void onToast(String message) { toast(message); }

        @Override public void onEdit() {}

        @Override public void onChanged() { refreshAudition(); persist(); }

        @Override public String title(String patternID) {
            JamPattern pattern = patterns.get(patternID);
            return pattern == null ? null : pattern.title;
        }

        /**
         * Guitar, bass and other lanes get titles that depend on the session key and the block's
         * position within the role. Other roles use the plain pattern title, and missing patterns
         * give null.
         */
        @Override
        public String title(String patternID, JamArrangement.Role role, int ordinalWithinRole) {
            JamPattern pattern = patterns.get(patternID);
            if (pattern == null) return null;
            if (role != JamArrangement.Role.GUITAR && role != JamArrangement.Role.BASS
                    && role != JamArrangement.Role.OTHER) return pattern.title;
            return pattern.displayTitle(session.key, session.keyMinor, ordinalWithinRole);
        }

        /**
         * Loop length in bars for a pattern; 0 when the pattern no longer exists.
         */
        @Override public int loopBars(String patternID) {
            JamPattern pattern = patterns.get(patternID);
            return pattern == null ? 0 : pattern.bars;
        }
    }
}
