/*
 * Draws a fixed decorative figure in code, with no input or state beyond a reused Paint. The
 * canvas is centred and scaled by display density, and then, in order: a shadow ellipse, five
 * small shapes scattered around, a gradient-filled body made of a vertical stem, a flag at the top
 * and a rounded base with two eyes and a smile, and a pointed top piece. Nested save and restore
 * calls limit each transform to its own group.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

final class MusicSprout extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MusicSprout(Context context) {
        super(context);
        // Purely decorative, so it is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        // After centring, the canvas is scaled by density, so every coordinate below is a dp
        // offset from the view's centre.
        float scale = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale);

        paint.setColor(0x1FCA4024);
        canvas.drawOval(-56, 59.5f, 56, 74.5f, paint);

        // Parallel arrays of anchor points: even indices draw a four-pointed shape from quadratic
        // curves, and odd indices draw the heart symbol.
        float[] petalX = {-75, 66, 78, -60, 22}, petalY = {-28, -46, 23, 38, -73};
        for (int i = 0; i < petalX.length; ++i) {
            canvas.save();
            canvas.translate(petalX[i], petalY[i]);
            if (i % 2 == 0) {
                Path petal = new Path();
                petal.moveTo(0, -8);
                petal.quadTo(0, 0, 8, 0);
                petal.quadTo(0, 0, 0, 8);
                petal.quadTo(0, 0, -8, 0);
                petal.quadTo(0, 0, 0, -8);
                paint.setColor(0xB3CA4024);
                canvas.drawPath(petal, paint);
            } else {
                // The offset is applied before scaling, so it is in unscaled dp; the symbol is
                // then drawn at 0.416666667 of its size.
                canvas.translate(-5, -5);
                canvas.scale(.416666667f, .416666667f);
                IosUi.Sym.draw(canvas, "heart.fill", 0xB3CA4024, 1.8f, paint);
            }
            canvas.restore();
        }

        canvas.save();
        canvas.rotate(5);
        canvas.translate(0, 3);
        paint.setStyle(Paint.Style.FILL);
        // The earlier colours had partial alpha, and Paint alpha still scales shader output, so it
        // is reset to fully opaque before the gradient is set.
        paint.setAlpha(255);
        paint.setShader(new LinearGradient(0, -65, 0, 60, 0xFFFFBA63, 0xFFCA4024,
            Shader.TileMode.CLAMP));

        Path herb = new Path();
        herb.moveTo(-10, 35);
        herb.lineTo(-10, -51);
        herb.quadTo(-10, -62, 2, -64);
        herb.lineTo(38, -70);
        herb.quadTo(47, -72, 47, -63);
        herb.lineTo(47, -38);
        herb.quadTo(47, -30, 40, -29);
        herb.lineTo(4, -22);
        herb.lineTo(4, 39);
        herb.cubicTo(4, 66, -43, 71, -46, 47);
        herb.cubicTo(-49, 29, -27, 25, -10, 29);
        herb.close();
        canvas.drawPath(herb, paint);
        // The shader is cleared, otherwise it would override the flat colours set for the later
        // shapes.
        paint.setShader(null);

        paint.setColor(0xFF422429);
        canvas.drawRoundRect(-30, 34.5f, -26, 41.5f, 2, 2, paint);
        canvas.drawRoundRect(-17, 34.5f, -13, 41.5f, 2, 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path smile = new Path();
        smile.moveTo(-27, 45);
        smile.quadTo(-22, 52, -17, 45);
        canvas.drawPath(smile, paint);

        canvas.save();
        canvas.translate(20, -69);
        canvas.rotate(-14);
        // The smile left the paint in STROKE mode, so the top piece switches back to FILL.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFCC00);
        Path star = new Path();
        star.moveTo(-16, -9);
        star.lineTo(-7, -2);
        star.lineTo(0, -17);
        star.lineTo(7, -2);
        star.lineTo(16, -9);
        star.lineTo(11, 10);
        star.lineTo(-11, 10);
        star.close();
        canvas.drawPath(star, paint);
        canvas.drawCircle(-16, -9, 3, paint);
        canvas.drawCircle(0, -17, 3, paint);
        canvas.drawCircle(16, -9, 3, paint);
        canvas.drawRoundRect(-11, 11, 11, 15, 3, 3, paint);
        // Three restores match the three open saves: the top piece's transform, the body's
        // rotation and offset, and the initial centring and scale.
        canvas.restore();
        canvas.restore();
        canvas.restore();
    }
}
