/*
 * Serves read-only files from an "audio-share" folder in the app cache to other apps through
 * content URIs. Each request reduces the URI to its last path segment. file() checks that segment
 * against a strict name pattern before mapping it into the folder. getType picks a MIME type from
 * the suffix, openFile returns a read-only descriptor, and query reports a display name and size;
 * insert, update and delete are refused.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class AudioShareProvider extends ContentProvider {

  @Override
  public boolean onCreate() {
    return true;
  }

  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // The pattern allows only letters, digits and hyphens plus one of five extensions, so a
    // segment such as "../x.wav" or "a.b.wav" is rejected and a lookup cannot leave the folder.
    if (name == null || !name.matches("[a-zA-Z0-9-]+\\.(wav|m4a|mp4|png|pdf)")) {
      throw new FileNotFoundException();
    }
    return new File(new File(getContext().getCacheDir(), "audio-share"), name);
  }

  @Override
  public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    if (name != null && name.endsWith(".mp4")) {
      return "video/mp4";
    }
    if (name != null && name.endsWith(".png")) {
      return "image/png";
    }
    if (name != null && name.endsWith(".pdf")) {
      return "application/pdf";
    }
    // Any other name, including null or a .wav name, falls back to audio/wav.
    return name != null && name.endsWith(".m4a") ? "audio/mp4" : "audio/wav";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only mode "r" is accepted; "w" or "rw" fail before any file is opened.
    if (!"r".equals(mode)) {
      throw new FileNotFoundException("Read only");
    }
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    try {
      File item = file(uri);
      // With no projection the two openable columns are returned; a requested column it does not
      // know stays null in the row.
      String[] columns = projection != null ? projection
          : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      MatrixCursor cursor = new MatrixCursor(columns);
      Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
          row[i] = displayName(item);
        } else if (OpenableColumns.SIZE.equals(columns[i])) {
          row[i] = item.length();
        }
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException e) {
      // An invalid name yields no cursor instead of an exception.
      return null;
    }
  }

  private static String displayName(File item) {
    // A sidecar "<name>.name" file under 1024 bytes may supply the shown name; it is trimmed and
    // ignored if empty or if it contains a slash.
    File name = new File(item.getPath() + ".name");
    try {
      if (name.isFile() && name.length() < 1024) {
        String value = new String(Files.readAllBytes(name.toPath()), StandardCharsets.UTF_8)
            .trim();
        if (!value.isEmpty() && value.indexOf('/') < 0) {
          return value;
        }
      }
    } catch (IOException ignored) {
      // Fall back to the stable internal filename.
    }
    return item.getName();
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
