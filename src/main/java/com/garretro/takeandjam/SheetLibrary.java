/*
 * Turns songs and score documents into one library list, then files, finds and pages through it.
 * merge pairs each song with its linked document and keys each row "song:" or "score:". Index
 * holds tags, books and per-item Meta keyed by those same keys. Filter narrows and sorts the rows.
 * Paging splits sheets into reader slots. Tag, book and search matching all go through fold, so
 * case and accents are ignored; cleaned names are also cut to a length limit.
 */
package com.garretro.takeandjam;

import java.math.BigInteger;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

final class SheetLibrary {
    private SheetLibrary() {}

    /**
     * The prefixes keep a song and a standalone document apart even when their ids are equal, e.g.
     * id "7" gives "song:7" and "score:7".
     */
    static String songKey(String recordingId) { return "song:" + recordingId; }
    static String scoreKey(String documentId) { return "score:" + documentId; }
    /**
     * Replaces every colon, so "song:7" becomes "song-7".
     */
    static String directoryName(String key) { return key.replace(':', '-'); }

    static final class Document {
        final String id;
        final String title;
        final boolean recognized;
        final int pageCount;
        final long modifiedAt;

        Document(String id, String title, boolean recognized, int pageCount, long modifiedAt) {
            this.id = id;
            this.title = title;
            this.recognized = recognized;
            this.pageCount = pageCount;
            this.modifiedAt = modifiedAt;
        }
    }

    static final class Song {
        final String id;
        final String name;
        /**
         * An empty id means no linked document. merge treats an id with no matching Document the
         * same way.
         */
        final String documentId;
        final long modifiedAt;

        Song(String id, String name, String documentId, long modifiedAt) {
            this.id = id;
            this.name = name;
            this.documentId = documentId;
            this.modifiedAt = modifiedAt;
        }
    }

    /**
     * One library row. merge fills key, title, recordingId, documentId, recognized, modifiedAt
     * and, for score rows, pageCount; the other fields keep their defaults there.
     */
    static final class Summary {
        String key;
        String title;
        String recordingId = "";
        String documentId = "";
        boolean recognized;
        long modifiedAt;
        final ArrayList<String> tagIds = new ArrayList<>();
        String note = "";
        /**
         * Defaults to the default book, so a Filter whose bookId is DEFAULT_ID matches rows that
         * were never given a book.
         */
        String bookId = Book.DEFAULT_ID;
        int pageCount = 1;
        String projectId = "";
        String originalRevision;
        long inputGeneration;

        /**
         * True only when recordingId is set, which merge does for song rows alone.
         */
        boolean hasSong() { return !recordingId.isEmpty(); }
    }

    /**
     * The keys of the summaries behind the given projects, in the projects' order; a project
     * without a summary is left out.
     */
    static ArrayList<String> readerQueue(List<String> projectIds, List<Summary> summaries) {
        // For each project, break stops at the first summary with that projectId. The contains
        // check drops a key already queued by another project, e.g. projects [p2, p1, p9] with
        // p1→k1 and p2→k2 give [k2, k1].
        ArrayList<String> keys = new ArrayList<>();
        for (String projectId : projectIds)
            for (Summary summary : summaries)
                if (projectId.equals(summary.projectId)) {
                    if (!keys.contains(summary.key)) keys.add(summary.key);
                    break;
                }
        return keys;
    }

    /**
     * Song rows come first, in song order, then one row per document that no song absorbed, in
     * document order.
     */
    static ArrayList<Summary> merge(List<Song> songs, List<Document> documents) {
        HashMap<String, Document> documentsById = new HashMap<>();
        // With duplicate document ids, the later document wins the map entry.
        for (Document document : documents) documentsById.put(document.id, document);
        HashSet<String> displayedDocuments = new HashSet<>();
        ArrayList<Summary> summaries = new ArrayList<>();

        for (Song song : songs) {
            // A dangling documentId yields null here, so the row behaves as a song without a
            // sheet.
            Document document = song.documentId.isEmpty() ? null : documentsById.get(song.documentId);
            // Marks the document as shown through a song. If two songs link the same document,
            // both rows carry it and no score row is made.
            if (document != null) displayedDocuments.add(document.id);
            Summary summary = new Summary();
            summary.key = songKey(song.id);
            summary.title = song.name;
            summary.recordingId = song.id;
            summary.documentId = document == null ? "" : document.id;
            summary.recognized = document != null && document.recognized;
            // Takes the later of the two times, e.g. song 100 and document 250 give 250. A missing
            // document counts as 0.
            summary.modifiedAt = Math.max(song.modifiedAt, document == null ? 0L : document.modifiedAt);
            summaries.add(summary);
        }
        for (Document document : documents) {
            if (displayedDocuments.contains(document.id)) continue;
            Summary summary = new Summary();
            summary.key = scoreKey(document.id);
            summary.title = document.title;
            summary.documentId = document.id;
            summary.recognized = document.recognized;
            // A page count of zero or below is shown as one page.
            summary.pageCount = Math.max(1, document.pageCount);
            summary.modifiedAt = document.modifiedAt;
            summaries.add(summary);
        }
        return summaries;
    }

    static final class Paging {
        private Paging() {}

        /**
         * Flattens every sheet into slots. A slot takes two pages only when pairing is on and a
         * next page exists, so an odd last page stands alone. For example, [3, 0] with pairing
         * gives (0,0,2), (0,2,1), (1,0,1); a sheet counted as 0 still gets one page.
         */
        static ArrayList<Slot> slots(int[] pageCounts, boolean combinePairs) {
            ArrayList<Slot> result = new ArrayList<>();
            for (int sheet = 0; sheet < pageCounts.length; sheet++) {
                int count = Math.max(1, pageCounts[sheet]);
                int page = 0;
                while (page < count) {
                    int pair = combinePairs && page + 1 < count ? 2 : 1;
                    result.add(new Slot(sheet, page, pair));
                    page += pair;
                }
            }
            return result;
        }

        /**
         * A linear search for the slot of that sheet that covers the page; returns -1 when none
         * does.
         */
        static int index(int sheet, int page, List<Slot> slots) {
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i).sheet == sheet && slots.get(i).contains(page)) return i;
            }
            return -1;
        }

        /**
         * Pages are shown 1-based with an en dash for pairs, e.g. firstPage 2, pageCount 2,
         * fallback 5 gives "3–4 / 5". The total is clamped to at least 1.
         */
        static String label(Slot slot, int fallbackPageCount) {
            int count = Math.max(1, fallbackPageCount);
            return slot.pageCount > 1
                    ? (slot.firstPage + 1) + "–" + (slot.firstPage + slot.pageCount) + " / " + count
                    : (slot.firstPage + 1) + " / " + count;
        }
    }

    static final class Slot {
        final int sheet;
        final int firstPage;
        final int pageCount;

        Slot(int sheet, int firstPage, int pageCount) {
            this.sheet = sheet;
            this.firstPage = firstPage;
            this.pageCount = pageCount;
        }

        /**
         * Unique within one slots list, because slots of a sheet start at distinct pages.
         */
        String id() { return sheet + ":" + firstPage; }
        /**
         * Half-open range: a pair at page 2 covers pages 2 and 3.
         */
        boolean contains(int page) { return page >= firstPage && page < firstPage + pageCount; }
    }

    enum Category { ALL, WITH_SONG, RECOGNIZED }
    enum Sort { RECENT, NAME }

    static final class Tag {
        /**
         * Counted in code points by cleanedTagName.
         */
        static final int MAX_NAME_LENGTH = 20;
        final String id;
        String name;
        Tag(String id, String name) { this.id = id; this.name = name; }
    }

    static final class Book {
        /**
         * allBooks prepends a Book with this id, and move and bookId(String) map between it and an
         * empty Meta.bookId.
         */
        static final String DEFAULT_ID = "5B00C000-0000-4000-8000-000000000001";
        static final int MAX_NAME_LENGTH = 30;
        final String id;
        String name;

        Book(String id, String name) { this.id = id; this.name = name; }
        boolean isDefault() { return id.equals(DEFAULT_ID); }
    }

    /**
     * Per-item settings where an empty value means unset. isEmpty lets the index drop entries with
     * nothing left in them.
     */
    static final class Meta {
        final ArrayList<String> tagIds = new ArrayList<>();
        String note = "";
        String displayChoice = "";
        /**
         * Empty means the default book.
         */
        String bookId = "";

        boolean isEmpty() {
            return tagIds.isEmpty() && note.isEmpty() && displayChoice.isEmpty() && bookId.isEmpty();
        }

        /**
         * update edits this copy and then stores or removes it as a whole.
         */
        Meta copy() {
            Meta copy = new Meta();
            copy.tagIds.addAll(tagIds);
            copy.note = note;
            copy.displayChoice = displayChoice;
            copy.bookId = bookId;
            return copy;
        }
    }

    static final class Index {
        int version = 1;
        final ArrayList<Tag> tags = new ArrayList<>();
        final ArrayList<Book> books = new ArrayList<>();
        /**
         * Keyed by summary key in insertion order. update, deleteBook and deleteTag remove entries
         * that become empty.
         */
        final LinkedHashMap<String, Meta> meta = new LinkedHashMap<>();

        /**
         * The default book is made here with the caller's name and always comes first.
         */
        ArrayList<Book> allBooks(String defaultName) {
            ArrayList<Book> all = new ArrayList<>();
            all.add(new Book(Book.DEFAULT_ID, defaultName));
            all.addAll(books);
            return all;
        }

        /**
         * Line breaks of any kind become spaces before trimming, e.g. "Jazz\nStandards " becomes
         * "Jazz Standards". The cut counts code points, so a surrogate pair is never split at the
         * 30 limit.
         */
        static String cleanedBookName(String raw) {
            String name = trimWhitespace(String.join(" ", raw.split("\\R", -1)));
            return name.codePointCount(0, name.length()) <= Book.MAX_NAME_LENGTH
                    ? name
                    : name.substring(0, name.offsetByCodePoints(0, Book.MAX_NAME_LENGTH));
        }

        /**
         * Matching is case- and accent-insensitive, so "Café" finds a book named "cafe". The name
         * is cleaned first, so an over-long query matches its truncated form.
         */
        Book book(String name) {
            String target = fold(cleanedBookName(name));
            for (Book book : books) if (fold(book.name).equals(target)) return book;
            return null;
        }

        Book bookById(String id) {
            for (Book book : books) if (book.id.equals(id)) return book;
            return null;
        }

        /**
         * Returns the existing book instead of a near-duplicate. Returns null when the cleaned
         * name is blank.
         */
        Book addBook(String raw) {
            String name = cleanedBookName(raw);
            if (name.isEmpty()) return null;
            Book existing = book(name);
            if (existing != null) return existing;
            Book created = new Book(UUID.randomUUID().toString(), name);
            books.add(created);
            return created;
        }

        /**
         * Fails on a blank name, an unknown id, or a name another book already has once folded.
         * Changing only the case of a book's own name is allowed.
         */
        boolean renameBook(String id, String rawName) {
            String name = cleanedBookName(rawName);
            Book book = bookById(id);
            if (name.isEmpty() || book == null) return false;
            Book duplicate = book(name);
            if (duplicate != null && !duplicate.id.equals(id)) return false;
            book.name = name;
            return true;
        }

        /**
         * Items filed under the deleted book fall back to the default. The key list is copied
         * because removing from meta while iterating its key set would throw
         * ConcurrentModificationException.
         */
        void deleteBook(String id) {
            if (bookById(id) == null) return;
            books.removeIf(book -> book.id.equals(id));
            for (String key : new ArrayList<>(meta.keySet())) {
                Meta item = meta.get(key);
                if (!item.bookId.equals(id)) continue;
                item.bookId = "";
                if (item.isEmpty()) meta.remove(key);
            }
        }

        void move(List<String> keys, String bookId) {
            // The default id and unknown ids are both stored as "", so an item with nothing else
            // set can be removed from meta.
            String target = bookId.equals(Book.DEFAULT_ID) || bookById(bookId) == null ? "" : bookId;
            for (String key : keys) update(key, item -> item.bookId = target);
        }

        /**
         * Resolves an empty or dangling book id to DEFAULT_ID.
         */
        String bookId(String key) {
            String id = meta(key).bookId;
            return !id.isEmpty() && bookById(id) != null ? id : Book.DEFAULT_ID;
        }

        static String cleanedTagName(String raw) {
            String name = trimWhitespace(String.join(" ", raw.split("\\R", -1)));
            return name.codePointCount(0, name.length()) <= Tag.MAX_NAME_LENGTH
                    ? name
                    : name.substring(0, name.offsetByCodePoints(0, Tag.MAX_NAME_LENGTH));
        }

        Tag tag(String name) {
            String target = fold(cleanedTagName(name));
            for (Tag tag : tags) if (fold(tag.name).equals(target)) return tag;
            return null;
        }

        Tag tagById(String id) {
            for (Tag tag : tags) if (tag.id.equals(id)) return tag;
            return null;
        }

        Tag addTag(String raw) {
            String name = cleanedTagName(raw);
            if (name.isEmpty()) return null;
            Tag existing = tag(name);
            if (existing != null) return existing;
            Tag created = new Tag(UUID.randomUUID().toString(), name);
            tags.add(created);
            return created;
        }

        boolean renameTag(String id, String rawName) {
            String name = cleanedTagName(rawName);
            Tag tag = tagById(id);
            if (name.isEmpty() || tag == null) return false;
            Tag duplicate = tag(name);
            if (duplicate != null && !duplicate.id.equals(id)) return false;
            tag.name = name;
            return true;
        }

        /**
         * Unlike deleteBook, this does not check that the tag exists. It strips the id from every
         * item either way.
         */
        void deleteTag(String id) {
            tags.removeIf(tag -> tag.id.equals(id));
            for (String key : new ArrayList<>(meta.keySet())) {
                Meta item = meta.get(key);
                item.tagIds.remove(id);
                if (item.isEmpty()) meta.remove(key);
            }
        }

        /**
         * When the key has no entry and the change leaves the Meta empty, nothing is stored.
         */
        void update(String key, Consumer<Meta> change) {
            Meta item = meta.containsKey(key) ? meta.get(key).copy() : new Meta();
            change.accept(item);
            if (item.isEmpty()) meta.remove(key);
            else meta.put(key, item);
        }

        /**
         * For a missing key this returns a fresh Meta that is not stored, so edits to it are lost;
         * use update to change an item.
         */
        Meta meta(String key) {
            Meta item = meta.get(key);
            return item == null ? new Meta() : item;
        }
    }

    static final class Filter {
        Category category = Category.ALL;
        /**
         * Empty means any book. isDefault does not look at this field.
         */
        String bookId = "";
        final LinkedHashSet<String> tagIds = new LinkedHashSet<>();
        String query = "";

        boolean isDefault() {
            return category == Category.ALL && tagIds.isEmpty() && query.trim().isEmpty();
        }

        /**
         * All conditions must hold, and every selected tag must be on the row. The query is folded
         * and matched against title, note, or the names of tags the row carries. Tag ids with no
         * entry in allTags add no searchable name.
         */
        boolean matches(Summary summary, List<Tag> allTags) {
            if (!bookId.isEmpty() && !summary.bookId.equals(bookId)) return false;
            if (category == Category.WITH_SONG && !summary.hasSong()) return false;
            if (category == Category.RECOGNIZED && !summary.recognized) return false;
            if (!summary.tagIds.containsAll(tagIds)) return false;
            String needle = fold(query.trim());
            if (needle.isEmpty()) return true;
            if (fold(summary.title).contains(needle) || fold(summary.note).contains(needle)) return true;
            for (Tag tag : allTags) {
                if (summary.tagIds.contains(tag.id) && fold(tag.name).contains(needle)) return true;
            }
            return false;
        }

        ArrayList<Summary> apply(List<Summary> songs, List<Tag> allTags, Sort sort) {
            ArrayList<Summary> result = new ArrayList<>();
            for (Summary song : songs) if (matches(song, allTags)) result.add(song);
            if (sort == Sort.RECENT) {
                // Newest first. Ties fall back to String.compareTo, which orders by raw UTF-16
                // code units.
                result.sort((first, second) -> first.modifiedAt != second.modifiedAt
                        ? Long.compare(second.modifiedAt, first.modifiedAt)
                        : first.title.compareTo(second.title));
            } else {
                result.sort((first, second) -> standardCompare(first.title, second.title));
            }
            return result;
        }
    }

    /**
     * Compares digit runs by numeric value and text runs with a Chinese-locale collator at
     * secondary strength. For "Track 2" vs "Track 10", the text "Track " is equal, then 2 < 10
     * gives a negative result. "007" and "7" compare equal and comparison goes on.
     */
    static int standardCompare(String first, String second) {
        // A new collator is made on every call, including each comparison during a sort.
        Collator collator = Collator.getInstance(Locale.CHINA);
        collator.setStrength(Collator.SECONDARY);
        int firstIndex = 0;
        int secondIndex = 0;
        while (firstIndex < first.length() && secondIndex < second.length()) {
            char firstCharacter = first.charAt(firstIndex);
            char secondCharacter = second.charAt(secondIndex);
            if (firstCharacter >= '0' && firstCharacter <= '9'
                    && secondCharacter >= '0' && secondCharacter <= '9') {
                int firstDigitEnd = firstIndex;
                while (firstDigitEnd < first.length()
                        && first.charAt(firstDigitEnd) >= '0'
                        && first.charAt(firstDigitEnd) <= '9') firstDigitEnd++;
                int secondDigitEnd = secondIndex;
                while (secondDigitEnd < second.length()
                        && second.charAt(secondDigitEnd) >= '0'
                        && second.charAt(secondDigitEnd) <= '9') secondDigitEnd++;
                // BigInteger keeps digit runs of any length from overflowing.
                BigInteger firstNumber = new BigInteger(first.substring(firstIndex, firstDigitEnd));
                BigInteger secondNumber = new BigInteger(second.substring(secondIndex, secondDigitEnd));
                int numberResult = firstNumber.compareTo(secondNumber);
                if (numberResult != 0) return numberResult;
                firstIndex = firstDigitEnd;
                secondIndex = secondDigitEnd;
                continue;
            }

            // When only one side is at a digit, that side's text run is empty and the collator
            // compares it with the other side's text.
            int firstTextEnd = firstIndex;
            while (firstTextEnd < first.length()
                    && !(first.charAt(firstTextEnd) >= '0' && first.charAt(firstTextEnd) <= '9')) {
                firstTextEnd++;
            }
            int secondTextEnd = secondIndex;
            while (secondTextEnd < second.length()
                    && !(second.charAt(secondTextEnd) >= '0' && second.charAt(secondTextEnd) <= '9')) {
                secondTextEnd++;
            }
            int textResult = collator.compare(
                    first.substring(firstIndex, firstTextEnd),
                    second.substring(secondIndex, secondTextEnd));
            if (textResult != 0) return textResult;
            firstIndex = firstTextEnd;
            secondIndex = secondTextEnd;
        }
        // When one side runs out, the side with less left sorts first, e.g. "A1" before "A1b".
        // Both exhausted gives 0.
        return Integer.compare(first.length() - firstIndex, second.length() - secondIndex);
    }

    /**
     * NFKD splits accented letters into base letter plus combining mark and maps compatibility
     * forms such as full-width letters to plain ones. The marks are then dropped and the rest is
     * lowercased in Locale.ROOT, so "É" becomes "e" in any locale.
     */
    static String fold(String value) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKD);
        StringBuilder builder = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char character = normalized.charAt(i);
            if (Character.getType(character) != Character.NON_SPACING_MARK) {
                builder.append(character);
            }
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    static String startBook(String restoredId, List<String> referencedIds) {
        // Keeps the restored book only while some id in the list still references it; otherwise
        // returns "".
        return !restoredId.isEmpty() && referencedIds.contains(restoredId) ? restoredId : "";
    }

    static String resolveMode(String stored, List<String> available) {
        // The stored mode is tried first. With nothing stored, "numbered" is preferred when
        // available, then "original". For stored "staff" and available [numbered], the result is
        // "numbered".
        String[] candidates = {
                stored.isEmpty() ? (available.contains("numbered") ? "numbered" : "original") : stored,
                "original", "numbered", "staff"
        };
        for (String candidate : candidates) {
            if (available.contains(candidate)) return candidate;
        }
        // Reached when no candidate is available.
        return "original";
    }

    static boolean isSheetImport(boolean isImage, boolean hasCamera) {
        return isImage && hasCamera;
    }

    /**
     * Uses Character.isWhitespace, so leading and trailing Unicode whitespace such as ideographic
     * spaces is removed, not just characters up to U+0020 as String.trim does.
     */
    private static String trimWhitespace(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && Character.isWhitespace(value.charAt(start))) start++;
        while (end > start && Character.isWhitespace(value.charAt(end - 1))) end--;
        return value.substring(start, end);
    }
}
