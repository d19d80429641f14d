/*
 * Receives import links and presents them one at a time. Each link is validated first; if another
 * live instance is presenting, the link joins that instance's queue and this one finishes.
 * Otherwise this instance becomes the presenter and works through its queue, opening the album
 * import, player or web import screen, and moves on when that screen returns. The queue survives
 * configuration changes as the retained instance and the link in progress survives in saved state.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

public final class AppSongLinkActivity extends Activity {
    private static final int SHOW_LINK = 1;
    /**
     * A weak reference keeps a destroyed presenter from being held in memory.
     */
    private static WeakReference<AppSongLinkActivity> presenter = new WeakReference<>(null);
    private ArrayDeque<String> requests = new ArrayDeque<>();
    private String current;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            current = state.getString("current");
            // After the process is recreated there is no retained queue, so only the in-progress
            // link is restored.
            @SuppressWarnings("unchecked") ArrayDeque<String> retained = (ArrayDeque<String>) getLastNonConfigurationInstance();
            if (retained != null) requests = retained;
        }
        try {
            if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) throw new IllegalArgumentException();
            String link = getIntent().getDataString();
            // Parsing here only validates; the result is discarded and the link is parsed again
            // when shown.
            if (album(link)) AppAlbumLink.parse(link); else AppSongLink.source(link);
            AppSongLinkActivity active = presenter.get();
            if (active != null && active != this && !active.isFinishing() && !active.isDestroyed()) {
                active.enqueue(link); finish(); return;
            }
            presenter = new WeakReference<>(this);
            // On recreation the link was already queued before the change.
            if (state == null) enqueue(link);
            // A non-null current means a launched screen is still open, and its result will call
            // next.
            if (current == null) next();
        } catch (Exception ignored) { invalid(); finish(); }
    }
    private static boolean album(String link) { return link != null && "import-album".equalsIgnoreCase(Uri.parse(link).getHost()); }
    /**
     * A link equal to the one showing or already waiting is ignored.
     */
    private void enqueue(String link) { if (!link.equals(current) && !requests.contains(link)) requests.addLast(link); }
    private void next() {
        // Invalid links raise a toast and the loop moves on; once the queue is empty the activity
        // finishes.
        while ((current = requests.pollFirst()) != null) try {
            Intent intent;
            if (album(current)) intent = AppAlbumImportActivity.intent(this, Uri.parse(current));
            else {
                String source = AppSongLink.source(current);
                MusicStore.Song existing = MusicStore.get(this).bySource(source);
                // A source already in the library plays the existing song instead of importing it
                // again.
                if (existing != null) {
                    PlaybackService.open(this, new ArrayList<>(Collections.singletonList(existing.id)), 0,
                            L10n.t("全部"), null, false);
                    intent = new Intent(this, PlayerActivity.class);
                } else {
                    ImportSession session = ImportSession.forAppLink(this, source);
                    intent = new Intent(this, AppWebSongImportActivity.class)
                            .putExtra("job", session.id)
                            .putExtra("text", source);
                    session.start(false);
                }
            }
            startActivityForResult(intent, SHOW_LINK); return;
        } catch (Exception ignored) { invalid(); }
        finish();
    }
    private void invalid() { Toast.makeText(this, L10n.t("无法打开此链接。"), Toast.LENGTH_LONG).show(); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == SHOW_LINK) next();
    }
    @Override public Object onRetainNonConfigurationInstance() { return requests; }
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("current", current); super.onSaveInstanceState(state); }
    /**
     * Clears the presenter only if it still refers to this instance, so a newer presenter is not
     * dropped.
     */
    @Override protected void onDestroy() { if (presenter.get() == this) presenter.clear(); super.onDestroy(); }
}
