/*
 * Decodes picked image bytes into a size-bounded, upright Bitmap and shows it in a full-screen
 * dialog where the user drags the four corners of a crop box before a cropped copy goes to a
 * callback. Callers run the static validateReadable and decode helpers before building the dialog.
 * The dialog owns the bitmap it is given, replaces it on each rotation and recycles it on dismiss.
 * The inner CropSurface keeps the selection as fractions of the image size (0 to 1), and the
 * confirm action converts those fractions back to pixels.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.function.Consumer;

final class ScoreImageReview extends Dialog {
    private Bitmap image;
    private final CropSurface crop;
    /**
     * Cheap probe that the bytes decode at all: the sample size shrinks the longest edge to about
     * 32 pixels, e.g. a 4000-pixel edge gives (4000+31)/32 = 125, and the tiny software bitmap is
     * recycled at once. Null input and decoder failures both surface as IOException.
     */
    static void validateReadable(byte[] bytes) throws IOException {
        if (bytes == null) throw new IOException("图片读取失败");
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes)),
                (decoder, info, source) -> {
                    int edge = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                    decoder.setTargetSampleSize(Math.max(1, (edge + 31) / 32));
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                }).recycle();
    }

    /**
     * Reads only the bounds first, so input that does not decode or has an edge outside 1..40000
     * is rejected before any pixels are allocated.
     */
    static Bitmap decode(byte[] bytes) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 40_000 || bounds.outHeight > 40_000) {
            throw new IOException("请选择可读取的谱图");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longest edge divided by it is at most 3200, e.g. 9000
        // px tries 2 (4500) and then 4 (2250), so it decodes at a quarter of the size.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 3200) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (source == null) throw new IOException("图片读取失败");

        // If the EXIF data cannot be read, the image keeps its decoded orientation instead of
        // failing the whole decode.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(new java.io.ByteArrayInputStream(bytes));
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {}

        // Orientation values not listed here leave the matrix as identity, so the decoded bitmap
        // is returned untouched.
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            // Transpose is a 90° rotation followed by a horizontal mirror; transverse is a −90°
            // rotation followed by the same mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
        }
        if (matrix.isIdentity()) return source;
        Bitmap result = Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(), matrix, true);
        // createBitmap may hand back the same object, so the source is recycled only when a new
        // bitmap was made.
        if (result != source) source.recycle();
        return result;
    }

    /**
     * initialImage becomes owned by this dialog and is recycled on dismiss; accept receives a
     * separate bitmap that the caller owns.
     */
    ScoreImageReview(Activity activity, Bitmap initialImage, Consumer<Bitmap> accept) {
        super(activity, android.R.style.Theme_Material_Light_NoActionBar);
        this.image = initialImage;
        this.crop = new CropSurface(activity);

        LinearLayout root = ParityUi.column(activity);
        root.setBackgroundColor(ParityUi.paper());
        ParityUi.insets(root);

        LinearLayout header = ParityUi.row(activity);
        TextView close = button("取消", this::dismiss);
        TextView title = ParityUi.label(activity, L10n.t("确认谱图"), 17, ParityUi.ink(), true);
        title.setGravity(Gravity.CENTER);
        header.addView(close, new LinearLayout.LayoutParams(dp(72), dp(56)));
        header.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        header.addView(button("开始识别", () -> {
            // Maps the fractional selection to pixels, keeping left and top on a real pixel and
            // making width and height at least 1 and within the image, e.g. a 1000-px-wide image
            // with left .25 and width .5 gives left 250 and width 500. Drawing at −left,−top over
            // a white fill copies just that region, and any transparency ends up white.
            int left = Math.min(image.getWidth() - 1, Math.round(crop.selection.left * image.getWidth()));
            int top = Math.min(image.getHeight() - 1, Math.round(crop.selection.top * image.getHeight()));
            int width = Math.max(1, Math.min(image.getWidth() - left, Math.round(crop.selection.width() * image.getWidth())));
            int height = Math.max(1, Math.min(image.getHeight() - top, Math.round(crop.selection.height() * image.getHeight())));
            Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropped);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(image, -left, -top, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // Dismissing first is safe for the result because the listener recycles only the
            // working image, not the new cropped bitmap.
            dismiss();
            accept.accept(cropped);
        }), new LinearLayout.LayoutParams(dp(100), dp(56)));
        root.addView(header);

        TextView hint = ParityUi.label(activity, L10n.t("拖动四角裁剪，保留完整谱面。"), 13,
                ParityUi.secondary(), false);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint, new LinearLayout.LayoutParams(-1, dp(48)));
        root.addView(crop, new LinearLayout.LayoutParams(-1, 0, 1));
        // Rotates the working image 90° and recycles the old one only if a new bitmap was made.
        // The selection resets to the whole image because the old fractions no longer match the
        // rotated axes.
        root.addView(button("旋转图片", () -> {
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            Bitmap rotated = Bitmap.createBitmap(image, 0, 0,
                    image.getWidth(), image.getHeight(), matrix, true);
            if (rotated != image) image.recycle();
            image = rotated;
            crop.selection.set(0, 0, 1, 1);
            crop.invalidate();
        }), new LinearLayout.LayoutParams(-1, dp(64)));
        setContentView(root);
        // Recycles whichever bitmap is current at that moment, including the one originally passed
        // in. Nulling it makes onDraw draw nothing afterwards.
        setOnDismissListener(dialog -> {
            if (image != null && !image.isRecycled()) image.recycle();
            image = null;
        });
    }

    @Override public void show() {
        super.show();
        // Sets the window to match_parent in both directions once the dialog is showing, then asks
        // for insets to be dispatched again.
        getWindow().setLayout(-1, -1);
        getWindow().getDecorView().requestApplyInsets();
    }

    /**
     * Converts dp to pixels with the display density, rounded, e.g. 44 at density 2.75 gives 121.
     */
    private int dp(float value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private TextView button(String text, Runnable action) {
        TextView view = ParityUi.label(getContext(), L10n.t(text), 16, ThemePalette.accent(), false);
        view.setGravity(Gravity.CENTER);
        ParityUi.action(view, L10n.t(text), action);
        return view;
    }

    /**
     * rect holds the screen bounds of the image from the last onDraw, and onTouchEvent maps
     * touches through it so they match what was drawn. corner uses -1 for none, even numbers for
     * the left edge and values below 2 for the top edge: 0 is top-left, 1 top-right, 2 bottom-left
     * and 3 bottom-right.
     */
    private final class CropSurface extends View {
        final RectF selection = new RectF(0, 0, 1, 1);
        final RectF rect = new RectF();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int corner = -1;
        CropSurface(Activity activity) {
            super(activity);
            setContentDescription(L10n.t("拖动四角裁剪，保留完整谱面。"));
        }
        @Override protected void onDraw(Canvas canvas) {
            if (image == null) return;
            // Fits the whole image with an 18dp margin on each side, keeping the aspect ratio, and
            // centres it.
            float scale = Math.min((float) (getWidth() - dp(36)) / image.getWidth(),
                    (float) (getHeight() - dp(36)) / image.getHeight());
            float width = image.getWidth() * scale, height = image.getHeight() * scale;
            rect.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                    (getWidth() + width) / 2f, (getHeight() + height) / 2f);
            canvas.drawBitmap(image, null, rect, paint);
            RectF crop = new RectF(rect.left + selection.left * width,
                    rect.top + selection.top * height, rect.left + selection.right * width,
                    rect.top + selection.bottom * height);
            // Dims the four bands around the selection, then draws the outline and corner dots.
            // The style is set back to FILL so the next frame starts the same way.
            paint.setColor(0x66000000);
            canvas.drawRect(rect.left, rect.top, rect.right, crop.top, paint);
            canvas.drawRect(rect.left, crop.bottom, rect.right, rect.bottom, paint);
            canvas.drawRect(rect.left, crop.top, crop.left, crop.bottom, paint);
            canvas.drawRect(crop.right, crop.top, rect.right, crop.bottom, paint);
            paint.setColor(ThemePalette.accent());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            canvas.drawRect(crop, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 4; i++) {
                float x = i % 2 == 0 ? crop.left : crop.right;
                float y = i < 2 ? crop.top : crop.bottom;
                canvas.drawCircle(x, y, dp(12), paint);
            }
            excludeCropHandles(crop);
        }

        /**
         * Reserves 44dp squares around each handle, clipped to the view, from system edge gestures
         * so corner drags near the screen edge move the handle. Because onDraw runs every frame,
         * the list is only pushed when its rectangles changed.
         */
        private void excludeCropHandles(RectF crop) {
            int radius = dp(44);
            ArrayList<Rect> exclusions = new ArrayList<>();
            for (int index = 0; index < 4; index++) {
                int x = Math.round(index % 2 == 0 ? crop.left : crop.right);
                int y = Math.round(index < 2 ? crop.top : crop.bottom);
                exclusions.add(new Rect(
                        Math.max(0, x - radius), Math.max(0, y - radius),
                        Math.min(getWidth(), x + radius), Math.min(getHeight(), y + radius)));
            }
            if (!exclusions.equals(getSystemGestureExclusionRects())) {
                setSystemGestureExclusionRects(exclusions);
            }
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A touch grabs the nearest corner within 44dp, comparing squared distances so no
                // square root is needed. A touch farther from every corner returns false, so this
                // view does not take the gesture.
                float best = dp(44) * dp(44);
                corner = -1;
                for (int i = 0; i < 4; i++) {
                    float x = rect.left + (i % 2 == 0 ? selection.left : selection.right) * rect.width();
                    float y = rect.top + (i < 2 ? selection.top : selection.bottom) * rect.height();
                    float distance = (x - event.getX()) * (x - event.getX())
                            + (y - event.getY()) * (y - event.getY());
                    if (distance < best) { best = distance; corner = i; }
                }
                return corner >= 0;
            }
            if (corner < 0) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Clamps the finger to the image and keeps opposite edges at least 0.1 apart, e.g.
                // with right at .5, dragging the left edge to .45 leaves it at .4.
                float x = Math.max(0, Math.min(1, (event.getX() - rect.left) / rect.width()));
                float y = Math.max(0, Math.min(1, (event.getY() - rect.top) / rect.height()));
                if (corner % 2 == 0) selection.left = Math.min(x, selection.right - .1f);
                else selection.right = Math.max(x, selection.left + .1f);
                if (corner < 2) selection.top = Math.min(y, selection.bottom - .1f);
                else selection.bottom = Math.max(y, selection.top + .1f);
                invalidate();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Releases the corner and reports a click for accessibility.
                corner = -1;
                performClick();
            }
            return true;
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
