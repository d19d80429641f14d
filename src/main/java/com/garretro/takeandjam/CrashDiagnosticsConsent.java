/*
 * Records the crash-diagnostics choice as two empty marker files per distribution, where only
 * their presence counts and symlinks are never followed. It also keeps the SDK cache directory
 * tied to one distribution and app id, rebuilding it whenever that pairing changes and removing it
 * whenever diagnostics are off.
 */
package com.garretro.takeandjam;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Stream;

final class CrashDiagnosticsConsent {
    private final Path marker;
    private final Path declined;
    private final String distribution;

    CrashDiagnosticsConsent(Path directory, String distribution) {
        // Both file names include the distribution, so a choice made under one distribution does
        // not carry over to another.
        this.marker = directory.resolve("crash-diagnostics-opt-in-" + distribution);
        this.declined = directory.resolve("crash-diagnostics-declined-" + distribution);
        this.distribution = distribution;
    }

    static boolean isConfigured(String appId, String token) {
        // "12345" passes, while "0123", "-1" or an empty id fail; a token of only whitespace also
        // fails.
        return appId.matches("[1-9][0-9]*") && !token.trim().isEmpty();
    }

    boolean isEnabled() {
        return Files.isRegularFile(marker, NOFOLLOW_LINKS);
    }

    boolean hasChoice() {
        // Opting in never deletes the decline file, so both files can exist, and then the opt-in
        // file wins.
        return isEnabled() || Files.isRegularFile(declined, NOFOLLOW_LINKS);
    }

    void prepareSdkCache(Path cacheRoot, String appId, boolean enabled) throws IOException {
        Path scopeMarker = cacheRoot.resolve(".takeandjam-apmplus-scope");
        byte[] requestedScope = (distribution + ":" + appId).getBytes(StandardCharsets.UTF_8);
        if (enabled
                && Files.isDirectory(cacheRoot, NOFOLLOW_LINKS)
                && Files.isRegularFile(scopeMarker, NOFOLLOW_LINKS)
                && Arrays.equals(requestedScope, Files.readAllBytes(scopeMarker))) {
            return;
        }

        if (!Files.notExists(cacheRoot, NOFOLLOW_LINKS)) {
            // Sorting the paths in reverse order puts each child, such as "a/b", before its parent
            // "a", so every directory is already empty when it is deleted.
            try (Stream<Path> entries = Files.walk(cacheRoot)) {
                Iterator<Path> deletions = entries
                        .sorted(Comparator.reverseOrder())
                        .iterator();
                while (deletions.hasNext()) {
                    Files.delete(deletions.next());
                }
            }
        }
        if (enabled) {
            Files.createDirectory(cacheRoot);
            // The scope file is rewritten each time the cache is rebuilt, so a later launch with
            // the same distribution and app id takes the early return above.
            Files.write(scopeMarker, requestedScope);
        }
    }

    void setEnabled(boolean enabled) throws IOException {
        if (!enabled) {
            // Only opting out removes the other file; opting in leaves any decline file in place.
            Files.deleteIfExists(marker);
        }
        Path next = enabled ? marker : declined;
        try {
            Files.createFile(next);
        } catch (FileAlreadyExistsException alreadyExists) {
            // An existing regular file counts as success, but a directory or symlink at that path
            // still fails.
            if (!Files.isRegularFile(next, NOFOLLOW_LINKS)) {
                throw alreadyExists;
            }
        }
    }
}
