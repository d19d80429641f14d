/*
 * Backup, restore and LAN sharing, run through their pages and the LanShare protocol: a backup of
 * a library made for the run is saved through the document picker, restored into an empty library,
 * and sent from one side to the other over loopback, its score and sheet coming back readable;
 * then the failure paths the jobs rest on.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh Robolectric application with WavRetriever installed as a shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WavRetriever.class)
public final class BackupTest {
    private Application app;

    /**
     * MusicStore.instance and SheetStore.shared are static and outlive one application. Nulling
     * them by reflection makes the next get build stores on this test's app and its files
     * directory.
     */
    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = MusicStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field shared = SheetStore.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /** Adds a song whose audio WavRetriever reads as a short sound. */
    private MusicStore.Song song(String name) throws Exception {
        // 4,096 zero bytes are written to the store's own directory before adopt takes the file in
        // under the given name.
        MusicStore music = MusicStore.get(app);
        File audio = new File(music.directory, name + ".wav");
        try (FileOutputStream out = new FileOutputStream(audio)) { out.write(new byte[4096]); }
        return music.adopt(audio, name, false);
    }

    /**
     * Polls up to 1,500 times, idling the main looper and sleeping 10 ms each time, so background
     * jobs and posted UI work get about 15 s. The final idle and assert fail the test with "timed
     * out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text; contentEquals
     * compares any CharSequence, such as a Spannable, without toString.
     */
    private static View text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The label is passed through L10n.t, so tests name the untranslated key and still match the
     * page's language.
     */
    private static View text(Activity page, String text) {
        return text(page.getWindow().getDecorView(), L10n.t(text));
    }

    @Test public void saveBackupThroughTheDocumentPicker() throws Exception {
        song("Etude");
        BackupSaveActivity page = Robolectric.buildActivity(BackupSaveActivity.class).setup().get();
        // Waits until the button is enabled, not just present, before clicking it.
        waitFor(() -> text(page, "保存") != null && text(page, "保存").isEnabled());
        text(page, "保存").performClick();
        // The picker is started from background work, so the test polls for a started-for-result
        // intent; peek leaves it queued for the get on the next line.
        waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent create = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File chosen = new File(app.getFilesDir(), "chosen.tajpack");
        // Answers the picker with a file URI in app storage, so the pack is written where the test
        // can open it.
        shadowOf(page).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // Success is shown as an alert dialog, and its message must equal the translated
        // completion text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && L10n.t("已保存。").contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Opens the written pack as a zip and reads its manifest, which must list a song item
        // named Etude.
        try (PackZip.Reader zip = new PackZip.Reader(chosen)) {
            PackModel.Manifest manifest = PackModel.Manifest.read(zip);
            assertTrue(manifest.items.stream().anyMatch(item -> item.category == PackModel.Category.songs && item.name.equals("Etude")));
        }
    }

    /**
     * Exports everything scan finds directly through BackupService, with no page, a no-op progress
     * callback and a cancel flag that stays false.
     */
    private File export() throws Exception {
        BackupService service = new BackupService(app);
        File pack = new File(app.getFilesDir(), "made.tajpack");
        service.export(service.scan(), pack, p -> { }, new AtomicBoolean());
        return pack;
    }

    private void emptyLibrary() throws Exception {
        // Resets the singletons first, then deletes the four library folders so the stores start
        // empty.
        setUp();
        for (String folder : new String[]{"music", "projects", "scores", "sheets"})
            BackupService.deleteTree(new File(app.getFilesDir(), folder));
    }

    /** A score made in the studio and a 2-page sheet imported from images, for the library. */
    private void scoreAndSheet() throws Exception {
        // One bitmap is encoded to PNG once and its bytes passed twice, giving a sheet titled
        // Pages with two pages.
        new ScoreFiles(app).createBlank("X:1\nT:Kept\n", "");
        android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        page.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        SheetStore.get(app).importImages(List.of(png.toByteArray(), png.toByteArray()), "Pages");
    }

    /** The score opens in the studio's list and both sheet pages load in the viewer's store. */
    private void assertScoreAndSheetReadable() throws Exception {
        ScoreFiles scores = new ScoreFiles(app);
        List<org.json.JSONObject> notation = scores.listNotation();
        // Exactly one notation entry is expected after the emptied library receives one score; its
        // loaded text must still hold the T:Kept line.
        assertEquals(1, notation.size());
        assertTrue(scores.load(notation.get(0).getString("id")).getString("text").contains("T:Kept"));
        SheetStore sheets = SheetStore.get(app);
        SheetLibrary.Summary sheet = sheets.sheets().stream().filter(x -> x.title.equals("Pages")).findFirst().orElseThrow();
        // Both pages must load in the sheet's default mode; a null image fails the test.
        for (int page = 0; page < 2; page++) assertNotNull(sheets.image(sheet, sheets.defaultMode(sheet), page, 0));
    }

    @Test public void restoreBackupIntoAnEmptyLibrary() throws Exception {
        song("Etude");
        scoreAndSheet();
        File pack = export();
        emptyLibrary();
        // Confirms the song really is gone before the restore, so the later check proves the
        // restore brought it back.
        assertTrue(MusicStore.get(app).songs().stream().noneMatch(s -> s.name.equals("Etude")));
        BackupRestoreActivity page = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        // The choose control is found by its tag rather than its label.
        page.getWindow().getDecorView().findViewWithTag("backup.restore.choose").performClick();
        Intent open = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // Hands the exported pack back as the user's chosen document.
        shadowOf(page).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pack)));
        // Waits for the restore button to be enabled after the pack is opened, then clicks it and
        // waits for the completion label.
        waitFor(() -> text(page, "还原所选") != null && text(page, "还原所选").isEnabled());
        text(page, "还原所选").performClick();
        waitFor(() -> text(page, "还原完成") != null);
        assertTrue(MusicStore.get(app).songs().stream().anyMatch(s -> s.name.equals("Etude")));
        assertScoreAndSheetReadable();
    }

    /** Receiver hooks that accept or refuse, choose every offered item and keep what happens. */
    private static final class Hooks implements LanShare.ReceiverHooks {
        /**
         * accept decides confirm's answer, code keeps the check code the receiver saw, and end
         * keeps the last state call as value, report and error.
         */
        final boolean accept;
        final AtomicReference<String> code = new AtomicReference<>();
        final AtomicReference<Object[]> end = new AtomicReference<>();

        Hooks(boolean accept) { this.accept = accept; }

        /**
         * Keeping the request's check code lets the test compare it with the code the sender
         * reported.
         */
        @Override public boolean confirm(LanShare.Request request) {
            code.set(request.checkCode);
            return accept;
        }

        /**
         * Selects every offered item and ignores the status map, so the whole pack is taken.
         */
        @Override public Set<String> choose(PackModel.Manifest manifest, List<PackModel.Item> items,
                                            Map<String, BackupService.Status> status) {
            Set<String> chosen = new HashSet<>();
            for (PackModel.Item item : items) chosen.add(item.id);
            return chosen;
        }

        @Override public void progress(LanShare.Progress progress) { }

        /**
         * Only the last state call is kept; the test waits until end is non-null.
         */
        @Override public void state(String value, BackupService.Report report, Throwable error) {
            end.set(new Object[]{value, report, error});
        }
    }

    /**
     * The manifest is read from the pack first because send takes both. The sender's hooks add
     * each check code to codes, and manual targets loopback at the receiver's port.
     */
    private int send(File pack, int port, List<String> codes) throws Exception {
        PackModel.Manifest manifest;
        try (PackZip.Reader zip = new PackZip.Reader(pack)) { manifest = PackModel.Manifest.read(zip); }
        LanShare.Sender sender = new LanShare.Sender(new LanShare.SenderHooks() {
            @Override public void checkCode(String code, String deviceName) { codes.add(code); }
            @Override public void progress(LanShare.Progress progress) { }
        });
        return sender.send(pack, manifest, LanShare.Sender.manual("127.0.0.1:" + port), app);
    }

    @Test public void lanSendAndReceiveOverLoopback() throws Exception {
        song("Etude");
        scoreAndSheet();
        File pack = export();
        emptyLibrary();
        Hooks hooks = new Hooks(true);
        LanShare.Receiver receiver = new LanShare.Receiver(app, new BackupService(app), hooks);
        // start returns the port the sender then connects to.
        int port = receiver.start();
        List<String> codes = new ArrayList<>();
        try {
            assertTrue(send(pack, port, codes) >= 1);
            // send returning does not mean the receiver has finished, so the test waits up to 500
            // × 10 ms for an end state.
            for (int i = 0; i < 500 && hooks.end.get() == null; i++) Thread.sleep(10);
        } finally {
            // stop runs in finally so a failed send does not leave the receiver listening.
            receiver.stop();
        }
        // The receiver's code must equal the first code the sender reported.
        assertEquals(hooks.code.get(), codes.get(0));
        assertEquals("finished", hooks.end.get()[0]);
        assertTrue(MusicStore.get(app).songs().stream().anyMatch(s -> s.name.equals("Etude")));
        assertScoreAndSheetReadable();
    }

    @Test public void lanPagesShowOneCodeAndARefusalReachesTheSender() throws Exception {
        song("Etude");
        LanReceiveActivity receiving = Robolectric.buildActivity(LanReceiveActivity.class).setup().get();
        View[] address = new View[1];
        waitFor(() -> (address[0] = receiving.getWindow().getDecorView().findViewWithTag("lan.receive.address")) != null);
        String shown = ((TextView) address[0]).getText().toString();
        // The port is taken from after the last colon of the address shown on the receive page.
        String port = shown.substring(shown.lastIndexOf(':') + 1);
        LanSendActivity sending = Robolectric.buildActivity(LanSendActivity.class).setup().get();
        waitFor(() -> text(sending, "下一步：寻找附近设备") != null && text(sending, "下一步：寻找附近设备").isEnabled());
        text(sending, "下一步：寻找附近设备").performClick();
        View[] typed = new View[1];
        // The manual address field is the first EditText found in the send page's view tree.
        waitFor(() -> (typed[0] = find(sending.getWindow().getDecorView(), android.widget.EditText.class)) != null);
        ((TextView) typed[0]).setText("127.0.0.1:" + port);
        // press is used because the label's own view may not be the one that takes the click.
        press(text(sending, "连接"));
        View[] codes = new View[2];
        waitFor(() -> (codes[0] = sending.getWindow().getDecorView().findViewWithTag("lan.send.code")) != null
                && (codes[1] = receiving.getWindow().getDecorView().findViewWithTag("lan.receive.code")) != null);
        // Both pages must show the same check code.
        assertEquals(((TextView) codes[0]).getText().toString(), ((TextView) codes[1]).getText().toString());
        // A refusal on the receiving page must reach the sender as its refusal message, and the
        // receiving page must then drop its code view.
        press(text(receiving, "拒绝"));
        waitFor(() -> text(sending, "对方拒绝了这次传输。") != null);
        waitFor(() -> receiving.getWindow().getDecorView().findViewWithTag("lan.receive.code") == null);
    }

    /** Clicks the view or the row around it that takes the click. */
    private static void press(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Reached after climbing the parents to the first view with a click listener.
        view.performClick();
    }

    /**
     * Depth-first search, root included, for the first view of the given type.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void framesAndHandshakeRejectBadInput() throws Exception {
        LanCrypto.Decoder decoder = new LanCrypto.Decoder();
        // A frame header is a 4-byte length followed by a 1-byte type; a length two past
        // MAX_PAYLOAD must be refused as "oversize" when next() reads it, before any payload
        // arrives.
        byte[] header = ByteBuffer.allocate(5).putInt(LanCrypto.MAX_PAYLOAD + 2).put((byte) LanCrypto.HELLO).array();
        decoder.feed(header, header.length);
        try { decoder.next(); fail(); } catch (LanCrypto.LanException e) { assertEquals("oversize", e.code); }
        // A 64-byte input to decodePublic must be refused with badHandshake.
        try { LanCrypto.decodePublic(new byte[64]); fail(); } catch (LanCrypto.LanException e) { assertEquals("badHandshake", e.code); }
        // Two channels share one 32-byte key with opposite direction flags. Flipping one bit of
        // the sealed bytes must make open fail with decryptFailed.
        LanCrypto.Channel a = new LanCrypto.Channel(new byte[32], true), b = new LanCrypto.Channel(new byte[32], false);
        byte[] sealed = a.seal(new byte[]{1, 2, 3});
        sealed[0] ^= 1;
        try { b.open(sealed); fail(); } catch (LanCrypto.LanException e) { assertEquals("decryptFailed", e.code); }
    }

    @Test public void changedPackIsRefused() throws Exception {
        song("Etude");
        File pack = export();
        byte[] bytes = java.nio.file.Files.readAllBytes(pack.toPath());
        // The pack is cut to half its length; inspect must throw a BackupException with a message
        // instead of reading it.
        java.nio.file.Files.write(pack.toPath(), java.util.Arrays.copyOf(bytes, bytes.length / 2));
        try {
            new BackupService(app).inspect(pack, new AtomicBoolean());
            fail("a cut pack was read");
        } catch (BackupService.BackupException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
