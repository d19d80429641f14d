/*
 * Builds bottom-sheet dialogs with a toolbar (title, cancel, confirm or close button), a scrolling
 * content area and an optional footer. All public entry points funnel into the last private show
 * overload, which picks a plain translucent Dialog or a draggable PracticeSheet. The sheet height
 * comes from a ratio of the display height, and the whole sheet is built before d.show() is
 * called. PracticeSheet is given the built root, toolbar and scroll view through attach, and then
 * resizes its own window from touch drags between a compact and an expanded height.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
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

/** iOS native sheet: glass cancel/confirm toolbar and stable scroll/form content. */
final class IosSheet {
  private IosSheet() {}

  static Dialog show(Activity a, String title, String cancel, String confirm,
      View content, boolean tall, Runnable ok) {
    return show(a, title, cancel, confirm, content, tall, ok, IosUi.pageBg(), false, null);
  }

  static Dialog showAtHeight(Activity a, String title, String cancel, String confirm,
      View content, float ratio, Runnable ok) {
    return show(a, title, cancel, confirm, content, true, ok, IosUi.pageBg(), false, null,
        ratio, true);
  }

  static Dialog showLibraryFilter(Activity a, String title, View content, View close) {
    // Large font scales get a 0.90 sheet that is treated as tall and so cannot expand; otherwise
    // the sheet opens at 0.56 and may be dragged up to the expanded height.
    float ratio = a.getResources().getConfiguration().fontScale >= 1.35f ? 0.90f : 0.56f;
    boolean tall = ratio >= 0.90f;
    return show(a, title, null, null, content, true, null, IosUi.pageBg(), true, close,
        ratio, true, new PracticeSheet(a, !tall, true), true);
  }

  static Dialog showEditableAtHeight(Activity a, String title, String cancel, String confirm,
      View content, float ratio, Runnable ok) {
    return show(a, title, cancel, confirm, content, true, ok, IosUi.pageBg(), false, null,
        ratio, false);
  }

  static Dialog showPractice(Activity a, String title, String cancel, String confirm,
      View content, boolean tall, boolean auto, Runnable ok) {
    // Only a non-auto sheet on a screen 380dp wide or narrower gets the slightly taller 0.544
    // compact ratio. Tall sheets ignore this and use 0.92, and the sheet is draggable-expandable
    // only when it is auto and not tall.
    float compact = !auto && a.getResources().getConfiguration().screenWidthDp <= 380
        ? 0.544f : 0.532f;
    return show(a, title, cancel, confirm, content, true, ok, IosUi.pageBg(),
        false, null, tall ? 0.92f : compact, true,
        new PracticeSheet(a, !tall && auto), false);
  }

  static Dialog showInteractive(Activity a, String title, String confirm, View content,
      int maxDp) {
    // maxPx here is still in dp and is capped at half the screen height. For example, maxDp 300 on
    // an 800dp screen gives min(300, 400) = 300, so the ratio is 300/800 = 0.375.
    int maxPx = Math.min(maxDp, a.getResources().getConfiguration().screenHeightDp / 2);
    // Keeps the page colour's RGB but replaces its alpha byte with 200, giving a partly
    // see-through sheet.
    int fill = IosUi.pageBg() & 0x00ffffff | (200 << 24);
    Dialog d = show(a, title, null, confirm, content, true, null, fill, false, null,
        Math.min(0.50f, maxPx / (float) a.getResources().getConfiguration().screenHeightDp),
        true);
    // These window changes run after show() has already displayed the dialog. They remove the dim
    // and let touches outside the window reach the activity, so it can be used while the sheet
    // stays open.
    Window w = d.getWindow();
    w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    w.setDimAmount(0f);
    // Overrides the ratio-based height from show() with the capped dp value converted to pixels.
    w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, IosUi.dp(a, maxPx));
    d.setCanceledOnTouchOutside(false);

    // Dismisses the sheet when its own activity is destroyed. The dismiss listener unregisters the
    // callback so it does not stay registered on the Application after the sheet closes.
    Application.ActivityLifecycleCallbacks cb = new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityDestroyed(Activity destroyed) {
        if (destroyed == a) {
          d.dismiss();
        }
      }

      @Override
      public void onActivityCreated(Activity activity, Bundle b) {}

      @Override
      public void onActivityStarted(Activity activity) {}

      @Override
      public void onActivityResumed(Activity activity) {}

      @Override
      public void onActivityPaused(Activity activity) {}

      @Override
      public void onActivityStopped(Activity activity) {}

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle b) {}
    };
    a.getApplication().registerActivityLifecycleCallbacks(cb);
    d.setOnDismissListener(x -> a.getApplication().unregisterActivityLifecycleCallbacks(cb));
    return d;
  }

  static Dialog showEditable(Activity a, String title, String cancel, String confirm,
      View content, Runnable ok) {
    return show(a, title, cancel, confirm, content, true, ok, IosUi.pageBg(), false, null,
        0.92f, false);
  }

  /**
   * The default ratio is 0.92 of the display height for tall sheets and 0.60 otherwise, and
   * confirm always dismisses.
   */
  static Dialog show(Activity a, String title, String cancel, String confirm,
      View content, boolean tall, Runnable ok, int fill, boolean close, View footer) {
    return show(a, title, cancel, confirm, content, tall, ok, fill, close, footer,
        tall ? 0.92f : 0.60f, true);
  }

  private static Dialog show(Activity a, String title, String cancel, String confirm,
        View content, boolean tall, Runnable ok, int fill, boolean close, View footer,
        float ratio, boolean closeOnOk) {
    return show(a, title, cancel, confirm, content, tall, ok, fill, close, footer,
        ratio, closeOnOk, null, false);
  }

  private static Dialog show(Activity a, String title, String cancel, String confirm,
      View content, boolean tall, Runnable ok, int fill, boolean close, View footer,
      float ratio, boolean closeOnOk, PracticeSheet precise, boolean editable) {
    // requestWindowFeature has to run before setContentView, which is why it comes first here.
    Dialog d = precise != null
        ? precise : new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = ParityUi.column(a);
    GradientDrawable rb = new GradientDrawable();
    rb.setColor(fill);
    // Radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left. Plain
    // sheets round only the top corners, while practice sheets round all four.
    rb.setCornerRadii(new float[] {IosUi.dp(a, 28), IosUi.dp(a, 28),
        IosUi.dp(a, 28), IosUi.dp(a, 28),
        precise == null ? 0 : IosUi.dp(a, 28),
        precise == null ? 0 : IosUi.dp(a, 28),
        precise == null ? 0 : IosUi.dp(a, 28),
        precise != null ? IosUi.dp(a, 28) : 0});
    root.setBackground(rb);

    View grip = new View(a);
    grip.setBackground(IosUi.shape(a, IosUi.tertiary(), 3));
    LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
        IosUi.dp(a, 36), IosUi.dp(a, editable ? 3 : 5));
    gp.gravity = Gravity.CENTER_HORIZONTAL;
    gp.topMargin = IosUi.dp(a, editable ? 4 : 8);
    root.addView(grip, gp);
    // INVISIBLE rather than GONE keeps the grip's space, so the toolbar stays at the same vertical
    // offset.
    if (precise != null && !editable && cancel == null) {
      grip.setVisibility(View.INVISIBLE);
    }

    FrameLayout bar = new FrameLayout(a);
    if (title != null) {
      TextView tv = IosUi.text(a, title, 17, IosUi.label(), true);
      tv.setSingleLine(true);
      FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
          -2, -2, editable ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
      if (editable) {
        tp.setMarginStart(IosUi.dp(a, 20));
      }
      bar.addView(tv, tp);
    }
    if (cancel != null) {
      TextView c = IosUi.text(a, cancel, 17, IosUi.accent(), false);
      c.setPadding(IosUi.dp(a, precise == null ? 20 : 12), 0,
          IosUi.dp(a, precise == null ? 20 : 12), 0);
      c.setGravity(Gravity.CENTER_VERTICAL);
      IosUi.press(c, d::dismiss);
      IosUi.describe(c, cancel);
      c.setTag("sheet.cancel");
      if (precise == null) {
        IosUi.glassBackground(c, 22);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, IosUi.dp(a, 44),
            Gravity.START | Gravity.CENTER_VERTICAL);
        cp.leftMargin = IosUi.dp(a, 16);
        bar.addView(c, cp);
      } else {
        c.setBackground(practiceAction(a));
        c.setPadding(IosUi.dp(a, 12), 0, IosUi.dp(a, 12), 0);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
            -2, IosUi.dp(a, 44), Gravity.START | Gravity.CENTER_VERTICAL);
        cp.setMarginStart(IosUi.dp(a, 14));
        bar.addView(c, cp);
      }
    }
    if (confirm != null) {
      TextView k = IosUi.text(a, confirm, 17, IosUi.accent(), true);
      k.setPadding(IosUi.dp(a, precise == null ? 20 : 12), 0,
          IosUi.dp(a, precise == null ? 20 : 12), 0);
      k.setGravity(Gravity.CENTER_VERTICAL);
      // The dialog is dismissed before ok runs when closeOnOk is set. The editable variants pass
      // false, so their ok callback decides whether the sheet closes.
      IosUi.press(k, () -> {
        if (closeOnOk) {
          d.dismiss();
        }
        if (ok != null) {
          ok.run();
        }
      });
      IosUi.describe(k, confirm);
      k.setTag("sheet.confirm");
      if (precise == null) {
        IosUi.glassBackground(k, 22);
      } else {
        k.setBackground(practiceAction(a));
        k.setPadding(IosUi.dp(a, 12), 0, IosUi.dp(a, 12), 0);
      }
      FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(-2, IosUi.dp(a, 44),
          Gravity.END | Gravity.CENTER_VERTICAL);
      kp.rightMargin = IosUi.dp(a, 16);
      bar.addView(k, kp);
    }
    if (close) {
      FrameLayout x = new FrameLayout(a);
      IosUi.Sym ic = new IosUi.Sym(a, "xmark", IosUi.accent());
      x.addView(ic, new FrameLayout.LayoutParams(IosUi.dp(a, 18), IosUi.dp(a, 18),
          Gravity.CENTER));
      IosUi.glassBackground(x, 22);
      IosUi.describe(x, L10n.t("关闭"));
      x.setTag("share.close");
      IosUi.press(x, d::dismiss);
      FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(IosUi.dp(a, 44),
          IosUi.dp(a, 44), Gravity.END | Gravity.CENTER_VERTICAL);
      xp.rightMargin = IosUi.dp(a, 16);
      bar.addView(x, xp);
    }
    root.addView(bar, new LinearLayout.LayoutParams(-1, IosUi.dp(a, editable ? 44 : 52)));

    ScrollView scroll = new ScrollView(a);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
    // For example, a 2400px-high display at ratio 0.92 gives maxPx = 2208.
    int maxPx = (int) (a.getResources().getDisplayMetrics().heightPixels * ratio);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    if (footer != null) {
      root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    }
    root.setMinimumHeight(0);
    if (tall) {
      // A zero height with weight 1 lets the scroll view take whatever space the toolbar and
      // footer leave inside the fixed window height.
      scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
    }
    // Editable sheets fill the window, tall sheets use maxPx, and the rest wrap their content.
    d.setContentView(root, new FrameLayout.LayoutParams(-1,
        editable ? -1 : tall ? maxPx : -2));
    Window w = d.getWindow();
    w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    w.setLayout(-1, tall ? maxPx : -2);
    w.setGravity(Gravity.BOTTOM);
    w.setDimAmount(0.30f);
    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    w.setNavigationBarColor(fill);
    w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    w.setWindowAnimations(R.style.AppSheetAnimation);
    d.setCanceledOnTouchOutside(true);
    // A practice sheet that is not editable and whose bottom inset is 32dp or less is treated as
    // being in gesture navigation. In that case the inset is added to the scroll view's padding,
    // not the root's.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      int bottom = insets.getSystemWindowInsetBottom();
      boolean gestures = precise != null && !editable
          && bottom <= IosUi.dp(a, 32);
      root.setPadding(0, 0, 0, gestures ? 0 : bottom);
      if (precise != null) {
        // With a small gesture inset the scroll content runs under it instead of the root
        // being padded.
        scroll.setPadding(0, 0, 0, gestures ? bottom : 0);
        // Turning clipping off lets content scroll into the inset area instead of being cut at the
        // padding.
        scroll.setClipToPadding(!gestures);
      }
      return insets;
    });
    // Only non-tall sheets are capped. Once the content is taller than the window minus 70dp, the
    // scroll view is fixed at that height. Checking lp.height != safe stops each layout pass from
    // setting the same params again.
    scroll.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
      ViewGroup.LayoutParams lp = scroll.getLayoutParams();
      // For example, maxPx 1200 at density 3 gives safe = 1200 - 210 = 990px.
      int safe = maxPx - IosUi.dp(a, 70);
      if (!tall && scroll.getChildAt(0) != null
          && scroll.getChildAt(0).getHeight() > safe && lp.height != safe) {
        lp.height = safe;
        scroll.setLayoutParams(lp);
      }
    });
    if (precise != null) {
      // A practice sheet opens at maxPx and can grow to 92% of the display height if it is allowed
      // to expand.
      int expanded = Math.round(a.getResources().getDisplayMetrics().heightPixels * 0.92f);
      precise.attach(root, bar, scroll, maxPx, expanded);
      if (!editable) {
        w.setNavigationBarColor(Color.TRANSPARENT);
        // Non-editable practice sheets lay out behind a transparent navigation bar.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
      }
    }
    d.show();
    return d;
  }

  private static Drawable practiceAction(Activity a) {
    boolean dark = ThemePalette.dark();
    int frost = dark ? 0x297D7D85 : 0x9EE9E7E5;
    // The 5dp top and bottom insets make the frosted pill shorter than the 44dp touch target.
    return new InsetDrawable(IosUi.shape(a, frost, 18), 0,
        IosUi.dp(a, 5), 0, IosUi.dp(a, 5));
  }

  /**
   * Dialog whose window height follows vertical drags on the toolbar, or on content that is
   * scrolled to the top, then snaps to the compact height, the large height or dismissal.
   */
  private static final class PracticeSheet extends Dialog {
    private final boolean expands;
    private final boolean fitInsets;
    private final int slop;
    /**
     * threshold is both the minimum drag that changes state and how far below the compact height a
     * drag may pull the sheet.
     */
    private final int threshold;
    private View surface;
    private View toolbar;
    private ScrollView scroll;
    private int compactHeight;
    private int largeHeight;
    private float startX;
    private float startY;
    private int startHeight;
    private boolean dragging;
    private boolean header;
    private boolean contentAtTop;

    PracticeSheet(Activity a, boolean expands) {
      this(a, expands, false);
    }

    PracticeSheet(Activity a, boolean expands, boolean fitInsets) {
      super(a, android.R.style.Theme_Translucent_NoTitleBar);
      this.expands = expands;
      this.fitInsets = fitInsets;
      slop = ViewConfiguration.get(a).getScaledTouchSlop();
      threshold = IosUi.dp(a, 64);
    }

    void attach(View surface, View toolbar, ScrollView scroll, int compactHeight,
        int largeHeight) {
      this.surface = surface;
      this.toolbar = toolbar;
      this.scroll = scroll;
      this.compactHeight = compactHeight;
      // When the sheet does not expand, both limits are the compact height, so an upward drag
      // snaps back to the same size.
      this.largeHeight = expands ? largeHeight : compactHeight;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
      // These deltas are taken before ACTION_DOWN resets the start point, so they are only
      // meaningful for later events.
      float dx = e.getRawX() - startX;
      float dy = e.getRawY() - startY;
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          startX = e.getRawX();
          startY = e.getRawY();
          int[] loc = new int[2];
          surface.getLocationOnScreen(loc);
          // header covers touches in the toolbar band. contentAtTop covers touches below it,
          // inside the surface, while the scroll view cannot scroll further up.
          header = startY >= loc[1] && startY < loc[1] + toolbar.getBottom();
          contentAtTop = startY >= loc[1] + toolbar.getBottom()
              && startY < loc[1] + surface.getHeight() && !scroll.canScrollVertically(-1);
          // The drag starts from the current window height, which may already have been changed by
          // an earlier drag.
          startHeight = getWindow().getAttributes().height;
          dragging = false;
          break;
        case MotionEvent.ACTION_MOVE:
          // A drag begins only after vertical travel passes the touch slop and is larger than the
          // horizontal travel. Drags from the content area count only when moving downward while
          // the content is still at its top.
          if (!dragging && Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)
              && (header || contentAtTop && dy > 0 && !scroll.canScrollVertically(-1))) {
            // Children get a cancel event so the scroll view or a pressed button abandons the
            // gesture the sheet is now taking over.
            MotionEvent cancel = MotionEvent.obtain(e);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            dragging = true;
          }
          if (dragging) {
            // Dragging up makes dy negative and the sheet taller. For example, startHeight 1200
            // and dy +100 give 1100, clamped between compactHeight - threshold and largeHeight.
            int target = Math.round(startHeight - dy);
            resize(Math.min(largeHeight, Math.max(compactHeight - threshold, target)));
            return true;
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if (dragging) {
            dragging = false;
            // A cancelled gesture or one shorter than the threshold restores the starting height.
            // Otherwise an upward drag expands the sheet, and a downward drag shrinks it to
            // compact height or dismisses it if it was already compact.
            if (e.getActionMasked() == MotionEvent.ACTION_CANCEL || Math.abs(dy) < threshold) {
              resize(startHeight);
            } else if (dy < 0) {
              resize(largeHeight);
            } else if (startHeight > compactHeight) {
              resize(compactHeight);
            } else {
              dismiss();
            }
            return true;
          }
          break;
      }
      return super.dispatchTouchEvent(e);
    }

    private void resize(int height) {
      // An unchanged height is skipped so repeated move events do not trigger needless layouts.
      if (getWindow().getAttributes().height == height) {
        return;
      }
      if (!fitInsets) {
        // When fitInsets is set, the surface keeps its own layout height and only the window is
        // resized.
        surface.getLayoutParams().height = height;
      }
      getWindow().setLayout(-1, height);
      surface.requestLayout();
    }
  }
}
