/*
 * Turns a recorded take into plain text, one bar at a time. bars() counts bars from the take's
 * beat length. bar() keeps the events whose beat falls in one bar and labels each as a drum name,
 * a chord name or a numbered-notation degree from note(), printing beats and lengths through
 * number(). Every method is static and keeps no state.
 */
package com.garretro.takeandjam;

import java.util.HashSet;
import java.util.Locale;

final class PhraseScore {
    /**
     * Maps a voice number to a display name; numbers with no case, such as 4 or any negative, get
     * the generic phrase label.
     */
    static String instrument(int voice) {
        switch (voice) {
            case 0:
                return "钢琴";
            case 2:
                return "尤克里里";
            case 1:
                return "吉他";
            case 3:
                return "竖琴";
            case 5:
                return "八音盒";
            case 6:
                return "贝斯";
            case 7:
                return "鼓";
            default:
                return "乐句";
        }
    }

    /**
     * Divides the beat length by quarters per bar and rounds up, holding the divisor at 1 or more
     * and the result at 1 or more: 9 beats at 4 per bar gives ceil(2.25) = 3, and an empty take
     * still shows one bar.
     */
    static int bars(CircleAudio.Take take) {
        return Math.max(1, (int) Math.ceil(take.beatLength() / Math.max(1.0, take.quartersPerBar())));
    }

    static String number(double value) {
        // Values within 1e-5 of a whole number print as integers, so 2.999999 gives "3". Other
        // values use two decimals under Locale.ROOT (always a dot), then trailing zeros and a bare
        // dot are stripped, so 1.5 becomes "1.50" and then "1.5".
        if (Math.abs(value - Math.rint(value)) < 1e-5) {
            return String.valueOf((int) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.2f", Double.valueOf(value)).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    static String arrows(String arrow, int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append(arrow);
        }
        return out.toString();
    }

    static String note(int midi, CircleAudio.Take take) {
        CircleTheory.Key key = new CircleTheory.Key(take.fifths, take.minor);
        int tonic = key.pc();
        int anchor = tonic + 60;
        // floorMod keeps relative in 0..11 even for notes below the tonic.
        int relative = Math.floorMod(midi - tonic, 12);
        int[] steps = take.minor ? CircleTheory.MINOR_STEPS : CircleTheory.MAJOR_STEPS;
        int degree = 0;
        // Walks to the last scale step not above relative; the bound of 6 caps the degree at 7 and
        // needs a step table of at least seven entries. A note between two steps keeps the lower
        // degree and gets a sharp, so if the steps start 0, 2, relative 1 reads ♯1.
        while (degree < 6 && steps[degree + 1] <= relative) {
            degree++;
        }
        String label = (steps[degree] == relative ? "" : "♯") + (degree + 1);
        // Octaves count from anchor (tonic + 60): midi tonic + 48 gives floorDiv(-12, 12) = -1,
        // one down arrow. At most four arrows are drawn either way.
        int octave = Math.floorDiv(midi - anchor, 12);
        return (octave < 0 ? arrows("↓", Math.min(4, -octave)) : "") + label
                + (octave > 0 ? arrows("↑", Math.min(4, octave)) : "");
    }

    static String bar(CircleAudio.Take take, int index) {
        StringBuilder out = new StringBuilder("第 " + (index + 1) + " / " + bars(take) + " 小节\n");
        // Drum mode wins over chord mode because it is tested first. Chord mode also covers takes
        // with no pattern kind unless the instrument is 5, which falls to numbered notation.
        boolean drums = take.instrument == 7 || take.patternKind.equals("drums");
        boolean chords = take.patternKind.equals("chord")
                || (take.patternKind.isEmpty() && take.instrument != 5);
        out.append(drums ? "鼓点 · 拍位\n" : chords
                ? "和弦 · 拍位\n" : "简谱 · 1=" + new CircleTheory.Key(take.fifths, take.minor).title()
                + " · ↓低八度 / ↑高八度\n");
        HashSet<String> shown = new HashSet<>();
        int itemCount = 0;
        for (CircleAudio.Event event : take.events) {
            // Truncating beat / quartersPerBar picks the bar: beat 9.5 at 4 per bar gives 2, so it
            // belongs to index 2, the third bar.
            if ((int) (event.beat() / take.quartersPerBar()) != index) continue;
            String item;
            if (drums) {
                String[] names = {"底鼓", "军鼓", "踩镲", "高嗵鼓", "碎音镲", "低嗵鼓", "叮叮镲"};
                // Note numbers are clamped into the seven drum names, so a negative note shows the
                // first name and anything above 6 shows the last.
                item = names[Math.max(0, Math.min(names.length - 1, event.note()))];
            } else if (chords) {
                item = event.chord();
            } else {
                item = note(event.note(), take);
            }
            // An empty chord label prints nothing and does not count toward itemCount.
            if (item.isEmpty()) continue;
            // Beat inside the bar, counted from 1: beat 9.5 in bar index 2 at 4 per bar gives 9.5
            // - 8 + 1 = 2.5.
            String beat = number(event.beat() - index * take.quartersPerBar() + 1);
            // The key is the printed beat plus label, so only the first matching event's duration
            // appears.
            if (!shown.add(beat + ":" + item)) continue; // 同一拍重叠事件合并。
            out.append(beat).append("拍  ").append(item);
            if (event.duration() > 0) {
                out.append(" · ").append(number(event.duration())).append("拍");
            }
            out.append('\n');
            itemCount++;
        }
        // A bar with no printed items still gets a rest line, so the output is never just the
        // header.
        if (itemCount == 0) out.append("休止\n");
        return out.toString();
    }

}
