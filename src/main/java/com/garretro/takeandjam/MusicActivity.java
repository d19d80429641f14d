/*
 * Runs the music library screen and, when started with the "recorderOnly" extra, a separate
 * recorder screen, both from one activity. render() rebuilds the whole view tree from the current
 * category, selected playlist, management mode and search state. fill() only refills the results
 * column through filtered(). A main-thread poll runnable refreshes the mini player, turns a
 * finished metronome count-in into startCapture(), updates the recorder meters, and refills the
 * list when the analysis signature changes. It reschedules itself only while the activity is in
 * the foreground. Recording goes record() → optional count-in → startCapture() → stopRecording()
 * and holds transient audio focus plus a RecordingDrafts draft, while audio imports run through a
 * document picker and an ImportSession polled by importTick.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Extends PageActivity. The helpers used here without a declaration (root, column(), dp(),
 * message(), clock(), text(), button(), askName()) come from that superclass chain.
 */
public class MusicActivity extends PageActivity {
    /**
     * Category key that drives filtered(), the empty-state text and the chips. It is persisted in
     * the activity preferences under "category", and "最近删除" selects the trash view.
     */
    private String category = "全部";
    private String query = "";
    /**
     * Kind and target id of the rename or create dialog that editLibraryName last opened.
     * onSaveInstanceState stores them only while nameDialog is showing, so onCreate can reopen the
     * same dialog with the typed draft.
     */
    private String nameKind;
    private String nameTarget;
    private AudioManager manager;
    /**
     * Removing any audio device ends an active recording or count-in through stopRecording(false),
     * which leaves the capture as a draft instead of saving it. The callback is registered on the
     * main-thread handler in onCreate and unregistered in onDestroy.
     */
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            if (recorder != null || countIn) stopRecording(false);
        }
    };
    /**
     * Main-looper handler, so the poll, importTick and the device callback all run on the UI
     * thread and may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout results;
    private TextView playlistCount, playlistUpdated;
    private View playlistPlayAll;
    private TextView mini, miniToggle;
    private LinearLayout miniBar;
    private MusicStore store;
    private LibraryDialogs library;
    /**
     * Non-null when this instance shows one playlist. It is set from the "playlist" extra, and
     * fill(), filtered(), play() and the management actions all switch behaviour on it.
     */
    private MusicStore.Playlist selected;
    private PopupWindow playlistMenu;
    /**
     * True only between onResume and onPause. It gates rescheduling of the poll, post-save renders
     * and toasts from background callbacks, so nothing repaints or pops messages behind another
     * activity.
     */
    private boolean foreground;
    /**
     * Metronome audio that plays the one-bar count-in and, when the cue setting is on, the click
     * during capture. poll and updateRecorderUi read its position.
     */
    private MetroAudio recordingCue;
    /**
     * Last AnalysisWork.signature() seen by the poll. A different string means analysis state
     * moved on, and the library list is refilled so import badges update.
     */
    private String analysisSignature = "";
    /**
     * Self-rescheduling tick. It runs every 300 ms normally and every 50 ms while recording or
     * counting in, so the level meter and beat dots follow the audio closely.
     */
    private final Runnable poll = new Runnable() { @Override public void run() {
        PlaybackService current = PlaybackService.current;
        if (mini != null) {
            // The mini bar is shown only when a playback service exists and has a current song.
            // The toggle glyph shows pause while playing and play otherwise.
            miniBar.setVisibility(current != null && current.song() != null ? View.VISIBLE : View.GONE);
            if (miniToggle != null) miniToggle.setText(current != null && current.playing() ? "Ⅱ" : "▶");
            if (current != null && current.song() != null) mini.setText((current.playing() ? "♫  " : "Ⅱ  ") + L10n.songName(current.song()) + "   ›");
        }
        // The count-in lasts one bar; give up if the cue stopped or took longer than ten seconds.
        if (countIn) {
            MetroAudio.Position position = recordingCue.position();
            if (!recordingCue.isRunning() || SystemClock.elapsedRealtime() - cueStarted > 10_000L) {
                stopRecording(false);
                message(L10n.t("预备拍中断，请重新开始。"));
            } else if (position.bar >= 1) {
                countIn = false;
                startCapture();
            }
        }
        // Runs on every tick. updateRecorderUi returns at once when the recorder views are not
        // built, so the library screen pays almost nothing.
        updateRecorderUi();
        String signature = AnalysisWork.signature();
        if (!signature.equals(analysisSignature)) {
            analysisSignature = signature;
            // Only fill(), not render(), so search focus and the scroll position survive analysis
            // progress.
            if (results != null) fill();
        }
        // Not rescheduled once in the background. onResume posts a fresh run, and onPause also
        // removes pending callbacks, so at most one chain is live.
        if (foreground) handler.postDelayed(this,
                recorder != null || countIn ? 50 : 300);
    } };
    /**
     * Order matters here: store and drafts must exist before the saved exportDraft is resolved,
     * and category must be fully decided before render(). library.restoreState and the rename
     * dialog come after render() so they sit on top of the new views.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On API 33+ back gestures go through the dispatcher; older versions arrive at
        // onBackPressed. Both end in handleBack.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        manager = getSystemService(AudioManager.class);
        // Focus is requested only when recording starts and abandoned in stopRecording. Any loss
        // delivered to onRecordFocusChange stops the capture.
        recordFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setOnAudioFocusChangeListener(this::onRecordFocusChange).build();
        manager.registerAudioDeviceCallback(devices, handler);
        store = MusicStore.get(this);
        drafts = new RecordingDrafts(store);
        recordingCue = new MetroAudio(this, () -> {}, false);
        library = new LibraryDialogs(this, store, this::fill);
        // The phrase filter keeps its favourite and source choices in this activity's private
        // preferences, so they survive restarts like the category does.
        phraseFilter = new PhraseFilter(getPreferences(MODE_PRIVATE));
        // Category precedence: the stored preference first, then a whitelisted "category" extra,
        // then saved instance state. A rotated screen therefore keeps what the user last chose,
        // even if the intent asked for something else.
        category = getPreferences(MODE_PRIVATE).getString("category", "全部");
        if (saved != null) {
            query = saved.getString("query", "");
            String id = saved.getString("exportDraft");
            // Re-links the draft whose export document picker was open before recreation, matching
            // by id among the pending drafts. If reading drafts throws, exportDraft stays null and
            // the later request-103 result is dropped.
            if (id != null) try {
                for (RecordingDrafts.Draft draft : drafts.pending()) if (draft.id.equals(id)) exportDraft = draft;
            } catch (Exception ignore) {}
        }
        String requested = getIntent().getStringExtra("category");
        // Only known category keys are accepted. Any other value leaves the preference value
        // untouched, and unlike onNewIntent the trash key is allowed here.
        if (java.util.Arrays.asList("全部", "最近", "录音", "收藏", "播放列表", "乐句", "最近删除")
                .contains(requested)) category = requested;
        if (saved != null) {
            category = saved.getString("category", category);
            searchVisible = saved.getBoolean("searchVisible", false);
            trashReturnCategory = saved.getString("trashReturnCategory", "全部");
        }
        // Finds the requested playlist by id. If none matches, selected stays null and the full
        // library is shown instead.
        String id = getIntent().getStringExtra("playlist");
        if (id != null) for (MusicStore.Playlist candidate : store.playlists())
            if (candidate.id.equals(id)) selected = candidate;
        render();
        library.restoreState(saved);
        // Reopens the rename or create dialog that was open before recreation, with the text the
        // user had typed.
        if (saved != null && saved.containsKey("nameKind")) editLibraryName(saved.getString("nameKind"),
                saved.getString("nameTarget"), saved.getString("nameDraft", ""));
        if (getIntent().getBooleanExtra("recordingOptions", false)) recordingOptions();
        // Only on first creation, so a rotation during the picker does not launch a second picker.
        if (saved == null && getIntent().getBooleanExtra("importAudio", false)) importAudio();
    }
    @Override public void onBackPressed() { handleBack(); }
    /**
     * Back unwinds one layer at a time: leave selection mode, then return from trash to the
     * category it was opened from, then close search, and only then leave the screen.
     */
    protected void handleBack() {
        if (managing) { managing = false; render(); return; }
        if (selected == null && category.equals("最近删除")) { category = trashReturnCategory; render(); return; }
        if (searchVisible || !query.isEmpty()) closeSearch(); else leaveLibrary();
    }
    /**
     * Goes through the overridden finish(), so an active recording or count-in is handled before
     * the activity closes.
     */
    protected void leaveLibrary() { finish(); }
    /**
     * Remembers the current category so back from the trash returns to it rather than to a fixed
     * default.
     */
    private void openTrash() { trashReturnCategory = category; category = "最近删除"; render(); }
    /**
     * Hides the keyboard before buildSearch() drops the field, then refills without a full render
     * so the chips and scroll stay put.
     */
    private void closeSearch() {
        if (searchField != null)
            getSystemService(InputMethodManager.class).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        query = ""; searchVisible = false; buildSearch(); fill();
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String requested = intent.getStringExtra("category");
        // Ignored when the intent carries no category or this instance shows a playlist, which
        // keeps a playlist screen from being switched to a library category.
        if (requested == null || selected != null) return;
        category = java.util.Arrays.asList("全部", "最近", "录音", "收藏", "播放列表", "乐句")
                .contains(requested) ? requested : "全部";
        managing = false; query = ""; searchVisible = false; render();
    }
    @Override protected void onSaveInstanceState(Bundle saved) {
        saved.putString("query", query);
        saved.putString("category", category);
        saved.putBoolean("searchVisible", searchVisible);
        saved.putString("trashReturnCategory", trashReturnCategory);
        library.saveState(saved);
        // The typed name is saved only while the dialog is really showing, so a dismissed dialog
        // is not resurrected.
        if (nameKind != null && nameDialog != null && nameDialog.isShowing()) {
            saved.putString("nameKind", nameKind);
            saved.putString("nameTarget", nameTarget);
            saved.putString("nameDraft", nameInput.getText().toString());
        }
        // Keeps the draft id across recreation so the document-picker result can still find which
        // draft to export.
        if (exportDraft != null) saved.putString("exportDraft", exportDraft.id);
        super.onSaveInstanceState(saved);
    }
    @Override protected void onResume() {
        super.onResume(); foreground = true;
        // Removing before posting keeps only one poll chain alive when onResume follows a render
        // that already ran the poll.
        handler.removeCallbacks(poll); handler.post(poll);
        if (results != null) fill();
        // Refreshes the draft counter because drafts may have changed while another screen was on
        // top.
        refreshDrafts();
    }
    /**
     * Resets the view to all songs and persists that choice but does not render. Each caller
     * renders afterwards.
     */
    private void showAllImportedSongs() {
        category = "全部"; query = ""; searchVisible = false; managing = false;
        getPreferences(MODE_PRIVATE).edit().putString("category", category).apply();
    }
    @Override protected void onPause() {
        // Cleared first so the poll does not reschedule itself after this point.
        foreground = false;
        if (playlistMenu != null) playlistMenu.dismiss();
        // Leaving the screen cancels a count-in or stops capture without saving. The file stays in
        // drafts.
        if (recorder != null || countIn) stopRecording(false);
        handler.removeCallbacks(poll); super.onPause();
    }
    @Override protected void onDestroy() { if (playlistMenu != null) playlistMenu.dismiss(); library.close(); recordingCue.close(); manager.unregisterAudioDeviceCallback(devices); handler.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * Rebuilds the content view from scratch. The recorder-only screen short-circuits. Cached view
     * references are nulled first so fill() and the poll never write into views that are no longer
     * attached.
     */
    private void render() {
        if (getIntent().getBooleanExtra("recorderOnly", false)) { renderRecorder(); return; }
        results = null; mini = null; miniBar = null;
        playlistCount = playlistUpdated = null;
        playlistPlayAll = null;
        LinearLayout page = IosUi.page(this); root = page;
        rootFrame = new FrameLayout(this); rootFrame.addView(page, new FrameLayout.LayoutParams(-1, -1));
        // tab is the phrases section and trash the recently-deleted view. Both apply only outside
        // a playlist.
        boolean tab = selected == null && category.equals("乐句"), trash = selected == null && category.equals("最近删除");
        // shownSection decides the search hint and the chip set: 1 for phrases, 0 for songs.
        shownSection = tab ? 1 : 0;
        if (managing) { renderManagement(page); setContentView(rootFrame); page.requestApplyInsets(); return; }
        // The poll runs at once so the playlist screen reflects current playback state without
        // waiting for the next tick.
        if (selected != null) { renderPlaylist(page); setContentView(rootFrame); page.requestApplyInsets(); handler.removeCallbacks(poll); poll.run(); return; }
        View plus = IosUi.glyphButton(this, "square.and.arrow.down",
                IosUi.accent(), 24, L10n.t("导入"), this::showImportMenu);
        plus.setTag("music.import");
        View recorder = IosUi.glyphButton(this, "record.circle", IosUi.accent(),
                24, L10n.t("录音"), () -> startActivity(new Intent(this, MusicActivity.class).putExtra("recorderOnly", true)));
        boolean importOnly = getIntent().getBooleanExtra("importAudio", false);
        // The trash bar goes back through handleBack. When the screen was opened only to import,
        // the back arrow finishes instead of being hidden. The phrases tab shows no import or
        // record buttons.
        page.addView(trash ? IosUi.navBar(this, L10n.t("最近删除"), this::handleBack)
                : tab ? IosUi.navBar(this, L10n.t("我的音乐"),
                importOnly ? this::finish : null) : IosUi.navBar(this, L10n.t("我的音乐"),
                importOnly ? this::finish : null, plus, recorder));
        if (!trash) {
            searchHolder = ParityUi.column(this);
            page.addView(searchHolder, new LinearLayout.LayoutParams(-1, -2));
            buildSearch();
            LinearLayout sections = ParityUi.row(this);
            sections.setPadding(dp(16), dp(4), dp(16), dp(6));
            for (String title : new String[]{"歌曲", "乐句"}) {
                // Marks the tab being shown: when tab is false, "歌曲" is selected; when true, "乐句"
                // is.
                boolean selectedSection = title.equals("乐句") == tab;
                TextView label = IosUi.weighted(this, L10n.t(title), 20, selectedSection
                        ? IosUi.label() : IosUi.secondary(), selectedSection ? 700 : 500);
                label.setSingleLine(true);
                label.setPadding(0, dp(4), 0, dp(8));
                if (selectedSection) {
                    // Draws the underline as a 3 dp layer pinned to the bottom and stretched
                    // across the label, inset 3 dp from the bottom edge.
                    LayerDrawable line = new LayerDrawable(new Drawable[]{IosUi.shape(
                            this, IosUi.accent(), 2)});
                    line.setLayerGravity(0, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
                    line.setLayerSize(0, -1, dp(3));
                    line.setLayerInsetBottom(0, dp(3));
                    label.setBackground(line);
                }
                IosUi.describe(label, L10n.t(title)); label.setSelected(selectedSection);
                label.setTag("music.section." + title);
                // Switching sections clears any search and persists the new category, then
                // re-renders so chips, hint and list all change together.
                IosUi.press(label, () -> {
                    category = title.equals("乐句") ? "乐句" : "全部";
                    query = ""; searchVisible = false;
                    getPreferences(MODE_PRIVATE).edit()
                            .putString("category", category).apply();
                    render();
                });
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
                layout.rightMargin = dp(22); sections.addView(label, layout);
            }
            page.addView(sections, new LinearLayout.LayoutParams(-1, -2));
            HorizontalScrollView scrolling = new HorizontalScrollView(this);
            scrolling.setHorizontalScrollBarEnabled(false); scrolling.setOverScrollMode(View.OVER_SCROLL_NEVER);
            chipRow = ParityUi.row(this); chipRow.setPadding(dp(16), 0, dp(16), 0);
            scrolling.addView(chipRow);
            LinearLayout.LayoutParams scrollingLayout = new LinearLayout.LayoutParams(-1, -2);
            scrollingLayout.bottomMargin = dp(6);
            page.addView(scrolling, scrollingLayout); fillChips();
        }
        // Cleared because the phrase list view is rebuilt, so any earlier reference would point at
        // a detached view.
        phraseTags = null;
        pullScroll = new PullScroll(this); pullScroll.setFillViewport(true); pullScroll.setVerticalScrollBarEnabled(false);
        // The search bar appears after a downward pull of more than 56 dp. It hides after an
        // upward drag beyond 12 dp, but only if the query is empty and the field is not focused.
        // Trash and management views ignore pulls.
        pullScroll.listener = pullY -> {
            if (trash || managing) return;
            boolean shouldShow = pullY > 56 && !searchVisible;
            boolean shouldHide = pullY < -12 && searchVisible && query.isEmpty()
                    && (searchField == null || !searchField.hasFocus());
            if (shouldShow || shouldHide) { searchVisible = shouldShow; buildSearch(); }
        };
        // The large bottom padding leaves room below the last row for the tab bar and floating
        // player.
        results = column(); results.setPadding(dp(16), dp(34), dp(16), dp(120));
        pullScroll.addView(results, new FrameLayout.LayoutParams(-1, -2));
        page.addView(pullScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Import-only instances hide the app tabs.
        if (!importOnly) page.addView(ParityUi.tabs(this, true));
        FloatingPlayer.attach(this, rootFrame);
        // fill() runs after setContentView so the new results column is already attached.
        setContentView(rootFrame); page.requestApplyInsets(); fill();
        // Called directly in onCreate the poll will not reschedule while foreground is still
        // false. onResume starts the repeating chain.
        handler.removeCallbacks(poll); poll.run();
    }
    private LinearLayout searchHolder;
    private boolean searchVisible; private String trashReturnCategory = "全部"; private EditText searchField;
    private LinearLayout phraseTags;
    /**
     * Rebuilds the search row on every toggle. Nothing is shown unless search is visible or a
     * query is active, so a non-empty query keeps the field visible even after searchVisible was
     * cleared.
     */
    private void buildSearch() {
        if (searchHolder == null) return;
        searchHolder.removeAllViews();
        if (!searchVisible && query.isEmpty()) return;
        LinearLayout row = ParityUi.row(this); row.setPadding(dp(16), 0, dp(16), dp(10));
        LinearLayout field = ParityUi.row(this); field.setPadding(dp(12), dp(9), dp(12), dp(9));
        field.setBackground(IosUi.shape(this, IosUi.tertiaryFill(), 40));
        field.addView(new IosUi.Sym(this, "magnifyingglass", IosUi.secondary()), new LinearLayout.LayoutParams(dp(16), dp(16)));
        EditText text = new EditText(this); searchField = text; searchField.setSingleLine(true); searchField.setBackground(null);
        searchField.setPadding(dp(6), 0, 0, 0); searchField.setTextSize(17); searchField.setTextColor(IosUi.label());
        searchField.setHintTextColor(IosUi.secondary()); searchField.setHint(L10n.t(shownSection == 1 ? "搜索乐句" : "搜索歌曲"));
        searchField.setText(query); searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setContentDescription(L10n.t(shownSection == 1 ? "搜索乐句" : "搜索歌曲")); searchField.setTag("music.search");
        searchField.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence value,int start,int count,int after) {}
            // Skips when the text already equals query. For example, the clear button sets query
            // to "" before calling setText(""), so the watcher sees equal text and does not refill
            // twice; the clear action then calls fill() itself.
            public void onTextChanged(CharSequence value,int start,int before,int count) { if (value.toString().equals(query)) return; query=value.toString(); fill(); }
            public void afterTextChanged(Editable value) {} });
        field.addView(searchField, new LinearLayout.LayoutParams(0, dp(22), 1));
        View clear = new IosUi.Sym(this, "xmark.circle.fill", IosUi.tertiary());
        clear.setContentDescription(L10n.t("清除搜索"));
        IosUi.press(clear, () -> { query = ""; text.setText(""); fill(); }); field.addView(clear, new LinearLayout.LayoutParams(dp(18), dp(18)));
        row.addView(field, new LinearLayout.LayoutParams(0, -2, 1));
        TextView cancel = IosUi.text(this, L10n.t("取消"), 17, IosUi.accent(), false); cancel.setPadding(dp(12), dp(6), 0, dp(6));
        IosUi.press(cancel, () -> {
            query = ""; searchVisible = false; getSystemService(InputMethodManager.class).hideSoftInputFromWindow(text.getWindowToken(), 0); buildSearch(); fill(); });
        row.addView(cancel); searchHolder.addView(row);
        // Focus and keyboard only when the bar opens empty. The post waits until the field is
        // attached, otherwise showSoftInput has no window to target.
        if (searchVisible && query.isEmpty()) {
            text.requestFocus(); text.post(() -> { InputMethodManager input = getSystemService(InputMethodManager.class);
                if (input != null) input.showSoftInput(text, 0); });
        }
    }
    private LinearLayout chipRow;
    private PhraseFilter phraseFilter;
    /**
     * Phrase-tab chips change the phrase filter in place and refill. Song-tab chips change the
     * category and need a full render, because the trash link and empty states depend on it.
     */
    private void fillChips() {
        chipRow.removeAllViews(); boolean tab = shownSection == 1;
        String[] choices = tab ? new String[]{"收藏", "内置", "八音盒", "全部", "筛选"} : new String[]{"播放列表", "收藏", "录音", "最近", "全部"};
        for (String choice : choices) {
            // Phrase chip highlight: "筛选" when any filter is active, "收藏" when favourites are on,
            // "内置" for source 3, "八音盒" for source 2, and "全部" only for source 0 with favourites
            // off.
            boolean active = tab
                    ? (choice.equals("筛选") ? phraseFilter.activeCount() > 0
                    : choice.equals("收藏") ? phraseFilter.favorite
                    : choice.equals("内置") ? phraseFilter.source == 3
                    : choice.equals("八音盒") ? phraseFilter.source == 2
                    : phraseFilter.source == 0 && !phraseFilter.favorite)
                    : category.equals(choice) || choice.equals("全部") && category.equals("全部");
            IosUi.Chip item = IosUi.chip(this, L10n.t(choice), active, () -> {
                if (tab) {
                    // The filter sheet gets a callback that redraws the chips and the list once
                    // the user changes filters.
                    if (choice.equals("筛选")) phraseFilter.show(this, store, store.phraseSongs(), () -> { fillChips(); fill(); });
                    else { phraseFilter.favorite = choice.equals("收藏");
                        phraseFilter.source = choice.equals("内置") ? 3
                                : choice.equals("八音盒") ? 2
                                : 0;
                        phraseFilter.save(); fillChips(); fill(); }
                } else { category = choice; getPreferences(MODE_PRIVATE).edit().putString("category", choice).apply(); searchVisible = false; query = ""; render(); }
            });
            item.view.setTag("music.shelf." + choice);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2); layout.rightMargin = dp(8); chipRow.addView(item.view, layout);
        }
    }
    /**
     * Tinted pill badge. The fill keeps the colour's RGB at alpha 0x14 and the stroke at 0x29. For
     * example, 0xff34c759 becomes a 0x1434c759 fill. The stroke is at least one pixel even on
     * low-density screens.
     */
    private TextView badge(String text, int color) {
        TextView label = IosUi.weighted(this, text, 10, color, 500); label.setSingleLine(true); label.setPadding(dp(6), dp(3), dp(6), dp(3));
        GradientDrawable fill = IosUi.shape(this, (color & 0xffffff) | 0x14000000, 40);
        fill.setStroke(Math.max(1, dp(0.5f)), (color & 0xffffff) | 0x29000000);
        label.setBackground(fill); return label;
    }
    private View iconBox(String symbol) {
        FrameLayout box = new FrameLayout(this); box.setBackground(IosUi.shape(this, IosUi.accentSoft(.12f), 10));
        box.addView(new IosUi.Sym(this, symbol, IosUi.accent()), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER)); return box;
    }
    /**
     * Library row. favorite requests a star toggle, which is hidden while managing. tap and
     * longTap come from the caller, so the same row serves play, trash and selection modes.
     */
    private View songRow(MusicStore.Song song, boolean favorite, boolean managing, Runnable tap, Runnable longTap) {
        LinearLayout row = ParityUi.row(this); row.setPadding(dp(16), dp(18), dp(16), dp(18)); row.setMinimumHeight(dp(76));
        LinearLayout start = ParityUi.row(this);
        start.addView(iconBox(song.recording ? "waveform" : "music.note"), new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout text = ParityUi.column(this);
        TextView name = IosUi.weighted(this, L10n.songName(song), 15, IosUi.label(), 600); name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END); text.addView(name);
        // Built-in songs and phrases get no import-status badge; for other songs AnalysisWork
        // decides the label, and null means none.
        LinearLayout badges = ParityUi.row(this); String importStatus = song.builtin || !song.phrase.isEmpty()
                ? null : AnalysisWork.libraryLabel(song, store.file(song));
        boolean score = SongScore.attached(song);
        if (score) badges.addView(badge(L10n.t("已绑定曲谱"), 0xff34c759));
        if (importStatus != null) { LinearLayout.LayoutParams badgeLayout = new LinearLayout.LayoutParams(-2, -2); badgeLayout.leftMargin = score ? dp(5) : 0; badges.addView(badge(importStatus, 0xff005ab8), badgeLayout); }
        // Falls back to a plain source label only when neither badge is shown: recordings, songs
        // without a source label, or the song's own source label.
        if (!score && importStatus == null) badges.addView(IosUi.text(this, L10n.t(song.recording ? "录音" : song.sourceLabel.isEmpty() ? "导入" : song.sourceLabel), 11, IosUi.secondary(), false));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2); layout.topMargin = dp(5); text.addView(badges, layout);
        LinearLayout.LayoutParams big = new LinearLayout.LayoutParams(0, -2, 1); big.leftMargin = dp(12); start.addView(text, big);
        row.addView(start, new LinearLayout.LayoutParams(0, -2, 1));
        if (favorite && !managing) {
            FrameLayout star = new FrameLayout(this);
            star.addView(new IosUi.Sym(this, song.favorite ? "star.fill" : "star", song.favorite ? IosUi.accent() : IosUi.secondary()), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
            star.setContentDescription((song.favorite ? L10n.t("取消收藏 ") : L10n.t("收藏 ")) + L10n.songName(song));
            // Toggles the favourite through library.commit with the opposite of the current flag.
            IosUi.press(star, () -> library.commit(() -> store.favorites(java.util.Arrays.asList(song.id), !song.favorite)));
            LinearLayout.LayoutParams layoutStar = new LinearLayout.LayoutParams(dp(34), dp(40));
            layoutStar.leftMargin = dp(6); row.addView(star, layoutStar);
        }
        TextView duration = IosUi.text(this, clock(song.duration), 12, IosUi.secondary(), false); duration.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams time = new LinearLayout.LayoutParams(-2, -2); time.leftMargin = dp(6); row.addView(duration, time);
        // The tag uses the raw stored name, while the visible and spoken text use the localized
        // name.
        row.setTag("song.row." + song.name); row.setContentDescription(L10n.songName(song)); IosUi.press(row, tap);
        // Returning true consumes the long press so it does not also count as a tap.
        row.setOnLongClickListener(v -> { longTap.run(); return true; }); return row;
    }
    /**
     * Centred empty-state block. subtitle may be null, and then only icon and title are added.
     */
    private View emptyState(String symbol, String title, String subtitle) {
        LinearLayout box = ParityUi.column(this); box.setGravity(Gravity.CENTER); box.setPadding(dp(32), dp(72), dp(32), dp(24));
        IosUi.Sym icon = new IosUi.Sym(this, symbol, IosUi.secondary()); icon.weight(1.4f); box.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView label = IosUi.text(this, title, 20, IosUi.label(), true); label.setGravity(Gravity.CENTER); LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(-2, -2); labelLayout.topMargin = dp(14); box.addView(label, labelLayout);
        if (subtitle != null) { TextView body = IosUi.text(this, subtitle, 15, IosUi.secondary(), false); body.setGravity(Gravity.CENTER); LinearLayout.LayoutParams subtitleLayout = new LinearLayout.LayoutParams(-2, -2); subtitleLayout.topMargin = dp(6); box.addView(body, subtitleLayout); }
        return box;
    }
    private void footnote(LinearLayout target, String text) { TextView note = IosUi.text(this, text, 13, IosUi.secondary(), false); note.setPadding(dp(16), dp(8), dp(16), 0); target.addView(note, new LinearLayout.LayoutParams(-1, -2)); }
    /**
     * Builds the phrase subtitle from its stored JSON. The instrument index picks a name (index 4
     * is blank and skipped). Type is rhythm for "drums" or instrument 7, melody for "melody" or a
     * positive scoreID, otherwise chords. Six beats show as 6/8, other counts over 4. For example,
     * instrument 1, beats 3, bars 8 gives the guitar name · chords · 3/4 · 8 bars. Any read error
     * yields an empty string.
     */
    private String phraseSummary(MusicStore.Song song) { try { JSONObject state = store.readPhrase(song); int instrument = state.optInt("instrument", -1); String[] names = {"钢琴", "吉他", "尤克里里", "竖琴", "", "八音盒", "贝斯", "鼓"}; String kind = state.optString("patternKind"); String type = kind.equals("drums") || instrument == 7 ? "节奏谱" : kind.equals("melody") || state.optInt("scoreID") > 0 ? "旋律谱" : "和弦谱"; ArrayList<String> parts = new ArrayList<>(); if (instrument >= 0 && instrument < names.length && !names[instrument].isEmpty()) parts.add(L10n.t(names[instrument])); parts.add(L10n.t(type)); int beats = state.optInt("beats", 0); if (beats > 0) parts.add(beats + "/" + (beats == 6 ? 8 : 4)); int bars = state.optInt("bars", 0); if (bars > 0) parts.add(bars + L10n.t(" 小节")); return TextUtils.join(" · ", parts); } catch (Exception ignore) { return ""; } }
    /**
     * Phrase row: instrument glyph, name with an optional built-in pill, summary line, favourite
     * star and chevron. Unlike songRow the star is always shown.
     */
    private View phraseRow(MusicStore.Song song, Runnable tap, Runnable longTap) { LinearLayout row = ParityUi.row(this); row.setPadding(dp(16), dp(16), dp(12), dp(16)); row.setMinimumHeight(dp(72));
        LinearLayout start = ParityUi.row(this); FrameLayout box = new FrameLayout(this); box.setBackground(IosUi.shape(this, IosUi.accentSoft(.12f), 10)); box.addView(new PhraseGlyph(this, phraseGlyph(song)), new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER)); start.addView(box, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout text = ParityUi.column(this); LinearLayout title = ParityUi.row(this); TextView name = IosUi.weighted(this, L10n.songName(song), 15, IosUi.label(), 600); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); title.addView(name, new LinearLayout.LayoutParams(-2, -2));
        if (song.builtin) { TextView builtIn = IosUi.weighted(this, L10n.t("内置"), 11, IosUi.accent(), 600); builtIn.setPadding(dp(5), dp(1), dp(5), dp(1)); builtIn.setBackground(IosUi.shape(this, IosUi.accentSoft(.12f), 40)); LinearLayout.LayoutParams pill = new LinearLayout.LayoutParams(-2, -2); pill.leftMargin = dp(6); title.addView(builtIn, pill); }
        text.addView(title);
        TextView detail = IosUi.text(this, phraseSummary(song), 12, IosUi.secondary(), false); detail.setSingleLine(true); detail.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams lines = new LinearLayout.LayoutParams(-2, -2); lines.topMargin = dp(4); text.addView(detail, lines);
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, -2, 1); textLayout.leftMargin = dp(12); start.addView(text, textLayout); row.addView(start, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout star = new FrameLayout(this); star.addView(new IosUi.Sym(this, song.favorite ? "star.fill" : "star", song.favorite ? IosUi.accent() : IosUi.secondary()), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER)); star.setContentDescription((song.favorite ? L10n.t("取消收藏 ") : L10n.t("收藏 ")) + L10n.songName(song));
        IosUi.press(star, () -> library.commit(() -> store.favorites(java.util.Arrays.asList(song.id), !song.favorite))); row.addView(star, new LinearLayout.LayoutParams(dp(34), dp(40)));
        row.addView(new IosUi.Sym(this, "chevron.right", IosUi.tertiary()).weight(2.4f), new LinearLayout.LayoutParams(dp(12), dp(14))); row.setTag("pattern.row." + song.name); row.setContentDescription(L10n.songName(song)); IosUi.press(row, tap); row.setOnLongClickListener(v -> { longTap.run(); return true; }); return row; }
    /**
     * Maps the phrase's instrument index to a glyph kind for PhraseGlyph. Index 4, unknown values
     * and read errors fall back to "music.note".
     */
    private String phraseGlyph(MusicStore.Song song) { try { switch (store.readPhrase(song).optInt("instrument", -1)) {
        case 0: return "piano"; case 1: return "guitar"; case 2: return "ukulele"; case 3: return "harp";
        case 5: return "gift"; case 6: return "bass"; case 7: return "drums"; default: return "music.note"; } } catch (Exception ignore) { return "music.note"; } }
    /**
     * Wraps rows in one card with separators only between rows, indented 68 dp past the icon
     * column on the left and 16 on the right.
     */
    private void addRows(LinearLayout target, ArrayList<View> items) { LinearLayout card = IosUi.card(this); for (int i = 0; i < items.size(); i++) { if (i > 0) card.addView(IosUi.separator(this, 68, 16)); card.addView(items.get(i), new LinearLayout.LayoutParams(-1, -2)); }
        target.addView(card, new LinearLayout.LayoutParams(-1, -2)); }
    /**
     * Refreshes the playlist header counters if they exist, then rebuilds the result column for
     * the current mode: the playlists list, a playlist's songs, an empty state, or library rows
     * plus the trash link.
     */
    private void fill() {
        if (results == null) return;
        if (selected != null) {
            if (playlistCount != null) playlistCount.setText(selected.ids.size() + L10n.t(" 首歌曲"));
            if (playlistUpdated != null) playlistUpdated.setText(L10n.t("更新于 ")
                    + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(selected.updated)));
            if (playlistPlayAll != null) {
                boolean empty = selected.ids.isEmpty();
                // Play-all is disabled and dimmed to 40% for an empty playlist, so it cannot call
                // play() with nothing to queue.
                playlistPlayAll.setEnabled(!empty);
                playlistPlayAll.setAlpha(empty ? .4f : 1f);
            }
        }
        results.removeAllViews(); boolean trash = selected == null && category.equals("最近删除");
        if (selected == null && category.equals("播放列表")) {
            ArrayList<View> rows = new ArrayList<>();
            for (MusicStore.Playlist playlist : store.playlists()) {
                // Case-insensitive match using Locale.ROOT, so lower-casing does not depend on the
                // device language.
                if (!query.isEmpty() && !playlist.name.toLowerCase(Locale.ROOT)
                        .contains(query.toLowerCase(Locale.ROOT))) continue;
                LinearLayout row = ParityUi.row(this); row.setPadding(dp(16), dp(14), dp(12), dp(14)); row.setMinimumHeight(dp(76));
                row.addView(playlistCover(48), new LinearLayout.LayoutParams(dp(48), dp(48)));
                LinearLayout text = ParityUi.column(this); TextView name = IosUi.weighted(this,
                        playlist.name, 15, IosUi.label(), 600); name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END); text.addView(name);
                TextView detail = IosUi.text(this, playlist.ids.size() + L10n.t(" 首歌曲 · ")
                        + L10n.t("更新于 ") + DateFormat.getDateInstance(DateFormat.SHORT)
                        .format(new Date(playlist.updated)), 12, IosUi.secondary(), false);
                LinearLayout.LayoutParams detailLayout = new LinearLayout.LayoutParams(-2, -2);
                detailLayout.topMargin = dp(3); text.addView(detail, detailLayout);
                LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, -2, 1);
                textLayout.leftMargin = dp(12); row.addView(text, textLayout);
                row.addView(new IosUi.Sym(this, "chevron.right", IosUi.tertiary()).weight(2.4f),
                        new LinearLayout.LayoutParams(dp(12), dp(14)));
                row.setTag("playlist.row." + playlist.name);
                // Opening a playlist starts another MusicActivity instance with the "playlist"
                // extra, so back returns here.
                IosUi.press(row, () -> startActivity(new Intent(this, MusicActivity.class)
                        .putExtra("playlist", playlist.id)));
                row.setOnLongClickListener(v -> {
                    editLibraryName("playlist", playlist.id, playlist.name); return true; });
                rows.add(row);
            }
            // The create row appears only without a query, so a search that matches nothing leaves
            // rows empty and triggers the no-result state below.
            if (query.isEmpty()) {
                LinearLayout create = ParityUi.row(this); create.setPadding(dp(16), dp(14), dp(16), dp(14));
                create.setMinimumHeight(dp(76)); FrameLayout plus = new FrameLayout(this);
                plus.setBackground(IosUi.shape(this, IosUi.accentSoft(.12f), 12));
                plus.addView(new IosUi.Sym(this, "plus", IosUi.accent()), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
                create.addView(plus, new LinearLayout.LayoutParams(dp(48), dp(48)));
                TextView title = IosUi.text(this, L10n.t("新建播放列表"), 17, IosUi.accent(), false);
                LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(-2, -2);
                titleLayout.leftMargin = dp(12); create.addView(title, titleLayout);
                create.setTag("playlist.create"); IosUi.press(create, () ->
                        editLibraryName("new", null, ""));
                rows.add(create);
            }
            addRows(results, rows);
            if (!query.isEmpty() && rows.isEmpty())
                results.addView(emptyState("magnifyingglass", L10n.t("无结果"), null));
        } else {
        // Inside a playlist, rows have no stars and an empty playlist shows nothing in this
        // column. The early return also skips the trash link.
        ArrayList<MusicStore.Song> list = filtered(); if (selected != null) {
            if (!list.isEmpty()) {
                ArrayList<View> rows = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) { final int index = i; final MusicStore.Song song = list.get(i); rows.add(songRow(song, false, false, () -> play(list, index), () -> songMenu(song))); }
                addRows(results, rows);
            }
            return; }
        if (list.isEmpty()) {
            // Priority of empty states: active query first, then trash, then an entirely empty
            // library, then phrase-filter states, then per-category messages, with "最近" as the
            // final else.
            boolean empty = selected == null && category.equals("乐句");
            // True only when the library has no songs at all and this is neither the phrase tab
            // nor trash, so a filtered-out category still shows its own message.
            boolean libraryEmpty = store.songs().isEmpty() && !empty && !trash;
            if (!query.isEmpty()) results.addView(emptyState("magnifyingglass", L10n.t("无结果"), L10n.t("没有找到匹配的歌曲")));
            else if (trash) results.addView(emptyState("trash", L10n.t("最近删除为空"), L10n.t("移到最近删除的歌曲会保留在这里，可恢复。")));
            else if (libraryEmpty) results.addView(emptyState("music.note.list", L10n.t("还没有音乐"), L10n.t("录音或导入音频后，打开歌曲并点击播放，即可返回主屏幕或锁屏继续聆听。乐句播放器也支持后台播放；练习工具和即时试听仍在前台使用。")));
            else if (empty) results.addView(phraseFilter.source == 2 && !phraseFilter.favorite
                    ? emptyState("gift", L10n.t("还没有八音盒"), L10n.t("八音盒音乐躲起来了，猜猜看如何找到它们？"))
                    : phraseFilter.favorite ? emptyState("star", L10n.t("还没有收藏的乐句"), L10n.t("点乐句右侧的星标即可收藏。")) : emptyState(
                    "magnifyingglass", L10n.t("无结果"), L10n.t("没有符合筛选条件的乐句")));
            else if (category.equals("收藏")) results.addView(emptyState("star", L10n.t("还没有收藏的歌曲"), L10n.t("点歌曲右侧的星标即可收藏。")));
            else if (category.equals("录音")) results.addView(emptyState("record.circle", L10n.t("还没有录音"), L10n.t("点右上角的录音按钮录一段练习。")));
            else results.addView(emptyState("clock", L10n.t("最近没有播放"), L10n.t("播放过的歌曲会出现在这里。")));
        } else {
            ArrayList<View> rows = new ArrayList<>();
            boolean phrases = selected == null && category.equals("乐句");
            // In trash the third argument hides the star and the tap is wrapped in an
            // ActivityRunnable with the trash flag, song, list and index. Outside trash the tap
            // plays the list from this index.
            for (int i = 0; i < list.size(); i++) { final int index = i; final MusicStore.Song song = list.get(i); if (phrases) rows.add(phraseRow(song,
                    () -> play(list, index), () -> songMenu(song))); else rows.add(songRow(song, true, trash, new ActivityRunnable(this, trash, song, list, index),
                () -> { if (trash) library.actions(Arrays.asList(song.id), null, true);
                    else songMenu(song); })); }
            addRows(results, rows);
            // The note about built-in phrases is shown only while the built-in source filter is
            // active.
            if (phrases && phraseFilter.source == 3) footnote(results,
                    L10n.t("内置乐句以 C 调编写，加入一起 Jam 时自动移到 Jam 的调性。修改后会另存为你的乐句。"));
        }
        // The trash link sits under song categories only, not under phrases, playlists, a playlist
        // or the trash itself.
        if (selected == null && !trash && !category.equals("乐句") && !category.equals("播放列表")) {
            TextView deleted = IosUi.text(this, L10n.t("最近删除"), 13, IosUi.secondary(), false);
            deleted.setGravity(Gravity.CENTER); deleted.setPadding(0, dp(18), 0, dp(6));
            IosUi.press(deleted, this::openTrash); results.addView(deleted,
                    new LinearLayout.LayoutParams(-1, -2)); } }
    }
    /**
     * Gradient tile whose radius and glyph scale with the requested size. For example, at 48 the
     * corner is dp(11.52) and the glyph box dp(22.08).
     */
    private View playlistCover(int size) {
        FrameLayout cover = new FrameLayout(this);
        GradientDrawable tile = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{IosUi.accent(), 0xfff2734d});
        tile.setCornerRadius(dp(size * 0.24f)); cover.setBackground(tile);
        cover.addView(new IosUi.Sym(this, "music.note.list", Color.WHITE),
                new FrameLayout.LayoutParams(dp(size * 0.46f), dp(size * 0.46f), Gravity.CENTER));
        return cover;
    }
    /**
     * Text-only nav button, 44 dp tall, used as the "done" action in selection mode.
     */
    private View textGlass(String title, Runnable tap) {
        TextView button = IosUi.text(this, title, 17, IosUi.accent(), false); button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setLayoutParams(new LinearLayout.LayoutParams(-2, dp(44)));
        IosUi.press(button, tap); IosUi.describe(button, title); return button;
    }
    /**
     * Builds the playlist screen and stores playlistCount, playlistUpdated and playlistPlayAll, so
     * fill() can refresh the header after edits without a full render.
     */
    private void renderPlaylist(LinearLayout page) { MusicStore.Playlist item = selected;
        View add = IosUi.glyphButton(this, "square.and.arrow.down", IosUi.accent(), 24, L10n.t("导入"), this::showImportMenu);
        add.setTag("music.import");
        View menu = IosUi.glyphButton(this, "ellipsis.circle", IosUi.accent(), 24, L10n.t("播放列表操作"), this::listMenu); menu.setTag("playlist.more"); page.addView(IosUi.navBar(this, L10n.t("播放列表"), this::finish, add, menu));
        pullScroll = new PullScroll(this); pullScroll.setFillViewport(true); pullScroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = column(); body.setPadding(dp(16), dp(12), dp(16), dp(120));
        pullScroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout header = ParityUi.row(this); header.setPadding(dp(4), dp(8), dp(4), dp(8));
        header.addView(playlistCover(84), new LinearLayout.LayoutParams(dp(84), dp(84)));
        LinearLayout info = ParityUi.column(this); TextView name = IosUi.text(this, item.name, 22,
                IosUi.label(), true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name); playlistCount = IosUi.text(this,
                item.ids.size() + L10n.t(" 首歌曲"), 15, IosUi.secondary(), false);
        LinearLayout.LayoutParams countLayout = new LinearLayout.LayoutParams(-2, -2);
        countLayout.topMargin = dp(4); info.addView(playlistCount, countLayout);
        playlistUpdated = IosUi.text(this, L10n.t("更新于 ") + DateFormat.getDateInstance(DateFormat.SHORT)
                .format(new Date(item.updated)), 12, IosUi.secondary(), false);
        LinearLayout.LayoutParams updatedLayout = new LinearLayout.LayoutParams(-2, -2);
        updatedLayout.topMargin = dp(4); info.addView(playlistUpdated, updatedLayout);
        LinearLayout.LayoutParams infoLayout = new LinearLayout.LayoutParams(0, -2, 1);
        infoLayout.leftMargin = dp(14); header.addView(info, infoLayout);
        body.addView(header);
        LinearLayout actions = ParityUi.row(this);
        LinearLayout play = ParityUi.row(this); play.setGravity(Gravity.CENTER);
        play.setPadding(dp(12), dp(14), dp(12), dp(14));
        play.setBackground(IosUi.shape(this, IosUi.accent(), 40));
        play.addView(new IosUi.Sym(this, "play.fill", Color.WHITE), new LinearLayout.LayoutParams(dp(16), dp(16)));
        TextView playLabel = IosUi.text(this, L10n.t("播放全部"), 17, Color.WHITE, false);
        LinearLayout.LayoutParams playLayout = new LinearLayout.LayoutParams(-2, -2); playLayout.leftMargin = dp(6); play.addView(playLabel, playLayout);
        IosUi.describe(play, L10n.t("播放全部")); play.setTag("playlist.playAll");
        playlistPlayAll = play;
        // Play-all resolves filtered() at tap time, so it queues songs that still exist rather
        // than the list as first drawn.
        IosUi.press(play, () -> play(filtered(), 0));
        LinearLayout addButton = ParityUi.row(this); addButton.setGravity(Gravity.CENTER);
        addButton.setPadding(dp(12), dp(14), dp(12), dp(14));
        addButton.setBackground(IosUi.shape(this, IosUi.accentSoft(.12f), 40));
        addButton.addView(new IosUi.Sym(this, "plus", IosUi.accent()), new LinearLayout.LayoutParams(dp(16), dp(16)));
        TextView addLabel = IosUi.text(this, L10n.t("添加歌曲"), 17, IosUi.accent(), false);
        LinearLayout.LayoutParams addLayout = new LinearLayout.LayoutParams(-2, -2); addLayout.leftMargin = dp(6); addButton.addView(addLabel, addLayout);
        IosUi.describe(addButton, L10n.t("添加歌曲")); addButton.setTag("playlist.addSongs");
        IosUi.press(addButton, this::addSongs); actions.addView(play, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams addButtonLayout = new LinearLayout.LayoutParams(0, -2, 1);
        addButtonLayout.leftMargin = dp(12); actions.addView(addButton, addButtonLayout);
        LinearLayout.LayoutParams actionsLayout = new LinearLayout.LayoutParams(-1, -2);
        actionsLayout.topMargin = dp(8); actionsLayout.bottomMargin = dp(14);
        // results points inside the scroll body, below the header, so fill() only replaces the
        // song rows.
        body.addView(actions, actionsLayout); results = column();
        body.addView(results, new LinearLayout.LayoutParams(-1, -2));
        page.addView(pullScroll, new LinearLayout.LayoutParams(-1, 0, 1)); fill(); }
    /**
     * Snapshots the ids of the current list in display order and preselects the long-pressed song.
     * renderManagement later resolves this snapshot again.
     */
    private void startManagement(List<MusicStore.Song> list, String firstID) { manageIds = new ArrayList<>();
        for (MusicStore.Song song : list) manageIds.add(song.id); manageSelected.clear(); manageSelected.add(firstID);
        managing = true; render(); }
    /**
     * Resolves the snapshot against trash or the library. Songs that no longer exist, or that have
     * left the selected playlist, are dropped so actions never target them.
     */
    private ArrayList<MusicStore.Song> managedSongs(boolean trash) { ArrayList<MusicStore.Song> songs = new ArrayList<>();
        for (String id : manageIds) { MusicStore.Song song = trash ? store.trash().stream().filter(item -> item.id.equals(id)).findFirst().orElse(null) : store.song(id);
            if (song != null && (selected == null || selected.ids.contains(id))) songs.add(song); }
        return songs; }
    private View circleMark(boolean selected) { IosUi.Sym check = new IosUi.Sym(this, selected ? "checkmark.circle.fill" : "circle", selected ? IosUi.accent() : IosUi.secondary()); check.weight(1.5f); return check; }
    /**
     * Prunes the selection to songs still present. chosen keeps display order, so action payloads
     * follow the visible order rather than hash order.
     */
    private void renderManagement(LinearLayout page) { boolean trash = selected == null && category.equals("最近删除"); ArrayList<MusicStore.Song> songs = managedSongs(trash); ArrayList<String> ids = new ArrayList<>(); for (MusicStore.Song song : songs) ids.add(song.id);
        manageSelected.retainAll(ids); ArrayList<String> chosen = new ArrayList<>(); for (String id : ids) if (manageSelected.contains(id)) chosen.add(id);
        page.addView(IosUi.navBar(this, selected == null ? L10n.t("我的音乐") : selected.name, () -> { managing = false; render(); }, textGlass(L10n.t("完成"), () -> { managing = false; render(); })));
        LinearLayout toolbar = ParityUi.row(this); toolbar.setPadding(dp(20), dp(10), dp(20), dp(10));
        // Select-all flips to deselect only when every visible song is chosen. For example, 3 of 3
        // shows "取消全选", while an empty list shows "全选".
        boolean all = !songs.isEmpty() && chosen.size() == songs.size();
        TextView selectAll = IosUi.text(this, all ? L10n.t("取消全选") : L10n.t("全选"), 17, IosUi.accent(), false); selectAll.setTag("music.manage.selectAll"); IosUi.press(selectAll, () -> { if (all) manageSelected.clear(); else manageSelected.addAll(ids); render(); });
        toolbar.addView(selectAll, new LinearLayout.LayoutParams(0, -2, 1));
        TextView count = IosUi.text(this, L10n.t("已选 ") + chosen.size() + L10n.t(" 首"), 15, IosUi.secondary(), false); count.setTag("music.manage.count"); toolbar.addView(count); page.addView(toolbar);
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false); LinearLayout body = column(); body.setPadding(dp(16), dp(4), dp(16), dp(24)); scroll.addView(body);
        ArrayList<View> items = new ArrayList<>();
        for (MusicStore.Song song : songs) { boolean checked = manageSelected.contains(song.id);
            // Tapping a row toggles its id and re-renders, which also refreshes the counter and
            // the select-all label.
            View row = songRow(song, false, true, () -> { if (manageSelected.contains(song.id)) manageSelected.remove(song.id); else manageSelected.add(song.id); render(); }, () -> {});
            ((LinearLayout) row).addView(circleMark(checked), 0, new LinearLayout.LayoutParams(dp(24), dp(24)));
            ((LinearLayout.LayoutParams) ((LinearLayout) row).getChildAt(1).getLayoutParams()).leftMargin = dp(12); row.setSelected(checked); items.add(row); }
        addRows(body, items); page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bottom = ParityUi.row(this); bottom.setPadding(dp(16), dp(10), dp(16), dp(14)); bottom.setBackgroundColor(IosUi.pageBg());
        boolean enabled = !chosen.isEmpty();
        // Trash offers permanent deletion, which asks for confirmation, and restore, which commits
        // immediately.
        if (trash) { bottom.addView(manageButton(L10n.t("彻底删除"), "trash", true, false, enabled, () -> confirmManage("彻底删除", chosen)), new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams restore = new LinearLayout.LayoutParams(0, -2, 1); restore.leftMargin = dp(16); bottom.addView(manageButton(L10n.t("恢复歌曲"), "arrow.counterclockwise", false, true, enabled, () -> library.commit(() -> { store.restore(chosen); managing = false; render(); })), restore); }
        else { bottom.addView(manageButton(L10n.t(selected == null ? "移到最近删除" : "从当前列表移除"), "trash", true, false, enabled, () -> confirmManage(selected == null ? "移到最近删除" : "从当前列表移除", chosen)), new LinearLayout.LayoutParams(0, -2, 1));
            if (selected == null) { LinearLayout.LayoutParams add = new LinearLayout.LayoutParams(0, -2, 1); add.leftMargin = dp(16); bottom.addView(manageButton(L10n.t("加入播放列表"), "plus", false, true, enabled, () -> chooseListFor(chosen)), add); } }
        page.addView(bottom); }
    /**
     * Primary buttons are white on accent, danger buttons red on a faint red fill, others accent
     * on a soft fill. A disabled button is dimmed and gets no press handler.
     */
    private View manageButton(String title, String symbol, boolean danger, boolean primary, boolean enabled, Runnable tap) { LinearLayout button = ParityUi.row(this); button.setGravity(Gravity.CENTER); button.setPadding(dp(10), dp(13), dp(10), dp(13));
        int content = primary ? Color.WHITE : danger ? 0xffff3b30 : IosUi.accent(); button.setBackground(IosUi.shape(this, primary ? IosUi.accent() : danger ? 0x1fff3b30 : IosUi.accentSoft(.12f), 40));
        button.addView(new IosUi.Sym(this, symbol, content), new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView label = IosUi.text(this, title, 15, content, false); label.setSingleLine(true); LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(-2, -2); labelLayout.leftMargin = dp(6); button.addView(label, labelLayout);
        IosUi.describe(button, title); button.setAlpha(enabled ? 1 : .4f); button.setEnabled(enabled);
        if (enabled) IosUi.press(button, tap);
        return button; }
    /**
     * The action key selects the store call. Only moving to trash also removes the songs from the
     * playback queue, then management ends and the screen re-renders.
     */
    private void confirmManage(String action, List<String> ids) { boolean purge = action.equals("彻底删除"), remove = action.equals("从当前列表移除");
        new AlertDialog.Builder(this).setTitle(L10n.t(action) + " · " + ids.size() + L10n.t(" 首"))
                .setMessage(L10n.t(purge ? "永久删除所选私有文件，无法恢复。原始导入文件不受影响。" : remove ? "从此列表移除，歌曲仍保留在音乐库。" : "移到最近删除，可恢复歌曲及仍存在的播放列表位置。原始导入文件不受影响。"))
                .setNegativeButton(L10n.t("取消"), null)
                .setPositiveButton(L10n.t("确认"), (dialog, which) -> library.commit(() -> { if (purge) store.purge(ids); else if (remove) store.removeFrom(selected, ids); else store.trashSongs(ids); PlaybackService current = PlaybackService.current; if (!purge && !remove && current != null) current.removeAll(ids); managing = false; render(); }))
                .show(); }
    /**
     * With no playlists it only explains that one must be created first. Otherwise the chosen
     * playlist receives all selected ids.
     */
    private void chooseListFor(List<String> ids) { ArrayList<MusicStore.Playlist> lists = store.playlists(); if (lists.isEmpty()) { new AlertDialog.Builder(this).setMessage(L10n.t("请先新建播放列表")).setPositiveButton(L10n.t("确定"), null).show(); return; }
        String[] names = new String[lists.size()]; for (int i = 0; i < names.length; i++) names[i] = lists.get(i).name;
        new AlertDialog.Builder(this).setTitle(L10n.t("加入播放列表")).setItems(names, (dialog, which) -> library.commit(() -> { store.addTo(lists.get(which), ids); managing = false; render(); }))
                .setNegativeButton(L10n.t("取消"), null).show(); }
    /**
     * Recorder settings live in a separate "recording" preferences file: "cue", "bpm", "meter" and
     * "format".
     */
    private android.content.SharedPreferences rec() { return getSharedPreferences("recording",MODE_PRIVATE); }
    private TextView recordTime,recordState,recordError,draftButton,recordButton;
    private LevelBars recordLevel; private FrameLayout rootFrame; private RecordingCapture recorder; private File recordingFile;
    private RecordingDrafts drafts;
    private PullScroll pullScroll;
    /**
     * ScrollView that reports the vertical drag distance in dp, measured from touch-down, to a
     * listener that shows or hides the search bar.
     */
    static final class PullScroll extends ScrollView {
        interface Listener { void pull(float dp); }
        Listener listener; private float downY; private boolean tracking;
        PullScroll(android.content.Context context) { super(context); setOverScrollMode(OVER_SCROLL_NEVER); }
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: downY = event.getY(); tracking = true; break;
                case MotionEvent.ACTION_MOVE:
                    if (tracking && listener != null) {
                        // Pixels become dp by dividing by density. For example, a 168 px drag at
                        // density 3 is 56 dp, which is not yet over the 56 dp threshold.
                        float pull = (event.getY() - downY) / getResources().getDisplayMetrics().density;
                        // A large downward pull counts only when the list is at its top, and it is
                        // reported once per gesture by clearing tracking. An upward pull beyond 12
                        // dp is reported on every move.
                        if (getScrollY() == 0 && pull > 56) { listener.pull(pull); tracking = false; }
                        else if (pull < -12 && getScrollY() <= 0 || pull < -12) listener.pull(pull);
                    }; break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: tracking = false; break;
            } return super.dispatchTouchEvent(event);
        }
    }
    private boolean countIn; private LinearLayout beatRow; private View countOverlay; private TextView countNumber, countFraction;
    private Switch cueSwitch; private LinearLayout cueDetail; private TextView bpmText, meterText; private View recordCenter; private TextView pauseButton;
    /**
     * cueStarted feeds the poll's count-in timeout, and recordFocus is the transient focus request
     * built in onCreate.
     */
    private long cueStarted; private long recordStart; private AudioFocusRequest recordFocus;
    /**
     * Builds the recorder screen: metronome cue settings on top, timer, level bars and status in
     * the centre, buttons below, and a count-in overlay laid over the whole frame.
     */
    private void renderRecorder() {
        mini=null; miniBar=null; results=null;
        LinearLayout page=IosUi.page(this); page.setBackground(AppBackground.get(this).drawable(ParityUi.paper())); root=page;
        rootFrame=new FrameLayout(this); rootFrame.addView(page,new FrameLayout.LayoutParams(-1,-1));
        page.addView(IosUi.navBar(this,L10n.t("录音"),this::finish));
        LinearLayout top=column(); top.setPadding(dp(16),dp(16),dp(16),dp(16));
        LinearLayout cueBox=column(); LinearLayout cueRow=ParityUi.row(this);
        cueRow.addView(IosUi.text(this,L10n.t("简易节拍器"),17,IosUi.label(),false),new LinearLayout.LayoutParams(0,-2,1));
        cueSwitch=new Switch(this); cueSwitch.setChecked(rec().getBoolean("cue",false));
        cueSwitch.setContentDescription(L10n.t("简易节拍器")); cueSwitch.setTag("recorder.cueEnabled");
        cueSwitch.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        cueSwitch.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},
                new int[]{0xff34c759,IosUi.dark()?0xff39393d:0xffe5e5ea}));
        cueSwitch.setOnCheckedChangeListener((button,checked)->rec().edit().putBoolean("cue",checked).apply());
        cueRow.addView(cueSwitch); cueBox.addView(cueRow);
        // BPM is clamped to 30–300 and defaults to 92, the same range the options dialog enforces.
        cueDetail=ParityUi.row(this); bpmText=IosUi.text(this,"♩ = "+Math.max(30,Math.min(300,rec().getInt("bpm",92))),17,IosUi.label(),false);
        bpmText.setFontFeatureSettings("tnum"); cueDetail.addView(bpmText,new LinearLayout.LayoutParams(0,-2,1));
        LinearLayout stepper=ParityUi.row(this); stepper.setBackground(IosUi.shape(this,IosUi.tertiaryFill(),8));
        for(int sign=-1;sign<=1;sign+=2) {
            int delta=sign;
            TextView step=IosUi.text(this,sign<0?"−":"+",20,IosUi.label(),false);
            step.setGravity(Gravity.CENTER); IosUi.describe(step,L10n.t(sign<0?"减速":"加速"));
            // Each press adds −1 or +1 and clamps again. For example, 300 plus one stays 300.
            IosUi.press(step,()->{int value=Math.max(30,Math.min(300,rec().getInt("bpm",92)+delta));
                rec().edit().putInt("bpm",value).apply(); bpmText.setText("♩ = "+value);});
            stepper.addView(step,new LinearLayout.LayoutParams(dp(47),dp(32)));
            if(sign<0){View divider=new View(this);divider.setBackgroundColor(IosUi.separator());
                stepper.addView(divider,new LinearLayout.LayoutParams(Math.max(1,dp(.5f)),dp(18)));}
        }
        cueDetail.addView(stepper);
        // The label array is indexed by the same positions as MetroCore.METERS. If the stored
        // meter is not found, the 4/4 label at index 3 is used.
        int meter=rec().getInt("meter",4); String[] meters={"1/4","2/4","3/4","4/4","6/8"}; int meterIndex=3;
        for(int i=0;i<MetroCore.METERS.length;i++) if(MetroCore.METERS[i]==meter) meterIndex=i;
        meterText=IosUi.text(this,meters[meterIndex]+" ⌃",17,IosUi.accent(),false); meterText.setPadding(dp(16),dp(6),0,dp(6));
        IosUi.press(meterText,()->new AlertDialog.Builder(this).setTitle(L10n.t("拍号"))
                .setItems(meters,(dialog,which)->{rec().edit().putInt("meter",MetroCore.METERS[which]).apply();
                    meterText.setText(meters[which]+" ⌃");}).show());
        cueDetail.addView(meterText);
        LinearLayout.LayoutParams detailLayout=new LinearLayout.LayoutParams(-1,-2); detailLayout.topMargin=dp(10); cueBox.addView(cueDetail,detailLayout);
        top.addView(cueBox,new LinearLayout.LayoutParams(-1,-2));
        // Weighted empty views above and below the centre block split the spare height, keeping it
        // vertically centred.
        top.addView(new View(this),new LinearLayout.LayoutParams(0,0,1));
        LinearLayout centre=column(); centre.setGravity(Gravity.CENTER_HORIZONTAL); recordCenter=centre;
        beatRow=ParityUi.row(this); beatRow.setGravity(Gravity.CENTER); beatRow.setMinimumHeight(dp(44));
        beatRow.setTag("recorder.beatIndicator"); centre.addView(beatRow,new LinearLayout.LayoutParams(-2,-2));
        recordTime=IosUi.weighted(this,"00:00",58,IosUi.label(),500); recordTime.setFontFeatureSettings("tnum"); recordTime.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams timeLayout=new LinearLayout.LayoutParams(-2,-2); timeLayout.topMargin=dp(16); centre.addView(recordTime,timeLayout);
        recordLevel=new LevelBars(this); recordLevel.setContentDescription(L10n.t("麦克风电平"));
        LinearLayout.LayoutParams lvLayout=new LinearLayout.LayoutParams(-1,dp(150)); lvLayout.topMargin=dp(16); centre.addView(recordLevel,lvLayout);
        recordState=IosUi.text(this,L10n.t("准备录音"),17,IosUi.secondary(),false); recordState.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams stLayout=new LinearLayout.LayoutParams(-2,-2); stLayout.topMargin=dp(16); centre.addView(recordState,stLayout);
        recordError=IosUi.text(this,"",15,0xffff3b30,false); recordError.setGravity(Gravity.CENTER); centre.addView(recordError,new LinearLayout.LayoutParams(-1,-2));
        top.addView(centre,new LinearLayout.LayoutParams(-1,-2));
        top.addView(new View(this),new LinearLayout.LayoutParams(0,0,1));
        LinearLayout buttons=ParityUi.row(this); buttons.setGravity(Gravity.CENTER);
        pauseButton=IosUi.text(this,L10n.t("暂停"),17,IosUi.accent(),false); pauseButton.setGravity(Gravity.CENTER);
        pauseButton.setPadding(dp(28),dp(14),dp(28),dp(14)); pauseButton.setBackground(IosUi.shape(this,IosUi.accentSoft(.12f),40));
        IosUi.describe(pauseButton,L10n.t("暂停")); IosUi.press(pauseButton,this::pauseRecording);
        pauseButton.setVisibility(View.GONE); buttons.addView(pauseButton);
        recordButton=IosUi.text(this,L10n.t("开始录音"),17,Color.WHITE,false); recordButton.setGravity(Gravity.CENTER);
        recordButton.setPadding(dp(32),dp(14),dp(32),dp(14));
        recordButton.setBackground(IosUi.shape(this,IosUi.accent(),40));
        recordButton.setTag("recorder.start"); IosUi.describe(recordButton,L10n.t("开始录音"));
        IosUi.press(recordButton,this::record);
        LinearLayout.LayoutParams recordParams=new LinearLayout.LayoutParams(-2,-2); recordParams.leftMargin=dp(28); buttons.addView(recordButton,recordParams);
        top.addView(buttons,new LinearLayout.LayoutParams(-1,-2));
        draftButton=IosUi.text(this,L10n.t("录音草稿"),15,IosUi.accent(),false); draftButton.setGravity(Gravity.CENTER);
        draftButton.setPadding(0,dp(14),0,dp(2)); IosUi.press(draftButton,this::showDrafts);
        top.addView(draftButton,new LinearLayout.LayoutParams(-1,-2)); refreshDrafts();
        page.addView(top,new LinearLayout.LayoutParams(-1,0,1));
        // Count-in overlay: a dark rounded card showing the current count. It starts hidden, and
        // updateRecorderUi shows it only while countIn is true.
        LinearLayout overlay=column(); overlay.setGravity(Gravity.CENTER); overlay.setBackground(IosUi.shape(this,0xbf000000,28));
        TextView cueLabel=IosUi.weighted(this,L10n.t("预备拍"),17,Color.WHITE,600); cueLabel.setGravity(Gravity.CENTER); overlay.addView(cueLabel,new LinearLayout.LayoutParams(-2,-2));
        countNumber=IosUi.weighted(this,"1",88,Color.WHITE,700); countNumber.setFontFeatureSettings("tnum"); countNumber.setGravity(Gravity.CENTER); countNumber.setIncludeFontPadding(false); overlay.addView(countNumber,new LinearLayout.LayoutParams(-2,-2));
        countFraction=IosUi.text(this,"1 / 4",20,Color.WHITE,false); countFraction.setGravity(Gravity.CENTER); overlay.addView(countFraction,new LinearLayout.LayoutParams(-2,-2));
        FrameLayout countHolder=new FrameLayout(this); countHolder.addView(overlay,new FrameLayout.LayoutParams(dp(190),dp(210),Gravity.CENTER)); countHolder.setVisibility(View.GONE); countHolder.setTag("recorder.countIn");
        // The poll and updateRecorderUi run immediately so the freshly built screen matches any
        // capture or count-in already in progress.
        rootFrame.addView(countHolder,new FrameLayout.LayoutParams(-1,-1)); countOverlay=countHolder; setContentView(rootFrame); page.requestApplyInsets(); handler.removeCallbacks(poll); poll.run(); updateRecorderUi(); }
    /**
     * Syncs every recorder view with recorder, countIn and the cue position. It is called from
     * each poll tick and after state changes, and returns early when the recorder screen is not
     * built.
     */
    private void updateRecorderUi(){
        if(recordButton==null||recordTime==null) return;
        boolean active=recorder!=null||countIn;
        if(active&&draftButton!=null) draftButton.setVisibility(View.GONE);
        recordTime.setText(recorder==null?"00:00":clock(recorder.elapsed()));
        // Converts peak amplitude to dBFS: 20·log10(max(1, amp)/32768). For example, 3277 gives
        // about −20 dB, and silence clamps to 1, about −90.3 dB. Stopped or paused shows −50.
        float db=recorder==null||recorder.paused()?-50:(float)(20*Math.log10(Math.max(1,recorder.amplitude())/32768.));
        recordLevel.set(db,recorder!=null&&!recorder.paused());
        recordState.setText(L10n.t(countIn?"倒数一小节，准备开始":recorder!=null&&recorder.paused()?"已暂停":recorder!=null?"录制中":"准备录音"));
        recordButton.setText(L10n.t(countIn?"取消预备拍":recorder!=null?"完成":"开始录音"));
        recordButton.setContentDescription(recordButton.getText());
        pauseButton.setVisibility(recorder!=null?View.VISIBLE:View.GONE);
        pauseButton.setText(L10n.t(recorder!=null&&recorder.paused()?"继续":"暂停"));
        pauseButton.setContentDescription(pauseButton.getText());
        cueSwitch.setEnabled(!active); cueDetail.setVisibility(active?View.GONE:View.VISIBLE);
        SharedPreferences preferences=rec(); int meter=preferences.getInt("meter",4);
        MetroAudio.Position position=recordingCue.position();
        int beat=position==null?-1:position.beat;
        // Beat dots appear only while active with the cue enabled. The row is rebuilt only when
        // its size differs from the meter, so a changed meter gets new dots.
        boolean showBeats=active&&rec().getBoolean("cue",false);
        if(showBeats&&beatRow.getChildCount()!=meter){
            beatRow.removeAllViews();
            for(int i=0;i<meter;i++) {
                TextView dot=IosUi.weighted(this,String.valueOf(i+1),20,IosUi.secondary(),700);
                dot.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(dp(44),dp(44));
                if(i>0) params.leftMargin=dp(12); beatRow.addView(dot,params);
            }
        }
        if(showBeats){
            for(int i=0;i<beatRow.getChildCount();i++){
                TextView dot=(TextView)beatRow.getChildAt(i);
                // The current beat is highlighted only during capture. During count-in the overlay
                // shows the count instead.
                boolean current=!countIn&&beat==i;
                dot.setTextColor(current?Color.WHITE:IosUi.secondary());
                // The downbeat, index 0, is drawn larger when current, so bar starts stand out.
                dot.setTextSize(current&&i==0?30:20);
                dot.setBackground(IosUi.shape(this,current?IosUi.accent():IosUi.tertiaryFill(),22));
                beatRow.setAlpha(recorder!=null&&recorder.paused()?.45f:1);
            }
        } else beatRow.removeAllViews();
        countOverlay.setVisibility(countIn?View.VISIBLE:View.GONE);
        if(recordCenter!=null) {
            recordCenter.setAlpha(countIn?0:1);
            recordCenter.setImportantForAccessibility(countIn?View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS:View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        // The overlay shows beat+1, with −1 (no position) clamped to 1. For example, beat index 2
        // in 4/4 shows "3" and "3 / 4".
        if(countIn){int count=Math.max(0,beat)+1;countNumber.setText(String.valueOf(count));countFraction.setText(count+" / "+meter);}
    }
    /**
     * Clears countIn, stops the cue and detaches recorder and activeDraft before any I/O, so
     * re-entrant calls see nothing to stop. Focus is abandoned on both paths. A throwing stop
     * still releases the capture in finally.
     */
    private boolean stopRecording(boolean save) { countIn=false; recordingCue.stop(); RecordingCapture captured=recorder; recorder=null; RecordingDrafts.Draft captureDraft=activeDraft; activeDraft=null; if(captured==null){manager.abandonAudioFocusRequest(recordFocus);updateRecorderUi();return false;} manager.abandonAudioFocusRequest(recordFocus);
        String error=""; try{captured.stop();}catch(Exception stopFailed){error="录音未完整结束，文件已保留在草稿。";}finally{captured.release();}
        // The draft is marked "ready" or "interrupted". It is saved to the library only when asked
        // and when every step succeeded. A save switches the category to recordings and stores the
        // result in lastSaved.
        updateRecorderUi(); boolean saved=false; if(captureDraft!=null){try{drafts.state(captureDraft,error.isEmpty()?"ready":"interrupted");}catch(Exception ignore){error="无法更新草稿信息，录音文件已保留。";}if(save&&error.isEmpty()){
            try{lastSaved=drafts.save(captureDraft,captureDraft.name);saved=true;category="录音";
                getPreferences(MODE_PRIVATE).edit().putString("category",category).apply();}
            catch(Exception failed){error="保存失败，录音已保留在草稿，可稍后重试。";}
        } }
        // Re-renders only in the foreground. The return value is true only when the draft was
        // saved to the library, which finishRecording relies on.
        if(foreground){render(); if(!error.isEmpty()) message(error);} refreshDrafts(); return saved; }
    /**
     * Hidden while recording or counting in, and hidden when no drafts are pending. A read failure
     * leaves the button visible with an error label so drafts can still be reached.
     */
    private void refreshDrafts() { if(draftButton==null)return; if(recorder!=null||countIn){draftButton.setVisibility(View.GONE);return;}
        try{int count=drafts.pending().size();draftButton.setText(L10n.t("录音草稿（") + count + "）");draftButton.setVisibility(count>0?View.VISIBLE:View.GONE);}
        catch(Exception failed){draftButton.setText(L10n.t("查看录音草稿（读取失败）"));draftButton.setVisibility(View.VISIBLE);} }
    AlertDialog recordingOptions;
    /**
     * Blocked during an active recording. Each draft is labelled by name and format, and a failure
     * to list drafts shows the exception message.
     */
    private void showDrafts() { if(recorder!=null||countIn){message(L10n.t("请先结束当前录音，文件会保留在草稿。"));return;}
        try{ArrayList<RecordingDrafts.Draft>list=drafts.pending();String[]labels=new String[list.size()];
            for(int i=0;i<labels.length;i++)labels[i]=list.get(i).name+" · "+list.get(i).format;
            draftListDialog=new AlertDialog.Builder(this).setTitle(L10n.t("未保存的录音")).setItems(labels,(d,which)->editDraft(list.get(which)))
                    .setNegativeButton(L10n.t("取消"),null).show();}catch(Exception failed){message(failed.getMessage());} }
    AlertDialog draftListDialog,draftDialog,discardDialog;
    /**
     * Recovery dialog for one draft. The positive and neutral buttons get listeners after show(),
     * so validation failures and the discard prompt keep this dialog open.
     */
    private void editDraft(RecordingDrafts.Draft draft) { LinearLayout box=column();EditText name=new EditText(this);name.setText(draft.name);name.setContentDescription(L10n.t("录音名称"));box.addView(name);
        TextView note=text(L10n.t(draft.state.equals("ready")?"录音文件已保留，保存时会检查音频。未完成的 M4A 可能无法播放，可导出原文件。":"上次录音被中断，文件已保留；未完成的容器可能无法播放。可尝试保存或导出原文件。"),16,0xff30271f);box.addView(note);
        // Export uses the system create-document picker under request 103. exportDraft holds the
        // draft until onActivityResult, and is cleared again when no picker app exists.
        box.addView(button(L10n.t("导出原文件（不保证可播放）"),()->{exportDraft=draft;try{startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT).addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("application/octet-stream").putExtra(android.content.Intent.EXTRA_TITLE,draft.file),103);}catch(android.content.ActivityNotFoundException failed){exportDraft=null;note.setText(L10n.t("没有可用的文件导出应用，原文件仍保留。"));}}));
        ScrollView scroll=new ScrollView(this);scroll.addView(box);draftDialog=new AlertDialog.Builder(this).setTitle(L10n.t("恢复录音草稿")).setView(scroll).setNegativeButton(L10n.t("稍后再说"),null).setNeutralButton(L10n.t("丢弃草稿"),null).setPositiveButton(L10n.t("保存到音乐库"),null).create();
        // A blank name shows a field error instead of saving. After a successful save the screen
        // switches to recordings and re-renders.
        draftDialog.show(); draftDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view->{if(name.getText().toString().trim().isEmpty()){name.setError(L10n.t("请输入录音名称"));return;}try{drafts.save(draft,name.getText().toString());draftDialog.dismiss();category="录音";getPreferences(MODE_PRIVATE).edit().putString("category",category).apply();render();}catch(Exception failed){note.setText(L10n.t("保存失败，草稿和音频文件仍保留。请检查存储空间或稍后重试。"));}});
        // Discarding needs a second confirmation. On failure the exception text replaces the note
        // and the dialog stays open.
        draftDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view->discardDialog=new AlertDialog.Builder(this).setTitle(L10n.t("丢弃这段草稿？")).setMessage(L10n.t("永久删除这段未保存录音，无法恢复。已保存的音乐不受影响。")).setNegativeButton(L10n.t("取消"),null)
                .setPositiveButton(L10n.t("确认丢弃"),(d,w)->{try{drafts.discard(draft);draftDialog.dismiss();refreshDrafts();}catch(Exception failed){note.setText(failed.getMessage());}}).show()); }
    private RecordingDrafts.Draft activeDraft,exportDraft;
    /**
     * Checks the import session every 250 ms until it stops running, then hands it to
     * finishImport. A null session ends the loop.
     */
    private final Runnable importTick=new Runnable(){@Override public void run(){ImportSession session=importSession;if(session==null)return;
        if(session.running)handler.postDelayed(this,250);else finishImport(session);}};
    private ImportSession importSession; private View importOverlay; private Dialog importSheet;
    /**
     * Import sheet with three sources: URL goes to ImportActivity, image to PlaylistActivity with
     * "import", and file to the local picker. The current playlist id is passed along so imports
     * can land in it.
     */
    private void showImportMenu(){
        String playlist=selected==null?"":selected.id; String[][] options={{"URL 导入","歌曲链接、群晖 NAS 分享、音频直链","link","import.url"},{"图片导入","识别歌单分享图片，确认后导入","qrcode","import.image"},{"从文件导入","从手机选择音频或 HTML 乐谱","square.and.arrow.down","import.file"}};
        LinearLayout box=ParityUi.column(this); box.setPadding(dp(16),dp(4),dp(16),dp(20));
        if(!playlist.isEmpty()&&selected!=null)box.addView(ImportUi.footnote(this,L10n.t("导入到播放列表：")+selected.name),new LinearLayout.LayoutParams(-1,-2));
        // One-slot array so the row handlers can dismiss the sheet, which only exists after
        // IosSheet.show returns.
        LinearLayout list=IosUi.card(this); Dialog[] reference={null};
        for(int i=0;i<options.length;i++){String[]item=options[i];LinearLayout row=ParityUi.row(this);
            row.setPadding(dp(16),dp(14),dp(14),dp(14));row.setMinimumHeight(dp(68));row.addView(ImportUi.tile(this,item[2],44,IosUi.accentSoft(.14f),IosUi.accent()));
            LinearLayout text=ParityUi.column(this);text.addView(IosUi.weighted(this,L10n.t(item[0]),16,IosUi.label(),600));TextView detail=IosUi.text(this,L10n.t(item[1]),12,IosUi.secondary(),false);LinearLayout.LayoutParams detailLayout=new LinearLayout.LayoutParams(-2,-2);detailLayout.topMargin=dp(3);text.addView(detail,detailLayout);LinearLayout.LayoutParams textLayout=new LinearLayout.LayoutParams(0,-2,1);textLayout.leftMargin=dp(14);row.addView(text,textLayout);row.addView(new IosUi.Sym(this,"chevron.right",IosUi.tertiary()).weight(2.4f),new LinearLayout.LayoutParams(dp(12),dp(14)));row.setTag(item[3]);row.setContentDescription(L10n.t(item[0]));int index=i;IosUi.press(row,()->{if(reference[0]!=null)reference[0].dismiss();
                if(index==2)importAudio();else{Intent intent=index==0?new Intent(this,ImportActivity.class):new Intent(this,PlaylistActivity.class).putExtra("import",true);if(!playlist.isEmpty())intent.putExtra("playlist",playlist);startActivity(intent);}});
            if(i>0)list.addView(IosUi.separator(this,74,16));list.addView(row,new LinearLayout.LayoutParams(-1,-2));}
        box.addView(list,new LinearLayout.LayoutParams(-1,-2));
        importSheet=reference[0]=IosSheet.show(this,L10n.t("导入"),null,null,box,false,null,IosUi.pageBg(),true,null);}
    /**
     * Refuses to start a second picker while an import is running. The picker result comes back as
     * request 100.
     */
    private void importAudio() {
        ImportSession current=importSession; if(current!=null&&current.running) return;
        try{startActivityForResult(HtmlDocumentActivity.picker(),100);}
        catch(ActivityNotFoundException failed){message(L10n.t("无法导入音频"));}
    }
    /**
     * Validates the picked documents. HtmlDocumentActivity.route may take over, for example for
     * score files. Otherwise read permissions are persisted when granted and a local ImportSession
     * is created, tied to the open playlist if any, then started and polled.
     */
    private void startImport(Intent data){
        ShareInput input=ShareInput.document(data); if(!input.error.isEmpty()||input.uris.isEmpty()){message(L10n.t("请确认文件可访问且为可解码的单声道或立体声音频。"));return;}
        if(selected!=null)data.putExtra("playlist",selected.id);
        try{if(HtmlDocumentActivity.route(this,data,input.uris)) return;}catch(IOException failed){message(L10n.t(failed.getMessage()));return;}
        // Persistable read permission is taken only when the grant flag is present, and a
        // SecurityException is ignored. A validate failure aborts the whole batch with the
        // save-progress message.
        try{for(String uri:input.uris){ImportSession.validate(uri);if((data.getFlags()&Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)!=0)try{getContentResolver().takePersistableUriPermission(Uri.parse(uri),Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(SecurityException ignore){}}
            importSession=ImportSession.createLocal(this,new ArrayList<>(input.uris)); if(selected!=null){importSession.playlistTitle=selected.name;importSession.playlistTarget=selected.id;importSession.save();}
            importSession.start(false); showImportBusy(); handler.postDelayed(importTick,250);
        }catch(Exception failed){message(L10n.t("无法保存导入进度"));}
    }
    /**
     * Idempotent busy overlay. It is clickable so touches do not reach the list below, and its
     * cancel link asks the session to cancel.
     */
    private void showImportBusy(){
        if(importOverlay!=null||rootFrame==null) return; FrameLayout overlay=new FrameLayout(this); overlay.setClickable(true); overlay.setBackgroundColor(0x33000000);
        LinearLayout box=ParityUi.column(this); box.setGravity(Gravity.CENTER_HORIZONTAL); box.setPadding(dp(24),dp(24),dp(24),dp(20));
        box.setBackground(IosUi.shape(this,IosUi.dark()?0xf0262628:0xf2f9f9fb,16)); box.setElevation(dp(10));
        ProgressBar progress=new ProgressBar(this); progress.setIndeterminateTintList(ColorStateList.valueOf(IosUi.secondary())); box.addView(progress,new LinearLayout.LayoutParams(dp(32),dp(32)));
        TextView title=IosUi.text(this,L10n.t("正在导入音频"),15,IosUi.label(),false); title.setTag("import.busy");
        LinearLayout.LayoutParams titleLayout=new LinearLayout.LayoutParams(-2,-2); titleLayout.topMargin=dp(12); box.addView(title,titleLayout);
        TextView cancel=IosUi.text(this,L10n.t("取消导入"),17,IosUi.accent(),false); cancel.setPadding(dp(12),dp(8),dp(12),dp(8));
        IosUi.describe(cancel,L10n.t("取消导入")); IosUi.press(cancel,()->{if(importSession!=null)importSession.cancel();});
        LinearLayout.LayoutParams cancelLayout=new LinearLayout.LayoutParams(-2,-2); cancelLayout.topMargin=dp(8); box.addView(cancel,cancelLayout);
        overlay.addView(box,new FrameLayout.LayoutParams(dp(220),-2,Gravity.CENTER)); rootFrame.addView(overlay,new FrameLayout.LayoutParams(-1,-1)); importOverlay=overlay; }
    /**
     * Collects committed song ids and keeps the last non-cancel failure message. When nothing
     * committed it only re-renders and maybe warns.
     */
    private void finishImport(ImportSession session){
        importSession=null;
        if(importOverlay!=null){rootFrame.removeView(importOverlay);importOverlay=null;}
        ArrayList<String>ids=new ArrayList<>(); String warning=""; for(ImportSession.Item item:session.snapshot()){if(item.state.equals("committed"))ids.add(item.songID.isEmpty()?item.id:item.songID);else if(item.state.equals("failed")&&!item.error.isEmpty()&&!item.error.equals("导入已取消"))warning=item.error;}
        if(ids.isEmpty()){render(); if(!warning.isEmpty())new AlertDialog.Builder(this).setTitle(L10n.t("无法导入音频")).setMessage(L10n.t(warning)).setPositiveButton(L10n.t("好"),null).show(); return;}
        // Imports into the library switch the view to all songs so new items are visible. Inside a
        // playlist the view is left as is.
        if(selected==null)showAllImportedSongs(); render();
        if(ids.size()==1&&warning.isEmpty()&&store.song(ids.get(0))!=null){
            // A single clean import opens the player on that song, found by id in store.songs(),
            // without starting playback.
            ArrayList<MusicStore.Song> songs=store.songs();int index=0;for(int i=0;i<songs.size();i++)if(songs.get(i).id.equals(ids.get(0)))index=i;play(songs,index,false);
        }else if(!warning.isEmpty())new AlertDialog.Builder(this).setTitle(L10n.t("无法导入音频")).setMessage(L10n.t(warning)).setPositiveButton(L10n.t("好"),null).show();
    }
    /**
     * result −1 is RESULT_OK. Request 101 re-shows all songs after success outside a playlist, 103
     * finishes a draft export, and 100 starts an audio import.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 101) { if (result == -1 && selected == null) { showAllImportedSongs(); render(); } else if (results != null) fill(); return; }
        if (request == 103) {
            RecordingDrafts.Draft item = exportDraft; exportDraft = null;
            if (result != -1 || data == null || data.getData() == null || item == null) return;
            Uri destination = data.getData();
            // Export streams on a one-thread executor off the main thread. The result message is
            // posted back only if the activity is still alive and in front, and the executor shuts
            // itself down after its single task.
            ExecutorService exporter = Executors.newSingleThreadExecutor();
            exporter.execute(() -> {
                String exportMessage;
                try (OutputStream output = getContentResolver().openOutputStream(destination)) {
                    drafts.exportOriginal(item, output);
                    exportMessage = "原始文件已导出；未验证可播放。草稿仍保留。";
                } catch (Exception failed) {
                    exportMessage = "导出失败，草稿和原文件仍保留，可重新选择位置重试。";
                }
                // The outcome is copied into a fresh variable because exportMessage is assigned in
                // both try and catch and is therefore not effectively final for the lambda.
                String result2 = exportMessage; runOnUiThread(() -> { if (!isDestroyed() && foreground) message(result2); }); exporter.shutdown(); }); return; }
        if (request == 100 && result == -1 && data != null) startImport(data);
    }
    /**
     * One button, several meanings: cancel a count-in, finish a capture, ask for the microphone,
     * or start. Other playback is paused before focus is requested.
     */
    private void record(){
        if(countIn){stopRecording(false);return;} if(recorder!=null){finishRecording();return;}
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},101);return;}
        PlaybackService playback=PlaybackService.current; if(playback!=null)playback.pause();
        if(manager.requestAudioFocus(recordFocus)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){message(L10n.t("音频正在被其他应用使用，请稍后重试。"));return;}
        // With the cue on, the metronome must be loaded and actually running. Otherwise focus is
        // given back with a message. Success enters count-in, and the poll later calls
        // startCapture().
        if(getSharedPreferences("recording",MODE_PRIVATE).getBoolean("cue",false)){if(!recordingCue.isReady()){manager.abandonAudioFocusRequest(recordFocus);message(L10n.t("声音加载中，请稍后重试。"));return;}recordingCue.start(cueConfig());
            if(!recordingCue.isRunning()){manager.abandonAudioFocusRequest(recordFocus);message(L10n.t("无法开始预备拍，请重试。"));return;}
            countIn=true;cueStarted=SystemClock.elapsedRealtime();render();return;} startCapture(); }
    /**
     * Cue settings mix recording BPM and meter with the metronome screen's sound and volume,
     * defaulting to 92 BPM, 4/4, sound 0 and volume 0.65.
     */
    private MetroCore.Config cueConfig(){SharedPreferences recording=getSharedPreferences("recording",MODE_PRIVATE),metro=getSharedPreferences("metronome",MODE_PRIVATE);
        int meter=recording.getInt("meter",4);return new MetroCore.Config(recording.getInt("bpm",92),meter,metro.getInt("sound",0),metro.getFloat("volume",.65f),MetroCore.defaultLevels(meter),false,3,1);}
    /**
     * Cancels analysis work, opens a draft in the chosen format, and enables echo cancellation
     * when the cue is on. The interruption callback acts only if recorder is still this capture,
     * so late callbacks from an older capture are ignored.
     */
    private void startCapture(){AnalysisWork.cancelAll();try{activeDraft=drafts.begin(getSharedPreferences("recording",MODE_PRIVATE).getString("format","M4A"));recordingFile=drafts.audio(activeDraft);recorder=new RecordingCapture(this);recorder.echoCancellation(getSharedPreferences("recording",MODE_PRIVATE).getBoolean("cue",false));
            RecordingCapture started=recorder;started.start(recordingFile,activeDraft.format,reason->{if(recorder==started){stopRecording(false);if(foreground)message(L10n.t("录音中断，原始文件已保留在草稿。"));}});recordStart=SystemClock.elapsedRealtime();render();}
        catch(Exception failed){if(recorder!=null)recorder.release();recorder=null;activeDraft=null;recordingCue.stop();refreshDrafts();manager.abandonAudioFocusRequest(recordFocus);message(L10n.t("无法开始录音，已创建的文件保留在草稿。请检查麦克风或存储空间。"));}}
    /**
     * Pausing also stops the click. Resuming needs focus again, and restarts the cue from the
     * beginning of its config rather than in phase with the old beat.
     */
    private void pauseRecording(){RecordingCapture captured=recorder;try{if(captured==null)return;
        if(!captured.paused()){captured.pause();recordingCue.stop();return;}
        if(manager.requestAudioFocus(recordFocus)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){message(L10n.t("当前无法继续录音，请稍后重试。"));return;}
        captured.resume();if(getSharedPreferences("recording",MODE_PRIVATE).getBoolean("cue",false))recordingCue.start(cueConfig());
    }catch(Exception failed){stopRecording(false);message(L10n.t("无法继续录音，文件已保留在草稿。"));}}
    /**
     * Full options dialog, refused during recording. Its positive button is wired after show() so
     * invalid input keeps the dialog open.
     */
    private void recordingOptions(){if(recorder!=null||countIn){message(L10n.t("请先结束录音或取消预备拍。"));return;}
        SharedPreferences preferences=getSharedPreferences("recording",MODE_PRIVATE);LinearLayout box=column();Spinner format=new Spinner(this);
        format.setContentDescription(L10n.t("录音格式"));format.setAdapter(new LocalizedAdapter(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"M4A","WAV"}));
        format.setSelection(preferences.getString("format","M4A").equals("WAV")?1:0);box.addView(format);
        CheckBox cue=new CheckBox(this);cue.setText(L10n.t("简易节拍器与一小节预备拍"));cue.setChecked(preferences.getBoolean("cue",false));box.addView(cue);
        EditText bpm=new EditText(this);bpm.setContentDescription(L10n.t("录音BPM"));bpm.setInputType(InputType.TYPE_CLASS_NUMBER);bpm.setText(Integer.toString(preferences.getInt("bpm",92)));
        bpm.setHint("BPM 30–300");box.addView(bpm);
        Spinner meterSpinner=new Spinner(this);meterSpinner.setContentDescription(L10n.t("录音拍号"));
        String[] meters={"1/4","2/4","3/4","4/4","6/8"};meterSpinner.setAdapter(new LocalizedAdapter(this,android.R.layout.simple_spinner_dropdown_item,meters));
        int meterIndex=3;for(int i=0;i<MetroCore.METERS.length;i++)if(MetroCore.METERS[i]==preferences.getInt("meter",4))meterIndex=i;
        meterSpinner.setSelection(meterIndex);box.addView(meterSpinner);
        box.addView(text(L10n.t("节拍可能被麦克风录入，建议使用耳机。WAV 为 44.1 kHz 单声道 PCM16；M4A 为 AAC。"),14,0xff82776b));
        ScrollView scroll=new ScrollView(this);scroll.addView(box);
        recordingOptions=new AlertDialog.Builder(this).setTitle(L10n.t("录音选项")).setView(scroll).setNegativeButton(L10n.t("取消"),null).setPositiveButton(L10n.t("完成"),null).create();
        // BPM must parse and lie in 30–300. For example, "29" or "abc" both show the field error.
        recordingOptions.show();recordingOptions.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view->{int value;try{value=Integer.parseInt(bpm.getText().toString());}catch(NumberFormatException invalid){bpm.setError(L10n.t("请输入 30–300 BPM"));return;}
            // commit() rather than apply(), so a failed write can be reported and the dialog kept
            // open.
            if(value<30||value>300){bpm.setError(L10n.t("请输入 30–300 BPM"));return;}if(!preferences.edit().putString("format",format.getSelectedItem().toString()).putBoolean("cue",cue.isChecked()).putInt("bpm",value)
                    .putInt("meter",MetroCore.METERS[meterSpinner.getSelectedItemPosition()]).commit()){bpm.setError(L10n.t("设置保存失败，请重试。"));return;}recordingOptions.dismiss();render();});}
    /**
     * Focus-loss codes are negative (loss, transient loss, duck), so any of them stops recording
     * or count-in without saving.
     */
    private void onRecordFocusChange(int change){if(change<0&&(recorder!=null||countIn))stopRecording(false);}
    /**
     * lastSaved is reset first so a failed save cannot open an older recording. A saved one opens
     * in the player without starting playback.
     */
    private void finishRecording(){lastSaved=null;if(stopRecording(true)&&lastSaved!=null&&foreground){ArrayList<MusicStore.Song>list=new ArrayList<>();list.add(lastSaved);play(list,0,false);}}
    private MusicStore.Song lastSaved;
    private int shownSection; private boolean managing; private ArrayList<String> manageIds = new ArrayList<>();
    private final HashSet<String> manageSelected = new HashSet<>();
    /**
     * Leaving during count-in just cancels it. During capture a dialog offers continue, discard or
     * save-and-exit, and the guard prevents stacking dialogs.
     */
    @Override public void finish() {
        if (countIn) { stopRecording(false); super.finish(); return; }
        if (recorder != null) {
            if (leaveDialog != null && leaveDialog.isShowing()) return;
            leaveDialog = new AlertDialog.Builder(this).setTitle(L10n.t("录音尚未保存"))
                    .setNegativeButton(L10n.t("继续录音"), null)
                    .setNeutralButton(L10n.t("丢弃本次录音"), (dialog, which) -> {
                        // The draft is captured before stopRecording clears activeDraft, so
                        // discard can still delete it.
                        RecordingDrafts.Draft current = activeDraft;
                        stopRecording(false);
                        if (current != null) try { drafts.discard(current); } catch (Exception ignore) {}
                        super.finish();
                    })
                    .setPositiveButton(L10n.t("保存并退出"), (dialog, which) -> { stopRecording(true); super.finish(); })
                    .show();
            return;
        }
        super.finish();
    }
    /**
     * Request 101 is the microphone permission. A grant retries record() in the foreground. A
     * denial offers the app's settings page, since the request may no longer prompt.
     */
    @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results){super.onRequestPermissionsResult(request,permissions,results);if(request==101&&results.length>0){if(results[0]==PackageManager.PERMISSION_GRANTED){if(foreground)record();}else if(foreground)new AlertDialog.Builder(this).setTitle(L10n.t("无法使用麦克风")).setNegativeButton(L10n.t("取消"),null).setPositiveButton(L10n.t("打开设置"),(dialog,which)->startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())))).show();}}
    /**
     * Produces the song list for the current view. In a playlist, ids are resolved in playlist
     * order and missing songs are dropped. Otherwise the category picks the base list and filters,
     * and the query filter applies last in every mode.
     */
    private ArrayList<MusicStore.Song> filtered() {
        ArrayList<MusicStore.Song> list;
        if (selected != null) {
            list = new ArrayList<>();
            for (String id : selected.ids) {
                MusicStore.Song song = store.song(id);
                if (song != null) list.add(song);
            }
        } else {
            list = selected == null && category.equals("最近删除")
                    ? store.trash() : store.songs();
            if (category.equals("乐句")) list = store.phraseSongs();
            if (category.equals("收藏") || category.equals("最近"))
                list = store.allPracticeSongs();
            if (category.equals("乐句")) list.removeIf(song -> song.phrase.isEmpty()
                    || !phraseFilter.matches(store, song));
            if (!category.equals("乐句") && !category.equals("最近删除"))
                list.removeIf(song -> !song.phrase.isEmpty());
            if (category.equals("收藏"))
                list.removeIf(song -> !song.favorite);
            if (category.equals("录音"))
                list.removeIf(song -> !song.recording);
            // Recent keeps only played songs, newest play first, capped at 50. The subList is
            // copied so later removeIf works on a real list.
            if (category.equals("最近")) {
                list.removeIf(song -> song.played == 0);
                list.sort((first, second) -> Long.compare(second.played, first.played));
                if (list.size() > 50) list = new ArrayList<>(list.subList(0, 50));
            }
        }
        String needle = query.toLowerCase(Locale.ROOT);
        // An empty query contains-matches every name, so nothing is removed.
        list.removeIf(song -> !song.name.toLowerCase(Locale.ROOT).contains(needle));
        return list;
    }
    private void play(ArrayList<MusicStore.Song> list, int index) {
        play(list, index, true);
    }
    /**
     * Queues the given songs by id starting at index. The category or playlist name is passed as
     * the queue context. PlayerActivity is then opened with the share flag, which is cleared after
     * one use.
     */
    private void play(ArrayList<MusicStore.Song> list, int index, boolean startPlayback) {
        if (list.isEmpty()) return;
        ArrayList<String> ids = new ArrayList<>();
        for (MusicStore.Song song : list) ids.add(song.id);
        PlaybackService.open(this, ids, index,
                selected == null ? category : selected.name,
                selected == null ? null : selected.id, startPlayback);
        startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("share", pendingShare)
                .putExtra("libraryOrigin", true));
        pendingShare = false;
    }
    private boolean pendingShare;
    /** A song row's tap: trash rows open restore and purge, other rows play the list from there. */
    @SuppressWarnings("unchecked")
    void onSongResult(boolean trash, MusicStore.Song song, ArrayList list, int index) {
        if (trash) library.actions(Arrays.asList(song.id), null, true); else play(list, index);
    }
    /**
     * Song sheet: a grid of primary actions plus a collapsible list of further actions and, for
     * non-built-in songs, delete. Every choice dismisses the sheet and goes to songAction by
     * title.
     */
    private void songMenu(MusicStore.Song song) {
        boolean listContext = selected != null;
        // One-slot holder so perform can dismiss the sheet, which exists only after IosSheet.show
        // returns.
        Dialog[] host = new Dialog[1];
        Consumer<String> perform = title -> {
            if (host[0] != null) host[0].dismiss();
            songAction(song, title);
        };
        LinearLayout content = ParityUi.column(this);
        content.setPadding(dp(16), dp(4), dp(16), dp(16));
        LinearLayout grid = ParityUi.row(this);
        ArrayList<String[]> primary = new ArrayList<>();
        primary.add(new String[]{song.favorite ? "取消收藏" : "收藏",
                song.favorite ? "star.fill" : "star"});
        primary.add(new String[]{"加入播放列表", "music.note.list"});
        primary.add(new String[]{"管理", "checklist"});
        // In a playlist the grid offers removal from it. Elsewhere it offers share, but only for
        // imported non-phrase songs.
        if (listContext) primary.add(new String[]{"从列表移除", "minus"});
        else if (song.phrase.isEmpty() && !song.builtin)
            primary.add(new String[]{"分享", "square.and.arrow.up"});
        int primaryColor = 0xffd93025;
        for (int i = 0; i < primary.size(); i++) {
            String[] item = primary.get(i);
            LinearLayout cell = ParityUi.column(this);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(4), dp(12), dp(4), dp(10));
            cell.setBackground(IosUi.shape(this, IosUi.cardBg(), 16));
            cell.addView(new IosUi.Sym(this, item[1],
                    item[0].equals("从列表移除") ? 0xffd93025 : IosUi.accent()),
                    new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView label = IosUi.text(this, L10n.t(item[0]), 12,
                    item[0].equals("从列表移除") ? primaryColor : IosUi.label(), false);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(-2, -2);
            labelLayout.topMargin = dp(6);
            cell.addView(label, labelLayout);
            cell.setContentDescription(L10n.t(item[0]));
            IosUi.press(cell, () -> perform.accept(item[0]));
            LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) cellLayout.leftMargin = dp(8);
            grid.addView(cell, cellLayout);
        }
        content.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        ArrayList<String[]> rows = new ArrayList<>();
        // Voice-to-score is offered only for non-built-in recordings that are not phrases.
        if (song.recording && !song.builtin && song.phrase.isEmpty())
            rows.add(new String[]{"人声转曲谱", "mic"});
        // Plain songs open Jam by "originalId", phrases by "patternId". The title picks the branch
        // in songAction.
        rows.add(new String[]{song.phrase.isEmpty() ? "进入一起 Jam" : "加入一起 Jam",
                "play.fill"});
        if (!song.builtin) {
            rows.add(new String[]{"重命名", "pencil"});
            rows.add(new String[]{"BPM 与调性", "clock"});
        }
        if (!song.builtin && song.phrase.isEmpty()) rows.add(new String[]{"分轨", "waveform"});
        // Inside a playlist, share and move up/down join the extra rows.
        if (listContext) {
            if (song.phrase.isEmpty() && !song.builtin)
                rows.add(new String[]{"分享", "square.and.arrow.up"});
            rows.add(new String[]{"上移", "chevron.up.down"});
            rows.add(new String[]{"下移", "chevron.up.down"});
        }
        LinearLayout list = IosUi.card(this);
        LinearLayout more = ParityUi.column(this);
        more.setVisibility(View.GONE);
        for (String[] item : rows)
            more.addView(songSheetRow(item[0], item[1], false,
                    () -> perform.accept(item[0])), new LinearLayout.LayoutParams(-1, -2));
        TextView[] expandLabel = new TextView[1];
        LinearLayout expand = songSheetRow("更多操作", "ellipsis.circle", false, () -> {
            boolean shown = more.getVisibility() != View.VISIBLE;
            more.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (expandLabel[0] != null)
                expandLabel[0].setText(L10n.t(shown ? "收起" : "更多操作"));
        });
        // Child 1 of a songSheetRow is its label (0 is the icon), so the expand row can switch its
        // text between expand and collapse.
        expandLabel[0] = (TextView) expand.getChildAt(1);
        list.addView(expand, new LinearLayout.LayoutParams(-1, -2));
        list.addView(more, new LinearLayout.LayoutParams(-1, -2));
        if (!song.builtin) {
            list.addView(IosUi.separator(this, 52, 16));
            list.addView(songSheetRow("删除", "trash", true,
                    () -> perform.accept("删除")), new LinearLayout.LayoutParams(-1, -2));
        }
        content.addView(list, CircleUiLp(12));
        songSheet = host[0] = IosSheet.show(this, L10n.songName(song), null, null, content,
                false, null, IosUi.pageBg(), true, null);
    }
    private Dialog songSheet;
    private LinearLayout.LayoutParams CircleUiLp(int top) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(top);
        return layout;
    }
    private LinearLayout songSheetRow(String title, String symbol, boolean danger,
            Runnable tap) {
        LinearLayout row = ParityUi.row(this);
        row.setPadding(dp(16), 0, dp(16), 0);
        row.setMinimumHeight(dp(52));
        int color = danger ? 0xffd93025 : IosUi.accent();
        row.addView(new IosUi.Sym(this, symbol, color),
                new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView label = IosUi.text(this, L10n.t(title), 16,
                danger ? 0xffd93025 : IosUi.label(), false);
        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(0, -2, 1);
        labelLayout.leftMargin = dp(14);
        row.addView(label, labelLayout);
        row.setContentDescription(L10n.t(title));
        IosUi.press(row, tap);
        return row;
    }
    /**
     * Dispatches on the localized-source title. Anything not matched falls through to the trash
     * confirmation, which is how "删除" is handled.
     */
    private void songAction(MusicStore.Song song, String item) {
        switch (item) {
            case "收藏": case "取消收藏":
                library.commit(() -> store.favorites(Arrays.asList(song.id), !song.favorite)); return;
            case "加入播放列表": chooseList(song); return;
            case "从列表移除":
                new AlertDialog.Builder(this)
                        .setMessage(L10n.t("从此播放列表移除？歌曲仍保留在我的音乐。"))
                        .setNegativeButton(L10n.t("取消"), null)
                        .setPositiveButton(L10n.t("移除"), (dialog, which) -> library.commit(() ->
                                store.removeFrom(selected, Arrays.asList(song.id)))).show();
                return;
            case "上移": case "下移":
                // Swaps with the neighbour. Moves past either end are ignored. For example, ids
                // [a,b,c] moving b up gives index 1, target 0, and [b,a,c]. The playback queue is
                // reordered too.
                int index = selected.ids.indexOf(song.id);
                int target = index + (item.equals("上移") ? -1 : 1);
                if (target >= 0 && target < selected.ids.size()) {
                    ArrayList<String> before = new ArrayList<>(selected.ids);
                    ArrayList<String> after = new ArrayList<>(before);
                    Collections.swap(after, index, target);
                    library.commit(() -> {
                        store.order(selected, before, after);
                        PlaybackService current = PlaybackService.current;
                        if (current != null) current.reorder(selected.id, after);
                    });
                }
                return;
            case "分享":
                ArrayList<MusicStore.Song> shared = new ArrayList<>();
                shared.add(song);
                // Sharing opens the player on this one song without starting playback.
                // pendingShare is consumed by play().
                pendingShare = true;
                play(shared, 0, false);
                return;
            case "进入一起 Jam":
                startActivity(new Intent(this, JamActivity.class).putExtra("originalId", song.id));
                return;
            case "加入一起 Jam":
                startActivity(new Intent(this, JamActivity.class).putExtra("patternId", song.id));
                return;
            case "重命名":
                editLibraryName("song", song.id, song.name);
                return;
            case "BPM 与调性":
                practiceDialog = PracticeDialog.show(this, store, song, this::fill);
                return;
            case "分轨":
                startActivity(new Intent(this, AnalysisActivity.class).putExtra("song", song.id));
                return;
            case "人声转曲谱":
                startActivity(new Intent(this, VocalTranscriptionActivity.class)
                        .putExtra("song", song.id));
                return;
            case "管理":
                startManagement(filtered(), song.id);
                return;
        }
        new AlertDialog.Builder(this)
                .setMessage(L10n.t("移到最近删除“") + L10n.songName(song)
                        + L10n.t("”？可在最近删除恢复。原始文件不受影响。"))
                .setNegativeButton(L10n.t("取消"), null)
                .setPositiveButton(L10n.t("删除"), (dialog, which) -> library.commit(() -> {
                    store.trashSongs(Arrays.asList(song.id));
                    PlaybackService current = PlaybackService.current;
                    if (current != null) current.remove(song.id);
                })).show();
    }
    private AlertDialog practiceDialog;
    AlertDialog songDialog,leaveDialog;
    /**
     * Records the kind and target for state saving, then opens the name prompt. "new" creates a
     * playlist, optionally seeded with one song. Song and playlist renames first check the target
     * still exists.
     */
    void editLibraryName(String kind,String id,String initial){nameKind=kind;nameTarget=id;
        if(kind.equals("new"))askName(L10n.t("新建播放列表"),initial,title->library.commit(()->store.create(title,id==null?java.util.Collections.emptyList():java.util.Arrays.asList(id))),true);
        else if(kind.equals("song")){MusicStore.Song song=store.song(id);if(song==null||song.builtin||!store.songs().contains(song)){message(L10n.t("歌曲已移除"));return;}
            askName(L10n.t("重命名"),initial,title->library.commit(()->store.rename(song,title)));}
        else if(kind.equals("playlist")){MusicStore.Playlist list=null;for(MusicStore.Playlist item:store.playlists())if(item.id.equals(id))list=item;if(list==null){message(L10n.t("播放列表已移除"));return;}
            MusicStore.Playlist value=list;askName(L10n.t("重命名播放列表"),initial,title->{library.commit(()->store.rename(value,title));render();},true);}}
    /**
     * Playlists that already contain the song are marked. The extra last item creates a new
     * playlist with the song in it.
     */
    private void chooseList(MusicStore.Song song) {
        ArrayList<MusicStore.Playlist> lists = store.playlists();
        ArrayList<String> names = new ArrayList<>();
        for (MusicStore.Playlist list : lists) names.add(list.name + (list.ids.contains(song.id) ? L10n.t(" · 已加入") : ""));
        names.add(L10n.t("＋ 新建播放列表"));
        new AlertDialog.Builder(this).setTitle(L10n.t("加入播放列表")).setItems(
                        names.toArray(new String[0]),
                (dialog, which) -> {
                    if (which == lists.size()) editLibraryName("new", song.id, "");
                    else { library.commit(() -> store.addTo(lists.get(which), Arrays.asList(song.id)));
                        Toast.makeText(this, L10n.t("已加入播放列表"), Toast.LENGTH_SHORT).show(); }
                }).show();
    }
    /**
     * Songs already in the playlist start checked. On confirm, every checked id, including those
     * already present, is passed to store.addTo.
     */
    private void addSongs() {
        ArrayList<MusicStore.Song> songs = store.songs();
        String[] labels = new String[songs.size()];
        boolean[] checked = new boolean[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            labels[i] = L10n.songName(songs.get(i));
            checked[i] = selected.ids.contains(songs.get(i).id);
        }
        new AlertDialog.Builder(this).setTitle(L10n.t("选择要添加的歌曲"))
                .setMultiChoiceItems(labels, checked, (dialog, which, value) -> checked[which] = value)
                .setNegativeButton(L10n.t("取消"), null)
                .setPositiveButton(L10n.t("添加"), (dialog, which) -> {
                    ArrayList<String> added = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) if (checked[i]) added.add(songs.get(i).id);
                    library.commit(() -> store.addTo(selected, added));
                }).show();
    }
    /**
     * Popup menu anchored under the "playlist.more" button. Each option first rechecks that the
     * playlist still exists. Deleting confirms, then finishes this playlist screen.
     */
    private void listMenu() {
        if (selected == null) return;
        View anchor = rootFrame.findViewWithTag("playlist.more"); if (anchor == null) return;
        if (playlistMenu != null) playlistMenu.dismiss();
        MusicStore.Playlist item = selected; LinearLayout card = IosUi.card(this);
        card.setBackground(IosUi.shape(this, IosUi.glass(), 24));
        String[][] options = {{"分享播放列表", "square.and.arrow.up", "share"}, {"重命名", "pencil", "rename"},
                {"删除播放列表", "trash", "delete"}};
        for (int i = 0; i < options.length; i++) { String[] option = options[i];
            int color = option[2].equals("delete") ? 0xffff3b30 : IosUi.label();
            if (i > 0) card.addView(IosUi.separator(this, 0, 0));
            LinearLayout row = ParityUi.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(13), dp(16), dp(13)); row.setMinimumHeight(dp(48));
            TextView title = IosUi.text(this, L10n.t(option[0]), 17, color, false);
            title.setTag("playlist.menu." + option[2] + ".title");
            row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(dp(21), dp(21)); iconLayout.leftMargin = dp(18);
            row.addView(new IosUi.Sym(this, option[1], color), iconLayout);
            row.setTag("playlist.menu." + option[2]);
            IosUi.describe(row, L10n.t(option[0]));
            IosUi.press(row,()->{playlistMenu.dismiss();if(store.playlist(item.id)==null){message(L10n.t("播放列表已移除"));return;}
                if(option[2].equals("share"))startActivity(new Intent(this,PlaylistActivity.class).putExtra("playlist",item.id));
                else if(option[2].equals("rename"))editLibraryName("playlist",item.id,item.name);
                else songDialog=new AlertDialog.Builder(this).setMessage(L10n.t("删除此播放列表？歌曲仍保留在我的音乐。")).setNegativeButton(L10n.t("取消"),null).setPositiveButton(L10n.t("删除"),(dialog,which)->library.commit(()->{store.deleteList(item);finish();})).show();});
            card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        // Width is 280 dp capped to the screen minus 32 dp. The negative x offset lines up the
        // popup's right edge with the anchor's.
        int width = Math.min(dp(280), getResources().getDisplayMetrics().widthPixels - dp(32));
        playlistMenu = new PopupWindow(card, width, -2, true);
        playlistMenu.setBackgroundDrawable(IosUi.shape(this, IosUi.glass(), 24));
        playlistMenu.setElevation(dp(18)); playlistMenu.setOutsideTouchable(true);
        playlistMenu.showAsDropDown(anchor, anchor.getWidth() - width, dp(6));
    }
    /**
     * Level meter of 48 rounded bars. Width per bar subtracts the 47 gaps of 3 dp, 141 dp in
     * total, so the bars fill the view exactly.
     */
    static final class LevelBars extends View { private final Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG);float level=-50;boolean active;LevelBars(Context context){super(context);}
        void set(float value,boolean running){level=value;active=running;invalidate();}
        @Override protected void onDraw(Canvas canvas){float density=getResources().getDisplayMetrics().density,w=getWidth(),h=getHeight();
            // Maps −65…−10 dB onto 0…1, then applies the power 0.65 to lift quiet levels. For
            // example, −20 dB gives 45/55 ≈ 0.818, and the power brings it to ≈ 0.878.
            float normalized=active?(float)Math.pow(Math.min(1,Math.max(0,(level+65)/55f)),0.65):0;
            float width=Math.max(1,(w-141*density)/48f);
            // A sine envelope from 0.35 at the edges to 1 in the middle gives a mound shape.
            // Heights are at least 4 dp and at most 136 dp, and inactive bars use a faint
            // secondary colour.
            for(int i=0;i<48;i++){float profile=(float)(.35+.65*Math.sin(i/47.0*Math.PI));
                float height=Math.max(4*density,profile*normalized*136*density);fill.setColor(active?IosUi.accent():(IosUi.secondary()&0xffffff)|0x40000000);float left=i*(width+3*density);
                canvas.drawRoundRect(left,(h-height)/2,left+width,(h+height)/2,width/2,width/2,fill);} }}
    /**
     * Draws the instrument glyph chosen by phraseGlyph. Ukulele reuses the guitar symbol at 80%
     * size. Harp, gift and the fallback draw through IosUi.Sym scaled from a 24-unit grid.
     */
    private static final class PhraseGlyph extends View { final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);final String kind;
        PhraseGlyph(Context context,String kind){super(context);this.kind=kind;}
        @Override protected void onDraw(Canvas canvas){RectF rect=new RectF(0,0,getWidth(),getHeight());int color=IosUi.accent();
            switch(kind){case "piano":JamSymbols.draw(canvas,"pianokeys",rect,color);break;case "guitar":JamSymbols.draw(canvas,"guitars.fill",rect,color);break;
                case "ukulele":JamSymbols.draw(canvas,"guitars.fill",new RectF(rect.centerX()-rect.width()*.4f,rect.centerY()-rect.height()*.4f,rect.centerX()+rect.width()*.4f,rect.centerY()+rect.height()*.4f),color);break;
                case "harp":case "gift":float scale=Math.min(getWidth(),getHeight())/24f;canvas.save();canvas.scale(scale,scale);IosUi.Sym.draw(canvas,kind,color,1.9f,paint);canvas.restore();break;
                case "bass":JamIcons.drawRole(canvas,JamArrangement.Role.BASS,rect);break;case "drums":JamIcons.drawRole(canvas,JamArrangement.Role.DRUMS,rect);break;default:
                    float glyphScale=Math.min(getWidth(),getHeight())/24f;canvas.save();canvas.scale(glyphScale,glyphScale);IosUi.Sym.draw(canvas,kind,color,1.9f,paint);canvas.restore();} }}
}
