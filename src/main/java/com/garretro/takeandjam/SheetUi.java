/*
 * Builds the sheet library's shared interface pieces: badge pills, rounded thumbnails that load on
 * a background pool, selection marks, AlertDialog alerts, confirmations and text prompts, and
 * three sheets for picking tags, managing tags and picking a book. Each sheet builds a column with
 * a "create" card above a list card and hands it to IosSheet.show. The tag sheets redraw their
 * list through a one-element Runnable array, so a row's action can rebuild the list that holds it.
 * Every change goes through the SheetStore passed in, and callers hear of it through their
 * changed, chosen or done callbacks. prompt and rename work as a pair: the prompt's handler
 * returns whether the dialog may close.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Dialogs, pickers and row decorations for sheets. */
final class SheetUi {
  /**
   * Opaque ARGB colours used for the badge pills and for the destructive button in confirm.
   */
  static final int BLUE = 0xFF007aff;
  static final int GREEN = 0xFF34c759;
  static final int RED = 0xFFff3b30;
  /**
   * Shared by every thumbnail call, so at most two store.thumbnail loads run at once and the rest
   * wait in the pool's queue.
   */
  static final ExecutorService IO = Executors.newFixedThreadPool(2);

  private SheetUi() {}

  private static int dp(Context c, float v) {
    return IosUi.dp(c, v);
  }

  /**
   * The 11-size, weight-600 label gets 6dp side and 2dp top/bottom padding, so the pill's width
   * follows the text.
   */
  static TextView pill(Context context, String text, int textColor, int color) {
    TextView pill = IosUi.weighted(context, text, 11, textColor, 600);
    pill.setSingleLine(true);
    pill.setPadding(
        dp(context, 6), dp(context, 2), dp(context, 6), dp(context, 2));
    pill.setBackground(IosUi.shape(context, color, 40));
    return pill;
  }

  /**
   * The row holds zero, one or two pills, with the song pill first. The 4dp gap goes on the
   * recognized pill only when the song pill is in front of it, so a lone recognized pill sits
   * flush at the start.
   */
  static LinearLayout badges(Context context, SheetLibrary.Summary summary) {
    LinearLayout row = ParityUi.row(context);
    if (summary.hasSong()) row.addView(pill(context, L10n.t("带歌曲"), Color.WHITE, BLUE));
    if (summary.recognized) {
      LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(-2, -2);
      pillLp.leftMargin = summary.hasSong() ? dp(context, 4) : 0;
      row.addView(pill(context, L10n.t("已识谱"), Color.WHITE, GREEN), pillLp);
    }
    return row;
  }

  /**
   * Fills the {0} placeholder of the translated pattern; a count of 3 puts "3" where {0} was. If a
   * translation lacks {0}, the count does not appear.
   */
  static String pages(Context context, int count) {
    return L10n.t("{0}页").replace("{0}", String.valueOf(count));
  }

  /**
   * Returns the frame at once with an empty image; the bitmap arrives later from the IO pool.
   */
  static FrameLayout thumbnail(
      Context context, SheetStore store, SheetLibrary.Summary summary, float radiusDp) {
    FrameLayout frame = new FrameLayout(context);
    frame.setBackground(IosUi.shape(context, Color.WHITE, radiusDp));
    ImageView image = new ImageView(context);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
    // The hairline is set as the foreground so it is drawn over the image. Math.max keeps it at
    // least 1px when 0.5dp rounds down to 0, and its colour is a faint white in dark mode and a
    // faint black otherwise.
    GradientDrawable stroke = IosUi.shape(context, Color.TRANSPARENT, radiusDp);
    stroke.setStroke(Math.max(1, dp(context, .5f)), IosUi.dark() ? 0x1affffff : 0x1a000000);
    frame.setForeground(stroke);
    // Clipping follows the outline provider below, which rounds the image's corners to the same
    // radius as the white background.
    frame.setClipToOutline(true);
    frame.setOutlineProvider(
        new ViewOutlineProvider() {
          @Override
          public void getOutline(View view, Outline outline) {
            // Reads the view's current size each time, so the rounded rect matches the frame after
            // layout.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(view.getContext(), radiusDp));
          }
        });
    // The decode runs off the UI thread, and image.post sends the bitmap back to the UI thread to
    // set it. A null bitmap leaves only the white background.
    IO.execute(
        () -> {
          Bitmap bmp = store.thumbnail(summary);
          if (bmp != null) image.post(() -> image.setImageBitmap(bmp));
        });
    return frame;
  }

  /**
   * Draws a filled check when selected and an empty circle otherwise, centred on a 24dp
   * translucent white backing.
   */
  static View selectMark(Context context, boolean selected) {
    FrameLayout wrap = new FrameLayout(context);
    wrap.setBackground(IosUi.shape(context, 0xccffffff, 14));
    wrap.addView(
        new IosUi.Sym(
            context,
            selected ? "checkmark.circle.fill" : "circle",
            selected ? IosUi.accent() : IosUi.secondary()),
        new FrameLayout.LayoutParams(dp(context, 24), dp(context, 24), Gravity.CENTER));
    // Preset FrameLayout params let a caller add the mark to a FrameLayout at 24dp without passing
    // its own size.
    wrap.setLayoutParams(new FrameLayout.LayoutParams(dp(context, 24), dp(context, 24)));
    return wrap;
  }

  /**
   * The OK button has a null listener, so a tap only closes the dialog.
   */
  static void alert(Activity activity, String title, String message) {
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(L10n.t("好"), null)
        .show();
  }

  /** One-shot notice with a title only. */
  static void notice(Activity activity, String title) {
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setPositiveButton(L10n.t("好"), null)
        .show();
  }

  /**
   * run is called only from the positive button; cancel just closes.
   */
  static void confirm(
      Activity activity, String title, String message, String action, Runnable run) {
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(L10n.t("取消"), null)
            .setPositiveButton(action, (d, w) -> run.run())
            .create();
    dialog.show();
    // getButton gives a button only after show(), so the red tint has to follow dialog.show().
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(RED);
  }

  /**
   * Same as the full prompt, with the translated OK as the action label.
   */
  static void prompt(
      Activity activity,
      String title,
      String hint,
      String initial,
      Predicate<String> handler) {
    prompt(activity, title, hint, initial, L10n.t("好"), handler);
  }

  static void prompt(
      Activity activity,
      String title,
      String hint,
      String initial,
      String action,
      Predicate<String> handler) {
    EditText input = new EditText(activity);
    input.setSingleLine(true);
    input.setHint(hint);
    input.setText(initial);
    // Selecting all on focus lets typing replace the initial text.
    input.setSelectAllOnFocus(true);
    FrameLayout wrap = new FrameLayout(activity);
    wrap.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), 0);
    wrap.addView(input, new FrameLayout.LayoutParams(-1, -2));
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(wrap)
            .setNegativeButton(L10n.t("取消"), null)
            .setPositiveButton(action, null)
            .create();
    // The builder's positive listener is null and is replaced here after show, because builder
    // button listeners always close the dialog. The replacement closes it only when handler
    // returns true, so an invalid entry such as a bad tag name leaves the prompt open for
    // correction.
    dialog.setOnShowListener(
        d ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    v -> {
                      if (handler.test(input.getText().toString())) dialog.dismiss();
                    }));
    dialog.show();
  }

  /**
   * A disabled link is drawn at 40% opacity and never gets its action passed to IosUi.press.
   */
  private static TextView link(
      Context context, String text, boolean enabled, Runnable action) {
    TextView label = IosUi.weighted(context, text, 17, IosUi.accent(), 400);
    label.setAlpha(enabled ? 1 : .4f);
    label.setPadding(
        dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
    if (enabled) IosUi.press(label, action);
    return label;
  }

  // ---- tag picker (single song or batch) ----------------------------------

  static void tagPicker(
      Activity activity, SheetStore store, List<String> sheets, Runnable changed) {
    // sheets holds sheet ids. A tag row shows a checkmark when every listed sheet has the tag and
    // a minus when only some do.
    LinearLayout column = ParityUi.column(activity);
    column.setPadding(
        dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 24));
    // A one-slot array lets create and the row actions call rebuild, which is assigned further
    // down.
    Runnable[] rebuild = new Runnable[1];

    LinearLayout input = IosUi.card(activity);
    LinearLayout createRow = ParityUi.row(activity);
    createRow.setPadding(dp(activity, 16), 0, dp(activity, 8), 0);
    EditText editText = new EditText(activity);
    editText.setHint(L10n.t("新建标签"));
    editText.setSingleLine(true);
    editText.setBackground(null);
    editText.setTextSize(17);
    editText.setTextColor(IosUi.label());
    editText.setHintTextColor(IosUi.secondary());
    // Fixed view tag under which this field can be looked up; rows use the "sheets.tag." prefix
    // the same way.
    editText.setTag("sheets.newTag");
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    createRow.addView(editText, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
    TextView createAdd = IosUi.weighted(activity, L10n.t("添加"), 17, IosUi.accent(), 400);
    createAdd.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
    // When createTag returns null, nothing happens and the typed text stays. Otherwise the new tag
    // goes onto every listed sheet, then the field is cleared, the caller is told and the list is
    // redrawn.
    Runnable create =
        () -> {
          SheetLibrary.Tag tag = store.createTag(editText.getText().toString());
          if (tag == null) return;
          store.addTag(tag.id, sheets);
          editText.setText("");
          changed.run();
          rebuild[0].run();
        };
    IosUi.press(createAdd, create);
    // Any editor action, not only Done, runs create. Returning true consumes the action.
    editText.setOnEditorActionListener(
        (v, actionId, event) -> {
          create.run();
          return true;
        });
    createRow.addView(createAdd);
    input.addView(createRow);
    column.addView(input);

    LinearLayout tags = ParityUi.column(activity);
    LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(-1, -2);
    tagLp.topMargin = dp(activity, 20);
    column.addView(tags, tagLp);

    // Redraws the whole list from store.tags() on every call, so the marks always match the store
    // after a toggle or a create.
    rebuild[0] =
        () -> {
          tags.removeAllViews();
          List<SheetLibrary.Tag> all = store.tags();
          // With no tags, the list area stays empty and no card is shown.
          if (all.isEmpty()) return;
          LinearLayout card = IosUi.card(activity);
          for (int i = 0; i < all.size(); i++) {
            SheetLibrary.Tag tag = all.get(i);
            int with = 0;
            // Counts how many listed sheets carry the tag. With 3 sheets and the tag on 2, with is
            // 2, so some is true and allTagged is false: a minus is shown, and a tap adds the tag
            // to all 3. With an empty sheets list, with is 0, which equals the size, so allTagged
            // is true.
            for (String id : sheets) if (store.meta(id).tagIds.contains(tag.id)) with++;
            boolean allTagged = with == sheets.size();
            boolean some = with > 0;
            LinearLayout row = ParityUi.row(activity);
            row.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
            row.addView(
                IosUi.text(activity, tag.name, 17, IosUi.label(), false),
                new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
            ((TextView) row.getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL);
            if (allTagged || some) {
              row.addView(
                  new IosUi.Sym(
                      activity,
                      allTagged ? "checkmark" : "minus",
                      allTagged ? IosUi.accent() : IosUi.secondary()),
                  new LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20)));
            }
            IosUi.press(
                row,
                () -> {
                  // A fully tagged selection loses the tag from all sheets. A partly tagged or
                  // untagged selection gains it on all of them.
                  if (allTagged) store.removeTag(tag.id, sheets);
                  else store.addTag(tag.id, sheets);
                  changed.run();
                  rebuild[0].run();
                });
            row.setTag("sheets.tag." + tag.name);
            card.addView(row);
            // Separators go only between rows, never after the last one.
            if (i < all.size() - 1) card.addView(IosUi.separator(activity, 16, 0));
          }
          tags.addView(card);
        };
    rebuild[0].run();

    // The title shows the sheet count only when more than one sheet is being tagged.
    String title =
        sheets.size() > 1
            ? L10n.t("给 {0} 个歌谱加标签").replace("{0}", String.valueOf(sheets.size()))
            : L10n.t("标签");
    IosSheet.show(activity, title, null, L10n.t("完成"), column, false, null);
  }

  // ---- manage tags ---------------------------------------------------------

  static void tagManager(Activity activity, SheetStore store, Runnable changed) {
    // Unlike tagPicker, create here ignores createTag's result and always clears the field, tells
    // the caller and redraws the list.
    LinearLayout column = ParityUi.column(activity);
    column.setPadding(
        dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 24));
    Runnable[] rebuild = new Runnable[1];

    LinearLayout input = IosUi.card(activity);
    LinearLayout createRow = ParityUi.row(activity);
    createRow.setPadding(dp(activity, 16), 0, dp(activity, 8), 0);
    EditText editText = new EditText(activity);
    editText.setHint(L10n.t("新建标签"));
    editText.setSingleLine(true);
    editText.setBackground(null);
    editText.setTextSize(17);
    editText.setTextColor(IosUi.label());
    editText.setHintTextColor(IosUi.secondary());
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    createRow.addView(editText, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
    TextView createAdd = IosUi.weighted(activity, L10n.t("添加"), 17, IosUi.accent(), 400);
    createAdd.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
    Runnable create =
        () -> {
          store.createTag(editText.getText().toString());
          editText.setText("");
          changed.run();
          rebuild[0].run();
        };
    IosUi.press(createAdd, create);
    editText.setOnEditorActionListener(
        (v, actionId, event) -> {
          create.run();
          return true;
        });
    createRow.addView(createAdd);
    input.addView(createRow);
    column.addView(input);

    LinearLayout tags = ParityUi.column(activity);
    LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(-1, -2);
    tagLp.topMargin = dp(activity, 20);
    column.addView(tags, tagLp);

    rebuild[0] =
        () -> {
          tags.removeAllViews();
          List<SheetLibrary.Tag> all = store.tags();
          // With no tags, a 120dp centred placeholder takes the list's place and the hint below is
          // left out.
          if (all.isEmpty()) {
            TextView empty =
                IosUi.text(activity, L10n.t("还没有标签"), 17, IosUi.secondary(), false);
            empty.setGravity(Gravity.CENTER);
            tags.addView(empty, new LinearLayout.LayoutParams(-1, dp(activity, 120)));
            return;
          }
          // One pass over all sheets per tag gives each row's usage count, read from
          // Summary.tagIds.
          List<SheetLibrary.Summary> allSheets = store.sheets();
          LinearLayout card = IosUi.card(activity);
          for (int i = 0; i < all.size(); i++) {
            SheetLibrary.Tag tag = all.get(i);
            int count = 0;
            for (SheetLibrary.Summary s : allSheets) if (s.tagIds.contains(tag.id)) count++;
            LinearLayout row = ParityUi.row(activity);
            row.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
            TextView name = IosUi.text(activity, tag.name, 17, IosUi.label(), false);
            name.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(name, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
            row.addView(
                IosUi.text(activity, String.valueOf(count), 17, IosUi.secondary(), false));
            // A tap opens a two-item list. Index 0 opens the rename prompt; any other index
            // deletes the tag at once, then notifies and redraws.
            IosUi.press(
                row,
                () ->
                    new AlertDialog.Builder(activity)
                        .setItems(
                            L10n.labels(new String[] {"重命名", "删除"}),
                            (d, which) -> {
                              if (which == 0) {
                                // The caller is told and the list redrawn only after a successful
                                // rename, because rename calls done only then.
                                rename(activity, store, tag, () -> {
                                  changed.run();
                                  rebuild[0].run();
                                });
                              } else {
                                store.deleteTag(tag.id);
                                changed.run();
                                rebuild[0].run();
                              }
                            })
                        .show());
            card.addView(row);
            if (i < all.size() - 1) card.addView(IosUi.separator(activity, 16, 0));
          }
          tags.addView(card);
          TextView hint =
              IosUi.text(
                  activity,
                  L10n.t("删除标签不会删除歌谱。"),
                  13,
                  IosUi.secondary(),
                  false);
          hint.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), 0);
          // The note is added after the card, so it sits below the tag list.
          tags.addView(hint);
        };
    rebuild[0].run();

    IosSheet.show(activity, L10n.t("管理标签"), null, L10n.t("完成"), column, false, null);
  }

  /**
   * When renameTag returns false, an alert is shown and false keeps the prompt open with the typed
   * name. On success, done runs and true closes the prompt.
   */
  private static void rename(Activity activity, SheetStore store, SheetLibrary.Tag tag, Runnable done) {
    prompt(
        activity,
        L10n.t("重命名标签"),
        L10n.t("标签名称"),
        tag.name,
        name -> {
          if (!store.renameTag(tag.id, name)) {
            alert(activity, L10n.t("重命名标签"), L10n.t("标签名称无效或已存在"));
            return false;
          }
          done.run();
          return true;
        });
  }

  // ---- book picker ---------------------------------------------------------

  static void bookPicker(
      Activity activity,
      SheetStore store,
      String title,
      String currentId,
      Runnable changed,
      Consumer<String> chosen) {
    // holder is filled after IosSheet.show returns, and create and the row actions read it to
    // close the sheet.
    LinearLayout column = ParityUi.column(activity);
    column.setPadding(
        dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 24));
    Dialog[] holder = new Dialog[1];

    LinearLayout input = IosUi.card(activity);
    LinearLayout createRow = ParityUi.row(activity);
    createRow.setPadding(dp(activity, 16), 0, dp(activity, 8), 0);
    EditText editText = new EditText(activity);
    editText.setHint(L10n.t("新建歌本"));
    editText.setSingleLine(true);
    editText.setBackground(null);
    editText.setTextSize(17);
    editText.setTextColor(IosUi.label());
    editText.setHintTextColor(IosUi.secondary());
    editText.setTag("books.newBook");
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    createRow.addView(editText, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
    TextView createAdd = IosUi.weighted(activity, L10n.t("添加"), 17, IosUi.accent(), 400);
    createAdd.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
    Runnable create =
        () -> {
          // When createBook returns null, the sheet stays open. Otherwise the new book is reported
          // through chosen and the sheet is closed, so the list below never needs a rebuild.
          SheetLibrary.Book book = store.createBook(editText.getText().toString());
          if (book == null) return;
          chosen.accept(book.id);
          holder[0].dismiss();
        };
    IosUi.press(createAdd, create);
    // The Add button is dimmed to 40% while the cleaned name is empty. Only its look changes, and
    // the press handler stays in place.
    createAdd.setAlpha(
        SheetLibrary.Index.cleanedBookName(editText.getText().toString()).isEmpty() ? .4f : 1);
    editText.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

          // Rechecks the cleaned name on every edit to keep the dimming current.
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            createAdd.setAlpha(
                SheetLibrary.Index.cleanedBookName(s.toString()).isEmpty() ? .4f : 1);
          }

          public void afterTextChanged(Editable s) {}
        });
    editText.setOnEditorActionListener(
        (v, actionId, event) -> {
          create.run();
          return true;
        });
    createRow.addView(createAdd);
    input.addView(createRow);
    column.addView(input);

    LinearLayout books = IosUi.card(activity);
    List<SheetLibrary.Book> all = store.books();
    for (int i = 0; i < all.size(); i++) {
      SheetLibrary.Book book = all.get(i);
      LinearLayout row = ParityUi.row(activity);
      row.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
      TextView name = IosUi.text(activity, book.name, 17, IosUi.label(), false);
      name.setGravity(Gravity.CENTER_VERTICAL);
      name.setSingleLine(true);
      name.setEllipsize(TextUtils.TruncateAt.END);
      row.addView(name, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
      // Each row shows the book's sheet count from store.sheetCount.
      TextView count =
          IosUi.text(activity, String.valueOf(store.sheetCount(book.id)), 13, IosUi.secondary(), false);
      LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(-2, -2);
      countLp.leftMargin = dp(activity, 8);
      row.addView(count, countLp);
      // Only the current book gets a checkmark. A null currentId marks no row, because
      // equals(null) is false.
      if (book.id.equals(currentId)) {
        LinearLayout.LayoutParams checkLp =
            new LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20));
        checkLp.leftMargin = dp(activity, 8);
        row.addView(new IosUi.Sym(activity, "checkmark", IosUi.accent()), checkLp);
      }
      IosUi.press(
          row,
          () -> {
            chosen.accept(book.id);
            holder[0].dismiss();
          });
      // Rows can be found by the "books.pick." tag plus the book name, and are described by that
      // name for accessibility.
      row.setTag("books.pick." + book.name);
      IosUi.describe(row, book.name);
      books.addView(row);
      if (i < all.size() - 1) books.addView(IosUi.separator(activity, 16, 0));
    }
    LinearLayout.LayoutParams booksLp = new LinearLayout.LayoutParams(-1, -2);
    booksLp.topMargin = dp(activity, 20);
    column.addView(books, booksLp);

    // The sheet has a cancel label and no done label, so leaving happens by cancelling, picking a
    // row or creating a book.
    Dialog dialog = IosSheet.show(activity, title, L10n.t("取消"), null, column, false, null);
    holder[0] = dialog;
    // When changed is not null, it runs on every dismissal: after a pick or a create, where chosen
    // has already run, and after a cancel.
    if (changed != null) dialog.setOnDismissListener(d -> changed.run());
  }

  // ---- notes ---------------------------------------------------------------

  static void noteEditor(
      Activity activity, SheetStore store, String sheetId, Runnable done) {
    // Starts from the stored note. Only the save callback writes it back, so cancelling leaves the
    // stored note unchanged.
    EditText note = new EditText(activity);
    note.setText(store.meta(sheetId).note);
    note.setGravity(Gravity.TOP | Gravity.START);
    note.setBackground(null);
    note.setTextSize(17);
    note.setTextColor(IosUi.label());
    // A text class with the multi-line flag lets the Enter key add new lines instead of ending the
    // input.
    note.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    note.setPadding(
        dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
    // A minimum of 220dp keeps the field tall when the note is short or empty.
    note.setMinHeight(dp(activity, 220));
    IosSheet.show(
        activity,
        L10n.t("备注"),
        L10n.t("取消"),
        L10n.t("保存"),
        note,
        false,
        () -> {
          // The whole field is written back as the sheet's note before done runs.
          store.setNote(sheetId, note.getText().toString());
          done.run();
        });
  }
}
