/*
 * Hosts the play-and-record screen for one instrument, driven by an integer instrument code.
 * onCreate reads the tempo, bar count and per-instrument style, mode and genre from the intent and
 * preferences, may switch into a pocket-band capture that takes tempo and length from a session,
 * restores any saved draft take, then builds the UI. While the screen is visible, the tick
 * runnable reposts itself on the main looper to refresh status, count-in, beat dots and pocket
 * progress, and to start drum accompaniment. Leaving always goes through leave, which either opens
 * saveDialog for a pending take or calls finishLeaving with the destination held in requestedHome.
 */
package com.garretro.takeandjam;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import java.util.ArrayList;
import java.util.List;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.app.AlertDialog;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Toast;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.DashPathEffect;
import android.view.HapticFeedbackConstants;
import android.view.WindowInsets;
import android.graphics.BlurMaskFilter;
import java.util.Objects;

public final class InstrumentActivity extends PageActivity {
    static final String EXTRA_FROM_JAM = "fromJam";
    /**
     * Labels for the seven bass pads, in the same order as bassPad indices 0 to 6.
     * BASS_NAMES and BASS_NOTES are parallel, so selected 4 gives "G" and note 43; selected must
     * stay below 7 whenever BASS_NOTES[selected] is read.
     */
    private static final String[] BASS_NAMES = {"C", "D", "E", "F", "G", "A", "B"};
    /**
     * Parallel to BASS_NAMES by index, so the letter at i pairs with the note number at i: whole
     * steps of 2, except the half step E to F (40 to 41) and the octave closing on B at 47.
     */
    private static final int[] BASS_NOTES = {36, 38, 40, 41, 43, 45, 47};
    /**
     * Captions under the four harp buttons, passed through L10n.t. Order matters: indices 0 and 1
     * draw arrows, and 2 and 3 are tied to the sign of accidental.
     */
    private static final String[] MELODY_CONTROLS = {"八度 +", "八度 −",
            "按住 升号", "按住 降号"};
    private static final float[] MELODY_CONTROL_Y = {0.189F, 0.317F, 0.485F, 0.613F};
    /**
     * HARP_TOP and HARP_END each hold two rows of eight values that line up by index with these
     * eight x positions; each second row sits about 460 units below the first.
     * String x positions per column in a 1024-wide frame, shared by both harp rows and scaled by
     * width / 1024 when drawn.
     */
    private static final int[] HARP_X = {242, 300, 355, 411, 467, 523, 577, 629};
    /**
     * Top y of each string for row 0 and row 1 in a 1536-high frame, scaled by roof / 1536.
     * Rows are the two lane rows and columns the eight lanes; the values are in a 1536-high source
     * space and are scaled by melodyHeight()/1536 in melodyLane().
     */
    private static final int[][] HARP_TOP = {{262, 262, 257, 248, 237, 223, 208, 199},
            {723, 723, 719, 710, 700, 686, 671, 661}};
    private static final int[][] HARP_END = {{522, 522, 522, 522, 520, 518, 515, 511},
            {981, 981, 981, 980, 978, 976, 973, 969}};
    /**
     * The first arguments cover 0 to 6 exactly once, so each of the seven faces carries a distinct
     * value.
     */
    private static final DrumFace[] DRUM_FACES = {new DrumFace(4, "Crash", 338, 110, 345, 230, 271),
            new DrumFace(3, "Tom 1", 232, 311, 234, 186, 403), new DrumFace(5, "Tom 2", 550, 311, 235, 186, 403),
            new DrumFace(2, "Hi-Hat", 1, 450, 304, 237, 608), new DrumFace(6, "Ride", 695, 454, 329, 247, 628),
            new DrumFace(1, "Snare", 352, 514, 305, 208, 618), new DrumFace(0, "Kick", 307, 800, 405, 338, 947)};
    /**
     * CHORDS, GUITAR and UKE share one index, selected; each fingering row gives a fret per
     * string, and -1 marks a string that is left out.
     * Chord pad names, indexed the same way as the rows of GUITAR and UKE.
     * Array position is the pad index that selectPad stores in selected and chordPad lays out;
     * these six pads are activateControl entries 0 to 5.
     */
    private static final String[] CHORDS = {"C", "G", "Dm", "Am", "Em", "F"};
    /**
     * Rows follow the CHORDS order with one fret per string, low to high, and -1 marks a string
     * left out; C reads x-3-2-0-1-0. UKE rows use the same order with four strings.
     * One fingering row per chord, one entry per string: -1 draws a cross, 0 draws a circle, and a
     * positive value draws a dot on that fret.
     */
    private static final int[][] GUITAR = {{-1, 3, 2, 0, 1, 0}, {3, 2, 0, 0, 0, 3}, {-1, -1, 0, 2, 3, 1},
            {-1, 0, 2, 2, 1, 0}, {0, 2, 2, 0, 0, 0}, {1, 3, 3, 2, 1, 1}};
    private static final int[][] UKE = {{0, 0, 0, 3}, {0, 2, 3, 2}, {2, 2, 1, 0}, {2, 0, 0, 0}, {0, 4, 3, 2},
            {2, 0, 1, 0}};
    private static final String[] DRUM_TIMBRES = {"原声套鼓", "电子鼓",
            "芯片鼓组"};
    private static final String[] MELODY_TIMBRES = {"竖琴", "钢琴", "小提琴",
            "芯片主音", "芯片方波", "芯片拨弦",
            "芯片贝斯"};
    /**
     * Parallel to MELODY_TIMBRES: instrument code 3 is labelled by entry 0, code 0 by entry 1, and
     * so on; melodyTimbre and timbre both rely on this pairing.
     */
    private static final int[] MELODY_KINDS = {3, 0, 8, 11, 12, 13, 14};
    /**
     * Code compared with 15, 9, 6, 1 and 2 to choose header, timbre label, header height, console
     * margins and wheel name suffixes.
     * Used as the suffix of the per-instrument preference keys, such as "genre_" + instrument, so
     * each instrument keeps its own genre, mode and style.
     * 1 selects the six-string GUITAR diagrams, 2 the four-string UKE ones and 6 the bass view.
     * Any other value falls through to the harp unless drums() holds.
     */
    private int instrument;
    /**
     * Starting tempo; tap, the step buttons and the dialog all change it through setTempo.
     * bars is recomputed from the pocket arrangement after each take. countInTotal is the count-in
     * length in beats and is reset every time recording starts.
     */
    private int bpm = 96;
    /**
     * Default 4 appears in both option sets (4/8/16/32 and 1/2/4/8), so one chip is highlighted in
     * either theme. In pocket mode a seek rewrites it as the bars left after the start bar.
     */
    private int bars = 4;
    /**
     * Also serves as the beats per bar in tick: with 4, performance beat 9 is shown as bar 9 / 4 +
     * 1 = 3.
     * Upper bound on the count-in number shown when there is no pocket clock.
     * Number of dots BeatDots draws while recording; otherwise it always draws 4.
     */
    private int countInTotal = 4;
    /**
     * Octave shown on the upper harp row. The lower row is labelled one higher, so the default
     * gives "Oct 4" and "Oct 5".
     * Kept in range only by changeOctave's bounds.
     */
    private int octave = 4;
    /**
     * Only the sign is read here: a positive value lights the sharp button and a negative one
     * lights the flat button.
     * Always -1, 0 or 1, written only by updateAccidental.
     */
    private int accidental;
    /**
     * Index into CHORDS and the fingering tables for instruments 1 and 2; for instrument 6 it is
     * used directly as the degree.
     * Index of the highlighted pad: 0 to 5 in the chord view and 0 to 6 in the bass view.
     * Holds either a chord pad index (0 to 5) or a bass pad index (0 to 6), depending on the
     * instrument.
     */
    private int selected;
    private boolean selectedForAccompaniment;
    /**
     * Reset to -1 whenever accompaniment is switched on or off.
     * Degree slot of the chord last pressed on a chord-melody instrument, or -1 before any press
     * and after the accompanist is toggled.
     */
    private int melodySlot = -1;

    /**
     * Each step turns ConsoleCylinder's ribbing by π/6.
     */
    private int styleIndex;
    /**
     * Only 0 or 1 is set here, from the two mode rows; the selected row is the one whose index
     * equals this value.
     */
    private int mode;
    /**
     * Index 0 to 5 into InstrumentStyles.NAMES, set from the 2×3 genre grid.
     */
    private int genre;
    private boolean accompany;

    /**
     * Only read in this code: running() picks the accompaniment hint text, and performanceBeat()
     * places the pocket progress knob while recording.
     */
    private CircleAudio audio;
    private InstrumentStyles catalog;
    /**
     * Background save threads post their results through this handler, so flags and views are only
     * changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private TextView countIn;
    /**
     * Reassigned on every console() call so it always points at the column of the newest panel.
     */
    private LinearLayout consoleControls;
    private ScrollView consoleArea;
    private PlaySurface surface;
    private BeatDots beatDots;
    private TextView record;
    private TextView tempo;
    private boolean visible;
    /**
     * True while a take is recording; it locks the pickers, relabels the record chip and switches
     * the pocket icon to a stop square.
     */
    private boolean recording;
    private long started;
    private CircleAudio.Take take;
    /**
     * A recorded take still awaiting a save decision; while non-null, the console is locked and
     * the record chip shows the pending label.
     * A take waiting to be saved or discarded. While it is non-null the rhythm wheel ignores
     * touches.
     */
    private CircleAudio.Take pending;
    /**
     * Stays null while no leave is pending, so finishLeaving does nothing until leave has stored
     * true (go home) or false (just finish).
     * Stays null unless leaving was requested. When set, discarding or saving ends with
     * finishLeaving instead of a rebuild, and it also blocks the automatic pocket save.
     */
    private Boolean requestedHome;
    /**
     * While true, the pocket play face draws a cross, and seeking on the pocket slider is ignored.
     */
    private boolean capturePreparing;
    /**
     * While saving or while a take is pending, holds and chord-melody presses are skipped and
     * notes fall back to sound().
     */
    private boolean saving;
    private String pendingSaveError;
    /**
     * Incremented on every pause, at the same moment that capturePreparing is cleared.
     * Incremented on every new preparation and on cancel, so a preparation result that arrives
     * later can tell it is no longer current.
     */
    private int captureGeneration;
    private String captureId;
    private Dialog sheet;
    /**
     * Performance beat read just before stopping, reset to 0 on each start. didFinish uses it to
     * advance the pocket start bar, and it must be non-negative for an automatic save.
     */
    private double lastCapturePhase;
    private MetroAudio cue;
    /**
     * Fed a seconds timestamp on each tap; its result is used only when positive.
     */
    private MetroCore.TapTempo tap = new MetroCore.TapTempo();
    private PocketBandCapture pocket;
    private CircleTheory.Chord melodyChordNow;
    private int[] melodyVoiceNow;
    private CircleAudio.Config melodyConfig;
    private FrameLayout pocketTransport;
    private View pocketTransportFace;
    private TextView pocketBar;
    private JamTimelineSlider pocketProgress;
    private String pocketError;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!visible) {
                return;
            }
            SystemClock.elapsedRealtimeNanos();
            // Stays 0 while audio is not running; negative values mean the count-in is still
            // sounding.
            double playBeat = audio.running()
                    ? audio.performanceBeat()
                    : 0;
            if (recording) {
                lastCapturePhase = playBeat;
                if (pocket != null) {
                    renderPocketProgress(playBeat);
                }
                // Floor rather than a cast toward zero, so a count-in beat of -0.5 becomes -1
                // instead of 0.
                int beat = (int) Math.floor(playBeat);
                if (pocket == null) {
                    status.setText(playBeat < 0
                            ? L10n.t("预备拍") + " " + remainingBeats(playBeat)
                            : L10n.t("第 ") + (beat / countInTotal + 1)
                            + " / " + bars + L10n.t(" 小节"));
                }
                if (beatDots != null) {
                    // During the count-in the dot index grows toward countInTotal as fewer beats
                    // remain; after it, floorMod keeps the index within 0 to countInTotal-1.
                    beatDots.set(playBeat < 0
                            ? countInTotal - remainingBeats(playBeat)
                            : Math.floorMod(beat, countInTotal));
                }
            } else if (pocket == null) {
                // Priority when idle without a pocket session: saving first, then the ready hint,
                // then loading while the error is empty, otherwise the error text itself.
                status.setText(L10n.t(saving
                        ? "正在保存"
                        : audio.ready()
                        ? "选和弦后拨弦，横扫逐弦发声"
                        : audio.error.isEmpty()
                        ? "正在加载乐器…"
                        : audio.error));
            }
            updateCountIn(playBeat);
            if (pocket != null) {
                renderPocketError();
            }
            // 口袋按钮的启用态与当前状态不一致时才重建录制按钮。
            if (pocketTransport != null
                    && pocketTransport.isEnabled() != pocketTransportEnabled()) {
                renderRecord();
            }
            // Checked on every tick, so accompaniment restarts by itself once audio stops, but
            // never while a take is recording, preparing, saving or waiting in pending.
            if (drums() && accompany && audio.ready()
                    && !audio.running() && !recording && !capturePreparing
                    && !saving && pending == null) {
                startAccompany();
            }
            surface.animateStrikes();
            // Reschedules at about 30 frames per second; the loop ends when visible turns false or
            // onPause removes the callback.
            handler.postDelayed(this, 33);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        instrument = getIntent().getIntExtra("instrument", 1);
        // Only a tempo from the intent is clamped, so 400 becomes 300; a tempo from preferences is
        // used as stored.
        bpm = getIntent().hasExtra("bpm")
                ? Math.max(30, Math.min(300, getIntent().getIntExtra("bpm", bpm)))
                : getPreferences(MODE_PRIVATE).getInt("bpm", bpm);
        bars = getPreferences(MODE_PRIVATE).getInt("bars", bars);
        styleIndex = getPreferences(MODE_PRIVATE).getInt("style_" + instrument, styleIndex);
        catalog = new InstrumentStyles(this);
        mode = getPreferences(MODE_PRIVATE).getInt("mode_" + instrument, mode);
        genre = getPreferences(MODE_PRIVATE).getInt("genre_" + instrument, genre);
        audio = new CircleAudio(this, this::didFinish);
        // A pocket session overrides tempo with its rounded quarter-note bpm, and bar count with
        // the bars left after startBar. On failure the activity finishes before cue is created,
        // which is why onPause and onDestroy null-check cue and onResume checks isFinishing.
        if (getIntent().hasExtra("jamProjectId")) {
            try {
                pocket = new PocketBandCapture(this, getIntent());
                bpm = (int) Math.round(pocket.session.quarterBpm);
                bars = pocket.session.arrangement.totalBars - pocket.startBar;
            } catch (Exception error) {
                message(error.getMessage());
                finish();
                return;
            }
        }
        // Only non-tonal instruments other than 8 accompany, and in a pocket session only for the
        // guitar or bass role; tick further requires drums().
        accompany = instrument != 8 && !ChipInstruments.tonal(instrument)
                && (pocket == null
                || pocket.role == JamArrangement.Role.GUITAR
                || pocket.role == JamArrangement.Role.BASS);
        // Skipped when the page is being restored, so the resource pack offer appears only on a
        // fresh entry.
        if (!getIntent().getBooleanExtra("restoringPage", false)
                && (instrument == 0 || instrument == 1
                || instrument == 3 || instrument == 8)) {
            ResourcePackPrompt.offerOnEntry(
                    this, ResourcePacks.Pack.INSTRUMENT_SOUNDS);
        }
        cue = new MetroAudio(this, () -> { });
        if (PlaybackService.current != null) {
            PlaybackService.current.pause();
        }
        try {
            // A draft that cannot be read leaves pending null and the file untouched, so a later
            // attempt can still recover it; a draft without captureId gets a fresh random one.
            File file = draft();
            if (file.isFile()) {
                JSONObject json = new JSONObject(new String(
                        new AtomicFile(file).readFully(),
                        StandardCharsets.UTF_8));
                pending = CircleAudio.Take.read(json);
                captureId = json.optString("captureId",
                        UUID.randomUUID().toString());
            }
        } catch (Exception error) {
            message("录制草稿无法读取，原文件已保留");
        }
        build();
        // From API 33 the back gesture goes through this callback; on older systems onBackPressed
        // routes to the same leave(false).
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> leave(false));
        }
        if (pending != null) {
            // Posted rather than called, so the dialog opens after onCreate has finished building
            // the UI.
            handler.post(this::saveDialog);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        visible = true;
        renderRecord();
        renderConsoleLock();
        handler.post(tick);
        if (pending != null) {
            handler.post(this::saveDialog);
        }
    }

    @Override
    protected void onPause() {
        visible = false;
        handler.removeCallbacks(tick);
        // The take is finished before captureGeneration is bumped and audio is stopped, so a
        // recording in progress ends with the pause.
        if (recording) {
            finishTake();
        }
        captureGeneration++;
        capturePreparing = false;
        audio.stop(true);
        if (cue != null) {
            cue.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
        }
        audio.close();
        if (cue != null) {
            cue.close();
        }
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        leave(false);
    }

    private void leave(boolean home) {
        // Ignored while saving or preparing; otherwise the destination is stored first so that
        // finishLeaving can use it after the save dialog resolves.
        if (saving || capturePreparing) {
            return;
        }
        requestedHome = home;
        if (recording) {
            finishTake();
            // If finishing the take left a pending take, leave returns at once without opening the
            // dialog or finishing.
            if (pending != null) {
                return;
            }
        }
        if (pending != null) {
            saveDialog();
        } else {
            finishLeaving();
        }
    }

    private void finishLeaving() {
        if (requestedHome == null) {
            return;
        }
        // Reads and clears requestedHome so that each leave request finishes the activity only
        // once; going home clears the task back to MainActivity.
        boolean home = requestedHome;
        requestedHome = null;
        if (home) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    private String melodyTimbre() {
        for (int i = 0; i < MELODY_KINDS.length; i++) {
            if (MELODY_KINDS[i] == instrument) {
                return L10n.t(MELODY_TIMBRES[i]);
            }
        }
        // Codes missing from MELODY_KINDS fall back to the label of entry 1.
        return L10n.t(MELODY_TIMBRES[1]);
    }

    private void timbre(View anchor) {
        if (recording || capturePreparing || saving || pending != null) {
            return;
        }
        boolean drums = drums();
        // Drum codes 7, 9 and 15 pair with DRUM_TIMBRES by index; if the current code is in
        // neither list, the menu highlights entry 0.
        int[] kinds = drums ? new int[]{7, 9, 15} : MELODY_KINDS;
        String[] names = L10n.labels(drums ? DRUM_TIMBRES : MELODY_TIMBRES);
        int current = 0;
        for (int index = 0; index < kinds.length; index++) {
            if (kinds[index] == instrument) {
                current = index;
            }
        }
        PracticeToolUi.compactMenu(this, anchor, names, current,
                drums ? 248 : 246, IosUi.label(), drums
                        ? PracticeToolUi.MenuPlacement.DRUM_KIT
                        : PracticeToolUi.MenuPlacement.TIMBRE, null, choice -> {
            // Re-picking the current timbre does nothing. Otherwise sound stops, style and melody
            // slot reset, code 14 caps the octave at 3, and tonal codes and code 8 switch
            // accompaniment off before the UI is rebuilt.
            if (kinds[choice] == instrument) {
                return;
            }
            audio.stop(false);
            instrument = kinds[choice];
            styleIndex = 0;
            melodySlot = -1;
            if (instrument == 14) {
                octave = Math.min(octave, 3);
            }
            if (instrument == 8 || ChipInstruments.tonal(instrument)) {
                accompany = false;
            }
            build();
        });
    }

    // 录制草稿文件：普通录制按乐器区分，口袋乐队按工程与角色区分。
    private File draft() {
        // For example, instrument 1 outside a pocket session uses instrument-1-take.json.
        return new File(getFilesDir(), pocket == null
                ? "instrument-" + instrument + "-take.json"
                : "pocket-instrument-" + pocket.projectId + "-"
                + pocket.role.key + ".json");
    }

    private boolean light() {
        // Picks the light palette used by the console colour methods below when no custom theme is
        // active.
        return instrument == 0 || instrument == 3 || instrument == 8
                || ChipInstruments.tonal(instrument);
    }
    // 控制台正文/次级/强调随当前主题走。
    private int consoleInk() {
        if (StyleThemes.custom()) {
            return ThemeStyleUi.text();
        }
        return light() ? 0xFF402B1C : 0xFFFFE6BD;
    }

    private int consoleMuted() {
        if (StyleThemes.custom()) {
            return StyleThemes.color("muted", ThemeStyleUi.text());
        }
        return light() ? 0xFF92775E : 0xFFBBA382;
    }

    private int consoleAccent() {
        if (StyleThemes.custom()) {
            return ThemeStyleUi.primary();
        }
        return light() ? 0xFFEB7338 : 0xFFFFA82E;
    }
    private String name() {
        // Codes 1, 2 and 6 have fixed names; every other code is named by whether drums() holds,
        // and room follows the same split.
        if (instrument == 1) {
            return "Guitar";
        }
        if (instrument == 2) {
            return "Ukulele";
        }
        if (instrument == 6) {
            return "Bass";
        }
        return drums() ? "Drums" : "Melody";
    }
    private String room() {
        if (instrument == 1) {
            return "GuitarPerformanceRoom";
        }
        if (instrument == 2) {
            return "UkulelePerformanceRoom";
        }
        if (instrument == 6) {
            return "BassRoom";
        }
        return drums() ? "DrumRoomBackdrop" : "MelodyRoom";
    }
    private boolean drums() { return ChipInstruments.drum(instrument); }

    /*
     * Builds the instrument page: a full-screen PlaySurface behind a column made of a header, a
     * flexible spacer and a scrolling console, plus a centred count-in number laid over everything.
     * build() creates every view, and it runs again when accompaniment is toggled, so surface, countIn
     * and consoleArea always point at the newest views. The fields recording, saving, pending and
     * accompany are shared by the widget factories below. Those fields decide how the widgets look and
     * whether taps are accepted, and countIn shows remainingBeats only while a recording is still on a
     * negative beat. audio must be set before build() runs, because build() reads it directly.
     */
    /**
     * Rebuilds the whole content view from scratch, so every redraw-worthy state change can simply
     * call it again.
     */
    private void build() {
        var root = new FrameLayout(this);
        root.setBackgroundColor(light() ? 0xFFF7EFE3 : 0xFF000000);
        surface = new PlaySurface();
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1));

        // Top gravity plus the weighted spacer added later keep the header at the top and the
        // console at the bottom.
        LinearLayout page = column(); page.setGravity(48); ParityUi.insets(page); root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout header = new FrameLayout(this);
        boolean portraitDrum = light();
        // Horizontal margin in dp kept clear on both sides of a centred title so it cannot run
        // under the back button or the right-hand controls.
        int side = portraitDrum ? 152 : drums() ? 110 : 68;
        header.setClipChildren(false);
        boolean fromJam = getIntent().getBooleanExtra("fromJam", false);
        String backTitle = L10n.t(fromJam ? "返回 Jam" : drums() ? "返回节拍器" : "返回主页");
        Runnable backAction = () -> leave(!fromJam && !drums());
        View back;
        if (portraitDrum) {
            FrameLayout visual = new FrameLayout(this);
            visual.addView(new TunerViews.Glyph(this, "chevron.left", consoleInk()), new FrameLayout.LayoutParams(dp(23), dp(23), 17));
            ParityUi.action(visual, backTitle, backAction);
            visual.setTag("navigation.back");
            back = visual;
        } else {
            back = PracticeToolUi.back(this, backTitle, PracticeToolUi.tint(), 0x20FFFFFF, backAction);
        }
        // 48dp square touch target, vertically centred at the start edge.
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(48), dp(48), 8388627);
        backParams.setMarginStart(dp(drums() ? 24 : 18));
        header.addView(back, backParams);
        if (drums()) {
            LinearLayout title = column();
            title.setGravity(1);
            TextView drums = ParityUi.label(this, "Drums", 17, 0xFFFFF5E8, false);
            drums.setTypeface(Typeface.create("sans-serif-medium", 0));
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-2, -2);
            row.gravity = 1;
            title.addView(drums, row);
            TextView sub = ParityUi.label(this, "Play · Record · Create", 8, 0x8CFFF5E8, false);
            title.addView(sub, row);
            FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(-1, -2, 17);
            center.setMargins(dp(side), 0, dp(side), 0);
            header.addView(title, center);
            LinearLayout timbre = row();
            timbre.setGravity(17);
            // Anonymous subclass whose initializer rounds the horizontal gradient into a 21dp
            // capsule with a hairline stroke of at least one pixel.
            timbre.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0x14FFFFFF, 0xCC7A5438}) {{ setCornerRadius(dp(21)); setStroke(Math.max(1, dp(1)), 0x38FFFFFF); }});
            // Small view that paints the drum glyph in the chip's text colour each time it draws.
            View drumIcon = new View(this) {
                final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas c) { drumGlyph(c, p, 1, getWidth(), getHeight(), 0xFFFFF5E8); }
            };
            timbre.addView(drumIcon, new LinearLayout.LayoutParams(dp(13), dp(13)));
            TextView timbreLabel = ParityUi.label(
                    this,
                    L10n.t(instrument == 15
                            ? "芯片鼓组"
                            : instrument == 9 ? "电子鼓" : "原声套鼓"),
                    10,
                    0xFFFFF5E8,
                    false);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2); textParams.leftMargin = dp(5); timbre.addView(timbreLabel, textParams);
            LinearLayout.LayoutParams chevParams = new LinearLayout.LayoutParams(dp(9), dp(9)); chevParams.leftMargin = dp(5); timbre.addView(new TunerViews.Glyph(this, "chevron.down", 0xFFFFF5E8), chevParams);
            // The chip passes itself to timbre() so the chooser knows which view it came from.
            ParityUi.action(timbre, L10n.t("音色") + " · " + timbreLabel.getText(), () -> timbre(timbre));
            // 48dp tall and end-aligned, 30dp from the edge, with 12dp side padding around the
            // glyph, label and chevron.
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, dp(48), 8388629); tp.setMarginEnd(dp(30)); timbre.setPadding(dp(12), 0, dp(12), 0); header.addView(timbre, tp);
        } else if (instrument == 6) {
            LinearLayout title = column();
            title.setGravity(1);
            TextView bass = ParityUi.label(this, "Bass", 39, 0xFFF0E6D1, true);
            bass.setTypeface(Typeface.create("serif", 3));
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-2, -2);
            row.gravity = 1;
            title.addView(bass, row);
            TextView sub = ParityUi.label(this, L10n.t("低音让音乐更有力量"), 13, 0xFFF0E6D1, false);
            title.addView(sub, row);
            FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(-1, -2, 17);
            center.setMargins(dp(side), 0, dp(side), 0);
            header.addView(title, center);
        } else {
            TextView title = ParityUi.label(this, name(), light() ? 20 : 29, consoleInk(), true);
            title.setTypeface(Typeface.create(light() ? "serif" : "sans-serif-medium", 0));
            title.setGravity(light() ? 8388627 : 17);
            // In the light layout the title hugs its text from a 70dp start margin; otherwise it
            // spans the width and centres between the side margins.
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(light() ? -2 : -1, dp(48), (light() ? 8388611 : 1) | 16);
            titleParams.setMarginStart(dp(light() ? 70 : side));
            titleParams.setMarginEnd(dp(side));
            header.addView(title, titleParams);
            if (portraitDrum) {
                LinearLayout label = row(); label.setGravity(17);
                GradientDrawable sheet = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFFFFF3E3, 0xFFEDDBC7});
                sheet.setCornerRadius(dp(11));
                sheet.setStroke(Math.max(1, dp(1)), 0xB8FFFFFF);
                label.setBackground(sheet);
                label.setElevation(dp(3));
                label.addView(new TunerViews.Glyph(this, "music.note", 0xFF402B1C), new LinearLayout.LayoutParams(dp(12), dp(12)));
                String timbre = melodyTimbre();
                TextView timbreText = ParityUi.label(this, timbre, 11.5f, 0xFF402B1C, false);
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.leftMargin = dp(7); label.addView(timbreText, tp);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(9), dp(9)); cp.leftMargin = dp(7); label.addView(new TunerViews.Glyph(this, "chevron.down", 0xFF402B1C), cp);
                ParityUi.action(label, L10n.t("音色") + " · " + timbre, () -> timbre(label));
                label.setMinimumWidth(dp(94));
                label.setPadding(dp(8), 0, dp(8), 0);
                FrameLayout chipStage = new FrameLayout(this);
                chipStage.addView(label, new FrameLayout.LayoutParams(-1, dp(29), 17));
                // The 48dp stage around the 29dp chip is the real tap target, and the chip below
                // is hidden from accessibility so only one element is announced.
                ParityUi.action(chipStage, L10n.t("音色") + " · " + timbre, () -> timbre(chipStage));
                label.setClickable(false);
                label.setFocusable(false);
                label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                FrameLayout.LayoutParams chipParams = new FrameLayout.LayoutParams(-2, dp(48), 8388629);
                // Without Jam this branch also gets the fork button (48dp plus an 18dp margin), so
                // the chip moves in to 74dp to stay clear of it.
                chipParams.setMarginEnd(dp(fromJam ? 18 : 74));
                header.addView(chipStage, chipParams);
            }
        }
        if (!fromJam && !drums()) {
            FrameLayout fork = new FrameLayout(this);
            fork.addView(new TunerViews.Glyph(this, "fork", ThemePalette.accent()), new FrameLayout.LayoutParams(dp(24), dp(24), 17));
            ParityUi.action(fork, L10n.t("返回调音器"), () -> leave(false));
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(48), dp(48), 8388629); p.setMarginEnd(dp(18)); header.addView(fork, p);
        }
        // The Bass header is 61dp to fit its 39sp title and subtitle; every other header is 52dp.
        page.addView(header, new LinearLayout.LayoutParams(-1, dp(instrument == 6 ? 61 : 52)));
        // Zero-height, weight-1 spacer that absorbs the leftover height and pushes the console
        // down.
        page.addView(column(), new LinearLayout.LayoutParams(-1, 0, 1));

        consoleArea = new ScrollView(this);
        consoleArea.setVerticalScrollBarEnabled(false);
        consoleArea.setFillViewport(true);
        consoleArea.setTag("instrument.console");
        consoleArea.addView(console(), new FrameLayout.LayoutParams(-1, -2));
        int screenHeight = getResources().getConfiguration().screenHeightDp;
        // Example: a 640dp screen gives 8dp of bottom padding, and an 800dp screen gives 24dp.
        int bottomPadding = screenHeight < 720 ? 8 : 24;
        // Bass and drums take part of the bottom margin as extra console height.
        int extraTop = instrument == 6 || drums() ? Math.min(10, bottomPadding - 4) : 0;
        float factor = getResources().getConfiguration().fontScale >= 1.3f ? 32 : 0;
        // Console height is capped at 46% of the screen. Example: light(), no pocket, font scale
        // 1.3 and a 640dp screen give min(280 + 32, 294.4) = 294.4dp.
        float heightDp = Math.min(consoleH() + factor, screenHeight * 0.46f);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, dp(heightDp + extraTop));
        // The bottom margin shrinks by exactly the extra height, so height plus margin stays
        // constant. Example: on a 640dp screen extraTop is min(10, 4) = 4, giving a 4dp margin.
        cp.setMargins(dp(10), 0, dp(10), dp(bottomPadding - extraTop));
        page.addView(consoleArea, cp);
        // The PlaySurface behind the page is redrawn whenever the console's bounds change.
        consoleArea.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> surface.invalidate());

        countIn = ParityUi.label(this, "", 88, 0xFFFFFFFF, true);
        countIn.setTag("instrument.countIn");
        countIn.setGravity(17);
        countIn.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
        countIn.setShadowLayer(dp(2), 0, dp(1), 0xA6000000);
        countIn.setVisibility(View.GONE);
        root.addView(countIn, new FrameLayout.LayoutParams(-2, -2, 17));
        // If audio is not running, beat 0 is passed, which keeps the count-in hidden.
        updateCountIn(audio.running() ? audio.performanceBeat() : 0);

        setContentView(root);
        page.requestApplyInsets();
        boolean lightBars = !StyleThemes.custom() && light();
        // Mask 8 (light status bars) is set or cleared on API 30+; older releases use the
        // deprecated visibility flag.
        if (Build.VERSION.SDK_INT >= 30) getWindow().getInsetsController().setSystemBarsAppearance(lightBars ? 8 : 0, 8);
        else getWindow().getDecorView().setSystemUiVisibility(lightBars ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
    }

    /**
     * Without a pocket clock: ceil(-beat), clamped to the range 1 to countInTotal. Examples: beat
     * -2.5 gives 3, beat -0.2 gives 1, and beat -6 gives 4.
     */
    private int remainingBeats(double beat) {
        if (pocket == null) return Math.max(1, Math.min(countInTotal, (int) Math.ceil(-beat)));
        return pocket.clock().remainingBeats(beat);
    }

    /**
     * Safe to call before build() has made the label; in that case it does nothing.
     */
    private void updateCountIn(double beat) {
        if (countIn == null) return;
        // Shown only while recording and before beat 0, so a running playback that is not
        // recording never shows the number.
        boolean startupIn = recording && beat < 0;
        countIn.setVisibility(startupIn ? View.VISIBLE : View.GONE);
        if (startupIn) {
            int remaining = remainingBeats(beat);
            countIn.setText(String.valueOf(remaining));
            countIn.setContentDescription(L10n.t("预备拍") + " · " + remaining);
        }
    }

    /**
     * Base console height in dp; a pocket capture takes away 62dp.
     */
    private float consoleH() { return (light() ? 280 : 310) - (pocket == null ? 0 : 62); }
    private float density() { return getResources().getDisplayMetrics().density; }
    private GradientDrawable shape(int fill, float radius, int stroke) {
        // Under a custom theme any visible fill is replaced by the themed panel, ignoring radius
        // and stroke; fully transparent fills still get the plain drawable.
        if (StyleThemes.custom() && Color.alpha(fill) > 0) return ThemeStyleUi.surface(this, ThemeStyleUi.panel(), 0);
        GradientDrawable result = new GradientDrawable(); result.setColor(fill); result.setCornerRadius(dp(radius));
        // A stroke of 0 means no border; otherwise the border is 1dp wide but never thinner than
        // one pixel.
        if (stroke != 0) result.setStroke(Math.max(1, dp(1)), stroke); return result;
    }
    private int strokeColor() { return StyleThemes.custom() ? ThemeStyleUi.secondary() : light() ? 0x1F6E472E : 0x29FFE6BD; }
    private View divider() { View v = new View(this); v.setBackgroundColor(strokeColor()); return v; }
    /**
     * The 28dp circle (28dp square with a 14dp radius) is only the visual; the action sits on the
     * outer frame, whose size comes from the caller's layout params.
     */
    private View step(String icon, String label, Runnable a) {
        FrameLayout b = new FrameLayout(this); FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(28), dp(28), 17);
        var surface = new FrameLayout(this); surface.setBackground(shape(light() ? 0x9EFFFFFF : 0x14FFFFFF, 14, 0));
        surface.addView(new TunerViews.Glyph(this, icon, consoleInk()), new FrameLayout.LayoutParams(dp(14), dp(14), 17));
        b.addView(surface, p);
        ParityUi.action(b, label, a); return b;
    }
    private LinearLayout optionRow(String label, boolean selected, boolean chooser, Runnable a) {
        LinearLayout row = row();
        row.setPadding(dp(chooser ? 6 : 9), dp(5), dp(chooser ? 6 : 9), dp(5));
        row.setMinimumHeight(dp(30));
        // The selected row uses the accent's RGB at alpha 0x29 as a faint highlight behind the
        // radio and label.
        if (selected) row.setBackground(shape((consoleAccent() & 0xffffff) | 0x29000000, 11, 0));
        row.addView(new View(this) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1));
                p.setColor(selected ? consoleAccent() : consoleMuted());
                // Ring sits 1dp inside the view edge; a selected row adds a filled dot 3.2dp in.
                // Example: in the 11dp view these are radii of 4.5dp and 2.3dp.
                c.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - dp(1), p);
                if (selected) { p.setStyle(Paint.Style.FILL); c.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - dp(3.2f), p); }
            }
        }, new LinearLayout.LayoutParams(dp(11), dp(11)));
        TextView t = ParityUi.label(this, label, chooser ? 12 : 14, selected ? consoleAccent() : consoleInk(), selected);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.leftMargin = dp(chooser ? 4 : 7);
        row.addView(t, p);
        ParityUi.action(row, label, a);
        return row;
    }
    private View toggle(String label, float textSize, int width, int height, int knob) {
        LinearLayout b = row(); b.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = ParityUi.label(this, label, textSize, consoleInk(), false);
        text.setSingleLine(true);
        b.addView(text);
        View sw = new View(this) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight();
                // The track uses the accent when on; when off it uses the ink's RGB at alpha 0x33.
                p.setColor(accompany ? consoleAccent() : (consoleInk() & 0xffffff) | 0x33000000);
                c.drawRoundRect(0, 0, w, h, h / 2, h / 2, p);
                // Knob of diameter knob dp, inset 2dp from the right end when on and from the left
                // end when off.
                p.setColor(0xFFFFFFFF); float k = dp(knob); c.drawCircle(accompany ? w - dp(2) - k / 2 : dp(2) + k / 2, h / 2, k / 2, p);
            }
        }; LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(width), dp(height)); p.leftMargin = dp(6); b.addView(sw, p); b.setAlpha(recording || saving || pending != null ? .45f : 1);
        // Ignored while recording, saving or holding a pending take (the same state that dims the
        // control to 45%). Otherwise it flips accompaniment, clears melodySlot, starts or stops
        // audio, and rebuilds the page so the switch is redrawn.
        ParityUi.action(b, label, () -> { if (!recording && !saving && pending == null) { accompany = !accompany; melodySlot = -1; if (accompany) startAccompany(); else audio.stop(false); build(); } });
        b.setContentDescription(label);
        return b;
    }
    /**
     * One localized name per style, in the same order as stylesList(), so an index in this list
     * matches the same style.
     */
    private ArrayList<String> wheelNames() {
        List<CircleStyles.Style> list = stylesList(); ArrayList<String> result = new ArrayList<>();
        for (CircleStyles.Style style : list) {
            StringBuilder name = new StringBuilder(L10n.t(style.name()));
            // Instruments 1 and 2 also show the meter. Example: a style with 3 beats becomes its
            // name followed by " 3/4".
            if (instrument == 1 || instrument == 2) {
                name.append(' ').append(style.beats()).append("/4");
            }
            result.add(name.toString());
        }
        return result;
    }
    /**
     * Height in dp of the rhythm cylinder and wheel on rhythm consoles. The non-rhythm branch
     * writes the same 92 as a literal, and WheelPair uses 112.
     */
    private static final float DRUM_RHYTHM_HEIGHT = 92f;

    /*
     * Builds the instrument console panel and returns it for placement by the caller. The panel has a
     * nine-slice artwork background with a border stroke, a tempo and bar-count row, and either a
     * rhythm-and-genre picker or an accompaniment preset-and-mode picker. Below that is a transport
     * row holding beat dots and a record chip, or a pocket play-and-progress strip when a pocket
     * capture is set. Every picker writes its choice to the activity's private preferences, restarts
     * accompaniment if it is on, and calls build() so the console is recreated. The lock state is
     * sampled once per build, so the console must be rebuilt after recording, saving or pending
     * changes for the locks to follow.
     */
    /**
     * Creates a fresh console view tree from the current fields and reassigns the view fields
     * (tempo, record, beatDots, pocket views, status) to the new children. Call it only through a
     * rebuild, because the handlers it installs capture the lock state of this moment.
     */
    private View console() {
        boolean light = light();
        boolean wood = !light;
        // Instrument 6 and drum instruments get the rhythm layout with a genre grid; the others
        // get the accompaniment layout.
        boolean rhythmConsole = instrument == 6 || drums();
        FrameLayout root = new FrameLayout(this);
        root.setBackground(ParityUi.rounded(this, light ? 0xFFEAD9BF : 0xFF35251B, 26));
        // Clipping to the rounded background outline keeps the square artwork child inside the 26
        // corner radius.
        root.setClipToOutline(true);
        root.addView(new View(this) {
            // The bitmap is loaded once per view instance, and each rebuild creates a new
            // instance, so the theme is chosen again on every build.
            private final Bitmap art = IosArtwork.load(InstrumentActivity.this, wood ? "ConsoleWood" : "ConsoleCream");
            private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            private final Rect source = new Rect();
            private final Rect destination = new Rect();

            @Override protected void onDraw(Canvas canvas) {
                int viewWidth = getWidth(), viewHeight = getHeight();
                // Custom themes draw their own pixels and skip the artwork entirely.
                if (StyleThemes.custom()) {
                    ThemeStyleUi.pixels(canvas, paint, viewWidth, viewHeight);
                    return;
                }
                // The slice inset comes from the bitmap width and is used on both axes. A
                // 240-pixel-wide bitmap, for example, gives 20-pixel corners horizontally and
                // vertically.
                int cut = art.getWidth() / 12;
                // Nine-slice: keep the source corners while the center panel stretches.
                int[] sx = {0, cut, art.getWidth() - cut, art.getWidth()};
                int[] sy = {0, cut, art.getHeight() - cut, art.getHeight()};
                // Capping each destination corner at half the view stops the edges from crossing
                // on small views. If dp(32) is 96 px and the view is 50 px tall, topSlice is 25
                // and the middle row has zero height.
                int leftSlice = Math.min(dp(32), viewWidth / 2), topSlice = Math.min(dp(32), viewHeight / 2);
                int[] dx = {0, leftSlice, viewWidth - leftSlice, viewWidth};
                int[] dy = {0, topSlice, viewHeight - topSlice, viewHeight};
                // Row-major pass over the 3×3 grid; source slice c/r maps to destination slice
                // c/r, so only the middle row and column change scale.
                for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) {
                    source.set(sx[c], sy[r], sx[c + 1], sy[r + 1]);
                    destination.set(dx[c], dy[r], dx[c + 1], dy[r + 1]);
                    canvas.drawBitmap(art, source, destination, paint);
                }
            }
        }, new FrameLayout.LayoutParams(-1, -1));
        View skin = new View(this);
        // Border stroke drawn over the artwork.
        skin.setBackground(shape(0, 26, strokeColor()));
        root.addView(skin, new FrameLayout.LayoutParams(-1, -1));
        // Added last, so the controls draw above the artwork and the border skin. Its height wraps
        // its content, which sets the panel height.
        consoleControls = column();
        consoleControls.setPadding(dp(12), dp(16), dp(12), dp(6));
        root.addView(consoleControls, new FrameLayout.LayoutParams(-1, -2));
        // Sampled once here; the bar, genre and mode handlers capture a copy, so they stay locked
        // or unlocked until the next build.
        boolean lockedInteractions = recording || saving || pending != null;
        LinearLayout tempoBeat = new LinearLayout(this);
        tempoBeat.setOrientation(LinearLayout.HORIZONTAL); tempoBeat.setGravity(Gravity.TOP);
        tempoBeat.setAlpha(lockedInteractions ? 0.6f : 1f);

        LinearLayout tempoControls = column();
        TextView tempoLabel = ParityUi.label(this, "BPM", 11, consoleMuted(), true);
        tempoLabel.setPadding(dp(8), 0, 0, 0);
        tempoControls.addView(tempoLabel);
        LinearLayout tempoRow = row(); tempoRow.setGravity(Gravity.CENTER_VERTICAL);
        // Step buttons pass bpm ± 1 to setTempo, which applies the new value.
        tempoRow.addView(step("minus", L10n.t("降低 BPM"), () -> setTempo(bpm - 1)), new LinearLayout.LayoutParams(dp(44), dp(44)));
        FrameLayout tapButton = new FrameLayout(this);
        if (!StyleThemes.custom()) tapButton.addView(new IosArtwork.Image(this, "ConsoleTempo", false), new FrameLayout.LayoutParams(-1, -1));
        // The initial text is replaced at once by updateTempoText; the label is white-ish on the
        // artwork face.
        tempo = ParityUi.label(this, bpm + "\nTap", 24, 0xFFFFEDCC, true);
        tempo.setGravity(Gravity.CENTER); tempo.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        updateTempoText();
        tapButton.addView(tempo, new FrameLayout.LayoutParams(-1, -1));
        // StateListDrawable uses the first state set that matches, so the pressed entry must come
        // before the empty catch-all entry, or the press tint would never show.
        StateListDrawable pressed = new StateListDrawable();
        pressed.addState(new int[]{android.R.attr.state_pressed}, shape(0x3D000000, 12, consoleAccent()));
        pressed.addState(new int[]{}, shape(0, 12, 0));
        if (!StyleThemes.custom()) tapButton.setForeground(pressed);
        // Unlike the bar chips, this handler reads the live flags on each tap, so it follows lock
        // changes without a rebuild.
        ParityUi.action(tapButton, "Tap Tempo", () -> {
            if (recording || saving || pending != null) return;
            tapButton.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
            // Nanoseconds divided by 1e9 give a monotonic time in seconds as a double, unaffected
            // by wall-clock changes.
            int tapped = tap.tap(SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0);
            if (tapped > 0) setTempo(tapped);
        });
        // Returning true consumes the long press, so it opens the tempo dialog without also
        // counting as a tap.
        tapButton.setOnLongClickListener(ignored -> { tempoDialog(); return true; });
        tempoRow.addView(tapButton, new LinearLayout.LayoutParams(dp(54), dp(46)));
        tempoRow.addView(step("plus", L10n.t("提高 BPM"), () -> setTempo(bpm + 1)), new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout.LayoutParams tempoRowParams = new LinearLayout.LayoutParams(-2, -2);
        tempoRowParams.topMargin = dp(4);
        tempoControls.addView(tempoRow, tempoRowParams);
        tempoBeat.addView(tempoControls, new LinearLayout.LayoutParams(-2, -2));

        // Math.max keeps the divider at least one pixel wide on low-density screens, where dp(1)
        // can round to 0.
        LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(Math.max(1, dp(1)), dp(36));
        splitParams.setMargins(dp(8), 0, dp(8), 0);
        tempoBeat.addView(divider(), splitParams);

        LinearLayout beatControls = column();
        beatControls.addView(ParityUi.label(this, L10n.t("录制小节"), 11, consoleMuted(), false));
        // This local shadows the bars field, so the field is reached as this.bars in the loop
        // below.
        LinearLayout bars = row();
        // The light console offers longer recordings than the wood console.
        int[] options = light ? new int[]{4, 8, 16, 32} : new int[]{1, 2, 4, 8};
        for (int value : options) {
            boolean active = value == this.bars;
            TextView bar = ParityUi.label(this, String.valueOf(value), 16,
                    active ? (light ? 0xFFFFFFFF : 0xFF2B1C09) : consoleInk(), active);
            bar.setGravity(Gravity.CENTER);
            bar.setTypeface(Typeface.create("sans-serif", active ? Typeface.BOLD : Typeface.NORMAL));
            bar.setSelected(active);
            bar.setBackground(shape(active ? consoleAccent() : (light ? 0x9EFFFFFF : 0x14FFFFFF),
                    11, active ? consoleAccent() : strokeColor()));
            // The lock is copied per chip so the lambda captures the state at build time.
            boolean barsLocked = lockedInteractions;
            ParityUi.action(bar, L10n.t("{0} 小节").replace("{0}", String.valueOf(value)), () -> {
                if (barsLocked) return;
                this.bars = value;
                // Saved under one key shared by all instruments, then build() redraws so the
                // highlight moves to the new chip.
                getPreferences(MODE_PRIVATE).edit().putInt("bars", value).apply();
                build();
            });
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                    0, dp(44), 1);
            // Only the first chip has no left gap; the gap is decided by how many chips are
            // already in the row.
            barParams.leftMargin = dp(bars.getChildCount() == 0 ? 0 : 6);
            bars.addView(bar, barParams);
        }
        LinearLayout.LayoutParams barsParams = new LinearLayout.LayoutParams(-1, -2);
        barsParams.topMargin = dp(5); beatControls.addView(bars, barsParams);
        tempoBeat.addView(beatControls, new LinearLayout.LayoutParams(0, -2, 1));
        // A pocket instrument has no user-selected bar count or tap tempo.
        if (pocket == null) consoleControls.addView(tempoBeat, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout.LayoutParams partitionParams = new LinearLayout.LayoutParams(-1, Math.max(1, dp(1)));
        partitionParams.topMargin = dp(2);
        consoleControls.addView(divider(), partitionParams);
        if (rhythmConsole) {
            // Rhythm consoles pair the rhythm cylinder with the genre chooser.
            LinearLayout psGenre = new LinearLayout(this); psGenre.setOrientation(LinearLayout.HORIZONTAL);
            // The whole picker is dimmed as one block while locked; the handlers do the blocking.
            psGenre.setAlpha(lockedInteractions ? .55f : 1f);
            LinearLayout rhythmPicker = column(); rhythmPicker.setPadding(dp(6), dp(6), dp(6), dp(6)); rhythmPicker.setBackground(inset());
            rhythmPicker.addView(ParityUi.label(this, L10n.t("节奏型"), 11, consoleInk(), true), new LinearLayout.LayoutParams(-2, dp(24)));
            LinearLayout wheelRow = row();
            RhythmWheel rhythmWheel = new RhythmWheel();
            ConsoleCylinder cylinder = new ConsoleCylinder();
            // The visible cylinder forwards its touches to the wheel, and the wheel keeps a
            // reference to it, so dragging either one drives the same selection.
            cylinder.setOnTouchListener((v, e) -> rhythmWheel.onTouchEvent(e)); rhythmWheel.cylinder = cylinder;
            wheelRow.addView(cylinder, new LinearLayout.LayoutParams(dp(44), dp(DRUM_RHYTHM_HEIGHT)));
            LinearLayout.LayoutParams rhythmCylinderParams = new LinearLayout.LayoutParams(0, dp(DRUM_RHYTHM_HEIGHT), 1); rhythmCylinderParams.leftMargin = dp(5);
            wheelRow.addView(rhythmWheel, rhythmCylinderParams);
            rhythmPicker.addView(wheelRow);
            psGenre.addView(rhythmPicker, new LinearLayout.LayoutParams(0, -2, 1));

            LinearLayout stylePicker = column(); stylePicker.setPadding(dp(6), dp(6), dp(6), dp(6)); stylePicker.setBackground(inset());
            LinearLayout styleHeader = row();
            styleHeader.addView(ParityUi.label(this, L10n.t("风格"), 11, consoleInk(), true), new LinearLayout.LayoutParams(0, -2, 1));
            // Instrument 6 gets the bass toggle label; all other rhythm consoles get the drummer
            // label.
            String toggleTitle = L10n.t(instrument == 6 ? "智能贝斯" : "智能鼓手");
            boolean genreLocked = lockedInteractions;
            View adaptiveToggle = toggle(toggleTitle, 10, 30, 19, 15);
            adaptiveToggle.setMinimumHeight(dp(44)); styleHeader.addView(adaptiveToggle);
            stylePicker.addView(styleHeader, new LinearLayout.LayoutParams(-1, -2));
            // Two rows of three make the six genres. The index is genreRow * 3 + col, so row 1,
            // column 2 is choice 5.
            for (int genreRow = 0; genreRow < 2; genreRow++) {
                LinearLayout names = row();
                for (int col = 0; col < 3; col++) {
                    int choice = genreRow * 3 + col; boolean active = genre == choice;
                    TextView genreName = ParityUi.label(this, L10n.t(InstrumentStyles.NAMES[choice]), 11,
                            active ? consoleAccent() : consoleInk() & 0x00FFFFFF | 0xBF000000, active);
                    genreName.setGravity(Gravity.CENTER);
                    genreName.setSelected(active);
                    genreName.setBackground(shape(active ? 0x4D150D05 : 0x66000000, 9, active ? consoleAccent() : strokeColor()));
                    ParityUi.action(genreName, L10n.t(InstrumentStyles.NAMES[choice]), () -> {
                        if (genreLocked) return;
                        // The style index goes back to 0 and is saved as 0 in the same editor
                        // apply as the genre, so the stored pair stays consistent.
                        genre = choice; styleIndex = 0;
                        getPreferences(MODE_PRIVATE).edit().putInt("genre_" + instrument, choice)
                                .putInt("style_" + instrument, 0).apply();
                        // Restarting only when accompaniment is on makes a running pattern switch
                        // to the new genre; otherwise the change is only saved.
                        if (accompany) startAccompany();
                        build();
                    });
                    LinearLayout.LayoutParams genreParams = new LinearLayout.LayoutParams(0, dp(44), 1);
                    genreParams.leftMargin = dp(col == 0 ? 0 : 4);
                    names.addView(genreName, genreParams);
                }
                LinearLayout.LayoutParams genreRowParams = new LinearLayout.LayoutParams(-1, -2); genreRowParams.topMargin = dp(4);
                stylePicker.addView(names, genreRowParams);
            }
            LinearLayout.LayoutParams styleParams = new LinearLayout.LayoutParams(0, -2, 1); styleParams.leftMargin = dp(6);
            psGenre.addView(stylePicker, styleParams);
            LinearLayout.LayoutParams psParams = new LinearLayout.LayoutParams(-1, -2); psParams.topMargin = dp(8);
            consoleControls.addView(psGenre, psParams);
        } else {
            boolean optionLocked = lockedInteractions;
            // Light consoles pack the preset toggle, the mode rows and a taller wheel pair into
            // one horizontal strip.
            if (light) {
                LinearLayout rhythmFoundation = new LinearLayout(this); rhythmFoundation.setOrientation(LinearLayout.HORIZONTAL);
                rhythmFoundation.setGravity(Gravity.CENTER_VERTICAL); rhythmFoundation.setAlpha(optionLocked ? .45f : 1f);
                LinearLayout presetColumn = column(); presetColumn.addView(toggleBlock(), new LinearLayout.LayoutParams(-2, -2));
                // Instrument 8 and tonal chip instruments get the message without chords. Others
                // get a hint chosen by accompany, then recording, then whether audio is running.
                TextView presetHint = ParityUi.label(this, L10n.t(instrument != 8 && !ChipInstruments.tonal(instrument)
                        ? (accompany ? (recording ? "点弦从下一拍换和弦" : (audio.running() ? "伴奏中 · 点弦下一拍切换" : "点弦开始伴奏")) : "开启后点弦，按钢琴和弦组合伴奏")
                        : "请切换竖琴或钢琴使用和弦伴奏"), 11, consoleMuted(), false);
                presetHint.setMaxLines(2); LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-2, -2); hintParams.topMargin = dp(7);
                presetColumn.addView(presetHint, hintParams);
                rhythmFoundation.addView(presetColumn, new LinearLayout.LayoutParams(dp(90), -2));

                LinearLayout modeColumn = column();
                for (int modeIndex = 0; modeIndex < 2; modeIndex++) {
                    LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(-2, -2); modeParams.topMargin = dp(4);
                    int selectedMode = modeIndex;
                    // Same save-and-rebuild path as the genre grid, keyed by "mode_" + instrument.
                    // Passing true marks the light-style option row.
                    modeColumn.addView(optionRow(L10n.t(modeIndex == 0 ? "分解" : "柱式"), mode == modeIndex, true, () -> {
                        if (optionLocked) return;
                        mode = selectedMode; styleIndex = 0;
                        getPreferences(MODE_PRIVATE).edit().putInt("mode_" + instrument, selectedMode)
                                .putInt("style_" + instrument, 0).apply();
                        if (accompany) startAccompany();
                        build();
                    }), modeParams);
                }
                LinearLayout.LayoutParams modeColumnParams = new LinearLayout.LayoutParams(dp(92), -2); modeColumnParams.leftMargin = dp(10);
                rhythmFoundation.addView(modeColumn, modeColumnParams);

                // A 112 dp high cylinder-and-wheel pair that fills the rest of the strip by
                // weight.
                WheelPair rhythmSelectors = new WheelPair();
                LinearLayout.LayoutParams selectorParams = new LinearLayout.LayoutParams(0, dp(112), 1); selectorParams.leftMargin = dp(10);
                rhythmFoundation.addView(rhythmSelectors.row, selectorParams);
                LinearLayout.LayoutParams foundationParams = new LinearLayout.LayoutParams(-1, -2); foundationParams.topMargin = dp(8);
                consoleControls.addView(rhythmFoundation, foundationParams);
            } else {
            // Wood consoles put the toggle and its hint on a separate 28 dp line above the
            // two-column pattern area.
            LinearLayout presetLine = row(); presetLine.setGravity(Gravity.CENTER_VERTICAL);
            // Instrument 2 gets the instrument toggle title; the others get the guitar title.
            presetLine.addView(toggle(L10n.t(instrument == 2 ? "智能乐器" : "智能吉他"), 11, 38, 24, 20));
            // This hint depends only on accompany, unlike the light hint, which also checks
            // recording and audio state.
            TextView presetHint = ParityUi.label(this, L10n.t(accompany
                    ? "点和弦下一拍切换" : "开启后点和弦，按所选风格循环伴奏"),
                    10, consoleMuted(), false);
            presetHint.setMaxLines(2);
            LinearLayout.LayoutParams presetHintParams = new LinearLayout.LayoutParams(0, -2, 1); presetHintParams.leftMargin = dp(8);
            presetLine.addView(presetHint, presetHintParams);
            LinearLayout.LayoutParams presetParams = new LinearLayout.LayoutParams(-1, dp(28)); presetParams.topMargin = dp(8);
            consoleControls.addView(presetLine, presetParams);

            // Two columns: rhythm pattern and playing mode.
            LinearLayout foundation = new LinearLayout(this); foundation.setOrientation(LinearLayout.HORIZONTAL);
            foundation.setGravity(Gravity.TOP); foundation.setAlpha(optionLocked ? .45f : 1f);
            LinearLayout styleColumn = column();
            styleColumn.addView(ParityUi.label(this, L10n.t("节奏型"), 12, consoleMuted(), true));
            LinearLayout styles = row();
            RhythmWheel wheel = new RhythmWheel();
            ConsoleCylinder cylinder = new ConsoleCylinder();
            cylinder.setOnTouchListener((v, e) -> wheel.onTouchEvent(e)); wheel.cylinder = cylinder;
            styles.addView(cylinder, new LinearLayout.LayoutParams(dp(44), dp(92)));
            LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(0, dp(92), 1); wheelParams.leftMargin = dp(5);
            styles.addView(wheel, wheelParams);
            LinearLayout.LayoutParams stylesParams = new LinearLayout.LayoutParams(-1, -2); stylesParams.topMargin = dp(6);
            styleColumn.addView(styles, stylesParams);
            foundation.addView(styleColumn, new LinearLayout.LayoutParams(0, -2, 1));

            LinearLayout performance = column();
            performance.addView(ParityUi.label(this, L10n.t("演奏模式"), 12, consoleMuted(), true));
            for (int modeIndex = 0; modeIndex < 2; modeIndex++) {
                LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(-2, -2); modeParams.topMargin = dp(4);
                int selectedMode = modeIndex;
                // Passing false marks the wood-style option row; the rest is identical to the
                // light branch handler.
                performance.addView(optionRow(L10n.t(modeIndex == 0 ? "分解" : "柱式"), mode == modeIndex, false, () -> {
                    if (optionLocked) return;
                    mode = selectedMode; styleIndex = 0;
                    getPreferences(MODE_PRIVATE).edit().putInt("mode_" + instrument, selectedMode)
                            .putInt("style_" + instrument, 0).apply();
                    if (accompany) startAccompany();
                    build();
                }), modeParams);
            }
            LinearLayout.LayoutParams performanceParams = new LinearLayout.LayoutParams(-2, -2); performanceParams.leftMargin = dp(8);
            foundation.addView(performance, performanceParams);
            LinearLayout.LayoutParams foundationParams = new LinearLayout.LayoutParams(-1, -2); foundationParams.topMargin = dp(6);
            consoleControls.addView(foundation, foundationParams);
            }
        }

        // Vertical padding feeds the row height below. Pocket gives 0 and a 44 dp row; a rhythm
        // console gives 3 and 3·2+48 = 54 dp; the others give 5 and 58 dp.
        int transportPadding = pocket != null ? 0 : (rhythmConsole ? 3 : 5);
        LinearLayout transport = row(); transport.setGravity(Gravity.CENTER_VERTICAL);
        transport.setPadding(dp(3), dp(transportPadding), dp(3), dp(transportPadding));
        // Pocket mode draws no dock background.
        if (pocket == null) transport.setBackground(shape(light() ? 0x4DFFFFFF : 0x47000000, 29, consoleAccent() & 0x00FFFFFF | (light() ? 0x59000000 : 0x8C000000)));
        // Created even in pocket mode so the field never keeps a view from an older panel, though
        // it is attached only without a pocket.
        beatDots = new BeatDots();
        // Pocket mode shows no beat dots.
        if (pocket == null) transport.addView(beatDots, new LinearLayout.LayoutParams(dp(116), dp(48)));
        View beatRule = new View(this);
        beatRule.setBackgroundColor(consoleAccent() & 0x00FFFFFF | (light() ? 0x4D000000 : 0x73000000));
        LinearLayout.LayoutParams beatRuleParams = new LinearLayout.LayoutParams(Math.max(1, dp(1)), dp(32));
        beatRuleParams.setMargins(dp(8), 0, dp(8), 0);
        if (pocket == null) transport.addView(beatRule, beatRuleParams);

        // In pocket mode the record chip is replaced by the pocket transport strip.
        record = null; pocketTransport = null; pocketTransportFace = null;
        pocketProgress = null; pocketBar = null;
        if (pocket == null) {
            // Label order: recording wins over pending, then the idle start label. The click
            // always goes to record().
            record = chip(L10n.t(recording ? "提前结束" : pending != null ? "待保存" : "开始录制"), this::record);
            record.setTextColor(0xFFFFFFFF); record.setTextSize(17); record.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            GradientDrawable recordSkin = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    light ? new int[]{0xFFF87D61, 0xFFCC5240} : new int[]{0xFFFF5C3B, 0xFFA81F11});
            recordSkin.setCornerRadius(dp(28)); recordSkin.setStroke(Math.max(1, dp(1)), 0x38FFFFFF); record.setBackground(recordSkin);
            // renderRecord runs after the background and size are set so it styles the finished
            // chip.
            record.setElevation(dp(2)); renderRecord();
            transport.addView(record, new LinearLayout.LayoutParams(0, dp(rhythmConsole ? 44 : 48), 1));
        }
        if (pocket != null) {
            // The play control sits in a progress-and-bar-count strip.
            View chooserDivider = new View(this); chooserDivider.setBackgroundColor(strokeColor());
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, Math.max(1, dp(1)));
            dividerParams.topMargin = dp(5); consoleControls.addView(chooserDivider, dividerParams);
            pocketTransport = new FrameLayout(this);
            // String tags let these views be found by tag from outside this method.
            pocketTransport.setTag("instrument.pocket.play");
            pocketTransportFace = new View(this) {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                @Override protected void onDraw(Canvas canvas) {
                    float width = getWidth(), height = getHeight(), centerX = width / 2f, centerY = height / 2f;
                    paint.setColor(PracticeToolUi.tint());
                    paint.setStyle(Paint.Style.FILL);
                    // The corner radius follows the custom theme control value, defaulting to 7 dp
                    // otherwise.
                    float radius = dp(StyleThemes.custom() ? StyleThemes.control("cornerRadius", 7) : 7);
                    canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
                    paint.setColor(0xFFFFFFFF);
                    // Icon precedence is preparing, then recording, then idle. preparing is tested
                    // first, so it shows even if recording is already true.
                    if (capturePreparing) { // preparing: a stroked cross
                        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        canvas.drawLine(centerX - dp(5), centerY - dp(5),
                                centerX + dp(5), centerY + dp(5), paint);
                        canvas.drawLine(centerX + dp(5), centerY - dp(5),
                                centerX - dp(5), centerY + dp(5), paint);
                    } else if (recording) {
                        // A 12 dp square with slightly rounded corners marks recording.
                        canvas.drawRoundRect(centerX - dp(6), centerY - dp(6), centerX + dp(6), centerY + dp(6), dp(1), dp(1), paint);
                    } else {
                        // A triangle pointing right, 11 dp wide and 14 dp tall, centred on the
                        // view.
                        Path play = new Path(); play.moveTo(centerX - dp(4), centerY - dp(7));
                        play.lineTo(centerX + dp(7), centerY); play.lineTo(centerX - dp(4), centerY + dp(7));
                        play.close(); canvas.drawPath(play, paint);
                    }
                }
            };
            // The containing control supplies accessibility; the icon view is only drawing.
            pocketTransportFace.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            pocketTransport.addView(pocketTransportFace, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
            // Both modes route the play control to record(), the same handler as the record chip.
            ParityUi.action(pocketTransport, L10n.t("播放"), this::record);
            transport.addView(pocketTransport, new LinearLayout.LayoutParams(dp(44), dp(44)));
            pocketProgress = new JamTimelineSlider(this);
            pocketProgress.setCompactThumb();
            pocketProgress.setTag("instrument.pocket.progress");
            pocketProgress.setContentDescription(L10n.t("口袋乐队伴奏"));
            // Bars are zero-based inside pocketBarFor, so one is added for the spoken value.
            pocketProgress.setAccessibilityValue((beat) -> L10n.t("第 {0} 小节").replace("{0}", String.valueOf(pocketBarFor(beat) + 1)));
            pocketProgress.setListener(new JamTimelineSlider.Listener() {
                // While dragging, only the bar label updates; nothing is committed.
                @Override public void preview(double beat) { renderPocketBar(pocketBarFor(beat)); }
                // Shared rule: the idle check below gates the seek, and the knob is reset
                // afterwards either way.
                @Override public void commit(double beat) {
                    // Seeking only applies while idle; otherwise the knob snaps back.
                    if (!recording && !capturePreparing && !saving && pending == null) {
                        pocket.startBar = pocketBarFor(beat);
                        // Recording length becomes the bars from the chosen start to the end. For
                        // example, 16 total bars with a start at bar 5 gives 11.
                        InstrumentActivity.this.bars = pocket.session.arrangement.totalBars - pocket.startBar;
                    }
                    // The knob returns to zero after every commit, whether or not the seek
                    // applied.
                    renderPocketProgress(0);
                }
                // A cancelled drag puts the knob back at the live performance beat while
                // recording, and at the start otherwise.
                @Override public void cancel() { renderPocketProgress(recording ? audio.performanceBeat() : 0); }
            });
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(0, dp(28), 1);
            progressParams.setMargins(dp(6), 0, dp(6), 0); transport.addView(pocketProgress, progressParams);
            pocketBar = caption("");
            pocketBar.setTag("instrument.pocket.bar");
            pocketBar.setTextSize(12); pocketBar.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
            pocketBar.setSingleLine(true); pocketBar.setGravity(Gravity.CENTER_VERTICAL);
            transport.addView(pocketBar, new LinearLayout.LayoutParams(-2, dp(44)));
            // Initial knob position follows the same recording rule as cancel.
            renderPocketProgress(recording ? audio.performanceBeat() : 0);
            renderRecord();
        }
        // The pocket row is a fixed 44 dp with no top margin; the other rows take the
        // padding-based height worked out above.
        LinearLayout.LayoutParams transportParams = new LinearLayout.LayoutParams(-1, dp(pocket != null ? 44 : transportPadding * 2 + 48));
        transportParams.topMargin = dp(pocket != null ? 0 : 5); consoleControls.addView(transport, transportParams);
        // Hidden until a render call shows it; in pocket mode it carries the red error text.
        status = caption(""); status.setVisibility(View.GONE); consoleControls.addView(status);
        if (pocket != null) {
            status.setTag("instrument.pocket.error"); status.setTextColor(0xFFFF3B30);
            status.setPadding(0, dp(4), 0, 0); renderPocketError();
        }
        // Runs last, after every control it may touch has been created and assigned.
        renderConsoleLock();
        return root;
    }

    /**
     * Builds the cylinder-and-wheel pair used by the light accompaniment console, exposed through
     * row.
     */
    private final class WheelPair {
        final LinearLayout row = row();

        /**
         * The cylinder forwards touches to the wheel and is linked back to it, as in the other two
         * layouts, but at 112 dp high.
         */
        WheelPair() {
            RhythmWheel styles = new RhythmWheel();
            ConsoleCylinder visible = new ConsoleCylinder();
            visible.setOnTouchListener((v, e) -> styles.onTouchEvent(e)); styles.cylinder = visible;
            row.addView(visible, new LinearLayout.LayoutParams(dp(44), dp(112)));
            LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(0, dp(112), 1);
            spacing.leftMargin = dp(5); row.addView(styles, spacing);
        }
    }

    /*
     * Drives an instrument page where the user plays a chosen instrument, picks chords, tempo, playing
     * style and an automatic accompanist, and records takes, either freely or against a pocket band
     * arrangement. performance() builds the CircleAudio.Config that every start or recording uses,
     * from the current instrument, chord selection and preferences. record() acts as a state machine
     * over preparing, recording, pending and saving, and the render methods then refresh the record
     * control and lock the console to match. Work on the background preparation thread only reaches UI
     * state through the main-thread handler, and captureGeneration discards stale results.
     */
    /** The pocket band's transport may be used while preparing or recording;
     *  a pending take keeps it locked. */
    private boolean pocketTransportEnabled() {
        return !saving && pending == null
            && (capturePreparing || recording || audio.ready());
    }

    /** Shows the capture error, or the audio engine's error while it is not
     *  ready. */
    private void renderPocketError() {
        if (pocket == null || status == null) return;
        // The capture error takes priority; the engine's error is shown only while the engine is
        // not ready and its text is not empty.
        String text = pocketError != null ? pocketError
            : !audio.ready() && !audio.error.isEmpty() ? audio.error : null;
        String s = text == null ? "" : L10n.t(text);
        // Setting the text only when it changed avoids redundant relayouts on every render pass.
        if (!s.contentEquals(status.getText())) status.setText(s);
        status.setVisibility(text != null && !text.isEmpty()
            ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void renderRecord() {
        // With a pocket transport the record label is not used: the transport only updates its
        // description, enabled state, dimming and progress, then returns.
        if (pocketTransport != null) {
            renderPocketError();
            String desc = capturePreparing ? "取消预备" : recording ? "完成" : "播放";
            desc = L10n.t(desc);
            pocketTransport.setContentDescription(desc);
            pocketTransport.setEnabled(pocketTransportEnabled());
            pocketTransportFace.setAlpha(pocketTransport.isEnabled() ? 1f : .45f);
            pocketTransportFace.invalidate();
            renderPocketProgress(recording ? audio.performanceBeat() : 0);
            return;
        }
        if (record == null) return;
        final boolean stopIcon = recording;
        // Label priority is preparing, then recording (the wording depends on pocket capture),
        // then a pending take, then idle.
        String label = capturePreparing ? "准备中"
            : stopIcon ? (pocket == null ? "提前结束" : "完成")
            : pending != null ? "待保存" : pocket != null ? "播放" : "开始录制";
        label = L10n.t(label);
        // Drawn icon: a rounded square while recording, otherwise a filled circle; stopIcon is
        // captured once, so the label is rebuilt on each render.
        Drawable icon = new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                paint.setColor(Color.WHITE);
                Rect b = getBounds();
                if (stopIcon) {
                    canvas.drawRoundRect(b.left + dp(2), b.top + dp(2),
                        b.right - dp(2), b.bottom - dp(2), dp(2), dp(2), paint);
                } else {
                    canvas.drawCircle(b.centerX(), b.centerY(),
                        b.width() / 2f - dp(1), paint);
                }
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        icon.setBounds(0, 0, dp(17), dp(17));
        // The first non-breaking space is replaced by the icon span over range 0..1; the rest pads
        // the gap before the label.
        SpannableString text = new SpannableString("\u00A0\u00A0 " + label);
        text.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
        record.setText(text);
        record.setContentDescription(label);
        record.setGravity(Gravity.CENTER);
    }

    private void renderConsoleLock() {
        if (consoleControls == null) return;
        // Controls are editable only when nothing is being prepared, recorded, saved or held as a
        // pending take.
        boolean editable = !recording && !capturePreparing && !saving
            && pending == null;
        // The bar slider also needs more than one bar to move through; it dereferences pocket, so
        // it is only set when pocket exists.
        if (pocketProgress != null)
            pocketProgress.setEnabled(editable
                && pocket.session.arrangement.totalBars > 1);
        // The last two children of the console are skipped and keep their current enabled state.
        for (int i = 0, n = consoleControls.getChildCount() - 2; i < n; i++) {
            View c = consoleControls.getChildAt(i);
            c.setAlpha(editable ? 1f : .55f);
            setControlEnabled(c, editable);
        }
    }

    /**
     * Maps a 0..1 slider value to a bar index, clamped to the arrangement; with 9 bars, 0.5 gives
     * round(0.5 * 8) = 4, and with 1 bar the result is always 0.
     */
    private int pocketBarFor(double value) {
        return Math.max(0, Math.min(pocket.session.arrangement.totalBars - 1,
            (int) Math.round(value * (pocket.session.arrangement.totalBars - 1))));
    }

    private void renderPocketBar(int bar) {
        if (pocketBar != null)
            pocketBar.setText(L10n.t("第 {0} / {1} 小节")
                .replace("{0}", String.valueOf(bar + 1))
                .replace("{1}", String.valueOf(pocket.session.arrangement.totalBars)));
    }

    /** Position in bars from the start bar plus the beats played so far. */
    private void renderPocketProgress(double beat) {
        if (pocketProgress == null) return;
        // Example: startBar 2, beat 6 and 4 quarters per bar give 3.5 bars; with 9 bars the slider
        // is 3.5 / 8 = 0.4375 and the live bar is floor 3.
        double elapsedBars = pocket.startBar + (recording
            ? Math.max(0, beat) / pocket.clock().quartersPerBar() : 0);
        pocketProgress.setValue(Math.max(0, Math.min(1,
            elapsedBars / Math.max(1, pocket.session.arrangement.totalBars - 1))));
        int live = Math.min(pocket.session.arrangement.totalBars - 1,
                (int) Math.floor(elapsedBars));
        // While the user drags the slider, the bar label follows the drag instead of playback.
        renderPocketBar(pocketProgress.tracking() ? pocketBarFor(pocketProgress.value()) : live);
    }

    /**
     * Recurses so nested children of a group are disabled along with it.
     */
    private void setControlEnabled(View v, boolean on) {
        v.setEnabled(on);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                setControlEnabled(g.getChildAt(i), on);
        }
    }

    private View toggleBlock() {
        LinearLayout g = column();
        TextView label = ParityUi.label(this, L10n.t("智能乐手"), 13,
            consoleInk(), true);
        g.addView(label, new LinearLayout.LayoutParams(-2, -2));

        View knob = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                // The off track keeps the ink's RGB and replaces its alpha with 0x38, giving a
                // faint track.
                paint.setColor(accompany
                    ? consoleAccent() : (consoleInk() & 0x00FFFFFF) | 0x38000000);
                canvas.drawRoundRect(0, 0, w, h, h / 2, h / 2, paint);
                paint.setColor(Color.WHITE);
                paint.setShadowLayer(dp(1), 0, dp(1), 0x33000000);
                // The 20dp thumb sits 2dp from the right edge when the accompanist is on, and 2dp
                // from the left when off.
                float r = dp(20), cx = accompany
                    ? w - dp(2) - r / 2 : dp(2) + r / 2;
                canvas.drawCircle(cx, h / 2, r / 2, paint);
            }
        };
        LinearLayout.LayoutParams kp =
            new LinearLayout.LayoutParams(dp(40), dp(24));
        kp.topMargin = dp(5);
        g.addView(knob, kp);
        ParityUi.action(g, L10n.t("智能乐手"), () -> {
            // The toggle is ignored while a take is recording, saving or pending, and for
            // instrument 8 and tonal chip instruments.
            if (recording || saving || pending != null || instrument == 8
                    || ChipInstruments.tonal(instrument)) return;
            accompany = !accompany;
            melodySlot = -1;
            // Turning off stops playback; in both cases build() redraws the page so the knob
            // reflects the new state.
            if (accompany) startAccompany(); else audio.stop(false);
            build();
        });
        return g;
    }

    private GradientDrawable inset() {
        return shape(1191182336, 13f, 1207937070);
    }

    private TextView caption(String s) {
        return ParityUi.label(this, s, 11, consoleMuted(), false);
    }

    private TextView chip(String s, Runnable action) {
        TextView t = ParityUi.label(this, s, 14, consoleInk(), true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(ParityUi.rounded(this,
            light() ? 0x99FFFFFF : 0x16FFFFFF, 22f));
        ParityUi.action(t, s, action);
        return t;
    }

    private void updateTempoText() {
        SpannableString t = new SpannableString(bpm + "\nTap");
        t.setSpan(new AbsoluteSizeSpan(10, true), t.length() - 3, t.length(), 0);
        tempo.setText(t);
    }

    private void setTempo(int value) {
        // Tempo is locked while a pocket capture is set up, since capture takes its tempo from the
        // song.
        if (pocket != null || recording || saving || pending != null) return;
        // Out-of-range input is clamped, so 500 becomes 300 and 10 becomes 30; the value persists
        // under the key "bpm".
        bpm = Math.max(30, Math.min(300, value));
        getPreferences(MODE_PRIVATE).edit().putInt("bpm", bpm).apply();
        updateTempoText();
        // Restarts the accompaniment so the new tempo takes effect immediately.
        if (accompany) startAccompany();
    }

    private void tempoDialog() {
        if (recording) return;
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(bpm));
        new AlertDialog.Builder(this)
            .setTitle("BPM · 30–300")
            .setView(input)
            .setNegativeButton(L10n.t("取消"), null)
            .setPositiveButton(L10n.t("保存"), (d, w) -> {
                try {
                    setTempo(Integer.parseInt(input.getText().toString()));
                } catch (Exception e) {
                    message("请输入速度");
                }
            }).show();
    }

    private List<CircleStyles.Style> stylesList() {
        // Instrument 3 shares instrument 0's style catalog.
        return catalog.list(instrument == 3 ? 0 : instrument, mode, genre);
    }

    private void styles() {
        if (recording || pending != null || saving) return;
        List<CircleStyles.Style> list = stylesList();
        new AlertDialog.Builder(this)
            .setTitle(L10n.t("节奏型"))
            .setSingleChoiceItems(list.stream()
                .map(s -> L10n.t(s.name()) + " · " + s.notation())
                .toArray(String[]::new), Math.min(styleIndex, list.size() - 1), (d, w) -> {
                    styleIndex = w;
                    getPreferences(MODE_PRIVATE).edit()
                        .putInt("style_" + instrument, w).apply();
                    if (accompany) startAccompany();
                    d.dismiss();
                    build();
                })
            .setNegativeButton(L10n.t("取消"), null).show();
    }

    private void options() {
        if (recording || pending != null || saving) return;
        // Instrument 6 and drums choose a genre from the catalog names; other instruments choose
        // between two playing modes.
        final String[] values = instrument == 6 || drums()
            ? InstrumentStyles.NAMES : new String[]{"分解", "柱式"};
        new AlertDialog.Builder(this)
            .setTitle(L10n.t(instrument == 6 || drums() ? "风格" : "演奏模式"))
            .setItems(L10n.labels(values), (d, w) -> {
                if (instrument == 6 || drums()) genre = w; else mode = w;
                // The style list depends on mode and genre, so the style index resets to 0 and is
                // persisted with them per instrument.
                styleIndex = 0;
                getPreferences(MODE_PRIVATE).edit()
                    .putInt("mode_" + instrument, mode)
                    .putInt("genre_" + instrument, genre)
                    .putInt("style_" + instrument, 0)
                    .apply();
                if (accompany) startAccompany();
                build();
            }).show();
    }

    /**
     * For instruments 1 and 2 each string's pitch is its open pitch plus the fret of the selected
     * shape; a left-out string yields -1.
     */
    private int[] notes() {
        if (instrument == 1 || instrument == 2) {
            int[] open = instrument == 1
                ? new int[]{40, 45, 50, 55, 59, 64}
                : new int[]{67, 60, 64, 69};
            int[] fretted = (instrument == 1 ? GUITAR : UKE)[selected];
            int[] notes = open.clone();
            for (int i = 0; i < notes.length; i++)
                notes[i] = fretted[i] < 0 ? -1 : open[i] + fretted[i];
            return notes;
        }
        if (instrument == 6) return new int[]{28, 33, 38, 43};
        return new int[]{60, 62, 64, 65, 67, 69, 71, 72};
    }

    private void pluck(int midi) {
        if (!audio.ready() || saving || pending != null) return;
        // The chord name is only passed for instruments 1 and 2, where selected names a chord.
        audio.preview(instrument, new int[]{midi}, 0, 0.85f,
            instrument == 1 || instrument == 2 ? CHORDS[selected] : "");
    }

    /** Scale degree that the accompaniment follows for the current selection. */
    private int degree() {
        if (instrument == 1 || instrument == 2)
            return new int[]{0, 4, 1, 5, 2, 3}[selected];
        if (instrument == 6) return selected;
        return chordMelody() ? melodySlot : 0;
    }

    private boolean chordMelody() {
        return instrument == 0 || instrument == 3;
    }

    private void melodyChordPress(int physical, int root, int accidental) {
        // Pads wrap every 8 and then fold onto 7 degrees, so physical 7 gives degree 0 and
        // physical 9 gives degree 1.
        int degree = physical % 8 % 7, r = CircleTheory.mod(root);
        // The spelling follows the accidental's sign: negative uses flat names, otherwise sharp
        // names.
        String[] names = accidental < 0
            ? new String[]{"C","D♭","D","E♭","E","F","G♭","G","A♭","A","B♭","B"}
            : new String[]{"C","C♯","D","D♯","E","F","F♯","G","G♯","A","A♯","B"};
        // The chord keeps the intervals of that degree in the C major key but is rooted at the
        // pressed root.
        CircleTheory.Chord chord = new CircleTheory.Chord(r, names[r],
            new CircleTheory.Key(0, false).chord(degree, false, false).intervals, degree);
        selectedForAccompaniment = true;
        melodyChordNow = chord;
        melodyVoiceNow = CircleTheory.voicing(chord, 0, null);
        melodySlot = degree;
        // While the engine plays the stored config, the chord is patched into it in place and
        // selected; otherwise a new looping performance starts unless a take is recording.
        if (melodyConfig != null && audio.running()) {
            melodyConfig.voices[degree] = melodyVoiceNow;
            melodyConfig.chords[degree] = chord;
            audio.select(degree);
        } else if (!recording) audio.start(performance(false));
    }

    private CircleAudio.Config performance(boolean record) {
        CircleAudio.Config c = new CircleAudio.Config();
        c.key = new CircleTheory.Key(0, false);
        c.bpm = bpm;
        c.instrument = instrument;
        c.bars = bars;
        c.record = record;
        c.manual = true;
        c.liveTouches = true;
        // Previews loop; a recording plays once through its bars.
        c.loop = !record;
        // A single degree, or -1 when the accompanist is off or no chord has been chosen on a
        // non-drum instrument.
        c.degrees = new int[]{
            accompany && (drums() || selectedForAccompaniment)
                ? degree() : -1};
        c.countInOnly = true;
        if (pocket != null && record) {
            // Capture uses the song's meter, tempo and key.
            c.meter = pocket.session.meter;
            c.quarterBpm = pocket.session.quarterBpm;
            // Example: key 2 in minor gives (2 + 3) * 7 % 12 = 11, and key 0 in major gives 0.
            c.sourceFifths = (pocket.session.key
                + (pocket.session.keyMinor ? 3 : 0)) * 7 % 12;
            c.sourceMinor = pocket.session.keyMinor;
            c.immediateFirstSelection = instrument == 1;
            // Record from the start bar to the end of the arrangement.
            c.bars = pocket.session.arrangement.totalBars - pocket.startBar;
        }
        List<CircleStyles.Style> styles = stylesList();
        // The style index is clamped, since a stored index may exceed the current list.
        c.style = styles.get(Math.min(styleIndex, styles.size() - 1));
        c.chords = new CircleTheory.Chord[7];
        c.voices = new int[7][];
        for (int d = 0; d < 7; d++) {
            c.chords[d] = c.key.chord(d, false, false);
            if (instrument == 1 || instrument == 2) {
                // Chord shape whose degree matches; the first shape otherwise.
                int shape = 0;
                for (int i = 0; i < 6; i++)
                    if (new int[]{0, 4, 1, 5, 2, 3}[i] == d) shape = i;
                int[] open = instrument == 1
                    ? new int[]{40, 45, 50, 55, 59, 64}
                    : new int[]{67, 60, 64, 69};
                int[] f = (instrument == 1 ? GUITAR : UKE)[shape];
                // Slot 0 holds the lowest sounding note and strings are stored in reverse order;
                // the C shape gives bass 48 and strings 64, 60, 55, 52, 48, -1 from slot 1 up.
                c.voices[d] = new int[open.length + 1];
                // If every string were left out, the bass would stay at 127.
                int bass = 127;
                for (int i = 0; i < open.length; i++) {
                    c.voices[d][open.length - i] =
                        f[i] < 0 ? -1 : open[i] + f[i];
                    if (f[i] >= 0) bass = Math.min(bass, c.voices[d][open.length - i]);
                }
                c.voices[d][0] = bass;
            } else if (instrument == 6) {
                int[] major = {0, 2, 4, 5, 7, 9, 11};
                int root = major[d];
                int[] shape = {0, 4, 7, 2, 5};
                c.voices[d] = new int[5];
                for (int i = 0; i < 5; i++) {
                    // Stacks scale tones above the degree, carrying an octave past the seventh;
                    // degree 0 gives 36, 43, 48, 40, 45.
                    int n = shape[i] + d;
                    c.voices[d][i] = major[n % 7] + 36 + (n / 7) * 12;
                }
            } else if (drums()) {
                // Drums receive the same seven values for every degree.
                c.voices[d] = new int[]{0, 1, 2, 3, 4, 5, 6};
            } else {
                c.voices[d] = CircleTheory.voicing(c.chords[d], 0, null);
            }
        }
        if (chordMelody()) {
            if (melodySlot >= 0 && melodyChordNow != null) {
                c.chords[melodySlot] = melodyChordNow;
                c.voices[melodySlot] = melodyVoiceNow;
            }
            // Kept so that melodyChordPress can patch the running performance without restarting
            // it.
            melodyConfig = c;
        }
        return c;
    }

    private void startAccompany() {
        if (!audio.ready()) return;
        // While recording, only the degree changes; restarting would interrupt the take.
        if (recording) audio.select(degree());
        else if (!chordMelody() || audio.running()) audio.start(performance(false));
    }

    private void record() {
        // One control serves every state: pending opens the save dialog, recording finishes the
        // take, and preparing cancels.
        if (pending != null) {
            saveDialog();
        } else if (recording) {
            finishTake();
        } else if (capturePreparing) {
            // Cancel the preparation; its result is discarded when it arrives.
            captureGeneration++;
            capturePreparing = false;
            renderRecord();
            renderConsoleLock();
        } else if (!audio.ready()) {
            message("正在加载乐器，请稍后重试");
        } else if (pocket != null) {
            pocketError = null;
            audio.stop(false);
            capturePreparing = true;
            // Each capture gets a fresh id before the backing is prepared.
            captureId = UUID.randomUUID().toString();
            renderRecord();
            renderConsoleLock();
            int generation = ++captureGeneration;
            // Preparation runs off the main thread; both outcomes return through the handler so UI
            // state is only changed on the main thread.
            new Thread(() -> {
                JamEngine.Setup setup = null;
                try {
                    setup = pocket.prepare();
                    JamMixer backing = pocket.mixer(setup);
                    JamEngine.Setup ready = setup;
                    handler.post(() -> {
                        // A cancelled or superseded preparation, or one finishing after the page
                        // is hidden, only releases its sources.
                        if (generation != captureGeneration || !visible) {
                            PocketBandCapture.closeSources(ready); return; }
                        capturePreparing = false;
                        CircleAudio.Config c = performance(true);
                        c.backing = backing;
                        // Once recording starts, releasing the backing's sources is handed to the
                        // engine through this callback.
                        c.releaseBacking = () -> PocketBandCapture.closeSources(ready);
                        startRecording(c);
                    });
                } catch (Exception error) {
                    // setup may still be null if prepare() itself threw.
                    PocketBandCapture.closeSources(setup);
                    handler.post(() -> {
                        if (generation != captureGeneration || !visible) return;
                        capturePreparing = false;
                        pocketError = "无法准备伴奏：" + error.getMessage();
                        renderRecord();
                        renderConsoleLock();
                        message("无法准备伴奏：" + error.getMessage());
                    });
                }
            }, "pocket-instrument-prepare").start();
        } else {
            // Without a pocket band the take records directly, with no backing to prepare.
            startRecording(performance(true));
        }
    }

    /*
     * Records a live instrument performance and stores the resulting take, either into a pocket band
     * session or as a standalone phrase in the music library. startRecording hands a config to
     * CircleAudio. When a take comes back, didFinish stamps its metadata, writes a draft file and
     * parks it in pending, then saves it directly or opens a sheet through saveDialog. saveTake writes
     * on a background thread and posts the outcome back through the main-looper handler. The saving
     * and pending flags block re-entry and freeze the style wheel until they clear. PlaySurface draws
     * the room and exposes its controls to accessibility, while RhythmWheel picks the accompaniment
     * style by dragging.
     */
    private void startRecording(CircleAudio.Config config) {
        recording = true;
        lastCapturePhase = 0;
        // The count-in equals one bar. It uses the style's beats, or the session meter's numerator
        // in pocket mode, so a 3/4 session counts in 3 beats.
        countInTotal = pocket == null ? config.style.beats()
                : pocket.session.meter.numerator();
        audio.start(config);
        // If audio did not actually start, recording is cleared and the backing release runs once,
        // then it is nulled so it cannot run a second time.
        if (!audio.recording()) {
            recording = false;
            // Only pocket mode keeps the failure text, and an empty audio error is replaced by a
            // generic localized message.
            if (pocket != null) pocketError = audio.error.isEmpty()
                    ? "当前无法使用音频，请稍后再试" : audio.error;
            if (config.releaseBacking != null) {
                config.releaseBacking.run();
                config.releaseBacking = null;
            }
        } else if (drums() && getIntent().getBooleanExtra("metronomePractice", false))
            getSharedPreferences("metronome", MODE_PRIVATE).edit()
                    .putInt("bpm", bpm).apply();
        // These refreshes run whether or not start succeeded, so the UI always matches the
        // recording flag.
        updateCountIn(audio.performanceBeat());
        renderRecord();
        renderConsoleLock();
    }

    private void finishTake() {
        // Calling this when not recording does nothing.
        if (!recording) return;
        // The beat is read before stop so the phase reflects where the performance ended.
        lastCapturePhase = audio.performanceBeat();
        audio.stop(false);
    }

    private void didFinish(CircleAudio.Take take) {
        if (pocket != null) {
            // Advances the start bar by the whole bars played, clamped to the last bar. With
            // startBar 2, 4 quarters per bar and phase 9.5, floor(2.375) = 2 gives startBar 4. A
            // negative phase (still in count-in) counts as 0.
            pocket.startBar = Math.min(pocket.session.arrangement.totalBars - 1,
                    pocket.startBar + (int) Math.floor(
                            Math.max(0, lastCapturePhase)
                                    / pocket.clock().quartersPerBar()));
            // For example, 16 total bars and startBar 4 leave 12 bars for the next take.
            bars = pocket.session.arrangement.totalBars - pocket.startBar;
        }
        recording = false;
        // An empty take creates no draft and no pending take. The UI is only refreshed.
        if (take.events.isEmpty()) { renderRecord(); renderConsoleLock(); return; }
        take.name = L10n.t("{0}乐句").replace("{0}", L10n.t(PhraseScore.instrument(instrument)));
        // Instruments 1, 2 and 6 map to guitar, ukulele and bass. Anything else is drums or
        // melody.
        take.sourceKind = instrument == 1 ? "guitar-performance"
                : instrument == 2 ? "ukulele-performance" : instrument == 6
                ? "bass-performance" : drums() ? "drum-performance" : "melody-performance";
        take.patternKind = drums() ? "drums" :
                instrument == 1 || instrument == 2 ? "chord" : "melody";
        // Events are sorted by beat before serialising, so the draft and saved pattern are in time
        // order.
        take.events.sort(Comparator.comparingDouble(CircleAudio.Event::beat));
        // The id is created once and reused for every later take in this activity. The draft and
        // the pocket save therefore share it.
        if (captureId == null) captureId = UUID.randomUUID().toString();
        // A failed draft write only shows a message, and the take still becomes pending.
        try {
            ScoreFiles.write(draft(), take.json().put("captureId", captureId)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception exception) {
            message("草稿保存失败：" + exception.getMessage());
        }
        pending = take;
        pendingSaveError = null;
        renderRecord(); renderConsoleLock();
        // While hidden, the take waits in pending with its draft. saveDialog refuses to open until
        // the activity is visible.
        if (!visible) return;
        // The save is automatic only in pocket mode with room on the track, no pending exit, a
        // capture that ended past the count-in and no audio interruption. Every other case asks
        // through the sheet.
        if (pocket != null && !pocket.trackFull()
                && requestedHome == null && lastCapturePhase >= 0 && !audio.interrupted)
            saveTake(take.name, false);
        else saveDialog();
    }

    private void saveDialog() {
        // Does nothing while hidden, while saving or with no take, and never stacks a second
        // sheet.
        if (!visible || pending == null || saving) return;
        if (sheet != null && sheet.isShowing()) return;
        String name = pending.name == null ? "" : pending.name;
        // For example this reads "♩ = 96 · 4" followed by the localized word for bars.
        String summary = "♩ = " + pending.bpm + " · " + pending.bars + " "
                + L10n.t("小节");
        // A previous save error takes precedence over the note that saving will extend a full
        // arrangement. That note is only shown below 512 bars.
        if (pendingSaveError != null) summary += "\n" + pendingSaveError;
        else if (pocket != null && pocket.trackFull()
                && pocket.session.arrangement.totalBars < 512)
            summary += "\n" + L10n.t("轨道已排满，保存时将延长编排");
        // The first callback toggles playback: if audio runs it stops and reports false, otherwise
        // it replays the take and reports true. Discard drops the take and its draft. Save always
        // passes keep = true.
        sheet = TakeSheet.show(this, name, summary,
                () -> { if (audio.running()) { audio.stop(false); return false; }
                    audio.replay(pending, false); return true; },
                audio::running, () -> audio.stop(false),
                () -> { pending = null; draft().delete();
                    if (requestedHome != null) finishLeaving();
                    else build(); },
                () -> saveTake(name, true),
                this::finishLeaving);
    }

    private void saveTake(String name, boolean keep) {
        // Pocket path. It is guarded by saving so that a double tap cannot start two writes.
        if (pocket != null && pending != null && !saving) {
            saving = true;
            pendingSaveError = null;
            audio.stop(false);
            renderRecord();
            renderConsoleLock();
            // The take is captured locally because pending is cleared on the main thread while
            // this thread still uses it.
            CircleAudio.Take take = pending;
            new Thread(() -> {
                String saved = null;
                String error = null;
                try {
                    take.name = name;
                    saved = pocket.savePattern(captureId, take, keep);
                    // The draft is deleted only when the session returns a saved id. A null result
                    // without an exception leaves error null and just reopens the sheet.
                    if (saved != null) draft().delete();
                } catch (Exception exception) {
                    // A failed save keeps the draft and reports the error in the sheet.
                    error = L10n.t("保存失败，草稿已保留：") + exception.getMessage();
                }
                String finalSaved = saved;
                String finalError = error;
                handler.post(() -> {
                    saving = false;
                    if (finalSaved != null) {
                        pending = null;
                        // A successful pocket save returns the saved id to the caller and closes
                        // the activity.
                        setResult(RESULT_OK, pocket.result(finalSaved));
                        finish();
                        return;
                    }
                    if (isDestroyed()) return;
                    // On failure the take stays pending, and the sheet reopens showing the error.
                    pendingSaveError = finalError;
                    renderRecord(); renderConsoleLock();
                    saveDialog();
                });
            }, "pocket-instrument-save").start();
            return;
        }
        // Library path, used when there is no pocket session.
        if (pending == null || saving) return;
        CircleAudio.Take take = pending;
        take.name = name; saving = true; audio.stop(false);
        new Thread(() -> {
            MusicStore store = MusicStore.get(this);
            // Random file names avoid collisions. The score sidecar is named after the audio, for
            // example "x.wav.phrase.json".
            File phrase = new File(store.directory, UUID.randomUUID() + ".wav");
            File score = new File(store.directory, phrase.getName() + ".phrase.json");
            try {
                audio.render(take, phrase);
                ScoreFiles.write(score, take.json().toString().getBytes(StandardCharsets.UTF_8));
                // The phrase is adopted only after both files are written, and the draft is
                // removed only after adoption succeeds.
                store.adoptPhrase(phrase, name, score.getName());
                draft().delete();
                handler.post(() -> {
                    saving = false; pending = null;
                    if (!isDestroyed()) {
                        if (requestedHome != null) finishLeaving();
                        else { build(); Toast.makeText(this,
                                L10n.t("已保存到我的音乐 · 乐句"), Toast.LENGTH_LONG).show(); }
                    }
                });
            } catch (Exception e) {
                // On failure, pending and the draft are both kept, so the take can be saved again.
                handler.post(() -> { saving = false;
                    if (!isDestroyed()) message("保存失败，草稿已保留：" + e.getMessage()); });
            }
        }, "Instrument save").start();
    }

    /**
     * Draws a drum-kit icon inside a width-by-height box. Face 6 is a ring with a centre dot,
     * faces 4 and 2 are a flat cymbal ellipse on a stand (2 adds a crossbar), face 0 is a filled
     * oval, and any other face is a drum shell with two legs. The paint is left in FILL style
     * afterwards.
     */
    private void drumGlyph(Canvas canvas, Paint paint, int face,
                            float width, float height, int color) {
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
        // The stroke is 7.5 percent of the width but at least one pixel, so a 40 pixel glyph gets
        // a 3 pixel line.
        paint.setStrokeWidth(Math.max(1f, width * 0.075f));
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        switch (face) {
            case 4, 2, 6 -> {
                if (face == 6) {
                    path.addOval(new RectF(width * 0.08f, height * 0.04f,
                            width * 0.92f, height * 0.91f), Path.Direction.CW);
                    // Face 6 draws its own ring and dot and returns before the shared stroke at
                    // the end.
                    canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
                    canvas.drawOval(new RectF(width * 0.44f, height * 0.42f,
                            width * 0.56f, height * 0.54f), paint);
                    return;
                }
                path.addOval(new RectF(width * 0.05f, height * 0.37f,
                        width * 0.95f, height * 0.53f), Path.Direction.CW);
                path.moveTo(width * 0.5f, height * 0.04f);
                path.lineTo(width * 0.5f, height * 0.92f);
                if (face == 2) { path.moveTo(width * 0.1f, height * 0.66f);
                    path.lineTo(width * 0.9f, height * 0.66f); }
            }
            // Face 0 is fully filled and also returns early.
            case 0 -> { paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(new RectF(width * 0.10f, 0, width * 0.90f, height),
                        paint);
                return; }
            default -> { path.addOval(new RectF(width * 0.05f, height * 0.08f,
                    width * 0.95f, height * 0.38f), Path.Direction.CW);
                path.moveTo(width * 0.08f, height * 0.24f);
                path.lineTo(width * 0.08f, height * 0.75f);
                path.quadTo(width * 0.5f, height * 1.02f, width * 0.92f, height * 0.75f);
                path.lineTo(width * 0.92f, height * 0.24f);
                for (float pedal : new float[]{0.24f, 0.76f}) {
                    path.moveTo(width * pedal, height * 0.46f);
                    path.lineTo(width * pedal, height * 0.80f);
                } }
        }
        // Strokes the path built for faces 2, 4 and the default shell, then restores FILL for the
        // caller.
        canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
    }

    private final class PlaySurface extends View {
        /**
         * Shared by most drawing methods, so each one resets the shader, shadow, path effect or
         * style it changes.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * The artwork is chosen once, from the instrument and room current at construction.
         * Bitmaps are loaded once, when the view is constructed, from instrument and room() at
         * that moment. bass and kit stay null unless their instrument is active, and each is drawn
         * only in its matching branch.
         */
        final Bitmap bass = instrument == 6
                ? IosArtwork.load(InstrumentActivity.this, "BassSunburst") : null;
        final Bitmap backdrop = IosArtwork.load(InstrumentActivity.this, room());
        final Bitmap kit = drums()
                ? IosArtwork.load(InstrumentActivity.this, "DrumKitCutout") : null;
        /**
         * Start time in uptime milliseconds for each string or melody position. Zero means it
         * never rang.
         * Last pluck time in uptime milliseconds for each of the 16 harp strings, indexed row * 8
         * + col. An entry of 0 gives an age equal to the whole uptime, so that string shows no
         * glow.
         * One start time per lane or voice, from SystemClock.uptimeMillis(); 0 means never struck,
         * which every animation treats as silent.
         * Per lane 0 to 15, the uptimeMillis of the last press that went through accompaniment or
         * a hold.
         */
        final long[] ringing = new long[16];
        /**
         * Last fractional strip coordinate per pointer, used to find which note indexes a moving
         * finger crossed.
         */
        final HashMap<Integer, Float> previous = new HashMap<>();
        /**
         * Last lane or note index played per pointer, to avoid retriggering; in bass mode its mere
         * presence means the pointer has already played.
         */
        final HashMap<Integer, Integer> last = new HashMap<>();
        /**
         * Pointers whose down landed on a control (octave button or chord pad); all their later
         * events are ignored until up.
         */
        final HashSet<Integer> consumedPointers = new HashSet<>();
        private final HashMap<Integer, PointF> melodyPositions = new HashMap<>();
        /**
         * Insertion order matters: updateAccidental lets the most recently pressed, still-held
         * modifier win.
         */
        private final LinkedHashMap<Integer, Integer> heldModifiers = new LinkedHashMap<>();
        private boolean wasAnimating;
        /**
         * Accidental chosen through accessibility entries 18 and 19; finger-held modifiers
         * override it.
         */
        private int accessibilityAccidental;
        private final CircleAudio.AccompanimentListener accompanimentAnimation =
                this::animateAccompaniment;
        private final PerformanceAccessibility accessibility;

        PlaySurface() {
            super(InstrumentActivity.this); setFocusable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            accessibility = new PerformanceAccessibility(this,
                    new PerformanceAccessibility.Controls() {
                        // Drums expose 7 controls, bass 8, the light layout 20, and other
                        // instruments their notes plus 6.
                        public int count() { return drums() ? 7
                                : instrument == 6 ? 8 : light() ? 20
                                : notes().length + 6; }
                        public Rect bounds(int index) { return controlBounds(index); }
                        public String label(int index) { return controlLabel(index); }
                        public boolean contains(int index, float x, float y) {
                            if (!controlBounds(index).contains((int) x, (int) y)) return false;
                            // For drums, a point must also fall inside the drum face shape, not
                            // just its bounding rectangle.
                            return !drums() || insideFace(
                                    drumProjection().frame(DRUM_FACES[index]), x, y);
                        }
                        public boolean selected(int index) {
                            // Because && binds tighter than ||, normal layouts mark the selected
                            // index. The light layout marks control 18 for a positive accidental
                            // and 19 for a negative one.
                            return !drums() && !light() && index == selected
                                    || light() && (index == 18 && accessibilityAccidental > 0
                                    || index == 19 && accessibilityAccidental < 0);
                        }
                        public void activate(int index) { activateControl(index); }
                    });
        }

        public AccessibilityNodeProvider getAccessibilityNodeProvider() {
            return accessibility;
        }

        public boolean dispatchHoverEvent(MotionEvent event) {
            // Hover goes to accessibility first, and the view only handles what it declines.
            return accessibility.hover(event) || super.dispatchHoverEvent(event);
        }

        public boolean onKeyDown(int key, KeyEvent event) {
            return accessibility.key(key, event) || super.onKeyDown(key, event);
        }

        private void animateAccompaniment(CircleAudio.AccompanimentStrike strike,
                                          long startedAt) {
            // Strikes are ignored unless accompaniment is on and they belong to this instrument.
            if (!accompany || strike.instrument() != instrument) return;
            // A string strike lights that string. Otherwise, in chord-melody mode, every position
            // whose note matches the pitch lights. Math.max keeps the most recent start.
            if (strike.string() >= 0) {
                ringing[strike.string()] = Math.max(
                        ringing[strike.string()], startedAt);
            } else if (chordMelody()) for (int position = 0;
                    position < ringing.length; position++) {
                if (melodyNote(position) == strike.pitch())
                    ringing[position] = Math.max(ringing[position], startedAt);
            }
        }

        void animateStrikes() {
            // Pending accompaniment strikes are drained first, so ringing is current before
            // testing.
            audio.drainAccompanimentStrikes(accompanimentAnimation);
            long now = SystemClock.uptimeMillis(); boolean animating = false;
            // Skipping zero ignores slots that never rang. A strike counts as animating for 800
            // ms.
            for (long started : ringing) if (started > 0 && started > now - 800) {
                animating = true; break;
            }
            // wasAnimating forces one more frame after the last strike expires, so the faded state
            // is drawn.
            if (animating || wasAnimating) invalidate();
            wasAnimating = animating;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); drawRoom(canvas);
            Rect focus = accessibility.focusBounds();
            // The focus ring is drawn after the room, so it stays on top.
            if (!focus.isEmpty()) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(2));
                p.setColor(PracticeToolUi.tint());
                canvas.drawRoundRect(new RectF(focus), dp(10), dp(10), p);
                p.setStyle(Paint.Style.FILL);
            }
        }
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        /*
         * Draws the play area of an instrument page as a custom View and picks one of five layouts from
         * the activity's state: a themed surface, a drum kit, chord pads with fingering diagrams, a bass
         * with note pads, or a two-row harp with octave and accidental buttons. The activity holds the
         * selection state and the nested PlaySurface reads it each time drawRoom runs. Rectangles come
         * from layout helpers such as chordPad, bassPad and melodyModifier. Harp strings are placed from
         * constant tables in a 1024 by 1536 reference frame that is scaled to the current width and harp
         * height.
         */
        private void drawRoom(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float top = playTop();
            float chamberBottom = playBottom();
            // A custom theme replaces every layout and returns before any save or clip is made.
            if (StyleThemes.custom()) {
                drawTheme(canvas, width, height);
                return;
            }
            if (drums()) {
                IosArtwork.draw(canvas, backdrop, new RectF(0, 0, width, height), true, paint);
                canvas.drawColor(0x29000000);
                DrumProjection projection = drumProjection();
                canvas.save();
                canvas.clipRect(0, topInset(), width, chamberBottom);
                // The kit keeps its 1024:1536 proportion at projection.scale. The clip keeps it
                // between topInset() and chamberBottom, and drumOverlay shares that clip before
                // restore.
                canvas.drawBitmap(kit, null, new RectF(projection.x, projection.y,
                        projection.x + projection.scale * 1024,
                        projection.y + projection.scale * 1536), paint);
                drumOverlay(canvas, projection);
                canvas.restore();
                return;
            }
            // The backdrop is drawn here only in the non-light case, clipped to the chamber. The
            // harp branch draws its own backdrop in either case.
            if (!light()) {
                canvas.save();
                canvas.clipRect(0, 0, width, chamberBottom);
                IosArtwork.draw(canvas, backdrop, new RectF(0, 0, width, chamberBottom), true, paint);
            }
            if (instrument == 1 || instrument == 2) {
                float padTop = gridHeight();
                for (int index = 0; index < 6; index++) {
                    RectF pad = chordPad(index);
                    float x = pad.left;
                    float y = pad.top;
                    float w = pad.width();
                    float h = pad.height();
                    paint.setShader(new LinearGradient(x, y, x + w, y + h,
                            index == selected ? new int[]{0xffffb338, 0xff873b0e} : new int[]{0xff3b2e24, 0xff181410},
                            null, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(x, y, x + w, y + h, dp(20), dp(20), paint);
                    paint.setShader(null);
                    paint.setColor(index == selected ? 0xffffd16e : 0x38ffe6bd);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(index == selected ? 1.7f : 0.8f));
                    canvas.drawRoundRect(x, y, x + w, y + h, dp(20), dp(20), paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xffffe6bd);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(w * 0.30f);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(CHORDS[index], x + w / 2f, y + h * 0.34f, paint);
                    paint.setTypeface(Typeface.DEFAULT);
                    // The same chord index selects the row, so the guitar gets six strings and the
                    // ukulele gets four.
                    int[] shape = (instrument == 1 ? GUITAR : UKE)[index];
                    float left = x + w * 0.245f;
                    float gridTop = y + h * 0.50f;
                    float gridW = w * 0.51f;
                    float gridH = h * 0.39f;
                    for (int string = 0; string < shape.length; string++) {
                        // Strings are spaced evenly across gridW: six strings sit gridW / 5 apart
                        // and four sit gridW / 3 apart.
                        float sx = left + gridW * string / (shape.length - 1);
                        paint.setColor(0xffffbe69);
                        paint.setStrokeWidth(dp(0.6f));
                        canvas.drawLine(sx, gridTop + gridH / 5f, sx, gridTop + gridH, paint);
                        // Fret lines sit at k / 5 of gridH, so a dot at (fret + 0.5) / 5 lands
                        // between lines. Fret 1 goes at 0.30 of gridH and fret 3 at 0.70, and the
                        // top fifth stays free for open and muted markers.
                        if (shape[string] > 0) canvas.drawCircle(sx, gridTop + gridH * (shape[string] + 0.50f) / 5f,
                                dp(2), paint);
                        else {
                            paint.setTextSize(dp(7));
                            // Negative entries get a cross and zero gets a circle, both in the
                            // open top band at 0.12 of gridH.
                            canvas.drawText(shape[string] < 0 ? "×" : "○", sx, gridTop + gridH * 0.12f, paint);
                        }
                    }
                    for (int fret = 1; fret <= 5; fret++) {
                        float fy = gridTop + gridH * fret / 5f;
                        canvas.drawLine(left, fy, left + gridW, fy, paint);
                    }
                    // Only the guitar's sixth pad gets a thick line across all strings at 0.30 of
                    // gridH, the same height as its fret-1 dots.
                    if (index == 5 && instrument == 1) {
                        paint.setStrokeWidth(dp(3));
                        float fy = gridTop + gridH * 0.30f;
                        canvas.drawLine(left, fy, left + gridW, fy, paint);
                    }
                }
                paint.setColor(0xbfffffff);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(11));
                // The caption switches with accompany and is centred at 0.225 of the width, just
                // below the pad grid.
                canvas.drawText(L10n.t(accompany ? "智能伴奏已开启，仍可碰弦弹奏" : "选和弦后拨弦，横扫逐弦发声"), width * 0.225f, top + padTop + dp(24), paint);
                guitarStrings(canvas, chamberBottom);
            } else if (instrument == 6) {
                paint.setColor(0x3d000000);
                canvas.drawRect(0, 0, width, height, paint);
                // The art rectangle is 2.5w by 3.75w, a 2:3 ratio that matches the 1024:1536
                // frame, and it overflows the view. At width 400 it spans 1000 by 1500 pixels
                // starting at (-220, -512).
                RectF bassArt = new RectF(-width * 0.55f, -width * 1.28f, width * 1.95f, width * 2.47f);
                paint.setColor(0xffffffff);
                canvas.drawBitmap(bass, null, bassArt, paint);
                // Every pad is drawn as a square sized from pad 0's width, even though each pad's
                // origin comes from its own bassPad rectangle.
                float pad = bassPad(0).width();
                for (int index = 0; index < 7; index++) {
                    RectF area = bassPad(index);
                    float x = area.left;
                    float y = area.top;
                    boolean active = selected == index;
                    paint.setShadowLayer(dp(9), 0, dp(4), active ? 0x40ffab1f : 0x80000000);
                    paint.setShader(new LinearGradient(x, y, x + pad, y + pad,
                            active ? new int[]{0xffffc940, 0xfff57512} : new int[]{0xff3d352e, 0xff1f1c1a},
                            null, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(x, y, x + pad, y + pad, dp(13), dp(13), paint);
                    paint.clearShadowLayer();
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(active ? 1.8f : 1.2f));
                    paint.setColor(active ? 0xffffd95c : 0x21ffffff);
                    canvas.drawRoundRect(x, y, x + pad, y + pad, dp(13), dp(13), paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(active ? 0xff2b1c09 : 0xfff0e6d1);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    // Text scales with the pad but never drops below dp(23).
                    paint.setTextSize(Math.max(dp(23), pad * 0.45f));
                    canvas.drawText(BASS_NAMES[index], x + pad / 2f, y + pad * 0.64f, paint);
                }
                paint.setTypeface(Typeface.DEFAULT);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(dp(11));
                paint.setColor(0xbff0e6d1);
                // The caption is left-aligned under pad 3, 18 dp below its bottom edge.
                RectF firstPad = bassPad(3);
                canvas.drawText(L10n.t(accompany ? "智能贝斯已开启，仍可拨弦" : "选音符后拨弦弹奏"), firstPad.left, firstPad.bottom + dp(18), paint);
                bassStrings(canvas, bassArt);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(23));
                paint.setTypeface(Typeface.create("serif", Typeface.ITALIC));
                paint.setColor(0xcca36e3b);
                // The four words are stacked my apart and centred on the midpoint between the
                // pads' top and chamberBottom. The first baseline sits 1.5 steps above that
                // midpoint, and subtracting (ascent + descent) / 2 moves each baseline down so the
                // glyphs centre on those lines. For example, with my at 26 px and a midpoint of
                // 600, the uncorrected baselines are 561, 587, 613 and 639.
                float my = dp(26), sy = (bassPad(0).top + chamberBottom) / 2f - my * 1.5f
                        - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f;
                String[] words = {"Feel", "the", "Bass", "♪"};
                for (String word : words) {
                    canvas.drawText(word, width * 0.91f, sy, paint);
                    sy += my;
                }
                paint.setTypeface(Typeface.DEFAULT);
            } else {
                float roof = melodyHeight();
                float inset = topInset();
                // Mirror the backdrop above and below the harp so it fills the whole view
                canvas.save();
                // Above the inset, the y flip puts the image's top edge at y = inset and draws it
                // upward, so only a mirrored strip shows.
                canvas.clipRect(0, 0, width, inset);
                canvas.scale(1f, -1f);
                canvas.drawBitmap(backdrop, null, new RectF(0, -inset, width, roof - inset), paint);
                canvas.restore();
                canvas.save();
                canvas.clipRect(0, inset, width, height);
                // This translation stays in force to the end of the branch, so every harp
                // coordinate below is measured from the inset.
                canvas.translate(0, inset);
                canvas.drawBitmap(backdrop, null, new RectF(0, 0, width, roof), paint);
                canvas.save();
                // Below the harp, a second flip about roof mirrors the image's bottom edge down to
                // height - inset.
                canvas.clipRect(0, roof, width, height - inset);
                canvas.scale(1f, -1f, 0, roof);
                canvas.drawBitmap(backdrop, null, new RectF(0, 0, width, roof), paint);
                canvas.restore();
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 8; col++) {
                        int index = row * 8 + col;
                        // Reference units are scaled to the view. Column 0 at a width of 1080 sits
                        // at 242 / 1024 * 1080 ≈ 255 px.
                        float x = HARP_X[col] / 1024f * width;
                        float stringTop = HARP_TOP[row][col] / 1536f * roof;
                        float bottom = HARP_END[row][col] / 1536f * roof;
                        // Age is in seconds. The glow fades linearly to zero over 0.8 s, and the
                        // wobble is a sine scaled by that fade. At 0.4 s, alpha is 0.5 and the
                        // peak bend is 0.004 * width, or 4 px at width 1000.
                        float life = (SystemClock.uptimeMillis() - ringing[index]) / 1000f;
                        float alpha = Math.max(0, 1 - life / 0.80f);
                        float bend = (float) Math.sin(life * 100f) * alpha * width * 0.008f;
                        Path string = new Path();
                        string.moveTo(x, stringTop);
                        // The quadratic control point is pushed sideways by bend at mid-height, so
                        // only the middle of the string bows while the ends stay fixed.
                        string.quadTo(x + bend, (stringTop + bottom) / 2f, x, bottom);
                        paint.setStyle(Paint.Style.STROKE);
                        // The glow pass draws only while a pluck is fading. The two passes after
                        // it always draw the string itself, a wider dark stroke under a thin light
                        // one.
                        if (alpha > 0) {
                            paint.setShadowLayer(dp(5), 0, 0, Color.argb((int) (alpha * 255), 0xff, 0xa5, 0));
                            paint.setStrokeWidth(dp(3));
                            paint.setColor(Color.argb((int) (alpha * 255), 0xff, 0xeb, 0x3b));
                            canvas.drawPath(string, paint);
                            paint.clearShadowLayer();
                        }
                        paint.setStrokeWidth(dp(1.4f));
                        paint.setColor(0xff995c1f);
                        canvas.drawPath(string, paint);
                        paint.setStrokeWidth(dp(0.55f));
                        paint.setColor(0xffffdb87);
                        canvas.drawPath(string, paint);
                        paint.setStyle(Paint.Style.FILL);
                        // Note discs follow their own linear spacing of 0.055 of the width per
                        // column, so column 7 lands at 0.619w, with row 0 at 0.363 of roof and row
                        // 1 at 0.661.
                        float cx = width * (0.234f + col * 0.055f);
                        float cy = roof * (row == 0 ? 0.363f : 0.661f);
                        float radius = width * 0.047f / 2f;
                        paint.setShadowLayer(dp(2), 0, dp(2), 0x73402b1c);
                        paint.setShader(new LinearGradient(cx, cy - radius, cx, cy + radius,
                                0xffffefc4, 0xffd4a670, Shader.TileMode.CLAMP));
                        canvas.drawCircle(cx, cy, radius, paint);
                        paint.clearShadowLayer();
                        paint.setShader(null);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(dp(0.8f));
                        paint.setColor(0xffffeec7);
                        canvas.drawCircle(cx, cy, radius, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                        paint.setTextSize(width * 0.022f);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setColor(0xff402b1c);
                        canvas.drawText(melodyName(index), cx, cy + width * 0.008f, paint);
                        paint.setTypeface(Typeface.DEFAULT);
                    }
                }
                for (int row = 0; row < 2; row++) {
                    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    paint.setTextSize(width * 0.029f);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setColor(0xff402b1c);
                    // Each row is labelled with octave + row, so the lower row always reads one
                    // octave higher.
                    canvas.drawText("Oct " + (octave + row), width * 0.241f,
                            roof * (row == 0 ? 0.140f : 0.440f) + width * 0.010f, paint);
                }
                paint.setTypeface(Typeface.DEFAULT);
                float micX = width * 0.811f;
                paint.setColor(0x12ffffff);
                // A translucent panel centred at micX and 0.402 of roof, 0.176w wide and 0.566 of
                // roof tall, crossed by a 1 dp line at 0.403 of roof.
                float mw = width * 0.176f, mh = roof * 0.566f, mcy = roof * 0.402f;
                canvas.drawRoundRect(micX - mw / 2f, mcy - mh / 2f, micX + mw / 2f, mcy + mh / 2f,
                        width * 0.045f, width * 0.045f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(0x0f402b1c);
                canvas.drawRoundRect(micX - mw / 2f, mcy - mh / 2f, micX + mw / 2f, mcy + mh / 2f,
                        width * 0.045f, width * 0.045f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x29402b1c);
                canvas.drawRect(micX - width * 0.050f, roof * 0.403f, micX + width * 0.050f,
                        roof * 0.403f + dp(1), paint);
                for (int index = 0; index < 4; index++) {
                    RectF control = melodyModifier(index, false);
                    // The canvas is still translated down by the inset, so this offset cancels it
                    // and the button lands at its rectangle's own coordinates.
                    control.offset(0, -topInset());
                    float cx = control.centerX();
                    float cy = control.centerY();
                    float h = control.height();
                    // Only the sharp and flat buttons can look pressed. The octave buttons always
                    // use the plain gradient.
                    boolean active = (index == 2 && accidental > 0) || (index == 3 && accidental < 0);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setShadowLayer(dp(7), 0, dp(5), 0x29704a2e);
                    paint.setShader(new LinearGradient(control.left, control.top, control.right, control.bottom,
                            active ? new int[]{0xfff2dcc0, 0xffddc29f} : new int[]{0xfffff3e3, 0xffeddbc7},
                            null, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(control, width * 0.038f, width * 0.038f, paint);
                    paint.clearShadowLayer();
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(0.8f));
                    paint.setColor(0xb8ffffff);
                    canvas.drawRoundRect(control, width * 0.038f, width * 0.038f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xff402b1c);
                    paint.setTextAlign(Paint.Align.CENTER);
                    float iconY = cy - h * 0.12f;
                    if (index < 2) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(width * 0.012f);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        float arrow = width * 0.032f;
                        // The arrowhead is always drawn at iconY - dir * 0.95 with barbs opening
                        // toward +dir. A positive dir (index 0) gives an upward arrow, and a
                        // negative one gives a downward arrow.
                        float dir = index == 0 ? arrow : -arrow;
                        canvas.drawLine(cx, iconY - dir * 0.95f, cx, iconY + dir * 0.95f, paint);
                        canvas.drawLine(cx, iconY - dir * 0.95f, cx - arrow * 0.7f,
                                iconY - dir * 0.95f + dir * 0.7f, paint);
                        canvas.drawLine(cx, iconY - dir * 0.95f, cx + arrow * 0.7f,
                                iconY - dir * 0.95f + dir * 0.7f, paint);
                        paint.setStyle(Paint.Style.FILL);
                    } else {
                        paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
                        paint.setTextSize(width * 0.076f);
                        // Index 2 shows a sharp sign and index 3 a flat, nudged down by 0.026 of
                        // the width to sit beside the caption.
                        canvas.drawText(index == 2 ? "♯" : "♭", cx, iconY + width * 0.026f, paint);
                        paint.setTypeface(Typeface.DEFAULT);
                    }
                    paint.setTextSize(width * 0.024f);
                    canvas.drawText(L10n.t(MELODY_CONTROLS[index]), cx, cy + h * 0.36f, paint);
                }
            }
            canvas.restore();
        }

        /*
         * Lays out, draws and animates the play surface of an instrument screen, switching among drum
         * faces, chord pads with strings (instrument 1 or 2), bass pads (instrument 6) and two rows of
         * melody lanes. Every rectangle is recomputed on each call from the view size, the top inset and
         * the console's position, so drawing and hit bounds stay in step. sound() stamps a time into
         * ringing and invalidates; the draw methods then turn the elapsed time into glow, vibration or
         * highlight. The outer fields instrument, octave, accidental and selected are read throughout and
         * pick the layout, the notes and the active pads.
         */
        /**
         * The glow fades linearly over 0.7 s; at age 0.35 s energy is 0.5, so the glow alpha is
         * round(127.5) = 128 and the bend peaks at half of 4.4dp.
         */
        void guitarStrings(Canvas c, float sourceHeight) {
            long now = SystemClock.uptimeMillis();
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.BUTT);
            for (int i=0;i<notes().length;i++) {
                float age = (now - ringing[i]) / 1000f;
                float energy = ringing[i] > 0 && age >= 0 ? Math.max(0, 1 - age / 0.7f) : 0;
                float x1=stringX(i,0), x2=stringX(i,sourceHeight);
                float bend=(float)Math.sin(age*95f)*energy*dp(4.4f);
                Path path=new Path(); path.moveTo(x1,0); path.quadTo((x1+x2)/2f+bend, sourceHeight/2f, x2, sourceHeight);
                // The shadow is cleared right away so the plain string stroke drawn next carries
                // no glow.
                if (energy > 0) { int glow=Color.argb(Math.round(255f*energy),255,168,46); p.setColor(glow); p.setStrokeWidth(dp(3)); p.setShadowLayer(dp(6),0,0,glow); c.drawPath(path,p); p.clearShadowLayer(); }
                p.setColor(Color.WHITE); p.setShader(new LinearGradient(0,0,getWidth(),getHeight(),
                    new int[]{0xffffe6bd, i<3?0xff996331:0xff808080, 0xffffe6bd},null,Shader.TileMode.CLAMP));
                // Strings get thinner as i grows: i=0 gives 0.45+6·0.21 = 1.71dp, i=5 gives
                // 0.66dp.
                p.setStrokeWidth(dp(.45f+(6-i)*.21f)); c.drawPath(path,p); p.setShader(null);
            }
            // Restores FILL because pixelPad and the text calls share p.
            p.setStyle(Paint.Style.FILL);
        }
        void bassStrings(Canvas c, RectF source) {
            float scale=source.width()/1024f; long now=SystemClock.uptimeMillis();
            // All four strings move together from ringing[0] as a damped sine that is cut off
            // after 0.65 s; the result is signed, so the bow swings both ways.
            float age=(now-ringing[0])/1000f; float energy=ringing[0]>0&&age>=0&&age<0.65f?(float)(Math.exp(-age*7)*Math.sin(age*110)*1.7):0;
            int[][] top={{487,243},{496,189},{508,128},{518,64}};
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.BUTT);
            for(int i=0;i<4;i++){
                float x1=source.left+(486+i*17)*scale,y1=source.top+source.height()*0.19661458f;
                float x2=source.left+(458+i*36)*scale,y2=source.top+source.height()*0.88151044f;
                // Each string starts at an anchor in 1024-wide source units (y over 1536), runs
                // straight to (x1, y1), then curves to (x2, y2) through a midpoint shifted by
                // width·energy/250.
                Path path=new Path(); path.moveTo(source.left+top[i][0]*scale,source.top+top[i][1]/1536f*source.height());
                path.lineTo(x1,y1); path.quadTo((x1+x2)/2+source.width()*energy/250,(y1+y2)/2,x2,y2);
                // Four passes over the same path: a dark outline, a grey body, a dashed lighter
                // layer, and a thin highlight shifted left inside save/restore.
                p.setColor(0xcc000000); p.setStrokeWidth(Math.max(dp(1),(4.8f-i*.65f)*scale)); c.drawPath(path,p);
                float w=Math.max(dp(1.2f),(4.3f-i*.6f)*scale); p.setColor(0xff666666); p.setStrokeWidth(w); c.drawPath(path,p);
                p.setColor(0xffa3a3a3); p.setPathEffect(new DashPathEffect(new float[]{Math.max(dp(.5f),.8f*scale),Math.max(dp(.6f),1.1f*scale)},0)); c.drawPath(path,p);
                p.setPathEffect(null); c.save(); c.translate(-w*.23f,0); p.setColor(0x6bffffff); p.setStrokeWidth(Math.max(dp(.4f),w*.16f)); c.drawPath(path,p); c.restore();
            }
            p.setStyle(Paint.Style.FILL);
        }

        private DrumProjection drumProjection() {
            float top = roomStageTop(), height = playBottom() - top;
            // Fits the 1024-wide art to the width or to the stage height less 64dp, whichever is
            // smaller, and never below 0.01; the left offset then centres it.
            float scale = Math.max(.01f, Math.min(getWidth() / 1024f, Math.max(1, height - dp(64)) / 1028f));
            float left = (getWidth() - 1024f * scale) / 2f;
            float drawTop = top + dp(60) - 110f * scale;
            return new DrumProjection(left, drawTop, scale);
        }

        private float roomStageTop() {
            // 横屏直接从顶部安全区开始；竖屏按宽度留出固定标题高度。
            return getWidth() >= getHeight() ? topInset()
                    : Math.max(topInset(), dp(getWidth() >= dp(390) ? 62 : 50));
        }

        private boolean insideFace(RectF r, float x, float y) {
            float nx = (x - r.centerX()) / (r.width() / 2f), ny = (y - r.centerY()) / (r.height() / 2f);
            // Normalises the point to the face's ellipse, so a point exactly on the rim counts as
            // inside.
            return nx * nx + ny * ny <= 1f;
        }

        void drumOverlay(Canvas c, DrumProjection m) {
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (DrumFace face : DRUM_FACES) {
                RectF card = m.frame(face); float labelY = m.y + face.labelY * m.scale;
                // Hit flash alpha falls from 1 to 0 over 0.55 s after the voice was struck.
                float a=Math.max(0,1-(SystemClock.uptimeMillis()-ringing[face.voice])/1000f/.55f);
                if(a>0){fill.setStyle(Paint.Style.FILL); fill.setColor(Color.argb((int)(.15f*a*255),255,255,255)); c.drawOval(card,fill); fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(dp(2)); fill.setColor(Color.argb((int)(a*.65f*255),255,214,122)); c.drawOval(card,fill);}
                float w=getWidth()*(face.voice==0?.045f:.033f), h=getWidth()*.033f;
                float labelSize=Math.max(dp(9.5f),getWidth()*.023f), gap=dp(2), stackH=h+gap+labelSize;
                // Glyph and label are stacked as one block centred on labelY; voice 0 gets a wider
                // glyph (4.5% of the width against 3.3%).
                float top=labelY-stackH/2; c.save(); c.translate(card.centerX()-w/2,top); drumGlyph(c,fill,face.voice,w,h,0xeb332b21); c.restore();
                fill.setStyle(Paint.Style.FILL); fill.setColor(0xeb332b21); fill.setTextAlign(Paint.Align.CENTER); fill.setTextSize(labelSize);
                fill.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
                c.drawText(face.name, card.centerX(), top+h+gap+labelSize*.85f, fill);
            }
        }
        /**
         * Returns 0 while the view has no root insets.
         */
        float topInset() { WindowInsets in=getRootWindowInsets(); return in==null?0:in.getSystemWindowInsetTop(); }
        private float playTop(){return topInset()+dp(instrument==6?86:76);}
        private float playBottom() {
            // 控制台已布局时以其顶部为界，否则按控制台高度从视图底部估算。
            return (consoleArea != null && consoleArea.getTop() != 0 ? consoleArea.getTop() : getHeight())
                - dp(consoleArea != null && consoleArea.getTop() != 0 ? 4 : consoleH() + 28);
        }
        /**
         * At least 116dp, otherwise the smaller of 58% of playBottom() and the space between
         * playTop() and playBottom() less 54dp.
         */
        float gridHeight() { return Math.max(dp(116), Math.min(playBottom()*.58f,playBottom()-playTop()-dp(54))); }
        /**
         * Two columns by three rows: i%2 picks the column and i/2 the row, so i=3 sits in the
         * right column, second row.
         */
        private RectF chordPad(int i){float w=(getWidth()*.405f-dp(8))/2,h=(gridHeight()-dp(14))/3,x=getWidth()*.0225f+(i%2)*(w+dp(8)),y=playTop()+(i/2)*(h+dp(7));return new RectF(x,y,x+w,y+h);}
        /**
         * Indices 0–3 fill the left column and 4–6 the right one, which is shifted by one side
         * plus 12dp; the square side is never under 44dp.
         */
        private RectF bassPad(int i){float y0=roomStageTop()+dp(86),s=Math.max(dp(44),Math.min((getWidth()*.35f-dp(12))/2f,(playBottom()-y0-dp(65))/4f-dp(10))),x=getWidth()*.052f+dp(10)+(i>=4?dp(12)+s:0),y=y0+(i>=4?i-4:i)*(s+dp(10));return new RectF(x,y,x+s,y+s);} 
        /**
         * The harp art is scaled taller than the visible band; lane and control positions are
         * fractions of this height.
         */
        float melodyHeight(){return Math.max(dp(120),(playBottom()-topInset())/.76f);}
        private RectF melodyModifier(int i,boolean interactive){float w=getWidth(),h=melodyHeight(),cx=.811f*w,cy=topInset()+MELODY_CONTROL_Y[i]*h,targetW=.139f*w,targetH=.114f*h,modW=interactive?Math.max(dp(44),targetW):targetW,modH=interactive?Math.max(dp(44),targetH):targetH;return new RectF(cx-modW/2,cy-modH/2,cx+modW/2,cy+modH/2);} // 触摸用时按键至少 44dp。
        /**
         * Interior lanes span ±2.7% of the width around 0.236+c·0.054; lane 0 reaches out to 0.206
         * and lane 7 to 0.641. For c=3 that gives 0.371–0.425 of the width.
         */
        private RectF melodyLane(int i){int row=i/8,c=i%8;float w=getWidth(),h=melodyHeight(),relative=.236f+c*.054f,center=relative*w,gap=w*.027f,left=c==0?.206f*w:center-gap,right=c==7?.641f*w:center+gap;return new RectF(left,topInset()+HARP_TOP[row][c]*h/1536f,right,topInset()+HARP_END[row][c]*h/1536f);}
        /**
         * Sharp raises each degree a semitone except E and B; flat lowers each except C and F.
         * Octave 4, lane 10, no accidental gives (4+1+1)·12+4 = 76 before ChipInstruments.clamp.
         */
        int melodyNote(int lane){int[] normal={0,2,4,5,7,9,11,12},sharp={1,3,4,6,8,10,11,13},flat={0,1,3,5,6,8,10,12},base=accidental>0?sharp:accidental<0?flat:normal;return ChipInstruments.clamp(instrument,(octave+1+lane/8)*12+base[lane%8]);} 
        /**
         * The eighth lane of a row is the next C, so it takes one more octave: at octave 4 lane 15
         * reads C6. The name ignores accidental.
         */
        String melodyName(int lane){String[] l={"C","D","E","F","G","A","B","C"};return l[lane%8]+(octave+lane/8+(lane%8==7?1:0));} 
        void drawTheme(Canvas c, float w, float h) {
            ThemeStyleUi.pixels(c,p,w,h); p.setTypeface(StyleThemes.font(InstrumentActivity.this)); p.setTextAlign(Paint.Align.CENTER); float top=playTop(), bottom=playBottom();
            p.setColor(ThemeStyleUi.secondary()); p.setTextSize(dp(13)); c.drawText(L10n.t(PhraseScore.instrument(instrument)),w/2,top-dp(30),p);
            // Pads count as active for 180 ms after they were struck; chord and bass pads are
            // active by selected instead, and the sharp and flat controls by the sign of
            // accidental.
            if(drums()){DrumProjection m=drumProjection();for(DrumFace face:DRUM_FACES){RectF r=m.frame(face);pixelPad(c,r.left,r.top,r.width(),r.height(),face.name,SystemClock.uptimeMillis()-ringing[face.voice]<180);}}
            else if(instrument==1||instrument==2){for(int i=0;i<6;i++){RectF r=chordPad(i);pixelPad(c,r.left,r.top,r.width(),r.height(),CHORDS[i],selected==i);}p.setColor(ThemeStyleUi.primary());p.setStrokeWidth(dp(2));for(int i=0;i<notes().length;i++)c.drawLine(stringX(i,top),top,stringX(i,bottom),bottom,p);}
            else if(instrument==6){for(int i=0;i<7;i++){RectF r=bassPad(i);pixelPad(c,r.left,r.top,r.width(),r.height(),BASS_NAMES[i],selected==i);}for(int i=0;i<4;i++){p.setColor(ThemeStyleUi.primary());p.setStrokeWidth(dp(2));float x=w*(.60f+i*.09f);c.drawLine(x,top,x,bottom,p);}}
            else{for(int i=0;i<16;i++){RectF r=melodyLane(i);pixelPad(c,r.left,r.top,r.width(),r.height(),melodyName(i),SystemClock.uptimeMillis()-ringing[i]<180);}for(int i=0;i<4;i++){RectF r=melodyModifier(i,false);pixelPad(c,r.left,r.top,r.width(),r.height(),L10n.t(MELODY_CONTROLS[i]),i==2&&accidental>0||i==3&&accidental<0);} }
        }
        /**
         * Draws a 3dp offset shadow, then the face, a 1dp outline and centred text no larger than
         * 40% of the width; p is left in FILL.
         */
        void pixelPad(Canvas c,float left,float top,float width,float height,String text,boolean active){p.setStyle(Paint.Style.FILL);p.setColor(0xff060916);c.drawRect(left+dp(3),top+dp(3),left+width+dp(3),top+height+dp(3),p);p.setColor(active?ThemeStyleUi.primary():ThemeStyleUi.panel());c.drawRect(left,top,left+width,top+height,p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1));p.setColor(ThemeStyleUi.secondary());c.drawRect(left,top,left+width,top+height,p);p.setStyle(Paint.Style.FILL);p.setColor(active?ThemeStyleUi.background():ThemeStyleUi.text());p.setTextSize(Math.min(dp(12),width*.40f));c.drawText(text,left+width/2,top+height/2+dp(4),p);} 
        float stringX(int i, float y) {
            float[] top=instrument==2?new float[]{572,631,696,757}:new float[]{514,568,624,681,741,798};
            float[] bottom=instrument==2?new float[]{569,630,696,760}:new float[]{503,562,622,682,743,803};
            // Cover-fits the 941×1672 string art with the larger scale and centres it, then
            // interpolates each string's x between its top and bottom positions by the
            // source-space y.
            float scale=Math.max(getWidth()/941f,playBottom()/1672f);
            float py=(y-(playBottom()-1672f*scale)/2)/scale;
            return (getWidth()-941f*scale)/2+(top[i]+(bottom[i]-top[i])*py/(instrument==2?540:670))*scale;
        }
        /**
         * Finds the pair of strings around x and returns a fractional index; halfway between
         * strings 1 and 2 gives 1.5. s stops at len-2, so points past the last string extrapolate,
         * and the divisor is kept at least 1.
         */
        float coordinate(float x,float y) { int len=notes().length;int s=0;while(s<len-2&&x>stringX(s+1,y))s++;return s+(x-stringX(s,y))/Math.max(1,stringX(s+1,y)-stringX(s,y)); }
        /**
         * The lane is clamped into 0–15 to fit ringing; invalidate() starts the redraw that
         * animates from the new stamp. Haptics are on unless the "haptics" preference is false.
         */
        void sound(int lane,int voice) { ringing[Math.max(0,Math.min(15,lane))]=SystemClock.uptimeMillis(); pluck(voice); if(AppSettings.prefs(InstrumentActivity.this).getBoolean("haptics",true))performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); invalidate(); }
        private Rect controlBounds(int i){
            RectF r;
            if(drums()) r=drumProjection().frame(DRUM_FACES[i]);
            else if(light()){
                // Indices 0–15 are lanes and 16–19 the four controls, at the enlarged 44dp touch
                // size.
                if(i<16) r=melodyLane(i);
                else r=melodyModifier(i-16,true);
            }
            else if(instrument==6){ if(i<7) r=bassPad(i); else r=new RectF(getWidth()*.55f,playTop(),getWidth(),playBottom()); }
            else if(i<6) r=chordPad(i); else {float x=stringX(i-6,(playTop()+playBottom())/2f),hit=Math.max(dp(7),getWidth()*.026f);r=new RectF(x-hit,playTop(),x+hit,playBottom());}
            // Clips to the band under the header and above playBottom(); with no overlap the Rect
            // stays empty.
            Rect a=new Rect(); if(r.intersect(0,topInset()+dp(49),getWidth(),playBottom())) r.roundOut(a); return a;
        }
        private String controlLabel(int i){
            if(drums()) return DRUM_FACES[i].name;
            if(light()){
                if(i<16) return TunerCore.name(melodyNote(i));
                return L10n.t(MELODY_CONTROLS[i-16]);
            }
            if(instrument==6) return i<7?BASS_NAMES[i]:L10n.t("选音符后拨弦弹奏")+" · "+BASS_NAMES[selected];
            // Strings are numbered in reverse, so with six notes index 6 is labelled 6 and index
            // 11 is labelled 1.
            return i<6?CHORDS[i]:L10n.t("{0} 弦").replace("{0}",String.valueOf(notes().length-(i-6)));
        }

        /**
         * Entry numbering depends on mode: light mode uses 0 to 15 lanes, 16 and 17 octave, 18 and
         * 19 accidental; bass uses 0 to 6 pads and 7 to play; chord mode uses 0 to 5 pads and 6
         * upward for notes()[entry - 6].
         */
        private void activateControl(int entry) {
            if (drums()) sound(DRUM_FACES[entry].voice, DRUM_FACES[entry].voice);
            else if (light()) {
                if (entry < 16) {
                    if (accompany && chordMelody() && audio.ready()
                            && !saving && pending == null)
                        melodyChordPress(entry, melodyNote(entry), accidental);
                    else sound(entry, melodyNote(entry));
                } else if (entry < 18) {
                    // Entry 16 gives direction 0, which raises the octave; 17 lowers it.
                    changeOctave(entry - 16);
                } else {
                    int value = entry == 18 ? 1 : -1;
                    // Choosing the same accidental again clears it to 0, while choosing the other
                    // one switches directly.
                    accessibilityAccidental = accessibilityAccidental == value ? 0 : value;
                    updateAccidental();
                    accessibility.selected(entry);
                }
            } else if (instrument == 6) {
                if (entry < 7) selectPad(entry);
                else sound(0, BASS_NOTES[selected]);
            } else if (entry < 6) selectPad(entry);
            else {
                int melody = notes()[entry - 6];
                // A negative entry in notes() marks a silent slot.
                if (melody >= 0) sound(entry - 6, melody);
            }
        }

        /**
         * Accompaniment is always updated, even when the same pad is chosen again, but the
         * accessibility announcement and redraw happen only on a real change.
         */
        private void selectPad(int index) {
            boolean changed = index != selected;
            selected = index;
            selectedForAccompaniment = true;
            if (accompany && !capturePreparing)
                if (!audio.running()) startAccompany();
                else audio.select(degree());
            if (changed) {
                accessibility.selected(index);
                invalidate();
            }
        }

        /**
         * Upper bound is 3 for instrument 14, 5 for other tonal instruments and 6 otherwise; lower
         * bound is 2 for tonal instruments other than 14, else 1. For example, a tonal instrument
         * at 5 stays at min(5, 6) = 5.
         */
        private void changeOctave(int direction) {
            if (direction == 0)
                octave = Math.min(ChipInstruments.tonal(instrument) ? instrument == 14 ? 3 : 5 : 6,
                        octave + 1);
            else
                octave = Math.max(ChipInstruments.tonal(instrument)
                        && instrument != 14 ? 2 : 1, octave - 1);
            accessibility.changed();
            invalidate();
        }

        /**
         * Starts from the accessibility choice, then each held modifier overwrites it in press
         * order; with no fingers held the accessibility value stands.
         */
        private void updateAccidental() {
            accidental = accessibilityAccidental;
            for (int direction : heldModifiers.values()) accidental = direction;
            invalidate();
        }

        /**
         * Only the horizontal band from .206 to .641 of the width can hit a lane. The column
         * estimate is round((fraction - .236) / .054) clamped to 0..7; fraction .344 gives 2, and
         * lane 2 is tested before lane 10.
         */
        private int melodyLaneAt(float x, float y) {
            float fraction = x / getWidth();
            if (fraction < .206f || fraction > .641f) return -1;
            int baseLane = Math.max(0, Math.min(7, Math.round((fraction - .236f) / .054f)));
            if (melodyLane(baseLane).contains(x, y)) return baseLane;
            if (melodyLane(baseLane + 8).contains(x, y)) return baseLane + 8;
            return -1;
        }

        /**
         * Lane -1 only releases the pointer's held note. Any real change releases first, so a
         * slide never leaves two holds on one pointer.
         */
        private void changeMelodyLane(int pointer, int lane) {
            if (Objects.equals(last.get(pointer), lane)) return;
            audio.releaseTouch(pointer);
            last.put(pointer, lane);
            if (lane >= 0) {
                if (accompany && chordMelody() && audio.ready()
                        && !saving && pending == null)
                    melodyChordPress(lane, melodyNote(lane), accidental);
                else if (ChipInstruments.sustained(StyleThemes.instrument(instrument))
                        && audio.ready() && !saving && pending == null)
                    audio.hold(pointer, instrument, melodyNote(lane), .85f);
                else {
                    // The one-shot path returns early and skips the ringing timestamp, haptic tick
                    // and redraw below.
                    sound(lane, melodyNote(lane));
                    return;
                }
                ringing[lane] = SystemClock.uptimeMillis();
                // Haptics are on unless the "haptics" preference is set to false.
                if (AppSettings.prefs(InstrumentActivity.this).getBoolean("haptics", true))
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                invalidate();
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked(), acting = e.getActionIndex();
            // Cancel drops every pointer's state at once and recomputes the accidental, because
            // held modifiers vanish too.
            if (action == MotionEvent.ACTION_CANCEL) {
                audio.releaseTouches(); previous.clear(); last.clear();
                melodyPositions.clear(); heldModifiers.clear(); consumedPointers.clear();
                updateAccidental(); return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                int pointer = e.getPointerId(acting);
                audio.releaseTouch(pointer); previous.remove(pointer); last.remove(pointer);
                melodyPositions.remove(pointer); consumedPointers.remove(pointer);
                if (heldModifiers.remove(pointer) != null) updateAccidental();
                // Only the last finger lifting counts as a click, so accessibility click handling
                // fires once per gesture.
                if (action == MotionEvent.ACTION_UP) performClick();
                return true;
            }
            pointers:
            for (int i = 0; i < e.getPointerCount(); i++) {
                boolean down = action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_POINTER_DOWN;
                // On a down event only the new pointer is handled; fingers already down are
                // processed on move events instead.
                boolean boundary = down && i != acting;
                if (boundary) continue;
                float x = e.getX(i), y = e.getY(i);
                int pointer = e.getPointerId(i);
                if (consumedPointers.contains(pointer)) continue;
                if (light()) {
                    // In light mode the strip above topInset() + 48dp and the area from
                    // playBottom() down are dead zones.
                    if (y < topInset() + dp(48) || y >= playBottom()) {
                        // a finger leaving the play area releases its lane
                        if (melodyPositions.remove(pointer) != null) changeMelodyLane(pointer, -1);
                        continue;
                    }
                    // A finger holding an accidental stays pinned to it and cannot also play lanes
                    // until it lifts.
                    if (heldModifiers.containsKey(pointer)) continue;
                    if (down)
                        for (int control = 0; control < 4; control++) if (melodyModifier(control, true).contains(x, y)) {
                            if (control < 2) {
                                changeOctave(control);
                                consumedPointers.add(pointer);
                            } else {
                                heldModifiers.put(pointer, control == 2 ? 1 : -1);
                                updateAccidental();
                            }
                            continue pointers;
                        }
                    // put returns the earlier position; null means this is the pointer's first
                    // sample, so its lane is taken directly.
                    PointF previousPosition = melodyPositions.put(pointer, new PointF(x, y));
                    if (previousPosition == null) changeMelodyLane(pointer, melodyLaneAt(x, y));
                    else {
                        // Samples every 3dp or less along the path so a fast swipe still hits
                        // every lane it passes. A 10dp move gives ceil(10 / 3) = 4 samples at 1/4,
                        // 1/2, 3/4 and 1.
                        int samples = Math.max(1, (int) Math.ceil(Math.hypot(
                                x - previousPosition.x, y - previousPosition.y) / dp(3)));
                        for (int sample = 1; sample <= samples; sample++) {
                            float fraction = sample / (float) samples;
                            changeMelodyLane(pointer, melodyLaneAt(
                                    previousPosition.x + (x - previousPosition.x) * fraction,
                                    previousPosition.y + (y - previousPosition.y) * fraction));
                        }
                    }
                } else {
                    // Drums may start higher, at topInset() + 48dp, while other modes start at
                    // playTop().
                    if (y < (drums() ? topInset() + dp(48) : playTop())
                            || y >= playBottom()) continue;
                    if (drums()) {
                        // Drums respond only to new touches, and the first face in DRUM_FACES that
                        // contains the point wins.
                        if (!down) continue;
                        DrumProjection projection = drumProjection();
                        for (DrumFace face : DRUM_FACES) if (insideFace(
                                projection.frame(face), x, y)) {
                            sound(face.voice, face.voice); break;
                        }
                        continue;
                    }
                    if (instrument != 6) {
                        boolean chord = false;
                        for (int c = 0; c < CHORDS.length; c++) {
                            if (!chordPad(c).contains(x, y)) continue;
                            chord = true; if (down) selectPad(c);
                            break;
                        }
                        // Only a down on a chord pad is consumed; a finger already moving that
                        // slides over a pad falls through to strum the note strip.
                        if (chord && down) {
                            consumedPointers.add(pointer);
                            continue;
                        }
                        float f = coordinate(x, y);
                        Float prevCoordinate = previous.put(pointer, f);
                        int[] sequence = notes();
                        if (down) {
                            // On a down, the nearest whole index to the coordinate is played if it
                            // lies in range and is not silent.
                            int start = Math.round(f);
                            if (start >= 0 && start < sequence.length && sequence[start] >= 0) {
                                sound(start, sequence[start]);
                                last.put(pointer, start);
                            }
                        } else if (prevCoordinate != null) {
                            // On a move, every whole index after the previous coordinate up to the
                            // current one is played, in the direction of motion. Going from 1.4 to
                            // 3.2 plays 2 then 3; from 3.2 to 1.4, index 3 is skipped as last and
                            // 2 is played. With no movement nothing plays.
                            int direction = f >= prevCoordinate ? 1 : -1;
                            int start = direction > 0 ? 0 : sequence.length - 1;
                            for (int index = start; index >= 0 && index < sequence.length;
                                    index += direction) {
                                boolean crossed = direction > 0
                                        ? index > prevCoordinate && index <= f
                                        : index < prevCoordinate && index >= f;
                                if (!crossed || Objects.equals(last.get(pointer), index)) continue;
                                if (sequence[index] >= 0) sound(index, sequence[index]);
                                // Silent slots are still recorded, so wobbling over one does not
                                // replay its neighbour.
                                last.put(pointer, index);
                            }
                        }
                        continue;
                    }
                    // A down on a bass pad changes the selected note before the play-area check
                    // below.
                    if (down) for (int p = 0; p < BASS_NAMES.length; p++)
                        if (bassPad(p).contains(x, y)) {
                            selectPad(p); break;
                        }
                    // The right 45% of the width plays the selected bass note once per pointer;
                    // the entry in last stays until up, so sliding within the area never
                    // retriggers.
                    if (x >= getWidth() * .55f && !last.containsKey(pointer)) {
                        last.put(pointer, selected);
                        if (ChipInstruments.sustained(StyleThemes.instrument(instrument))
                                && audio.ready() && !saving && pending == null)
                            audio.hold(pointer, instrument, BASS_NOTES[selected], .85f);
                        else sound(0, BASS_NOTES[selected]);
                    }
                }
            }
            return true;
        }

        /**
         * Returning true reports the click as handled after the default click behaviour runs.
         */
        @Override public boolean performClick() { super.performClick(); return true; }

        /**
         * Maps layout coordinates to pixels as offset + value × scale; with x 10, face.x 20 and
         * scale 2, left becomes 50.
         */
        private record DrumProjection(float x, float y, float scale) {
            RectF frame(DrumFace face) {
                float left = x + face.x * scale;
                float top = y + face.y * scale;
                return new RectF(left, top, left + face.width * scale, top + face.height * scale);
            }
        }
    }

    private final class RhythmWheel extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float down; int initial; ConsoleCylinder cylinder;
        RhythmWheel() { super(InstrumentActivity.this); setContentDescription(L10n.t("节奏型"));
            setOnLongClickListener(view -> { styles(); return true; }); }

        @Override
        protected void onDraw(Canvas canvas) {
            ArrayList<String> names = wheelNames(); int count = Math.max(1, names.size());
            // The centre row clamps styleIndex to the list. Each row is 19.2 dp apart, the same
            // step the touch handler uses.
            int center = Math.min(styleIndex, count - 1); float mid = getHeight() / 2f, spacing = dp(19.2f);
            // The same accent colour is used at low alpha for the band fill and at higher alpha
            // for its outline.
            p.setStyle(Paint.Style.FILL); p.setColor((consoleAccent() & 0xFFFFFF) | 0x1F000000);
            canvas.drawRoundRect(0, mid - spacing / 2f - dp(2.5f), getWidth(), mid + spacing / 2f + dp(2.5f), dp(8), dp(8), p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1, dp(1))); p.setColor((consoleAccent() & 0xFFFFFF) | 0x4D000000);
            canvas.drawRoundRect(0, mid - spacing / 2f - dp(2.5f), getWidth(), mid + spacing / 2f + dp(2.5f), dp(8), dp(8), p);
            p.setStyle(Paint.Style.FILL);
            for (int offset = -3; offset <= 3; offset++) {
                // Seven rows wrap around the list. With 5 names and centre 0, offset -1 shows
                // index 4.
                int index = Math.floorMod(center + offset, count); float y = mid + offset * spacing;
                float normalized = Math.min(2.5f, Math.abs(offset));
                int ink = offset == 0 ? consoleAccent() : consoleInk();
                // Alpha falls with distance: 255 at the centre, 165 one row away, 76 two away, and
                // 31 at three, where the distance is capped at 2.5.
                int alpha = (int) (Math.max(0, 1 - normalized * 0.35f) * 255);
                p.setColor((ink & 0xFFFFFF) | (alpha << 24));
                // The text shrinks by 14 percent per row, from 13 dp at the centre to about 8.45
                // dp at the edges.
                p.setTextSize(dp(13) * (1 - normalized * 0.14f));
                p.setTypeface(StyleThemes.custom() ? StyleThemes.font(InstrumentActivity.this)
                        : Typeface.create("sans-serif", offset == 0 ? Typeface.BOLD : Typeface.NORMAL));
                p.setTextAlign(Paint.Align.CENTER); String value = names.get(index);
                float maximum = getWidth() - dp(4), width = p.measureText(value);
                // Long names shrink to fit the width, but never below 65 percent of their size.
                if (width > maximum) p.setTextSize(p.getTextSize() * Math.max(0.65f, maximum / width));
                canvas.drawText(value, getWidth() / 2f, y + p.getTextSize() * 0.36f, p);
            }
        }

        private void selectStyle(int next) {
            if (next == styleIndex) return;
            // The detent feedback only fires when the index actually changes.
            styleIndex = next; WheelViews.detent(this);
        }

        public boolean onTouchEvent(MotionEvent event) {
            // Touches are swallowed while recording, saving or holding a take, so the style cannot
            // change mid-take.
            if (recording || saving || pending != null) return true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) { down = event.getY(); initial = styleIndex; return true; }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Dragging up moves forward one style per 19.2 dp. A 40 dp drag rounds to 2 steps,
                // wrapped by floorMod.
                selectStyle(Math.floorMod(initial + Math.round((down - event.getY()) / dp(19.2f)), wheelNames().size()));
                invalidate(); if (cylinder != null) cylinder.invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A move under 5 dp counts as a tap and selects the tapped row relative to the
                // middle. A tap 19.2 dp below centre selects the next style.
                if (Math.abs(down - event.getY()) < dp(5)) {
                    selectStyle(Math.floorMod(initial + Math.round((event.getY() - getHeight() / 2f) / dp(19.2f)),
                            wheelNames().size()));
                    performClick();
                }
                // The choice is stored per instrument on every release, after a drag or a tap.
                getPreferences(MODE_PRIVATE).edit().putInt("style_" + instrument, styleIndex).apply();
                // A running accompaniment is restarted so the new style is heard.
                if (accompany) startAccompany();
                invalidate(); if (cylinder != null) cylinder.invalidate();
            }
            return true;
        }

        public boolean performClick() { super.performClick(); return true; }
    }

    /*
     * Turns touches on an instrument screen into notes and draws two decorative console views.
     * PlaySurface works out what each finger hit: drum faces, melody lanes with octave and accidental
     * controls, chord pads with a strummed note strip, or bass pads with a play area. It then plays
     * that through CircleAudio as an accompaniment chord, a held note or a one-shot sound(). Its
     * per-pointer maps fill on down and move and are emptied together on up or cancel. ConsoleCylinder
     * paints a ribbed cylinder whose phase follows styleIndex, and BeatDots shows the current beat or
     * count-in step.
     */
    /**
     * The coordinates are in an unscaled layout space that DrumProjection.frame maps to view
     * pixels; voice is passed to sound() as both arguments.
     */
    private record DrumFace(int voice, String name, int x, int y, int width, int height, int labelY) {
    }

    private final class ConsoleCylinder extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        ConsoleCylinder() {
            super(InstrumentActivity.this);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Custom themes get a flat panel with a 3dp stripe every 10dp in place of the shaded
            // cylinder.
            if (StyleThemes.custom()) {
                paint.setShader(null);
                paint.setColor(ThemeStyleUi.panel());
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                paint.setColor(ThemeStyleUi.secondary());
                for (int y = 0; y < getHeight(); y += dp(10))
                    canvas.drawRect(0, y, getWidth(), y + dp(3), paint);
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            float dpWidth = getWidth() / density, dpHeight = getHeight() / density;
            canvas.save();
            // Everything after this point is measured in dp, and restore() at the end undoes the
            // scale and clip.
            canvas.scale(density, density);
            paint.setShader(new LinearGradient(0, 0, dpWidth, dpHeight, new int[] {
                0xff8c6e45, 0xff382917, 0xff140f0a }, null, Shader.TileMode.CLAMP));
            // The gradient rim is drawn first, then a dark well inset 3 by 4, then drawing is
            // clipped to a 6 by 7 inset so the bands stay inside it.
            canvas.drawRoundRect(.5f, .5f, dpWidth - .5f, dpHeight - .5f, 10, 10, paint);
            paint.setShader(null); paint.setColor(0xff090604);
            canvas.drawRoundRect(3, 4, dpWidth - 3, dpHeight - 4, 7, 7, paint);

            Path clip = new Path(); float left = 6, top = 7, right = dpWidth - 6, bottom = dpHeight - 7;
            clip.addRoundRect(new RectF(left, top, right, bottom), 5, 5, Path.Direction.CW);
            canvas.clipPath(clip);
            // side-lit ribbed cylinder, drawn in horizontal bands that turn with the style index
            float centerY = dpHeight / 2f, radius = (bottom - top) / 2f;
            // The shift is multiplied by 40 in the weave terms, so each styleIndex step moves the
            // ribs by a large fraction of a rib.
            double motion = styleIndex * Math.PI / 6.0;
            // At least 240 bands, or 3 per dp of inner height when that is more.
            int columns = Math.max(240, (int) ((bottom - top) * 3f));
            for (int x = 0; x < columns; x++) {
                // base runs from -π/2 to π/2, and sin(base) places the band's top edge, so bands
                // crowd together near the top and bottom edges.
                double base = Math.PI * x / columns - Math.PI / 2.0;
                double weave = Math.cos((base + motion) * 40.0);
                double grain = (weave + 1.0) / 2.0;
                double crossGrain = Math.atan(Math.sin((base + motion) * 40.0) * -0.65);
                double shadeAngle = base + crossGrain;
                // Brightness combines a broad falloff, a sharp glare from the 24th power and a
                // faint grain; the largest sum is .48 + .13 + .32 + .07 = 1.0, and min keeps it at
                // 1 or below.
                double cylinder = Math.max(0, Math.cos(shadeAngle + .45));
                double midTone = Math.max(0, Math.cos(shadeAngle + .25));
                double glare = Math.pow(midTone, 24);
                double value = Math.min(1, cylinder * .48 + .13 + glare * .32 + grain * .07);
                float from = centerY + (float) Math.sin(base) * radius;
                float to = centerY + (float) Math.sin(Math.PI * (x + 1) / columns
                        - Math.PI / 2.0) * radius;
                int darkWeave = Color.rgb((int) (value * .91 * 255), (int) (value * .72 * 255),
                        (int) (value * .44 * 255));
                int lightWeave = Color.rgb((int) (value * 255), (int) (value * .84 * 255),
                        (int) (value * .59 * 255));
                // Each band shades from left to right with partly transparent ends, layered over
                // the dark well.
                paint.setShader(new LinearGradient(left, from, right, from, new int[] {
                    darkWeave & 0x00ffffff | 0x61000000, darkWeave, lightWeave, darkWeave,
                    darkWeave & 0x00ffffff | 0x73000000 },
                    new float[] { 0f, .12f, .28f, .70f, 1f }, Shader.TileMode.CLAMP));
                // Each band is at least .35dp tall and overlaps the next by .15, so the crowded
                // bands near the edges leave no gaps.
                canvas.drawRect(left, from, right, from + Math.max(.35f, to - from + .15f),
                    paint);
            }

            paint.setShader(null);
            canvas.restore();
        }
    }

    /**
     * Draws one dot per beat, 4 normally or countInTotal while recording, and highlights the dot
     * at index; -1 highlights none.
     */
    private final class BeatDots extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int index = -1;

        BeatDots() { super(InstrumentActivity.this); }

        /**
         * Redraws only when the index actually changes.
         */
        void set(int newIndex) {
            if (newIndex == index) return;
            index = newIndex;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float scaleValue = density();
            // The lengths below are in units of density().
            canvas.scale(scaleValue, scaleValue);
            float width = getWidth() / scaleValue, height = getHeight() / scaleValue;
            float size = 15f;
            float span = Math.min(220f, width);
            float left = (width - span) / 2f;
            // The dots share a span of at most 220 units, centred across the width.
            float slot = span / (recording ? countInTotal : 4);
            p.setTextAlign(Paint.Align.CENTER);
            for (int dot = 0; dot < (recording ? countInTotal : 4); dot++) {
                float cx = left + slot * (dot + .5f);
                float cy = height / 2f - size / 2f;
                boolean active = dot == index;
                // The active dot gets a blurred glow behind its filled circle.
                if (active) {
                    p.setColor(consoleAccent() & 0xffffff | 0xb3000000);
                    p.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
                    canvas.drawCircle(cx, cy, 6, p);
                    p.setMaskFilter(null);
                }
                p.setColor(active ? consoleAccent() : (consoleInk() & 0xffffff | 0x3d000000));
                canvas.drawCircle(cx, cy, 5, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1f);
                p.setColor(consoleInk() & 0xffffff | 0x1f000000);
                canvas.drawCircle(cx, cy, 5, p);
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(11);
                p.setTypeface(Typeface.create("sans-serif", active ? Typeface.BOLD : Typeface.NORMAL));
                p.setColor(active ? consoleAccent() : consoleMuted());
                // The 1-based beat number is drawn below the dot.
                canvas.drawText(String.valueOf(dot + 1), cx, cy + 5f + 3f + 10f, p);
            }
        }
    }
}
