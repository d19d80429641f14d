/*
 * Draws one of four fixed illustrations in a custom View, picked by the kind string given to the
 * constructor ("stems", "score", "band" or "circle"); any other kind draws nothing. onDraw divides
 * the pixel size by the screen density and scales the canvas to match, so every drawing method
 * works in dp. A single Paint and Path are reused across all steps; fill, stroke and bandGradient
 * reset the shader, color and style, so each drawing step calls one of them first. The view is
 * excluded from accessibility.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

/** 首页卡片插画，以 dp 坐标绘制。 */
final class HomeArtwork extends View {
    /**
     * Base color for every band shape; each use passes it to HomeScreen.alpha with a different
     * factor.
     */
    private static final int BAND_INK = 0xffa182d6;
    /**
     * Indexed by lane, one color per stem row.
     */
    private static final int[] STEM_COLORS = {0xff9959ff, 0xff007aff, 0xff30b0c7, 0xff2ebf91};
    /**
     * Twelve labels placed clockwise from the top, one every 30 degrees.
     */
    private static final String[] FIFTHS =
            {"C", "G", "D", "A", "E", "B", "F♯", "D♭", "A♭", "E♭", "B♭", "F"};

    /**
     * State set here carries over from one drawing step to the next unless a helper resets it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final String kind;

    /**
     * kind is compared with equals, so a null kind throws a NullPointerException here.
     */
    HomeArtwork(Context context, String kind) {
        super(context);
        this.kind = kind;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (kind.equals("score")) {
            // setShadowLayer 绘制的阴影需要软件渲染层。
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        // A 300 px wide view at density 3 gives w = 100 dp.
        float density = getResources().getDisplayMetrics().density;
        float w = getWidth() / density;
        float h = getHeight() / density;
        canvas.save();
        canvas.scale(density, density);
        switch (kind) {
            case "stems" -> stems(canvas, w, h);
            case "score" -> score(canvas, w, h);
            case "band" -> band(canvas, w, h);
            case "circle" -> fifths(canvas, w, h);
        }
        canvas.restore();
    }

    /**
     * Clearing the shader keeps a gradient from an earlier step from covering a later solid fill.
     */
    private void fill(int color) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }
    /**
     * Going through fill also clears any shader before the stroke is set up.
     */
    private void stroke(int color, float width) {
        fill(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** 四角 L 形角标。 */
    static void scanCorners(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        Path corners = new Path();
        float length = Math.min(right - left, bottom - top) * 0.25f;
        for (int dx : new int[] {1, -1}) {
            for (int dy : new int[] {1, -1}) {
                float x = dx == 1 ? left : right;
                float y = dy == 1 ? top : bottom;
                corners.moveTo(x, y + length * dy);
                corners.lineTo(x, y + 3 * dy);
                corners.quadTo(x, y, x + 3 * dx, y);
                corners.lineTo(x + length * dx, y);
            }
        }
        canvas.drawPath(corners, paint);
    }

    private void score(Canvas c, float w, float h) {
        // The early return skips views too small for the insets used below.
        if (w < 22 || h < 24) return;
        c.rotate(-7f, w / 2f, h / 2f);
        fill(0xffffffff);
        // The shadow is cleared right after the card is drawn so that the strokes and text do not
        // cast one.
        paint.setShadowLayer(5f, 0, 5f, 0x298c4d1f);
        c.drawRoundRect(4, 6, w - 4, h - 6, 9, 9, paint);
        paint.clearShadowLayer();
        stroke(0xffff8d28, 2f);
        scanCorners(c, paint, 10, 12, w - 10, h - 12);

        String digits = "16451645";
        // Eight digits take steps 1 to 8 out of nine; with w = 116, step is 10 and the digits sit
        // at x = 23 to 93.
        float step = (w - 26) / 9f;
        float rows = h - 24;
        for (int index = 0; index < digits.length(); index++) {
            float x = 13 + (index + 1) * step;
            fill(0xff242424);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextSize(Math.min(18f, step * 1.1f));
            // Subtracting half of ascent plus descent centers each glyph vertically on 43 percent
            // of the row height.
            c.drawText(digits, index, index + 1, x, 12 + rows * 0.43f
                    - (paint.ascent() + paint.descent()) / 2f, paint);

            // Under each digit go a short line at 62 percent and a dot at 74 percent of the row
            // height.
            stroke(0x8c000000, 0.7f);
            c.drawLine(x - step * 0.35f, 12 + rows * 0.62f, x + step * 0.35f, 12 + rows * 0.62f, paint);
            fill(0xa6000000);
            c.drawCircle(x, 12 + rows * 0.74f, 0.9f, paint);
        }
    }

    private void stems(Canvas c, float w, float h) {
        if (w < 31 || h < 13) return;
        // Four lanes and three 3 dp gaps fill the height; h = 49 gives lanes 10 tall at tops 0,
        // 13, 26 and 39.
        float lineHeight = (h - 9) / 4f;
        for (int lane = 0; lane < 4; lane++) {
            float top = lane * (lineHeight + 3);
            int color = STEM_COLORS[lane];
            fill(0xffffffff);
            // The gradient is set after fill, because fill clears the shader; the white color
            // makes the gradient's own alpha show through.
            paint.setShader(new LinearGradient(0, top, w, top,
                    HomeScreen.alpha(color, 0.78f), HomeScreen.alpha(color, 0.32f), Shader.TileMode.CLAMP));
            c.drawRoundRect(0, top, w, top + lineHeight, 5, 5, paint);

            // Clipping to the lane's rounded rect keeps the 25 dp icon block inside the rounded
            // corners; restore removes the clip before the bars are drawn.
            c.save();
            path.reset();
            path.addRoundRect(0, top, w, top + lineHeight, 5, 5, Path.Direction.CW);
            c.clipPath(path);
            fill(HomeScreen.alpha(color, 0.42f));
            c.drawRect(0, top, 25, top + lineHeight, paint);
            float midline = top + lineHeight / 2f;
            drawStemIcon(c, lane, 12.5f, midline, Math.min(11f, lineHeight - 1));
            c.restore();

            float step = (w - 35) / 55f;
            stroke(0xebffffff, Math.max(1f, step * 0.58f));
            for (int bar = 0; bar < 55; bar++) {
                // The bar heights are fixed and come from the bar and lane numbers; abs keeps
                // level between 0 and 1, so each bar spans 12 to 84 percent of lineHeight minus 4,
                // and bar 0 of lane 0 gets the minimum, 0.12.
                double level = Math.abs(Math.sin((bar * 13 + lane * 29) * 0.73)
                        * Math.cos((bar * 13 + lane * 29) * 0.31));
                float height = (float) (level * 0.72 + 0.12);
                float x = 30 + (bar + 0.5f) * step;
                c.drawLine(x, midline - (lineHeight - 4) * height / 2,
                        x, midline + (lineHeight - 4) * height / 2, paint);
            }
        }
    }

    /** translate 到左上，再缩放到满容器；各 case 使用 12×12 坐标。 */
    private void drawStemIcon(Canvas c, int lane, float centerX, float centerY, float size) {
        c.save();
        c.translate(centerX - size / 2, centerY - size / 2);
        c.scale(size / 12f, size / 12f);
        // Every icon starts filled white, and some cases switch to a stroke partway through; lanes
        // above 2 use the default case.
        fill(0xffffffff);
        switch (lane) {
            case 0 -> {
                c.drawRoundRect(4, 0, 8, 7, 2, 2, paint);
                stroke(0xffffffff, 1f);
                c.drawArc(2, 2, 10, 10, 0, 180, false, paint);
                c.drawLine(6, 10, 6, 12, paint);
            }
            case 1 -> {
                c.drawRoundRect(0, 5, 12, 11, 2, 2, paint);
                stroke(0xffffffff, 1f);
                c.drawOval(0, 3.8f, 12, 7, paint);
                c.drawLine(1, 0, 5, 3.2f, paint);
                c.drawLine(11, 0, 7, 3.2f, paint);
            }
            case 2 -> {
                c.drawOval(2, 7, 7, 11, paint);
                c.drawRect(5.6f, 1, 7, 9, paint);
                c.drawRect(7, 1, 10, 2.5f, paint);
            }
            default -> {
                c.drawOval(1, 5, 7, 12, paint);
                stroke(0xffffffff, 2f);
                c.drawLine(5, 8, 11, 1, paint);
            }
        }
        c.restore();
    }

    private void band(Canvas c, float w, float h) {
        // The scale is non-uniform and maps the view onto a fixed 180 by 100 design, so the shapes
        // stretch with the view's aspect ratio.
        c.scale(w / 180f, h / 100f);
        path.reset();
        path.moveTo(0, 92);
        path.cubicTo(50, 30, 100, 110, 180, 64);
        path.lineTo(180, 100);
        path.lineTo(0, 100);
        path.close();
        fill(HomeScreen.alpha(BAND_INK, 0.13f));
        c.drawPath(path, paint);

        stroke(HomeScreen.alpha(BAND_INK, 0.42f), 2f);
        for (float x : new float[] {27, 101}) {
            // Only the stand at x = 27 starts lower, at 34.
            float top = x == 27 ? 34 : 28;
            c.drawLine(x, top, x, 87, paint);
            c.drawLine(x - 14, 98, x, 84, paint);
            c.drawLine(x, 84, x + 14, 98, paint);
        }

        fill(HomeScreen.alpha(BAND_INK, 0.66f));
        c.drawOval(8, 30, 48, 38, paint);
        c.drawOval(83, 25, 117, 32, paint);
        bandGradient(42, 48, 64, 69, 0.65f, 0.23f);
        c.drawRoundRect(42, 48, 64, 69, 3, 3, paint);
        bandGradient(68, 48, 90, 69, 0.65f, 0.23f);
        c.drawRoundRect(68, 48, 90, 69, 3, 3, paint);
        bandGradient(91, 66, 115, 88, 0.65f, 0.23f);
        c.drawRoundRect(91, 66, 115, 88, 3, 3, paint);

        // The same oval is filled with a gradient and then outlined with a stroke.
        bandGradient(50, 65, 70, 100, 0.65f, 0.26f);
        c.drawOval(43, 65, 90, 98, paint);
        stroke(HomeScreen.alpha(BAND_INK, 0.7f), 1.5f);
        c.drawOval(43, 65, 90, 98, paint);
        path.reset();
        path.moveTo(130, 58);
        path.cubicTo(119, 49, 120, 64, 121, 75);
        path.cubicTo(108, 88, 115, 100, 130, 98);
        path.cubicTo(152, 105, 160, 94, 153, 80);
        path.cubicTo(142, 71, 158, 55, 149, 60);
        path.cubicTo(143, 52, 146, 66, 139, 65);
        path.lineTo(157, 19);
        path.lineTo(162, 15);
        path.lineTo(167, 4);
        path.lineTo(160, 1);
        path.lineTo(153, 11);
        path.lineTo(153, 18);
        path.lineTo(135, 62);
        path.close();
        // This gradient runs diagonally from (160, 0) to (130, 100) across the closed outline.
        bandGradient(160, 0, 130, 100, 0.8f, 0.32f);
        c.drawPath(path, paint);
    }

    private void bandGradient(float x1, float y1, float x2, float y2, float start, float end) {
        // Opaque white leaves the gradient's colors, alpha included, unchanged.
        fill(0xffffffff);
        paint.setShader(new LinearGradient(x1, y1, x2, y2,
                HomeScreen.alpha(BAND_INK, start), HomeScreen.alpha(BAND_INK, end), Shader.TileMode.CLAMP));
    }

    private void fifths(Canvas c, float w, float h) {
        // Both radii come from the width alone; h is used only to find the center.
        float r = w * 0.48f, inner = w * 0.28f;
        stroke(0xff30b0c7, 0.65f);
        c.drawCircle(w / 2, h / 2, r, paint);
        c.drawCircle(w / 2, h / 2, inner, paint);
        for (int index = 0; index < 12; index++) {
            // The angle starts at the top (-π/2) and moves 30 degrees clockwise in screen
            // coordinates, so index 3, "A", lands at the right.
            double angle = -Math.PI / 2 + Math.PI * index / 6;
            stroke(0xff30b0c7, 0.4f);
            // Dividers are turned back 15 degrees so that they fall between labels rather than
            // through them.
            double spread = Math.PI / 12;
            c.drawLine(w / 2 + inner * (float) Math.cos(angle - spread), h / 2 + inner * (float) Math.sin(angle - spread),
                    w / 2 + r * (float) Math.cos(angle - spread), h / 2 + r * (float) Math.sin(angle - spread), paint);
            fill(IosUi.label());
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(w * 0.13f);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Labels sit on the ring's middle radius, centered vertically the same way as the
            // score digits.
            c.drawText(FIFTHS[index], w / 2 + (inner + r) / 2 * (float) Math.cos(angle),
                    h / 2 + (inner + r) / 2 * (float) Math.sin(angle) - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
