/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (the real library ships Android
 * natives only, so it can't run here), with only the members VoiceGate calls. It does not read the
 * model: for the YAMNet sound classifier it takes 16 kHz mono samples and gives one row of 521
 * class scores per 0.96 s window every 0.48 s, as YAMNet does, scoring the speech and singing
 * classes VoiceGate reads by the window's loudness (RMS x 10, at most 1) and every other class 0.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    private static final int WINDOW = 15600, HOP = 7680, CLASSES = 521;
    private static final int[] VOICE = {0, 1, 2, 3, 4, 24, 25, 26, 27, 28, 29, 31, 32, 249, 250, 266};
    private Tensor output;

    public static final class Options {
        public Options setNumThreads(int threads) { return this; }

        public Options setUseXNNPACK(boolean use) { return this; }
    }

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null || model.capacity() == 0) throw new IllegalArgumentException("Model is empty");
    }

    public void resizeInput(int index, int[] dims, boolean strict) { }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        FloatBuffer input = ((FloatBuffer) inputs[0]).duplicate();
        float[] samples = new float[input.remaining()];
        input.get(samples);
        int rows = samples.length < WINDOW ? 1 : 1 + (samples.length - WINDOW) / HOP;
        float[] scores = new float[rows * CLASSES];
        for (int row = 0; row < rows; row++) {
            double sum = 0;
            int end = Math.min(samples.length, row * HOP + WINDOW);
            for (int i = row * HOP; i < end; i++) sum += samples[i] * samples[i];
            float voice = (float) Math.min(1, 10 * Math.sqrt(sum / WINDOW));
            for (int cls : VOICE) scores[row * CLASSES + cls] = voice;
        }
        output = new Tensor(new int[] {rows, CLASSES}, scores);
    }

    public Tensor getOutputTensor(int index) { return output; }

    @Override
    public void close() { }
}
