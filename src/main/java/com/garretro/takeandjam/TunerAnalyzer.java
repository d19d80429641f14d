/*
 * Turns a 48 kHz mono 16-bit sample stream into tuner readings. append stores samples in a ring
 * buffer and, every 1920 samples (40 ms), runs one hop: it detects note attacks, estimates pitch
 * with TunerCore over a short or long window, and passes the result to track. track checks the
 * estimate against a learned noise floor and other thresholds, then smooths it with Smoother. It
 * picks a target note, either the selected string or the nearest tuning note, and feeds the cents
 * offset to Confirmation, which decides when a string counts as tuned.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TunerAnalyzer {
    final int instrument;
    final int tuning;
    /**
     * Used as the frequency of MIDI note 69 when converting Hz to a note number, and passed to
     * TunerCore.frequency for target pitches.
     */
    final int reference;
    /**
     * A note number to tune against; any negative value makes track choose the nearest tuning note
     * instead.
     */
    private int selected;
    /**
     * Holds the last 18432 samples (384 ms) scaled to [-1, 1), indexed by total modulo the length.
     */
    private final double[] ring = new double[18432];
    /**
     * Count of every sample appended so far; hop times and the onset position are measured in it.
     */
    private long total;
    /**
     * Time in seconds of the last credible reading; starting at -10 means nothing counts as held
     * at start.
     */
    private double lastCredible = -10;
    /**
     * Running noise-floor RMS, learned from quiet hops and never allowed below 0.00003.
     */
    private double noise = 0.00003;
    private double previousLevel, previousEdge;
    private int hop;
    /**
     * Sample index where the hop containing the latest attack began.
     */
    private long onset;
    /**
     * anchor is the median of three consistent, confident estimates; anchorLevel is the loudest
     * level seen while it was set.
     */
    private double anchor, anchorLevel;
    private final ArrayList<Double> anchorHistory = new ArrayList<>();
    private final ArrayList<Observation> quiet = new ArrayList<>();
    private final ArrayList<Observation> candidates = new ArrayList<>();
    /**
     * Cents offsets from the target over the last 120 ms; Confirmation receives their median.
     */
    private final ArrayList<Observation> evidence = new ArrayList<>();
    private Smoother smoother = new Smoother();
    private final Confirmation confirmation = new Confirmation();
    /**
     * proposed is a target change in automatic mode that has not yet persisted long enough to be
     * adopted.
     */
    private int target = -1, proposed = -1;
    private double proposedSince;
    private double lastHz;

    TunerAnalyzer(int instrument, int tuning, int reference, int selected) {
        this.instrument = instrument;
        this.tuning = tuning;
        this.reference = reference;
        this.selected = selected;
    }

    /**
     * Drops the current target and per-target evidence so the next credible reading starts fresh
     * on the new string.
     */
    void select(int selectedString) {
        selected = selectedString;
        target = -1;
        proposed = -1;
        evidence.clear();
        smoother = new Smoother();
    }

    /**
     * Returns one Reading per completed 1920-sample hop, so a call that does not complete a hop
     * returns an empty list.
     */
    ArrayList<Reading> append(short[] samples, int count) {
        ArrayList<Reading> readings = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ring[(int) ((total++) % ring.length)] = samples[i] / 32768.0;
            hop++;
            if (hop < 1920) continue;
            hop = 0;
            // Time of the end of this hop; hops are 1920 / 48000 = 0.04 s apart.
            double time = total / 48000.0;
            double[] step = window(1920);
            double energy = 0, edge = 0;
            for (int j = 0; j < step.length; j++) {
                energy += step[j] * step[j];
                // Sum of squared first differences, which weights high-frequency content and so
                // rises sharply on a pluck.
                if (j > 0) edge += Math.pow(step[j] - step[j - 1], 2);
            }
            double level = Math.sqrt(energy / step.length);
            double edgeLevel = Math.sqrt(edge / step.length);
            // A new attack: level and high-frequency content jump against the previous hop.
            boolean onsetNow = level > 0.00005 && ((level > previousLevel * 1.8 && edgeLevel > previousEdge * 1.2)
                    || (level > previousLevel * 1.12 && edgeLevel > previousEdge * 1.7));
            previousLevel = level;
            previousEdge = edgeLevel;
            if (onsetNow) {
                // An attack resets every per-note state so smoothing, candidates and confirmation
                // from the previous note do not carry over.
                onset = total - 1920;
                smoother = new Smoother();
                confirmation.rearm();
                evidence.clear();
                candidates.clear();
                anchor = 0;
                anchorHistory.clear();
                anchorLevel = level;
            }
            // The short window is 9216 samples (192 ms) and is only analysed once that many
            // samples exist.
            TunerCore.Estimate estimate = total >= 9216 ? TunerCore.detect(window(9216), 48000) : null;
            double uncertainty = estimate == null ? Double.POSITIVE_INFINITY : estimate.uncertainty;
            int duration = 9216;
            // The 384 ms window is used only when it lies wholly after the onset, so it never
            // mixes two notes.
            if (total >= 18432 && total - 18432 >= onset) {
                TunerCore.Estimate longEstimate = TunerCore.detect(window(18432), 48000);
                if (estimate != null && longEstimate != null) {
                    double difference = Math.abs(TunerCore.cents(estimate.frequency, longEstimate.frequency));
                    // When the windows agree, the long one wins, but its uncertainty is raised to
                    // at least a quarter of the disagreement, e.g. 20 cents gives 5.
                    if (difference < 25) {
                        estimate = longEstimate;
                        duration = 18432;
                        uncertainty = Math.max(longEstimate.uncertainty, difference * 0.25);
                    } else uncertainty = Math.max(uncertainty, 6);
                } else if (longEstimate != null) {
                    estimate = longEstimate;
                    duration = 18432;
                    uncertainty = Math.max(longEstimate.uncertainty, 3);
                }
            } else if (estimate != null && estimate.frequency < 120) uncertainty = Math.max(uncertainty, 3);

            // While the note decays, drop estimates that jump to a harmonic of the anchored pitch.
            if (estimate != null && anchor > 0 && level < anchorLevel * 0.65) {
                // octave is the ratio taken as at least 1 in either direction: with anchor 110 Hz,
                // an estimate of 330 Hz or 36.7 Hz gives 3, and it is dropped when within 45 cents
                // of that whole multiple.
                double ratio = estimate.frequency / anchor, octave = Math.max(ratio, anchor / estimate.frequency);
                int power = (int) Math.round(octave);
                if (power >= 2 && power <= 4 && Math.abs(TunerCore.cents(octave, power)) < 45)
                    estimate = null;
            }
            // Only estimates with uncertainty 1.5 or less build the anchor; a step of more than 15
            // cents from the previous one restarts the history.
            if (estimate != null && uncertainty <= 1.5) {
                if (!anchorHistory.isEmpty() && Math.abs(TunerCore.cents(estimate.frequency,
                        anchorHistory.get(anchorHistory.size() - 1))) > 15) anchorHistory.clear();
                anchorHistory.add(estimate.frequency);
                if (anchorHistory.size() > 3) anchorHistory.remove(0);
                if (anchorHistory.size() == 3) {
                    anchor = median(anchorHistory);
                    anchorLevel = Math.max(anchorLevel, level);
                }
            }
            // The anchor is forgotten once 0.35 s pass with no credible reading and no estimate.
            if (time - lastCredible > 0.35 && estimate == null) {
                anchor = 0;
                anchorHistory.clear();
            }
            // filled is true only when the analysed window starts at or after the onset.
            readings.add(track(estimate, uncertainty, level, time, total - duration >= onset));
        }
        return readings;
    }

    private double[] window(int length) {
        double[] result = new double[length];
        for (int i = 0; i < length; i++) result[i] = ring[(int) ((total - length + i) % ring.length)];
        return result;
    }

    /**
     * Always returns a Reading carrying the current target and completed set; frequency and cents
     * are filled only when the estimate passes every gate and the smoother yields a value.
     */
    private Reading track(TunerCore.Estimate estimate, double uncertainty, double level,
                          double time, boolean filled) {
        Reading reading = new Reading();
        reading.time = time;
        reading.target = target;
        reading.completed.addAll(confirmation.completed);
        // Within 0.35 s of a credible reading the gates loosen: noise margin 1.5 instead of 2.5,
        // clarity 0.65 instead of 0.9, and no harmonic count required.
        boolean held = time - lastCredible < 0.35;
        boolean credible = estimate != null && uncertainty <= 6
                && level > Math.max(0.00004, noise * (held ? 1.5 : 2.5))
                && estimate.support >= 0.8 && (held || estimate.harmonics >= 2) && filled;
        boolean firstCandidate = false;
        // For a fresh note, an estimate with clarity below 0.9 is still accepted once two earlier
        // credible estimates within 90 ms and 8 cents agree with it, i.e. the third in a row.
        if (estimate != null && credible && !held) {
            candidates.removeIf(old -> time - old.time > 0.090001
                    || Math.abs(TunerCore.cents(estimate.frequency, old.value)) > 8);
            firstCandidate = candidates.size() >= 2;
            candidates.add(new Observation(time, estimate.frequency, 0));
        } else if (!held) candidates.clear();
        // The rejection path clears any proposed switch, empties the smoother's pending jump, and
        // breaks the confirmation streak.
        if (estimate == null || !credible || (estimate.clarity < (held ? 0.65 : 0.9) && !firstCandidate)) {
            proposed = -1;
            smoother.accept(0, time);
            confirmation.update(target, null, time, 0.5, 1);
            boolean continuous = estimate != null && lastHz > 0
                    && Math.abs(TunerCore.cents(estimate.frequency, lastHz)) < 50;
            // Track the noise floor from quiet stretches well after the last note.
            if (!held && time - lastCredible > 1 && !(continuous && time - lastCredible < 3)
                    && time - onset / 48000.0 > 0.6) {
                quiet.add(new Observation(time, level, 0));
                quiet.removeIf(old -> time - old.time > 2);
                if (quiet.size() >= 5) {
                    ArrayList<Double> levels = new ArrayList<>();
                    for (Observation observation : quiet) levels.add(observation.value);
                    Collections.sort(levels);
                    // Uses the 20th percentile of the last 2 s: with 10 quiet levels, index 2, the
                    // third lowest.
                    noise = Math.max(0.00003, levels.get(levels.size() / 5));
                }
            }
            return reading;
        }
        lastCredible = time;
        lastHz = estimate.frequency;
        candidates.clear();
        // Returns 0 while the smoother is warming up or holding back an unconfirmed jump.
        double brought = smoother.accept(estimate.frequency, time);
        if (brought <= 0) {
            confirmation.update(target, null, time, 0.5, 1);
            return reading;
        }
        double midi = 69 + 12 * Math.log(brought / reference) / Math.log(2);
        int[] strings = TunerCore.notes(instrument, tuning);
        int nearest = selected;
        // In automatic mode the nearest tuning note wins; if the instrument has none, the rounded
        // MIDI note is used.
        if (nearest < 0) {
            nearest = (int) Math.round(midi);
            if (strings.length > 0) {
                nearest = strings[0];
                for (int candidate : strings)
                    if (Math.abs(candidate - midi) < Math.abs(nearest - midi)) nearest = candidate;
            }
        }
        // In automatic mode a new nearest note must persist for 80 ms (two hops) before replacing
        // the target; until then the reading keeps the old target and has no frequency.
        if (nearest != target && target >= 0 && selected < 0) {
            if (proposed != nearest) {
                proposed = nearest;
                proposedSince = time;
            }
            if (time - proposedSince < 0.079999999) {
                confirmation.update(target, null, time, 0.5, 1);
                return reading;
            }
        }
        if (nearest != target) {
            // Evidence is cleared on a target change because its offsets refer to the old note.
            evidence.clear();
            target = nearest;
        }
        proposed = -1;
        // Confirmation judges the raw estimate, while the displayed cents below use the smoothed
        // frequency.
        double remaining = TunerCore.cents(estimate.frequency, TunerCore.frequency(target, reference));
        evidence.add(new Observation(time, remaining, uncertainty));
        evidence.removeIf(old -> time - old.time > 0.120001);
        ArrayList<Double> errors = new ArrayList<>();
        for (Observation observation : evidence) errors.add(observation.uncertainty);
        // Confirmation needs at least two evidence points and gets the median offset and median
        // uncertainty.
        confirmation.update(target, evidence.size() >= 2 ? mid(evidence) : null,
                time, median(errors), estimate.clarity);
        reading.frequency = brought;
        reading.raw = estimate.frequency;
        reading.target = target;
        reading.cents = TunerCore.cents(brought, TunerCore.frequency(target, reference));
        reading.completed = new HashSet<>(confirmation.completed);
        // Also requiring the raw offset within 6.5 cents hides the confirmed flag as soon as the
        // pitch drifts. Confirmation itself only clears after 0.32 s beyond 8 cents.
        reading.confirmed = confirmation.chimed && Math.abs(remaining) <= 6.5;
        return reading;
    }

    /**
     * Returns 0 for an empty list; an even count averages the two middle values.
     */
    private static double median(List<Double> values) {
        if (values.isEmpty()) return 0;
        ArrayList<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        return sorted.size() % 2 == 1
                ? sorted.get(middle)
                : (sorted.get(middle - 1) + sorted.get(middle)) / 2;
    }

    private static double mid(List<Observation> values) {
        ArrayList<Double> result = new ArrayList<>();
        for (Observation value : values) result.add(value.value);
        return median(result);
    }

    /**
     * A hop without a usable pitch leaves frequency, raw and cents at 0.
     */
    static final class Reading {
        double frequency;
        double raw;
        double cents;
        int target = -1;
        boolean confirmed;
        double time;
        Set<Integer> completed = new HashSet<>();
    }

    /**
     * Smooths pitch in absolute cents. A robust line fit over the last 280 ms follows glides, and
     * an exponential blend over time suppresses jitter. Jumps over 25 cents are held back until
     * they prove stable.
     */
    private final static class Smoother {
        final ArrayList<Observation> recent = new ArrayList<>();
        final ArrayList<Observation> pending = new ArrayList<>();
        double value = Double.NaN, last = -1;

        double accept(double frequency, double time) {
            // A gap over 0.5 s, or time not moving forward, starts the smoother over.
            if (time - last > 0.5 || time <= last) {
                recent.clear();
                pending.clear();
                value = Double.NaN;
            }
            if (frequency <= 0) {
                pending.clear();
                return 0;
            }
            double cents = Math.log(frequency) * 1200 / Math.log(2);
            // A jump is only taken over once it has held steady for a few readings.
            if (!recent.isEmpty() && Math.abs(cents - recent.get(recent.size() - 1).value) > 25) {
                if (!pending.isEmpty() && (time - pending.get(pending.size() - 1).time > 0.06
                        || Math.abs(cents - pending.get(pending.size() - 1).value) > 10))
                    pending.clear();
                pending.add(new Observation(time, cents, 0));
                if (pending.size() < 3 || time - pending.get(0).time < 0.079999999) return 0;
                recent.clear();
                // The last pending point is left out here because it is added to recent just
                // below.
                recent.addAll(pending.subList(0, pending.size() - 1));
                pending.clear();
                value = Double.NaN;
            } else pending.clear();
            recent.add(new Observation(time, cents, 0));
            recent.removeIf(value -> time - value.time > 0.280001);
            // The blend step is the time since the last call clamped to 1 ms–0.5 s, or 40 ms on
            // the first call.
            double step = last < 0 ? 0.04 : Math.min(0.5, Math.max(0.001, time - last));
            last = time;
            // At least two points are needed before any output unless a previous value exists.
            if (recent.size() < 2 && Double.isNaN(value)) return 0;
            // Robust line fit: median level plus median pairwise slope.
            double level = mid(recent), sum = 0;
            ArrayList<Double> slopes = new ArrayList<>();
            for (int i = 0; i < recent.size(); i++) {
                sum += recent.get(i).time;
                for (int j = 0; j < i; j++) slopes.add((recent.get(i).value - recent.get(j).value)
                        / (recent.get(i).time - recent.get(j).time));
            }
            double anchorTime = sum / recent.size(), slope = median(slopes);
            ArrayList<Double> residuals = new ArrayList<>();
            for (Observation observation : recent)
                residuals.add(Math.abs(observation.value - level - slope * (observation.time - anchorTime)));
            // 1.4826 times the median absolute deviation estimates the standard deviation for
            // normally distributed data.
            double spread = 1.4826 * median(residuals);
            // The pitch counts as moving when the fitted slope over the window span exceeds 2.5
            // cents and 2.5 spreads; the level is then extrapolated to the current time.
            boolean moving = recent.size() >= 3
                    && Math.abs(slope) * (time - recent.get(0).time) > Math.max(2.5, spread * 2.5);
            if (moving) level += slope * (time - anchorTime);
            // With a 40 ms step this moves 18% of the way to the new level when steady and 74%
            // when moving.
            if (!Double.isNaN(value)) level = value
                    + (1 - Math.exp(-step / (moving ? 0.03 : 0.2))) * (level - value);
            value = level;
            return Math.pow(2, level / 1200);
        }
    }

    private record Observation(double time, double value, double uncertainty) {
    }

    /**
     * Decides when a target counts as tuned. It needs a continuous stretch near zero offset to
     * mark the note completed, and a longer stretch well off to unmark it. The 5–8 cent band
     * between the two in between is neutral.
     */
    private final static class Confirmation {
        final HashSet<Integer> completed = new HashSet<>();
        int target = -1, previous;
        double inside, outside, lastTime = -1, lastValid = -1, lastInside = -1, first = -1;
        boolean chimed;

        void rearm() {
            inside = outside = 0;
            previous = 0;
            first = lastInside = lastValid = lastTime = -1;
            chimed = false;
        }

        void update(int currentTarget, Double remaining, double time, double uncertainty,
                    double clarity) {
            if (target != currentTarget) {
                rearm();
                target = currentTarget;
            }
            double elapsed = lastTime < 0 ? 0 : time - lastTime;
            // The streak resets if updates are more than 120 ms apart, valid input lapsed that
            // long, or the in-tune run started over 0.6 s ago.
            if (elapsed < 0 || elapsed > 0.120001 || time - lastValid > 0.120001
                    || first >= 0 && time - first > 0.6) {
                inside = outside = 0;
                previous = 0;
                first = -1;
            }
            lastTime = time;
            // An invalid update breaks continuity, so the next valid one adds no elapsed time.
            if (remaining == null || !Double.isFinite(remaining) || !Double.isFinite(uncertainty)
                    || uncertainty > 2.5 || !Double.isFinite(clarity) || clarity < 0.8
                    || target < 0) {
                previous = 0;
                return;
            }
            if (lastInside >= 0 && time - lastInside > 0.120001) {
                inside = 0;
                first = -1;
            }
            lastValid = time;
            // Each update contributes at most 40 ms, one hop.
            elapsed = Math.min(0.04, Math.max(0, elapsed));
            // Time accrues only between consecutive in-tune updates, so with 40 ms hops six in a
            // row reach 0.2 s.
            if (Math.abs(remaining) <= 5) {
                lastInside = time;
                if (first < 0) first = time;
                if (previous == 1) inside += elapsed;
                previous = 1;
                outside = 0;
                if (inside >= 0.199999999 && !chimed) {
                    completed.add(target);
                    chimed = true;
                }
            } else if (Math.abs(remaining) > 8) {
                if (previous == -1) outside += elapsed;
                previous = -1;
                if (outside >= 0.319999999) {
                    completed.remove(target);
                    inside = 0;
                    first = -1;
                    chimed = false;
                }
            } else {
                previous = 0;
                outside = 0;
            }
        }
    }
}
