/*
 * Models the contents of a pack: a manifest of items, each with its file references and references
 * to other items, plus the user's choice of items and SHA-256 helpers that identify content.
 * Manifest.decode turns manifest bytes into Items and category versions, encode writes them back,
 * and validatePaths and readableItems then filter what can be used. A Selection wraps a list of
 * items and a set of unavailable ids, starts with every available item chosen, and lets callers
 * toggle single items or whole categories. Hash builds content identities by joining tagged
 * strings with newlines and hashing the result.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pack domain: categories, tri-state selection, hashes, and manifest models.
 */
final class PackModel {

    private PackModel() {}

    enum Category { songs, playlists, scores, sheets, phrases, jam, settings, unknown;
        /**
         * Matching is exact and case-sensitive; null or empty gives null, which decode treats as
         * corrupt, while any other unrecognised name maps to unknown, so "Songs" becomes unknown.
         */
        static Category of(String s) {
            for (Category c : values()) if (c.name().equals(s)) return c;
            return (s == null || s.isEmpty()) ? null : unknown;
        }
    }

    static final class FileRef {
        /**
         * One archived file: its path inside the pack, its SHA-256 as a hex string, and its size
         * in bytes.
         */
        final String path, sha256; final long bytes;
        FileRef(String p, String s, long b) { path = p; sha256 = s; bytes = b; }
    }

    static final class Item {
        /**
         * categoryName starts as the enum name, but decode overwrites it with the raw manifest
         * string, so an unknown category keeps its original name for toJson and for
         * category-version lookups.
         */
        final String id; final Category category; String categoryName; final String name, detail;
        final String hash, meta;
        final List<FileRef> files; final List<String> refs; final long bytes;

        Item(String id, Category category, String name, String detail, String hash,
             String meta, List<FileRef> files, List<String> refs) {
            this.id = id; this.category = category; categoryName = category.name(); this.name = name;
            this.detail = detail; this.hash = hash; this.meta = meta;
            this.files = files; this.refs = refs;
            // The size is the sum of the file sizes, e.g. files of 100 and 250 bytes give 350; the
            // files list must be non-null.
            long sum = 0; for (FileRef f : files) sum += f.bytes; this.bytes = sum;
        }

        /** Uses the given total size instead of summing the file sizes. */
        Item(String id, Category category, String name, String detail, String hash,
             String meta, List<FileRef> files, List<String> refs, long bytes) {
            this.id = id; this.category = category; categoryName = category.name(); this.name = name;
            this.detail = detail; this.hash = hash; this.meta = meta; this.files = files;
            this.refs = refs; this.bytes = bytes;
        }

        /**
         * Builds an insertion-ordered map for PackJson.write; detail is left out when null, and
         * file refs become nested maps in list order.
         */
        Map<String, Object> toJson() {
            Map<String, Object> o = new java.util.LinkedHashMap<>();
            o.put("id", id); o.put("category", categoryName); o.put("name", name);
            if (detail != null) o.put("detail", detail);
            o.put("hash", hash); o.put("bytes", bytes); o.put("meta", meta);
            List<Object> fs = new ArrayList<>();
            for (FileRef f : files) {
                Map<String, Object> m = new java.util.LinkedHashMap<>();
                m.put("path", f.path); m.put("sha256", f.sha256); m.put("bytes", f.bytes);
                fs.add(m);
            }
            o.put("files", fs); o.put("refs", new ArrayList<Object>(refs));
            return o;
        }
    }

    static final class Manifest {
        static final String FORMAT = "taj.pack";
        static final int SCHEMA = 1;
        static final String FILE_NAME = "manifest.json";
        /** Upper bound on the size of the manifest entry. */
        static final int MAX_BYTES = 32 * 1024 * 1024;

        static final class NotAPackage extends IOException { NotAPackage(String m) { super(m); } }
        static final class Corrupt extends IOException { Corrupt(String m) { super(m); } }

        final long createdAtMs; final String platform, appVersion;
        final Map<String, Integer> categoryVersions; final List<Item> items;

        Manifest(long createdAtMs, String platform, String appVersion,
                 Map<String, Integer> categoryVersions, List<Item> items) {
            this.createdAtMs = createdAtMs; this.platform = platform;
            this.appVersion = appVersion; this.categoryVersions = categoryVersions;
            this.items = items;
        }

        /**
         * Keys are emitted in a fixed order, and the schema and category versions are written as
         * long values, a Number type that decode accepts back.
         */
        byte[] encode() {
            Map<String, Object> o = new java.util.LinkedHashMap<>();
            o.put("format", FORMAT); o.put("schemaVersion", (long) SCHEMA);
            o.put("createdAtMs", createdAtMs); o.put("platform", platform);
            o.put("appVersion", appVersion);
            Map<String, Object> cv = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Integer> e : categoryVersions.entrySet())
                cv.put(e.getKey(), (long) e.getValue());
            o.put("categoryVersions", cv);
            List<Object> is = new ArrayList<>();
            for (Item i : items) is.add(i.toJson());
            o.put("items", is);
            return PackJson.write(o);
        }

        static Manifest decode(byte[] data) throws IOException {
            Object rootObj;
            try { rootObj = PackJson.parse(data); }
            catch (PackJson.ParseException e) { throw new Corrupt("manifest: " + e.getMessage()); }
            // A root that is not a JSON object, or whose format differs from FORMAT, is reported
            // as NotAPackage, while every later structural problem is Corrupt, so callers can tell
            // a foreign file from a damaged pack.
            Map<String, Object> root = PackJson.map(rootObj);
            if (root == null || !FORMAT.equals(PackJson.str(root, "format")))
                throw new NotAPackage("format");

            List<Object> rawItems = PackJson.list(root.get("items"));
            if (rawItems == null) throw new Corrupt("items");
            List<Item> items = new ArrayList<>();
            for (Object obj : rawItems) {
                Map<String, Object> o = PackJson.map(obj);
                if (o == null) throw new Corrupt("item");
                Category c = Category.of(PackJson.str(o, "category"));
                String id = PackJson.str(o, "id"), n = PackJson.str(o, "name"),
                        h = PackJson.str(o, "hash"), meta = PackJson.str(o, "meta");
                List<Object> rf = PackJson.list(o.get("files"));
                // Any required string that is missing or of the wrong type, or a missing files
                // list, rejects the whole manifest; detail and refs are optional.
                if (c == null || id == null || n == null || h == null
                        || meta == null || rf == null) throw new Corrupt("item fields");
                List<FileRef> files = new ArrayList<>();
                for (Object fo : rf) {
                    Map<String, Object> f = PackJson.map(fo);
                    if (f == null || PackJson.str(f, "path") == null
                            || PackJson.str(f, "sha256") == null) throw new Corrupt("file ref");
                    // A missing bytes value defaults to 0.
                    files.add(new FileRef(PackJson.str(f, "path"), PackJson.str(f, "sha256"),
                            PackJson.num(f, "bytes", 0)));
                }
                List<String> refs = new ArrayList<>();
                List<Object> rr = PackJson.list(o.get("refs"));
                // Non-string ref entries are silently dropped, and a missing refs list gives an
                // empty one.
                if (rr != null) for (Object r : rr) if (r instanceof String) refs.add((String) r);
                // The declared item total is kept as written rather than recomputed from the file
                // sizes.
                Item item = new Item(id, c, n, PackJson.str(o, "detail"), h, meta, files, refs,
                        PackJson.num(o, "bytes", 0));
                item.categoryName = PackJson.str(o, "category");
                items.add(item);
            }

            Map<String, Integer> categoryVersions = new java.util.LinkedHashMap<>();
            Map<String, Object> rawVersions = PackJson.map(root.get("categoryVersions"));
            if (rawVersions != null) for (Map.Entry<String, Object> e : rawVersions.entrySet()) {
                Object v = e.getValue();
                // Each version must be a whole number of at least 1: 2 or 2.0 passes, 2.5 fails
                // because its double and int values differ, and 0 fails the lower bound.
                if (!(v instanceof Number)
                        || ((Number) v).doubleValue() != ((Number) v).intValue()
                        || ((Number) v).intValue() < 1) {
                    throw new Corrupt("Invalid category version");
                }
                categoryVersions.put(e.getKey(), ((Number) v).intValue());
            }
            // A missing timestamp defaults to 0, and a missing platform or app version to the
            // empty string.
            return new Manifest(PackJson.num(root, "createdAtMs", 0),
                    PackJson.str(root, "platform", ""), PackJson.str(root, "appVersion", ""),
                    categoryVersions, items);
        }

        /** Reads the top-level manifest without applying category-version policy. */
        static Manifest read(PackZip.Reader zip) throws IOException {
            // Checking the entry first makes a zip with no manifest a NotAPackage rather than a
            // read failure.
            if (zip.entry(FILE_NAME) == null) throw new NotAPackage("no manifest");
            return decode(zip.data(FILE_NAME, MAX_BYTES));
        }

        /**
         * Rejects a repeated item id, passes every file path to PackZip.validateName, and requires
         * each item's meta path to be one of its own files.
         */
        void validatePaths() throws IOException {
            Set<String> ids = new HashSet<>();
            for (Item i : items) {
                if (!ids.add(i.id)) throw new Corrupt("duplicate id");
                boolean metaSeen = false;
                for (FileRef f : i.files) {
                    PackZip.validateName(f.path);
                    if (f.path.equals(i.meta)) metaSeen = true;
                }
                if (!metaSeen) throw new Corrupt("meta missing");
            }
        }

        /** Items whose category version (default 1) equals the version given in the spec. */
        List<Item> readableItems(Map<String, Integer> spec) {
            List<Item> result = new ArrayList<>();
            for (Item item : items) {
                // Example: with categoryVersions {scores=2} and spec {scores=2, songs=1}, scores
                // items (version 2) and songs items (default 1) are kept, but sheets items are
                // dropped because the spec has no entry for them.
                int current = categoryVersions.containsKey(item.categoryName)
                        ? categoryVersions.get(item.categoryName) : 1;
                Integer requested = spec.get(item.categoryName);
                if (requested != null && current == requested) result.add(item);
            }
            return result;
        }
    }

    enum TriState { OFF, MIXED, ON }

    /** Selection of items by id; unavailable items cannot be selected. */
    static final class Selection {
        /**
         * Because of putIfAbsent, the first item with a given id is the one used for lookups.
         */
        private final Map<String, Item> byId = new HashMap<>();
        final List<Item> items;
        final Set<String> unavailable;
        final LinkedHashSet<String> selected = new LinkedHashSet<>();

        Selection(List<Item> items, Set<String> unavailable) {
            this.items = items; this.unavailable = unavailable;
            for (Item item : items) {
                byId.putIfAbsent(item.id, item);
                // Every available item starts out selected.
                if (!unavailable.contains(item.id)) selected.add(item.id);
            }
        }

        List<Item> items(Category category) {
            ArrayList<Item> result = new ArrayList<>();
            for (Item i : items) if (i.category == category) result.add(i);
            return result;
        }

        List<Category> categories() {
            ArrayList<Category> result = new ArrayList<>();
            for (Category category : Category.values()) for (Item item : items)
                if (item.category == category) { result.add(category); break; }
            return result;
        }

        boolean isSelected(String id) { return selected.contains(id); }
        /**
         * An id that belongs to no item counts as unavailable, so set ignores it.
         */
        boolean isAvailable(String id) { return byId.containsKey(id) && !unavailable.contains(id); }
        void set(String id, boolean value) {
            if (!isAvailable(id)) return;
            if (value) selected.add(id); else selected.remove(id);
        }
        void toggle(String id) { set(id, !selected.contains(id)); }
        void set(Category category, boolean value) { for (Item i : items(category)) set(i.id, value); }
        void selectAll() { for (Item i : items) set(i.id, true); }
        void selectNone() { selected.clear(); }

        TriState state(Category category) {
            int available = 0, on = 0;
            for (Item item : items(category)) if (isAvailable(item.id)) {
                available++; if (selected.contains(item.id)) on++;
            }
            // Only available items count: three available with two selected gives MIXED, all three
            // gives ON, and a category whose items are all unavailable gives OFF.
            return available == 0 || on == 0 ? TriState.OFF
                    : on == available ? TriState.ON : TriState.MIXED;
        }

        boolean hasAvailable(Category category) {
            for (Item item : items(category)) if (isAvailable(item.id)) return true;
            return false;
        }

        List<Item> selectedItems() {
            ArrayList<Item> result = new ArrayList<>();
            // Walks items rather than the selected set, so the result follows item order, not the
            // order of selection.
            for (Item item : items) if (selected.contains(item.id)) result.add(item);
            return result;
        }

        long selectedBytes() {
            long total = 0;
            for (Item item : selectedItems()) total += item.bytes;
            return total;
        }

        int selectedCount() { return selected.size(); }

        /** Referenced items known to this selection that are not selected. */
        List<String> unmetReferences(String itemId) {
            ArrayList<String> result = new ArrayList<>();
            // Only refs that resolve to a known item are reported; unknown ids are ignored, an
            // unknown itemId gives an empty list, and unavailable refs are still included.
            Item item = byId.get(itemId);
            if (item != null) for (String ref : item.refs)
                if (byId.containsKey(ref) && !selected.contains(ref)) result.add(ref);
            return result;
        }

        int includeReferences(String itemId) {
            int added = 0;
            // Adds only the unmet refs that are available and returns how many were added; refs of
            // the newly added items are not followed, so only one level is included.
            for (String ref : unmetReferences(itemId)) if (isAvailable(ref)) {
                selected.add(ref); added++;
            }
            return added;
        }
    }

    static final class Hash {
        private Hash() {}

        static String hex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff turns the signed byte into 0 to 255, so each byte gives exactly
            // two lowercase hex digits, e.g. -1 gives ff.
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        }
        static MessageDigest digest() {
            // SHA-256 is required on every Java platform, so the checked exception is rethrown
            // unchecked.
            try { return MessageDigest.getInstance("SHA-256"); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
        static String sha256(byte[] b) { return hex(digest().digest(b)); }
        static String sha256(File f) throws IOException {
            MessageDigest d = digest();
            try (InputStream in = new FileInputStream(f)) {
                // Streams the file in 64 KiB chunks, so large files are hashed without loading
                // them whole.
                byte[] b = new byte[65536]; int n; while ((n = in.read(b)) > 0) d.update(b, 0, n);
            }
            return hex(d.digest());
        }
        static String combine(List<String> parts) {
            // Parts are joined with newlines before hashing, so [a, b] hashes the UTF-8 bytes of
            // "a\nb".
            return sha256(String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
        }
        static String scoreHash(String title, String mode, List<String> pageHashes) {
            // The leading tag keeps score, sheet and playlist hashes distinct even for equal page
            // lists.
            List<String> p = new ArrayList<>(List.of("taj-score", title, mode));
            p.addAll(pageHashes); return combine(p);
        }
        static String sheetHash(List<String> pageHashes) {
            List<String> p = new ArrayList<>(List.of("taj-sheet")); p.addAll(pageHashes);
            return combine(p);
        }

        /** Checks the metadata page list against the item's file refs and returns its content hash. */
        static String verifiedContentHash(Item item, Map<String, Object> metadata)
                throws IOException {
            List<Object> metaPages = PackJson.list(metadata.get("pages"));
            if (metaPages == null) throw new IOException("Missing pages");
            // Page file names are relative to the meta file's folder: for meta scores/x/meta.json
            // the prefix is scores/x/, so page p1.png must match the file ref scores/x/p1.png; a
            // meta path with no slash uses no prefix.
            int slash = item.meta.lastIndexOf('/');
            String prefix = slash < 0 ? "" : item.meta.substring(0, slash + 1);
            List<String> pageHashes = new ArrayList<>();
            for (Object value : metaPages) {
                Map<String, Object> page = PackJson.map(value);
                String file = page == null ? null : PackJson.str(page, "file");
                String expected = page == null ? null : PackJson.str(page, "sha256");
                FileRef actual = null;
                // If several refs share the path, the last one wins.
                if (file != null) for (FileRef ref : item.files)
                    if (ref.path.equals(prefix + file)) actual = ref;
                // A page that is not an object, lacks file or sha256, names no listed file, or
                // whose hash differs from that file's ref fails the whole check.
                if (actual == null || !actual.sha256.equals(expected))
                    throw new IOException("Page manifest mismatch");
                pageHashes.add(expected);
            }
            // Page hashes keep metadata order, so reordering pages changes the result; non-sheet
            // items are hashed as scores, with the title from text and the mode from
            // imageOnlyTitle, both defaulting to empty.
            return item.category == Category.sheets ? sheetHash(pageHashes)
                    : scoreHash(PackJson.str(metadata, "text", ""),
                    PackJson.str(metadata, "imageOnlyTitle", ""), pageHashes);
        }

        static String playlistKey(String packId, String name) {
            // The name is lowercased with the root locale, so Rock and ROCK give the same key
            // whatever the device language; the key equals playlistHash for the same name with no
            // song refs.
            return combine(List.of("taj-playlist", packId, name.toLowerCase(java.util.Locale.ROOT)));
        }

        static String playlistHash(String packId, String name, List<String> songRefs) {
            List<String> p = new ArrayList<>(List.of("taj-playlist", packId,
                    name.toLowerCase(java.util.Locale.ROOT)));
            // Song refs are appended in the given order, so reordering songs changes the hash.
            p.addAll(songRefs); return combine(p);
        }
    }
}
