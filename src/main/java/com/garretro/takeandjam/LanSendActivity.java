/*
 * Runs a send-to-a-nearby-phone flow. It scans for sendable items, lets the user choose some,
 * exports them into a pack file in the cache and reads that pack's manifest. It then discovers
 * receivers or takes a typed address, and streams the pack once the sender reports a code for both
 * screens. All slow work (scan, export, send) runs on one single-thread worker, and every screen
 * change is posted back with runOnUiThread. The pack and manifest set by prepare must exist before
 * connect runs. onDestroy stops discovery, cancels the sender, deletes the pack and shuts the
 * worker down.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * "Send to a same-network phone": the user picks what to send, the pack is built into the cache,
 * nearby receivers are listed (or an address is typed in), and the pack is streamed to the chosen one
 * after both sides show the same code.
 */
public final class LanSendActivity extends LocalizedActivity {
    /**
     * A single thread means scan, export and send run one at a time in submission order;
     * shutdownNow in onDestroy interrupts whichever task is running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private IosForm form;
    private BackupService service;
    private TextView button;
    private View bar;
    private PackModel.Selection selection;
    /**
     * Written on the worker thread only after export and the manifest read both succeed; the send
     * task reads it together with manifest.
     */
    private File pack;
    private PackModel.Manifest manifest;
    private LinearLayout peerCard;
    /**
     * Non-null only while discovery is running; connect sets it to null so later peer lists are
     * ignored by showPeers.
     */
    private LanShare.Browser browser;
    private LanShare.Sender sender;
    private boolean finished;

    /** Asks for the nearby-device permission on Android 13 and later. */
    static void requestNearby(Activity activity) {
        // The nearby-Wi-Fi-devices permission only exists from API 33, so older systems have
        // nothing to ask for.
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        String permission = Manifest.permission.NEARBY_WIFI_DEVICES;
        // No dialog is shown when the permission is already granted.
        if (activity.checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        activity.requestPermissions(
                new String[]{permission}, 0x1007);
    }

    /** Numbered instructions. */
    static void steps(Activity activity, IosForm form, String[] only) {
        // One card is appended to the form list with an 18dp top margin, and it gets one row per
        // string in only.
        LinearLayout card = ParityUi.column(activity);
        form.list.addView(card, IosUi.lp(activity, -1, -2, 0, 18, 0, 0));
        for (int i = 0; i < only.length; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Every row except the last gets 10dp of bottom padding; with four steps, rows 0 to 2
            // are spaced and row 3 ends flush with the card.
            row.setPadding(0, 0, 0, i == only.length - 1
                    ? 0 : IosUi.dp(activity, 10));
            row.setGravity(Gravity.TOP);

            // The badge shows i + 1, so the first string is numbered 1.
            TextView number = IosUi.text(activity, String.valueOf(i + 1), 13,
                    0xFFFFFFFF, true);
            number.setGravity(Gravity.CENTER);
            number.setBackground(IosUi.shape(activity, IosUi.accent(), 11));
            row.addView(number, new LinearLayout.LayoutParams(
                    IosUi.dp(activity, 22), IosUi.dp(activity, 22)));

            TextView copy = IosUi.text(activity, only[i],
                    16, IosUi.label(), false);
            copy.setPadding(IosUi.dp(activity, 10), 0, 0, 0);
            // Width 0 with weight 1 lets the text take the space left after the 22dp badge, so
            // long steps wrap instead of pushing the badge away.
            row.addView(copy, new LinearLayout.LayoutParams(
                    0, -2, 1));
            card.addView(row);
        }
    }

    /** Help for when the other device cannot be found. */
    static void troubleshooting(Activity activity, IosForm form) {
        LinearLayout card = ParityUi.column(activity);
        form.list.addView(card, IosUi.lp(activity, -1, -2, 0, 18, 0, 0));
        card.addView(IosUi.weighted(activity, L10n.t("找不到对方？"), 15,
                IosUi.secondary(), 600));
        String[] items = {
                "• 确认两台设备连接的是同一个 Wi-Fi（不是流量，也不是另一个网络）。",
                "• 路由器若开启了“AP 隔离”或访客网络隔离，设备之间无法互相发现；可让一台设备开启热点，另一台连接它。",
                "• 请在系统弹窗中允许“本地网络”。如果拒绝过，可到“设置 → 练琴搭子 → 本地网络”重新打开。",
                "• 仍然找不到时，可在发送方点“手动输入地址”，输入接收方页面上显示的地址。"};
        for (String item : items) {
            TextView text = IosUi.text(activity, L10n.t(item), 13,
                    IosUi.secondary(), false);
            card.addView(text, IosUi.lp(activity, -1, -2, 0, 6, 0, 0));
        }
    }

    /** Full-page progress with a percentage and an optional detail line. */
    static void progressPage(Activity activity, IosForm form, String title,
                             String current, double fraction) {
        // Clears the whole list each time, so repeated calls from progress callbacks redraw the
        // page rather than stacking new cards.
        form.list.removeAllViews();
        LinearLayout card = form.section(null, null);
        TextView heading = IosUi.text(activity, title, 18, IosUi.label(), true);
        heading.setPadding(IosUi.dp(activity, 16), IosUi.dp(activity, 24),
                IosUi.dp(activity, 16), IosUi.dp(activity, 8));
        card.addView(heading);
        ProgressBar bar = new ProgressBar(
                activity, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 gives tenth-of-a-percent steps; a fraction of 0.4567 sets progress 456 and
        // the label reads "45%".
        bar.setMax(1000);
        bar.setProgress((int) (fraction * 1000));
        bar.setPadding(IosUi.dp(activity, 16), 0, IosUi.dp(activity, 16), 0);
        card.addView(bar);
        TextView details = IosUi.text(activity,
                (int) (fraction * 100) + "%"
                        + (current == null || current.isEmpty() ? "" : "  ·  " + current),
                13, IosUi.secondary(), false);
        details.setPadding(IosUi.dp(activity, 16), IosUi.dp(activity, 6),
                IosUi.dp(activity, 16), IosUi.dp(activity, 4));
        card.addView(details);
        TextView hint = IosUi.text(activity,
                L10n.t("请保持此页面打开。"), 13, IosUi.secondary(), false);
        hint.setPadding(IosUi.dp(activity, 16), 0,
                IosUi.dp(activity, 16), IosUi.dp(activity, 16));
        card.addView(hint);
    }

    /** Failure page with a single back button. */
    static void failedPage(Activity activity, IosForm form, String message) {
        // Replaces whatever page was showing; the single button finishes the activity.
        form.list.removeAllViews();
        LinearLayout card = form.section(L10n.t("没有完成"), null);
        form.note(card, message, IosUi.label());
        form.action(form.section(null, null), L10n.t("返回"), IosUi.accent(),
                activity::finish);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        form = IosForm.grouped(this, L10n.t("我来发送"));
        form.neutralBack();
        service = new BackupService(this);
        button = BackupUi.bottomBar(this, form, L10n.t("先选好要发送的内容，再寻找对方设备。"));
        // The bottom bar is the button's parent; it is hidden when nothing can be chosen and when
        // preparation starts.
        bar = (View) button.getParent();
        // The button starts disabled with a no-op action until the selector reports at least one
        // chosen item.
        BackupUi.enable(button, false, L10n.t("下一步：寻找附近设备"), () -> { });
        requestNearby(this);
        worker.submit(() -> {
            try {
                List<PackModel.Item> items = service.scan();
                runOnUiThread(() -> choosing(items));
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // throwing.
                runOnUiThread(() -> failedPage(this, form, String.valueOf(e.getMessage())));
            }
        });
    }

    private void choosing(List<PackModel.Item> items) {
        // The scan can finish after the activity is gone, and touching its views then would be
        // pointless.
        if (isDestroyed()) {
            return;
        }
        form.list.removeAllViews();
        // With nothing to send, only a note is shown and the bar is hidden, so there is no way
        // forward.
        if (items.isEmpty()) {
            LinearLayout card = form.section(null, null);
            form.note(card, L10n.t("还没有可保存的内容"), IosUi.secondary());
            bar.setVisibility(View.GONE);
            return;
        }
        selection = new PackModel.Selection(items, Collections.emptySet());
        // The callback runs on every selection change and enables the button only while
        // selectedCount is above zero; tapping it then starts prepare.
        form.list.addView(new PackSelectorView(this, selection, null, () ->
                BackupUi.enable(button, selection.selectedCount() > 0,
                        L10n.t("下一步：寻找附近设备"), this::prepare)));
    }

    private void prepare() {
        bar.setVisibility(View.GONE);
        // Keeps the screen awake from here on so export and transfer are not interrupted by the
        // display turning off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressPage(this, form, L10n.t("正在准备…"), "", 0);
        // A random UUID in the name keeps each attempt's pack file from colliding with others in
        // the cache.
        File tmp = new File(getCacheDir(), "lan-send-" + UUID.randomUUID() + ".tajpack");
        // The chosen items are read on the UI thread before the export task is queued.
        List<PackModel.Item> chosen = selection.selectedItems();
        worker.submit(() -> {
            try {
                // Each export progress value posts a full redraw of the progress page.
                service.export(chosen, tmp, p -> runOnUiThread(() -> progressPage(this, form,
                        L10n.t("正在准备…"), "", p)),
                        new AtomicBoolean());
                // Reads the manifest back from the finished pack; try-with-resources closes the
                // reader before the file is handed on.
                try (PackZip.Reader r = new PackZip.Reader(tmp)) {
                    manifest = PackModel.Manifest.read(r);
                }
                pack = tmp;
                runOnUiThread(this::finding);
            } catch (Exception e) {
                // If export or the manifest read fails, the partial file is removed here because
                // pack was never set.
                tmp.delete();
                runOnUiThread(() -> failedPage(this, form, String.valueOf(e.getMessage())));
            }
        });
    }

    private void finding() {
        if (isDestroyed()) {
            return;
        }
        form.list.removeAllViews();
        steps(this, form, new String[]{
                L10n.t("让两台设备连接同一个 Wi-Fi。"),
                L10n.t("在对方设备上点“我来接收”，并保持页面打开。"),
                L10n.t("下面出现对方后点一下它。"),
                L10n.t("核对两台设备上显示的 4 位数字一致。")});
        peerCard = form.section(L10n.t("附近的设备"), null);
        form.note(peerCard, L10n.t("正在寻找…"), IosUi.secondary());
        LinearLayout manualGroup = form.section(L10n.t("手动输入地址"), null);
        // Assigned here, although the field is declared further down.
        manual = new EditText(this);
        manual.setHint("192.168.1.5:50000");
        manual.setSingleLine(true);
        manual.setTextColor(IosUi.label());
        manual.setPadding(IosUi.dp(this, 16), IosUi.dp(this, 12),
                IosUi.dp(this, 16), IosUi.dp(this, 12));
        manualGroup.addView(manual);
        form.action(manualGroup, L10n.t("连接"), IosUi.accent(), () -> {
            // Sender.manual returns null for text it cannot parse; the user then gets a format
            // message and stays on this page.
            InetSocketAddress address = LanShare.Sender.manual(manual.getText().toString());
            if (address == null) {
                BackupUi.message(this, L10n.t("没有完成"),
                        L10n.t("地址格式不对，应类似 192.168.1.5:50000。"));
                return;
            }
            // The typed text doubles as the display name in the connecting note.
            connect(address, manual.getText().toString());
        });
        troubleshooting(this, form);

        // Peer updates may arrive off the UI thread, so each list is posted before it is shown.
        browser = new LanShare.Browser(this,
                peers -> runOnUiThread(() -> showPeers(peers)));
        browser.start();
    }

    private EditText manual;

    private void showPeers(List<LanShare.Peer> peers) {
        // After connect has nulled browser, late discovery results must not overwrite the
        // connecting or code page.
        if (isDestroyed() || isFinishing() || browser == null || peerCard == null) {
            return;
        }
        peerCard.removeAllViews();
        // An empty list puts the searching note back, so the card never goes blank.
        if (peers.isEmpty()) {
            form.note(peerCard, L10n.t("正在寻找…"), IosUi.secondary());
        }
        for (LanShare.Peer peer : peers) {
            form.link(peerCard, peer.name, null, () ->
                    connect(new InetSocketAddress(peer.host, peer.port), peer.name))
                    .setTag("lan.send.peer");
        }
    }

    private void connect(InetSocketAddress address, String name) {
        // Discovery is stopped before connecting and browser is cleared, which makes showPeers
        // drop any results still in flight.
        if (browser != null) {
            browser.stop();
            browser = null;
        }
        form.list.removeAllViews();
        LinearLayout card = form.section(null, null);
        form.note(card, L10n.t("正在连接“{0}”…").replace("{0}", name), IosUi.label());

        // The hooks are called from the sending side, so each one posts its page change to the UI
        // thread.
        sender = new LanShare.Sender(new LanShare.SenderHooks() {
            // Replaces the page with the code in large type so the user can compare it with what
            // the receiver shows.
            @Override public void checkCode(String code, String deviceName) {
                runOnUiThread(() -> {
                    form.list.removeAllViews();
                    LinearLayout c = form.section(null, null);
                    TextView t = IosUi.text(LanSendActivity.this,
                            L10n.t("请让“{0}”核对并接受").replace("{0}", deviceName),
                            18, IosUi.label(), true);
                    t.setPadding(IosUi.dp(LanSendActivity.this, 16), IosUi.dp(LanSendActivity.this, 20),
                            IosUi.dp(LanSendActivity.this, 16), 0);
                    c.addView(t);
                    TextView value = IosUi.text(LanSendActivity.this, code, 52,
                            IosUi.label(), true);
                    value.setGravity(Gravity.CENTER);
                    value.setTag("lan.send.code");
                    value.setPadding(0, IosUi.dp(LanSendActivity.this, 12), 0,
                            IosUi.dp(LanSendActivity.this, 4));
                    c.addView(value);
                    TextView hint = IosUi.text(LanSendActivity.this,
                            L10n.t("对方屏幕上应显示相同的数字。"), 13, IosUi.secondary(), false);
                    hint.setPadding(IosUi.dp(LanSendActivity.this, 16), 0,
                            IosUi.dp(LanSendActivity.this, 16), IosUi.dp(LanSendActivity.this, 16));
                    c.addView(hint);
                });
            }
            @Override public void progress(LanShare.Progress p) {
                // The title names the item currently being sent when there is one, and falls back
                // to a generic sending title otherwise.
                runOnUiThread(() -> progressPage(LanSendActivity.this, form,
                        p.current.isEmpty() ? L10n.t("正在发送…")
                                : L10n.t("正在发送：{0}").replace("{0}", p.current),
                        "", p.fraction()));
            }
        });
        worker.submit(() -> {
            try {
                // Blocks the worker until the transfer ends; the returned count is shown on the
                // completion page.
                int count = sender.send(pack, manifest, address, this);
                runOnUiThread(() -> {
                    finished = true;
                    form.list.removeAllViews();
                    LinearLayout c = form.section(L10n.t("发送完成"), null);
                    form.note(c, L10n.t("对方收下了 {0} 项。")
                            .replace("{0}", String.valueOf(count)), IosUi.label());
                    form.action(form.section(null, null), L10n.t("完成"),
                            IosUi.accent(), this::finish);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // Cancelling in onDestroy can make send throw after the activity is gone, so
                    // the failure page is skipped in that case.
                    if (!isDestroyed()) {
                        failedPage(this, form, LanShare.describe(e));
                    }
                });
            }
        });
    }

    /**
     * Discovery and the sender are stopped first so a blocked send can end. The pack file is
     * removed next, and shutdownNow then interrupts the worker before the superclass call.
     */
    @Override protected void onDestroy() {
        if (browser != null) {
            browser.stop();
        }
        if (sender != null) {
            sender.cancel();
        }
        if (pack != null) {
            pack.delete();
        }
        worker.shutdownNow();
        super.onDestroy();
    }
}
