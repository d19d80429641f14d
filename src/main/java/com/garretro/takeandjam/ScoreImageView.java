/*
 * An ImageView that draws a score image through its own matrix, with pinch zoom from 1x to 5x,
 * drag panning and tap to reset. The base scale fits the whole image, or in fitHeight mode fits
 * only the height, so a wide page overflows sideways and can be panned without zooming. zoom, tx
 * and ty are the shared state; update() rebuilds and clamps the matrix from them after size
 * changes, scaling, drags and resets. Touch handling uses requestDisallowInterceptTouchEvent to
 * decide when a scrolling parent may take the gesture.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

final class ScoreImageView extends ImageView {
    private final boolean fitHeight;
    private final int touchSlop;
    private boolean moved;
    private boolean horizontalPan;
    final Matrix matrix = new Matrix();
    final ScaleGestureDetector detector;
    /**
     * tx and ty are pixel offsets of the image, lastX/lastY the previous pointer position and
     * downX/downY where the gesture started.
     */
    float zoom = 1, tx, ty, lastX, lastY, downX, downY;

    ScoreImageView(Context context) { this(context, false); }

    ScoreImageView(Context context, boolean fitHeight) {
        super(context);
        this.fitHeight = fitHeight;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setScaleType(ScaleType.MATRIX);
        setAdjustViewBounds(!fitHeight);
        setContentDescription(L10n.t("图片乐谱，可双指缩放、拖动；点击重置"));
        detector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        moved = true;
                        zoom = Math.max(1, Math.min(5, zoom * detector.getScaleFactor()));
                        update();
                        return true;
                    }
                });
        setOnClickListener(view -> { zoom = 1; tx = ty = 0; update(); });
    }

    void update() {
        if (getDrawable() == null || getWidth() <= 0 || getHeight() <= 0) return;
        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) return;
        float fit = (float) getHeight() / drawableHeight;
        if (!fitHeight) fit = Math.min((float) getWidth() / drawableWidth, fit);
        float scale = fit * zoom;
        float width = drawableWidth * scale, height = drawableHeight * scale;
        // Each offset may move at most half the overflow either way, and is 0 when the scaled
        // image fits.
        float maxX = Math.max(0, (width - getWidth()) / 2);
        float maxY = Math.max(0, (height - getHeight()) / 2);
        // In fitHeight mode this shift makes tx = 0 show the left edge. For a 1000-px view and an
        // image 1600 px wide at fit, the shift is 300, so tx runs from −600 (right edge) to 0
        // (left edge) at zoom 1.
        float minimumScrollableWidth = fitHeight
                ? Math.max(0, drawableWidth * fit - getWidth()) / 2
                : 0;
        tx = Math.max(-maxX, Math.min(maxX, tx + minimumScrollableWidth))
                - minimumScrollableWidth;
        ty = Math.max(-maxY, Math.min(maxY, ty));
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - width) / 2 + tx + minimumScrollableWidth,
                (getHeight() - height) / 2 + ty);
        setImageMatrix(matrix);
    }

    boolean isPanningHorizontally() { return horizontalPan; }

    /**
     * Compares aspect ratios by cross-multiplying in double, which avoids division and int
     * overflow: the image is wider than the view at fit-height exactly when height·drawableWidth >
     * width·drawableHeight.
     */
    private boolean imageOverflowsWidth() {
        if (!fitHeight || getDrawable() == null) return false;
        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();
        return drawableHeight > 0
                && (double) getHeight() * drawableWidth
                > (double) getWidth() * drawableHeight;
    }

    @Override public boolean performClick() { return super.performClick(); }
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress and the zoom are current for the
        // branches below.
        detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = downX = event.getX();
            lastY = downY = event.getY();
            moved = false;
            horizontalPan = false;
            // The parent is blocked on touch-down only when there is something to pan, either
            // because the image is zoomed or because it is wider than the view.
            getParent().requestDisallowInterceptTouchEvent(zoom > 1 || imageOverflowsWidth());
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A move counts once it passes the system touch slop in fitHeight mode, or 8 px
            // otherwise.
            boolean significant =
                    Math.hypot(event.getX() - downX, event.getY() - downY)
                            > (fitHeight ? touchSlop : 8);
            // The pan direction is decided once per gesture, at the first significant move that is
            // not part of a pinch.
            if (!moved && significant && !detector.isInProgress()) {
                horizontalPan = Math.abs(event.getX() - downX)
                        > Math.abs(event.getY() - downY)
                        && imageOverflowsWidth();
                // At normal zoom, a drag that is not a horizontal pan goes back to the parent.
                if (fitHeight && zoom <= 1 && !horizontalPan) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            if (significant) moved = true;
            if (!detector.isInProgress() && (zoom > 1 || horizontalPan)) {
                getParent().requestDisallowInterceptTouchEvent(true);
                // Pans by the change since the last event; update() then clamps the offsets.
                tx += event.getX() - lastX; ty += event.getY() - lastY; update();
            }
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // After one finger lifts, tracking continues from the other of the first two pointers
            // so the image does not jump. Marking the gesture as moved stops it from counting as a
            // tap.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
            moved = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            horizontalPan = false;
            getParent().requestDisallowInterceptTouchEvent(false);
            // Only a gesture with no significant move and no pinch counts as a tap, which resets
            // the view.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) performClick();
        }
        return true;
    }
}
