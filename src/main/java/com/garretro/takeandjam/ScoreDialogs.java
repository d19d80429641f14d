/*
 * Builds the custom widgets and dialogs for the score screen: a drawn on/off toggle, a stepped
 * integer slider, row and card helpers, anchored popovers with an arrow, centered alerts, a
 * sheet-based picker list, and small vector symbols. The widgets are plain Views that paint
 * themselves with one reused Paint. They report to accessibility services as a Switch or SeekBar
 * and notify a single listener only when their value really changes. Each dialog builder assembles
 * content, puts it in a transparent-window Dialog, positions the window, shows it and returns it
 * so the caller can dismiss it. Action handlers dismiss the dialog before running the caller's
 * callback.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class ScoreDialogs {
    private ScoreDialogs() {}

    /**
     * Two-state switch drawn as a pill track and a white knob; the state lives only in checked,
     * and the one listener set through onChange replaces any earlier one.
     */
    static final class Toggle extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean checked;
        private java.util.function.Consumer<Boolean> listener;
        /**
         * The initial state is assigned directly, so the listener is not fired during
         * construction. The software layer lets the knob's shadow layer render even where hardware
         * acceleration does not draw shadows for shapes.
         */
        Toggle(Context c, boolean on, String label) { super(c); checked = on; setContentDescription(label); setClickable(true); setFocusable(true); setLayerType(LAYER_TYPE_SOFTWARE, p); }
        boolean isChecked() { return checked; }
        /**
         * Setting the current value again is a no-op: no redraw, no accessibility event and no
         * listener call. The listener therefore sees only real transitions.
         */
        void setChecked(boolean on) { if (checked != on) { checked = on; invalidate(); sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED); if (listener != null) listener.accept(checked); } }
        void onChange(java.util.function.Consumer<Boolean> l) { listener = l; }
        /**
         * super.performClick runs any click listener and sends the accessibility click event
         * first; the state flips only when enabled, yet the click is always reported as handled.
         */
        @Override public boolean performClick() { super.performClick(); if (isEnabled()) setChecked(!checked); return true; }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float d = getResources().getDisplayMetrics().density;
            // The track is a fixed 64x28 dp centered in whatever size the view has, with radius
            // half the height for a pill shape. For example, at density 2 in a 200 px wide view
            // the track is 128 px wide and left is 36.
            float width = 64f * d, height = 28f * d, left = (getWidth() - width) / 2f, top = (getHeight() - height) / 2f, radius = height / 2f;
            p.setStyle(Paint.Style.FILL);
            p.setColor(checked ? IosUi.accent() : (IosUi.dark() ? 0xFF39393D : 0xFFC5C5C7));
            canvas.drawRoundRect(left, top, left + width, top + height, radius, radius, p);
            // The knob is 37x24 dp inset 2 dp from the track, leaving 2 dp above and below (28 -
            // 24 = 4). Checked puts x at left + 64d - 2d - 37d = left + 25d; unchecked puts it at
            // left + 2d.
            float knob = 37f * d, knobHeight = 24f * d, x = checked ? left + width - 2f * d - knob : left + 2f * d, y = top + 2f * d;
            // The shadow is set only around the knob draw and cleared afterwards, so the next
            // frame's track fill, which reuses this Paint, is drawn without a shadow.
            p.setShadowLayer(1.5f * d, 0, d, 0x33000000);
            p.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(x, y, x + knob, y + knobHeight, knobHeight / 2f, knobHeight / 2f, p);
            p.clearShadowLayer();
        }
        /**
         * Exposes the view as a checkable Switch carrying the current state, so screen readers
         * announce it as a switch.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Switch.class.getName()); info.setCheckable(true); info.setChecked(checked); }
    }

    /**
     * Integer slider over min..max inclusive with one tick dot per step; font selects whether the
     * end icons are a small and a large "A" or the two stroked line glyphs.
     */
    static final class Slider extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private final int min, max; private int value; private final boolean font; private IntConsumer listener;
        /**
         * The starting value is clamped into range without notifying anyone. The view is clickable
         * and focusable so it receives touches and accessibility focus.
         */
        Slider(Context c, int min, int max, int value, boolean font, String label) { super(c); this.min = min; this.max = max; this.value = Math.max(min, Math.min(max, value)); this.font = font; setContentDescription(label); setClickable(true); setFocusable(true); setLayerType(LAYER_TYPE_SOFTWARE, p); }
        int value() { return value; }
        void onChange(IntConsumer l) { listener = l; }
        /**
         * Clamps first, then returns early if nothing changed, so dragging within one step does
         * not refire the listener. The listener always receives the clamped value.
         */
        void setValue(int next) { next = Math.max(min, Math.min(max, next)); if (value == next) return; value = next; invalidate(); sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED); if (listener != null) listener.accept(value); }
        private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
        /**
         * Both track ends are inset 38 dp from the view edges, leaving room for the end icons
         * drawn 14 dp in from each edge.
         */
        private float start() { return dp(38); }
        private float end() { return getWidth() - dp(38); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float y = dp(20), start = start(), end = end();
            // Fraction of the way from min to max. With min 1, max 5 and value 3, t is 0.5, so the
            // thumb sits midway between start and end.
            float t = (float) (value - min) / (max - min);
            float x = start + t * (end - start);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(dp(6));
            p.setColor(IosUi.dark() ? 0xFF48484A : 0xFFe5e5ea);
            canvas.drawLine(start, y, end, y, p);
            p.setColor(IosUi.accent());
            canvas.drawLine(start, y, x, y, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(IosUi.dark() ? 0xFF636366 : 0xFFc7c7cc);
            // One small dot per integer step, 15 dp below the track, at the same positions the
            // thumb can snap to.
            for (int i = min; i <= max; i++) canvas.drawCircle(start + (i - min) * (end - start) / (max - min), y + dp(15), dp(1.5f), p);
            // The thumb is a 14 dp white circle with a soft shadow, cleared straight after so the
            // text drawn next has none.
            p.setShadowLayer(dp(2), 0, dp(1), 0x3D000000);
            p.setColor(0xFFffffff);
            canvas.drawCircle(x, y, dp(14), p);
            p.clearShadowLayer();
            // Style is forced back to FILL because the glyph branch below switches this shared
            // Paint to STROKE, which would otherwise outline the "A" letters on a later frame.
            p.setColor(IosUi.label()); p.setStyle(Paint.Style.FILL); p.setTypeface(android.graphics.Typeface.create("sans-serif", Typeface.NORMAL)); p.setTextAlign(Paint.Align.CENTER);
            // Both icon sets sit at 14 dp from the left and right edges, centered on the track
            // line. The "A" pair grows from 13 to 25 dp, and the other set is drawn as 1.5 dp
            // round-capped strokes.
            if (font) { p.setTextSize(dp(13)); canvas.drawText("A", dp(14), y + dp(5), p); p.setTextSize(dp(25)); canvas.drawText("A", getWidth() - dp(14), y + dp(8), p); }
            else { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.5f)); p.setStrokeCap(Paint.Cap.ROUND); float sunX = dp(14), moonX = getWidth() - dp(14); canvas.drawLine(sunX - dp(5), y - dp(7), sunX - dp(5), y + dp(7), p); canvas.drawLine(sunX - dp(5), y, sunX + dp(5), y, p); canvas.drawLine(sunX + dp(2), y - dp(3), sunX + dp(5), y, p); canvas.drawLine(sunX + dp(2), y + dp(3), sunX + dp(5), y, p); canvas.drawLine(moonX, y, moonX + dp(6), y, p); canvas.drawLine(moonX + dp(6), y - dp(7), moonX + dp(6), y + dp(7), p); canvas.drawLine(moonX - dp(5), y - dp(4), moonX, y, p); canvas.drawLine(moonX - dp(5), y + dp(4), moonX, y, p); }
        }
        /**
         * Down, move and up all map the touch x onto the track, clamp the fraction to 0..1 and
         * round to the nearest step. For example, width 600 at density 2 gives start 76 and end
         * 524, and x 300 yields t = 0.5, so a 0..10 slider becomes 5. Up also calls performClick
         * for accessibility. A disabled slider returns false and consumes nothing, and other
         * actions such as cancel fall through to super.
         */
        @Override public boolean onTouchEvent(MotionEvent e) { if (!isEnabled()) return false; if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_UP) { float t = Math.max(0f, Math.min(1f, (e.getX() - start()) / (end() - start()))); setValue(Math.round(min + t * (max - min))); if (e.getAction() == MotionEvent.ACTION_UP) performClick(); return true; } return super.onTouchEvent(e); }
        /**
         * Overridden only to return true; the value change has already happened in onTouchEvent.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
        /**
         * Reported as a SeekBar with integer range info and scroll backward/forward actions, so
         * assistive tools can read the value and step it.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(info); info.setClassName(SeekBar.class.getName()); info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, min, max, value)); info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD); info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD); }
        /**
         * Each scroll action moves one step. At either end setValue clamps and changes nothing,
         * but the action is still reported as handled.
         */
        @Override public boolean performAccessibilityAction(int action, Bundle args) { if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) { setValue(value - 1); return true; } if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) { setValue(value + 1); return true; } return super.performAccessibilityAction(action, args); }
    }

    /**
     * Page-background column with side and bottom padding that holds the cards inside a sheet.
     */
    static android.widget.LinearLayout content(Context c) { android.widget.LinearLayout box = ParityUi.column(c); box.setPadding(IosUi.dp(c, 16), IosUi.dp(c, 10), IosUi.dp(c, 16), IosUi.dp(c, 20)); box.setBackgroundColor(IosUi.pageBg()); return box; }
    /**
     * Card padding is removed so rows and separators reach the card edges.
     */
    static android.widget.LinearLayout card(Context c) { android.widget.LinearLayout card = IosUi.card(c); card.setPadding(0, 0, 0, 0); return card; }
    /**
     * A disabled row is drawn in the tertiary color and never gets a press handler, so its
     * Runnable is never run. Rows are at least 50 dp tall and are described with their own text.
     */
    static TextView row(Context c, String text, boolean enabled, Runnable click) { TextView row = IosUi.text(c, text, 17f, enabled ? IosUi.label() : IosUi.tertiary(), false); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(IosUi.dp(c, 16), 0, IosUi.dp(c, 16), 0); row.setMinHeight(IosUi.dp(c, 50)); row.setEnabled(enabled); if (enabled) IosUi.press(row, click); IosUi.describe(row, text); return row; }
    /**
     * Same as an enabled row, but the text color is replaced with red afterwards.
     */
    static TextView destructive(Context c, String text, Runnable click) { TextView row = row(c, text, true, click); row.setTextColor(0xFFFF3B30); return row; }
    /**
     * Section caption in upper case using the default locale, with extra top padding to separate
     * it from the card above.
     */
    static TextView caption(Context c, String text) { TextView label = IosUi.weighted(c, text.toUpperCase(), 13f, IosUi.secondary(), 400); label.setPadding(IosUi.dp(c, 16), IosUi.dp(c, 18), IosUi.dp(c, 16), IosUi.dp(c, 7)); return label; }
    /**
     * A separator is inserted before every row except the first, so n rows get n - 1 separators.
     * Rows fill the card width and wrap their height.
     */
    static void addRow(android.widget.LinearLayout card, View row) { if (card.getChildCount() > 0) card.addView(IosUi.separator(card.getContext(), 16, 0)); card.addView(row, new android.widget.LinearLayout.LayoutParams(-1, -2)); }
    static View symbol(Context c, String name, int color) { return new ScoreSymbol(c, name, color); }

    /** Popover panel shown below the anchor view, aligned to the top end of the screen. */
    static Dialog popover(Activity a, View anchor, View content) { Dialog dialog = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); PopoverFrame frame = new PopoverFrame(a); FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2); params.topMargin = IosUi.dp(a, 13); frame.addView(content, params); dialog.setContentView(frame); Window window = dialog.getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setDimAmount(0); window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setGravity(Gravity.TOP | Gravity.END); WindowManager.LayoutParams lp = window.getAttributes(); lp.width = IosUi.dp(a, 300); lp.height = WindowManager.LayoutParams.WRAP_CONTENT; int[] xy = new int[2]; anchor.getLocationOnScreen(xy); lp.x = IosUi.dp(a, 12); lp.y = xy[1] + anchor.getHeight() + IosUi.dp(a, 2); window.setAttributes(lp); dialog.setCanceledOnTouchOutside(true); dialog.show(); return dialog; }

    /**
     * Frame whose background is a rounded panel joined with a triangular arrow: at the top near
     * the right edge when below is false, or at the bottom center when true. The tip height is
     * reserved outside the rounded body, so callers add a matching 13 dp top or bottom margin to
     * keep content off the arrow.
     */
    private static final class PopoverFrame extends FrameLayout {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float tip, corner; private final boolean below;
        PopoverFrame(Context c) { this(c, false); }
        /**
         * The outline covers only the rounded body, excluding the arrow strip, so the elevation
         * shadow follows the panel. setWillNotDraw(false) is needed because a FrameLayout
         * otherwise skips onDraw. The stroke is at least 1 px wide even where 0.5 dp rounds to
         * zero.
         */
        PopoverFrame(Context c, boolean below) { super(c); this.below = below; tip = IosUi.dp(c, 13); corner = IosUi.dp(c, 28); fill.setColor(IosUi.glass()); fill.setStyle(Paint.Style.FILL); stroke.setColor(IosUi.separator()); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(Math.max(1, IosUi.dp(c,.5f))); setWillNotDraw(false); setClipChildren(false); setElevation(IosUi.dp(c, 12)); setOutlineProvider(new ViewOutlineProvider() { public void getOutline(View v, android.graphics.Outline o) {int top=PopoverFrame.this.below?0:(int)tip; o.setRoundRect(0,top,v.getWidth(),PopoverFrame.this.below?v.getHeight()-(int)tip:v.getHeight(),corner); o.setAlpha(.38f);} });}
        /**
         * The arrow is tip + 2 dp tall, so it overlaps the body by 2 dp and the union has no seam.
         * Its center is 28 dp from the right edge on top, or the horizontal middle when below. The
         * combined path is filled, then stroked, so one outline runs around both shapes, and
         * children are drawn after via super.onDraw.
         */
        @Override protected void onDraw(Canvas canvas) { float w=getWidth(), h=getHeight(), cx=below?w/2:w-IosUi.dp(getContext(),28), ahw=IosUi.dp(getContext(),14), ah=tip+IosUi.dp(getContext(),2); Path path=new Path(); float top=below?0:tip, bottom=below?h-tip:h; path.addRoundRect(0,top,w,bottom,corner,corner,Path.Direction.CW); Path arrow=new Path(); arrow.moveTo(cx-ahw,below?h-ah:ah); arrow.lineTo(cx,below?h:0); arrow.lineTo(cx+ahw,below?h-ah:ah); arrow.close(); path.op(arrow,Path.Op.UNION); canvas.drawPath(path,fill); canvas.drawPath(path,stroke); super.onDraw(canvas); }
    }

    /** Anchored popover with a title, a message and a full-width destructive action. */
    static Dialog confirmPopover(Activity a, View anchor, String title, String message, String destructiveLabel, Runnable onConfirm) { Dialog dialog = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); PopoverFrame frame = new PopoverFrame(a, true); android.widget.LinearLayout body=ParityUi.column(a); body.setPadding(IosUi.dp(a,30),IosUi.dp(a,22),IosUi.dp(a,30),0); body.addView(IosUi.weighted(a,title,17,IosUi.label(),600)); TextView detail=IosUi.text(a,message,15,IosUi.secondary(),false); detail.setPadding(0,IosUi.dp(a,8),0,0); body.addView(detail); TextView action=IosUi.weighted(a,destructiveLabel,17,0xFFFF3B30,500); action.setGravity(Gravity.CENTER); action.setBackground(IosUi.shape(a, IosUi.tertiaryFill(), 24)); IosUi.describe(action, destructiveLabel); action.setTag("popover.confirm"); IosUi.press(action,()->{dialog.dismiss(); onConfirm.run();}); android.widget.LinearLayout.LayoutParams actionParams = new android.widget.LinearLayout.LayoutParams(-1, IosUi.dp(a,48)); actionParams.setMargins(-IosUi.dp(a,14), IosUi.dp(a,20), -IosUi.dp(a,14), IosUi.dp(a,16)); body.addView(action, actionParams); FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-1,-2); bp.bottomMargin=IosUi.dp(a,13); frame.addView(body,bp); dialog.setContentView(frame); Window w=dialog.getWindow(); w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setDimAmount(0); w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); w.setGravity(Gravity.TOP | Gravity.START); int iosWidth=IosUi.dp(a,240), screenW=a.getResources().getDisplayMetrics().widthPixels; frame.measure(View.MeasureSpec.makeMeasureSpec(iosWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); int[]xy=new int[2]; anchor.getLocationOnScreen(xy); int gap=IosUi.dp(a,21), inset=IosUi.dp(a,8); WindowManager.LayoutParams lp=w.getAttributes(); lp.width=iosWidth; lp.height=WindowManager.LayoutParams.WRAP_CONTENT; lp.x=Math.max(inset,Math.min(screenW-iosWidth-inset,xy[0]+anchor.getWidth()/2-iosWidth/2)); lp.y=Math.max(IosUi.dp(a,24),xy[1]+anchor.getHeight()+gap-frame.getMeasuredHeight()); w.setAttributes(lp); dialog.setCanceledOnTouchOutside(true); dialog.show(); return dialog; }

    /**
     * Each item becomes a weighted row; only the index equal to selected gets a check mark, so an
     * out-of-range selected shows none. The one-element array lets the row lambdas reach the
     * Dialog, which exists only after IosSheet.show returns. A tap dismisses the sheet and then
     * passes the item's index to pick.
     */
    static Dialog list(Activity a, String title, String[] items, int selected, IntConsumer pick) { android.widget.LinearLayout content = content(a); android.widget.LinearLayout card = card(a); content.addView(card, new android.widget.LinearLayout.LayoutParams(-1,-2)); Dialog[] ref = new Dialog[1]; for (int i=0;i<items.length;i++){ android.widget.LinearLayout r=ParityUi.row(a); r.setGravity(Gravity.CENTER_VERTICAL); int pos=i; r.addView(row(a, items[i], true, ()->{ref[0].dismiss();pick.accept(pos);}), new android.widget.LinearLayout.LayoutParams(0,-2,1)); if(i==selected){TextView tick=IosUi.weighted(a,"✓",18,IosUi.accent(),600); tick.setGravity(Gravity.CENTER); r.addView(tick,new android.widget.LinearLayout.LayoutParams(IosUi.dp(a,44),IosUi.dp(a,50)));} addRow(card, r);} ref[0] = IosSheet.show(a,title,L10n.t("取消"),null,content,false,null); return ref[0]; }

    /**
     * Centered 270 dp alert with a 0.30 dim that ignores touches outside. Cancel only dismisses
     * and never calls accepted. Accept dismisses first, then runs accepted, and uses red text when
     * destructive, otherwise the accent color.
     */
    static Dialog confirm(Activity a, String title, String message, String cancel, String ok, boolean destructive, Runnable accepted) { Dialog dialog = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); android.widget.LinearLayout panel = ParityUi.column(a); panel.setBackground(IosUi.shape(a, IosUi.glass(), 14)); panel.setPadding(0,IosUi.dp(a,20),0,0); TextView head=IosUi.weighted(a,title,17,IosUi.label(),600); head.setGravity(Gravity.CENTER); head.setPadding(IosUi.dp(a,20),0,IosUi.dp(a,20),0); panel.addView(head); TextView body=IosUi.text(a,message,13,IosUi.secondary(),false); body.setGravity(Gravity.CENTER); body.setLineSpacing(IosUi.dp(a,2),1); body.setPadding(IosUi.dp(a,20),IosUi.dp(a,6),IosUi.dp(a,20),IosUi.dp(a,18)); panel.addView(body); panel.addView(IosUi.separator(a,0,0)); android.widget.LinearLayout row=ParityUi.row(a); TextView cancelButton=row(a,cancel,true,dialog::dismiss); cancelButton.setGravity(Gravity.CENTER); row.addView(cancelButton,new android.widget.LinearLayout.LayoutParams(0,IosUi.dp(a,50),1)); row.addView(IosUi.separator(a,0,0),new android.widget.LinearLayout.LayoutParams(Math.max(1,IosUi.dp(a,.5f)),-1)); TextView accept=IosUi.weighted(a,ok,17,destructive?0xFFFF3B30:IosUi.accent(),600); accept.setGravity(Gravity.CENTER); IosUi.describe(accept,ok); IosUi.press(accept,()->{dialog.dismiss(); accepted.run();}); row.addView(accept,new android.widget.LinearLayout.LayoutParams(0,IosUi.dp(a,50),1)); panel.addView(row); dialog.setContentView(panel); Window w=dialog.getWindow(); w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setDimAmount(.30f); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setGravity(Gravity.CENTER); w.setLayout(IosUi.dp(a,270), -2); dialog.setCanceledOnTouchOutside(false); dialog.show(); /* Size is applied again once the dialog is shown. */ w.setLayout(IosUi.dp(a,270), -2); return dialog; }
    /**
     * Single-button alert built like confirm but without a title. Its OK button only dismisses,
     * and the 270 dp width is applied once, after show.
     */
    static Dialog notice(Activity a, String message) { Dialog dialog=new Dialog(a,android.R.style.Theme_Translucent_NoTitleBar); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); android.widget.LinearLayout panel=ParityUi.column(a); panel.setBackground(IosUi.shape(a, IosUi.glass(), 14)); TextView body=IosUi.text(a,message,13,IosUi.label(),false); body.setGravity(Gravity.CENTER); body.setLineSpacing(IosUi.dp(a,2),1); body.setPadding(IosUi.dp(a,20),IosUi.dp(a,22),IosUi.dp(a,20),IosUi.dp(a,20)); panel.addView(body); panel.addView(IosUi.separator(a,0,0)); TextView ok=IosUi.weighted(a,L10n.t("好"),17,IosUi.accent(),600); ok.setGravity(Gravity.CENTER); IosUi.describe(ok,L10n.t("好")); IosUi.press(ok,dialog::dismiss); panel.addView(ok,new android.widget.LinearLayout.LayoutParams(-1,IosUi.dp(a,50))); dialog.setContentView(panel); Window w=dialog.getWindow(); w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setDimAmount(.30f); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setGravity(Gravity.CENTER); dialog.setCanceledOnTouchOutside(false); dialog.show(); w.setLayout(IosUi.dp(a,270), -2); return dialog; }
    /**
     * Draws a named icon on a 24-unit grid, scaled to the smaller side and centered. It is hidden
     * from accessibility, so the surrounding row supplies any description. Names without a branch
     * here are passed on to IosUi.Sym.draw with a 1.9 stroke.
     */
    private static final class ScoreSymbol extends View {
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name; private final int color;
        ScoreSymbol(Context c,String n,int col){super(c);name=n;color=col;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        @Override protected void onDraw(Canvas canvas){
            // One grid unit in pixels. For a 48x36 view, s = 1.5, the grid is 36x36 px, and the
            // translate below is (6, 0), centering it horizontally.
            float s=Math.min(getWidth(),getHeight())/24f;
            canvas.save();
            canvas.translate((getWidth()-24f*s)/2f,(getHeight()-24f*s)/2f);
            canvas.scale(s,s);
            // Width, cap, join, style and color are reset on every draw because branches change
            // this shared Paint; after scaling, the 1.8 stroke is in grid units and grows with the
            // view.
            p.setColor(color); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE);
            Path path=new Path();
            // Branches switch to FILL for solid parts and the badge branch repaints in a contrast
            // color, which is why the reset above must come before any branch. Text sizes inside
            // branches are also grid units.
            if("info.circle".equals(name)){ canvas.drawCircle(12,12,9.5f,p); p.setStyle(Paint.Style.FILL); canvas.drawCircle(12,7.5f,1.15f,p); canvas.drawRoundRect(11.1f,10.5f,12.9f,18,.9f,.9f,p); }
            else if("textformat.size".equals(name)){ p.setStyle(Paint.Style.FILL); p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(17); canvas.drawText("A",7.5f,19,p); p.setTextSize(10); canvas.drawText("A",18.5f,18.5f,p); }
            else if("doc.badge.plus".equals(name)){ path.moveTo(5,2.5f);path.lineTo(14,2.5f);path.lineTo(19,7.5f);path.lineTo(19,20.5f);path.lineTo(5,20.5f);path.close(); canvas.drawPath(path,p); canvas.drawLine(14,2.5f,14,7.5f,p);canvas.drawLine(14,7.5f,19,7.5f,p); p.setStyle(Paint.Style.FILL); canvas.drawCircle(4.5f,17.5f,4.6f,p); p.setColor(IosUi.dark()?0xFF000000:0xFFFFFFFF); p.setStrokeWidth(1.5f); canvas.drawRect(2,16.8f,7,18.2f,p); canvas.drawRect(3.8f,15,5.2f,20,p); }
            else if("square.and.pencil".equals(name)){ path.moveTo(11,4);path.lineTo(4,4);path.lineTo(4,20);path.lineTo(20,20);path.lineTo(20,13); canvas.drawPath(path,p); Path pen=new Path(); pen.moveTo(10,14);pen.lineTo(10.6f,11);pen.lineTo(18,3.6f);pen.lineTo(20.4f,6);pen.lineTo(13,13.4f);pen.close(); canvas.drawPath(pen,p); }
            else if("camera".equals(name)){ canvas.drawRoundRect(2,6,22,20,2,2,p); canvas.drawCircle(12,13,4,p); canvas.drawLine(7,6,9,3,p); canvas.drawLine(9,3,15,3,p); canvas.drawLine(15,3,17,6,p); }
            else IosUi.Sym.draw(canvas,name,color,1.9f,p);
            // Pairs with save so the translate and scale do not leak into drawing after this view.
            canvas.restore();
        }
    }
}
