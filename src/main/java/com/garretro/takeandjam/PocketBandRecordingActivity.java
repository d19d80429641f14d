/*
 * Records the microphone onto the recording track of a Pocket Band arrangement. JamActivity opens
 * it for the RECORDING role with the project, role and start bar; PocketBandCapture loads the
 * session and prepares every other lane, which JamEngine plays after a one-bar count-in while it
 * writes the heard mix to a scratch file and the microphone to a WAV in the music library. The
 * screen shows the count-in, the elapsed time and bars, and the input level. Finishing (or the
 * arrangement's end) stops the engine, adopts the WAV as a library recording, inserts it at the
 * start bar through saveRecording and returns the block to JamActivity.
 */
package com.garretro.takeandjam;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.UUID;

/**
 * A single Pocket Band take per screen: begin starts a take, finishTake ends it, and the engine's
 * listener callbacks drive both the redraw and the automatic finish.
 */
public final class PocketBandRecordingActivity extends PageActivity implements JamEngine.Listener {
    private static final int REQUEST_MICROPHONE = 1;
    /**
     * Background threads post their results here, so the fields and views below are only read and
     * changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PocketBandCapture capture;
    private PocketBandCaptureClock clock;
    /**
     * Set by begin once the lanes are ready, and cleared by finishTake and onDestroy before they
     * stop the old engine; a null engine ends the tick loop and makes a second finish a no-op.
     */
    private JamEngine engine;
    private String captureId;
    private File system;
    /**
     * preparing covers the background prepare and saving covers the stop-and-save; while either is
     * set, record ignores taps and render disables the button.
     */
    private boolean preparing, saving;
    /**
     * Main-thread clock time at the first render that saw a count-in beat; 0 means the count-in
     * clock has not started yet.
     */
    private long countInStarted;
    private TextView countIn, elapsed, bars, action;
    private ProgressBar level;

    /**
     * Redraws every 100 ms and stops re-posting itself as soon as engine is null.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            render();
            if (engine != null) handler.postDelayed(this, 100);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            // Reads the project, role and start bar from the intent; any failure shows its message
            // and closes the screen before a view is built.
            capture = new PocketBandCapture(this, getIntent());
        } catch (Exception error) {
            message(error.getMessage());
            finish();
            return;
        }
        clock = capture.clock();
        page(L10n.t(capture.role.title));
        add(body, text(L10n.t("从第 {0} 小节开始录音，先有一小节预备拍")
                .replace("{0}", String.valueOf(capture.startBar + 1)), 15, MUTED), -2, 8);
        countIn = text("", 64, INK);
        countIn.setGravity(Gravity.CENTER);
        countIn.setTag("pocket.recording.countIn");
        add(body, countIn, -2, 16);
        elapsed = text("", 28, INK);
        elapsed.setGravity(Gravity.CENTER);
        elapsed.setTag("pocket.recording.elapsed");
        add(body, elapsed, -2, 8);
        bars = text("", 15, MUTED);
        bars.setGravity(Gravity.CENTER);
        add(body, bars, -2, 4);
        level = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        level.setMax(100);
        level.setContentDescription(L10n.t("输入电平"));
        add(body, level, 8, 16);
        // One button both starts and finishes the take; record picks the action from the current
        // state.
        action = button(L10n.t("开始录音"), this::record);
        action.setTag("pocket.recording.action");
        add(body, action, -2, 24);
        render();
    }

    private void record() {
        if (saving || preparing) return;
        if (engine != null) { finishTake(); return; }
        // The microphone permission is asked first, and begin runs only once it is granted, either
        // here or in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
            return;
        }
        begin();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != REQUEST_MICROPHONE) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) begin();
        else message("无法使用麦克风");
    }

    /** Prepares the other lanes off the main thread, then starts the engine with both files set. */
    private void begin() {
        preparing = true;
        // One id names the microphone WAV, the scratch mix, the adopted library recording and the
        // block saved into the arrangement.
        captureId = UUID.randomUUID().toString();
        File microphone = new File(MusicStore.get(this).directory, "pocket-band-" + captureId + ".wav");
        system = new File(getCacheDir(), "pocket-band-" + captureId + "-system.wav");
        boolean monitor = new JamPerformerPreferences(this).monitors();
        render();
        new Thread(() -> {
            try {
                JamEngine.Setup setup = capture.prepare();
                setup.systemFile = system;
                setup.microphoneFile = microphone;
                setup.monitor = monitor;
                handler.post(() -> {
                    preparing = false;
                    // If the screen closed while the lanes were being prepared, the prepared
                    // sources are closed and no engine is started.
                    if (isDestroyed()) { PocketBandCapture.closeSources(setup); return; }
                    // Resets the count-in clock for this take, so render starts it again on the
                    // first count-in beat.
                    countInStarted = 0;
                    engine = new JamEngine(this, this);
                    engine.start(setup);
                    handler.post(tick);
                });
            } catch (Exception error) {
                handler.post(() -> {
                    preparing = false;
                    render();
                    message(L10n.t("无法准备伴奏：") + error.getMessage());
                });
            }
        }, "pocket-band-recording-prepare").start();
    }

    @Override
    public void changed() {
        if (engine == null) return;
        // An engine error, or the end of the arrangement, saves the take the same way a finish tap
        // does.
        if (engine.error() != null || engine.ended()) finishTake();
        else render();
    }

    /** Stops the engine, then saves the microphone WAV into the library and the arrangement. */
    private void finishTake() {
        if (engine == null || saving) return;
        JamEngine old = engine;
        // engine is cleared before the stop, so tick, changed and record stop treating the take as
        // live; saving keeps the button disabled until the save ends.
        engine = null;
        saving = true;
        render();
        old.stopAsync(result -> new Thread(() -> {
            String blockId = null;
            String error = result.error();
            // The scratch mix is deleted whether or not the save succeeds.
            system.delete();
            try {
                // No microphone file means nothing was captured; the engine's own error, when
                // there is one, is shown instead of the generic message.
                if (result.microphone() == null || !result.microphone().isFile()) throw new java.io.IOException(
                        error == null ? L10n.t("本次没有采集到录音，请检查麦克风。") : error);
                MusicStore.Song song = MusicStore.get(this).adoptRecording(result.microphone(),
                        L10n.t("口袋乐队录音"), captureId);
                blockId = capture.saveRecording(captureId, song);
            } catch (Exception failure) {
                error = failure.getMessage();
            }
            String saved = blockId, message = error;
            handler.post(() -> {
                saving = false;
                // On success the block id goes back to the caller and the screen closes; on
                // failure a screen that still exists stays open, so the take can be tried again.
                if (saved != null) {
                    setResult(RESULT_OK, capture.result(saved));
                    finish();
                    return;
                }
                if (isDestroyed()) return;
                render();
                message(message);
            });
        }, "pocket-band-recording-save").start());
    }

    /** Count-in beats while the engine prepares, then the elapsed time, bars and level. */
    private void render() {
        // Returns until onCreate has built the views.
        if (action == null) return;
        boolean live = engine != null;
        action.setText(L10n.t(saving ? "正在保存" : preparing ? "正在准备伴奏…" : live ? "完成" : "开始录音"));
        action.setEnabled(!saving && !preparing);
        double seconds = live ? engine.microphoneRecordedSeconds() : 0;
        if (live && engine.preparing() && engine.countInBeat() > 0) {
            if (countInStarted == 0) countInStarted = SystemClock.elapsedRealtime();
            // Elapsed milliseconds times 44.1 gives frames at 44100 Hz. If countInFrames were
            // 88200 at 120 bpm, then 500 ms later heard is 22050 and quarters is (22050 - 88200) /
            // 44100 * 2 = -3.
            double heard = (SystemClock.elapsedRealtime() - countInStarted) * 44.1;
            double quarters = (heard - clock.countInFrames()) / 44100.0 * clock.bpm / 60.0;
            countIn.setText(String.valueOf(clock.remainingBeats(quarters)));
        } else countIn.setText("");
        // The time shown counts from the start of the arrangement: a startFrame of 441000 (10 s)
        // plus 2.5 s recorded shows 12500 ms.
        elapsed.setText(clock(Math.round((clock.startFrame() / 44100.0 + seconds) * 1000)));
        // Bars left after the start bar, never below 1: 16 total bars with startBar 15 gives 1,
        // and so does any startBar at or past the end.
        int remaining = Math.max(1, capture.session.arrangement.totalBars - capture.startBar);
        bars.setText(L10n.t("录音 {0} 小节").replace("{0}",
                String.valueOf(seconds > 0 ? clock.actualBars(seconds * clock.bpm / 60.0, remaining) : 0)));
        // Maps the average power in dB onto 0 to 100: -60 gives 0, -30 gives 30 * 100 / 60 = 50,
        // and 0 gives 100; values outside that range are clamped.
        level.setProgress(live ? Math.max(0, Math.min(100, Math.round(engine.microphoneAveragePower() + 60) * 100 / 60)) : 0);
    }

    @Override boolean ios() { return true; }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        if (engine != null) {
            JamEngine old = engine;
            engine = null;
            // A take still running when the screen closes is discarded, and both of its files are
            // deleted once the engine stops. A take that is already saving has a null engine here,
            // so its save goes on.
            old.stopAsync(result -> {
                if (result.system() != null) result.system().delete();
                if (result.microphone() != null) result.microphone().delete();
            });
        }
        super.onDestroy();
    }
}
