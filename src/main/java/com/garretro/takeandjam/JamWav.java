/*
 * Writes a 44-byte header for 16-bit PCM WAV and walks the RIFF chunks of an existing file to find
 * its format and sample data. header builds the bytes, and patchHeader writes them at offset 0 of
 * an open file once the final data length is known. info returns the channel count, rate, data
 * offset and frame count. The format chunk must come before the data chunk, because the data
 * branch rejects the file unless pcm16, channels and rate were already set.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Minimal PCM16 WAV header writer and chunk reader. */
final class JamWav {
    static final int HEADER_BYTES = 44;

    private JamWav() {}

    static byte[] header(int channels, int rate, long dataBytes) {
        // Clamps so that the RIFF size field 36 + clamped fits in an unsigned 32-bit value:
        // 0xffffffff - 44 + 8 plus 36 is exactly 0xffffffff. The int casts keep that bit pattern.
        long clamped = Math.min(dataBytes, 0xffff_ffffL - HEADER_BYTES + 8);
        ByteBuffer out = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[]{}).putInt((int) (36 + clamped));
        out.put(new byte[]{});
        // Byte rate and block align are derived from the channel count. For 44100 Hz stereo they
        // are 176400 and 4, with the byte rate computed in int arithmetic.
        out.putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        out.put(new byte[]{}).putInt((int) clamped);
        return out.array();
    }

    /**
     * Leaves the file pointer just after byte 44, so a caller that keeps writing must seek first.
     */
    static void patchHeader(RandomAccessFile raf, int channels, int rate, long dataBytes) throws IOException {
        raf.seek(0);
        raf.write(header(channels, rate, dataBytes));
    }

    static Info info(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "")) {
            long length = raf.length();
            // The first 12 bytes must hold the RIFF id, its size and the WAVE id.
            if (length < 12) throw new IOException("Invalid WAV");
            byte[] wave = new byte[12];
            raf.readFully(wave);
            if (!tag(wave, 0, "RIFF") || !tag(wave, 8, "WAVE")) throw new IOException("Invalid WAV");

            long pos = 12;
            byte[] h = new byte[8];
            boolean pcm16 = false;
            int channels = 0;
            int rate = 0;
            // Each chunk has an 8-byte header of id and little-endian size, and the walk stops
            // once fewer than 8 bytes remain.
            while (pos + 8 <= length) {
                raf.seek(pos);
                raf.readFully(h);
                // The mask reads the size as unsigned, so sizes over 2 GiB do not turn negative.
                long rawSize = ByteBuffer.wrap(h, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffff_ffffL;
                long body = pos + 8;

                if (tag(h, 0, "")) {
                    if (rawSize < 16 || body + 16 > length) throw new IOException("Invalid WAV");
                    byte[] fmt = new byte[16];
                    raf.seek(body);
                    raf.readFully(fmt);
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    // A chunk counts as PCM16 only if the format tag is 1 and the bits per sample
                    // are 16. Channels and rate are read from offsets 2 and 4.
                    pcm16 = b.getShort(0) == 1 && b.getShort(14) == 16;
                    channels = b.getShort(2);
                    rate = b.getInt(4);
                } else if (tag(h, 0, "data")) {
                    if (!pcm16 || channels < 1 || rate <= 0) {
                        throw new IOException("Expected PCM16 WAV");
                    }
                    long available = length - body;
                    // A declared size of zero, or one larger than the rest of the file, falls back
                    // to every byte after the chunk header.
                    long bytes = rawSize == 0 || rawSize > available ? available : rawSize;

                    // When the bytes after the declared data size do not look
                    // like a chunk id, the data is taken to run to end of file.
                    if (bytes < available && !looksLikeChunk(raf, body + bytes, length)) {
                        bytes = available;
                    }
                    // Integer division drops a trailing partial frame, so 1001 bytes of stereo
                    // give 250 frames.
                    return new Info(channels, rate, body, bytes / (channels * 2L));
                }
                // Chunk bodies are padded to even length. A size-5 chunk at pos 12 puts the next
                // header at 12 + 8 + 5 + 1 = 26.
                pos = body + rawSize + (rawSize & 1);
            }
            throw new IOException("Missing WAV data");
        }
    }

    /**
     * Treats the 4 bytes at pos as a chunk id only if a full 8-byte header fits and all four bytes
     * are printable ASCII, 0x20 to 0x7e.
     */
    private static boolean looksLikeChunk(RandomAccessFile raf, long pos, long length)
            throws IOException {
        if (pos + 8 > length) return false;
        byte[] id = new byte[4];
        raf.seek(pos);
        raf.readFully(id);
        for (byte b : id) {
            if (b < 0x20 || b > 0x7e) return false;
        }
        return true;
    }

    /**
     * Compares four bytes with the low byte of each of the first four chars of value.
     */
    private static boolean tag(byte[] b, int offset, String value) {
        for (int i = 0; i < 4; i++) if (b[offset + i] != (byte) value.charAt(i)) return false;
        return true;
    }

    /**
     * dataOffset is the absolute byte position of the samples, and frames counts samples per
     * channel.
     */
    record Info(int channels, int rate, long dataOffset, long frames) {}
}
