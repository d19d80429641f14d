/*
 * Runs a stem-separation ONNX model from a file, turning a stereo mix segment into four stereo
 * stems, and lets another thread cancel a run. The constructor sets caller-chosen intra-op
 * threads, one inter-op thread, no graph optimization and no arena or memory-pattern allocation.
 * It also creates one RunOptions object that every infer call shares. terminate sets a volatile
 * flag and asks that RunOptions to abort. infer checks the flag before starting and again after a
 * runtime error, so a cancelled run surfaces as StemCore.Cancelled rather than Failure. A direct
 * input buffer is reused across calls while the segment length stays the same.
 */
package com.garretro.takeandjam;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;

final class OrtStemModel implements StemCore.Model, Closeable {
    private final OrtEnvironment env;
    private final OrtSession session;
    private final OrtSession.RunOptions run;
    private FloatBuffer input;
    /**
     * Volatile so a terminate call from another thread is seen by the next infer check; it is
     * never reset, so cancellation is permanent for this instance.
     */
    private volatile boolean terminated;

    OrtStemModel(File file, int threads) throws IOException {
        AiResources.requireRuntime();
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions options = null;
        try {
            options = new OrtSession.SessionOptions();
            options.setIntraOpNumThreads(threads);
            options.setInterOpNumThreads(1);
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.NO_OPT);
            options.setCPUArenaAllocator(false);
            options.setMemoryPatternOptimization(false);
            env.setTelemetry(false);
            session = env.createSession(file.getPath(), options);
            run = new OrtSession.RunOptions();
        } catch (OrtException | RuntimeException | UnsatisfiedLinkError e) {
            throw new StemCore.Failure("分轨模型加载失败，请重试。");
        } finally {
            if (options != null) options.close();
        }
    }

    void terminate() {
        terminated = true;
        try {
            // Aborts any run in progress that was started with these shared options.
            run.setTerminate(true);
        } catch (OrtException ignored) {
        }
    }

    @Override
    public void infer(float[] segment, float[] output, int samples) throws IOException {
        if (terminated) throw new StemCore.Cancelled();
        // Reallocated only when the length changes, at 4 bytes per float in native byte order.
        if (input == null || input.capacity() != segment.length) {
            input = ByteBuffer.allocateDirect(segment.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) input).clear();
        input.put(segment);
        ((Buffer) input).rewind();
        // The [1,2,samples] shape means segment is read as two channel rows, so its length must be
        // 2 × samples.
        try (OnnxTensor tensor = OnnxTensor.createTensor(env, input, new long[] {1, 2, samples});
             OrtSession.Result result = session.run(Collections.singletonMap("mix", tensor), run)) {
            OnnxTensor stems = (OnnxTensor) result.get("stems")
                    .orElseThrow(() -> new StemCore.Failure("分轨模型输出格式不兼容。"));
            long[] shape = stems.getInfo().getShape();
            // The output must be [1,4,2,samples]; for example, samples = 44100 requires
            // output.length = 352800.
            if (shape.length != 4 || shape[0] != 1 || shape[1] != 4
                    || shape[2] != 2 || shape[3] != samples) {
                throw new StemCore.Failure("分轨模型输出格式不兼容。");
            }
            FloatBuffer buffer = stems.getFloatBuffer();
            if (buffer.remaining() != output.length) throw new StemCore.Failure("分轨模型输出格式不兼容。");
            buffer.get(output);
        } catch (OrtException e) {
            // A runtime error raised after terminate is treated as the abort and reported as
            // Cancelled.
            if (terminated) throw new StemCore.Cancelled();
            throw new StemCore.Failure("分轨模型运行失败，请重试。");
        }
    }

    @Override
    public void close() {
        run.close();
        try { session.close(); } catch (OrtException ignored) {}
    }
}
