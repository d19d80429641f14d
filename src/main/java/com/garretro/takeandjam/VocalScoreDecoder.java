/*
 * Turns one recorded sung phrase, given as evenly spaced analysis frames with loudness, onset
 * strength, silence flags and pitch candidates, into a timed note pattern with key, tempo and
 * meter. decode runs the stages in a fixed order: validate the input, trace one smoothed pitch per
 * frame with a dynamic program, derive one or two tuning offsets, cut the phrase into a graph of
 * NOTE, REST and UNKNOWN segments, then search that graph once per major and minor tonic for the
 * cheapest key-weighted path. The cheapest few paths then go to rhythm, which fits segment
 * boundaries to a 12-ticks-per-beat grid over candidate tempos and origins with a second dynamic
 * program. The stages share no mutable state; each hands its result to the next, and long loops
 * call guard.check() so the work can be stopped.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Holds only static stages and their data holders; the private constructor keeps it from being
 * instantiated.
 */
final class VocalScoreDecoder {
    /**
     * NOTE edges carry a pitch, REST edges span only silent frames, and UNKNOWN edges cover
     * non-silent frames where no pitch was settled; decode sets a notice when an UNKNOWN edge
     * survives in the chosen path.
     */
    enum Kind { NOTE, REST, UNKNOWN }
    /**
     * Seconds between consecutive frames; validate requires this spacing, and graph and paths turn
     * frame counts into seconds with it.
     */
    static final double HOP = 0.010;
    static final double MAXIMUM_SECONDS = 180.0;
    /**
     * Set as the conversion notice in decode when the chosen path still holds an UNKNOWN edge.
     */
    static final String UNKNOWN_NOTICE = "部分发声未能确定音高，已保留所在时间位置。";
    /**
     * Weight per pitch class counted upward from the tonic, index 0 being the tonic itself; paths
     * uses these to reward notes on heavily weighted degrees and to pick the direction when an
     * out-of-scale note is moved by a semitone.
     */
    static final double[] MAJOR_PROFILE = {6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    static final double[] MINOR_PROFILE = {6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};

    /**
     * One pitch candidate of a frame: value in semitones (validate keeps it within 0..127),
     * strength within 0..1, and an integer source id whose change between frames costs extra in
     * trajectory.
     */
    static final class Pitch {
        double value;
        double strength;
        int source;
        Pitch(double value, double strength, int source) { this.value = value; this.strength = strength; this.source = source; }
    }

    /**
     * One analysis frame: time in seconds, rms loudness, a silence flag, onset strength (graph
     * counts values of at least 0.80 as onsets) and at most eight pitch candidates.
     */
    static final class Frame {
        double time;
        double rms;
        boolean silence;
        double onset;
        List<Pitch> pitches;
        Frame(double time, double rms, boolean silence, double onset, List<Pitch> pitches) {
            this.time = time; this.rms = rms; this.silence = silence; this.onset = onset; this.pitches = pitches;
        }
    }

    /**
     * A segment covering frames from start up to but not including end; pitch is null for REST and
     * UNKNOWN edges, and cost is the base cost set by graph before any key weighting.
     */
    static final class Edge {
        int start;
        int end;
        Kind kind;
        Integer pitch;
        double cost;
        Edge(int start, int end, Kind kind, Integer pitch, double cost) {
            this.start = start; this.end = end; this.kind = kind; this.pitch = pitch; this.cost = cost;
        }
        /**
         * Edges from graph are shared by the paths of every tonic, so code that changes an edge's
         * bounds or pitch works on a copy and leaves the shared edge intact.
         */
        Edge copy() { return new Edge(start, end, kind, pitch, cost); }
    }

    /**
     * A decoded pitch path for one key: tonic is a pitch class 0..11, cost is the key-weighted
     * path cost per second plus small tie-breaking terms, and tuning is the semitone offset the
     * graph was built with.
     */
    static final class Path {
        List<Edge> edges;
        int tonic;
        boolean minor;
        double cost;
        double tuning;
    }

    /**
     * Result of rhythm: notes in ticks, tempo in quarter beats per minute, origin as the recording
     * time of tick 0, end as the tick of the last boundary, pickup ticks before the first
     * downbeat, the meter, and the solver cost.
     */
    static final class Rhythm {
        List<VocalPattern.Note> notes;
        double bpm;
        double origin;
        int end;
        int pickup;
        VocalPattern.Meter meter;
        boolean downbeatKnown;
        double cost;
    }

    /**
     * A solver result: the cost averaged per boundary plus any tempo prior, and the chosen tick
     * for every boundary.
     */
    private static final class Solved {
        final double cost;
        final int[] ticks;

        Solved(double cost, int[] ticks) {
            this.cost = cost;
            this.ticks = ticks;
        }
    }

    /** Rounds half away from zero. */
    static long round(double value) {
        // Ties move away from zero on both sides: 2.5 gives 3 and -2.5 gives -3, whereas
        // Math.round(-2.5) gives -2.
        return (long) (value < 0 ? -Math.floor(-value + 0.5) : Math.floor(value + 0.5));
    }

    /**
     * Rejects malformed input before any decoding: at least one and at most 18,001 frames (180 s
     * of 10 ms hops plus one), a finite beat offset, a supported meter, and, only when the beat is
     * followed, a quarter tempo within 30..300.
     */
    static void validate(List<Frame> frames, VocalPattern.Grid beat) throws VocalPattern.Failure {
        boolean valid = !frames.isEmpty() && frames.size() <= 18_001
                && !Double.isNaN(beat.offsetSeconds) && !Double.isInfinite(beat.offsetSeconds)
                && VocalPattern.supported(beat.meter)
                && (!beat.followedBeat || beat.quarterBpm != null
                    && !beat.quarterBpm.isNaN()
                    && beat.quarterBpm >= 30 && beat.quarterBpm <= 300);
        // The loop condition includes valid, so scanning ends at the first frame that fails a
        // check.
        for (int index = 0; index < frames.size() && valid; index++) {
            Frame frame = frames.get(index);
            valid = finite(frame.time) && frame.time >= 0 && finite(frame.rms) && frame.rms >= 0
                    && finite(frame.onset) && frame.pitches.size() <= 8;
            // The checks are chained onto valid, so a single bad candidate invalidates its frame
            // even when the others pass.
            for (Pitch pitch : frame.pitches) {
                valid = valid
                        && finite(pitch.value) && pitch.value >= 0 && pitch.value <= 127
                        && finite(pitch.strength) && pitch.strength >= 0 && pitch.strength <= 1;
            }
            // Consecutive times must differ by HOP within 1 ms: times 0.00 and 0.01 pass, but a
            // dropped frame that leaves a 0.02 gap fails.
            if (valid && index > 0) {
                valid = Math.abs(frame.time - frames.get(index - 1).time - HOP) < 0.001;
            }
        }
        if (!valid) throw new VocalPattern.Failure("乐句数据无效，请重新录制。");
        // Beat times must be finite and strictly increasing, and downbeat flags, when given, must
        // pair index by index with them.
        if (beat.beatTimesInRecording != null) {
            double[] beats = beat.beatTimesInRecording;
            for (int index = 0; index < beats.length; index++) {
                if (!finite(beats[index]) || (index > 0 && beats[index] <= beats[index - 1])) {
                    throw new VocalPattern.Failure("乐句数据无效，请重新录制。");
                }
            }
            if (beat.downbeatFlags != null && beat.downbeatFlags.length != beats.length) {
                throw new VocalPattern.Failure("乐句数据无效，请重新录制。");
            }
        }
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Chooses at most one pitch per frame with a Viterbi search: the candidates of a frame are its
     * pitches of strength at least 0.55, unless it is silent. A step costs 0.10 per semitone
     * moved, capped at 0.24, plus 0.035 when the source id changes, and each choice adds 0.40 × (1
     * − strength). For example, a 2-semitone move within one source costs 0.20, while a 6-semitone
     * move costs the capped 0.24. A frame with no candidates breaks the chain, so each voiced run
     * is decoded on its own and unvoiced frames come back null.
     */
    static Double[] trajectory(List<Frame> frames, VocalDsp.Guard guard) throws Exception {
        int count = frames.size();
        List<List<Pitch>> candidates = new ArrayList<>(count);
        List<double[]> costs = new ArrayList<>(count);
        List<int[]> backs = new ArrayList<>(count);
        final double switchWeight = 0.10;
        final double changeCap = 0.24;
        final double sourceChange = 0.035;
        final double missingVoiced = 0.40;
        final double minimumStrength = 0.55;
        for (int index = 0; index < count; index++) {
            if (index % 100 == 0) guard.check();
            Frame frame = frames.get(index);
            List<Pitch> current = new ArrayList<>();
            if (!frame.silence) {
                for (Pitch pitch : frame.pitches) {
                    if (pitch.strength >= minimumStrength) current.add(pitch);
                }
            }
            candidates.add(current);
            double[] costRow = new double[current.size()];
            int[] backRow = new int[current.size()];
            for (int candidate = 0; candidate < current.size(); candidate++) {
                // Without a voiced predecessor the path starts fresh at zero cost.
                double best = 0.0;
                int bestPrevious = -1;
                Pitch pitch = current.get(candidate);
                // Only a previous frame that had candidates is linked; otherwise best stays 0 and
                // the back pointer stays -1, which marks where backtracking ends for this run.
                if (index > 0 && costs.get(index - 1).length > 0) {
                    best = Double.POSITIVE_INFINITY;
                    List<Pitch> previous = candidates.get(index - 1);
                    for (int old = 0; old < previous.size(); old++) {
                        Pitch before = previous.get(old);
                        double movement = Math.abs(pitch.value - before.value) * switchWeight;
                        double transition = Math.min(changeCap, movement)
                                + (pitch.source == before.source ? 0.0 : sourceChange);
                        double candidateCost = costs.get(index - 1)[old] + transition;
                        if (candidateCost < best) {
                            best = candidateCost;
                            bestPrevious = old;
                        }
                    }
                }
                costRow[candidate] = best + missingVoiced * (1.0 - pitch.strength);
                backRow[candidate] = bestPrevious;
            }
            // Subtracting the same minimum from every entry of a row leaves later choices
            // unchanged and keeps the sums from growing over long voiced runs.
            double floor = Double.POSITIVE_INFINITY;
            for (double value : costRow) floor = Math.min(floor, value);
            if (costRow.length > 0) {
                for (int item = 0; item < costRow.length; item++) costRow[item] -= floor;
            }
            costs.add(costRow);
            backs.add(backRow);
        }
        // Backtracks voiced runs from the end: it takes the cheapest candidate of the last frame
        // that has candidates, follows back pointers until the run's start (-1), then keeps
        // searching earlier frames for the next run.
        Double[] selected = new Double[count];
        int last = count - 1;
        while (last >= 0) {
            if (costs.get(last).length == 0) { last--; continue; }
            int best = 0;
            for (int candidate = 1; candidate < costs.get(last).length; candidate++) {
                if (costs.get(last)[candidate] < costs.get(last)[best]) best = candidate;
            }
            int candidate = best;
            while (last >= 0) {
                selected[last] = candidates.get(last).get(candidate).value;
                candidate = backs.get(last)[candidate];
                last--;
                if (candidate < 0) break;
            }
        }
        // A median over up to three neighbours on each side, stopping at silence or an unset
        // frame, so a one-frame spike is removed: values 60.0, 60.1 and 67.0 give 60.1. For an
        // even-sized window the upper middle value is taken.
        Double[] smoothed = new Double[count];
        for (int index = 0; index < count; index++) {
            if (selected[index] == null) continue;
            List<Double> window = new ArrayList<>();
            window.add(selected[index]);
            for (int direction = -1; direction <= 1; direction += 2) {
                for (int shift = 1; shift <= 3; shift++) {
                    int neighbor = index + direction * shift;
                    if (neighbor < 0 || neighbor >= count || frames.get(neighbor).silence
                            || selected[neighbor] == null) break;
                    window.add(selected[neighbor]);
                }
            }
            Collections.sort(window);
            smoothed[index] = window.get(window.size() / 2);
        }
        return smoothed;
    }

    /**
     * Looks for a global pitch offset from stable frames, those within 0.25 semitone of the value
     * three frames earlier; with fewer than 40 such frames only 0.0 is returned. Each offset from
     * -0.50 to +0.45 in 0.05 steps is scored by the best of 12 rotations of the VocalPattern.SCALE
     * degrees, using the mean squared distance to the nearest degree capped at 0.25, plus 0.004 ×
     * |offset|. At most two offsets come back: the best, and the first runner-up in score order
     * that lies 0.15 to 0.85 away and scores within 15% of it.
     */
    static List<Double> tuningCandidates(Double[] trajectory) {
        ArrayList<Double> stable = new ArrayList<>();
        for (int index = 3; index < trajectory.length; index++) {
            Double value = trajectory[index];
            Double old = trajectory[index - 3];
            if (value != null && old != null && Math.abs(value - old) < 0.25) stable.add(value);
        }
        if (stable.size() < 40) return Arrays.asList(0.0);
        double[][] scores = new double[20][];
        for (int offset = -10; offset < 10; offset++) {
            double tuning = offset * 0.05;
            double best = Double.POSITIVE_INFINITY;
            for (int root = 0; root < 12; root++) {
                double[] scale = new double[7];
                for (int index = 0; index < 7; index++) {
                    scale[index] = (VocalPattern.SCALE[index] + root) % 12;
                }
                double total = 0.0;
                for (double value : stable) {
                    // Java's % keeps the sign of the dividend, so negative results are moved up by
                    // 12: -0.3 becomes 11.7.
                    double folded = (value - tuning) % 12.0;
                    if (folded < 0.0) folded += 12.0;
                    double minimum = 12.0;
                    for (double degree : scale) {
                        double distance = Math.abs(folded - degree);
                        // Distance is measured around the 12-step circle: 11.7 against degree 0 is
                        // 11.7 directly but 0.3 the other way, and 0.3 is kept.
                        minimum = Math.min(minimum, Math.min(distance, 12.0 - distance));
                    }
                    total += Math.min(0.25, minimum * minimum);
                }
                best = Math.min(best, total / stable.size());
            }
            scores[offset + 10] = new double[] { tuning, best + Math.abs(tuning) * 0.004 };
        }
        // Scores are sorted ascending, so scores[0] holds the best offset.
        Arrays.sort(scores, (first, second) -> Double.compare(first[1], second[1]));
        ArrayList<Double> result = new ArrayList<>();
        result.add(scores[0][0]);
        for (double[] candidate : scores) {
            double distance = Math.abs(candidate[0] - scores[0][0]);
            if (distance >= 0.15 && distance <= 0.85) {
                if (candidate[1] < scores[0][1] * 1.15) result.add(candidate[0]);
                // The loop ends at the first candidate inside the distance range whether or not it
                // was close enough in score, so a weaker one further down is never considered.
                break;
            }
        }
        return result;
    }

    /**
     * Builds a forward graph over frame indices from boundary points: changes of silence (forced),
     * onsets, held pitch changes and long unpitched runs (forced). From each point, edges reach up
     * to four following points but never across a forced point or over mixed silent and non-silent
     * frames. An all-silent span gives one REST edge, and any other span gives an UNKNOWN edge
     * plus NOTE edges for a few candidate pitches, each costed by how well the frames fit it.
     */
    @SuppressWarnings("unchecked")
    static List<Edge>[] graph(List<Frame> frames, Double[] trajectory, double tuning, VocalDsp.Guard guard)
            throws Exception {
        int count = frames.size();
        TreeSet<Integer> boundaries = new TreeSet<>(Arrays.asList(0, count));
        HashSet<Integer> forced = new HashSet<>();
        HashMap<Integer, Double> boundaryBonus = new HashMap<>();
        // A change of the silence state opens a new region and resets the pitch tracking, since an
        // anchor must not carry across silence.
        boolean boundarySilence = frames.get(0).silence;
        int lastOnset = -100;
        int run = 0;
        Double anchor = null;
        Integer pending = null;
        Integer settling = null;
        double settlingValue = 0.0;
        for (int index = 0; index < count; index++) {
            if (frames.get(index).silence != boundarySilence) {
                boundaries.add(index);
                forced.add(index);
                boundarySilence = frames.get(index).silence;
                run = index;
                anchor = null;
                pending = null;
                settling = null;
            }
            if (frames.get(index).silence) continue;
            // Onsets count only if at least 9 frames apart; the recorded bonus grows by 0.001 per
            // frame since the region start, capped at 0.08 (50 frames give 0.05), and is later
            // charged to NOTE edges that span this point.
            if (frames.get(index).onset >= 0.80 && index - lastOnset >= 9) {
                boundaries.add(index);
                boundaryBonus.put(index, Math.min(0.08, (index - run) * 0.001));
                // The trajectory value here may be null; the next voiced frame then sets the
                // anchor.
                anchor = trajectory[index];
                lastOnset = index;
                run = index;
                pending = null;
                settling = null;
            }
            Double value = trajectory[index];
            if (value == null) continue;
            if (anchor == null) {
                anchor = value;
                continue;
            }
            // A move of 0.75 semitone or more from the anchor starts a change. If the move lasts 8
            // frames, its first frame becomes a boundary even while the pitch is still wandering.
            // Settling restarts whenever the value drifts more than 0.6 from where it began. Once
            // a settled pitch has held for 5 frames, it becomes a boundary and the new anchor.
            if (Math.abs(value - anchor) >= 0.75) {
                if (pending == null) pending = index;
                if (index - pending >= 8) boundaries.add(pending);
                if (settling == null || Math.abs(value - settlingValue) > 0.6) {
                    settling = index;
                    settlingValue = value;
                }
                // Keep waiting until the new pitch has held for a few frames.
                if (index - settling < 5) continue;
                boundaries.add(settling);
                anchor = value;
                run = settling;
            } else {
                // Within the threshold the anchor follows slowly, 3% per frame, so a gradual glide
                // moves it without adding boundaries.
                anchor = anchor * 0.97 + value * 0.03;
            }
            // Reached after a return near the anchor or after a new anchor is accepted, so any
            // half-tracked change is dropped.
            pending = null;
            settling = null;
        }
        Integer missing = null;
        // The loop runs to count inclusive, so an unpitched run that reaches the last frame is
        // still closed.
        for (int index = 0; index <= count; index++) {
            boolean unknown = index < count && !frames.get(index).silence
                    && trajectory[index] == null;
            if (unknown) {
                if (missing == null) missing = index;
            } else if (missing != null) {
                // Non-silent frames with no trajectory value for 9 frames or more are fenced with
                // forced boundaries on both sides.
                if (index - missing >= 9) {
                    boundaries.add(missing);
                    boundaries.add(index);
                    forced.add(missing);
                    forced.add(index);
                }
                missing = null;
            }
        }
        int[] points = new int[boundaries.size()];
        int position = 0;
        for (int value : boundaries) points[position++] = value;
        // More than 3,000 points ends decoding with the invalid-data failure.
        if (points.length > 3_000) throw new VocalPattern.Failure("乐句数据无效，请重新录制。");
        // Slot i lists the edges that start at frame i; slot count exists so the end node can be
        // indexed, and it stays empty.
        List<Edge>[] graph = new List[count + 1];
        for (int index = 0; index <= count; index++) graph[index] = new ArrayList<>();
        for (int cut = 0; cut < points.length - 1; cut++) {
            guard.check();
            int start = points[cut];
            for (int next = cut + 1; next <= Math.min(cut + 4, points.length - 1); next++) {
                int end = points[next];
                // Extension stops once the span would contain a forced point inside it: with
                // points 0, 10, 20 and 10 forced, 0→10 is made but 0→20 is not.
                if (next > cut + 1 && forced.contains(points[next - 1])) break;
                boolean allSilence = true;
                boolean hasSilence = false;
                for (int item = start; item < end; item++) {
                    if (frames.get(item).silence) hasSilence = true;
                    else allSilence = false;
                }
                // An all-silent span gets only a REST edge, and no longer span is tried from this
                // start.
                if (allSilence) {
                    graph[start].add(new Edge(start, end, Kind.REST, null, 0.0));
                    break;
                }
                // A span mixing silent and non-silent frames gets no edge, and longer spans would
                // still contain it, so extension stops.
                if (hasSilence) break;
                List<Double> voiced = new ArrayList<>();
                for (int item = start; item < end; item++) {
                    if (trajectory[item] != null) voiced.add(trajectory[item]);
                }
                double frameCount = end - start;
                double duration = frameCount * HOP;
                // A span with no trajectory value can only be UNKNOWN, at 1.6 per second.
                if (voiced.isEmpty()) {
                    graph[start].add(new Edge(start, end, Kind.UNKNOWN, null, duration * 1.6));
                    break;
                }
                // The UNKNOWN alternative costs more the more of the span is voiced: 50 frames
                // with 40 voiced give (0.8 × 0.8 + 0.35) × 0.5 + 0.02 = 0.515.
                double voicedCost = (voiced.size() / frameCount * 0.8 + 0.35) * duration + 0.02;
                graph[start].add(new Edge(start, end, Kind.UNKNOWN, null, voicedCost));
                // Votes count frames per tuned, rounded pitch; the TreeMap yields keys ascending
                // and List.sort is stable, so equal counts favour the lower pitch.
                Map<Integer, Double> votes = new TreeMap<>();
                for (double value : voiced) {
                    votes.merge((int) round(value - tuning), 1d, Double::sum);
                }
                List<Integer> strongest = new ArrayList<>(votes.keySet());
                strongest.sort((first, second) -> Double.compare(votes.get(second), votes.get(first)));
                TreeSet<Integer> centers = new TreeSet<>();
                // The three most voted pitches and their semitone neighbours become the NOTE
                // candidates, so up to nine pitches per span.
                for (int item = 0; item < Math.min(3, strongest.size()); item++) centers.add(strongest.get(item));
                for (int item = 0; item < Math.min(3, strongest.size()); item++) {
                    centers.add(strongest.get(item) - 1);
                    centers.add(strongest.get(item) + 1);
                }
                for (int rounded : centers) {
                    if (rounded < 0 || rounded > 127) continue;
                    double cost = 0.0;
                    for (int item = start; item < end; item++) {
                        Frame frame = frames.get(item);
                        // Fit is measured against all raw candidates of the frame, not only the
                        // trajectory: 2.5 × d² with d capped at 3 semitones, plus 0.4 × (1 −
                        // strength). For example d = 0.2 at strength 0.9 gives 0.14. An empty
                        // frame costs 1.8, and multiplying by HOP makes the total a per-second
                        // cost.
                        double best = frame.pitches.isEmpty() ? 1.8 : Double.POSITIVE_INFINITY;
                        for (Pitch pitch : frame.pitches) {
                            double distance = Math.min(3.0, Math.abs(pitch.value - tuning - rounded));
                            best = Math.min(best, distance * distance * 2.5
                                    + (1.0 - pitch.strength) * 0.4);
                        }
                        cost += best * HOP;
                    }
                    // Spans under 0.06 s pay 0.10 more, and each NOTE edge pays 0.018, so at equal
                    // fit fewer and longer notes win.
                    cost += (duration < 0.06 ? 0.10 : 0.0) + 0.018;
                    // Each onset point inside the span adds its bonus, which discourages one note
                    // from swallowing a strong onset.
                    for (int item = cut + 1; item < next; item++) {
                        cost += boundaryBonus.getOrDefault(points[item], 0.0);
                    }
                    graph[start].add(new Edge(start, end, Kind.NOTE, rounded, cost));
                }
            }
        }
        return graph;
    }

    /**
     * Lets each search reprice an edge without changing the shared graph.
     */
    private interface Weight {
        double extra(Edge edge);
    }

    /**
     * Edges always end after they start, so relaxing frames in increasing order gives shortest
     * paths over this acyclic graph. The result is a two-element array holding the edge list and
     * the total cost, or null when the last frame is unreachable. Strict comparison means that,
     * among equal costs, the first edge relaxed is kept.
     */
    private static Object[] shortest(List<Edge>[] graph, int frames, Weight weight) {
        double[] best = new double[frames + 1];
        Arrays.fill(best, Double.POSITIVE_INFINITY);
        Edge[] used = new Edge[frames + 1];
        best[0] = 0.0;
        for (int frame = 0; frame < frames; frame++) {
            if (Double.isInfinite(best[frame])) continue;
            for (Edge edge : graph[frame]) {
                double value = best[frame] + weight.extra(edge);
                if (value < best[edge.end]) {
                    best[edge.end] = value;
                    used[edge.end] = edge;
                }
            }
        }
        if (Double.isInfinite(best[frames])) return null;
        List<Edge> result = new ArrayList<>();
        // Walks the stored edges back from the last frame to frame 0, then reverses them into time
        // order.
        for (int frame = frames; frame > 0;) {
            Edge edge = used[frame];
            if (edge == null) break;
            result.add(edge);
            frame = edge.start;
        }
        Collections.reverse(result);
        return new Object[] { result, best[frames] };
    }

    /**
     * First an unweighted shortest path casts tonic-style votes: each of its notes at least 30
     * frames long, at least 60% voiced, and with a median within 0.30 of its tuned pitch votes for
     * its pitch class. Then, for each of the 24 major and minor tonics, the graph is searched
     * again with key weights. The resulting notes are adjusted toward the key, and a per-second
     * cost with small biases is attached. The returned paths are sorted cheapest first.
     */
    @SuppressWarnings("unchecked")
    static List<Path> paths(List<Edge>[] graph, List<Frame> frames, Double[] trajectory,
            double tuning, VocalDsp.Guard guard) throws Exception {
        int totalFrames = frames.size();
        double duration = totalFrames * HOP;
        HashMap<Integer, Integer> tonicVotes = new HashMap<>();
        Object[] first = shortest(graph, totalFrames, edge -> edge.cost);
        if (first != null) {
            for (Edge edge : (List<Edge>) first[0]) {
                if (edge.pitch == null || edge.end - edge.start < 30) continue;
                ArrayList<Double> values = new ArrayList<>();
                for (int index = edge.start; index < edge.end; index++) {
                    if (trajectory[index] != null) values.add(trajectory[index]);
                }
                Collections.sort(values);
                if (values.size() < (edge.end - edge.start) * 0.6) continue;
                double median = values.get(values.size() / 2);
                if (Math.abs(median - tuning - edge.pitch) <= 0.30) {
                    tonicVotes.merge(edge.pitch % 12, 1, Integer::sum);
                }
            }
        }
        List<Path> paths = new ArrayList<>();
        for (int type = 0; type < 2; type++) {
            boolean minor = type == 1;
            for (int tonic = 0; tonic < 12; tonic++) {
                guard.check();
                final int requestedTonic = tonic;
                // Minor keys take the scale set rotated to tonic + 3: tonic 9 minor uses root 0.
                int root = ((minor ? 3 : 0) + requestedTonic) % 12;
                HashSet<Integer> allowed = new HashSet<>();
                for (int degree : VocalPattern.SCALE) allowed.add((degree + root) % 12);
                HashSet<Integer> recurrent = new HashSet<>();
                for (Map.Entry<Integer, Integer> entry : tonicVotes.entrySet()) {
                    // Pitch classes outside this scale that drew at least two votes are treated as
                    // recurring and cost less when they appear.
                    if (entry.getValue() >= 2 && !allowed.contains(entry.getKey())) {
                        recurrent.add(entry.getKey());
                    }
                }
                double[] profile = minor ? MINOR_PROFILE : MAJOR_PROFILE;
                final double outsidePerSecond = 0.30;
                final double outsideStart = 0.05;
                final double recurrentPerSecond = 0.10;
                final double profileAdvantage = 3.60;
                final double cadenceBonus = 0.003;
                Object[] dynamic = shortest(graph, totalFrames, edge -> {
                    double value = edge.cost;
                    if (edge.pitch == null) return value;
                    double length = (edge.end - edge.start) * HOP;
                    // Out-of-scale notes cost 0.30 per second plus 0.05, or a flat 0.10 if their
                    // pitch class recurs; REST and UNKNOWN edges return earlier unchanged.
                    if (!allowed.contains(edge.pitch % 12)) {
                        value += recurrent.contains(edge.pitch % 12)
                                ? recurrentPerSecond
                                : outsidePerSecond * length + outsideStart;
                    }
                    // Weights above 3.60 lower the cost: 0.5 s on the tonic in major gives −0.5 ×
                    // 0.05 × (6.35 − 3.60) ≈ −0.069, and a weight of 2.23 adds about 0.034. The
                    // +120 keeps the modulus argument non-negative.
                    value -= length * 0.05
                            * (profile[(edge.pitch - requestedTonic + 120) % 12] - profileAdvantage);
                    return value;
                });
                if (dynamic == null) continue;
                List<Edge> edges = (List<Edge>) dynamic[0];
                double score = (Double) dynamic[1];
                boolean hasNote = false;
                for (Edge edge : edges) {
                    if (edge.kind == Kind.NOTE) {
                        hasNote = true;
                        break;
                    }
                }
                // Paths without any NOTE edge are not offered as candidates.
                if (!hasNote) continue;
                List<Edge> adjusted = new ArrayList<>();
                // Each out-of-scale, non-recurring note is moved by one semitone: toward the
                // median trajectory if it sits more than 0.05 away, and otherwise toward the
                // neighbour with the higher profile weight, with upward winning ties. A note with
                // no voiced frames counts as zero deviation and takes the profile route.
                for (Edge edge : edges) {
                    if (edge.pitch == null || allowed.contains(edge.pitch % 12)
                            || recurrent.contains(edge.pitch % 12)) {
                        adjusted.add(edge);
                        continue;
                    }
                    ArrayList<Double> values = new ArrayList<>();
                    for (int index = edge.start; index < edge.end; index++) {
                        if (trajectory[index] != null) values.add(trajectory[index]);
                    }
                    Collections.sort(values);
                    double deviation = values.isEmpty() ? 0
                            : values.get(values.size() / 2) - tuning - edge.pitch;
                    Edge changed = edge.copy();
                    changed.pitch = Math.abs(deviation) > 0.05
                            ? edge.pitch + (deviation > 0 ? 1 : -1)
                            : profile[(edge.pitch + 1 - requestedTonic + 120) % 12]
                                >= profile[(edge.pitch - 1 - requestedTonic + 120) % 12]
                                ? edge.pitch + 1 : edge.pitch - 1;
                    adjusted.add(changed);
                }
                // A small fixed per-root term, plus 0.0001 for minor, separates keys whose costs
                // are otherwise almost equal.
                double keyBias = new int[] {0, 5, 2, 3, 4, 1, 6, 1, 4, 3, 2, 5}[root] * 0.0005
                        + (minor ? 0.0001 : 0.0);
                double cadence = 0.0;
                // Only the last pitched edge is checked; ending on the tonic's pitch class takes
                // 0.003 off.
                for (int index = adjusted.size() - 1; index >= 0; index--) {
                    if (adjusted.get(index).pitch == null) continue;
                    if (adjusted.get(index).pitch % 12 == requestedTonic) cadence = -cadenceBonus;
                    break;
                }
                Path path = new Path();
                path.edges = attachingShortUnpitched(adjusted);
                // Dividing by the phrase duration gives a per-second cost comparable across
                // tunings, and each recurring pitch class adds 0.01.
                path.cost = score / duration + keyBias + cadence + recurrent.size() * 0.01;
                path.tonic = requestedTonic;
                path.minor = minor;
                path.tuning = tuning;
                paths.add(path);
            }
        }
        paths.sort(Comparator.comparingDouble(path -> path.cost));
        return paths;
    }

    /**
     * Works on copies, so the edges passed in are left unchanged. The first pass joins touching
     * non-note edges; if either is UNKNOWN the merged edge is UNKNOWN, otherwise it stays REST.
     * The second pass absorbs an UNKNOWN of at most 40 frames into the next touching note by
     * moving that note's start earlier, or, failing that, into the previous touching note by
     * extending its end. For example, UNKNOWN 100–130 followed by NOTE 130–200 becomes NOTE
     * 100–200.
     */
    static List<Edge> attachingShortUnpitched(List<Edge> input) {
        ArrayList<Edge> merged = new ArrayList<>();
        for (Edge edge : input) {
            Edge copy = edge.copy();
            if (copy.kind != Kind.NOTE && !merged.isEmpty()
                    && merged.get(merged.size() - 1).kind != Kind.NOTE
                    && merged.get(merged.size() - 1).end == copy.start) {
                Edge previous = merged.get(merged.size() - 1);
                previous.end = copy.end;
                if (copy.kind == Kind.UNKNOWN) previous.kind = Kind.UNKNOWN;
            } else {
                merged.add(copy);
            }
        }
        ArrayList<Edge> result = new ArrayList<>();
        for (int index = 0; index < merged.size(); index++) {
            Edge edge = merged.get(index);
            boolean shortUnknown = edge.kind == Kind.UNKNOWN
                    && edge.end - edge.start <= 40;
            if (shortUnknown && index + 1 < merged.size()
                    && merged.get(index + 1).kind == Kind.NOTE
                    && merged.get(index + 1).start == edge.end) {
                Edge next = merged.get(index + 1).copy();
                next.start = edge.start;
                result.add(next);
                index++;
            } else if (shortUnknown && !result.isEmpty()
                    && result.get(result.size() - 1).kind == Kind.NOTE
                    && result.get(result.size() - 1).end == edge.start) {
                result.get(result.size() - 1).end = edge.end;
            } else if (edge.kind != Kind.NOTE && !result.isEmpty()
                    && result.get(result.size() - 1).kind != Kind.NOTE
                    && result.get(result.size() - 1).end == edge.start) {
                Edge previous = result.get(result.size() - 1);
                edge = edge.copy();
                edge.start = previous.start;
                if (previous.kind == Kind.UNKNOWN) edge.kind = Kind.UNKNOWN;
                result.remove(result.size() - 1);
                result.add(edge);
            } else {
                result.add(edge);
            }
        }
        return result;
    }

    /**
     * A followed beat with a known tempo gives that tempo alone, and fewer than three note onsets
     * give 96. Otherwise candidates are every 2 bpm from 48 to 200, plus multiples 0.5, 1, 1.5 and
     * 2 of each inter-onset gap of at least 0.12 s, rounded to a quarter bpm. For example, a 0.5 s
     * gap adds 60, 120 and 180, while 240 is out of range.
     */
    static List<Double> tempoCandidates(List<Edge> path, List<Frame> frames, VocalPattern.Grid beat) {
        if (beat.followedBeat && beat.quarterBpm != null) return Arrays.asList(beat.quarterBpm);
        ArrayList<Double> onsets = new ArrayList<>();
        for (Edge edge : path) {
            if (edge.kind == Kind.NOTE) onsets.add(frames.get(edge.start).time);
        }
        if (onsets.size() < 3) return Arrays.asList(96.0);
        TreeSet<Double> candidates = new TreeSet<>();
        final double minimumBpm = 48;
        final double maximumBpm = 200;
        final double bpmStep = 2;
        final double subgridPeriod = 0.12;
        final double minimumInterval = 0.18;
        final double tempoPrior = 0.06;
        final double residualCap = 0.0049;
        final double residualScale = 0.0064;
        for (double bpm = minimumBpm; bpm <= maximumBpm; bpm += bpmStep) {
            candidates.add(bpm);
        }
        double[] multipliers = {0.5, 1.0, 1.5, 2.0};
        for (int index = 0; index + 1 < onsets.size(); index++) {
            double gap = onsets.get(index + 1) - onsets.get(index);
            if (gap < subgridPeriod) continue;
            for (double multiplier : multipliers) {
                double bpm = multiplier * 60.0 / gap;
                if (bpm >= minimumBpm && bpm <= maximumBpm) {
                    candidates.add(round(bpm * 4.0) / 4.0);
                }
            }
        }
        double[] intervals = new double[Math.max(0, onsets.size() - 1)];
        int intervalCount = 0;
        for (int index = 0; index + 1 < onsets.size(); index++) {
            double gap = onsets.get(index + 1) - onsets.get(index);
            if (gap >= minimumInterval) intervals[intervalCount++] = gap;
        }
        intervals = Arrays.copyOf(intervals, intervalCount);
        ArrayList<double[]> ranked = new ArrayList<>();
        // Each gap of at least 0.18 s is matched to the nearest nonzero count of half beats: at
        // 120 bpm a half beat is 0.25 s, so 0.52 s counts as 2 with error 0.02 and squared
        // residual 0.0004. The cap 0.0049 equals a 0.07 s error.
        for (double bpm : candidates) {
            // Intervals are fitted to a half-beat grid; each residual is capped.
            double halfBeat = 30.0 / bpm;
            double residual = 0.0;
            for (double gap : intervals) {
                double steps = Math.max(1.0, round(gap / halfBeat));
                double error = gap - steps * halfBeat;
                residual += Math.min(residualCap, error * error);
            }
            // The mean residual is scaled by 0.0064 and a prior of 0.06 × log2(bpm/100)² is added,
            // so tempos far from 100 need a clearly better fit.
            double distance = Math.log(bpm / 100.0) / Math.log(2.0);
            ranked.add(new double[] {bpm,
                    residual / Math.max(1, intervals.length) / residualScale + tempoPrior * distance * distance});
        }
        ranked.sort((first, second) -> Double.compare(first[1], second[1]));
        int families = 12;
        ArrayList<Double> result = new ArrayList<>();
        // Each of the 12 best tempos brings itself and its half, two-thirds, three-halves and
        // double values when in range, skipping values within 1% of one already listed; more
        // ranked tempos are then appended while fewer than 32 are listed.
        for (int index = 0; index < Math.min(families, ranked.size()); index++) {
            double bpm = ranked.get(index)[0];
            for (double value : new double[] {bpm, bpm / 2, bpm * 2 / 3, bpm * 1.5, bpm * 2.0}) {
                if (value >= minimumBpm && value <= maximumBpm
                        && !containsNear(result, value)) result.add(value);
            }
        }
        for (double[] item : ranked) {
            if (result.size() >= 32) break;
            if (!containsNear(result, item[0])) result.add(item[0]);
        }
        return result;
    }

    private static boolean containsNear(List<Double> values, double value) {
        // Compares by ratio: 120 against 121 differs by about 0.8%, so it counts as near.
        for (double existing : values) if (Math.abs(existing / value - 1) < 0.01) return true;
        return false;
    }

    /**
     * Times the notes of one path. Edges before the first and after the last NOTE are dropped, and
     * every boundary gets a time in seconds. Each tempo candidate is solved once or a few times
     * for a tick origin, and the cheapest result wins. The winning ticks then become notes, and a
     * meter and pickup are chosen. Returns null if the path has no note, no solve succeeds, or
     * every note would have zero length.
     */
    static Rhythm rhythm(Path path, List<Frame> frames, VocalPattern.Grid beat, VocalDsp.Guard guard)
            throws Exception {
        int first = -1;
        int last = -1;
        for (int index = 0; index < path.edges.size(); index++) {
            if (path.edges.get(index).kind == Kind.NOTE) {
                if (first < 0) first = index;
                last = index;
            }
        }
        if (first < 0) return null;
        List<Edge> edges = path.edges.subList(first, last + 1);
        double firstNoteTime = frames.get(edges.get(0).start).time;
        double[] boundary = new double[edges.size() + 1];
        // Boundary k is the start of edge k, and the last boundary is the end of the last edge, so
        // there is one more boundary than edges.
        boundary[0] = time(frames, edges.get(0).start);
        for (int index = 0; index < edges.size(); index++) {
            boundary[index + 1] = time(frames, edges.get(index).end);
        }
        final double snapTolerance = 0.06;
        final double snapCost = 6.0;
        final double gapWeight = 0.4;
        final double initialOffsetRange = 6;
        final double groupCenter = 1.2;
        final double floorSearchRange = 3;
        final double lengthDisagreement = 4;
        final double offbeatPenalty = 0.05;
        // Finds, for one tempo and origin, the cheapest tick for every boundary by dynamic
        // programming over allowed grid ticks. It returns null when the first boundary lies too
        // far before the origin or when some boundary has no reachable tick.
        final class Solver {
            Solved solve(double bpm, double origin) {
                // One beat is 12 ticks. Since a tick lasts 5/bpm seconds, the factor scale /
                // snapCost turns a tick error into 3.2 × its length in seconds. The 0.06 s
                // tolerance at 120 bpm is 1.44 ticks.
                double tick = 60.0 / bpm / 12.0;
                double scale = 96.0 / bpm;
                double tolerance = snapTolerance / tick;
                int points = boundary.length;
                double[] position = new double[points];
                for (int index = 0; index < points; index++) {
                    position[index] = (boundary[index] - origin) / tick;
                }
                // The first boundary may precede the origin by under 6 ticks; the negated
                // comparison also rejects NaN.
                if (!(position[0] > -initialOffsetRange)) return null;
                // Notes are grouped by the beat they start in, with starts moved 1.2 ticks later
                // so a note slightly early still counts in its beat.
                HashMap<Integer, ArrayList<Integer>> groups = new HashMap<>();
                for (int index = 0; index < edges.size(); index++) {
                    if (edges.get(index).kind == Kind.NOTE) {
                        groups.computeIfAbsent((int) Math.floor((position[index] + groupCenter) / 12),
                                key -> new ArrayList<>()).add(index);
                    }
                }
                // Bars whose three notes fall on a triplet-like grid allow ticks on multiples of 4.
                HashSet<Integer> floorOctaves = new HashSet<>();
                // A beat with exactly three notes near ticks 0, 4 and 8 (each within 1.2), spaced
                // evenly within 1.5 ticks, whose third note lasts at least 2.5 ticks, is a triplet
                // beat if its triplet error doubled is below its error against multiples of 3. For
                // example, offsets 0.3, 4.2, 7.9 give a triplet error of 0.6 against 2.6.
                for (Map.Entry<Integer, ArrayList<Integer>> entry : groups.entrySet()) {
                    ArrayList<Integer> group = entry.getValue();
                    if (group.size() != 3) continue;
                    int octave = entry.getKey();
                    double[] offsets = new double[3];
                    for (int index = 0; index < 3; index++) {
                        offsets[index] = position[group.get(index)] - octave * 12.0;
                    }
                    double[] expected = {0, 4, 8};
                    boolean ok = true;
                    for (int index = 0; index < 3; index++) {
                        ok = ok && Math.abs(offsets[index] - expected[index]) <= 1.2;
                    }
                    if (!ok || Math.abs(offsets[1] - offsets[0] - (offsets[2] - offsets[1])) > 1.5) {
                        continue;
                    }
                    if (!(position[group.get(2) + 1] - position[group.get(2)] >= 2.5)) continue;
                    double triad = 0;
                    double straight = 0;
                    for (int index = 0; index < 3; index++) {
                        triad += Math.abs(offsets[index] - expected[index]);
                        straight += Math.abs(offsets[index] - round(offsets[index] / 3.0) * 3.0);
                    }
                    if (triad * 2 < straight) floorOctaves.add(octave);
                }
                // Candidate ticks are the grid points within four ticks of the rounded position,
                // cut off at 0: multiples of 4 in triplet beats, multiples of 6 (half beats)
                // elsewhere.
                Function<Double, int[]> allowed = value -> {
                    int center = (int) round(value);
                    int count = 0;
                    int[] result = new int[Math.max(0, center + 4) - Math.max(0, center - 4) + 1];
                    for (int candidate = Math.max(0, center - 4); candidate <= Math.max(0, center + 4); candidate++) {
                        if ((floorOctaves.contains(candidate / 12)
                                ? candidate % 4 == 0 : candidate % 6 == 0)) {
                            result[count++] = candidate;
                        }
                    }
                    return Arrays.copyOf(result, count);
                };
                // Entry i maps each reachable tick for boundary i to its best cost, and previous
                // holds the tick chosen for the boundary before it.
                ArrayList<TreeMap<Integer, Double>> costs = new ArrayList<>();
                ArrayList<HashMap<Integer, Integer>> previous = new ArrayList<>();
                TreeMap<Integer, Double> firstCosts = new TreeMap<>();
                for (int candidate : allowed.apply(position[0])) {
                    double deviation = Math.max(0, Math.abs(candidate - position[0]) - tolerance)
                            * scale / snapCost;
                    // The first boundary pays its squared snap error beyond tolerance plus the
                    // metric complexity of its tick.
                    firstCosts.put(candidate, deviation * deviation + complexity(candidate));
                }
                costs.add(firstCosts);
                previous.add(new HashMap<>());
                for (int index = 0; index < edges.size(); index++) {
                    TreeMap<Integer, Double> nextCosts = new TreeMap<>();
                    HashMap<Integer, Integer> nextPrevious = new HashMap<>();
                    int observed = index + 1;
                    double span = position[observed] - position[index];
                    boolean isNote = edges.get(index).kind == Kind.NOTE;
                    // A note followed by a non-note, or ending the list, has its end snap error
                    // weighted 0.4 rather than 1.
                    double extent = isNote && (observed == edges.size()
                            || edges.get(observed).kind != Kind.NOTE) ? gapWeight : 1.0;
                    TreeSet<Integer> endpoints = new TreeSet<>();
                    for (int candidate : allowed.apply(position[observed])) endpoints.add(candidate);
                    // A span under 3 ticks may end on the same tick as it starts, so the previous
                    // boundary's ticks are added as endpoints; spans of exactly 3 or more may not.
                    int order = span < floorSearchRange ? -1 : span == floorSearchRange ? 0 : 1;
                    if (order < 0) {
                        endpoints.addAll(costs.get(index).keySet());
                    }
                    for (int local : endpoints) {
                        for (Map.Entry<Integer, Double> before : costs.get(index).entrySet()) {
                            int old = before.getKey();
                            int distance = local - old;
                            if (distance < 0) {
                                continue;
                            }
                            double repeat;
                            // A zero-length note is allowed but costs 0.2 × max(1, span/3)²; a
                            // zero-length non-note is allowed only for spans under 3 ticks, at
                            // 0.05. Zero-length notes are later dropped from the result.
                            if (distance == 0) {
                                if (isNote) {
                                    repeat = Math.pow(Math.max(1.0, span / 3.0), 2.0) * 0.2;
                                } else {
                                    if (order >= 0) {
                                        continue;
                                    }
                                    repeat = 0.05;
                                }
                            } else {
                                // A rest or unknown segment cannot be stretched or shrunk by more
                                // than 4 ticks from its measured span.
                                if (!isNote && Math.abs(distance - span) > lengthDisagreement) {
                                    continue;
                                }
                                repeat = 0.0;
                            }
                            double endpoint = Math.max(0, Math.abs(local - position[observed])
                                    - tolerance) * scale / snapCost;
                            double endpointCost = extent * endpoint * endpoint;
                            double length = Math.max(0, Math.abs(distance - span) - tolerance)
                                    * scale / snapCost;
                            double lengthCost = length * gapWeight * length;
                            // A note starting off the beat and running past the next beat pays
                            // 0.05: starting at tick 6 with length 8 crosses tick 12.
                            double offbeat = isNote && old % 12 != 0 && distance > 12 - old % 12
                                    ? offbeatPenalty : 0.0;
                            double candidateCost = before.getValue() + endpointCost + lengthCost
                                    + complexity(local) + repeat + offbeat;
                            Double current = nextCosts.get(local);
                            if (current == null || candidateCost < current) {
                                nextCosts.put(local, candidateCost);
                                nextPrevious.put(local, old);
                            }
                        }
                    }
                    // No reachable tick for this boundary means this tempo and origin cannot be
                    // solved.
                    if (nextCosts.isEmpty()) return null;
                    costs.add(nextCosts);
                    previous.add(nextPrevious);
                }
                TreeMap<Integer, Double> finished = costs.get(costs.size() - 1);
                // The cheapest final tick is chosen; iteration is in ascending tick order with
                // strict comparison, so ties keep the lowest tick.
                int ending = finished.firstKey();
                for (Map.Entry<Integer, Double> entry : finished.entrySet()) {
                    if (entry.getValue() < finished.get(ending)) {
                        ending = entry.getKey();
                    }
                }
                int[] ticks = new int[edges.size() + 1];
                int chosen = ending;
                ticks[edges.size()] = chosen;
                // The back pointers give the tick of each earlier boundary.
                for (int index = edges.size(); index >= 1; index--) {
                    chosen = previous.get(index).get(chosen);
                    ticks[index - 1] = chosen;
                }
                // The tempo prior applies only when tempo is free, matching the prior used in
                // tempoCandidates.
                double tempoTerm = beat.followedBeat ? 0.0
                        : Math.pow(Math.log(bpm / 100.0) / Math.log(2.0), 2.0) * 0.06;
                // Dividing by the number of boundaries keeps costs of paths with different note
                // counts comparable.
                return new Solved(finished.get(ending) / (edges.size() + 1) + tempoTerm, ticks);
            }
        }
        Solver solver = new Solver();
        // One-element arrays let the local class update the best result, since locals captured by
        // local classes must be effectively final.
        double[] bestCost = {Double.POSITIVE_INFINITY};
        double[] bestBpm = new double[1];
        double[] bestOrigin = new double[1];
        int[][] bestTicks = new int[1][];
        boolean[] has = new boolean[1];
        // Solves one tempo and origin, records it only if strictly cheaper than the best so far,
        // and returns the result either way so callers can compare their own tries.
        final class Consider {
            Solved run(double bpm, double origin) {
                Solved current = solver.solve(bpm, origin);
                if (current == null) return null;
                if (has[0] && !(current.cost < bestCost[0])) return current;
                has[0] = true;
                bestCost[0] = current.cost;
                bestBpm[0] = bpm;
                bestOrigin[0] = origin;
                bestTicks[0] = current.ticks;
                return current;
            }
        }
        Consider consider = new Consider();
        for (double bpm : tempoCandidates(edges, frames, beat)) {
            guard.check();
            double beatTime = 60.0 / bpm;
            double candidateTick = beatTime / 12.0;
            // With a followed beat the origin is fixed. Each recorded beat's phase relative to the
            // grid through the first flagged downbeat (or the first beat) is measured in half
            // beats for meters with denominator 8 and in whole beats otherwise. The median phase
            // is taken.
            if (beat.followedBeat) {
                double offset;
                if (beat.beatTimesInRecording != null && beat.beatTimesInRecording.length > 0) {
                    double[] actual = beat.beatTimesInRecording;
                    double granularity = beat.meter.denominator == 8 ? beatTime * 0.5 : beatTime;
                    int referencePosition = 0;
                    if (beat.downbeatFlags != null) {
                        for (int index = 0; index < beat.downbeatFlags.length; index++) {
                            if (beat.downbeatFlags[index]) {
                                referencePosition = index;
                                break;
                            }
                        }
                    }
                    double reference = actual[referencePosition];
                    double[] phases = new double[actual.length];
                    for (int index = 0; index < actual.length; index++) {
                        phases[index] = actual[index]
                                - round((actual[index] - reference) / granularity) * granularity;
                    }
                    Arrays.sort(phases);
                    offset = phases[phases.length / 2];
                } else {
                    offset = beat.offsetSeconds;
                }
                double barTime = beat.meter.barTicks() * candidateTick;
                // The origin moves by whole bars to the last bar start at or before the first
                // note: offset 0.2, first note 5.1 and bar 2.0 give 4.2.
                offset = offset + Math.floor((firstNoteTime - offset) / barTime) * barTime;
                consider.run(bpm, offset);
            } else {
                // A free tempo tries origins at the first note and up to five ticks before it,
                // keeps the cheapest, then refits tempo and origin from its ticks and tries that
                // too if it stays within 6% and inside 48..200.
                Solved initial = null;
                for (int offset = 0; offset < 6; offset++) {
                    Solved result = consider.run(bpm, firstNoteTime - offset * candidateTick);
                    if (result != null && (initial == null || result.cost < initial.cost)) {
                        initial = result;
                    }
                }
                if (initial == null) continue;
                double[] refit = leastSquares(edges, initial.ticks, boundary);
                if (refit != null) {
                    double refitted = 60.0 / (refit[0] * 12.0);
                    if (Math.abs(refitted / bpm - 1) < 0.06 && refitted >= 48 && refitted <= 200) {
                        consider.run(refitted, refit[1]);
                    }
                }
            }
        }
        if (!has[0]) return null;
        double selectedBpm = bestBpm[0];
        double selectedOrigin = bestOrigin[0];
        int[] ticks = bestTicks[0];
        // For a free tempo the winning ticks are refitted once more and the fitted tempo and
        // origin are taken if within 8% and inside 40..220; the ticks themselves are kept.
        if (!beat.followedBeat) {
            double[] refit = leastSquares(edges, ticks, boundary);
            if (refit != null) {
                double observed = 60.0 / (refit[0] * 12.0);
                double refreshRatio = Math.abs(observed / selectedBpm - 1);
                if (refreshRatio < 0.08 && observed >= 40 && observed <= 220) {
                    selectedBpm = observed;
                    selectedOrigin = refit[1];
                }
            }
        }
        ArrayList<VocalPattern.Note> notes = new ArrayList<>();
        for (int index = 0; index < edges.size(); index++) {
            // Only NOTE edges have pitches, and zero-length ones are skipped.
            if (edges.get(index).pitch != null && ticks[index + 1] > ticks[index]) {
                notes.add(new VocalPattern.Note(ticks[index], ticks[index + 1] - ticks[index],
                        edges.get(index).pitch));
            }
        }
        if (notes.isEmpty()) return null;
        VocalPattern.Meter meter = beat.followedBeat ? beat.meter
                : inferredMeter(notes, frames, selectedBpm, selectedOrigin);
        // The downbeat is known only when the beat was followed and either no flags exist or at
        // least one is set.
        boolean known = beat.followedBeat
                && (beat.downbeatFlags == null || java.util.stream.IntStream.range(0, beat.downbeatFlags.length)
                        .anyMatch(index -> beat.downbeatFlags[index]));
        int phase = notes.get(0).startTick % meter.barTicks();
        Rhythm result = new Rhythm();
        result.notes = notes;
        result.bpm = selectedBpm;
        result.origin = selectedOrigin;
        result.cost = bestCost[0];
        result.end = ticks[ticks.length - 1];
        result.meter = meter;
        // With a known downbeat, a first note at phase p in a bar of B ticks yields a pickup of B
        // − p; otherwise the pickup is 0.
        result.pickup = known && phase != 0 ? meter.barTicks() - phase : 0;
        result.downbeatKnown = known;
        return result;
    }

    private static double time(List<Frame> frames, int index) {
        // The index one past the last frame maps to the time just after it, which the end boundary
        // of the last edge needs.
        return index < frames.size() ? frames.get(index).time : frames.get(frames.size() - 1).time + HOP;
    }

    /**
     * Metric cost of a tick: 0 on a beat, 0.01 on a half beat, 0.05 elsewhere.
     */
    private static double complexity(int tick) {
        if (tick % 12 == 0) {
            return 0.0;
        }
        if (tick % 6 == 0) {
            return 0.01;
        }
        return 0.05;
    }

    /**
     * Linear regression of each positive-length note's start time on its start tick. Returns
     * seconds per tick and the time of tick 0, or null with fewer than three notes or a slope that
     * is not positive; callers turn the slope into 60 / (slope × 12) bpm.
     */
    private static double[] leastSquares(List<Edge> edges, int[] ticks, double[] boundary) {
        ArrayList<double[]> values = new ArrayList<>();
        for (int index = 0; index < edges.size(); index++) {
            if (edges.get(index).kind == Kind.NOTE && ticks[index + 1] > ticks[index]) {
                values.add(new double[] { ticks[index], boundary[index] });
            }
        }
        if (values.size() < 3) return null;
        double x = 0;
        double y = 0;
        for (double[] value : values) {
            x += value[0];
            y += value[1];
        }
        x /= values.size();
        y /= values.size();
        double variance = 0;
        double covariance = 0;
        for (double[] value : values) {
            variance += (value[0] - x) * (value[0] - x);
            covariance += (value[0] - x) * (value[1] - y);
        }
        if (!(variance > 0 && covariance > 0)) return null;
        return new double[] { covariance / variance, y - x * covariance / variance };
    }

    static VocalPattern.Meter inferredMeter(List<VocalPattern.Note> notes, List<Frame> frames, double bpm,
            double origin) {
        // Material ending before tick 144, twelve beats, is too short to judge and stays in
        // four-four.
        if (notes.get(notes.size() - 1).endTick() < 144) return VocalPattern.FOUR_FOUR;
        HashMap<Integer, Double> votes = new HashMap<>();
        for (VocalPattern.Note note : notes) {
            // A note's start tick is converted to seconds with the tempo and origin, then to a
            // frame index; for each beat the loudest note start found is kept.
            int frame = (int) round((note.startTick * 60 / bpm / 12.0 + origin - frames.get(0).time) / HOP);
            if (frame >= 0 && frame < frames.size()) {
                votes.merge(note.startTick / 12, frames.get(frame).rms, Math::max);
            }
        }
        double three = contrast(votes, 3);
        double four = contrast(votes, 4);
        // Three-four is chosen only when its loudness contrast is at least 1.7 and 30% above the
        // four-beat contrast.
        return three >= 1.7 && three > four * 1.3 ? new VocalPattern.Meter(3, 4) : VocalPattern.FOUR_FOUR;
    }

    /** Strongest ratio of the mean loudness on one beat phase to the mean of the other phases. */
    private static double contrast(HashMap<Integer, Double> votes, int period) {
        double best = 0.0;
        for (int phase = 0; phase < period; phase++) {
            double other = 0.0;
            double on = 0.0;
            int onCount = 0;
            int otherCount = 0;
            for (Map.Entry<Integer, Double> entry : votes.entrySet()) {
                if (entry.getKey() % period == phase) {
                    on += entry.getValue();
                    onCount++;
                } else {
                    other += entry.getValue();
                    otherCount++;
                }
            }
            // A phase needs at least four beats on it and some beats off it; the 1e-09 keeps a
            // silent remainder from dividing by zero. For example, on-phase mean 0.3 and off-phase
            // mean 0.1 give about 3.0.
            if (onCount >= 4 && otherCount != 0) {
                best = Math.max(best, on / onCount / (other / otherCount + 1e-09));
            }
        }
        return best;
    }

    /**
     * Runs the complete decoding pass for one finished recorded phrase and returns a validated
     * pattern. Domain failures escape as VocalPattern.Failure.
     */
    static VocalPattern decode(
            List<Frame> frames,
            VocalPattern.Grid beat,
            String title,
            VocalDsp.Guard guard
    ) throws Exception {
        validate(frames, beat);

        Double[] trajectory = trajectory(frames, guard);

        int voicedFrames = 0;
        for (Double item : trajectory) {
            if (item != null) {
                voicedFrames++;
            }
        }
        // Fewer than eight frames with a pitch is treated as no melody.
        if (voicedFrames < 8) {
            throw new VocalPattern.Failure("没有识别到旋律。");
        }

        // The best three pitch paths of every tuning candidate compete together.
        ArrayList<Path> candidates = new ArrayList<>();
        // tuningCandidates returns one or two offsets, and each builds its own graph.
        for (Double tuning : tuningCandidates(trajectory)) {
            List<Path> tuningPaths = paths(graph(frames, trajectory, tuning, guard),
                    frames, trajectory, tuning, guard);
            candidates.addAll(tuningPaths.subList(0, Math.min(3, tuningPaths.size())));
        }
        candidates.sort(Comparator.comparingDouble(path -> path.cost));

        Path bestPath = null;
        Rhythm bestRhythm = null;
        double bestCost = 0.0;
        final double timingCostWeight = 0.35;
        final int timingSearchWidth = 4;
        // Only the four cheapest paths are timed; each is scored by its path cost plus 0.35 times
        // the rhythm cost, so timing can overturn a small pitch advantage.
        for (int index = 0; index < Math.min(timingSearchWidth, candidates.size()); index++) {
            Path candidate = candidates.get(index);
            Rhythm timed = rhythm(candidate, frames, beat, guard);
            if (timed == null) {
                continue;
            }
            double candidateCost = candidate.cost + timingCostWeight * timed.cost;
            if (bestPath == null || candidateCost < bestCost) {
                bestPath = candidate;
                bestRhythm = timed;
                bestCost = candidateCost;
            }
        }

        if (bestPath == null || bestRhythm.notes.isEmpty()) {
            throw new VocalPattern.Failure("没有识别到旋律。");
        }

        VocalPattern result = new VocalPattern();
        result.title = title;
        result.sourceTonic = bestPath.tonic;
        result.sourceMinor = bestPath.minor;
        result.meter = bestRhythm.meter;
        // The loop length is the content end padded by VocalPattern.paddedLength for the chosen
        // meter.
        result.loopTicks = VocalPattern.paddedLength(bestRhythm.end, bestRhythm.meter);
        result.notes.addAll(bestRhythm.notes);

        result.bpm = bestRhythm.bpm;
        result.pickupTicks = bestRhythm.pickup;
        result.contentEndTick = bestRhythm.end;
        result.beatPhaseSeconds = bestRhythm.origin;
        result.downbeatKnown = bestRhythm.downbeatKnown;

        for (Edge edge : bestPath.edges) {
            if (edge.kind == Kind.UNKNOWN) {
                result.conversionNotice = UNKNOWN_NOTICE;
                break;
            }
        }

        // The assembled pattern goes through its own validate before being returned.
        result.validate();
        return result;
    }

    private VocalScoreDecoder() {
    }
}
