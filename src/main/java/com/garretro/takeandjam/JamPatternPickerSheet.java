/*
 * Builds two picker sheets: one lists jam patterns for a track role, and one lists recordings
 * filtered by a search field. Both go through presentation(), which pads a vertical content layout
 * and wraps it in a JamSheet, and group(), which makes the rounded white card that holds the rows.
 * The pattern picker sorts usable patterns first and gives each row a preview button whose play or
 * stop glyph is repainted every 200 ms while the sheet is showing. Callers supply the callbacks
 * for choosing and recording, and a PreviewPlayer that is stopped before recording, after a choice
 * and on dismiss.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Holds only static builders; the private constructor at the end prevents instances.
 */
final class JamPatternPickerSheet {
    /**
     * Text colour for titles and the search field, built from fractional RGB components.
     */
    private static final int INK = JamIcons.rgb(0.090, 0.110, 0.160);
    /**
     * Sheet background passed to JamSheet; the white cards from group() sit on it.
     */
    private static final int GROUPED = 0xFFF2F2F7;
    /**
     * The 0x99 alpha makes this a translucent grey, used for hints, details and empty-state text.
     */
    private static final int SECONDARY = 0x993C3C43;
    private static final int ORANGE = 0xFFFF9500;

    /**
     * isPlaying is asked by pattern id on every PlayIcon redraw, which the pattern picker triggers
     * at least every 200 ms while it is open.
     */
    interface PreviewPlayer { void toggle(JamPattern pattern); void stop(); boolean isPlaying(String id); }

    /**
     * Stateless round button filled with the role colour; it shows a stop square while
     * preview.isPlaying(patternId) is true and a play triangle otherwise, so it changes only when
     * invalidated.
     */
    private static final class PlayIcon extends View {
        private final int color;
        private final String patternId;
        private final PreviewPlayer preview;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PlayIcon(Activity activity, int color, String patternId, PreviewPlayer preview) {
            super(activity);
            this.color = color; this.patternId = patternId; this.preview = preview; setClickable(true);
        }
        @Override protected void onDraw(Canvas canvas) {
            // r is half the shorter side, so the circle touches the short edges of a non-square
            // view; a 28 dp square gives r = 14 dp.
            float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f;
            paint.setStyle(Paint.Style.FILL); paint.setColor(color);
            canvas.drawCircle(w / 2f, h / 2f, r, paint);
            paint.setColor(0xFFFFFFFF);
            if (preview.isPlaying(patternId)) {
                // The stop square's half-width is 0.42 r, so with r = 14 it is about 11.8 units
                // wide, with corner radius 0.08 r.
                float size = r * .42f; canvas.drawRoundRect(w / 2f - size, h / 2f - size, w / 2f + size, h / 2f + size, r * .08f, r * .08f, paint);
            } else {
                // The triangle's flat edge sits 0.55 size left of centre and its tip 0.95 size
                // right; with r = 14 (size 7) that is x − 3.85 to x + 6.65.
                float size = r * .50f; Path triangle = new Path();
                triangle.moveTo(w / 2f - size * .55f, h / 2f - size); triangle.lineTo(w / 2f + size * .95f, h / 2f); triangle.lineTo(w / 2f - size * .55f, h / 2f + size);
                triangle.close(); canvas.drawPath(triangle, paint);
            }
        }
    }

    /**
     * An empty catalog key yields an empty title, leaving the detail line's instrument part blank;
     * id 6 uses a fixed localisation key instead of the catalog title.
     */
    private static String instrumentTitle(int id) {
        String key = LocalInstrumentCatalog.id(id);
        if (key.isEmpty()) return "";
        return L10n.t(id == 6 ? "贝斯" : LocalInstrumentCatalog.title(key));
    }

    /**
     * Localises the format first, then replaces each "{i}" with values[i] in index order, so a
     * translation may reorder placeholders; placeholders without a matching value stay as literal
     * text.
     */
    private static String fill(String format, Object... values) {
        String out = L10n.t(format);
        for (int i = 0; i < values.length; i++) out = out.replace("{" + i + "}", String.valueOf(values[i]));
        return out;
    }

    /**
     * Padding is 16 dp on the sides, 36 dp on top and 24 dp at the bottom; the sheet gets a
     * localised cancel label and the GROUPED background.
     */
    private static JamSheet presentation(Activity activity, String title, LinearLayout content) {
        float density = activity.getResources().getDisplayMetrics().density;
        content.setOrientation(LinearLayout.VERTICAL);
        int margin = Math.round(16 * density);
        content.setPadding(margin, Math.round(36 * density), margin, Math.round(24 * density));
        return new JamSheet(activity, title, L10n.t("取消"), null, GROUPED, content, null);
    }

    /**
     * clipToOutline keeps child rows inside the 26 dp rounded corners.
     */
    private static LinearLayout group(Activity activity, float density) {
        LinearLayout group = new LinearLayout(activity); group.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable(); background.setColor(0xFFFFFFFF); background.setCornerRadius(26 * density);
        group.setBackground(background); group.setClipToOutline(true); return group;
    }

    /**
     * The hairline is 1 pixel high regardless of density, inset 60 dp on the left and 16 dp on the
     * right.
     */
    private static void separator(Activity activity, float density, LinearLayout group) {
        View line = new View(activity); line.setBackgroundColor(0x263C3C43);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 1);
        params.leftMargin = Math.round(60 * density); params.rightMargin = Math.round(16 * density); group.addView(line, params);
    }

    /**
     * Only "mic" gets an accent-filled rounded badge with a white 16 dp glyph; any other symbol is
     * drawn as a 25 dp accent glyph. The tag "jam.recordNow" lets the row be found, and a click
     * just runs the record callback the caller passed.
     */
    private static View recordRow(Activity activity, float density, String symbol, Runnable record) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Math.round(16 * density), Math.round(8 * density), Math.round(16 * density), Math.round(8 * density));
        row.setMinimumHeight(Math.round(52 * density));
        row.setTag("jam.recordNow");
        int tint = IosUi.accent();
        boolean recordIcon = "mic".equals(symbol);
        FrameLayout iconFrame = new FrameLayout(activity);
        if (recordIcon) iconFrame.setBackground(IosUi.shape(activity, tint, 11));
        IosUi.Sym icon = new IosUi.Sym(activity, symbol, recordIcon ? 0xFFFFFFFF : tint);
        int iconSize = Math.round((recordIcon ? 16 : 25) * density);
        iconFrame.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        row.addView(iconFrame, new LinearLayout.LayoutParams(Math.round(22 * density), Math.round(22 * density)));
        TextView text = new TextView(activity); text.setText(L10n.t("现录一段")); text.setTextSize(17); text.setTextColor(tint);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2); textParams.leftMargin = Math.round(17 * density);
        row.addView(text, textParams);
        row.setContentDescription(L10n.t("现录一段"));
        row.setOnClickListener(v -> record.run());
        return row;
    }

    /**
     * Restyles the caller's EditText and embeds it in a 48 dp translucent rounded field with a
     * search glyph and a clear button.
     */
    private static View searchFooter(Activity activity, EditText input) {
        FrameLayout outer = new FrameLayout(activity);
        outer.setPaddingRelative(IosUi.dp(activity, 27), IosUi.dp(activity, 8), IosUi.dp(activity, 27), IosUi.dp(activity, 27));
        LinearLayout field = new LinearLayout(activity); field.setGravity(Gravity.CENTER_VERTICAL);
        field.setPadding(IosUi.dp(activity, 12), 0, IosUi.dp(activity, 12), 0);
        GradientDrawable background = IosUi.shape(activity, 0x90FFFFFF, 24);
        background.setStroke(Math.max(1, IosUi.dp(activity, .5f)), 0x293C3C43);
        field.setBackground(background);
        field.addView(new IosUi.Sym(activity, "magnifyingglass", INK), new LinearLayout.LayoutParams(IosUi.dp(activity, 19), IosUi.dp(activity, 19)));
        input.setBackground(null); input.setPadding(IosUi.dp(activity, 8), 0, 0, 0); input.setGravity(Gravity.CENTER_VERTICAL);
        input.setTextSize(17); input.setTextColor(INK); input.setHintTextColor(SECONDARY); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.addView(input, new LinearLayout.LayoutParams(0, -1, 1));
        // Clearing sets the text to "", which fires the watcher below and hides the button again;
        // any other watcher on input also sees the change.
        View clear = IosUi.glyphButton(activity, "xmark.circle.fill", SECONDARY, 18, L10n.t("清除搜索"), () -> input.setText(""));
        clear.setVisibility(View.GONE); field.addView(clear, new LinearLayout.LayoutParams(IosUi.dp(activity, 32), -1));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field holds text.
                clear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        outer.addView(field, new FrameLayout.LayoutParams(-1, IosUi.dp(activity, 48)));
        return outer;
    }

    /**
     * canRemove only changes the title. If record is non-null, a record row is added first; its
     * wrapper stops the preview and dismisses the sheet before handing off to record.
     */
    static void show(Activity activity, JamArrangement.Role role, JamMeter meter, List<JamPattern> choices, boolean canRemove,
                     Runnable record, PreviewPlayer preview, Consumer<JamPattern> choose) {
        float density = activity.getResources().getDisplayMetrics().density;
        int margin = Math.round(16 * density);
        LinearLayout content = new LinearLayout(activity);
        Dialog dialog = presentation(activity,
                canRemove ? L10n.t("修改乐句节奏型") : fill("添加{0}乐句", L10n.t(role.title)), content);
        LinearLayout group = group(activity, density); content.addView(group, new LinearLayout.LayoutParams(-1, -2));
        if (record != null) group.addView(recordRow(activity, density, "record.circle", () -> { preview.stop(); dialog.dismiss(); record.run(); }));
        // Sorting a copy leaves the caller's list order untouched.
        List<JamPattern> sorted = new ArrayList<>(choices);
        // Available patterns first, then alphabetical by title.
        sorted.sort(Comparator.comparing((JamPattern choice) -> choice.availability(role, meter) != JamPattern.Availability.AVAILABLE)
                .thenComparing(choice -> choice.title));
        // Collects every PlayIcon made by row() so the refresh loop can repaint them all.
        List<PlayIcon> icons = new ArrayList<>();
        if (choices.isEmpty()) {
            TextView empty = new TextView(activity); empty.setText(L10n.t("还没有乐句。可以在调音器里演奏，或把录音转换成乐器。"));
            empty.setTextSize(17); empty.setTextColor(SECONDARY); empty.setPadding(margin, Math.round(12 * density), margin, Math.round(12 * density));
            group.addView(empty);
        }
        for (int index = 0; index < sorted.size(); index++) {
            JamPattern choice = sorted.get(index);
            // Every row gets a separator above it except the very first row of the card; when a
            // record row is present, that row is first, so all patterns get one.
            if (index > 0 || record != null) separator(activity, density, group);
            group.addView(row(activity, density, role, meter, choice, preview, icons, dialog, choose));
        }
        // The handler is local to this sheet, so clearing all its callbacks on dismiss affects
        // nothing else.
        Handler handler = new Handler(Looper.getMainLooper());
        // Reposts itself every 200 ms so play glyphs switch back when a preview ends without a
        // tap.
        Runnable refreshPlayIcons = new Runnable() { @Override public void run() {
            for (PlayIcon icon : icons) icon.invalidate(); handler.postDelayed(this, 200);
        } };
        // The loop starts when the dialog shows and is cancelled on dismiss, which also stops any
        // preview, including when the sheet is cancelled.
        dialog.setOnShowListener(d -> handler.post(refreshPlayIcons));
        dialog.setOnDismissListener(d -> { handler.removeCallbacksAndMessages(null); preview.stop(); });
        dialog.show();
    }

    /**
     * choose returns whether the pick was accepted; the sheet dismisses only on true, so a
     * rejected recording leaves the picker open. record is called without a null check, so it must
     * be non-null.
     */
    static void showRecordings(Activity activity, List<JamPattern> recordings, Runnable record, Predicate<JamPattern> choose) {
        float density = activity.getResources().getDisplayMetrics().density;
        int inset = Math.round(16 * density);
        LinearLayout content = new LinearLayout(activity);
        JamSheet sheet = presentation(activity, L10n.t("选择录音"), content);

        // The same EditText is styled by searchFooter and read by refresh below.
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(L10n.t("搜索录音"));
        search.setContentDescription(L10n.t("搜索录音"));
        search.setTag("jam.recordingPicker.search");
        sheet.addFooter(searchFooter(activity, search));

        LinearLayout group = group(activity, density);
        content.addView(group, new LinearLayout.LayoutParams(-1, -2));
        // The sheet is dismissed before record runs.
        group.addView(recordRow(activity, density, "mic", () -> {
            sheet.dismiss(); record.run();
        }));
        // Only this container is rebuilt on refresh, so the record row above it stays in place.
        LinearLayout results = new LinearLayout(activity); results.setOrientation(LinearLayout.VERTICAL);
        group.addView(results, new LinearLayout.LayoutParams(-1, -2));

        // Rebuilds all result rows from scratch. The match is a case-insensitive substring match
        // using Locale.ROOT, and an empty query matches every recording.
        Runnable refresh = () -> {
            results.removeAllViews();
            String query = search.getText().toString().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (JamPattern recording : recordings) {
                if (!recording.title.toLowerCase(Locale.ROOT).contains(query)) continue;
                // A divider comes before every row, including the first, which separates it from
                // the record row.
                View divider = new View(activity); divider.setBackgroundColor(0x263C3C43);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, 1);
                dividerParams.setMargins(inset, 0, inset, 0);
                results.addView(divider, dividerParams);

                LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(Math.round(52 * density));
                row.setPadding(inset, Math.round(12 * density), inset, Math.round(12 * density));
                TextView title = new TextView(activity); title.setText(recording.title); title.setTextSize(17);
                title.setTextColor(INK);
                row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
                TextView duration = new TextView(activity);
                // The cast truncates and negatives clamp to 0: 125.9 s becomes 125, shown as
                // "02:05". Minutes are not capped, so 3600 s shows "60:00".
                int totalSeconds = Math.max(0, (int) recording.audioSeconds);
                duration.setText(String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60, totalSeconds % 60));
                duration.setTextSize(12); duration.setTextColor(SECONDARY);
                duration.setTypeface(Typeface.MONOSPACE);
                duration.setPadding(Math.round(12 * density), 0, 0, 0);
                row.addView(duration);
                // The tag includes the recording id so a specific row can be found.
                row.setTag("jam.recordingPicker.item." + recording.id);
                row.setOnClickListener(v -> {
                    if (choose.test(recording)) sheet.dismiss();
                });
                results.addView(row);
                shown++;
            }
            // The message tells apart an empty list and a query with no matches.
            if (shown == 0) {
                TextView empty = new TextView(activity);
                empty.setText(L10n.t(recordings.isEmpty() ? "还没有录音" : "没有匹配的录音"));
                empty.setTextSize(17); empty.setTextColor(SECONDARY);
                empty.setPadding(inset, Math.round(12 * density), inset, Math.round(12 * density));
                results.addView(empty);
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each keystroke re-runs the full rebuild.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                refresh.run();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Fills the list once before showing, since the watcher fires only on later edits.
        refresh.run();
        // Giving focus to the content layout keeps the search field from taking initial focus.
        content.setFocusableInTouchMode(true); content.requestFocus();
        sheet.show();
    }

    /**
     * Unavailable patterns are taller (84 vs 64 dp) to fit an orange advisory, drawn at 45%
     * opacity, and not choosable, but their preview button still works.
     */
    private static View row(Activity activity, float density, JamArrangement.Role role, JamMeter meter,
                            JamPattern choice, PreviewPlayer preview, List<PlayIcon> icons, Dialog dialog,
                            Consumer<JamPattern> choose) {
        JamPattern.Availability availability = choice.availability(role, meter);
        boolean available = availability == JamPattern.Availability.AVAILABLE;
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Math.round(16 * density), Math.round(8 * density), Math.round(16 * density), Math.round(8 * density));
        row.setMinimumHeight(Math.round((available ? 64 : 84) * density));
        PlayIcon icon = new PlayIcon(activity, JamIcons.roleColor(role), choice.id, preview); icons.add(icon);
        icon.setContentDescription(fill("试听 {0}", choice.title));
        // Repaints at once so the glyph flips without waiting for the next 200 ms tick.
        icon.setOnClickListener(v -> { preview.toggle(choice); icon.invalidate(); });
        row.addView(icon, new LinearLayout.LayoutParams(Math.round(28 * density), Math.round(28 * density)));
        LinearLayout text = new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity); title.setText(choice.title); title.setTextSize(17); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); title.setTextColor(INK);
        text.addView(title);
        TextView detail = new TextView(activity);
        // Drum patterns use a fixed label; other kinds look up the instrument title, which can be
        // empty.
        String instrument = choice.kind == JamPattern.Kind.DRUMS ? L10n.t("鼓") : instrumentTitle(choice.instrument);
        // For example, "{meter label} · 4 小节 · {instrument}" for a four-bar pattern, after
        // localisation.
        detail.setText(fill("{0} · {1} 小节 · {2}", choice.meter.label(), choice.bars, instrument));
        detail.setTextSize(12); detail.setTextColor(SECONDARY);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-2, -2); detailParams.topMargin = Math.round(3 * density);
        text.addView(detail, detailParams);
        if (!available) {
            TextView advisory = new TextView(activity);
            // Any non-available state other than a meter mismatch is reported as the instrument
            // not belonging to the role's track.
            advisory.setText(availability == JamPattern.Availability.METER_MISMATCH
                    ? L10n.t("拍号与 Jam 不同") : fill("乐器不属于{0}轨", L10n.t(role.title)));
            advisory.setTextSize(11); advisory.setTextColor(ORANGE);
            LinearLayout.LayoutParams rule = new LinearLayout.LayoutParams(-2, -2); rule.topMargin = Math.round(3 * density);
            text.addView(advisory, rule);
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = Math.round(12 * density);
        row.addView(text, textParams);
        text.setAlpha(available ? 1f : .45f); icon.setAlpha(available ? 1f : .45f);
        // Only the text block is the tap target for choosing, so taps on the icon preview instead;
        // the tag uses the title for lookup.
        text.setClickable(available); text.setTag("jam.picker." + choice.title);
        if (available) {
            // Stops the preview, delivers the choice, then dismisses; the dismiss listener calls
            // preview.stop() again as well.
            text.setOnClickListener(v -> { preview.stop(); choose.accept(choice); dialog.dismiss(); });
            text.setContentDescription(choice.title);
        }
        return row;
    }

    private JamPatternPickerSheet() {}
}
