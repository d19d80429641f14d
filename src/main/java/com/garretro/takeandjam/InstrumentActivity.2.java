/*
 * Builds the instrument page: a full-screen PlaySurface behind a column made of a header, a
 * flexible spacer and a scrolling console, plus a centred count-in number laid over everything.
 * build() creates every view, and it runs again when accompaniment is toggled, so surface, countIn
 * and consoleArea always point at the newest views. The fields recording, saving, pending and
 * accompany are shared by the widget factories below. Those fields decide how the widgets look and
 * whether taps are accepted, and countIn shows remainingBeats only while a recording is still on a
 * negative beat. audio must be set before build() runs, because build() reads it directly.
 */
package com.garretro.takeandjam;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public final class InstrumentActivity extends PageActivity {
    /**
     * Code compared with 15, 9, 6, 1 and 2 to choose header, timbre label, header height, console
     * margins and wheel name suffixes.
     */
    private int instrument;
    private boolean accompany;
    /**
     * Upper bound on the count-in number shown when there is no pocket clock.
     */
    private int countInTotal = 4;
    private CircleAudio.Take pending;
    private boolean saving;
    private boolean recording;
    private CircleAudio audio;
    private PlaySurface surface;
    private TextView countIn;
    private ScrollView consoleArea;
    private PocketBandCapture pocket;
    /**
     * Reset to -1 whenever accompaniment is switched on or off.
     */
    private int melodySlot = -1;

    /**
     * Rebuilds the whole content view from scratch, so every redraw-worthy state change can simply
     * call it again.
     */
    private void build() {
        var root = new FrameLayout(this);
        root.setBackgroundColor(light() ? 0xFFF7EFE3 : 0xFF000000);
        surface = new PlaySurface();
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1));

        // Top gravity plus the weighted spacer added later keep the header at the top and the
        // console at the bottom.
        LinearLayout page = column(); page.setGravity(48); ParityUi.insets(page); root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout header = new FrameLayout(this);
        boolean portraitDrum = light();
        // Horizontal margin in dp kept clear on both sides of a centred title so it cannot run
        // under the back button or the right-hand controls.
        int side = portraitDrum ? 152 : drums() ? 110 : 68;
        header.setClipChildren(false);
        boolean fromJam = getIntent().getBooleanExtra("fromJam", false);
        String backTitle = L10n.t(fromJam ? "返回 Jam" : drums() ? "返回节拍器" : "返回主页");
        Runnable backAction = () -> leave(!fromJam && !drums());
        View back;
        if (portraitDrum) {
            FrameLayout visual = new FrameLayout(this);
            visual.addView(new TunerViews.Glyph(this, "chevron.left", consoleInk()), new FrameLayout.LayoutParams(dp(23), dp(23), 17));
            ParityUi.action(visual, backTitle, backAction);
            visual.setTag("navigation.back");
            back = visual;
        } else {
            back = PracticeToolUi.back(this, backTitle, PracticeToolUi.tint(), 0x20FFFFFF, backAction);
        }
        // 48dp square touch target, vertically centred at the start edge.
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(48), dp(48), 8388627);
        backParams.setMarginStart(dp(drums() ? 24 : 18));
        header.addView(back, backParams);
        if (drums()) {
            LinearLayout title = column();
            title.setGravity(1);
            TextView drums = ParityUi.label(this, "Drums", 17, 0xFFFFF5E8, false);
            drums.setTypeface(Typeface.create("sans-serif-medium", 0));
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-2, -2);
            row.gravity = 1;
            title.addView(drums, row);
            TextView sub = ParityUi.label(this, "Play · Record · Create", 8, 0x8CFFF5E8, false);
            title.addView(sub, row);
            FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(-1, -2, 17);
            center.setMargins(dp(side), 0, dp(side), 0);
            header.addView(title, center);
            LinearLayout timbre = row();
            timbre.setGravity(17);
            // Anonymous subclass whose initializer rounds the horizontal gradient into a 21dp
            // capsule with a hairline stroke of at least one pixel.
            timbre.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0x14FFFFFF, 0xCC7A5438}) {{ setCornerRadius(dp(21)); setStroke(Math.max(1, dp(1)), 0x38FFFFFF); }});
            // Small view that paints the drum glyph in the chip's text colour each time it draws.
            View us = new View(this) {
                final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas c) { drumGlyph(c, p, 1, getWidth(), getHeight(), 0xFFFFF5E8); }
            };
            timbre.addView(us, new LinearLayout.LayoutParams(dp(13), dp(13)));
            TextView timbreLabel = ParityUi.label(
                    this,
                    L10n.t(instrument == 15
                            ? "芯片鼓组"
                            : instrument == 9 ? "电子鼓" : "原声套鼓"),
                    10,
                    0xFFFFF5E8,
                    false);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2); textParams.leftMargin = dp(5); timbre.addView(timbreLabel, textParams);
            LinearLayout.LayoutParams chevParams = new LinearLayout.LayoutParams(dp(9), dp(9)); chevParams.leftMargin = dp(5); timbre.addView(new TunerViews.Glyph(this, "chevron.down", 0xFFFFF5E8), chevParams);
            // The chip passes itself to timbre() so the chooser knows which view it came from.
            ParityUi.action(timbre, L10n.t("音色") + " · " + timbreLabel.getText(), () -> timbre(timbre));
            // 48dp tall and end-aligned, 30dp from the edge, with 12dp side padding around the
            // glyph, label and chevron.
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, dp(48), 8388629); tp.setMarginEnd(dp(30)); timbre.setPadding(dp(12), 0, dp(12), 0); header.addView(timbre, tp);
        } else if (instrument == 6) {
            LinearLayout title = column();
            title.setGravity(1);
            TextView bass = ParityUi.label(this, "Bass", 39, 0xFFF0E6D1, true);
            bass.setTypeface(Typeface.create("serif", 3));
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-2, -2);
            row.gravity = 1;
            title.addView(bass, row);
            TextView sub = ParityUi.label(this, L10n.t("低音让音乐更有力量"), 13, 0xFFF0E6D1, false);
            title.addView(sub, row);
            FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(-1, -2, 17);
            center.setMargins(dp(side), 0, dp(side), 0);
            header.addView(title, center);
        } else {
            TextView title = ParityUi.label(this, name(), light() ? 20 : 29, consoleInk(), true);
            title.setTypeface(Typeface.create(light() ? "serif" : "sans-serif-medium", 0));
            title.setGravity(light() ? 8388627 : 17);
            // In the light layout the title hugs its text from a 70dp start margin; otherwise it
            // spans the width and centres between the side margins.
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(light() ? -2 : -1, dp(48), (light() ? 8388611 : 1) | 16);
            titleParams.setMarginStart(dp(light() ? 70 : side));
            titleParams.setMarginEnd(dp(side));
            header.addView(title, titleParams);
            if (portraitDrum) {
                LinearLayout label = row(); label.setGravity(17);
                GradientDrawable sheet = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFFFFF3E3, 0xFFEDDBC7});
                sheet.setCornerRadius(dp(11));
                sheet.setStroke(Math.max(1, dp(1)), 0xB8FFFFFF);
                label.setBackground(sheet);
                label.setElevation(dp(3));
                label.addView(new TunerViews.Glyph(this, "music.note", 0xFF402B1C), new LinearLayout.LayoutParams(dp(12), dp(12)));
                String timbre = melodyTimbre();
                TextView timbreText = ParityUi.label(this, timbre, 11.5f, 0xFF402B1C, false);
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.leftMargin = dp(7); label.addView(timbreText, tp);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(9), dp(9)); cp.leftMargin = dp(7); label.addView(new TunerViews.Glyph(this, "chevron.down", 0xFF402B1C), cp);
                ParityUi.action(label, L10n.t("音色") + " · " + timbre, () -> timbre(label));
                label.setMinimumWidth(dp(94));
                label.setPadding(dp(8), 0, dp(8), 0);
                FrameLayout chipStage = new FrameLayout(this);
                chipStage.addView(label, new FrameLayout.LayoutParams(-1, dp(29), 17));
                // The 48dp stage around the 29dp chip is the real tap target, and the chip below
                // is hidden from accessibility so only one element is announced.
                ParityUi.action(chipStage, L10n.t("音色") + " · " + timbre, () -> timbre(chipStage));
                label.setClickable(false);
                label.setFocusable(false);
                label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                FrameLayout.LayoutParams chipParams = new FrameLayout.LayoutParams(-2, dp(48), 8388629);
                // Without Jam this branch also gets the fork button (48dp plus an 18dp margin), so
                // the chip moves in to 74dp to stay clear of it.
                chipParams.setMarginEnd(dp(fromJam ? 18 : 74));
                header.addView(chipStage, chipParams);
            }
        }
        if (!fromJam && !drums()) {
            FrameLayout fork = new FrameLayout(this);
            fork.addView(new TunerViews.Glyph(this, "fork", ThemePalette.accent()), new FrameLayout.LayoutParams(dp(24), dp(24), 17));
            ParityUi.action(fork, L10n.t("返回调音器"), () -> leave(false));
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(48), dp(48), 8388629); p.setMarginEnd(dp(18)); header.addView(fork, p);
        }
        // The Bass header is 61dp to fit its 39sp title and subtitle; every other header is 52dp.
        page.addView(header, new LinearLayout.LayoutParams(-1, dp(instrument == 6 ? 61 : 52)));
        // Zero-height, weight-1 spacer that absorbs the leftover height and pushes the console
        // down.
        page.addView(column(), new LinearLayout.LayoutParams(-1, 0, 1));

        consoleArea = new ScrollView(this);
        consoleArea.setVerticalScrollBarEnabled(false);
        consoleArea.setFillViewport(true);
        consoleArea.setTag("instrument.console");
        consoleArea.addView(console(), new FrameLayout.LayoutParams(-1, -2));
        int screenHeight = getResources().getConfiguration().screenHeightDp;
        // Example: a 640dp screen gives 8dp of bottom padding, and an 800dp screen gives 24dp.
        int bottomPadding = screenHeight < 720 ? 8 : 24;
        // Bass and drums take part of the bottom margin as extra console height.
        int extraTop = instrument == 6 || drums() ? Math.min(10, bottomPadding - 4) : 0;
        float factor = getResources().getConfiguration().fontScale >= 1.3f ? 32 : 0;
        // Console height is capped at 46% of the screen. Example: light(), no pocket, font scale
        // 1.3 and a 640dp screen give min(280 + 32, 294.4) = 294.4dp.
        float heightDp = Math.min(consoleH() + factor, screenHeight * 0.46f);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, dp(heightDp + extraTop));
        // The bottom margin shrinks by exactly the extra height, so height plus margin stays
        // constant. Example: on a 640dp screen extraTop is min(10, 4) = 4, giving a 4dp margin.
        cp.setMargins(dp(10), 0, dp(10), dp(bottomPadding - extraTop));
        page.addView(consoleArea, cp);
        // The PlaySurface behind the page is redrawn whenever the console's bounds change.
        consoleArea.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> surface.invalidate());

        countIn = ParityUi.label(this, "", 88, 0xFFFFFFFF, true);
        countIn.setTag("instrument.countIn");
        countIn.setGravity(17);
        countIn.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
        countIn.setShadowLayer(dp(2), 0, dp(1), 0xA6000000);
        countIn.setVisibility(View.GONE);
        root.addView(countIn, new FrameLayout.LayoutParams(-2, -2, 17));
        // If audio is not running, beat 0 is passed, which keeps the count-in hidden.
        updateCountIn(audio.running() ? audio.performanceBeat() : 0);

        setContentView(root);
        page.requestApplyInsets();
        boolean lightBars = !StyleThemes.custom() && light();
        // Mask 8 (light status bars) is set or cleared on API 30+; older releases use the
        // deprecated visibility flag.
        if (Build.VERSION.SDK_INT >= 30) getWindow().getInsetsController().setSystemBarsAppearance(lightBars ? 8 : 0, 8);
        else getWindow().getDecorView().setSystemUiVisibility(lightBars ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
    }

    /**
     * Without a pocket clock: ceil(-beat), clamped to the range 1 to countInTotal. Examples: beat
     * -2.5 gives 3, beat -0.2 gives 1, and beat -6 gives 4.
     */
    private int remainingBeats(double beat) {
        if (pocket == null) return Math.max(1, Math.min(countInTotal, (int) Math.ceil(-beat)));
        return pocket.clock().remainingBeats(beat);
    }

    /**
     * Safe to call before build() has made the label; in that case it does nothing.
     */
    private void updateCountIn(double beat) {
        if (countIn == null) return;
        // Shown only while recording and before beat 0, so a running playback that is not
        // recording never shows the number.
        boolean startupIn = recording && beat < 0;
        countIn.setVisibility(startupIn ? View.VISIBLE : View.GONE);
        if (startupIn) {
            int remaining = remainingBeats(beat);
            countIn.setText(String.valueOf(remaining));
            countIn.setContentDescription(L10n.t("预备拍") + " · " + remaining);
        }
    }

    /**
     * Base console height in dp; a pocket capture takes away 62dp.
     */
    private float consoleH() { return (light() ? 280 : 310) - (pocket == null ? 0 : 62); }
    private float d() { return getResources().getDisplayMetrics().density; }
    private GradientDrawable shape(int fill, float radius, int stroke) {
        // Under a custom theme any visible fill is replaced by the themed panel, ignoring radius
        // and stroke; fully transparent fills still get the plain drawable.
        if (StyleThemes.custom() && Color.alpha(fill) > 0) return ThemeStyleUi.surface(this, ThemeStyleUi.panel(), 0);
        GradientDrawable result = new GradientDrawable(); result.setColor(fill); result.setCornerRadius(dp(radius));
        // A stroke of 0 means no border; otherwise the border is 1dp wide but never thinner than
        // one pixel.
        if (stroke != 0) result.setStroke(Math.max(1, dp(1)), stroke); return result;
    }
    private int strokeColor() { return StyleThemes.custom() ? ThemeStyleUi.secondary() : light() ? 0x1F6E472E : 0x29FFE6BD; }
    private View divider() { View v = new View(this); v.setBackgroundColor(strokeColor()); return v; }
    /**
     * The 28dp circle (28dp square with a 14dp radius) is only the visual; the action sits on the
     * outer frame, whose size comes from the caller's layout params.
     */
    private View step(String icon, String label, Runnable a) {
        FrameLayout b = new FrameLayout(this); FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(28), dp(28), 17);
        var surface = new FrameLayout(this); surface.setBackground(shape(light() ? 0x9EFFFFFF : 0x14FFFFFF, 14, 0));
        surface.addView(new TunerViews.Glyph(this, icon, consoleInk()), new FrameLayout.LayoutParams(dp(14), dp(14), 17));
        b.addView(surface, p);
        ParityUi.action(b, label, a); return b;
    }
    private LinearLayout optionRow(String label, boolean selected, boolean chooser, Runnable a) {
        LinearLayout row = row();
        row.setPadding(dp(chooser ? 6 : 9), dp(5), dp(chooser ? 6 : 9), dp(5));
        row.setMinimumHeight(dp(30));
        // The selected row uses the accent's RGB at alpha 0x29 as a faint highlight behind the
        // radio and label.
        if (selected) row.setBackground(shape((consoleAccent() & 0xffffff) | 0x29000000, 11, 0));
        row.addView(new View(this) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1));
                p.setColor(selected ? consoleAccent() : consoleMuted());
                // Ring sits 1dp inside the view edge; a selected row adds a filled dot 3.2dp in.
                // Example: in the 11dp view these are radii of 4.5dp and 2.3dp.
                c.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - dp(1), p);
                if (selected) { p.setStyle(Paint.Style.FILL); c.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - dp(3.2f), p); }
            }
        }, new LinearLayout.LayoutParams(dp(11), dp(11)));
        TextView t = ParityUi.label(this, label, chooser ? 12 : 14, selected ? consoleAccent() : consoleInk(), selected);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.leftMargin = dp(chooser ? 4 : 7);
        row.addView(t, p);
        ParityUi.action(row, label, a);
        return row;
    }
    private View toggle(String label, float textSize, int width, int height, int knob) {
        LinearLayout b = row(); b.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = ParityUi.label(this, label, textSize, consoleInk(), false);
        text.setSingleLine(true);
        b.addView(text);
        View sw = new View(this) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight();
                // The track uses the accent when on; when off it uses the ink's RGB at alpha 0x33.
                p.setColor(accompany ? consoleAccent() : (consoleInk() & 0xffffff) | 0x33000000);
                c.drawRoundRect(0, 0, w, h, h / 2, h / 2, p);
                // Knob of diameter knob dp, inset 2dp from the right end when on and from the left
                // end when off.
                p.setColor(0xFFFFFFFF); float k = dp(knob); c.drawCircle(accompany ? w - dp(2) - k / 2 : dp(2) + k / 2, h / 2, k / 2, p);
            }
        }; LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(width), dp(height)); p.leftMargin = dp(6); b.addView(sw, p); b.setAlpha(recording || saving || pending != null ? .45f : 1);
        // Ignored while recording, saving or holding a pending take (the same state that dims the
        // control to 45%). Otherwise it flips accompaniment, clears melodySlot, starts or stops
        // audio, and rebuilds the page so the switch is redrawn.
        ParityUi.action(b, label, () -> { if (!recording && !saving && pending == null) { accompany = !accompany; melodySlot = -1; if (accompany) startAccompany(); else audio.stop(false); build(); } });
        b.setContentDescription(label);
        return b;
    }
    /**
     * One localized name per style, in the same order as stylesList(), so an index in this list
     * matches the same style.
     */
    private ArrayList<String> wheelNames() {
        List<CircleStyles.Style> list = stylesList(); ArrayList<String> result = new ArrayList<>();
        for (CircleStyles.Style style : list) {
            StringBuilder name = new StringBuilder(L10n.t(style.name()));
            // Instruments 1 and 2 also show the meter. Example: a style with 3 beats becomes its
            // name followed by " 3/4".
            if (instrument == 1 || instrument == 2) {
                name.append(' ').append(style.beats()).append("/4");
            }
            result.add(name.toString());
        }
        return result;
    }

}
