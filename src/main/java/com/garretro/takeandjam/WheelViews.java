/*
 * Draws a rotating brass cylinder and a picker wheel of text labels laid over it, and turns
 * vertical drags or taps into a selected index. The wheel keeps a fractional position that follows
 * the finger. Each time the rounded position lands on a new index, the wheel fires a rate-limited
 * haptic tick and reports the index through a Select callback. The wheel copies its position into
 * the cylinder it was given and invalidates both, so the cylinder's grain shading turns in step
 * with the labels. The cylinder forwards its own touches to the wheel's handler.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.WeakHashMap;

final class WheelViews {
  private WheelViews() {
  }

  /**
   * Minimum gap between haptic ticks on one view; a tick within 60 ms of the previous one is
   * dropped.
   */
  private static final long DETENT_INTERVAL_MS = 60L;
  /**
   * Last tick time per view, held with weak keys so views referenced nowhere else can drop out of
   * the map.
   */
  private static final WeakHashMap<View, Long> LAST_DETENT = new WeakHashMap<>();

  /** Brass cylinder with smooth curvature shading and a moving grain texture. */
  static final class Cylinder extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Position in item units; one unit turns the shading phase by π/6, so twelve items make one
     * full turn.
     */
    float position;

    Cylinder(Context context) {
      super(context);
      // Decorative only; the wheel drawn over it carries the content description.
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float density = getResources().getDisplayMetrics().density;
      // Sizes are converted to dp and the canvas is scaled by density, so every drawing constant
      // below is in dp.
      float width = getWidth() / density, height = getHeight() / density;
      canvas.save();
      canvas.scale(density, density);
      paint.setShader(new LinearGradient(0, 0, width, height, new int[]{0xFF8C6E45, 0xFF382917, 0xFF140F0A}, null, Shader.TileMode.CLAMP));
      canvas.drawRoundRect(.5f, .5f, width - .5f, height - .5f, 10, 10, paint);
      paint.setShader(null);
      paint.setColor(0xFF090604);
      canvas.drawRoundRect(3, 4, width - 3, height - 4, 7, 7, paint);
      Path bodyClip = new Path();
      bodyClip.addRoundRect(new RectF(6, 7, width - 6, height - 7), 5, 5, Path.Direction.CW);
      // All shading after this stays inside the body inset by 6 dp.
      canvas.clipPath(bodyClip);
      float centre = height / 2f, radius = (height - 14) / 2f;
      double phase = position * Math.PI / 6.0;
      // At least 240 bands, or three per dp of body height, so a 100 dp body gets 300 thin bands.
      int shadeSteps = Math.max(240, (int) ((height - 14) * 3f));
      for (int index = 0; index < shadeSteps; index++) {
        // Angles sweep from -π/2 to π/2, and the sin projection below packs bands tightly near the
        // top and bottom, giving the curved look.
        double shadeAngle = (index * Math.PI / shadeSteps) - Math.PI / 2;
        // Grain and twist repeat 40 times per radian and slide with the phase, so changing
        // position scrolls the texture.
        double grain = Math.cos((shadeAngle + phase) * 40), twist = Math.atan(Math.sin((shadeAngle + phase) * 40) * -.65);
        // Brightness is a base term plus a broad diffuse lobe, a sharp specular lobe (power 24)
        // and a small grain term, then clamped to 1.
        double shadow = .13 + .48 * Math.max(0, Math.cos(shadeAngle + twist + .45)) + .32 * Math.pow(Math.max(0, Math.cos(shadeAngle + twist + .25)), 24)
            + .07 * ((grain + 1) / 2);
        shadow = Math.min(1, shadow);
        float top = centre + (float) Math.sin(shadeAngle) * radius, bottom = centre + (float) Math.sin(((index + 1) * Math.PI / shadeSteps) - Math.PI / 2) * radius;
        int highlight = Color.rgb((int) (shadow * .91 * 255), (int) (shadow * .72 * 255), (int) (shadow * .44 * 255));
        int base = Color.rgb((int) (shadow * 255), (int) (shadow * .84 * 255), (int) (shadow * .59 * 255));
        // The horizontal gradient uses partial alpha at both sides to round the cylinder from left
        // to right.
        paint.setShader(new LinearGradient(6, top, width - 6, top, new int[]{0xFFFFFF & highlight | 0x61000000, highlight, base, highlight, 0xFFFFFF & highlight | 0x73000000}, new float[]{0, .12f, .28f, .7f, 1f}, Shader.TileMode.CLAMP));
        // Each band is at least 0.35 dp tall and overlaps the next by 0.15 dp, which hides seams
        // where sin compresses the bands.
        canvas.drawRect(6, top, width - 6, top + Math.max(.35f, bottom - top + .15f), paint);
      }
      paint.setShader(null);
      canvas.restore();
    }
  }

  /**
   * Receives the wrapped or clamped index each time the selection changes.
   */
  interface Select {
    void select(int value);
  }

  /** Physical wheel with visible items around the selected value. */
  static final class Wheel extends View {
    final Cylinder cylinder;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Select listener;
    final boolean cyclic;
    List<String> items;
    int selection;
    /**
     * Continuous position under the finger; on cyclic wheels it may run outside 0..size-1.
     */
    float fractional;
    final int accent, ink;
    /**
     * Raw Y and position captured at ACTION_DOWN; the drag offset is measured from them.
     */
    float downY, startPosition;
    boolean dragging;

    Wheel(Context context, Cylinder cylinder, List<String> items, int selected, int accent, int ink, boolean cyclic, Select listener) {
      super(context);
      this.cylinder = cylinder;
      this.items = items;
      this.selection = selected;
      this.fractional = selected;
      this.accent = accent;
      this.ink = ink;
      this.cyclic = cyclic;
      this.listener = listener;
      cylinder.position = fractional;
      setContentDescription(L10n.t("节奏型"));
      // Touches on the cylinder are routed here, so dragging either view turns the wheel.
      cylinder.setOnTouchListener((v, event) -> onTouchEvent(event));
    }

    /**
     * The view height is split into 4.8 rows, and the density terms cancel, so a height of 240 px
     * gives 50 px per item.
     */
    float pitch() {
      return (getHeight() / getResources().getDisplayMetrics().density / 4.8f) * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (items.isEmpty()) return;
      float pitch = pitch(), centre = getHeight() / 2f, density = getResources().getDisplayMetrics().density;
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0x1F000000 | (accent & 0xFFFFFF));
      // Highlight band one pitch tall plus 2.5 dp on each side, in translucent accent.
      canvas.drawRoundRect(0, centre - pitch / 2f - 2.5f * density, getWidth(), centre + pitch / 2f + 2.5f * density,
          8 * density, 8 * density, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(1f, density));
      paint.setColor(0x4D000000 | (accent & 0xFFFFFF));
      canvas.drawRoundRect(0, centre - pitch / 2f - 2.5f * density, getWidth(), centre + pitch / 2f + 2.5f * density,
          8 * density, 8 * density, paint);
      paint.setStyle(Paint.Style.FILL);
      // Draws the rounded centre item and three neighbours on each side; non-cyclic wheels skip
      // indices past either end.
      int center = Math.round(fractional);
      for (int offset = -3; offset <= 3; offset++) {
        int rawIndex = center + offset;
        if (cyclic || (rawIndex >= 0 && rawIndex < items.size())) {
          // floorMod wraps negative indices, so -1 with 5 items gives 4.
          int index = Math.floorMod(rawIndex, items.size());
          float fractionalOffset = rawIndex - fractional;
          float distance = Math.min(2.5f, Math.abs(fractionalOffset));
          float y = centre + fractionalOffset * pitch;
          boolean selected = index == selection;
          int color = selected ? accent : ink;
          // Alpha and size fade with distance, capped at 2.5; two items away, alpha is 255×0.3 ≈
          // 76 and the size is 72% of 13 dp.
          paint.setColor((int) (255 * Math.max(0, 1 - .35f * distance)) << 24 | (color & 0xFFFFFF));
          paint.setTypeface(Typeface.create("sans-serif", selected ? Typeface.BOLD : Typeface.NORMAL));
          paint.setTextSize(13f * density * (1f - .14f * distance));
          paint.setTextAlign(Paint.Align.CENTER);
          String label = items.get(index);
          float availableWidth = getWidth() - 4f * density;
          float measured = paint.measureText(label);
          // Labels wider than the row shrink to fit, but never below 65% of their size.
          if (measured > availableWidth) paint.setTextSize(paint.getTextSize() * Math.max(.65f, availableWidth / measured));
          canvas.drawText(label, getWidth() / 2f, y + paint.getTextSize() * .36f, paint);
        }
      }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      if (items.isEmpty() || !isEnabled()) return true;
      float density = getResources().getDisplayMetrics().density;
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        downY = event.getRawY();
        startPosition = fractional;
        dragging = false;
        // Stops scrolling parents from taking over the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        float dragDistance = event.getRawY() - downY;
        // Movement of 3 dp or less is treated as a tap.
        if (Math.abs(dragDistance) > 3f * density) dragging = true;
        if (dragging) {
          // Dragging down lowers the position, and one pitch of movement moves one item.
          float value = startPosition - dragDistance / pitch();
          if (!cyclic) value = Math.min(items.size() - 1, Math.max(0, value));
          fractional = value;
          apply(Math.round(fractional));
          cylinder.position = fractional;
          cylinder.invalidate();
          invalidate();
        }
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        getParent().requestDisallowInterceptTouchEvent(false);
        if (dragging) {
          fractional = Math.round(fractional);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getY() >= 0) {
          // A tap selects the row it landed on, counted in whole pitches from the centre; a tap
          // 1.2 pitches below centre moves the selection by 1.
          apply(selection + Math.round((event.getY() - getHeight() / 2f) / pitch()));
          // Cyclic wheels shift the position by the same row count so it stays unwrapped; other
          // wheels jump to the clamped selection.
          fractional = cyclic ? fractional + Math.round((event.getY() - getHeight() / 2f) / pitch()) : selection;
        }
        cylinder.position = fractional;
        cylinder.invalidate();
        invalidate();
      }
      return true;
    }

    private void apply(int value) {
      // Cyclic values wrap and others clamp to the ends.
      int newValue = cyclic ? Math.floorMod(value, items.size()) : Math.min(items.size() - 1, Math.max(0, value));
      // Repeated values, such as during a drag within one row, fire no tick and no callback.
      if (newValue == selection) return;
      selection = newValue;
      detent(this);
      listener.select(selection);
    }
  }

  /** Rate-limited detent haptic shared by wheel-like controls. */
  static boolean detent(View view) {
    long now = SystemClock.uptimeMillis();
    synchronized (LAST_DETENT) {
      Long last = LAST_DETENT.get(view);
      // Returns false without vibrating when throttled; a recorded tick counts even if the device
      // then gives no feedback.
      if (last != null && now - last < DETENT_INTERVAL_MS) return false;
      LAST_DETENT.put(view, now);
    }
    // Uses SEGMENT_TICK on API 34 and later, and CLOCK_TICK before that.
    return view.performHapticFeedback(Build.VERSION.SDK_INT >= 34
        ? HapticFeedbackConstants.SEGMENT_TICK : HapticFeedbackConstants.CLOCK_TICK);
  }

}
