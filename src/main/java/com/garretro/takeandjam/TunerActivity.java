/*
 * Drives the tuner screen: it builds the layout, starts and stops microphone capture through
 * TunerCapture, and turns each analysis result passed to reading() into the card readout and the
 * per-string stage highlight. A reference tone from ReferenceToneAudio shares one audio focus
 * request with capture. Starting a tone stops capture and records in resumeAfterTone that
 * listening should come back, and toneChanged() restarts it once the tone ends. Instrument,
 * reference pitch, tone note, octave and volume persist in the "tuner" preferences and are clamped
 * whenever they are read. The instrument picker, the settings sheet and the permission alert each
 * pause capture while open and call begin() on dismissal if listening was active before, and
 * begin() refuses to start while any of them is showing.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;

/**
 * TunerCapture delivers results through reading() and errors through failed(). Capture is only
 * started from begin(), which onResume posts once build() has created the card, so the view fields
 * are set before any callback arrives.
 */
public final class TunerActivity extends PageActivity implements TunerCapture.Listener {
    /**
     * Display order of instrument kinds in the picker. Kind 3, which shows the chromatic view
     * instead of a string stage, is listed first.
     */
    private static final int[] ORDER = new int[] {3, 0, 1, 2};
    /**
     * Sharp-spelled pitch-class names indexed from C. For example, toneNote 9 gives "A", and with
     * toneOctave 4 the sheet shows "A4".
     */
    private static final String[] TONE_NAMES = new String[] {"C", "C\u266f", "D", "D\u266f", "E", "F", "F\u266f", "G", "G\u266f", "A", "A\u266f", "B"};
    private TextView nameLabel;
    private TextView subLabel;
    private TunerViews.Card card;
    private TextView hzLabel;
    private LinearLayout stageHolder;
    private TunerViews.Stage stage;
    private TunerCapture capture;
    private SharedPreferences preferences;
    private int instrument;
    private int tuning;
    /**
     * Note the user tapped on the stage, or -1 for automatic detection. It is passed to
     * capture.select and capture.start and takes priority over target in the card.
     */
    private int selected = -1;
    /**
     * A4 frequency in Hz. It stays within 432 to 446 both when loaded and when picked from the
     * 15-entry menu in the settings sheet.
     */
    private int reference = 440;
    /**
     * Note matched by the latest voiced reading; -1 after resetReading().
     */
    private int target = -1;
    /**
     * True while voiced readings keep arriving. It is cleared by resetReading() or after more than
     * 0.35 s without a voiced reading.
     */
    private boolean receiving;
    /**
     * Whether the latest voiced reading was flagged confirmed; accurate() needs it together with
     * zero cents.
     */
    private boolean lastConfirmed = false;
    private final TunerViews.Readout readout = new TunerViews.Readout();
    /**
     * Time of the last voiced reading in the analyzer's clock. It is -1 after a reset, so the
     * silence timeout in reading() compares against that.
     */
    private double lastTime = -1.0D;
    private double lastFresh = -9.0D;
    /**
     * Notes already reported complete by the analyzer. reading() compares each new set against
     * this one so the reward sound plays only when a note is added.
     */
    private final HashSet<Integer> completed = new HashSet<>();
    private TuningRewardAudio reward;
    private boolean resumed;
    private PopupWindow picker;
    private boolean pickerOpen;
    private TextView sheetNote;
    private TextView sheetHz;
    private TextView sheetOctave;
    private TextView sheetPlayLabel;
    private TextView sheetError;
    private TextView referenceButton;
    private TunerViews.Glyph sheetPlayIcon;
    private Dialog referenceDialog;
    private Dialog permissionDialog;
    /**
     * Limits the microphone prompt to one request until toggle() clears the flag.
     */
    private boolean permissionAsked;
    /**
     * True from an accepted playTone() until the tone ends, is released or stop() runs. While it
     * is true, readings are dropped and begin() does nothing.
     */
    private boolean toneRequested;
    private int toneNote;
    private int toneOctave = 4;
    private float toneVolume = 0.65F;
    /**
     * These three flags record whether capture should restart after the picker, the settings sheet
     * or a tone ends. Each is computed before that surface calls stop().
     */
    private boolean resumeAfterPicker;
    private boolean resumeAfterSheet;
    private boolean resumeAfterTone;
    private ReferenceToneAudio tone;
    private AudioManager manager;
    private AudioFocusRequest focus;
    /**
     * Set when tone.play() accepted a note. While it is set and the tone is still active, a
     * finishing activity leaves the tone playing instead of cutting it off.
     */
    private boolean finiteTone;
    /**
     * Any removed audio device, for example unplugged headphones, triggers a full stop() of
     * capture and tone.
     */
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            TunerActivity.this.stop();
        }
    };

    public void onCreate(Bundle state) {
        super.onCreate(state);
        AnalysisWork.cancelAll();
        this.preferences = getSharedPreferences("tuner", 0);
        // Stored values are clamped before use: instrument to 0..3, tuning to the instrument's
        // tuning count, reference to 432..446. Out-of-range preferences therefore cannot index
        // past the tables.
        this.instrument = Math.max(0, Math.min(3, this.preferences.getInt("instrument", 0)));
        this.tuning = Math.max(0, Math.min(TunerCore.tunings(this.instrument).length - 1, this.preferences.getInt("tuning", 0)));
        this.reference = Math.max(432, Math.min(446, this.preferences.getInt("reference", 440)));
        // Tuning is then fixed at 0 for this session; the picker and changed() also store 0.
        this.tuning = 0;
        this.capture = new TunerCapture(this, this);
        // Tone note is clamped to 0..11 so it always indexes TONE_NAMES, and octave to 1..6, the
        // range the sheet's minus and plus buttons keep.
        this.toneNote = Math.max(0, Math.min(11, this.preferences.getInt("toneNote", 9)));
        this.toneOctave = Math.max(1, Math.min(6, this.preferences.getInt("toneOctave", 4)));
        this.toneVolume = Math.max(0F, Math.min(1F, this.preferences.getFloat("toneVolume", 0.65F)));
        this.reward = TuningRewardAudio.get(this);
        // toneChanged is the tone's state callback, so every start, end or error of the reference
        // tone goes through the same bookkeeping as the manual calls.
        this.tone = new ReferenceToneAudio(this, this::toneChanged);
        this.manager = getSystemService(AudioManager.class);
        // A single transient-gain focus request is shared by capture and tone. begin() and
        // playTone() request it, while stop(), tone errors and the tone-end path abandon it.
        this.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setOnAudioFocusChangeListener(change -> {
                    // Negative focus changes are the loss variants (loss, transient loss,
                    // may-duck), and any of them stops capture and tone.
                    if (change < 0) stop();
                }).build();
        // The callback runs on the main looper, so stop() touches views on the UI thread.
        this.manager.registerAudioDeviceCallback(this.devices, new Handler(Looper.getMainLooper()));
        // An active PlaybackService instance is paused before the tuner builds its screen.
        PlaybackService service = PlaybackService.current;
        if (service != null) service.pause();
        build();
    }

    /**
     * When the activity is finishing while a finite tone is still sounding, only capture stops and
     * resumeAfterTone is cleared, so the tone can ring out. Any other pause fully stops capture,
     * tone and audio focus.
     */
    protected void onPause() {
        this.resumed = false;
        if (isFinishing() && this.finiteTone && this.tone.active()) {
            this.resumeAfterTone = false;
            this.capture.stop();
        } else {
            stop();
        }
        super.onPause();
    }

    protected void onDestroy() {
        // Matches onPause: a still-sounding finite tone finishes its tails and only then gives up
        // focus. Otherwise the tone is closed at once.
        if (isFinishing() && this.finiteTone && this.tone.active()) {
            this.tone.finishTails(() -> this.manager.abandonAudioFocusRequest(this.focus));
        } else {
            this.tone.close();
        }
        this.manager.unregisterAudioDeviceCallback(this.devices);
        super.onDestroy();
    }

    private int accent() { return ThemePalette.accent(); }

    /**
     * Rounded rectangle with the given fill and dp radius. A stroke at least 1 px wide is added
     * only when strokeColor is not transparent.
     */
    private GradientDrawable pill(int fill, int radius, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radius));
        if (strokeColor != Color.TRANSPARENT) {
            d.setStroke(Math.max(1, dp(1)), strokeColor);
        }
        return d;
    }

    /**
     * Text colour goes through TunerViews.textColor, and font padding is removed so the dp margins
     * callers set are measured from the glyphs.
     */
    private TextView label(String text, float textSp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextSize(textSp);
        v.setTextColor(TunerViews.textColor(color));
        v.setIncludeFontPadding(false);
        v.setTypeface(Typeface.create("sans-serif", bold
                ? Typeface.BOLD : Typeface.NORMAL));
        return v;
    }

    private String instrumentName(int kind) {
        return L10n.t(TunerCore.INSTRUMENTS[kind]);
    }

    /**
     * Builds the whole screen once: title bar, header with instrument picker and settings button,
     * reading card and stage area inside a ScrollView. nameLabel, subLabel, hzLabel,
     * referenceButton, card and stageHolder are assigned here and later updated in place.
     */
    private void build() {
        this.root = column();
        this.root.setBackground(PracticeToolUi.paper(this,
                ThemePalette.background(0xFFFAF5EB),
                ThemePalette.background(0xFFF0E8D6), true));
        ParityUi.insets(this.root);

        FrameLayout back = PracticeToolUi.back(this, L10n.t("返回"),
                PracticeToolUi.tint(), IosUi.glass(), this::finish);
        LinearLayout middle = column();
        middle.setGravity(Gravity.CENTER);
        middle.addView(label(L10n.t("调音器"), 17, 0xFF1C1714, true));
        TextView eyebrow = label("T U N E R", 8, 0xFF615E5C, false);
        eyebrow.setLetterSpacing(0.12F);
        middle.addView(eyebrow);
        FrameLayout action = PracticeToolUi.roundAction(this,
                new TunerViews.Glyph(this, "guitars", accent()), 32,
                IosUi.glass(), L10n.t("进入虚拟乐器"), () -> {
                    stop();
                    startActivity(new Intent(this, InstrumentActivity.class)
                            .putExtra("fromTuner", true)
                            .putExtra("instrument", this.instrument == 0 ? 1
                                    : this.instrument == 1 ? 6
                                    : this.instrument == 2 ? 2 : 3));
                });
        action.setTag("tunerSwitch");
        root.addView(PracticeToolUi.titleBar(this, middle, back, action),
                new LinearLayout.LayoutParams(-1, dp(54)));

        LinearLayout scroll = column();
        scroll.setPadding(dp(16), dp(4), dp(16), 0);
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout instrumentRow = column();
        instrumentRow.setClickable(true); instrumentRow.setFocusable(true);
        instrumentRow.setContentDescription(L10n.t("选择乐器"));
        instrumentRow.setTag("tunerInstrument");
        LinearLayout nameRow = row();
        nameLabel = label(instrumentName(instrument), 20, 0xFF1C1714, true);
        nameLabel.setMaxLines(2);
        nameRow.addView(nameLabel, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams chevron =
                new LinearLayout.LayoutParams(dp(14), dp(14));
        chevron.leftMargin = dp(6);
        nameRow.addView(new TunerViews.Glyph(this, "chevron.down",
                0xFF1C1714), chevron);
        instrumentRow.addView(nameRow);
        // Kind 3 and kind 1 get fixed subtitles. Other kinds insert the note count of tuning 0, so
        // a six-note array turns "{0}" into "6". changedInstrument() repeats this rule.
        String subtitle = instrument == 3 ? L10n.t("十二平均律")
                : instrument == 1 ? L10n.t("标准调弦 · 4 根弦 · 上滑演奏")
                : L10n.t("标准调弦 · {0} 根弦").replace("{0}",
                String.valueOf(TunerCore.notes(instrument, 0).length));
        subLabel = label(subtitle, 12, 0xFF615E5C, false);
        subLabel.setMaxLines(2);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-2, -2);
        subParams.topMargin = dp(2); instrumentRow.addView(subLabel, subParams);
        instrumentRow.setMinimumHeight(dp(45));
        IosUi.describe(instrumentRow, L10n.t("选择乐器"));
        instrumentRow.setTag("tunerInstrument");
        // State descriptions exist from API 30, so older devices only get the content description.
        if (Build.VERSION.SDK_INT >= 30)
            instrumentRow.setStateDescription(instrumentName(instrument));
        // The picker is anchored to this row, and its pointer tip is drawn relative to it.
        IosUi.press(instrumentRow, () -> showPicker(instrumentRow));
        header.addView(instrumentRow, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout settings = row();
        settings.setPadding(dp(12), 0, dp(12), 0);
        // The border is translucent white in both themes, fainter in dark mode (0x40 alpha against
        // 0xD9).
        settings.setBackground(pill(TunerViews.glass(0x99FFFFFF), 19,
                ThemePalette.dark() ? 0x40FFFFFF : 0xD9FFFFFF));
        settings.setClickable(true); settings.setFocusable(true);
        settings.setTag("tunerSettings");
        settings.setContentDescription(L10n.t("调音设置"));
        settings.setOnClickListener(view -> referencePanel());
        settings.addView(new TunerViews.Glyph(this, "fork", 0xFF1C1714),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout text = column();
        referenceButton = label(L10n.t("调音设置"), 12, 0xFF1C1714, true);
        text.addView(referenceButton);
        // This label shows the A4 reference and is rewritten whenever reference changes, in
        // changed() and in the sheet's apply step.
        hzLabel = label("A4 · " + reference + " Hz", 11, 0xFF615E5C, false);
        LinearLayout.LayoutParams hzParams = new LinearLayout.LayoutParams(-2, -2);
        hzParams.topMargin = dp(1); text.addView(hzLabel, hzParams);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        textParams.leftMargin = dp(8); settings.addView(text, textParams);
        LinearLayout.LayoutParams arrow =
                new LinearLayout.LayoutParams(dp(11), dp(11));
        arrow.leftMargin = dp(8);
        settings.addView(new TunerViews.Glyph(this, "chevron.right", 0xFF615E5C), arrow);
        settings.setMinimumHeight(dp(45)); text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding(0, dp(5), 0, dp(5)); settings.setGravity(Gravity.CENTER);
        settings.setMinimumWidth(dp(137));
        header.addView(settings, new LinearLayout.LayoutParams(-2, -2));
        scroll.addView(header, new LinearLayout.LayoutParams(-1, -2));

        card = new TunerViews.Card(this);
        android.content.res.Configuration config =
                getResources().getConfiguration();
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1,
                dp(config.screenHeightDp > 900 ? 300 : 270));
        cardParams.topMargin = dp(7); scroll.addView(card, cardParams);
        stageHolder = column(); stageHolder.setGravity(Gravity.CENTER);
        // Stage height is screen height minus 412 dp, clamped to 290..402. For example, 800 dp
        // gives 388, and 650 dp gives 238, which is raised to 290.
        int height = Math.max(290, Math.min(402, config.screenHeightDp - 412));
        LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(-1, dp(height));
        stageParams.topMargin = dp(6); stageParams.bottomMargin = dp(16);
        scroll.addView(stageHolder, stageParams);
        buildStage();

        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(scroll, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        // updateCard() runs after setContentView so the card starts with the idle state text
        // before any reading.
        setContentView(root); root.requestApplyInsets(); updateCard();
    }

    /**
     * Rebuilds the lower area for the current instrument. Kind 3 gets the chromatic view and
     * leaves stage null, so updateStage() returns early. Other kinds get a Stage with one button
     * per note of tuning 0.
     */
    private void buildStage() {
        stageHolder.removeAllViews(); stage = null;
        if (instrument == 3) {
            stageHolder.addView(new TunerViews.Chromatic(this),
                    new LinearLayout.LayoutParams(-1, -1));
            return;
        }
        int[] notes = TunerCore.notes(instrument, 0);
        String[] labels = new String[notes.length];
        for (int i = 0; i < notes.length; i++) {
            labels[i] = TunerCore.name(notes[i]);
        }
        stage = new TunerViews.Stage(this, instrument, labels, notes, accent(),
                getResources().getConfiguration().screenWidthDp < 400, index -> {
                    // Tapping the selected note again clears the selection, stops its tone and
                    // returns to automatic listening through begin(). Tapping any other note
                    // selects it and plays it as a reference tone, which pauses capture.
                    int note = notes[index];
                    if (selected == note) {
                        // The tone flags are cleared before toneChanged() so it does not wait for
                        // a tone that was just stopped.
                        selected = -1; capture.select(-1); tone.stop(); finiteTone = false;
                        toneRequested = false;
                        resetReading(); toneChanged(); updateStage(); begin();
                    } else {
                        selected = note; capture.select(note); resetReading(); updateStage();
                        playTone(note, true);
                    }
                });
        stageHolder.addView(stage, new LinearLayout.LayoutParams(-1, -1));
        updateStage();
    }

    /**
     * Maps selected and target to stage indices. The highlighted index is the manual one while a
     * tone for the selected note is requested; otherwise it is the detected one, which only counts
     * while receiving. Either is -1 when the note is not on this instrument.
     */
    private void updateStage() {
        if (stage == null) return;
        int[] notes = TunerCore.notes(instrument, 0);
        int manual = -1; int detected = -1;
        for (int index = 0; index < notes.length; index++) {
            int note = notes[index];
            if (note == selected) manual = index;
            if (note == target && receiving) detected = index;
        }
        int active = toneRequested && selected >= 0 ? manual : detected;
        stage.refresh(manual, active, completed, accurate());
    }

    /**
     * Requires a live, confirmed reading whose cents value is exactly 0. Any nonzero value,
     * however small, does not count.
     */
    private boolean accurate() {
        return receiving && lastConfirmed
                && readout.cents != null && readout.cents == 0D;
    }

    /**
     * A second call while the popup is open does nothing. resumeAfterPicker is also true when a
     * tone was going to hand back to capture, and it is computed before stop() clears
     * resumeAfterTone.
     */
    private void showPicker(View anchor) {
        if (pickerOpen) return;
        pickerOpen = true;
        resumeAfterPicker = capture.running() || resumeAfterTone; stop();
        LinearLayout list = column(); list.setPadding(0, 0, 0, dp(8));
        TextView paused = label(L10n.t("麦克风已暂停"), 12, 0xFF615E5C, false);
        paused.setPadding(dp(16), dp(12), dp(16), dp(6)); list.addView(paused);
        for (int kind : ORDER) {
            LinearLayout row = row(); row.setPadding(dp(16), 0, dp(16), 0);
            row.setClickable(true); row.setTag("tunerInstrument" + kind);
            row.addView(label(instrumentName(kind), 17, 0xFF1C1714, false),
                    new LinearLayout.LayoutParams(0, -2, 1));
            if (kind == instrument) {
                row.addView(new TunerViews.Glyph(this, "check", 0xFF1C1714),
                        new LinearLayout.LayoutParams(dp(18), dp(18)));
            }
            row.setSelected(kind == instrument);
            IosUi.describe(row, instrumentName(kind));
            row.setFocusable(true);
            row.setOnClickListener(view -> {
                // The instrument is assigned before dismiss(), so a restart triggered by the
                // dismiss listener already uses the new kind. Tuning 0 and an empty completed set
                // go with it.
                selected = -1; instrument = kind; tuning = 0; completed.clear();
                preferences.edit().putInt("instrument", instrument).putInt("tuning", 0).apply();
                picker.dismiss(); changedInstrument();
            });
            row.setMinimumHeight(dp(48)); list.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        android.content.res.Configuration c = getResources().getConfiguration();
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(list);
        // Popup height is 235 dp, or 280 dp at font scale 1.3 and above, plus the 9 dp margin that
        // holds the pointer tip above the list.
        int maximumHeight = 235, margin = 9;
        if (c.fontScale >= 1.3F) {
            maximumHeight = 280;
        }
        maximumHeight += margin;
        FrameLayout content = new FrameLayout(this);
        content.setClipChildren(false);
        // Triangle with its apex at the top centre and base along the bottom. It is drawn 100 dp
        // from the popup's left edge, above the list's top margin.
        View tip = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();
            protected void onDraw(Canvas canvas) {
                paint.setColor(ThemePalette.dark() ? 0xEF393637 : 0xF6FFFAF3);
                path.reset(); path.moveTo(getWidth() / 2F, 0F);
                path.lineTo(getWidth(), getHeight()); path.lineTo(0, getHeight());
                path.close(); canvas.drawPath(path, paint);
            }
        };
        FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(dp(25), dp(10), Gravity.TOP | Gravity.LEFT);
        tipParams.leftMargin = dp(100); content.addView(tip, tipParams);
        scroll.setBackground(PracticeToolUi.frosted(scroll, getWindow().getDecorView(),
                null, 30, false));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, -1);
        scrollParams.topMargin = dp(margin); content.addView(scroll, scrollParams);
        picker = new PopupWindow(content, dp(250), dp(maximumHeight), true);
        picker.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        picker.setOutsideTouchable(true);
        // Capture restarts only if it was active before and the activity is still resumed. The
        // flag is cleared either way so a later dismissal cannot reuse it.
        picker.setOnDismissListener(() -> {
            pickerOpen = false; PracticeToolUi.restorePopupFocus(anchor);
            if (resumeAfterPicker && resumed) begin();
            resumeAfterPicker = false;
        });
        // The small negative offsets pull the popup slightly left of and up over the anchor row.
        picker.showAsDropDown(anchor, -dp(4), -dp(6));
    }

    /**
     * Refreshes the header labels and state description for the new kind, clears the reading and
     * rebuilds the stage.
     */
    private void changedInstrument() {
        nameLabel.setText(instrumentName(instrument));
        View instrumentDescription = root.findViewWithTag("tunerInstrument");
        if (Build.VERSION.SDK_INT >= 30 && instrumentDescription != null)
            instrumentDescription.setStateDescription(instrumentName(instrument));
        subLabel.setText(instrument == 3 ? L10n.t("十二平均律")
                : instrument == 1 ? L10n.t("标准调弦 · 4 根弦 · 上滑演奏")
                : L10n.t("标准调弦 · {0} 根弦").replace("{0}",
                String.valueOf(TunerCore.notes(instrument, 0).length)));
        resetReading(); buildStage(); root.invalidate();
    }

    /**
     * Applies a settings change. As in onPause, a finite tone that is still sounding keeps playing
     * and only capture stops. Selection and progress are then reset, and instrument, tuning 0 and
     * reference are saved.
     */
    private void changed() {
        if (finiteTone && tone.active()) {
            resumeAfterTone = false; capture.stop();
        } else {
            stop();
        }
        selected = -1; completed.clear();
        preferences.edit().putInt("instrument", instrument).putInt("tuning", 0)
                .putInt("reference", reference).apply();
        if (hzLabel != null) hzLabel.setText("A4 · " + reference + " Hz");
        resetReading(); updateStage();
    }

    /**
     * Clears all per-reading state. card is null until build() creates it, so the card refresh is
     * skipped in that case.
     */
    private void resetReading() {
        lastTime = -1D; target = -1; receiving = false; lastConfirmed = false; readout.reset();
        if (card != null) { card.clear(); updateCard(); }
    }

    private void updateCard() {
        if (card == null) return;
        // active means capture runs and there is either a live reading or a retained cents value.
        // searching is the retained-value case with no live reading.
        boolean active = capture.running() && (receiving || readout.cents != null);
        boolean searching = active && !receiving;
        double cents = readout.cents != null ? readout.cents : 0D;
        int[] notes = TunerCore.notes(instrument, 0); int position = -1;
        for (int index = 0; index < notes.length; index++) {
            // This local shadows the reference field: it is the note of interest, the selected
            // note first and otherwise the detected target.
            int note = notes[index]; int reference = selected >= 0 ? selected : target;
            if (note == reference) position = index;
        }
        int focusNote = selected >= 0 ? selected : target;
        String note = focusNote < 0 ? "—" : TunerCore.name(focusNote);
        String text;
        // The status text is picked in priority order: tone playing, in tune, not receiving,
        // exactly zero but unconfirmed, then sharp or flat by the sign of cents.
        if (toneRequested) {
            text = L10n.t(selected >= 0 ? "指定弦试听中" : "参考音播放中");
        } else if (accurate()) {
            text = L10n.t("已调准");
        } else if (!receiving) {
            text = searching ? L10n.t("等待稳定音高") : selected < 0 ? L10n.t("自动检测") : L10n.t("听指定的弦");
        } else if (cents == 0D) {
            text = L10n.t("正在确认");
        } else {
            text = cents > 0D ? L10n.t("音偏高") : L10n.t("音偏低");
        }
        // The card gets the string number counted from the last note. With 6 notes, index 0
        // becomes 6 and index 5 becomes 1, and -1 means the note is not on this instrument.
        card.state(note, position >= 0 ? notes.length - position : -1,
                readout.cents != null ? readout.cents : 0D,
                readout.needle != null ? readout.needle : 0D,
                active, searching, accurate(), text,
                capture.running(), null);
        card.setContentDescription(L10n.t("调音读数") + "，"
                + (active ? note + " · " : "") + text);
        if (Build.VERSION.SDK_INT >= 30) {
            // Cents are truncated, not rounded: 12.7 reads "+12 ¢" and -3.4 reads "-3 ¢", since
            // negative values already carry their minus sign.
            card.setStateDescription(active ? (accurate() ? L10n.t("已调准")
                    : ((cents > 0D ? "+" : "") + (int) cents + " ¢")) : null);
        }
    }

    /**
     * Starting is refused while capture runs, a tone is requested or playing, a picker or settings
     * sheet is open, or the activity is not resumed. Each of those paths calls begin() again when
     * it ends.
     */
    private void begin() {
        if (capture.running() || toneRequested || tone.active()
                || pickerOpen || referenceDialog != null || !resumed) return;
        // Without the permission, request code 10 is sent once. onRequestPermissionsResult then
        // calls begin() again or shows the settings alert.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (!permissionAsked) {
                permissionAsked = true;
                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 10);
            }
            return;
        }
        // If focus is refused, a message is shown and capture is not started.
        if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            message(L10n.t("麦克风或音频正在被占用，请稍后重试。")); return;
        }
        // selected is passed through, so -1 starts automatic detection and a note number listens
        // for that string only.
        resetReading(); capture.start(instrument, tuning, reference, selected); updateCard();
    }

    /**
     * Acts as a play and stop switch. A pending or playing tone is released with resumeAfterTone
     * set, so toneChanged() hands control back to capture. A running capture is stopped. Otherwise
     * permissionAsked is cleared so begin() may prompt again.
     */
    private void toggle() {
        // Dropping the extra re-enables automatic restarts in onResume and toneChanged().
        getIntent().removeExtra("restoreSilent");
        if (tone.active() || toneRequested) {
            resumeAfterTone = true; toneRequested = false; tone.release(); toneChanged();
            return;
        } else if (capture.running()) {
            stop(); return;
        } else {
            permissionAsked = false;
        }
        begin();
    }

    @Override
    protected void onResume() {
        super.onResume(); resumed = true;
        // The "restoreSilent" extra suppresses the automatic start. Posting defers begin() until
        // after the resume has completed.
        if (card != null && !getIntent().getBooleanExtra("restoreSilent", false)) {
            card.post(this::begin);
        }
    }

    /**
     * capture is only null before onCreate assigns it. resumeAfterTone is cleared too, so a tone
     * that ends later does not restart listening.
     */
    private void stop() {
        if (capture == null) return;
        resumeAfterTone = false; toneRequested = false; tone.stop(); capture.stop();
        manager.abandonAudioFocusRequest(focus); resetReading(); updateStage();
    }

    public void failed(String detail) {
        // Capture, tone and focus are shut down before the error dialog is shown.
        stop();
        new AlertDialog.Builder(this).setTitle(L10n.t("无法开始调音"))
                .setMessage(detail).setPositiveButton(L10n.t("好"), null).show();
    }

    public void reading(TunerAnalyzer.Reading result) {
        // Readings are dropped while a tone is requested or audible, so the tuner does not measure
        // its own reference tone.
        if (tone.active() || toneRequested || !resumed) return;
        // Silence pushes an empty point. receiving drops only after 0.35 s without a voiced
        // reading: with lastTime 2.0, a silent result at 2.3 keeps it and one at 2.4 clears it.
        if (result.frequency <= 0D) {
            card.point(result.time, null, -1);
            readout.update(null, target, result.time);
            if (result.time - lastTime > 0.35D) receiving = false;
            updateCard(); updateStage(); return;
        }
        // A change of matched note pushes an empty point first, as silence does, before the new
        // value is plotted.
        if (target != result.target) card.point(result.time, null, -1);
        target = result.target; lastTime = result.time; receiving = true; lastConfirmed = result.confirmed;
        // fresh holds newly completed notes. For example, completed {40, 45} and a result of {40,
        // 45, 50} give fresh {50}, so the reward plays once.
        HashSet<Integer> fresh = new HashSet<>(result.completed); fresh.removeAll(completed);
        if (!completed.equals(result.completed)) { completed.clear(); completed.addAll(result.completed); }
        if (!fresh.isEmpty()) reward.play();
        readout.update(result.cents, result.target, result.time);
        card.point(result.time, result.cents, result.target); updateCard(); updateStage();
    }

    /**
     * Reconciles flags after any tone change. An ended finite tone clears its flags. An error
     * clears everything, releases focus and is shown either in the open sheet or as a dialog. With
     * no tone left, capture restarts through toggle() when it was running before; otherwise focus
     * is released and a new begin() is posted.
     */
    private void toneChanged() {
        if (finiteTone && !tone.active()) {
            finiteTone = false; toneRequested = false;
        }
        if (tone.error() != null) {
            resumeAfterTone = false; toneRequested = false; finiteTone = false;
            manager.abandonAudioFocusRequest(focus);
            if (referenceDialog != null && sheetError != null) {
                sheetError.setText(tone.error()); sheetError.setTextColor(0xFFD93025);
            } else {
                new AlertDialog.Builder(this).setMessage(tone.error())
                        .setPositiveButton(L10n.t("好"), null).show();
            }
        } else if (!tone.active() && !toneRequested) {
            if (resumeAfterTone && resumed) {
                resumeAfterTone = false; toggle();
            } else if (!capture.running() && !toneRequested) {
                manager.abandonAudioFocusRequest(focus);
                // Automatic listening is skipped while the sheet or picker is open, because their
                // dismiss listeners decide on resuming instead.
                if (resumed && referenceDialog == null && !pickerOpen
                        && !getIntent().getBooleanExtra("restoreSilent", false)) {
                    card.post(this::begin);
                }
            }
        }
        // Only an open sheet has a play label to update; the dismiss listener clears
        // sheetPlayLabel.
        if (referenceDialog != null && sheetPlayLabel != null) {
            sheetPlayLabel.setText(L10n.t(toneRequested ? "停止参考音" : "播放参考音"));
        }
        if (card != null) { updateCard(); updateStage(); }
    }

    private void playTone(int note) { playTone(note, false); }

    /**
     * A tone needs a resumed activity, a ready player and granted focus; each failure only shows a
     * message. A running capture is stopped and remembered in resumeAfterTone, and the |= keeps an
     * earlier pending resume.
     */
    private void playTone(int note, boolean fromStage) {
        if (!resumed || !tone.ready()) {
            message(tone.error() == null ? L10n.t("正在准备参考音，请稍后再试") : tone.error());
            return;
        }
        if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            message(L10n.t("音频正在被占用，请稍后重试")); return;
        }
        resumeAfterTone |= capture.running(); capture.stop(); resetReading();
        tone.instrument(instrument);
        // Only an accepted note sets the tone flags. A refusal leaves them false, and
        // toneChanged() then reports any tone error.
        if (tone.play(note, reference, toneVolume, true)) {
            finiteTone = true;
            toneRequested = true;
        }
        toneChanged();
    }

    /**
     * Clears the request before toneChanged() so its no-tone branch can restore capture or release
     * focus.
     */
    private void releaseTone() {
        toneRequested = false;
        tone.release();
        toneChanged();
    }

    /**
     * Opens the bottom settings sheet for reference pitch, tone note, octave and volume. Capture
     * is paused first, and resumeAfterSheet records whether to resume. Its dismiss listener
     * releases the tone and restarts listening.
     */
    private void referencePanel() {
        resumeAfterSheet = capture.running() || resumeAfterTone; stop();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        root.setPadding(dp(24), dp(4), dp(24), dp(24)); root.setClipChildren(false);
        View handle = new View(this); handle.setBackground(pill(0x4D808080, 3, Color.TRANSPARENT));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(36), dp(5));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL; root.addView(handle, handleParams);
        LinearLayout header = row();
        header.addView(new TunerViews.Glyph(this, "waveform", 0xFF1C1714),
                new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView title = label(L10n.t("调音设置"), 20, 0xFF1C1714, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = dp(8); header.addView(title, titleParams);
        FrameLayout close = new FrameLayout(this);
        close.addView(new TunerViews.Glyph(this, "xmark",
                        PracticeToolUi.tint()),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        IosUi.describe(close, L10n.t("关闭调音设置"));
        IosUi.press(close, dialog::dismiss);
        header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
        headerParams.topMargin = dp(33); root.addView(header, headerParams);
        // This local row shadows the readout field; it only holds the note and Hz pickers.
        LinearLayout readout = row(); readout.setBackground(pill(TunerViews.glass(0x73FFFFFF), 20, Color.TRANSPARENT));
        LinearLayout noteChoice = referenceChoice(sheetNote = label("", 16, 0xFF1C1714, false),
                PracticeToolUi.tint()); readout.addView(noteChoice, new LinearLayout.LayoutParams(0, -1, 1));
        View divider = new View(this); divider.setBackgroundColor(ThemePalette.dark() ? 0x33FFFFFF : 0x33000000);
        readout.addView(divider, new LinearLayout.LayoutParams(Math.max(1, dp(1)), dp(52)));
        LinearLayout hzChoice = referenceChoice(sheetHz = label("", 28, 0xFF1C1714, true), 0xFF1C1714);
        readout.addView(hzChoice, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams readoutParams = new LinearLayout.LayoutParams(-1, dp(82));
        readoutParams.topMargin = dp(14); root.addView(readout, readoutParams);
        LinearLayout picker = row(); picker.setGravity(Gravity.CENTER_VERTICAL);
        picker.setBackground(new InsetDrawable(pill(0x1A808080, 21, Color.TRANSPARENT), 0, dp(1), 0, dp(1)));
        picker.setPadding(dp(12), 0, dp(12), 0);
        picker.addView(label(L10n.t("八度"), 16, 0xFF615E5C, false));
        TextView down = label("−", 18, 0xFF1C1714, false); down.setGravity(Gravity.CENTER);
        sheetOctave = label(String.valueOf(toneOctave), 20, 0xFF1C1714, true); sheetOctave.setGravity(Gravity.CENTER);
        TextView up = label("+", 18, 0xFF1C1714, false); up.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams downParams = new LinearLayout.LayoutParams(dp(44), -1); downParams.leftMargin = dp(5);
        picker.addView(down, downParams); picker.addView(sheetOctave, new LinearLayout.LayoutParams(dp(28), -2));
        picker.addView(up, new LinearLayout.LayoutParams(dp(44), -1));
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(-2, dp(44)); pickerParams.topMargin = dp(14); pickerParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(picker, pickerParams);
        LinearLayout play = row(); play.setGravity(Gravity.CENTER);
        play.setClickable(true); play.setTag("tunerReferencePlay");
        GradientDrawable playBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFC27533, 0xFFA85C1F}); playBackground.setCornerRadius(dp(29));
        play.setBackground(playBackground);
        play.addView(sheetPlayIcon = new TunerViews.Glyph(this, "play", 0xFFFFFFFF),
                new LinearLayout.LayoutParams(dp(22), dp(22)));
        sheetPlayLabel = label(L10n.t(toneRequested ? "停止参考音" : "播放参考音"), 17, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams playLabelParams = new LinearLayout.LayoutParams(-2, -2);
        playLabelParams.leftMargin = dp(12); play.addView(sheetPlayLabel, playLabelParams);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(-1, dp(58));
        playParams.topMargin = dp(13);
        root.addView(referencePlaySurface(play), playParams);
        LinearLayout volume = row(); volume.addView(new TunerViews.Glyph(this, "speaker", 0xFF615E5C),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        // The slider maps 0..100 to a volume of 0..1, so 0.65 shows as 65. Only user moves are
        // applied and saved.
        SeekBar slider = new SeekBar(this); slider.setMax(100); slider.setProgress(Math.round(toneVolume * 100F));
        slider.setContentDescription(L10n.t("参考音音量"));
        PracticeToolUi.styleSlider(slider, 0xFFA85C1F);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
                if (!user) return; toneVolume = value / 100F; tone.volume(toneVolume);
                preferences.edit().putFloat("toneVolume", toneVolume).apply();
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(0, dp(44), 1);
        sliderParams.setMargins(-dp(7), 0, dp(3), 0); volume.addView(slider, sliderParams);
        volume.addView(new TunerViews.Glyph(this, "speaker3", 0xFF615E5C),
                new LinearLayout.LayoutParams(dp(22), dp(22)));
        LinearLayout.LayoutParams volumeParams = new LinearLayout.LayoutParams(-1, -2); volumeParams.topMargin = dp(9);
        root.addView(volume, volumeParams);
        LinearLayout note = row();
        note.addView(new TunerViews.Glyph(this, "info", 0xFF615E5C),
                new LinearLayout.LayoutParams(dp(14), dp(14)));
        sheetError = label(L10n.t("用于提供标准音高，可配合调音使用"), 12, 0xFF615E5C, false);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-2, -2);
        noteParams.leftMargin = dp(6); note.addView(sheetError, noteParams);
        LinearLayout.LayoutParams centeredNote = new LinearLayout.LayoutParams(-2, -2);
        centeredNote.topMargin = dp(7); centeredNote.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(note, centeredNote);
        // Writes the current choices into the sheet. In "440 Hz", the span starts after the three
        // digits, so only " Hz" is drawn at 53% size.
        Runnable refresh = () -> {
            String selectedNote = TONE_NAMES[toneNote] + toneOctave;
            sheetNote.setText(selectedNote);
            IosUi.describe(noteChoice, L10n.t("音名") + " · " + selectedNote);
            sheetOctave.setText(String.valueOf(toneOctave));
            String reference = this.reference + " Hz"; SpannableString span = new SpannableString(reference);
            span.setSpan(new RelativeSizeSpan(0.53F), String.valueOf(this.reference).length(), reference.length(), 0);
            sheetHz.setText(span); IosUi.describe(hzChoice, reference);
        };
        // Saves note, octave and reference, updates the header label, and replays the tone with
        // the new settings if one is playing.
        Runnable apply = () -> {
            refresh.run(); preferences.edit().putInt("toneNote", toneNote).putInt("toneOctave", toneOctave)
                    .putInt("reference", reference).apply(); hzLabel.setText("A4 · " + reference + " Hz");
            if (toneRequested) {
                // The note number is (octave + 1) × 12 + pitch class, so A4 gives 5 × 12 + 9 = 69.
                playTone((toneOctave + 1) * 12 + toneNote);
            }
        };
        IosUi.press(noteChoice, () -> {
            String[] names = new String[12];
            for (int i = 0; i < 12; i++) names[i] = TONE_NAMES[i] + toneOctave;
            PracticeToolUi.menu(this, noteChoice, names,
                    toneNote, 190, IosUi.glass(),
                    IosUi.label(), choice -> {
                        toneNote = choice; apply.run();
                    });
        });
        IosUi.press(hzChoice, () -> {
            String[] values = new String[15];
            // The menu lists 432 to 446 Hz, and its checked index is reference − 432, so 440 Hz
            // marks entry 8.
            for (int i = 0; i < 15; i++) values[i] = (432 + i) + " Hz";
            PracticeToolUi.menu(this, hzChoice, values,
                    reference - 432, 190, IosUi.glass(),
                    IosUi.label(), choice -> {
                        reference = 432 + choice; apply.run();
                    });
        });
        IosUi.describe(down, L10n.t("八度 −")); IosUi.describe(up, L10n.t("八度 +"));
        // The octave stays within 1..6, the same range used when loading it.
        IosUi.press(down, () -> { toneOctave = Math.max(1, toneOctave - 1); apply.run(); });
        IosUi.press(up, () -> { toneOctave = Math.min(6, toneOctave + 1); apply.run(); });
        refresh.run();
        play.setOnClickListener(view -> {
            if (toneRequested) releaseTone();
            else playTone((toneOctave + 1) * 12 + toneNote);
        });
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(root);
        scroll.setBackground(PracticeToolUi.frosted(scroll,
                getWindow().getDecorView(), null, 32, false));
        dialog.setContentView(scroll);
        Window window = dialog.getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM); window.setDimAmount(0.25F); window.setWindowAnimations(R.style.AppSheetAnimation);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility((ThemePalette.dark()
                ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // Dismissing releases any tone before deciding whether to resume capture, so toneChanged()
        // sees no open sheet and may also post begin().
        referenceDialog = dialog; dialog.setOnDismissListener(d -> {
            referenceDialog = null; sheetPlayLabel = null; releaseTone();
            if (resumeAfterSheet && resumed) begin(); resumeAfterSheet = false;
        });
        dialog.show(); android.content.res.Configuration c = getResources().getConfiguration();
        // The sheet spans the screen width minus 4 dp. Its height is 460 dp, or 590 dp at font
        // scale 1.3 and above, capped at screen height minus 24 dp.
        window.setLayout(getResources().getDisplayMetrics().widthPixels - dp(4),
                dp(Math.min(c.screenHeightDp - 24, c.fontScale >= 1.3F ? 590 : 460)));
        // With referenceDialog already set, this call syncs the play label and releases focus
        // without restarting capture.
        toneChanged();
    }

    /**
     * Wraps the play button over a hand-drawn rounded shadow. Negative margins let the shadow
     * spread 10 dp past each side and 8 dp above the button.
     */
    private FrameLayout referencePlaySurface(View content) {
        FrameLayout surface = new FrameLayout(this);
        surface.setClipChildren(false); surface.setClipToPadding(false);
        View shadow = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            protected void onDraw(Canvas canvas) {
                paint.setColor(0xFFA85C1F);
                paint.setShadowLayer(dp(10), 0F, dp(5), 0x43A85C1F);
                canvas.drawRoundRect(dp(10), dp(8), getWidth() - dp(10), dp(66), dp(29), dp(29),
                        paint);
            }
        }; shadow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // 使用软件层绘制按钮阴影。
        shadow.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(-1, dp(82));
        shadowParams.setMargins(-dp(10), -dp(8), -dp(10), 0); surface.addView(shadow, shadowParams);
        surface.addView(content, new FrameLayout.LayoutParams(-1, -1)); return surface;
    }

    /**
     * Shows a value with an up-down chevron. The caller attaches the menu that changes the value.
     */
    private LinearLayout referenceChoice(TextView value, int chevronColor) {
        LinearLayout row = row(); row.setGravity(Gravity.CENTER); row.addView(value);
        LinearLayout.LayoutParams chevron = new LinearLayout.LayoutParams(dp(12), dp(12));
        chevron.leftMargin = dp(4);
        row.addView(new TunerViews.Glyph(this, "chevron.up.down",
                chevronColor), chevron); return row;
    }

    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only code 10 from begin() is handled. A grant restarts capture if the activity is
        // resumed; a denial shows the settings alert.
        if (code == 10) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                if (resumed) begin();
            } else showPermissionAlert();
        }
    }

    private void showPermissionAlert() {
        // Only one alert is shown at a time; the dismiss listener clears the field.
        if (permissionDialog != null && permissionDialog.isShowing()) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column(); root.setPadding(dp(16), dp(23), dp(16), dp(16));
        root.setBackground(PracticeToolUi.frosted(root,
                getWindow().getDecorView(), null, 30, false));
        TextView title = label(L10n.t("无法使用麦克风"), 17, 0xFF1C1714, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2); titleParams.leftMargin = dp(12);
        root.addView(title, titleParams);
        TextView body = label(L10n.t("请在系统设置中允许练琴搭子使用麦克风。"), 16, 0xFF615E5C, false);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = dp(7); bodyParams.leftMargin = dp(12); bodyParams.rightMargin = dp(28);
        root.addView(body, bodyParams);
        // At font scale 1.3 and above, the two buttons stack vertically at full width. Otherwise
        // they share one row, each taking half the width.
        boolean stacked = getResources().getConfiguration().fontScale >= 1.3F;
        LinearLayout buttons = stacked ? column() : row();
        String[] labels = new String[] {L10n.t("取消"), L10n.t("打开系统设置")};
        for (int index = 0; index < 2; index++) {
            boolean open = index == 1;
            TextView button = label(labels[index], 15, PracticeToolUi.tint(), true);
            button.setTextColor(PracticeToolUi.tint());
            button.setGravity(Gravity.CENTER); button.setMinHeight(dp(48));
            button.setPadding(dp(8), dp(6), dp(8), dp(6));
            button.setBackground(pill(open ? IosUi.accentSoft(0.13F)
                    : IosUi.tertiaryFill(), 24, Color.TRANSPARENT));
            IosUi.describe(button, labels[index]);
            IosUi.press(button, () -> {
                dialog.dismiss();
                // The second button dismisses the alert and opens this app's system settings page
                // so the permission can be granted there.
                if (open) startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            });
            LinearLayout.LayoutParams buttonParams = stacked
                    ? new LinearLayout.LayoutParams(-1, -2)
                    : new LinearLayout.LayoutParams(0, -1, 1);
            if (open) {
                if (stacked) buttonParams.topMargin = dp(8);
                else buttonParams.setMarginStart(dp(8));
            }
            buttons.addView(button, buttonParams);
        }
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
        buttonsParams.topMargin = dp(16); root.addView(buttons, buttonsParams);
        dialog.setContentView(root); Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setDimAmount(0.3F);
        dialog.setOnDismissListener(d -> permissionDialog = null); permissionDialog = dialog; dialog.show();
        // Width is 326 dp, or the screen width minus 32 dp on narrower screens, with the height
        // wrapped to content.
        window.setLayout(Math.min(dp(326), getResources().getDisplayMetrics().widthPixels - dp(32)), -2);
    }
}
