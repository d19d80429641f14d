/*
 * Builds shared pieces for the practice-tool screens: round icon buttons and a three-slot title
 * bar, scrolling pick-one popup menus, a frosted-glass background, slider styling and a textured
 * paper fill. Menus given a placement get the frosted background and are positioned by hand on
 * screen; the others drop down from their anchor on a plain shape. The frosted drawable keeps a
 * small blurred snapshot of the views behind it and reuses it on every draw, resampling only while
 * a supplied check reports moving artwork. Theme state from ThemePalette and StyleThemes is read
 * when each drawable is built or drawn, and a custom style falls back to simpler surfaces.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class PracticeToolUi {
    enum MenuPlacement { SOUND, DRUM_KIT, TIMBRE }

    private PracticeToolUi() {}

    static int dp(Context context, float value) { return IosUi.dp(context, value); }
    /**
     * Passes every accent through unchanged except one specific value, which is swapped for a
     * nearby fixed colour.
     */
    static int tint() { int accent = ThemePalette.accent(); return accent == 0xFFFF8C1A ? 0xFFFF8D28 : accent; }

    static FrameLayout roundAction(Context context, View content, int iconSize, int fill, String description, Runnable action) {
        // A 22dp corner on the 44dp circle frame below makes the fill a full circle.
        FrameLayout outer = new FrameLayout(context); FrameLayout circle = new FrameLayout(context); circle.setBackground(IosUi.shape(context, fill, 22F)); circle.setElevation(dp(context, 3F));
        // Descendants are hidden from accessibility so only the outer frame's description is
        // announced, not the icon inside.
        circle.addView(content, new FrameLayout.LayoutParams(dp(context, iconSize), dp(context, iconSize), Gravity.CENTER)); circle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // The 44dp outer frame carries the description and the press action, so the whole circle
        // is the touch target.
        outer.addView(circle, new FrameLayout.LayoutParams(dp(context, 44F), dp(context, 44F), Gravity.CENTER)); outer.setClipChildren(false); IosUi.describe(outer, description); IosUi.press(outer, action); return outer;
    }

    static FrameLayout back(Context context, String description, int iconColour, int fill, Runnable action) {
        // The chevron is drawn at 20dp inside the same 44dp round button used elsewhere.
        FrameLayout result = roundAction(context, new TunerViews.Glyph(context, "chevron.left", iconColour), 20, fill, description, action);
        result.setTag("navigation.back"); return result;
    }

    static FrameLayout titleBar(Context context, View title, View leading, View trailing) {
        FrameLayout bar = new FrameLayout(context); int margin = dp(context, 14F); int width = dp(context, 48F);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Side margins of 14dp plus the 48dp button slot keep the centred title clear of both
        // buttons, and the 40dp height with a 4dp top margin matches the vertical band the buttons
        // occupy.
        titleParams.topMargin = dp(context, 4F); titleParams.leftMargin = titleParams.rightMargin = margin + width; FrameLayout titleWrap = new FrameLayout(context); titleWrap.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)); titleParams.height = dp(context, 40F); bar.addView(titleWrap, titleParams);
        // The leading view is always added, while the trailing slot below is optional and left
        // empty when null.
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(width, width, Gravity.START | Gravity.TOP); backParams.setMarginStart(margin); bar.addView(leading, backParams);
        if (trailing != null) { FrameLayout.LayoutParams trailingParams = new FrameLayout.LayoutParams(width, width, Gravity.END | Gravity.TOP); trailingParams.setMarginEnd(margin); bar.addView(trailing, trailingParams); }
        return bar;
    }

    static PopupWindow menu(Activity activity, View anchor, String[] items, int selected, int width, int fill, int textColour, IntConsumer action) {
        // With no placement this always takes the plain drop-down path, using the given fill.
        return menu(activity, anchor, items, selected, width, fill, textColour, null, null, action);
    }

    static PopupWindow compactMenu(Activity activity, View anchor, String[] items, int selected, int width, int textColour, MenuPlacement placement, BooleanSupplier movingArtwork, IntConsumer action) {
        // The glass fill only shows if placement is null; with a placement the frosted background
        // replaces it.
        return menu(activity, anchor, items, selected, width, IosUi.glass(), textColour, placement, movingArtwork, action);
    }

    private static PopupWindow menu(Activity activity, View anchor, String[] items, int selected, int width, int fill, int textColour, MenuPlacement placement, BooleanSupplier movingArtwork, IntConsumer action) {
        // Any non-null placement switches to the frosted look and manual positioning, and only
        // DRUM_KIT also changes the check colour and offsets.
        boolean frosted = placement != null;
        boolean drum = placement == MenuPlacement.DRUM_KIT;
        int rowDp = frosted ? 44 : 48;
        LinearLayout layout = ParityUi.column(activity); layout.setPadding(dp(activity, 8F), dp(activity, 6F), dp(activity, 8F), dp(activity, 6F));
        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); scroll.addView(layout);
        // Height fits every row plus the 12dp of top and bottom padding, capped at 320dp, after
        // which the list scrolls; for example 5 frosted rows give 5 × 44 + 12 = 232dp, while 8
        // give 364dp and are capped.
        int scrollHeight = Math.min(dp(activity, items.length * rowDp + 12), dp(activity, 320F)); PopupWindow popup = new PopupWindow(scroll, dp(activity, width), scrollHeight, true);
        // The frosted drawable samples the activity's decor view and overlays the anchor's root
        // view, with a 26dp corner.
        if (frosted) { scroll.setBackground(frosted(scroll, activity.getWindow().getDecorView(), anchor.getRootView(), 26, drum, movingArtwork)); scroll.setElevation(dp(activity, 6F)); }
        // A frosted popup gets a transparent window background because the scroll view already
        // paints the frosted surface.
        popup.setBackgroundDrawable(frosted ? new ColorDrawable(0x00000000) : IosUi.shape(activity, fill, 24F)); popup.setElevation(dp(activity, frosted ? 6F : 12F)); popup.setOutsideTouchable(true);
        popup.setOnDismissListener(() -> restorePopupFocus(anchor));
        for (int index = 0; index < items.length; index++) {
            LinearLayout row = ParityUi.row(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(activity, rowDp)); row.setPadding(dp(activity, 8F), dp(activity, 6F), dp(activity, 8F), dp(activity, 6F));
            // Every row reserves the 24dp check slot so labels line up, but only the selected
            // index gets the glyph.
            FrameLayout check = new FrameLayout(activity); if (index == selected) check.addView(new TunerViews.Glyph(activity, "check", drum ? tint() : textColour), new FrameLayout.LayoutParams(dp(activity, 15F), dp(activity, 15F), Gravity.CENTER));
            // Pressing a row dismisses the popup first, then reports that row's index to the
            // action.
            row.addView(check, new LinearLayout.LayoutParams(dp(activity, 24F), dp(activity, 24F))); row.addView(IosUi.weighted(activity, items[index], 16F, textColour, 500), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F)); row.setSelected(index == selected); IosUi.describe(row, items[index]); final int picked = index; IosUi.press(row, () -> { popup.dismiss(); action.accept(picked); }); layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Only a selected index inside the list triggers centring; a negative or too-large index
        // leaves the list at the top.
        if (selected >= 0 && selected < items.length) scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View changed, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Waits for the first layout with real height, then detaches itself so the scroll
                // is set only once.
                if (bottom <= top || layout.getHeight() == 0) return; scroll.removeOnLayoutChangeListener(this);
                // Scrolls so the selected row sits mid-view, floored at zero; for example a row at
                // top 400px, 50px tall, in a 300px view scrolls to 400 − (300 − 50) / 2 = 275.
                if (layout.getHeight() > scroll.getHeight()) { View active = layout.getChildAt(selected); scroll.post(() -> scroll.scrollTo(0, Math.max(0, active.getTop() - (scroll.getHeight() - active.getHeight()) / 2))); }
            }
        });
        // The popup's right edge sits 7dp (drum) or 16dp inside the anchor's right edge, never
        // closer than 8dp to the visible frame's left. Vertically it starts at the anchor's
        // centre; SOUND moves it up so its bottom ends 17dp below that centre, DRUM_KIT lifts it
        // 10dp, and the result is clamped between 4dp below the frame top and the frame bottom
        // minus the popup height.
        if (frosted) { int[] location = new int[2]; anchor.getLocationOnScreen(location); Rect frame = new Rect(); anchor.getWindowVisibleDisplayFrame(frame); int x = Math.max(frame.left + dp(activity, 8F), location[0] + anchor.getWidth() - popup.getWidth() - dp(activity, drum ? 7F : 16F)); int y = location[1] + anchor.getHeight() / 2; if (placement == MenuPlacement.SOUND) y += dp(activity, 17F) - scrollHeight; else if (drum) y -= dp(activity, 10F); y = Math.max(frame.top + dp(activity, 4F), Math.min(y, frame.bottom - scrollHeight)); popup.setIsLaidOutInScreen(true); popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y); return popup; }
        // The drop-down overlaps the anchor by 5dp and aligns to its end edge.
        popup.showAsDropDown(anchor, 0, -dp(activity, 5F), Gravity.END); return popup;
    }

    static void restorePopupFocus(View anchor) {}

    static GradientDrawable warmGlass(Context context, int corner) {
        // Custom styles use the themed panel surface with no corner radius, ignoring the requested
        // corner.
        if (StyleThemes.custom()) return ThemeStyleUi.surface(context, ThemeStyleUi.panel(), 0F);
        int[] colours = ThemePalette.dark() ? new int[]{0xEF393637, 0xF02B292B} : new int[]{0xF6FFFAF3, 0xF4F0E8DF};
        GradientDrawable glass = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colours); glass.setCornerRadius(dp(context, corner)); glass.setStroke(Math.max(1, dp(context, .5F)), ThemePalette.dark() ? 0x22FFFFFF : 0x66FFFFFF); return glass;
    }

    static Drawable frosted(View cacheView, View backdropView, View highlightView, int corner, boolean recessed) {
        return frosted(cacheView, backdropView, highlightView, corner, recessed, null);
    }

    private static Drawable frosted(View cacheView, View backdropView, View highlightView, int corner, boolean recessed, BooleanSupplier movingArtwork) {
        // Falls back to the plain glass gradient when a custom style is active or the backdrop has
        // not been measured yet, since a zero size cannot be sampled.
        Context context = cacheView.getContext(); int measuredWidth = backdropView.getWidth(); int measuredHeight = backdropView.getHeight(); if (StyleThemes.custom() || measuredWidth == 0 || measuredHeight == 0) return warmGlass(context, corner);
        // Backdrop is sampled at roughly one pixel per 8dp block, then blurred and stretched back over the surface.
        int blockSize = dp(context, 8F); int width = Math.max(1, (measuredWidth + blockSize - 1) / blockSize); int height = Math.max(1, (measuredHeight + blockSize - 1) / blockSize); Bitmap cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); Canvas cacheCanvas = new Canvas(cache); cacheCanvas.scale((float) width / measuredWidth, (float) height / measuredHeight);
        // The pixel arrays are allocated once and reused by every refresh, so the lambda does no
        // per-frame allocation.
        final int[] backdropLocation = new int[2], highlightLocation = new int[2]; int[] buffer = new int[width * height]; int[] scratch = new int[buffer.length];
        // Each refresh redraws the backdrop, then a washed copy of the highlight view shifted by
        // its on-screen offset from the backdrop. It blurs three times along rows then columns,
        // alternating arrays so the result ends in buffer. The backdrop's screen position is also
        // recorded here for draw to use.
        Runnable refresh = () -> { cache.eraseColor(0x00000000); backdropView.getLocationOnScreen(backdropLocation); backdropView.draw(cacheCanvas); if (highlightView != null && highlightView != backdropView) { highlightView.getLocationOnScreen(highlightLocation); cacheCanvas.save(); cacheCanvas.drawColor(0x38000000); cacheCanvas.translate(highlightLocation[0] - backdropLocation[0], highlightLocation[1] - backdropLocation[1]); highlightView.draw(cacheCanvas); cacheCanvas.restore(); } cache.getPixels(buffer, 0, width, 0, 0, width, height); for (int pass = 0; pass < 3; pass++) { soften(buffer, scratch, width, height, true); soften(scratch, buffer, width, height, false); } cache.setPixels(buffer, 0, width, 0, 0, width, height); };
        // Tint stops depend on dark mode first, then on the recessed flag; the bitmap-filter paint
        // smooths the small cache as it is stretched.
        refresh.run(); int[] tint = ThemePalette.dark() ? new int[]{0xE23E3937, 0xEB2C2A2D} : recessed ? new int[]{0xEAFFF3E4, 0xADFFF3E4, 0xD0FFD2A9} : new int[]{0xE4F8F7F4, 0xE8F0EDE8}; GradientDrawable overlay = new GradientDrawable(GradientDrawable.Orientation.TL_BR, tint); int radius = dp(context, corner); overlay.setCornerRadius(radius); overlay.setStroke(Math.max(1, dp(context, .5F)), ThemePalette.dark() ? 0x22FFFFFF : 0x55FFFFFF); Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        return new Drawable() {
            final Path clip = new Path(); final RectF source = new RectF(); final RectF target = new RectF(); final int[] cacheLocation = new int[2]; long lastRefreshAt = SystemClock.uptimeMillis(); boolean wasMoving;
            @Override public void draw(Canvas canvas) {
                // Resampling is considered only when a supplier exists, reports motion, and the
                // view is actually on screen.
                boolean moving = movingArtwork != null && movingArtwork.getAsBoolean() && cacheView.isShown();
                // While the artwork moves, resample at most every 32 ms and once more when it stops.
                if (moving || wasMoving) { long now = SystemClock.uptimeMillis(); if (now - lastRefreshAt >= 32 || !moving) { refresh.run(); lastRefreshAt = now; } if (moving) cacheView.postInvalidateDelayed(32); } wasMoving = moving;
                // The backdrop's position at the last refresh is converted into this view's
                // coordinates, so a backdrop at (0, 0) and a view at (200, 500) draw the cache
                // from (−200, −500), lining the blur up with what lies behind.
                cacheView.getLocationOnScreen(cacheLocation); int left = backdropLocation[0] - cacheLocation[0], top = backdropLocation[1] - cacheLocation[1]; target.set(left, top, left + measuredWidth, top + measuredHeight); source.set(getBounds()); clip.reset(); clip.addRoundRect(source, radius, radius, Path.Direction.CW); canvas.save(); canvas.clipPath(clip); canvas.drawBitmap(cache, null, target, paint); overlay.setBounds(getBounds()); overlay.draw(canvas); canvas.restore();
            }
            @Override public void setAlpha(int alpha) { overlay.setAlpha(alpha); paint.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter colorFilter) { overlay.setColorFilter(colorFilter); paint.setColorFilter(colorFilter); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            // The outline uses the same radius as the clip, so the elevation shadow follows the
            // rounded corners.
            @Override public void getOutline(Outline outline) { outline.setRoundRect(getBounds(), radius); }
        };
    }

    // One pass of a 5-tap binomial blur, either along rows or along columns.
    private static void soften(int[] source, int[] target, int width, int height, boolean horizontal) {
        // The weights sum to 16, so dividing by 16 keeps overall brightness, and edge samples are
        // clamped to the nearest pixel. For example, a single opaque pixel among transparent ones
        // keeps 6 × 255 / 16 = 95 alpha at its centre after one pass.
        int[] weights = {1, 4, 6, 4, 1}; for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) { int red = 0, green = 0, blue = 0, alpha = 0; for (int k = -2; k <= 2; k++) { int sampleX = horizontal ? Math.max(0, Math.min(width - 1, x + k)) : x, sampleY = horizontal ? y : Math.max(0, Math.min(height - 1, y + k)); int pixel = source[sampleY * width + sampleX], weight = weights[k + 2]; alpha += Color.alpha(pixel) * weight; red += Color.red(pixel) * weight; green += Color.green(pixel) * weight; blue += Color.blue(pixel) * weight; } target[y * width + x] = Color.argb(alpha / 16, red / 16, green / 16, blue / 16); }
    }


    static void styleSlider(SeekBar slider, int active) {
        // The layer ids let the SeekBar find its track and progress layers, and the ClipDrawable
        // reveals the active-coloured bar from the start edge in proportion to progress.
        Context context = slider.getContext(); GradientDrawable track = IosUi.shape(context, ThemePalette.dark() ? 0xFF56545A : 0xFFD7D4CA, 3F); ClipDrawable progress = new ClipDrawable(IosUi.shape(context, active, 3F), Gravity.START, ClipDrawable.HORIZONTAL); LayerDrawable drawable = new LayerDrawable(new Drawable[]{track, progress}); drawable.setId(0, android.R.id.background); drawable.setId(1, android.R.id.progress);
        for (int layer = 0; layer < 2; layer++) { drawable.setLayerHeight(layer, dp(context, 5F)); drawable.setLayerGravity(layer, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL); }
        // The tint lists are cleared so the drawables' own colours show. The thumb offset is half
        // its 35dp width, and the 18dp side padding leaves room for it at both ends.
        slider.setProgressTintList(null); slider.setProgressBackgroundTintList(null); slider.setProgressDrawable(drawable); slider.setThumbTintList(null); slider.setThumb(thumb(context)); slider.setSplitTrack(false); slider.setThumbOffset(dp(context, 17.5F)); int inset = dp(context, 18F); slider.setPadding(inset, 0, inset, 0);
    }

    static GradientDrawable thumb(Context context) { GradientDrawable thumb = IosUi.shape(context, ThemePalette.dark() ? 0xFFDEDEE2 : 0xFFFFFFFF, 11F); thumb.setSize(dp(context, 35F), dp(context, 24F)); thumb.setStroke(Math.max(1, dp(context, .5F)), 0x19000000); return thumb; }

    static Drawable paper(Context context, int start, int end, boolean leather) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path();
            @Override public void draw(Canvas canvas) {
                // The gradient shader is rebuilt on each draw so it always spans the current
                // bounds diagonally.
                Rect bounds = getBounds(); paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, start, end, Shader.TileMode.CLAMP)); canvas.drawRect(bounds, paint); paint.setShader(null);
                if (StyleThemes.custom()) return;
                float width = bounds.width(), height = bounds.height(); canvas.save(); canvas.translate(bounds.left, bounds.top);
                // Leather adds a highlight glow offset up and left of centre and a second glow
                // offset down and right, both fading out toward their edges.
                if (leather) { int highlight = ThemePalette.dark() ? 0x16FFFFFF : 0xBFFFFFFF; paint.setShader(new RadialGradient(width / 2F - dp(context, 150F), height / 2F - dp(context, 240F), dp(context, 215F), new int[]{highlight, highlight, 0x00FFFFFF}, new float[]{0F, .5F, 1F}, Shader.TileMode.CLAMP)); canvas.drawRect(0, 0, width, height, paint); paint.setShader(new RadialGradient(width / 2F + dp(context, 190F), height / 2F + dp(context, 360F), dp(context, 192F), new int[]{0x3175613B, 0x3175613B, 0x0075613B}, new float[]{0F, .45F, 1F}, Shader.TileMode.CLAMP)); canvas.drawRect(0, 0, width, height, paint); paint.setShader(null); }
                // Curves are spread evenly across the width, including both edges, at index ×
                // width / (paths − 1), so 14 curves over 1300px sit 100px apart. Each starts above
                // the top and ends below the bottom so no end shows, and plain paper alternates
                // two strengths on even and odd curves.
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(context, leather ? 30F : 25F)); int paths = leather ? 9 : 14; for (int index = 0; index < paths; index++) { float x = index * width / (paths - 1); path.reset(); path.moveTo(x - dp(context, 70F), -dp(context, leather ? 30F : 20F)); if (leather) path.cubicTo(x + dp(context, 85F), height * .28F, x - dp(context, 85F), height * .68F, x + dp(context, 55F), height + dp(context, 40F)); else path.cubicTo(x + dp(context, 55F), height * .24F, x - dp(context, 75F), height * .72F, x + dp(context, 45F), height + dp(context, 20F)); paint.setColor(leather ? 0x35FFFFFF : index % 2 == 0 ? 0x1BFFFFFF : 0x0CFFFFFF); paint.setBlendMode(BlendMode.SOFT_LIGHT); canvas.drawPath(path, paint); }
                // The shared paint is reused across draws, so clearing the blend mode stops the
                // next background fill from being soft-lit.
                paint.setBlendMode(null); canvas.restore();
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }
}
