/*
 * Builds the shared navigation chrome in code: a top bar with an optional back chevron and
 * trailing actions, a three-tab bottom bar, and ripple touch feedback set as a view's foreground.
 * Ripple tint comes from the theme's colorControlHighlight, with a dark or light fallback from
 * ThemePalette, and all sizes pass through ParityUi.dp. Both backButton and topBar rely on
 * feedback, which skips views that already have a foreground, so topBar clears foregrounds first.
 * Tabs route taps to RootTabs.select and describe themselves to accessibility as selectable
 * buttons.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** System navigation and theme-safe interactive feedback shared by every screen. */
final class AndroidNavigation {
    private AndroidNavigation() {}

    /** Ripple feedback with a rounded mask of the given corner radius. */
    static void feedback(View view, float radiusDp) {
        // The theme's highlight color is read first so the ripple matches platform styling. The
        // typed array is recycled immediately after the single read.
        TypedArray attrs = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlHighlight});
        ColorStateList tint = attrs.getColorStateList(0);
        attrs.recycle();
        // The fallback tint is translucent white on dark palettes and translucent black on light
        // ones.
        if (tint == null) tint = ColorStateList.valueOf(ThemePalette.dark() ? 0x33FFFFFF : 0x24000000);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(dp(view.getContext(), radiusDp));
        // The mask only shapes the ripple. With a null content drawable, nothing is painted at
        // rest, so the background stays visible.
        view.setForeground(new RippleDrawable(tint, null, mask));
    }

    static void feedback(View view) {
        // Views that already carry a foreground or a ripple background are left unchanged, so
        // repeated calls do not stack ripples.
        if (view.getForeground() != null || view.getBackground() instanceof RippleDrawable) return;
        TypedArray attrs = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlHighlight});
        ColorStateList tint = attrs.getColorStateList(0);
        attrs.recycle();
        if (tint == null)
            tint = ColorStateList.valueOf(ThemePalette.dark() ? 0x33FFFFFF : 0x24000000);
        Drawable mask = new ColorDrawable(Color.WHITE);
        Drawable background = view.getBackground();
        // A GradientDrawable background is cloned through its constant state and mutated, so
        // painting the mask white leaves the visible background untouched.
        if (background instanceof GradientDrawable && background.getConstantState() != null) {
            GradientDrawable copy = (GradientDrawable) background.getConstantState().newDrawable().mutate();
            copy.setColor(Color.WHITE);
            mask = copy;
        }
        // Without a shaped background, use a capsule mask that follows the view's size.
        GradientDrawable shaped = null;
        // This branch is reached only when no GradientDrawable copy was made; it replaces the
        // plain rectangular mask with one whose corners can be set later.
        if (mask != background && !(mask instanceof GradientDrawable)) {
            shaped = new GradientDrawable();
            shaped.setColor(Color.WHITE);
            mask = shaped;
        }
        RippleDrawable ripple = new RippleDrawable(tint, null, mask);
        view.setForeground(ripple);
        if (shaped != null) {
            final GradientDrawable capsule = shaped;
            view.addOnLayoutChangeListener((o, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int width = right - left, height = bottom - top;
                // Views at most twice as wide as tall get fully rounded ends; for example, 96x48
                // gets radius 24. Wider views keep square corners.
                if (width <= height * 2) capsule.setCornerRadius(Math.min(width, height) / 2f);
            });
        }
        view.addOnLayoutChangeListener((o, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left, height = bottom - top;
            // For views more than twice as wide as tall, such as 300x48, the ripple radius becomes
            // the full width so the wave can cover the view from any touch point.
            if (width > height * 2) ripple.setRadius(width);
        });
    }

    private static int dp(Context context, float value) {
        return ParityUi.dp(context, value);
    }

    /** Canonical back affordance: a 24-dp chevron in a 48-dp touch target. */
    static FrameLayout backButton(Activity activity, String description, int ink, Runnable action) {
        FrameLayout button = new FrameLayout(activity);
        // A transparent background rounded to 24 is set before feedback, so the ripple mask can
        // copy that shape.
        button.setBackground(ParityUi.rounded(activity, 0, 24));
        button.setMinimumWidth(dp(activity, 48));
        button.setMinimumHeight(dp(activity, 48));
        ImageView chevron = new ImageView(activity);
        chevron.setImageResource(R.drawable.ic_back);
        chevron.setImageTintList(ColorStateList.valueOf(ink));
        // The chevron is hidden from accessibility so only the button's own description is
        // announced.
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams icon = new FrameLayout.LayoutParams(dp(activity, 24), dp(activity, 24), Gravity.CENTER);
        button.addView(chevron, icon);
        button.setTag("navigation.back");
        ParityUi.action(button, description, action);
        // Theme feedback is applied first; the check below may replace it directly, because
        // calling feedback again would skip a view that already has a foreground.
        feedback(button);
        // Light ink sits on a dark surface, so use a light ripple.
        if (Color.red(ink) > 180 && Color.green(ink) > 180 && Color.blue(ink) > 180)
            button.setForeground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null,
                    ParityUi.rounded(activity, 0xFFFFFFFF, 24)));
        return button;
    }

    /** Top bar with an optional back button, a title and trailing action views. */
    static FrameLayout topBar(Activity activity, String title, Runnable onBack, View... trailing) {
        FrameLayout root = new FrameLayout(activity);
        root.setTag("navigation.topbar");
        LinearLayout row = ParityUi.row(activity);
        // Start padding shrinks to 4 dp when a back button occupies the start, since its 48-dp
        // target already supplies space.
        row.setPaddingRelative(dp(activity, onBack == null ? 16 : 4), 0, dp(activity, 4), 0);
        if (onBack != null)
            row.addView(backButton(activity, L10n.t("返回"), ParityUi.ink(), onBack),
                    new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        TextView heading = ParityUi.label(activity, title, 22, ParityUi.ink(), false);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        heading.setTag("navigation.title");
        // Zero width with weight 1 gives the title all the space left between the back button and
        // trailing actions; long titles are ellipsized at the end.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -1, 1);
        titleParams.setMarginStart(dp(activity, onBack == null ? 0 : 16));
        titleParams.setMarginEnd(dp(activity, 8));
        row.addView(heading, titleParams);
        if (trailing != null) for (View action : trailing) {
            // Each trailing action is restyled uniformly. Its foreground is cleared first because
            // feedback skips views that already have one.
            action.setElevation(0); action.setBackground(ParityUi.rounded(activity, 0, 24)); action.setForeground(null);
            feedback(action);
            ViewGroup.LayoutParams existing = action.getLayoutParams();
            // A view declared WRAP_CONTENT keeps that width with a 48-dp minimum, which suits a
            // text button. Any other width, or no layout params, becomes a 48-dp square.
            int width = existing == null || existing.width != ViewGroup.LayoutParams.WRAP_CONTENT ? dp(activity, 48) : ViewGroup.LayoutParams.WRAP_CONTENT;
            action.setMinimumWidth(dp(activity, 48));
            row.addView(action, new LinearLayout.LayoutParams(width, dp(activity, 48)));
        }
        root.addView(row, new FrameLayout.LayoutParams(-1, -1));
        // The fixed 64-dp height is set with LinearLayout params, so the bar expects a
        // LinearLayout parent.
        root.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(activity, 64)));
        return root;
    }

    /** Bottom bar with platform-appropriate active/selected indication. */
    static View tabs(Activity activity, boolean musicActive) { return tabs(activity, musicActive ? 1 : 0); }

    static View tabs(Activity activity, int active) {
        LinearLayout bar = ParityUi.row(activity);
        bar.setTag("navigation.bottom");
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        bar.setBackgroundColor(ThemePalette.dark() ? 0xFF211F26 : 0xFFF3EDF7);
        bar.setElevation(dp(activity, 2));
        // At a font scale of 1.35 or above, labels use 13 instead of 12, and any label may wrap to
        // two lines.
        boolean follow = activity.getResources().getConfiguration().fontScale >= 1.35f;
        int press = ThemePalette.dark() ? 0x1AFFFFFF : 0x14000000;
        // Tab indices are 0 practice, 1 music and 2 sheets. The boolean overload maps true to 1
        // and false to 0.
        for (int i = 0; i < 3; i++) {
            boolean selected = active == i; int color = selected ? IosUi.accent() : IosUi.secondary();
            String name = L10n.t(i == 0 ? "开始练琴" : i == 1 ? "我的音乐" : "我的歌谱");
            LinearLayout tab = ParityUi.column(activity); tab.setGravity(Gravity.CENTER_HORIZONTAL); tab.setSelected(selected);
            tab.setPadding(0, dp(activity, 16), 0, dp(activity, 16));
            tab.setTag(i == 0 ? "tab.practice" : i == 1 ? "tab.music" : "tab.sheets");
            View icon = new IosUi.Sym(activity, i == 0 ? "tab.house.fill" : i == 1 ? "music.note.list" : "sheet.stack.fill", color);
            // Under a custom style theme, unselected icons are dimmed to 60% opacity.
            if (StyleThemes.custom() && !selected) icon.setAlpha(0.6f);
            tab.addView(icon, new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)));
            TextView text = IosUi.weighted(activity, name, follow ? 13 : 12, selected ? IosUi.label() : color,
                    selected ? 700 : 500);
            text.setTag("navigation.tab.label"); text.setGravity(Gravity.CENTER); text.setMaxLines(2);
            // The label is hidden from accessibility because the tab's content description already
            // carries the same name.
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
            labelParams.topMargin = dp(activity, 8);
            tab.addView(text, labelParams);
            // Pressed and focused states share one translucent overlay. The empty state set goes
            // last because StateListDrawable uses the first matching entry.
            StateListDrawable pressed = new StateListDrawable();
            pressed.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(press));
            pressed.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(press));
            pressed.addState(new int[0], new ColorDrawable(0));
            tab.setBackground(pressed); tab.setContentDescription(name);
            tab.setFocusable(true);
            int index = i;
            // A tap on the already selected tab does nothing, so the current screen is not
            // selected again.
            tab.setOnClickListener(v -> { if (!v.isSelected()) RootTabs.select(activity, index); });
            tab.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Reporting the Button class name and the selected state lets screen readers
                    // announce each tab as a button and say which tab is active.
                    info.setClassName(Button.class.getName()); info.setSelected(host.isSelected());
                }
            });
            bar.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
        }
        return bar;
    }
}
