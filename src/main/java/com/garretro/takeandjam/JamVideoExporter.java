/*
 * Exports a recorded WAV into the cache subdirectory for sharing, as a straight WAV copy, an M4A,
 * or an MP4 video whose frames are drawn on a Canvas while the PCM is encoded to AAC. Each output
 * gets a random UUID file name and a ".name" sidecar holding the display name, and both are
 * deleted if any step fails or is cancelled. In the video path, one loop alternates between
 * feeding audio slightly ahead of each video frame and queuing that frame, and both encoders hand
 * samples to a shared Muxing that holds them until both tracks exist. A finished M4A or MP4 is
 * re-read to check its duration before it is returned.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class JamVideoExporter {
    /**
     * VIDEO_BITRATE and AUDIO_BITRATE configure the encoders; FPS sets both the frame count and
     * every video timestamp.
     */
    static final int VIDEO_BITRATE = 6_000_000, FPS = 30, AUDIO_BITRATE = 128_000;
    /**
     * Sample rate of the AAC track, also used to turn sample positions into microseconds and back.
     */
    private static final int RATE = 44_100;
    /**
     * Files in the share directory older than this many milliseconds are removed by cleanOld.
     */
    private static final long DAY = 86_400_000L;

    private JamVideoExporter() {}

    static File root(Context c) { return new File(c.getCacheDir(), "audio-share"); }

    /**
     * Replaces path separators, wildcards, quotes and control characters with underscores, so
     * "Take: 1" becomes "Take_ 1"; a name that ends up empty gets a default title.
     */
    static String displayName(String title, Date now, String ext) {
        String safe = title.replaceAll("[/\\\\:*?\"<>|\\n\\r\\p{Cntrl}]", "_").trim();
        if (safe.isEmpty()) safe = L10n.t("录音");
        // length() counts UTF-16 units, so the cut is taken at the 60th code point to keep
        // surrogate pairs whole; a 70-unit string of 40 emoji has only 40 code points and is not
        // shortened.
        if (safe.length() > 60) safe = safe.substring(0, safe.offsetByCodePoints(0, Math.min(60, safe.codePointCount(0, safe.length()))));
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ROOT).format(now);
        return L10n.t("练琴搭子_{0}_{1}").replace("{0}", safe).replace("{1}", stamp) + "." + ext;
    }

    // Rough output size in bytes, with 10% headroom plus a fixed container overhead.
    static long estimate(double seconds, boolean wav, boolean video) {
        // WAV is budgeted at 88,200 bytes/s, video at 782,000 and M4A at 16,000; for example 10 s
        // of M4A gives ceil(10 × 16,000 × 1.1) + 65,536 = 241,536 bytes.
        double perSecond = wav ? 176_400 * 0.5 : video ? 782_000.0 : AUDIO_BITRATE / 8.0;
        return (long) Math.ceil(Math.max(0, seconds) * perSecond * 1.10d) + 65536L;
    }

    private static void checkSpace(File dir, long needed) throws IOException {
        // The mkdirs result is not checked; a directory that still doesn't exist reports zero
        // usable space, which then fails the check.
        if (!dir.isDirectory()) dir.mkdirs();
        if (dir.getUsableSpace() < needed) throw new IOException(L10n.t("可用空间不足，请释放空间后重试。"));
    }

    static void cleanOld(Context c) {
        File d = root(c); File[] fs = d.listFiles();
        if (fs == null) return;
        long now = System.currentTimeMillis();
        // Besides the listed extensions, any file that has its own ".name" sidecar (such as a WAV
        // copy) is removed; outputs and sidecars are each judged by their own modification time.
        for (File f : fs) if ((f.getName().endsWith(".mp4") || f.getName().endsWith(".m4a")
                || f.getName().endsWith(".name") || new File(f.getPath()+".name").isFile()
                || f.getName().endsWith(".part")) && now - f.lastModified() > DAY) f.delete();
    }

    /**
     * Runs cleanup before each export, then writes only the UTF-8 sidecar; the output file itself
     * is created later by the copy, encoder or muxer.
     */
    private static File newOutput(Context c, String ext, String name) throws IOException {
        File d = root(c);
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException(L10n.t("无法创建分享目录"));
        cleanOld(c);
        File out = new File(d, UUID.randomUUID() + "." + ext);
        Files.write(new File(out.getPath()+".name").toPath(), name.getBytes(StandardCharsets.UTF_8));
        return out;
    }

    private static double seconds(File wav) throws IOException {
        JamWav.Info info = JamWav.info(wav);
        if (info.channels() < 1 || info.channels() > 2)
            throw new IOException(L10n.t("仅支持单声道或立体声音频。"));
        // Duration is frames divided by the sample rate; callers reject results that are NaN or
        // not positive.
        return info.frames() / (double) info.rate();
    }

    static Result exportAudio(Context context, File wav, String title, boolean m4a,
                              Cancel cancel, Progress progress) throws IOException {
        double seconds = seconds(wav);
        if (seconds <= 0 || Double.isNaN(seconds)) throw new IOException(L10n.t("导出范围无效。"));
        // Requires twice the estimate plus 8 MB; for 60 s of WAV that is 2 × 5,886,736 + 8,000,000
        // = 19,773,472 bytes.
        checkSpace(root(context), estimate(seconds, !m4a, false) * 2 + 8_000_000);
        String extension = m4a ? "m4a" : "wav", name = displayName(title, new Date(), extension);
        File output = newOutput(context, extension, name); boolean ok = false;
        try {
            progress.update(0.02);
            // The WAV path copies the source unchanged and skips metadata and verification.
            if (!m4a) Files.copy(wav.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else {
                // The progress callback cannot throw a checked exception, so a cancellation is
                // wrapped in UncheckedIOException and unwrapped again by the catch so that
                // CancelledException reaches the caller; encoder progress is mapped onto 0.05 to
                // 0.95.
                try { AudioEdits.encodeM4a(wav, output, p -> { try { cancel.check(); } catch (IOException e) { throw new UncheckedIOException(e); } progress.update(0.05 + 0.90 * p); }); }
                catch (UncheckedIOException e) { throw e.getCause(); } catch (Exception e) { throw e instanceof IOException io ? io : new IOException(e); }
                cancel.check();
                M4aMetadata.write(output, title, L10n.t("练琴搭子 TakeAndJam"), "Created with TakeAndJam");
                verify(output, seconds, false);
            }
            // ok is set only after every step succeeds; otherwise the finally block removes the
            // partial output and its sidecar, including on cancel.
            ok = true; progress.update(1); return new Result(output, name, m4a ? "audio/mp4" : "audio/wav");
        } finally { if (!ok) { output.delete(); new File(output.getPath()+".name").delete(); } }
    }

    /**
     * Builds the layout and card once and reuses them for every frame, drawing the same snapshot
     * at each frame time.
     */
    static Result exportVideo(Context context, File wav, String title, JamVideoSnapshot snapshot,
            int width, int height, Cancel cancel, Progress progress) throws IOException {
        JamVideoSnapshot.Layout layout = JamVideoSnapshot.Layout.of(width, height);
        JamVideoCard card = new JamVideoCard(context);
        return exportVideo(context, wav, title, width, height, cancel, progress,
                (canvas, at) -> card.draw(canvas, snapshot, layout, title, at, 0));
    }

    static Result exportVideo(Context context, File wav, String title, int width, int height,
            Cancel cancel, Progress progress, FrameRenderer renderer)
            throws IOException {
        // YUV 4:2:0 chroma covers 2×2 blocks, and fill assumes both dimensions are even.
        if (width % 2 != 0 || height % 2 != 0)
            throw new IOException(L10n.t("H.264 编码器不可用。"));
        double seconds = seconds(wav);
        if (seconds <= 0 || Double.isNaN(seconds)) throw new IOException(L10n.t("导出范围无效。"));
        // Requires twice the video estimate plus 32 MB of headroom.
        checkSpace(root(context), estimate(seconds, false, true) * 2 + 32_000_000);
        String displayName = displayName(title, new Date(), "mp4");
        File output = newOutput(context, "mp4", displayName); boolean ok = false;
        // Created before the try so the finally block can always abort it; abort does nothing once
        // finish has run.
        Muxing muxing = new Muxing(output);
        try (JamPcmSource source = JamWavPcm.open(wav)) {
            progress.update(0.02);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bitmap, canvas and pixel array are reused for every frame and are not cleared
            // between frames.
            Canvas canvas = new Canvas(bitmap); int[] pixels = new int[width * height];
            VideoEncoder video = new VideoEncoder(width, height, muxing);
            AudioEncoder audio = new AudioEncoder(source, muxing);
            try {
                // One frame per 1/30 s, at least one: 2.5 s gives 75 frames and 0.01 s gives 1.
                int frames = Math.max(1, (int) Math.ceil(seconds * FPS));
                for (int f = 0; f < frames; f++) {
                    // target / FPS is two frames ahead in microseconds; at f = 0 it is 66,666 µs,
                    // which pump turns into 2,939 samples, so audio stays slightly ahead of the
                    // video.
                    cancel.check(); long target = (f + 2) * 1_000_000L;
                    audio.pump(target / FPS); video.pump(); double at = f / (double) FPS;
                    renderer.draw(canvas, at);
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    // Frame f is stamped f × 1,000,000 / 30 µs, so frame 1 is at 33,333 µs.
                    video.queue(pixels, f * 1_000_000L / FPS, audio);
                    // Progress is reported every 15 frames (half a second of video) and covers
                    // 0.02 to 0.92.
                    if (f % 15 == 0) progress.update(0.02 + 0.90 * (f + 1) / frames);
                }
                // Sends the video end of stream; the loop below then feeds all remaining audio
                // plus its end marker and polls both encoders every 2 ms until each reports end of
                // output.
                video.finishInput();
                // An interrupt restores the thread's interrupt flag and surfaces as a
                // cancellation.
                while (!audio.finished() || !video.done()) { cancel.check(); audio.pump(Long.MAX_VALUE); video.pump(); try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new CancelledException(); } }
            } catch (Throwable e) { video.release(); audio.release(); bitmap.recycle(); throw e; }
            // Encoders are released before finish stops the muxer, and verification reads only the
            // completed container.
            video.release(); audio.release(); bitmap.recycle(); muxing.finish(); progress.update(0.95); verify(output, seconds, true);
            ok = true; progress.update(1); return new Result(output, displayName, "video/mp4");
        } finally { muxing.abort(); if (!ok) { output.delete(); new File(output.getPath() + ".name").delete(); } }
    }

    /**
     * Reads the container duration in milliseconds; a missing value counts as 0 and fails. With
     * 10.0 s expected, "10250" passes (off by 0.25) and "10400" fails. Runtime errors such as a
     * bad data source or an unparsable number become IOException.
     */
    private static void verify(File file, double seconds, boolean video) throws IOException {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getPath());
            String raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            double duration = raw == null ? 0 : Long.parseLong(raw) / 1000.0;
            if (duration <= 0 || Math.abs(duration - seconds) > 0.30d)
                throw new IOException(L10n.t("成品时长校验失败，请重试。"));
            if (video && !"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))
                throw new IOException(L10n.t("视频未完成。"));
        } catch (RuntimeException e) { throw new IOException(L10n.t("成品时长校验失败，请重试。"), e); }
    }


    record Result(File file, String displayName, String mime) {}
    /**
     * Extends IOException so cancellation travels through the same throws clauses, yet callers can
     * still tell it apart by type.
     */
    static final class CancelledException extends IOException { CancelledException() { super("cancelled"); } }
    /**
     * The flag is volatile so that cancel() called from another thread is seen by check() on the
     * exporting thread.
     */
    static final class Cancel { private volatile boolean done; void cancel() { done = true; } void check() throws IOException { if (done) throw new CancelledException(); } }
    interface Progress { void update(double value); }
    interface FrameRenderer {
        /**
         * Receives the time in seconds of the frame being drawn onto the shared canvas.
         */
        void draw(Canvas canvas, double seconds);
    }

    // Samples arriving before every track is added are copied and held until the muxer starts.
    private static final class Muxing {
        /**
         * Each pending entry holds a track index, a copied payload and a cloned BufferInfo.
         */
        private final MediaMuxer muxer; private final List<Object[]> pending = new ArrayList<>();
        /**
         * A name ending in ".m4a" waits for one track; anything else, including every MP4 from
         * this class, waits for two.
         */
        private final int tracksNeeded; private int tracksAdded; private boolean started, finished;
        Muxing(File file) throws IOException { muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); tracksNeeded = file.getName().endsWith(".m4a") ? 1 : 2; }
        /**
         * MediaMuxer needs all tracks added before start; once the last track arrives, the muxer
         * starts and writes the held samples in the order they arrived.
         */
        int add(MediaFormat format) { int track = muxer.addTrack(format); if (++tracksAdded == tracksNeeded) { muxer.start(); started = true; for (Object[] item : pending) muxer.writeSampleData((Integer) item[0], (ByteBuffer) item[1], (MediaCodec.BufferInfo) item[2]); pending.clear(); } return track; }
        /**
         * Before start, the payload is copied because the codec reuses its buffer after
         * releaseOutputBuffer; the copy begins at offset 0, so the cloned info uses offset 0. This
         * moves the source buffer's position and limit.
         */
        void write(int track, ByteBuffer data, MediaCodec.BufferInfo info) { if (started) { muxer.writeSampleData(track, data, info); return; } Object[] item = new Object[3]; ByteBuffer copy = ByteBuffer.allocate(info.size); data.position(info.offset); data.limit(info.offset + info.size); copy.put(data); copy.flip(); MediaCodec.BufferInfo clone = new MediaCodec.BufferInfo(); clone.set(0, info.size, info.presentationTimeUs, info.flags); item[0]=track; item[1]=copy; item[2]=clone; pending.add(item); }
        /**
         * Stop runs at most once and release runs even when stop fails; the finished flag turns a
         * later abort into a no-op.
         */
        void finish() throws IOException { if (finished) return; finished = true; try { if (started) muxer.stop(); } catch (RuntimeException e) { throw new IOException(L10n.t("视频未完成。"), e); } finally { muxer.release(); } }
        /**
         * Same teardown as finish but ignores stop failures, for use on every exit path.
         */
        void abort() { if (finished) return; finished=true; try { if (started) muxer.stop(); } catch (RuntimeException ignored) {} muxer.release(); }
    }

    /**
     * H.264 encoder fed through flexible YUV Images, with a key frame every second.
     */
    private static final class VideoEncoder {
        private final MediaCodec codec; private final Muxing muxing; private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        /**
         * row holds one line of luma so a tightly packed plane can take it in a single bulk put.
         */
        private final int width, height; private final byte[] row; private int track = -1; private long lastTime;
        private boolean inputDone, outputDone, released;
        VideoEncoder(int width, int height, Muxing muxing) throws IOException {
            this.width=width; this.height=height; this.muxing=muxing; row=new byte[width];
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE); format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS); format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            try { codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC); codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); codec.start(); }
            catch (RuntimeException | IOException e) { throw new IOException(L10n.t("H.264 编码器不可用。"), e); }
        }
        boolean done() { return outputDone; }
        /**
         * Waits up to 20 s for an input buffer, draining output and feeding audio two frames ahead
         * while waiting so that output buffers are freed. The declared input size is the YUV 4:2:0
         * size, e.g. 1280×720 gives 1,382,400 bytes.
         */
        void queue(int[] pixels, long time, AudioEncoder audio) throws IOException {
            long deadline = System.nanoTime() + 20_000_000_000L;
            int index; while((index=codec.dequeueInputBuffer(5_000)) < 0) { drain(); audio.pump(time + 2_000_000L / FPS); if (System.nanoTime() > deadline) throw new IOException(L10n.t("视频编码失败。")); }
            Image image = codec.getInputImage(index); if (image == null) throw new IOException(L10n.t("H.264 编码器不可用。"));
            try { fill(image, pixels); } finally { image.close(); }
            codec.queueInputBuffer(index, 0, width * height * 3 / 2, time, 0); lastTime = time; drain();
        }
        /**
         * The end-of-stream marker is stamped one frame (33,333 µs) after the last queued frame.
         */
        void finishInput() throws IOException { long deadline=System.nanoTime()+20_000_000_000L; int i; while((i=codec.dequeueInputBuffer(5_000))<0){drain(); if(System.nanoTime()>deadline) throw new IOException(L10n.t("视频编码失败。"));} codec.queueInputBuffer(i,0,0,lastTime + 1_000_000L / FPS,MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone=true; }
        void pump() { drain(); }
        // ARGB to BT.601 YUV 4:2:0; chroma is averaged over each 2x2 block.
        private void fill(Image image, int[] pixels) {
            Image.Plane[] planes=image.getPlanes(); ByteBuffer y=planes[0].getBuffer(), u=planes[1].getBuffer(), v=planes[2].getBuffer();
            // Row and pixel strides are read per plane, so planar and interleaved chroma layouts
            // are both written correctly.
            int yr=planes[0].getRowStride(), yp=planes[0].getPixelStride(), ur=planes[1].getRowStride(), up=planes[1].getPixelStride(), vr=planes[2].getRowStride(), vp=planes[2].getPixelStride();
            // White gives Y = ((220 × 255 + 128) >> 8) + 16 = 235 and black gives 16; luma is
            // bulk-copied only when the pixel stride is 1.
            for(int py=0;py<height;py++){ int row0=py*width; for(int px=0;px<width;px++){ int c=pixels[row0+px]; int r=(c>>16)&255,g=(c>>8)&255,b=c&255; row[px]=(byte)(((66*r+129*g+25*b+128)>>8)+16);} if(yp==1){y.position(py*yr);y.put(row,0,width);} else for(int px=0;px<width;px++)y.put(py*yr+px*yp,row[px]);}
            // i is the top-left pixel of each 2×2 block; for grey input the U and V weights sum to
            // zero, so both come out as 128. Absolute puts leave the buffer positions untouched.
            for(int py=0;py<height/2;py++) for(int px=0;px<width/2;px++){ int i=py*2*width+px*2; int c0=pixels[i],c1=pixels[i+1],c2=pixels[i+width],c3=pixels[i+width+1]; int r=(((c0>>16)&255)+((c1>>16)&255)+((c2>>16)&255)+((c3>>16)&255))>>2,g=(((c0>>8)&255)+((c1>>8)&255)+((c2>>8)&255)+((c3>>8)&255))>>2,b=((c0&255)+(c1&255)+(c2&255)+(c3&255))>>2; u.put(py*ur+px*up,(byte)(((-38*r-74*g+112*b+128)>>8)+128)); v.put(py*vr+px*vp,(byte)(((112*r-94*g-18*b+128)>>8)+128)); }
        }
        /**
         * Non-blocking: the output-format event registers the track with the muxer, codec-config
         * buffers are skipped, and samples are written only once a track index exists.
         */
        private void drain(){ while(!outputDone){ int i=codec.dequeueOutputBuffer(info,0); if(i==MediaCodec.INFO_TRY_AGAIN_LATER)break; if(i==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){track=muxing.add(codec.getOutputFormat());continue;} if(i<0)continue; ByteBuffer b=codec.getOutputBuffer(i); if((info.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)==0&&info.size>0&&track>=0)muxing.write(track,b,info); codec.releaseOutputBuffer(i,false); if((info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)outputDone=true;}}
        /**
         * Safe to call twice; stop errors are ignored so release still runs.
         */
        void release(){ if(released)return; released=true; try{codec.stop();}catch(RuntimeException ignored){} codec.release();}
    }

    private static final class AudioEncoder {
        /**
         * position counts samples read so far, and scratch limits each read to 4,096 samples.
         */
        private final MediaCodec codec; private final Muxing muxing; private final JamPcmSource source; private final MediaCodec.BufferInfo info=new MediaCodec.BufferInfo(); private final float[] scratch=new float[4096]; private long position; private int track=-1; private boolean inputDone, outputDone, released;
        /**
         * Mono AAC-LC at 44.1 kHz; the maximum input of 16,384 bytes holds 8,192 16-bit samples.
         */
        AudioEncoder(JamPcmSource source, Muxing muxing) throws IOException { this.source=source;this.muxing=muxing; MediaFormat f=MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,RATE,1); f.setInteger(MediaFormat.KEY_AAC_PROFILE,MediaCodecInfo.CodecProfileLevel.AACObjectLC); f.setInteger(MediaFormat.KEY_BIT_RATE,AUDIO_BITRATE); f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,16_384); try{codec=MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);codec.configure(f,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);codec.start();}catch(RuntimeException|IOException e){throw new IOException(L10n.t("音频编码器不可用。"),e);} }
        /**
         * fraction reports the share of source samples read, and 1 for an empty source.
         */
        boolean finished(){return outputDone;} double fraction(){return source.frames()==0?1:Math.min(1,position/(double)source.frames());}
        // Feeds 16-bit PCM up to the given presentation time (Long.MAX_VALUE: to the end, then signals end of stream).
        void pump(long targetMicros) throws IOException { while(!inputDone){ long target=targetMicros==Long.MAX_VALUE?source.frames():Math.min(source.frames(),targetMicros*RATE/1_000_000L); if(position>=source.frames()){int i=codec.dequeueInputBuffer(0);if(i>=0){codec.queueInputBuffer(i,0,0,position*1_000_000L/RATE,MediaCodec.BUFFER_FLAG_END_OF_STREAM);inputDone=true;}break;} if(position>=target)break; int i=codec.dequeueInputBuffer(0);if(i<0)break; ByteBuffer slot=codec.getInputBuffer(i); int count=(int)Math.min(Math.min(scratch.length,slot.capacity()/2),target-position); source.read(position,scratch,0,count); slot.clear(); for(int j=0;j<count;j++){ int pcm=Math.round(Math.max(-1f,Math.min(1f,scratch[j]))*32767f); slot.put((byte)pcm).put((byte)(pcm>>8)); } codec.queueInputBuffer(i,0,count*2,position*1_000_000L/RATE,0); position+=count; } drain(); }
        /**
         * Same output handling as the video encoder, but for the audio track.
         */
        private void drain() { while(!outputDone){ int i=codec.dequeueOutputBuffer(info,0); if(i==MediaCodec.INFO_TRY_AGAIN_LATER)break; if(i==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){track=muxing.add(codec.getOutputFormat());continue;} if(i<0)continue; ByteBuffer b=codec.getOutputBuffer(i); if((info.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)==0&&info.size>0&&track>=0)muxing.write(track,b,info); codec.releaseOutputBuffer(i,false); if((info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)outputDone=true; } }
        void release(){ if(released)return; released=true; try{codec.stop();}catch(RuntimeException ignored){} codec.release(); }
    }
}
