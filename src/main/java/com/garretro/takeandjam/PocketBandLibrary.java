/*
 * Keeps a library of pocket band arrangements as raw maps held by a ProjectStore, exposing them as
 * Entry snapshots for listing, lookup and loading. Reads rebuild Entry values from the raw maps on
 * every call, while writes create, merge, rename, touch or delete raw maps inside
 * editPocketBandFiles callbacks. Saving deep-merges the incoming session into the stored one and
 * bumps a generation counter only when content changed, so callers can detect that someone else
 * saved first. Names are kept unique without regard to case and capped at 80 code points.
 */
package com.garretro.takeandjam;

import com.android.tools.r8.RecordTag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class PocketBandLibrary {
    /**
     * Value snapshot of one stored file; equality and hashing cover all seven fields, including
     * the session map.
     */
    static final class Entry extends RecordTag {
        private final String id;
        private final String name;
        private final long createdAt;
        private final long updatedAt;
        private final long lastOpenedAt;
        private final Map<String, Object> session;
        /**
         * Count of content-changing saves, read as 0 when the raw map lacks it; callers hand it
         * back to save as expectedGeneration.
         */
        private final long sessionGeneration;

        Entry(String id, String name, long createdAt, long updatedAt, long lastOpenedAt, Map<String, Object> session, long sessionGeneration) {
            this.id = id;
            this.name = name;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.lastOpenedAt = lastOpenedAt;
            this.session = session;
            this.sessionGeneration = sessionGeneration;
        }

        public long createdAt() {
            return createdAt;
        }

        @Override
        public final boolean equals(Object other) {
            return sameAs(other);
        }

        @Override
        public final int hashCode() {
            return RecordMethods.hashLongs4Objects3(createdAt, updatedAt, lastOpenedAt, sessionGeneration, id, name, session);
        }

        public String id() {
            return id;
        }

        public long lastOpenedAt() {
            return lastOpenedAt;
        }

        public String name() {
            return name;
        }

        public Map<String, Object> session() {
            return session;
        }

        public long sessionGeneration() {
            return sessionGeneration;
        }

        @Override
        public final String toString() {
            return RecordMethods.toRecordString(fields(), Entry.class, "id;name;createdAt;updatedAt;lastOpenedAt;session;sessionGeneration");
        }

        public long updatedAt() {
            return updatedAt;
        }

        private boolean sameAs(Object other) {
            if (other instanceof Entry) {
                Entry entry = (Entry) other;
                return this.createdAt == entry.createdAt && this.updatedAt == entry.updatedAt && this.lastOpenedAt == entry.lastOpenedAt && this.sessionGeneration == entry.sessionGeneration && Objects.equals(this.id, entry.id) && Objects.equals(this.name, entry.name) && Objects.equals(this.session, entry.session);
            }
            return false;
        }

        private Object[] fields() {
            return new Object[]{this.id, this.name, Long.valueOf(this.createdAt), Long.valueOf(this.updatedAt), Long.valueOf(this.lastOpenedAt), this.session, Long.valueOf(this.sessionGeneration)};
        }
    }

    private final ProjectStore projects;

    PocketBandLibrary(ProjectStore projects) {
        this.projects = Objects.requireNonNull(projects);
        // Runs once per library, before any read, so every later query sees the imported files.
        projects.importProjectJams();
    }
    
    /**
     * sessionGeneration falls back to 0 because create never writes that key; only a changing save
     * adds it.
     */
    private static Entry entry(Map<String, Object> raw) {
        return new Entry(
                ProjectLibrary.string(raw, "id"),
                ProjectLibrary.string(raw, "name"),
                ProjectLibrary.integer(raw, "createdAt"),
                ProjectLibrary.integer(raw, "updatedAt"),
                ProjectLibrary.integer(raw, "lastOpenedAt"),
                ProjectLibrary.object(raw.get("session")),
                PackJson.num(raw, "sessionGeneration", 0L)
        );
    }

    List<Entry> entries(String query) {
        // The lookup is lowercased in the root locale, and an empty cleaned query matches every
        // name because contains("") is always true.
        String lookup = ProjectLibrary.clean(query).toLowerCase(Locale.ROOT);
        final ArrayList<Entry> entries = new ArrayList<Entry>();
        for (Map<String, Object> raw : projects.visiblePocketBandFiles()) {
            Entry entry = entry(raw);
            if (entry.name().toLowerCase(java.util.Locale.ROOT).contains(lookup)) {
                entries.add(entry);
            }
        }
        // Newest update first, with ties ordered by id so the list is stable: updatedAt 500 id
        // "b", 500 id "a" and 300 id "c" sort as a, b, c.
        entries.sort(Comparator.comparingLong(Entry::updatedAt).reversed().thenComparing(Entry::id));
        return entries;
    }

    Entry entry(String id) {
        // Searches all files, not just visible ones as entries, visibleEntry and
        // findBySourceProject do; returns null when no id matches.
        for (Map<String, Object> raw : projects.pocketBandFiles()) {
            if (Objects.equals(id, raw.get("id"))) return entry(raw);
        }
        return null;
    }

    Entry visibleEntry(String id) {
        for (Entry entry : entries("")) if (entry.id().equals(id)) return entry;
        return null;
    }

    Entry recent() {
        // Ranks by lastOpenedAt, falling back to updatedAt when it is 0 or less: A (opened 0,
        // updated 900) beats B (opened 800). Returns null on an empty library.
        return entries("").stream().max(Comparator.comparingLong(entry -> entry.lastOpenedAt() > 0 ? entry.lastOpenedAt() : entry.updatedAt())).orElse(null);
    }

    Map<String, Object> load(String id) {
        Entry entry = entry(id);
        return entry == null ? null : entry.session();
    }

    Entry findBySourceProject(String projectID) {
        for (Map<String, Object> raw : projects.visiblePocketBandFiles()) {
            if (Objects.equals(projectID, raw.get("sourceProjectID"))) return entry(raw);
        }
        return null;
    }

    String suggestedName() {
        // An empty request makes the base the default name, numbered if taken; a null id excludes
        // no file from the clash check.
        return uniqueName("", null, projects.pocketBandFiles());
    }

    String create(Map<String, Object> session, String requestedName) {
        return create(session, requestedName, null);
    }

    String create(Map<String, Object> session, String requestedName, String sourceProjectID) {
        // Id and time are fixed before the edit so the returned id matches the stored one and all
        // three timestamps are equal.
        String id = java.util.UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        projects.editPocketBandFiles(files -> {
            Map<String, Object> raw = new LinkedHashMap<String, Object>();
            raw.put("id", id);
            // Uniqueness is checked against the list inside the edit, so it sees the files as they
            // stand when the edit runs.
            raw.put("name", uniqueName(requestedName, null, files));
            raw.put("createdAt", now);
            raw.put("updatedAt", now);
            raw.put("lastOpenedAt", now);
            raw.put("session", independent(session));
            if (sourceProjectID != null) raw.put("sourceProjectID", sourceProjectID);
            files.add(raw);
        });
        return id;
    }

    void save(String id, Map<String, Object> session) {
        // -1 turns the generation check off.
        save(id, session, -1);
    }

    void save(String id, Map<String, Object> session, long expectedGeneration) {
        projects.editPocketBandFiles(files -> {
            Map<String, Object> raw = require(files, id);
            long currentGeneration = PackJson.num(raw, "sessionGeneration", 0);
            // A negative expectation skips the check; otherwise a stored generation of 3 with an
            // expected 2 throws before anything in this callback is changed.
            if (expectedGeneration >= 0 && currentGeneration != expectedGeneration) {
                throw new IllegalStateException("口袋乐队文件已更新，请重新打开后保存。");
            }
            Map<String, Object> currentSession = ProjectLibrary.object(raw.get("session"));
            Map<String, Object> mergedSession = merge(currentSession, independent(session));
            // When the incoming session has version 1, the legacy draft key is dropped from the
            // result even if only the stored session had it.
            if (PackJson.num(session, "version", 0) == 1) mergedSession.remove("androidLegacyDraft");
            // An unchanged merge leaves updatedAt and the generation alone, so an identical save
            // does not break another caller's expectedGeneration.
            if (!currentSession.equals(mergedSession)) {
                raw.put("session", mergedSession);
                raw.put("updatedAt", System.currentTimeMillis());
                raw.put("sessionGeneration", currentGeneration + 1);
            }
        });
    }

    void touch(String id) {
        // Only lastOpenedAt changes, so opening a file affects recent() but not the order from
        // entries(); an unknown id throws through require.
        projects.editPocketBandFiles(files -> require(files, id).put("lastOpenedAt", System.currentTimeMillis()));
    }

    void rename(String id, String name) {
        projects.editPocketBandFiles(files -> {
            Map<String, Object> raw = require(files, id);
            // Excluding this file's own id lets a rename keep its current name; when the result
            // equals the stored name, updatedAt stays put.
            String candidate = uniqueName(name, id, files);
            if (!candidate.equals(raw.get("name"))) {
                raw.put("name", candidate);
                raw.put("updatedAt", System.currentTimeMillis());
            }
        });
    }

    void delete(String id) {
        // An unknown id removes nothing and raises no error, while every map carrying the id is
        // removed.
        projects.editPocketBandFiles(files -> files.removeIf(raw -> id.equals(raw.get("id"))));
    }

    /**
     * Throws IllegalStateException when no map has the id, which aborts the surrounding edit.
     */
    private static Map<String, Object> require(List<Map<String, Object>> files, String id) {
        for (Map<String, Object> raw : files) {
            if (id.equals(raw.get("id"))) return raw;
        }
        throw new IllegalStateException("口袋乐队文件已移除");
    }

    private static Map<String, Object> independent(Map<String, Object> session) {
        Map<String, Object> copy = ExchangeWire.copy(session);
        // The key is kept with a null value rather than removed, so merging writes null over any
        // stored originalID.
        copy.put("originalID", null);
        return copy;
    }

    private static Map<String, Object> merge(Map<String, Object> current, Map<String, Object> incoming) {
        // Starts from a copy of current, so keys only the current map holds survive; each incoming
        // key then overwrites, merges or replaces, and an incoming null value overwrites too.
        Map<String, Object> result = ExchangeWire.copy(current);
        for (Map.Entry<String, Object> entry : incoming.entrySet()) {
            Map<String, Object> currentChild = PackJson.map(result.get(entry.getKey()));
            Map<String, Object> incomingChild = PackJson.map(entry.getValue());
            if (entry.getKey().equals("mix")) {
                // The mix is replaced as one complete object, so removed
                // values do not survive from the old one.
                result.put(entry.getKey(), entry.getValue());
            // Nested maps merge deeply; other values replace the current one.
            } else if (currentChild != null && incomingChild != null) {
                result.put(entry.getKey(), merge(currentChild, incomingChild));
            } else if ((entry.getKey().equals("tracks") || entry.getKey().equals("blocks"))
                    && PackJson.list(result.get(entry.getKey())) != null
                    && PackJson.list(entry.getValue()) != null) {
                // Rows are matched by identity so fields the incoming row
                // omits are kept from the current row.
                result.put(entry.getKey(), mergeRows(
                        PackJson.list(result.get(entry.getKey())),
                        PackJson.list(entry.getValue()),
                        entry.getKey().equals("tracks") ? "role" : "id"));
            } else {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Indexes current rows by the identity field, but order and membership follow incoming alone,
     * so rows missing from incoming are dropped; with current [{role:drums, vol:5}] and incoming
     * [{role:drums, pan:1}, {role:bass}], the result is [{role:drums, vol:5, pan:1}, {role:bass}].
     * Non-map rows and rows without identity pass through unchanged, and among duplicate
     * identities in current the last one wins.
     */
    private static List<Object> mergeRows(List<Object> current, List<Object> incoming, String identity) {
        HashMap<Object, Map<String, Object>> raw = new HashMap<>();
        for (Object value : current) {
            Map<String, Object> row = PackJson.map(value);
            if (row != null && row.get(identity) != null) raw.put(row.get(identity), row);
        }
        ArrayList<Object> merged = new ArrayList<>();
        for (Object value : incoming) {
            Map<String, Object> update = PackJson.map(value);
            Map<String, Object> old = update == null ? null : raw.get(update.get(identity));
            merged.add(old == null ? value : merge(old, update));
        }
        return merged;
    }

    private static String uniqueName(String requested, String id, List<Map<String, Object>> files) {
            String cleaned = ProjectLibrary.clean(requested);
            // The default name applies when cleaning leaves nothing, and the base is cut to 80
            // code points.
            String base = limit(cleaned.isEmpty() ? "新编曲" : cleaned, 80);
            HashSet<String> used = new HashSet<>();
            for (Map<String, Object> raw : files) {
                if (!Objects.equals(id, raw.get("id"))) {
                    used.add(ProjectLibrary.string(raw, "name").toLowerCase(Locale.ROOT));
                }
            }
            String candidate = base;
            int serial = 2;
            // Comparison ignores case and suffixes start at 2, trimming the base so the total
            // stays within 80: with "song" and "song2" taken, "Song" becomes "Song3".
            while (used.contains(candidate.toLowerCase(Locale.ROOT))) {
                String suffix = String.valueOf(serial++);
                candidate = limit(base, 80 - suffix.length()) + suffix;
            }
            return candidate;
    }

    private static String limit(String text, int count) {
        // Counts code points, so a cut never splits a surrogate pair.
        return text.codePointCount(0, text.length()) <= count
                ? text
                : text.substring(0, text.offsetByCodePoints(0, count));
    }
}
