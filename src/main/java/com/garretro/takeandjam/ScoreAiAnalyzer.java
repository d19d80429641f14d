/*
 * Runs score text through an off-screen WebView page and returns whatever a JavaScript expression
 * evaluated in that page yields. Each public method builds an expression, and run hands it to
 * ScoreAiConcurrency.PARSER, which calls runNow. runNow creates a Session, posts its start to the
 * main looper, and then polls a CompletableFuture until it completes, the cancel check throws, or
 * 35 seconds pass. It always posts close afterwards. The page talks back through the TajScore
 * bridge: a "ready" message makes the Session evaluate the expression, and the reply with id 1
 * completes the future.
 */
package com.garretro.takeandjam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

final class ScoreAiAnalyzer implements ScoreAiJobs.Analysis {
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * Page text used when only the bridge function matters: the studio page gets a score to load,
     * while the expression works on its own quoted argument.
     */
    private static final String BLANK = "X:1\nK:1=C\nM:4/4\n0--- |]\n";
    /**
     * Session start, message handling and teardown are all posted here, because WebView calls
     * belong on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;

    ScoreAiAnalyzer(Context context) {
        // The application context is kept, so WebViews created later do not hold whatever context
        // the caller passed in.
        this.context = context.getApplicationContext();
    }

    @Override public String normalizeRecognitionMeter(String text, ScoreAiClient.Cancel cancel)
            throws Exception {
        // JSONObject.quote escapes quotes and newlines, so the text always reaches JavaScript as a
        // single string literal inside the expression.
        Object raw = run(BLANK, "b.normalizeRecognitionText(" + JSONObject.quote(text) + ")", cancel);
        JSONObject result = new JSONObject(String.valueOf(raw));
        // A non-empty "problem" is the page's own rejection message and is raised as-is; a missing
        // or non-string score is treated as a failed check.
        if (!result.optString("problem").isEmpty())
            throw new ScoreAiInput.Invalid(result.getString("problem"));
        if (!(result.opt("score") instanceof String))
            throw new ScoreAiInput.Invalid("本机谱面检查失败。");
        return result.getString("score");
    }

    @Override public JSONObject recognitionFacts(String text, ScoreAiClient.Cancel cancel)
            throws Exception {
        // Uses the analysis page. An empty result means the text is valid; anything else is
        // returned to the caller as the problem.
        String problem = String.valueOf(
                run(text, "TajScoreAnalysis.validateText(" + JSONObject.quote(text) + ")", cancel, true));
        if (!problem.isEmpty())
            return new JSONObject().put("problem", problem);
        // Each run builds a fresh WebView, so a valid text costs two separate page loads:
        // validation, then hints.
        return new JSONObject(String.valueOf(run(text,
                "TajScoreAnalysis.arrangementHints(" + JSONObject.quote(text) + ")", cancel, true)));
    }

    @Override public JSONObject melody(String text, ScoreAiClient.Cancel cancel) throws Exception {
        // JSON.stringify makes the value cross the bridge as a string, which is then parsed here.
        return new JSONObject(String.valueOf(run(text,
                "JSON.stringify(TajScoreAnalysis.compositionSource(" + JSONObject.quote(text) + "))",
                cancel, true)));
    }

    @Override public JSONObject freePlay(String text, ScoreAiClient.Cancel cancel) throws Exception {
        return new JSONObject(String.valueOf(run(text,
                "JSON.stringify(TajScoreAnalysis.freePlaySource(" + JSONObject.quote(text) + "))",
                cancel, true)));
    }

    @Override public JSONObject preview(String text, ScoreAiClient.Cancel cancel) throws Exception {
        // If the staff preview fails, it becomes null. If the numbered preview fails, the whole
        // promise rejects, the reply carries an error, and runNow fails.
        Object value = run(text, """
            (async()=>({
                preview:await window.scoreStudioRenderPreview("numbered"),
                staffPreview:await window.scoreStudioRenderPreview("staff").catch(()=>null),
                performance:window.scoreStudioPerformanceCheckpoint()
            }))()""", cancel);
        // The reply value must arrive as a nested JSON object; a string or null here means the
        // page produced no usable preview.
        if (!(value instanceof JSONObject object))
            throw new IOException("谱面预览生成失败");
        return object.put("text", text);
    }

    private Object run(String text, String expression, ScoreAiClient.Cancel cancel)
            throws Exception {
        return run(text, expression, cancel, false);
    }

    /**
     * Every evaluation goes through ScoreAiConcurrency.PARSER, which receives the cancel check and
     * the blocking runNow call.
     */
    private Object run(String text, String expression, ScoreAiClient.Cancel cancel,
            boolean analysisOnly) throws Exception {
        return ScoreAiConcurrency.PARSER.run(cancel::check,
                () -> runNow(text, expression, cancel, analysisOnly));
    }

    private Object runNow(String text, String expression, ScoreAiClient.Cancel cancel,
            boolean analysisOnly) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        Session session = new Session(context, text, expression, result, analysisOnly);
        // Start is skipped if the run was already settled or cancelled by the time the main thread
        // gets to it. A RuntimeException from creating the WebView fails the future, so the
        // waiting thread does not sit out the full deadline.
        MAIN.post(() -> { if (!result.isDone() && !cancel.stopped())
            { try { session.start(); } catch (RuntimeException e) { result.completeExceptionally(e); } } });
        try {
            // elapsedRealtime is monotonic, so changes to the wall clock cannot stretch or shorten
            // the 35-second limit.
            long deadline = SystemClock.elapsedRealtime() + 35_000;
            while (SystemClock.elapsedRealtime() < deadline) {
                cancel.check();
                try {
                    // Waiting in 100 ms slices lets cancel.check run about ten times a second
                    // while the page works.
                    return result.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                } catch (ExecutionException error) {
                    // Page errors, renderer crashes and malformed messages all collapse into this
                    // one message; the cause is not passed on.
                    throw new IOException("本机谱面检查失败。");
                }
            }
            throw new IOException("本机谱面检查超时，请重试。");
        } finally {
            // Marking the future done makes a late start skip, and makes receive ignore any reply
            // that arrives afterwards.
            result.cancel(false);
            // Start and close go through the same handler in posting order, so close never runs
            // before start.
            MAIN.post(session::close);
        }
    }

    /**
     * web and ready are only touched on the main thread; result is the one object shared with the
     * waiting thread.
     */
    private static final class Session {
        final Context context;
        final String text;
        final String expression;
        final CompletableFuture<Object> result;
        final boolean analysis;
        WebView web;
        /**
         * Guards against a repeated "ready" message evaluating the expression twice.
         */
        boolean ready;

        Session(Context context, String text, String expression,
                CompletableFuture<Object> result, boolean analysis) {
            this.context = context;
            this.text = text;
            this.expression = expression;
            this.result = result;
            this.analysis = analysis;
        }

        @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
        void start() {
            web = new WebView(context);
            // The view is measured and laid out at screen size without being attached to a window
            // here, so the page has a real viewport to render previews into.
            int widthMeasure = context.getResources().getDisplayMetrics().widthPixels;
            int heightMeasure = context.getResources().getDisplayMetrics().heightPixels;
            web.measure(
                    View.MeasureSpec.makeMeasureSpec(widthMeasure, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(heightMeasure, View.MeasureSpec.EXACTLY));
            web.layout(0, 0, widthMeasure, heightMeasure);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // File and content access are off, so every resource has to come through
            // shouldInterceptRequest.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            // The name must match the one removed in close.
            web.addJavascriptInterface(new Bridge(this), "TajScore");
            web.setWebViewClient(new WebViewClient() {
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                    // Returning true tells WebView the renderer loss was handled; the run fails
                    // and the view is torn down.
                    result.completeExceptionally(new IOException("谱面检查已中断"));
                    close();
                    return true;
                }

                @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                        WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    // In studio mode, URIs that pageBlob accepts get null, so WebView loads them
                    // itself.
                    if (!analysis && ScoreStudioRuntime.pageBlob(uri)) return null;
                    // Only HTTPS GET requests to the exact host on its default port are served;
                    // everything else gets an empty 403.
                    if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) ||
                            uri.getPort() != -1 || !"GET".equals(request.getMethod()))
                        return response("text/plain", new byte[0], 403);
                    String path = uri.getPath();
                    // The path may only contain letters, digits, dot, underscore, slash and
                    // hyphen, and ".." is refused. For example "/assets/app.js" passes, while "/a
                    // b" and "/../x" are rejected before any asset is opened.
                    if (path == null || !path.matches("/[A-Za-z0-9._/-]+") || path.contains(".."))
                        return response("text/plain", new byte[0], 403);
                    try {
                        byte[] bytes;
                        String mime = ScoreStudioActivity.mime(path);
                        if (analysis) {
                            // The analysis page may only load its own three files.
                            if (!List.of("/analysis.html", "/analysis.js",
                                    "/analysis-ready.js").contains(path))
                                return response("text/plain", new byte[0], 403);
                            try (InputStream source = context.getAssets()
                                    .open("score-host" + path)) {
                                // 2 << 20 is 2,097,152 bytes, the cap for each analysis file.
                                bytes = ScoreStudioActivity.bounded(source, 2 << 20);
                            }
                            return response(mime, bytes, 200);
                        } else if (path.equals("/draft.json")) {
                            // Built on the spot, not read from assets: the page receives the text
                            // as both current and initial text, in render-only mode, with the app
                            // language.
                            bytes = ScoreAiProtocol.utf8(new JSONObject()
                                    .put("text", text).put("initialText", text)
                                    .put("renderOnly", true)
                                    .put("language", AppSettings.language(context))
                                    .toString());
                        } else if (path.equals("/android-bridge.js")) {
                            try (InputStream source = context.getAssets()
                                    .open("score-host/bridge.js")) {
                                // Served under the name android-bridge.js but read from
                                // score-host/bridge.js, capped at 128,000 bytes.
                                bytes = ScoreStudioActivity.bounded(source, 128000);
                            }
                        } else if (path.equals("/studio.html") || path.startsWith("/assets/") ||
                                path.startsWith("/redist/")) {
                            boolean legacy = ScoreStudioRuntime.legacy(context);
                            InputStream legacySource =
                                    ScoreStudioRuntime.legacyScript(context, path, legacy);
                            // A legacy script replacement is streamed as JavaScript, skipping the
                            // size-capped read below.
                            if (legacySource != null)
                                return response("text/javascript", legacySource, 200);
                            // 33,554,432 bytes is a 32 MiB cap on studio assets.
                            bytes = ScoreStudioRuntime.resource(context, path,
                                    legacy, 33_554_432, assetName -> context.getAssets()
                                            .open("score-studio" + assetName));
                        } else {
                            return response("text/plain", new byte[0], 404);
                        }
                        return response(mime, bytes, 200);
                    } catch (Exception e) {
                        // Any exception while reading an asset or building a body becomes an empty
                        // 404.
                        return response("text/plain", new byte[0], 404);
                    }
                }

                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // All navigation is blocked, so the page stays on its initial URL.
                    return true;
                }
            });
            // This URL never reaches the network; shouldInterceptRequest answers it from assets.
            web.loadUrl("https://" + HOST + (analysis ? "/analysis.html" : "/studio.html"));
        }

        void receive(String message) {
            // Messages arriving after close, or after the result has settled, are dropped.
            if (web == null || result.isDone()) return;
            try {
                JSONObject value = new JSONObject(message);
                if (value.optString("type").equals("ready") && !ready) {
                    ready = true;
                    // Call id 1 runs the expression with b bound to scoreStudioBridge;
                    // normalizeRecognitionMeter's expression relies on that name.
                    web.evaluateJavascript("window.androidScoreCall(1,async()=>{"
                            + "const b=window.scoreStudioBridge;return " + expression + "})", null);
                } else if (value.optString("type").equals("reply") && value.optInt("id") == 1) {
                    // Only the reply to call 1 counts; any error becomes a generic failure.
                    if (value.has("error"))
                        result.completeExceptionally(new IOException("谱面检查失败"));
                    else result.complete(value.opt("value"));
                }
            } catch (JSONException e) {
                // A malformed message fails the run at once.
                result.completeExceptionally(e);
            }
        }

        void close() {
            // Safe to call twice, since both the renderer-crash path and runNow's finally call it.
            if (web == null) return;
            web.removeJavascriptInterface("TajScore");
            web.destroy();
            web = null;
        }
    }

    public static final class Bridge {
        private final Session session;
        Bridge(Session session) { this.session = session; }
        @JavascriptInterface public void postMessage(String value) {
            // JavaScript interface calls arrive off the main thread, so the message is posted to
            // the main thread. Null messages and messages of 70,000,000 characters or more are
            // dropped, leaving the waiter to time out.
            if (value != null && value.length() < 70_000_000)
                MAIN.post(() -> session.receive(value));
        }
    }

    private static WebResourceResponse response(String mime, byte[] body, int status) {
        return response(mime, new ByteArrayInputStream(body), status);
    }

    private static WebResourceResponse response(String mime, InputStream body, int status) {
        HashMap<String, String> headers = new HashMap<>();
        // Nothing is cached, so every load reflects the current text and assets.
        headers.put("Cache-Control", "no-store");
        // COOP same-origin together with COEP require-corp make the page cross-origin isolated.
        headers.put("Cross-Origin-Opener-Policy", "same-origin");
        headers.put("Cross-Origin-Embedder-Policy", "require-corp");
        // Content is limited to the same origin plus blob and data URLs where listed, and
        // WebAssembly compilation is allowed.
        headers.put("Content-Security-Policy", "default-src 'self' blob:; script-src "
                + "'self' 'wasm-unsafe-eval'; style-src 'self' 'unsafe-inline'; "
                + "font-src 'self' data:; img-src 'self' blob: data:; connect-src 'self'; "
                + "frame-src 'none'; object-src 'none'");
        // Only 200, 403 and 404 are ever produced, so the reason phrase is picked from those
        // three.
        return new WebResourceResponse(mime, "UTF-8", status,
                status == 200 ? "OK" : status == 404 ? "Not Found" : "Forbidden", headers, body);
    }
}
