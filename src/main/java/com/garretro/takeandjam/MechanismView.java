/*
 * Draws a metronome display and picks its look on each frame. Under a custom theme it draws a row
 * of beat cells, in icon mode a fixed small symbol, for meters 3 and 6 a triangle of three bells,
 * and otherwise a bitmap metronome body with a swinging arm and a sliding weight. State comes in
 * through update, which copies meter, tempo, beat and phase from a MetroAudio.Position and
 * invalidates, and through setLevels, which feeds the triangle's text summary. All paths share one
 * Paint, so each sets the style, shader and color it needs before drawing.
 */
package com.garretro.takeandjam;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

// 机械节拍器（带重量摆）与三角形视图，摆臂随音频相位摆动。
public final class MechanismView extends View {
	/**
	 * Each mark is placed at y = 49 + (mark − 30) / 270 × 132 in the 320×260 design space, so 40
	 * lands near 53.9 and 300 at 181.
	 */
	private static final int[] MARKS = {40, 60, 80, 100, 120, 160, 200, 240, 300};
	private static final String[] MARK_LABELS = {"40", "60", "80", "100", "120", "160", "200", "240", "300"};
	private static final float[] X = {160, 258, 62}, Y = {31, 207, 207};
	private static final String[] THREE_LABELS = {"1", "2", "3"};
	private static final String[] SIX_LABELS = {"1·4", "2·5", "3·6"};
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Path iconPath = new Path(), triangle = new Path();
	private final Bitmap body;
	private final RectF bodyBounds = new RectF(31, -23, 289, 283);
	private final Typeface serif = Typeface.create("serif", Typeface.NORMAL), sans = Typeface.create("sans-serif", Typeface.NORMAL);
	/**
	 * The arm and weight gradients are centred on x = 0, so they shade across those parts once the
	 * canvas is moved to the pivot; pivotWood uses absolute coordinates around the pivot at (160,
	 * 206).
	 */
	private final Shader armMetal = new LinearGradient(-3, 0, 3, 0, new int[]{0xff888888, 0xffffffff, 0xff888888}, null, Shader.TileMode.CLAMP),
			weightMetal = new LinearGradient(-13, 0, 13, 0, new int[]{0xff777777, 0xffeeeeee, 0xff999999}, null, Shader.TileMode.CLAMP),
			pivotWood = new LinearGradient(152, 198, 168, 214, 0xffe8ad5c, 0xff592b14, Shader.TileMode.CLAMP);

	/**
	 * A beat of −1 means no current beat, which is what an idle Position carries, so neither the
	 * cell row nor the triangle draws a highlight.
	 */
	private int meter = 4, bpm = 92, beat = -1;
	private double phase;
	private boolean running;
	private float[] levels = new float[0];
	private boolean icon;

	public MechanismView(Context context) {
		super(context);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		body = BitmapFactory.decodeResource(getResources(), R.drawable.metronome_body);
		// Icon outline.
		iconPath.moveTo(5, 28); iconPath.lineTo(12, 4); iconPath.lineTo(20, 4); iconPath.lineTo(27, 28); iconPath.close();
		triangle.moveTo(X[0], Y[0]); triangle.lineTo(X[1], Y[1]); triangle.lineTo(X[2], Y[2]); triangle.close();
	}

	public void setIcon(boolean icon) { this.icon = icon; invalidate(); }

	// 由音频位置更新状态并重绘。
	public void update(int meter, int bpm, MetroAudio.Position position, boolean running) {
		this.meter = meter; this.bpm = bpm; this.phase = position.phase; this.beat = position.beat;
		this.running = running; invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 自定义主题下绘制方格式节拍显示；图标模式保持机械符号不变。
		if (StyleThemes.custom() && !icon) {
			float width = getWidth(), height = getHeight();
			ThemeStyleUi.pixels(canvas, paint, width, height);
			paint.setTypeface(StyleThemes.font(getContext())); paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(height * 0.13f); paint.setColor(ThemeStyleUi.primary());
			canvas.drawText(bpm + " BPM", width / 2f, height * 0.25f, paint);
			// Cells share 75% of the width but are capped at 20% of the height; e.g. a 400×200
			// view with meter 4 gives min(75, 40) = 40, a row 160 wide starting at left = 120.
			float cell = Math.min(width * 0.75f / meter, height * 0.20f), left = (width - cell * meter) / 2f;
			// 当前拍用主色实心高亮。
			for (int i = 0; i < meter; i++) {
				paint.setStyle(Paint.Style.FILL); paint.setColor(running && beat == i ? ThemeStyleUi.primary() : ThemeStyleUi.panel());
				canvas.drawRect(left + cell * i + 3, height * 0.43f, left + cell * (i + 1) - 3, height * 0.68f, paint);
				paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f);
				paint.setColor(ThemeStyleUi.secondary());
				canvas.drawRect(left + cell * i + 3, height * 0.43f, left + cell * (i + 1) - 3, height * 0.68f, paint);
			}
			paint.setStyle(Paint.Style.FILL); paint.setColor(ThemeStyleUi.text()); paint.setTextSize(height * 0.08f);
			canvas.drawText(meter + "/" + (meter == 6 ? 8 : 4), width / 2f, height * 0.85f, paint);
			return;
		}
		if (icon) {
			canvas.save();
			float scale = getHeight() / 32f; canvas.scale(scale, scale);
			paint.setStyle(Paint.Style.STROKE); paint.setColor(ThemePalette.paint(0xffa453ce));
			paint.setStrokeWidth(2.2f); paint.setStrokeJoin(Paint.Join.ROUND);
			canvas.drawPath(iconPath, paint);
			canvas.drawLine(15, 25, 25, 9, paint); canvas.drawLine(21, 12, 26, 15, paint);
			paint.setStyle(Paint.Style.FILL); canvas.restore(); return;
		}
		if (meter == 3 || meter == 6) {
			// The triangle is laid out in dp.
			float density = getResources().getDisplayMetrics().density;
			canvas.save(); canvas.scale(density, density);
			drawTriangle(canvas, getWidth() / density, getHeight() / density); canvas.restore();
			return;
		}
		canvas.save();
		// The scale fits the 320×260 design uniformly and centres the spare space; e.g. a 640×260
		// view gets scale 1 and a left offset of 160.
		float scale = Math.min(getWidth() / 320f, getHeight() / 260f);
		canvas.translate((getWidth() - 320f * scale) / 2f, (getHeight() - 260f * scale) / 2f);
		canvas.scale(scale, scale); drawMechanical(canvas); canvas.restore();
	}

	private void drawMechanical(Canvas canvas) {
		paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setAlpha(255);
		canvas.drawBitmap(body, null, bodyBounds, paint);
		paint.setTypeface(sans); paint.setTextSize(8f); paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < MARKS.length; i++) {
			float y = 49f + (MARKS[i] - 30f) / 270f * 132f; paint.setColor(ThemePalette.paint(0xffeee9e1));
			canvas.drawText(MARK_LABELS[i], 137f, y + 3f, paint); paint.setColor(ThemePalette.paint(0xffaaa79f));
			canvas.drawRect(142f, y, 178f, y + 1f, paint);
		}
		// Arm and weight are drawn around the pivot, so the rotation −cos(phase·π)·28° turns about
		// it: −28° at even beat starts, 0° halfway, +28° at odd beat starts, one side-to-side
		// swing per beat; when stopped or with animations off the arm stays upright.
		canvas.save(); canvas.translate(160f, 206f);
		// 摆臂角度随相位余弦变化，仅在系统动画开启时旋转。
		if (running && ValueAnimator.areAnimatorsEnabled()) canvas.rotate((float) (-Math.cos(phase * Math.PI) * 28f));
		paint.setShader(armMetal); canvas.drawRoundRect(-2.5f, -178f, 2.5f, 13f, 2f, 2f, paint);
		// The weight uses the scale's mark formula shifted by −218.5 into pivot space, so the
		// 27-unit weight is centred on the tempo's tick and its orange band straddles it; e.g. bpm
		// 120 gives tick y 93 and weight top −125.5, which is 80.5 in absolute terms.
		float weight = 49f + (bpm - 30f) / 270f * 132f - 218.5f; paint.setShader(weightMetal);
		canvas.drawRoundRect(-13f, weight, 13f, weight + 27f, 3f, 3f, paint); paint.setShader(null);
		paint.setColor(ThemePalette.paint(0xffd98939)); canvas.drawRect(-10f, weight + 11f, 10f, weight + 14f, paint);
		canvas.restore(); paint.setShader(pivotWood); canvas.drawCircle(160f, 206f, 8f, paint); paint.setShader(null);
	}

	/**
	 * The array is copied so later changes by the caller don't alter the drawing, and null becomes
	 * empty; there is no invalidate, so new levels show on the next redraw.
	 */
	public void setLevels(float[] levels) { this.levels = levels == null ? new float[0] : levels.clone(); }
	private void drawTriangle(Canvas c, float w, float h) {
		paint.setTypeface(serif); paint.setTextSize(11f);
		// ascent is negative, so labelOffset is 15 plus the text height: the room the top label
		// needs above its bell.
		float labelOffset = 15f - paint.ascent();
		// Derive the triangle size from the view so bells, outline and labels stay inside its bounds.
		float s = Math.min(Math.min(w * 0.35f, h * 0.49f),
				(h - 4f - labelOffset - 10f) / 1.5f);
		// The vertices span 1.5·s vertically (0.86·s above top, 0.64·s below), and s is capped so
		// that span plus label room fits h. top prefers 55% of the height, but it is pushed up to
		// keep the bottom bells 12 above the edge and down to make room for the top label.
		float cx = w / 2f, top = Math.max(s * 0.86f + 2f + labelOffset,
				Math.min(h * 0.55f, h - 2f - (s * 0.64f + 10f)));
		float[] x = {cx, cx + s * 0.866f, cx - s * 0.866f};
		float[] y = {top - s * 0.86f, top + s * 0.64f, top + s * 0.64f};
		Path outline = new Path(); outline.moveTo(x[0], y[0]);
		outline.lineTo(x[1], y[1]); outline.lineTo(x[2], y[2]); outline.close();
		paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(5f); paint.setColor(ThemePalette.paint(0x99401c0d)); c.drawPath(outline, paint);
		paint.setStrokeWidth(2.5f); paint.setShader(new LinearGradient(x[0], y[0], x[1], y[1],
			new int[]{0xffb37f3d, 0xfffcf7ed, 0xffb37f3d}, null, Shader.TileMode.CLAMP));
		c.drawPath(outline, paint); paint.setShader(null); paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(serif); paint.setTextAlign(Paint.Align.CENTER);
		// Bind the motion to the audio phase. With system animations off the highlight
		// stays on the current beat.
		double traveling = running && beat >= 0
				? (ValueAnimator.areAnimatorsEnabled() ? phase : beat) : -1.0;
		// Labels sit 21 beside the lower bells and 19 above the top one; in 6/8 each bell names
		// two beats, since beats 3–5 come back to bells 0–2.
		for (int i = 0; i < 3; i++) {
			paint.setShader(new RadialGradient(x[i] - 2, y[i] - 2, 9, new int[]{0xfffcf7ed, 0xffb3803d, 0xff8a4519}, null, Shader.TileMode.CLAMP));
			c.drawCircle(x[i], y[i], 7f, paint); paint.setShader(null); paint.setColor(ThemePalette.paint(0xff2e241f)); paint.setTextSize(11f);
			float dx = i == 0 ? 0 : i == 1 ? 21 : -21, dy = i == 0 ? -19 : 0;
			c.drawText(meter == 6 ? SIX_LABELS[i] : THREE_LABELS[i], x[i] + dx, y[i] + dy + 4f, paint);
		}
		// Both text lines are capped to stay above the bottom bells: the summary at least 8 above
		// them and the meter at least 15 above the summary.
		float subdivisionY = Math.min(top + 38f, y[1] - 8f);
		float meterY = Math.min(top + 19f, subdivisionY - 15f);
		paint.setColor(ThemePalette.paint(0xa675695c)); paint.setTextSize(31f);
		c.drawText(meter == 6 ? "6/8" : "3/4", cx, meterY, paint);
		// Levels are judged against the loudest, so {1, 0.5, 0} reads 强 · 弱 · 静. Beats beyond the
		// array count as 1, so with no levels peak stays 0 and every beat reads 强.
		float peak = 0f; for (float level : levels) peak = Math.max(peak, level);
		StringBuilder summary = new StringBuilder();
		for (int i = 0; i < meter; i++) {
			float level = i < levels.length ? levels[i] : 1f;
			if (i > 0) summary.append(" · ");
			summary.append(L10n.t(level == 0f ? "静" : level < peak - .001f ? "弱" : "强"));
		}
		paint.setColor(ThemePalette.paint(0xff75695c)); paint.setTextSize(meter == 6 ? 9.0f : 11f);
		c.drawText(summary.toString(), cx, subdivisionY, paint);
		// 高光位置基于音频相位。
		if (traveling >= 0) {
			// The position wraps onto three bells and is interpolated toward the next one; e.g.
			// phase 4.25 gives q = 1.25, a quarter of the way from the second bell to the third.
			double q = (traveling % 3 + 3) % 3; int a = (int) q, b = (a + 1) % 3; float t = (float) (q - a);
			// motion trail: 24 ghost dots sampling the recent phase, fading out
			if (ValueAnimator.areAnimatorsEnabled()) for (int g = 0; g < 24; g++) {
				// The 24 trail samples step back 0.012 beats each, about 0.28 beats in all, and
				// stop before phase 0 so the trail never wraps back. Opacity falls from alpha 153
				// toward about 6.
				double age = traveling - g * 0.012;
				if (age < 0) break;
				double gq = (age % 3 + 3) % 3; int ga = (int) gq, gb = (ga + 1) % 3; float gt = (float) (gq - ga);
				paint.setColor(ThemePalette.paint(Color.argb((int) ((1f - g / 24f) * .6f * 255), 41, 110, 214)));
				c.drawCircle(x[ga] + (x[gb] - x[ga]) * gt, y[ga] + (y[gb] - y[ga]) * gt, 3.8f, paint);
			}
			float px = x[a] + (x[b] - x[a]) * t, py = y[a] + (y[b] - y[a]) * t;
			// light source: translucent aura + solid core + ring + highlight
			paint.setColor(0x66296ed6); c.drawCircle(px, py, 10f, paint);
			paint.setColor(ThemePalette.paint(0xff296ed6)); c.drawCircle(px, py, 7.0f, paint);
			paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); paint.setColor(0xd9ffffff); c.drawCircle(px, py, 7.0f, paint);
			paint.setStyle(Paint.Style.FILL); paint.setColor(0xe6ffffff); c.drawCircle(px - 2, py - 2, 2f, paint);
		}
	}
}
