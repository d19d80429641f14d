/*
 * Decodes the first audio track of a media file into a 44.1 kHz mono 16-bit WAV kept in the app
 * cache, and reuses an earlier result when one under the same cache key passes a size check.
 * decodeToMonoWav names the target, then decode opens MediaExtractor and MediaCodec, checks free
 * space and hands both to run, which pumps samples through the codec. Each decoded buffer goes to
 * consume, which averages channels to mono and feeds a Resampler that writes into one shared
 * scratch buffer; flush empties that buffer at the end. Output goes to a temporary file that
 * replaces the target only after its header is patched and synced.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

/** JamOriginalDecoder — decodes an imported file to a cached 44.1 kHz mono WAV once. */
final class JamOriginalDecoder {
    /**
     * Size of the scratch buffer that batches converted 16-bit samples between file writes; 65536
     * bytes hold 32768 mono samples.
     */
    private static final int OUT_BYTES = 65536;
    /**
     * Number of loop passes in a row in run with no input queued and no output received before the
     * decoder counts as stalled.
     */
    private static final int IDLE_LIMIT = 1000;
    private JamOriginalDecoder() {}

    static File decodeToMonoWav(Context context, File source,
                                AtomicBoolean cancel) throws IOException {
        File directory = new File(context.getCacheDir(), "jam-original");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        // The cache name is the hex SHA-256 from key, so a renamed, resized or re-touched source
        // gets a new entry.
        File target = new File(directory, key(source) + ".wav");
        // A complete earlier result is returned without decoding, while a truncated or mismatched
        // file fails valid and is decoded again.
        if (valid(target)) return target;
        // Decoding writes to a uniquely suffixed part file, so concurrent calls and failed runs
        // never leave a half-written file under the target name.
        File partial = new File(directory, target.getName() + ".part" + System.nanoTime());
        // Any failure, including cancellation, deletes the part file and rethrows the original
        // exception.
        try {
            decode(source, partial, directory, cancel);
            // The atomic move publishes the finished file in one step and replaces any copy
            // another call moved in first.
            Files.move(partial.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (Throwable e) {
            //noinspection ResultOfMethodCallIgnored
            partial.delete(); throw e;
        }
    }

    private static boolean valid(File file) {
        if (!file.isFile()) return false;
        try {
            JamWav.Info wav = JamWav.info(file);
            // Accepts only one channel at 44100 Hz with at least one frame, and a length equal to
            // the 44-byte header plus two bytes per frame; 44100 frames must give 88244 bytes.
            return wav.channels() == 1 && wav.rate() == 44100 &&
                    wav.frames() > 0 && 44+wav.frames()*2 == file.length();
        } catch (IOException missing) { return false; }
    }

    private static String key(File source) throws IOException {
        try {
            // The key depends only on name, size and modification time, not on the file's
            // contents.
            String basis = source.getName()+"|"+source.length()+
                    "|"+source.lastModified();
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(basis.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // name.
            for (byte value : digest) out.append(String.format("%02x", value));
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }
    }

    private static void decode(File source, File target, File workingDirectory,
                               AtomicBoolean cancel) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(source.getPath());
            int selected=-1; MediaFormat format=null;
            // Takes the first track whose MIME type starts with audio/; the loop stops once one is
            // chosen.
            for (int i=0;i<extractor.getTrackCount()&&selected<0;i++) {
                MediaFormat next=extractor.getTrackFormat(i);
                String type=next.getString(MediaFormat.KEY_MIME);
                if (type!=null&&type.startsWith("audio/")) {
                    selected=i; format=next;
                }
            }
            if (selected<0) throw new IOException("文件不含可播放的音频");
            // KEY_DURATION is in microseconds; a missing value gives 0, which selects the fixed 64
            // MiB estimate.
            long duration=format.containsKey(MediaFormat.KEY_DURATION) ?
                    format.getLong(MediaFormat.KEY_DURATION) : 0;
            // Estimated mono 16-bit output size plus a fixed reserve
            long estimated = duration>0 ? (long)(duration/1_000_000.0*
                    44100.0*2.0*1.1) :
                    67108864L;
            // Requires the estimate plus 16 MiB more; a 60-second track estimates 60 × 44100 × 2 ×
            // 1.1 = 5,821,200 bytes, so 22,598,416 bytes must be usable.
            if (workingDirectory.getUsableSpace()<estimated+16777216L)
                throw new IOException("存储空间不足");
            extractor.selectTrack(selected);
            decoder=MediaCodec.createDecoderByType(
                    format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format,null,null,0);
            decoder.start();
            run(extractor,decoder,format,target,cancel);
        } catch (IllegalStateException | IllegalArgumentException e) {
            // Extractor and codec report bad media or misuse with unchecked exceptions, which are
            // wrapped so callers handle only IOException.
            throw new IOException(e);
        } finally {
            // stop can throw if the codec never started; that failure is ignored so release still
            // runs, and the extractor is released in every case.
            if (decoder!=null) { try { decoder.stop(); } catch (
                    IllegalStateException ignored) {} decoder.release(); }
            extractor.release();
        }
    }

    private static void run(MediaExtractor extractor, MediaCodec decoder,
                            MediaFormat initial, File output,
                            AtomicBoolean cancel) throws IOException {
        MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
        // Channel count and rate from the track format are only starting values; an output format
        // change from the codec replaces them.
        int channels=Math.max(1,initial.containsKey(MediaFormat.KEY_CHANNEL_COUNT)?
                initial.getInteger(MediaFormat.KEY_CHANNEL_COUNT):1);
        int sampleRate=initial.containsKey(MediaFormat.KEY_SAMPLE_RATE)?
                initial.getInteger(MediaFormat.KEY_SAMPLE_RATE):44100;
        Resampler resampler=new Resampler(sampleRate);
        int encoding=AudioFormat.ENCODING_PCM_16BIT;
        boolean inputDone=false, outputDone=false;
        // frames counts mono 44.1 kHz samples written; oversizedIterations counts passes in a row
        // without progress.
        long frames=0, oversizedIterations=0;
        ByteBuffer scratch=ByteBuffer.allocate(OUT_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        try (RandomAccessFile file=new RandomAccessFile(output,"rw")) {
            file.setLength(0);
            // The header first carries a data size of 0, and patchHeader fills in the real size
            // after decoding.
            file.write(JamWav.header(1,44100,0));
            while (!outputDone) {
                // Cancellation is checked once per pass and surfaces as InterruptedIOException,
                // which makes decodeToMonoWav delete the part file.
                if (cancel!=null&&cancel.get())
                    throw new InterruptedIOException("cancelled");
                boolean progressed=false;
                if (!inputDone) {
                    int index=decoder.dequeueInputBuffer(10_000);
                    if (index>=0) {
                        ByteBuffer input=decoder.getInputBuffer(index);
                        int read=input==null?-1:extractor.readSampleData(input,0);
                        // A negative read means no more samples, so one empty buffer flagged end
                        // of stream is queued and input stops.
                        if (read<0) {
                            decoder.queueInputBuffer(index,0,0,0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone=true;
                        } else {
                            long time=extractor.getSampleTime();
                            decoder.queueInputBuffer(index,0,read,time,0);
                            extractor.advance();
                        }
                        progressed=true;
                    }
                }
                int outputIndex=decoder.dequeueOutputBuffer(info,10_000);
                // Channel count, rate or encoding may change mid-stream; only a rate change
                // rebuilds the resampler, which restarts its interpolation position.
                if (outputIndex==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat changed=decoder.getOutputFormat();
                    channels=Math.max(1,changed.getInteger(
                            MediaFormat.KEY_CHANNEL_COUNT));
                    int changedRate=changed.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (changedRate!=sampleRate)
                        resampler=new Resampler(changedRate);
                    sampleRate=changedRate;
                    encoding=changed.containsKey(MediaFormat.KEY_PCM_ENCODING)?
                            changed.getInteger(MediaFormat.KEY_PCM_ENCODING) :
                            AudioFormat.ENCODING_PCM_16BIT;
                    progressed=true;
                } else if (outputIndex>=0) {
                    ByteBuffer output16=decoder.getOutputBuffer(outputIndex);
                    if (output16!=null&&info.size>0) {
                        // Only the valid range offset to offset+size is sliced, and the slice's
                        // byte order is set again because slice starts big-endian.
                        output16.position(info.offset).limit(info.offset+info.size);
                        frames += consume(output16.slice().order(ByteOrder.LITTLE_ENDIAN),
                                channels,encoding,resampler,scratch,file);
                    }
                    // End of stream may arrive on a buffer that also carries data, so the flag is
                    // read after consuming it, and the buffer is released either way.
                    outputDone=(info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0;
                    decoder.releaseOutputBuffer(outputIndex,false);
                    progressed=true;
                }
                // Any progress resets the count; with each wait timing out after 10 ms, more than
                // 1000 idle passes is about 10 to 20 seconds without output.
                oversizedIterations=progressed ? 0 : oversizedIterations+1;
                if (oversizedIterations>IDLE_LIMIT)
                    throw new IOException("解码器没有响应");
            }
            // Writes the samples left in the scratch buffer; they were already counted when
            // pushed, so flush adds nothing to frames.
            frames += flush(scratch,file);
            if (frames==0) throw new IOException("文件不含可播放的音频");
            JamWav.patchHeader(file,1,44100,frames*2);
            // Forces the bytes to storage before the caller moves the file into place.
            file.getFD().sync();
        }
    }

    private static long consume(ByteBuffer input, int channels, int encoding,
                                Resampler resampler, ByteBuffer output,
                                RandomAccessFile file) throws IOException {
        int bytes=encoding==AudioFormat.ENCODING_PCM_FLOAT ? 4 :
                encoding==AudioFormat.ENCODING_PCM_16BIT ? 2 : 0;
        if (bytes==0) throw new IOException("不支持的解码格式");
        // Whole frames only; 4096 bytes of stereo 16-bit data give 1024 frames, and a trailing
        // partial frame is skipped.
        int frames=input.remaining()/(bytes*channels);
        long written=0;
        for (int i=0;i<frames;i++) {
            float sum=0;
            for (int channel=0;channel<channels;channel++)
                sum += bytes==4 ? input.getFloat() : input.getShort()/32768f;
            written += resampler.push(sum/channels,output,file);
        }
        return written;
    }

    private static long flush(ByteBuffer buffer, RandomAccessFile file)
            throws IOException {
        if (buffer.position()>0) {
            file.write(buffer.array(),0,buffer.position());
            buffer.clear();
        }
        return 0;
    }

    /**
     * Converts a mono stream at any input rate to 44.1 kHz by linear interpolation as input
     * samples arrive. position is the next output time measured in input samples, index the count
     * of input samples seen, and last the previous input sample.
     */
    private static final class Resampler {
        private final double step;
        private double position;
        private long index;
        private float last;

        /**
         * step is input samples per output sample: about 1.088 for 48000 Hz and 0.5 for 22050 Hz.
         */
        Resampler(int inputRate) { step=inputRate/44100.0; }

        long push(float sample, ByteBuffer output, RandomAccessFile file)
                throws IOException {
            if (index==0) last=sample;
            long written=0;
            // Emits every output timed at or before the current input, interpolating at fraction
            // amount between previous and current samples. At 48000 Hz the second output lies at
            // 1.088, so it is emitted when index is 2 with amount 0.088; at 22050 Hz each input
            // emits two outputs.
            while (position<=index) {
                double amount=position-(index-1.0);
                float value=index==0 ? sample : (float)
                        (last+(sample-last)*amount);
                // Clamping before the scale by 32767 keeps the short cast from wrapping.
                value=Math.max(-1,Math.min(1,value));
                // The buffer is written out only when full; flush writes the remainder at the end.
                if (output.remaining()<2) {
                    file.write(output.array(),0,output.position());
                    output.clear();
                }
                output.putShort((short)Math.round(value*32767));
                written++; position += step;
            }
            last=sample; index++;
            return written;
        }
    }
}
