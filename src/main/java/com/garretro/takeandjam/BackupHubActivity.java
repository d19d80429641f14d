/*
 * Shows a fixed menu that opens the four backup flows: save to a file, restore from a file, and
 * send or receive over the local network. Each row only starts its own activity, so the rows share
 * no state. The tags such as backup.save give each row a stable identifier.
 */
package com.garretro.takeandjam;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class BackupHubActivity extends LocalizedActivity {

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    IosForm form = IosForm.grouped(this, L10n.t("备份、还原与共享"));
    form.neutralBack();

    TextView preface = IosUi.text(this,
        L10n.t("把歌曲、歌谱、笔记、简谱和偏好保存成一个备份文件，换手机或重装后可以还原；也可以用同一个文件在手机、平板之间互传。"),
        16f, IosUi.secondary(), false);
    preface.setGravity(Gravity.CENTER_VERTICAL);
    preface.setMinimumHeight(IosUi.dp(this, 91f));
    preface.setPadding(IosUi.dp(this, 16f), IosUi.dp(this, 12f), IosUi.dp(this, 16f),
        IosUi.dp(this, 12f));
    preface.setBackground(IosUi.shape(this, IosUi.cardBg(), 26f));
    form.list.addView(preface, IosUi.lp(this, -1, -2, 0, 35, 0, 19));

    LinearLayout oneDevice = form.section(null, L10n.t("还原是合并：已有的歌曲和歌谱不会重复导入，也不会被覆盖或删除。备份文件含有您的录音与歌谱，请妥善保管。"));
    form.linkIcon(oneDevice, L10n.t("保存到文件"), "square.and.arrow.down",
        () -> startActivity(new Intent(this, BackupSaveActivity.class)))
        .setTag("backup.save");
    form.linkIcon(oneDevice, L10n.t("从文件还原"), "arrow.counterclockwise",
        () -> startActivity(new Intent(this, BackupRestoreActivity.class)))
        .setTag("backup.restore");
    // The cast assumes the last child of form.list is a TextView right after the two linkIcon
    // calls. If section or linkIcon change what they append, this line picks a different view or
    // throws.
    TextView saveLink = (TextView) form.list.getChildAt(form.list.getChildCount() - 1);
    saveLink.setMinimumHeight(IosUi.dp(this, 46f));

    LinearLayout nearby = form.section(L10n.t("附近共享"),
        L10n.t("两台设备连接同一个 Wi-Fi：一台点“我来接收”，另一台点“我来发送”。内容经加密直接传送，不经过服务器。"));
    // Picks the view three from the end of form.list just after the "附近共享" section is added. The
    // index depends on how many views form.section appends, so it must track that method. Only its
    // top margin is cleared.
    View nearbyRows = form.list.getChildAt(form.list.getChildCount() - 3);
    ((LinearLayout.LayoutParams) nearbyRows.getLayoutParams()).topMargin = 0;
    form.linkIcon(nearby, L10n.t("我来发送"), "paperplane",
        () -> startActivity(new Intent(this, LanSendActivity.class)))
        .setTag("backup.send");
    form.linkIcon(nearby, L10n.t("我来接收"), "tray.and.arrow.down",
        () -> startActivity(new Intent(this, LanReceiveActivity.class)))
        .setTag("backup.receive");
  }
}
