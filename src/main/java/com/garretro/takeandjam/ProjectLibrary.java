/*
 * Turns the library's string-keyed maps into typed records and back. projectRecord seeds a new
 * project map with defaults. project and collection decode stored maps through strict accessors
 * (object, array, string, integer, bool, strings), and any missing or mistyped value throws the
 * same exception from invalid(). Nested originals go through Original.decode, whose constructor
 * validates them. key and stableID turn a kind and a legacy id into a deterministic UUID, and
 * Content decides which parts a Project counts as having.
 */
package com.garretro.takeandjam;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class ProjectLibrary {
    static final String ALL = "all", FAVORITES = "favorites", RECENT = "recent";

    /**
     * Sets created and updated to the same now, while opened and both generations start at zero.
     * Tags get a fresh mutable list and the note is empty. Optional keys such as audioID and jam
     * are left absent, which project() reads as null.
     */
    static Map<String, Object> projectRecord(String id, String title, long now) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", id);
        record.put("title", title);
        record.put("created", now);
        record.put("updated", now);
        record.put("opened", 0L);
        record.put("favorite", false);
        record.put("tags", new ArrayList<>());
        record.put("note", "");
        record.put("legacyScore", false);
        record.put("inputGeneration", 0L);
        record.put("jamGeneration", 0L);
        return record;
    }

    record Original(String kind, String contentID, String format, int pages) {
        /**
         * Only kind "audio" or "score" and format "images" or "pdf" are accepted, with a non-blank
         * contentID and at least one page; for example, pages 0 or a whitespace-only contentID
         * throws.
         */
        Original {
            if ((!Objects.equals(kind, "audio") && !Objects.equals(kind, "score")) || blank(contentID)
                    || (!Objects.equals(format, "images") && !Objects.equals(format, "pdf")) || pages < 1)
                throw new IllegalArgumentException("Invalid original document");
        }

        Map<String, Object> encode() {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("kind", kind);
            value.put("contentID", contentID);
            value.put("format", format);
            value.put("pages", pages);
            return value;
        }

        /**
         * A null raw value means the project has no original. Otherwise all four fields are
         * required, and Math.toIntExact throws ArithmeticException for a page count beyond int
         * range, such as 3000000000.
         */
        static Original decode(Object raw) {
            if (raw == null)
                return null;
            var value = object(raw);
            return new Original(string(value, "kind"), string(value, "contentID"), string(value, "format"),
                    Math.toIntExact(integer(value, "pages")));
        }
    }

    record Collection(String id, String name, List<String> projectIDs, long updated) {
    }

    record Project(String id, String title, String audioID, String scoreID, Original original,
                   Map<String, Object> jam, String sourceProjectID, boolean favorite, long created,
                   long updated, long opened, long activity, List<String> tags, String note,
                   boolean legacyScore, long inputGeneration, long jamGeneration, String originalRevision,
                   String originalAudioFile, String scorePointer, String scoreBoundAudio, String inlineScoreText) {
        /**
         * Copies the fields into the Serializable Input, pairing inputGeneration with
         * jamGeneration.
         */
        Input input() {
            return new Input(id, audioID, scoreID, inputGeneration, jamGeneration, title, favorite);
        }
    }

    record Input(String projectID, String audioID, String scoreID, long generation, long jamGeneration,
                 String title, boolean favorite) implements Serializable {
    }

    enum Content { AUDIO, SCORE, JAM, SCORE_DOCUMENT;
        /**
         * SCORE also counts an original document or the legacyScore flag, while SCORE_DOCUMENT
         * needs a scoreID. A project with only an original is therefore SCORE and JAM but not
         * SCORE_DOCUMENT.
         */
        boolean includes(Project project) {
            return switch (this) {
                case AUDIO -> project.audioID() != null;
                case SCORE_DOCUMENT -> project.scoreID() != null;
                case SCORE -> project.scoreID() != null || project.original() != null || project.legacyScore();
                case JAM -> project.jam() != null || project.audioID() != null || SCORE.includes(project);
            };
        }
    }

    /**
     * Mutable holder whose lists and insertion-ordered maps are filled in place. jam stays null
     * until assigned, and jamTitle defaults to "Jam".
     */
    static final class Legacy {
        final List<LegacyAudio> songs = new ArrayList<>();
        final List<LegacyScore> scores = new ArrayList<>();
        final List<LegacyCollection> collections = new ArrayList<>();
        final List<LegacyMetadata> metadata = new ArrayList<>();
        final Map<String, Map<String, Integer>> trash = new LinkedHashMap<>();
        final Map<String, String> explicitScoreLinks = new LinkedHashMap<>();
        final Map<String, String> sourceAudio = new LinkedHashMap<>();
        final Map<String, String> inlineScores = new LinkedHashMap<>();
        String jamTitle = "Jam";
        LegacyJam jam;
    }

    record LegacyAudio(String id, String title, String image, boolean favorite, long created, long opened) {
    }

    record LegacyScore(String id, String title, String sourceAudio, String sourceImage, boolean copy, boolean favorite,
                       String format, int pages, long created, long opened) {
    }

    record LegacyCollection(String key, String name, String sourceLabel, List<String> members) {
    }

    record LegacyMetadata(String key, List<String> tags, String note) {
    }

    record LegacyJam(String audioID, Map<String, Object> data) {
    }

    /**
     * For example, kind "audio" and id "42" give "audio:42".
     */
    static String key(String kind, String legacyId) {
        return kind + ":" + legacyId;
    }

    /**
     * Builds a name-based UUID from the prefixed UTF-8 bytes, so the same key always yields the
     * same id across runs.
     */
    static String stableID(String key) {
        byte[] data = ("TakeAndJam/project-library/" + key).getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(data).toString();
    }

    static boolean blank(String value) {
        return value == null || clean(value).isEmpty();
    }

    // Trims Java whitespace as well as Unicode space characters from both ends.
    static String clean(String value) {
        if (value == null)
            return "";
        int start = 0;
        int end = value.length();
        // Steps by code point so a surrogate pair is never split.
        while (start < end) {
            int code = value.codePointAt(start);
            if (!space(code))
                break;
            start += Character.charCount(code);
        }
        while (end > start) {
            int code = value.codePointBefore(end);
            if (!space(code))
                break;
            end -= Character.charCount(code);
        }
        return value.substring(start, end);
    }

    private static boolean space(int code) {
        // isSpaceChar adds characters that isWhitespace rejects, such as the no-break space
        // U+00A0.
        return Character.isWhitespace(code) || Character.isSpaceChar(code);
    }

    static String title(String value, String fallback) {
        // For example, title("  ", "Untitled") gives "Untitled", and title(" Song ", x) gives
        // "Song".
        return blank(value) ? fallback : clean(value);
    }

    static Map<String, Object> object(Object value) {
        Map<String, Object> object = PackJson.map(value);
        if (object == null)
            throw invalid();
        return object;
    }

    static List<Object> array(Object value) {
        List<Object> object = PackJson.list(value);
        if (object == null)
            throw invalid();
        return object;
    }

    static String string(Map<String, Object> object, String key) {
        // A missing key and a non-string value both throw. An empty string is accepted.
        Object value = object.get(key);
        if (!(value instanceof String text))
            throw invalid();
        return text;
    }

    static String optional(Map<String, Object> object, String key) {
        // An absent key or a null value yields null, but a present value that is not a String
        // still throws.
        return object.get(key) == null ? null : string(object, key);
    }

    static long integer(Map<String, Object> object, String key) {
        // Only Long or Integer pass, so a Double such as 3.0 is rejected.
        if (!(object.get(key) instanceof Long) && !(object.get(key) instanceof Integer))
            throw invalid();
        return ((Number) object.get(key)).longValue();
    }

    static boolean bool(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (!(value instanceof Boolean flag))
            throw invalid();
        return flag;
    }

    static List<String> strings(Object value) {
        List<String> values = new ArrayList<>();
        // One non-string element rejects the whole array, and the result is always a new list.
        for (Object item : array(value)) {
            if (!(item instanceof String text))
                throw invalid();
            values.add(text);
        }
        return values;
    }

    static long jamGeneration(Map<String, Object> object) {
        // An absent key defaults to 0, but a present null throws, because integer rejects null.
        return object.containsKey("jamGeneration") ? integer(object, "jamGeneration") : 0;
    }

    static Project project(Map<String, Object> object) {
        // A null jam stays null, while a present jam must be a map.
        var jam = object.get("jam") == null ? null : object(object.get("jam"));
        var opened = integer(object, "opened");
        return new Project(string(object, "id"), string(object, "title"), optional(object, "audioID"),
                optional(object, "scoreID"), Original.decode(object.get("original")), jam,
                optional(object, "sourceProjectID"), bool(object, "favorite"), integer(object, "created"),
                integer(object, "updated"), opened, Math.max(opened,
                object.get("activity") == null ? 0 : integer(object, "activity")), strings(object.get("tags")),
                string(object, "note"), bool(object, "legacyScore"), integer(object, "inputGeneration"),
                jamGeneration(object), optional(object, "originalRevision"),
                optional(object, "originalAudioFile"), optional(object, "scorePointer"),
                optional(object, "scoreBoundAudio"), optional(object, "inlineScoreText"));
    }

    static Collection collection(Map<String, Object> object) {
        return new Collection(string(object, "id"), string(object, "name"),
                strings(object.get("projectIDs")), integer(object, "updated"));
    }

    /**
     * Returns rather than throws, so callers write throw invalid(). Every read failure carries
     * this one message.
     */
    static IllegalStateException invalid() {
        return new IllegalStateException("音乐库数据无法读取，原文件已保留。");
    }

    private ProjectLibrary() {
    }
}
