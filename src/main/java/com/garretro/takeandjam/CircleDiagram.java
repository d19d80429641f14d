/*
 * Draws one of three views chosen by kind: a rotatable circle-of-fifths wheel (0), a staff with
 * clef and key signature (1), or a chord diagram drawn either as a fretboard (instrument 1 or 2)
 * or as a keyboard from note 36 to 84. The wheel's angle is kept in rotation, and both touch
 * handling and advance change it. slot() rounds that angle to the 30-degree sector under the top
 * pointer, and chordAt, degreeAt and drawWheel all read it to pick the seven highlighted slices.
 * All drawing shares the Paint p, so each routine sets the style, color and typeface it needs. The
 * static wheel artwork is prerendered into two bitmaps, which are rebuilt only when size or
 * density changes.
 */
package com.garretro.takeandjam;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

final class CircleDiagram extends View {
    /**
     * Ring boundaries as fractions of the wheel radius, innermost first. Ring r spans RADII[2 - r]
     * to RADII[3 - r], so ring 0 is the outer band from 0.60 to 0.78 and ring 2 the inner band
     * from 0.28 to 0.44. The touch code uses the same thresholds.
     */
    static final float[] RADII = {0.28f, 0.44f, 0.60f, 0.78f};
    /**
     * One opaque tint per sector index; drawWheel keeps only the RGB part and applies its own
     * alpha.
     */
    static final int[] PAPER = {
            0xffedd6c4, 0xffdbe8db, 0xffd4e3e3, 0xffd6dbe8, 0xffe3d9e8, 0xffedd6de,
            0xffefd9d1, 0xffebe0c7, 0xffdee6c7, 0xffd4e3cc, 0xffd1e0d9, 0xffe0ddcc
    };
    /**
     * Indexed by the scale degree 0–6 that degreeAt returns, with the table chosen by key.minor.
     */
    private static final String[] MAJOR_ROMAN = {"I", "ii", "iii", "IV", "V", "vi", "vii°"};
    private static final String[] MINOR_ROMAN = {"i", "ii°", "III", "iv", "v", "VI", "VII"};
    /**
     * Shared by nearly all drawing, so each routine resets the attributes it relies on, because
     * the one before may have left a shader, typeface or stroke style.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * One hit box per slice index ring * 12 + sector, refreshed on each draw.
     */
    final RectF[] labelBounds = new RectF[36];

    /**
     * Runs on a tap inside the knob, closer than 0.31 of the radius.
     */
    Runnable center;
    /**
     * Receives the slice index ring * 12 + sector of a tapped wedge, which is the same index
     * chordAt takes.
     */
    IntConsumer chordTap;

    CircleTheory.Key key;
    boolean seventh;
    /**
     * Wheel angle in radians. Positive values turn the wheel clockwise on screen, because canvas y
     * grows downward.
     */
    double rotation;
    /**
     * Angular velocity in radians per second, which advance uses to keep the wheel turning after a
     * fling.
     */
    double speed;
    /**
     * True while a finger is down; advance then does nothing, the roman numerals are hidden and
     * the outline is dashed.
     */
    boolean moving;
    /**
     * When set, advance keeps speed constant instead of letting it decay.
     */
    boolean automatic;
    IntConsumer choose;
    /**
     * Receives each change of rotation in radians.
     */
    DoubleConsumer turn;

    /**
     * 0 draws the wheel, 1 the key signature, and any other value a chord diagram.
     */
    int kind;
    int instrument;
    int[] notes;
    int[] frets;
    boolean bass;
    private float downX;
    private float downY;
    private double lastAngle;
    private long lastTime;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint baseTexturePaint = texturePaint(0.38f);
    private final Paint faceTexturePaint = texturePaint(0.23f);
    private final Typeface musicFont;
    private final Typeface wheelNormal = Typeface.create("serif", Typeface.NORMAL);
    private final Typeface wheelBold = Typeface.create("serif", Typeface.BOLD);
    private final Paint.FontMetrics wheelMetrics = new Paint.FontMetrics();
    private final String[] wheelLabels = new String[36];
    /**
     * Key of the cached wheelLabels. MIN_VALUE never matches a real key, so the first wheel draw
     * always fills the cache.
     */
    private int labelFifths = Integer.MIN_VALUE;
    private boolean labelMinor;
    private boolean labelSeventh;
    private int labelSlot = -1;
    /**
     * Density the cached wheel layers were built for.
     */
    private float cachedDensity;
    private Bitmap paper;
    private Bitmap wood;
    private Bitmap knob;
    private Bitmap wheelBack;
    private Bitmap wheelFront;

    CircleDiagram(Context context) {
        super(context);
        musicFont = Typeface.createFromAsset(context.getAssets(), "music-fonts/Bravura.otf");
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Called with the time since the last frame; it integrates speed into rotation. Unless
     * automatic is set, speed decays by exp(-3t), so after 0.5 s a fling keeps about 22% of its
     * speed. Below 0.01 rad/s the wheel stops updating.
     */
    void advance(double elapsedSeconds) {
        if (moving || Math.abs(speed) < 0.01) {
            return;
        }
        double delta = speed * elapsedSeconds;
        rotation += delta;
        if (!automatic) {
            speed *= Math.exp(-3.0 * elapsedSeconds);
        }
        if (turn != null) {
            turn.accept(delta);
        }
        invalidate();
    }

    /**
     * Rounds the rotation to the number of 30-degree steps turned counterclockwise, modulo 12,
     * which gives the sector now under the top pointer. Example: a rotation of -π/6 gives round(1)
     * = 1, and a rotation of 0.3 gives round(-0.57) = -1, which floorMod maps to 11.
     */
    int slot() {
        return Math.floorMod((int) Math.round(-rotation / (Math.PI / 6)), 12);
    }

    /**
     * Clears fling, drag and automatic turning together; called when a touch is cancelled.
     */
    void stopMotion() {
        speed = 0.0;
        moving = false;
        automatic = false;
    }

    /**
     * Takes a slice index ring * 12 + step. Step s stands for s fifths above C when s is 6 or
     * less, and s − 12 fifths when s is 7 to 11, so step 7 gives -5. Outside the highlighted
     * block, a slice names degree 0, 5 or 6 (by ring) of the key built from that count. Slices
     * inside the block around slot() are named as degrees of the current key instead.
     */
    CircleTheory.Chord chordAt(int slice) {
        int ring = slice / 12;
        int step = slice % 12;
        int fifthsFromC = step <= 6 ? step : step - 12;
        CircleTheory.Key slicer = new CircleTheory.Key(fifthsFromC, false);
        int rootDegree = ring == 0 ? 0 : ring == 1 ? 5 : 6;
        CircleTheory.Chord raw = slicer.chord(rootDegree, seventh, false);
        // Position of this slice relative to the pointer: 0 under it, 1 one step clockwise, 11 one
        // step counterclockwise.
        int relative = Math.floorMod(step - slot(), 12);
        if (ring == 2 ? relative == 0 : relative == 0 || relative == 1 || relative == 11) {
            // In a major key, ring 0 at relative 0, 1 and 11 gives degrees 0, 4 and 3, and ring 1
            // gives 5, 2 and 1. In a minor key, ring 1 carries 0, 4 and 3, and ring 0 carries 2, 6
            // and 5. Ring 2 takes degree 6 in major or 1 in minor. degreeAt uses the same table.
            int degree = ring == 2 ? (key.minor ? 1 : 6)
                    : ring == 0
                    ? key.minor ? (relative == 0 ? 2 : relative == 1 ? 6 : 5)
                    : relative == 0 ? 0 : relative == 1 ? 4 : 3
                    : key.minor ? (relative == 0 ? 0 : relative == 1 ? 4 : 3)
                    : relative == 0 ? 5 : relative == 1 ? 2 : 1;
            return key.chord(degree, seventh, false);
        }
        return raw;
    }

    /**
     * Draws a chord name centred at (x, y), shrunk to fit a 30-degree wedge. Its width is limited
     * to 82% of the chord across the wedge at this radius, and its 1.3 × size line height to 82%
     * of sectorWidth. The axis-aligned box of the rotated fit area is stored in
     * labelBounds[label].
     */
    void sectorLabel(Canvas canvas, CircleTheory.Chord chord, int label, float x, float y,
                     float radius, float centerAngle, float sectorWidth, float textScale) {
        float safeHeight = sectorWidth * 0.82f;
        float safeWidth = radius * 2f * (float) Math.sin(Math.PI / 12) * 0.82f;
        float textSize = 15f * textScale;
        p.setTextSize(textSize);
        float safeTextSize = textSize * Math.min(1f,
                Math.min(safeWidth / Math.max(1f, p.measureText(chord.name())),
                        safeHeight / (1.3f * textSize)));
        // Folds the wedge direction into [-90, 90) degrees so text is never upside down. A wedge
        // at the top (-90°) and one at the bottom (90°) both get 0 and read horizontally; one at 3
        // o'clock (0°) gets -90.
        double rotation = (((Math.toDegrees(centerAngle) + 90 + 90) % 180) + 180) % 180 - 90;
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate((float) rotation);
        p.setTextSize(safeTextSize);
        Paint.FontMetrics metrics = p.getFontMetrics();
        // Moving the baseline by half of ascent plus descent centres the glyphs vertically on the
        // anchor point.
        label(canvas, chord.name(), 0f, -(metrics.ascent + metrics.descent) / 2f,
                safeTextSize, 0xff30271f);
        canvas.restore();
        float cosine = Math.abs((float) Math.cos(Math.toRadians(rotation)));
        float sine = Math.abs((float) Math.sin(Math.toRadians(rotation)));
        // Half extents of the fit rectangle after rotation, found by projecting its sides with
        // |cos| and |sin|.
        float boundsWidth = (safeWidth * cosine + safeHeight * sine) / 2f;
        float boundsHeight = (safeWidth * sine + safeHeight * cosine) / 2f;
        labelBounds[label] = new RectF(x - boundsWidth, y - boundsHeight,
                x + boundsWidth, y + boundsHeight);
    }

    /**
     * Draws centred text in the theme's foreground version of color, using whatever typeface p
     * currently has.
     */
    void label(Canvas canvas, String text, float x, float y, float size, int color) {
        p.setColor(ThemePalette.foreground(color));
        p.setTextSize(size);
        p.setTextAlign(Paint.Align.CENTER);
        p.setStyle(Paint.Style.FILL);
        canvas.drawText(text, x, y, p);
    }

    /**
     * Works in a fixed unit space 255 wide, where staff lines are 14 apart and the top line sits
     * 56 above the bottom one. It first measures the vertical extent of clef and accidentals, then
     * scales that extent to the view and centres it.
     */
    private void drawSignature(Canvas canvas, float width, float height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // bass picks the clef glyph from the music font and its vertical offset. A positive fifths
        // count uses sharps; zero or negative uses flats.
        String clef = bass ? "\uE062" : "\uE050", accidental = key.fifths > 0 ? "♯" : "♭";
        float clefOffset = bass ? -42 : -14;
        Rect bounds = new Rect();
        Typeface previous = p.getTypeface();
        p.setTypeface(musicFont);
        p.setTextSize(56);
        p.getTextBounds(clef, 0, clef.length(), bounds);
        // The extent starts with the staff itself, -56 to 0, and is widened by the clef glyph.
        float minTop = Math.min(-56, bounds.top + clefOffset), maxBottom = Math.max(0, bounds.bottom + clefOffset);
        // Accidental positions in steps of 7 units (half a line gap) below the top line, in the
        // order the accidentals are written; bass selects its own table.
        int[] sharps = bass ? new int[]{2, 5, 1, 4, 7, 3, 6} : new int[]{0, 3, -1, 2, 5, 1, 4},
                flats = bass ? new int[]{6, 3, 7, 4, 8, 5, 9} : new int[]{4, 1, 5, 2, 6, 3, 7};
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(27);
        p.getTextBounds(accidental, 0, accidental.length(), bounds);
        for (int i = 0; i < Math.abs(key.fifths); i++) {
            // Example: the first sharp in the non-bass table has position 0, so its baseline is
            // -56 + 0 + 6 = -50, six units under the top line.
            float y = -56 + (key.fifths > 0 ? sharps : flats)[i] * 7 + 6;
            minTop = Math.min(minTop, y + bounds.top);
            maxBottom = Math.max(maxBottom, y + bounds.bottom);
        }
        float density = getResources().getDisplayMetrics().density, scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // The scale fits the extent into the height less 8 dp and the 255 units into the width. It
        // is capped at scaledDensity, so a large view does not enlarge the staff past the text
        // scale.
        float scale = Math.min(scaledDensity, Math.min(Math.max(1, height - density * 8) / (maxBottom - minTop), width / 255f));
        // Offset in unscaled units that centres the measured extent vertically; staff lines and
        // glyphs are placed relative to it.
        float staffY = (height / scale - (maxBottom - minTop)) / 2f - minTop;
        canvas.save();
        canvas.scale(scale, scale);
        p.setColor(ThemePalette.paint(0xff82776b));
        p.setStrokeWidth(1);
        for (int i = 0; i < 5; i++) {
            float y = staffY - i * 14;
            canvas.drawLine(15, y, width / scale - 15, y, p);
        }
        p.setTypeface(musicFont);
        p.setTextSize(56);
        p.setTextAlign(Paint.Align.LEFT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(ThemePalette.foreground(0xff30271f));
        canvas.drawText(clef, 18, staffY + clefOffset, p);
        p.setTypeface(Typeface.DEFAULT);
        for (int i = 0; i < Math.abs(key.fifths); i++) {
            // Accidentals step 23 units to the right, starting at x = 85, after the clef.
            label(canvas, accidental, 85 + i * 23, staffY - 56 + (key.fifths > 0 ? sharps : flats)[i] * 7 + 6, 27, 0xff30271f);
        }
        canvas.restore();
        // Restores the caller's typeface on the shared paint.
        p.setTypeface(previous);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight(), sp = getResources().getDisplayMetrics().scaledDensity;
        // The wheel is drawn as a width-by-width square, matching the touch code, which also
        // centres on width / 2.
        if (kind == 0) {
            drawWheel(canvas, width, width);
            return;
        }
        if (kind == 1) {
            drawSignature(canvas, width, height);
            return;
        }
        // Fretted diagram: one vertical line per entry in frets and five fret rows below a 40 sp
        // header.
        if (instrument == 1 || instrument == 2) {
            int[] values = frets;
            if (values != null) {
                int strings = values.length;
                float left = width * 0.14f, top = 40 * sp, gap = width * 0.72f / (strings - 1),
                        row = (height - top - 20 * sp) / 5;
                // Finds the lowest and highest fretted positions, ignoring open (0) and muted
                // (negative) strings. When every string is open or muted, maximum stays 0 and
                // start falls back to 1.
                int minimum = 99, maximum = 0;
                for (int fret : values) {
                    if (fret > 0) {
                        minimum = Math.min(minimum, fret);
                        maximum = Math.max(maximum, fret);
                    }
                }
                // Shapes that reach past fret 5 start the grid at their lowest fret. For frets {5,
                // 7, 7, 6, 5, 5}, start is 5 and a dot on fret 7 lands at row 7 − 5 + 0.5 = 2.5.
                int start = maximum > 5 ? minimum : 1;
                p.setColor(ThemePalette.paint(0xff82776b));
                p.setStrokeWidth(sp);
                for (int i = 0; i < strings; i++) {
                    float x = left + i * gap;
                    canvas.drawLine(x, top, x, top + 5 * row, p);
                }
                for (int i = 0; i <= 5; i++) {
                    float y = top + i * row;
                    canvas.drawLine(left, y, left + (strings - 1) * gap, y, p);
                }
                label(canvas, start + "品", left - 25 * sp, top + row / 2, 12 * sp, 0xff82776b);
                for (int i = 0; i < strings; i++) {
                    int fret = frets[i];
                    float x = left + i * gap;
                    if (fret <= 0) {
                        // Markers above the nut: × for negative values and ○ for 0.
                        label(canvas, fret < 0 ? "×" : "○", x, top - 12 * sp, 17 * sp, 0xff30271f);
                    } else {
                        p.setColor(ThemePalette.paint(0xffce8245));
                        canvas.drawCircle(x, top + (fret - start + .5f) * row, 7 * sp, p);
                    }
                }
            }
            return;
        }
        if (notes == null) {
            return;
        }
        // Notes 36 to 84 span four octaves plus a top C, which makes 29 white keys, hence width /
        // 29.
        float white = width / 29, whiteWidth = white, top = 20 * sp, blackHeight = height * .57f;
        int whiteIndex = 0;
        for (int note = 36; note <= 84; note++) {
            int octave = note % 12;
            // Pitch classes 1, 3, 6, 8 and 10 are black keys and are drawn in the second pass.
            if (octave == 1 || octave == 3 || octave == 6 || octave == 8 || octave == 10) {
                continue;
            }
            float x = whiteIndex * whiteWidth;
            p.setColor(ThemePalette.background(contains(note) ? 0xffedb269 : 0xffffffff));
            // Stopping one pixel short on the right leaves a visible gap between white keys.
            canvas.drawRect(x, top, x + whiteWidth - 1, height - 22 * sp, p);
            whiteIndex++;
        }
        // index counts the white keys already passed. A black key at index × w − 0.3w, 0.6w wide,
        // therefore straddles the boundary between the previous two white keys; for note 37, index
        // is 1 and the key spans 0.7w to 1.3w.
        int index = 0;
        for (int note = 36; note <= 84; note++) {
            int octave = note % 12;
            if (!(octave == 1 || octave == 3 || octave == 6 || octave == 8 || octave == 10)) {
                index++;
                continue;
            }
            float x = index * whiteWidth - whiteWidth * .3f;
            // Black keys are drawn after the white ones so they overlay them.
            p.setColor(contains(note) ? 0xffce8245 : 0xff101114);
            canvas.drawRect(x, top, x + whiteWidth * .6f, blackHeight, p);
        }
        label(canvas, "C2                 C3                 C4                 C5                 C6",
                width / 2, height - 3 * sp, 10 * sp, 0xff82776b);
    }

    /**
     * Linear scan, which needs notes to be non-null; onDraw checks that before calling.
     */
    boolean contains(int note) {
        for (int item : notes) {
            if (note == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each channel v to opacity × v + 255 × (1 − opacity) and forces alpha to 255, lightening
     * the bitmap toward white before the multiply blend. With 0.38, black becomes about 158 and
     * white stays 255, so a lower opacity gives a fainter texture.
     */
    private static Paint texturePaint(float opacity) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        float offset = 255 * (1 - opacity);
        paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                opacity, 0, 0, 0, offset,
                0, opacity, 0, 0, offset,
                0, 0, opacity, 0, offset,
                0, 0, 0, 0, 255
        }));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        return paint;
    }

    /**
     * Clips to clip and stretches the paper bitmap over bounds with the given filter. paper must
     * already be loaded, and drawWheel loads it before anything calls this.
     */
    private void multiplyTexture(Canvas canvas, Path clip, RectF bounds, Paint textureFilter) {
        canvas.save();
        canvas.clipPath(clip);
        canvas.drawBitmap(paper, null, bounds, textureFilter);
        canvas.restore();
    }

    /**
     * Returns the scale degree for a ring and a slot relative to the pointer, or -1 for slices
     * outside the seven highlighted ones. Rings 0 and 1 highlight relative slots 11, 0 and 1; ring
     * 2 highlights only 0.
     */
    int degreeAt(int ring, int slot) {
        if (ring == 2 ? slot != 0 : slot != 0 && slot != 1 && slot != 11) return -1;
        return ring == 2 ? key.minor ? 1 : 6 : ring == 0
                ? key.minor ? slot == 0 ? 2 : slot == 1 ? 6 : 5 : slot == 0 ? 0 : slot == 1 ? 4 : 3
                : key.minor ? slot == 0 ? 0 : slot == 1 ? 4 : 3 : slot == 0 ? 5 : slot == 1 ? 2 : 1;
    }

    /**
     * Like label, but with the serif wheel faces and an unthemed color. Vertical centring uses
     * font metrics written into a reused object.
     */
    private void textAt(Canvas canvas, String text, float x, float y, float size, boolean bold, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(bold ? wheelBold : wheelNormal);
        p.setTextSize(size);
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(color);
        p.getFontMetrics(wheelMetrics);
        canvas.drawText(text, x, y - (wheelMetrics.ascent + wheelMetrics.descent) / 2f, p);
    }

    /**
     * Draws, in order, the cached rear layer, the wedges and labels, the outline of the
     * highlighted block, a multiply texture over the face and the cached front layer, so that the
     * rim and knob cover the face.
     */
    private void drawWheel(Canvas canvas, float width, float height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The artwork loads once, on the first wheel draw; only wood is checked.
        if (wood == null) {
            wood = IosArtwork.load(getContext(), "CircleWoodRim");
            paper = IosArtwork.load(getContext(), "CirclePaperTexture");
            knob = IosArtwork.load(getContext(), "CircleBrassKnob");
        }
        float radius = Math.min(width, height) / 2f, centerX = width / 2f, centerY = height / 2f;
        ensureWheelLayers((int) width, (int) height);
        canvas.drawBitmap(wheelBack, 0f, 0f, bitmapPaint);
        Path face = new Path();
        float faceRadius = .78f * radius;
        face.addCircle(centerX, centerY, faceRadius, Path.Direction.CW);
        // Names depend on key, seventh and slot, so they are rebuilt only when one of these
        // changes. The replacements shorten chord-quality suffixes to symbols.
        if (labelFifths != key.fifths || labelMinor != key.minor || labelSeventh != seventh
                || labelSlot != slot()) {
            for (int i = 0; i < wheelLabels.length; i++) {
                wheelLabels[i] = chordAt(i).name().replace("dim", "°")
                        .replace("maj7", "△7").replace("m7b5", "ø7");
            }
            labelFifths = key.fifths;
            labelMinor = key.minor;
            labelSeventh = seventh;
            labelSlot = slot();
        }
        for (int ring = 0; ring < 3; ring++) for (int sector = 0; sector < 12; sector++) {
            // Highlighting uses the rounded slot while the geometry uses the exact rotation, so
            // the block snaps to whichever sectors lie within 15 degrees of the top pointer.
            int degree = degreeAt(ring, Math.floorMod(sector - slot(), 12));
            boolean highlighted = degree >= 0;
            // With rotation 0, sector 0 is centred at -90 degrees (straight up), and each wedge
            // spans ±15 degrees around its angle.
            double angle = sector * Math.PI / 6 - Math.PI / 2 + rotation;
            float outer = RADII[3 - ring] * radius, inner = RADII[2 - ring] * radius;
            float start = (float) Math.toDegrees(angle) - 15;
            Path path = new Path();
            // Going forward along the outer arc and back along the inner arc traces the ring
            // segment as one closed outline.
            path.arcTo(new RectF(centerX - outer, centerY - outer, centerX + outer, centerY + outer), start, 30, false);
            path.arcTo(new RectF(centerX - inner, centerY - inner, centerX + inner, centerY + inner), start + 30, -30, false);
            path.close();
            p.setStyle(Paint.Style.FILL);
            if (highlighted) {
                p.setColor(0xa3facc7a);
            } else {
                int alpha = ring == 0 ? 122 : 148;
                // Wedges that are not highlighted keep their sector tint with a translucent alpha,
                // slightly lighter on the outer ring.
                p.setColor((PAPER[sector] & 0xffffff) | (alpha << 24));
            }
            canvas.drawPath(path, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(.65f * getResources().getDisplayMetrics().density);
            p.setColor(0x3d4f3d29);
            canvas.drawPath(path, p);
            String text = wheelLabels[ring * 12 + sector];
            float band = (RADII[2 - ring] + RADII[3 - ring]) * radius / 2f, x = centerX + (float) Math.cos(angle) * band, y = centerY + (float) Math.sin(angle) * band;
            // The size grows with the radius by ring, with a floor of 5.6 dp.
            float size = Math.max(8f * getResources().getDisplayMetrics().density * .7f, ring == 0 ? radius * .065f : ring == 1 ? radius * .058f : radius * .043f);
            // Highlighted names are raised 3.2 dp to leave room for the roman numeral drawn
            // beneath them.
            textAt(canvas, text, x, y - (highlighted ? 4f * getResources().getDisplayMetrics().density * .8f : 0), size, highlighted, 0xff261f17);
            RectF bounds = labelBounds[ring * 12 + sector];
            if (bounds == null) {
                labelBounds[ring * 12 + sector] = bounds = new RectF();
            }
            // The hit box is the unrotated text width by the font size, measured with the paint
            // that textAt just configured.
            bounds.set(x - p.measureText(text) / 2f, y - size / 2f, x + p.measureText(text) / 2f, y + size / 2f);
            if (highlighted) {
                String roman = (key.minor ? MINOR_ROMAN : MAJOR_ROMAN)[degree];
                // Roman numerals are hidden while the finger is down.
                if (!moving) {
                    textAt(canvas, roman, x, y + .04f * radius, Math.max(7, .03f * radius), true, 0xff594021);
                }
            }
        }
        Path lines = new Path();
        // The seven highlighted slices as {ring, step relative to the pointer}. active stores them
        // as ring * 12 + step, the same encoding as the slice index.
        int[][] diatonic = {{0, 11}, {0, 0}, {0, 1}, {1, 11}, {1, 0}, {1, 1}, {2, 0}};
        HashSet<Integer> active = new HashSet<>();
        for (int[] slice : diatonic) {
            active.add(slice[0] * 12 + slice[1]);
        }
        int slot = slot();
        for (int[] slice : diatonic) {
            int ring = slice[0], step = slice[1];
            // Same angle formula as for the wedges, with sector = step + slot.
            double angle = (step + 12) % 12 * Math.PI / 6 - Math.PI / 2
                    + slot * Math.PI / 6 + rotation;
            float outer = RADII[3 - ring] * radius, inner = RADII[2 - ring] * radius, start = (float) Math.toDegrees(angle) - 15;
            // above is the neighbour one ring inward and below the neighbour one ring outward.
            // Arcs and radial sides are drawn only where the neighbour is not highlighted, so the
            // path traces just the block's perimeter. Example: ring 2, step 0 has ring 1, step 0
            // outward, so only its inner arc and both sides are drawn.
            boolean above = active.contains((ring + 1) * 12 + step), below = ring > 0 && active.contains((ring - 1) * 12 + step);
            if (!above) {
                // forceMoveTo starts each arc as a new contour, so separate edges are not joined
                // by stray lines.
                lines.arcTo(new RectF(centerX - inner, centerY - inner, centerX + inner, centerY + inner), start, 30, true);
            }
            if (!below) {
                lines.arcTo(new RectF(centerX - outer, centerY - outer, centerX + outer, centerY + outer), start, 30, true);
            }
            for (int side : new int[]{-1, 1}) if (!active.contains(ring * 12 + Math.floorMod(step + side, 12))) {
                double boundary = angle + side * Math.PI / 12;
                lines.moveTo(centerX + (float) Math.cos(boundary) * inner, centerY + (float) Math.sin(boundary) * inner);
                lines.lineTo(centerX + (float) Math.cos(boundary) * outer, centerY + (float) Math.sin(boundary) * outer);
            }
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.6f * getResources().getDisplayMetrics().density);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setColor(0xffad631f);
        // The outline is dashed while the wheel is being dragged.
        if (moving) {
            p.setPathEffect(new DashPathEffect(new float[]{
                    4f * getResources().getDisplayMetrics().density,
                    3f * getResources().getDisplayMetrics().density}, 0));
        }
        canvas.drawPath(lines, p);
        // Clears the dash so later strokes on the shared paint are solid.
        p.setPathEffect(null);
        multiplyTexture(canvas, face, new RectF(centerX - faceRadius, centerY - faceRadius,
                centerX + faceRadius, centerY + faceRadius), faceTexturePaint);
        canvas.drawBitmap(wheelFront, 0f, 0f, bitmapPaint);
    }

    /**
     * Rebuilds the rear and front bitmaps only when the view size or density changes. The rear
     * layer holds the shadowed disc and the textured face; the front layer holds the rim
     * highlight, wood rim, knob and top pointer. p is left with fill style and no shader or
     * shadow.
     */
    private void ensureWheelLayers(int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        if (wheelBack != null && wheelBack.getWidth() == width && wheelBack.getHeight() == height
                && cachedDensity == density) {
            return;
        }
        float radius = Math.min(width, height) / 2f, centerX = width / 2f, centerY = height / 2f;
        Bitmap rear = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas rearCanvas = new Canvas(rear);
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(0xffe8decb);
        // The disc is drawn twice, once with a wide soft shadow and once with a tight darker one,
        // so the two shadows stack.
        p.setShadowLayer(.075f * radius, 0, .07f * radius, 0x752a180b);
        rearCanvas.drawCircle(centerX, centerY, .94f * radius, p);
        p.setShadowLayer(.018f * radius, 0, .018f * radius, 0x33000000);
        rearCanvas.drawCircle(centerX, centerY, .94f * radius, p);
        p.clearShadowLayer();
        p.setColor(0xfff0e6d1);
        rearCanvas.drawCircle(centerX, centerY, .78f * radius, p);
        Path clip = new Path();
        clip.addCircle(centerX, centerY, .78f * radius, Path.Direction.CW);
        multiplyTexture(rearCanvas, clip, new RectF(centerX - .78f * radius, centerY - .78f * radius,
                centerX + .78f * radius, centerY + .78f * radius), baseTexturePaint);

        Bitmap front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas frontCanvas = new Canvas(front);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, .012f * radius));
        p.setShader(new LinearGradient(centerX - .78f * radius, centerY - .78f * radius,
                centerX + .78f * radius, centerY + .78f * radius, 0x9effffff, 0xb8754719, Shader.TileMode.CLAMP));
        frontCanvas.drawCircle(centerX, centerY, .78f * radius, p);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setAlpha(255);
        // The wood rim spans the full width over a band 2 × radius tall, which fills the square
        // view.
        frontCanvas.drawBitmap(wood, null, new RectF(0f, centerY - radius, width, centerY + radius), p);
        frontCanvas.drawBitmap(knob, null, new RectF(centerX - .62f * radius / 2f,
                centerY - .62f * radius / 2f, centerX + .62f * radius / 2f, centerY + .62f * radius / 2f), p);
        // Pointer: a small dome-topped shape whose tip points toward the centre, placed 0.91 of
        // the radius above the centre, inside the rim band.
        float small = .14f * radius;
        Path dome = new Path();
        float left = centerX - small / 2f, top = centerY - .91f * radius - small / 2f;
        dome.moveTo(centerX, top + small);
        dome.lineTo(left + .12f * small, top + .16f * small);
        dome.quadTo(centerX, top - .05f * small, left + .88f * small, top + .16f * small);
        dome.close();
        p.setShadowLayer(6f, 0, 4f, 0x85000000);
        p.setShader(new LinearGradient(left, top, left + small, top + small,
                new int[]{0xff6b360f, 0xffffe89e, 0xffb86e24, 0xffffc757, 0xff57290b},
                new float[]{0, .25f, .53f, .72f, 1}, Shader.TileMode.CLAMP));
        frontCanvas.drawPath(dome, p);
        p.clearShadowLayer();
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.3f * getResources().getDisplayMetrics().density);
        p.setColor(0xff57290b);
        frontCanvas.drawPath(dome, p);
        p.setStyle(Paint.Style.FILL);

        // The cached fields are assigned only after both bitmaps are finished.
        wheelBack = rear;
        wheelFront = front;
        cachedDensity = density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the wheel handles touches, with coordinates taken relative to the centre at (width
        // / 2, width / 2).
        if (kind != 0) {
            return super.onTouchEvent(event);
        }
        float x = event.getX() - getWidth() / 2f, y = event.getY() - getWidth() / 2f,
                radius = getWidth() / 2f;
        double angle = Math.atan2(y, x);
        long now = event.getEventTime();
        // Grabbing the wheel stops any fling and keeps the parent from treating the gesture as a
        // scroll.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            lastAngle = angle;
            lastTime = now;
            moving = true;
            speed = 0;
            automatic = false;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Drags closer than 0.28 of the radius are ignored because the angle swings wildly near
        // the centre; lastAngle then stays at the last valid point.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.hypot(x, y) > radius * .28) {
            // Wraps the angle change into (-π, π] so crossing the ±π seam does not count as a full
            // turn: going from 3.1 to -3.1 rad gives about +0.083, not -6.2.
            double delta = Math.atan2(Math.sin(angle - lastAngle), Math.cos(angle - lastAngle));
            // Speed is this step's delta over the elapsed time, with time floored at 1 ms and
            // speed clamped to ±18 rad/s. On release, it becomes the fling speed.
            speed = Math.max(-18, Math.min(18, delta / Math.max(.001, (now - lastTime) / 1000.0)));
            rotation += delta;
            lastAngle = angle;
            lastTime = now;
            if (turn != null) {
                turn.accept(delta);
            }
            invalidate();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            moving = false;
            // With system animations turned off, releasing the wheel leaves no fling.
            if (!ValueAnimator.areAnimatorsEnabled()) {
                speed = 0;
            }
            getParent().requestDisallowInterceptTouchEvent(false);
            // Moves under 12 dp count as taps and stop the wheel.
            if (Math.hypot(event.getX() - downX, event.getY() - downY)
                    < 12f * getResources().getDisplayMetrics().density) {
                speed = 0;
                if (Math.hypot(x, y) > radius * .79) {
                    // Taps on the rim select nothing.
                } else if (Math.hypot(x, y) < radius * .31) {
                    if (center != null) {
                        center.run();
                    }
                } else {
                    // Removes the rotation and adds 105 degrees, so sector 0's wedge from -105 to
                    // -75 maps to 0 to 30. A tap straight up with rotation 0 gives 15 / 30, which
                    // floors to 0.
                    int sector = Math.floorMod((int) Math.floor((Math.toDegrees(angle - rotation) + 105) / 30), 12);
                    // These thresholds match RADII: below 0.44 is ring 2, below 0.60 ring 1, and
                    // otherwise ring 0.
                    int ring = Math.hypot(x, y) < radius * .44 ? 2 : Math.hypot(x, y) < radius * .60 ? 1 : 0;
                    if (chordTap != null) {
                        chordTap.accept(ring * 12 + sector);
                    }
                }
            } else if (turn != null) {
                // After a drag, the turn callback receives a zero delta.
                turn.accept(0);
            }
            performClick();
            return true;
        }
        // A cancelled gesture clears all motion and releases the parent.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            stopMotion();
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
