/*
 * Drives an instrument page where the user plays a chosen instrument, picks chords, tempo, playing
 * style and an automatic accompanist, and records takes, either freely or against a pocket band
 * arrangement. performance() builds the CircleAudio.Config that every start or recording uses,
 * from the current instrument, chord selection and preferences. record() acts as a state machine
 * over preparing, recording, pending and saving, and the render methods then refresh the record
 * control and lock the console to match. Work on the background preparation thread only reaches UI
 * state through the main-thread handler, and captureGeneration discards stale results.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import java.util.UUID;

public final class InstrumentActivity extends PageActivity {
    /**
     * CHORDS, GUITAR and UKE share one index, selected; each fingering row gives a fret per
     * string, and -1 marks a string that is left out.
     */
    private static final String[] CHORDS = {"C", "G", "Dm", "Am", "Em", "F"};
    private static final int[][] GUITAR = {
        {-1, 3, 2, 0, 1, 0}, {3, 2, 0, 0, 0, 3}, {-1, -1, 0, 2, 3, 1},
        {-1, 0, 2, 2, 1, 0}, {0, 2, 2, 0, 0, 0}, {1, 3, 3, 2, 1, 1}
    };
    private static final int[][] UKE = {
        {0, 0, 0, 3}, {0, 2, 3, 2}, {2, 2, 1, 0},
        {2, 0, 0, 0}, {0, 4, 3, 2}, {2, 0, 1, 0}
    };

    private int instrument;
    private int bpm = 96;
    private int mode;
    private int styleIndex;
    private int genre;
    private int bars = 4;
    private boolean accompany;
    private boolean selectedForAccompaniment;
    private boolean visible;
    /**
     * Index into CHORDS and the fingering tables for instruments 1 and 2; for instrument 6 it is
     * used directly as the degree.
     */
    private int selected;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CircleAudio audio;
    private InstrumentStyles catalog;
    private PocketBandCapture pocket;
    private boolean recording;
    private boolean saving;
    private boolean capturePreparing;
    /**
     * Incremented on every new preparation and on cancel, so a preparation result that arrives
     * later can tell it is no longer current.
     */
    private int captureGeneration;
    private String captureId;
    private String pocketError;
    private FrameLayout pocketTransport;
    private View pocketTransportFace;
    private JamTimelineSlider pocketProgress;
    private LinearLayout consoleControls;
    private TextView pocketBar;
    private TextView record;
    private TextView status;
    private TextView tempo;
    private CircleAudio.Take pending;
    /**
     * Degree slot of the chord last pressed on a chord-melody instrument, or -1 before any press
     * and after the accompanist is toggled.
     */
    private int melodySlot = -1;
    private CircleAudio.Config melodyConfig;
    private CircleTheory.Chord melodyChordNow;
    private int[] melodyVoiceNow;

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

}
