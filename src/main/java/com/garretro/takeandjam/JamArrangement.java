/*
 * Holds an arrangement as one track per Role over a shared grid of bars. Each track keeps a list
 * of immutable blocks, each covering a half-open bar range [start, end) and naming a pattern id.
 * Editing methods find a block by id across all tracks, then rebuild the affected track. Most of
 * them work on a start-sorted copy and assign it back only once every shifted block fits, so a
 * rejected edit leaves the track as it was. lanes and playableLanes convert the bar grid into tick
 * ranges for playback, and valid checks the invariants the edits maintain.
 */
package com.garretro.takeandjam;

import com.android.tools.r8.RecordTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

// 编排：每个 Role 一条轨 × 小节网格；每个块占 [start, end) 小节，块本身不可变。
final class JamArrangement {
    /**
     * Immutable placement of one pattern on a track, identified by id. Every edit replaces a Block
     * in the list instead of mutating it, so copies of the list can safely share instances.
     */
    static final class Block extends RecordTag {
        private final String id;
        private final String patternId;
        private final int start;
        private final int end; //  小格 [start, end)

        Block(String id, String patternId, int start, int end) {
            this.id = id;
            this.patternId = patternId;
            this.start = start;
            this.end = end;
        }

        public String id() { return id; }

        public String patternId() { return patternId; }

        public int start() { return start; }

        public int end() { return end; }

        /**
         * Length in bars. A valid block always has at least 1, but nothing in the constructor
         * enforces that.
         */
        int bars() { return end - start; }

        /**
         * Half-open test: a block [4, 8) contains bars 4 to 7, so a block ending at 8 and one
         * starting at 8 never both match.
         */
        boolean contains(int bar) { return bar >= start && bar < end; }

        // with 风格助手：一律构造新块返回，不就地修改
        Block withRange(int newStart, int newEnd) {
            return new Block(id, patternId, newStart, newEnd);
        }

        /**
         * Keeps the length and moves the start, e.g. [2, 5) shifted to 7 becomes [7, 10).
         */
        Block shifted(int newStart) { return new Block(id, patternId, newStart, newStart + bars()); }

        Block withPattern(String newPatternId) { return new Block(id, newPatternId, start, end); }

        @Override
        public final String toString() {
            return RecordMethods.toRecordString(new Object[]{id, patternId, start, end}, Block.class,
                    "id;patternId;start;end");
        }

        @Override
        public final int hashCode() {
            return RecordMethods.hashIntsObjects2(start, end, id, patternId);
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof Block) {
                Block other = (Block) o;
                return start == other.start && end == other.end && Objects.equals(id, other.id)
                        && Objects.equals(patternId, other.patternId);
            }
            return false;
        }

    }

    /**
     * Hard bounds for totalBars. The constructor and setTotalBars clamp into [MIN_BARS, MAX_BARS],
     * and insertPattern refuses to place or push blocks past MAX_BARS.
     */
    static final int MAX_BARS = 512;
    static final int MIN_BARS = 1;

    /**
     * Mutable per-role track. The editing methods reassign blocks wholesale or edit it in place,
     * so a Track should not be shared between arrangements; use copy.
     */
    static final class Track {
        final Role role;
        boolean enabled;
        List<Block> blocks;

        Track(Role role) {
            this.role = role;
            enabled = true;
            blocks = new ArrayList<>();
        }

        /**
         * Returns the first block in list order whose bar range contains the value, or null when
         * the value falls in a gap.
         */
        Block blockAt(int tick) {
            for (Block block : blocks) if (block.contains(tick)) return block;
            return null;
        }

        // Block 不可变，只拷 blocks 列表一层即够
        Track copy() {
            Track track = new Track(role);
            track.enabled = enabled;
            track.blocks = new ArrayList<>(blocks);
            return track;
        }

    }

    /**
     * Declaration order matters: the constructor adds tracks in values() order, so track(role) can
     * index tracks by ordinal.
     */
    enum Role {
        RECORDING("recording", "录音", "0000A11E-0000-0000-0000-000000000006"),
        MELODY("melody", "旋律", "0000A11E-0000-0000-0000-000000000005"),
        DRUMS("drums", "鼓", "0000A11E-0000-0000-0000-000000000001"),
        GUITAR("guitar", "吉他", "0000A11E-0000-0000-0000-000000000003"),
        BASS("bass", "贝斯", "0000A11E-0000-0000-0000-000000000002"),
        OTHER("other", "其他", "0000A11E-0000-0000-0000-000000000004");

        final String key;
        final String title;
        final String laneId;

        Role(String key, String title, String laneId) {
            this.key = key;
            this.title = title;
            this.laneId = laneId;
        }

        /**
         * MELODY reports OTHER's title and OTHER reports a dash; every other role keeps its own
         * title.
         */
        String legacyTitle() {
            switch (this) {
                case MELODY: return "其他";
                case OTHER: return "—";
                default: return title;
            }
        }

        /**
         * Linear match on key; an unknown or null key yields null, so callers must handle a
         * missing role.
         */
        static Role of(String key) {
            for (Role role : Role.values()) {
                if (role.key.equals(key)) return role;
            }
            return null;
        }

    }

    final List<Track> tracks;
    int totalBars;

    JamArrangement(int bars) {
        tracks = new ArrayList<>();
        // Clamps the requested length, e.g. 0 becomes 1 and 1000 becomes 512.
        totalBars = Math.min(MAX_BARS, Math.max(MIN_BARS, bars));
        for (Role role : Role.values()) tracks.add(new Track(role));
    }

    JamArrangement() {
        this(32);   // 默认总小节
    }

    // 深拷一层：每条 track 拷 blocks 列表，Block 本身不可变
    JamArrangement copy() {
        JamArrangement arrangement = new JamArrangement(totalBars);
        // Replaces the fresh empty tracks by index, which relies on both arrangements building
        // tracks in the same Role order.
        for (int i = 0; i < tracks.size(); i++) arrangement.tracks.set(i, tracks.get(i).copy());
        return arrangement;
    }

    Track track(Role role) {
        return tracks.get(role.ordinal());
    }

    // 所有轨都没有块
    boolean isEmpty() {
        for (Track track : tracks) if (!track.blocks.isEmpty()) return false;
        return true;
    }

    static final class Located extends RecordTag {
        private final Role role;
        private final Block block;

        Located(Role role, Block block) {
            this.role = role;
            this.block = block;
        }

        public Role role() { return role; }

        public Block block() { return block; }

        @Override
        public final String toString() {
            return RecordMethods.toRecordString(new Object[]{role, block}, Located.class, "role;block");
        }

        @Override
        public final int hashCode() {
            return RecordMethods.hashObjects(role, block);
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof Located) {
                Located other = (Located) o;
                return Objects.equals(role, other.role) && Objects.equals(block, other.block);
            }
            return false;
        }

    }

    // 块 id 跨轨定位
    Located locate(String blockId) {
        for (Track track : tracks) {
            // Ids are expected to be unique across tracks; if they are not, the first match in
            // track order wins.
            for (Block block : track.blocks) if (block.id.equals(blockId)) return new Located(track.role, block);
        }
        return null;
    }

    // 这份编排里各块用到的 pattern id（保持首次出现顺序）
    Set<String> patternIds() {
        Set<String> set = new LinkedHashSet<>();
        for (Track track : tracks) {
            for (Block block : track.blocks) set.add(block.patternId);
        }
        return set;
    }

    static String newBlockId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns a new list so the track's own list is untouched. The sort is stable, so blocks with
     * equal starts keep their original relative order.
     */
    private static List<Block> sortedByStart(List<Block> blocks) {  // List.sort 是稳定排序
        List<Block> sorted = new ArrayList<>(blocks);
        sorted.sort(Comparator.comparingInt(Block::start));
        return sorted;
    }

    // 追加到该轨末尾：超出 totalBars 的部分截断；轨已满或 bars 非正 → FULL
    AppendResult append(String patternId, int bars, Role role) {
        return append(newBlockId(), patternId, bars, role);
    }

    AppendResult append(String id, String patternId, int bars, Role role) {
        int trackEnd = trackEnd(role);
        // Appends after the furthest end on the track, so gaps left by delete or move are never
        // filled here.
        if (bars <= 0 || trackEnd >= totalBars) return new AppendResult(AppendKind.FULL, null);
        // Clips to totalBars, e.g. totalBars 32, track end 30, 4 bars requested gives [30, 32) and
        // TRUNCATED, since 2 < 4.
        Block block = new Block(id, patternId, trackEnd, Math.min(totalBars, trackEnd + bars));
        track(role).blocks.add(block);
        return new AppendResult(block.bars() < bars ? AppendKind.TRUNCATED : AppendKind.ADDED, block);
    }

    // 该轨已占到的最末 bar（空轨 0）
    int trackEnd(Role role) {
        int end = 0;
        // Takes the maximum end over all blocks rather than the last element, because the list
        // order is not guaranteed to be sorted after in-place edits.
        for (Block block : track(role).blocks) end = Math.max(end, block.end);
        return end;
    }

    // 按录音时的 bpm 把时长换算成小节数，插到录音轨的 start 处
    AppendResult insertRecording(String patternId, int start, double durationSeconds, double bpm, JamMeter meter) {
        return insertRecording(newBlockId(), patternId, start, durationSeconds, bpm, meter);
    }

    AppendResult insertRecording(String id, String patternId, int start, double durationSeconds, double bpm, JamMeter meter) {
        // Rejects NaN or infinite durations before any arithmetic.
        if (!Double.isFinite(durationSeconds)) return new AppendResult(AppendKind.FULL, null);
        // bpm 只接受 [30, 300]
        if (durationSeconds <= 0 || !Double.isFinite(bpm) || bpm < 30 || bpm > 300 || meter == null || meter.barTicks() <= 0) return new AppendResult(AppendKind.FULL, null);
        // Example: 8 s at 120 bpm with barTicks 48 gives ceil(8*120*12/(60*48)) = 4 bars. The
        // result is capped at MAX_BARS + 1 before the int cast to avoid overflow, and floored at
        // 1.
        int wouldBe = Math.max(1, (int) Math.min(MAX_BARS + 1, Math.ceil(durationSeconds * bpm * 12 / (60 * meter.barTicks()))));
        return insertPattern(id, Role.RECORDING, patternId, start, wouldBe);
    }

    // 插到指定小节：同 id 的块已存在时，角色和 pattern 一致则 ADDED，否则 FULL；
    // 块宽钳到剩余空间，后方块依次顺延，越过 MAX_BARS 则 FULL；totalBars 随之扩大
    AppendResult insertPattern(String blockId, Role role, String patternId, int start, int maxBars) {
        Located located = locate(blockId);
        if (located != null) {
            // Makes a repeated insert of the same id idempotent: a matching role and pattern
            // returns the existing block, and anything else is refused.
            if (located.role == role && located.block.patternId.equals(patternId)) return new AppendResult(AppendKind.ADDED, located.block);
            return new AppendResult(AppendKind.FULL, null);
        }
        // Only MAX_BARS bounds the start here, not totalBars; totalBars grows afterwards to cover
        // the result.
        if (start < 0 || start >= MAX_BARS || maxBars <= 0) return new AppendResult(AppendKind.FULL, null);
        List<Block> blocks = sortedByStart(track(role).blocks);
        int index = 0;
        while (index < blocks.size() && blocks.get(index).end <= start) index++;
        int remaining = MAX_BARS - start;
        // Space left once every block from index on is packed after start. Example: start 2 with
        // later blocks of 4, 4 and 2 bars leaves 512 - 2 - 10 = 500.
        for (int j = index; j < blocks.size(); j++) remaining -= blocks.get(j).bars();
        if (remaining <= 0) return new AppendResult(AppendKind.FULL, null);
        Block block = new Block(blockId, patternId, start, start + Math.min(maxBars, remaining));
        blocks.add(index, block);
        int end = block.end;
        for (index++; index < blocks.size(); index++) {
            // Each following block starts at max(previous end, its own start). Example: inserting
            // [2, 5) before [0, 4), [4, 8) and [10, 12) yields [5, 9), [9, 13) and [13, 15).
            Block next = blocks.get(index).shifted(Math.max(end, blocks.get(index).start));
            if (next.end > MAX_BARS) return new AppendResult(AppendKind.FULL, null);
            blocks.set(index, next);
            end = next.end;
        }
        track(role).blocks = blocks;
        // Grows totalBars to the last pushed end but never shrinks it.
        totalBars = Math.max(totalBars, end);
        return new AppendResult(block.bars() < maxBars ? AppendKind.TRUNCATED : AppendKind.ADDED, block);
    }

    // 复制到该轨末尾；找不到块 → FULL
    AppendResult duplicateAtEnd(String blockId) {
        Located located = locate(blockId);
        if (located == null) return new AppendResult(AppendKind.FULL, null);
        // The copy gets a fresh id and the same pattern and length, and goes through append, so it
        // may come back TRUNCATED or FULL.
        return append(located.block.patternId, located.block.bars(), located.role);
    }

    // 块原地换 pattern（起止不变）；没找到块时什么都不变，返回 false
    boolean replacePattern(String blockId, String patternId) {
        Located located = locate(blockId);
        if (located == null) return false;
        List<Block> blocks = track(located.role).blocks;
        for (int index = 0; index < blocks.size(); index++) {
            if (blocks.get(index).id.equals(blockId)) {
                blocks.set(index, blocks.get(index).withPattern(patternId));
                return true;
            }
        }
        return false;
    }

    // 删块：后方块不前移，留空白
    void delete(String blockId) {
        // Checks every track so that all blocks with this id are removed. An unknown id is a
        // no-op.
        for (Track track : tracks) track.blocks.removeIf(block -> block.id.equals(blockId));
    }

    // 拖动落位：按块中点分成前后两组，与前块重叠即顺延，后方块依次顺延；超出 totalBars → false 不动
    boolean move(String blockId, int start) {
        Located located = locate(blockId);
        if (located == null) return false;
        Block block = located.block;
        List<Block> others = new ArrayList<>();
        for (Block other : track(located.role).blocks) {
            if (!other.id.equals(blockId)) others.add(other);
        }
        List<Block> sorted = sortedByStart(others);
        int bars = block.bars();
        int target = Math.max(0, start);
        List<Block> before = new ArrayList<>();
        List<Block> after = new ArrayList<>();
        for (Block other : sorted) {
            // Compares midpoints without division: other.start + other.end against 2*target +
            // bars. Example: moving a 4-bar block to target 6, a block [4, 8) gives 12 < 16 and
            // goes before.
            if (other.start + other.end < target * 2 + bars) before.add(other);
            else after.add(other);
        }
        int maxEnd = 0;
        for (Block other : before) maxEnd = Math.max(maxEnd, other.end);
        // Lands after the furthest end of the before group, so in the example above the block ends
        // up at [8, 12) rather than 6.
        Block moved = block.shifted(Math.max(target, maxEnd));
        int end = moved.end;
        List<Block> result = new ArrayList<>(before);
        result.add(moved);
        for (Block b : after) {
            // Only overlapping blocks move, each to the previous end; gaps after the moved block
            // are otherwise kept.
            if (b.start < end) b = b.shifted(end);
            end = b.end;
            result.add(b);
        }
        // Checked after the whole cascade; on refusal the track's list has not been touched.
        if (end > totalBars) return false;
        track(located.role).blocks = result;
        return true;
    }

    enum Edge {
        LEADING,
        TRAILING;

    }

    // 拖边改长度：尾边 → 后方块依次顺延，越过 totalBars 则 false；
    // 头边 → 前方块依次前推，压出负坐标则 false
    boolean resize(String blockId, Edge edge, int bar) {
        Located located = locate(blockId);
        if (located == null) return false;
        Block block = located.block;
        List<Block> sorted = sortedByStart(track(located.role).blocks);
        int index = -1;
        // Takes the last index with this id, matching the block located above when ids are unique.
        for (int i = 0; i < sorted.size(); i++) if (sorted.get(i).id.equals(blockId)) index = i;
        if (index < 0) return false;
        if (edge == Edge.TRAILING) {
            // The new trailing edge must leave at least one bar and stay within totalBars.
            if (bar <= block.start || bar > totalBars) return false;
            sorted.set(index, sorted.get(index).withRange(sorted.get(index).start, bar));
            int cursor = bar;
            for (int i = index + 1; i < sorted.size(); i++) {
                Block b = sorted.get(i);
                // Pushes later blocks right only while they overlap, carrying the cursor to each
                // block's end.
                if (b.start < cursor) b = b.shifted(cursor);
                cursor = b.end;
                sorted.set(i, b);
            }
            if (cursor > totalBars) return false;
        } else {
            // The new leading edge must leave at least one bar and not be negative.
            if (bar >= block.end || bar < 0) return false;
            sorted.set(index, sorted.get(index).withRange(bar, sorted.get(index).end));
            int cursor = bar;
            for (int i = index - 1; i >= 0; i--) {
                Block b = sorted.get(i);
                // Pushes earlier blocks left while keeping their lengths. Example: [0, 2) before a
                // block dragged to start at 1 becomes [-1, 1), the cursor goes to -1 and the
                // resize is refused.
                if (b.end > cursor) b = b.withRange(cursor - b.bars(), cursor);
                cursor = b.start;
                sorted.set(i, b);
            }
            if (cursor < 0) return false;
        }
        track(located.role).blocks = sorted;
        return true;
    }

    // 总小节数钳到 [MIN_BARS, MAX_BARS]：越尾的块删去或截短，返回是否有块被改动
    boolean setTotalBars(int bars) {
        int clamped = Math.min(MAX_BARS, Math.max(MIN_BARS, bars));
        totalBars = clamped;
        boolean clipped = false;
        for (Track track : tracks) {
            List<Block> kept = new ArrayList<>();
            for (Block block : track.blocks) {
                // Blocks starting at or past the new end are dropped, and blocks crossing it are
                // cut to end exactly there.
                if (block.start >= clamped) continue;
                if (block.end > clamped) block = block.withRange(block.start, clamped);
                kept.add(block);
            }
            // Uses Block.equals element by element, so any dropped or shortened block marks the
            // result true.
            if (!kept.equals(track.blocks)) clipped = true;
            track.blocks = kept;
        }
        return clipped;
    }

    // 批量摘块：patternId 命中谓词的块全摘，返回摘掉条数
    int removeBlocks(Predicate<String> predicate) {
        int removed = 0;
        for (Track track : tracks) {
            int before = track.blocks.size();
            // The predicate sees only pattern ids. Removed blocks leave gaps, like delete.
            track.blocks.removeIf(block -> predicate.test(block.patternId));
            removed += before - track.blocks.size();
        }
        return removed;
    }

    // 不变量：总小节数在范围内、块 id 唯一、每轨无重叠、块非空且不越尾
    boolean valid() {
        if (totalBars < MIN_BARS || totalBars > MAX_BARS) return false;
        Set<String> ids = new LinkedHashSet<>();
        for (Track track : tracks) {
            int previousEnd = 0;
            for (Block block : sortedByStart(track.blocks)) {
                // Ids are collected across all tracks, so a duplicate id on two different tracks
                // also fails.
                if (!ids.add(block.id) || block.start < previousEnd || block.end <= block.start || block.end > totalBars) return false;
                previousEnd = block.end;
            }
        }
        return true;
    }

    /**
     * Playback form of a Block: the pattern id plus a half-open tick range, without the block id.
     */
    static final class LaneBlock extends RecordTag {
        private final String patternId;
        private final int startTick;
        private final int endTick;

        LaneBlock(String patternId, int startTick, int endTick) {
            this.patternId = patternId;
            this.startTick = startTick;
            this.endTick = endTick;
        }

        public String patternId() { return patternId; }

        public int startTick() { return startTick; }

        public int endTick() { return endTick; }

        boolean contains(int tick) { return tick >= startTick && tick < endTick; }

        @Override
        public final String toString() {
            return RecordMethods.toRecordString(new Object[]{patternId, startTick, endTick}, LaneBlock.class,
                    "patternId;startTick;endTick");
        }

        @Override
        public final int hashCode() {
            return RecordMethods.hashIntsObject(startTick, endTick, patternId);
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof LaneBlock) {
                LaneBlock other = (LaneBlock) o;
                return startTick == other.startTick && endTick == other.endTick
                        && Objects.equals(patternId, other.patternId);
            }
            return false;
        }

    }

    /**
     * Read-only snapshot of one track for playback: its role, enabled flag and tick-range blocks,
     * in the track's list order.
     */
    static final class Lane extends RecordTag {
        private final Role role;
        private final boolean enabled;
        private final List<LaneBlock> blocks;

        Lane(Role role, boolean enabled, List<LaneBlock> blocks) {
            this.role = role;
            this.enabled = enabled;
            this.blocks = blocks;
        }

        public Role role() { return role; }

        public boolean enabled() { return enabled; }

        public List<LaneBlock> blocks() { return blocks; }

        LaneBlock blockAt(int tick) {
            for (LaneBlock block : blocks) if (block.contains(tick)) return block;
            return null;
        }

        @Override
        public final String toString() {
            return RecordMethods.toRecordString(new Object[]{role, enabled, blocks}, Lane.class, "role;enabled;blocks");
        }

        @Override
        public final int hashCode() {
            return RecordMethods.hashBooleanObjects2(enabled, role, blocks);
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof Lane) {
                Lane other = (Lane) o;
                return enabled == other.enabled && Objects.equals(role, other.role)
                        && Objects.equals(blocks, other.blocks);
            }
            return false;
        }

    }

    // 小节网格换算成播放轴 tick（× ticksPerBar）
    List<Lane> lanes(int ticksPerBar) {
        List<Lane> out = new ArrayList<>();
        for (Track track : tracks) {
            List<LaneBlock> blocks = new ArrayList<>();
            // Multiplies bar edges by ticksPerBar, e.g. block [2, 5) at 48 ticks per bar becomes
            // [96, 240).
            for (Block block : track.blocks) blocks.add(new LaneBlock(block.patternId, block.start * ticksPerBar, block.end * ticksPerBar));
            out.add(new Lane(track.role, track.enabled, Collections.unmodifiableList(blocks)));
        }
        return out;
    }

    // 播放用视图：每轨只保留 pattern 在 playable 中的块
    List<Lane> playableLanes(int ticksPerBar, Set<String> playable) {
        List<Lane> out = new ArrayList<>();
        for (Lane lane : lanes(ticksPerBar)) {
            List<LaneBlock> blocks = new ArrayList<>();
            // Filters by membership only; lanes are still emitted for every role, possibly with an
            // empty block list.
            for (LaneBlock block : lane.blocks()) if (playable.contains(block.patternId())) blocks.add(block);
            out.add(new Lane(lane.role(), lane.enabled(), Collections.unmodifiableList(blocks)));
        }
        return out;
    }

    // 块内 tick：从块起点开始按 loopTicks 循环
    static int localTick(int tick, LaneBlock block, int loopTicks) {
        // Example: tick 250 in a block starting at 96 with loopTicks 96 gives 154 % 96 = 58. The
        // max(1, ...) guard keeps a zero or negative loop length from dividing by zero.
        return (tick - block.startTick) % Math.max(1, loopTicks);
    }

    // 由时长和 bpm 推块宽：向上取整、钳到 [MIN_BARS, MAX_BARS]；参数无效时回落 32
    static int barsForOriginal(double end, double start, double bpm, int barTicks) {
        if (!Double.isFinite(end) || !Double.isFinite(bpm) || bpm <= 0 || barTicks <= 0) return 32;
        // Same bar arithmetic as insertRecording. Example: 8 s at 120 bpm with barTicks 48 gives 4
        // bars. A negative span counts as 0 and is raised to MIN_BARS.
        return Math.min(MAX_BARS, Math.max(MIN_BARS, (int) Math.ceil(Math.max(0, end - start) * bpm / 60 * 12 / barTicks)));
    }

    // 插入结果：ADDED 整段放入、TRUNCATED 放入但被截短（块宽 < 请求宽）、FULL 没有放入
    static final class AppendResult extends RecordTag {
        private final AppendKind kind;
        private final Block block;

        AppendResult(AppendKind kind, Block block) {
            this.kind = kind;
            this.block = block;
        }

        public AppendKind kind() { return kind; }

        public Block block() { return block; }

        @Override
        public final String toString() {
            return RecordMethods.toRecordString(new Object[]{kind, block}, AppendResult.class, "kind;block");
        }

        @Override
        public final int hashCode() {
            return RecordMethods.hashObjects(kind, block);
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof AppendResult) {
                AppendResult other = (AppendResult) o;
                return Objects.equals(kind, other.kind) && Objects.equals(block, other.block);
            }
            return false;
        }

    }

    enum AppendKind { ADDED, TRUNCATED, FULL }
}
