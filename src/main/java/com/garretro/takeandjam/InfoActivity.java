/*
 * Shows one of several static information screens, chosen by the "page" extra that onCreate reads:
 * about, usage, privacy, licenses, materials, or a plain text viewer. Most pages build a titled
 * column with text(String) and fill it with paragraphs through para. Links either open a web
 * address with ACTION_VIEW or start this same activity again with page "text" plus title, asset
 * path and prefix extras, which text() then reads back to load and show an asset file. A missing
 * or unknown page closes the screen at once.
 */
package com.garretro.takeandjam;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InfoActivity extends LocalizedActivity {
    /**
     * Converts a density-independent size to pixels for this context, so margins and padding scale
     * with screen density.
     */
    private int dp(float value) { return IosUi.dp(this, value); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A missing extra becomes the empty string because switching on a null String throws a
        // NullPointerException; the empty string then falls to the default branch and the activity
        // finishes without showing anything.
        String page = getIntent().getStringExtra("page");
        if (page == null) page = "";
        switch (page) {
            case "about": about(); break;
            case "usage": usage(); break;
            case "privacy": privacy(); break;
            case "licenses": licenses(); break;
            case "text": text(); break;
            case "materials": materials(); break;
            default: finish(); break;
        }
    }
    /**
     * Builds a grouped form with the given title and paints its root black in dark mode and white
     * otherwise. It then appends an empty column with 12dp top and 8dp bottom padding, full width
     * (-1, MATCH_PARENT) and content height (-2, WRAP_CONTENT). Callers add their paragraphs to
     * the returned column, not to the form list.
     */
    private LinearLayout text(String title) {
        IosForm form = IosForm.grouped(this, title);
        LinearLayout content = ParityUi.column(this);
        form.root.setBackground(AppBackground.get(this).drawable(IosUi.dark()
                ? android.graphics.Color.BLACK : android.graphics.Color.WHITE));
        content.setPadding(0, dp(12), 0, dp(8));
        form.list.addView(content, new LinearLayout.LayoutParams(-1, -2));
        return content;
    }
    /**
     * Adds a full-width text view with a 1.12 line-spacing multiplier and a 16dp bottom margin. It
     * returns the view so callers can attach a tag or press handler, or change the margin; the
     * cast in privacy() relies on this method always setting LinearLayout.LayoutParams.
     */
    TextView para(LinearLayout parent, String value, int sp, int color, boolean selectable) {
        TextView view = IosUi.text(this, value, sp, color, false);
        view.setTextIsSelectable(selectable);
        view.setLineSpacing(0, 1.12f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(16);
        parent.addView(view, lp);
        return view;
    }
    private void about() {
        LinearLayout root = text(L10n.t("关于我们"));
        LinearLayout authorBlock = ParityUi.column(this);
        // The author block groups the name and studio lines so that the 20dp bottom margin set
        // below separates both from the registration paragraph as one unit.
        authorBlock.setTag("about.author");
        TextView authorName = IosUi.text(this, L10n.t("作者：") + "示例作者", 17,
                IosUi.label(), false);
        authorName.setTextIsSelectable(true);
        authorBlock.addView(authorName);
        TextView authorStudio = IosUi.text(this,
                "示例软件工作室", 17, IosUi.label(), false);
        authorStudio.setTextIsSelectable(true);
        // The studio line wraps its width and sits 6dp below the name, while the name is added
        // with default parameters.
        LinearLayout.LayoutParams studioLp = new LinearLayout.LayoutParams(-2, -2);
        studioLp.topMargin = dp(6);
        authorBlock.addView(authorStudio, studioLp);
        LinearLayout.LayoutParams authorLp = new LinearLayout.LayoutParams(-1, -2);
        authorLp.bottomMargin = dp(20);
        root.addView(authorBlock, authorLp);
        TextView registration = para(root, L10n.t("APP备案号：") + "示例ICP备00000000号-1", 17,
                IosUi.label(), true);
        registration.setTag("about.registration");
    }

    private void usage() {
        LinearLayout root = text(L10n.t("使用说明"));
        para(root, L10n.t("后台播放：在「我的音乐」打开已保存录音、歌曲或乐句（含已保存八音盒），点击播放后，可返回主屏幕或锁屏继续聆听，并使用系统播放控件。返回乐句列表会结束该乐句播放。"
                + "Jam 本次回听、编辑试听和调音、节拍器等练习工具仍在前台使用。"), 17, IosUi.label(), false);
        para(root, L10n.t("开始练琴提供调音器、节拍器、一起Jam!和五度圈。\n\n"
                + "录音或导入后，在我的音乐里选择音频。默认进入聆听模式，拖动波形可调整播放进度。点击「选段」进入选段模式，划选片段、双指缩放和平移，也可通过微调菜单调整范围；点击耳朵图标回到聆听。循环按钮控制当前模式下的整曲或选段循环。编辑始终保存副本，完成后可在我的音乐中找到。\n\n"
                + "分析由你主动开始，可以取消。试验结果可能不准确，不影响播放。Jam 可直接外放并演奏，回声消除会处理自身伴奏；效果受环境和音量影响。\n\n"
                + "五度圈可轻点选调，沿圆盘滑动旋转，也可从列表选调。转动时会播放短音，更多和弦与音阶内容进入详情查看。"), 17, IosUi.label(), false);
    }

    private void privacy() {
        LinearLayout root = text(L10n.t("隐私与致谢"));
        para(root, L10n.t("版本检查会连接官网获取本渠道发布信息，不发送账号、设备标识或使用统计。大陆版仅在你点击下载更新时获取安装包，并由系统确认安装。"), 17, IosUi.label(), false);
        // The policy address is built from the current language setting, so each language opens
        // its own policy page.
        TextView privacyPolicy = para(root, L10n.t("隐私政策"), 17, IosUi.accent(), false);
        privacyPolicy.setTag("settings.privacyPolicy");
        IosUi.press(privacyPolicy, () -> startActivity(new Intent(
                android.content.Intent.ACTION_VIEW, android.net.Uri.parse(
                "https://www.studio.example/takeandjam/" + AppSettings.language(this)
                        + "/privacy/"))));
        // Runs between the policy link and the credits, so the diagnostics controls it adds appear
        // at that position in the column.
        CrashDiagnostics.addPrivacyControls(this, root);
        // The credit heading is bold and its bottom margin drops from 16dp to 8dp, which keeps it
        // close to the thank-you paragraph under it.
        TextView credit = para(root, L10n.t("音乐指导：示例乐手（B站）"), 17, IosUi.label(), false);
        credit.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.BOLD));
        ((LinearLayout.LayoutParams) credit.getLayoutParams()).bottomMargin = dp(8);
        para(root, L10n.t("感谢示例乐手老师认真、耐心的指导，把吉他讲明白，也把对音乐的热爱传递给更多人。"), 17, IosUi.label(), false);
        para(root, L10n.t("无需账号。音乐与录音保存在本机。声音使用项目附带的 CC0 真实采样，来源包括 FreePats、VSCO Community 和 VCSL。网页或系统导出由你主动操作。"), 17, IosUi.label(), false);
        // Chooses which payment disclosures to show: Google Play's for the Play channel, else Alipay's.
        if ("google_play".equals(BuildConfig.PAYMENT_CHANNEL)) {
            para(root, L10n.t("国际版打赏由 Google Play Billing 处理。Google 处理付款账号和支付方式，本 App 不接收支付密码或银行卡。订单服务保存商品、交易结果、匿名安装凭证的哈希和加密的购买凭证，用于核验支付、恢复未完成购买和确认权益交付。不会上传歌曲、录音、音乐偏好或伙伴内容。支持状态保存在本机，卸载后可能丢失。"), 17, IosUi.label(), false);
            IosUi.press(para(root, L10n.t("Google 隐私政策"), 17, IosUi.accent(), false),
                    () -> startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse("https://policies.google.com/privacy"))));
        } else {
            para(root, L10n.t("支付宝支付由你主动发起。订单服务保存打赏档位、金额、交易结果及匿名安装凭证的哈希，用于确认支付和恢复未完成订单；不会上传歌曲、录音、音乐偏好或伙伴内容。支持状态保存在本机，卸载后可能丢失。"), 17, IosUi.label(), false);
            para(root, L10n.t("支付宝客户端 SDK（支付宝（中国）网络技术有限公司）仅在你发起支付时调用，可能处理设备、网络和应用信息以完成支付及保障交易安全。支付密码和银行卡由支付宝处理，本 App 不接收。"), 17, IosUi.label(), false);
            IosUi.press(para(root, L10n.t("支付宝 SDK 隐私说明"), 17, IosUi.accent(), false),
                    () -> startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse("https://opendocs.alipay.com/common/02kiq3"))));
        }
    }

    private void licenses() {
        IosForm form = IosForm.grouped(this, L10n.t("授权说明"));
        // Each link passes a path under score-studio/ and an empty prefix, so the viewer shows
        // only the asset text under the given title.
        LinearLayout section = form.section(L10n.t("简谱识别与开源许可"), null);
        form.note(section, L10n.t("本地离线识别，谱图不会离开设备。基于悦谱 Dolce（MIT）。"), IosUi.secondary());
        form.link(section, L10n.t("代码许可"), null, () -> licenseText(L10n.t("代码许可"), "score-studio/DOLCE-LICENSE.txt", ""));
        form.link(section, L10n.t("第三方声明"), null, () -> licenseText(L10n.t("第三方声明"), "score-studio/THIRD-PARTY-NOTICES.txt", ""));
        form.link(section, L10n.t("字体许可"), null, () -> licenseText(L10n.t("字体许可"), "score-studio/redist/FONT-LICENSE.txt", ""));
        // A section with no title and no footer sets the app-level links apart from the
        // score-recognition group above.
        LinearLayout appSection = form.section(null, null);
        form.link(appSection, L10n.t("八音盒授权说明"), null,
                () -> startActivity(new Intent(this, CircleActivity.class).putExtra("licenses", true)))
                .setTag("settings.musicBoxLibrary");
        // Opening materials starts a new instance of this activity rather than switching the
        // current screen, so going back returns to the licenses list.
        form.link(appSection, L10n.t("素材授权"), null, () -> startActivity(new Intent(this, InfoActivity.class)
                .putExtra("page", "materials")))
                .setTag("settings.materialCredits");
    }
    private void materials() {
        LinearLayout root = text(L10n.t("素材授权"));
        para(root, L10n.t("钢琴：FreePats Upright Piano KW / CC0。古典吉他：FreePats Spanish Classical Guitar / CC0。竖琴：FreePats Concert Harp、VCSL / CC0。尤克里里：Alex Example / FreePats / CC0。中提琴与鼓：VSCO Community、VCSL / CC0。电贝斯：FreePats Finger Bass YR / CC0。所有声音均来自真实录音；详细来源随应用资源提供。"), 17, IosUi.label(), false);
        para(root, L10n.t("内置分轨模型：Meta HTDemucs；Core ML 转换：Sam Example。MIT 授权，随 App 安装，在本机运行。"), 17, IosUi.label(), false);
        // Built once and used as the press action below. Its prefix puts the model attribution and
        // source address above the license text in the viewer.
        Runnable splitLicense = () -> licenseText(L10n.t("分轨模型开源许可"),
                "stems/LICENSE-HTDemucs-MIT.txt",
                "HT-Demucs (Meta) · ONNX: StemSplitio · ONNX Runtime 1.31.0 (Microsoft)\n"
                        + "https://huggingface.co/StemSplitio/htdemucs-onnx\n\n");
        IosUi.press(para(root, L10n.t("模型来源"), 17, IosUi.accent(), false),
                () -> startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://huggingface.co/StemSplitio/htdemucs-onnx"))));
        IosUi.press(para(root, L10n.t("分轨模型开源许可"), 17, IosUi.accent(), false),
                splitLicense);
        String[][] notices = {{"Monocypher 4.0.3", "MONOCYPHER-LICENSE.md"},
                {"Apple Lossless Audio Codec", "ALAC-LICENSE.txt"},
                {"JSON for Modern C++", "NLOHMANN-LICENSE.txt"}};
        // The enhanced-for variable is effectively final, so each lambda captures its own notice
        // pair; the asset path is built as "ai-score/" plus the file name.
        for (String[] notice : notices)
            IosUi.press(para(root, notice[0], 17, IosUi.accent(), false),
                    () -> licenseText(notice[0], "ai-score/" + notice[1], ""));
        IosUi.press(para(root, "ZXing · Apache License 2.0", 17, IosUi.accent(), false),
                () -> licenseText("ZXing", "licenses/ZXing-LICENSE.txt",
                        "ZXing core 3.5.4 · https://github.com/zxing/zxing\n\n"));
    }

    /**
     * Packs the viewer request into extras and starts another instance of this activity, whose
     * text() method reads title, asset and prefix back from the intent.
     */
    private void licenseText(String title, String asset, String prefix) {
        startActivity(new Intent(this, InfoActivity.class).putExtra("page", "text")
                .putExtra("title", title).putExtra("asset", asset).putExtra("prefix", prefix));
    }

    private void text() {
        // Any of these extras can be missing; a null title shows as an empty title and a null
        // prefix adds nothing.
        String title = getIntent().getStringExtra("title");
        String asset = getIntent().getStringExtra("asset");
        String prefix = getIntent().getStringExtra("prefix");
        LinearLayout root = text(title == null ? "" : title);
        String content;
        try (InputStream in = getAssets().open(asset); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Copies the asset in 8192-byte chunks until read returns -1, which signals end of
            // stream.
            byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            // Decoding happens once all bytes have been gathered, so a multi-byte UTF-8 character
            // split across two chunks still decodes correctly.
            content = out.toString("UTF-8");
        } catch (IOException | RuntimeException e) { content = String.valueOf(asset); }
        // License text is 12sp, selectable and monospaced, which keeps any column alignment in the
        // files and lets users copy it.
        TextView body = para(root, (prefix == null ? "" : prefix) + content, 12, IosUi.label(), true);
        body.setTypeface(android.graphics.Typeface.MONOSPACE);
    }
}
