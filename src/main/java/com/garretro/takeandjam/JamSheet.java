/*
 * Builds a bottom-anchored dialog card with a header, a scrolling content area and an optional
 * footer. The header holds a centered title and at most one dismiss button. The constructor
 * assembles the view tree and sizes the window. addFooter appends below the scroll area, so it
 * must be called after construction. dispatchTouchEvent runs a drag-to-dismiss gesture across the
 * down, move and up events, using the downX, downY, dragging, fromHeader and dragBlocked fields as
 * shared per-gesture state.
 */
package com.garretro.takeandjam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

final class JamSheet extends Dialog {
  /**
   * Window height as a fraction of display height; a 2400 px display gives round(2227.2) = 2227
   * px.
   */
  private static final float CARD_RATIO = 0.928f;

  private final LinearLayout surface;
  private final View header;
  private final ScrollView scroll;
  private final int touchSlop;
  private final int dismissDistance;
  /**
   * Raw screen coordinates where the gesture started. downY is moved forward while the content is
   * still scrolling, so the drag distance counts from where the scroll reached its top.
   */
  private float downX;
  private float downY;
  private boolean dragging;
  /**
   * fromHeader marks a gesture that began on the header, where dragging ignores the scroll
   * position. dragBlocked marks a gesture that may not drag the sheet at all.
   */
  private boolean fromHeader;
  private boolean dragBlocked;

  /**
   * Returns the dialog so callers can dismiss it later.
   */
  static Dialog show(
      Activity activity,
      String title,
      String trailing,
      String leading,
      @ColorInt int chrome,
      View content,
      Runnable onDismiss) {
    var sheet = new JamSheet(activity, title, trailing, leading, chrome, content, onDismiss);
    sheet.show();
    return sheet;
  }

  @SuppressLint("ClickableViewAccessibility")
  JamSheet(
      Activity activity,
      String title,
      String trailing,
      String leading,
      @ColorInt int chrome,
      View content,
      Runnable onDismiss) {
    super(activity, android.R.style.Theme_Translucent_NoTitleBar);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    dismissDistance = dp(64);

    surface = new LinearLayout(activity);
    surface.setOrientation(LinearLayout.VERTICAL);
    surface.setTag("jam.sheet");
    surface.setBackground(IosUi.shape(activity, chrome, 38));
    surface.setClipToOutline(true);

    header = new FrameLayout(activity);
    header.setTag("jam.sheet.toolbar");
    header.setPadding(0, dp(6), 0, 0);
    // A non-null leading label also gives the header its own light background.
    if (leading != null) {
      header.setBackgroundColor(0xfffaf6f1);
    }
    TextView titleView = IosUi.weighted(activity, title, 17, 0xff171c29, 600);
    titleView.setSingleLine(true);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    ((FrameLayout) header).addView(titleView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER));
    // trailing wins when both labels are set. A trailing label sits at the start in accent colour
    // at weight 400. A leading label sits at the end in dark text at weight 600. Either button
    // dismisses the sheet.
    String action = trailing != null ? trailing : leading;
    if (action != null) {
      boolean done = trailing == null;
      TextView button = IosUi.weighted(
          activity,
          action,
          17,
          done ? 0xff171c29 : IosUi.accent(),
          done ? 600 : 400);
      button.setTag(done ? "jam.sheet.trailing" : "jam.sheet.leading");
      button.setGravity(Gravity.CENTER);
      button.setPadding(dp(16), 0, dp(16), 0);
      button.setSingleLine(true);
      IosUi.glassBackground(button, 22);
      IosUi.describe(button, action);
      IosUi.press(button, this::dismiss);
      FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          dp(44),
          (done ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
      if (done) {
        buttonLayout.setMarginEnd(dp(16));
      } else {
        buttonLayout.setMarginStart(dp(16));
      }
      ((FrameLayout) header).addView(button, buttonLayout);
      header.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        // Reserves the button width plus 22 dp on both sides so the centered title never runs
        // under the button. A 1080 px header with a 200 px button at 3x density (66 px) leaves
        // 1080 − 532 = 548 px; negative results clamp to 0. The width is only reset when it
        // changes, which avoids repeated layout passes.
        int available = Math.max(0, right - left - (button.getWidth() + dp(22)) * 2);
        if (titleView.getMaxWidth() != available) {
          titleView.setMaxWidth(available);
        }
      });
    }
    surface.addView(header, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        dp(70)));

    scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.addView(content, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT));
    // Zero height with weight 1 makes the scroll area take whatever height the header and any
    // footer leave.
    surface.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1));
    setContentView(surface, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    if (onDismiss != null) {
      // Runs on every dismissal path: the button, an outside tap, or a drag.
      setOnDismissListener(ignored -> onDismiss.run());
    }
    setCanceledOnTouchOutside(true);

    Window window = getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setGravity(Gravity.BOTTOM);
    window.setDimAmount(0.24f);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setNavigationBarColor(chrome);
    window.setNavigationBarContrastEnforced(false);
    View decor = window.getDecorView();
    decor.setSystemUiVisibility(decor.getSystemUiVisibility()
        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    window.setWindowAnimations(R.style.AppSheetAnimation);
    window.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        Math.round(activity.getResources().getDisplayMetrics().heightPixels * CARD_RATIO));
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  void addFooter(View footer) {
    surface.addView(footer, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /** Lets the sheet be dragged down to dismiss it, unless the content can still scroll up. */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Computed before the switch; on ACTION_DOWN this value is stale but unused.
    float dragDistance = event.getRawY() - downY;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getRawX();
        downY = event.getRawY();
        int[] location = new int[2];
        surface.getLocationOnScreen(location);
        // A touch above the card, or below the header and scroll area (such as on a footer),
        // blocks dragging for the whole gesture.
        fromHeader = downY >= location[1] && downY < location[1] + header.getHeight();
        dragBlocked = downY < location[1]
            || downY > location[1] + header.getHeight() + scroll.getHeight();
        dragging = false;
        // Stops any snap-back animation still running from the previous gesture.
        surface.animate().cancel();
        surface.setTranslationY(0);
        break;
      case MotionEvent.ACTION_MOVE:
        float xDistance = Math.abs(event.getRawX() - downX);
        // A move upward past the slop, or a mostly sideways move, rules out dragging until the
        // next down event.
        if (!dragging && (dragDistance < -touchSlop
            || (xDistance > touchSlop && xDistance >= dragDistance))) {
          dragBlocked = true;
        }
        // While the content can still scroll up, the move is passed to the scroll view. downY is
        // rebased on every such move, so the drag distance starts only once the top is reached.
        if (!dragging && !dragBlocked && dragDistance > touchSlop && dragDistance > xDistance
            && !fromHeader && scroll.canScrollVertically(-1)) {
          downY = event.getRawY();
          break;
        }
        if (!dragging && !dragBlocked && dragDistance > touchSlop && dragDistance > xDistance) {
          // Children get a cancel, so the scroll view and buttons drop the gesture before the
          // sheet takes it over.
          MotionEvent cancel = MotionEvent.obtain(event);
          cancel.setAction(MotionEvent.ACTION_CANCEL);
          super.dispatchTouchEvent(cancel);
          cancel.recycle();
          dragging = true;
        }
        if (dragging) {
          // Clamped at 0 so the card never moves above its resting position; the event is
          // consumed.
          surface.setTranslationY(Math.max(0, dragDistance));
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragging) {
          dragging = false;
          // Only a release past 64 dp (192 px at 3x) dismisses. A shorter release, or a cancel,
          // animates the card back over 180 ms.
          if (event.getActionMasked() == MotionEvent.ACTION_UP
              && dragDistance > dismissDistance) {
            dismiss();
          } else {
            surface.animate().translationY(0).setDuration(180).start();
          }
          return true;
        }
        break;
      default:
        break;
    }
    return super.dispatchTouchEvent(event);
  }

  private int dp(float value) {
    return IosUi.dp(getContext(), value);
  }
}
