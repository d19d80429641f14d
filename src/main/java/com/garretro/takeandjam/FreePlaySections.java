/*
 * Checks and cleans a free-play style string and pulls structure tags out of lyrics. checkedStyle
 * trims the input, rejects it if it is empty, longer than 600 code points or non-ASCII, then
 * splits it on commas and keeps only the pieces that contradicts does not flag. labels collects
 * bracketed tags that fill a whole line, and instrumental reduces lyrics to just those tags. The
 * patterns are compiled once and are read-only, so no state is shared between calls.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自由演奏的 style 校验与结构标签提取。
 */
final class FreePlaySections {

    /**
     * Multiline mode makes ^ and $ match at each line, so "[Pre-Chorus]" alone on a line matches
     * but "[Verse 1]" does not, because digits are outside the allowed characters.
     */
    private static final Pattern TAG = Pattern.compile("(?m)^\\[[A-Za-z][A-Za-z -]*\\]$");
    /**
     * Catches durations such as "2.5 min" or "30-second"; the optional hyphen lets the number and
     * unit be joined.
     */
    private static final Pattern LENGTH = style(
            "\\b\\d+(\\.\\d+)?\\s*(-\\s*)?(minutes?|mins?|seconds?|secs?)\\b");
    /**
     * Consulted only when instrumentalOnly is true; the first alternative is anchored to the whole
     * trimmed token, so "instrumental" matches but "instrumental rock" does not.
     */
    private static final Pattern NO_VOCAL = style(
            "^(purely |fully |all )?instrumental( only| track| version)?$"
                    + "|\\b(no|without)\\s+(vocals?|singing|singer)\\b");
    /**
     * Consulted only when instrumentalOnly is false, and a match keeps the token before SINGING is
     * checked, so "without lyrics" survives even though it contains "lyrics".
     */
    private static final Pattern INSTRUMENTAL = style(
            "\\b(no|without)\\s+(vocals?|singing|singer|lyrics)\\b"
                    + "|^(purely |fully )?instrumental");
    /**
     * The lookahead lets "choir pads" pass while a bare "choir" is flagged.
     */
    private static final Pattern SINGING = style(
            "\\b(vocals?|singers?|singing|sung|rap|rapping|lyrics|duet|a ?cappella)\\b"
                    + "|\\bchoir\\b(?!\\s+pads?)|\\b(male|female|human)\\s+voices?\\b");

    /** 按出现顺序返回独占一行的结构标签，不去重。 */
    static List<String> labels(String lyrics) {
        // Matches are added in the order find returns them, so repeated tags appear repeatedly.
        Matcher matcher = TAG.matcher(lyrics);
        List<String> result = new ArrayList<>();
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result;
    }

    /**
     * 校验 style：非空、不超过 600 个字符、只用 ASCII，
     * 并去掉含时长或与人声设置矛盾的片段。
     */
    static String checkedStyle(String style, boolean instrumentalOnly)
            throws IllegalArgumentException {
        String value = style.strip();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("style 为空。");
        }
        // The limit counts code points, not UTF-16 chars.
        if (value.codePointCount(0, value.length()) > 600) {
            throw new IllegalArgumentException("style 超过 600 个字符，请精简。");
        }

        boolean ascii = true;
        // The loop stops at the first char of 128 or above.
        for (int index = 0; ascii && index < value.length(); index++) {
            ascii = value.charAt(index) < 128;
        }
        if (!ascii) {
            throw new IllegalArgumentException("style 只能用英文书写。");
        }

        List<String> tokens = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, which the isEmpty test then drops; "rock, , 3
        // minutes" becomes "rock".
        for (String token : value.split(",", -1)) {
            token = token.trim();
            if (!token.isEmpty() && !contradicts(token, instrumentalOnly)) {
                tokens.add(token);
            }
        }
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("style 只剩人声或时长要求，请描述音乐风格。");
        }
        return String.join(", ", tokens);
    }

    /** 只保留结构标签；没有标签时返回 [Instrumental]。 */
    static String instrumental(String lyrics) {
        List<String> tags = labels(lyrics);
        if (tags.isEmpty()) {
            return "[Instrumental]";
        }
        return String.join("\n\n", tags);
    }

    private static Pattern style(String expression) {
        return Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Length wins over everything; e.g. with instrumentalOnly false, "female vocals" misses
     * INSTRUMENTAL, hits SINGING and returns true.
     */
    static boolean contradicts(String token, boolean instrumentalOnly) {
        if (LENGTH.matcher(token).find()) {
            return true;
        }
        if (instrumentalOnly) {
            return NO_VOCAL.matcher(token).find();
        }
        if (INSTRUMENTAL.matcher(token).find()) {
            return false;
        }
        return SINGING.matcher(token).find();
    }
}
