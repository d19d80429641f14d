/*
 * Builds the app's iOS-style views and vector glyphs on top of standard Android widgets. Every
 * color getter asks ThemePalette.dark() at call time, so views pick up the current theme when they
 * are built, and Sym picks it up each time it draws. The builder methods (text, chip, card,
 * separator, glyphButton, page) return configured views and share the shape, dp, press and
 * describe helpers. Sym draws a named glyph on a fixed 24-unit grid that onDraw scales and centers
 * in the view. Its static draw method can also be called directly with any canvas and paint that
 * has already been scaled to that grid.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * iOS-style design system: theme colors, text, controls and SF-symbol-like glyphs.
 */
final class IosUi {
    /**
     * Private so the class is only used through its static members.
     */
    private IosUi() {}

    /**
     * Converts dp to pixels through ParityUi.dp; every size and margin in this class goes through
     * it, so rounding follows whatever that method does.
     */
    static int dp(Context c, float v) { return ParityUi.dp(c, v); }
    static boolean dark() { return ThemePalette.dark(); }

    /**
     * Each theme getter returns a packed ARGB int with alpha in the top byte and picks between two
     * fixed values based on dark(). Nothing is cached, so a view built before a theme switch keeps
     * the old color until it is rebuilt.
     */
    static int pageBg() { return dark() ? 0xFF000000 : 0xFFF2F2F7; }
    static int cardBg() { return dark() ? 0xFF1C1C1E : 0xFFFFFFFF; }
    static int fillBg() { return dark() ? 0xFF1C1C1E : 0xFFF2F2F7; }
    static int label() { return dark() ? 0xFFFFFFFF : 0xFF000000; }
    static int secondary() { return dark() ? 0x99EBEBF5 : 0x993C3C43; }
    static int tertiary() { return dark() ? 0x4DEBEBF5 : 0x4D3C3C43; }
    static int separator() { return dark() ? 0xA638383A : 0xFFC6C6C8; }
    static int accent() { return ThemePalette.accent(); }
    /**
     * Keeps the accent's RGB and replaces its alpha with round(a × 255) shifted into the top byte;
     * << binds tighter than |. For example a = 0.12 gives round(30.6) = 31, which is alpha 0x1F.
     * Nothing clamps a, so values outside 0..1 do not stay inside the alpha byte as intended.
     */
    static int accentSoft(float a) { return (accent() & 0x00FFFFFF) | Math.round(a * 255f) << 24; }
    static int tertiaryFill() { return dark() ? 0x3D767680 : 0x1F767680; }
    static int glass() { return dark() ? 0xF0262628 : 0xFFFBFAFF; }

    /**
     * Returns a fresh solid rounded rectangle on each call, so callers can change one drawable
     * without affecting other views. A color of 0 gives a fully transparent fill.
     */
    static GradientDrawable shape(Context c, int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /**
     * The size is passed to TextView.setTextSize(float), which reads it as scaled pixels (sp), so
     * it follows the user's font scale. The bold flag only chooses a typeface; use weighted for
     * exact weights.
     */
    static TextView text(Context c, String s, float size, int color, boolean weightBold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        // Turns off the extra font padding above and below the text, so the view's height stays
        // close to the glyph bounds and aligns with icons.
        t.setIncludeFontPadding(false);
        if (weightBold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return t;
    }

    /**
     * Maps a numeric weight to a typeface. From API 28 the platform takes the exact weight. On
     * older versions it picks a family and style in steps: 400 gives sans-serif normal, 600 gives
     * sans-serif-medium normal, and 700 or more gives sans-serif-medium bold.
     */
    private static Typeface fontWeight(int weight) {
        if (Build.VERSION.SDK_INT >= 28) return Typeface.create(Typeface.DEFAULT, weight, false);
        return Typeface.create(weight >= 500 ? "sans-serif-medium" : "sans-serif",
                weight >= 700 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** Text with an exact numeric font weight. */
    static TextView weighted(Context c, String s, float size, int color, int weight) {
        // Creates the text without bold and then replaces the typeface, so the requested weight is
        // the only one that applies.
        TextView t = text(c, s, size, color, false);
        t.setTypeface(fontWeight(weight));
        return t;
    }

    /** Linear layout params with a weight. */
    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    /** Linear layout params with all four margins in dp. */
    static LinearLayout.LayoutParams lp(Context c, int w, int h, int l, int t, int r, int b) {
        // Each of the four margins is converted separately from dp to pixels. The width and height
        // are passed through unchanged, so they must already be pixels or the MATCH_PARENT or
        // WRAP_CONTENT constants.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    /**
     * Makes the view clickable and focusable so it can be reached by keyboard and accessibility
     * services as well as touch. The Runnable is captured as given, so a null onClick only fails
     * with a NullPointerException when the view is actually clicked.
     */
    static void press(View v, Runnable onClick) {
        v.setClickable(true);
        v.setFocusable(true);
        v.setOnClickListener(x -> onClick.run());
        // Passes the view to AndroidNavigation.feedback after the listener is attached. Whatever
        // that method sets applies on top of this click setup.
        AndroidNavigation.feedback(v);
    }

    /**
     * Sets the spoken label and reports the view's class as Button, so screen readers announce
     * plain layouts and TextViews as buttons. setAccessibilityDelegate replaces any delegate the
     * view already had.
     */
    static void describe(View v, String label) {
        v.setContentDescription(label);
        v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View h, AccessibilityNodeInfo i) {
                super.onInitializeAccessibilityNodeInfo(h, i);
                // Changes only the reported class name; super has already filled in the node,
                // including the label set above.
                i.setClassName(Button.class.getName());
            }
        });
    }

    /** Translucent glass background with a rounded, semi-transparent outline. */
    static void glassBackground(View v, float radiusDp) {
        Context c = v.getContext();
        v.setBackground(shape(c, glass(), radiusDp));
        // Elevation is what makes the outline cast a shadow; the outline provider below controls
        // that shadow's shape.
        v.setElevation(dp(c, 4));
        // The outline is rebuilt from the view's current size each time it is requested, so it
        // follows resizes. Clipping is not enabled here, so the outline only shapes the shadow and
        // does not clip children.
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline o) {
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(view.getContext(), radiusDp));
                // Outline alpha scales the shadow's opacity, so this shadow is lighter than one
                // with a fully opaque outline.
                o.setAlpha(0.55f);
            }
        });
    }

    /** Symbol glyph button, centered in its frame. */
    static View glyphButton(Context c, String name, int color, int sizeDp, String label, Runnable onClick) {
        // The FrameLayout is the touch and accessibility target; its own size comes from whatever
        // layout params the caller gives it, so it can be larger than the glyph.
        FrameLayout w = new FrameLayout(c);
        Sym s = new Sym(c, name, color);
        // The glyph is a sizeDp by sizeDp square centered in the frame. Sym scales its 24-unit
        // grid to fit that square.
        w.addView(s, new FrameLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp), Gravity.CENTER));
        // The label goes on the wrapper, while Sym hides itself from accessibility, so the control
        // is announced once and as a button.
        describe(w, label);
        press(w, onClick);
        return w;
    }

    /** Navigation bar with a title, back action and extra action views. */
    static View navBar(Activity activity, String title, Runnable back, View... actions) {
        return AndroidNavigation.topBar(activity, title, back, actions);
    }

    /**
     * Library-style top bar: a centred title between a 48 dp back slot at the start (holding a
     * 44 dp button tagged navigation.back with the chevron.left symbol) and the action views at
     * the end. The title carries FrameLayout params with 68 dp side margins, so it stays centred;
     * callers find both parts by tag and may reshape them. A null back leaves the slot out.
     */
    static FrameLayout libraryBar(Activity activity, String title, Runnable back, View... actions) {
        FrameLayout bar = new FrameLayout(activity);
        bar.setTag("navigation.topbar");
        if (back != null) {
            FrameLayout frame = new FrameLayout(activity);
            FrameLayout button = new FrameLayout(activity);
            button.setTag("navigation.back");
            button.addView(new Sym(activity, "chevron.left", accent()),
                    new FrameLayout.LayoutParams(dp(activity, 22), dp(activity, 22), Gravity.CENTER));
            describe(button, L10n.t("返回"));
            press(button, back);
            frame.addView(button, new FrameLayout.LayoutParams(dp(activity, 44), dp(activity, 44), Gravity.CENTER_VERTICAL));
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(dp(activity, 48), dp(activity, 48),
                    Gravity.START | Gravity.CENTER_VERTICAL);
            fp.setMarginStart(dp(activity, 14));
            bar.addView(frame, fp);
        }
        TextView heading = weighted(activity, title, 17, label(), 600);
        heading.setTag("navigation.title");
        heading.setSingleLine(true);
        heading.setEllipsize(android.text.TextUtils.TruncateAt.END);
        heading.setGravity(Gravity.CENTER);
        heading.setAccessibilityHeading(true);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        tp.setMargins(dp(activity, 68), 0, dp(activity, 68), 0);
        bar.addView(heading, tp);
        LinearLayout trailing = ParityUi.row(activity);
        trailing.setGravity(Gravity.CENTER_VERTICAL);
        for (View action : actions) {
            android.view.ViewGroup.LayoutParams existing = action.getLayoutParams();
            // A WRAP_CONTENT action (a text button) keeps its width; anything else is a 44 dp square.
            int width = existing != null && existing.width == -2 ? -2 : dp(activity, 44);
            action.setMinimumWidth(dp(activity, 44));
            trailing.addView(action, new LinearLayout.LayoutParams(width, dp(activity, 44)));
        }
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
        ap.setMarginEnd(dp(activity, 12));
        bar.addView(trailing, ap);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(activity, 56)));
        return bar;
    }

    /** Popup panel whose end edge lines up with the anchor's, shifted by the given offsets. */
    static PopupWindow popup(Activity activity, View anchor, LinearLayout content, int widthDp, int yDp) {
        return popup(activity, anchor, content, widthDp, 0, yDp);
    }

    /**
     * Shows the content column in a rounded glass panel widthDp wide below the anchor; a tap outside
     * dismisses it. Negative offsets pull it left and up over the anchor, as iOS menus do.
     */
    static PopupWindow popup(Activity activity, View anchor, LinearLayout content, int widthDp, int xDp, int yDp) {
        content.setBackground(shape(activity, glass(), 14));
        content.setClipToOutline(true);
        content.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
        PopupWindow window = new PopupWindow(content, dp(activity, widthDp), -2, true);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
        window.setElevation(dp(activity, 12));
        window.showAsDropDown(anchor, dp(activity, xDp), dp(activity, yDp), Gravity.END);
        return window;
    }

    /** One row of a menu: a label, a glyph, and whether it is enabled or destructive (red). */
    static final class MenuAction {
        final String label, glyph;
        final boolean enabled, destructive;
        final Runnable action;
        MenuAction(String label, String glyph, Runnable action) { this(label, glyph, true, false, action); }
        MenuAction(String label, String glyph, boolean enabled, boolean destructive, Runnable action) {
            this.label = label; this.glyph = glyph; this.enabled = enabled; this.destructive = destructive; this.action = action;
        }
    }

    /**
     * Pull-down menu of actions below the anchor. A tap closes the menu, then runs the action; a
     * disabled row is dimmed and ignores taps.
     */
    static PopupWindow menu(Activity activity, View anchor, List<MenuAction> actions) {
        LinearLayout column = ParityUi.column(activity);
        PopupWindow[] window = new PopupWindow[1];
        for (MenuAction item : actions) {
            int color = item.destructive ? 0xFFFF3B30 : label();
            LinearLayout row = ParityUi.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(activity, 44));
            row.setPadding(dp(activity, 16), dp(activity, 6), dp(activity, 16), dp(activity, 6));
            TextView name = text(activity, item.label, 17, color, false);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(new Sym(activity, item.glyph, color), new LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20)));
            describe(row, item.label);
            if (item.enabled) press(row, () -> { window[0].dismiss(); item.action.run(); });
            else { row.setAlpha(0.4f); row.setEnabled(false); }
            column.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        window[0] = popup(activity, anchor, column, 250, -8);
        return window[0];
    }

    /** The glyph drawn into a square bitmap sizeDp wide, for places that take a Drawable. */
    static Bitmap symbolBitmap(Context c, String glyph, int color, int sizeDp) {
        int size = Math.max(1, dp(c, sizeDp));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(size / 24f, size / 24f);
        Sym.draw(canvas, glyph, color, 1.9f, new Paint(Paint.ANTI_ALIAS_FLAG));
        return bitmap;
    }

    /**
     * Restyles a name prompt that is already showing as a library sheet: rounded card window,
     * themed title and field, accent buttons.
     */
    static void libraryNameDialog(Activity activity, AlertDialog dialog, EditText input, String title) {
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(shape(activity, cardBg(), 14));
        dialog.setTitle(title);
        input.setTextColor(label());
        input.setHintTextColor(tertiary());
        input.setBackground(shape(activity, tertiaryFill(), 10));
        input.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) button.setTextColor(accent());
        }
    }

    /** Page column with the app background and insets. */
    static LinearLayout page(Activity activity) {
        // Builds the column, sets the background, then applies insets. AppBackground receives
        // pageBg() as the base color for the drawable it returns.
        LinearLayout column = ParityUi.column(activity);
        column.setBackground(AppBackground.get(activity).drawable(pageBg()));
        ParityUi.insets(column);
        return column;
    }

    /** Capsule chip: soft accent fill when selected, transparent with secondary text when idle. */
    static Chip chip(Context c, String label, boolean selected, Runnable onClick) {
        // Chips use 13 sp text: accent-colored when selected and secondary when idle. Both states
        // start at normal weight, and only the selected state is raised to 600 below.
        TextView t = text(c, label, 13, selected ? accent() : secondary(), false);
        if (selected) t.setTypeface(fontWeight(600));
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 10), dp(c, 5), dp(c, 10), dp(c, 5));
        // A selected chip gets the accent at 0.12 alpha (alpha byte 31). An idle chip gets color
        // 0, which is fully transparent. The 40 dp radius gives a capsule shape at this padding.
        t.setBackground(shape(c, selected ? accentSoft(0.12f) : 0, 40));
        press(t, onClick);
        // The selected flag is set after press() so the view's state also reflects it, for example
        // for state-list drawables or accessibility state.
        t.setSelected(selected);
        // The click handler, label and Button role are all set on the same TextView. The Chip
        // wrapper adds no behavior of its own.
        describe(t, label);
        return new Chip(t);
    }

    /**
     * Holds the chip's TextView so callers can reach and change it after creation. The field is
     * final, so a Chip always refers to the same view.
     */
    static final class Chip {
        final TextView view;
        Chip(TextView v) { view = v; }
    }

    /** Rounded card column clipped to its outline. */
    static LinearLayout card(Context c) {
        // The card's background and its outline both use a 24 dp radius. If one is changed without
        // the other, the clipped corners and the painted corners will no longer match.
        LinearLayout col = ParityUi.column(c);
        col.setBackground(shape(c, cardBg(), 24));
        // Clipping to the outline crops child views at the rounded corners; without it, full-width
        // children would draw square corners over the background.
        col.setClipToOutline(true);
        // Rebuilds the outline from the view's current size, so clipping stays correct after
        // layout changes.
        col.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(v.getContext(), 24));
            }
        });
        return col;
    }

    /** Hairline separator indented by {@code startDp}/{@code endDp}. */
    static View separator(Context c, int startDp, int endDp) {
        // Draws the line itself with its own view; the FrameLayout wrapper below exists so the
        // inset margins can be applied.
        View v = new View(c);
        v.setBackgroundColor(separator());
        // The height is at least one pixel even if converting 0.5 dp rounds down to zero, so the
        // hairline never disappears.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 0.5f)));
        // The start and end insets are converted from dp here and are applied as left and right
        // margins, not as start and end. They do not flip in right-to-left layouts.
        p.leftMargin = dp(c, startDp);
        p.rightMargin = dp(c, endDp);
        FrameLayout wrap = new FrameLayout(c);
        wrap.addView(v, p);
        // The wrapper carries LinearLayout params of the same height, so this view is meant to be
        // added to a LinearLayout such as a card column.
        wrap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 0.5f))));
        return wrap;
    }

    /** Status bar row height; always zero. */
    static int status(Context c) { return 0; }

    /** Vector symbol glyph drawn on a 24-unit grid. */
    static final class Sym extends View {
        /**
         * One anti-aliased Paint is reused for every draw of this view. draw() resets its color,
         * width, cap, join and style at the start of each call.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String name;
        private int color;
        /**
         * Stroke width is in grid units, not pixels, because draw() runs after the canvas has been
         * scaled. For example, 1.9 in a 48 px view becomes about 3.8 px.
         */
        private float stroke = 1.9f;

        /**
         * The glyph is decorative for accessibility; a wrapper such as the one in glyphButton
         * provides the label.
         */
        Sym(Context c, String name, int color) {
            super(c);
            this.name = name;
            this.color = color;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Changes the symbol and color in place and requests a redraw, so one Sym can be reused,
         * for example for a play/pause toggle.
         */
        void set(String name, int color) { this.name = name; this.color = color; invalidate(); }

        /**
         * Returns this so it can be chained at construction. It does not invalidate, so changing
         * weight after the view has drawn needs a separate invalidate or set call to show.
         */
        Sym weight(float w) { stroke = w; return this; }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fits the 24-unit grid to the smaller side and centers it along the longer side. For
            // example, a 48 × 36 view gives scale 1.5, a 36 px square, and a shift of (48 − 36) /
            // 2 = 6 px on x and 0 on y.
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            canvas.save();
            canvas.translate((getWidth() - 24 * scale) / 2f, (getHeight() - 24 * scale) / 2f);
            canvas.scale(scale, scale);
            // Save and restore wrap the transform, so the translate and scale do not leak into any
            // drawing that follows on this canvas.
            draw(canvas, name, color, stroke, paint);
            canvas.restore();
        }

        /**
         * Draws in 24-unit grid coordinates on a canvas the caller has already scaled. The paint's
         * state is reset first because earlier cases leave it changed; several cases switch to
         * FILL or override the stroke width before drawing.
         */
        static void draw(Canvas canvas, String name, int color, float stroke, Paint p) {
            p.setColor(color);
            p.setStrokeWidth(stroke);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStyle(Paint.Style.STROKE);
            // This shared path is used by several cases (ear, cup, sparkles, checkmark circle,
            // pencil); every other shape builds its own path.
            Path d = new Path();
            // Switching on a String throws a NullPointerException if name is null. Names not
            // listed here go to the default branch.
            switch (name) {
                // The outer curve of the ear and the inner fold are stroked as two separate open
                // paths so the fold does not join the outline.
                case "ear":
                    d.moveTo(8f, 14.5f); d.cubicTo(6.5f, 13f, 6f, 11f, 6f, 9.5f); d.cubicTo(6f, 6f, 8.5f, 3.5f, 12f, 3.5f);
                    d.cubicTo(15.5f, 3.5f, 18f, 6f, 18f, 9.2f); d.cubicTo(18f, 12.5f, 15.5f, 13f, 14.5f, 15.5f);
                    d.cubicTo(13.6f, 18f, 13.5f, 20.5f, 11f, 20.5f); d.cubicTo(9f, 20.5f, 8.2f, 19f, 8f, 17.5f);
                    canvas.drawPath(d, p);
                    Path d2 = new Path();
                    d2.moveTo(9.5f, 9.5f); d2.cubicTo(9.5f, 7.5f, 14.5f, 7.5f, 14.5f, 9.8f);
                    d2.cubicTo(14.5f, 11.2f, 12.5f, 11.4f, 12f, 13f);
                    canvas.drawPath(d2, p);
                    break;
                case "slider.horizontal.3":
                    canvas.drawLine(3f, 7f, 21f, 7f, p); canvas.drawLine(3f, 12f, 21f, 12f, p); canvas.drawLine(3f, 17f, 21f, 17f, p);
                    // The three track lines are stroked first, then solid knobs are filled over
                    // them in the glyph color.
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0x00000000); p.setColor(color); // keep color for knobs
                    canvas.drawCircle(8f, 7f, 2.3f, p);
                    canvas.drawCircle(16f, 12f, 2.3f, p);
                    canvas.drawCircle(9f, 17f, 2.3f, p);
                    // The small inner dots use a fixed opaque color chosen by dark(), not the
                    // caller's color, so they contrast with the knobs.
                    p.setColor(dark() ? 0xFF000000 : 0xFFFFFFFF);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(8f, 7f, 0.9f, p);
                    canvas.drawCircle(16f, 12f, 0.9f, p);
                    canvas.drawCircle(9f, 17f, 0.9f, p);
                    break;
                case "line.3.horizontal.decrease":
                    canvas.drawLine(3f, 7f, 21f, 7f, p); canvas.drawLine(6.5f, 12f, 17.5f, 12f, p); canvas.drawLine(10f, 17f, 14f, 17f, p);
                    break;
                case "house.fill":
                    p.setStyle(Paint.Style.FILL);
                    Path h = new Path();
                    // With even-odd filling, the door rectangle inside the house outline becomes a
                    // hole instead of being filled over.
                    h.setFillType(Path.FillType.EVEN_ODD);
                    h.moveTo(12f, 3.2f); h.lineTo(21.2f, 11.2f); h.lineTo(19.4f, 11.2f); h.lineTo(19.4f, 20.6f);
                    h.lineTo(4.6f, 20.6f); h.lineTo(4.6f, 11.2f); h.lineTo(2.8f, 11.2f); h.close();
                    h.addRoundRect(new RectF(9.6f, 14f, 14.4f, 20.6f), 0.6f, 0.6f, Path.Direction.CW);
                    canvas.drawPath(h, p);
                    // The chimney is a separate filled rectangle drawn after the house shape.
                    canvas.drawRect(16.2f, 5.2f, 18.6f, 8.6f, p);
                    break;
                case "gift":
                    canvas.drawRoundRect(4f, 11f, 20f, 21f, 1.8f, 1.8f, p);
                    canvas.drawRoundRect(3f, 7.5f, 21f, 11f, 1.4f, 1.4f, p);
                    canvas.drawLine(12f, 7.5f, 12f, 21f, p);
                    Path bow = new Path();
                    // The bow is one path of four curves that leaves from and returns to the top
                    // center (12, 7.5), forming two loops.
                    bow.moveTo(12f, 7.5f); bow.cubicTo(8f, 7.5f, 6.5f, 3f, 9.5f, 3f); bow.cubicTo(11.5f, 3f, 12f, 5.5f, 12f, 7.5f);
                    bow.cubicTo(12f, 5.5f, 12.5f, 3f, 14.5f, 3f); bow.cubicTo(17.5f, 3f, 16f, 7.5f, 12f, 7.5f);
                    canvas.drawPath(bow, p);
                    break;
                case "birthday.cake":
                    canvas.drawRoundRect(3f, 11f, 21f, 21f, 2f, 2f, p);
                    Path icing = new Path();
                    // The icing is a wave of three quadratic curves dipping to y = 18 between
                    // points at y = 14.
                    icing.moveTo(3f, 14f); icing.quadTo(6f, 18f, 9f, 14f); icing.quadTo(12f, 18f, 15f, 14f);
                    icing.quadTo(18f, 18f, 21f, 14f);
                    canvas.drawPath(icing, p);
                    // Candles sit at x = 6, 12 and 18. Each wick is stroked, then the style is
                    // switched to FILL for the flame and back to STROKE, so the next candle's wick
                    // is still drawn as a line.
                    for (int i = 0; i < 3; i++) {
                        float cx = 6 + i * 6f;
                        canvas.drawLine(cx, 7f, cx, 11f, p);
                        p.setStyle(Paint.Style.FILL);
                        canvas.drawOval(cx - 0.8f, 3f, cx + 0.8f, 5.5f, p);
                        p.setStyle(Paint.Style.STROKE);
                    }
                    break;
                case "scissors":
                    canvas.drawCircle(6f, 6.5f, 2.8f, p); canvas.drawCircle(6f, 17.5f, 2.8f, p);
                    canvas.drawLine(8.3f, 8.2f, 20f, 18.5f, p); canvas.drawLine(8.3f, 15.8f, 20f, 5.5f, p);
                    break;
                case "ruler":
                    canvas.drawRoundRect(3f, 8f, 21f, 16f, 1.6f, 1.6f, p);
                    // Five ticks at x = 6.5, 9.25, 12, 14.75 and 17.5. Ticks with even index reach
                    // y = 12.5 and the others stop at y = 11.
                    for (int i = 0; i < 5; i++) {
                        float tx = 6.5f + i * 2.75f;
                        canvas.drawLine(tx, 8f, tx, i % 2 == 0 ? 12.5f : 11f, p);
                    }
                    break;
                case "harp":
                    Path frame = new Path();
                    // The frame runs to the very edges of the grid (y = 0.5 and y = 24), and the
                    // width is forced to 1.5 regardless of weight().
                    frame.moveTo(2.4f, 0.5f); frame.lineTo(20.4f, 3.6f); frame.quadTo(24f, 24f, 7.2f, 24f);
                    frame.close();
                    p.setStrokeWidth(1.5f);
                    canvas.drawPath(frame, p);
                    // Each string is 2.9 units right of the last. Its top moves down 0.4 and its
                    // bottom moves up 2.2 per step. For example, string 0 spans y = 4 to 19.7 at x
                    // = 6, and string 4 spans 5.6 to 10.9 at x = 17.6.
                    for (int i = 0; i < 5; i++) {
                        float sx = 6 + i * 2.9f;
                        canvas.drawLine(sx, 4f + i * 0.4f, sx, 19.7f - i * 2.2f, p);
                    }
                    break;
                case "trash":
                    canvas.drawLine(4f, 6.5f, 20f, 6.5f, p);
                    canvas.drawLine(9.5f, 6.5f, 9.5f, 4f, p); canvas.drawLine(9.5f, 4f, 14.5f, 4f, p); canvas.drawLine(14.5f, 4f, 14.5f, 6.5f, p);
                    Path body = new Path();
                    // The can body is left open at the top so it joins the lid line instead of
                    // drawing a second edge.
                    body.moveTo(6f, 6.5f); body.lineTo(7f, 20f); body.lineTo(17f, 20f); body.lineTo(18f, 6.5f);
                    canvas.drawPath(body, p);
                    break;
                case "arrow.counterclockwise":
                    Path arc = new Path();
                    // The arc starts at −60° and sweeps 300° clockwise, leaving a 60° gap near the
                    // top right. The arrowhead below is placed at the top left.
                    arc.addArc(new RectF(4f, 4f, 20f, 20f), -60f, 300f);
                    canvas.drawPath(arc, p);
                    Path head = new Path();
                    head.moveTo(3f, 3.5f); head.lineTo(4.5f, 8.5f); head.lineTo(9.5f, 7f);
                    canvas.drawPath(head, p);
                    break;
                case "star":
                case "star.fill": {
                    Path star = new Path();
                    // Ten vertices alternate between an outer radius of 10 and an inner radius of
                    // 4.4, in 36° steps, starting straight up at −π/2 around (12, 12.5). Vertex 1,
                    // for example, lies at −54°, at radius 4.4.
                    for (int i = 0; i < 10; i++) {
                        double a = -Math.PI / 2 + i * Math.PI / 5;
                        float r = i % 2 == 0 ? 10f : 4.4f;
                        float sx = 12f + (float) Math.cos(a) * r;
                        float sy = 12.5f + (float) Math.sin(a) * r;
                        if (i == 0) star.moveTo(sx, sy); else star.lineTo(sx, sy);
                    }
                    star.close();
                    // The filled variant uses FILL_AND_STROKE so the round join softens the
                    // points. Both variants use width 1.4, whatever weight() set.
                    if (name.equals("star.fill")) p.setStyle(Paint.Style.FILL_AND_STROKE);
                    p.setStrokeWidth(1.4f);
                    canvas.drawPath(star, p);
                    break;
                }
                case "heart":
                case "heart.fill": {
                    Path heart = new Path();
                    heart.moveTo(12f, 20.5f); heart.cubicTo(2f, 13.5f, 3.5f, 5f, 8.5f, 5f);
                    heart.cubicTo(10.5f, 5f, 11.5f, 6.2f, 12f, 7.5f);
                    heart.cubicTo(12.5f, 6.2f, 13.5f, 5f, 15.5f, 5f);
                    heart.cubicTo(20.5f, 5f, 22f, 13.5f, 12f, 20.5f); heart.close();
                    // Only the .fill variant changes style. Unlike star, the stroke width here
                    // keeps the value passed in.
                    if (name.equals("heart.fill")) p.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawPath(heart, p);
                    break;
                }
                case "clock":
                    canvas.drawCircle(12f, 12f, 9f, p);
                    Path hands = new Path();
                    hands.moveTo(12f, 6.5f); hands.lineTo(12f, 12f); hands.lineTo(16f, 14f);
                    canvas.drawPath(hands, p);
                    break;
                // Three list lines on the left, then a filled note whose flag is a closed curve
                // off the top of the stem.
                case "music.note.list": {
                    canvas.drawLine(2.5f, 6f, 12f, 6f, p);
                    canvas.drawLine(2.5f, 11f, 12f, 11f, p);
                    canvas.drawLine(2.5f, 16f, 8f, 16f, p);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawOval(11.5f, 15.5f, 17f, 20.5f, p);
                    canvas.drawRect(15.5f, 3f, 17.2f, 18f, p);
                    Path flag = new Path();
                    flag.moveTo(17.2f, 3f); flag.cubicTo(19.5f, 4f, 22f, 5f, 22f, 9f);
                    flag.cubicTo(20.5f, 7.5f, 19f, 7.5f, 17.2f, 7.5f); flag.close();
                    canvas.drawPath(flag, p);
                    break;
                }
                case "music.note": {
                    // Head ellipse, stem and flag, filled.
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawOval(5f, 15f, 12f, 21f, p);
                    canvas.drawRect(10.5f, 3f, 12.5f, 18f, p);
                    Path flag24 = new Path();
                    flag24.moveTo(12.5f, 3f); flag24.cubicTo(15f, 4f, 19f, 5f, 19f, 10f);
                    flag24.cubicTo(17.5f, 8f, 15f, 8f, 12.5f, 8f); flag24.close();
                    canvas.drawPath(flag24, p);
                    break;
                }
                case "waveform": {
                    // Seven vertical bars at x = 3 to 21 in steps of 3, each centered on y = 12
                    // with a length from this array. The 14-unit bar, for example, runs from y = 5
                    // to 19.
                    float[] bars = {3f, 8f, 14f, 9f, 5f, 12f, 6f};
                    for (int i = 0; i < bars.length; i++) {
                        float wx = 3 + i * 3f;
                        canvas.drawLine(wx, 12 - bars[i] / 2, wx, 12 + bars[i] / 2, p);
                    }
                    break;
                }
                case "stem.analysis": {
                    // Four colored lanes, each with a faint center line and bars of varying height.
                    int[] lanes = {0xFFFF9500, 0xFFAF52DE, 0xFF007AFF, 0xFF00C7BE};
                    for (int i = 0; i < 4; i++) {
                        // Lane centers fall at y = 3, 9, 15 and 21, dividing the grid into four
                        // rows of 6 units.
                        float ly = (i + 0.5f) * 6f;
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(0.4f);
                        // The guide line keeps the lane's RGB with alpha 0x40, so it shows as a
                        // faint line under the bars.
                        p.setColor(lanes[i] & 0x00FFFFFF | 0x40000000);
                        canvas.drawLine(0f, ly, 24f, ly, p);
                        p.setStyle(Paint.Style.FILL);
                        p.setColor(lanes[i]);
                        for (int j = 0; j < 9; j++) {
                            // Bar height cycles through (3j + 2i) mod 5 + 2 steps of 0.75 units,
                            // which gives 1.5 to 4.5. For example, lane i = 1 and bar j = 2 give
                            // (6 + 2) mod 5 + 2 = 5, which is 3.75 units. Bars start every 24/9 ≈
                            // 2.67 units and are 1.6 wide.
                            float barHeight = ((j * 3 + i * 2) % 5 + 2) * 24f / 32f;
                            float bx = j * 24f / 9f;
                            float half = barHeight / 2f;
                            canvas.drawRoundRect(bx, ly - half, 1.6f + bx, ly + half, 0.6f, 0.6f, p);
                        }
                    }
                    break;
                }
                case "link":
                    Path l1 = new Path();
                    // The two links are drawn as two open hooks offset from each other, so they
                    // look interlocked without any overlap masking.
                    l1.moveTo(10f, 14f); l1.cubicTo(8.5f, 12.5f, 8.5f, 10.5f, 10f, 9f); l1.lineTo(13f, 6f);
                    l1.cubicTo(14.5f, 4.5f, 17f, 4.5f, 18.5f, 6f); l1.cubicTo(20f, 7.5f, 20f, 10f, 18.5f, 11.5f);
                    l1.lineTo(17.5f, 12.5f);
                    canvas.drawPath(l1, p);
                    Path l2 = new Path();
                    l2.moveTo(14f, 10f); l2.cubicTo(15.5f, 11.5f, 15.5f, 13.5f, 14f, 15f); l2.lineTo(11f, 18f);
                    l2.cubicTo(9.5f, 19.5f, 7f, 19.5f, 5.5f, 18f); l2.cubicTo(4f, 16.5f, 4f, 14f, 5.5f, 12.5f);
                    l2.lineTo(6.5f, 11.5f);
                    canvas.drawPath(l2, p);
                    break;
                case "mic":
                    canvas.drawRoundRect(9f, 3f, 15f, 14f, 3f, 3f, p);
                    Path needle = new Path();
                    // The holder is the lower part of an ellipse: from 10° to 170°, a sweep of
                    // 160° under the capsule, followed by the stand line.
                    needle.addArc(new RectF(5.5f, 7.5f, 18.5f, 18.5f), 10f, 160f);
                    canvas.drawPath(needle, p);
                    canvas.drawLine(12f, 18.5f, 12f, 21.5f, p);
                    break;
                case "sun.max":
                    canvas.drawCircle(12f, 12f, 4.2f, p);
                    // Each ray is the same short vertical segment drawn with the canvas rotated
                    // 45° more around the center. The save/restore pair undoes each rotation
                    // before the next.
                    for (int i = 0; i < 8; i++) {
                        canvas.save();
                        canvas.rotate(i * 45f, 12f, 12f);
                        canvas.drawLine(12f, 2.5f, 12f, 5.2f, p);
                        canvas.restore();
                    }
                    break;
                case "cup.and.saucer": {
                    // The cup body is the shared path, closed across the rim. The handle and the
                    // two steam marks are separate strokes.
                    d.moveTo(4f, 7f); d.lineTo(17f, 7f); d.lineTo(17f, 12f);
                    d.quadTo(17f, 18f, 10.5f, 18f); d.quadTo(4f, 18f, 4f, 12f); d.close();
                    canvas.drawPath(d, p);
                    Path handle = new Path();
                    handle.moveTo(17f, 8f); handle.cubicTo(23f, 7f, 23f, 15f, 17f, 14f);
                    canvas.drawPath(handle, p);
                    canvas.drawLine(3f, 21f, 21f, 21f, p);
                    canvas.drawLine(7f, 2f, 7f, 4f, p);
                    canvas.drawLine(12f, 2f, 12f, 4f, p);
                    break;
                }
                case "magnifyingglass":
                    canvas.drawCircle(10.5f, 10.5f, 6.5f, p);
                    canvas.drawLine(15.5f, 15.5f, 20.5f, 20.5f, p);
                    break;
                case "doc.on.doc":
                    canvas.drawRoundRect(8f, 8f, 20f, 21f, 2.5f, 2.5f, p);
                    Path doc = new Path();
                    // Only the visible edges of the back page are drawn, starting and ending where
                    // it meets the front page, so no line crosses the front card.
                    doc.moveTo(16f, 8f); doc.lineTo(16f, 5.5f); doc.quadTo(16f, 3.5f, 14f, 3.5f);
                    doc.lineTo(6f, 3.5f); doc.quadTo(4f, 3.5f, 4f, 5.5f); doc.lineTo(4f, 15.5f); doc.quadTo(4f, 17.5f, 6f, 17.5f);
                    doc.lineTo(8f, 17.5f);
                    canvas.drawPath(doc, p);
                    break;
                case "books.vertical":
                    canvas.drawRoundRect(3f, 4f, 7.5f, 20f, 1f, 1f, p);
                    canvas.drawRoundRect(9.5f, 4f, 14f, 20f, 1f, 1f, p);
                    Path lean = new Path();
                    // The third book is a tilted closed quadrilateral rather than a rotated
                    // rectangle.
                    lean.moveTo(16f, 6.5f); lean.lineTo(20f, 5.5f); lean.lineTo(22f, 19.5f); lean.lineTo(18f, 20.5f); lean.close();
                    canvas.drawPath(lean, p);
                    break;
                case "speaker.wave.2.fill":
                    // The speaker cone is filled, then the style goes back to STROKE for the two
                    // wave arcs, which share a −55° to 55° sweep around (11, 12).
                    p.setStyle(Paint.Style.FILL);
                    Path cone = new Path();
                    cone.moveTo(3f, 9f); cone.lineTo(7f, 9f); cone.lineTo(12f, 4.5f); cone.lineTo(12f, 19.5f);
                    cone.lineTo(7f, 15f); cone.lineTo(3f, 15f); cone.close();
                    canvas.drawPath(cone, p);
                    p.setStyle(Paint.Style.STROKE);
                    canvas.drawArc(new RectF(7f, 8f, 15f, 16f), -55f, 110f, false, p);
                    canvas.drawArc(new RectF(5f, 5f, 19f, 19f), -55f, 110f, false, p);
                    break;
                case "speaker.wave.2":
                    // Same construction as the .fill variant but with a slightly shorter cone and
                    // narrower arcs of ±50°, whose rectangles start at the cone's edge.
                    p.setStyle(Paint.Style.FILL);
                    Path cone0 = new Path();
                    cone0.moveTo(3f, 9.5f); cone0.lineTo(7f, 9.5f); cone0.lineTo(12f, 5f); cone0.lineTo(12f, 19f);
                    cone0.lineTo(7f, 14.5f); cone0.lineTo(3f, 14.5f); cone0.close();
                    canvas.drawPath(cone0, p);
                    p.setStyle(Paint.Style.STROKE);
                    canvas.drawArc(11f, 8f, 18f, 16f, -50f, 100f, false, p);
                    canvas.drawArc(11f, 4.5f, 21f, 19.5f, -50f, 100f, false, p);
                    break;
                case "repeat.1":
                    Path rpt = new Path();
                    rpt.moveTo(5f, 11f); rpt.lineTo(5f, 9f); rpt.quadTo(5f, 6.5f, 7.5f, 6.5f); rpt.lineTo(19f, 6.5f);
                    canvas.drawPath(rpt, p);
                    Path h2 = new Path();
                    h2.moveTo(16f, 3.5f); h2.lineTo(19.5f, 6.5f); h2.lineTo(16f, 9.5f);
                    canvas.drawPath(h2, p);
                    Path rpt2 = new Path();
                    rpt2.moveTo(19f, 13f); rpt2.lineTo(19f, 15f); rpt2.quadTo(19f, 17.5f, 16.5f, 17.5f); rpt2.lineTo(5f, 17.5f);
                    canvas.drawPath(rpt2, p);
                    Path h3 = new Path();
                    h3.moveTo(8f, 14.5f); h3.lineTo(4.5f, 17.5f); h3.lineTo(8f, 20.5f);
                    canvas.drawPath(h3, p);
                    // After the repeat arrows, the "1" is drawn with a fixed 1.5 width as a short
                    // flag plus a vertical stroke.
                    p.setStrokeWidth(1.5f);
                    canvas.drawLine(11.2f, 10.5f, 12.4f, 9.8f, p);
                    canvas.drawLine(12.4f, 9.8f, 12.4f, 14.2f, p);
                    break;
                case "shuffle": {
                    Path cross = new Path();
                    // One curve crosses the full width. The opposite crossing is split into c2 and
                    // c3 with a gap around the center, so it looks like it passes under.
                    cross.moveTo(3f, 7f); cross.lineTo(7f, 7f); cross.cubicTo(13f, 7f, 11f, 17f, 17f, 17f); cross.lineTo(20f, 17f);
                    canvas.drawPath(cross, p);
                    Path c2 = new Path();
                    c2.moveTo(3f, 17f); c2.lineTo(7f, 17f); c2.cubicTo(9f, 17f, 10f, 15.5f, 10.8f, 14f);
                    canvas.drawPath(c2, p);
                    Path c3 = new Path();
                    c3.moveTo(13.2f, 10f); c3.cubicTo(14f, 8.5f, 15f, 7f, 17f, 7f); c3.lineTo(20f, 7f);
                    canvas.drawPath(c3, p);
                    Path a1 = new Path();
                    a1.moveTo(17.5f, 4f); a1.lineTo(20.5f, 7f); a1.lineTo(17.5f, 10f);
                    canvas.drawPath(a1, p);
                    Path a2 = new Path();
                    a2.moveTo(17.5f, 14f); a2.lineTo(20.5f, 17f); a2.lineTo(17.5f, 20f);
                    canvas.drawPath(a2, p);
                    break;
                }
                case "sparkles": {
                    p.setStyle(Paint.Style.FILL);
                    d.moveTo(15f, 2f); d.quadTo(16f, 10f, 23f, 11f); d.quadTo(16f, 12f, 15f, 21f);
                    d.quadTo(14f, 12f, 7f, 11f); d.quadTo(14f, 10f, 15f, 2f);
                    canvas.drawPath(d, p);
                    Path small = new Path();
                    small.moveTo(5f, 1f); small.quadTo(5.8f, 4.2f, 9f, 5f); small.quadTo(5.8f, 5.8f, 5f, 9f);
                    small.quadTo(4.2f, 5.8f, 1f, 5f); small.quadTo(4.2f, 4.2f, 5f, 1f);
                    canvas.drawPath(small, p);
                    canvas.drawCircle(5f, 19f, 1.5f, p);
                    break;
                }
                case "gearshape": {
                    // Eight teeth, each traced through four points at alternating radii.
                    Path gear = new Path();
                    for (int i = 0; i < 8; i++) {
                        double tooth = Math.toRadians(i * 45);
                        double[] offsets = {-15.0, -9.0, 9.0, 15.0};
                        float[] radii = {7.3f, 9.9f, 9.9f, 7.3f};
                        for (int j = 0; j < 4; j++) {
                            double a = Math.toRadians(offsets[j]) + tooth;
                            float gx = (float) Math.sin(a) * radii[j] + 12f;
                            float gy = 12f - (float) Math.cos(a) * radii[j];
                            if (i == 0 && j == 0) gear.moveTo(gx, gy); else gear.lineTo(gx, gy);
                        }
                    }
                    gear.close();
                    p.setStrokeWidth(1.7f);
                    canvas.drawPath(gear, p);
                    // The hub is a stroked circle drawn with the 1.7 width set for the gear.
                    canvas.drawCircle(12f, 12f, 3.3f, p);
                    break;
                }
                case "arrow.left.and.right":
                    canvas.drawLine(3.5f, 12f, 20.5f, 12f, p);
                    Path alar = new Path();
                    alar.moveTo(8f, 7.5f); alar.lineTo(3.5f, 12f); alar.lineTo(8f, 16.5f);
                    canvas.drawPath(alar, p);
                    Path arar = new Path();
                    arar.moveTo(16f, 7.5f); arar.lineTo(20.5f, 12f); arar.lineTo(16f, 16.5f);
                    canvas.drawPath(arar, p);
                    break;
                case "forward.fill":
                case "backward.fill": {
                    // The end bar sits on the side the triangle points to: right for forward and
                    // left for backward. FILL_AND_STROKE with width 1.6 rounds the corners.
                    boolean fwd = name.equals("forward.fill");
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    p.setStrokeWidth(1.6f);
                    // bar
                    float barX = fwd ? 17.5f : 4.5f;
                    canvas.drawRect(barX, 5f, barX + 2f, 19f, p);
                    Path tri = new Path();
                    if (fwd) {
                        tri.moveTo(5f, 5f); tri.lineTo(5f, 19f); tri.lineTo(16f, 12f); tri.close();
                    } else {
                        tri.moveTo(19f, 5f); tri.lineTo(19f, 19f); tri.lineTo(8f, 12f); tri.close();
                    }
                    canvas.drawPath(tri, p);
                    break;
                }
                case "play.fill":
                    p.setStyle(Paint.Style.FILL);
                    Path play = new Path();
                    play.moveTo(7f, 4f); play.lineTo(20f, 12f); play.lineTo(7f, 20f); play.close();
                    p.setStrokeWidth(2.4f);
                    // The final FILL_AND_STROKE with width 2.4 is the style used for drawing, so
                    // the triangle's corners come out rounded.
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawPath(play, p);
                    break;
                case "pause.fill":
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(6f, 4f, 10.5f, 20f, 1.2f, 1.2f, p);
                    canvas.drawRoundRect(13.5f, 4f, 18f, 20f, 1.2f, 1.2f, p);
                    break;
                // Two open rounded arrows in opposite directions, each with its own arrowhead
                // path. repeat.1 uses the same geometry.
                case "repeat": {
                    Path top = new Path();
                    top.moveTo(5f, 11f); top.lineTo(5f, 9f); top.quadTo(5f, 6.5f, 7.5f, 6.5f); top.lineTo(19f, 6.5f);
                    canvas.drawPath(top, p);
                    Path th = new Path();
                    th.moveTo(16f, 3.5f); th.lineTo(19.5f, 6.5f); th.lineTo(16f, 9.5f);
                    canvas.drawPath(th, p);
                    Path bot = new Path();
                    bot.moveTo(19f, 13f); bot.lineTo(19f, 15f); bot.quadTo(19f, 17.5f, 16.5f, 17.5f); bot.lineTo(5f, 17.5f);
                    canvas.drawPath(bot, p);
                    Path bh = new Path();
                    bh.moveTo(8f, 14.5f); bh.lineTo(4.5f, 17.5f); bh.lineTo(8f, 20.5f);
                    canvas.drawPath(bh, p);
                    break;
                }
                case "ellipsis.circle":
                    // The ring is stroked, then the three dots are filled.
                    canvas.drawCircle(12f, 12f, 9.5f, p);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(7.5f, 12f, 1.3f, p);
                    canvas.drawCircle(12f, 12f, 1.3f, p);
                    canvas.drawCircle(16.5f, 12f, 1.3f, p);
                    break;
                case "ellipsis":
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(5f, 12f, 1.8f, p);
                    canvas.drawCircle(12f, 12f, 1.8f, p);
                    canvas.drawCircle(19f, 12f, 1.8f, p);
                    break;
                case "xmark.circle.fill":
                    p.setStyle(Paint.Style.FILL);
                    // The disc keeps the caller's RGB with alpha 0x66, about 40 %, and the cross
                    // is stroked on top in a color chosen by dark().
                    p.setColor(0x66000000 | (color & 0x00FFFFFF));
                    canvas.drawCircle(12f, 12f, 9.5f, p);
                    p.setColor(dark() ? 0xFF1C1C1E : 0xFFFFFFFF);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(1.8f);
                    canvas.drawLine(8.5f, 8.5f, 15.5f, 15.5f, p);
                    canvas.drawLine(15.5f, 8.5f, 8.5f, 15.5f, p);
                    break;
                case "checkmark.circle.fill":
                    p.setStyle(Paint.Style.FILL);
                    // The disc is filled in the caller's color, and the check is stroked over it
                    // in a color chosen by dark().
                    canvas.drawCircle(12f, 12f, 10f, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(dark() ? 0xFF1C1C1E : 0xFFFFFFFF);
                    p.setStrokeWidth(2f);
                    d.moveTo(7f, 12.5f); d.lineTo(10.5f, 16f); d.lineTo(17f, 8.5f);
                    canvas.drawPath(d, p);
                    break;
                case "record.circle":
                    canvas.drawCircle(12f, 12f, 9.5f, p);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(12f, 12f, 5f, p);
                    break;
                case "xmark":
                    canvas.drawLine(5f, 5f, 19f, 19f, p);
                    canvas.drawLine(19f, 5f, 5f, 19f, p);
                    break;
                case "qrcode":
                    // Three stroked finder squares with filled centers, plus four filled blocks in
                    // the bottom-right quadrant.
                    canvas.drawRoundRect(3f, 3f, 10f, 10f, 1.5f, 1.5f, p);
                    canvas.drawRoundRect(14f, 3f, 21f, 10f, 1.5f, 1.5f, p);
                    canvas.drawRoundRect(3f, 14f, 10f, 21f, 1.5f, 1.5f, p);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawRect(5.5f, 5.5f, 7.5f, 7.5f, p);
                    canvas.drawRect(16.5f, 5.5f, 18.5f, 7.5f, p);
                    canvas.drawRect(5.5f, 16.5f, 7.5f, 18.5f, p);
                    canvas.drawRect(14f, 14f, 16f, 16f, p);
                    canvas.drawRect(18f, 14f, 21f, 16f, p);
                    canvas.drawRect(14f, 18f, 16f, 21f, p);
                    canvas.drawRect(18f, 18f, 21f, 21f, p);
                    break;
                case "square.grid.2x2.fill":
                    p.setStyle(Paint.Style.FILL);
                    for (int row = 0; row < 2; row++) {
                        for (int col = 0; col < 2; col++) {
                            // The cells start at offsets 0 and 11, giving squares from 2 to 11 and
                            // from 13 to 22 with a 2-unit gap.
                            int gx = col * 11;
                            int gy = row * 11;
                            canvas.drawRoundRect(gx + 2, gy + 2, gx + 11, gy + 11, 1.5f, 1.5f, p);
                        }
                    }
                    break;
                case "list.bullet":
                    // Rows sit at y = 6, 12 and 18. The style switches between FILL for the bullet
                    // and STROKE for the line on every row.
                    for (int i = 0; i < 3; i++) {
                        float ly = i * 6 + 6;
                        p.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(4.5f, ly, 1.4f, p);
                        p.setStyle(Paint.Style.STROKE);
                        canvas.drawLine(9f, ly, 21f, ly, p);
                    }
                    break;
                case "pencil":
                    d.moveTo(4f, 20f); d.lineTo(5f, 15f); d.lineTo(16f, 4f); d.lineTo(20f, 8f); d.lineTo(9f, 19f); d.close();
                    canvas.drawPath(d, p);
                    break;
                case "chevron.left":
                    Path cl = new Path();
                    cl.moveTo(15f, 4f); cl.lineTo(7f, 12f); cl.lineTo(15f, 20f);
                    canvas.drawPath(cl, p);
                    break;
                case "chevron.right":
                    Path cr = new Path();
                    cr.moveTo(9f, 4f); cr.lineTo(17f, 12f); cr.lineTo(9f, 20f);
                    canvas.drawPath(cr, p);
                    break;
                case "chevron.up.down":
                    Path cu = new Path();
                    cu.moveTo(8f, 9f); cu.lineTo(12f, 5f); cu.lineTo(16f, 9f);
                    // The second moveTo starts a new subpath, so both chevrons draw in one call
                    // without a connecting line.
                    cu.moveTo(8f, 15f); cu.lineTo(12f, 19f); cu.lineTo(16f, 15f);
                    canvas.drawPath(cu, p);
                    break;
                case "circle":
                    canvas.drawCircle(12f, 12f, 9.5f, p);
                    break;
                case "plus":
                    canvas.drawLine(12f, 4f, 12f, 20f, p); canvas.drawLine(4f, 12f, 20f, 12f, p);
                    break;
                case "minus":
                    canvas.drawLine(4f, 12f, 20f, 12f, p);
                    break;
                case "arrow.uturn.backward":
                    Path au = new Path();
                    au.moveTo(8f, 4f); au.lineTo(3.5f, 8.5f); au.lineTo(8f, 13f);
                    canvas.drawPath(au, p);
                    Path ar = new Path();
                    ar.moveTo(4f, 8.5f); ar.lineTo(14.5f, 8.5f); ar.cubicTo(18.5f, 8.5f, 20.5f, 11f, 20.5f, 14f);
                    ar.cubicTo(20.5f, 17.5f, 18f, 20f, 14.5f, 20f); ar.lineTo(10f, 20f);
                    canvas.drawPath(ar, p);
                    break;
                case "checkmark":
                    Path ch = new Path();
                    ch.moveTo(4f, 13f); ch.lineTo(9.5f, 18.5f); ch.lineTo(20f, 6f);
                    canvas.drawPath(ch, p);
                    break;
                case "square.and.arrow.up":
                    Path up = new Path();
                    // The tray is an open rounded box with a gap at the top between x = 8 and 16
                    // where the arrow passes through.
                    up.moveTo(8f, 10f); up.lineTo(6f, 10f); up.quadTo(3.5f, 10f, 3.5f, 12.5f); up.lineTo(3.5f, 18.5f);
                    up.quadTo(3.5f, 21f, 6f, 21f); up.lineTo(18f, 21f); up.quadTo(20.5f, 21f, 20.5f, 18.5f);
                    up.lineTo(20.5f, 12.5f); up.quadTo(20.5f, 10f, 18f, 10f); up.lineTo(16f, 10f);
                    canvas.drawPath(up, p);
                    canvas.drawLine(12f, 15f, 12f, 3f, p);
                    Path upHead = new Path();
                    upHead.moveTo(8f, 6.5f); upHead.lineTo(12f, 2.5f); upHead.lineTo(16f, 6.5f);
                    canvas.drawPath(upHead, p);
                    break;
                case "square.and.arrow.down":
                    Path dn = new Path();
                    // Same tray shape moved down, with the arrow pointing down into it and
                    // starting above the grid's top edge at y = 1.
                    dn.moveTo(8f, 8f); dn.lineTo(6f, 8f); dn.quadTo(3.5f, 8f, 3.5f, 10.5f); dn.lineTo(3.5f, 19.5f);
                    dn.quadTo(3.5f, 22f, 6f, 22f); dn.lineTo(18f, 22f); dn.quadTo(20.5f, 22f, 20.5f, 19.5f);
                    dn.lineTo(20.5f, 10.5f); dn.quadTo(20.5f, 8f, 18f, 8f); dn.lineTo(16f, 8f);
                    canvas.drawPath(dn, p);
                    canvas.drawLine(12f, 1f, 12f, 15f, p);
                    Path ahead = new Path();
                    ahead.moveTo(8f, 11f); ahead.lineTo(12f, 15f); ahead.lineTo(16f, 11f);
                    canvas.drawPath(ahead, p);
                    break;
                case "checklist":
                    Path stick = new Path();
                    stick.moveTo(3f, 6f); stick.lineTo(4.8f, 7.8f); stick.lineTo(8f, 4.2f);
                    canvas.drawPath(stick, p);
                    Path stick2 = new Path();
                    stick2.moveTo(3f, 15f); stick2.lineTo(4.8f, 16.8f); stick2.lineTo(8f, 13.2f);
                    canvas.drawPath(stick2, p);
                    canvas.drawLine(11.5f, 6f, 21f, 6f, p);
                    canvas.drawLine(11.5f, 15f, 21f, 15f, p);
                    break;
                case "chevron.down": {
                    Path cdn = new Path();
                    cdn.moveTo(4f, 9f); cdn.lineTo(12f, 17f); cdn.lineTo(20f, 9f);
                    canvas.drawPath(cdn, p);
                    break;
                }
                default:
                    // Other symbols are drawn by JamSymbols; unknown names fall
                    // back to a plain circle in the caller's color.
                    if (Arrays.asList(JamSymbols.NAMES).contains(name)) {
                        p.setStyle(Paint.Style.FILL);
                        JamSymbols.draw(canvas, name, new RectF(0, 0, 24, 24), color);
                    } else {
                        // Any other name, including an empty string, draws a stroked circle of
                        // radius 8 instead of failing.
                        canvas.drawCircle(12f, 12f, 8f, p);
                    }
                    break;
            }
        }
    }
}
