/*
 * Filters the phrase library by a set of saved criteria and offers a sheet for editing them. Each
 * criterion is an option index, and 0 (or an empty style) means no restriction. `matches` and
 * `isMusicBox` read each song's phrase JSON through a cache keyed by song id. A `FilterSheet`
 * edits a draft copy of the filter and recounts matching candidates after each change. Applying
 * the sheet copies the draft back, merges its cache, saves to preferences, dismisses the dialog
 * stored by `show` and runs the caller's callback.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class PhraseFilter {
    /**
     * The constructor reads the criteria from these preferences and `save` writes them back under
     * the same keys.
     */
    final SharedPreferences preferences;
    /**
     * Maps a song id to the file's modification time, its length and its parsed JSON. A sheet's
     * draft starts with a copy of this cache, and `apply` merges the draft's cache back in.
     */
    private final HashMap<String, Cached> cache = new HashMap<>();
    /**
     * Each value indexes the label and value tables in `matches`, `tags` and the sheet, so it must
     * stay within the range the constructor clamps to.
     */
    int source, instrument, meter, bars, notation, lengthGroup;
    boolean favorite;
    String style;
    /**
     * Set by `show` and dismissed by the sheet's `apply`, so applying only works after `show` has
     * run.
     */
    Dialog dialog;
    /**
     * Clamping keeps stored values in range: a stored `phraseInstrument` of 12 becomes 8 and -3
     * becomes 0, so later array lookups cannot go out of bounds.
     */
    PhraseFilter(SharedPreferences preferences) {
        this.preferences = preferences;
        source = Math.max(0, Math.min(4, preferences.getInt("phraseSource", 0)));
        instrument = Math.max(0, Math.min(8, preferences.getInt("phraseInstrument", 0)));
        meter = Math.max(0, Math.min(4, preferences.getInt("phraseMeter", 0)));
        bars = Math.max(0, Math.min(5, preferences.getInt("phraseBars", 0)));
        favorite = preferences.getBoolean("phraseFavorite", false); style = preferences.getString("phraseStyle", "");
        notation = Math.max(0, Math.min(3, preferences.getInt("phraseNotation", 0)));
        lengthGroup = Math.max(0, Math.min(3, preferences.getInt("phraseLengthGroup", 0)));
    }

    /**
     * The favorite check runs first. When every other criterion is unset, the phrase file is never
     * read. Any failure to read or parse the phrase makes the song not match.
     */
    boolean matches(MusicStore store, MusicStore.Song song) {
        if (favorite && !song.favorite) return false;
        if (source == 0 && instrument == 0 && meter == 0 && bars == 0 &&
        notation == 0 && lengthGroup == 0 && style.isEmpty()) return true;
        try {
            File file = new File(store.directory, song.phrase);
            Cached cached = cache.get(song.id);
            // A song is parsed once when it has no entry. After that, only non-builtin songs are
            // parsed again, when their file's modification time or length has changed. Builtin
            // entries are reused as they are.
            if (cached == null || !song.builtin && (cached.modified() != file.lastModified() ||
            cached.length() != file.length())) {
                cached = new Cached(file.lastModified(), file.length(), store.readPhrase(song));
                cache.put(song.id, cached);
            }
            JSONObject take = cached.json();
            // Filter option index -> instrument fallback group, beats per bar and bar count
            int[] instruments = {-1, 0, 1, 2, 3, 5, 6, 7, -2}; int[] meters = {0, 2, 3, 4, 6}; int[] barCounts = {0, 1, 2, 4, 8, 16};
            String sourceKind = take.optString("sourceKind");
            // "builtin" gives 3 and "user-pattern" gives 4. Otherwise a positive scoreID gives 2
            // and a scoreID of zero or less gives 1. With no scoreID the result is -1, which fails
            // every non-zero source option.
            int sourceIndex = sourceKind.equals("builtin") ? 3 : sourceKind.equals("user-pattern") ? 4 :
            take.has("scoreID") ? take.optInt("scoreID") > 0 ? 2 : 1 : -1;
            String patternKind = take.optString("patternKind"); int instrument = CircleAudio.Take.instrument(take);
            boolean drums = LocalInstrumentCatalog.drums(instrument); int group = LocalInstrumentCatalog.fallback(instrument);
            // Drums take precedence and give 3. "melody" or a positive scoreID gives 2, and
            // "chord" or any scoreID gives 1. For example, an empty patternKind with scoreID 0
            // gives 1, and a take with none of these gives -1, which fails every notation option.
            int notationKind = patternKind.equals("drums") || drums ? 3 : (patternKind.equals("melody") || take.
            optInt("scoreID") > 0 ? 2 : (patternKind.equals("chord") || take.has("scoreID") ? 1 : -1));
            // This local shadows the `bars` field, which is reached below as `this.bars`. A
            // missing count becomes -1 and fails every length group through the `bars <= 0` test.
            int bars = take.optInt("bars", -1);
            // Instruments not covered by the guitar, bass and drum options
            boolean other = group >= 0 && group != 1 && group != 6 && !drums && group != 14;
            // Length groups cover 1–4, 5–8 and 9 or more bars. For example, a 6-bar take passes
            // only group 2 and the unrestricted option 0.
            if (notation != 0 && notation != notationKind || lengthGroup != 0 && (bars <= 0 ||
            (lengthGroup == 1 && bars > 4) || (lengthGroup == 2 && (bars < 5 || bars > 8)) ||
            (lengthGroup == 3 && bars < 9))) return false;
            if (!style.isEmpty() && !style.equals(take.optString("style"))) return false;
            if (source != 0 && sourceIndex != source) return false;
            // Option 8 accepts "other" takes, option 7 also accepts drums and option 6 also
            // accepts group 14. Every option otherwise needs the fallback group to equal
            // `instruments[option]`; for example, option 3 requires group 2.
            if (this.instrument != 0 && !(this.instrument == 8 && other) && !(this.instrument == 7 && drums) && !
            (this.instrument == 6 && group == 14) && group != instruments[this.instrument]) return false;
            // Option 4 requires exactly 6 beats. A take without "beats" reads as -1 and fails any
            // meter option.
            if (meter != 0 && take.optInt("beats", -1) != meters[meter]) return false;
            // This checks an exact count, separately from `lengthGroup`. For example, option 3
            // needs exactly 4 bars, and both filters must pass.
            return this.bars == 0 || take.optInt("bars", -1) == barCounts[this.bars];
        } catch (Exception ignored) { return false; }
    }

    /**
     * Uses the same cache refresh as `matches` but ignores the filter fields. It returns true for
     * sourceKind "music-box", or for instrument 5 with a positive scoreID. Read failures give
     * false.
     */
    boolean isMusicBox(MusicStore store, MusicStore.Song song) {
        try {
            File file = new File(store.directory, song.phrase);
            Cached cached = cache.get(song.id);
            if (cached == null || !song.builtin && (cached.modified() != file.lastModified() ||
            cached.length() != file.length())) {
                cached = new Cached(file.lastModified(), file.length(), store.readPhrase(song));
                cache.put(song.id, cached);
            }
            JSONObject take = cached.json();
            return "music-box".equals(take.optString("sourceKind")) ||
            take.optInt("instrument", -1) == 5 && take.optInt("scoreID") > 0;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Builds one removable tag per active criterion in a fixed order. Each clear action resets
     * only that field on this filter and does not save it.
     */
    List<FilterTag> tags() {
        ArrayList<FilterTag> tags = new ArrayList<>();
        // The field value indexes the label array directly, and index 0 is never used because that
        // value is skipped.
        if (instrument != 0) tags.add(new FilterTag(L10n.t(new String[] {"", "钢琴", "吉他", "尤克里里", "竖琴",
        "八音盒", "贝斯", "鼓", "其他"}[instrument]), () -> instrument = 0));
        if (notation != 0) tags.add(new FilterTag(L10n.t(new String[] {"", "和弦谱", "旋律谱", "节奏谱"}[notation]),
        () -> notation = 0));
        // Meter labels are shown as they are, without localisation.
        if (meter != 0) tags.add(new FilterTag(new String[] {"", "2/4", "3/4", "4/4", "6/8"}[meter], () -> meter = 0));
        if (lengthGroup != 0) tags.add(new FilterTag(L10n.t(new String[] {"", "≤4小节", "5–8小节", "9小节+"}[lengthGroup]),
        () -> lengthGroup = 0));
        if (source != 0) tags.add(new FilterTag(L10n.t(new String[] {"", "五度圈和弦乐句", "八音盒乐句", "内置练习乐句",
        "自存练习乐句"}[source]), () -> source = 0));
        if (bars != 0) tags.add(new FilterTag(L10n.t(new String[] {"", "1小节", "2小节", "4小节", "8小节", "16小节"}[bars]),
        () -> bars = 0));
        if (favorite) tags.add(new FilterTag(L10n.t("只看收藏乐句"), () -> favorite = false));
        if (!style.isEmpty()) tags.add(new FilterTag(L10n.t(style), () -> style = ""));
        return tags;
    }

    /**
     * The sheet works on candidates the caller supplies. `updated` runs only when the sheet is
     * applied, not when the dialog is closed any other way.
     */
    void show(Activity activity, MusicStore store, List<MusicStore.Song> candidates, Runnable updated) {
        FilterSheet sheet = new FilterSheet(activity, store, candidates, updated);
        sheet.rebuild();
        dialog = IosSheet.showLibraryFilter(activity, L10n.t("筛选乐句"), sheet.content, sheet.footer);
    }

    /**
     * Favorite and style count here too, because each adds a tag.
     */
    int activeCount() { return tags().size(); }
    void save() { save(null); }
    /**
     * Writes every criterion. The shelf key is written only when a shelf is given, and `apply()`
     * stores the changes without blocking.
     */
    void save(String shelf) {
        SharedPreferences.Editor editor = preferences.edit().putInt("phraseNotation", notation).
        putInt("phraseLengthGroup", lengthGroup).putInt("phraseSource", source).
        putInt("phraseInstrument", instrument).putInt("phraseMeter", meter).
        putInt("phraseBars", bars).putBoolean("phraseFavorite", favorite).putString("phraseStyle", style);
        if (shelf != null) editor.putString("phraseShelf", shelf); editor.apply();
    }

    /**
     * Stores the file's modification time and length alongside the parse so changes to non-builtin
     * files can be detected.
     */
    private record Cached(long modified, long length, JSONObject json) { }

    record FilterTag(String title, Runnable clear) { }

    /**
     * Edits a separate draft filter, so closing the sheet without applying leaves the live filter
     * and its preferences untouched.
     */
    private final class FilterSheet {
        final Activity activity; final MusicStore store; final List<MusicStore.Song> candidates; final Runnable updated;
        final LinearLayout content, footer; final TextView apply; PhraseFilter draft;
        FilterSheet(Activity activity, MusicStore store, List<MusicStore.Song> candidates, Runnable updated) {
            this.activity = activity; this.store = store; this.candidates = candidates; this.updated = updated;
            // The draft is built from the same preferences, then given the live values, which may
            // differ from the saved ones after tags are cleared. Copying the cache lets the live
            // counts reuse JSON that has already been parsed.
            draft = new PhraseFilter(preferences); draft.source = source; draft.instrument = instrument;
            draft.meter = meter; draft.bars = bars; draft.notation = notation; draft.lengthGroup = lengthGroup;
            draft.favorite = favorite; draft.style = style; draft.cache.putAll(cache); content = ParityUi.column(activity);
            content.setPadding(dp(20), dp(3), dp(20), dp(18)); footer = ParityUi.row(activity);
            footer.setPadding(dp(20), dp(12), dp(20), dp(8));
            // Resets only the draft. `rebuild` then redraws every group and recounts.
            TextView reset = action(L10n.t("重置"), false, () -> { draft.lengthGroup = 0; draft.notation = 0;
                draft.bars = 0; draft.meter = 0; draft.instrument = 0; draft.source = 0; draft.favorite = false;
                draft.style = ""; rebuild(); });
            reset.setTag("phrase.filterReset"); footer.addView(reset, new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The title stays empty until `updateCount` fills in the match count.
            apply = action("", true, this::apply); apply.setTag("phrase.filterApply");
            LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            applyParams.setMarginStart(dp(12)); footer.addView(apply, applyParams);
        }
        int dp(int value) { return IosUi.dp(activity, value); }
        TextView action(String title, boolean primary, Runnable run) { TextView view = IosUi.weighted(activity, title, 15,
        primary ? Color.WHITE : IosUi.accent(), 600); view.setGravity(Gravity.CENTER); view.setMinimumHeight(dp(48));
        view.setPadding(dp(8), dp(8), dp(8), dp(8)); view.setBackground(IosUi.shape(activity, primary ? IosUi.accent()
        : IosUi.accentSoft(0.14f), 24)); IosUi.describe(view, title); IosUi.press(view, run); return view; }
        /**
         * Clears and redraws every group from the draft's current values, ending with a recount.
         */
        void rebuild() { content.removeAllViews();
            group("乐器", "instrument", new String[] {"全部", "鼓", "吉他", "贝斯", "其他"}, new int[] {0, 7, 2, 6, 8},
            draft.instrument, value -> draft.instrument = value);
            group("谱型", "notation", new String[] {"全部", "和弦谱", "旋律谱", "节奏谱"}, draft.notation,
            value -> draft.notation = value);
            String[] signatures = {"全部", "2/4", "3/4", "4/4", "6/8"}; int[] beats = {0, 2, 3, 4, 6};
            // Offer only meters found among cached candidates, plus 4/4 when none is known
            TreeSet<Integer> visible = new TreeSet<>(); visible.add(0);
            // This reads the live filter's cache, so candidates never parsed there add nothing.
            // For example, cached beats of 3 and 6 make the visible set {0, 2, 4}.
            for (MusicStore.Song item : candidates) {
                Cached cached = cache.get(item.id); if (cached == null) continue;
                for (int m = 1; m < beats.length; m++) if (cached.json().optInt("beats") == beats[m]) visible.add(m);
            }
            // With no meter found, 4/4 (index 3) is offered. The current meter is kept so the
            // selected option is still shown.
            if (visible.size() == 1) visible.add(3); if (draft.meter != 0) visible.add(draft.meter);
            group("拍号", "meter", visible.stream().map(value -> signatures[value]).toArray(String[]::new),
            visible.stream().mapToInt(Integer::intValue).toArray(), draft.meter, value -> draft.meter = value);
            group("长度", "length", new String[] {"全部", "≤4小节", "5–8小节", "9小节+"}, draft.lengthGroup,
            value -> draft.lengthGroup = value);
            // This group shares the "instrument" key and the draft field with the first group, so
            // picking here must also clear the highlight there.
            group("乐句乐器", "instrument", new String[] {"钢琴", "尤克里里", "竖琴", "八音盒"}, new int[] {1, 3, 4, 5},
            draft.instrument, value -> draft.instrument = value);
            group("乐句来源", "source", new String[] {"全部", "五度圈和弦乐句", "八音盒乐句", "内置练习乐句", "自存练习乐句"},
            draft.source, value -> draft.source = value);
            group("事件小节数", "bars", new String[] {"全部", "1小节", "2小节", "4小节", "8小节", "16小节"}, draft.bars,
            value -> draft.bars = value);
            // Position 0 is the "all" entry, followed by unique sorted style names. A saved style
            // not in the catalogue is appended so its index can still be found.
            TreeSet<String> styleSet = new TreeSet<>(); for (CircleStyles.Style item : CircleStyles.ALL) styleSet.add(item.name());
            ArrayList<String> styles = new ArrayList<>(); styles.add("全部谱式"); styles.addAll(styleSet);
            if (!draft.style.isEmpty() && !styles.contains(draft.style)) styles.add(draft.style);
            PracticeDialog.choices(activity, content, "谱式", styles.toArray(new String[0]),
            draft.style.isEmpty() ? 0 : styles.indexOf(draft.style)).setOnItemSelectedListener(
            new android.widget.AdapterView.OnItemSelectedListener() { public void onItemSelected(android.widget.
            AdapterView<?> parent, View view, int pos, long id) { draft.style = pos == 0 ? "" : styles.get(pos);
            updateCount(); } public void onNothingSelected(android.widget.AdapterView<?> parent) { } });
            // Toggling the checkbox updates the draft and the count straight away.
            CheckBox checkbox = new CheckBox(activity); checkbox.setText(L10n.t("只看收藏乐句")); checkbox.setTextColor(IosUi.label());
            checkbox.setChecked(draft.favorite); checkbox.setMinimumHeight(dp(48)); checkbox.setOnCheckedChangeListener((view, value) ->
            { draft.favorite = value; updateCount(); }); content.addView(checkbox); updateCount(); }
        /**
         * Uses each label's position as its option value.
         */
        void group(String title, String key, String[] labels, int selected, IntConsumer set) {
            int[] values = new int[labels.length]; for (int index = 0; index < values.length; index++) values[index] = index; group(title, key, labels, values, selected, set); }
        void group(String title, String key, String[] labels, int[] values, int selected, IntConsumer set) {
            TextView heading = IosUi.weighted(activity, L10n.t(title), 15, IosUi.label(), 600);
            content.addView(heading, IosUi.lp(activity, -1, -2, 0, content.getChildCount() == 0 ? 0 : 12, 0, 4));
            // For example, 5 labels in 4 columns take two rows, and the second row is padded with
            // 3 blank Views so every cell keeps an equal weight.
            int columns = activity.getResources().getConfiguration().fontScale >= 1.35f || key.equals("source") ? 2 : 4;
            for (int index = 0; index < labels.length; index += columns) {
                LinearLayout row = ParityUi.row(activity); row.setGravity(Gravity.CENTER_VERTICAL);
                for (int column = 0; column < columns; column++) { int valueIndex = index + column;
                    View cell; if (valueIndex >= labels.length) cell = new View(activity); else { int value = values[valueIndex];
                        String label = L10n.t(labels[valueIndex]); TextView choice = IosUi.text(activity, label, 14,
                        value == selected ? IosUi.accent() : IosUi.label(), false); choice.setGravity(Gravity.CENTER);
                        choice.setMinimumHeight(dp(44)); choice.setPadding(dp(4), dp(5), dp(4), dp(5));
                        choice.setBackground(tileFill(value == selected)); choice.setSelected(value == selected);
                        choice.setTag("phrase.option." + key + "." + value); IosUi.describe(choice, label);
                        // A tap stores the value in the draft, restyles its group and recounts the
                        // matches.
                        IosUi.press(choice, () -> { set.accept(value); updateSelection(row, key, value); updateCount(); }); cell = choice; }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); if (column > 0) params.setMarginStart(dp(8));
                    row.addView(cell, params); }
                row.setTag("phrase.group." + key); content.addView(row, IosUi.lp(activity, -1, -2, 0, index == 0 ? 0 : 2, 0, 0)); } }
        /**
         * The vertical inset leaves 4dp gaps between rows of tiles.
         */
        android.graphics.drawable.Drawable tileFill(boolean selected) { return new android.graphics.drawable.InsetDrawable(
        IosUi.shape(activity, selected ? IosUi.accentSoft(0.14f) : IosUi.tertiaryFill(), 10), 0, dp(4), 0, dp(4)); }
        /**
         * Scans every row tagged with this group's key, not just the tapped row, so both
         * instrument groups change together. Only the tile tagged with the selected value is
         * highlighted.
         */
        void updateSelection(LinearLayout row, String key, int selected) { String tag = String.valueOf(row.getTag());
            for (int index = 0; index < content.getChildCount(); index++) { View group = content.getChildAt(index);
            if (!(group instanceof LinearLayout layout) || !tag.equals(layout.getTag())) continue;
            for (int column = 0; column < layout.getChildCount(); column++) { View child = layout.getChildAt(column);
            if (!(child instanceof TextView item)) continue; boolean active = ("phrase.option." + key + "." + selected).equals(item.getTag());
            item.setSelected(active); item.setTextColor(active ? IosUi.accent() : IosUi.label()); item.setBackground(tileFill(active)); } } }
        /**
         * Runs the draft's `matches` over every candidate, which can parse phrase files. With no
         * matches the apply button is disabled and dimmed.
         */
        void updateCount() { int count = 0; for (MusicStore.Song candidate : candidates) if (draft.matches(store, candidate)) count++;
            String title = L10n.t("查看 {0} 个乐句").replace("{0}", String.valueOf(count)); apply.setText(title);
            apply.setContentDescription(title); apply.setEnabled(count > 0); apply.setAlpha(count > 0 ? 1 : 0.4f); }
        /**
         * `dialog` must already be set by `show`. The draft's criteria and newly parsed entries
         * become live, and the filter is saved without a shelf before the callback runs.
         */
        void apply() { source = draft.source; instrument = draft.instrument; meter = draft.meter; bars = draft.bars;
            notation = draft.notation; lengthGroup = draft.lengthGroup; favorite = draft.favorite; style = draft.style;
            cache.putAll(draft.cache); save(); dialog.dismiss(); updated.run(); } }
}
