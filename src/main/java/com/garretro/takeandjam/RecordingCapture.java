/*
 * Records microphone audio to a file in one of two modes: a MediaRecorder path that writes AAC in
 * an MPEG-4 container, or an AudioRecord path where a background thread writes 44.1 kHz mono
 * 16-bit PCM into a WAV file. Callers run start(), then any number of pause()/resume() pairs, then
 * stop() and release(). The worker shares bytes, amplitude, failure and the paused/stopping flags
 * with the caller through volatile fields and pauseLock. recoverWav repairs the size fields of a
 * WAV whose header no longer matches its length.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class RecordingCapture {
  interface Listener { void failed(String message); }

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Object pauseLock = new Object();
  private MediaRecorder encoded; private AudioRecord input; private RandomAccessFile writer; private Thread worker;
  private AcousticEchoCanceler echo; private AutomaticGainControl gain; private Listener listener;
  /**
   * Volatile because the worker thread writes bytes, amplitude and failure while the caller's
   * thread reads them, and because pause, resume and stop flip the flags that the loop polls.
   */
  private volatile long bytes, inputGeneration; private volatile int amplitude; private volatile boolean paused, stopping; private volatile IOException failure;
  private long started, pausedAt, pauseMillis; private boolean echoCancellation;
  RecordingCapture(Context context) { this.context = context; }
  void echoCancellation(boolean requested) {
    // The headphone check runs when this method is called, so the choice is fixed by start(). If
    // any headphone-type output is listed, the request is dropped and source() returns MIC.
    echoCancellation = requested && !headphonesConnected();
  }
  private boolean headphonesConnected() {
    AudioManager audio = context.getSystemService(AudioManager.class);
    if (audio == null) return false;
    for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
      switch (device.getType()) {
        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: case AudioDeviceInfo.TYPE_WIRED_HEADSET: case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: case AudioDeviceInfo.TYPE_USB_HEADSET: case AudioDeviceInfo.TYPE_BLE_HEADSET: return true;
      }
    }
    return false;
  }
  private int source() {
    return echoCancellation ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
        : MediaRecorder.AudioSource.MIC;
  }

  /**
   * Without record permission this throws SecurityException, and it refuses an existing
   * destination so nothing is overwritten. Any other setup failure releases what was built and
   * surfaces as an IOException.
   */
  void start(File destination, String format, Listener listener) throws IOException {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Microphone permission denied");
    if (destination.exists()) throw new IOException("Recording destination already exists; original retained");
    this.listener = listener; started = SystemClock.elapsedRealtime();
    try {
      // One format string selects the MediaRecorder path: AAC in MPEG-4 at 44.1 kHz and 128
      // kbit/s. That path returns right after start and never creates a worker thread.
      if (format.equals("")) {
        encoded = new MediaRecorder(); encoded.setAudioSource(source());
        encoded.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); encoded.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        encoded.setAudioSamplingRate(44100); encoded.setAudioEncodingBitRate(128_000); encoded.setOutputFile(destination.getPath());
        // Encoder errors go through signal, so stop() later rethrows them as well.
        encoded.setOnErrorListener((unused, unusedWhat, unusedExtra) -> signal(new IOException("Recording encoder interrupted")));
        // started is taken again after prepare so that setup time is not counted by elapsed().
        encoded.prepare(); encoded.start(); started = SystemClock.elapsedRealtime(); return;
      }
      if (!format.equals("WAV")) throw new IOException("Unsupported recording format");
      int minimum = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (minimum <= 0) throw new IOException("44.1 kHz microphone unavailable");
      input = new AudioRecord.Builder().setAudioSource(source())
          .setAudioFormat(new AudioFormat.Builder().setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
          .setBufferSizeInBytes(Math.max(8192, minimum * 2)).build();
      if (input.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("Microphone initialization failed");
      if (echoCancellation) {
        // Effects attach to the recorder's audio session: echo cancelling is switched on and gain
        // control is explicitly switched off. Either effect is skipped when the device lacks it or
        // create returns null.
        if (AcousticEchoCanceler.isAvailable()) { echo = AcousticEchoCanceler.create(input.getAudioSessionId()); if (echo != null) echo.setEnabled(true); }
        if (AutomaticGainControl.isAvailable()) { gain = AutomaticGainControl.create(input.getAudioSessionId()); if (gain != null) gain.setEnabled(false); }
      }
      // A header with zero data length is written and synced before capture begins, so even a file
      // interrupted at once has a full 44-byte header for recoverWav to check.
      writer = new RandomAccessFile(destination, ""); header(writer, 0); writer.getFD().sync();
      input.startRecording(); if (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("Microphone did not start");
      worker = new Thread(this::read, "recording-wav"); worker.start();
    } catch (Exception error) { release(); throw error instanceof IOException ? (IOException)error : new IOException(error); }
  }
  /**
   * The failure is stored for stop() to rethrow. The listener is told on the main thread only if
   * stopping has not begun by the time the post runs.
   */
  private void signal(IOException error) { failure = error; main.post(() -> { if (!stopping && listener != null) listener.failed(error.getMessage()); }); }
  /**
   * Worker loop: it blocks in read, converts each chunk to little-endian bytes, writes it after
   * the 44-byte header, and rewrites the header so the sizes on disk track the data written.
   */
  private void read() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    short[] frames = new short[2048]; byte[] pcm = new byte[frames.length * 2];
    try {
      while (!stopping) {
        // The worker parks here while paused; resume() and stop() both notify pauseLock to wake
        // it.
        synchronized (pauseLock) { while (paused && !stopping) pauseLock.wait(); }
        if (stopping) break;
        // pause() and resume() bump inputGeneration. A read still in flight across either call is
        // thrown away, because stopping the input makes the blocking read return early or empty.
        long generation = inputGeneration;
        int read = input.read(frames, 0, frames.length, AudioRecord.READ_BLOCKING);
        if (generation != inputGeneration) continue;
        if (read <= 0) {
          // A non-positive result outside a pause or stop ends the loop, and the error is reported
          // through signal.
          if (!stopping && !paused) throw new IOException("Microphone read failed: " + read);
          continue;
        }
        if (paused) continue;
        int peak = 0;
        for (int i = 0; i < read; i++) {
          // The low byte is written first, giving little-endian PCM. peak keeps the largest
          // absolute sample of this chunk for amplitude().
          int offset = i * 2; pcm[offset] = (byte)frames[i]; pcm[offset + 1] = (byte)(frames[i] >> 8);
          peak = Math.max(peak, Math.abs(frames[i]));
        }
        writer.seek(44 + bytes); writer.write(pcm, 0, read * 2); bytes += read * 2L; amplitude = peak;
        // 88200 bytes is one second of 44100 Hz 16-bit mono audio, and each chunk is at most 4096
        // bytes. The remainder therefore falls below the chunk size only when a write crossed a
        // second boundary. For example, bytes going from 86016 to 90112 leaves 1912, which is
        // below 4096, so the file is synced.
        header(writer, bytes); if (bytes % 88_200 < read * 2L) writer.getFD().sync();
      }
    } catch (Exception error) { signal(error instanceof IOException ? (IOException)error : new IOException(error)); }
    finally {
      // The final header and close run whether the loop ended normally or by error, and their
      // failures are kept for stop(). This thread also releases the input and the effects.
      try { header(writer, bytes); writer.getFD().sync(); } catch (IOException error) { failure = error; }
      try { writer.close(); } catch (IOException error) { failure = error; }
      input.release(); releaseEffects();
    }
  }
  /**
   * Writes a fixed 44-byte little-endian block at offset 0 for 44100 Hz, mono, 16-bit PCM. The
   * byte rate 88200 is 44100 × 2, and the block align is 2.
   */
  static void header(RandomAccessFile file, long data) throws IOException {
    // 4294967259 is 4294967295 minus 36: the largest data length for which the RIFF size, 36 +
    // data, still fits in an unsigned 32-bit field.
    if (data > 4294967259L) throw new IOException("WAV exceeds supported RIFF size");
    ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    b.put(new byte[]{}).putInt((int)(36 + data)).put(new byte[]{});
    b.putInt(16).putShort((short)1).putShort((short)1).putInt(44100).putInt(88200).putShort((short)2).putShort((short)16);
    b.put(new byte[]{}).putInt((int)data); file.seek(0); file.write(b.array());
  }
  static void recoverWav(File file, MusicStore.CommitIO commit) throws IOException {
    long total = file.length(), data = total - 44;
    // The payload after the 44-byte header must be non-empty and an even number of bytes, since
    // each sample takes two bytes.
    if (data <= 0 || (data & 1) != 0) throw new IOException("Incomplete PCM payload; original retained");
    byte[] image = new byte[44];
    try (RandomAccessFile reader = new RandomAccessFile(file, "")) { reader.readFully(image); }
    ByteBuffer header = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
    // Only the field values that header() writes are accepted, and a declared data size larger
    // than the bytes actually present is rejected.
    if (!new String(image, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") ||
        !new String(image, 8, 8, StandardCharsets.US_ASCII).equals("") ||
        header.getInt(16) != 16 || header.getShort(20) != 1 || header.getShort(22) != 1 ||
        header.getInt(24) != 44100 || header.getInt(28) != 88200 || header.getShort(32) != 2 ||
        header.getShort(34) != 16 || !new String(image, 36, 4, StandardCharsets.US_ASCII).equals("data") ||
        Integer.toUnsignedLong(header.getInt(40)) > data) throw new IOException("Unrecognized WAV layout; original retained");
    // If both size fields already match the file length, there is nothing to repair and the file
    // is left untouched.
    if (Integer.toUnsignedLong(header.getInt(40)) == data && Integer.toUnsignedLong(header.getInt(4)) == total - 8) return;
    // The repaired copy is built beside the original with its data size taken from the file
    // length. It is swapped in through commit.replace, so the original is never edited in place.
    File temporary = File.createTempFile("wav-recovery-", ".commit", file.getParentFile());
    try {
      Files.copy(file.toPath(), temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
      try (RandomAccessFile output = new RandomAccessFile(temporary, "")) { header(output, data); output.getFD().sync(); }
      commit.replace(temporary, file);
    } finally { temporary.delete(); }
  }
  /**
   * The counter is bumped before the input stops so that the interrupted read is discarded. If the
   * platform call throws, paused is cleared again before the exception propagates.
   */
  synchronized void pause() {
    if (paused || stopping) return;
    pausedAt = SystemClock.elapsedRealtime();
    paused = true;
    inputGeneration++;
    try {
      if (encoded != null) encoded.pause();
      else input.stop();
    } catch (RuntimeException error) {
      paused = false;
      throw error;
    }
  }

  synchronized void resume() {
    if (!paused || stopping) return;
    inputGeneration++;
    if (encoded != null) encoded.resume();
    else input.startRecording();
    // Adds this pause's length so elapsed() leaves it out. For example, pausing at 10000 ms and
    // resuming at 13000 ms adds 3000.
    pauseMillis += SystemClock.elapsedRealtime() - pausedAt;
    paused = false;
    synchronized (pauseLock) { pauseLock.notifyAll(); }
  }

  boolean paused() { return paused; }
  /**
   * WAV time comes from bytes written: 441000 bytes × 1000 / 88200 = 5000 ms. Encoder time is
   * wall-clock time minus the start and the total paused time, and it is frozen at pausedAt while
   * paused.
   */
  long elapsed() { return encoded == null ? bytes * 1000 / 88_200 : (paused ? pausedAt : SystemClock.elapsedRealtime()) - started - pauseMillis; }
  /**
   * While paused this returns 0, and the WAV path returns the last chunk's peak. The encoder path
   * polls getMaxAmplitude and maps a platform exception to 0.
   */
  int amplitude() { if (encoded == null || stopping || paused) return paused ? 0 : amplitude; try { return encoded.getMaxAmplitude(); } catch (RuntimeException error) { return 0; } }
  /**
   * Only the first call does work. Waking pauseLock and stopping the input unblock the worker, and
   * join waits at most 2000 ms before reporting a writer that is still running. The encoder is
   * released even if its stop throws, and any failure recorded earlier is rethrown last.
   */
  void stop() throws IOException { if (stopping) return; stopping = true; synchronized (pauseLock) { pauseLock.notifyAll(); } if (encoded != null) { try { encoded.stop(); } catch (RuntimeException error) { throw new IOException("M4A did not finalize; original bytes retained", error); } finally { encoded.release(); encoded = null; } } else if (input != null) { try { input.stop(); } catch (IllegalStateException ignored) { } if (worker != null) { try { worker.join(2000); } catch (InterruptedException error) { Thread.currentThread().interrupt(); throw new IOException(error); } if (worker.isAlive()) throw new IOException("Capture writer is still closing; bytes retained"); } } if (failure != null) throw failure; }
  private void releaseEffects() { if (echo != null) { echo.release(); echo = null; } if (gain != null) { gain.release(); gain = null; } }
  /**
   * When a worker exists, its finally block closes the writer and releases the input and effects.
   * So this method frees them directly only when no worker was started, as after a failed start()
   * or on the encoder path.
   */
  void release() { if (!stopping) { try { stop(); } catch (IOException ignored) { } } if (worker == null) { if (encoded != null) { encoded.release(); encoded = null; } if (input != null) { input.release(); input = null; } releaseEffects(); if (writer != null) { try { writer.close(); } catch (IOException ignored) { } writer = null; } } }
}
