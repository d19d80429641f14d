/*
 * Reads a sound (or any other file) bundled in the app's assets whole into memory. A missing asset
 * throws IOException. The metronome, the jam engine, the tuning reward and CircleAudio all load
 * their samples through it.
 */
package com.garretro.takeandjam;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class BundledAudio {
    private BundledAudio() {}

    static byte[] read(Context context, String path) throws IOException {
        try (var input = context.getAssets().open(path);
             var output = new ByteArrayOutputStream()) {
            var bytes = new byte[8192]; int count;
            while ((count = input.read(bytes)) != -1) output.write(bytes, 0, count);
            return output.toByteArray();
        }
    }
}
