/*
 * Manages one named pack whose files live under root/name/revision and are fetched one after
 * another through ResourceDownload.ensure. A marker properties file records the revision and, for
 * each path, the unpacked hash joined to the file's modification time; installed compares these
 * against the disk without rehashing. install writes the marker only after every item is present,
 * using a synced temporary file and an atomic rename, and then deletes all other revision
 * directories. Catalog validation makes every path safe and unique before any of this runs.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Installs and validates one revisioned resource pack on disk.
 */
final class ResourcePackCore {
    /**
     * Marker file name; safe rejects it as an item path, so no catalog entry can overwrite it.
     */
    static final String MARKER = ".installed";

    final String name;
    final Catalog catalog;
    final File packRoot;
    final File directory;
    private final ResourceDownload download;

    ResourcePackCore(String name, Catalog catalog, File root, ResourceDownload download) {
        // The pattern keeps the name a single path segment under root.
        if (!name.matches("[a-z0-9-]+")) {
            throw new IllegalArgumentException("Invalid resource pack name");
        }
        this.name = name;
        this.catalog = catalog;
        this.download = download;
        packRoot = new File(root, name);
        // Each revision gets its own directory, so a new revision is installed beside the old one
        // until removeOtherRevisions runs.
        directory = new File(packRoot, catalog.revision);
    }

    /** Accepts only plain ASCII relative paths; rejects traversal, temporary files and the marker. */
    static boolean safe(String path) {
        if (path == null || path.isEmpty() || path.startsWith("/") || path.contains("\\")
                || path.indexOf('\0') >= 0) {
            return false;
        }
        // Limit -1 keeps trailing empty parts, so a/ or a//b yields an empty part and is rejected.
        for (String part : path.split("/", -1)) {
            // The .download and .tmp suffixes are refused because ensure creates files with those
            // suffixes next to each item.
            if (part.isEmpty() || part.equals(".") || part.equals("..")
                    || !part.matches("[A-Za-z0-9._-]+") || part.endsWith(".download")
                    || part.endsWith(".tmp")
                    || part.equals(MARKER)) {
                return false;
            }
        }
        return true;
    }

    /** Maps an already catalog-validated path to its active-revision cache file. */
    File file(String relativePath) {
        return new File(directory, relativePath);
    }

    /** Checks the marker against the catalog revision and each file's size and modification time. */
    boolean installed() {
        File marker = new File(directory, MARKER);
        if (!marker.isFile()) {
            return false;
        }
        try {
            Properties metadata = new Properties();
            try (Reader input = new InputStreamReader(new FileInputStream(marker), StandardCharsets.UTF_8)) {
                metadata.load(input);
            }
            // A marker from another revision, or one with no revision key, counts as not
            // installed.
            if (!catalog.revision.equals(metadata.getProperty("revision"))) {
                return false;
            }
            // Size and modification time stand in for a full hash check here.
            for (Item item : catalog.items) {
                File file = file(item.path);
                // Replacing or touching a file changes its modification time, so the recorded
                // hash:mtime entry no longer matches and the pack must be installed again.
                if (Files.isSymbolicLink(file.toPath()) || !file.isFile()
                        || file.length() != item.artifact.bytes()
                        || !(item.artifact.sha256() + ":" + file.lastModified())
                                .equals(metadata.getProperty(item.path))) {
                    return false;
                }
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Counts complete and resumable bytes without hashing. */
    long downloaded() {
        long total = 0;
        for (Item item : catalog.items) {
            File file = file(item.path);
            // A finished file counts its full compressed size; otherwise the partial counts,
            // capped at downloadBytes, e.g. 150 partial bytes of a 100-byte artifact count as 100.
            total += file.isFile() && file.length() == item.artifact.bytes()
                    ? item.artifact.downloadBytes()
                    : Math.min(item.artifact.downloadBytes(), ResourceDownload.partial(file).length());
        }
        return total;
    }

    /** Downloads/verifies the pack sequentially, then atomically writes the marker. */
    void install(BooleanSupplier cancelled, Progress progress) throws IOException {
        long total = catalog.downloadBytes();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create resource directory");
        }
        long finished = 0;
        for (Item item : catalog.items) {
            // The effectively final copy lets the lambda add this item's bytes to earlier items,
            // e.g. the second of two 100-byte items reporting 30 shows 130 of 200.
            long before = finished;
            download.ensure(item.artifact, file(item.path), cancelled,
                    (downloaded, ignored, hashing) -> progress.update(before + downloaded, total, hashing));
            finished += item.artifact.downloadBytes();
        }
        Properties metadata = new Properties();
        metadata.setProperty("revision", catalog.revision);
        for (Item item : catalog.items) {
            File file = file(item.path);
            // Recheck after all downloads catches a file changed since its own ensure returned;
            // the mtimes recorded here are what installed compares later.
            if (file.length() != item.artifact.bytes()) {
                throw new IOException("RESOURCE_SIZE_MISMATCH");
            }
            metadata.setProperty(item.path, item.artifact.sha256()
                    + ":" + file.lastModified());
        }
        File temporaryMarker = new File(directory, MARKER + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporaryMarker);
                Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
            metadata.store(writer, null);
            writer.flush();
            // Forces the marker to storage before the rename, so a visible marker always has
            // complete contents.
            output.getChannel().force(true);
        }
        Files.move(temporaryMarker.toPath(), new File(directory, MARKER).toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // Old revisions are removed only after the new marker is in place.
        removeOtherRevisions();
    }

    /** Deletes every revision directory except the current one. */
    void removeOtherRevisions() {
        // listFiles returns null when packRoot is missing or unreadable, leaving nothing to
        // remove.
        File[] revisions = packRoot.listFiles();
        if (revisions != null) {
            for (File child : revisions) {
                if (!child.getName().equals(catalog.revision)) {
                    delete(child);
                }
            }
        }
    }

    void remove() {
        delete(packRoot);
    }

    private static void delete(File file) {
        // Symbolic links are deleted as links and never descended into, so their targets are left
        // alone.
        if (!Files.isSymbolicLink(file.toPath()) && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /** Progress callback using aggregate bytes. */
    interface Progress {
        void update(long downloaded, long total, boolean verifying);
    }

    /** One deterministic on-disk relative path and its verified artifact contract. */
    record Item(String path, ResourceDownload.Artifact artifact) {
    }

    /** Immutable revision catalog. */
    record Catalog(String revision, List<Item> items) {
        Catalog {
            // 8 to 64 lowercase hex digits, which also makes the revision usable as a single
            // directory name.
            if (!revision.matches("[0-9a-f]{8,64}") || items.isEmpty()) {
                throw new IllegalArgumentException("Invalid resource pack catalog");
            }
            Set<String> paths = new HashSet<>();
            for (Item item : items) {
                // Duplicates are rejected because two items would otherwise write the same file.
                if (!safe(item.path) || !paths.add(item.path)) {
                    throw new IllegalArgumentException("Invalid resource pack path: " + item.path);
                }
            }
            // Copied into an unmodifiable list, so later changes to the caller's list cannot alter
            // the catalog.
            items = List.copyOf(items);
        }
        long downloadBytes() {
            // Sum of compressed sizes; install uses it as the progress total.
            long total = 0;
            for (Item item : items) {
                total += item.artifact.downloadBytes();
            }
            return total;
        }
        long bytes() {
            long total = 0;
            for (Item item : items) {
                total += item.artifact.bytes();
            }
            return total;
        }
        boolean contains(String relativePath) {
            // Exact string match against the catalog's already validated paths.
            for (Item item : items) {
                if (item.path.equals(relativePath)) {
                    return true;
                }
            }
            return false;
        }
    }
}
