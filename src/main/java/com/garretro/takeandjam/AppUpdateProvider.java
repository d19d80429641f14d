package com.garretro.takeandjam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the verified update package (files/app-update/update.apk) to the system installer, read-only,
 * as content://<package>.app-update/update.apk. It accepts no other path and no inserts, updates or
 * deletes.
 */
public final class AppUpdateProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String authority = getContext().getPackageName() + ".app-update";
        if (!authority.equals(uri.getAuthority()) || !"/update.apk".equals(uri.getPath())) throw new FileNotFoundException();
        return new File(new File(getContext().getFilesDir(), "app-update"), "update.apk");
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                 String[] arguments, String order) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
