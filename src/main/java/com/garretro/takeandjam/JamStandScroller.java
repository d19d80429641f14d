/*
 * Shows one child view scrolled vertically by translating it by the model's offset. On each
 * measure the scroll range becomes the child's full height minus the viewport height. Vertical
 * touch drags beyond a small slop are taken from the children and fed to the model. Progress
 * updates move the content with a short animation, while drags, pages and resets move it at once.
 * The injectable Clock supplies every timestamp the model uses for its manual hold.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

final class JamStandScroller extends FrameLayout
{
    /**
     * Defaults to System.nanoTime; setClock swaps in another source of timestamps.
     */
    interface Clock { long nanos(); }

    private static final long ANIMATION_MS = 50;

    private final JamStandScrollModel model = new JamStandScrollModel();
    private final int slop;
    private View content;
    private Clock clock = System::nanoTime;
    private float downY;
    private boolean tracking;

    JamStandScroller(Context context)
    {
        super(context);
        // The slop is 6 dp converted to pixels, for example 18 px at density 3.
        slop = Math.round(6f * context.getResources().getDisplayMetrics().density);
        setClipChildren(true);
        setClipToPadding(true);
    }

    void setClock(Clock clock) { this.clock = clock; }

    void setContent(View view)
    {
        if (content != null) removeView(content);
        content = view;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // A new child starts at the top and follows progress afresh, with no hold left over from
        // the old one.
        model.reset();
        applyOffset(false);
    }

    void setProgress(Double progress)
    {
        // The offset is only animated when the model reports a change, so unchanged progress never
        // restarts an animation.
        if (model.advance(progress, clock.nanos())) applyOffset(true);
    }

    void reset()
    {
        model.reset();
        applyOffset(false);
    }

    double offset() { return model.offset(); }

    @Override protected void onMeasure(int widthSpec, int heightSpec)
    {
        int width = MeasureSpec.getSize(widthSpec);
        int viewportHeight = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, viewportHeight);
        if (content == null) return;
        // Measuring at an unbounded height gives the child's full height: 1500 px of content in a
        // 600 px viewport gives a range of 900, and content that fits gives 0.
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        model.setRange(Math.max(0, content.getMeasuredHeight() - viewportHeight));
        // The new range can clamp the current offset, so the translation is reapplied at once.
        applyOffset(false);
    }

    @Override protected void onLayout(boolean changed, int left, int top,
            int right, int bottom)
    {
        if (content != null)
            content.layout(0, 0, right - left, content.getMeasuredHeight());
    }

    private void applyOffset(boolean animated)
    {
        if (content == null) return;
        float y = (float) -model.offset();
        // Cancelling first stops a running animation from overriding an immediate translation set
        // below.
        content.animate().cancel();
        if (animated)
            content.animate().translationY(y).setDuration(ANIMATION_MS)
                    .setInterpolator(new LinearInterpolator()).start();
        else content.setTranslationY(y);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e)
    {
        switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN -> {
                downY = e.getY();
                tracking = false;
            }
            case MotionEvent.ACTION_MOVE -> {
                // The gesture is stolen only when it passes the slop and there is something to
                // scroll. Asking ancestors not to intercept keeps the rest of the drag here.
                if (!tracking && Math.abs(e.getY() - downY) > slop && model.range() > 0)
                {
                    tracking = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            }
        }
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent e)
    {
        switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_MOVE -> {
                if (!tracking && Math.abs(e.getY() - downY) > slop) tracking = true;
                if (tracking)
                {
                    content.animate().cancel();
                    // Passes the total movement since touch-down, which the model subtracts from
                    // its drag base.
                    model.onDrag(e.getY() - downY, clock.nanos());
                    applyOffset(false);
                }
                return true;
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only a real drag starts the hold, so a plain tap does not pause following.
                if (tracking) model.endDrag(clock.nanos());
                tracking = false;
                return true;
            }
        }
        // Returning true for every action, including down, keeps the rest of the gesture coming
        // here.
        return true;
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        // Scroll actions are offered only when the content is taller than the viewport.
        if (model.range() > 0)
        {
            info.setScrollable(true);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args)
    {
        // A page is 80% of the viewport height, for example 480 px for a 600 px view.
        double page = getHeight() * .8;
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
        {
            model.page(page, clock.nanos());
            applyOffset(false);
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
        {
            model.page(-page, clock.nanos());
            applyOffset(false);
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }
}
