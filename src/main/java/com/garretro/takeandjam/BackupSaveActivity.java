/*
 * Builds a backup package of items the user selects and hands it to a save location the user
 * picks. A worker thread first scans the available content. The user then selects items, and
 * export writes a timestamped .tajpack into the cache dir. After that, ACTION_CREATE_DOCUMENT asks
 * for a destination, and onActivityResult copies the cached file there on the worker. The exported
 * field links these steps. It holds the cached file from a successful export until the result is
 * handled, and every path ends in finish(File, String), which deletes it.
 */
package com.garretro.takeandjam;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Select the content and create one backup file. */
public final class BackupSaveActivity extends LocalizedActivity {
  /**
   * Request code that onActivityResult uses to recognise the create-document result.
   */
  private static final int CREATE = 4101;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private BackupService service;
  private IosForm form;
  private PackSelectorView selector;
  private TextView button;
  private PackModel.Selection selection;
  /**
   * Non-null only between a successful export and the handling of the save dialog's result.
   */
  private File exported;
  private boolean busy;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    form = IosForm.grouped(this, L10n.t("保存到文件"));
    form.neutralBack();
    service = new BackupService(this);
    button = BackupUi.bottomBar(this, form, L10n.t("选好内容后点“保存”，再选择存放的位置（文件 App、网盘、U 盘等）。"));
    // A disabled placeholder button, shown until the scan finishes and show() takes over.
    BackupUi.enable(button, false, L10n.t("保存"), () -> { });
    worker.submit(() -> {
      try {
        List<PackModel.Item> items = service.scan();
        runOnUiThread(() -> show(items));
      } catch (Exception e) {
        runOnUiThread(() -> BackupUi.message(this, L10n.t("备份"),
            String.valueOf(e.getMessage())));
      }
    });
  }

  private void show(List<PackModel.Item> items) {
    // The scan can finish after the screen is gone, so the UI is not touched then.
    if (isDestroyed()) return;
    form.list.removeAllViews();
    if (items.isEmpty()) {
      LinearLayout s = form.section(null, null);
      form.note(s, L10n.t("还没有可保存的内容"), IosUi.secondary());
      return;
    }
    // No item is unavailable, so every item starts selected; saving needs at least one selected.
    selection = new PackModel.Selection(items, Collections.emptySet());
    selector = new PackSelectorView(this, selection, null, this::updateButton);
    form.list.addView(selector);
    updateButton();
  }

  private void updateButton() {
    BackupUi.enable(button, selection != null && selection.selectedCount() > 0 && !busy,
        L10n.t("保存"), this::start);
  }

  private void start() {
    busy = true;
    updateButton();
    AtomicBoolean cancelled = new AtomicBoolean();
    BackupUi.Progress progress = new BackupUi.Progress(this,
        L10n.t("正在打包…"), cancelled);
    progress.show();
    // Locale.ROOT keeps the yyyyMMdd-HHmmss digits the same whatever the device language; the same
    // name is offered as the default title in the save dialog.
    String name = "练琴搭子备份_" + new SimpleDateFormat("yyyyMMdd-HHmmss",
        Locale.ROOT).format(new Date()) + ".tajpack";
    File local = new File(getCacheDir(), name);
    List<PackModel.Item> selected = selection.selectedItems();
    worker.submit(() -> {
      try {
        service.export(selected, local, p -> progress.update(this, p), cancelled);
        exported = local;
        runOnUiThread(() -> {
          progress.dismiss();
          try {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, name), CREATE);
          } catch (ActivityNotFoundException e) {
            finish(local, L10n.t("没有可用的文件导出应用，原文件仍保留。"));
          }
        });
      } catch (Exception e) {
        // A failed or cancelled export removes the partial cache file before the error is shown.
        local.delete();
        runOnUiThread(() -> {
          progress.dismiss(); busy = false; updateButton();
          BackupUi.message(this, L10n.t("备份"), String.valueOf(e.getMessage()));
        });
      }
    });
  }

  /**
   * This overload does not close the activity. It deletes the cached package, clears exported and
   * busy, re-enables the button and shows an optional message.
   */
  private void finish(File source, String message) {
    if (source != null) source.delete();
    exported = null;
    busy = false;
    updateButton();
    if (message != null) BackupUi.message(this, L10n.t("备份"), message);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Results that arrive with no export pending are ignored.
    if (request != CREATE || exported == null) return;
    // Cancelling the save dialog discards the cached package and says it was not saved.
    if (result != RESULT_OK || data == null || data.getData() == null) {
      finish(exported, L10n.t("未保存。"));
      return;
    }
    Uri destination = data.getData();
    File source = exported;
    worker.submit(() -> {
      String text;
      try (InputStream in = new FileInputStream(source);
          OutputStream out = getContentResolver().openOutputStream(destination, "w")) {
        // openOutputStream can return null, which becomes an error message here.
        if (out == null) throw new IOException("无法写入所选位置");
        byte[] buffer = new byte[64 * 1024];
        int length;
        while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);
        text = L10n.t("已保存。");
      } catch (Exception e) {
        text = String.valueOf(e.getMessage());
      }
      String finalText = text;
      // Success and failure both end on the UI thread in finish, which deletes the cache file
      // either way.
      runOnUiThread(() -> finish(source, finalText));
    });
  }

  /**
   * Stops queued work and deletes any package still waiting for a destination.
   */
  @Override protected void onDestroy() {
    worker.shutdownNow();
    if (exported != null) exported.delete();
    super.onDestroy();
  }
}
