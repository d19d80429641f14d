/*
 * Prepares scanned score pages for AI recognition, then checks and normalizes the JSON score text
 * that comes back. identity hashes every original page and records the current attachment state.
 * recognitionMessages must run with that Identity: it re-reads each page, requires the same
 * hashes, and builds downscaled JPEG messages. recognition extracts one JSON object from the
 * reply, normalizes the score and enforces the 4/4 meter, bar limits and improvisation rules.
 * flatten and work then turn an analyzed piece into a timed note list and a serialized work
 * document. Failures surface as the Invalid, Unsupported and Changed IOException subclasses.
 */
package com.garretro.takeandjam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScoreAiInput {
    /**
     * Added as the first doubt whenever meter normalization changed the score, so the user is told
     * to check the result against the original image.
     */
    static final String METER_REPAIR_NOTICE = "已统一为 4/4 拍，请对照原图校对。";

    /**
     * Cap on the combined size of all re-encoded JPEG pages in one request, not on any single
     * page.
     */
    private static final int MAX_IMAGE_BYTES = 16 * 1024 * 1024;
    /**
     * Subtracted from Unix seconds in work, so createdAt is stored as seconds relative to this
     * offset.
     */
    private static final double APPLE_EPOCH = 978_307_200.0;
    /**
     * Group 1 captures a header-line meter such as "M: 3/4" or "拍：3/4". Group 2 captures an inline
     * "[M:3/4]"; only one of the two groups is set per match.
     */
    private static final Pattern METER = Pattern.compile(
            "(?m)^\\s*(?:M|拍)[:：]\\s*([^\\s]+)|\\[M:\\s*([0-9]+/[0-9]+)");
    /**
     * Matches header lines such as "K:" or a label of up to four non-ASCII characters before an
     * ASCII or full-width colon; normalize leaves these lines untouched.
     */
    private static final Pattern FIELD = Pattern.compile("^\\s*(?:[A-Za-z+]|[^\\x00-\\x7f]{1,4})\\s*[:：]");
    /**
     * Finds an accidental written before a chord letter after a separator, so normalize can move
     * it behind the letter, e.g. " bE" becomes " Eb".
     */
    private static final Pattern CHORD = Pattern.compile("(^|[\\s\"|:(/])([#b♭♯])([A-G])");
    /**
     * Finds a letter with a sharp on both sides, e.g. "#C#"; normalize keeps only the trailing
     * sharp.
     */
    private static final Pattern DOUBLE = Pattern.compile("(^|[\\s\"|:(/])[#♯]([A-G])([#♯])");
    /**
     * Whitespace, Unicode separators, '$' and '`' are treated as pure layout and removed before
     * two scores are compared.
     */
    private static final Pattern LAYOUT = Pattern.compile("[\\p{Z}\\s$`]+");

    /**
     * Pages are hashed only when the item has an original image, a pageCount or the imageOnly
     * flag; otherwise originals stays empty and later recognition needs a candidate image. Each
     * page must be non-empty and at most 26,214,400 bytes, and at most 50 pages are allowed.
     * cancel.check() runs before every page read, so a long hash loop can be stopped. The project
     * falls back to the score id when the item has no view input. Null attachment fields become ""
     * so Identity comparisons never meet null.
     */
    static Identity identity(ScoreFiles files, JSONObject item, ScoreAiClient.Cancel cancel)
            throws Exception {
        ProjectLibrary.Input input = ScoreFiles.viewInput(item);
        String score = item.getString("id");
        String project = input == null
                ? score
                : input.projectID();
        ArrayList<String> originals = new ArrayList<>();
        if (files.hasImage(item, "original.jpg") || item.has("pageCount") || item.optBoolean("imageOnly")) {
            int pages = ScoreFiles.pageCount(item);
            if (pages > 50) throw new Invalid("原谱页数超出限制，无法完整发送。");
            for (int page = 0; page < pages; page++) {
                cancel.check();
                byte[] image = files.pageImage(item, page);
                if (image == null || image.length == 0
                        || image.length > 26_214_400) {
                    throw new Invalid("原谱页面缺失或无法读取，未发送图片。");
                }
                originals.add(hash(image));
            }
        }
        String song = item.optString("sourceSongId");
        ProjectStore.ScoreAttachment attachment = files.aiAttachment(score, project, song);
        return new Identity(score, project, song,
                item.optString("sourceImage"), empty(attachment.epoch()),
                empty(attachment.audio()), empty(attachment.audioProject()),
                empty(attachment.originalRevision()), empty(attachment.originalFile()),
                Collections.unmodifiableList(originals));
    }

    /**
     * Maps null to "" so attachment fields compare with plain equals.
     */
    private static String empty(String value) {
        return value == null ? "" : value;
    }

    /**
     * SHA-256 of the bytes, hex-encoded by ScoreAiProtocol.hex; Identity.read expects 64 lowercase
     * hex characters.
     */
    static String hash(byte[] bytes) throws Exception {
        return ScoreAiProtocol.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * With a candidate image, exactly one page is sent, its hash is not checked and the local
     * offline result is left out. Without one, every page recorded in the identity is read again.
     * A page that is missing or whose hash differs throws Changed, so nothing is sent for a score
     * that changed after identity was taken. Each page is re-encoded by jpeg, and the running byte
     * total is checked after each page, so the request stops once 16 MiB is passed.
     */
    static JSONArray recognitionMessages(
            String prompt, ScoreFiles files, JSONObject item, Identity identity,
            byte[] candidate, String local, String user, ScoreAiClient.Cancel cancel)
            throws Exception {
        int count = candidate == null ? identity.originals.size() : 1;
        if (count == 0) throw new Invalid("没有可识别的图片。");
        String input = (count > 1 ? "附图是同一份材料的 " + count + " 页，按顺序阅读。" : "请阅读附图。")
                + "\n用户要求：" + (user.isEmpty() ? "无" : user);
        if (candidate == null && !local.isEmpty()) {
            input += "\n\n下面是本机离线简谱识别的结果，只作参考，经常有错，以图片为准：\n" + local;
        }
        JSONArray content = new JSONArray().put(ScoreAiClient.text(input));
        long total = 0;
        for (int page = 0; page < count; page++) {
            cancel.check();
            byte[] original = candidate == null
                    ? files.pageImage(item, page)
                    : candidate;
            if (original == null || (candidate == null
                    && !identity.originals.get(page).equals(hash(original)))) {
                throw new Changed();
            }
            byte[] jpeg = jpeg(original);
            total += jpeg.length;
            if (total > MAX_IMAGE_BYTES) throw new Invalid("原谱图片过大，无法完整发送。");
            content.put(ScoreAiClient.jpeg(jpeg));
        }
        return new JSONArray()
                .put(ScoreAiClient.system(prompt))
                .put(ScoreAiClient.user(content));
    }

    /**
     * Pages are scaled so the long side is at most 8000 px and the area at most 12 million pixels,
     * and are never enlarged. Example: 10000x6000 gives ratio min(1, 0.8, sqrt(12e6/60e6)≈0.447) ≈
     * 0.447, so the output is 4472x2683. inSampleSize doubles only while the halved source still
     * covers the target: 10000/2=5000 and 6000/2=3000 pass, 10000/4=2500 fails, so the image is
     * decoded at size 2 and then scaled down by drawing.
     */
    private static byte[] jpeg(byte[] input) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first decode only reads the dimensions; no pixels are allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new Invalid("原谱页面缺失或无法读取，未发送图片。");
        }
        double ratio = Math.min(1,
                Math.min(8_000.0 / Math.max(bounds.outWidth, bounds.outHeight),
                Math.sqrt(12_000_000.0 / ((double) bounds.outWidth * bounds.outHeight))));
        int outputWidth = Math.max(1, (int) (bounds.outWidth * ratio));
        int outputHeight = Math.max(1, (int) (bounds.outHeight * ratio));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2L) >= outputWidth
                && bounds.outHeight / (options.inSampleSize * 2L) >= outputHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap original = null;
        Bitmap output = null;
        try {
            original = BitmapFactory.decodeByteArray(input, 0, input.length, options);
            if (original == null) throw new Invalid("原谱页面缺失或无法读取，未发送图片。");
            output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // White fill under the bitmap, so transparent areas come out white in the JPEG rather
            // than black.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(original, null, new Rect(0, 0, outputWidth, outputHeight),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                if (!output.compress(Bitmap.CompressFormat.JPEG, 85, stream)) {
                    throw new Invalid("原谱图片准备失败。");
                }
                return stream.toByteArray();
            }
        } catch (OutOfMemoryError ex) {
            throw new Invalid("原谱图片过大，无法完整发送。");
        } finally {
            // Both bitmaps are recycled on every path, including the exception paths.
            if (original != null) original.recycle();
            if (output != null) output.recycle();
        }
    }

    /**
     * Same as the three-argument form with no meter normalizer, so meter refusals are never
     * remapped and the score is never rewritten to 4/4.
     */
    static JSONObject recognition(String raw, Analyze analyze) throws Exception {
        return recognition(raw, null, analyze);
    }

    /**
     * The score value must be a non-blank string of at most 400,000 UTF-8 bytes. normalize runs
     * first, and a newline is added. The meter normalizer applies only to transcriptions.
     * Afterwards every meter still has to be 4/4, and analyze must report no problem and 1 to 256
     * bars. Any kind except "unsupported" and "improvisation" is treated as "transcription".
     */
    static JSONObject recognition(
            String raw, NormalizeMeter score, Analyze analyze) throws Exception {
        JSONObject root;
        try {
            root = new JSONObject(object(raw));
        } catch (Exception ex) {
            throw new Invalid("返回内容不是 JSON 简谱。");
        }
        String kind = root.optString("kind");
        if (kind.equals("unsupported")) {
            String reason = root.optString("reason", "暂时无法识读这张图片里的乐谱。");
            // A refusal about the meter becomes Invalid with a retry hint only when meter
            // normalization is on; every other refusal becomes Unsupported, trimmed to 300
            // characters.
            if (score != null && ScoreAiRecognitionPolicy.isMeterRefusal(reason)) {
                throw new Invalid("AI 未转写原谱。非 4/4 或混合拍号也可以识读。");
            }
            throw new Unsupported(limit("AI 识谱：" + reason, 300));
        }
        if (!kind.equals("improvisation")) kind = "transcription";
        Object objectValue = root.opt("score");
        String sourceScore = objectValue instanceof String ? ((String) objectValue).trim() : "";
        if (sourceScore.isEmpty() || ScoreAiProtocol.utf8(sourceScore).length > 400_000) {
            throw new Invalid("score 为空或过长。");
        }
        String original = normalize(sourceScore) + "\n";
        String normalized = kind.equals("transcription") && score != null
                ? score.normalize(original)
                : original;
        requireMeter(normalized);
        JSONObject facts = analyze.facts(normalized);
        String problem = facts.optString("problem");
        if (!problem.isEmpty()) throw new Invalid(problem);
        JSONArray bars = facts.optJSONArray("bars");
        if (bars == null || bars.length() == 0 || bars.length() > 256) {
            throw new Invalid("谱面没有有效小节或超过 256 小节。");
        }
        // Improvisations need at least 32 bars, and at least half the bars must have chords and at
        // least half a non-empty lyric. With 32 bars, 16 chord bars pass (32 >= 32) and 15 fail
        // (30 < 32).
        if (kind.equals("improvisation")) {
            if (bars.length() < 32) {
                throw new Invalid("即兴创作至少需要 32 小节。");
            }
            int chords = 0;
            int lyrics = 0;
            for (int bar = 0; bar < bars.length(); bar++) {
                JSONObject item = bars.getJSONObject(bar);
                if (item.getJSONArray("chords").length() > 0) chords += 1;
                JSONArray values = item.getJSONArray("lyrics");
                for (int index = 0; index < values.length(); index++) {
                    if (!values.optString(index).isEmpty()) {
                        lyrics += 1;
                        break;
                    }
                }
            }
            if (chords * 2 < bars.length()) {
                throw new Invalid("即兴创作需要为每个乐句配和弦。");
            }
            if (lyrics * 2 < bars.length()) {
                throw new Invalid("即兴创作需要为旋律配完整歌词。");
            }
        }
        JSONArray doubts = new JSONArray();
        JSONArray values = root.optJSONArray("doubts");
        // The repair notice goes first, and the model's own copy of it is skipped below, so it
        // appears only once.
        if (!normalized.equals(original)) doubts.put(METER_REPAIR_NOTICE);
        if (values != null) {
            // At most 40 doubts in total, counting the repair notice. Non-string or blank entries
            // are dropped, and each kept entry is cut to 1000 characters.
            for (int index = 0; index < values.length() && doubts.length() < 40; index++) {
                if (!(values.opt(index) instanceof String)
                        || values.getString(index).trim().isEmpty()) continue;
                if (!normalized.equals(original)
                        && values.getString(index).equals(METER_REPAIR_NOTICE)) continue;
                doubts.put(limit(values.getString(index), 1000));
            }
        }
        return new JSONObject()
                .put("kind", kind)
                .put("score", normalized)
                .put("doubts", doubts);
    }

    /**
     * Every meter found must be exactly "4/4". A score with no meter at all passes.
     */
    static void requireMeter(String score) throws Invalid {
        Matcher matcher = METER.matcher(score);
        while (matcher.find()) {
            // A null group 1 means the inline "[M:…]" form matched, so the value is in group 2.
            String value = matcher.group(matcher.group(1) == null ? 2 : 1);
            if (!value.equals("4/4")) {
                throw new Invalid(L10n.t("拍号 {0} 不受支持：只支持 4/4。")
                        .replace("{0}", value));
            }
        }
    }

    /**
     * split with -1 keeps trailing empty lines, so the line structure survives the join. In each
     * non-header line, "#C#" first becomes "C#" and then "bE" becomes "Eb".
     */
    static String normalize(String score) {
        String[] lines = score.split("\\r?\\n", -1);
        for (int index = 0; index < lines.length; index++) {
            if (FIELD.matcher(lines[index]).find()) continue;
            String value = DOUBLE.matcher(lines[index]).replaceAll("$1$2$3");
            lines[index] = CHORD.matcher(value).replaceAll("$1$3$2");
        }
        return String.join("\n", lines);
    }

    /**
     * True when both scores have the same content once comments, header lines, blank lines and
     * layout characters are ignored.
     */
    static boolean equivalent(String left, String right) {
        return canonical(left).equals(canonical(right));
    }

    private static String canonical(String score) {
        ArrayList<String> lines = new ArrayList<>();
        for (String line : score.split("\\r?\\n")) {
            String value = line.trim();
            // Drops blank lines, '%' comment lines and lines starting with one of the listed
            // header letters and a colon.
            if (value.isEmpty() || value.startsWith("%")
                    || value.matches("[XILTCNZOSRBDFGHU][:：].*")) continue;
            lines.add(LAYOUT.matcher(value).replaceAll(""));
        }
        return String.join("\n", lines);
    }

    /**
     * Pulls one JSON object out of a model reply. A leading code fence line is dropped, and the
     * text is cut at the last closing fence if that fence comes after the first newline. The text
     * from the first '{' to the last '}' must then parse as exactly one object with nothing after
     * it. The extracted substring is returned unchanged, not re-serialized.
     */
    static String object(String raw) throws Invalid {
        String value = raw.trim();
        if (value.startsWith("```")) {
            int newline = value.indexOf('\n');
            int suffix = value.lastIndexOf("```");
            if (newline < 0) throw new Invalid("返回内容不是 JSON 乐谱。");
            // When the closing fence is missing or sits on the first line, everything after the
            // first line is kept.
            value = value.substring(newline + 1, suffix <= newline ? value.length() : suffix);
        }
        int start = value.indexOf('{');
        int end = value.lastIndexOf('}');
        if (start < 0 || end <= start) throw new Invalid("返回内容不是 JSON 乐谱。");
        String object = value.substring(start, end + 1);
        try (JsonReader reader = new JsonReader(new StringReader(object))) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                throw new Invalid("返回内容不是 JSON 乐谱。");
            }
            reader.skipValue();
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new Invalid("返回内容不是 JSON 乐谱。");
            }
        } catch (IOException ex) {
            throw new Invalid("返回内容不是 JSON 乐谱。");
        }
        return object;
    }

    /**
     * Note beats inside each section are relative, so each is shifted by the sum of the earlier
     * sections' "beats". Example: if section A has 16 beats, a note at beat 0 in section B lands
     * at 16. Sections without notes are left out of the section list but still advance the beat.
     * Each entry's from/to are inclusive indices into notes. Between 1 and 12,000 notes are
     * required.
     */
    static JSONObject flatten(String title, String key, JSONObject piece)
            throws Exception {
        JSONArray notes = new JSONArray();
        JSONArray sections = new JSONArray();
        double beat = 0;
        JSONArray parts = piece.getJSONArray("sections");
        for (int index = 0; index < parts.length(); index++) {
            JSONObject part = parts.getJSONObject(index);
            int from = notes.length();
            JSONArray values = part.getJSONArray("notes");
            for (int note = 0; note < values.length(); note++) {
                JSONObject item = values.getJSONObject(note);
                notes.put(new JSONObject()
                        .put("pitch", item.getInt("pitch"))
                        .put("beat", beat + item.getDouble("beat"))
                        .put("duration", item.getDouble("duration")));
            }
            if (from < notes.length()) {
                sections.put(new JSONObject()
                        .put("name", part.getString("name"))
                        .put("from", from)
                        .put("to", notes.length() - 1));
            }
            beat += part.getDouble("beats");
        }
        if (notes.length() == 0 || notes.length() > 12_000) {
            throw new Invalid("原谱没有可演奏的旋律，或音符过多。");
        }
        JSONObject source = new JSONObject()
                .put("title", title)
                .put("key", key)
                .put("meter", "4/4")
                .put("bpm", Math.max(30, Math.min(240,
                        piece.getDouble("bpm"))))
                .put("notes", notes)
                .put("warnings", new JSONArray());
        return new JSONObject()
                .put("source", source)
                .put("sections", sections);
    }

    /**
     * The score is spliced in as raw JSON by replacing the closing brace of the serialized header.
     * It has first been checked with object, so its text and key order are kept as they are.
     * createdAt is in seconds, computed as millis / 1000 minus APPLE_EPOCH.
     */
    static String work(String title, String prompt, JSONObject source, String score,
            long createdAtMillis) throws Exception {
        String text = new JSONObject()
                .put("format", "taj.ai-work")
                .put("version", 2)
                .put("title", title)
                .put("prompt", prompt)
                .put("createdAt", createdAtMillis / 1_000.0 - APPLE_EPOCH)
                .put("source", source)
                .toString();
        return text.substring(0, text.length() - 1) + ",\"score\":" + object(score) + "}";
    }

    /**
     * Reads the first "K: 1=X" header, where X may have an accidental before or after the letter,
     * e.g. "K:1=bE" returns "bE". If there is no such header, the result is "C".
     */
    static String key(String score) {
        Matcher matcher = Pattern.compile(
                "(?m)^\\s*K[:：]\\s*1\\s*=\\s*([#b]?[A-G][#b]?)").matcher(score);
        return matcher.find() ? matcher.group(1) : "C";
    }

    /**
     * Truncates by UTF-16 code units, so a surrogate pair at the cut can be split.
     */
    static String limit(String value, int maximum) {
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    /**
     * Analyzes normalized score text; recognition reads "problem", plus "bars" entries that hold
     * "chords" and "lyrics" arrays.
     */
    interface Analyze {
        JSONObject facts(String score) throws Exception;
    }

    /**
     * Rewrites a transcribed score to 4/4 meter; recognition compares its output with its input to
     * decide whether to add the repair notice.
     */
    interface NormalizeMeter {
        String normalize(String score) throws Exception;
    }

    /**
     * Records what one recognition request was built from: score, project, song, source image,
     * attachment revision fields and the page hashes. It is written by json and restored by read.
     */
    static final class Identity {
        private final String score;
        private final String project;
        private final String song;
        private final String attachment;
        private final String bindingEpoch;
        private final String activeAudio;
        private final String audioProject;
        private final String originalRevision;
        private final String originalFile;
        private final List<String> originals;

        Identity(String score, String project, String song, String attachment,
                 String bindingEpoch, String audio, String audioProject,
                 String originalRevision, String originalFile,
                 List<String> originals) {
            this.score = score;
            this.project = project;
            this.song = song;
            this.attachment = attachment;
            this.bindingEpoch = bindingEpoch;
            this.activeAudio = audio;
            this.audioProject = audioProject;
            this.originalRevision = originalRevision;
            this.originalFile = originalFile;
            this.originals = originals;
        }

        public String score() {
            return score;
        }

        public String project() {
            return project;
        }

        public String song() {
            return song;
        }

        public String attachment() {
            return attachment;
        }

        public String bindingEpoch() {
            return bindingEpoch;
        }

        public String activeAudio() {
            return activeAudio;
        }

        public String audioProject() {
            return audioProject;
        }

        public String originalRevision() {
            return originalRevision;
        }

        public String originalFile() {
            return originalFile;
        }

        public List<String> originals() {
            return originals;
        }

        /**
         * Compares every field including the page hashes; sameAttachment leaves the hashes out.
         */
        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Identity)) return false;
            Identity other = (Identity) o;
            return Objects.equals(score, other.score)
                    && Objects.equals(project, other.project)
                    && Objects.equals(song, other.song)
                    && Objects.equals(attachment, other.attachment)
                    && Objects.equals(bindingEpoch, other.bindingEpoch)
                    && Objects.equals(activeAudio, other.activeAudio)
                    && Objects.equals(audioProject, other.audioProject)
                    && Objects.equals(originalRevision, other.originalRevision)
                    && Objects.equals(originalFile, other.originalFile)
                    && Objects.equals(originals, other.originals);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(score, project, song, attachment, bindingEpoch, activeAudio,
                    audioProject, originalRevision, originalFile, originals);
        }

        @Override
        public final String toString() {
            return "Identity[score=" + score
                    + ", project=" + project
                    + ", song=" + song
                    + ", attachment=" + attachment
                    + ", bindingEpoch=" + bindingEpoch
                    + ", activeAudio=" + activeAudio
                    + ", audioProject=" + audioProject
                    + ", originalRevision=" + originalRevision
                    + ", originalFile=" + originalFile
                    + ", originals=" + originals + "]";
        }

        /**
         * Field names match the keys that read requires, so the JSON round-trips through read.
         */
        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("score", score)
                    .put("project", project)
                    .put("song", song)
                    .put("attachment", attachment)
                    .put("bindingEpoch", bindingEpoch)
                    .put("activeAudio", activeAudio)
                    .put("audioProject", audioProject)
                    .put("originalRevision", originalRevision)
                    .put("originalFile", originalFile)
                    .put("originals", new JSONArray(originals));
        }

        /**
         * Rejects more than 50 page hashes, any hash that is not 64 lowercase hex characters, and
         * any of the nine fields that is not a string. bindingEpoch, audioProject and
         * originalRevision must be empty or pass ScoreAiJobs.uuid.
         */
        static Identity read(JSONObject item) throws JSONException {
            ArrayList<String> originals = new ArrayList<>();
            JSONArray values = item.getJSONArray("originals");
            if (values.length() > 50) throw new JSONException("Invalid original page count");
            for (int index = 0; index < values.length(); index++) {
                if (!(values.opt(index) instanceof String)
                        || !values.getString(index).matches("[a-f0-9]{64}")) {
                    throw new JSONException("Invalid original page hash");
                }
                originals.add(values.getString(index));
            }
            for (String key : new String[] {"score", "project", "song", "attachment",
                    "bindingEpoch", "activeAudio", "audioProject",
                    "originalRevision", "originalFile"}) {
                if (!(item.opt(key) instanceof String)) {
                    throw new JSONException("Invalid AI source field " + key);
                }
            }
            for (String key : new String[] {
                    "bindingEpoch", "audioProject", "originalRevision"}) {
                if (!item.getString(key).isEmpty()
                        && !ScoreAiJobs.uuid(item.getString(key))) {
                    throw new JSONException("Invalid attachment revision");
                }
            }
            return new Identity(item.getString("score"),
                    item.getString("project"), item.getString("song"),
                    item.getString("attachment"), item.getString("bindingEpoch"),
                    item.getString("activeAudio"), item.getString("audioProject"),
                    item.getString("originalRevision"),
                    item.getString("originalFile"),
                    Collections.unmodifiableList(originals));
        }

        /**
         * Compares only the five attachment-derived fields with a freshly read attachment, with
         * null mapped to "" the same way identity does.
         */
        boolean sameAuthority(ProjectStore.ScoreAttachment attachment) {
            return bindingEpoch.equals(empty(attachment.epoch()))
                    && activeAudio.equals(empty(attachment.audio()))
                    && audioProject.equals(empty(attachment.audioProject()))
                    && originalRevision.equals(empty(attachment.originalRevision()))
                    && originalFile.equals(empty(attachment.originalFile()));
        }

        /**
         * Like equals, but ignores the page hashes, so two identities for the same attachment
         * match even if the page images differ.
         */
        boolean sameAttachment(Identity other) {
            return score.equals(other.score)
                    && project.equals(other.project)
                    && song.equals(other.song)
                    && attachment.equals(other.attachment)
                    && bindingEpoch.equals(other.bindingEpoch)
                    && activeAudio.equals(other.activeAudio)
                    && audioProject.equals(other.audioProject)
                    && originalRevision.equals(other.originalRevision)
                    && originalFile.equals(other.originalFile);
        }
    }

    /**
     * Thrown when a page is missing or its hash no longer matches the recorded identity; the
     * message asks the user to start again.
     */
    static class Changed extends IOException {
        Changed() {
            super("乐谱或原谱已更换，请重新开始。");
        }
    }

    /**
     * Carries a user-facing message for input or a reply that cannot be used.
     */
    static class Invalid extends IOException {
        Invalid(String message) {
            super(message);
        }
    }

    /**
     * Carries the model's own refusal reason, prefixed and cut to 300 characters by recognition.
     */
    static class Unsupported extends IOException {
        Unsupported(String message) {
            super(message);
        }
    }
}
