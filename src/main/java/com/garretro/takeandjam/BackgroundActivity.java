/*
 * Lets the user pick an image as the app background, preview it, and then replace or remove the
 * stored one. A picked URI is read on the shared single-thread worker under an 8-second timeout.
 * Results come back on the main thread and count only if their generation token still matches, so
 * after a cancel, pause or newer read a late result just deletes its temporary file. A prepared
 * file stays in candidate until it is saved or the preview closes, and the activity is recreated
 * after any change.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class BackgroundActivity extends PageActivity {
  AppBackground background;
  /**
   * True from the start of a read until it succeeds, fails, times out or is cancelled; while true
   * it blocks new reads and removal.
   */
  boolean busy;
  /**
   * Bumped by each read and each cancel; a callback whose captured token differs is stale.
   */
  int generation;
  TextView status, pick;
  final Handler handler = new Handler(Looper.getMainLooper());
  Future<?> task;
  UrlAudioImport.Cancel control;
  /**
   * Prepared image awaiting confirmation; it is deleted when the preview closes unless replace has
   * already taken it.
   */
  File candidate;
  AlertDialog preview;
  AlertDialog removal;

  @Override boolean ios() { return true; }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    background = AppBackground.get(this);
    page(L10n.t("背景图片"));
    add(body, text(L10n.t("选择本机图片，最多 25 MB。确认预览后替换；取消或失败保留原背景。"
        + "文字和控件使用实色表面，保证可读。"),
        16, 0xFF82776B), -2, 8);
    status = text("", 16, 0xFF30271F);
    add(body, status, -2, 12);
    pick = button(L10n.t("选择图片"), () -> startActivityForResult(
        new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*"), 202));
    add(body, pick, -2, 12);
    add(body, button(L10n.t("取消"), () -> {
      cancelRead();
      showState();
    }), -2, 8);
    add(body, button(L10n.t("移除背景图片"), () -> {
      if (busy) {
        return;
      }
      removal = new AlertDialog.Builder(this).setTitle(L10n.t("移除背景图片"))
          .setMessage(L10n.t("仅移除背景图片，不删除音乐或草稿。"))
          .setNegativeButton(L10n.t("取消"), null)
          .setPositiveButton(L10n.t("移除"), (dialog, which) -> {
            try {
              background.replace(null);
              recreate();
            } catch (IOException failed) {
              status.setText(L10n.t("背景保存失败，原背景已保留。"));
            }
          })
          .show();
    }), -2, 8);
    showState();
  }

  void showState() {
    status.setText(L10n.t(background.id().isEmpty() ? "未设置背景图片" : "已设置背景图片"));
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 202 && result == RESULT_OK && data != null && data.getData() != null) {
      prepare(data.getData());
    }
  }

  void prepare(Uri source) {
    if (busy) {
      return;
    }
    busy = true;
    pick.setEnabled(false);
    status.setText(L10n.t("正在读取图片…"));
    // The token and cancel handle are captured locally so later reads or cancels cannot change
    // what this task compares against or closes.
    int token = ++generation;
    UrlAudioImport.Cancel cancel = control = new UrlAudioImport.Cancel();
    try {
      task = BackgroundWork.worker.submit(() -> {
        File pending = null;
        try {
          pending = background.prepare(source, cancel);
          File ready = pending;
          runOnUiThread(() -> {
            // A stale result, or one arriving after teardown, is deleted instead of shown.
            if (token != generation || isDestroyed() || isFinishing()) {
              ready.delete();
              return;
            }
            busy = false;
            pick.setEnabled(true);
            candidate = ready;
            showPreview();
          });
        } catch (Exception | OutOfMemoryError failed) {
          if (pending != null) {
            pending.delete();
          }
          runOnUiThread(() -> {
            if (token == generation && !isDestroyed()) {
              busy = false;
              pick.setEnabled(true);
              status.setText(L10n.t("无法读取图片，原背景已保留。"));
            }
          });
        }
      });
      // After 8000 ms, a read still pending under the same token is cancelled and reported as
      // timed out.
      handler.postDelayed(() -> {
        if (token == generation && busy) {
          cancelRead();
          status.setText(L10n.t("读取图片超时，原背景已保留。"));
        }
      }, 8000);
    } catch (RejectedExecutionException failed) {
      busy = false;
      pick.setEnabled(true);
      status.setText(L10n.t("无法读取图片，原背景已保留。"));
    }
  }

  void showPreview() {
    ImageView image = new ImageView(this);
    image.setAdjustViewBounds(true);
    image.setMaxHeight(dp(300f));
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decodes at half width and half height to keep the preview bitmap small.
    options.inSampleSize = 2;
    image.setImageBitmap(BitmapFactory.decodeFile(candidate.getPath(), options));
    preview = new AlertDialog.Builder(this).setTitle(L10n.t("确认替换背景图片"))
        .setView(image).setNegativeButton(L10n.t("取消"), null)
        .setPositiveButton(L10n.t("保存"), null).create();
    preview.setOnDismissListener(dialog -> {
      if (candidate != null) {
        candidate.delete();
        candidate = null;
      }
      showState();
    });
    preview.show();
    // The listener is attached after show() so the dialog stays open when saving fails. Candidate
    // is nulled before dismiss so the dismiss listener does not delete the saved file.
    preview.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      try {
        background.replace(candidate);
        candidate = null;
        preview.dismiss();
        recreate();
      } catch (IOException failed) {
        status.setText(L10n.t("背景保存失败，原背景已保留。"));
        Toast.makeText(this,
            L10n.t("背景保存失败，原背景已保留。"), Toast.LENGTH_LONG).show();
      }
    });
  }

  void cancelRead() {
    // Incrementing first makes any in-flight result stale before the task and its cancel handle
    // are closed.
    generation++;
    if (task != null) {
      task.cancel(true);
    }
    BackgroundWork.close(control);
    control = null;
    busy = false;
    if (pick != null) {
      pick.setEnabled(true);
    }
    if (preview != null && preview.isShowing()) {
      preview.dismiss();
    }
  }

  @Override protected void onPause() {
    // Leaving the page abandons any read and any open preview.
    cancelRead();
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    if (pick != null) {
      pick.setEnabled(!busy);
    }
  }

  @Override protected void onDestroy() {
    cancelRead();
    // Drops a pending timeout callback so it cannot run after destruction.
    handler.removeCallbacksAndMessages(null);
    if (removal != null) {
      removal.dismiss();
    }
    if (candidate != null) {
      candidate.delete();
    }
    super.onDestroy();
  }
}
