/*
 * Routes a share request through a replaceable handler. By default the handler launches
 * JamShareActivity with the audio path and name. When a jam video JSON is present, it is first
 * written to a cache file, and that file's path is added as the "snapshot" extra.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;

/** Opens the share screen for an audio file and, if present, a snapshot of its jam video. */
final class JamShare {
  interface Handler {
    void share(Activity activity, Request request) throws IOException;
  }

  record Request(File audio, String name, JSONObject jamVideo, boolean solo, double audioOffsetSeconds) {
  }

  private static Handler handler = JamShare::openSheet;

  /**
   * Passing null restores the default sheet opener, so the handler is never null.
   */
  static void setHandler(Handler value) {
    handler = value != null ? value : JamShare::openSheet;
  }

  static void share(Activity activity, Request request) throws IOException {
    handler.share(activity, request);
  }

  private static void openSheet(Activity activity, Request request) throws IOException {
    if (request.jamVideo() == null) {
      activity.startActivity(new Intent(activity, JamShareActivity.class)
          .putExtra("audio", request.audio().getPath())
          .putExtra("name", request.name()));
      return;
    }
    var directory = new File(activity.getCacheDir(), "jam-share");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException(L10n.t("无法创建分享目录"));
    }
    // A random UUID name keeps separate shares from overwriting one another's snapshot. The file
    // is written before the activity starts, so the path handed over already holds the JSON.
    var snapshot = new File(directory, UUID.randomUUID() + ".json");
    Files.write(snapshot.toPath(), request.jamVideo().toString().getBytes(StandardCharsets.UTF_8));
    activity.startActivity(new Intent(activity, JamShareActivity.class)
        .putExtra("audio", request.audio().getPath())
        .putExtra("name", request.name())
        .putExtra("snapshot", snapshot.getPath()));
  }

  /**
   * Calls openSheet directly, bypassing any installed handler, with jamVideo nulled so only the
   * audio path and name are passed.
   */
  static void shareAudio(Activity activity, Request request) throws IOException {
    openSheet(activity, new Request(
        request.audio(),
        request.name(),
        null,
        request.solo(),
        request.audioOffsetSeconds()));
  }
}
