/*
 * Draws a pitch-deviation trace in cents covering the last four seconds. update() records one
 * sample per call, using NaN when there is no reading. It then prunes samples older than four
 * seconds, measured from the newest time, rewrites the accessibility description and requests a
 * redraw. onDraw() maps each sample's cents to x and its age to y, with the newest at the top.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

final class PitchView extends View {
    /**
     * Gridline positions in cents; the trace and live dot are clamped to the outer two.
     */
    private static final int[] MARKS = {-50, -25, 0, 25, 50};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint.FontMetrics labelMetrics = new Paint.FontMetrics();
    /**
     * Each entry is {seconds, cents}, with cents NaN when no reading arrived.
     */
    private final ArrayList<float[]> history = new ArrayList<>();

    private float time;
    private float cents;
    private boolean active;

    PitchView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(L10n.t("音准轨迹，最近四秒，左低右高，由上向下滚动，当前无读数"));
    }

    void update(double seconds, Double cents) {
        time = (float) seconds;
        active = cents != null;
        // Without a reading the cents field keeps its last value, but active turns false so onDraw
        // hides the dot.
        if (active) this.cents = cents.floatValue();
        history.add(new float[]{time, cents == null ? Float.NaN : this.cents});
        // Pruning is measured from the newest time: at time 10, every sample older than 6 seconds
        // is removed.
        history.removeIf(point -> time - point[0] > 4f);
        setContentDescription(L10n.t("音准轨迹，最近四秒，左低右高，由上向下滚动，") + (active
                ? String.format(Locale.ROOT, L10n.t("当前 %+.1f 音分"), this.cents)
                : L10n.t("当前无读数")));
        invalidate();
    }

    void clear() {
        history.clear();
        active = false;
        setContentDescription(L10n.t("音准轨迹，最近四秒，当前无读数"));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float margin = 24f * getResources().getDisplayMetrics().density;
        // The bottom 24 dp hold the cent labels; render is the trace height above them, never
        // below 1.
        float render = Math.max(1f, height - margin);
        canvas.drawColor(ThemePalette.background(0xfff2eadf));
        paint.setColor(ThemePalette.dark() ? 0xff24402a : 0xffdce8d5);
        // The center band spans 0.45 to 0.55 of the width, about ±5.9 cents on the 0.85-width
        // scale used below.
        canvas.drawRect(width * 0.45f, 0, width * 0.55f, render, paint);
        paint.setTextSize(12f * getResources().getDisplayMetrics().scaledDensity);
        paint.getFontMetrics(labelMetrics);
        paint.setStrokeWidth(1f);
        for (int mark : MARKS) {
            // -50 cents lands at 0.075 of the width and +50 at 0.925, with 0 at the center.
            float x = width / 2f + mark / 100f * width * .85f;
            paint.setColor(ThemePalette.paint(0xffd8cdbf));
            canvas.drawLine(x, 0, x, render, paint);
            paint.setColor(ThemePalette.paint(0xff82776b));
            String label = (mark > 0 ? "+" : "") + mark;
            // Labels are centered on their line but kept 2 px inside both edges, with the baseline
            // just above the bottom.
            canvas.drawText(label, Math.max(2f, Math.min(width - paint.measureText(label) - 2f,
                    x - paint.measureText(label) / 2f)), height - labelMetrics.descent - 2f, paint);
        }
        paint.setColor(ThemePalette.paint(0xff296ed6));
        paint.setStrokeWidth(4f);
        float previousX = 0;
        float previousY = 0;
        boolean hasPrevious = false;
        for (float[] point : history) {
            if (Float.isNaN(point[1])) {
                // A gap sample ends the current segment, so the line never bridges missing
                // readings.
                hasPrevious = false;
                continue;
            }
            float x = width / 2f + Math.max(-50f, Math.min(50f, point[1])) / 100f * width * .85f;
            // Age maps linearly onto render height: a 2 s old sample sits halfway down and a 4 s
            // old one sits at the bottom.
            float y = render * (time - point[0]) / 4f;
            if (hasPrevious) canvas.drawLine(previousX, previousY, x, y, paint);
            previousX = x;
            previousY = y;
            hasPrevious = true;
        }
        if (active) {
            // The live dot sits near the top, green within 5 cents and orange beyond.
            paint.setColor(ThemePalette.paint(Math.abs(cents) <= 5 ? 0xff4e895a : 0xffce8245));
            canvas.drawCircle(width / 2f + Math.max(-50f, Math.min(50f, cents)) / 100f * width * .85f,
                    9f, 8f, paint);
        }
    }
}
