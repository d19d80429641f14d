/*
 * Reviews one recorded jam take, loaded by JamRecovery from the directory named in the launching
 * intent. The user plays back one of up to three renditions (recording only, instrument only, or
 * both mixed), changes sync, recording gain and voice style, names the result, and then saves it
 * to MusicStore, shares it or discards it. The static OPEN_RESULTS map ties each take directory to
 * the review token of the one instance that owns it, and every background result or disk write
 * checks ownsReview first. onCreate loads the take and claims it, build creates the views, and
 * loadAudio prepares the player and the waveform work. A tick re-posted every 50 ms drives the
 * playhead. Remix and save threads post back to the main looper, where generation counters drop
 * stale results, and finishWith releases the take and deletes it or marks it finished.
 */
package com.garretro.takeandjam;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JamResultActivity extends LocalizedActivity {
	/**
	 * Intent keys read in onCreate and build. EXTRA_OUTCOME carries OUTCOME_SAVED or
	 * OUTCOME_DISCARDED back to the caller through setResult in finishWith.
	 */
	static final String EXTRA_DIR = "dir";
	static final String EXTRA_NAME = "name";
	static final String EXTRA_ROLES = "roles";
	static final String EXTRA_BPM = "bpm";
	static final String EXTRA_ORIGINAL = "original";
	static final String EXTRA_SCORE_TEXT = "scoreText";
	static final String EXTRA_SCORE_IMAGE = "scoreImage";
	static final String EXTRA_SOURCE_PROJECT = "sourceProject";
	static final String EXTRA_KEY = "key";
	static final String EXTRA_OUTCOME = "outcome";
	/**
	 * Read in setTheme as well as in onCreate, because the theme overlay has to be applied before
	 * any view is inflated.
	 */
	static final String EXTRA_POCKET_BAND = "pocketBand";
	static final String OUTCOME_SAVED = "saved";
	static final String OUTCOME_DISCARDED = "discarded";

	private static final int BG = 0xFFF7F4ED;
	private static final int INK = 0xFF171C29;
	private static final int RECORDING = 0xFF8F73BF;

	private static final int SECONDARY = 0x99171C29;
	private static final int BLUE = 0xFF007AFF;

	/**
	 * The rendition under review. Its name() is the key for persisted reviewNames and reviewMode
	 * and appears in saveKey, so renaming a constant breaks stored reviews. The title goes through
	 * L10n.t when it builds the suggested name.
	 */
	private enum Mode {
		SOLO("\u4ec5\u5f55\u97f3"), INSTRUMENT("\u4ec5\u4e50\u5668"), MIX("\u5f55\u97f3\uff0b\u4e50\u5668");
		final String title;
		Mode(String title) { this.title = title; }
	}

	/**
	 * Runs the tick loop and the callbacks from the waveform and save threads. onDestroy clears
	 * every callback on it, which also stops the tick.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean pocketBand;
	/**
	 * Names typed by the user, one per mode. A mode with no entry falls back to suggestedName.
	 * They are only written to the take in pocket-band mode, by persistReview.
	 */
	private final Map<Mode, String> names = new EnumMap<>(Mode.class);
	/**
	 * Maps saveKey strings, not modes, to the title of the song already saved for that key. A
	 * non-null entry turns the save button into a disabled "saved" state and locks the name field.
	 */
	private final Map<String, String> savedNames = new HashMap<>();
	private JamRecovery take;
	/**
	 * True while a render thread is in flight. remixPositionMs and remixResume hold the playback
	 * position and play state captured when the first change arrived, and loadAudio restores them
	 * once the new audio is published.
	 */
	private boolean remixing;
	private int remixPositionMs;
	private boolean remixResume;
	private File reviewPath;
	/**
	 * Raised by every loadAudio call. A waveform result posted for an older generation is ignored,
	 * so a slow read can never paint over a newer source.
	 */
	private int audioLoadGeneration;
	/**
	 * Both files are replaced after a successful remix. audioFor picks between them and
	 * take.system.
	 */
	private File finalAudio;
	private File soloAudio;
	private String defaultName;
	private Mode mode = Mode.MIX;
	private int durationMs;
	private MediaPlayer player;
	private boolean playing;
	/**
	 * Shared by every instance in the process. It maps a canonical take directory to the token of
	 * the instance that owns it, and a later instance opening the same directory replaces the
	 * entry, taking ownership. Its monitor also serialises take loading, take.save, library
	 * adoption and the creation of render work directories.
	 */
	static private final Map<File, Object> OPEN_RESULTS = new HashMap<>();
	/**
	 * Identity token compared by reference in ownsReview. Its contents are never used.
	 */
	private final Object review = new Object();
	private boolean activityResumed;
	/**
	 * Raised by every requested remix and by finishWith. A render compares the value it captured
	 * against this when it publishes, to tell whether newer settings are pending.
	 */
	private int remixGeneration;
	private TextView duration;
	private EditText nameField;
	/**
	 * Set while the code itself writes nameField, so that the TextWatcher does not record
	 * generated text as a user-chosen name.
	 */
	private boolean updatingName;
	private LinearLayout saveButton;
	private LinearLayout shareButton;
	private TextView error;
	private TextView position;
	private JamTimelineSlider slider;
	private WaveView wave;
	private FrameLayout waveHolder;
	/**
	 * peaks feeds the single-track bar display. backingWave and recordingWave feed the two
	 * dual-track lanes, and all three are replaced together on the main thread.
	 */
	private float[] peaks = new float[0];
	private Waveform backingWave = Waveform.EMPTY;
	private Waveform recordingWave = Waveform.EMPTY;
	private TextView playButton;
	private TextView syncValue;
	private TextView autoStatus;
	private CheckBox instrumentSelection;
	private CheckBox recordingSelection;
	private View earlierSync;
	private View laterSync;
	private TextView resetSync;
	private LinearLayout manualControls;
	private LinearLayout volumeControls;
	private LinearLayout styleControls;
	private SeekBar recordingVolume;
	private TextView recordingVolumeValue;
	private final TextView[] styleChoices = new TextView[JamVoiceStyle.IDS.length];
	/**
	 * The sync, gain and style of the audio currently on disk. When a remix fails, the take's
	 * editable values are rolled back to these.
	 */
	private int renderedManualMs;
	private double renderedRecordingGain;
	private String renderedRecordingStyle;
	private boolean savedAny;
	/**
	 * In dual-track mode the raw system and microphone waves do not depend on the mode or the
	 * remix, so once loaded they are not read again for this instance.
	 */
	private boolean rawWavesLoaded;
	private boolean microphoneOnly;
	private boolean stemsTake;
	/**
	 * A single worker thread, so waveform reads run one at a time. Cancelling with interrupt works
	 * because readPeaks polls the interrupt flag, and onDestroy calls shutdownNow.
	 */
	private final ExecutorService waveformWorker = Executors.newSingleThreadExecutor(
			runnable -> new Thread(runnable, "jam-result-peaks"));
	private Future<?> waveformTask;
	private TextView leadingAction;
	private Dialog discardPopover;
	/**
	 * Optional callbacks, read once on the background thread and run if non-null: one just before
	 * a finished render is posted, one just before a rendition is hashed.
	 */
	private volatile Runnable beforeRemixPublication;
	private volatile Runnable beforeRenditionHash;
	/**
	 * A separate handler on the main looper. onDestroy clears only main, so an already-posted
	 * publication still runs, and it then relies on its ownsReview and isFinishing check to delete
	 * the work directory.
	 */
	private final Handler remixPublication = new Handler(Looper.getMainLooper());
	/**
	 * Derived from screen height in build and used throughout to shrink paddings and lane heights.
	 */
	private boolean compact;
	private boolean dense;

	/**
	 * Rounds to whole pixels. For example, 16 dp at density 2.75 becomes 44 px.
	 */
	private int dp(float value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * The framework sets the theme before onCreate builds anything, so the sheet style overlay is
	 * layered on here whenever the pocket-band extra is set.
	 */
	@Override
	public void setTheme(int resourceId) {
		super.setTheme(resourceId);
		if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_POCKET_BAND, false))
			getTheme().applyStyle(R.style.PocketBandResultSheet, true);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// On API 33 and later, back gestures go through the dispatcher. Older versions reach the
		// same handleBack through onBackPressed.
		if (Build.VERSION.SDK_INT >= 33)
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
		String directory = getIntent().getStringExtra(EXTRA_DIR);
		if (directory == null) {
			finish();
			return;
		}
		// Canonicalising makes different spellings of the same directory map to one OPEN_RESULTS
		// key. If it cannot be resolved, the activity closes.
		try {
			reviewPath = new File(directory).getCanonicalFile();
		} catch (IOException error) {
			finish();
			return;
		}
		stemsTake = getIntent().getBooleanExtra("stemsTake", false);
		pocketBand = getIntent().getBooleanExtra(EXTRA_POCKET_BAND, false);
		if (pocketBand)
			setFinishOnTouchOutside(false);
		// Loading and claiming happen under the shared lock, so another instance's finishWith or
		// save cannot interleave with them. The put replaces any earlier owner of the same
		// directory.
		synchronized (OPEN_RESULTS) {
			take = stemsTake ? JamRecovery.loadStems(new File(directory))
					: JamRecovery.load(new File(directory));
			if (take != null) OPEN_RESULTS.put(reviewPath, review);
		}
		if (take == null) {
			finish();
			return;
		}
		// Turns saved rendition ids back into current song names. Songs no longer found in the
		// library are skipped, so their keys count as unsaved again.
		if (stemsTake || pocketBand) {
			MusicStore library = MusicStore.get(this);
			take.savedRenditions.forEach((mode, songId) -> {
				MusicStore.Song song = library.song(songId);
				if (song != null) savedNames.put(mode, song.name);
			});
			// Decides whether the header offers "done" (something saved) or "discard".
			savedAny = !savedNames.isEmpty();
		}
		defaultName = getIntent().getStringExtra(EXTRA_NAME);
		// A blank or missing name becomes a label built from the take's creation time in month-day
		// hour:minute form.
		if (defaultName == null || defaultName.trim().isEmpty()) {
			defaultName = "Jam \u00b7 " + new SimpleDateFormat(
					"MM-dd HH:mm", Locale.getDefault()).format(new Date(take.created));
		}
		// Prefer the rendered mix; a take without one falls back to the raw system track.
		finalAudio = take.finalFile != null && take.finalFile.isFile() ? take.finalFile : take.system;
		soloAudio = take.soloFile();
		// The take counts as microphone-only when capture reported a problem and the file chosen
		// for playback is the microphone track itself. It then opens in SOLO, and saveKey
		// collapses to a single key.
		microphoneOnly = !take.captureProblem.isEmpty() && take.microphone != null
				&& take.microphone.equals(finalAudio);
		renderedManualMs = take.manualMs;
		renderedRecordingGain = take.recordingGain;
		renderedRecordingStyle = take.recordingStyle;
		// Default mode: SOLO for microphone-only takes, INSTRUMENT when there is no solo file,
		// otherwise MIX.
		mode = microphoneOnly ? Mode.SOLO :
				soloAudio == null ? Mode.INSTRUMENT : Mode.MIX;
		// Pocket band restores the per-mode names and the last mode. The stored mode wins only
		// when both tracks exist or it matches the computed default, and an unrecognised name is
		// ignored.
		if (pocketBand) {
			for (Mode value : Mode.values())
				if (take.reviewNames.containsKey(value.name()))
					names.put(value, take.reviewNames.get(value.name()));
			try {
				Mode saved = Mode.valueOf(take.reviewMode);
				if (hasDualTracks() || saved == mode) mode = saved;
			} catch (IllegalArgumentException ignored) {}
		}
		// The views must exist before loadAudio, which writes to the duration, position, slider
		// and wave views. The restored position never autoplays.
		build();
		loadAudio(state == null ? 0 : state.getInt("reviewPosition", 0), false);
		main.post(tick);
	}

	/**
	 * Only the pocket-band sheet changes the window: transparent, dimmed, bottom-aligned, width
	 * capped at 640 dp and height at 94% of the screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!pocketBand) return;
		Window window = getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setDimAmount(0.22f);
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		window.setLayout(Math.min(dp(640), getResources().getDisplayMetrics().widthPixels),
				Math.round(getResources().getDisplayMetrics().heightPixels * 0.94f));
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		// While a remix has released the player, the position captured at the start of that remix
		// is saved instead.
		out.putInt("reviewPosition", player == null ? remixPositionMs : player.getCurrentPosition());
		persistReview();
		super.onSaveInstanceState(out);
	}

	/**
	 * Writes the names and mode into the take. It is skipped outside pocket-band mode, when
	 * another instance owns the take, or while finishing, so that a deleted or finished take is
	 * not written again. Ownership is checked a second time inside the lock because it can change
	 * between the checks.
	 */
	private void persistReview() {
		if (!pocketBand || !ownsReview() || isFinishing()) return;
		synchronized (OPEN_RESULTS) {
			if (!ownsReview()) return;
			names.forEach((mode, name) -> take.reviewNames.put(mode.name(), name));
			take.reviewMode = mode.name();
			try {
				take.save();
			} catch (IOException failure) {
				if (error != null) error.setText(L10n.t("未能保存，请重试。"));
			}
		}
	}

	/**
	 * True only while OPEN_RESULTS still maps this directory to this instance's token. Every
	 * asynchronous step calls it before touching the take or the library.
	 */
	private boolean ownsReview() {
		synchronized (OPEN_RESULTS) { return reviewPath != null && OPEN_RESULTS.get(reviewPath) == review; }
	}

	private String suggestedName() { return defaultName + " \u00b7 " + L10n.t(mode.title); }
	private String currentName() { return names.get(mode) == null ? suggestedName() : names.get(mode); }
	/**
	 * INSTRUMENT always plays the raw system track. SOLO plays soloAudio when there is one and
	 * falls back to finalAudio. MIX plays finalAudio.
	 */
	private File audioFor(Mode value) {
		return value == Mode.INSTRUMENT ? take.system :
				value == Mode.SOLO && soloAudio != null ? soloAudio : finalAudio;
	}

	private GradientDrawable rounded(int color, float radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(dp(radius));
		return drawable;
	}

	private TextView label(String text, float size, int color, boolean bold) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(size);
		view.setTextColor(color);
		view.setIncludeFontPadding(false);
		if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
		return view;
	}

	/**
	 * Builds the whole view tree in code. It runs in onCreate and again after a successful
	 * non-pocket save, when setContentView replaces every view and all view fields are reassigned.
	 */
	private void build() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(BG);
		if (pocketBand) {
			root.setBackground(rounded(BG, 20f));
			root.setClipToOutline(true);
			root.setPadding(0, dp(10), 0, dp(10));
		} else ParityUi.insets(root, false, 10);

		// Header: centred title with the leading done/discard action.
		FrameLayout header = new FrameLayout(this);
		header.setBackgroundColor(0xFFFAF7F2);
		TextView title = IosUi.weighted(this, L10n.t("本次 Jam"), 17f, 0xFF000000, 600);
		header.addView(title, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
		// Before anything is saved, the leading action asks to discard. Afterwards it becomes
		// "done" and moves to the trailing edge.
		TextView action = label(L10n.t(savedAny ? "完成" : "放弃"), 17f,
				actionTint(), false);
		leadingAction = action;
		action.setPadding(dp(12), 0, dp(12), 0);
		if (!pocketBand) IosUi.glassBackground(action, 24f);
		action.setTag(savedAny ? "jamResult.done" : "jamResult.discard");
		action.setGravity(Gravity.CENTER);
		// Ignored while a save thread runs, so the take cannot be deleted or released mid-save.
		action.setOnClickListener(value -> {
			if (saving) return;
			if (savedAny) finishWith(OUTCOME_SAVED);
			else confirmDiscard();
		});
		FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(
				-2, dp(44), (savedAny ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
		startParams.leftMargin = startParams.rightMargin = dp(16);
		header.addView(action, startParams);
		root.addView(header, new LinearLayout.LayoutParams(-1, dp(54)));

		// The pocket sheet loses 82 dp of height to its chrome. For example, a 700 dp screen
		// outside pocket mode is compact (under 760) but not dense (not under 660).
		int screenHeight = getResources().getConfiguration().screenHeightDp - (pocketBand ? 82 : 0);
		compact = screenHeight < (pocketBand ? 650 : 760);
		dense = screenHeight < (pocketBand ? 560 : 660);
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setTag("jam.result.content");
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		float bodyPad = dense ? 8 : compact ? 12 : 16;
		content.setPadding(dp(bodyPad), dp(bodyPad), dp(bodyPad), dp(bodyPad));
		content.setFocusableInTouchMode(true);
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

		// Audio card: track selection, waveform, sync controls and transport.
		LinearLayout audio = new LinearLayout(this);
		audio.setOrientation(LinearLayout.VERTICAL);
		audio.setBackground(rounded(0xFFFEFDFC, 18f));
		float audioPad = dense ? 8 : compact ? 12 : 16;
		audio.setPadding(dp(audioPad), dp(audioPad), dp(audioPad), dp(audioPad));
		content.addView(audio, new LinearLayout.LayoutParams(-1, -2));
		// The status line exists only with two tracks. refreshSync dereferences it only after
		// confirming syncValue exists, which is also created only for two tracks.
		if (hasDualTracks()) {
			autoStatus = label("", 11f, SECONDARY, false);
			autoStatus.setGravity(Gravity.CENTER_VERTICAL);
			audio.addView(autoStatus, new LinearLayout.LayoutParams(-1, dp(14)));
		}
		wave = new WaveView();
		waveHolder = new FrameLayout(this);
		// With a single track, a fixed, checked, disabled instrument checkbox sits above the wave,
		// since there is nothing to toggle.
		if (!hasDualTracks()) {
			instrumentSelection = trackSelection("乐器", BLUE);
			instrumentSelection.setChecked(true);
			instrumentSelection.setEnabled(false);
			audio.addView(instrumentSelection, new LinearLayout.LayoutParams(-1, selectionHeight()));
		}
		LinearLayout.LayoutParams waveParams = new LinearLayout.LayoutParams(-1,
				hasDualTracks() ? dualWaveHeight() : dp(dense ? 52 : compact ? 60 : 88));
		waveParams.topMargin = dp(dense ? 3 : 8);
		audio.addView(waveHolder, waveParams);
		waveHolder.addView(wave, new FrameLayout.LayoutParams(-1, -1));
		// With two tracks, the checkboxes are overlaid inside waveHolder at the header offsets, so
		// each sits directly above the lane that WaveView draws at the matching wave offset.
		if (hasDualTracks()) {
			instrumentSelection = trackSelection("乐器", BLUE);
			recordingSelection = trackSelection("录音", RECORDING);
			FrameLayout.LayoutParams instrumentHeader = new FrameLayout.LayoutParams(-1, selectionHeight());
			instrumentHeader.topMargin = instrumentHeaderTop();
			waveHolder.addView(instrumentSelection, instrumentHeader);
			FrameLayout.LayoutParams recordingHeader = new FrameLayout.LayoutParams(-1, selectionHeight());
			recordingHeader.topMargin = recordingHeaderTop();
			waveHolder.addView(recordingSelection, recordingHeader);
			// Volume and style controls come first, then the sync row, followed by a hairline
			// divider.
			addRecordingVolume(audio);
			manualControls = new LinearLayout(this);
			manualControls.setOrientation(LinearLayout.VERTICAL);
			audio.addView(manualControls, new LinearLayout.LayoutParams(-1, -2));
			addManualControls(manualControls);
			LinearLayout.LayoutParams divider = new LinearLayout.LayoutParams(-1, dp(1));
			divider.topMargin = dp(dense ? 3 : 8);
			View rule = new View(this);
			rule.setBackgroundColor(0x30787880);
			manualControls.addView(rule, divider);
		}
		slider = new JamTimelineSlider(this);
		slider.setContentDescription(L10n.t("回听进度"));
		slider.setTag("jamResult.progress");
		slider.setResultAppearance();
		if (pocketBand) slider.setAccent(actionTint());
		// preview sets scrubbing so that tick stops overwriting the labels. For example, a value
		// of 0.5 over 120,000 ms shows 01:00. Only commit seeks the player.
		slider.setListener(new JamTimelineSlider.Listener() {
			@Override public void preview(double value) {
				scrubbing = true;
				long previewPosition = (long) (value * durationMs);
				position.setText(clock(previewPosition));
				wave.positionSeconds = previewPosition / 1000.0;
				wave.invalidate();
			}

			@Override public void commit(double value) {
				scrubbing = false;
				if (player != null) player.seekTo((int) (value * durationMs));
			}

			@Override public void cancel() { scrubbing = false; }
		});
		LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(-1, dp(31));
		sliderParams.topMargin = dp(dense ? 3 : 8);
		audio.addView(slider, sliderParams);
		// Transport: elapsed time, centred play/pause button, total duration.
		LinearLayout transport = new LinearLayout(this);
		transport.setGravity(Gravity.CENTER_VERTICAL);
		position = label("00:00", 13f, SECONDARY, false);
		duration = label("00:00", 13f, SECONDARY, false);
		position.setFontFeatureSettings("tnum");
		duration.setFontFeatureSettings("tnum");
		playButton = new TextView(this);
		playButton.setBackground(rounded(BLUE, 32f));
		playButton.setOnClickListener(value -> togglePlay());
		playButton.setContentDescription(L10n.t("回听"));
		LinearLayout.LayoutParams flex = new LinearLayout.LayoutParams(0, 1, 1);
		LinearLayout.LayoutParams flexRight = new LinearLayout.LayoutParams(0, 1, 1);
		transport.addView(position);
		transport.addView(new View(this), flex);
		FrameLayout dark = new FrameLayout(this);
		dark.addView(playButton, new FrameLayout.LayoutParams(dp(dense ? 44 : 48), dp(dense ? 44 : 48)));
		dark.addView(new PlayGlyph(), new FrameLayout.LayoutParams(
				dp(dense ? 44 : 48), dp(dense ? 44 : 48)));
		transport.addView(dark, new LinearLayout.LayoutParams(dp(dense ? 44 : 48), dp(dense ? 44 : 48)));
		transport.addView(new View(this), flexRight);
		transport.addView(duration);
		LinearLayout.LayoutParams transportParams = new LinearLayout.LayoutParams(-1, -2);
		transportParams.topMargin = dp(dense ? 3 : 9);
		audio.addView(transport, transportParams);

		// Name field and the take's summary row.
		LinearLayout nameRow = new LinearLayout(this);
		nameRow.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams nameRowParams = new LinearLayout.LayoutParams(-1, -2);
		nameRowParams.topMargin = dp(dense ? 6 : 14);
		content.addView(nameRow, nameRowParams);
		nameField = new EditText(this);
		nameField.setSingleLine(true);
		nameField.setTag("jamResult.name");
		nameField.setHint(L10n.t("名称"));
		nameField.setTextSize(17f);
		nameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		nameField.setTypeface(IosUi.weighted(this, "", 17f, INK, 600).getTypeface());
		nameField.setTextColor(INK);
		GradientDrawable nameFill = rounded(0xFFFFFFFF, 5f);
		nameFill.setStroke(1, 0x1F000000);
		nameField.setBackground(nameFill);
		nameField.setPadding(dp(7), 0, dp(7), 0);
		// Every edit the user makes is stored under the current mode. Text written by
		// refreshControls is skipped through updatingName.
		nameField.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable value) {
				if (!updatingName) names.put(mode, value.toString());
			}
		});
		nameRow.addView(nameField, new LinearLayout.LayoutParams(-1, dp(34)));
		// While the name is being edited, the wave and control panels are hidden, leaving room for
		// the keyboard in the resized window.
		nameField.setOnFocusChangeListener((view, focused) -> {
			int visibility = focused ? View.GONE : View.VISIBLE;
			waveHolder.setVisibility(visibility);
			if (manualControls != null) manualControls.setVisibility(visibility);
			if (volumeControls != null) volumeControls.setVisibility(visibility);
			if (styleControls != null) styleControls.setVisibility(visibility);
			if (autoStatus != null) autoStatus.setVisibility(visibility);
			if (instrumentSelection != null && !hasDualTracks()) instrumentSelection.setVisibility(visibility);
			if (pocketBand) {
				View first = root.findViewWithTag("jamResult.summary");
				if (first != null) first.setVisibility(visibility);
			}
		});
		nameField.setOnEditorActionListener((view, actionId, event) -> {
			if (actionId != EditorInfo.IME_ACTION_DONE) return false;
			nameField.clearFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
			return true;
		});
		LinearLayout summary = new LinearLayout(this);
		summary.setGravity(Gravity.CENTER_VERTICAL);
		summary.setTag("jamResult.summary");
		LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
		summaryParams.topMargin = dp(10);
		// On dense screens the summary row is built but never attached, so refreshMeta finds
		// nothing in it to update.
		if (!dense) nameRow.addView(summary, summaryParams);
		// Each value is supplied lazily and stored as the text view's tag, so refreshMeta can
		// re-read it. The clock entry copies the duration label after each load.
		addMeta(summary, "clock", () -> duration.getText().toString());
		// The tempo appears when a BPM extra exists or the take is not a stems take, with 100 as
		// the default.
		if (getIntent().hasExtra(EXTRA_BPM) || !getIntent().getBooleanExtra("stemsTake", false))
			addMeta(summary, "metronome", () -> "\u2669 = " + getIntent().getIntExtra(EXTRA_BPM, 100));
		String key = getIntent().getStringExtra(EXTRA_KEY);
		if (key != null && !key.isEmpty()) addMeta(summary, "music.note", () -> key);
		summary.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
		// Original-score marker, placed left of the role icons.
		if (getIntent().getBooleanExtra(EXTRA_ORIGINAL, false)) {
			View goOriginal = JamSymbols.view(this, "slider.vertical.3", SECONDARY);
			goOriginal.setContentDescription(L10n.t("原曲"));
			summary.addView(goOriginal, new LinearLayout.LayoutParams(dp(15), dp(15)));
		}
		String[] roleNames = getIntent().getStringArrayExtra(EXTRA_ROLES);
		if (roleNames != null) {
			// Role strings that Role.of does not recognise are skipped silently.
			for (String value : roleNames) {
				JamArrangement.Role role = JamArrangement.Role.of(value);
				if (role == null) continue;
				summary.addView(JamIcons.roleIcon(this, role),
						new LinearLayout.LayoutParams(dp(18), dp(18)));
			}
		}
		LinearLayout actions = new LinearLayout(this);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, dp(dense ? 48 : 58));
		actionsParams.topMargin = dp(dense ? 8 : 16);
		content.addView(actions, actionsParams);

		saveButton = new LinearLayout(this);
		saveButton.setGravity(Gravity.CENTER);
		saveButton.setTag("jamResult.save");
		saveButton.setOnClickListener(value -> save(null));
		LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, -1, 1);
		saveParams.rightMargin = dp(6);
		actions.addView(saveButton, saveParams);
		shareButton = new LinearLayout(this);
		shareButton.setGravity(Gravity.CENTER);
		shareButton.setTag("jamResult.share");
		shareButton.setContentDescription(L10n.t("\u5206\u4eab"));
		shareButton.setBackground(rounded(HomeScreen.alpha(actionTint(), 0.18f), 30f));
		shareButton.addView(JamSymbols.view(this, "square.and.arrow.up", INK),
				new LinearLayout.LayoutParams(dp(20), dp(20)));
		TextView shareText = label(L10n.t("\u5206\u4eab"), 17f, INK, true);
		shareText.setPadding(dp(8), 0, 0, 0);
		shareButton.addView(shareText);
		shareButton.setOnClickListener(value -> share());
		LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, -1, 1);
		shareParams.leftMargin = dp(6);
		actions.addView(shareButton, shareParams);

		// The error label is added after any capture warning, and every asynchronous failure
		// writes its message here.
		error = label("", 12f, 0xFFFF3B30, false);
		if (!take.captureProblem.isEmpty()) {
			TextView capture = label(L10n.t("保存未完成，可恢复已写入的录音：{0}")
					.replace("{0}", L10n.t(take.captureProblem)), 12f, 0xFFFF3B30, false);
			capture.setTag("jamResult.captureWarning");
			content.addView(capture, new LinearLayout.LayoutParams(-1, -2));
		}
		content.addView(error, new LinearLayout.LayoutParams(-2, -2));

		setContentView(root);
		root.requestApplyInsets();
		// Runs after setContentView, so the name, button states and checkboxes match the current
		// mode and saved state from the first frame.
		refreshControls();
		refreshTrackSelections();
	}

	private LinearLayout.LayoutParams iconParams() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(22), dp(22));
		params.leftMargin = dp(8);
		return params;
	}

	private View symbol(String name, String description) {
		View view = JamSymbols.view(this, name, INK);
		view.setContentDescription(description);
		return view;
	}

	/**
	 * Each item has exactly two children (icon, then text), with the supplier on the text view's
	 * tag. refreshMeta relies on that shape.
	 */
	private void addMeta(LinearLayout container, String icon, Supplier<String> text) {
		LinearLayout item = new LinearLayout(this);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.addView(JamSymbols.view(this, icon, SECONDARY),
				new LinearLayout.LayoutParams(dp(16), dp(16)));
		TextView valueIcon = label(text.get(), 11f, SECONDARY, false);
		valueIcon.setPadding(dp(4), 0, 0, 0);
		valueIcon.setTag(text);
		item.addView(valueIcon);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
		params.rightMargin = dp(10);
		container.addView(item, params);
	}

	/**
	 * Walks the name row's child layouts and refreshes any two-child item whose second child
	 * carries a supplier tag. The name field itself is not a LinearLayout and is skipped.
	 */
	private void refreshMeta() {
		ViewGroup nameRow = (ViewGroup) nameField.getParent();
		for (int rowIndex = 0; rowIndex < nameRow.getChildCount(); rowIndex++) {
			View child = nameRow.getChildAt(rowIndex);
			if (!(child instanceof LinearLayout)) continue;
			LinearLayout row = (LinearLayout) child;
			for (int index = 0; index < row.getChildCount(); index++) {
				View candidate = row.getChildAt(index);
				if (!(candidate instanceof LinearLayout)) continue;
				LinearLayout iconText = (LinearLayout) candidate;
				if (iconText.getChildCount() != 2 || iconText.getChildAt(1).getTag() == null) continue;
				@SuppressWarnings("unchecked")
				Supplier<String> supplier = (Supplier<String>) iconText.getChildAt(1).getTag();
				((TextView) iconText.getChildAt(1)).setText(supplier.get());
			}
		}
	}

	/**
	 * Vertical layout of the dual lanes. In the roomy case, the instrument wave starts at 22 + 28
	 * + 4 = 54 dp, the recording header at 54 + 42 + 8 = 104, the recording wave at 136, and the
	 * total height is 178 dp (each step rounded to pixels separately).
	 */
	private int laneHeight() { return dp(dense ? 18 : compact ? 28 : 42); }
	private int selectionHeight() { return dp(dense ? 24 : 28); }
	private int instrumentHeaderTop() { return dp(dense ? 15 : 22); }
	private int instrumentWaveTop() { return instrumentHeaderTop() + selectionHeight() + dp(4); }
	private int recordingHeaderTop() {
		return instrumentWaveTop() + laneHeight() + dp(dense ? 3 : 8);
	}
	private int recordingWaveTop() { return recordingHeaderTop() + selectionHeight() + dp(4); }
	private int dualWaveHeight() { return recordingWaveTop() + laneHeight(); }

	/**
	 * The instrument is heard in every mode except SOLO. The recording is heard only when a solo
	 * file exists and the mode is not INSTRUMENT.
	 */
	private boolean instrumentSelected() { return mode != Mode.SOLO; }

	private boolean recordingSelected() { return soloAudio != null && mode != Mode.INSTRUMENT; }

	/**
	 * The tag and the symbol are chosen by comparing the text with the instrument label literal,
	 * so both must use the same string. A click lets the checkbox toggle itself, then selectTracks
	 * reads both states.
	 */
	private CheckBox trackSelection(String text, int color) {
		CheckBox checkBox = new CheckBox(this);
		checkBox.setText(L10n.t(text));
		checkBox.setTextColor(color);
		checkBox.setTextSize(15f);
		boolean instrument = text.equals("乐器");
		checkBox.setTag(instrument ? "jamResult.selectInstrument" : "jamResult.selectRecording");
		Drawable symbol = JamSymbols.drawable(instrument ? "waveform" : "mic", color);
		symbol.setBounds(0, 0, dp(17), dp(17));
		checkBox.setCompoundDrawablesRelative(symbol, null, null, null);
		checkBox.setCompoundDrawablePadding(dp(8));
		checkBox.setPadding(0, 0, 0, 0);
		checkBox.setMinHeight(0);
		checkBox.setButtonTintList(ColorStateList.valueOf(color));
		checkBox.setOnClickListener(value -> selectTracks());
		return checkBox;
	}

	/**
	 * A toggle made during a save or remix, or one that unchecks both boxes, is undone by
	 * re-applying the mode to the checkboxes. Otherwise the boxes map to a mode (recording alone
	 * is SOLO, both is MIX, instrument alone is INSTRUMENT), and playback restarts at the same
	 * position and play state in the newly chosen file.
	 */
	private void selectTracks() {
		if (saving || remixing) {
			refreshTrackSelections();
			return;
		}
		boolean instrument = instrumentSelection.isChecked();
		boolean recording = recordingSelection.isChecked();
		if (!instrument && !recording) {
			refreshTrackSelections();
			return;
		}
		Mode next = recording ? instrument ? Mode.MIX : Mode.SOLO : Mode.INSTRUMENT;
		if (next == mode) return;
		int resumePosition = player == null ? 0 : player.getCurrentPosition();
		boolean resumePlaying = playing;
		mode = next;
		refreshTrackSelections();
		loadAudio(resumePosition, resumePlaying);
		persistReview();
		refreshControls();
	}

	/**
	 * A box is enabled only if unchecking it would leave the other track still selected. For
	 * example, in INSTRUMENT the instrument box is checked and disabled, and only the recording
	 * box can change. Everything locks while saving or remixing.
	 */
	private void refreshTrackSelections() {
		if (instrumentSelection == null || recordingSelection == null) return;
		instrumentSelection.setChecked(instrumentSelected());
		recordingSelection.setChecked(recordingSelected());
		instrumentSelection.setEnabled(!saving && !remixing &&
				(!instrumentSelected() || recordingSelected()));
		recordingSelection.setEnabled(!saving && !remixing && (!recordingSelected() || instrumentSelected()));
		if (recordingVolume != null) recordingVolume.setEnabled(!saving && recordingSelected());
		if (styleControls != null) {
			styleControls.setEnabled(!saving && recordingSelected());
			styleControls.setAlpha(styleControls.isEnabled() ? 1f : 0.4f);
		}
		if (wave != null) wave.invalidate();
		refreshSync();
	}

	/**
	 * Progress runs from 0 to 200 and equals gain × 100, so a gain of 1.25 shows 125. The layer
	 * ids let the SeekBar find its background and clip-based fill.
	 */
	private void addRecordingVolume(LinearLayout container) {
		volumeControls = new LinearLayout(this);
		volumeControls.setGravity(Gravity.CENTER_VERTICAL);
		volumeControls.addView(JamSymbols.view(this, "speaker.wave.3.fill", RECORDING),
				new LinearLayout.LayoutParams(dp(18), dp(18)));
		recordingVolume = new SeekBar(this);
		recordingVolume.setMax(200);
		recordingVolume.setProgress((int) Math.round(take.recordingGain * 100));
		GradientDrawable track = rounded(0xFFE1E1E1, 3f);
		track.setSize(dp(1), dp(6));
		GradientDrawable fill = rounded(RECORDING, 3f);
		fill.setSize(dp(1), dp(6));
		ClipDrawable filled = new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL);
		LayerDrawable progress = new LayerDrawable(new Drawable[] { track, filled });
		progress.setId(0, android.R.id.background);
		progress.setId(1, android.R.id.progress);
		recordingVolume.setProgressDrawable(progress);
		recordingVolume.setPadding(dp(8), 0, dp(8), 0);
		GradientDrawable thumb = rounded(0xFFFFFFFF, 14f);
		thumb.setSize(dp(36), dp(24));
		thumb.setStroke(dp(0.5f), 0x14787880);
		recordingVolume.setThumb(thumb);
		recordingVolume.setMinHeight(0);
		recordingVolume.setMaxHeight(dp(6));
		recordingVolume.setTag("jamResult.recordingVolume");
		recordingVolume.setContentDescription(L10n.t("录音音量"));
		recordingVolumeValue = label("", 12f, RECORDING, false);
		recordingVolumeValue.setTag("jamResult.recordingVolumeValue");
		recordingVolumeValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		volumeControls.addView(recordingVolume, new LinearLayout.LayoutParams(0, -1, 1));
		volumeControls.addView(recordingVolumeValue, new LinearLayout.LayoutParams(dp(40), -1));
		LinearLayout.LayoutParams wrapped = new LinearLayout.LayoutParams(-1, dp(32));
		wrapped.topMargin = dp(dense ? 3 : 8);
		container.addView(volumeControls, wrapped);
		recordingVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Only user drags count, and only while the recording is audible. The tolerance check
			// skips a remix when the rounded value matches the current gain.
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
				if (!user || saving || !recordingSelected()) return;
				double next = progress / 100.0;
				if (Math.abs(take.recordingGain - next) < 0.000001) return;
				take.recordingGain = next;
				requestRemix();
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		addRecordingStyle(container);
	}

	/**
	 * One choice per JamVoiceStyle id, with the title at the same index. Choosing a style other
	 * than the current one stores it and requests a remix.
	 */
	private void addRecordingStyle(LinearLayout container) {
		styleControls = new LinearLayout(this);
		styleControls.setGravity(Gravity.CENTER_VERTICAL);
		styleControls.setTag("jamResult.recordingStyles");
		for (int i = 0; i < styleChoices.length; i++) {
			String id = JamVoiceStyle.IDS[i];
			String title = L10n.t(JamVoiceStyle.TITLES[i]);
			TextView choice = IosUi.weighted(this, title, 12f, RECORDING, 600);
			choice.setGravity(Gravity.CENTER);
			choice.setSingleLine(true);
			choice.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, 2);
			choice.setTag("jamResult.recordingStyle." + id);
			ParityUi.action(choice, title, () -> {
				if (saving || !recordingSelected() || id.equals(take.recordingStyle)) return;
				take.recordingStyle = id;
				requestRemix();
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, dp(dense ? 28 : 32), 1f);
			if (i > 0) params.leftMargin = dp(6);
			styleControls.addView(choice, params);
			styleChoices[i] = choice;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.topMargin = dp(dense ? 3 : 8);
		container.addView(styleControls, params);
	}

	/**
	 * Identifies a rendition for saving. Microphone-only takes and any instrument-only or sololess
	 * audio share a fixed key. Other modes encode mode, sync, gain and style, for example
	 * "MIX:20:125:" followed by the style id, so any change produces a new unsaved key.
	 */
	private String saveKey(Mode value) {
		if (microphoneOnly) return "recording";
		return value == Mode.INSTRUMENT || soloAudio == null ? "instrument" :
				value.name() + ":" + take.manualMs + ":" +
						Math.round(take.recordingGain * 100) + ":" + take.recordingStyle;
	}

	/**
	 * When a song is already saved for this key, its title is shown and locked. Otherwise the
	 * current name is written unless the field has focus and already holds that exact text, so
	 * typing is not interrupted. The save and share buttons are then rebuilt for the saved, saving
	 * or idle state.
	 */
	private void refreshControls() {
		String saved = savedNames.get(saveKey(mode));
		updatingName = true;
		if (saved != null) nameField.setText(saved);
		else if (!nameField.hasFocus() || !currentName().equals(nameField.getText().toString()))
			nameField.setText(currentName());
		updatingName = false;
		nameField.setEnabled(saved == null);
		boolean isSaved = saved != null;
		saveButton.removeAllViews();
		int saveContent = isSaved ? 0xFFAAA8A4 : 0xFFFFFFFF;
		saveButton.addView(JamSymbols.view(this, isSaved ? "checkmark" : "square.and.arrow.down",
				saveContent), new LinearLayout.LayoutParams(dp(20), dp(20)));
		TextView saveText = label(L10n.t(isSaved ? "已保存" : saving ? "保存中\u2026" : "保存"),
				17f, saveContent, true);
		saveText.setPadding(dp(8), 0, 0, 0);
		saveButton.addView(saveText);
		int savedFill = actionTint();
		saveButton.setBackground(rounded(
				isSaved ? 0xFFE4E1DC : saving ? HomeScreen.alpha(savedFill, 0.55f) : savedFill, 30f));
		saveButton.setContentDescription(saveText.getText());
		saveButton.setEnabled(!saving && !remixing && !isSaved);
		shareButton.setEnabled(!saving && !remixing);
		shareButton.setAlpha(saving || remixing ? 0.4f : 1f);
		if (slider != null) slider.setEnabled(!remixing);
		if (playButton != null) playButton.setEnabled(!remixing);
		refreshTrackSelections();
		refreshPlay();
	}

	private int actionTint() {
		return pocketBand ? IosUi.accent() : StemsWorkbench.tint();
	}

	/**
	 * Pocket band tags the button with a fixed string. Otherwise the tag is the Boolean play
	 * state.
	 */
	private void refreshPlay() {
		playButton.setContentDescription(L10n.t(playing ? "暂停回听" : "回听"));
		playButton.setTag(pocketBand ? "jamResult.play" : playing);
		ViewGroup parent = (ViewGroup) playButton.getParent();
		if (parent != null && parent.getChildCount() > 1) parent.getChildAt(1).invalidate();
	}

	/**
	 * Dual lanes, sync controls and wave scrubbing all need a solo file plus both raw source
	 * tracks.
	 */
	private boolean hasDualTracks() {
		return soloAudio != null && take.microphone != null && take.system != null;
	}

	private void addManualControls(LinearLayout region) {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// The two buttons pass -1 and +1 to take.nudge through their click listeners.
		earlierSync = new TriangleButton(false, L10n.t("录音提前10毫秒"), -1);
		syncValue = label("", 14f, RECORDING, false);
		syncValue.setGravity(Gravity.CENTER);
		laterSync = new TriangleButton(true, L10n.t("录音延后10毫秒"), 1);
		row.addView(earlierSync, new LinearLayout.LayoutParams(dp(44), dp(44)));
		row.addView(syncValue, new LinearLayout.LayoutParams(0, -2, 1));
		row.addView(laterSync, new LinearLayout.LayoutParams(dp(44), dp(44)));
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
		rowParams.topMargin = dp(dense ? 3 : 9);
		region.addView(row, rowParams);

		LinearLayout actions = new LinearLayout(this);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		TextView note = label(L10n.t("每次 10 ms"), 11f, SECONDARY, false);
		actions.addView(note, new LinearLayout.LayoutParams(0, -2, 1));
		resetSync = label(L10n.t("还原微调"), 11f, RECORDING, false);
		resetSync.setClickable(true);
		resetSync.setGravity(Gravity.CENTER_VERTICAL);
		resetSync.setOnClickListener(value -> resetManual());
		actions.addView(resetSync, new LinearLayout.LayoutParams(-2, dp(24)));
		LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
		actionParams.topMargin = dp(dense ? 3 : 9);
		region.addView(actions, actionParams);
		refreshSync();
	}

	/**
	 * Returns early unless the dual controls exist. The sync buttons stop at -600 and +600 on
	 * manualMs, and reset is enabled only for a non-zero value. The volume bar and style chips are
	 * also re-synced here from the take.
	 */
	private void refreshSync() {
		if (syncValue == null || take == null) return;
		syncValue.setText(L10n.t("手动微调 {0} ms").replace("{0}",
				(take.manualMs > 0 ? "+" : "") + take.manualMs));
		recordingVolume.setProgress((int) Math.round(take.recordingGain * 100));
		recordingVolumeValue.setText(Math.round(take.recordingGain * 100) + "%");
		for (int i = 0; i < styleChoices.length; i++) {
			TextView choice = styleChoices[i];
			if (choice == null) continue;
			boolean selected = JamVoiceStyle.IDS[i].equals(take.recordingStyle);
			choice.setSelected(selected);
			choice.setEnabled(!saving && recordingSelected());
			choice.setTextColor(selected ? 0xFFFFFFFF : RECORDING);
			choice.setBackground(rounded(
					selected ? RECORDING : (0x1A8F73BF), 16f));
			if (Build.VERSION.SDK_INT >= 30)
				choice.setStateDescription(L10n.t(selected ? "已选择" : "未选择"));
		}
		boolean auto = take.autoApplied();
		autoStatus.setText(L10n.t(auto ? "已自动对齐" : "自动对齐未确定"));
		Drawable statusSymbol = JamSymbols.drawable(
				auto ? "checkmark.circle" : "circle.dashed", SECONDARY);
		statusSymbol.setBounds(0, 0, dp(12), dp(12));
		autoStatus.setCompoundDrawablesRelative(statusSymbol, null, null, null);
		autoStatus.setCompoundDrawablePadding(dp(9));
		resetSync.setEnabled(!saving && recordingSelected() && take.manualMs != 0);
		resetSync.setTextColor(resetSync.isEnabled() ? RECORDING : INK);
		earlierSync.setEnabled(!saving && recordingSelected() && take.manualMs > -600);
		laterSync.setEnabled(!saving && recordingSelected() && take.manualMs < 600);
		earlierSync.setAlpha(earlierSync.isEnabled() ? 1f : 0.4f);
		laterSync.setAlpha(laterSync.isEnabled() ? 1f : 0.4f);
	}

	/**
	 * A remix starts only when take.nudge actually changed manualMs, so a press at a limit does
	 * nothing.
	 */
	private void nudge(int delta) {
		if (saving || !recordingSelected() || take.microphone == null || take.system == null) return;
		int previous = take.manualMs;
		take.nudge(delta);
		if (take.manualMs != previous) requestRemix();
	}

	private void resetManual() {
		if (saving || !recordingSelected() || take.manualMs == 0) return;
		take.resetManual();
		requestRemix();
	}

	/**
	 * Each change raises the generation. Only the first change in a burst stops playback and
	 * starts a render. Later changes while it runs simply leave the generation newer, and the
	 * running render restarts itself with the latest settings when it publishes.
	 */
	private void requestRemix() {
		if (!ownsReview()) return;
		remixGeneration++;
		if (!remixing) {
			remixPositionMs = player == null ? 0 : player.getCurrentPosition();
			remixResume = playing;
			stopPlayer();
			remixing = true;
			startRemix();
		}
		refreshSync();
		refreshControls();
		renderModesIfNeeded();
	}

	/**
	 * Captures the offset, sync, gain, style and generation on the main thread. The render goes
	 * into a hidden work directory beside the take directory, which is created under the lock only
	 * if this instance still owns the take.
	 */
	private void startRemix() {
		if (!ownsReview()) return;
		int requestedGeneration = remixGeneration;
		double offset = take.effectiveOffset();
		int requestedMs = take.manualMs;
		double requestedGain = take.recordingGain;
		String requestedStyle = take.recordingStyle;
		new Thread(() -> {
			String token = UUID.randomUUID().toString();
			File next = new File(take.dir, "aligned-" + token);
			File work = new File(take.dir.getParentFile(), ".jam-render-" + take.id() + "-" + token);
			try {
				synchronized (OPEN_RESULTS) {
					if (!ownsReview()) return;
					Files.createDirectory(work.toPath());
				}
				take.renderAligned(offset, new File(work, "mix.wav"),
						new File(work, "solo.wav"), requestedGain, requestedStyle);
				Runnable hook = beforeRemixPublication;
				if (hook != null) hook.run();
				// Publication runs on the main thread. If ownership was lost the work is deleted;
				// if any setting changed meanwhile, the work is deleted and a new render starts.
				// Otherwise the take points at aligned-token inside its own directory.
				remixPublication.post(() -> {
					if (!ownsReview() || isFinishing()) {
						deleteTree(work);
						return;
					}
					if (requestedGeneration != remixGeneration
							|| requestedMs != take.manualMs
							|| requestedGain != take.recordingGain
							|| !requestedStyle.equals(take.recordingStyle)) {
						deleteTree(work);
						startRemix();
						return;
					}
					File aligned = new File(next, "mix.wav");
					File alignedSolo = new File(next, "solo.wav");
					File previousMix = take.finalFile;
					File previousSolo = take.alignedSoloFile;
					Double previousOffset = take.microphoneOffset;
					take.microphoneOffset = offset;
					take.finalFile = aligned;
					take.alignedSoloFile = alignedSolo;
					try {
						// The work directory is moved atomically into place before the take is
						// saved. If either step fails, every take field is restored to the last
						// rendered values and both directories are removed, so the take keeps
						// referring to the old, intact renders.
						Files.move(work.toPath(), next.toPath(), StandardCopyOption.ATOMIC_MOVE);
						take.save();
					} catch (IOException failure) {
						take.finalFile = previousMix;
						take.alignedSoloFile = previousSolo;
						take.manualMs = renderedManualMs;
						take.recordingGain = renderedRecordingGain;
						take.recordingStyle = renderedRecordingStyle;
						take.microphoneOffset = previousOffset;
						deleteTree(work);
						deleteTree(next);
						remixing = false;
						error.setText(L10n.t("重新合成失败，原录音仍保留。"));
						loadAudio(remixPositionMs, remixResume);
						refreshSync();
						refreshControls();
						return;
					}
					// The earlier renders are dropped only after the new ones are saved. The
					// rendered values then advance, and playback reloads at the captured position.
					take.discardRender(previousMix);
					take.discardRender(previousSolo);
					finalAudio = aligned;
					soloAudio = alignedSolo;
					renderedManualMs = requestedMs;
					renderedRecordingGain = requestedGain;
					renderedRecordingStyle = requestedStyle;
					remixing = false;
					refreshSync();
					loadAudio(remixPositionMs, remixResume);
					refreshControls();
					renderModesIfNeeded();
				});
			} catch (Exception failure) {
				deleteTree(work);
				main.post(() -> {
					if (!ownsReview() || isFinishing()) return;
					if (requestedGeneration != remixGeneration) {
						startRemix();
						return;
					}
					remixing = false;
					take.manualMs = renderedManualMs;
					take.recordingGain = renderedRecordingGain;
					take.recordingStyle = renderedRecordingStyle;
					error.setText(L10n.t("重新合成失败，原录音仍保留。"));
					loadAudio(remixPositionMs, remixResume);
					refreshSync();
					refreshControls();
				});
			}
		}, "jam-resync").start();
	}

	private void loadAudio() { loadAudio(0, false); }

	/**
	 * Prepares a new player synchronously for the current mode's file. The requested position is
	 * clamped: 90,000 ms on a 60,000 ms file seeks to the end. Autoplay then needs the activity
	 * resumed and a position before the end. A decode failure leaves player null and the duration
	 * at zero.
	 */
	private void loadAudio(int requestedPosition, boolean autoplay) {
		int generation = ++audioLoadGeneration;
		stopPlayer();
		File file = audioFor(mode);
		try {
			player = new MediaPlayer();
			player.setDataSource(file.getPath());
			player.prepare();
			durationMs = player.getDuration();
			int resumePosition = Math.max(0, Math.min(requestedPosition, durationMs));
			if (resumePosition > 0) player.seekTo(resumePosition);
			// Only resume playback while the activity is in the foreground.
			if (autoplay && activityResumed && resumePosition < durationMs) {
				player.start();
				playing = true;
			}
			player.setOnCompletionListener(value -> {
				playing = false;
				refreshPlay();
			});
		} catch (Exception error) {
			player = null;
			durationMs = 0;
			this.error.setText(L10n.t("录音或原曲无法解码。"));
		}
		duration.setText(clock(durationMs));
		int currentPosition = player == null ? 0 : player.getCurrentPosition();
		position.setText(clock(currentPosition));
		slider.setValue(durationMs > 0 ? currentPosition / (double) durationMs : 0);
		wave.positionSeconds = currentPosition / 1000.0;
		// Clear the waveform for the new source; raw dual-track waves are read only once per take.
		peaks = new float[0];
		wave.invalidate();
		refreshMeta();
		refreshPlay();
		Mode wavesMode = mode;
		boolean needsRawWaves = hasDualTracks();
		if (needsRawWaves && rawWavesLoaded) return;
		// Interrupts any older waveform read. The new result is posted back and applied only if
		// the mode, load generation and ownership are unchanged.
		Future<?> previous = waveformTask;
		if (previous != null) previous.cancel(true);
		waveformTask = waveformWorker.submit(() -> {
			float[] loadedPeaks = needsRawWaves ? new float[0] : computePeaks(file, 90);
			Waveform instrument = needsRawWaves ? Waveform.read(take.system) : Waveform.EMPTY;
			Waveform recording = needsRawWaves ? Waveform.read(take.microphone) : Waveform.EMPTY;
			if (Thread.currentThread().isInterrupted()) return;
			main.post(() -> {
				if (wavesMode == mode && generation == audioLoadGeneration && ownsReview()
						&& !isFinishing()) {
					peaks = loadedPeaks;
					backingWave = instrument;
					recordingWave = recording;
					rawWavesLoaded = needsRawWaves;
					wave.invalidate();
				}
			});
		});
	}

	/**
	 * Splits the file into bins, rounding up: 1,000,000 frames in 90 bins gives 11,112 frames per
	 * bin. Unreadable or empty files give no bars.
	 */
	static float[] computePeaks(File file, int bins) {
		try {
			long frames = JamWav.info(file).frames();
			if (frames <= 0) return new float[0];
			long framesPerBin = Math.max(1, (frames + bins - 1) / bins);
			return readPeaks(file, bins, framesPerBin);
		} catch (IOException error) { return new float[0]; }
	}

	/**
	 * Reads in 4,096-frame chunks. For stereo, each sample takes the louder channel, and each bin
	 * keeps its maximum. The result is normalised to the loudest sample, which starts at a small
	 * floor so silence does not divide by zero. An interrupt returns an empty array.
	 */
	private static float[] readPeaks(File file, int bins, long framesPerBin) throws IOException {
		// One bounded pass regardless of length. Stereo maxima span both channels.
		boolean stereo = JamWav.info(file).channels() == 2;
		try (JamPcmSource left = JamWavPcm.openChannel(file, stereo ? 0 : -1);
				JamPcmSource right = stereo ? JamWavPcm.openChannel(file, 1) : null) {
			float[] result = new float[bins];
			float[] buffer = new float[4096];
			float[] rightBuffer = right == null ? null : new float[buffer.length];
			float max = 0.0001f;
			for (long frame = 0; frame < left.frames();) {
				if (Thread.currentThread().isInterrupted()) return new float[0];
				int limit = (int) Math.min(buffer.length, left.frames() - frame);
				left.read(frame, buffer, 0, limit);
				if (right != null) right.read(frame, rightBuffer, 0, limit);
				for (int index = 0; index < limit; index++) {
					// Clamped to the last bin, so with rounded-up bin sizes the trailing frames
					// never index past the array.
					int bin = (int) Math.min(bins - 1, (frame + index) / framesPerBin);
					float value = Math.abs(buffer[index]);
					if (rightBuffer != null) value = Math.max(value, Math.abs(rightBuffer[index]));
					result[bin] = Math.max(result[bin], value);
					max = Math.max(max, value);
				}
				frame += limit;
			}
			for (int bin = 0; bin < bins; bin++) result[bin] /= max;
			return result;
		}
	}

	private void togglePlay() {
		if (player == null) return;
		if (playing) {
			player.pause();
			playing = false;
		} else {
			// Pressing play within 50 ms of the end restarts from the beginning instead of
			// finishing straight away.
			if (durationMs > 0 && player.getCurrentPosition() >= durationMs - 50) player.seekTo(0);
			player.start();
			playing = true;
		}
		refreshPlay();
	}

	/**
	 * Clears the play flag even when there is no player. The stop is allowed to fail in states
	 * where MediaPlayer rejects it, and release always follows.
	 */
	private void stopPlayer() {
		playing = false;
		if (player == null) return;
		try { player.stop(); } catch (IllegalStateException ignored) {}
		player.release();
		player = null;
	}

	/**
	 * Rounds to the nearest second. 61,499 ms shows 01:01, and 59,500 ms rounds up to 01:00.
	 */
	private static String clock(long milliseconds) {
		long seconds = Math.max(0L, Math.round(milliseconds / 1000.0));
		return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * True from the moment a save starts until its result is posted. Most controls and finishWith
	 * refuse to act while it is set.
	 */
	private boolean saving;

	private void save(Runnable after) {
		// Refuses to save when ownership was lost, a save or remix is running, or this rendition
		// key is already saved. The mode, key, title and file are captured before the thread
		// starts, so later UI changes cannot affect this save.
		if (!ownsReview() || saving || remixing || savedNames.get(saveKey(mode)) != null) return;
		saving = true;
		error.setText("");
		refreshControls();
		renderModesIfNeeded();
		persistReview();
		String requested = nameField.getText().toString().trim();
		String title = requested.isEmpty() ? suggestedName() : requested;
		Mode requestedMode = mode;
		String requestedKey = saveKey(requestedMode);
		File audio = audioFor(requestedMode);
		new Thread(() -> {
			try {
				MusicStore library = MusicStore.get(this);
				// The selected audio is copied under a random name in the library directory. Any
				// failure before the song is adopted deletes the copy.
				File destination = new File(library.directory, UUID.randomUUID() + ".wav");
				try {
					Files.copy(audio.toPath(), destination.toPath(),
							StandardCopyOption.REPLACE_EXISTING);
					String carriedScore = !getIntent().getBooleanExtra(EXTRA_ORIGINAL, false)
							? getIntent().getStringExtra(EXTRA_SCORE_TEXT) : null;
					MusicStore.Song saved;
					if (stemsTake || pocketBand) {
						saved = saveStemsRendition(library, destination, title, requestedKey);
					} else {
						// Plain takes are adopted under the shared lock, after a final ownership
						// check, so a discard from another owner cannot race with it.
						synchronized (OPEN_RESULTS) {
							if (!ownsReview())
								throw new IOException("已取消");
							saved = library.adoptJam(destination, title, carriedScore,
									getIntent().getStringExtra(EXTRA_SOURCE_PROJECT));
						}
					}
					// Attach a copy of the score photo to the saved song.
					String image = getIntent().getBooleanExtra(EXTRA_ORIGINAL, false)
							? null : getIntent().getStringExtra(EXTRA_SCORE_IMAGE);
					if (image != null && !image.isEmpty() && new File(image).isFile()) {
						File scoreImage = new File(library.directory, UUID.randomUUID() + ".jpg");
						Files.copy(new File(image).toPath(), scoreImage.toPath(),
								StandardCopyOption.REPLACE_EXISTING);
						// A failed image adoption leaves the song saved and deletes only the
						// copied image.
						try {
							library.adoptImage(scoreImage, saved.id);
						} catch (Exception imageError) {
							// Image copy is best-effort: drop the orphan, keep the song.
							scoreImage.delete();
						}
					}
				} catch (Exception failure) {
					destination.delete();
					throw failure;
				}
				// On success the key is marked saved. Pocket band flips the header action to
				// "done" in place, while other modes rebuild the whole screen and reload from the
				// start.
				main.post(() -> {
					saving = false;
					if (!ownsReview() || isFinishing()) return;
					savedNames.put(requestedKey, title);
					savedAny = true;
					if (pocketBand) {
						leadingAction.setText(L10n.t("完成"));
						leadingAction.setTag("jamResult.done");
						FrameLayout.LayoutParams params =
								(FrameLayout.LayoutParams) leadingAction.getLayoutParams();
						params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
						leadingAction.setLayoutParams(params);
						refreshControls();
						return;
					}
					build();
					loadAudio();
				});
			} catch (Exception failure) {
				main.post(() -> {
					saving = false;
					if (!ownsReview() || isFinishing()) return;
					error.setText(L10n.t("保存失败，录音仍保留：{0}")
							.replace("{0}", String.valueOf(failure.getMessage())));
					refreshControls();
				});
			}
		}, "jam-result-save").start();
	}

	/**
	 * The song id comes from the take id plus the rendition key, so saving the same rendition
	 * again always targets the same song and file. The copy is hashed with an ownership guard. Any
	 * file already at the target is checked with StemsPlayback.verify and stamped before the lock
	 * is taken.
	 */
	private MusicStore.Song saveStemsRendition(MusicStore library, File rendered,
			String title, String mode) throws Exception {
		UUID id = UUID.nameUUIDFromBytes((take.id() + "." + mode)
				.getBytes(StandardCharsets.UTF_8));
		File audio = new File(library.directory, id + ".wav");
		Runnable beforeHash = beforeRenditionHash;
		if (beforeHash != null) beforeHash.run();
		OfflineAnalyzer.Guard owns = () -> {
			if (!ownsReview()) throw new IOException("已取消");
		};
		String sourceHash = OfflineAnalyzer.hash(rendered, owns);
		RenditionStamp expectedAudio = RenditionStamp.read(audio);
		if (expectedAudio != null)
			StemsPlayback.verify(audio, sourceHash, owns);
		MusicStore.Song song;
		try {
			synchronized (OPEN_RESULTS) {
				owns.check();
				// Under the lock, an existing song is reused as is. Otherwise the target file must
				// still match its earlier stamp, either absent or unchanged, before the copy is
				// moved in (only when nothing was there) and adopted. The rendition is recorded in
				// the take either way.
				song = library.song(id.toString());
				if (song == null) {
					if (!Objects.equals(expectedAudio, RenditionStamp.read(audio)))
						throw new IOException("音频已变化，请重试。");
					if (expectedAudio == null)
						Files.move(rendered.toPath(), audio.toPath(), StandardCopyOption.ATOMIC_MOVE);
					song = library.adoptJam(audio, title, pocketBand
							&& !getIntent().getBooleanExtra(EXTRA_ORIGINAL, false)
							? getIntent().getStringExtra(EXTRA_SCORE_TEXT) : null,
							take.sourceProjectID, id.toString());
				}
				take.savedRenditions.put(mode, song.id);
				take.save();
			}
		} finally {
			// Removes the temporary copy. After a successful move it no longer exists, and nothing
			// happens.
			Files.deleteIfExists(rendered.toPath());
		}
		return song;
	}

	private void renderModesIfNeeded() {
		refreshTrackSelections();
	}

	/**
	 * Pauses playback, then shares the current mode's file. The stored jamVideo JSON is copied
	 * first. The copy marks solo and zeroes the audio offset, and for instrument-only it clears
	 * every performer flag.
	 */
	private void share() {
		if (!ownsReview() || saving || remixing) return;
		if (player != null && playing) {
			player.pause();
			playing = false;
			refreshPlay();
		}
		try {
			// Work on a copy so the persisted jamVideo stays unchanged across shares.
			JSONObject export = take.jamVideo == null
					? null : new JSONObject(take.jamVideo.toString());
			boolean solo = mode == Mode.SOLO;
			if (export != null) {
				export.put("solo", solo).put("audioOffset", 0.0);
				if (mode == Mode.INSTRUMENT) {
					export.put("performer", false);
					JSONArray moments = export.optJSONArray("moments");
					if (moments != null) {
						for (int i = 0; i < moments.length(); i++)
							moments.getJSONObject(i).put("performer", false);
					}
				}
			}
			JamShare.share(this, new JamShare.Request(audioFor(mode),
					currentName(), export, solo, 0.0));
		} catch (Exception error) {
			this.error.setText(error.getMessage());
		}
	}

	/**
	 * Allows only one popover at a time. The dismiss listener clears the field only if it still
	 * refers to this popover.
	 */
	private void confirmDiscard() {
		if (!ownsReview() || discardPopover != null) return;
		Dialog popover = new Dialog(this);
		discardPopover = popover;
		popover.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popover.setCanceledOnTouchOutside(true);
		popover.setOnDismissListener(value -> {
			if (discardPopover == popover) discardPopover = null;
		});
		int surface = StyleThemes.custom() || IosUi.dark()
				? IosUi.cardBg() : 0xF5F6F5F4;
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setTag("jamResult.discardPopover");
		LinearLayout sheet = new LinearLayout(this);
		sheet.setOrientation(LinearLayout.VERTICAL);
		sheet.setPadding(dp(16), dp(18), dp(16), dp(16));
		GradientDrawable frame = rounded(surface, 34f);
		if (!IosUi.dark()) frame.setStroke(dp(1), 0xB3FFFFFF);
		sheet.setBackground(frame);
		content.addView(sheet, new LinearLayout.LayoutParams(-1, -2));
		TextView title = IosUi.weighted(this, L10n.t("放弃这段录音？"), 17f, IosUi.label(), 600);
		TextView message = label(L10n.t("放弃后无法恢复。"), 14f, IosUi.secondary(), false);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
		titleParams.setMarginStart(dp(14));
		sheet.addView(title, titleParams);
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-1, -2);
		messageParams.setMarginStart(dp(14));
		messageParams.topMargin = dp(8);
		sheet.addView(message, messageParams);
		TextView confirmation = IosUi.weighted(this, L10n.t("放弃录音"), 17f, 0xFFFF3B30, 500);
		confirmation.setGravity(Gravity.CENTER);
		confirmation.setTag("jamResult.confirmDiscard");
		confirmation.setBackground(rounded(
				IosUi.dark() ? 0xFF37373A : 0xFFE4E4E6, 25f));
		confirmation.setOnClickListener(value -> {
			popover.dismiss();
			finishWith(OUTCOME_DISCARDED);
		});
		LinearLayout.LayoutParams confirmationParams = new LinearLayout.LayoutParams(-1, dp(48));
		confirmationParams.topMargin = dp(17);
		sheet.addView(confirmation, confirmationParams);
		// Popover arrow beneath the rounded sheet, filled with the sheet colour.
		View arrow = new View(this) {
			private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
			private final Path shape = new Path();
			@Override protected void onDraw(Canvas canvas) {
				fill.setColor(surface);
				shape.reset();
				shape.moveTo(0, 0);
				shape.lineTo(getWidth(), 0);
				shape.cubicTo(getWidth() * 0.82f, 0, getWidth() * 0.66f, getHeight(),
						getWidth() / 2f, getHeight());
				shape.cubicTo(getWidth() * 0.34f, getHeight(), getWidth() * 0.18f, 0, 0, 0);
				shape.close();
				canvas.drawPath(shape, fill);
			}
		};
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(28), dp(14));
		arrowParams.gravity = Gravity.CENTER_HORIZONTAL;
		arrowParams.topMargin = -dp(1);
		content.addView(arrow, arrowParams);
		popover.setContentView(content);
		Window window = popover.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			window.getAttributes().y = dp(24);
			window.setAttributes(window.getAttributes());
		}
		popover.show();
		// The width is applied after show, because the dialog sets its own layout when it is
		// shown.
		if (window != null) window.setLayout(dp(240), -2);
	}

	private void deleteTake() {
		deleteTree(take.dir);
	}

	/**
	 * Deletes depth-first: children are removed before their directory. Failed deletions are
	 * ignored.
	 */
	private static void deleteTree(File value) {
		File[] children = value.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		value.delete();
	}

	/**
	 * Everything up to releasing ownership runs under the shared lock and is refused during a
	 * save. Saving a stems take marks the review finished and keeps the files, and if that write
	 * fails the flag is reverted and the screen stays open. Any other outcome removes the take and
	 * then deletes its directory.
	 */
	private void finishWith(String outcome) {
		synchronized (OPEN_RESULTS) {
			if (!ownsReview() || saving) return;
		if (OUTCOME_SAVED.equals(outcome) && stemsTake) {
			try {
				take.reviewFinished = true;
				take.save();
			} catch (IOException failure) {
				take.reviewFinished = false;
				error.setText(L10n.t("未能保存，请重试。"));
				return;
			}
		} else {
			if (OUTCOME_SAVED.equals(outcome)) {
				try {
					take.remove();
				} catch (IOException ignored) {
				}
			}
			deleteTake();
		}
		// Releases ownership only if this instance still holds it. Raising the generation marks
		// any render still in flight as stale.
		OPEN_RESULTS.remove(reviewPath, review);
			remixGeneration++;
		}
		stopPlayer();
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUTCOME, outcome));
		finish();
	}

	@Override public void onBackPressed() {
		handleBack();
	}

	/**
	 * Blocked while saving. Once anything is saved, back counts as "done"; otherwise it asks
	 * before discarding.
	 */
	private void handleBack() {
		if (saving) return;
		if (savedAny) finishWith(OUTCOME_SAVED);
		else confirmDiscard();
	}

	/**
	 * Runs every 50 ms for the activity's lifetime and pauses its updates while the user scrubs.
	 * It also clears the play flag when the player stopped by itself, in case the completion
	 * listener did not fire.
	 */
	private final Runnable tick = new Runnable() {
		@Override public void run() {
			if (player != null && !scrubbing) {
				int current = player.getCurrentPosition();
				position.setText(clock(current));
				if (durationMs > 0) slider.setValue(Math.min(1.0, current / (double) durationMs));
				wave.positionSeconds = current / 1000.0;
				wave.invalidate();
				if (playing && !player.isPlaying()) {
					playing = false;
					refreshPlay();
				}
			}
			main.postDelayed(this, 50);
		}
	};
	private boolean scrubbing;

	@Override protected void onResume() {
		super.onResume();
		activityResumed = true;
	}

	/**
	 * Saves the review, stops a finishing remix from autoplaying in the background, and pauses
	 * playback.
	 */
	@Override protected void onPause() {
		activityResumed = false;
		persistReview();
		remixResume = false;
		if (player != null && playing) {
			player.pause();
			playing = false;
		}
		super.onPause();
	}

	/**
	 * Releases ownership, dismisses the popover, stops the tick and queued main callbacks,
	 * interrupts waveform work and frees the player.
	 */
	@Override protected void onDestroy() {
		synchronized (OPEN_RESULTS) { if (reviewPath != null) OPEN_RESULTS.remove(reviewPath, review); }
		if (discardPopover != null) discardPopover.dismiss();
		main.removeCallbacksAndMessages(null);
		waveformWorker.shutdownNow();
		stopPlayer();
		super.onDestroy();
	}

	/**
	 * Draws either normalised bars for a single track or two scrolling lanes for dual tracks. In
	 * dual mode it also lets a horizontal drag scrub playback.
	 */
	private final class WaveView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		double positionSeconds;
		private float downX, downY;
		private double dragOrigin;
		private boolean dragging;

		WaveView() {
			super(JamResultActivity.this);
			setContentDescription(L10n.t("回听进度"));
			setFocusable(true);
		}

		/**
		 * Bars are coloured up to the playhead fraction. With 90 bars at fraction 0.5, bars 0 to
		 * 45 use the strong colour. Each bar is at least 3 dp tall, so silent stretches stay
		 * visible.
		 */
		@Override protected void onDraw(Canvas canvas) {
			if (!hasDualTracks()) {
				int bars = peaks.length;
				if (bars == 0) return;
				float gap = dp(2);
				float barWidth = (getWidth() - gap * (bars - 1)) / bars;
				float maxHeight = getHeight();
				double fraction = durationMs <= 0 ? 0 : (positionSeconds * 1000.0) / durationMs;
				for (int index = 0; index < bars; index++) {
					paint.setColor(((double) index / Math.max(1, bars)) <= fraction
							? BLUE : 0x40007AFF);
					float barHeight = Math.max(dp(3), peaks[index] * maxHeight);
					float x = index * (barWidth + gap);
					float y = (maxHeight - barHeight) / 2f;
					RectF rect = new RectF(x, y, x + barWidth, y + barHeight);
					canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, paint);
				}
				return;
			}
			// The window is at most 2 s of content, centred on the playhead and clamped to the
			// ends. With 10 s of content and the playhead at 9.5 s, the window starts at min(8,
			// 8.5) = 8 s.
			double offset = take.effectiveOffset();
			double contentDuration = Math.max(durationMs / 1000.0,
					Math.max(backingWave.duration, recordingWave.duration - offset));
			double visible = Math.min(2.0, Math.max(0.01, contentDuration));
			// The visible window follows the playhead, centred where possible.
			double windowStart = Math.max(0, Math.min(Math.max(0, contentDuration - visible),
					positionSeconds - visible / 2.0));
			paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			paint.setTextSize(dp(10));
			paint.setColor(SECONDARY);
			// Five time labels sit at quarter steps. Inner labels are centred, the first is
			// left-aligned and the last right-aligned, so none run off the view.
			for (int tick = 0; tick < 5; tick++) {
				String label = String.format(Locale.ROOT, "%.1f",
						windowStart + tick * visible / 4.0);
				float labelX = getWidth() * tick / 4f;
				if (tick == 4) labelX -= paint.measureText(label);
				else if (tick > 0) labelX -= paint.measureText(label) / 2f;
				canvas.drawText(label, labelX, dp(10), paint);
			}
			drawTrack(canvas, backingWave, 0, BLUE, windowStart, visible,
					instrumentWaveTop(), instrumentWaveTop() + laneHeight(),
					instrumentSelected() ? 1f : 0.25f);
			// The recording lane samples at window time plus the effective offset, so the sync
			// adjustment shows as a visible shift against the instrument lane.
			drawTrack(canvas, recordingWave, offset, RECORDING, windowStart, visible,
					recordingWaveTop(), recordingWaveTop() + laneHeight(),
					recordingSelected() ? 1f : 0.25f);
			float playheadX = (float) ((positionSeconds - windowStart) / visible * getWidth());
			paint.setColor(0x80171C29);
			paint.setStrokeWidth(dp(1));
			canvas.drawLine(playheadX, instrumentWaveTop(), playheadX,
					recordingWaveTop() + laneHeight(), paint);
		}

		/**
		 * A faint lane background (alpha 18 × the dim factor), then one bar every few pixels with
		 * the peak over that pixel span (alpha 204 × the factor). A deselected lane at 0.25 gets
		 * alpha 5 and 51.
		 */
		private void drawTrack(Canvas canvas, Waveform value, double offset, int color,
				double windowStart, double visible, float top, float bottom, float alpha) {
			paint.setColor(Math.round(18f * alpha) << 24 | (color & 0xffffff));
			canvas.drawRoundRect(new RectF(0, top, getWidth(), bottom), dp(8), dp(8), paint);
			float bar = Math.max(2, dp(3));
			double sourceWindow = visible;
			for (float x = 0; x < getWidth(); x += bar) {
				double sourceTime = windowStart + x / getWidth() * sourceWindow + offset;
				float peak = value.peak(sourceTime, (bar / getWidth()) * sourceWindow);
				float height = Math.max(dp(2), peak * (bottom - top - dp(6)));
				float y = (top + bottom) / 2f - height / 2f;
				paint.setColor(Math.round(204f * alpha) << 24 | (color & 0xffffff));
				canvas.drawRoundRect(new RectF(x, y, x + dp(1.8f), y + height),
						dp(1), dp(1), paint);
			}
		}

		/**
		 * Touches are handled only in dual mode with a ready player and no save or remix running.
		 * A drag starts after 8 dp of mostly horizontal movement, and dragging left moves forward:
		 * on a 1,000 px view showing 2 s, a 250 px leftward drag seeks 0.5 s later.
		 */
		@Override public boolean onTouchEvent(MotionEvent event) {
			if (!hasDualTracks() || remixing || saving || player == null) return false;
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					dragOrigin = positionSeconds;
					dragging = false;
					return true;
				case MotionEvent.ACTION_MOVE: {
					float moveX = event.getX() - downX;
					float moveY = event.getY() - downY;
					if (!dragging && Math.abs(moveX) > dp(8) && Math.abs(moveX) > Math.abs(moveY)) {
						dragging = true;
						scrubbing = true;
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					if (dragging) {
						double visible = Math.min(2, Math.max(.01, durationMs / 1000.0));
						seekFromWave(dragOrigin - moveX / Math.max(1, getWidth()) * visible);
					}
					return true;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (dragging) {
						scrubbing = false;
						getParent().requestDisallowInterceptTouchEvent(false);
						performClick();
					}
					dragging = false;
					return true;
				default:
					return true;
			}
		}

		@Override public boolean performClick() { return super.performClick(); }

		/**
		 * Clamps to the track length, then seeks and moves every position display together, so the
		 * slider, label and wave stay in step.
		 */
		private void seekFromWave(double seconds) {
			double clamped = Math.max(0, Math.min(durationMs / 1000.0, seconds));
			player.seekTo((int) Math.round(clamped * 1000.0));
			positionSeconds = clamped;
			position.setText(clock(Math.round(clamped * 1000.0)));
			slider.setValue(durationMs > 0 ? clamped * 1000.0 / durationMs : 0);
			invalidate();
		}
	}

	private final class TriangleButton extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final boolean right;
		private final int direction;

		/**
		 * direction is passed straight to nudge on click, and right only mirrors the drawn arrow.
		 */
		TriangleButton(boolean right, String label, int direction) {
			super(JamResultActivity.this);
			this.right = right;
			this.direction = direction;
			setContentDescription(label);
			setClickable(true);
			setFocusable(true);
			setBackground(new InsetDrawable(rounded(0x1A8F73BF, 12f), 0, dp(4), 0, dp(4)));
			setOnClickListener(value -> nudge(direction));
		}

		@Override protected void onDraw(Canvas canvas) {
			float center = getWidth() / 2f;
			float middle = getHeight() / 2f;
			float span = dp(4);
			Path arrow = new Path();
			arrow.moveTo(right ? center - span : center + span, middle - span);
			arrow.lineTo(right ? center + span : center - span, middle);
			arrow.lineTo(right ? center - span : center + span, middle + span);
			arrow.close();
			paint.setColor(RECORDING);
			canvas.drawPath(arrow, paint);
		}
	}

	/**
	 * Peaks are stored in fixed 10 ms bins. peak returns the largest bin touched by the span. For
	 * example, 1.234 s with width 0.005 reads only bin 123. Spans outside the track return zero.
	 */
	private record Waveform(float[] peaks, double duration) {
		static final Waveform EMPTY = new Waveform(new float[0], 0);

		float peak(double seconds, double width) {
			if (seconds + width <= 0 || seconds >= duration
					|| peaks.length == 0) return 0;
			double first = Math.max(0.0, seconds), last = Math.max(0.0, seconds + width);
			int start = Math.max(0, Math.min(peaks.length, (int) (first / 0.01)));
			int end = Math.max(start, Math.min(peaks.length, (int) (last / 0.01) + 1));
			float result = 0;
			for (int index = start; index < end; index++) result = Math.max(result, peaks[index]);
			return result;
		}

		/**
		 * Bins of 441 frames at an assumed 44,100 frames per second give one bin per 10 ms. The
		 * count is capped at 360,001, and any frames beyond fold into the last bin through
		 * readPeaks' clamp. Read errors give EMPTY.
		 */
		static Waveform read(File file) {
			try {
				long frames = JamWav.info(file).frames();
				int bins = Math.max(1, (int) Math.min(360_001, (frames + 440) / 441));
				return new Waveform(readPeaks(file, bins, 441), frames / 44_100.0);
			} catch (Exception error) { return EMPTY; }
		}
	}

	private final class PlayGlyph extends View {
		PlayGlyph() {
			super(JamResultActivity.this);
			setClickable(false);
		}

		/**
		 * The play or pause symbol follows the playing flag on each redraw, which refreshPlay
		 * triggers.
		 */
		@Override protected void onDraw(Canvas canvas) {
			RectF bounds = new RectF(getWidth() * .27f, getHeight() * .27f,
					getWidth() * .73f, getHeight() * .73f);
			JamSymbols.draw(canvas, playing ? "pause.fill" : "play.fill", bounds, 0xFFFFFFFF);
		}
	}

	/**
	 * Identifies a file version by size, modification time and file key, so saveStemsRendition can
	 * tell whether the target changed between hashing and adoption. A missing file gives null;
	 * anything other than a regular file, including a symbolic link (links are not followed),
	 * throws.
	 */
	private record RenditionStamp(long size, FileTime modified, Object fileKey) {
		static RenditionStamp read(File file) throws IOException {
			try {
				BasicFileAttributes attributes = Files.readAttributes(file.toPath(),
						BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
				if (!attributes.isRegularFile())
					throw new IOException("录音格式不可用。");
				return new RenditionStamp(attributes.size(), attributes.lastModifiedTime(),
						attributes.fileKey());
			} catch (NoSuchFileException missing) {
				return null;
			}
		}
	}
}
