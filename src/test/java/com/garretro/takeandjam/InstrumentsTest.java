/*
 * Tests of the instruments part's jobs, each run from its page's start: the virtual instruments
 * (a touch reaches the AudioTrack, a take is recorded, offered again as a draft and saved as a
 * phrase), pocket-band capture into a jam project, the circle of fifths, the tuner fed a sine
 * through ShadowAudioRecord, and the practice dialog; the timbre switch, accompaniment style and
 * genre, the tuner's reward chime, the music box, ear training, progressions and the transpose
 * sheet. Then the rules they rest on: tuner cents,
 * chord and scale theory, bank mapping and the count-in against the meter.
 */
package com.garretro.takeandjam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Every test runs under Robolectric with the PacedTrack and WavRetriever shadows installed. Tests
 * that wait on audio must still wait in real time, because sample loading, playback and
 * AudioRecord reads run on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PacedTrack.class, WavRetriever.class})
public final class InstrumentsTest {
    private Application app;
    /** Loud samples (above 1/64 of full scale) written to any AudioTrack since the last reset. */
    private final AtomicLong loud = new AtomicLong();
    // Counts loud samples in each buffer written to a shadowed AudioTrack. Tests zero the count,
    // act, and then wait for it to pass 100, which shows that sound really reached the output.
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
        int count = 0;
        // The buffer is read as 16-bit little-endian PCM, two bytes per sample. The condition i +
        // 1 < length skips a trailing odd byte.
        for (int i = 0; i + 1 < bytes.length; i += 2)
            if (Math.abs((short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8))) > 512) count++;
        loud.addAndGet(count);
    };

    // The singleton is cleared and the listener is registered before each test. This way no song
    // store or counting hook carries over from an earlier test.
    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MusicStore.get caches its instance in this static field. Nulling it makes the next get
        // build a store over this test's application.
        setStatic(MusicStore.class, "instance", null);
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    // Clears the shadow's global state, including the listener registered in setUp, so listeners
    // do not pile up across tests.
    @After public void tearDown() { ShadowAudioTrack.resetTest(); }

    // ---- jobs ----

    @Test public void drumsPlayRecordDraftAndSavePhrase() throws Exception {
        // Limits the drum take to one bar, so the recording below ends soon after its count-in.
        app.getSharedPreferences("InstrumentActivity", 0).edit().putInt("bars", 1).commit();
        // The metronome's drum practice card opens the drums at the metronome's tempo.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("practiceBpm", 240.0)).setup().get();
        // The card forwards the practice tempo of 240 as the drums' int bpm extra, which the next
        // assertion checks.
        main.getWindow().getDecorView().findViewWithTag("metroDrums").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(240, intent.getIntExtra("bpm", 0));
        ActivityController<InstrumentActivity> page = Robolectric.buildActivity(
                InstrumentActivity.class, intent).setup();
        InstrumentActivity activity = page.get();
        CircleAudio audio = get(activity, "audio");
        // Samples load off the main thread, so the test polls in real time for up to 20 s until
        // the audio engine reports ready.
        waitFor(audio::ready, 20_000);
        // A touch on the snare face sounds through the AudioTrack.
        View surface = get(activity, "surface");
        // controlBounds is private and is reached by reflection. The pad index picks which drum
        // face to hit.
        Rect snare = call(surface, "controlBounds", new Class<?>[]{int.class}, 5);
        // Zeroed just before the touch, so only the sound of the hit is counted.
        loud.set(0);
        touch(surface, snare.exactCenterX(), snare.exactCenterY());
        waitFor(() -> loud.get() > 100, 5_000);
        // Recording: count-in, one bar, then the take waits as a draft with its sheet.
        TextView record = get(activity, "record");
        // Starting a recording sets the recording flag at once. The take itself only exists after
        // the count-in and the bar have played.
        record.performClick();
        assertTrue((Boolean) get(activity, "recording"));
        // The main looper is idled inside the wait, so results that the audio thread posts back to
        // the UI are delivered.
        waitFor(() -> { idle(); return get(activity, "pending") != null; }, 20_000);
        CircleAudio.Take take = get(activity, "pending");
        // One bar of the default four beats gives 4 beats and 1 bar.
        assertEquals(4, take.beats);
        assertEquals(1, take.bars);
        assertFalse(take.events.isEmpty());
        // The draft is written to disk under a name that carries the instrument id 7. That is why
        // it survives the page being destroyed.
        File draft = new File(app.getFilesDir(), "instrument-7-take.json");
        assertTrue(draft.isFile());
        // Leaving and coming back offers the draft again.
        page.pause().stop().destroy();
        // A fresh page built from the same intent finds the draft and shows its sheet again on
        // start.
        page = Robolectric.buildActivity(InstrumentActivity.class, intent).setup();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        View save = find(sheet.getWindow().getDecorView(), L10n.t("保存"));
        save.performClick();
        InstrumentActivity again = page.get();
        // Saving runs off the main thread. The wait polls the new page's saving flag while idling
        // the looper.
        waitFor(() -> { idle(); return !(Boolean) get(again, "saving"); }, 20_000);
        MusicStore store = MusicStore.get(app);
        MusicStore.Song song = store.songs().get(0);
        File wav = new File(store.directory, song.file);
        // A WAV header is 44 bytes, so a larger file proves that audio frames were written after
        // it.
        assertTrue(wav.length() > 44);
        JSONObject phrase = store.readPhrase(song);
        assertEquals(7, phrase.getInt("instrument"));
        // Once the phrase is saved, the draft file has been removed, so it will not be offered a
        // third time.
        assertFalse(draft.exists());
        page.pause().stop().destroy();
    }

    // Captures one drum bar into a pocket-band project. The project is built from a 3/4 session at
    // quarter-note 120 bpm and stored through PocketBandLibrary.
    @Test public void pocketCaptureSavesTakeIntoProject() throws Exception {
        JamSession session = new JamSession();
        session.quarterBpm = 120;
        session.meter = new JamMeter(3, 4);
        session.arrangement = new JamArrangement(2);
        PocketBandLibrary library = new PocketBandLibrary(MusicStore.get(app).requireProjects());
        String id = library.create(ProjectAdapters.map(JamSessionStore.toJson(session)), "Pocket");
        // The fromJam extras tell the page which project, role and starting bar the take belongs
        // to. When it finishes, the page returns a result instead of offering a draft.
        Intent intent = new Intent(app, InstrumentActivity.class).putExtra("fromJam", true)
                .putExtra("instrument", 7).putExtra("jamProjectId", id)
                .putExtra("jamRole", "drums").putExtra("jamStartBar", 1);
        ActivityController<InstrumentActivity> page = Robolectric.buildActivity(InstrumentActivity.class, intent)
                .setup();
        InstrumentActivity activity = page.get();
        CircleAudio audio = get(activity, "audio");
        waitFor(audio::ready, 20_000);
        ((View) get(activity, "pocketTransport")).performClick();
        // The backing is prepared off the main thread; the count-in is one 3/4 bar.
        waitFor(() -> { idle(); return audio.recording(); }, 10_000);
        // In 3/4 the count-in is one full bar, so 3 clicks.
        assertEquals(3, (int) get(activity, "countInTotal"));
        // The beat is negative during the count-in. Waiting until it passes 0.2 puts the kick
        // inside the recorded bar rather than in the count-in.
        waitFor(() -> { tick(); return audio.performanceBeat() > 0.2; }, 10_000);
        View surface = get(activity, "surface");
        // Pad 6 is the kick, per the comment below. Only its centre is touched.
        Rect kick = call(surface, "controlBounds", new Class<?>[]{int.class}, 6);
        touch(surface, kick.exactCenterX(), kick.exactCenterY());
        // The bar ends the take, which is saved into the project and handed back.
        waitFor(() -> { tick(); return activity.isFinishing(); }, 20_000);
        Intent result = shadowOf(activity).getResultIntent();
        String block = result.getStringExtra("jamBlockId");
        assertNotNull(block);
        // The saved session is loaded back from disk with a fresh pattern library. This proves the
        // block and its pattern were persisted, not just kept in memory.
        JamSession saved = new JamSessionStore(app, new JamPatternLibrary(app))
                .loadPocketBand(library, id).session();
        JamArrangement.Block stored = saved.arrangement.track(JamArrangement.Role.DRUMS).blocks.get(0);
        assertEquals(block, stored.id());
        JamPattern pattern = new JamPatternLibrary(app).get(stored.patternId());
        // The stored pattern keeps the session's 3/4 meter rather than a default.
        assertEquals(new JamMeter(3, 4), pattern.meter);
        assertFalse(pattern.sounds.isEmpty());
        page.pause().stop().destroy();
    }

    // Checks that the chosen genre, kit, strum style and playing mode are written to the page's
    // preferences and to the engine config.
    @Test public void timbreSwitchAndAccompanimentStyleAndGenre() throws Exception {
        // Drums: the smart drummer starts on its own; a genre pick restarts it in that genre.
        ActivityController<InstrumentActivity> page = Robolectric.buildActivity(InstrumentActivity.class,
                new Intent(app, InstrumentActivity.class).putExtra("instrument", 7)).setup();
        InstrumentActivity drums = page.get();
        CircleAudio audio = get(drums, "audio");
        waitFor(audio::ready, 20_000);
        // The drummer starts without a touch, so the test only ticks until the engine runs.
        waitFor(() -> { tick(); return audio.running(); }, 5_000);
        assertEquals("drums.pop.basic", ((CircleAudio.Config) get(audio, "config")).style.id());
        described(drums.getWindow().getDecorView(), L10n.t("摇滚")).performClick();
        // The genre pick is stored per instrument under a key ending in the instrument id. Index 1
        // is the genre whose style id follows.
        assertEquals(1, drums.getPreferences(0).getInt("genre_7", 0));
        assertEquals("drums.rock.basic", ((CircleAudio.Config) get(audio, "config")).style.id());
        // The timbre chip's menu switches the kit; the drummer comes back on the new kit.
        described(drums.getWindow().getDecorView(), L10n.t("音色") + " · " + L10n.t("原声套鼓")).performClick();
        // The timbre chip opens a PopupWindow, and Robolectric's application shadow keeps the
        // latest one.
        android.widget.PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        described(menu.getContentView(), L10n.t("电子鼓")).performClick();
        // Switching the kit replaces the page's instrument id, here from 7 to 9. The chip's
        // description is rebuilt to name the new kit.
        assertEquals(9, (int) get(drums, "instrument"));
        assertNotNull(described(drums.getWindow().getDecorView(), L10n.t("音色") + " · " + L10n.t("电子鼓")));
        // Zeroing the counter before the wait means the sound must come from the restarted drummer
        // on kit 9.
        loud.set(0);
        waitFor(() -> { tick(); return audio.running() && ((CircleAudio.Config) get(audio, "config")).instrument == 9
                && loud.get() > 100; }, 5_000);
        page.pause().stop().destroy();
        // Guitar: a chord pad starts the accompanist; the style wheel and playing mode restyle it.
        page = Robolectric.buildActivity(InstrumentActivity.class,
                new Intent(app, InstrumentActivity.class).putExtra("instrument", 1)).setup();
        InstrumentActivity guitar = page.get();
        CircleAudio strum = get(guitar, "audio");
        waitFor(strum::ready, 20_000);
        View surface = get(guitar, "surface");
        Rect chord = call(surface, "controlBounds", new Class<?>[]{int.class}, 1);
        // The accompanist stays off on the guitar page until a chord pad is touched.
        touch(surface, chord.exactCenterX(), chord.exactCenterY());
        assertTrue(strum.running());
        assertEquals("guitar.arp.slow", ((CircleAudio.Config) get(strum, "config")).style.id());
        View wheel = described(guitar.getWindow().getDecorView(), L10n.t("节奏型"));
        // The touch lands 19.2 dp below the wheel's centre, converted to pixels by the screen
        // density. That position selects style index 1, stored as style_1.
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f + wheel.getResources().getDisplayMetrics().density * 19.2f);
        assertEquals(1, guitar.getPreferences(0).getInt("style_1", 0));
        assertEquals("guitar.arp.pop", ((CircleAudio.Config) get(strum, "config")).style.id());
        // The playing-mode switch is stored as mode_1 and changes the style family, as the next
        // asserts show.
        described(guitar.getWindow().getDecorView(), L10n.t("柱式")).performClick();
        assertEquals(1, guitar.getPreferences(0).getInt("mode_1", 0));
        CircleAudio.Config strummed = get(strum, "config");
        assertEquals("guitar.block.simple", strummed.style.id());
        assertEquals(4, strummed.degrees[0]);
        page.pause().stop().destroy();
    }

    @Test public void tunerReadsSineAgainstA4Setting() throws Exception {
        // The tuner needs the record permission before it starts reading from AudioRecord.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Sets A4 to 442 Hz. The tuner then compares readings against that reference.
        app.getSharedPreferences("tuner", 0).edit().putInt("reference", 442).commit();
        // A string at 110 Hz (A2 against A4 = 440) reads about 7.85 cents flat of A2 against A4 = 442.
        double[] phase = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // A string's tone: the fundamental with two overtones.
                    data[offset + i] = (short) (9000 * (Math.sin(phase[0]) + .5 * Math.sin(2 * phase[0])
                            + .3 * Math.sin(3 * phase[0])));
                    // The phase advances by 2π × 110 / 48000 per sample, so this is 110 Hz at a 48
                    // kHz rate.
                    phase[0] += 2 * Math.PI * 110 / 48000;
                }
                // The read sleeps for as long as the samples would take to arrive, for example
                // 4800 samples for 100 ms. This keeps the tuner's reading thread at real-time
                // pace.
                try { Thread.sleep(size * 1000L / 48000); } catch (InterruptedException ignored) { }
                return size;
            }
        });
        ActivityController<TunerActivity> page = Robolectric.buildActivity(TunerActivity.class).setup();
        try {
            TunerActivity tuner = page.get();
            TunerViews.Readout readout = get(tuner, "readout");
            // Target 45 is the note named A2, as the rule test below shows. The expected needle is
            // 1200 × log2(440 / 442) ≈ −7.85 cents, and it is accepted within half a cent.
            waitFor(() -> { tick(); return readout.needle != null && (Integer) get(tuner, "target") == 45
                    && Math.abs(readout.needle + 7.85) < 0.5; }, 15_000);
            // The card shows the string's note, the flat hint and the cents rounded to 5.
            assertEquals(-10, readout.cents, 0);
            View card = get(tuner, "card");
            assertTrue(card.getContentDescription().toString().contains("A2 · " + L10n.t("音偏低")));
            // Tapping the A string targets it and sounds its reference tone.
            ReferenceToneAudio tone = get(tuner, "tone");
            // The reference tone has its own audio engine and must load before the pin can sound
            // it.
            waitFor(tone::ready, 20_000);
            View pin = described(tuner.getWindow().getDecorView(),
                    L10n.t("第 {0} 弦，{1}").replace("{0}", "5").replace("{1}", "A2"));
            loud.set(0);
            pin.performClick();
            // Tapping the pin selects note 45 as the tuner's string, separate from the detected
            // target.
            assertEquals(45, (int) get(tuner, "selected"));
            waitFor(() -> { tick(); return loud.get() > 100; }, 10_000);
        } finally {
            page.pause().stop().destroy();
            // The page and the source are always released, so a failed assertion does not leave a
            // running reader or a fed source for later tests.
            ShadowAudioRecord.clearSource();
        }
    }

    @Test public void tunerRewardChimesWhenAStringIsInTune() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Clears the shared reward engine, so get builds a fresh one and its preload is observed
        // from the start.
        setStatic(TuningRewardAudio.class, "shared", null);
        // An A string exactly at 110 Hz against A4 = 440 holds in tune.
        double[] phase = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // The peak is at most 9000 × 1.5 = 13500. At 440 reference, 110 Hz is exactly
                    // A2, so the reading holds in tune.
                    data[offset + i] = (short) (9000 * (Math.sin(phase[0]) + .5 * Math.sin(2 * phase[0])));
                    phase[0] += 2 * Math.PI * 110 / 48000;
                }
                try { Thread.sleep(size * 1000L / 48000); } catch (InterruptedException ignored) { }
                return size;
            }
        });
        // The theme's confirmation sound is preloaded into silent voices.
        java.util.Map<String, ?> sounds = get(TuningRewardAudio.get(app), "themePrepared");
        // Preparing runs in the background. The map gains the current theme's id only once that
        // theme's sound is ready.
        waitFor(() -> sounds.containsKey(StyleThemes.id()), 20_000);
        AudioTrack[] voices = get(sounds.get(StyleThemes.id()), "tracks");
        // The preloaded voice sits stopped until a string completes, so its later PLAYING state
        // comes from the reward.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, voices[0].getPlayState());
        ActivityController<TunerActivity> page = Robolectric.buildActivity(TunerActivity.class).setup();
        try {
            TunerActivity tuner = page.get();
            java.util.Set<Integer> completed = get(tuner, "completed");
            // The completed set gains 45 only after the tuner decides that the A string has held
            // in tune.
            waitFor(() -> { tick(); return completed.contains(45); }, 15_000);
            // The preloaded confirmation voice is playing.
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, voices[0].getPlayState());
        } finally {
            page.pause().stop().destroy();
            ShadowAudioRecord.clearSource();
        }
    }

    @Test public void circleChordsPlayRecordAndSave() throws Exception {
        // fifths 2 is D major, as the theory test builds it. Bpm 200 keeps the one-bar take short.
        app.getSharedPreferences("circle", 0).edit().putInt("bpm", 200).putInt("fifths", 2).commit();
        ActivityController<CircleActivity> page = Robolectric.buildActivity(CircleActivity.class).setup();
        CircleActivity circle = page.get();
        CircleAudio audio = get(circle, "audio");
        waitFor(audio::ready, 20_000);
        View root = circle.getWindow().getDecorView();
        // The home menu leads to the in-key chords of D major.
        ((View) find(root, L10n.t("调内和弦")).getParent()).performClick();
        idle();
        View tile = described(circle.getWindow().getDecorView(), "V A");
        loud.set(0);
        // A touch at (5, 5) hits the tile's own corner, because the event is dispatched to the
        // tile itself.
        touch(tile, 5, 5);
        waitFor(() -> loud.get() > 100, 5_000);
        idle();
        // Sets the recording length to one bar before recording starts.
        described(circle.getWindow().getDecorView(), L10n.t("{0} 小节").replace("{0}", "1")).performClick();
        idle();
        ((View) find(circle.getWindow().getDecorView(), L10n.t("录制")).getParent()).performClick();
        assertTrue(audio.recording());
        // A chord chosen while recording is played on the beats and recorded.
        idle();
        touch(described(circle.getWindow().getDecorView(), "IV G"), 5, 5);
        // The sheet appears only after the take is finished, so its reference marks the end of
        // recording.
        waitFor(() -> { tick(); return get(circle, "sheetRef") != null; }, 20_000);
        CircleAudio.Take take = get(circle, "pendingTake");
        assertEquals(1, take.bars);
        // The take keeps the key's position on the circle, which is D major at 2 fifths.
        assertEquals(2, take.fifths);
        // The first recorded event carries the chord chosen during recording, IV in D, which is G.
        assertEquals("G", take.events.get(0).chord());
        find(((Dialog) get(circle, "sheetRef")).getWindow().getDecorView(), L10n.t("保存")).performClick();
        MusicStore store = MusicStore.get(app);
        // Saving is asynchronous. The store's song list stays empty until the phrase is written.
        waitFor(() -> { tick(); return !store.songs().isEmpty(); }, 20_000);
        JSONObject phrase = store.readPhrase(store.songs().get(0));
        assertEquals("circle-chords", phrase.getString("sourceKind"));
        assertTrue(phrase.getJSONArray("events").length() > 0);
        page.pause().stop().destroy();
    }

    @Test public void circleMusicBoxEarTrainingProgressionsAndTranspose() throws Exception {
        app.getSharedPreferences("circle", 0).edit().putInt("bpm", 200).putInt("fifths", 2).commit();
        ActivityController<CircleActivity> page = Robolectric.buildActivity(CircleActivity.class).setup();
        CircleActivity circle = page.get();
        CircleAudio audio = get(circle, "audio");
        // Besides loading audio, the page also loads its music-box scores. Both must be ready
        // before the wheel can wake the box.
        waitFor(() -> { idle(); return audio.ready() && !((java.util.List<?>) get(circle, "boxScores")).isEmpty(); }, 20_000);
        // Scales: the ear tile starts ear training in D major; its cues reach the prompt.
        described(circle.getWindow().getDecorView(), L10n.t("音阶与调号")).performClick();
        loud.set(0);
        circle.getWindow().getDecorView().findViewWithTag("circle.ear.scale").performClick();
        // The tile switches ear training on, which sets kind 1. A second click below turns it off
        // again, which sets kind 0.
        assertEquals(1, audio.earKind());
        TextView prompt = circle.getWindow().getDecorView().findViewWithTag("circle.ear.prompt");
        // The prompt shows a solfège syllable and a note name with an optional sharp. This shows
        // that the cues reach the prompt.
        waitFor(() -> { tick(); return prompt.getText().toString().matches("(Do|Re|Mi|Fa|Sol|La|Si) · [A-G]♯?"); }, 5_000);
        assertTrue(loud.get() > 100);
        circle.getWindow().getDecorView().findViewWithTag("circle.ear.scale").performClick();
        assertEquals(0, audio.earKind());
        // Progressions: a one-bar take of I–V–vi–IV changes chord on each beat.
        circle.onBackPressed();
        described(circle.getWindow().getDecorView(), L10n.t("和弦进行")).performClick();
        described(circle.getWindow().getDecorView(), L10n.t("{0} 小节").replace("{0}", "1")).performClick();
        ((View) find(circle.getWindow().getDecorView(), L10n.t("流行金曲进行")).getParent().getParent()).performClick();
        // The degrees 0, 4, 5, 3 are I, V, vi and IV counted from zero.
        assertArrayEquals(new int[]{0, 4, 5, 3}, ((CircleAudio.Config) get(audio, "config")).degrees);
        ((View) find(circle.getWindow().getDecorView(), L10n.t("录制")).getParent()).performClick();
        waitFor(() -> { tick(); return get(circle, "sheetRef") != null; }, 20_000);
        java.util.ArrayList<String> chords = new java.util.ArrayList<>();
        for (CircleAudio.Event event : ((CircleAudio.Take) get(circle, "pendingTake")).events)
            if (!chords.contains(event.chord())) chords.add(event.chord());
        // In D major, I–V–vi–IV gives D, A, Bm and G.
        assertEquals(java.util.Arrays.asList("D", "A", "Bm", "G"), chords);
        ((Dialog) get(circle, "sheetRef")).dismiss();
        circle.onBackPressed();
        // Transpose sheet: D to the chosen G is +5 semitones with capo 5; the fingering view shows
        // the source key's chords inside the sheet and goes back to the form.
        described(circle.getWindow().getDecorView(), L10n.t("移调与变调")).performClick();
        CircleTransposeSheet.Session sheet = get(circle, "transposeSheet");
        View form = sheet.dialog.getWindow().getDecorView();
        // Before any target is picked, the form shows +2 semitones.
        assertNotNull(find(form, "+2 " + L10n.t("半音")));
        described(form, L10n.t("目标调")).performClick();
        described(shadowOf(app).getLatestPopupWindow().getContentView(), L10n.keyName("G")).performClick();
        // G major sits at 1 fifth on the circle.
        assertEquals(1, sheet.target().fifths);
        // From D up to G is 5 semitones, and the form also shows a capo at fret 5.
        assertNotNull(find(form, "+5 " + L10n.t("半音")));
        assertNotNull(find(form, "Capo 5 " + L10n.t("品")));
        described(form, L10n.t("查看原调指型")).performClick();
        assertNotNull(described(form, "V A"));
        // The back control in the dialog returns from the fingering view to the form, whose
        // semitone line is shown again.
        form.findViewWithTag("navigation.back").performClick();
        assertNotNull(find(form, "+5 " + L10n.t("半音")));
        sheet.dialog.dismiss();
        // Closing the sheet leaves the page's key at D and on its first page. Transposing in the
        // sheet does not change the wheel.
        assertEquals(2, ((CircleTheory.Key) get(circle, "key")).fifths);
        assertEquals(0, (int) get(circle, "page"));
        // Turning the wheel round and round wakes the music box, which plays its score on bank 5.
        CircleDiagram wheel = get(circle, "wheel");
        // The centre's y coordinate reuses the half width, so the drag assumes a square wheel. The
        // radius is 0.7 of that half width.
        float c = wheel.getWidth() / 2f, r = c * .7f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, c + r, c, 0));
        // The 90 moves step π/9 (20°) every 30 ms. That adds up to 1800°, five full turns in about
        // 2.7 s.
        for (int step = 1; step <= 90; step++) {
            double angle = step * Math.PI / 9;
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 30L, MotionEvent.ACTION_MOVE,
                    c + r * (float) Math.cos(angle), c + r * (float) Math.sin(angle), 0));
        }
        // The lift comes at 2800 ms, after the last move at 2700 ms, back at the start angle.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 2800, MotionEvent.ACTION_UP, c + r, c, 0));
        MusicBoxMotion box = get(circle, "boxMotion");
        assertTrue(box.active && box.canSave());
        // Once the notes of the turn have died away, the box plays on by itself.
        Thread.sleep(800);
        loud.set(0);
        View saveBox = get(circle, "saveBox");
        waitFor(() -> { tick(); return loud.get() > 100 && saveBox.getVisibility() == View.VISIBLE; }, 5_000);
        saveBox.performClick();
        MusicStore store = MusicStore.get(app);
        waitFor(() -> { idle(); return !store.songs().isEmpty(); }, 20_000);
        JSONObject phrase = store.readPhrase(store.songs().get(0));
        // The saved phrase records the id of the score the box played, and bank 5, as the comment
        // above describes.
        assertEquals(((MusicBoxLibrary.Score) get(circle, "boxScore")).id(), phrase.getInt("scoreID"));
        assertEquals(5, phrase.getInt("instrument"));
        page.pause().stop().destroy();
    }

    @Test public void practiceDialogSavesTempoKeyMeterAndOpensMetronome() throws Exception {
        MusicStore store = MusicStore.get(app);
        File wav = new File(store.directory, "practice.wav");
        // Builds a silent WAV of 88,200 16-bit frames with a 44-byte header. At 44,100 Hz mono
        // that is two seconds.
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(wav, "rw")) {
            file.setLength(44 + 88_200 * 2);
            CircleAudio.writeHeader(file, 44_100, 1, 88_200 * 2);
        }
        MusicStore.Song song = store.adoptPhrase(wav, "练习", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PracticeDialog.Editor editor = new PracticeDialog.Editor(main, store, song);
        // Four taps half a second apart give 120 bpm, saved as the song's quarter-note tempo.
        for (int i = 0; i < 4; i++) {
            editor.tap.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        editor.key.setSelection(2);
        editor.meter.setSelection(2);
        // Idling lets the spinner selections deliver their callbacks before the saved values are
        // read.
        idle();
        editor.downbeat.setText("0.5");
        // The values are read back from the song and its file, so the editor has already saved
        // them without a separate save step.
        RecordingTempoKey saved = song.tempoKey(store.file(song));
        assertEquals(120, saved.quarterBpm, 0);
        assertEquals(2, saved.tonic);
        assertEquals(3, song.userMeterNumerator);
        assertEquals(0.5, song.userDownbeat, 0);
        editor.metro.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The metronome is opened with the saved tempo as a double extra, the same extra the drums
        // test passes in.
        assertEquals(120.0, started.getDoubleExtra("practiceBpm", 0), 0);
    }

    // ---- rules ----

    @Test public void tunerCentsAndNoteNames() {
        // cents(f, ref) is 1200 × log2(f / ref). 1200 × log2(445 / 440) is about 19.56.
        assertEquals(19.56, TunerCore.cents(445, 440), 0.01);
        // An octave below, at half the frequency, is −1200 cents.
        assertEquals(-1200, TunerCore.cents(220, 440), 1e-9);
        // Note 64 is five semitones below 69, so 440 × 2^(−5/12) ≈ 329.63 Hz.
        assertEquals(329.63, TunerCore.frequency(64, 440), 0.01);
        assertEquals("A2", TunerCore.name(45));
        assertEquals("C♯4", TunerCore.name(61));
        // A string's tone is found at its fundamental, within a few cents.
        double[] tone = new double[9216];
        for (int i = 0; i < tone.length; i++) {
            // 9216 samples at 48 kHz is 192 ms of a 146.83 Hz tone with two overtones.
            double phase = 2 * Math.PI * 146.83 * i / 48000;
            tone[i] = .4 * Math.sin(phase) + .2 * Math.sin(2 * phase) + .1 * Math.sin(3 * phase);
        }
        // Detection must land within 3 cents of the fundamental rather than on an overtone.
        assertEquals(0, TunerCore.cents(TunerCore.detect(tone, 48000).frequency, 146.83), 3);
    }

    @Test public void chordAndScaleTheory() {
        // Key(2, false) is D major and Key(0, true) is A minor. The asserts name each chord by
        // degree, from zero.
        CircleTheory.Key d = new CircleTheory.Key(2, false);
        assertEquals("A", d.chord(4, false, false).name());
        assertEquals("V", d.chord(4, false, false).roman());
        assertEquals("Em7", d.chord(1, true, false).name());
        assertEquals("C♯m7♭5", d.chord(6, true, false).name());
        assertEquals("Dmaj7", d.chord(0, true, false).name());
        CircleTheory.Key a = new CircleTheory.Key(0, true);
        assertEquals("A 小调", a.title());
        assertEquals("E", a.chord(4, false, true).root);
        assertEquals(9, a.pc());
        // Moving A minor up 5 semitones gives a key at −1 fifths.
        assertEquals(-1, a.transpose(5).fifths);
        assertEquals("Bm", CircleTheory.transposeChordLabel("Am", d, 5));
        // Scale degree 2 from 0 in D major lists MIDI 62 to 74, D4 up to D5.
        assertArrayEquals(new int[]{62, 64, 66, 67, 69, 71, 73, 74}, CircleTheory.scale(d, 2, 0, 0));
    }

    @Test public void bankMapping() throws Exception {
        // Chip ids and the themed metronome map onto banks 11 to 16, all loaded beside 0 to 10.
        assertEquals(ChipInstruments.LEAD, LocalInstrumentCatalog.bank("chipLead"));
        assertEquals(ChipInstruments.DRUMS, LocalInstrumentCatalog.bank("chiptune"));
        // The theme JSON maps the metronome sample, the drum kit and the piano onto chip ids.
        // Instrument 1 is not mapped, so it keeps bank 1.
        StyleThemes.Descriptor theme = new StyleThemes.Descriptor(new JSONObject(
                "{\"audio\":{\"samples\":{\"metronome\":\"ChipCue\"},\"drumKit\":\"chipDrums\","
                + "\"instruments\":{\"piano\":\"chipSquare\"}}}"));
        assertEquals(ChipInstruments.CUE, theme.instrument(4));
        assertEquals(ChipInstruments.DRUMS, theme.instrument(7));
        assertEquals(ChipInstruments.SQUARE, theme.instrument(0));
        assertEquals(1, theme.instrument(1));
        assertEquals("chip/ChipCue.wav", theme.sample("metronome", ""));
        // Every bank, up to BANK_COUNT, must load at least one sample, or the loop reports that
        // bank.
        java.util.ArrayList<CircleAudio.Sample>[] banks = CircleAudio.loadBanks(app);
        assertEquals(ChipInstruments.BANK_COUNT, banks.length);
        for (int bank = 0; bank < banks.length; bank++)
            assertTrue("bank " + bank, !banks[bank].isEmpty());
        // Drum banks hold kit slots; score drum notes reach them through playbackNote.
        assertEquals(1, LocalInstrumentCatalog.playbackNote(7, 38));
        CircleAudio.Event scored = new CircleAudio.Event(0, 7, 38, .5f, 0, "", 1,
                new JSONObject().put("velocity", .8), null);
        assertEquals(1, scored.playbackNote());
        assertEquals(.8f, scored.velocity(), 1e-6);
        // With the shorter constructor, which takes no extra JSON, the event keeps note 38 as its
        // playback note.
        assertEquals(38, new CircleAudio.Event(0, 7, 38, .5f, 0, "").playbackNote());
        // A held chip note lasts its beats and then releases.
        float[] held = CircleAudio.voicePcm(app, ChipInstruments.LEAD, 69, 1f, 1, 120);
        // The asserted length is a held part of 22,050 samples followed by a 2,205-sample release
        // tail.
        assertEquals(22_050 + 2_205, held.length);
    }

    @Test public void countInFollowsTheMeter() throws Exception {
        java.util.ArrayList<CircleAudio.Take> takes = new java.util.ArrayList<>();
        // The engine hands each finished take to the list through its callback, which the test
        // polls below.
        CircleAudio audio = new CircleAudio(app, takes::add);
        try {
            waitFor(audio::ready, 20_000);
            CircleAudio.Config config = new CircleAudio.Config();
            config.key = new CircleTheory.Key(0, false);
            config.style = CircleStyles.ALL[0];
            config.degrees = new int[]{0};
            config.chords = new CircleTheory.Chord[]{config.key.chord(0, false, false)};
            config.voices = new int[][]{CircleTheory.voicing(config.chords[0], 1, null)};
            config.record = true; config.manual = false; config.bars = 1;
            // countInOnly with record set makes the engine play the count-in and then record one
            // bar without accompaniment.
            config.bpm = 150; config.quarterBpm = 150; config.countInOnly = true;
            config.meter = new JamMeter(6, 8);
            audio.start(config);
            // Six eighth-note clicks: three quarters before beat 0.
            assertEquals(-3, audio.performanceBeat(), 0.1);
            // The status shows the count-in click against its total of 6.
            waitFor(() -> audio.status.endsWith("/ 6"), 5_000);
            waitFor(() -> { idle(); return !takes.isEmpty(); }, 10_000);
            CircleAudio.Take take = takes.get(0);
            assertEquals(6, take.beats);
            assertEquals(8, take.meterDenominator);
            // One 6/8 bar lasts 3 quarter beats, so every event falls in [0, 3).
            assertEquals(3, take.beatLength(), 0);
            assertEquals(150, take.tempo(), 0);
            for (CircleAudio.Event event : take.events) assertTrue(event.beat() >= 0 && event.beat() < 3);
        } finally {
            // The engine is closed even when an assertion fails, so its audio thread does not
            // outlive the test.
            audio.close();
        }
    }

    // ---- helpers ----

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the page's 33 ms tick run once. */
    private static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33)); }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Wall-clock time is used, not the looper clock, because the conditions wait on real audio
        // and loader threads.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // A condition that is already true is accepted even after the deadline, because it is
            // checked before the time.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    // Sends a down and an up at the same point 50 ms apart, with coordinates in the view's own
    // space.
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Searches depth first and returns the first TextView whose text equals the given string, or
    // null if none does.
    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View described(View root, String description) {
        // String.valueOf turns a missing description into the text "null". The search is depth
        // first and returns the first match or null.
        if (description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = described(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Walks up from the runtime class through its superclasses, so inherited private fields are
    // found. Any failure becomes an AssertionError.
    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) {
        try {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return (T) field.get(target);
                } catch (NoSuchFieldException ignored) { }
            }
            throw new NoSuchFieldException(name);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    // Only methods declared on the runtime class are looked up, not inherited ones. Exceptions
    // from the method arrive wrapped in an AssertionError.
    @SuppressWarnings("unchecked")
    static <T> T call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return (T) method.invoke(target, args);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    // Sets a static field even when it is private, by passing a null target. The field must be
    // static.
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
