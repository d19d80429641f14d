/*
 * Plays an AI piece. The caller selects a JSON selection string and an optional archived audio
 * file. toggle then either prepares the archived file directly or renders a WAV on the shared
 * background thread, and plays the result with MediaPlayer. Background work never writes the
 * instance fields. It posts to MAIN, and each posted callback compares its Cancel token with
 * pending, so results from a superseded request are dropped. Renders are cached under a hash of
 * the pack revision and the selection. Loss of audio focus and the becoming-noisy broadcast stop
 * playback. close must be called to unregister the receiver. export runs a separate
 * render-and-encode or copy job that produces a shareable m4a.
 */
package com.garretro.takeandjam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class ScoreAiPlayback {
  /**
   * One thread for all instances and exports, so renders run one after another in submission
   * order.
   */
  private static final ExecutorService WORK =
      Executors.newSingleThreadExecutor(task -> new Thread(task, "score-ai-playback"));
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private final Context context;
  private final Observer observer;
  private final AudioManager audio;
  private final AudioAttributes attributes = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
      .build();
  private final AudioFocusRequest focus;
  private final BroadcastReceiver noisy = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Headphones unplugging stops playback but keeps the position. After close the broadcast is
      // ignored.
      if (!closed) stop(false);
    }
  };
  /**
   * Empty means nothing is selected, and toggle then does nothing.
   */
  private String selection = "";
  /**
   * When non-null, this file is played directly and no render happens.
   */
  private File archived;
  private MediaPlayer player;
  private boolean preparing;
  /**
   * Token of the preparation in progress. Callbacks act only while pending is still the token they
   * captured.
   */
  private ScoreAiClient.Cancel pending;
  private double progress;
  /**
   * Milliseconds. Used while no player exists, and restored by the next prepare.
   */
  private int position;
  private int duration;
  private boolean closed;

  ScoreAiPlayback(Context context, Observer observer) {
    this.context = context.getApplicationContext();
    this.observer = observer;
    audio = this.context.getSystemService(AudioManager.class);
    // With setWillPauseWhenDucked(true), ducking reaches the listener instead of the volume being
    // lowered. Any negative change, including a transient loss, stops playback but keeps the
    // position.
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(change -> {
          if (change < 0) stop(false);
        }, MAIN)
        .build();
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    // The export flag parameter exists from API 33 on. Older releases use the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      this.context.registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      this.context.registerReceiver(noisy, filter);
    }
  }

  boolean preparing() {
    return preparing;
  }

  boolean playing() {
    try {
      return player != null && player.isPlaying();
    } catch (IllegalStateException e) {
      return false;
    }
  }

  int position() {
    try {
      // getCurrentPosition can throw in some player states, so the stored position is the
      // fallback.
      return player == null ? position : player.getCurrentPosition();
    } catch (IllegalStateException e) {
      return position;
    }
  }

  int duration() {
    return duration;
  }

  double progress() {
    return progress;
  }

  State state() {
    return new State(preparing || playing(), preparing, progress, position(), duration);
  }

  void select(String value, File file) {
    // Re-selecting the same value and file is a no-op, so current playback continues.
    if (selection.equals(value) && Objects.equals(archived, file)) return;
    stop(true);
    selection = value;
    archived = file;
    if (file != null) {
      try {
        JSONObject object = new JSONObject(value);
        // Duration comes from the JSON "duration" in seconds, clamped to int; for example, 93.5
        // gives 93500 ms. For a selection that must be rendered, it stays 0 until the player is
        // prepared.
        duration = (int) Math.min(Integer.MAX_VALUE, object.getDouble("duration") * 1000);
      } catch (JSONException e) {
        duration = 0;
      }
    }
  }

  void toggle() {
    // Pausing is a stop that keeps the position, so the next toggle prepares again and resumes
    // from there.
    if (preparing || playing()) {
      stop(false);
      return;
    }
    if (selection.isEmpty()) return;
    String value = selection;
    if (archived != null) {
      ScoreAiClient.Cancel cancel = new ScoreAiClient.Cancel();
      pending = cancel;
      preparing = true;
      progress = 0;
      observer.update();
      prepare(archived, cancel);
      return;
    }
    // The pack is read on the calling thread, and the worker uses this snapshot.
    ScoreEnginePack.Installed pack = ScoreEnginePack.get(context).installed();
    if (pack == null) {
      observer.failure("请先下载 AI 演奏音色。");
      return;
    }
    ScoreAiClient.Cancel cancel = new ScoreAiClient.Cancel();
    pending = cancel;
    preparing = true;
    progress = 0;
    observer.update();
    WORK.execute(() -> {
      try {
        File output = rendered(
            context,
            pack,
            value,
            cancel,
            fraction -> MAIN.post(() -> {
              if (pending != cancel) return;
              progress = fraction;
              observer.update();
            }));
        MAIN.post(() -> {
          if (pending == cancel) prepare(output, cancel);
        });
      } catch (Exception e) {
        // Cancellation and failures of superseded requests end silently. Only the current request
        // reports a failure.
        MAIN.post(() -> {
          if (pending != cancel) return;
          stop(false);
          observer.failure("无法准备 AI 演奏，请检查音色后重试。");
        });
      }
    });
  }

  static File rendered(
      Context context,
      ScoreEnginePack.Installed pack,
      String selection,
      ScoreAiClient.Cancel cancel,
      ScoreAiNative.Progress progress) throws Exception {
    // A cache hit returns the existing file and refreshes pruning. Otherwise the native render
    // writes straight to the cache path, and cancel is hooked to control.cancel so that stopping
    // aborts the native work. The final check keeps a cancelled render from being returned.
    cancel.check();
    File target = cacheFile(context, pack, selection);
    return ScoreAiConcurrency.RENDER.run(cancel::check, () -> {
      if (validWav(target)) {
        ScoreAiConcurrency.pruneRenders(target, System.currentTimeMillis());
        return target;
      }
      try (ScoreAiNative.Control control = new ScoreAiNative.Control()) {
        cancel.hook(control::cancel);
        try {
          // No assistant payload is sent, only an empty JSON array.
          control.render(pack, selection, "[]", target, progress);
        } finally {
          // The hook is cleared before the control closes, so a later cancel never reaches a
          // released handle.
          cancel.clear();
        }
      }
      cancel.check();
      ScoreAiConcurrency.pruneRenders(target, System.currentTimeMillis());
      return target;
    });
  }

  private static File cacheFile(
      Context context,
      ScoreEnginePack.Installed pack,
      String selection) throws Exception {
    File directory = new File(context.getCacheDir(), "score-ai");
    Files.createDirectories(directory.toPath());
    // Changing the version prefix, the pack revision or the selection gives a different file name.
    // Changing the prefix therefore orphans every earlier render.
    String key = ScoreAiInput.hash(ScoreAiProtocol.utf8(
        "android-render-1\n" + pack.revision() + "\n" + selection));
    return new File(directory, key + ".wav");
  }

  static void remember(
      Context context,
      ScoreEnginePack.Installed pack,
      String selection,
      File source) throws Exception {
    // Stores an already valid WAV under the render cache name, so later playback of the same
    // selection skips rendering. A hard link is tried first. Otherwise the file is copied to
    // ".part" and then moved, so a half-written file never sits under the cache name.
    if (!validWav(source)) return;
    File cache = cacheFile(context, pack, selection);
    ScoreAiConcurrency.RENDER.run(() -> {}, () -> {
      if (!validWav(cache)) {
        try {
          Files.createLink(cache.toPath(), source.toPath());
        } catch (FileAlreadyExistsException e) {
        } catch (IOException | UnsupportedOperationException | SecurityException linkFailure) {
          File partial = new File(cache.getPath() + ".part");
          try {
            Files.copy(source.toPath(), partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(
                partial.toPath(),
                cache.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
          } catch (IOException e) {
            partial.delete();
          }
        }
      }
      if (validWav(cache)) ScoreAiConcurrency.pruneRenders(cache, System.currentTimeMillis());
      return null;
    });
  }

  void close() {
    // Repeated calls return early, so the receiver is unregistered only once.
    if (closed) return;
    closed = true;
    stop(true);
    context.unregisterReceiver(noisy);
  }

  static boolean validWav(File file) {
    // "RIFF" header whose chunk size matches the file, followed by the "WAVE" form type.
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      // The RIFF size field is little-endian, so its bytes are reversed and read unsigned before
      // comparing. For example, a 1,000,044-byte file must declare 1,000,036.
      return input.length() > 44
          && input.readInt() == 0x52494646
          && Integer.toUnsignedLong(Integer.reverseBytes(input.readInt()))
              == input.length() - 8
          && input.readInt() == 0x57415645;
    } catch (IOException e) {
      return false;
    }
  }

  private void prepare(File wav, ScoreAiClient.Cancel cancel) {
    try {
      MediaPlayer created = new MediaPlayer();
      // player is set before the listeners are attached. Each listener checks player == created,
      // so callbacks from a replaced or released player do nothing.
      player = created;
      created.setAudioAttributes(attributes);
      created.setDataSource(wav.getAbsolutePath());
      created.setOnPreparedListener(prepared -> {
        if (player != created || pending != cancel) return;
        pending = null;
        preparing = false;
        duration = created.getDuration();
        // A saved position at or past the end restarts from zero.
        if (position >= duration) position = 0;
        if (audio != null && audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          stop(false);
          observer.failure("音频暂不可播放。");
          return;
        }
        if (position > 0) {
          created.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        }
        created.start();
        observer.update();
      });
      // Completion first stops while keeping the position, then rewinds to zero for the next play.
      created.setOnCompletionListener(completed -> {
        if (player == created) {
          stop(false);
          position = 0;
          observer.update();
        }
      });
      created.setOnErrorListener((failed, what, extra) -> {
        if (player == created) {
          stop(false);
          observer.failure("AI 作品无法播放。");
        }
        // Returning true marks the error as handled, so the completion listener is not called as
        // well.
        return true;
      });
      created.prepareAsync();
    } catch (Exception e) {
      stop(false);
      observer.failure("AI 作品无法播放。");
    }
  }

  void seek(int ms) {
    // The position is clamped to the known duration, so with duration 0 it is always 0. While
    // preparing, the value is only stored, and the prepared listener seeks to it.
    position = Math.max(0, Math.min(duration, ms));
    try {
      if (player != null && !preparing) {
        player.seekTo(position, MediaPlayer.SEEK_CLOSEST);
      }
    } catch (IllegalStateException e) {
    }
    observer.update();
  }

  void stop(boolean resetTiming) {
    // The position is read before the player is released, because afterwards only the stored value
    // remains.
    int retained = position();
    if (pending != null) {
      // Stopping the token also cancels any native render hooked to it.
      pending.stop();
      pending = null;
    }
    if (player != null) {
      player.release();
      player = null;
    }
    if (audio != null) audio.abandonAudioFocusRequest(focus);
    preparing = false;
    progress = 0;
    // true when the selection changes or the player closes; false for pause, focus loss,
    // completion and errors.
    position = resetTiming ? 0 : retained;
    if (resetTiming) duration = 0;
    observer.update();
  }

  /**
   * Progress runs from 0 to 0.8 for rendering and from 0.8 to 1 for encoding. An archived file
   * skips both and is copied byte for byte. Callbacks run on the main thread, and nothing is
   * delivered after cancellation.
   */
  static void export(
      Context context,
      String selection,
      File archived,
      ScoreAiClient.Cancel cancel,
      ScoreAiNative.Progress progress,
      Consumer<File> done,
      Consumer<String> failure) {
    Context application = context.getApplicationContext();
    WORK.execute(() -> {
      File output = null;
      try {
        cancel.check();
        ScoreEnginePack.Installed pack = ScoreEnginePack.get(application).installed();
        // Only when there is neither an archived file nor a pack is there nothing to export.
        if (archived == null && pack == null) throw new IOException("请先下载 AI 演奏音色。");
        ScoreAiNative.Progress reported = fraction -> MAIN.post(() -> {
          if (!cancel.stopped()) progress.update(fraction);
        });
        File source = archived == null
            ? rendered(application, pack, selection, cancel, fraction -> reported.update(fraction * 0.8))
            : archived;
        reported.update(0.8);
        File directory = new File(application.getCacheDir(), "audio-share");
        Files.createDirectories(directory.toPath());
        output = new File(directory, UUID.randomUUID() + ".m4a");
        if (archived == null) {
          AudioEdits.encodeM4a(source, output, fraction -> {
            cancel.check();
            reported.update(0.8 + fraction * 0.2);
          });
        } else {
          try (FileInputStream input = new FileInputStream(source);
               FileOutputStream copied = new FileOutputStream(output)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
              cancel.check();
              copied.write(buffer, 0, read);
            }
            reported.update(1);
          }
        }
        cancel.check();
        File shared = output;
        // The file is handed over only if the job is still live. A job cancelled during the post
        // deletes its output.
        MAIN.post(() -> {
          if (!cancel.stopped()) {
            done.accept(shared);
          } else {
            shared.delete();
          }
        });
      } catch (Exception | OutOfMemoryError e) {
        if (output != null) output.delete();
        if (!cancel.stopped()) MAIN.post(() -> failure.accept(ScoreAiJobs.message(e)));
      }
    });
  }

  interface Observer {
    void update();

    void failure(String message);
  }

  record State(
      boolean active,
      boolean preparing,
      double progress,
      int position,
      int duration) {
    /**
     * For example, position 125000 with duration 0 gives "2:05 / --:--".
     */
    String clock() {
      return format(position) + " / " + (duration > 0 ? format(duration) : "--:--");
    }

    private static String format(int value) {
      // Minutes are not wrapped into hours; for example, 3,725,000 ms gives "62:05".
      return String.format(
          Locale.ROOT,
          "%d:%02d",
          value / 60000,
          value / 1000 % 60);
    }
  }
}
