/*
 * Builds Android views in code for the app's screens: shared ARGB colors, dp conversion, rounded
 * backgrounds, cards, text labels, tappable icon tiles and layout params, plus three custom-drawn
 * views (a switch, a piano keyboard that highlights MIDI notes, and a chord diagram for fretted
 * strings). Card and tile take their backgrounds from shape, and sizes pass through dp, so callers
 * give sizes in density-independent units. Fill and text colors other than the orange accent go
 * through ThemePalette before use. Keyboard and Fret keep the array they are given and read it in
 * onDraw, so changes show only after the view is invalidated.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CircleUi {
    static final int PAGE = 0xFFF7F3EE;
    static final int INK = 0xFF211D1A;
    static final int SECONDARY = 0xFF827A73;
    static final int CHIP = 0xFFEDECE9;
    static final int SELECTED = 0xFFFFEFE3;
    static final int ORANGE = 0xFFF47B32;

    private CircleUi() {}

    /**
     * Scales by screen density and rounds to whole pixels, e.g. 3 dp at density 2.75 gives 8.25,
     * which rounds to 8 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable shape(Context context, int fill, float radius, int stroke, float width) {
        GradientDrawable shape = new GradientDrawable();
        // A fill equal to ORANGE skips the ThemePalette mapping, so the accent stays fixed while
        // every other fill follows the palette.
        shape.setColor(fill == ORANGE ? ORANGE : ThemePalette.background(fill));
        shape.setCornerRadius(dp(context, radius));
        // A stroke color of 0 means no border; max(1, ...) keeps a thin border from rounding to 0
        // px, e.g. 0.3 dp at density 1.
        if (stroke != 0) shape.setStroke(Math.max(1, dp(context, width)), stroke);
        return shape;
    }

    static LinearLayout card(Context context, float padding) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, padding), dp(context, padding), dp(context, padding), dp(context, padding));
        // Translucent white fill (alpha 0xEB) with 18 dp corners and no border.
        card.setBackground(shape(context, 0xEBFFFFFF, 18, 0, 0));
        card.setElevation(dp(context, 3));
        return card;
    }

    static TextView text(Context context, String value, float size, int color, int weight) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(ThemePalette.foreground(color));
        view.setIncludeFontPadding(false);
        // Weights of 700 and up give bold sans-serif, 500 to 699 give sans-serif-medium at normal
        // style, and anything lower gives plain sans-serif.
        view.setTypeface(Typeface.create(weight >= 700 ? "sans-serif" : weight >= 500 ? "sans-serif-medium" : "sans-serif", weight >= 700 ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    static FrameLayout tile(Context context, String symbol, int tint, int fill, int width, Runnable action, String description) {
        FrameLayout tile = new FrameLayout(context);
        tile.setBackground(shape(context, fill, 14, 0, 0));
        // The glyph is a centered square at 45% of the tile width, e.g. width 48 gives 21.6 dp,
        // which dp rounds.
        tile.addView(new TunerViews.Glyph(context, symbol, ThemePalette.foreground(tint)),
                new FrameLayout.LayoutParams(dp(context, width * 0.45f), dp(context, width * 0.45f), Gravity.CENTER));
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setContentDescription(description);
        tile.setOnClickListener(v -> action.run());
        AndroidNavigation.feedback(tile);
        return tile;
    }

    static LinearLayout.LayoutParams lp(Context context, int width, int height, float top) {
        // Negative sizes pass through unchanged, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep
        // their meaning, while zero and positive values are treated as dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width < 0 ? width : dp(context, width), height < 0 ? height : dp(context, height));
        params.topMargin = dp(context, top);
        return params;
    }

    /**
     * Pill-shaped on/off switch drawn by hand; the track is orange when on, and the thumb sits at
     * the right end when on and at the left end when off.
     */
    static final class Toggle extends View {
        boolean on;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A click runs the Runnable passed to the constructor, so assigning onChange later does
         * not change what a click runs.
         */
        Runnable onChange;

        Toggle(Context context, boolean initial, Runnable changed) {
            super(context);
            on = initial;
            onChange = changed;
            setClickable(true);
            setFocusable(true);
            setOnClickListener(v -> {
                // A disabled toggle ignores clicks: it neither flips nor calls back.
                if (!isEnabled()) return;
                // The state flips before the callback runs, so the callback reads the new value of
                // on.
                on = !on;
                invalidate();
                changed.run();
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float density = getResources().getDisplayMetrics().density;
            paint.setColor(on ? ORANGE : 0x29787880);
            canvas.drawRoundRect(0, 0, w, h, h / 2, h / 2, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setShadowLayer(3 * density, 0, 1.5f * density, 0x40000000);
            // The thumb diameter is the height minus a 2 dp margin on each side, e.g. 31 dp high
            // gives a 27 dp thumb whose center is 2 dp plus its radius from the nearer end.
            float thumb = h - 4 * density;
            canvas.drawCircle(on ? w - 2 * density - thumb / 2 : 2 * density + thumb / 2, h / 2, thumb / 2, paint);
            // Clearing the shadow keeps the next frame's track from drawing with it.
            paint.clearShadowLayer();
        }
    }

    /**
     * Piano strip spanning whole octaves around the given MIDI numbers, with sounding keys filled
     * orange.
     */
    static final class Keyboard extends View {
        final int[] notes;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Keyboard(Context context, int[] sounding) {
            super(context);
            notes = sounding;
        }

        /**
         * Linear scan, so duplicate or unordered numbers are fine.
         */
        boolean sounding(int midi) {
            for (int value : notes) if (value == midi) return true;
            return false;
        }

        static boolean black(int midi) {
            // Pitch class with C as 0; classes 1, 3, 6, 8 and 10 are the black keys.
            int n = midi % 12;
            return n == 1 || n == 3 || n == 6 || n == 8 || n == 10;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float density = getResources().getDisplayMetrics().density;
            // 99 and 0 are sentinels, and negative numbers are ignored; with no usable notes the
            // range falls back to 48 to 71.
            int low = 99;
            int high = 0;
            for (int value : notes) if (value >= 0) {
                low = Math.min(low, value);
                high = Math.max(high, value);
            }
            if (low == 99) {
                low = 48;
                high = 71;
            }
            // The range starts at the C at or below the lowest note and ends at the B of the
            // highest note's octave, but spans at least two octaves; e.g. notes 60, 64 and 67 give
            // 60 to 83, which is 14 white keys.
            int start = low / 12 * 12;
            int end = Math.max(start + 23, high / 12 * 12 + 11);
            int whiteCount = 0;
            for (int midi = start; midi <= end; midi++) if (!black(midi)) whiteCount++;
            float key = w / whiteCount;
            int index = 0;
            for (int midi = start; midi <= end; midi++) if (!black(midi)) {
                float left = index++ * key;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(sounding(midi) ? ORANGE : 0xFFFFFFFF);
                // Subtracting one dp from the width leaves a gap between neighbouring white keys.
                canvas.drawRoundRect(left, 0, left + key - density, h, 3 * density, 3 * density, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                paint.setColor(0x40000000);
                canvas.drawRoundRect(left, 0, left + key - density, h, 3 * density, 3 * density, paint);
                if (midi % 12 == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(SECONDARY);
                    paint.setTextSize(9 * density);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // The octave is midi / 12 - 1, so 60 is labelled C4.
                    canvas.drawText("C" + (midi / 12 - 1), left + key / 2, h - 6 * density, paint);
                }
            }
            // Black keys are drawn in a second pass so they sit on top; index counts the white
            // keys passed, which centers each black key on a white-key boundary, e.g. C# after the
            // first C spans 0.7 to 1.3 key widths and reaches 60% of the height.
            index = 0;
            for (int midi = start; midi <= end; midi++) if (black(midi)) {
                float left = index * key - 0.3f * key;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(sounding(midi) ? ORANGE : 0xFF000000);
                canvas.drawRoundRect(left, 0, left + 0.6f * key, h * 0.6f, 2 * density, 2 * density, paint);
            } else index++;
        }
    }

    /**
     * Chord diagram with one vertical line per string and five fret spaces; a value of 0 marks an
     * open string and a negative value marks a muted one.
     */
    static final class Fret extends View {
        final int[] frets;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Fret(Context context, int[] values) {
            super(context);
            frets = values;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas outer) {
            float density = getResources().getDisplayMetrics().density;
            // With the canvas scaled by density, every coordinate below is in dp.
            outer.scale(density, density);
            Canvas canvas = outer;
            float w = getWidth() / density;
            float h = getHeight() / density;
            int strings = frets.length;
            float left = 12;
            float right = w - 10;
            float top = 20;
            float bottom = h - 4;
            float spacing = (bottom - top) / 5;
            // The shown range starts at the lowest fretted value, but if nothing goes above fret 5
            // it starts at 1; e.g. frets 3 to 7 start at 3 with a "3" label, and a chord with no
            // fretted strings starts at 1.
            int first = 99;
            int last = 0;
            for (int value : frets) if (value > 0) {
                first = Math.min(first, value);
                last = Math.max(last, value);
            }
            if (last <= 5) first = 1;
            int styledColor = ThemePalette.foreground(INK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(styledColor & 0x00FFFFFF | 0xCC000000);
            for (int row = 0; row <= 5; row++) {
                // The top line is drawn thick, as the nut, only when the diagram starts at fret 1.
                paint.setStrokeWidth(row == 0 && first == 1 ? 3 : 1);
                canvas.drawLine(left, top + row * spacing, right, top + row * spacing, paint);
            }
            paint.setStrokeWidth(1);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(10);
            for (int string = 0; string < strings; string++) {
                float x = left + string / (float) (strings - 1) * (right - left);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(styledColor & 0x00FFFFFF | 0xCC000000);
                canvas.drawLine(x, top, x, bottom, paint);
                // Open strings show a circle and muted strings a cross above the top line.
                if (frets[string] <= 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(styledColor);
                    canvas.drawText(frets[string] == 0 ? "○" : "×", x, top - 5.5f, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(styledColor);
            if (first > 1) {
                paint.setTextSize(9);
                canvas.drawText(String.valueOf(first), 5, top + spacing / 2 + 3, paint);
            }
            // The barre candidate is the lowest fretted value, and firstIndex and lastIndex bound
            // the strings pressed at that fret.
            int barre = 99;
            int firstIndex = -1;
            int lastIndex = -1;
            for (int value : frets) if (value > 0) barre = Math.min(barre, value);
            for (int string = 0; string < strings; string++) if (frets[string] == barre) {
                if (firstIndex < 0) firstIndex = string;
                lastIndex = string;
            }
            // A bar is drawn only across three or more strings with no open or muted string inside
            // the span; e.g. {-1,3,5,5,5,3} bars fret 3 from the second string to the sixth.
            boolean drawBarre = barre != 99 && lastIndex - firstIndex >= 2;
            for (int string = firstIndex; drawBarre && string <= lastIndex; string++) if (frets[string] < barre) drawBarre = false;
            if (drawBarre) {
                // The bar is centered in its fret space, (barre - first + 0.5) spaces below the
                // top line.
                float y = top + ((barre - first) + 0.5f) * spacing;
                canvas.drawRoundRect(left + firstIndex / (float) (strings - 1) * (right - left) - 5,
                        y - 5, left + lastIndex / (float) (strings - 1) * (right - left) + 5,
                        y + 5, 5, 5, paint);
            }
            for (int string = 0; string < strings; string++) {
                int value = frets[string];
                // Open and muted strings get no dot, and neither do strings the bar already
                // covers; each other dot is a 5 dp circle centered in its fret space.
                if (value <= 0 || drawBarre && string >= firstIndex && string <= lastIndex && value == barre) continue;
                canvas.drawCircle(left + string / (float) (strings - 1) * (right - left),
                        top + ((value - first) + 0.5f) * spacing, 5, paint);
            }
        }
    }
}
