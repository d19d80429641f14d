/*
 * ShortTrack paced like a device: each write takes as long as its samples play, so the app's
 * mixing clocks (recording, jam, instruments) run in real time.
 */
package com.garretro.takeandjam;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioTrack.class)
public final class PacedTrack extends ShortTrack {
    @Override @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        try { Thread.sleep(size * 1000L / 44100); } catch (InterruptedException ignored) { }
        return super.native_write_short(data, offset, size, format, blocking);
    }
}
