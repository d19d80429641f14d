/*
 * Maps instrument bank numbers to string keys, display titles, engine names, playable MIDI ranges
 * and fallback banks, and builds the key lists offered to the player. Banks 0–10 come from BASE,
 * 17–38 from BAND (at index bank − FIRST_BAND), and 39–41 are the jazz, rock and percussion kits.
 * Any other number, including 11–16, is resolved through ChipInstruments. Most lookups test the
 * band range first and then switch over the fixed banks. bank(key) inverts id by scanning every
 * bank number and then accepting a few aliases. The caller's ownership predicate decides which
 * optional keys appear in choice lists and palettes.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

// Catalog of local instrument banks: keys, display titles, engine names,
// playable note ranges and fallbacks.
final class LocalInstrumentCatalog {
    /**
     * Bank numbers run from 0 to BANK_COUNT − 1: bank() scans exactly this many ids, and
     * optional() uses it as its upper bound.
     */
    static final int BANK_COUNT = 42;
    /**
     * BAND[0] is bank 17, so BAND's 22 entries cover banks 17 to 38 and end just below JAZZ; the
     * band-range tests throughout depend on that.
     */
    private static final int FIRST_BAND = 17;
    static final int ROCK = 40, JAZZ = 39, PERCUSSION = 41;
    private static final String[] BASE = { "piano", "guitar", "ukulele",
            "harp", "", "musicBox", "bass", "drums", "violin",
            "electronicDrums", "chimes" };
    /**
     * Each entry holds a key, a title, the lowest and highest playable MIDI note, a fallback bank
     * and an engine name, which is null when none is set. For example, bank 25 (trumpet, BAND[8])
     * plays MIDI 55–77 and falls back to bank 8.
     */
    private static final Band[] BAND = {
        new Band("electricGuitar", "电吉他", 42, 88, 1, null),
        new Band("distortionGuitar", "失真吉他", 40, 84, 1, "distortion_guitar"),
        new Band("steelGuitar", "钢弦吉他", 40, 84, 1, "steel_guitar"),
        new Band("electricPiano", "电钢琴", 37, 96, 0, null),
        new Band("organ", "电风琴", 36, 96, 8, null),
        new Band("pipeOrgan", "管风琴", 36, 96, 8, null),
        new Band("strings", "弦乐组", 36, 91, 8, "strings"),
        new Band("pizzicato", "弦乐拨奏", 36, 88, 3, "strings_pizzicato"),
        new Band("trumpet", "小号", 55, 77, 8, null),
        new Band("trombone", "长号", 40, 58, 8, null),
        new Band("sax", "萨克斯", 44, 80, 8, null),
        new Band("flute", "长笛", 60, 89, 8, null),
        new Band("clarinet", "单簧管", 50, 87, 8, null),
        new Band("accordion", "手风琴", 48, 84, 8, null),
        new Band("vibraphone", "颤音琴", 53, 89, 0, null),
        new Band("marimba", "马林巴", 45, 96, 0, null),
        new Band("glockenspiel", "钟琴", 79, 108, 0, null),
        new Band("synthPad", "合成铺底", 36, 84, 8, "synth_pad"),
        new Band("synthLead", "合成主音", 48, 96, 8, "synth_lead"),
        new Band("choir", "合唱", 48, 84, 8, null),
        new Band("upright", "立式贝斯", 28, 60, 6, null),
        new Band("synthBass", "合成贝斯", 28, 60, 6, "synth_bass"),
    };

    private LocalInstrumentCatalog() {}

    /**
     * Covers ChipInstruments' drum banks and the jazz and rock kits; PERCUSSION is not counted
     * here, so playbackNote does not remap its notes to kit slots.
     */
    static boolean drums(int instrument) {
        return ChipInstruments.drum(instrument) || instrument == JAZZ
                || instrument == ROCK;
    }

    /**
     * Adds PERCUSSION and bank 10 to the drum kits.
     */
    static boolean unpitched(int instrument) {
        return drums(instrument) || instrument == PERCUSSION
                || instrument == 10;
    }

    static int bank(String key) {
        if (key == null || key.isEmpty()) return -1;
        // An exact id match wins over the aliases below. Because the scan goes through id(), chip
        // banks are matched by the keys ChipInstruments gives them.
        for (int i = 0; i < BANK_COUNT; i++)
            if (key.equals(id(i))) return i;
        // These aliases are the drum-list keys: "acoustic" is bank 7, "tr808" is bank 9 and
        // "chiptune" is bank 15.
        return switch (key) {
            case "acoustic" -> 7;
            case "tr808" -> 9;
            case "chiptune" -> 15;
            case "jazz" -> JAZZ;
            case "rock" -> ROCK;
            default -> -1;
        };
    }

    /**
     * The order of checks matters: BASE (0–10) first, then the bands, then the named kits.
     * Everything else, including 11–16 and out-of-range numbers, is passed to ChipInstruments.id.
     */
    static String id(int bank) {
        if (bank >= 0 && bank < BASE.length) return BASE[bank];
        if (bank >= FIRST_BAND && bank < JAZZ) return BAND[bank - FIRST_BAND].id;
        return switch (bank) {
            case JAZZ -> "jazzDrums"; case ROCK -> "rockDrums"; case PERCUSSION -> "percussion";
            default -> ChipInstruments.id(bank);
        };
    }

    /**
     * Returns null for bands whose engine is null and for every bank not listed, such as bank 2 or
     * the chip banks.
     */
    static String engine(int bank) {
        if (bank >= FIRST_BAND && bank < JAZZ) return BAND[bank - FIRST_BAND].engine;
        return switch (bank) {
            case 0 -> "grand_piano"; case 1 -> "nylon_guitar";
            case 3 -> "harp"; case 5 -> "musicbox";
            case 6 -> "finger_bass"; case 7 -> "studio_drums";
            default -> null;
        };
    }

    /**
     * Only bands carry a range; every other bank accepts any note. Example: bank 33 (glockenspiel)
     * accepts 79 through 108 inclusive, so midi 78 returns false.
     */
    static boolean inBandRange(int bank, int midi) {
        if (bank < FIRST_BAND || bank >= JAZZ) return true;
        Band profile = BAND[bank - FIRST_BAND];
        return midi >= profile.low && midi <= profile.high;
    }
    /**
     * Bands return their configured fallback, the three extra kits fall back to bank 7, and every
     * other bank falls back to itself, so fallback(3) is 3.
     */
    static int fallback(int bank) {
        if (bank >= FIRST_BAND && bank < JAZZ) return BAND[bank - FIRST_BAND].fallback;
        return bank == ROCK || bank == JAZZ || bank == PERCUSSION ? 7 : bank;
    }

    // Drum banks map General MIDI drum notes to kit slots; chimes spread
    // any stored note over six pitches from middle C.
    static int playbackNote(int bank, int stored) {
        // Examples: stored 36 gives slot 0, and 47 and 48 both give slot 3. Any other note, such
        // as 42, gives slot 2.
        if (drums(bank)) return switch (stored) {
            case 36 -> 0; case 38 -> 1; case 47, 48 -> 3;
            case 49 -> 4; case 45 -> 5; case 51 -> 6;
            default -> 2;
        };
        // abs keeps negative notes within the six pitches. Stored 67 gives 60 + 1 = 61, and stored
        // −7 also gives 61.
        if (bank == 10) return 60 + Math.abs(stored) % 6;
        return stored;
    }

    /**
     * Base banks come first, in the caller's order, followed by owned bands in bank order. The
     * current bank is always included, even when it is not owned.
     */
    static List<Integer> phraseChoices(int[] base, int current,
            Predicate<String> owned) {
        ArrayList<Integer> choices = new ArrayList<>();
        for (int bank : base) choices.add(bank);
        // Only bands are filtered by ownership; the base array is copied as given, duplicates
        // included.
        for (int bank = FIRST_BAND; bank < JAZZ; bank++)
            if (bank == current || owned.test(id(bank))) choices.add(bank);
        // Adds a current bank that lies outside the band range and was not in base, putting it
        // last. A negative current adds nothing.
        if (current >= 0 && !choices.contains(current)) choices.add(current);
        return choices;
    }

    // Pitched keys; the last two bands (basses) are left out.
    private static List<String> pitches(boolean includeMusicBox) {
        ArrayList<String> keys = new ArrayList<>(Arrays.asList(
                "piano", "guitar", "ukulele", "harp", "violin"));
        // Stops two entries short of BAND's end, so upright and synthBass appear only in the bass
        // list.
        for (int i = 0; i < BAND.length - 2; i++)
            keys.add(BAND[i].id);
        keys.addAll(Arrays.asList("chipLead", "chipSquare", "chipPluck",
                "chipBass"));
        if (includeMusicBox) keys.add("musicBox");
        return keys;
    }

    // Keys offered for a slot (0 and 1 pitched, 2 drums, otherwise bass),
    // keeping the current key and those the predicate accepts.
    static List<String> choices(int previous, String current,
            Predicate<String> owned) {
        // Slot 0 is the only list that includes musicBox. Any previous value above 2, or a
        // negative one, selects the bass list.
        List<String> source = previous == 0 ? pitches(true)
                : previous == 1 ? pitches(false)
                : previous == 2 ? Arrays.asList("acoustic", "tr808", "jazz", "rock", "chiptune")
                : Arrays.asList("bass", "upright", "synthBass", "chipBass");
        ArrayList<String> choices = new ArrayList<>();
        // Source order is kept. Unowned keys are dropped unless they equal current, and a current
        // key missing from the source is not added.
        for (String candidate : source)
            if (candidate.equals(current) || owned.test(candidate))
                choices.add(candidate);
        return choices;
    }

    // Display name for an instrument key; unknown keys are returned as is.
    static String title(String id) {
        // An unknown key maps to bank −1 and, unless the chip check accepts it, falls through to
        // the default, which returns the key unchanged.
        int bank = bank(id);
        if (bank >= FIRST_BAND && bank < JAZZ) return BAND[bank - FIRST_BAND].title;
        // Bank 15 is titled by ChipInstruments whether or not tonal() accepts it.
        if (ChipInstruments.tonal(bank) || bank == 15) return ChipInstruments.title(bank);
        // Bank 41 has no case here, so its key comes back as its title.
        return switch (bank) {
            case 0 -> "钢琴"; case 1 -> "吉他"; case 3 -> "竖琴";
            case 5 -> "八音盒"; case 6 -> "电贝斯"; case 7 -> "原声套鼓";
            case 8 -> "小提琴"; case 9 -> "电子鼓"; case 2 -> "尤克里里";
            case 10 -> "风铃";
            case 39 -> "爵士刷子鼓";
            case 40 -> "摇滚鼓组";
            default -> id;
        };
    }

    /**
     * Returns one key per slot in the order pitched, pitched, drums, bass; any genre not listed
     * gets the synth arrangement.
     */
    static String[] palette(String genre, Predicate<String> owned) {
        String[][] orders = switch (genre) {
            case "ballad" -> new String[][]{{"piano"}, {"harp"},
                    {"acoustic"}, {"upright", "bass"}};
            case "pop" -> new String[][]{{"electricPiano", "piano"},
                    {"steelGuitar", "guitar"}, {"acoustic"}, {"bass"}};
            case "funk" -> new String[][]{{"organ", "electricPiano", "guitar"},
                    {"electricGuitar", "guitar"}, {"acoustic"},
                    {"bass"}};
            case "jazz" -> new String[][]{
                    {"sax", "clarinet", "piano"}, {"electricPiano", "piano"},
                    {"jazz", "acoustic"}, {"upright", "bass"}};
            case "rock" -> new String[][]{
                    {"distortionGuitar", "electricGuitar", "guitar"},
                    {"steelGuitar", "guitar"}, {"rock", "acoustic"},
                    {"bass"}};
            case "latin" -> new String[][]{{"flute", "ukulele"}, {"guitar"},
                    {"jazz", "acoustic"}, {"upright", "bass"}};
            default -> new String[][]{{"synthLead", "piano"},
                    {"synthPad", "electricPiano", "piano"}, {"tr808"},
                    {"synthBass", "bass"}};
        };
        String[] result = new String[orders.length];
        for (int i = 0; i < orders.length; i++) {
            // The assignment inside the test keeps the last candidate tried. Each slot therefore
            // gets the first owned key or, if none is owned, the final entry. Example: for pop
            // slot 0 with electricPiano unowned, piano is tried next and kept whether or not it is
            // owned.
            for (String candidate : orders[i])
                if (owned.test(result[i] = candidate)) break;
        }
        return result;
    }

    /**
     * Banks 17–41 (bands, jazz, rock and percussion) count as optional; banks below 17 return
     * false.
     */
    static boolean optional(int bank) {
        return bank >= FIRST_BAND && bank < BANK_COUNT;
    }

    /**
     * Maps a note to a kit slot numbered as in playbackNote: 60 and 64 both give slot 5, and
     * unlisted notes give slot 2.
     */
    static int percussionFallback(int note) {
        return switch (note) {
            case 54 -> 1; case 56 -> 3;
            case 60, 64 -> 5; case 63 -> 3;
            default -> 2;
        };
    }

    /**
     * low and high are inclusive MIDI bounds, since inBandRange compares with >= and <=.
     */
    private record Band(String id, String title, int low, int high,
            int fallback, String engine) {}
}
