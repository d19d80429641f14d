/*
 * Builds and stores failure reports for cloud generation. classify and terminal map an exception
 * or a final job status to a Failure category. entry assembles one report map whose free-text
 * fields pass through redact, with the user's inputs as literals. record then appends the map to a
 * JSON list under root, keeping at most LIMIT entries. Only character counts of the score text and
 * lyrics are stored.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ScoreAiDiagnostics {
    static final int LIMIT = 20;
    /**
     * Applied in this order after literal masking: hf_ tokens, bearer credentials, three-part
     * base64url tokens, query strings from ? onward, and any run of 32 or more token characters.
     */
    private static final String[] SECRETS = {
            "hf_[A-Za-z0-9]+",
            "(?i:bearer)\\s+\\S+",
            "eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*",
            "\\?[^\\s\"']+",
            "[A-Za-z0-9+/_=-]{32,}"
    };

    record Failure(String category, String detail, String serverCode) {}

    private ScoreAiDiagnostics() {}

    static String redact(String text, String... literals) {
        // The 4096 code-point cap bounds the work of the replacements; the result is cut again to
        // 300 at the end.
        String safe = prefix(text == null ? "" : text, 4096);
        for (String literal : literals) {
            if (literal == null) continue;
            // Each line of each literal is masked on its own; lines shorter than six code points
            // are not masked.
            for (String line : literal.split("\\R")) {
                String value = line.strip();
                if (value.codePointCount(0, value.length()) >= 6) {
                    safe = safe.replace(value, "[input]");
                }
            }
        }
        for (String secret : SECRETS) safe = safe.replaceAll(secret, "[redacted]");
        return prefix(safe, 300);
    }

    static Failure classify(Throwable error, boolean create) {
        // Queue failures are mapped by HTTP status. Only 429, 408/5xx and other rejections keep
        // the server code, and an empty code becomes null.
        if (error instanceof YuE2Queue.Failure failure) {
            if (failure.status == 404) return new Failure("cloud_not_found",
                    "Cloud job not found", null);
            if (failure.status == 410) return new Failure("cloud_expired",
                    "Cloud job or audio expired", null);
            if (failure.status == 0) return new Failure("cloud_invalid_response",
                    "Relay response failed validation", null);
            if (failure.status == 429) return new Failure("cloud_busy",
                    "Cloud queue refused the request", code(failure.code));
            if (failure.status == 408 || failure.status >= 500) return new Failure("cloud_network",
                    "Network or relay unavailable", code(failure.code));
            return new Failure("cloud_rejected", "HTTP " + failure.status, code(failure.code));
        }
        // During creation, any other error is reported by class name only; the message prefixes
        // below apply only outside creation.
        if (create) return new Failure("transport_or_response",
                error.getClass().getSimpleName(), null);
        String message = error.getMessage() == null ? "" : error.getMessage();
        if (message.startsWith("提交回执丢失")) return new Failure("unknown_submission",
                "Legacy submission receipt unavailable", null);
        if (message.startsWith("生成记录暂不可查")) return new Failure("lost_event",
                "Event or result missing upstream", null);
        // This comes after the prefix checks, so an IOException carrying one of those messages
        // gets the more specific category.
        if (error instanceof IOException) return new Failure("cloud_network",
                "Network or relay unavailable", null);
        return new Failure("local_processing", error.getClass().getSimpleName(), null);
    }

    /**
     * status must be non-null. expired and cancelled take precedence over code. A null or empty
     * code falls to upstream_generation with no server code.
     */
    static Failure terminal(String status, String code) {
        if (status.equals("expired")) return new Failure("cloud_expired",
                "Cloud job or audio expired", null);
        if (status.equals("cancelled")) return new Failure("cloud_rejected",
                "HTTP 409", "cancelled");
        switch (code == null ? "" : code) {
            case "busy":
                return new Failure("rate_limit", "Too many submissions", null);
            case "quota":
                return new Failure("gpu_quota", "GPU quota exceeded", null);
            default:
                return new Failure("upstream_generation",
                        "Space returned an error without details", code(code));
        }
    }

    static void record(File root, Map<String, Object> entry) {
        try {
            Files.createDirectories(root.toPath());
            Path file = root.toPath().resolve("yue2-failures.json");
            ArrayList<Object> entries = new ArrayList<>();
            // A file of 1 MiB or more, a non-list value or unparseable JSON is dropped, and the
            // list restarts with just the new entry.
            if (Files.isRegularFile(file) && Files.size(file) < 1048576) {
                try {
                    Object old = PackJson.parse(Files.readAllBytes(file));
                    if (old instanceof List<?>) entries.addAll((List<?>) old);
                } catch (PackJson.ParseException ignored) {}
            }
            while (entries.size() >= LIMIT) entries.remove(0);
            entries.add(entry);
            // Writing to a temp file in the same directory and moving it atomically means readers
            // see either the old list or the new one. deleteIfExists removes the temp only when
            // the move did not happen. Any failure is ignored, so record never throws.
            Path temp = Files.createTempFile(root.toPath(), ".yue2-", ".tmp");
            try {
                Files.write(temp, PackJson.write(entries));
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temp);
            }
        } catch (Exception ignored) {
        }
    }

    static Map<String, Object> entry(String score, String build, String phase, String eventId,
                                     String jobId, String mode, String code,
                                     boolean vocal, Failure failure, String abc,
                                     String lyrics, String prompt, String key) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // Fractional seconds since the Unix epoch, minus a fixed offset.
        out.put("date", System.currentTimeMillis() / 1000.0 - 978_307_200);
        out.put("documentID", score);
        out.put("build", build);
        out.put("stage", phase == null || phase.isEmpty() ? "unknown" : phase);
        if (eventId != null) out.put("eventID", eventId);
        if (jobId != null) out.put("cloudJobID", jobId);
        out.put("mode", mode);
        // The failure's own server code wins over the passed code. It is redacted with the same
        // literals as detail, and the prompt and key are used only as those literals.
        String serverCode = failure.serverCode() != null ? failure.serverCode() : code;
        if (serverCode != null && !serverCode.isEmpty())
            out.put("serverCode", redact(serverCode, abc, lyrics, prompt, key));
        out.put("vocal", vocal);
        out.put("category", failure.category());
        out.put("detail", redact(failure.detail(), abc, lyrics, prompt, key));
        out.put("abcCharacters", (long) length(abc));
        out.put("lyricsCharacters", (long) length(lyrics));
        return out;
    }

    private static String code(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static int length(String value) {
        return value == null ? 0 : value.codePointCount(0, value.length());
    }

    /**
     * Cuts by code points, so a surrogate pair is never split.
     */
    private static String prefix(String value, int max) {
        return value.codePointCount(0, value.length()) <= max ? value
                : value.substring(0, value.offsetByCodePoints(0, max));
    }
}
