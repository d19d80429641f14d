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
package com.garretro.takeandjam;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class InstrumentActivity extends PageActivity {
    /**
     * Height in dp of the rhythm cylinder and wheel on rhythm consoles. The non-rhythm branch
     * writes the same 92 as a literal, and WheelPair uses 112.
     */
    private static final float DRUM_RHYTHM_HEIGHT = 92f;

    /**
     * Only read in this code: running() picks the accompaniment hint text, and performanceBeat()
     * places the pocket progress knob while recording.
     */
    private CircleAudio audio;
    /**
     * Reassigned on every console() call so it always points at the column of the newest panel.
     */
    private LinearLayout consoleControls;
    private TextView tempo;
    private TextView status;
    private TextView record;
    private BeatDots beatDots;
    private FrameLayout pocketTransport;
    private View pocketTransportFace;
    private JamTimelineSlider pocketProgress;
    private TextView pocketBar;
    /**
     * Starting tempo; tap, the step buttons and the dialog all change it through setTempo.
     */
    private int bpm = 96;
    /**
     * Default 4 appears in both option sets (4/8/16/32 and 1/2/4/8), so one chip is highlighted in
     * either theme. In pocket mode a seek rewrites it as the bars left after the start bar.
     */
    private int bars = 4;
    /**
     * Used as the suffix of the per-instrument preference keys, such as "genre_" + instrument, so
     * each instrument keeps its own genre, mode and style.
     */
    private int instrument;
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
     * True while a take is recording; it locks the pickers, relabels the record chip and switches
     * the pocket icon to a stop square.
     */
    private boolean recording;
    /**
     * While true, the pocket play face draws a cross, and seeking on the pocket slider is ignored.
     */
    private boolean capturePreparing;
    private boolean saving;
    private PocketBandCapture pocket;
    /**
     * A recorded take still awaiting a save decision; while non-null, the console is locked and
     * the record chip shows the pending label.
     */
    private CircleAudio.Take pending;
    /**
     * Fed a seconds timestamp on each tap; its result is used only when positive.
     */
    private MetroCore.TapTempo tap = new MetroCore.TapTempo();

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

}
