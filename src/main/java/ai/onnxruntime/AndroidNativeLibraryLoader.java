/*
 * Loads the native runtime either by library name or, once a directory is set, by loading
 * libonnxruntime.so from that directory before the JNI library. Both static fields are shared by
 * synchronized methods.
 */
package ai.onnxruntime;

import java.io.File;

public final class AndroidNativeLibraryLoader {
  private static File directory;
  private static boolean loaded;

  private AndroidNativeLibraryLoader() {}

  public static synchronized void useDirectory(final File directory) {
    // Setting a directory before loading, or the same directory again, is allowed. A different one
    // after loading throws.
    if (loaded && AndroidNativeLibraryLoader.directory != null && !AndroidNativeLibraryLoader.directory.equals(directory)) {
      throw new IllegalStateException("Runtime already loaded");
    }
    AndroidNativeLibraryLoader.directory = directory;
  }

  public static synchronized void preload() {
    loadLibrary("onnxruntime4j_jni");
  }

  public static synchronized void loadLibrary(final String name) {
    if (directory == null) {
      System.loadLibrary(name);
      return;
    }
    // With a directory set, only the two runtime names are accepted, and either one loads the same
    // pair once.
    if (!name.equals("onnxruntime4j_jni") && !name.equals("onnxruntime")) {
      throw new UnsatisfiedLinkError("Unexpected runtime library");
    }
    if (loaded) {
      return;
    }
    System.load(new File(directory, "libonnxruntime.so").getAbsolutePath());
    System.loadLibrary("onnxruntime4j_jni");
    loaded = true;
  }
}
