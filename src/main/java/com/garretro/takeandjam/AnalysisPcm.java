/*
 * Reads the analysis audio as mono floats, (L+R)/2 per frame: the raw 16-bit stereo PCM that
 * StemDecoder writes and the stem WAVs that StemCore writes (checked by StemCore.wavFrames, data
 * after the 44-byte header). The stream methods hand blocks to a Sink such as OnsetStream::add or
 * HarmonicStream::add; the read methods return the whole signal, one sample per frame, so a stem
 * and the raw decode of the same recording come back with equal lengths.
 */
package com.garretro.takeandjam;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class AnalysisPcm {
    interface Sink { void add(float[] samples, int length); }

    private AnalysisPcm() { }

    static void streamRaw(File raw, Sink sink, StemCore.Cancel cancel) throws IOException {
        stream(raw, 0, raw.length() / 4, sink, cancel);
    }

    static void streamWav(File wav, Sink sink, StemCore.Cancel cancel) throws IOException {
        stream(wav, StemCore.WavWriter.HEADER, StemCore.wavFrames(wav), sink, cancel);
    }

    static float[] readRawMono(File raw, StemCore.Cancel cancel) throws IOException {
        return read(raw, 0, raw.length() / 4, cancel);
    }

    static float[] readWavMono(File wav, StemCore.Cancel cancel) throws IOException {
        return read(wav, StemCore.WavWriter.HEADER, StemCore.wavFrames(wav), cancel);
    }

    private static float[] read(File file, long offset, long frames, StemCore.Cancel cancel) throws IOException {
        if (frames > Integer.MAX_VALUE) throw new StemCore.Failure("分析支持最长 60 分钟音频。");
        float[] mono = new float[(int) frames];
        int[] filled = {0};
        stream(file, offset, frames, (samples, length) -> {
            System.arraycopy(samples, 0, mono, filled[0], length);
            filled[0] += length;
        }, cancel);
        return mono;
    }

    private static void stream(File file, long offset, long frames, Sink sink, StemCore.Cancel cancel)
            throws IOException {
        byte[] bytes = new byte[65536];
        float[] samples = new float[bytes.length / 4];
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            if (input.skip(offset) != offset) throw new IOException("short pcm");
            for (long done = 0; done < frames; ) {
                if (cancel.isCancelled()) throw new StemCore.Cancelled();
                int count = (int) Math.min(samples.length, frames - done);
                int read = input.readNBytes(bytes, 0, count * 4);
                if (read != count * 4) throw new IOException("short pcm");
                for (int i = 0; i < count; i++) {
                    int at = i * 4;
                    short left = (short) ((bytes[at] & 0xff) | (bytes[at + 1] << 8));
                    short right = (short) ((bytes[at + 2] & 0xff) | (bytes[at + 3] << 8));
                    samples[i] = (left + right) / 65536f;
                }
                sink.add(samples, count);
                done += count;
            }
        }
    }
}
