/*
 * Drives the pocket band workspace and its review, share and microphone recording screens under
 * Robolectric by finding views through their tags, then checks what each action left in the
 * project store and in the audio written to the shadow AudioTrack. The UI tests open the workspace
 * from the home screen, act on views and dialogs, and reload the saved session after each step.
 * They pace background audio with waitFor, which idles the main looper between polls. The last
 * three tests call the PCM source, arrangement and alignment code directly on synthetic click
 * tracks built by clicks.
 */
package com.garretro.takeandjam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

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

/** Pocket band jam: the workspace jobs, JamPcmSource bounds, arrangement rules and alignment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedTrack.class)
public class JamTest {
    /**
     * Replaced by Robolectric for each test; setUp reads it before anything touches MusicStore.
     */
    private Application app;
    /**
     * Running count of 16-bit samples the shadow AudioTrack received. Tests zero it before
     * playback and then poll it.
     */
    private final AtomicLong written = new AtomicLong();
    /**
     * Each sample is two bytes, so bytes.length / 2 counts samples. At 44100 Hz mono, 44100
     * samples is one second of sound.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
            (track, bytes, format) -> written.addAndGet(bytes.length / 2);

    /**
     * Runs before each test so every test starts from an empty store and a counting listener.
     */
    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the MusicStore singleton through reflection. Without this, MusicStore.get would
        // return a store bound to the previous test's application and directory.
        Field instance = MusicStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    /**
     * Undoes setUp and the microphone test's source provider so that no listener or recording
     * source leaks into the next test.
     */
    @After public void tearDown() {
        ShadowAudioTrack.resetTest();
        ShadowAudioRecord.clearSource();
    }

    /** A two-bar arrangement at 240 bpm saved in the project store; returns its project id. */
    private String project() throws Exception {
        // The session is built in memory, serialized to JSON, mapped to the project format and
        // stored under the name "Jam test".
        JamSession session = new JamSession();
        session.quarterBpm = 240;
        session.arrangement = new JamArrangement(2);
        PocketBandLibrary library = new PocketBandLibrary(MusicStore.get(app).requireProjects());
        return library.create(ProjectAdapters.map(JamSessionStore.toJson(session)), "Jam test");
    }

    /**
     * Reloads the session from the project store on every call, so assertions see what was saved
     * and not the activity's in-memory state.
     */
    private JamSession stored(String id) throws Exception {
        PocketBandLibrary library = new PocketBandLibrary(MusicStore.get(app).requireProjects());
        return new JamSessionStore(app, new JamPatternLibrary(app)).loadPocketBand(library, id).session();
    }

    /**
     * Checks the condition first, then the deadline, then sleeps 20 ms and idles the main looper.
     * Work posted back from audio threads runs between polls. The test fails with "timed out" once
     * millis have passed without success.
     */
    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Fails with the tag as its message when no view under root carries it. Callers can chain on
     * the result without null checks.
     */
    private static View tagged(View root, String tag) {
        View view = root.findViewWithTag(tag);
        assertNotNull(tag, view);
        return view;
    }

    /** Opens the workspace from the home screen's pocket band banner. */
    private ActivityController<JamActivity> openWorkspace() {
        // Passing the started intent to buildActivity carries over whatever extras the home screen
        // put on it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        tagged(home.getWindow().getDecorView(), "home.jam").performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(JamActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(JamActivity.class, started).setup();
    }

    /**
     * Covers one workspace session end to end: picking a phrase, creating a named arrangement, the
     * canon kit, a musician toggle, a tempo step and audition playback.
     */
    @Test
    public void workspaceArrangesAuditionsAndSavesTheSession() throws Exception {
        ActivityController<JamActivity> page = openWorkspace();
        JamActivity jam = page.get();
        View root = jam.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        // The workspace remembers its open project id in the "JamActivity" preferences under
        // "jamProject". Later steps compare against this first id.
        String first = app.getSharedPreferences("JamActivity", 0).getString("jamProject", null);
        // The editor adds a phrase to a lane through the pattern picker.
        tagged(root, "jam.arrange.add.drums").performAccessibilityAction(
                android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null);
        // The picker dialog tags each pattern row with its label. Clicking one saves it at once:
        // the stored session already holds the pattern id, with no separate save step.
        tagged(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "jam.picker.卡农 · 鼓").performClick();
        assertEquals("ca170000-0000-4000-8000-000000000001",
                stored(first).arrangement.track(JamArrangement.Role.DRUMS).blocks.get(0).patternId());
        // Settings: a new, named arrangement becomes the current one.
        tagged(root, "jam.settings").performClick();
        tagged(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "jam.settings.new").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog naming = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) tagged(naming.getWindow().getDecorView(), "jam.drawer.name")).setText("Second jam");
        tagged(naming.getWindow().getDecorView(), "jam.drawer.create").performClick();
        // Creating the named arrangement switches the remembered project id, so it must differ
        // from the first one.
        String id = app.getSharedPreferences("JamActivity", 0).getString("jamProject", null);
        assertFalse(first.equals(id));
        assertEquals("Second jam", new PocketBandLibrary(MusicStore.get(app).requireProjects()).entry(id).name());
        // The empty arrangement offers the canon kit, which fills every lane.
        tagged(root, "jam.arrange.canon").performClick();
        JamSession saved = stored(id);
        // The canon kit sets the tempo to 100 bpm. The settings increment below then raises it by
        // one step to 101.
        assertEquals(100, saved.quarterBpm, 0);
        assertFalse(saved.arrangement.track(JamArrangement.Role.DRUMS).blocks.isEmpty());
        assertFalse(saved.arrangement.track(JamArrangement.Role.MELODY).blocks.isEmpty());
        // Musicians leave and join the stage.
        tagged(root, "jam.instrument.drums").performClick();
        // A tap on a musician disables its lane, and that change is saved as well.
        assertFalse(stored(id).arrangement.track(JamArrangement.Role.DRUMS).enabled);
        // Settings: one step of tempo.
        tagged(root, "jam.settings").performClick();
        View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tagged(sheet, "jam.settings.bpm.increment").performClick();
        assertEquals(101, stored(id).quarterBpm, 0);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // Audition: the arrangement sounds through the AudioTrack, then pauses and stops.
        written.set(0);
        tagged(root, "jam.play").performClick();
        // Waits until more than one second of samples has been written, or fails after 20 s.
        waitFor(() -> written.get() > 44100, 20_000);
        // Reads the activity's private engine field through reflection.
        JamEngine engine = get(jam, "engine");
        assertTrue(engine.running());
        // A second tap on play during playback pauses the engine rather than stopping it.
        tagged(root, "jam.play").performClick();
        assertTrue(engine.paused());
        tagged(root, "jam.stop").performClick();
        // Reads the field again, so the check holds whether stop keeps or replaces the engine
        // object.
        assertFalse(((JamEngine) get(jam, "engine")).running());
        page.pause().stop().destroy();
    }

    /** Runs the named edit that the editor offers on the block tagged {@code tag}. */
    private static void edit(View root, String tag, String label) {
        // Looks up the block's custom accessibility actions and runs the one whose label equals
        // the localized label. A null label is compared as the empty string. The test fails if the
        // action is refused or if no action matches.
        View block = tagged(root, tag);
        android.view.accessibility.AccessibilityNodeInfo node = block.createAccessibilityNodeInfo();
        for (android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction action : node.getActionList()) {
            if (L10n.t(label).contentEquals(action.getLabel() == null ? "" : action.getLabel())) {
                assertTrue(label, block.performAccessibilityAction(action.getId(), null));
                return;
            }
        }
        throw new AssertionError("no action " + label + " on " + tag);
    }

    /**
     * Goes through the accessibility click and asserts the view handled it.
     */
    private static void click(View view) {
        assertTrue(view.performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null));
    }

    /**
     * Uses the platform text search, which matches views whose text contains the given text,
     * ignoring case.
     */
    private static boolean shown(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Always the newest dialog, so each call after a click sees the dialog that click opened.
     */
    private static View dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * The block tags end in the block's start bar. This test relies on that as blocks move.
     */
    @Test
    public void editorMovesResizesDuplicatesReplacesDeletesAndHasNoRecordingsToPick() throws Exception {
        // A microphone take without a WAV header, as JamWav writes it (its tags are blanked): the
        // library refuses it.
        File wav = new File(MusicStore.get(app).directory, "mic-take.wav");
        // Sixty-four zero bytes give a file with no WAV header. adoptRecording must throw an
        // IOException carrying the refusal message, or fail() is reached.
        assertTrue(wav.getParentFile().isDirectory() || wav.getParentFile().mkdirs());
        java.nio.file.Files.write(wav.toPath(), new byte[64]);
        try {
            MusicStore.get(app).adoptRecording(wav, "Mic take", java.util.UUID.randomUUID().toString());
            fail();
        } catch (java.io.IOException refused) { assertEquals("文件不含可播放的音频", refused.getMessage()); }
        ActivityController<JamActivity> page = openWorkspace();
        View root = page.get().getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        String id = app.getSharedPreferences("JamActivity", 0).getString("jamProject", null);
        click(tagged(root, "jam.arrange.add.melody"));
        tagged(dialog(), "jam.picker.卡农 · 旋律").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Trace: the picked melody starts at bar 0. The move shifts it to bar 1, so the next edits
        // address it as melody.1.
        edit(root, "jam.arrange.block.melody.0", "向后移动一小节");
        JamArrangement.Block block = stored(id).arrangement.track(JamArrangement.Role.MELODY).blocks.get(0);
        assertEquals(1, block.start());
        edit(root, "jam.arrange.block.melody.1", "延长一小节");
        // Growing by one bar brings the end to 6, so the phrase spanned bars 1 to 5 before. The
        // shrink brings it back to 5.
        assertEquals(6, stored(id).arrangement.locate(block.id()).block().end());
        edit(root, "jam.arrange.block.melody.1", "缩短一小节");
        // The copy is appended after the last block, at bars 5 to 9, so it keeps the original's
        // four-bar length.
        edit(root, "jam.arrange.block.melody.1", "追加一份到轨尾");
        java.util.List<JamArrangement.Block> melody = stored(id).arrangement.track(JamArrangement.Role.MELODY).blocks;
        assertEquals(2, melody.size());
        assertEquals(5, melody.get(1).start());
        assertEquals(9, melody.get(1).end());
        // Deleting melody.1 removes the original and leaves only the copy starting at bar 5, which
        // is why the long press targets melody.5.
        edit(root, "jam.arrange.block.melody.1", "删除");
        melody = stored(id).arrangement.track(JamArrangement.Role.MELODY).blocks;
        assertEquals(1, melody.size());
        assertEquals(5, melody.get(0).start());
        // A long press shows the modify capsule, which replaces the phrase through the picker.
        assertTrue(tagged(root, "jam.arrange.block.melody.5").performAccessibilityAction(
                android.view.accessibility.AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
        // The modify capsule reopens the pattern picker. The replacement keeps the block's id, so
        // it is located by the id read before.
        click(tagged(root, "jam.arrange.modify"));
        tagged(dialog(), "jam.picker.C 大调音阶旋律").performClick();
        assertEquals("b1a70000-0000-4000-8000-000000000002",
                stored(id).arrangement.locate(melody.get(0).id()).block().patternId());
        // So the recordings picker has none to lay.
        click(tagged(root, "jam.arrange.add.recording"));
        // With no adopted recording, the recordings picker shows its empty state text.
        assertTrue(shown(dialog(), "还没有录音"));
        page.pause().stop().destroy();
    }

    /**
     * Covers the settings sheet, the lane volumes, and an audition of the empty arrangement driven
     * only by the metronome.
     */
    @Test
    public void settingsAndVolumesAreSavedAndAuditionSeeksWithTheMetronome() throws Exception {
        ActivityController<JamActivity> page = openWorkspace();
        JamActivity jam = page.get();
        View root = jam.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        String id = app.getSharedPreferences("JamActivity", 0).getString("jamProject", null);
        // Settings: meter and key from their menus, one bar more, and a lane's volume.
        tagged(root, "jam.settings").performClick();
        tagged(dialog(), "jam.settings.meter").performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Looks up the menu position of 3/4 from the supported list, so the test does not depend
        // on the order of that list.
        int threeFour = JamMeter.SUPPORTED.indexOf(new JamMeter(3, 4));
        menu.performItemClick(null, threeFour, threeFour);
        tagged(dialog(), "jam.settings.key").performClick();
        menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The assertions below expect this menu position to store key 9 with the minor flag set.
        menu.performItemClick(null, 21, 21);   // A minor
        // One increment is expected to bring the total to 33 bars, per the assertion below.
        tagged(dialog(), "jam.settings.bars.increment").performClick();
        android.os.Bundle progress = new android.os.Bundle();
        // The same bundle is reused for each set-progress action below, with only the value
        // changed.
        progress.putFloat(android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 30);
        assertTrue(tagged(dialog(), "jam.settings.volume.bass").performAccessibilityAction(
                android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), progress));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        JamSession saved = stored(id);
        assertEquals(new JamMeter(3, 4), saved.meter);
        assertEquals(9, saved.key);
        assertTrue(saved.keyMinor);
        assertEquals(33, saved.arrangement.totalBars);
        // Per these assertions, a settings volume of 30 is stored as a level of 1.5. The musician
        // slider's 25 below is stored as 0.5.
        assertEquals(1.5, saved.mixLevels.get("bass"), 1e-9);
        // A musician's long press opens its volume; the slider's level is saved.
        assertTrue(tagged(root, "jam.instrument.drums").performLongClick());
        progress.putFloat(android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 25);
        assertTrue(tagged(dialog(), "jam.volume.slider").performAccessibilityAction(
                android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), progress));
        tagged(dialog(), "jam.volume.done").performClick();
        assertEquals(0.5, stored(id).mixLevels.get("drums"), 1e-9);
        // The metronome alone makes an audition of the empty arrangement; it seeks half way.
        java.util.concurrent.atomic.AtomicInteger peak = new java.util.concurrent.atomic.AtomicInteger();
        // A second listener decodes little-endian signed 16-bit samples. The low byte is masked,
        // the high byte's sign survives the shift, and the cast back to short restores negative
        // values. It keeps the largest absolute sample heard.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            for (int i = 0; i + 1 < bytes.length; i += 2)
                peak.accumulateAndGet(Math.abs((short) ((bytes[i] & 0xff) | bytes[i + 1] << 8)), Math::max);
        });
        written.set(0);
        // Turns the metronome on before playback, since the arrangement itself has no blocks to
        // sound.
        tagged(root, "jam.metronome").performClick();
        tagged(root, "jam.play").performClick();
        waitFor(() -> written.get() > 44100, 20_000);
        JamEngine engine = get(jam, "engine");
        assertTrue(peak.get() > 1000);   // the clicks sound
        progress.putFloat(android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 50);
        // Seeks the audition through the accessibility set-progress action, as the test's own
        // comment says, half way.
        assertTrue(tagged(root, "jam.progress").performAccessibilityAction(
                android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), progress));
        // Frames per 3/4 bar at the session tempo, at 44100 frames per second. At 100 bpm this is
        // 180 / 100 = 1.8 s, which is 79380 frames.
        long bar = Math.round(3 * 60 / saved.quarterBpm * 44100);   // a 3/4 bar at the session tempo
        // Scales the engine's frame by its active tempo over the session tempo to express it in
        // session-tempo frames. Half of 33 bars is 16.5, so the position must be at least the
        // start of bar 16; the minus one allows for rounding.
        assertTrue(engine.sourceFrame() * engine.activeBpm() / saved.quarterBpm >= 16 * bar - 1);
        assertTrue(engine.running());
        tagged(root, "jam.stop").performClick();
        page.pause().stop().destroy();
    }

    /**
     * Two stored projects exist before the workspace opens. Which one it opens is not fixed, so
     * the other one is worked out from the remembered id.
     */
    @Test
    public void drawerOpensRenamesAndDeletesSavedArrangements() throws Exception {
        String a = project(), b = project();
        ActivityController<JamActivity> page = openWorkspace();
        JamActivity jam = page.get();
        View root = jam.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        PocketBandLibrary library = new PocketBandLibrary(MusicStore.get(app).requireProjects());
        String first = app.getSharedPreferences("JamActivity", 0).getString("jamProject", null);
        String other = first.equals(a) ? b : a;
        // Gives the opened arrangement drums, so that after switching it can be seen to have been
        // saved while the other is loaded empty.
        click(tagged(root, "jam.arrange.add.drums"));
        tagged(dialog(), "jam.picker.卡农 · 鼓").performClick();
        // Open: the other arrangement becomes the workspace's session.
        tagged(root, "jam.drawer").performClick();
        tagged(root, "pocketBand.file." + other).performClick();
        assertEquals(other, app.getSharedPreferences("JamActivity", 0).getString("jamProject", null));
        // Reads the activity's private session field to check that the loaded arrangement is the
        // empty one.
        assertTrue(((JamSession) get(jam, "session")).arrangement.isEmpty());
        assertFalse(stored(first).arrangement.track(JamArrangement.Role.DRUMS).blocks.isEmpty());
        // Rename through the row's menu.
        tagged(root, "jam.drawer").performClick();
        tagged(root, "pocketBand.drawer.menu." + first).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener with item id 0 directly, which here opens the rename
        // dialog. Item id 1 below leads to deleting.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) tagged(dialog(), "pocketBand.drawer.name")).setText("Renamed jam");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Renamed jam", library.entry(first).name());
        // Deleting the open arrangement leaves the workspace on a fresh one.
        tagged(root, "pocketBand.drawer.menu." + other).performClick();
        popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirmation, the open project is gone from the library. The workspace moves
        // to a newly created project, and the renamed one stays.
        assertNull(library.entry(other));
        String fresh = app.getSharedPreferences("JamActivity", 0).getString("jamProject", null);
        assertFalse(other.equals(fresh) || first.equals(fresh));
        assertNotNull(library.entry(fresh));
        assertNotNull(library.entry(first));
        page.pause().stop().destroy();
    }

    /**
     * Recording captures the heard mix of the canon kit. Stopping it opens the review screen for
     * the take.
     */
    @Test
    public void recordsATakeOfTheHeardMixAndOpensTheReview() throws Exception {
        ActivityController<JamActivity> page = openWorkspace();
        JamActivity jam = page.get();
        View root = jam.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        tagged(root, "jam.arrange.canon").performClick();
        written.set(0);
        tagged(root, "jam.record").performClick();
        waitFor(() -> written.get() > 44100, 20_000);
        // A second tap on record stops it. The review starts asynchronously, so the started intent
        // is polled for.
        tagged(root, "jam.record").performClick();
        Intent[] review = new Intent[1];
        // Keeps the polled intent in a one-element array so the lambda can assign it.
        waitFor(() -> (review[0] = shadowOf(jam).getNextStartedActivity()) != null, 20_000);
        assertEquals(JamResultActivity.class.getName(), review[0].getComponent().getClassName());
        File take = new File(review[0].getStringExtra("dir"));
        assertEquals(new File(app.getFilesDir(), "jam-audio"), take.getParentFile());
        JamRecovery recovery = JamRecovery.load(take);
        // More than 44100 bytes after the 44-byte header is more than 22050 mono 16-bit samples,
        // which is half a second at 44100 Hz.
        assertTrue(recovery.system.length() > 44 + 44100);   // half a second of the heard mix at least
        assertEquals(recovery.system, recovery.finalFile);
        page.pause().stop().destroy();
    }

    /** A finished pocket band take (two seconds of the heard mix) under files/jam-audio. */
    private File take() throws Exception {
        // Each take lives in its own randomly named folder under the recovery root.
        File dir = new File(JamRecovery.root(app), java.util.UUID.randomUUID().toString());
        assertTrue(dir.mkdirs());
        JamRecovery recovery = new JamRecovery(dir, false);
        // Mono at 44100 Hz. Two seconds of clicks go in through one offer call, and finish yields
        // the file recorded as the final one before the recovery state is saved.
        JamTakeWriter writer = new JamTakeWriter(recovery.system, 1, 44100);
        // 88200 frames is two seconds. With no delay, clicks fall at frames 0, 22050, 44100 and
        // 66150.
        short[] pcm = clicks(88200, 0, 5);
        writer.offer(pcm, pcm.length);
        recovery.finalFile = writer.finish().file();
        recovery.save();
        return dir;
    }

    /**
     * The first half expects a failed save to keep both the screen and the take. The second half
     * expects discard to delete the take only after confirmation.
     */
    @Test
    public void takeReviewRefusesTheHeaderlessTakeAndKeepsItOrDiscards() throws Exception {
        File dir = take();
        Intent intent = new Intent(app, JamResultActivity.class).putExtra("pocketBand", true)
                .putExtra("dir", dir.getPath()).putExtra("name", "Jam · test").putExtra("bpm", 100);
        ActivityController<JamResultActivity> page = Robolectric.buildActivity(JamResultActivity.class, intent).setup();
        JamResultActivity review = page.get();
        View root = review.getWindow().getDecorView();
        ((android.widget.EditText) tagged(root, "jamResult.name")).setText("My jam");
        // The library file a successful save would create, named by a name-based UUID of the take
        // folder plus ".instrument". Its absence shows nothing was adopted.
        File saved = new File(MusicStore.get(app).directory, java.util.UUID.nameUUIDFromBytes(
                (dir.getName() + ".instrument").getBytes(java.nio.charset.StandardCharsets.UTF_8)) + ".wav");
        // The take's system.wav has no WAV header (JamWav's tags are blanked): the library
        // refuses it and the take stays.
        tagged(root, "jamResult.save").performClick();
        // The failure is reported on screen with the refusal text. There is no done button, the
        // activity keeps running, and the take folder stays.
        waitFor(() -> shown(root, "保存失败，录音仍保留：文件不含可播放的音频"), 20_000);
        assertNull(MusicStore.get(app).song(saved.getName().replace(".wav", "")));
        assertNull(root.findViewWithTag("jamResult.done"));
        assertFalse(review.isFinishing());
        assertTrue(dir.exists());
        page.pause().stop().destroy();

        // A second take is discarded after the confirmation.
        File other = take();
        // Copies the first intent and points it at the second take, so the other extras stay the
        // same.
        ActivityController<JamResultActivity> second = Robolectric.buildActivity(JamResultActivity.class,
                new Intent(intent).putExtra("dir", other.getPath())).setup();
        tagged(second.get().getWindow().getDecorView(), "jamResult.discard").performClick();
        tagged(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "jamResult.confirmDiscard").performClick();
        assertTrue(second.get().isFinishing());
        // Confirming the discard finishes the screen and removes the take folder.
        assertFalse(other.exists());
        second.pause().stop().destroy();
    }

    @Test
    public void reviewSharesTheTakeThroughTheShareScreen() throws Exception {
        File dir = take();
        Intent intent = new Intent(app, JamResultActivity.class).putExtra("pocketBand", true)
                .putExtra("dir", dir.getPath()).putExtra("name", "Jam · share");
        ActivityController<JamResultActivity> page = Robolectric.buildActivity(JamResultActivity.class, intent).setup();
        tagged(page.get().getWindow().getDecorView(), "jamResult.share").performClick();
        Intent share = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(JamShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(new File(dir, "system.wav").getPath(), share.getStringExtra("audio"));
        ActivityController<JamShareActivity> sheet = Robolectric.buildActivity(JamShareActivity.class, share).setup();
        // Polls the share screen's private preparing flag until it turns false.
        waitFor(() -> !(Boolean) getUnchecked(sheet.get(), "preparing"), 10_000);
        sheet.pause().stop().destroy();
        page.pause().stop().destroy();
    }

    /**
     * Wraps reflection errors in AssertionError, because a BooleanSupplier lambda cannot throw
     * checked exceptions.
     */
    private static Object getUnchecked(Object target, String name) {
        try { return get(target, name); } catch (Exception e) { throw new AssertionError(e); }
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object target, String name) throws Exception {
        // Looks only at fields declared on the runtime class itself, not inherited ones. The
        // unchecked cast means a wrong type surfaces as a ClassCastException where the caller
        // assigns the result.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    @Test
    public void recordsTheMicrophoneAndTheLibraryRefusesTheHeaderlessTake() throws Exception {
        // A two-bar project at 240 bpm keeps the recording short, since the take ends with the
        // arrangement.
        String id = project();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Feeds the shadow microphone a 440 Hz sine with amplitude 8000. The frame counter keeps
        // the phase continuous across reads, and the sleep of size / 44100 seconds paces reads at
        // real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long frame;
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, frame++)
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / 44100.0));
                try { Thread.sleep(size * 1000L / 44100); } catch (InterruptedException ignored) { }
                return size;
            }
        });
        // The workspace's recording lane offers "record now", which opens the recording screen.
        app.getSharedPreferences("JamActivity", 0).edit().putString("jamProject", id).commit();
        ActivityController<JamActivity> workspace = openWorkspace();
        JamActivity jam = workspace.get();
        shadowOf(Looper.getMainLooper()).idle();
        tagged(jam.getWindow().getDecorView(), "jam.arrange.add.recording").performAccessibilityAction(
                android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null);
        tagged(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "jam.recordNow").performClick();
        Intent intent = shadowOf(jam).getNextStartedActivity();
        assertEquals(PocketBandRecordingActivity.class.getName(), intent.getComponent().getClassName());
        // The recording screen receives the project id so it can add the take to that project's
        // recording lane.
        assertEquals(id, intent.getStringExtra("jamProjectId"));
        ActivityController<PocketBandRecordingActivity> page =
                Robolectric.buildActivity(PocketBandRecordingActivity.class, intent).setup();
        PocketBandRecordingActivity activity = page.get();
        View action = activity.getWindow().getDecorView().findViewWithTag("pocket.recording.action");
        action.performClick();
        // The microphone WAV is written into the library while the count-in and the bars play.
        File directory = MusicStore.get(app).directory;
        File[] wav = new File[1];
        // The microphone file appears in the library directory during recording. Its prefix is how
        // first finds it.
        waitFor(() -> (wav[0] = first(directory)) != null, 10_000);
        // The arrangement's end finishes the take; it has no WAV header (JamWav's tags are
        // blanked), so the library refuses it and no block is added.
        waitFor(() -> shown(dialog(), "文件不含可播放的音频"), 20_000);
        assertFalse(activity.isFinishing());
        assertTrue(stored(id).arrangement.track(JamArrangement.Role.RECORDING).blocks.isEmpty());
        // As above, more than 44100 data bytes past the header is over half a second of mono
        // samples.
        assertTrue(wav[0].length() > 44 + 44100);   // more than half a second of microphone
        // At 240 bpm each quarter lasts 0.25 s. Over 88200 samples means more than two seconds
        // reached the speaker.
        assertTrue(written.get() > 44100 * 2);       // count-in and two bars went to the speaker
        page.pause().stop().destroy();
        workspace.pause().stop().destroy();
    }

    /**
     * Returns null when the directory is missing or holds no matching file. With several matches,
     * the pick follows listing order.
     */
    private static File first(File directory) {
        File[] files = directory.listFiles((dir, name) -> name.startsWith("pocket-band-"));
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * Builds a reproducible test signal: a decaying 600-sample burst every 22050 frames from delay
     * onward, over seeded Gaussian noise of deviation 30. The burst peaks below 12000 and fades by
     * exp(-i / 150). The compound += narrows the sum back to short.
     */
    private static short[] clicks(int frames, int delay, long seed) {
        short[] pcm = new short[frames];
        Random random = new Random(seed);
        // 22050 frames at 44100 Hz is half a second, one beat at 120 bpm.
        int beat = 22050;   // 120 bpm
        for (int start = delay; start < frames; start += beat) {
            for (int i = 0; i < 600 && start + i < frames; i++) {
                pcm[start + i] = (short) (12000 * Math.sin(i * 0.3) * Math.exp(-i / 150.0));
            }
        }
        for (int i = 0; i < frames; i++) pcm[i] += (short) (random.nextGaussian() * 30);
        return pcm;
    }

    /**
     * Frames before 0 or past the end read as silence. Samples are scaled by 1 / 32768.
     */
    @Test
    public void pcmSourcesZeroFillOutsideBoundsReplayBackwardAndGoSilentWhenClosed() {
        short[] data = clicks(44100, 1000, 1);
        JamPcmSource source = JamWavPcm.ofShorts(data);
        float[] edge = new float[6];
        // Reading from frame -3 gives three zeros followed by frames 0 to 2.
        source.read(-3, edge, 0, 6);
        assertArrayEquals(new float[] {0, 0, 0, data[0] / 32768f, data[1] / 32768f, data[2] / 32768f}, edge, 0);
        // Frames 44098 and 44099 are the last two. The rest of the buffer past frame 44100 reads
        // as zero.
        source.read(44098, edge, 0, 6);
        assertEquals(data[44099] / 32768f, edge[1], 0);
        assertEquals(0f, edge[2], 0);

        StemsMicrophoneCleanup cleanup = new StemsMicrophoneCleanup(source);
        assertEquals(44100, cleanup.frames());
        float[] forward = new float[44100];
        cleanup.read(0, forward, 0, 44100);
        float[] again = new float[500];
        // Reading from frame 1000 after the full forward pass must equal the forward output. Per
        // the inline note, the cleanup replays from frame 0 on a backward read.
        cleanup.read(1000, again, 0, 500);   // backward read replays from frame 0
        for (int i = 0; i < 500; i++) assertEquals(forward[1000 + i], again[i], 0);
        // The buffer starts at one, so the zeros below prove the cleanup wrote silence past the
        // end rather than leaving the old values.
        float[] outside = {1, 1, 1, 1};
        cleanup.read(44098, outside, 0, 4);
        assertEquals(forward[44099], outside[1], 0);
        assertEquals(0f, outside[2], 0);
        assertEquals(0f, outside[3], 0);
        // Closing twice must not throw, and reads after closing yield silence.
        cleanup.close();
        cleanup.close();
        cleanup.read(1000, again, 0, 500);
        for (float sample : again) assertEquals(0f, sample, 0);
        // The cleanup never closes what it wraps.
        source.read(0, edge, 0, 1);
        assertEquals(data[0] / 32768f, edge[0], 0);
        // Cleanup removes rumble: a 20 Hz offset-like wave loses most of its level.
        short[] rumble = new short[44100];
        // A 20 Hz sine at amplitude 8000 stands in for rumble. The cleaned RMS must fall below
        // half of the raw RMS.
        for (int i = 0; i < rumble.length; i++) rumble[i] = (short) (8000 * Math.sin(2 * Math.PI * 20 * i / 44100.0));
        JamExporter.Level raw = JamExporter.level(JamWavPcm.ofShorts(rumble));
        JamExporter.Level cleaned = JamExporter.level(new StemsMicrophoneCleanup(JamWavPcm.ofShorts(rumble)));
        assertTrue(cleaned.rms() < raw.rms() * 0.5);

        // The studio style produces more frames than its 44100-frame input.
        JamExporter.Styled styled = new JamExporter.Styled(JamWavPcm.ofShorts(data), 1f, "studio");
        assertTrue(styled.frames() > 44100);
        float[] first = new float[2000];
        float[] second = new float[2000];
        // Two reads of the same range, from frame -100, must match exactly. Index 99 is frame -1,
        // which must be silent.
        styled.read(-100, first, 0, 2000);
        styled.read(-100, second, 0, 2000);
        assertArrayEquals(first, second, 0);
        assertEquals(0f, first[99], 0);
    }

    @Test
    public void arrangementEditsKeepBlocksApartAndRefuseWhatDoesNotFit() {
        // An eight-bar arrangement on which blocks are appended, resized, moved and inserted, and
        // where edits that do not fit are refused.
        JamArrangement arrangement = new JamArrangement(8);
        // The first block covers bars 0 to 4. The second asks for six bars, gets only the
        // remaining 4 to 8, and is reported as TRUNCATED.
        JamArrangement.Block a = arrangement.append("a", "drums-1", 4, JamArrangement.Role.DRUMS).block();
        JamArrangement.AppendResult b = arrangement.append("b", "drums-2", 6, JamArrangement.Role.DRUMS);
        assertEquals(4, b.block().start());
        assertEquals(8, b.block().end());
        assertEquals(JamArrangement.AppendKind.TRUNCATED, b.kind());
        // With drums full to bar 8, a further append yields no block.
        assertNull(arrangement.append("c", "drums-3", 1, JamArrangement.Role.DRUMS).block());
        // Growing a block pushes its neighbour; past the end the edit is refused and nothing moves.
        assertFalse(arrangement.resize("a", JamArrangement.Edge.TRAILING, 5));
        assertEquals(a, arrangement.locate("a").block());
        arrangement.delete("b");
        // With b deleted, a moves to bars 2 to 6.
        assertTrue(arrangement.move("a", 2));
        assertEquals(2, arrangement.locate("a").block().start());
        // A recording of 5 s at 120 bpm in 4/4 takes 3 bars and pushes later blocks on.
        arrangement.insertPattern("r1", JamArrangement.Role.RECORDING, "song-1", 4, 2);
        // At 120 bpm a 4/4 bar lasts 2 s. Five seconds is 2.5 bars, which takes 3 whole bars: 2 to
        // 5. r1 is pushed on to start at bar 5.
        JamArrangement.AppendResult recording = arrangement.insertRecording("r0", "song-0", 2, 5.0, 120, JamMeter.standard());
        assertEquals(2, recording.block().start());
        assertEquals(5, recording.block().end());
        assertEquals(5, arrangement.locate("r1").block().start());
        // Inserting the same id again is idempotent.
        assertEquals(recording.block(), arrangement.insertRecording("r0", "song-0", 2, 5.0, 120, JamMeter.standard()).block());
        // A duration of NaN yields no block.
        assertNull(arrangement.insertRecording("r2", "song-2", 0, Double.NaN, 120, JamMeter.standard()).block());
        // Shrinking to six bars cuts r1 so that it ends at bar 6, and the arrangement stays valid.
        assertTrue(arrangement.setTotalBars(6));
        assertEquals(6, arrangement.locate("r1").block().end());
        assertTrue(arrangement.valid());
        // The drums track is full up to the new end, so a duplicate has nowhere to go.
        assertNull(arrangement.duplicateAtEnd("a").block());
    }

    @Test
    public void alignmentFindsTheMicrophoneDelay() {
        // Ten seconds of clicks. System clicks start 4410 frames (0.1 s) in, and the microphone's
        // another 5292 frames later; 5292 / 44100 = 0.12 s.
        int frames = 44100 * 10;
        // Different seeds give the two signals independent noise, so only the clicks match between
        // them.
        JamPcmSource system = JamWavPcm.ofShorts(clicks(frames, 4410, 2));
        JamPcmSource microphone = JamWavPcm.ofShorts(clicks(frames, 4410 + 5292, 3));   // 120 ms later
        // The latency measure must report itself trustworthy and find 0.12 s within 10 ms.
        JamLatency.Estimate echo = JamLatency.measure(system, microphone, 90);
        assertTrue(echo.trustworthy());
        assertEquals(0.12, echo.lagSeconds(), 0.01);
        // The alignment estimate must be usable and land within 15 ms of 0.12 s.
        JamAlignment.Result result = JamAlignment.estimate(system, microphone, 120, 0.12, 600);
        assertTrue(result.usable());
        assertEquals(0.12, result.lagSeconds(), 0.015);
        // Too short to judge: no estimate at all.
        JamPcmSource shortClip = JamWavPcm.ofShorts(clicks(44100, 0, 4));
        assertEquals("none", JamAlignment.estimate(shortClip, shortClip, 120, 0, 600).method());
    }
}
