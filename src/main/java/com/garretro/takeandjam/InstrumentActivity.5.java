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
package com.garretro.takeandjam;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class InstrumentActivity extends PageActivity {
    /**
     * bars is recomputed from the pocket arrangement after each take. countInTotal is the count-in
     * length in beats and is reset every time recording starts.
     */
    private int bpm = 96, instrument, bars = 4, selected, styleIndex, countInTotal = 4;
    private String captureId;
    /**
     * Performance beat read just before stopping, reset to 0 on each start. didFinish uses it to
     * advance the pocket start bar, and it must be non-negative for an automatic save.
     */
    private double lastCapturePhase;
    private PocketBandCapture pocket;
    private String pocketError;
    private boolean recording, saving, accompany, visible;
    /**
     * Stays null unless leaving was requested. When set, discarding or saving ends with
     * finishLeaving instead of a rebuild, and it also blocks the automatic pocket save.
     */
    private Boolean requestedHome;
    /**
     * A take waiting to be saved or discarded. While it is non-null the rhythm wheel ignores
     * touches.
     */
    private CircleAudio.Take pending;
    private String pendingSaveError;
    private Dialog sheet;
    private PlaySurface surface;
    private CircleAudio audio;
    /**
     * Background save threads post their results through this handler, so flags and views are only
     * changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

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
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * The artwork is chosen once, from the instrument and room current at construction.
         */
        final Bitmap bass = instrument == 6
                ? IosArtwork.load(InstrumentActivity.this, "BassSunburst") : null;
        final Bitmap backdrop = IosArtwork.load(InstrumentActivity.this, room());
        final Bitmap kit = drums()
                ? IosArtwork.load(InstrumentActivity.this, "DrumKitCutout") : null;
        /**
         * Start time in uptime milliseconds for each string or melody position. Zero means it
         * never rang.
         */
        final long[] ringing = new long[16];
        final HashMap<Integer, Float> previous = new HashMap<>();
        final HashMap<Integer, Integer> last = new HashMap<>();
        final HashSet<Integer> consumedPointers = new HashSet<>();
        private final HashMap<Integer, PointF> melodyPositions = new HashMap<>();
        private final LinkedHashMap<Integer, Integer> heldModifiers = new LinkedHashMap<>();
        private boolean wasAnimating;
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

    }

    private final class WheelPair {
        final LinearLayout row;
        WheelPair() {
            // Touches on the cylinder are forwarded to the wheel, and the wheel keeps the cylinder
            // so both repaint together.
            row = row(); RhythmWheel wheel = new RhythmWheel(); ConsoleCylinder cylinder = new ConsoleCylinder();
            cylinder.setOnTouchListener((view, event) -> wheel.onTouchEvent(event));
            wheel.cylinder = cylinder;
            row.addView(cylinder, new LinearLayout.LayoutParams(dp(44), dp(112)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(112), 1);
            params.leftMargin = dp(5);
            row.addView(wheel, params);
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
}
