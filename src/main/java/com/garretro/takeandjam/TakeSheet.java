/*
 * Builds and shows a modal sheet at the bottom of the screen for a finished take, with a preview
 * toggle and discard and save buttons. The caller supplies the playback hooks (a toggle that
 * reports the new playing state and a supplier that reports whether playback is still running) and
 * the actions to run afterwards. A one-element array holds the button's playing state and is
 * shared by the click listener and a polling runnable on a main-looper Handler. Discard, save and
 * back each run onPreviewStopped, dismiss the dialog and then run their action; the dismiss
 * listener runs onPreviewStopped again and clears the handler.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Bottom sheet shown after a recording, with preview, discard and save actions. */
final class TakeSheet {
    /**
     * toggle() returns the playing state after the switch, and setPreviewState applies it
     * directly, so true must mean playing.
     */
    interface Toggle {
        boolean toggle();
    }

    /**
     * Not instantiable; show is the only entry point.
     */
    private TakeSheet() {
    }

    /**
     * Returns the dialog already showing; dismissing it from outside runs the same cleanup as the
     * dismiss listener.
     */
    static Dialog show(Activity a, String titleText, String meta, Toggle preview,
            BooleanSupplier previewPlaying, Runnable onPreviewStopped, Runnable onDiscard, Runnable onSave, Runnable onBack) {
        Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(CircleUi.dp(a, 24), CircleUi.dp(a, 24), CircleUi.dp(a, 24), CircleUi.dp(a, 24));
        float radius = CircleUi.dp(a, 28);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ThemePalette.background(0xFFFBF9F6));
        // Radii go in x/y pairs clockwise from the top-left, so the first four values round only
        // the top corners and the bottom edge stays square against the screen edge.
        background.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
        root.setBackground(background);

        TextView title = CircleUi.text(a, L10n.t("录制完成"), 20f, 0xFF211D1A, 700);
        title.setGravity(Gravity.CENTER);
        root.addView(title, CircleUi.lp(a, -1, -2, 0));

        TextView metaLabel = CircleUi.text(a, titleText, 15f, 0xFF827A73, 400);
        metaLabel.setGravity(Gravity.CENTER);
        metaLabel.setMaxLines(2);
        root.addView(metaLabel, CircleUi.lp(a, -1, -2, 16));

        TextView saved = CircleUi.text(a, meta, 12f, 0xFF827A73, 400);
        saved.setGravity(Gravity.CENTER);
        root.addView(saved, CircleUi.lp(a, -1, -2, 16));

        LinearLayout previewButton = new LinearLayout(a);
        previewButton.setGravity(Gravity.CENTER);
        previewButton.setBackground(CircleUi.shape(a, 0xFFFFFFFF, 12f, 0x66F47B32, 1.2f));
        previewButton.setClickable(true);
        previewButton.setFocusable(true);
        previewButton.addView(new TunerViews.Glyph(a, "play", 0xFFF47B32), CircleUi.lp(a, 18, 18, 0));
        TextView previewText = CircleUi.text(a, L10n.t("试听"), 16f, 0xFFF47B32, 500);
        LinearLayout.LayoutParams p = CircleUi.lp(a, -2, -2, 0);
        p.leftMargin = CircleUi.dp(a, 8);
        previewButton.addView(previewText, p);
        previewButton.setTag("take.preview");
        previewText.setTag("take.preview.label");
        // Playback state is polled so the button reverts once the preview ends on its own.
        boolean[] playing = {false};
        // Swaps the icon by index, which relies on the glyph being child 0, as it was added before
        // the label.
        Consumer<Boolean> setPreviewState = isPlaying -> {
            playing[0] = isPlaying;
            previewText.setText(L10n.t(isPlaying ? "停止试听" : "试听"));
            previewButton.setContentDescription(previewText.getText());
            previewButton.removeViewAt(0);
            previewButton.addView(
                    new TunerViews.Glyph(a, isPlaying ? "stop" : "play", 0xFFF47B32),
                    0, CircleUi.lp(a, 18, 18, 0));
        };
        Handler ui = new Handler(Looper.getMainLooper());
        Runnable checkPlaying = new Runnable() {
            @Override
            public void run() {
                // Once the dialog is gone the runnable stops rescheduling itself, which ends the
                // loop.
                if (!dialog.isShowing()) {
                    return;
                }
                // Reverts only when the button shows playing and the supplier reports stopped;
                // with a 150 ms period the label can lag natural playback end by about that long.
                if (playing[0] && !previewPlaying.getAsBoolean()) {
                    setPreviewState.accept(false);
                }
                // Polling first starts on a preview click, because checkPlaying is posted only
                // from the click listener.
                ui.postDelayed(this, 150);
            }
        };
        previewButton.setContentDescription(previewText.getText());
        previewButton.setOnClickListener(v -> {
            // Pause polling while toggling, then re-arm it after a short grace period.
            ui.removeCallbacks(checkPlaying);
            setPreviewState.accept(preview.toggle());
            // The 200 ms delay gives playback time to report running; an immediate poll could read
            // false and flip the button back to play.
            ui.postDelayed(checkPlaying, 200);
        });
        // Any dismissal stops polling and the preview.
        dialog.setOnDismissListener(d -> {
            // A null token removes every callback and message on this handler, including a pending
            // checkPlaying.
            ui.removeCallbacksAndMessages(null);
            onPreviewStopped.run();
        });
        root.addView(previewButton, CircleUi.lp(a, -1, 44, 16));

        LinearLayout actions = new LinearLayout(a);
        actions.setGravity(Gravity.CENTER);
        TextView discard = CircleUi.text(a, L10n.t("丢弃"), 16f, 0xFFD93025, 500);
        discard.setGravity(Gravity.CENTER);
        discard.setBackground(CircleUi.shape(a, 0xFFFFFFFF, 12f, 0x66D93025, 1.2f));
        discard.setClickable(true);
        discard.setFocusable(true);
        TextView save = CircleUi.text(a, L10n.t("保存"), 16f, 0xFFFFFFFF, 700);
        save.setGravity(Gravity.CENTER);
        save.setBackground(CircleUi.shape(a, 0xFFF47B32, 12f, 0, 0));
        save.setClickable(true);
        save.setFocusable(true);
        // Width 0 with weight 1 on both buttons splits the row evenly, and the 14 dp left margin
        // on save leaves the gap between them.
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(0, CircleUi.dp(a, 44), 1f);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, CircleUi.dp(a, 44), 1f);
        sp.leftMargin = CircleUi.dp(a, 14);
        actions.addView(discard, dp);
        actions.addView(save, sp);
        root.addView(actions, CircleUi.lp(a, -1, -2, 16));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // A transparent window background lets the root's rounded top corners show instead of the
        // default rectangle.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);
        // Without cancel, back presses and outside touches do not dismiss the dialog on their own,
        // so back reaches only the key listener below.
        dialog.setCancelable(false);
        // Back stops the preview, closes the sheet and hands over to the back action.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Handling only ACTION_UP makes one press act once rather than for both the down and
            // up events.
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            onPreviewStopped.run();
            // Dismissing here also fires the dismiss listener, so onPreviewStopped runs a second
            // time before onBack.
            d.dismiss();
            onBack.run();
            return true;
        });
        discard.setOnClickListener(v -> {
            onPreviewStopped.run();
            dialog.dismiss();
            onDiscard.run();
        });
        save.setOnClickListener(v -> {
            onPreviewStopped.run();
            dialog.dismiss();
            onSave.run();
        });
        dialog.show();
        return dialog;
    }

}
