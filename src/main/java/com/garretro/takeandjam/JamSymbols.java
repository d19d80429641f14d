/*
 * Draws a fixed set of named pictograms with Canvas calls in a 24-by-24 unit space. draw fits the
 * largest centred square into the given rectangle and scales the canvas so one unit equals that
 * square's side divided by 24. It then hands off to shape, which picks the glyph by name and
 * switches the shared Paint between fill and stroke as each glyph needs. view and drawable wrap
 * draw so a symbol can sit in a layout or be used wherever a Drawable is expected, and both
 * repaint from scratch on every draw. A name that no case handles draws a small centred dot
 * instead of failing.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Draws named symbols as flat single-colour pictograms on a 24-unit grid,
 * scaled to fit the given bounds.
 */
final class JamSymbols {
    private JamSymbols() {}

    /**
     * Symbol names for callers to offer. shape also answers to a few names that are not in this
     * array, and any other string draws the fallback dot.
     */
    static final String[] NAMES = {
            "guitars.fill", "pianokeys", "sparkles", "text.alignleft", "photo",
            "arrow.triangle.2.circlepath", "trash", "square.and.pencil",
            "music.note.list", "slider.horizontal.3", "slider.vertical.3",
            "plus", "mic.fill", "chevron.up", "chevron.down",
            "speaker.fill", "speaker.wave.3.fill", "person.fill", "clock",
            "metronome", "music.note", "arrow.counterclockwise",
            "play.fill", "pause.fill", "xmark", "checkmark",
            "ellipsis", "lock.fill", "square.and.arrow.down",
            "square.and.arrow.up", "photo.badge.plus", "drum.fill", "headphones"
    };

    /**
     * All coordinates in shape are in these units, so every shape stays within 0..24 on both axes
     * whatever the pixel size.
     */
    private static final float GRID = 24f;

    /**
     * Works on the shorter side of bounds, so wide or tall bounds leave empty margins. For
     * example, bounds 0,0,100,48 give size 48 and unit 2, and the translate moves the origin to
     * (26,0), so the glyph covers x 26..74. Stroke widths set in shape are grid units and scale
     * too, so 2 becomes 4 px. An empty or inverted rectangle returns before any scale by zero.
     * save and restore keep the translate and scale from reaching the caller's later drawing.
     */
    static void draw(Canvas canvas, String name, RectF bounds, int color) {
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) return;
        float unit = size / GRID;
        // A fresh Paint on each call means style and width changes made inside shape never carry
        // over to the next symbol. Round caps and joins apply to every stroke.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.save();
        canvas.translate(bounds.centerX() - size / 2f, bounds.centerY() - size / 2f);
        canvas.scale(unit, unit);
        shape(canvas, name, paint);
        canvas.restore();
    }

    /**
     * Fills whatever size the layout gives the view and re-reads the width and height on each
     * onDraw. Name and colour are captured when the view is created, so showing a different symbol
     * needs a new view.
     */
    static View view(Context context, String name, int color) {
        return new View(context) {
            @Override protected void onDraw(Canvas canvas) {
                JamSymbols.draw(canvas, name, new RectF(0, 0, getWidth(), getHeight()), color);
            }
        };
    }

    /**
     * Reads getBounds on every draw, so bounds must be set before drawing; unset, empty bounds
     * give size 0 and nothing is drawn. setAlpha and setColorFilter leave the output unchanged, so
     * the colour given here is always the one painted. Translucent is reported because only the
     * glyph's pixels are covered.
     */
    static Drawable drawable(String name, int color) {
        return new Drawable() {
            @Override public void draw(Canvas canvas) {
                JamSymbols.draw(canvas, name, new RectF(getBounds()), color);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Width is in grid units because draw has already scaled the canvas.
     */
    private static void stroke(Paint p, float width) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
    }

    private static void fill(Paint p) { p.setStyle(Paint.Style.FILL); }

    private static void line(Canvas c, Paint p, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, p);
    }

    /**
     * pts holds x,y pairs and needs at least one pair with an even count, or the indexing runs
     * past the array. The path is left open, so a stroke draws a polyline and a fill joins the
     * ends implicitly.
     */
    private static void poly(Canvas c, Paint p, float... pts) {
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) path.lineTo(pts[i], pts[i + 1]);
        c.drawPath(path, p);
    }

    /**
     * The closing segment makes a stroked outline meet its start point with a join, not two loose
     * caps.
     */
    private static void polyClosed(Canvas c, Paint p, float... pts) {
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) path.lineTo(pts[i], pts[i + 1]);
        path.close();
        c.drawPath(path, p);
    }

    private static void rrect(Canvas c, Paint p, float l, float t, float r, float b, float radius) {
        c.drawRoundRect(l, t, r, b, radius, radius, p);
    }

    /**
     * The head is an oval 2*head wide and 1.5*head tall. Its right edge sits 0.6 past the stem so
     * the stem meets it. For music.note (stemX 15.5, headY 17.5, head 3) the oval spans x
     * 9.5..16.1 and y 15.25..19.75. The paint is left in 1.8-wide stroke style, which is why
     * callers switch to fill before drawing the flag.
     */
    private static void note(Canvas c, Paint p, float stemX, float top, float headY, float head) {
        fill(p);
        c.drawOval(stemX - head * 2f + 0.6f, headY - head * 0.75f,
                stemX + 0.6f, headY + head * 0.75f, p);
        stroke(p, 1.8f);
        line(c, p, stemX, headY, stemX, top);
    }

    /**
     * (dx,dy) is the pointing direction and should be close to unit length. The base point lies 3
     * units behind the tip, and the wings sit 3 units to each side of it. For example, tip
     * (17.5,5.2) with direction (0.9,0.45) gives base (14.8,3.85), offset (-1.35,2.7), and wings
     * (13.45,6.55) and (16.15,1.15). The path is open, so with a stroke it draws a V.
     */
    private static void arrowHead(Canvas c, Paint p, float tipX, float tipY, float dx, float dy) {
        float l = 3f;
        float bx = tipX - dx * l, by = tipY - dy * l;
        float px = -dy * l, py = dx * l;
        poly(c, p, bx + px, by + py, tipX, tipY, bx - px, by - py);
    }

    /**
     * Each case sets the paint style before its first draw, because the paint arrives in whatever
     * state the last step left it. A String switch compares with equals and throws
     * NullPointerException on a null name.
     */
    private static void shape(Canvas c, String name, Paint p) {
        switch (name) {
            case "guitars.fill":
                fill(p);
                polyClosed(c, p, 1, 22, 3.2f, 11f, 5f, 11f, 5.4f, 14.5f, 7.6f, 14.5f, 8f, 22, 6.2f, 19.5f, 4.4f, 19.5f);
                polyClosed(c, p, 16, 22, 16.4f, 14.5f, 18.6f, 14.5f, 19f, 11f, 20.8f, 11f, 23f, 22, 19.6f, 19.5f, 17.8f, 19.5f);
                c.drawOval(9, 14, 15, 22, p);
                c.drawCircle(12, 11.2f, 2.6f, p);
                c.drawRect(11.2f, 2.5f, 12.8f, 10f, p);
                c.drawRoundRect(10.2f, 0.8f, 13.8f, 3.6f, 1f, 1f, p);
                c.drawRect(3.6f, 3.5f, 4.8f, 11.5f, p);
                c.drawRect(19.2f, 3.5f, 20.4f, 11.5f, p);
                c.drawRect(2.9f, 1.5f, 5.5f, 4.2f, p);
                c.drawRect(18.5f, 1.5f, 21.1f, 4.2f, p);
                break;

            case "pianokeys":
                stroke(p, 2f);
                rrect(c, p, 3.5f, 4, 20.5f, 20, 2.5f);
                line(c, p, 9.2f, 4, 9.2f, 20);
                line(c, p, 14.8f, 4, 14.8f, 20);
                fill(p);
                rrect(c, p, 7.3f, 4, 11.1f, 13, 1);
                rrect(c, p, 12.9f, 4, 16.7f, 13, 1);
                break;

            case "sparkles":
                fill(p);
                star(c, p, 10, 13, 8, 2.2f);
                star(c, p, 18.5f, 5.5f, 4, 1.1f);
                star(c, p, 18, 18.5f, 3.2f, 0.9f);
                break;

            case "text.alignleft":
                stroke(p, 2.2f);
                line(c, p, 4, 6, 20, 6);
                line(c, p, 4, 10.7f, 14, 10.7f);
                line(c, p, 4, 15.3f, 20, 15.3f);
                line(c, p, 4, 20, 14, 20);
                break;

            case "photo":
            case "photo.badge.plus":
                stroke(p, 2f);
                // The badge variant narrows the frame to right 18 and the landscape to x 16.5.
                // This leaves room for the plus centred at (19,17). The bottom edge works out to
                // 19 in both variants.
                rrect(c, p, 3, 5, name.equals("photo") ? 21 : 18, 19.5f - 0.5f, 2.5f);
                fill(p);
                c.drawCircle(8, 10, 1.7f, p);
                polyClosed(c, p, 4.5f, 17.5f, 9.5f, 12.5f, 12.2f, 15, 14.5f, 12.8f,
                        name.equals("photo") ? 19.5f : 16.5f, 17.5f);
                if (name.equals("photo.badge.plus")) {
                    stroke(p, 2f);
                    line(c, p, 19, 13, 19, 21);
                    line(c, p, 15, 17, 23, 17);
                }
                break;

            case "arrow.triangle.2.circlepath":
                stroke(p, 2f);
                RectF ring = new RectF(4.5f, 4.5f, 19.5f, 19.5f);
                // Angles run clockwise from the +x axis on the y-down canvas. Two 110° arcs
                // starting at 200° and 20° leave 70° gaps on the right and left, where the
                // arrowheads sit.
                c.drawArc(ring, 200, 110, false, p);
                c.drawArc(ring, 20, 110, false, p);
                arrowHead(c, p, 17.5f, 5.2f, 0.9f, 0.45f);
                arrowHead(c, p, 6.5f, 18.8f, -0.9f, -0.45f);
                break;

            case "trash":
                stroke(p, 2f);
                line(c, p, 4, 6.5f, 20, 6.5f);
                poly(c, p, 9, 6.5f, 9, 4, 15, 4, 15, 6.5f);
                poly(c, p, 6, 6.5f, 7, 20, 17, 20, 18, 6.5f);
                line(c, p, 10, 10, 10, 16.5f);
                line(c, p, 14, 10, 14, 16.5f);
                break;

            case "square.and.pencil":
                stroke(p, 2f);
                poly(c, p, 11, 4.5f, 6, 4.5f, 4.5f, 6, 4.5f, 18, 6, 19.5f, 18, 19.5f, 19.5f, 18, 19.5f, 13);
                stroke(p, 2f);
                polyClosed(c, p, 10, 14, 10.4f, 11, 18.3f, 3.2f, 20.8f, 5.7f, 13, 13.6f);
                break;

            case "music.note.list":
                stroke(p, 2f);
                line(c, p, 3.5f, 6, 12, 6);
                line(c, p, 3.5f, 11, 12, 11);
                line(c, p, 3.5f, 16, 9, 16);
                note(c, p, 20, 5, 17.5f, 2.6f);
                fill(p);
                polyClosed(c, p, 20, 5, 22.5f, 7.5f, 22.5f, 9.5f, 20, 8);
                break;

            case "slider.horizontal.3":
                stroke(p, 2f);
                for (int i = 0; i < 3; i++) {
                    float y = 6 + 6 * i;
                    // Knob position for row i, taken from the table {16, 8, 14}. The fill for the
                    // knob has to be undone at the end of each pass so the next row's track is
                    // stroked, not filled.
                    float knobX = new float[]{16, 8, 14}[i];
                    line(c, p, 3.5f, y, 20.5f, y);
                    fill(p);
                    c.drawCircle(knobX, y, 2.6f, p);
                    stroke(p, 2f);
                }
                break;

            case "slider.vertical.3":
                stroke(p, 2f);
                for (int i = 0; i < 3; i++) {
                    float x = 6 + 6 * i;
                    float knobY = new float[]{16, 8, 14}[i];
                    line(c, p, x, 3.5f, x, 20.5f);
                    fill(p);
                    c.drawCircle(x, knobY, 2.6f, p);
                    stroke(p, 2f);
                }
                break;

            case "plus":
                stroke(p, 2.4f);
                line(c, p, 12, 4.5f, 12, 19.5f);
                line(c, p, 4.5f, 12, 19.5f, 12);
                break;

            case "mic.fill":
                fill(p);
                rrect(c, p, 8.5f, 2.5f, 15.5f, 14.5f, 3.5f);
                stroke(p, 2f);
                // A 0° start sweeping 180° covers the lower half on the y-down canvas, giving the
                // cradle under the capsule.
                c.drawArc(new RectF(5.5f, 7, 18.5f, 18), 0, 180, false, p);
                line(c, p, 12, 18, 12, 21.5f);
                line(c, p, 8.5f, 21.5f, 15.5f, 21.5f);
                break;

            case "chevron.up":
                stroke(p, 2.6f);
                poly(c, p, 5, 15.5f, 12, 8.5f, 19, 15.5f);
                break;

            case "chevron.down":
                stroke(p, 2.6f);
                poly(c, p, 5, 8.5f, 12, 15.5f, 19, 8.5f);
                break;

            case "speaker.fill":
            case "speaker.wave.3.fill":
                fill(p);
                polyClosed(c, p, 3, 9.5f, 7, 9.5f, 12, 5, 12, 19, 7, 14.5f, 3, 14.5f);
                if (name.equals("speaker.wave.3.fill")) {
                    stroke(p, 1.8f);
                    // Three arcs of about 100° centred on 0° open to the right. Each wider
                    // rectangle makes a larger ring, and all three stay near y 12.
                    c.drawArc(new RectF(9, 8, 17, 16), -50, 100, false, p);
                    c.drawArc(new RectF(6.5f, 5, 20, 19), -52, 104, false, p);
                    c.drawArc(new RectF(4, 2, 23, 22), -52, 104, false, p);
                }
                break;

            case "person.fill":
                fill(p);
                c.drawCircle(12, 7.5f, 4, p);
                Path person = new Path();
                person.moveTo(4, 21);
                // The cubic bows up to form the shoulders between (4,21) and (20,21), and close
                // adds the straight base.
                person.cubicTo(4, 13.5f, 20, 13.5f, 20, 21);
                person.close();
                c.drawPath(person, p);
                break;

            case "clock":
                stroke(p, 2f);
                c.drawCircle(12, 12, 8.8f, p);
                // One open polyline draws both hands: from the 12 o'clock side down to the centre,
                // then out toward the lower right.
                poly(c, p, 12, 6.5f, 12, 12, 16, 14);
                break;

            case "metronome":
                stroke(p, 2f);
                polyClosed(c, p, 9, 3.5f, 15, 3.5f, 19.5f, 20.5f, 4.5f, 20.5f);
                line(c, p, 12, 17, 15.5f, 7);
                fill(p);
                c.drawCircle(14.3f, 10.5f, 1.6f, p);
                break;

            case "music.note":
                note(c, p, 15.5f, 4.5f, 17.5f, 3);
                fill(p);
                polyClosed(c, p, 15.5f, 4.5f, 19.5f, 7.5f, 19.5f, 10.5f, 15.5f, 8.2f);
                break;

            case "arrow.counterclockwise":
                stroke(p, 2.2f);
                // Starting at the top (-90°) and sweeping 300° clockwise leaves a 60° gap at the
                // upper left. The open chevron near the top of the ring points left, which sets
                // the counterclockwise direction.
                c.drawArc(new RectF(4.5f, 4.5f, 19.5f, 19.5f), -90, 300, false, p);
                poly(c, p, 13.2f, 1.6f, 9.4f, 4.5f, 13.2f, 7.4f);
                break;

            case "play.fill":
                fill(p);
                polyClosed(c, p, 7, 4.5f, 19.5f, 12, 7, 19.5f);
                break;

            case "pause.fill":
                fill(p);
                rrect(c, p, 6, 4.5f, 10.5f, 19.5f, 1.2f);
                rrect(c, p, 13.5f, 4.5f, 18, 19.5f, 1.2f);
                break;

            case "xmark":
                stroke(p, 2.4f);
                line(c, p, 5.5f, 5.5f, 18.5f, 18.5f);
                line(c, p, 18.5f, 5.5f, 5.5f, 18.5f);
                break;

            case "checkmark":
                stroke(p, 2.6f);
                poly(c, p, 4.5f, 12.5f, 9.5f, 17.5f, 19.5f, 6.5f);
                break;

            case "ellipsis":
                fill(p);
                // Dots at x 5, 12 and 19, evenly spaced 7 units apart on the centre line.
                for (int i = 0; i < 3; i++) c.drawCircle(5 + 7 * i, 12, 1.9f, p);
                break;

            case "lock.fill":
                fill(p);
                rrect(c, p, 5, 10.5f, 19, 21, 2.5f);
                stroke(p, 2.2f);
                // The shackle is an open stroked path whose ends stop at y 10.5, the top edge of
                // the filled body.
                Path shackle = new Path();
                shackle.moveTo(8, 10.5f);
                shackle.lineTo(8, 8);
                shackle.cubicTo(8, 2.5f, 16, 2.5f, 16, 8);
                shackle.lineTo(16, 10.5f);
                c.drawPath(shackle, p);
                break;

            case "square.and.arrow.down":
            case "square.and.arrow.up":
                // The up or down choice comes only from the name's suffix. The tray outline is the
                // same in both branches, and only the arrow direction differs.
                boolean up = name.endsWith("up");
                stroke(p, 2f);
                if (up) {
                    poly(c, p, 8, 10, 5, 10, 5, 20.5f, 19, 20.5f, 19, 10, 16, 10);
                } else {
                    poly(c, p, 8, 10, 5, 10, 5, 20.5f, 19, 20.5f, 19, 10, 16, 10);
                }
                if (up) {
                    line(c, p, 12, 15, 12, 3);
                    poly(c, p, 7.8f, 7, 12, 2.8f, 16.2f, 7);
                } else {
                    line(c, p, 12, 3, 12, 15);
                    poly(c, p, 7.8f, 11, 12, 15.2f, 16.2f, 11);
                }
                break;

            case "mic":
            case "waveform":
                // These names are passed on to IosUi.Sym.draw with the paint's current colour,
                // 1.7f and the paint. The canvas here is already translated and scaled to grid
                // units.
                IosUi.Sym.draw(c, name, p.getColor(), 1.7f, p);
                break;

            case "drum.fill":
                fill(p);
                // The filled top oval and the shell region overlap along the oval's lower curve.
                // The shell is bounded by the quadratic bottom edge and a matching curve at the
                // top, and the sticks follow as strokes.
                c.drawOval(3, 9, 21, 15, p);
                Path drum = new Path();
                drum.moveTo(3, 12);
                drum.lineTo(3, 18);
                drum.quadTo(12, 24, 21, 18);
                drum.lineTo(21, 12);
                drum.quadTo(12, 18, 3, 12);
                c.drawPath(drum, p);
                stroke(p, 1.8f);
                line(c, p, 6, 2.5f, 11, 8.5f);
                line(c, p, 18, 2.5f, 13, 8.5f);
                break;

            case "headphones":
                stroke(p, 2.2f);
                // A 180° start sweeping 180° covers the upper half on the y-down canvas, forming
                // the headband.
                c.drawArc(new RectF(4, 3.5f, 20, 19.5f), 180, 180, false, p);
                line(c, p, 4, 12, 4, 15);
                line(c, p, 20, 12, 20, 15);
                fill(p);
                rrect(c, p, 3, 12.5f, 7.5f, 20.5f, 2.2f);
                rrect(c, p, 16.5f, 12.5f, 21, 20.5f, 2.2f);
                break;

            // Drawn by shape although not in NAMES. The ring uses the full radius of 10, so its
            // stroke reaches past 22 on each side.
            case "checkmark.circle":
                stroke(p, 1.65f);
                c.drawCircle(12, 12, 10, p);
                Path mark = new Path();
                mark.moveTo(6.8f, 12);
                mark.lineTo(10.4f, 15.5f);
                mark.lineTo(17.3f, 8.5f);
                c.drawPath(mark, p);
                break;

            case "circle.dashed":
                stroke(p, 1.6f);
                for (int i = 0; i < 8; i++) {
                    // Eight 31° dashes spaced every 45° leave 14° gaps. The 6° offset moves the
                    // gaps off the four axis points.
                    c.drawArc(new RectF(2, 2, 22, 22), 6 + i * 45, 31, false, p);
                }
                break;

            default:
                fill(p);
                // Any unmatched name ends here, including an empty string, so a misspelt name
                // shows a dot and gives no error.
                c.drawCircle(12, 12, 3, p);
                break;
        }
    }

    /**
     * Draws a four-pointed star whose tips are r from the centre, and whose edges are quadratic
     * curves with control points f from the centre on the diagonals. A smaller f pinches the sides
     * more. The main sparkle (10,13,8,2.2) has tips at (10,5), (18,13), (10,21) and (2,13).
     */
    private static void star(Canvas c, Paint p, float cx, float cy, float r, float f) {
        Path path = new Path();
        path.moveTo(cx, cy - r);
        path.quadTo(cx + f, cy - f, cx + r, cy);
        path.quadTo(cx + f, cy + f, cx, cy + r);
        path.quadTo(cx - f, cy + f, cx - r, cy);
        path.quadTo(cx - f, cy - f, cx, cy - r);
        path.close();
        c.drawPath(path, p);
    }
}
