/*
 * Classifies the current audio output route for jam playback and stores a manual recording offset.
 * Route checks trust the device an AudioTrack is routed to, and otherwise scan the AudioManager
 * output list. The offset lives in private SharedPreferences and is clamped to ±0.5 s on both
 * write and read.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

final class JamRoute {
    static final String PREFS = "jam";
    static final String OFFSET_KEY = "recordingOffsetMs";

    private JamRoute() {}

    /**
     * LE headset, speaker and broadcast types count only on API 31 and later.
     */
    static boolean bluetooth(AudioDeviceInfo device) {
        if (device == null) return false;
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            || type == AudioDeviceInfo.TYPE_HEARING_AID
            || Build.VERSION.SDK_INT >= 31
                && (type == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                    || type == AudioDeviceInfo.TYPE_BLE_BROADCAST);
    }

    /**
     * With a track, only its routed device decides; the list scan then returns false even when a
     * Bluetooth output exists. Without a track, any Bluetooth output counts. Runtime failures
     * count as not Bluetooth.
     */
    static boolean bluetoothActive(Context context, AudioTrack track) {
        try {
            if (track != null && bluetooth(track.getRoutedDevice())) return true;
            AudioManager manager = context.getSystemService(AudioManager.class);
            if (manager == null) return false;
            for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (bluetooth(device)) return track == null;
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    enum Monitor { NONE, WIRED, BLUETOOTH }

    /**
     * Unlike bluetooth(), the only LE type counted here is TYPE_BLE_HEADSET, so an LE speaker
     * yields NONE.
     */
    static Monitor monitorKind(AudioDeviceInfo device) {
        if (device == null) return Monitor.NONE;
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return Monitor.WIRED;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return Monitor.BLUETOOTH;
            default:
                if (Build.VERSION.SDK_INT >= 31 && device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                    return Monitor.BLUETOOTH;
                }
                return Monitor.NONE;
        }
    }

    /**
     * A routed device decides directly. Otherwise a wired output in the list wins at once, and
     * Bluetooth is chosen only if no wired output exists, so [A2DP, wired headset] gives WIRED.
     */
    static Monitor monitorOutput(Context context, AudioTrack track) {
        try {
            if (track != null && track.getRoutedDevice() != null) {
                return monitorKind(track.getRoutedDevice());
            }
            AudioManager manager = context.getSystemService(AudioManager.class);
            if (manager == null) return Monitor.NONE;
            Monitor selected = Monitor.NONE;
            for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                Monitor kind = monitorKind(device);
                if (kind == Monitor.WIRED) return kind;
                if (kind == Monitor.BLUETOOTH) selected = kind;
            }
            return selected;
        } catch (RuntimeException ignored) {
            return Monitor.NONE;
        }
    }

    static double bluetoothDelay(Context context, AudioTrack track) {
        if (!bluetoothActive(context, track)) return 0;
        return JamLatency.bluetoothDelay(reportedLatencySeconds(track));
    }

    /**
     * getLatency is reached by reflection. No track, a missing method, a non-Integer result or any
     * failure yields -1, and 180 ms becomes 0.18.
     */
    private static double reportedLatencySeconds(AudioTrack track) {
        if (track == null) return -1;
        try {
            Object value = AudioTrack.class.getMethod("getLatency").invoke(track);
            return value instanceof Integer ? (Integer) value / 1000.0 : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    static double manualOffset(Context context) {
        int milliseconds = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(OFFSET_KEY, 0);
        // A stored 750 reads as 0.5 s and -120 as -0.12 s.
        return Math.max(-0.5, Math.min(0.5, milliseconds / 1000.0));
    }

    /**
     * apply() writes asynchronously but updates the in-memory preferences at once, so manualOffset
     * sees the new value.
     */
    static void setManualOffsetMs(Context context, int milliseconds) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(OFFSET_KEY, Math.max(-500, Math.min(500, milliseconds)))
            .apply();
    }
}
