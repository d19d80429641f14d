/*
 * Draws the tuner screen's widgets straight onto a Canvas and holds the colour and cents rules
 * they share. Readout turns noisy per-frame cents readings into a steady 10-cent value plus a raw
 * needle value. Card reuses Readout.quantize and STEP, so its check mark and signed step follow
 * the same rounding. Card keeps a time-ordered list of samples added through point() and redraws
 * every frame while listening or while its needle is still easing. Stage owns one pin view per
 * string, places them around the artwork and repaints strings from what refresh() last set.
 * Chromatic and Glyph are static drawings that only read the current theme.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Canvas-drawn views for the tuner screen: the chromatic dial, the instrument stage with its
 * tappable string pins, the small symbol glyphs and the cents card with its needle and trail.
 */
final class TunerViews {

    /**
     * Light-theme colours in 0xAARRGGBB form. INK and MUTED are the two that textColor swaps for
     * white in the dark palette; the rest pass through unchanged.
     */
    static final int INK = 0xFF1C1714, GREEN = 0xFF059E1F, MUTED = 0xFF615E5C;
    static final int OLIVE = 0xFFA6B82E, ORANGE = 0xFFFF7A14, BRONZE = 0xFFA85C1F;

    /**
     * Resolves a light-theme colour for the active theme. A custom style replaces every input with
     * its own text colour. Otherwise only INK and MUTED turn white in the dark palette, so GREEN
     * or ORANGE text keeps its hue on a dark ground.
     */
    static int textColor(int light) {
        if (StyleThemes.custom()) return ThemeStyleUi.text();
        return ThemePalette.dark() && (light == INK || light == MUTED)
                ? Color.WHITE : light;
    }

    /**
     * Keeps the RGB of textColor(light) and replaces its alpha byte. alpha should lie in 0–255,
     * because higher bits are shifted out of the int. For example, textAlpha(INK, 115) in the
     * light palette yields INK at alpha 115, which Card uses for stale readings.
     */
    static int textAlpha(int light, int alpha) {
        return (textColor(light) & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Background fill for translucent panels. It is the custom style's panel colour, a fixed
     * opaque grey in the dark palette, or otherwise the given light colour with its own alpha.
     */
    static int glass(int light) {
        if (StyleThemes.custom()) return ThemeStyleUi.panel();
        return ThemePalette.dark() ? 0xFF30343C : light;
    }

    /**
     * Readout's tuning, in cents and seconds. ENTRY is the in-tune half-width, and ENTRY +
     * HYSTERESIS = 6.5 cents is how far the raw value must stray from the shown step before it
     * changes. HOLD is how long a missing reading is tolerated, and MIN_INTERVAL is the shortest
     * gap between ordinary changes.
     */
    static final double ENTRY = 5.0, HYSTERESIS = 1.5, HOLD = 1.0, MIN_INTERVAL = 0.2;
    /**
     * Width of one displayed step in cents. Card also divides by it to show the signed step count.
     */
    static final double STEP = 10.0;

    /**
     * Bands by absolute offset, with inclusive edges: 5 or −5 is GREEN, 25.0 is OLIVE and 25.1 is
     * ORANGE. Flat and sharp readings of the same size get the same colour.
     */
    static int centsColor(double cents) {
        if (Math.abs(cents) <= 5) return GREEN;
        if (Math.abs(cents) <= 25) return OLIVE;
        return ORANGE;
    }

    /**
     * Steadies the cents readout against per-frame jitter.
     *
     * <p>The needle follows the raw value, while the number snaps to 10-cent steps. It only moves to
     * a new step when that step is the in-tune zone, or when the raw value lies more than
     * {@code ENTRY + HYSTERESIS} from the shown step and either {@code MIN_INTERVAL} has passed since
     * the last change or the jump is at least {@code STEP}. A reading that stays missing for longer
     * than {@code HOLD} (or a clock that runs backwards) clears the state.
     */
    static final class Readout {
        /**
         * cents is the shown, quantized value, and needle is the latest raw value. Both are null
         * after reset, meaning nothing has been read since.
         */
        Double cents, needle;
        /**
         * −2 is the value reset() leaves behind. update compares each call's target against the
         * stored one to detect a switch.
         */
        int target = -2;
        /**
         * True only while the last update carried a number. A missing reading clears it but keeps
         * cents and needle for up to HOLD seconds.
         */
        boolean fresh;
        /**
         * Timestamps in the same time base as update's t. Starting at negative infinity makes t −
         * lastFresh infinite, so a missing reading before any real one resets at once.
         */
        double lastFresh = Double.NEGATIVE_INFINITY, lastChange = Double.NEGATIVE_INFINITY;

        /**
         * Returns every field to its starting value. update calls it when readings have been
         * missing too long or when time went backwards.
         */
        void reset() {
            cents = null;
            needle = null;
            target = -2;
            fresh = false;
            lastChange = Double.NEGATIVE_INFINITY;
            lastFresh = Double.NEGATIVE_INFINITY;
        }

        /** Inside ±5 cents is 0 (in tune); beyond that snap to the nearest 10. */
        static double quantize(double cents) {
            // rint rounds halves to even, so 15 cents becomes 20, 25 also becomes 20 and 35
            // becomes 40. 5.1 becomes 10, because it is past ENTRY and rint(0.51) is 1.
            return Math.abs(cents) <= ENTRY ? 0 : Math.rint(cents / STEP) * STEP;
        }

        /**
         * Feeds one frame. raw may be null or NaN for no pitch, target identifies what is being
         * tuned, and t is a time in seconds that should not decrease.
         */
        void update(Double raw, int target, double t) {
            if (raw == null || raw.isNaN()) {
                fresh = false;
                // More than HOLD seconds since the last real reading, or a t earlier than it,
                // wipes the state. Otherwise the previous cents and needle stay on display.
                if (t - lastFresh > HOLD || t < lastFresh) reset();
                return;
            }
            if (target != this.target) cents = null;         // a new target invalidates the rounding memory
            this.target = target;
            // The needle always takes the raw value, even when the shown step is held back below.
            needle = raw;
            fresh = true;
            lastFresh = t;
            double snapped = quantize(raw);
            // First reading after a reset or a target change: its step is adopted at once, with no
            // hysteresis.
            if (cents == null) {
                cents = snapped;
                lastChange = t;
                return;
            }
            // Same step as shown, so nothing changes. lastChange is left alone, so the
            // MIN_INTERVAL clock keeps counting from the last real change.
            if (snapped == cents) return;
            // Entering the in-tune zone bypasses hysteresis, so a reading within ±5 shows 0 on the
            // frame it arrives.
            boolean entering = snapped == 0;
            // Worked cases with 20 shown: raw 14 snaps to 10 but is only 6 away, not past 6.5, so
            // 20 stays. Raw 13 is 7 away and switches once 0.2 s have passed since the last
            // change. Raw 31 is 11 away, at least STEP, and switches at once. The 1e-9 slack lets
            // a gap of exactly MIN_INTERVAL pass despite floating-point error.
            boolean canExit = Math.abs(raw - cents) > ENTRY + HYSTERESIS
                    && (t - lastChange >= MIN_INTERVAL - 1e-9 || Math.abs(raw - cents) >= STEP);
            if (entering || canExit) {
                cents = snapped;
                lastChange = t;
            }
        }
    }

    /** The cents ruler, the needle and the rolling note trail. */
    static final class Card extends View {

        /**
         * One Paint is reused for every shape. Each section sets the style, colour, typeface and
         * shader it needs, so a step that sets a shader or path effect must clear it afterwards.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float density;
        final ArrayList<double[]> history = new ArrayList<>();   // {time, cents, string} of the live session
        /**
         * The note "—" and stringNumber −1 mean nothing is detected. The note is drawn only when
         * active, and the string label only when stringNumber > 0.
         */
        String note = "—", status = "";
        int stringNumber = -1;
        /**
         * cents drives the check mark and the signed step, and needle is the marker's target.
         * shownNeedle is the marker's eased position; it starts at 0, so the first active frame
         * slides in from the centre.
         */
        double cents, needle, shownNeedle;
        /**
         * Wall-clock time of the last point(). onDraw adds the seconds elapsed since then to the
         * newest sample time, so the trail keeps scrolling between samples.
         */
        long updatedAt = System.currentTimeMillis();
        /**
         * stale dims the text and the marker, and accurate forces a green marker. listening keeps
         * the frame loop running while there is history.
         */
        boolean active, stale, accurate, listening;
        String hint;

        Card(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            // A soft shadow under the rounded card.
            setElevation(1 * density);
            // The outline gives the elevation shadow the card's 18 dp corners at half strength.
            // With clipping turned off below, it shapes only the shadow and does not clip the
            // drawing.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 18 * density);
                    outline.setAlpha(0.5f);
                }
            });
            setClipToOutline(false);
        }

        /**
         * Replaces the whole display state in one call and requests a redraw. The trail is
         * separate and changes only through point() and clear().
         */
        void state(String note, int stringNumber, double cents, double needle, boolean active,
                   boolean stale, boolean accurate, String status, boolean listening, String hint) {
            this.note = note;
            this.stringNumber = stringNumber;
            this.cents = cents;
            this.needle = needle;
            this.active = active;
            this.stale = stale;
            this.accurate = accurate;
            this.status = status;
            this.listening = listening;
            this.hint = hint;
            invalidate();
        }

        /**
         * Appends a trail sample, storing NaN for a missing reading so onDraw breaks the line
         * there. It then drops samples more than 4.5 s older than this one. Pruning only checks
         * the front, so it relies on times arriving in increasing order. onDraw shows at most 4 s,
         * leaving a small margin. point() itself does not invalidate.
         */
        void point(double time, Double cents, int string) {
            history.add(new double[]{time, cents == null ? Double.NaN : cents, string});
            updatedAt = System.currentTimeMillis();
            while (!history.isEmpty() && time - history.get(0)[0] > 4.5) history.remove(0);
        }

        /**
         * Empties the trail and keeps the display state set by state().
         */
        void clear() {
            history.clear();
            invalidate();
        }

        /**
         * Uses Readout's rounding, so any cents value within ±5 counts as in tune even if the
         * caller did not quantize it.
         */
        private boolean inTune() {
            return Readout.quantize(cents) == 0;
        }

        /** The signed offset in 10-cent steps; in tune shows a check mark instead. */
        private String units() {
            // Example: cents 23 quantizes to 20, which divided by STEP gives 2 and prints "+2".
            // Cents −38 gives "-4". Locale.ROOT keeps ASCII digits and signs whatever the device
            // language.
            return String.format(Locale.ROOT, "%+d", (int) Math.rint(Readout.quantize(cents) / STEP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Everything below is in dp: the canvas is scaled by density once, and w and h are
            // divided by it.
            canvas.scale(density, density);
            float w = getWidth() / density, h = getHeight() / density;

            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            // Card ground is a fixed dark grey in the dark palette, otherwise a translucent white
            // passed through ThemePalette.paint.
            paint.setColor(ThemePalette.dark() ? 0xFF23262C : ThemePalette.paint(0x9EFFFFFF));
            canvas.drawRoundRect(0, 0, w, h, 18, 18, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(0xCCFFFFFF);                      // a light hairline around the card
            // Inset by half the 1 dp stroke so the hairline sits fully inside the view bounds.
            canvas.drawRoundRect(0.5f, 0.5f, w - 0.5f, h - 0.5f, 18, 18, paint);
            paint.setStyle(Paint.Style.FILL);

            // 14 dp margin on each side. inner is the usable width every row is laid out in.
            float pad = 14, inner = w - 2 * pad;
            // Stale readings draw text at alpha 115 of 255. The marker further down uses its own
            // 128.
            int alpha = stale ? 115 : 255;

            /* Note name. */
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(StyleThemes.custom() ? StyleThemes.font(getContext())
                    : Typeface.create("serif", Typeface.BOLD));
            paint.setTextSize(43);
            paint.setColor(textAlpha(INK, alpha));
            // The note name is replaced by a dash unless active. Its measured width places the
            // string label 12 dp after it on the same baseline.
            String shown = active ? note : "—";
            canvas.drawText(shown, pad, 53, paint);
            float noteWidth = paint.measureText(shown);
            if (stringNumber > 0 && active) {
                paint.setTypeface(StyleThemes.custom() ? StyleThemes.font(getContext())
                        : Typeface.create("sans-serif-medium", Typeface.NORMAL));
                paint.setTextSize(17);
                paint.setColor(textAlpha(MUTED, alpha));
                // The pattern returned by L10n.t has its "{0}" turned into %d, so the string
                // number is formatted in and the rest of the pattern is kept.
                canvas.drawText(String.format(L10n.t("{0} 弦").replace("{0}", "%d"), stringNumber),
                        pad + noteWidth + 12, 53, paint);
            }
            if (active) {
                // In tune: a green disc of radius 11 at the right edge with a white check stroked
                // over it. Its alpha follows stale, like the text.
                if (inTune()) {
                    paint.setColor(Color.argb(alpha, 0x05, 0x9E, 0x1F));
                    canvas.drawCircle(pad + inner - 11, 41, 11, paint);
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2.2f);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    canvas.drawLine(pad + inner - 16, 41, pad + inner - 12, 45, paint);
                    canvas.drawLine(pad + inner - 12, 45, pad + inner - 5.5f, 36.5f, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    // Out of tune: the signed step count, right-aligned to the inner edge in
                    // orange. Alignment is set back to LEFT afterwards for later text.
                    paint.setTypeface(StyleThemes.custom() ? StyleThemes.font(getContext())
                            : Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    paint.setTextSize(22);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    paint.setColor(Color.argb(alpha, 0xFF, 0x7A, 0x14));
                    canvas.drawText(units(), pad + inner, 52, paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                }
            }

            /* The ruler: step labels and the tick strip. */
            paint.setTypeface(StyleThemes.custom() ? StyleThemes.font(getContext())
                    : Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setTextSize(12);
            paint.setColor(textColor(MUTED));
            paint.setTextAlign(Paint.Align.CENTER);
            // Labels are spaced at fifths of the inner width, not by the tick formula below. Only
            // the 0 label lines up with the centre tick at every width.
            int[] labels = {-4, -2, 0, 2, 4};
            for (int i = 0; i < labels.length; i++) {
                canvas.drawText((labels[i] > 0 ? "+" : "") + labels[i],
                        pad + (i + 0.5f) * inner / 5, 83, paint);
            }
            // The strip runs from 89 dp down to 12 dp above the bottom and is inset 22 dp on each
            // side. Cents from −50 to +50 map linearly across stripWidth. The clip spans the full
            // inner width, so it also covers those insets.
            float stripTop = 89, stripHeight = h - 12 - stripTop, stripWidth = inner - 44;
            canvas.save();
            canvas.clipRect(pad, stripTop, pad + inner, h - 12);
            // centre is where 0 cents lands: pad + 22 + half the strip, which equals pad + inner /
            // 2.
            float centre = pad + 22 + stripWidth * 0.5f;
            // A soft green band that fades out at ±5% of the strip width. At 100 cents per strip
            // this covers ±5 cents, the in-tune zone.
            paint.setShader(new LinearGradient(centre - stripWidth * 0.05f, 0, centre + stripWidth * 0.05f, 0,
                    new int[]{0x00059E1F, 0x21059E1F, 0x00059E1F}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(centre - stripWidth * 0.05f, stripTop, centre + stripWidth * 0.05f, h - 12, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            // Ticks every 10 cents. c = −50 lands at pad + 22 and c = 50 at pad + 22 + stripWidth.
            // Only 0 gets a solid green line; the rest are faint dashes.
            for (int c = -50; c <= 50; c += 10) {
                float x = pad + 22 + (c + 50) / 100f * stripWidth;
                if (c == 0) {
                    paint.setPathEffect(null);
                    paint.setStrokeWidth(1.3f);
                    paint.setColor(0xBF059E1F);
                } else {
                    paint.setPathEffect(new DashPathEffect(new float[]{3, 3}, 0));
                    paint.setStrokeWidth(0.7f);
                    paint.setColor(0x2E808080);
                }
                canvas.drawLine(x, stripTop, x, stripTop + stripHeight, paint);
            }
            // Clears the dash effect; otherwise every later stroke on the shared paint would be
            // dashed.
            paint.setPathEffect(null);

            /* Trail: older notes fade towards the bottom. */
            double now = history.isEmpty() ? 0 : history.get(history.size() - 1)[0]
                    + (listening ? Math.max(0, (System.currentTimeMillis() - updatedAt) / 1000.0) : 0);
            // now, computed just above, is the newest sample's time plus the real seconds since
            // the last point() while listening, so ages grow smoothly between samples. With no
            // history it is 0 and the loop draws nothing. The previous* variables remember the
            // last drawn dot for joining.
            boolean drawPreviousPoint = false;
            int previousStringIndex = -9;
            float previousX = 0f;
            float previousY = 0f;
            // Samples run oldest to newest, so each line goes from the older dot to the newer one.
            for (double[] sample : history) {
                double age = now - sample[0];
                // Samples from the future, or older than 4 s, are skipped and also break the
                // connecting line.
                if (age < 0 || age > 4) {
                    drawPreviousPoint = false;
                    continue;
                }
                // A missing reading, or one off the ±50 scale, is skipped too, leaving a gap
                // instead of bridging it.
                if (Double.isNaN(sample[1]) || Math.abs(sample[1]) > 50) {
                    drawPreviousPoint = false;
                    continue;
                }
                // Age 0 sits at the top of the strip and 4 s at the bottom. Worked example: age 2
                // s lands halfway down with scale 0.5. That gives a dot radius of 4.1 dp and an
                // alpha of (0.45 + 0.275) × 255, truncated to 184.
                float x = pad + 22 + ((float) Math.max(-50, Math.min(50, sample[1])) + 50) / 100f * stripWidth;
                float y = stripTop + (float) (stripHeight * (age / 4.0));
                double scale = 1 - Math.min(1.0, age / 4.0);
                int colour = centsColor(sample[1]);
                // The string value stored by point(). Lines join only consecutive drawn dots on
                // the same string, so switching strings starts a new segment.
                int stringIndex = (int) sample[2];
                if (drawPreviousPoint && previousStringIndex == stringIndex) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2f);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    // Lines are fainter than dots: their alpha runs from 0.25 to 0.8 of full,
                    // while dots run from 0.45 to 1.0.
                    paint.setColor(Color.argb((int) ((0.25 + scale * 0.55) * 255), Color.red(colour),
                            Color.green(colour), Color.blue(colour)));
                    canvas.drawLine(previousX, previousY, x, y, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb((int) ((0.45 + scale * 0.55) * 255), Color.red(colour),
                        Color.green(colour), Color.blue(colour)));
                canvas.drawCircle(x, y, (float) (3.2 + scale * 1.8), paint);
                drawPreviousPoint = true;
                previousStringIndex = stringIndex;
                previousX = x;
                previousY = y;
            }
            paint.setStyle(Paint.Style.FILL);

            /* The needle — easing towards the latest reading. */
            if (active) {
                // Moves a quarter of the remaining distance each frame; from 0 towards 20 that is
                // 5, 8.75, 11.56 and so on. It snaps once within 0.05 cents so the easing ends
                // instead of creeping forever.
                shownNeedle += (needle - shownNeedle) * 0.25;
                if (Math.abs(needle - shownNeedle) < 0.05) shownNeedle = needle;
                // The eased value is clamped to ±50 so the marker stays on the strip. The colour
                // below uses the unclamped target.
                float x = pad + 22 + ((float) Math.max(-50, Math.min(50, shownNeedle)) + 50) / 100f * stripWidth;
                float y = stripTop + stripHeight * 0.82f;

                // accurate overrides the band colour with green. Otherwise the colour follows the
                // target needle, not the eased position.
                int colour = accurate ? GREEN : centsColor(needle);
                int a = stale ? 128 : 255;
                // Layers: a soft dark shadow 2 dp lower, the coloured disc, a white ring and a
                // faint dark outer ring. All use the stale-dependent alpha except the shadow.
                paint.setColor(Color.argb(60, 0, 0, 0));
                canvas.drawCircle(x, y + 2, 20, paint);
                paint.setColor(Color.argb(a, Color.red(colour), Color.green(colour), Color.blue(colour)));
                canvas.drawCircle(x, y, 18, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f);
                paint.setColor(Color.argb(a, 0xFF, 0xFF, 0xFF));
                canvas.drawCircle(x, y, 16.5f, paint);
                paint.setStrokeWidth(1f);
                paint.setColor(Color.argb((int) (a * 0.35), 0x1C, 0x17, 0x14));
                canvas.drawCircle(x, y, 20.5f, paint);

                paint.setStrokeWidth(2.6f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(Color.argb(a, 0xFF, 0xFF, 0xFF));
                // A check mark when the quantized cents are 0; otherwise an arrow pointing towards
                // the centre.
                if (inTune()) {
                    canvas.drawLine(x - 6, y, x - 1.5f, y + 4.5f, paint);
                    canvas.drawLine(x - 1.5f, y + 4.5f, x + 6.5f, y - 5, paint);
                } else {
                    // side is 1 when flat, so the arrowhead sits at x + 6 and points right towards
                    // 0. When sharp, or when needle is exactly 0, side is −1 and the arrow points
                    // left.
                    float side = needle < 0 ? 1 : -1;
                    canvas.drawLine(x - side * 6, y, x + side * 6, y, paint);
                    canvas.drawLine(x + side * 6, y, x + side * 1.5f, y - 4.5f, paint);
                    canvas.drawLine(x + side * 6, y, x + side * 1.5f, y + 4.5f, paint);
                }
                paint.setStyle(Paint.Style.FILL);
            }
            // Undoes the strip clip set before the ticks, so later drawing on the canvas is not
            // clipped.
            canvas.restore();
            // Requests frames while listening with a trail, so it keeps scrolling, or while the
            // marker has more than 0.05 cents left to ease. Otherwise drawing stops until state()
            // or clear() invalidates.
            if (listening && !history.isEmpty()) postInvalidateOnAnimation();
            else if (active && Math.abs(needle - shownNeedle) > 0.05) postInvalidateOnAnimation();
        }
    }

    /**
     * The instrument stage: the instrument artwork (or a plain frame in a custom style) with one
     * tappable pin per string on either side. The selected and the vibrating strings are drawn over
     * the artwork; the vibrating one ripples.
     */
    static final class Stage extends FrameLayout {

        /**
         * Callback for a pin tap; it receives the pin's index into notes and midis.
         */
        interface Pick {
            void pick(int index);
        }

        /* Pin size in dp. */
        private static final float PIN_W = 67, PIN_H = 53;

        /**
         * kind selects the artwork name, the ANCHORS set, the art width and the rule height. Only
         * 0, 1 and 2 have entries; any other value throws when the constructor looks up the
         * artwork name.
         */
        final int kind;
        /**
         * notes and midis are parallel per-string arrays. Index i is the pin with tag i, labelled
         * as string notes.length − i, so index 0 carries the highest string number.
         */
        final String[] notes;
        final int[] midis;
        /**
         * Colour of the selected string's line over the artwork.
         */
        final int tint;
        /**
         * Picks the smaller art width for each kind.
         */
        final boolean compact;
        final Bitmap art;
        /**
         * Bitmap filtering smooths the artwork when it is scaled into its rectangle.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float density;
        /**
         * Pins in index order: buttons.get(i) always belongs to notes[i] and midis[i].
         */
        final ArrayList<TextView> buttons = new ArrayList<>();
        /**
         * −1 means no string is selected or vibrating.
         */
        int selected = -1, vibrating = -1;

        /** Per instrument and string, as fractions of the artwork: the start {x, y}, the x where the
         *  string meets the rule line, and the x at the bottom edge. */
        static final float[][][] ANCHORS = {
                {
                        {0.366f, 0.460f, 0.383f, 0.380f},
                        {0.370f, 0.320f, 0.424f, 0.423f},
                        {0.370f, 0.180f, 0.465f, 0.466f},
                        {0.624f, 0.180f, 0.527f, 0.527f},
                        {0.626f, 0.320f, 0.570f, 0.574f},
                        {0.628f, 0.460f, 0.610f, 0.617f}
                },
                { { 0.386f, 0.450f, 0.391f, 0.376f }, { 0.427f, 0.250f, 0.466f, 0.460f },
                        { 0.602f, 0.270f, 0.550f, 0.551f }, { 0.639f, 0.480f, 0.617f, 0.623f } },
                { { 0.384f, 0.370f, 0.398f, 0.389f }, { 0.383f, 0.190f, 0.455f, 0.454f },
                        { 0.614f, 0.190f, 0.541f, 0.537f }, { 0.615f, 0.370f, 0.597f, 0.602f } }
        };

        /**
         * Builds one pin per note, each reporting its own index through pick. It then runs refresh
         * with nothing selected or tuned, so every pin starts with a glass style and a label.
         */
        Stage(Context context, int kind, String[] notes, int[] midis, int tint, boolean compact, Pick pick) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            this.kind = kind;
            this.notes = notes;
            this.midis = midis;
            this.tint = tint;
            this.compact = compact;
            // An out-of-range kind fails at this array index.
            String name = new String[]{"TunerGuitar", "TunerBass", "TunerUkulele"}[kind];
            art = IosArtwork.load(context, name);
            // FrameLayout skips onDraw by default. This turns it back on so the artwork and
            // strings are painted beneath the pins.
            setWillNotDraw(false);
            setClipChildren(true);
            for (int i = 0; i < notes.length; i++) {
                TextView pin = new TextView(context);
                pin.setGravity(android.view.Gravity.CENTER);
                pin.setTag(i);
                pin.setClickable(true);
                pin.setFocusable(true);
                final int index = i;
                // Each listener captures its own copy of the index, since the loop variable is not
                // effectively final.
                pin.setOnClickListener(view -> pick.pick(index));
                // Accessibility label from a pattern with {0} for the string number (notes.length
                // − i) and {1} for the note name.
                pin.setContentDescription(L10n.t("第 {0} 弦，{1}").replace("{0}", String.valueOf(notes.length - i)).replace("{1}", notes[i]));
                pin.setElevation(2 * density);
                buttons.add(pin);
                // Pins get a fixed 67 × 53 dp size. Their position comes only from place() in
                // onLayout.
                addView(pin, new LayoutParams((int) (PIN_W * density), (int) (PIN_H * density)));
            }
            refresh(-1, -1, new HashSet<>(), false);
        }

        /**
         * Restyles every pin from scratch. tuned holds midi numbers, so two strings sharing a midi
         * turn green together. inTune chooses green over orange for the selected pin. Precedence is
         * tuned, then selected, then glass.
         */
        void refresh(int selected, int vibrating, Set<Integer> tuned, boolean inTune) {
            this.selected = selected;
            this.vibrating = vibrating;
            for (int i = 0; i < buttons.size(); i++) {
                TextView pin = buttons.get(i);
                boolean isSelected = i == selected;
                boolean done = tuned.contains(midis[i]);
                /* Tuned strings are green; the selected one is green or orange; the rest are glass. */
                int fill = done ? GREEN : isSelected ? (inTune ? GREEN : ORANGE) : glass(0xB8FFFFFF);
                // White text on the coloured grounds, and the theme text colour on glass.
                int label = done || isSelected ? Color.WHITE : textColor(INK);
                // A new rounded background each time, with 15 dp corners. Its stroke is at least 1
                // px: 1.5 dp when selected, 1 dp otherwise.
                GradientDrawable ground = new GradientDrawable();
                ground.setCornerRadius(15 * density);
                ground.setColor(fill);
                ground.setStroke((int) Math.max(1, (isSelected ? 1.5f : 1f) * density),
                        isSelected ? (inTune ? GREEN : ORANGE) : 0xE6FFFFFF);
                pin.setBackground(ground);
                // Two lines, the note name and the string-number label, separated by a newline.
                SpannableStringBuilder text = new SpannableStringBuilder(notes[i] + "\n"
                        + L10n.t("{0} 弦").replace("{0}", String.valueOf(notes.length - i)));
                // noteEnd is the index of the newline. The note spans cover [0, noteEnd), and the
                // label span starts one past it.
                int noteEnd = notes[i].length();
                // Sizes are converted from sp to pixels, because AbsoluteSizeSpan built with only
                // a size takes pixels.
                int noteSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                        getResources().getDisplayMetrics()));
                int labelSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                        getResources().getDisplayMetrics()));
                text.setSpan(new AbsoluteSizeSpan(noteSize), 0, noteEnd, 0);
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, noteEnd, 0);
                text.setSpan(new AbsoluteSizeSpan(labelSize), noteEnd + 1, text.length(), 0);
                pin.setText(text);
                pin.setTextColor(label);
                pin.setIncludeFontPadding(false);
                pin.setLineSpacing(0, 0.95f);
                pin.setSelected(isSelected);
            }
            invalidate();
            // A vibrating string needs continuous frames; onDraw keeps requesting them while
            // vibrating ≥ 0.
            if (vibrating >= 0) postInvalidateOnAnimation();
        }

        /**
         * Art width in dp per kind, smaller when compact. onLayout and onDraw both cap the art
         * height at 1.5 times this.
         */
        float artWidth() {
            if (kind == 0) return compact ? 264 : 282;
            return kind == 1 ? (compact ? 228 : 244) : (compact ? 246 : 262);
        }

        /**
         * Pins per side, rounded up: 6 or 5 strings give 3 rows. An empty note list still gives 1.
         */
        int rows() {
            return Math.max(1, (notes.length + 1) / 2);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Pins sit 43 dp in from each side, evenly spaced down the art height in rows + 1
            // gaps.
            float width = (right - left) / density, height = (bottom - top) / density;
            /* The artwork is at most 1.5 times its width tall and sits at the bottom of the stage. */
            float artHeight = Math.min(height, artWidth() * 1.5f);
            // The art is bottom-aligned, so drawTop is the free space above it, or 0 when the
            // stage is shorter than the art cap.
            float drawTop = Math.max(0, height - artHeight);
            float factor = artHeight / (rows() + 1);
            // Lower indices go on the left, from the middle upwards, and higher ones on the right,
            // downwards. With 6 strings left1 is 3: row 0 holds 2 and 3, row 1 holds 1 and 4, row
            // 2 holds 0 and 5. With 5 strings, row 2 has no left pin because leftIndex is −1.
            int left1 = notes.length / 2;
            for (int k = 0; k < rows(); k++) {
                float y = drawTop + (k + 1) * factor;
                int leftIndex = left1 - 1 - k, rightIndex = left1 + k;
                if (leftIndex >= 0 && leftIndex < notes.length) place(buttons.get(leftIndex), 43, y);
                if (rightIndex < notes.length) place(buttons.get(rightIndex), width - 43, y);
            }
        }

        /**
         * Centres a pin of the fixed dp size on (x, y), given in dp, converting to pixels for
         * layout.
         */
        void place(View view, float x, float y) {
            int w = (int) (PIN_W * density), h = (int) (PIN_H * density);
            int cx = (int) (x * density - w / 2f), cy = (int) (y * density - h / 2f);
            view.layout(cx, cy, cx + w, cy + h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The same art rectangle as onLayout: height capped at 1.5 × artWidth(), width derived
            // back from it to keep a 2 : 3 ratio. It is centred horizontally and rests on the
            // bottom.
            float width = getWidth() / density, height = getHeight() / density;
            float artHeight = Math.min(height, artWidth() * 1.5f), artWidth = artHeight / 1.5f;
            float artTop = Math.max(0, height - artHeight);
            canvas.save();
            canvas.scale(density, density);
            RectF dest = new RectF((width - artWidth) / 2f, artTop, (width + artWidth) / 2f, artTop + artHeight);
            // Opaque black at full alpha, so the bitmap is drawn with no alpha left over on the
            // shared paint.
            paint.setColor(0xFF000000);
            paint.setAlpha(0xFF);
            // Custom style: a panel-coloured frame with one evenly spaced vertical line per string
            // instead of the bitmap; six strings put lines at sevenths of the width.
            if (StyleThemes.custom()) {
                paint.setColor(ThemeStyleUi.panel());
                canvas.drawRect(dest, paint);
                paint.setColor(ThemeStyleUi.secondary());
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f);
                canvas.drawRect(dest, paint);
                for (int index = 0; index < ANCHORS[kind].length; index++) {
                    float x = dest.left + dest.width() * (index + 1f) / (ANCHORS[kind].length + 1);
                    canvas.drawLine(x, dest.top, x, dest.bottom, paint);
                }
                paint.setStyle(Paint.Style.FILL);
            } else {
                canvas.drawBitmap(art, null, dest, paint);
            }

            // Each drawn string is a straight segment from its start point to the rule line, then
            // 60 steps down to the art's bottom edge. Strings beyond the kind's ANCHORS rows are
            // never drawn.
            float[][] anchors = ANCHORS[kind];
            /* Height of the rule line as a fraction of the artwork; only the vibrating string ripples. */
            float rule = kind == 2 ? 0.590f : (kind == 1 ? 0.650f : 0.620f);
            // Only the selected and the vibrating string are drawn.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < anchors.length; i++) {
                if (i != selected && i != vibrating) continue;
                float[] anchor = anchors[i];
                Path path = new Path();
                path.moveTo(dest.left + anchor[0] * dest.width(), dest.top + anchor[1] * dest.height());
                path.lineTo(dest.left + anchor[2] * dest.width(), dest.top + rule * dest.height());
                // Phase advances 32 radians per second of wall-clock time, so each frame shifts
                // the ripple.
                double phase = System.currentTimeMillis() / 1000.0 * 32;
                for (int step = 1; step <= 60; step++) {
                    float t = step / 60f;
                    float x = anchor[2] + (anchor[3] - anchor[2]) * t;
                    float y = rule + (1 - rule) * t;
                    float x2 = 0f;
                    if (i == vibrating) {
                        // sin(tπ) is 0 at both ends of the lower segment. The ripple therefore
                        // peaks mid-way with up to 3 dp of sideways swing, and stays pinned at the
                        // rule line and at the bottom edge.
                        x2 = (float) (Math.sin(t * Math.PI) * Math.sin(t * 12 + phase) * 3);
                    }
                    path.lineTo(dest.left + x * dest.width() + x2, dest.top + y * dest.height());
                }
                // The selected string is thicker and drawn in tint. A vibrating but unselected one
                // is thinner and translucent white.
                paint.setStrokeWidth(i == selected ? 2.5f : 1.5f);
                paint.setColor(i == selected ? tint : 0xD9FFFFFF);
                canvas.drawPath(path, paint);
            }
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            // Keeps animating while a string vibrates. A refresh with vibrating −1 lets the loop
            // stop.
            if (vibrating >= 0) postInvalidateOnAnimation();
        }
    }

    /**
     * The chromatic tuning chart: twelve semitone names around a dial with a small waveform in the
     * middle, the mode title and a line of usage below.
     */
    static final class Chromatic extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float density;

        Chromatic(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            // Excluded from accessibility, so the painted text is not exposed as content.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.scale(density, density);
            float width = getWidth() / density, height = getHeight() / density;
            float centre = width / 2f;

            /* Centre the dial and the two text lines vertically when there is room to spare. */
            float reserve = 208 + 16 + 24 + 20 + 20;
            // reserve is the block height in dp: a 208 dp dial plus spacing and the two text
            // lines. With a 400 dp view, gap is 56 and the dial centre sits at 160. When the view
            // is shorter than reserve, the dial hugs the top.
            float gap = Math.max(0, (height - reserve) / 2f);
            float dial = gap + 104;                              // the wheel's centre
            /* A disc with a radial fill towards the rim. */
            paint.setStyle(Paint.Style.FILL);
            // The gradient's 135 dp radius reaches past the 104 dp disc, so the rim shows a colour
            // part-way between the two stops rather than the outer one.
            paint.setShader(new RadialGradient(centre, dial, 135, new int[]{
                    glass(0xFFFFFFFF), ThemePalette.dark() ? 0xFF23262C : 0xFFEBDEC7},
                    new float[]{0.14814815f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(centre, dial, 104, paint);
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(0x4DA85C1F);
            canvas.drawCircle(centre, dial, 96, paint);          // outer ring
            paint.setColor(0x26A85C1F);
            // Inner ring at 61 dp, fainter than the outer ring at 96. The note names at radius 82
            // sit between them.
            canvas.drawCircle(centre, dial, 61, paint);

            /* Twelve chromatic names clockwise from 12 o'clock. */
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(ThemePalette.dark() ? Color.WHITE : BRONZE);
            paint.setTypeface(StyleThemes.custom() ? StyleThemes.font(getContext())
                    : Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextSize(16);
            String[] slots = {"C", "C♯", "D", "E♭", "E", "F", "F♯", "G", "A♭", "A", "B♭", "B"};
            for (int i = 0; i < 12; i++) {
                // i = 0 gives −π/2, the top, and each step adds 30°. So i = 3 (E♭) sits at 3
                // o'clock and i = 9 (A) at 9 o'clock. The +6 lowers the baseline so the letters
                // sit near the point rather than above it.
                double angle = Math.PI * i / 6 - Math.PI / 2;
                canvas.drawText(slots[i], centre + (float) Math.cos(angle) * 82,
                        dial + (float) Math.sin(angle) * 82 + 6, paint);
            }

            /* A small five-bar waveform above the caption. */
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float[] heights = {10, 24, 36, 18, 28};
            for (int i = 0; i < 5; i++) {
                // Five bars 9 dp apart, from centre − 18 to centre + 18, each centred 8 dp above
                // the dial centre with half its listed height each way.
                float bar = heights[i] / 2f, bx = centre - 18 + i * 9, by = dial - 8;
                canvas.drawLine(bx, by - bar, bx, by + bar, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(10);
            // Wide letter spacing for the caption only. It is reset to 0 so the title and usage
            // line are not spread out.
            paint.setLetterSpacing(0.3f);
            canvas.drawText("12 TONES", centre, dial + 32, paint);
            paint.setLetterSpacing(0f);

            paint.setColor(textColor(INK));
            paint.setTextSize(20);
            paint.setTypeface(StyleThemes.custom() ? StyleThemes.font(getContext())
                    : Typeface.create("sans-serif", Typeface.BOLD));
            // 104 to the disc's bottom edge, then 36 dp down to the title baseline. The usage line
            // is 22 dp lower.
            float score = dial + 104 + 16 + 20;                 // title baseline below the dial
            canvas.drawText(L10n.t("十二平均律调音"), centre, score, paint);
            paint.setColor(textColor(MUTED));
            paint.setTextSize(15);
            paint.setTypeface(StyleThemes.custom() ? StyleThemes.font(getContext())
                    : Typeface.create("sans-serif", Typeface.NORMAL));
            canvas.drawText(L10n.t("适用于人声与其他乐器"), centre, score + 22, paint);
        }
    }

    /** Small line symbols, picked by name and drawn in a 24-unit box. */
    static final class Glyph extends View {

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Selects the symbol in onDraw; an unknown name draws nothing.
         */
        final String name;
        /**
         * A light-theme colour passed through textColor at draw time, so the glyph follows the
         * theme on its next redraw.
         */
        final int color;

        Glyph(Context context, String name, int color) {
            super(context);
            this.name = name;
            this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Worked example: a 48 × 36 px view gives size 1.5 and a 36 px square box, translated
            // 6 px right to centre it.
            float size = Math.min(getWidth(), getHeight()) / 24f;   // the symbols are drawn in a 24-unit box
            canvas.translate((getWidth() - 24 * size) / 2f, (getHeight() - 24 * size) / 2f);
            canvas.scale(size, size);
            paint.setColor(textColor(color));
            // Every draw starts as a 1.9-unit round stroke. Cases that fill switch style part-way,
            // and this reset keeps that from leaking into the next frame.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.9f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            switch (name) {
                case "music.note" -> {
                    /* A note: stem with a flag and a filled head. */
                    canvas.drawLine(14, 4, 14, 17, paint);
                    // Stem and flag are stroked; the style then flips to fill for the head.
                    canvas.drawLine(14, 4, 19, 6, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawOval(7, 15, 14, 20, paint);
                }
                case "recordDot" -> {
                    // A ring, then a filled centre dot.
                    canvas.drawCircle(12, 12, 9.5f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(12, 12, 4.5f, paint);
                }
                case "xmark" -> {
                    canvas.drawLine(6, 6, 18, 18, paint);
                    canvas.drawLine(18, 6, 6, 18, paint);
                }
                case "check" -> {
                    canvas.drawLine(4, 12.5f, 9.5f, 18, paint);
                    canvas.drawLine(9.5f, 18, 20, 6, paint);
                }
                case "note" -> {
                    /* A solid quaver with a curved flag. */
                    paint.setStyle(Paint.Style.FILL);
                    // Head, a 1.7-unit stem rectangle and a closed flag shape, all filled.
                    canvas.drawOval(4, 15, 11, 21, paint);
                    canvas.drawRect(9.3f, 3, 11, 18, paint);
                    Path flag = new Path();
                    flag.moveTo(10.5f, 3);
                    flag.cubicTo(13, 5, 18, 6, 18, 11);
                    flag.cubicTo(16.5f, 8.5f, 13.5f, 8.5f, 10.5f, 8);
                    flag.close();
                    canvas.drawPath(flag, paint);
                }
                case "listBullet" -> {
                    canvas.drawLine(8, 6, 21, 6, paint);
                    canvas.drawLine(8, 12, 21, 12, paint);
                    canvas.drawLine(8, 18, 21, 18, paint);
                    paint.setStyle(Paint.Style.FILL);
                    // Bullet dots are filled after the three stroked lines.
                    canvas.drawCircle(3.6f, 6, 1.3f, paint);
                    canvas.drawCircle(3.6f, 12, 1.3f, paint);
                    canvas.drawCircle(3.6f, 18, 1.3f, paint);
                }
                case "play" -> {
                    paint.setStyle(Paint.Style.FILL);
                    Path triangle = new Path();
                    triangle.moveTo(7, 4);
                    // A filled triangle pointing right.
                    triangle.lineTo(20, 12);
                    triangle.lineTo(7, 20);
                    triangle.close();
                    canvas.drawPath(triangle, paint);
                }
                case "stop" -> {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(6, 6, 18, 18, 2, 2, paint);
                }
                case "minus" -> canvas.drawLine(5, 12, 19, 12, paint);
                case "plus" -> {
                    canvas.drawLine(5, 12, 19, 12, paint);
                    canvas.drawLine(12, 5, 12, 19, paint);
                }
                case "arrow.down" -> {
                    // A shaft plus two strokes meeting at the tip (12, 21).
                    canvas.drawLine(12, 3, 12, 21, paint);
                    canvas.drawLine(5, 14, 12, 21, paint);
                    canvas.drawLine(12, 21, 19, 14, paint);
                }
                case "ear" -> {
                    /* Outer and inner curve of an ear, with the lobe. */
                    canvas.drawArc(5, 3, 19, 17, 200, 250, false, paint);
                    // Arcs start at 200°, measured clockwise from 3 o'clock as Canvas does. The
                    // inner arc sweeps 30° less than the outer.
                    canvas.drawArc(9, 7, 15, 13, 200, 220, false, paint);
                    canvas.drawLine(12, 17, 11, 21, paint);
                    canvas.drawLine(11, 21, 8.5f, 22, paint);
                }
                case "violin" -> {
                    /* Violin body, neck and pegs, with a bow across it. */
                    Path body = new Path();
                    body.moveTo(9, 20);
                    body.cubicTo(6, 18, 7, 14, 9.5f, 13);
                    body.cubicTo(7.5f, 10, 9, 7, 12, 8);
                    body.cubicTo(15, 7, 16.5f, 10, 14.5f, 13);
                    body.cubicTo(17, 14, 18, 18, 15, 20);
                    body.cubicTo(13.5f, 22, 10.5f, 22, 9, 20);
                    canvas.drawPath(body, paint);
                    // A neck up from the body top, a peg bar across it, and a diagonal bow line.
                    canvas.drawLine(12, 8, 12, 1, paint);
                    canvas.drawLine(9.5f, 3, 14.5f, 3, paint);
                    canvas.drawLine(7, 4, 17, 18, paint);
                }
                case "ukulele" -> {
                    /* A small ukulele tilted 32°: body, sound hole, neck and head. */
                    canvas.save();
                    // Rotation about the box centre. save/restore keeps it from affecting anything
                    // drawn later on this canvas.
                    canvas.rotate(32, 12, 12);
                    Path body = new Path();
                    body.moveTo(9, 17);
                    body.cubicTo(6.4f, 16.0f, 6.5f, 12.4f, 9.2f, 11.5f);
                    body.cubicTo(8.5f, 9.2f, 10.0f, 7.8f, 12, 8.5f);
                    body.cubicTo(14.0f, 7.8f, 15.5f, 9.2f, 14.8f, 11.5f);
                    body.cubicTo(17.5f, 12.4f, 17.6f, 16, 15, 17);
                    body.cubicTo(13.5f, 19, 10.5f, 19, 9, 17);
                    canvas.drawPath(body, paint);
                    canvas.drawCircle(12, 13, 1.4f, paint);
                    canvas.drawLine(12, 8.3f, 12, 1.5f, paint);
                    canvas.drawRoundRect(10.6f, -0.5f, 13.4f, 1.7f, 0.7f, 0.7f, paint);
                    canvas.restore();
                }
                case "bass" -> {
                    /* A bass tilted 33°: body, neck and head. */
                    canvas.save();
                    // Neck and head extend above y = 0 before rotating; the 33° turn swings them
                    // towards the top-right of the box.
                    canvas.rotate(33, 12, 12);
                    Path body = new Path();
                    body.moveTo(8.5f, 18);
                    body.cubicTo(5.5f, 16, 6.0f, 12, 9.4f, 11);
                    body.cubicTo(8.2f, 8.5f, 10.0f, 6.7f, 12.3f, 7.8f);
                    body.cubicTo(15.4f, 8.5f, 17.0f, 12.5f, 15.2f, 16);
                    body.cubicTo(13.8f, 19, 10.5f, 20, 8.5f, 18);
                    canvas.drawPath(body, paint);
                    canvas.drawLine(12.3f, 7.8f, 12.3f, -2, paint);
                    canvas.drawRoundRect(10.6f, -4, 14.0f, -1.7f, 0.7f, 0.7f, paint);
                    canvas.restore();
                }
                case "guitar", "guitars" -> {
                    /* "guitars": three upright instrument outlines side by side; "guitar": a body
                       tilted 34° with sound hole, neck and head. */
                    if ("guitars".equals(name)) {
                        // Three outlines from left to right: a triangle-bottomed one with a hole,
                        // a curved body with a fret line, and a rounded-rectangle body with a hole
                        // and a head.
                        Path acoustic = new Path();
                        acoustic.moveTo(4.5f, 4);
                        acoustic.lineTo(4.5f, 14);
                        acoustic.lineTo(1.4f, 22);
                        acoustic.lineTo(8.2f, 22);
                        acoustic.lineTo(4.5f, 14);
                        canvas.drawPath(acoustic, paint);
                        canvas.drawCircle(4.5f, 18.5f, 1.2f, paint);
                        Path body = new Path();
                        body.moveTo(12, 4);
                        body.lineTo(12, 12);
                        body.cubicTo(8.8f, 13, 9.3f, 16, 10.7f, 17);
                        body.cubicTo(8.8f, 20, 10.2f, 22, 12, 22);
                        body.cubicTo(13.8f, 22, 15.2f, 20, 13.3f, 17);
                        body.cubicTo(14.7f, 16, 15.2f, 13, 12, 12);
                        canvas.drawPath(body, paint);
                        canvas.drawLine(9.8f, 6.5f, 14.2f, 6.5f, paint);
                        canvas.drawLine(19.5f, 4, 19.5f, 12, paint);
                        canvas.drawRoundRect(16.5f, 12, 22.5f, 22, 3, 3, paint);
                        canvas.drawCircle(19.5f, 16.5f, 1.3f, paint);
                        canvas.drawRoundRect(18.2f, 2, 20.8f, 4.3f, 0.6f, 0.6f, paint);
                    } else {
                        canvas.save();
                        // Neck and head reach negative y before the 34° turn, which swings them
                        // towards the top-right like the other tilted instruments.
                        canvas.rotate(34, 12, 12);
                        Path body = new Path();
                        body.moveTo(8, 17);
                        body.cubicTo(5, 16, 5, 12, 8.4f, 11);
                        body.cubicTo(7.3f, 8, 9.3f, 6.2f, 12, 7.3f);
                        body.cubicTo(14.7f, 6.2f, 16.7f, 8, 15.6f, 11);
                        body.cubicTo(19, 12, 19, 16, 16, 17);
                        body.cubicTo(14, 20, 10, 20, 8, 17);
                        canvas.drawPath(body, paint);
                        canvas.drawCircle(12, 12.5f, 1.7f, paint);
                        canvas.drawLine(12, 7, 12, -1, paint);          // neck
                        canvas.drawRoundRect(10.5f, -3, 13.5f, -0.8f, 0.7f, 0.7f, paint);   // head
                        canvas.restore();
                    }
                }
                case "piano" -> {
                    // Keyboard frame, three gap lines in the lower half, and three filled black
                    // keys.
                    canvas.drawRoundRect(2.5f, 5, 21.5f, 19, 2.5f, 2.5f, paint);
                    canvas.drawLine(7.2f, 12, 7.2f, 19, paint);
                    canvas.drawLine(12, 12, 12, 19, paint);
                    canvas.drawLine(16.8f, 12, 16.8f, 19, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(5.6f, 5.5f, 8.8f, 12.5f, paint);
                    canvas.drawRect(10.4f, 5.5f, 13.6f, 12.5f, paint);
                    canvas.drawRect(15.2f, 5.5f, 18.4f, 12.5f, paint);
                }
                case "waveform" -> {
                    // Five bars 4.5 units apart, centred on y = 12.
                    float[] bars = {4, 10, 16, 8, 12};
                    for (int i = 0; i < bars.length; i++) {
                        float half = bars[i] / 2f;
                        canvas.drawLine(3 + i * 4.5f, 12 - half, 3 + i * 4.5f, 12 + half, paint);
                    }
                }
                case "gear" -> {
                    /* Eight teeth, the hub and its bore. */
                    for (int i = 0; i < 8; i++) {
                        // Each tooth is the same short stroke at the top, rotated in 45° steps
                        // about the centre.
                        canvas.save();
                        canvas.rotate(i * 45f, 12, 12);
                        canvas.drawLine(12, 2.5f, 12, 5.5f, paint);
                        canvas.restore();
                    }
                    canvas.drawCircle(12, 12, 6.5f, paint);
                    canvas.drawCircle(12, 12, 2.5f, paint);
                }
                case "chevron.right" -> {
                    canvas.drawLine(9, 5, 16, 12, paint);
                    canvas.drawLine(16, 12, 9, 19, paint);
                }
                case "chevron.down" -> {
                    canvas.drawLine(5, 9, 12, 16, paint);
                    canvas.drawLine(12, 16, 19, 9, paint);
                }
                case "chevron.up.down" -> {
                    // Two chevrons pointing away from the middle.
                    canvas.drawLine(6, 9, 12, 3, paint);
                    canvas.drawLine(12, 3, 18, 9, paint);
                    canvas.drawLine(6, 15, 12, 21, paint);
                    canvas.drawLine(12, 21, 18, 15, paint);
                }
                case "chevron.left" -> {
                    canvas.drawLine(15, 5, 8, 12, paint);
                    canvas.drawLine(8, 12, 15, 19, paint);
                }
                case "notes" -> {
                    /* Two notes joined by a beam across the top. */
                    paint.setStyle(Paint.Style.FILL);
                    // Two filled heads and stems, plus a beam line between the stem tops.
                    canvas.drawOval(3, 16, 9, 21, paint);
                    canvas.drawOval(14, 14, 20, 19, paint);
                    canvas.drawRect(7.5f, 5, 9, 18, paint);
                    canvas.drawRect(18.5f, 3, 20, 16, paint);
                    canvas.drawLine(8.5f, 5, 19.5f, 3, paint);
                }
                case "harp" -> {
                    /* A closed harp frame and five strings, shorter towards the right. */
                    Path frame = new Path();
                    // Closed frame: a top edge, then a curve down to (7, 22), then back up to the
                    // start.
                    frame.moveTo(3, 2);
                    frame.lineTo(20, 5);
                    frame.quadTo(23, 22, 7, 22);
                    frame.close();
                    canvas.drawPath(frame, paint);
                    for (int i = 0; i < 5; i++) {
                        // Strings at x = 7, 9.5 … 17. Each starts slightly lower and ends 2 units
                        // higher than the one before, so they shorten to the right.
                        float string = 7 + i * 2.5f;
                        canvas.drawLine(string, 6 + i * 0.4f, string, 19 - i * 2, paint);
                    }
                }
                case "speaker" -> {    /* a filled speaker cone */
                    paint.setStyle(Paint.Style.FILL);
                    Path cone = new Path();
                    // The cone outline as one closed path, filled.
                    cone.moveTo(3, 9); cone.lineTo(7, 9); cone.lineTo(12, 4.5f);
                    cone.lineTo(12, 19.5f); cone.lineTo(7, 15); cone.lineTo(3, 15); cone.close();
                    canvas.drawPath(cone, paint);
                }
                case "speaker3" -> {   /* the cone plus two sound waves */
                    paint.setStyle(Paint.Style.FILL);
                    Path cone = new Path();
                    cone.moveTo(2, 9); cone.lineTo(6, 9); cone.lineTo(11, 4.5f);
                    cone.lineTo(11, 19.5f); cone.lineTo(6, 15); cone.lineTo(2, 15); cone.close();
                    canvas.drawPath(cone, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    // Two 120° arcs centred on 3 o'clock to the right of the cone, the second
                    // wider.
                    canvas.drawArc(11, 8, 17, 16, -60, 120, false, paint);
                    canvas.drawArc(11, 5, 21, 19, -60, 120, false, paint);
                }
                case "updown" -> {     /* an up arrow and a down arrow side by side */
                    // An up arrow on the left and a down arrow on the right.
                    canvas.drawLine(7.5f, 20, 7.5f, 4, paint);
                    canvas.drawLine(7.5f, 4, 3.5f, 8, paint);
                    canvas.drawLine(7.5f, 4, 11.5f, 8, paint);
                    canvas.drawLine(16.5f, 4, 16.5f, 20, paint);
                    canvas.drawLine(16.5f, 20, 12.5f, 16, paint);
                    canvas.drawLine(16.5f, 20, 20.5f, 16, paint);
                }
                case "updownSmall" -> {
                    canvas.drawLine(8, 9, 12, 5, paint);
                    canvas.drawLine(12, 5, 16, 9, paint);
                    canvas.drawLine(8, 15, 12, 19, paint);
                    canvas.drawLine(12, 19, 16, 15, paint);
                }
                case "arrow.right" -> {
                    canvas.drawLine(3, 12, 21, 12, paint);
                    canvas.drawLine(14, 5, 21, 12, paint);
                    canvas.drawLine(21, 12, 14, 19, paint);
                }
                case "progression" -> {   /* three nodes joined by dashed lines in a triangle */
                    // A thinner 1.4-unit stroke for this glyph only; onDraw's reset restores 1.9
                    // on the next frame.
                    paint.setStrokeWidth(1.4f);
                    canvas.drawCircle(4.5f, 5, 2.2f, paint);
                    canvas.drawCircle(19.5f, 5, 2.2f, paint);
                    canvas.drawCircle(12, 19, 2.6f, paint);
                    // Dashes of 1.5 on and 2.2 off for the joining lines, cleared afterwards so
                    // later strokes are solid.
                    paint.setPathEffect(new DashPathEffect(new float[]{1.5f, 2.2f}, 0));
                    canvas.drawLine(7, 5, 17, 5, paint);
                    canvas.drawLine(5.5f, 7.5f, 10.5f, 16.7f, paint);
                    canvas.drawLine(18.5f, 7.5f, 13.5f, 16.7f, paint);
                    paint.setPathEffect(null);
                }
                case "ellipsisCircle" -> {   // three dots in a circle
                    canvas.drawCircle(12, 12, 9.5f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(7.5f, 12, 1.3f, paint);
                    canvas.drawCircle(12, 12, 1.3f, paint);
                    canvas.drawCircle(16.5f, 12, 1.3f, paint);
                }
                case "infoCircle" -> {        // circle with an "i"
                    // Differs from "info" only in ring radius (10 against 9.5) and dot position.
                    canvas.drawCircle(12, 12, 10, paint);
                    canvas.drawLine(12, 11, 12, 17, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(12, 7.3f, 1.3f, paint);
                }
                case "noteList" -> {   /* text lines beside a note */
                    canvas.drawLine(3, 6, 11, 6, paint);
                    canvas.drawLine(3, 11, 11, 11, paint);
                    canvas.drawLine(3, 16, 8, 16, paint);
                    canvas.drawLine(18, 5, 18, 17, paint);            // stem
                    canvas.drawLine(18, 5, 21.5f, 8, paint);          // flag
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawOval(12.5f, 15, 18.5f, 20, paint);     // note head
                }
                case "info" -> {
                    canvas.drawCircle(12, 12, 9.5f, paint);
                    canvas.drawLine(12, 11, 12, 17, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(12, 7.5f, 1.2f, paint);
                }
                case "forwardEnd" -> {    /* skip to the end: triangle against a bar */
                    paint.setStyle(Paint.Style.FILL);
                    // A bar on the right with a filled triangle pointing at it.
                    canvas.drawRoundRect(18, 4, 21, 20, 1, 1, paint);
                    Path tri = new Path();
                    tri.moveTo(3, 4.5f);
                    tri.lineTo(15.5f, 12);
                    tri.lineTo(3, 19.5f);
                    tri.close();
                    canvas.drawPath(tri, paint);
                }
                case "backEnd" -> {       /* skip to the start: bar and a left triangle */
                    paint.setStyle(Paint.Style.FILL);
                    // Mirror of forwardEnd, with the bar on the left.
                    canvas.drawRoundRect(3, 4, 6, 20, 1, 1, paint);
                    Path tri = new Path();
                    tri.moveTo(21, 4.5f);
                    tri.lineTo(8.5f, 12);
                    tri.lineTo(21, 19.5f);
                    tri.close();
                    canvas.drawPath(tri, paint);
                }
                case "fork" -> {          /* a tuning fork tilted 37° */
                    canvas.save();
                    // The prongs and the handle are rotated 37° about the box centre and restored
                    // afterwards.
                    canvas.rotate(37, 12, 12);
                    Path tines = new Path();
                    tines.moveTo(8, 3);
                    tines.lineTo(8, 10);
                    tines.cubicTo(8, 15, 16, 15, 16, 10);   // the bend joining both prongs
                    tines.lineTo(16, 3);
                    canvas.drawPath(tines, paint);
                    canvas.drawLine(12, 14, 12, 22, paint);
                    canvas.restore();
                }
                default -> { /* unknown symbol: draw nothing */ }
            }
        }
    }
}
