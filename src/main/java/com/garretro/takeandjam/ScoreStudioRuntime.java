/*
 * Decides once whether the installed WebView is older than the studio's module bundle allows, and
 * serves studio files to match. The cached answer from legacy is passed into resource and
 * legacyScript. studio.html always gets the bridge script injected. On legacy WebViews, the module
 * script and stylesheet tags are replaced by legacy asset tags, and the legacy files are read from
 * app assets. Every served script has its protocol check rewritten for the app-assets origin.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ScoreStudioRuntime {
  static final int MODERN_CHROME = 98;
  static final String LEGACY_SCRIPT = "/assets/android-legacy-studio.js";
  static final String LEGACY_STYLE = "/assets/android-legacy-studio.css";
  private static final Pattern MODULE = Pattern.compile("<script type=\"module\" crossorigin src=\"\\./assets/studio-[\\w-]+\\.js\"></script>");
  private static final Pattern STYLE = Pattern.compile("<link rel=\"stylesheet\" crossorigin href=\"\\./assets/studio-[\\w-]+\\.css\">");
  /**
   * Null until the first legacy call. Volatile, so other threads see the cached result; concurrent
   * first calls may each compute it, but they reach the same value.
   */
  private static volatile Boolean legacy;

  /**
   * Lets the caller decide how non-legacy paths are opened.
   */
  interface Opener { InputStream open(String path) throws IOException; }

  static boolean legacy(Context context) {
    Boolean cached = legacy;
    if (cached != null) return cached;
    int version = -1;
    try {
      PackageInfo info = WebView.getCurrentWebViewPackage();
      // A version name such as "97.0.1" gives 97, which counts as legacy.
      if (info != null) version = major(info.versionName);
    } catch (RuntimeException ignored) { }
    // Falls back to the Chrome/NN token in the default user agent when the package gave no
    // version.
    if (version < 0) {
      try {
        Matcher match = Pattern.compile("Chrome/(\\d+)").matcher(WebSettings.getDefaultUserAgent(context));
        if (match.find()) version = Integer.parseInt(match.group(1));
      } catch (RuntimeException ignored) { }
    }
    // If neither source yields a version, -1 is below the threshold, so the WebView is treated as
    // legacy.
    legacy = version < MODERN_CHROME;
    return legacy;
  }

  static int major(String version) {
    if (version == null) return -1;
    // Needs leading digits followed by a dot, so a bare "98" returns -1.
    Matcher match = Pattern.compile("^(\\d+)\\.").matcher(version);
    return match.find() ? Integer.parseInt(match.group(1)) : -1;
  }

  static String page(String raw, boolean legacy) {
    // Runs in both modes and inserts the bridge before every title tag.
    String out = raw.replace("<title>",
        "<script src=\"./android-bridge.js\"></script><title>");
    if (!legacy) return out;
    Matcher module = MODULE.matcher(out);
    Matcher style = STYLE.matcher(out);
    // Both tags must be present; otherwise the page cannot be rewritten safely and an exception is
    // thrown.
    if (!module.find() || !style.find()) throw new IllegalStateException("Score Studio entry changed");
    // Cuts from the earlier tag's start to the later tag's end, so anything between the two tags
    // is removed too.
    return out.substring(0, Math.min(module.start(), style.start())) +
        "<link rel=\"stylesheet\" href=\"./assets/android-legacy-studio.css\">" +
        "<script defer src=\"./assets/android-legacy-studio.js\"></script>" +
        out.substring(Math.max(module.end(), style.end()));
  }

  static byte[] resource(Context context, String path, boolean legacy, int limit,
                         Opener opener) throws IOException {
    byte[] body;
    // The legacy stylesheet comes from bundled assets rather than the opener, under the same size
    // limit.
    if (legacy && LEGACY_STYLE.equals(path)) {
      body = asset(context, "score-host/studio-legacy.css", limit);
    } else {
      try (InputStream in = opener.open(path)) {
        body = ScoreStudioActivity.bounded(in, limit);
      }
    }
    if (path.endsWith(".js")) {
      // Scripts test for the tajscore: protocol; here they are served from the
      // app-assets origin instead, so the check is rewritten to match that origin.
      String js = new String(body, StandardCharsets.UTF_8)
          .replace("location.protocol===\"tajscore:\"",
              "location.origin===\"https://appassets.androidplatform.net\"");
      body = js.getBytes(StandardCharsets.UTF_8);
    }
    // The page rewrite happens after reading, so the limit applies to the unmodified file.
    if ("/studio.html".equals(path)) {
      return page(new String(body, StandardCharsets.UTF_8), legacy).getBytes(StandardCharsets.UTF_8);
    }
    return body;
  }

  static InputStream legacyScript(Context context, String path, boolean legacy)
      throws IOException {
    // Returns null for any other path or when not legacy, meaning this method does not serve it.
    return legacy && LEGACY_SCRIPT.equals(path) ? context.getAssets().open("score-host/studio-legacy.js") : null;
  }

  static boolean pageBlob(Uri uri) {
    // Accepts only blob URLs created by the app-assets origin.
    return "blob".equals(uri.getScheme()) &&
        uri.toString().startsWith("blob:https://appassets.androidplatform.net/");
  }

  private static byte[] asset(Context context, String path, int limit) throws IOException {
    try (InputStream in = context.getAssets().open(path)) {
      return ScoreStudioActivity.bounded(in, limit);
    }
  }

  private ScoreStudioRuntime() {}
}
