package com.garretro.takeandjam;

/**
 * Random-access mono float PCM at 44.1 kHz. read zero-fills frames outside [0, frames) and may be
 * called repeatedly; close is idempotent and reads after close give silence.
 */
interface JamPcmSource extends AutoCloseable {
    long frames();

    void read(long frame, float[] out, int offset, int count);

    @Override
    void close();
}
