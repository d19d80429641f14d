/*
 * Turns an Android share or view intent into a ShareInput holding shared text, a job tag, the MIME
 * type and up to 32 URI strings. read takes the "text", "job" and stream extras first, then clip
 * data, then the VIEW data URI. document takes clip data, then the data URI. Every URI passes
 * through add, which enforces the caps, and any runtime exception clears the collected results and
 * sets error, so callers check error instead of catching.
 */
package com.garretro.takeandjam;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text and URI collection read from a sharing intent. */
final class ShareInput {
    static final int MAX_TEXT = 32_768;
    final List<String> uris = new ArrayList<>();
    String text = "";
    String job = "";
    String type = "";
    String error = "";

    static List<String> textSources(String text) {
        // Collect only HTTP(S) URLs from the shared text.
        List<String> result = new ArrayList<>();
        Matcher match = Pattern.compile("(?i)https?://[^\\s<>\"“”‘’「」『』【】（）。，；！？]+")
                .matcher(text);
        while (match.find()) result.add(match.group());
        return result;
    }

    static ShareInput read(Intent intent) {
        ShareInput value = new ShareInput();
        // Any malformed extra rejects the whole share.
        try {
            if (intent == null) throw new IllegalArgumentException();
            value.type = intent.getType() == null ? "" : intent.getType();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A "text" key wins over EXTRA_TEXT whenever present, even if its value is null.
                String key = extras.containsKey("text") ? "text" : Intent.EXTRA_TEXT;
                Object extraText = extras.get(key);
                if (extraText != null) {
                    // Any CharSequence is accepted and flattened by toString; more than MAX_TEXT
                    // characters rejects the share.
                    if (!(extraText instanceof CharSequence)
                            || ((CharSequence) extraText).length() > MAX_TEXT)
                        throw new IllegalArgumentException();
                    value.text = extraText.toString();
                }
                Object extraJob = extras.get("job");
                if (extraJob != null) {
                    if (!(extraJob instanceof String)
                            || ((String) extraJob).length() > 64)
                        throw new IllegalArgumentException();
                    value.job = (String) extraJob;
                }
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    Object stream = extras.get(Intent.EXTRA_STREAM);
                    // SEND_MULTIPLE must carry a non-empty ArrayList of at most 32 Uri items;
                    // other actions must carry a single Uri.
                    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                        if (!(stream instanceof ArrayList)) throw new IllegalArgumentException();
                        ArrayList<?> streams = (ArrayList<?>) stream;
                        if (streams.isEmpty() || streams.size() > 32) throw new IllegalArgumentException();
                        for (Object item : streams) {
                            if (!(item instanceof Uri)) throw new IllegalArgumentException();
                            value.add((Uri) item);
                        }
                    } else {
                        if (!(stream instanceof Uri)) throw new IllegalArgumentException();
                        value.add((Uri) stream);
                    }
                }
            }
            // Clip data is read only when neither text nor stream URIs were found.
            if (value.uris.isEmpty() && value.text.isEmpty()) {
                value.clip(intent.getClipData());
            }
            // The data URI of a VIEW intent is a last resort, used only when no URI was collected.
            if (value.uris.isEmpty() && Intent.ACTION_VIEW.equals(intent.getAction())
                    && intent.getData() != null) {
                value.add(intent.getData());
            }
            return value;
        } catch (RuntimeException malformed) {
            // The type is kept, but partial text, job and URIs are dropped.
            value.uris.clear();
            value.text = "";
            value.job = "";
            value.error = "不支持的分享内容";
            return value;
        }
    }

    static ShareInput document(Intent intent) {
        ShareInput value = new ShareInput();
        try {
            if (intent == null) throw new IllegalArgumentException();
            value.clip(intent.getClipData());
            if (value.uris.isEmpty()) value.add(intent.getData());
            return value;
        } catch (RuntimeException malformed) {
            value.uris.clear();
            value.error = "不支持的分享内容";
            return value;
        }
    }

    void clip(ClipData clip) {
        if (clip == null) return;
        // Reject oversized clips before reading their items.
        if (clip.getItemCount() > 32) throw new IllegalArgumentException();
        for (int i = 0; i < clip.getItemCount(); i++) {
            // A text-only clip item gives a null URI, which makes add throw and rejects the whole
            // clip.
            add(clip.getItemAt(i).getUri());
        }
    }

    void add(Uri uri) {
        // The count check runs before adding, so the 33rd URI throws while 32 are already stored.
        if (uri == null || uri.toString().length() > MAX_TEXT || uris.size() >= 32) {
            throw new IllegalArgumentException();
        }
        uris.add(uri.toString());
    }
}
