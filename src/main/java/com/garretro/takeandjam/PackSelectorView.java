/*
 * Builds a backup pack picker. A header card holds "select all" and "select none" chips and a
 * running summary. Below it sits one card per category, each with a tri-state box, a picked/total
 * count and a chevron that expands the category. Item rows are only built by fill when a category
 * is expanded, and their boxes and reference hints are registered in maps keyed by item id. Every
 * user action changes the shared PackModel.Selection first and then calls refresh, which repaints
 * every registered view from the selection and then runs the changed callback, so the views hold
 * no selection state of their own.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** 通用分类勾选树：分类 tri-state，文件级展示状态/大小。 */
final class PackSelectorView extends LinearLayout {
    private final PackModel.Selection selection;
    /**
     * Status per item id, read only in fill to choose a badge; an id with no entry gets no badge.
     */
    private final Map<String, BackupService.Status> status;
    /**
     * Runs at the end of every refresh, including the one at the end of the constructor; may be
     * null.
     */
    private final Runnable changed;
    private final TextView summary;
    private final EnumMap<PackModel.Category, SelectionBox> categoryBoxes =
            new EnumMap<>(PackModel.Category.class);
    private final EnumMap<PackModel.Category, TextView> categoryCounts =
            new EnumMap<>(PackModel.Category.class);
    /**
     * Categories whose body is currently filled; the header click adds or removes the category
     * here to decide between expanding and collapsing.
     */
    private final HashSet<PackModel.Category> expanded = new HashSet<>();
    /**
     * Filled only by fill; entries stay after a collapse and are overwritten by put under the same
     * id when the category is expanded again.
     */
    private final HashMap<String, SelectionBox> itemBoxes = new HashMap<>();
    /**
     * Each hint row's tag is its message TextView, so refresh can set the text without a second
     * map.
     */
    private final HashMap<String, LinearLayout> hints = new HashMap<>();
    private final EnumMap<PackModel.Category, LinearLayout> bodies =
            new EnumMap<>(PackModel.Category.class);

    PackSelectorView(Context context, PackModel.Selection selection,
                     Map<String, BackupService.Status> status, Runnable changed) {
        super(context);
        this.selection = selection;
        // Replacing null with an empty map lets fill call status.get without a null check.
        this.status = status == null ? Collections.<String, BackupService.Status>emptyMap() : status;
        this.changed = changed;
        //Header 卡片在顶部留 35dp 间距。
        setOrientation(VERTICAL);
        setPadding(0, dp(35), 0, 0);
        LinearLayout head = IosUi.card(context);
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(dp(16), dp(10), dp(16), dp(10));
        // Both chips change the whole selection and then refresh, so open item boxes, counts and
        // summary all follow.
        actions.addView(chip(L10n.t("全选"), () -> { selection.selectAll(); refresh(); }));
        actions.addView(chip(L10n.t("全不选"), () -> { selection.selectNone(); refresh(); }));
        summary = IosUi.text(context, "", 13, IosUi.secondary(), false);
        summary.setGravity(Gravity.END);
        summary.setTag("selector.summary");
        actions.addView(summary, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(actions);
        addView(head, new LayoutParams(-1, -2));
        // 每个分类卡片之前留 35dp 间距。
        for (PackModel.Category category : selection.categories()) {
            // A 1-pixel-wide spacer that only adds the 35dp vertical gap.
            addView(new android.view.View(context), new LayoutParams(1, dp(35)));
            LinearLayout card = IosUi.card(context);
            LinearLayout header = new LinearLayout(context);
            header.setOrientation(HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setMinimumHeight(dp(52));
            header.setPadding(dp(7), 0, dp(16), 0);
            header.setTag("selector.category." + category.name());
            SelectionBox box = new SelectionBox(context);
            categoryBoxes.put(category, box);
            box.setOnClickListener(view -> {
                // Only a fully ON category is cleared; OFF and MIXED both select everything, so
                // one click on a partly picked category completes it.
                selection.set(category, selection.state(category) != PackModel.TriState.ON);
                refresh();
            });
            header.addView(box, new LayoutParams(dp(44), dp(44)));
            header.addView(IosUi.text(context, title(category), 17, IosUi.label(), false),
                           new LayoutParams(0, -2, 1));
            TextView count = IosUi.text(context, "", 13, IosUi.secondary(), false);
            categoryCounts.put(category, count);
            header.addView(count);
            IosUi.Sym arrow = new IosUi.Sym(context, "chevron.down", IosUi.secondary());
            LayoutParams aw = new LayoutParams(dp(14), dp(14));
            aw.leftMargin = dp(9);
            header.addView(arrow, aw);
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(VERTICAL);
            bodies.put(category, body);
            header.setOnClickListener(view -> {
                // remove returns true only when the category was expanded, so one call both tests
                // and collapses.
                if (expanded.remove(category)) {
                    body.removeAllViews();
                    arrow.set("chevron.down", IosUi.secondary());
                } else {
                    expanded.add(category);
                    // Rows are created at this point, and the refresh after it paints their boxes
                    // and hints from the current selection; collapsing needs no refresh because
                    // its views are just dropped.
                    fill(category, body);
                    arrow.set("chevron.up", IosUi.secondary());
                    refresh();
                }
            });
            card.addView(header);
            card.addView(body);
            addView(card, new LayoutParams(-1, -2));
        }
        refresh();
    }

    private int dp(float value) { return IosUi.dp(getContext(), value); }

    private TextView chip(String text, Runnable action) {
        TextView button = IosUi.text(getContext(), text, 15, IosUi.accent(), false);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(14), 0, dp(14), 0);
        // The pill is inset 5dp top and bottom, so it looks 34dp tall inside the 44dp minimum
        // touch height.
        button.setBackground(new InsetDrawable(
            IosUi.shape(getContext(), IosUi.accentSoft(0.12f), 40), 0, dp(5), 0, dp(5)));
        button.setPadding(dp(14), 0, dp(14), 0);
        button.setMinimumWidth(dp(44));
        LayoutParams params = new LayoutParams(-2, -2);
        params.setMarginEnd(dp(8));
        button.setLayoutParams(params);
        IosUi.press(button, action);
        return button;
    }

    /**
     * Also used by refresh for the box's content description; any category not listed falls to the
     * settings label.
     */
    static String title(PackModel.Category category) {
        switch (category) {
            case songs: return L10n.t("歌曲");
            case playlists: return L10n.t("播放列表");
            case scores: return L10n.t("简谱");
            case sheets: return L10n.t("我的歌谱");
            case phrases: return L10n.t("乐句");
            case jam: return L10n.t("音乐库与编配");
            default: return L10n.t("设置");
        }
    }

    /**
     * For each item, adds a separator and a wrapper holding the clickable row and a hidden hint
     * row for unmet references.
     */
    private void fill(PackModel.Category category, LinearLayout body) {
        Context context = getContext();
        for (PackModel.Item item : selection.items(category)) {
            body.addView(IosUi.separator(context, 51, 16));
            LinearLayout wrap = new LinearLayout(context);
            wrap.setOrientation(VERTICAL);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(24), dp(4), dp(16), dp(4));
            row.setMinimumHeight(dp(67));
            SelectionBox box = new SelectionBox(context);
            itemBoxes.put(item.id, box);
            row.addView(box, new LayoutParams(dp(44), dp(44)));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            // An unavailable item gets a grey name and a disabled row, and refresh dims its box to
            // 0.4 alpha.
            boolean available = selection.isAvailable(item.id);
            TextView name = IosUi.text(context, item.name, 17,
                                       available ? IosUi.label() : IosUi.secondary(), false);
            // 长标题最多显示两行。
            name.setMaxLines(2);
            texts.addView(name);
            StringBuilder meta = new StringBuilder();
            // With a detail the meta line reads detail, " · ", then the formatted size; a null or
            // empty detail leaves only the size.
            if (item.detail != null && !item.detail.isEmpty()) meta.append(item.detail).append(" · ");
            meta.append(Formatter.formatFileSize(context, item.bytes));
            BackupService.Status state = status.get(item.id);
            LinearLayout metaRow = new LinearLayout(context);
            metaRow.setGravity(Gravity.CENTER_VERTICAL);
            metaRow.addView(IosUi.text(context, meta.toString(), 12, IosUi.secondary(), false));
            // NEW shows "新增", SAME "已存在", and any other status "有变更".
            if (state != null) {
                //可用项的状态标签用强调色，不可用项用灰。
                TextView badge = IosUi.text(context,
                    state == BackupService.Status.NEW ? L10n.t("新增")
                    : L10n.t(state == BackupService.Status.SAME ? "已存在" : "有变更"),
                    12, available ? IosUi.accent() : IosUi.secondary(), false);
                LayoutParams bp = new LayoutParams(-2, -2);
                bp.leftMargin = dp(6);
                metaRow.addView(badge, bp);
            }
            LayoutParams mp = new LayoutParams(-1, -2);
            mp.topMargin = dp(2);
            texts.addView(metaRow, mp);
            row.addView(texts, new LayoutParams(0, -2, 1));
            row.setOnClickListener(view -> { selection.toggle(item.id); refresh(); });
            // A disabled row ignores clicks, so an unavailable item can't be toggled from its row.
            row.setEnabled(available);
            row.setTag("selector.item");
            wrap.addView(row);
            LinearLayout hint = new LinearLayout(context);
            hint.setOrientation(HORIZONTAL);
            hint.setPadding(dp(64), 0, dp(16), dp(8)); // 对齐缩进后的名称列
            hint.setVisibility(GONE);
            // The message is drawn in a fixed orange, apart from the theme colors used elsewhere.
            TextView hintText = IosUi.text(context, "", 12, 0xFFFF9500, false);
            hint.addView(hintText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView include = IosUi.text(context, L10n.t("一并选择"), 12, IosUi.accent(), false);
            include.setPadding(dp(8), dp(4), dp(8), dp(4));
            IosUi.press(include, () -> {
                // Adds the item's unmet references to the selection; the refresh that follows then
                // hides this hint once nothing is missing.
                selection.includeReferences(item.id);
                refresh();
            });
            hint.addView(include);
            hint.setTag(hintText);
            wrap.addView(hint);
            hints.put(item.id, hint);
            body.addView(wrap);
        }
    }

    /**
     * Repaints from the selection alone: category boxes and counts, open item boxes, hint rows,
     * then the summary.
     */
    void refresh() {
        for (Map.Entry<PackModel.Category, SelectionBox> entry : categoryBoxes.entrySet()) {
            PackModel.TriState state = selection.state(entry.getKey());
            entry.getValue().state(state);
            // A category with no available item is dimmed but stays clickable.
            entry.getValue().setAlpha(selection.hasAvailable(entry.getKey()) ? 1f : 0.4f);
            entry.getValue().setContentDescription(
                title(entry.getKey()) + ", " + L10n.t(state == PackModel.TriState.ON
                    ? "已选" : (state == PackModel.TriState.MIXED ? "部分已选" : "未选")));
            // Counts come from selection.items, not itemBoxes, so collapsed categories stay
            // current; 2 selected of 5 items shows "2/5".
            int total = 0, picked = 0;
            for (PackModel.Item item : selection.items(entry.getKey())) {
                total++;
                if (selection.isSelected(item.id)) picked++;
            }
            categoryCounts.get(entry.getKey()).setText(picked + "/" + total);
        }
        for (Map.Entry<String, SelectionBox> entry : itemBoxes.entrySet()) {
            entry.getValue().state(selection.isSelected(entry.getKey())
                ? PackModel.TriState.ON : PackModel.TriState.OFF);
            entry.getValue().setAlpha(selection.isAvailable(entry.getKey()) ? 1f : 0.4f);
        }
        for (Map.Entry<String, LinearLayout> entry : hints.entrySet()) {
            // An unselected item never shows a hint, whatever its references; only a selected item
            // with unmet references does.
            int missing = selection.isSelected(entry.getKey())
                ? selection.unmetReferences(entry.getKey()).size() : 0;
            entry.getValue().setVisibility(missing > 0 ? VISIBLE : GONE);
            if (missing > 0) {
                ((TextView) entry.getValue().getTag()).setText(
                    L10n.t("关联的 {0} 项未选中，关联将不保存").replace("{0}", String.valueOf(missing)));
            }
        }
        // Both placeholders are filled after translation, with the selection's count and its byte
        // total formatted for the device.
        summary.setText(L10n.t("已选 {0} 项 · {1}")
            .replace("{0}", String.valueOf(selection.selectedCount()))
            .replace("{1}", Formatter.formatFileSize(getContext(), selection.selectedBytes())));
        // Runs after every repaint, so the owner always sees the selection as it is after the
        // change.
        if (changed != null) changed.run();
    }

    /** 勾选框：SF Symbols 风格的三态标记，强调色。 */
    private final class SelectionBox extends android.widget.FrameLayout {
        /**
         * The drawn mark; the frame around it is the clickable 44dp target.
         */
        private final IosUi.Sym symbol;

        SelectionBox(Context context) {
            super(context);
            symbol = new IosUi.Sym(context, "square", IosUi.accent());
            // The mark is hidden from accessibility; only category boxes get a content
            // description, set in refresh.
            symbol.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            //点击区保持 44dp，视觉标记缩到 18dp。
            symbol.setTranslationX(-dp(1.5f));
            addView(symbol, new android.widget.FrameLayout.LayoutParams(
                dp(18), dp(18), Gravity.CENTER));
        }

        /**
         * Maps ON to a checked square, MIXED to a minus square and OFF to an empty square.
         */
        void state(PackModel.TriState value) {
            symbol.set(value == PackModel.TriState.ON ? "checkmark.square.fill"
                : (value == PackModel.TriState.MIXED ? "minus.square.fill" : "square"),
                IosUi.accent());
            // MIXED counts as selected here too, so only OFF clears the view's selected state.
            setSelected(value != PackModel.TriState.OFF);
        }
    }
}
