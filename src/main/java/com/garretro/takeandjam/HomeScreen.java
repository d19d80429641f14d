/*
 * Builds the whole home page in one constructor pass and installs it as the activity's content
 * view. The header holds a settings button with an update dot. Below it sits a scrolling body,
 * capped in width, with the title, an optional companion badge and daily note, two core feature
 * cards, the jam banner, a resume card for the latest song and the tool cards. Every helper that
 * appends does so through add(), which writes into body, so body must be assigned before any of
 * them run. Layout choices read fontScale and screenWidthDp once, at build time.
 */
package com.garretro.takeandjam;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/** Builds the home page: settings button, feature cards, recent song and tools. */
final class HomeScreen {
    private static final int HOME_ORANGE = 0xFFFF8D28;
    private final Activity activity;
    /**
     * The centred column inside the scroll view that every add() call appends to; assigned once in
     * the constructor.
     */
    private final LinearLayout body;

    /**
     * announce is run directly by the metronome tool card, unlike the other cards, which open an
     * activity.
     */
    HomeScreen(Activity activity, Runnable announce) {
        this.activity = activity; LinearLayout root = ParityUi.column(activity);
        root.setBackground(AppBackground.get(activity).drawable(IosUi.pageBg())); ParityUi.insets(root);
        LinearLayout header = ParityUi.row(activity); header.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); header.setPadding(dp(16), dp(4), dp(16), 0);
        FrameLayout settings = new FrameLayout(activity); FrameLayout circle = new FrameLayout(activity);
        IosUi.glassBackground(circle, 24); circle.addView(new IosUi.Sym(activity, "gearshape", IosUi.accent()),
                new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
        settings.addView(circle, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        View updateDot = new View(activity); updateDot.setBackground(ParityUi.rounded(activity, 0xFFFF3B30, 5)); updateDot.setTag("home.updateDot");
        FrameLayout.LayoutParams updateDotLp = new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.TOP | Gravity.RIGHT);
        updateDotLp.setMargins(0, dp(8), dp(8), 0); settings.addView(updateDot, updateDotLp);
        // Re-reads AppUpdates.dot() on every run, so the dot's visibility and the spoken
        // description always agree.
        Runnable updateTip = () -> { updateDot.setVisibility(AppUpdates.dot() ? View.VISIBLE : View.GONE);
            settings.setContentDescription(L10n.t("设置") + (AppUpdates.dot() ? " · " + L10n.t("发现新版本") : "")); };
        // The observer is registered only while the dot is attached, so a home page that has been
        // replaced stops receiving update callbacks.
        updateDot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { public void onViewAttachedToWindow(View v) { AppUpdates.observe(updateTip); } public void onViewDetachedFromWindow(View v) { AppUpdates.remove(updateTip); } });
        settings.setBackground(ParityUi.rounded(activity, Color.TRANSPARENT, 24));
        ParityUi.action(settings, L10n.t("设置"), () -> open(SettingsActivity.class));
        header.addView(settings, new LinearLayout.LayoutParams(dp(48), dp(48))); root.addView(header, new LinearLayout.LayoutParams(-1, dp(52)));

        // Keep the scroll position of the home page being replaced.
        ScrollView old = (ScrollView) activity.getWindow().getDecorView().findViewWithTag("home.scroll");
        // restoreY must be read before setContentView replaces the old tree; with no previous page
        // it is 0.
        int restoreY = old == null ? 0 : old.getScrollY(); ScrollView scroll = new ScrollView(activity); scroll.setTag("home.scroll");
        scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 makes the scroll view take all height left between the header
        // and the tab bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); body = new LinearLayout(activity) {
            // Forces the body to an exact width of at most 1032 dp; on a 1200 dp wide window it
            // measures 1032 dp and is centred by the CENTER_HORIZONTAL gravity given when it is
            // added.
            @Override protected void onMeasure(int widthSpec, int heightSpec) { super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthSpec), dp(1032)),
                    MeasureSpec.EXACTLY), heightSpec); } }; body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(16), dp(16), dp(44)); scroll.addView(body, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        LinearLayout title = ParityUi.row(activity); title.addView(IosUi.weighted(activity, L10n.t("琴谱搭子"), 28, IosUi.label(), 700)); add(title, -2, 0);
        CompanionStore companionStore = null;
        try { companionStore = new CompanionStore(activity);
            // The badge appears only if the store builds without throwing, has an artist and has
            // showMark set; any failure leaves companionStore null.
            if (companionStore.artist() == null || !companionStore.showMark()) companionStore = null; } catch (Exception ignored) { companionStore = null; }
        // The else below belongs to this if, not to the try, so the fallback line shows only when
        // there is no companion and no background image is set.
        if (companionStore != null) try {
            CompanionBadge badge = new CompanionBadge(activity); LinearLayout.LayoutParams badgeLp =
                    new LinearLayout.LayoutParams(dp(48), dp(48)); badgeLp.leftMargin = dp(8); title.addView(badge, badgeLp);
            // The badge is disabled for the duration of the animation so repeated taps cannot
            // queue several launches; open re-enables it even when the activity is finishing and
            // nothing is started.
            ParityUi.action(badge, L10n.t("支持者音乐伙伴"), () -> { badge.setEnabled(false); Runnable open = () -> {
                if (!activity.isFinishing() && !activity.isDestroyed())
                    activity.startActivity(new Intent(activity, SupportActivity.class).putExtra("companion", true));
                // With system animations off, open runs at once; otherwise it runs after a 180 ms
                // tilt-and-grow followed by a 520 ms return to rest.
                badge.setEnabled(true); }; if (ValueAnimator.areAnimatorsEnabled()) {
                badge.animate().rotation(-9).scaleX(1.12f).scaleY(1.12f).setDuration(180).withEndAction(() ->
                        badge.animate().rotation(0).scaleX(1).scaleY(1).setDuration(520).withEndAction(open));
            } else open.run(); });
            TextView daily = ParityUi.label(activity, companionStore.message(companionStore.daily()), 15, ParityUi.secondary(), false); daily.setTag("homeDailyNote");
            // A non-empty background id means a background image is in use, so the note gets
            // padding and a paper fill to stay readable.
            if (!AppBackground.get(activity).id().isEmpty()) { daily.setPadding(dp(10), dp(10), dp(10), dp(10));
                daily.setBackground(ParityUi.rounded(activity, ParityUi.paper(), 12)); } add(daily, -2, 8);
            // The tick rebuilds CompanionStore and refreshes the text every 30 seconds while
            // attached; it stops rescheduling once detached, and detaching also removes any
            // pending tick.
            daily.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { final Runnable tick = new Runnable() {
                @Override public void run() { if (!daily.isAttachedToWindow()) return; try { CompanionStore s = new CompanionStore(activity);
                daily.setText(s.message(s.daily())); } catch (Exception ignored) {} daily.postDelayed(this, 30_000); } };
                @Override public void onViewAttachedToWindow(View v) { daily.postDelayed(tick, 30_000); }
                @Override public void onViewDetachedFromWindow(View v) { daily.removeCallbacks(tick); } });
        } catch (Exception ignored) {}
        else if (AppBackground.get(activity).id().isEmpty()) add(IosUi.text(activity, L10n.t("拿起乐器，开始吧"), 15, IosUi.secondary(), false), -2, 8);
        View score = core("简谱识别", "拍照识谱 · 编辑改谱", "score", HOME_ORANGE, () -> open(ScoreStudioActivity.class));
        View analysis = core("音乐分轨", "人声 / 鼓 / 贝斯 / 伴奏", "stems", 0xFF007AFF, () -> open(AnalysisActivity.class));
        // At fontScale 1.65 or more the two core cards stack full width; otherwise they share one
        // row with a 12 dp gap.
        boolean stackCore = largeText(); if (stackCore) { add(score, -2, 22); add(analysis, -2, 12); }
        else add(cards(new View[] { score, analysis }, 12), -2, 22); add(jam(), -2, 12);

        MusicStore store = MusicStore.get(activity); MusicStore.Song latest = null;
        // Only songs with an empty phrase count, and each is dated by played when that is above 0,
        // otherwise by added. For example, A with played 0 and added 100 beats B with played 50,
        // since 100 > 50; the strict comparison keeps the earlier song on ties.
        for (MusicStore.Song song : store.songs()) if (song.phrase.isEmpty()) { long used = song.played > 0 ? song.played : song.added;
            if (latest == null || used > (latest.played > 0 ? latest.played : latest.added)) latest = song; }
        // The final copy recent exists because latest is reassigned in the loop and cannot be
        // captured by the lambda below.
        MusicStore.Song recent = latest; if (recent != null) {
            add(heading("继续练习"), -2, 22); LinearLayout last = ParityUi.row(activity);
            last.setPadding(dp(10), dp(10), dp(10), dp(10)); surface(last, HOME_ORANGE, .08f, .18f, 18);
            last.addView(iconTile("play.fill", -1, HOME_ORANGE, 40, 40, 18, 20), new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout words = ParityUi.column(activity); TextView name = IosUi.weighted(activity, L10n.songName(recent), 17, IosUi.label(), 600);
            name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); words.addView(name);
            words.addView(IosUi.text(activity, PageActivity.clock(recent.duration), 12, IosUi.secondary(), false));
            LinearLayout.LayoutParams wordsLp = new LinearLayout.LayoutParams(0, -2, 1); wordsLp.setMargins(dp(8), 0, dp(8), 0); last.addView(words, wordsLp);
            last.addView(IosUi.weighted(activity, L10n.t("继续"), 15, HOME_ORANGE, 600));
            last.setTag("homeRecent"); ParityUi.action(last, L10n.t("继续练习") + " · " + L10n.songName(recent), () -> {
                // The song may have been removed after the page was built; then the tap does
                // nothing.
                if (store.song(recent.id) == null) return;
                // Starts playback with a single-song queue at index 0 before showing the player.
                PlaybackService.open(activity, new ArrayList<>(Collections.singleton(recent.id)),
                        0, L10n.t("最近使用"), null, false); open(PlayerActivity.class); }); add(last, -2, 12);
        }

        add(heading("常用工具"), -2, 22);
        // Array order matters: index 3 is the recorder, tagged here, and the two-row fallback
        // splits the array at index 2.
        View[] toolViews = { tool("调音器", "tuningfork", 0xFF007AFF, () -> open(TunerActivity.class)),
                tool("节拍器", "metronome", 0xFFFF2D55, announce),
                tool("五度圈", "circle", 0xFF30B0C7, () -> open(CircleActivity.class)),
                tool("录音", "record.circle", HOME_ORANGE, () -> activity.startActivity(new Intent(
                        activity, MusicActivity.class).putExtra("recorderOnly", true))) }; toolViews[3].setTag("homeRecord");
        // Large text gives one tool per row; a width of 350 dp or more with fontScale below 1.35
        // puts all four in one row; anything else uses a 2 by 2 grid.
        if (largeText()) { for (int i = 0; i < toolViews.length; i++) add(toolViews[i], -2, i == 0 ? 12 : 10); }
        else if (activity.getResources().getConfiguration().screenWidthDp >= 350
                && activity.getResources().getConfiguration().fontScale < 1.35f) add(cards(toolViews, 10), -2, 12);
        else { add(cards(new View[] { toolViews[0], toolViews[1] }, 10), -2, 12);
            add(cards(new View[] { toolViews[2], toolViews[3] }, 10), -2, 10); }
        // root is wrapped in a FrameLayout so FloatingPlayer can attach to it; the tab bar comes
        // after the weighted scroll view and so sits at the bottom.
        root.addView(ParityUi.tabs(activity, false)); FrameLayout frame = new FrameLayout(activity); frame.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // The scroll is posted so it runs after layout, when the content height is known;
        // scrolling earlier would clamp to 0.
        FloatingPlayer.attach(activity, frame); activity.setContentView(frame); root.requestApplyInsets(); scroll.post(() -> scroll.scrollTo(0, restoreY));
    }

    /**
     * dp converts density-independent units to pixels through ParityUi.
     */
    private void open(Class<?> page) { activity.startActivity(new Intent(activity, page)); } private int dp(float v) { return ParityUi.dp(activity, v); }
    /**
     * A negative height such as -2 (wrap content) passes through unchanged, while 0 or more is
     * read as dp; width is always match parent and top is a dp margin.
     */
    private void add(View v, int height, int top) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,
            height >= 0 ? dp(height) : height); lp.topMargin = dp(top); body.addView(v, lp); }
    /**
     * Shared threshold for every large-text branch on the page.
     */
    private boolean largeText() { return activity.getResources().getConfiguration().fontScale >= 1.65f; }

    /**
     * Zero width with equal weights splits the row evenly; the gap goes only before the second and
     * later views, and baseline alignment is off so cards with different text do not shift
     * vertically.
     */
    private LinearLayout cards(View[] views, int gap) { LinearLayout row = ParityUi.row(activity); row.setGravity(Gravity.TOP); row.setBaselineAligned(false);
        for (int i = 0; i < views.length; i++) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) lp.leftMargin = dp(gap); row.addView(views[i], lp); } return row; }

    /**
     * A card whose height follows its width: width divided by aspect, but never below minimum dp,
     * and optionally never below its content height. Under large text it measures normally.
     */
    private final class ProportionalCard extends LinearLayout {
        private final int minimum; private final float aspect; private final boolean wrapContent;
        ProportionalCard(int minimum, float aspect, boolean wrapContent) { super(activity); this.minimum = minimum;
            this.aspect = aspect; this.wrapContent = wrapContent; setOrientation(VERTICAL); }
        @Override protected void onMeasure(int width, int height) { int measured = MeasureSpec.getSize(width);
            if (largeText()) { super.onMeasure(width, height); return; }
            // For example, a width of 300 px with aspect 1.5 gives 200 px; at density 2 the 96 dp
            // minimum is 192 px, so the target is 200 px.
            int target = Math.max(dp(minimum), Math.round(measured / aspect));
            // A first, unconstrained pass finds how tall the content needs to be, so the exact
            // pass never clips it.
            if (wrapContent) { super.onMeasure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                target = Math.max(target, getMeasuredHeight()); } super.onMeasure(width, MeasureSpec.makeMeasureSpec(target, MeasureSpec.EXACTLY)); }
    }
    /**
     * Builds a 20 sp bold section title; with a background image set, it gets padding and a black
     * or white rounded fill that follows dark mode.
     */
    private TextView heading(String title) { TextView heading = IosUi.weighted(activity, L10n.t(title), 20, IosUi.label(), 700);
        if (!AppBackground.get(activity).id().isEmpty()) { heading.setPadding(dp(6), dp(6), dp(6), dp(6));
            heading.setBackground(IosUi.shape(activity, IosUi.dark() ? 0xFF000000 : 0xFFFFFFFF, 10)); } return heading; }

    /**
     * A "score" source gets the note.scan symbol in the card tint; any other source gets the
     * layers symbol in the fixed colour 0xFF7D4DFF. Both use a 14% alpha tile behind the symbol.
     */
    private View core(String title, String meta, String source, int tint, Runnable open) {
        ProportionalCard card = new ProportionalCard(96, 1.5f, false);
        card.setPadding(dp(10), dp(10), dp(10), dp(10)); LinearLayout row = ParityUi.row(activity); row.addView(iconTile(
                source.equals("score") ? "note.scan" : "square.3.layers.3d", source.equals("score") ? tint : 0xFF7D4DFF,
                alpha(source.equals("score") ? tint : 0xFF7D4DFF, .14f), 38, 38, 23, 11));
        LinearLayout texts = ParityUi.column(activity); TextView name = IosUi.weighted(activity, L10n.t(title), 17, IosUi.label(), 700);
        TextView sub = IosUi.text(activity, L10n.t(meta), 11, IosUi.secondary(), false);
        // Outside large text the title shrinks from 17 to 12 sp in 1 sp steps to stay on one line,
        // and the subtitle is cut to two lines.
        if (!largeText()) { name.setMaxLines(1); name.setAutoSizeTextTypeUniformWithConfiguration(12, 17, 1,
                android.util.TypedValue.COMPLEX_UNIT_SP); sub.setMaxLines(2); sub.setEllipsize(TextUtils.TruncateAt.END); }
        texts.addView(name); LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2); subLp.topMargin = dp(1); texts.addView(sub, subLp);
        LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(0, -2, 1); textsLp.leftMargin = dp(8); row.addView(texts, textsLp);
        // Normally the artwork has zero height and weight 1, so it fills whatever the proportional
        // card leaves; under large text the card wraps its content, so the artwork gets a fixed
        // 110 dp.
        card.addView(row, new LinearLayout.LayoutParams(-1, -2)); LinearLayout.LayoutParams artLp = new LinearLayout.LayoutParams(-1, largeText() ? dp(110) : 0,
                largeText() ? 0 : 1); artLp.topMargin = dp(8); card.addView(new HomeArtwork(activity, source), artLp);
        // Tags become home.score or home.stems, taken from source.
        surface(card, tint, .065f, .14f, 22); card.setTag("home." + source);
        ParityUi.action(card, L10n.t(title) + " · " + L10n.t(meta), open); return card;
    }

    /**
     * The banner is at least 84 dp tall. A custom style gives a plain card background with theme
     * text colours; otherwise it gets a fixed dark gradient, white text and artwork on the right,
     * and the artwork is left out under large text.
     */
    private View jam() { FrameLayout jam = new FrameLayout(activity); jam.setMinimumHeight(dp(84)); boolean customStyle = StyleThemes.custom();
        if (!customStyle && !largeText()) { FrameLayout.LayoutParams art = new FrameLayout.LayoutParams(dp(130), dp(72), Gravity.CENTER_VERTICAL | Gravity.END);
            art.setMarginEnd(dp(10)); jam.addView(new HomeArtwork(activity, "band"), art); }
        LinearLayout words = ParityUi.column(activity); words.setGravity(Gravity.CENTER_VERTICAL); words.setPadding(dp(22), dp(16), dp(22), dp(16));
        LinearLayout title = ParityUi.row(activity); title.addView(new IosUi.Sym(activity, "waveform", HOME_ORANGE), new LinearLayout.LayoutParams(dp(27), dp(27)));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-2, -2); titleLp.leftMargin = dp(12);
        title.addView(IosUi.weighted(activity, L10n.t("口袋乐队"), 23, customStyle ? IosUi.label() : 0xFFFFFFFF, 600), titleLp); words.addView(title);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2); subLp.topMargin = dp(5); words.addView(IosUi.text(activity,
                L10n.t("一起 Jam · 智能编曲"), 14, customStyle ? IosUi.secondary() : 0xE0FFFFFF, false), subLp);
        jam.addView(words, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL)); if (customStyle) jam.setBackground(IosUi.shape(activity, IosUi.cardBg(), 22));
        else gradient(jam, 0xFF594D85, 0xFF302B59, 22); jam.setTag("home.jam");
        ParityUi.action(jam, L10n.t("口袋乐队") + " · " + L10n.t("一起 Jam · 智能编曲"), () -> open(JamActivity.class)); return jam;
    }

    /**
     * Tool cards use aspect 1.6 with wrapContent, so two-line labels can make them taller than the
     * ratio alone.
     */
    private View tool(String title, String icon, int tint, Runnable open) { ProportionalCard card = new ProportionalCard(0, 1.6f, true);
        card.setGravity(Gravity.CENTER); card.setPadding(dp(4), dp(6), dp(4), dp(6)); View symbol = icon.equals("circle") ? new HomeArtwork(activity, "circle")
                : new IosUi.Sym(activity, icon, tint).weight(1.65f); boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 600;
        FrameLayout mark = new FrameLayout(activity); int symbolSize = dp(wide ? 28 : 35); mark.addView(symbol, new FrameLayout.LayoutParams(symbolSize, symbolSize, Gravity.CENTER));
        card.addView(mark, new LinearLayout.LayoutParams(dp(35), dp(35)));
        TextView text = IosUi.weighted(activity, L10n.t(title), 15, IosUi.label(), 500); text.setGravity(Gravity.CENTER);
        if (!largeText()) { text.setMaxLines(2); text.setEllipsize(TextUtils.TruncateAt.END); } LinearLayout.LayoutParams textLp =
                new LinearLayout.LayoutParams(-1, -2); textLp.topMargin = dp(4); card.addView(text, textLp);
        surface(card, tint, .065f, .14f, 16); ParityUi.action(card, L10n.t(title), open); card.setTag("home." + icon); return card;
    }

    /**
     * w, h, size and radius are in dp; symbol is the glyph colour and background is the tile fill.
     */
    private FrameLayout iconTile(String name, int symbol, int background, int w, int h, int size, int radius) {
        FrameLayout view = new FrameLayout(activity); view.setLayoutParams(new LinearLayout.LayoutParams(dp(w), dp(h)));
        view.setBackground(IosUi.shape(activity, background, radius)); view.addView(new IosUi.Sym(activity, name, symbol),
                new FrameLayout.LayoutParams(dp(size), dp(size), Gravity.CENTER)); return view; }
    /**
     * A custom style ignores tint and the mix amounts and uses the plain card background.
     */
    private void surface(View view, int tint, float start, float end, int radius) { if (StyleThemes.custom()) {
            view.setBackground(IosUi.shape(activity, IosUi.cardBg(), radius)); return; }
        // The gradient runs from start to end amounts of tint mixed into black or white, depending
        // on dark mode.
        int base = IosUi.dark() ? 0xFF000000 : 0xFFFFFFFF; gradient(view, blend(base, tint, start), blend(base, tint, end), radius); }
    private void gradient(View view, int start, int end, int radius) { GradientDrawable gradient =
            new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { start, end }); gradient.setCornerRadius(dp(radius)); view.setBackground(gradient); }
    /**
     * Keeps the RGB bits and replaces the alpha byte; value 0.14 gives round(35.7) = 36, which is
     * 0x24.
     */
    static int alpha(int color, float value) { return color & 0xFFFFFF | Math.round(value * 255) << 24; }
    /**
     * Mixes each channel linearly, and the result is always opaque. For example, white with
     * 0xFFFF8D28 at 0.08 gives red 255, green round(234.6 + 11.28) = 246 and blue round(234.6 +
     * 3.2) = 238.
     */
    private static int blend(int base, int accent, float mix) { return Color.rgb(Math.round(Color.red(base) * (1 - mix) + Color.red(accent) * mix),
            Math.round(Color.green(base) * (1 - mix) + Color.green(accent) * mix), Math.round(Color.blue(base) * (1 - mix) + Color.blue(accent) * mix)); }
}
