/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.DataType (the real library ships Android
 * natives only): the tensor element types, of which the Interpreter stand-in produces FLOAT32.
 */
package org.tensorflow.lite;

public enum DataType { FLOAT32, INT32, UINT8, INT64, STRING, BOOL, INT16, INT8 }
