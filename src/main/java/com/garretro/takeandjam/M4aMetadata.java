/*
 * Adds title, performer, comment and a fixed tool tag to an MP4 file without moving its media
 * data. write nests atom and tag calls into a udta atom, loads the single top-level moov, rebuilds
 * it without any earlier udta but with the new one, appends that at the end of the file and
 * retypes the old moov as free.
 */
package com.garretro.takeandjam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** Add title/performer/comment atoms to an MP4 file without re-encoding it. */
final class M4aMetadata {
    private M4aMetadata() {}

    /**
     * Size counts the 8-byte header plus every body; ISO-8859-1 keeps ©-prefixed types at four
     * bytes, and Math.addExact throws rather than wrap past int range.
     */
    static byte[] atom(String type, byte[]... bodies) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        int size = 8;
        for (byte[] body : bodies) size = Math.addExact(size, body.length);
        out.writeInt(size);
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
        for (byte[] body : bodies) out.write(body);
        return buffer.toByteArray();
    }

    static byte[] tag(String key, String value) throws IOException {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        if (text.length > 65536) throw new IOException("Metadata too long");
        // For tag("©too", "TakeAndJam"), 10 text bytes make a 26-byte data atom inside a 34-byte
        // outer atom.
        byte[] data = atom("data", new byte[]{0, 0, 0, 1, 0, 0, 0, 0}, text);
        return atom(key, data);
    }

    static void write(File target, String title, String performer, String comment) throws IOException {
        byte[] handler = atom("hdlr", new byte[8], "mdir".getBytes(StandardCharsets.US_ASCII), new byte[13]);
        byte[] ilst = atom("ilst", tag("©nam", title), tag("©ART", performer),
                tag("©cmt", comment), tag("©too", "TakeAndJam"));
        byte[] udta = atom("udta", atom("meta", new byte[4], handler, ilst));
        try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
            long length = out.length();
            long offset = 0, moovOffset = -1;
            byte[] moov = null;
            while (offset + 8 <= length) {
                out.seek(offset);
                long boxSize = Integer.toUnsignedLong(out.readInt());
                int type = out.readInt();
                int header = 8;
                // Size 1 means a 64-bit size follows; size 0 means the box runs to the end of the
                // file.
                if (boxSize == 1) {
                    boxSize = out.readLong();
                    header = 16;
                } else if (boxSize == 0) boxSize = length - offset;
                if (boxSize < header || boxSize > length - offset) throw new IOException("Invalid MP4 box");
                if (type == 0x6D6F6F76) { // moov
                    // Only one moov is accepted, and the 32 MiB cap keeps the int cast and the
                    // allocation in range.
                    if (moovOffset >= 0 || boxSize > 32 * 1024 * 1024) throw new IOException("Invalid MP4 movie metadata");
                    moov = new byte[(int) boxSize - header];
                    out.readFully(moov);
                    moovOffset = offset;
                }
                offset += boxSize;
                out.seek(offset - boxSize);
                // Re-reads the 32-bit size at the box start, so a size-0 box is rejected after
                // being measured.
                if (out.readInt() == 0) throw new IOException("Unbounded MP4 box");
            }
            if (moovOffset < 0 || offset != length) throw new IOException("Missing MP4 movie metadata");

            ByteArrayOutputStream children = new ByteArrayOutputStream();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(moov));
            while (in.available() > 0) {
                int size = in.readInt(), type = in.readInt();
                // Only 32-bit child sizes are handled; sizes 0 and 1 fall below 8 and are
                // rejected.
                if (size < 8 || size - 8 > in.available()) throw new IOException("Invalid movie child");
                byte[] body = new byte[size - 8];
                in.readFully(body);
                if (type != 0x75647461) { // drop any prior udta
                    DataOutputStream old = new DataOutputStream(children);
                    old.writeInt(size);
                    old.writeInt(type);
                    old.write(body);
                }
            }
            moov = atom("moov", children.toByteArray(), udta);
            // Appending keeps every other box at its offset, so the media the moov points into
            // stays where it was.
            out.seek(length);
            out.write(moov);
            out.getFD().sync();
            // The old moov is retyped only after the new one is synced, so it stays readable until
            // its replacement is on disk.
            out.seek(moovOffset + 4);
            out.writeInt(0x66726565); // old moov becomes a free box
            out.getFD().sync();
        }
    }
}
