/*
 * Turns audio into per-quarter-second strengths for 88 notes and derives pitch-class profiles and
 * single guide notes from them. decimate halves the sample count with a windowed-sinc low-pass
 * filter. analyze slides a fixed-length window over that signal, feeds each non-silent window to a
 * Model and averages the returned frame scores into quarter-second bins. merge reads those bins
 * alongside caller-supplied chord and envelope lists.
 */
package com.garretro.takeandjam;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

final class BasicPitchCore {
  static final int RATE = 22050, FRAMES = 172, NOTES = 88, PADDING = 3840;
  static final int WINDOW = 43844, HOP = 36164;

  interface Model {
    float[] infer(float[] input) throws Exception;
  }

  interface Progress {
    void update(double progress);
  }

  static float[] decimate(float[] input) {
    final int radius = 15;
    double[] kernel = new double[radius * 2 + 1];
    double sum = 0;
    // Hamming-windowed sinc low-pass kernel.
    for (int index = -radius; index <= radius; index++) {
      // Index 0 takes a fixed centre value, which avoids a division by zero.
      double sinc = index == 0 ? 0.45351473922902497
          : Math.sin(1.4247585730565955 * index) / (Math.PI * index);
      double window = 0.54 + 0.46 * Math.cos(Math.PI * index / (radius + 1));
      sum += kernel[index + radius] = sinc * window;
    }
    for (int index = 0; index < kernel.length; index++) {
      kernel[index] /= sum;
    }
    // Every second input sample is a centre: 5 samples give outputs at 0, 2 and 4, so (5 + 1) / 2
    // = 3. Taps past either end count as zero.
    float[] output = new float[(input.length + 1) / 2];
    for (int out = 0; out < output.length; out++) {
      double value = 0;
      int center = out * 2;
      for (int tap = 0; tap < kernel.length; tap++) {
        int source = center + tap - radius;
        if (source >= 0 && source < input.length) {
          value += input[source] * kernel[tap];
        }
      }
      output[out] = (float) value;
    }
    return output;
  }

  static double[][] analyze(float[] decimated, double seconds, Model model, Progress progress,
      VocalDsp.Guard guard) throws Exception {
    // One bin per quarter second, rounded up: 10.1 s gives ceil(40.4) = 41 bins.
    int frameCount = (int) Math.ceil(seconds * 4.0);
    double[][] values = new double[frameCount][NOTES];
    int[] counts = new int[frameCount];
    float[] window = new float[WINDOW];
    for (long index = 0; ; index++) {
      long start = index * HOP;
      // Each window begins PADDING samples before its hop start, so window 1 starts at sample
      // 32324 and window 0 starts in zero padding.
      long beginSeconds = start - PADDING;
      if (start / (double) RATE >= seconds) {
        break;
      }
      guard.check();
      boolean active = false;
      for (int sample = 0; sample < WINDOW; sample++) {
        long source = beginSeconds + sample;
        float value = source >= 0 && source < decimated.length ? decimated[(int) source] : 0f;
        window[sample] = value;
        // A window whose samples all stay within ±0.001 skips inference and adds nothing.
        active |= Math.abs(value) > 0.001;
      }
      if (active) {
        float[] frames = model.infer(window);
        if (frames.length != FRAMES * NOTES) {
          throw new IOException("Basic Pitch output shape");
        }
        // The 15 frames at each edge are dropped; frame 15 of window 0 sits at (−3840 + 15 × 256)
        // / 22050 = 0 s.
        for (int frame = 15; frame < FRAMES - 15; frame++) {
          double time = (beginSeconds + frame * 256L) / (double) RATE;
          if (time < 0 || time >= seconds) {
            continue;
          }
          // Clamping keeps a time just under the end inside the last bin; 1.3 s lands in bin 5.
          int target = Math.min(frameCount - 1, (int) (time * 4.0));
          for (int note = 0; note < NOTES; note++) {
            double value = frames[frame * NOTES + note];
            if (!Double.isFinite(value)) {
              throw new IOException("Basic Pitch output value");
            }
            values[target][note] += Math.max(0, Math.min(1, value));
          }
          counts[target]++;
        }
      }
      if (progress != null) {
        progress.update(Math.min(1, Math.max(0, (start + HOP - PADDING) / (double) RATE
            / seconds)));
      }
    }
    for (int frame = 0; frame < frameCount; frame++) {
      for (int note = 0; note < NOTES; note++) {
        values[frame][note] /= Math.max(1, counts[frame]);
      }
    }
    return values;
  }

  static int[] merge(double[][] values, List<double[]> chords, List<double[]> envelope) {
    int[] guides = new int[chords.size()];
    Arrays.fill(guides, -1);
    for (int index = 0; index < chords.size() && index < values.length; index++) {
      // The negation makes a NaN envelope value also skip the bin, leaving its guide at -1 and its
      // chord entry unchanged.
      if (!(envelope.get(index)[2] > 0.001)) {
        continue;
      }
      double[] bins = new double[12];
      for (int note = 0; note < NOTES; note++) {
        if (values[index][note] >= 0.3) {
          // Adding 21 maps index 0 to note number 21, as the guide below does, so scores of 0.3 or
          // more fold into 12 pitch classes.
          bins[(note + 21) % 12] += values[index][note];
        }
      }
      double magnitude = 0;
      for (double value : bins) {
        magnitude += value * value;
      }
      magnitude = Math.sqrt(magnitude);
      if (magnitude > 0) {
        for (int bin = 0; bin < 12; bin++) {
          bins[bin] /= magnitude;
        }
        chords.set(index, bins);
      }
      int strongest = 7;
      int runnerUp = -1;
      // Only indices 7 to 34, which are note numbers 28 to 55, compete for the guide.
      for (int note = 7; note <= 34; note++) {
        if (values[index][note] > values[index][strongest]) {
          strongest = note;
        }
      }
      for (int note = 7; note <= 34; note++) {
        if (note != strongest && (runnerUp < 0
            || values[index][note] > values[index][runnerUp])) {
          runnerUp = note;
        }
      }
      // The winner must reach 0.3 and beat the runner-up by 30%: 0.6 against 0.5 fails because 0.5
      // × 1.3 = 0.65.
      if (values[index][strongest] >= 0.3
          && values[index][strongest] > values[index][runnerUp] * 1.3) {
        guides[index] = strongest + 21;
      }
    }
    return guides;
  }

  private BasicPitchCore() {
  }
}
