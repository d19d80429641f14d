/*
 * Draws an audio track's waveform as a peak plot and turns touches on it into seeks or range
 * selections. load hands decoding to one background thread, which reads the first audio track with
 * MediaExtractor, decodes it with MediaCodec and folds the samples into an array of per-bucket
 * peak levels; the array is posted back to the UI thread and kept only if no newer load has
 * started. In listening mode the whole track is shown and a drag scrubs through the seek callback.
 * In edit mode the view zooms to the selection: one finger picks a sub-range and two fingers pinch
 * it, and the result is reported through the selection callback. WaveformOverview draws the full
 * plot from the same peaks and drags the selection window; both views read the same selection,
 * progress and mode, and each change redraws both.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.DoubleConsumer;

/**
 * Every position kept here (progress, selection ends, snapshots, tap points) is a fraction from 0
 * to 1 of the whole track. Only decode runs off the UI thread; it writes no field, and its result
 * comes back through post.
 */
final class WaveformView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * One thread, so a new load queues behind a cancelled one instead of decoding two files at
     * once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Receives a track fraction, clamped to 0..1 at every call site except the edit-mode tap,
     * which maps into the snapshot range.
     */
    private final DoubleConsumer seek;
    private BiConsumer<Double, Double> selection;
    private WaveformOverview overview;
    /**
     * Per-bucket peak levels from decode; null while loading or after a failure, which makes
     * onDraw show the message instead.
     */
    private float[] peaks;
    private float progress;
    private float selectionA;
    /**
     * The selection starts as the whole track, 0 to 1.
     */
    private float selectionB = 1;
    /**
     * Selection ends captured at touch down; while a drag is in progress they define the zoomed
     * range, so finger positions keep mapping to the same song times.
     */
    private float oldA;
    private float oldB;
    private float downX;
    private boolean multi;
    /**
     * Finger distance when the pinch began; the ratio of later distances to it is the zoom factor
     * passed to transform.
     */
    private double pinchSep;
    private double pinchAnchor;
    private int firstPid;
    private int secondPid;
    private boolean pinching;
    private boolean dragCandidate;
    private boolean moved;
    private boolean interacting;
    /**
     * Set once a gesture has been committed or cancelled, so leftover events of that gesture are
     * swallowed until the next touch down clears it.
     */
    private boolean gestureEnded;
    private boolean listening = true;
    private boolean stemPreview;
    private String message = "正在读取波形…";
    private long durationMillis;
    /**
     * Incremented by each load; a decode result is applied only if its token still matches.
     */
    private int generation;
    private Future<?> job;
    private float previewDownX;
    private float previewDownY;
    private boolean verticalScroll;

    WaveformView(Context c, DoubleConsumer seek) {
        super(c);
        this.seek = seek;
        setContentDescription(L10n.t("音频波形，可点击跳转；也可使用下方进度条"));
    }

    void selection(double a, double b, BiConsumer<Double, Double> s) {
        // Values pushed from outside are ignored during a touch gesture or a pending overview
        // drag, so a caller refreshing the selection cannot snap it back under the user's finger;
        // the callback is still replaced.
        if (!moved && !interacting) {
            selectionA = (float) a;
            selectionB = (float) b;
        }
        selection = s;
        invalidate();
    }

    public WaveformView(Context c) { this(c, ignored -> {}); }

    void load(MusicStore store, MusicStore.Song song) {
        load(store.file(song), song.duration, false);
    }

    /** The player's own plot: song colours and selection, not the stem preview's. */
    void usePlayerPlot() { stemPreview = false; }

    void loadStem(File file, long durationMillis) {
        stemPreview = true;
        listening = true;
        setFocusable(true);
        this.load(file, durationMillis, true);
    }

    /**
     * The previous job is cancelled with interruption, which decode notices at its next loop
     * check; its late result is then dropped by the token test.
     */
    private void load(File file, long duration, boolean cacheAliases) {
        durationMillis = Math.max(0, duration);
        int token = ++generation;
        if (job != null) {
            job.cancel(true);
        }
        // Clears the old plot right away so the old track's waveform is not drawn with the new
        // duration.
        peaks = null;
        message = "正在读取波形…";
        invalidate();
        job = worker.submit(() -> {
            // A null resource is allowed in try-with-resources and is simply not closed, so plain
            // songs need no lease; for stems the lease is held until decoding ends.
            try (StemCacheGuard.Lease cacheLease = cacheAliases ? StemCacheGuard.acquire(file) : null) {
                float[] decoded = WaveformView.decode(file, duration);
                post(() -> {
                    // Both checks run on the UI thread: a newer load or a detached view discards
                    // the result.
                    if (token == generation && !worker.isShutdown()) {
                        peaks = decoded;
                        message = "";
                        invalidate();
                    }
                });
            } catch (Exception e) {
                post(() -> {
                    if (token == generation && !worker.isShutdown()) {
                        message = "波形暂不可用，仍可播放";
                        invalidate();
                    }
                });
            }
        });
    }

    /**
     * Returns peak levels in 0..1, one per time bucket. Input and output are pumped in the same
     * loop with 10 ms timeouts until the end-of-stream flag comes out; an interruption ends the
     * loop and is rethrown.
     */
    static float[] decode(File f, long duration) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(f.getPath());
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat current = extractor.getTrackFormat(i);
                // The first track whose MIME type starts with audio/ is used; a file with none
                // fails with IOException.
                if (current.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = current;
                    break;
                }
            }
            if (format == null) {
                throw new IOException("No audio");
            }
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            // About one bucket per 10 ms, clamped to 800 to 262144. For example, a 180000 ms song
            // gets 18000 buckets, and a 5000 ms clip gets 800 instead of 500.
            int size = (int) Math.max(800, Math.min(262144, duration / 10));
            float[] out = new float[size];
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            boolean input = false;
            // Decoders report 16-bit PCM unless the output format says otherwise.
            int encoding = android.media.AudioFormat.ENCODING_PCM_16BIT;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean done = false;
            while (!done && !Thread.currentThread().isInterrupted()) {
                // After end of stream is queued, no more input is fed, but output keeps draining
                // until the flag comes out.
                if (!input) {
                    int in = codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        int read = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        if (read < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            input = true;
                        } else {
                            codec.queueInputBuffer(in, 0, read, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10_000);
                // The real channel count, rate and sample encoding may only be known from the
                // output format, and they replace the container's values.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat output = codec.getOutputFormat();
                    channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    rate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (output.containsKey("pcm-encoding")) {
                        encoding = output.getInteger("pcm-encoding");
                    }
                } else if (outIndex >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(outIndex).order(ByteOrder.LITTLE_ENDIAN);
                    ((Buffer) buffer).position(info.offset);
                    ((Buffer) buffer).limit(info.offset + info.size);
                    // Float samples take 4 bytes and are already in -1..1; 16-bit samples take 2
                    // and are scaled by 1/32768 into the same range.
                    int bytes = encoding == android.media.AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
                    for (int i = 0; i < info.size / bytes; i++) {
                        float value = bytes == 4 ? buffer.getFloat() : buffer.getShort() / 32768f;
                        // i counts samples across all channels, so i / channels is the frame
                        // index, turned into microseconds after the buffer's timestamp. With 2
                        // channels at 44100 Hz, i = 88200 lands one second after
                        // presentationTimeUs.
                        long frame = info.presentationTimeUs + i / channels * 1_000_000L / rate;
                        // Microseconds are scaled against duration in ms times 1000, then clamped
                        // to a valid bucket. With 180000 ms and 18000 buckets, 90000000 µs maps to
                        // bucket 9000. The Math.max(1, …) keeps a zero duration from dividing by
                        // zero; everything then falls in the last bucket.
                        int bucket = (int) Math.max(0, Math.min(size - 1, frame * size / Math.max(1, 1000 * duration)));
                        // Each bucket keeps the loudest absolute sample of any channel that lands
                        // in it.
                        out[bucket] = Math.max(out[bucket], Math.abs(value));
                    }
                    done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(outIndex, false);
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            return out;
        } finally {
            extractor.release();
            if (codec != null) {
                codec.release();
            }
        }
    }

    /**
     * Called with the playback position and duration in ms; a zero duration leaves progress at 0
     * instead of dividing.
     */
    void position(long pos, long duration) { durationMillis = Math.max(0, duration); progress = duration > 0 ? (float) pos / duration : 0; invalidate(); if (overview != null) overview.invalidate(); }
    /**
     * Switching modes mid-gesture cancels it first, so a half-done drag is not committed in the
     * wrong mode.
     */
    void listening(boolean listening) { if (interacting) cancelGesture(); this.listening = listening; setContentDescription(L10n.t(listening ? "音频波形，可点击跳转；也可使用下方进度条" : "单指横向划选，双指缩放。也可使用下方范围调整菜单。")); invalidate(); if (overview != null) overview.invalidate(); }
    boolean listening() { return listening; }
    float[] peaks() { return peaks; }
    float selectionStart() { return selectionA; }
    float selectionEnd() { return selectionB; }
    float progressFraction() { return progress; }
    void overview(WaveformOverview view) { overview = view; }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        // The stem preview and edit mode use the shared accent colour; the player's listening mode
        // uses a fixed colour. Only its RGB is kept, and each use adds its own alpha.
        int theme = stemPreview || !listening ? IosUi.accent() : 0xff007aff;
        int rgb = theme & 0x00ffffff;
        RectF cardBounds = new RectF(0, 0, w, h);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x0f000000 | rgb);
        // The stem preview draws no rounded card behind the plot.
        if (!stemPreview) {
            canvas.drawRoundRect(cardBounds, 14 * density, 14 * density, p);
        }
        if (peaks == null) {
            p.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
            p.setColor(IosUi.secondary());
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(L10n.t(message.isEmpty() ? "正在生成波形" : message), w / 2f, h / 2f, p);
            return;
        }
        canvas.save();
        canvas.clipRect(cardBounds);
        // Listening shows the whole track. During a one-finger drag the view stays on the snapshot
        // range, so the highlight grows inside a steady frame; otherwise, and during a pinch, it
        // follows the live selection, so a pinch visibly zooms.
        float visibleStart = listening ? 0 : interacting && !pinching ? oldA : selectionA;
        float visibleEnd = listening ? 1 : interacting && !pinching ? oldB : selectionB;
        // Keeps a zero-width range from dividing by zero in the mappings below.
        float range = Math.max(0.000001f, visibleEnd - visibleStart);
        float lineInset = 10 * density;
        drawPeaks(canvas, w, h, lineInset, rgb | (stemPreview ? 0x99000000 : 0xb3000000), 0, w, visibleStart, visibleEnd);
        if (!listening) {
            // The drag highlight maps the new selection into the frozen snapshot frame.
            if (dragCandidate) {
                p.setColor(IosUi.accentSoft(0.28f));
                canvas.drawRect(w * (selectionA - visibleStart) / range, 0, w * (selectionB - visibleStart) / range, h, p);
            }
            p.setColor(IosUi.accent());
            // Thin edge bars and the two corner tabs mark that the view's edges are the
            // selection's start and end.
            canvas.drawRect(0, 0, 2 * density, h, p);
            canvas.drawRect(w - 2 * density, 0, w, h, p);
            float tab = 16 * density;
            p.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
            p.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < 2; i++) {
                float left = i == 0 ? 0 : w - tab - 6 * density;
                RectF tabButton = new RectF(left, 0, left + tab + 6 * density, tab + 4 * density);
                p.setColor(IosUi.accent());
                canvas.drawRoundRect(tabButton, 3 * density, 3 * density, p);
                p.setColor(0xffffffff);
                canvas.drawText(L10n.t(i == 0 ? "起" : "止"), tabButton.centerX(), tabButton.centerY() + 4 * density, p);
            }
        }
        // The playhead is drawn only when it falls inside the visible range, clamped one pixel
        // inside the edges.
        if (progress >= visibleStart && progress <= visibleEnd) {
            float x = Math.max(1, Math.min(w - 1, w * (progress - visibleStart) / range));
            p.setColor(stemPreview ? IosUi.accent() : listening ? IosUi.label() : 0xffff3b30);
            canvas.drawRect(x - density, 0, x + density, h, p);
        }
        canvas.restore();
    }

    /**
     * One 1-pixel bar per column from x0 to x1. Each column takes the maximum over its slice of
     * peaks, so zooming out never hides a loud spot. With 18000 peaks shown whole across 900
     * columns, column 0 covers entries 0 to 19.
     */
    void drawPeaks(Canvas canvas, float w, float h, float margin, int color, float x0, float x1, float visibleStart, float visibleEnd) {
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        int columns = Math.max(1, Math.round(x1 - x0));
        for (int i = 0; i < columns; i++) {
            // from is floored and to is rounded up and kept at least from + 1, so every column
            // reads one entry or more, even when zoomed in past one entry per pixel.
            int from = Math.max(0, Math.min(peaks.length - 1,
                    (int) ((visibleStart + (double) (visibleEnd - visibleStart) * i / columns) * peaks.length)));
            int to = Math.max(from + 1, Math.min(peaks.length,
                    (int) Math.ceil((visibleStart + (double) (visibleEnd - visibleStart) * (i + 1) / columns) * peaks.length)));
            float peakMax = 0;
            for (int j = from; j < to; j++) {
                peakMax = Math.max(peakMax, peaks[j]);
            }
            peakMax = Math.min(1, peakMax);
            // Bars are at least 1.5 px tall, so silence still shows a line, and at most 88% of the
            // height.
            float bar = Math.max(1.5f, peakMax * (h - margin * 2 + 2 * margin) * .88f);
            float currentX = x0 + i;
            canvas.drawRect(currentX, (h - bar) / 2, currentX + 1, (h + bar) / 2, p);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) {
            return false;
        }
        // The touch point as a clamped 0..1 fraction of the width; Math.max guards a view not yet
        // laid out.
        float x = Math.max(0, Math.min(1, e.getX() / Math.max(1, getWidth())));
        int action = e.getActionMasked();
        // In the stem preview, a mainly vertical move beyond the touch slop is handed back to the
        // parent for scrolling, and the rest of that gesture is ignored here.
        if (stemPreview) {
            if (action == MotionEvent.ACTION_DOWN) {
                previewDownX = e.getX();
                previewDownY = e.getY();
                verticalScroll = false;
            } else if (action == MotionEvent.ACTION_MOVE
                    && Math.abs(e.getY() - previewDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(e.getY() - previewDownY) > Math.abs(e.getX() - previewDownX)) {
                verticalScroll = true;
                disallowIntercept(false);
                return false;
            }
            if (verticalScroll) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    disallowIntercept(false);
                }
                return false;
            }
        }
        // Edit mode runs only when a selection callback exists; without one, touches fall through
        // to listening-style scrubbing.
        if (!listening && selection != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                downX = x;
                oldA = selectionA;
                oldB = selectionB;
                moved = false;
                interacting = true;
                pinching = false;
                gestureEnded = false;
                dragCandidate = false;
                firstPid = e.getPointerId(0);
                // Stops a scrolling parent from taking over while the user drags or pinches.
                disallowIntercept(true);
                return true;
            }
            if (gestureEnded) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    disallowIntercept(false);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN && !pinching) {
                // Starts a pinch with a second finger. If the first finger's id is gone, the state
                // cannot be trusted and the gesture is cancelled.
                int first = e.findPointerIndex(firstPid);
                int second = e.getActionIndex();
                if (first < 0) {
                    cancelGesture();
                    return true;
                }
                secondPid = e.getPointerId(second);
                pinchSep = Math.max(1, Math.hypot(e.getX(first) - e.getX(second), e.getY(first) - e.getY(second)));
                // The midpoint between the fingers as a fraction of the width, given to transform
                // as the zoom anchor.
                pinchAnchor = (e.getX(first) + e.getX(second)) / (2.0 * Math.max(1, getWidth()));
                pinching = true;
                moved = true;
                dragCandidate = false;
                // Any one-finger selection made before the pinch is dropped; the pinch works from
                // the snapshot range.
                selectionA = oldA;
                selectionB = oldB;
                redrawRange();
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (pinching) {
                    transform(e);
                } else {
                    selectTo(x);
                }
                return true;
            }
            // The gesture ends on the last finger lifting, or on either pinch finger lifting;
            // other extra fingers lifting are ignored.
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP
                            && pinching
                            && (e.getPointerId(e.getActionIndex()) == firstPid
                                    || e.getPointerId(e.getActionIndex()) == secondPid)) {
                if (pinching) {
                    transform(e);
                } else {
                    selectTo(x);
                }
                // A drag or pinch reports the new range. A tap instead seeks to the tapped spot
                // inside the shown range: with a snapshot of 0.2 to 0.6, tapping the middle (x =
                // 0.5) seeks to 0.4.
                if (moved) {
                    selection.accept((double) selectionA, (double) selectionB);
                } else {
                    seek.accept(oldA + x * (oldB - oldA));
                }
                gestureEnded = true;
                interacting = false;
                moved = false;
                dragCandidate = false;
                disallowIntercept(false);
                performClick();
                redrawRange();
                return true;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                cancelGesture();
            }
            return true;
        }
        // Listening mode: one finger scrubs on every move and again on release.
        if (action == MotionEvent.ACTION_DOWN) {
            multi = false;
            disallowIntercept(true);
            return true;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // Once a second finger lands, seeking stops until the next touch down clears multi.
            multi = true;
            return true;
        } else if (action == MotionEvent.ACTION_MOVE && !multi) {
            seek.accept(x);
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_UP && !multi) {
                seek.accept(x);
                performClick();
            }
            disallowIntercept(false);
            return true;
        }
        return true;
    }

    /**
     * Nothing changes until the finger has moved more than 8 dp from where it went down; after
     * that, moved stays set even if the finger returns. The two finger fractions are mapped
     * through the snapshot range: with a snapshot of 0.2 to 0.6, down at 0.25 and now at 0.75, the
     * selection becomes 0.3 to 0.5.
     */
    private void selectTo(float x) {
        if (Math.abs(x - downX) * getWidth() > 8 * getResources().getDisplayMetrics().density) {
            moved = true;
        }
        if (moved) {
            dragCandidate = true;
            selectionA = oldA + Math.min(x, downX) * (oldB - oldA);
            selectionB = oldA + Math.max(x, downX) * (oldB - oldA);
            redrawRange();
        }
    }

    /**
     * Converts the snapshot range to ms, lets PlayerEditState.transformed apply the distance ratio
     * and the anchor and current centres, and converts the result back to fractions. It does
     * nothing if a pinch finger is missing or the duration is unknown.
     */
    private void transform(MotionEvent event) {
        int first = event.findPointerIndex(firstPid);
        int second = event.findPointerIndex(secondPid);
        if (first < 0 || second < 0 || durationMillis <= 0) {
            return;
        }
        // Distance ratio against the starting distance: above 1 when the fingers spread, below 1
        // when they close.
        double span = Math.max(1, Math.hypot(event.getX(first) - event.getX(second), event.getY(first) - event.getY(second))) / pinchSep;
        double center = (event.getX(first) + event.getX(second)) / (2.0 * Math.max(1, getWidth()));
        PlayerEditState.Range range = new PlayerEditState.Range(
                Math.round((double) oldA * durationMillis),
                Math.round((double) oldB * durationMillis));
        PlayerEditState.Range transformed = PlayerEditState.transformed(
                range,
                durationMillis,
                span,
                pinchAnchor,
                center);
        selectionA = (float) transformed.start() / durationMillis;
        selectionB = (float) transformed.end() / durationMillis;
        redrawRange();
    }

    /**
     * The snapshot is restored only while a gesture is running. gestureEnded is set so the
     * remaining events of the cancelled gesture are swallowed.
     */
    private void cancelGesture() {
        if (interacting) {
            selectionA = oldA;
            selectionB = oldB;
        }
        interacting = false;
        pinching = false;
        moved = false;
        dragCandidate = false;
        gestureEnded = true;
        disallowIntercept(false);
        redrawRange();
    }

    private void disallowIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void redrawRange() {
        invalidate();
        if (overview != null) {
            overview.invalidate();
        }
    }

    /**
     * Used by the overview's drag. Setting moved both tells commitSelection to report and keeps
     * selection from overwriting the pending range.
     */
    void moveSelection(float a, float b) {
        selectionA = a;
        selectionB = b;
        moved = true;
        invalidate();
        if (overview != null) {
            overview.invalidate();
        }
    }

    /**
     * Reports only if a move happened since the last commit; moved is cleared either way.
     */
    void commitSelection() {
        if (selection != null && moved) {
            selection.accept((double) selectionA, (double) selectionB);
        }
        moved = false;
    }

    /** Draws the whole waveform onto another view's canvas. */
    void drawPeaksOn(View view, Canvas canvas, float w, float h, int color) {
        // The view argument is not read; the whole track is drawn with no inset, in the caller's
        // size and colour.
        drawPeaks(canvas, w, h, 0, color, 0, w, 0, 1);
    }

    /** Compact full-length waveform with a draggable selection window. */
    static final class WaveformOverview extends View {
        /**
         * The overview keeps no peaks or selection of its own; it reads them from the source each
         * time it draws.
         */
        private final WaveformView source;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BiConsumer<Double, Double> shift;
        private float downX;
        private float origin;
        private boolean dragging;

        WaveformOverview(Context context, WaveformView source) {
            super(context);
            this.source = source;
            // Registering with the source is what makes source changes redraw this strip.
            source.overview(this);
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float density = getResources().getDisplayMetrics().density;
            if (source.peaks() != null) {
                source.drawPeaksOn(this, canvas, width, height, IosUi.dark() ? 0x59ffffff : 0x59000000);
            }
            if (!source.listening()) {
                float start = source.selectionStart() * width;
                float end = source.selectionEnd() * width;
                // The window is never drawn narrower than 2 dp, so a tiny selection stays visible.
                end = Math.max(start + 2 * density, end);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(IosUi.accentSoft(0.20f));
                canvas.drawRoundRect(start, 0, end, height, 3 * density, 3 * density, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                paint.setColor(IosUi.accent());
                canvas.drawRoundRect(start, 0, end, height, 3 * density, 3 * density, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(source.listening() ? 0xff007aff : 0xffff3b30);
            float playheadWidth = 2 * density;
            // The 2 dp playhead is centred on the progress point and clamped to stay fully inside
            // the strip.
            float playheadX = Math.max(
                    0,
                    Math.min(width - playheadWidth, source.progressFraction() * width - density));
            canvas.drawRect(playheadX, 0, playheadX + playheadWidth, height, paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) {
                return false;
            }
            // Dragging works only in edit mode with a selection callback; other touches are
            // consumed and ignored.
            if (!source.listening() && source.selection != null) {
                float width = Math.max(1, getWidth());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    origin = source.selectionStart();
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
                    // The window keeps its width and moves by the finger's offset, clamped so it
                    // stays within 0..1. For a selection of 0.3 to 0.5 dragged right by 0.7 of the
                    // width, the start is clamped to 0.8, giving 0.8 to 1.0.
                    float range = source.selectionEnd() - source.selectionStart();
                    float selectionStart = Math.max(
                            0,
                            Math.min(1 - range, origin + (event.getX() - downX) / width));
                    source.moveSelection(selectionStart, selectionStart + range);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    dragging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // A release commits the moved range; a cancel leaves it moved but unreported
                    // until a later commit.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        source.commitSelection();
                    }
                }
            }
            return true;
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Only the stem preview presents itself as a seek bar, with range and position in seconds.
        if (stemPreview) {
            info.setClassName(SeekBar.class.getName());
            info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                    0,
                    durationMillis / 1_000f,
                    progress * durationMillis / 1_000f));
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (!stemPreview || durationMillis <= 0) {
            return super.performAccessibilityAction(action, arguments);
        }
        double target;
        if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId()
                && arguments != null
                && arguments.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) {
            target = arguments.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE) * 1_000.0
                    / durationMillis;
        } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            target = progress + 5_000.0 / durationMillis;
        } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            target = progress - 5_000.0 / durationMillis;
        } else {
            return super.performAccessibilityAction(action, arguments);
        }
        // A non-finite target, such as from a NaN argument, is rejected rather than passed on.
        if (!Double.isFinite(target)) {
            return false;
        }
        seek.accept(Math.max(0, Math.min(1, target)));
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Drops any gesture and interrupts the decode thread; results still posted are then ignored by
     * the shutdown check.
     */
    @Override protected void onDetachedFromWindow() { cancelGesture(); worker.shutdownNow(); super.onDetachedFromWindow(); }
}
