/*
 * Builds the arrangement sheets of the score studio. It loads a performance plan (genre, seed,
 * global instruments, sections and a play order) from the web page through
 * window.scoreStudioBridge, shows it in stacked sheet dialogs and writes every edit back. Edits go
 * through change: it mutates the in-memory plan, repaints all open pages at once and sends the
 * whole plan with setPerformance. A revision counter lets only the newest reply reload the plan,
 * the resolved instruments and the automatic flags. Each open sheet is a Page whose fill rebuilds
 * its body from the current plan, so sheets stay consistent when another sheet commits. Sections
 * are contiguous bar ranges (start counted from zero, end exclusive), and order entries point at
 * sections by id.
 */
package com.garretro.takeandjam;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * show builds a fresh instance each time, and every sheet it opens shares that instance's plan,
 * page stack and revision counter.
 */
final class ScoreArrangementPanel {
  /**
   * GENRES and GENRE_TITLES are parallel arrays: the same index gives the stored genre key and its
   * localization key. genreTitle and the style picker rely on that alignment.
   */
  private static final String[] GENRES = { "ballad", "pop", "rock", "funk", "jazz", "latin", "electronic" };
  private static final String[] GENRE_TITLES = { "抒情", "流行", "摇滚", "放克", "爵士", "拉丁", "电子" };
  /**
   * ROLES and ROLE_TITLES are parallel too. The role index is also what is passed to
   * LocalInstrumentCatalog.choices and used for the palette array in rollStyle, so reordering them
   * changes which instrument each role gets.
   */
  private static final String[] ROLES = { "melody", "chord", "drum", "bass" };
  private static final String[] ROLE_TITLES = { "旋律", "和弦", "鼓", "贝斯" };
  private final ScoreStudioActivity activity;
  /**
   * Stack of sheets currently open, in opening order. The main sheet is first, which fillMain
   * depends on, and each page removes itself when its dialog is dismissed.
   */
  private final ArrayList<Page> pages = new ArrayList<>();
  private final Random random = new Random();
  /**
   * plan is the editable performance object. resolved and automatic are per-entry results from the
   * page, aligned by index with the order array and replaced on every refresh.
   */
  private JSONObject plan;
  private JSONArray resolved = new JSONArray(), automatic = new JSONArray();
  /**
   * bars is the score length, and revision numbers each write so late replies can be dropped. take
   * only changes the tag on the version label, so the tag differs after each reroll or genre
   * change.
   */
  private int bars, revision, take;
  /**
   * Genre the page inferred for the score, shown next to Auto; falls back to pop.
   */
  private String inferredGenre = "pop";
  /**
   * When true, order rows show move and remove buttons instead of opening the entry sheet.
   */
  private boolean editingOrder;
  private ScoreArrangementPanel(ScoreStudioActivity activity) { this.activity = activity; }

  /**
   * Entry point: reads the current performance document from the page, and builds a panel and
   * opens the main sheet only after it parses. A parse or JSON error is shown as a message and no
   * sheet opens.
   */
  static void show(ScoreStudioActivity activity) {
    activity.call("window.scoreStudioBridge.performance()", value -> {
      try {
        ScoreArrangementPanel panel = new ScoreArrangementPanel(activity);
        panel.refresh(new JSONObject((String) value));
        panel.openMain();
      } catch (Exception error) { activity.message(error.getMessage()); }
    });
  }

  /**
   * Replaces the panel's state from a bridge document. performance and bars are required and throw
   * when absent; resolved, automatic and inferredGenre default to empty arrays and pop. The
   * literal text null is treated like a missing genre.
   */
  private void refresh(JSONObject document) throws JSONException {
    plan = document.getJSONObject("performance");
    bars = document.getInt("bars");
    resolved = document.optJSONArray("resolved") == null ? new JSONArray() : document.getJSONArray("resolved");
    automatic = document.optJSONArray("automatic") == null ? new JSONArray() : document.getJSONArray("automatic");
    String genre = document.optString("inferredGenre", "");
    inferredGenre = genre.isEmpty() || genre.equals("null") ? "pop" : genre;
  }

  /**
   * Both return the plan's own array when present, so callers that change the result change the
   * plan in place. A missing key yields a new empty array that is not attached to the plan.
   */
  private JSONArray sections() { return plan.optJSONArray("sections") == null ? new JSONArray() : plan.optJSONArray("sections"); }
  private JSONArray order() { return plan.optJSONArray("order") == null ? new JSONArray() : plan.optJSONArray("order"); }
  /**
   * Linear search by id: section returns null and sectionIndex returns -1 when nothing matches,
   * and the first match wins if ids repeat.
   */
  private JSONObject section(String id) {
    JSONArray list = sections();
    for (int index = 0; index < list.length(); index++) if (list.optJSONObject(index).optString("id").equals(id)) return list.optJSONObject(index);
    return null;
  }
  private int sectionIndex(String id) {
    JSONArray list = sections();
    for (int index = 0; index < list.length(); index++) if (list.optJSONObject(index).optString("id").equals(id)) return index;
    return -1;
  }
  /**
   * start is zero-based and end exclusive, so a section with start 0 and end 8 has length 8 and
   * displays as 1–8.
   */
  private static int length(JSONObject section) { return section.optInt("end") - section.optInt("start"); }
  private static String barRange(JSONObject section) { return (section.optInt("start") + 1) + "–" + section.optInt("end"); }
  /**
   * Localizes key first and then fills {0}, {1} and so on with the values in order, so t("{0}
   * 个段落", 3) puts 3 in place of {0} in the translated text. Placeholders without a value stay as
   * they are.
   */
  private String t(String key, Object... values) {
    String value = L10n.t(key);
    for (int index = 0; index < values.length; index++) value = value.replace("{" + index + "}", String.valueOf(values[index]));
    return value;
  }
  /**
   * Sum of section lengths over every order entry, counting repeats; entries whose section id no
   * longer exists add nothing. With sections A of 8 bars and B of 4 bars and order A, B, A, the
   * result is 20.
   */
  private int playedBars() {
    int total = 0; JSONArray array = order();
    for (int index = 0; index < array.length(); index++) {
      JSONObject section = section(array.optJSONObject(index).optString("section"));
      if (section != null) total += length(section);
    }
    return total;
  }
  /**
   * Builds a short label from the roles that have an instrument, in ROLES order, joined by a
   * middle dot, plus the ambient label when ambient is auto, strings or harp. No roles and no
   * ambient gives the silent label, and a null object gives an empty string.
   */
  private static String summary(JSONObject instruments, ScoreStudioActivity activity) {
    if (instruments == null) return "";
    ArrayList<String> names = new ArrayList<>();
    for (int index = 0; index < ROLES.length; index++) if (!instruments.optString(ROLES[index]).isEmpty()) names.add(L10n.t(ROLE_TITLES[index]));
    String ambient = instruments.optString("ambient");
    if (ambient.equals("auto") || ambient.equals("strings") || ambient.equals("harp")) names.add(L10n.t("氛围音"));
    return names.isEmpty() ? L10n.t("静音") : String.join(" · ", names);
  }
  /**
   * Runnable that may throw checked exceptions, so JSON edits can be passed as lambdas.
   */
  private interface Throwing { void run() throws Exception; }
  /**
   * Runs the operation and turns any exception into a message instead of letting it escape the UI
   * callback.
   */
  private void guard(Throwing operation) {
    try { operation.run(); } catch (Exception error) { activity.message(error.getMessage()); }
  }
  /**
   * Increments revision before anything else, so a reply to an earlier commit or reload no longer
   * matches. It then repaints open pages from the local plan right away, before the page answers.
   */
  private void commit() {
    // Responses for older revisions are ignored.
    int token = ++revision; refreshPages();
    // The whole plan is sent as a quoted JS string literal, and a non-empty reply other than null
    // is error text. Either way the plan is then fetched back, so the sheets reflect the page's
    // copy after success or failure.
    activity.call("window.scoreStudioBridge.setPerformance(" + JSONObject.quote(plan.toString()) + ")", value -> {
      if (token != revision) return;
      String error = value instanceof String ? (String) value : "";
      if (!error.isEmpty() && !error.equals("null")) { activity.message(error); reload(token, true); }
      else reload(token, false);
    });
  }
  /**
   * Fetches the performance again and repaints all pages, but only if no newer write started in
   * the meantime; token is the revision of the write that triggered it.
   */
  private void reload(int token, boolean failed) {
    activity.call("window.scoreStudioBridge.performance()", value -> {
      if (token != revision) return;
      try { refresh(new JSONObject((String) value)); refreshPages(); }
      catch (Exception error) { activity.message(error.getMessage()); }
    });
  }
  /**
   * Shared wrapper for every edit: the mutation runs first, and commit follows only if it did not
   * throw. An early return inside the mutation still commits the unchanged plan.
   */
  private void change(Throwing operation) { guard(() -> { operation.run(); commit(); }); }
  // Picks a new seed whose displayed version number differs from the current one.
  private int freshSeed(int current) {
    // nextInt(2147483646) + 1 keeps the seed between 1 and 2147483646. The label shows seed % 900
    // + 100, so a clash is nudged by one: current 1234 and new 2134 both give 334, so 2135 is used
    // instead. At the top value the seed steps down, keeping it in range.
    int seed = random.nextInt(2147483646) + 1;
    if (current > 0 && seed % 900 == current % 900) seed += (seed == 2147483646 ? -1 : 1);
    return seed;
  }
  /**
   * Choosing the genre already in the plan does nothing. An empty genre removes the key, which the
   * main sheet shows as Auto. Any change also draws a fresh seed and bumps take.
   */
  private void setGenre(String genre) {
    if (plan.optString("genre").equals(genre)) return;
    change(() -> {
      if (genre.isEmpty()) plan.remove("genre"); else plan.put("genre", genre);
      plan.put("seed", freshSeed(plan.optInt("seed"))); ++take;
    });
  }
  /**
   * Keeps the genre and only draws a new seed.
   */
  private void reroll() { change(() -> { plan.put("seed", freshSeed(plan.optInt("seed"))); ++take; }); }
  private void setGlobal(JSONObject instruments) { change(() -> plan.put("global", instruments)); }
  /**
   * Swaps the entry at index with its neighbour at index + offset and marks the order as
   * customized. A destination outside the array leaves the order untouched.
   */
  private void moveOrder(int index, int offset) {
    change(() -> {
      JSONArray array = order();
      int destination = index + offset;
      if (destination < 0 || destination >= array.length()) return;
      Object value = array.get(destination);
      array.put(destination, array.get(index));
      array.put(index, value);
      plan.put("orderCustomized", true);
    });
  }

  /**
   * The last remaining entry can't be removed. The check runs before change, so nothing is
   * committed in that case.
   */
  private void removeOrder(int index) {
    if (order().length() <= 1) { activity.message(L10n.t("请添加演奏段落")); return; }
    change(() -> { order().remove(index); plan.put("orderCustomized", true); });
  }
  /**
   * Appends a new entry in section mode with a fresh lowercase UUID, unless the section id is
   * unknown or the played total would exceed 512 bars. With 500 bars already played, a 16-bar
   * section gives 516 and is refused.
   */
  private void addOrder(String sectionId) {
    JSONObject section = section(sectionId);
    if (section == null) return;
    if (playedBars() + length(section) > 512) {
      activity.message(L10n.t("演奏顺序最多512小节"));
      return;
    }
    change(() -> { order().put(new JSONObject().put("id", UUID.randomUUID().toString().toLowerCase()).put("section", sectionId).put("mode", "section")); plan.put("orderCustomized", true); });
  }

  /**
   * setMode only changes mode and leaves any earlier custom instruments on the entry; setCustom
   * stores the instruments and switches to custom.
   */
  private void setMode(int index, String mode) { change(() -> order().getJSONObject(index).put("mode", mode)); }
  private void setCustom(int index, JSONObject instruments) { change(() -> order().getJSONObject(index).put("mode", "custom").put("instruments", instruments)); }
  /**
   * Null clears the section's own instruments, so it inherits the global ones. Either way the
   * automatic flag is dropped, so any manual edit ends automatic progression for that section. An
   * unknown id still commits the unchanged plan.
   */
  private void setSectionInstruments(String id, JSONObject instruments) {
    change(() -> {
      JSONObject section = section(id);
      if (section == null) return;
      if (instruments == null) section.remove("instruments"); else section.put("instruments", instruments);
      section.remove("automatic");
    });
  }
  /**
   * Validates a new name and range for a section and, if valid, commits it while moving the
   * neighbouring boundaries. Returns null on success or for an unknown id, otherwise the localized
   * error text for the caller to show.
   */
  private String update(String id, String name, int start, int end) {
    int index = sectionIndex(id);
    if (index < 0) return null;
    JSONArray list = sections();
    int lastIndex = list.length() - 1;
    // The first section must keep start 0 and the last must keep its end. Other starts must stay
    // above the previous start, and other ends below the next end, so each neighbour keeps at
    // least one bar. With sections 0–8, 8–16, 16–24, moving the middle one to 6–18 passes and
    // leaves 0–6, 6–18, 18–24.
    boolean contiguous = start < end && ((index == 0) ? start == 0 : start > list.optJSONObject(index - 1).optInt("start")) &&
      ((index == lastIndex) ? end == list.optJSONObject(index).optInt("end") : end < list.optJSONObject(index + 1).optInt("end"));
    if (!contiguous) return L10n.t("每段至少保留一小节，范围须连续。");
    // A blank name falls back to the numbered default built from the section's position.
    String clean = name.trim();
    change(() -> {
      JSONObject section = list.getJSONObject(index);
      section.put("name", clean.isEmpty() ? t("段落{0}", index + 1) : clean).put("start", start).put("end", end);
      if (index > 0) list.getJSONObject(index - 1).put("end", start);
      if (index < lastIndex) list.getJSONObject(index + 1).put("start", end);
    });
    return null;
  }
  /**
   * Splits a section at an absolute zero-based bar. With start 0 and end 8, bar 4 leaves the
   * original as 0–4 and inserts a copy as 4–8 right after it. Bars on or outside the section
   * bounds are ignored.
   */
  private void split(String id, int absoluteBar) {
    change(() -> {
      int index = sectionIndex(id); JSONArray list = sections();
      if (index < 0) return;
      JSONObject section = list.getJSONObject(index);
      if (absoluteBar <= section.getInt("start") || absoluteBar >= section.getInt("end")) return;
      // The copy starts from a JSON round trip of the section, so it keeps the instruments and
      // automatic flag. It gets a new id and a name numbered after the current section count.
      JSONObject inserted = new JSONObject(section.toString())
        .put("id", UUID.randomUUID().toString().toLowerCase())
        .put("name", t("段落{0}", list.length() + 1)).put("start", absoluteBar);
      String originalId = section.getString("id");
      section.put("end", absoluteBar);
      // The section list is rebuilt rather than edited in place, so the new section lands directly
      // after the original.
      JSONArray newSections = new JSONArray();
      for (int offset = 0; offset < list.length(); offset++) {
        newSections.put(list.get(offset)); if (offset == index) newSections.put(inserted);
      }
      plan.put("sections", newSections);
      // Every entry of the original gains a copy right after it that points at the new section,
      // with the same mode and instruments, so the played length is unchanged. Order A, B, A with
      // A split becomes A, A', B, A, A'.
      JSONArray oldOrder = order(), newOrder = new JSONArray();
      for (int offset = 0; offset < oldOrder.length(); offset++) {
        JSONObject occurrence = oldOrder.getJSONObject(offset);
        newOrder.put(occurrence);
        if (occurrence.optString("section").equals(originalId)) newOrder.put(new JSONObject(occurrence.toString()).put("id", UUID.randomUUID().toString().toLowerCase()).put("section", inserted.getString("id")));
      }
      plan.put("order", newOrder);
    });
  }
  /**
   * Merges a section into the one before it; the earlier section keeps its name and instruments
   * and takes over the later end. The first section or an unknown id can't be merged.
   */
  private void mergeWithPrevious(String id) {
    change(() -> {
      int index = sectionIndex(id); JSONArray list = sections();
      if (index <= 0) return;
      JSONObject current = list.getJSONObject(index), previous = list.getJSONObject(index - 1);
      previous.put("end", current.getInt("end")); list.remove(index);
      JSONArray orderValue = order();
      // Walks backwards so removals don't shift entries still to be checked. An entry of the
      // merged section is dropped only when it directly follows an entry of the previous section
      // and both are in section mode, since the extended previous section already plays those
      // bars.
      for (int offset = orderValue.length() - 1; offset > 0; offset--) {
        JSONObject later = orderValue.getJSONObject(offset), prior = orderValue.getJSONObject(offset - 1);
        if (later.optString("section").equals(current.getString("id")) && prior.optString("section").equals(previous.getString("id")) && later.optString("mode").equals("section") && prior.optString("mode").equals("section")) orderValue.remove(offset);
      }
      // Remaining references, such as custom entries or ones that didn't follow the previous
      // section, are retargeted to the previous section. Order A, B, B(custom) becomes A,
      // A(custom).
      for (int offset = 0; offset < orderValue.length(); offset++) if (orderValue.getJSONObject(offset).optString("section").equals(current.getString("id"))) orderValue.getJSONObject(offset).put("section", previous.getString("id"));
    });
  }
  /**
   * Asks the page for a freshly generated plan. An empty or null reply is reported and the plan is
   * kept; otherwise the reply replaces the whole plan and is committed like any edit.
   */
  private void regenerate() {
    activity.call("window.scoreStudioBridge.regenerate()", value -> guard(() -> {
      String raw = value instanceof String ? (String) value : "";
      if (raw.isEmpty() || raw.equals("null")) { activity.message(L10n.t("无法生成演奏设置，请校对谱面后重试。")); return; }
      plan = new JSONObject(raw);
      commit();
    }));
  }
  /**
   * dialog is still null while fill runs for the first time, because the body is filled before the
   * sheet is shown.
   */
  private final class Page { Dialog dialog; LinearLayout body; Runnable fill; }
  /**
   * holder receives the page before the first fill, so fill lambdas can reach their own body
   * through holder[0]. fill always clears the body first and reports errors through guard, so it
   * can be rerun any number of times. confirm, when given, is handed to the sheet; pages with
   * their own save logic pass null and rewire the button afterwards.
   */
  private Page openPage(Page[] holder, String title, String cancel, String primary, Runnable confirm, Throwing fill) {
    Page page = new Page(); holder[0] = page;
    page.body = ScoreDialogs.content(activity);
    page.fill = () -> { page.body.removeAllViews(); guard(fill); };
    pages.add(page); page.fill.run();
    page.dialog = IosSheet.show(activity, title, cancel, primary, page.body, true, confirm);
    page.dialog.setOnDismissListener(value -> pages.remove(page));
    return page;
  }
  /**
   * Iterates over a copy because a fill may dismiss its own sheet, which removes it from pages.
   * Pages whose dialog exists but isn't showing are skipped.
   */
  private void refreshPages() {
    for (Page page : new ArrayList<>(pages)) if (page.dialog == null || page.dialog.isShowing()) page.fill.run();
  }
  /**
   * Dismissing triggers the listener set in openPage, which takes the page off the stack.
   */
  private void dismissTop(Page page) { if (page.dialog != null) page.dialog.dismiss(); }
  /**
   * Adds a card to parent with the given top margin in dp and returns it, so rows can be added to
   * it.
   */
  private LinearLayout card(LinearLayout parent, int topPadding) {
    LinearLayout value = ScoreDialogs.card(activity);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = activity.dp(topPadding);
    parent.addView(value, params); return value;
  }
  /**
   * Secondary note under a card, inset to line up with the row text.
   */
  private TextView footer(LinearLayout parent, String text, int color) {
    TextView value = IosUi.text(activity, text, 13, color, false); value.setPadding(activity.dp(16), activity.dp(7), activity.dp(16), 0);
    parent.addView(value); return value;
  }
  private TextView chevron() { return IosUi.text(activity, "›", 22, IosUi.tertiary(), false); }
  /**
   * Standard row: a title with an optional subtitle below it, an optional accessory at the end,
   * and a press action that also makes the title the row's accessibility description. Toggles get
   * a fixed size so they don't stretch, and rows without an action aren't pressable.
   */
  private LinearLayout line(String title, String subtitle, View accessory, Runnable action) {
    LinearLayout row = ParityUi.row(activity); row.setGravity(16);
    row.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
    row.setMinimumHeight(activity.dp(50));
    LinearLayout labels = ParityUi.column(activity);
    labels.addView(IosUi.text(activity, title, 17, IosUi.label(), false));
    if (subtitle != null && !subtitle.isEmpty()) {
      TextView detail = IosUi.text(activity, subtitle, 13, IosUi.secondary(), false);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.topMargin = activity.dp(2);
      labels.addView(detail, params);
    }
    row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    if (accessory instanceof ScoreDialogs.Toggle) row.addView(accessory, new LinearLayout.LayoutParams(activity.dp(66), activity.dp(40)));
    else if (accessory != null) row.addView(accessory);
    if (action != null) { IosUi.press(row, action); IosUi.describe(row, title); }
    return row;
  }
  /**
   * Row whose accessory is a checkmark, shown only when active.
   */
  private LinearLayout check(String title, String subtitle, boolean active, Runnable action) {
    return line(title, subtitle, active ? IosUi.weighted(activity, "✓", 18, IosUi.accent(), 600) : null, action);
  }
  /**
   * Row with a number and minus and plus buttons. A button is live only when the row is enabled
   * and the next value stays within minimum and maximum; otherwise it is greyed and not pressable.
   * change receives the new value, not the offset.
   */
  private LinearLayout stepper(String title, int value, int minimum, int maximum, boolean enabled, Consumer<Integer> change) {
    LinearLayout row = ParityUi.row(activity); row.setGravity(16);
    row.setPadding(activity.dp(16), 0, activity.dp(8), 0); row.setMinimumHeight(activity.dp(50));
    row.addView(IosUi.text(activity, title, 17, enabled ? IosUi.label() : IosUi.tertiary(), false), new LinearLayout.LayoutParams(0, -2, 1));
    TextView number = IosUi.text(activity, String.valueOf(value), 17, IosUi.secondary(), false);
    number.setPadding(0, 0, activity.dp(8), 0); row.addView(number);
    for (int offset : new int[]{-1, 1}) {
      boolean canChange = enabled && value + offset >= minimum && value + offset <= maximum;
      TextView button = IosUi.weighted(activity, offset < 0 ? "−" : "＋", 20, canChange ? IosUi.accent() : IosUi.tertiary(), 600);
      button.setGravity(Gravity.CENTER);
      button.setContentDescription(L10n.t(offset < 0 ? "降低" : "提高") + " " + title);
      if (canChange) IosUi.press(button, () -> change.accept(value + offset));
      row.addView(button, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(44)));
    }
    return row;
  }
  /**
   * Opens the main sheet and watches the AI document. A different AI id closes the sheet, while a
   * change of AI work or of the AI selection refills it; the remembered values make other updates
   * no-ops.
   */
  private void openMain() {
    Page[] holder = new Page[1];
    Page page = openPage(holder, L10n.t("演奏编排"), null, L10n.t("完成"), null, this::fillMain);
    // work and done are arrays so the observer lambda can update them.
    String ai = activity.aiId(); final String[] work = {activity.aiWork()}; final boolean[] done = {activity.aiSelected()};
    activity.observeAiDocument(page.body, () -> {
      if (!ai.equals(activity.aiId())) { dismissTop(page); return; }
      if (work[0].equals(activity.aiWork()) && done[0] == activity.aiSelected()) return;
      work[0] = activity.aiWork(); done[0] = activity.aiSelected(); page.fill.run();
    });
  }
  /**
   * Fills the main sheet, always the first page on the stack. When AI is supported and selected,
   * only the AI source, job and result cards are shown and the local arrangement controls are
   * skipped.
   */
  private void fillMain() throws JSONException {
    LinearLayout body = pages.get(0).body;
    if (activity.aiSupported()) {
      LinearLayout source = card(body, 0); boolean useAi = activity.aiSelected();
      // The switch between AI and local arrangement is offered only once AI work exists.
      if (!activity.aiWork().isEmpty()) {
        ScoreDialogs.addRow(source, line(L10n.t(useAi ? "AI 编排" : "本地编排"), null, null, null));
        ScoreDialogs.addRow(source, line(L10n.t(useAi ? "改用本地编排" : "改用 AI 编排"), null, chevron(), () -> activity.aiSelect(useAi ? "local" : "ai", null)));
      }
      ScoreDialogs.addRow(source, line(L10n.t("AI识谱"), null, null, () -> ScoreAiDialogs.recognize(activity)));
      ScoreDialogs.addRow(source, line(L10n.t("AI编曲"), null, null, () -> ScoreAiDialogs.arrange(activity)));
      LinearLayout jobSlot = ParityUi.column(activity); body.addView(jobSlot); activity.aiJobCard(jobSlot);
      if (useAi) {
        JSONObject active = ScoreAiDialogs.work(activity.aiDocument());
        LinearLayout result = card(body, 18);
        ScoreDialogs.addRow(result, line(active.optString("title", L10n.t("AI 编排")), active.optString("prompt"), null, null));
        JSONObject score = active.optJSONObject("score");
        if (score != null && !score.optString("note").isEmpty()) footer(body, score.optString("note"), IosUi.secondary());
        ScoreDialogs.addRow(result, ScoreAiDialogs.playback(activity));
        ScoreDialogs.addRow(result, line(L10n.t("分享音频"), null, null, activity::aiShare));
        return;
      }
    }
    String genre = plan.optString("genre");
    LinearLayout style = card(body, 0);
    // Index in the style list: 0 is Auto, followed by GENRES shifted by one. A genre not in GENRES
    // also selects 0.
    int selectedStyle = genre.isEmpty() ? 0 : Arrays.asList(GENRES).indexOf(genre) + 1;
    ScoreDialogs.addRow(style, line(L10n.t("编排风格"), null, IosUi.text(activity, genre.isEmpty() ? L10n.t("自动") + " · " + genreTitle(inferredGenre) : genreTitle(genre), 17, IosUi.secondary(), false), () -> {
      String[] options = new String[GENRES.length + 1];
      options[0] = L10n.t("自动") + " · " + genreTitle(inferredGenre);
      for (int index = 0; index < GENRES.length; index++) options[index + 1] = L10n.t(GENRE_TITLES[index]);
      ScoreDialogs.list(activity, L10n.t("编排风格"), options, selectedStyle, index -> setGenre(index == 0 ? "" : GENRES[index - 1]));
    }));
    // The version shown is seed % 900 + 100, always between 100 and 999; seed 1234 shows 434.
    // Without a seed no label is shown.
    TextView takeValue = plan.has("seed") ? IosUi.text(activity, t("版本 {0}", plan.optInt("seed") % 900 + 100), 13, IosUi.secondary(), false) : null;
    // The tag changes with every take, even when the label text stays the same.
    if (takeValue != null) takeValue.setTag("score.arrangement.take." + take);
    ScoreDialogs.addRow(style, line(L10n.t("换一版"), null, takeValue, this::reroll));
    footer(body, L10n.t("按风格选择节奏型；“换一版”保持风格，换一组鼓、贝斯和扫弦/分解的搭配。"), IosUi.secondary());
    LinearLayout sections = card(body, 20); ScoreDialogs.addRow(sections, line(L10n.t("段落划分"), t("{0} 个段落", sections().length()), chevron(), this::openSections));
    // global is required: summary reads it while filling, and the editor opens on a copy of it
    // that setGlobal stores on save.
    ScoreDialogs.addRow(sections, line(L10n.t("全曲编排"), summary(plan.getJSONObject("global"), activity), chevron(), () -> guard(() -> openInstruments(L10n.t("全曲编排"), plan.getJSONObject("global"), true, this::setGlobal))));
    footer(body, L10n.t("各段默认沿用这里的乐器，可在下方逐段调整。"), IosUi.secondary());
    body.addView(ScoreDialogs.caption(activity, L10n.t("演奏顺序"))); LinearLayout orderSection = card(body, 0);
    // One row per order entry, in play order.
    JSONArray orderValue = order(); for (int index = 0; index < orderValue.length(); index++) ScoreDialogs.addRow(orderSection, orderRow(index, orderValue.getJSONObject(index)));
    JSONArray sectionList = sections();
    // The picker lists the sections captured at fill time, and the chosen position maps back to
    // that list's id.
    ScoreDialogs.addRow(orderSection, line(L10n.t("添加演奏段落"), null, null, () -> {
      String[] options = new String[sectionList.length()]; for (int index = 0; index < sectionList.length(); index++) options[index] = sectionList.optJSONObject(index).optString("name") + " · " + t("第 {0} 小节", barRange(sectionList.optJSONObject(index)));
      ScoreDialogs.list(activity, L10n.t("添加演奏段落"), options, -1, index -> addOrder(sectionList.optJSONObject(index).optString("id")));
    }));
    // Edit mode is local state only, so toggling it repaints without committing.
    ScoreDialogs.addRow(orderSection, line(L10n.t(editingOrder ? "完成" : "编辑顺序"), null, null, () -> { editingOrder = !editingOrder; refreshPages(); }));
    // Compares the score length with the played length, which counts repeats.
    footer(body, t("全谱 {0} 小节，按此顺序演奏 {1} 小节（含反复）。点左上角“编辑顺序”可调整顺序或删除。", bars, playedBars()), IosUi.secondary());
    LinearLayout advanced = card(body, 20); ScoreDialogs.addRow(advanced, line(L10n.t("高级编排"), null, chevron(), this::openAdvanced));
  }
  /**
   * A genre missing from GENRES shows the title at index 1 instead of failing.
   */
  static String genreTitle(String genre) {
    int index = Arrays.asList(GENRES).indexOf(genre);
    return L10n.t(GENRE_TITLES[index < 0 ? 1 : index]);
  }

  /**
   * Mutates plan in place to a different genre and seed and returns the chosen genre. The current
   * genre is the plan's, or projectGenre when the plan has none, and it is excluded from the draw;
   * a value outside GENRES excludes nothing.
   */
  static String rollStyle(ScoreStudioActivity activity, JSONObject plan, String projectGenre, Random random) throws JSONException {
    String current = plan.optString("genre", projectGenre);
    ArrayList<String> choices = new ArrayList<>(Arrays.asList(GENRES));
    choices.remove(current);
    String genre = choices.get(random.nextInt(choices.size()));
    int previous = plan.optInt("seed");
    int seed;
    // Redraws until the seed differs from the previous one, in the range 1 to 2147483646.
    do seed = random.nextInt(2147483646) + 1;
    while (seed == previous);
    plan.put("genre", genre).put("seed", seed);
    // palette[role] is read for ROLES[role], so entries are taken in role order. Only roles that
    // already have an instrument are replaced; disabled roles stay empty.
    String[] palette = LocalInstrumentCatalog.palette(genre, name -> LocalBandSamples.available(activity, name));
    JSONObject global = plan.getJSONObject("global");
    for (int role = 0; role < ROLES.length; role++)
      if (!global.optString(ROLES[role]).isEmpty()) global.put(ROLES[role], palette[role]);
    // Automatic sections with their own instruments get the new global choice for each enabled
    // role; other sections keep their instruments.
    JSONArray sections = plan.getJSONArray("sections");
    for (int index = 0; index < sections.length(); index++) {
      JSONObject section = sections.getJSONObject(index), instruments = section.optJSONObject("instruments");
      if (section.optBoolean("automatic") && instruments != null)
        for (String role : ROLES) if (!instruments.optString(role).isEmpty()) instruments.put(role, global.optString(role));
    }
    return genre;
  }

  /**
   * Row for one order entry. repeat counts earlier entries of the same section, so the third A in
   * A, B, A, A is labelled as pass 3. The detail line shows the automatic progression text when
   * the page flagged that index, else the resolved instruments for that index.
   */
  private View orderRow(int index, JSONObject occurrence) {
    JSONObject section = section(occurrence.optString("section"));
    int repeat = 0; JSONArray orderValue = order();
    for (int previous = 0; previous < index; previous++) if (orderValue.optJSONObject(previous).optString("section").equals(occurrence.optString("section"))) repeat++;
    String base = (section == null ? "" : section.optString("name")) + (repeat > 0 ? " · " + t("第 {0} 遍", repeat + 1) : "");
    String suffix = index < automatic.length() && automatic.optBoolean(index) ? L10n.t("旋律 → 吉他 → 贝斯 / 鼓") : index < resolved.length() ? summary(resolved.optJSONObject(index), activity) : "";
    LinearLayout row = ParityUi.row(activity); row.setGravity(16);
    row.setPadding(activity.dp(16), activity.dp(10), activity.dp(8), activity.dp(10));
    row.setMinimumHeight(activity.dp(64)); LinearLayout labels = ParityUi.column(activity);
    labels.addView(IosUi.weighted(activity, base, 17, IosUi.label(), 600));
    TextView source = IosUi.text(activity, t("第 {0} 小节", section == null ? "" : barRange(section))
        + " · " + occurrenceSource(occurrence, index, section), 13, IosUi.secondary(), false);
    LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(-2, -2); sourceParams.topMargin = activity.dp(3); labels.addView(source, sourceParams);
    TextView detail = IosUi.text(activity, suffix, 12, IosUi.tertiary(), false);
    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-2, -2); detailParams.topMargin = activity.dp(3); labels.addView(detail, detailParams);
    row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    // In edit mode the row itself isn't pressable, and each button acts on this index as captured
    // at fill time.
    if (editingOrder) {
      String[] icons = {"↑", "↓", "✕"}, descriptions = {"上移", "下移", "移除"};
      for (int action = 0; action < 3; action++) {
        TextView button = IosUi.weighted(activity, icons[action], 18, action == 2 ? 0xFFFF3B30 : IosUi.accent(), 600);
        button.setGravity(Gravity.CENTER); final int value = action;
        IosUi.press(button, () -> { if (value == 0) moveOrder(index, -1); else if (value == 1) moveOrder(index, 1); else removeOrder(index); });
        IosUi.describe(button, L10n.t(descriptions[action]) + " " + base);
        row.addView(button, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(44)));
      }
    } else { row.addView(chevron()); IosUi.press(row, () -> openOccurrence(index)); IosUi.describe(row, base); }
    return row;
  }
  /**
   * Maps an entry's mode to its source label. previous on the first entry reads as global, since
   * nothing precedes it. Section mode reads as automatic only when both the section and the plan
   * carry automatic, otherwise as the section's own arrangement or as global.
   */
  private String occurrenceSource(JSONObject occurrence, int index, JSONObject section) {
    switch (occurrence.optString("mode")) {
      case "global": return L10n.t("继承全曲");
      case "previous": return L10n.t(index == 0 ? "继承全曲" : "继承上一段");
      case "custom": return L10n.t("本次独立");
      default: return L10n.t(section != null && section.optBoolean("automatic") && plan.has("automatic") ? "自动渐进" : section != null && section.has("instruments") ? "段落编排" : "继承全曲");
    }
  }

  /**
   * Sheet listing sections: a proportional strip, the totals, one row per section leading to its
   * editor, and a confirmed action that regenerates sections and order.
   */
  private void openSections() {
    Page[] holder = new Page[1];
    openPage(holder, L10n.t("段落划分"), null, L10n.t("完成"), null, () -> {
      LinearLayout body = holder[0].body; JSONArray list = sections();
      LinearLayout strip = card(body, 0); strip.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
      strip.addView(new Strip(), new LinearLayout.LayoutParams(-1, activity.dp(18)));
      footer(body, t("{0} 小节 · {1} 个段落", bars, list.length()), IosUi.secondary());
      LinearLayout sectionRows = card(body, 20);
      for (int index = 0; index < list.length(); index++) {
        JSONObject section = list.getJSONObject(index); String id = section.getString("id");
        // Automatic takes precedence over the section's own instruments in the label, and a
        // section with neither inherits global.
        String kind = section.optBoolean("automatic") ? L10n.t("自动渐进") : section.has("instruments") ? summary(section.getJSONObject("instruments"), activity) : L10n.t("继承全曲");
        ScoreDialogs.addRow(sectionRows, line(section.optString("name"), t("第 {0} 小节", barRange(section)) + " · " + kind, chevron(), () -> openSectionEditor(id)));
      }
      LinearLayout actions = card(body, 20);
      ScoreDialogs.addRow(actions, ScoreDialogs.destructive(activity, L10n.t("重新识别段落与顺序"), () -> ScoreDialogs.confirm(activity, L10n.t("重新生成段落？"), L10n.t("清除段落编排和自定义顺序，按当前谱面重新生成并自动编配。"), L10n.t("取消"), L10n.t("重新生成"), true, this::regenerate)));
    });
  }

  /**
   * Section editor sheet. draft holds the one-based start bar, the end bar and the split bar.
   * name, initialized and nameInput keep the typed text and the drafts across refills, since each
   * fill builds a new text field.
   */
  private void openSectionEditor(String id) {
    int[] draft = new int[3]; String[] name = new String[1]; boolean[] initialized = new boolean[1];
    EditText[] nameInput = new EditText[1]; TextView[] feedback = new TextView[1]; Page[] holder = new Page[1];
    Page page = openPage(holder, L10n.t("编辑段落"), L10n.t("取消"), L10n.t("保存"), null, () -> {
      JSONObject section = section(id); int index = sectionIndex(id);
      // The section may disappear after a commit from another sheet; the body is then left empty
      // and a message is shown.
      if (section == null || index < 0) { activity.message(L10n.t("请检查名称与小节范围")); return; }
      LinearLayout body = holder[0].body; JSONArray list = sections(); boolean last = index == list.length() - 1;
      if (!initialized[0]) {
        // Runs once: the drafts start from the section, and the split defaults to its middle, so
        // start 0 and end 8 give 4. Later fills keep the drafts and take the name from the
        // previous field.
        initialized[0] = true; name[0] = section.optString("name"); draft[0] = section.getInt("start") + 1; draft[1] = section.getInt("end"); draft[2] = section.getInt("start") + Math.max(1, (length(section) + 1) / 2);
      } else if (nameInput[0] != null) name[0] = nameInput[0].getText().toString();
      body.addView(ScoreDialogs.caption(activity, L10n.t("段落名称"))); LinearLayout nameRow = card(body, 0);
      EditText field = new EditText(activity); field.setText(name[0]); field.setHint(L10n.t("段落名称")); field.setSingleLine(true); field.setTextSize(17); field.setTextColor(IosUi.label()); field.setBackgroundColor(0); field.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12)); nameInput[0] = field;
      nameRow.addView(field, new LinearLayout.LayoutParams(-1, -2));
      // Bounds are in one-based bars. The start may go as low as two above the previous start,
      // which keeps that section one bar long, and as high as the end. The end may go from one
      // past the start up to one below the next section's end, or stays fixed for the last
      // section. The first section's start and the last section's end are locked.
      LinearLayout range = card(body, 20); int startMin = index > 0 ? list.getJSONObject(index - 1).getInt("start") + 2 : 1, startMax = Math.max(1, section.getInt("end")), endMin = section.getInt("start") + 1, endMax = Math.max(endMin, last ? section.getInt("end") : list.getJSONObject(index + 1).getInt("end") - 1);
      // Each stepper saves the typed name before refilling, otherwise the text would be lost when
      // the field is rebuilt.
      ScoreDialogs.addRow(range, stepper(L10n.t("开始小节"), draft[0], startMin, startMax, index != 0, value -> { name[0] = field.getText().toString(); draft[0] = value; holder[0].fill.run(); }));
      ScoreDialogs.addRow(range, stepper(L10n.t("结束小节"), draft[1], endMin, endMax, !last, value -> { name[0] = field.getText().toString(); draft[1] = value; holder[0].fill.run(); }));
      feedback[0] = footer(body, L10n.t("相邻段落会随之调整，每段至少一小节。"), IosUi.secondary());
      LinearLayout current = card(body, 20); String instrumentState = section.optBoolean("automatic") ? L10n.t("自动渐进") : section.has("instruments") ? summary(section.getJSONObject("instruments"), activity) : L10n.t("继承全曲");
      // The instrument editor starts from the section's own instruments, or from the global ones
      // when the section inherits.
      ScoreDialogs.addRow(current, line(L10n.t("段落乐器"), instrumentState, chevron(), () -> guard(() -> { JSONObject target = section.has("instruments") ? section.getJSONObject("instruments") : plan.getJSONObject("global"); openInstruments(section.optString("name") + " · " + L10n.t("段落编排"), target, false, value -> setSectionInstruments(id, value)); })));
      if (section.has("instruments") || section.optBoolean("automatic")) ScoreDialogs.addRow(current, ScoreDialogs.row(activity, L10n.t("清除段落编排 · 继承全曲"), true, () -> setSectionInstruments(id, null)));
      // Splitting needs at least two bars. The split bar is clamped into start+1 to end-1 because
      // the range may have shrunk after a commit.
      if (length(section) > 1) {
        LinearLayout split = card(body, 20); int splitMin = section.getInt("start") + 1, splitMax = section.getInt("end") - 1;
        draft[2] = Math.max(splitMin, Math.min(splitMax, draft[2]));
        ScoreDialogs.addRow(split, stepper(L10n.t("在哪一小节后拆分"), draft[2], splitMin, splitMax, true, value -> { name[0] = field.getText().toString(); draft[2] = value; holder[0].fill.run(); }));
        // The split uses the draft bar as it stands and closes the editor, so range edits not yet
        // saved are discarded.
        ScoreDialogs.addRow(split, ScoreDialogs.row(activity, L10n.t("拆分段落"), true, () -> { split(id, draft[2]); dismissTop(holder[0]); }));
      }
      if (index > 0) {
        LinearLayout danger = card(body, 20); ScoreDialogs.addRow(danger, ScoreDialogs.destructive(activity, L10n.t("合并到上一段"), () -> ScoreDialogs.confirm(activity, L10n.t("合并段落？"), L10n.t("相邻的默认演奏行合为一行，其他引用改为合并后的完整段落。"), L10n.t("取消"), L10n.t("合并"), true, () -> { mergeWithPrevious(id); dismissTop(holder[0]); })));
        footer(body, L10n.t("使用上一段名称与编排。"), IosUi.secondary());
      }
    });
    // The sheet's save button is found by its tag and given its own listener, so a failed check
    // keeps the sheet open and shows the error in place of the footer note. draft[0] - 1 turns the
    // shown one-based start back into the stored zero-based start.
    View primary = page.dialog.getWindow().getDecorView().findViewWithTag("sheet.confirm");
    if (primary != null) primary.setOnClickListener(event -> {
      String error = update(id, nameInput[0] == null ? name[0] : nameInput[0].getText().toString(), draft[0] - 1, draft[1]);
      if (error != null) { if (feedback[0] != null) { feedback[0].setText(error); feedback[0].setTextColor(0xFFFF3B30); } }
      else dismissTop(holder[0]);
    });
  }
  /**
   * Instrument editor over a copy of source, so cancel leaves the plan untouched; save passes the
   * copy to confirm, which commits it. A missing style defaults to arpeggio. global adds the
   * ambient switch.
   */
  private void openInstruments(String title, JSONObject source, boolean global, Consumer<JSONObject> confirm) throws JSONException {
    JSONObject draft = new JSONObject(source.toString()); Page[] holder = new Page[1];
    if (!draft.has("style")) draft.put("style", "arpeggio");
    openPage(holder, title, L10n.t("取消"), L10n.t("保存编排"), () -> confirm.accept(draft), () -> {
      LinearLayout body = holder[0].body;
      for (int role = 0; role < ROLES.length; role++) {
        String key = ROLES[role], value = draft.optString(key); boolean selected = !value.isEmpty();
        LinearLayout roleSection = card(body, role == 0 ? 0 : 20);
        ScoreDialogs.Toggle toggle = new ScoreDialogs.Toggle(activity, selected, L10n.t(ROLE_TITLES[role])); final int target = role;
        // Switching a role on picks the first available catalogue choice; switching it off stores
        // an empty string, which summary and the toggles read as off.
        toggle.onChange(enabled -> guard(() -> { draft.put(key, enabled ? LocalInstrumentCatalog.choices(target, "", name -> LocalBandSamples.available(activity, name)).get(0) : ""); holder[0].fill.run(); })); ScoreDialogs.addRow(roleSection, line(L10n.t(ROLE_TITLES[role]), null, toggle, null));
        if (selected) {
          // Choices are requested with the current value, and the checked index is where that
          // value sits in the list, -1 when absent.
          List<String> choices = LocalInstrumentCatalog.choices(role, value, name -> LocalBandSamples.available(activity, name)); int selectedChoice = choices.indexOf(value);
          String[] labels = choices.stream().map(LocalInstrumentCatalog::title).map(L10n::t).toArray(String[]::new); ScoreDialogs.addRow(roleSection, line(L10n.t("音色"), null, IosUi.text(activity, L10n.t(LocalInstrumentCatalog.title(value)), 17, IosUi.secondary(), false), () -> ScoreDialogs.list(activity, L10n.t("音色"), labels, selectedChoice, index -> guard(() -> { draft.put(key, choices.get(index)); holder[0].fill.run(); }))));
        }
      }
      if (global) {
        // Ambient counts as on when absent, and switching it on stores auto.
        LinearLayout ambient = card(body, 20); String value = draft.has("ambient") ? draft.optString("ambient") : "auto"; ScoreDialogs.Toggle toggle = new ScoreDialogs.Toggle(activity, !value.isEmpty(), L10n.t("氛围音"));
        toggle.onChange(enabled -> guard(() -> { draft.put("ambient", enabled ? "auto" : ""); holder[0].fill.run(); })); ScoreDialogs.addRow(ambient, line(L10n.t("氛围音"), null, toggle, null));
        footer(body, L10n.t("弦乐垫、竖琴和风铃按风格轻轻点缀，可同时出现；在一起 Jam 里放在“其他”轨，可单独开关和调音量。"), IosUi.secondary());
      }
      body.addView(ScoreDialogs.caption(activity, L10n.t("和弦演奏方式"))); LinearLayout styleCard = ParityUi.row(activity); styleCard.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
      styleCard.setBackground(IosUi.shape(activity, IosUi.tertiaryFill(), 9));
      // Segmented control between arpeggio and block chords; the active option gets a card
      // background and a heavier weight.
      String[] keys = {"arpeggio", "block"}, labels = {"分解和弦", "柱式和弦"};
      for (int index = 0; index < keys.length; index++) {
        boolean active = draft.optString("style", "arpeggio").equals(keys[index]); TextView option = IosUi.weighted(activity, L10n.t(labels[index]), 14, IosUi.label(), active ? 600 : 400); option.setGravity(Gravity.CENTER);
        if (active) option.setBackground(IosUi.shape(activity, IosUi.cardBg(), 7)); option.setSelected(active); final int selectedIndex = index;
        IosUi.press(option, () -> guard(() -> { draft.put("style", keys[selectedIndex]); holder[0].fill.run(); })); IosUi.describe(option, L10n.t(labels[index]));
        styleCard.addView(option, new LinearLayout.LayoutParams(0, activity.dp(32), 1));
      }
      body.addView(styleCard, new LinearLayout.LayoutParams(-1, -2));
    });
  }

  /**
   * Sheet for one order entry, by index. Each fill reads the entry again and closes the sheet if
   * the index is now past the end or its section is gone, as after a removal or merge.
   */
  private void openOccurrence(int index) {
    Page[] holder = new Page[1];
    openPage(holder, " ", null, L10n.t("完成"), null, () -> {
      JSONArray list = order(); if (index >= list.length()) { dismissTop(holder[0]); return; }
      JSONObject occurrence = list.getJSONObject(index), section = section(occurrence.optString("section"));
      if (section == null) { dismissTop(holder[0]); return; }
      LinearLayout body = holder[0].body; String mode = occurrence.optString("mode");
      LinearLayout modes = card(body, 0);
      // The first choice, section mode, reads as using the section's arrangement when the section
      // has instruments, else as the default global inheritance.
      ScoreDialogs.addRow(modes, check(L10n.t(section.has("instruments") ? "使用段落编排" : "继承全曲（默认）"), section.optBoolean("automatic") ? L10n.t("随乐段推进渐进加入乐器") : "", mode.equals("section"), () -> setMode(index, "section")));
      ScoreDialogs.addRow(modes, check(L10n.t("继承全曲"), "", mode.equals("global"), () -> setMode(index, "global")));
      ScoreDialogs.addRow(modes, check(L10n.t("继承上一段"), index == 0 ? L10n.t("首段使用全曲编排") : "", mode.equals("previous"), () -> setMode(index, "previous")));
      String preview = index < resolved.length() ? summary(resolved.optJSONObject(index), activity) : "";
      TextView selectedCustom = mode.equals("custom") ? IosUi.weighted(activity, "✓", 18, IosUi.accent(), 600) : null;
      ScoreDialogs.addRow(modes, line(L10n.t("本次独立编排"), preview, selectedCustom, () -> guard(() -> {
        // The custom editor starts from the entry's own instruments, else from what the page
        // resolved for this index, else from global.
        JSONObject base = occurrence.has("instruments") ? occurrence.getJSONObject("instruments") : index < resolved.length() ? resolved.getJSONObject(index) : plan.getJSONObject("global");
        openInstruments(section.optString("name") + " · " + L10n.t("本次独立编排"), base, false, value -> setCustom(index, value));
      })));
      footer(body, L10n.t("只影响演奏顺序中的这一项，不改动段落本身。"), IosUi.secondary());
    });
  }
  /**
   * Raw JSON editor for the whole plan. Its fill does nothing; the notes, editor and status line
   * are added to the body once, after the sheet opens.
   */
  private void openAdvanced() {
    final TextView[] status = new TextView[1]; Page page = openPage(new Page[1], L10n.t("高级编排"), L10n.t("取消"), L10n.t("保存"), null, () -> {});
    LinearLayout body = page.body;
    footer(body, L10n.t("编辑演奏编排 JSON；保存前会检查乐器、段落范围和演奏顺序。取消不会修改乐曲。"), IosUi.secondary());
    footer(body, L10n.t("rhythm 是各声部节奏型编号（从 1 起，按 A、B、C 顺序，鼓只用第一个）。改动后保存即生效；编号不存在时自动改为最接近的编号。"), IosUi.secondary());
    EditText editor = new EditText(activity);
    // Pretty-prints with a two-space indent, falling back to the compact form.
    try { editor.setText(plan.toString(2)); } catch (JSONException ignored) { editor.setText(plan.toString()); }
    editor.setTypeface(Typeface.MONOSPACE); editor.setTextSize(13); editor.setTextColor(IosUi.label());
    editor.setGravity(Gravity.TOP | Gravity.START); editor.setInputType(0x00020001 | 0x00080000 | 0x00000090);
    editor.setBackground(IosUi.shape(activity, IosUi.cardBg(), 12)); editor.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
    editor.setMinHeight(activity.dp(320)); editor.setContentDescription(L10n.t("高级编排"));
    LinearLayout.LayoutParams editorParams = new LinearLayout.LayoutParams(-1, -2); editorParams.topMargin = activity.dp(12); body.addView(editor, editorParams);
    status[0] = IosUi.text(activity, "", 13, 0xFFFF3B30, false); status[0].setPadding(activity.dp(4), activity.dp(8), activity.dp(4), 0); body.addView(status[0]);
    View save = page.dialog.getWindow().getDecorView().findViewWithTag("sheet.confirm");
    // Save checks locally first: at most 131072 UTF-8 bytes (128 KB), and a JSON object with
    // version, global, sections and order. The raw text, not the parsed object, is what gets sent.
    if (save != null) save.setOnClickListener(event -> {
      String text = editor.getText().toString();
      if (text.getBytes(StandardCharsets.UTF_8).length > 131072) { status[0].setText(L10n.t("编排 JSON 不能超过 128 KB。")); return; }
      try {
        JSONObject value = new JSONObject(text);
        if (!value.has("version") || !value.has("global") || !value.has("sections") || !value.has("order")) throw new JSONException("missing fields");
      } catch (JSONException error) { status[0].setText(L10n.t("编排 JSON 无效：") + error.getMessage()); return; }
      // Takes a new revision so pending replies are dropped. An error reply is shown in the status
      // line and the sheet stays open; success closes the sheet and reloads the plan.
      int token = ++revision; activity.call("window.scoreStudioBridge.setPerformance(" + JSONObject.quote(text) + ")", value -> {
        String error = value instanceof String ? (String) value : ""; if (!error.isEmpty() && !error.equals("null")) { status[0].setText(L10n.t(error)); return; }
        dismissTop(page); reload(token, false);
      });
    });
  }
  /**
   * Bar strip where each section's width is proportional to its length, with a 3 dp gap between
   * sections and at least 4 dp per section; alternate sections use the accent colour at two
   * alphas. Two sections of 4 and 12 bars, with 300 px left after the gap, get 75 and 225 px.
   */
  private final class Strip extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Strip() { super(activity); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override protected void onDraw(Canvas canvas) {
      JSONArray list = sections(); int total = 0; for (int index = 0; index < list.length(); index++) total += length(list.optJSONObject(index));
      // total is at least 1, so a list of empty sections doesn't divide by zero.
      total = Math.max(1, total); float gap = activity.dp(3), width = getWidth() - Math.max(0, list.length() - 1) * gap, radius = activity.dp(4), x = 0;
      for (int index = 0; index < list.length(); index++) {
        float segment = Math.max(activity.dp(4), length(list.optJSONObject(index)) * width / total);
        paint.setColor((IosUi.accent() & 0xffffff) | ((index % 2 == 0 ? 140 : 71) << 24));
        canvas.drawRoundRect(x, 0, x + segment, getHeight(), radius, radius, paint); x += segment + gap;
      }
    }
  }
}
