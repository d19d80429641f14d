/*
 * Hosts a score editor web page in a WebView and feeds it score images from the gallery, the
 * camera or a picker screen. onActivityResult sends each returned image through a capped
 * background read on the single io executor, then a crop review dialog, then recognition. Score
 * picks either build a fresh surface when no WebView exists or navigate the live page. Client
 * serves every page request itself from one fixed https host, answering draft data, images and the
 * bridge script from in-memory state and refusing all else. On a render crash it tears the WebView
 * down and offers a reload that re-checks the saved score, while Bridge passes page messages to
 * the main thread only for the current generation.
 */
package com.garretro.takeandjam;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScoreStudioActivity extends PageActivity {
  /**
   * Byte cap for an image read in reviewImage, 25 × 1024 × 1024; bounded throws once the running
   * total passes it.
   */
  private static final int MAX_IMAGE = 26214400;
  /**
   * Byte cap handed to ScoreStudioRuntime.resource for ordinary page assets.
   */
  private static final int MAX_ASSET = 83886080;
  /**
   * Longest payload, in characters, that Bridge.postMessage forwards; longer messages are dropped
   * without any reply.
   */
  private static final int MAX_SCORE_MESSAGE = 75000000;
  /**
   * Request codes must stay distinct, because onActivityResult routes purely on them; the two
   * REQ_AI codes bypass the review dialog and go to aiReadCrop.
   */
  private static final int REQ_IMAGE = 902;
  private static final int REQ_CAMERA = 904;

  private static final int REQ_SCORE = 903;
  private static final int REQ_AI_IMAGE = 921;
  private static final int REQ_AI_CAMERA = 922;
  /**
   * The only origin the page may load from; local() also demands https and no explicit port.
   */
  private static final String SCORE_HOST = "appassets.androidplatform.net";

  /**
   * Main-thread handler that io tasks and Bridge use to return work, so UI and editor state are
   * only touched there.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so image reads and JPEG encodes run one at a time in submission order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Reply and failure callbacks keyed by an int id; both maps are cleared together when the render
   * process dies.
   */
  private final HashMap<Integer, Consumer<Object>> replies = new HashMap<>();
  private final HashMap<Integer, Runnable> replyFailures = new HashMap<>();
  private final ArrayDeque<LyricCommand> lyricCommands = new ArrayDeque<>();
  /**
   * Ordered score ids; replaced wholesale whenever a result carries a "queue" extra.
   */
  private final ArrayList<String> queue = new ArrayList<>();
  private WebView web;
  private ScoreFiles scores;
  private FrameLayout surface;
  private LinearLayout transport;
  private Bitmap imageOnlyBitmap;
  private boolean busy, selectFirstWhenReady, importWhenReady;
  private boolean ready, autoplay;
  private Uri cameraUri;
  /**
   * Image bytes awaiting recognition, served to the page as /import.jpg; null means there is
   * nothing to import and that path answers 404.
   */
  private volatile byte[] importing;
  private volatile boolean newRecognition;
  /**
   * Volatile because it is written on the main thread and read from other threads.
   */
  private volatile JSONObject document;
  private String currentProject;
  private Consumer<byte[]> aiImageReply;
  /**
   * Each Bridge and each crash reload captures this value; a mismatch marks them as stale.
   */
  private int bridgeGeneration;
  private ScoreImageReview imageReview;

  private long recognitionRequest;

  private boolean recognitionPending;
  private boolean recognitionFailed;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // AI image results take the camera photo from cameraUri and gallery picks from the intent; the
    // reply is taken and cleared before the result is checked, so one request is never answered
    // twice.
    if (requestCode == REQ_AI_IMAGE || requestCode == REQ_AI_CAMERA) {
      Uri uri = requestCode == REQ_AI_CAMERA ? cameraUri : data == null ? null : data.getData();
      // Cleared so a later camera result cannot reuse this photo.
      if (requestCode == REQ_AI_CAMERA) cameraUri = null;
      Consumer<byte[]> reply = aiImageReply;
      aiImageReply = null;
      if (resultCode == RESULT_OK && uri != null && reply != null) {
        aiReadCrop(uri, requestCode == REQ_AI_CAMERA, reply);
      } else if (requestCode == REQ_AI_CAMERA) ScoreCameraProvider.discard(this, uri);
      return;
    }
    if (requestCode == REQ_IMAGE && resultCode == RESULT_OK && data != null
        && data.getData() != null) {
      // Gallery images are not temporary, so reviewImage keeps the source unless it lies in the
      // incoming-image cache.
      reviewImage(data.getData(), false);
    } else if (requestCode == REQ_CAMERA) {
      Uri uri = cameraUri;
      cameraUri = null;
      if (resultCode == RESULT_OK && uri != null) reviewImage(uri, true);
      else ScoreCameraProvider.discard(this, uri);
    } else if (requestCode == REQ_SCORE && resultCode == RESULT_OK && data != null) {
      // No page exists yet, so state is prepared first and createSurface at the end builds it; the
      // camera, blank and image-only branches return early and never reach it.
      if (web == null) {
        try {
          imageOnlyBitmap = null;
          ArrayList<String> nativeImages = data.getStringArrayListExtra("queue");
          if (nativeImages != null) {
            queue.clear();
            queue.addAll(nativeImages);
          }
          // With no page to call, importWhenReady is set instead and the old document is dropped.
          if (data.getBooleanExtra("import", false)) {
            document = null;
            clearSourceBinding();
            importWhenReady = true;
          } else if (data.getBooleanExtra("camera", false)) {
            captureScore();
            return;
          } else if (data.getBooleanExtra("blank", false)) {
            createBlank();
            return;
          } else {
            JSONObject native0 = scores.load(data.getStringExtra("score"));
            if (native0.optBoolean("imageOnly")) {
              showImageOnly(native0);
              return;
            }
            // The score is stamped and committed before it becomes the document, so the opened
            // time is stored first.
            native0.put("opened", System.currentTimeMillis());
            scores.commit(native0);
            document = native0;
            clearSourceBinding();
          }
          createSurface();
        } catch (Exception e) {
          message(e.getMessage());
        }
      } else if (data.getBooleanExtra("import", false)) {
        // A live page runs the import itself through its own hook, if the page defines one.
        clearSourceBinding();
        js("window.scoreStudioImport&&window.scoreStudioImport()");
      } else if (data.getBooleanExtra("camera", false)) captureScore();
      else if (data.getBooleanExtra("blank", false)) createBlank();
      else {
        try {
          ArrayList<String> nativeImages = data.getStringArrayListExtra("queue");
          if (nativeImages != null) {
            queue.clear();
            queue.addAll(nativeImages);
            // The queue position is refreshed only when a new queue arrived.
            refreshQueuePosition();
          }
          navigate(scores.load(data.getStringExtra("score")));
        } catch (Exception e) {
          message(e.getMessage());
        }
      }
    }
  }

  /**
   * The source is read and decoded on io, the review dialog is shown on the main thread, and the
   * reviewed bitmap is encoded back on io before recognition starts on the main thread.
   */
  private void reviewImage(Uri uri, boolean temporary) {
    io.execute(() -> {
      try {
        byte[] bytes;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          // Capped at MAX_IMAGE; a larger file throws and ends in the failure message below.
          bytes = bounded(input, MAX_IMAGE);
        } finally {
          // The source is read once; temporary camera files and cached incoming images are dropped.
          if (temporary) ScoreCameraProvider.discard(this, uri);
          else if ("file".equals(uri.getScheme())
              && uri.getPath() != null
              && uri.getPath().startsWith(new File(getCacheDir(), "incoming-image").getPath())) {
            // Runs in finally, so the cached file is deleted whether the read succeeded or not.
            new File(uri.getPath()).delete();
          }
        }
        Bitmap source = ScoreImageReview.decode(bytes);
        handler.post(
            () -> {
              // The activity may have closed during decoding; the bitmap is recycled so it is not
              // held.
              if (isDestroyed()) {
                source.recycle();
                return;
              }
              imageReview =
                  new ScoreImageReview(
                      this,
                      source,
                      reviewed ->
                          io.execute(
                              () -> {
                                try {
                                  ByteArrayOutputStream png = new ByteArrayOutputStream();
                                  // Encoded as JPEG at quality 95; a false return becomes an
                                  // IOException whose message is shown.
                                  if (!reviewed.compress(Bitmap.CompressFormat.JPEG, 95, png)) {
                                    throw new IOException("谱图保存失败");
                                  }
                                  byte[] corrected = png.toByteArray();
                                  handler.post(
                                      () -> {
                                        if (isDestroyed()) return;
                                        // Recognition state is set before either branch; with no
                                        // WebView a fresh surface is built with no document, with
                                        // a ready page its recognize hook is called, and a page
                                        // not yet ready gets no call here.
                                        clearSourceBinding();
                                        newRecognition = true;
                                        beginRecognition(corrected);
                                        refreshNotationControls();
                                        if (web == null) {
                                          imageOnlyBitmap = null;
                                          document = null;
                                          createSurface();
                                        } else if (ready) {
                                          js(
                                              "window.scoreStudioRecognize&&window.scoreStudioRecognize()");
                                        }
                                      });
                                } catch (Exception e) {
                                  handler.post(
                                      () -> {
                                        if (!isDestroyed()) message(e.getMessage());
                                      });
                                } finally {
                                  // Recycled in finally on success and failure alike; the encoded
                                  // byte array no longer depends on the bitmap.
                                  reviewed.recycle();
                                }
                              }));
              imageReview.show();
            });
      } catch (Exception | OutOfMemoryError e) {
        handler.post(
            () -> {
              if (!isDestroyed()) {
                message(temporary ? "相机照片读取失败，请重试。" : "图片导入失败：" + e.getMessage());
              }
            });
      }
    });
  }

  /**
   * Pack lookup uses the path without its leading slash, while the asset path keeps it: "/a.js" is
   * checked as "a.js" and opened as "score-studio/a.js". A pack file that is not downloaded throws
   * FileNotFoundException.
   */
  static InputStream studioFile(Context context, String path) throws IOException {
    // Files that belong to the downloaded recognition pack are served from it; the rest from assets.
    String relative = path.startsWith("/") ? path.substring(1) : path;
    if (!ResourcePacks.contains(ResourcePacks.Pack.SCORE_OCR, relative)) {
      return context.getAssets().open("score-studio" + path);
    }
    File file = ResourcePacks.file(ResourcePacks.Pack.SCORE_OCR, relative);
    if (file == null) throw new FileNotFoundException("Score recognition model not downloaded");
    return new FileInputStream(file);
  }

  /**
   * Reads 16 KiB at a time and throws as soon as the running total passes max, before writing that
   * chunk; exactly max bytes is allowed. With max 10 and reads of 8 then 3, the total 11 throws.
   * The stream is left open for the caller to close.
   */
  static byte[] bounded(InputStream input, int max) throws IOException {
    if (input == null) throw new IOException("文件读取失败");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    int read, total = 0;
    while ((read = input.read(buffer)) != -1) {
      total += read;
      if (total > max) throw new IOException("文件过大");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * getPort returns -1 only when the URL names no port, so an explicit ":443" is rejected as well.
   */
  private static boolean local(Uri uri) {
    return "https".equals(uri.getScheme())
        && SCORE_HOST.equals(uri.getHost())
        && uri.getPort() == -1;
  }

  private static WebResourceResponse response(String type, byte[] bytes, int code) {
    return response(type, new ByteArrayInputStream(bytes), code);
  }

  /**
   * Every response is uncached and carries cross-origin isolation headers plus a content policy
   * limited to this origin, blobs and data URLs. The reason phrase is OK for 200, Not Found for
   * 404 and Forbidden for any other code.
   */
  private static WebResourceResponse response(String type, InputStream body, int code) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("Cross-Origin-Opener-Policy", "same-origin");
    headers.put("Cross-Origin-Embedder-Policy", "require-corp");
    headers.put(
        "Content-Security-Policy",
        "default-src 'self' blob:; script-src 'self' 'wasm-unsafe-eval'; style-src 'self' 'unsafe-inline'; font-src 'self' data:; img-src 'self' blob: data:; connect-src 'self'; frame-src 'none'; object-src 'none'");
    return new WebResourceResponse(
        type,
        "UTF-8",
        code,
        code == 200 ? "OK" : code == 404 ? "Not Found" : "Forbidden",
        headers,
        body);
  }

  /**
   * Matches by case-sensitive suffix, so "x.JS" falls through to application/octet-stream.
   */
  static String mime(String path) {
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

  private static final class LyricTokens {
    final JSONArray words = new JSONArray();
    String pending = "";
  }

  /**
   * after is the only mutable field and may be replaced once the command is queued.
   */
  private static final class LyricCommand {
    final JSONObject payload;
    final String buffer;
    final boolean hide;
    Runnable after;

    LyricCommand(JSONObject payload, String buffer, boolean hide, Runnable after) {
      this.payload = payload;
      this.buffer = buffer;
      this.hide = hide;
      this.after = after;
    }
  }

  /**
   * Per-editor state shared with its Client; latest and active are volatile because interception
   * runs off the main thread. Once active is false, Client refuses every request.
   */
  private static final class EditorWrites {
    volatile JSONObject latest;
    volatile boolean active = true;
    String pendingPerformance;
    long savedRecognitionRequest;

    EditorWrites(JSONObject initial) {
      latest = initial;
    }
  }

  private final class Client extends WebViewClient {
    private final EditorWrites owner;

    Client(EditorWrites writes) {
      owner = writes;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Returning true cancels navigation, so the WebView only follows links on the local host.
      return !local(request.getUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
        WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();

      // Page blob URLs are left to the WebView, but only while this editor is active.
      if (owner.active && ScoreStudioRuntime.pageBlob(uri)) return null;
      // An inactive editor, any other host or any non-GET method gets an empty 403.
      if (!owner.active || !local(uri) || !request.getMethod().equals("GET")) {
        return response("text/plain", new byte[0], 403);
      }
      try {
        String path = uri.getPath();
        // Paths with "..", a backslash or a NUL character are rejected; the catch turns that into
        // a 404.
        if (path == null || path.contains("..") || path.contains("\\") || path.indexOf(0) >= 0) {
          throw new IOException("Invalid path");
        }
        byte[] bytes;
        String type1 = "text/javascript";
        switch (path) {
          // Draft fields fall back to empty strings when there is no document; display preferences
          // are read fresh for every request.
          case "/draft.json":
            JSONObject value = owner.latest;
            ScoreStudioPreferences preferences =
                ScoreStudioPreferences.parse(getPreferences(MODE_PRIVATE).getString("display", null));
            bytes =
                new JSONObject()
                    .put("text", value == null ? "" : value.optString("text"))
                    .put("initialText", value == null ? "" : value.optString("initialText"))
                    .put("sourceMap", value == null ? "" : value.optString("sourceMap"))
                    .put("performance", value != null ? value.optString("performance") : "")
                    .put("classicAmbience", true)
                    .put("styleTheme", StyleThemes.id())
                    .put("eightBitMode", StyleThemes.eightBit())
                    .put("language", AppSettings.language(ScoreStudioActivity.this))
                    .put("hasPreview", value != null && scores.hasImage(value, "preview.png"))
                    .put("display", new JSONObject(preferences.json()))
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            type1 = "application/json";
            break;
          case "/original.jpg":
            bytes = scores.image(owner.latest, "original.jpg");
            type1 = "image/jpeg";
            break;
          case "/import.jpg":
            // A null value here becomes an empty 404 below.
            bytes = importing;
            type1 = "image/jpeg";
            break;
          case "/android-bridge.js":
            try (InputStream bridge = getAssets().open("score-host/bridge.js")) {
              // The bridge script is capped at 128,000 bytes.
              bytes = bounded(bridge, 128 * 1000);
            }
            break;
          default:
            boolean legacy = ScoreStudioRuntime.legacy(ScoreStudioActivity.this);
            InputStream direct = ScoreStudioRuntime.legacyScript(ScoreStudioActivity.this, path, legacy);
            // Legacy scripts are streamed directly without the MAX_ASSET cap.
            if (direct != null) return response("text/javascript", direct, 200);
            bytes =
                ScoreStudioRuntime.resource(
                    ScoreStudioActivity.this, path, legacy, MAX_ASSET, name -> studioFile(ScoreStudioActivity.this, name));
            type1 = mime(path);
            break;
        }
        return response(type1, bytes == null ? new byte[0] : bytes, bytes == null ? 404 : 200);
      } catch (Exception e) {
        return response("text/plain", new byte[0], 404);
      }
    }

    /**
     * Only the reload for the crash that captured myGeneration proceeds, and only while no WebView
     * exists. The saved score is reloaded on io; it is kept only if the id still matches, it is
     * not deleted and its project input is unchanged. When the document had no project input,
     * production builds drop it.
     */
    private void reloadSurface(int myGeneration) {
      if (isDestroyed()
          || isFinishing()
          || web != null
          || bridgeGeneration != myGeneration) return;
      io.execute(
          () -> {
            long expectedRequest;
            JSONObject nativeDocument = null;
            ProjectLibrary.Input current = null;
            JSONObject expected = owner.latest;
            try {
              if (expected != null) {
                String id = expected.getString("id");
                ProjectLibrary.Input initial = ScoreFiles.viewInput(expected);
                JSONObject loaded = scores.load(id);
                ProjectLibrary.Input reopened = ScoreFiles.viewInput(loaded);
                if (!id.equals(loaded.optString("id")) || loaded.optBoolean("deleted")) {
                  reopened = null;
                } else if (initial == null) {
                  if (scores.production()) reopened = null;
                  else nativeDocument = loaded;
                } else if (reopened == null || !initial.projectID().equals(reopened.projectID())) {
                  reopened = null;
                } else {
                  nativeDocument = loaded;
                }
                current = reopened;
              }
              // The saved recognition request is read on both paths, so the main-thread step can
              // compare it.
              expectedRequest = owner.savedRecognitionRequest;
            } catch (Exception retry) {
              Log.w("TAJScore", "Cannot reopen the saved score", retry);
              nativeDocument = null;
              expectedRequest = owner.savedRecognitionRequest;
            }
            ProjectLibrary.Input resolvedInput = current;
            JSONObject resolvedDocument = nativeDocument;
            long activeRequest = expectedRequest;
            boolean savedStillMissing = expected != null && nativeDocument == null;
            handler.post(
                () -> {
                  // The guards are repeated because a new surface or generation may have arrived
                  // while io was loading.
                  if (isDestroyed()
                      || isFinishing()
                      || web != null
                      || bridgeGeneration != myGeneration) return;
                  if (resolvedInput != null) {
                    // The project's input changed while loading; load again.
                    ProjectStore store = MusicStore.get(ScoreStudioActivity.this).projectStore();
                    ProjectLibrary.Project active =
                        store == null ? null : store.byContent("score", resolvedInput.scoreID());
                    // If the store now maps this score to another project or a newer input
                    // generation, reloadSurface runs again and repeats every check.
                    if (active == null
                        || !resolvedInput.projectID().equals(active.id())
                        || resolvedInput.generation() != active.inputGeneration()) {
                      reloadSurface(myGeneration);
                      return;
                    }
                  }
                  document = resolvedDocument;
                  currentProject = resolvedInput == null ? null : resolvedInput.projectID();
                  // A pending import is dropped when the saved score vanished outside a new
                  // recognition, or when the import belongs to the request already saved with the
                  // editor.
                  if ((savedStillMissing && !newRecognition)
                      || (importing != null && recognitionRequest == activeRequest)) {
                    importing = null;
                    clearSourceBinding();
                  }
                  recognitionFailed = false;
                  // Pending only if an import survived the check above.
                  recognitionPending = importing != null;
                  if (resolvedDocument == null) {
                    queue.clear();
                    selectFirstWhenReady = false;
                  } else if (!queue.contains(resolvedDocument.optString("id"))) {
                    queue.add(resolvedDocument.optString("id"));
                  }
                  // An image-only score without a pending import gets the image-only surface;
                  // everything else rebuilds the editor.
                  if (resolvedDocument != null
                      && resolvedDocument.optBoolean("imageOnly")
                      && importing == null) {
                    bindImageOnlySource(resolvedDocument);
                    createImageOnlySurface();
                    rememberScore();
                  } else resetEditor();
                });
          });
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true keeps the app alive; a crash from a WebView other than the current one
      // needs no cleanup.
      if (view != web) return true;
      stop();
      ready = false;
      busy = false;
      autoplay = false;
      // Only the head lyric command is finished, with a false result.
      if (!lyricCommands.isEmpty()) finishLyricCommand(lyricCommands.peek(), false);
      replies.clear();
      replyFailures.clear();
      retireEditor();
      surface.removeView(view);
      view.destroy();
      web = null;
      transport.setVisibility(View.GONE);
      refreshNotationControls();
      // Captured so taps after a later crash cannot reopen for this one.
      int myGeneration = bridgeGeneration;
      TextView reopen = control(L10n.t("编辑器已中断，点按重新打开"), () -> reloadSurface(myGeneration));
      // This listener takes the place of any set by control, and it disables the button first so
      // repeated taps start only one reload.
      reopen.setOnClickListener(
          clicked -> {
            clicked.setEnabled(false);
            reloadSurface(myGeneration);
          });
      surface.addView(reopen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        dp(80.0F), Gravity.CENTER));
      return true;
    }
  }

  private final class Bridge {
    private final int generation;

    Bridge(int generation) {
      this.generation = generation;
    }

    @JavascriptInterface
    public void postMessage(String payload) {
      // Called on a WebView background thread; null or overlong payloads are dropped, and the rest
      // are handled on the main thread only while this bridge's generation is current.
      if (payload == null || payload.length() > MAX_SCORE_MESSAGE) return;
      handler.post(
          () -> {
            if (!isDestroyed() && generation == bridgeGeneration) receive(payload);
          });
    }
  }
}
