/*
 * Loads the Basic Pitch note model from the app's assets and runs it through ONNX Runtime one
 * audio segment at a time. The constructor reads the whole asset into memory and builds a session
 * with two intra-op threads. infer wraps a segment as a [1,43844,1] tensor, checks that the note
 * output is [1,172,88] and returns it as one row-major array of 172 frames by 88 values. close
 * releases the session but leaves the shared environment open.
 */
package com.garretro.takeandjam;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Collections;

// Basic Pitch note model (assets/basicpitch/nmp.onnx): input [1,43844,1]
// -> note activations [1,172,88], flattened frame by frame.

final class OrtBasicPitch implements BasicPitchCore.Model, Closeable {
    static final String INPUT = "serving_default_input_2:0";
    static final String NOTE_OUTPUT = "StatefulPartitionedCall:1";

    private final OrtEnvironment env;
    private final OrtSession session;

    OrtBasicPitch(Context context) throws IOException {
        AiResources.requireRuntime();
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions options = null;
        try (InputStream in = context.getAssets().open("basicpitch/nmp.onnx")) {
            // The 300000-byte capacity is only a starting size; the stream grows as chunks are
            // appended.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(300000);
            byte[] buffer = new byte[65536];
            // Copies the asset in 64 KiB chunks until read signals end of stream with -1.
            for (;;) {
                int read = in.read(buffer);
                if (read == -1) break;
                bytes.write(buffer, 0, read);
            }
            options = new OrtSession.SessionOptions();
            options.setIntraOpNumThreads(2);
            env.setTelemetry(false);
            session = env.createSession(bytes.toByteArray(), options);
        } catch (OrtException | RuntimeException | UnsatisfiedLinkError e) {
            throw new StemCore.Failure("旋律模型加载失败，请重试。");
        } finally {
            // Runs whether or not session creation succeeded; options is still null only if the
            // failure came before they were created.
            if (options != null) options.close();
        }
    }

    @Override
    public float[] infer(float[] segment) throws IOException {
        // The fixed shape means segment must hold exactly 43844 samples for the tensor to describe
        // it.
        try (OnnxTensor input = OnnxTensor.createTensor(env, FloatBuffer.wrap(segment), new long[] {1, 43844, 1});
             OrtSession.Result result = session.run(Collections.singletonMap(INPUT, input))) {
            float[][][] activations = (float[][][]) ((OnnxValue) result.get(NOTE_OUTPUT)
                    .orElseThrow(() -> new IOException("Basic Pitch output"))).getValue();
            // Only the first frame's width is checked; the other 171 rows are assumed to match it.
            if (activations.length != 1 || activations[0].length != 172
                    || activations[0][0].length != 88) {
                throw new IOException("Basic Pitch output shape");
            }
            float[] flat = new float[172 * 88];
            for (int f = 0; f < 172; f++) {
                // Frame f fills flat[f*88 .. f*88+87]; for example, frame 2 lands at indices 176
                // to 263.
                System.arraycopy(activations[0][f], 0, flat, f * 88, 88);
            }
            return flat;
        } catch (OrtException e) {
            throw new StemCore.Failure("旋律模型运行失败，请重试。");
        }
    }

    @Override
    public void close() {
        try {
            session.close();
        } catch (OrtException ignored) {
        }
    }
}
