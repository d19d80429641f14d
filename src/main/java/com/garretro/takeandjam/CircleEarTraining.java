/*
 * Turns a key's diatonic chords or a scale's notes into the beat timeline of one ear-training
 * round. Each factory fixes a demonstration, a tonic reference and a question pool. events places
 * the demonstration items step beats apart, then the reference, a hidden prompt for the target and
 * its reveal, each four beats apart.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

final class CircleEarTraining {
    final List<Item> demonstration;
    final Item reference;
    final List<Item> questions;
    final int demonstrationBeats;
    final double step;

    private CircleEarTraining(List<Item> demonstration, Item reference, List<Item> questions, int beats, double step) {
        this.demonstration = Collections.unmodifiableList(new ArrayList<>(demonstration));
        this.reference = reference;
        this.questions = Collections.unmodifiableList(new ArrayList<>(questions));
        this.demonstrationBeats = beats;
        this.step = step;
    }

    /**
     * The reveal starts at demonstrationBeats + 8, so adding 12 leaves it a full four-beat slot
     * before the round ends.
     */
    int roundBeats() {
        return demonstrationBeats + 12;
    }

    List<Event> events(Item target) {
        var ev = new ArrayList<Event>();
        for (var index = 0; index < demonstration.size(); index++) {
            var item = demonstration.get(index);
            ev.add(new Event(index * step, item, new Cue(item.label(), item.degree())));
        }
        ev.add(new Event(demonstrationBeats, reference, new Cue(reference.label(), reference.degree())));
        // A "?" label with a null degree hides the target while it sounds; the reveal in the next
        // slot labels it.
        ev.add(new Event(demonstrationBeats + 4, target, new Cue("?", null)));
        ev.add(new Event(demonstrationBeats + 8, target, new Cue(target.label(), target.degree())));
        return ev;
    }

    static CircleEarTraining chords(CircleTheory.Key key, boolean seventh, int[][] inversions) {
        var all = new ArrayList<Item>();
        for (var degree = 0; degree < 7; degree++) {
            var chord = key.chord(degree, seventh, false);
            var notes = Arrays.stream(inversions[degree]).filter(v -> v >= 0).toArray();
            all.add(new Item(notes, chord.roman() + " · " + chord.name(), degree));
        }
        var demo = new ArrayList<>(all);
        demo.add(all.get(0));
        // The demonstration plays degrees 0 to 6 and then the tonic again, so eight chords one
        // beat apart fill the eight demonstration beats. The tonic is the reference, so the
        // questions are degrees 1 to 6.
        return new CircleEarTraining(demo, all.get(0), all.subList(1, 7), 8, 1);
    }

    static CircleEarTraining scale(CircleTheory.Key key, int octave, int mode, int display) {
        var midi = CircleTheory.scale(key, octave, mode, display);
        var values = new ArrayList<Integer>();
        for (var v : midi) values.add(v);
        if (mode == 2) {
            int upStart = CircleTheory.scale(key, octave, 0, display).length;
            // Inserts a copy of the last note of the mode 0 scale right after that note in the
            // mode 2 sequence, so it sounds twice in a row.
            values.add(upStart, values.get(upStart - 1));
        }
        var names = new String[]{"Do", "Re", "Mi", "Fa", "Sol", "La", "Si"};
        var demo = new ArrayList<Item>();
        var questions = new ArrayList<Item>();
        Set<Integer> seen = new HashSet<>();
        Item reference = null;
        for (var midiValue : values) {
            // A note whose pitch class matches no scale step keeps degree 0 and the Do label; if
            // several steps match, the last one wins.
            var matched = 0;
            for (var degree = 0; degree < 7; degree++) {
                if (CircleTheory.mod(midiValue - key.pc()) == key.steps()[degree]) {
                    matched = degree;
                }
            }
            var item = new Item(new int[]{midiValue}, names[matched] + " · " + key.note(matched), matched);
            demo.add(item);
            if (matched == 0 && reference == null) reference = item;
            // Only the first item for each MIDI value becomes a question, so a repeated note is
            // asked once.
            if (seen.add(midiValue)) questions.add(item);
        }
        // With half-beat steps, eight notes give (8 + 1) / 2 = 4 beats: the last note lands at
        // 3.5, just before the reference at 4. requireNonNull throws when no note matched the
        // tonic.
        return new CircleEarTraining(demo, Objects.requireNonNull(reference), questions, (demo.size() + 1) / 2, 0.5);
    }

    record Item(int[] notes, String label, int degree) {}

    record Event(double beat, Item item, Cue cue) {}

    record Cue(String label, Integer degree) {}
}
