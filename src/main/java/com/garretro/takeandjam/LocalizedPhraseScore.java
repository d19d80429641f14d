/*
 * Builds a localized text listing of one bar of a take: a header with the bar number and notation
 * type, then one line per event in that bar giving its beat, value and duration. Drum takes show
 * kit part names, chord takes show chord names, and all others show numbered notation in the
 * take's key. Repeated beat-and-value pairs are listed once, and an empty bar prints a rest line.
 */
package com.garretro.takeandjam;

import java.util.HashSet;
import java.util.Set;

final class LocalizedPhraseScore {
    private static final String[] DRUM_PARTS = {"底鼓", "军鼓", "踩镲",
            "高嗵鼓", "碎音镲", "低嗵鼓", "叮叮镲"};

    static String bar(CircleAudio.Take take, int bar) {
        StringBuilder result = new StringBuilder(L10n.f("第 %d / %d 小节",
                bar + 1, PhraseScore.bars(take))).append('\n');
        boolean drum = ChipInstruments.drum(take.instrument)
                || take.patternKind.equals("drums");
        // A take with no pattern kind counts as chords unless its instrument is 5.
        boolean chord = take.patternKind.equals("chord")
                || (take.patternKind.isEmpty() && take.instrument != 5);
        result.append(drum ? L10n.t("鼓点 · 拍位\n")
                : chord ? L10n.t("和弦 · 拍位\n")
                : L10n.t("简谱 · 1=") + L10n.keyName(
                new CircleTheory.Key(take.fifths, take.minor).title())
                + L10n.t(" · ↓低八度 / ↑高八度\n"));
        Set<String> seen = new HashSet<>();
        int events = 0;
        for (CircleAudio.Event event : take.events) {
            // Events are assigned to bars by integer division of beat by quarters per bar: with 4
            // quarters, beat 5.5 falls in bar 1.
            if ((int) (event.beat() / take.quartersPerBar()) != bar) continue;
            // Clamping to 0–6 ensures every note value indexes DRUM_PARTS.
            String value = drum ? L10n.t(DRUM_PARTS[Math.max(0,
                    Math.min(6, event.note()))])
                    : chord ? event.chord()
                    : PhraseScore.note(event.note(), take);
            if (value.isEmpty()) continue;
            // The beat within the bar counts from 1, so beat 5.5 in bar 1 with 4 quarters gives
            // 2.5.
            double beat = event.beat() - bar * take.quartersPerBar() + 1;
            String number = PhraseScore.number(beat);
            if (!seen.add(number + ":" + value)) continue;
            result.append(L10n.f("第 %s 拍 · %s", number, value));
            if (event.duration() > 0)
                result.append(" · ").append(L10n.f("时值 %s 拍",
                        PhraseScore.number(event.duration())));
            result.append('\n');
            events++;
        }
        if (events == 0) result.append(L10n.t("休止\n"));
        return result.toString();
    }
}
