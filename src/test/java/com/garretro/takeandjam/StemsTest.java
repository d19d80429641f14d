/*
 * Stems and analysis, run from the pages on WAVs made for the run: the stems page from the
 * home card, separation with the model downloaded from the stand-in, clearing, tempo and key
 * detection and the sheet, saving stems as songs, the stem panel's preview and save, vocal
 * transcription into a phrase and a jam, the service's notice and cancel; then the cache rules,
 * cancelling and the decoder's error path. Playing along over the stems stops at JamWav's blanked
 * file mode and has no test here.
 */
package com.garretro.takeandjam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.garretro.takeandjam.TestUi.click;
import static com.garretro.takeandjam.TestUi.clickText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Both WAV shadows replace Robolectric's media extractor and metadata retriever for every test
 * here, so the app's decoding and probing see files written by wav(...) as real audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StemsTest.WavExtractor.class, StemsTest.WavRetriever.class})
public final class StemsTest {
    /** The device's media framework for PCM WAVs: the extractor hands out the samples as raw audio. */
    @Implements(MediaExtractor.class)
    public static class WavExtractor extends ShadowMediaExtractor {
        /**
         * Rate and channel count are read from the file's own header at the WAV format chunk's
         * fixed offsets (24 and 22), and every byte after the 44-byte header becomes the track's
         * samples. A path that is not a WAV gets no track here.
         */
        @Implementation @Override protected void setDataSource(String path) {
            ByteBuffer wav = wav(path);
            if (wav != null) {
                MediaFormat format = MediaFormat.createAudioFormat("audio/raw", wav.getInt(24), wav.getShort(22));
                // MediaFormat's duration is in microseconds, while ms(...) gives milliseconds.
                format.setLong(MediaFormat.KEY_DURATION, ms(wav) * 1000);
                addTrack(DataSource.toDataSource(path), format, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
            }
            super.setDataSource(path);
        }
    }

    /** And its metadata: a WAV reports its length and an audio track. */
    @Implements(MediaMetadataRetriever.class)
    public static class WavRetriever extends ShadowMediaMetadataRetriever {
        @Implementation @Override protected void setDataSource(String path) {
            ByteBuffer wav = wav(path);
            if (wav != null) {
                // Duration is given as a decimal string of milliseconds from the same ms(...), so
                // the extractor and the retriever agree on a file's length.
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms(wav)));
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            }
            super.setDataSource(path);
        }
    }

    // Returns the whole file wrapped as little-endian when bytes 8 to 11 spell WAVE and there is
    // data past the 44-byte header. A short file, any other format or a read error gives null,
    // which both shadows treat as not a WAV.
    private static ByteBuffer wav(String path) {
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            boolean wave = data.length > 44 && new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE");
            return wave ? ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static long ms(ByteBuffer wav) {
        // Frames are data bytes divided by 2 bytes times channels, then converted to ms at the
        // header's rate, truncating. For 9 s of stereo at 44100 Hz: 1,587,600 bytes, 396,900
        // frames, 396,900,000 / 44100 = 9000 ms.
        return (wav.capacity() - 44) / (2L * wav.getShort(22)) * 1000 / wav.getInt(24);
    }

    private Application app;
    // The library every test adopts into; generated WAVs are written straight into its directory.
    private MusicStore store;

    @Before
    public void setUp() throws Exception {
        // The servers are up before the library or any page is created, so requests made during
        // setup can reach them.
        stubs.Servers.startAll();
        app = RuntimeEnvironment.getApplication();
        // The library of this test's app, not the one an earlier test opened.
        java.lang.reflect.Field instance = MusicStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        store = MusicStore.get(app);
        // The device's decoder for the WAVs made here: raw PCM passes through unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(16384, 16384,
                (in, out) -> out.put(in)));
    }

    /** A stereo 16-bit WAV: a click every half second (120 BPM) over an A minor chord. */
    private File song(String name, double seconds) throws Exception {
        // The three partials at 0.1 each sum to at most 0.3. In the first 30 ms of each half
        // second a 90 Hz pulse fades linearly from 0.4 to 0, so the peak stays below 0.7 and the
        // 16-bit scaling never wraps.
        return wav(name, seconds, t -> {
            double beat = t % 0.5;
            return 0.1 * (Math.sin(2 * Math.PI * 220 * t) + Math.sin(2 * Math.PI * 261.63 * t)
                    + Math.sin(2 * Math.PI * 329.63 * t))
                    + (beat < 0.03 ? 0.4 * Math.sin(2 * Math.PI * 90 * t) * (1 - beat / 0.03) : 0);
        });
    }

    /** A hummed line: C D E G E D C, half a second a note, each with a short breath after it. */
    private File melody(String name) throws Exception {
        double[] notes = {261.63, 293.66, 329.63, 392.00, 329.63, 293.66, 261.63};
        return wav(name, notes.length * 0.5 + 0.5, t -> {
            // Each note owns a half-second slot: sound for its first 0.42 s, silence for the rest,
            // and silence through the extra final 0.5 s. The envelope ramps over 30 ms at both
            // ends, so each note starts and ends at zero. Example: t = 1.2 gives note 2 (329.63
            // Hz), 0.2 s into its slot, envelope 1. With harmonics at 2f and 3f weighted 0.5 and
            // 0.25, the peak is at most 0.3 × 1.75 = 0.525.
            int note = (int) (t / 0.5);
            double in = t % 0.5;
            if (note >= notes.length || in > 0.42) return 0;
            double f = notes[note], envelope = Math.min(1, in / 0.03) * Math.min(1, (0.42 - in) / 0.03);
            return 0.3 * envelope * (Math.sin(2 * Math.PI * f * t) + 0.5 * Math.sin(4 * Math.PI * f * t)
                    + 0.25 * Math.sin(6 * Math.PI * f * t));
        });
    }

    // Writes 44100 Hz 16-bit stereo with the same sample in both channels, 4 bytes per frame. The
    // shadows read the rate and channels back from fixed offsets of the header
    // StemCore.WavWriter.header(frames) writes, so the two must agree.
    private File wav(String name, double seconds, java.util.function.DoubleUnaryOperator signal) throws Exception {
        int frames = (int) (seconds * 44100);
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // Signals in [-1, 1] map to the full 16-bit range; values outside it would wrap in the
            // short cast, which the signals above never reach.
            short sample = (short) Math.round(signal.applyAsDouble(i / 44100.0) * 32767);
            pcm.putShort(sample).putShort(sample);
        }
        File file = new File(store.directory, name + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(StemCore.WavWriter.header(frames));
            out.write(pcm.array());
        }
        return file;
    }

    // Each of up to 3000 rounds advances the looper's clock 20 ms and sleeps 20 ms of wall time
    // for background threads, so about a minute at most. A final idle runs what the last change
    // posted, and the test fails if the condition still does not hold.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The main looper's clock moves with the wait, so the pages' timed refreshes run.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }



    @Test
    public void homeCardOpensStemsPageForAChosenSong() throws Exception {
        File file = song("home", 1);
        MusicStore.Song added = store.adopt(file, "Home", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "home.stems");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AnalysisActivity.class.getName(), opened.getComponent().getClassName());
        AnalysisActivity list = Robolectric.buildActivity(AnalysisActivity.class, opened).setup().get();
        clickText(list.getWindow().getDecorView(), "Home");
        Intent song = shadowOf(list).getNextStartedActivity();
        assertEquals(added.id, song.getStringExtra("song"));
        AnalysisActivity page = Robolectric.buildActivity(AnalysisActivity.class, song).setup().get();
        assertNotNull(page.getWindow().getDecorView().findViewWithTag("stems.separate"));
    }

    /** The stem model and runtime, downloaded from the stand-in when they are missing. */
    private void models() throws Exception {
        // The refresh is awaited first, so the download starts from a finished check; then the
        // wait lasts until the resources report ready.
        AiResources.refresh();
        waitFor(() -> !AiResources.isWorking());
        AiResources.download(app);
        waitFor(AiResources::ready);
    }

    // Opens the stems page for one song and returns only once the separate tile exists and the
    // analyze tile is enabled, so callers can tap either at once.
    private AnalysisActivity page(MusicStore.Song song) throws Exception {
        AnalysisActivity page = Robolectric.buildActivity(AnalysisActivity.class,
                new Intent(app, AnalysisActivity.class).putExtra("song", song.id)).setup().get();
        View root = page.getWindow().getDecorView();
        waitFor(() -> root.findViewWithTag("stems.separate") != null && root.findViewWithTag("stems.analyze").isEnabled());
        return page;
    }

    /** Opens the page's menu and taps the row. */
    private static void menu(AnalysisActivity page, String tag) {
        // The menu opens as a dialog, so the row is looked up in the latest dialog's window, not
        // the page's.
        click(page.getWindow().getDecorView(), "stems.menu");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tag);
    }

    // Separate returns only when done, so the stem cache for this 9 s song exists before any page
    // opens; the progress callback is ignored and the token is never cancelled.
    private MusicStore.Song separated(String name, boolean recording) throws Exception {
        MusicStore.Song song = store.adopt(song(name, 9), name, recording);
        models();
        StemStore.separate(store.file(song), (fraction, message) -> { }, new StemStore.CancelToken());
        return song;
    }

    @Test
    public void separatesClearsAndClearsWholeCache() throws Exception {
        MusicStore.Song added = store.adopt(song("separate", 9), "Separate", false);
        models();
        // Deleting the model file and refreshing makes the page see the model as missing, so the
        // first tap takes the download branch.
        assertTrue(AiResources.model().delete());
        AiResources.refresh();
        AnalysisActivity page = page(added);
        View root = page.getWindow().getDecorView();
        click(root, "stems.separate");
        // Without the model the tap starts its download and shows the resources sheet.
        assertEquals(L10n.t("正在下载分轨模型，完成后再点分轨。"), ShadowToast.getTextOfLatestToast());
        // Once the download has finished, a second tap runs the job, whose state leaves RUNNING
        // when it succeeds or fails.
        models();
        click(root, "stems.separate");
        waitFor(() -> AnalysisWork.job(added.id).state != AnalysisWork.State.RUNNING);
        assertEquals(AnalysisWork.State.SUCCEEDED, AnalysisWork.job(added.id).state);
        StemStore.Result stems = StemStore.restore(store.file(added));
        // 9 s at 44100 Hz is 396,900 frames; the result and every stem file keep exactly that
        // length.
        assertEquals(9 * 44100, stems.frames);
        for (String stem : StemStore.STEMS) assertEquals(9 * 44100, StemCore.wavFrames(stems.file(stem)));
        // The tile's detail line is only rewritten when the page refreshes, so the test waits for
        // it instead of reading it once.
        waitFor(() -> L10n.t("已完成").equals(text(root.findViewWithTag("stems.separate"), 1)));

        menu(page, "stems.clear");
        waitFor(() -> L10n.t("已清除分轨").equals(ShadowToast.getTextOfLatestToast()));
        assertNull(StemStore.restore(store.file(added)));

        // Separating again refills the cache so the settings action has something to remove;
        // afterwards cacheBytes must be 0.
        StemStore.separate(store.file(added), (fraction, message) -> { }, new StemStore.CancelToken());
        assertTrue(StemStore.cacheBytes() > 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickText(settings.getWindow().getDecorView(), L10n.t("清理可再生成缓存"));
        // The settings page reports the result as text somewhere in its tree, so every text is
        // collected and searched rather than looked up by one tag.
        waitFor(() -> {
            java.util.List<String> texts = new java.util.ArrayList<>();
            collect(settings.getWindow().getDecorView(), texts);
            return texts.contains(L10n.t("已清理分轨缓存，音乐与分析结果已保留。"));
        });
        assertEquals(0, StemStore.cacheBytes());
    }

    /** A line of a step tile: 0 its title, 1 its detail. */
    private static String text(View step, int line) {
        // Texts are gathered depth-first in child order, so index 0 is the tile's first TextView
        // and 1 its second. A missing tile or too few lines give null, which the waits above treat
        // as not yet done.
        if (step == null) return null;
        java.util.List<String> values = new java.util.ArrayList<>();
        collect(step, values);
        return values.size() > line ? values.get(line) : null;
    }

    // Buttons and edit fields extend TextView, so their texts are gathered as well.
    private static void collect(View view, java.util.List<String> values) {
        if (view instanceof android.widget.TextView) values.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), values);
    }

    @Test
    public void detectsTempoAndKeyAndEditsThem() throws Exception {
        MusicStore.Song added = store.adopt(song("detect", 9), "Detect", false);
        models();
        AnalysisActivity page = page(added);
        View root = page.getWindow().getDecorView();
        click(root, "stems.analyze");
        // The job's message becomes the assertion message if no analysis was stored, so a failed
        // detection explains itself.
        waitFor(() -> AnalysisWork.detection(added.id).state != AnalysisWork.State.RUNNING);
        AnalysisData analysis = store.song(added.id).analysis;
        assertNotNull(AnalysisWork.detection(added.id).message, analysis);
        // The song made for the run: clicks at 120 BPM over an A minor chord.
        assertEquals(120, analysis.bpm, 3);
        assertEquals(9, analysis.tonic);
        assertTrue(analysis.minor);

        menu(page, "stems.metadata.edit");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((android.widget.EditText) sheet.findViewWithTag("stems.metadata.bpm")).setText("96");
        click(sheet, "stems.metadata.save");
        assertEquals(96, store.song(added.id).userBpm, 0);
    }

    @Test
    public void savesStemMixAndOneStemAsSongs() throws Exception {
        MusicStore.Song added = separated("save", false);
        StemStore.Result stems = StemStore.restore(store.file(added));
        AnalysisActivity page = page(added);
        waitFor(() -> L10n.t("已完成").equals(text(page.getWindow().getDecorView().findViewWithTag("stems.separate"), 1)));
        menu(page, "stems.saveMix");
        // The saved song's id is derived from the song, its source input, the cache and the chosen
        // stems, so the test computes it the same way: all stems for the mix here, drums alone
        // below.
        String mix = StemLibraryExport.identity(added, store.sourceInput(added), stems, java.util.Arrays.asList(StemStore.STEMS));
        waitFor(() -> store.song(mix) != null);
        assertEquals(9000, store.song(mix).duration, 50);

        // analysisOnly opens the stem panel, which has per-stem preview and save controls.
        AnalysisActivity panel = Robolectric.buildActivity(AnalysisActivity.class, new Intent(app, AnalysisActivity.class)
                .putExtra("song", added.id).putExtra("analysisOnly", true)).setup().get();
        View root = panel.getWindow().getDecorView();
        waitFor(() -> root.findViewWithTag("analysis.stem.drums.save") != null);
        // ShadowMediaPlayer needs media info registered for a path before it can prepare it: here
        // 9000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stems.drums.getPath()), new ShadowMediaPlayer.MediaInfo(9000, 0));
        java.util.ArrayList<View> play = new java.util.ArrayList<>();
        // The preview control is found by its content description, the preview label followed by
        // the stem's name; after the tap it switches to the pause label, which shows playback
        // started.
        root.findViewsWithText(play, L10n.t("试听") + L10n.t("鼓"), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(play.get(0).performClick());
        assertEquals(L10n.t("暂停") + L10n.t("鼓"), play.get(0).getContentDescription().toString());
        click(root, "analysis.stem.drums.save");
        String drums = StemLibraryExport.identity(added, store.sourceInput(added), stems, java.util.List.of("drums"));
        waitFor(() -> store.song(drums) != null);
    }

    @Test
    public void transcribesSungRecordingIntoPhrase() throws Exception {
        // The hummed take is adopted with the recording flag set, as a sung recording.
        MusicStore.Song take = store.adopt(melody("take"), "Take", true);
        models();
        VocalTranscriptionActivity page = Robolectric.buildActivity(VocalTranscriptionActivity.class,
                new Intent(app, VocalTranscriptionActivity.class).putExtra("song", take.id)).setup().get();
        click(page.getWindow().getDecorView(), "recording.transcription.start");
        Intent[] review = new Intent[1];
        // getNextStartedActivity consumes each intent, so the array keeps the first one found, and
        // later polls do not replace it.
        waitFor(() -> review[0] != null || (review[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(PatternReviewActivity.class.getName(), review[0].getComponent().getClassName());
        // The hummed C D E G E D C comes back as seven notes in C major.
        org.json.JSONObject pattern = new org.json.JSONObject(review[0].getStringExtra("pattern"));
        // The pattern travels as JSON in the extra: seven notes for the seven hummed notes, and
        // tonic 0 for C.
        assertEquals(7, pattern.getJSONArray("notes").length());
        assertEquals(0, pattern.getInt("tonic"));
        PatternReviewActivity reviewPage = Robolectric.buildActivity(PatternReviewActivity.class, review[0]).setup().get();
        clickText(reviewPage.getWindow().getDecorView(), L10n.t("保存并加入 Jam"));
        Intent[] jam = new Intent[1];
        waitFor(() -> jam[0] != null || (jam[0] = shadowOf(reviewPage).getNextStartedActivity()) != null);
        assertEquals(JamActivity.class.getName(), jam[0].getComponent().getClassName());
        // patternId names the phrase saved in the library, which must hold notes.
        MusicStore.Song phrase = store.song(jam[0].getStringExtra("patternId"));
        assertFalse(phrase.phrase.isEmpty());
    }

    @Test
    public void serviceNoticeCancelsSeparation() throws Exception {
        MusicStore.Song added = separated("notice", false);
        AnalysisWork.Job job;
        Notification notice;
        synchronized (store) {
            // The job stays at its publication step while the library is held here.
            job = AnalysisWork.start(app, store, added);
            // Robolectric only records the service start, so the service is built from that intent
            // and its first start command is run by hand.
            Intent start = shadowOf(app).getNextStartedService();
            ServiceController<StemService> service = Robolectric.buildService(StemService.class, start).create().startCommand(0, 1);
            // The running service has posted one notification. Its first action is the cancel
            // action, and its title is the running label, a separator and the song's name.
            notice = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            assertEquals(L10n.t("取消"), notice.actions[0].title.toString());
            assertTrue(shadowOf(notice).getContentTitle().toString().startsWith(L10n.t("正在分轨") + " · notice"));
            // The cancel action's saved intent is delivered to the same service as a second start
            // command; the job is already CANCELLED when that returns.
            service.withIntent(shadowOf(notice.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
            assertEquals(AnalysisWork.State.CANCELLED, job.state);
        }
        // Once the monitor is released the worker can reach publication; 300 ms later the job must
        // still be CANCELLED, not overwritten by a success.
        Thread.sleep(300);
        assertEquals(AnalysisWork.State.CANCELLED, job.state);
    }

    @Test
    public void cacheIsReusedOnlyWhenCompleteAndNotClearedWhileInUse() throws Exception {
        MusicStore.Song added = separated("cache", false);
        File source = store.file(added);
        StemStore.Result first = StemStore.restore(source);
        boolean[] worked = {false};
        // A complete cache for the source is returned as is, without calling progress, so worked
        // stays false and the two results share one cache.
        StemStore.Result again = StemStore.separate(source, (fraction, message) -> worked[0] = true, new StemStore.CancelToken());
        assertTrue(first.sameCache(again));
        assertFalse(worked[0]);
        // While a lease on one stem is open, clear refuses with an IOException and every file
        // stays on disk; try-with-resources closes the lease.
        try (StemCacheGuard.Lease lease = StemCacheGuard.acquire(first.vocals)) {
            StemStore.clear(first);
            fail("cleared a stem in use");
        } catch (IOException expected) {
            assertEquals("分轨正在使用，请停止播放或分析后再清理。", expected.getMessage());
        }
        assertTrue(first.stillOnDisk());
        // Losing one stem makes the cache incomplete, so restore gives null and the next
        // separation does the work again into a different cache.
        assertTrue(first.bass.delete());
        assertNull(StemStore.restore(source));
        StemStore.Result redone = StemStore.separate(source, (fraction, message) -> worked[0] = true, new StemStore.CancelToken());
        assertTrue(worked[0]);
        assertFalse(first.sameCache(redone));
        assertTrue(redone.stillOnDisk());
        // Work done for one hash is not published for a source that changed since.
        StemsPlayback.verify(source, redone.directory.getName(), () -> { });
        Files.write(source.toPath(), new byte[] {0}, java.nio.file.StandardOpenOption.APPEND);
        try {
            StemsPlayback.verify(source, redone.directory.getName(), () -> { });
            fail("changed source verified");
        } catch (IOException expected) {
            assertEquals("音频已变化，请重新分析", expected.getMessage());
        }
    }

    @Test
    public void cancelledSeparationPublishesNothing() throws Exception {
        MusicStore.Song added = store.adopt(song("cancel", 9), "Cancel", false);
        models();
        StemStore.CancelToken token = new StemStore.CancelToken();
        try {
            // Cancelling from the first progress callback makes separate throw Cancelled; nothing
            // is restored afterwards and the cache stays at zero bytes.
            StemStore.separate(store.file(added), (fraction, message) -> token.cancel(), token);
            fail("not cancelled");
        } catch (StemCore.Cancelled expected) {
            assertEquals("已取消，仍可播放完整原曲。", expected.getMessage());
        }
        assertNull(StemStore.restore(store.file(added)));
        assertEquals(0, StemStore.cacheBytes());
    }

    @Test
    public void undecodableAudioFails() throws Exception {
        // Three bytes are too short for the WAV shadows, so the extractor gets no track for this
        // file.
        File broken = new File(store.directory, "broken.mp3");
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        File raw = new File(app.getCacheDir(), "broken.pcm");
        try {
            // The cancel check never fires and progress is ignored, so decoding can end only in
            // Failure.
            StemDecoder.decode(broken, raw, () -> false, value -> { });
            fail("decoded");
        } catch (StemCore.Failure expected) {
            assertEquals("音频无法解码", expected.getMessage());
        }
        // submit runs the same work in the background; there the failure surfaces as the status
        // message rather than as an exception.
        StemStore.submit(broken, null, new StemStore.CancelToken());
        waitFor(() -> !StemStore.isRunning());
        assertEquals(L10n.t("音频无法解码"), StemStore.status().message);
    }
}
