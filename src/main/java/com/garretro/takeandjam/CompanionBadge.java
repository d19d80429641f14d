/*
 * Draws a badge centred in the view, built as a seven-point polygon with three round dots filled
 * by a diagonal two-colour gradient. The polygon is then outlined, and a rounded bar and a small
 * square rotated into a diamond are added. All shapes use unit coordinates scaled to the badge
 * size.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

final class CompanionBadge extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    CompanionBadge(Context context) { super(context); }
    @Override protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // At most 64 dp on the shorter side, the badge shrinks to two thirds of it. For example, a
        // 120 px view at density 2 (threshold 128 px) gives an 80 px badge.
        if (size <= 64 * getResources().getDisplayMetrics().density) size = size * 2f / 3f;

        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        // After translating and then scaling, every coordinate below is a fraction of size, so the
        // badge is square and centred.
        canvas.scale(size, size);
        paint.setShader(new LinearGradient(0, 0, 1, 1,
                new int[]{0xffffe04f, 0xffffae24}, null, Shader.TileMode.CLAMP));
        Path star = new Path();
        float[][] points = {
                {0.143f, 0.367f}, {0.325f, 0.460f}, {0.500f, 0.220f}, {0.675f, 0.460f},
                {0.857f, 0.367f}, {0.766f, 0.680f}, {0.234f, 0.680f}
        };
        star.moveTo(points[0][0], points[0][1]);
        for (int index = 1; index < points.length; index++)
            star.lineTo(points[index][0], points[index][1]);
        star.close();
        canvas.drawPath(star, paint);
        for (int dot = 0; dot < 3; dot++)
            canvas.drawCircle(0.5f + (dot - 1) * 0.360f,
                    dot == 1 ? 0.220f : 0.370f, 0.0625f, paint);

        paint.setShader(null);
        paint.setColor(0xffff8c1a);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.022f);
        canvas.drawPath(star, paint);
        // The paint is a field reused by the next onDraw, whose first fills rely on FILL style, so
        // the style is reset here.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0.215f, 0.693f, 0.785f, 0.798f, 0.065f, 0.065f, paint);
        canvas.save();
        // Rotating 45° about the square's own centre (0.5, 0.565) turns it into a diamond.
        canvas.rotate(45f, 0.5f, 0.565f);
        canvas.drawRect(0.455f, 0.520f, 0.545f, 0.610f, paint);
        canvas.restore();
        canvas.restore();
    }
}
