/*
 * The app's one music player. open() builds the shared instance at once (current), so callers can
 * act on it as soon as open returns, and starts the service entry so the process keeps playing in
 * the background. It holds a queue of song ids with a list, shuffle or repeat-one mode, and plays
 * the current song through MediaPlayer with speed, pitch and volume, an A–B loop taken from the
 * edit selection and the loop ramp applied at each wrap. Phrase songs (no audio file) replay their
 * take through CircleAudio as music owner. A main-thread tick watches the loop end, phrase start
 * and phrase end. close() releases everything and clears current.
 */
package com.garretro.takeandjam;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PlaybackService extends Service {
    /** The shared player; null when there is none. */
    static PlaybackService current;

    MusicStore store;
    final PlayerEditState edit = new PlayerEditState();
    final PlayerEditState.Ramp ramp = new PlayerEditState.Ramp();
    boolean ready;
    String error = "";
    boolean visibleMini;
    /** Playback requested by the user, whether or not sound has started yet. */
    boolean wantPlay;
    int index;
    List<String> queue = new ArrayList<>();
    /** 0 list, 1 shuffle, 2 repeat one. */
    int mode;
    String source, sourcePlaylist;
    float speed = 1f;
    int semitones;
    float volume = 1f;
    /** A loop is on when loopB > loopA && loopA >= 0. */
    long loopA = -1, loopB = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private MusicStore.Song song;
    private MediaPlayer player;
    private CircleAudio phrase;
    private CircleAudio.Take take;
    private boolean phraseStarted;
    private long phrasePaused;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (current != PlaybackService.this) return;
            watch();
            handler.postDelayed(this, 40);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }
    /** The system-made entry only keeps the process in the started state while a player exists. */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (current == null) stopSelf();
        return START_NOT_STICKY;
    }

    static void open(Context context, ArrayList<String> ids, int index, String sourceLabel,
            String sourcePlaylistId) {
        open(context, ids, index, sourceLabel, sourcePlaylistId, true);
    }

    static void open(Context context, ArrayList<String> ids, int index, String sourceLabel,
            String sourcePlaylistId, boolean startPlaying) {
        Context app = context.getApplicationContext();
        if (current == null) {
            PlaybackService service = new PlaybackService();
            service.attachBaseContext(app);
            service.store = MusicStore.get(app);
            current = service;
            service.handler.post(service.tick);
            try { app.startService(new Intent(app, PlaybackService.class)); }
            catch (RuntimeException ignored) { /* background start refused: playback still works in the foreground */ }
        }
        PlaybackService s = current;
        s.queue = new ArrayList<>(ids);
        s.index = Math.max(0, Math.min(ids.size() - 1, index));
        s.source = sourceLabel; s.sourcePlaylist = sourcePlaylistId;
        s.load(startPlaying);
    }

    /** The store's own Song instance for the current queue entry, or null. */
    MusicStore.Song song() { return song; }

    boolean playing() {
        if (phrase != null) return phraseStarted && phrase.running();
        try { return player != null && ready && player.isPlaying(); }
        catch (IllegalStateException e) { return false; }
    }

    private void load(boolean play) {
        release();
        ready = false; error = ""; wantPlay = play; loopA = loopB = -1; ramp.stop();
        phraseStarted = false; phrasePaused = 0;
        song = index >= 0 && index < queue.size() ? store.song(queue.get(index)) : null;
        if (song == null) { edit.reset(0); error = queue.isEmpty() ? "" : "歌曲已删除"; return; }
        edit.reset(song.duration);
        if (song.file.isEmpty()) {
            try {
                take = CircleAudio.Take.read(store.readPhrase(song));
                phrase = new CircleAudio(this, ignored -> {});
                phrase.musicOwner();
                ready = true;
                edit.reset(duration());
            } catch (Exception e) { error = "乐句读取失败"; }
        } else {
            MediaPlayer created = new MediaPlayer();
            player = created;
            try {
                created.setAudioAttributes(CircleAudio.attributes());
                created.setOnPreparedListener(mp -> {
                    if (mp != player) return;
                    ready = true;
                    if (mp.getDuration() > 0 && edit.end == edit.duration && edit.start == 0 && !edit.hasUndo())
                        edit.reset(mp.getDuration());
                    mp.setVolume(volume, volume);
                    if (wantPlay) play();
                });
                created.setOnErrorListener((mp, what, extra) -> {
                    if (mp == player) { ready = false; error = "无法播放此音频"; }
                    return true;
                });
                created.setOnCompletionListener(mp -> { if (mp == player) completed(); });
                created.setDataSource(store.file(song).getPath());
                created.prepareAsync();
            } catch (Exception e) { ready = false; error = "无法播放此音频"; }
        }
        if (play) markPlayed();
    }

    private void markPlayed() {
        try { store.markPlayed(song); } catch (RuntimeException ignored) { /* the recent list only */ }
    }

    private void release() {
        if (player != null) { MediaPlayer old = player; player = null; old.release(); }
        if (phrase != null) { CircleAudio old = phrase; phrase = null; old.close(); }
        take = null;
    }

    void play() {
        if (!error.isEmpty()) { load(true); return; }
        wantPlay = true;
        if (!ready) return;
        if (phrase != null) { startPhrase(); return; }
        if (looping() && (position() < loopA || position() >= loopB)) player.seekTo((int) loopA);
        try {
            applyParams();
            player.setVolume(volume, volume);
            player.start();
        } catch (IllegalStateException e) { error = "无法播放此音频"; }
    }

    private void startPhrase() {
        if (!phrase.ready()) return;
        phrase.replayAt(take, phrasePaused, mode == 2);
        phraseStarted = true;
    }

    void pause() {
        wantPlay = false;
        if (phrase != null) {
            if (phraseStarted) { phrasePaused = position(); phraseStarted = false; phrase.stop(true); }
            return;
        }
        try { if (player != null && ready && player.isPlaying()) player.pause(); }
        catch (IllegalStateException ignored) { }
    }

    void close() {
        wantPlay = false; ready = false;
        handler.removeCallbacks(tick);
        release();
        song = null;
        if (current == this) current = null;
        try { stopService(new Intent(this, PlaybackService.class)); } catch (RuntimeException ignored) { }
    }

    /** Moves by offset in the queue; an offset leading outside the queue does nothing. */
    void next(int offset) {
        int target = index + offset;
        if (target < 0 || target >= queue.size()) return;
        index = target;
        load(wantPlay);
    }

    void seek(long ms) {
        long target = Math.max(0, Math.min(duration(), ms));
        if (phrase != null) {
            phrasePaused = target;
            if (phraseStarted) phrase.replayAt(take, target, mode == 2);
            return;
        }
        if (player != null && ready) player.seekTo((int) target);
    }

    long position() {
        if (phrase != null) return phraseStarted ? phrase.replayPositionMillis() : phrasePaused;
        try { return player != null && ready ? player.getCurrentPosition() : 0; }
        catch (IllegalStateException e) { return 0; }
    }

    long duration() {
        if (take != null) return Math.round(take.length() * 1000);
        try { if (player != null && ready && player.getDuration() > 0) return player.getDuration(); }
        catch (IllegalStateException ignored) { }
        return song == null ? 0 : song.duration;
    }

    boolean setSelection(long start, long end) {
        boolean accepted = edit.select(start, end);
        if (accepted && looping()) { loopA = edit.start; loopB = edit.end; }
        return accepted;
    }

    boolean selectionHistory(boolean redo) {
        boolean changed = redo ? edit.redo() : edit.undo();
        if (changed && looping()) { loopA = edit.start; loopB = edit.end; }
        return changed;
    }

    /** On: the loop takes the edit selection; off: no loop and no ramp. */
    void loop(boolean on) {
        if (on) { loopA = edit.start; loopB = edit.end; }
        else { loopA = loopB = -1; ramp.stop(); }
    }

    private boolean looping() { return loopB > loopA && loopA >= 0; }

    void adjust(float speed, int semitones) {
        this.speed = Math.max(.5f, Math.min(2f, speed));
        this.semitones = Math.max(-12, Math.min(12, semitones));
        if (playing() && phrase == null) applyParams();
    }

    private void applyParams() {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed)
                .setPitch((float) Math.pow(2, semitones / 12.0)));
    }

    void volume(float value) {
        volume = Math.max(0f, Math.min(1f, value));
        if (player != null) player.setVolume(volume, volume);
    }

    void remove(String songId) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(songId);
        removeAll(ids);
    }

    /** Drops the ids from the queue; when the current song goes, the song now at its place loads. */
    void removeAll(List<String> ids) {
        boolean currentGone = song != null && ids.contains(song.id);
        int before = 0;
        for (int i = 0; i < index && i < queue.size(); i++) if (ids.contains(queue.get(i))) before++;
        queue.removeAll(ids);
        index -= before;
        if (queue.isEmpty()) { close(); return; }
        if (currentGone) {
            index = Math.min(index, queue.size() - 1);
            load(wantPlay);
        }
    }

    /** A new order for the playlist the queue came from; the current song keeps playing. */
    void reorder(String playlistId, ArrayList<String> order) {
        if (playlistId == null || !playlistId.equals(sourcePlaylist) || song == null) return;
        int at = order.indexOf(song.id);
        if (at < 0) return;
        queue = new ArrayList<>(order);
        index = at;
    }

    /** The sheet reader plays the whole recording plainly: no loop, no ramp, 1× and no transposing. */
    void useSheetPlayback(String recordingId) {
        if (song == null || !song.id.equals(recordingId)) return;
        loop(false);
        adjust(1f, 0);
    }

    private void completed() {
        if (looping()) { wrap(); return; }
        if (mode == 2) { seek(0); play(); return; }
        if (mode == 1 && queue.size() > 1) {
            int target = random.nextInt(queue.size() - 1);
            index = target >= index ? target + 1 : target;
            load(true); return;
        }
        if (index + 1 < queue.size()) { index++; load(true); return; }
        wantPlay = false;
        phraseStarted = false; phrasePaused = 0;
    }

    private void wrap() {
        seek(loopA);
        float next = ramp.completed(speed);
        if (next != speed) adjust(next, semitones);
        if (phrase == null) play();
    }

    private void watch() {
        if (phrase != null) {
            if (!phrase.error.isEmpty()) error = phrase.error;
            if (wantPlay && !phraseStarted) startPhrase();
            else if (phraseStarted && !phrase.running()) { phraseStarted = false; completed(); }
            return;
        }
        if (looping() && playing() && position() >= loopB) wrap();
    }
}
