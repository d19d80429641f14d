/*
 * Scores voice presence in audio with a TensorFlow Lite YAMNet model loaded from the app assets.
 * Samples are resampled to 16 kHz and run through the interpreter, and each output row becomes a
 * Window. A window's confidence is the highest score among VOICE_CLASSES. scores then turns those
 * windows into a per-time confidence array. The instance owns the interpreter and must be closed.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

final class VoiceGate implements Closeable {
    private final Interpreter interpreter;
    /**
     * Minimum confidence for a window or score to count as voiced.
     */
    static final double THRESHOLD = 0.15;
    static final int MODEL_RATE = 16000;
    /**
     * Shorter inputs are zero-padded to this length, about 0.975 s at 16 kHz, so the model always
     * yields at least one window.
     */
    static final int MIN_SAMPLES = 15600;
    /**
     * Consecutive windows start 7680/16000 = 0.48 s apart. Each spans 0.96 s, so neighbours
     * overlap by half.
     */
    static final int FRAME_HOP = 7680;

    static final class Window {
        final double start;
        final double end;
        final double confidence;

        Window(double start, double end, double confidence) {
            this.start = start;
            this.end = end;
            this.confidence = confidence;
        }
    }

    /**
     * Memory-maps just the model's region of the asset file. Any load or native-library error is
     * reported as a StemCore.Failure.
     */
    VoiceGate(Context context) throws IOException {
        try (AssetFileDescriptor asset = context.getAssets().openFd("voice/yamnet.tflite");
             FileInputStream input = asset.createInputStream()) {
            MappedByteBuffer model = input.getChannel().map(FileChannel.MapMode.READ_ONLY,
                    asset.getStartOffset(), asset.getLength());
            Interpreter.Options options = new Interpreter.Options()
                    .setNumThreads(2)
                    .setUseXNNPACK(true);
            interpreter = new Interpreter(model, options);
        } catch (IOException | RuntimeException | LinkageError ex) {
            throw new StemCore.Failure("人声识别模型加载失败，请重试。");
        }
    }

    // Polyphase windowed-sinc resampling from 44.1 kHz to the model rate (160/441).
    static float[] resample(float[] samples) {
        // Each of the 160 phases has its own 192-tap Hamming-windowed sinc. Every phase is
        // normalized to a unit sum so that a constant input passes through unchanged.
        final int FILTER = 192;
        final int PHASES = 160;
        double[][] coefficients = new double[PHASES][FILTER];
        double cutoff = 0.34467120181405897;
        for (int phase = 0; phase < PHASES; phase++) {
            // The fractional input offset for output index i is (i*441 mod 160)/160. For i = 1,
            // the position is 2.75625, so phase 1 has fraction 121/160.
            double fraction = phase * 441 % PHASES / (double) PHASES;
            double sum = 0;
            for (int tap = 0; tap < FILTER; tap++) {
                double distance = tap - (FILTER / 2 - 1) - fraction;
                double scaled = cutoff * distance;
                double sinc = Math.abs(scaled) < 1.0e-12
                        ? 1.0 : Math.sin(scaled * Math.PI) / (scaled * Math.PI);
                double hamming = Math.cos(distance * Math.PI / (FILTER / 2)) * 0.46 + 0.54;
                coefficients[phase][tap] = sinc * hamming;
                sum += coefficients[phase][tap];
            }
            for (int tap = 0; tap < FILTER; tap++) coefficients[phase][tap] /= sum;
        }
        // The output length is floored, so 44100 input samples give exactly 16000.
        float[] resampled = new float[(int) (samples.length * 160L / 441L)];
        for (int index = 0; index < resampled.length; index++) {
            int position = (int) (index * 441L / PHASES);
            int base = position - (FILTER / 2 - 1);
            double[] coefficient = coefficients[index % PHASES];
            double sum = 0;
            // Interior outputs take the fast path. Near either end, taps that fall outside the
            // input are treated as zero.
            if (base >= 0 && base + FILTER <= samples.length) {
                for (int tap = 0; tap < FILTER; tap++) sum += samples[base + tap] * coefficient[tap];
            } else {
                for (int tap = 0; tap < FILTER; tap++) {
                    int input = base + tap;
                    if (input >= 0 && input < samples.length) sum += samples[input] * coefficient[tap];
                }
            }
            resampled[index] = (float) sum;
        }
        return resampled;
    }

    List<Window> analyze(float[] samples, StemCore.Cancel cancelled) throws IOException {
        // Cancellation is checked before and after inference only, because the interpreter call
        // itself is not interruptible.
        if (cancelled.isCancelled()) throw new StemCore.Cancelled();
        float[] input = resample(samples);
        if (input.length < MIN_SAMPLES) input = Arrays.copyOf(input, MIN_SAMPLES);
        try {
            // The input tensor is resized to the actual sample count on every call, so one
            // interpreter serves inputs of any length.
            interpreter.resizeInput(0, new int[]{input.length}, true);
            interpreter.runForMultipleInputsOutputs(
                    new Object[]{FloatBuffer.wrap(input)}, Collections.emptyMap());
            Tensor output = interpreter.getOutputTensor(0);
            int[] shape = output.shape();
            // YAMNet emits 521 class scores per window.
            if (output.dataType() != DataType.FLOAT32
                    || shape.length != 2 || shape[1] != 521) {
                throw new StemCore.Failure("人声识别模型输出格式不兼容。");
            }
            FloatBuffer scores = output.asReadOnlyBuffer().asFloatBuffer();
            ArrayList<Window> windows = new ArrayList<>(shape[0]);
            for (int row = 0; row < shape[0]; row++) {
                double confidence = 0;
                for (int cls : VOICE_CLASSES) {
                    confidence = Math.max(confidence, scores.get(row * shape[1] + cls));
                }
                // Row r covers r*0.48 s to r*0.48+0.96 s. For example, row 3 spans 1.44 s to 2.40
                // s.
                double start = (double) row * FRAME_HOP / MODEL_RATE;
                windows.add(new Window(start, start + 0.96, confidence));
            }
            if (cancelled.isCancelled()) throw new StemCore.Cancelled();
            return windows;
        } catch (RuntimeException | LinkageError ex) {
            throw new StemCore.Failure("人声识别模型运行失败，请重试。");
        }
    }

    /**
     * Returns, for each time, the highest confidence among windows with start <= t < end, or 0 if
     * none covers it. The times must be non-decreasing, because windows dropped once are never
     * added back.
     */
    static double[] scores(double[] times, List<Window> windows) {
        List<Window> sorted = new ArrayList<>(windows);
        sorted.sort((left, right) -> Double.compare(left.start, right.start));
        ArrayList<Window> candidates = new ArrayList<>();
        double[] output = new double[times.length];
        int next = 0;
        for (int index = 0; index < times.length; index++) {
            while (next < sorted.size() && sorted.get(next).start <= times[index]) {
                candidates.add(sorted.get(next++));
            }
            double time = times[index];
            candidates.removeIf(window -> window.end <= time);
            double best = 0;
            for (Window window : candidates) best = Math.max(best, window.confidence);
            output[index] = best;
        }
        return output;
    }

    @Override
    public void close() {
        interpreter.close();
    }

    /**
     * Model output class indices whose maximum score counts as voice confidence.
     */
    static final int[] VOICE_CLASSES = {
            0, 1, 2, 3, 4, 24, 25, 26, 27, 28, 29, 31, 32, 249, 250, 266
    };
}
