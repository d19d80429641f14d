/*
 * Loads named WebP images from the app's assets and draws them scaled into a rectangle. Decoded
 * bitmaps are kept in one process-wide LRU cache that every caller shares. The Image view uses
 * both helpers: it loads its bitmap once, then redraws it on each draw pass.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.LruCache;
import android.view.View;

import java.io.InputStream;

final class IosArtwork {
  /**
   * Capacity is counted in bytes, 24 MiB in total, because sizeOf reports each bitmap's allocation
   * size rather than an entry count.
   */
  private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap bitmap) {
      return bitmap.getAllocationByteCount();
    }
  };

  static Bitmap load(Context context, String name) {
    // The lookup, decode and insert all run under the cache lock, so concurrent loads of the same
    // name decode it only once, though other loads wait meanwhile.
    synchronized (cache) {
      Bitmap found = cache.get(name);
      if (found != null) return found;
      try (InputStream input = context.getAssets().open("ios-artwork/" + name + ".webp")) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeStream(input, null, options);
        // A failed decode yields null, which is returned but not cached, so the next call tries
        // again; a missing asset throws instead.
        if (decoded != null) cache.put(name, decoded);
        return decoded;
      } catch (Exception exc) {
        throw new IllegalStateException("Missing iOS artwork: " + name, exc);
      }
    }
  }

  static void draw(Canvas canvas, Bitmap bitmap, RectF area, boolean cover, Paint paint) {
    // Cover takes the larger ratio and fills the area; otherwise the smaller ratio fits the whole
    // image. For a 200x100 bitmap in a 100x100 area, cover gives scale 1, which is 200x100 and is
    // cropped, while fit gives 0.5, which is 100x50.
    float scale = cover ? Math.max(area.width() / bitmap.getWidth(), area.height() / bitmap.getHeight())
        : Math.min(area.width() / bitmap.getWidth(), area.height() / bitmap.getHeight());
    float width = bitmap.getWidth() * scale;
    float height = bitmap.getHeight() * scale;
    RectF target = new RectF(area.centerX() - width / 2, area.centerY() - height / 2,
        area.centerX() + width / 2, area.centerY() + height / 2);
    // The clip is saved and restored so that it does not affect later drawing on the same canvas.
    canvas.save();
    canvas.clipRect(area);
    canvas.drawBitmap(bitmap, null, target, paint);
    canvas.restore();
  }

  static final class Image extends View {
    final Bitmap bitmap;
    final boolean fill;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Image(Context context, String name, boolean fill) {
      super(context);
      bitmap = load(context, name);
      this.fill = fill;
    }
    @Override protected void onDraw(Canvas canvas) {
      IosArtwork.draw(canvas, bitmap, new RectF(0, 0, getWidth(), getHeight()), fill, paint);
    }
  }
}
