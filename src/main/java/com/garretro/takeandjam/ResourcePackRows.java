/*
 * Builds one settings row per resource pack and one row for the score engine library inside a
 * card, followed by a download-all action. The constructor creates every view once and keeps
 * references in Row records and fields. render() then reads fresh snapshots from ResourcePacks and
 * ScoreEnginePack and rewrites text, visibility, progress and click handlers. Every user action
 * calls render() right after it, so the rows reflect state at those moments and whenever the owner
 * calls render() again. The download-all action shows only when some pack or the engine can still
 * be started, and its label carries the summed remaining size.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garretro.takeandjam.ResourcePacks.Pack;
import com.garretro.takeandjam.ResourcePacks.Snapshot;
import com.garretro.takeandjam.ResourcePacks.State;

import java.util.ArrayList;

/**
 * Renders the settings rows for each resource pack and for the score engine library. The rows
 * observe ResourcePacks and ScoreEnginePack snapshots directly.
 */
final class ResourcePackRows {

  /**
   * Appended to a row's tag to form the tag of that row's action view, so each action gets a
   * distinct tag derived from the pack id.
   */
  private static final String ACTION_TAG_SUFFIX = ".action";

  private final Activity activity;
  /**
   * One entry per Pack, in Pack.values() order; render() walks this list to update every pack row.
   */
  private final ArrayList<Row> rows = new ArrayList<>();
  private final ScoreEnginePack engine;
  /**
   * There is only one engine row, so its views are held in fields and updated directly by render()
   * instead of through a Row record.
   */
  private final TextView engineStatus;
  private final ProgressBar engineProgress;
  private final TextView engineSize;
  private final TextView engineAction;

  private final View downloadAll;
  /**
   * First child of the downloadAll view; render() rewrites its text to include the remaining size.
   */
  private final TextView downloadAllLabel;

  ResourcePackRows(Activity activity, IosForm form, LinearLayout card) {
    this.activity = activity;
    // Pack rows are added to the card before the engine row and the download-all action, which
    // fixes their order on screen.
    for (Pack pack : Pack.values()) rows.add(row(form, card, pack));
    engine = ScoreEnginePack.get(activity);
    LinearLayout row = form.custom(card);
    row.setTag("settings.resourcePack.engine-library");
    row.setPadding(
        IosUi.dp(activity, 16), IosUi.dp(activity, 12),
        IosUi.dp(activity, 16), IosUi.dp(activity, 12));
    LinearLayout header = ParityUi.row(activity);
    header.addView(
        IosUi.text(
            activity, L10n.t("AI 演奏音色"), 17,
            IosUi.label(), false),
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    engineStatus = IosUi.text(activity, "", 17, IosUi.secondary(), false);
    header.addView(engineStatus);
    row.addView(header);
    engineProgress = new ProgressBar(activity,
        null,
        android.R.attr.progressBarStyleHorizontal);
    engineProgress.setMax(100);
    engineProgress.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
    row.addView(engineProgress, new LinearLayout.LayoutParams(
        -1,
        IosUi.dp(activity, 8)));
    LinearLayout foot = ParityUi.row(activity);
    foot.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(foot);
    engineSize = IosUi.text(activity, "", 12,
        IosUi.secondary(), false);
    foot.addView(engineSize, new LinearLayout.LayoutParams(
        0, -2, 1f));
    engineAction = IosUi.text(activity, "", 15,
        IosUi.accent(), false);
    engineAction.setGravity(Gravity.CENTER);
    engineAction.setMinHeight(IosUi.dp(activity, 44));
    foot.addView(engineAction);
    // Uses the same tag pattern as the pack rows: the row tag plus the action suffix, written out
    // inline.
    engineAction.setTag("settings.resourcePack.engine-library"
        + ".action");
    // Toggles the engine download: an active snapshot is paused, and any other state starts a
    // download. render() then refreshes the labels at once.
    IosUi.press(engineAction, () -> {
      if (engine.snapshot().active()) engine.pause();
      else engine.download();
      render();
    });
    downloadAll = form.action(
        card,
        L10n.t("全部下载"),
        IosUi.accent(),
        this::downloadAll);
    downloadAll.setTag("settings.resourcePacks.downloadAll");
    // Assumes form.action returns a LinearLayout whose first child is the TextView label; any
    // other layout throws ClassCastException here.
    downloadAllLabel = (TextView) ((LinearLayout) downloadAll).getChildAt(0);
    // This first render fills the empty texts and sets visibility before the card is shown.
    render();
  }

  /**
   * Builds the views for one pack: a title and status line, a progress bar, an error line, and a
   * footer holding the size text and the action button. Only the views that render() changes are
   * returned in the Row, and render() attaches the click listeners later.
   */
  private Row row(IosForm form, LinearLayout card, Pack pack) {
    LinearLayout row = form.custom(card);
    row.setTag("settings.resourcePack." + pack.id);
    row.setPadding(IosUi.dp(activity, 16), IosUi.dp(activity, 12), IosUi.dp(activity, 16), IosUi.dp(activity, 12));
    LinearLayout top = ParityUi.row(activity);
    row.addView(top, new LinearLayout.LayoutParams(-1, -2));
    top.addView(IosUi.text(activity, pack.title(), 17, IosUi.label(), false), new LinearLayout.LayoutParams(0, -2, 1));
    TextView status = IosUi.text(activity, "", 17, IosUi.secondary(), false);
    // Tabular figures give every digit the same width, so changing sizes do not shift the text.
    status.setFontFeatureSettings("tnum");
    top.addView(status);
    ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
    row.addView(progress, new LinearLayout.LayoutParams(-1, IosUi.dp(activity, 8)) {{ topMargin = IosUi.dp(activity, 8); }});
    TextView error = IosUi.text(activity, "", 12, 0xFFD63C32, false);
    row.addView(error, margin(4));
    LinearLayout sizeRow = ParityUi.row(activity);
    sizeRow.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(sizeRow, margin(2));
    TextView size = IosUi.text(activity, "", 12, IosUi.secondary(), false);
    size.setFontFeatureSettings("tnum");
    sizeRow.addView(size, new LinearLayout.LayoutParams(0, -2, 1));
    TextView action = IosUi.text(activity, "", 15, IosUi.accent(), false);
    action.setGravity(Gravity.CENTER);
    action.setMinHeight(IosUi.dp(activity, 44));
    action.setPadding(IosUi.dp(activity, 12), 0, 0, 0);
    action.setTag("settings.resourcePack." + pack.id + ACTION_TAG_SUFFIX);
    AndroidNavigation.feedback(action);
    sizeRow.addView(action);
    return new Row(pack, status, progress, error, sizeRow, size, action);
  }

  /**
   * Full-width, wrap-height params with a top margin given in dp and converted through IosUi.dp.
   */
  private LinearLayout.LayoutParams margin(int dp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = IosUi.dp(activity, dp);
    return params;
  }

  /**
   * A pack counts as pending when no download is running for it and its state is MISSING, PAUSED
   * or FAILED. Both downloadAll() and the remaining-size sum in render() use this test, so they
   * agree on which packs are included.
   */
  private static boolean pending(Pack pack) {
    State state = ResourcePacks.snapshot(pack).state();
    return !ResourcePacks.busy(pack)
        && (state == State.MISSING || state == State.PAUSED
        || state == State.FAILED);
  }

  /**
   * Starts each pending pack through ResourcePackPrompt, and the engine too if it is pending, then
   * re-renders so the buttons show the new states.
   */
  private void downloadAll() {
    for (Pack pack : Pack.values()) if (pending(pack)) ResourcePackPrompt.start(activity, pack);
    if (enginePending(engine.snapshot())) engine.download();
    render();
  }

  /**
   * Because && binds tighter than ||, MISSING and PAUSED always count, while ERROR counts only
   * when the total is above zero.
   */
  private static boolean enginePending(ScoreEnginePack.Snapshot snapshot) {
    return snapshot.state() == ScoreEnginePack.State.MISSING
        || snapshot.state() == ScoreEnginePack.State.PAUSED
        || snapshot.state() == ScoreEnginePack.State.ERROR
        && snapshot.total() > 0;
  }

  /**
   * Recomputes every visible part from current snapshots and holds no state besides the views, so
   * repeated calls are harmless. It also sums the remaining bytes of pending packs and the engine
   * to decide whether download-all shows and what size it reports.
   */
  void render() {
    long remaining = 0; boolean pending = false;
    for (Row row : rows) {
      Pack pack = row.pack;
      Snapshot snapshot = ResourcePacks.snapshot(pack);
      State state = snapshot.state();
      boolean busy = ResourcePacks.busy(pack);
      boolean pausing = ResourcePacks.pausing(pack);
      boolean ready = state == State.READY;
      // A ready pack shows its installed size in the status slot; any other pack shows the status
      // title from ResourcePacks.
      row.status.setText(ready ? AiResources.formatSize(ResourcePacks.bytes(pack)) : ResourcePacks.statusTitle(pack));
      // The bar shows while a download runs or is paused, so a paused pack keeps its partial
      // progress visible.
      boolean showProgress = !ready && (busy || state == State.PAUSED);
      row.progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
      row.progress.setProgress(ResourcePacks.percent(snapshot));
      row.error.setVisibility(!ready && snapshot.error() != null ? View.VISIBLE : View.GONE);
      row.error.setText(snapshot.error() == null ? "" : L10n.t(snapshot.error()));
      // The footer with size and action is hidden once the pack is ready, so the rest of the
      // branch runs only for packs that still need work.
      row.footer.setVisibility(ready ? View.GONE : View.VISIBLE);
      if (!ready) {
        // While busy the size reads downloaded / total, for example 40 MB / 160 MB; when idle it
        // shows only the bytes still to fetch.
        row.size.setText(
            busy
                ? (AiResources.formatSize(snapshot.downloaded())
                + " / " + AiResources.formatSize(
                snapshot.total()))
                : AiResources.formatSize(ResourcePacks.remaining(pack)));
        String actionText;
        Runnable action;
        boolean enabled;
        if (busy) {
          actionText = L10n.t(
              pausing ? "正在暂停下载…" : "暂停下载");
          action = () -> ResourcePacks.pause(pack);
          // Pausing is disabled while a pause is already in progress or during VERIFYING, and the
          // button is dimmed to 45% alpha to show this.
          enabled = !pausing && state != State.VERIFYING;
        } else {
          actionText = L10n.t(
              state == State.PAUSED
                  ? "继续下载"
                  : state == State.FAILED
                  ? "重试下载"
                  : "下载");
          // Starting or resuming goes through ResourcePackPrompt rather than calling ResourcePacks
          // directly.
          action = () -> ResourcePackPrompt.start(activity, pack);
          enabled = true;
        }
        // Text is set only when it differs, so repeated renders leave an unchanged label alone.
        if (!actionText.contentEquals(row.action.getText())) {
          row.action.setText(actionText);
        }
        row.action.setContentDescription(
            pack.title() + " " + actionText);
        row.action.setEnabled(enabled);
        row.action.setAlpha(enabled ? 1f : .45f);
        // The listener is replaced on every render so it always runs the action chosen for the
        // current state, then re-renders to show the result.
        row.action.setOnClickListener(v -> {
          action.run();
          render();
        });
        // Only idle packs in a startable state add to the download-all total; busy packs are left
        // out even though they are not ready.
        if (pending(pack)) {
          remaining += ResourcePacks.remaining(pack);
          pending = true;
        }
      }
    }
    ScoreEnginePack.Snapshot engineSnapshot = engine.snapshot();
    boolean engineReady = engineSnapshot.state()
        == ScoreEnginePack.State.READY;
    // VERIFYING counts as downloading here, so it also shows the progress bar and the pause label.
    boolean downloading = engineSnapshot.state()
        == ScoreEnginePack.State.DOWNLOADING
        || engineSnapshot.state()
        == ScoreEnginePack.State.VERIFYING;
    String engineTitle = switch (engineSnapshot.state()) {
      case READY -> AiResources.formatSize(engine.installedBytes());
      case DOWNLOADING -> L10n.t("下载中");
      case VERIFYING -> L10n.t("正在验证…");
      case CHECKING -> L10n.t("正在检查资源…");
      case PAUSED -> L10n.t("已暂停");
      default -> L10n.t("未下载");
    };
    engineStatus.setText(engineTitle);
    engineProgress.setVisibility(downloading
        || engineSnapshot.state()
        == ScoreEnginePack.State.PAUSED
        ? View.VISIBLE : View.GONE);
    // During VERIFYING the bar is indeterminate; every other state shows a determinate percentage.
    engineProgress.setIndeterminate(
        engineSnapshot.state()
            == ScoreEnginePack.State.VERIFYING);
    // Percent is done over total, so 30 MB of 120 MB gives 25; Math.max keeps a zero total from
    // dividing by zero.
    engineProgress.setProgress((int) (engineSnapshot.done()
        * 100d / Math.max(1L, engineSnapshot.total())));
    // An error message takes priority over the size text and switches its color. Otherwise
    // downloading shows done / total, and idle shows the remaining bytes, clamped at zero.
    String engineSizeText = engineSnapshot.error() != null
        ? L10n.t(engineSnapshot.error())
        : downloading
        ? (AiResources.formatSize(
        engineSnapshot.done())
        + " / " + AiResources.formatSize(
        engineSnapshot.total()))
        : AiResources.formatSize(Math.max(0L,
        engineSnapshot.total()
            - engineSnapshot.done()));
    engineSize.setText(engineSizeText);
    engineSize.setTextColor(engineSnapshot.error() != null
        ? 0xFFD63C32 : IosUi.secondary());
    engineSize.setVisibility(engineReady
        || engineSnapshot.state()
        == ScoreEnginePack.State.CHECKING
        ? View.GONE : View.VISIBLE);
    engineAction.setText(L10n.t(
        downloading ? "暂停下载"
            : engineSnapshot.state()
            == ScoreEnginePack.State.PAUSED
            ? "继续下载"
            : engineSnapshot.state()
            == ScoreEnginePack.State.ERROR
            ? "重试下载" : "下载"));
    // The engine action is hidden when ready, while CHECKING, or while the total is still zero, so
    // no button appears before the size is known.
    engineAction.setVisibility(engineReady
        || engineSnapshot.state()
        == ScoreEnginePack.State.CHECKING
        || engineSnapshot.total() == 0
        ? View.GONE : View.VISIBLE);
    if (enginePending(engineSnapshot)) {
      remaining += Math.max(0L, engineSnapshot.total()
          - engineSnapshot.done());
      pending = true;
    }
    // Download-all shows only when something is pending, and its label appends the summed
    // remaining size; two packs with 50 MB and 30 MB left give 80 MB.
    IosForm.show(downloadAll, pending);
    downloadAllLabel.setText(L10n.t("全部下载") + " · " + AiResources.formatSize(remaining));
  }

  /**
   * Views of one pack row that render() updates; footer is the size row that holds the size text
   * and the action.
   */
  private record Row(Pack pack, TextView status, ProgressBar progress, TextView error, LinearLayout footer, TextView size, TextView action) {}
}
