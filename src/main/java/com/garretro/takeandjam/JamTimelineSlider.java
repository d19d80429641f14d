/*
 * Draws its own progress bar, made of a track, a fill and a thumb, and keeps a position in 0..1. A
 * touch sets tracking, maps each x to a value and calls preview, then calls commit on release or
 * cancel when the gesture is cancelled. While tracking, setValue is ignored, so outside position
 * updates do not fight the finger. Accessibility services see a percent-range SeekBar whose
 * set-progress and 5% scroll actions change the value and commit at once. The accent, result and
 * compact settings only change drawing and size.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.function.DoubleFunction;

final class JamTimelineSlider extends View {
    /**
     * A final position comes through commit, from a release or an accessibility action. After
     * cancel the value stays at the last previewed position.
     */
    interface Listener {
        void preview(double value);
        void commit(double value);
        void cancel();
    }

    // 自绘的播放进度条。
    private static final int TRACK = 0x4D787880;
    private static final int BLUE = 0xFF007AFF;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int accent = BLUE;
    /**
     * Always within 0..1, because every write clamps or comes from valueAt.
     */
    private double value;
    /**
     * Tracking is true from ACTION_DOWN until the matching up or cancel.
     */
    private boolean resultAppearance, compactThumb, tracking;
    private Listener listener;
    /**
     * Optional text for the spoken value; when null a rounded percent is used.
     */
    private DoubleFunction<String> accessibilityValue;


    JamTimelineSlider(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setContentDescription(L10n.t("播放进度"));
        setFocusable(true);
    }

    void setAccent(int color) { accent = color; invalidate(); }
    void setResultAppearance() { resultAppearance = true; invalidate(); }
    /**
     * Layout is requested because the compact thumb changes both the measured height and the
     * horizontal inset.
     */
    void setCompactThumb() { compactThumb = true; requestLayout(); invalidate(); }

    void setListener(Listener listener) { this.listener = listener; }
    void setAccessibilityValue(DoubleFunction<String> provider) {
        accessibilityValue = provider;
    }

    void setValue(double value) {
        // Outside updates are ignored during a drag, and an unchanged value skips the redraw.
        if (tracking) return;
        double clamped = Math.min(1, Math.max(0, value));
        if (clamped == this.value) return;
        this.value = clamped;
        invalidate();
    }

    double value() { return value; }
    boolean tracking() { return tracking; }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled slider is drawn at 45% opacity and also ignores touch and accessibility
        // actions.
        setAlpha(enabled ? 1f : 0.45f);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 120dp by 32dp, or 28dp when compact, and resolveSize lets the parent's
        // constraints win.
        int width = resolveSize(Math.round(120 * density), widthMeasureSpec);
        int height = resolveSize(Math.round((compactThumb ? 28 : 32) * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * The radius is the horizontal inset, which keeps the thumb center inside the view at 0 and at
     * 1.
     */
    private float thumbRadius() { return (compactThumb ? 14 : 18) * density; }

    /**
     * Maps x linearly between the insets: with width 300px and radius 18, x of 150 gives 132/264 =
     * 0.5. A view too narrow for both insets always gives 0.
     */
    private double valueAt(float x) {
        float left = thumbRadius(), right = getWidth() - thumbRadius();
        if (right <= left) return 0;
        return Math.min(1, Math.max(0, (x - left) / (right - left)));
    }

    @Override protected void onDraw(Canvas canvas) {
        float radius = thumbRadius();
        float left = radius, right = getWidth() - radius, y = getHeight() / 2f;
        // This is a half-height, so the track is drawn 4dp thick, or 6dp with the result
        // appearance.
        float trackHeight = (resultAppearance ? 3 : 2) * density;
        float x = left + (float) value * (right - left);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resultAppearance ? 0xFFE1E1E1 : TRACK);
        // With the result appearance the background track runs to the right edge, while the fill
        // always stops at the thumb.
        canvas.drawRoundRect(new RectF(left, y - trackHeight, resultAppearance ? getWidth() : right, y + trackHeight), trackHeight, trackHeight, paint);
        paint.setColor(accent);
        canvas.drawRoundRect(new RectF(left, y - trackHeight, x, y + trackHeight), trackHeight, trackHeight, paint);
        if (compactThumb) {
            float compactRadius = 8 * density;
            // Three shadow circles, drawn 1dp lower, from the widest (+1.5dp, alpha 16) to the
            // narrowest (+0.5dp, alpha 48), so the layers darken toward the thumb.
            for (int i = 3; i >= 1; i--) {
                paint.setColor((4 - i) * 0x10 << 24);
                canvas.drawCircle(x, y + density, compactRadius + i * 0.5f * density, paint);
            }
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, compactRadius, paint);
            return;
        }
        // The regular thumb is a pill 2 × radius wide and 24dp tall. Its four shadow layers sit
        // 1.5dp lower with alpha 16 to 64, or 3 to 12 with the result appearance.
        float thumbRadius = 12 * density;
        for (int i = 4; i >= 1; i--) {
            paint.setColor((resultAppearance ? 3 : 16) * (5 - i) << 24);
            float spread = i * 0.3f * density;
            canvas.drawRoundRect(new RectF(x - radius - spread, y - thumbRadius - spread + 1.5f * density, x + radius + spread, y + thumbRadius + spread + 1.5f * density), thumbRadius + spread, thumbRadius + spread, paint);
        }
        paint.setColor(Color.WHITE);
        RectF thumb = new RectF(x - radius, y - thumbRadius, x + radius, y + thumbRadius);
        canvas.drawRoundRect(thumb, thumbRadius, thumbRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.5f * density);
        paint.setColor(0x14000000);
        canvas.drawRoundRect(thumb, thumbRadius, thumbRadius, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                update(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves only count after a down on this view.
                if (tracking) update(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    update(event.getX());
                    tracking = false;
                    if (listener != null) listener.commit(value);
                    // Runs after commit so click listeners and accessibility see the final value.
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    if (listener != null) listener.cancel();
                }
                return true;
            default:
                // Every other action is consumed, so the gesture stays with this view.
                return true;
        }
    }

    @Override public boolean performClick() { return super.performClick(); }

    private void update(float x) {
        value = valueAt(x);
        invalidate();
        if (listener != null) listener.preview(value);
    }


    @Override public void onInitializeAccessibilityNodeInfo(
            android.view.accessibility.AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The SeekBar class name makes accessibility services announce the view as a slider.
        info.setClassName("android.widget.SeekBar");
        info.setRangeInfo(android.view.accessibility.AccessibilityNodeInfo.RangeInfo
                .obtain(android.view.accessibility.AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT,
                        0, 100, (float) (value * 100)));
        String text = accessibilityValue == null ? Math.round(value * 100) + "%"
                : accessibilityValue.apply(value);
        // API 30 and later use the state description; older versions append the text to the
        // content description instead.
        if (Build.VERSION.SDK_INT >= 30) {
            info.setStateDescription(text);
        } else {
            info.setContentDescription(getContentDescription() + "，" + text);
        }
        if (isEnabled()) {
            info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
                    .ACTION_SET_PROGRESS);
            info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
                    .ACTION_SCROLL_FORWARD);
            info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
                    .ACTION_SCROLL_BACKWARD);
        }
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        // While dragging or disabled, every action goes to the default handling.
        if (!isEnabled() || tracking) return super.performAccessibilityAction(action, arguments);
        double target = Double.NaN;
        if (action == android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
                .ACTION_SET_PROGRESS.getId() && arguments != null) {
            // The argument is a percent, and a missing key keeps the current value.
            target = arguments.getFloat(android.view.accessibility.AccessibilityNodeInfo
                    .ACTION_ARGUMENT_PROGRESS_VALUE, (float) (value * 100)) / 100.0;
        } else if (action == android.view.accessibility.AccessibilityNodeInfo
                .ACTION_SCROLL_FORWARD) {
            // A 5% step that is clamped below, so scrolling forward from 0.98 gives 1.
            target = value + 0.05;
        } else if (action == android.view.accessibility.AccessibilityNodeInfo
                .ACTION_SCROLL_BACKWARD) {
            target = value - 0.05;
        }
        if (Double.isNaN(target)) return super.performAccessibilityAction(action, arguments);
        value = Math.min(1, Math.max(0, target));
        invalidate();
        // Commits straight away with no preview, even when the value did not change at an end of
        // the range.
        if (listener != null) listener.commit(value);
        return true;
    }
}
