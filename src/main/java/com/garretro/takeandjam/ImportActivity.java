/*
 * Runs the import screen for typed or shared links, picked local audio files and a shared image.
 * onCreate reads the incoming share, may reload a saved ImportSession by job id, and calls render
 * to build the page. The review, chooseLinks and file-picker paths all lead to startImport, which
 * creates and starts a session. While the screen is resumed, a main-thread ticker calls refresh
 * every 250 ms to redraw status, item rows, progress and buttons from the session snapshot, using
 * fingerprints to skip rebuilding unchanged views. Image helpers copy the shared image into the
 * cache on worker threads and post results back through the same handler.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImportActivity extends PageActivity {
  ShareInput incoming; EditText input; TextView status; LinearLayout linksPanel;
  LinearLayout itemsCard; LinearLayout itemRows; LinearLayout progressBox;
  ProgressBar progress; TextView progressLabel; View cancelButton, libraryButton, playlistButton;
  TextView retryButton;
  ImportSession session; AlertDialog confirmation; ImportSession.NasFactory nasFactory;
  String playlistTarget = "";
  /**
   * Fingerprints of the last drawn item list; refresh compares against them to avoid rebuilding
   * views every tick. restoredInput seeds the link field, from the share on first launch or from
   * saved state after recreation.
   */
  String linksFingerprint = "", restoredInput = "";
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Re-posts itself after each refresh; onResume starts it and onPause/onDestroy remove it, so
   * polling only happens while the screen is in front.
   */
  final Runnable ticker = new Runnable() { @Override public void run() { refresh(); handler.postDelayed(this, 250); } };
  String itemsFingerprint = "";
  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    playlistTarget = getIntent().getStringExtra("playlist");
    if (playlistTarget == null) playlistTarget = "";
    // A target playlist that no longer exists ends the screen before any view is built, so render
    // can later look the playlist up by id.
    if (!playlistTarget.isEmpty() && MusicStore.get(this).playlist(playlistTarget) == null) {
      message(L10n.t("播放列表已移除")); finish(); return;
    }
    incoming = ShareInput.read(getIntent());
    // A single shared item with no MIME type gets its type from the ContentResolver; a bad URI
    // leaves the type empty. The type decides whether render treats the share as an image.
    if (incoming.type.isEmpty() && incoming.uris.size() == 1) {
      try {
        String t = getContentResolver().getType(Uri.parse(incoming.uris.get(0)));
        if (t != null) incoming.type = t;
      } catch (RuntimeException ignored) { }
    }
    // On a fresh start the text and job come from the share; after recreation they come from
    // onSaveInstanceState.
    restoredInput = b == null ? incoming.text : b.getString("input", "");
    if (restoredInput == null) restoredInput = "";
    String jobID = b == null ? incoming.job : b.getString("job");
    try {
      // A load failure only shows a message; the screen continues with no session.
      if (jobID != null && !jobID.isEmpty()) session = ImportSession.load(this, jobID);
    } catch (Exception e) {
      message(L10n.t("无法读取导入进度"));
    }
    render();
    // Set after render because render creates the status view.
    if (!incoming.error.isEmpty()) status.setText(L10n.t(incoming.error));
    // Only on first creation are shared files offered to HtmlDocumentActivity.route; if it takes
    // them this screen closes at once.
    if (b == null && incoming.error.isEmpty() && !incoming.uris.isEmpty()) try {
      if (HtmlDocumentActivity.route(this, getIntent(), incoming.uris)) { finish(); return; }
    } catch (IOException e) { status.setText(L10n.t(e.getMessage())); }
    // Opening the picker only when the bundle is null keeps a rotation from reopening it.
    if (b == null && this instanceof LocalImportActivity
        && getIntent().getBooleanExtra("pickAudio", false)) pickAudio();
  }
  AppAlbumLink albumLink() { return null; }
  /**
   * True only for a non-local screen with no album link, started by an intent with no action and
   * no job id.
   */
  boolean explicitURL() {
    return albumLink() == null && !(this instanceof LocalImportActivity)
        && getIntent().getAction() == null && incoming.job.isEmpty();
  }
  /**
   * Builds the whole page into body and then calls refresh to fill the dynamic parts. The link
   * field shows on the explicit URL screen, or for non-local, non-image shares with no session to
   * recover. For example, a share carrying a job id loads a session, and the field stays hidden
   * unless explicitURL holds.
   */
  void render() {
    AppAlbumLink albumLink = albumLink();
    boolean local = this instanceof LocalImportActivity, image = incoming.type.startsWith("image/");
    boolean recoveryVisible = session != null;
    boolean inputVisible = albumLink == null
        && (explicitURL() || (!local && !image && !recoveryVisible));
    boolean html = this instanceof HtmlSongImportActivity;
    page(L10n.t(albumLink != null ? "导入歌单"
        : explicitURL() ? "URL 导入" : "导入与分享"));
    String icon = albumLink != null ? "music.note.list"
        : local ? "square.and.arrow.down"
        : image ? "qrcode" : "link";
    String heroTitle = local ? "导入文件"
        : image ? "图片导入" : explicitURL() ? "URL 导入" : "导入与分享";
    String heroCaption = L10n.t(local
        ? "本地音频单个文件最多 1 GB。确认后复制，取消保留已完成的歌曲。"
        : image
        ? "选择这张图片的去向：识别为简谱、存入我的歌谱，或设为歌曲的图片谱。单张最多 25 MB。"
        : "歌曲链接、群晖 NAS 分享、音频直链");
    // For an album link the caption becomes the URL count plus a translated suffix, so 12 URLs
    // show as 12 followed by the song unit.
    if (albumLink != null) heroCaption = albumLink.urls.size() + L10n.t(" 首歌曲");
    body.addView(ImportUi.hero(this, icon,
        albumLink != null ? albumLink.title : L10n.t(heroTitle), heroCaption),
        ImportUi.stack(this, 0));
    // The confirm button only appears before a session exists; once an import is under way, the
    // retry and library buttons take over.
    if (albumLink != null && !recoveryVisible) {
      body.addView(ImportUi.footnote(this, L10n.t("已有歌曲会复用。确认后下载其余歌曲，并将成功导入的歌曲存入新播放列表。")),
          ImportUi.stack(this, 10));
      body.addView(ImportUi.primary(this, L10n.t("确认导入歌单"), "checkmark",
          () -> confirmAlbumImport(albumLink)), ImportUi.stack(this, 16));
    }
    if (!playlistTarget.isEmpty()) {
      LinearLayout target = IosUi.card(this);
      target.setOrientation(LinearLayout.HORIZONTAL); target.setGravity(Gravity.CENTER_VERTICAL);
      target.setPadding(dp(14), dp(12), dp(14), dp(12));
      target.addView(ImportUi.tile(this, "music.note.list", 36,
          IosUi.accentSoft(.14f), IosUi.accent()));
      LinearLayout text = column();
      text.addView(IosUi.text(this, L10n.t("导入到播放列表："), 12, IosUi.secondary(), false));
      // The playlist name is read from the store each time render runs, relying on the existence
      // check done in onCreate.
      text.addView(IosUi.weighted(this, MusicStore.get(this)
          .playlist(playlistTarget).name, 16, IosUi.label(), 600));
      LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      textParams.leftMargin = dp(12);
      target.addView(text, textParams);
      target.setContentDescription(L10n.t("导入到播放列表：")
          + MusicStore.get(this).playlist(playlistTarget).name);
      body.addView(target, ImportUi.stack(this, 16));
    }
    if (inputVisible && !html) {
      body.addView(ImportUi.caption(this, L10n.t("歌曲链接")), ImportUi.stack(this, 4));
      LinearLayout card = IosUi.card(this);
      card.setOrientation(LinearLayout.HORIZONTAL); card.setPadding(dp(14), dp(12), dp(14), dp(12));
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(20), dp(20));
      iconParams.topMargin = dp(8); card.addView(new IosUi.Sym(this, "link", IosUi.secondary()), iconParams);
      input = new EditText(this);
      input.setText(restoredInput); input.setHint(L10n.t("HTTP 或 HTTPS 链接，每行一个"));
      input.setContentDescription(L10n.t("导入链接"));
      ImportUi.concealLinkInput(input);
      input.setMinLines(3); input.setGravity(Gravity.TOP); input.setBackground(null);
      input.setTextSize(16); input.setTextColor(IosUi.label()); input.setHintTextColor(IosUi.tertiary());
      input.setPadding(dp(10), dp(6), 0, dp(6));
      card.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      body.addView(card, ImportUi.stack(this, 0));
    }
    if (inputVisible && !html) {
      body.addView(ImportUi.primary(this, L10n.t("检查并确认导入"), "checkmark", this::review),
          ImportUi.stack(this, 20));
    }
    // A shared image gets three actions. The playlist button starts hidden and detectPlaylist
    // reveals it only if the image decodes as a playlist code.
    if (image) {
      body.addView(ImportUi.primary(this, L10n.t("识别为简谱"), "music.note.list",
          this::recognizeScore), ImportUi.stack(this, 20));
      body.addView(ImportUi.secondary(this, L10n.t("存入我的歌谱"), false,
          this::saveSheet), ImportUi.stack(this, 10));
      body.addView(ImportUi.secondary(this, L10n.t("设为歌曲的图片谱"), false,
          this::review), ImportUi.stack(this, 10));
      playlistButton = ImportUi.secondary(this, L10n.t("导入歌单"), false, () -> {
        // Acts only with exactly one shared URI, and forwards the target playlist so
        // PlaylistActivity can import into it.
        List<String> uris = sharedUris(); if (uris.size() != 1) return;
        Intent next = new Intent(this, PlaylistActivity.class)
            .putExtra("import", true).setData(Uri.parse(uris.get(0)));
        if (!playlistTarget.isEmpty()) next.putExtra("playlist", playlistTarget);
        startActivity(next);
      });
      playlistButton.setVisibility(View.GONE);
      body.addView(playlistButton, ImportUi.stack(this, 10));
      detectPlaylist();
    }
    if (local) {
      body.addView(ImportUi.primary(this, L10n.t("选择音频文件"), "doc.on.doc",
          this::pickAudio), ImportUi.stack(this, 20));
    }
    // The status line, links panel, item card, progress bar and buttons are built for every page
    // type because refresh uses them all once status is non-null.
    status = IosUi.text(this, "", 14, IosUi.secondary(), false);
    status.setPadding(dp(16), dp(10), dp(16), 0);
    body.addView(status, ImportUi.stack(this, 0));
    linksPanel = column(); body.addView(linksPanel, ImportUi.stack(this, 8));
    itemsCard = IosUi.card(this); itemsCard.setVisibility(View.GONE);
    itemRows = column();
    itemsCard.addView(itemRows, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    progressBox = column(); progressBox.setPadding(dp(16), dp(4), dp(16), dp(14));
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
    // A maximum of 1000 gives progress in tenths of a percent; refresh scales bytes to this range.
    progress.setMax(1000);
    progressBox.addView(progress, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(6)));
    progressLabel = IosUi.text(this, "", 12, IosUi.secondary(), false);
    progressBox.addView(progressLabel, ImportUi.stack(this, 6)); progressBox.setVisibility(View.GONE);
    itemsCard.addView(progressBox, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    body.addView(itemsCard, ImportUi.stack(this, 12));
    cancelButton = ImportUi.secondary(this, L10n.t("取消剩余导入"), true, () -> {
      if (session != null) session.cancel();
    });
    body.addView(cancelButton, ImportUi.stack(this, 12));
    // Does nothing while running. A playlist session that already saved its playlist only shows a
    // hint. A finished album still needing its playlist restarts directly; other cases ask for
    // confirmation first.
    retryButton = ImportUi.secondary(this, L10n.t("重试失败项目"), false, () -> {
      if (session == null || session.running) return;
      if (session.isPlaylist() && !session.playlistResult.isEmpty()) {
        message(L10n.t("歌单已保存。失败项请重新识别导入；已有来源会复用。"));
        return;
      }
      if (albumNeedsSave()) session.start(true);
      else confirmRetry();
    });
    body.addView(retryButton, ImportUi.stack(this, 10));
    // Opens the playlist the session produced, otherwise the target playlist, otherwise the
    // all-songs category.
    libraryButton = ImportUi.primary(this, L10n.t("查看音乐库"), null, () -> {
      Intent next = new Intent(this, MusicActivity.class);
      if (session != null && !session.playlistResult.isEmpty())
        next.putExtra("playlist", session.playlistResult);
      else if (playlistTarget.isEmpty()) next.putExtra("category", "全部");
      else next.putExtra("playlist", playlistTarget);
      startActivity(next);
    });
    body.addView(libraryButton, ImportUi.stack(this, 10));
    // Clearing both fingerprints forces refresh to fill the freshly created row and panel views.
    itemsFingerprint = ""; linksFingerprint = ""; refresh();
  }
  /**
   * Copies the one shared URI into a uniquely named cache file and returns it; the caller owns the
   * file and must delete or hand it on. It fails when the share had an error or did not hold
   * exactly one URI.
   */
  File copyImage() throws Exception {
    List<String> uris = sharedUris();
    if (!incoming.error.isEmpty() || uris.size() != 1) throw new IOException("图片谱请一次分享一张图片");
    File directory = new File(getCacheDir(), "incoming-image");
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("无法读取所选文件");
    File temporary = new File(directory, "shared-" + UUID.randomUUID() + ".img");
    try (InputStream in = getContentResolver()
             .openInputStream(Uri.parse(uris.get(0)));
         FileOutputStream out = new FileOutputStream(temporary)) {
      if (in == null) throw new IOException("无法读取所选文件");
      byte[] buffer = new byte[64 * 1024]; long total = 0; int count;
      // Reading stops at end of stream; the size check runs before each write, so the chunk that
      // crosses the limit is never written.
      while ((count = in.read(buffer)) > 0) {
        total += count;
        // 26214400 is 25 × 1024 × 1024 bytes. A 30 MB stream fails on the chunk that passes this
        // total, and the catch deletes the partial file before rethrowing.
        if (total > 26214400L)
          throw new IOException("文件过大，每页需小于 25 MB");
        out.write(buffer, 0, count);
      }
    } catch (Exception e) { temporary.delete(); throw e; }
    return temporary;
  }
  /**
   * Runs on a worker thread. Reaching the handler post means recognize returned without throwing;
   * any Throwable leaves the button hidden. The copy is deleted in every case.
   */
  void detectPlaylist() {
    new Thread(() -> {
      File temporary = null;
      try {
        temporary = copyImage();
        PlaylistQR.recognize(temporary);
        handler.post(() -> {
          // The button is touched on the main thread, and only if the activity still exists.
          if (!isDestroyed() && playlistButton != null)
            playlistButton.setVisibility(View.VISIBLE);
        });
      } catch (Throwable ignored) {
      } finally { if (temporary != null) temporary.delete(); }
    }, "playlist-qr").start();
  }
  /**
   * The copied file is not deleted here: its file URI goes to ScoreStudioActivity, which takes
   * over the image, and this screen finishes.
   */
  void recognizeScore() {
    new Thread(() -> {
      try {
        File file = copyImage();
        handler.post(() -> {
          if (isDestroyed()) return;
          startActivity(new Intent(this, ScoreStudioActivity.class)
              .setData(Uri.fromFile(file)).putExtra("importImage", true));
          finish();
        });
      } catch (Exception e) {
        // A null exception message falls back to the generic read-failure text.
        handler.post(() -> message(L10n.t(e.getMessage() == null
            ? "无法读取所选文件" : e.getMessage())));
      }
    }, "score-image").start();
  }
  /**
   * Copies, reads all bytes and stores them as a single-page sheet titled with the translated
   * sheet word and the current month-day and time. The temporary file is removed in finally
   * whether or not the store succeeds.
   */
  void saveSheet() {
    new Thread(() -> {
      File file = null;
      try {
        file = copyImage();
        byte[] bytes = Files.readAllBytes(file.toPath());
        String title = L10n.t("歌谱") + " " + new SimpleDateFormat(
            "M-d HH:mm", Locale.getDefault()).format(new Date());
        SheetStore.get(this).importImages(Collections.singletonList(bytes), title);
        handler.post(() -> {
          if (isDestroyed()) return;
          message(L10n.t("已存入我的歌谱"));
          status.setText(L10n.t("已存入我的歌谱"));
        });
      } catch (Exception e) {
        handler.post(() -> message(L10n.t(e.getMessage() == null
            ? "无法读取所选文件" : e.getMessage())));
      } finally { if (file != null) file.delete(); }
    }, "sheet-image").start();
  }
  /**
   * Request code 201 is what onActivityResult matches for the picker result.
   */
  void pickAudio() { startActivityForResult(HtmlDocumentActivity.picker(), 201); }
  /**
   * Returns a copy so callers can append to it without changing the incoming share.
   */
  List<String> sharedUris() { return new ArrayList<>(incoming.uris); }
  /**
   * Checks run in order: share error, import already running, image routing, empty local
   * selection, oversized text, then the combined list. Text over 32768 characters is rejected
   * before parsing.
   */
  void review() {
    if (!incoming.error.isEmpty()) { message(L10n.t(incoming.error)); return; }
    if (session != null && session.running) {
      message(L10n.t("请先等待或取消当前导入")); return;
    }
    List<String> sharedCopy; String invalid = "不支持的分享内容";
    try { sharedCopy = new ArrayList<>(sharedUris()); }
    catch (RuntimeException e) { message(L10n.t(invalid)); return; }
    if (incoming.type.startsWith("image/")) { reviewImage(sharedCopy); return; }
    if (this instanceof LocalImportActivity && sharedCopy.isEmpty()) {
      message(L10n.t("选择音频文件")); return;
    }
    if (input != null && input.length() > 32768) {
      message(L10n.t("不支持的分享内容")); return;
    }
    String text = input == null ? "" : input.getText().toString().trim();
    // Links parsed from the text are appended after shared URIs, so both can go into one import.
    if (!text.isEmpty()) sharedCopy.addAll(ShareInput.textSources(text));
    if (sharedCopy.isEmpty()) {
      message(L10n.t("请输入有效的 HTTP 或 HTTPS 链接")); return;
    }
    try {
      // The cap covers the combined list: 30 shared files plus 3 typed links make 33 and are
      // rejected. Each entry is then validated, and the first failure's message is shown.
      if (sharedCopy.size() > 32)
        throw new IOException("一次最多导入 32 个文件或链接");
      for (String value : sharedCopy) ImportSession.validate(value);
    } catch (Exception e) {
      message(L10n.t(e.getMessage() != null ? e.getMessage() : invalid));
      return;
    }
    startImport(sharedCopy, "");
  }
  /**
   * Guards against a second run, then builds the session type the screen needs. Local imports
   * check the target playlist again because it may have been removed while the picker was open. An
   * empty playlistTarget selects a plain URL session; otherwise URLs go into the target playlist.
   */
  void startImport(List<String> entries, String source) {
    String playlistRemoved = "播放列表已移除";
    if (session != null && session.running) {
      message(L10n.t("请先等待或取消当前导入")); return;
    }
    try {
      if (this instanceof LocalImportActivity) {
        MusicStore.Playlist target = playlistTarget.isEmpty() ? null
            : MusicStore.get(this).playlist(playlistTarget);
        if (!playlistTarget.isEmpty() && target == null)
          throw new IOException(playlistRemoved);
        session = ImportSession.createLocal(this, entries);
        if (target != null) {
          // The target is written into the session and saved so a reloaded job still knows its
          // playlist.
          session.playlistTitle = target.name; session.playlistTarget = target.id;
          session.save();
        }
      }
      else session = playlistTarget.isEmpty()
          ? ImportSession.create(this, entries, source)
          : ImportSession.createPlaylistURLs(this, entries, playlistTarget);
      // A configured NAS factory is passed on before start, since start(false) begins the fresh
      // run.
      if (nasFactory != null) session.nasFactory = nasFactory;
      session.start(false); refresh();
    } catch (Exception error) {
      // Only the removed-playlist message is recognised by exact text; every other failure shows
      // the generic save-progress message.
      message(L10n.t(playlistRemoved.equals(error.getMessage())
          ? playlistRemoved : "无法保存导入进度"));
    }
  }
  void confirmRetry() {
    // The session is captured when the dialog opens, so the retry applies to that session even if
    // the field changes. The flag lets only the first positive tap start it.
    ImportSession active = session; AtomicBoolean confirmed = new AtomicBoolean();
    confirmation = new AlertDialog.Builder(this).setMessage(L10n.t("仅重试失败项目，已完成歌曲不会再次导入。"))
        .setNegativeButton(L10n.t("取消"), null).setPositiveButton(L10n.t("重试"), (c, w) -> {
          if (!confirmed.compareAndSet(false, true)) return;
          active.start(true); refresh();
        }).show();
  }
  /**
   * True for an album import with no saved playlist yet whose items are all committed. allMatch is
   * also true for an empty snapshot.
   */
  boolean albumNeedsSave() {
    return session != null && session.albumImport && session.playlistResult.isEmpty()
        && session.snapshot().stream().allMatch(i -> i.state.equals("committed"));
  }
  void reviewImage(List<String> uris) {
    // Image sheets need exactly one content URI; other schemes are refused here.
    if (uris.size() != 1 || !uris.get(0).startsWith("content://")) {
      message(L10n.t("图片谱请一次分享一张图片")); return;
    }
    List<MusicStore.Song> songs = MusicStore.get(this).songs();
    if (songs.isEmpty()) { message(L10n.t("请先导入音频，再附加图片谱")); return; }
    String[] names = new String[songs.size()];
    for (int i = 0; i < names.length; i++) names[i] = songs.get(i).name;
    // Two dialogs: pick a song by name, then confirm replacing its image sheet. The index from the
    // list maps back to the songs list read before the dialog opened.
    confirmation = new AlertDialog.Builder(this).setTitle(L10n.t("选择图片谱所属歌曲"))
        .setItems(names, (c, w) -> {
          MusicStore.Song song = songs.get(w); AtomicBoolean confirmed = new AtomicBoolean();
          confirmation = new AlertDialog.Builder(this).setTitle(L10n.t("确认替换图片谱"))
              .setMessage(song.name + "\n\n" + L10n.t("仅成功保存后替换原图片谱。取消或失败保留原图片谱及歌曲。"))
              .setNegativeButton(L10n.t("取消"), null).setPositiveButton(L10n.t("保存"), (c2, w2) -> {
                if (!confirmed.compareAndSet(false, true)) return;
                try { session = ImportSession.createImage(this, uris.get(0), song.id);
                  session.start(false); refresh();
                } catch (Exception e) { message(L10n.t("无法保存导入进度")); }
              }).show();
        }).setNegativeButton(L10n.t("取消"), null).show();
  }
  /**
   * Runs only for an idle session that asked for the prompt. Clearing the flag before showing
   * stops the 250 ms ticker from opening the dialog again.
   */
  void promptCertificate() {
    ImportSession active = session;
    if (active == null || active.running || !active.certificatePrompt) return;
    active.certificatePrompt = false;
    AtomicBoolean confirmed = new AtomicBoolean();
    confirmation = new AlertDialog.Builder(this)
        .setTitle(L10n.t("下载服务器证书校验失败"))
        .setNegativeButton(L10n.t("取消"), null)
        .setPositiveButton(L10n.t("忽略证书并重试"), (d, w) -> {
          if (!confirmed.compareAndSet(false, true)) return;
          // Accepting stores the preference to ignore download certificate checks, then restarts
          // the session with the retry flag.
          AppSettings.prefs(this).edit()
              .putBoolean("ignoreDownloadCertificate", true).apply();
          active.start(true); refresh();
        })
        .show();
  }
  /**
   * Redraws from the session state on every tick. Returns early until render has built the views,
   * and hides the result controls when no session exists.
   */
  void refresh() {
    if (status == null) return;
    ImportUi.style(confirmation);
    if (session == null) {
      cancelButton.setVisibility(View.GONE); retryButton.setVisibility(View.GONE);
      libraryButton.setVisibility(View.GONE); itemsCard.setVisibility(View.GONE); return;
    }
    // The certificate prompt opens only when idle, when an album import has not yet saved its
    // playlist, and when no other dialog is showing.
    if (!session.running && session.certificatePrompt
        && (!session.albumImport || session.playlistResult.isEmpty())
        && (confirmation == null || !confirmation.isShowing())) promptCertificate();
    status.setOnClickListener(null); status.setContentDescription(null);
    status.setFocusable(false);
    StringBuilder summary = new StringBuilder(); boolean failedItems = false, committed = false;
    for (ImportSession.Item item : session.snapshot()) {
      failedItems |= item.state.equals("failed"); committed |= item.state.equals("committed");
    }
    // For a saved playlist, album imports get a note that depends on whether any item failed;
    // other playlist imports get the re-recognise note.
    if (!session.playlistResult.isEmpty())
      summary.append(L10n.t(session.albumImport ? failedItems
          ? "歌单已保存。失败项可从网页重新导入；已有来源会复用。" : "歌单已保存。"
          : "歌单已保存。失败项请重新识别导入；已有来源会复用。")).append('\n');
    if (!session.fatal.isEmpty()) summary.append(L10n.t(session.fatal));
    status.setText(summary);
    // Each item contributes state, input and error, so rows are rebuilt only when one of them
    // changes.
    StringBuilder itemSignature = new StringBuilder();
    for (ImportSession.Item item : session.snapshot())
      itemSignature.append(item.state).append('|').append(item.input)
          .append('|').append(item.error).append('\n');
    boolean rebuildItemRows = !itemSignature.toString().equals(itemsFingerprint);
    if (rebuildItemRows) {
      itemsFingerprint = itemSignature.toString(); itemRows.removeAllViews();
      int visible = 0;
      for (ImportSession.Item item : session.snapshot()) {
        visible++;
        String state = item.state;
        String defaultTitle = "导入失败";
        switch (state) {
          case "committed": defaultTitle = "导入完成"; break;
          case "downloading": defaultTitle = "正在导入音频…"; break;
          case "links": defaultTitle = "选择网页音频链接"; break;
          case "waiting": defaultTitle = "等待导入"; break;
          case "scoreOnly": defaultTitle = "选择图片谱所属歌曲"; break;
          case "skipped": defaultTitle = "已跳过仅有歌谱的歌曲。"; break;
        }
        // A separator goes before every row except the first.
        if (visible > 1)
          itemRows.addView(IosUi.separator(this, 52, 16));
        String rowTitle = ImportUi.songLabel(item.name, visible);
        if (item.state.equals("committed")) {
          // Committed rows show the stored song name, looked up by songID or by the item id when
          // songID is empty.
          MusicStore.Song song = session.store.song(
              item.songID.isEmpty() ? item.id : item.songID);
          if (song != null) rowTitle = ImportUi.songLabel(L10n.songName(song), visible);
        }
        LinearLayout row = ImportUi.stateRow(this, item.state, rowTitle,
            L10n.t(defaultTitle), item.error.isEmpty() ? "" : L10n.t(item.error));
        itemRows.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }
    itemsCard.setVisibility(itemRows.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    progressBox.setVisibility(session.running ? View.VISIBLE : View.GONE);
    if (session.running) {
      // An unknown total (zero or less) makes the bar indeterminate. With 512000 of 2048000 bytes
      // the bar reads 250 and the label 500 KB / 2000 KB; min keeps the value at 1000 if bytes
      // exceed total.
      progress.setIndeterminate(session.total <= 0);
      if (session.total > 0) progress.setProgress(
          (int) Math.min(1000, session.bytes * 1000 / session.total));
      progressLabel.setText((session.bytes / 1024) + " KB"
          + (session.total > 0 ? " / " + session.total / 1024 + " KB" : ""));
    }
    boolean saveAlbum = albumNeedsSave();
    retryButton.setText(L10n.t(saveAlbum ? "保存播放列表" : "重试失败项目"));
    cancelButton.setVisibility(session.running ? View.VISIBLE : View.GONE);
    // Retry shows when idle and either the album still needs saving, or items failed and the
    // playlist is not yet saved for an album import.
    retryButton.setVisibility(!session.running
        && (saveAlbum || (failedItems && (
            !session.albumImport || session.playlistResult.isEmpty()))) ? View.VISIBLE : View.GONE);
    libraryButton.setVisibility(!session.running
        && (committed || !session.playlistResult.isEmpty()) ? View.VISIBLE : View.GONE);
    // Built from session id, running flag and item states. The panel is cleared on any change and
    // stays empty while running; when idle it gets a button for each item waiting for link choice
    // or a score song.
    StringBuilder panelSignature = new StringBuilder(session.id).append(session.running);
    for (ImportSession.Item item : session.snapshot()) panelSignature.append(item.state);
    if (panelSignature.toString().equals(linksFingerprint)) return;
    linksFingerprint = panelSignature.toString(); linksPanel.removeAllViews(); if (session.running) return;
    int itemNumber = 0;
    for (ImportSession.Item item : session.snapshot()) {
      itemNumber++;
      String itemTitle = ImportUi.songLabel(item.name, itemNumber);
      if (item.state.equals("links"))
        linksPanel.addView(ImportUi.secondary(this,
            L10n.t("选择网页音频链接") + " · " + itemTitle, false,
            () -> chooseLinks(item)), ImportUi.stack(this, 6));
      if (item.state.equals("scoreOnly")) linksPanel.addView(ImportUi.secondary(this,
          L10n.t("选择图片谱所属歌曲") + " · " + itemTitle, false,
          () -> chooseScoreSong(item)), ImportUi.stack(this, 6));
    }
  }
  /**
   * Lets the user pick the song for an image-only item, confirms the replacement, then hands both
   * to the session; errors surface their own message when one exists.
   */
  void chooseScoreSong(ImportSession.Item item) {
    List<MusicStore.Song> songs = MusicStore.get(this).songs();
    if (songs.isEmpty()) { message(L10n.t("请先导入音频，再附加图片谱")); return; }
    String[] names = new String[songs.size()];
    for (int i = 0; i < names.length; i++) names[i] = songs.get(i).name;
    confirmation = new AlertDialog.Builder(this)
        .setTitle(L10n.t("选择图片谱所属歌曲"))
        .setItems(names, (d, w) -> {
          MusicStore.Song selected = songs.get(w);
          confirmation = new AlertDialog.Builder(this)
              .setTitle(L10n.t("确认替换图片谱")).setMessage(selected.name)
              .setNegativeButton(L10n.t("取消"), null)
              .setPositiveButton(L10n.t("保存"), (d2, w2) -> {
                try { session.attachScore(item, selected.id); refresh(); }
                catch (Exception e) {
                  message(L10n.t(e.getMessage() == null ? "无法保存导入进度" : e.getMessage()));
                }
              }).show();
        }).setNegativeButton(L10n.t("取消"), null).show();
  }
  /**
   * Lists the candidate links with numbered labels and keeps the check states in a local array.
   */
  void chooseLinks(ImportSession.Item item) {
    String[] links = item.links.toArray(new String[0]), labels = new String[links.length];
    for (int i = 0; i < links.length; i++) labels[i] = ImportUi.candidateLabel(links[i], i + 1);
    boolean[] selected = new boolean[links.length];
    confirmation = new AlertDialog.Builder(this).setTitle(L10n.t("选择网页音频链接"))
        .setMultiChoiceItems(labels, selected, (d, w, checked) -> selected[w] = checked)
        .setNegativeButton(L10n.t("取消"), null).setPositiveButton(L10n.t("检查并确认导入"), null).create();
    confirmation.show();
    // The positive button's listener is replaced after show, because the button exists only then;
    // this keeps the dialog open when nothing is checked. The chosen links import with the item's
    // source.
    confirmation.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
      List<String> chosen = new ArrayList<>();
      for (int i = 0; i < links.length; i++) if (selected[i]) chosen.add(links[i]);
      if (chosen.isEmpty()) return;
      confirmation.dismiss(); startImport(chosen, item.source);
    });
  }
  @Override protected void onActivityResult(int code, int result, android.content.Intent data) {
    super.onActivityResult(code, result, data);
    // Handles only a successful result for picker request 201 that carries data.
    if (code == 201 && result == RESULT_OK && data != null) {
      ShareInput selection = ShareInput.document(data);
      String invalid = "不支持的分享内容";
      if (!selection.error.isEmpty() || selection.uris.isEmpty())
        message(L10n.t(invalid));
      else {
        List<String> uris = selection.uris;
        if (!playlistTarget.isEmpty())
          data.putExtra("playlist", playlistTarget);
        try {
          if (HtmlDocumentActivity.route(this, data, uris)) return;
          // Every URI is validated first. A persistable read grant is taken when the picker
          // offered one, so the files stay readable if the import resumes later.
          for (String uri : uris) {
            ImportSession.validate(uri);
            if ((data.getFlags()
                & android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0)
              getContentResolver().takePersistableUriPermission(Uri.parse(uri),
                  android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
          startImport(uris, "");
        } catch (Exception e) {
          // Only the mixed audio/HTML message is shown as is; other failures use the generic
          // unsupported text.
          message(L10n.t("请分别选择音频或 HTML 文件。"
              .equals(e.getMessage())
              ? e.getMessage() : invalid));
        }
      }
    }
  }
  /**
   * The first tick is posted at once, so the screen updates immediately on return.
   */
  @Override protected void onResume() { super.onResume(); handler.post(ticker); }
  @Override protected void onPause() { handler.removeCallbacks(ticker); super.onPause(); }
  @Override protected void onSaveInstanceState(Bundle b) {
    // Saves the typed text, or the restored text when no field exists, plus the job id so onCreate
    // can reload the session.
    b.putString("input", input == null ? restoredInput : input.getText().toString());
    if (session != null) b.putString("job", session.id);
    super.onSaveInstanceState(b);
  }
  boolean cancelImportOnClose() { return true; }
  /**
   * Screens that keep cancelImportOnClose true cancel a running session whenever this screen
   * closes.
   */
  @Override public void finish() {
    if (cancelImportOnClose() && session != null && session.running) session.cancel();
    super.finish();
  }
  @Override protected void onDestroy() {
    // Stops polling and dismisses any open dialog before destruction.
    handler.removeCallbacks(ticker);
    if (confirmation != null) confirmation.dismiss();
    super.onDestroy();
  }
  void confirmAlbumImport(AppAlbumLink link) { }
  @Override boolean ios() { return true; }
}
