/*
 * Settles the tempo, key and grid offset for a recording, preferring recorder values, then library
 * values, then defaults. It also converts a duration into a bar count on that grid.
 */
package com.garretro.takeandjam;

final class RecordingTempoKey {
  static final double DEFAULT_BPM = 100; final double quarterBpm; final boolean minor; final int tonic; final double gridOffsetSeconds;
  RecordingTempoKey(double quarterBpm, int tonic, boolean minor, double gridOffsetSeconds) { this.quarterBpm = quarterBpm; this.tonic = tonic; this.minor = minor; this.gridOffsetSeconds = gridOffsetSeconds; }
  static RecordingTempoKey resolve(double recorderBpm, int recorderTonic, boolean recorderMinor, double libraryBpm, int libraryTonic, boolean libraryMinor, double offsetSeconds) {
    double tempo = recorderBpm > 0 ? recorderBpm : libraryBpm;
    // A tempo outside 30–300 BPM or not finite falls back to 100. For example, a recorder value of
    // 0 and a library value of 400 give 100.
    if (Double.isNaN(tempo) || Double.isInfinite(tempo) || tempo < 30 || tempo > 300) tempo = DEFAULT_BPM;
    int tonic = recorderTonic; boolean minor = recorderMinor;
    // Tonic and mode are taken together from one source. If neither source has a tonic in 0–11,
    // the result is tonic 0, not minor.
    if (tonic < 0 || tonic > 11) {
      if (libraryTonic >= 0 && libraryTonic <= 11) { tonic = libraryTonic; minor = libraryMinor; }
      else { tonic = 0; minor = false; }
    }
    double offset = Double.isNaN(offsetSeconds) || Double.isInfinite(offsetSeconds) ? 0 : Math.max(0, offsetSeconds);
    return new RecordingTempoKey(tempo, tonic, minor, offset);
  }
  static VocalPattern.Meter jamMeter() { return VocalPattern.FOUR_FOUR; }
  static int bars(double seconds, double offsetSeconds, double quarterBpm, VocalPattern.Meter measure, int maximum) {
    // Invalid input returns 32 without applying maximum. Otherwise, 10 s at 120 BPM with no offset
    // is 20 quarters, or 240 ticks; with a 48-tick bar that gives 5 bars, clamped to the range 1
    // to maximum.
    if (Double.isNaN(seconds) || Double.isInfinite(seconds) || !(quarterBpm > 0) || measure.barTicks() <= 0) return 32;
    // quarter notes elapsed, at 12 ticks each, divided into bars
    return Math.min(maximum, Math.max(1, (int)Math.ceil(Math.max(0, seconds - offsetSeconds) * quarterBpm / 60.0 * 12.0 / measure.barTicks())));
  }

  int bars(double seconds, VocalPattern.Meter measure, int maximum) {
    return bars(seconds, gridOffsetSeconds, quarterBpm, measure, maximum);
  }
}
