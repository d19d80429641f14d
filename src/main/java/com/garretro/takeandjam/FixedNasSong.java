/*
 * Turns a song manifest's JSON bytes into an immutable record, and rejects the whole manifest with
 * one IOException on any schema, identity, file or consistency error. parse checks the root schema
 * and book first, then the song fields against the expected id. It then checks each resource
 * kind's status and its at most one file, and finally that the declared missing list names exactly
 * the kinds whose status is missing. Once built, available and the label methods only read the
 * resource map; filename and extension rules come from NasSongResolver.
 */
package com.garretro.takeandjam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A validated immutable NAS manifest for one song directory. */
final class FixedNasSong {
    /**
     * Upper bound on a file's declared byte count, 256 MiB (268,435,456 bytes). A count of zero or
     * above this is rejected.
     */
    static final long MAX_FILE = 256L * 1024L * 1024L;
    final String id;
    final String number;
    final String title;
    final String folder;
    final Map<String, Resource> resources;

    private FixedNasSong(String id, String number, String title, String folder,
                         Map<String, Resource> resources) {
        this.id = id;
        this.number = number;
        this.title = title;
        this.folder = folder;
        this.resources = resources;
    }

    /**
     * expected must equal song.id. Any JSONException from a missing or mistyped key becomes the
     * same invalid() IOException, so callers see only one failure type.
     */
    static FixedNasSong parse(byte[] bytes, String expected) throws IOException {
        try {
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (!root.optString("schema").equals("hymns.song.v1")
                    || !NasSongResolver.filename(root.getString("book"))) throw invalid();
            JSONObject song = root.getJSONObject("song");
            String id = song.getString("id");
            String number = song.getString("number");
            String title = song.getString("title");
            String folder = song.getString("folder");
            if (!id.equals(expected) || number.isEmpty() || blank(title)
                    || !NasSongResolver.filename(folder)) throw invalid();
            Set<String> allowed = new HashSet<>(Arrays.asList(
                    "歌谱", "歌曲", "伴奏"));
            JSONObject objects = song.getJSONObject("resources");
            Map<String, Resource> resources = new LinkedHashMap<>();
            Set<String> missing = new HashSet<>();
            // names is shared across all kinds, so two files whose NFC-normalized, lower-cased
            // names match are rejected even when they sit under different kinds.
            Set<String> names = new HashSet<>();
            Iterator<String> kinds = objects.keys();
            while (kinds.hasNext()) {
                String kind = kinds.next();
                if (!allowed.contains(kind)) throw invalid();
                JSONObject item = objects.optJSONObject(kind);
                if (item == null) throw invalid();
                String status = item.getString("status");
                if (!status.equals("available") && !status.equals("missing")
                        && !status.equals("not_provided")) throw invalid();
                JSONArray fileArray = item.getJSONArray("files");
                // Status available requires exactly one file, while missing and not_provided
                // require none. For example, available with an empty array, or missing with one
                // file, both throw.
                if (status.equals("available") != (fileArray.length() > 0)
                        || fileArray.length() > 1) throw invalid();
                List<FileEntry> files = new ArrayList<>();
                for (int i = 0; i < fileArray.length(); i++) {
                    JSONObject fileObject = fileArray.getJSONObject(i);
                    String name = fileObject.getString("name");
                    String path = fileObject.getString("path");
                    String sha256 = fileObject.getString("sha256");
                    long byteCount = fileObject.getLong("bytes");
                    String normalized = Normalizer.normalize(name, Normalizer.Form.NFC)
                            .toLowerCase(Locale.ROOT);
                    String extension = NasSongResolver.extension(name);
                    // path must be exactly folder + "/" + name, and only 歌谱 files may have an
                    // extension other than mp3.
                    if (!NasSongResolver.filename(name) || !names.add(normalized)
                            || !path.equals(folder + "/" + name)
                            || byteCount <= 0 || byteCount > MAX_FILE
                            || !sha256.matches("[0-9a-f]{64}")
                            || (!kind.equals("歌谱") && !extension.equals("mp3"))) throw invalid();
                    files.add(new FileEntry(name, path, byteCount, sha256));
                }
                // A kind absent from the JSON gets no map entry at all, whereas not_provided is
                // stored with an empty list.
                resources.put(kind, new Resource(status, Collections.unmodifiableList(files)));
                if (status.equals("missing")) missing.add(kind);
            }
            JSONArray declaredMissing = song.getJSONArray("missing");
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < declaredMissing.length(); i++) {
                String kind = declaredMissing.getString(i);
                if (!allowed.contains(kind) || !seen.add(kind)) throw invalid();
            }
            // The declared list must have no duplicates and must equal the set of kinds with
            // status missing, in any order.
            if (!seen.equals(missing)) throw invalid();
            return new FixedNasSong(id, number, title, folder,
                    Collections.unmodifiableMap(resources));
        } catch (JSONException error) { throw invalid(); }
    }

    /**
     * Returns null both when the kind is absent and when its status is not available.
     */
    Resource available(String kind) {
        Resource resource = resources.get(kind);
        return resource != null && resource.status.equals("available") ? resource : null;
    }

    /**
     * A blank number yields the title alone; otherwise number "12" and title "X" give "12 X".
     */
    String displayName() { return blank(number) ? title : number + " " + title; }
    String audioLabel() {
        if (available("歌曲") != null) return "歌曲可用";
        return "仅有歌谱，请选择要绑定的歌曲。";
    }
    String scoreLabel() {
        Resource score = resources.get("歌谱");
        if (score != null && score.status.equals("available")) return "歌谱可用";
        if (score != null && score.status.equals("missing")) return "歌谱待补齐";
        return "未提供歌谱";
    }

    /**
     * A string counts as blank when every code point passes isWhitespace or isSpaceChar. Checking
     * both also catches no-break spaces, which isWhitespace alone does not.
     */
    private static boolean blank(String value) {
        if (value == null || value.isEmpty()) return true;
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            if (!Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint)) return false;
            index += Character.charCount(codePoint);
        }
        return true;
    }
    /**
     * Builds a new exception on each call, and the message is the same for every failed check.
     */
    static IOException invalid() { return new IOException("歌曲清单内容无效，未导入任何文件。"); }

    record Resource(String status, List<FileEntry> files) {}
    record FileEntry(String name, String path, long bytes, String sha256) {}
}
