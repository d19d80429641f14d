/*
 * The platform's MediaMetadataRetriever under Robolectric knows no files; this shadow reads a
 * 44.1 kHz mono 16-bit WAV's length from its size, so the library accepts audio made in a test.
 */
package com.garretro.takeandjam;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/** Reads a 44.1 kHz mono 16-bit WAV's length from its size, as the platform would. */
@Implements(MediaMetadataRetriever.class)
public final class WavRetriever {
    private String path;
    @Implementation protected void setDataSource(String path) { this.path = path; }
    @Implementation protected String extractMetadata(int key) {
        long bytes = new File(path).length() - 44;
        if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) return String.valueOf(bytes * 1000 / 88200);
        if (key == MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) return bytes > 0 ? "yes" : null;
        return null;
    }
    @Implementation protected void release() { }
}
