/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Tensor (the real library ships Android natives
 * only): an output tensor of the Interpreter stand-in, float32 values in native byte order.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Tensor {
    private final int[] shape;
    private final float[] values;

    Tensor(int[] shape, float[] values) {
        this.shape = shape;
        this.values = values;
    }

    public int[] shape() { return shape.clone(); }

    public DataType dataType() { return DataType.FLOAT32; }

    public ByteBuffer asReadOnlyBuffer() {
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
        bytes.asFloatBuffer().put(values);
        return bytes.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }
}
