/*
 * Builds the app's scrollable pages. The root column is padded for system insets and holds a
 * header with back navigation and a ScrollView wrapping `body`, which subclasses fill using the
 * small view factories here. Every colour choice branches on ios(), which is false in this class,
 * so the ThemePalette styling applies unless a subclass overrides it. page() must run before
 * `root`, `body` or footer() are used. It also provides shared dialogs: a plain message box and a
 * name prompt, whose dialog is kept in a field so onDestroy can dismiss a prompt that is still
 * open.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

public abstract class PageActivity extends LocalizedActivity {
    /**
     * These constants are matched by exact value in iosText and legacySurface, so only a caller
     * passing one of them gets the mapped IosUi colour; any other int goes straight through
     * ThemePalette.
     */
    static final int INK = -13621473, MUTED = -8226965, BLUE = -14061866, ORANGE = -3243451, PAPER = -198416;
    LinearLayout root, body;
    AlertDialog nameDialog;
    EditText nameInput;

    /**
     * Scales by screen density and rounds to whole pixels, e.g. 16 at density 2.625 gives 42.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    LinearLayout row() { LinearLayout v = new LinearLayout(this); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    /**
     * The int size goes to setTextSize, which treats it as sp; the colour is remapped so callers
     * can pass the named constants on either styling branch.
     */
    TextView text(String s, int sp, int c) { TextView v = new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(ios() ? iosText(c) : ThemePalette.foreground(c)); return v; }
    static int iosText(int c) {
        if (c == INK) return IosUi.label();
        if (c == MUTED) return IosUi.secondary();
        if (c == BLUE) return IosUi.accent();
        return ThemePalette.foreground(c);
    }
    /**
     * Picks the fill first and then the shape: corners are 18dp unless a custom style theme is
     * active, where the theme's cornerRadius (default 0) and a border in the secondary colour
     * apply instead.
     */
    GradientDrawable bg(int c) {
        GradientDrawable g = new GradientDrawable();
        if (ios() && legacySurface(c)) g.setColor(IosUi.cardBg());
        else if (ios() && c == -929363) g.setColor(IosUi.accentSoft(0.18f));
        else g.setColor(ThemePalette.background(c));
        g.setCornerRadius(dp(StyleThemes.custom() ? StyleThemes.control("cornerRadius", 0f) : 18f));
        if (StyleThemes.custom()) g.setStroke(dp(StyleThemes.control("borderWidth", 2f)), ThemeStyleUi.secondary());
        return g;
    }
    TextView button(String s, Runnable r) {
        // The 48dp minimum height keeps the text-only button a comfortable touch target even for
        // short labels.
        TextView v = text(s, ios() ? 16 : 15, BLUE); v.setGravity(Gravity.CENTER); v.setMinHeight(dp(48)); v.setPadding(dp(12), dp(10), dp(12), dp(10));
        v.setBackground(ios() ? IosUi.shape(this, IosUi.accentSoft(0.12f), 24f) : bg(-987673)); AndroidNavigation.feedback(v); v.setFocusable(true); v.setOnClickListener(x -> r.run());
        // A plain TextView would be announced as text, so the delegate reports the Button class
        // name to accessibility services.
        v.setAccessibilityDelegate(new View.AccessibilityDelegate() { @Override public void onInitializeAccessibilityNodeInfo(View h, AccessibilityNodeInfo i) { super.onInitializeAccessibilityNodeInfo(h, i); i.setClassName(Button.class.getName()); } });
        return v;
    }
    /**
     * A non-negative h is in dp; a negative h passes through unchanged as a LayoutParams constant,
     * so -2 keeps wrap-content and -1 match-parent.
     */
    void add(LinearLayout group, View v, int h, int margin) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, h >= 0 ? dp(h) : h); p.topMargin = dp(margin); group.addView(v, p); }
    /**
     * Zero width with weight 1 makes every view added this way share the row equally, with 3dp
     * gaps on each side.
     */
    void weight(LinearLayout group, View v) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1f); p.setMargins(dp(3), 0, dp(3), 0); group.addView(v, p); }

    /**
     * Replaces `root` and `body` on every call, so views added to the old `body` before a second
     * call are lost.
     */
    void page(String title) {
        if (!ios()) { legacyPage(title); return; }
        root = column(); root.setBackground(AppBackground.get(this).drawable(IosUi.pageBg()));
        root.setOnApplyWindowInsetsListener((v, in) -> {
            // API 30 and later read system bars plus display cutout through the Insets API, while
            // older releases use the system-window getters; the insets are returned unconsumed so
            // children still see them.
            if (Build.VERSION.SDK_INT >= 30) { Insets i = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(i.left, i.top, i.right, i.bottom); }
            else v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(), in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
            return in;
        });
        add(root, IosUi.navBar(this, title, this::navigateBack), -2, 0);
        ScrollView s = new ScrollView(this); s.setFillViewport(true); s.setVerticalScrollBarEnabled(false);
        body = column(); body.setPadding(dp(16), dp(8), dp(16), dp(24)); s.addView(body);
        // Height 0 with weight 1 lets the ScrollView take whatever the header and any later footer
        // leave. requestApplyInsets makes the padding listener run once the view is attached.
        root.addView(s, new LinearLayout.LayoutParams(-1, 0, 1f)); setContentView(root); root.requestApplyInsets();
    }
    void legacyPage(String title) { root = column(); root.setBackground(AppBackground.get(this).drawable(ThemePalette.background(PAPER)));
        root.setOnApplyWindowInsetsListener((v, in) -> {
            if (Build.VERSION.SDK_INT >= 30) { Insets i = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(i.left, i.top, i.right, i.bottom); }
            else v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(), in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
            return in;
        });
        LinearLayout h = row(); h.setPadding(dp(12), 0, dp(16), 0); h.setBackgroundColor(ThemePalette.background(PAPER));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_back); back.setImageTintList(ColorStateList.valueOf(ThemePalette.foreground(BLUE))); back.setOnClickListener(v -> navigateBack());
        back.setMinimumHeight(dp(52)); back.setBackgroundColor(ThemePalette.background(0)); AndroidNavigation.feedback(back); back.setContentDescription(L10n.t("返回")); h.addView(back, new LinearLayout.LayoutParams(dp(48), dp(52)));
        TextView t = text(title, 21, INK); t.setTypeface(null, Typeface.BOLD); h.addView(t, new LinearLayout.LayoutParams(0, -2, 1f)); add(root, h, -2, 0);
        ScrollView s = new ScrollView(this); s.setFillViewport(true);
        // With a chosen background (non-empty id), the 12dp inset lets the rounded `body` card
        // show the background around its edges.
        if (!AppBackground.get(this).id().isEmpty()) s.setPadding(dp(12), dp(12), dp(12), dp(12));
        body = column(); body.setBackground(bg(PAPER)); body.setPadding(dp(20), dp(8), dp(20), dp(24)); s.addView(body);
        root.addView(s, new LinearLayout.LayoutParams(-1, 0, 1f)); setContentView(root); root.requestApplyInsets();
    }
    protected void navigateBack() { finish(); }
    /**
     * The view is detached from any current parent first, because addView throws when a view
     * already has one. Added after the ScrollView, it stays pinned below the scrolling content.
     */
    void footer(View v) { if (v.getParent() instanceof ViewGroup) ((ViewGroup)v.getParent()).removeView(v); v.setPadding(dp(16), dp(8), dp(16), dp(8)); v.setBackgroundColor(ios() ? IosUi.pageBg() : ThemePalette.background(PAPER)); root.addView(v, new LinearLayout.LayoutParams(-1, -2)); }
    void message(String s) { new AlertDialog.Builder(this).setMessage(L10n.t(s)).setPositiveButton(L10n.t("知道了"), null).show(); }
    void askName(String title, String initial, Consumer<String> done) { askName(title, initial, done, false); }
    void askName(String title, String initial, Consumer<String> done, boolean playlist) {
        final EditText input = nameInput = new EditText(this);
        input.setSingleLine(true);
        if (playlist) input.setHint(L10n.t("名称最多20字，可重名"));
        input.setText(initial); input.setPadding(dp(24), dp(16), dp(24), dp(16));
        // Both the dialog and its input are stored in fields, replacing any earlier prompt;
        // onDestroy only dismisses the most recent one.
        AlertDialog dialog = nameDialog = new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setNegativeButton(L10n.t("取消"), null).setPositiveButton(L10n.t("保存"), null).create();
        // The positive button is rebound so an invalid name keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            // The name is trimmed by default. In playlist mode it is replaced by
            // MusicStore.playlistName applied to the raw text, and any RuntimeException message
            // from it is localized and shown as the field error.
            String name = input.getText().toString().trim();
            if (playlist) {
                try { name = MusicStore.playlistName(input.getText().toString()); }
                catch (RuntimeException invalid) { input.setError(L10n.t(invalid.getMessage())); return; }
            }
            if (name.isEmpty()) { input.setError(L10n.t("请输入名称")); return; }
            // The 120-character limit applies only outside playlist mode; playlist names are
            // checked by playlistName instead.
            if (!playlist && name.length() > 120) { input.setError(L10n.t("名称最多 120 字")); return; }
            // Every error branch returns before this point, so the dialog closes only after `done`
            // has accepted a valid name.
            done.accept(name); dialog.dismiss();
        }));
        dialog.show();
        // This runs after show(), so IosUi.libraryNameDialog receives a dialog that is already on
        // screen.
        if (this instanceof PlayerActivity) IosUi.libraryNameDialog(this, dialog, input, title);
    }
    /**
     * Dismissing here keeps an open prompt from outliving its activity's window.
     */
    @Override protected void onDestroy() { if (nameDialog != null) nameDialog.dismiss(); super.onDestroy(); }
    /**
     * Subclasses override this to switch every helper to the IosUi styling.
     */
    boolean ios() { return false; }
    static boolean legacySurface(int color) {
        return color == -987673 || color == -593947 || color == -660772 || color == -663864
                || color == PAPER || color == -198675 || color == -1;
    }
    /**
     * Negative times clamp to zero and milliseconds truncate, e.g. 125900 gives 125 s and "02:05".
     * Minutes never roll into hours, so 3600000 gives "60:00"; Locale.ROOT keeps ASCII digits.
     */
    static String clock(long ms) { long s = Math.max(0, ms / 1000); return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60); }
}
