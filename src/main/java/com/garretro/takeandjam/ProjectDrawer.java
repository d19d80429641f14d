/*
 * Builds and runs a slide-in library drawer over a page: a folder picker, a search box and a list
 * of projects for one content type, read from a ProjectStore and filtered through a host-supplied
 * Workspace. toggle() creates the overlay, hides the page's existing children from focus and
 * accessibility, and calls render(), which rebuilds the whole panel; fill() rebuilds only the
 * project rows, so typing does not recreate the search field. Row menus and collection dialogs
 * send every store change through mutate(), which re-renders if the drawer is still open. close()
 * undoes toggle() and is the only place the covered page state and saved focus are restored. The
 * chosen folder persists per memory key in shared preferences.
 */
package com.garretro.takeandjam;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class ProjectDrawer {
    /**
     * Host callbacks that decide which project is current, what opening a project does, and which
     * projects may be listed, duplicated or deleted; the defaults allow everything and add no
     * badge or duplicate action.
     */
    interface Workspace {
        String currentProject();
        /**
         * Receives the tapped project and a copy of the list it was shown in; returning true makes
         * the drawer close itself.
         */
        boolean openProject(ProjectLibrary.Project project, List<ProjectLibrary.Project> projects);
        default boolean canDelete(ProjectLibrary.Project project) { return true; }
        default String badge(ProjectLibrary.Project project) { return null; }
        default Runnable duplicate(ProjectLibrary.Project project) { return null; }
        default void deleted(ProjectLibrary.Project project) {}
        default boolean includes(ProjectLibrary.Project project) { return true; }
    }

    private final PageActivity activity;
    private final ProjectStore store;
    /**
     * Content type this drawer lists; it also picks the summary format, the theme override, the
     * bottom margin rule and whether the recordings folder appears.
     */
    private final ProjectLibrary.Content filter;
    private final Workspace workspace;
    /**
     * One preferences file shared by every drawer; folderMemoryKey separates the remembered folder
     * of each drawer.
     */
    private final SharedPreferences folderMemory;
    private final String folderMemoryKey;
    /**
     * Offsets in dp: top is added below the header's top padding and bottom feeds bottomMargin().
     */
    private final int top, bottom;
    private final String footer;
    private final Runnable create;
    /**
     * Original state of each page child hidden in toggle(); it is filled there and emptied in
     * close().
     */
    private final List<Covered> covered = new ArrayList<>();

    private FrameLayout overlay, panelHost;
    private LinearLayout panel, rows;
    private EditText search;
    /**
     * Views that held keyboard and accessibility focus before opening, so close() can hand focus
     * back.
     */
    private View keyboardFocus, accessibilityFocus;
    /**
     * folder is a built-in id ("all", "recent", "favorites", "recordings") or a collection id;
     * query is the live search text.
     */
    private String folder = "recent", query = "";
    /**
     * True while the panel shows the folder list instead of the search box and project rows.
     */
    private boolean choosing;

    ProjectDrawer(PageActivity activity, ProjectStore store, ProjectLibrary.Content filter,
                  Workspace workspace, int top, int bottom, String footer, Runnable create) {
        // Uses the content type's enum name as the memory key, so each content type remembers its
        // own folder unless a caller supplies a shared key.
        this(activity, store, filter, workspace, top, bottom, footer, create, filter.name());
    }

    ProjectDrawer(PageActivity activity, ProjectStore store, ProjectLibrary.Content filter,
                  Workspace workspace, int top, int bottom, String footer, Runnable create,
                  String folderMemoryKey) {
        this.activity = activity;
        this.store = store;
        this.filter = filter;
        this.workspace = workspace;
        folderMemory = activity.getSharedPreferences("project-drawer-folders", Activity.MODE_PRIVATE);
        this.folderMemoryKey = folderMemoryKey;
        this.top = top;
        this.bottom = bottom;
        this.footer = footer;
        this.create = create;
    }

    boolean showing() {
        // The overlay field is only non-null between toggle() and close(), so it doubles as the
        // open flag.
        return overlay != null;
    }

    private void selectFolder(String selected) {
        folder = selected;
        // Writes only when the stored value differs, because render() calls this on every rebuild
        // and would otherwise queue a preferences write each time.
        if (!selected.equals(folderMemory.getString(folderMemoryKey, null))) {
            folderMemory.edit().putString(folderMemoryKey, selected).apply();
        }
    }

    /**
     * Opens the drawer, or closes it if already open; root must be the FrameLayout the overlay is
     * added to, and header supplies the padding used to place the panel.
     */
    void toggle(FrameLayout root, View header) {
        if (showing()) {
            close();
            return;
        }
        // Without a store nothing can be listed, so the user gets a message and no overlay is
        // created.
        if (store == null) {
            activity.message("播放列表无法读取，原文件已保留。");
            return;
        }
        // Each opening starts from the remembered folder with an empty search and the project
        // list, not the folder picker.
        folder = folderMemory.getString(folderMemoryKey, "recent");
        query = "";
        choosing = false;
        overlay = new FrameLayout(activity);
        overlay.setTag("projects.drawer");
        // Translucent full-screen layer under the panel; tapping it closes the drawer.
        View scrim = new View(activity);
        scrim.setBackgroundColor(0x38000000);
        scrim.setTag("drawer.scrim");
        ParityUi.action(scrim, L10n.t("关闭资料库"), this::close);
        overlay.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        // Width is the smaller of a fixed preferred width and a share of the available width.
        // Example at density 1 with a 400px spec: preferred 360, proportional
        // round((400+6)*0.76)=309, so the panel is 309px wide; with font scale at least 1.35 it
        // would be min(420, round(406*0.9)=365)=365.
        panelHost = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                boolean accessibilityLarge = getResources().getConfiguration().fontScale >= 1.35f;
                int preferred = dp(accessibilityLarge ? 420 : 360);
                int proportional = Math.round((MeasureSpec.getSize(widthSpec) + dp(6))
                        * (accessibilityLarge ? .90f : .76f));
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                        Math.min(preferred, proportional), MeasureSpec.EXACTLY), heightSpec);
            }
        };
        panelHost.setBackground(IosUi.shape(activity, drawerDark() ? Color.BLACK : Color.WHITE, 20));
        panelHost.setElevation(dp(9));
        panelHost.setClipToOutline(true);
        // Clickable so taps on the panel background are consumed here and do not fall through to
        // the scrim, which would close the drawer.
        panelHost.setClickable(true);
        panelHost.setAccessibilityPaneTitle(L10n.t("音乐库"));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                -1, -1, Gravity.START | Gravity.TOP);
        params.setMargins(dp(6) + header.getPaddingLeft(), header.getPaddingTop() + dp(top),
                header.getPaddingRight(), bottomMargin(header));
        overlay.addView(panelHost, params);
        // On API 30 and later, lifts the panel above the on-screen keyboard (keyboard height plus
        // 8dp) and returns to the normal bottom margin when the keyboard hides; relayout happens
        // only when the margin actually changes. Older versions keep the margin set above.
        overlay.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
                FrameLayout.LayoutParams drawer = (FrameLayout.LayoutParams) panelHost.getLayoutParams();
                int margin = keyboard > 0 ? keyboard + dp(8) : bottomMargin(header);
                if (margin != drawer.bottomMargin) {
                    drawer.bottomMargin = margin;
                    panelHost.setLayoutParams(drawer);
                }
            }
            return insets;
        });
        // Focus must be captured before the page is hidden below, since blocking focusability can
        // move or drop the current focus.
        keyboardFocus = root.findFocus();
        accessibilityFocus = findAccessibilityFocus(root);
        // Hide the page behind the drawer from accessibility and focus, remembering its state for close().
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            ViewGroup group = child instanceof ViewGroup ? (ViewGroup) child : null;
            covered.add(new Covered(child, child.getImportantForAccessibility(),
                    child.getFocusable(), group == null ? 0 : group.getDescendantFocusability()));
            child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            if (group != null) {
                group.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            child.setFocusable(View.NOT_FOCUSABLE);
        }
        // Added after the page children were recorded, so the overlay itself is never hidden or
        // counted in covered.
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        overlay.requestApplyInsets();
        render();
        // render() has just created panel, so it exists here; panel is focusable in touch mode so
        // it can take keyboard focus away from the hidden page.
        panel.requestFocus();
        // Only when a screen reader had focus somewhere does the close button get accessibility
        // focus; it is posted so the button is laid out and attached first, and the check guards
        // against the drawer closing before the post runs.
        if (accessibilityFocus != null) {
            View close = panel.findViewWithTag("projects.drawer.close");
            close.post(() -> {
                if (showing() && close.isAttachedToWindow()) {
                    close.performAccessibilityAction(
                            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                }
            });
        }
        // Slides the panel in from the left and fades in the scrim over 220ms, skipped when the
        // system has animations disabled so the drawer simply appears.
        if (ValueAnimator.areAnimatorsEnabled()) {
            scrim.setAlpha(0f);
            scrim.animate().alpha(1f).setDuration(220);
            panelHost.setTranslationX(-dp(360));
            panelHost.animate().translationX(0).setDuration(220);
        }
    }

    /**
     * Returns false when nothing was open, letting callers such as a back handler know whether the
     * drawer consumed the request.
     */
    boolean close() {
        if (overlay == null) return false;
        // The keyboard is hidden while the search field still has its window token, before the
        // overlay is detached.
        hideKeyboard();
        ((FrameLayout) overlay.getParent()).removeView(overlay);
        // Restores each page child's accessibility importance, descendant focusability and
        // focusable flag exactly as recorded in toggle().
        for (Covered item : covered) {
            item.view().setImportantForAccessibility(item.accessibility());
            if (item.view() instanceof ViewGroup) {
                ((ViewGroup) item.view()).setDescendantFocusability(item.descendants());
            }
            item.view().setFocusable(item.focusable());
        }
        covered.clear();
        // Focus is returned only to views still shown, since the page may have changed while the
        // drawer was open.
        if (keyboardFocus != null && keyboardFocus.isShown()) keyboardFocus.requestFocus();
        if (accessibilityFocus != null && accessibilityFocus.isShown()) {
            accessibilityFocus.performAccessibilityAction(
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
        keyboardFocus = null;
        accessibilityFocus = null;
        // Clearing these views makes showing() false and turns render(), fill() and hideKeyboard()
        // into no-ops until the next toggle().
        overlay = panelHost = null;
        panel = rows = null;
        search = null;
        return true;
    }

    /**
     * Depth-first search returning the first view in child order that reports accessibility focus,
     * or null if none does.
     */
    private static View findAccessibilityFocus(View view) {
        if (view.isAccessibilityFocused()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View match = findAccessibilityFocus(group.getChildAt(index));
                if (match != null) return match;
            }
        }
        return null;
    }

    private record Covered(View view, int accessibility, int focusable, int descendants) {}

    /**
     * A JAM drawer uses fixed light colors unless a custom style theme is active, regardless of
     * the system dark setting.
     */
    private boolean lightJam() {
        return filter == ProjectLibrary.Content.JAM && !StyleThemes.custom();
    }

    private boolean drawerDark() {
        return IosUi.dark() && !lightJam();
    }

    private int drawerLabel() {
        return lightJam() ? 0xff000000 : IosUi.label();
    }

    private int drawerSecondary() {
        return lightJam() ? 0x993c3c43 : IosUi.secondary();
    }

    private int drawerFill() {
        return lightJam() ? 0xfff2f2f7 : IosUi.fillBg();
    }

    /**
     * For SCORE content the larger of the dp offset and the header's bottom padding is used; other
     * content stacks them. Example at density 1 with bottom 20 and padding 30: SCORE gives 30,
     * others give 50.
     */
    private int bottomMargin(View header) {
        int height = dp(bottom), browserInset = header.getPaddingBottom();
        return filter == ProjectLibrary.Content.SCORE
                ? Math.max(height, browserInset) : height + browserInset;
    }

    private int dp(float value) {
        return IosUi.dp(activity, value);
    }

    /**
     * Does nothing when no search field exists, as in folder-choosing mode or after close().
     */
    private void hideKeyboard() {
        if (search != null) {
            activity.getSystemService(InputMethodManager.class)
                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
            search.clearFocus();
        }
    }

    /**
     * Built-in folders come first in a fixed order (all, recent, favorites, then recordings for
     * AUDIO only), followed by the store's collections; render() relies on "recent" being at index
     * 1.
     */
    private List<Folder> folders() {
        ArrayList<Folder> result = new ArrayList<>();
        result.add(new Folder("all", L10n.t("全部音乐"), "folder"));
        result.add(new Folder("recent", L10n.t("最近使用"), "clock"));
        result.add(new Folder("favorites", L10n.t("我的收藏"), "heart"));
        if (filter == ProjectLibrary.Content.AUDIO) {
            result.add(new Folder("recordings", L10n.t("录音"), "mic"));
        }
        for (ProjectLibrary.Collection collection : store.collections()) {
            result.add(new Folder(collection.id(), collection.name(), "folder"));
        }
        return result;
    }

    /**
     * Rebuilds the entire panel from the current folder, choosing flag and query; it returns early
     * when the drawer is closed so late callbacks do no harm.
     */
    private void render() {
        if (panelHost == null) return;
        panelHost.removeAllViews();
        panel = ParityUi.column(activity);
        panel.setPadding(dp(12), dp(6), dp(12), dp(12));
        panel.setFocusableInTouchMode(true);
        panelHost.addView(panel, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = ParityUi.row(activity);
        TextView title = IosUi.weighted(activity, L10n.t("音乐库"), 20, drawerLabel(), 600);
        title.setMaxLines(2);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        iconButton(header, "folder.badge.gearshape", drawerLabel(),
                "管理合集", "projects.drawer.collections", this::manage);
        iconButton(header, "xmark", drawerSecondary(), "关闭资料库",
                "projects.drawer.close", this::close);
        add(header, -2, 0);

        List<Folder> items = folders();
        // A remembered folder that no longer exists (for example a deleted collection) falls back
        // to index 1, the recent folder, and selectFolder() then stores that fallback.
        Folder selected = items.stream()
                .filter(item -> item.id().equals(folder)).findFirst()
                .orElse(items.get(1));
        selectFolder(selected.id());
        // The count beside the folder name uses an empty query, so it shows the folder's size, not
        // the number of search matches.
        List<ProjectLibrary.Project> visible = visibleProjects("");
        LinearLayout folderRow = folderRow(selected);
        IosUi.Sym chevron = new IosUi.Sym(activity, "chevron.down", drawerSecondary()).weight(2.1f);
        // The chevron points up while the folder list is open.
        if (choosing) chevron.setRotation(180f);
        folderRow.addView(chevron, new LinearLayout.LayoutParams(dp(11), dp(11)));
        folderRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        folderRow.addView(IosUi.text(activity, Integer.toString(visible.size()), 12,
                drawerSecondary(), false));
        folderRow.setBackground(IosUi.shape(activity, IosUi.accentSoft(0.07f), 12));
        folderRow.setTag("projects.drawer.folder");
        // Tapping the folder row flips between the folder list and the project list and rebuilds
        // the panel.
        ParityUi.action(folderRow,
                L10n.t("文件夹") + " · " + selected.name(), () -> {
            hideKeyboard();
            choosing = !choosing;
            render();
        });
        add(folderRow, -2, 6);

        // The search field exists only in list mode, so search is left over from the last
        // list-mode build until one is created again.
        if (!choosing) addSearch();
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        rows = ParityUi.column(activity);
        scroll.addView(rows, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll area take whatever room the header, folder
        // row, search and footer leave.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.topMargin = dp(9);
        panel.addView(scroll, scrollParams);
        if (choosing) {
            for (Folder item : items) {
                LinearLayout row = folderRow(item);
                row.setTag("projects.drawer.folder." + item.id());
                // Only the current folder gets a trailing checkmark, pushed to the right edge by a
                // weighted spacer.
                row.setSelected(item.id().equals(folder));
                if (row.isSelected()) {
                    row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
                    row.addView(new IosUi.Sym(activity, "checkmark", IosUi.accent()),
                            new LinearLayout.LayoutParams(dp(16), dp(16)));
                }
                // Picking a folder clears the search and returns to list mode.
                ParityUi.action(row, item.name(), () -> {
                    selectFolder(item.id());
                    query = "";
                    choosing = false;
                    render();
                });
                rows.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
        } else {
            fill();
        }
        // The footer button appears only when the caller supplied a create action; footer is
        // passed through L10n.t() for display.
        if (create != null) {
            LinearLayout button = ParityUi.row(activity);
            button.setGravity(Gravity.CENTER);
            button.setMinimumHeight(dp(44));
            GradientDrawable buttonShape = IosUi.shape(activity, IosUi.accentSoft(0.06f), 14);
            buttonShape.setStroke(Math.max(1, dp(1)), IosUi.accentSoft(0.22f));
            button.setBackground(buttonShape);
            button.addView(new IosUi.Sym(activity, "plus", IosUi.accent()),
                    new LinearLayout.LayoutParams(dp(17), dp(17)));
            TextView createText = IosUi.weighted(activity, L10n.t(footer), 15,
                    IosUi.accent(), 500);
            LinearLayout.LayoutParams buttonText =
                    new LinearLayout.LayoutParams(-2, -2);
            buttonText.leftMargin = dp(8);
            button.addView(createText, buttonText);
            button.setTag("projects.drawer.footer");
            ParityUi.action(button, L10n.t(footer), create);
            add(button, -2, 10);
        }
    }

    /**
     * Builds the search row below the folder row; the field starts with the current query so a
     * full render() keeps the typed text.
     */
    private void addSearch() {
        LinearLayout row = ParityUi.row(activity);
        row.setMinimumHeight(dp(44));
        row.setPadding(dp(12), 0, 0, 0);
        row.setBackground(IosUi.shape(activity, drawerFill(), 12));
        row.addView(new IosUi.Sym(activity, "magnifyingglass", drawerSecondary())
                .weight(1.7f), new LinearLayout.LayoutParams(dp(15), dp(15)));
        search = new EditText(activity);
        search.setTag("projects.drawer.search");
        search.setSingleLine();
        search.setBackgroundColor(0);
        search.setTextSize(13);
        search.setIncludeFontPadding(false);
        search.setPadding(dp(8), 0, 0, 0);
        search.setTextColor(drawerLabel());
        search.setHintTextColor(drawerSecondary());
        search.setHint(L10n.t("搜索音乐"));
        search.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setText(query);
        row.addView(search, new LinearLayout.LayoutParams(0, dp(44), 1));
        View clear = iconButton(row, "xmark.circle.fill", drawerSecondary(),
                "清除搜索", "projects.drawer.clear", () -> search.setText(""));
        clear.getLayoutParams().height = dp(44);
        // INVISIBLE rather than GONE keeps the clear button's space, so the field width does not
        // jump as text appears.
        clear.setVisibility(query.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // The Done key only dismisses the keyboard; filtering already happens on every change.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            hideKeyboard();
            return true;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                // Each edit refreshes only the rows through fill(), not render(), so the EditText
                // is not rebuilt and keeps focus and cursor.
                query = text.toString();
                clear.setVisibility(query.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                fill();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        add(row, -2, 10);
    }

    /**
     * Lets the host rebuild rows after badge or current-project changes; nothing happens when the
     * drawer is closed.
     */
    void refreshBadges() {
        if (showing()) fill();
    }

    /**
     * Replaces the project rows for the current folder and query; does nothing when rows are
     * absent.
     */
    private void fill() {
        if (rows == null) return;
        rows.removeAllViews();
        List<ProjectLibrary.Project> source = visibleProjects(query);
        // The empty message differs depending on whether the query, after trimming, is blank or
        // had no matches.
        if (source.isEmpty()) {
            TextView empty = IosUi.text(activity, L10n.t(query.trim().isEmpty()
                    ? "这里还没有音乐" : "没有找到匹配的内容"), 15, drawerSecondary(), false);
            empty.setPadding(0, dp(12), 0, dp(12));
            rows.addView(empty);
            return;
        }
        for (ProjectLibrary.Project project : source) {
            LinearLayout row = ParityUi.row(activity);
            // The row for the workspace's current project gets a tinted background and a solid 3dp
            // marker; other rows keep an empty marker of the same size so the content lines up.
            boolean active = project.id().equals(workspace.currentProject());
            if (active) row.setBackground(IosUi.shape(activity,
                    IosUi.accentSoft(0.08f), 12));
            LinearLayout content = ParityUi.row(activity);
            content.setMinimumHeight(dp(56));
            content.setPadding(0, dp(7), 0, dp(7));
            View marker = new View(activity);
            if (active) marker.setBackground(IosUi.shape(activity, IosUi.accent(), 2));
            content.addView(marker, new LinearLayout.LayoutParams(dp(3), dp(38)));
            // Color and symbol follow a priority: an audio id wins, then a jam, and anything else
            // gets the document style.
            int color = project.audioID() != null ? IosUi.accent()
                    : project.jam() != null ? 0xffaf52de : 0xff34c759;
            String symbol = project.audioID() != null ? "music.note"
                    : project.jam() != null ? "waveform" : "doc.text";
            FrameLayout thumbnail = new FrameLayout(activity);
            thumbnail.setBackground(IosUi.shape(activity,
                    HomeScreen.alpha(color, 0.07f), 10));
            thumbnail.addView(new IosUi.Sym(activity, symbol, color),
                    new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
            LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(dp(30), dp(32));
            thumbnailParams.leftMargin = dp(7);
            thumbnailParams.rightMargin = dp(9);
            content.addView(thumbnail, thumbnailParams);

            LinearLayout text = ParityUi.column(activity);
            LinearLayout titleRow = ParityUi.row(activity);
            TextView name = IosUi.weighted(activity, project.title(), 15,
                    drawerLabel(), 500);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            titleRow.addView(name, new LinearLayout.LayoutParams(-2, -2, 1));
            if (project.favorite()) {
                IosUi.Sym heart = new IosUi.Sym(activity, "heart.fill", IosUi.accent());
                LinearLayout.LayoutParams heartParams = new LinearLayout.LayoutParams(dp(11), dp(11));
                heartParams.leftMargin = dp(5);
                titleRow.addView(heart, heartParams);
            }
            text.addView(titleRow, new LinearLayout.LayoutParams(-2, -2));
            String value = summary(project);
            TextView detail = IosUi.text(activity, value, 11, drawerSecondary(), false);
            detail.setSingleLine();
            detail.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
            detailParams.topMargin = dp(3);
            text.addView(detail, detailParams);
            content.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            content.setTag("projects.drawer.item." + project.id());
            content.setSelected(active);
            // The accessibility label joins title, summary and, for favorites, a favorite marker.
            ParityUi.action(content,
                    project.title() + " · " + value + (project.favorite()
                            ? " · " + L10n.t("收藏") : ""), () -> {
                hideKeyboard();
                // A snapshot of the displayed list is passed, so later edits to source cannot
                // affect the host; the drawer closes only if the host reports success.
                if (workspace.openProject(project, List.copyOf(source))) close();
            });
            row.addView(content, new LinearLayout.LayoutParams(0, -2, 1));

            // Created with an empty action, then its click listener is replaced so the menu can
            // anchor to the button view itself.
            View more = IosUi.glyphButton(activity, "ellipsis",
                    filter == ProjectLibrary.Content.SCORE
                            ? IosUi.accent() : drawerSecondary(),
                    16, L10n.t("更多操作"), () -> {});
            more.setTag("projects.drawer.menu." + project.id());
            more.setOnClickListener(view -> rowMenu(project, view));
            row.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
            LinearLayout.LayoutParams rowParams
                    = new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(2);
            rows.addView(row, rowParams);
        }
    }

    /**
     * Lists projects for the current folder filtered by text, then drops any the workspace
     * excludes.
     */
    private List<ProjectLibrary.Project> visibleProjects(String text) {
        List<ProjectLibrary.Project> result = store.projectsForContent(
                filter, folder.equals("recordings") ? "all" : folder, text);
        if (folder.equals("recordings")) {
            MusicStore library = MusicStore.get(activity);
            ArrayList<String> order = new ArrayList<>();
            // Collects recording song ids in music library order, keeping only songs whose source
            // label is empty or the recording label.
            for (MusicStore.Song song : library.songs()) {
                if (song.recording && (song.sourceLabel.isEmpty()
                        || song.sourceLabel.equals("录音"))) order.add(song.id);
            }
            result.removeIf(project -> project.audioID() == null
                    || !order.contains(project.audioID()));
            // Orders projects by their song's position. Example: songs ordered [b, a] make the
            // project with audio a come after the one with audio b, and projects without a
            // recording audio id were already removed.
            result.sort(Comparator.comparingInt(
                    project -> order.indexOf(project.audioID())));
        }
        result.removeIf(project -> !workspace.includes(project));
        return result;
    }

    /**
     * SCORE rows show one type label and a time; other content lists every part the project has
     * plus any workspace badge.
     */
    private String summary(ProjectLibrary.Project project) {
        if (filter == ProjectLibrary.Content.SCORE) {
            // Priority is a score id, then an original, else blank; the time prefers the last
            // opened time and uses the update time when opened is 0 or less.
            String type = project.scoreID() != null ? "简谱"
                    : project.original() != null ? "原谱" : "空白音乐";
            return L10n.t(type) + " · "
                    + recentDate(project.opened() > 0 ? project.opened() : project.updated());
        }
        List<String> parts = new ArrayList<>();
        if (project.audioID() != null) parts.add(L10n.t("音频"));
        if (project.original() != null) parts.add(L10n.t("原谱"));
        if (project.scoreID() != null) parts.add(L10n.t("简谱"));
        if (project.jam() != null) parts.add("Jam");
        String badge = workspace.badge(project);
        if (badge != null) parts.add(badge);
        // A project with no parts and no badge is still labeled as blank, so the summary is never
        // empty.
        if (parts.isEmpty()) parts.add(L10n.t("空白音乐"));
        return String.join(" · ", parts);
    }

    /**
     * Formats a millisecond timestamp in the first configured locale as today plus time, yesterday
     * plus time, or a medium date plus time.
     */
    private String recentDate(long value) {
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        Date date = new Date(value);
        Calendar today = Calendar.getInstance(), itemDay = Calendar.getInstance();
        itemDay.setTime(date);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        // For Chinese locales a two-digit hour pattern becomes one digit, so 09:05 is shown as
        // 9:05.
        if ("zh".equals(locale.getLanguage()) && timeFormat instanceof SimpleDateFormat) {
            SimpleDateFormat formatter = (SimpleDateFormat) timeFormat;
            formatter.applyPattern(formatter.toPattern().replace("HH", "H"));
        }
        String clock = timeFormat.format(date);
        if (sameDay(today, itemDay)) return L10n.t("今天 {0}").replace("{0}", clock);
        // Moves today back one day in place; Calendar handles month and year boundaries, so
        // January 1 compares against December 31 of the previous year.
        today.add(Calendar.DATE, -1);
        if (sameDay(today, itemDay)) return L10n.t("昨天 {0}").replace("{0}", clock);
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date) + " " + clock;
    }

    /**
     * Compares era, year and day of year, so equal clock dates in different years never match.
     */
    private static boolean sameDay(Calendar first, Calendar second) {
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Builds the per-project menu as parallel label and action lists, then shows them in a popover
     * anchored to the row's more button.
     */
    private void rowMenu(ProjectLibrary.Project project, View anchor) {
        hideKeyboard();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        addMenu(labels, actions, "重命名", () ->
                activity.askName(L10n.t("重命名"), project.title(),
                        name -> mutate(() -> store.rename(project.input(), name))));
        // The favorite label and new value come from the project as it was when the menu opened.
        addMenu(labels, actions, project.favorite() ? "取消收藏" : "收藏",
                () -> mutate(() -> store.favorite(project.id(), !project.favorite())));
        Runnable duplicate = workspace.duplicate(project);
        if (duplicate != null) addMenu(labels, actions, "创建副本", () -> mutate(duplicate));
        addMenu(labels, actions, "加入合集", () -> memberships(project));
        ProjectLibrary.Collection collection = store.collectionByID(folder);
        // Removal from a collection is offered only while the drawer is showing that collection;
        // it rewrites the member list with this id removed, keeping the others in order.
        if (collection != null) addMenu(labels, actions, "从合集中移除", () -> mutate(() -> {
            List<String> ids = ids(store.projectsForContent(filter, collection.id(), ""));
            List<String> remaining = new ArrayList<>(ids);
            remaining.remove(project.id());
            store.replaceCollectionMembers(collection.id(), filter, ids, remaining);
        }));
        boolean deletable = workspace.canDelete(project);
        if (deletable) {
            addMenu(labels, actions, "删除音乐", () -> confirm("删除音乐？",
                    "将从所有页面和合集中删除音乐及其音频、歌谱、编配和分轨结果。",
                    "删除音乐", () -> mutate(() -> {
                        // canDelete is checked again at confirmation time because the workspace
                        // state may have changed while the dialogs were open.
                        if (workspace.canDelete(project)) {
                            store.removeProject(project.input());
                            workspace.deleted(project);
                            // The project's own files (retired scores, draft image, annotations) go too.
                            try { ProjectAdapters.purgeFiles(activity, project); }
                            catch (Exception error) { throw new IllegalStateException(error.getMessage(), error); }
                        }
                    })));
        }
        LinearLayout menu = ParityUi.column(activity);
        // A one-element array lets each row action dismiss the popover even though the dialog is
        // created after the rows.
        Dialog[] popup = new Dialog[1];
        for (int index = 0; index < labels.size(); index++) {
            Runnable action = actions.get(index);
            String label = labels.get(index);
            Runnable chooseAction = () -> {
                popup[0].dismiss();
                action.run();
            };
            // Delete is always added last when allowed, so only then does the last row get
            // destructive styling.
            menu.addView(deletable && index == labels.size() - 1
                    ? ScoreDialogs.destructive(activity, label, chooseAction)
                    : ScoreDialogs.row(activity, label, true, chooseAction));
        }
        popup[0] = ScoreDialogs.popover(activity, anchor, menu);
    }

    /**
     * Shows a checkbox per collection with the project's current membership; with no collections
     * yet it instead asks for a name and creates one containing just this project.
     */
    private void memberships(ProjectLibrary.Project project) {
        List<ProjectLibrary.Collection> items = store.collections();
        if (items.isEmpty()) {
            activity.askName(L10n.t("新建合集"), "", name ->
                    mutate(() -> store.createCollection(name, null, List.of(project.id()))), true);
            return;
        }
        String[] labels = new String[items.size()];
        boolean[] checks = new boolean[items.size()];
        for (int index = 0; index < items.size(); index++) {
            ProjectLibrary.Collection item = items.get(index);
            labels[index] = item.name();
            checks[index] = ids(store.projectsForContent(filter, item.id(), "")).contains(
                    project.id());
        }
        new AlertDialog.Builder(activity).setTitle(L10n.t("加入合集"))
                .setMultiChoiceItems(labels, checks, (dialog, index, checked) -> mutate(() -> {
                    String collectionID = items.get(index).id();
                    List<String> old = ids(store.projectsForContent(filter, collectionID, ""));
                    List<String> renewed = new ArrayList<>(old);
                    renewed.remove(project.id());
                    if (checked) renewed.add(project.id());
                    store.replaceCollectionMembers(collectionID, filter, old, renewed);
                })).setPositiveButton(L10n.t("完成"), null).show();
    }

    /**
     * Offers a create entry at position 0 followed by each collection, so a chosen index which
     * maps to collection which - 1.
     */
    private void manage() {
        hideKeyboard();
        List<ProjectLibrary.Collection> items = store.collections();
        String[] labels = new String[items.size() + 1];
        labels[0] = L10n.t("新建合集");
        for (int index = 0; index < items.size(); index++) {
            labels[index + 1] = items.get(index).name();
        }
        new AlertDialog.Builder(activity).setTitle(L10n.t("管理合集"))
                .setItems(labels, (dialog, which) -> {
                    if (which == 0) {
                        activity.askName(L10n.t("新建合集"), "", name ->
                                mutate(() -> store.createCollection(name, null)), true);
                    } else {
                        collectionMenu(items.get(which - 1));
                    }
                }).setNegativeButton(L10n.t("完成"), null).show();
    }

    /**
     * Entries in order: view contents, add music, rename, delete; each index triggers exactly one
     * branch.
     */
    private void collectionMenu(ProjectLibrary.Collection collection) {
        new AlertDialog.Builder(activity).setTitle(collection.name())
                .setItems(L10n.labels(new String[]{"合集内容", "添加音乐", "重命名", "删除合集"}),
                        (dialog, which) -> {
                            if (which == 0) editMembers(collection);
                            if (which == 1) addMembers(collection);
                            if (which == 2) activity.askName(L10n.t("重命名"),
                                    collection.name(), name ->
                                    mutate(() -> store.renameCollection(collection.id(), name)), true);
                            if (which == 3) confirm("删除合集？",
                                    "只移除合集，音乐仍保留在音乐库。",
                                    "删除合集", () -> mutate(() -> store.deleteCollection(collection.id())));
                        }).setNegativeButton(L10n.t("完成"), null).show();
    }

    /**
     * Lists the collection's members at the time the dialog opened; picking one offers move up,
     * move down or remove.
     */
    private void editMembers(ProjectLibrary.Collection collection) {
        List<ProjectLibrary.Project> current = store.projectsForContent(filter, collection.id(), "");
        String[] labels = current.stream().map(ProjectLibrary.Project::title)
                .toArray(String[]::new);
        new AlertDialog.Builder(activity).setTitle(L10n.t("合集内容"))
                .setItems(labels, (dialog, index) -> new AlertDialog.Builder(activity)
                        .setTitle(labels[index])
                        .setItems(L10n.labels(new String[]{"上移", "下移", "从合集中移除"}),
                                (menu, which) -> mutate(() -> {
                            List<String> old = ids(current);
                            List<String> renewed = new ArrayList<>(old);
                            // The int overload of remove deletes by position, which matches the
                            // tapped label's position in current.
                            if (which == 2) renewed.remove(index);
                            else {
                                int moved = index + (which == 0 ? -1 : 1);
                                // Moving the first item up or the last item down is a no-op; the
                                // return leaves only this runnable, so mutate still re-renders.
                                // Example: index 0 with move up gives moved -1 and nothing
                                // changes.
                                if (moved < 0 || moved >= renewed.size()) return;
                                Collections.swap(renewed, index, moved);
                            }
                            // Both lists are built from the snapshot taken when the dialog opened,
                            // not re-read from the store.
                            store.replaceCollectionMembers(collection.id(), filter, old, renewed);
                        })).setNegativeButton(L10n.t("取消"), null).show())
                .setNegativeButton(L10n.t("完成"), null).show();
    }

    /**
     * Offers only projects not already in the collection; ticks are collected locally and applied
     * once on Done, with new ids appended after the existing members in tick order.
     */
    private void addMembers(ProjectLibrary.Collection collection) {
        List<String> existing = ids(store.projectsForContent(filter, collection.id(), ""));
        List<ProjectLibrary.Project> candidates = store.projectsForContent(filter, "all", "");
        candidates.removeIf(project -> existing.contains(project.id()));
        ArrayList<String> selected = new ArrayList<>(existing);
        new AlertDialog.Builder(activity).setTitle(L10n.t("添加音乐"))
                .setMultiChoiceItems(candidates.stream().map(ProjectLibrary.Project::title)
                        .toArray(String[]::new), null, (dialog, which, checked) -> {
                    String projectID = candidates.get(which).id();
                    if (checked) selected.add(projectID);
                    else selected.remove(projectID);
                }).setNegativeButton(L10n.t("取消"), null)
                .setPositiveButton(L10n.t("完成"), (dialog, which) ->
                        mutate(() -> store.replaceCollectionMembers(collection.id(),
                                filter, existing, selected)))
                .show();
    }

    /**
     * Localizes all texts and shows a confirmation whose confirm button is flagged destructive.
     */
    private void confirm(String title, String message, String action, Runnable onConfirm) {
        ScoreDialogs.confirm(activity, L10n.t(title), L10n.t(message),
                L10n.t("取消"), L10n.t(action), true, onConfirm);
    }

    /**
     * Runs a store change and rebuilds an open drawer; a RuntimeException is shown to the user as
     * a message instead of escaping into the dialog callback.
     */
    private void mutate(Runnable action) {
        try {
            action.run();
            if (showing()) {
                // Any folder id other than the three built-in ones that is no longer a collection
                // id falls back to recent before rebuilding.
                if (!folder.equals("all") && !folder.equals("recent") && !folder.equals("favorites")
                        && store.collectionByID(folder) == null) folder = "recent";
                render();
            }
        } catch (RuntimeException error) {
            activity.message(error.getMessage());
        }
    }

    /**
     * Keeps the label and action lists the same length so rowMenu can pair them by index.
     */
    private void addMenu(List<String> labels, List<Runnable> actions,
                         String label, Runnable action) {
        labels.add(L10n.t(label));
        actions.add(action);
    }

    private List<String> ids(List<ProjectLibrary.Project> source) {
        ArrayList<String> result = new ArrayList<>();
        for (ProjectLibrary.Project project : source) result.add(project.id());
        return result;
    }

    private record Folder(String id, String name, String symbol) {}

    /**
     * Shared row look for the folder header and for each entry of the folder list; callers append
     * a count, chevron or checkmark.
     */
    private LinearLayout folderRow(Folder item) {
        LinearLayout row = ParityUi.row(activity);
        row.setMinimumHeight(dp(46));
        row.setPadding(dp(12), 0, dp(12), 0);
        row.addView(new IosUi.Sym(activity, item.symbol(), IosUi.accent()),
                new LinearLayout.LayoutParams(dp(17), dp(17)));
        TextView title = IosUi.weighted(activity, item.name(), 15, drawerLabel(), 500);
        title.setMaxLines(2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        titleParams.leftMargin = dp(10);
        titleParams.rightMargin = dp(10);
        row.addView(title, titleParams);
        return row;
    }

    /**
     * Adds a 48dp square glyph button with a localized accessibility label and a tag used to find
     * it later, as toggle() does for the close button.
     */
    private View iconButton(LinearLayout parent, String symbol, int tint,
                            String label, String tag, Runnable action) {
        View button = IosUi.glyphButton(activity, symbol, tint, 17, L10n.t(label), action);
        button.setTag(tag);
        parent.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }

    /**
     * Heights of zero or more are dp values; negative ones are passed through unchanged as layout
     * constants, as callers do with -2 for wrap content.
     */
    private void add(View view, int height, int margin) {
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(-1, height >= 0 ? dp(height) : height);
        params.topMargin = dp(margin);
        panel.addView(view, params);
    }
}
