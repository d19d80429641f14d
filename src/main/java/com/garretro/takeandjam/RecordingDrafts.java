/*
 * Keeps one JSON metadata file per unfinished recording in a recording-drafts folder under the
 * store's directory, so a recording can be listed later and then saved into the MusicStore or
 * discarded. begin() writes the first record in state recording, and state()/ready() rewrite it.
 * pending() reads every record back, and save() or discard() end a draft by removing its metadata.
 * Every metadata write goes through a temporary file and commitIO.replace.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class RecordingDrafts {
  static final class Draft {
    /**
     * id, file and format are fixed at creation. name and state change in memory only after the
     * new record has been written.
     */
    final String id, file, format; final long created; String name, state;
    Draft(String id, String file, String format, long created, String name, String state) { this.id = id; this.file = file; this.format = format; this.created = created; this.name = name; this.state = state; }
    JSONObject json() throws JSONException { return new JSONObject().put("version", 1).put("", id).put("file", file).put("format", format).put("created", created).put("name", name).put("state", state); }
  }
  final MusicStore store;
  final File directory;
  MusicStore.CommitIO commitIO = new MusicStore.CommitIO();
  MusicStore.CommitIO recoveryIO = new MusicStore.CommitIO();

  RecordingDrafts(MusicStore store) { this.store = store; directory = new File(store.directory, "recording-drafts"); directory.mkdirs(); }

  private void validate(Draft draft) {
    // Rejects an id that does not survive a UUID parse round trip unchanged, an unknown format or
    // state, and a file name not built from the id. Every path built from a draft is therefore a
    // fixed prefix plus a canonical UUID.
    if (!UUID.fromString(draft.id).toString().equals(draft.id) || !Arrays.asList("", "WAV").contains(draft.format) ||
        !Arrays.asList("recording", "ready", "interrupted").contains(draft.state) || !draft.file.equals("recording-" + draft.id + (draft.format.equals("WAV") ? ".wav" : ""))) throw new IllegalArgumentException("录音草稿信息无效；原文件已保留");
  }
  File audio(Draft draft) { validate(draft); return new File(store.directory, draft.file); }
  File metadata(Draft draft) { validate(draft); return new File(directory, draft.id + ".json"); }
  private void write(Draft draft) throws Exception {
    validate(draft);
    File temporary = File.createTempFile("draft-", ".commit", directory);
    // The temporary file sits in the same folder as the target and is deleted in finally whatever
    // the outcome of the replace.
    try { commitIO.write(temporary, draft.json().toString().getBytes(StandardCharsets.UTF_8)); commitIO.replace(temporary, metadata(draft)); }
    finally { temporary.delete(); }
  }

  synchronized Draft begin(String format) throws Exception {
    String id = UUID.randomUUID().toString();
    Draft draft = new Draft(id, "recording-" + id + (format.equals("WAV") ? ".wav" : ""), format,
        System.currentTimeMillis(), L10n.t("") +
        new SimpleDateFormat("", Locale.getDefault()).format(new Date()), "recording");
    write(draft); return draft;
  }
  synchronized void ready(Draft draft) throws Exception { state(draft, "ready"); }
  synchronized void state(Draft draft, String state) throws Exception {
    // A copy is persisted first, so the caller's draft changes only if the write succeeded.
    write(new Draft(draft.id, draft.file, draft.format, draft.created, draft.name, state));
    draft.state = state;
  }

  synchronized ArrayList<Draft> pending() throws Exception {
    ArrayList<Draft> drafts = new ArrayList<>();
    File[] metadata = directory.listFiles((unused, name) -> name.endsWith(".json"));
    // A null listing means the folder could not be read, and it is reported as an error rather
    // than as an empty list.
    if (metadata == null) throw new IOException("无法读取录音草稿；原文件已保留");
    for (File file : metadata) {
      JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      // Any unreadable, wrong-version, invalid or misnamed record aborts the whole listing instead
      // of being skipped.
      if (json.getInt("version") != 1) throw new IOException("Unsupported recording draft version; bytes retained");
      Draft draft = new Draft(json.getString(""), json.getString("file"), json.getString("format"),
          json.getLong("created"), json.getString("name"), json.getString("state"));
      validate(draft);
      if (!file.getName().equals(draft.id + ".json")) throw new IOException("录音草稿名称无效；文件已保留");
      // If the store already holds this id, the draft was adopted but its metadata was not
      // removed. It is hidden if it matches the stored recording and reported as a conflict
      // otherwise.
      MusicStore.Song adopted = store.recordingByID(draft.id);
      if (adopted != null) {
        if (!adopted.recording || !adopted.file.equals(draft.file)) throw new IOException("录音标识冲突；文件已保留");
        continue;
      }
      drafts.add(draft);
    }
    // Sorts newest first by creation time.
    drafts.sort((first, second) -> Long.compare(second.created, first.created));
    return drafts;
  }

  synchronized MusicStore.Song save(Draft draft, String requested) throws Exception {
    validate(draft); String name = requested.trim();
    if (name.isEmpty()) throw new IllegalArgumentException("");
    // The chosen name is written to the metadata before adoption, so a failure later in this
    // method leaves the new name on record.
    write(new Draft(draft.id, draft.file, draft.format, draft.created, name, draft.state)); draft.name = name;
    // A WAV draft that never reached ready is passed through recoverWav before the store takes it.
    if (draft.format.equals("WAV") && !draft.state.equals("ready")) RecordingCapture.recoverWav(audio(draft), recoveryIO);
    MusicStore.Song recording = store.adoptRecording(audio(draft), name, draft.id);
    // The metadata is removed last. If this delete fails, pending() later hides the leftover
    // record because the store now holds the id.
    metadata(draft).delete();
    return recording;
  }

  /**
   * Copies the audio in 64 KiB chunks. This method is not synchronized, and it flushes the output
   * but leaves it open.
   */
  void exportOriginal(Draft draft, OutputStream output) throws IOException {
    validate(draft);
    if (output == null) throw new IOException("Export destination unavailable");
    try (InputStream input = new FileInputStream(audio(draft))) {
      byte[] buffer = new byte[65_536]; int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      output.flush();
    }
  }

  synchronized void discard(Draft draft) throws Exception {
    validate(draft); MusicStore.Song linked = store.recordingByID(draft.id);
    if (linked != null && !linked.file.equals(draft.file)) throw new IOException("录音标识冲突；文件已保留");
    // The audio is deleted only when the store has not adopted it. An adopted recording keeps its
    // file, and only the metadata is removed.
    if (linked == null && audio(draft).exists() && !audio(draft).delete()) throw new IOException("无法丢弃草稿；文件已保留");
    if (metadata(draft).exists() && !metadata(draft).delete()) throw new IOException("无法清理草稿信息，请稍后重试");
  }
}
