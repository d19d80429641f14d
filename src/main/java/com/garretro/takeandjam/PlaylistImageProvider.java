/*
 * Serves generated playlist PNGs read-only from cache "playlist-share" through content URIs with
 * the package name plus ".playlist-image" as authority. file() maps a URI to a file only when the
 * authority, a single path segment, a UUID-style name and a canonical path directly inside the
 * folder all check out, and throws FileNotFoundException otherwise. openFile and query both go
 * through it; insert, delete and update all throw.
 */
package com.garretro.takeandjam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public final class PlaylistImageProvider extends ContentProvider {
    private File file(Uri uri) throws IOException {
        String authority = getContext().getPackageName() + ".playlist-image";
        // More or fewer path segments than one are treated as not found.
        if (!uri.getAuthority().equals(authority) || uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException();
        }
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("[a-f0-9-]{36}\\.png")) throw new FileNotFoundException();
        // The pattern alone allows any mix of hex and dashes; UUID.fromString throws
        // IllegalArgumentException for malformed ones, which openFile turns into not found.
        UUID.fromString(name.substring(0, 36));
        File root = new File(getContext().getCacheDir(), "playlist-share").getCanonicalFile();
        File output = new File(root, name).getCanonicalFile();
        // The canonical file's parent must be the folder itself, so nested or escaping paths are
        // refused.
        if (!root.equals(output.getParentFile())) throw new FileNotFoundException();
        return output;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/png"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // Only the exact mode "r" is accepted; "rw", "w" and others are refused.
            if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException | IllegalArgumentException error) {
            throw new FileNotFoundException();
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                 String[] arguments, String order) {
        try {
            File source = file(uri);
            if (!source.isFile()) return null;
            // Without a projection the row offers display name and size.
            if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                // Columns other than name and size stay null in the row.
                if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) row[index] = source.getName();
                else if (OpenableColumns.SIZE.equals(projection[index])) row[index] = source.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception ignored) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
