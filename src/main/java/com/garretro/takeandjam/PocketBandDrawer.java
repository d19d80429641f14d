/*
 * Builds a sliding side panel over a host FrameLayout that lists library entries, filters them by
 * a search field, and offers open, rename, delete and create actions. toggle builds an overlay
 * holding a scrim and the panel. It hides the host's existing children from focus and
 * accessibility, recording their prior state in covered, and slides the panel in. close hides the
 * keyboard and either animates the panel out or calls finishClose directly; finishClose removes
 * the overlay, restores the recorded child state and earlier focus, and nulls every view field, so
 * showing() simply tests overlay. render rebuilds the rows from library.entries(query) whenever
 * the query changes or an entry is renamed or deleted, and the closing flag lets toggle reverse an
 * unfinished close.
 */
package com.garretro.takeandjam;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class PocketBandDrawer {
    /**
     * Shared by the scrim fade and the panel slide so both end together; only the panel's
     * animation carries the end action.
     */
    private static final long TRANSITION_DURATION_MS = 220L;
    private static final DecelerateInterpolator EASE_OUT = new DecelerateInterpolator();
    private final PageActivity activity;
    private final PocketBandLibrary library;
    /**
     * Id of the entry now open, compared against each entry id to highlight its row and to detect
     * that the deleted entry was the open one.
     */
    private final Supplier<String> current;
    /**
     * Returns whether the entry was opened; the drawer closes only on true and otherwise stays up.
     */
    private final Predicate<String> open;
    private final Runnable create;
    /**
     * Read when a menu item is chosen and again when a dialog is confirmed, so a change while a
     * dialog is up still blocks the edit.
     */
    private final BooleanSupplier canEdit;
    private final Runnable deletedCurrent;
    /**
     * One record per host child present at open time; restored and cleared in finishClose.
     */
    private final List<Covered> covered = new ArrayList<>();
    private FrameLayout overlay;
    private FrameLayout panelHost;
    private View scrim;
    private LinearLayout rows;
    private EditText search;
    private View closeButton;
    /**
     * Reset to empty on every fresh open and passed unchanged, untrimmed, to library.entries.
     */
    private String query = "";
    /**
     * Focus holders captured at open so finishClose can hand focus back if they are still shown.
     */
    private View keyboardFocus;
    private View accessibilityFocus;
    /**
     * True from the start of an animated close until finishClose runs or toggle reverses it.
     */
    private boolean closing;

    PocketBandDrawer(
        PageActivity activity,
        PocketBandLibrary library,
        Supplier<String> current,
        Predicate<String> open,
        Runnable create,
        BooleanSupplier canEdit,
        Runnable deletedCurrent
    ) {
        this.activity = activity;
        this.library = library;
        this.current = current;
        this.open = open;
        this.create = create;
        this.canEdit = canEdit;
        this.deletedCurrent = deletedCurrent;
    }

    /**
     * Colours follow the custom theme when it is active, otherwise fixed constants.
     */
    private int ink() { return StyleThemes.custom() ? IosUi.label() : 0xff171c29; }

    private int secondary() { return StyleThemes.custom() ? IosUi.secondary() : 0x993c3c43; }

    private int fill() { return StyleThemes.custom() ? IosUi.fillBg() : 0xfff2f2f7; }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) = round(44.0) = 44 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    boolean showing() { return overlay != null; }

    /**
     * Returns true whenever a drawer is showing, even one already closing, which is what lets
     * toggle stop after calling it; false only when nothing is open.
     */
    boolean close() {
        if (!showing()) return false;
        if (closing) return true;
        activity.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(search.getWindowToken(), 0);
        // Removes at once when animators are off or the panel has no layout yet, since
        // offscreenTranslation would work from zero bounds.
        if (!ValueAnimator.areAnimatorsEnabled() || !panelHost.isLaidOut()) finishClose();
        else {
            closing = true;
            // For the slide out, the overlay subtree is hidden from accessibility, focus is
            // blocked, and the overlay itself takes focus so no row or the search field keeps
            // input.
            overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            overlay.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            overlay.setFocusableInTouchMode(true);
            overlay.requestFocus();
            animateDrawer(false);
        }
        return true;
    }

    private void finishClose() {
        ViewParent parent = overlay.getParent();
        // Removes only when still attached to a ViewGroup parent.
        if (parent instanceof ViewGroup group) group.removeView(overlay);
        // Restore the host children hidden while the drawer was open.
        for (Covered item : covered) {
            item.view().setImportantForAccessibility(item.accessibility());
            item.view().setFocusable(item.focusable());
            // Descendant focusability is restored only for ViewGroups, matching the 0 recorded for
            // plain views.
            if (item.view() instanceof ViewGroup group) group.setDescendantFocusability(item.descendants());
        }
        covered.clear();
        // isShown is false once a view is detached or hidden, so stale focus targets are skipped.
        if (keyboardFocus != null && keyboardFocus.isShown()) keyboardFocus.requestFocus();
        if (accessibilityFocus != null && accessibilityFocus.isShown()) accessibilityFocus.performAccessibilityAction(
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
            null
        );
        // Nulling overlay makes showing() false; nulling rows turns later render calls into
        // no-ops.
        overlay = null;
        panelHost = null;
        scrim = null;
        closeButton = null;
        rows = null;
        search = null;
        keyboardFocus = null;
        accessibilityFocus = null;
        closing = false;
    }

    /**
     * Distance that moves the panel fully past its start edge. LTR with right 300 gives -300,
     * putting its right edge at 0; RTL with overlay width 1080 and left 760 gives 320, putting its
     * left edge at 1080.
     */
    private float offscreenTranslation() {
        return overlay.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
            ? overlay.getWidth() - panelHost.getLeft()
            : -panelHost.getRight();
    }

    private void animateDrawer(boolean opening) {
        // Cancelling first lets a reversal start from the panel's current position, and a
        // cancelled slide does not run its withEndAction, so a reversed close never reaches
        // finishClose.
        panelHost.animate().cancel();
        scrim.animate().cancel();
        float endX = opening ? 0 : offscreenTranslation();
        float endAlpha = opening ? 1 : 0;
        Runnable finish = opening ? this::focusCloseButton : this::finishClose;
        // With animators disabled the end state is applied and the finish step runs synchronously.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            panelHost.setTranslationX(endX);
            scrim.setAlpha(endAlpha);
            finish.run();
            return;
        }
        scrim.animate().alpha(endAlpha).setDuration(TRANSITION_DURATION_MS).setInterpolator(EASE_OUT).start();
        panelHost.animate().translationX(endX).setDuration(TRANSITION_DURATION_MS).setInterpolator(EASE_OUT)
            .withEndAction(finish).start();
    }

    /**
     * Moves accessibility focus to the close button only after opening completes, only if some
     * host view held accessibility focus before opening, only while the button is attached, and
     * only if nothing inside the overlay already holds it.
     */
    private void focusCloseButton() {
        if (!closing && accessibilityFocus != null && closeButton.isAttachedToWindow()
            && findAccessibilityFocus(overlay) == null) closeButton.performAccessibilityAction(
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
            null
        );
    }

    /**
     * Three cases: an unfinished close is reversed into opening, a showing drawer is closed,
     * otherwise a new drawer is built.
     */
    void toggle(FrameLayout host) {
        if (closing) {
            // Undoes the accessibility and focus settings close applied and returns focus to the
            // panel before sliding back in.
            closing = false;
            overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            overlay.setFocusableInTouchMode(false);
            overlay.setFocusable(View.NOT_FOCUSABLE);
            panelHost.requestFocus();
            animateDrawer(true);
            return;
        }
        if (close()) return;
        query = "";
        // The overlay swallows every touch while closing so rows can't be tapped mid-slide; being
        // clickable, it also keeps touches from falling through to the host.
        overlay = new FrameLayout(activity) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return closing || super.onInterceptTouchEvent(event);
            }
        };
        overlay.setTag("pocketBand.drawer");
        overlay.setClickable(true);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        scrim = new View(activity);
        // Translucent full-size scrim; activating it closes the drawer.
        scrim.setBackgroundColor(0x38000000);
        scrim.setTag("drawer.scrim");
        ParityUi.action(scrim, L10n.t("关闭资料库"), this::close);
        overlay.addView(scrim, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        FrameLayout panel = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Width is the smaller of a dp cap and a share of the parent width. At parent 1000
                // px, density 2, normal font scale: min(720, round(1012 × 0.76) = 769) = 720 px.
                // The height spec passes through unchanged.
                boolean accessibilityScale = getResources().getConfiguration().fontScale >= 1.35f;
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                    Math.min(
                        dp(accessibilityScale ? 420 : 360),
                        Math.round((MeasureSpec.getSize(widthSpec) + dp(6)) * (accessibilityScale ? .9f : .76f))
                    ),
                    MeasureSpec.EXACTLY
                ), heightSpec);
            }
        };
        panelHost = panel;
        panel.setBackground(IosUi.shape(activity, StyleThemes.custom() ? IosUi.cardBg() : 0xffffffff, 20));
        panel.setClipToOutline(true);
        panel.setElevation(dp(9));
        panel.setClickable(true);
        // Lets the panel take focus at open and on reversal, pulling it away from the host.
        panel.setFocusableInTouchMode(true);
        panel.setAccessibilityPaneTitle(L10n.t("口袋乐队"));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(8), dp(12), dp(12));
        panel.addView(body, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label(L10n.t("口袋乐队"), 20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setMaxLines(1);
        // Shrinks the title between 12 and 20 sp so it stays on one line.
        title.setAutoSizeTextTypeUniformWithConfiguration(12, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        closeButton = iconButton("xmark", secondary());
        closeButton.setTag("pocketBand.drawer.close");
        ParityUi.action(closeButton, L10n.t("关闭资料库"), this::close);
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
        body.addView(header, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        LinearLayout searchRow = new LinearLayout(activity);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(dp(12), 0, dp(4), 0);
        searchRow.setBackground(IosUi.shape(activity, fill(), 12));
        searchRow.addView(new IosUi.Sym(activity, "magnifyingglass", secondary()), new LinearLayout.LayoutParams(dp(16), dp(16)));
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(13);
        search.setTextColor(ink());
        search.setHintTextColor(secondary());
        search.setHint(L10n.t("搜索口袋乐队文件"));
        search.setContentDescription(L10n.t("搜索口袋乐队文件"));
        search.setTag("pocketBand.drawer.search");
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(44), 1));
        View clear = iconButton("xmark.circle.fill", secondary());
        clear.setTag("pocketBand.drawer.clearSearch");
        // Clearing fires onTextChanged, which hides this button and re-renders.
        ParityUi.action(clear, L10n.t("清除搜索"), () -> search.setText(""));
        clear.setVisibility(View.GONE);
        searchRow.addView(clear, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dp(44));
        searchParams.topMargin = dp(10);
        body.addView(searchRow, searchParams);
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        // Zero height with weight 1 makes the list fill the space left between the search row and
        // the footer.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1
        );
        scrollParams.topMargin = dp(10);
        body.addView(scroll, scrollParams);
        TextView footer = label("+  " + L10n.t("新的编排"), 15);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(IosUi.accent());
        footer.setTag("pocketBand.drawer.footer");
        footer.setBackground(IosUi.shape(activity, HomeScreen.alpha(IosUi.accent(), .06f), 14));
        ParityUi.action(footer, L10n.t("新的编排"), () -> {
            // Closes first so create runs with the drawer already on its way out.
            close();
            create.run();
        });
        body.addView(footer, new LinearLayout.LayoutParams(-1, dp(44)));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every keystroke re-renders straight from the library.
                query = text.toString();
                clear.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
                render();
            }

            @Override
            public void afterTextChanged(Editable value) {}
        });
        search.setOnEditorActionListener((view, actionId, event) -> {
            // Filtering is already live, so the search key only dismisses the keyboard.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            activity.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(search.getWindowToken(), 0);
            return true;
        });
        // The host's first child must already exist; its padding sets the panel's margins so the
        // panel sits inside that child's padded area, with 68 dp extra at the top and 28 dp at the
        // bottom.
        View border = host.getChildAt(0);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.START
        );
        panelParams.setMargins(
            border.getPaddingLeft() + dp(6),
            border.getPaddingTop() + dp(68),
            border.getPaddingRight(),
            border.getPaddingBottom() + dp(28)
        );
        overlay.addView(panel, panelParams);
        // Lift the panel above the on-screen keyboard when it is visible.
        overlay.setOnApplyWindowInsetsListener((view, insets) -> {
            // Before API 30 the bottom margin keeps its open-time value.
            if (Build.VERSION.SDK_INT >= 30) {
                int imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
                // Example: keyboard inset 800 px at density 2 gives an 816 px margin; when the
                // keyboard hides, the margin returns to the open-time value.
                int bottom = imeBottom > 0
                    ? imeBottom + dp(8)
                    : border.getPaddingBottom() + dp(28);
                // Requests layout only on an actual change, since insets are dispatched
                // repeatedly.
                if (params.bottomMargin != bottom) {
                    params.bottomMargin = bottom;
                    panel.setLayoutParams(params);
                }
            }
            return insets;
        });
        // Captured before the children are covered, because blocking their descendants can clear
        // focus.
        keyboardFocus = host.findFocus();
        accessibilityFocus = findAccessibilityFocus(host);
        // The overlay is added after this loop, so it never lands in covered.
        for (int index = 0; index < host.getChildCount(); index++) {
            View child = host.getChildAt(index);
            ViewGroup group = child instanceof ViewGroup value ? value : null;
            covered.add(new Covered(
                child,
                child.getImportantForAccessibility(),
                child.getFocusable(),
                group == null ? 0 : group.getDescendantFocusability()
            ));
            child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            if (group != null) group.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            child.setFocusable(View.NOT_FOCUSABLE);
        }
        boolean animate = ValueAnimator.areAnimatorsEnabled();
        if (animate) {
            scrim.setAlpha(0f);
            // Falls back to 420 dp when the host has not been measured yet, so the panel still
            // starts past the start edge.
            int width = host.getWidth() > 0 ? host.getWidth() : dp(420);
            panel.setTranslationX(host.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? width : -width);
            // One-shot listener: once real bounds exist, it sets the exact offscreen position and
            // starts the slide in. It is skipped if a close has begun or a newer panel replaced
            // this one.
            panel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(
                    View view,
                    int left,
                    int top,
                    int right,
                    int bottom,
                    int oldLeft,
                    int oldTop,
                    int oldRight,
                    int oldBottom
                ) {
                    view.removeOnLayoutChangeListener(this);
                    if (view == panelHost && !closing) {
                        view.setTranslationX(offscreenTranslation());
                        animateDrawer(true);
                    }
                }
            });
        }
        host.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // Makes the insets listener run now so the keyboard margin is right from the start.
        overlay.requestApplyInsets();
        render();
        panel.requestFocus();
        // Without animation no end action calls focusCloseButton, so it is posted for after
        // layout; the identity check drops it if the drawer was closed or rebuilt in between.
        if (!animate && accessibilityFocus != null) {
            View focusTarget = closeButton;
            focusTarget.post(() -> {
                if (focusTarget == closeButton) focusCloseButton();
            });
        }
    }

    /**
     * Depth-first search returning the first accessibility-focused view, or null.
     */
    private static View findAccessibilityFocus(View root) {
        if (root.isAccessibilityFocused()) return root;
        if (root instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) {
            View found = findAccessibilityFocus(group.getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }

    private View iconButton(String symbol, int color) {
        FrameLayout button = new FrameLayout(activity);
        IosUi.Sym icon = new IosUi.Sym(activity, symbol, color);
        // Keeps the icon out of the accessibility tree so the container is the only node
        // announced.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        button.addView(icon, new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        return button;
    }

    private TextView label(String value, int sp) {
        TextView result = new TextView(activity);
        result.setText(value);
        result.setTextSize(sp);
        result.setTextColor(ink());
        result.setGravity(Gravity.CENTER_VERTICAL);
        return result;
    }

    private void render() {
        // rows is null once the drawer has closed, so a late rename or delete just skips
        // rebuilding.
        if (rows == null) return;
        rows.removeAllViews();
        List<PocketBandLibrary.Entry> entries = library.entries(query);
        if (entries.isEmpty()) {
            // A blank query after trimming picks the nothing-stored text; otherwise the no-match
            // text.
            TextView empty = label(L10n.t(query.trim().isEmpty() ? "还没有口袋乐队文件" : "没有找到匹配的内容"), 15);
            empty.setTextColor(secondary());
            empty.setPadding(0, dp(12), 0, dp(12));
            empty.setTag("pocketBand.drawer.empty");
            rows.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        }
        for (PocketBandLibrary.Entry entry : entries) {
            // current is read once per row, so the highlight reflects the open entry at render
            // time.
            boolean active = entry.id().equals(current.get());
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The active row gets a tinted background and an accent marker; inactive markers stay
            // transparent but keep their 3 dp width so names line up.
            if (active) row.setBackground(IosUi.shape(activity, HomeScreen.alpha(IosUi.accent(), .08f), 12));
            View marker = new View(activity);
            marker.setBackground(IosUi.shape(activity, active ? IosUi.accent() : Color.TRANSPARENT, 2));
            row.addView(marker, new LinearLayout.LayoutParams(dp(3), dp(34)));
            LinearLayout itemContent = new LinearLayout(activity);
            itemContent.setGravity(Gravity.CENTER_VERTICAL);
            itemContent.setPadding(dp(7), dp(7), 0, dp(7));
            itemContent.setMinimumHeight(dp(56));
            itemContent.setTag("pocketBand.file." + entry.id());
            itemContent.setSelected(active);
            itemContent.setContentDescription(entry.name());
            FrameLayout icon = new FrameLayout(activity);
            icon.setBackground(IosUi.shape(activity, 0x12ff9500, 10));
            icon.addView(
                JamSymbols.view(activity, "music.note.list", 0xffff9500),
                new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER)
            );
            itemContent.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(32)));
            TextView name = label(entry.name(), 15);
            name.setMaxLines(2);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1);
            nameParams.leftMargin = dp(9);
            itemContent.addView(name, nameParams);
            ParityUi.action(itemContent, entry.name(), () -> {
                if (open.test(entry.id())) close();
            });
            // A long press opens the same menu as the ellipsis button, anchored to the row content
            // instead.
            itemContent.setOnLongClickListener(view -> {
                menu(entry, itemContent);
                return true;
            });
            row.addView(itemContent, new LinearLayout.LayoutParams(0, -2, 1));
            View more = iconButton("ellipsis", secondary());
            more.setTag("pocketBand.drawer.menu." + entry.id());
            ParityUi.action(more, L10n.t("更多操作"), () -> menu(entry, more));
            row.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(2);
            rows.addView(row, rowParams);
        }
    }

    private void menu(PocketBandLibrary.Entry entry, View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        // Item id 0 renames; any other id falls to delete.
        menu.getMenu().add(0, 0, 0, L10n.t("重命名"));
        menu.getMenu().add(0, 1, 1, L10n.t("删除"));
        menu.setOnMenuItemClickListener(item -> {
            // When editing is not allowed the click is consumed and nothing happens.
            if (!canEdit.getAsBoolean()) return true;
            if (item.getItemId() == 0) rename(entry);
            else confirmDelete(entry);
            return true;
        });
        menu.show();
    }

    private void rename(PocketBandLibrary.Entry entry) {
        EditText field = new EditText(activity);
        field.setText(entry.name());
        field.setSingleLine(true);
        field.selectAll();
        field.setTag("pocketBand.drawer.name");
        // The positive button gets no listener here; the show listener installs one so a failed
        // rename keeps the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(L10n.t("重命名"))
            .setView(field)
            .setNegativeButton(L10n.t("取消"), null)
            .setPositiveButton(L10n.t("保存"), null)
            .create();
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The isShowing guard matters because the text set before the dialog is shown also
                // fires this watcher; the save button is disabled while the trimmed name is empty.
                if (dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(!text.toString().trim().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable value) {}
        });
        dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!canEdit.getAsBoolean()) return;
            if (field.getText().toString().trim().isEmpty()) return;
            try {
                // The untrimmed text is passed; a thrown exception shows its message on the field
                // and leaves the dialog open.
                library.rename(entry.id(), field.getText().toString());
                render();
                dialog.dismiss();
            } catch (Exception ex) {
                field.setError(ex.getMessage());
            }
        }));
        dialog.show();
    }

    private void confirmDelete(PocketBandLibrary.Entry entry) {
        new AlertDialog.Builder(activity)
            .setTitle(L10n.t("删除"))
            .setMessage(entry.name())
            .setNegativeButton(L10n.t("取消"), null)
            .setPositiveButton(L10n.t("删除"), (dialog, which) -> {
                if (!canEdit.getAsBoolean()) return;
                try {
                    library.delete(entry.id());
                    // Runs only after delete succeeded and only when the removed entry was the
                    // open one.
                    if (entry.id().equals(current.get())) deletedCurrent.run();
                    render();
                } catch (Exception ex) {
                    activity.message(ex.getMessage());
                }
            })
            .show();
    }

    /**
     * Snapshot of a covered host child's prior accessibility, focusable and
     * descendant-focusability values.
     */
    private record Covered(View view, int accessibility, int focusable, int descendants) {}
}
