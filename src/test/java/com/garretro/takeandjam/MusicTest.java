/*
 * Tests of the music part's jobs, each from its page's start on input made for the run (songs
 * adopted from WAVs written here, links to the stand-in servers of stubs.MusicServers): the
 * library (rows, trash restore, playlists, the song sheet, search, multi-select, playlist
 * reorder, rename and delete), the player (play, next, seek, mini player, queue mode, previous,
 * the A-B loop, speed, pitch and volume, the score view and its pull between songs, phrases, the
 * audio editor), the playlist QR share and its reading back, the imports
 * (typed links, deep links with NAS and album cache, shared text and images, local files, HTML
 * document links) and the recorder. Then the rules they rest on: PlaylistPayload's checks, the
 * loop and selection rules and the queue bounds of PlaybackService.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs every test under Robolectric with the two WAV shadows below and ShortTrack installed in
 * place of the framework classes. Native graphics mode gives real pixels, which the QR tests need
 * when they render, compress and read back playlist images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MusicTest.WavExtractor.class, MusicTest.WavRetriever.class, ShortTrack.class})
public final class MusicTest {
    /** Robolectric's extractor knows only registered sources; this registers any WAV it is given. */
    @Implements(MediaExtractor.class)
    public static class WavExtractor extends ShadowMediaExtractor {
        /**
         * Reads the whole file and registers it as a source before delegating. Only a file of more
         * than 44 bytes whose RIFF form type spells WAVE gets a track. Any other path falls
         * straight through to the superclass, which knows only sources registered earlier.
         */
        @Implementation @Override protected void setDataSource(String path) {
            byte[] data;
            // A file that cannot be read fails here as an IllegalArgumentException, rather than as
            // an empty or unknown source.
            try { data = java.nio.file.Files.readAllBytes(new File(path).toPath()); }
            catch (IOException e) { throw new IllegalArgumentException(e); }
            // Bytes 8 to 11 of a RIFF header hold the form type, so comparing them with "WAVE"
            // tells a WAV from any other file without parsing further.
            if (data.length > 44 && new String(data, 8, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("WAVE")) {
                // The track is declared as raw audio at 8000 Hz mono. The tests register an
                // "audio/raw" decoder with ShadowMediaCodec, so editor and import code can decode
                // what this extractor hands out.
                MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
                // Counts 16 bytes per millisecond of audio after the 44-byte header, then scales
                // to microseconds, the unit MediaFormat uses for duration. For example, 44 +
                // 64,000 bytes gives 4,000 ms, stored as 4,000,000.
                format.setLong(MediaFormat.KEY_DURATION, (data.length - 44) / 16L * 1000);
                // Only the bytes after the header become the track's sample data, so the header is
                // never decoded as sound.
                addTrack(DataSource.toDataSource(path), format, Arrays.copyOfRange(data, 44, data.length));
            }
            // Registration has to come first, because the superclass looks the path up among the
            // registered sources when it is set.
            super.setDataSource(path);
        }
    }

    /** The same for the metadata retriever: a WAV reports its length and an audio track. */
    @Implements(MediaMetadataRetriever.class)
    public static class WavRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Uses the same rule of 16 bytes per millisecond after the header, reported in
         * milliseconds as a string. For example, a file of 44 + 96,000 bytes reports "6000". Files
         * of 44 bytes or less get no metadata at all.
         */
        @Implementation @Override protected void setDataSource(String path) {
            File file = new File(path);
            if (file.length() > 44) {
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((file.length() - 44) / 16));
                // Marking the file as having audio lets code that checks for an audio track accept
                // these generated files.
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            }
            // Delegates after adding the metadata so that the superclass serves the entries just
            // added for this path.
            super.setDataSource(path);
        }
    }

    // The Robolectric application of the running test; every store, intent and preference in the
    // tests is built from it.
    private Application app;

    // Runs before each test. It clears MusicStore's private singleton through reflection, so the
    // next MusicStore.get builds a store for this test's application rather than reusing one that
    // holds an earlier test's songs.
    @Before public void reset() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = MusicStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Drops any player left from an earlier test, so PlaybackService.current is set only by
        // what this test opens.
        PlaybackService.current = null;
    }

    // Closes whatever player is still open when the test ends. Tests that finish with no player,
    // such as the ones emptying the queue, skip the call.
    @After public void close() {
        if (PlaybackService.current != null) PlaybackService.current.close();
    }

    // ------------------------------------------------------------------ jobs

    /** Job 1: the library lists both songs, a row plays its list, and a trash row restores. */
    @Test public void libraryListsPlaysAndRestoresFromTrash() throws Exception {
        // Two songs of 4 s and 6 s go into a fresh library; their names double as the suffix of
        // each row's view tag.
        MusicStore store = MusicStore.get(app);
        MusicStore.Song first = addSong(store, "晨练", 4000), second = addSong(store, "夜曲", 6000);
        // The "category" extra picks which shelf the page lists; "全部" lists every song.
        MusicActivity page = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("category", "全部")).setup().get();
        View row = page.getWindow().getDecorView().findViewWithTag("song.row.晨练");
        assertNotNull(page.getWindow().getDecorView().findViewWithTag("song.row.夜曲"));
        // Tapping a row is expected to open a queue of the whole listed shelf, starting at the
        // tapped song, and to launch the player page.
        row.performClick();
        assertSame(first, PlaybackService.current.song());
        assertEquals(2, PlaybackService.current.queue.size());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The player is closed so the trash steps below run with no queue in play.
        PlaybackService.current.close();

        store.trashSongs(Collections.singletonList(second.id));
        // The "最近删除" category lists trashed songs; tapping one of its rows opens an item menu
        // rather than playing.
        MusicActivity trash = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("category", "最近删除")).setup().get();
        trash.getWindow().getDecorView().findViewWithTag("song.row.夜曲").performClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The first item of the trash row's menu is the one the test relies on to restore the
        // song, as the following assertions show.
        items.performItemClick(items.getChildAt(0), 0, 0);
        // Lets work the restore posts to the main looper finish before the store is checked.
        idle();
        assertNotNull(store.song(second.id));
        assertTrue(store.trash().isEmpty());

        // A phrase that came from a backup has no audio file and still comes back from the trash.
        CircleAudio.Take take = new CircleAudio.Take();
        // A one-bar phrase of four beats at 96 bpm; its name becomes the tag suffix of its trash
        // row.
        take.bpm = 96; take.beats = 4; take.bars = 1; take.name = "回放";
        // The returned value is used as the phrase's song id, both to trash it and to look it up
        // after the restore.
        String phrase = store.restorePortablePhrase(take.json(), "backup-hash");
        store.trashSongs(Collections.singletonList(phrase));
        trash = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("category", "最近删除")).setup().get();
        // The same menu and first item are expected to restore a song that has no audio file
        // behind it.
        trash.getWindow().getDecorView().findViewWithTag("song.row.回放").performClick();
        items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        idle();
        assertNotNull(store.song(phrase));
    }

    /** Job 1: a playlist made on the playlists shelf, a song added to it and starred from the song sheet. */
    @Test public void libraryPlaylistAndSongSheet() throws Exception {
        // Builds a library of one song, then a playlist created through the page, to which that
        // song is added.
        MusicStore store = MusicStore.get(app);
        MusicStore.Song song = addSong(store, "晨练", 4000);
        // The "播放列表" category shows the playlists shelf with its create button.
        MusicActivity shelf = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("category", "播放列表")).setup().get();
        shelf.getWindow().getDecorView().findViewWithTag("playlist.create").performClick();
        // Idling lets the name dialog show, so that nameInput and nameDialog are set before the
        // test types.
        idle();
        // The padding around the name is there to check that the saved name is trimmed.
        shelf.nameInput.setText(" 晨间练习 ");
        shelf.nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store's only playlist is the one just made, so index 0 is it.
        MusicStore.Playlist list = store.playlists().get(0);
        assertEquals("晨间练习", list.name);

        MusicActivity all = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("category", "全部")).setup().get();
        // A long press opens the song sheet; click then finds its "收藏" entry by its exact text and
        // taps its clickable parent.
        all.getWindow().getDecorView().findViewWithTag("song.row.晨练").performLongClick();
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "收藏");
        assertTrue(store.song(song.id).favorite);
        all.getWindow().getDecorView().findViewWithTag("song.row.晨练").performLongClick();
        // "加入播放列表" opens a chooser listing the playlists; its first item is the one playlist made
        // above.
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "加入播放列表");
        ListView lists = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        lists.performItemClick(lists.getChildAt(0), 0, 0);
        // The playlist must hold exactly this song and nothing else, showing the add did not
        // duplicate it.
        assertEquals(List.of(song.id), store.playlist(list.id).ids);
    }

    /**
     * Job 1: search shown by pulling the list down filters the rows and its clear icon shows them
     * all again; the song sheet's 管理 opens multi-select, whose select-all moves every song to the
     * trash and out of the playing queue.
     */
    @Test public void librarySearchAndMultiSelect() throws Exception {
        // Both songs are also opened as the playing queue, so the final step can check that
        // trashing them empties the queue.
        MusicStore store = MusicStore.get(app);
        MusicStore.Song first = addSong(store, "晨练", 4000), second = addSong(store, "夜曲", 3000);
        PlaybackService.open(app, new ArrayList<>(Arrays.asList(first.id, second.id)), 0, "全部", null, false);
        MusicActivity page = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("category", "全部")).setup().get();
        View root = page.getWindow().getDecorView();
        // The pull-to-search behaviour lives in the page's PullScroll, found as the first view of
        // that type in the tree.
        MusicActivity.PullScroll scroll = find(root, MusicActivity.PullScroll.class);
        // The pull is 80 dp in pixels, so it covers the same physical distance at any density. At
        // density 2, it drags from y 10 to y 170.
        float pull = 80 * app.getResources().getDisplayMetrics().density;
        drag(scroll, 100, 10, 100, 10 + pull);
        ((TextView) root.findViewWithTag("music.search")).setText("夜");
        assertNull(root.findViewWithTag("song.row.晨练"));
        assertNotNull(root.findViewWithTag("song.row.夜曲"));
        // The clear icon has no text, so it is found by its exact content description.
        described(root, "清除搜索").performClick();
        assertNotNull(root.findViewWithTag("song.row.晨练"));

        root.findViewWithTag("song.row.晨练").performLongClick();
        // "管理" enters multi-select with the long-pressed song already selected, hence a count of
        // one.
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "管理");
        root = page.getWindow().getDecorView();
        assertEquals("已选 1 首", ((TextView) root.findViewWithTag("music.manage.count")).getText().toString());
        // Select-all takes in every listed song, two here.
        root.findViewWithTag("music.manage.selectAll").performClick();
        root = page.getWindow().getDecorView();
        assertEquals("已选 2 首", ((TextView) root.findViewWithTag("music.manage.count")).getText().toString());
        // Moving to the trash asks for confirmation; the positive button of the latest dialog
        // confirms it.
        described(root, "移到最近删除").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(store.songs().isEmpty());
        assertEquals(2, store.trash().size());
        // Once every queued song is trashed, the player is expected to close and clear
        // PlaybackService.current.
        assertNull(PlaybackService.current);
    }

    /**
     * Job 1: inside a playlist, 下移 on a row reorders the list and the queue playing from it, and
     * the list menu renames and then deletes the list.
     */
    @Test public void playlistReorderRenameDelete() throws Exception {
        // Two songs in a playlist, with the page opened on that playlist through its "playlist"
        // extra.
        MusicStore store = MusicStore.get(app);
        MusicStore.Song a = addSong(store, "一", 3000), b = addSong(store, "二", 3000);
        MusicStore.Playlist list = store.create("列表", List.of(a.id, b.id));
        MusicActivity page = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("playlist", list.id)).setup().get();
        // "Play all" plays from this list, which is recorded as the player's source playlist.
        // Reorders of this list therefore reach the queue.
        page.getWindow().getDecorView().findViewWithTag("playlist.playAll").performClick();
        PlaybackService p = PlaybackService.current;
        assertEquals(list.id, p.sourcePlaylist);
        page.getWindow().getDecorView().findViewWithTag("song.row.一").performLongClick();
        // "下移" moves 一 down one place, so [一, 二] becomes [二, 一] in both the list and the queue.
        // The playing song stays 一, now at the second position.
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "下移");
        assertEquals(List.of(b.id, a.id), store.playlist(list.id).ids);
        assertEquals(List.of(b.id, a.id), p.queue);
        assertSame(a, p.song());

        View root = page.getWindow().getDecorView();
        root.findViewWithTag("playlist.more").performClick();
        // The list menu is a private PopupWindow field, so reflection is the way to reach its
        // content view and the rename and delete items inside it.
        Field menu = MusicActivity.class.getDeclaredField("playlistMenu");
        menu.setAccessible(true);
        ((android.widget.PopupWindow) menu.get(page)).getContentView().findViewWithTag("playlist.menu.rename").performClick();
        // Lets the rename dialog show before its input and buttons are used.
        idle();
        page.nameInput.setText("新名");
        page.nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("新名", store.playlist(list.id).name);
        // Reading a fresh store from disk shows that the rename and the earlier reorder were
        // saved, not only held in memory.
        MusicStore.Playlist saved = reloaded().playlist(list.id);
        assertEquals("新名", saved.name);
        assertEquals(List.of(b.id, a.id), saved.ids);
        page.getWindow().getDecorView().findViewWithTag("playlist.more").performClick();
        ((android.widget.PopupWindow) menu.get(page)).getContentView().findViewWithTag("playlist.menu.delete").performClick();
        // Deleting asks for confirmation through songDialog; after it, the list is gone and the
        // page finishes, having nothing left to show.
        page.songDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(store.playlist(list.id));
        assertTrue(page.isFinishing());
    }

    /** Job 2: the player page plays, moves to the next song, seeks and leaves a mini player. */
    @Test public void playerPlaysNextSeeksAndKeepsMiniPlayer() throws Exception {
        // Songs of 4 s and 6 s are queued from the first, so the later seek to 2500 ms falls
        // inside the second song.
        MusicStore store = MusicStore.get(app);
        MusicStore.Song first = addSong(store, "晨练", 4000), second = addSong(store, "夜曲", 6000);
        PlaybackService.open(app, new ArrayList<>(Arrays.asList(first.id, second.id)), 0, "全部", null, false);
        PlaybackService player = PlaybackService.current;
        // The controller is kept, rather than only the activity, so the test can later pause and
        // stop the page through its lifecycle.
        var controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        // Idling for 100 ms covers the 10 ms prepare delay registered for each WAV. After it, the
        // player is prepared but not yet playing.
        idle();
        assertTrue(player.ready);
        assertFalse(player.playing());
        root.findViewWithTag("player.transport").performClick();
        assertTrue(player.playing());
        // Next moves to the second song and keeps playing, and it is expected to count a play on
        // that song.
        root.findViewWithTag("player.next").performClick();
        idle();
        assertSame(second, player.song());
        assertTrue(player.playing());
        assertTrue(store.song(second.id).played > 0);
        player.seek(2500);
        idle();
        assertTrue(player.position() >= 2500);
        // Finishing, pausing and stopping the player page is expected to switch the player into
        // its mini state.
        controller.get().finish();
        controller.pause().stop();
        assertTrue(player.visibleMini);
        // A library page opened afterwards shows the floating disc for the player that is still
        // running.
        MusicActivity library = Robolectric.buildActivity(MusicActivity.class).setup().get();
        idle();
        View disc = library.getWindow().getDecorView().findViewWithTag("player.floating");
        assertTrue(disc.isShown());
    }

    /**
     * Job 2: the player's other controls from its screen: queue mode (repeat one replays, list
     * moves on), previous, the A-B loop tile, speed, pitch and volume in the playback sheet, the
     * score view toggle (kept on the song) and the pull in the score view that switches songs.
     */
    @Test public void playerControlsFromTheScreen() throws Exception {
        // A 4 s and a 3 s song. The 4500 ms idles below each run past the end of the 4 s song, so
        // its end-of-song handling always happens inside them.
        MusicStore store = MusicStore.get(app);
        MusicStore.Song first = addSong(store, "晨练", 4000), second = addSong(store, "夜曲", 3000);
        PlaybackService.open(app, new ArrayList<>(Arrays.asList(first.id, second.id)), 0, "全部", null, false);
        PlaybackService p = PlaybackService.current;
        PlayerActivity page = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        idle();
        View mode = root.findViewWithTag("player.queueMode");
        // Two clicks land on mode 2, whose content description reads "单曲循环". One more click later
        // brings the mode back to 0.
        mode.performClick();
        mode.performClick();
        assertEquals(2, p.mode);
        assertEquals("单曲循环", mode.getContentDescription().toString());
        root.findViewWithTag("player.transport").performClick();
        // With repeat-one, running 500 ms past the end of the 4 s song replays that same song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertSame(first, p.song());
        assertTrue(p.playing());
        mode.performClick();
        assertEquals(0, p.mode);
        // In mode 0, another 4500 ms is expected to carry the queue on from the first song to the
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertSame(second, p.song());
        root.findViewWithTag("player.previous").performClick();
        idle();
        assertSame(first, p.song());

        // Switching to the waveform mode makes the WaveformView the place where a selection is
        // dragged.
        root.findViewWithTag("player.waveformMode").performClick();
        WaveformView wave = find(root, WaveformView.class);
        float width = wave.getWidth();
        // Dragging from one quarter to three quarters of the width on the 4000 ms song selects
        // 4000/4 = 1000 to 4000·3/4 = 3000 ms. The loop points are checked to within 10 ms of
        // these.
        drag(wave, width / 4, 20, width * 3 / 4, 20);
        View loop = root.findViewWithTag("player.tool.loop");
        // The loop tile turns the current selection into the A-B loop and shows as selected; a
        // second click clears it, leaving loopA at -1.
        loop.performClick();
        assertEquals(1000, p.loopA, 10);
        assertEquals(3000, p.loopB, 10);
        assertTrue(loop.isSelected());
        loop.performClick();
        assertEquals(-1, p.loopA);

        root.findViewWithTag("player.tool.playback").performClick();
        View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The rate is set to 1.5. Raising the pitch a semitone after it must leave the speed at
        // 1.5, so speed and pitch are held apart.
        sheet.findViewWithTag("player.rate.1.5").performClick();
        assertEquals(1.5f, p.speed, 1e-4);
        described(sheet, "升半音").performClick();
        assertEquals(1, p.semitones);
        assertEquals(1.5f, p.speed, 1e-4);
        android.widget.SeekBar volume = (android.widget.SeekBar) described(sheet, "播放音量");
        // One DPAD_LEFT key press moves the SeekBar down by one step, which the test expects to
        // bring the volume to .95.
        volume.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_LEFT, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(.95f, p.volume, 1e-4);
        // The sheet is dismissed so that later lookups by tag go back to the player screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        root.findViewWithTag("player.next").performClick();
        idle();
        // The score toggle is stored on the playing song, the second one, not on the page.
        root.findViewWithTag("player.scoreToggle").performClick();
        assertTrue(store.song(second.id).showScore);
        ScorePullScroll scroll = find(root, ScorePullScroll.class);
        // A pull of 300 dp in the score view switches songs. It takes the player back from the
        // second song to the first, whose score setting is then expected to be on and saved.
        float pull = 300 * app.getResources().getDisplayMetrics().density;
        drag(scroll, 100, 10, 100, 10 + pull);
        idle();
        assertSame(first, p.song());
        assertTrue(reloaded().song(first.id).showScore);
    }

    /** Job 2: a built-in phrase (no audio file) plays through CircleAudio and joins the recent list. */
    @Test public void phraseSongPlaysThroughCircleAudio() throws Exception {
        MusicStore store = MusicStore.get(app);
        // The first built-in phrase serves as a song that has no audio file of its own.
        MusicStore.Song phrase = store.phraseSongs().get(0);
        assertTrue(phrase.builtin);
        // This open call has four arguments, without the trailing flag used elsewhere.
        PlaybackService.open(app, new ArrayList<>(List.of(phrase.id)), 0, "乐句", null);
        PlaybackService p = PlaybackService.current;
        // Mode 2 is set directly, the repeat-one mode chosen on screen in the controls test.
        p.mode = 2;
        // The phrase is ready at once, with no idle, since there is no media file to prepare; its
        // duration comes from the phrase itself.
        assertTrue(p.ready);
        assertEquals(phrase.duration, p.duration());
        // Playback is expected to start without a play call, and to count a play on the phrase
        // song.
        waitFor(p::playing);
        assertTrue(store.song(phrase.id).played > 0);
        p.pause();
        assertFalse(p.playing());
        p.seek(2000);
        // After a seek while paused, the position reads back exactly, because no media player is
        // in between.
        assertEquals(2000, p.position());
    }

    /** Job 2: the audio editor sheet saves the selection, with a new gain, as a new library song. */
    @Test public void audioEditorSavesEditedCopy() throws Exception {
        // A raw-audio decoder that copies each input buffer to output unchanged, with buffers of
        // 64,000 bytes. It lets the editor decode the WAV tracks the extractor registers.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(64_000, 64_000, (in, out) -> out.put(in)));
        MusicStore store = MusicStore.get(app);
        MusicStore.Song song = addSong(store, "晨练", 4000);
        PlaybackService.open(app, new ArrayList<>(List.of(song.id)), 0, "全部", null, false);
        PlayerActivity page = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle();
        // A 2 s selection of 1000 to 3000 ms on the 4 s song is accepted.
        assertTrue(PlaybackService.current.setSelection(1000, 3000));
        page.getWindow().getDecorView().findViewWithTag("player.tool.edit").performClick();
        View sheet = page.audioEditor.dialog.getWindow().getDecorView();
        android.widget.SeekBar gain = sheet.findViewWithTag("audio.editor.gain");
        // The gain slider is moved to 50 so that the copy is saved with a gain different from the
        // original.
        gain.setProgress(50);
        sheet.findViewWithTag("audio.editor.save").performClick();
        waitFor(() -> store.songs().size() == 2);
        // The copy is read from the front of the song list, where the test expects the newest
        // song.
        MusicStore.Song copy = store.songs().get(0);
        assertEquals("晨练 · 编辑", copy.name);
        // The copy lasts 3000 − 1000 = 2000 ms, give or take 50 ms.
        assertEquals(2000, copy.duration, 50);
    }

    /** Job 3: a playlist's public links become a QR PNG, and reading that PNG back gives them again. */
    @Test public void playlistQrShareAndRead() throws Exception {
        MusicStore store = MusicStore.get(app);
        // A 3 s song that carries a public source link; only such links can go into the shared
        // list.
        MusicStore.Song linked = linkedSong(store, "远方", "https://song-host.example/songs/far.mp3");
        MusicStore.Playlist list = store.create("分享", Collections.singletonList(linked.id));

        PlaylistActivity share = Robolectric.buildActivity(PlaylistActivity.class,
                new Intent(app, PlaylistActivity.class).putExtra("playlist", list.id)).setup().get();
        // The first CheckBox on the share page is checked before the share image is made. A
        // confirm dialog follows, and its positive button starts the rendering.
        CheckBox check = find(share.getWindow().getDecorView(), CheckBox.class);
        check.setChecked(true);
        click(share.getWindow().getDecorView(), "生成分享图片");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // cardName turns non-empty once the PNG is written; the file sits under the cache's
        // "playlist-share" folder.
        waitFor(() -> !share.cardName.isEmpty());
        File png = new File(new File(app.getCacheDir(), "playlist-share"), share.cardName);
        // The provider is registered under the package name plus ".playlist-image". Reading the
        // card through it must give as many bytes as the file on disk.
        Robolectric.setupContentProvider(PlaylistImageProvider.class, app.getPackageName() + ".playlist-image");
        try (java.io.InputStream served = app.getContentResolver().openInputStream(
                Uri.parse("content://" + app.getPackageName() + ".playlist-image/" + share.cardName))) {
            assertEquals(java.nio.file.Files.size(png.toPath()), served.readAllBytes().length);
        }

        // The "import" extra and the PNG's file Uri open the page in reading mode; "识别收到的图片"
        // starts decoding the image.
        PlaylistActivity reader = Robolectric.buildActivity(PlaylistActivity.class,
                new Intent(app, PlaylistActivity.class).putExtra("import", true).setData(Uri.fromFile(png))).setup().get();
        click(reader.getWindow().getDecorView(), "识别收到的图片");
        waitFor(() -> reader.decoded != null);
        assertEquals("分享", reader.decoded.title);
        // Reading the image back must give the title and the one link the playlist was shared
        // with.
        assertEquals(Collections.singletonList("https://song-host.example/songs/far.mp3"), reader.decoded.urls);
    }

    /**
     * Job 4: links typed into the import page: an audio file from the stand-in host becomes a
     * library song, and a page of links is kept as its links.
     */
    @Test public void linkImportFetchesAudioAndPageLinks() throws Exception {
        // stubs.Servers.startAll is called before anything fetches a link, since the imports below
        // reach the song host.
        stubs.Servers.startAll();
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(64_000, 64_000, (in, out) -> out.put(in)));
        ImportActivity page = Robolectric.buildActivity(ImportActivity.class, new Intent(app, ImportActivity.class)).setup().get();
        // Two links, one per line. The first is expected to import as a 3000 ms song named after
        // its file. The second is expected to stay as two song links, built from the names in its
        // query.
        page.input.setText("https://song-host.example/songs/morning.wav?ms=3000\nhttps://song-host.example/pages/album?songs=dawn,dusk");
        click(page.getWindow().getDecorView(), "检查并确认导入");
        // The session exists once the check begins, and running turns false when every item has
        // reached its final state.
        waitFor(() -> page.session != null && !page.session.running);
        List<ImportSession.Item> items = page.session.snapshot();
        // Item states follow the input order: "committed" for the imported song, and "links" for
        // the page kept as its links.
        assertEquals("committed", items.get(0).state);
        MusicStore.Song song = MusicStore.get(app).songs().get(0);
        assertEquals("morning", song.name);
        assertEquals(3000, song.duration);
        assertEquals("links", items.get(1).state);
        assertEquals(List.of("https://song-host.example/songs/dawn.wav", "https://song-host.example/songs/dusk.wav"), items.get(1).links);
    }

    /**
     * Job 4: the deep links. takeandjam://import?url= with a NAS share link imports its song and
     * score through QuickConnect and the relay; takeandjam://import-album?data= imports an album
     * from the album cache into a new playlist.
     */
    @Test public void deepLinksImportNasSongAndAlbum() throws Exception {
        stubs.Servers.startAll();
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(64_000, 64_000, (in, out) -> out.put(in)));
        MusicStore store = MusicStore.get(app);
        // The share link is Uri-encoded so that its slashes survive inside the url query
        // parameter.
        AppSongLinkActivity link = Robolectric.buildActivity(AppSongLinkActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("takeandjam://import?url=" + Uri.encode("https://gofile.me/AbC/Songs1")))).setup().get();
        // The link page hands over to the web song import page, which finishes on its own, adding
        // one song named "Song 1" with a non-empty image.
        Intent web = shadowOf(link).getNextStartedActivity();
        assertEquals(AppWebSongImportActivity.class.getName(), web.getComponent().getClassName());
        waitFor(() -> store.songs().size() == 1);
        MusicStore.Song nas = store.songs().get(0);
        assertEquals("Song 1", nas.name);
        assertFalse(nas.image.isEmpty());

        // The album payload is JSON of version 1, encoded as URL-safe Base64 without padding so it
        // can travel in the data parameter. Its two links point at songs 1 and 2 of one album.
        String album = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"version\":1,\"title\":\"专辑\",\"urls\":"
                + "[\"https://gofile.me/Album/Book2#song=1\",\"https://gofile.me/Album/Book2#song=2\"]}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The first link page is finished before the album link opens.
        link.finish();
        AppSongLinkActivity albumLink = Robolectric.buildActivity(AppSongLinkActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("takeandjam://import-album?data=" + album))).setup().get();
        // The intent the link page starts is reused as-is to build the album import page.
        Intent next = shadowOf(albumLink).getNextStartedActivity();
        AppAlbumImportActivity page = Robolectric.buildActivity(AppAlbumImportActivity.class, next).setup().get();
        click(page.getWindow().getDecorView(), "导入播放列表");
        // playlistResult is the id of the playlist made for the album; its first song is named "1
        // Song 1".
        waitFor(() -> page.session != null && page.session.albumFinished());
        MusicStore.Playlist list = store.playlist(page.session.playlistResult);
        assertEquals("专辑", list.name);
        assertEquals(2, list.ids.size());
        assertEquals("1 Song 1", store.song(list.ids.get(0)).name);
    }

    /**
     * Job 4: the other ways in. Shared text with a link, a shared QR image (which offers the
     * playlist import), an audio file picked on the local import page, and a song link opened from
     * an HTML document.
     */
    @Test public void shareTargetLocalFileAndHtmlLink() throws Exception {
        stubs.Servers.startAll();
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(64_000, 64_000, (in, out) -> out.put(in)));
        MusicStore store = MusicStore.get(app);
        // The shared text has words before the link, so the page must pick the link out of the
        // text itself.
        ImportActivity text = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "听听这首 https://song-host.example/songs/shared.wav")).setup().get();
        click(text.getWindow().getDecorView(), "检查并确认导入");
        waitFor(() -> store.songs().size() == 1);
        assertEquals("shared", store.songs().get(0).name);

        File png = new File(app.getCacheDir(), "list.png");
        // A QR image of a one-song playlist is written as a PNG; PNG is lossless, so the quality
        // argument changes nothing.
        Bitmap code = PlaylistQR.render(new PlaylistPayload("周末", List.of("https://song-host.example/songs/a.wav")));
        try (FileOutputStream out = new FileOutputStream(png)) { code.compress(Bitmap.CompressFormat.PNG, 100, out); }
        ImportActivity image = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))).setup().get();
        // Once the shared image is decoded as a playlist, the playlist button shows. Tapping it
        // opens the playlist page in import mode.
        waitFor(() -> image.playlistButton.getVisibility() == View.VISIBLE);
        image.playlistButton.performClick();
        Intent next = shadowOf(image).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("import", false));

        Uri picked = Uri.parse("content://media.example/audio/7");
        byte[] wav = stubs.MusicServers.wav("picked", 2000);
        // Each open of the picked content Uri returns a new stream over the same 2000 ms WAV
        // bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(wav));
        // The declared type compiles only because LocalImportActivity is an ImportActivity. With
        // "pickAudio", it starts a picker for a result at once.
        ImportActivity local = Robolectric.buildActivity(LocalImportActivity.class,
                new Intent(app, LocalImportActivity.class).putExtra("pickAudio", true)).setup().get();
        Intent picker = shadowOf(local).getNextStartedActivityForResult().intent;
        // The picker's result is fed back as RESULT_OK, with the picked Uri as its data.
        shadowOf(local).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> store.songs().size() == 2);

        // The HTML import page starts importing the link in its "text" extra on its own, with no
        // click.
        HtmlSongImportActivity html = Robolectric.buildActivity(HtmlSongImportActivity.class, new Intent(app, HtmlSongImportActivity.class)
                .putExtra("text", "https://song-host.example/songs/linked.wav")).setup().get();
        waitFor(() -> store.songs().size() == 3);
        assertEquals("linked", store.songs().get(0).name);
        html.finish();
        // Finishing the page after a successful import leaves RESULT_OK as its result.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(html).getResultCode());
    }

    /**
     * Job 5: the recorder page asks for the microphone, counts in one bar with the cue and then
     * starts the capture, which stops at RecordingCapture's hidden format literal and keeps the
     * draft.
     */
    @Test public void recorderAsksForMicrophoneAndCountsIn() throws Exception {
        // Turns the cue on at 240 bpm, where one beat lasts 250 ms, so the count-in bar passes
        // quickly under the polling below.
        app.getSharedPreferences("recording", 0).edit().putBoolean("cue", true).putInt("bpm", 240).commit();
        MusicActivity page = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("recorderOnly", true)).setup().get();
        View start = page.getWindow().getDecorView().findViewWithTag("recorder.start");
        start.performClick();
        // The first tap on start requests RECORD_AUDIO; the permission is granted afterwards, so
        // later taps can go on.
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The capture begins only after the cue's count-in bar (cueStarted is set then), and there
        // it stops at the hidden format literal.
        String failed = "无法开始录音，已创建的文件保留在草稿。请检查麦克风或存储空间。";
        // Each round either finds the expected failure message and stops, or dismisses any other
        // dialog and taps start again. Gives up after waitFor's ten seconds.
        waitFor(() -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && failed.contentEquals(shadowOf(shown).getMessage())) return true;
            if (shown != null) shown.dismiss();
            page.getWindow().getDecorView().findViewWithTag("recorder.start").performClick();
            return false;
        });
        // cueStarted is a private time stamp, read through reflection; a value above zero shows
        // that the count-in ran before the capture.
        Field cueStarted = MusicActivity.class.getDeclaredField("cueStarted");
        cueStarted.setAccessible(true);
        assertTrue(cueStarted.getLong(page) > 0);
    }

    // ------------------------------------------------------------------ rules

    @Test public void playlistPayloadChecks() throws Exception {
        // The title's surrounding spaces are trimmed. A link with a #song= fragment must survive
        // the round trip through the envelope unchanged.
        PlaylistPayload payload = new PlaylistPayload("  周末 ", List.of("https://a.example/x.mp3", "https://gofile.me/Ab/Cd#song=12"));
        assertEquals("周末", payload.title);
        PlaylistPayload back = PlaylistPayload.decode(payload.envelope());
        assertEquals(payload.title, back.title);
        assertEquals(payload.urls, back.urls);
        assertTrue(PlaylistPayload.publicExport("https://music.example.com/a.mp3"));
        // Each of these links must be kept out of a public export: a private IPv4 address, IPv6
        // loopback, a .local name, localhost, a query token, a non-https scheme, user info, and a
        // single-label host.
        for (String bad : new String[] {"https://192.168.1.2/a.mp3", "https://[::1]/a.mp3", "https://nas.local/a.mp3",
                "https://localhost/a.mp3", "https://a.example/a.mp3?token=1", "ftp://a.example/a.mp3",
                "https://user@a.example/a.mp3", "https://router/a.mp3"})
            assertFalse(bad, PlaylistPayload.publicExport(bad));
        List<String> many = new ArrayList<>();
        // 401 links, one more than 400, are enough to be refused.
        for (int i = 0; i < 401; i++) many.add("https://a.example/" + i);
        // Each case must throw: an empty title, no links, 401 links, or a private http link. The
        // constructor's IOException reaches the test wrapped by make.
        for (Runnable bad : new Runnable[] {
                () -> make("", List.of("https://a.example/x")), () -> make("t", List.of()),
                () -> make("t", many), () -> make("t", List.of("http://10.0.0.1/x"))}) {
            try { bad.run(); fail(); } catch (IllegalStateException expected) { }
        }
        // decode must refuse an empty object, text that is not JSON, and an envelope whose version
        // is changed to 2.
        for (String text : new String[] {"{}", "not json", payload.envelope().replace("\"version\":1", "\"version\":2")}) {
            try { PlaylistPayload.decode(text); fail(text); } catch (java.io.IOException expected) { }
        }
    }

    @Test public void loopAndSelectionRules() throws Exception {
        MusicStore store = MusicStore.get(app);
        // A 10 s song, so the selections below fit well inside it.
        MusicStore.Song song = addSong(store, "晨练", 10_000);
        PlaybackService.open(app, new ArrayList<>(List.of(song.id)), 0, "全部", null, false);
        PlaybackService p = PlaybackService.current;
        idle();
        // After preparing, the edit range ends at the song's 10,000 ms length.
        assertEquals(10_000, p.edit.end);
        // A selection of 100 ms is refused, while one of 3000 ms is accepted.
        assertFalse(p.setSelection(1000, 1100));
        assertTrue(p.setSelection(2000, 5000));
        // Turning the loop on takes the current selection as its A and B points.
        p.loop(true);
        assertEquals(2000, p.loopA);
        assertEquals(5000, p.loopB);
        // While the loop is on, a new selection moves the loop with it, and stepping back through
        // the selection history brings back 2000 to 5000.
        assertTrue(p.setSelection(3000, 6000));
        assertEquals(3000, p.loopA);
        assertTrue(p.selectionHistory(false));
        assertEquals(2000, p.loopA);
        // With arguments 3 and -20, the speed stops at 2 and the pitch at -12 semitones.
        p.adjust(3f, -20);
        assertEquals(2f, p.speed, 0);
        assertEquals(-12, p.semitones);
        p.ramp.start(1f, 1, .25f, 2f);
        p.adjust(1f, 0);
        // Seeking to 4999, 1 ms before loop B, then running 300 ms must leave the position inside
        // the loop. The speed is then expected to be 1.25, .25 above the 1 set just before.
        p.play();
        p.seek(4999);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(p.position() < 5000);
        assertEquals(1.25f, p.speed, 1e-4);
        // Turning the loop off clears loopA back to -1 and also turns the ramp off.
        p.loop(false);
        assertEquals(-1, p.loopA);
        assertFalse(p.ramp.enabled);
    }

    @Test public void queueBounds() throws Exception {
        MusicStore store = MusicStore.get(app);
        MusicStore.Song a = addSong(store, "一", 3000), b = addSong(store, "二", 3000), c = addSong(store, "三", 3000);
        MusicStore.Playlist list = store.create("列表", List.of(a.id, b.id, c.id));
        // A start index of 5 in a three-song queue is clamped to the last index, 2.
        PlaybackService.open(app, new ArrayList<>(list.ids), 5, "列表", list.id, false);
        PlaybackService p = PlaybackService.current;
        assertEquals(2, p.index);
        // From the last song, next(1) does not wrap, and next(-3), which would go below 0, is
        // refused; next(-2) reaches the first song.
        p.next(1);
        assertEquals(2, p.index);
        p.next(-3);
        assertEquals(2, p.index);
        p.next(-2);
        assertSame(a, p.song());
        // Reordering the source playlist to [三, 二, 一] moves the playing 一 to index 2 and keeps it
        // playing.
        p.reorder(list.id, new ArrayList<>(List.of(c.id, b.id, a.id)));
        assertEquals(2, p.index);
        assertSame(a, p.song());
        // Removing 三 from ahead of the playing song shifts the index down to 1, and the same song
        // stays.
        p.removeAll(List.of(c.id));
        assertEquals(1, p.index);
        assertSame(a, p.song());
        // Removing the playing song moves on to 二. Removing the last song left closes the player
        // and clears current.
        p.remove(a.id);
        assertSame(b, p.song());
        p.remove(b.id);
        assertNull(PlaybackService.current);
    }

    // ------------------------------------------------------------------ helpers

    private static void make(String title, List<String> urls) {
        // Wraps the checked IOException in an IllegalStateException so that the Runnable lambdas
        // in the payload test can call this.
        try { new PlaylistPayload(title, urls); }
        catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }

    /** A tone WAV of the given length in the library folder, which the media player knows. */
    static File wav(File directory, long millis) throws Exception {
        // The folder is created if needed, and a random UUID names each file so that songs of the
        // same length never collide.
        directory.mkdirs();
        File file = new File(directory, UUID.randomUUID() + ".wav");
        java.nio.file.Files.write(file.toPath(), stubs.MusicServers.wav(file.getName(), (int) millis));
        // Registers the file with ShadowMediaPlayer with the given duration and a 10 ms prepare
        // delay, so players can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo((int) millis, 10));
        return file;
    }

    /** A fresh store read back from the saved library. */
    private MusicStore reloaded() throws Exception {
        // Clearing the singleton forces the next get to build its store from what was saved on
        // disk.
        Field instance = MusicStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return MusicStore.get(app);
    }

    static MusicStore.Song addSong(MusicStore store, String name, long millis) throws Exception {
        // Writes a WAV of the given length into the store's own folder and adopts it under the
        // given name.
        return store.adopt(wav(store.directory, millis), name, false);
    }

    static MusicStore.Song linkedSong(MusicStore store, String name, String url) throws Exception {
        // A 3000 ms WAV adopted as a download, with the url passed in both url arguments.
        return store.adoptDownload(wav(store.directory, 3000), name, url, url);
    }

    static void idle() {
        // Moves the main looper's clock 100 ms and runs what falls due, enough for the 10 ms
        // prepare delay and posted UI work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException { waitFor(done, true); }

    /** Polls done for up to ten seconds, running the main looper (and moving its clock, with tick). */
    static void waitFor(BooleanSupplier done, boolean tick) throws InterruptedException {
        // The deadline uses wall-clock time, because the awaited work may run on background
        // threads that the looper clock does not drive.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Sleeping gives background threads real time. After it, tick moves the looper clock
            // by 20 ms, while idle runs only tasks already due.
            Thread.sleep(20);
            if (tick) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            else shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Depth-first, parent before children; returns the first match or null.
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** One finger pressed at (x0, y0), moved to (x1, y1) and lifted there. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        // The down, move and up events are 0, 50 and 100 ms apart, and the single move jumps
        // straight to the end point.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The view whose content description is exactly this text. */
    static View described(View root, String description) {
        // findViewsWithText matches any description that contains the text, ignoring case, so the
        // loop keeps only an exact match. fail throws, so the final return is never reached.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (description.contentEquals(view.getContentDescription())) return view;
        fail("no view described " + description);
        return null;
    }

    /** Clicks the clickable view holding a text view with exactly this text. */
    static void click(View root, String text) {
        // Finds the first text view with exactly this text, then climbs its parents to the nearest
        // clickable view and clicks that.
        View found = withText(root, text);
        if (found == null) fail("no view " + text);
        while (found != null && !found.isClickable()) found = (View) found.getParent();
        found.performClick();
    }

    private static View withText(View root, String text) {
        // Depth-first; contentEquals compares the characters, so a styled CharSequence matches the
        // same plain text.
        if (root instanceof TextView view && text.contentEquals(view.getText())) return view;
        if (root instanceof android.view.ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
