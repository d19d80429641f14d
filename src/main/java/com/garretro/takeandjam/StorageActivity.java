/*
 * Shows a storage breakdown and offers a single action, clearing the stem cache, with all disk
 * work done on one background thread. The clear action and refresh share the busy flag, so only
 * one of them runs at a time. A finished clear resets the flag on the UI thread, shows a dialog,
 * then starts a refresh. Each refresh tags its result with a generation number, and the result is
 * dropped if that number has moved on or the activity is gone.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Permits exact eviction of disposable cached stem tracks only. */
public final class StorageActivity extends PageActivity {
    /**
     * A single thread runs clear and inspect jobs one after another, so they never touch the disk
     * at the same time; it is shut down in onDestroy.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    TextView status, refreshButton; int generation; boolean busy;

    @Override boolean ios(){return true;}
    @Override public void onCreate(Bundle state){
        super.onCreate(state); page(L10n.t("本地存储"));
        status=text("",16,0xFF30271F); add(body,status,-2,12);
        add(body,text(L10n.t("当前波形仅在内存生成，未记录可安全清理的磁盘波形缓存。所有旧文件、音乐、草稿和导入资料均保留，不按文件名删除。"),15,0xFF82776B),-2,12);
        add(body,button(L10n.t("清理分轨缓存"),()->{
            if(busy)return; busy=true;
            // On failure the dialog shows the exception's own message, passed through L10n.t.
            worker.submit(()->{String message; try{StemStore.clearCache(); message=L10n.t("已清理分轨缓存，音乐与分析结果已保留。");}catch(Exception e){message=L10n.t(e.getMessage());}
                // busy is reset before the destroyed check so it is never left set. refresh is
                // called last because it would return early while busy is still true.
                String result=message; runOnUiThread(()->{busy=false; if(isDestroyed())return; new AlertDialog.Builder(this).setMessage(result).setPositiveButton(L10n.t("好"),null).show(); refresh();});});
        }),-2,8);
        refreshButton=button(L10n.t("刷新"),this::refresh); add(body,refreshButton,-2,8); refresh();
    }

    void refresh(){
        // Results from a superseded refresh (or after destruction) are discarded via the generation counter.
        if(busy)return; busy=true; refreshButton.setEnabled(false); int requestGeneration=++generation; status.setText(L10n.t("正在统计存储…"));
        worker.submit(()->{try{AppStorage.Stats stats=AppStorage.inspect(this); long bytes=StemStore.cacheBytes();
            runOnUiThread(()->{if(requestGeneration!=generation||isDestroyed())return; busy=false; refreshButton.setEnabled(true);
                String text=L10n.t("分轨缓存")+" · "+size(bytes)+"\n"+L10n.t("音乐库（含最近删除和草稿）")+" · "+size(stats.library)+"\n"+
                    L10n.t("其中草稿元数据")+" · "+size(stats.drafts)+"\n"+L10n.t("导入任务")+" · "+size(stats.imports)+"\n"+
                    L10n.t("背景图片")+" · "+size(stats.appearance)+"\n"+L10n.t("缓存（含分享副本）")+" · "+size(stats.cache)+"\n"+
                    L10n.t("安装包（含内置素材）")+" · "+size(stats.app);
                if(stats.partial)text+="\n"+L10n.t("部分目录无法统计，以上为已读取大小。");
                status.setText(text);
            });}catch(Exception error){runOnUiThread(()->{if(requestGeneration!=generation||isDestroyed())return; busy=false; refreshButton.setEnabled(true); status.setText(L10n.t("存储统计失败，音乐与草稿未更改。"));});}});
    }
    /**
     * Divides by 1,048,576, so 1,572,864 bytes prints as 1.50 MB. Locale.ROOT keeps the decimal
     * separator a dot whatever the device locale.
     */
    static String size(long value){return String.format(Locale.ROOT,"%.2f MB",value/1_048_576.0);}
    /**
     * Bumping generation first makes any pending refresh callback see a mismatch and return;
     * shutdownNow tries to interrupt a running job.
     */
    @Override protected void onDestroy(){generation++; worker.shutdownNow(); super.onDestroy();}
}
