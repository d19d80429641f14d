/*
 * Builds and refreshes a card that lets the user download, pause, resume or retry the AiResources
 * assets. The card shows the model and runtime sizes, a progress bar, transfer text and any error.
 * render reads one AiResources snapshot and derives every view's visibility, text and enabled
 * state from it; it runs at construction, after each button press, and every 250 ms while the host
 * is resumed. The page must forward onResume, onPause and onDestroy to start and stop that
 * polling, and readinessChanged fires whenever the READY state flips.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** One-download analysis asset UI with resume, progress polling, and lifecycle cleanup. */
final class AnalysisResourcePanel {
    private final PageActivity page; private final LinearLayout card; private final LinearLayout summary,details; private final TextView heading,subtitle,transfer,error,button,storage; private final ProgressBar progress;
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * resumed and destroyed gate the poll loop, and lastReady holds the last rendered readiness;
     * because lastReady starts false, a first render that is already READY also fires
     * readinessChanged.
     */
    private final Runnable readinessChanged; private final boolean showReady; private boolean resumed,destroyed,lastReady;
    /**
     * Each run reschedules itself, so removing the callback is what ends the loop, and the guard
     * stops a run that was queued before a pause or destroy.
     */
    private final Runnable poll=new Runnable(){public void run(){ if(!resumed||destroyed)return; render(); handler.postDelayed(this,250);}};
    AnalysisResourcePanel(PageActivity page, LinearLayout card, boolean showReady, Runnable readinessChanged) {
        this.page=page; this.readinessChanged=readinessChanged; this.showReady=showReady; this.card=card;
        card.setTag("analysis.resources.section");
        summary=ParityUi.row(page); summary.setTag("analysis.resources.summary");
        summary.setPadding(page.dp(16),page.dp(13),page.dp(16),page.dp(13));
        summary.setMinimumHeight(page.dp(52));
        heading=IosUi.weighted(page,L10n.t("分轨资源"),16,IosUi.label(),500);
        summary.addView(heading,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        card.addView(summary);
        details=ParityUi.column(page); details.setTag("analysis.resources.details");
        details.setPadding(page.dp(16),0,page.dp(16),page.dp(16));
        card.addView(details);
        subtitle=IosUi.text(page,L10n.t("下载一次，之后可离线使用"),13,IosUi.secondary(),false); details.addView(subtitle);
        info(L10n.t("分轨模型"),size(AiResources.modelBytes()));
        info(L10n.t("运行组件"),size(AiResources.runtimeBytes()));
        progress=new ProgressBar(page,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setProgressTintList(ColorStateList.valueOf(IosUi.accent())); progress.setContentDescription(L10n.t("分轨资源下载进度"));
        LinearLayout.LayoutParams pb=new LinearLayout.LayoutParams(-1,page.dp(10)); pb.topMargin=page.dp(10); details.addView(progress,pb);
        transfer=IosUi.text(page,"",12,IosUi.secondary(),false); transfer.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams tr=new LinearLayout.LayoutParams(-1,-2); tr.topMargin=page.dp(6); details.addView(transfer,tr);
        error=IosUi.text(page,"",13,0xffd63c32,false);
        LinearLayout.LayoutParams er=new LinearLayout.LayoutParams(-1,-2); er.topMargin=page.dp(10); details.addView(error,er);
        // One button serves every state: act pauses an active transfer and otherwise starts a
        // download.
        button=page.button(L10n.t("下载分轨资源"),this::act); button.setTag("analysis.resources.download");
        LinearLayout.LayoutParams bl=new LinearLayout.LayoutParams(-1,-2); bl.topMargin=page.dp(12); details.addView(button,bl);
        storage=IosUi.text(page,L10n.t("升级 App 后保留，卸载 App 时一并删除。"),12,IosUi.secondary(),false);
        LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(-1,-2); sl.topMargin=page.dp(12); details.addView(storage,sl);
        render();
    }
    /**
     * This form variant places the panel in a new form section with showReady false, so the whole
     * card hides once the resources are ready.
     */
    AnalysisResourcePanel(PageActivity page,IosForm form,Runnable changed){this(page,form.section(null,null),false,changed);}
    private void info(String name,String value){ LinearLayout row=ParityUi.row(page); row.setMinimumHeight(page.dp(35));
        row.addView(IosUi.text(page,name,14,IosUi.label(),false),new LinearLayout.LayoutParams(0,-2,1));
        row.addView(IosUi.text(page,value,13,IosUi.secondary(),false)); details.addView(row); }
    /**
     * A press during DOWNLOADING or VERIFYING pauses; every other state, including PAUSED and
     * FAILED, calls download.
     */
    private void act(){ AiResources.State s=AiResources.snapshot().state(); if(s==AiResources.State.DOWNLOADING||s==AiResources.State.VERIFYING)AiResources.pause(); else {
        // On API 33 and later, the stored flag limits the notification permission request to the
        // first press that finds it missing, and the download starts whether or not it is granted.
        if(Build.VERSION.SDK_INT>=33&&page.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){
            var p=page.getPreferences(android.content.Context.MODE_PRIVATE);
            // Ask only once.
            if(!p.getBoolean("askedResourceNotifications",false)){ p.edit().putBoolean("askedResourceNotifications",true).apply();
                page.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},502); }
        }
        AiResources.download(page);} render(); }
    /**
     * Removing any pending poll before posting keeps a single loop, even when onResume is called
     * twice in a row.
     */
    void onResume(){ resumed=true; AiResources.refresh(); handler.removeCallbacks(poll); handler.post(poll); }
    void onPause(){ resumed=false; handler.removeCallbacks(poll); }
    /**
     * Setting destroyed first also stops a poll that is already queued.
     */
    void onDestroy(){ destroyed=true; onPause(); }
    void render(){
        AiResources.Snapshot s=AiResources.snapshot(); boolean ready=s.state()==AiResources.State.READY;
        // With showReady false the card shows only while resources are neither READY nor CHECKING;
        // with showReady true it always shows, with details visible.
        IosForm.show(card,showReady||(!ready&&s.state()!=AiResources.State.CHECKING)); details.setVisibility(ready&&!showReady?View.GONE:View.VISIBLE); subtitle.setText(L10n.t(ready?"已下载":"下载一次，之后可离线使用"));
        boolean active=s.state()==AiResources.State.DOWNLOADING||s.state()==AiResources.State.VERIFYING||s.state()==AiResources.State.PAUSED;
        progress.setVisibility(active?View.VISIBLE:View.GONE); transfer.setVisibility(active?View.VISIBLE:View.GONE);
        // The percentage is capped at 100 and is 0 while the total is unknown, so 30 of 120 bytes
        // gives 25.
        int percent=s.total()>0?(int)Math.min(100.0,s.downloaded()*100.0/s.total()):0; progress.setProgress(percent);
        // The status text reads verifying, paused or otherwise downloading, followed by downloaded
        // / total; it is visible only in the three active states.
        String status=L10n.t(s.state()==AiResources.State.VERIFYING?"正在校验分轨资源…":s.state()==AiResources.State.PAUSED?"下载已暂停":"正在下载分轨资源…")
            +" · "+size(s.downloaded())+" / "+size(s.total());
        transfer.setText(status); error.setVisibility(s.error()!=null?View.VISIBLE:View.GONE); error.setText(s.error()==null?"":L10n.t(s.error())); button.setVisibility(ready?View.GONE:View.VISIBLE);
        String text=s.state()==AiResources.State.CHECKING?"正在检查本地资源…":s.state()==AiResources.State.VERIFYING?"正在校验分轨资源…":s.state()==AiResources.State.DOWNLOADING?"暂停下载":s.state()==AiResources.State.PAUSED?"继续下载":s.state()==AiResources.State.FAILED?"重试下载":"下载分轨资源";
        // The button is disabled while checking, verifying or pausing, and in MISSING its label
        // also shows the remaining bytes.
        boolean enabled=s.state()!=AiResources.State.CHECKING&&s.state()!=AiResources.State.VERIFYING&&!AiResources.isPausing(); button.setEnabled(enabled); button.setAlpha(enabled?1f:.45f); button.setText(L10n.t(AiResources.isPausing()?"正在暂停下载…":text)+(s.state()==AiResources.State.MISSING?" · "+size(AiResources.remainingBytes()):""));
        // Firing only on a change keeps the callback from running on every 250 ms poll.
        if(lastReady!=ready){lastReady=ready;readinessChanged.run();}
    }
    static String size(long b){return AiResources.formatSize(b);}
}
