/*
 * Builds a full-screen sheet inside an AlertDialog, anchored to the bottom, that thanks the user
 * and names a companion artist. The artist is found in the store's catalog by the item's artist
 * id, and the sheet lists that artist's genres and offers two buttons. The layout is built first
 * and the dialog is shown. Only then are its stock buttons taken out of the button bar and
 * restyled inside the scrolling sheet, because they exist only after show. Every exit path calls
 * onComplete, and the positive path also opens SupportActivity with the companion extra.
 */
package com.garretro.takeandjam;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thank-you dialog that introduces a random music companion after a support payment.
 */
final class SupportThanks {
    /**
     * Builds and shows the thank-you dialog. onComplete runs on every way out of it:
     * either button or a cancel.
     */
    static AlertDialog show(Activity activity, final CompanionStore store, JSONObject item, Runnable onComplete)
            throws Exception {
        float density = activity.getResources().getDisplayMetrics().density;
        // Spacing scales with screen density; at density 2.0 the 26 dp inset is 52 px on every
        // side.
        int inset = Math.round(26 * density);
        LinearLayout thanks = new LinearLayout(activity);
        thanks.setOrientation(LinearLayout.VERTICAL);
        thanks.setGravity(Gravity.CENTER_HORIZONTAL);
        thanks.setPadding(inset, inset, inset, inset);
        MusicSprout sprout = new MusicSprout(activity);
        thanks.addView(sprout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(176 * density)));
        TextView heading = IosUi.weighted(activity, L10n.t("心意收到啦！"), 34.0f, IosUi.label(), 700);
        heading.setGravity(Gravity.CENTER);
        heading.setMinimumHeight(Math.round(65 * density));
        heading.setPadding(0, Math.round(24 * density), 0, 0);
        thanks.addView(heading);
        TextView message = IosUi.weighted(activity, L10n.t("谢谢你的支持 ❤️\n今天和你一起练琴的是"), 17.0f, IosUi.secondary(), 400);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(Math.round(3 * density), 1.0f);
        message.setPadding(0, Math.round(24 * density), 0, Math.round(24 * density));
        message.setTag("support.thanks");
        thanks.addView(message);
        JSONArray artists = store.catalog.getJSONArray("artists");
        JSONObject artist = null;
        // The loop has no break, so if several catalog entries share the item's id the last one
        // wins, and no match leaves artist null. getString throws when the item has no artist key,
        // and that exception leaves show through its throws clause.
        for (int i = 0; i < artists.length(); i++) if (item.getString("artist").equals(artists.getJSONObject(i).optString("id"))) artist = artists.getJSONObject(i);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Math.round(28 * density), Math.round(28 * density), Math.round(28 * density), Math.round(28 * density));
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(IosUi.shape(activity, 0x17ca4024, 30));
        thanks.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // With no matching artist the card shows a fallback line instead of a name, and the genre
        // row below is skipped.
        TextView artistName = IosUi.weighted(activity, artist == null ? L10n.t("今天，也有音乐陪你") : store.name(artist), 34.0f, IosUi.label(), 700);
        artistName.setGravity(Gravity.CENTER);
        artistName.setMinimumHeight(Math.round(41 * density));
        artistName.setTag("support.artist");
        card.addView(artistName);
        if (artist != null) {
            JSONArray jsonGenres = artist.getJSONArray("genres");
            java.util.ArrayList<String> names = new java.util.ArrayList<>();
            // Genre ids are matched by position, so GENRES[g] pairs with LABELS[g] and both arrays
            // must keep the same length and order. Ids not in GENRES are dropped. For genres
            // matching GENRES[1] and GENRES[3], the row reads the translated LABELS[1], then " ·
            // ", then LABELS[3].
            for (int i = 0; i < jsonGenres.length(); i++) for (int g = 0; g < CompanionStore.GENRES.length; g++) if (CompanionStore.GENRES[g].equals(jsonGenres.getString(i))) names.add(L10n.t(CompanionStore.LABELS[g]));
            TextView genres = IosUi.text(activity, TextUtils.join(" · ", names), 17.0f, IosUi.secondary(), false);
            genres.setGravity(Gravity.CENTER);
            genres.setPadding(0, Math.round(10 * density), 0, 0);
            card.addView(genres);
        }
        TextView note = IosUi.text(activity, L10n.t("音乐伙伴是支持后的随机小彩蛋。\n所有伙伴地位相同，不代表本人推荐或合作。"), 12.0f, IosUi.secondary(), false);
        note.setGravity(Gravity.CENTER);
        note.setLineSpacing(2.5f * density, 1.0f);
        note.setPadding(0, Math.round(24 * density), 0, Math.round(24 * density));
        thanks.addView(note);

        // The scroll view wraps the whole sheet so the buttons added later stay reachable on short
        // screens. Fill-viewport lets the content stretch to the full window height.
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        scroll.addView(thanks);

        // The positive button completes and opens today's note; the negative
        // button and a cancel only complete.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(scroll)
                .setPositiveButton(L10n.t("看看今天的寄语"),
                        (d, w) -> {
                            // onComplete runs before SupportActivity is launched.
                            onComplete.run();
                            activity.startActivity(new Intent(activity, SupportActivity.class).putExtra("companion", true));
                        })
                .setNegativeButton(L10n.t("完成"), (d, w) -> onComplete.run())
                .create();

        // Cancel covers back presses and outside taps. Button clicks dismiss without cancelling,
        // so each exit path reaches onComplete once.
        dialog.setOnCancelListener(d -> onComplete.run());
        // show must come before getButton, because the dialog creates its buttons only when first
        // shown and getButton returns null earlier.
        dialog.show();

        // Move both buttons out of the dialog's button bar into the sheet,
        // then hide the emptied bar.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The positive button's parent is kept as the bar to hide. The negative button is detached
        // from its own parent rather than assuming both share one bar.
        android.view.ViewGroup buttonRow = (android.view.ViewGroup) positive.getParent();
        buttonRow.removeView(positive);
        ((android.view.ViewGroup) negative.getParent()).removeView(negative);
        buttonRow.setVisibility(android.view.View.GONE);

        positive.setAllCaps(false);
        positive.setTextSize(17.0f);
        positive.setTextColor(0xffffffff);
        positive.setGravity(Gravity.CENTER);
        positive.setBackground(IosUi.shape(activity, 0xffca4024, 26));
        positive.setMinHeight(Math.round(52 * density));
        positive.setMinimumHeight(Math.round(52 * density));
        positive.setTag("support.readNote");
        positive.setIncludeFontPadding(false);
    positive.setPadding(Math.round(16 * density), Math.round(14 * density), Math.round(16 * density), Math.round(14 * density));
        LinearLayout.LayoutParams positiveParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The buttons are appended after the note, so the sheet ends with the filled positive
        // button and then the transparent negative one, 12 dp below it.
        thanks.addView(positive, positiveParams);

        negative.setAllCaps(false);
        negative.setTextSize(17.0f);
        negative.setTextColor(IosUi.accent());
        negative.setBackgroundColor(Color.TRANSPARENT);
        negative.setTag("support.done");
        negative.setMinHeight(Math.round(44 * density));
        negative.setMinimumHeight(Math.round(44 * density));
        negative.setIncludeFontPadding(false);
        negative.setPadding(0, Math.round(12 * density), 0, Math.round(12 * density));
        LinearLayout.LayoutParams negativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        negativeParams.topMargin = Math.round(12 * density);
        thanks.addView(negative, negativeParams);

        scroll.setBackground(IosUi.shape(activity, IosUi.pageBg(), 28));
        // Clipping to the outline makes children respect the rounded corners of the background.
        scroll.setClipToOutline(true);

        // Show the sheet full-screen, anchored to the bottom edge.
        android.view.Window window = dialog.getWindow();
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // Clearing the decor padding removes the default dialog inset, so the sheet reaches the
        // screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);
        // Stretch every container between the scroller and the decor view to full height.
        View style = scroll;
        // The walk starts at the scroll view and sets each view's height to MATCH_PARENT. It stops
        // at the decor view's direct child, whose params stay unchanged. Without it, the dialog's
        // inner frames wrap their content and the sheet would not fill the window.
        while (style.getParent() instanceof android.view.ViewGroup) {
            android.view.ViewGroup parent = (android.view.ViewGroup) style.getParent();
            if (parent == window.getDecorView()) break;
            android.view.ViewGroup.LayoutParams params = style.getLayoutParams();
            if (params != null) {
                params.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                style.setLayoutParams(params);
            }
            style = parent;
        }
        // Match the navigation bar to the sheet color.
        window.setNavigationBarColor(IosUi.pageBg());

        // When the system disables animators, the card stays at full scale and opacity instead of
        // starting hidden at alpha 0 with nothing to reveal it.
        if (ValueAnimator.areAnimatorsEnabled()) {
            card.setScaleX(0.85f);
            card.setScaleY(0.85f);
            card.setAlpha(0f);
            // A tension of 0.6 pushes the scale slightly past 1 before it settles, over 450 ms.
            card.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(450)
                    .setInterpolator(new OvershootInterpolator(0.6f));
        }

        thanks.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
        return dialog;
    }
}
