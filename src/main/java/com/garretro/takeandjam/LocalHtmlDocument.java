/*
 * Copies an HTML document chosen through a content or file Uri into a cache subfolder under a
 * random name, and refuses input that is empty or larger than LIMIT bytes. Each copy gets a
 * made-up https address on a .invalid host built from its file name. contains and ownsOrigin
 * compare later URLs against that address. close deletes the copy, so callers should call it once
 * the document is no longer shown.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

final class LocalHtmlDocument {
    /**
     * Counted in bytes as they are read, not taken from any reported size.
     */
    static final long LIMIT = 20_000_000L;
    final File file;
    final String name;
    final String webUrl;

    private LocalHtmlDocument(File file, String name) {
        this.file = file;
        this.name = name;
        this.webUrl = "https://html-" + file.getName().replace(".html", "") + ".invalid/index.html";
    }

    static String name(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                // A null cursor, an empty result or a null name falls through to the last path
                // segment, as does a failing query.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException ignored) {
            }
        }
        String name = uri.getLastPathSegment();
        return name == null ? "HTML" : name;
    }

    static boolean supports(Context context, Uri uri, String type) {
        if (uri == null || !Arrays.asList("content", "file").contains(uri.getScheme())) {
            return false;
        }
        String name = name(context, uri).toLowerCase(Locale.ROOT);
        // A matching extension or caller type is enough. Otherwise the resolver's MIME type
        // decides, and a resolver error counts as unsupported.
        if (name.endsWith(".html") || name.endsWith(".htm") || "text/html".equals(type)) {
            return true;
        }
        try {
            return "text/html".equals(context.getContentResolver().getType(uri));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static LocalHtmlDocument copy(Context context, Uri uri, UrlAudioImport.Cancel cancel) throws IOException {
        if (!supports(context, uri, null)) {
            throw new IOException("无法打开 HTML 文件");
        }
        File directory = new File(context.getCacheDir(), "offline-html");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法打开 HTML 文件");
        }
        File destination = new File(directory, UUID.randomUUID() + ".html");
        // Stays false on any exception, including limit, empty input and cancellation, so the
        // partial file is removed.
        boolean complete = false;
        try {
            String name = name(context, uri);
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(destination)) {
                if (input == null) {
                    throw new IOException("无法打开 HTML 文件");
                }
                cancel.input(input);
                byte[] buffer = new byte[32768];
                long copied = 0L;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    cancel.check();
                    copied += count;
                    // Checked before writing, so no more than LIMIT bytes reach disk, and a file
                    // of exactly LIMIT bytes passes.
                    if (copied > LIMIT) {
                        throw new IOException("HTML 文件超过 20 MB，无法打开。");
                    }
                    output.write(buffer, 0, count);
                }
                if (copied == 0) {
                    throw new IOException("无法打开 HTML 文件");
                }
            } finally {
                cancel.clearInput();
            }
            // Catches a cancellation that arrives after the last read.
            cancel.check();
            complete = true;
            return new LocalHtmlDocument(destination, name);
        } finally {
            if (!complete) {
                destination.delete();
            }
        }
    }

    boolean contains(Uri uri) {
        // Only the fragment is ignored, so ".../index.html#top" matches, but any query string
        // makes it fail.
        return uri != null && uri.buildUpon().fragment(null).build().toString().equals(webUrl);
    }

    boolean ownsOrigin(Uri uri) {
        // Compares hosts only, so scheme, port and path are ignored.
        return uri != null && Uri.parse(webUrl).getHost().equals(uri.getHost());
    }

    void close() {
        file.delete();
    }
}
