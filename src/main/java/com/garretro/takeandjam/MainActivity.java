/*
 * Runs both the app's home screen and the metronome page, switching between them with the
 * metroPage flag and rebuilding the view tree in showPage. Tempo, meter, sound, volume and
 * per-beat levels load from the "metronome" preferences, change through the page's controls and
 * panels, and every change goes through save(), which writes the preferences and pushes a fresh
 * MetroCore.Config to MetroAudio. MetroAudio reports changes back through audioChanged, which
 * starts the 32 ms pulse loop; refresh() then updates the existing views in place from the audio
 * position instead of rebuilding them. Lifecycle callbacks, headphone unplugging and output device
 * changes all stop playback, and the back action returns to home, leaves a practice launch, or
 * sends the task to the background.
 */
package com.garretro.takeandjam;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.tools.r8.RecordTag;

import java.util.function.IntConsumer;

public final class MainActivity extends LocalizedActivity {
  /**
   * Colour constants shared with other classes in the package; they pass through ThemePalette
   * before they are drawn.
   */
  static final int PAPER = 0xfffcf7ed, INK = 0xff2e241f, MUTED = 0xff75695c;
  static final int WOOD = 0xff693718, GOLD = 0xffb3803d, BLUE = 0xff296ed6;
  private static final int PAPER_LIGHT = 0xfffcf7ed;
  private static final int PAPER_DARK = 0xfff2ebdb;
  private static final int WOOD_DARK = 0xff401c0d;
  /**
   * The three training status texts are both shown in noteLabel and drawn hidden in
   * trainingStatusSpace, so the line keeps the width of the widest one.
   */
  private static final String TRAINING_READY = "静音训练已就绪 · 点击开始";
  private static final String TRAINING_SILENT = "静音中 · 保持内心节奏";
  private static final String TRAINING_AUDIBLE = "发声中 · 跟随节拍";

  private MetroAudio audio;
  private SharedPreferences prefs;
  private LinearLayout body;
  private FrameLayout trainingStatusSpace;
  /**
   * Bar counts for silent training default to 3 audible and 1 silent; they live only in the saved
   * instance state, never in preferences.
   */
  private int bpm, meter, sound, normalBars = 3, silentBars = 1;
  private float volume; private float[] levels;
  private MechanismView mechanism;
  // Views that refresh() updates in place.
  private TextView bpmLabel, noteLabel, playText, playButton, status, trainTitle, trainSub, tapButton, tapSub, trainingButton;
  private LinearLayout noteRow, trainingCard, meterRow, playHolder;
  /**
   * Launch route taken in onCreate on a cold start; onPostResume reads it once and clears it.
   */
  private PageRoute.Entry coldPage;
  /**
   * practiceEntry is set when another screen opened this one with a practiceBpm extra, and makes
   * back() finish the activity rather than return home.
   */
  private Dialog panel; private boolean metroPage, visible, practiceEntry, training, receivedInitialDevices;
  /**
   * Revisions of the data last rendered on the home page; showPage skips rebuilding home while
   * they stay equal, and it is cleared whenever the metronome page is built.
   */
  private HomeRevision renderedHome;
  /**
   * Tap tempo state; back() replaces it so taps from an earlier visit do not join a new
   * measurement.
   */
  private MetroCore.TapTempo tap = new MetroCore.TapTempo();
  /**
   * Stops playback when the system broadcasts that audio is about to switch to the speaker, such
   * as when headphones are unplugged.
   */
  private final android.content.BroadcastReceiver noisy = new android.content.BroadcastReceiver() {
    @Override public void onReceive(Context context, android.content.Intent intent) { audio.stop(); }
  };
  private final android.media.AudioDeviceCallback devices = new android.media.AudioDeviceCallback() {
    // The first added-devices callback after registration lists devices already connected, so it
    // only sets receivedInitialDevices; later output devices that appear stop playback.
    @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
      if (receivedInitialDevices && java.util.Arrays.stream(added).anyMatch(AudioDeviceInfo::isSink)) audio.stop();
      receivedInitialDevices = true;
    }
    // Losing any output device stops playback, whether or not it was the initial callback.
    @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
      if (java.util.Arrays.stream(removed).anyMatch(AudioDeviceInfo::isSink)) audio.stop();
    }
  };
  /**
   * Main-thread handler used for the pulse loop and as the device callback's thread, so the
   * callbacks touch audio and views on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Refreshes the page about 30 times a second and reschedules itself only while the activity is
   * visible and audio is running, so the loop ends on its own when playback stops.
   */
  private final Runnable pulse = new Runnable() { @Override public void run() { refresh(); if (visible && audio.isRunning()) handler.postDelayed(this, 32); } };

  /**
   * Value holding three revision numbers with equality over all three fields, so showPage can tell
   * whether anything on the home page changed since it was last built.
   */
  private static final class HomeRevision extends RecordTag {
    private final long music, projects, companion;
    private HomeRevision(final long music, final long projects, final long companion) {
      this.music = music;
      this.projects = projects;
      this.companion = companion;
    }

    public long companion() { return companion; }
    @Override public final boolean equals(final Object object) { return sameAs(object); }
    @Override public final int hashCode() { return RecordMethods.hashLongs3(music, projects, companion); }

    public long music() { return music; }

    public long projects() { return projects; }

    @Override public final String toString() { return RecordMethods.toRecordString(fields(), HomeRevision.class, "music;projects;companion"); }

    private Object[] fields() {
      return new Object[]{music, projects, companion};
    }

    private boolean sameAs(final Object object) {
      if (!(object instanceof HomeRevision)) return false;
      final HomeRevision that = (HomeRevision)object;
      return this.music == that.music && this.projects == that.projects && this.companion == that.companion;
    }
  }

  /**
   * Restores settings with range checks, wires up audio and device listeners, builds the first
   * page and, for a practice launch, jumps straight to the metronome.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Only a fresh launch consumes a route; after recreation the saved metro flag decides the
    // page.
    if (saved == null) coldPage = PageRoute.takeLaunch(this);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    prefs = getSharedPreferences("metronome", MODE_PRIVATE);
    // Stored values are clamped to 30..300 BPM; a stored 500 loads as 300 and a missing value
    // gives 92.
    bpm = Math.max(30, Math.min(300, prefs.getInt("bpm", 92)));
    meter = prefs.getInt("meter", 4);
    // A stored meter not listed in MetroCore.METERS falls back to 4 so levels and meter pills stay
    // consistent.
    if (java.util.Arrays.stream(MetroCore.METERS).noneMatch(value -> value == meter)) meter = 4;
    sound = Math.max(0, Math.min(5, prefs.getInt("sound", 0)));
    volume = prefs.getFloat("volume", .65f); loadLevels();
    // Page and training settings come from the instance state, so only a recreated activity
    // resumes them.
    metroPage = saved != null && saved.getBoolean("metro");
    if (saved != null) {
      training = saved.getBoolean("training"); normalBars = saved.getInt("normal", 3);
      silentBars = saved.getInt("silent", 1);
    }
    // The application context keeps MetroAudio from holding the activity; audioChanged is called
    // whenever playback state changes.
    audio = new MetroAudio(getApplicationContext(), this::audioChanged);
    android.content.IntentFilter noisyFilter = new android.content.IntentFilter(
      AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    // From API 33 the receiver is registered as not exported, so only system broadcasts reach it.
    if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, noisyFilter, RECEIVER_NOT_EXPORTED);
    else registerReceiver(noisy, noisyFilter);
    getSystemService(AudioManager.class).registerAudioDeviceCallback(devices, handler);
    if (android.os.Build.VERSION.SDK_INT >= 33)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    showPage();
    // A practice BPM must be finite and within 30..300; it is rounded, so 91.6 becomes 92, and
    // anything else leaves the normal home start.
    double practiceBpm = getIntent().getDoubleExtra("practiceBpm", 0);
    if (Double.isFinite(practiceBpm) && practiceBpm >= 30 && practiceBpm <= 300) {
      practiceEntry = true; setBpm((int)Math.round(practiceBpm)); enter(false);
    }
  }

  /**
   * Runs before onResume for a reused activity, so clearing metroPage here lets onResume rebuild
   * the home page.
   */
  @Override protected void onNewIntent(android.content.Intent intent) {
    super.onNewIntent(intent);
    // A root-tab intent returns to the home page.
    if (intent.getBooleanExtra("rootTab", false)) {
      setIntent(intent);
      audio.stop();
      metroPage = false;
      practiceEntry = false;
      training = false;
    }
  }

  /**
   * Removing pending pulses before posting keeps only one pulse loop running when audio changes
   * repeatedly.
   */
  private void audioChanged() { refresh(); handler.removeCallbacks(pulse); if (visible && audio.isRunning()) handler.post(pulse); }
  /**
   * The first pulse always refreshes once; it only repeats if audio is running.
   */
  @Override protected void onStart() { super.onStart(); visible = true; handler.post(pulse); }
  /**
   * Re-reads the tempo and, when the home page is current, lets showPage rebuild it if its
   * revisions moved.
   */
  @Override protected void onResume() {
    super.onResume();
    // Same 30..300 clamp and default of 92 as onCreate.
    int updated = Math.max(30, Math.min(300, prefs.getInt("bpm", 92)));
    // Pick up a BPM saved elsewhere while this activity was hidden.
    if (updated != bpm) { bpm = updated; if (metroPage) refresh(); }
    if (!metroPage) showPage();
  }
  /**
   * Routing happens after resume so the first page is in place before the launch route opens
   * another screen or the metronome.
   */
  @Override protected void onPostResume() {
    super.onPostResume();
    // The route is cleared before use so it is followed only once, even if the activity resumes
    // again.
    PageRoute.Entry first = coldPage; coldPage = null;
    if (first != null) {
      // A metronome route with no content opens the metronome page; any other route is turned into
      // an intent by PageRoute.
      if ("metronome".equals(first.page()) && first.content() == null) {
        enter(false); return;
      }
      android.content.Intent destination = PageRoute.destination(this, first);
      if (destination != null) { startActivity(destination); return; }
    }
    // Records the current page only when no launch route was followed.
    rememberPage(metroPage ? "metronome" : "home", null);
  }
  /**
   * Playback never continues once the activity leaves the foreground.
   */
  @Override protected void onPause() { audio.stop(); super.onPause(); }
  /**
   * Clearing visible and the pending pulse ends the refresh loop until onStart posts it again.
   */
  @Override protected void onStop() { visible = false; audio.stop(); handler.removeCallbacks(pulse); super.onStop(); }
  /**
   * Undoes every registration made in onCreate and closes the audio engine; an open panel is
   * dismissed first so it does not outlive the activity.
   */
  @Override protected void onDestroy() { if (panel != null) panel.dismiss(); unregisterReceiver(noisy); getSystemService(AudioManager.class).unregisterAudioDeviceCallback(devices); audio.close(); super.onDestroy(); }
  /**
   * Saves page, training flag and bar counts; the tempo and sound settings are already in
   * preferences.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    state.putBoolean("metro", metroPage); state.putBoolean("training", training);
    state.putInt("normal", normalBars); state.putInt("silent", silentBars); super.onSaveInstanceState(state);
  }
  @Override public void onBackPressed() { back(); }
  /**
   * Three levels of back: a practice launch closes the activity, the metronome page returns home
   * with training off and a new tap tempo, and home moves the whole task to the background.
   */
  private void back() {
    if (practiceEntry) { audio.stop(); finish(); }
    else if (metroPage) { audio.stop(); metroPage = false; training = false; tap = new MetroCore.TapTempo(); showPage(); rememberPage("home", null); }
    else moveTaskToBack(true);
  }

  /**
   * Starts from MetroCore's defaults for the meter and overrides each beat with the value stored
   * under level_<meter>_<beat>, so every meter keeps its own levels; for meter 3 the keys are
   * level_3_0 to level_3_2.
   */
  private void loadLevels() {
    levels = MetroCore.defaultLevels(meter);
    for (int i = 0; i < meter; i++) levels[i] = prefs.getFloat("level_" + meter + "_" + i, levels[i]);
  }
  /**
   * Bundles the current settings for MetroAudio, including training and bar counts; it is built
   * fresh for every start or update.
   */
  private MetroCore.Config config() { return new MetroCore.Config(bpm, meter, sound, volume, levels, training, normalBars, silentBars); }
  /**
   * Persists tempo, meter, sound, volume and the current meter's levels, then hands the new config
   * to the audio engine so a running metronome picks up changes.
   */
  private void save() {
    SharedPreferences.Editor edit = prefs.edit().putInt("bpm", bpm).putInt("meter", meter).putInt("sound", sound).putFloat("volume", volume);
    for (int i = 0; i < meter; i++) edit.putFloat("level_" + meter + "_" + i, levels[i]);
    edit.apply(); audio.update(config());
  }
  /**
   * Clamps before saving, so pressing increase at 300 keeps 300 and decrease at 30 keeps 30.
   */
  private void setBpm(int value) { bpm = Math.max(30, Math.min(300, value)); save(); refresh(); }

  /**
   * Converts dp to pixels with rounding; at density 2.75, 48dp gives 132 px.
   */
  int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  private LinearLayout column() { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); return column; }

  private LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); return row; }

  /**
   * Base text view; the colour passes through ThemePalette so it adapts to the current theme.
   */
  private TextView text(String value, float size, int color, boolean bold) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
    view.setTextColor(ThemePalette.foreground(color));
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
  }

  private GradientDrawable background(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(ThemePalette.background(color)); drawable.setCornerRadius(dp(radius)); return drawable;
  }

  /**
   * Builds a tappable text view with a 48dp minimum height, the theme's ripple as foreground, and
   * accessibility reporting it as a Button.
   */
  private TextView button(String label, int text, int fill, Runnable action) {
    TextView view = text(label, 14, text, true); view.setGravity(Gravity.CENTER); view.setMinHeight(dp(48));
    view.setPadding(dp(8), dp(10), dp(8), dp(10)); view.setBackground(background(fill, 17));
    TypedValue touch = new TypedValue(); getTheme().resolveAttribute(android.R.attr.selectableItemBackground, touch, true);
    view.setForeground(getDrawable(touch.resourceId)); view.setFocusable(true); view.setClickable(true);
    view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, android.view.accessibility.AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(android.widget.Button.class.getName()); }
    });
    view.setOnClickListener(ignored -> action.run()); return view;
  }

  /**
   * Heights of zero or more are in dp; negative values pass through as MATCH_PARENT (-1) or
   * WRAP_CONTENT (-2).
   */
  private void add(LinearLayout parent, View view, int height, int top) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, height >= 0 ? dp(height) : height);
    layout.topMargin = dp(top); parent.addView(view, layout);
  }

  /**
   * Width here is a layout weight, not dp; the child gets zero width and takes its share of the
   * row.
   */
  private void weighted(LinearLayout parent, View view, int width, int left) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, width);
    layout.leftMargin = dp(left); parent.addView(view, layout);
  }

  private TextView centered(String value, float size, int color) {
    TextView view = text(value, size, color, false); view.setGravity(Gravity.CENTER); return view;
  }

  /**
   * Icon button whose content description is translated through L10n; the tint follows the theme's
   * ink colour.
   */
  private android.widget.ImageButton iconButton(int drawable, String description, int fill, Runnable action) {
    android.widget.ImageButton button = new android.widget.ImageButton(this);
    button.setImageResource(drawable);
    button.setImageTintList(android.content.res.ColorStateList.valueOf(ThemePalette.foreground(INK)));
    button.setBackground(background(fill, 17)); AndroidNavigation.feedback(button);
    button.setContentDescription(L10n.t(description)); button.setOnClickListener(ignored -> action.run());
    return button;
  }

  /**
   * Either refreshes the home page through HomeScreen or builds the metronome page from scratch,
   * then refreshes it.
   */
  private void showPage() {
    if (!metroPage) {
      MusicStore store = MusicStore.get(this);
      ProjectStore projects = store.projectStore();
      // A missing project store counts as revision -1, so its later appearance still changes the
      // revision and rebuilds home.
      HomeRevision next = new HomeRevision(store.revision(), projects == null ? -1L : projects.revision(), CompanionStore
        .homeRevision());
      // HomeScreen gets a callback that opens the metronome without starting playback.
      if (!next.equals(renderedHome)) { new HomeScreen(this, () -> enter(false)); renderedHome = next; }
      return;
    }
    // Old view references are dropped before rebuilding so refresh never updates views from a
    // discarded tree.
    renderedHome = null; playButton = null; tapButton = null; trainingButton = null; status = null;
    bpmLabel = null; mechanism = null; tempoSlider = null;
    FrameLayout activityRoot = new FrameLayout(this);
    activityRoot.setBackground(AppBackground.get(this).drawable(ThemePalette.background(
      metroPage ? PAPER_LIGHT : android.graphics.Color.WHITE)));
    // Pads the root by the system bar and cutout insets; API 30 and later use the typed insets,
    // older versions the system window insets.
    activityRoot.setOnApplyWindowInsetsListener((host, insets) -> {
      if (android.os.Build.VERSION.SDK_INT >= 30) {
        android.graphics.Insets bars = insets.getInsets(android.view.WindowInsets.Type.systemBars()
          | android.view.WindowInsets.Type.displayCutout());
        host.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else host.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });

    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
    // Cap the content width on large screens.
    int width = Math.min(getResources().getDisplayMetrics().widthPixels, dp(metroPage ? 520 : 700));
    activityRoot.addView(scroll, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    body = column();
    body.setBackgroundColor(ThemePalette.background(metroPage ? PAPER_LIGHT : android.graphics.Color.WHITE));
    // A custom background gets a 12dp margin around the scroll content so it shows at the edges.
    if (!AppBackground.get(this).id().isEmpty()) scroll.setPadding(dp(12), dp(12), dp(12), dp(12));
    body.setPadding(dp(20), dp(8), dp(20), dp(24));
    scroll.addView(body);
    buildMetro();
    FloatingPlayer.attach(this, activityRoot);
    setContentView(activityRoot);
    // Requests insets again because the listener was attached to a new root after the previous
    // dispatch.
    activityRoot.requestApplyInsets();
    refresh();
  }

  /**
   * Switches to the metronome page and records it as the current page; playback starts only when
   * asked.
   */
  private void enter(boolean start) {
    // Guide playback and metronome playback do not run together.
    if (PlaybackService.current != null) PlaybackService.current.pause();
    metroPage = true; showPage();
    rememberPage("metronome", null);
    if (start) audio.start(config());
  }

  /**
   * Translates the template first, then replaces {0}, {1} and so on in order, so a template with
   * {0} and {1} given 3 and 1 reads with 3 and 1 in their places.
   */
  private String fmt(String template, Object... args) {
    String text = L10n.t(template);
    for (int i = 0; i < args.length; i++) text = text.replace("{" + i + "}", String.valueOf(args[i]));
    return text;
  }

  /**
   * Translucent rounded card with a 1dp light stroke; tinted cards use a diagonal two-colour
   * gradient instead of a flat fill.
   */
  private GradientDrawable glass(int radius, boolean tinted) {
    GradientDrawable drawable = tinted ? new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[] { ThemePalette.background(0xb8ffffff), ThemePalette.background(0x99ebd4b3) }) : new GradientDrawable();
    if (!tinted) drawable.setColor(ThemePalette.background(0x8fffffff));
    drawable.setCornerRadius(dp(radius));
    drawable.setStroke(Math.max(1, dp(1)), 0xccffffff); return drawable;
  }

  /**
   * Draws a small icon on a 24-unit grid scaled to the view width; the name is stored as the tag
   * so refresh can tell which icon a slot shows.
   */
  private android.view.View glyph(String name, int color, int size) {
    android.view.View view = new android.view.View(this) {
      final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(final android.graphics.Canvas cv) {
        final float s = getWidth() / 24f; cv.scale(s, s); p.setColor(color); p.setStyle(android.graphics.Paint.Style.FILL);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND); p.setStrokeWidth(1.8f);
        // Unknown names, including "chev", fall to the default branch, which draws a
        // right-pointing chevron.
        switch (name) {
          case "tap": p.setStyle(android.graphics.Paint.Style.STROKE);
            cv.drawArc(5f, 1.5f, 19f, 12f, 190, 160, false, p); p.setStyle(android.graphics.Paint.Style.FILL);
            final android.graphics.Path hand = new android.graphics.Path();
            hand.moveTo(9f, 8f); hand.lineTo(9f, 3.5f); hand.quadTo(9f, 2f, 10.5f, 2f); hand.quadTo(12f, 2f, 12f, 3.5f);
            hand.lineTo(12f, 9f); hand.lineTo(15.5f, 10f); hand.quadTo(17.5f, 10.4f, 18f, 12f);
            hand.lineTo(19f, 17f); hand.quadTo(19f, 21f, 15f, 22f); hand.lineTo(11.5f, 22f);
            hand.quadTo(9.5f, 22f, 8.5f, 20.5f); hand.lineTo(5f, 15f); hand.quadTo(4.5f, 13.5f, 6f, 13.2f);
            hand.quadTo(7.5f, 13f, 9f, 15f); hand.close(); cv.drawPath(hand, p); break;
          case "play": final android.graphics.Path path = new android.graphics.Path(); path.moveTo(6, 3); path.lineTo(20, 12);
            path.lineTo(6, 21); path.close(); cv.drawPath(path, p); break;
          case "stop": cv.drawRoundRect(5, 5, 19, 19, 2.5f, 2.5f, p); break;
          case "note": cv.drawOval(4, 15, 11, 21, p); cv.drawRect(9.3f, 3, 11, 18, p);
            final android.graphics.Path flag = new android.graphics.Path(); flag.moveTo(10.5f, 3); flag.cubicTo(13, 5, 18, 6, 18, 11);
            flag.cubicTo(16.5f, 8.5f, 13.5f, 8.5f, 10.5f, 8); flag.close(); cv.drawPath(flag, p); break;
          case "notes": for (int i = 0; i < 3; i++) { float x = i * 6f; cv.drawOval(1 + x, 15 - (i == 1 ? 3 : 0), 6 + x, 19.5f - (i == 1 ? 3 : 0), p); cv.drawRect(5.2f + x, 5 - (i == 1 ? 3 : 0), 6.3f + x, 17 - (i == 1 ? 3 : 0), p); } cv.drawRect(5.2f, 5, 17.5f, 7, p); break;
          // Both speaker names share the body; the plain one adds two arcs and the slashed one a
          // diagonal line.
          case "speaker": case "speaker.slash": final android.graphics.Path speaker = new android.graphics.Path(); speaker.moveTo(2, 9); speaker.lineTo(6, 9);
            speaker.lineTo(11, 4.5f); speaker.lineTo(11, 19.5f); speaker.lineTo(6, 15); speaker.lineTo(2, 15); speaker.close(); cv.drawPath(speaker, p);
            p.setStyle(android.graphics.Paint.Style.STROKE); if (name.equals("speaker")) { cv.drawArc(11, 7.5f, 17, 16.5f, -60, 120, false, p); cv.drawArc(11, 4.5f, 21, 19.5f, -60, 120, false, p); } else cv.drawLine(3, 21, 21, 3, p); break;
          case "check": p.setStyle(android.graphics.Paint.Style.STROKE); p.setStrokeWidth(2.2f); cv.drawCircle(12, 12, 9.5f, p); cv.drawLine(7.5f, 12.5f, 10.5f, 15.5f, p); cv.drawLine(10.5f, 15.5f, 16.5f, 8.5f, p); break;
          case "sliders": p.setStyle(android.graphics.Paint.Style.STROKE); cv.drawLine(3, 7, 21, 7, p); cv.drawLine(3, 17, 21, 17, p); p.setStyle(android.graphics.Paint.Style.FILL); cv.drawCircle(15, 7, 3, p); cv.drawCircle(8, 17, 3, p); break;
          default: p.setStyle(android.graphics.Paint.Style.STROKE); p.setStrokeWidth(2.6f); cv.drawLine(9, 4, 16, 12, p); cv.drawLine(16, 12, 9, 20, p); break;
        }
      }
    };
    view.setMinimumWidth(dp(size)); view.setMinimumHeight(dp(size)); view.setTag(name); return view;
  }

  /**
   * Same size rule as add(): non-negative values in dp, negative values as layout constants.
   */
  private LinearLayout.LayoutParams box(int width, int height) { return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height); }
  /**
   * Text without font padding so tight rows line up; with no face given, bold picks the bold
   * sans-serif style.
   */
  private TextView plain(String value, float size, int color, boolean bold, Typeface face) {
    TextView view = text(value, size, color, false); view.setIncludeFontPadding(false);
    view.setTypeface(face == null ? Typeface.create("sans-serif", bold ? 1 : 0) : face); return view;
  }
  /**
   * Builds a typeface of an exact numeric weight, such as 500, from the family's normal style.
   */
  private Typeface weight(String family, int weight) { return Typeface.create(Typeface.create(family, Typeface.NORMAL), weight, false); }
  /**
   * Builds the metronome page top to bottom: title bar, tempo number, note line, mechanism with
   * tempo buttons, tempo slider, meter pills, quick actions, practice cards, status line and
   * motto.
   */
  private void buildMetro() {
    // Clears the backgrounds set in showPage and paints the page background on the root frame, two
    // levels above body.
    body.setPadding(dp(13), dp(4), dp(13), dp(8)); body.setClipToPadding(false); body.setBackground(null);
    ((android.view.View)body.getParent()).setBackground(null);
    ((android.widget.FrameLayout)((android.view.View)body.getParent()).getParent())
      .setBackground(AppBackground.get(this).id().isEmpty() ? PracticeToolUi.paper(this,
        ThemePalette.background(PAPER_LIGHT), ThemePalette.background(PAPER_DARK), false)
        : AppBackground.get(this).drawable(ThemePalette.background(PAPER_LIGHT)));

    // Shared title bar: back button plus the centered page title.
    android.widget.FrameLayout back = PracticeToolUi.back(this, L10n.t("返回首页"),
      PracticeToolUi.tint(), IosUi.glass(), this::back);
    // Centred title block of the page name above a spaced small caption.
    LinearLayout brand = column();
    brand.setGravity(Gravity.CENTER);
    brand.addView(plain(L10n.t("节拍器"), 17, INK, true, null), box(-2, -2));
    TextView eyebrow = plain("M E T R O N O M E", 8, MUTED, false, Typeface.SERIF);
    eyebrow.setGravity(Gravity.CENTER);
    brand.addView(eyebrow, box(-2, -2));
    android.widget.FrameLayout titleBar = PracticeToolUi.titleBar(this, brand, back, null);
    LinearLayout.LayoutParams titleRow = box(-1, 54);
    // Negative margins cancel body's 13dp side padding so the title bar spans the full width.
    titleRow.setMargins(-dp(13), 0, -dp(13), 0);
    body.addView(titleBar, titleRow);

    // The mechanism height follows the screen height, clamped to 112..158dp,
    // and shrinks on narrow phones at normal text scale.
    float heightDp = getResources().getConfiguration().screenHeightDp;
    boolean largeText = getResources().getConfiguration().fontScale >= 1.3f;
    boolean narrowPhone = !largeText
      && getResources().getConfiguration().screenWidthDp <= 380;
    int mechanismHeight = Math.round(Math.max(112, Math.min(158, heightDp * .490f - 231)));
    // On a narrow phone 141 becomes 115, and the result never drops below 105.
    if (narrowPhone) mechanismHeight = Math.max(105, mechanismHeight - 26);

    bpmLabel = centered(Integer.toString(bpm), 62, INK);
    bpmLabel.setIncludeFontPadding(false); bpmLabel.setTypeface(weight("serif", 500));
    add(body, bpmLabel, -2, 17);

    noteRow = row(); noteRow.setGravity(Gravity.CENTER);
    noteRow.addView(glyph("note", ThemePalette.foreground(INK), 14), box(14, 14));
    Typeface labelFont = weight("sans-serif", 500);
    android.widget.FrameLayout labelSlot = new android.widget.FrameLayout(this);
    trainingStatusSpace = new android.widget.FrameLayout(this);
    noteLabel = plain("", 15, INK, false, labelFont);
    // All three status texts sit on top of each other in one frame; while training they are
    // invisible but still take space, keeping noteLabel from changing width as status changes.
    for (String warmedTrainingLabel : new String[] {
      TRAINING_READY, TRAINING_SILENT, TRAINING_AUDIBLE
    }) {
      trainingStatusSpace.addView(plain(L10n.t(warmedTrainingLabel), 15, INK,
        false, labelFont), new android.widget.FrameLayout.LayoutParams(-2, -2));
    }
    // This only reserves space. It is hidden from accessibility so screen
    // readers announce just the current status.
    trainingStatusSpace.setImportantForAccessibility(
      android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    labelSlot.addView(trainingStatusSpace, new android.widget.FrameLayout.LayoutParams(
      -2, -2));
    labelSlot.addView(noteLabel, new android.widget.FrameLayout.LayoutParams(-2, -2,
      Gravity.CENTER));
    LinearLayout.LayoutParams noteText = box(-2, -2); noteText.leftMargin = dp(6);
    noteRow.addView(labelSlot, noteText);
    add(body, noteRow, -2, 6);

    android.widget.FrameLayout mechanismHolder = new android.widget.FrameLayout(this);
    mechanism = new MechanismView(this);
    mechanismHolder.addView(mechanism, new android.widget.FrameLayout.LayoutParams(-1, -1));
    // The tempo buttons step by one BPM through setBpm, which clamps and saves.
    android.widget.ImageButton decrease = iconButton(R.drawable.ic_remove, "减速", 0xbfffffff,
      () -> setBpm(bpm - 1));
    android.widget.ImageButton increase = iconButton(R.drawable.ic_add, "加速", 0xbfffffff,
      () -> setBpm(bpm + 1));
    // Both buttons get round backgrounds and an elevation chosen for dark or light theme,
    // replacing the background iconButton set.
    for (android.widget.ImageButton wheel : new android.widget.ImageButton[] { decrease, increase }) {
      android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
      circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
      circle.setColor(ThemePalette.dark() ? 0xff33312d : 0xc0ffffff);
      circle.setStroke(Math.max(1, dp(1)), ThemePalette.dark() ? 0x33ffffff : 0xe6ffffff);
      wheel.setBackground(circle); wheel.setElevation(dp(4));
      wheel.setImageTintList(android.content.res.ColorStateList.valueOf(ThemePalette.foreground(INK)));
    }
    android.widget.FrameLayout.LayoutParams previous = new android.widget.FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL);
    previous.leftMargin = dp(4); android.widget.FrameLayout.LayoutParams next = new android.widget.FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL);
    next.rightMargin = dp(4); mechanismHolder.addView(decrease, previous); mechanismHolder.addView(increase, next);
    add(body, mechanismHolder, mechanismHeight, 6);

    LinearLayout scale = column(); final int track = dp(26);
    tempoSlider = tempoTrack(track);
    add(scale, tempoSlider, 44, 0);
    // The tick row is inset by the same track margin as the rail so labels line up with its ends.
    LinearLayout ticks = row(); ticks.setPadding(track, 0, track, 0);
    // Ten labels from 30 to 300 in steps of 30, with an equal-weight spacer between each pair so
    // they spread across the rail.
    for (int index = 0; index < 10; index++) {
      if (index > 0) ticks.addView(new View(this), new LinearLayout.LayoutParams(
        0, 1, 1));
      ticks.addView(plain(Integer.toString(30 + index * 30), 7, MUTED, false, null),
        box(-2, -2));
    }
    add(scale, ticks, -2, 2);
    // Negative side margins let the slider use the full width; the top gap is 4dp on narrow phones
    // and 11dp otherwise.
    LinearLayout.LayoutParams scaleLayout = box(-1, -2); scaleLayout.setMargins(-dp(13), dp(narrowPhone ? 4 : 11), -dp(13), 0); body.addView(scale, scaleLayout);

    meterRow = row();
    meterRow.setBackground(new android.graphics.drawable.InsetDrawable(
      glassCapsule(), 0, dp(4), 0, dp(4)));
    meterRow.setPadding(dp(3), 0, dp(3), 0);
    // One equal-width pill per supported meter; 6 is shown as 6/8 and the others as n/4.
    for (int candidate : MetroCore.METERS) {
      final int value = candidate;
      TextView pill = plain(value == 6 ? "6/8" : value + "/4", 17, INK,
        false, null);
      pill.setGravity(Gravity.CENTER);
      com.garretro.takeandjam.IosUi.describe(pill, (value == 6 ? "6/8" : value + "/4")
        + L10n.t(" 拍号"));
      android.graphics.drawable.GradientDrawable selectedPill =
        new android.graphics.drawable.GradientDrawable();
      selectedPill.setCornerRadius(dp(20));
      // The selected look is fixed when the page is built, which is why changing meter rebuilds
      // the page.
      selectedPill.setColor(value == meter ? com.garretro.takeandjam.IosUi.cardBg() : 0);
      pill.setBackground(new android.graphics.drawable.InsetDrawable(
        selectedPill, 0, dp(6), 0, dp(6)));
      if (value == meter) pill.setTypeface(weight("sans-serif", 500));
      // Choosing another meter stops playback, loads that meter's stored levels, saves them and
      // rebuilds the page; choosing the current one does nothing.
      pill.setOnClickListener(ignored -> {
        if (value == meter) return;
        audio.stop(); meter = value; loadLevels(); save(); showPage();
      }); pill.setFocusable(true); pill.setSelected(value == meter);
      AndroidNavigation.feedback(pill, 20);
      LinearLayout.LayoutParams equalSegment = new LinearLayout.LayoutParams(0, dp(44), 1);
      meterRow.addView(pill, equalSegment);
    }
    add(body, meterRow, 44, 24);

    LinearLayout quickRow = row(); quickRow.setGravity(Gravity.CENTER);
    LinearLayout sound = actionCard("speaker", L10n.t("声音与音量"), L10n.t("设置每拍强弱"), this::soundPanel);
    LinearLayout tapTempo = actionCard("tap", L10n.t("点击测速"), L10n.t("连续点击至少三次"), () -> {
      // Tap times are taken from elapsedRealtimeNanos in seconds; only a positive measurement
      // changes the tempo and shows the result under the card.
      int measured = tap.tap(SystemClock.elapsedRealtimeNanos() / 1e9); if (measured > 0) { setBpm(measured); tapSub.setText(fmt("测速结果 · {0} BPM", measured)); } });
    // actionCard puts the icon first and a text column second, whose second child is the subtitle;
    // this lookup depends on that order.
    tapSub = (TextView)((LinearLayout)tapTempo.getChildAt(1)).getChildAt(1); tapTempo.setContentDescription(L10n.t("点击测速，连续点击至少三次"));
    playHolder = column(); playHolder.setGravity(Gravity.CENTER);
    android.graphics.drawable.GradientDrawable playCard = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[] { 0xff8a4519, WOOD_DARK });
    playCard.setCornerRadius(dp(17)); playCard.setStroke(Math.max(1, dp(1)), 0x3dffffff); playHolder.setBackground(playCard); playHolder.setElevation(dp(3));
    playHolder.addView(glyph("play", PAPER, 20), box(20, 20));
    playText = plain(L10n.t("开始节拍"), 11, PAPER, true, null); playText.setTextColor(PAPER);
    LinearLayout.LayoutParams action = box(-2, -2); action.topMargin = dp(6); playHolder.addView(playText, action);
    com.garretro.takeandjam.IosUi.describe(playHolder, playText.getText().toString());
    // The play card toggles playback and refreshes at once rather than waiting for the audio
    // callback.
    com.garretro.takeandjam.IosUi.press(playHolder, () -> { if (audio.isRunning()) audio.stop(); else audio.start(config()); refresh(); });
    // playButton points at the same text as playText; refresh uses the holder's first child, the
    // icon, to switch between play and stop.
    playButton = playText; playHolder.setTag("metroPlay");
    LinearLayout.LayoutParams soundWeight = new LinearLayout.LayoutParams(0, dp(68), 1);
    // The play card has a fixed 86dp width while the two side cards share the rest equally.
    LinearLayout.LayoutParams playWeight = new LinearLayout.LayoutParams(dp(86), dp(68));
    LinearLayout.LayoutParams tapWeight = new LinearLayout.LayoutParams(0, dp(68), 1);
    playWeight.leftMargin = dp(8); playWeight.rightMargin = dp(8);
    quickRow.addView(sound, soundWeight); quickRow.addView(playHolder, playWeight); quickRow.addView(tapTempo, tapWeight);
    add(body, quickRow, largeText ? 100 : 88, 0);

    LinearLayout practiceHeader = row(); practiceHeader.addView(plain(L10n.t("练习模式"), 17, INK, true, null), new LinearLayout.LayoutParams(0, -2, 1)); practiceHeader.addView(plain(L10n.t("让节奏成为本能"), 12, MUTED, false, null)); add(body, practiceHeader, -2, 6);
    LinearLayout practices = row(); practices.setGravity(Gravity.CENTER);
    trainingCard = practiceCard(false, "note", L10n.t("节拍练习"), L10n.t("静音训练 · 练习内心节奏"), "sliders", this::trainingPanel);
    // Opening drum practice stops the metronome and passes the current tempo on; the subtitle asks
    // for another meter when the meter is 2 or below.
    LinearLayout drums = practiceCard(true, "notes", L10n.t("鼓机练习"), L10n.t(meter <= 2 ? "请选择 3/4、4/4 或 6/8" : "多种风格 · 一起律动"), "chev", () -> { audio.stop(); startActivity(new android.content.Intent(this, InstrumentActivity.class).putExtra("instrument", 7).putExtra("bpm", bpm).putExtra("metronomePractice", true)); });
    drums.setTag("metroDrums");
    // With large text the practice cards wrap their content instead of filling the row height.
    LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, largeText ? -2 : -1, 1); LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, largeText ? -2 : -1, 1); right.leftMargin = dp(10);
    // With large text the cards wrap their content but keep a minimum height.
    if (largeText) {
      trainingCard.setMinimumHeight(dp(106));
      drums.setMinimumHeight(dp(106));
    }
    practices.addView(trainingCard, left); practices.addView(drums, right); add(body, practices, largeText ? -2 : 88, 8);
    // practiceCard adds icon, text column and arrow in that order; the title and subtitle are
    // taken from the column so refresh can rewrite them.
    trainTitle = (TextView)((LinearLayout)trainingCard.getChildAt(1)).getChildAt(0); trainSub = (TextView)((LinearLayout)trainingCard.getChildAt(1)).getChildAt(1);
    status = plain("", 11, MUTED, false, null);
    status.setGravity(Gravity.CENTER);
    add(body, status, -2, 8);
    // Flexible spacer pushes the motto to the bottom.
    android.view.View spacer = new android.view.View(this);
    // Zero height with weight 1 makes this spacer take any leftover height, pushing the motto down
    // when the content is shorter than the screen.
    body.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));
    TextView motto = plain("GOOD TIMING BRINGS GREAT MUSIC", 8, MUTED, false, weight("serif", 500));
    motto.setLetterSpacing(.19f); motto.setAlpha(.7f); motto.setGravity(Gravity.CENTER);
    add(body, motto, -2, 12);
    motto.setPadding(0, 0, 0, dp(20));
  }

  /**
   * Rounded backdrop for the meter pills, with fill and stroke chosen by theme.
   */
  private android.graphics.drawable.GradientDrawable glassCapsule() {
    android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
    d.setCornerRadius(dp(20)); d.setColor(ThemePalette.dark() ? 0x42ffffff : 0x12401c0d);
    d.setStroke(Math.max(1, dp(1)), ThemePalette.dark() ? 0x21ffffff : 0x45ffffff); return d;
  }

  /**
   * Compact glass card with icon, bold title and small subtitle; the whole card is clickable and
   * reads title and subtitle together.
   */
  private LinearLayout actionCard(String icon, String title, String subtitle, Runnable action) {
    LinearLayout card = row(); card.setPadding(dp(9), 0, dp(9), 0); card.setGravity(Gravity.CENTER); card.setBackground(glass(17, false));
    card.addView(glyph(icon, ThemePalette.foreground(WOOD), 20), box(20, 20));
    LinearLayout text = column(); text.addView(plain(title, 10, INK, true, null), box(-2, -2));
    TextView sub = plain(subtitle, 7, MUTED, false, null); LinearLayout.LayoutParams second = box(-2, -2); second.topMargin = dp(3); text.addView(sub, second);
    LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, -2, 1); weight.leftMargin = dp(7); card.addView(text, weight);
    card.setClickable(true); card.setFocusable(true); card.setOnClickListener(ignored -> action.run()); card.setContentDescription(title + "，" + subtitle);
    AndroidNavigation.feedback(card, 17); return card;
  }

  /**
   * Practice card in two looks: the selected one draws artwork under a dark gradient with light
   * text, the other a light gradient with ink text.
   */
  private LinearLayout practiceCard(boolean selected, String icon, String title, String subtitle, String affordance, Runnable action) {
    LinearLayout card = row(); card.setPadding(dp(13), 0, dp(13), 0); card.setGravity(Gravity.CENTER_VERTICAL);
    int foreground = selected ? 0xffffffff : INK;
    if (selected) {
      final android.graphics.Bitmap image = IosArtwork.load(this, "MetronomeDrumCard");
      card.setBackground(new android.graphics.drawable.Drawable() {
        final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG
          | android.graphics.Paint.FILTER_BITMAP_FLAG);
        final android.graphics.Path clip = new android.graphics.Path();
        // Alpha and colour filters are ignored, so this background always draws at full strength.
        @Override public void setAlpha(final int alpha) {}
        @Override public void setColorFilter(final android.graphics.ColorFilter filter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        // Clips the artwork and gradient to the rounded shape, restores the canvas, then draws the
        // border; the half-pixel inset keeps the 1px stroke inside the bounds.
        @Override public void draw(final android.graphics.Canvas cv) {
          final android.graphics.RectF rect = new android.graphics.RectF(getBounds());
          clip.reset(); clip.addRoundRect(rect, dp(19), dp(19), android.graphics.Path.Direction.CW);
          final int save = cv.save(); cv.clipPath(clip); IosArtwork.draw(cv, image, rect, true, p);
          p.setShader(new android.graphics.LinearGradient(rect.left, 0, rect.right, 0, 0xc2000000, 0x2e0a0f1a,
            android.graphics.Shader.TileMode.CLAMP)); cv.drawRect(rect, p); p.setShader(null); cv.restoreToCount(save);
          p.setStyle(android.graphics.Paint.Style.STROKE); p.setStrokeWidth(Math.max(1, dp(1))); p.setColor(0xccffffff);
          rect.inset(.5f, .5f); cv.drawRoundRect(rect, dp(19), dp(19), p); p.setStyle(android.graphics.Paint.Style.FILL);
        }
      });
    } else {
      GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { 0xb8ffffff, 0x99ebd4b3 });
      fill.setCornerRadius(dp(19)); fill.setStroke(Math.max(1, dp(1)), 0xccffffff);
      card.setBackground(fill);
    }
    View symbol = glyph(icon, selected ? 0xffa6c9ff : ThemePalette.foreground(WOOD), 25);
    symbol.setTag("icon");
    card.addView(symbol, box(25, 25));
    LinearLayout text = column(); text.addView(plain(title, 14, foreground, true, null), box(-2, -2));
    TextView sub = plain(subtitle, 8, foreground, false, null); sub.setAlpha(.72f);
    LinearLayout.LayoutParams second = box(-2, -2); second.topMargin = dp(3); text.addView(sub, second);
    LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, -2, 1); weight.leftMargin = dp(10); card.addView(text, weight);
    View arrow = glyph(affordance.equals("chev") ? "chev" : affordance, foreground, 14); arrow.setAlpha(.72f);
    card.addView(arrow, box(14, 14));
    card.setClickable(true); card.setFocusable(true); card.setOnClickListener(ignored -> action.run()); card.setContentDescription(title + "，" + subtitle);
    card.setElevation(dp(2)); AndroidNavigation.feedback(card, 19); return card;
  }

  private SeekBar tempoSlider;

  /**
   * Slider whose rail is drawn by hand: a grey track between the side margins and a blue part up
   * to the thumb, over a transparent progress drawable.
   */
  private SeekBar tempoTrack(final int track) {
    SeekBar bar = new SeekBar(this) {
      private final android.graphics.Paint rail = new android.graphics.Paint(
        android.graphics.Paint.ANTI_ALIAS_FLAG);
      @Override protected synchronized void onDraw(final android.graphics.Canvas cv) {
        final float y = getHeight() / 2f, radius = dp(3);
        // Thumb offset is content width times progress over max; with 300 px of content at 135 of
        // 270 the blue part ends 150 px past the left padding.
        final float fraction = (float)((getWidth() - getPaddingLeft() - getPaddingRight()) * getProgress()) / getMax();
        final float thumb = getPaddingLeft() + fraction;
        rail.setColor(ThemePalette.dark() ? 0xff56545a : 0xffd7d4ca);
        cv.drawRoundRect(track, y - radius, getWidth() - track, y + radius, radius, radius, rail);
        rail.setColor(BLUE); cv.drawRoundRect(track, y - radius, thumb, y + radius, radius, radius, rail);
        super.onDraw(cv);
      }
    };
    // Progress holds bpm - 30 with max 270, so the slider covers 30..300 BPM.
    slider(bar, L10n.t("速度，拍每分钟"), 270, bpm - 30, value -> setBpm(value + 30));
    PracticeToolUi.styleSlider(bar, BLUE); bar.setProgressDrawable(new android.graphics.drawable.ColorDrawable(
      android.graphics.Color.TRANSPARENT)); bar.setPadding(track + dp(19), 0, track + dp(19), 0);
    return bar;
  }

  /**
   * Convenience form that creates a plain SeekBar.
   */
  private SeekBar slider(String label, int maximum, int value, IntConsumer change) { return slider(new SeekBar(this), label, maximum, value, change); }
  private SeekBar slider(SeekBar slider, String label, int maximum, int value, IntConsumer change) {
    slider.setMax(maximum); slider.setProgress(value); slider.setContentDescription(label);
    slider.setProgressTintList(android.content.res.ColorStateList.valueOf(ThemePalette.foreground(BLUE)));
    slider.setThumbTintList(android.content.res.ColorStateList.valueOf(ThemePalette.foreground(BLUE)));
    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Only user moves reach the callback, so refresh setting the progress in code does not feed
      // back into setBpm.
      @Override public void onProgressChanged(SeekBar view, int progress, boolean user) { if (user) change.accept(progress); }
      @Override public void onStartTrackingTouch(SeekBar view) {}
      @Override public void onStopTrackingTouch(SeekBar view) {}
    }); return slider;
  }

  /**
   * Updates the current page's views in place from the current settings and audio state; the pulse
   * loop calls it about every 32 ms during playback.
   */
  private void refresh() {
    // Called from audio callbacks that can arrive before the first page is built.
    if (audio == null || body == null) return;
    if (!metroPage) {
      // On the home page only a view tagged quickStart is touched, enabled once the audio engine
      // is ready.
      View quickStart = body.findViewWithTag("quickStart");
      if (quickStart != null) quickStart.setEnabled(audio.isReady());
      return;
    }
    // A null bpmLabel means the metronome views are not built yet.
    if (bpmLabel == null) return;
    bpmLabel.setText(getString(R.string.bpm_number, bpm));
    bpmLabel.setContentDescription(L10n.t("速度 ") + bpm + L10n.t(" 拍每分钟"));
    // Setting only on a mismatch avoids needless slider redraws every pulse.
    if (tempoSlider.getProgress() != bpm - 30) tempoSlider.setProgress(bpm - 30);
    boolean ready = audio.isReady();
    playHolder.setEnabled(ready);
    // While audio is not ready the play card is disabled and drawn at half opacity.
    playHolder.setAlpha(ready ? 1f : .5f);
    playText.setText(L10n.t(audio.isRunning() ? "停止节拍" : "开始节拍"));
    // Swaps the icon only when it does not match the state: running with a play icon gives true ==
    // true, so the stop icon is put in its place.
    if (!"stop".equals(playHolder.getChildAt(0).getTag()) == audio.isRunning()) {
      playHolder.removeViewAt(0);
      playHolder.addView(glyph(audio.isRunning() ? "stop" : "play", PAPER, 20),
        0, box(20, 20));
    }
    playHolder.setContentDescription(playText.getText());
    MetroAudio.Position position = audio.position();
    mechanism.setLevels(levels);
    // While running, the mechanism uses the tempo reported by the audio position, so a tempo
    // change shows once the audio applies it; stopped, it shows the set tempo.
    mechanism.update(meter, audio.isRunning() && position.bpm > 0 ? position.bpm : bpm, position,
      audio.isRunning());
    // While training, the hidden labels keep the widest status's space.
    trainingStatusSpace.setVisibility(training ? android.view.View.INVISIBLE
      : android.view.View.GONE);
    String label = !audio.isRunning() ? TRAINING_READY : position.silent ? TRAINING_SILENT : TRAINING_AUDIBLE;
    // Outside training the line names the note value, with a special text for 6/8; in training it
    // shows ready, silent or audible status.
    noteLabel.setText(L10n.t(!training ? meter == 6 ? "四分音符 · 每小节六个八分音符" : "四分音符"
      : label));
    // The note icon turns into a crossed speaker only during a silent bar in running training.
    String noteIcon = training && audio.isRunning() && position.silent ? "speaker.slash" : "note";
    if (!noteIcon.equals(noteRow.getChildAt(0).getTag())) {
      noteRow.removeViewAt(0);
      noteRow.addView(glyph(noteIcon, ThemePalette.foreground(INK), 14), 0,
        box(14, 14));
    }
    String sourceError = audio.error();
    if (sourceError != null) {
      // An audio error is shown in red, translated by L10n.theory.
      status.setTextColor(0xffd93025); status.setText(L10n.theory(sourceError));
    } else {
      status.setTextColor(ThemePalette.foreground(MUTED));
      // With no error the line says sound is being prepared until ready, then notes a pending
      // tempo: playing at 92 after moving to 100, position.bpm stays 92 and the line says 100
      // applies from the next bar.
      status.setText(!audio.isReady() ? L10n.t("正在准备声音…")
        : audio.isRunning() && position.bpm > 0 && position.bpm != bpm
          ? fmt("下一小节应用 {0} BPM", bpm) : "");
    }
    trainTitle.setText(L10n.t(training ? "练习已开启" : "节拍练习"));
    trainSub.setText(training ? fmt("响 {0} · 静 {1} 小节", normalBars, silentBars)
      : L10n.t("静音训练 · 练习内心节奏"));
    trainingCard.setContentDescription(trainTitle.getText() + "，" + trainSub.getText());
    trainingCard.setSelected(training);
    // The training card's first child is its icon; it becomes a check while training and goes back
    // to a note when off.
    String trainingIcon = training ? "check" : "note"; android.view.View oldIcon = trainingCard.getChildAt(0);
    if (!trainingIcon.equals(oldIcon.getTag())) { trainingCard.removeViewAt(0); android.view.View icon = glyph(trainingIcon, ThemePalette.foreground(WOOD), 25); trainingCard.addView(icon, 0, box(25, 25)); }
  }

  /**
   * Padded column used as the body of each settings panel.
   */
  private LinearLayout formContent() {
    LinearLayout content = column(); content.setPadding(dp(18), dp(38), dp(18), dp(22));
    return content;
  }

  private LinearLayout formCard() {
    LinearLayout card = column(); card.setBackground(com.garretro.takeandjam.IosUi.shape(this,
      com.garretro.takeandjam.IosUi.cardBg(), 20)); card.setPadding(dp(16), 0, dp(16), 0);
    return card;
  }

  /**
   * One-pixel separator between rows of a form card.
   */
  private void formDivider(LinearLayout card) {
    View divider = new View(this); divider.setBackgroundColor(com.garretro.takeandjam.IosUi.separator());
    card.addView(divider, new LinearLayout.LayoutParams(-1, 1));
  }

  /**
   * Pill-shaped accent button for panels, at least 44dp high, with a 5dp inset above and below its
   * fill.
   */
  private TextView formAction(String label, Runnable action) {
    TextView actionButton = com.garretro.takeandjam.IosUi.weighted(this, label, 15,
      PracticeToolUi.tint(), 600);
    actionButton.setGravity(Gravity.CENTER); actionButton.setMinHeight(dp(44));
    actionButton.setBackground(new android.graphics.drawable.InsetDrawable(
      com.garretro.takeandjam.IosUi.shape(this, com.garretro.takeandjam.IosUi.accentSoft(.16f), 19),
      0, dp(5), 0, dp(5))); actionButton.setPadding(dp(14), dp(5), dp(14), dp(5));
    com.garretro.takeandjam.IosUi.describe(actionButton, label);
    com.garretro.takeandjam.IosUi.press(actionButton, action); return actionButton;
  }

  /**
   * Sound and volume panel: sound choice with preview, per-beat volumes with two presets, and
   * overall volume, all saved as soon as they change.
   */
  private void soundPanel() {
    LinearLayout content = formContent();
    Configuration configuration = getResources().getConfiguration();
    // Narrow screens at normal text size get a smaller top padding.
    if (configuration.screenWidthDp <= 380 && configuration.fontScale < 1.3f) {
      content.setPadding(dp(18), dp(26), dp(18), dp(22));
    }

    LinearLayout tone = formCard(); LinearLayout picker = row();
    picker.addView(com.garretro.takeandjam.IosUi.weighted(this, L10n.t("节拍声音"), 17,
      com.garretro.takeandjam.IosUi.label(), 500), new LinearLayout.LayoutParams(0, -2, 1));
    TextView choice = com.garretro.takeandjam.IosUi.text(this, L10n.t(MetroCore.SOUNDS[sound]), 16,
      com.garretro.takeandjam.IosUi.label(), false); picker.addView(choice, box(-2, -2));
    TunerViews.Glyph chevron = new TunerViews.Glyph(this, "chevron.up.down",
      PracticeToolUi.tint()); LinearLayout.LayoutParams chevronBox = box(13, 13); chevronBox.leftMargin = dp(5);
    picker.addView(chevron, chevronBox);
    TextView detail = com.garretro.takeandjam.IosUi.text(this, PracticeToolText.soundDetail(this, sound),
      12, com.garretro.takeandjam.IosUi.secondary(), false);
    // Keeps the chosen sound name, its detail text and the picker's spoken description in step; it
    // runs on open and after each choice.
    Runnable refreshSound = () -> {
      choice.setText(L10n.t(MetroCore.SOUNDS[sound])); detail.setText(PracticeToolText
        .soundDetail(this, sound)); picker.setContentDescription(L10n.t("节拍声音") + "，"
        + choice.getText());
    };
    refreshSound.run();
    com.garretro.takeandjam.IosUi.describe(picker, picker.getContentDescription().toString());
    // The menu gets the current sound and whether audio is running; picking one saves it, which
    // also updates a running metronome.
    com.garretro.takeandjam.IosUi.press(picker, () -> PracticeToolUi.compactMenu(this, picker,
      L10n.labels(MetroCore.SOUNDS), sound, 248, com.garretro.takeandjam.IosUi.label(),
      PracticeToolUi.MenuPlacement.SOUND, audio::isRunning,
      selected -> { sound = selected; save(); refreshSound.run(); }));
    picker.setMinimumHeight(dp(54)); add(tone, picker, -2, 0); formDivider(tone);

    // Records whether this panel's preview started playback, so closing the panel stops only a
    // preview, not a metronome already running.
    boolean[] auditioning = new boolean[] { false };
    // The label starts as stop preview when the metronome is already running, because the button
    // controls the same playback.
    TextView audition = formAction(L10n.t(audio.isRunning() ? "停止试听" : "试听"), () -> {});
    audition.setOnClickListener(ignored -> {
      if (audio.isRunning()) { audio.stop(); auditioning[0] = false; }
      else { audio.start(config()); auditioning[0] = audio.isRunning(); }
      audition.setText(L10n.t(audio.isRunning() ? "停止试听" : "试听"));
      audition.setContentDescription(audition.getText());
    });
    audition.setEnabled(audio.isReady());
    LinearLayout auditionRow = row();
    auditionRow.addView(detail, new LinearLayout.LayoutParams(0, -2, 1));
    auditionRow.addView(audition, box(-2, -2));
    auditionRow.setMinimumHeight(dp(54)); add(tone, auditionRow, -2, 0);
    add(content, tone, -2, 0);
    TextView toneFooter = com.garretro.takeandjam.IosUi.text(this,
      PracticeToolText.soundFooter(this), 13, com.garretro.takeandjam.IosUi.secondary(), false);
    toneFooter.setPadding(dp(2), 0, dp(2), 0); add(content, toneFooter, -2, 10);

    LinearLayout beats = formCard(); beats.setPadding(dp(16), dp(15), dp(16), dp(13));
    add(beats, com.garretro.takeandjam.IosUi.weighted(this, L10n.t("每拍音量"), 17,
      com.garretro.takeandjam.IosUi.label(), 600), -2, 0);
    // Rebuilds one volume row per beat of the current meter; each row writes percent / 100 into
    // its beat's level and saves.
    LinearLayout rows = column(); Runnable refreshBeats = () -> { rows.removeAllViews();
      for (int index = 0; index < meter; index++) { final int beat = index; add(rows, volumeRow(
        PracticeToolText.beat(this, index + 1), L10n.t("第 ") + (index + 1) + L10n.t(" 拍音量"),
        levels[index], value -> { levels[beat] = value / 100f; save(); }), -2, 0); } };
    LinearLayout actions = row();
    // Accent first resets to MetroCore's default levels with a new array; equal fills the current
    // array with 1. Both save and rebuild the rows.
    actions.addView(formAction(L10n.t("首拍突出"), () -> { levels = MetroCore.defaultLevels(meter);
      save(); refreshBeats.run(); }), box(-2, -2));
    LinearLayout.LayoutParams sameStrength = box(-2, -2); sameStrength.leftMargin = dp(10);
    actions.addView(formAction(L10n.t("每拍一样"), () -> { java.util.Arrays.fill(levels, 1f);
      save(); refreshBeats.run(); }), sameStrength);
    add(beats, actions, -2, 2); add(beats, rows, -2, 0);
    add(beats, com.garretro.takeandjam.IosUi.text(this, PracticeToolText.volumeFooter(this), 12,
      com.garretro.takeandjam.IosUi.secondary(), false), -2, 8);
    refreshBeats.run(); add(content, beats, -2, 17);

    LinearLayout master = formCard();
    // Overall volume works the same way: percent / 100 stored in volume and saved.
    add(master, volumeRow(L10n.t("总音量"), L10n.t("总音量"), volume, value -> { volume = value / 100f;
      save(); }), -2, 5);
    add(content, master, -2, 20);

    showPanel(L10n.t("声音与音量"), content, null, false);
    // Replaces the listener set in showPanel, so it must also clear panel.
    panel.setOnDismissListener(ignored -> {
      // Stop a preview that was started from this panel.
      if (auditioning[0]) audio.stop();
      panel = null;
    });
  }

  /**
   * Labelled 0..100 slider with a live percent readout; with text scale at 1.3 or above the label
   * sits above the slider row instead of beside it.
   */
  private LinearLayout volumeRow(String label, String accessibility, float fraction, IntConsumer change) {
    Configuration configuration = getResources().getConfiguration();
    boolean accessibilityText = configuration.fontScale >= 1.3f;
    LinearLayout row = accessibilityText ? column() : row();
    TextView text = com.garretro.takeandjam.IosUi.text(this, label, 16,
      com.garretro.takeandjam.IosUi.label(), false); text.setMinWidth(dp(50));
    row.addView(text, box(-2, -2));
    LinearLayout sliderRow = accessibilityText ? row() : row;
    if (accessibilityText) row.addView(sliderRow, box(-1, -2));
    // The small offset keeps float error from dropping a percent: 0.65f times 100 is just under 65
    // and would truncate to 64, but with the offset it gives 65.
    int percent = (int)(fraction * 100f + .0001f);
    TextView value = com.garretro.takeandjam.IosUi.text(this, percent + "%", 12,
      com.garretro.takeandjam.IosUi.label(), false); value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    value.setMinWidth(dp(49)); value.setTypeface(Typeface.MONOSPACE);
    // The readout updates before the change callback so it matches the slider even while values
    // save.
    SeekBar slider = slider(accessibility, 100, percent, progress -> {
      value.setText(progress + "%"); change.accept(progress);
    });
    PracticeToolUi.styleSlider(slider, PracticeToolUi.tint());
    sliderRow.addView(slider, new LinearLayout.LayoutParams(0, dp(44), 1));
    sliderRow.addView(value, box(-2, -2));
    return row;
  }

  /**
   * Silent training panel; edits go to a draft and are applied only when the panel is completed,
   * while cancel discards them.
   */
  private void trainingPanel() {
    LinearLayout content = formContent(); LinearLayout switchCard = formCard();
    Switch enabled = new Switch(this);
    enabled.setText(L10n.t("开启静音训练")); enabled.setContentDescription(enabled.getText());
    enabled.setTextColor(com.garretro.takeandjam.IosUi.label()); enabled.setTextSize(17);
    enabled.setMinHeight(dp(54)); enabled.setSwitchMinWidth(dp(62)); enabled.setThumbTintList(null);
    enabled.setTrackTintList(null); enabled.setSplitTrack(false);
    android.graphics.drawable.GradientDrawable thumb = com.garretro.takeandjam.IosUi.shape(this,
      0xffffffff, 14); thumb.setSize(dp(26), dp(26)); thumb.setStroke(dp(1), 0x18000000);
    enabled.setThumbDrawable(thumb); StateListDrawable track = new StateListDrawable();
    android.graphics.drawable.GradientDrawable on = com.garretro.takeandjam.IosUi.shape(this,
      PracticeToolUi.tint(), 15), off = com.garretro.takeandjam.IosUi.shape(this,
        ThemePalette.dark() ? 0xff57575a : 0xffceced1, 15); on.setSize(dp(62), dp(28));
    off.setSize(dp(62), dp(28)); track.addState(new int[] { android.R.attr.state_checked }, on);
    track.addState(new int[] {}, off); enabled.setTrackDrawable(track);
    enabled.setChecked(training); add(switchCard, enabled, -2, 0);

    // draft holds audible then silent bar counts, shared by both steppers.
    formDivider(switchCard); int[] draft = new int[] { normalBars, silentBars };
    LinearLayout normalRow = trainingStepper(switchCard, false, draft);
    formDivider(switchCard); LinearLayout silentRow = trainingStepper(switchCard, true, draft);
    // With the switch off, the stepper buttons are disabled and dimmed to 40%; the switch's
    // listener reruns this on every toggle.
    Runnable syncEnabled = () -> {
      for (LinearLayout child : new LinearLayout[] { normalRow, silentRow })
        for (int index = 0; index < child.getChildCount(); index++) {
          View button = child.getChildAt(index); button.setEnabled(enabled.isChecked());
          button.setAlpha(enabled.isChecked() ? 1f : .4f);
        }
    };
    enabled.setOnCheckedChangeListener((ignored, checked) -> syncEnabled.run()); syncEnabled.run();
    add(content, switchCard, -2, 0);
    add(content, com.garretro.takeandjam.IosUi.text(this, PracticeToolText.trainingFooter(this),
      13, com.garretro.takeandjam.IosUi.secondary(), false), -2, 12);

    // Warns, when playback is running, that applying changes will affect it.
    if (audio.isRunning()) { LinearLayout running = formCard(); running.setPadding(dp(16), dp(10), dp(16), dp(10));
      running.addView(com.garretro.takeandjam.IosUi.text(this, PracticeToolText.trainingPlaying(this),
        13, com.garretro.takeandjam.IosUi.secondary(), false)); add(content, running, -2, 20); }
    // Playback stops only when something changed, compared against the old values before they are
    // overwritten; the settings are then saved and the page refreshed.
    showPanel(L10n.t("节拍练习"), content, () -> { if (training != enabled.isChecked()
      || normalBars != draft[0] || silentBars != draft[1]) audio.stop(); training = enabled.isChecked();
      normalBars = draft[0]; silentBars = draft[1]; save(); refresh(); }, true);
  }

  /**
   * Adds a label and a minus/plus capsule for one bar count to the parent and returns the capsule,
   * whose children are just the two buttons.
   */
  private LinearLayout trainingStepper(LinearLayout parent, final boolean silent, final int[] draft) {
    LinearLayout controls = row();
    TextView value = com.garretro.takeandjam.IosUi.text(this, PracticeToolText.bars(this, silent,
      draft[silent ? 1 : 0]), 16, com.garretro.takeandjam.IosUi.label(), false);
    controls.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout capsule = row();
    capsule.setBackground(new android.graphics.drawable.InsetDrawable(
      com.garretro.takeandjam.IosUi.shape(this, com.garretro.takeandjam.IosUi.tertiaryFill(), 16),
      0, dp(6), 0, dp(6))); capsule.setPadding(0, 0, 0, 0);
    android.graphics.drawable.GradientDrawable divider = com.garretro.takeandjam.IosUi.shape(this,
      com.garretro.takeandjam.IosUi.separator(), 0);
    // The middle line between the buttons is a divider drawable, not a child, so the capsule keeps
    // exactly two children.
    divider.setSize(Math.max(1, dp(1)), dp(20)); capsule.setDividerDrawable(divider);
    capsule.setDividerPadding(dp(12)); capsule.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    for (final int delta : new int[] { -1, 1 }) {
      TextView button = com.garretro.takeandjam.IosUi.text(this, delta < 0 ? "−" : "+", 19,
        com.garretro.takeandjam.IosUi.label(), false); button.setGravity(Gravity.CENTER);
      com.garretro.takeandjam.IosUi.describe(button, (delta < 0 ? "− " : "+ ") + L10n.t(silent ? "静音小节" : "发声小节"));
      // Each press moves the draft by one within 1..8, so minus at 1 stays 1 and plus at 8 stays
      // 8; the label updates right away.
      com.garretro.takeandjam.IosUi.press(button, () -> { draft[silent ? 1 : 0] = Math.max(1,
        Math.min(8, draft[silent ? 1 : 0] + delta)); value.setText(PracticeToolText.bars(this,
          silent, draft[silent ? 1 : 0])); });
      capsule.addView(button, box(44, 44));
    }
    controls.addView(capsule, box(-2, 44)); controls.setMinimumHeight(dp(50));
    add(parent, controls, -2, 0); return capsule;
  }

  /**
   * Shows a practice sheet; a cancel button appears only when cancel is true, and the done action
   * runs only on completion.
   */
  private void showPanel(String title, LinearLayout content, Runnable done, boolean cancel) {
    boolean largeText = getResources().getConfiguration().fontScale >= 1.3f;
    panel = IosSheet.showPractice(this, title, cancel ? L10n.t("取消") : null,
      L10n.t("完成"), content, largeText, cancel, done);
    // Clears the panel reference when the sheet closes; callers may replace this listener and must
    // then clear it themselves.
    panel.setOnDismissListener(ignored -> panel = null);
  }

}
