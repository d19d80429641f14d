/*
 * Turns a score document into a PNG preview in an off-screen WebView. `render` checks the mode and
 * moves to the main thread. `start` configures the WebView, adds the `TajScore` and `TajPreview`
 * interfaces, arms a timeout and loads studio.html. `Client` answers every request from assets or
 * a generated draft.json. A "ready" message on `TajScore` triggers `ready`, whose script reports
 * back through `TajPreview`. `finish` runs once on the main thread, tears down the WebView and
 * calls the callback, so each instance serves one render.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class ScoreDisplayPreviewRenderer {
    /**
     * Through `finish`, exactly one of the two arguments is non-null, and the callback is called
     * at most once per renderer.
     */
    interface Callback {
        void complete(byte[] png, Exception error);
    }

    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final long TIMEOUT_MS = 30_000L;
    private final Context context;
    private final JSONObject document;
    private final String mode;
    private final ScoreStudioPreferences display;
    private final String language;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Fires if no result arrives within `TIMEOUT_MS`; `finish` unschedules it.
     */
    private final Runnable timeout = () -> finish(null, new IOException("谱面预览生成超时"));
    private WebView web;
    /**
     * `rendering` stops a repeated "ready" message from starting a second render, and `finished`
     * makes `finish` run its body only once.
     */
    private boolean rendering;
    private boolean finished;

    private ScoreDisplayPreviewRenderer(
        Context context,
        JSONObject document,
        String mode,
        ScoreStudioPreferences display,
        String language,
        Callback callback
    ) {
        this.context = context; this.document = document; this.mode = mode;
        this.display = display; this.language = language; this.callback = callback;
    }

    /**
     * Modes outside `RENDERED`, `ORIGINAL` included, are rejected at once on the caller's thread.
     * Otherwise the renderer is built and started on the main thread, where a WebView must be
     * created.
     */
    static void render(Context context, JSONObject document, String mode, ScoreStudioPreferences display, String language, Callback callback) {
        if (!ScoreDisplayContract.rendered(mode)) {
            callback.complete(null, new IOException("不支持的乐谱种类"));
            return;
        }
        Runnable run = () -> new ScoreDisplayPreviewRenderer(context, document, mode, display, language, callback).start();
        if (Looper.myLooper() == Looper.getMainLooper()) run.run();
        else new Handler(Looper.getMainLooper()).post(run);
    }

    private void start() {
        try {
            web = new WebView(context);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSupportMultipleWindows(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            web.addJavascriptInterface(new Bridge(), "TajScore");
            web.addJavascriptInterface(new ResultBridge(), "TajPreview");
            web.setWebViewClient(new Client());
            web.setWebChromeClient(new WebChromeClient());
            // The fixed sizes are scaled by screen density; `measure` and `layout` give the page a
            // viewport without attaching the view to a window.
            int width = Math.round(393 * context.getResources().getDisplayMetrics().density);
            int height = Math.round(852 * context.getResources().getDisplayMetrics().density);
            web.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            web.layout(0, 0, width, height);
            // The timeout is armed before loading, so a page that never sends "ready" still ends
            // with an error.
            main.postDelayed(timeout, TIMEOUT_MS);
            web.loadUrl(ORIGIN + "/studio.html");
        } catch (RuntimeException error) { finish(null, error); }
    }

    private void ready() {
        if (rendering || finished || web == null) return;
        rendering = true;
        // `JSONObject.quote` turns the mode into a JS string literal. `Promise.resolve` handles
        // both a plain and a promised return value, then routes the value to `complete` and any
        // error message to `fail`.
        String command = "Promise.resolve(window.scoreStudioRenderPreview(" + JSONObject.quote(mode) + "))"
            + ".then(function(v){TajPreview.complete(String(v));}).catch(function(e){TajPreview.fail(String(e&&e.message||e));});";
        web.evaluateJavascript(command, null);
    }

    private void finish(byte[] png, Exception error) {
        // Calls that arrive from other threads, such as JS interface threads, are re-posted so
        // that all state changes happen on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> finish(png, error)); return; }
        if (finished) return; finished = true;
        main.removeCallbacks(timeout);
        if (web != null) {
            // The clients and interfaces are detached before `destroy`, so a late page event
            // cannot call back into a finished renderer.
            web.stopLoading(); web.setWebViewClient(null); web.setWebChromeClient(null);
            web.removeJavascriptInterface("TajScore"); web.removeJavascriptInterface("TajPreview");
            web.destroy(); web = null;
        }
        callback.complete(png, error);
    }

    private static byte[] bounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[16_384]; int total = 0, read;
        while ((read = input.read(chunk)) != -1) {
            // The check runs on the running total before writing, so a stream of exactly `limit`
            // bytes is accepted and one more byte throws.
            total += read; if (total > limit) throw new IOException("文件过大");
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }

    private static boolean local(Uri uri) {
        // Only https on this exact host with no explicit port passes, so ":443" in the URL is
        // rejected.
        return "https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())
            && uri.getPort() == -1;
    }

    private static WebResourceResponse response(String type, byte[] bytes, int status) {
        // Every response, errors included, carries no-store, cross-origin isolation headers and a
        // content policy limited to this origin; any status other than 200 or 404 is labelled
        // Forbidden.
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Cross-Origin-Opener-Policy", "same-origin");
        headers.put("Cross-Origin-Embedder-Policy", "require-corp");
        headers.put("Content-Security-Policy",
            "default-src 'self' blob:; script-src 'self' 'wasm-unsafe-eval'; style-src 'self' 'unsafe-inline'; font-src 'self' data:; img-src 'self' blob: data:; connect-src 'self'; frame-src 'none'; object-src 'none'");
        return new WebResourceResponse(type, "UTF-8", status, status == 200 ? "OK" : status == 404 ? "Not Found" : "Forbidden", headers, new ByteArrayInputStream(bytes));
    }

    private static String mime(String path) {
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "text/javascript";
        if (path.endsWith(".wasm")) return "application/wasm";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".otf")) return "font/otf";
        if (path.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private final class Client extends WebViewClient {
        /**
         * Returning true cancels navigation to any non-local URL.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !local(request.getUrl()); }
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Requests for other origins and non-GET methods get an empty 403 response.
            if (!local(uri) || !"GET".equals(request.getMethod())) return response("text/plain", new byte[0], 403);
            try {
                String path = uri.getPath();
                // An invalid path or a missing asset both throw, and the catch below turns that
                // into an empty 404.
                if (path == null || path.contains("..") || path.contains("\\") || path.indexOf('\0') >= 0) throw new IOException("Invalid path");
                byte[] bytes; String type;
                if ("/draft.json".equals(path)) {
                    // `text` is sent as both text and initialText, together with the display
                    // preferences and the render-only flags.
                    bytes = new JSONObject()
                        .put("text", document.optString("text"))
                        .put("initialText", document.optString("text"))
                        .put("sourceMap", document.optString("sourceMap"))
                        .put("performance", document.optString("performance"))
                        .put("language", language)
                        .put("hasPreview", true)
                        .put("renderOnly", true)
                        .put("display", new JSONObject().put("font", display.font).put("gap", display.gap).put("aligned", display.aligned))
                        .toString().getBytes(StandardCharsets.UTF_8);
                    type = "application/json";
                } else if ("/android-bridge.js".equals(path)) {
                    // The bridge script lives in a separate asset folder and is served under a
                    // fixed path with a 128,000-byte cap.
                    try (InputStream input = context.getAssets().open("score-host/bridge.js")) { bytes = bounded(input, 128_000); }
                    type = "text/javascript";
                } else {
                    // Any other path is looked up under the score-studio asset folder, capped at
                    // 80 MiB.
                    try (InputStream input = context.getAssets().open("score-studio" + path)) { bytes = bounded(input, 80 * 1024 * 1024); }
                    type = mime(path);
                    // Every .js file has this exact protocol check replaced by a check against
                    // this origin.
                    if (path.endsWith(".js")) bytes = new String(bytes, StandardCharsets.UTF_8).replace("location.protocol===\"tajscore:\"", "location.origin===\"https://appassets.androidplatform.net\"").getBytes(StandardCharsets.UTF_8);
                    // The bridge script tag is inserted just before `<title>` in studio.html, so
                    // it loads ahead of the elements that follow it in the page.
                    if ("/studio.html".equals(path)) bytes = new String(bytes, StandardCharsets.UTF_8).replace("<title>", "<script src=\"./android-bridge.js\"></script><title>").getBytes(StandardCharsets.UTF_8);
                }
                return response(type, bytes, 200);
            } catch (Exception error) { return response("text/plain", new byte[0], 404); }
        }
        /**
         * A crashed render process ends the render with an error; returning true tells the WebView
         * the app has handled the crash.
         */
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { finish(null, new IOException("谱面预览生成失败")); return true; }
    }

    private final class Bridge {
        @JavascriptInterface
        public void postMessage(String text) {
            // Null messages and messages over 1,000,000 characters are dropped. JS interface calls
            // arrive on a background thread, so handling is posted to the main thread.
            if (text == null || text.length() > 1_000_000) return;
            main.post(() -> {
                // Only a message whose type is "ready" acts, and malformed JSON is ignored.
                try { if ("ready".equals(new JSONObject(text).optString("type"))) ready(); }
                catch (Exception ignored) {}
            });
        }
    }

    private final class ResultBridge {
        @JavascriptInterface
        public void complete(String encoded) {
            // The length cap applies to the base64 text before decoding.
            if (encoded == null || encoded.length() > 36_000_000) { fail("谱面图片过大"); return; }
            try {
                byte[] png = Base64.decode(encoded, Base64.DEFAULT);
                byte[] signature = new byte[] {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
                if (png.length < 8) throw new IOException("谱面预览生成失败");
                // The first eight decoded bytes must match `signature` exactly.
                for (int i = 0; i < signature.length; i++) if (png[i] != signature[i]) throw new IOException("谱面预览生成失败");
                // Decoding only the bounds reads the image size without allocating pixels, and a
                // non-positive width or height is rejected.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
                if (png.length == 0 || bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("谱面预览生成失败");
                finish(png, null);
            } catch (Exception error) { finish(null, error instanceof IOException ? (IOException) error : new IOException("谱面预览生成失败", error)); }
        }
        @JavascriptInterface
        public void fail(String message) { finish(null, new IOException(message == null || message.isEmpty() ? "谱面预览生成失败" : message)); }
    }
}
