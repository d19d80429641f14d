/*
 * Chooses, frame by frame, whether the sung pitch comes from the acoustic track, the reference
 * track or silence, after checking that both frame arrays agree in length and timing. Frames after
 * the phrase start are marked active by a loudness floor derived from per-block vocal energy.
 * Their vocal share is computed and smoothed over tempo-sized overlapping windows, and gates which
 * pitches may be used. A three-state Viterbi search over those candidates then gives a single
 * path, which is traced back into new frames with counts of active, vocal and pitched frames.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;

final class VocalAdmission {
    private VocalAdmission() {}

    /**
     * The result of recover: rebuilt frames, counts of active frames, of pitched frames and of
     * pitched frames with a vocal share of at least half, plus the override evidence exactly as
     * passed in.
     */
    static final class Recovery {
        VocalDsp.Frame[] frames;
        int activeFrames;
        int voiceFrames;
        int supportedFrames;
        double[] vocalEvidence;
    }

    /**
     * Vocal and backing energy for one block. recover maps time t to block floor(t × 10), so each
     * block spans 0.1 s.
     */
    static final class Block {
        final double vocalEnergy;
        final double backingEnergy;

        Block(double vocalEnergy, double backingEnergy) {
            this.vocalEnergy = vocalEnergy;
            this.backingEnergy = backingEnergy;
        }
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static VocalPattern.Failure noVoice() {
        return new VocalPattern.Failure(
                "这段录音暂时无法提取清晰的人声旋律，请靠近麦克风，连续清唱或哼唱一小段后重试。");
    }

    /**
     * Any inconsistent input throws the same user-facing failure: mismatched or empty arrays,
     * frame times more than 1 ms apart, non-finite values, pitches outside 0–127 or override
     * values outside [0, 1]. Otherwise it returns a Recovery.
     */
    static Recovery recover(
            VocalDsp.Frame[] acousticFrames,
            VocalDsp.Frame[] referenceFrames, Block[] blocks,
            double phraseStart, Double tempo,
            double[] overridePitchEvidence, VocalDsp.Guard guard
    ) throws Exception {
        if (referenceFrames.length == 0
                || acousticFrames.length != referenceFrames.length
                || blocks.length == 0 || !finite(phraseStart))
            throw noVoice();
        for (Block block : blocks) {
            if (!finite(block.vocalEnergy) || !finite(block.backingEnergy)
                    || block.vocalEnergy < 0 || block.backingEnergy < 0)
                throw noVoice();
        }
        for (int i = 0; i < referenceFrames.length; i++) {
            VocalDsp.Frame acoustic = acousticFrames[i];
            VocalDsp.Frame reference = referenceFrames[i];
            if (!finite(acoustic.time) || !finite(reference.time)
                    || Math.abs(acoustic.time - reference.time) >= 1e-3
                    || !finite(acoustic.rms) || !finite(reference.rms)
                    || !finite(acoustic.support)
                    || !finite(reference.support)
                    || acoustic.hasPitch()
                    && (!finite(acoustic.pitch) || !(acoustic.pitch >= 0)
                            || !(acoustic.pitch <= 127))
                    || reference.hasPitch()
                    && (!finite(reference.pitch) || !(reference.pitch >= 0)
                            || !(reference.pitch <= 127)))
                throw noVoice();
        }
        if (overridePitchEvidence != null) {
            if (overridePitchEvidence.length != referenceFrames.length)
                throw noVoice();
            for (double value : overridePitchEvidence)
                if (!finite(value) || value < 0 || value > 1)
                    throw noVoice();
        }
        int count = referenceFrames.length;
        double[] levels = new double[count];
        for (int i = 0; i < count; i++)
            levels[i] = acousticFrames[i].rms;
        Arrays.sort(levels);
        // The 90th-percentile acoustic RMS; 4% of it, floored at 1e-4, is the level the override
        // path requires.
        double percentileLevel = levels[
                Math.min(levels.length - 1, (int) (count * 0.9))];
        double energyFloor = Math.max(1e-4, percentileLevel * 0.04);
        double[] energies = new double[blocks.length];
        for (int i = 0; i < blocks.length; i++)
            energies[i] = Math.sqrt(blocks[i].vocalEnergy);
        Arrays.sort(energies);
        double percentileEnergy = energies[
                Math.min(energies.length - 1, (int) (energies.length * 0.9))];
        double fixedEnergyFloor = Math.max(1e-4, percentileEnergy * 0.04);
        // The adaptive floor rises with the quiet blocks but is capped by the loud ones. With a
        // 20th percentile of 0.01 and a 90th of 0.2, fixed = 0.008 and adaptive = min(0.025, 0.03)
        // = 0.025, so the floor is 0.025.
        double adaptiveEnergyFloor = Math.min(
                energies[energies.length / 5] * 2.5,
                percentileEnergy * 0.15);
        double energyFloorValue = Math.max(
                fixedEnergyFloor, adaptiveEnergyFloor);
        boolean[] active = new boolean[count];
        double[] vocality = new double[count];
        for (int frame = 0; frame < count; frame++) {
            // Frames before the phrase start stay inactive with zero vocal share, even if the
            // override would admit them.
            if (referenceFrames[frame].time < phraseStart)
                continue;
            // Times beyond the last block or before zero are clamped to the nearest block.
            int blockIndex = Math.min(blocks.length - 1,
                    Math.max(0, (int) (referenceFrames[frame].time * 10)));
            Block block = blocks[blockIndex];
            active[frame] = referenceFrames[frame].rms > energyFloorValue;
            // The vocal share of its block's energy; an all-silent block gives zero instead of
            // dividing by zero.
            vocality[frame] = active[frame] ? block.vocalEnergy
                    / Math.max(1e-12, block.vocalEnergy
                            + block.backingEnergy) : 0.0;
            // Strong override evidence on an audible frame forces it active and at least half
            // vocal.
            if (overridePitchEvidence != null
                    && overridePitchEvidence[frame] >= 0.15
                    && acousticFrames[frame].rms > energyFloor) {
                active[frame] = true;
                vocality[frame] = Math.max(0.5, vocality[frame]);
            }
        }
        // Analysis window of one to two seconds, depending on tempo
        double vocalWindow = Math.min(
                2.0, Math.max(1.0, 180.0 / (tempo == null ? 120.0 : tempo)));
        // 180 / tempo seconds, clamped to between 1 and 2 and counted at 100 frames per second: no
        // tempo gives 120 BPM, so 1.5 s, or 150 frames with a step of 75.
        int vocalNeighborhood = (int) (vocalWindow * 100);
        double[][] pitchSupport = new double[2][count];
        double[] localVocality = new double[count];
        double[] vocalWeight = new double[count];
        VocalDsp.Frame[][] voices = {
                acousticFrames, referenceFrames};
        // Overlapping windows with a triangular taper
        for (int start = 0; start < count; start += vocalNeighborhood / 2) {
            guard.check();
            // For each window, computes the mean vocal share over its active frames and, for each
            // voice, the share of them pitched with support of at least 0.8. These are spread over
            // the window and skipped when no frame is active.
            int end = Math.min(count, start + vocalNeighborhood);
            ArrayList<Integer> activeIndexes = new ArrayList<>();
            for (int i = start; i < end; i++)
                if (active[i]) activeIndexes.add(i);
            if (activeIndexes.isEmpty())
                continue;
            double meanVocality = 0;
            for (int index : activeIndexes)
                meanVocality += vocality[index];
            meanVocality /= activeIndexes.size();
            double[] meanSupport = new double[2];
            for (int voice = 0; voice < 2; voice++) {
                int stable = 0;
                for (int index : activeIndexes)
                    if (voices[voice][index].hasPitch()
                            && voices[voice][index].support >= 0.8)
                        stable++;
                meanSupport[voice] = stable
                        / (double) activeIndexes.size();
            }
            for (int frame = start; frame < end; frame++) {
                double progress = (frame - start)
                        / (double) Math.max(1, end - start - 1);
                // The weight is 0.25 at both window edges and 1.0 in the middle. Since windows
                // overlap by half, every frame is covered by up to two of them.
                double taper = 0.25 + 0.75
                        * (1 - Math.abs(2 * progress - 1));
                vocalWeight[frame] += taper;
                localVocality[frame] += meanVocality * taper;
                for (int voice = 0; voice < 2; voice++)
                    pitchSupport[voice][frame] += meanSupport[voice] * taper;
            }
        }
        // Pitch candidate per frame: acoustic, reference, and (always empty) silence
        Double[][] candidate = new Double[count][3];
        for (int frame = 0; frame < count; frame++) {
            // Turns the sums into weighted averages; frames that no active window reached stay
            // zero, not NaN.
            localVocality[frame] /= Math.max(1e-12, vocalWeight[frame]);
            for (int voice = 0; voice < 2; voice++) {
                pitchSupport[voice][frame] /= Math.max(
                        1e-12, vocalWeight[frame]);
                // A voice offers a pitch only on an active, locally vocal frame where its own
                // support is at least 0.8.
                if (!active[frame] || localVocality[frame] < 0.15
                        || vocality[frame] < 0.04
                        || voices[voice][frame].support < 0.8)
                    continue;
                // Weakly vocal acoustic pitch needs a nearby matching reference pitch
                if (voice == 0 && vocality[frame] < 0.5
                        && acousticFrames[frame].hasPitch()) {
                    double anchor = acousticFrames[frame].pitch;
                    boolean confirmed = false;
                    // Searches 15 frames, 0.15 s, either way for a clearly vocal reference pitch
                    // within 0.8 semitone of the acoustic one.
                    int neighborhood = (int) Math.round(0.15 * 100);
                    for (int near = Math.max(0, frame - neighborhood);
                         near <= Math.min(count - 1, frame + neighborhood)
                                 && !confirmed; near++) {
                        confirmed = active[near]
                                && vocality[near] >= 0.5
                                && referenceFrames[near].support >= 0.8
                                && referenceFrames[near].hasPitch()
                                && Math.abs(referenceFrames[near].pitch
                                        - anchor) <= 0.8;
                    }
                    if (!confirmed)
                        continue;
                }
                // A supported frame without a pitch still leaves the candidate null, so that state
                // stays unavailable.
                candidate[frame][voice] = voices[voice][frame].hasPitch()
                        ? voices[voice][frame].pitch : null;
            }
        }
        // Viterbi search over the three states
        double[] previous = new double[]{0, 0, 0};
        // Stores, per frame and state, the best previous state; the default 2 applies where a
        // state is unreachable.
        int[][] previousState = new int[count][];
        for (int frame = 0; frame < count; frame++) {
            if (frame % 100 == 0) guard.check();
            int[] row = new int[]{2, 2, 2};
            previousState[frame] = row;
            double[] current = new double[]{
                    Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY};
            for (int state = 0; state < 3; state++) {
                if (state < 2 && candidate[frame][state] == null)
                    continue;
                // When neither pitch exists, silence costs nothing; when one does, silence costs
                // 0.8.
                boolean unresolved = candidate[frame][0] == null
                        && candidate[frame][1] == null;
                double register = 0.0;
                if (candidate[frame][state] != null) {
                    double midi = candidate[frame][state];
                    // 0.01 per semitone outside MIDI 48–84, capped at 0.12: a pitch of 40 adds
                    // 0.08.
                    register = Math.min(0.12,
                            Math.max(0.0,
                                    Math.max(48 - midi, midi - 84)) * 0.01);
                }
                double emission;
                if (state == 2) {
                    // Silence is free only when no pitch candidate exists
                    emission = unresolved ? 0.0 : 0.8;
                } else {
                    // Pitch states cost more as frame support, window support and local vocal
                    // share fall.
                    emission = 1.5 * (1.0 - voices[state][frame].support)
                            + 0.5 * (1.0 - pitchSupport[state][frame])
                            + 0.25 * (1.0 - localVocality[frame])
                            + register;
                }
                for (int oldState = 0; oldState < 3; oldState++) {
                    // Switching states costs 0.12, and moving between two pitches adds 0.15 per
                    // semitone, capped at 1.8.
                    double transition = state == oldState ? 0.0 : 0.12;
                    if (frame > 0
                            && candidate[frame - 1][oldState] != null
                            && candidate[frame][state] != null) {
                        transition += Math.min(1.8,
                                Math.abs(candidate[frame - 1][oldState]
                                        - candidate[frame][state]) * 0.15);
                    }
                    double cost = previous[oldState]
                            + transition + emission;
                    if (cost < current[state]) {
                        current[state] = cost;
                        row[state] = oldState;
                    }
                }
            }
            // Subtracting the minimum keeps costs bounded over long takes. Silence is always
            // finite, and states with no candidate stay infinite, so the path can never pass
            // through them.
            double floor = Math.min(current[0],
                    Math.min(current[1], current[2]));
            for (int state = 0; state < 3; state++)
                previous[state] = current[state] - floor;
        }
        // Backtracking starts from the cheapest final state.
        int state = 0;
        for (int i = 1; i < 3; i++)
            if (previous[i] < previous[state]) state = i;
        VocalDsp.Frame[] frames = referenceFrames.clone();
        int voiceFrames = 0;
        int supportedFrames = 0;
        // Walks from the last frame to the first, following the stored predecessors, so each frame
        // is written with the state chosen for it.
        for (int frame = count - 1; frame >= 0; frame--) {
            if (state < 2 && vocality[frame] >= 0.5)
                voiceFrames++;
            if (state < 2) {
                VocalDsp.Frame selected = voices[state][frame];
                // Keeps the reference loudness when it clears the floor and otherwise falls back
                // to the acoustic RMS.
                double rms = referenceFrames[frame].rms > energyFloorValue
                        ? referenceFrames[frame].rms
                        : acousticFrames[frame].rms;
                frames[frame] = new VocalDsp.Frame(
                        selected.time, selected.pitch, rms, selected.support);
                supportedFrames++;
            } else {
                // A silent frame keeps its time and has NaN pitch and zero support; loudness is
                // kept only if the frame was active.
                frames[frame] = new VocalDsp.Frame(
                        referenceFrames[frame].time, Double.NaN,
                        active[frame] ? referenceFrames[frame].rms : 0.0, 0.0);
            }
            // Moves to the state the path had in the frame before.
            state = previousState[frame][state];
        }
        Recovery result = new Recovery();
        result.frames = frames;
        result.activeFrames = 0;
        for (int frame = 0; frame < count; frame++)
            if (active[frame]) result.activeFrames++;
        result.voiceFrames = voiceFrames;
        result.supportedFrames = supportedFrames;
        // Passes through whatever array was given, including null.
        result.vocalEvidence = overridePitchEvidence;
        return result;
    }
}
