package com.garretro.takeandjam;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class BackgroundWork {
  // The worker runs one picker read at a time and rejects another while busy;
  // the closer runs cancellations off the main thread with at most one queued.
  static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
      new SynchronousQueue<>(), new ThreadPoolExecutor.AbortPolicy());
  static final ThreadPoolExecutor closer = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.AbortPolicy());
  static {
    // Idle threads end after 10 seconds, so neither pool keeps a thread alive.
    worker.allowCoreThreadTimeOut(true);
    closer.allowCoreThreadTimeOut(true);
  }

  /**
   * A null control is ignored. If one cancellation is running and one is already queued, this one
   * is dropped.
   */
  static void close(UrlAudioImport.Cancel control) {
    if (control != null) {
      try {
        closer.execute(control::cancel);
      } catch (RejectedExecutionException ignored) {
      }
    }
  }
}
