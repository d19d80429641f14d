/*
 * Lets the user pick a backup file, inspects it and restores the chosen items. The picked document
 * is first copied into the cache dir on the single worker thread. It is then inspected, and the
 * result replaces the picker screen with a PackSelectorView. The restore button stays hidden until
 * then. Restoring reads the cached copy named by local. The copy is deleted on destroy, or
 * immediately if the screen is already gone when the copy finishes.
 */
package com.garretro.takeandjam;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Select a backup file, review it and restore by explicit choice. */
public final class BackupRestoreActivity extends LocalizedActivity {
  /**
   * Request code that onActivityResult uses to recognise the document-picker result.
   */
  private static final int OPEN = 4102;
  /**
   * One thread runs copying, inspection and restore in order. onDestroy stops it with shutdownNow.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private BackupService service;
  private IosForm form;
  private TextView button;
  /**
   * Cached copy of the picked file. It is set only on the UI thread after a successful inspection
   * and is deleted in onDestroy.
   */
  private File local;
  private BackupService.Inspection inspection;
  private PackModel.Selection selection;
  /**
   * True while a restore runs; it keeps the button disabled so a second tap cannot start another
   * restore.
   */
  private boolean busy;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    form = IosForm.grouped(this, L10n.t("从文件还原"));
    form.neutralBack();
    service = new BackupService(this);
    button = BackupUi.bottomBar(this, form, L10n.t("“已存在”的内容不会重复导入。还原只会新增，不会删除或覆盖现有数据。"));
    ((View) button.getParent()).setVisibility(View.GONE);
    start();
  }

  private void start() {
    form.list.removeAllViews();
    form.root.setBackground(AppBackground.get(this).drawable(
        IosUi.dark() ? Color.BLACK : Color.WHITE));
    form.scroll.setFillViewport(true);
    form.list.setPadding(IosUi.dp(this, 16f), 0, IosUi.dp(this, 16f), IosUi.dp(this, 20f));
    LinearLayout content = ParityUi.column(this);
    content.setGravity(Gravity.CENTER);
    content.setPadding(IosUi.dp(this, 16f), IosUi.dp(this, 20f), IosUi.dp(this, 16f),
        IosUi.dp(this, 20f));
    IosUi.Sym file = new IosUi.Sym(this, "doc.zipper", IosUi.secondary());
    content.addView(file, new LinearLayout.LayoutParams(IosUi.dp(this, 62f), IosUi.dp(this, 62f)));
    TextView title = IosUi.weighted(this, L10n.t("选择之前保存的备份文件（.tajpack），或别人发给您的备份文件。"), 17f,
        IosUi.label(), 400);
    title.setLineSpacing(IosUi.dp(this, 1.3f), 1f);
    title.setGravity(Gravity.CENTER);
    content.addView(title, IosUi.lp(this, -1, -2, 0, 18, 0, 0));
    TextView note = IosUi.text(this, L10n.t("手机、平板、鸿蒙和安卓设备保存的备份可以互相还原。"), 13f,
        IosUi.secondary(), false);
    note.setGravity(Gravity.CENTER);
    content.addView(note, IosUi.lp(this, -1, -2, 0, 18, 0, 0));
    LinearLayout choose = ParityUi.row(this);
    choose.setGravity(Gravity.CENTER);
    choose.setMinimumHeight(IosUi.dp(this, 50f));
    choose.setMinimumWidth(IosUi.dp(this, 172f));
    choose.setPadding(IosUi.dp(this, 18f), IosUi.dp(this, 7f), IosUi.dp(this, 18f),
        IosUi.dp(this, 7f));
    choose.setBackground(IosUi.shape(this, IosUi.accent(), 25f));
    IosUi.Sym folder = new IosUi.Sym(this, "folder", Color.WHITE);
    choose.addView(folder, new LinearLayout.LayoutParams(IosUi.dp(this, 20f), IosUi.dp(this, 20f)));
    choose.addView(IosUi.weighted(this, L10n.t("选择备份文件"), 16f, Color.WHITE, 600),
        IosUi.lp(this, -2, -2, 8, 0, 0, 0));
    choose.setTag("backup.restore.choose");
    IosUi.describe(choose, L10n.t("选择备份文件"));
    IosUi.press(choose, this::choose);
    content.addView(choose, IosUi.lp(this, -2, -2, 0, 18, 0, 0));
    form.list.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
  }

  /**
   * The type is any file, so the picker does not filter by extension; the format is judged later
   * by service.inspect.
   */
  private void choose() {
    try {
      startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), OPEN);
    } catch (ActivityNotFoundException e) {
      BackupUi.message(this, L10n.t("无法还原"), L10n.t("没有可用的文件选择应用。"));
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != OPEN) return;
    // A cancelled picker or an empty result leaves the screen unchanged.
    if (result != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    AtomicBoolean cancelled = new AtomicBoolean();
    BackupUi.Progress progress = new BackupUi.Progress(this,
        L10n.t("正在读取…"), cancelled);
    progress.show();
    worker.submit(() -> {
      // A random name keeps repeated picks from writing over each other's copies.
      File copy = new File(getCacheDir(), "restore-" + UUID.randomUUID() + ".tajpack");
      try {
        try (InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy)) {
          // openInputStream can return null for some providers, so that case is turned into an
          // error.
          if (in == null) throw new IOException("无法读取所选文件");
          byte[] buffer = new byte[64 * 1024];
          int length;
          while ((length = in.read(buffer)) > 0) {
            // Cancellation is checked once per 64 KiB chunk, so a cancel takes effect at the next
            // chunk boundary.
            if (cancelled.get()) throw new BackupService.BackupException(L10n.t("已取消。"));
            out.write(buffer, 0, length);
          }
        }
        BackupService.Inspection parsed = service.inspect(copy, cancelled);
        runOnUiThread(() -> {
          progress.dismiss();
          // If the activity was destroyed during the read, onDestroy has already run and will
          // never see this copy, so the copy is deleted here.
          if (isDestroyed()) copy.delete();
          else { local = copy; show(parsed); }
        });
      } catch (Exception e) {
        // Every failure, including a cancel, removes the partial copy before reporting.
        copy.delete();
        runOnUiThread(() -> {
          progress.dismiss();
          // String.valueOf shows the text "null" for an exception without a message instead of
          // throwing.
          BackupUi.message(this, L10n.t("无法还原"), String.valueOf(e.getMessage()));
        });
      }
    });
  }

  /**
   * Items whose status is SAME are unavailable (they already exist here); all others start selected.
   * The status map is also passed to the selector so each row can show its state.
   */
  private void show(BackupService.Inspection parsed) {
    inspection = parsed;
    Set<String> unavailable = new HashSet<>();
    for (Map.Entry<String, BackupService.Status> e : parsed.status.entrySet()) {
      if (e.getValue() == BackupService.Status.SAME) unavailable.add(e.getKey());
    }
    selection = new PackModel.Selection(parsed.items, unavailable);
    form.list.removeAllViews();
    form.root.setBackground(AppBackground.get(this).drawable(IosUi.pageBg()));
    // This section appears only when at least one entry was skipped as unsupported; the count is
    // put into the {0} placeholder.
    if (parsed.skippedUnsupported > 0) {
      LinearLayout warning = form.section(null, null);
      form.note(warning, L10n.t("有 {0} 项来自更新版本，当前版本无法读取，请升级后再试。")
          .replace("{0}", String.valueOf(parsed.skippedUnsupported)), 0xFFFF9500);
    }
    form.list.addView(new PackSelectorView(this, selection, parsed.status,
        this::updateButton));
    ((View) button.getParent()).setVisibility(View.VISIBLE);
    updateButton();
  }

  /**
   * The button is enabled only when a selection exists, at least one item is chosen and no restore
   * is running. PackSelectorView calls this method whenever the selection changes.
   */
  private void updateButton() {
    BackupUi.enable(button, selection != null && selection.selectedCount() > 0 && !busy,
        L10n.t("还原所选"), this::restore);
  }

  private void restore() {
    // busy is set and the button refreshed before the work is queued, so the button is already
    // disabled for any later tap.
    busy = true;
    updateButton();
    AtomicBoolean cancelled = new AtomicBoolean();
    BackupUi.Progress progress = new BackupUi.Progress(this,
        L10n.t("正在还原…"), cancelled);
    progress.show();
    // The selected items and the source file are read on the UI thread before handing off, so the
    // worker does not touch these fields.
    List<PackModel.Item> selected = selection.selectedItems();
    File source = local;
    worker.submit(() -> {
      try {
        BackupService.Report report = service.restore(source, selected,
            p -> progress.update(this, p), cancelled);
        runOnUiThread(() -> {
          progress.dismiss();
          ((View) button.getParent()).setVisibility(View.GONE);
          BackupUi.report(this, form, report, this::finish);
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          // On failure busy is cleared so the user can retry with the same file and selection.
          progress.dismiss(); busy = false; updateButton();
          BackupUi.message(this, L10n.t("无法还原"), String.valueOf(e.getMessage()));
        });
      }
    });
  }

  @Override protected void onDestroy() {
    worker.shutdownNow();
    if (local != null) local.delete();
    super.onDestroy();
  }
}
