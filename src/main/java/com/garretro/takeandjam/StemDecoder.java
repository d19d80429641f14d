/*
 * Decodes the first audio track of a media file into headerless interleaved 16-bit little-endian
 * stereo at 44,100 Hz, the raw form StemCore.RawPcm reads. MediaExtractor feeds MediaCodec; each
 * decoded frame goes through StemCore's Resampler into a RawPcmWriter, which stops at 60 minutes.
 * Mono sources are copied to both channels and channels past the second are dropped. Media that
 * can't be read or decodes to nothing throws Failure("音频无法解码"); a cancel throws Cancelled.
 */
package com.garretro.takeandjam;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds only the static decode method; the private constructor keeps it from being instantiated.
 */
final class StemDecoder {
    private StemDecoder() { }

    /**
     * The RawPcmWriter is closed by try-with-resources on every exit, failures included, and the
     * finally block below releases the codec and then the extractor.
     */
    static void decode(File source, File rawOutput, StemCore.Cancel cancel, StemCore.Progress progress)
            throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try (StemCore.RawPcmWriter writer = new StemCore.RawPcmWriter(rawOutput)) {
            extractor.setDataSource(source.getPath());
            MediaFormat format = null;
            // Picks the first track whose MIME type starts with "audio/"; the format == null test
            // stops the loop there, so a later audio track is never selected.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat track = extractor.getTrackFormat(i);
                String type = track.getString(MediaFormat.KEY_MIME);
                if (type != null && type.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = track;
                }
            }
            if (format == null) throw new StemCore.Failure("音频无法解码");
            // KEY_DURATION is in microseconds; without it progress stays at 0 until the end.
            long duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            // Channel count and rate come from the container at first; an
            // INFO_OUTPUT_FORMAT_CHANGED from the decoder can replace both before any samples are
            // read. Encoding starts as 16-bit until the output format says otherwise.
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            // The resampler is built for the input rate, and its output goes straight to
            // writer::frame.
            StemCore.Resampler resampler = new StemCore.Resampler(rate, writer::frame);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false, outputDone = false;
            // Input and output are pumped in the same loop with 10,000 µs (10 ms) timeouts, so a
            // cancel is seen on every pass. The loop ends only when an output buffer carries
            // END_OF_STREAM.
            while (!outputDone) {
                if (cancel.isCancelled()) throw new StemCore.Cancelled();
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(10_000);
                    if (index >= 0) {
                        int read = extractor.readSampleData(codec.getInputBuffer(index), 0);
                        // readSampleData returns a negative count once the extractor has no
                        // samples left; an empty buffer flagged END_OF_STREAM tells the codec to
                        // drain, and no more input is offered after it.
                        if (read < 0) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long time = extractor.getSampleTime();
                            codec.queueInputBuffer(index, 0, read, time, 0);
                            // Progress follows demuxed input, not decoded output. For example, a
                            // sample at 30,000,000 µs of a 120,000,000 µs track reports 0.25,
                            // clamped to 0..1.
                            if (duration > 0) progress.onProgress(Math.min(1, Math.max(0, time / (double) duration)));
                            extractor.advance();
                        }
                    }
                }
                // Other negative results, such as try-again-later, match neither branch, and the
                // loop simply goes round again.
                int index = codec.dequeueOutputBuffer(info, 10_000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A new rate restarts the resampler; frames it still holds are flushed first.
                    MediaFormat changed = codec.getOutputFormat();
                    channels = changed.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // When the new format carries no KEY_PCM_ENCODING, the previous encoding,
                    // 16-bit at first, is kept.
                    if (changed.containsKey(MediaFormat.KEY_PCM_ENCODING))
                        encoding = changed.getInteger(MediaFormat.KEY_PCM_ENCODING);
                    int changedRate = changed.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (changedRate != rate) {
                        resampler.finish();
                        // The assignment inside the call also updates rate, so the next format
                        // change is compared with the current rate.
                        resampler = new StemCore.Resampler(rate = changedRate, writer::frame);
                    }
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    if (buffer != null && info.size > 0) {
                        // Only the offset..offset+size bytes are valid. slice() gives a big-endian
                        // view starting at the first sample, so the little-endian order has to be
                        // set on the slice itself.
                        buffer.position(info.offset).limit(info.offset + info.size);
                        ByteBuffer samples = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
                        boolean floats = encoding == AudioFormat.ENCODING_PCM_FLOAT;
                        // Each frame takes 2 or 4 bytes per sample times channels, and a trailing
                        // partial frame is dropped. For example, 4,096 bytes of 16-bit stereo give
                        // 4096 / (2 × 2) = 1,024 frames.
                        int frames = samples.remaining() / ((floats ? 4 : 2) * channels);
                        for (int frame = 0; frame < frames; frame++) {
                            float left = 0, right = 0;
                            for (int channel = 0; channel < channels; channel++) {
                                // 16-bit samples are scaled by 1/32768, so -32768 becomes -1.0 and
                                // 32767 just under 1.0. Every channel is read, even an ignored
                                // one, so the buffer stays aligned to the next frame.
                                float value = floats ? samples.getFloat() : samples.getShort() / 32768f;
                                if (channel == 0) left = value;
                                if (channel == 1) right = value;
                            }
                            resampler.push(left, channels == 1 ? left : right);
                        }
                    }
                    // The flag is read before the buffer is released, and a buffer can carry both
                    // its last samples and the flag. Those samples are pushed first.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(index, false);
                }
            }
            // Flushes the resampler's last frames so that writer.frames counts them before the
            // empty check.
            resampler.finish();
            if (writer.frames == 0) throw new StemCore.Failure("音频无法解码");
            progress.onProgress(1);
        } catch (IOException e) {
            // Failure and Cancelled keep their type; any other I/O error becomes the generic
            // Failure.
            if (e instanceof StemCore.Failure || e instanceof StemCore.Cancelled) throw e;
            throw new StemCore.Failure("音频无法解码");
        } catch (RuntimeException e) {
            // Runtime errors from the media APIs, such as an IllegalStateException from
            // MediaCodec, become the same Failure.
            throw new StemCore.Failure("音频无法解码");
        } finally {
            if (codec != null) {
                // stop can throw IllegalStateException when the codec is not running. That
                // exception is ignored so release and the extractor's release still run.
                try { codec.stop(); } catch (IllegalStateException ignored) { }
                codec.release();
            }
            extractor.release();
        }
    }
}
