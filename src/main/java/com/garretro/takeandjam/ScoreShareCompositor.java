/*
 * Draws shareable pictures of a score snapshot: a still image of the whole score, and per-time
 * video frames. The still image scales the snapshot bitmap to a width limited by size caps and
 * adds a branded footer below it. A video frame shows a zoomed window that follows the snapshot's
 * anchor at the given time, with the anchor highlighted and the same footer over the bottom. The
 * logo is decoded per call and recycled afterwards, while VideoFrames decodes it once and recycles
 * it in close.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;

final class ScoreShareCompositor {
    private ScoreShareCompositor() {
    }

    static Bitmap scoreImage(Context context, ScoreShareSnapshot snapshot)
            throws IOException {
        // Full-size image: width and byte limits are effectively unbounded.
        return scoreImage(context, snapshot, Integer.MAX_VALUE, Long.MAX_VALUE);
    }

    static Bitmap scorePreview(Context context, ScoreShareSnapshot snapshot,
            int maxWidth, long maxBytes) throws IOException {
        return scoreImage(context, snapshot, maxWidth, maxBytes);
    }

    private static Bitmap scoreImage(Context context, ScoreShareSnapshot snapshot,
            int maxWidth, long maxBytes) throws IOException {
        Bitmap source = snapshot.image();
        int scoreWidth = ScoreDisplayContract.scoreImageWidth(source.getWidth(),
                source.getHeight(), maxWidth, maxBytes);
        // Keeps the source aspect ratio, e.g. a 2000x3000 source at width 1000 becomes 1500 tall.
        int scoreHeight = Math.max(1, (int) Math.floor(
                (double) (source.getHeight() * scoreWidth) / source.getWidth()));
        // Footer height is 7.2% of width, e.g. 72 px at width 1000.
        int footer = Math.max(1, Math.round(scoreWidth * 0.072f));
        Bitmap output = Bitmap.createBitmap(scoreWidth,
                ScoreDisplayContract.exportHeight(scoreWidth, scoreHeight + footer), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, null, new Rect(0, 0, scoreWidth, scoreHeight), paint);
        Bitmap logo = logo(context);
        footer(canvas, logo, scoreWidth, output.getHeight(), footer);
        if (logo != null) logo.recycle();
        return output;
    }

    static void frame(Context context, Canvas canvas, ScoreShareSnapshot snapshot,
            int width, int height, double seconds) throws IOException {
        Bitmap logo = logo(context);
        frame(canvas, snapshot, snapshot.image(), logo, width, height, seconds);
        if (logo != null) logo.recycle();
    }

    private static void frame(Canvas canvas, ScoreShareSnapshot snapshot,
            Bitmap source, Bitmap logo, int width, int height,
            double seconds) {
        canvas.drawColor(Color.WHITE);
        // Score coordinates span 1000 units across, so width 1080 at zoom 1 gives a scale of 1.08.
        float scoreScale = (float) (width / 1000.0 * snapshot.zoom);
        float topPadding = width * 0.02f;
        float footerHeight = width * 0.072f;
        float visibleHeight = height - footerHeight - topPadding;
        ScoreShareSnapshot.Anchor anchor = snapshot.anchorAt(seconds);
        float maximumVertical = Math.max(0f, (float) snapshot.height * scoreScale - visibleHeight);
        float centerY = anchor == null ? 0f
                : (float) (anchor.y + anchor.height / 2.0);
        // Places the anchor's centre 35% down the visible area, clamped so the view never scrolls
        // above the top or past the bottom of the score.
        float y = Math.min(maximumVertical,
                Math.max(0f, centerY * scoreScale - visibleHeight * 0.35f));
        float scaledWidth = 1000f * scoreScale;
        float maximumHorizontal = Math.max(0f, scaledWidth - width);
        // With no anchor the view centres on x = 500, the middle of the 1000-unit score.
        float centerX = anchor == null ? 500f
                : (float) (anchor.x + anchor.width / 2.0);
        float x = Math.min(maximumHorizontal, Math.max(0f, centerX * scoreScale - width / 2f));
        // Clipping keeps the scrolled score out of the top padding and the footer strip.
        int clip = canvas.save();
        canvas.clipRect(0, topPadding, width, topPadding + visibleHeight);
        canvas.drawBitmap(source, null, new RectF(-x, topPadding - y, -x + scaledWidth,
                topPadding - y + (float) snapshot.height * scoreScale),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (anchor != null) {
            RectF highlight = new RectF((float) anchor.x * scoreScale - x,
                    topPadding + (float) anchor.y * scoreScale - y,
                    (float) (anchor.x + anchor.width) * scoreScale - x,
                    topPadding + (float) (anchor.y + anchor.height) * scoreScale - y);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A faint translucent fill, followed by a stronger outline of the same colour.
            fill.setColor(0x0DFF9500);
            fill.setStyle(Paint.Style.FILL);
            canvas.drawRect(highlight, fill);
            fill.setColor(0x59FF9500);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(2);
            canvas.drawRect(highlight, fill);
        }
        canvas.restoreToCount(clip);
        footer(canvas, logo, width, height, Math.round(footerHeight));
    }

    private static Bitmap logo(Context context) {
        try (InputStream input =
                     context.getAssets().open("ios-artwork/ShareAppIcon.webp")) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            // Falls back to the bundled app icon when the asset cannot be opened.
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
        }
    }

    static void footer(Context context, Canvas canvas, int width, int height, int footerHeight) {
        Bitmap logo = logo(context);
        footer(canvas, logo, width, height, footerHeight);
        if (logo != null) logo.recycle();
    }

    private static void footer(Canvas canvas, Bitmap logo, int width, int height, int footerHeight) {
        float scale = width / 1000f;
        float top = height - footerHeight;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, top, width, height, paint);

        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(20f * scale);
        paint.setColor(0xFF7A7A7A);
        float textWidth = paint.measureText("Made by 练琴搭子");
        float logoSize = 25f * scale;
        float gap = 9f * scale;
        // Centres the logo, gap and text together as one group.
        float startX = (width - textWidth - logoSize - gap) / 2f;
        float baseline = top + 12f * scale;
        if (logo != null) {
            // Draws the logo at alpha 153 of 255, about 60% opacity.
            paint.setAlpha(153);
            canvas.drawBitmap(logo, null, new RectF(startX, baseline - scale,
                    startX + logoSize, baseline - scale + logoSize), paint);
            paint.setAlpha(255);
        }
        // Subtracting the (negative) ascent puts the top of the text at the baseline value instead
        // of its baseline.
        canvas.drawText("Made by 练琴搭子", startX + logoSize + gap, baseline - paint.ascent(), paint);

        paint.setTextSize(14f * scale);
        paint.setColor(0xFF949494);
        String website = "www.scoreshare.example";
        canvas.drawText(website, (width - paint.measureText(website)) / 2f,
                top + 41f * scale - paint.ascent(), paint);
    }

    /**
     * Reuses one snapshot bitmap and one logo for every frame. close must be called to recycle the
     * logo.
     */
    static final class VideoFrames implements JamVideoExporter.FrameRenderer, AutoCloseable {
        private final ScoreShareSnapshot snapshot;
        private final int width;
        private final int height;
        private final Bitmap image;
        private final Bitmap logo;

        VideoFrames(Context context, ScoreShareSnapshot snapshot, int width, int height)
                throws IOException {
            this.snapshot = snapshot;
            this.width = width;
            this.height = height;
            this.image = snapshot.image();
            this.logo = logo(context);
        }

        @Override
        public void draw(Canvas canvas, double seconds) {
            frame(canvas, snapshot, image, logo, width, height, seconds);
        }

        @Override
        public void close() {
            if (logo != null) logo.recycle();
        }
    }
}
