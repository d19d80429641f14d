/*
 * Draws a stand image behind the view and places a content column inside it, 90% wide and 74%
 * tall, with a floating pen, an arrow hint and a mode toggle on top. The host passes a State to
 * setState. A signature string built from that state decides whether the column is rebuilt, so a
 * state with no visible change only updates the scroller's reset and progress. fillArea picks one
 * of six layouts from the state. Every user action goes to Host and never changes State here. The
 * inner PenView and ToggleView read the outer paint and state fields directly.
 */
package com.garretro.takeandjam;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 一起演奏工作区的“谱架” UI。内容区固定约 74% 高度；编辑笔、提示和模式切换按钮是独立子视图。
 */
final class JamStandView extends FrameLayout {
    /**
     * Every user action ends in one of these calls. The view never changes State itself, so
     * nothing on screen changes until the host passes a new State to setState.
     */
    interface Host {
        void onArrange();
        void onToggleMode();
        void onUploadImage();
        void onEditText(String current);
        void onCancelText();
        void onCommitText(String text);
        void onRemoveImage();
    }

    /**
     * The view keeps a reference to the State it is given and reads it again on later redraws and
     * clicks. ToggleView and the text edit button both read its fields after setState has
     * returned.
     */
    static final class State {
        boolean prefersImage = true;
        String text = "", imageMessage = "", draftText = "", originalName;
        boolean editingText, canArrange = true, editable = true, linkedImage, imageLoading;
        Bitmap image;
        /**
         * A value different from the last one applied makes setState call scroller.reset once.
         * Passing the same value again leaves the scroll position alone.
         */
        int resetKey;
        /**
         * Boxed so it may be null. setState passes it to the scroller unchanged on every call.
         */
        Double progress;
    }

    private static final int INK = 0xFF171C29;
    private static final int HINT = 0xFF8C4D1F;
    private static final int BLUE = 0xFF007AFF;
    /**
     * Alpha 0x99 is about 60% opacity. Used for prompt text and the upload icon.
     */
    private static final int SECONDARY = 0x993C3C43;
    private final Host host;
    private final Bitmap standArt, penArt;
    /**
     * Shared by onDraw for the stand bitmap and by PenView for the pen art. Bitmap filtering
     * smooths the scaled images.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final LinearLayout column, hint;
    private final PenView pen;
    private final ToggleView toggle;
    /**
     * Starts as a default State because the ToggleView constructor calls refresh, which reads this
     * field before any setState. Field initializers run before the constructor body.
     */
    private State state = new State();
    /**
     * Null unless the current layout contains them. rebuild clears both before fillArea recreates
     * whichever applies.
     */
    private JamStandScroller scroller;
    private EditText editor;
    private String signature = "";
    private int appliedResetKey;
    /**
     * Forces the first setState to rebuild whatever the signature is. appliedResetKey starts at 0,
     * so a first State with resetKey 0 triggers no reset.
     */
    private boolean bound;

    JamStandView(Context context, Host host) {
        super(context);
        this.host = host;
        standArt = IosArtwork.load(context, "JamCloseStand");
        penArt = IosArtwork.load(context, "JamEditPen");
        // FrameLayout skips onDraw by default. Without this line the stand image would not be
        // drawn.
        setWillNotDraw(false);
        // Lets children such as the pen draw past their own bounds. draw and dispatchDraw still
        // clip everything to this view's rectangle.
        setClipChildren(false);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The order of addView sets the z-order: column at the bottom, then hint, then pen, with
        // the toggle on top.
        addView(column);
        hint = buildHint(context);
        addView(hint);
        pen = new PenView(context);
        pen.setContentDescription(L10n.t("编曲"));
        pen.setOnClickListener(v -> host.onArrange());
        addView(pen);
        toggle = new ToggleView(context);
        toggle.setOnClickListener(v -> host.onToggleMode());
        addView(toggle);
    }

    // 编辑态总有内容层；图片态要求已有图片；文字态要求非空文字。
    static boolean showsContent(JamStandView.State state) {
        if (state.editingText) return true;
        // A linked image that is still loading or has failed gives false here, so the arrange hint
        // can show over its status text.
        if (state.prefersImage) return state.image != null;
        return !blank(state.text);
    }
    /**
     * Unlike showsContent, this ignores prefersImage and editingText. Text kept while image mode
     * is shown still counts, and rebuild uses this to drop the title.
     */
    static boolean hasScore(JamStandView.State state) {
        // 有链接图、已有图片或非空文字即视为有谱。
        return state.linkedImage
                || state.image != null
                || !blank(state.text);
    }
    /**
     * Null and whitespace-only strings both count as blank.
     */
    private static boolean blank(String value) { return value == null || value.trim().isEmpty(); }
    /**
     * Rounds to the nearest pixel. For example, 10dp at density 2.75 is 27.5, which rounds to 28.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Always stores the state but rebuilds only when the signature changes. Reset and progress are
     * applied after the rebuild so they reach the newly created scroller.
     */
    void setState(JamStandView.State next) {
        state = next;
        String nextSignature = signatureOf(next);
        if (!bound || !nextSignature.equals(signature)) {
            signature = nextSignature;
            bound = true;
            rebuild();
        }
        // The key is compared with the last one applied, not with the previous State. Reusing a
        // key across many states therefore resets only once.
        if (next.resetKey != appliedResetKey) {
            appliedResetKey = next.resetKey;
            if (scroller != null) scroller.reset();
        }
        // Sent on every call, even without a rebuild. In the editor, prompt and status layouts the
        // scroller is null, so progress is dropped there.
        if (scroller != null) scroller.setProgress(next.progress);
    }

    /**
     * Joins every field that affects the built views into one string. Text is included only in
     * text mode, and draftText never is, so typing never rebuilds the editor.
     * System.identityHashCode tells Bitmap instances apart without comparing pixels. progress and
     * resetKey are left out because setState applies them without a rebuild.
     */
    private String signatureOf(JamStandView.State next) {
        boolean content = showsContent(next);
        // Example: prefersImage true with no image, linkedImage true and imageLoading false gives
        // "linkedFailure". prefersImage false with empty text gives "textPrompt".
        String mode = next.editingText ? "edit" : next.prefersImage
                ? (next.image != null ? "image"
                : next.linkedImage ? (next.imageLoading ? "linkedLoading" : "linkedFailure")
                : "upload") : blank(next.text) ? "textPrompt" : "text";
        return mode + "|" + hasScore(next) + "|" + next.canArrange + "|" + next.editable
                + "|" + content + "|" + next.originalName + "|" + System.identityHashCode(next.image)
                + "|" + (mode.equals("text") ? next.text : "") + "|" + next.prefersImage
                + "|" + next.imageMessage;
    }

    /**
     * Removes every column child and rebuilds from state. scroller and editor are nulled first, so
     * a focus task posted by an earlier editor skips itself if no editor remains.
     */
    private void rebuild() {
        column.removeAllViews();
        scroller = null;
        editor = null;
        boolean score = hasScore(state);
        // With no score at all, the column starts with a single-line title above the field,
        // showing originalName or a default label.
        if (!score) {
            TextView title = new TextView(getContext());
            title.setText(state.originalName != null ? state.originalName
                    : L10n.t("一起演奏"));
            title.setTextColor(INK);
            title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            title.setSingleLine(true);
            title.setGravity(Gravity.CENTER);
            title.setPadding(dp(24), 0, dp(24), 0);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            // 标题过长时最多缩小到 0.65 倍，保持单行完整可读。
            title.addOnLayoutChangeListener((v, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) -> {
                // The size goes back to 21dp before measuring, so each layout pass computes the
                // shrink from full size and shrinks never stack up. Example: 200px available and
                // 250px of text gives 21 × 0.8 = 16.8dp. Text 400px wide is held at the 0.65
                // floor, which is 13.65dp.
                float available = Math.max(1, right - left - title.getPaddingLeft()
                        - title.getPaddingRight());
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                float width = title.getPaint().measureText(title.getText().toString());
                if (width > available)
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            21 * Math.max(0.65f, available / width));
            });
            column.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        // 内容区占满列中剩余高度；有标题时与标题间隔 10dp。
        FrameLayout field = new FrameLayout(getContext());
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1);
        fieldParams.topMargin = score ? 0 : dp(10);
        column.addView(field, fieldParams);
        fillArea(field);
        // The hint shows only when arranging is allowed and the field has no content, for example
        // over the upload prompt or the empty-text prompt.
        hint.setVisibility(state.canArrange && !showsContent(state) ? VISIBLE : GONE);
        pen.setEnabled(state.canArrange);
        // When arranging is not allowed, the pen stays visible at 45% opacity instead of being
        // hidden.
        pen.setAlpha(state.canArrange ? 1f : 0.45f);
        // The toggle is not rebuilt, so its description and icon are refreshed from the new state
        // here.
        toggle.refresh();
        requestLayout();
    }

    /**
     * The branch order sets priority. Editing beats a loaded image, a loaded image beats a link,
     * and image mode beats text even when text exists. Only the image and text branches create a
     * scroller, which setState then drives.
     */
    private void fillArea(FrameLayout area) {
        Context context = getContext();
        if (state.editingText) {
            area.addView(buildEditor(context));
        } else if (state.prefersImage && state.image != null) {
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(state.image);
            // 内容图本身不参与无障碍。
            imageView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            scroller = new JamStandScroller(context);
            scroller.setContent(imageView);
            area.addView(scroller, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // The replace and remove buttons appear only when editable. overlayParams pins them to
            // the top-end corner.
            if (state.editable) {
                LinearLayout controls = new LinearLayout(context);
                controls.setOrientation(LinearLayout.HORIZONTAL);
                controls.addView(circleButton(context, "arrow.triangle.2.circlepath",
                        L10n.t("更换图片谱"), host::onUploadImage));
                LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(
                        WRAP_CONTENT, WRAP_CONTENT);
                removeParams.leftMargin = dp(6);
                controls.addView(circleButton(context, "trash", L10n.t("删除图片谱"),
                        host::onRemoveImage), removeParams);
                area.addView(controls, overlayParams());
            }
            area.setContentDescription(null);
        } else if (state.prefersImage && state.linkedImage) {
            LinearLayout progress = new LinearLayout(context);
            progress.setGravity(Gravity.CENTER);
            progress.setOrientation(LinearLayout.VERTICAL);
            // The spinner shows only while loading. Otherwise the same layout shows imageMessage
            // alone as failure text, with no top margin.
            if (state.imageLoading)
                progress.addView(new ProgressBar(context),
                        new LinearLayout.LayoutParams(dp(32), dp(32)));
            TextView loading = promptText(context, state.imageMessage, 16);
            LinearLayout.LayoutParams loadingParams =
                    new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            if (state.imageLoading) loadingParams.topMargin = dp(12);
            progress.addView(loading, loadingParams);
            progress.setContentDescription(state.imageMessage);
            area.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } else if (state.prefersImage) {
            LinearLayout upload = new LinearLayout(context);
            upload.setGravity(Gravity.CENTER);
            upload.setOrientation(LinearLayout.HORIZONTAL);
            upload.addView(JamSymbols.view(context, "photo.badge.plus", SECONDARY),
                    new LinearLayout.LayoutParams(dp(20), dp(20)));
            TextView label = promptText(context, L10n.t("上传图片谱"), 16);
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            labelParams.leftMargin = dp(6);
            upload.addView(label, labelParams);
            // When not editable, the disabled state keeps taps from reaching the listener attached
            // below.
            upload.setEnabled(state.editable);
            upload.setClickable(state.editable);
            upload.setOnClickListener(v -> host.onUploadImage());
            upload.setContentDescription(L10n.t("上传图片谱"));
            area.addView(upload, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } else if (state.text != null && !state.text.isEmpty()) {
            TextView prose = new TextView(context);
            prose.setText(state.text);
            prose.setTextColor(INK);
            prose.setTextSize(16);
            prose.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            prose.setPadding(dp(6), 0, dp(6), 0);
            scroller = new JamStandScroller(context);
            scroller.setContent(prose);
            area.addView(scroller, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            if (state.editable)
                area.addView(circleButton(context, "square.and.pencil", L10n.t("编辑文字谱"),
                        () -> host.onEditText(state.text)), overlayParams());
        } else {
            TextView empty = promptText(context, L10n.t("点击添加文字谱"), 17);
            empty.setGravity(Gravity.CENTER);
            // Sends an empty string so the host starts editing from nothing.
            empty.setOnClickListener(v -> host.onEditText(""));
            // setOnClickListener 会强制可点击，因此在其后按可编辑状态设置。
            empty.setClickable(state.editable);
            area.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
    }

    /**
     * Top-end corner with a 48dp right margin. Shared by the image controls and the text edit
     * button.
     */
    private FrameLayout.LayoutParams overlayParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
        params.rightMargin = dp(48);
        return params;
    }

    private TextView promptText(Context context, String value, int size) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(SECONDARY);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * A white oval at 0xE6 alpha (about 90%) with a 12dp symbol in the center. Its own 24dp params
     * apply only when a parent adds it without giving params.
     */
    private View circleButton(Context context, String symbol, String label, Runnable action) {
        View icon = JamSymbols.view(context, symbol, INK);
        FrameLayout button = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xE6FFFFFF);
        button.setBackground(background);
        button.addView(icon, new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.CENTER));
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        button.setContentDescription(label);
        button.setClickable(true);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Builds a multi-line editor that fills the panel above a cancel/done bar, starting from
     * draftText. signatureOf ignores draftText, so the editor and what is typed in it survive
     * setState calls while editing.
     */
    private View buildEditor(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        editor = new EditText(context);
        editor.setText(state.draftText);
        editor.setTextSize(16);
        editor.setTextColor(INK);
        editor.setGravity(Gravity.TOP | Gravity.START);
        // The multi-line flag lets Enter insert line breaks, and suggestions are turned off.
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editor.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable box = new GradientDrawable();
        box.setColor(0x99FFFFFF);
        box.setCornerRadius(dp(8));
        editor.setBackground(box);
        editor.setContentDescription(L10n.t("编辑文字谱"));
        panel.addView(editor, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = actionText(context, L10n.t("取消"), false);
        // The keyboard is hidden before the host call because the host's next setState may rebuild
        // and null editor. hideKeyboard needs editor's window token.
        cancel.setOnClickListener(v -> {
            hideKeyboard();
            host.onCancelText();
        });
        TextView accept = actionText(context, L10n.t("完成"), true);
        accept.setOnClickListener(v -> {
            hideKeyboard();
            // Reads the live editor text, not draftText.
            host.onCommitText(editor.getText().toString());
        });
        bar.addView(cancel);
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(accept);
        LinearLayout.LayoutParams barParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        barParams.topMargin = dp(6);
        panel.addView(bar, barParams);
        // Posted to run later on the UI thread. The null check skips it if a rebuild has since
        // left no editor.
        editor.post(() -> {
            if (editor == null) return;
            editor.requestFocus();
            // Puts the caret at the end of the draft.
            editor.setSelection(editor.length());
            InputMethodManager keyboard =
                    getContext().getSystemService(InputMethodManager.class);
            if (keyboard != null) keyboard.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
        });
        return panel;
    }

    /**
     * Null whenever the current layout has no editor.
     */
    String editorText() { return editor == null ? null : editor.getText().toString(); }

    private TextView actionText(Context context, String value, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(14);
        view.setTextColor(BLUE);
        view.setTypeface(Typeface.create("sans-serif", strong ? Typeface.BOLD : Typeface.NORMAL));
        // A 44dp minimum height gives each action a taller touch target than its 14sp text.
        view.setMinHeight(dp(44));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setClickable(true);
        return view;
    }

    private void hideKeyboard() {
        InputMethodManager keyboard =
                getContext().getSystemService(InputMethodManager.class);
        if (keyboard != null && editor != null)
            keyboard.hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }

    private LinearLayout buildHint(Context context) {
        LinearLayout hintStack = new LinearLayout(context);
        hintStack.setOrientation(LinearLayout.VERTICAL);
        hintStack.setGravity(Gravity.CENTER_HORIZONTAL);
        // 提示文字下方是一条手绘箭头。
        TextView label = new TextView(context);
        label.setText(L10n.t("点击编曲"));
        label.setTextSize(13);
        label.setTextColor(HINT);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setIncludeFontPadding(false);
        hintStack.addView(label, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        hintStack.addView(new View(context) {
            private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override protected void onDraw(Canvas canvas) {
                float density = getResources().getDisplayMetrics().density;
                // Scaling by density lets the path below use dp coordinates inside the 110 × 44dp
                // box.
                canvas.scale(density, density);
                Path path = new Path();
                // The curve runs from near the right edge, dips down, and returns to the top-left.
                // Two short strokes there form an arrowhead pointing toward the pen.
                path.moveTo(106, 8);
                path.quadTo(60, 43, 5, 5);
                path.moveTo(5, 5); path.lineTo(15, 6);
                path.moveTo(5, 5); path.lineTo(8, 15);
                stroke.setStyle(Paint.Style.STROKE);
                stroke.setStrokeWidth(1.8f);
                stroke.setStrokeCap(Paint.Cap.ROUND);
                stroke.setStrokeJoin(Paint.Join.ROUND);
                stroke.setColor(HINT);
                canvas.drawPath(path, stroke);
            }
        }, new LinearLayout.LayoutParams(dp(110), dp(44)));
        // Not clickable and hidden from accessibility along with its children, so touches and
        // screen readers reach what lies beneath.
        hintStack.setClickable(false);
        hintStack.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        return hintStack;
    }

    /**
     * Takes the parent's sizes as they are, whatever the spec mode. The column gets exactly 90% ×
     * 74%, the hint wraps its content, the pen is a fixed 52 × 80dp and the toggle 44dp square.
     * Example: a 400 × 600 view gives a 360 × 444 column.
     */
    @Override protected void onMeasure(int width, int height) {
        int boardWidth = MeasureSpec.getSize(width);
        int boardHeight = MeasureSpec.getSize(height);
        setMeasuredDimension(boardWidth, boardHeight);
        column.measure(MeasureSpec.makeMeasureSpec(Math.round(boardWidth * 0.9f),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(boardHeight * 0.74f), MeasureSpec.EXACTLY));
        hint.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pen.measure(MeasureSpec.makeMeasureSpec(dp(52), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(80), MeasureSpec.EXACTLY));
        toggle.measure(MeasureSpec.makeMeasureSpec(dp(44), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(44), MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float width = r - l, height = b - t;
        // Centers the column with 5% of the width on each side and starts it 9% down, so it ends
        // at 83% of the height. Example: 400 × 600 gives left 20, top 54, bottom 498.
        int contentLeft = Math.round((width - 0.9f * width) / 2f);
        int contentTop = Math.round(height * 0.09f);
        column.layout(contentLeft, contentTop,
                contentLeft + column.getMeasuredWidth(),
                contentTop + column.getMeasuredHeight());
        // The pen centers at 6.5% of the width, 44dp from the top. The hint centers 55dp right of
        // it and 80dp down, so its arrow reaches back toward the pen. The toggle sits near the
        // top-right corner.
        centerAt(hint, width * 0.065f + dp(55), dp(80));
        centerAt(pen, width * 0.065f, dp(44));
        centerAt(toggle, width * 0.927f, height * 0.075f);
    }

    /**
     * Places a measured child so its center lands at (x, y), rounded to pixels. The child may
     * reach past the view's edges, where the clip in draw cuts it off.
     */
    private void centerAt(View child, float x, float y) {
        int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
        int left = Math.round(x - childWidth / 2f), top = Math.round(y - childHeight / 2f);
        child.layout(left, top, left + childWidth, top + childHeight);
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        // The stand image is drawn 4% wider and 8% taller than the view, centered slightly below
        // the middle at 52%, so its edges overflow. Example: 400 × 600 gives the rect from (-8,
        // -12) to (408, 636).
        float stageWidth = width * 1.04f, stageHeight = height * 1.08f;
        float centerX = width * 0.5f, centerY = height * 0.52f;
        canvas.drawBitmap(standArt, null, new RectF(centerX - stageWidth / 2,
                centerY - stageHeight / 2, centerX + stageWidth / 2,
                centerY + stageHeight / 2), paint);
    }

    // 裁剪到视图边界，防止放大绘制的谱架图溢出。
    @Override protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override public void draw(Canvas canvas) {
        // Clipping here also covers onDraw, because draw calls onDraw before dispatchDraw.
        // dispatchDraw's own clip covers the children.
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        super.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws the pen art twice. The first pass is a black silhouette at 0x40 alpha (about 25%),
     * offset 2 × 3dp, as a shadow. The second pass draws the art on top. The frame is 54dp wide,
     * wider than the 52dp view, and shifted left by 3% of the outer view's width, so it depends on
     * the outer view not clipping its children.
     */
    private final class PenView extends View {
        PenView(Context context) { super(context); }
        @Override protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            float shift = -JamStandView.this.getWidth() * 0.03f;
            float pen = 27 * density;
            RectF frame = new RectF(getWidth() / 2f - pen + shift, 0, getWidth() / 2f + pen + shift, 80 * density);
            Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            shadow.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
            RectF shadowFrame = new RectF(frame);
            shadowFrame.offset(2 * density, 3 * density);
            IosArtwork.draw(canvas, penArt, shadowFrame, false, shadow);
            IosArtwork.draw(canvas, penArt, frame, false, paint);
        }
    }

    /**
     * Reads the outer state on every draw, so the icon shows the mode it switches to: a text icon
     * in image mode and a photo icon otherwise. refresh must run after each state change, and
     * rebuild does this.
     */
    private final class ToggleView extends View {
        ToggleView(Context context) {
            super(context); setClickable(true); refresh();
        }
        void refresh() {
            setContentDescription(L10n.t(state.prefersImage ? "显示文字" : "显示图片"));
            invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            float size = 16 * getResources().getDisplayMetrics().density;
            RectF frame = new RectF((getWidth() - size) / 2f, (getHeight() - size) / 2f,
                    (getWidth() + size) / 2f, (getHeight() + size) / 2f);
            JamSymbols.draw(canvas, state.prefersImage ? "text.alignleft" : "photo", frame, Color.argb(230, 255, 255, 255));
        }
    }
}
