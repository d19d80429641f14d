package com.garretro.takeandjam;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

// Minimal ZIP support: the writer stores entries uncompressed (ZIP64 when sizes,
// offsets or entry counts need it); the reader handles stored and deflated entries.
final class PackZip {
    interface Sink {
        void accept(byte[] b, int n) throws IOException;
    }

    private PackZip() {}

    static void validateName(String raw) throws ZipException {
        if (raw.isEmpty() || raw.getBytes(StandardCharsets.UTF_8).length > 1024 || raw.startsWith("/")
            || raw.contains("\\") || raw.indexOf('\u0000') >= 0) throw new ZipException("unsafe name: " + raw);
        for (String s : (raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw).split("/", -1))
            if (s.isEmpty() || s.equals(".") || s.equals("..")) throw new ZipException("unsafe name: " + raw);
    }

    static final class ZipException extends IOException {
        ZipException(String m) { super(m); }
    }

    static final class Writer implements Closeable {
        private record Record(String name, long crc, long size, long offset, int dosTime, int dosDate) {}

        private final RandomAccessFile out;
        private final File file;
        private final ArrayList<Record> records = new ArrayList<>();
        private final HashSet<String> names = new HashSet<>();
        private boolean finished;

        Writer(File f) throws IOException { file = f; f.delete(); out = new RandomAccessFile(f, "rw"); }

        private static int[] dos(long ms) {
            java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(ms);
            int y = Math.max(1980, c.get(java.util.Calendar.YEAR));
            // DOS dates cannot represent years before 1980, so the year is clamped.
            return new int[]{
                c.get(java.util.Calendar.HOUR_OF_DAY) << 11 | c.get(java.util.Calendar.MINUTE) << 5 | c.get(java.util.Calendar.SECOND) / 2,
                y - 1980 << 9 | (c.get(java.util.Calendar.MONTH) + 1) << 5 | c.get(java.util.Calendar.DAY_OF_MONTH),
            };
        }

        void addData(String name, byte[] b) throws IOException {
            add(name, b.length, s -> s.accept(b, b.length));
        }

        void addFile(String name, File src) throws IOException {
            add(name, src.length(), s -> {
                try (InputStream in = new FileInputStream(src)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) s.accept(buf, n);
                }
            });
        }

        private interface Body { void run(Sink s) throws IOException; }

        private void add(String name, long size, Body body) throws IOException {
            validateName(name);
            if (!names.add(name)) throw new ZipException("duplicate " + name);
            byte[] nm = name.getBytes(StandardCharsets.UTF_8);
            boolean z64 = size >= 0xffffffffL;
            int[] t = dos(System.currentTimeMillis());
            long start = out.getFilePointer();
            ByteBuffer h = ByteBuffer.allocate(30 + nm.length + (z64 ? 20 : 0)).order(ByteOrder.LITTLE_ENDIAN);
            h.putInt(0x04034b50).putShort((short) (z64 ? 45 : 20)).putShort((short) 0x0800)
                .putShort((short) 0).putShort((short) t[0]).putShort((short) t[1])
                .putInt(0).putInt(z64 ? -1 : (int) size).putInt(z64 ? -1 : (int) size)
                .putShort((short) nm.length).putShort((short) (z64 ? 20 : 0)).put(nm);
            if (z64) h.putShort((short) 0x0001).putShort((short) 16).putLong(size).putLong(size);
            out.write(h.array());
            CRC32 crc = new CRC32();
            long[] copied = {0};
            body.run((b, n) -> {
                crc.update(b, 0, n);
                if ((copied[0] += n) > size) throw new ZipException(name + " grew while archiving");
                out.write(b, 0, n);
            });
            if (copied[0] != size) throw new ZipException(name + " changed while archiving");
            long end = out.getFilePointer();
            out.seek(start + 14);
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array());
            out.seek(end);
            records.add(new Record(name, crc.getValue(), size, start, t[0], t[1]));
        }

        void finish() throws IOException {
            if (finished) return;
            long central = out.getFilePointer();
            for (Record r : records) {
                byte[] nm = r.name.getBytes(StandardCharsets.UTF_8);
                boolean big = r.size >= 0xffffffffL, bigOffset = r.offset >= 0xffffffffL;
                int extra = big || bigOffset ? (big ? 16 : 0) + 4 + (bigOffset ? 8 : 0) : 0;
                ByteBuffer h = ByteBuffer.allocate(46 + nm.length + extra).order(ByteOrder.LITTLE_ENDIAN);
                h.putInt(0x02014b50).putShort((short) 45).putShort((short) (big || bigOffset ? 45 : 20))
                    .putShort((short) 0x0800).putShort((short) 0).putShort((short) r.dosTime)
                    .putShort((short) r.dosDate).putInt((int) r.crc)
                    .putInt(big ? -1 : (int) r.size).putInt(big ? -1 : (int) r.size)
                    .putShort((short) nm.length).putShort((short) extra).putShort((short) 0)
                    .putShort((short) 0).putShort((short) 0).putInt(0).putInt(bigOffset ? -1 : (int) r.offset)
                    .put(nm);
                if (extra > 0) {
                    h.putShort((short) 1).putShort((short) (extra - 4));
                    if (big) h.putLong(r.size).putLong(r.size);
                    if (bigOffset) h.putLong(r.offset);
                }
                out.write(h.array());
            }
            long centralSize = out.getFilePointer() - central;
            boolean z64 = records.size() >= 0xffff || central >= 0xffffffffL || centralSize >= 0xffffffffL;
            if (z64) {
                long endZip64 = out.getFilePointer();
                out.write(ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0x06064b50).putLong(44).putShort((short) 45).putShort((short) 45)
                    .putInt(0).putInt(0).putLong(records.size()).putLong(records.size())
                    .putLong(centralSize).putLong(central).putInt(0x07064b50).putInt(0)
                    .putLong(endZip64).putInt(1).array());
            }
            out.write(ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x06054b50).putShort((short) 0).putShort((short) 0)
                .putShort((short) (z64 ? 0xffff : records.size())).putShort((short) (z64 ? 0xffff : records.size()))
                .putInt(z64 ? -1 : (int) centralSize).putInt(z64 ? -1 : (int) central)
                .putShort((short) 0).array());
            out.getFD().sync();
            out.close();
            finished = true;
        }

        void cancel() {
            try { out.close(); } catch (IOException ignored) {}
            finished = true;
            file.delete();
        }

        @Override public void close() {
            if (!finished) { cancel(); }
        }
    }

    static final class Entry {
        final String name;
        final long size, compressedSize, crc, headerOffset;
        final int method;

        Entry(String n, long s, long c, long r, int m, long o) {
            name = n; size = s; compressedSize = c; crc = r; method = m; headerOffset = o;
        }
    }

    static final class Reader implements Closeable {
        private final RandomAccessFile in;
        private final LinkedHashMap<String, Entry> byName = new LinkedHashMap<>();
        final List<Entry> entries;

        Reader(File f) throws IOException {
            in = new RandomAccessFile(f, "r");
            try {
                long len = in.length();
                if (len < 22) throw new ZipException("too small");
                int window = (int) Math.min(len, 22 + 65535);
                byte[] tail = new byte[window];
                in.seek(len - window);
                in.readFully(tail);
                int eocd = -1;
                for (int i = window - 22; i >= 0; i--)
                    if (tail[i] == 'P' && tail[i + 1] == 'K' && tail[i + 2] == 5 && tail[i + 3] == 6) { eocd = i; break; }
                if (eocd < 0) throw new ZipException("no end record");
                ByteBuffer e = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
                long cdCount = e.getShort(eocd + 10) & 0xffff;
                long cdSize = e.getInt(eocd + 12) & 0xffffffffL;
                long cdStart = e.getInt(eocd + 16) & 0xffffffffL;
                if (cdCount == 0xffff || cdSize == 0xffffffffL || cdStart == 0xffffffffL) {
                    int z = eocd - 20;
                    if (z < 0 || e.getInt(z) != 0x07064b50) throw new ZipException("missing zip64 locator");
                    in.seek(e.getLong(z + 8));
                    byte[] z64 = new byte[56];
                    in.readFully(z64);
                    ByteBuffer zb = ByteBuffer.wrap(z64).order(ByteOrder.LITTLE_ENDIAN);
                    if (zb.getInt(0) != 0x06064b50) throw new ZipException("bad zip64 record");
                    cdCount = zb.getLong(32);
                    cdSize = zb.getLong(40);
                    cdStart = zb.getLong(48);
                }
                if (cdStart > len || cdSize > len - cdStart || cdSize >= 1 << 30) throw new ZipException("bad directory");
                byte[] central = new byte[(int) cdSize];
                in.seek(cdStart);
                in.readFully(central);
                ByteBuffer c = ByteBuffer.wrap(central).order(ByteOrder.LITTLE_ENDIAN);
                int off = 0;
                ArrayList<Entry> all = new ArrayList<>();
                for (long i = 0; i < cdCount; i++) {
                    if (off + 46 > central.length || c.getInt(off) != 0x02014b50) throw new ZipException("bad entry");
                    int flags = c.getShort(off + 8);
                    int method = c.getShort(off + 10) & 0xffff;
                    long crc = c.getInt(off + 16) & 0xffffffffL;
                    long comp = c.getInt(off + 20) & 0xffffffffL;
                    long size = c.getInt(off + 24) & 0xffffffffL;
                    int nameLen = c.getShort(off + 28) & 0xffff;
                    int extraLen = c.getShort(off + 30) & 0xffff;
                    int commentLen = c.getShort(off + 32) & 0xffff;
                    long local = c.getInt(off + 42) & 0xffffffffL;
                    int fixed = off + 46;
                    if (fixed + nameLen + extraLen + commentLen > central.length) throw new ZipException("bad entry length");
                    if ((flags & 1) != 0) throw new ZipException("encrypted entry");
                    String name = new String(central, fixed, nameLen, StandardCharsets.UTF_8);
                    // Walk the extra fields; the ZIP64 field (id 1) carries the real sizes and offset.
                    int x = fixed + nameLen, xEnd = x + extraLen;
                    while (x + 4 <= xEnd) {
                        int id = c.getShort(x) & 0xffff;
                        int sz = c.getShort(x + 2) & 0xffff;
                        int d = x + 4;
                        if (id == 1) {
                            if (size == 0xffffffffL && d + 8 <= xEnd) { size = c.getLong(d); d += 8; }
                            if (comp == 0xffffffffL && d + 8 <= xEnd) { comp = c.getLong(d); d += 8; }
                            if (local == 0xffffffffL && d + 8 <= xEnd) local = c.getLong(d);
                        }
                        x += 4 + sz;
                    }
                    Entry parsed = new Entry(name, size, comp, crc, method, local);
                    if (byName.put(name, parsed) != null) throw new ZipException("duplicate " + name);
                    all.add(parsed);
                    off = fixed + nameLen + extraLen + commentLen;
                }
                entries = Collections.unmodifiableList(all);
            } catch (IOException | RuntimeException e) {
                try { in.close(); } catch (IOException ignored) {}
                if (e instanceof IOException io) throw io;
                throw new ZipException("bad archive: " + e);
            }
        }

        Entry entry(String name) { return byName.get(name); }

        long[] storedRange(String name) throws IOException {
            Entry e = byName.get(name);
            if (e == null) throw new ZipException("missing " + name);
            return e.method == 0 ? new long[]{dataStart(e), e.size} : null;
        }

        private long dataStart(Entry e) throws IOException {
            byte[] h = new byte[30];
            in.seek(e.headerOffset);
            in.readFully(h);
            if (h[0] != 'P' || h[1] != 'K' || h[2] != 3 || h[3] != 4) throw new ZipException("bad local header");
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            return e.headerOffset + 30 + (b.getShort(26) & 0xffff) + (b.getShort(28) & 0xffff);
        }

        byte[] data(String name, int maxSize) throws IOException {
            Entry e = byName.get(name);
            if (e == null) throw new ZipException("missing " + name);
            // Reject entries above the caller's limit before allocating the buffer.
            if (e.size > maxSize) throw new ZipException(name + " too large to read in memory");
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) e.size);
            read(name, (b, n) -> out.write(b, 0, n));
            return out.toByteArray();
        }

        void read(String name, Sink sink) throws IOException {
            Entry e = byName.get(name);
            if (e == null) throw new ZipException("missing " + name);
            long pos = dataStart(e);
            CRC32 crc = new CRC32();
            long[] total = {0};
            Sink checked = (b, n) -> {
                crc.update(b, 0, n);
                if ((total[0] += n) > e.size) throw new ZipException(name + " larger than declared size");
                sink.accept(b, n);
            };
            in.seek(pos);
            byte[] buf = new byte[65536];
            long remaining = e.compressedSize;
            if (e.method == 0) {
                while (remaining > 0) {
                    int r = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                    if (r <= 0) throw new ZipException("truncated " + name);
                    remaining -= r;
                    checked.accept(buf, r);
                }
            } else if (e.method == 8) {
                Inflater inflater = new Inflater(true);
                try {
                    byte[] out = new byte[65536];
                    while (!inflater.finished()) {
                        if (inflater.needsInput()) {
                            if (remaining <= 0) throw new ZipException("unterminated " + name);
                            int r = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                            if (r <= 0) throw new ZipException("truncated " + name);
                            remaining -= r;
                            inflater.setInput(buf, 0, r);
                        }
                        int n = inflater.inflate(out);
                        if (n > 0) checked.accept(out, n);
                        else if (inflater.needsDictionary()) throw new ZipException("dictionary required");
                    }
                } catch (java.util.zip.DataFormatException ex) {
                    throw new ZipException("inflate failed for " + name);
                } finally {
                    inflater.end();
                }
            } else throw new ZipException("compression method " + e.method);
            if (total[0] != e.size || crc.getValue() != e.crc) throw new ZipException("checksum mismatch: " + name);
        }

        void extract(String name, File dest) throws IOException {
            // Extract into a fresh partial file, then move it into place by rename.
            File partial = new File(dest.getPath() + ".partial");
            partial.delete();
            try (OutputStream out = new FileOutputStream(partial)) {
                read(name, (b, n) -> out.write(b, 0, n));
            } catch (IOException | RuntimeException e) {
                partial.delete();
                throw e;
            }
            dest.delete();
            if (!partial.renameTo(dest)) {
                partial.delete();
                throw new ZipException("cannot create " + dest.getName());
            }
        }

        @Override public void close() throws IOException {
            in.close();
        }
    }
}
