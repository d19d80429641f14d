/*
 * Builds the views and labels for the import screens as static helpers, so the class is never
 * instantiated. It turns raw titles and URIs into readable song names and hides typed links from
 * the keyboard, autofill and accessibility services. It also assembles header tiles, buttons,
 * captions and per-item status rows, and tints dialogs. Sizes, shapes, colours, text views and
 * symbol icons all come from IosUi. The only shared state is the weak set of dialogs that have
 * already been styled.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/** 与 iOS 对齐的导入 UI。 */
final class ImportUi {
    private ImportUi() {}

    static int dp(Context c, float v) {
        return IosUi.dp(c, v);
    }

    /**
     * A non-blank title without "://" comes back exactly as given, untrimmed. Otherwise the result
     * is the localized word followed by a space and the index, for example index 3 gives the
     * translated "歌曲" plus " 3".
     */
    static String songLabel(String title, int index) {
        // 空白或疑似 URL 的文本不作为曲名，改用编号名称。
        if (title == null || title.trim().isEmpty() || title.contains("://")) {
            return L10n.t("歌曲") + " " + index;
        }
        return title;
    }

    static String candidateLabel(String uri, int index) {
        // Only a last path segment that is a whole audio file name is kept, matched without regard
        // to case. For example ".../Track.MP3" yields "Track.MP3" with its extension, and "aiff?"
        // accepts both aif and aiff. ".../page.html", a bare ".mp3" or a URI without a path falls
        // through to the numbered label.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || !name.matches("(?i).+\\.(mp3|m4a|aac|wav|flac|ogg|opus|aiff?)")) name = null;
        return songLabel(name, index);
    }


    /** 链接输入不进入 IME 学习、候选条、无障碍 before-text 或可见明文态。 */
    static void concealLinkInput(EditText field) {
        // The password variation together with NO_SUGGESTIONS keeps the text out of the suggestion
        // strip, while MULTI_LINE still lets long links wrap.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // OR-ing keeps any IME options set earlier and adds the no-learning flag.
        field.setImeOptions(field.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        field.setTransformationMethod(new PasswordTransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                // Masking with MaskedText instead of the default transformation keeps newlines, so
                // the field shows as many lines as the real text.
                return new MaskedText(source);
            }
        });
        field.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setPassword(true);
                // An empty field keeps the default node text. Otherwise the node reports one dot
                // per character, so the length is exposed but not the content.
                if (field.length() > 0) info.setText(new MaskedText(field.getText()).toString());
            }

            @Override public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);
                event.setPassword(true);
                // The before-text and the event's text list are both emptied, so text-change and
                // focus events carry no characters at all.
                event.setBeforeText(null);
                event.getText().clear();
            }
        });
    }

    // 除换行外的每个字符都显示为圆点。
    private record MaskedText(CharSequence source) implements CharSequence {
        @Override public int length() { return source.length(); }

        @Override public char charAt(int index) { return source.charAt(index) == '\n' ? '\n' : '•'; }

        @Override public CharSequence subSequence(int start, int end) {
            // Builds a new String on every call, and out-of-range indices fail inside
            // source.charAt.
            StringBuilder masked = new StringBuilder(end - start);
            for (int i = start; i < end; i++) masked.append(charAt(i));
            return masked.toString();
        }

        /**
         * Masks the whole range, for example "ab\ncd" becomes "••\n••".
         */
        @Override public String toString() { return subSequence(0, length()).toString(); }
    }

    /**
     * The corner radius is 26% of the size and the icon is half the size, centred. For example,
     * size 64 gives radius 16.64 and a 32dp icon. The attached LinearLayout params are replaced
     * whenever a caller passes its own params to addView.
     */
    static FrameLayout tile(Context c, String symbol, int size, int fill, int tint) {
        FrameLayout out = new FrameLayout(c);
        out.setBackground(IosUi.shape(c, fill, size * 0.26f));
        IosUi.Sym icon = new IosUi.Sym(c, symbol, tint);
        int half = Math.round(size * 0.5f);
        out.addView(icon, new FrameLayout.LayoutParams(dp(c, half), dp(c, half), Gravity.CENTER));
        out.setLayoutParams(new LinearLayout.LayoutParams(dp(c, size), dp(c, size)));
        return out;
    }

    /**
     * The heading is always added. The subtitle line is added only when it is non-null and
     * non-empty, and it spans the full width so centred wrapping works.
     */
    static LinearLayout hero(Context c, String symbol, String title, String subtitle) {
        LinearLayout out = new LinearLayout(c);
        out.setOrientation(LinearLayout.VERTICAL);
        out.setGravity(Gravity.CENTER_HORIZONTAL);
        out.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 4));
        FrameLayout tile = tile(c, symbol, 64, IosUi.accentSoft(0.14f), IosUi.accent());
        out.addView(tile, new LinearLayout.LayoutParams(dp(c, 64), dp(c, 64)));
        TextView heading = IosUi.text(c, title, 22, IosUi.label(), true);
        heading.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.topMargin = dp(c, 12);
        out.addView(heading, p);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView body = IosUi.text(c, subtitle, 14, IosUi.secondary(), false);
            body.setGravity(Gravity.CENTER);
            p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = dp(c, 6);
            out.addView(body, p);
        }
        return out;
    }

    static TextView footnote(Context c, String text) {
        TextView t = IosUi.text(c, text, 13, IosUi.secondary(), false);
        t.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), 0);
        t.setLineSpacing(0, 1.1f);
        return t;
    }

    static TextView caption(Context c, String text) {
        TextView t = IosUi.text(c, text, 13, IosUi.secondary(), false);
        t.setPadding(dp(c, 16), dp(c, 20), dp(c, 16), dp(c, 6));
        return t;
    }

    /**
     * The white symbol is optional, and the 8dp gap before the label is added only when a symbol
     * is present. IosUi handles the accessibility label and the press behaviour.
     */
    static LinearLayout primary(Context c, String label, String symbol, Runnable action) {
        LinearLayout out = new LinearLayout(c);
        out.setGravity(Gravity.CENTER);
        out.setMinimumHeight(dp(c, 52));
        out.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        out.setBackground(IosUi.shape(c, IosUi.accent(), 40));
        if (symbol != null) out.addView(new IosUi.Sym(c, symbol, 0xFFFFFFFF), new LinearLayout.LayoutParams(dp(c, 18), dp(c, 18)));
        TextView t = IosUi.text(c, label, 17, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        if (symbol != null) p.leftMargin = dp(c, 8);
        out.addView(t, p);
        IosUi.describe(out, label);
        IosUi.press(out, action);
        return out;
    }

    static TextView secondary(Context c, String label, boolean destructive, Runnable action) {
        // A destructive button uses a fixed red. Its background is the tint's RGB with alpha 0x1F,
        // so 0xFFD93025 gives a 0x1FD93025 fill.
        int tint = destructive ? 0xFFD93025 : IosUi.accent();
        TextView t = IosUi.text(c, label, 16, tint, false);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(c, 48));
        t.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10));
        t.setBackground(IosUi.shape(c, (tint & 0x00FFFFFF) | 0x1F000000, 40));
        IosUi.describe(t, label);
        IosUi.press(t, action);
        return t;
    }

    /**
     * Full-width, wrap-height params with a top margin, for stacking views vertically.
     */
    static LinearLayout.LayoutParams stack(Context c, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(c, topDp);
        return p;
    }

    /**
     * The state must be non-null, since a switch on a null String throws NullPointerException. Any
     * state not listed below falls back to the grey clock icon.
     */
    static LinearLayout stateRow(Context c, String state, String title, String subtitle, String error) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        View icon;
        switch (state) {
            case "committed": icon = new IosUi.Sym(c, "checkmark.circle.fill", 0xFF34C759); break;
            case "failed": icon = new IosUi.Sym(c, "xmark.circle.fill", 0xFFD93025); break;
            // The downloading state shows an indeterminate spinner tinted with the accent colour
            // instead of a static symbol.
            case "downloading": ProgressBar p = new ProgressBar(c); p.setIndeterminateTintList(ColorStateList.valueOf(IosUi.accent())); icon = p; break;
            case "links": case "scoreOnly": icon = new IosUi.Sym(c, "list.bullet", IosUi.accent()); break;
            default: icon = new IosUi.Sym(c, "clock", IosUi.secondary());
        }
        row.addView(icon, new LinearLayout.LayoutParams(dp(c, 24), dp(c, 24)));
        LinearLayout copy = new LinearLayout(c);
        copy.setOrientation(LinearLayout.VERTICAL);
        TextView name = IosUi.text(c, title, 15, IosUi.label(), false);
        name.setMaxLines(2);
        // The title wraps to two lines at most and loses text in the middle, so both the start and
        // the end of a long name stay visible.
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        copy.addView(name);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView info = IosUi.text(c, subtitle, 13, IosUi.secondary(), false);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.topMargin = dp(c, 2); copy.addView(info, p);
        }
        if (error != null && !error.isEmpty()) {
            TextView info = IosUi.text(c, error, 13, 0xFFD93025, false);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.topMargin = dp(c, 2); copy.addView(info, p);
        }
        // Zero width with weight 1 lets the text column take all the row width left after the 24dp
        // icon.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.leftMargin = dp(c, 12); row.addView(copy, p);
        return row;
    }

    // 同一实例只在上屏后样式化一次。
    private static final Map<AlertDialog, Boolean> styled = new WeakHashMap<>();
    static void style(AlertDialog dialog) {
        // A dialog that is not showing returns before it is marked, so calling this before show()
        // does nothing and a later call still styles it. The put returns non-null only for a
        // dialog already styled, which makes later calls no-ops.
        if (dialog == null || !dialog.isShowing() || dialog.getWindow() == null || styled.put(dialog, Boolean.TRUE) != null) return;
        dialog.getWindow().setBackgroundDrawable(IosUi.shape(dialog.getContext(), IosUi.cardBg(), 24));
        // getButton returns null for buttons that were never defined, and those are skipped.
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int button : buttons) {
            TextView view = dialog.getButton(button);
            if (view != null) {
                view.setTextColor(IosUi.accent());
                view.setAllCaps(false);
            }
        }
    }
}
