/*
 * Keeps a process-wide count of open leases per canonical file path, so that a cache tree is never
 * deleted while a file inside it is being read. It also sums the size of a cache tree on disk. A
 * caller takes a Lease from acquire before reading and closes it when done. clear refuses to
 * delete a tree while any leased path lies under it. The static synchronized methods and
 * Lease.close all lock on the class.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

final class StemCacheGuard {
    /**
     * Maps a canonical path to its number of open leases. An entry is removed when its count
     * reaches zero, so the key set holds exactly the paths in use.
     */
    private static final Map<String, Integer> readers = new HashMap<>();

    static final class Lease implements AutoCloseable {
        private String path;

        Lease(String path) {
            this.path = path;
        }

        @Override
        public void close() {
            synchronized (StemCacheGuard.class) {
                // Setting path to null after the first close turns any later close into a no-op,
                // so one lease never decrements the count twice.
                if (path == null) return;
                int count = readers.get(path) - 1;
                if (count == 0) readers.remove(path);
                else
                    readers.put(path, count);
                path = null;
            }
        }
    }

    static synchronized Lease acquire(File directory) throws IOException {
        String path = directory.getCanonicalPath();
        if (!directory.isFile()) throw new FileNotFoundException(directory.toString());
        readers.put(path, readers.getOrDefault(path, 0) + 1);
        return new Lease(path);
    }

    static synchronized void clear(File root) throws IOException {
        // The trailing separator limits the prefix test to paths inside root, so a lease under
        // /cache/a2 does not block clearing /cache/a.
        String base = root.getCanonicalPath() + File.separator;
        for (String path: readers.keySet())
            if (path.startsWith(base)) throw new IOException("分轨正在使用，请停止播放或分析后再清理。");
        if (Files.isSymbolicLink(root.toPath())) throw new IOException("缓存目录无效，未清理。");
        if (!root.exists()) return;
        Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                // Files are deleted as they are visited, and each directory is deleted after its
                // contents in postVisitDirectory, so the tree goes bottom-up. The first failure
                // aborts the walk.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
                if (exception != null) throw exception;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    static long bytes(File root) throws IOException {
        if (!root.exists() || Files.isSymbolicLink(root.toPath())) return 0;
        long[] total = new long[1];
        Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                // The walk does not follow links, and a link's own attributes are not a regular
                // file, so link targets are never counted.
                if (attributes.isRegularFile()) total[0] += attributes.size();
                return FileVisitResult.CONTINUE;
            }
        });
        return total[0];
    }
}
