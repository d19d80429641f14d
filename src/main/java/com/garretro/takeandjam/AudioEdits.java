/*
 * Cuts a time span out of an audio file, changes its speed and pitch, and writes the result as a
 * 16-bit little-endian WAV in a cache directory; it can also encode such a WAV to AAC in an MPEG-4
 * file. The first export decodes the span to raw interleaved 16-bit PCM, time-stretches it if
 * needed, then resamples by the pitch ratio while writing the WAV. The second export chains trim,
 * AudioEditProcessing and a timed pass, mapping each stage's progress onto one 0–1 timeline.
 * Temporary PCM files are read back through PcmReader, a cached random-access view. Every long
 * loop calls cancelled, so interrupting the worker thread aborts the job with
 * InterruptedException.
 */
package com.garretro.takeandjam;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.UUID;
import java.util.function.DoubleConsumer;

final class AudioEdits {
    /**
     * Sample rate, channel count (1 or 2 once decoded) and the number of frames actually written
     * to the PCM file.
     */
    record Format(int rate, int channels, long frames) {
    }

    /**
     * Times are milliseconds into the source. With pitch factor p = 2^(semitones/12), the PCM is
     * stretched by speed/p and then read every p frames, giving frames/speed output frames at
     * pitch p. Example: speed 1, +12 semitones gives p = 2; stretching by 0.5 turns 1000 frames
     * into 2000, and reading every second frame yields 1000 frames an octave higher.
     */
    static File export(
            File source,
            File cacheDir,
            long start,
            long end,
            float speed,
            int semitones,
            DoubleConsumer progress
    ) throws Exception {
        // Requires a span of at least 250 ms, a finite speed in 0.5–2 and at most 12 semitones
        // either way; NaN fails the isFinite test.
        if (start < 0 || end - start < 250 || !Float.isFinite(speed)
                || speed < 0.5f || speed > 2f || Math.abs(semitones) > 12) {
            throw new IOException("编辑参数无效");
        }
        var decoded = File.createTempFile("decode-", ".pcm", cacheDir);
        var stretched = File.createTempFile("stretch-", ".pcm", cacheDir);
        // The WAV is the returned result, so it is only deleted on failure, while both temporary
        // PCM files are removed in every case.
        var wav = new File(cacheDir, UUID.randomUUID() + ".wav");
        try {
            var decodePitch = Math.pow(2, (double) semitones / 12);
            Format format = decode(source, decoded, start, end, value -> progress.accept(value * .4));
            File timedSource = decoded;
            long sourceFrames = format.frames;
            // Stretching is skipped when the ratio is 1 within tolerance; for example speed 2 with
            // +12 semitones gives 2/2 = 1, so resampling alone both doubles speed and raises the
            // octave.
            if (Math.abs(speed / decodePitch - 1) > .00001) {
                sourceFrames = stretch(
                        decoded, stretched, format, speed / decodePitch,
                        value -> progress.accept(.4 + value * .4)
                );
                timedSource = stretched;
            }
            try (var pcm = new RandomAccessFile(timedSource, "r");
                 var output = new RandomAccessFile(wav, "rw")) {
                // Reserves room for the header, which CircleAudio.writeHeader receives once the
                // data byte count is known.
                var headerPlaceholder = new byte[44];
                output.write(headerPlaceholder);
                var reader = new PcmReader(pcm, format.channels, sourceFrames);
                // Based on the decoded frame count, not the stretched one. Example: 44100 frames
                // at speed 1.5 give 29400 frames, and at least 1.
                long outFrames = Math.max(1, Math.round(format.frames / speed));
                // Each frame adds channels × 2 bytes, so the buffer fills exactly after 4096
                // frames and the equality test below catches it.
                var block = new byte[format.channels * 8192];
                var fill = 0;
                // Resample by the pitch ratio with linear interpolation.
                for (long out = 0; out < outFrames; out++) {
                    // Checks for cancellation and reports progress once every 8192 output frames
                    // to keep the inner loop cheap.
                    if ((out & 8191) == 0) {
                        cancelled();
                        progress.accept(.8 + .2 * out / outFrames);
                    }
                    // Example: pitch 1.5 and out 3 give 4.5, so frames 4 and 5 are averaged with
                    // weight 0.5 each; indexes are clamped so reads past the end repeat the last
                    // frame.
                    var sourceFrame = out * decodePitch;
                    var low = (long) sourceFrame;
                    var frac = sourceFrame - Math.floor(sourceFrame);
                    var indexA = Math.min(sourceFrames - 1, low);
                    var indexB = Math.min(sourceFrames - 1, indexA + 1);
                    for (var channel = 0; channel < format.channels; channel++) {
                        var sample = reader.get(indexA, channel) * (1 - frac)
                                + reader.get(indexB, channel) * frac;
                        // Clamped to the 16-bit range before the cast so loud samples saturate
                        // instead of wrapping, then stored low byte first.
                        var pcmShort = (short) Math.round(Math.max(-32768, Math.min(32767, sample)));
                        block[fill++] = (byte) pcmShort;
                        block[fill++] = (byte) (pcmShort >> 8);
                    }
                    if (fill == block.length) {
                        output.write(block);
                        fill = 0;
                    }
                }
                // Flushes the last, partly filled block.
                output.write(block, 0, fill);
                CircleAudio.writeHeader(
                        output, format.rate, format.channels,
                        outFrames * format.channels * 2L
                );
            }
            progress.accept(1);
            return wav;
        } catch (Exception error) {
            wav.delete();
            throw error;
        } finally {
            decoded.delete();
            stretched.delete();
        }
    }

    /**
     * With no speed or pitch change the work is two stages, trim and process, weighted 0.5 each;
     * otherwise a third timed pass follows and the weights are 0.35, 0.3 and 0.35.
     */
    static File export(
            File source,
            File cacheDir,
            long start,
            long end,
            float speed,
            int semitones,
            AudioEditProcessing.Options processing,
            DoubleConsumer progress
    ) throws Exception {
        // Casting to long makes Integer.MIN_VALUE fail the range test, since its int absolute
        // value stays negative. Start and end are checked by the inner export.
        if (!Float.isFinite(speed) || speed < .5f || speed > 2
                || Math.abs((long) semitones) > 12L) {
            throw new IOException("编辑参数无效");
        }
        var options = Objects.requireNonNull(processing, "options");
        var timeline = Objects.requireNonNull(progress, "progress");
        var timed = Math.abs(speed - 1) > .00001 || semitones != 0;
        var timedWeight = timed ? .35 : .5;
        var processWeight = timed ? .3 : .5;
        File intermediate = null;
        File processed = null;
        try {
            var rawProgress = timedWeight;
            // Speed 1 and 0 semitones give pitch factor 1 and skip stretching, so this pass only
            // trims the span into a WAV.
            intermediate = export(source, cacheDir, start, end, 1, 0,
                    value -> timeline.accept(value * rawProgress));
            var inputProgress = timedWeight;
            var outputProgress = processWeight;
            processed = AudioEditProcessing.process(intermediate, cacheDir, options,
                    value -> timeline.accept(inputProgress + value * outputProgress));
            if (!timed) {
                // The processed file is the result, so it must survive cleanup.
                var result = processed;
                processed = null;
                return result;
            }
            var processTotal = timedWeight + processWeight;
            // The processed WAV is decoded again from its start; its duration is raised to 250 ms
            // so the inner span check passes for very short results.
            return export(processed, cacheDir, 0,
                    Math.max(250, AudioEditProcessing.durationMillis(processed)), speed,
                    semitones,
                    value -> timeline.accept(processTotal
                            + value * (1 - processTotal)));
        } finally {
            // The intermediate file is always removed; processed is non-null here only when it was
            // not returned.
            if (intermediate != null) intermediate.delete();
            if (processed != null) processed.delete();
        }
    }

    /**
     * Takes the first audio track, decodes it, and keeps only frames whose timestamps fall in
     * [start, end) milliseconds, converted to interleaved 16-bit little-endian PCM. Rate and
     * channels follow the decoder's latest output format. Decoding stops at the first frame at or
     * after end, or at end of stream.
     */
    static Format decode(
            File source,
            File pcm,
            long start,
            long end,
            DoubleConsumer progress
    ) throws Exception {
        var extractor = new MediaExtractor();
        MediaCodec codec = null;
        try (var output = new FileOutputStream(pcm)) {
            extractor.setDataSource(source.getPath());
            MediaFormat format = null;
            for (var track = 0; track < extractor.getTrackCount(); track++) {
                var candidate = extractor.getTrackFormat(track);
                var type = candidate.getString(MediaFormat.KEY_MIME);
                if (type != null && type.startsWith("audio/")) {
                    extractor.selectTrack(track);
                    format = candidate;
                    break;
                }
            }
            if (format == null) throw new IOException("文件不包含音频");
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Sources with more than two channels are refused before decoding; the decoder's
            // output format is checked again below.
            if (channels > 2)
                throw new IOException("目前支持单声道与立体声音频");
            // Milliseconds become microseconds; seeking to the previous sync sample lets decoding
            // begin at a decodable point, and samples before start are dropped by the timestamp
            // filter.
            extractor.seekTo(start * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec = MediaCodec.createDecoderByType(
                    format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            var info = new MediaCodec.BufferInfo();
            var done = false;
            var sawEnd = false;
            var encoding = AudioFormat.ENCODING_PCM_16BIT;
            var frames = 0L;
            // Time of the last decoded output, used to detect a stalled decoder.
            var deadline = System.nanoTime();
            while (!done) {
                cancelled();
                if (System.nanoTime() - deadline > 30_000_000_000L)
                    throw new IOException("解码超时");
                if (!sawEnd) {
                    var input = codec.dequeueInputBuffer(10_000);
                    if (input >= 0) {
                        var inputBuffer = codec.getInputBuffer(input);
                        inputBuffer.clear();
                        var size = extractor.readSampleData(inputBuffer, 0);
                        // A negative size marks the end of the track; a single empty end-of-stream
                        // buffer is queued and feeding stops.
                        if (size < 0) {
                            codec.queueInputBuffer(input, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawEnd = true;
                        } else {
                            codec.queueInputBuffer(input, 0, size,
                                    extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                var outputIndex = codec.dequeueOutputBuffer(info, 10_000);
                // The new rate, channel count and encoding apply to later buffers; only float and
                // 16-bit PCM are accepted.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    var changedFormat = codec.getOutputFormat();
                    rate = changedFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = changedFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (channels < 1 || channels > 2)
                        throw new IOException("不支持此声道数");
                    encoding = changedFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            ? changedFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            : AudioFormat.ENCODING_PCM_16BIT;
                    if (encoding != AudioFormat.ENCODING_PCM_FLOAT &&
                            encoding != AudioFormat.ENCODING_PCM_16BIT)
                        throw new IOException("不支持此 PCM 格式");
                } else if (outputIndex >= 0) {
                    deadline = System.nanoTime();
                    var buffer = codec.getOutputBuffer(outputIndex)
                            .order(ByteOrder.LITTLE_ENDIAN);
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    var bytesPerSample = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
                    // Example: 4096 bytes of 16-bit stereo give 4096 / 4 = 1024 frames.
                    var outputFrames = info.size / (bytesPerSample * channels);
                    var out = new ByteArrayOutputStream(info.size);
                    for (var frame = 0; frame < outputFrames; frame++) {
                        // Each frame's time is offset from the buffer's timestamp by its position
                        // at the sample rate; at 48000 Hz frame 480 is 10000 µs later.
                        var pts = info.presentationTimeUs +
                                frame * 1_000_000L / rate;
                        for (var channel = 0; channel < channels; channel++) {
                            // Every sample is read, even outside the span, so the buffer position
                            // stays in step; 16-bit input is scaled by 1/32768 and all values are
                            // clamped to ±1 and rescaled by 32767.
                            var value = encoding == AudioFormat.ENCODING_PCM_FLOAT
                                    ? buffer.getFloat() : buffer.getShort() / 32768f;
                            if (pts >= start * 1000 && pts < end * 1000) {
                                var sample = (short) Math.round(Math.max(-1, Math.min(1, value)) * 32767);
                                // ByteArrayOutputStream.write keeps only the low 8 bits, so two
                                // writes store the sample little-endian.
                                out.write(sample);
                                out.write(sample >> 8);
                            }
                        }
                        if (pts >= start * 1000 && pts < end * 1000)
                            frames++;
                        if (pts >= end * 1000) done = true;
                    }
                    out.writeTo(output);
                    // Progress is the buffer's time relative to the span, clamped to 0–1.
                    progress.accept(Math.max(0, Math.min(1,
                            (info.presentationTimeUs / 1000.0 - start) /
                                    (end - start))));
                    done |= (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            }
            // A span that contained no decoded frames is an error.
            if (frames == 0) throw new IOException("选段没有可解码的声音");
            return new Format(rate, channels, frames);
        } finally {
            extractor.release();
            if (codec != null) codec.release();
        }
    }

    /**
     * Builds output in hops of 512 frames. For each hop the ideal input position is out ×
     * consumePerFrame; nearby offsets are searched for the segment that best matches the saved
     * continuation of the previous segment, and the two are cross-faded. Returns the output frame
     * count it aimed for.
     */
    static long stretch(
            File source,
            File target,
            Format format,
            double consumePerFrame,
            DoubleConsumer progress
    ) throws Exception {
        final int window = 512;
        final int hop = 512;
        // A radius of about 5 ms, at least 16 frames: 44100 Hz gives 220.
        var search = Math.max(16, format.rate / 200);
        var channels = format.channels;
        // Example: 44100 frames consumed at 0.5 per output frame give 88200 output frames.
        var output = Math.max(1L, Math.round(format.frames / consumePerFrame));
        try (var pcmSource = new RandomAccessFile(source, "r");
             var pcmTarget = new FileOutputStream(target)) {
            var reader = new PcmReader(pcmSource, channels, format.frames);
            // Holds, per channel, the window of frames that followed the last chosen segment, its
            // natural continuation.
            var previous = new float[channels][window];
            var block = new byte[channels * hop * 2];
            var first = true;
            for (long out = 0; out < output; out += hop) {
                cancelled();
                var ideal = Math.round(out * consumePerFrame);
                var input = ideal;
                if (!first) {
                    // Pick the offset near the ideal one that best matches the previous tail.
                    var best = -Double.MAX_VALUE;
                    for (var delta = -search; delta <= search; delta += 4) {
                        var candidate = ideal + delta;
                        // Offsets whose window plus hop would reach the end are skipped; if none
                        // remain, the ideal position is used.
                        if (candidate < 0 || candidate + window + hop >= format.frames)
                            continue;
                        var dot = 0.0;
                        // Starting the energies at 1 keeps the denominator non-zero on silence.
                        var left = 1.0;
                        var right = 1.0;
                        // Compares every eighth frame with channels summed, trading precision for
                        // speed.
                        for (var frame = 0; frame < window; frame += 8) {
                            var l = 0.0;
                            var r = 0.0;
                            for (var channel = 0; channel < channels; channel++) {
                                l += previous[channel][frame];
                                r += reader.get(candidate + frame, channel);
                            }
                            dot += l * r;
                            left += l * l;
                            right += r * r;
                        }
                        // Normalized correlation minus a tiny penalty per frame of offset, so
                        // near-equal matches favour the ideal position.
                        var score = dot / Math.sqrt(left * right)
                                - Math.abs(delta) * 1e-6;
                        if (score > best) {
                            best = score;
                            input = candidate;
                        }
                    }
                }
                var fill = 0;
                // The last hop may be shorter than 512 frames when output is not a multiple of the
                // hop.
                var emit = (int) Math.min(hop, output - out);
                for (var frame = 0; frame < window; frame++) {
                    // A raised-cosine ramp from 0 toward 1: frame 0 is all previous tail, the last
                    // frame almost all new segment.
                    var fade = .5 - .5 * Math.cos(Math.PI * frame / window);
                    for (var channel = 0; channel < channels; channel++) {
                        var fresh = reader.get(input + frame, channel);
                        // The first hop has no tail to blend with.
                        var sample = first ? fresh : previous[channel][frame] * (1 - fade)
                                + fresh * fade;
                        if (frame < emit) {
                            var value = (short) Math.round(Math.max(-32768,
                                    Math.min(32767, sample)));
                            block[fill++] = (byte) value;
                            block[fill++] = (byte) (value >> 8);
                        }
                        // Overwritten only after this frame's blend has used it; frames past the
                        // end read as 0.
                        previous[channel][frame] =
                                reader.get(input + hop + frame, channel);
                    }
                }
                pcmTarget.write(block, 0, fill);
                progress.accept(out / (double) output);
                first = false;
            }
        }
        return output;
    }

    /**
     * Reads the WAV's format and data chunks and feeds the PCM to an AAC-LC encoder whose output
     * is muxed into an MPEG-4 file. Without a fmt chunk it assumes 44100 Hz mono, and timestamps
     * assume 16-bit samples.
     */
    static void encodeM4a(
            File wav,
            File output,
            DoubleConsumer progress
    ) throws Exception {
        var sampleRate = 44100;
        short outputChannels = 1;
        long dataOffset = -1, dataSize = 0;
        try (var input = new RandomAccessFile(wav, "r")) {
            // Walk the RIFF chunks to find the format and the PCM data.
            input.seek(12);
            while (input.getFilePointer() + 8 <= input.length()) {
                var id = new byte[4];
                input.readFully(id);
                // RIFF sizes are little-endian while readInt is big-endian; the mask keeps the
                // size unsigned.
                var size = Integer.reverseBytes(input.readInt()) & 0xffffffffL;
                var mark = input.getFilePointer();
                var name = new String(id, "US-ASCII");
                if (name.equals("fmt ")) {
                    // Skips the audio format code; channels and sample rate follow.
                    input.skipBytes(2);
                    outputChannels = Short.reverseBytes(input.readShort());
                    sampleRate = Integer.reverseBytes(input.readInt());
                } else if (name.equals("data")) {
                    dataOffset = mark;
                    // Caps the data length at the bytes actually present in the file.
                    dataSize = Math.min(size, input.length() - mark);
                    break;
                }
                // Chunks are padded to an even length.
                input.seek(mark + size + (size & 1));
            }
            if (dataOffset < 0 || outputChannels < 1 || outputChannels > 2)
                throw new IOException("无法编码音频");
            var format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, outputChannels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE,
                    outputChannels == 1 ? 96_000 : 160_000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
            var codec = MediaCodec.createEncoderByType(
                    MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaMuxer muxer;
            // The codec is released here because the cleanup block below is not yet in force.
            try {
                muxer = new MediaMuxer(output.getPath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Exception error) {
                codec.release();
                throw error;
            }
            MediaCodec.BufferInfo info;
            var started = false;
            var encoded = false;
            try {
                codec.configure(format, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                info = new MediaCodec.BufferInfo();
                var pcm = new byte[16384];
                input.seek(dataOffset);
                var muxerTrack = -1;
                long fed = 0;
                var inputDone = false;
                var outputDone = false;
                while (!outputDone) {
                    cancelled();
                    if (!inputDone) {
                        var index = codec.dequeueInputBuffer(10_000);
                        if (index >= 0) {
                            var buffer = codec.getInputBuffer(index);
                            buffer.clear();
                            // Bounded by the scratch array, the codec buffer and the bytes
                            // remaining.
                            int n = (int) Math.min(Math.min(pcm.length, buffer.capacity()),
                                    dataSize - fed);
                            if (n <= 0) {
                                // Timestamp is bytes fed over bytes per second; 176400 bytes of
                                // stereo at 44100 Hz give 1 second.
                                codec.queueInputBuffer(index, 0, 0,
                                        1_000_000L * fed / (2L * outputChannels * sampleRate),
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                input.readFully(pcm, 0, n);
                                buffer.put(pcm, 0, n);
                                codec.queueInputBuffer(index, 0, n, 1_000_000L * fed /
                                        (2L * outputChannels * sampleRate), 0);
                                fed += n;
                                progress.accept(Math.min(1, fed /
                                        (double) Math.max(1, dataSize)));
                            }
                        }
                    }
                    var index = codec.dequeueOutputBuffer(info, 10_000);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The muxer can start only after the encoder's output format, with its
                        // codec data, is known; samples are written only once it has started.
                        muxerTrack = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                        started = true;
                    } else if (index >= 0) {
                        var buffer = codec.getOutputBuffer(index);
                        // Codec configuration buffers are not written as samples.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                            info.size = 0;
                        if (info.size > 0 && started) {
                            buffer.position(info.offset);
                            buffer.limit(info.offset + info.size);
                            muxer.writeSampleData(muxerTrack, buffer, info);
                        }
                        outputDone = (info.flags &
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        codec.releaseOutputBuffer(index, false);
                    }
                }
                encoded = true;
            } finally {
                // Stop errors from the codec are ignored, and a muxer stop error is rethrown only
                // after a completed encode, so it never hides an earlier exception.
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
                Exception stopError = null;
                if (started) {
                    try {
                        muxer.stop();
                    } catch (Exception error) {
                        if (encoded) stopError = error;
                    }
                }
                muxer.release();
                if (stopError != null) throw stopError;
            }
        }
    }

    /**
     * Reads 16-bit little-endian interleaved samples by frame and channel through a 64 KiB cache;
     * frames outside 0..frames-1 read as 0.
     */
    static final class PcmReader {
        final RandomAccessFile file;
        final int channels;
        final long frames;
        byte[] cache = new byte[65536];
        long base = -1;
        int valid;

        PcmReader(RandomAccessFile file, int channels, long frames) {
            this.file = file;
            this.channels = channels;
            this.frames = frames;
        }

        int get(long frame, int channel) throws IOException {
            if (frame < 0 || frame >= frames) return 0;
            var offset = (frame * channels + channel) * 2L;
            // Refills when the sample's two bytes are not both inside the cached range.
            if (base < 0 || offset < base || offset + 1 >= base + valid) {
                // Refill the cache starting a little before the requested sample, frame-aligned.
                base = Math.max(0, offset - cache.length / 4);
                base -= base % (channels * 2);
                file.seek(base);
                valid = file.read(cache);
                // At end of file read returns -1; valid then forces a refill on the next call.
                if (valid < 0) return 0;
            }
            var index = (int) (offset - base);
            // The low byte is masked to unsigned; the high byte keeps its sign.
            return (short) ((cache[index] & 255) | (cache[index + 1] << 8));
        }
    }

    /**
     * Uses isInterrupted, which leaves the flag set for callers further up.
     */
    static void cancelled() throws InterruptedException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();
    }
}
