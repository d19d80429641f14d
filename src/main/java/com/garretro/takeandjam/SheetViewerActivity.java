/*
 * Shows a queue of sheets as horizontally paged slots and lets the user annotate pages with ink
 * and play each sheet's linked recording. reload turns the key queue into parallel sheet and slot
 * lists, then hands the Pager a factory (slotView) that builds PageView columns for one slot each.
 * When the pager settles on a slot it calls back; the callback resets ink history and runs
 * onSlotChanged. A 400 ms tick re-runs updateToolbar, which rebuilds the buttons only when a state
 * string changes and otherwise just refreshes the playback bar. One Ink object is shared by every
 * page view, and each page's annotation layer registers a stroke applier under its page id so that
 * undo and page clearing can rewrite any live page by id.
 */
package com.garretro.takeandjam;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Fullscreen sheet reader with paged notation, per-page ink annotations and
 * playback of the sheet's original recording.
 */
public final class SheetViewerActivity extends PageActivity {

    /**
     * Assigned first in onCreate; every later lookup, save and render goes through this store.
     */
    private SheetStore store;
    /**
     * After each reload this holds only keys that still resolve, in the same order as sheets, so a
     * slot's sheet index is valid for both lists.
     */
    private final ArrayList<String> order = new ArrayList<>();   // reader queue of sheet keys
    /**
     * Built by SheetLibrary.Paging.slots from per-sheet page counts; each slot carries a sheet
     * index, a first page and a page count, and current indexes into this list.
     */
    private ArrayList<SheetLibrary.Slot> slots = new ArrayList<>();
    /**
     * Parallel to order after reload: sheets.get(i) is the summary for order.get(i).
     */
    private ArrayList<SheetLibrary.Summary> sheets = new ArrayList<>();
    /**
     * Index into slots of the visible slot; set by reload and by the pager's settle callback.
     */
    private int current;
    /**
     * Passed to Paging.slots and to SheetZoom.scale, so a change in orientation means the slot
     * layout has to be rebuilt.
     */
    private boolean landscape;
    private Pager pager;
    private FrameLayout area;
    private TextView title;
    private TextView pageLabel;
    private LinearLayout toolbar;
    /**
     * Holds the last state string that updateToolbar built buttons for; the empty start value
     * guarantees that the first call builds them.
     */
    private String toolbarState = "";

    private final Ink ink = new Ink();
    /**
     * Keyed by page id plus the sheet's revision and generation fields, so PageViews rebuilt for
     * the same content get their pan and zoom back.
     */
    private final HashMap<String, SheetZoom> pageZoom = new HashMap<>();

    /**
     * Playback bar shown above the toolbar while the current sheet's recording is the one the
     * global player has been playing.
     */
    private LinearLayout originalProgress;
    private TextView originalElapsed, originalDuration;
    private SeekBar originalSeek;
    /**
     * Recording id whose progress bar is shown; it is latched when the player is seen playing it
     * and cleared when the visible sheet has a different recording.
     */
    private String progressSong = "";
    /**
     * Recording this reader started through togglePlay; pauseOwnedSong pauses the player only if
     * it is still on this id.
     */
    private String ownedSong = "";
    /**
     * Recording that was current when a seek-bar drag began; the drag's final seek is applied only
     * if the player is still on it.
     */
    private String seekingSong = "";
    /**
     * Recording requested through PlaybackService.open but not yet started; updateToolbar starts
     * it once the player reports ready, or drops it.
     */
    private String pendingOriginal = "";
    /**
     * True while the user drags the seek bar; it stops the tick from overwriting the thumb and the
     * elapsed label.
     */
    private boolean draggingOriginal;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted in onResume and removed in onPause, so while the reader is visible the toolbar and
     * progress follow the player every 400 ms.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            updateToolbar();
            main.postDelayed(this, 400);
        }
    };

    private ProjectDrawer drawer;
    private FrameLayout readerHost;

    @Override
    int dp(float value) {
        return IosUi.dp(this, value);
    }

    @Override
    public void onCreate(Bundle saved) {
        // The queue comes from saved state first and from the launching intent's "keys" only when
        // no saved queue exists; with neither, order stays empty and the first reload finishes the
        // activity.
        super.onCreate(saved);
        store = SheetStore.get(this);
        ArrayList<String> q = saved == null ? null : saved.getStringArrayList("readerQueue");
        if (q == null) q = getIntent().getStringArrayListExtra("keys");
        if (q != null) order.addAll(q);
        // Seed with the current orientation flag so the first onConfigurationChanged
        // after rotating doesn't see landscape==true vs false and trigger a recompose.
        landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Ink history changes (record, undo, reset) refresh the toolbar, so the undo button's
        // availability follows the history.
        ink.changed = this::updateToolbar;
        // initDrawer must run before build, because readerHeader reads drawer to size the title
        // margins and to decide whether to add the drawer button.
        initDrawer();
        build();
        // The start key prefers the saved visible sheet and falls back to the intent's "start"
        // extra; page is 0 on a fresh launch.
        String start = (saved != null ? saved : new Bundle()).getString("visibleSheet",
                getIntent().getStringExtra("start"));
        int page = saved == null ? 0 : saved.getInt("visiblePage");
        // The first reload waits for a layout that gives area a non-zero width, because
        // Pager.position and PageView sizing need real widths; the listener removes itself on that
        // first pass.
        area.getViewTreeObserver().addOnGlobalLayoutListener(
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (area.getWidth() == 0) return;
                area.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                reload(start, page);
            }
        });
        if (android.os.Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
    }

    @Override public void onBackPressed() { navigateBack(); }
    /**
     * Back first closes the drawer if it is open and stops there; only a second back finishes the
     * reader.
     */
    @Override protected void navigateBack() {
        if (drawer != null && drawer.close()) return;
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        SheetLibrary.Summary s = currentSheet();
        if (s != null) {
            out.putString("visibleSheet", s.key);
            // Saves the first page of the visible slot rather than the slot index, because slot
            // grouping differs between orientations and Paging.index maps a sheet and page back to
            // whichever slot holds it.
            out.putInt("visiblePage", slots.get(current).firstPage);
        }
        out.putStringArrayList("readerQueue", new ArrayList<>(order));
        super.onSaveInstanceState(out);
    }

    @Override protected void onResume() {
        super.onResume();
        // Restarts the periodic toolbar refresh that onPause removed.
        main.post(tick);
        // Reload in case the sheets changed while the reader was in the background.
        if (pager != null && !slots.isEmpty()) {
            SheetLibrary.Slot s = slots.get(current);
            // Math.min clamps the slot's sheet index in case order became shorter than the slot
            // data; the reload also drops sheets deleted while the reader was away.
            reload(order.get(Math.min(s.sheet, order.size() - 1)), s.firstPage);
        }
    }

    @Override protected void onPause() {
        // Stops the tick, closes popups and the drawer, and pauses only playback this reader
        // started.
        main.removeCallbacks(tick);
        dismissInkPopup();
        if (drawer != null) drawer.close();
        pauseOwnedSong();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean nowLand = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only an orientation flip causes a rebuild; other configuration changes keep the current
        // slots.
        if (nowLand == landscape) return;
        landscape = nowLand;
        // The anchor is taken before reload replaces slots, so the same sheet and first page are
        // reopened under the new paging.
        SheetLibrary.Slot anchor = slots.isEmpty() ? null : slots.get(current);
        root.requestApplyInsets();
        // Posted so the reload runs after the new configuration's layout, when area has its
        // rotated size.
        area.post(() -> reload(anchor == null ? null : order.get(anchor.sheet),
                anchor == null ? 0 : anchor.firstPage));
    }

    private void initDrawer() {
        ProjectStore projects = store.projectStore();
        // Without a project store no drawer is created, and the header then has no library button
        // and uses narrower title margins.
        if (projects == null) return;
        drawer = new ProjectDrawer(this, projects, ProjectLibrary.Content.SCORE,
                new ProjectDrawer.Workspace() {
            @Override public String currentProject() {
                SheetLibrary.Summary current = currentSheet();
                return current == null ? null : current.projectId;
            }
            @Override public boolean openProject(ProjectLibrary.Project project,
                    List<ProjectLibrary.Project> queue) {
                // Picks the first root sheet whose projectId matches the chosen project; the new
                // queue is built from the drawer's visible projects in their order.
                List<SheetLibrary.Summary> records = store.rootSheets();
                String target = null;
                for (SheetLibrary.Summary sheet : records)
                    if (project.id().equals(sheet.projectId)) { target = sheet.key; break; }
                if (target == null) { message("无法读取谱面"); return false; }
                ArrayList<String> projectIds = new ArrayList<>();
                for (ProjectLibrary.Project visible : queue) projectIds.add(visible.id());
                List<String> nextQueue = SheetLibrary.readerQueue(projectIds, records);
                // When the target is not in the derived queue the method returns false and leaves
                // order, ink and the view untouched.
                if (!nextQueue.contains(target)) return false;
                order.clear();
                order.addAll(nextQueue);
                // Clearing lastOpenedSheet makes onSlotChanged call store.opened again, even if
                // the target is the sheet already shown.
                lastOpenedSheet = "";
                ink.reset();
                reload(target, 0);
                return true;
            }
            @Override public void deleted(ProjectLibrary.Project project) {
                // Key and first page are captured before the store refresh so reload can reopen
                // the same place; reload then drops keys that no longer resolve and finishes if
                // none are left.
                String current = currentSheet() == null ? null : currentSheet().key;
                int page = slots.isEmpty() ? 0 : slots.get(SheetViewerActivity.this.current).firstPage;
                // Playback, ink history and the drawer are torn down only when the deleted project
                // is the one behind the visible sheet.
                if (project.id().equals(currentProject())) {
                    pauseOwnedSong(); ink.reset(); drawer.close();
                }
                store.rootSheets(); reload(current, page);
            }
        }, 54, 12, null, null, "sheet-reader");
    }

    // ---------------------------------------------------------------- Layout
    private void build() {
        root = IosUi.page(this);
        root.setBackground(IosUi.shape(this, IosUi.fillBg(), 0));
        // Pads root by the system bars and the display cutout, so the header and the toolbar stay
        // clear of both.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int l, t, r, b;
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets bars = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout());
                l = bars.left; t = bars.top; r = bars.right; b = bars.bottom;
            } else {
                l = insets.getSystemWindowInsetLeft(); t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight(); b = insets.getSystemWindowInsetBottom();
            }
            // A small bottom inset (above 0, up to 32 dp) is reduced to 10 dp: b = dp(24) loses
            // dp(14) and ends at dp(10); a larger inset, such as a keyboard or tall navigation
            // bar, is kept whole.
            if (b > 0 && b <= dp(32)) b -= Math.max(0, b - dp(10));
            v.setPadding(l, t, r, b);
            return insets;
        });
        // The 54 dp header sits above area, which takes the remaining height through weight 1.
        root.addView(readerHeader(), new LinearLayout.LayoutParams(-1, dp(54)));
        area = new FrameLayout(this);
        pager = new Pager(this);
        area.addView(pager, new FrameLayout.LayoutParams(-1, -1));
        // Smaller text, capsule backdrop with translucent bg + small shadow.
        pageLabel = IosUi.weighted(this, "", 12, IosUi.label(), 500);
        pageLabel.setPadding(dp(10), dp(4), dp(10), dp(4));
        pageLabel.setTag("sheet.pageLabel");
        pageLabel.setBackground(IosUi.shape(this, IosUi.glass(), 40));
        pageLabel.setElevation(dp(2));
        FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        pageParams.topMargin = dp(6);
        area.addView(pageLabel, pageParams);
        toolbar = ParityUi.row(this);
        toolbar.setBackground(IosUi.shape(this, IosUi.glass(), 20));
        toolbar.setElevation(dp(4));
        toolbar.setPadding(0, dp(2), 0, dp(2));
        // The 56 dp toolbar floats 4 dp above the bottom of area, over the pages;
        // readingBottomInset pads the page columns so content can scroll out from under it.
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(-1, dp(56), Gravity.BOTTOM);
        bottomParams.setMargins(dp(12), 0, dp(12), dp(4));
        area.addView(toolbar, bottomParams);
        originalProgress = ParityUi.row(this);
        originalProgress.setGravity(Gravity.CENTER_VERTICAL);
        originalProgress.setBackground(IosUi.shape(this, IosUi.glass(), 14));
        originalProgress.setPadding(dp(10), 0, dp(10), 0);
        originalProgress.setVisibility(View.GONE);
        originalProgress.setTag("sheet.originalProgress");
        originalElapsed = IosUi.text(this, "0:00", 12, IosUi.label(), false);
        originalDuration = IosUi.text(this, "0:00", 12, IosUi.label(), false);
        originalSeek = new SeekBar(this);
        // Progress is kept in thousandths of the duration, so every seek computes duration *
        // progress / 1000.
        originalSeek.setMax(1000);
        originalSeek.setTag("sheet.originalSeek");
        originalSeek.setContentDescription(L10n.t("原曲播放进度"));
        originalSeek.setProgressTintList(android.content.res.ColorStateList.valueOf(IosUi.accent()));
        originalSeek.setThumbTintList(android.content.res.ColorStateList.valueOf(IosUi.accent()));
        originalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The recording captured here lets onStopTrackingTouch tell whether the player
                // switched songs during the drag.
                draggingOriginal = true;
                SheetLibrary.Summary sheet = currentSheet();
                seekingSong = sheet == null ? "" : sheet.recordingId;
            }
            // While dragging only the elapsed label follows the thumb; a user change outside a
            // drag seeks at once. With duration 200000 and progress 250 the label and seek use
            // 50000.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PlaybackService player = originalPlayer();
                if (!fromUser || player == null) return;
                originalElapsed.setText(clock(player.duration() * progress / 1000));
                if (!draggingOriginal) player.seek(player.duration() * progress / 1000);
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                PlaybackService player = originalPlayer();
                // The final drag position is applied only when the player's current song matches
                // the recording from the start of the drag.
                if (player != null && player.song().id.equals(seekingSong))
                    player.seek(player.duration() * seekBar.getProgress() / 1000);
                draggingOriginal = false;
                seekingSong = "";
                // Resets the drag state first, so this refresh moves the thumb and labels back
                // under player control.
                updateOriginalProgress();
            }
        });
        originalProgress.addView(originalElapsed, new LinearLayout.LayoutParams(dp(42), -2));
        originalProgress.addView(originalSeek, new LinearLayout.LayoutParams(0, dp(40), 1));
        originalProgress.addView(originalDuration, new LinearLayout.LayoutParams(dp(42), -2));
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(-1, dp(40),
                Gravity.BOTTOM);
        // The 65 dp bottom margin puts the 40 dp bar just above the toolbar: 56 dp toolbar plus
        // its 4 dp margin plus a 5 dp gap.
        progressParams.setMargins(dp(12), 0, dp(12), dp(65));
        area.addView(originalProgress, progressParams);
        root.addView(area, new LinearLayout.LayoutParams(-1, 0, 1));
        // readerHost wraps root so the drawer can be toggled against both containers.
        readerHost = new FrameLayout(this);
        readerHost.addView(root, new FrameLayout.LayoutParams(-1, -1));
        setContentView(readerHost);
        root.requestApplyInsets();
    }

    private View readerHeader() {
        FrameLayout header = new FrameLayout(this);
        // The title fills the header between side margins: 60 dp clears the back button (12 + 44),
        // and 104 dp clears the library button as well (60 + 44).
        title = IosUi.weighted(this, "", 17, IosUi.label(), 500);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAccessibilityHeading(true);
        title.setTag("navigation.title");
        android.widget.FrameLayout.LayoutParams titleParams =
                new android.widget.FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        int side = dp(drawer == null ? 60 : 104);
        titleParams.setMargins(side, 0, side, 0);
        header.addView(title, titleParams);
        readerHeaderButton(header, "chevron.left", "返回", "sheets.viewer.back",
                Gravity.START, 12, this::navigateBack);
        if (drawer != null) {
            readerHeaderButton(header, "list.bullet", "资料库", "sheets.viewer.drawer",
                    Gravity.START, 60, () -> drawer.toggle(readerHost, root));
        }
        readerHeaderButton(header, "ellipsis.circle", "更多", "sheet.more",
                Gravity.END, 12, this::moreMenu);
        return header;
    }

    private void readerHeaderButton(FrameLayout header, String glyph, String description,
            String tag, int alignment, int offsetDp, Runnable action) {
        View button = IosUi.glyphButton(this, glyph, IosUi.accent(), 22, L10n.t(description), action);
        button.setTag(tag);
        IosUi.glassBackground(button, 22);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(dp(44), dp(44), alignment | Gravity.CENTER_VERTICAL);
        // offsetDp is a start margin for START buttons and an end margin for every other
        // alignment, so mirrored layouts keep the spacing.
        if (alignment == Gravity.START) params.setMarginStart(dp(offsetDp));
        else params.setMarginEnd(dp(offsetDp));
        header.addView(button, params);
    }

    // ----------------------------------------------------------- Loading
    private void reload(String selectedKey, int selectedPage) {
        // For each key, one full store.sheets() refresh is tried when the lookup misses; keys that
        // still miss are removed from order, so order and sheets end up parallel.
        sheets.clear();
        ArrayList<String> live = new ArrayList<>();
        for (String key : order) {
            SheetLibrary.Summary sheet = store.sheet(key);
            if (sheet == null) { store.sheets(); sheet = store.sheet(key); }
            if (sheet != null) { sheets.add(sheet); live.add(key); }
        }
        order.clear();
        order.addAll(live);
        // With nothing left to show the reader finishes at once, and slots is cleared so
        // currentSheet returns null during teardown.
        if (sheets.isEmpty()) {
            slots.clear();
            finish();
            return;
        }
        // Slots come from effective page counts; the landscape flag decides how Paging.slots
        // groups pages into slots.
        int[] counts = new int[sheets.size()];
        for (int index = 0; index < counts.length; index++)
            counts[index] = store.effectivePageCount(sheets.get(index));
        slots = SheetLibrary.Paging.slots(counts, landscape);
        // indexOf returns -1 for an unknown or null key, and Math.max maps that case to the first
        // sheet.
        int sheet = Math.max(0, selectedKey == null ? 0 : order.indexOf(selectedKey));
        // A negative result from Paging.index falls back to slot 0.
        int page = SheetLibrary.Paging.index(sheet, selectedPage, slots);
        current = page >= 0 ? page : 0;
        // pager.set rebuilds every page view. The callback clears undo history because history is
        // meant for the slot being viewed, then runs onSlotChanged for the newly settled slot.
        pager.set(slots.size(), current, this::slotView, index -> {
            current = index;
            ink.reset();
            onSlotChanged();
        });
        // Called directly because pager.set does not fire the changed callback for the starting
        // slot.
        onSlotChanged();
        updateToolbar();
    }

    private SheetLibrary.Summary currentSheet() {
        // Returns null only when there are no slots, which callers use as the "nothing loaded"
        // test.
        return slots.isEmpty() ? null : sheets.get(slots.get(current).sheet);
    }

    private String lastOpenedSheet = "";
    private void onSlotChanged() {
        // Runs after every reload and every settled swipe; assumes slots is non-empty, which
        // reload guarantees by finishing first.
        SheetLibrary.Slot slot = slots.get(current);
        SheetLibrary.Summary s = sheets.get(slot.sheet);
        // Mark the visible sheet as opened once when the reader settles on it.
        if (!s.key.equals(lastOpenedSheet)) {
            lastOpenedSheet = s.key;
            try {
                // store.opened runs once per sheet change rather than once per page; a failure is
                // shown as a toast and the rest of the update still runs.
                store.opened(s);
            } catch (RuntimeException error) {
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        if (title != null) title.setText(s.title);
        // The localized template's "{0}" is replaced with Paging.label's text for this slot and
        // the sheet's effective page count.
        pageLabel.setText(L10n.t("{0} 页").replace("{0}",
                SheetLibrary.Paging.label(slot, store.effectivePageCount(s))));
        // Leaving for a sheet with a different recording pauses any playback this reader started.
        if (!ownedSong.isEmpty() && !ownedSong.equals(s.recordingId)) pauseOwnedSong();
        // Clearing progressSong hides the playback bar until the new sheet's own recording is seen
        // playing.
        if (!progressSong.equals(s.recordingId)) {
            progressSong = "";
            draggingOriginal = false;
        }
        prepareDisplayIfNeeded(s);
        updateToolbar();
    }

    /**
     * For rendered display modes without a preview, generates it once per
     * document and mode, then reloads if that sheet is still the visible one.
     */
    private final HashSet<String> previewRequests = new HashSet<>();
    private void prepareDisplayIfNeeded(SheetLibrary.Summary sheet) {
        // Only rendered display modes need a generated preview; for others the method returns at
        // once.
        String mode = store.defaultMode(sheet);
        if (!ScoreDisplayContract.rendered(mode)) return;
        // Probes page 0 at a tiny size just to learn whether a rendered image exists, and recycles
        // it immediately.
        Bitmap current = store.image(sheet, mode, 0, 1);
        if (current != null) { current.recycle(); return; }
        // Requests are deduplicated by document and mode, so two sheets sharing a document and
        // mode trigger one generation.
        String request = sheet.documentId + "|" + mode;
        if (!previewRequests.add(request)) return;
        store.prepareDisplayPreview(sheet, mode, error -> {
            if (isDestroyed()) return;
            // The request key is released whatever the outcome, so a later visit retries after a
            // failure; a successful reload happens only if the same sheet is still visible.
            previewRequests.remove(request);
            if (error == null) {
                SheetLibrary.Summary now = currentSheet();
                if (now != null && now.key.equals(sheet.key)) reloadHere();
            }
        });
    }

    private View slotView(int index) {
        SheetLibrary.Slot slot = slots.get(index);
        SheetLibrary.Summary sheet = sheets.get(slot.sheet);
        LinearLayout column = new LinearLayout(this);
        // Bottom padding keeps the last lines of the page scrollable above the floating toolbar
        // and the playback bar.
        column.setPadding(0, 0, 0, readingBottomInset(index));
        // Each page in the slot gets an equal-width PageView, so a two-page slot shows the pages
        // side by side at half width each.
        for (int page = slot.firstPage; page < slot.firstPage + slot.pageCount; page++)
            column.addView(new PageView(this, sheet, page), new LinearLayout.LayoutParams(0, -1, 1));
        return column;
    }

    private int readingBottomInset(int index) {
        // 60 dp clears the toolbar (56 + 4); 105 dp also clears the playback bar, which ends 105
        // dp above the bottom (65 + 40). Only the current slot gets the larger value.
        return dp(index == current && originalProgress.getVisibility() == View.VISIBLE
                ? 105 : 60);
    }

    /**
     * One page of a sheet: the ScrollView handles vertical travel, while horizontal zoom travel is
     * applied as a translation of holder; holder stacks the page image and its ink layer at the
     * same size.
     */
    private final class PageView extends ScrollView {
        private final SheetLibrary.Summary sheet;
        private final int page;
        private final String mode;
        private final String id;
        private final SheetZoom zoom;
        private final FrameLayout frame;
        private final FrameLayout holder;
        private final AnnotationView layer;
        private final ImageView image;
        private final ScaleGestureDetector scaleDetector;
        private final int touchSlop;
        /**
         * Page height over width taken from the loaded bitmap; it stays 0 until show runs, and
         * layoutPaper does nothing until then.
         */
        private float aspect;
        private float paperHeight;
        private float lastFocusX;
        private float lastFocusY;
        private float panStartX;
        private float panStartY;
        private float lastPanX;
        private float lastPanY;
        private boolean pinching;
        /**
         * The scroll target is stored and applied in a posted runnable, because scrollTo has to
         * wait for the holder's new size to be laid out.
         */
        private int pendingScrollY;
        private ValueAnimator zoomAnimator;
        private final Runnable applyPendingScroll = () -> scrollTo(0, pendingScrollY);
        /**
         * The paper always spans the view width: at width 1000 and aspect 1.4, paperHeight is 1400
         * before zoom.
         */
        private void layoutPaper() {
            if (aspect <= 0 || getWidth() <= 0 || getHeight() <= 0) return;
            paperHeight = getWidth() * aspect;
            zoom.layout(getWidth(), paperHeight, getWidth(), getHeight());
            applyZoom();
        }
        private void applyZoom() {
            // The holder is sized to the scaled paper; at scale 2 a 1000 by 1400 paper becomes
            // 2000 by 2800, with zoom.x applied as a horizontal translation.
            int contentHeight = Math.max(1, Math.round(paperHeight * zoom.scale));
            int viewport = getHeight();
            holder.setLayoutParams(new FrameLayout.LayoutParams(
                    Math.max(1, Math.round(getWidth() * zoom.scale)), contentHeight, Gravity.CENTER_VERTICAL | Gravity.LEFT));
            holder.setTranslationX(zoom.x);
            // The frame is at least one viewport tall, so a short page stays centred vertically
            // instead of sitting at the top.
            frame.setMinimumHeight(Math.max(viewport, contentHeight));
            pendingScrollY = Math.round(zoom.y);
            removeCallbacks(applyPendingScroll);
            post(applyPendingScroll);
        }
        private void settleZoom() {
            // Asks SheetZoom for the scale the pinch should come to rest at; a gap under 0.0001
            // counts as already settled.
            float target = SheetZoom.settledScale(zoom.scale, getWidth(), getWidth());
            if (Math.abs(target - zoom.scale) < 0.0001f) return;
            cancelZoomAnimation();
            zoomAnimator = ValueAnimator.ofFloat(zoom.scale, target);
            zoomAnimator.setDuration(170);
            zoomAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
            // Each animation frame rescales around the last pinch focus, so the settle keeps the
            // point under the fingers fixed.
            zoomAnimator.addUpdateListener(animation -> {
                zoom.setScale((Float) animation.getAnimatedValue(), lastFocusX, lastFocusY,
                        getWidth(), paperHeight, getWidth(), getHeight());
                applyZoom();
            });
            zoomAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    // Clears the field only if it still refers to this animator, so a newer
                    // animation started meanwhile is kept.
                    if (zoomAnimator == animation) zoomAnimator = null;
                }
            });
            zoomAnimator.start();
        }
        private void cancelZoomAnimation() {
            // Also drops any pending scroll, so a stale zoom.y is not applied after the cancel.
            removeCallbacks(applyPendingScroll);
            if (zoomAnimator != null) { zoomAnimator.cancel(); zoomAnimator = null; }
        }
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Cancelled before the resize so the animation does not keep applying the old
            // dimensions; the paper is then laid out again for the new size.
            cancelZoomAnimation();
            super.onSizeChanged(w, h, oldw, oldh);
            layoutPaper();
        }
        @Override
        protected void onDetachedFromWindow() {
            cancelZoomAnimation();
            super.onDetachedFromWindow();
        }
        PageView(Context context, SheetLibrary.Summary sheet, int page) {
            super(context);
            this.sheet = sheet;
            this.page = page;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            mode = store.defaultMode(sheet);
            // The page id has the form key|mode|page; clearPage builds the same string to find
            // this page's stroke applier, and the store keeps strokes per mode.
            id = sheet.key + "|" + mode + "|" + page;
            // Adding the revision and generation fields gives changed content a fresh zoom instead
            // of the old pan and scale.
            String zoomKey = id + "|" + sheet.originalRevision + "|" + sheet.inputGeneration;
            zoom = pageZoom.computeIfAbsent(zoomKey, ignored -> new SheetZoom());
            setVerticalScrollBarEnabled(false);
            setFillViewport(true);
            setOverScrollMode(OVER_SCROLL_NEVER);
            setTag("sheet.page." + page);
            frame = new FrameLayout(context);
            holder = new FrameLayout(context);
            holder.setBackgroundColor(0xffffffff);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.addView(image, new FrameLayout.LayoutParams(-1, -1));
            layer = new AnnotationView(context, id);
            holder.addView(layer, new FrameLayout.LayoutParams(-1, -1));
            frame.addView(holder, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            addView(frame, new FrameLayout.LayoutParams(-1, -1));
            scaleDetector = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    cancelZoomAnimation();
                    return true;
                }
                public boolean onScale(ScaleGestureDetector detector) {
                    // Scale events before the bitmap has loaded are consumed but ignored.
                    if (paperHeight <= 0) return true;
                    lastFocusX = detector.getFocusX();
                    lastFocusY = detector.getFocusY();
                    // Syncs zoom.y with the real scroll first, because the user may have scrolled
                    // normally since the last zoom change.
                    zoom.y = getScrollY();
                    zoom.scale(detector.getScaleFactor(), lastFocusX, lastFocusY, getWidth(),
                            paperHeight, getWidth(), getHeight(), landscape);
                    applyZoom();
                    return true;
                }
            });
            // The large bitmap and the saved strokes load off the main thread; show is posted back
            // to this view's UI thread.
            SheetUi.IO.execute(() -> {
                Bitmap bitmap = store.image(sheet, mode, page, 2400);
                List<SheetStore.Stroke> saved = store.strokes(sheet, mode, page);
                post(() -> show(bitmap, saved));
            });
        }
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            // The order of the steps matters: multi-touch detection comes before the scale
            // detector, pinching consumes everything, then zoomed panning, and only then normal
            // ScrollView handling.
            int action = event.getActionMasked();
            boolean zoomed = zoom.scale > 1.0f;
            if (action == MotionEvent.ACTION_DOWN) {
                cancelZoomAnimation();
                pinching = false;
                panStartX = lastPanX = event.getX();
                panStartY = lastPanY = event.getY();
                // When the page is zoomed and the pen is off, the page claims the stream from the
                // first touch, so the pager cannot turn the page before panning starts.
                if (zoomed && !ink.drawing) getParent().requestDisallowInterceptTouchEvent(true);
            }
            // When a second finger lands, a cancel is sent down once so a half-drawn stroke or a
            // scroll ends cleanly before the pinch takes over.
            if (event.getPointerCount() > 1 && !pinching) {
                pinching = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            scaleDetector.onTouchEvent(event);
            // While pinching, every event is consumed; the zoom settles only on a real lift and
            // not on a cancel.
            if (pinching) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    pinching = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (action == MotionEvent.ACTION_UP) settleZoom();
                }
                return true;
            }
            // Zoomed panning moves the zoom state directly instead of using ScrollView scrolling,
            // so horizontal and vertical travel share one model.
            if (zoomed && !ink.drawing) {
                if (action == MotionEvent.ACTION_MOVE) {
                    // dx and dy are the steps since the last move, for panning; totalX and totalY
                    // run from the down point and decide the hand-off to the pager.
                    float dx = event.getX() - lastPanX;
                    float dy = event.getY() - lastPanY;
                    float totalX = event.getX() - panStartX;
                    float totalY = event.getY() - panStartY;
                    // Once the user has clearly pushed a zoomed paper beyond its
                    // horizontal edge, let the parent pager take over the stream.
                    if (Math.abs(totalX) > touchSlop
                            && Math.abs(totalX) > Math.abs(totalY) * 1.2f
                            && totalX * dx > 0
                            && zoom.atHorizontalEdge(dx, getWidth(), getWidth())) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    // zoom.y is re-read from the scroll position before panning, so pans and
                    // ordinary scrolls do not drift apart.
                    zoom.y = getScrollY();
                    zoom.pan(dx, dy, getWidth(), paperHeight, getWidth(), getHeight());
                    applyZoom();
                    lastPanX = event.getX(); lastPanY = event.getY();
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
            // At scale 1, or while drawing, events go to the ScrollView and on to the annotation
            // layer.
            return super.dispatchTouchEvent(event);
        }
        private void show(Bitmap bitmap, List<SheetStore.Stroke> saved) {
            // If the page left the window while loading, for example because the pager dropped it,
            // the bitmap is recycled and nothing is shown.
            if (!isAttachedToWindow()) {
                if (bitmap != null) bitmap.recycle();
                return;
            }
            // A missing bitmap shows a centred message instead of the page; the white paper
            // background is removed so only the text appears.
            if (bitmap == null) {
                TextView missing = IosUi.text(getContext(), L10n.t("无法读取谱面"), 17,
                        IosUi.secondary(), false);
                missing.setGravity(Gravity.CENTER);
                holder.setBackgroundColor(0);
                holder.addView(missing, new FrameLayout.LayoutParams(-1, -1));
                return;
            }
            // Aspect must be set before layoutPaper, which does nothing while aspect is 0; strokes
            // load after the image so they draw over the page.
            aspect = (float) bitmap.getHeight() / bitmap.getWidth();
            layoutPaper();
            image.setImageBitmap(bitmap);
            layer.load(saved);
        }
        @Override
        protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            super.onScrollChanged(left, top, oldLeft, oldTop);
            // Keeps zoom.y equal to the visible offset, so the next pinch or pan starts from where
            // the user scrolled.
            if (zoom != null) zoom.y = top;
        }

        /**
         * Ink layer for one page. Strokes are stored in a space where the page width is 1000
         * units, so they scale with the view and match between orientations and zoom levels.
         */
        private final class AnnotationView extends View {
            private final String pageId;
            private ArrayList<SheetStore.Stroke> strokes = new ArrayList<>();
            private SheetStore.Stroke active;
            private ArrayList<SheetStore.Stroke> before;
            private float[] lastPoint;
            private boolean erased;

            AnnotationView(Context context, String key) {
                super(context);
                pageId = key;
                // The applier replaces the strokes, saves them and redraws; Ink.undo and clearPage
                // reach this page through it. A later view with the same id replaces the map
                // entry.
                ink.appliers.put(key, value -> {
                    strokes = new ArrayList<>(value);
                    save();
                    invalidate();
                });
            }

            void load(List<SheetStore.Stroke> value) {
                // Loading from the store only redraws; unlike the applier it does not save again.
                strokes = new ArrayList<>(value);
                invalidate();
            }

            private void save() {
                store.saveStrokes(sheet, mode, page, strokes);
            }

            private float[] space(MotionEvent event) {
                // Converts view pixels to the 1000-unit space: on a 500 px wide view the unit is
                // 2, so x = 100 px becomes 200. Math.max avoids dividing by zero before layout.
                float unit = 1000f / Math.max(1, getWidth());
                return new float[] { event.getX() * unit, event.getY() * unit };
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The stroke being drawn is shown on top but is not added to strokes until the
                // finger lifts, so a cancel can drop it.
                if (active == null) {
                    SheetStore.drawStrokes(canvas, strokes, getWidth());
                } else {
                    ArrayList<SheetStore.Stroke> visible = new ArrayList<>(strokes);
                    visible.add(active);
                    SheetStore.drawStrokes(canvas, visible, getWidth());
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // With the pen off, the touch goes unhandled and passes to the ScrollView and the
                // pager.
                if (!ink.drawing) return false;
                // While drawing, parents may not intercept, so horizontal strokes never turn into
                // swipes or scrolls.
                getParent().requestDisallowInterceptTouchEvent(true);
                float[] point = space(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The snapshot taken at touch-down is what undo restores and what a
                        // cancelled erase rolls back to.
                        before = new ArrayList<>(strokes);
                        erased = false;
                        lastPoint = null;
                        if (ink.tool.equals("eraser")) {
                            erase(point, point);
                        } else {
                            active = new SheetStore.Stroke();
                            active.tool = ink.tool;
                            active.color = ink.color;
                            // Pen width is given in view pixels and converted to units: width 4 on
                            // a 500 px view is 8 units, and a highlighter is five times wider, 40
                            // units.
                            float unit = ink.width * 1000f / Math.max(1, getWidth());
                            active.width = ink.tool.equals("highlighter") ? unit * 5 : unit;
                            active.points.add(point);
                        }
                        invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Batched historical samples are added one by one, so fast strokes and
                        // erases do not skip points.
                        for (int index = 0; index < event.getHistorySize(); index++) {
                            float unit = 1000f / Math.max(1, getWidth());
                            add(new float[] {
                                    event.getHistoricalX(index) * unit,
                                    event.getHistoricalY(index) * unit });
                        }
                        add(point);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A lift with an active stroke commits it; a lift after erasing records
                        // the erase. A cancel after erasing restores the snapshot, and a cancelled
                        // stroke is simply dropped when active is cleared.
                        if (active != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                            strokes.add(active);
                            ink.record(pageId, before);
                            save();
                        } else if (erased && event.getActionMasked() == MotionEvent.ACTION_UP) {
                            ink.record(pageId, before);
                            save();
                        } else if (erased && before != null) {
                            strokes = new ArrayList<>(before);
                        }
                        active = null;
                        invalidate();
                        break;
                    default:
                        // Other actions, such as extra pointers, are consumed with no change to
                        // strokes.
                        return true;
                }
                return true;
            }

            private void add(float[] point) {
                // The eraser sweeps the segment from the previous sample to this one, so a fast
                // drag removes everything along its path and not only strokes under the sample
                // points.
                if (ink.tool.equals("eraser")) {
                    float[] previous = lastPoint == null ? point : lastPoint;
                    erase(previous, point);
                    lastPoint = point;
                    return;
                }
                if (active == null) return;
                float[] previous = active.points.get(active.points.size() - 1);
                // A pen point is kept only if it moved at least 0.6 units (horizontal plus
                // vertical distance) from the last kept point, which thins out near-duplicate
                // samples.
                if (Math.abs(previous[0] - point[0]) + Math.abs(previous[1] - point[1]) >= 0.6f)
                    active.points.add(point);
            }

            private void erase(float[] before, float[] after) {
                // A stroke is removed if any of its points lies within 14 units plus half its
                // width of the eraser segment; for a stroke 8 units wide the reach is 18 units.
                Iterator<SheetStore.Stroke> iterator = strokes.iterator();
                while (iterator.hasNext()) {
                    SheetStore.Stroke stroke = iterator.next();
                    boolean touched = false;
                    for (int index = 0; index < stroke.points.size() && !touched; index++)
                        touched = distance(stroke.points.get(index), before, after)
                                <= 14 + stroke.width / 2;
                    if (touched) {
                        iterator.remove();
                        erased = true;
                    }
                }
            }

            private float distance(float[] point, float[] first, float[] second) {
                // Projects the point onto the segment and clamps the position to 0..1; a
                // zero-length segment (a tap) measures to its single point. From (0,0) to (10,0),
                // point (5,3) gives t 0.5 and distance 3.
                float dx = second[0] - first[0];
                float dy = second[1] - first[1];
                float length = dx * dx + dy * dy;
                float unit = length == 0 ? 0 : Math.max(0, Math.min(1,
                        ((point[0] - first[0]) * dx + (point[1] - first[1]) * dy) / length));
                return (float) Math.hypot(point[0] - (first[0] + dx * unit),
                        point[1] - (first[1] + dy * unit));
            }
        }
    }

    /** Refreshes the toolbar, rebuilding its buttons only when their state changes. */
    private void updateToolbar() {
        // The page is remembered on every call, even before the toolbar exists or when nothing
        // else changes.
        SheetLibrary.Summary sheet = currentSheet();
        if (sheet != null) rememberPage("sheet", sheet.key);
        if (toolbar == null || currentSheet() == null) return;
        SheetLibrary.Summary current = currentSheet();
        // A pending start is dropped if the visible sheet moved to a different recording or the
        // player reports an error; otherwise it starts once the player is ready.
        if (!pendingOriginal.isEmpty()) {
            PlaybackService player = originalPlayer();
            if (!pendingOriginal.equals(current.recordingId)
                    || (player != null && !player.error.isEmpty())) {
                pendingOriginal = "";
            } else if (player != null && player.ready) {
                pendingOriginal = "";
                player.useSheetPlayback(current.recordingId);
                player.play();
            }
        }
        // Treat active pen drawing as a modal gesture: a horizontal stroke must
        // never flip the page until the user leaves pen mode.
        pager.swipeEnabled = !ink.drawing;
        PlaybackService originalForControls = originalPlayer();
        boolean playing = originalForControls != null && originalForControls.playing();
        // The key captures everything that changes which buttons appear or how they look, so the
        // tick rebuilds views only on a real change.
        String state = current.key + "|" + (current.hasSong() && MusicStore.get(this).song(current.recordingId) != null)
                + "|" + playing + "|"
                + ink.drawing + "|" + ink.tool + "|" + ink.color + "|" + ink.canUndo();
        if (state.equals(toolbarState)) {
            // On an unchanged state only the playback bar is refreshed.
            updateOriginalProgress();
            return;
        }
        toolbarState = state;
        toolbar.removeAllViews();
        // The play button appears only when the sheet has a song that MusicStore can resolve.
        if (current.hasSong() && MusicStore.get(this).song(current.recordingId) != null) {
            PlaybackService activePlayer = PlaybackService.current;
            boolean originalPlaying = activePlayer != null && activePlayer.song() != null
                    && activePlayer.song().id.equals(current.recordingId) && activePlayer.playing();
            View play = tool(originalPlaying ? "pause.fill" : "play.fill",
                    L10n.t("原曲") + " · " + L10n.t(originalPlaying
                            ? "暂停" : "播放"), originalPlaying, true,
                    this::togglePlay, "sheet.play");
            toolbar.addView(play, new LinearLayout.LayoutParams(0, -1, 1));
        }
        toolbar.addView(tool("pencil.tip", L10n.t("画笔"), ink.drawing && !ink.tool.equals("eraser"), true,
                () -> toggleInk(false), "sheet.tool.pencil.tip"), new LinearLayout.LayoutParams(0, -1, 1));
        toolbar.addView(tool("eraser", L10n.t("橡皮擦"), ink.drawing && ink.tool.equals("eraser"), true,
                () -> toggleInk(true), "sheet.tool.eraser"), new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout colorButton = ParityUi.column(this);
        colorButton.setGravity(Gravity.CENTER);
        View dot = new View(this);
        // The colour button shows the current ink colour as a dot; tapping it opens the brush
        // settings popup.
        GradientDrawableHolder.dot(dot, ink.color, IosUi.dark());
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(26), dp(26));
        colorButton.addView(dot, dotParams);
        colorButton.setTag("sheet.color");
        IosUi.press(colorButton, this::showColors);
        IosUi.describe(colorButton, L10n.t("颜色"));
        toolbar.addView(colorButton, new LinearLayout.LayoutParams(0, dp(52), 1));
        // Undo stays visible but dimmed and inert when there is nothing to undo.
        View undo = tool("arrow.uturn.backward", L10n.t("撤销"), false, ink.canUndo(), ink::undo,
                "sheet.tool.arrow.uturn.backward");
        toolbar.addView(undo, new LinearLayout.LayoutParams(0, -1, 1));
        updateOriginalProgress();
    }

    private View tool(String glyph, String label, boolean enabled, boolean available,
                      Runnable action, String tag) {
        LinearLayout column = ParityUi.column(this);
        column.setGravity(Gravity.CENTER);
        if (enabled) column.setBackground(new InsetDrawable(
                IosUi.shape(this, IosUi.accentSoft(0.12f), 14), dp(5)));
        Glyph icon = new Glyph(this, glyph, enabled ? IosUi.accent() : IosUi.label());
        column.addView(icon, new LinearLayout.LayoutParams(dp(26), dp(26)));
        column.setAlpha(available ? 1 : 0.4f);
        column.setSelected(enabled);
        column.setTag(tag);
        IosUi.describe(column, label);
        if (available) IosUi.press(column, action);
        column.setLayoutParams(new LinearLayout.LayoutParams(0, dp(52), 1));
        return column;
    }

    private void toggleInk(boolean wantedEraser) {
        dismissInkPopup();
        // Tapping the active tool turns drawing off; tapping the other tool switches to it and
        // turns drawing on. Drawing with the pen, a tap on the eraser gives eraser with drawing
        // on, and a tap on the pencil gives drawing off.
        boolean alreadyEraser = ink.tool.equals("eraser");
        // Choosing the pencil while the highlighter is selected keeps the highlighter, because
        // only a change to or from the eraser changes the tool.
        if (wantedEraser != alreadyEraser) ink.tool = wantedEraser ? "eraser" : "pen";
        ink.drawing = !(ink.drawing && wantedEraser == alreadyEraser);
        updateToolbar();
    }

    private PopupWindow inkPopup;

    private LinearLayout inkPopupContent() {
        LinearLayout content = ParityUi.column(this);
        content.setPadding(dp(16), dp(16), dp(16), dp(16));
        content.setBackground(IosUi.shape(this, IosUi.glass(), 14));
        return content;
    }

    private void showColors() {
        LinearLayout content = inkPopupContent();
        content.setTag("sheet.brushSettings");
        FrameLayout picker = new FrameLayout(this);
        picker.setBackground(IosUi.shape(this, IosUi.tertiaryFill(), 9));
        LinearLayout options = ParityUi.row(this);
        options.setPadding(dp(2), dp(2), dp(2), dp(2));
        // The brush choice updates the segment highlight in place, while a colour tap rebuilds the
        // whole popup so the selection ring moves.
        String[] tools = { "pen", "highlighter" };
        String[] names = { L10n.t("钢笔"), L10n.t("荧光笔") };
        for (int index = 0; index < tools.length; index++) {
            boolean selected = ink.tool.equals(tools[index]);
            TextView label = IosUi.weighted(this, names[index], 13, IosUi.label(), selected ? 600 : 400);
            label.setGravity(Gravity.CENTER);
            markBrush(label, selected);
            String tool = tools[index];
            label.setTag("sheet.brush." + tool);
            IosUi.press(label, () -> {
                ink.tool = tool;
                for (int indicator = 0; indicator < tools.length; indicator++)
                    markBrush(options.getChildAt(indicator), tool.equals(tools[indicator]));
                updateToolbar();
            });
            options.addView(label, new LinearLayout.LayoutParams(0, dp(28), 1));
        }
        picker.addView(options);
        content.addView(picker, new LinearLayout.LayoutParams(-1, dp(32)));

        LinearLayout width = ParityUi.row(this);
        width.setGravity(Gravity.CENTER_VERTICAL);
        width.addView(IosUi.text(this, L10n.t("粗细"), 13, IosUi.secondary(), false));
        SeekBar widthSlider = new SeekBar(this);
        widthSlider.setContentDescription(L10n.t("粗细"));
        widthSlider.setTag("sheet.brush.width");
        widthSlider.setMax(8);
        // The slider runs 0..8 for widths 2..10, so the default width 4 sits at progress 2.
        widthSlider.setProgress(Math.round(ink.width) - 2);
        TextView widthValue = IosUi.text(this, Integer.toString(Math.round(ink.width)), 13,
                IosUi.label(), false);
        widthSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ink.width = progress + 2;
                widthValue.setText(Integer.toString(Math.round(ink.width)));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout.LayoutParams widthParams = new LinearLayout.LayoutParams(0, -2, 1);
        widthParams.leftMargin = dp(8);
        width.addView(widthSlider, widthParams);
        width.addView(widthValue, new LinearLayout.LayoutParams(dp(20), -2));
        LinearLayout.LayoutParams widthRowParams =
                new LinearLayout.LayoutParams(-1, -2);
        widthRowParams.topMargin = dp(12);
        content.addView(width, widthRowParams);

        LinearLayout palette = ParityUi.row(this);
        palette.setGravity(Gravity.CENTER_VERTICAL);
        for (int color : Ink.PALETTE) {
            FrameLayout swatch = new FrameLayout(this);
            View dot = new View(this);
            GradientDrawableHolder.dot(dot, color, IosUi.dark());
            swatch.addView(dot, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
            if (ink.color == color) {
                View ring = new View(this);
                GradientDrawable border = new GradientDrawable();
                border.setShape(GradientDrawable.OVAL);
                border.setColor(Color.TRANSPARENT);
                border.setStroke(dp(2.5f), IosUi.label());
                ring.setBackground(border);
                swatch.addView(ring, new FrameLayout.LayoutParams(
                        dp(36), dp(36), Gravity.CENTER));
            }
            IosUi.press(swatch, () -> {
                ink.color = color;
                // Choosing a colour implies drawing, so the eraser switches back to the pen.
                if (ink.tool.equals("eraser")) ink.tool = "pen";
                updateToolbar();
                showColors();
            });
            palette.addView(swatch, new LinearLayout.LayoutParams(0, dp(40), 1));
        }
        LinearLayout.LayoutParams paletteParams =
                new LinearLayout.LayoutParams(-1, -2);
        paletteParams.topMargin = dp(12);
        content.addView(palette, paletteParams);
        showInkPopup(content);
    }

    private void markBrush(View label, boolean selected) {
        label.setSelected(selected);
        label.setBackground(selected
                ? IosUi.shape(this, IosUi.dark() ? 0xff636366 : 0xffffffff, 7) : null);
    }

    private void dismissInkPopup() {
        if (inkPopup != null) {
            inkPopup.dismiss();
            inkPopup = null;
        }
    }

    private void showInkPopup(LinearLayout content) {
        // Any open popup is closed first, so only one ink popup exists and inkPopup always refers
        // to it.
        dismissInkPopup();
        Runnable display = () -> {
            // The popup is placed using the colour button's current position; it is skipped if the
            // activity is finishing or the button is not attached.
            View anchor = toolbar.findViewWithTag("sheet.color");
            if (isFinishing() || anchor == null || !anchor.isAttachedToWindow()) return;
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            // Width is at most 290 dp and 8 dp narrower on each side than the visible frame; x
            // centres it on the button and then clamps it into the frame.
            int width = Math.min(dp(290), visible.width() - dp(16));
            if (width <= 0) return;
            int x = Math.max(visible.left + dp(8), Math.min(
                    visible.right - width - dp(8),
                    location[0] + (anchor.getWidth() - width) / 2));
            // Measured at the final width before showing, so the popup can be placed with its
            // bottom 8 dp above the button.
            content.measure(View.MeasureSpec.makeMeasureSpec(width,
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            inkPopup = new PopupWindow(content, width, -2, true);
            inkPopup.setElevation(dp(8));
            inkPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            inkPopup.setOutsideTouchable(true);
            inkPopup.setTouchModal(false);
            inkPopup.showAtLocation(root, Gravity.TOP | Gravity.LEFT, x,
                    location[1] - content.getMeasuredHeight() - dp(8));
        };
        // If the toolbar was just rebuilt and has not been laid out, the popup waits for the next
        // pre-draw, so the button's location is current.
        if (!toolbar.isLayoutRequested()) { display.run(); return; }
        toolbar.getViewTreeObserver().addOnPreDrawListener(
                new android.view.ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                toolbar.getViewTreeObserver().removeOnPreDrawListener(this);
                display.run();
                return true;
            }
        });
    }

    private PlaybackService originalPlayer() {
        SheetLibrary.Summary current = currentSheet();
        // Returns the global player only when it is playing the visible sheet's recording, so
        // progress and seeks never act on unrelated playback.
        PlaybackService player = PlaybackService.current;
        return current == null || !current.hasSong() || player == null || player.song() == null
                || !player.song().id.equals(current.recordingId) ? null : player;
    }

    private void pauseOwnedSong() {
        pendingOriginal = "";
        PlaybackService player = PlaybackService.current;
        // Pauses only if the player is still on the recording this reader started; playback that
        // the user switched elsewhere is left running.
        if (!ownedSong.isEmpty() && player != null && player.song() != null
                && player.song().id.equals(ownedSong)) player.pause();
        ownedSong = "";
    }

    private void updateOriginalProgress() {
        PlaybackService player = originalPlayer();
        SheetLibrary.Summary current = currentSheet();
        // Once the recording is seen playing, progressSong latches it, so the bar stays visible
        // while the recording is paused.
        if (player != null && player.playing()) progressSong = player.song().id;
        boolean visible = current != null && player != null && progressSong.equals(current.recordingId);
        originalProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The insets are refreshed on every update, so page padding grows or shrinks with the bar.
        pager.updateReadingInsets(this::readingBottomInset);
        if (!visible) { draggingOriginal = false; return; }
        long duration = player.duration();
        originalSeek.setEnabled(player.ready && duration > 0);
        if (!draggingOriginal) {
            originalElapsed.setText(clock(player.position()));
            originalDuration.setText(clock(duration));
            // Progress is in thousandths and capped at 1000: position 50 of duration 200 gives
            // 250; a zero duration gives 0.
            originalSeek.setProgress(duration > 0
                    ? (int) Math.min(1000, player.position() * 1000 / duration) : 0);
        }
    }

    private void togglePlay() {
        SheetLibrary.Summary current = currentSheet();
        // Does nothing unless the sheet's recording resolves in MusicStore, the same condition
        // that shows the play button.
        if (current == null || !current.hasSong() || MusicStore.get(this).song(current.recordingId) == null) return;
        ownedSong = current.recordingId;
        progressSong = current.recordingId;
        PlaybackService player = PlaybackService.current;
        // If the player is on another song or not running, the recording is opened and marked
        // pending; updateToolbar starts it once the player is ready. Otherwise playback toggles in
        // place.
        if (player == null || player.song() == null || !player.song().id.equals(current.recordingId)) {
            pendingOriginal = current.recordingId;
            PlaybackService.open(this, new ArrayList<>(Arrays.asList(current.recordingId)),
                    0, L10n.t("我的歌谱"), null, false);
        } else {
            player.useSheetPlayback(current.recordingId);
            if (player.playing()) player.pause(); else player.play();
        }
        // A delayed refresh picks up the new play state sooner than the next tick.
        main.postDelayed(this::updateToolbar, 300);
    }

    // ----------------------------------------------------------------- Menus
    private void moreMenu() {
        // The numeric ids given to viewerAction are the keys runViewerAction dispatches on; the
        // visible entries depend on the modes, the recognized flag and whether recognition is
        // possible.
        SheetLibrary.Summary sheet = currentSheet();
        if (sheet == null) return;
        View anchor = root.findViewWithTag("sheet.more");
        List<String> availableModes = store.availableModes(sheet);
        String currentMode = store.defaultMode(sheet);
        ArrayList<IosUi.MenuAction> actions = new ArrayList<>();
        // Mode switching is only offered when there is more than one mode.
        if (availableModes.size() > 1)
            viewerAction(actions, sheet, "切换乐谱种类", "doc.text", 10, availableModes, currentMode);
        viewerAction(actions, sheet, "管理标签", "tag", 1, availableModes, currentMode);
        viewerAction(actions, sheet, "移到歌本…", "folder", 9, availableModes, currentMode);
        if (!sheet.recognized)
            viewerAction(actions, sheet, "备注", "doc.text", 2, availableModes, currentMode);
        viewerAction(actions, sheet, "重命名", "pencil", 3, availableModes, currentMode);
        viewerAction(actions, sheet, "清除当前页标注", "eraser", 4, availableModes, currentMode);
        viewerAction(actions, sheet, "分享 / 导出 PDF", "square.and.arrow.up", 5, availableModes, currentMode);
        if (sheet.recognized && !sheet.documentId.isEmpty())
            viewerAction(actions, sheet, "编辑谱子", "pencil", 6, availableModes, currentMode);
        else if (recognitionIntent(sheet) != null)
            viewerAction(actions, sheet, "识别简谱", "note.scan", 7, availableModes, currentMode);
        viewerAction(actions, sheet, "删除", "trash", 8, availableModes, currentMode);
        IosUi.menu(this, anchor, actions);
    }

    private void viewerAction(ArrayList<IosUi.MenuAction> actions, SheetLibrary.Summary sheet,
                              String label, String glyph, int id, List<String> availableModes,
                              String currentMode) {
        // Each action checks again when tapped that the same sheet is still visible, so a menu
        // left open across a swipe does not act on the wrong sheet.
        actions.add(new IosUi.MenuAction(L10n.t(label), glyph, true, id == 8, () -> {
            SheetLibrary.Summary selected = currentSheet();
            if (selected != null && selected.key.equals(sheet.key))
                runViewerAction(sheet, id, availableModes, currentMode);
        }));
    }

    private void runViewerAction(SheetLibrary.Summary sheet, int id, List<String> availableModes,
                                 String currentMode) {
        // The modes and current mode are those captured when the menu opened.
        if (id == 10) { showModePicker(sheet, availableModes, currentMode); return; }
        else if (id == 1) SheetUi.tagPicker(this, store, Arrays.asList(sheet.key), this::reloadHere);
        else if (id == 9)
            SheetUi.bookPicker(this, store, L10n.t("移到歌本"), sheet.bookId, null,
                    bookId -> store.move(Arrays.asList(sheet.key), bookId));
        else if (id == 2) SheetUi.noteEditor(this, store, sheet.key, this::reloadHere);
        else if (id == 3) SheetUi.prompt(this, L10n.t("重命名"), L10n.t("歌谱名称"), sheet.title,
                title -> {
            // A rename counts as accepted only when the store reports no error; otherwise the
            // error is shown and false is returned to the prompt.
            store.rename(sheet, title);
            String renameError = store.takeError();
            if (renameError == null) { reloadHere(); return true; }
            SheetUi.alert(this, L10n.t("歌谱"), L10n.t(renameError));
            return false;
        });
        else if (id == 4)
            SheetUi.confirm(this, L10n.t("清除当前页的标注？"), "", L10n.t("清除"), this::clearPage);
        else if (id == 5) share(sheet);
        else if (id == 6) startActivity(new Intent(this, ScoreStudioActivity.class)
                .putExtra("score", sheet.documentId));
        else if (id == 7)
            ResourcePackPrompt.require(this, ResourcePacks.Pack.SCORE_OCR, () -> {
                // Rechecks after the resource-pack prompt, since the sheet may have changed or
                // been recognized while the prompt was open.
                SheetLibrary.Summary selected = currentSheet();
                if (selected == null || !selected.key.equals(sheet.key) || selected.recognized)
                    return;
                Intent ocr = recognitionIntent(selected);
                // Pause the reader's own playback before leaving for recognition.
                if (ocr != null) { pauseOwnedSong(); startActivity(ocr); }
            });
        else if (id == 8)
            SheetUi.confirm(this, L10n.t("删除这个歌谱？"),
                    L10n.t("将从所有页面和合集中删除音乐及其音频、歌谱、编配和分轨结果。"),
                    L10n.t("删除"), () -> {
                        // On success the key leaves the queue and the reader reopens at the first
                        // page of the sheet that now sits at the same position, clamped to the
                        // last one; an empty queue finishes the reader.
                        store.delete(Arrays.asList(sheet.key));
                        String deleteError = store.takeError();
                        if (deleteError != null) {
                            SheetUi.alert(this, L10n.t("歌谱"), deleteError);
                        } else {
                            order.remove(sheet.key);
                            ink.reset();
                            if (order.isEmpty()) finish();
                            else reload(order.get(Math.min(slots.get(current).sheet,
                                    order.size() - 1)), 0);
                        }
                    });
    }

    private void showModePicker(SheetLibrary.Summary sheet, List<String> availableModes,
                                String currentMode) {
        String[] labels = new String[availableModes.size()];
        // An unknown current mode falls back to selecting the first entry.
        int checked = Math.max(0, availableModes.indexOf(currentMode));
        for (int index = 0; index < availableModes.size(); index++)
            labels[index] = modeTitle(availableModes.get(index));
        new AlertDialog.Builder(this)
                .setTitle(L10n.t("切换乐谱种类"))
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    String mode = availableModes.get(which);
                    dialog.dismiss();
                    // A non-cancelable progress dialog blocks input while the preview for the
                    // chosen mode is generated; the mode is saved only on success.
                    AlertDialog progress = new AlertDialog.Builder(this)
                            .setMessage(L10n.t("正在生成谱面…")).setCancelable(false).create();
                    progress.show();
                    store.prepareDisplayPreview(sheet, mode, error -> {
                        progress.dismiss();
                        if (isDestroyed()) return;
                        if (error != null)
                            SheetUi.alert(this, L10n.t("无法读取谱面"), error.getMessage());
                        else { store.setDefaultMode(sheet, mode); ink.reset(); reloadHere(); }
                    });
                })
                .setNegativeButton(L10n.t("完成"), null)
                .create()
                .show();
    }

    private void reloadHere() {
        // Reopens at the same sheet and first page, clamping the sheet index to the current queue
        // length.
        SheetLibrary.Slot anchor = slots.get(current);
        reload(order.get(Math.min(anchor.sheet, order.size() - 1)), anchor.firstPage);
    }

    private String modeTitle(String mode) {
        switch (mode) {
            case "staff": return L10n.t("五线谱");
            case "numbered": return L10n.t("和弦简谱");
            case "degrees": return L10n.t("级数简谱");
            case "dualChords": return L10n.t("双和弦简谱");
            // Any other mode key gets this default title.
            default: return L10n.t("原谱图片");
        }
    }

    /** Recognition intent for an unrecognized single-page sheet with an original image, or null. */
    private Intent recognitionIntent(SheetLibrary.Summary sheet) {
        // Only an unrecognized single-page sheet that offers the "original" mode qualifies.
        if (sheet.recognized || sheet.pageCount != 1
                || !store.availableModes(sheet).contains("original")) return null;
        ProjectStore projects = MusicStore.get(this).requireProjects();
        ProjectLibrary.Project project = projects != null && !sheet.projectId.isEmpty()
                ? projects.project(sheet.projectId) : null;
        // Sources are tried in order: the project's audio original, then the sheet's document,
        // then the sheet's own recording; if none apply the result is null.
        if (project != null && project.original() != null
                && "audio".equals(project.original().kind()))
            return new Intent(this, ScoreStudioActivity.class)
                    .putExtra("sourceSong", project.audioID())
                    .putExtra("recognizeOriginal", true);
        if (!sheet.documentId.isEmpty())
            return new Intent(this, ScoreStudioActivity.class)
                    .putExtra("score", sheet.documentId)
                    .putExtra("recognizeOriginal", true);
        return sheet.hasSong() ? new Intent(this, ScoreStudioActivity.class)
                .putExtra("sourceSong", sheet.recordingId)
                .putExtra("recognizeOriginal", true) : null;
    }

    private void clearPage() {
        SheetLibrary.Summary sheet = currentSheet();
        SheetLibrary.Slot slot = slots.get(current);
        String mode = store.defaultMode(sheet);
        // Covers every page in the visible slot; a live page clears through its applier, which
        // saves and redraws, and any other page is saved as empty directly.
        for (int position = slot.firstPage; position < slot.firstPage + slot.pageCount; position++) {
            String id = sheet.key + "|" + mode + "|" + position;
            Consumer<List<SheetStore.Stroke>> applier = ink.appliers.get(id);
            if (applier != null) applier.accept(new ArrayList<>());
            else store.saveStrokes(sheet, mode, position, new ArrayList<>());
        }
        ink.reset(); // restored an empty page, so history has nothing to undo
    }

    private void share(SheetLibrary.Summary sheet) {
        String mode = store.defaultMode(sheet);
        // The preview for the current mode is prepared first, and the PDF is exported on the IO
        // executor.
        store.prepareDisplayPreview(sheet, mode, error -> {
            if (isDestroyed()) return;
            if (error != null) {
                SheetUi.alert(this, L10n.t("歌谱"), error.getMessage());
                return;
            }
            SheetUi.IO.execute(() -> {
                File pdf = store.exportPdf(sheet);
                // Results come back on the main thread and are dropped if the activity is gone; a
                // null file shows the store's error, or the generic message when there is none.
                main.post(() -> {
                    if (isDestroyed()) return;
                    if (pdf == null) {
                        String exportError = store.takeError();
                        SheetUi.alert(this, L10n.t("歌谱"),
                                exportError == null ? L10n.t("无法读取谱面") : exportError);
                        return;
                    }
                    // The URI carries the PDF's file name under an authority built from the
                    // package name; the read-grant flag and the ClipData let the receiving app
                    // open it.
                    Uri uri = Uri.parse("content://" + getPackageName() + ".audio-share/"
                            + pdf.getName());
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType("application/pdf")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    send.setClipData(ClipData.newRawUri(sheet.title, uri));
                    startActivity(Intent.createChooser(send, L10n.t("分享 / 导出 PDF")));
                });
            });
        });
    }

    /** Pen settings and per-page undo history. */
    static final class Ink {
        /**
         * Five ARGB values for the colour picker; the ink starts with the first of them.
         */
        static final int[] PALETTE = { 0xFFFF3B30, 0xFF007AFF, 0xFF34C759,
                0xFF000000, 0xFFFF9500 };

        String tool = "pen";
        int color = PALETTE[0];
        float width = 4;
        boolean drawing;
        Runnable changed = () -> {};
        /**
         * Snapshots are kept per page id. Undo only reaches lastEdited, the most recently edited
         * page, not a global timeline.
         */
        private final HashMap<String, ArrayDeque<List<SheetStore.Stroke>>> history =
                new HashMap<>();
        /**
         * Filled by each AnnotationView under its page id; a later view with the same id replaces
         * the earlier entry.
         */
        final HashMap<String, Consumer<List<SheetStore.Stroke>>> appliers = new HashMap<>();
        String lastEdited;

        boolean canUndo() {
            return lastEdited != null && history.containsKey(lastEdited)
                    && !history.get(lastEdited).isEmpty();
        }

        void record(String key, List<SheetStore.Stroke> before) {
            ArrayDeque<List<SheetStore.Stroke>> values =
                    history.computeIfAbsent(key, ignored -> new ArrayDeque<>());
            // Stores a copy, so later edits to the caller's list do not change the snapshot. At
            // most 50 are kept: the 51st push drops the oldest.
            values.addLast(new ArrayList<>(before));
            if (values.size() > 50) values.removeFirst();
            lastEdited = key;
            changed.run();
        }

        void undo() {
            if (!canUndo()) return;
            // Pops the newest snapshot and hands it to the page's applier, which saves and
            // redraws. Nothing is recorded for the undo itself, so there is no redo.
            List<SheetStore.Stroke> value = history.get(lastEdited).removeLast();
            Consumer<List<SheetStore.Stroke>> applier = appliers.get(lastEdited);
            if (applier != null) applier.accept(value);
            changed.run();
        }

        void reset() {
            // Clears history for all pages; reader code calls this whenever the visible slot, mode
            // or content changes.
            history.clear();
            lastEdited = null;
            changed.run();
        }
    }

    private static final class GradientDrawableHolder {
        /**
         * Oval dot of the given colour with a faint outline about one physical pixel wide, light
         * on dark themes and dark on light ones, so pale colours stay visible.
         */
        static void dot(View view, int color, boolean dark) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(color);
            drawable.setStroke(Math.max(1, Math.round(
                    view.getResources().getDisplayMetrics().density)),
                    dark ? 0x26FFFFFF : 0x26000000);
            view.setBackground(drawable);
        }
    }

    /**
     * Icon view that draws in a 24-unit box scaled to its smaller side and centred; a 52 px square
     * gives scale about 2.17. Eraser and pencil are drawn here, and every other name goes to
     * IosUi.Sym.
     */
    private static final class Glyph extends View {
        private final String name;
        private final int color;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Glyph(Context context, String name, int color) {
            super(context);
            this.name = name;
            this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            canvas.save();
            canvas.translate((getWidth() - 24 * scale) / 2, (getHeight() - 24 * scale) / 2);
            canvas.scale(scale, scale);
            if (name.equals("eraser")) {
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.9f);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.save();
                // The eraser body is drawn rotated 45 degrees around the box centre, with a
                // translucent fill on one half of it.
                canvas.rotate(-45, 12, 12);
                canvas.drawRoundRect(3.5f, 7.5f, 20.5f, 16.5f, 2.5f, 2.5f, paint);
                canvas.drawLine(11, 7.5f, 11, 16.5f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(90);
                canvas.drawRect(11, 8, 20, 16, paint);
                canvas.restore();
            } else if (name.equals("pencil.tip")) {
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.9f);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                android.graphics.Path pencil = new android.graphics.Path();
                pencil.moveTo(16.5f, 3.5f);
                pencil.lineTo(20.5f, 7.5f);
                pencil.lineTo(9, 19);
                pencil.lineTo(4, 20.5f);
                pencil.lineTo(5.5f, 15.5f);
                pencil.close();
                canvas.drawPath(pencil, paint);
                canvas.drawLine(14, 6, 18, 10, paint);
            } else IosUi.Sym.draw(canvas, name, color, 1.9f, paint);
            canvas.restore();
        }
    }

    /**
     * Horizontal pager that keeps the current slot and its neighbours laid out
     * side by side; a swipe drags them and a short ease-out animation settles
     * on the target slot.
     */
    static final class Pager extends FrameLayout {
        /**
         * Factory builds the view for a slot index; Changed reports the index after a swipe
         * settles on a different slot.
         */
        interface Factory { View create(int index); }
        interface Changed { void at(int slot); }

        /**
         * Holds only the current slot and its direct neighbours, keyed by slot index.
         */
        private final HashMap<Integer, View> views = new HashMap<>();
        private Factory factory;
        private Changed changed;
        private int count;
        private int index;
        private float offset;
        private float downX, downY, lastX;
        private boolean dragging;
        /** False while pen drawing owns the touch stream. */
        boolean swipeEnabled = true;
        private VelocityTracker velocity;
        private ValueAnimator animator;
        private final int slop;

        Pager(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        void set(int count, int current, Factory factory, Changed changed) {
            // The old animator's listeners are removed before cancelling, so its end callback
            // cannot change index or fire changed after the reset.
            if (animator != null) { animator.removeAllListeners(); animator.cancel(); animator = null; }
            this.count = count;
            index = current;
            this.factory = factory;
            this.changed = changed;
            offset = 0;
            removeAllViews();
            views.clear();
            fillViews();
            position();
        }

        void updateReadingInsets(java.util.function.IntUnaryOperator insets) {
            // Updates bottom padding only on views whose value actually changed, avoiding needless
            // relayouts on every tick.
            for (HashMap.Entry<Integer, View> entry : views.entrySet()) {
                View view = entry.getValue();
                int bottom = insets.applyAsInt(entry.getKey());
                if (view.getPaddingBottom() != bottom) view.setPadding(0, 0, 0, bottom);
            }
        }

        private void fillViews() {
            // Views more than one slot away are removed, then any missing neighbours in range are
            // created, so at most three views exist at a time.
            Iterator<HashMap.Entry<Integer, View>> iterator = views.entrySet().iterator();
            while (iterator.hasNext()) {
                HashMap.Entry<Integer, View> entry = iterator.next();
                if (Math.abs(entry.getKey() - index) > 1) {
                    removeView(entry.getValue());
                    iterator.remove();
                }
            }
            for (int position = Math.max(0, index - 1);
                    position <= Math.min(count - 1, index + 1); position++) {
                if (views.containsKey(position)) continue;
                View view = factory.create(position);
                views.put(position, view);
                addView(view, new LayoutParams(-1, -1));
            }
        }

        private void position() {
            // Each view sits one width per slot away from the current one, shifted by the drag
            // offset: with width 1080 and offset -200, the current view is at -200 and the next at
            // 880.
            int width = getWidth();
            for (HashMap.Entry<Integer, View> entry : views.entrySet())
                entry.getValue().setTranslationX((entry.getKey() - index) * width + offset);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            position();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // No interception while pen drawing, with no slots, or with more than one finger, so
            // pinches reach the pages.
            if (!swipeEnabled || count == 0 || event.getPointerCount() > 1) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = downX = event.getX();
                    downY = event.getY();
                    dragging = false;
                    // A touch during a settle animation cancels it; its end callback still runs
                    // and completes the slot change.
                    if (animator != null) animator.cancel();
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getX() - downX, dy = event.getY() - downY;
                    // The pager takes the stream once horizontal travel exceeds the touch slop and
                    // is more than 1.2 times the vertical travel.
                    if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                        dragging = true;
                        beginDrag(event);
                        return true;
                    }
                    return false;
                }
                default:
                    return false;
            }
        }

        private void beginDrag(MotionEvent event) {
            if (velocity == null) velocity = VelocityTracker.obtain();
            else velocity.clear();
            velocity.addMovement(event);
            lastX = event.getX();
            // Once dragging, the pager's own parents may no longer intercept.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Before a drag starts, the pager consumes touches that reach it only while swiping is
            // enabled.
            if (!dragging) return swipeEnabled;
            if (velocity != null) velocity.addMovement(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getX() - lastX;
                    lastX = event.getX();
                    float desired = offset + dx;
                    // At the first or last slot, dragging past the edge moves only 35% of the
                    // finger travel, as resistance.
                    boolean blocked = (index == 0 && desired > 0) || (index == count - 1 && desired < 0);
                    offset += blocked ? dx * 0.35f : dx;
                    position();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    int width = Math.max(1, getWidth());
                    float fling = 0;
                    if (velocity != null) {
                        velocity.computeCurrentVelocity(1000);
                        fling = velocity.getXVelocity();
                    }
                    int target = index;
                    // The drag advances a slot if it passed a quarter of the width or was flung
                    // faster than 900 px/s in that direction; on a 1080 px width that is 270 px.
                    if ((offset < -width / 4f || fling < -900) && index < count - 1) target = index + 1;
                    else if ((offset > width / 4f || fling > 900) && index > 0) target = index - 1;
                    settle(target);
                    dragging = false;
                    return true;
                }
                default:
                    return true;
            }
        }

        private void settle(int target) {
            int width = getWidth();
            // The goal moves the target into view: index + 1 gives goal -width, index - 1 gives
            // +width, and staying put gives 0.
            float goal = (index - target) * width;
            animator = ValueAnimator.ofFloat(offset, goal);
            animator.setDuration(220);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(value -> {
                offset = (float) value.getAnimatedValue();
                position();
            });
            animator.addListener(new android.animation.AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    // At the end the offset resets to 0 and index moves to the target, so the
                    // translations stay the same while the neighbours are rebuilt around the new
                    // index.
                    offset = 0;
                    if (animator == animation) animator = null;
                    if (target != index) {
                        index = target;
                        fillViews();
                        if (changed != null) changed.at(index);
                    }
                    position();
                }
            });
            animator.start();
        }
    }
}
