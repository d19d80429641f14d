/*
 * Draws the play area of an instrument page as a custom View and picks one of five layouts from
 * the activity's state: a themed surface, a drum kit, chord pads with fingering diagrams, a bass
 * with note pads, or a two-row harp with octave and accidental buttons. The activity holds the
 * selection state and the nested PlaySurface reads it each time drawRoom runs. Rectangles come
 * from layout helpers such as chordPad, bassPad and melodyModifier. Harp strings are placed from
 * constant tables in a 1024 by 1536 reference frame that is scaled to the current width and harp
 * height.
 */
package com.garretro.takeandjam;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

public final class InstrumentActivity extends PageActivity {
    /**
     * Labels for the seven bass pads, in the same order as bassPad indices 0 to 6.
     */
    private static final String[] BASS_NAMES = {"C", "D", "E", "F", "G", "A", "B"};
    /**
     * Captions under the four harp buttons, passed through L10n.t. Order matters: indices 0 and 1
     * draw arrows, and 2 and 3 are tied to the sign of accidental.
     */
    private static final String[] MELODY_CONTROLS = {"八度 +", "八度 −", "按住 升号", "按住 降号"};
    /**
     * String x positions per column in a 1024-wide frame, shared by both harp rows and scaled by
     * width / 1024 when drawn.
     */
    private static final int[] HARP_X = {242, 300, 355, 411, 467, 523, 577, 629};
    /**
     * Top y of each string for row 0 and row 1 in a 1536-high frame, scaled by roof / 1536.
     */
    private static final int[][] HARP_TOP = {{262, 262, 257, 248, 237, 223, 208, 199}, {723, 723, 719, 710, 700, 686, 671, 661}};
    private static final int[][] HARP_END = {{522, 522, 522, 522, 520, 518, 515, 511}, {981, 981, 981, 980, 978, 976, 973, 969}};
    /**
     * Chord pad names, indexed the same way as the rows of GUITAR and UKE.
     */
    private static final String[] CHORDS = {"C", "G", "Dm", "Am", "Em", "F"};
    /**
     * One fingering row per chord, one entry per string: -1 draws a cross, 0 draws a circle, and a
     * positive value draws a dot on that fret.
     */
    private static final int[][] GUITAR = {{-1, 3, 2, 0, 1, 0}, {3, 2, 0, 0, 0, 3}, {-1, -1, 0, 2, 3, 1}, {-1, 0, 2, 2, 1, 0}, {0, 2, 2, 0, 0, 0}, {1, 3, 3, 2, 1, 1}};
    private static final int[][] UKE = {{0, 0, 0, 3}, {0, 2, 3, 2}, {2, 2, 1, 0}, {2, 0, 0, 0}, {0, 4, 3, 2}, {2, 0, 1, 0}};
    private int mode;
    /**
     * 1 selects the six-string GUITAR diagrams, 2 the four-string UKE ones and 6 the bass view.
     * Any other value falls through to the harp unless drums() holds.
     */
    private int instrument;
    /**
     * Index of the highlighted pad: 0 to 5 in the chord view and 0 to 6 in the bass view.
     */
    private int selected;
    private boolean accompany;
    /**
     * Octave shown on the upper harp row. The lower row is labelled one higher, so the default
     * gives "Oct 4" and "Oct 5".
     */
    private int octave = 4;
    /**
     * Only the sign is read here: a positive value lights the sharp button and a negative one
     * lights the flat button.
     */
    private int accidental;

    private final class PlaySurface extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Bitmaps are loaded once, when the view is constructed, from instrument and room() at
         * that moment. bass and kit stay null unless their instrument is active, and each is drawn
         * only in its matching branch.
         */
        final Bitmap bass = instrument == 6 ? IosArtwork.load(InstrumentActivity.this, "BassSunburst") : null;
        final Bitmap backdrop = IosArtwork.load(InstrumentActivity.this, room());
        final Bitmap kit = drums() ? IosArtwork.load(InstrumentActivity.this, "DrumKitCutout") : null;
        /**
         * Last pluck time in uptime milliseconds for each of the 16 harp strings, indexed row * 8
         * + col. An entry of 0 gives an age equal to the whole uptime, so that string shows no
         * glow.
         */
        final long[] ringing = new long[16];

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

    }
}
