/*
 * Drives the now-playing screen for the song held by the shared PlaybackService.current. build()
 * creates every view once, and refresh() is the one place that reads the service and re-syncs
 * text, visibility, waveform, score image and phrase bars; a handler tick calls it from onResume
 * until onPause, and most user actions call it too. refresh derives three states: the waveform
 * card, the score view (scoreMode with no phrase), and phrase mode, where instrument 5 gets a
 * music-box skin. Slow work runs on one worker thread and posts results back with runOnUiThread,
 * guarded by signature strings or the exporting flag.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerActivity extends PageActivity {
    /**
     * Packed ARGB colour ints for the music-box skin. updatePhrasePlayerLayout applies them to the
     * page, scroll area, progress strip, transport bar, labels and play button when the phrase
     * instrument is 5.
     */
    private static final int MUSIC_BOX_BACKGROUND = -528160;
    private static final int MUSIC_BOX_LABEL = -16250872;
    private static final int MUSIC_BOX_SECONDARY = -9213603;

    /**
     * Package-visible. exportPanel reuses this editor while its dialog is still showing and builds
     * a new PlayerAudioEditorSheet only otherwise; onPause calls suspend on it.
     */
    PlayerAudioEditorSheet audioEditor;
    /**
     * Set by editPhrase so the positive-button handler can dismiss the dialog after it hands the
     * edited take to savePhraseCopy.
     */
    AlertDialog phraseEditDialog;
    /**
     * Kept so onActivityResult can tell an open editor sheet that an imported image has replaced
     * the song's score image.
     */
    private PlayerScoreEditorSheet scoreEditor;
    /**
     * The last sheet or dialog shown from this screen. Each new sheet overwrites the reference,
     * onDestroy dismisses whatever is held, and the ramp row dismisses it before opening the ramp
     * dialog.
     */
    private Dialog sheet;
    private WaveformView wave; private WaveformView.WaveformOverview overview; private SeekBar progress;
    private TextView time, compactTime, headStart, headLength, headEnd, phraseBarCaption;
    private TextView phraseInfo, phraseElapsed, phraseDuration;
    private TextView displayLabel, title, context, notice, hint, score, exportStatus, error;
    private TextView selectLabel, undoText;
    private LinearLayout phraseBars; private HorizontalScrollView phraseNavigation; private LinearLayout card;
    private FrameLayout transportHost; private ScorePullScroll mainScroll; private LinearLayout scoreHost;
    private ScoreImageView scoreImage;
    private PhraseNotationView phraseNotation;
    private View displayToggle; private IosUi.Sym displayGlyph;
    private View scoreEditButton, scoreEmpty, scoreArea;
    private View play, previous, next, favorite, mode;
    private IosUi.Sym playGlyph, favoriteGlyph, modeGlyph;
    private LinearLayout controls;
    private View undoButton;
    private LinearLayout toolRow; // 主操作卡片行
    private View tileLoop, tileAdjust;
    private LinearLayout selectionTools;
    private View playerNav, compactProgress, phraseTimes;
    private LinearLayout transportBar, playerHeader, playerContent;

    /**
     * True when the score view is wanted instead of the waveform card. It is saved with the
     * instance state and reset from song.showScore whenever refresh loads a different song; phrase
     * mode takes priority over it.
     */
    private boolean scoreMode;
    /**
     * loaded is the id of the song refresh last set up, so per-song work runs once per song
     * change. imageLoaded is the "songId:path" signature of the score bitmap last requested,
     * checked again when a decode finishes so a stale bitmap is dropped. imageTarget is the song
     * an image or library pick belongs to; it is kept across the round trip through another
     * activity and in the saved state.
     */
    private String loaded = "", imageLoaded = "", imageTarget = "";
    /**
     * Guards against overlapping jobs: exportAudio and savePhraseCopy return at once while it is
     * true, and every worker outcome clears it on the main thread. onStop reads it so that
     * finishing the page mid-export does not close the player.
     */
    private boolean exporting;
    private Future<?> exportJob;
    /**
     * dragging stops refresh from overwriting the progress bar while the thumb is held.
     * openShareOnReady makes refresh open the share screen once, as soon as the player is ready,
     * for a fresh launch that carried the share extra.
     */
    private boolean dragging, openShareOnReady;
    /**
     * Bar index last scrolled into view. The value -1 forces a scroll right after the bar buttons
     * are rebuilt.
     */
    private int shownBar = -1;
    /**
     * currentPhrase is the decoded phrase of the loaded song. It is null when the song has no
     * phrase or the phrase failed to parse, and a non-null value switches the page into phrase
     * mode. displayedBars is the take the bar buttons were built for; it is compared by identity,
     * so the buttons are rebuilt only when a new take is read.
     */
    private CircleAudio.Take displayedBars, currentPhrase;
    private File pendingExport;
    private final ArrayList<TextView> barButtons = new ArrayList<>();
    private String exportMessage = "";
    /**
     * The selection saved on entering listening mode and restored on leaving it. -1 means nothing
     * is saved, and loading a new song resets both values to -1.
     */
    private long savedA = -1, savedB = -1;
    /**
     * Boxed so that null means "not applied yet". The first call to updatePlayerLayout or
     * updateSourceNavigation always applies, and later calls return early when the value has not
     * changed. Setting compactLayout back to null forces the next call to re-apply.
     */
    private Boolean compactLayout, linkedNavigation;
    /**
     * The background skin last painted: 0 is plain, 1 is phrase, 2 is music box. -1 forces the
     * first paint.
     */
    private int phraseSkin = -1;
    /**
     * phraseLayoutApplied records that the compact phrase layout is in place, so leaving phrase
     * mode restores the normal layout exactly once. layoutPending keeps at most one deferred
     * height pass queued. resetMusicBoxTimelineOnResume makes onResume call discontinuity on the
     * notation view after a pause during a music-box phrase.
     */
    private boolean phraseLayoutApplied, layoutPending, resetMusicBoxTimelineOnResume;
    /**
     * The preview key last passed to SongScore.prepare. A callback for an older key is ignored,
     * and the two flags choose the "preparing" or "failed" text in the score view.
     */
    private String scorePreviewRequest = "";
    private boolean scorePreviewLoading, scorePreviewFailed;
    /**
     * A single thread, so image decodes, image imports, exports and phrase renders run one after
     * another in submit order. onDestroy calls shutdownNow, which interrupts the running task.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A self-rescheduling refresh loop. It runs every 33 ms, about 30 times a second, while a
     * music-box phrase is playing so its animation stays smooth, and every 200 ms otherwise.
     * onResume posts it and onPause removes it, so it never runs while the screen is hidden.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            PlaybackService p = svc();
            boolean animate = currentPhrase != null && currentPhrase.instrument == 5
                    && p != null && p.playing();
            handler.postDelayed(this, animate ? 33 : 200);
        }
    };

    /**
     * Reads the static PlaybackService.current on every call instead of caching it, so each
     * handler sees the service that is current when it runs. Callers must null-check the result.
     */
    private PlaybackService svc() { return PlaybackService.current; }

    @Override protected void onDestroy() {
        // Stops the worker and interrupts any running job before teardown. Queued UI callbacks
        // that touch views still check isDestroyed themselves.
        worker.shutdownNow();
        if (sheet != null) sheet.dismiss();
        super.onDestroy();
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // After recreation, restore the display choice and the song a pending image pick is meant
        // for.
        if (b != null) { scoreMode = b.getBoolean("score"); imageTarget = b.getString("imageTarget", ""); }
        // A fresh launch restores the song named by the restoreSong extra; a recreated activity
        // restores the song that was visible when state was saved.
        String restore = b == null ? getIntent().getStringExtra("restoreSong")
                : b.getString("visibleSong");
        if (restore != null) {
            PlaybackService current = svc();
            // 只有服务未持有当前歌曲时才恢复。
            if (current == null || current.song() == null || !restore.equals(current.song().id)) {
                // The song is gone from the store, so there is nothing to show and the page closes
                // before build runs.
                if (MusicStore.get(this).song(restore) == null) { finish(); return; }
                // Starts a one-song queue at index 0, labelled as recently used.
                PlaybackService.open(this, new ArrayList<>(Collections.singleton(restore)), 0,
                        L10n.t("最近使用"), null, false);
            }
        }
        // Only a fresh launch honours the share extra, so a rotation does not open the share
        // screen again.
        openShareOnReady = b == null && getIntent().getBooleanExtra("share", false);
        build();
    }

    @Override protected void onSaveInstanceState(Bundle b) {
        b.putBoolean("score", scoreMode);
        // Saves the visible song only when one exists; onCreate then restores it if the service no
        // longer holds it.
        if (svc() != null && svc().song() != null) b.putString("visibleSong", svc().song().id);
        b.putString("imageTarget", imageTarget);
        super.onSaveInstanceState(b);
    }

    @Override protected void onResume() {
        super.onResume();
        // The music-box view keeps its own timeline, and playback time jumps across a pause. The
        // view is told of the discontinuity before ticking resumes.
        if (resetMusicBoxTimelineOnResume && phraseNotation != null) {
            phraseNotation.discontinuity();
            resetMusicBoxTimelineOnResume = false;
        }
        handler.post(tick);
    }
    @Override protected void onPause() {
        // Removes the tick first so no refresh runs against a paused screen; then suspends the
        // audio editor and disables pull-to-switch.
        handler.removeCallbacks(tick);
        if (audioEditor != null) audioEditor.suspend();
        // Only music-box phrases need a timeline reset on return, so only they set the flag.
        if (currentPhrase != null && currentPhrase.instrument == 5) resetMusicBoxTimelineOnResume = true;
        if (mainScroll != null) mainScroll.enabled(false);
        super.onPause();
    }
    /**
     * While this page is visible the mini player is hidden; onStop turns it back on when the page
     * finishes and the song is still in use.
     */
    @Override protected void onStart() { super.onStart(); PlaybackService p = svc(); if (p != null) p.visibleMini = false; }
    @Override protected void onStop() {
        PlaybackService player = svc();
        // Runs only when the page is finishing. A paused player is closed if it has no song or
        // holds a phrase, but is left alone while an export is running. A playing player, or a
        // paused plain song, stays available through the mini player.
        if (player != null && isFinishing()) {
            MusicStore.Song current = player.song();
            if (!player.playing() && (current == null || !current.phrase.isEmpty() || exporting)) {
                if (!exporting) player.close();
            } else player.visibleMini = true;
        }
        super.onStop();
    }

    private LinearLayout cardBox() {
        LinearLayout box = column(); box.setPadding(dp(16), dp(16), dp(16), dp(16));
        box.setBackground(IosUi.shape(this, IosUi.cardBg(), 24));
        return box;
    }

    /**
     * Builds a square tool tile with a centred glyph. The glyph uses the label colour with its
     * alpha byte replaced by 0xBF, about 75% opacity; refresh repaints the loop tile with the same
     * formula when looping is off.
     */
    private LinearLayout tile(String glyph, boolean primary, String description, Runnable action) {
        LinearLayout tile = row(); tile.setGravity(Gravity.CENTER);
        tile.setBackground(IosUi.shape(this, IosUi.cardBg(), 18));
        IosUi.Sym icon = new IosUi.Sym(this, glyph, IosUi.label() & 0xFFFFFF | 0xBF000000);
        icon.weight(1.7f);
        tile.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
        IosUi.describe(tile, description);
        IosUi.press(tile, action);
        return tile;
    }

    /**
     * Builds the whole view tree once, from onCreate. Fields assigned here are assumed non-null by
     * refresh and the layout helpers, so refresh must not run before this method. The header,
     * waveform card, score area, phrase views, tool row and status lines are stacked inside
     * mainScroll; the compact progress block and the transport bar sit below the scroll, outside
     * it.
     */
    private void build() {
        // 播放页
        LinearLayout screen = IosUi.page(this);
        // root is the page root that moreMenu searches for its anchor and that
        // updatePhrasePlayerLayout repaints for each skin.
        root = screen;
        screen.setTag("player.page");
        View more = IosUi.glyphButton(this, "ellipsis.circle", IosUi.accent(), 24,
                L10n.t("更多"), this::moreMenu);
        more.setTag("player.more");
        playerNav = IosUi.libraryBar(this, L10n.t("正在播放"),
                this::finish, more);
        screen.addView(playerNav);

        LinearLayout page = column();
        playerContent = page;
        page.setPadding(dp(20), dp(20), dp(20), dp(24));
        mainScroll = new ScorePullScroll(this); mainScroll.setFillViewport(true);
        mainScroll.setVerticalScrollBarEnabled(false); mainScroll.addView(page);
        screen.addView(mainScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        playerHeader = row(); playerHeader.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout source = row();
        context = IosUi.weighted(this, "", 12, IosUi.accent(), 600);
        context.setMaxLines(2); context.setEllipsize(TextUtils.TruncateAt.END);
        context.setMaxWidth(dp(87));
        source.addView(context, new LinearLayout.LayoutParams(-2, -2));
        source.addView(new IosUi.Sym(this, "chevron.right", IosUi.accent()).weight(3),
                new LinearLayout.LayoutParams(dp(9), dp(11)));
        source.setMinimumHeight(dp(48)); source.setTag("player.context");
        // Tapping the source label returns to where the song came from. A page opened from the
        // library simply finishes. A playlist source opens MusicActivity; anything else opens
        // MusicTabActivity brought to the front. Both get the category and playlist extras, and
        // this page finishes.
        IosUi.press(source, () -> {
            PlaybackService player = svc();
            Intent intent = getIntent();
            if (intent.getBooleanExtra("libraryOrigin", false)) { finish(); return; }
            boolean fromPlaylist = player != null && player.sourcePlaylist != null;
            Intent library = new Intent(this, fromPlaylist ?
                    MusicActivity.class : MusicTabActivity.class);
            if (!fromPlaylist) library.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (player != null) {
                library.putExtra("category", player.source);
                if (player.sourcePlaylist != null) library.putExtra("playlist", player.sourcePlaylist);
            }
            startActivity(library); finish();
        });
        // Each side slot takes a third of the width left after 92dp of padding, clamped to
        // 64–100dp. For example, 360dp wide gives (360−92)/3 = 89dp, and 320dp gives 76dp.
        int sideWidth = Math.min(100, Math.max(64, (getResources()
                .getConfiguration().screenWidthDp - 92) / 3));
        playerHeader.addView(source, new LinearLayout.LayoutParams(dp(sideWidth), -2));
        title = IosUi.weighted(this, L10n.t("正在打开音乐…"), 22, IosUi.label(), 600);
        title.setGravity(Gravity.CENTER); title.setTag("player.title");
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.setMargins(dp(12), 0, dp(12), 0);
        playerHeader.addView(title, titleParams);
        LinearLayout toggle = ParityUi.row(this);
        displayToggle = toggle; toggle.setGravity(Gravity.CENTER);
        displayToggle.setMinimumHeight(dp(48)); displayToggle.setMinimumWidth(dp(48));
        displayToggle.setPadding(dp(10), dp(6), dp(10), dp(6));
        displayGlyph = new IosUi.Sym(this, "music.note.list", IosUi.label());
        toggle.addView(displayGlyph, new LinearLayout.LayoutParams(dp(14), dp(14)));
        displayLabel = IosUi.weighted(this, L10n.t("乐谱"), 12, IosUi.label(), 600);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.leftMargin = dp(6); toggle.addView(displayLabel, labelParams);
        displayToggle.setTag("player.scoreToggle");
        IosUi.describe(displayToggle, L10n.t("乐谱"));
        // Flips between waveform and score. For user songs the choice is saved with the song,
        // keeping its staff preference; builtin songs change only the in-memory flag.
        IosUi.press(displayToggle, () -> {
            scoreMode = !scoreMode;
            PlaybackService player = svc();
            if (player != null && player.song() != null && !player.song().builtin) {
                player.store.scoreDisplay(player.song(), scoreMode, player.song().prefersStaff);
            }
            refresh();
        });
        FrameLayout displayHost = new FrameLayout(this);
        displayHost.addView(displayToggle, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        playerHeader.addView(displayHost, new LinearLayout.LayoutParams(dp(sideWidth), -2));
        page.addView(playerHeader, new LinearLayout.LayoutParams(-1, -2));

        card = cardBox();
        LinearLayout time = row();
        this.time = IosUi.text(this, "00:00.00 / 00:00", 12, IosUi.secondary(), false);
        this.time.setFontFeatureSettings("tnum"); this.time.setTag("player.progress");
        time.addView(this.time, new LinearLayout.LayoutParams(-2, -2));
        time.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        notice = IosUi.text(this, "", 12, IosUi.accent(), false);
        time.addView(notice);
        card.addView(time);
        LinearLayout indexes = row();
        headStart = IosUi.text(this, "", 12, IosUi.label(), false);
        headLength = IosUi.text(this, "", 12, IosUi.secondary(), false);
        headEnd = IosUi.text(this, "", 12, IosUi.label(), false);
        for (TextView text : new TextView[] { headStart, headLength, headEnd }) text.setFontFeatureSettings("tnum");
        indexes.addView(headStart, new LinearLayout.LayoutParams(0, -2, 1));
        headLength.setGravity(Gravity.CENTER); indexes.addView(headLength, new LinearLayout.LayoutParams(0, -2, 1));
        headEnd.setGravity(Gravity.END); indexes.addView(headEnd, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams marks = new LinearLayout.LayoutParams(-1, -2); marks.setMargins(0, dp(9), 0, 0);
        card.addView(indexes, marks);

        // The waveform reports a position as a 0–1 ratio. For example, 0.5 of a 200,000 ms song
        // targets 100,000 ms. In listening mode the seek goes there directly; in selection mode it
        // is clamped into the edit range.
        wave = new WaveformView(this, ratio -> {
            PlaybackService player = svc(); if (player == null) return;
            long target = (long) (ratio * player.duration());
            player.seek(wave.listening() ? target : Math.max(player.edit.start, Math.min(player.edit.end, target)));
        });
        wave.usePlayerPlot();

        LinearLayout.LayoutParams waveParams = new LinearLayout.LayoutParams(-1, dp(180));
        waveParams.setMargins(0, dp(18), 0, 0); card.addView(wave, waveParams);
        overview = new WaveformView.WaveformOverview(this, wave);
        LinearLayout.LayoutParams overviewParams =
                new LinearLayout.LayoutParams(-1, dp(44));
        overviewParams.setMargins(0, dp(9), 0, 0); card.addView(overview, overviewParams);
        controls = row(); controls.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(-1, -2);
        controlParams.setMargins(0, dp(9), 0, 0); card.addView(controls, controlParams);
        hint = IosUi.text(this, "", 11, IosUi.secondary(), false); hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.setMargins(0, dp(9), 0, 0); card.addView(hint, hintParams);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.setMargins(0, dp(24), 0, 0); page.addView(card, cardParams);


        LinearLayout scoreBox = column(); scoreArea = scoreBox; scoreBox.setPadding(0, dp(8), 0, 0);
        score = IosUi.text(this, "", 17, IosUi.label(), false); score.setTypeface(Typeface.MONOSPACE);
        score.setPadding(dp(20), dp(16), dp(20), dp(16));
        score.setTextIsSelectable(true); scoreBox.addView(score, new LinearLayout.LayoutParams(-1, -2));
        // The score image starts 1px tall; updateScoreImageHeight stretches it to the space left
        // in the scroll once layout sizes are known.
        scoreImage = new ScoreImageView(this, true);
        // Pull-to-switch songs is allowed only in the plain score view, with no phrase, while the
        // image is not zoomed in and not being panned sideways, so the two gestures do not
        // compete.
        mainScroll.allowed(() -> scoreMode && currentPhrase == null && scoreImage.zoom <= 1f
                && !scoreImage.isPanningHorizontally());
        scoreBox.addView(scoreImage, new LinearLayout.LayoutParams(-1, 1));
        scoreHost = row();
        scoreEditButton = new View(this);
        TextView edit = IosUi.text(this, L10n.t("编辑乐谱"), 12, IosUi.accent(), false);
        edit.setPadding(dp(10), dp(8), dp(10), dp(8)); IosUi.press(edit, this::scoreMenu);
        IosUi.describe(edit, L10n.t("编辑乐谱")); edit.setTag("player.editScore");
        scoreHost.addView(edit); TextView image = IosUi.text(this, L10n.t("图片谱"), 12, IosUi.accent(), false);
        image.setPadding(dp(10), dp(8), dp(10), dp(8)); IosUi.press(image, this::imageMenu);
        scoreHost.addView(image); scoreHost.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Inserted at index 0 so the edit and image buttons sit above the score text; refresh
        // hides this row while the score is displayed, where the title acts as the edit button
        // instead.
        scoreHost.setPadding(dp(16), 0, dp(16), 0); scoreBox.addView(scoreHost, 0);
        LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(-1, -2);
        page.addView(scoreArea, scoreParams);

        // refresh fills this row with one button per bar. The horizontal scroller holding it is
        // placed in the compact progress block below mainScroll, not in the page.
        phraseBars = row();
        phraseNavigation = new HorizontalScrollView(this); phraseNavigation.setHorizontalScrollBarEnabled(false);
        phraseNavigation.setContentDescription(L10n.t("乐句小节导航"));
        phraseNavigation.addView(phraseBars); LinearLayout.LayoutParams bars =
                new LinearLayout.LayoutParams(-1, -2); bars.setMargins(0, dp(16), 0, 0);
        phraseInfo = IosUi.text(this, "", 17, IosUi.label(), false);
        phraseInfo.setGravity(Gravity.CENTER);
        phraseInfo.setSingleLine(true); phraseInfo.setEllipsize(TextUtils.TruncateAt.END);
        phraseInfo.setTag("player.phraseInfo");
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, -2);
        infoParams.setMargins(0, dp(8), 0, 0);
        page.addView(phraseInfo, infoParams);
        phraseNotation = new PhraseNotationView(this); phraseNotation.setClipToOutline(true);
        page.addView(phraseNotation, new LinearLayout.LayoutParams(-1, -2));
        phraseBarCaption = IosUi.text(this, "", 12, IosUi.secondary(), false);
        phraseBarCaption.setGravity(Gravity.CENTER); phraseBarCaption.setTag("phrase.bar");

        // Four tiles share the width equally at weight 1 each, 64dp tall, with a 10dp gap before
        // every tile but the first.
        toolRow = row(); toolRow.setWeightSum(4);
        tileLoop = tile("repeat", false, L10n.t("循环"), () -> {
            PlaybackService p = svc();
            // Loop is treated as off when B is not after A or A is unset, so the tap turns it on
            // in that case and off otherwise; nothing happens until the player is ready.
            if (p != null && p.ready) { p.loop(p.loopB <= p.loopA || p.loopA < 0); refresh(); }
        });
        tileLoop.setTag("player.tool.loop");
        tileAdjust = tile("slider.horizontal.3", false, L10n.t("播放"), this::playbackSheet);
        tileAdjust.setTag("player.tool.playback");
        LinearLayout export = tile("scissors", false, L10n.t("编辑"), this::exportPanel);
        export.setTag("player.tool.edit");
        // Pauses playback before opening the analysis screen for the current song in analysis-only
        // mode.
        LinearLayout analysis = tile("stem.analysis", true, L10n.t("音乐分析"), () -> {
            PlaybackService p = svc();
            if (p == null || p.song() == null) return;
            p.pause(); startActivity(new Intent(this, AnalysisActivity.class)
                    .putExtra("analysisOnly", true).putExtra("song", p.song().id));
        });
        analysis.setTag("player.tool.analysis");
        View[] mainTools = { tileLoop, tileAdjust, export, analysis };
        for (int index = 0; index < mainTools.length; index++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(64), 1);
            if (index > 0) params.leftMargin = dp(10);
            toolRow.addView(mainTools[index], params);
        }
        LinearLayout.LayoutParams toolParams = new LinearLayout.LayoutParams(-1, -2);
        toolParams.setMargins(0, dp(12), 0, 0); page.addView(toolRow, toolParams);
        exportStatus = IosUi.text(this, "", 12, IosUi.secondary(), false);
        page.addView(exportStatus, new LinearLayout.LayoutParams(-1, -2));
        error = IosUi.text(this, "", 12, 0xFFFF3B30, false);
        page.addView(error, new LinearLayout.LayoutParams(-1, -2));
        // 这些视图尺寸变化时重新计算图片谱的可用高度。
        View.OnLayoutChangeListener relayoutWhenContentCanGrow = (view, left, top, right,
                bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateScoreImageHeight();
        for (View view : new View[] { mainScroll, playerHeader, exportStatus,
                error }) view.addOnLayoutChangeListener(relayoutWhenContentCanGrow);

        progress = new SeekBar(this); progress.setTag("player.progressSlider");
        // Progress is counted in ten-thousandths of the duration. For example, 2,500 of 10,000 on
        // a 180,000 ms song seeks to 45,000 ms; the long division keeps the product from
        // overflowing int.
        progress.setMax(10_000);
        progress.setContentDescription(L10n.t("播放进度")); progress.setProgressTintList(
                ColorStateList.valueOf(IosUi.accent())); progress.setThumbTintList(
                ColorStateList.valueOf(IosUi.accent()));
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean u) { }
            // While the thumb is held, refresh leaves the progress value alone so the tick does
            // not pull it back.
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                PlaybackService p = svc();
                if (p != null) {
                    // The jump is announced to the notation view before seeking, so a music-box
                    // timeline does not animate across the gap.
                    phraseNotation.discontinuity();
                    p.seek(p.duration() * s.getProgress() / 10_000L);
                }
                dragging = false;
            }
        });
        // Holds the time line, bar caption, bar navigation, progress slider and phrase times.
        // refresh shows it only in phrase or score view, where the waveform card is hidden.
        LinearLayout compactBox = column();
        compactBox.setPadding(dp(20), 0, dp(20), 0);
        compactTime = IosUi.text(this, "", 12, IosUi.secondary(), false);
        compactTime.setFontFeatureSettings("tnum"); compactTime.setTag("player.compactTime");
        compactBox.addView(compactTime, new LinearLayout.LayoutParams(-1, -2));
        compactBox.addView(phraseBarCaption,
                IosUi.lp(this, -1, -2, 0, 8, 0, 8));
        compactBox.addView(phraseNavigation, bars);
        compactBox.addView(progress, new LinearLayout.LayoutParams(-1, dp(40)));
        LinearLayout timeRow = row();
        phraseElapsed = IosUi.text(this, "", 11, IosUi.secondary(), false);
        phraseElapsed.setFontFeatureSettings("tnum");
        phraseElapsed.setTag("player.phraseElapsed");
        phraseDuration = IosUi.text(this, "", 11, IosUi.secondary(), false);
        phraseDuration.setFontFeatureSettings("tnum"); phraseDuration.setGravity(Gravity.END);
        phraseDuration.setTag("player.phraseDuration");
        timeRow.addView(phraseElapsed, new LinearLayout.LayoutParams(0, -2, 1));
        timeRow.addView(phraseDuration, new LinearLayout.LayoutParams(0, -2, 1));
        // Hidden until updatePhrasePlayerLayout shows it for a phrase.
        timeRow.setVisibility(View.GONE); timeRow.setTag("player.phraseTimes");
        phraseTimes = timeRow; compactBox.addView(timeRow, new LinearLayout.LayoutParams(-1, -2));
        compactProgress = compactBox;
        compactBox.setTag("player.compactProgress");
        screen.addView(compactBox, new LinearLayout.LayoutParams(-1, -2));

        transportBar = row(); transportBar.setTag("player.transportBar");
        transportBar.setPadding(dp(24), dp(20), dp(24), dp(24));
        transportBar.setBackgroundColor(IosUi.pageBg());
        favoriteGlyph = new IosUi.Sym(this, "heart.fill", 0xFF8E8E93);
        FrameLayout favoriteHost = new FrameLayout(this); favorite = favoriteHost;
        favoriteHost.addView(favoriteGlyph, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        IosUi.describe(favorite, L10n.t("收藏")); favorite.setTag("player.favorite");
        IosUi.press(favorite, () -> {
            PlaybackService player = svc();
            if (player != null && player.song() != null) {
                // Writes the inverse of the current favourite flag for this song. A store failure
                // is shown as a message, and refresh repaints the heart either way.
                try { player.store.favorites(Arrays.asList(player.song().id), !player.song().favorite); }
                catch (RuntimeException exception) { message(exception.getMessage()); }
                refresh();
            }
        });
        previous = glyphFrame("backward.end.fill", 24, L10n.t("上一首"),
                () -> { PlaybackService player = svc(); if (player != null) player.next(-1); });
        previous.setTag("player.previous");
        FrameLayout playHost = new FrameLayout(this);
        playHost.setBackground(IosUi.shape(this, IosUi.label(), 38));
        playGlyph = new IosUi.Sym(this, "play.fill", IosUi.pageBg());
        playHost.addView(playGlyph, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
        play = playHost;
        IosUi.describe(play, L10n.t("播放")); play.setTag("player.transport");
        // Toggles playback. The button is enabled by refresh once the player is ready or has an
        // error.
        IosUi.press(play, () -> { PlaybackService p = svc(); if (p != null) { if (p.playing()) p.pause(); else p.play(); } });
        next = glyphFrame("forward.end.fill", 24, L10n.t("下一首"),
                () -> { PlaybackService player = svc(); if (player != null) player.next(1); });
        next.setTag("player.next");
        modeGlyph = new IosUi.Sym(this, "list.bullet", IosUi.label());
        FrameLayout modeHost = new FrameLayout(this); mode = modeHost;
        modeHost.addView(modeGlyph, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        IosUi.describe(mode, L10n.t("播放模式")); mode.setTag("player.queueMode");
        IosUi.press(mode, () -> {
            PlaybackService player = svc();
            // Cycles the play mode 0 → 1 → 2 → 0; refresh maps the index to list, shuffle or
            // repeat-one glyphs and descriptions.
            if (player != null) { player.mode = (player.mode + 1) % 3; refresh(); }
        });
        View[] transportViews = { favorite, previous, play, next, mode };
        // Widths in dp for favourite, previous, play, next and mode. The play button at index 2 is
        // 76 by 76 and the rest are 48 square, with weighted spacers between them;
        // updatePlayerLayout later resizes them for compact mode.
        int[] transportDp = { 48, 48, 76, 48, 48 };
        for (int index = 0; index < transportViews.length; index++) {
            if (index > 0) transportBar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            transportBar.addView(transportViews[index], new LinearLayout.LayoutParams(
                    dp(transportDp[index]), dp(index == 2 ? 76 : 48)));
        }
        screen.addView(transportBar, new LinearLayout.LayoutParams(-1, -2));
        // Requests window insets again now that the tree is attached.
        setContentView(screen); screen.requestApplyInsets();
    }

    /**
     * Rebuilds the navigation bar's back button when the source changes between the "view original
     * song" link and anything else. A linked source gets a text button reading "back to notation";
     * any other source gets the usual chevron. Parts are found by tag, and the method returns
     * quietly if the bar does not have the expected FrameLayout nesting.
     */
    private void updateSourceNavigation(PlaybackService player) {
        boolean linked = "查看原曲".equals(player.source) ||
                L10n.t("查看原曲").equals(player.source);
        // Nothing to do when the link state is unchanged; the first call always passes because
        // linkedNavigation starts as null.
        if (Boolean.valueOf(linked).equals(linkedNavigation)) return;
        linkedNavigation = linked;
        View existing = playerNav.findViewWithTag("navigation.back");
        if (!(existing instanceof FrameLayout)) return;
        FrameLayout button = (FrameLayout) existing;
        ViewParent parent = button.getParent();
        if (!(parent instanceof FrameLayout)) return;
        FrameLayout frame = (FrameLayout) parent;
        // The old icon or label is removed before the new content is added, so switching back and
        // forth never stacks children.
        button.removeAllViews();
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).setMarginStart(
                    dp(linked ? 18 : 14));
        }
        if (!linked) {
            button.addView(new IosUi.Sym(this, "chevron.left", IosUi.accent()),
                    new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
            // Chevron mode restores a 48dp frame with a 44dp button, and the 68dp side margins
            // keep the title centred between equal gutters.
            frame.getLayoutParams().width = dp(48);
            frame.getChildAt(0).getLayoutParams().width = dp(44);
            button.setContentDescription(L10n.t("返回"));
            View navTitle = playerNav.findViewWithTag("navigation.title");
            ViewGroup.LayoutParams titleParams = navTitle.getLayoutParams();
            if (titleParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams centered = (FrameLayout.LayoutParams) titleParams;
                centered.setMargins(dp(68), 0, dp(68), 0); navTitle.setLayoutParams(centered);
            }
            frame.requestLayout(); return;
        }
        // 按文字宽度放宽返回按钮，最多占屏宽的 35%。
        TextView label = IosUi.weighted(this, L10n.t("返回简谱"), 16, IosUi.accent(),
                500);
        label.setGravity(Gravity.CENTER); label.setMaxLines(2);
        button.addView(label, new FrameLayout.LayoutParams(-1, -1));
        // The text button is as wide as its label plus 24dp, at least 88dp and at most 35% of the
        // screen. For example, on a 400dp screen the cap is 140dp however long the translated
        // label is.
        int maxWidth = Math.min(dp(getResources().getConfiguration().screenWidthDp * 0.35f),
                Math.max(dp(88), Math.round(label.getPaint().measureText(label.getText().toString())) + dp(24)));
        frame.getLayoutParams().width = maxWidth;
        frame.getChildAt(0).getLayoutParams().width = maxWidth - dp(4);
        button.setContentDescription(L10n.t("返回简谱"));
        View mixedTitle = playerNav.findViewWithTag("navigation.title");
        ViewGroup.LayoutParams titleParams = mixedTitle.getLayoutParams();
        if (titleParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams centered = (FrameLayout.LayoutParams) titleParams;
            // Both title margins get the same amount (button width plus 20dp of spacing) so the
            // title stays centred even though only the left side has a button.
            centered.setMargins(dp(14) + maxWidth + dp(6),
                    0, dp(14) + maxWidth + dp(6), 0);
            mixedTitle.setLayoutParams(centered);
        }
        frame.requestLayout();
    }

    /**
     * Switches between the roomy card layout and the edge-to-edge compact one; refresh passes true
     * exactly when the score view is displayed. The Boolean check makes repeat calls from the tick
     * cheap.
     */
    private void updatePlayerLayout(boolean compactMode) {
        if (Boolean.valueOf(compactMode).equals(compactLayout)) return;
        compactLayout = compactMode;
        playerContent.setPadding(dp(compactMode ? 0 : 20), dp(compactMode ? 0 : 20),
                dp(compactMode ? 0 : 20), dp(compactMode ? 0 : 24));
        playerHeader.setPadding(dp(compactMode ? 16 : 0), 0, dp(compactMode ? 16 : 0), 0);
        scoreArea.setPadding(0, dp(compactMode ? 0 : 8), 0, 0);
        // In compact mode the scroll is painted opaque black or white to match the theme;
        // otherwise it stays transparent over the page background.
        mainScroll.setBackgroundColor(compactMode ? (IosUi.dark() ? 0xFF000000 : 0xFFFFFFFF) : 0);
        transportBar.setPadding(dp(compactMode ? 12 : 24), dp(compactMode ? 4 : 20),
                dp(compactMode ? 12 : 24), dp(compactMode ? 6 : 24));
        compactTime.setVisibility(compactMode ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) progress.getLayoutParams();
        progressParams.height = dp(compactMode ? 20 : 40); progress.setLayoutParams(progressParams);
        View[] views = { favorite, previous, play, next, mode };
        for (View view : views) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Favourite and mode shrink to 44dp, previous and next stay 48dp, and play drops from
            // 76dp to 48dp in compact mode; its glyph drops from 26dp to 18dp below.
            params.width = dp(view == play ? (compactMode ? 48 : 76)
                    : (view == favorite || view == mode ? 44 : 48));
            params.height = dp(view == play ? (compactMode ? 48 : 76) : 48);
            view.setLayoutParams(params);
        }
        View glyph = ((ViewGroup) play).getChildAt(0);
        FrameLayout.LayoutParams glyphParams = (FrameLayout.LayoutParams) glyph.getLayoutParams();
        glyphParams.width = glyphParams.height = dp(compactMode ? 18 : 26); glyph.setLayoutParams(glyphParams);
    }

    /**
     * Sizes the score image to fill what the scroll shows below the header and the two status
     * lines. It returns early until the image and score area are visible and the scroll has a real
     * height.
     */
    private void updateScoreImageHeight() {
        if (scoreImage.getVisibility() != View.VISIBLE || scoreArea.getVisibility() != View.VISIBLE ||
                mainScroll.getHeight() <= 0) return;
        int available = mainScroll.getHeight() - playerHeader.getHeight() -
                exportStatus.getHeight() - error.getHeight();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scoreImage.getLayoutParams();
        // The height is never below 1px, so the image stays measurable even when the other views
        // fill the screen; layout params are set only when the value changes, which avoids a
        // relayout loop through the change listener.
        int height = Math.max(1, available);
        if (params.height != height) { params.height = height; scoreImage.setLayoutParams(params); }
    }


    /**
     * Applies phrase-mode styling on every refresh. The background skin is repainted only when it
     * changes. Leaving phrase mode undoes the compact phrase layout once; entering it restyles the
     * title, info line, notation card, progress and transport colours and then sizes the notation
     * view.
     */
    private void updatePhrasePlayerLayout(boolean hasPhrase, boolean musicBox) {
        // Skin 2 is the music box, 1 any other phrase, 0 no phrase.
        int skin = musicBox ? 2 : hasPhrase ? 1 : 0;
        if (skin != phraseSkin) {
            phraseSkin = skin;
            if (musicBox) {
                root.setBackgroundColor(MUSIC_BOX_BACKGROUND);
                mainScroll.setBackgroundColor(MUSIC_BOX_BACKGROUND);
                compactProgress.setBackgroundColor(MUSIC_BOX_BACKGROUND);
                transportBar.setBackgroundColor(MUSIC_BOX_BACKGROUND);
            } else {
                root.setBackground(AppBackground.get(this).drawable(IosUi.pageBg()));
                mainScroll.setBackgroundColor(scoreMode ? (IosUi.dark()
                        ? 0xFF000000 : 0xFFFFFFFF) : 0);
                compactProgress.setBackgroundColor(0);
                transportBar.setBackgroundColor(IosUi.pageBg());
            }
        }
        // The compact time line is hidden in phrase mode, which has its own elapsed and duration
        // labels, and in score mode.
        compactTime.setVisibility(hasPhrase || scoreMode ? View.GONE : View.VISIBLE);
        phraseTimes.setVisibility(hasPhrase ? View.VISIBLE : View.GONE);
        phraseBarCaption.setVisibility(hasPhrase && !musicBox ? View.VISIBLE : View.GONE);
        if (!hasPhrase) {
            tintText(playerNav, IosUi.label());
            title.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            title.setSingleLine(false); title.setMaxLines(Integer.MAX_VALUE);
            title.setEllipsize(null);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    scoreMode ? 12 : 22);
            // Everything below restores the normal layout, so it runs only on the first refresh
            // after leaving phrase mode.
            if (!phraseLayoutApplied) return;
            // Clearing compactLayout makes updatePlayerLayout re-apply paddings and transport
            // sizes that the phrase layout overwrote.
            phraseLayoutApplied = false; compactLayout = null; updatePlayerLayout(scoreMode);
            play.setBackground(IosUi.shape(this, IosUi.label(), 38)); playGlyph.set(svc() == null || !svc().playing() ? "play.fill" : "pause.fill", IosUi.pageBg());
            ((IosUi.Sym) ((ViewGroup) previous).getChildAt(0)).set("backward.fill", IosUi.label());
            ((IosUi.Sym) ((ViewGroup) next).getChildAt(0)).set("forward.fill", IosUi.label());
            // 离开乐句模式后恢复乐句视图的自适应高度。
            LinearLayout.LayoutParams viewerParams = (LinearLayout.LayoutParams) phraseNotation.getLayoutParams();
            viewerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            phraseNotation.setLayoutParams(viewerParams);
            return;
        }
        // 乐句模式：紧凑排布，乐句视图填满剩余高度。
        phraseLayoutApplied = true;
        playerContent.setPadding(dp(20), dp(8), dp(20), dp(8));
        playerHeader.setPadding(0, 0, 0, 0);
        title.setSingleLine(false); title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // The title shrinks from 22sp down to 16sp in 1sp steps to fit its two lines.
        title.setAutoSizeTextTypeUniformWithConfiguration(16, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        title.setTextColor(musicBox ? MUSIC_BOX_LABEL : IosUi.label()); tintText(playerNav,
                musicBox ? MUSIC_BOX_LABEL : IosUi.label());
        phraseInfo.setTextColor(musicBox ? MUSIC_BOX_SECONDARY : IosUi.secondary());
        phraseInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        phraseInfo.setSingleLine(false);
        // A font scale of 1.35 or more allows the info line three lines instead of one.
        phraseInfo.setMaxLines(getResources().getConfiguration()
                .fontScale >= 1.35f ? 3 : 1);
        phraseInfo.setBackground(null); phraseInfo.setPadding(0, 0, 0, 0);
        phraseNotation.setBackground(IosUi.shape(this, musicBox ? MUSIC_BOX_BACKGROUND
                : IosUi.cardBg(), 24));
        LinearLayout.LayoutParams notationParams = (LinearLayout.LayoutParams) phraseNotation.getLayoutParams();
        notationParams.setMargins(dp(musicBox ? 0 : 16), dp(musicBox ? 0 : 26),
                dp(musicBox ? 0 : 16), 0); phraseNotation.setLayoutParams(notationParams);
        ((LinearLayout.LayoutParams) phraseNavigation.getLayoutParams()).topMargin = 0;
        progress.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) progress.getLayoutParams();
        progressParams.height = dp(32); progress.setLayoutParams(progressParams);
        transportBar.setPadding(dp(24), dp(8), dp(24), dp(20));
        play.setBackground(IosUi.shape(this, musicBox ? MUSIC_BOX_LABEL : IosUi.label(), 38));
        playGlyph.set(svc() == null || !svc().playing() ? "play.fill" : "pause.fill",
                musicBox ? 0xFFFFFFFF : IosUi.pageBg());
        // The mode index selects the list, shuffle or repeat-one glyph; index 0 is used when there
        // is no service.
        modeGlyph.set(new String[] { "list.bullet", "shuffle", "repeat.1" }[
                svc() == null ? 0 : svc().mode], musicBox ? MUSIC_BOX_LABEL : IosUi.label());
        ((IosUi.Sym) ((ViewGroup) previous).getChildAt(0)).set("backward.fill",
                musicBox ? MUSIC_BOX_LABEL : IosUi.label());
        ((IosUi.Sym) ((ViewGroup) next).getChildAt(0)).set("forward.fill",
                musicBox ? MUSIC_BOX_LABEL : IosUi.label());
        // The notation height needs the scroll's measured height. Before the first layout, a
        // single deferred pass is posted and layoutPending stops later calls from queuing more.
        if (mainScroll.getHeight() > 0) updatePhraseViewerHeight();
        else if (!layoutPending) {
            layoutPending = true;
            mainScroll.post(() -> { layoutPending = false; updatePhraseViewerHeight(); });
        }
    }

    /**
     * Makes the notation view fill the scroll below the header and info line, minus 32dp for a
     * music box or 52dp otherwise, with a floor of 400dp or 260dp. For example, at density 2 with
     * a 1600px scroll, a 120px header and a 60px info line, a non-music-box phrase gets max(520,
     * 1600−120−60−104) = 1316px.
     */
    private void updatePhraseViewerHeight() {
        if (currentPhrase == null || mainScroll.getHeight() <= 0) return;
        int available = mainScroll.getHeight() - playerHeader.getHeight() -
                phraseInfo.getHeight() - dp(currentPhrase.instrument == 5 ? 32 : 52);
        int height = Math.max(dp(currentPhrase.instrument == 5 ? 400 : 260), available);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) phraseNotation.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            phraseNotation.setLayoutParams(params);
        }
    }

    // 八音盒封面撑满乐句视图的剩余高度。
    private void fillMusicBoxArtwork() {
        // Gives the notation view's first child zero height and weight 1 so it takes the leftover
        // vertical space. It returns early when those values are already set, so the tick does not
        // trigger a relayout each time.
        if (currentPhrase == null || currentPhrase.instrument != 5 ||
                phraseNotation.getChildCount() == 0) return;
        View artwork = phraseNotation.getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                artwork.getLayoutParams();
        if (params.height == 0 && params.weight == 1) return;
        params.height = 0; params.weight = 1; artwork.setLayoutParams(params);
    }

    /**
     * Walks the whole subtree and recolours every TextView, so nav bar labels follow the skin
     * whatever their nesting.
     */
    private void tintText(View view, int color) {
        if (view instanceof TextView) ((TextView) view).setTextColor(color);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) tintText(group.getChildAt(index), color);
        }
    }

    private View glyphFrame(String glyph, int size, String description, Runnable action) {
        FrameLayout button = new FrameLayout(this);
        button.addView(new IosUi.Sym(this, glyph, IosUi.label()),
                new FrameLayout.LayoutParams(dp(size), dp(size), Gravity.CENTER));
        IosUi.describe(button, description); IosUi.press(button, action);
        return button;
    }

    /**
     * Formats milliseconds as mm:ss.cc, rounding to centiseconds and clamping negatives to 0. For
     * example, 65,432 ms → 6,543 cs → "01:05.43".
     */
    private static String precise(long ms) {
        long centiseconds = Math.max(0, Math.round(ms / 10d));
        return String.format(Locale.ROOT, "%02d:%02d.%02d", centiseconds / 6000,
                centiseconds / 100 % 60, centiseconds % 100);
    }

    /**
     * Rebuilds the row under the waveform. Listening mode gets a single button that switches to
     * selection mode. Selection mode gets undo (dimmed when there is nothing to undo), fine-tune,
     * select-all and a switch back to listening. refresh calls this only when its control-state
     * key changes.
     */
    private void rebuildControls(PlaybackService p) {
        controls.removeAllViews();
        if (wave.listening()) {
            TextView exit = IosUi.text(this, L10n.t("选段"), 14, IosUi.secondary(), false);
            exit.setPadding(dp(10), dp(8), dp(10), dp(8));
            exit.setMinimumHeight(dp(48)); exit.setGravity(Gravity.CENTER);
            exit.setTag("player.waveformMode");
            IosUi.describe(exit, L10n.t("切换到选段模式"));
            IosUi.press(exit, () -> setListening(false));
            controls.addView(exit); return;
        }
        undoButton = controlIcon("arrow.uturn.backward", L10n.t("撤销"),
                () -> { PlaybackService player = svc(); if (player != null) player.selectionHistory(false); });
        undoButton.setEnabled(p.edit.hasUndo()); undoButton.setAlpha(p.edit.hasUndo() ? 1 : 0.35f);
        controls.addView(undoButton); controls.addView(controlIcon("ruler", L10n.t("微调"), this::rangeMenu));
        controls.addView(controlIcon("arrow.left.and.right", L10n.t("全选"), () -> {
            // Selects the whole song, from 0 to the full duration.
            PlaybackService player = svc(); if (player != null) player.setSelection(0, player.duration());
        }));
        View icon = controlIcon("ear", L10n.t("切换到聆听模式"), () -> setListening(true));
        icon.setTag("player.waveformMode"); controls.addView(icon);
    }

    private View controlIcon(String glyph, String description, Runnable action) {
        FrameLayout button = new FrameLayout(this);
        button.addView(new IosUi.Sym(this, glyph, IosUi.secondary()),
                new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        IosUi.describe(button, description); IosUi.press(button, action);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }

    /**
     * Entering listening mode saves the current selection, stops looping and resets the edit range
     * to the whole song. Leaving it restores the saved range only when it is still valid for this
     * song: A at or after 0, B after A and within the duration.
     */
    private void setListening(boolean value) {
        PlaybackService p = svc(); wave.listening(value);
        if (p != null) {
            if (value) { savedA = p.edit.start; savedB = p.edit.end; p.loop(false); p.edit.reset(p.duration()); }
            else if (savedA >= 0 && savedB > savedA && savedB <= p.duration()) p.setSelection(savedA, savedB);
        }
        refresh();
    }

    /**
     * Offers eight nudges of the current selection, using values captured when the menu opens.
     * Expand, shrink and move use a half or a quarter of the span; the fine items move one edge by
     * 50 ms. Expand and move are slid back inside the song, and any result shorter than 250 ms (or
     * the whole song, if shorter) or out of bounds is ignored.
     */
    private void rangeMenu() {
        PlaybackService p = svc(); if (p == null || !p.ready) return;
        long start = p.edit.start, end = p.edit.end, total = p.duration(), span = end - start;
        String[] numericItems = { "扩大范围", "缩小范围", "前移范围", "后移范围", "起点提前 0.05 秒", "起点延后 0.05 秒",
                "终点提前 0.05 秒", "终点延后 0.05 秒" };
        new AlertDialog.Builder(this).setItems(L10n.labels(numericItems), (dialog, which) -> {
            long nextStart = start, nextEnd = end;
            switch (which) {
                // For example, with a 10,000–18,000 ms selection (span 8,000): expand gives
                // 6,000–22,000, shrink gives 12,000–16,000, move earlier gives 8,000–16,000 and
                // move later gives 12,000–20,000.
                case 0: nextStart -= span / 2; nextEnd += span / 2; break;
                case 1: nextStart += span / 4; nextEnd -= span / 4; break;
                case 2: nextStart -= span / 4; nextEnd -= span / 4; break;
                case 3: nextStart += span / 4; nextEnd += span / 4; break;
                case 4: nextStart -= 50; break;
                case 5: nextStart += 50; break;
                case 6: nextEnd -= 50; break;
                default: nextEnd += 50;
            }
            if (which == 0) {
                if (nextStart < 0) { nextEnd -= nextStart; nextStart = 0; }
                // Expanding past the end shifts the overflow to the start. For example,
                // 6,000–22,000 in a 20,000 ms song becomes 4,000–20,000.
                if (nextEnd > total) { nextStart = Math.max(0, nextStart - (nextEnd - total)); nextEnd = total; }
            }
            if (which == 2 || which == 3) {
                if (nextStart < 0) { nextEnd -= nextStart; nextStart = 0; }
                // Moving keeps the span, so an overflow on one side shifts the whole range back by
                // that amount.
                if (nextEnd > total) { nextStart -= nextEnd - total; nextEnd = total; }
            }
            // Edge nudges are not clamped, so an edge pushed past 0 or the end leaves the
            // selection unchanged.
            if (nextEnd - nextStart >= Math.min(250, total) && nextStart >= 0 && nextEnd <= total)
                p.setSelection(nextStart, nextEnd);
        }).show();
    }

    /**
     * Request code 703 is handled in onActivityResult, which routes the picked HTML document to
     * HtmlDocumentActivity.
     */
    private void importHtml() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("text/html").addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 703);
    }

    private void showRenameDialog(MusicStore store, MusicStore.Song song) {
        ProjectLibrary.Input input = store.sourceInput(song);
        // Prefills with the source project's title when the song has one, otherwise with the song
        // name. A failed rename is shown as a message.
        askName(L10n.t("重命名"), input == null ? song.name : input.title(),
                value -> { try { store.rename(song, value, input); refresh(); } catch (RuntimeException error) { message(error.getMessage()); } });
    }

    /**
     * Builds the overflow popup from what the song allows. Jam only appears for phrases, the
     * import-source item only with a source URL, and share, rename, tempo and key, and delete only
     * for non-builtin songs. Each row is given an icon by its label, and delete is drawn in red.
     */
    private void moreMenu() {
        PlaybackService p = svc();
        if (p == null || p.song() == null) return;
        MusicStore.Song song = p.song();
        ArrayList<String> names = new ArrayList<>();
        if (!song.phrase.isEmpty()) names.add("加入一起 Jam");
        names.add("加入播放列表");
        names.add("导入文件");
        if (!song.builtin) names.add("分享");
        if (!song.builtin) names.add("重命名");
        if (!song.builtin) names.add("BPM 与调性");
        if (!song.sourceUrl.isEmpty()) names.add("导入来源");
        if (!song.builtin) names.add("删除");
        // The popup needs the "more" button as its anchor; without it the menu does not open.
        View anchor = root.findViewWithTag("player.more"); if (anchor == null) return;
        LinearLayout panel = ParityUi.column(this); PopupWindow[] window = new PopupWindow[1];
        for (String item : names) {
            String icon = switch (item) {
                case "加入一起 Jam" -> "waveform";
                case "加入播放列表" -> "music.note.list";
                case "导入文件" -> "square.and.arrow.down";
                case "分享" -> "square.and.arrow.up";
                case "重命名" -> "pencil";
                case "BPM 与调性" -> "clock";
                case "导入来源" -> "link";
                default -> "trash";
            };
            int foreground = item.equals("删除") ? 0xFFFF3B30 : IosUi.accent();
            LinearLayout row = ParityUi.row(this); row.setPadding(dp(16), dp(7), dp(16), dp(7));
            row.setMinimumHeight(dp(48));
            row.addView(new IosUi.Sym(this, icon, foreground), new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView text = IosUi.text(this, L10n.t(item), 17, item.equals("删除") ? 0xFFFF3B30 : IosUi.label(), false);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
            textParams.setMarginStart(dp(12)); row.addView(text, textParams);
            // The service and song are captured when the menu opens, so a tap after the song or
            // service changed does nothing rather than acting on the new song.
            IosUi.describe(row, L10n.t(item)); PlaybackService owner = p; MusicStore.Song target = song;
            IosUi.press(row, () -> {
                window[0].dismiss();
                if (svc() == owner && owner.song() == target) runPlayerAction(owner, target, item);
            });
            panel.addView(row);
        }
        window[0] = IosUi.popup(this, anchor, panel, 244, -40);
    }

    /**
     * Dispatches on the same label strings that moreMenu offered; any label not matched above
     * falls through to the delete confirmation.
     */
    private void runPlayerAction(PlaybackService p, MusicStore.Song song, String action) {
        switch (action) {
            case "加入一起 Jam" -> { p.pause(); startActivity(new Intent(this, JamActivity.class).putExtra("patternId", song.id)); }
            case "加入播放列表" -> addToPlaylists(song);
            case "导入文件" -> importHtml();
            case "分享" -> shareSheet();
            case "重命名" -> showRenameDialog(p.store, song);
            case "BPM 与调性" -> PracticeDialog.show(this, p.store, song, this::refresh);
            case "导入来源" -> message(song.sourceUrl + "\n" + song.resolvedUrl);
            default -> new AlertDialog.Builder(this).setTitle(L10n.t("删除此音频？"))
                    .setMessage(L10n.t("音频会从我的音乐和所有播放列表中移除。"))
                    .setNegativeButton(L10n.t("取消"), null).setPositiveButton(L10n.t("删除"), (a, w) -> {
                        p.pause();
                        // Pauses first, moves the song to the trash, drops it from the queue and
                        // closes the page; if the store throws, the page stays open and shows the
                        // message.
                        try { p.store.trashSongs(Arrays.asList(song.id)); p.remove(song.id); finish(); }
                        catch (RuntimeException exception) { message(exception.getMessage()); }
                    }).show();
        }
    }

    /**
     * Shows every playlist with a check mark for whether it holds the song. Taps only flip the
     * local selected array; the store changes only when the sheet's done action runs. "New
     * playlist" is the exception: it creates a playlist containing the song at once.
     */
    private void addToPlaylists(MusicStore.Song song) {
        PlaybackService p = svc(); if (p == null) return;
        ArrayList<MusicStore.Playlist> playlists = p.store.playlists();
        LinearLayout panel = column(); panel.setPadding(dp(16), dp(8), dp(16), dp(24));
        boolean[] selected = new boolean[playlists.size()];
        LinearLayout group = IosUi.card(this);
        for (int index = 0; index < playlists.size(); index++) {
            MusicStore.Playlist playlist = playlists.get(index);
            // The initial check state mirrors current membership, which the done action compares
            // against.
            selected[index] = playlist.ids.contains(song.id);
            LinearLayout row = row(); row.setPadding(dp(16), dp(10), dp(16), dp(10));
            row.setMinimumHeight(dp(60));
            FrameLayout icon = new FrameLayout(this);
            GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[] { IosUi.accent(), 0xFFF2734D });
            fill.setCornerRadius(dp(10)); icon.setBackground(fill);
            icon.addView(new IosUi.Sym(this, "music.note.list", 0xFFFFFFFF),
                    new FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER));
            row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout labels = column();
            labels.addView(IosUi.weighted(this, playlist.name, 15, IosUi.label(), 600));
            labels.addView(IosUi.text(this, playlist.ids.size() + L10n.t(" 首歌曲"), 12, IosUi.secondary(), false));
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
            labelParams.leftMargin = dp(12); row.addView(labels, labelParams);
            IosUi.Sym check = new IosUi.Sym(this, selected[index] ? "checkmark.circle.fill" : "circle",
                    selected[index] ? IosUi.accent() : IosUi.secondary());
            check.weight(1.5f); row.addView(check, new LinearLayout.LayoutParams(dp(24), dp(24)));
            int rowIndex = index;
            IosUi.press(row, () -> { selected[rowIndex] = !selected[rowIndex];
                check.set(selected[rowIndex] ? "checkmark.circle.fill" : "circle",
                        selected[rowIndex] ? IosUi.accent() : IosUi.secondary()); });
            if (index > 0) group.addView(IosUi.separator(this, 68, 0));
            group.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout add = row(); add.setPadding(dp(16), dp(14), dp(16), dp(14));
        add.addView(new IosUi.Sym(this, "plus", IosUi.accent()),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView addText = IosUi.text(this, L10n.t("新建播放列表"), 17, IosUi.accent(), false);
        LinearLayout.LayoutParams addTextParams = new LinearLayout.LayoutParams(-2, -2);
        addTextParams.leftMargin = dp(12); add.addView(addText, addTextParams);
        // Creates the playlist immediately with this song. The open sheet does not list the new
        // playlist, so its done action does not touch it.
        IosUi.press(add, () -> askName(L10n.t("新建播放列表"), "", name -> {
            try { p.store.create(name, Collections.singletonList(song.id)); }
            catch (RuntimeException error) { message(error.getMessage()); } }, true));
        if (!playlists.isEmpty()) group.addView(IosUi.separator(this, 16, 0));
        group.addView(add, new LinearLayout.LayoutParams(-1, -2));
        panel.addView(group, new LinearLayout.LayoutParams(-1, -2));
        // Done applies only the differences: it adds the song where it is now checked but absent
        // and removes it where it is unchecked but present. A failure stops the loop and leaves
        // earlier changes in place.
        sheet = IosSheet.show(this, L10n.t("加入播放列表"), L10n.t("取消"), L10n.t("完成"), panel, false, () -> {
            try {
                for (int index = 0; index < playlists.size(); index++) {
                    boolean present = playlists.get(index).ids.contains(song.id);
                    if (selected[index] && !present)
                        p.store.addTo(playlists.get(index), Arrays.asList(song.id));
                    else if (!selected[index] && present)
                        p.store.removeFrom(playlists.get(index), Arrays.asList(song.id));
                }
            } catch (RuntimeException error) { message(error.getMessage()); }
        });
    }

    private void shareSheet() { openAudioShare(false); }

    /**
     * Opens the share screen with the song file, display name and current selection. currentTuning
     * decides whether the player's speed and pitch go along or the neutral 1× and 0 semitones are
     * sent.
     */
    private void openAudioShare(boolean currentTuning) {
        PlaybackService p = svc();
        if (p == null || p.song() == null || !p.ready) return;
        startActivity(new Intent(this, JamShareActivity.class)
                .putExtra("audio", p.store.file(p.song()).getPath()).putExtra("name", L10n.songName(p.song()))
                .putExtra("prepareSource", true).putExtra("rangeStart", p.edit.start)
                .putExtra("rangeEnd", p.edit.end).putExtra("speed", currentTuning ? p.speed : 1f)
                .putExtra("pitch", currentTuning ? p.semitones : 0));
    }

    /**
     * Builds the playback sheet with three sections. Volume is applied straight from its slider.
     * Speed and pitch share one apply step, so any speed or pitch change sends both values to the
     * player together. A ramp row at the bottom closes this sheet and opens the ramp dialog.
     */
    private void playbackSheet() {
        PlaybackService p = svc(); if (p == null || p.song() == null) return;
        LinearLayout panel = column(); panel.setPadding(dp(20), dp(8), dp(20), dp(28));
        TextView volumeValue = IosUi.text(this, Math.round(p.volume * 100) + "%", 12,
                IosUi.secondary(), false);
        // Volume is a 0–1 float shown as a whole percentage on a 0–100 slider.
        SeekBar volume = new SeekBar(this); volume.setMax(100); volume.setProgress(Math.round(p.volume * 100));
        volume.setContentDescription(L10n.t("播放音量"));
        volume.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
        volume.setThumbTintList(ColorStateList.valueOf(IosUi.accent()));
        volume.setOnSeekBarChangeListener(slider(value -> { p.volume(value / 100f);
            volumeValue.setText(value + "%"); }));
        LinearLayout line = row();
        line.addView(new IosUi.Sym(this, "speaker.fill", IosUi.secondary()),
                new LinearLayout.LayoutParams(dp(16), dp(16)));
        line.addView(volume, new LinearLayout.LayoutParams(0, dp(36), 1));
        line.addView(new IosUi.Sym(this, "speaker.wave.2", IosUi.secondary()),
                new LinearLayout.LayoutParams(dp(18), dp(18)));
        panel.addView(section(L10n.t("播放音量"), volumeValue, line));

        TextView speedValue = IosUi.text(this, String.format(Locale.ROOT,
                L10n.t("%.2f 倍"), p.speed), 12, IosUi.secondary(), false);
        // Speed runs from 0.5× to 2.0× in 0.05 steps, giving 31 positions. For example, 1.0× is
        // progress round(0.5/0.05) = 10.
        SeekBar speed = new SeekBar(this); speed.setMax(30);
        speed.setProgress(Math.round((p.speed - 0.5f) / 0.05f));
        speed.setContentDescription(L10n.t("速度"));
        speed.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
        speed.setThumbTintList(ColorStateList.valueOf(IosUi.accent()));
        TextView pitchValue = IosUi.text(this, pitchLabel(p.semitones), 12,
                IosUi.secondary(), false);
        // Pitch spans −12 to +12 semitones, stored with an offset of 12, so progress 12 is the
        // original key.
        SeekBar pitch = new SeekBar(this); pitch.setMax(24); pitch.setProgress(p.semitones + 12);
        pitch.setContentDescription(L10n.t("移调"));
        pitch.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
        pitch.setThumbTintList(ColorStateList.valueOf(IosUi.accent()));
        // Converts both sliders back and rounds speed to two decimals. For example, speed progress
        // 7 gives 0.85× and pitch progress 9 gives −3. The labels are then refreshed from the
        // player, which reflects what it actually accepted.
        Runnable apply = () -> {
            p.adjust(Math.round((speed.getProgress() * 0.05f + 0.5f) * 100) / 100f, pitch.getProgress() - 12);
            speedValue.setText(String.format(Locale.ROOT, L10n.t("%.2f 倍"), p.speed));
            pitchValue.setText(pitchLabel(p.semitones));
        };
        speed.setOnSeekBarChangeListener(slider(value -> apply.run()));
        pitch.setOnSeekBarChangeListener(slider(value -> apply.run()));

        LinearLayout speedLine = row();
        speedLine.addView(stepper("−", L10n.t("减速"), () -> {
            speed.setProgress(Math.max(0, speed.getProgress() - 1)); apply.run(); }));
        speedLine.addView(speed, new LinearLayout.LayoutParams(0, dp(36), 1));
        speedLine.addView(stepper("+", L10n.t("加速"), () -> {
            speed.setProgress(Math.min(30, speed.getProgress() + 1)); apply.run(); }));
        LinearLayout speedWrap = column(); speedWrap.addView(speedLine);
        LinearLayout presets = row();
        // Preset chips set the speed slider directly. For example, 1.5× → round(1.0/0.05) = 20.
        // Whole numbers are labelled without a decimal, such as "2×".
        for (float value : new float[] { 0.5f, 0.75f, 1f, 1.5f, 2f }) {
            TextView chip = IosUi.text(this, (value == (int) value ? String.valueOf((int) value) : String.valueOf(value)) + "×", 12, IosUi.accent(), false);
            chip.setGravity(Gravity.CENTER); chip.setBackground(IosUi.shape(this, IosUi.accentSoft(0.12f), 8));
            chip.setPadding(0, dp(6), 0, dp(6)); chip.setTag("player.rate." + value);
            IosUi.press(chip, () -> { speed.setProgress(Math.round((value - 0.5f) / 0.05f)); apply.run(); });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, -2, 1);
            chipParams.leftMargin = dp(4); presets.addView(chip, chipParams);
        }
        LinearLayout.LayoutParams presetParams = new LinearLayout.LayoutParams(-1, -2);
        presetParams.topMargin = dp(4); speedWrap.addView(presets, presetParams);
        panel.addView(section(L10n.t("变速"), speedValue, speedWrap));

        LinearLayout pitchLine = row();
        pitchLine.addView(stepper("−", L10n.t("降半音"), () -> {
            pitch.setProgress(Math.max(0, pitch.getProgress() - 1)); apply.run(); }));
        pitchLine.addView(pitch, new LinearLayout.LayoutParams(0, dp(36), 1));
        pitchLine.addView(stepper("+", L10n.t("升半音"), () -> {
            pitch.setProgress(Math.min(24, pitch.getProgress() + 1)); apply.run(); }));
        LinearLayout pitchWrap = column(); pitchWrap.addView(pitchLine);
        TextView reset = IosUi.text(this, L10n.t("恢复原调"), 12, IosUi.accent(), false);
        reset.setGravity(Gravity.CENTER); reset.setPadding(0, dp(6), 0, dp(6));
        IosUi.press(reset, () -> { pitch.setProgress(12); apply.run(); });
        pitchWrap.addView(reset);
        panel.addView(section(L10n.t("变调"), pitchValue, pitchWrap));

        LinearLayout ramp = row();
        ramp.setPadding(dp(12), dp(14), dp(12), dp(14));
        IosUi.fillBg(); IosUi.pageBg();
        ramp.setBackground(IosUi.shape(this, IosUi.cardBg(), 14));
        // The row shows the active ramp as every N loops plus step% up to target%, or a prompt
        // when no ramp is enabled.
        ramp.addView(IosUi.text(this, p.ramp.enabled ?
                String.format(Locale.ROOT, L10n.t("自动提速 · 每 %d 轮 +%.0f%% → %.0f%%"), p.ramp.every,
                        p.ramp.step * 100, p.ramp.target * 100) : L10n.t("循环时自动提速"),
                15, IosUi.label(), false), new LinearLayout.LayoutParams(0, -2, 1));
        ramp.addView(new IosUi.Sym(this, "chevron.right", IosUi.tertiary()).weight(2.4f),
                new LinearLayout.LayoutParams(dp(12), dp(14)));
        // Dismisses the playback sheet before rampPanel opens its dialog.
        IosUi.press(ramp, () -> { if (sheet != null) sheet.dismiss(); rampPanel(); });
        LinearLayout.LayoutParams rampParams = new LinearLayout.LayoutParams(-1, -2);
        rampParams.topMargin = dp(10); panel.addView(ramp, rampParams);
        sheet = IosSheet.show(this, L10n.t("播放"), null, L10n.t("完成"), panel, false, null);
    }

    /**
     * Returns the original-key label for 0, otherwise a raised or lowered label followed by the
     * absolute semitone count. For example, −3 reads as lowered by 3 semitones.
     */
    private String pitchLabel(int semitones) {
        if (semitones == 0) return L10n.t("原调");
        return L10n.t(semitones > 0 ? "升" : "降") + " " +
                Math.abs(semitones) + L10n.t(" 半音");
    }

    private View stepper(String text, String description, Runnable action) {
        TextView button = IosUi.text(this, text, 17, IosUi.accent(), false);
        button.setGravity(Gravity.CENTER); button.setBackground(IosUi.shape(this, IosUi.accentSoft(0.12f), 8));
        IosUi.describe(button, description); IosUi.press(button, action);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(32)));
        return button;
    }

    /**
     * Wraps content in a rounded card with a title on the left and a tabular-number value on the
     * right. The layout params are set here because callers add the box without params.
     */
    private View section(String title, TextView value, View content) {
        LinearLayout box = column(); box.setPadding(dp(12), dp(12), dp(12), dp(12));
        box.setBackground(IosUi.shape(this, IosUi.cardBg(), 14));
        LinearLayout head = row();
        head.addView(IosUi.weighted(this, title, 15, IosUi.label(), 600),
                new LinearLayout.LayoutParams(0, -2, 1));
        value.setFontFeatureSettings("tnum"); head.addView(value); box.addView(head);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
        contentParams.topMargin = dp(6); box.addView(content, contentParams);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, -2);
        sectionParams.topMargin = dp(10); box.setLayoutParams(sectionParams);
        return box;
    }

    /**
     * Opens the score editor sheet with five callbacks. The first turns on score mode and
     * refreshes. The second picks an image file (request 401). The third pauses and recognizes the
     * song's score image in the studio. The fourth opens the song's project score in the studio.
     * The fifth pauses and picks from the score library (request 702). The two pickers record the
     * song in imageTarget first.
     */
    private void scoreMenu() {
        PlaybackService p = svc(); if (p == null || p.song() == null) return;
        MusicStore.Song song = p.song();
        scoreEditor = new PlayerScoreEditorSheet(this, p.store, song, () -> {
            scoreMode = true; refresh();
        }, () -> { imageTarget = song.id; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 401); },
                () -> { p.pause(); startActivity(new Intent(this, ScoreStudioActivity.class)
                        .putExtra("sourceSong", song.id).putExtra("recognizeOriginal", true)); },
                () -> openSongScore(p, song), () -> { p.pause(); imageTarget = song.id;
                    startActivityForResult(new Intent(this, ScoreLibraryActivity.class)
                            .putExtra("selectOnly", true), 702); });
        sheet = scoreEditor.dialog;
    }

    /**
     * Finds the music project whose audio content is this song, loads the project's original score
     * and opens it in ScoreStudioActivity. A missing project or score surfaces as a message
     * instead of opening anything.
     */
    private void openSongScore(PlaybackService p, MusicStore.Song song) {
        try {
            ProjectStore projects = p.store.requireProjects();
            ProjectLibrary.Project project = projects == null ? null :
                    projects.byContent("audio", song.id);
            if (project == null) throw new IOException(L10n.t("找不到对应的音乐项目。"));
            JSONObject score = new ScoreFiles(this).openProjectOriginal(project);
            if (score == null) throw new IOException(L10n.t("原谱图片已丢失"));
            p.pause(); startActivity(new Intent(this, ScoreStudioActivity.class)
                    .putExtra("score", score.getString("id")));
        } catch (Exception exception) { message(exception.getMessage()); }
    }

    private static void item(ArrayList<String> labels, ArrayList<Runnable> actions,
                             String label, Runnable action) {
        labels.add(label); actions.add(action);
    }

    /**
     * Used by pull-to-switch in the score view. It moves through the queue only when the target
     * index exists, stores score display as on for the new song and keeps scoreMode on. Without
     * that, refresh would reset scoreMode from the new song's own setting.
     */
    private void changeScoreSong(int offset) {
        PlaybackService player = svc();
        if (player == null || player.index + offset < 0 ||
                player.index + offset >= player.queue.size()) return;
        player.next(offset);
        if (player.song() != null) player.store.scoreDisplay(player.song(), true,
                player.song().prefersStaff);
        scoreMode = true; refresh();
    }

    /**
     * Re-syncs the whole page from the service. It is called by the tick and after actions, so
     * every step must be cheap or guarded by a change check. The order matters: song switching,
     * header and transport, progress and waveform, control row, score preview and image,
     * visibility of each display state, then phrase bars and the phrase layout.
     */
    private void refresh() {
        PlaybackService p = svc();
        // 记住当前歌曲，供页面恢复。
        if (p != null && p.ready && p.song() != null) rememberPage("song", p.song().id);
        // Without a song, the page shows an empty state and disables the transport; nothing below
        // runs.
        if (p == null || p.song() == null) {
            if (mainScroll != null) mainScroll.enabled(false);
            title.setText(L10n.t("未在播放音乐")); play.setEnabled(false); play.setAlpha(.4f);
            previous.setAlpha(.3f); next.setAlpha(.3f); error.setText(L10n.t("从我的音乐选择一首歌曲开始"));
            return;
        }
        MusicStore.Song song = p.song();
        // The share screen waits until the player is ready because openAudioShare returns early
        // otherwise.
        if (openShareOnReady && p.ready) { openShareOnReady = false; shareSheet(); }
        // Per-song setup runs once per song change. It scrolls to the top, takes the song's own
        // display choice, loads the waveform for plain audio or parses the phrase, and clears the
        // saved selection.
        if (!loaded.equals(song.id)) {
            loaded = song.id; mainScroll.enabled(false); mainScroll.post(() -> mainScroll.scrollTo(0, 0));
            // 新歌曲使用自己的乐谱显示设置。
            scoreMode = song.showScore;
            if (song.phrase.isEmpty()) wave.load(p.store, song);
            imageLoaded = ""; currentPhrase = null;
            // A phrase that fails to parse leaves currentPhrase null, so the song plays as
            // ordinary audio and a status note says so.
            if (!song.phrase.isEmpty()) try {
                currentPhrase = CircleAudio.Take.read(p.store.readPhrase(song));
            } catch (Exception error) {
                exportMessage = "乐句信息读取失败，仍可播放音频";
            }
            savedA = savedB = -1;
            // Every newly loaded song starts in listening mode.
            wave.listening(true);
        }
        updateSourceNavigation(p);
        title.setText(L10n.songName(song));
        String source = p.source == null ? "我的音乐" : p.source;
        // Store category names are mapped to their display titles only when the song did not come
        // from a playlist; a playlist source is shown as is.
        if (p.sourcePlaylist == null) source = L10n.t(switch (source) {
            case "最近" -> "最近使用"; case "收藏" -> "我的收藏"; case "全部" -> "全部音乐";
            default -> source; });
        context.setText(source);
        ((View) context.getParent()).setContentDescription(source);
        favoriteGlyph.set("heart.fill", song.favorite ? 0xFFFF3B30 : 0xFF8E8E93);
        favorite.setContentDescription(song.favorite ? L10n.t("取消收藏") : L10n.t("收藏"));
        // The play button stays enabled when the player reports an error, so the user can retry.
        boolean playing = p.playing(); play.setEnabled(p.ready || !p.error.isEmpty());
        play.setAlpha(p.ready || !p.error.isEmpty() ? 1 : .4f);
        playGlyph.set(playing ? "pause.fill" : "play.fill", IosUi.pageBg());
        play.setContentDescription(L10n.t(playing ? "暂停" : "播放"));
        previous.setEnabled(p.index > 0); previous.setAlpha(p.index > 0 ? 1 : .3f);
        next.setEnabled(p.index + 1 < p.queue.size()); next.setAlpha(p.index + 1 < p.queue.size() ? 1 : .3f);
        long position = p.position(), duration = p.duration();
        // The progress value is in ten-thousandths of the duration. For example, 45,000 ms of
        // 180,000 ms gives 2,500. A zero duration shows 0 instead of dividing by zero.
        if (!dragging) progress.setProgress(duration > 0 ? (int) (position * 10_000 / duration) : 0);
        time.setText(precise(position) + " / " + clock(duration));
        compactTime.setText(clock(position) + " / " + clock(duration));
        phraseElapsed.setText(clock(position));
        phraseDuration.setText(clock(duration));
        wave.position(position, duration);
        // The selection is passed to the waveform as fractions of the duration, with the divisor
        // kept at least 1. Edits made on the waveform come back as fractions and are scaled to
        // milliseconds.
        wave.selection((double) p.edit.start / Math.max(1, duration), (double) p.edit.end / Math.max(1, duration),
                (a, b) -> p.setSelection(Math.round(a * duration), Math.round(b * duration)));
        boolean listening = wave.listening();
        // In listening mode the header shows the whole song; in selection mode it shows the
        // waveform's selection edges.
        long selectedStart = listening ? 0 : Math.round((double) wave.selectionStart() * duration);
        long selectedEnd = listening ? duration : Math.round((double) wave.selectionEnd() * duration);
        headStart.setText(L10n.t("起 ") + precise(selectedStart));
        headLength.setText(String.format(Locale.ROOT, "%.2f", (selectedEnd - selectedStart) / 1000d) + L10n.t(" 秒"));
        headEnd.setText(L10n.t("止 ") + precise(selectedEnd));
        // The off-selection notice appears only while playing in selection mode with the playhead
        // outside the edit range.
        notice.setText(playing && !listening && (position < p.edit.start || position > p.edit.end) ? L10n.t("正在播放选段外") : "");

        hint.setText(L10n.t(listening ? "拖动波形调整播放进度" : "单指划选 · 双指缩放 · 两侧即起止点"));
        // The key combines the listening flag's hash with the undo flag, or -1 when the row is
        // empty. The row is rebuilt only when the key changes, for example when undo becomes
        // available, rather than on every tick.
        int controlState = controls.getChildCount() == 0 ? -1
                : Boolean.valueOf(listening).hashCode() * 31 + (p.edit.hasUndo() ? 1 : 0);
        if (!(controls.getTag() instanceof Integer) ||
                !controls.getTag().equals(controlState)) {
            controls.setTag(controlState); rebuildControls(p);
        }

        // A loop counts as active only when A is set and B is after A, the same test the loop tile
        // uses.
        boolean loop = p.loopB > p.loopA && p.loopA >= 0;
        tileLoop.setBackground(IosUi.shape(this, loop ? IosUi.accentSoft(0.12f) : IosUi.cardBg(), 18));
        ((IosUi.Sym) ((LinearLayout) tileLoop).getChildAt(0)).set("repeat",
                loop ? IosUi.accent() : IosUi.label() & 0xFFFFFF | 0xBF_000000);
        tileLoop.setSelected(loop);

        exportStatus.setText(L10n.theory(exportMessage)); error.setText(L10n.t(p.error));
        // A preview key change starts SongScore.prepare once. The callback is ignored if the page
        // is gone or if the service's song no longer produces the same key. It then clears
        // imageLoaded so the freshly prepared image is decoded, and refreshes.
        String previewKey = SongScore.previewKey(this, song);
        if (!previewKey.equals(scorePreviewRequest)) {
            scorePreviewRequest = previewKey;
            scorePreviewLoading = !previewKey.isEmpty();
            scorePreviewFailed = false;
            if (!previewKey.isEmpty()) SongScore.prepare(this, song, error -> {
                if (isDestroyed() || !previewKey.equals(scorePreviewRequest) || svc() == null ||
                        svc().song() == null || !previewKey.equals(
                        SongScore.previewKey(this, svc().song()))) return;
                scorePreviewLoading = false;
                scorePreviewFailed = error != null;
                imageLoaded = ""; if (error != null) Toast.makeText(this,
                        L10n.t("谱图读取失败"), Toast.LENGTH_LONG).show();
                refresh();
            });
        }
        SongScore.Display display = SongScore.resolve(this, p.store, song);
        File image = display.image();
        // The decode is redone only when the song or the image path changes. For example, the same
        // song with a new image file gives a new signature.
        String imageSignature = song.id + ":" + (image == null ? "" : image.getPath());
        if (!imageLoaded.equals(imageSignature)) { imageLoaded = imageSignature;
            scoreImage.setImageDrawable(null);
            // Decoding runs on the worker. The result is applied only if the page is alive and the
            // signature still matches, so a slow decode for a previous song is discarded. A new
            // bitmap resets zoom and pan.
            if (image != null) { String expected = imageLoaded; worker.execute(() -> {
                Bitmap bitmap = decodeScore(image);
                runOnUiThread(() -> { if (!isDestroyed() && expected.equals(imageLoaded)) {
                    scoreImage.setImageBitmap(bitmap); scoreImage.zoom = 1; scoreImage.ty = 0;
                    scoreImage.tx = 0;
                    scoreImage.update(); } });
            }); } }
        boolean phraseMode = currentPhrase != null;
        boolean musicBoxMode = phraseMode && currentPhrase.instrument == 5;
        boolean displayingScore = scoreMode && !phraseMode;
        // 队列中前后歌曲的名称，供乐谱页上下拉切换歌曲。
        MusicStore.Song previousScore = p.index > 0 ?
                p.store.song(p.queue.get(p.index - 1)) : null;
        // The neighbouring songs in the queue supply the pull-to-switch labels; null at either end
        // disables that direction.
        MusicStore.Song nextScore = p.index + 1 < p.queue.size() ?
                p.store.song(p.queue.get(p.index + 1)) : null;
        mainScroll.configure(previousScore == null ? null : L10n.songName(previousScore),
                nextScore == null ? null : L10n.songName(nextScore),
                () -> changeScoreSong(-1), () -> changeScoreSong(1));
        mainScroll.enabled(displayingScore && scoreImage.zoom <= 1f);
        // In the score view the title becomes a small accent-coloured button that opens the score
        // editor; otherwise it reverts to the song name with no click handling.
        if (displayingScore) {
            title.setText(L10n.t("编辑乐谱")); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setTextColor(IosUi.accent()); title.setContentDescription(L10n.t("编辑乐谱"));
            title.setOnClickListener(ignored -> scoreMenu()); title.setClickable(true);
        } else {
            title.setText(L10n.songName(song)); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            title.setTextColor(IosUi.label());
            title.setContentDescription(null); title.setOnClickListener(null); title.setClickable(false);
        }
        // At most one of the waveform card, score area and phrase views is visible, chosen from
        // phraseMode and displayingScore.
        card.setVisibility(!displayingScore && !phraseMode ? View.VISIBLE : View.GONE);
        scoreArea.setVisibility(displayingScore ? View.VISIBLE : View.GONE);
        scoreHost.setVisibility(displayingScore ? View.GONE : View.VISIBLE);
        // The image is shown when the song prefers images, or when text display is chosen but the
        // text score is empty and an image exists.
        boolean imageVisible = image != null && (song.prefersImage ||
                (song.scoreDisplayChoice.equals("text") && song.score.isEmpty()));
        scoreImage.setVisibility(displayingScore && imageVisible ? View.VISIBLE : View.GONE);
        score.setVisibility(displayingScore && !imageVisible ? View.VISIBLE : View.GONE);
        // The text area shows, in priority order: a preparing notice, a failure notice, a
        // placeholder when there is no score text, or the text itself.
        score.setText(scorePreviewLoading && !imageVisible ? L10n.t("正在准备…") :
                (scorePreviewFailed && !imageVisible ? L10n.t("谱图读取失败") : (display.text().isEmpty() ?
                        L10n.t("暂时没有乐谱") + "\n" + L10n.t("添加图片谱或文字谱") : display.text())));
        displayToggle.setVisibility(phraseMode ? View.GONE : View.VISIBLE);
        displayGlyph.set(scoreMode ? "waveform" : "music.note.list", IosUi.label());
        String toggleText = L10n.t(scoreMode ? "波形" : "乐谱");
        displayLabel.setText(toggleText); displayToggle.setContentDescription(toggleText);
        toolRow.setVisibility(phraseMode || displayingScore ? View.GONE : View.VISIBLE);
        mode.setVisibility(View.VISIBLE);
        compactProgress.setVisibility(phraseMode || displayingScore ? View.VISIBLE : View.GONE);
        updatePlayerLayout(displayingScore);
        updateScoreImageHeight();
        // Bar navigation is hidden for music-box phrases, which also get a shorter info line
        // below.
        phraseNavigation.setVisibility(phraseMode && currentPhrase.instrument != 5 ?
                View.VISIBLE : View.GONE);
        phraseInfo.setVisibility(phraseMode ? View.VISIBLE : View.GONE);
        phraseNotation.setVisibility(phraseMode ? View.VISIBLE : View.GONE);
        modeGlyph.set(new String[] { "list.bullet", "shuffle", "repeat.1" }[p.mode], IosUi.label());
        mode.setContentDescription(new String[] { L10n.t("列表播放"), L10n.t("随机播放"), L10n.t("单曲循环") }[p.mode]);
        // Phrase mode converts playback time into quarter notes and bars. For example, 6,000 ms at
        // 120 bpm is 12 quarters; with 4 quarters per bar that is bar index 3, the fourth bar.
        if (phraseMode) {
            CircleAudio.Take take = currentPhrase;
            double quarters = position / 1000d * take.bpm / 60d;
            int reached = (int) (quarters / take.quartersPerBar());
            // The bar buttons are rebuilt only when a different take is loaded, and shownBar is
            // reset so the selected bar gets scrolled into view.
            if (displayedBars != take) {
                displayedBars = take; phraseBars.removeAllViews(); barButtons.clear(); shownBar = -1;
                for (int i = 0; i < PhraseScore.bars(take); i++) {
                    final int bar = i;
                    TextView button = IosUi.text(this, L10n.t("第 ") + (bar + 1) + L10n.t(" 小节"), 13, IosUi.label(), false);
                    button.setGravity(Gravity.CENTER); button.setMinimumHeight(dp(44));
                    button.setPadding(0, dp(10), 0, dp(10));
                    IosUi.press(button, () -> {
                        // The button ignores taps once the service has moved to another song than
                        // the one these buttons were built for.
                        PlaybackService active = svc(); if (active == null || active.song() == null ||
                                !loaded.equals(active.song().id)) return;
                        // Seeks to the start of the bar: bar × quarters per bar × 60,000 / bpm.
                        // For example, bar 2 at 4 quarters and 120 bpm is 4,000 ms. Playback is
                        // started if it was paused.
                        active.seek(Math.round(bar * take.quartersPerBar() * 60_000.0 / take.bpm));
                        if (!active.playing()) active.play();
                        refresh();
                    });
                    button.setContentDescription(L10n.t("第 ") + (bar + 1) + L10n.t(" 小节"));
                    barButtons.add(button);
                    // Buttons share the screen width minus 40dp but are never narrower than 44dp.
                    // For example, 8 bars on a 360dp screen give 40dp each, raised to 44dp, so the
                    // row scrolls.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            dp(Math.max(44, (getResources().getConfiguration().screenWidthDp - 40) / PhraseScore.bars(
                                    take))), dp(44));
                    phraseBars.addView(button, params);
                }
            }
            // Clamped so playing past the last bar keeps the last bar selected.
            int selected = Math.min(PhraseScore.bars(take) - 1, reached);
            for (int i = 0; i < barButtons.size(); i++) {
                TextView button = barButtons.get(i);
                button.setSelected(i == selected);
                // Each bar becomes a dot: an outlined larger dot for the current bar,
                // accent-filled dots for passed bars and grey dots for bars ahead. The text is
                // cleared so only the dot shows.
                button.setBackground(new BarDot(i == selected, i < selected)); button.setText("");
            }
            if (shownBar != selected) {
                shownBar = selected;
                // Centres the selected bar after layout, skipping it if the buttons were rebuilt
                // for another take before the post ran.
                phraseNavigation.post(() -> { if (displayedBars == take && selected < barButtons.size()) {
                    phraseNavigation.smoothScrollTo(Math.max(0, barButtons.get(selected).getLeft() - phraseNavigation.getWidth() / 2), 0);
                } });
            }
            phraseBarCaption.setText(L10n.f("第 %d / %d 小节", selected + 1, PhraseScore.bars(take)));
            String key = L10n.t(new CircleTheory.Key(take.fifths, take.minor).title());
            String metadata = "♩ = " + take.bpm + "  |  " + key + "  |  " +
                    PhraseScore.bars(take) + L10n.t(" 小节") + "  |  " + L10n.t(PhraseScore.instrument(take.instrument));
            // Music-box phrases show only tempo and the instrument name; others add key, bar count
            // and instrument.
            phraseInfo.setText(take.instrument == 5 ?
                    "♩ = " + take.bpm + "  |  " + L10n.t("八音盒") : metadata);
            // The notation view receives the current bar, the fractional quarter position, play
            // state and speed on every tick, so it can animate between refreshes.
            phraseNotation.show(take, selected, quarters, p.playing(), p.speed);
            if (take.instrument == 5) fillMusicBoxArtwork();
        }
        updatePhrasePlayerLayout(phraseMode, musicBoxMode);
    }

    /**
     * Edits the text score in a dialog prefilled with the current text. Saving stores the text,
     * switches to the score view and refreshes.
     */
    private void editScore() {
        PlaybackService p = PlaybackService.current; if (p == null || p.song() == null) return;
        MusicStore.Song song = p.song(); EditText editor = new EditText(this);
        editor.setGravity(Gravity.TOP); editor.setMinLines(8); editor.setText(song.score);
        editor.setHint(L10n.t("输入和弦、歌词或练习笔记"));
        new AlertDialog.Builder(this).setTitle(L10n.t("文字乐谱")).setView(editor)
                .setNegativeButton(L10n.t("取消"), null).setPositiveButton(L10n.t("保存"), (dialog, which) -> {
                    p.store.transcribedScore(song, editor.getText().toString()); scoreMode = true; refresh();
                }).show();
    }

    /**
     * Lists the queue with deleted songs labelled as such. Picking one moves by the offset from
     * the current index.
     */
    private void queue() {
        PlaybackService p = PlaybackService.current; if (p == null) return;
        ArrayList<String> names = new ArrayList<>();
        for (String id : p.queue) {
            MusicStore.Song song = p.store.song(id);
            names.add(song == null ? "歌曲已删除" : song.name);
        }
        new AlertDialog.Builder(this).setTitle(p.source)
                .setSingleChoiceItems(names.toArray(new String[0]), p.index, (dialog, which) -> {
                    p.next(which - p.index); dialog.dismiss();
                }).setNegativeButton(L10n.t("关闭"), null).show();
    }

    /**
     * Sets an A–B loop from typed seconds. The positive button is rewired after show so invalid
     * input keeps the dialog open and marks the end field. A valid range sets the selection, turns
     * looping on and starts playback. The neutral button turns looping off.
     */
    private void loopPanel() {
        PlaybackService p = PlaybackService.current; if (p == null || !p.ready) return;
        LinearLayout box = column(); EditText start = new EditText(this), end = new EditText(this);
        start.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        end.setInputType(start.getInputType()); start.setHint(L10n.t("起点（秒）")); end.setHint(L10n.t("终点（秒）"));
        start.setText(String.format(Locale.ROOT, "%.2f", p.edit.start / 1000d));
        end.setText(String.format(Locale.ROOT, "%.2f", p.edit.end / 1000d));
        add(box, start, 56, 0); add(box, end, 56, 0);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(L10n.t("循环片段 · A–B")).setView(box)
                .setNegativeButton(L10n.t("取消"), null).setNeutralButton(L10n.t("关闭 Loop"), (a, w) -> { p.loop(false); refresh(); })
                .setPositiveButton(L10n.t("开始循环"), null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            try {
                double a = Double.parseDouble(start.getText().toString()), b = Double.parseDouble(end.getText().toString());
                // Rejects non-finite or negative input, an end more than 1 ms past the song, or a
                // span under 0.25 s. Unparsable text throws NumberFormatException into the same
                // catch.
                if (!Double.isFinite(a) || !Double.isFinite(b) || a < 0 || b * 1000 > p.duration() + 1 || b - a < .25) throw new IllegalArgumentException();
                p.setSelection(Math.round(a * 1000), Math.round(b * 1000)); p.loop(true); p.play(); dialog.dismiss();
            } catch (Exception error) { end.setError(L10n.t("终点应大于起点至少 0.25 秒，且不超过全曲时长")); }
        })); dialog.show();
    }

    /**
     * Adapts a SeekBar listener to a single callback that fires only for user changes. That keeps
     * programmatic setProgress calls, such as the steppers and presets, from triggering the
     * callback twice.
     */
    private SeekBar.OnSeekBarChangeListener slider(IntConsumer update) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { if (fromUser) update.accept(progress); }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        };
    }

    /**
     * Configures the automatic speed-up applied while looping. It sets how many loops between
     * steps (1–32), the step size and the target speed. Starting requires a target above the
     * current speed, turns looping on if no A point is set, and begins playback.
     */
    private void rampPanel() {
        PlaybackService p = PlaybackService.current; if (p == null || !p.ready) return;
        LinearLayout box = column(); NumberPicker every = new NumberPicker(this);
        every.setMinValue(1); every.setMaxValue(32); every.setValue(p.ramp.every);
        SeekBar step = new SeekBar(this), target = new SeekBar(this);
        // Step percentages 1–25 are stored with an offset of 1, so progress 4 means +5% per step.
        step.setMax(24); step.setProgress(Math.round(p.ramp.step * 100) - 1);
        // Target percentages 50–150 are stored with an offset of 50, so progress 70 means 120%
        // speed.
        target.setMax(100); target.setProgress(Math.round(p.ramp.target * 100) - 50);
        TextView stepLabel = text(L10n.t("每次 +") + (step.getProgress() + 1) + "%", 16, 0xFF30271F);
        TextView targetLabel = text(L10n.t("目标 ") + (target.getProgress() + 50) + "%", 16, 0xFF30271F);
        add(box, text(L10n.t("每几轮循环提速"), 16, 0xFF30271F), -2, 8);
        add(box, every, 110, 0); add(box, stepLabel, -2, 8); add(box, step, 48, 0);
        add(box, targetLabel, -2, 8); add(box, target, 48, 0);
        step.setOnSeekBarChangeListener(slider(v -> stepLabel.setText(L10n.t("每次 +") + (v + 1) + "%")));
        target.setOnSeekBarChangeListener(slider(v -> targetLabel.setText(L10n.t("目标 ") + (v + 50) + "%")));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(L10n.t("循环自动提速")).setView(box)
                .setNegativeButton(L10n.t("取消"), null).setNeutralButton(L10n.t("关闭"), (a, w) -> p.ramp.stop())
                .setPositiveButton(L10n.t("开启"), null).create();
        dialog.setOnShowListener(a -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            float stop = (target.getProgress() + 50) / 100f;
            // The dialog stays open and the label shows the reason when the target is not faster
            // than the current speed.
            if (stop <= p.speed) { targetLabel.setText(L10n.t("目标速度必须高于当前速度")); return; }
            if (p.loopA < 0) p.loop(true);
            p.ramp.start(p.speed, every.getValue(), (step.getProgress() + 1) / 100f, stop); p.play(); dialog.dismiss();
        })); dialog.show();
    }

    /**
     * Image-score menu. It can import an image (request 401), choose between showing the image or
     * the text score (saved on the song and switching to the score view), or remove the linked
     * image after confirmation. Removal is offered only when the song has an image path.
     */
    private void imageMenu() {
        PlaybackService p = PlaybackService.current; if (p == null || p.song() == null) return;
        MusicStore.Song song = p.song();
        new AlertDialog.Builder(this).setTitle(L10n.t("图片乐谱"))
                .setItems(new String[] { "从系统文件导入图片", "显示图片谱", "显示文字谱", "移除图片谱" }, (dialog, which) -> {
                    if (which == 0) { imageTarget = song.id; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 401); }
                    else if (which == 1) { song.prefersImage = true; p.store.save(); scoreMode = true; refresh(); }
                    else if (which == 2) { song.prefersImage = false; p.store.save(); scoreMode = true; refresh(); }
                    else if (!song.image.isEmpty()) new AlertDialog.Builder(this)
                            .setMessage(L10n.t("移除此歌曲的图片谱？原始图片不受影响。"))
                            .setNegativeButton(L10n.t("取消"), null)
                            .setPositiveButton(L10n.t("移除"), (ignored, choice) -> {
                                try { p.store.removeScoreImage(song); refresh(); }
                                catch (RuntimeException error) { message(error.getMessage()); }
                            }).show();
                }).show();
    }

    /**
     * Decodes an image with its longest side at most 2048px. It first reads only the bounds and
     * returns null for a file it cannot size, then doubles the sample size until the longest side
     * fits. For example, 5000×3000 needs sample size 4 and decodes at about 1250×750.
     */
    static Bitmap decodeScore(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 2048)
            bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), bounds);
    }

    /**
     * Handles the three picker results. 703 routes an HTML document, 702 links a score chosen from
     * the library to imageTarget's song, and 401 imports an image file. A cancelled pick or
     * missing data changes nothing.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 703) {
            if (result == RESULT_OK && data != null && data.getData() != null) {
                try {
                    if (!HtmlDocumentActivity.route(this, data,
                            Collections.singletonList(data.getData().toString()))) {
                        message("无法打开 HTML 文件");
                    }
                } catch (Exception error) { message(error.getMessage()); }
            }
            return;
        }
        if (request == 702) {
            if (result != RESULT_OK || data == null) return;
            try {
                MusicStore store = MusicStore.get(this);
                MusicStore.Song song = store.song(imageTarget);
                if (song != null) { store.linkScore(song, data.getStringExtra("score"));
                    scoreMode = true; refresh(); }
            } catch (Exception error) { message(error.getMessage()); }
            return;
        }
        if (request != 401) return;
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        // The target song is captured now, so a later change to imageTarget cannot redirect this
        // import.
        Uri source = data.getData(); String targetId = imageTarget;
        MusicStore store = MusicStore.get(this); exportMessage = "正在导入图片谱…";
        worker.execute(() -> {
            // Copies into a new randomly named file in the store directory, then checks that it
            // decodes before the store adopts it. Any failure deletes the copy.
            File imported = new File(store.directory, UUID.randomUUID() + ".score");
            try {
                try (InputStream in = getContentResolver().openInputStream(source);
                     OutputStream out = new FileOutputStream(imported)) {
                    if (in == null) throw new IOException("无法读取图片");
                    byte[] buffer = new byte[65_536]; long total = 0; int read;
                    while ((read = in.read(buffer)) != -1) {
                        // The cancellation check runs on every 64 KiB chunk, so the copy can stop
                        // early during a long import.
                        AudioEdits.cancelled(); total += read;
                        // Copying aborts once more than 25 × 1024 × 1024 = 26,214,400 bytes have
                        // been read.
                        if (total > 25L * 1024 * 1024) throw new IOException("图片不能超过 25 MB");
                        out.write(buffer, 0, read);
                    }
                }
                // Only a probe decode proves the file is an image; its bitmap is recycled straight
                // away because display decodes happen later in refresh.
                Bitmap probe = decodeScore(imported);
                if (probe == null) throw new IOException("无法识别图片格式");
                probe.recycle();
                runOnUiThread(() -> {
                    // The song may have been deleted while the copy ran; in that case the file is
                    // dropped. Otherwise the store replaces the score image, an open editor sheet
                    // is told, and the score view is shown.
                    MusicStore.Song target = store.song(targetId);
                    if (target == null) { imported.delete(); exportMessage = "歌曲已删除"; return; }
                    try { store.replaceScoreImage(target, imported); exportMessage = "图片谱已保存";
                        if (scoreEditor != null && scoreEditor.dialog.isShowing()) scoreEditor.imageChanged();
                        scoreMode = true; refresh(); }
                    catch (Exception error) { imported.delete(); message(error.getMessage()); }
                });
            } catch (Exception error) {
                imported.delete();
                runOnUiThread(() -> { exportMessage = "图片导入失败";
                    if (!isDestroyed() && !isFinishing()) message(error.getMessage()); });
            }
        });
    }

    /**
     * Opens the audio editor for the current selection, reusing one that is still showing. Its
     * save callback writes a status line naming the saved copy.
     */
    private void exportPanel() {
        PlaybackService p = svc(); if (p == null || p.song() == null || !p.ready) return;
        if (audioEditor == null || !audioEditor.dialog.isShowing()) {
            audioEditor = new PlayerAudioEditorSheet(this, p,
                    name -> exportMessage = L10n.t("已保存到我的音乐：") + name);
            sheet = audioEditor.dialog;
        }
    }

    /**
     * Sharing goes through openAudioShare with the current speed and pitch; saving to the library
     * renders a WAV copy here.
     */
    private void exportAudio(boolean saveToLibrary) {
        if (!saveToLibrary) { openAudioShare(true); return; }
        exportAudio(saveToLibrary, "");
    }

    private void exportAudio(boolean saveToLibrary, String outputName) {
        exportAudio(saveToLibrary, outputName, "WAV", null);
    }

    /**
     * Renders the selection on the worker, either into the library or into a cache file that is
     * shared. When a progress view is given, the render is untransposed at 1× speed and may be
     * encoded to M4A; otherwise the player's speed and semitones are applied. Status text follows
     * each stage, and an interrupted job reports itself as cancelled.
     */
    private void exportAudio(boolean saveToLibrary, String outputName, String format,
                             TextView progressView) {
        PlaybackService p = PlaybackService.current;
        if (exporting || p == null || p.song() == null) return;
        MusicStore store = p.store; MusicStore.Song song = p.song();
        File original = store.file(song); ProjectLibrary.Input input = store.sourceInput(song);
        long start = p.edit.start, end = p.edit.end;
        float sourceSpeed = progressView == null ? p.speed : 1f;
        int transpose = progressView == null ? p.semitones : 0;
        exporting = true; exportMessage = "开始处理…";
        // Share files live in the cache's audio-share folder, which the shared content URI below
        // also names.
        File exportDir = new File(getCacheDir(), "audio-share"); exportDir.mkdirs();
        exportJob = worker.submit(() -> {
            File rendered = null;
            try {
                rendered = AudioEdits.export(original, exportDir, start, end, sourceSpeed, transpose,
                        value -> runOnUiThread(() -> {
                            // With M4A, rendering fills 0–80% of the shown progress and encoding
                            // the remaining 20%. For example, a render value of 0.5 shows 40% and
                            // an encode value of 0.5 shows 90%.
                            exportMessage = "处理音频 " + Math.round(100.0 * value) + "%";
                            // M4A 时渲染占 0–80%，编码占其余 20%。
                            if (progressView != null) progressView.setText(L10n.t(
                                    "正在生成 ") + Math.round(value * (format.equals("M4A") ? 80 : 100)) + "%");
                        }));
                AudioEdits.cancelled();
                if (!saveToLibrary && format.equals("M4A")) {
                    File encoded = new File(exportDir, UUID.randomUUID() + ".m4a");
                    try {
                        AudioEdits.encodeM4a(rendered, encoded, value -> runOnUiThread(() -> {
                            if (progressView != null) progressView.setText(L10n.t("正在生成 ") +
                                    (Math.round(value * 20.0) + 80L) + "%");
                        }));
                    } finally { rendered.delete(); rendered = encoded; }
                    AudioEdits.cancelled();
                }
                if (saveToLibrary) {
                    File durable = new File(store.directory, rendered.getName());
                    try {
                        // The render is copied into the store directory before adoption; if
                        // copying or adopting fails, the durable copy is removed and the error
                        // propagates to the outer catch.
                        Files.copy(rendered.toPath(), durable.toPath());
                        AudioEdits.cancelled(); store.adoptDerived(durable, outputName, input);
                    } catch (Exception error) { durable.delete(); throw error; }
                    rendered.delete();
                    runOnUiThread(() -> { exporting = false;
                        exportMessage = "已保存编辑副本到我的音乐"; });
                } else {
                    File shared = rendered;
                    runOnUiThread(() -> {
                        exporting = false; exportMessage = "导出完成";
                        if (progressView != null) progressView.setText("");
                        if (isDestroyed()) return;
                        // The URI names the rendered file by its name under the package's
                        // audio-share authority, and read permission is granted on both the extra
                        // and the clip data.
                        Uri uri = Uri.parse("content://" + getPackageName() + ".audio-share/" +
                                shared.getName());
                        Intent intent = new Intent(Intent.ACTION_SEND)
                                .setType(shared.getName().endsWith(".m4a") ? "audio/mp4" : "audio/wav")
                                .putExtra(Intent.EXTRA_TEXT,
                                        L10n.t("用「练琴搭子 · TakeAndJam」记录我的音乐"))
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("音频", uri));
                        startActivity(Intent.createChooser(intent, "分享编辑副本"));
                    });
                }
            } catch (Exception error) {
                // Any failure removes whichever output file rendered points to at that moment.
                if (rendered != null) rendered.delete();
                runOnUiThread(() -> { exporting = false; exportMessage = error instanceof InterruptedException
                        ? "已取消处理" : "导出失败：" + error.getMessage(); });
            }
        });
    }

    /**
     * Edits a phrase as a new copy, never in place. The dialog sets the name and tempo, and for
     * pitched instruments other than the music box also the target key (keeping major or minor)
     * and the instrument. Saving rebuilds every event with the new instrument, transposed note and
     * relabelled chord, then renders the copy through savePhraseCopy.
     */
    private void editPhrase() {
        PlaybackService p = PlaybackService.current; if (p == null || p.song() == null) return;
        MusicStore.Song song = p.song();
        if (song.phrase.isEmpty()) {
            message(L10n.t("从五度圈录制和弦乐句后，可在这里修改乐句名称、BPM、调性与乐器。")); return;
        }
        try {
            CircleAudio.Take take = CircleAudio.Take.read(p.store.readPhrase(song));
            LinearLayout box = column(); EditText name = new EditText(this);
            name.setText(song.name); add(box, name, 56, 0);
            // Tempo is limited to 40–200 bpm by the picker.
            NumberPicker bpm = new NumberPicker(this); bpm.setMinValue(40); bpm.setMaxValue(200); bpm.setValue(take.bpm);
            add(box, text(L10n.t("速度 BPM"), 15, 0xFF30271F), -2, 8); add(box, bpm, 110, 0);
            Spinner keyPicker = new Spinner(this), instrumentPicker = new Spinner(this);
            keyPicker.setAdapter(new LocalizedAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                    (take.minor ? CircleTheory.MINOR : CircleTheory.MAJOR)));
            // The key list is indexed by fifths offset by 7, so fifths −7..7 map to positions
            // 0..14; saving subtracts 7 again.
            keyPicker.setSelection(take.fifths + 7);
            // Only the listed instruments whose samples are available become choices, with the
            // take's own instrument passed in as well; the spinner index maps back through
            // pickerInstruments.
            List<Integer> pickerInstruments = LocalInstrumentCatalog.phraseChoices(
                    new int[] { 0, 1, 2, 3, 6, 8, 11, 12, 13, 14 }, take.instrument,
                    sample -> LocalBandSamples.available(this, sample));
            String[] instrumentLabels = pickerInstruments.stream().map(selected ->
                    LocalInstrumentCatalog.title(LocalInstrumentCatalog.id(selected)))
                    .toArray(String[]::new);
            instrumentPicker.setAdapter(new LocalizedAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                    instrumentLabels)); instrumentPicker.setSelection(pickerInstruments.indexOf(take.instrument));
            // Unpitched instruments and the music box hide the key and instrument pickers and keep
            // their original key and instrument.
            boolean adjustablePitch = take.instrument != 5 &&
                    !LocalInstrumentCatalog.unpitched(take.instrument);
            if (adjustablePitch) {
                add(box, text(L10n.t("目标调 · 保持大小调"), 15, 0xFF30271F), -2, 8); add(box, keyPicker, 48, 0);
                add(box, text(L10n.t("乐器"), 15, 0xFF30271F), -2, 8); add(box, instrumentPicker, 48, 0);
            }
            ScrollView scroller = new ScrollView(this); scroller.addView(box);
            phraseEditDialog = new AlertDialog.Builder(this).setTitle(L10n.t("编辑乐句 · 另存副本"))
                    .setView(scroller).setNegativeButton(L10n.t("取消"), null)
                    .setPositiveButton(L10n.t("保存副本"), null).create();
            phraseEditDialog.show();
            // The handler is attached after show, so an empty name keeps the dialog open with an
            // error.
            phraseEditDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                String title = name.getText().toString().trim();
                if (title.isEmpty()) { name.setError(L10n.t("请输入乐句名称")); name.requestFocus(); return; }
                CircleTheory.Key targetKey = new CircleTheory.Key(adjustablePitch ? keyPicker.getSelectedItemPosition() - 7 : take.fifths, take.minor);
                int shift = adjustablePitch ? CircleTheory.mod(targetKey.pc() -
                        new CircleTheory.Key(take.fifths, take.minor).pc()) : 0;
                // Shifts above 6 semitones are turned into downward moves. For example, 7 becomes
                // −5, so the copy moves by the shorter interval.
                if (shift > 6) shift -= 12;
                int selectedInstrument = adjustablePitch ?
                        pickerInstruments.get(instrumentPicker.getSelectedItemPosition()) : take.instrument;
                ArrayList<CircleAudio.Event> copied = new ArrayList<>();
                try {
                    for (CircleAudio.Event event : take.events) {
                        boolean keepPercussion = LocalInstrumentCatalog.unpitched(event.instrument());
                        // Unpitched events keep their instrument, note and chord. Pitched events
                        // take the new instrument only when it was changed and are shifted. Chord
                        // labels are recomputed for the target key unless there is no shift or the
                        // event carries a score event.
                        copied.add(event.edited(keepPercussion || selectedInstrument == take.instrument
                                        ? event.instrument() : selectedInstrument,
                                event.note() + (keepPercussion ? 0 : shift),
                                keepPercussion || shift == 0 || event.scoreEvent() != null
                                        ? event.chord() : CircleTheory.transposeChordLabel(
                                        event.chord(), targetKey, event.degree())));
                    }
                } catch (JSONException error) {
                    message(L10n.t("乐句文件不可用")); return;
                }
                take.events.clear(); take.events.addAll(copied);
                if (take.bpm != bpm.getValue()) {
                    // A new tempo also zeroes quarterBpm.
                    take.bpm = bpm.getValue(); take.quarterBpm = 0;
                }
                if (adjustablePitch) {
                    take.fifths = targetKey.fifths; take.instrument = selectedInstrument;
                }
                // Copies of builtin material are marked as user patterns.
                if (song.builtin || take.sourceKind.equals("builtin")) take.sourceKind = "user-pattern";
                take.name = title; savePhraseCopy(take); phraseEditDialog.dismiss();
            });
        } catch (Exception error) { message(L10n.t("无法读取乐句：") + error.getMessage()); }
    }

    /**
     * Renders the edited take to a new WAV with a sidecar JSON in the store directory, then hands
     * both to the store as a phrase. It shares the exporting flag with audio export, so only one
     * such job runs at a time.
     */
    private void savePhraseCopy(CircleAudio.Take take) {
        if (exporting) return;
        exporting = true; exportMessage = "正在保存乐句副本…";
        MusicStore store = MusicStore.get(this);
        exportJob = worker.submit(() -> {
            CircleAudio audio = new CircleAudio(this, ready -> { });
            File rendered = new File(store.directory, UUID.randomUUID() + ".wav");
            File metadata = new File(store.directory, rendered.getName() + ".phrase.json");
            try {
                // Waits up to 30 seconds for the instruments to load, polling every 30 ms, and
                // fails early on a reported load error.
                long deadline = System.currentTimeMillis() + 30_000;
                while (!audio.ready()) {
                    AudioEdits.cancelled();
                    if (!audio.error.isEmpty() || System.currentTimeMillis() > deadline)
                        throw new IOException("乐器加载失败");
                    Thread.sleep(30);
                }
                audio.render(take, rendered);
                // The metadata file is named after the WAV, with ".phrase.json" appended, and is
                // written before the store adopts the pair. A failure deletes both files and the
                // audio engine is always closed.
                Files.write(metadata.toPath(), take.json().toString().getBytes(StandardCharsets.UTF_8));
                store.adoptPhrase(rendered, take.name, metadata.getName());
                runOnUiThread(() -> { exporting = false; exportMessage = "已保存到我的音乐 · 乐句"; });
            } catch (Exception error) {
                rendered.delete(); metadata.delete();
                runOnUiThread(() -> { exporting = false; exportMessage = "保存失败：" + error.getMessage(); });
            } finally { audio.close(); }
        });
    }

    /**
     * Draws the dot for one bar button: an outlined ring for the current bar, an accent-filled dot
     * for passed bars and a grey one, shade depending on the theme, for bars ahead. It uses an
     * 18dp intrinsic size.
     */
    private final class BarDot extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean selected, passed;

        BarDot(boolean selected, boolean passed) { this.selected = selected; this.passed = passed; }
        @Override public int getIntrinsicWidth() { return dp(18); }
        @Override public int getIntrinsicHeight() { return dp(18); }
        @Override public void draw(Canvas canvas) {
            // The current bar's ring has a 6dp radius with a 2dp stroke; other dots are filled 4dp
            // circles at the centre of the bounds.
            float radius = dp(selected ? 6 : 4);
            int color = selected || passed ?
                    IosUi.accent() : (IosUi.dark() ? 0xFF48484A : 0xFFD1D1D6);
            paint.setColor(color); paint.setStyle(selected ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(dp(2));
            canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), radius, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Reports translucent because only the circle is painted and the rest of the bounds stays
         * transparent.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
