/*
 * Runs a circle-of-fifths tool: a spinning wheel on the home page, three theory pages (scale,
 * in-key chords, progressions) and a transpose sheet. Every change of state rebuilds the whole
 * view tree through build(). The key, page, instrument, tempo, style, bars, degree, progression
 * and transpose values live in fields, and save() writes them to the "circle" preferences. While
 * the activity is resumed, two handler loops run: tick mirrors CircleAudio's state into whatever
 * labels the last build created, and motion drives the wheel animation. A finished recording
 * becomes a draft file and a take sheet, and saving it renders a WAV plus phrase JSON on a worker
 * thread. Turning the wheel can also start a music box score picked at random from a catalog that
 * loads in the background.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * Helpers such as column(), row(), text(), button(), add(), weight(), dp() and the root and body
 * fields are used here without being declared, so they come from PageActivity. Most view fields
 * below point into the current build only, and each build nulls or replaces them.
 */
public final class CircleActivity extends PageActivity {
	/**
	 * Extra height in dp added under the wheel. The wheel stage is wheelSize + 28 dp tall. The
	 * mode switch and the key label stack are placed inside this band through margins derived from
	 * this constant.
	 */
	private static final int WHEEL_SHADOW_DP = 28;
	/**
	 * Starts as zero fifths, major, and onCreate replaces it from preferences. While the transpose
	 * sheet shows its chord view, this temporarily holds the sheet's source key, and
	 * rootBeforeTransposeChords keeps the real one.
	 */
	private CircleTheory.Key key = new CircleTheory.Key(0, false);
	/**
	 * Page 0 is the wheel, 1 the scale page, 2 in-key chords, 3 progressions. onCreate clamps
	 * instrument to 0–3, bpm and scaleBpm to 40–200, mode to 0–1 and transpose to −12..12. Degree
	 * is a scale step 0–6, and progression indexes the list for the current mode.
	 */
	private int instrument = 1, bpm = 96, scaleBpm = 96, mode, styleIndex, bars = 4, degree, progression, page, transpose;
	private SharedPreferences prefs; private CircleAudio audio;
	/**
	 * saving blocks a second save and greys out controls until the worker thread reports back.
	 * resumed decides whether a finished take can open its sheet right away. pendingTake is the
	 * recorded take that still waits to be saved or discarded.
	 */
	private AlertDialog takeDialog; private boolean saving, resumed, seventh, iosStyle; private CircleAudio.Take pendingTake;
	/**
	 * Elapsed-realtime millisecond stamp of the previous motion frame, so each frame can advance
	 * the wheel by the real time that passed.
	 */
	private CheckBox autoBox; private long motionTime;
	private MusicBoxLibrary.Score boxScore;
	/**
	 * Tracks music box playback driven by the wheel. Its active flag switches turned() from key
	 * selection to score playback.
	 */
	private final MusicBoxMotion boxMotion = new MusicBoxMotion();
	/**
	 * Stays empty until the background catalog load posts its result. While empty, the music box
	 * cannot start and the licence list shows a wait message.
	 */
	private List<MusicBoxLibrary.Score> boxScores = Collections.emptyList();
	private boolean autoPlay = true;
	/**
	 * Animation loop at roughly 60 fps. The frame delta is limited to 0–0.05 s, so after a long
	 * stall (for example 400 ms) the wheel moves as if only 50 ms passed instead of jumping. When
	 * audio reports an interruption, wheel motion stops first. onResume starts the loop and
	 * onPause removes it.
	 */
	private final Runnable motion = new Runnable() { @Override public void run() {
		long now = SystemClock.elapsedRealtime();
		if (audio.interrupted && wheel != null) wheel.stopMotion();
		if (wheel != null) wheel.advance(Math.min(.05, Math.max(0, (now - motionTime) / 1000.)));
		motionTime = now;
		handler.postDelayed(this, 16);
	}};

	/**
	 * All key changes from the UI go through here. Recording is never disturbed, and any other
	 * playback stops before the key changes. The wheel is left alone while the transpose chord
	 * view borrows the key field. Its rotation snaps to −fifths·π/6, 30° per fifth, so 2 fifths
	 * gives −π/3, unless the music box is steering it. Degree and progression reset because they
	 * index chords and lists of the old key.
	 */
	private void changeKey(CircleTheory.Key selected) {
		if (audio.recording()) return;
		audio.stop(false); key = selected; if (wheel != null && rootBeforeTransposeChords == null) { wheel.key = key; if (!boxMotion.active)
		wheel.rotation = -key.fifths * Math.PI / 6; } degree = 0; progression = 0; save(); build();
	}

	/**
	 * Opens the key picker sheet with a major and a minor section. Each section is a 3×5 grid
	 * whose fifths are row·5 + slot − 7, covering −7..7: row 1, slot 2 gives 0, and row 2, slot 4
	 * gives 7. A tapped cell closes the sheet and hands the chosen key to accept.
	 */
	private void keys(Consumer<CircleTheory.Key> accept) {
		LinearLayout col = column(); col.setPadding(dp(20), dp(8), dp(20), dp(24));
		// One-slot holder, because the cell listeners are created before IosSheet.show returns the
		// dialog they must dismiss. The slot is filled once the sheet is shown.
		final Dialog[] sheet = new Dialog[1];
		for (boolean minor : new boolean[] { false, true }) {
			col.addView(CircleUi.text(this, L10n.t(minor ? "小调" : "大调"), 15, 0xFF827A73, 700),
					CircleUi.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
							minor ? 18 : 0));
			LinearLayout grid = column();
			for (int row = 0; row < 3; row++) { LinearLayout line = row();
				for (int slot = 0; slot < 5; slot++) {
					CircleTheory.Key candidate = new CircleTheory.Key(row * 5 + slot - 7, minor);
					// Only the cell that matches both the signature and the mode is highlighted,
					// so C major and A minor never both light up.
					boolean selected = candidate.fifths == key.fifths && minor == key.minor;
					TextView cell = CircleUi.text(this, candidate.tonic() + (minor ? "m" : ""), 15,
							selected ? 0xFFF47B32 : 0xFF211D1A, selected ? 700 : 400);
					cell.setGravity(Gravity.CENTER); cell.setSingleLine(true);
					cell.setBackground(CircleUi.shape(this, selected ? 0xFFFFEFE3 : 0xFFEDECE9, 11,
							selected ? 0xFFF47B32 : 0, 1.5f));
					// The tag encodes mode and signature, for example "circle.key.m-3" for a minor
					// key with three flats.
					cell.setClickable(true); cell.setFocusable(true); cell.setSelected(selected); cell.setTag("circle.key." + (minor ? "m" : "M") + candidate.fifths);
					cell.setContentDescription(L10n.keyName(candidate.title())); AndroidNavigation.feedback(cell);
					cell.setOnClickListener(ignored -> {
						// The sheet closes before accept runs, because accept usually rebuilds the
						// whole page.
						if (sheet[0] != null) sheet[0].dismiss(); accept.accept(candidate);
					});
					LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0, dp(40), 1); if (slot > 0) cellLp.leftMargin = dp(8);
					line.addView(cell, cellLp);
				}
				grid.addView(line, CircleUi.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, 40, row == 0 ? 0 : 8));
			}
			col.addView(grid, CircleUi.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10));
		}
		sheet[0] = IosSheet.show(this, L10n.t("选择调号"), null, L10n.t("完成"), col, false, null,
				0xFFF7F3ED, false, null);
	}
	/**
	 * rootBeforeTransposeChords is non-null only while the transpose sheet shows the chords page
	 * inside itself. It then holds the key, degree and progression to restore, and save(),
	 * onSaveInstanceState and goBack all branch on it.
	 */
	private RootSelection rootBeforeTransposeChords; private CircleTransposeSheet.Session transposeSheet;
	/**
	 * Caches fingering lists per "instrument:pc:suffix" with computeIfAbsent, so
	 * CircleTheory.fingerings runs once per chord shape. Entries are never removed.
	 */
	private final HashMap<String, List<int[]>> shapes = new HashMap<>();
	/**
	 * Created once by prepareWheel and moved into each new home layout, so its rotation, motion
	 * and callbacks survive rebuilds.
	 */
	private CircleDiagram wheel;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Status refresher that reposts itself every 50 ms on the scale page (ear-training cues change
	 * quickly) and every 120 ms elsewhere. Each view field is checked for null because only some
	 * page builds create it.
	 */
	private final Runnable tick = new Runnable() { @Override public void run() {
		if (keyLabel != null) keyLabel.setText(boxScore == null ? L10n.keyName(key.title()) : L10n.t("八音盒"));
		if (keyButton != null) keyButton.setText(L10n.t("调号  ") + L10n.keyName(key.title()) + "  ›");
		if (boxLabel != null) boxLabel.setText(boxScore == null
				? L10n.t(key.minor ? "深邃 · 内省 · 流动" : "明亮 · 自然 · 稳定") : boxScore.title());
		if (saveBox != null && boxScore != null) {
			saveBox.setText(L10n.t(savedBoxes.contains(boxScore.id()) ? "已保存到乐句 · 八音盒" : "保存这首八音盒"));
			saveBox.setEnabled(!saving);
		}
		// Only the play button whose index equals previewProgression shows the stop glyph, and
		// only while non-recording playback runs.
		for (int i = 0; i < progressionButtons.size(); i++) progressionButtons.get(i).setText(
				audio.running() && !audio.recording() && i == previewProgression ? "■" : "▶");
		if (saveBox != null) saveBox.setVisibility(boxMotion.canSave() ? View.VISIBLE : View.GONE);
		if (autoBox != null) autoBox.setVisibility(boxMotion.active ? View.VISIBLE : View.GONE);
		// Ear training can start or stop without a tap on this page, so a change of ear kind
		// triggers a rebuild to swap the ear and stop icons.
		if (page == 1 && renderedEarKind != audio.earKind()) build();
		if (status != null) {
			// On the scale page with no error, the status shows the current ear cue. Its colour
			// comes from a seven-entry table indexed by the cue's degree 0–6, and it is grey when
			// the cue has no degree. Otherwise the status shows the saving notice, the audio
			// error, or the audio status outside iOS style.
			if (page == 1 && audio.error.isEmpty()) {
				CircleEarTraining.Cue cue = audio.earCue();
				status.setText(cue == null ? " " : cue.label());
				int[] colors = { 0xFFE34B42, 0xFFEE8A23, 0xFFA37A0F, 0xFF399C59,
						0xFF229FB8, 0xFF3473D1, 0xFF9554BC };
				status.setTextColor(cue != null && cue.degree() != null
						? colors[cue.degree()] : 0xFF827A73);
			} else status.setText(saving ? L10n.t("正在保存乐句…")
					: iosStyle && audio.error.isEmpty() ? "" : L10n.theory(audio.error.isEmpty() ? audio.status : audio.error));
		}
		if (listen != null) { listen.setEnabled(audio.ready() && !audio.recording() && !saving); listen.setText(L10n.t(audio.running() && !audio.recording() ? "停止" : "试听")); }
		if (record != null) { record.setEnabled(audio.ready() && !saving); record.setText(L10n.t(audio.recording() ? "停止录制" : "录制")); }
		// Recording or saving disables every descendant of the control containers. Both containers
		// are null on the iOS-style pages, so this only affects the plain layout.
		if (controls != null) setEnabled(controls, !audio.recording() && !saving);
		if (extraControls != null) setEnabled(extraControls, !audio.recording() && !saving);
		handler.postDelayed(this, page == 1 ? 50 : 120);
	}};

	/**
	 * Depth-first walk that sets the same enabled flag on the view and every nested child, because
	 * disabling a ViewGroup alone leaves its children clickable.
	 */
	private void setEnabled(View view, boolean enabled) { view.setEnabled(enabled); if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) setEnabled(((ViewGroup) view).getChildAt(i), enabled); }
	/**
	 * Instrument for scale playback, kept apart from the chord instrument so each page remembers
	 * its own.
	 */
	private int scaleInstrument;
	/**
	 * span is a 2-based interval size from 2 (second) to 8 (octave), so span − 2 indexes the seven
	 * labels. direction is 0–2 for up, down or both.
	 */
	private int span = 2, direction;
	/**
	 * Ear kind seen when the scale page was last built. tick compares it with the live value to
	 * decide on a rebuild.
	 */
	private int renderedEarKind;
	private LinearLayout controls, extraControls; private TextView status, keyLabel, keyButton, boxLabel, saveBox, listen, record;
	/**
	 * The running long-press repeat, if any. It is remembered so onPause and the next long press
	 * can cancel it.
	 */
	private Runnable tempoRepeat;
	/**
	 * Plays one MIDI note with the theory audition instrument. turned() uses it to sound the new
	 * tonic when the wheel lands on another key.
	 */
	private boolean bass; private IntConsumer wheelNote = note ->
			audio.preview(TheoryAudition.instrument(this), new int[] { note }, 0);
	/**
	 * sheetRef is the last take sheet, checked so two take sheets never stack. sheetRefresh is
	 * non-null only while a settings sheet is open, and option changes then refresh the sheet
	 * instead of rebuilding the page.
	 */
	private Dialog sheetRef; private Runnable sheetRefresh;

	/**
	 * Order matters here. Preferences are read and clamped first. restoreStyle needs the restored
	 * instrument and mode. The bundle overrides page state. Audio must exist before build, and
	 * build must come before the transpose sheet is reopened. Finally the draft take is read and
	 * the music box catalog loads on its own thread.
	 */
	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		prefs = getSharedPreferences("circle", MODE_PRIVATE);
		key = new CircleTheory.Key(prefs.getInt("fifths", 0), prefs.getBoolean("minor", false));
		instrument = clamp(prefs.getInt("instrument", 1), 0, 3);
		bpm = clamp(prefs.getInt("bpm", 96), 40, 200);
		mode = clamp(prefs.getInt("mode", 0), 0, 1);
		scaleInstrument = clamp(prefs.getInt("scaleInstrument", 0), 0, 3);
		scaleBpm = clamp(prefs.getInt("scaleBpm", 96), 40, 200);
		span = clamp(prefs.getInt("span", 2), 2, 8);
		direction = clamp(prefs.getInt("direction", 0), 0, 2);
		transpose = clamp(prefs.getInt("transpose", 0), -12, 12);
		// Must follow the instrument and mode reads, because the saved style key is
		// "style.<instrument>.<mode>".
		restoreStyle();
		if (state != null) { page = state.getInt("page"); seventh = state.getBoolean("seventh");
			degree = state.getInt("degree"); progression = state.getInt("progression"); }
		audio = new CircleAudio(this, this::takeFinished);
		ResourcePackPrompt.offerOnEntry(this, ResourcePacks.Pack.INSTRUMENT_SOUNDS);
		if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
			.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
		// The "restoreTheory" extra only picks the starting page on a fresh launch. After
		// recreation, the page saved in the bundle wins.
		if (state == null) { String restore = getIntent().getStringExtra("restoreTheory");
			if ("scale".equals(restore)) page = 1;
			else if ("chords".equals(restore)) page = 2;
			else if ("progressions".equals(restore)) page = 3; }
		build();
		// Present only when the transpose sheet was open at save time. Reopening is posted so it
		// runs after the first build has set the content, and it is skipped if the activity is
		// already finishing. If the chord view was showing, it is reopened with the saved degree.
		// onSaveInstanceState stored the pre-sheet page and selection, so openTransposeChords can
		// capture them again.
		if (state != null && state.containsKey("transposeSource")) {
			CircleTheory.Key source = new CircleTheory.Key(state.getInt("transposeSource"),
					state.getBoolean("transposeSourceMinor"));
			CircleTheory.Key target = new CircleTheory.Key(state.getInt("transposeTarget"),
					state.getBoolean("transposeTargetMinor"));
			root.post(() -> {
				if (isFinishing() || isDestroyed()) return;
				openTranspose(source, target);
				if (state.getBoolean("transposeChords"))
					openTransposeChords(transposeSheet, state.getInt("transposeDegree"));
			});
		}
		// A draft from a previous process becomes pendingTake, and onResume then offers it. Any
		// read or parse failure leaves pendingTake null without telling the user.
		try { File draft = new File(getFilesDir(), "circle-take-draft.json");
			if (draft.exists()) pendingTake = CircleAudio.Take.read(new JSONObject(new String(
					Files.readAllBytes(draft.toPath()), StandardCharsets.UTF_8)));
		} catch (Exception ignored) { }
		// Worker thread that loads the score catalog. It also opens each song's phrase JSON to
		// collect the positive scoreID values that are already saved, skipping files that fail to
		// read. Both results are applied on the main thread. The "licenses" extra opens the
		// licence list once and is then removed so it does not fire again.
		new Thread(() -> {
			try {
				List<MusicBoxLibrary.Score> scores = MusicBoxLibrary.load(this);
				Set<Integer> saved = new HashSet<>();
				for (MusicStore.Song song : MusicStore.get(this).songs()) if (!song.phrase.isEmpty())
					try { JSONObject phrase = new JSONObject(new String(Files.readAllBytes(
							new File(MusicStore.get(this).directory, song.phrase).toPath()), StandardCharsets.UTF_8));
						if (phrase.optInt("scoreID") > 0) saved.add(phrase.optInt("scoreID"));
					} catch (Exception ignored) { }
				handler.post(() -> { boxScores = scores; savedBoxes.addAll(saved);
					if (getIntent().getBooleanExtra("licenses", false) && !isFinishing() && !isDestroyed()) {
						getIntent().removeExtra("licenses");
						boxLicenses();
					}
				});
			} catch (Exception e) { handler.post(() -> message(L10n.t("八音盒曲库加载失败"))); }
		}, "Music box catalog").start();
	}

	/**
	 * Limits value to min..max. For example, clamp(250, 40, 200) is 200 and clamp(−5, 0, 3) is 0.
	 * When max < min, min is returned.
	 */
	static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
	/**
	 * While the transpose chord view is open, the bundle gets page 0 and the root degree and
	 * progression instead of the borrowed ones. The transpose source is then the current key,
	 * which at that point is the sheet's source. transposeDegree keeps the chord selected inside
	 * the sheet.
	 */
	@Override protected void onSaveInstanceState(Bundle state) {
		state.putInt("page", rootBeforeTransposeChords == null ? page : 0);
		state.putBoolean("seventh", seventh);
		state.putInt("degree", rootBeforeTransposeChords == null ? degree : rootBeforeTransposeChords.degree);
		state.putInt("progression", rootBeforeTransposeChords == null ? progression : rootBeforeTransposeChords.progression);
		if (transposeSheet != null) { CircleTheory.Key source = rootBeforeTransposeChords == null
					? transposeSheet.source() : key;
			state.putInt("transposeSource", source.fifths);
			state.putBoolean("transposeSourceMinor", source.minor);
			state.putInt("transposeTarget", transposeSheet.target().fifths);
			state.putBoolean("transposeTargetMinor", transposeSheet.target().minor);
			state.putBoolean("transposeChords", rootBeforeTransposeChords != null);
			state.putInt("transposeDegree", degree); }
		super.onSaveInstanceState(state);
	}
	/**
	 * Resets motionTime before posting motion, so the first frame after a pause advances by about
	 * 0 s. A take that finished while paused is offered here unless a save is already running.
	 */
	@Override protected void onResume() { super.onResume(); resumed = true;
		if (pendingTake != null && !saving) saveTakeDialog(); handler.post(tick);
		motionTime = SystemClock.elapsedRealtime(); handler.post(motion); }
	/**
	 * Saves settings and stops everything time-driven, including the tick and motion loops, any
	 * tempo repeat, wheel motion and audio. The stop call passes true here, while the other stops
	 * in this file pass false.
	 */
	@Override protected void onPause() { resumed = false; save();
		if (tempoRepeat != null) handler.removeCallbacks(tempoRepeat);
		handler.removeCallbacks(tick); handler.removeCallbacks(motion); if (wheel != null) wheel.stopMotion();
		audio.stop(true); super.onPause(); }
	/**
	 * transposeSheet is cleared before the dialog is dismissed. The dismiss listener then sees a
	 * different session and returns without restoring state or rebuilding a dying activity.
	 */
	@Override protected void onDestroy() { if (takeDialog != null) takeDialog.dismiss();
		if (sheetRef != null && sheetRef.isShowing()) sheetRef.dismiss();
		CircleTransposeSheet.Session sheet = transposeSheet; transposeSheet = null;
		if (sheet != null) sheet.dialog.dismiss(); audio.close(); super.onDestroy(); }
	@Override public void onBackPressed() { goBack(); }
	/**
	 * Back goes through these steps in order. It does nothing while saving. It stops a recording.
	 * It leaves the transpose chord view. It returns from a sub-page to the wheel. Only on the
	 * wheel does it leave the activity.
	 */
	private void goBack() { if (saving) return; if (audio.recording()) audio.stop(false);
		else if (rootBeforeTransposeChords != null) backToTranspose();
		else if (page != 0) { audio.stop(false); page = 0; build(); }
		else super.onBackPressed(); }
	/**
	 * A finish() call from a sub-page is turned into a back step, so the user lands on the wheel
	 * instead of leaving.
	 */
	@Override public void finish() { if (page != 0) onBackPressed(); else super.finish(); }

	/**
	 * While the transpose chord view borrows key, the root key is saved instead, so the temporary
	 * key never becomes the stored one. The style index is saved under the current instrument and
	 * mode pair.
	 */
	private void save() { CircleTheory.Key saved = rootBeforeTransposeChords == null ? key : rootBeforeTransposeChords.key;
		prefs.edit().putInt("fifths", saved.fifths).putBoolean("minor", saved.minor).putInt("instrument", instrument)
				.putInt("bpm", bpm).putInt("mode", mode).putInt("style." + instrument + "." + mode, styleIndex)
				.putInt("scaleInstrument", scaleInstrument).putInt("scaleBpm", scaleBpm)
				.putInt("span", span).putInt("direction", direction).putInt("transpose", transpose).apply(); }
	/**
	 * Defaults to style 1 and clamps to the list for the current instrument and mode. Call it
	 * after any instrument or mode change, or styleIndex may point past a shorter list.
	 */
	private void restoreStyle() {
		styleIndex = clamp(prefs.getInt("style." + instrument + "." + mode, 1), 0,
				CircleStyles.list(instrument, mode).size() - 1);
	}
	private CircleStyles.Style style() { return CircleStyles.list(instrument, mode).get(styleIndex); }
	/**
	 * Clamps progression and writes it back before use. This matters when switching to a mode
	 * whose list is shorter, where an index of 7 against 5 entries becomes 4.
	 */
	private CircleTheory.Progression selected() { List<CircleTheory.Progression> list = CircleTheory.progressions(key.minor);
		return list.get(progression = clamp(progression, 0, list.size() - 1)); }

	@Override protected void onPostResume() { super.onPostResume(); rememberCircle(); }

	/**
	 * Tells PageActivity which screen to restore. Pages 1–3 are stored as "theory" with a sub-page
	 * name, and the wheel and the transpose chord view as "circle".
	 */
	private void rememberCircle() {
		if (rootBeforeTransposeChords != null) { rememberPage("circle", null); return; }
		int selectedPage = page;
		rememberPage(selectedPage >= 1 && selectedPage <= 3 ? "theory" : "circle",
				selectedPage == 1 ? "scale" : selectedPage == 2 ? "chords"
						: selectedPage == 3 ? "progressions" : null);
	}

	private int builtPage = -1;
	/**
	 * Compact layout for narrow screens (at most 380 dp wide) unless large fonts are on, because
	 * big text needs the regular spacing.
	 */
	private boolean compactPlayback() {
		Configuration current = getResources().getConfiguration();
		return current.screenWidthDp <= 380
				&& current.fontScale < 1.3f;
	}

	// Rebuilding the same page keeps its scroll position; another page opens at the top.
	private void build() {
		// The scroll position is read from root's second child, the ScrollView below the header in
		// every layout built here, before root is replaced.
		rememberCircle();
		int scrollY = builtPage == page && root != null && root.getChildCount() > 1
				? root.getChildAt(1).getScrollY() : 0;
		builtPage = page;
		// Always true, so the page branches below return early and the plain layout after them
		// runs only when page is outside 0–3.
		iosStyle = true;
		// These references belong to the old tree. Clearing them stops tick from touching views
		// that are no longer attached.
		progressionButtons.clear(); record = null; listen = null; controls = null; extraControls = null;
		// Each branch restores the scroll offset in a post, because scrollTo only takes effect
		// after the new content has been laid out.
		if (page == 0) { homeIos();
			View scroll = root.getChildAt(1); if (scroll instanceof ScrollView)
				((ScrollView) scroll).post(() -> ((ScrollView) scroll).scrollTo(0, scrollY)); return; }
		if (page == 1) { scaffoldIos(L10n.t("音阶与调号"), "infoCircle", this::readingGuide); scalePageIos();
			View scroll = root.getChildAt(1); if (scroll instanceof ScrollView)
				((ScrollView) scroll).post(() -> ((ScrollView) scroll).scrollTo(0, scrollY)); return; }
		if (page == 2 || page == 3) {
			if (page == 2) chordsPageIos(); else progressionsPageIos();
			View scroll = root.getChildAt(1); if (scroll instanceof ScrollView)
				((ScrollView) scroll).post(() -> ((ScrollView) scroll).scrollTo(0, scrollY));
			return;
		}
		// Plain layout reached only when page holds a value other than 0–3. The page == 0 branch
		// inside it can never be taken, since page 0 returned above.
		String[] titles = { L10n.t("五度圈"), L10n.t("音阶与调号"), L10n.t("调内和弦"), L10n.t("常见和弦进行") };
		page(titles[page]); status = text("", 14, 0xFF82776B);
		add(body, text(L10n.t("和弦与音阶单次试听使用钢琴；连续和弦演奏保留所选乐器。"), 14, 0xFF82776B), ViewGroup.LayoutParams.WRAP_CONTENT, 8);
		add(body, status, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		controls = column(); add(body, controls, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
		keyButton = button(L10n.t("调号  ") + L10n.keyName(key.title()) + "  ›", () -> keys(this::changeKey));
		add(controls, keyButton, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		if (page == 0) homeIos();
		else if (page == 1) scalePage();
		else chordPage();
		View scroll = root.getChildAt(1); if (scroll instanceof ScrollView)
			((ScrollView) scroll).post(() -> ((ScrollView) scroll).scrollTo(0, scrollY));
	}

	/**
	 * Builds the shared page shell: a 54 dp header with back and optional help buttons, then a
	 * weighted ScrollView holding body. In transpose chord mode, root is handed to the sheet, with
	 * no background or inset padding of its own, and setContentView is skipped.
	 */
	private void scaffoldIos(String title, String trailingSymbol, Runnable onHelp) {
		boolean transposeChords = rootBeforeTransposeChords != null;
		root = column(); if (!transposeChords) root.setBackgroundColor(ThemePalette.background(0xFFF7F3ED));
		// Pads root by system bars plus display cutout through getInsets on API 30+, and by the
		// deprecated system window insets below that.
		if (!transposeChords) root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
			if (Build.VERSION.SDK_INT >= 30) {
				Insets safe = windowInsets.getInsets(WindowInsets.Type.systemBars()
								| WindowInsets.Type.displayCutout());
				view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
				return windowInsets;
			}
			view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
					windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
			return windowInsets;
		});

		FrameLayout trailing = trailingSymbol == null ? null : PracticeToolUi.roundAction(this,
				new TunerViews.Glyph(this, trailingSymbol, PracticeToolUi.tint()), 22, IosUi.glass(),
				L10n.t("读法说明"), onHelp);
		TextView heading = CircleUi.text(this, title, 17, 0xFF211D1A, 600);
		heading.setGravity(Gravity.CENTER); heading.setMaxLines(2);
		FrameLayout header = PracticeToolUi.titleBar(this, heading,
				PracticeToolUi.back(this, L10n.t("返回"), PracticeToolUi.tint(), IosUi.glass(), this::goBack),
				trailing);
		root.addView(header, new LinearLayout.LayoutParams(-1, dp(54)));

		ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false); scroll.setFillViewport(true);
		body = column(); body.setPadding(dp(14), dp(8), dp(14), dp(16));
		scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

		// Views that only some pages create are nulled so tick skips them. status is recreated so
		// each page can restyle and place its own.
		controls = null; extraControls = null; boxLabel = null; keyLabel = null;
		saveBox = null; autoBox = null; status = text("", 12, 0xFFD93025);
		if (transposeChords) {
			transposeSheet.showChords(root);
			return;
		}
		setContentView(root);
		root.requestApplyInsets();
	}

	/**
	 * Help sheet built from pairs of heading and body text, each run through L10n.
	 */
	private void readingGuide() {
		LinearLayout col = column(); col.setPadding(dp(20), dp(8), dp(20), dp(8));
		for (String[] item : new String[][] {
					{ "调号", "谱号后的升号或降号决定这个调的音阶。没有升降号的是 C 大调和 A 小调。" },
					{ "音阶数字", "1–7 表示音阶里的第几个音，1 是主音。" },
					{ "罗马数字", "大写（I、IV、V）是大三和弦，小写（ii、iii、vi）是小三和弦，° 表示减三和弦。" },
					{ "播放设置", "点击耳朵开始练耳：音阶每音半拍，和弦每个一拍；主音或主和弦、题目、答案各四拍，持续循环。和弦固定柱式或扫弦。彩色显示唱名和音名，或级数和和弦名；题目显示问号。" } }) {
			col.addView(CircleUi.text(this, L10n.t(item[0]), 13, 0xFF827A73, 400),
					CircleUi.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12));
			col.addView(CircleUi.text(this, L10n.t(item[1]), 15, 0xFF211D1A, 400),
					CircleUi.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4));
		}
		IosSheet.show(this, L10n.t("读法说明"), null, L10n.t("完成"), col, true, null,
				ThemePalette.background(0xFFF7F3ED), false, null);
	}

	/**
	 * Child order is fixed: title at 0, ear or stop tile at 1, settings gear at 2. scalePageIos
	 * tags children 1 and 2 by index. The ear tile shows the stop glyph and label while active.
	 */
	private LinearLayout sectionHeader(String name, boolean active, Runnable toggle,
			Runnable settings, String description) {
		LinearLayout line = row(); line.addView(CircleUi.text(this, name, 16, 0xFF211D1A, 700),
				new LinearLayout.LayoutParams(0, -2, 1));
		line.addView(CircleUi.tile(this, active ? "stop" : "ear", 0xFFF47B32, 0xFFFFEFE3, 36, toggle,
				active ? L10n.t("停止") : description), CircleUi.lp(this, 36, 36, 0));
		LinearLayout.LayoutParams settingsLp = CircleUi.lp(this, 36, 36, 0); settingsLp.leftMargin = dp(8);
		line.addView(CircleUi.tile(this, "gear", 0xFF211D1A, 0xFFEDECE9, 36, settings,
				name + L10n.t("播放设置")), settingsLp);
		return line;
	}

	/**
	 * Scale page, built as cards for the clef and key, related keys, scale notes and diatonic
	 * chords, followed by the large ear-training prompt that tick fills.
	 */
	private void scalePageIos() {
		LinearLayout panel = CircleUi.card(this, 12); LinearLayout top = row();
		LinearLayout segmented = row(); segmented.setPadding(dp(3), dp(3), dp(3), dp(3));
		segmented.setBackground(CircleUi.shape(this, 0xFFEDECE9, 20, 0, 0));
		// Two-segment clef switch. A tap sets bass and rebuilds, so the selected segment always
		// matches the field.
		for (boolean value : new boolean[] { false, true }) { TextView segment = CircleUi.text(this,
					L10n.t(value ? "低音谱号" : "高音谱号"), 13, bass == value ? 0xFFFFFFFF : 0xFF827A73,
					bass == value ? 700 : 400);
			segment.setGravity(Gravity.CENTER); segment.setPadding(dp(12), 0, dp(12), 0);
			if (bass == value) segment.setBackground(CircleUi.shape(this, 0xFFF47B32, 16, 0, 0));
			segment.setOnClickListener(ignored -> { bass = value; build(); }); segment.setSelected(bass == value);
			segmented.addView(segment, new LinearLayout.LayoutParams(-2, dp(32))); }
		top.addView(segmented); top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
		LinearLayout keyControl = column(); keyControl.setClickable(true); keyControl.setFocusable(true);
		keyControl.setContentDescription(L10n.t("调号")); keyControl.addView(CircleUi.text(this,
				L10n.t("调号"), 12, 0xFF827A73, 400));
		LinearLayout keyLine = row(); keyLine.addView(CircleUi.text(this, L10n.keyName(key.title()), 18,
				0xFF211D1A, 700)); LinearLayout.LayoutParams iconLp = CircleUi.lp(this, 13, 13, 0);
		iconLp.leftMargin = dp(8); keyLine.addView(new TunerViews.Glyph(this, "chevron.right", 0xFF827A73), iconLp);
		keyControl.addView(keyLine, CircleUi.lp(this, -2, -2, 2)); keyControl.setOnClickListener(ignored -> keys(this::changeKey));
		top.addView(keyControl); panel.addView(top, new LinearLayout.LayoutParams(-1, -2));
		CircleDiagram clef = new CircleDiagram(this); clef.kind = 1; clef.key = key; clef.bass = bass;
		clef.setContentDescription(L10n.t(bass ? "低音谱号" : "高音谱号") + L10n.theory(key.signature()));
		// Sharps are listed from "FCGDAEB" and flats from "BEADGCF", taking the first |fifths|
		// letters. For example, −3 gives B♭、E♭、A♭ and 2 gives F♯、C♯.
		panel.addView(clef, CircleUi.lp(this, -1, 96, 8)); String order = key.fifths > 0 ? "FCGDAEB" : "BEADGCF";
		StringBuilder signs = new StringBuilder();
		for (int i = 0; i < Math.abs(key.fifths); i++) signs.append(i > 0 ? "、" : "")
				.append(order.charAt(i)).append(key.fifths > 0 ? "♯" : "♭");
		panel.addView(CircleUi.text(this, key.fifths == 0 ? L10n.t("无升降号")
				: L10n.t("{0} 个{1}号：").replace("{0}", String.valueOf(Math.abs(key.fifths)))
						.replace("{1}", L10n.t(key.fifths > 0 ? "升" : "降")) + signs,
				13, 0xFF827A73, 400), CircleUi.lp(this, -2, -2, 8));
		body.addView(panel, CircleUi.lp(this, -1, -2, 0));
		LinearLayout relationships = CircleUi.card(this, 12);
		relationships.addView(CircleUi.text(this, L10n.t("关系调"), 14, 0xFF211D1A, 700));
		LinearLayout relatedKeys = row(); String[] relationshipTitles = { key.minor ? "平行大调" : "平行小调", "下属调", "属调" };
		// Three related keys: same signature with the other mode, one fifth down and one fifth up.
		// At −7 or 7 the step past the edge is null, and the cell then shows "—", is not clickable
		// and is drawn at 40% alpha.
		CircleTheory.Key[] related = { new CircleTheory.Key(key.fifths, !key.minor),
				key.fifths > -7 ? new CircleTheory.Key(key.fifths - 1, key.minor) : null,
				key.fifths < 7 ? new CircleTheory.Key(key.fifths + 1, key.minor) : null };
		for (int i = 0; i < related.length; i++) { if (i > 0) { View separator = new View(this);
				separator.setBackgroundColor(0x26000000); relatedKeys.addView(separator,
						new LinearLayout.LayoutParams(Math.max(1, dp(1)), dp(22))); }
			LinearLayout relation = row(); relation.setGravity(Gravity.CENTER);
			relation.addView(CircleUi.text(this, L10n.t(relationshipTitles[i]), 13, 0xFF827A73, 400));
			CircleTheory.Key target = related[i];
			TextView name = CircleUi.text(this, target == null ? "—" : target.tonic()
					+ (target.minor ? "m" : ""), 15, 0xFF211D1A, 700);
			LinearLayout.LayoutParams nameLp = CircleUi.lp(this, -2, -2, 0); nameLp.leftMargin = dp(6);
			relation.addView(name, nameLp); relation.setClickable(target != null);
			relation.setOnClickListener(ignored -> { if (target != null) changeKey(target); });
			relation.setAlpha(target == null ? .4f : 1); relatedKeys.addView(relation,
					new LinearLayout.LayoutParams(0, dp(32), 1)); }
		relationships.addView(relatedKeys, CircleUi.lp(this, -1, -2, 4));
		body.addView(relationships, CircleUi.lp(this, -1, -2, 10));

		// Records the ear kind this build reflects, so tick can rebuild when it changes.
		LinearLayout scaleCard = CircleUi.card(this, 12); renderedEarKind = audio.earKind();
		LinearLayout scaleHeader = sectionHeader(L10n.t("音阶"), renderedEarKind == 1, () -> toggleEar(1),
				() -> settingsDialog(true), L10n.t("练耳") + " · " + L10n.t("音阶"));
		scaleHeader.getChildAt(1).setTag("circle.ear.scale");
		scaleHeader.getChildAt(2).setTag("circle.ear.settings");
		scaleCard.addView(scaleHeader, new LinearLayout.LayoutParams(-1, -2));
		// Eight cells. The eighth is labelled with the tonic name and degree 1 through i % 7, but
		// it plays key.midi(7), not key.midi(0).
		LinearLayout scale = row(); for (int i = 0; i < 8; i++) { final int note = i;
			LinearLayout cell = column(); cell.setGravity(Gravity.CENTER_HORIZONTAL);
			cell.setClickable(true); cell.setFocusable(true);
			cell.addView(CircleUi.text(this, key.note(i % 7), 17, 0xFF211D1A, 500),
					CircleUi.lp(this, -2, -2, 0));
			cell.addView(CircleUi.text(this, String.valueOf(i % 7 + 1), 12, 0xFF827A73, 400),
					CircleUi.lp(this, -2, -2, 4));
			cell.setOnClickListener(ignored -> audio.preview(TheoryAudition.instrument(this),
					new int[] { key.midi(note) }, 0));
			cell.setContentDescription(key.note(i % 7) + " " + (i % 7 + 1));
			scale.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); }
		scaleCard.addView(scale, CircleUi.lp(this, -1, -2, 10)); body.addView(scaleCard, CircleUi.lp(this, -1, -2, 10));

		LinearLayout chordCard = CircleUi.card(this, 12);
		LinearLayout chordHeader = sectionHeader(L10n.t(seventh ? "顺阶七和弦" : "顺阶和弦"),
				renderedEarKind == 2, () -> toggleEar(2), () -> settingsDialog(false),
				L10n.t("练耳") + " · " + L10n.t("顺阶和弦"));
		chordHeader.getChildAt(1).setTag("circle.ear.chords");
		chordCard.addView(chordHeader, new LinearLayout.LayoutParams(-1, -2));
		// Seven diatonic chords, with "°" shown as "dim". A tap sets degree without a rebuild and
		// previews with no transpose.
		LinearLayout row = row(); for (int i = 0; i < 7; i++) { CircleTheory.Chord chord = key.chord(i, seventh, false);
			LinearLayout cell = column(); cell.setGravity(Gravity.CENTER_HORIZONTAL);
			cell.setClickable(true); cell.setFocusable(true);
			TextView name = CircleUi.text(this, chord.name().replace("°", "dim"), seventh ? 13 : 16,
					0xFF211D1A, 500);
			name.setSingleLine(true); cell.addView(name, CircleUi.lp(this, -2, -2, 0));
			cell.addView(CircleUi.text(this, chord.roman(), 12, 0xFF827A73, 400), CircleUi.lp(this, -2, -2, 4));
			final int selected = i; cell.setOnClickListener(ignored -> { degree = selected;
				preview(key.chord(selected, seventh, false), 0); });
			cell.setContentDescription(chord.roman() + " " + chord.name()); row.addView(cell,
					new LinearLayout.LayoutParams(0, -2, 1)); }
		chordCard.addView(row, CircleUi.lp(this, -1, -2, 10)); body.addView(chordCard, CircleUi.lp(this, -1, -2, 10));

		// status becomes a single-line ear prompt that auto-sizes from 46 down to 20 sp, so long
		// cue labels still fit in the 100 dp slot.
		status.setTextSize(46); status.setGravity(Gravity.CENTER); status.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		status.setMaxLines(1); status.setAutoSizeTextTypeUniformWithConfiguration(20, 46, 1,
				TypedValue.COMPLEX_UNIT_SP); status.setTag("circle.ear.prompt");
		body.addView(status, CircleUi.lp(this, -1, 100, 0));
	}

	/**
	 * Tapping the active kind stops it. Kind 1 trains on the scale with the scale instrument and
	 * tempo. Kind 2 trains on the diatonic chords with the chord instrument, tempo and the
	 * voicings config(false) computes. The rebuild swaps the header icons.
	 */
	private void toggleEar(int kind) { if (audio.earKind() == kind) audio.stop(false);
		else if (kind == 1) audio.trainEar(1, CircleEarTraining.scale(key, span, direction, scaleInstrument),
				scaleInstrument, scaleBpm);
		else audio.trainEar(2, CircleEarTraining.chords(key, seventh, config(false).voices), instrument, bpm);
		build(); }

	/**
	 * Rounded fill. A stroke colour of 0 means no border, otherwise the border is at least 1 px.
	 */
	private GradientDrawable rounded(int color, float radius, int stroke) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color); drawable.setCornerRadius(dp(radius));
		if (stroke != 0) drawable.setStroke(Math.max(1, dp(1)), stroke);
		return drawable;
	}

	/**
	 * Centered serif label without font padding, coloured through ThemePalette so theme changes
	 * apply.
	 */
	private TextView serif(String value, float sizeSp, int color, boolean bold) {
		TextView view = new TextView(this); view.setText(value); view.setTextSize(sizeSp);
		view.setTextColor(ThemePalette.foreground(color)); view.setIncludeFontPadding(false);
		view.setTypeface(Typeface.create("serif", bold ? Typeface.BOLD : Typeface.NORMAL));
		view.setGravity(Gravity.CENTER); return view;
	}

	/**
	 * Row that opens the key picker, except while a recording is running.
	 */
	private LinearLayout keyRowCard() { LinearLayout line = row(); line.setClickable(true); line.setFocusable(true);
		line.setContentDescription(L10n.t("调号") + " " + L10n.keyName(key.title()));
		line.addView(CircleUi.text(this, L10n.t("调号"), 12, 0xFF827A73, 400),
				CircleUi.lp(this, -2, -2, 0));
		TextView name = CircleUi.text(this, L10n.keyName(key.title()), 18, 0xFF211D1A, 700);
		LinearLayout.LayoutParams nameLp = CircleUi.lp(this, -2, -2, 0); nameLp.leftMargin = dp(8);
		line.addView(name, nameLp); line.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
		line.addView(new TunerViews.Glyph(this, "chevron.right", 0xFF827A73),
				CircleUi.lp(this, 13, 13, 0));
		line.setOnClickListener(ignored -> { if (!audio.recording()) keys(this::changeKey); }); return line; }

	/**
	 * Chord tile. With a caption, the name grows to 18 sp, or 15 sp for seventh chords whose names
	 * are longer, and turns bold. Without one it stays at 14 sp. Selection switches fill, stroke
	 * and text to the accent colour.
	 */
	private View tile(String name, String caption, boolean selected, int height, float radius) {
		LinearLayout cell = column(); cell.setGravity(Gravity.CENTER); cell.setSelected(selected);
		cell.setBackground(CircleUi.shape(this, selected ? 0xFFFFEFE3 : 0xFFEDECE9, radius,
				selected ? 0xFFF47B32 : 0, 1.5f));
		if (caption != null) cell.addView(CircleUi.text(this, caption, 11, selected ? 0xFFF47B32 : 0xFF827A73, 400),
				CircleUi.lp(this, -2, -2, 0));
		TextView title = CircleUi.text(this, name, caption != null ? seventh ? 15 : 18 : 14,
				selected ? 0xFFF47B32 : 0xFF211D1A, caption != null || selected ? 700 : 400);
		title.setSingleLine(true); cell.addView(title, CircleUi.lp(this, -2, -2, 1));
		return cell;
	}

	/**
	 * For example, −3 gives the "down" word, 3 and the semitone word, and 0 gives the original-key
	 * label.
	 */
	private String shiftLabel(int semitones) {
		if (semitones == 0) return L10n.t("原调");
		return L10n.t(semitones > 0 ? "升" : "降") + " " + Math.abs(semitones) + " " + L10n.t("半音");
	}

	/**
	 * Chord-instrument picker that rebuilds the page after a change.
	 */
	private LinearLayout instrumentRow(boolean bare) { return instrumentRow(bare, false, this::build); }

	/**
	 * With scale set, only scaleInstrument changes. A chord instrument change also reloads the
	 * style saved for the new instrument and pushes a fresh config to running audio. changed then
	 * redraws either the page or the settings sheet. The menu is ignored while recording.
	 */
	private LinearLayout instrumentRow(boolean bare, boolean scale, Runnable changed) {
		int current = scale ? scaleInstrument : instrument;
		LinearLayout line = row();
		if (!bare) line.addView(CircleUi.text(this, L10n.t("乐器"), 15, 0xFF211D1A, 700), CircleUi.lp(this, -2, -2, 0));
		LinearLayout picker = row();
		picker.setBackground(new InsetDrawable(CircleUi.shape(this, 0xB3EDECE9, 14, 0, 0), 0, dp(4), 0, dp(4)));
		picker.setPadding(dp(12), 0, dp(12), 0); picker.setClickable(true); picker.setFocusable(true);
		picker.setContentDescription(L10n.t("乐器"));
		String[] icons = { "piano", "guitars", "guitars", "music.note" };
		picker.addView(new TunerViews.Glyph(this, icons[current], 0xFFF47B32), CircleUi.lp(this, 22, 22, 0));
		TextView name = CircleUi.text(this, L10n.t(CircleTheory.INSTRUMENTS[current]), 15, 0xFF211D1A, 400);
		LinearLayout.LayoutParams nameLp = CircleUi.lp(this, -2, -2, 0); nameLp.leftMargin = dp(12);
		picker.addView(name, nameLp); picker.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
		picker.addView(new TunerViews.Glyph(this, "chevron.right", 0xFF827A73), CircleUi.lp(this, 12, 12, 0));
		picker.setOnClickListener(ignored -> {
			if (audio.recording()) return;
			PracticeToolUi.menu(this, picker, L10n.labels(CircleTheory.INSTRUMENTS), current, 240, IosUi.glass(),
					IosUi.label(), value -> {
				if (scale) scaleInstrument = value;
				else { instrument = value; restoreStyle(); if (audio.running()) audio.update(config(false)); }
				save(); changed.run();
			});
		});
		LinearLayout.LayoutParams pickerLp = new LinearLayout.LayoutParams(0, dp(44), 1);
		if (!bare) pickerLp.leftMargin = dp(12);
		line.addView(picker, pickerLp);
		return line;
	}

	/**
	 * Compact transpose control showing the current shift. It opens the picker unless recording,
	 * and on API 30+ exposes the shift as the view's state description.
	 */
	private LinearLayout capoRow() {
		LinearLayout capo = row();
		capo.setBackground(new InsetDrawable(CircleUi.shape(this, 0xB3EDECE9, 14, 0, 0), 0, dp(4), 0, dp(4)));
		capo.setPadding(dp(10), 0, dp(10), 0); capo.setClickable(true); capo.setFocusable(true);
		capo.setContentDescription(L10n.t("升降调"));
		capo.addView(CircleUi.text(this, L10n.t("升降调"), 11, 0xFF827A73, 400), CircleUi.lp(this, -2, -2, 0));
		capo.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
		capo.addView(CircleUi.text(this, shiftLabel(transpose), 13, 0xFF211D1A, 700), CircleUi.lp(this, -2, -2, 0));
		LinearLayout.LayoutParams chevronLp = CircleUi.lp(this, 10, 10, 0); chevronLp.leftMargin = dp(4);
		capo.addView(new TunerViews.Glyph(this, "chevron.down", 0xFF211D1A), chevronLp);
		IosUi.describe(capo, L10n.t("升降调"));
		IosUi.press(capo, () -> { if (!audio.recording()) showCapoPicker(capo); });
		if (Build.VERSION.SDK_INT >= 30) capo.setStateDescription(shiftLabel(transpose));
		return capo;
	}

	/**
	 * Drop-down popup for choosing a transpose from −12 to +12. Each wheel change saves, updates
	 * the fingered/sounding label and refreshes running audio. Dismissing the popup rebuilds the
	 * page so the capo row and hints follow.
	 */
	private void showCapoPicker(View anchor) {
		LinearLayout panel = column(); panel.setPadding(dp(16), dp(10), dp(16), dp(12));
		PopupWindow popup = new PopupWindow(panel, dp(280), -2, true);
		popup.setBackgroundDrawable(IosUi.shape(this, IosUi.glass(), 24));
		popup.setElevation(dp(12)); popup.setOutsideTouchable(true);
		LinearLayout header = row();
		header.addView(CircleUi.text(this, L10n.t("升降调"), 17, 0xFF211D1A, 600), new LinearLayout.LayoutParams(0, -2, 1));
		TextView done = CircleUi.text(this, L10n.t("完成"), 16, 0xFFF47B32, 600);
		done.setGravity(Gravity.CENTER); done.setMinHeight(dp(44)); done.setPadding(dp(8), 0, dp(8), 0);
		IosUi.describe(done, L10n.t("完成")); IosUi.press(done, popup::dismiss);
		header.addView(done); panel.addView(header, new LinearLayout.LayoutParams(-1, -2));
		NumberPicker picker = number(-12, 12, transpose);
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		picker.setContentDescription(L10n.t("升降调"));
		LinearLayout.LayoutParams pickerLp = CircleUi.lp(this, 200, 184, 0); pickerLp.gravity = Gravity.CENTER_HORIZONTAL;
		panel.addView(picker, pickerLp);
		TextView keysLabel = CircleUi.text(this, capoKeysLabel(), 12, 0xFF827A73, 400);
		keysLabel.setGravity(Gravity.CENTER); panel.addView(keysLabel, CircleUi.lp(this, -1, -2, 5));
		// The picker runs 0..24 because number() offsets negative ranges, so index 15 becomes
		// transpose 3 and index 0 becomes −12.
		picker.setOnValueChangedListener((ignored, old, value) -> { transpose = value - 12; save();
			keysLabel.setText(capoKeysLabel()); if (audio.running()) audio.update(config(false)); });
		popup.setOnDismissListener(() -> { if (!isFinishing() && !isDestroyed()) build(); });
		popup.showAsDropDown(anchor, 0, -dp(4), Gravity.END);
	}

	/**
	 * Pairs the fingered key with the sounding key. For example, a fingered G with transpose 2
	 * sounds as key.transpose(2).
	 */
	private String capoKeysLabel() {
		return L10n.t("按法 {0} · 实际 {1}").replace("{0}", L10n.keyName(key.title()))
				.replace("{1}", L10n.keyName(key.transpose(transpose).title()));
	}

	/**
	 * Radio-style list. choose receives the tapped index, and the caller decides whether to save,
	 * refresh a sheet or rebuild.
	 */
	private LinearLayout optionColumn(String title, String[] options, int selected, IntConsumer choose) {
		LinearLayout list = column();
		list.addView(CircleUi.text(this, title, 12, 0xFF827A73, 700), CircleUi.lp(this, -2, -2, 0));
		for (int i = 0; i < options.length; i++) {
			boolean chosen = i == selected;
			LinearLayout option = row(); option.setPadding(dp(9), dp(5), dp(9), dp(5)); option.setMinimumHeight(dp(30));
			if (chosen) option.setBackground(CircleUi.shape(this, 0xFFFFEFE3, 11, 0, 0));
			// Radio mark: a ring, filled when chosen.
			option.addView(new View(this) {
				final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				@Override protected void onDraw(Canvas canvas) {
					paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(CircleActivity.this.dp(1));
					paint.setColor(chosen ? 0xFFF47B32 : 0xFF827A73);
					canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - CircleActivity.this.dp(1), paint);
					if (chosen) { paint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - CircleActivity.this.dp(3.2f), paint); }
				}
			}, CircleUi.lp(this, 11, 11, 0));
			TextView label = CircleUi.text(this, options[i], 14, chosen ? 0xFFF47B32 : 0xFF211D1A, chosen ? 700 : 400);
			LinearLayout.LayoutParams labelLp = CircleUi.lp(this, -2, -2, 0); labelLp.leftMargin = dp(7);
			option.addView(label, labelLp);
			option.setClickable(true); option.setFocusable(true); option.setContentDescription(options[i]); option.setSelected(chosen);
			int index = i; option.setOnClickListener(ignored -> choose.accept(index));
			list.addView(option, CircleUi.lp(this, -2, -2, 4));
		}
		return list;
	}

	/**
	 * Tempo control with a tap pad and ± steppers. The pad feeds chordTap, which both scale and
	 * chord controls share. A non-positive result is ignored, and anything else is clamped to
	 * 40–200. Holding a stepper repeats the step every 100 ms until the finger lifts or the touch
	 * is cancelled.
	 */
	private LinearLayout bpmControl(boolean scale) {
		LinearLayout control = column();
		control.addView(CircleUi.text(this, "BPM", 12, 0xFF827A73, 700), CircleUi.lp(this, -2, -2, 0));
		LinearLayout tap = column(); tap.setGravity(Gravity.CENTER);
		tap.setBackground(CircleUi.shape(this, 0xFFEDECE9, 12, 0, 0));
		tap.setClickable(true); tap.setFocusable(true);
		tap.setContentDescription("BPM，" + (scale ? scaleBpm : bpm));
		TextView value = CircleUi.text(this, String.valueOf(scale ? scaleBpm : bpm), 24, 0xFF211D1A, 500);
		tap.addView(value, CircleUi.lp(this, -2, -2, 0));
		tap.addView(CircleUi.text(this, "Tap", 10, 0xFF827A73, 400), CircleUi.lp(this, -2, -2, 0));
		AndroidNavigation.feedback(tap);
		tap.setOnClickListener(view -> {
			view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
			view.animate().cancel(); view.setScaleX(.94f); view.setScaleY(.94f);
			view.animate().scaleX(1).scaleY(1).setDuration(120).start();
			// TapTempo receives the tap time in seconds as a double, taken from the nanosecond
			// clock.
			int tapped = chordTap.tap(SystemClock.elapsedRealtimeNanos() / 1e9);
			if (tapped > 0) setChordBpm(scale, Math.max(40, Math.min(200, tapped)), value);
		});
		control.addView(tap, CircleUi.lp(this, 74, 44, 4));
		LinearLayout steps = row();
		for (int delta : new int[] { -1, 1 }) {
			FrameLayout step = CircleUi.tile(this, delta < 0 ? "minus" : "plus", 0xFF211D1A, 0xFFEDECE9, 30,
					() -> setChordBpm(scale, (scale ? scaleBpm : bpm) + delta, value),
					L10n.t(delta < 0 ? "降低 BPM" : "提高 BPM"));
			step.setBackground(CircleUi.shape(this, 0xFFEDECE9, 12, 0, 0));
			Runnable repeat = new Runnable() { @Override public void run() {
				setChordBpm(scale, (scale ? scaleBpm : bpm) + delta, value);
				handler.postDelayed(this, 100); } };
			// Any earlier repeat is removed first, so only one stepper repeat runs at a time.
			step.setOnLongClickListener(ignored -> { if (tempoRepeat != null) handler.removeCallbacks(tempoRepeat);
				tempoRepeat = repeat; handler.post(repeat); return true; });
			// Returning false lets the normal click and long-click handling continue after the
			// repeat is removed.
			step.setOnTouchListener((ignored, event) -> { if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) handler.removeCallbacks(repeat); return false; });
			LinearLayout.LayoutParams stepLp = CircleUi.lp(this, 34, 30, 0); if (delta > 0) stepLp.leftMargin = dp(6);
			steps.addView(step, stepLp);
		}
		control.addView(steps, CircleUi.lp(this, -2, -2, 6));
		return control;
	}

	/**
	 * Clamps, saves and shows the value. For example, 205 becomes 200. Only chord tempo changes
	 * are pushed to running audio.
	 */
	private void setChordBpm(boolean scale, int value, TextView label) {
		int clamped = Math.max(40, Math.min(200, value));
		if (scale) scaleBpm = clamped; else bpm = clamped;
		save(); label.setText(String.valueOf(clamped));
		if (audio.running() && !scale) audio.update(config(false));
	}

	/**
	 * Chord playback card with tempo, rhythm style wheel and play mode. With font scale ≥ 1.3 it
	 * stacks tempo plus modes in one row and the style wheel below, otherwise it puts all three in
	 * one row. It is faded while recording.
	 */
	private LinearLayout chordPanelCard(boolean spaced) {
		LinearLayout panel = CircleUi.card(this, compactPlayback() ? 9 : 12);
		boolean large = getResources().getConfiguration().fontScale >= 1.3f;
		LinearLayout line = large ? column() : row(); line.setGravity(Gravity.TOP);
		line.setAlpha(audio.recording() ? .55f : 1);
		LinearLayout first = large ? row() : line; first.setGravity(Gravity.TOP);
		first.addView(bpmControl(false), new LinearLayout.LayoutParams(dp(78), -2));
		LinearLayout styleColumn = column();
		styleColumn.addView(CircleUi.text(this, L10n.t("节奏型"), 12, 0xFF827A73, 700), CircleUi.lp(this, -2, -2, 0));
		List<CircleStyles.Style> styles = CircleStyles.list(instrument, mode);
		ArrayList<String> labels = new ArrayList<>();
		for (CircleStyles.Style style : styles) labels.add(L10n.t(style.name()) + " " + style.beats() + "/4");
		LinearLayout picker = row();
		WheelViews.Cylinder cylinder = new WheelViews.Cylinder(this);
		// Clamped with min, because styleIndex may still point into a longer list from another
		// instrument.
		WheelViews.Wheel wheel = new WheelViews.Wheel(this, cylinder, labels, Math.min(styleIndex, labels.size() - 1),
				0xFFF47B32, 0xFF211D1A, true, value -> {
			styleIndex = value; save(); if (audio.running()) audio.update(config(false)); });
		wheel.setEnabled(!audio.recording());
		picker.addView(cylinder, CircleUi.lp(this, 44, 92, 0));
		LinearLayout.LayoutParams wheelLp = new LinearLayout.LayoutParams(0, dp(92), 1); wheelLp.leftMargin = dp(5);
		picker.addView(wheel, wheelLp);
		styleColumn.addView(picker, CircleUi.lp(this, -1, -2, 6));
		LinearLayout.LayoutParams styleLp = new LinearLayout.LayoutParams(0, -2, 1); styleLp.leftMargin = dp(8);
		if (!large) line.addView(styleColumn, styleLp);
		// A mode change reloads the style stored for the new mode. It then refreshes the open
		// settings sheet if there is one, otherwise the page.
		LinearLayout modes = optionColumn(L10n.t("演奏模式"), new String[] { L10n.t("分解"), L10n.t("柱式") }, mode, value -> {
			if (audio.recording()) return;
			mode = value; restoreStyle(); save();
			if (audio.running()) audio.update(config(false));
			if (sheetRefresh != null) sheetRefresh.run(); else build(); });
		LinearLayout.LayoutParams modesLp = new LinearLayout.LayoutParams(-2, -2); modesLp.leftMargin = dp(large ? 20 : 8);
		first.addView(modes, modesLp);
		if (large) { line.addView(first, CircleUi.lp(this, -1, -2, 0)); line.addView(styleColumn, CircleUi.lp(this, -1, -2, 12)); }
		panel.addView(line, CircleUi.lp(this, -1, -2, spaced ? 10 : 0));
		return panel;
	}

	/**
	 * Recording length card. Blues progressions show a fixed 12-bar badge, and config() then also
	 * forces 12 bars. Otherwise 1, 2, 4 or 8 can be picked, except while recording.
	 */
	private LinearLayout barsCard(boolean blues) {
		LinearLayout panel = CircleUi.card(this, 6);
		LinearLayout line = row();
		line.addView(CircleUi.text(this, L10n.t("录制小节"), 15, 0xFF211D1A, 700), new LinearLayout.LayoutParams(0, -2, 1));
		if (blues) {
			TextView fixed = CircleUi.text(this, L10n.t("{0} 小节").replace("{0}", "12"), 14, 0xFFF47B32, 700);
			fixed.setGravity(Gravity.CENTER); fixed.setPadding(dp(12), 0, dp(12), 0);
			fixed.setBackground(CircleUi.shape(this, 0xFFFFEFE3, 11, 0xFFF47B32, 1.5f));
			line.addView(fixed, new LinearLayout.LayoutParams(-2, dp(30)));
		} else for (int value : new int[] { 1, 2, 4, 8 }) {
			boolean selected = bars == value;
			TextView option = CircleUi.text(this, String.valueOf(value), 14, selected ? 0xFFF47B32 : 0xFF211D1A, selected ? 700 : 400);
			option.setGravity(Gravity.CENTER);
			option.setBackground(new InsetDrawable(CircleUi.shape(this, selected ? 0xFFFFEFE3 : 0xFFEDECE9, 11,
					selected ? 0xFFF47B32 : 0, 1.5f), dp(2), dp(7), dp(2), dp(7)));
			option.setContentDescription(L10n.t("{0} 小节").replace("{0}", String.valueOf(value)));
			option.setSelected(selected); option.setEnabled(!audio.recording());
			option.setOnClickListener(ignored -> { if (audio.recording()) return; bars = value; build(); });
			LinearLayout.LayoutParams optionLp = CircleUi.lp(this, 44, 44, 0); optionLp.leftMargin = dp(6);
			line.addView(option, optionLp);
		}
		panel.addView(line, new LinearLayout.LayoutParams(-1, -2));
		return panel;
	}

	/**
	 * Bottom play and record bar, added to root after the ScrollView so it stays fixed. Play
	 * toggles a looping preview and clears previewProgression. Record toggles a recording with
	 * config(true).
	 */
	private void dock() {
		LinearLayout bar = row();
		bar.setPadding(dp(16), dp(compactPlayback() ? 4 : 8), dp(16), dp(8));
		bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { ThemePalette.background(0x00F5F2EC), ThemePalette.background(0xFFF7F3ED) }));
		LinearLayout play = row(); play.setGravity(Gravity.CENTER);
		play.setBackground(CircleUi.shape(this, 0xFAFFFFFF, 15, 0xFFF47B32, 1));
		play.setClickable(true); play.setFocusable(true);
		play.addView(new TunerViews.Glyph(this, "play", 0xFFF47B32), CircleUi.lp(this, 20, 20, 0));
		listen = CircleUi.text(this, L10n.t("试听"), 16, 0xFFF47B32, 700);
		LinearLayout.LayoutParams listenLp = CircleUi.lp(this, -2, -2, 0); listenLp.leftMargin = dp(8);
		play.addView(listen, listenLp);
		play.setOnClickListener(ignored -> { previewProgression = -1; if (audio.recording()) return;
			if (audio.running()) { audio.stop(false); return; }
			CircleAudio.Config config = config(false); config.loop = true; audio.start(config); });
		LinearLayout rec = row(); rec.setGravity(Gravity.CENTER);
		rec.setBackground(CircleUi.shape(this, 0xFFF47B32, 15, 0, 0)); rec.setElevation(dp(2));
		rec.setClickable(true); rec.setFocusable(true);
		rec.addView(new TunerViews.Glyph(this, "recordDot", 0xFFFFFFFF), CircleUi.lp(this, 20, 20, 0));
		record = CircleUi.text(this, L10n.t("录制"), 16, 0xFFFFFFFF, 700); record.setTextColor(0xFFFFFFFF);
		LinearLayout.LayoutParams recordLp = CircleUi.lp(this, -2, -2, 0); recordLp.leftMargin = dp(8);
		rec.addView(record, recordLp);
		rec.setOnClickListener(ignored -> { if (audio.recording()) { audio.stop(false); return; } audio.start(config(true)); });
		LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(0, dp(46), 1);
		LinearLayout.LayoutParams recLp = new LinearLayout.LayoutParams(0, dp(46), 1); recLp.leftMargin = dp(12);
		bar.addView(play, playLp); bar.addView(rec, recLp);
		root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
	}

	/**
	 * Chords page: a 4+4 grid holding seven chords and a blank filler, a playback card with
	 * instrument and transpose, a voicing card, the chord panel, the bars card, the status line
	 * and the dock.
	 */
	private void chordsPageIos() {
		scaffoldIos(L10n.t("调内和弦"), null, null);
		boolean compact = compactPlayback();
		int gap = compact ? 6 : 10;
		LinearLayout chords = CircleUi.card(this, 12);
		chords.addView(keyRowCard(), new LinearLayout.LayoutParams(-1, -2));
		LinearLayout grid = column();
		for (int start = 0; start < 7; start += 4) {
			LinearLayout line = row();
			for (int col = 0; col < 4; col++) {
				int index = start + col;
				LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0, dp(50), 1);
				if (col > 0) cellLp.leftMargin = dp(8);
				if (index >= 7) { line.addView(new View(this), cellLp); continue; }
				CircleTheory.Chord chord = key.chord(index, seventh, false);
				boolean selected = degree == index;
				View cell = tile(chord.name().replace("°", "dim"), chord.roman() + (seventh ? "7" : ""), selected, 50, 12);
				cell.setClickable(true); cell.setFocusable(true);
				cell.setContentDescription(chord.roman() + " " + chord.name()); cell.setSelected(selected);
				// Plays on touch down; the click that follows is then skipped.
				boolean[] touched = { false };
				// A tap sets degree. During recording it switches the live chord through select().
				// During playback it pushes a new config. Otherwise it previews with the
				// transpose. The rebuild is posted so the current touch dispatch finishes before
				// the tile is replaced.
				Runnable choose = () -> { degree = index;
					if (audio.recording()) { audio.select(index); return; }
					if (audio.running()) audio.update(config(false));
					else preview(key.chord(index, seventh, false), transpose);
					handler.post(this::build); };
				cell.setOnTouchListener((ignored, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					touched[0] = true; choose.run(); } return false; });
				// A click that arrives without a preceding touch-down, such as from a keyboard or
				// accessibility action, still selects.
				cell.setOnClickListener(ignored -> { if (!touched[0]) choose.run(); touched[0] = false; });
				line.addView(cell, cellLp);
			}
			grid.addView(line, CircleUi.lp(this, -1, -2, 8));
		}
		chords.addView(grid, new LinearLayout.LayoutParams(-1, -2));
		body.addView(chords, CircleUi.lp(this, -1, -2, 0));

		LinearLayout playback = CircleUi.card(this, compact ? 5 : 8);
		LinearLayout options = row();
		options.addView(instrumentRow(true), new LinearLayout.LayoutParams(0, -2, 1));
		LinearLayout.LayoutParams capoLp = new LinearLayout.LayoutParams(0, dp(44), 1); capoLp.leftMargin = dp(8);
		options.addView(capoRow(), capoLp);
		playback.addView(options, new LinearLayout.LayoutParams(-1, -2));
		playback.addView(CircleUi.text(this, capoKeysLabel(), 12, 0xFF827A73, 400), CircleUi.lp(this, -2, -2, compact ? 4 : 8));
		// The hint depends on the sign: a positive shift suggests a capo fret, and a negative one
		// says playback is lowered.
		if (transpose != 0) {
			String hint = transpose > 0 ? L10n.t("保留原调指法；吉他或尤克里里变调夹夹第 {0} 品。")
					: L10n.t("保留原调指法，试听降低 {0} 个半音；负数用于降调模拟。");
			playback.addView(CircleUi.text(this, hint.replace("{0}", String.valueOf(Math.abs(transpose))), 11, 0xFF827A73, 400),
					CircleUi.lp(this, -2, -2, 4));
		}
		body.addView(playback, CircleUi.lp(this, -1, -2, 10));

		// Instruments 1 and 2 are treated as fretted and get fingering cards. The others get a
		// keyboard picture. The chosen shape index comes from preferences per chord and is clamped
		// to the list.
		CircleTheory.Chord chord = key.chord(degree, seventh, false);
		boolean fretted = instrument == 1 || instrument == 2;
		List<int[]> shapesForChord = fretted ? fingerings(chord) : Collections.<int[]>emptyList();
		int current = fretted && !shapesForChord.isEmpty()
				? clamp(prefs.getInt(shapeKey(chord), 0), 0, shapesForChord.size() - 1) : 0;
		LinearLayout voicing = CircleUi.card(this, compact ? 8 : 12);
		LinearLayout header = row();
		header.addView(CircleUi.text(this, (fretted ? L10n.t("{0} 和弦按法") : L10n.t("{0} 键盘位置")).replace("{0}", chord.name()),
				15, 0xFF211D1A, 700), new LinearLayout.LayoutParams(0, -2, 1));
		if (fretted && !shapesForChord.isEmpty()) {
			header.addView(CircleUi.text(this, L10n.t("共 {0} 种按法").replace("{0}", String.valueOf(shapesForChord.size())),
					12, 0xFF827A73, 400), CircleUi.lp(this, -2, -2, 0));
			for (int step : new int[] { -1, 1 }) {
				int size = shapesForChord.size();
				FrameLayout arrow = new FrameLayout(this);
				GradientDrawable dot = new GradientDrawable(); dot.setShape(GradientDrawable.OVAL); dot.setColor(0xFFEDECE9);
				arrow.setBackground(new InsetDrawable(dot, dp(9)));
				arrow.addView(new TunerViews.Glyph(this, step < 0 ? "chevron.left" : "chevron.right", 0xFF211D1A),
						new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.CENTER));
				arrow.setClickable(true); arrow.setFocusable(true);
				arrow.setContentDescription(L10n.t(step < 0 ? "上一种按法" : "下一种按法"));
				// The arrows stop at the ends, so from shape 0, stepping back stays at 0.
				// selectShape's wrap-around therefore never triggers here.
				arrow.setOnClickListener(ignored -> { if (!audio.recording())
					selectShape(chord, Math.min(size - 1, Math.max(0, current + step)), size); });
				header.addView(arrow, CircleUi.lp(this, 44, 44, 0));
			}
		}
		voicing.addView(header, new LinearLayout.LayoutParams(-1, -2));
		if (fretted) {
			if (shapesForChord.isEmpty()) {
				voicing.addView(CircleUi.text(this, L10n.t("这个和弦暂无合适的按法，试听时按和弦音自动排列。"), 13, 0xFF827A73, 400),
						CircleUi.lp(this, -2, -2, 6));
			} else {
				HorizontalScrollView strip = new HorizontalScrollView(this); strip.setHorizontalScrollBarEnabled(false);
				LinearLayout cards = row(); cards.setPadding(dp(2), dp(2), dp(2), dp(2));
				for (int i = 0; i < shapesForChord.size(); i++) {
					boolean chosen = i == current;
					LinearLayout shape = column(); shape.setGravity(Gravity.CENTER_HORIZONTAL);
					shape.setPadding(dp(6), dp(4), dp(6), dp(4));
					shape.setBackground(CircleUi.shape(this, chosen ? 0xFFFFEFE3 : 0xFFEDECE9, 14, chosen ? 0xFFF47B32 : 0, 1.5f));
					String label = L10n.t("按法 {0}").replace("{0}", String.valueOf(i + 1));
					shape.addView(CircleUi.text(this, label, 11, 0xFF211D1A, 500), CircleUi.lp(this, -2, -2, 0));
					shape.addView(new CircleUi.Fret(this, shapesForChord.get(i)), CircleUi.lp(this, 66, 78, 0));
					shape.setClickable(true); shape.setFocusable(true); shape.setContentDescription(label); shape.setSelected(chosen);
					int index = i; shape.setOnClickListener(ignored -> { if (!audio.recording())
						selectShape(chord, index, shapesForChord.size()); });
					LinearLayout.LayoutParams shapeLp = new LinearLayout.LayoutParams(-2, -2); if (i > 0) shapeLp.leftMargin = dp(8);
					cards.addView(shape, shapeLp);
				}
				strip.addView(cards);
				voicing.addView(strip, CircleUi.lp(this, -1, -2, 1));
				// Posted so the card positions exist. It scrolls the chosen shape to sit 60 dp
				// from the left edge, or scrolls to 0 when that would be negative.
				strip.post(() -> strip.scrollTo(Math.max(0, cards.getChildAt(current).getLeft() - dp(60)), 0));
			}
		} else voicing.addView(new CircleUi.Keyboard(this, CircleTheory.voicing(chord, instrument, null)),
				CircleUi.lp(this, -1, 76, 6));
		body.addView(voicing, CircleUi.lp(this, -1, -2, gap));
		body.addView(chordPanelCard(false), CircleUi.lp(this, -1, -2, compact ? 8 : 10));
		body.addView(barsCard(false), CircleUi.lp(this, -1, -2, gap));
		// Neither container exists on this page, so tick's bulk disabling does nothing here.
		extraControls = null; controls = null;
		body.addView(status, CircleUi.lp(this, -1, -2, 6));
		dock();
	}

	/**
	 * Progressions page: a card with the key row and a fixed-height inner list of progressions,
	 * then instrument, chord panel and bars cards, status and the dock.
	 */
	private void progressionsPageIos() {
		scaffoldIos(L10n.t("常见和弦进行"), null, null);
		boolean compact = compactPlayback();
		int gap = compact ? 6 : 10;
		LinearLayout card = CircleUi.card(this, 8);
		LinearLayout keyRow = keyRowCard(); keyRow.setPadding(dp(6), 0, dp(6), dp(2));
		card.addView(keyRow, new LinearLayout.LayoutParams(-1, -2));
		// Keeps the outer page from taking over the list's vertical drags.
		ScrollView scroll = new ScrollView(this) {
			// The parent may intercept from touch-down until the finger lifts or the gesture is
			// cancelled, and then gets interception back.
			@Override public boolean dispatchTouchEvent(MotionEvent event) {
				int action = event.getActionMasked(); ViewParent parent = getParent();
				if (parent != null && action == MotionEvent.ACTION_DOWN) parent.requestDisallowInterceptTouchEvent(true);
				try { return super.dispatchTouchEvent(event); }
				finally { if (parent != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
					parent.requestDisallowInterceptTouchEvent(false); }
			}
		};
		scroll.setVerticalScrollBarEnabled(false);
		LinearLayout list = column(); scroll.addView(list);
		List<CircleTheory.Progression> all = CircleTheory.progressions(key.minor);
		for (int i = 0; i < all.size(); i++) {
			CircleTheory.Progression item = all.get(i);
			boolean selected = i == progression;
			LinearLayout entry = column();
			entry.setPadding(dp(10), dp(compact ? 4 : 5), dp(10), dp(compact ? 4 : 5));
			if (selected) entry.setBackground(CircleUi.shape(this, 0xFFFFEFE3, 12, 0, 0));
			LinearLayout heading = row(); heading.setGravity(Gravity.BOTTOM);
			heading.addView(CircleUi.text(this, L10n.t(item.name), 15, 0xFF211D1A, 700), CircleUi.lp(this, -2, -2, 0));
			StringBuilder numbers = new StringBuilder(), romans = new StringBuilder(), names = new StringBuilder();
			int count = 0;
			// Numbers are 1-based with no separator, so degrees {0, 4, 5, 3} give "1564". Roman
			// numerals are joined with dashes and names with dots.
			for (int step : item.degrees) {
				CircleTheory.Chord chord = key.chord(step, seventh, item.blues);
				numbers.append(step + 1);
				if (count > 0) { romans.append("–"); names.append(" · "); }
				romans.append(chord.roman()); names.append(chord.name()); count++;
			}
			// Blues entries show a fixed seventh-chord numeral string by mode instead of the
			// per-degree numerals.
			String roman = item.blues ? key.minor ? "i7–iv7–v7" : "I7–IV7–V7" : romans.toString();
			TextView summary = CircleUi.text(this, item.blues ? roman : numbers.toString(), 12,
					selected ? 0xFFF47B32 : 0xFF827A73, 500);
			summary.setSingleLine(true);
			LinearLayout.LayoutParams summaryLp = CircleUi.lp(this, -2, -2, 0); summaryLp.leftMargin = dp(6);
			heading.addView(summary, summaryLp);
			entry.addView(heading, new LinearLayout.LayoutParams(-1, -2));
			// Text drops to 10 sp when there are more than six chords, so a single line can hold
			// them.
			TextView chords = CircleUi.text(this, (item.blues ? "" : roman + "  ") + names,
					item.degrees.length > 6 ? 10 : 12, 0xFF827A73, 400);
			chords.setSingleLine(true);
			entry.addView(chords, CircleUi.lp(this, -2, -2, 1));
			entry.setClickable(true); entry.setFocusable(true);
			entry.setContentDescription(L10n.theory(item.label(key, seventh))); entry.setSelected(selected);
			int index = i;
			// Ignored while recording. Otherwise it selects the progression, stops audio,
			// rebuilds, and starts looping playback straight away with a config built from the new
			// selection.
			entry.setOnClickListener(ignored -> { if (audio.recording()) return;
				progression = index; previewProgression = -1; audio.stop(false); build();
				CircleAudio.Config config = config(false); config.loop = true; audio.start(config); });
			list.addView(entry, new LinearLayout.LayoutParams(-1, -2));
		}
		card.addView(scroll, CircleUi.lp(this, -1, compact ? 329 : 338, 4));
		body.addView(card, CircleUi.lp(this, -1, -2, 0));
		LinearLayout instrumentCard = CircleUi.card(this, compact ? 5 : 8);
		instrumentCard.addView(instrumentRow(false), new LinearLayout.LayoutParams(-1, -2));
		body.addView(instrumentCard, CircleUi.lp(this, -1, -2, gap));
		body.addView(chordPanelCard(false), CircleUi.lp(this, -1, -2, gap));
		// selected() also clamps progression, so the bars card reflects a valid entry even after a
		// mode switch.
		body.addView(barsCard(selected().blues), CircleUi.lp(this, -1, -2, gap));
		extraControls = null; controls = null;
		body.addView(status, CircleUi.lp(this, -1, -2, 6));
		dock();
	}

	/**
	 * Wheel home page. Width and height are converted to dp, and screens under 900 dp tall use
	 * compact spacing. The wheel gets whatever height remains after the header, title, mode
	 * switch, menu and shadow, is at least 250 dp and is never wider than the content width minus
	 * 12.
	 */
	private void homeIos() {
		prepareWheel(); int width = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
		float height = getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density;
		int contentWidth = Math.min(width, 560); boolean compact = height < 900;
		root = column(); root.setBackgroundColor(ThemePalette.background(0xFFFBF9F4));
		root.setOnApplyWindowInsetsListener((view, windowInsets) -> { if (Build.VERSION.SDK_INT >= 30) {
			Insets safe = windowInsets.getInsets(WindowInsets.Type.systemBars()
					| WindowInsets.Type.displayCutout());
				view.setPadding(safe.left, safe.top, safe.right, safe.bottom); }
			else { view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
					windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom()); }
			return windowInsets; });
		FrameLayout back = PracticeToolUi.back(this, L10n.t("返回"), PracticeToolUi.tint(), IosUi.glass(), this::goBack);
		root.addView(PracticeToolUi.titleBar(this, new View(this), back, null), new LinearLayout.LayoutParams(-1, dp(54)));
		ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true); scroller.setVerticalScrollBarEnabled(false);
		body = column(); body.setGravity(Gravity.CENTER_HORIZONTAL); scroller.addView(body,
				new FrameLayout.LayoutParams(-1, -2)); root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout title = column(); title.setGravity(Gravity.CENTER); TextView name = serif(L10n.t("五度圈"), 25, 0xFF1F1A15, true);
		name.setMaxLines(2); name.setGravity(Gravity.CENTER); title.addView(name); TextView english = serif("CIRCLE OF FIFTHS", 9, 0xFF706357, false);
		english.setLetterSpacing(.36f); english.setGravity(Gravity.CENTER); english.setMaxLines(2);
		title.addView(english, CircleUi.lp(this, -1, -2, 3));
		title.setPadding(dp(16), dp(2), dp(16), dp(2));
		title.setMinimumHeight(dp(compact ? 46 : 52));
		title.setOnLongClickListener(ignored -> { boxLicenses(); return true; });
		body.addView(title, new LinearLayout.LayoutParams(-1, -2));
		int titleHeight = Math.round(dp(compact ? 46 : 52) / getResources().getDisplayMetrics().density);
		int controlsHeight = 2 * (compact ? 47 : 53) + 7 + (compact ? 30 : 38);
		int available = Build.VERSION.SDK_INT >= 30 ? 56 : 60;
		// Example for a regular 915 × 412 dp screen on API 30+ with titleHeight 52: controlsHeight
		// = 2·53 + 7 + 38 = 151 and reserved = 54 + 52 + 86 + 151 + 28 = 371, so 915 − 56 − 371 =
		// 488, limited by 412 − 12 to a 400 dp wheel.
		int reserved = 54 + titleHeight + (compact ? 80 : 86) + controlsHeight + WHEEL_SHADOW_DP;
		int wheelSize = (int) Math.max(1, Math.min(contentWidth - 12, Math.max(250, height - available - reserved)));
		FrameLayout wheelStage = new FrameLayout(this); wheelStage.addView(wheel,
				new FrameLayout.LayoutParams(dp(wheelSize), dp(wheelSize + WHEEL_SHADOW_DP)));
		// Textured major/minor switch. The selected segment gets a gradient knob. A tap on the
		// other segment changes key to the same signature in the other mode.
		LinearLayout mode = row(); GradientDrawable texture = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xFF48392C, 0xFF75604A, 0xFF3B2E24 });
		texture.setCornerRadius(dp(18)); texture.setStroke(Math.max(1, dp(1.4f)), 0xFFB88538);
		mode.setBackground(new InsetDrawable(texture, 0, dp(6), 0, dp(6))); mode.setPadding(dp(2.5f), 0, dp(2.5f), 0);
		mode.setElevation(dp(3));
		for (boolean minor : new boolean[] { false, true }) { boolean selected = key.minor == minor;
			TextView segment = new TextView(this); segment.setText(L10n.t(minor ? "小调" : "大调")); segment.setTextSize(12);
			segment.setGravity(Gravity.CENTER); segment.setIncludeFontPadding(false); segment.setTypeface(Typeface.create("sans-serif", selected ? Typeface.BOLD : Typeface.NORMAL));
			segment.setTextColor(selected ? 0xFF2B1F12 : 0xC2FFFFFF);
			if (selected) { GradientDrawable knob = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
					new int[] { 0xFFFFE6A8, 0xFFB87330 }); knob.setCornerRadius(dp(16)); knob.setStroke(Math.max(1, dp(.8f)), 0x9EFFFFFF);
				segment.setBackground(new InsetDrawable(knob, 0, dp(8.5f), 0, dp(8.5f))); segment.setElevation(dp(2)); }
			IosUi.describe(segment, L10n.t(minor ? "小调" : "大调")); IosUi.press(segment, () -> { if (key.minor != minor)
				changeKey(new CircleTheory.Key(key.fifths, minor)); }); segment.setSelected(selected);
			mode.addView(segment, new LinearLayout.LayoutParams(0, -1, 1)); }
		FrameLayout.LayoutParams modeLp = new FrameLayout.LayoutParams(dp(compact ? 102 : 110), dp(compact ? 44 : 47), Gravity.END | Gravity.BOTTOM);
		// Anchored to the stage's bottom-right, 12–13 dp up into the shadow band, so it overlaps
		// the lower edge of the wheel.
		modeLp.rightMargin = dp(4); modeLp.bottomMargin = dp(WHEEL_SHADOW_DP - (compact ? 15 : 16)); wheelStage.addView(mode, modeLp);
		wheelStage.setClipChildren(false); wheelStage.setClipToPadding(false);
		LinearLayout.LayoutParams stageLp = new LinearLayout.LayoutParams(dp(wheelSize), dp(wheelSize + WHEEL_SHADOW_DP));
		stageLp.topMargin = dp(compact ? 2 : 5); body.addView(wheelStage, stageLp); body.setClipChildren(false);

		LinearLayout stack = column(); stack.setGravity(Gravity.CENTER_HORIZONTAL);
		// A long press on the key name opens the key picker, since the wheel itself is turned to
		// change key.
		keyLabel = serif(L10n.keyName(key.title()), compact ? 25 : 28, 0xFF1F1A16, true); keyLabel.setTag("circleKey");
		keyLabel.setOnLongClickListener(ignored -> { keys(this::changeKey); return true; });
		stack.addView(keyLabel); boxLabel = serif(L10n.t(key.minor ? "深邃 · 内省 · 流动" : "明亮 · 自然 · 稳定"),
				compact ? 12 : 14, 0xFF6E6154, false); boxLabel.setLetterSpacing(.08f);
		boxLabel.setSingleLine(true); LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(-2, -2);
		infoLp.topMargin = dp(5); stack.addView(boxLabel, infoLp);
		// Shown by tick only while the music box is active. Unchecking stops the wheel. Checking
		// restarts automatic turning at the fixed speed used elsewhere in this file.
		autoBox = new CheckBox(this); autoBox.setText(L10n.t("自动播放到结束")); autoBox.setTextSize(13); autoBox.setChecked(autoPlay);
		autoBox.setVisibility(View.GONE); autoBox.setOnCheckedChangeListener((ignored, checked) -> { autoPlay = checked;
			if (!checked) wheel.stopMotion(); else if (boxMotion.active) { wheel.speed = 1.9896753472735356;
				wheel.automatic = true; } });
		LinearLayout.LayoutParams autoLp = new LinearLayout.LayoutParams(-2, dp(24)); autoLp.topMargin = dp(2);
		stack.addView(autoBox, autoLp);
		stack.setMinimumHeight(dp(compact ? 67 : 74)); LinearLayout.LayoutParams stackLp = new LinearLayout.LayoutParams(-1, -2);
		// The negative margin pulls the key label stack 32 dp up into the wheel stage's shadow
		// band.
		stackLp.topMargin = -dp(32); body.addView(stack, stackLp);

		String[] labels = { "音阶与调号", "调内和弦", "和弦进行", "移调与变调" };
		String[] icons = { "noteList", "piano", "progression", "updown" }; LinearLayout menu = column();
		menu.setPadding(dp(14), 0, dp(14), 0);
		// 2×2 menu. Indices 0–2 navigate to pages 1–3, and index 3 opens the transpose sheet.
		for (int row = 0; row < 2; row++) { LinearLayout line = row();
			for (int col = 0; col < 2; col++) { int index = row * 2 + col; LinearLayout card = row();
				card.setPadding(dp(12), 0, dp(12), 0); card.setBackground(rounded(ThemePalette.background(0xB8FFFFFF), 14, 0x12000000));
				card.setElevation(dp(2)); card.setMinimumHeight(dp(compact ? 47 : 53));
				card.addView(new TunerViews.Glyph(this, icons[index], ThemePalette.foreground(0xFF1A1815)), new LinearLayout.LayoutParams(dp(23), dp(23)));
				TextView cardTitle = new TextView(this); cardTitle.setText(L10n.t(labels[index])); cardTitle.setTextSize(13);
				cardTitle.setTextColor(ThemePalette.foreground(0xFF1A1815)); cardTitle.setIncludeFontPadding(false); cardTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
				LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, -2, 1); labelLp.leftMargin = dp(9);
				card.addView(cardTitle, labelLp); card.addView(new TunerViews.Glyph(this, "chevron.right", 0xFF8C7D6B),
						new LinearLayout.LayoutParams(dp(13), dp(13))); IosUi.describe(card, L10n.t(labels[index]));
				card.setFocusable(true); AndroidNavigation.feedback(card); card.setOnClickListener(ignored -> { if (index == 0) navigate(1); else if (index == 1) navigate(2); else if (index == 2) navigate(3); else transposePanel(); });
				LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(0, -2, 1); if (col == 1) cardLp.leftMargin = dp(8);
				line.addView(card, cardLp); }
			LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(-1, -2); if (row == 1) lineLp.topMargin = dp(7);
			menu.addView(line, lineLp); }
		LinearLayout.LayoutParams menuLp = new LinearLayout.LayoutParams(dp(contentWidth), -2);
		menuLp.topMargin = dp(compact ? 12 : 15); body.addView(menu, menuLp);
		// Saves the music box score's take when a score is loaded, the motion allows saving and
		// nothing else is saving. Scores already saved only show a toast. Passing false keeps
		// pendingTake and the draft file untouched.
		saveBox = button(L10n.t("保存这首八音盒"), () -> { if (saving || boxScore == null || !boxMotion.canSave()) return;
			if (savedBoxes.contains(boxScore.id())) { Toast.makeText(this, L10n.t("这首八音盒已在我的音乐 · 乐句中"),
					Toast.LENGTH_SHORT).show(); return; } saveTake(boxScore.take(), false); });
		saveBox.setTextSize(12); saveBox.setVisibility(View.GONE);
		LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(-2, dp(36)); saveLp.topMargin = dp(12);
		body.addView(saveBox, saveLp); status = text("", 12, 0xFFD93025); status.setGravity(Gravity.CENTER);
		body.addView(status, new LinearLayout.LayoutParams(-1, -2));
		wheel.setLayerType(View.LAYER_TYPE_NONE, null);
		setContentView(root); root.requestApplyInsets(); wheel.invalidate();
	}

	private GradientDrawable circle(int color, int stroke) {
		GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL);
		shape.setColor(color); shape.setStroke(Math.max(1, dp(1)), stroke); return shape;
	}

	/**
	 * Wheel callback with the distance turned since the last call. Slot 0–11 maps to fifths by
	 * keeping 0–6 and subtracting 12 from 7–11, so slot 9 gives −3. A new slot replaces key
	 * directly, keeping the mode, without the save, audio stop or rebuild that changeKey does.
	 * tick updates the labels.
	 */
	private void turned(double travelled) {
		int requested = wheel.slot(); int fifths = requested <= 6 ? requested : requested - 12;
		boolean keyChanged = CircleTheory.mod(key.fifths) != requested;
		if (keyChanged) { key = new CircleTheory.Key(fifths, key.minor); wheel.key = key; }
		// A turn with no music box playing may activate one if boxMotion.explore agrees, the
		// catalog is loaded and audio is ready. A random score is picked, auto-play turns on, and
		// the wheel spins by itself unless the user is still dragging, getting the fixed speed
		// when it is nearly still.
		if (!boxMotion.active && travelled != 0 && boxMotion.explore(travelled, SystemClock.elapsedRealtime(), requested)
				&& !boxScores.isEmpty() && audio.ready()) { boxScore = boxScores.get(new Random().nextInt(boxScores.size()));
			boxMotion.activate(boxScore.length()); autoPlay = true;
			if (autoBox != null) autoBox.setChecked(true);
			wheel.automatic = !wheel.moving; wheel.speed = Math.abs(wheel.speed) < .1 ? 1.9896753472735356 : wheel.speed; }
		// While active, turning is turned into score movement and every non-empty run of notes
		// between two positions plays on instrument 5. When the wheel rests with auto-play on,
		// automatic spin resumes. Once the score has completed and sits at either end, automatic
		// motion stops.
		if (boxMotion.active) { boxMotion.move(travelled, !wheel.automatic, (from, to, clockwise) -> {
				int[] notes = boxScore.notesBetween(from, to, clockwise);
				if (notes.length != 0) audio.preview(5, notes, 0); });
			if (travelled == 0 && !wheel.moving && autoPlay) { wheel.automatic = true;
				if (Math.abs(wheel.speed) < .1) wheel.speed = 1.9896753472735356; }
			if (wheel.automatic && boxMotion.completed && (boxMotion.position == 0 || boxMotion.position == boxMotion.length))
				wheel.stopMotion(); } else if (keyChanged) wheelNote.accept(key.pc() + 60);
	}

	/**
	 * Lists every catalog score as "title · composer". Choosing one shows its attribution,
	 * licence, source and arrangement. An empty catalog shows the wait message instead.
	 */
	private void boxLicenses() {
		if (boxScores.isEmpty()) { message(L10n.t("曲库正在加载，请稍后重试")); return; }
		new AlertDialog.Builder(this).setTitle(L10n.t("八音盒曲库 · 100 首"))
				.setItems(boxScores.stream().map(score -> score.title() + " · " + score.composer()).toArray(String[]::new),
					(dialog, item) -> { MusicBoxLibrary.Score score = boxScores.get(item);
						message(score.title() + "\n" + score.composer() + "\n\n" + score.attribution()
								+ "\n" + score.license() + "\n" + score.source() + "\n\n" + score.arrangement()); })
				.setNegativeButton(L10n.t("关闭"), null).show();
	}

	/**
	 * Names of the seven diatonic chords of forKey, honouring the seventh toggle, never in blues
	 * form.
	 */
	private String[] chordNames(CircleTheory.Key forKey) { String[] result = new String[7];
		for (int i = 0; i < 7; i++) result[i] = forKey.chord(i, seventh, false).name(); return result; }

	/**
	 * Plain-button scale page for the plain layout. Here the related-key buttons use
	 * key.transpose(5) and key.transpose(7), whereas scalePageIos steps the signature by one
	 * fifth.
	 */
	private void scalePage() { LinearLayout mode = row(); weight(mode, button(L10n.t(bass ? "低音谱号 ⇄" : "高音谱号 ⇄"), () -> { bass = !bass; build(); }));
		weight(mode, button(L10n.t("ⓘ 读法说明"), () -> message(L10n.t("圆盘外圈为大调，内圈为关系小调。顺时针增加一个升号，逆时针增加一个降号。调号适用于各八度；罗马数字表示音阶级数，小写为小三和弦，° 为减和弦。"))));
		add(controls, mode, -2, 8); CircleDiagram clef = new CircleDiagram(this); clef.kind = 1; clef.key = key; clef.bass = bass;
		clef.setContentDescription(L10n.t(bass ? "低音谱号" : "高音谱号") + L10n.theory(key.signature())); add(controls, clef, 145, 8);
		LinearLayout relations = row(); weight(relations, button(L10n.t("关系调\n") + L10n.keyName(new CircleTheory.Key(key.fifths, !key.minor).title()), () -> changeKey(new CircleTheory.Key(key.fifths, !key.minor))));
		weight(relations, button(L10n.t("下属调"), () -> changeKey(key.transpose(5)))); weight(relations, button(L10n.t("属调"), () -> changeKey(key.transpose(7)))); add(controls, relations, -2, 8);
		// Two rows of four note buttons. As on the iOS page, the eighth shows the tonic label and
		// plays key.midi(7).
		add(controls, text(L10n.t("音阶"), 21, 0xFF30271F), -2, 18); for (int row = 0; row < 8; row += 4) { LinearLayout notes = row(); for (int i = row; i < row + 4; i++) { int n = i; weight(notes, button(key.note(i % 7) + "\n" + (i % 7 + 1), () -> audio.preview(TheoryAudition.instrument(this), new int[] { key.midi(n) }, 0))); } add(controls, notes, -2, 6); }
		LinearLayout scale = row(); weight(scale, button(L10n.t("▶ 播放音阶"), () -> audio.playScale(TheoryAudition.instrument(this), CircleTheory.scale(key, span, direction, scaleInstrument), scaleBpm))); weight(scale, button(L10n.t("⚙ 音阶设置"), () -> settingsDialog(true))); add(controls, scale, -2, 8);
		// Walks all seven degrees once, one bar each, without looping and without manual chord
		// selection.
		add(controls, text(L10n.t("顺阶和弦"), 21, 0xFF30271F), -2, 18); chordGrid(controls, false); LinearLayout walk = row(); weight(walk, button(L10n.t("▶ 依次播放"), () -> { CircleAudio.Config config = config(false); config.manual = false; config.degrees = new int[] { 0, 1, 2, 3, 4, 5, 6 }; config.bars = 7; config.loop = false; audio.start(config); })); weight(walk, button(L10n.t("⚙ 和弦设置"), () -> settingsDialog(false))); add(controls, walk, -2, 8); }

	/**
	 * Grid of seven chord buttons. With choose set, a tap updates running audio or else previews,
	 * then rebuilds to move the highlight. During recording it only switches the live chord.
	 * Transpose applies to previews only on page 2.
	 */
	private void chordGrid(LinearLayout parent, boolean choose) {
		for (int row = 0; row < 7; row += 4) {
			LinearLayout chords = row();
			for (int i = row; i < Math.min(7, row + 4); i++) {
				CircleTheory.Chord chord = key.chord(i, seventh, false);
				final int selected = i;
				TextView button = button(chord.roman() + "\n" + chord.name(), () -> { degree = selected;
					if (audio.recording()) audio.select(selected);
					else { if (choose && audio.running()) audio.update(config(false));
						else preview(key.chord(selected, seventh, false), page == 2 ? transpose : 0); if (choose) build(); } });
				if (choose && degree == i) button.setBackground(bg(0xFFEDBF87)); weight(chords, button);
			}
			add(parent, chords, -2, 6);
		}
	}

	/**
	 * Play buttons from the plain progression list, in list order, so tick can match index i
	 * against previewProgression. build clears it each time.
	 */
	private final ArrayList<TextView> progressionButtons = new ArrayList<>();
	/**
	 * IDs of scores already saved as phrases. It is filled from the catalog scan and from each
	 * successful save, and decides the save button label and the already-saved toast.
	 */
	private final Set<Integer> savedBoxes = new HashSet<>();
	/**
	 * Index of the progression whose single preview is playing, or −1 when none.
	 */
	private int previewProgression = -1;
	/**
	 * One tap-tempo tracker shared by every BPM pad, so taps on different pads count toward the
	 * same tempo.
	 */
	private final MetroCore.TapTempo chordTap = new MetroCore.TapTempo();

	/**
	 * Audio stops first so playback from the old page does not carry over.
	 */
	private void navigate(int next) { audio.stop(false); page = next; build(); }
	/**
	 * Creates the wheel once and wires its callbacks. The centre counts taps less than 800 ms
	 * apart. The eighth toggles seventh chords and rebuilds, and taps 3–7 show how many remain:
	 * the fifth consecutive tap reports 3 more.
	 */
	private void prepareWheel() { if (wheel == null) { wheel = new CircleDiagram(this); wheel.rotation = -key.fifths * Math.PI / 6;
		wheel.turn = this::turned; wheel.chordTap = slot -> preview(wheel.chordAt(slot), 0);
		wheel.center = () -> { long now = SystemClock.elapsedRealtime(); taps = now - tapTime < 800 ? taps + 1 : 1;
			tapTime = now; if (taps == 8) { seventh = !seventh; taps = 0; wheel.seventh = seventh;
				wheel.invalidate(); build(); } else if (taps >= 3) Toast.makeText(this,
					"再按 " + (8 - taps) + " 下切换到" + (seventh ? "普通和弦" : "七和弦"), Toast.LENGTH_SHORT).show(); }; }
		// A view can only have one parent, so the wheel is detached from the previous layout
		// before the new stage adds it.
		ViewParent parent = wheel.getParent(); if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(wheel);
		wheel.key = key; wheel.seventh = seventh; wheel.setFocusable(true);
		wheel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
	}
	private int taps; private long tapTime;

	/**
	 * Plain layout for the chord and progression pages. Page 2 shows a selectable chord grid.
	 * Otherwise it shows the progression list, where each ▶ plays its progression once (bars equal
	 * to its length) or stops it if it is the one running. Settings, page 2 transpose and diagram,
	 * bar length and the listen and record buttons follow.
	 */
	private void chordPage() {
		if (page == 2) { LinearLayout layout = column(); add(body, layout, -2, 6); chordGrid(layout, true); }
		else { ScrollView scroll = new ScrollView(this); LinearLayout list = column(); scroll.addView(list); List<CircleTheory.Progression> all = CircleTheory.progressions(key.minor);
			for (int i = 0; i < all.size(); i++) { LinearLayout line = row(); int selected = i; TextView choice = button(L10n.theory(all.get(i).label(key, seventh)), () -> { progression = selected; audio.stop(false); build(); });
				choice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); if (i == progression) choice.setBackground(bg(0xFFEDBF87)); line.addView(choice, new LinearLayout.LayoutParams(0, -2, 1));
				int preview = i; TextView play = button("▶", () -> { if (previewProgression == preview && audio.running()) { audio.stop(false); previewProgression = -1; build(); return; }
					progression = preview; previewProgression = preview; CircleAudio.Config config = config(false); config.bars = config.degrees.length; config.loop = false; audio.start(config); build(); });
				progressionButtons.add(play); play.setContentDescription(L10n.t("播放") + L10n.t(all.get(i).name)); line.addView(play, new LinearLayout.LayoutParams(dp(52), -1)); add(list, line, -2, 6); }
			add(controls, scroll, 280, 8); }
		LinearLayout settings = column(); add(body, settings, -2, 14); extraControls = settings; settings(settings, false);
		if (page == 2) {
			// Opens a −12..+12 picker in a dialog. Changes save and update running audio as the
			// wheel moves, and "done" applies the final value and rebuilds.
			add(settings, button(L10n.t("升降调  ") + (transpose == 0 ? L10n.t("原调") : String.format(Locale.ROOT, L10n.t("%+d 半音"), transpose)),
					() -> { NumberPicker picker = number(-12, 12, transpose); picker.setOnValueChangedListener((ignored, old, value) -> { transpose = value - 12; save();
						if (audio.running()) audio.update(config(false)); }); new AlertDialog.Builder(this).setTitle(L10n.t("升降调 · 保留原调指法")).setView(picker)
							.setPositiveButton(L10n.t("完成"), (ignored, which) -> { transpose = picker.getValue() - 12; save(); if (audio.running()) audio.update(config(false)); build(); }).show(); }), -2, 8);
			add(settings, text(L10n.t("按法 ") + L10n.keyName(key.title()) + L10n.t(" · 实际 ") + L10n.keyName(key.transpose(transpose).title())
					+ (transpose > 0 ? " · Capo " + transpose : transpose < 0 ? L10n.t(" · 降调模拟") : ""), 14, 0xFF82776B), -2, 6);
			diagram(settings); }
		// Blues progressions disable the bar buttons and replace the section title, because
		// playback always uses 12 bars.
		boolean blues = page == 3 && selected().blues; LinearLayout length = row();
		for (int value : new int[] { 1, 2, 4, 8 }) { TextView button = button(value + L10n.t(" 小节"), () -> { bars = value; build(); }); button.setEnabled(!blues);
			if (!blues && value == bars) button.setBackground(bg(0xFFEDBF87)); weight(length, button); }
		add(settings, text(L10n.t(blues ? "十二小节布鲁斯 · 固定 12 小节" : "录制小节"), 17, 0xFF30271F), -2, 14);
		if (!blues) add(settings, length, -2, 4);
		LinearLayout actions = row(); listen = button(L10n.t("▶ 试听"), () -> { previewProgression = -1;
			if (audio.running()) { audio.stop(false); return; } CircleAudio.Config config = config(false); config.loop = true; audio.start(config); });
		record = button(L10n.t("● 录制"), () -> { if (audio.recording()) audio.stop(false); else audio.start(config(true)); });
		weight(actions, listen); weight(actions, record); footer(actions); }

	/**
	 * Chord diagram with the chosen fingering and the notes it sounds. Its accessibility text
	 * lists only the non-negative notes. Fretted instruments also get a shape navigator.
	 */
	private void diagram(LinearLayout parent) { CircleTheory.Chord chord = key.chord(degree, seventh, false);
		CircleDiagram diagram = new CircleDiagram(this); diagram.kind = 2; diagram.instrument = instrument;
		diagram.frets = frets(chord); diagram.notes = CircleTheory.voicing(chord, instrument, diagram.frets);
		diagram.setContentDescription(chord.name() + L10n.t("指法，发声音 ") + Arrays.toString(Arrays.stream(diagram.notes).filter(v -> v >= 0).toArray()));
		add(parent, diagram, instrument == 1 || instrument == 2 ? 165 : 115, 8);
		// Here the arrows pass current ± 1 straight on, so stepping past either end wraps inside
		// selectShape.
		if (instrument != 1 && instrument != 2) return; List<int[]> shapesForChord = fingerings(chord); int current = clamp(prefs.getInt(shapeKey(chord), 0), 0, Math.max(0, shapesForChord.size() - 1));
		LinearLayout navigation = row(); weight(navigation, button("‹", () -> selectShape(chord, current - 1, shapesForChord.size())));
		weight(navigation, text(L10n.t("共 ") + shapesForChord.size() + L10n.t(" 种按法 · ") + (current + 1), 14, 0xFF30271F));
		weight(navigation, button("›", () -> selectShape(chord, current + 1, shapesForChord.size()))); add(parent, navigation, -2, 4); }

	/**
	 * Does nothing when there are no shapes. Otherwise it wraps the index with floorMod, so −1
	 * with 5 shapes becomes 4 and 5 becomes 0. It stores the index per chord, updates running
	 * audio or previews the new shape, and rebuilds.
	 */
	private void selectShape(CircleTheory.Chord chord, int value, int size) { if (size == 0) return;
		prefs.edit().putInt(shapeKey(chord), Math.floorMod(value, size)).apply(); if (audio.running()) audio.update(config(false)); else preview(chord, transpose); build(); }

	/**
	 * The cache key combines instrument, pitch class and chord suffix. Changing instrument looks
	 * up a different entry instead of reusing the wrong shapes.
	 */
	private List<int[]> fingerings(CircleTheory.Chord chord) { return shapes.computeIfAbsent(instrument + ":" + chord.pc + ":" + chord.suffix(), ignored -> CircleTheory.fingerings(chord, instrument)); }
	/**
	 * Built from the same parts as the cache key, so the chosen shape is remembered separately for
	 * each instrument and chord.
	 */
	private String shapeKey(CircleTheory.Chord chord) { return "shape." + instrument + "." + chord.pc + "." + chord.suffix(); }
	/**
	 * Returns null for non-fretted instruments or chords without shapes, so voicing falls back to
	 * its own note layout. Otherwise it returns the stored shape, clamped in case the list got
	 * shorter.
	 */
	private int[] frets(CircleTheory.Chord chord) { if (instrument != 1 && instrument != 2) return null; List<int[]> items = fingerings(chord); return items.isEmpty() ? null : items.get(clamp(prefs.getInt(shapeKey(chord), 0), 0, items.size() - 1)); }
	/**
	 * Keeps the voicing's non-negative notes, removes duplicates, sorts and shifts them by
	 * semitones. For example, {−1, 48, 52, 55, 60, 64} shifted by 2 gives {50, 54, 57, 62, 66}.
	 * The chords page previews with the chosen instrument, and other pages use TheoryAudition's
	 * instrument and spread.
	 */
	private void preview(CircleTheory.Chord chord, int semitones) { int[] transposed = Arrays.stream(CircleTheory.voicing(chord, instrument, frets(chord))).filter(v -> v >= 0).distinct().sorted().map(v -> v + semitones).toArray(); boolean chordsPage = page == 2; audio.preview(chordsPage ? instrument : TheoryAudition.instrument(this), transposed, TheoryAudition.spread(this)); }
	/**
	 * Snapshot of the current settings for CircleAudio. Transpose only applies on page 2. The
	 * progressions page plays its degrees hands-free, and blues gets 12 bars with blues chords.
	 * Other pages play the selected degree in manual mode. All seven chords and voicings are
	 * included so a live select() or update can switch chords.
	 */
	private CircleAudio.Config config(boolean record) { CircleAudio.Config config = new CircleAudio.Config(); config.key = key; config.bpm = bpm; config.style = style(); config.instrument = instrument; config.transpose = page == 2 ? transpose : 0; config.record = record; config.manual = page != 3; config.bars = page == 3 && selected().blues ? 12 : bars; config.degrees = page == 3 ? selected().degrees : new int[] { degree }; config.chords = new CircleTheory.Chord[7]; config.voices = new int[7][]; for (int i = 0; i < 7; i++) { config.chords[i] = key.chord(i, seventh, page == 3 && selected().blues); config.voices[i] = CircleTheory.voicing(config.chords[i], instrument, frets(config.chords[i])); } return config; }
	/**
	 * NumberPicker cannot hold negative values, so a negative range is shifted to 0..high−low with
	 * "%+d" labels and low stored as the tag. For example, low −12 and value 3 select index 15,
	 * labelled "+3", and the caller subtracts 12. Wrap-around is off.
	 */
	private NumberPicker number(int low, int high, int value) { NumberPicker picker = new NumberPicker(this); if (low < 0) { picker.setMinValue(0); picker.setMaxValue(high - low); String[] text = new String[high - low + 1]; for (int i = 0; i < text.length; i++) text[i] = String.format(Locale.ROOT, "%+d", i + low); picker.setDisplayedValues(L10n.labels(text)); picker.setValue(value - low); picker.setTag(low); } else { picker.setMinValue(low); picker.setMaxValue(high); picker.setValue(value); } picker.setWrapSelectorWheel(false); return picker; }

	/**
	 * Labelled spinner. The first selection callback, which the spinner delivers for its initial
	 * item, is skipped when it equals initial, so opening a page does not trigger listener.
	 */
	private void choice(LinearLayout parent, String label, String[] items, int initial, IntConsumer listener) { add(parent, text(L10n.t(label), 15, 0xFF82776B), -2, 8); Spinner spinner = new Spinner(this); spinner.setAdapter(new LocalizedAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)); spinner.setSelection(initial); spinner.setContentDescription(L10n.t(label)); add(parent, spinner, 48, 0); spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { boolean first = true; @Override public void onItemSelected(AdapterView<?> view, View selected, int value, long id) { if (first) { first = false; if (value == initial) return; } listener.accept(value); } @Override public void onNothingSelected(AdapterView<?> view) { } }); }
	/**
	 * Settings block with instrument and mode spinners, a tempo row, then span for scales or a
	 * style picker with notation preview for chords. rebuild redraws only this block on page 1 and
	 * the whole page elsewhere. Scale instrument and direction changes save without any rebuild.
	 */
	private void settings(LinearLayout parent, boolean scale) {
		LinearLayout first = row(); LinearLayout left = column(); LinearLayout right = column(); weight(first, left); weight(first, right); add(parent, first, -2, 0);
		Runnable rebuild = () -> { if (page == 1) { parent.removeAllViews(); settings(parent, scale); } else build(); };
		choice(left, scale ? "音域参考乐器" : "乐器", CircleTheory.INSTRUMENTS, scale ? scaleInstrument : instrument, value -> { if (scale) scaleInstrument = value; else { instrument = value; restoreStyle(); }
			save(); if (audio.running() && !scale) audio.update(config(false)); if (!scale) rebuild.run(); });
		choice(right, scale ? "播放方式" : "演奏模式", scale ? new String[] { "上行", "下行", "往返" } : new String[] { "分解", "柱式" }, scale ? direction : mode, value -> { if (scale) direction = value; else { mode = value; restoreStyle(); }
			save(); if (audio.running() && !scale) audio.update(config(false)); if (!scale) rebuild.run(); });
		// The tempo button opens a 40–200 picker. Values apply and save while scrolling, and
		// "done" only rebuilds.
		LinearLayout tempo = row(); TextView value = button((scale ? scaleBpm : bpm) + " BPM", () -> { NumberPicker picker = number(40, 200, scale ? scaleBpm : bpm); picker.setOnValueChangedListener((ignored, old, selected) -> { if (scale) scaleBpm = selected; else bpm = selected; save(); if (audio.running() && !scale) audio.update(config(false)); }); new AlertDialog.Builder(this).setTitle(L10n.t("速度 BPM")).setView(picker).setPositiveButton(L10n.t("完成"), (ignored, which) -> rebuild.run()).show(); });
		for (int delta : new int[] { -1, 1 }) { TextView nudge = button(delta < 0 ? "−" : "＋", () -> adjustTempo(scale, delta, value));
			nudge.setContentDescription(L10n.t(delta < 0 ? "降低速度" : "提高速度"));
			Runnable repeat = new Runnable() { @Override public void run() { adjustTempo(scale, delta, value);
				handler.postDelayed(this, 100); } };
			nudge.setOnLongClickListener(ignored -> { if (tempoRepeat != null) handler.removeCallbacks(tempoRepeat);
				tempoRepeat = repeat; handler.post(repeat); return true; });
			nudge.setOnTouchListener((ignored, event) -> { if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) handler.removeCallbacks(repeat); return false; });
			// Children are added as minus, weighted value, plus, so the value label sits between
			// the fixed-width steppers.
			if (delta < 0) { tempo.addView(nudge, new LinearLayout.LayoutParams(dp(50), dp(48))); weight(tempo, value); } else
				tempo.addView(nudge, new LinearLayout.LayoutParams(dp(50), dp(48))); }
		add(parent, tempo, -2, 8);
		// The spinner index is span − 2, so "second" is index 0 and "octave" is index 6.
		if (scale) { choice(parent, "音程跨度", new String[] { "二度", "三度", "四度", "五度", "六度", "七度", "八度" }, span - 2, index -> { span = index + 2; save(); }); return; }
		List<CircleStyles.Style> styles = CircleStyles.list(instrument, mode); NumberPicker picker = number(0, styles.size() - 1, styleIndex);
		picker.setDisplayedValues(styles.stream().map(entry -> L10n.t(entry.name()) + " " + entry.beats() + "/4").toArray(String[]::new)); picker.setContentDescription(L10n.t("演奏风格")); TextView preview = text(L10n.theory(style().notation()), 15, 0xFF82776B);
		picker.setOnValueChangedListener((ignored, old, selected) -> { styleIndex = selected; preview.setText(L10n.theory(style().notation())); picker.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); save(); if (audio.running()) audio.update(config(false)); });
		add(parent, picker, 110, 6); add(parent, preview, -2, 0);
	}
	/**
	 * Steps the scale or chord tempo by delta within 40–200 and updates the label. Only chord
	 * tempo reaches running audio.
	 */
	private void adjustTempo(boolean scale, int delta, TextView value) { if (scale) scaleBpm = clamp(scaleBpm + delta, 40, 200);
		else bpm = clamp(bpm + delta, 40, 200); value.setText((scale ? scaleBpm : bpm) + " BPM"); save();
		if (audio.running() && !scale) audio.update(config(false)); }

	/**
	 * Scale settings card with tempo, an interval-span wheel (stored 2-based) and direction
	 * options. Direction changes refresh the open settings sheet, and span changes only save.
	 */
	private LinearLayout scalePanelCard() {
		LinearLayout panel = CircleUi.card(this, 12);
		LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.TOP);
		line.addView(bpmControl(true), new LinearLayout.LayoutParams(dp(78), -2));
		LinearLayout spanColumn = column();
		spanColumn.addView(CircleUi.text(this, L10n.t("音程跨度"), 12, 0xFF827A73, 700),
				CircleUi.lp(this, -2, -2, 0));
		String[] spans = { "二度", "三度", "四度", "五度", "六度", "七度", "八度" }; ArrayList<String> labels = new ArrayList<>();
		for (String value : spans) labels.add(L10n.t(value));
		LinearLayout row = row();
		WheelViews.Cylinder cylinder = new WheelViews.Cylinder(this);
		WheelViews.Wheel wheel = new WheelViews.Wheel(this, cylinder, labels, clamp(span - 2, 0, 6), 0xFFF47B32, 0xFF211D1A, false, value -> { span = value + 2; save(); });
		row.addView(cylinder, CircleUi.lp(this, 44, 92, 0));
		LinearLayout.LayoutParams wheelLp = new LinearLayout.LayoutParams(0, dp(92), 1); wheelLp.leftMargin = dp(5);
		row.addView(wheel, wheelLp); spanColumn.addView(row, CircleUi.lp(this, -1, -2, 6));
		LinearLayout.LayoutParams spanLp = new LinearLayout.LayoutParams(0, -2, 1); spanLp.leftMargin = dp(8);
		line.addView(spanColumn, spanLp); LinearLayout directionOptions = optionColumn(L10n.t("播放方式"),
				new String[] { L10n.t("上行"), L10n.t("下行"), L10n.t("往返") }, direction, value -> {
			direction = value; save();
			if (sheetRefresh != null) sheetRefresh.run(); });
		LinearLayout.LayoutParams directionLp = new LinearLayout.LayoutParams(-2, -2);
		directionLp.leftMargin = dp(8); line.addView(directionOptions, directionLp);
		panel.addView(line, new LinearLayout.LayoutParams(-1, -2)); return panel;
	}

	/**
	 * Bottom sheet for scale or chord playback settings. Ear training stops first, since the
	 * settings would change under it. refresh rebuilds the sheet body and passes itself to
	 * instrumentRow, so an instrument change redraws the sheet. Publishing it as sheetRefresh
	 * makes mode and direction changes refresh the sheet instead of the page.
	 */
	private void settingsDialog(final boolean scale) {
		if (audio.earKind() != 0) audio.stop(false);
		LinearLayout shell = column();
		shell.setPadding(dp(16), dp(4), dp(16), dp(16));
		LinearLayout refreshable = column();
		shell.addView(refreshable, new LinearLayout.LayoutParams(-1, -2));
		final Runnable[] refresh = { null };
		refresh[0] = () -> { refreshable.removeAllViews();
			refreshable.addView(CircleUi.text(this, L10n.t("乐器"), 13, 0xFF827A73, 700),
					CircleUi.lp(this, -2, -2, 0));
			refreshable.addView(instrumentRow(true, scale, refresh[0]), CircleUi.lp(this, -1, -2, 8));
			refreshable.addView(scale ? scalePanelCard() : chordPanelCard(false),
					CircleUi.lp(this, -1, -2, 12)); };
		sheetRefresh = refresh[0]; refresh[0].run();
		TextView preview = CircleUi.text(this, L10n.t("试听当前设置"), 16, 0xFFFFFFFF, 700);
		preview.setGravity(Gravity.CENTER); preview.setTag("circle.sheet.preview");
		preview.setBackground(CircleUi.shape(this, 0xFFF47B32, 15, 0, 0)); preview.setElevation(dp(3));
		preview.setClickable(true); preview.setFocusable(true); AndroidNavigation.feedback(preview);
		// Toggles a one-off preview. If anything plays, it stops. Otherwise it plays the scale
		// once, or one non-looping bar of the current chord.
		preview.setOnClickListener(ignored -> {
			if (audio.running()) audio.stop(false);
			else if (scale) audio.playScale(TheoryAudition.instrument(this),
					CircleTheory.scale(key, span, direction, scaleInstrument), scaleBpm);
			else { CircleAudio.Config config = config(false); config.bars = 1;
				config.loop = false; audio.start(config); }
		});
		FrameLayout footer = new FrameLayout(this); footer.setPadding(dp(16), dp(8), dp(16), dp(12));
		footer.addView(preview, new FrameLayout.LayoutParams(-1, dp(46)));
		Dialog sheet = IosSheet.show(this, L10n.t(scale ? "播放设置（音阶）" : "播放设置（和弦）"), null, null,
				shell, false, null, 0xFFF7F3ED, true, footer);
		// Closing the sheet clears sheetRefresh so later changes rebuild the page again, stops
		// audio, and rebuilds so the page shows the new settings.
		sheet.setOnDismissListener(ignored -> { sheetRefresh = null; audio.stop(false);
			if (!isFinishing() && !isDestroyed()) build(); });
	}

	/**
	 * Opens the transpose sheet from the current key, with the target preset to two semitones up.
	 */
	private void transposePanel() { CircleTheory.Key from = key;
		openTranspose(from, from.transpose(2)); }

	/**
	 * Only one transpose session can exist, and wheel motion and audio stop before it opens. While
	 * its chord view is showing, back returns to the form: the key press is consumed on both down
	 * and up, and goBack runs only on a non-cancelled up. Otherwise back closes the sheet.
	 */
	private void openTranspose(CircleTheory.Key from, CircleTheory.Key to) {
		if (transposeSheet != null) return; if (wheel != null) wheel.stopMotion(); audio.stop(false);
		CircleTransposeSheet.Session sheet = CircleTransposeSheet.show(this, from, to, seventh,
				chord -> preview(chord, 0), selected -> openTransposeChords(selected, 0));
		transposeSheet = sheet; sheet.dialog.setOnKeyListener((dialog, code, event) -> { if (code == KeyEvent.KEYCODE_BACK
				&& rootBeforeTransposeChords != null) { if (event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()) goBack(); return true; } return false; });
		if (Build.VERSION.SDK_INT >= 33) sheet.dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
				OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> { if (rootBeforeTransposeChords == null)
					sheet.dialog.dismiss(); else goBack(); });
		// The identity check ignores dismissals of sessions that are no longer current, including
		// the one onDestroy clears. If the chord view was open, the root key and selection come
		// back and the page rebuilds.
		sheet.dialog.setOnDismissListener(ignored -> { if (transposeSheet != sheet) return; transposeSheet = null;
			audio.stop(false); if (rootBeforeTransposeChords != null) {
				restoreRootSelection(); if (!isFinishing() && !isDestroyed()) build(); } });
	}

	/**
	 * Switches the open sheet to its chord view. Stale sessions or a second entry are ignored. The
	 * root selection is saved, then key becomes the sheet's source and degree is clamped to 0–6 on
	 * page 2. Tapping outside no longer cancels the sheet, so it cannot drop the borrowed state by
	 * accident. build then hands the page to the sheet through scaffoldIos.
	 */
	private void openTransposeChords(CircleTransposeSheet.Session sheet, int selectedDegree) {
		if (sheet != transposeSheet || rootBeforeTransposeChords != null) return; audio.stop(false);
		rootBeforeTransposeChords = new RootSelection(key, degree, progression);
		key = sheet.source(); degree = clamp(selectedDegree, 0, 6); page = 2;
		sheet.dialog.setCanceledOnTouchOutside(false); build();
	}

	/**
	 * The borrowed key is captured before the root selection is restored, so the form reopens on
	 * the key the chord view showed. Outside taps may cancel the sheet again.
	 */
	private void backToTranspose() {
		audio.stop(false); CircleTheory.Key origin = key; restoreRootSelection();
		build(); transposeSheet.showForm(origin); transposeSheet.dialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Always returns to page 0, whatever page was active before the sheet opened.
	 */
	private void restoreRootSelection() {
		RootSelection root = rootBeforeTransposeChords; rootBeforeTransposeChords = null;
		key = root.key;
		degree = root.degree; progression = root.progression; page = 0;
	}

	/**
	 * Root key and selections held while the transpose chord view borrows key, degree and
	 * progression.
	 */
	private record RootSelection(CircleTheory.Key key, int degree, int progression) { }

	/**
	 * An empty take only shows a toast. Otherwise it becomes pendingTake and is written to the
	 * draft file before any sheet opens, so it survives the process being killed. The sheet opens
	 * only if the activity is resumed, and onResume covers the other case.
	 */
	private void takeFinished(CircleAudio.Take result) { if (result.events.isEmpty()) { Toast.makeText(this, L10n.t("没有录到和弦，未生成乐句"), Toast.LENGTH_LONG).show(); return; }
		pendingTake = result; persistDraft(); handler.post(() -> { if (!isFinishing() && resumed) saveTakeDialog(); }); }
	/**
	 * AtomicFile writes to a temporary file and replaces the draft only on finishWrite, and
	 * failWrite throws the partial write away. Any failure only warns the user to save a proper
	 * copy soon.
	 */
	private void persistDraft() { if (pendingTake == null) return; try { AtomicFile file = new AtomicFile(new File(getFilesDir(), "circle-take-draft.json"));
			FileOutputStream output = file.startWrite(); try { output.write(pendingTake.json().toString().getBytes(StandardCharsets.UTF_8));
					file.finishWrite(output); } catch (Exception e) { file.failWrite(output); throw e; } }
			catch (Exception e) { Toast.makeText(this, L10n.t("临时乐句未能保存，请及时保存正式副本"), Toast.LENGTH_LONG).show(); } }
	private void clearDraft() { new File(getFilesDir(), "circle-take-draft.json").delete(); }

	/**
	 * Skipped while a take sheet is showing or nothing is pending. Music box takes (instrument 5)
	 * keep their own name. Others are named "key · style" plus a signed transpose when non-zero,
	 * for example " +3". Play toggles replay and returns false when it only stopped. Discard
	 * clears the take and its draft, and save stores it under the shown name.
	 */
	private void saveTakeDialog() { if (sheetRef != null && sheetRef.isShowing() || pendingTake == null) return;
		CircleAudio.Take take = pendingTake;
		String name = take.instrument == 5 ? take.name : L10n.keyName(key.title()) + " · " + take.style + (take.transpose == 0 ? "" : " " + String.format(Locale.ROOT, "%+d", take.transpose));
		Dialog sheet = TakeSheet.show(this, name, "♩ = " + take.bpm + " · " + take.bars + " " + L10n.t("小节"),
				() -> { if (audio.running()) { audio.stop(false); return false; } audio.replay(take, false);
					return true; }, audio::running, () -> audio.stop(false),
				() -> { pendingTake = null; clearDraft(); audio.stop(false); },
				() -> { take.name = name; saveTake(take); }, () -> { });
		// The take sheet is tracked through sheetRef, which onDestroy dismisses and which stops a
		// second sheet from opening.
		takeDialog = null; sheetRef = sheet; }

	private void saveTake(CircleAudio.Take take) { saveTake(take, true); }

	/**
	 * Renders the take to a WAV named with a random UUID and writes phrase JSON next to it on a
	 * worker thread, then registers both with MusicStore. With disposable set, success also drops
	 * pendingTake and the draft. A positive scoreID marks the music box score as saved. On failure
	 * both files are deleted. If the activity is still resumed, the error is shown and a
	 * disposable take's sheet reopens so it is not lost.
	 */
	private void saveTake(CircleAudio.Take take, boolean disposable) {
		if (saving) return; saving = true; if (saveBox != null) saveBox.setEnabled(false); audio.stop(false);
		new Thread(() -> { MusicStore store = MusicStore.get(this); File wav = new File(store.directory, UUID.randomUUID() + ".wav");
			File phrase = new File(store.directory, wav.getName() + ".phrase.json");
			try { audio.render(take, wav); try (FileOutputStream out = new FileOutputStream(phrase)) {
					out.write(take.json().toString().getBytes(StandardCharsets.UTF_8)); }
				store.adoptPhrase(wav, take.name, phrase.getName());
				handler.post(() -> { saving = false; if (disposable) pendingTake = null;
					if (take.scoreID > 0) savedBoxes.add(take.scoreID);
					if (disposable) clearDraft(); Toast.makeText(this, L10n.t("已保存到我的音乐 · 乐句"), Toast.LENGTH_LONG).show(); });
			}
			catch (Exception e) { wav.delete(); phrase.delete();
				handler.post(() -> { saving = false; if (!resumed || isDestroyed()) return;
					message(L10n.t("保存失败：") + e.getMessage()); if (disposable) saveTakeDialog(); }); } }, "Save chord phrase").start(); }
}
