/*
 * Cleaned copy of a stems take's microphone track: a highpass against rumble and a gentle
 * compressor, run through JamVoiceStyle's biquad and compressor with no effects and no tail. The
 * chain keeps state, so samples are produced in order; a backward read rebuilds it and replays
 * from frame 0, as JamExporter.Styled does. The wrapped source is not closed here.
 */
package com.garretro.takeandjam;

final class StemsMicrophoneCleanup implements JamPcmSource {
    private static final int BLOCK = 8192;
    private static final JamVoiceStyleTable.Parameters CLEANUP = new JamVoiceStyleTable.Parameters(
            90d, new JamVoiceStyleTable.Band[0], new JamVoiceStyleTable.Compressor(-24d, 3d, 5d, 120d),
            null, null, 1d, 0d, 0d, 0d, 0d);
    private final JamPcmSource input;
    private final float[] block = new float[BLOCK];
    private JamVoiceStyle processor;
    private long next;
    private boolean closed;

    StemsMicrophoneCleanup(JamPcmSource input) {
        this.input = input;
        processor = new JamVoiceStyle(CLEANUP, 44100);
    }

    @Override
    public long frames() {
        return input.frames();
    }

    @Override
    public synchronized void read(long frame, float[] out, int offset, int count) {
        if (frame < next) {
            processor = new JamVoiceStyle(CLEANUP, 44100);
            next = 0;
        }
        java.util.Arrays.fill(out, offset, offset + count, 0f);
        if (closed) return;
        long end = Math.min(frame + count, frames());
        while (next < end) {
            int n = (int) Math.min(BLOCK, end - next);
            input.read(next, block, 0, n);
            for (int i = 0; i < n; i++) {
                float sample = (float) processor.process(block[i]);
                if (next + i >= frame) out[offset + (int) (next + i - frame)] = sample;
            }
            next += n;
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
