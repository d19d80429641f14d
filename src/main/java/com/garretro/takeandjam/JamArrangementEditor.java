/*
 * Implements the arrangement editor panel: a header line, a preset card shown only when the
 * arrangement is empty, a whole-song overview strip and a track grid with at most eight bars
 * visible, all drawn on Canvas in dp units. The three drawn views share editor state: viewStart
 * (the window's left bar), selected, deleting, the active BlockGesture and playheadTick, with
 * clamp keeping viewStart in range. Grid touches seek the playhead from the ruler, scroll the
 * window, tap to select, double-tap to duplicate, long-press to move or drag handles to resize.
 * Edits go straight into the bound JamArrangement, with Host.onEdit before and Host.onChanged
 * after. Invisible twin views over the drawings give accessibility services clickable and
 * scrollable targets.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class JamArrangementEditor extends LinearLayout {
    /**
     * Sizes are in dp; every onDraw scales the canvas by density and every touch divides by it, so
     * these constants are never multiplied by hand except through px().
     */
    private static final float RULER_HEIGHT = 36, LABEL_WIDTH = 58, PLUS_WIDTH = 40;
    private static final float ROW_HEIGHT = 46, ROW_PITCH = 50;
    /**
     * Rows start at y = 40 (see rowTop), so the grid is one ROW_PITCH per role plus that 40 dp top
     * band holding the ruler.
     */
    private static final float GRID_HEIGHT =
            ROW_PITCH * JamArrangement.Role.values().length + 40;
    private static final int RED = 0xFFFF3B30;
    private static final int INK = JamIcons.rgb(0.09, 0.11, 0.16);
    private static final int SECONDARY = 0x993C3C43;

    /**
     * The title overloads fall through from three arguments to two to one by default, so a host
     * can override only the detail it needs. A null title is drawn and announced as deleted. Every
     * mutation path here calls onEdit before changing the arrangement and onChanged (through
     * changed()) after it.
     */
    interface Host {
        String title(String patternId);
        default String title(String patternId, JamArrangement.Role role) {
            return title(patternId);
        }
        default String title(String patternId, JamArrangement.Role role, int bars) {
            return title(patternId, role);
        }
        default boolean canEdit() { return true; }
        default boolean canSeek() { return true; }
        int loopBars(String patternId);
        void onEdit();
        void onChanged();
        default void onSeek(double bar, boolean done) {}
        void onAdd(JamArrangement.Role role);
        void onModify(String id);
        void onInfo();
        void onCanon();
        void onToast(String message);
    }

    interface ViewStartListener {
        void changed(double barIndex);
    }

    /**
     * MOVE shifts the whole block. LEADING and TRAILING move only its start or end edge.
     */
    private enum Mode { MOVE, LEADING, TRAILING }

    private final Host host;
    private final float density;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private JamArrangement arrangement = new JamArrangement();
    /**
     * Ticks per bar; bind replaces it with a value of at least 1, so tick-to-bar divisions never
     * divide by zero.
     */
    private int barTicks = 48;
    /**
     * Fractional bar index at the grid's left edge. It stays within 0..maxStart() because every
     * writer passes through clamp.
     */
    private double viewStart;
    /**
     * Id of the block drawn with a white outline and resize handles, or null.
     */
    private String selected;
    private String deleting; // 长按后显示修改/删除胶囊的那个段
    /**
     * Status text drawn right-aligned in the header while nothing is selected. It is also the info
     * twin's spoken description.
     */
    private String info = "";

    // 手势基于 base 副本计算；边缘自动滚动时用 compensation 补偿位置。
    private BlockGesture gesture;
    /**
     * Playhead position in ticks. NaN hides the playhead in both views; cursorBar still maps it to
     * bar 0.
     */
    private double playheadTick = 0;

    private final HeaderView header;
    private final FrameLayout headerFrame;
    private final View infoTwin, modifyTwin, deleteTwin;
    private final LinearLayout canon;
    private final OverviewView overview;
    private final GridView grid;
    private FrameLayout gridFrame;
    /**
     * One add-button twin per role, indexed by role ordinal so it lines up with rowTop(i).
     */
    private final View[] plusTwins = new View[JamArrangement.Role.values().length];
    /**
     * Eight ruler twins, the most bars visibleBars() can ever return.
     */
    private final View[] rulerTwins = new View[8];
    /**
     * Block twins keyed by block id, created the first time a block becomes visible and removed
     * once its id leaves the arrangement.
     */
    private final Map<String, View> blockTwins = new LinkedHashMap<>();
    private final View cursorTwin;

    /**
     * Runs every 50 ms while the playhead is being dragged from the ruler. When the finger is near
     * an edge it pages viewStart, then re-runs dragCursor at the held x so the playhead follows
     * the content that scrolled under it. It stops rescheduling as soon as draggingPlayhead is
     * false or seeking is disallowed.
     */
    private final Runnable cursorScroll = new Runnable() {
        public void run() {
            if (!draggingPlayhead || !host.canSeek()) return;
            double width = grid.gridWidth();
            int direction = PocketBandPlayhead.edgeDirection(cursorX - LABEL_WIDTH, width);
            double next = PocketBandPlayhead.scroll(
                    viewStart, direction, visibleBars(), arrangement.totalBars);
            setViewStartInternal(next, true);
            dragCursor(cursorX, false);
            handler.postDelayed(this, 50);
        }
    };
    private boolean draggingPlayhead;
    private float cursorX;
    private int lastCursorBar = -1;

    /**
     * Views are built top to bottom: header frame, preset card, overview, then grid frame. The
     * grid must exist before any twin placement runs, because placement reads grid geometry.
     */
    JamArrangementEditor(Context context, Host host) {
        super(context);
        this.host = host;
        density = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        int pad = px(14);
        setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(JamIcons.alpha(0xFFFFFFFF, 0.82));
        background.setCornerRadius(px(18));
        setBackground(background);
        setContentDescription(L10n.t("编曲安排"));
        header = new HeaderView(context);
        headerFrame = new FrameLayout(context);
        headerFrame.addView(header, new FrameLayout.LayoutParams(-1, -1));
        infoTwin = actionTwin(context, "jam.arrange.info", () -> host.onInfo());
        // Modify acts only while a block shows its modify/delete capsules, and passes that block's
        // id to the host.
        modifyTwin = actionTwin(context, "jam.arrange.modify", () -> {
            if (deleting != null && host.canEdit()) {
                host.onEdit();
                host.onModify(deleting);
            }
        });
        deleteTwin = actionTwin(context, "jam.arrange.delete", () -> header.deleteSelected());
        for (View twin : new View[] { infoTwin, modifyTwin, deleteTwin }) headerFrame.addView(twin);
        modifyTwin.setContentDescription(L10n.t("修改"));
        deleteTwin.setContentDescription(L10n.t("删除"));
        // Header twins are positioned from rectangles computed while drawing, so they are
        // re-placed whenever the frame is laid out again.
        headerFrame.addOnLayoutChangeListener((view, a, b, c, d, e, f, g, h) ->
                syncHeaderAccessibility());
        addView(headerFrame, new LayoutParams(-1, px(28)));
        canon = buildCanon(context);
        LayoutParams canonParams = new LayoutParams(-1, -2);
        canonParams.topMargin = px(10);
        addView(canon, canonParams);
        overview = new OverviewView(context);
        LayoutParams overviewParams = new LayoutParams(-1, px(40));
        overviewParams.topMargin = px(10);
        addView(overview, overviewParams);
        grid = new GridView(context);
        LayoutParams gridParams = new LayoutParams(
                -1, px(GRID_HEIGHT));
        gridParams.topMargin = px(10);
        gridFrame = new FrameLayout(context);
        gridFrame.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        // Each role gets an add twin sized like the drawn plus button. Its click calls onAdd for
        // that role, the same as a real tap in the plus column.
        for (JamArrangement.Role role : JamArrangement.Role.values()) {
            final JamArrangement.Role added = role;
            View twin = new View(context);
            // The recording row's plus button is announced as choosing a recording rather than
            // adding a phrase.
            twin.setContentDescription(role == JamArrangement.Role.RECORDING ? L10n.t("选择录音")
                    : fill("添加{0}乐句", L10n.t(role.title)));
            twin.setTag("jam.arrange.add." + role.key);
            twin.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            twin.setAccessibilityDelegate(new AccessibilityDelegate() {
                public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                }

                public boolean performAccessibilityAction(
                        View host, int action, Bundle args) {
                    // Reads host.canEdit() at click time, so a twin whose enabled flag has not
                    // been refreshed yet still cannot add.
                    if (action == AccessibilityNodeInfo.ACTION_CLICK && JamArrangementEditor.this.host.canEdit()) {
                        JamArrangementEditor.this.host.onAdd(added);
                        return true;
                    }
                    return super.performAccessibilityAction(host, action, args);
                }
            });
            plusTwins[role.ordinal()] = twin;
            gridFrame.addView(twin, new FrameLayout.LayoutParams(
                    px(PLUS_WIDTH), px(ROW_HEIGHT)));
        }
        // Ruler twin i stands for the i-th whole bar inside the window. The bar is worked out when
        // the twin is clicked: viewStart 2.3 gives ceil = 3, so twin 0 seeks to bar index 3
        // (spoken as bar 4). The result is capped at totalBars - 1.
        for (int i = 0; i < rulerTwins.length; i++) {
            final int bar = i;
            rulerTwins[i] = actionTwin(context, "", () -> {
                if (host.canSeek()) host.onSeek(Math.min(arrangement.totalBars - 1,
                        (int) Math.ceil(viewStart) + bar), true);
            });
            gridFrame.addView(rulerTwins[i]);
        }
        // The cursor twin's click does nothing; the playhead is moved only through its scroll
        // actions.
        cursorTwin = actionTwin(context, "jam.arrange.cursor", () -> {});
        cursorTwin.setAccessibilityDelegate(new AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(SeekBar.class.getName());
                info.setContentDescription(L10n.t("播放进度"));
                // cursorBar() is 0-based, so one is added for the spoken bar number.
                String state = fill("第 {0} 小节", cursorBar() + 1);
                // API 30 and newer carry the bar in the state description. Older versions append
                // it to the content description instead.
                if (Build.VERSION.SDK_INT >= 30) info.setStateDescription(state);
                else info.setContentDescription(L10n.t("播放进度") + "，" + state);
                if (JamArrangementEditor.this.host.canSeek()) {
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                }
            }

            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (!JamArrangementEditor.this.host.canSeek()) return false;
                if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                    // Forward and backward move the playhead by one whole bar from its current
                    // bar. PocketBandPlayhead.snap keeps the target inside the song, and the seek
                    // is reported as finished.
                    JamArrangementEditor.this.host.onSeek(PocketBandPlayhead.snap(
                            cursorBar() + (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1),
                            JamArrangementEditor.this.arrangement.totalBars), true);
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
        gridFrame.addView(cursorTwin);
        // Twins inside the grid frame are re-placed whenever the frame's size changes, because
        // block and ruler positions depend on gridWidth().
        gridFrame.addOnLayoutChangeListener((view, a, b, c, d, e, f, g, h) ->
                syncGridAccessibility());
        addView(gridFrame, gridParams);
    }

    /**
     * Puts each add twin over the plus column at the right edge of its row. Layout params are set
     * only when a margin changed, so repeated syncs do not keep requesting layout.
     */
    private void placePlusTwins() {
        for (int i = 0; i < plusTwins.length; i++) {
            View twin = plusTwins[i];
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) twin.getLayoutParams();
            int left = gridFrame.getWidth() - px(PLUS_WIDTH);
            int top = px(grid.rowTop(i));
            if (params.leftMargin != left || params.topMargin != top) {
                params.leftMargin = left;
                params.topMargin = top;
                twin.setLayoutParams(params);
            }
        }
    }

    /**
     * Converts the playhead tick to a whole bar and clamps it to 0..totalBars-1. With barTicks 48,
     * tick 100 gives 2.08, so bar 2. A NaN tick floors to NaN and the int cast turns that into 0.
     */
    private int cursorBar() {
        return Math.max(0, Math.min(arrangement.totalBars - 1, (int) Math.floor(playheadTick / barTicks)));
    }

    /**
     * The cursor twin's margins stay at the ruler origin and only translationX follows the
     * playhead. Moving the playhead therefore changes a drawing property, not layout.
     */
    private void syncCursorAccessibility() {
        if (cursorTwin == null) return;
        float x = (float) (playheadTick / barTicks - viewStart) * grid.barWidth();
        float width = Math.min(44, grid.barWidth());
        // Hidden when the tick is not finite or the playhead lies outside the visible window.
        cursorTwin.setVisibility(Double.isFinite(playheadTick) && x >= 0 && x <= grid.gridWidth()
                ? View.VISIBLE : View.GONE);
        cursorTwin.setEnabled(host.canSeek());
        cursorTwin.setContentDescription(L10n.t("播放进度"));
        // Left is LABEL_WIDTH minus half the width, which centres the twin (at most 44 dp wide) on
        // the playhead line once the translation is applied.
        placeTwin(cursorTwin, LABEL_WIDTH - width / 2, 0, width, RULER_HEIGHT);
        cursorTwin.setTranslationX(x * density);
    }

    /**
     * Brings every grid twin in line with the current window, arrangement, selection and
     * permissions, then updates the cursor twin. It runs after layout, scrolling, selection
     * changes and refresh.
     */
    private void syncGridAccessibility() {
        // Returns early until the constructor has created the grid frame and the cursor twin.
        if (gridFrame == null || cursorTwin == null) return;
        placePlusTwins();
        for (View twin : plusTwins) twin.setEnabled(host.canEdit());
        // Ruler twins start at the first bar line inside the window, so a partly visible bar at
        // the left edge gets none.
        int first = (int) Math.ceil(viewStart);
        float width = Math.min(44, grid.barWidth());
        for (int i = 0; i < rulerTwins.length; i++) {
            int bar = first + i;
            View twin = rulerTwins[i];
            // Twins beyond the visible bar count or past the end of the song are hidden.
            twin.setVisibility(i < visibleBars() && bar < arrangement.totalBars ? View.VISIBLE : View.GONE);
            twin.setEnabled(host.canSeek());
            twin.setContentDescription(fill("第 {0} 小节", bar + 1));
            twin.setTag("jam.arrange.bar." + bar);
            // Each ruler twin is centred on its bar line: (bar - viewStart) bars from the grid's
            // left edge, offset by the label column.
            placeTwin(twin, (float) (bar - viewStart) * grid.barWidth() + LABEL_WIDTH - width / 2,
                    0, width, RULER_HEIGHT);
        }
        // Collects every block id still present, so twins of removed blocks can be dropped after
        // the loop.
        Set<String> live = new HashSet<>();
        for (JamArrangement.Track track : arrangement.tracks) {
            for (JamArrangement.Block block : track.blocks) {
                live.add(block.id());
                // The block's horizontal span clipped to the grid. If right is not greater than
                // left, the block is entirely off screen.
                float left = Math.max(0, grid.blockLeft(block));
                float right = Math.min(grid.gridWidth(), grid.blockLeft(block) + grid.blockWidth(block));
                View twin = blockTwins.get(block.id());
                // A twin is created only once its block is at least partly visible. A block that
                // has never scrolled into view has no twin.
                if (twin == null && right > left) {
                    twin = actionTwin(getContext(), "",
                            () -> select(block.id().equals(selected) ? null : block.id(), null));
                    twin.setAccessibilityDelegate(new AccessibilityDelegate() {
                        public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(view, info);
                            info.setClassName(Button.class.getName());
                            info.setClickable(true);
                            info.setSelected(block.id().equals(selected));
                            if (host.canEdit()) {
                                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
                                // The named edit actions are offered only while the host allows
                                // editing. Their ids come from grid.actionId, so the same labels
                                // map to the same ids on the grid and on every block twin.
                                for (String action : grid.ACTIONS) {
                                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                                            grid.actionId(action), L10n.t(action)));
                                }
                            }
                        }

                        public boolean performAccessibilityAction(View view, int action, Bundle args) {
                            // The block is located again when the action runs, so an id deleted
                            // since the node was built returns false instead of editing stale
                            // data.
                            JamArrangement.Located item = arrangement.locate(block.id());
                            if (!host.canEdit() || item == null) return false;
                            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                                select(block.id().equals(selected) ? null : block.id(), null);
                                return true;
                            }
                            if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK) {
                                // Long click opens the modify/delete capsules for this block, the
                                // same state a real long press enters when released without
                                // moving.
                                select(block.id(), block.id());
                                return true;
                            }
                            for (String current : grid.ACTIONS) {
                                if (action == grid.actionId(current)) {
                                    grid.accessibilityEdit(current, item);
                                    return true;
                                }
                            }
                            return super.performAccessibilityAction(view, action, args);
                        }
                    });
                    gridFrame.addView(twin);
                    blockTwins.put(block.id(), twin);
                }
                // No twin exists for a block that has never been visible, so there is nothing to
                // update.
                if (twin == null) continue;
                twin.setVisibility(right > left ? View.VISIBLE : View.GONE);
                twin.setEnabled(host.canEdit());
                twin.setSelected(block.id().equals(selected));
                // The tag is built from the role key and start bar, so it changes whenever the
                // block moves.
                twin.setTag("jam.arrange.block." + track.role.key + "." + block.start());
                String title = host.title(block.patternId(), track.role, block.bars());
                String roleTitle = L10n.t(track.role.title);
                if (title == null) title = L10n.t("已删除");
                // Start is spoken 1-based and block.end() is spoken as the last bar. A block with
                // start 4 and end 6 is spoken as bars 5 to 6.
                twin.setContentDescription(fill("{0}：{1}，第 {2} 到 {3} 小节", roleTitle, title,
                        block.start() + 1, block.end()));
                // Top is rowTop + 3 and height 40, matching the drawn block rectangle, which runs
                // from 3 to ROW_HEIGHT - 3 inside the row.
                placeTwin(twin, left + LABEL_WIDTH, grid.rowTop(track.role.ordinal()) + 3,
                        right - left, 40);
            }
        }
        // Removes twins whose block ids no longer appear in the arrangement, so deleted blocks are
        // not left as orphan accessibility targets.
        Iterator<Map.Entry<String, View>> iterator = blockTwins.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, View> entry = iterator.next();
            if (!live.contains(entry.getKey())) {
                gridFrame.removeView(entry.getValue());
                iterator.remove();
            }
        }
        syncCursorAccessibility();
    }

    /**
     * Takes a new arrangement and timing. Selection and delete state are dropped if their ids are
     * gone, and viewStart is re-clamped in case the song got shorter. The re-clamp does not notify
     * the listener because it follows the caller's own change.
     */
    void bind(JamArrangement value, int ticksPerBar, String status) {
        arrangement = value;
        // Ticks per bar is forced to at least 1; a value of 0 or less becomes 1.
        barTicks = Math.max(1, ticksPerBar);
        info = status == null ? "" : status;
        if (selected != null && arrangement.locate(selected) == null) selected = null;
        if (deleting != null && arrangement.locate(deleting) == null) deleting = null;
        setViewStartInternal(clamp(viewStart), false); // 把视窗拉回有效范围
        refresh();
    }

    /**
     * Ignored while the user drags the playhead, so playback updates cannot pull it away from the
     * finger. The locally set tick remains until the drag ends.
     */
    void setPlayheadTick(double tick) {
        if (draggingPlayhead) return;
        playheadTick = tick;
        if (Double.isFinite(tick)) {
            int bar = cursorBar();
            // The window follows the playhead only when the bar changes and the new bar is outside
            // the window. It then jumps so the bar becomes the left edge. With 12 bars, bar 8 from
            // viewStart 0 gives clamp(8) = 4. Because lastCursorBar is checked, a user who scrolls
            // away is not pulled back until the playhead enters another bar.
            if (bar != lastCursorBar && (bar < Math.ceil(viewStart)
                    || bar >= Math.ceil(viewStart) + visibleBars())) {
                setViewStartInternal(clamp(bar), true);
            }
            lastCursorBar = bar;
        }
        syncCursorAccessibility();
        overview.invalidate();
        grid.invalidate();
    }

    /**
     * An unknown id is ignored. Otherwise the block becomes selected and the window scrolls to
     * show its start at the left edge, as far as clamp allows.
     */
    void selectBlock(String id) {
        JamArrangement.Located located = arrangement.locate(id);
        if (located == null) return;
        selected = id;
        setViewStartInternal(clamp(located.block().start()), true);
        refresh();
    }

    /**
     * x is in grid-view dp including the label column. barAt maps it through the current window to
     * a fractional bar, which is snapped to a whole bar only on release. playheadTick is set here
     * directly because setPlayheadTick ignores updates during the drag.
     */
    private void dragCursor(float x, boolean done) {
        double bar = PocketBandPlayhead.barAt(
                x - LABEL_WIDTH, viewStart, grid.gridWidth(),
                visibleBars(), arrangement.totalBars);
        if (done) bar = PocketBandPlayhead.snap(bar, arrangement.totalBars);
        playheadTick = bar * barTicks;
        host.onSeek(bar, done);
        syncCursorAccessibility();
        grid.invalidate();
        overview.invalidate();
    }

    double viewStart() { return viewStart; }

    /**
     * The public setter clamps the value and notifies the listener, unlike the silent re-clamp
     * done in bind.
     */
    void setViewStart(double value) { setViewStartInternal(clamp(value), true); }

    void setViewStartListener(ViewStartListener listener) {
        viewStartListener = listener;
    }

    /**
     * Redraws all three views and re-syncs every twin. The preset card shows only when the
     * arrangement is empty, and a gesture in progress is dropped if editing has just been
     * disabled.
     */
    void refresh() {
        canon.setVisibility(arrangement.isEmpty() ? View.VISIBLE : View.GONE);
        header.invalidate();
        overview.invalidate();
        grid.invalidate();
        syncHeaderAccessibility();
        syncGridAccessibility();
        canon.setEnabled(host.canEdit());
        overview.setEnabled(host.canEdit());
        if (!host.canEdit()) grid.cancelPendingGestures();
    }

    private int px(float value) { return Math.round(value * density); }

    /**
     * At most eight bars are shown. A shorter song shows all of its bars, so barWidth grows to
     * fill the grid.
     */
    private int visibleBars() { return Math.min(8, arrangement.totalBars); }

    /**
     * The largest allowed left edge: with 20 bars it is 12, and with 5 bars it is 0.
     */
    private double maxStart() {
        return Math.max(0, arrangement.totalBars - visibleBars());
    }

    private double clamp(double value) {
        return Math.min(maxStart(), Math.max(0, value));
    }

    private ViewStartListener viewStartListener;
    /**
     * Does nothing when the value is unchanged. Otherwise it redraws the overview and grid and
     * re-places the grid twins. The listener is told only when notify is true.
     */
    private void setViewStartInternal(double value, boolean notify) {
        boolean changed = value != viewStart;
        viewStart = value;
        if (changed && notify && viewStartListener != null) viewStartListener.changed(value);
        if (changed) {
            overview.invalidate();
            grid.invalidate();
            syncGridAccessibility();
        }
    }

    /** 四舍五入，半数远离 0。 */
    private static int roundAway(double value) {
        // Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and 2.49 gives 2. Gesture steps
        // to the left therefore round the same way as steps to the right.
        return (int) (Math.signum(value) * Math.floor(Math.abs(value) + 0.5));
    }

    /**
     * Compares bar count and each track's enabled flag and block list, index by index. right must
     * have at least as many tracks as left.
     */
    private static boolean sameLayout(JamArrangement left, JamArrangement right) {
        if (left.totalBars != right.totalBars) return false;
        for (int i = 0; i < left.tracks.size(); i++) {
            if (left.tracks.get(i).enabled != right.tracks.get(i).enabled
                    || !left.tracks.get(i).blocks.equals(right.tracks.get(i).blocks)) return false;
        }
        return true;
    }

    /**
     * Replaces the tracks of the current arrangement object with copies instead of swapping the
     * object. The host, which passed that object in through bind, sees the change, and totalBars
     * is left as it is.
     */
    private void assign(JamArrangement value) {
        for (int i = 0; i < arrangement.tracks.size(); i++)
            arrangement.tracks.set(i, value.tracks.get(i).copy());
    }

    /**
     * The block under an active gesture takes precedence over the selection, so the header follows
     * the block being dragged. Returns null when neither refers to an existing block, which
     * switches the header back to the title view.
     */
    private String positionLabel() {
        String id = gesture != null ? gesture.id : selected;
        if (id == null) return null;
        JamArrangement.Located located = arrangement.locate(id);
        if (located == null) return null;
        JamArrangement.Block block = located.block();
        String itemTitle = host.title(block.patternId(), located.role(), block.bars());
        if (itemTitle == null) itemTitle = L10n.t(located.role().title);
        // A one-bar block shows a single number, which is its end. A longer block shows its
        // 1-based start to its end.
        String range = block.bars() == 1
                ? fill("第 {0} 小节", block.end())
                : fill("第 {0}–{1} 小节", block.start() + 1, block.end());
        return itemTitle + " · " + range;
    }

    /**
     * Sets both ids at once, so any selection change also settles whether delete capsules show,
     * then redraws and re-syncs both twin groups.
     */
    private void select(String id, String nextDeleting) {
        selected = id;
        deleting = nextDeleting;
        header.invalidate();
        grid.invalidate();
        syncHeaderAccessibility();
        syncGridAccessibility();
    }

    /**
     * Tells the host about a finished edit before refreshing the views.
     */
    private void changed() {
        host.onChanged();
        refresh();
    }

    private void haptic(int constant) { performHapticFeedback(constant); }


    /**
     * Builds the empty-state card: icon, bold title and detail line. Tapping it calls onCanon only
     * when the host allows editing.
     */
    private LinearLayout buildCanon(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(px(12), px(9), px(12), px(9));
        GradientDrawable background = new GradientDrawable();
        background.setColor(JamIcons.alpha(IosUi.accent(), .12));
        background.setCornerRadius(px(12));
        row.setBackground(background);
        row.addView(JamSymbols.view(context, "music.note.list", INK),
                new LayoutParams(px(20), px(20)));
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(L10n.t("卡农套件"));
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(INK);
        title.setIncludeFontPadding(false);
        TextView detail = new TextView(context);
        detail.setText(L10n.t("一键编好鼓、贝斯、吉他、钢琴，直接演奏卡农"));
        detail.setTextSize(11);
        detail.setTextColor(SECONDARY);
        detail.setIncludeFontPadding(false);
        text.addView(title);
        LayoutParams detailParams = new LayoutParams(-2, -2);
        detailParams.topMargin = px(2);
        text.addView(detail, detailParams);
        LayoutParams textParams = new LayoutParams(0, -2, 1);
        textParams.leftMargin = px(8);
        row.addView(text, textParams);
        row.setClickable(true);
        row.setOnClickListener(v -> { if (host.canEdit()) host.onCanon(); });
        row.setTag("jam.arrange.canon");
        row.setContentDescription(L10n.t("卡农套件"));
        return row;
    }

    /**
     * Clears both handlers and drops any drag or gesture, so no delayed callback runs against a
     * detached view.
     */
    @Override protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(cursorScroll);
        draggingPlayhead = false;
        grid.cancelPendingGestures();
        super.onDetachedFromWindow();
    }

    /**
     * Returns [selected, deleting]; either entry may be null.
     */
    List<String> selectionForTesting() {
        List<String> value = new ArrayList<>();
        value.add(selected);
        value.add(deleting);
        return value;
    }

    /**
     * base is a copy of the arrangement taken when the gesture starts. Every move recomputes the
     * edit from base, so rounding never builds up. translation is the finger's dp offset from
     * where the gesture started, and compensation counts the bars scrolled by edge scrolling.
     */
    private static final class BlockGesture {
        final String id;
        final JamArrangement base;
        final Mode mode;
        float translation;
        int compensation;

        BlockGesture(String id, JamArrangement base, Mode mode) {
            this.id = id;
            this.base = base;
            this.mode = mode;
        }
    }

    /** 总览：按全曲长度缩放显示所有轨道，并标出当前可见窗口。 */
    private final class OverviewView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX;
        private boolean dragged;

        /**
         * The overview's accessibility scroll actions move the window by four bars at a time,
         * clamped by setViewStart.
         */
        OverviewView(Context context) {
            super(context);
            setContentDescription(L10n.t("编曲总览"));
            setAccessibilityDelegate(new AccessibilityDelegate() {
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    if (Build.VERSION.SDK_INT >= 30) info.setStateDescription(
                            fill("第 {0} 小节起", (int) viewStart + 1));
                    else info.setContentDescription(getContentDescription() + "，"
                            + fill("第 {0} 小节起", (int) viewStart + 1));
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                }

                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    // Scroll actions are honoured only when the host allows editing, matching the
                    // overview's touch handler.
                    if (!JamArrangementEditor.this.host.canEdit()) return false;
                    if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                        setViewStart(viewStart + 4); return true;
                    }
                    if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                        setViewStart(viewStart - 4); return true;
                    }
                    return super.performAccessibilityAction(host, action, args);
                }
            });
        }

        /**
         * The whole song is scaled to the view's width. The top 12 dp holds bar numbers and the
         * remaining height is split into one lane per role.
         */
        @Override protected void onDraw(Canvas canvas) {
            canvas.scale(density, density);
            float width = getWidth() / density, height = getHeight() / density;
            int total = arrangement.totalBars;
            float barWidth = width / Math.max(1, total);
            float lane = (height - 12) / JamArrangement.Role.values().length;
            canvas.save();
            canvas.clipRect(0, 0, width, height);
            paint.setStyle(Paint.Style.FILL);
            for (JamArrangement.Role role : JamArrangement.Role.values()) {
                float top = 12 + role.ordinal() * lane;
                paint.setColor(JamIcons.alpha(0xFF000000, .04));
                canvas.drawRect(0, top, width, top + lane - 1, paint);
                JamArrangement.Track track = arrangement.track(role);
                // Disabled tracks are drawn at lower opacity so they still show but read as off.
                paint.setColor(JamIcons.alpha(JamIcons.roleColor(role),
                        track.enabled ? .9 : .35));
                for (JamArrangement.Block block : track.blocks) {
                    float left = block.start() * barWidth;
                    // Each block is at least 1 dp wide, so one-bar blocks stay visible in long
                    // songs.
                    canvas.drawRoundRect(left, top, left + Math.max(1, block.bars()
                            * barWidth - 1), top + lane - 1, 1.5f, 1.5f, paint);
                }
            }
            // Worked case: width 300 and 64 bars give barWidth 4.6875, and 24 / 4.6875 / 4 = 1.28
            // rounds up to 2, so labels fall every 8 bars.
            int step = Math.max(4, (int) Math.ceil(24 / barWidth / 4) * 4); // 最窄 24pt，四小节对齐
            paint.setTextSize(8);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics measured = paint.getFontMetrics();
            for (int bar = 0; bar < total; bar += step) {
                // The last line and its label are held inside the right edge.
                float x = Math.min(width - 1, bar * barWidth);
                paint.setColor(JamIcons.alpha(0xFF000000, .18));
                canvas.drawRect(x, 8, x + 1, height, paint);
                paint.setColor(SECONDARY);
                canvas.drawText(String.valueOf(bar + 1), Math.min(width - 8, x + 6),
                        4 - (measured.ascent + measured.descent) / 2f, paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
            // The window frame is at least 12 dp wide even when eight bars would be narrower.
            float windowWidth = Math.max(12, visibleBars() * barWidth);
            RectF window = new RectF((float) viewStart * barWidth, 10,
                    (float) viewStart * barWidth + windowWidth, 10 + height - 10);
            int accent = IosUi.accent();
            paint.setColor(JamIcons.alpha(accent, .10));
            canvas.drawRoundRect(window, 5, 5, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(accent);
            canvas.drawRoundRect(window, 5, 5, paint);
            paint.setStyle(Paint.Style.FILL);
            // The playhead is skipped when it is NaN and capped at width - 2 so it stays drawn at
            // the end of the song.
            if (!Double.isNaN(playheadTick)) {
                float x = (float) Math.min(width - 2, playheadTick / barTicks * barWidth);
                paint.setColor(JamIcons.alpha(RED, .9));
                canvas.drawRect(x, 6, x + 2, 6 + height - 6, paint);
            }
            canvas.restore();
        }

        /**
         * Dragging more than 4 dp centres the window on the finger and rounds it to a whole bar. A
         * release without dragging moves the window to the four-bar boundary at or before the
         * touched bar.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!host.canEdit()) return false;
            float barWidth = getWidth() / density / Math.max(1, arrangement.totalBars);
            float x = event.getX() / density;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    dragged = false;
                    // Keeps a parent scroll container from taking the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(x - downX) > 4) {
                        dragged = true;
                        // With the finger at bar 10.3 and 8 visible bars, 10.3 - 4 = 6.3 is
                        // clamped and then rounded, giving viewStart 6.
                        setViewStartInternal(roundAway(clamp(x / barWidth
                                - visibleBars() / 2.0)), true);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragged) {
                        // Tapping bar 13 gives (13 / 4) * 4 = 12. clamp is applied afterwards, so
                        // near the song's end the result may not be a multiple of four.
                        int bar = ((int) (x / barWidth) / 4) * 4;
                        setViewStartInternal(clamp(bar), true);
                    }
                    return true;
                default:
                    return true;
            }
        }
    }

    /** 轨道网格：标尺、各轨片段与播放头，并处理点击、拖动和缩放片段的手势。 */
    private final class GridView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Handler gestureHandler = new Handler(Looper.getMainLooper());
        /**
         * The double-tap timeout is also how long a single tap waits before it selects, so a
         * second tap can still turn it into a duplicate.
         */
        private final int tapTimeout = ViewConfiguration.getDoubleTapTimeout();
        private final int longPressMillis = 350;
        private final float touchSlop = 8;

        private float downX, downY;
        /**
         * Row index under the finger at down, or -1 when the touch fell in a gap or outside the
         * rows.
         */
        private int touchRow = -1;
        /**
         * Id of the block under the finger at down, or null. A long press and a tap act on this
         * id.
         */
        private String touchBlock;
        private String touchHandleBlock;
        /**
         * True when the touch began in the plus column; moves are then ignored and release may add
         * to that row.
         */
        private boolean plusPress;
        private boolean scrolling;
        /**
         * viewStart at the moment scrolling began; scroll offsets are measured from it.
         */
        private double scrollBase;
        private boolean longPressFired;
        private float longPressX;
        /**
         * True while a touch inside the grid has not yet become a scroll, long press or tap.
         */
        private boolean pendingScrollCandidate;
        /**
         * A deferred single-tap selection, waiting for tapTimeout in case a second tap makes it a
         * double tap.
         */
        private Runnable pendingSingleTap;
        private String lastTapBlock;

        private Mode handleMode;

        private GridView(Context context) {
            super(context);
            // The grid itself is kept out of the accessibility tree, with its twins standing in
            // for it. The delegate below still describes the selected or deleting block if the
            // grid is reached directly.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setAccessibilityDelegate(new AccessibilityDelegate() {
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Selection is preferred over delete state when choosing which block to
                    // describe.
                    String id = selected != null ? selected : deleting;
                    JamArrangement.Located item = id == null ? null : arrangement.locate(id);
                    if (item == null) return;
                    info.setContentDescription(fill("{0}：{1}，第 {2} 到 {3} 小节",
                            L10n.t(item.role().title), nameOf(item.block().patternId(),
                                    L10n.t("乐句")),
                            item.block().start() + 1, item.block().end()));
                    for (String action : ACTIONS) {
                        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                                actionId(action), L10n.t(action)));
                    }
                }

                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    String id = selected != null ? selected : deleting;
                    JamArrangement.Located item = id == null ? null : arrangement.locate(id);
                    if (item != null) {
                        for (String current : ACTIONS) {
                            if (action == actionId(current)) {
                                accessibilityEdit(current, item);
                                return true;
                            }
                        }
                    }
                    return super.performAccessibilityAction(host, action, args);
                }
            });
        }

        /**
         * Stops every pending timer and resets the touch state. Edits an active gesture has
         * already applied stay in the arrangement, because base is not restored.
         */
        private void cancelPendingGestures() {
            gestureHandler.removeCallbacksAndMessages(null);
            pendingSingleTap = null;
            lastTapBlock = null;
            pendingScrollCandidate = false;
            scrolling = false;
            longPressFired = false;
            gesture = null;
            dragLocationX = Float.NaN;
        }
        // 拖动位置（相对网格左侧），拖到可见边缘时用于持续翻窗；NaN 表示没有拖动
        private float dragLocationX = Float.NaN;
        private final Runnable longPress = this::beginLongPress;
        /**
         * Repeats every 300 ms for as long as a gesture exists, letting a block held near a grid
         * edge keep paging the window.
         */
        private final Runnable edgeScroll = new Runnable() {
            public void run() {
                edgeScrollStep();
                if (gesture != null) gestureHandler.postDelayed(this, 300);
            }
        };

        /**
         * The view's width minus the label and plus columns, never below 40 dp.
         */
        private float gridWidth() {
            return Math.max(40, getWidth() / density - LABEL_WIDTH - PLUS_WIDTH);
        }

        /**
         * The visible bars share the grid width. A 400 dp view leaves 302 dp, so 8 bars give 37.75
         * dp each.
         */
        private float barWidth() {
            return gridWidth() / visibleBars();
        }

        /**
         * The first row starts below the 36 dp ruler plus a 4 dp gap. Rows are 46 dp tall and 50
         * dp apart, leaving 4 dp between them.
         */
        private float rowTop(int index) { return 40 + index * ROW_PITCH; }


        @Override protected void onDraw(Canvas canvas) {
            canvas.scale(density, density);
            float gridWidth = gridWidth(), bar = barWidth();
            drawRuler(canvas, bar, gridWidth);
            for (JamArrangement.Role role : JamArrangement.Role.values())
                drawRow(canvas, role, bar, gridWidth);
            if (!Double.isNaN(playheadTick)) {
                // Bar offset from the window's left edge: tick 120 with 48 ticks per bar is bar
                // 2.5, and with viewStart 1 that is 1.5 bar widths in.
                float x = (float) (playheadTick / barTicks - viewStart) * bar;
                if (x >= 0 && x <= gridWidth) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(JamIcons.alpha(RED, .85));
                    float line = LABEL_WIDTH + x - 1;
                    // The red line runs from just inside the ruler down below the last row; a
                    // triangle marks its head in the ruler.
                    canvas.drawRect(line, RULER_HEIGHT - 8, line + 2,
                            ROW_PITCH * JamArrangement.Role.values().length + RULER_HEIGHT, paint);
                    Path marker = new Path();
                    marker.moveTo(line + 1, RULER_HEIGHT - 18);
                    marker.lineTo(line - 6, RULER_HEIGHT - 8);
                    marker.lineTo(line + 8, RULER_HEIGHT - 8);
                    marker.close();
                    canvas.drawPath(marker, paint);
                }
            }
        }

        private void drawRuler(Canvas canvas, float barWidth, float width) {
            canvas.save();
            // The clip starts half a twin width left of the grid, so the label on the leftmost bar
            // line is not cut in half.
            canvas.clipRect(LABEL_WIDTH - Math.min(44, barWidth) / 2, 0,
                    LABEL_WIDTH + width, RULER_HEIGHT);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(11);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFontFeatureSettings("tnum");
            // first is floored and last runs one bar past the window end, so labels of partly
            // visible bars at both edges are drawn; the clip trims what falls outside.
            int first = (int) Math.floor(viewStart);
            int last = Math.min(arrangement.totalBars, (int) Math.ceil(viewStart + visibleBars()) + 1);
            Paint.FontMetrics measured = paint.getFontMetrics();
            for (int bar = first; bar < last; bar++) {
                // Every fourth bar from the start (bars 1, 5, 9 as shown) is bold and darker.
                boolean major = bar % 4 == 0;
                paint.setTypeface(major ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                paint.setColor(major ? INK : SECONDARY);
                float x = LABEL_WIDTH + (float) (bar - viewStart) * barWidth;
                canvas.drawText(String.valueOf(bar + 1), x,
                        10 - (measured.ascent + measured.descent) / 2, paint);
            }
            paint.setFontFeatureSettings(null);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.restore();
        }

        /**
         * Draws one role row: a tinted label pill with icon and name centred together, the bar
         * grid and blocks clipped to the visible window, and the plus button at the right.
         */
        private void drawRow(Canvas canvas, JamArrangement.Role role, float barWidth, float gridWidth) {
            float top = rowTop(role.ordinal());
            JamArrangement.Track track = arrangement.track(role);
            paint.setStyle(Paint.Style.FILL);
            RectF label = new RectF(0, top, LABEL_WIDTH, top + ROW_HEIGHT);
            paint.setColor(JamIcons.alpha(JamIcons.roleColor(role), .14));
            canvas.drawRoundRect(label, 10, 10, paint);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextSize(12);
            String title = L10n.t(role.title);
            // The 24 dp added to the text width covers the 20 dp icon and a 4 dp gap, so icon and
            // text are centred as one group.
            float labelWidth = paint.measureText(title) + 24;
            float labelLeft = (LABEL_WIDTH - labelWidth) / 2;
            JamIcons.drawRoleInPoints(canvas, role, new RectF(
                    labelLeft, top + 12, labelLeft + 20, top + 34));
            paint.setColor(INK);
            Paint.FontMetrics measured = paint.getFontMetrics();
            canvas.drawText(title, labelLeft + 24, top + ROW_HEIGHT / 2
                    - (measured.ascent + measured.descent) / 2, paint);
            canvas.save();
            // Clips and translates to row-local coordinates whose origin is the grid's left edge,
            // the frame blockLeft and blockWidth return values in.
            canvas.clipRect(LABEL_WIDTH, top, LABEL_WIDTH + gridWidth, top + ROW_HEIGHT);
            canvas.translate(LABEL_WIDTH, top);
            drawBars(canvas, barWidth, gridWidth);
            for (JamArrangement.Block block : track.blocks)
                drawBlock(canvas, block, role, track.enabled, barWidth);
            canvas.restore();
            // The plus button takes 34 dp of the 40 dp column, leaving 3 dp on each side.
            RectF plus = new RectF(LABEL_WIDTH + gridWidth + 3, top,
                    LABEL_WIDTH + gridWidth + 37, top + ROW_HEIGHT);
            paint.setColor(JamIcons.alpha(0xFF000000, .05));
            canvas.drawRoundRect(plus, 9, 9, paint);
            JamSymbols.draw(canvas, "plus", new RectF(plus.centerX() - 8, plus.centerY() - 8,
                    plus.centerX() + 8, plus.centerY() + 8), INK);
        }

        private void drawBars(Canvas canvas, float barWidth, float gridWidth) {
            int first = (int) Math.floor(viewStart);
            // The loop includes last, so the closing line of the final visible bar is drawn.
            int last = Math.min(arrangement.totalBars, visibleBars() + first + 1);
            paint.setStyle(Paint.Style.FILL);
            for (int bar = first; bar <= last; bar++) {
                float x = (float) (bar - viewStart) * barWidth;
                // bar % 8 < 4 shades bars 0–3, leaves 4–7 plain, and repeats, giving alternating
                // four-bar bands.
                if (bar % 8 < 4 && bar < arrangement.totalBars) { // 每隔四小节一段微底纹
                    paint.setColor(JamIcons.alpha(0xFF000000, .025));
                    canvas.drawRect(x, 0, x + barWidth, ROW_HEIGHT, paint);
                }
                boolean major = bar % 4 == 0;
                paint.setColor(JamIcons.alpha(0xFF000000, major ? .28 : .10));
                canvas.drawRect(x, 0, x + (major ? 1.5f : .5f), ROW_HEIGHT, paint);
            }
            // Dims the part of the grid beyond the end of the song when the window reaches past
            // it.
            float end = (float) (arrangement.totalBars - viewStart) * barWidth;
            if (end < gridWidth) {
                paint.setColor(JamIcons.alpha(0xFF000000, .08));
                canvas.drawRect(end, 0, gridWidth, ROW_HEIGHT, paint);
            }
        }

        private void drawBlock(Canvas canvas, JamArrangement.Block block,
                               JamArrangement.Role role, boolean enabled, float barWidth) {
            float x = blockLeft(block);
            float width = blockWidth(block);
            RectF rect = new RectF(x, 3, x + width, ROW_HEIGHT - 3);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(JamIcons.alpha(JamIcons.roleColor(role), enabled ? 1 : .45));
            canvas.drawRoundRect(rect, 8, 8, paint);
            String title = host.title(block.patternId(), role, block.bars());
            // Thin lines mark each repeat of the pattern's loop inside the block: an 8-bar block
            // with loopBars 2 gets lines at offsets 2, 4 and 6. They are skipped for deleted
            // patterns or a loop length of 0 or less.
            int loopBars = host.loopBars(block.patternId());
            if (title != null && loopBars > 0) {
                paint.setColor(JamIcons.alpha(0xFFFFFFFF, .55));
                for (int offset = loopBars; offset < block.bars(); offset += loopBars) {
                    float line = x + offset * barWidth - 1.5f;
                    canvas.drawRect(line, rect.top + 6, line + 1, rect.bottom - 6, paint);
                }
            }
            String text = title == null ? L10n.t("已删除") : title;
            String source = host.title(block.patternId());
            // When the role-specific title differs from the plain pattern title, the longer
            // two-line layout is used. Recording blocks always use one line.
            boolean differsFromPattern = role != JamArrangement.Role.RECORDING
                    && title != null && !title.equals(source);
            float inset = differsFromPattern ? 8 : 20;
            float textWidth = width - inset;
            // The shrink loop stops at the first size from 12 down to 9 that fits in two lines. If
            // none fits, it stays at 9 and the layout below ellipsizes the second line.
            if (differsFromPattern && textWidth > 4) { // 最多两行，字号从 12 缩到 9
                TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                titlePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                titlePaint.setColor(0xFFFFFFFF);
                titlePaint.setTextSize(12);
                for (int size = 12; size >= 9; size--) {
                    titlePaint.setTextSize(size);
                    StaticLayout fit = StaticLayout.Builder.obtain(text, 0, text.length(),
                            titlePaint, (int) textWidth).setIncludePad(false)
                            .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                    if (fit.getLineCount() <= 2) break;
                }
                StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(),
                        titlePaint, (int) textWidth).setIncludePad(false).setMaxLines(2)
                        .setEllipsize(TextUtils.TruncateAt.END).build();
                canvas.save();
                canvas.clipRect(rect);
                // The two-line layout is centred vertically inside the block and clipped to it.
                canvas.translate(x + 4, rect.centerY() - layout.getHeight() / 2f);
                layout.draw(canvas);
                canvas.restore();
            } else if (textWidth > 4) {
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                paint.setTextSize(12);
                paint.setColor(0xFFFFFFFF);
                // A single line is ellipsized to fit within the block width minus the 20 dp inset.
                String shown = TextUtils.ellipsize(text, new TextPaint(paint), textWidth,
                        TextUtils.TruncateAt.END).toString();
                Paint.FontMetrics measured = paint.getFontMetrics();
                float baseline = rect.centerY() - (measured.ascent + measured.descent) / 2;
                canvas.drawText(shown, x + 10, baseline, paint);
            }
            // The block being dragged is highlighted as well, even before the selection is
            // updated.
            boolean isSelected = block.id().equals(selected)
                    || gesture != null && gesture.id.equals(block.id());
            paint.setStyle(Paint.Style.STROKE);
            if (isSelected) {
                paint.setStrokeWidth(2.5f);
                paint.setColor(0xFFFFFFFF);
                canvas.drawRoundRect(rect, 8, 8, paint);
            }
            // The red delete outline is drawn after the white selection outline, so it shows on
            // top when a block is both.
            if (block.id().equals(deleting)) {
                paint.setStrokeWidth(2.5f);
                paint.setColor(RED);
                canvas.drawRoundRect(rect, 8, 8, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            if (isSelected) {
                drawHandle(canvas, rect.left + 3, rect.centerY());
                drawHandle(canvas, rect.right - 3, rect.centerY());
            }
        }

        /**
         * Grid-local left edge with a 1.5 dp inset: start 3, viewStart 1 and barWidth 40 give
         * 81.5.
         */
        private float blockLeft(JamArrangement.Block block) {
            return (float) (block.start() - viewStart) * barWidth() + 1.5f;
        }

        private float blockWidth(JamArrangement.Block block) {
            // Three dp narrower than its bars to leave a gap between neighbours, but never below 8
            // dp.
            return Math.max(8, block.bars() * barWidth() - 3);
        }

        /**
         * A dark shape offset 0.5 dp down is drawn first as a shadow, then the white handle over
         * it.
         */
        private void drawHandle(Canvas canvas, float x, float y) {
            paint.setColor(JamIcons.alpha(0xFF000000, .18));
            canvas.drawRoundRect(x - 3, y - 10.5f, x + 3, y + 11.5f, 3, 3, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(x - 3, y - 11, x + 3, y + 11, 3, 3, paint);
        }

        /**
         * Both row edges are included. Touches in the 4 dp gaps between rows return -1.
         */
        private int rowAt(float y) {
            for (int i = 0; i < JamArrangement.Role.values().length; i++)
                if (y >= rowTop(i) && y <= rowTop(i) + ROW_HEIGHT) return i;
            return -1;
        }

        private JamArrangement.Block blockAt(int row, float x) {
            List<JamArrangement.Block> blocks = arrangement.tracks.get(row).blocks;
            // Scans from the end of the list, so where blocks overlap on screen (through the 8 dp
            // minimum width) the later one wins.
            for (int i = blocks.size() - 1; i >= 0; i--) {
                JamArrangement.Block block = blocks.get(i);
                float left = blockLeft(block);
                if (x >= left && x <= left + blockWidth(block)) return block;
            }
            return null;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() / density, y = event.getY() / density;
            // A ruler press starts a playhead drag before the edit check, so seeking works even
            // when editing is disabled.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && host.canSeek()
                    && y < RULER_HEIGHT && x >= LABEL_WIDTH && x <= gridWidth() + LABEL_WIDTH) {
                draggingPlayhead = true;
                cursorX = x;
                getParent().requestDisallowInterceptTouchEvent(true);
                dragCursor(x, false);
                handler.postDelayed(cursorScroll, 50);
                return true;
            }
            // Once a playhead drag has started, every event goes to it until release. If seeking
            // is revoked mid-drag, the drag stops without a final seek.
            if (draggingPlayhead) {
                if (!host.canSeek()) {
                    handler.removeCallbacks(cursorScroll);
                    draggingPlayhead = false;
                    return true;
                }
                cursorX = x;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    handler.removeCallbacks(cursorScroll);
                    dragCursor(x, true);
                    draggingPlayhead = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    dragCursor(x, false);
                }
                return true;
            }
            // With editing disabled, events are still consumed but nothing happens.
            if (!host.canEdit()) return true;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return down(x, y);
                case MotionEvent.ACTION_MOVE:
                    return move(x, y);
                case MotionEvent.ACTION_UP:
                    return up(x, y, false);
                case MotionEvent.ACTION_CANCEL:
                    return up(x, y, true);
                default:
                    return true;
            }
        }

        /**
         * Resets per-touch state and sorts the press into outside rows, plus column, label column,
         * resize handle, block or empty grid. Returning false for outside rows and the label
         * column means no further events of this touch arrive.
         */
        private boolean down(float x, float y) {
            downX = x;
            downY = y;
            touchRow = rowAt(y);
            touchBlock = null;
            touchHandleBlock = null;
            plusPress = false;
            scrolling = false;
            longPressFired = false;
            pendingScrollCandidate = false;
            if (touchRow < 0) return false;
            if (x >= gridWidth() + LABEL_WIDTH) {
                plusPress = true;
                return true;
            }
            if (x < LABEL_WIDTH) return false;
            float px = x - LABEL_WIDTH;
            JamArrangement.Block selectedBlock = selected == null ? null
                    : blockInRow(touchRow, selected);
            if (selectedBlock != null) {
                float left = blockLeft(selectedBlock), right = left + blockWidth(selectedBlock);
                float leftDistance = Math.abs(px - (left + 3));
                float rightDistance = Math.abs(px - (right - 3));
                // A press within 15 dp of either handle of the selected block starts a resize from
                // the nearer one. For a block from 80 to 200 the handles sit at 83 and 197, so a
                // press at 95 is 12 dp from the left one and starts LEADING.
                if (Math.min(leftDistance, rightDistance) <= 15) {
                    beginHandle(selectedBlock, leftDistance < rightDistance ? Mode.LEADING : Mode.TRAILING, px);
                    return true;
                }
            }
            JamArrangement.Block block = blockAt(touchRow, px);
            // The 3 dp bands at the top and bottom of a row are not part of any block, matching
            // the drawn rectangle.
            if (y < rowTop(touchRow) + 3 || y > rowTop(touchRow) + ROW_HEIGHT - 3) block = null;
            touchBlock = block == null ? null : block.id();
            // Pressing empty space drops a pending single tap, so the earlier tap's selection
            // never runs.
            if (block == null && pendingSingleTap != null) {
                gestureHandler.removeCallbacks(pendingSingleTap);
                pendingSingleTap = null;
                lastTapBlock = null;
            }
            pendingScrollCandidate = true;
            // A long press is scheduled only over a block. move cancels it once the finger goes
            // past the touch slop.
            if (block != null) gestureHandler.postDelayed(longPress, longPressMillis);
            return true;
        }

        private JamArrangement.Block blockInRow(int row, String id) {
            for (JamArrangement.Block block : arrangement.tracks.get(row).blocks)
                if (block.id().equals(id)) return block;
            return null;
        }

        /**
         * Starts a resize: drops any pending tap, leaves the delete state, snapshots the
         * arrangement into the gesture and starts edge scrolling. onEdit runs before any change is
         * applied.
         */
        private void beginHandle(JamArrangement.Block block, Mode mode, float x) {
            if (pendingSingleTap != null) {
                gestureHandler.removeCallbacks(pendingSingleTap);
                pendingSingleTap = null;
                lastTapBlock = null;
            }
            touchHandleBlock = block.id();
            handleMode = mode;
            host.onEdit();
            deleting = null;
            gesture = new BlockGesture(block.id(), arrangement.copy(), mode);
            // x here is already relative to the grid's left edge.
            dragLocationX = x;
            gestureHandler.postDelayed(edgeScroll, 300);
            getParent().requestDisallowInterceptTouchEvent(true);
            header.invalidate();
            invalidate();
        }

        private void beginLongPress() {
            // The timer can fire after editing was disabled, after the touch moved onto empty
            // space or while a gesture already exists; each case is ignored.
            if (!host.canEdit() || touchBlock == null || gesture != null) return;
            longPressFired = true;
            pendingScrollCandidate = false;
            host.onEdit();
            deleting = null;
            selected = touchBlock;
            gesture = new BlockGesture(touchBlock, arrangement.copy(), Mode.MOVE);
            // The move gesture measures from the original down point, so finger travel during the
            // 350 ms wait is counted.
            longPressX = downX;
            lastMoveX = downX;
            haptic(HapticFeedbackConstants.LONG_PRESS);
            gestureHandler.postDelayed(edgeScroll, 300);
            getParent().requestDisallowInterceptTouchEvent(true);
            header.invalidate();
            invalidate();
        }

        private float lastMoveX;

        /**
         * A plus press ignores moves. An active gesture turns the offset into an edit. Otherwise,
         * once the finger passes the touch slop, the touch becomes a scroll and cancels the long
         * press and the delete state.
         */
        private boolean move(float x, float y) {
            if (plusPress) return true;
            lastMoveX = x;
            if (gesture != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
                // Handle gestures have no long-press origin and measure from downX.
                float origin = longPressFired ? longPressX : downX;
                gesture.translation = x - origin;
                dragLocationX = x - LABEL_WIDTH;
                applyGesture();
                return true;
            }
            if (pendingScrollCandidate || scrolling) {
                float distance = (float) Math.hypot(x - downX, y - downY);
                if (!scrolling && distance > touchSlop) {
                    gestureHandler.removeCallbacks(longPress);
                    scrolling = true;
                    scrollBase = viewStart;
                    deleting = null;
                    header.invalidate();
                }
                if (scrolling) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Dragging right moves the window back: from downX 200 to x 276 with barWidth
                    // 38 is 2 bars, so viewStart becomes scrollBase - 2.
                    setViewStartInternal(clamp(scrollBase - (x - downX) / barWidth()), true);
                }
            }
            return true;
        }

        /**
         * Finishes the touch in priority order: plus press, gesture, scroll, then tap. The
         * long-press timer is always cancelled first.
         */
        private boolean up(float x, float y, boolean cancelled) {
            gestureHandler.removeCallbacks(longPress);
            if (plusPress) {
                plusPress = false;
                // The add runs only if the release is still in the plus column of the same row and
                // the touch was not cancelled.
                if (!cancelled && touchRow >= 0 && x >= gridWidth() + LABEL_WIDTH
                        && rowAt(y) == touchRow) {
                    JamArrangement.Role role = JamArrangement.Role.values()[touchRow];
                    host.onAdd(role);
                }
                return true;
            }
            if (gesture != null) {
                BlockGesture active = gesture;
                boolean wasLongPressCandidate = longPressFired;
                // A long press released with under 6 dp of travel and no edge scrolling counts as
                // a press, not a move. Any edit it made is undone from base, and the block enters
                // delete state so the modify/delete capsules show.
                if (!cancelled && wasLongPressCandidate && Math.abs(active.translation) < 6
                        && active.compensation == 0) {
                    if (!sameLayout(active.base, arrangement)) {
                        assign(active.base);
                        changed();
                    }
                    deleting = active.id;
                }
                // Ends any gesture and stops edge scrolling. Twins are re-synced because selection
                // and layout may have changed.
                gesture = null;
                dragLocationX = Float.NaN;
                gestureHandler.removeCallbacks(edgeScroll);
                touchHandleBlock = null;
                longPressFired = false;
                syncHeaderAccessibility();
                syncGridAccessibility();
                getParent().requestDisallowInterceptTouchEvent(false);
                header.invalidate();
                invalidate();
                return true;
            }
            if (scrolling) {
                scrolling = false;
                // After a scroll the window settles on a whole bar.
                setViewStartInternal(clamp(roundAway(viewStart)), true);
                return true;
            }
            // A touch that never became a scroll or gesture is a tap: on empty grid it clears
            // selection and delete state, on a block it goes through tap().
            if (!cancelled && pendingScrollCandidate) {
                pendingScrollCandidate = false;
                if (touchBlock == null) {
                    select(null, null);
                } else {
                    tap(touchBlock);
                }
            }
            return true;
        }

        /**
         * A second tap on the same block within the double-tap timeout duplicates it. A tap on
         * another block runs the earlier pending tap at once, then starts its own wait.
         */
        private void tap(String id) {
            if (pendingSingleTap != null && id.equals(lastTapBlock)) {
                gestureHandler.removeCallbacks(pendingSingleTap);
                pendingSingleTap = null;
                lastTapBlock = null;
                duplicate(id);
                return;
            }
            if (pendingSingleTap != null) {
                gestureHandler.removeCallbacks(pendingSingleTap);
                pendingSingleTap.run();
            }
            lastTapBlock = id;
            pendingSingleTap = () -> {
                pendingSingleTap = null;
                lastTapBlock = null;
                // Checked again when the delayed tap fires, because editing may have been disabled
                // or a gesture started in the meantime.
                if (!host.canEdit() || gesture != null) return;
                // A tap on the block that is in delete state leaves it as it is instead of
                // toggling selection.
                if (id.equals(deleting)) return;
                select(id.equals(selected) ? null : id, null);
            };
            gestureHandler.postDelayed(pendingSingleTap, tapTimeout);
        }

        /**
         * Appends a copy of the block at its track's end. A full track gets a toast and no change.
         * Otherwise the copy is selected and the window scrolls so its end sits at the right edge:
         * end 20 with 8 visible bars gives viewStart 12.
         */
        private void duplicate(String id) {
            host.onEdit();
            deleting = null;
            JamArrangement.AppendResult result = arrangement.duplicateAtEnd(id);
            if (result.kind() == JamArrangement.AppendKind.FULL) {
                host.onToast(L10n.t("这一轨已排满"));
                header.invalidate();
                return;
            }
            JamArrangement.Block copy = result.block();
            selected = copy.id();
            setViewStartInternal(clamp(Math.max(0, copy.end() - visibleBars())), true);
            host.onToast(fill("已追加到轨尾，第 {0}–{1} 小节", copy.start() + 1, copy.end()));
            changed();
        }

        /**
         * These labels are used as translation keys, as the cases in accessibilityEdit and,
         * through their order, as the source of action ids. Changing one label or the order
         * affects all three.
         */
        private final String[] ACTIONS = new String[] {
                "追加一份到轨尾", "删除", "向后移动一小节", "向前移动一小节", "延长一小节", "缩短一小节" };

        /**
         * Ids count up from a fixed base by position in ACTIONS. An unknown name gives 0.
         */
        private int actionId(String name) {
            for (int i = 0; i < ACTIONS.length; i++)
                if (ACTIONS[i].equals(name)) return 0x100040 + i;
            return 0;
        }

        /**
         * Applies one named edit to the located block. Every case except duplicate, which reports
         * on its own, ends in changed(), whether or not the arrangement accepted the move or
         * resize.
         */
        private void accessibilityEdit(String action, JamArrangement.Located item) {
            if (!host.canEdit()) return;
            JamArrangement.Block block = item.block();
            switch (action) {
                case "追加一份到轨尾": duplicate(block.id()); return;
                case "删除": host.onEdit(); arrangement.delete(block.id()); select(null, null); break;
                case "向前移动一小节": host.onEdit(); arrangement.move(block.id(), block.start() - 1); break;
                case "向后移动一小节": host.onEdit(); arrangement.move(block.id(), block.start() + 1); break;
                case "延长一小节": host.onEdit(); arrangement.resize(block.id(), JamArrangement.Edge.TRAILING, block.end() + 1); break;
                // The remaining label shortens the block by one bar from its end.
                default: host.onEdit(); arrangement.resize(block.id(), JamArrangement.Edge.TRAILING, block.end() - 1); break;
            }
            changed();
        }

        /**
         * Rebuilds the edit from the gesture's base. The step count is the rounded bar offset plus
         * edge-scroll compensation: translation 57 with barWidth 38 rounds 1.5 to 2, and
         * compensation 1 makes 3, so MOVE puts a block starting at 4 at 7. The result replaces the
         * tracks only when the trial accepts it and the layout differs.
         */
        private void applyGesture() {
            BlockGesture active = gesture;
            if (active == null) return;
            JamArrangement.Located original = active.base.locate(active.id);
            if (original == null) return;
            int units = roundAway(active.translation / barWidth()) + active.compensation;
            JamArrangement trial = active.base.copy();
            boolean accepted;
            switch (active.mode) {
                case MOVE:
                    accepted = trial.move(active.id, original.block().start() + units);
                    break;
                case LEADING:
                    accepted = trial.resize(active.id, JamArrangement.Edge.LEADING,
                            original.block().start() + units);
                    break;
                default:
                    accepted = trial.resize(active.id, JamArrangement.Edge.TRAILING,
                            original.block().end() + units);
                    break;
            }
            // A refused step keeps the last accepted layout. An unchanged layout skips the haptic
            // tick and the change callback.
            if (!accepted || sameLayout(trial, arrangement)) return;
            assign(trial);
            haptic(HapticFeedbackConstants.CLOCK_TICK);
            changed();
        }

        /**
         * While the gesture's finger is within 26 dp of either grid edge, the window moves one bar
         * that way. Compensation gains the same bar so the block keeps its place under the finger.
         * Nothing happens once clamp stops the window.
         */
        private void edgeScrollStep() {
            if (gesture == null || Float.isNaN(dragLocationX)) return;
            double direction = dragLocationX > gridWidth() - 26 ? 1
                    : dragLocationX < 26 ? -1 : 0;
            if (direction == 0 || clamp(viewStart + direction) == viewStart) return;
            setViewStartInternal(clamp(viewStart + direction), true);
            gesture.compensation += (int) direction;
            applyGesture();
        }

        /**
         * Plain pattern title, or the given fallback when the host returns null.
         */
        private String nameOf(String id, String fallback) {
            String title = host.title(id);
            return title == null ? fallback : title;
        }
    }

    /**
     * Translates the pattern, then replaces {0}, {1} and so on in order with the values' string
     * forms.
     */
    private static String fill(String pattern, Object... values) {
        String value = L10n.t(pattern);
        for (int i = 0; i < values.length; i++)
            value = value.replace("{" + i + "}", String.valueOf(values[i]));
        return value;
    }

    /** 为 Canvas 绘制的按钮提供可供无障碍服务点击的替身 View，并以 tag 标识。 */
    private View actionTwin(Context context, String role, Runnable action) {
        // The tag identifies the twin. Click is offered and run only while the twin is enabled.
        View twin = new View(context);
        twin.setTag(role);
        twin.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        twin.setAccessibilityDelegate(new AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                info.setClickable(true);
                if (host.isEnabled()) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
            }
            public boolean performAccessibilityAction(View host, int actionId, Bundle args) {
                if (actionId == AccessibilityNodeInfo.ACTION_CLICK && host.isEnabled()) {
                    action.run(); return true;
                }
                return super.performAccessibilityAction(host, actionId, args);
            }
        });
        return twin;
    }

    /**
     * Converts dp to pixels with negative sizes treated as 0, and reuses the twin's frame params.
     * setLayoutParams is called only when something changed, to avoid needless layout passes.
     */
    private void placeTwin(View twin, float left, float top, float width, float height) {
        FrameLayout.LayoutParams params = twin.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) twin.getLayoutParams() : new FrameLayout.LayoutParams(0, 0);
        int nextLeft = px(left), nextTop = px(top), nextWidth = px(Math.max(0, width)),
                nextHeight = px(Math.max(0, height));
        if (params.leftMargin != nextLeft || params.topMargin != nextTop
                || params.width != nextWidth || params.height != nextHeight) {
            params.leftMargin = nextLeft;
            params.topMargin = nextTop;
            params.width = nextWidth;
            params.height = nextHeight;
            twin.setLayoutParams(params);
        }
    }

    /**
     * Uses the rectangles the header computed in its last draw. A twin whose rectangle is empty is
     * hidden, so the capsule and info twins appear only when their drawn button does.
     */
    private void syncHeaderAccessibility() {
        if (infoTwin == null) return;
        View[] twins = { infoTwin, modifyTwin, deleteTwin };
        RectF[] rects = { header.infoRect, header.modifyRect, header.deleteRect };
        infoTwin.setContentDescription(info);
        for (int i = 0; i < twins.length; i++) {
            twins[i].setEnabled(host.canEdit());
            twins[i].setVisibility(rects[i].isEmpty() ? View.GONE : View.VISIBLE);
            placeTwin(twins[i], rects[i].left, rects[i].top,
                    rects[i].width(), rects[i].height());
        }
    }

    /** 标题栏：显示标题与信息，或选中段的位置以及修改/删除按钮。 */
    private final class HeaderView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF modifyRect = new RectF();
        private final RectF deleteRect = new RectF();
        private final RectF infoRect = new RectF();

        private HeaderView(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /** 放不下时缩小字号（不低于 scale 倍）保持一行，仍放不下则截断 */
        private String fit(String value, float size, float scale, float maxWidth, Typeface typeface) {
            // Shrinks the size in proportion to the overflow but not below scale times size, then
            // ellipsizes whatever still does not fit. Size 12, scale 0.7, width 150 in 100 dp: 12
            // * 100 / 150 = 8 is below 8.4, so 8.4 is used.
            paint.setTypeface(typeface);
            paint.setTextSize(size);
            float width = paint.measureText(value);
            if (width > maxWidth) paint.setTextSize(Math.max(scale * size, size * maxWidth / width));
            return TextUtils.ellipsize(value, new TextPaint(paint), maxWidth, TextUtils.TruncateAt.END)
                    .toString();
        }

        /**
         * The hit rectangles are cleared and rebuilt on every draw. With a selected or dragged
         * block the header shows its position, plus capsules in delete state; otherwise it shows
         * the bold title with the info text at the right.
         */
        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(density, density);
            float width = getWidth() / density, height = getHeight() / density;
            modifyRect.setEmpty(); deleteRect.setEmpty(); infoRect.setEmpty();
            String position = positionLabel();
            if (position != null) {
                // In delete state the position text ends 8 dp before the leftmost capsule, whose
                // left edge drawActionCapsules returns.
                position = fit(position, 12, .7f, Math.max(0,
                        (deleting != null ? drawActionCapsules(canvas, width, height)
                                : width) - 8), Typeface.create("sans-serif-medium", Typeface.NORMAL));
                paint.setColor(IosUi.accent());
                canvas.drawText(position, 0, centreBaseline(height), paint);
            } else {
                paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(19); paint.setColor(INK);
                String title = L10n.t("编曲安排");
                float left = paint.measureText(title);
                canvas.drawText(title, 0, centreBaseline(height), paint);
                float infoWidth = Math.max(0, width - left - 8); // narrow padding only
                String text = fit(info, 12, .6f, infoWidth,
                        Typeface.create("sans-serif-medium", Typeface.NORMAL));
                paint.setFontFeatureSettings("tnum");
                float textWidth = paint.measureText(text);
                paint.setColor(SECONDARY);
                float x = width - textWidth;
                canvas.drawText(text, x, centreBaseline(height), paint);
                // The info hit area reaches 6 dp left of the text and covers the full header
                // height.
                infoRect.set(x - 6, 0, width, height);
                paint.setFontFeatureSettings(null);
            }
            canvas.restore();
            // Twins are synced after drawing because the rectangles they follow are only known
            // now.
            syncHeaderAccessibility();
        }

        private float centreBaseline(float height) {
            Paint.FontMetrics measured = paint.getFontMetrics();
            return height / 2 - (measured.ascent + measured.descent) / 2;
        }

        /**
         * Lays out the delete capsule against the right edge and, for non-recording blocks, a
         * modify capsule 8 dp to its left. Both are drawn, and the left edge of the leftmost one
         * is returned.
         */
        private float drawActionCapsules(Canvas canvas, float width, float height) {
            paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(12);
            Paint.FontMetrics measured = paint.getFontMetrics();
            float capsuleHeight = measured.descent - measured.ascent + 12;
            String modify = L10n.t("修改"), delete = L10n.t("删除");
            float modifyWidth = paint.measureText(modify) + 26 + 10;
            float deleteWidth = paint.measureText(delete) + 28 + 12;
            float top = (height - capsuleHeight) / 2;
            deleteRect.set(width - deleteWidth, top, width, top + capsuleHeight);
            JamArrangement.Located located = arrangement.locate(deleting);
            boolean modifiable = located != null && located.role() != JamArrangement.Role.RECORDING;
            if (modifiable) modifyRect.set(deleteRect.left - 8 - modifyWidth, top,
                    deleteRect.left - 8, top + capsuleHeight);
            else modifyRect.setEmpty();
            paint.setStyle(Paint.Style.FILL); paint.setColor(JamIcons.alpha(IosUi.accent(), .12));
            if (modifiable) canvas.drawRoundRect(modifyRect, capsuleHeight / 2, capsuleHeight / 2, paint);
            paint.setColor(RED);
            canvas.drawRoundRect(deleteRect, capsuleHeight / 2, capsuleHeight / 2, paint);
            if (modifiable) JamSymbols.draw(canvas, "slider.horizontal.3",
                    new RectF(modifyRect.left + 10, height / 2 - 6, modifyRect.left + 22, height / 2 + 6), INK);
            JamSymbols.draw(canvas, "trash", new RectF(deleteRect.left + 12, height / 2 - 6,
                    deleteRect.left + 24, height / 2 + 6), 0xFFFFFFFF);
            paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(12); paint.setColor(INK);
            if (modifiable) canvas.drawText(modify, modifyRect.left + 26, centreBaseline(height), paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(delete, deleteRect.left + 28, centreBaseline(height), paint);
            return modifiable ? modifyRect.left : deleteRect.left;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() / density, y = event.getY() / density;
            // Hits are tested against the rectangles from the last draw. Modify and delete count
            // only in delete state, and info only when the title view is showing.
            boolean modify = deleting != null && modifyRect.contains(x, y);
            boolean delete = deleting != null && deleteRect.contains(x, y);
            boolean info = deleting == null && positionLabel() == null && infoRect.contains(x, y);
            if (!host.canEdit() || !modify && !delete && !info) return false;
            // The press is consumed on down so the release is delivered; the action runs on
            // release, and only if that release also lands on a hit area.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if ((modify || delete) && !host.canEdit()) return true;
                String id = deleting;
                if (modify) { host.onEdit(); host.onModify(id); }
                else if (delete) deleteSelected();
                else host.onInfo();
            }
            return true;
        }

        /**
         * Deletes the block in delete state, not the selected one, clears both selection and
         * delete state, and reports the change.
         */
        private void deleteSelected() {
            if (!host.canEdit() || deleting == null) return;
            host.onEdit();
            arrangement.delete(deleting);
            select(null, null);
            changed();
        }
    }
}
