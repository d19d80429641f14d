/*
 * Tests of the shell's jobs, each run from its page's start: the metronome (tempo by buttons,
 * slider and tap, meters, the clicks written to the AudioTrack, the sound sheet and silent
 * training), restoring the last page on a launcher start, the settings choices and rows, the info
 * pages and their licence viewers, the HTML document viewer, the background image page and the
 * storage breakdown. Then the rules they rest on: tap tempo, the metronome's ranges and silent
 * bars, the page-route checks and the name prompt's checks.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric with legacy graphics mode and ShortTrack installed as a shadow. Each test
 * gets its own application, but static fields carry over between tests, so setUp clears the ones
 * the tests depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = ShortTrack.class)
public final class ShellTest {
    /**
     * Set again in setUp before every test; the helpers and every test read preferences, files and
     * the content resolver through it.
     */
    private Application app;

    /**
     * Resetting launcherChecked to false lets the next launcher start of MainActivity run its
     * restore check again; restore() also resets it before each of its starts, because one check
     * per test would not be enough there.
     */
    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's singletons outlive a test in Robolectric's shared class loader.
        setStatic(MusicStore.class, "instance", null);
        setStatic(AppBackground.class, "instance", null);
        setStatic(PageRoute.class, "launcherChecked", false);
    }

    /**
     * Clears ShadowAudioTrack's static test state so audio from one test does not reach the next.
     */
    @After public void tearDown() { ShadowAudioTrack.resetTest(); }

    // ---- jobs ----

    @Test public void metronomeTempoByButtonsSliderTapAndMeter() {
        // The practiceBpm extra is a double; the stored bpm is a whole number, so 96.4 is expected
        // to come back as 96.
        MainActivity page = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("practiceBpm", 96.4)).setup().get();
        SharedPreferences prefs = app.getSharedPreferences("metronome", Context.MODE_PRIVATE);
        assertEquals(96, prefs.getInt("bpm", 0));
        View root = page.getWindow().getDecorView();
        // Views are found by content description through L10n.t, so the lookup matches whatever
        // text the current language gives that key.
        View faster = find(root, v -> v instanceof ImageButton && L10n.t("加速").contentEquals(description(v)));
        faster.performClick();
        assertEquals(97, prefs.getInt("bpm", 0));
        SeekBar slider = (SeekBar) find(root, v -> v instanceof SeekBar
                && L10n.t("速度，拍每分钟").contentEquals(description(v)));
        // Calls the slider's listener directly with fromUser true, as a drag would. The faster
        // click after it must land on 300, the same upper bound that MetroCore.Config clamps to.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 270, true);
        faster.performClick();
        assertEquals(300, prefs.getInt("bpm", 0));
        View tap = find(root, v -> L10n.t("点击测速，连续点击至少三次").contentEquals(description(v)));
        // Three taps half a second apart, with the main looper's clock moved 500 ms after each: 60
        // / 0.5 gives 120 BPM. The third tap is the first that can give a tempo.
        for (int i = 0; i < 3; i++) { tap.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }
        assertEquals(120, prefs.getInt("bpm", 0));
        text(root, "3/4").performClick();
        assertEquals(3, prefs.getInt("meter", 0));
        assertTrue(text(page.getWindow().getDecorView(), "3/4").isSelected());
        // Each shown page records itself in PageRoute's preferences as a small JSON object; the
        // metronome takes no content, so only the page key is stored.
        assertEquals("{\"page\":\"metronome\"}", PageRoute.prefs(app).getString("visible", null));
    }

    @Test public void metronomeWritesClicksThatFollowTempoAndBeatLevels() throws Exception {
        MainActivity page = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("practiceBpm", 120.0)).setup().get();
        View play = page.getWindow().getDecorView().findViewWithTag("metroPlay");
        // Play is enabled only once the page has finished loading work that posts back to the main
        // thread, so the test drives the looper until then.
        waitFor(play::isEnabled);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects at most four beats of 16-bit output: 4 × 22050 frames × 2 bytes = 176400 bytes.
        // The buffer is locked on both sides because the track may be written from another thread
        // while the test thread reads its size.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
            synchronized (written) { if (written.size() < 4 * 22050 * 2) written.write(bytes, 0, bytes.length); }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        play.performClick();
        waitFor(() -> { synchronized (written) { return written.size() >= 4 * 22050 * 2; } });
        play.performClick();
        ShadowAudioTrack.removeAudioDataListener(listener);
        short[] pcm = new short[4 * 22050];
        byte[] bytes; synchronized (written) { bytes = written.toByteArray(); }
        // Rebuilds little-endian 16-bit samples. The low byte is masked to stay unsigned, and the
        // high byte keeps its sign. For example, bytes 0x34 then 0x12 give 0x1234 = 4660.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) ((bytes[2 * i] & 0xFF) | bytes[2 * i + 1] << 8);
        // 120 BPM puts a click every 22050 frames; the 50 ms click leaves the rest of the beat silent.
        int[] peaks = new int[4];
        // 22050 frames per half-second beat means 44100 frames a second, so a 50 ms click takes
        // 2205 frames. The 2300-frame window leaves some slack before the rest of the beat must be
        // exactly zero.
        for (int beat = 0; beat < 4; beat++) {
            int start = beat * 22050;
            peaks[beat] = peak(pcm, start, start + 2300);
            assertEquals(0, peak(pcm, start + 2300, start + 22050));
        }
        // The first beat has the full level, the others two thirds of it.
        assertTrue(peaks[1] > 1000 && peaks[0] > peaks[1]);
        assertEquals(peaks[1], peaks[2]); assertEquals(peaks[2], peaks[3]);
    }

    @Test public void metronomeSoundSheetAndSilentTraining() {
        MainActivity page = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("practiceBpm", 100.0)).setup().get();
        SharedPreferences prefs = app.getSharedPreferences("metronome", Context.MODE_PRIVATE);
        View root = page.getWindow().getDecorView();
        // This button's description joins its label and hint with a full-width comma. The test
        // builds the same string from both L10n keys.
        find(root, v -> (L10n.t("声音与音量") + "，" + L10n.t("设置每拍强弱")).contentEquals(description(v))).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        text(sheet, L10n.t("每拍一样")).performClick();
        // The equal-beats choice is checked through one stored per-beat level, level_4_1, which
        // must now read 1.
        assertEquals(1f, prefs.getFloat("level_4_1", 0), 0f);
        SeekBar volume = (SeekBar) find(sheet, v -> v instanceof SeekBar && L10n.t("总音量").contentEquals(description(v)));
        // Slider progress is a percentage: 40 is stored as a volume of 0.4.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        assertEquals(.4f, prefs.getFloat("volume", 0), 1e-6f);
        ShadowDialog.getLatestDialog().dismiss();

        // Only the start of this description is fixed, because the text after the comma changes
        // with the training state.
        find(root, v -> description(v).toString().startsWith(L10n.t("节拍练习") + "，")).performClick();
        View training = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(training, v -> v instanceof Switch).performClick();
        find(training, v -> ("+ " + L10n.t("静音小节")).contentEquals(description(v))).performClick();
        text(training, L10n.t("完成")).performClick();
        // The summary shows 3 audible and 2 silent bars after one press of the silent-bars plus
        // button, so that press gave the count of 2.
        assertNotNull(text(root, L10n.t("响 {0} · 静 {1} 小节").replace("{0}", "3").replace("{1}", "2")));
    }

    @Test public void launcherStartRestoresTheLastPage() {
        // A saved page that takes no content and has only known keys reopens its own activity.
        assertEquals(new ComponentName(app, TunerActivity.class), restore("{\"page\":\"tuner\"}").getComponent());
        assertEquals(new ComponentName(app, SettingsActivity.class), restore("{\"page\":\"settings\"}").getComponent());
        // A song that is gone, content on a page that takes none, an unknown key: nothing opens.
        assertNull(restore("{\"page\":\"song\",\"content\":\"gone\"}"));
        assertNull(restore("{\"page\":\"tuner\",\"content\":\"x\"}"));
        assertNull(restore("{\"page\":\"tuner\",\"extra\":1}"));
        // The home page then records itself.
        assertEquals("{\"page\":\"home\"}", PageRoute.prefs(app).getString("visible", null));
    }

    /**
     * Each choice is read back from the preferences it is stored in: the recording format in
     * "recording", everything else in AppSettings.prefs.
     */
    @Test public void settingsChoicesAreKept() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        SharedPreferences settings = AppSettings.prefs(app);
        SharedPreferences recording = app.getSharedPreferences("recording", Context.MODE_PRIVATE);
        find(root, v -> L10n.t("录音格式").contentEquals(description(v))).performClick();
        // choose() picks the label in the popup that the format row opened.
        choose("WAV");
        assertEquals("WAV", recording.getString("format", null));
        // The decor view is fetched again from controller.get() after each choice, because a
        // choice can recreate the activity, as the language choice does.
        Switch certificate = (Switch) find(controller.get().getWindow().getDecorView()
                .findViewWithTag("settings.ignoreDownloadCertificate"), v -> v instanceof Switch);
        certificate.performClick();
        assertTrue(settings.getBoolean("ignoreDownloadCertificate", false));
        controller.get().getWindow().getDecorView().findViewWithTag("settings.theme").performClick();
        choose(L10n.t("海蓝"));
        assertEquals("blue", settings.getString("tint", null));
        // The blue tint maps to the AppLightBlue style through AppSettings.theme.
        assertEquals(R.style.AppLightBlue, AppSettings.theme(app));
        controller.get().getWindow().getDecorView().findViewWithTag("settings.language").performClick();
        choose("简体中文");
        assertEquals("zh-Hans", settings.getString("language", null));
        // The recreated page reads its text from the catalog's zh-Hans table.
        TextView title = controller.get().getWindow().getDecorView().findViewWithTag("navigation.title");
        assertEquals("设置", title.getText().toString());
        // A literal zh-Hans description is used here because, as the title check shows, the page
        // now shows its zh-Hans text.
        find(controller.get().getWindow().getDecorView(), v -> "恢复默认设置".contentEquals(description(v))).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset is expected to finish only after the main looper runs what the confirm button
        // posts. It sets language back to system and tint to orange.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("system", settings.getString("language", null));
        assertEquals("orange", settings.getString("tint", null));
    }

    @Test public void settingsRowsOpenTheirPages() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        String[][] rows = {{"settings.aboutUs", InfoActivity.class.getName()},
                {"background.pick", BackgroundActivity.class.getName()},
                {"settings.backup", BackupHubActivity.class.getName()},
                {"settings.support", SupportActivity.class.getName()},
                {"settings.appUpdate", AppUpdateActivity.class.getName()}};
        // getNextStartedActivity removes the intent it returns, so each pass of the loop reads the
        // one started by its own click.
        for (String[] row : rows) {
            root.findViewWithTag(row[0]).performClick();
            assertEquals(row[1], shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void infoPagesShowTheirText() {
        InfoActivity about = info(new Intent().putExtra("page", "about"));
        assertNotNull(about.getWindow().getDecorView().findViewWithTag("about.registration"));
        InfoActivity privacy = info(new Intent().putExtra("page", "privacy"));
        assertNotNull(privacy.getWindow().getDecorView().findViewWithTag("settings.privacyPolicy"));
        // Each licence entry, on the licences page and the materials page it opens, shows its text.
        InfoActivity licenses = info(new Intent().putExtra("page", "licenses"));
        // The materials credits row opens another InfoActivity with page "materials". That intent
        // is then started through info() so its own entries can be checked.
        licenses.getWindow().getDecorView().findViewWithTag("settings.materialCredits").performClick();
        Intent materialsPage = shadowOf(licenses).getNextStartedActivity();
        assertEquals("materials", materialsPage.getStringExtra("page"));
        InfoActivity materials = info(materialsPage);
        // The first row lists the licences page's entries and the second the materials page's
        // entries, matched by index with pages.
        String[][] entries = {{L10n.t("代码许可"), L10n.t("第三方声明"), L10n.t("字体许可")},
                {L10n.t("分轨模型开源许可"), "Monocypher", "Apple Lossless", "JSON for Modern C++", "ZXing"}};
        InfoActivity[] pages = {licenses, materials};
        for (int i = 0; i < pages.length; i++) for (String entry : entries[i]) {
            TestUi.clickText(pages[i].getWindow().getDecorView(), entry);
            Intent viewer = shadowOf(pages[i]).getNextStartedActivity();
            // The viewer shows the licence in the first monospace TextView found. It must start
            // with the intent's prefix extra, contain "License", and not end with the asset path,
            // which is what a missing asset shows instead.
            String shown = ((TextView) find(info(viewer).getWindow().getDecorView(), v -> v instanceof TextView
                    && android.graphics.Typeface.MONOSPACE.equals(((TextView) v).getTypeface()))).getText().toString();
            assertTrue(entry + ": " + shown, shown.startsWith(viewer.getStringExtra("prefix"))
                    && shown.contains("License") && !shown.endsWith(viewer.getStringExtra("asset")));
        }
        // An asset that cannot be read shows its own path as the text.
        InfoActivity missing = info(new Intent().putExtra("page", "text").putExtra("asset", "none/here.txt"));
        assertNotNull(text(missing.getWindow().getDecorView(), "none/here.txt"));
        // An unknown page value makes InfoActivity finish at once.
        assertTrue(info(new Intent().putExtra("page", "other")).isFinishing());
    }

    @Test public void htmlDocumentIsCopiedShownAndOtherRequestsRefused() throws Exception {
        File html = new File(app.getFilesDir(), "song list.html");
        // The document links to an outside host, so the request checks below have a foreign URL to
        // refuse.
        Files.write(html.toPath(), "<html><body><a href=\"https://a.example/x.mp3\">x</a></body></html>".getBytes(StandardCharsets.UTF_8));
        HtmlDocumentActivity page = Robolectric.buildActivity(HtmlDocumentActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(html), "text/html")).setup().get();
        // The WebView is created only after the file has been copied off the main thread, so the
        // test waits for its tag to appear.
        waitFor(() -> page.getWindow().getDecorView().findViewWithTag("html.webview") != null);
        WebView web = page.getWindow().getDecorView().findViewWithTag("html.webview");
        String url = shadowOf(web).getLastLoadedUrl();
        // The copy is served under a per-document https host ending in .invalid, a top-level name
        // reserved never to resolve, so no real server answers for it.
        assertTrue(url, url.startsWith("https://html-") && url.endsWith(".invalid/index.html"));
        // Exactly one copy exists in the cache, byte for byte the same as the source file.
        File[] copies = new File(app.getCacheDir(), "offline-html").listFiles();
        assertEquals(1, copies.length);
        assertArrayEquals(Files.readAllBytes(html.toPath()), Files.readAllBytes(copies[0].toPath()));
        assertEquals("song list.html", page.title.getText().toString());
        // Requests to the document's own host are answered from the copy as text/html. A request
        // for another host gets a 403 response, and navigation to another host is overridden with
        // true, so the WebView does not load it.
        WebResourceResponse own = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
        assertEquals("text/html", own.getMimeType());
        WebResourceResponse other = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://a.example/x.js", false));
        assertEquals(403, other.getStatusCode());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://b.example/", false)));
        // Closing deletes every copy in offline-html and finishes the page.
        page.getWindow().getDecorView().findViewWithTag("html.close").performClick();
        assertEquals(0, new File(app.getCacheDir(), "offline-html").listFiles().length);
        assertTrue(page.isFinishing());
    }

    @Test public void backgroundImageIsPickedPreviewedSavedAndRemoved() throws Exception {
        // A 64 × 40 PNG built in memory and served from a registered content URI stands in for a
        // gallery pick.
        Bitmap picture = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos.test/picture/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        ActivityController<BackgroundActivity> controller = Robolectric.buildActivity(BackgroundActivity.class).setup();
        BackgroundActivity page = controller.get();
        text(page.getWindow().getDecorView(), L10n.t("选择图片")).performClick();
        Intent picker = shadowOf(page).getNextStartedActivity();
        // Delivers the picked URI as the result of the picker intent the page started.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The preview dialog is shown only after the image is decoded off the main thread.
        waitFor(() -> page.preview != null && page.preview.isShowing());
        page.preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File directory = new File(app.getFilesDir(), "appearance");
        // The "current" file holds the id of the active image, which is stored as <id>.jpg. The
        // width check shows a 64-pixel-wide picture is saved at full width.
        String id = new String(Files.readAllBytes(new File(directory, "current").toPath()), StandardCharsets.UTF_8);
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(new File(directory, id + ".jpg").getPath());
        assertEquals(64, saved.getWidth());
        assertEquals(id, AppBackground.get(app).id());
        BackgroundActivity again = controller.get();
        text(again.getWindow().getDecorView(), L10n.t("移除背景图片")).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removal leaves AppBackground with an empty id and deletes the image file.
        assertEquals("", AppBackground.get(app).id());
        assertFalse(new File(directory, id + ".jpg").exists());
    }

    @Test public void storagePageShowsTheBreakdownAndClearsStemCache() throws Exception {
        File appearance = new File(app.getFilesDir(), "appearance");
        appearance.mkdirs();
        // 1572864 bytes is 1.5 × 1048576, so the breakdown is expected to show "1.50 MB". Sizes
        // use 1024-based megabytes with two decimals.
        Files.write(new File(appearance, "sample.bin").toPath(), new byte[1_572_864]);
        StorageActivity page = Robolectric.buildActivity(StorageActivity.class).setup().get();
        // The breakdown is computed off the main thread; the test waits until the background-image
        // part appears in the status.
        waitFor(() -> page.status.getText().toString().contains(L10n.t("背景图片") + " · "));
        assertTrue(page.status.getText().toString().contains(L10n.t("背景图片") + " · 1.50 MB"));
        text(page.getWindow().getDecorView(), L10n.t("清理分轨缓存")).performClick();
        // Clearing runs in the background and then shows a dialog whose message must say that
        // music and analysis results were kept.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(L10n.t("已清理分轨缓存，音乐与分析结果已保留。"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // ---- rules ----

    @Test public void tapTempoNeedsSteadyTapsWithinRange() {
        MetroCore.TapTempo tap = new MetroCore.TapTempo();
        // Taps at 0, 0.5 and 1.0 s give two even 0.5 s intervals: 60 / 0.5 = 120. The first two
        // taps return 0.
        assertEquals(0, tap.tap(0)); assertEquals(0, tap.tap(.5)); assertEquals(120, tap.tap(1.0));
        // A gap over two seconds starts again; uneven taps give nothing.
        assertEquals(0, tap.tap(3.5)); assertEquals(0, tap.tap(4.0));
        // After the restart at 3.5 s, the intervals 0.5 s and 1.5 s are too uneven to give a
        // tempo.
        assertEquals(0, tap.tap(5.5));
        MetroCore.TapTempo fast = new MetroCore.TapTempo();
        // Intervals of 0.1 s would mean 600 BPM, above the range, so the third tap gives 0.
        fast.tap(0); fast.tap(.1); assertEquals(0, fast.tap(.2));
    }

    @Test public void metronomeConfigClampsAndSilentBarsAreQuiet() {
        // Arguments in order are bpm, meter, sound, volume, levels, training, audible bars and
        // silent bars. Each value past its range is expected to come back at the bound shown
        // below, or for meter at 4.
        MetroCore.Config wild = new MetroCore.Config(500, 5, 9, 3f, new float[] {1, 2}, false, 0, 20);
        assertEquals(300, wild.bpm); assertEquals(4, wild.meter); assertEquals(5, wild.sound);
        assertEquals(1f, wild.volume, 0f); assertEquals(1, wild.normalBars); assertEquals(8, wild.silentBars);
        // Beat 1 gets two thirds of full level, the same ratio the audio test measures on beats
        // after the first.
        assertEquals(.6666667f, wild.level(1), 1e-6f);
        // 10 BPM rises to the lower bound of 30.
        assertEquals(30, new MetroCore.Config(10, 6, 0, .5f, null, false, 1, 1).bpm);
        float[][] samples = new float[12][];
        // Each of the 12 sound buffers is 100 frames of constant 0.5, so any click shows as a
        // nonzero peak in the first 100 frames.
        for (int i = 0; i < 12; i++) { samples[i] = new float[100]; java.util.Arrays.fill(samples[i], .5f); }
        // Meter 1 at 300 BPM: one bar = 8820 frames; training with 1 audible and 1 silent bar.
        MetroCore core = new MetroCore(new MetroCore.Config(300, 1, 0, 1f, null, true, 1, 1), samples);
        // Two bars of output: the first audible, the second the silent training bar.
        short[] out = new short[8820 * 2];
        core.render(out);
        assertTrue(peak(out, 0, 100) > 0);
        assertEquals(0, peak(out, 8820, 8820 * 2));
        // eventAt reports the beat that starts at frame 8820, the first beat of the second bar, as
        // silent.
        assertTrue(core.eventAt(8820).silent);
    }

    @Test public void namePromptChecksNames() {
        StorageActivity page = Robolectric.buildActivity(StorageActivity.class).setup().get();
        AtomicReference<String> named = new AtomicReference<>();
        // The starting name is 121 characters, one over the 120 limit, so the first confirm must
        // fail.
        page.askName("名称", String.join("", Collections.nCopies(121, "a")), named::set);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button checks the input without closing the dialog on failure, so the same
        // dialog is clicked again after each fix.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(L10n.t("名称最多 120 字"), String.valueOf(page.nameInput.getError()));
        page.nameInput.setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(L10n.t("请输入名称"), String.valueOf(page.nameInput.getError()));
        assertTrue(dialog.isShowing());
        // Spaces are trimmed before the callback gets the name, and only a valid name closes the
        // dialog.
        page.nameInput.setText("  Riff ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Riff", named.get());
        assertFalse(dialog.isShowing());
    }

    // ---- helpers ----

    /** Starts MainActivity as the launcher does, with the given saved page, and returns what it opened. */
    private Intent restore(String saved) {
        // Cleared before every start so each call goes through the restore check, not just the
        // first in the test. Checked exceptions become AssertionError.
        try { setStatic(PageRoute.class, "launcherChecked", false); } catch (Exception e) { throw new AssertionError(e); }
        // commit() writes synchronously, so the activity sees the saved page when it starts.
        PageRoute.prefs(app).edit().putString("visible", saved).commit();
        // ACTION_MAIN with CATEGORY_LAUNCHER is what marks this as a launcher start rather than an
        // in-app one.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Null when the saved page was refused and nothing was started.
        return shadowOf(home).getNextStartedActivity();
    }

    private InfoActivity info(Intent intent) {
        // Sets the class on the passed intent itself, so a started intent taken from another page
        // can be reused as is.
        return Robolectric.buildActivity(InfoActivity.class, intent.setClass(app, InfoActivity.class)).setup().get();
    }

    /** Taps the item with this label in the open picker popup. */
    private static void choose(String label) {
        // The latest popup is the picker the last row click opened. The click goes to the label's
        // parent, the row holding it, which is where the listener is expected to be.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((View) text(popup.getContentView(), label).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; every request is a plain GET without headers,
        // gesture or redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static int peak(short[] pcm, int from, int to) {
        int peak = 0;
        // The shorts are widened to int before Math.abs, so −32768 gives 32768 rather than
        // overflowing.
        for (int i = from; i < to; i++) peak = Math.max(peak, Math.abs(pcm[i]));
        return peak;
    }

    private static CharSequence description(View view) {
        // A missing description becomes empty text, so the contentEquals and startsWith checks
        // never see null.
        return view.getContentDescription() == null ? "" : view.getContentDescription();
    }

    private static View text(View root, String text) {
        // Matches the whole text exactly, not a part of it.
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * Breadth-first search from root: the first match in level order wins, and no match fails the
     * test instead of returning null.
     */
    private static View find(View root, Predicate<View> test) {
        ArrayList<View> queue = new ArrayList<>(Collections.singletonList(root));
        while (!queue.isEmpty()) {
            View view = queue.remove(0);
            if (test.test(view)) return view;
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) queue.add(((ViewGroup) view).getChildAt(i));
        }
        throw new AssertionError("No such view");
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    private static void waitFor(BooleanSupplier condition) {
        // Gives background work up to 20 seconds. Each round runs the main looper's pending tasks,
        // then sleeps 10 ms so other threads can post more.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Reads a declared field, private or not. Passing null as the target works only because
        // the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
