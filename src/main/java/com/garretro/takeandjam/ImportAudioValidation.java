/*
 * Checks that a file holds decodable audio before import. check takes the first audio track,
 * requires one of six codec types and decodes until a real output buffer appears within five
 * seconds. checkComplete runs check first, then reads every sample of that track to catch
 * truncation.
 */
package com.garretro.takeandjam;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class ImportAudioValidation {
    /**
     * check, then every sample of the first audio track must read through to the track's declared
     * length (within a second), so a cut-off download fails.
     */
    static void checkComplete(File file, UrlAudioImport.Cancel cancel) throws Exception {
        check(file, cancel);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getPath());
            // Only the first audio track is scanned; the method returns after it.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index); String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("audio/")) continue;
                extractor.selectTrack(index); long last = 0;
                // Sized from the track's max input size, or 1 MiB (1 << 20 = 1,048,576 bytes) when
                // the format omits it.
                ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20);
                while (extractor.readSampleData(buffer, 0) >= 0) { cancel.check(); last = extractor.getSampleTime(); extractor.advance(); }
                // Times are in microseconds, so the slack is one second. E.g. a 180,000,000 µs
                // track whose last sample starts at 178,500,000 fails, because 178,500,000 <
                // 179,000,000.
                if (format.containsKey(MediaFormat.KEY_DURATION)
                        && last < format.getLong(MediaFormat.KEY_DURATION) - 1_000_000L) throw new IOException("音频文件不完整");
                return;
            }
        } finally { extractor.release(); }
    }

    static void check(File file, UrlAudioImport.Cancel cancel) throws Exception {
        MediaExtractor extractor = new MediaExtractor(); MediaCodec codec = null;
        try {
            cancel.check(); extractor.setDataSource(file.getPath()); MediaFormat format = null;
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat value = extractor.getTrackFormat(index); String mime = value.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("audio/")) continue;
                // The first audio track decides: an unsupported type throws even if a later track
                // would be supported.
                if (!Arrays.asList("audio/mpeg", "audio/raw", "audio/mp4a-latm", "audio/vorbis",
                        "audio/opus", "audio/flac").contains(mime)) throw new IOException("不支持此音频编码");
                format = value; extractor.selectTrack(index); break;
            }
            if (format == null)
                throw new IOException("文件不含可播放的音频");
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0); codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // sent turns true once end of stream is queued, after which the loop only drains
            // output; the deadline caps the whole decode at five seconds.
            boolean sent = false; long deadline = System.nanoTime() + 5_000_000_000L;
            while (System.nanoTime() < deadline) {
                cancel.check();
                if (!sent) {
                    // Timeouts of 10,000 µs keep each wait short so cancel.check runs often.
                    int in = codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        if (buffer == null) throw new IOException("音频无法解码");
                        buffer.clear(); int size = extractor.readSampleData(buffer, 0);
                        // A negative size means no samples remain, so an empty end-of-stream
                        // buffer is queued.
                        if (size < 0) { codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sent = true; } else { codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance(); }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10_000);
                if (out >= 0) {
                    // Codec config and empty buffers do not count; the first buffer with real
                    // decoded data proves the track decodes.
                    boolean ready = info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
                    boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Reaching end of stream without real output, or running past the deadline,
                    // falls through to the decode failure.
                    codec.releaseOutputBuffer(out, false); if (ready) return; if (end) break;
                }
            }
            throw new IOException("音频无法解码");
        } finally {
            // stop can throw once the codec has failed, so it is caught to make sure release still
            // runs.
            if (codec != null) { try { codec.stop(); } catch (RuntimeException ignored) {} codec.release(); }
            extractor.release();
        }
    }
}
