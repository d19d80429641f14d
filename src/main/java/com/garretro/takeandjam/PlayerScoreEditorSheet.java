/*
 * Builds and shows a dialog sheet for editing one song's score: a text editor, a picker for which
 * score form to display, an image section and score-link actions. The choice field and the editor
 * text are written together by save, which every exit path calls first; on failure the dialog
 * stays open and an error line shows the exception message. Rows that leave the sheet (recognise,
 * open, link, pick image) save, dismiss, then run the caller's callback. The image section is
 * rebuilt by refreshImage, and imageChanged lets the caller re-sync after a new image is picked.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;

final class PlayerScoreEditorSheet {
    /**
     * CHOICES and TITLES are parallel arrays; the same index picks a stored choice key and its
     * display title, and is used as the popup menu item id.
     */
    static final String[] CHOICES = new String[] {
            "original", "numbered", "staff", "degrees", "dualChords", "text"
    };
    static final String[] TITLES = new String[] {
            "原谱图片", "和弦简谱", "五线谱", "级数简谱", "双和弦简谱", "文字谱"
    };

    final Activity activity;
    final MusicStore store;
    final MusicStore.Song song;
    /**
     * Callbacks supplied by the caller: changed runs after each successful store write, the other
     * four run only after the sheet has saved and dismissed.
     */
    final Runnable changed, pickImage, recognize, open, link;
    final LinearLayout content;
    final EditText editor;
    final View recognizeRow;
    final TextView choiceValue, warning;
    final LinearLayout imageSection;
    /**
     * Assigned at the end of the constructor; the press handlers that use it only run once the
     * sheet is shown.
     */
    Dialog dialog;
    final TextView error;
    String choice;

    PlayerScoreEditorSheet(Activity activity, MusicStore store, MusicStore.Song song,
                           Runnable changed, Runnable pickImage, Runnable recognize,
                           Runnable openScore, Runnable linkScore) {
        this.activity = activity;
        this.store = store;
        this.song = song;
        this.changed = changed;
        this.pickImage = pickImage;
        this.recognize = recognize;
        this.open = openScore;
        this.link = linkScore;
        this.choice = SongScore.choice(song);

        LinearLayout page = ParityUi.column(activity);
        this.content = page;
        page.setPadding(dp(16), dp(28), dp(16), dp(32));

        EditText text = new EditText(activity);
        this.editor = text;
        text.setText(song.score);
        text.setTextSize(17);
        text.setTextColor(IosUi.label());
        text.setGravity(Gravity.TOP);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setMinHeight(dp(220));
        text.setPadding(dp(16), dp(12), dp(16), dp(12));
        text.setBackgroundColor(Color.TRANSPARENT);
        // The tag lets other code locate the editor view by tag lookup.
        text.setTag("player.score.editor");
        text.setContentDescription(L10n.t("文字谱"));

        LinearLayout recognitionCard = IosUi.card(activity);
        content.addView(recognitionCard, new LinearLayout.LayoutParams(-1, -2));
        // Kept as a field so refreshImage can dim and disable it while no image file exists.
        this.recognizeRow = action(recognitionCard, "识别简谱", "player.recognizeScore", () -> leave(recognize));
        if (!song.scoreDocumentId.isEmpty()) {
            action(recognitionCard, "打开简谱", "player.openRecognizedScore", () -> leave(openScore));
        }

        LinearLayout display = row(recognitionCard);
        TextView current = IosUi.text(activity, L10n.t("当前显示"), 17, IosUi.label(), false);
        display.addView(current, new LinearLayout.LayoutParams(0, -2, 1));
        this.choiceValue = IosUi.text(activity, "", 17, IosUi.accent(), false);
        display.addView(choiceValue);
        IosUi.Sym chevron = new IosUi.Sym(activity, "chevron.up.down", IosUi.accent());
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(12), dp(14));
        chevronParams.leftMargin = dp(6);
        display.addView(chevron, chevronParams);
        display.setTag("player.score.displayChoice");
        IosUi.describe(display, L10n.t("当前显示"));
        // Opens a single-choice menu with the current choice checked; picking an item saves that
        // choice together with the current editor text before the label and warning are refreshed.
        IosUi.press(display, () -> {
            PopupMenu menu = new PopupMenu(activity, choiceValue, Gravity.END);
            for (int index = 0; index < CHOICES.length; index++) {
                menu.getMenu().add(0, index, index, L10n.t(TITLES[index]))
                        .setCheckable(true)
                        .setChecked(CHOICES[index].equals(choice));
            }
            menu.getMenu().setGroupCheckable(0, true, true);
            menu.setOnMenuItemClickListener(item -> {
                save(CHOICES[item.getItemId()]);
                updateChoice();
                return true;
            });
            menu.show();
        });

        this.warning = IosUi.text(activity,
                L10n.t("所选谱型暂不可用，先显示已有乐谱；原始图片和文字会保留。"),
                13, IosUi.secondary(), false);
        warning.setPadding(dp(16), dp(8), dp(16), 0);
        content.addView(warning);

        header("文字谱");
        LinearLayout textCard = IosUi.card(activity);
        content.addView(textCard, new LinearLayout.LayoutParams(-1, -2));
        textCard.addView(text, new LinearLayout.LayoutParams(-1, -2));
        // Saving as text switches the display choice to the text form, not just storing the typed
        // text.
        action(textCard, "保存文字谱", "player.score.save", () -> {
            if (save("text")) dialog.dismiss();
        });

        header("图片谱");
        this.imageSection = ParityUi.column(activity);
        content.addView(imageSection, new LinearLayout.LayoutParams(-1, -2));

        header("我的乐谱");
        LinearLayout associationCard = IosUi.card(activity);
        content.addView(associationCard, new LinearLayout.LayoutParams(-1, -2));
        action(associationCard, "关联我的乐谱", "player.score.link", () -> leave(linkScore));
        if (!song.scoreDocumentId.isEmpty()) {
            // Saves pending edits first; the link is only cleared with an empty id if that save
            // succeeds.
            action(associationCard, "取消乐谱关联", "player.score.unlink", () -> {
                if (save(choice)) {
                    store.linkScore(song, "");
                    changed.run();
                    dialog.dismiss();
                }
            });
        }

        this.error = IosUi.text(activity, "", 14, 0xffff3b30, false);
        error.setPadding(dp(16), dp(8), dp(16), 0);
        content.addView(error);
        error.setVisibility(View.GONE);

        // Runs after error and recognizeRow exist, since refreshImage touches both.
        refreshImage();
        updateChoice();
        // Giving the page focus keeps the editor from taking focus, which together with the hidden
        // soft-input state keeps the keyboard closed on open.
        page.setFocusableInTouchMode(true);
        page.requestFocus();
        dialog = IosSheet.show(activity, L10n.t("编辑乐谱"), null, L10n.t("完成"), page, true, null);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The sheet's confirm button is found by its tag and given a save-then-dismiss handler, so
        // Done never closes the sheet on a failed save.
        View done = dialog.getWindow().getDecorView().findViewWithTag("sheet.confirm");
        IosUi.press(done, () -> {
            if (save(choice)) dialog.dismiss();
        });
    }

    private int dp(float value) {
        return IosUi.dp(activity, value);
    }

    private void header(String text) {
        TextView header = IosUi.weighted(activity, L10n.t(text), 14, IosUi.secondary(), 600);
        header.setPadding(dp(16), dp(24), dp(16), dp(6));
        content.addView(header);
    }

    private LinearLayout row(LinearLayout parent) {
        // A separator is inserted only before rows after the first, so a card never starts with a
        // divider.
        if (parent.getChildCount() > 0) parent.addView(IosUi.separator(activity, 16, 16));
        LinearLayout rowView = ParityUi.row(activity);
        rowView.setMinimumHeight(dp(52));
        rowView.setPadding(dp(16), dp(12), dp(16), dp(12));
        parent.addView(rowView, new LinearLayout.LayoutParams(-1, -2));
        return rowView;
    }

    /**
     * Returns the row itself, a LinearLayout whose first child is the title text; refreshImage
     * relies on that shape to recolour the remove title.
     */
    private View action(LinearLayout parent, String title, String tag, Runnable run) {
        LinearLayout rowView = row(parent);
        rowView.addView(IosUi.text(activity, L10n.t(title), 17, IosUi.accent(), false));
        rowView.setTag(tag);
        IosUi.describe(rowView, L10n.t(title));
        IosUi.press(rowView, run);
        return rowView;
    }

    /**
     * On a failed save nothing else happens: the dialog stays open and run is skipped.
     */
    private void leave(Runnable run) {
        if (save(choice)) {
            dialog.dismiss();
            run.run();
        }
    }

    boolean save(String scoreChoice) {
        try {
            // Any RuntimeException from the store leaves choice unchanged and skips the changed
            // callback.
            store.scoreAttachment(song, editor.getText().toString(), scoreChoice);
            choice = scoreChoice;
            changed.run();
            if (error != null) error.setVisibility(View.GONE);
            return true;
        } catch (RuntimeException exception) {
            // The message shows a localised prefix with the exception message on the next line.
            error.setText(L10n.t("保存失败，请重试") + "\n" + exception.getMessage());
            error.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * If choice matches no key, the label keeps its previous text; the warning appears whenever
     * SongScore.available reports the choice cannot be shown.
     */
    private void updateChoice() {
        for (int index = 0; index < CHOICES.length; index++) {
            if (CHOICES[index].equals(choice)) choiceValue.setText(L10n.t(TITLES[index]));
        }
        warning.setVisibility(SongScore.available(activity, store, song, choice)
                ? View.GONE : View.VISIBLE);
    }

    void refreshImage() {
        // Clears and rebuilds the whole section each call, so repeated calls never stack duplicate
        // rows.
        imageSection.removeAllViews();
        LinearLayout imageCard = IosUi.card(activity);
        imageSection.addView(imageCard, new LinearLayout.LayoutParams(-1, -2));
        action(imageCard, "选择谱图", "player.score.chooseImage", () -> {
            if (save(choice)) pickImage.run();
        });
        File image = new File(store.directory, song.image);
        // An image counts only when the song names one and that name resolves to an existing file
        // under the store directory; otherwise the preview and the use and remove rows are
        // omitted.
        boolean available = !song.image.isEmpty() && image.isFile();
        recognizeRow.setEnabled(available);
        recognizeRow.setAlpha(available ? 1f : 0.4f);
        if (available) {
            ImageView preview = new ImageView(activity);
            preview.setAdjustViewBounds(true);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setContentDescription(L10n.t("图片谱"));
            preview.setTag("player.score.imagePreview");
            preview.setPadding(dp(16), dp(12), dp(16), dp(12));
            preview.setImageBitmap(PlayerActivity.decodeScore(image));
            imageCard.addView(IosUi.separator(activity, 16, 16));
            imageCard.addView(preview, new LinearLayout.LayoutParams(-1, -2));
            action(imageCard, "使用图片谱", "player.score.useImage", () -> {
                if (save("original")) dialog.dismiss();
            });
            // Removal writes straight to the store without saving the editor text, then rebuilds
            // this section and the warning; on failure only the exception message is shown.
            View remove = action(imageCard, "移除图片谱", "player.score.removeImage", () -> {
                try {
                    store.removeScoreImage(song);
                    changed.run();
                    refreshImage();
                    updateChoice();
                } catch (RuntimeException exception) {
                    error.setText(exception.getMessage());
                    error.setVisibility(View.VISIBLE);
                }
            });
            ((TextView) ((LinearLayout) remove).getChildAt(0)).setTextColor(0xffff3b30);
        }
    }

    void imageChanged() {
        // Re-reads the choice from the song, which the image change may have updated, before
        // rebuilding the image rows and label.
        choice = SongScore.choice(song);
        refreshImage();
        updateChoice();
    }
}
