/*
 * Lays out a settings-style page by replacing the activity's content with a header, a weighted
 * scroll view and a padded column. Callers first add a card with section(), then fill it through
 * the row builders (picker, link, toggle, info, action, note, custom), each of which adds a
 * separator before every row except the first. The grouped flag is fixed at construction and
 * changes the typography, card shape, value placement under large fonts, switch styling and picker
 * popup. At most one grouped picker popup is kept in pickerMenu at a time.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

// Builds iOS-style form pages: a top bar over a scrolling column of card sections.
final class IosForm {
  final Activity activity;
  final LinearLayout root;
  final ScrollView scroll;
  final LinearLayout list;
  private final boolean grouped;
  /**
   * The grouped picker popup currently shown; it is replaced on each showPicker call.
   */
  private PopupWindow pickerMenu;

  private static final String BACK_TAG = "navigation.back";

  static IosForm page(Activity activity, String title, boolean libraryChrome, View... actions) {
    return new IosForm(activity, title, libraryChrome, actions);
  }

  static IosForm grouped(Activity activity, String title) {
    return new IosForm(activity, title, true);
  }

  static IosForm modal(Activity activity, String title, String help, Runnable helpSetting) {
    return new IosForm(activity, title, false, help, helpSetting);
  }

  private IosForm(Activity activity, String title, boolean libraryChrome, View... actions) {
    this(activity, title, libraryChrome, null, null, actions);
  }

  private IosForm(Activity activity, String title, boolean libraryChrome, String help, Runnable helpSetting) {
    this(activity, title, libraryChrome, help, helpSetting, new View[0]);
  }

  private int dp(float value) {
    return IosUi.dp(activity, value);
  }

  private IosForm(Activity activity, String title, boolean libraryChrome, String help,
                  Runnable helpSetting, View... actions) {
    this.activity = activity;
    // Grouped styling needs library chrome and no help text, so modal pages are never grouped.
    grouped = libraryChrome && help == null;
    root = IosUi.page(activity);
    FrameLayout header = grouped ? IosUi.libraryBar(activity, title, activity::finish, actions) :
        AndroidNavigation.topBar(activity, title, help == null ? activity::finish : helpSetting, actions);
    if (help != null) header.findViewWithTag(BACK_TAG).setContentDescription(help);
    root.addView(header);
    scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    list = ParityUi.column(activity);
    list.setPadding(dp(16), 0, dp(16), dp(32));
    scroll.addView(list);
    // Zero height with weight 1 makes the scroll view take all the space left under the header.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    activity.setContentView(root);
    // Insets are requested again after setContentView so that the new view tree receives them.
    root.requestApplyInsets();
  }

  void neutralBack() {
    View back = root.findViewWithTag(BACK_TAG);
    // Only a back control that is a ViewGroup whose first child is a Sym is recoloured; any other
    // shape is left untouched.
    if (back instanceof ViewGroup) {
      View child = ((ViewGroup) back).getChildAt(0);
      if (child instanceof IosUi.Sym) ((IosUi.Sym) child).set("chevron.left", IosUi.label());
    }
  }

  LinearLayout section(String title, String footer) {
    if (title != null) {
        TextView h = IosUi.weighted(activity, title, 14, IosUi.secondary(), grouped ? 400 : 600);
      h.setPadding(grouped ? 0 : dp(16), dp(18), dp(16), dp(6));
      if (grouped) h.setAccessibilityHeading(true);
      LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
      // In grouped mode each heading after the first gets a 17dp gap above it; an untitled section
      // gets a 16dp spacer instead.
      if (grouped && list.getChildCount() > 0) hp.topMargin = dp(17);
      list.addView(h, hp);
    } else list.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(16)));
    LinearLayout card = IosUi.card(activity);
    if (grouped) {
      card.setBackground(IosUi.shape(activity, IosUi.cardBg(), 26));
      // The outline follows the rounded 26 background, so shadow and outline clipping match the
      // card corners.
      card.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    }
    list.addView(card, new LinearLayout.LayoutParams(-1, -2));
    if (footer != null) {
      TextView f = IosUi.text(activity, footer, 13, IosUi.secondary(), false);
      f.setPadding(dp(16), dp(8), dp(16), 0);
      list.addView(f, new LinearLayout.LayoutParams(-1, -2));
    }
    return card;
  }

  private LinearLayout row(LinearLayout card) {
    // Adding the separator before every row except the first keeps separators between rows only;
    // show() relies on this pairing.
    if (card.getChildCount() > 0) card.addView(IosUi.separator(activity, 16, 0));
    LinearLayout row = ParityUi.row(activity);
    row.setMinimumHeight(dp(52));
    row.setPadding(dp(16), dp(8), dp(16), dp(8));
    card.addView(row, new LinearLayout.LayoutParams(-1, -2));
    return row;
  }

  private TextView label(String title, int color) {
    return IosUi.text(activity, title, 17, color, false);
  }

  View picker(LinearLayout card, String title, String value, String[] items,
              int selected, IntConsumer choose) {
    LinearLayout row = row(card);
    // titlePlace is either the row itself or a value line stacked under the title; the identity
    // check below tells which layout was chosen.
    LinearLayout titlePlace = valueGroup(row, title, IosUi.label(), value);
    TextView valueView = IosUi.text(activity, value, 17, IosUi.accent(), false);
    if (grouped && titlePlace == row) {
      // On a single line in grouped mode, the value is capped at 40% of the screen width, e.g.
      // 160dp on a 400dp-wide screen, and right-aligned.
      valueView.setMaxWidth(dp(activity.getResources().getConfiguration().screenWidthDp * 0.40f));
      valueView.setGravity(Gravity.END);
    }
    titlePlace.addView(valueView);
    IosUi.Sym chevron = new IosUi.Sym(activity, "chevron.up.down", IosUi.accent());
    chevron.weight(2.4f);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(12), dp(14));
    cp.leftMargin = dp(4);
    titlePlace.addView(chevron, cp);
    IosUi.describe(row, title);
    if (grouped && Build.VERSION.SDK_INT >= 30) row.setStateDescription(value);
    IosUi.press(row, () -> {
      // Grouped pages use the custom popup; others use a PopupMenu whose item ids are the array
      // indices, so choose receives the index of the chosen entry.
      if (grouped) { showPicker(row, items, selected, choose); return; }
      PopupMenu menu = new PopupMenu(activity, valueView, Gravity.END);
      for (int i = 0; i < items.length; i++)
        menu.getMenu().add(0, i, i, items[i]).setCheckable(true).setChecked(i == selected);
      menu.getMenu().setGroupCheckable(0, true, true);
      menu.setOnMenuItemClickListener(item -> { choose.accept(item.getItemId()); return true; });
      menu.show();
    });
    return row;
  }

  private LinearLayout valueGroup(LinearLayout row, String title, int color, String value) {
    TextView titleView = label(title, color);
    // The title and value share one line unless the page is grouped, there is a value and
    // fontScale is at least 1.35. For example, 1.5 puts the value on its own line under the title,
    // and the returned view is then that value line rather than the row.
    if (!grouped || value == null || activity.getResources().getConfiguration().fontScale < 1.35f) {
      row.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
      return row;
    }
    LinearLayout titlePlace = ParityUi.column(activity);
    titlePlace.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout valuePlace = ParityUi.row(activity);
    titlePlace.addView(valuePlace, IosUi.lp(activity, -1, -2, 0, 4, 0, 0));
    row.addView(titlePlace, new LinearLayout.LayoutParams(0, -2, 1));
    return valuePlace;
  }

  private void showPicker(View below, String[] items, int selected, IntConsumer choose) {
    // Any open picker is dismissed first, so repeated taps never stack popups.
    if (pickerMenu != null) pickerMenu.dismiss();
    LinearLayout ml = ParityUi.column(activity);
    for (int i = 0; i < items.length; i++) {
      final int index = i; final boolean current = i == selected;
      LinearLayout item = ParityUi.row(activity);
      item.setMinimumHeight(dp(44));
      item.setPadding(dp(16), dp(6), dp(14), dp(6));
      View check = new IosUi.Sym(activity, "checkmark", IosUi.label());
      // INVISIBLE rather than GONE keeps the checkmark's space, so every item name starts at the
      // same indent.
      check.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
      item.addView(check, new LinearLayout.LayoutParams(dp(16), dp(16)));
      TextView name = IosUi.text(activity, items[i], 17, IosUi.label(), false);
      LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, -2, 1);
      np.setMarginStart(dp(10)); item.addView(name, np);
      item.setSelected(current); IosUi.describe(item, items[i]);
      // pickerMenu is read when the item is tapped, by which time it holds the popup created at
      // the end of this method.
      IosUi.press(item, () -> { pickerMenu.dismiss(); choose.accept(index); });
      ml.addView(item, new LinearLayout.LayoutParams(-1, -2));
    }
    pickerMenu = IosUi.popup(activity, below, ml, 250, -28, -33);
  }

  View link(LinearLayout card, String title, String value, Runnable open) {
    return link(card, title, value, IosUi.label(), open);
  }

  View link(LinearLayout card, String title, String value, int titleColor, Runnable open) {
    LinearLayout row = row(card);
    LinearLayout titlePlace = valueGroup(row, title, titleColor, value);
    if (value != null) {
      TextView valueView = IosUi.text(activity, value, 17, IosUi.accent(), false);
      if (grouped && titlePlace == row) {
        valueView.setMaxWidth(dp(activity.getResources().getConfiguration().screenWidthDp * 0.40f));
        valueView.setGravity(Gravity.END);
      }
      // A stacked value takes the full line width through weight 1; a value on the same line wraps
      // its content before the chevron.
      titlePlace.addView(valueView, titlePlace == row ? new LinearLayout.LayoutParams(-2, -2) : new LinearLayout.LayoutParams(0, -2, 1));
    }
    IosUi.Sym chevron = new IosUi.Sym(activity, "chevron.right", IosUi.tertiary());
    chevron.weight(2.6f);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(12), dp(14));
    // The chevron is always added to the row itself, so it stays at the row's end even when the
    // value is stacked.
    cp.leftMargin = dp(6); row.addView(chevron, cp);
    IosUi.describe(row, title); IosUi.press(row, open); return row;
  }

  View linkIcon(LinearLayout card, String title, String icon, Runnable open) {
    LinearLayout row = (LinearLayout) link(card, title, null, open);
    // The icon is inserted at index 0, ahead of the title; passing a null value means this row is
    // never stacked.
    row.addView(new IosUi.Sym(activity, icon, IosUi.accent()), 0, IosUi.lp(activity, dp(22), dp(22), 0, 0, 12, 0));
    return row;
  }

  View toggle(LinearLayout card, String title, boolean checked, Consumer<Boolean> change) {
    LinearLayout row = row(card);
    row.addView(label(title, IosUi.label()), new LinearLayout.LayoutParams(0, -2, 1));
    Switch toggle = new Switch(activity);
    toggle.setChecked(checked);
    toggle.setThumbTintList(ColorStateList.valueOf(0xffffffff));
    toggle.setTrackTintList(new ColorStateList(
        new int[][] {{android.R.attr.state_checked}, {}}, new int[] {0xff34c759, IosUi.dark() ? 0xff39393d : 0xffe5e5ea}));
    if (grouped) {
      GradientDrawable thumb = IosUi.shape(activity, 0xffffffff, 13);
      thumb.setSize(dp(24), dp(24));
      GradientDrawable trackShape = IosUi.shape(activity, 0xffc6c6c8, 14);
      trackShape.setSize(dp(62), dp(28));
      toggle.setThumbDrawable(thumb);
      toggle.setTrackDrawable(trackShape);
      // Grouped switches get their own rounded thumb and track shapes and a separate unchecked
      // colour, and that tint list is set again after the track drawable is replaced.
      toggle.setTrackTintList(new ColorStateList(
          new int[][] {{android.R.attr.state_checked}, {}},
          new int[] {0xff34c759, IosUi.dark() ? 0xff48484a : 0xffc6c6c8}));
      toggle.setSwitchMinWidth(dp(62));
      toggle.setMinHeight(dp(48));
      toggle.setShowText(false);
      toggle.setSplitTrack(false);
    }
    toggle.setContentDescription(title);
    // The listener is attached after setChecked, so the initial state does not trigger change.
    toggle.setOnCheckedChangeListener((button, value) -> change.accept(value));
    row.addView(toggle);
    return row;
  }

  View info(LinearLayout card, String title, String value) {
    LinearLayout row = row(card);
    row.addView(label(title, IosUi.label()), new LinearLayout.LayoutParams(0, -2, 1));
    TextView valueView = IosUi.text(activity, value, 17, IosUi.secondary(), false);
    // Tabular figures give every digit the same width, so numeric values stay aligned as they
    // change.
    valueView.setFontFeatureSettings("tnum");
    if (grouped) {
      valueView.setMaxWidth(dp(activity.getResources().getConfiguration().screenWidthDp * 0.42f));
      valueView.setGravity(Gravity.END);
    }
    row.addView(valueView);
    return row;
  }

  View action(LinearLayout card, String title, int color, Runnable run) {
    LinearLayout row = row(card);
    row.addView(label(title, color), new LinearLayout.LayoutParams(0, -2, 1));
    IosUi.describe(row, title);
    IosUi.press(row, run);
    return row;
  }

  TextView note(LinearLayout card, String value, int color) {
    LinearLayout row = row(card);
    // Notes drop the 52dp minimum and use their own padding, and the TextView is returned so the
    // caller can update its text later.
    row.setMinimumHeight(0); row.setPadding(dp(16), dp(14), dp(16), dp(14));
    TextView text = IosUi.text(activity, value, 12, color, false);
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); return text;
  }

  LinearLayout custom(LinearLayout card) {
    LinearLayout row = row(card);
    // A vertical row with no gravity leaves the layout of its contents to the caller.
    row.setOrientation(LinearLayout.VERTICAL);
    row.setGravity(Gravity.NO_GRAVITY);
    return row;
  }

  static void show(View field, boolean visible) {
    field.setVisibility(visible ? View.VISIBLE : View.GONE);
    ViewGroup parent = (ViewGroup) field.getParent();
    // The field's neighbour is toggled with it: the previous sibling, such as the separator above
    // a row, or child 1 when the field comes first. For example, a card's first row hides the
    // separator below it, and a field that is its parent's only child toggles alone. The field
    // must already have a ViewGroup parent.
    int index = parent.indexOfChild(field);
    if (index > 0) parent.getChildAt(index - 1).setVisibility(visible ? View.VISIBLE : View.GONE);
    else if (parent.getChildCount() > 1) parent.getChildAt(1).setVisibility(visible ? View.VISIBLE : View.GONE);
  }
}
