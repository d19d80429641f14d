/*
 * Robolectric's AudioTrack takes byte writes only; this shadow hands 16-bit writes to the same
 * listeners, so what the app plays can be read back (and the start plays sound).
 */
package com.garretro.takeandjam;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShortTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[size * 2];
        for (int i = 0; i < size; i++) {
            bytes[2 * i] = (byte) data[offset + i];
            bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
        }
        return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
    }
}
