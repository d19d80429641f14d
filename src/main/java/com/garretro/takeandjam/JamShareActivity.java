/*
 * Runs the share screen for one audio file, offering either a rendered video card (when a snapshot
 * file path is supplied) or the audio alone in M4A or WAV. onCreate pauses any current playback,
 * builds a fixed frame, and starts a background thread that hashes the source, parses the snapshot
 * and optionally exports an edited copy. That thread then posts back to the main thread to create
 * the MediaPlayer. Every UI change goes through buildContent and buildBottomAndPreview, which
 * rebuild their views from the fields alone. Sharing runs on its own thread and reuses a cached
 * export when one exists. A cancel token's identity decides whether a finished result is still
 * wanted, and onDestroy deletes owned temporary audio and may resume the paused playback.
 */
package com.garretro.takeandjam;

import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

public final class JamShareActivity extends LocalizedActivity {
    /**
     * Intent extra keys. A missing snapshot path switches the whole screen into audio-only mode.
     */
    static final String EXTRA_AUDIO = "audio", EXTRA_SNAPSHOT = "snapshot", EXTRA_NAME = "name";
    private static final int ORANGE = 0xffff5c0f;
    /**
     * All UI callbacks and results from worker threads are posted through this main-looper
     * handler, so fields other than pageDestroyed and exporters are only touched on the main
     * thread once preparation ends.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private File source, audio;
    private String error, message, title, fingerprint;
    /**
     * preparing stays true until the preparation thread posts its outcome. pageDestroyed is
     * volatile because export threads read it through cleanPrepared.
     */
    private JamVideoSnapshot snapshot; private boolean video = true, wav, busy, scrubbing, playing, preparing = true, ownsPreparedAudio, resumePlayback, audioOnly; private volatile boolean pageDestroyed;
    /**
     * preset holds the export width and height in pixels. A renderedIndex of -1 forces the next
     * updatePreview to redraw the frame.
     */
    private int[] preset; private double duration, progress; private int renderedIndex = -1;
    /**
     * exporters counts export threads still running, is guarded by synchronized(this), and is
     * checked by cleanPrepared before deleting prepared audio.
     */
    private String pausedSong; private PlaybackService pausedService; private long pausedPosition; private Thread preparation; private int exporters;
    private LinearLayout column, bottom; private ImageView card; private TextView position, durationLabel; private JamTimelineSlider slider; private MediaPlayer player;
    private JamVideoCard renderer; private Bitmap previewBitmap; private Canvas previewCanvas; private JamVideoExporter.Result artifact; private JamVideoExporter.Cancel cancel;
    /**
     * Converts dp to pixels, for example dp(16) at density 2.75 gives 44.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int paper() { return ParityUi.paper(); } private int groupedBackground() { return ParityUi.grouped(); }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        String path = getIntent().getStringExtra(EXTRA_AUDIO); source = path == null ? null : new File(path);
        title = getIntent().getStringExtra(EXTRA_NAME); if (title == null) title = L10n.t("音频");
        audioOnly = getIntent().getStringExtra(EXTRA_SNAPSHOT) == null; video = !audioOnly;
        // After recreation, the paused-song details come from the saved bundle rather than from
        // pausing again. A first launch pauses the current service, then records its song, whether
        // it was playing and the position after the pause.
        if (state != null) { resumePlayback = state.getBoolean("resumePlayback"); pausedSong = state.getString("pausedSong"); pausedPosition = state.getLong("pausedPosition"); pausedService = PlaybackService.current; }
        else { pausedService = PlaybackService.current; if (pausedService != null && pausedService.song() != null) { pausedSong = pausedService.song().id; resumePlayback = pausedService.playing(); pausedService.pause(); pausedPosition = pausedService.position(); } }
        // Chooses the export preset from the screen size in dp.
        preset = JamVideoSnapshot.presetFor(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density, getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density);
        // build must run before the tick starts and before preparation posts, because both use
        // column, bottom and the preview fields.
        renderer = new JamVideoCard(this); build(); main.post(tick);
        // Hashing, snapshot parsing and optional audio export run off the main thread. Every
        // result, success or failure, is posted back.
        preparation = new Thread(() -> {
            File preparedAudio = null;
            try {
                if (source == null || !source.isFile()) throw new IOException(L10n.t("音频文件不存在"));
                // Stores the baseline hash that checkSource compares against, both later in this
                // thread and during each export.
                fingerprint = OfflineAnalyzer.hash(source, AudioEdits::cancelled);
                if (!audioOnly) { File file = new File(getIntent().getStringExtra(EXTRA_SNAPSHOT)); snapshot = JamVideoSnapshotJson.parse(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))); }
                // With prepareSource set, renders the requested range, speed and pitch into a
                // cache subdirectory. Missing extras default to a range of 0 to 0, speed 1 and
                // pitch 0, and progress is ignored.
                if (getIntent().getBooleanExtra("prepareSource", false)) { File preparedDirectory = new File(getCacheDir(), "share-preparation"); if (!preparedDirectory.isDirectory() && !preparedDirectory.mkdirs()) throw new IOException("Cannot prepare audio"); preparedAudio = AudioEdits.export(source, preparedDirectory, getIntent().getLongExtra("rangeStart", 0), getIntent().getLongExtra("rangeEnd", 0), getIntent().getFloatExtra("speed", 1f), getIntent().getIntExtra("pitch", 0), progress -> {}); }
                // Re-hashes before use so a source changed during preparation fails here. Duration
                // is frames over rate, for example 441000 frames at 44100 Hz gives 10.0 seconds.
                File prepared = preparedAudio == null ? source : preparedAudio; boolean ownsPrepared = preparedAudio != null; checkSource(); AudioEdits.cancelled(); JamWav.Info info = JamWav.info(prepared); double prepareDuration = info.frames() / (double) info.rate();
                // If the page has already gone, an owned prepared file is deleted and nothing is
                // set. A player failure is kept as error while audio stays set, so content still
                // shows but the share button stays disabled.
                main.post(() -> { if (isDestroyed() || isFinishing()) { if (ownsPrepared) prepared.delete(); return; } audio = prepared; ownsPreparedAudio = ownsPrepared; duration = prepareDuration; try { player = new MediaPlayer(); player.setDataSource(audio.getPath()); player.prepare(); player.setOnCompletionListener(done -> { playing = false; buildBottomAndPreview(); }); } catch (Exception exception) { error = exception.getMessage(); } preparing=false; buildContent(); buildBottomAndPreview(); });
            } catch (Exception exception) { if (preparedAudio != null) preparedAudio.delete(); main.post(() -> { if (isDestroyed()) return; preparing=false; error = exception.getMessage(); buildContent(); buildBottomAndPreview(); }); }
        }, "share-prepare"); preparation.start();
    }
    /**
     * Throws when the source's current hash differs from the stored fingerprint, so fingerprint
     * must already be set. Runs on both the preparation and export threads.
     */
    private void checkSource() throws Exception { if (!fingerprint.equals(OfflineAnalyzer.hash(source, AudioEdits::cancelled))) throw new IOException(L10n.t("源音频已变化，请重新打开分享。")); }
    /**
     * Keeps the paused-playback record across recreation so onDestroy can still resume that song.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putBoolean("resumePlayback", resumePlayback); state.putString("pausedSong", pausedSong); state.putLong("pausedPosition", pausedPosition); super.onSaveInstanceState(state); }

    /**
     * Creates a styled label. Font padding is removed so sizes match the layout's fixed heights.
     */
    private TextView text(String value, float size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setIncludeFontPadding(false); if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); return view; }
    private GradientDrawable rounded(int color, float radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }

    /**
     * Builds the fixed frame: a 44dp header with title and close button, a scrolling column that
     * buildContent fills, and a bottom bar that buildBottomAndPreview fills.
     */
    private void build() { LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(paper()); ParityUi.insets(root); FrameLayout header=new FrameLayout(this); header.addView(text(L10n.t(audioOnly ? "分享音频" : "分享 Jam"),17,ParityUi.ink(),true), new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER)); FrameLayout close=new FrameLayout(this); close.setBackground(rounded(0xf2ffffff,20)); close.setElevation(dp(2)); close.addView(JamSymbols.view(this,"xmark",ORANGE), new FrameLayout.LayoutParams(dp(16),dp(16),Gravity.CENTER)); close.setContentDescription(L10n.t("关闭")); close.setOnClickListener(view -> finish()); FrameLayout.LayoutParams closeParams=new FrameLayout.LayoutParams(dp(40),dp(40),Gravity.CENTER_VERTICAL|Gravity.END); closeParams.rightMargin=dp(12); header.addView(close,closeParams); root.addView(header,new LinearLayout.LayoutParams(-1,dp(44))); ScrollView scroll=new ScrollView(this); column=new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); column.setPadding(dp(20),dp(20),dp(20),dp(20)); scroll.addView(column); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); bottom=new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL); bottom.setPadding(dp(20),dp(12),dp(20),dp(12)); bottom.setBackgroundColor(paper()); root.addView(bottom,new LinearLayout.LayoutParams(-1,-2)); setContentView(root); buildContent(); buildBottomAndPreview(); }

    /**
     * Adds a full-width view to the column with a top margin given in dp.
     */
    private void spaced(View view, int top, int height) { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,height); params.topMargin=dp(top); column.addView(view,params); }
    /**
     * Rebuilds the whole scrolling column from the current fields. It is called after every state
     * change.
     */
    private void buildContent() {
        // Clearing card stops updatePreview from drawing into a detached view. While preparing the
        // column stays empty, and without audio only the error text shows.
        column.removeAllViews(); card=null; if (preparing) return; if (audio == null) { if (error != null) column.addView(text(error,15,0xffff3b30,false)); return; }
        LinearLayout toggle=new LinearLayout(this); toggle.setBackground(rounded(groupedBackground(),14)); toggle.setPadding(dp(4),dp(4),dp(4),dp(4)); toggle.setEnabled(!busy);
        // Switching between video and audio discards any cached export and its ".name" file,
        // because the output format changes. Taps are ignored while an export is busy.
        for (boolean itemVideo : new boolean[]{true,false}) { TextView item=text(itemVideo?L10n.t("视频"):L10n.t("音频"),15,video==itemVideo?-1:ParityUi.secondary(),true); item.setGravity(Gravity.CENTER); item.setBackground(video==itemVideo?rounded(ORANGE,11):null); item.setSelected(video==itemVideo); item.setOnClickListener(view -> { if (!busy && video!=itemVideo) { video=itemVideo; invalidateArtifact(); buildContent(); buildBottomAndPreview(); } }); toggle.addView(item,new LinearLayout.LayoutParams(0,dp(42),1)); }
        if (!audioOnly) column.addView(toggle,new LinearLayout.LayoutParams(-1,-2));
        // The audio card shows the title, up to three lines, with the clock-formatted duration.
        if (!video) { LinearLayout audioCard=new LinearLayout(this); audioCard.setGravity(Gravity.CENTER_VERTICAL); audioCard.setBackground(rounded(groupedBackground(),18)); audioCard.setPadding(dp(18),dp(18),dp(18),dp(18)); FrameLayout icon=new FrameLayout(this); icon.setBackground(rounded(ORANGE,15)); icon.addView(JamSymbols.view(this,"music.note",-1), new FrameLayout.LayoutParams(dp(28),dp(28),Gravity.CENTER)); audioCard.addView(icon,new LinearLayout.LayoutParams(dp(64),dp(64))); LinearLayout details=new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL); details.setPadding(dp(16),0,0,0); TextView songTitle=text(title,17,ParityUi.ink(),true); songTitle.setMaxLines(3); details.addView(songTitle); TextView clock=text(L10n.t("音频 · {0}").replace("{0}", clock(duration)),15,ParityUi.secondary(),false); LinearLayout.LayoutParams clockParams=new LinearLayout.LayoutParams(-2,-2); clockParams.topMargin=dp(8); details.addView(clock,clockParams); audioCard.addView(details,new LinearLayout.LayoutParams(0,-2,1)); spaced(audioCard,18,-2);} if (snapshot != null) {
            // Card width is min(screen width − 40dp, max(220dp, (screen height − 330dp) × ratio)).
            // For a 1080×1920 preset on a 1080×2400 px screen at density 2.75, the ratio is
            // 0.5625, width is min(970, max(605, 839)) = 839, and the bitmap rounds up to an even
            // 840 wide and 1493 high.
            if (video) { card=new ImageView(this); card.setAdjustViewBounds(true); card.setScaleType(ImageView.ScaleType.FIT_CENTER); card.setContentDescription(L10n.t("视频画面：{0}，动态舞台和编曲，练琴搭子 Logo").replace("{0}", title)); card.setOutlineProvider(new ViewOutlineProvider(){@Override public void getOutline(View view, Outline outline){outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),dp(20));}}); card.setClipToOutline(true); float ratio=preset[0]/(float)preset[1]; int screenWidth=getResources().getDisplayMetrics().widthPixels; int available=getResources().getDisplayMetrics().heightPixels-dp(330); int width=Math.min(screenWidth-dp(40),Math.max(dp(220),(int)(available*ratio))); LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(width,(int)(width/ratio)); cardParams.topMargin=dp(18); cardParams.gravity=Gravity.CENTER_HORIZONTAL; column.addView(card,cardParams); int bitmapWidth=((width+1)/2)*2, bitmapHeight=Math.round(bitmapWidth/ratio); previewBitmap=Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.ARGB_8888); previewCanvas=new Canvas(previewBitmap); card.setImageBitmap(previewBitmap); renderedIndex=-1; LinearLayout previewButton=new LinearLayout(this); previewButton.setGravity(Gravity.CENTER); FrameLayout playBadge=new FrameLayout(this); playBadge.setBackground(rounded(ORANGE,11)); playBadge.addView(JamSymbols.view(this,playing?"pause.fill":"play.fill",-1), new FrameLayout.LayoutParams(dp(11),dp(11),Gravity.CENTER)); previewButton.addView(playBadge,new LinearLayout.LayoutParams(dp(22),dp(22))); TextView previewLabel=text(L10n.t(playing?"暂停预览":"预览视频"),15,ORANGE,false); previewLabel.setPadding(dp(8),0,0,0); previewButton.addView(previewLabel); previewButton.setOnClickListener(view -> togglePlay()); spaced(previewButton,14,dp(44)); }
            else { LinearLayout times=new LinearLayout(this); times.setGravity(Gravity.CENTER_VERTICAL); position=text(clock(0),12,ParityUi.secondary(),false); position.setTypeface(Typeface.MONOSPACE); durationLabel=text(clock(duration),12,ParityUi.secondary(),false); durationLabel.setTypeface(Typeface.MONOSPACE); FrameLayout play=new FrameLayout(this); play.setBackground(rounded(ORANGE,26)); play.addView(JamSymbols.view(this,playing?"pause.fill":"play.fill",-1), new FrameLayout.LayoutParams(dp(22),dp(22),Gravity.CENTER)); play.setContentDescription(L10n.t(playing?"暂停预览":"播放预览")); play.setOnClickListener(view -> togglePlay()); times.addView(position,new LinearLayout.LayoutParams(0,-2,1)); times.addView(play,new LinearLayout.LayoutParams(dp(52),dp(52))); LinearLayout.LayoutParams durationParams=new LinearLayout.LayoutParams(0,-2,1); durationLabel.setGravity(Gravity.END); times.addView(durationLabel,durationParams); spaced(times,18,-2);}
            // Dragging only updates the time label. Committing seeks to value × duration × 1000
            // ms, for example 0.5 of 120 seconds seeks to 60000, then forces a redraw.
            slider=new JamTimelineSlider(this); slider.setContentDescription(L10n.t("预览进度")); slider.setListener(new JamTimelineSlider.Listener(){public void preview(double value){scrubbing=true; if(position!=null)position.setText(clock(value*duration));} public void commit(double value){scrubbing=false; if(player!=null)player.seekTo((int)(value*duration*1000)); renderedIndex=-1; updatePreview();} public void cancel(){scrubbing=false;}}); spaced(slider,14,dp(32));
        }
        // Audio format picker. A changed choice discards the cached export, like the video toggle.
        if (!video) { LinearLayout format=new LinearLayout(this); format.setGravity(Gravity.CENTER_VERTICAL); format.setBackground(rounded(groupedBackground(),16)); format.setPadding(dp(14),dp(14),dp(14),dp(14)); format.addView(text(L10n.t("音频格式"),15,ParityUi.secondary(),false),new LinearLayout.LayoutParams(0,-2,1)); LinearLayout choices=new LinearLayout(this); choices.setBackground(rounded(0x1f767680,9)); choices.setPadding(dp(2),dp(2),dp(2),dp(2)); for(boolean wavOption:new boolean[]{false,true}){TextView option=text(wavOption?"WAV":"M4A",13,ParityUi.ink(),wav==wavOption); option.setGravity(Gravity.CENTER); option.setBackground(wav==wavOption?rounded(paper(),7):null); option.setOnClickListener(view -> { if(!busy&&wav!=wavOption){wav=wavOption; invalidateArtifact(); buildContent();} }); choices.addView(option,new LinearLayout.LayoutParams(dp(90),dp(32)));} format.addView(choices); spaced(format,18,-2);}
        // Status messages come last, with errors in red below any message.
        if (message != null) spaced(text(message,12,ParityUi.secondary(),false),18,-2); if (error != null) spaced(text(error,12,0xffff3b30,false),8,-2); }

    /**
     * The bottom bar has three states: preparing text; busy, with a percentage and a 0–1000 bar
     * where progress 0.437 shows "43" and 437; otherwise the share button.
     */
    private void buildBottomAndPreview() { bottom.removeAllViews(); if (preparing) { bottom.addView(text(L10n.t("准备分享…"),15,ParityUi.secondary(),false)); return; } if (busy) { TextView status=text(L10n.t("正在生成 {0}%").replace("{0}", String.valueOf((int)(progress*100))),15,ParityUi.ink(),false); status.setGravity(Gravity.CENTER); bottom.addView(status,new LinearLayout.LayoutParams(-1,-2)); ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); bar.setMax(1000); bar.setProgress((int)(progress*1000)); bar.setProgressTintList(ColorStateList.valueOf(ORANGE)); LinearLayout.LayoutParams barParams=new LinearLayout.LayoutParams(-1,dp(8)); barParams.topMargin=dp(8); bottom.addView(bar,barParams); TextView cancelButton=text(L10n.t("取消"),17,ORANGE,false); cancelButton.setGravity(Gravity.CENTER); cancelButton.setOnClickListener(view -> cancelExport(false)); LinearLayout.LayoutParams cancelParams=new LinearLayout.LayoutParams(-1,dp(44)); cancelParams.topMargin=dp(6); bottom.addView(cancelButton,cancelParams); return; }
        // Share is enabled only with loaded audio, no error, and either a snapshot or audio-only
        // mode. It is drawn half-transparent when a snapshot was expected but is missing.
        LinearLayout share=new LinearLayout(this); share.setGravity(Gravity.CENTER); share.setBackground(rounded(snapshot==null&&!audioOnly?0x80ff5c0f:ORANGE,15)); share.addView(JamSymbols.view(this,"square.and.arrow.up",-1), new LinearLayout.LayoutParams(dp(20),dp(20))); TextView label=text(L10n.t(video?"分享视频":"分享音频"),17,-1,true); label.setPadding(dp(8),0,0,0); share.addView(label); share.setEnabled(audio!=null&&error==null&&(snapshot!=null||audioOnly)); share.setTag("share.present"); share.setOnClickListener(view -> startShare()); bottom.addView(share,new LinearLayout.LayoutParams(-1,dp(54))); }

    /**
     * Repeats every 66 ms, about 15 times a second, matching the 15 frames per second used for
     * preview frame indices.
     */
    private final Runnable tick = new Runnable() { public void run() { updatePreview(); main.postDelayed(this,66); } };
    /**
     * Restarts from zero when within 50 ms of the end. Rebuilding the content swaps the play and
     * pause icon and label.
     */
    private void togglePlay() { if (player == null) return; if (playing) { player.pause(); playing=false; } else { if (player.getCurrentPosition() >= duration*1000-50) player.seekTo(0); player.start(); playing=true; } buildContent(); }
    /**
     * Detects the player stopping on its own and refreshes the UI. The frame index is 15 ×
     * seconds, so 2.4 seconds is frame 36, and drawing happens only when that index changes.
     */
    private void updatePreview() { if (player == null || snapshot == null) return; double now = player.getCurrentPosition() / 1000.0; if (playing && !player.isPlaying()) { playing=false; buildContent(); } if (!scrubbing && slider != null && duration > 0) slider.setValue(Math.min(1, now / duration)); if (position != null && !scrubbing) position.setText(clock(now)); if (video && card != null && previewCanvas != null) { int index=(int)(15.0*now); if (index != renderedIndex) { renderedIndex=index; renderer.draw(previewCanvas,snapshot,JamVideoSnapshot.Layout.of(previewBitmap.getWidth(),previewBitmap.getHeight()),title,now,0); card.invalidate(); } } }
    /**
     * Pauses preview and deletes the cached export together with its ".name" sidecar, so the next
     * share generates a fresh file.
     */
    private void invalidateArtifact() { if (player != null && playing) { player.pause(); playing=false; } if (artifact != null) { artifact.file().delete(); new File(artifact.file().getPath()+".name").delete(); artifact=null; } message=null; }

    /**
     * The format is captured before the thread starts, and a new token replaces cancel. A result
     * is applied only if its token is still the current cancel, otherwise its file is deleted. A
     * failure deletes the generated file unless it is the cached artifact. The finally block lets
     * cleanPrepared remove prepared audio once the last export on a destroyed page ends.
     */
    private void startShare() { if (busy || preparing || audio == null || (snapshot == null && !audioOnly)) return; if (player != null && playing) { player.pause(); playing=false; } busy=true; progress=0; message=null; error=null; JamVideoExporter.Cancel token=cancel=new JamVideoExporter.Cancel(); boolean wantVideo=video, wantWav=wav; buildContent(); buildBottomAndPreview(); synchronized(this){exporters++;} new Thread(() -> { JamVideoExporter.Result generated=null; Exception failure=null; try { checkSource(); token.check(); JamVideoExporter.Progress updateProgress=fraction -> main.post(() -> { if(token==this.cancel){progress=fraction; buildBottomAndPreview();} }); JamVideoExporter.Result ready=artifact; if(ready!=null) generated=ready; else if(wantVideo) generated=JamVideoExporter.exportVideo(this,audio,title,snapshot,preset[0],preset[1],token,updateProgress); else generated=JamVideoExporter.exportAudio(this,audio,title,!wantWav,token,updateProgress); checkSource(); token.check(); JamVideoExporter.Result finished=generated; main.post(() -> { if(token!=this.cancel||isDestroyed()){ finished.file().delete(); new File(finished.file().getPath()+".name").delete(); return;} busy=false; artifact=finished; buildContent(); buildBottomAndPreview(); present(finished); }); } catch(Exception exception){failure=exception; if (generated != null && generated != artifact) { generated.file().delete(); new File(generated.file().getPath()+".name").delete(); } final Exception current=failure; main.post(() -> { if(token!=this.cancel)return; busy=false; if(current instanceof JamVideoExporter.CancelledException) message=L10n.t("已取消，可重新生成。"); else error=current.getMessage()==null?current.toString():current.getMessage(); buildContent(); buildBottomAndPreview(); });} finally { synchronized(this){exporters--; cleanPrepared();} } }, "jam-share-export").start(); }
    /**
     * Setting cancel to null makes the running export's posted progress and result be dropped. A
     * lifecycle pause gets a different message from a user cancel.
     */
    private void cancelExport(boolean pausedForLifecycle) { if(!busy)return; if(cancel!=null)cancel.cancel(); cancel=null; busy=false; message=L10n.t(pausedForLifecycle?"已暂停。返回后可重新预览或分享。":"已取消，可重新生成。"); buildContent(); buildBottomAndPreview(); }
    /**
     * Shares through a content URI built from the package name with ".audio-share" and the file
     * name. The read grant and ClipData let the receiving app open it.
     */
    private void present(JamVideoExporter.Result result) { Uri uri=Uri.parse("content://"+getPackageName()+".audio-share/"+result.file().getName()); Intent share=new Intent(Intent.ACTION_SEND).setType(result.mime()).putExtra(Intent.EXTRA_STREAM,uri).putExtra(Intent.EXTRA_TEXT,L10n.t("用「练琴搭子 · TakeAndJam」记录我的音乐")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); share.setClipData(ClipData.newRawUri(result.displayName(),uri)); startActivity(Intent.createChooser(share,L10n.t("分享"))); }
    /**
     * Rounds to whole seconds and clamps negatives to zero. For example, 125.6 gives "02:06", and
     * minutes are not wrapped, so 3700 gives "61:40".
     */
    private static String clock(double seconds) { int value=Math.max(0,(int)Math.round(seconds)); return String.format(Locale.ROOT,"%02d:%02d",value/60,value%60); }
    /**
     * Leaving the screen pauses preview and cancels any export, which can be restarted on return.
     */
    @Override protected void onStop() { if(player!=null&&playing){player.pause();playing=false;} cancelExport(true); super.onStop(); }
    /**
     * Deletes the prepared audio only after the page is destroyed, no export is still running, and
     * the file is the owned copy rather than the source.
     */
    private synchronized void cleanPrepared() { if(pageDestroyed&&exporters==0&&ownsPreparedAudio&&audio!=null)audio.delete(); }
    /**
     * Resumes the paused song only when the page is really finishing and it was playing before. It
     * must also be the same service and song, not already playing, and within 250 ms of the
     * recorded position, which shows nothing else has moved it.
     */
    @Override protected void onDestroy() { main.removeCallbacks(tick); if(preparation!=null)preparation.interrupt(); if(cancel!=null)cancel.cancel(); if(player!=null){player.release();player=null;} pageDestroyed=true; cleanPrepared(); if(isFinishing()&&resumePlayback&&pausedService==PlaybackService.current&&pausedService!=null&&pausedService.song()!=null&&pausedService.song().id.equals(pausedSong)&&!pausedService.playing()&&Math.abs(pausedService.position()-pausedPosition)<250) pausedService.play(); super.onDestroy(); }
}
