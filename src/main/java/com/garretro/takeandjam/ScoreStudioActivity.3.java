/*
 * Builds the score studio screen: a WebView that loads the bundled studio page, with a native
 * transport bar, AI progress and job area, scrubber and lyric dock around it. The page talks back
 * through a JavaScript interface. Messages reach receive on the main thread only while their
 * bridge generation is still the current one, so a rebuilt surface ignores late messages from an
 * older WebView. Native controls steer the page by injecting script through js; for example, the
 * scrubber writes the page's playback-position input and the lyric dock sends lyric commands.
 * createSurface assigns the views that the later helpers and listeners read, so it must run first.
 */
package com.garretro.takeandjam;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import org.json.JSONObject;

/**
 * Activity state is split between native views assigned in createSurface and the page inside web;
 * document is the score snapshot handed to each new EditorWrites.
 */
public final class ScoreStudioActivity extends PageActivity {
    private WebView web;
    private volatile JSONObject document;
    private FrameLayout surface;
    private LinearLayout transport;
    private TextView play;
    private SeekBar scrubber;
    private FrameLayout menuButton;
    private View addButton;
    private LinearLayout lyricDock, aiProgress;
    private View aiRecognizeButton,aiArrangeButton,arrangeButton,displayButton;
    private ProgressBar aiBar; private TextView aiCaption,aiTime; private LinearLayout aiJobHost;
    private EditText lyrics; private boolean scrubbing, lyricEnglish;
    private EditorWrites editorWrites;
    private FrameLayout scrubberBand;

    /**
     * Raised once per createSurface call. Each Bridge keeps the value it was built with, so after
     * a second build (value 2) a message from the first bridge (value 1) is dropped.
     */
    private int bridgeGeneration;
    private View waitHud,recognitionAbandonButton,localRecognizeButton;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * JavaScript-facing object registered as the page global TajScore; it forwards page messages
     * to the main thread.
     */
    private final class Bridge {
        private final int generation;

        Bridge(int generation) {
            this.generation = generation;
        }

        /**
         * Runs on a WebView background thread, not the UI thread. Null messages and ones over
         * 75,000,000 characters are dropped before posting. The activity and generation checks
         * happen when the posted task runs, so a surface rebuilt in the meantime still blocks the
         * message.
         */
        @JavascriptInterface public void postMessage(String message) {
            if (message == null || message.length() > 75_000_000) return;
            handler.post(() -> {
                if (!isDestroyed() && generation == bridgeGeneration) receive(message);
            });
        }
    }

    /**
     * Per-surface holder shared with the Client built in createSurface; a new one replaces it on
     * every rebuild, seeded with the document snapshot of that moment.
     */
    private static final class EditorWrites {
        volatile JSONObject latest;
        volatile boolean active = true;
        String pendingPerformance;
        long savedRecognitionRequest;

        EditorWrites(JSONObject snapshot) {
            latest = snapshot;
        }
    }


    private void createSurface() {
        // Cancels any pending showWaiting run and forgets the wait HUD views, which belong to the
        // surface being replaced.
        handler.removeCallbacks(showWaiting);
        waitHud=recognitionAbandonButton=localRecognizeButton=null;
        LinearLayout root = ParityUi.column(this);
        ParityUi.insets(root, true, 14);
        // Paints the page colour over the whole root, then fills the bottom padding strip (the
        // inset reserve) only while the lyric dock is hidden, so the strip matches the transport
        // instead of showing the page colour.
        root.setBackground(new Drawable() {
            final Paint fill = new Paint();
            @Override public void draw(Canvas c) {
                // surface>>>24 reads the transport colour's alpha unsigned. With a white paper red
                // of 255, a transport red of 0 and alpha 128, the blended red is
                // (255*127+0*128)/255 = 127.
                int paper = ParityUi.paper(), surface = scoreTransportBackground(), alpha=surface>>>24;
                // Transport colour blended over the page colour by its alpha.
                int lowered = Color.rgb((Color.red(paper)*(255-alpha)+Color.red(surface)*alpha)/255,
                        (Color.green(paper)*(255-alpha)+Color.green(surface)*alpha)/255,
                        (Color.blue(paper)*(255-alpha)+Color.blue(surface)*alpha)/255);
                c.drawColor(paper);
                int reserve=root.getPaddingBottom();
                if (reserve>0&&lyricDock.getVisibility()!=View.VISIBLE) {
                    fill.setColor(ThemePalette.dark() ? lowered : 0xffececf2);
                    c.drawRect(0, (float)getBounds().bottom-reserve, getBounds().right, (float)getBounds().bottom, fill);}
            }
            // Reported opaque because draw always begins with drawColor over the full canvas;
            // alpha and colour filters are ignored.
            @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter f) {} @Override public int getOpacity() {return android.graphics.PixelFormat.OPAQUE;}
        });
        root.addView(workspaceNavigation(true), new LinearLayout.LayoutParams(-1, dp(56)));
        surface = new FrameLayout(this);
        root.addView(surface, new LinearLayout.LayoutParams(-1, 0, 1));
        web = new WebView(this);
        // Script and DOM storage are on for the studio page; file and content access, mixed
        // content, extra windows and gesture-free media playback are all turned off.
        WebSettings settings=web.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        web.setBackgroundColor(ParityUi.paper());web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        editorWrites = new EditorWrites(document);
        // Pre-increment gives this bridge the new generation value; the interface must be added
        // before loadUrl so the page sees TajScore on its first load.
        web.addJavascriptInterface(new Bridge(++bridgeGeneration), "TajScore");
        web.setWebViewClient(new Client(editorWrites)); web.setWebChromeClient(new WebChromeClient() {
            // Returning true consumes page console messages so they are not passed on to the
            // default logging.
            @Override public boolean onConsoleMessage(ConsoleMessage m) {return true;}
        });
        surface.addView(web,new FrameLayout.LayoutParams(-1,-1));
        transport=ParityUi.column(this);transport.setGravity(Gravity.CENTER);int transportColor=scoreTransportBackground();transport.setBackgroundColor(transportColor);
        // A max of 1000 lets AI playback progress be set in tenths of a percent.
        aiProgress=ParityUi.column(this);aiProgress.setPadding(dp(24),dp(6),dp(24),0);aiProgress.setVisibility(View.GONE);aiBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);aiBar.setMax(1000);aiBar.setTag("score.ai.progress");
        GradientDrawable trackBack=IosUi.shape(this,IosUi.dark()?0xff3a3a3c:0xffe5e5ea,2f);
        GradientDrawable trackFront=IosUi.shape(this,IosUi.accent(),2f);
        // The background and progress ids tell ProgressBar which layer to clip; without them the
        // accent fill would not track progress.
        LayerDrawable progress=new LayerDrawable(new Drawable[]{trackBack,new ClipDrawable(trackFront,Gravity.START,ClipDrawable.HORIZONTAL)});progress.setId(0,android.R.id.background);progress.setId(1,android.R.id.progress);aiBar.setProgressDrawable(progress);aiBar.setContentDescription(L10n.t("AI 播放进度"));aiProgress.addView(aiBar,new LinearLayout.LayoutParams(-1,dp(4)));
        LinearLayout caption=ParityUi.row(this);aiCaption=IosUi.text(this,L10n.t("AI 版本"),12f,IosUi.secondary(),false);aiCaption.setFontFeatureSettings("tnum");aiCaption.setMaxLines(1);caption.addView(aiCaption,new LinearLayout.LayoutParams(0,-2,1));
        aiTime=IosUi.text(this,"0:00 / --:--",12f,IosUi.label(),false);aiTime.setFontFeatureSettings("tnum");aiTime.setMaxLines(1);aiTime.setTag("score.ai.time");caption.addView(aiTime,new LinearLayout.LayoutParams(-2,-2));
        LinearLayout.LayoutParams captionLayout=new LinearLayout.LayoutParams(-1,-2);captionLayout.topMargin=dp(5);aiProgress.addView(caption,captionLayout);
        transport.addView(aiProgress,new LinearLayout.LayoutParams(-1,-2));
        // Builds the AI job card inside aiJobHost and clears the background of the view tagged
        // score.ai.job, so the card sits flat on the transport.
        aiJobHost=ParityUi.column(this);aiJobHost.setPadding(dp(24),0,dp(24),0); aiJobCard(aiJobHost);View popupJob=aiJobHost.findViewWithTag("score.ai.job"); if(popupJob!=null) popupJob.setBackground(null); transport.addView(aiJobHost,new LinearLayout.LayoutParams(-1,-2));
        scrubber=new SeekBar(this);scrubber.setMax(1);scrubber.setContentDescription(L10n.t("播放进度"));scrubber.setPadding(dp(12),0,dp(13),0);
        GradientDrawable trackBackgroundBase=IosUi.shape(this,0xffe4e4e5,2f);GradientDrawable trackFillBase=IosUi.shape(this,0xffcecdd2,2f);LayerDrawable scrubberDrawable=new LayerDrawable(new Drawable[]{trackBackgroundBase,new ClipDrawable(trackFillBase,Gravity.START,ClipDrawable.HORIZONTAL)});scrubberDrawable.setId(0,android.R.id.background);scrubberDrawable.setId(1,android.R.id.progress);for(int i=0;i<2;i++){scrubberDrawable.setLayerHeight(i,dp(4));scrubberDrawable.setLayerGravity(i,Gravity.FILL_HORIZONTAL|Gravity.CENTER_VERTICAL);}scrubber.setProgressDrawable(scrubberDrawable);GradientDrawable thumbBase=IosUi.shape(this,0xffffffff,8f);thumbBase.setStroke(Math.max(1,dp(.5f)),0x1f000000);thumbBase.setSize(dp(24),dp(16));scrubber.setThumb(thumbBase);scrubber.setThumbOffset(0);
        scrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While the thumb is held, scrubbing is true; local playback is stopped unless the AI
            // version is selected.
            @Override public void onStartTrackingTouch(SeekBar s) {scrubbing = true;if(!aiSelected())stop();}
            // Only user drags are forwarded. The value goes into the page's playback-position
            // element, and an input event is dispatched so the page reacts as if its own slider
            // moved; programmatic updates are not echoed back.
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {if(user)js("(()=>{let s=document.getElementById('playback-position');s.value="+p+";s.dispatchEvent(new Event('input'))})()");}
            @Override public void onStopTrackingTouch(SeekBar s) {scrubbing = false;}
        });
        FrameLayout band=new FrameLayout(this);band.setBackgroundColor(0xfffafafa);band.addView(scrubber,new FrameLayout.LayoutParams(-1,dp(28),Gravity.CENTER));scrubberBand=band;
        transport.addView(band,new LinearLayout.LayoutParams(-1,dp(28)));
        LinearLayout row=ParityUi.row(this);row.setGravity(Gravity.CENTER);row.setPadding(dp(24),dp(6),dp(24),dp(12));
        play=new TextView(this){
            boolean pause; final Paint ink=new Paint(1);
            // setText acts as a state switch: the pause marker string selects the pause icon, any
            // other text selects play. The stored text is always emptied and the icon is painted
            // in onDraw.
            @Override public void setText(CharSequence t, BufferType b){pause=t!=null&&"\u2161".contentEquals(t);super.setText("",b);invalidate();}
            // Pause draws two rounded bars at 36–46% and 54–64% of the width, from 30% to 70% of
            // the height; play draws a triangle pointing right from 40% to 66% of the width.
            @Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight();ink.setColor(0xffffffff);if(pause){float y=h*.3f,q=h*.7f;c.drawRoundRect(w*.36f,y,w*.46f,q,dp(1.5f),dp(1.5f),ink);c.drawRoundRect(w*.54f,y,w*.64f,q,dp(1.5f),dp(1.5f),ink);}else{Path t=new Path();t.moveTo(w*.4f,h*.31f);t.lineTo(w*.66f,h*.5f);t.lineTo(w*.4f,h*.69f);t.close();c.drawPath(t,ink);}}
        };
        GradientDrawable playBackground=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xffffa756,0xffff8a22});playBackground.setCornerRadius(dp(16));
        play.setBackground(playBackground);play.setTag("score.transport.play");ParityUi.action(play,L10n.t("试听"),this::toggleScorePlayback);
        play.setText("\u25b6");row.addView(play,new LinearLayout.LayoutParams(dp(64),dp(52)));

        arrangeButton=transportChip(row,"自动编排","score.dice",true,"score.transport.autoArrange",this::randomizeArrangement);
aiRecognizeButton=transportChip(row,"AI识谱","text.viewfinder",true,"score.transport.aiRecognize",()->ScoreAiDialogs.recognize(this));
// If the AI version isn't selected but AI work already exists, the first tap selects it; otherwise
// it opens the arrange dialog.
aiArrangeButton=transportChip(row,"AI编曲","sparkles",true,"score.transport.aiArrange",()->{if(!aiSelected()&&!aiWork().isEmpty())aiSelect("ai",null);else ScoreAiDialogs.arrange(this);});
displayButton=transportChip(row,"谱面设置","textformat.size",false,"score.transport.display",()->ScorePanels.display(this,web));
        transport.addView(row,new LinearLayout.LayoutParams(-1,-2));surface.addView(transport,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
        // Runs after all four chips exist, since it may update their state.
        refreshNotationControls();

        lyricDock = ParityUi.row(this);
        lyricDock.setPadding(dp(8),dp(6),dp(8),dp(6)); lyricDock.setBackgroundColor(ParityUi.grouped());
        lyricDock.setVisibility(View.GONE);
 // Added to root after surface, so when shown the dock takes space below the web area rather than
 // covering it.
 root.addView(lyricDock);
        lyrics=new EditText(this); lyrics.setSingleLine(true);
        lyrics.setHint(L10n.t("歌词输入")); lyrics.setTextSize(16);
        lyrics.setBackground(null);
        lyrics.setPadding(dp(4),0,dp(10),0);
       lyrics.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        lyrics.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        lyrics.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int a,int n,int out){}
            @Override public void onTextChanged(CharSequence s,int a,int n,int out){}
            @Override public void afterTextChanged(Editable s){lyricTyped();}
        });
       // Backspace on an empty field sends the delete command to the page and consumes the key;
       // while text remains, normal editing handles it.
       lyrics.setOnKeyListener((v,code,event)->{if(code!=KeyEvent.KEYCODE_DEL||event.getAction()!=KeyEvent.ACTION_DOWN||lyrics.length()>0)return false;lyricCommand("delete",null);return true;});
        lyrics.setOnEditorActionListener((v, actionId, e) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Next does nothing while composingLyric is true. An empty field commits one empty
                // word; otherwise lyricCommand runs with no command.
                if(composingLyric())return true;
                if(lyrics.length()==0)lyricWords(new String[]{""});else lyricCommand(null,null);
                return true;
            }
            return false;
        });
        // Each row is display glyph, accessibility description, and the command passed to
        // lyricCommand.
        String[][] commandControls = {
            {"\u21b6","\u64a4\u9500","undo"},{"\u2190","\u4e0a\u4e00\u6b4c\u8bcd\u4f4d\u7f6e","left"},{"\u2192","\u4e0b\u4e00\u6b4c\u8bcd\u4f4d\u7f6e","right"},{"\u2713","\u5b8c\u6210","hide"}
        };
        int index = 0;
        while (index < commandControls.length) {
            String[] item = commandControls[index++];
            TextView b=control(item[0],()->lyricCommand(item[2],null));
            b.setTextSize(18); b.setContentDescription(L10n.t(item[1]));
            // The lyric field and its language switch sit before the third command.
            if(index==3){ LinearLayout.LayoutParams editorParams=new LinearLayout.LayoutParams(0,dp(40),1);editorParams.leftMargin=dp(4);editorParams.rightMargin=dp(4);LinearLayout editor=ParityUi.row(this);editor.setBackground(ParityUi.rounded(this,ParityUi.paper(),10));TextView language=ParityUi.label(this,"中⌄",14,ThemePalette.accent(),false);language.setGravity(Gravity.CENTER);language.setContentDescription(L10n.t("中文逐字"));ParityUi.action(language,L10n.t("中文逐字"),()->{final PopupMenu menu=new PopupMenu(this,language);menu.getMenu().add(0,0,0,L10n.t("中文逐字"));menu.getMenu().add(0,1,1,L10n.t("英文词节"));menu.setOnMenuItemClickListener(choice->{if(composingLyric())return true;boolean next=choice.getItemId()==1;if(next!=lyricEnglish)lyricCommand(null,()->{lyricEnglish=next;language.setText(next?"EN⌄":"中⌄");language.setContentDescription(L10n.t(next?"英文词节":"中文逐字"));});return true;});menu.show();});editor.addView(language,new LinearLayout.LayoutParams(dp(40),-1));editor.addView(lyrics,new LinearLayout.LayoutParams(0,-1,1));lyricDock.addView(editor,editorParams); }
            // Every button except the first and the one right after the editor gets a left gap;
            // the editor's own right margin covers the latter.
            LinearLayout.LayoutParams commandParams=new LinearLayout.LayoutParams(dp(40),dp(40));if(index>1&&index!=3)commandParams.leftMargin=dp(4);
            lyricDock.addView(b,commandParams);}
        // When the web view's height changes while the dock is shown, such as on a keyboard
        // resize, the page's lyric geometry is re-synced.
        web.addOnLayoutChangeListener((v,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{if(bottom-top!=oldBottom-oldTop&&lyricDock.getVisibility()==View.VISIBLE)syncLyricGeometry();});

        mountWorkspace(root);
        // Loaded last, after the bridge, clients, transport and dock are all in place.
        web.loadUrl("https://appassets.androidplatform.net/studio.html");
    }

    private void syncLyricGeometry() {
        // Repeats at 0, 120, 350 and 800 ms so the page catches the final height after a resize
        // settles. Each run first checks that the activity is alive and the dock still visible,
        // and the page hook is called only if it exists.
        for (int delay : new int[]{0, 120, 350, 800}) handler.postDelayed(() -> {
            if (!isDestroyed() && lyricDock.getVisibility() == View.VISIBLE)
                js("requestAnimationFrame(()=>window.scoreNativeLyricGeometry&&window.scoreNativeLyricGeometry(innerHeight))");
        }, delay);
    }

    private void lyricPageSpace(boolean visible) {
        // Injects the native-lyric style once (checked by id), then toggles the class that removes
        // body padding and hides the footer while the dock is visible. The resize event makes the
        // page lay out again.
        js("(()=>{if(!document.getElementById('native-lyric-style')){const s=document.createElement('style');s.id='native-lyric-style';s.textContent='html.native-lyric body.studio{padding-bottom:0!important}html.native-lyric body.studio>footer{display:none!important}';document.head.appendChild(s)}document.documentElement.classList.toggle('native-lyric',"+visible+");window.dispatchEvent(new Event('resize'))})()");
    }

    /**
     * Reserves 98px at the page bottom for the native transport and hides the page footer. It
     * exits early once the style exists, so the resize fires only the first time.
     */
    private void nativeTransportSpace(){js("(()=>{if(document.getElementById(\'native-transport-style\'))return;const s=document.createElement(\'style\');s.id=\'native-transport-style\';s.textContent=\'body.studio{padding-bottom:98px!important}body.studio>footer{display:none!important}\';document.head.appendChild(s);window.dispatchEvent(new Event(\'resize\'))})()");}

    private void refreshQueuePosition(){syncScrubber();}

    /**
     * With library true the bar ends with the add and more buttons. Otherwise both fields are
     * cleared, and a 48dp spacer before the add button keeps the title centred.
     */
    private LinearLayout workspaceNavigation(boolean library) {
        LinearLayout g=ParityUi.row(this);g.setGravity(Gravity.CENTER_VERTICAL);g.setPadding(dp(10),0,dp(10),0);g.setBackgroundColor(ParityUi.paper());
        g.addView(workspaceIcon("chevron.left","返回","score.editor.done",this::requestClose),new LinearLayout.LayoutParams(dp(48),dp(48)));
        g.addView(workspaceIcon("list.bullet","资料库","score.editor.drawer",this::toggleDrawer),new LinearLayout.LayoutParams(dp(48),dp(48)));
        TextView title=IosUi.weighted(this,L10n.t("简谱识别"),17,IosUi.label(),600);title.setTag("score.editor.title");title.setGravity(Gravity.CENTER);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAccessibilityHeading(true);g.addView(title,new LinearLayout.LayoutParams(0,dp(48),1));
        FrameLayout addButtonItem=workspaceIcon("plus.circle","导入与新建","score.editor.add",this::importChoices);
        if(library){addButton=addButtonItem;menuButton=workspaceIcon("ellipsis.circle","更多操作","score.editor.more",this::menuOrCancel);g.addView(addButton,new LinearLayout.LayoutParams(dp(48),dp(48)));g.addView(menuButton,new LinearLayout.LayoutParams(dp(48),dp(48)));return g;}
        addButton=menuButton=null;g.addView(new View(this),new LinearLayout.LayoutParams(dp(48),1));g.addView(addButtonItem,new LinearLayout.LayoutParams(dp(48),dp(48)));return g;
    }

    /**
     * The whole 48dp frame takes taps, while the visible 44dp glass pill with its 21dp symbol sits
     * centred inside it; the tag makes the button findable by view lookups.
     */
    private FrameLayout workspaceIcon(String slug,String description,String tag,Runnable work){FrameLayout b=new FrameLayout(this),pill=new FrameLayout(this);IosUi.glassBackground(pill,22f);pill.addView(new IosUi.Sym(this,slug,IosUi.accent()),new FrameLayout.LayoutParams(dp(21),dp(21),Gravity.CENTER));b.addView(pill,new FrameLayout.LayoutParams(dp(44),dp(44),Gravity.CENTER));b.setTag(tag);ParityUi.action(b,L10n.t(description),work);return b;}
}
