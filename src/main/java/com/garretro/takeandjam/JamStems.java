/*
 * Bundles the four separated stems of a track, keyed by fixed names, and opens them together as
 * PCM sources that must share one length. A process-wide provider, replaceable at runtime,
 * restores a stem set for an original file; the default one returns null.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;

final class JamStems {
    /**
     * This order also fixes the slot order of open()'s result: 0 vocals, 1 drums, 2 bass, 3 other.
     */
    static final String[] NAMES = {"vocals", "drums", "bass", "other"};
    /**
     * Volatile so that a provider set on one thread is seen by readers on others.
     */
    private static volatile JamStemProvider provider = source -> null;

    private JamStems() {}

    /**
     * Unknown keys throw rather than yield a blank title.
     */
    static String title(String key) {
        return switch (key) {
            case "vocals" -> "人声";
            case "drums" -> "鼓";
            case "bass" -> "贝斯";
            case "other" -> "其他";
            default -> throw new IllegalArgumentException(key);
        };
    }

    static JamStemProvider provider() {
        return provider;
    }

    static void setProvider(JamStemProvider value) {
        provider = value == null ? source -> null : value;
    }

    static JamPcmSource[] open(JamStemSet set) throws IOException {
        var sources = new JamPcmSource[NAMES.length];
        try {
            for (int i = 0; i < NAMES.length; i++) {
                sources[i] = JamWavPcm.open(set.file(NAMES[i]));
                // Every stem must have the set's frame count; one mismatch fails the whole open.
                if (sources[i].frames() != set.frames) throw new IOException("Stem frame counts differ");
            }
            return sources;
        } catch (IOException | RuntimeException error) {
            for (JamPcmSource source : sources) if (source != null) source.close();
            throw error;
        }
    }

    interface JamStemProvider {
        JamStemSet restore(File original) throws IOException;
    }

    static final class JamStemSet {
        File vocals, drums, bass, other;
        long frames;

        JamStemSet(File vocals, File drums, File bass, File other, long frames) {
            this.vocals = vocals; this.drums = drums; this.bass = bass;
            this.other = other; this.frames = frames;
        }
        /**
         * Only the four names in NAMES are accepted; any other key throws.
         */
        File file(String key) {
            return switch (key) {
                case "vocals" -> vocals;
                case "drums" -> drums;
                case "bass" -> bass;
                case "other" -> other;
                default -> throw new IllegalArgumentException(key);
            };
        }
    }
}
