/*
 * Opens one or more picked HTML documents one at a time in a locked-down WebView and turns links
 * the user taps into song imports. route sends HTML picks here, and onCreate fills the pending
 * queue from a retained instance, saved state or the intent. openNext copies each document on the
 * single io thread, then showWeb attaches the view. The WebView serves only URLs the document
 * contains, all from its copied file, plus data and blob subresources; other taps go to openSong,
 * whose successful import lets finishBrowser report RESULT_OK.
 */
package com.garretro.takeandjam;

import android.content.ClipData;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Browser for untrusted local HTML documents. */
public final class HtmlDocumentActivity extends PageActivity {
    /**
     * Request code route uses when a MusicActivity starts this screen, so that activity receives
     * the RESULT_OK set by finishBrowser.
     */
    static final int IMPORT_RESULT_REQUEST = 101;
    private static final int SONG_RESULT_REQUEST = 401;
    /**
     * document is volatile because shouldInterceptRequest reads it off the UI thread while the UI
     * thread swaps or clears it.
     */
    TextView back; TextView title; TextView status; WebView web; volatile LocalHtmlDocument document;
    /**
     * URIs still to open, in order; current holds the one being copied or shown, so save and
     * restore can put it back at the front.
     */
    private final List<String> pending = new ArrayList<>();
    private String current;
    /**
     * Bumped by each openNext and by releaseDocument; a copy that finishes with an older token is
     * closed instead of shown.
     */
    private int generation;
    /**
     * Popup views from onCreateWindow; each removes itself after routing one URL, and
     * releaseDocument destroys any that are left.
     */
    private final Set<WebView> popups = new HashSet<>();
    /**
     * Set while HtmlSongImportActivity is being started and cleared in onResume, so taps made
     * before this screen resumes start no second import.
     */
    private boolean importing;
    /**
     * True once a song import returned RESULT_OK; carried across configuration changes and saved
     * state.
     */
    private boolean imported;
    private UrlAudioImport.Cancel copyCancel = new UrlAudioImport.Cancel();
    /**
     * Single thread, so document copies run one after another off the UI thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Lets the user pick several audio or HTML files at once; route later decides whether the
     * picks belong here.
     */
    static Intent picker() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "text/html"})
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    /**
     * Returns false when no pick is HTML, so the caller can treat them as audio, and throws when
     * HTML and other files are mixed. E.g. three picks with one HTML file leave html with size 1,
     * not 3, so IOException.
     */
    static boolean route(PageActivity source, Intent original, List<String> uris) throws IOException {
        List<String> html = new ArrayList<>();
        for (String value : uris) {
            // The intent's MIME type describes only a single pick, so it is passed only when there
            // is exactly one URI.
            String type = uris.size() == 1 ? original.getType() : null;
            if (LocalHtmlDocument.supports(source, Uri.parse(value), type)) html.add(value);
        }
        if (html.isEmpty()) return false;
        if (html.size() != uris.size()) throw new IOException("请分别选择音频或 HTML 文件。");
        Intent target = new Intent(original).setClass(source, HtmlDocumentActivity.class)
                .setAction(Intent.ACTION_VIEW).setDataAndType(Uri.parse(html.get(0)), "text/html");
        // Every HTML URI rides in the ClipData so the read grant covers all of them, not just the
        // data URI.
        ClipData clip = ClipData.newRawUri("HTML", Uri.parse(html.get(0)));
        for (int index = 1; index < html.size(); index++) clip.addItem(new ClipData.Item(Uri.parse(html.get(index))));
        target.setClipData(clip); target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Only MusicActivity waits for a result; other callers start this screen without one.
        if (source instanceof MusicActivity) source.startActivityForResult(target, IMPORT_RESULT_REQUEST);
        else source.startActivity(target);
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state); root = IosUi.page(this);
        back = button("‹", this::goBack); back.setContentDescription(L10n.t("返回")); back.setTag("html.back");
        back.setEnabled(false); title = IosUi.text(this, L10n.t("网页"), 17, IosUi.label(), true);
        title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER); TextView close = button(L10n.t("关闭"), this::closeDocument);
        close.setTag("html.close");
        LinearLayout nav = row(); nav.setPadding(dp(8), dp(4), dp(8), dp(4));
        nav.addView(back, new LinearLayout.LayoutParams(dp(52), dp(48)));
        nav.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(close, new LinearLayout.LayoutParams(-2, dp(48))); root.addView(nav);
        status = text(L10n.t("正在打开网页"), 15, -8226965); status.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.addView(status); setContentView(root);
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        // Restore order: a retained instance from a configuration change keeps the live WebView
        // and document; otherwise saved state reopens the queued URIs; otherwise the launching
        // intent is read.
        Retained retained = (Retained) getLastNonConfigurationInstance();
        if (retained != null) {
            document = retained.doc; web = retained.web; pending.addAll(retained.pending);
            current = retained.current; imported = retained.imported;
            // The WebView was built on a MutableContextWrapper and pointed at the application
            // context while detached; rebasing it on this activity reattaches it without reloading
            // the page.
            if (web != null && document != null) {
                ((MutableContextWrapper) web.getContext()).setBaseContext(this);
                title.setText(document.name); showWeb(); return;
            }
            // A copy was still in flight when the old instance went away, so current is queued
            // again ahead of the rest.
            if (current != null) pending.add(0, current);
            openNext(); return;
        }
        if (state != null && state.containsKey("html.remaining")) {
            imported = state.getBoolean("html.importedSong", false);
            pending.addAll(state.getStringArrayList("html.remaining")); openNext(); return;
        }
        ShareInput input = ShareInput.document(getIntent());
        // Either an input error or an empty URI list leaves only the status text; nothing is
        // queued.
        if (!input.error.isEmpty() || input.uris.isEmpty()) status.setText(L10n.t("无法打开 HTML 文件"));
        else { pending.addAll(input.uris); openNext(); }
    }

    private void openNext() {
        // An empty queue ends the screen, passing on RESULT_OK if a song was imported.
        if (pending.isEmpty()) { finishBrowser(); return; }
        // Each open takes a new token and a fresh Cancel, so only the latest request can install
        // its result.
        String next = pending.remove(0); current = next; int token = ++generation;
        UrlAudioImport.Cancel cancel = copyCancel = new UrlAudioImport.Cancel();
        status.setVisibility(View.VISIBLE); status.setText(L10n.t("正在打开网页"));
        io.execute(() -> {
            LocalHtmlDocument opened = null;
            try {
                opened = LocalHtmlDocument.copy(this, Uri.parse(next), cancel);
                LocalHtmlDocument ready = opened;
                // Checked again on the UI thread: if the activity is going away, a newer open or a
                // release happened, or the copy was cancelled, the finished copy is closed.
                runOnUiThread(() -> { if (isFinishing() || isDestroyed() || token != generation || cancel.isCancelled()) ready.close();
                    else { document = ready; title.setText(ready.name); showWeb(); } });
            } catch (Exception error) {
                // A partly opened document is closed first; the 20 MB size-limit message is shown
                // as is, and any other failure shows the generic cannot-open text.
                if (opened != null) opened.close(); String message = "HTML 文件超过 20 MB，无法打开。".equals(error.getMessage())
                        ? error.getMessage() : "无法打开 HTML 文件";
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed() && token == generation) status.setText(L10n.t(message)); });
            }
        });
    }

    /**
     * Script and DOM storage stay on, while file and content access, mixed content and caching are
     * off; multiple windows are enabled so window opens reach onCreateWindow, but scripts cannot
     * open them without a gesture.
     */
    private void configure(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setMediaPlaybackRequiresUserGesture(true);
    }

    private void showWeb() {
        // existing is true for a WebView carried over a configuration change; it keeps its page
        // and history, so only the clients are reattached and no load starts.
        status.setVisibility(View.GONE); boolean existing = web != null;
        if (web == null) { web = new WebView(new MutableContextWrapper(this)); configure(web); web.setTag("html.webview"); }
        // Clients are set every time because onRetainNonConfigurationInstance clears them on a
        // retained view.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Navigation to a URL the document contains proceeds; all others are cancelled,
                // and a main-frame one the user tapped is offered as a song link.
                if (document != null && document.contains(request.getUrl())) return false;
                if (request.isForMainFrame() && request.hasGesture()) openSong(request.getUrl());
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // data and blob subresources are left to the WebView by returning null; every
                // other request goes through the checks below.
                if (!request.isForMainFrame() && Arrays.asList("data", "blob").contains(request.getUrl().getScheme())) return null;
                // Read once, since document can be cleared on the UI thread while this runs on a
                // WebView worker thread.
                LocalHtmlDocument snapshot = document;
                // Only main-frame requests for a URL the document contains are answered, each with
                // a new stream over the copied file; everything else gets the empty 403.
                if (snapshot == null || !request.isForMainFrame() || !snapshot.contains(request.getUrl())) return blocked();
                try {
                    WebResourceResponse response = new WebResourceResponse(
                            "text/html", null, new FileInputStream(snapshot.file));
                    // no-store keeps the page out of any cache, in line with LOAD_NO_CACHE.
                    response.setResponseHeaders(Collections.singletonMap("Cache-Control", "no-store"));
                    return response;
                } catch (IOException error) { return blocked(); }
            }
            // Back is enabled only while the WebView has history to return to.
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                back.setEnabled(view.canGoBack());
            }
            @Override public void onPageFinished(WebView view, String url) { back.setEnabled(view.canGoBack()); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message message) {
                // Returning false refuses the window: it must come from a user gesture, and no
                // import may already be starting.
                if (!user || importing) return false;
                WebView popup = new WebView(HtmlDocumentActivity.this); configure(popup); popups.add(popup);
                // Makes route act on only the popup's first URL, whether it arrives via override
                // or page start.
                AtomicBoolean done = new AtomicBoolean();
                popup.setWebViewClient(new WebViewClient() {
                    void route(Uri uri) {
                        if (!done.compareAndSet(false, true)) return;
                        // A URL the document contains loads in the main view instead of the popup;
                        // anything else is treated as a song link.
                        if (document != null && document.contains(uri)) web.loadUrl(uri.toString()); else openSong(uri);
                        // Destroyed on a later post, after the current callback returns; the
                        // remove check skips it if releaseDocument already destroyed and cleared
                        // it.
                        popup.stopLoading(); popup.post(() -> { if (popups.remove(popup)) popup.destroy(); });
                    }
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        route(request.getUrl()); return true;
                    }
                    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                        // about:blank is the popup's empty start page, so only a real URL counts
                        // as the target.
                        if (!"about:blank".equals(url)) route(Uri.parse(url));
                    }
                    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        // The popup never loads anything itself; it only reports where it was
                        // sent.
                        return blocked();
                    }
                });
                ((WebView.WebViewTransport) message.obj).setWebView(popup); message.sendToTarget(); return true;
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        if (existing) back.setEnabled(web.canGoBack()); else web.loadUrl(document.webUrl);
    }

    private static WebResourceResponse blocked() {
        // Empty 403 body returned for every refused request.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private void openSong(Uri uri) {
        if (importing || isFinishing() || isDestroyed()) return;
        // A link on the document's own origin that the document does not contain is refused rather
        // than imported.
        if (document != null && document.ownsOrigin(uri)) { message(L10n.t("无法打开此链接。")); return; }
        // Both calls only validate the link here; any exception means it is not importable.
        try { UrlAudioImport.uri(uri.toString()); NasSongResolver.fixedSongID(uri.toString()); }
        catch (Exception error) { message(L10n.t("无法打开此链接。")); return; }
        Intent song = new Intent(this, HtmlSongImportActivity.class).putExtra("text", uri.toString());
        // A target playlist passed to this screen is forwarded to the import.
        String playlist = getIntent().getStringExtra("playlist");
        if (playlist != null && !playlist.isEmpty()) song.putExtra("playlist", playlist);
        // Set before starting, so further taps are ignored until onResume clears it.
        importing = true;
        startActivityForResult(song, SONG_RESULT_REQUEST);
    }
    private void goBack() { if (web != null && web.canGoBack()) web.goBack(); }

    private void releaseDocument() {
        // Bumping generation and cancelling the copy make any in-flight openNext discard its
        // result.
        generation++; copyCancel.cancel();
        for (WebView popup : popups) popup.destroy(); popups.clear();
        if (web != null) { root.removeView(web); web.stopLoading(); web.destroy(); web = null; }
        if (document != null) {
            // Clears stored web data for the document's origin, built from the web URL with its
            // path removed.
            WebStorage.getInstance().deleteOrigin(Uri.parse(document.webUrl)
                    .buildUpon().path(null).build().toString());
            document.close(); document = null;
        }
        back.setEnabled(false);
    }

    private void closeDocument() {
        releaseDocument();
        // Closing moves on to the next queued document, or ends the screen when none remain.
        if (pending.isEmpty()) finishBrowser(); else openNext();
    }

    private void finishBrowser() { if (imported) setResult(RESULT_OK); finish(); }
    private void handleBack() {
        // Back walks page history first, then closes the current document.
        if (web != null && web.canGoBack()) goBack(); else closeDocument();
    }
    @Override public void onBackPressed() { handleBack(); }
    @Override protected void onResume() {
        // Returning from the import screen clears importing, so links work again.
        super.onResume(); importing = false; if (web != null) web.onResume();
    }
    @Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only sets imported and never clears it, so one committed import is enough for RESULT_OK.
        if (request == SONG_RESULT_REQUEST && result == RESULT_OK) imported = true;
    }

    private static final class Retained {
        LocalHtmlDocument doc; WebView web; List<String> pending; String current; boolean imported;
    }

    /**
     * Hands the live WebView and document to the next instance. The view is detached, stripped of
     * clients and rebased on the application context so it holds no reference to this activity;
     * the fields are then nulled and the queue cleared so this instance's onDestroy finds nothing
     * to destroy or close.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        Retained retained = new Retained();
        retained.doc = document; retained.web = web; retained.pending = new ArrayList<>(pending);
        retained.current = current; retained.imported = imported;
        if (web != null) { root.removeView(web); web.setWebViewClient(null); web.setWebChromeClient(null);
            ((MutableContextWrapper) web.getContext()).setBaseContext(getApplicationContext()); }
        web = null; document = null; pending.clear();
        return retained;
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        // current is saved ahead of pending so a restored instance reopens it first; the WebView
        // itself is not saved, so the page reloads from the start.
        List<String> remaining = new ArrayList<>(); if (current != null) remaining.add(current);
        remaining.addAll(pending); state.putStringArrayList("html.remaining", new ArrayList<>(remaining));
        state.putBoolean("html.importedSong", imported); super.onSaveInstanceState(state);
    }
    /**
     * Releases the document before shutdownNow, which interrupts any copy still running on the io
     * thread.
     */
    @Override protected void onDestroy() { releaseDocument(); io.shutdownNow(); super.onDestroy(); }
    @Override boolean ios() { return true; }
}
