/*
 * Turns touches on an instrument screen into notes and draws two decorative console views.
 * PlaySurface works out what each finger hit: drum faces, melody lanes with octave and accidental
 * controls, chord pads with a strummed note strip, or bass pads with a play area. It then plays
 * that through CircleAudio as an accompaniment chord, a held note or a one-shot sound(). Its
 * per-pointer maps fill on down and move and are emptied together on up or cancel. ConsoleCylinder
 * paints a ribbed cylinder whose phase follows styleIndex, and BeatDots shows the current beat or
 * count-in step.
 */
package com.garretro.takeandjam;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;

public final class InstrumentActivity extends PageActivity {
    /**
     * Array position is the pad index that selectPad stores in selected and chordPad lays out;
     * these six pads are activateControl entries 0 to 5.
     */
    private static final String[] CHORDS = {"C", "G", "Dm", "Am", "Em", "F"};
    /**
     * BASS_NAMES and BASS_NOTES are parallel, so selected 4 gives "G" and note 43; selected must
     * stay below 7 whenever BASS_NOTES[selected] is read.
     */
    private static final String[] BASS_NAMES = {"C", "D", "E", "F", "G", "A", "B"};
    private static final int[] BASS_NOTES = {36, 38, 40, 41, 43, 45, 47};

    /**
     * The coordinates are in an unscaled layout space that DrumProjection.frame maps to view
     * pixels; voice is passed to sound() as both arguments.
     */
    private record DrumFace(int voice, String name, int x, int y, int width, int height, int labelY) {
    }

    private int mode;
    private int instrument = 0;
    /**
     * Holds either a chord pad index (0 to 5) or a bass pad index (0 to 6), depending on the
     * instrument.
     */
    private int selected = 0;
    private boolean accompany;
    private boolean selectedForAccompaniment;
    private boolean recording;
    /**
     * Number of dots BeatDots draws while recording; otherwise it always draws 4.
     */
    private int countInTotal = 4;
    /**
     * Kept in range only by changeOctave's bounds.
     */
    private int octave = 4;
    /**
     * Always -1, 0 or 1, written only by updateAccidental.
     */
    private int accidental;

    private CircleAudio audio;
    private boolean capturePreparing;
    /**
     * While saving or while a take is pending, holds and chord-melody presses are skipped and
     * notes fall back to sound().
     */
    private boolean saving;
    private CircleAudio.Take pending;

    /**
     * Each step turns ConsoleCylinder's ribbing by π/6.
     */
    private int styleIndex = 0;

    private final class PlaySurface extends View {
        /**
         * Per lane 0 to 15, the uptimeMillis of the last press that went through accompaniment or
         * a hold.
         */
        final long[] ringing = new long[16];
        /**
         * Last fractional strip coordinate per pointer, used to find which note indexes a moving
         * finger crossed.
         */
        final HashMap<Integer, Float> previous = new HashMap<Integer, Float>();
        /**
         * Last lane or note index played per pointer, to avoid retriggering; in bass mode its mere
         * presence means the pointer has already played.
         */
        final HashMap<Integer, Integer> last = new HashMap<Integer, Integer>();
        /**
         * Pointers whose down landed on a control (octave button or chord pad); all their later
         * events are ignored until up.
         */
        final HashSet<Integer> consumedPointers = new HashSet<Integer>();
        private final HashMap<Integer, PointF> melodyPositions = new HashMap<Integer, PointF>();
        /**
         * Insertion order matters: updateAccidental lets the most recently pressed, still-held
         * modifier win.
         */
        private final LinkedHashMap<Integer, Integer> heldModifiers =
                new LinkedHashMap<Integer, Integer>();
        /**
         * Accidental chosen through accessibility entries 18 and 19; finger-held modifiers
         * override it.
         */
        private int accessibilityAccidental;
        private final PerformanceAccessibility accessibility;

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
            float scaleValue = d();
            // The lengths below are in units of d().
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
