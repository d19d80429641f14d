/*
 * Builds the transposition sheet: two key pickers, the semitone shift between them, both keys'
 * seven chords one above the other, and a capo suggestion. Everything reads a two-slot key array,
 * source then target, which the pickers, the refresh runnable and the returned Session share and
 * mutate. Every change reruns refresh, which rewrites the labels and rebuilds the chord grid.
 * Session can then swap the sheet body between another page and the saved form views, always
 * keeping the first child in place.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class CircleTransposeSheet {
    /**
     * Lets a caller switch the shown sheet between its form and another page. keys is the same
     * array the pickers write to, so source and target always return the current choice.
     */
    static final class Session {
        final Dialog dialog;
        private final CircleTheory.Key[] keys;
        private final Runnable refresh;
        private final LinearLayout shell;
        private final List<View> form = new ArrayList<>();

        Session(Dialog dialog, CircleTheory.Key[] keys, Runnable refresh) {
            this.dialog = dialog;
            this.keys = keys;
            this.refresh = refresh;
            // Takes the first child of the dialog's content frame as the shell. Every child after
            // the first is saved as the form, so those views can be added back after a page has
            // replaced them.
            shell = (LinearLayout) ((FrameLayout) dialog.findViewById(android.R.id.content)).getChildAt(0);
            for (var index = 1; index < shell.getChildCount(); index++) form.add(shell.getChildAt(index));
        }

        CircleTheory.Key source() { return keys[0]; }

        CircleTheory.Key target() { return keys[1]; }

        void showChords(View chords) {
            removePage();
            // A height of 0 with weight 1 makes the page take all the height left below the kept
            // first child.
            shell.addView(chords, new LinearLayout.LayoutParams(-1, 0, 1));
        }

        void showForm(CircleTheory.Key source) {
            // The source is stored and refresh is run before the form views return, so labels,
            // grid and capo text already show the new key when they are added back.
            keys[0] = source;
            refresh.run();
            removePage();
            // Each view is re-added with the layout params it already had, so it keeps its
            // margins.
            for (var view : form) shell.addView(view, view.getLayoutParams());
        }

        private void removePage() {
            shell.removeViews(1, shell.getChildCount() - 1);
        }
    }

    /**
     * Flat card used for both the chord grid and the capo panel.
     */
    private static LinearLayout transposeCard(Activity activity) {
        var card = CircleUi.card(activity, 12);
        card.setElevation(0);
        return card;
    }

    private static FrameLayout arrow(Activity activity, String name, int size) {
        var layout = new FrameLayout(activity);
        var dimension = CircleUi.dp(activity, size);
        layout.addView(new TunerViews.Glyph(activity, name, 0xff827a73), new FrameLayout.LayoutParams(dimension, dimension, Gravity.CENTER));
        return layout;
    }

    /**
     * Builds the sheet, fills it once through refresh, shows it and returns a Session bound to the
     * dialog. selectChord receives a chord whenever a grid button is tapped. openForm receives the
     * session when the fingering button is tapped.
     */
    static Session show(Activity activity, CircleTheory.Key original,
                        CircleTheory.Key target, boolean seventh, Consumer<CircleTheory.Chord> selectChord,
                        Consumer<Session> openForm) {
        // Slot 0 holds the source key and slot 1 the target. The pickers and showForm replace
        // entries in place and never replace the array itself.
        var keys = new CircleTheory.Key[]{original, target};
        var shell = ParityUi.column(activity);
        var pad = CircleUi.dp(activity, 16);
        shell.setPadding(pad, CircleUi.dp(activity, 8), pad, pad);
        shell.addView(CircleUi.text(activity, L10n.t("移调与变调夹"), 26, 0xff211d1a, 700),
                CircleUi.lp(activity, -1, -2, 0));
        shell.addView(CircleUi.text(activity, L10n.t("选择目标调，立即查看移调后的和弦与推荐的变调夹。"), 13,
                        0xff827a73, 400),
                CircleUi.lp(activity, -1, -2, 8));

        var title = ParityUi.row(activity);
        var labels = new TextView[2];
        var keyCards = new LinearLayout[2];
        for (var li = 0; li < 2; li++) {
            if (li == 1) title.addView(arrow(activity, "arrow.right", 20), CircleUi.lp(activity, 44, 30, 0));
            var card = ParityUi.column(activity);
            card.setPadding(CircleUi.dp(activity, 12), CircleUi.dp(activity, 12), CircleUi.dp(activity, 12), CircleUi.dp(activity, 12));
            // Only the target card gets the tinted fill and the outline, which sets it apart from
            // the source card.
            card.setBackground(CircleUi.shape(activity, li == 0 ? 0xebffffff : 0xffffefe3, 18, li == 0 ? 0 : 0x99f47b32, 1.2f));
            card.addView(CircleUi.text(activity, L10n.t(li == 0 ? "原调" : "目标调"), 13, 0xff827a73, 400));
            var row = ParityUi.row(activity);
            row.addView(labels[li] = CircleUi.text(activity, "", 28, 0xff211d1a, 500), new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(new TunerViews.Glyph(activity, "chevron.down", ThemePalette.foreground(0xff827a73)), CircleUi.lp(activity, 16, 16, 0));
            card.addView(row, CircleUi.lp(activity, -1, -2, 4));
            keyCards[li] = card;
            title.addView(card, new LinearLayout.LayoutParams(0, -2, 1));
        }
        shell.addView(title, CircleUi.lp(activity, -1, -2, 12));

        var shift = CircleUi.text(activity, "", 15, 0xfff47b32, 600);
        shift.setGravity(Gravity.CENTER);
        shift.setPadding(pad, 0, pad, 0);
        shift.setBackground(CircleUi.shape(activity, 0xffffefe3, 20, 0, 0));
        var shiftParams = CircleUi.lp(activity, -2, 32, 10);
        shiftParams.gravity = Gravity.CENTER_HORIZONTAL;
        shell.addView(shift, shiftParams);

        var chords = transposeCard(activity);
        shell.addView(chords, CircleUi.lp(activity, -1, -2, 12));

        // The compact layout applies at a font scale of 1.3 or more, or when the screen is
        // narrower than 355 dp. In that case the capo card stays vertical and the fingering button
        // sits on a line of its own.
        var compactChords = activity.getResources().getConfiguration().fontScale >= 1.3f
                || activity.getResources().getConfiguration().screenWidthDp < 355;
        var capoCard = transposeCard(activity);
        if (!compactChords) capoCard.setOrientation(LinearLayout.HORIZONTAL);
        // In the compact layout the icon and text sit in their own row above the button
        var capoLayout = compactChords ? ParityUi.row(activity) : capoCard;
        capoLayout.setGravity(Gravity.CENTER_VERTICAL);
        if (compactChords) capoCard.addView(capoLayout, CircleUi.lp(activity, -1, -2, 0));
        var guitar = new FrameLayout(activity);
        guitar.setBackground(CircleUi.shape(activity, 0xffffefe3, 16, 0, 0));
        guitar.addView(new TunerViews.Glyph(activity, "guitars", 0xfff47b32),
                new FrameLayout.LayoutParams(CircleUi.dp(activity, 24), CircleUi.dp(activity, 24), Gravity.CENTER));
        capoLayout.addView(guitar, CircleUi.lp(activity, 50, 50, 0));
        var capoText = ParityUi.column(activity);
        capoText.addView(CircleUi.text(activity, L10n.t("变调夹建议"), 13, 0xff827a73, 400));
        var capoValue = CircleUi.text(activity, "", 18, 0xff211d1a, 700);
        var capoHint = CircleUi.text(activity, "", 13, 0xff827a73, 400);
        capoText.addView(capoValue, CircleUi.lp(activity, -1, -2, 4));
        capoText.addView(capoHint, CircleUi.lp(activity, -1, -2, 4));
        var textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = CircleUi.dp(activity, 10);
        capoLayout.addView(capoText, textParams);
        var position = ParityUi.row(activity);
        position.setGravity(Gravity.CENTER);
        position.setMinimumWidth(CircleUi.dp(activity, 44));
        position.setMinimumHeight(CircleUi.dp(activity, 44));
        position.setBackground(new InsetDrawable(CircleUi.shape(activity, 0xffffefe3, 18, 0, 0), 0, CircleUi.dp(activity, 6), 0, CircleUi.dp(activity, 6)));
        position.setPadding(CircleUi.dp(activity, 10), 0, CircleUi.dp(activity, 10), 0);
        var positionText = CircleUi.text(activity, "", 13, 0xfff47b32, 600);
        position.addView(positionText, CircleUi.lp(activity, -2, -2, 0));
        var chevron = CircleUi.lp(activity, 11, 11, 0);
        chevron.leftMargin = CircleUi.dp(activity, 4);
        position.addView(new TunerViews.Glyph(activity, "chevron.right", 0xfff47b32), chevron);
        // In the compact layout the button sits at the end, 4 dp below the text row. Otherwise it
        // is centred vertically to the right of the text.
        var positionParams = CircleUi.lp(activity, -2, -2, compactChords ? 4 : 0);
        positionParams.gravity = compactChords ? Gravity.END : Gravity.CENTER_VERTICAL;
        capoCard.addView(position, positionParams);
        shell.addView(capoCard, CircleUi.lp(activity, -1, -2, 12));
        Runnable refresh = () -> {
            for (var index = 0; index < 2; index++) {
                labels[index].setText(L10n.keyName(keys[index].tonic()) + (keys[index].minor ? "m" : ""));
                // On API 30 and above, the chosen key is also set as each card's state
                // description, so accessibility services can read it.
                if (Build.VERSION.SDK_INT >= 30) keyCards[index].setStateDescription(labels[index].getText());
            }
            // Capo fret uses the upward interval; the shown shift takes the nearest direction
            var capo = CircleTheory.mod(keys[1].pc() - keys[0].pc());
            // Example: source pc 0 to target pc 9 gives capo 9 and a shift of 9 − 12 = −3. A capo
            // of 6 is not above 6, so it stays +6.
            var shiftValue = capo > 6 ? capo - 12 : capo;
            shift.setText(shiftValue == 0 ? L10n.t("同一个调") : (shiftValue > 0 ? "+" : "−") + Math.abs(shiftValue) + " " + L10n.t("半音"));
            // The grid is rebuilt from scratch on every refresh, since either key may have
            // changed.
            chords.removeAllViews();
            for (var row = 0; row < 2; row++) {
                if (row == 1) chords.addView(arrow(activity, "arrow.down", 18), CircleUi.lp(activity, -1, 26, 2));
                chords.addView(CircleUi.text(activity, L10n.t(row == 0 ? "原和弦" : "移调后"), 13, 0xff827a73, 400),
                        CircleUi.lp(activity, -1, -2, row == 0 ? 0 : 4));
                var width = activity.getResources().getConfiguration().screenWidthDp - 56;
                var columns = width < 308 ? 4 : 7;
                // The grid gets the screen width minus 56 dp; below 308 dp the seven chords wrap
                // into rows of four. The spare width beyond 44 dp per column is shared across the
                // column gaps and clamped to 0..6 dp. At 380 dp wide, width is 324, there are 7
                // columns and the gap is (324 − 308) / 6 = 2.
                var requestedGap = Math.max(0, Math.min(6, (width - columns * 44) / (columns - 1)));
                LinearLayout. LayoutParams params = null;
                LinearLayout line = null;
                for (var degree = 0; degree < 7; degree++) {
                    var column = degree % columns;
                    if (column == 0) {
                        line = ParityUi.row(activity);
                        chords.addView(line, CircleUi.lp(activity, -1, 44, degree == 0 ? 4 : 0));
                    }
                    var chord = keys[row].chord(degree, seventh, false);
                    var button = CircleUi.text(activity,
                            chord.name().replace("°", "dim"), 13, 0xff211d1a, 500);
                    button.setGravity(Gravity.CENTER);
                    button.setSingleLine(true);
                    button.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_SP);
                    // Each side of the background is inset by (6 − gap) / 2 dp, so the gap plus
                    // both insets always leaves 6 dp between visible pills. With a gap of 2 the
                    // inset is 2 dp.
                    var inset = CircleUi.dp(activity, (6 - requestedGap) / 2f);
                    button.setBackground(new InsetDrawable(CircleUi.shape(activity,
                            row == 0 ? 0xffedece9 : 0xffffefe3, 12, 0, 0), inset,
                            CircleUi.dp(activity, 4), inset, CircleUi.dp(activity, 4)));
                    ParityUi.action(button, button.getText().toString(), () -> selectChord.accept(chord));
                    params = new LinearLayout. LayoutParams(0, -1, 1);
                    if (column > 0) params.leftMargin = CircleUi.dp(activity, requestedGap);
                    line.addView(button, params);
                }
                // With four columns the second line holds only three chords. An empty weight-1
                // view fills the fourth slot, so its buttons match the width of those on the first
                // line.
                if (columns == 4) line.addView(new View(activity),
                        new LinearLayout. LayoutParams(0, 1, 1));
            }
            if (capo == 0) capoValue.setText(L10n.t("无需变调夹"));
            else {
                var numberValue = String.valueOf(capo);
                var text = new SpannableString("Capo " + numberValue + " " + L10n.t("品"));
                // Five is the length of "Capo ", so the spans cover just the numeral. For capo 10
                // that is characters 5 to 7, which are enlarged and coloured, while the space and
                // unit after them shrink.
                var numeralEnd = 5 + numberValue.length();
                text.setSpan(new ForegroundColorSpan(ThemePalette.foreground(0xfff47b32)),
                        5, numeralEnd, 0);
                text.setSpan(new RelativeSizeSpan(1.22f), 5, numeralEnd, 0);
                text.setSpan(new RelativeSizeSpan(0.76f), numeralEnd, text.length(), 0);
                capoValue.setText(text);
            }
            // A capo above fret 7 selects the other hint text. Both hints name the source key's
            // tonic.
            capoHint.setText(L10n.t(capo > 7 ? "保持 {0} 调指型，品位较高"
                    : "保持 {0} 调指型，轻松上手").replace("{0}", L10n.keyName(keys[0].tonic())));
            positionText.setText(L10n.t("{0} 指型").replace("{0}", L10n.keyName(keys[0].tonic())));
        };
        for (var li = 0; li < 2; li++) {
            var card = keyCards[li];
            var index = li;
            var label = L10n.t(li == 0 ? "原调" : "目标调");
            ParityUi.action(card, label, () -> {
                var dark = keys[index].minor;
                var names = new String[15];
                // The menu lists fifteen keys, fifths −7 to +7, all in the mode of the card's
                // current key. Slot and fifths differ by 7 in both directions, so the current key
                // is preselected at fifths + 7 and a choice maps back with − 7.
                for (var slot = 0; slot < 15; slot++) {
                    var key = new CircleTheory.Key(slot - 7, dark);
                    names[slot] = L10n.keyName(key.tonic()) + (key.minor ? "m" : "");
                }
                PracticeToolUi.menu(activity, keyCards[index], names, keys[index].fifths + 7,
                        210, IosUi.glass(), IosUi.label(), choice -> {
                            keys[index] = new CircleTheory.Key(choice - 7, dark);
                            refresh.run();
                        });
            });
        }
        // Filled before the sheet is shown, so it never appears with blank labels.
        refresh.run();
        var dialog = IosSheet.show(activity, null, null, L10n.t("完成"), shell, true, null,
                ThemePalette.background(0xfff7f3ed), false, null);
        // The Session needs the shown dialog's views, so it is built after IosSheet.show. For the
        // same reason the fingering button is wired only at this point.
        var session = new Session(dialog, keys, refresh);
        ParityUi.action(position, L10n.t("查看原调指型"), () -> openForm.accept(session));
        return session;
    }

}
