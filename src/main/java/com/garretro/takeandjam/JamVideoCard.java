/*
 * Renders one frame of a jam video onto a canvas: a cream page with a title, a stage picture with
 * bouncing musician figures, an arrangement panel showing track blocks around the playhead, and a
 * brand footer. The constructor loads the artwork, and the four figure crops are cut from two
 * atlases and cached in a static array that every instance shares. draw is the entry point and
 * works in a 1080-unit-wide space scaled by the layout. All helpers share the text and fill
 * paints, so each helper sets the colour, size or style it needs before drawing.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

final class JamVideoCard {
    private final Context context;
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap stage;
    private final Bitmap keys;
    private final Bitmap engineer;
    private final Bitmap logo;
    /**
     * Index 0 is drawn for GUITAR, 1 for DRUMS, 3 for BASS and 2 for the performer slot in draw.
     */
    private final Bitmap[] figures;
    private enum Align { LEFT, CENTER, RIGHT }
    private static final int CREAM = JamIcons.rgb(0.980, 0.965, 0.940);
    private static final int INK = JamIcons.rgb(0.100, 0.130, 0.180);
    private static final int GRAY = 0xFF8E8E93;
    private static final int RED = 0xFFFF3B30;
    /**
     * Lazily filled by crops() and reused by all later instances, whatever context they pass.
     */
    private static Bitmap[] crops;

    JamVideoCard(Context context) {
        this.context = context.getApplicationContext();
        stage = IosArtwork.load(context, "JamWarmStage");
        keys = IosArtwork.load(context, "JamKeysPlayer");
        engineer = IosArtwork.load(context, "JamSoundEngineer");
        logo = IosArtwork.load(context, "BrandLogo");
        figures = crops(context);
    }

    /**
     * Synchronized so that concurrent constructors build the atlas crops only once; the first
     * caller's atlases decide the cached result.
     */
    private static synchronized Bitmap[] crops(Context context) {
        if (crops != null) return crops;
        Bitmap scene = IosArtwork.load(context, "JamSceneAtlas");
        Bitmap players = IosArtwork.load(context, "JamPlayersAtlas");
        // Each crop gives x, y, width and height as fractions of the atlas size.
        crops = new Bitmap[] {
            crop(scene, 0.100, 0.505, 0.350, 0.485),
            crop(scene, 0.500, 0.500, 0.500, 0.500),
            crop(players, 0.000, 0.130, 0.470, 0.800),
            crop(players, 0.480, 0.130, 0.520, 0.800)
        };
        return crops;
    }

    /**
     * Left and top are floored and right and bottom are ceiled, then clamped to the source size.
     * For example, on a 1000x800 atlas, (0.5, 0.5, 0.5, 0.5) gives left 500, top 400 and a 500x400
     * crop.
     */
    private static Bitmap crop(Bitmap source, double x, double y, double width, double height) {
        int left = (int) Math.floor(source.getWidth() * x);
        int top = (int) Math.floor(source.getHeight() * y);
        return Bitmap.createBitmap(source, left, top,
                Math.min(source.getWidth(), (int) Math.ceil((x + width) * source.getWidth())) - left,
                Math.min(source.getHeight(), (int) Math.ceil((y + height) * source.getHeight())) - top);
    }

    /**
     * The style is reset because draw and other helpers also use the shared fill paint.
     */
    private void rounded(Canvas canvas, RectF rect, float radius, int color) {
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, fill);
    }

    /**
     * The text is ellipsized to the rect width and aligned horizontally. Subtracting the negative
     * ascent puts the glyph tops at rect.top: with ascent -40, the baseline is rect.top + 40. The
     * rect height is not used.
     */
    private void label(Canvas canvas, String value, RectF rect, float size, int color,
                       Align align, boolean strong) {
        text.setTextSize(size);
        text.setColor(color);
        text.setTypeface(Typeface.create("sans-serif-medium", strong ? Typeface.BOLD : Typeface.NORMAL));
        CharSequence fitted = TextUtils.ellipsize(value, text, Math.max(0, rect.width()),
                TextUtils.TruncateAt.END);
        float width = text.measureText(fitted, 0, fitted.length());
        float x = align == Align.LEFT ? rect.left
                : align == Align.RIGHT ? rect.right - width : rect.centerX() - width / 2;
        canvas.drawText(fitted, 0, fitted.length(), x, rect.top - text.getFontMetrics().ascent, text);
    }

    /**
     * Scales uniformly so the bitmap fits inside rect, centred horizontally and resting on
     * rect.bottom. For example, 200x400 into 260x337 gives scale min(1.3, 0.8425), so it is drawn
     * 168.5x337. Alpha is restored to 255 so later fills stay opaque.
     */
    private void fit(Canvas canvas, Bitmap bitmap, RectF rect, float alpha) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return;
        float scale = Math.min(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        fill.setAlpha(Math.round(alpha * 255));
        canvas.drawBitmap(bitmap, null, new RectF(rect.centerX() - width / 2, rect.bottom - height,
                rect.centerX() + width / 2, rect.bottom), fill);
        fill.setAlpha(255);
    }

    void draw(Canvas canvas, JamVideoSnapshot snapshot, JamVideoSnapshot.Layout layout,
              String title, double timestamp, double offset) {
        double seconds = timestamp + offset;
        JamVideoSnapshot.Moment moment = snapshot.moment(seconds);
        // Both values are clamped to at least 1 so the division below and the column count never
        // use zero. bar is the tick position in bars, clamped to [0, sections]: tick 960 at 480
        // ticks per bar gives bar 2.
        int sections = Math.max(1, snapshot.arrangement.totalBars), ticksPerBar = Math.max(1, snapshot.barTicks);
        double bar = Math.min(sections, Math.max(0.0, moment.tick / ticksPerBar));
        // At most eight bar columns are shown, starting at the snapshot's visible start.
        int start = snapshot.visibleStart(seconds), visible = Math.min(8, sections);
        float height = (float) layout.canvasHeight();
        float extra = (float) layout.extra(), stageExtra = (float) layout.stageExtra();
        float trackExtra = (float) layout.panelExtra();
        // Paired with the final restore, which undoes the layout scale and the footer translation.
        canvas.save();
        canvas.scale((float) layout.scale(), (float) layout.scale());
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(CREAM);
        canvas.drawRect(0, 0, 1080, height, fill);
        label(canvas, title, new RectF(45, 32, 1035, 94), 48, INK, Align.CENTER, true);
        // The stage grows by stageExtra. The clip keeps the cover-scaled background and the
        // figures from spilling onto the title or the panel.
        RectF stageRect = new RectF(0, 118, 1080, 758f + stageExtra);
        canvas.save();
        canvas.clipRect(stageRect);
        if (stage != null) {
            // Unlike fit, this uses the larger ratio, so the stage fills the rect and its overflow
            // is cropped.
            float scale = Math.max(stageRect.width() / stage.getWidth(), stageRect.height() / stage.getHeight());
            float width = stage.getWidth() * scale, fittedHeight = stage.getHeight() * scale;
            canvas.drawBitmap(stage, null, new RectF(stageRect.centerX() - width / 2,
                    stageRect.centerY() - fittedHeight / 2, stageRect.centerX() + width / 2,
                    stageRect.centerY() + fittedHeight / 2), fill);
        }
        // |sin(pi*time)| repeats once per unit of time, so a sounding figure bounces once every 12
        // ticks.
        double time = moment.tick / 12.0;
        // The sound engineer appears only in original mode outside solo. It is always visible
        // there, sits higher at 0.35 of the stage height and is active while moment.original
        // holds.
        if (snapshot.original && !snapshot.solo)
            musician(canvas, stageRect, engineer, 0.50f, 370, 225, L10n.t("调音师"),
                    moment.original, true, 0.35f, time);
        // Figures are drawn back to front, so the performer drawn last overlaps the others.
        musician(canvas, stageRect, keys, 0.875f, 255, 324, L10n.t(JamArrangement.Role.MELODY.title),
                moment.sounding.contains(JamArrangement.Role.MELODY), moment.enabled.contains(JamArrangement.Role.MELODY),
                0.71f, time);
        musician(canvas, stageRect, figures[3], 0.700f, 260, 337, L10n.t("贝斯"),
                moment.sounding.contains(JamArrangement.Role.BASS), moment.enabled.contains(JamArrangement.Role.BASS),
                0.71f, time);
        musician(canvas, stageRect, figures[1], 0.500f, 300, 335, L10n.t("鼓"),
                moment.sounding.contains(JamArrangement.Role.DRUMS), moment.enabled.contains(JamArrangement.Role.DRUMS),
                0.71f, time);
        musician(canvas, stageRect, figures[0], 0.295f, 249, 370, L10n.t("吉他"),
                moment.sounding.contains(JamArrangement.Role.GUITAR), moment.enabled.contains(JamArrangement.Role.GUITAR),
                0.71f, time);
        // In solo mode the performer moves to the stage centre.
        musician(canvas, stageRect, figures[2], snapshot.solo ? 0.500f : 0.105f, 215, 365, L10n.t("我"),
                moment.performer, snapshot.performer, 0.71f, time);
        canvas.restore();
        canvas.save();
        // Shifts the panel down so it follows the stage's extra height.
        canvas.translate(0, stageExtra);
        rounded(canvas, new RectF(24, 784, 1056, 1686f + trackExtra), 32, 0xFFFFFFFF);
        label(canvas, L10n.t("编曲播放"), new RectF(54, 816, 494, 868), 42, INK, Align.LEFT, true);
        // The bar number is one-based and capped at sections, so bar == sections still shows N /
        // N.
        label(canvas, L10n.t("第 {0} / {1} 小节")
                        .replace("{0}", String.valueOf(Math.min(sections, (int) bar + 1)))
                        .replace("{1}", String.valueOf(sections)),
                new RectF(600, 827, 1020, 871), 30, GRAY, Align.RIGHT, false);
        JamArrangement.Role[] roles = JamArrangement.Role.values();
        float tracksBody = (float) layout.rowHeight(roles.length);
        // With eight columns, each bar is 101.75 units wide across the lane from x 202 to 1016.
        float step = 814f / visible;
        float laneX = 202; float top = 900;
        for (int column = 0; column < visible; ++column) {
            int measure = start + column;
            // Measures 1, 5, 9 and so on (zero-based multiples of four) are shown in bold ink.
            boolean strong = measure % 4 == 0;
            label(canvas, String.valueOf(measure + 1), new RectF(laneX + column * step, top,
                    laneX + (column + 1) * step, top + 40), 29, strong ? INK : GRAY, Align.CENTER, strong);
        }
        top = 950;
        for (int roleIndex = 0; roleIndex < roles.length; ++roleIndex) {
            JamArrangement.Role role = roles[roleIndex];
            int color = JamIcons.roleColor(role);
            // Rows stack with a 13-unit gap, and their height comes from the layout for the number
            // of roles.
            RectF row = new RectF(50, top + roleIndex * (tracksBody + 13), 190, top + roleIndex * (tracksBody + 13) + tracksBody);
            boolean enabled = moment.enabled.contains(role);
            rounded(canvas, row, 18, JamIcons.alpha(color, 0.14));
            // Drums use an emoji glyph, and every other role uses the vector symbol named by
            // symbol().
            if (role == JamArrangement.Role.DRUMS)
                label(canvas, "🥁", new RectF(70, row.top + 14, 142, row.top + 68), 42, INK, Align.LEFT, false);
            else JamSymbols.draw(canvas, symbol(role), new RectF(68, row.top + 20, 108, row.top + 56), color);
            label(canvas, L10n.t(role.title), new RectF(60, row.top + 65, 180, row.top + 108),
                    30, INK, Align.CENTER, true);
            RectF lane = new RectF(laneX, row.top, 1016, row.bottom);
            rounded(canvas, lane, 6, 0xFFF9F9F9);
            fill.setColor(0xFFE0E0E0);
            // visible + 1 lines mark both edges of every column.
            for (int line = 0; line <= visible; ++line)
                canvas.drawRect(laneX + line * step, row.top, laneX + line * step + 1.5f,
                        row.bottom, fill);
            canvas.save();
            canvas.clipRect(lane);
            for (JamArrangement.Block block : snapshot.arrangement.track(role).blocks) {
                // Block ends are exclusive. Blocks outside the window are skipped, and the rest
                // are clipped to it. For example, with start 4, a block spanning 2..6 is drawn
                // from column 0 to column 2, inset 3 units on each side.
                if (block.end() <= start || block.start() >= start + visible) continue;
                int clippedStart = Math.max(start, block.start());
                int clippedEnd = Math.min(start + visible, block.end());
                RectF blockRect = new RectF(laneX + (clippedStart - start) * step + 3, row.top + 7,
                        laneX + (clippedEnd - start) * step - 3, row.top + tracksBody - 7);
                // The white outline marks only the block under the playhead, and only while its
                // role is sounding.
                boolean beat = bar >= block.start() && bar < block.end() && moment.sounding.contains(role);
                rounded(canvas, blockRect, 16, enabled ? color : JamIcons.alpha(color, 0.25));
                if (beat) {
                    // A separate paint keeps the shared fill paint's FILL style intact for later
                    // blocks.
                    Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                    stroke.setStyle(Paint.Style.STROKE);
                    stroke.setStrokeWidth(4);
                    stroke.setColor(0xffffffff);
                    RectF inner = new RectF(blockRect);
                    inner.inset(4, 4);
                    canvas.drawRoundRect(inner, 12, 12, stroke);
                }
                String name = snapshot.titles.get(block.patternId());
                // Blocks whose pattern has no title get a generic localized name.
                if (name == null) name = L10n.t("乐句");
                label(canvas, name, new RectF(blockRect.left + 16, blockRect.top + 34,
                        blockRect.right - 16, blockRect.top + 80), 30,
                        enabled ? 0xFFFFFFFF : GRAY, Align.LEFT, true);
            }
            canvas.restore();
        }
        // The playhead is clamped to the visible window. For example, bar 6 with start 4 and step
        // 101.75 puts it at x 405.5.
        float playheadX = laneX + (float) Math.min(visible, Math.max(0, bar - start)) * step;
        fill.setColor(RED);
        canvas.drawRect(playheadX - 2, 892, playheadX + 2, 1640f + trackExtra, fill);
        // Undoes the stageExtra shift before the footer is moved down by the layout's own extra.
        canvas.restore();
        canvas.translate(0, extra);
        RectF brandRect = new RectF(65, 1745, 170, 1850);
        if (logo != null) {
            canvas.save();
            Path clip = new Path();
            // Clips the logo to 24-unit rounded corners.
            clip.addRoundRect(brandRect, 24, 24, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.drawBitmap(logo, null, brandRect, fill);
            canvas.restore();
        }
        label(canvas, L10n.t("练琴搭子"), new RectF(195, 1752, 545, 1805),
                43, INK, Align.LEFT, true);
        label(canvas, "TakeAndJam", new RectF(195, 1810, 545, 1847), 28, GRAY, Align.LEFT, false);
        canvas.restore();
    }

    /**
     * Maps roles to names understood by JamSymbols. BASS and any other unlisted role get
     * music.note. DRUMS never reaches this in draw because it uses the emoji.
     */
    private static String symbol(JamArrangement.Role role) {
        switch (role) {
            case MELODY: return "pianokeys";
            case GUITAR: return "guitars.fill";
            case OTHER: return "sparkles";
            default: return "music.note";
        }
    }

    /**
     * Does nothing when not visible. feetY places the figure's centre as a fraction of the stage
     * height. Inactive figures are drawn at 72% opacity, and the white label sits just above the
     * figure.
     */
    private void musician(Canvas canvas, RectF stage, Bitmap image, float anchorX, float width,
                          float height, String label, boolean active, boolean visible,
                          float feetY, double time) {
        if (!visible) return;
        // Active figures rise by up to 9 units: time 0.5 gives -9, and whole-number times give 0.
        float bounce = active ? (float) -Math.abs(Math.sin(time * Math.PI)) * 9f : 0f;
        float centerX = anchorX * stage.width(), centerY = stage.top + stage.height() * feetY;
        RectF rect = new RectF(centerX - width / 2, centerY - height / 2 + bounce,
                centerX + width / 2, centerY + height / 2 + bounce);
        fit(canvas, image, rect, active ? 1f : 0.72f);
        label(canvas, label, new RectF(rect.left - 20, rect.top - 38, rect.right + 20,
                rect.top - 4), 27, 0xFFFFFFFF, Align.CENTER, true);
    }
}
