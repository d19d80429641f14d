/*
 * Downloads one artifact at a time, resuming a partial compressed file with HTTP range requests
 * and verifying its size and SHA-256. It then unpacks the file, gunzipping it when needed, into a
 * temporary file whose size and hash are checked again before an atomic rename onto the
 * destination. ensure drives the flow: it returns early when the destination already matches,
 * checks free space, calls transfer for the primary URL and, for one recognized path, a mirror,
 * then verifies and installs. Cancellation is polled through check on every buffer, and the
 * partial file stays on disk so a later call can resume. Errors whose message starts with
 * RESOURCE_ mark integrity failures and are never retried on the mirror.
 */
package com.garretro.takeandjam;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.zip.GZIPInputStream;

/**
 * Small resumable downloader with strict size and hash checks.
 */
final class ResourceDownload {
    /**
     * Opens every HTTP connection; the default constructor's factory refuses URLs that are not
     * HTTPS or that carry user info.
     */
    private final ConnectionFactory connections;
    /**
     * Free-space source; when null, ensure uses the usable space of the destination's parent
     * directory.
     */
    private final LongSupplier availableSpace;

    /** Creates the production resource downloader, which only opens plain HTTPS URLs. */
    ResourceDownload() {
        this(url -> {
            // The check runs before any connection is opened, so plain HTTP or credentials in the
            // URL fail with an IOException and no request is sent.
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
                throw new IOException("HTTPS required");
            }
            return (HttpURLConnection) url.openConnection();
        }, null);
    }

    /** Allows injecting the connection factory and the free-space source. */
    ResourceDownload(ConnectionFactory connections, LongSupplier availableSpace) {
        this.connections = connections;
        this.availableSpace = availableSpace;
    }

    /** Download-progress callback. */
    interface Progress {
        /**
         * verifying becomes true once the whole compressed file is present and hashing begins; an
         * exception thrown from update aborts the work in progress.
         */
        void update(long downloaded, long total, boolean verifying) throws IOException;
    }

    /** Opens a connection for a resource URL. */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    /** Immutable metadata for one verified file. */
    record Artifact(String url, long downloadBytes, String downloadSha256, long bytes, String sha256,
            boolean gzip, boolean readOnly) {
        Artifact {
            // Hashes must be lowercase 64-digit hex because they are compared as strings against
            // the output of hex, which is lowercase; an uppercase digest would never match.
            if (downloadBytes <= 0 || bytes <= 0 || !downloadSha256.matches("[0-9a-f]{64}")
                    || !sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid resource metadata");
            }
        }
    }

    static File partial(File destination) {
        // The resume file sits beside the destination, e.g. a.bin becomes a.bin.download, so
        // ensure and ResourcePackCore.downloaded look for partial bytes in the same place.
        return new File(destination.getParentFile(), destination.getName() + ".download");
    }

    /** Verifies a standalone file against the artifact's unpacked size and hash. */
    static boolean valid(Artifact artifact, File file) throws IOException {
        // The supplier never cancels, so the hash always runs to completion.
        return matches(file, artifact.bytes, artifact.sha256, () -> false);
    }

    /** Computes a file hash with the same cancellation checks used by download verification. */
    static String hash(File file, BooleanSupplier cancelled) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[128 * 1024];
        try (InputStream input = new FileInputStream(file)) {
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Polled after each read, so cancellation stops hashing within one 128 KiB buffer.
                check(cancelled);
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static boolean matches(File file, long expectedBytes, String expectedSha256,
            BooleanSupplier cancelled) throws IOException {
        // The short-circuit order skips hashing for links, missing files, directories and any size
        // mismatch; a symbolic link is rejected even when its target would match.
        return !Files.isSymbolicLink(file.toPath()) && file.isFile() && file.length() == expectedBytes
                && expectedSha256.equals(hash(file, cancelled));
    }

    /** Verifies and installs one artifact using a temporary-file atomic rename. */
    synchronized File ensure(Artifact artifact, File destination, BooleanSupplier cancelled, Progress progress)
            throws IOException {
        // Polled before any disk work, so an already cancelled call changes nothing.
        check(cancelled);
        if (matches(destination, artifact.bytes, artifact.sha256, cancelled)) {
            // Reports the full compressed size even though nothing was fetched, so the caller's
            // running total still advances by downloadBytes.
            progress.update(artifact.downloadBytes, artifact.downloadBytes, false);
            return destination;
        }
        File parent = destination.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create resource directory");
        }
        File download = partial(destination);
        File temporary = new File(parent, destination.getName() + ".unpacked.tmp");
        // A linked or oversized partial cannot be resumed, because appending would pass
        // downloadBytes, so it is discarded and the download restarts at zero.
        if (Files.isSymbolicLink(download.toPath()) || download.length() > artifact.downloadBytes) {
            Files.deleteIfExists(download.toPath());
        }
        // A leftover unpacked temporary from an interrupted run is discarded; only the compressed
        // partial is resumable.
        Files.deleteIfExists(temporary.toPath());
        long remaining = artifact.downloadBytes - download.length();
        long available = availableSpace == null ? parent.getUsableSpace() : availableSpace.getAsLong();
        // Needs room for the rest of the compressed file, the whole unpacked file and an 8 MiB
        // margin; e.g. 100 MiB compressed with 40 MiB present and 300 MiB unpacked requires 368
        // MiB free.
        if (available < remaining + artifact.bytes + 8 * 1024 * 1024L) {
            throw new IOException("RESOURCE_DISK_FULL");
        }
        // Start or resume the compressed download; the stem model may fall back to a mirror.
        if (download.length() != artifact.downloadBytes) {
            URL primary = new URL(artifact.url);
            try {
                transfer(artifact, primary, download, cancelled, progress);
            } catch (IOException error) {
                // A pause during the primary attempt surfaces here as cancellation instead of
                // leading to a mirror attempt.
                check(cancelled);
                URL mirror = stemMirror(primary);
                // Integrity errors are not retried on the mirror.
                if (mirror == null || error.getMessage() != null
                        && error.getMessage().startsWith("RESOURCE_")) {
                    throw error;
                }
                try {
                    // The mirror resumes from whatever the failed primary attempt already wrote,
                    // since transfer reads the partial length afresh.
                    transfer(artifact, mirror, download, cancelled, progress);
                } catch (IOException mirrorError) {
                    // The primary failure is attached to the mirror failure, so both causes stay
                    // visible.
                    mirrorError.addSuppressed(error);
                    throw mirrorError;
                }
            }
        }
        check(cancelled);
        // Signals the switch to verification before the compressed hash runs.
        progress.update(artifact.downloadBytes, artifact.downloadBytes, true);
        // Verify the complete compressed download before unpacking it.
        if (!matches(download, artifact.downloadBytes, artifact.downloadSha256, cancelled)) {
            // The corrupt compressed file is deleted so the next call downloads from scratch
            // instead of resuming bad bytes.
            Files.deleteIfExists(download.toPath());
            throw new IOException("RESOURCE_HASH_MISMATCH");
        }
        try {
            MessageDigest digest = digest();
            byte[] buffer = new byte[128 * 1024];
            long bytes = 0;
            try (FileInputStream fileInput = new FileInputStream(download);
                    InputStream input = artifact.gzip ? new GZIPInputStream(fileInput) : fileInput;
                    FileOutputStream output = new FileOutputStream(temporary)) {
                for (int read; (read = input.read(buffer)) != -1; ) {
                    check(cancelled);
                    bytes += read;
                    // Stops as soon as the output passes the expected size, so an oversized
                    // archive cannot use more disk than the space check allowed for.
                    if (bytes > artifact.bytes) {
                        throw new IOException("RESOURCE_SIZE_MISMATCH");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                // Flushes the unpacked bytes to storage before the rename makes them visible at
                // the destination.
                output.getFD().sync();
            }
            check(cancelled);
            // Catches short output as well as content differences; the digest covers exactly the
            // bytes written, so the file is not read again.
            if (bytes != artifact.bytes || !artifact.sha256.equals(hex(digest.digest()))) {
                throw new IOException("RESOURCE_HASH_MISMATCH");
            }
            if (artifact.readOnly && !temporary.setReadOnly()) {
                throw new IOException("Cannot protect native resource");
            }
            // Keep the compressed file until the unpacked file is in place.
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // Deleted only after the move succeeds; if the move throws, the verified compressed
            // file remains and the next call skips the download.
            Files.deleteIfExists(download.toPath());
        } finally {
            // After a successful move the temporary no longer exists; on any failure this removes
            // partial unpacked output.
            Files.deleteIfExists(temporary.toPath());
        }
        return destination;
    }

    /**
     * Returns a mirror URL only for one fixed host and path pattern on default-port HTTPS with no
     * query, fragment or user info, keeping the path and changing only the host; for anything else
     * it returns null, and ensure rethrows the primary error.
     */
    private static URL stemMirror(URL primary) throws MalformedURLException {
        String path = primary.getPath();
        if ("https".equals(primary.getProtocol()) && "dl.resources.example".equals(primary.getHost())
                && primary.getPort() == -1 && primary.getUserInfo() == null && primary.getQuery() == null
                && primary.getRef() == null && path.matches(
                "/ai/android/htdemucs-onnx-fp16-[0-9a-f]+/htdemucs_fp16weights\\.onnx\\.gz")) {
            return new URL("https", "mirror.resources.example", path);
        }
        return null;
    }

    private void transfer(Artifact artifact, URL url, File download, BooleanSupplier cancelled,
            Progress progress) throws IOException {
        // The current partial length is the resume offset; zero means a fresh request with no
        // Range header.
        long resumeFrom = download.length();
        HttpURLConnection connection = connections.open(url);
        // Redirects are not followed, so a 3xx status reaches the final branch and fails as
        // Resource HTTP.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(5_000);
        // Identity encoding keeps the received bytes identical to the stored file, so
        // Content-Length and ranges count the same bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "TakeAndJam/AndroidResources");
        if (resumeFrom > 0) {
            connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
        }
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // A 200 means the server ignored the range and sent the whole file, so writing
                // restarts at zero and truncates the partial.
                resumeFrom = 0;
            } else if (status == HttpURLConnection.HTTP_PARTIAL) {
                // A 206 must cover exactly the remaining bytes; e.g. with 40 of 100 already
                // stored, the header must read bytes 40-99/100.
                String expected = "bytes " + resumeFrom + "-" + (artifact.downloadBytes - 1)
                        + "/" + artifact.downloadBytes;
                if (!expected.equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("RESOURCE_RANGE_MISMATCH");
                }
            } else {
                throw new IOException("Resource HTTP " + status);
            }
            long length = connection.getContentLengthLong();
            // A length of -1 means unknown and is allowed; the read loop then enforces the upper
            // bound.
            if (length >= 0 && length != artifact.downloadBytes - resumeFrom) {
                throw new IOException("RESOURCE_SIZE_MISMATCH");
            }
            progress.update(resumeFrom, artifact.downloadBytes, false);
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(download, resumeFrom > 0)) {
                long completed = resumeFrom;
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    check(cancelled);
                    completed += read;
                    if (completed > artifact.downloadBytes) {
                        throw new IOException("RESOURCE_SIZE_MISMATCH");
                    }
                    output.write(buffer, 0, read);
                    progress.update(completed, artifact.downloadBytes, false);
                }
                check(cancelled);
                // The sync runs before the completeness check, so bytes received before an early
                // end stay on disk for the next resume.
                output.getFD().sync();
                if (completed != artifact.downloadBytes) {
                    throw new EOFException("Resource download interrupted");
                }
            }
        } finally {
            // Runs on every path, including the status and range failures.
            connection.disconnect();
        }
    }

    private static void check(BooleanSupplier cancelled) throws InterruptedIOException {
        // Thread interruption counts the same as the caller's flag, and the interrupt status is
        // left set.
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Resource download paused");
        }
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte next : bytes) {
            // Masks to unsigned and pads to two lowercase digits, giving 64 characters for a
            // SHA-256 digest, the form Artifact requires.
            value.append(String.format(Locale.ROOT, "%02x", next & 0xff));
        }
        return value.toString();
    }
}
