/*
 * ShortTrack paced like a device: a blocking write takes as long as its samples play, and a
 * non-blocking write is refused (0) while more than 200 ms is queued ahead of real time, so the
 * app's mixing clocks (recording, jam, instruments) run in real time.
 */
package com.garretro.takeandjam;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioTrack.class)
public final class PacedTrack extends ShortTrack {
    @RealObject private AudioTrack track;
    private long started = -1, written;

    @Override @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int channels = Math.max(1, track.getChannelCount()), rate = track.getSampleRate();
        if (blocking) {
            try { Thread.sleep(size * 1000L / ((long) rate * channels)); } catch (InterruptedException ignored) { }
        } else {
            long now = System.nanoTime();
            if (started < 0) started = now;
            if (written / channels >= (now - started) * rate / 1_000_000_000L + rate / 5) return 0;
        }
        int wrote = super.native_write_short(data, offset, size, format, blocking);
        written += Math.max(0, wrote);
        return wrote;
    }
}
