/*
 * Java binding to the native library taj_score_android, which the static initializer loads once
 * when the class is first used. Text crosses the boundary as UTF-8 byte arrays. Every pack call
 * converts the pack's root path, catalogs and rooms with the same helper. Rendering goes through
 * Control, which owns a native handle. The order is: construct it, call render (another thread may
 * call cancel meanwhile), then close it to release the handle.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

final class ScoreAiNative {
  private ScoreAiNative() {}

  static {
    // If the library cannot be loaded, the UnsatisfiedLinkError makes class initialization fail,
    // and every later use of the class also fails.
    System.loadLibrary("taj_score_android");
  }

  static native float[] voice(
      byte[] source,
      int ratio,
      int channels,
      int extent,
      boolean peak) throws IOException;

  static native int[] voiceInfo(byte[] source, int channels, int ratio) throws IOException;

  static byte[] utf8(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  static void prepareVoices(ScoreEnginePack.Installed pack) throws IOException {
    ScoreAiNative.prepareVoices(
        utf8(pack.root().getAbsolutePath()),
        utf8(pack.catalogs()),
        utf8(pack.rooms()));
  }

  static String catalogPrompt(ScoreEnginePack.Installed pack) throws IOException {
    return new String(ScoreAiNative.catalogPrompt(
        utf8(pack.root().getAbsolutePath()),
        utf8(pack.catalogs()),
        utf8(pack.rooms())),
        StandardCharsets.UTF_8);
  }

  /**
   * Keys pass as raw bytes in both directions, with no UTF-8 conversion.
   */
  static native byte[] x25519(byte[] secretKey, byte[] publicKey);

  /**
   * Passed unchanged to native render, which reports fractional progress through it.
   */
  interface Progress {
    void update(double value);
  }

  private static native void prepareVoices(byte[] root, byte[] catalogs, byte[] rooms)
      throws IOException;

  private static native byte[] catalogPrompt(byte[] root, byte[] catalogs, byte[] rooms)
      throws IOException;

  private static native long newControl();

  private static native void cancelControl(long id);

  private static native void releaseControl(long id);

  private static native byte[] render(
      long control,
      byte[] root,
      byte[] catalogs,
      byte[] rooms,
      byte[] request,
      byte[] assistantPayload,
      byte[] output,
      Progress progress) throws IOException;

  static final class Control implements AutoCloseable {
    /**
     * The native handle is allocated at construction and released only by close, so each Control
     * belongs in try-with-resources.
     */
    private final long id = newControl();
    private final AtomicBoolean closed = new AtomicBoolean();

    void cancel() {
      // Once the control is closed, the released id is not handed back to native code.
      if (!closed.get()) cancelControl(id);
    }

    String render(
        ScoreEnginePack.Installed pack,
        String request,
        String assistantPayload,
        File output,
        Progress progress) throws IOException {
      // A closed control refuses to render instead of passing a released id.
      if (closed.get()) throw new IOException("渲染已停止");
      return new String(ScoreAiNative.render(
          id,
          utf8(pack.root().getAbsolutePath()),
          utf8(pack.catalogs()),
          utf8(pack.rooms()),
          utf8(request),
          utf8(assistantPayload),
          utf8(output.getAbsolutePath()),
          progress),
          StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
      // compareAndSet lets releaseControl run at most once, even if close is called repeatedly or
      // from several threads.
      if (closed.compareAndSet(false, true)) releaseControl(id);
    }
  }
}
