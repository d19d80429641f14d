/*
 * Applies the custom style theme to ordinary views while StyleThemes reports it active. install
 * paints the root with a dotted canvas, colors the system bars, then restyles the whole tree. It
 * repeats that pass on every global layout so views added later are themed too. The weak set of
 * styled views lets each view be changed only once, which matters because the text shrink
 * multiplies, while repeated passes still descend into children. surface, canvas and pixels are
 * drawing pieces that other views share.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class ThemeStyleUi {
    /**
     * Weak keys let detached views be garbage-collected; a key's presence means apply has already
     * restyled that view.
     */
    private static final java.util.WeakHashMap<View, Boolean> styled = new java.util.WeakHashMap<>();

    static int background() { return StyleThemes.color("background", 0xff101426); }

    static int panel() { return StyleThemes.color("panel", 0xff202842); }

    static int text() { return StyleThemes.color("text", 0xfffff3d6); }

    static int primary() { return StyleThemes.color("primary", 0xffffd166); }

    static int secondary() { return StyleThemes.color("secondary", 0xff63e6d0); }

    static GradientDrawable surface(final Context context, final int fill, float radius) {
        final float r = StyleThemes.custom() ? StyleThemes.control("cornerRadius", radius) : radius;
        // In a custom theme the drawable paints three layers: a shadow in the background color
        // shifted right and down by shadowOffset, the fill inset by the same offset on the right
        // and bottom, then a border in the secondary color. The corners use the theme's
        // cornerRadius with a default of 0, not the radius argument.
        if (StyleThemes.custom()) return new GradientDrawable() {
            final Paint p = new Paint();
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                float offset = ParityUi.dp(context, StyleThemes.control("shadowOffset", 3f));
                float stroke = ParityUi.dp(context, StyleThemes.control("borderWidth", 2f));
                float corner = ParityUi.dp(context, StyleThemes.control("cornerRadius", 0f));
                p.setStyle(Paint.Style.FILL); p.setColor(background());
                canvas.drawRect(b.left + offset, b.top + offset, b.right, b.bottom, p);
                p.setColor(fill); RectF rect = new RectF(b.left, b.top, b.right - offset, b.bottom - offset);
                canvas.drawRoundRect(rect, corner, corner, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke); p.setColor(secondary());
                canvas.drawRoundRect(rect, corner, corner, p);
            }
        };
        GradientDrawable drawable = new GradientDrawable();
        // Without a custom theme this is a plain rounded rectangle whose radius is converted
        // through ParityUi.dp.
        drawable.setColor(fill); drawable.setCornerRadius(ParityUi.dp(context, r));
        if (StyleThemes.custom()) drawable.setStroke(ParityUi.dp(context, StyleThemes.control("borderWidth", 2f)), secondary());
        return drawable;
    }

    static Drawable canvas() {
        final Paint p = new Paint();
        return new Drawable() {
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds(); canvas.drawColor(background()); p.setColor(panel());
                // Draws a 2×2-pixel dot in the panel color every 32 pixels over the background
                // color.
                for (float x = b.left; x < b.right; x += 32) for (float y = b.top; y < b.bottom; y += 32)
                    canvas.drawRect(x, y, x + 2, y + 2, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter filter) {}
            // Reports opaque because drawColor covers every pixel.
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    static void install(Activity activity, View root) {
        if (!StyleThemes.custom()) return;
        root.setBackground(canvas());
        activity.getWindow().setStatusBarColor(background());
        activity.getWindow().setNavigationBarColor(background());
        apply(root, true);
        // The pass reruns after every layout so children added later get styled, while views
        // already styled only pass the call down.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> apply(root, true));
    }

    /** Styles each view of the tree once for the custom theme; web views are left alone. */
    private static void apply(View view, boolean root) {
        // The whole web view subtree is skipped, children included.
        if (view instanceof WebView) return;
        if (styled.containsKey(view)) {
            if (view instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                    apply(((android.view.ViewGroup) view).getChildAt(i), false);
            return;
        }
        styled.put(view, true); view.setClipToOutline(false);
        boolean text = view instanceof TextView;
        if (text) {
            TextView label = (TextView) view;
            // Text with characters from the U+1D000..U+1D7FF block keeps its typeface.
        if (!label.getText().toString().matches(".*[\\uD834\\uD835].*")) label.setTypeface(StyleThemes.font(view.getContext()));
            // Text shrinks to 92% of its current pixel size, and the styled set stops this from
            // compounding on later passes.
            label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * .92f);
            int color = label.getCurrentTextColor();
            // Reddish text (red above 180, green below 120) takes the danger color, clickable text
            // takes the primary color and the rest takes the theme text color. Labels tagged
            // navigation.tab.label keep their color.
            if ("navigation.tab.label".equals(label.getTag())) {} else label.setTextColor(Color.red(color) > 180 && Color.green(color) < 120 ? StyleThemes.color("danger", 0xffff6b6b) : label.isClickable() ? primary() : text());
            label.setHighlightColor(secondary());
        }
        // Views whose tag starts with "tab." count as chips and keep their background.
        boolean chip = view.getTag() instanceof String && ((String) view.getTag()).startsWith("tab.");
        // The root is skipped because install already gave it the canvas drawable. Only text views
        // and linear or frame layouts with a background are replaced.
        if (!root && !chip && view.getBackground() != null && (text || view instanceof LinearLayout || view instanceof FrameLayout)) {
            Drawable old = view.getBackground();
            android.graphics.drawable.ColorDrawable flat = old instanceof android.graphics.drawable.ColorDrawable ? (android.graphics.drawable.ColorDrawable) old : null;
            // Fully transparent color backgrounds stay transparent; other
            // backgrounds become themed panel surfaces.
            if (flat == null || Color.alpha(flat.getColor()) > 0) {
                // Elevation and translation Z are cleared so the drawn offset shadow takes the
                // place of the system shadow.
                view.setBackground(surface(view.getContext(), panel(), 0f)); view.setElevation(0f); view.setTranslationZ(0f);
            }
        }
        if (view instanceof SeekBar) {
            SeekBar seek = (SeekBar) view;
            seek.setProgressTintList(ColorStateList.valueOf(primary()));
            seek.setThumbTintList(ColorStateList.valueOf(secondary()));
        }
        if (view instanceof android.widget.CompoundButton)
            ((android.widget.CompoundButton) view).setButtonTintList(ColorStateList.valueOf(primary()));
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                apply(((android.view.ViewGroup) view).getChildAt(i), false);
    }

    static void pixels(Canvas canvas, Paint p, float left, float top) {
        // The shader is cleared first because the caller's paint may carry one that would override
        // the flat colors.
        p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(background());
        canvas.drawRect(0, 0, left, top, p); p.setColor(panel());
        // Uses the same dot pattern as canvas, but on a 24-pixel grid covering the area from the
        // origin to left by top.
        for (int x = 0, y; x < left; x += 24) for (y = 0; y < top; y += 24) canvas.drawRect(x, y, x + 2, y + 2, p);
    }
}
