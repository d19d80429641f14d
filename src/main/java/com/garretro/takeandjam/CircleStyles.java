/*
 * Holds a fixed table of accompaniment patterns for four instruments and hands out the patterns
 * for one instrument and one category. Each Style describes one bar as a list of Strokes placed on
 * a grid of 12 ticks per beat, with the voices of each stroke sounding in array order. Lookup
 * works only through the id string: list() builds an "instrument.category." prefix and keeps every
 * entry of ALL whose id starts with it, in table order. The ids in ALL therefore have to follow
 * that three-part format, or list() will never return them.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.List;

/**
 * 各乐器（钢琴/吉他/尤克里里/竖琴）的伴奏演奏法预设，分为分解(arp)与柱式/扫弦(block)两类。
 *
 * - Stroke: tick = 在小节内的起点，每拍 12 tick；voices = 按时间顺序拨响的弦位/音位号数组；
 *   spread = 相邻响音之间的起奏间隔，0 = 齐奏。
 * - notation 是给用户看的简谱/箭头式标注。
 */
final class CircleStyles {

    // ---- 数据结构 ----

    /** 一次拨弦：在第几个 tick 处，按顺序拨这些弦；spread 为相邻起奏间隔，0=齐奏 */
    static final record Stroke(int tick, int[] voices, double spread) {
    }

    /**
     * One bar-long pattern. A bar covers beats * 12 ticks, so a 4-beat style uses ticks 0..47 and
     * a 3-beat style uses 0..35. Every stroke tick in ALL falls inside that range, and strokes are
     * listed in rising tick order. The grid step shows the subdivision: 12 is quarters, 6 is
     * eighths and 3 is sixteenths. The swing styles split each beat 8 + 4, for example ticks 0, 8,
     * 12, 20. The notation text is display-only, and nothing here parses it. A "×2" in the
     * notation still has both halves written out in strokes; guitar.arp.16, for example, lists 16
     * strokes, 0 through 45 in steps of 3.
     */
    static final record Style(
            String id,        // 全局唯一
            String name,      // 显示给用户
            String notation,  // 演奏法谱式预览
            int beats,        // 拍数/小节（3=3/4 圆舞曲，4=4/4）
            Stroke[] strokes
    ) {
        /**
         * Returns the beats component unchanged, as the implicit record accessor would. A caller
         * needs it to get the bar length in ticks. For a waltz style with beats 3, that is 3 * 12
         * = 36, so its last stroke at tick 30 lands on the second half of beat 3.
         */
        public int beats() { return beats; }
    }

    // ---- 全部预设：按乐器 × 类别 ----

    /** 指定乐器(0钢琴/1吉他/2尤克里里/3竖琴)与类别(0分解/其他柱式或扫弦)的演奏法 */
    static List<Style> list(int instrument, int category) {
        // The instrument code picks the id prefix, and the category is then appended. Category 0
        // maps to "arp.", and any other value, including negatives or 5, maps to "block.". So
        // list(1, 0) builds "guitar.arp." and list(1, 7) builds "guitar.block.". The switch
        // expression is the left operand of the string concatenation, so it is evaluated first and
        // the category suffix is joined to its result.
        String prefix = switch (instrument) {
            // Piano ids use voice numbers 0 to 7 in the arp styles. The block styles press 0, 3,
            // 4, 5 and 6 together with spread 0, so the notes sound at the same moment.
            case 0 -> "piano.";
            // Guitar arp ids use 0 as the root voice and 1 to 4 for the other voices. The block
            // strums use string numbers 1 to 6, listed in the order they sound, so a downstroke is
            // 6..1 and an upstroke is 1,2,3.
            case 1 -> "guitar.";
            // Ukulele strums use strings 1 to 4, with 4,3,2,1 for a downstroke and 1,2,3,4 for an
            // upstroke.
            case 2 -> "ukulele.";
            // Harp rolls list voices as 0,1,2,3,4,6,5. Because voices sound in array order, 6 is
            // struck before 5, and that order must be kept as written.
            case 3 -> "harp.";
            // An instrument code outside 0..3 throws at once with that code as the exception's
            // index, before any filtering happens, so no partial list is ever returned.
            default -> throw new ArrayIndexOutOfBoundsException(instrument);
        } + (category == 0 ? "arp." : "block.");
        // A new list is built on every call. The caller can add to it, remove from it or sort it
        // without changing ALL. The Style and Stroke objects inside it are the same instances held
        // in ALL, so writing into a returned voices array would change that preset for every later
        // caller.
        ArrayList<Style> out = new ArrayList<>();
        // A linear scan over the whole table, kept in ALL's order, so the results come back in the
        // order they are declared. The trailing dot in the prefix limits a match to a complete
        // category segment: "piano.arp." matches "piano.arp.slow" but would not match an id such
        // as "piano.arpX.slow". For example, list(2, 1) uses "ukulele.block." and yields six
        // styles: simple, island, swing, offbeat, 8, waltz.
        for (Style s : ALL) if (s.id().startsWith(prefix)) out.add(s);
        // The list is never null. It can be empty only if no id carries the prefix. With the
        // current table, every valid instrument and category pair returns between 4 entries (harp)
        // and 6 entries (most others); ukulele arp returns 5.
        return out;
    }

    static final Style[] ALL = {

            // ===== 吉他 · 分解 =====
            new Style("guitar.arp.slow", "慢板分解", "根 3 2 1", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke(12, new int[]{3}, 0.),
                    new Stroke(24, new int[]{2}, 0.),
                    new Stroke(36, new int[]{1}, 0.)
            }),
            new Style("guitar.arp.pop", "流行分解", "根 3 2 3 1 3 2 3", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 6, new int[]{3}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(18, new int[]{3}, 0.),
                    new Stroke(24, new int[]{1}, 0.),
                    new Stroke(30, new int[]{3}, 0.),
                    new Stroke(36, new int[]{2}, 0.),
                    new Stroke(42, new int[]{3}, 0.)
            }),
            new Style("guitar.arp.roll", "回旋分解", "根 1 2 3 4 1 2 3", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 6, new int[]{1}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(18, new int[]{3}, 0.),
                    new Stroke(24, new int[]{4}, 0.),
                    new Stroke(30, new int[]{1}, 0.),
                    new Stroke(36, new int[]{2}, 0.),
                    new Stroke(42, new int[]{3}, 0.)
            }),
            new Style("guitar.arp.swing", "摇摆分解", "根 3 2 3 1 3 2 3", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 8, new int[]{3}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(20, new int[]{3}, 0.),
                    new Stroke(24, new int[]{1}, 0.),
                    new Stroke(32, new int[]{3}, 0.),
                    new Stroke(36, new int[]{2}, 0.),
                    new Stroke(44, new int[]{3}, 0.)
            }),
            new Style("guitar.arp.16", "十六分分解", "根 3 2 1 2 3 2 1 ×2", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 3, new int[]{3}, 0.),
                    new Stroke( 6, new int[]{2}, 0.),
                    new Stroke( 9, new int[]{1}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(15, new int[]{3}, 0.),
                    new Stroke(18, new int[]{2}, 0.),
                    new Stroke(21, new int[]{1}, 0.),
                    new Stroke(24, new int[]{0}, 0.),
                    new Stroke(27, new int[]{3}, 0.),
                    new Stroke(30, new int[]{2}, 0.),
                    new Stroke(33, new int[]{1}, 0.),
                    new Stroke(36, new int[]{2}, 0.),
                    new Stroke(39, new int[]{3}, 0.),
                    new Stroke(42, new int[]{2}, 0.),
                    new Stroke(45, new int[]{1}, 0.)
            }),
            new Style("guitar.arp.waltz", "华尔兹分解", "根 3 2 1 2 3", 3, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 6, new int[]{3}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(18, new int[]{1}, 0.),
                    new Stroke(24, new int[]{2}, 0.),
                    new Stroke(30, new int[]{3}, 0.)
            }),

            // ===== 吉他 · 拨片扫弦 =====
            // voices 为按拨响顺序排列的弦号；下扫 6→1，上扫 1→3
            new Style("guitar.block.simple", "简单扫弦", "↓ ↓ ↓ ↓", 4, new Stroke[]{
                    new Stroke( 0, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(12, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(24, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(36, new int[]{6,5,4,3,2,1}, .012)
            }),
            new Style("guitar.block.pop", "流行扫弦", "↓ ↓↑ ↑↓↑", 4, new Stroke[]{
                    new Stroke( 0, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(12, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(18, new int[]{1,2,3}, .012),
                    new Stroke(30, new int[]{1,2,3}, .012),
                    new Stroke(36, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(42, new int[]{1,2,3}, .012)
            }),
            new Style("guitar.block.swing", "摇摆扫弦", "↓ ↓↑ ↓ ↓↑", 4, new Stroke[]{
                    new Stroke( 0, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(12, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(20, new int[]{1,2,3}, .012),
                    new Stroke(24, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(36, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(44, new int[]{1,2,3}, .012)
            }),
            new Style("guitar.block.8", "八分扫弦", "↓↑ ↓↑ ↓↑ ↓↑", 4, new Stroke[]{
                    new Stroke( 0, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke( 6, new int[]{1,2,3}, .012),
                    new Stroke(12, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(18, new int[]{1,2,3}, .012),
                    new Stroke(24, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(30, new int[]{1,2,3}, .012),
                    new Stroke(36, new int[]{6,5,4,3,2,1}, .012),
                    new Stroke(42, new int[]{1,2,3}, .012)
            }),
            new Style("guitar.block.16", "十六分扫弦", "↓ ↓↑ ↑↓↑ ×2", 4, new Stroke[]{
                    new Stroke( 0, new int[]{6,5,4,3,2,1}, .008),
                    new Stroke( 6, new int[]{6,5,4,3,2,1}, .008),
                    new Stroke( 9, new int[]{1,2,3}, .008),
                    new Stroke(15, new int[]{1,2,3}, .008),
                    new Stroke(18, new int[]{6,5,4,3,2,1}, .008),
                    new Stroke(21, new int[]{1,2,3}, .008),
                    new Stroke(24, new int[]{6,5,4,3,2,1}, .008),
                    new Stroke(30, new int[]{6,5,4,3,2,1}, .008),
                    new Stroke(33, new int[]{1,2,3}, .008),
                    new Stroke(39, new int[]{1,2,3}, .008),
                    new Stroke(42, new int[]{6,5,4,3,2,1}, .008),
                    new Stroke(45, new int[]{1,2,3}, .008)
            }),
            new Style("guitar.block.waltz", "华尔兹扫弦", "根 ↓ ↓", 3, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke(12, new int[]{4,3,2,1}, .012),
                    new Stroke(24, new int[]{4,3,2,1}, .012)
            }),

            // ===== 尤克里里 · 4 弦 =====
            // -- 分解 5 --
            new Style("ukulele.arp.quarter", "四分分解", "4 3 2 1", 4, new Stroke[]{
                    new Stroke( 0, new int[]{4}, 0.),
                    new Stroke(12, new int[]{3}, 0.),
                    new Stroke(24, new int[]{2}, 0.),
                    new Stroke(36, new int[]{1}, 0.)
            }),
            new Style("ukulele.arp.roll", "滚动分解", "4 3 2 1 2 3 2 1", 4, new Stroke[]{
                    new Stroke( 0, new int[]{4}, 0.),
                    new Stroke( 6, new int[]{3}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(18, new int[]{1}, 0.),
                    new Stroke(24, new int[]{2}, 0.),
                    new Stroke(30, new int[]{3}, 0.),
                    new Stroke(36, new int[]{2}, 0.),
                    new Stroke(42, new int[]{1}, 0.)
            }),
            new Style("ukulele.arp.thumb", "拇指分解", "3 2 1 2 4 2 1 2", 4, new Stroke[]{
                    new Stroke( 0, new int[]{3}, 0.),
                    new Stroke( 6, new int[]{2}, 0.),
                    new Stroke(12, new int[]{1}, 0.),
                    new Stroke(18, new int[]{2}, 0.),
                    new Stroke(24, new int[]{4}, 0.),
                    new Stroke(30, new int[]{2}, 0.),
                    new Stroke(36, new int[]{1}, 0.),
                    new Stroke(42, new int[]{2}, 0.)
            }),
            new Style("ukulele.arp.swing", "摇摆分解", "4 3 2 1 2 3 2 1", 4, new Stroke[]{
                    new Stroke( 0, new int[]{4}, 0.),
                    new Stroke( 8, new int[]{3}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(20, new int[]{1}, 0.),
                    new Stroke(24, new int[]{2}, 0.),
                    new Stroke(32, new int[]{3}, 0.),
                    new Stroke(36, new int[]{2}, 0.),
                    new Stroke(44, new int[]{1}, 0.)
            }),
            new Style("ukulele.arp.waltz", "华尔兹分解", "3 2 1 2 1 2", 3, new Stroke[]{
                    new Stroke( 0, new int[]{3}, 0.),
                    new Stroke( 6, new int[]{2}, 0.),
                    new Stroke(12, new int[]{1}, 0.),
                    new Stroke(18, new int[]{2}, 0.),
                    new Stroke(24, new int[]{1}, 0.),
                    new Stroke(30, new int[]{2}, 0.)
            }),
            // -- 扫弦 6 --
            new Style("ukulele.block.simple", "简单扫弦", "↓ ↓ ↓ ↓", 4, new Stroke[]{
                    new Stroke( 0, new int[]{4,3,2,1}, .010),
                    new Stroke(12, new int[]{4,3,2,1}, .010),
                    new Stroke(24, new int[]{4,3,2,1}, .010),
                    new Stroke(36, new int[]{4,3,2,1}, .010)
            }),
            new Style("ukulele.block.island", "岛屿扫弦", "↓ ↓↑ ↑↓↑", 4, new Stroke[]{
                    new Stroke( 0, new int[]{4,3,2,1}, .010),
                    new Stroke(12, new int[]{4,3,2,1}, .010),
                    new Stroke(18, new int[]{1,2,3,4}, .010),
                    new Stroke(30, new int[]{1,2,3,4}, .010),
                    new Stroke(36, new int[]{4,3,2,1}, .010),
                    new Stroke(42, new int[]{1,2,3,4}, .010)
            }),
            new Style("ukulele.block.swing", "摇摆扫弦", "↓ ↓↑ ↓ ↓↑", 4, new Stroke[]{
                    new Stroke( 0, new int[]{4,3,2,1}, .010),
                    new Stroke(12, new int[]{4,3,2,1}, .010),
                    new Stroke(20, new int[]{1,2,3,4}, .010),
                    new Stroke(24, new int[]{4,3,2,1}, .010),
                    new Stroke(36, new int[]{4,3,2,1}, .010),
                    new Stroke(44, new int[]{1,2,3,4}, .010)
            }),
            new Style("ukulele.block.offbeat", "反拍扫弦", "· ↓ · ↓ · ↓ · ↓", 4, new Stroke[]{
                    new Stroke( 6, new int[]{4,3,2,1}, .008),
                    new Stroke(18, new int[]{4,3,2,1}, .008),
                    new Stroke(30, new int[]{4,3,2,1}, .008),
                    new Stroke(42, new int[]{4,3,2,1}, .008)
            }),
            new Style("ukulele.block.8", "八分扫弦", "↓↑ ↓↑ ↓↑ ↓↑", 4, new Stroke[]{
                    new Stroke( 0, new int[]{4,3,2,1}, .010),
                    new Stroke( 6, new int[]{1,2,3,4}, .010),
                    new Stroke(12, new int[]{4,3,2,1}, .010),
                    new Stroke(18, new int[]{1,2,3,4}, .010),
                    new Stroke(24, new int[]{4,3,2,1}, .010),
                    new Stroke(30, new int[]{1,2,3,4}, .010),
                    new Stroke(36, new int[]{4,3,2,1}, .010),
                    new Stroke(42, new int[]{1,2,3,4}, .010)
            }),
            new Style("ukulele.block.waltz", "华尔兹扫弦", "↓ ↓↑ ↓↑", 3, new Stroke[]{
                    new Stroke( 0, new int[]{4,3,2,1}, .010),
                    new Stroke(12, new int[]{4,3,2,1}, .010),
                    new Stroke(18, new int[]{1,2,3,4}, .010),
                    new Stroke(24, new int[]{4,3,2,1}, .010),
                    new Stroke(30, new int[]{1,2,3,4}, .010)
            }),

            // ===== 钢琴分解 =====
            new Style("piano.arp.slow", "慢速分解", "1 5 8 5", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke(12, new int[]{1}, 0.),
                    new Stroke(24, new int[]{2}, 0.),
                    new Stroke(36, new int[]{1}, 0.)
            }),
            new Style("piano.arp.alberti", "阿尔贝蒂", "L1 + 1' 5' 3' 5' ×2", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0,3}, 0.),
                    new Stroke( 6, new int[]{5}, 0.),
                    new Stroke(12, new int[]{4}, 0.),
                    new Stroke(18, new int[]{5}, 0.),
                    new Stroke(24, new int[]{0,3}, 0.),
                    new Stroke(30, new int[]{5}, 0.),
                    new Stroke(36, new int[]{4}, 0.),
                    new Stroke(42, new int[]{5}, 0.)
            }),
            new Style("piano.arp.pop", "流行分解", "1 5 8 3' 5' 3' 8 5", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 6, new int[]{1}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(18, new int[]{4}, 0.),
                    new Stroke(24, new int[]{5}, 0.),
                    new Stroke(30, new int[]{4}, 0.),
                    new Stroke(36, new int[]{2}, 0.),
                    new Stroke(42, new int[]{1}, 0.)
            }),
            new Style("piano.arp.swing", "摇摆分解", "1 5 8 3' 5' 3' 8 5", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 8, new int[]{1}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(20, new int[]{4}, 0.),
                    new Stroke(24, new int[]{5}, 0.),
                    new Stroke(32, new int[]{4}, 0.),
                    new Stroke(36, new int[]{2}, 0.),
                    new Stroke(44, new int[]{1}, 0.)
            }),
            new Style("piano.arp.16", "十六分琶音", "1 5 8 3' 5' 8' 5' 3' ×2", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 3, new int[]{1}, 0.),
                    new Stroke( 6, new int[]{2}, 0.),
                    new Stroke( 9, new int[]{4}, 0.),
                    new Stroke(12, new int[]{5}, 0.),
                    new Stroke(15, new int[]{7}, 0.),
                    new Stroke(18, new int[]{5}, 0.),
                    new Stroke(21, new int[]{4}, 0.),
                    new Stroke(24, new int[]{0}, 0.),
                    new Stroke(27, new int[]{1}, 0.),
                    new Stroke(30, new int[]{2}, 0.),
                    new Stroke(33, new int[]{4}, 0.),
                    new Stroke(36, new int[]{5}, 0.),
                    new Stroke(39, new int[]{7}, 0.),
                    new Stroke(42, new int[]{5}, 0.),
                    new Stroke(45, new int[]{4}, 0.)
            }),
            new Style("piano.arp.waltz", "华尔兹分解", "1 5 8 3' 5' 3'", 3, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 6, new int[]{1}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(18, new int[]{4}, 0.),
                    new Stroke(24, new int[]{5}, 0.),
                    new Stroke(30, new int[]{4}, 0.)
            }),

            // ===== 钢琴柱式（同一拍内多音齐按）=====
            // voices 即同拍按下的音位；spread=0 齐响
            new Style("piano.block.whole", "全音符", "L1 + R和", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0,3,4,5,6}, 0.)
            }),
            new Style("piano.block.half", "二分柱式", "L1 + R和 ×2", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0,3,4,5,6}, 0.),
                    new Stroke(24, new int[]{0,3,4,5,6}, 0.)
            }),
            new Style("piano.block.quarter", "四分柱式", "L1 · R和 每拍", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0,3,4,5,6}, 0.),
                    new Stroke(12, new int[]{3,4,5,6}, 0.),
                    new Stroke(24, new int[]{0,3,4,5,6}, 0.),
                    new Stroke(36, new int[]{3,4,5,6}, 0.)
            }),
            new Style("piano.block.eighth", "八分柱式", "L1 · R和 每个八分", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0,3,4,5,6}, 0.),
                    new Stroke( 6, new int[]{3,4,5,6}, 0.),
                    new Stroke(12, new int[]{3,4,5,6}, 0.),
                    new Stroke(18, new int[]{3,4,5,6}, 0.),
                    new Stroke(24, new int[]{0,3,4,5,6}, 0.),
                    new Stroke(30, new int[]{3,4,5,6}, 0.),
                    new Stroke(36, new int[]{3,4,5,6}, 0.),
                    new Stroke(42, new int[]{3,4,5,6}, 0.)
            }),
            new Style("piano.block.sync", "切分柱式", "R和 1 · 2& · 4", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0,3,4,5,6}, 0.),
                    new Stroke(18, new int[]{3,4,5,6}, 0.),
                    new Stroke(24, new int[]{0}, 0.),
                    new Stroke(36, new int[]{3,4,5,6}, 0.)
            }),
            new Style("piano.block.waltz", "华尔兹", "L1 · R和 · R和", 3, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke(12, new int[]{3,4,5,6}, 0.),
                    new Stroke(24, new int[]{3,4,5,6}, 0.)
            }),

            // ===== 竖琴分解 =====
            new Style("harp.arp.quarter", "四分琶音", "1 5 8 10", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke(12, new int[]{1}, 0.),
                    new Stroke(24, new int[]{2}, 0.),
                    new Stroke(36, new int[]{3}, 0.)
            }),
            new Style("harp.arp.wave", "波浪琶音", "1 5 8 10 12 10 8 5", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 6, new int[]{1}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(18, new int[]{3}, 0.),
                    new Stroke(24, new int[]{4}, 0.),
                    new Stroke(30, new int[]{3}, 0.),
                    new Stroke(36, new int[]{2}, 0.),
                    new Stroke(42, new int[]{1}, 0.)
            }),
            new Style("harp.arp.flow", "流水琶音", "1 5 8 10 12 15 12 10 ×2", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 3, new int[]{1}, 0.),
                    new Stroke( 6, new int[]{2}, 0.),
                    new Stroke( 9, new int[]{3}, 0.),
                    new Stroke(12, new int[]{4}, 0.),
                    new Stroke(15, new int[]{5}, 0.),
                    new Stroke(18, new int[]{4}, 0.),
                    new Stroke(21, new int[]{3}, 0.),
                    new Stroke(24, new int[]{0}, 0.),
                    new Stroke(27, new int[]{1}, 0.),
                    new Stroke(30, new int[]{2}, 0.),
                    new Stroke(33, new int[]{3}, 0.),
                    new Stroke(36, new int[]{4}, 0.),
                    new Stroke(39, new int[]{5}, 0.),
                    new Stroke(42, new int[]{4}, 0.),
                    new Stroke(45, new int[]{3}, 0.)
            }),
            new Style("harp.arp.waltz", "华尔兹琶音", "1 5 8 10 12 10", 3, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke( 6, new int[]{1}, 0.),
                    new Stroke(12, new int[]{2}, 0.),
                    new Stroke(18, new int[]{3}, 0.),
                    new Stroke(24, new int[]{4}, 0.),
                    new Stroke(30, new int[]{3}, 0.)
            }),

            // ===== 竖琴滚奏 =====
            new Style("harp.block.whole", "全音符滚奏", "滚", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0,1,2,3,4,6,5}, .030)
            }),
            new Style("harp.block.half", "二分滚奏", "滚 · 滚", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0,1,2,3,4,6,5}, .030),
                    new Stroke(24, new int[]{0,1,2,3,4,6,5}, .030)
            }),
            new Style("harp.block.quarter", "四分滚奏", "滚 滚 滚 滚", 4, new Stroke[]{
                    new Stroke( 0, new int[]{0,1,2,3,4,6,5}, .030),
                    new Stroke(12, new int[]{2,3,4,6,5}, .025),
                    new Stroke(24, new int[]{2,3,4,6,5}, .025),
                    new Stroke(36, new int[]{2,3,4,6,5}, .025)
            }),
            new Style("harp.block.waltz", "华尔兹滚奏", "1 · 滚 · 滚", 3, new Stroke[]{
                    new Stroke( 0, new int[]{0}, 0.),
                    new Stroke(12, new int[]{2,3,4,6,5}, .025),
                    new Stroke(24, new int[]{2,3,4,6,5}, .025)
            }),
    };
}
