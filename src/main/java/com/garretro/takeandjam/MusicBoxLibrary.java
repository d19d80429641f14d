/*
 * Reads a catalog of music-box scores from a bundled JSON asset with a streaming JsonReader and
 * builds one Score record per entry. load walks a top-level array of objects, keeps the fields it
 * knows, skips the rest, and expands each event's note list into one CircleAudio.Event per note at
 * that event's beat. A Score can then build a playable CircleAudio.Take with fixed tempo and
 * instrument settings, or list the notes lying between two beat positions using binary searches
 * over its events. Those searches assume events are in nondecreasing beat order, which the loader
 * keeps only when the asset lists them that way.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class MusicBoxLibrary {
    /**
     * Shared zero-length result, so notesBetween allocates nothing when no note is crossed.
     */
    private static final int[] EMPTY_NOTES = new int[0];

    record Score(int id, String title, String composer, String source,
                 String license, String attribution, String arrangement,
                 double length, List<CircleAudio.Event> events) {
        CircleAudio.Take take() {
            CircleAudio.Take take = new CircleAudio.Take();
            take.bpm = 76;
            take.beats = 4;
            // Length in beats divided by four beats per bar, rounded up so a partial bar still
            // counts; for example, a length of 10 gives ceil(2.5) = 3 bars.
            take.bars = (int) Math.ceil(length / 4.0);
            take.durationBeats = length;
            take.instrument = 5;
            take.name = title;
            take.style = "八音盒";
            take.scoreID = id;
            // Five fields joined in a fixed order; a field left at its empty default still keeps
            // its own line, so each piece stays at the same line position.
            take.credit = composer + "\n" + attribution + "\n" + license
                + "\n" + source + "\n" + arrangement;
            take.events.addAll(events);
            return take;
        }

        /**
         * Forward returns notes with beat in (previousBeat, beat], backward those in [beat,
         * previousBeat). With events at 1, 2, 2, 3: forward from 1 to 2 gives upperBound(1)=1 and
         * upperBound(2)=3, so the two notes at beat 2; backward from 3 to 2 gives lowerBound(2)=1
         * and lowerBound(3)=3, the same two notes, with beat 3 excluded.
         */
        int[] notesBetween(double previousBeat, double beat, boolean forward) {
            int first = forward ? upperBound(previousBeat) : lowerBound(beat);
            int end = forward ? upperBound(beat) : lowerBound(previousBeat);
            // A reversed range, such as forward with beat below previousBeat, yields end <= first
            // and returns the shared empty array.
            if (end <= first) return EMPTY_NOTES;
            int[] notes = new int[end - first];
            for (int i = first; i < end; i++) notes[i - first] = events.get(i).note();
            return notes;
        }

        /**
         * Index of the first event whose beat is at least the given beat, or events.size() when
         * none is.
         */
        private int lowerBound(double beat) {
            int low = 0, high = events.size();
            while (low < high) {
                // The unsigned shift keeps the midpoint non-negative even if low + high overflows
                // int.
                int middle = (low + high) >>> 1;
                if (events.get(middle).beat() < beat) low = middle + 1;
                else high = middle;
            }
            return low;
        }

        /**
         * Index of the first event whose beat is strictly greater than the given beat, so events
         * exactly on that beat fall before it.
         */
        private int upperBound(double beat) {
            int low = 0, high = events.size();
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (events.get(middle).beat() <= beat) low = middle + 1;
                else high = middle;
            }
            return low;
        }
    }

    /**
     * Asset open errors and JSON syntax errors propagate to the caller, and the reader and stream
     * close on every path through try-with-resources. One bad entry fails the whole load rather
     * than being skipped.
     */
    static List<Score> load(Context context) throws Exception {
        ArrayList<Score> scores = new ArrayList<>();
        try (JsonReader reader = new JsonReader(new InputStreamReader(
            context.getAssets().open("circle/music-box-catalog.json"), StandardCharsets.UTF_8))) {
            reader.beginArray();
            while (reader.hasNext()) {
                // The -1 sentinels and the null title mark the required fields as absent; the
                // optional text fields default to empty strings.
                int id = -1;
                String title = null, composer = "", source = "", license = "", attribution = "", arrangement = "";
                double length = -1.0;
                ArrayList<CircleAudio.Event> events = new ArrayList<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "id" -> id = reader.nextInt();
                        case "title" -> title = reader.nextString();
                        case "composer" -> composer = reader.nextString();
                        case "source" -> source = reader.nextString();
                        case "license" -> license = reader.nextString();
                        case "attribution" -> attribution = reader.nextString();
                        case "arrangement" -> arrangement = reader.nextString();
                        case "duration" -> length = reader.nextDouble();
                        case "events" -> {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                double beat = -1.0;
                                ArrayList<Integer> notes = new ArrayList<>();
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    switch (reader.nextName()) {
                                        case "beat" -> beat = reader.nextDouble();
                                        case "notes" -> {
                                            reader.beginArray();
                                            while (reader.hasNext()) notes.add(reader.nextInt());
                                            reader.endArray();
                                        }
                                        default -> reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                // An event without a beat (or with a negative one) rejects the
                                // entire catalog. An event with an empty notes list passes but
                                // adds nothing.
                                if (beat < 0) throw new IOException("Invalid music-box event");
                                // Every note of a chord becomes its own Event at the same beat;
                                // the other constructor arguments are the same for all notes.
                                for (int note : notes)
                                    events.add(new CircleAudio.Event(beat, 5, note, 0.55f, 0, ""));
                            }
                            reader.endArray();
                        }
                        default -> reader.skipValue();
                    }
                }
                reader.endObject();
                // id, title and duration are required; any other missing field keeps its default.
                if (id < 0 || title == null || length < 0)
                    throw new IOException("Invalid music-box score");
                scores.add(new Score(id, title, composer, source, license, attribution,
                    arrangement, length, events));
            }
            reader.endArray();
        }
        return scores;
    }
}
