/*
 * Drives a two-level sheet-music screen. With bookId empty it shows book cards, or a search across
 * all books; with a book id set it shows that book's sheets, narrowed by category chips, tags and
 * a query, as a grid or a list. Nearly every action changes fields such as bookId, filter,
 * selection, selecting or grid and then calls render, which rebuilds the whole view tree, or fill,
 * which redraws only the scrolling content below the search field. SheetStore is the shared data
 * source, and preferences keep the layout choice and the last open book. Imports read the picked
 * files on SheetUi.IO behind a blocking overlay, then place and open the new sheet on the main
 * thread.
 */
package com.garretro.takeandjam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The Sheets tab. The root level shows one card per book; inside a book it
 * shows that book's sheets as a grid or a list.
 */
public final class SheetsTabActivity extends LocalizedActivity {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * an image import from a PDF import.
     */
    private static final int PICK_IMAGES = 801;
    private static final int PICK_PDF = 802;

    private SheetStore store;
    private SharedPreferences prefs;
    /**
     * Applies only inside a book. enterBook and the clear-filter action reset its category, tags
     * and query, while the book-list search keeps its own text in listQuery.
     */
    private final SheetLibrary.Filter filter = new SheetLibrary.Filter();
    private SheetLibrary.Sort sort = SheetLibrary.Sort.RECENT;
    private boolean grid = true;
    /**
     * While selecting is true, a tap toggles the sheet's key in selection instead of opening it.
     * The linked set keeps insertion order, so batch actions receive keys in the order they were
     * picked.
     */
    private boolean selecting;
    private final LinkedHashSet<String> selection = new LinkedHashSet<>();
    /**
     * Rebuilt by fill or fillBooks to hold the sheets currently drawn. Taps open the viewer with
     * this same list, so the viewer pages through what the user was looking at, in that order.
     */
    private ArrayList<SheetLibrary.Summary> visible = new ArrayList<>();

    private LinearLayout page;
    private LinearLayout content;
    private EditText search;
    private FrameLayout rootFrame;
    /**
     * progress holds the import overlay so the main-thread callback can remove it; importing makes
     * onActivityResult drop any result that arrives while an import is still running.
     */
    private View progress;
    private boolean importing;
    private final Handler main = new Handler(Looper.getMainLooper());

    private LinearLayout selectionBar;
    private String pendingKey;
    /**
     * Revision recorded the last time the book list was filled. onResume compares it with the
     * store's current revision to skip redrawing an unchanged list.
     */
    private SheetStore.RootRevision renderedRoot;
    /**
     * Search text of the book list, kept apart from filter.query, so a query typed at the root
     * does not filter a book's sheets and the other way round.
     */
    private String listQuery = "";

    private int dp(float value) {
        return IosUi.dp(this, value);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = SheetStore.get(this);
        // The layout defaults to grid. The sort is NAME only when the stored string is exactly
        // "name"; a missing or any other value gives RECENT.
        prefs = getSharedPreferences("sheets", MODE_PRIVATE);
        grid = prefs.getBoolean("layout.grid", true);
        sort = "name".equals(prefs.getString("sort", "recent"))
                ? SheetLibrary.Sort.NAME : SheetLibrary.Sort.RECENT;

        // In debuggable builds the sheetsReset extra forgets the remembered book before anything
        // else reads it.
        if (debuggable() && getIntent().getBooleanExtra("sheetsReset", false)) {
            prefs.edit().remove("lastBook").apply();
        }

        // Preview fixtures, only honoured in debuggable builds.
        if (debuggable()) {
            Intent intent = getIntent();
            if (intent.getBooleanExtra("sheetsSeed", false)) {
                store.seedForPreview(intent.getBooleanExtra("sheetsBooks", false));
            }
            if (intent.hasExtra("sheetsList")) {
                // A true sheetsList extra selects the list layout. This overrides the stored
                // preference for this instance only and is not written back.
                grid = !intent.getBooleanExtra("sheetsList", false);
            }
        }
        // The restore request comes from the restoreBook extra first, then from the saved state,
        // and is an empty string when neither has one. SheetLibrary.startBook receives it together
        // with the ids of the existing books.
        ArrayList<String> bookIds = new ArrayList<>();
        for (SheetLibrary.Book book : store.books()) {
            bookIds.add(book.id);
        }
        String requested = getIntent().getStringExtra("restoreBook");
        if (requested == null) {
            requested = saved == null ? "" : saved.getString("visibleBook", "");
        }
        bookId = SheetLibrary.startBook(requested, bookIds);
        // The sheetsOpen fixture forces the same fixed id that currentBook falls back to; onResume
        // then opens the first multi-page sheet.
        if (debuggable() && getIntent().getBooleanExtra("sheetsOpen", false)) {
            bookId = "5B00C000-0000-4000-8000-000000000001";
        }
        // From API 33 the back gesture is delivered through OnBackInvokedDispatcher, so back is
        // registered there as well as in onBackPressed, and both paths reach the same method.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        // render ends with fill, so content exists before the first onResume.
        render();
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application info. Every preview extra is gated on this check,
     * so none of them act in a non-debuggable build.
     */
    private boolean debuggable() {
        return (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /** One place for the back button and the back-invoked callback. */
    private void back() {
        if (selecting) {
            selecting = false;
            selection.clear();
            render();
        } else if (!bookId.isEmpty()) {
            showList();
        } else {
            RootTabs.select(this, 0);
        }
    }

    /** The open book, or empty while the book list is shown. */
    private String bookId = "";

    /**
     * Resets the category, tags and query and leaves selection mode, so state from the previous
     * book never filters this one. The id is saved under "lastBook" before render, and
     * rememberPage records the book page after it.
     */
    private void enterBook(String id) {
        bookId = id;
        prefs.edit().putString("lastBook", id).apply();
        filter.category = SheetLibrary.Category.ALL;
        filter.tagIds.clear();
        filter.query = "";
        selecting = false;
        selection.clear();
        render();
        rememberPage("book", bookId);
    }

    /**
     * Clearing bookId and "lastBook" makes the next render draw book cards with the root search
     * text from listQuery.
     */
    private void showList() {
        bookId = "";
        prefs.edit().remove("lastBook").apply();
        selecting = false;
        selection.clear();
        render();
        rememberPage("sheets", null);
    }

    private boolean inBook() {
        return !bookId.isEmpty();
    }

    /**
     * When the store has no book for bookId, this returns a new Book with the fixed id, so the
     * title and the more menu always get a non-null book. fill separately drops back to the list
     * when the open book is gone.
     */
    private SheetLibrary.Book currentBook() {
        SheetLibrary.Book book = store.book(bookId);
        return book == null
                ? new SheetLibrary.Book("5B00C000-0000-4000-8000-000000000001", L10n.t("默认歌本")) : book;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Records the page shown on every resume: "book" with the id inside a book, "sheets" with
        // null at the root.
        rememberPage(inBook() ? "book" : "sheets", inBook() ? bookId : null);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Saving bookId lets onCreate hand it to startBook after recreation when no restoreBook
        // extra is present.
        out.putString("visibleBook", bookId);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Inside a book always refresh; on the book list only refresh when the
        // root revision changed since the list was last drawn.
        if (inBook() || renderedRoot == null
                || !renderedRoot.equals(store.rootRevision())) {
            fill();
        }
        // openedByFixture makes the fixture open the viewer only once per instance, not again on
        // each resume after returning from it. The snapshot copies store.sheets(), and the first
        // sheet with more than one page opens with the whole snapshot as its siblings.
        if (debuggable() && !openedByFixture
                && getIntent().getBooleanExtra("sheetsOpen", false)) {
            openedByFixture = true;
            ArrayList<SheetLibrary.Summary> snapshot = new ArrayList<>(store.sheets());
            for (SheetLibrary.Summary summary : snapshot) {
                if (summary.pageCount > 1) {
                    open(snapshot, summary.key);
                    break;
                }
            }
        }
        // Any error message the store hands back is shown in an alert whenever the screen resumes.
        String error = store.takeError();
        if (error != null) {
            SheetUi.alert(this, L10n.t("歌谱"), error);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes the later getIntent calls in onResume read the extras of the
        // newest launch rather than the first.
        setIntent(intent);
    }

    private boolean openedByFixture;

    /**
     * Each call discards the previous tree and replaces the content view. It builds the header,
     * the search field, the scrolling content, the selection bar (only when selecting inside a
     * book) and the tab bar. Afterwards page, content, search and rootFrame always refer to the
     * latest views.
     */
    private void render() {
        page = IosUi.page(this);
        // Focus is moved onto the page so that it lands there rather than on the new search field
        // after each rebuild.
        page.setFocusableInTouchMode(true);
        page.requestFocus();
        rootFrame = new FrameLayout(this);
        rootFrame.addView(page, new FrameLayout.LayoutParams(-1, -1));

        View more = IosUi.glyphButton(this, "ellipsis.circle", IosUi.accent(), 24,
                L10n.t("更多"), this::moreMenu);
        // moreMenu looks up these exact tags to anchor its menu, so the two places must stay in
        // step.
        more.setTag(inBook() ? "sheets.more" : "books.more");

        String title = inBook() ? currentBook().name : L10n.t("我的歌谱");
        if (selecting) {
            // allSelected is computed once per render and captured by the press handler. For
            // example, with three visible sheets all selected, the button shows the deselect label
            // and clears the set; otherwise it adds every visible key.
            boolean allSelected = !visible.isEmpty()
                    && selection.size() == visible.size();
            TextView all = IosUi.text(this,
                    L10n.t(allSelected ? "全不选" : "全选"),
                    17, IosUi.accent(), false);
            all.setGravity(Gravity.CENTER);
            all.setPadding(dp(8), 0, dp(8), 0);
            IosUi.press(all, () -> {
                if (allSelected) {
                    selection.clear();
                } else {
                    for (SheetLibrary.Summary item : visible) {
                        selection.add(item.key);
                    }
                }
                render();
            });
            TextView done = IosUi.weighted(this, L10n.t("完成"), 17,
                    IosUi.accent(), 600);
            done.setGravity(Gravity.CENTER);
            done.setPadding(dp(8), 0, dp(8), 0);
            IosUi.press(done, () -> {
                selecting = false;
                selection.clear();
                render();
            });
            page.addView(IosUi.libraryBar(this, title,
                    null, all, done));
        } else {
            // Outside selection mode a leading back action appears only inside a book, and it
            // returns to the book list.
            Runnable leading = inBook() ? this::showList : null;
            page.addView(IosUi.libraryBar(this,
                    title, leading, more));
        }

        LinearLayout searchRow = ParityUi.row(this);
        searchRow.setPadding(dp(16), dp(8), dp(16), dp(10));
        LinearLayout field = ParityUi.row(this);
        field.setPadding(dp(10), 0, dp(4), 0);
        field.setMinimumHeight(dp(48));
        field.setBackground(new android.graphics.drawable.InsetDrawable(
                IosUi.shape(this, IosUi.cardBg(), 10), 0, dp(2), 0, dp(2)));
        field.addView(new IosUi.Sym(this, "magnifyingglass", IosUi.secondary()),
                new LinearLayout.LayoutParams(dp(16), dp(16)));
        search = new EditText(this);
        search.setSingleLine(true);
        search.setBackground(null);
        search.setPadding(dp(8), 0, 0, 0);
        search.setTextSize(17);
        search.setMinHeight(dp(48));
        search.setTextColor(IosUi.label());
        search.setHintTextColor(IosUi.tertiary());
        String searchHint = L10n.t(inBook() ? "搜索歌谱名称、备注、标签…"
                : "搜索全部歌谱…");
        search.setHint(searchHint);
        // The text is restored before any watcher is attached, so this setText fires no listener
        // and rebuilding the header does not trigger an extra fill.
        search.setText(inBook() ? filter.query : listQuery);
        search.setTag(inBook() ? "sheets.search" : "books.search");
        search.setContentDescription(searchHint);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Comparing with the stored query skips fill when the text already matches. This
                // happens when noMatches resets filter.query to "" and then clears the field.
                if (inBook()) {
                    if (!s.toString().equals(filter.query)) {
                        filter.query = s.toString();
                        fill();
                    }
                } else if (!s.toString().equals(listQuery)) {
                    listQuery = s.toString();
                    fill();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        field.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        View clear = IosUi.glyphButton(this, "xmark.circle.fill", IosUi.tertiary(), 18,
                L10n.t("清除搜索"), () -> search.setText(""));
        // The clear button starts hidden when the stored query is empty, and the second watcher
        // keeps it in step. Tapping it sets the text to "", which reaches fill through the first
        // watcher.
        clear.setVisibility((inBook() ? filter.query : listQuery).isEmpty()
                ? View.GONE : View.VISIBLE);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                clear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        field.addView(clear, new LinearLayout.LayoutParams(dp(48), dp(48)));
        searchRow.addView(field, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(searchRow);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        content = ParityUi.column(this);
        content.setPadding(dp(16), 0, dp(16), dp(24));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Batch actions exist only inside a book, so the selection bar sits between the scroll
        // view and the tabs only in that state.
        if (selecting && inBook()) {
            selectionBar = buildSelectionBar();
            page.addView(selectionBar, new LinearLayout.LayoutParams(-1, dp(52)));
        }

        page.addView(ParityUi.tabs(this, 2));
        // The player attaches to rootFrame, the same frame that runImport later covers with its
        // overlay.
        FloatingPlayer.attach(this, rootFrame);
        setContentView(rootFrame);
        page.requestApplyInsets();
        fill();
    }

    /**
     * Redraws only the scroll content. At the root it records the root revision for onResume and
     * draws from rootSheets. Inside a book it rebuilds visible from the book's sheets through
     * filter, trims the selection, and chooses between the empty state, no matches, and the grid
     * or list.
     */
    private void fill() {
        if (content == null) {
            return;
        }
        // When the open book no longer exists, showList clears bookId and renders, and that
        // render's own fill draws the book list.
        if (inBook() && store.book(bookId) == null) {
            showList();
            return;
        }
        content.removeAllViews();
        if (!inBook()) {
            renderedRoot = store.rootRevision();
            fillBooks(store.rootSheets());
            return;
        }
        store.sheets();
        filter.bookId = "";
        List<SheetLibrary.Summary> inCollection = store.sheets(bookId);
        visible = filter.apply(inCollection, store.tags(), sort);
        // The selection is trimmed to keys still in this book, so deleted or moved sheets drop
        // out. The trim is against inCollection rather than visible, so keys hidden only by the
        // filter stay selected.
        selection.retainAll(keys(inCollection));

        // An empty book shows the import prompt without chips or toolbar. A non-empty book whose
        // sheets are all filtered out still shows chips and toolbar, with noMatches below them.
        if (inCollection.isEmpty()) {
            content.addView(emptyState(), new LinearLayout.LayoutParams(-1, -1));
            updateSelectionBar();
            return;
        }

        content.addView(chips(inCollection), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams tools = new LinearLayout.LayoutParams(-1, -2);
        tools.topMargin = dp(12);
        content.addView(toolbarRow(), tools);

        if (visible.isEmpty()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(12);
            content.addView(noMatches(), params);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(12);
            content.addView(grid ? gridView() : listView(), params);
        }
        updateSelectionBar();
    }

    /**
     * Collects keys into a set for retainAll; duplicate keys collapse into one entry.
     */
    private static Set<String> keys(List<SheetLibrary.Summary> sheets) {
        HashSet<String> keys = new HashSet<>();
        for (SheetLibrary.Summary sheet : sheets) {
            keys.add(sheet.key);
        }
        return keys;
    }

    /**
     * A query that is blank after trimming shows the book grid. Otherwise every sheet is matched
     * with a fresh Filter whose only setting is the untrimmed listQuery, and hits from all books
     * appear as one list.
     */
    private void fillBooks(List<SheetLibrary.Summary> everything) {
        content.setPadding(dp(16), dp(6), dp(16), dp(24));
        if (!listQuery.trim().isEmpty()) {
            SheetLibrary.Filter match = new SheetLibrary.Filter();
            match.query = listQuery;
            visible = new ArrayList<>();
            List<SheetLibrary.Tag> tags = store.tags();
            for (SheetLibrary.Summary sheet : everything) {
                if (match.matches(sheet, tags)) {
                    visible.add(sheet);
                }
            }
            content.addView(visible.isEmpty() ? noResults() : searchResults(),
                    new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        content.addView(bookGrid(), new LinearLayout.LayoutParams(-1, -2));
    }

    /** Grid of book cards, with as many columns as the screen width allows. */
    private View bookGrid() {
        // With a density of 1 on a 360-wide screen: width 328, columns = max(1, (328+14)/(150+14))
        // = 2, and cell = min(220, (328-14)/2) = 157. At least one column is always used, and
        // cells never exceed max.
        int width = getResources().getDisplayMetrics().widthPixels - dp(32);
        int gap = dp(14);
        int min = dp(150);
        int max = dp(220);
        int columns = Math.max(1, (width + gap) / (min + gap));
        int cell = Math.min(max, (width - gap * (columns - 1)) / columns);
        List<SheetLibrary.Book> books = store.books();
        LinearLayout grid = ParityUi.column(this);
        // Books fill rows left to right, and the last row may be short. Every row after the first
        // gets an 18dp top gap.
        for (int start = 0; start < books.size(); start += columns) {
            LinearLayout row = ParityUi.row(this);
            row.setGravity(Gravity.TOP);
            for (int column = 0; column < columns; column += 1) {
                int i = start + column;
                if (i >= books.size()) {
                    break;
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cell, -2);
                if (column > 0) {
                    params.leftMargin = gap;
                }
                row.addView(bookCard(books.get(i), cell), params);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            if (start > 0) {
                params.topMargin = dp(18);
            }
            grid.addView(row, params);
        }
        return grid;
    }

    private View bookCard(SheetLibrary.Book book, int width) {
        LinearLayout card = ParityUi.column(this);
        // The cover is three quarters of the card width, e.g. a 157 card gives round(117.75) =
        // 118.
        int cover = Math.round(width * 3f / 4f);
        FrameLayout stage = new FrameLayout(this);
        stage.setBackground(IosUi.shape(this, IosUi.cardBg(), 12));
        SheetStore.BookCover preview = store.bookCover(book.id);
        List<SheetLibrary.Summary> thumbnails = preview.sheets();
        if (thumbnails.isEmpty()) {
            stage.addView(new IosUi.Sym(this, "books.vertical", IosUi.tertiary()),
                    new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
        } else {
            int count = thumbnails.size();
            int inset = dp(10);
            int overlap = dp(6);
            // Thumbnails shrink to fit both the width and a 3:4 shape. With width 157, cover 118
            // and three thumbnails: maxThumbWidth = 157-20-12 = 125, maxThumbHeight = 98, usable =
            // min(125/3 = 41, round(73.5) = 74) = 41, height = round(54.67) = 55.
            int maxThumbWidth = width - inset * 2 - (count - 1) * overlap;
            int maxThumbHeight = cover - inset * 2;
            int usableThumbWidth = Math.min(
                    maxThumbWidth / count,
                    Math.round(maxThumbHeight * 3f / 4f));
            LinearLayout row = ParityUi.row(this);
            for (int i = 0; i < count; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        usableThumbWidth,
                        Math.round(usableThumbWidth * 4f / 3f));
                if (i > 0) {
                    params.leftMargin = overlap;
                }
                row.addView(SheetUi.thumbnail(this, store, thumbnails.get(i), 6f), params);
            }
            stage.addView(row, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }
        android.graphics.drawable.GradientDrawable border =
                IosUi.shape(this, Color.TRANSPARENT, 12);
        // Math.max keeps the hairline at least one pixel wide on densities where half a dp rounds
        // to zero.
        border.setStroke(Math.max(1, dp(0.5f)), IosUi.dark() ? 0x14FF_FFFF : 0x1400_0000);
        stage.setForeground(border);
        card.addView(stage, new LinearLayout.LayoutParams(width, cover));

        LinearLayout caption = ParityUi.row(this);
        TextView title = IosUi.weighted(this, book.name, 15, IosUi.label(), 600);
        // Two lines at large font scales, one line otherwise.
        int lines = getResources().getConfiguration().fontScale >= 1.35f ? 2 : 1;
        title.setMaxLines(lines);
        title.setEllipsize(TextUtils.TruncateAt.END);
        caption.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        String countText = String.valueOf(preview.count());
        TextView count = IosUi.text(this, countText, 13, IosUi.secondary(), false);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-2, -2);
        countParams.leftMargin = dp(4);
        caption.addView(count, countParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        card.addView(caption, params);

        card.setTag("books.card." + book.name);
        IosUi.press(card, () -> enterBook(book.id));
        IosUi.describe(card, book.name);
        // setStateDescription exists only from API 30, so older versions get the book name as
        // description without the count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            card.setStateDescription(countText);
        }
        // The default book gets no long-press menu, so it can't be renamed or deleted from its
        // card; moreMenu applies the same rule.
        if (!book.isDefault()) {
            card.setOnLongClickListener(v -> {
                bookMenu(v, book);
                return true;
            });
        }
        return card;
    }

    /**
     * Item id 0 renames; any other id, here only 1, deletes.
     */
    private void bookMenu(View anchor, SheetLibrary.Book book) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 0, 0, L10n.t("重命名歌本"));
        popup.getMenu().add(0, 1, 1, L10n.t("删除歌本"));
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 0) {
                renameBook(book);
            } else {
                confirmDeleteBook(book);
            }
            return true;
        });
        popup.show();
    }

    /**
     * store.renameBook returns false for a rejected name, which shows a notice and leaves the
     * screen as it is; success re-renders so the title and cards show the new name.
     */
    private void renameBook(SheetLibrary.Book book) {
        SheetUi.prompt(this, L10n.t("重命名歌本"), L10n.t("歌本名称"), book.name,
                value -> {
                    if (!store.renameBook(book.id, value)) {
                        SheetUi.notice(this, L10n.t("歌本名称无效或已存在"));
                    } else {
                        render();
                    }
                    return true;
                });
    }

    /**
     * The store keeps the book's sheets, as the confirmation text states. If the deleted book is
     * the open one, the screen returns to the list; otherwise it re-renders in place.
     */
    private void confirmDeleteBook(SheetLibrary.Book book) {
        SheetUi.confirm(this, L10n.t("删除这个歌本？"),
                L10n.t("歌本里的歌谱不会被删除，会回到默认歌本。"),
                L10n.t("删除歌本"), () -> {
                    store.deleteBook(book.id);
                    if (book.id.equals(bookId)) {
                        showList();
                    } else {
                        render();
                    }
                });
    }

    /**
     * createBook returns null for a rejected name. On success fill alone redraws the cards, since
     * this action is offered only at the root.
     */
    private void newBook() {
        SheetUi.prompt(this, L10n.t("新建歌本"), L10n.t("歌本名称"), "",
                L10n.t("创建"), value -> {
                    if (store.createBook(value) == null) {
                        SheetUi.notice(this, L10n.t("歌本名称无效或已存在"));
                    } else {
                        fill();
                    }
                    return true;
                });
    }

    /** Search results across all books: one continuous list with book labels. */
    private View searchResults() {
        // The outline provider gives the card a rounded outline matching its 14dp background.
        LinearLayout card = IosUi.card(this);
        card.setBackground(IosUi.shape(this, IosUi.cardBg(), 14));
        card.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(14));
            }
        });
        for (int i = 0; i < visible.size(); i++) {
            SheetLibrary.Summary sheet = visible.get(i);
            LinearLayout row = ParityUi.row(this);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            LinearLayout.LayoutParams thumbParams =
                    new LinearLayout.LayoutParams(dp(48), dp(64));
            thumbParams.rightMargin = dp(12);
            row.addView(SheetUi.thumbnail(this, store, sheet, 6f), thumbParams);

            LinearLayout text = ParityUi.column(this);
            TextView title = IosUi.weighted(this, sheet.title, 15, IosUi.label(), 600);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(title);
            LinearLayout badges = ParityUi.row(this);
            badges.addView(SheetUi.badges(this, sheet));
            // The book label stays empty when the sheet's bookId matches no existing book.
            SheetLibrary.Book book = store.book(sheet.bookId);
            TextView collection = IosUi.text(this,
                    book == null ? "" : book.name, 12, IosUi.secondary(), false);
            collection.setSingleLine(true);
            collection.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams collectionParams =
                    new LinearLayout.LayoutParams(-2, -2);
            // The gap before the book label is added only when hasSong or recognized is true.
            collectionParams.leftMargin = (sheet.hasSong() || sheet.recognized)
                    ? dp(6) : 0;
            badges.addView(collection, collectionParams);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
            badgeParams.topMargin = dp(5);
            text.addView(badges, badgeParams);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

            row.addView(new IosUi.Sym(this, "chevron.right", IosUi.tertiary()),
                    new LinearLayout.LayoutParams(dp(12), dp(12)));
            row.setTag("books.result." + sheet.title);
            // The viewer gets every visible result as siblings, even when they come from several
            // books.
            IosUi.press(row, () -> open(visible, sheet.key));
            row.setContentDescription(sheet.title);
            card.addView(row);
            // Separators go only between rows, so three results get two separators.
            if (i < visible.size() - 1) {
                card.addView(IosUi.separator(this, 76, 0));
            }
        }
        return card;
    }

    private View noResults() {
        LinearLayout box = ParityUi.column(this);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(0, dp(80), 0, 0);
        box.addView(new IosUi.Sym(this, "magnifyingglass", IosUi.secondary()),
                new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView title = IosUi.weighted(this, L10n.t("没有符合条件的歌谱"),
                20, IosUi.label(), 600);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.topMargin = dp(10);
        box.addView(title, p);
        return box;
    }

    /**
     * Counts are taken over the whole book rather than the filtered list, so they stay the same
     * while filtering. A sheet that has a song and is recognized counts in both chips.
     */
    private View chips(List<SheetLibrary.Summary> everything) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setTag("sheets.chips");
        LinearLayout row = ParityUi.row(this);

        int withSong = 0;
        int recognized = 0;
        for (SheetLibrary.Summary sheet : everything) {
            if (sheet.hasSong()) {
                withSong += 1;
            }
            if (sheet.recognized) {
                recognized += 1;
            }
        }
        row.addView(chip(L10n.t("全部"), everything.size(),
                filter.category == SheetLibrary.Category.ALL,
                SheetLibrary.Category.ALL));
        row.addView(chip(L10n.t("带歌曲"), withSong,
                filter.category == SheetLibrary.Category.WITH_SONG,
                SheetLibrary.Category.WITH_SONG));
        row.addView(chip(L10n.t("已识谱"), recognized,
                filter.category == SheetLibrary.Category.RECOGNIZED,
                SheetLibrary.Category.RECOGNIZED));
        row.addView(tagChip());
        scroll.addView(row);
        return scroll;
    }

    private LinearLayout.LayoutParams chipParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(30));
        params.rightMargin = dp(4);
        return params;
    }

    private View chip(String title, int count, boolean selected,
                      SheetLibrary.Category category) {
        LinearLayout chip = ParityUi.row(this);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(10), 0, dp(10), 0);
        chip.setBackground(IosUi.shape(this,
                selected ? 0x1FFF_9500 : 0, 40));
        chip.addView(IosUi.weighted(this, title, 13,
                selected ? IosUi.accent() : IosUi.secondary(),
                selected ? 600 : 400));
        TextView number = IosUi.text(this, "" + count, 13,
                selected ? IosUi.accent() : IosUi.secondary(), false);
        LinearLayout.LayoutParams numberParams =
                new LinearLayout.LayoutParams(-2, -2);
        numberParams.leftMargin = dp(4);
        chip.addView(number, numberParams);
        chip.setSelected(selected);
        chip.setTag("sheets.chip." + category.name());
        // Choosing a category calls fill, which rebuilds the chips so the highlight moves to the
        // pressed one.
        IosUi.press(chip, () -> {
            filter.category = category;
            fill();
        });
        IosUi.describe(chip, title + " " + count);
        chip.setLayoutParams(chipParams());
        return chip;
    }

    private View tagChip() {
        // The chip is active while any tag is chosen, and its title carries the count, e.g. two
        // chosen tags replace {0} with 2.
        boolean active = !filter.tagIds.isEmpty();
        LinearLayout chip = ParityUi.row(this);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(10), 0, dp(10), 0);
        chip.setBackground(IosUi.shape(this,
                active ? 0x1FFF_9500 : 0, 40));
        String title = active
                ? L10n.t("标签 {0}").replace("{0}", "" + filter.tagIds.size())
                : L10n.t("标签");
        chip.addView(IosUi.weighted(this, title, 13,
                active ? IosUi.accent() : IosUi.secondary(),
                active ? 600 : 400));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(10), dp(10));
        iconParams.leftMargin = dp(4);
        chip.addView(new IosUi.Sym(this, "chevron.down",
                        active ? IosUi.accent() : IosUi.secondary()).weight(2.6f),
                iconParams);
        chip.setTag("sheets.tagFilter");
        IosUi.press(chip, () -> tagMenu(chip));
        IosUi.describe(chip, title);
        chip.setLayoutParams(chipParams());
        return chip;
    }

    /**
     * Item ids encode the action: 0 is the disabled placeholder, 100 + i is tag i of the list read
     * here, 1 clears the tag filter and 2 opens the tag manager. The handler indexes that same
     * list, so an id always maps back to the tag it was built from.
     */
    private void tagMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        List<SheetLibrary.Tag> tags = store.tags();
        if (tags.isEmpty()) {
            popup.getMenu().add(0, 0, 0, L10n.t("还没有标签")).setEnabled(false);
        }
        for (int i = 0; i < tags.size(); i++) {
            MenuItem item = popup.getMenu().add(1, 100 + i, i, tags.get(i).name);
            item.setCheckable(true);
            item.setChecked(filter.tagIds.contains(tags.get(i).id));
        }
        popup.getMenu().setGroupCheckable(1, false, false);
        if (!filter.tagIds.isEmpty()) {
            popup.getMenu().add(2, 1, 1000, L10n.t("清除标签筛选"));
        }
        popup.getMenu().add(3, 2, 1001, L10n.t("管理标签"));
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id >= 100) {
                SheetLibrary.Tag tag = tags.get(id - 100);
                // remove returns false when the tag was not chosen, so one tap toggles the tag in
                // or out, and fill applies the change.
                if (!filter.tagIds.remove(tag.id)) {
                    filter.tagIds.add(tag.id);
                }
                fill();
            } else if (id == 1) {
                filter.tagIds.clear();
                fill();
            } else if (id == 2) {
                SheetUi.tagManager(this, store, this::fill);
            }
            return true;
        });
        popup.show();
    }

    /**
     * A sort label that takes the spare width, and the grid/list switch at a fixed 96dp on the
     * right.
     */
    private View toolbarRow() {
        LinearLayout row = ParityUi.row(this);
        LinearLayout sortButton = ParityUi.row(this);
        sortButton.addView(IosUi.text(this,
                L10n.t(sort == SheetLibrary.Sort.NAME ? "名称" : "最近使用"), 15, IosUi.secondary(), false));
        sortButton.setTag("sheets.sort");
        // The choice is saved under "sort", which onCreate reads back.
        IosUi.press(sortButton, () -> {
            sort = sort == SheetLibrary.Sort.NAME ? SheetLibrary.Sort.RECENT : SheetLibrary.Sort.NAME;
            prefs.edit().putString("sort", sort == SheetLibrary.Sort.NAME ? "name" : "recent").apply();
            fill();
        });
        row.addView(sortButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        row.addView(segmented(), new LinearLayout.LayoutParams(dp(96), dp(48)));
        return row;
    }

    private View segmented() {
        FrameLayout shell = new FrameLayout(this);
        shell.setBackground(new android.graphics.drawable.InsetDrawable(
                IosUi.shape(this, IosUi.tertiaryFill(), 9), 0, dp(8), 0, dp(8)));
        shell.setPadding(0, 0, 0, 0);
        shell.setTag("sheets.layout");
        LinearLayout shellRow = ParityUi.row(this);
        shellRow.setPadding(dp(2), dp(2), dp(2), dp(2));

        String[] icons = {"square.grid.2x2.fill", "list.bullet"};
        String[] labels = {L10n.t("网格"), L10n.t("列表")};
        for (int i = 0; i < 2; i++) {
            // A segment is selected when its position matches the layout: index 0 with grid true,
            // or index 1 with grid false.
            boolean selected = (i == 0) == grid;
            FrameLayout item = new FrameLayout(this);
            if (selected) {
                item.setBackground(new android.graphics.drawable.InsetDrawable(
                        IosUi.shape(this, IosUi.dark() ? 0xFF63_6366 : 0xFFFF_FFFF, 7),
                        0, dp(8), 0, dp(8)));
            }
            item.addView(new IosUi.Sym(this, icons[i], IosUi.label()).weight(i == 0 ? 1.9f : 2.2f),
                    new FrameLayout.LayoutParams(dp(15), dp(15), Gravity.CENTER));
            boolean useGrid = i == 0;
            // The choice is saved under "layout.grid" so onCreate restores it, and fill redraws
            // the content in the new layout.
            IosUi.press(item, () -> {
                grid = useGrid;
                prefs.edit().putBoolean("layout.grid", grid).apply();
                fill();
            });
            IosUi.describe(item, labels[i]);
            item.setSelected(selected);
            shellRow.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
        shell.addView(shellRow, new FrameLayout.LayoutParams(-1, -1));
        return shell;
    }

    /**
     * With a density of 1 and width 328: columns = (328+14)/(104+14) = 2 and cardWidth = min(180,
     * 157) = 157. At width 568 this gives 4 columns of (568-42)/4 = 131.
     */
    private View gridView() {
        int width = getResources().getDisplayMetrics().widthPixels - dp(32);
        int spacing = dp(14);
        // Column count adapts to the width, keeping cards between min and max.
        int min = dp(104);
        int max = dp(180);
        int columns = Math.max(1, (width + spacing) / (min + spacing));
        int cardWidth = Math.min(max,
                (width - spacing * (columns - 1)) / columns);
        LinearLayout grid = ParityUi.column(this);
        for (int start = 0; start < visible.size(); start += columns) {
            LinearLayout row = ParityUi.row(this);
            row.setGravity(Gravity.TOP);
            for (int column = 0; column < columns; column += 1) {
                int index = start + column;
                if (index >= visible.size()) {
                    break;
                }
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(cardWidth, -2);
                if (column > 0) {
                    params.leftMargin = spacing;
                }
                row.addView(card(visible.get(index), cardWidth), params);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            if (start > 0) {
                rowParams.topMargin = dp(18);
            }
            grid.addView(row, rowParams);
        }
        return grid;
    }

    private View card(SheetLibrary.Summary sheet, int width) {
        LinearLayout card = ParityUi.column(this);
        FrameLayout thumb = SheetUi.thumbnail(this, store, sheet, 10f);
        FrameLayout holder = new FrameLayout(this);
        holder.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout badges = SheetUi.badges(this, sheet);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                -2, -2, Gravity.BOTTOM | Gravity.START);
        badgeParams.setMargins(dp(5), 0, 0, dp(5));
        holder.addView(badges, badgeParams);
        // The page-count pill appears only on sheets with more than one page, at the bottom-right
        // corner opposite the badges.
        if (sheet.pageCount > 1) {
            FrameLayout.LayoutParams pillParams = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.BOTTOM | Gravity.END);
            pillParams.setMargins(0, 0, dp(5), dp(5));
            holder.addView(SheetUi.pill(this, SheetUi.pages(this, sheet.pageCount),
                            Color.WHITE, 0x8C00_0000), pillParams);
        }
        // In selection mode a mark in the top-right corner shows whether this key is in selection.
        if (selecting) {
            View mark = SheetUi.selectMark(this, selection.contains(sheet.key));
            FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
                    dp(24), dp(24), Gravity.END | Gravity.TOP);
            markParams.setMargins(0, dp(6), dp(6), 0);
            holder.addView(mark, markParams);
        }
        // The thumbnail area is 3:4, e.g. width 157 gives height round(209.33) = 209.
        card.addView(holder, new LinearLayout.LayoutParams(width, Math.round(width * 4f / 3f)));
        TextView title = IosUi.weighted(this, sheet.title, 15, IosUi.label(), 500);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(6);
        card.addView(title, titleParams);
        attach(card, sheet, "sheets.card.");
        return card;
    }

    private View listView() {
        LinearLayout list = IosUi.card(this);
        list.setBackground(IosUi.shape(this, IosUi.cardBg(), 14));
        list.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(14));
            }
        });
        for (int i = 0; i < visible.size(); i++) {
            SheetLibrary.Summary sheet = visible.get(i);
            LinearLayout row = ParityUi.row(this);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            if (selecting) {
                View mark = SheetUi.selectMark(this, selection.contains(sheet.key));
                LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(24), dp(24));
                markParams.rightMargin = dp(12);
                row.addView(mark, markParams);
            }
            LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(dp(48), dp(64));
            thumbParams.rightMargin = dp(12);
            row.addView(SheetUi.thumbnail(this, store, sheet, 6f), thumbParams);
            LinearLayout text = ParityUi.column(this);
            TextView title = IosUi.weighted(this, sheet.title, 15, IosUi.label(), 600);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(title);
            LinearLayout badges = ParityUi.row(this);
            badges.addView(SheetUi.badges(this, sheet));
            if (sheet.pageCount > 1) {
                TextView pages = IosUi.text(this,
                        SheetUi.pages(this, sheet.pageCount), 11, IosUi.secondary(), false);
                LinearLayout.LayoutParams pagesParams = new LinearLayout.LayoutParams(-2, -2);
                pagesParams.leftMargin = dp(6);
                badges.addView(pages, pagesParams);
            }
            LinearLayout.LayoutParams badgesParams = new LinearLayout.LayoutParams(-2, -2);
            badgesParams.topMargin = dp(5);
            text.addView(badges, badgesParams);
            List<SheetLibrary.Tag> tags = store.tags(sheet);
            if (!tags.isEmpty()) {
                StringBuilder tagText = new StringBuilder();
                for (SheetLibrary.Tag tag : tags) {
                    // Tag names are joined with single spaces, each prefixed with '#', e.g. tags a
                    // and b give "#a #b".
                    tagText.append(tagText.length() == 0 ? "" : " ").append('#').append(tag.name);
                }
                TextView tagLabel = IosUi.text(this, tagText.toString(), 12, IosUi.secondary(), false);
                tagLabel.setSingleLine(true);
                tagLabel.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
                tagParams.topMargin = dp(5);
                text.addView(tagLabel, tagParams);
            }
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(new IosUi.Sym(this, "chevron.right", IosUi.tertiary()),
                    new LinearLayout.LayoutParams(dp(12), dp(12)));
            attach(row, sheet, "sheets.row.");
            list.addView(row);
            if (i < visible.size() - 1) {
                list.addView(IosUi.separator(this, 76, 0));
            }
        }
        return list;
    }

    /**
     * Shared by grid cards and list rows. A tap goes through tap, and a long press offers tag,
     * move and delete for this one sheet; item ids 0, 2 and 1 are listed in menu order 0, 1, 2.
     */
    private void attach(View view, SheetLibrary.Summary sheet, String tagRoot) {
        view.setTag(tagRoot + sheet.title);
        IosUi.press(view, () -> tap(sheet));
        view.setContentDescription(sheet.title);
        view.setOnLongClickListener(v -> {
            PopupMenu popup = new PopupMenu(this, view);
            popup.getMenu().add(0, 0, 0, L10n.t("标签"));
            popup.getMenu().add(0, 2, 1, L10n.t("移到歌本…"));
            popup.getMenu().add(0, 1, 2, L10n.t("删除"));
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 0) {
                    SheetUi.tagPicker(this, store, Arrays.asList(sheet.key), this::fill);
                } else if (item.getItemId() == 2) {
                    move(Arrays.asList(sheet.key));
                } else {
                    confirmDelete(Arrays.asList(sheet.key));
                }
                return true;
            });
            popup.show();
            return true;
        });
    }

    /**
     * The current book is passed to the picker. After the store moves the keys, selection mode
     * ends and render redraws the book without them.
     */
    private void move(List<String> keys) {
        SheetUi.bookPicker(this, store, L10n.t("移到歌本"), bookId,
                null,
                destination -> {
                    store.move(keys, destination);
                    selection.clear();
                    selecting = false;
                    render();
                });
    }

    /**
     * In selection mode a tap toggles the key: remove returns false when it was absent, so it is
     * added, and render refreshes the marks and the count.
     */
    private void tap(SheetLibrary.Summary sheet) {
        if (selecting) {
            if (!selection.remove(sheet.key)) {
                selection.add(sheet.key);
            }
            render();
        } else {
            open(visible, sheet.key);
        }
    }

    /**
     * Passes the keys of all given sheets as "keys" and the tapped one as "start", so the viewer
     * can page through the siblings.
     */
    private void open(List<SheetLibrary.Summary> sheets, String key) {
        ArrayList<String> siblings = new ArrayList<>();
        for (SheetLibrary.Summary sheet : sheets) {
            siblings.add(sheet.key);
        }
        startActivity(new Intent(this, SheetViewerActivity.class)
                .putStringArrayListExtra("keys", siblings)
                .putExtra("start", key));
    }

    // MARK: selection

    /** Batch actions for the current selection: tag, move and delete. */
    private LinearLayout buildSelectionBar() {
        LinearLayout bar = ParityUi.row(this);
        bar.setPadding(dp(20), 0, dp(20), 0);
        bar.setBackgroundColor(IosUi.glass());

        LinearLayout tag = ParityUi.row(this);
        tag.addView(new IosUi.Sym(this, "tag", IosUi.accent()),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView tagText = IosUi.text(this, L10n.t("标签"), 17, IosUi.accent(), false);
        LinearLayout.LayoutParams tagTextParams = new LinearLayout.LayoutParams(-2, -2);
        tagTextParams.leftMargin = dp(6);
        tag.addView(tagText, tagTextParams);
        tag.setTag("sheets.batchTag");
        IosUi.press(tag, () -> {
            // Each batch action copies the selection before handing it off, and does nothing while
            // the selection is empty.
            if (!selection.isEmpty()) {
                SheetUi.tagPicker(this, store, new ArrayList<>(selection), this::fill);
            }
        });
        bar.addView(tag, new LinearLayout.LayoutParams(-2, -1));

        LinearLayout move = ParityUi.row(this);
        move.addView(new IosUi.Sym(this, "books.vertical", IosUi.accent()),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView moveText = IosUi.text(this, L10n.t("移动"), 17, IosUi.accent(), false);
        LinearLayout.LayoutParams moveTextParams = new LinearLayout.LayoutParams(-2, -2);
        moveTextParams.leftMargin = dp(6);
        move.addView(moveText, moveTextParams);
        move.setTag("sheets.batchMove");
        IosUi.press(move, () -> {
            if (!selection.isEmpty()) {
                move(new ArrayList<>(selection));
            }
        });
        LinearLayout.LayoutParams moveParams = new LinearLayout.LayoutParams(-2, -1);
        moveParams.leftMargin = dp(16);
        bar.addView(move, moveParams);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        TextView count = IosUi.text(this, L10n.t("已选 {0} 项").replace("{0}", "" + selection.size()), 13,
                IosUi.secondary(), false);
        count.setTag("sheets.selectedCount");
        count.setGravity(Gravity.CENTER);
        bar.addView(count, new LinearLayout.LayoutParams(-2, -2));
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        LinearLayout delete = ParityUi.row(this);
        delete.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        delete.addView(new IosUi.Sym(this, "trash", 0xFFFF3B30),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView deleteText = IosUi.text(this, L10n.t("删除"), 17, 0xFFFF3B30, false);
        LinearLayout.LayoutParams deleteTextParams = new LinearLayout.LayoutParams(-2, -2);
        deleteTextParams.leftMargin = dp(6);
        delete.addView(deleteText, deleteTextParams);
        delete.setTag("sheets.batchDelete");
        IosUi.press(delete, () -> {
            if (!selection.isEmpty()) {
                confirmDelete(new ArrayList<>(selection));
            }
        });
        bar.addView(delete, new LinearLayout.LayoutParams(-2, -1));
        return bar;
    }

    /**
     * Replaces the bar at the same index so it stays above the tabs and the count text is current.
     * It does nothing outside selection mode or before render has built a bar.
     */
    private void updateSelectionBar() {
        if (selectionBar == null || !selecting) {
            return;
        }
        int index = page.indexOfChild(selectionBar);
        page.removeView(selectionBar);
        selectionBar = buildSelectionBar();
        boolean isEmpty = selection.isEmpty();
        // Tag, move and delete buttons are dimmed while nothing is selected.
        int[] disabled = {0, 1, 5};
        for (int position : disabled) {
            selectionBar.getChildAt(position).setAlpha(isEmpty ? 0.4f : 1f);
        }
        page.addView(selectionBar, index, new LinearLayout.LayoutParams(-1, dp(52)));
    }

    /**
     * The title switches between the single and the plural wording by the number of keys. After
     * the delete, selection mode ends, and any error the store hands back is shown after the
     * redraw.
     */
    private void confirmDelete(List<String> keys) {
        SheetUi.confirm(this,
                L10n.t(keys.size() == 1 ? "删除这个歌谱？" : "删除所选歌谱？"),
                L10n.t("将从所有页面和合集中删除音乐及其音频、歌谱、编配和分轨结果。"),
                L10n.t("删除"), () -> {
                    store.delete(keys);
                    selection.clear();
                    selecting = false;
                    render();
                    String error = store.takeError();
                    if (error != null) {
                        SheetUi.alert(this, L10n.t("歌谱"), error);
                    }
                });
    }

    // MARK: empty states

    private View emptyState() {
        LinearLayout box = ParityUi.column(this);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(24), dp(80), dp(24), dp(24));
        box.addView(new IosUi.Sym(this, "music.note.list", IosUi.secondary()).weight(1.4f),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = IosUi.weighted(this, L10n.t("还没有歌谱"), 22, IosUi.label(), 700);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.topMargin = dp(12);
        box.addView(title, p);
        TextView hint = IosUi.text(this,
                L10n.t("导入相册图片或 PDF，也可以给歌曲添加谱面。"),
                15, IosUi.secondary(), false);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
        hp.topMargin = dp(6);
        box.addView(hint, hp);

        TextView importImages = IosUi.weighted(this, L10n.t("从相册导入"), 17, Color.WHITE, 600);
        importImages.setGravity(Gravity.CENTER);
        importImages.setPadding(dp(20), 0, dp(20), 0);
        importImages.setBackground(IosUi.shape(this, IosUi.accent(), 40));
        IosUi.press(importImages, this::pickImages);
        IosUi.describe(importImages, L10n.t("从相册导入"));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-2, dp(48));
        ip.topMargin = dp(20);
        box.addView(importImages, ip);

        TextView pdf = IosUi.text(this, L10n.t("从文件导入 PDF"), 17, IosUi.accent(), false);
        pdf.setGravity(Gravity.CENTER);
        pdf.setPadding(dp(20), 0, dp(20), 0);
        IosUi.press(pdf, this::pickPdf);
        IosUi.describe(pdf, L10n.t("从文件导入 PDF"));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, dp(44));
        pp.topMargin = dp(8);
        box.addView(pdf, pp);
        return box;
    }

    private View noMatches() {
        LinearLayout box = ParityUi.column(this);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(0, dp(40), 0, 0);
        box.addView(new IosUi.Sym(this, "magnifyingglass", IosUi.secondary()),
                new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView title = IosUi.weighted(this, L10n.t("没有符合条件的歌谱"), 20, IosUi.label(), 600);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.topMargin = dp(10);
        box.addView(title, p);
        // The clear action appears only when the filter differs from its default.
        if (!filter.isDefault()) {
            TextView clear = IosUi.text(this, L10n.t("清除筛选"), 17, IosUi.accent(), false);
            clear.setPadding(dp(12), dp(10), dp(12), dp(10));
            IosUi.press(clear, () -> {
                filter.category = SheetLibrary.Category.ALL;
                filter.tagIds.clear();
                filter.query = "";
                // filter.query is reset before the text is cleared, so the watcher sees matching
                // text and skips fill, and the explicit fill then runs once.
                search.setText("");
                fill();
            });
            box.addView(clear);
        }
        return box;
    }

    // MARK: collection actions

    private void moreMenu() {
        // The anchor is found by the tag render gave the more button.
        View anchor = page.findViewWithTag(inBook() ? "sheets.more" : "books.more");
        ArrayList<IosUi.MenuAction> actions = new ArrayList<>();
        // New book appears only at the root; select, rename and delete appear only inside a book,
        // and rename and delete only for a book that is not the default. The select action gets a
        // flag telling whether the book holds any sheet.
        if (!inBook()) {
            actions.add(new IosUi.MenuAction(L10n.t("新建歌本"), "folder", this::newBook));
        }
        actions.add(new IosUi.MenuAction(L10n.t("从相册导入"), "photo", this::pickImages));
        actions.add(new IosUi.MenuAction(L10n.t("从文件导入 PDF"), "doc.text", this::pickPdf));
        if (inBook()) {
            actions.add(new IosUi.MenuAction(L10n.t("选择"), "checklist",
                    sheetsInBook() > 0, false, () -> {
                        selecting = true;
                        render();
                    }));
        }
        actions.add(new IosUi.MenuAction(L10n.t("管理标签"), "tag", () -> SheetUi.tagManager(this, store, this::fill)));
        if (inBook()) {
            SheetLibrary.Book book = currentBook();
            if (!book.isDefault()) {
                actions.add(new IosUi.MenuAction(L10n.t("重命名歌本"), "pencil", () -> renameBook(book)));
                actions.add(new IosUi.MenuAction(L10n.t("删除歌本"), "trash", true, true, () -> confirmDeleteBook(book)));
            }
        }
        IosUi.menu(this, anchor, actions);
    }

    private int sheetsInBook() {
        return store.sheetCount(bookId);
    }

    /**
     * The system document picker is opened for images with multiple selection allowed; results
     * arrive in onActivityResult under PICK_IMAGES.
     */
    private void pickImages() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
                PICK_IMAGES);
    }

    private void pickPdf() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("application/pdf")
                        .addCategory(Intent.CATEGORY_OPENABLE),
                PICK_PDF);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, missing data and results arriving during a running import are all
        // ignored.
        if (resultCode != RESULT_OK || data == null || importing) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // A multiple pick returns its uris in ClipData, and a single pick returns its uri in
        // getData. ClipData is checked first so all chosen images are kept.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i += 1) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            return;
        }
        if (requestCode == PICK_IMAGES) {
            runImport(() -> {
                ArrayList<byte[]> images = new ArrayList<>();
                for (Uri uri : uris) {
                    images.add(read(uri));
                }
                // Image imports are titled with the localized word plus the current time in "M-d
                // HH:mm", using the default locale.
                String title = L10n.t("歌谱") + " " + new SimpleDateFormat(
                        "M-d HH:mm", Locale.getDefault()).format(new Date());
                return store.importImages(images, title);
            });
        } else if (requestCode == PICK_PDF) {
            runImport(() -> {
                String name = displayName(uris.get(0));
                // The extension is removed regardless of case, e.g. "Song.PDF" gives "Song". An
                // unreadable name gives an empty title.
                String title = name.toLowerCase(Locale.ROOT).endsWith(".pdf")
                        ? name.substring(0, name.length() - 4) : name;
                return store.importPdf(uris.get(0), title);
            });
        }
    }

    /**
     * Reads the whole stream into memory in 64 KiB chunks. The limit is checked before each write,
     * so the buffer never grows past it, and an ImportFailure is thrown instead. A null stream
     * also fails with an ImportFailure.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new SheetStore.ImportFailure(L10n.t("无法读取所选文件"));
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > 67108864L) {
                    throw new SheetStore.ImportFailure(L10n.t("文件过大，每页需小于 25 MB"));
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Asks the provider for DISPLAY_NAME. It returns "" when the cursor is null, empty or holds a
     * null value, or when the query throws a RuntimeException.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        return "";
    }

    private void chooseBook(String key) {
        // The imported sheet is already stored; the picker only assigns its book.
        fill();
        // Through pendingKey the two picker callbacks talk to each other. The destination callback
        // moves the sheet and stores its key. The other callback reads and clears pendingKey, and
        // opens the sheet only when a key was stored and the sheet still exists.
        pendingKey = null;
        SheetUi.bookPicker(this, store, L10n.t("放进哪个歌本"),
                "5B00C000-0000-4000-8000-000000000001",
                () -> {
                    String assignedKey = pendingKey;
                    pendingKey = null;
                    if (assignedKey != null && store.sheet(assignedKey) != null) {
                        fill();
                        open(Arrays.asList(store.sheet(assignedKey)), assignedKey);
                    }
                },
                destination -> {
                    store.move(Arrays.asList(key), destination);
                    pendingKey = key;
                });
    }

    /**
     * Background step of an import; it returns the new sheet's key or throws with a message that
     * is shown to the user.
     */
    private interface Work {
        String run() throws Exception;
    }

    /**
     * Sets importing, covers rootFrame with a spinner overlay and runs work on SheetUi.IO. The
     * outcome is posted to the main thread, which clears the flag, removes the overlay and then
     * shows the error, files the sheet into the open book, or asks for a book.
     */
    private void runImport(Work work) {
        importing = true;
        FrameLayout overlay = new FrameLayout(this);
        // A clickable overlay consumes touches, so the screen underneath can't be used during the
        // import.
        overlay.setClickable(true);
        LinearLayout box = ParityUi.column(this);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(24), dp(20), dp(24), dp(20));
        box.setBackground(IosUi.shape(this, IosUi.glass(), 14));
        box.addView(new ProgressBar(this));
        TextView label = IosUi.text(this, L10n.t("正在导入…"), 15, IosUi.label(), false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.topMargin = dp(10);
        box.addView(label, p);
        overlay.addView(box, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        rootFrame.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        progress = overlay;
        SheetUi.IO.execute(() -> {
            String key = null;
            String error;
            try {
                key = work.run();
                error = null;
            } catch (Exception | OutOfMemoryError failure) {
                error = failure.getMessage() == null ? L10n.t("无法读取所选文件")
                        : failure.getMessage();
            }
            // Effectively final copies are needed because the posted lambda captures these values.
            String result = key;
            String failureMessage = error;
            main.post(() -> {
                importing = false;
                rootFrame.removeView(progress);
                // The flag and the overlay are cleared before the isDestroyed check, so no UI work
                // runs for a destroyed activity.
                if (isDestroyed()) {
                    return;
                }
                if (failureMessage != null) {
                    SheetUi.alert(this, L10n.t("导入失败"), failureMessage);
                } else if (inBook()) {
                    // Inside a book the new sheet goes straight into the open book and opens on
                    // its own; at the root chooseBook asks where to put it.
                    store.move(Arrays.asList(result), bookId);
                    fill();
                    open(Arrays.asList(store.sheet(result)), result);
                } else {
                    chooseBook(result);
                }
            });
        });
    }
}
