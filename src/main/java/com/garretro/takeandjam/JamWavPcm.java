/*
 * Serves mono float samples either from a 44.1 kHz PCM16 WAV whose data chunk is memory-mapped or
 * from a copied short array. openChannel takes a StemCacheGuard lease, maps the data located by
 * JamWav.info, and wraps the result so that closing it releases the mapping and then the lease.
 * read picks one channel or averages all of them, scaling by 1/32768 into [-1, 1). A read-write
 * lock stops close from unmapping while reads run, and a closed source yields silence.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** PCM source backed by a memory-mapped 44.1 kHz PCM16 WAV file, or by a copied short array. */
final class JamWavPcm implements JamPcmSource {
    /**
     * Reads share the read lock and can run together. close takes the write lock, so it waits for
     * them to finish before unmapping.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final MappedByteBuffer map;
    private final ShortBuffer shorts;
    private final int channels;
    /**
     * The channel index to extract, or -1 to average all channels.
     */
    private final int channel;
    private final long frames;
    /**
     * Written only under the write lock and read only under the read lock.
     */
    private boolean closed;

    private JamWavPcm(MappedByteBuffer map, int channels, int channel, long frames) {
        this.map = map;
        // A null map stands for empty data. The order call sets little-endian on map itself before
        // the 16-bit view is taken.
        this.shorts = map == null ? null : map.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        this.channels = channels;
        this.channel = channel;
        this.frames = frames;
    }

    static JamPcmSource open(File file) throws IOException {
        // A channel of -1 selects the mixdown path in read.
        return openChannel(file, -1);
    }

    static JamPcmSource openChannel(File file, int channel) throws IOException {
        // The lease is taken before opening and released either by the wrapper's close or by the
        // catch below if opening fails.
        StemCacheGuard.Lease lease = StemCacheGuard.acquire(file);
        try {
            JamPcmSource inner = openMapped(file, channel);
            return new JamPcmSource() {
                @Override public long frames() { return inner.frames(); }
                @Override public void read(long f, float[] out, int off, int n) {
                    inner.read(f, out, off, n);
                }
                @Override public void close() {
                    try {
                        inner.close();
                    } finally {
                        lease.close();
                    }
                }
            };
        } catch (IOException | RuntimeException | Error e) {
            lease.close();
            throw e;
        }
    }

    private static JamPcmSource openMapped(File file, int channel) throws IOException {
        JamWav.Info info = JamWav.info(file);
        // Rejects other rates, more than 8 channels and channel indexes past the last one. A
        // negative channel passes and selects the mixdown.
        if (info.rate() != 44100 || info.channels() > 8 || channel >= info.channels()) {
            throw new IOException("Expected 44.1 kHz PCM16 WAV");
        }
        long bytesLong = info.frames() * 2L * info.channels();
        // A single mapping is capped at Integer.MAX_VALUE bytes, which also keeps the int indexes
        // in read valid. For stereo that is 536,870,911 frames.
        if (bytesLong > Integer.MAX_VALUE) throw new IOException("WAV too large to map");
        // Empty data skips mapping entirely, and that instance returns only silence.
        if (bytesLong == 0) return new JamWavPcm(null, info.channels(), channel, 0);

        // The mapping stays valid after the channel and file are closed, so only unmap or garbage
        // collection releases it.
        try (RandomAccessFile raf = new RandomAccessFile(file, "");
             FileChannel channelHandle = raf.getChannel()) {
            MappedByteBuffer mapped = channelHandle.map(
                    FileChannel.MapMode.READ_ONLY, info.dataOffset(), bytesLong);
            return new JamWavPcm(mapped, info.channels(), channel, info.frames());
        }
    }

    /**
     * Copies the input so later changes by the caller have no effect. Each short is one mono
     * frame, and indexes outside the array read as 0.
     */
    static JamPcmSource ofShorts(short[] source) {
        short[] data = Arrays.copyOf(source, source.length);
        return new JamPcmSource() {
            @Override public long frames() { return data.length; }
            @Override public void read(long f, float[] out, int off, int n) {
                for (int i = 0; i < n; i++) {
                    long index = f + i;
                    out[off + i] = index >= 0 && index < data.length
                            ? data[(int) index] / 32768f : 0f;
                }
            }
            @Override public void close() {}
        };
    }

    @Override public long frames() { return frames; }

    @Override public void read(long frame, float[] out, int offset, int count) {
        lock.readLock().lock();
        try {
            for (int i = 0; i < count; i++) {
                long source = frame + i;
                // Frames before 0 or at or past the end, empty data and closed sources all give 0,
                // padding reads with silence.
                if (closed || shorts == null || source < 0 || source >= frames) {
                    out[offset + i] = 0f;
                } else if (channel >= 0) {
                    // Samples are interleaved, so frame 10, channel 1 of a stereo file is short
                    // 21.
                    out[offset + i] = shorts.get((int) (source * channels + channel)) / 32768f;
                } else if (channels == 1) {
                    out[offset + i] = shorts.get((int) source) / 32768f;
                } else {
                    // Mix all channels down to mono.
                    int base = (int) (source * channels);
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += shorts.get(base + c);
                    // An int sum cannot overflow, since at most 8 channels of 16-bit values are
                    // added. Dividing by channels * 32768 averages and scales in one step.
                    out[offset + i] = sum / (channels * 32768f);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override public void close() {
        lock.writeLock().lock();
        try {
            // A second close does nothing.
            if (closed) return;
            closed = true;
            // Unmapping under the write lock means no read is accessing the buffer while it is
            // freed.
            if (map != null) unmap(map);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Frees the mapping at once through Unsafe.invokeCleaner, found by reflection. If that lookup
     * fails, the mapping lasts until garbage collection.
     */
    private static void unmap(MappedByteBuffer buffer) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafeClass.getMethod("invokeCleaner", ByteBuffer.class).invoke(field.get(null), buffer);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Unmapping is best effort; closed sources return silence either way.
        }
    }
}
