/*
 * The start (README): Robolectric is the app's host here. This runs the real TakeAndJamApplication,
 * then MainActivity or the activity named by -Dstart.activity with the extras of -Dstart.extras
 * ("name=text,count:int=3,bpm:double=96.5,flag:bool=true"), with the stand-in servers up, and writes
 * a PNG of the screen to target/start.png.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The run uses Robolectric's native graphics mode, so drawing the view tree into a Bitmap gives
 * real pixels rather than blank ones; the PacedTrack shadow is applied for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PacedTrack.class)
public final class StartApp {
    @Test
    public void start() throws Exception {
        stubs.Servers.startAll();
        // The page comes from -Dstart.activity and defaults to MainActivity; Class.forName throws
        // if the name is unknown, and asSubclass throws ClassCastException if the class is not an
        // Activity.
        Class<? extends Activity> page = Class.forName(System.getProperty("start.activity",
                MainActivity.class.getName())).asSubclass(Activity.class);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), page);
        // Each comma-separated entry is key=value, split at the first '=' so values may contain
        // '=' but never ','. A :int, :double or :bool suffix picks the extra's type and is
        // stripped, e.g. "count:int=3" puts Integer 3 under "count". Entries without '=' are
        // skipped, which also covers an unset property.
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            if (!extra.contains("=")) continue;
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            if (key.endsWith(":int")) intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            else if (key.endsWith(":double")) intent.putExtra(key.substring(0, key.length() - 7), Double.parseDouble(value));
            else if (key.endsWith(":bool")) intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        Activity activity = Robolectric.buildActivity(page, intent).setup().get();
        // setup() drives the activity to resumed; idling the main looper for two seconds of looper
        // time lets work the page posts or delays within that window finish before the screen is
        // drawn.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        File out = new File(System.getProperty("start.png", "target/start.png"));
        screenshot(activity, out);
        System.out.println("Started " + page.getSimpleName() + "; screen written to " + out.getAbsolutePath());
    }

    /** Lays out the whole window at the display's size and draws it into a PNG. */
    static void screenshot(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs force the decor view to the full display size, since no real window sizes
        // it; layout must follow measure before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory when it is missing; for PNG the quality argument of 100 is
        // ignored, as the format is lossless.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
