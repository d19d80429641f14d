/*
 * Builds the support page and the daily companion page in one activity, chosen by the "companion"
 * intent extra. Every change rebuilds the whole view tree through build(), which either lays out
 * the support page or hands off to buildCompanion(). The store field and the SupportPayments
 * singleton hold the state, and the selected tier ID is kept across recreation. While resumed, the
 * activity observes payment changes and runs a 30-second refresh timer, both of which lead back
 * into build(). ChipFlow wraps the genre chips onto as many rows as they need.
 */
package com.garretro.takeandjam;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**Support page: genre picks, rating, sharing and tips, plus the daily music companion.*/
public final class SupportActivity extends PageActivity {
    private static final int SUPPORT_BUTTON = 0xFFCA4024;
    private CompanionStore store;
    private LinearLayout content;
    private ScrollView supportScroll;
    private String selectedID;
    /**
     * Runs on the main looper, so the refresh runnable can touch views directly; onPause removes
     * its pending callbacks.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Registered with SupportPayments in onResume and removed in onPause. It reloads the store
     * before rebuilding so the page shows the latest records, and on failure it shows a message
     * instead of crashing.
     */
    private final Runnable paymentChanged = () -> {
        try { store = new CompanionStore(this); build(); }
        catch (Exception e) { message(L10n.t("支持记录暂不可用，原文件已保留。")); }
    };
    /**
     * Reschedules itself after every run, so there is one 30-second tick chain per resume. It only
     * rebuilds on the companion page, where the daily message can change; the support page just
     * keeps ticking.
     */
    private final Runnable refresh = new Runnable() {
        public void run() { if (companion) build(); clock.postDelayed(this, 30_000L); }
    };
    private boolean companion;

    @Override public void onCreate(Bundle saved) {
        // Restores the tapped tier so a recreated activity keeps the highlighted tile and the
        // enabled purchase button.
        super.onCreate(saved); selectedID = saved == null ? null : saved.getString("selectedID");
        companion = getIntent().getBooleanExtra("companion", false);
        // If the store cannot be opened, a static fallback page is shown and store stays null,
        // which makes every later build() return early.
        try { store = new CompanionStore(this); build(); }
        catch (Exception e) {
            page(L10n.t("支持练琴搭子"));
            add(body, text(L10n.t("伙伴内容暂不可用，原文件已保留。"), 17, 0xFF30271F), -2, 20);
        }
    }
    @Override protected void onResume() {
        super.onResume(); SupportPayments payments = SupportPayments.get(); payments.observe(paymentChanged);
        // Only rebuilds when onCreate managed to open the store, so a failed start keeps its
        // fallback page instead of being overwritten.
        if (store != null) try { store = new CompanionStore(this); build(); } catch (Exception e) { message(e.getMessage()); }
        // Products are only fetched for the support page, and only when none are loaded yet, so
        // returning to the page does not refetch.
        if (!companion && payments.products.length() == 0) payments.loadProducts();
        clock.postDelayed(refresh, 30_000L);
    }
    @Override protected void onPause() { SupportPayments.get().remove(paymentChanged); clock.removeCallbacks(refresh); super.onPause(); }
    @Override protected void onSaveInstanceState(Bundle saved) { saved.putString("selectedID", selectedID); super.onSaveInstanceState(saved); }

    /**Apricot accent, lighter in dark mode.*/
    private static int apricot() { return IosUi.dark() ? 0xFFFF9C70 : SUPPORT_BUTTON; }

    // Layout scaffold

    private LinearLayout scaffold(String title) {
        // Reads the old scroller's offset before the view tree is replaced; on the first build
        // there is no scroller and the offset is 0.
        final int keep = supportScroll == null ? 0 : supportScroll.getScrollY();
        LinearLayout page = IosUi.page(this);
        // Assigns the inherited root so the base page logic works on the freshly built tree.
        root = page;
        page.addView(IosUi.libraryBar(this, title, this::finish));
        ScrollView scroller = new ScrollView(this);
        supportScroll = scroller;
        scroller.setVerticalScrollBarEnabled(false);
        content = column();
        content.setPadding(dp(22), dp(8), dp(22), dp(32));
        scroller.addView(content);
        // Refresh paths rebuild in place; the scroller must not snap to the hero.
        scroller.post(() -> scroller.scrollTo(0, keep));
        // Zero height with weight 1 makes the scroller fill whatever height the bar leaves.
        page.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        page.requestApplyInsets();
        return content;
    }

    /**Rounded display face, in the page's label ink.*/
    private TextView roundedTitle(String title, int size) {
        TextView view = IosUi.weighted(this, title, size, IosUi.label(), 700);
        view.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
        return view;
    }

    /**Section heading, 17pt semibold.*/
    private TextView heading(String title) {
        return IosUi.weighted(this, title, 17, IosUi.label(), 600);
    }

    /**
     * Children fill the container's width and wrap their height, and topDp is converted to pixels
     * for the top margin.
     */
    private void addTo(LinearLayout container, View child, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(topDp);
        container.addView(child, lp);
    }

    private void build() {
        // store is null only when it could not be opened; nothing is drawn then.
        if (store == null) return;
        try {
            if (companion) { buildCompanion(); return; }
            LinearLayout page = scaffold(L10n.t("支持练琴搭子"));
            TextView hero = roundedTitle(L10n.t("给热爱，加一点糖"), 28);
            hero.setGravity(Gravity.CENTER);
            addTo(page, hero, 14);

            int count = 0;
            // Counts chosen genres for the counter and for the three-genre cap that dims the chips
            // below.
            for (String genre : CompanionStore.GENRES) if (store.chosen(genre)) count++;
            LinearLayout header = row();
            header.setGravity(Gravity.BOTTOM);
            header.addView(heading(L10n.t("你的音乐口味")), new LinearLayout.LayoutParams(0, -2, 1));
            TextView counter = IosUi.text(this, L10n.t("已选 {0}/3").replace("{0}", Integer.toString(count)), 15, IosUi.secondary(), false);
            counter.setTag("support.genreCount");
            LinearLayout.LayoutParams counterLp = new LinearLayout.LayoutParams(-2, -2);
            counterLp.leftMargin = dp(8);
            header.addView(counter, counterLp);
            addTo(page, header, 26);

            // Capsule chips; selected ones get an apricot wash, stroke and checkmark.
            ChipFlow chips = new ChipFlow(this, dp(8));
            for (int i = 0; i < CompanionStore.GENRES.length; i++) {
                String genre = CompanionStore.GENRES[i];
                boolean selected = store.chosen(genre);
                // Once three genres are chosen, every unchosen chip is dimmed and gets no press
                // handler, so only deselecting is possible until the count drops.
                boolean dimmed = !selected && count >= 3;
                LinearLayout chip = row();
                chip.setGravity(Gravity.CENTER_VERTICAL);
                chip.setPadding(dp(14), dp(9), dp(14), dp(9));
                chip.setMinimumHeight(dp(44));
                GradientDrawable capsule = new GradientDrawable();
                capsule.setCornerRadius(dp(999));
                // Keeps the accent's RGB and sets alpha 0x1C to give a faint wash; the same tint
                // marks the selected payment tile.
                capsule.setColor(selected ? (apricot() & 0x00FFFFFF) | 0x1C000000 : IosUi.cardBg());
                if (selected) capsule.setStroke(dp(1.5f), apricot());
                chip.setBackground(capsule);
                if (selected) {
                    IosUi.Sym mark = new IosUi.Sym(this, "checkmark", apricot());
                    mark.weight(2f);
                    LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(dp(12), dp(12));
                    markLp.rightMargin = dp(5);
                    chip.addView(mark, markLp);
                }
                chip.addView(IosUi.weighted(this, L10n.t(CompanionStore.LABELS[i]), 15, selected ? apricot() : IosUi.label(), 500),
                        new LinearLayout.LayoutParams(-2, -2));
                IosUi.describe(chip, L10n.t(CompanionStore.LABELS[i]));
                chip.setSelected(selected);
                chip.setTag("support.genre." + genre);
                chip.setAlpha(dimmed ? 0.4f : 1);
                // Chips are not pressable while a payment is busy, so genres cannot change
                // mid-purchase.
                if (!dimmed && !SupportPayments.get().busy) IosUi.press(chip, () -> {
                    // toggle persists the choice and the full rebuild refreshes the counter, the
                    // dimming and the checkmarks together.
                    try { store.toggle(genre); build(); } catch (Exception e) { message(e.getMessage()); }
                });
                chips.addView(chip, new ViewGroup.LayoutParams(-2, -2));
            }
            addTo(page, chips, 13);

            addTo(page, heading(L10n.t("评分支持")), 26);
            TextView rate = paymentAction(L10n.t("通过应用市场支持"), true);
            rate.setTag("support.rate");
            IosUi.press(rate, this::openPlayStore);
            addTo(page, rate, 12);

            addTo(page, heading(L10n.t("分享，也是一份支持")), 26);
            LinearLayout shareChip = row();
            shareChip.setGravity(Gravity.CENTER);
            shareChip.setPadding(dp(12), dp(15), dp(12), dp(15));
            shareChip.setBackground(IosUi.shape(this, SUPPORT_BUTTON, 40));
            shareChip.setMinimumHeight(dp(52));
            shareChip.addView(new IosUi.Sym(this, "square.and.arrow.up", -1), new LinearLayout.LayoutParams(dp(18), dp(18)));
            TextView shareTitle = IosUi.text(this, L10n.t("分享支持"), 17, -1, false);
            LinearLayout.LayoutParams shareTitleLp = new LinearLayout.LayoutParams(-2, -2);
            shareTitleLp.leftMargin = dp(6);
            shareChip.addView(shareTitle, shareTitleLp);
            IosUi.describe(shareChip, L10n.t("分享支持"));
            shareChip.setTag("support.share");
            // While a payment is busy, the share chip is dimmed and has no handler.
            if (!SupportPayments.get().busy) IosUi.press(shareChip, this::share);
            else shareChip.setAlpha(0.4f);
            addTo(page, shareChip, 12);

            // The confirm button appears only while the store reports a share as awaiting
            // confirmation, giving the user a manual way to claim it.
            if (store.awaiting()) {
                addTo(page, IosUi.text(this, L10n.t("未收到分享完成确认。如果你已发送，请点下方按钮领取支持权益。"), 13, IosUi.secondary(), false), 12);
                TextView confirm = IosUi.text(this, L10n.t("已完成分享，领取权益"), 17, IosUi.accent(), false);
                confirm.setGravity(Gravity.CENTER);
                confirm.setPadding(dp(12), dp(14), dp(12), dp(14));
                confirm.setBackground(IosUi.shape(this, IosUi.accentSoft(0.12f), 40));
                confirm.setTag("support.confirmShare");
                IosUi.describe(confirm, L10n.t("已完成分享，领取权益"));
                IosUi.press(confirm, () -> {
                    // Confirms first, then opens the companion page as a new activity, then
                    // rebuilds this page so the confirm button goes away when the user comes back.
                    try { store.confirmShare(); startActivity(new Intent(this, SupportActivity.class).putExtra("companion", true)); build(); }
                    catch (Exception e) { message(e.getMessage()); }
                });
                addTo(page, confirm, 8);
            }

            addTo(page, heading(L10n.t("打赏支持")), 26);
            paymentSection(page);
            // The link to today's companion only appears once the store has an artist assigned.
            if (store.artist() != null) {
                TextView artist = IosUi.text(this, L10n.t("今日音乐伙伴"), 17, IosUi.accent(), false);
                artist.setPadding(0, dp(10), 0, dp(10));
                IosUi.press(artist, () -> startActivity(new Intent(this, SupportActivity.class).putExtra("companion", true)));
                addTo(page, artist, 16);
            }
            TextView rules = IosUi.text(this, L10n.t("音乐伙伴规则"), 15, IosUi.accent(), false);
            rules.setPadding(0, dp(10), 0, dp(10));
            IosUi.press(rules, this::rules);
            addTo(page, rules, 8);
        } catch (Exception e) { message(e.getMessage()); }
    }

    private void paymentSection(LinearLayout page) throws Exception {
        SupportPayments payments = SupportPayments.get();
        // The three product states are mutually exclusive: a loading notice, a retry button when
        // the list is empty, or the tile grid.
        if (payments.loading) addTo(page, IosUi.text(this, L10n.t("正在获取支持档位…"), 13, IosUi.secondary(), false), 12);
        else if (payments.products.length() == 0) {
            TextView retry = paymentAction(L10n.t("重新获取支持档位"), false);
            retry.setTag("support.reload");
            IosUi.press(retry, payments::loadProducts);
            addTo(page, retry, 12);
        } else {
            // Falls back to one column at large font scales so prices do not wrap inside narrow
            // tiles.
            int columns = getResources().getConfiguration().fontScale > 1.3f ? 1 : 2;
            // Ceiling division for the row count: 5 products in 2 columns give (5 + 1) / 2 = 3
            // rows, and the last row holds one tile.
            for (int rowIndex = 0; rowIndex < (payments.products.length() + columns - 1) / columns; rowIndex++) {
                LinearLayout rowView = row(); rowView.setBaselineAligned(false);
                for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
                    int index = rowIndex * columns + columnIndex;
                    if (index >= payments.products.length()) break;
                    JSONObject product = payments.products.getJSONObject(index);
                    String productID = product.getString("productId");
                    // Takes the tier from the last two characters of the product ID, so an ID
                    // ending in "03" maps to index 2 of the glyph and label tables. IDs must end
                    // in 01 to 06; anything else throws, and build()'s catch shows the error.
                    int tier = Integer.parseInt(productID.substring(productID.length() - 2)) - 1;
                    boolean selected = productID.equals(selectedID);
                    LinearLayout tile = column();
                    tile.setPadding(dp(16), dp(16), dp(16), dp(16));
                    GradientDrawable card = IosUi.shape(this, selected ? (apricot() & 0x00FFFFFF) | 0x1C000000 : IosUi.cardBg(), 21);
                    if (selected) card.setStroke(dp(1.5f), apricot());
                    tile.setBackground(card);
                    LinearLayout top = row();
                    String[] glyphs = {"heart", "cup.and.saucer", "birthday.cake", "music.note", "sun.max", "sparkles"};
                    top.addView(new IosUi.Sym(this, glyphs[tier], selected ? apricot() : IosUi.label()), new LinearLayout.LayoutParams(dp(24), dp(24)));
                    top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                    if (selected) top.addView(new IosUi.Sym(this, "checkmark.circle.fill", apricot()), new LinearLayout.LayoutParams(dp(18), dp(18)));
                    tile.addView(top);
                    String[] labels = {"轻轻支持", "请喝咖啡", "请吃甜点", "一段开发时光", "添一份动力", "特别的心意"};
                    String tierName = L10n.t(labels[tier]);
                    addTo(tile, IosUi.weighted(this, tierName, 15, selected ? apricot() : IosUi.label(), 500), 12);
                    String price;
                    // Play tiers carry the store's formatted price; Alipay tiers carry amountFen.
                    if ("google_play".equals(BuildConfig.PAYMENT_CHANNEL)) {
                        price = product.getString("formattedPrice");
                    } else {
                        // The price is formatted from amountFen as yuan in the device's first
                        // locale; for example 600 fen becomes 6.0 and prints as a CNY amount.
                        NumberFormat currency = NumberFormat.getCurrencyInstance(getResources().getConfiguration().getLocales().get(0));
                        currency.setCurrency(Currency.getInstance("CNY"));
                        price = currency.format(product.getInt("amountFen") / 100.0);
                    }
                    addTo(tile, IosUi.weighted(this, price, 24, selected ? apricot() : IosUi.label(), 700), 8);
                    tile.setTag("support.tier." + tier); tile.setSelected(selected);
                    IosUi.describe(tile, tierName + " " + price);
                    // Tapping a tile only records the selection and rebuilds; the purchase itself
                    // starts from the button at the bottom.
                    if (!payments.busy) IosUi.press(tile, () -> { selectedID = productID; build(); });
                    else tile.setAlpha(.4f);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                    // Inner edges get 5dp each so adjacent tiles sit 10dp apart, while the outer
                    // edges stay flush with the content padding.
                    lp.setMargins(columnIndex == 0 ? 0 : dp(5), 0, columnIndex == columns - 1 ? 0 : dp(5), 0);
                    rowView.addView(tile, lp);
                } addTo(page, rowView, 10);
            }
        }
        JSONObject pending = payments.pending();
        if (pending != null) {
            TextView check = paymentAction(L10n.t("核对打赏结果"), false);
            check.setTag("support.checkPurchase"); check.setEnabled(!payments.busy);
            if (!payments.busy) IosUi.press(check, payments::recover);
            addTo(page, check, 14);
            // A pending record without a channel counts as alipay. The resume action is only offered
            // for the current channel, and only when no purchase token has been recorded yet.
            if (BuildConfig.PAYMENT_CHANNEL.equals(pending.optString("channel", "alipay")) && !pending.has("purchaseToken")) {
                TextView resume = paymentAction(L10n.t("继续这次打赏"), false);
                resume.setTag("support.resumePurchase"); resume.setEnabled(!payments.busy);
                if (!payments.busy) IosUi.press(resume, () -> payments.payPending(this));
                addTo(page, resume, 8);
            }
            // Any other channel gets the switch action instead, keeping the pending record.
            if (!BuildConfig.PAYMENT_CHANNEL.equals(pending.optString("channel", "alipay"))) {
                TextView switchChannel = paymentAction(L10n.t("保留记录，切换支持方式"), false);
                switchChannel.setTag("support.switchChannel"); switchChannel.setEnabled(!payments.busy);
                if (!payments.busy) IosUi.press(switchChannel, payments::switchPaymentChannel);
                addTo(page, switchChannel, 8);
            }
        }
        if (payments.notice != null) {
            TextView status = IosUi.text(this, payments.notice, 13, IosUi.secondary(), false);
            status.setTag("support.status");
            addTo(page, status, 14);
        }
        JSONObject selected = null;
        // Resolves selectedID against the currently loaded products. A remembered ID that is not
        // in the list leaves selected null, which keeps the purchase button disabled.
        for (int i = 0; i < payments.products.length(); i++) {
            JSONObject product = payments.products.getJSONObject(i);
            if (product.getString("productId").equals(selectedID)) selected = product;
        }
        boolean enabled = selected != null && payments.canPurchase();
        TextView purchase = paymentAction(L10n.t(payments.busy ? "正在确认打赏…" : "打赏支持"), true);
        purchase.setTag("support.purchase"); purchase.setEnabled(enabled); purchase.setAlpha(enabled ? 1 : .4f);
        if (enabled) {
            // Copies the result into an effectively final local so the lambda can capture it.
            JSONObject choice = selected;
            IosUi.press(purchase, () -> payments.purchase(this, choice));
        }
        addTo(page, purchase, 18);
    }

    private TextView paymentAction(String label, boolean primary) {
        // -1 is opaque white; primary buttons use white ink on the solid support color, and
        // secondary ones use accent ink on a soft accent fill.
        int ink = primary ? -1 : IosUi.accent();
        TextView view = IosUi.weighted(this, label, 17, ink, 600);
        view.setGravity(Gravity.CENTER);
        // Identifies the retry action by comparing the translated label, so callers must pass
        // labels through L10n.t exactly as these comparisons do.
        boolean refresh = label.equals(L10n.t("重新获取支持档位"));
        view.setMinimumHeight(dp(refresh ? 67 : primary ? 54 : 48));
        view.setPadding(dp(14), dp(14), dp(14), dp(14));
        view.setBackground(IosUi.shape(this, primary ? SUPPORT_BUTTON : IosUi.accentSoft(0.12f), 40));
        // Known actions get a glyph: leading, or trailing for the heart.
        final String glyph = refresh ? "arrow.clockwise" : label.equals(L10n.t("通过应用市场支持")) ? "star.fill"
                : label.equals(L10n.t("打赏支持")) ? "heart.fill" : null;
        if (glyph != null) {
            // A minimal drawable that scales the glyph's 24-unit drawing space to its bounds;
            // alpha and color filter go to the paint so the text view can tint or fade it.
            Drawable icon = new Drawable() {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override public void draw(Canvas canvas) {
                    canvas.save();
                    canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
                    IosUi.Sym.draw(canvas, glyph, ink, 1.8f, paint);
                    canvas.restore();
                }
                @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
                @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
                @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            };
            int size = dp(20);
            icon.setBounds(0, 0, size, size);
            String source = glyph.equals("heart.fill") ? label + "  " + '\uFFFC' : '\uFFFC' + "  " + label;
            SpannableString span = new SpannableString(source);
            int at = glyph.equals("heart.fill") ? span.length() - 1 : 0;
            span.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(span);
        }
        IosUi.describe(view, label);
        return view;
    }

    private void openPlayStore() {
        // Tries the store app first by restricting the intent to its package, falls back to any
        // browser for the web listing, and only then reports failure.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garretro.takeandjam")).setPackage("com.android.vending")); }
        catch (ActivityNotFoundException e) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.garretro.takeandjam"))); }
            catch (ActivityNotFoundException unavailable) { message(L10n.t("暂时无法打开评分页面。")); }
        }
    }

    private void buildCompanion() throws Exception {
        LinearLayout content = scaffold(L10n.t("今日音乐伙伴"));
        content.setPadding(dp(24), dp(24), dp(24), dp(32));

        CompanionBadge avatar = new CompanionBadge(this);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(156), dp(156));
        avatarLp.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(avatar, avatarLp);
        // The tap pops the avatar to 1.1× and tilts it -5° over 100 ms, then eases it back over
        // 250 ms, with a haptic tick.
        ParityUi.action(avatar, L10n.t("和音乐伙伴打个招呼"), () -> {
            avatar.animate().scaleX(1.1f).scaleY(1.1f).rotation(-5).setDuration(100)
                    .withEndAction(() -> avatar.animate().scaleX(1f).scaleY(1f).rotation(0).setDuration(250));
            avatar.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        });

        JSONObject artist = store.artist();
        TextView title = roundedTitle(artist == null ? L10n.t("今天，也有音乐陪你") : store.name(artist), 34);
        title.setGravity(Gravity.CENTER);
        addTo(content, title, 24);

        if (artist != null) {
            ArrayList<String> labels = new ArrayList<>();
            JSONArray genres = artist.getJSONArray("genres");
            // Labels follow the order of the artist's own genre list; genres not found in
            // CompanionStore.GENRES are skipped without error.
            for (int index = 0; index < genres.length(); index++)
                for (int entry = 0; entry < CompanionStore.GENRES.length; entry++)
                    if (CompanionStore.GENRES[entry].equals(genres.getString(index))) labels.add(L10n.t(CompanionStore.LABELS[entry]));
            TextView styles = IosUi.text(this, TextUtils.join(" · ", labels), 15, IosUi.secondary(), false);
            styles.setGravity(Gravity.CENTER);
            addTo(content, styles, 24);
        }

        JSONObject daily = store.daily();
        LinearLayout quote = column();
        quote.setPadding(dp(25), dp(25), dp(25), dp(25));
        quote.setBackground(IosUi.shape(this, IosUi.cardBg(), 28));
        LinearLayout quoteTitle = row();
        quoteTitle.addView(new IosUi.Sym(this, "sun.max", apricot()), new LinearLayout.LayoutParams(dp(14), dp(14)));
        TextView quoteLabel = IosUi.weighted(this, L10n.t("今日音乐寄语"), 12, apricot(), 600);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, -2);
        labelLp.leftMargin = dp(5);
        quoteTitle.addView(quoteLabel, labelLp);
        quote.addView(quoteTitle);
        TextView line = IosUi.weighted(this, store.message(daily), 22, IosUi.label(), 500);
        line.setLineSpacing(dp(8), 1f);
        line.setTag("companion.message");
        addTo(quote, line, 20);
        JSONObject source = daily.optJSONObject("source");
        if (source != null) {
            // Mark the quote as translated when it isn't in the app language.
            boolean translated = !AppSettings.language(this).startsWith(source.optString("language"));
            TextView speaker = IosUi.text(this, L10n.t("本人原话（节选）") + " · " + source.optString("speaker")
                    + (translated ? " · " + L10n.t("译文") : ""), 12, IosUi.secondary(), false);
            speaker.setTag("companion.attribution");
            addTo(quote, speaker, 20);
            Uri link = Uri.parse(source.optString("url"));
            // The source link is only offered for https URIs with a host; any other scheme gets
            // the attribution line without a link.
            if ("https".equals(link.getScheme()) && link.getHost() != null) {
                TextView open = IosUi.text(this, L10n.t("查看出处：") + source.optString("title"), 12, IosUi.accent(), false);
                open.setTag("companion.source");
                IosUi.press(open, () -> startActivity(new Intent(Intent.ACTION_VIEW, link)));
                addTo(quote, open, 8);
            }
        } else {
            // Without a source, the attribution says whether the line is a generic practice tip
            // (no artist) or an original message inspired by the artist's style.
            TextView attribution = IosUi.text(this, L10n.t(artist == null ? "原创练习提示。" : "原创寄语 · 灵感来自音乐风格，非本人原话。"), 12, IosUi.secondary(), false);
            attribution.setTag("companion.attribution");
            addTo(quote, attribution, 20);
        }
        addTo(content, quote, 24);
        TextView note = IosUi.text(this, L10n.t("今天这一句，慢慢练就好。"), 12, IosUi.secondary(), false);
        note.setGravity(Gravity.CENTER);
        addTo(content, note, 24);
    }

    private void rules() {
        try {
            StringBuilder sb = new StringBuilder(L10n.t("所有候选等概率，与你选择的金额无关。多于一位候选时会排除当前伙伴；未选风格或无匹配时使用全部可用伙伴。"));
            sb.append("\n\n").append(L10n.t("每次确认支持后只保留一位当前伙伴，没有等级、收藏墙或功能差异。每天一条寄语，同一天反复打开不会刷新。"));
            sb.append("\n\n").append(L10n.t("分享与打赏奖励相同。每次完成分享流程均可更换伙伴，没有次数限制；无需核验最终发布。"));
            sb.append("\n\n").append(L10n.t("音乐伙伴是支持后的随机小彩蛋，不代表本人推荐或合作。本人原话附出处，译文会注明；原创寄语会标注为非本人原话。"));
            ArrayList<JSONObject> candidates = store.candidates();
            // Prints the candidate count after a fixed "1 /", then one candidate name per line.
            sb.append("\n\n").append(L10n.t("候选音乐伙伴")).append(" · 1 / ").append(candidates.size());
            for (JSONObject candidate : candidates) sb.append("\n").append(store.name(candidate));
            message(sb.toString());
        } catch (Exception e) { message(e.getMessage()); }
    }

    private void share() {
        try {
            File directory = new File(getCacheDir(), "playlist-share");
            // Creates the cache subfolder on demand and fails with an IOException when it neither
            // exists nor can be created.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法生成分享图片");
            // A random file name keeps each share from overwriting an image another app may still
            // be reading.
            File image = new File(directory, UUID.randomUUID() + ".png");
            Bitmap bitmap = shareCard();
            // The finally block recycles the bitmap even when writing the PNG throws.
            try (FileOutputStream stream = new FileOutputStream(image)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); }
            finally { bitmap.recycle(); }
            // The content URI uses the package name plus ".playlist-image" as its authority and
            // the file name as its path; the provider serving that authority must be able to find
            // the file in this cache folder.
            Uri uri = Uri.parse("content://" + getPackageName() + ".playlist-image/" + image.getName());
            Intent receipt = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Also setting the URI as ClipData lets the read grant flag reach the app picked in
            // the chooser.
            receipt.setClipData(ClipData.newUri(getContentResolver(), "TakeAndJam", uri));
            startActivityForResult(Intent.createChooser(receipt, L10n.t("分享支持")), 701);
        } catch (Exception e) { message(e.getMessage()); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any result for request 701 marks a share as begun, whatever the result code, then
        // rebuilds so the page reflects the store's new share state.
        if (request == 701) try { store.beganShare(); build(); } catch (Exception e) { message(e.getMessage()); }
    }

    private Bitmap shareCard() throws Exception {
        // Fixed 960×1120 canvas: the 200px icon at x 380 to 580 and the 320px QR code at x 320 to
        // 640 are both centred on the 480px midline.
        Bitmap source = Bitmap.createBitmap(960, 1120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        canvas.drawColor(0xFFFFF7EB);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.save();
        Path mask = new Path();
        mask.addRoundRect(new RectF(380, 72, 580, 272), 44, 44, Path.Direction.CW);
        // Clipping to a rounded rect with 44px corners rounds the icon's corners; save and restore
        // limit the clip to the icon.
        canvas.clipPath(mask);
        canvas.drawBitmap(IosArtwork.load(this, "ShareAppIcon"), null, new RectF(380, 72, 580, 272), paint);
        canvas.restore();
        drawText(canvas, L10n.t("练琴搭子"), 60, 305, 840, 52, true, Color.BLACK);
        drawText(canvas, L10n.t("最近在用练琴搭子：调音、节拍、录音，再来一段 Jam。分享给同样喜欢音乐的你。"), 100, 408, 760, 30, false, Color.BLACK);
        // The 320×320 matrix includes a 4-module quiet zone, so the white backing rect below
        // covers exactly the code area.
        BitMatrix matrix = new QRCodeWriter().encode("https://app.example/takeandjam", BarcodeFormat.QR_CODE, 320, 320, Map.of(EncodeHintType.MARGIN, 4, EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M));
        paint.setColor(Color.WHITE); canvas.drawRect(320, 672, 640, 992, paint); paint.setColor(Color.BLACK);
        // Paints each dark cell as a 1×1 rect, mapping matrix cell (x, y) to canvas pixel (320 +
        // x, 672 + y).
        for (int y = 0; y < 320; y++) for (int x = 0; x < 320; x++) if (matrix.get(x, y)) canvas.drawRect(320 + x, 672 + y, 321 + x, 673 + y, paint);
        drawText(canvas, "app.example/takeandjam", 60, 1020, 840, 24, false, Color.DKGRAY);
        // The bitmap is returned to share(), which recycles it after writing.
        return source;
    }
    /**
     * Wraps the text to the given width and centres each line within it; y is the top of the text
     * block, not a baseline.
     */
    private void drawText(Canvas canvas, String text, int x, int y, int width, int size, boolean bold, int color) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG); paint.setTextSize(size); paint.setColor(color); paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore();
    }

    @Override boolean ios() { return true; }

    /**Wraps variable-width chips and reports its full wrapped height.*/
    static final class ChipFlow extends ViewGroup {
        private final int gap;
        ChipFlow(Context context, int gap) { super(context); this.gap = gap; }

        /**
         * Places chips left to right and starts a new row when the next one would pass the
         * available width. Example with width 300, gap 8 and chips 120, 120, 100: the first two
         * share a row ending at 248, and the third would end at 356, so it moves down by the row
         * height plus 8.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
            int x = 0, y = 0, rowHeight = 0, used = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                // Children are capped at the row width, and their height is left unconstrained so
                // they report their natural size.
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
                // The x > 0 test keeps a chip that is wider than the row from wrapping forever; it
                // simply takes a row of its own.
                if (x > 0 && x + childWidth > width) { x = 0; y += rowHeight + gap; rowHeight = 0; }
                // used records the right edge before the trailing gap is added, so the widest row
                // is reported without extra space.
                used = Math.max(used, x + childWidth);
                rowHeight = Math.max(rowHeight, childHeight);
                x += childWidth + gap;
            }
            // Only an unspecified width makes the view shrink to its widest row; otherwise it
            // takes the full width offered.
            int measuredWidth = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? used + getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthSpec);
            setMeasuredDimension(measuredWidth, resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightSpec));
        }

        /**
         * Repeats onMeasure's wrapping rule exactly, using the measured child sizes, so the
         * positions match the height already reported.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left - getPaddingLeft() - getPaddingRight();
            int x = 0, y = 0, rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
                if (x > 0 && x + childWidth > width) { x = 0; y += rowHeight + gap; rowHeight = 0; }
                child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + childWidth, getPaddingTop() + y + childHeight);
                rowHeight = Math.max(rowHeight, childHeight);
                x += childWidth + gap;
            }
        }
    }
}
