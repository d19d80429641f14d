/*
 * Draws the instrument-role icons and a round badge icon straight onto an Android Canvas, either
 * into bounds a caller gives or through a small View that redraws on each onDraw. Each drawing
 * works in its own fixed design space, scales it uniformly into the target rectangle and restores
 * the canvas afterwards, so several calls can share one canvas. The static unit field is shared
 * state that sizes a few pixel margins: creating an icon view sets it to the display density, and
 * drawRoleInPoints swaps it to 1 for the length of one call.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

final class JamIcons {
    /**
     * Multiplier for the role insets and the bass's bottom margin; it holds the density read by
     * the most recent IconView constructor, or 1 until one is built.
     */
    static float unit = 1f;

    /**
     * Animation amounts for the drum kit, from 0 at rest to about 1 for a full hit: kick grows the
     * bass drum, snare drops the snare and lifts the stick, and hat tilts both cymbals.
     */
    static final class Pulse {
        /**
         * All-zero instance that drawRole passes so the kit is drawn at rest.
         */
        static final Pulse IDLE = new Pulse();
        float kick;
        float snare;
        float hat;
    }

    private static final class IconView extends View {
        private final JamArrangement.Role role;
        IconView(Context context, JamArrangement.Role role) {
            super(context);
            // Overwrites the shared static unit with this display's density, which affects every
            // later drawRole call and not just this view.
            unit = context.getResources().getDisplayMetrics().density;
            this.role = role;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            // Bounds are rebuilt from the current view size on every draw, so the icon follows
            // layout changes without keeping any state.
            RectF bounds = new RectF(0f, 0f, getWidth(), getHeight());
            // A null role selects the round badge; only originalIcon passes null.
            if (role == null) drawOriginalIcon(canvas, bounds);
            else drawRole(canvas, role, bounds);
        }
    }

    private JamIcons() {}
    /**
     * Takes channel fractions from 0 to 1 and rounds each one to 0..255, e.g. 0.5 becomes 128
     * because 127.5 rounds up.
     */
    static int rgb(double red, double green, double blue) {
        return Color.rgb(
                (int) Math.round(red * 255),
                (int) Math.round(green * 255),
                (int) Math.round(blue * 255));
    }
    /**
     * Keeps the color's RGB and replaces its alpha with opacity clamped to 0..1, so 0.6 gives
     * alpha 153 and 1.4 acts as 1.
     */
    static int alpha(int color, double opacity) {
        return Color.argb((int) Math.round(Math.max(0, Math.min(1, opacity)) * 255),
                Color.red(color), Color.green(color), Color.blue(color));
    }
    /**
     * Gives the accent color for each role; any role not listed falls to default, and a null role
     * throws NullPointerException from the switch.
     */
    static int roleColor(JamArrangement.Role role) {
        switch (role) {
            case RECORDING: return rgb(0.75, 0.38, 0.80);
            case DRUMS: return rgb(0.36, 0.58, 0.95);
            case BASS: return rgb(0.95, 0.64, 0.30);
            case GUITAR: return rgb(0.62, 0.48, 0.90);
            case MELODY: return rgb(0.36, 0.72, 0.50);
            default: return rgb(0.45, 0.74, 0.86);
        }
    }

    private static Paint fill(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }
    /**
     * Round caps and joins keep short strokes such as stand legs and strings from ending in square
     * corners.
     */
    private static Paint stroke(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }
    private static void line(Canvas canvas, float x1, float y1, float x2, float y2,
                             int color, float width) {
        canvas.drawLine(x1, y1, x2, y2, stroke(color, width));
    }

    /**
     * Draws a pole from top down to y 148 and two legs that start at y 138 and splay 14 units to
     * each side, ending at y 158, all in the kit's 205 by 170 design space.
     */
    private static void drumStand(Canvas canvas, float x, float top) {
        line(canvas, x, top, x, 148f, alpha(Color.WHITE, 0.6), 2f);
        line(canvas, x, 138f, x - 14f, 158f, Color.GRAY, 2f);
        line(canvas, x, 138f, x + 14f, 158f, Color.GRAY, 2f);
    }
    /**
     * Shell and head both move down 3 units per unit of hit, and the head brightens from 0.85 of
     * white at rest to full white at hit 1; hit 0.5 gives (int)(0.925*255) = 235.
     */
    private static void drum(Canvas canvas, float x, float y, float width, float height,
                             float hit) {
        RectF shell = new RectF(x, y + hit * 3f, x + width, y + hit * 3f + height);
        Paint shellPaint = fill(Color.BLACK);
        shellPaint.setShader(new LinearGradient(shell.left, shell.top, shell.right, shell.bottom,
                rgb(0.94, 0.40, 0.17), rgb(0.37, 0.13, 0.13), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(shell, 6f, 6f, shellPaint);
        RectF head = new RectF(shell.left, shell.top - 4f, shell.right, shell.top + 9f);
        int brightness = (int) ((0.85 + hit * 0.15) * 255);
        canvas.drawOval(head, fill(Color.argb(255, brightness, brightness, brightness)));
        canvas.drawOval(head, stroke(alpha(Color.WHITE, 0.7), 2f));
        // Two lugs sit 5 units in from each side and run from the head's lower edge to 3 units
        // above the shell's bottom.
        for (float lugX : new float[] {shell.left + 5f, shell.right - 5f}) {
            line(canvas, lugX, shell.top + 9f, lugX, shell.bottom - 3f,
                    alpha(Color.WHITE, 0.6), 2f);
        }
    }
    /**
     * Moving the origin to the cymbal's center makes the 10-degrees-per-unit strike tilt it around
     * itself, and restore undoes the translate and rotate so later parts of the kit are
     * unaffected.
     */
    private static void cymbal(Canvas canvas, float x, float y, float strike) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(10f * strike);
        Paint cymbalPaint = fill(Color.BLACK);
        cymbalPaint.setShader(new LinearGradient(0f, -5f, 0f, 5f,
                alpha(Color.YELLOW, 0.95), rgb(0.65, 0.38, 0.08), Shader.TileMode.CLAMP));
        canvas.drawOval(new RectF(-25f, -5f, 25f, 5f), cymbalPaint);
        canvas.drawOval(new RectF(-5f, -7f, 5f, 0f), fill(alpha(Color.YELLOW, 0.85)));
        canvas.restore();
    }
    /**
     * Later draws cover earlier ones, so stands come first, then toms and snare, then the kick in
     * front, with the cymbals and stick last on top; clipping keeps a grown kick or a tilted
     * cymbal inside bounds.
     */
    static void drawDrums(Canvas canvas, RectF bounds, Pulse pulse) {
        canvas.save();
        canvas.clipRect(bounds);
        // A uniform scale fits the 205 by 170 design box, centered horizontally and resting on the
        // bottom edge: bounds of 410 by 170 give scale 1 and a left shift of 102.5.
        float scale = Math.min(bounds.width() / 205f, bounds.height() / 170f);
        canvas.translate(bounds.left + (bounds.width() - 205f * scale) / 2f,
                bounds.top + bounds.height() - 170f * scale);
        canvas.scale(scale, scale);

        drumStand(canvas, 32f, 55f);
        drumStand(canvas, 174f, 65f);
        drumStand(canvas, 54f, 100f);
        drumStand(canvas, 160f, 110f);
        drum(canvas, 137f, 91f, 43f, 38f, 0f);
        drum(canvas, 43f, 91f, 44f, 23f, pulse.snare);
        drum(canvas, 69f, 65f, 34f, 29f, 0f);
        drum(canvas, 107f, 65f, 34f, 29f, 0f);
        // The kick shell grows 2 units on every side per unit of kick while its center stays
        // fixed: it is 67 across at rest and 71 at kick 1.
        float kick = pulse.kick;
        RectF kickShell = new RectF(74f - kick * 2f, 89f - kick * 2f,
                74f - kick * 2f + 67f + kick * 4f, 89f - kick * 2f + 67f + kick * 4f);
        canvas.drawOval(kickShell, fill(rgb(0.77, 0.25, 0.12)));
        canvas.drawOval(new RectF(kickShell.left + 4f, kickShell.top + 4f,
                kickShell.right - 4f, kickShell.bottom - 4f), stroke(alpha(Color.WHITE, 0.85), 3f));
        RectF kickHead = new RectF(kickShell.left + 8f, kickShell.top + 8f,
                kickShell.right - 8f, kickShell.bottom - 8f);
        Paint kickHeadPaint = fill(Color.BLACK);
        // The center brightness of the kick head runs from 0.21 to 0.37 of white, which is 53 to
        // 94 per channel, and fades to the fixed dark edge over a 40-unit radius.
        int kickBrightness = (int) ((0.21f + kick * 0.16f) * 255);
        kickHeadPaint.setShader(new RadialGradient(kickShell.centerX(), kickShell.centerY(), 40f,
                Color.rgb(kickBrightness, kickBrightness, kickBrightness),
                Color.rgb(20, 20, 20), Shader.TileMode.CLAMP));
        canvas.drawOval(kickHead, kickHeadPaint);
        canvas.drawOval(new RectF(116f, 128f, 127f, 139f), fill(Color.BLACK));
        Paint label = fill(alpha(Color.WHITE, 0.65));
        label.setTextSize(8f);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setTextAlign(Paint.Align.CENTER);
        // Offsetting by half of ascent plus descent centers the glyph box vertically on y 117
        // instead of putting the baseline there.
        Paint.FontMetrics metrics = label.getFontMetrics();
        canvas.drawText(L10n.t("一起Jam!"), 106f,
                117f - (metrics.ascent + metrics.descent) / 2f, label);

        cymbal(canvas, 32f, 55f, pulse.hat);
        cymbal(canvas, 174f, 64f, pulse.hat * 0.65f);
        // The stick's tip rises 15 units and its tail 3 units per unit of snare, so it lifts away
        // as the snare drops.
        line(canvas, 74f, 85f - pulse.snare * 15f, 51f, 105f - pulse.snare * 3f,
                rgb(0.92, 0.76, 0.49), 3f);
        canvas.restore();
    }

    /**
     * Draws a tilted bass guitar in a 140 by 176 design space; pluck bends the four strings and
     * adds up to 3 degrees of rotation.
     */
    static void drawBass(Canvas canvas, RectF bounds, float pluck) {
        canvas.save();
        canvas.clipRect(bounds);
        float scale = Math.min(bounds.width() / 140f, bounds.height() / 176f);
        // The anchor is the bottom center of bounds, raised 7 times unit, which is 7 pixels at
        // density 1 and 21 at density 3. The later translate by (-65, -166) puts design point (65,
        // 166) on the anchor, so the rotation pivots there.
        canvas.translate(bounds.left + bounds.width() / 2f,
                bounds.top + bounds.height() - 7f * unit);
        canvas.scale(scale, scale);
        canvas.rotate(-17f + pluck * 3f);
        canvas.translate(-65f, -166f);

        Path body = new Path();
        body.moveTo(59f, 91f);
        body.cubicTo(19f, 71f, 53f, 102f, 31f, 135f);
        body.cubicTo(2f, 174f, 111f, 180f, 100f, 143f);
        body.cubicTo(78f, 119f, 115f, 82f, 76f, 89f);
        body.cubicTo(86f, 122f, 57f, 116f, 59f, 91f);
        Paint bodyPaint = fill(Color.BLACK);
        bodyPaint.setShader(new LinearGradient(30f, 95f, 95f, 165f,
                rgb(0.45, 0.66, 0.82), rgb(0.13, 0.30, 0.43), Shader.TileMode.CLAMP));
        canvas.drawPath(body, bodyPaint);
        canvas.drawPath(body, stroke(alpha(Color.WHITE, 0.3), 1.5f));

        canvas.drawRoundRect(new RectF(53f, 26f, 69f, 128f), 2f, 2f,
                fill(rgb(0.32, 0.22, 0.15)));
        canvas.drawRoundRect(new RectF(51f, 4f, 73f, 33f), 5f, 5f,
                fill(rgb(0.83, 0.64, 0.37)));
        for (int i = 0; i < 4; i++) {
            float y = 8f + i * 6;
            canvas.drawRoundRect(new RectF(45f, y, 52f, y + 4f), 2f, 2f, fill(Color.GRAY));
        }
        for (int i = 0; i < 12; i++) {
            float y = 32f + i * 7;
            line(canvas, 53f, y, 69f, y, alpha(Color.WHITE, 0.45), 0.7f);
        }
        for (float plateY : new float[] {119f, 136f}) {
            canvas.drawRoundRect(new RectF(49f, plateY, 74f, plateY + 5f), 1f, 1f,
                    fill(alpha(Color.BLACK, 0.85)));
        }
        canvas.drawRect(51f, 151f, 74f, 157f, fill(Color.GRAY));

        for (int i = 0; i < 4; i++) {
            float x = 56f + i * 3;
            Path string = new Path();
            string.moveTo(x, 12f);
            // Even-numbered strings bow right and odd ones bow left, by 3 units times pluck at y
            // 112, with both ends fixed, so every string is straight at pluck 0.
            string.quadTo(x + (i % 2 == 0 ? 3 : -3) * pluck, 112f, x, 155f);
            // Opacity rises from 0.7 at rest to 1 at full pluck, and the widths step 0.6, 0.75,
            // 0.9, 1.05 from the first string to the last.
            canvas.drawPath(string, stroke(alpha(Color.WHITE, 0.7 + pluck * 0.3),
                    0.6f + i * 0.15f));
        }
        for (float pegY : new float[] {138f, 148f}) {
            canvas.drawOval(new RectF(82f, pegY, 87f, pegY + 5f), fill(alpha(Color.WHITE, 0.8)));
        }
        canvas.restore();
    }

    /**
     * Treats 72 percent of the shorter side as a diameter: a 100 by 100 box gives a dark disc of
     * radius 36, rings at 22.32, 28.08 and 33.12, a gradient decal of radius 12.6 and a 13.5-unit
     * note symbol, all centered on bounds.
     */
    static void drawOriginalIcon(Canvas canvas, RectF bounds) {
        float radius = Math.min(bounds.width(), bounds.height()) * 0.72f;
        float centerX = bounds.centerX(), centerY = bounds.centerY();
        canvas.drawCircle(centerX, centerY, radius / 2f, fill(alpha(Color.BLACK, 0.8)));
        for (float ratio : new float[] {0.62f, 0.78f, 0.92f}) {
            canvas.drawCircle(centerX, centerY, radius * ratio / 2f, stroke(alpha(Color.WHITE, 0.18), 1f));
        }
        Paint decal = fill(Color.BLACK);
        float decalRadius = radius * 0.35f / 2f;
        decal.setShader(new LinearGradient(0f, centerY - decalRadius, 0f, centerY + decalRadius,
                rgb(0.25, 0.6, 1.0), rgb(0.0, 0.478, 1.0), Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, decalRadius, decal);
        float symbolSize = radius * 0.15f * 1.25f;
        JamSymbols.draw(canvas, "music.note", new RectF(centerX - symbolSize / 2f,
                centerY - symbolSize / 2f, centerX + symbolSize / 2f, centerY + symbolSize / 2f),
                Color.WHITE);
    }

    /**
     * Shrinks every side by amount; an amount larger than half the width or height gives an
     * inverted rectangle.
     */
    private static RectF inset(RectF bounds, float amount) {
        return new RectF(bounds.left + amount, bounds.top + amount,
                bounds.right - amount, bounds.bottom - amount);
    }
    /**
     * Draws with unit forced to 1 so insets and margins come out in raw canvas units, and the
     * finally block restores the previous value even if drawing throws.
     */
    static void drawRoleInPoints(Canvas canvas, JamArrangement.Role role, RectF bounds) {
        float densityScale = unit;
        unit = 1f;
        try {
            drawRole(canvas, role, bounds);
        } finally {
            unit = densityScale;
        }
    }

    /**
     * Symbol roles use an inset scaled by unit, with a wider inset for the default role; drums and
     * bass are always drawn in their rest pose.
     */
    static void drawRole(Canvas canvas, JamArrangement.Role role, RectF bounds) {
        switch (role) {
            case RECORDING:
                JamSymbols.draw(canvas, "mic.fill", inset(bounds, 2f * unit),
                        rgb(0.65, 0.30, 0.70));
                break;
            case DRUMS: drawDrums(canvas, bounds, Pulse.IDLE); break;
            case BASS: drawBass(canvas, bounds, 0f); break;
            case GUITAR:
                JamSymbols.draw(canvas, "guitars.fill", inset(bounds, 2f * unit),
                        rgb(0.45, 0.30, 0.75));
                break;
            case MELODY:
                JamSymbols.draw(canvas, "pianokeys", inset(bounds, 2f * unit),
                        rgb(0.20, 0.55, 0.35));
                break;
            default:
                JamSymbols.draw(canvas, "sparkles", inset(bounds, 3f * unit),
                        rgb(0.25, 0.60, 0.75));
                break;
        }
    }

    /**
     * Returns a decorative view, hidden from accessibility, that redraws the role icon at its own
     * size; building it also updates the shared unit.
     */
    static View roleIcon(Context context, JamArrangement.Role role) {
        return new IconView(context, role);
    }
    static View originalIcon(Context context) {
        return new IconView(context, null);
    }
}
