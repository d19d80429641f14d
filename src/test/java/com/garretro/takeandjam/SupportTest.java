/*
 * Tests of the support part's jobs, each run from its page against the stand-ins on loopback
 * (stubs/server/stubs/SupportServers.java): the support page's tiers, rating link and a tip that
 * comes back unpaid, a pending tip of either channel switched or resumed from the page so that a
 * new one can start, sharing for the companion, the update page's check, download, cancel and
 * signer refusal, a resource pack's download with pause and resume from Settings, and the
 * crash-diagnostics consent from a first start to the privacy page's switch. Then the rules they
 * rest on: SupportApi's checks, the SHA-256 refusal of a download and the update feed's version rules.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;
import stubs.SupportServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.garretro.takeandjam.TestUi.click;
import static com.garretro.takeandjam.TestUi.clickText;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public final class SupportTest {
    private Application app;
    private StubServer server;

    /**
     * The log is cleared so each test asserts only on its own requests.
     */
    @Before public void setUp() throws Exception {
        server = stubs.Servers.startAll();
        server.clearLog();
        app = RuntimeEnvironment.getApplication();
        // The app's singletons outlive a test in Robolectric's shared class loader.
        setStatic(ResourcePacks.class, "app", null);
        ResourcePacks.init(app);
        AppUpdates.state.release = null;
        AppUpdates.state.busy = false;
        setStatic(UpdateDelivery.class, "target", null);
        UpdateDelivery.message = "";
        UpdateDelivery.init(app);
    }

    // ---- jobs ----

    @Test public void supportPageLoadsTiersAndATipComesBackUnpaid() throws Exception {
        Activity page = Robolectric.buildActivity(SupportActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        // Tiers appear once the catalog has loaded in the background; tier 5 is taken as the sign
        // that the list is built.
        waitFor(() -> root.findViewWithTag("support.tier.5") != null);
        // The tiers carry Play's prices (the server names them, Play prices them).
        ArrayList<View> price = new ArrayList<>();
        // The price text comes from the billing client, so finding exactly one view with it inside
        // tier 1 shows the price reached that tile.
        root.findViewWithTag("support.tier.1").findViewsWithText(price, "$1.99", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, price.size());
        click(root, "support.rate");
        // Rating opens the store's details page for this package.
        assertEquals("market://details?id=com.garretro.takeandjam", shadowOf(page).getNextStartedActivity().getDataString());
        tipComesBackUnpaid(root);
    }

    @Test public void checkingAndSwitchingKeepTheAlipayRecord() throws Exception {
        // A tip left pending by the Alipay version of the app.
        CompanionStore store = new CompanionStore(app);
        // beginPayment saves a pending record whose requestId forms the order's path on the
        // server.
        JSONObject pending = store.beginPayment("support_tier_02", 600);
        String order = "support.example/payments/v1/orders/" + pending.getString("requestId");
        Activity page = Robolectric.buildActivity(SupportActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        // With a record from the other payment channel the page offers check and switch, but not
        // resume.
        assertNull(root.findViewWithTag("support.resumePurchase"));
        click(root, "support.checkPurchase");
        waitFor(() -> !SupportPayments.get().busy);
        // The server never saw that order (404), so the record stays.
        assertTrue(server.log().contains("GET " + order));
        // The unknown order leaves the pending record untouched, with the same requestId.
        assertEquals(pending.getString("requestId"), store.pendingPayment().getString("requestId"));
        // Switching to this version's payment method closes it there and archives it here.
        click(root, "support.switchChannel");
        waitFor(() -> !SupportPayments.get().busy);
        // Switching closes the order on the server, clears the pending record and moves it to the
        // archive, while the page shows the matching status.
        assertTrue(server.log().contains("POST " + order + "/close"));
        assertNull(store.pendingPayment());
        assertEquals(pending.getString("requestId"), store.archivedAlipayPayments().getJSONObject(0).getString("requestId"));
        assertEquals(L10n.t("已保留原支付记录，可使用当前版本的支付方式继续支持。"),
                ((TextView) root.findViewWithTag("support.status")).getText().toString());
        // After the switch the page builds its tiers again, so a new tip can run.
        waitFor(() -> root.findViewWithTag("support.tier.5") != null);
        tipComesBackUnpaid(root);
    }

    @Test public void resumingAPlayTipLeftPendingCancelsIt() throws Exception {
        // The record purchase() writes before checkout, left by an app closed mid-checkout.
        CompanionStore store = new CompanionStore(app);
        // A pending record for the second product on the google_play channel, as purchase() writes
        // it before checkout.
        JSONObject pending = store.beginPayment(PlayBillingProvider.price(BillingClient.PRODUCTS.get(1)), "google_play");
        Activity page = Robolectric.buildActivity(SupportActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        waitFor(() -> root.findViewWithTag("support.tier.5") != null);
        // For a record of this version's channel the page offers resume, not switch.
        assertNull(root.findViewWithTag("support.switchChannel"));
        // Resuming orders it again; the checkout comes back cancelled and the record goes.
        click(root, "support.resumePurchase");
        waitFor(() -> !SupportPayments.get().busy);
        assertEquals(L10n.t("已取消支付。"), ((TextView) root.findViewWithTag("support.status")).getText().toString());
        assertNull(store.pendingPayment());
        // The cancel goes to the order with the same requestId as the record.
        assertTrue(server.log().contains("POST www.payments.example/takeandjam/payments/v1/google-play/orders/"
                + pending.getString("requestId") + "/cancel"));
        tipComesBackUnpaid(root);
    }

    @Test public void sharingUnlocksTheCompanionAndTheHomeBadge() throws Exception {
        Activity page = Robolectric.buildActivity(SupportActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        click(root, "support.share");
        // Share starts a chooser for a result. The wrapped send intent's stream must be a PNG,
        // checked by its 4-byte signature.
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream png = app.getContentResolver().openInputStream(image)) {
            byte[] head = new byte[4];
            assertEquals(4, png.read(head));
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        }
        // Returning RESULT_OK from the chooser and then confirming unlocks the companion, so an
        // artist is now stored.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, null);
        click(root, "support.confirmShare");
        assertNotNull(new CompanionStore(app).artist());
        Intent companion = shadowOf(page).getNextStartedActivity();
        // The next activity is a SupportActivity for the companion; its message view must have
        // text, and the home page then shows the daily note badge.
        Activity daily = Robolectric.buildActivity(SupportActivity.class, companion).setup().get();
        TextView message = daily.getWindow().getDecorView().findViewWithTag("companion.message");
        assertFalse(message.getText().toString().isEmpty());
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(home.getWindow().getDecorView().findViewWithTag("homeDailyNote"));
    }

    @Test public void updateCheckDownloadCancelAndSignerRefusal() throws Exception {
        ActivityController<AppUpdateActivity> controller = Robolectric.buildActivity(AppUpdateActivity.class).setup();
        AppUpdateActivity page = controller.get();
        View root = page.getWindow().getDecorView();
        ((Switch) root.findViewWithTag("update.automaticChecks")).performClick();
        assertFalse(app.getSharedPreferences("app-updates", Context.MODE_PRIVATE).getBoolean("automaticChecks", true));
        click(root, "update.check");
        // A manual check still runs with automatic checks off; the status for the installed
        // version becomes AVAILABLE, and the notes start with the offered version.
        waitFor(() -> AppUpdates.state.status(AppUpdates.installed()) == AppUpdateCore.Status.AVAILABLE);
        assertTrue(((TextView) root.findViewWithTag("update.notes")).getText().toString().startsWith(SupportServers.VERSION));
        // Download, cancelled through the service before its worker starts.
        clickText(root, L10n.t("下载更新"));
        // Robolectric only records the service start, so a copy of that intent with the cancel
        // action goes to a fresh service before any worker runs, leaving delivery idle with the
        // cancel message.
        Intent started = shadowOf(page).getNextStartedService();
        Robolectric.buildService(AppUpdateDownloadService.class, new Intent(started).setAction("cancel")).create().startCommand(0, 1);
        assertEquals("下载已取消，可重新下载", UpdateDelivery.message);
        assertFalse(UpdateDelivery.busy());
        // Again to the end: the APK made here carries no signer certificates (it is not signed with
        // the app's key), so reading it with its signers fails and validation refuses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        clickText(root, L10n.t("重试下载"));
        // The retry's start intent runs in a real service this time: the whole file arrives, is
        // refused by the signer check, and is deleted.
        Robolectric.buildService(AppUpdateDownloadService.class, shadowOf(page).getNextStartedService()).create().startCommand(0, 2);
        waitFor(() -> !UpdateDelivery.busy());
        assertEquals("安装包校验失败，请重新下载", UpdateDelivery.message);
        // Every byte the release declares was received, so the refusal came after a complete
        // download.
        assertEquals(AppUpdates.state.release.bytes(), UpdateDelivery.received);
        assertFalse(UpdateDelivery.file(app).exists());
        assertTrue(server.log().contains("GET dl.downloads.example/takeandjam/android/takeandjam-" + SupportServers.VERSION + ".apk"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Ignoring stores the offered versionCode in the mainland preferences, and the update dot
        // then goes away.
        click(root, "update.ignore");
        assertEquals(SupportServers.VERSION_CODE, app.getSharedPreferences("app-updates-android-mainland", Context.MODE_PRIVATE).getInt("ignored", 0));
        assertFalse(AppUpdates.dot());
    }

    @Test public void resourcePackDownloadsWithPauseAndResumeFromSettings() throws Exception {
        ResourcePacks.Pack pack = ResourcePacks.Pack.INSTRUMENT_SOUNDS;
        assertEquals(ResourcePacks.State.MISSING, ResourcePacks.snapshot(ResourcePacks.Pack.SCORE_OCR).state());
        Activity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        String action = "settings.resourcePack." + pack.id + ".action";
        // RANGES records each download request's range in order: after clearing it, index 0 is the
        // first request, logged as "-", and index 1 the resumed one with a bytes= range.
        SupportServers.RANGES.clear();
        // One action button starts, pauses and resumes the download, and its label follows the
        // state.
        click(root, action);
        // Pausing only after some bytes have arrived leaves a partial file for the resume to
        // continue from.
        waitFor(() -> ResourcePacks.snapshot(pack).downloaded() > 0);
        click(root, action);
        waitFor(() -> !ResourcePacks.busy(pack));
        ResourcePacks.Snapshot paused = ResourcePacks.snapshot(pack);
        assertEquals(ResourcePacks.State.PAUSED, paused.state());
        assertTrue(paused.downloaded() < paused.total());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(L10n.t("继续下载"), ((TextView) root.findViewWithTag(action)).getText().toString());
        click(root, action);
        waitFor(() -> ResourcePacks.installed(pack));
        // The second request resumed from the partial file.
        assertEquals("-", SupportServers.RANGES.get(0));
        assertTrue(SupportServers.RANGES.get(1).startsWith("bytes="));
        File file = ResourcePacks.file(pack, "instrument-sounds.bin");
        // The installed file must equal, byte for byte, the content generated for that name at
        // 196,608 bytes.
        assertArrayEquals(SupportServers.content("instrument-sounds.bin", 196_608), Files.readAllBytes(file.toPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Once the pack is installed, after the page refreshes, its action button is no longer
        // shown.
        assertFalse(root.findViewWithTag(action).isShown());
    }

    @Test public void firstStartOffersCrashDiagnosticsAndThePrivacySwitchChangesIt() throws Exception {
        // The offer is static and outlives a test in Robolectric's shared class loader.
        setStatic(CrashDiagnostics.class, "initialOffer", null);
        File optIn = new File(app.getNoBackupFilesDir(), "crash-diagnostics-opt-in-mainland");
        File declined = new File(app.getNoBackupFilesDir(), "crash-diagnostics-declined-mainland");
        // A first start: the home page offers the consent once it has focus; the decline is kept.
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFile() && !optIn.exists() && !offer.isShowing());
        // The next start offers nothing; its Settings → 隐私与致谢 switch shows the choice.
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The latest dialog is still the first one, so the second start showed no new offer.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        ArrayList<View> found = new ArrayList<>();
        // The settings entry on the home page is found by its content description.
        home.getWindow().getDecorView().findViewsWithText(found, L10n.t("设置"), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        clickText(settings.getWindow().getDecorView(), L10n.t("隐私与致谢"));
        Activity privacy = Robolectric.buildActivity(InfoActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        Switch toggle = privacy.getWindow().getDecorView().findViewWithTag("settings.crashDiagnostics");
        assertFalse(toggle.isChecked());
        // Turning it on asks first; the next launch then starts the SDK stand-in with its cache.
        toggle.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(optIn.isFile() && toggle.isChecked());
        // With opt-in, startAtLaunch writes a scope file into the SDK's cache directory; after
        // opting out, the next call removes that directory.
        CrashDiagnostics.startAtLaunch(app);
        File cache = new File(app.getFilesDir(), "apminsight");
        assertEquals("mainland:10001", new String(Files.readAllBytes(new File(cache, ".takeandjam-apmplus-scope").toPath())));
        // Turning it off saves at once, and the next launch drops the cache.
        toggle.performClick();
        assertTrue(!optIn.exists() && declined.isFile() && !toggle.isChecked());
        CrashDiagnostics.startAtLaunch(app);
        assertFalse(cache.exists());
    }

    // ---- rules ----

    @Test public void supportApiChecksCatalogsAndOrders() throws Exception {
        // Against the stand-in: six tiers, an order that stays unpaid, then closed.
        SupportApi api = new SupportApi();
        // Against the local server, the products list is read first so the order can reuse a real
        // amount.
        JSONArray products = api.products().getJSONArray("products");
        // The selection copies the third product's amount, so the created order's amount matches
        // what validate expects.
        JSONObject selected = new JSONObject().put("requestId", "00000000-0000-4000-8000-00000000000c")
                .put("productId", "support_tier_03").put("amountFen", products.getJSONObject(2).getLong("amountFen"));
        String token = "t".repeat(43);
        JSONObject order = api.create(token, selected);
        assertEquals("PENDING", order.getString("status"));
        assertFalse(order.getString("orderInfo").isEmpty());
        assertEquals("CLOSED", api.status(token, selected, true).getString("status"));
        // Catalogs: sandbox, five tiers, a string "enabled", a fractional amount.
        JSONObject good = new JSONObject(api.products().toString());
        refused(() -> new SupportApi(reply(new JSONObject(good.toString()).put("sandbox", true))).products());
        JSONObject five = new JSONObject(good.toString()); five.getJSONArray("products").remove(5);
        refused(() -> new SupportApi(reply(five)).products());
        refused(() -> new SupportApi(reply(new JSONObject(good.toString()).put("enabled", "true"))).products());
        JSONObject fraction = new JSONObject(good.toString()); fraction.getJSONArray("products").getJSONObject(0).put("amountFen", 12.5);
        refused(() -> new SupportApi(reply(fraction)).products());
        // Orders: another amount, a PAID without proof, an unknown status.
        JSONObject echo = new JSONObject(order.toString());
        // validate checks the server's echo against the selection; each altered echo must raise an
        // IOException.
        refused(() -> SupportApi.validate(new JSONObject(echo.toString()).put("amountFen", 1), selected));
        refused(() -> SupportApi.validate(new JSONObject(echo.toString()).put("status", "PAID"), selected));
        refused(() -> SupportApi.validate(new JSONObject(echo.toString()).put("status", "DONE"), selected));
        // HttpsTransport refuses a plain http base URL when it is constructed.
        try { new SupportApi.HttpsTransport("http://support.example/payments/"); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void downloadWithAnotherSha256IsRefusedAndDropped() throws Exception {
        String name = "score-ocr.bin";
        byte[] data = SupportServers.content(name, SupportServers.FILES.get(name));
        byte[] packed = SupportServers.gzip(data);
        File destination = new File(app.getFilesDir(), "check/" + name);
        // The artifact describes both the gzip download and the unpacked data. One of its two
        // SHA-256 values does not match the served bytes, so ensure must fail, and neither the
        // destination nor its partial file may remain.
        ResourceDownload.Artifact artifact = new ResourceDownload.Artifact(
                "https://downloads.example/res/android/score-ocr-0c120001/score-ocr.bin.gz",
                packed.length, "0".repeat(64), data.length, SupportServers.sha256(data), true, false);
        try {
            new ResourceDownload().ensure(artifact, destination, () -> false, (done, total, verifying) -> { });
            fail();
        } catch (IOException expected) {
            assertEquals("RESOURCE_HASH_MISMATCH", expected.getMessage());
        }
        assertFalse(destination.exists());
        assertFalse(ResourceDownload.partial(destination).exists());
    }

    @Test public void updateFeedVersionRules() {
        // The release is copied into a HashMap because Map.of is immutable, and with(...) copies
        // it again for each variant.
        Map<String, Object> release = new HashMap<>(Map.of("version", "0.4.28", "versionCode", 41,
                "url", AppUpdateCore.PLAY, "notes", Map.of("zh-Hans", "a", "zh-Hant", "a", "en", "a", "ja", "a", "ko", "a")));
        assertEquals(41, AppUpdateCore.release(release, "android-international").code());
        // Rejected versions: five parts, a prefixed letter, an empty part and a number instead of
        // a string; rejected codes: zero, a double, a string and a long past the int range.
        for (Object version : new Object[] {"1.2.3.4.5", "v1", "1..2", 1})
            assertRefused(with(release, "version", version), "android-international");
        for (Object code : new Object[] {0, 41.0, "41", 1L + Integer.MAX_VALUE})
            assertRefused(with(release, "versionCode", code), "android-international");
        // Mainland needs a pinned APK host, a size and a hash; international the store page.
        assertRefused(release, "android-mainland");
        Map<String, Object> apk = with(with(with(release, "url", "https://dl.downloads.example/a/b.apk"), "bytes", 9), "sha256", "a".repeat(64));
        assertEquals("https://dl.downloads.example/a/b.apk", AppUpdateCore.release(apk, "android-mainland").url());
        // A different host, or a path containing "..", is refused.
        assertRefused(with(apk, "url", "https://downloads.example/a/b.apk"), "android-mainland");
        assertRefused(with(apk, "url", "https://dl.downloads.example/a/../b.apk"), "android-mainland");
        // A feed with no entry for the channel throws MissingChannel rather than returning
        // nothing.
        try { AppUpdateCore.parse(Map.of("schemaVersion", 1, "channels", Map.of()), "android-mainland"); fail(); }
        catch (AppUpdateCore.MissingChannel expected) { }
        // Only a newer code is offered, and an ignored one shows no dot.
        AppUpdateCore.State state = new AppUpdateCore.State();
        // With 41 offered, an installed code of 40 sees AVAILABLE and 41 sees LATEST; once 41 is
        // ignored, no dot is shown for 40.
        state.success(AppUpdateCore.release(release, "android-international"), 1, 40);
        assertEquals(AppUpdateCore.Status.AVAILABLE, state.status(40));
        assertEquals(AppUpdateCore.Status.LATEST, state.status(41));
        assertTrue(state.dot(40));
        state.ignoredCode = 41;
        assertFalse(state.dot(40));
    }

    // ---- helpers ----

    /** A new tip from the page comes back cancelled: abandoned, nothing pending, no thanks, no companion. */
    private void tipComesBackUnpaid(View root) throws Exception {
        // Clearing the log makes the final check see only this tip's requests.
        server.clearLog();
        click(root, "support.tier.1");
        click(root, "support.purchase");
        // Both conditions must hold: payments idle and a cancel request logged.
        waitFor(() -> !SupportPayments.get().busy && server.log().stream().anyMatch(line -> line.endsWith("/cancel")));
        // One second of looper time lets the page show the cancelled status and close anything it
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(L10n.t("已取消支付。"), ((TextView) root.findViewWithTag("support.status")).getText().toString());
        assertNull(new CompanionStore(app).pendingPayment());
        assertNull(new CompanionStore(app).artist());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(server.log().contains("POST www.payments.example/takeandjam/payments/v1/google-play/orders"));
    }

    private interface Call { Object run() throws Exception; }

    /**
     * Passes only on IOException; a normal return fails with "accepted", and any other exception
     * fails as an AssertionError.
     */
    private static void refused(Call call) {
        try { call.run(); fail("accepted"); } catch (IOException expected) { } catch (Exception other) { throw new AssertionError(other); }
    }

    /**
     * Every call, whatever its method or path, gets a fresh copy of body, so SupportApi's own
     * checks run against one fixed reply.
     */
    private static SupportApi.Transport reply(JSONObject body) {
        return (method, path, token, request) -> new JSONObject(body.toString());
    }

    /**
     * Returns a changed copy and leaves the input map as it was.
     */
    private static Map<String, Object> with(Map<String, Object> map, String key, Object value) {
        Map<String, Object> copy = new HashMap<>(map);
        copy.put(key, value);
        return copy;
    }

    /**
     * Expects an IllegalArgumentException, and the failure message prints the release that was
     * accepted.
     */
    private static void assertRefused(Map<String, Object> release, String channel) {
        try { AppUpdateCore.release(release, channel); fail(release.toString()); } catch (IllegalArgumentException expected) { }
    }



    /**
     * The deadline is 20 s of wall time. Each round runs only main-looper tasks already due and
     * sleeps 10 ms for background threads; idle() does not advance the looper's clock, so delayed
     * tasks need the explicit idleFor calls in the tests.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a private static field by reflection, bypassing access checks.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
