/*
 * Static helpers that build this app's plain views. The palette getters read ThemePalette.dark()
 * on each call, so they return the current theme's color at that moment. Other helpers cover dp
 * conversion, text labels, row and column layouts, padding from window insets, and click actions
 * that screen readers present as buttons. Icon draws a named glyph on a 28-unit grid. Its size and
 * position scale to fit the view. The tabs overloads pass straight through to AndroidNavigation.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ParityUi {
  static final int TEAL = 0xFF00BDCE;
  static final int BLUE = 0xFF008CFF;
  static final int ORANGE = 0xFFFF8C1A;
  static final int PURPLE = 0xFFCA30E5;

  /**
   * Read on every palette call, so a view colored earlier keeps its old color after a theme switch
   * until it is styled again.
   */
  private static boolean dark() {
    return ThemePalette.dark();
  }

  /**
   * Multiplies by the display density and rounds to the nearest pixel, for example 12 dp at
   * density 2.75 gives 33 px.
   */
  static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  static int ink() {
    return dark() ? 0xFFF5F5F7 : 0xFF080808;
  }

  static int secondary() {
    return dark() ? 0xFFA8A8B0 : 0xFF8B8B90;
  }

  static int paper() {
    return dark() ? 0xFF151517 : 0xFFFFFFFF;
  }

  static int grouped() {
    return dark() ? 0xFF28282B : 0xFFF2F2F7;
  }

  static GradientDrawable rounded(Context context, int color, float radius) {
    return ThemeStyleUi.surface(context, color, radius);
  }

  /**
   * setTextSize(float) takes sp units. Font padding is off, so the view's height fits the glyphs
   * closely. When bold is false the default typeface is kept.
   */
  static TextView label(Context context, String text, float sizeSp, int color, boolean bold) {
    TextView view = new TextView(context);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    if (bold) {
      view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }
    return view;
  }

  static LinearLayout column(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  /**
   * The default horizontal orientation is kept, and children are centered vertically.
   */
  static LinearLayout row(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  static void insets(View host) {
    insets(host, false);
  }

  static void insets(View host, boolean ime) {
    insets(host, ime, 0);
  }

  /**
   * Replaces any earlier inset listener on host. The padding equals the system bars and display
   * cutout, plus the keyboard when ime is set, with topDp added on top. The insets are returned
   * unconsumed, so child views still receive them. requestApplyInsets starts the first pass.
   */
  static void insets(View host, boolean ime, int topDp) {
    host.setOnApplyWindowInsetsListener((view, insets) -> {
      int top = dp(view.getContext(), topDp);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
        if (ime) {
          mask |= WindowInsets.Type.ime();
        }
        Insets values = insets.getInsets(mask);
        view.setPadding(values.left, values.top + top, values.right, values.bottom);
      } else {
        view.setPadding(
            insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop() + top,
            insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    host.requestApplyInsets();
  }

  /**
   * The label becomes the spoken description. The delegate reports the class as Button, so
   * accessibility services announce the view as a button. The clicked view is ignored and the
   * action runs as it is.
   */
  static void action(View view, String label, Runnable action) {
    AndroidNavigation.feedback(view);
    view.setContentDescription(label);
    view.setFocusable(true);
    view.setClickable(true);
    view.setOnClickListener(ignored -> action.run());
    view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override
      public void onInitializeAccessibilityNodeInfo(
          View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
      }
    });
  }

  /**
   * Hidden from accessibility services. It draws only in onDraw and keeps no state beyond its
   * name, color and paint.
   */
  static final class Icon extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final String name;
    private final int color;

    Icon(Context context, String name, int color) {
      super(context);
      this.name = name;
      this.color = color;
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas c) {
      super.onDraw(c);
      c.save();
      // Centers the largest square that fits, and the scale then maps 28 units onto it. For
      // example, a 56×40 view shifts by (8, 0) and scales by 40/28.
      c.translate(
          (getWidth() - Math.min(getWidth(), getHeight())) / 2f,
          (getHeight() - Math.min(getWidth(), getHeight())) / 2f);
      float scale = Math.min(getWidth(), getHeight()) / 28f;
      c.scale(scale, scale);
      // When a custom style theme is active, its primary color overrides the color passed to the
      // constructor.
      p.setColor(StyleThemes.custom() ? ThemeStyleUi.primary() : color);
      p.setStrokeWidth(1.9f);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStrokeJoin(Paint.Join.ROUND);
      // The style is reset here on every draw, because several cases switch the paint to FILL
      // partway through.
      p.setStyle(Paint.Style.STROKE);
      // A null name throws on the string switch. Any name not listed falls through to the default
      // drawing.
      switch (name) {
        case "record":
          c.drawCircle(14, 14, 10, p);
          p.setStyle(Paint.Style.FILL);
          c.drawCircle(14, 14, 4, p);
          break;
        case "wave":
          // The bars sit at x = 4, 9, … 24, each centered on y = 14. A height of 14 spans y = 7 to
          // 21.
          float[] heights = {4, 10, 14, 8, 11};
          for (int i = 0; i < heights.length; i++) {
            float h = heights[i] / 2f;
            c.drawLine(4 + i * 5, 14 - h, 4 + i * 5, 14 + h, p);
          }
          break;
        case "circle":
          c.drawCircle(14, 14, 12, p);
          c.drawCircle(14, 14, 8, p);
          break;
        case "tuner":
          Path tuner = new Path();
          tuner.moveTo(18, 2);
          tuner.lineTo(7, 13);
          tuner.lineTo(7, 20);
          tuner.lineTo(13, 20);
          tuner.lineTo(25, 8);
          c.drawPath(tuner, p);
          c.drawLine(7, 20, 2, 25, p);
          c.drawCircle(2, 25, 1.4f, p);
          break;
        case "metronome":
          Path metronome = new Path();
          metronome.moveTo(11, 3);
          metronome.lineTo(17, 3);
          metronome.lineTo(23, 24);
          metronome.lineTo(5, 24);
          metronome.close();
          c.drawPath(metronome, p);
          c.drawLine(10, 20, 17.5f, 7, p);
          p.setStyle(Paint.Style.FILL);
          c.drawCircle(17.5f, 7, 1.7f, p);
          p.setStyle(Paint.Style.STROKE);
          c.drawLine(9, 20, 19, 20, p);
          break;
        case "settings":
          // Eight ticks, each rotated 45° about the center. save and restore around each tick keep
          // the rotations from adding up.
          for (int i = 0; i < 8; i++) {
            c.save();
            c.rotate(i * 45, 14, 14);
            c.drawLine(14, 1, 14, 5, p);
            c.restore();
          }
          c.drawCircle(14, 14, 9, p);
          c.drawCircle(14, 14, 3.5f, p);
          break;
        case "home":
          Path home = new Path();
          home.moveTo(2, 13);
          home.lineTo(14, 3);
          home.lineTo(26, 13);
          c.drawPath(home, p);
          c.drawRoundRect(6, 12, 22, 26, 1, 1, p);
          p.setStyle(Paint.Style.FILL);
          c.drawRect(11, 18, 17, 26, p);
          break;
        case "import":
          c.save();
          // Scales by 14/12 before the symbol is drawn. The constructor color is passed, not the
          // themed primary.
          c.scale(14f / 12f, 14f / 12f);
          IosUi.Sym.draw(c, "square.and.arrow.down", color, 1.8f, p);
          c.restore();
          break;
        default:
          c.drawLine(2, 7, 12, 7, p);
          c.drawLine(2, 12, 12, 12, p);
          c.drawLine(2, 17, 12, 17, p);
          c.drawLine(20, 4, 20, 22, p);
          p.setStyle(Paint.Style.FILL);
          c.drawOval(14, 19, 21, 26, p);
          c.drawRect(20, 3, 27, 8, p);
          break;
      }
      c.restore();
    }
  }

  static View tabs(Activity activity, boolean stageEnabled) {
    return AndroidNavigation.tabs(activity, stageEnabled);
  }

  static View tabs(Activity activity, int active) {
    return AndroidNavigation.tabs(activity, active);
  }
}
