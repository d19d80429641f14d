/*
 * Serves camera photos from the app's cache to other apps through content URIs. create makes an
 * empty, uniquely named file in the score-camera cache folder and returns its URI. openFile and
 * query map a URI back to that file only after file has validated it, and discard revokes grants
 * and deletes the file. Insert, delete and update calls through the resolver are refused.
 */
package com.garretro.takeandjam;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public final class ScoreCameraProvider extends ContentProvider {
    /**
     * The authority is the package name plus .score-camera, with one path segment made of a random
     * UUID plus .jpg. If createNewFile fails, even on a name clash, an IOException is raised.
     */
    static Uri create(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), "score-camera");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("相机照片读取失败，请重试。");
        }
        File photo = new File(directory, UUID.randomUUID() + ".jpg");
        if (!photo.createNewFile()) {
            throw new IOException("相机照片读取失败，请重试。");
        }
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".score-camera")
                .appendPath(photo.getName())
                .build();
    }

    /**
     * Accepts only this provider's content URIs with exactly one segment of 36 hex or hyphen chars
     * plus .jpg. UUID.fromString then throws IllegalArgumentException for text it cannot parse,
     * and every caller catches that.
     */
    private static File file(Context context, Uri uri)
            throws IOException {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !(context.getPackageName() + ".score-camera")
                .equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException();
        }
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("[a-f0-9-]{36}\\.jpg")) {
            throw new FileNotFoundException();
        }
        UUID.fromString(name.substring(0, 36));

        // Both paths are made canonical, and the photo must sit directly in the folder as an
        // existing regular file. A link that resolves elsewhere, or a missing file, gives
        // FileNotFoundException.
        File base = new File(context.getCacheDir(), "score-camera")
                .getCanonicalFile();
        File photo = new File(base, name).getCanonicalFile();
        if (!base.equals(photo.getParentFile()) || !photo.isFile()) {
            throw new FileNotFoundException();
        }
        return photo;
    }

    static void discard(Context context, Uri uri) {
        if (uri == null) return;
        // Grants are revoked before deletion. Invalid URIs and failed deletes are ignored, and a
        // null URI does nothing.
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            file(context, uri).delete();
        } catch (IOException | IllegalArgumentException ignored) {
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        try {
            int access;
            // r is read-only, w and wt write with truncation, and rw is read-write. Any other
            // mode, such as wa or rwt, and any lookup failure come back as FileNotFoundException.
            if ("r".equals(mode)) access = ParcelFileDescriptor.MODE_READ_ONLY;
            else if ("w".equals(mode) || "wt".equals(mode)) {
                access = ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_TRUNCATE;
            } else if ("rw".equals(mode)) {
                access = ParcelFileDescriptor.MODE_READ_WRITE;
            } else {
                throw new FileNotFoundException();
            }
            return ParcelFileDescriptor.open(file(getContext(), uri), access);
        } catch (IOException | IllegalArgumentException e) {
            throw new FileNotFoundException();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File photo = file(getContext(), uri);
            // A null projection yields display name and size. Requested columns other than these
            // stay null, and an invalid URI returns null instead of a cursor.
            if (projection == null) {
                projection = new String[] {
                        OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE
                };
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = photo.getName();
                } else if (OpenableColumns.SIZE.equals(projection[i])) {
                    row[i] = photo.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
