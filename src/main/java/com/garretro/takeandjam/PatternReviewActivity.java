/*
 * Lets the user review one vocal phrase loop, adjust its name, tempo, key and instrument, audition
 * it, and save it to the music store. onCreate parses the pattern JSON from the intent and builds
 * the page. After that, every control writes one of the shared fields bpm, instrument or
 * tonicShift, then calls refresh to redraw and restartPreview to replay. take() turns the fixed
 * pattern plus those fields into a CircleAudio.Take, which feeds the notation view, the preview
 * and the final render alike. Saving renders a WAV and a phrase JSON on a worker thread and posts
 * the outcome back through the main-thread handler.
 */
package com.garretro.takeandjam;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Review and editable playback settings for one vocal/phrase loop before saving it. */
public final class PatternReviewActivity extends PageActivity {
  static final String EXTRA_PATTERN = "pattern";
  static final String EXTRA_SOURCE = "source";
  /**
   * INSTRUMENT_IDS, INSTRUMENTS and RANGES are parallel tables: index i in each describes the same
   * instrument, so all three must keep the same length and order.
   */
  static final int[] INSTRUMENT_IDS = {0, 1, 2, 6, 8, 3, 5, 11, 12, 13, 14};
  static final String[] INSTRUMENTS = {
    "钢琴", "吉他", "尤克里里", "贝斯", "小提琴", "竖琴", "八音盒", "芯片主音", "芯片方波", "芯片拨弦", "芯片贝斯",
  };
  /**
   * Each pair is an inclusive low/high MIDI bound that rangeProblem checks against the transposed
   * phrase.
   */
  static final int[][] RANGES = {
    {21, 108}, {40, 88}, {60, 88}, {28, 67}, {48, 98}, {21, 108}, {60, 96},
    {36, 96}, {36, 96}, {36, 96}, {24, 72},
  };
  private VocalPattern pattern;
  private String sourceTitle = "";
  private String sourceId = "";
  private EditText name;
  private Spinner keyPicker;
  private Spinner instrumentPicker;
  private List<Integer> instrumentChoices;
  private PhraseNotationView notation;
  private int reviewBar;
  private TextView info, bpmValue, message, save, preview;
  private CircleAudio audio;
  /**
   * previewing is true only while audio reports running; previewPending is true while a preview
   * waits for instruments to load; foreground tracks onResume/onPause so a delayed retry cannot
   * start sound in the background.
   */
  private boolean previewing, saving, foreground, ignoreSelection, previewPending;
  private boolean attachToSource;
  private boolean openJam;
  private int bpm = 96;
  private int instrument;
  /**
   * Semitone offset added to every note and to the source tonic; the key picker only ever stores
   * values in -5..6.
   */
  private int tonicShift;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Posted with a delay while instruments load; it rechecks previewPending because stopPreview may
   * have cancelled the wait after posting.
   */
  private final Runnable previewRetry = () -> {
    if (previewPending) startPreview();
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    try {
      // A missing extra, malformed JSON or a failed validate() all land here, and the return keeps
      // build() from running with a null pattern.
      pattern = fromJson(new JSONObject(getIntent().getStringExtra(EXTRA_PATTERN)));
    } catch (Exception error) {
      finish();
      return;
    }
    sourceId = getIntent().getStringExtra(EXTRA_SOURCE) == null ? "" : getIntent().getStringExtra(EXTRA_SOURCE);
    sourceTitle = pattern.title;
    // Rounds then clamps to the same 30..300 range setBpm enforces, e.g. 96.5 becomes 97 and 312.4
    // becomes 300.
    bpm = (int) Math.max(30, Math.min(300, Math.round(pattern.bpm)));
    String restoredName = null;
    if (state != null) {
      bpm = state.getInt("bpm", bpm);
      // "instrumentBank" holds the instrument id; when absent, an "instrument" index is clamped
      // into the table and mapped to its id, e.g. index 20 clamps to 10 and yields id 14. Without
      // saved state, instrument stays 0, which is INSTRUMENT_IDS[0].
      instrument = state.getInt("instrumentBank", INSTRUMENT_IDS[Math.max(0, Math.min(INSTRUMENT_IDS.length - 1, state.getInt("instrument", 0)))]);
      tonicShift = state.getInt("shift", 0);
      restoredName = state.getString("name");
      attachToSource = state.getBoolean("attachToSource");
    }
    audio = new CircleAudio(this, ignored -> {});
    // Pauses shared playback so the preview does not play over it.
    if (PlaybackService.current != null) PlaybackService.current.pause();
    // On a fresh launch there is no restored name, so the field starts with the pattern title.
    build(restoredName == null ? pattern.title : restoredName);
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putBoolean("attachToSource", attachToSource);
    state.putInt("bpm", bpm);
    state.putInt("instrumentBank", instrument);
    state.putInt("shift", tonicShift);
    // name is still null if onCreate finished early on a bad pattern.
    if (name != null) state.putString("name", name.getText().toString());
  }

  @Override protected void onResume() {
    super.onResume();
    foreground = true;
  }

  @Override protected void onPause() {
    foreground = false;
    // Preview never continues off screen; startPreview also refuses while foreground is false.
    stopPreview();
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Drops every pending runnable, including preview retries and any not-yet-run save result.
    handler.removeCallbacksAndMessages(null);
    if (audio != null) audio.close();
    super.onDestroy();
  }

  /**
   * Absolute tonic pitch class being played, e.g. sourceTonic 10 with shift +4 gives 14 mod 12 =
   * 2.
   */
  private int playbackTonic() { return Math.floorMod(pattern.sourceTonic + tonicShift, 12); }
  private String keyTitle(int tonic) { return VocalPattern.keyName(tonic, pattern.sourceMinor) + L10n.t(pattern.sourceMinor ? " 小调" : " 大调"); }

  @Override boolean ios() { return true; }

  private void build(String restoredName) {
    page(L10n.t("保存乐句"));
    LinearLayout cover = row();
    TextView note = text("♪", 26, 0xffce8245); note.setGravity(Gravity.CENTER); note.setBackground(bg(0xfffdeedd));
    cover.addView(note, new LinearLayout.LayoutParams(dp(56), dp(56)));
    LinearLayout labels = column(); labels.setPadding(dp(12), 0, 0, 0);
    TextView title = text(sourceTitle, 17, 0xff30271f); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true);
    labels.addView(title);
    info = text("", 12, 0xff82776b); info.setSingleLine(true); labels.addView(info);
    cover.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    add(body, cover, -2, 8);

    // setText runs before the watcher is attached, because refresh() needs bpmValue, info and
    // save, which do not exist yet.
    name = new EditText(this); name.setSingleLine(true); name.setHint(L10n.t("乐句名称")); name.setText(restoredName);
    name.setContentDescription(L10n.t("乐句名称"));
    name.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable text) { refresh(); }
    });
    add(body, name, -2, 8);
    add(body, section(L10n.t("可编辑设置")), -2, 20);
    LinearLayout tempo = row();
    tempo.addView(text(L10n.t("速度（BPM）"), 16, 0xff30271f), new LinearLayout.LayoutParams(0, -2, 1));
    bpmValue = text("", 16, 0xff30271f); bpmValue.setGravity(Gravity.CENTER);
    TextView minus = button("−", () -> setBpm(bpm - 1)); TextView plus = button("+", () -> setBpm(bpm + 1));
    minus.setContentDescription(L10n.t("减小速度")); plus.setContentDescription(L10n.t("增大速度"));
    tempo.addView(minus, new LinearLayout.LayoutParams(dp(48), dp(48)));
    tempo.addView(bpmValue, new LinearLayout.LayoutParams(dp(56), -2));
    tempo.addView(plus, new LinearLayout.LayoutParams(dp(48), dp(48)));
    add(body, tempo, -2, 6);
    add(body, text(L10n.t("调式"), 14, 0xff82776b), -2, 10);
    String[] keys = new String[12];
    for (int i = 0; i < 12; ++i) keys[i] = keyTitle(i);
    keyPicker = new Spinner(this);
    keyPicker.setContentDescription(L10n.t("调式"));
    keyPicker.setAdapter(new LocalizedAdapter(this, android.R.layout.simple_spinner_dropdown_item, keys));
    // Picker positions are absolute tonics 0..11, so the current tonic is also the selected
    // position.
    keyPicker.setSelection(playbackTonic());
    keyPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (ignoreSelection) return;
        // Picks the nearer direction of transposition: with sourceTonic 2 and position 11,
        // floorMod gives 9, which is over 6, so the shift becomes -3 (down three semitones rather
        // than up nine).
        int shift = Math.floorMod(position - pattern.sourceTonic, 12);
        tonicShift = shift > 6 ? shift - 12 : shift;
        refresh(); restartPreview();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    add(body, keyPicker, -2, 0);
    add(body, text(L10n.t("乐器"), 14, 0xff82776b), -2, 10);
    instrumentPicker = new Spinner(this);
    instrumentPicker.setContentDescription(L10n.t("乐器"));
    // Choices come from the catalog, given the local ID table, the current instrument and a
    // predicate that reports whether samples are present for an id.
    instrumentChoices = LocalInstrumentCatalog.phraseChoices(INSTRUMENT_IDS, instrument,
        id -> LocalBandSamples.available(PatternReviewActivity.this, id));
    String[] instrumentTitles = instrumentChoices.stream()
        .map(PatternReviewActivity::instrumentTitle).toArray(String[]::new);
    instrumentPicker.setAdapter(new LocalizedAdapter(this, android.R.layout.simple_spinner_dropdown_item, instrumentTitles));
    instrumentPicker.setSelection(instrumentChoices.indexOf(instrument));
    instrumentPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int next = instrumentChoices.get(position);
        // Ignores re-selection of the current instrument, including the callback fired by the
        // initial setSelection, so the preview is not restarted needlessly.
        if (next == instrument) return;
        instrument = next; refresh(); restartPreview();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    add(body, instrumentPicker, -2, 0);
    notation = new PhraseNotationView(this);
    add(body, notation, -2, 12);
    LinearLayout paging = row();
    paging.addView(button("‹", () -> { reviewBar = Math.max(0, reviewBar - 1); refresh(); }), new LinearLayout.LayoutParams(0, -2, 1));
    // Last valid bar index is bars − 1; with loopTicks 192 and barTicks 48 there are 4 bars, so
    // paging stops at 3.
    paging.addView(button("›", () -> { reviewBar = Math.min(pattern.loopTicks / pattern.meter.barTicks() - 1, reviewBar + 1); refresh(); }), new LinearLayout.LayoutParams(0, -2, 1));
    add(body, paging, -2, 0);
    preview = button(L10n.t("试听"), this::togglePreview);
    add(body, preview, -2, 12);
    add(body, section(L10n.t("乐句信息（不可编辑）")), -2, 20);
    infoRow(L10n.t("节奏型"), L10n.t("旋律"));
    infoRow(L10n.t("小节数"), L10n.t("{0} 小节").replace("{0}", String.valueOf(pattern.loopTicks / pattern.meter.barTicks())));
    infoRow(L10n.t("旋律"), L10n.t("{0} 个音 · {1}").replace("{0}", String.valueOf(pattern.notes.size())).replace("{1}", jianpuKey()));
    infoRow(L10n.t("类型"), L10n.t("旋律谱"));
    if (pattern.conversionNotice != null) add(body, text(L10n.t(pattern.conversionNotice), 12, 0xff82776b), -2, 6);
    message = text("", 15, 0xffc0392b); message.setVisibility(View.GONE); add(body, message, -2, 12);
    save = button(L10n.t("保存到我的音乐"), this::save); save.setTextColor(-1); save.setBackground(bg(0xffce8245)); save.setTypeface(null, Typeface.BOLD);
    add(body, save, -2, 16);
    // The replace-score option exists only when a source recording id was passed in.
    if (!sourceId.isEmpty()) {
      CheckBox link = new CheckBox(this);
      link.setText(L10n.t("保存时替换原录音的文字谱"));
      link.setChecked(attachToSource);
      link.setOnCheckedChangeListener((button, checked) -> attachToSource = checked);
      add(body, link, -2, 8);
    }
    // openJam is read by save(), which hands it to the worker and then resets it.
    add(body, button(L10n.t("保存并加入 Jam"), () -> { openJam = true; save(); }), -2, 8);
    refresh();
  }

  private TextView section(String label) {
    TextView view = text(label, 13, 0xff82776b); view.setAllCaps(false); return view;
  }

  private void infoRow(String label, String value) {
    LinearLayout row = row();
    row.addView(text(label, 16, 0xff30271f), new LinearLayout.LayoutParams(0, -2, 1));
    TextView field = text(value, 16, 0xff82776b); field.setSingleLine(true);
    row.addView(field); add(body, row, -2, 8);
  }

  /**
   * Names the solfège "1" in major spelling, following the same tonicShift as the playback notes.
   */
  private String jianpuKey() { return "1 = " + VocalPattern.keyName(pattern.solfegeReference() + tonicShift, false); }

  private void setBpm(int value) {
    // Clamping here keeps bpm within 30..300 for refresh, take() and the saved state.
    bpm = Math.max(30, Math.min(300, value)); refresh(); restartPreview();
  }

  private String trimmedName() { return name.getText().toString().trim(); }

  private void refresh() {
    // Rebuilds the whole take on each refresh so the notation always shows the current shift,
    // tempo and instrument.
    if (notation != null) notation.show(take(trimmedName()), reviewBar, 0, false);
    bpmValue.setText(String.valueOf(bpm));
    int bars = pattern.loopTicks / pattern.meter.barTicks();
    info.setText("♩ = " + bpm + " · " + keyTitle(playbackTonic()) + " · " + L10n.t("{0} 小节").replace("{0}", String.valueOf(bars)) + " · " + L10n.t(instrumentTitle(instrument)));
    // Saving needs a non-blank trimmed name and no save already running; the dimmed alpha mirrors
    // the disabled state.
    boolean canSave = !saving && !trimmedName().isEmpty();
    save.setEnabled(canSave); save.setAlpha(canSave ? 1 : .45f);
    // A pending preview counts as active, so the button can cancel the wait.
    preview.setText(L10n.t(previewing || previewPending ? "停止试听" : "试听"));
  }

  private static String instrumentTitle(int id) {
    for (int index = 0; index < INSTRUMENT_IDS.length; ++index) if (INSTRUMENT_IDS[index] == id) return INSTRUMENTS[index];
    // Ids missing from the local table fall back to the catalog's title.
    return LocalInstrumentCatalog.title(LocalInstrumentCatalog.id(id));
  }

  /** Checks the transposed phrase against the selected instrument's range; null when it fits. */
  private String rangeProblem() {
    // Starting values are inverted extremes, so an empty note list leaves low 127 and high 0,
    // which passes every table check.
    int low = 127, high = 0;
    for (VocalPattern.Note note : pattern.notes) {
      // Example: notes spanning 60..72 with shift -3 span 57..69; ukulele (index 2) requires at
      // least 60, so this returns the warning.
      int midi = note.midi + tonicShift;
      low = Math.min(low, midi);
      high = Math.max(high, midi);
    }
    // Ids in the local table use RANGES; all others ask LocalInstrumentCatalog.inBandRange about
    // both extremes.
    for (int index = 0; index < INSTRUMENT_IDS.length; ++index) {
      if (INSTRUMENT_IDS[index] == instrument) {
        return low >= RANGES[index][0] && high <= RANGES[index][1]
            ? null : "这段旋律超出乐器音域，请换一种乐器。";
      }
    }
    return LocalInstrumentCatalog.inBandRange(instrument, low)
        && LocalInstrumentCatalog.inBandRange(instrument, high)
        ? null : "这段旋律超出乐器音域，请换一种乐器。";
  }

  CircleAudio.Take take(String name) {
    // shiftedKey can fall anywhere in -5..17, so it is reduced mod 12 again below.
    CircleAudio.Take take = new CircleAudio.Take(); int shiftedKey = Math.floorMod(pattern.solfegeReference(), 12) + tonicShift;
    int tonic = Math.floorMod(shiftedKey, 12), fifths = 0;
    // Find the key signature (count of fifths, sharps first) whose tonic matches the shifted reference.
    for (int step = 0; step <= 7; ++step) {
      // Sharps are tried before flats at each step: tonic 2 matches at step 2 (14 mod 12), so
      // fifths is 2; tonic 5 misses +1 (7) but matches -1 (-7 mod 12 = 5), so fifths is -1; tonic
      // 6 matches +6 first. Every pitch class matches by step 6.
      if (Math.floorMod(step * 7, 12) == tonic) { fifths = step; break; }
      if (Math.floorMod(-step * 7, 12) == tonic) { fifths = -step; break; }
    }
    take.name = name; take.bpm = bpm; take.beats = pattern.meter.numerator; take.meterDenominator = pattern.meter.denominator;
    // Ticks are divided by 12 to get beats, here and in the event times below, so 48 loop ticks
    // become 4.0 beats.
    take.bars = pattern.loopTicks / pattern.meter.barTicks(); take.durationBeats = pattern.loopTicks / 12.0;
    // Mode is always major here; the source's minor flag goes into the saved JSON as vocalMinor
    // instead.
    take.instrument = instrument; take.fifths = fifths; take.minor = false;
    take.sourceKind = "vocal-relative"; take.patternKind = "melody";
    // One event per note, using the current instrument and the shifted MIDI pitch; start and
    // length are converted from ticks to beats.
    for (VocalPattern.Note note : pattern.notes) take.events.add(new CircleAudio.Event(
        note.startTick / 12.0, take.instrument, note.midi + tonicShift, 1, 0, "", note.durationTicks / 12.0));
    return take;
  }

  /**
   * null hides the message view; any other text is translated and shown.
   */
  private void showMessage(String text) { message.setText(text == null ? "" : L10n.t(text)); message.setVisibility(text == null ? View.GONE : View.VISIBLE); }
  private void togglePreview() { if (previewing || previewPending) stopPreview(); else startPreview(); }

  private void startPreview() {
    if (!foreground || saving || isFinishing() || isDestroyed()) { stopPreview(); return; }
    String rangeError = rangeProblem();
    if (rangeError != null) { stopPreview(); showMessage(rangeError); return; }
    // Clears any queued retry first so at most one is ever pending.
    handler.removeCallbacks(previewRetry);
    if (!audio.ready()) {
      // With no audio error the preview waits and retries every 400 ms until ready, failing or
      // cancelled; a non-empty error is shown and the wait ends.
      previewPending = audio.error.isEmpty(); showMessage(previewPending ? "正在加载乐器…" : audio.error);
      if (previewPending) handler.postDelayed(previewRetry, 400); refresh(); return;
    }
    previewPending = false; showMessage(null);
    // previewing follows audio.running(), so a replay that did not start leaves the button in its
    // idle state.
    audio.replay(take(trimmedName()), true); previewing = audio.running(); refresh();
  }

  private void stopPreview() {
    // The "loading" message is cleared only if this call ended a wait, so a range warning shown
    // earlier stays visible.
    boolean wasWaiting = previewPending;
    previewPending = false; handler.removeCallbacks(previewRetry);
    if (previewing) audio.stop(false); previewing = false;
    if (wasWaiting && message != null) showMessage(null);
    // preview is null if onCreate returned before build().
    if (preview != null) refresh();
  }

  private void restartPreview() {
    // When nothing is playing, only the range warning is updated so the user still sees it after
    // changing key or instrument.
    if (previewing || previewPending) { stopPreview(); startPreview(); }
    else showMessage(rangeProblem() == null ? null : rangeProblem());
  }

  private void save() {
    if (saving) return;
    // The trimmed name is also the take name and the stored song title.
    String name = trimmedName(); if (name.isEmpty()) return;
    String rangeError = rangeProblem(); showMessage(rangeError);
    if (rangeError != null) return;
    stopPreview();
    // Unlike preview, save does not retry; the user taps again once instruments are loaded.
    if (!audio.ready()) { showMessage(audio.error.isEmpty() ? "正在加载乐器…" : audio.error); return; }
    // Setting saving before the thread starts disables the button and blocks re-entry through the
    // guard above.
    saving = true; refresh();
    CircleAudio.Take take = take(name);
    // Snapshots are taken on the main thread so later UI changes cannot affect the background
    // work.
    int shift = tonicShift;
    boolean attachScore = attachToSource;
    boolean startWithJam = openJam;
    openJam = false;
    new Thread(() -> {
      MusicStore store = MusicStore.get(PatternReviewActivity.this);
      // The WAV gets a random name; the phrase JSON is named after it so the two files stay
      // paired.
      File wav = new File(store.directory, UUID.randomUUID() + ".wav"), json = new File(store.directory, wav.getName() + ".phrase.json");
      try {
        audio.render(take, wav);
        // Adds the absolute vocal tonic, mode and source id to the take's own JSON.
        JSONObject phrase = take.json()
            .put("vocalTonic", Math.floorMod(pattern.sourceTonic + shift, 12))
            .put("vocalMinor", pattern.sourceMinor)
            .put("sourceRecording", sourceId);
        ScoreFiles.write(json, phrase.toString().getBytes(StandardCharsets.UTF_8));
        MusicStore.Song saved = store.adoptPhrase(wav, name, json.getName());
        String warning = null;
        // Failure while attaching only produces a warning; the phrase and its files are kept.
        if (attachScore) {
          try {
            if (!sourceId.isEmpty()) {
              MusicStore.Song source = store.song(sourceId);
              if (source != null) {
                StringBuilder score = new StringBuilder(name + "\n");
                // Score text is the phrase name on the first line, then one line per bar.
                for (int bar = 0; bar < PhraseScore.bars(take); ++bar) {
                  score.append(LocalizedPhraseScore.bar(take, bar)).append('\n');
                }
                store.transcribedScore(source, score.toString());
              }
            }
          } catch (Exception ignored) {
            // The phrase itself is already saved; only the link to the source recording failed.
            warning = L10n.t("乐句已保存，原录音谱面关联失败。");
          }
        }
        final String successWarning = warning;
        // Posted to the main looper because Toasts, activity starts and view updates must run
        // there.
        handler.post(() -> {
          saving = false;
          // saving is reset before the destroyed check so the flag never stays stuck.
          if (isDestroyed()) return;
          if (successWarning != null) {
            Toast.makeText(this, successWarning, Toast.LENGTH_LONG).show();
          }
          ArrayList<String> ids = new ArrayList<>();
          ids.add(saved.id);
          // Starts the shared player on a one-item queue holding just the new phrase; for Jam it
          // is paused right away so JamActivity opens silent with the saved id.
          PlaybackService.open(this, ids, 0, L10n.t("我的乐句"), null);
          if (startWithJam) {
            PlaybackService.current.pause();
            startActivity(new Intent(this, JamActivity.class).putExtra("patternId", saved.id));
          } else startActivity(new Intent(this, PlayerActivity.class));
          finish();
        });
      } catch (Exception failure) {
        // Remove partially written output files.
        wav.delete(); json.delete();
        // Runs after the partial files are deleted; the save button is re-enabled and the
        // exception text is shown.
        handler.post(() -> { saving = false; if (isDestroyed()) return; refresh(); message.setText(L10n.t("保存失败：") + (failure.getMessage() == null ? "" : L10n.t(failure.getMessage()))); message.setVisibility(View.VISIBLE); });
      }
    }, "Pattern save").start();
  }

  /**
   * Notes are written as [start, duration, midi] triples, and a null notice becomes JSON null so
   * fromJson's isNull check can restore it.
   */
  static JSONObject toJson(VocalPattern pattern) throws Exception {
    JSONArray notes = new JSONArray();
    for (VocalPattern.Note note : pattern.notes) notes.put(new JSONArray().put(note.startTick).put(note.durationTicks).put(note.midi));
    return new JSONObject().put("title", pattern.title).put("tonic", pattern.sourceTonic).put("minor", pattern.sourceMinor)
        .put("num", pattern.meter.numerator).put("den", pattern.meter.denominator).put("loop", pattern.loopTicks).put("bpm", pattern.bpm)
        .put("pickup", pattern.pickupTicks).put("end", pattern.contentEndTick).put("phase", pattern.beatPhaseSeconds)
        .put("downbeat", pattern.downbeatKnown).put("notice", pattern.conversionNotice == null ? JSONObject.NULL : pattern.conversionNotice).put("notes", notes);
  }

  /**
   * Every getX call throws on a missing or mistyped key, and validate() runs last, so callers
   * receive either a complete pattern or an exception.
   */
  static VocalPattern fromJson(JSONObject payload) throws Exception {
    VocalPattern pattern = new VocalPattern();
    pattern.title = payload.getString("title"); pattern.sourceTonic = payload.getInt("tonic"); pattern.sourceMinor = payload.getBoolean("minor");
    pattern.meter = new VocalPattern.Meter(payload.getInt("num"), payload.getInt("den")); pattern.loopTicks = payload.getInt("loop"); pattern.bpm = payload.getDouble("bpm");
    pattern.pickupTicks = payload.getInt("pickup"); pattern.contentEndTick = payload.getInt("end"); pattern.beatPhaseSeconds = payload.getDouble("phase"); pattern.downbeatKnown = payload.getBoolean("downbeat");
    pattern.conversionNotice = payload.isNull("notice") ? null : payload.getString("notice");
    JSONArray notes = payload.getJSONArray("notes");
    // Triple order must match toJson: start tick, duration ticks, MIDI pitch.
    for (int index = 0; index < notes.length(); ++index) { JSONArray note = notes.getJSONArray(index); pattern.notes.add(new VocalPattern.Note(note.getInt(0), note.getInt(1), note.getInt(2))); }
    pattern.validate(); return pattern;
  }
}
