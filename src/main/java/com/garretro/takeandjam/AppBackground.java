/*
 * Keeps the app's single custom background image. prepare copies a picked content URI to a temp
 * file, downsamples it, applies its EXIF orientation and writes a new UUID-named JPEG. replace
 * then records that id in the "current" pointer file and deletes the old image, and drawable
 * decodes, caches and center-crops the current image. The current id and the cache are shared
 * state guarded by the synchronized methods. prepare is not synchronized and only creates new
 * files, so its result stays on disk until it is passed to replace or removed.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

final class AppBackground {
    private static AppBackground instance;
    /**
     * Holds only the application context, so a singleton cannot keep an activity alive.
     */
    static synchronized AppBackground get(Context context) { 
        if (instance == null) instance = new AppBackground(context.getApplicationContext());
        return instance; 
    }
    final Context context; final File directory;
    MusicStore.CommitIO commitIO = new MusicStore.CommitIO();
    /**
     * An empty id means no background is set.
     */
    private String current = "";
    /**
     * cachedId records which id cached was decoded from, so a changed current forces a fresh
     * decode.
     */
    private Bitmap cached; private String cachedId = "";
    AppBackground(Context context, File directory) {
        this.context = context; this.directory = directory; directory.mkdirs();
        try {
            File pointer = new File(directory, "current");
            // A UUID string is 36 characters, so a larger pointer is refused unread; any read
            // failure simply leaves no background.
            if (pointer.length() > 40) throw new IOException();
            String value = new String(Files.readAllBytes(pointer.toPath()), StandardCharsets.UTF_8);
            // The pointer is honoured only if it is a canonical UUID and its JPEG still exists.
            if (valid(value) && new File(directory, value + ".jpg").isFile()) current = value;
        } catch (IOException ignored) { }
    }
    private AppBackground(Context context) { this(context, new File(context.getFilesDir(), "appearance")); }
    static boolean valid(String id) {
        // The round trip demands the canonical lowercase form, since fromString also accepts
        // uppercase and shortened groups.
        try { return UUID.fromString(id).toString().equals(id); }
        catch (Exception e) { return false; }
    }
    synchronized String id() { return current; }
    File prepare(Uri uri) throws Exception { return prepare(uri, new UrlAudioImport.Cancel()); }
    File prepare(Uri uri, UrlAudioImport.Cancel cancellation) throws Exception {
        // Only content URIs are accepted, so file and other schemes are refused before anything is
        // read.
        if (uri == null || !"content".equals(uri.getScheme())) throw new IOException();
        cancellation.check();
        File temporary = File.createTempFile("picked-", ".tmp", directory);
        File destination = new File(directory, UUID.randomUUID() + ".jpg");
        Bitmap decoded = null, sampled = null, rotated = null;
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                if (input == null) throw new IOException();
                cancellation.input(input);
                byte[] buffer = new byte[32 * 1024];
                long total = 0; int count;
                // The copy stops with an IOException once it passes 25 MiB.
                while ((count = input.read(buffer)) != -1) { cancellation.check(); total += count; if (total > 25L * 1024 * 1024) throw new IOException(); output.write(buffer, 0, count); }
            }
            cancellation.clearInput(); cancellation.check();
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(temporary.getPath(), bounds);
            // Bounds-only decoding reads the size cheaply; each side must be between 1 and 40000
            // pixels.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 40000 || bounds.outHeight > 40000) throw new IOException();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Doubles the power-of-two sample until the longest side fits in 2048; for example,
            // 6000 px tries 1, 2 and then 4, decoding to about 1500 px.
            int sample = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2;
            options.inSampleSize = sample;
            decoded = BitmapFactory.decodeFile(temporary.getPath(), options);
            if (decoded == null) throw new IOException();
            int orientation = new ExifInterface(temporary.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                // A rotation of -90 degrees is the same as 270 degrees clockwise.
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                // Transpose is a 90-degree rotation followed by a horizontal mirror; transverse
                // uses -90 with the same mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            }
            // createBitmap can return its input unchanged, so the source is recycled only when a
            // new bitmap came back.
            if (!matrix.isIdentity()) { rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true); if (rotated != decoded) decoded.recycle(); decoded = rotated; }
            sampled = decoded;
            cancellation.check();
            try (FileOutputStream output = new FileOutputStream(destination)) {
                if (!sampled.compress(Bitmap.CompressFormat.JPEG, 85, output)) throw new IOException();
                // Syncing puts the JPEG on disk before replace can point at it.
                output.flush(); output.getFD().sync();
            }
            cancellation.check();
        } catch (Exception | OutOfMemoryError error) { destination.delete(); throw error; }
        finally {
            // The temp copy is deleted on every path; decoded is the same bitmap as sampled, so
            // one recycle frees it.
            cancellation.clearInput(); temporary.delete();
            if (decoded != null) decoded.recycle();
        }
        return destination;
    }
    /**
     * A null source clears the background.
     */
    synchronized void replace(File source) throws IOException {
        String next = "";
        if (source != null) {
            String name = source.getName();
            // The file must be named with a canonical UUID plus .jpg, sit directly in this
            // directory after canonical resolution, and exist.
            if (!name.endsWith(".jpg") || !valid(name.substring(0, name.length() - 4)) || !source.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()) || !source.isFile()) throw new IOException();
            next = name.substring(0, name.length() - 4);
        }
        File temporary = File.createTempFile("pointer-", ".commit", directory);
        // The new id goes to a temp file first and commitIO moves it over "current"; the temp is
        // deleted in either outcome.
        try { commitIO.write(temporary, next.getBytes(StandardCharsets.UTF_8)); commitIO.replace(temporary, new File(directory, "current")); }
        finally { temporary.delete(); }
        // In-memory state changes only after the pointer commit succeeded, and the cache is
        // dropped so drawable decodes again.
        String previous = current; current = next; cached = null; cachedId = "";
        // The old image is removed unless the same id was set again.
        if (!previous.isEmpty() && !previous.equals(next)) new File(directory, previous + ".jpg").delete();
    }
    synchronized Drawable drawable(int fallbackColor) {
        // A custom style theme overrides the stored image entirely.
        if (StyleThemes.custom()) return ThemeStyleUi.canvas();
        if (current.isEmpty()) return new ColorDrawable(fallbackColor);
        if (cached == null || !cachedId.equals(current)) {
            // A sample size of 2 halves each side, so a 2048 px image is held at about 1024 px.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
            cached = BitmapFactory.decodeFile(new File(directory, current + ".jpg").getPath(), options);
            cachedId = current;
        }
        // A failed decode falls back to the solid color; because cached stays null, the next call
        // tries again.
        if (cached == null) return new ColorDrawable(fallbackColor);
        return new BitmapDrawable(context.getResources(), cached) {
            @Override public void draw(Canvas canvas) {
                Bitmap bitmap = getBitmap(); Rect bounds = getBounds();
                // The larger ratio makes the image cover the bounds; for example, 1000x500 into
                // 1080x1920 gives 3.84, a 3840x1920 image centered so the excess width extends
                // past the bounds.
                float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
                float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
                RectF target = new RectF(bounds.centerX() - width / 2, bounds.centerY() - height / 2, bounds.centerX() + width / 2, bounds.centerY() + height / 2);
                canvas.drawBitmap(bitmap, null, target, getPaint());
            }
        };
    }
}
