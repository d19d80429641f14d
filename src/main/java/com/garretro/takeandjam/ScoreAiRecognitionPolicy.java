/*
 * Decides whether an AI answer refused to transcribe only because of the time signature, and
 * builds the follow-up prompt for a failed check. Both methods share METER_REFUSAL_PROBLEM, which
 * switches repair to its own meter prompt.
 */
package com.garretro.takeandjam;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

final class ScoreAiRecognitionPolicy {
    private static final String FRACTION = "[0-9]+\\s*/\\s*[0-9]+";
    /**
     * Matches 256 only as a whole number, so 1256 or 2560 do not count.
     */
    private static final Pattern BAR_LIMIT = Pattern.compile(
            "(?<![0-9])256(?![0-9])|"
                    + "\\btoo (?:long|many (?:bars|measures))\\b|"
                    + "\\b(?:bar|measure) (?:count|limit)\\b|"
                    + "小[节節]数|"
                    + "마디 수");

    private static final Pattern UNREADABLE = Pattern.compile(
            "模糊|看不清|不[确確]定|"
                    + "[无無]法(?:[确確][认認定]|辨[认認识識]|判[断斷读讀])|"
                    + "不鮮明|ぼやけ|判読できない|흐릿|판독할\\s+수\\s+없|"
                    + "\\b(?:blurry|blurred|illegible|unreadable|unclear|"
                    + "out\\s+of\\s+focus)\\b|"
                    + "\\b(?:can(?:not|['’]t)|unable\\s+to)\\s+"
                    + "(?:read|determine|distinguish|confirm|identify)\\b");

    private static final Pattern METER = Pattern.compile(
            FRACTION + "\\s*(?:拍|박자|time\\s+signature\\b)|"
                    + "\\b(?:met(?:er|re)|time\\s+signature)\\s+"
                    + "(?:changes?\\b|(?:is\\s+)?" + FRACTION + "\\b)|"
                    + "\\b(?:mixed|changing|different|irregular)\\s+"
                    + "(?:met(?:er|re)s?|time\\s+signatures?)\\b|"
                    + "\\b(?:is\\s+in|not\\s+in|written\\s+in|"
                    + "only\\s+supports?)\\s+"
                    + FRACTION + "\\b|"
                    + "[变變変]拍|混合拍[号號]");
    static final String METER_REFUSAL_PROBLEM =
            "AI 未转写原谱。非 4/4 或混合拍号也可以识读。";

    static boolean isMeterRefusal(String answer) {
        // NFKC turns full-width forms such as ４／４ into 4/4 before matching. A meter mention counts
        // only when there is no bar-limit or unreadability wording: "this piece is in 3/4" gives
        // true, but "too many bars in 3/4" gives false.
        String text = Normalizer.normalize(answer, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        return !BAR_LIMIT.matcher(text).find()
                && !UNREADABLE.matcher(text).find()
                && METER.matcher(text).find();
    }

    static String repair(String problem) {
        if (METER_REFUSAL_PROBLEM.equals(problem)) {
            return "上次仅因拍号拒绝了识谱。请对照原图，按原谱拍号和小节线转写，拍号变化处写 [M:2/4] 等标记。保留音高、时值、和弦和歌词，不要为凑拍改谱。App 会自动统一拍号。请返回 kind \"transcription\" 的完整 JSON。";
        }
        // Any other problem text is embedded verbatim in a generic request for a complete
        // corrected JSON.
        return "上次返回的结果没有通过检查：" + problem
                + "\n请对照图片重新检查相关小节，由你修正后返回完整 JSON，不要只返回改动的部分。";
    }
}
