/*
 * Plays a metronome through a low-latency 16-bit mono AudioTrack at 44.1 kHz while MetroCore
 * renders the clicks and reports beat events. The constructor decodes the click samples for every
 * theme on a single worker thread, and start queues each play loop on that same thread. A
 * generation counter ties each loop to one start: stop, a theme change or lost focus raise it,
 * which ends the old loop and turns its late errors into no-ops. trackLock guards the track,
 * mixer, requested config and playhead-wrap state that position and update share with the loop.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

// Android 侧负责持有 AudioTrack 与报告播放头；节拍与采样混音交给 MetroCore。
public final class MetroAudio {
	// 由 AudioTrack 播放头换算出的当前节拍位置。
	public static final class Position {
		public int beat = -1;
		public long bar = -1;
		// phase = beat + fraction within the beat; bpm = current tempo; silent = beat is muted.
		public double phase;
		public int bpm;
		public boolean silent;
	}

	public interface Listener { void changed(); }
	/**
	 * Frames per render-and-write pass: 256 frames is about 5.8 ms at 44.1 kHz.
	 */
	private static final int FRAMES = 256;
	private final Listener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final AudioFocusRequest focus;
	private final AtomicLong generation = new AtomicLong();
	private final Object trackLock = new Object();
	private final boolean ownsFocus;
	private final AudioAttributes attributes = new AudioAttributes.Builder()
		.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	private final Map<String, float[][]> themeSamples = new HashMap<>();
	/**
	 * On a theme change playback stops and the new theme's sample set is selected, and the next
	 * start builds its MetroCore from that set.
	 */
	private final Runnable modeChanged = () -> { stop(); samples = themeSamples.get(StyleThemes.id()); };
	private final AudioManager manager;
	private AudioTrack track;
	private float[][] samples;
	private MetroCore.Config requested;
	private MetroCore mixer;
	private volatile boolean ready, running, closed;
	private volatile String error;
	/**
	 * The last unsigned playhead and the 2^32 offsets added so far; both reset for each new track.
	 */
	private long previousHead, headWrap;

	MetroAudio(Context context, Listener listener, boolean ownsFocus) {
		this.ownsFocus = ownsFocus;
		this.listener = listener;
		manager = context.getSystemService(AudioManager.class);
		focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes)
			.setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(change -> {
				// Any change other than a regain stops playback, including ducking, which
				// setWillPauseWhenDucked sends here instead of lowering the volume automatically.
				if (change != AudioManager.AUDIOFOCUS_GAIN) stop();
			}, main).build();
		StyleThemes.add(modeChanged);
		worker.execute(() -> {
			try {
				float[][] defaults = new float[MetroCore.SAMPLES.length][];
				for (int i = 0; i < defaults.length; i++)
					defaults[i] = SampleLoader.calibrate(SampleLoader.decode(BundledAudio.read(
						context, "audio/" + MetroCore.SAMPLES[i] + ".wav")));
				Map<String, float[]> custom = new HashMap<>();
				for (String theme : StyleThemes.ids()) {
					float[][] layer = new float[defaults.length][];
					for (int i = 0; i < layer.length; i++) {
						String fallback = "audio/" + MetroCore.SAMPLES[i] + ".wav";
						// Even slots take the theme's metronome sound and odd slots its
						// metronomeAccent sound; a theme left on the bundled file shares the
						// default array.
						String path = StyleThemes.sampleFor(theme, i % 2 == 0 ? "metronome" : "metronomeAccent", fallback);
						if (path.equals(fallback)) layer[i] = defaults[i];
						else {
							// Decoded custom files are cached by path, so themes that name the
							// same file share one array.
							float[] pcm = custom.get(path);
							if (pcm == null) { pcm = SampleLoader.calibrate(SampleLoader.decode(BundledAudio.read(context, path))); custom.put(path, pcm); }
							layer[i] = pcm;
						}
					}
					themeSamples.put(theme, layer);
				}
				samples = themeSamples.get(StyleThemes.id());
				ready = true;
			} catch (Exception e) { error = "声音加载失败，请重新打开应用"; }
			// Listeners are told on success and on failure alike and read isReady or error.
			notifyChanged();
		});
	}

	public MetroAudio(Context context, Listener listener) { this(context, listener, true); }

	private void notifyChanged() { main.post(() -> { if (!closed) listener.changed(); }); }
	public boolean isReady() { return ready; }
	public boolean isRunning() { return running; }
	public String error() { return error; }

	public void start(MetroCore.Config config) {
		if (!ready || running || closed) return;
		if (ownsFocus && manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			error = "当前无法使用音频，请稍后再试"; notifyChanged();
			return;
		}
		error = null; running = true;
		synchronized (trackLock) { requested = config; }
		// Raising the generation before queuing makes older loops quit at their next check; since
		// the worker is single-threaded, the new loop starts only after the old one returns.
		long id = generation.incrementAndGet();
		worker.execute(() -> play(id));
		notifyChanged();
	}

	private void play(long id) {
		AudioTrack current = null;
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			short[] buffer = new short[FRAMES];
			int minimum = AudioTrack.getMinBufferSize(MetroCore.RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
			if (minimum <= 0) throw new IllegalStateException("No PCM output");
			current = new AudioTrack.Builder().setAudioAttributes(attributes)
				.setAudioFormat(new AudioFormat.Builder().setSampleRate(MetroCore.RATE)
					.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
					.setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
				.setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(Math.max(minimum, 2048))
				.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
			if (current.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("Audio not initialized");
			MetroCore core;
			synchronized (trackLock) {
				// If a stop came between start and here, the generation has moved on, so the loop
				// exits without publishing its track, and finally releases it.
				if (id != generation.get()) return;
				core = new MetroCore(requested, samples);
				track = current;
				mixer = core;
				previousHead = 0; headWrap = 0;
				current.play();
			}
			while (id == generation.get()) {
				core.render(buffer);
				for (int offset = 0; offset < FRAMES && id == generation.get(); ) {
					int written = current.write(buffer, offset, FRAMES - offset, AudioTrack.WRITE_BLOCKING);
					if (written <= 0) throw new IllegalStateException("Audio write failed: " + written);
					offset += written;
				}
			}
		} catch (Exception failure) {
			// Failures of a superseded loop stay silent, and focus is released only if no newer
			// start has happened by the time the main thread runs.
			if (id == generation.get()) {
				error = "音频输出中断，请重新开始"; running = false;
				main.post(() -> { if (id == generation.get() && ownsFocus) manager.abandonAudioFocusRequest(focus); });
				notifyChanged();
			}
		} finally {
			synchronized (trackLock) {
				// Never clear a newer generation's track.
				if (track == current) { track = null; mixer = null; }
				if (current != null) current.release();
			}
		}
	}

	public void update(MetroCore.Config config) {
		synchronized (trackLock) {
			// The config is saved even when stopped, so the next loop builds its MetroCore with
			// the latest settings.
			requested = config;
			if (mixer != null && running) mixer.update(config);
		}
	}

	// 把 32 位播放头展开为单调帧数，再向 MetroCore 查询当前事件。
	public Position position() {
		Position position = new Position();
		synchronized (trackLock) {
			// When idle an empty Position with beat −1 is returned, which the view draws with no
			// highlight.
			if (!running || track == null || mixer == null) return position;
			long head = Integer.toUnsignedLong(track.getPlaybackHeadPosition());
			// A head smaller than last time is taken as 32-bit overflow, which at 44,100 frames
			// per second comes after about 27 hours.
			if (head < previousHead) headWrap += 1L << 32;
			previousHead = head;
			long absolute = head + headWrap;
			MetroCore.Event event = mixer.eventAt(absolute);
			if (event != null) {
				position.beat = event.beat; position.bar = event.bar; position.bpm = event.bpm;
				position.silent = event.silent;
				// The fraction is clamped to [0, 0.9999], so phase never reaches the next beat
				// number before its event takes over, and it stays at the beat start if the head
				// is behind the event frame.
				position.phase = event.beat + Math.min(0.9999, Math.max(0, absolute - event.frame) / event.interval);
			}
		}
		return position;
	}

	public void stop() {
		// The generation is raised first so the running loop and any queued one bail; here the
		// track is only paused and flushed, and the loop's finally releases it.
		generation.incrementAndGet();
		running = false;
		synchronized (trackLock) {
			if (track != null) { track.pause(); track.flush(); }
			mixer = null;
		}
		if (ownsFocus) manager.abandonAudioFocusRequest(focus);
		notifyChanged();
	}

	public void close() {
		// closed turns already-posted listener callbacks into no-ops, and
		// removeCallbacksAndMessages drops the ones still pending.
		StyleThemes.remove(modeChanged); stop(); closed = true; worker.shutdown(); main.removeCallbacksAndMessages(null);
	}
}
