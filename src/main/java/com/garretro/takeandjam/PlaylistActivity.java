/*
 * Shares a playlist as a QR image or imports one from an image, depending on the "import" intent
 * extra. In share mode it lists songs whose link passes shareURL, lets the user tick some, and
 * after confirmation renders the payload on PlaylistImageWork.worker into a PNG under the cache
 * folder "playlist-share", which PlaylistImageProvider serves to the share sheet. In import mode
 * it decodes a picked or received image on the same worker, shows the links, and on confirmation
 * starts an ImportSession and opens ImportActivity. Background jobs share the busy flag and
 * generation counter: each job captures a token, and its posted results apply only while that
 * token equals generation. Selection, card file name and decoded payload are saved across
 * recreation.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PlaylistActivity extends PageActivity {
    /**
     * Worker results, busy resets and the timeout are all posted through this main-looper handler,
     * so they run on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rebuilt on every share-mode render from songs with a non-empty share URL.
     */
    final List<MusicStore.Song> eligible = new ArrayList<>();
    /**
     * Ids of ticked songs; reviewShare walks the playlist order and keeps only ids found here.
     */
    final Set<String> selected = new HashSet<>();
    Future<?> future;

    /**
     * Empty when the extra is absent; in import mode an empty id makes reviewImport offer a new
     * playlist.
     */
    String listID = "";
    boolean importing;
    boolean busy;
    // Bumped whenever work starts or is cancelled, so stale results are ignored.
    int generation;
    /**
     * File name of the generated PNG inside cache "playlist-share"; empty means no card is shown.
     */
    String cardName = "";
    TextView status;
    LinearLayout preview;
    PlaylistPayload decoded;
    /**
     * Cancel handle of the running read, handed to PlaylistImageWork.close by cancelWork.
     */
    UrlAudioImport.Cancel cancellation;
    AlertDialog confirmation;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        listID = getIntent().getStringExtra("playlist");
        if (listID == null) listID = "";
        importing = getIntent().getBooleanExtra("import", false);
        // A payload that fails to decode is dropped silently, leaving decoded null and nothing to
        // restore.
        if (state != null) {
            ArrayList<String> ids = state.getStringArrayList("selected");
            if (ids != null) selected.addAll(ids);
            cardName = state.getString("card", "");
            try {
                String value = state.getString("payload");
                if (value != null) decoded = PlaylistPayload.decode(value);
            } catch (Exception ignored) {}
        }
        render();
    }

    /**
     * Chooses resolvedUrl when non-empty, otherwise sourceUrl, and returns "" for anything not
     * shareable, including any parse failure. An empty result is how callers tell a song is not
     * eligible.
     */
    static String shareURL(MusicStore.Song song) {
        try {
            String raw = song.resolvedUrl.isEmpty() ? song.sourceUrl : song.resolvedUrl;
            // Non-ASCII characters are percent-encoded and the result is parsed again, so the
            // checks below see the encoded form that gets shared.
            raw = new URI(raw).toASCIIString();
            URI uri = new URI(raw);
            if (!PlaylistPayload.publicExport(raw)) return "";
            // A URL with a fragment is kept only when NasSongResolver.fixedSongID recognises it.
            if (uri.getRawFragment() != null && NasSongResolver.fixedSongID(raw) == null) return "";
            return raw;
        } catch (Exception ignored) { return ""; }
    }

    void render() {
        // status and preview are recreated on each render, so later code always points at the
        // views currently in body.
        page(L10n.t(importing ? "识别导入歌单" : "分享歌单二维码"));
        status = IosUi.text(this, "", 14, IosUi.secondary(), false);
        status.setPadding(dp(16), dp(10), dp(16), 0);
        preview = column();

        if (importing) {
            body.addView(ImportUi.hero(this, "qrcode", L10n.t("识别导入歌单"),
                    L10n.t("选择歌单分享图片，识别后查看来源并确认导入。识别本身不会访问网络。")), ImportUi.stack(this, 0));
            // Request code 301 is matched in onActivityResult.
            body.addView(ImportUi.primary(this, L10n.t("选择歌单图片"), "qrcode", () -> {
                if (busy) return;
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 301);
            }), ImportUi.stack(this, 20));
            if (getIntent().getData() != null) body.addView(ImportUi.secondary(
                    this, L10n.t("识别收到的图片"), false, () -> read(getIntent().getData())), ImportUi.stack(this, 10));
        } else {
            MusicStore store = MusicStore.get(this);
            MusicStore.Playlist list = store.playlist(listID);
            // Stops rendering here because there is no playlist to list.
            if (list == null) { message(L10n.t("播放列表已移除")); finish(); return; }
            body.addView(ImportUi.hero(this, "qrcode", L10n.t("分享歌单二维码"), list.name), ImportUi.stack(this, 0));
            body.addView(ImportUi.footnote(this, L10n.t("仅分享你勾选的公开来源链接。二维码内容为明文；保留固定歌曲编号，不分享本机文件、私网地址、查询参数或其他片段。请确认链接本身不含私人信息。")),
                    ImportUi.stack(this, 8));
            body.addView(ImportUi.footnote(this, L10n.t("当前仅支持符合规则的域名来源，不支持数值 IP。域名检查不能保证实际公开，请确认你有权分享。")),
                    ImportUi.stack(this, 0));

            eligible.clear();
            LinearLayout card = IosUi.card(this);
            for (String id : list.ids) {
                MusicStore.Song song = store.song(id);
                // Skips songs that are gone or have no share URL, so they never become selectable.
                if (song == null || shareURL(song).isEmpty()) continue;
                eligible.add(song);
                CheckBox check = new CheckBox(this);
                check.setText(L10n.songName(song) + "\n" + shareURL(song));
                check.setTextSize(14);
                check.setTextColor(IosUi.label());
                check.setButtonTintList(ColorStateList.valueOf(IosUi.accent()));
                check.setPadding(dp(8), dp(10), dp(8), dp(10));
                check.setChecked(selected.contains(id));
                // Changing the selection discards any generated card, because the image no longer
                // matches the ticked songs.
                check.setOnCheckedChangeListener((view, checked) -> {
                    if (checked) selected.add(id); else selected.remove(id);
                    cardName = "";
                    preview.removeAllViews();
                });
                // Separators go only between rows, never before the first one.
                if (card.getChildCount() > 0) card.addView(IosUi.separator(this, 52, 16));
                card.addView(check, new LinearLayout.LayoutParams(-1, -2));
            }
            if (card.getChildCount() > 0) body.addView(card, ImportUi.stack(this, 14));
            body.addView(ImportUi.primary(this, L10n.t("生成分享图片"), "qrcode", this::reviewShare),
                    ImportUi.stack(this, 20));
        }
        body.addView(ImportUi.footnote(this, L10n.t("仅唯一匹配的音频记录会复用；来源有歧义时不会自动选择。")),
                ImportUi.stack(this, 10));
        body.addView(status, ImportUi.stack(this, 0));
        body.addView(preview, ImportUi.stack(this, 8));
        body.addView(ImportUi.secondary(this, L10n.t("取消"), false, () -> {
            cancelWork(); finish();
        }), ImportUi.stack(this, 12));

        // Restores the preview after recreation, using state read in onCreate.
        if (decoded != null && importing) showDecoded();
        if (!cardName.isEmpty() && !importing) showCard();
    }

    /**
     * Collects share URLs for ticked songs in playlist order and asks for confirmation before
     * generating. A selected song that is missing or no longer shareable throws into the catch, as
     * does any exception raised while building the payload; a repeated URL stops with its own
     * message.
     */
    void reviewShare() {
        if (busy) return;
        try {
            MusicStore store = MusicStore.get(this);
            MusicStore.Playlist list = store.playlist(listID);
            if (list == null) throw new IOException();
            List<String> urls = new ArrayList<>();
            for (String id : list.ids) {
                if (!selected.contains(id)) continue;
                MusicStore.Song song = store.song(id);
                if (song == null || shareURL(song).isEmpty()) throw new IOException();
                String url = shareURL(song);
                if (urls.contains(url)) {
                    message(L10n.t("多个歌曲指向同一音频链接，请只选择其中一首。"));
                    return;
                }
                urls.add(url);
            }
            PlaylistPayload payload = new PlaylistPayload(list.name, urls);
            // Guards the positive button so a double tap generates only once.
            AtomicBoolean once = new AtomicBoolean();
            confirmation = new AlertDialog.Builder(this)
                    .setTitle(L10n.t("确认分享公开链接"))
                    .setMessage(payload.title + "\n\n" + String.join("\n", urls))
                    .setNegativeButton(L10n.t("取消"), null)
                    .setPositiveButton(L10n.t("生成分享图片"), (dialog, index) -> {
                        if (once.compareAndSet(false, true)) generate(payload);
                    }).show();
            ImportUi.style(confirmation);
        } catch (Exception ignored) {
            message(L10n.t("没有可分享的公开链接，或二维码容量已满。请减少选择并检查来源。"));
        }
    }

    /**
     * Runs a task on PlaylistImageWork.worker while holding busy, with token set to the
     * incremented generation. The finally block clears busy only if its token is still current, so
     * a cancelled job cannot clear the flag of a newer one. Errors, including OutOfMemoryError,
     * show the failure status only for the current job and a live activity.
     */
    void work(Work task) {
        if (busy) return;
        busy = true;
        int token = ++generation;
        status.setText(L10n.t("正在处理歌单图片…"));
        try {
            future = PlaylistImageWork.worker.submit(() -> {
                try { task.run(); }
                catch (Exception | OutOfMemoryError error) {
                    handler.post(() -> {
                        if (token == generation && !isDestroyed()) status.setText(L10n.t("图片无法识别、容量过大或处理超时，请选择清晰的歌单图片重试。"));
                    });
                } finally {
                    handler.post(() -> { if (token == generation) busy = false; });
                }
            });
            // Give up on work that has not finished after eight seconds.
            handler.postDelayed(() -> {
                // Both checks stop the timer from cancelling a job that already finished or a
                // newer job that replaced it.
                if (token == generation && busy) {
                    cancelWork();
                    status.setText(L10n.t("图片无法识别、容量过大或处理超时，请选择清晰的歌单图片重试。"));
                }
            }, 8000);
        } catch (RejectedExecutionException ignored) {
            // The job was never submitted, so busy is reset here because nothing else would clear
            // it.
            busy = false;
            status.setText(L10n.t("图片处理尚未结束，请稍后重试。"));
        }
    }

    /**
     * Lets tasks throw checked exceptions, which work catches.
     */
    interface Work { void run() throws Exception; }

    void generate(PlaylistPayload payload) {
        // Predicts the token work will assign with ++generation; if work returns early because
        // busy, the task is never submitted.
        int token = generation + 1;
        work(() -> {
            Bitmap image = PlaylistQR.render(payload);
            File directory = new File(getCacheDir(), "playlist-share");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException();
            // A random UUID in lowercase hex with dashes is 36 characters, which matches the name
            // pattern PlaylistImageProvider accepts.
            String name = UUID.randomUUID() + ".png";
            File output = new File(directory, name);
            try {
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    if (!image.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException();
                    stream.flush();
                    // Forces the bytes to disk before the card is shown or shared.
                    stream.getFD().sync();
                }
                handler.post(() -> {
                    // A stale or orphaned result deletes its file so the cache does not keep
                    // unused images.
                    if (token != generation || isDestroyed()) output.delete();
                    else { cardName = name; showCard(); }
                });
            } finally {
                // Recycled in finally, so the bitmap is released even when writing fails.
                image.recycle();
            }
        });
    }

    /**
     * Clears the previous result, then registers a fresh Cancel handle so cancelWork can close
     * this read.
     */
    void read(Uri uri) {
        if (busy) return;
        decoded = null;
        preview.removeAllViews();
        UrlAudioImport.Cancel local = new UrlAudioImport.Cancel();
        cancellation = local;
        int token = generation + 1;
        work(() -> {
            PlaylistPayload result = PlaylistImageWork.read(getApplicationContext(), uri, local);
            handler.post(() -> {
                if (token == generation && !isDestroyed()) {
                    decoded = result;
                    showDecoded();
                }
            });
        });
    }

    /**
     * Shows the generated card and a share button. If the file is gone, cardName is cleared so the
     * card is not restored again.
     */
    void showCard() {
        preview.removeAllViews();
        File directory = new File(getCacheDir(), "playlist-share");
        File image = new File(directory, cardName);
        if (!image.isFile()) { cardName = ""; return; }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and height, for example 1024×1024 pixels to 512×512.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath(), options);
        // An undecodable file leaves the preview empty but keeps cardName.
        if (bitmap == null) return;
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        view.setAdjustViewBounds(true);
        view.setContentDescription(L10n.t("歌单二维码"));
        LinearLayout card = IosUi.card(this);
        card.setPadding(dp(8), dp(8), dp(8), dp(8));
        card.addView(view, new LinearLayout.LayoutParams(-1, -2));
        preview.addView(card, ImportUi.stack(this, 8));
        preview.addView(ImportUi.primary(this, L10n.t("打开系统分享"), "square.and.arrow.up", () -> {
            if (!image.isFile()) return;
            // Authority and single path segment match what PlaylistImageProvider.file accepts.
            Uri uri = Uri.parse("content://" + getPackageName() + ".playlist-image/" + cardName);
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the URI so the read grant applies to the app chosen in the chooser.
            share.setClipData(ClipData.newRawUri("TakeAndJam", uri));
            startActivity(Intent.createChooser(share, L10n.t("分享歌单二维码")));
        }), ImportUi.stack(this, 12));
        status.setText(L10n.t("图片已生成。系统分享由你选择接收应用，不会自动发送。"));
    }

    void showDecoded() {
        preview.removeAllViews();
        LinearLayout card = IosUi.card(this);
        card.setPadding(0, dp(8), 0, dp(8));
        TextView title = IosUi.weighted(this, decoded.title, 17, IosUi.label(), 600);
        title.setPadding(dp(16), dp(8), dp(16), dp(8));
        card.addView(title);
        for (String link : decoded.urls) {
            // Each link gets a separator before it, so the first separates it from the title.
            card.addView(IosUi.separator(this, 16, 16));
            card.addView(ImportUi.stateRow(this, "waiting", link, "", ""), new LinearLayout.LayoutParams(-1, -2));
        }
        preview.addView(card, ImportUi.stack(this, 8));
        preview.addView(ImportUi.primary(this, L10n.t("确认导入歌单"), "checkmark", this::reviewImport),
                ImportUi.stack(this, 16));
        status.setText(L10n.t("已识别歌单。已有相同来源会复用；仅确认后下载其余歌曲。部分成功会保存歌单，无成功不会创建空列表。"));
    }

    /**
     * Captures the payload and target id before the dialog, so later changes to decoded do not
     * alter what gets imported.
     */
    void reviewImport() {
        if (busy || decoded == null) return;
        PlaylistPayload payload = decoded;
        AtomicBoolean once = new AtomicBoolean();
        String target = listID;
        MusicStore.Playlist existing = MusicStore.get(this).playlist(target);
        // A named target that has since disappeared aborts, rather than quietly creating a new
        // playlist.
        if (!target.isEmpty() && existing == null) { message(L10n.t("播放列表已移除")); return; }
        confirmation = new AlertDialog.Builder(this)
                .setTitle(L10n.t("确认导入歌单"))
                .setMessage(payload.title + "\n" + (existing == null ? L10n.t("新建播放列表") : existing.name)
                        + "\n\n" + L10n.t("已有相同来源会复用。追加保留现有顺序；新建重名自动加序号。取消保留已提交歌曲。"))
                .setNegativeButton(L10n.t("取消"), null)
                .setPositiveButton(L10n.t("导入"), (dialog, index) -> {
                    // Same one-shot guard as in reviewShare.
                    if (!once.compareAndSet(false, true)) return;
                    try {
                        ImportSession session = ImportSession.createPlaylist(this, payload, target);
                        session.start(false);
                        startActivity(new Intent(this, ImportActivity.class).putExtra("job", session.id));
                    } catch (Exception ignored) { message(L10n.t("无法保存导入进度")); }
                }).show();
        ImportUi.style(confirmation);
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Only the image picker started in render uses code 301.
        if (code == 301 && result == RESULT_OK && data != null) read(data.getData());
    }

    /**
     * Bumping generation invalidates every pending result post and timeout of earlier jobs.
     * cancel(true) interrupts a running task and purge drops cancelled tasks still queued.
     * Clearing the field before closing means repeated calls, such as finish followed by
     * onDestroy, close a handle only once.
     */
    void cancelWork() {
        generation++;
        busy = false;
        if (future != null) { future.cancel(true); PlaylistImageWork.worker.purge(); }
        UrlAudioImport.Cancel local = cancellation;
        cancellation = null;
        if (local != null) PlaylistImageWork.close(local);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putStringArrayList("selected", new ArrayList<>(selected));
        state.putString("card", cardName);
        // If the envelope cannot be built, the payload is left out and decoded is not restored.
        try { if (decoded != null) state.putString("payload", decoded.envelope()); }
        catch (Exception ignored) {}
        super.onSaveInstanceState(state);
    }

    @Override protected void onDestroy() {
        cancelWork();
        // Also drops the pending eight-second timeout.
        handler.removeCallbacksAndMessages(null);
        if (confirmation != null) confirmation.dismiss();
        super.onDestroy();
    }

    @Override public void finish() {
        cancelWork();
        super.finish();
    }

    @Override boolean ios() {
        return true;
    }
}
