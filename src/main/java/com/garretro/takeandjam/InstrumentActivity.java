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

public final class InstrumentActivity extends PageActivity {
    static final String EXTRA_FROM_JAM = "fromJam";
    private static final String[] BASS_NAMES = {"C", "D", "E", "F", "G", "A", "B"};
    /**
     * Parallel to BASS_NAMES by index, so the letter at i pairs with the note number at i: whole
     * steps of 2, except the half step E to F (40 to 41) and the octave closing on B at 47.
     */
    private static final int[] BASS_NOTES = {36, 38, 40, 41, 43, 45, 47};
    private static final String[] MELODY_CONTROLS = {"八度 +", "八度 −",
            "按住 升号", "按住 降号"};
    private static final float[] MELODY_CONTROL_Y = {0.189F, 0.317F, 0.485F, 0.613F};
    /**
     * HARP_TOP and HARP_END each hold two rows of eight values that line up by index with these
     * eight x positions; each second row sits about 460 units below the first.
     */
    private static final int[] HARP_X = {242, 300, 355, 411, 467, 523, 577, 629};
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
    private static final String[] CHORDS = {"C", "G", "Dm", "Am", "Em", "F"};
    /**
     * Rows follow the CHORDS order with one fret per string, low to high, and -1 marks a string
     * left out; C reads x-3-2-0-1-0. UKE rows use the same order with four strings.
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
    private int instrument;
    private int bpm = 96;
    private int bars = 4;
    /**
     * Also serves as the beats per bar in tick: with 4, performance beat 9 is shown as bar 9 / 4 +
     * 1 = 3.
     */
    private int countInTotal = 4;
    private int octave = 4;
    private int accidental;
    private int selected;
    private boolean selectedForAccompaniment;
    private int melodySlot = -1;
    private int styleIndex;
    private int mode;
    private int genre;
    private boolean accompany;
    private CircleAudio audio;
    private InstrumentStyles catalog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private TextView countIn;
    private LinearLayout consoleControls;
    private ScrollView consoleArea;
    private PlaySurface surface;
    private BeatDots beatDots;
    private TextView record;
    private TextView tempo;
    private boolean visible;
    private boolean recording;
    private long started;
    private CircleAudio.Take take;
    private CircleAudio.Take pending;
    /**
     * Stays null while no leave is pending, so finishLeaving does nothing until leave has stored
     * true (go home) or false (just finish).
     */
    private Boolean requestedHome;
    private boolean capturePreparing;
    private boolean saving;
    private String pendingSaveError;
    /**
     * Incremented on every pause, at the same moment that capturePreparing is cleared.
     */
    private int captureGeneration;
    private String captureId;
    private Dialog sheet;
    private double lastCapturePhase;
    private MetroAudio cue;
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
}
