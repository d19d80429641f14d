/*
 * Runs a score editor whose content lives in a WebView, and feeds lyric text typed into a native
 * input to the page. Native code reaches the page through js, which fires and forgets, and call,
 * which numbers each request so that the page's async answer can be routed to a callback in
 * replies or replyFailures. Lyric edits become LyricCommand entries in a FIFO queue. drainLyrics
 * sends them one at a time, and finishLyricCommand either pops the head and continues or, on
 * failure, folds all unsent text back into the input. The flags importing, busy,
 * recognitionPending, arranging, ready and document feed refreshWaiting, which shows or removes a
 * waiting overlay.
 */
package com.garretro.takeandjam;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScoreStudioActivity extends PageActivity {
    private View waitHud;
    private View recognitionAbandonButton;
    private LinearLayout lyricDock;
    private EditText lyrics;
    /**
     * Commands the page has not yet confirmed. While sendingLyrics is set, the head is the one in
     * flight.
     */
    private final ArrayDeque<LyricCommand> lyricCommands = new ArrayDeque<>();
    /**
     * While non-null, the input is disabled and later lyricCommand or flushLyrics calls only
     * replace this command's after callback.
     */
    private LyricCommand pendingLyricHide;
    /**
     * lyricTyped returns early while lyricWriting is set, which covers the setText it performs
     * itself. lyricEnglish selects word splitting over per-character splitting in lyricTokens.
     */
    private boolean lyricWriting, lyricEnglish;
    private boolean sendingLyrics;
    private SeekBar scrubber;
    private boolean scrubbing;
    private boolean ready;
    private boolean busy;
    private boolean arranging;
    private boolean recognitionPending;
    private boolean recognitionFailed;
    private volatile JSONObject document;
    /**
     * Non-null means an import is under way, so the overlay appears at once and the abandon button
     * is shown.
     */
    private volatile byte[] importing;
    private WebView web;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * buffer is the raw input text this command consumed and is put back on failure. after is
     * mutable so that a later flush can replace the callback while a hide is pending.
     */
    private static final class LyricCommand {
        final JSONObject payload;
        final String buffer;
        final boolean hide;
        Runnable after;

        LyricCommand(JSONObject payload, String buffer, boolean hide, Runnable after) {
            this.payload = payload;
            this.buffer = buffer;
            this.hide = hide;
            this.after = after;
        }
    }

    /**
     * words are complete tokens to send, and pending is a trailing English word that is not yet
     * finished.
     */
    private static final class LyricTokens {
        final JSONArray words = new JSONArray();
        String pending = "";
    }

    /**
     * Uses the title both as the visible text and as the label passed to ParityUi.action.
     */
    private TextView control(String title, Runnable action) {
        TextView button = ParityUi.label(this, title, 21, ThemePalette.accent(), false);
        button.setGravity(Gravity.CENTER);
        button.setBackground(ParityUi.rounded(this, ParityUi.grouped(), 24));
        ParityUi.action(button, title, action);
        return button;
    }

    /**
     * Width 0 with weight 1 gives every chip in the row an equal share, each with a 10dp left gap.
     * The tag lets other code find the chip in the parent.
     */
    private View transportChip(LinearLayout parent, String title, String icon, boolean active,
            String tag, Runnable action) {
        LinearLayout chip = ParityUi.column(this);
        chip.setGravity(Gravity.CENTER);
        chip.setMinimumHeight(dp(52));
        chip.setPadding(dp(2), 0, dp(2), 0);
        int tint = active ? IosUi.accent() : IosUi.label();
        GradientDrawable background = IosUi.shape(this, active ? IosUi.accentSoft(0.12f) : IosUi.cardBg(), 16);
        // Math.max keeps the hairline stroke at least 1px even if dp(0.5f) rounds to 0.
        background.setStroke(Math.max(1, dp(0.5f)), IosUi.dark() ? 0x0fffffff : 0x0f000000);
        chip.setBackground(background);
        String language = AppSettings.language(this);
        // For the text-size icon in zh, ja or ko, a text glyph spanning the full chip width
        // replaces the 22dp-square symbol.
        if (icon.equals("textformat.size") && (language.startsWith("zh") || language.equals("ja") || language.equals("ko"))) {
            TextView symbol = sizeGlyph(19, tint);
            symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            chip.addView(symbol, new LinearLayout.LayoutParams(-1, dp(22)));
        } else {
            chip.addView(new IosUi.Sym(this, icon, tint), new LinearLayout.LayoutParams(dp(22), dp(22)));
        }
        TextView caption = IosUi.weighted(this, L10n.t(title), 11, tint, 500);
        caption.setGravity(Gravity.CENTER);
        caption.setMaxLines(1);
        // The caption shrinks in 1sp steps from 11sp down to 8sp so it fits on a single line.
        caption.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(-1, -2);
        text.topMargin = dp(3);
        chip.addView(caption, text);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
        layout.leftMargin = dp(10);
        parent.addView(chip, layout);
        chip.setTag(tag);
        ParityUi.action(chip, L10n.t(title), action);
        return chip;
    }

    private boolean sizeGlyphLocale() {
        String language = AppSettings.language(this);
        return language.startsWith("zh") || language.equals("ja") || language.equals("ko");
    }

    // Two-character size glyph with the second character drawn smaller.
    private TextView sizeGlyph(int size, int tint) {
        String text = AppSettings.language(this).equals("ko") ? "\uac00\uac00" : "\u5927\u5c0f";
        TextView view = IosUi.weighted(this, text, size, tint, 700);
        SpannableString attributed = new SpannableString(text);
        // Range 1 to 2 covers only the second character, so at size 19 it renders at about 12.9sp.
        attributed.setSpan(new RelativeSizeSpan(0.68f), 1, 2, 0);
        view.setText(attributed);
        view.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        view.setIncludeFontPadding(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private int scoreTransportBackground() {
        return IosUi.dark() ? 0xff1c1c1e : 0xfff2f2f7;
    }

    /**
     * Mirrors the page's playback-position max and value into the native SeekBar. It stays idle
     * while the user drags so that it does not fight the touch.
     */
    private void syncScrubber() {
        if (aiSelected()) syncAiTransport();
        if (!ready || scrubber == null || scrubbing || web == null) return;
        // The captured view lets the callback drop an answer that arrives after web has been
        // replaced.
        WebView expected = web;
        expected.evaluateJavascript("(()=>{let s=document.getElementById('playback-position');"
                + "return [+s.max,+s.value]})()", result -> {
            if (expected != web || scrubbing || result == null || aiSelected()) return;
            try {
                JSONArray pair = new JSONArray(result);
                // A page max of 0 still becomes 1, so the SeekBar never gets a zero range.
                // Malformed JSON leaves the scrubber unchanged.
                scrubber.setMax(Math.max(1, pair.getInt(0)));
                scrubber.setProgress(pair.getInt(1));
            } catch (JSONException ignored) {}
        });
    }

    private void refreshWaiting() {
        // Cancelling first means a wait that ends within the 500ms delay never shows the overlay.
        handler.removeCallbacks(showWaiting);
        // A loaded document that is not yet ready also counts as a wait.
        boolean wait = importing != null || busy || recognitionPending || arranging
                || !ready && document != null;
        if (recognitionAbandonButton != null) {
            recognitionAbandonButton.setVisibility(importing == null ? View.GONE : View.VISIBLE);
            // Once recognition has failed, the abandon button stays visible but cannot be pressed.
            recognitionAbandonButton.setEnabled(!recognitionFailed);
        }
        if (wait && waitHud == null) {
            // Imports show the overlay at once; other waits only after a short delay.
            if (importing != null) showWaiting.run();
            else handler.postDelayed(showWaiting, 500);
        }
        if (!wait && waitHud != null) {
            if (waitHud.getParent() instanceof ViewGroup) {
                ((ViewGroup) waitHud.getParent()).removeView(waitHud);
            }
            // Both references are cleared so that the next wait builds a fresh overlay.
            waitHud = null;
            recognitionAbandonButton = null;
        }
    }

    /**
     * Silently does nothing when the activity is destroyed or has no WebView.
     */
    private void js(String script) {
        if (!isDestroyed() && web != null) web.evaluateJavascript(script, null);
    }

    /**
     * Ids come from a pre-increment, so the first call gets 1. replyFailures holds only the ids
     * that were given a failure callback.
     */
    private int nextReply;
    private final HashMap<Integer, Consumer<Object>> replies = new HashMap<>();
    private final HashMap<Integer, Runnable> replyFailures = new HashMap<>();

    void call(String script, Consumer<Object> result) {
        call(script, result, null);
    }

    // Each call gets an id so the page's async answer can be routed back to its callback.
    void call(String script, Consumer<Object> result, Runnable failure) {
        int id = ++nextReply;
        replies.put(id, result);
        if (failure != null) replyFailures.put(id, failure);
        // The script follows return, so it must be a single expression. The async wrapper lets the
        // page await it before answering with the id.
        js("window.androidScoreCall(" + id + ",async()=>{return " + script + "})");
    }

    /**
     * Before running after, makes sure any typed lyric text is committed. If a hide is already
     * pending, after replaces its callback; if the dock is visible, it queues a hide; otherwise
     * after runs at once.
     */
    private void flushLyrics(Runnable after) {
        if (pendingLyricHide != null) {
            if (after != null) pendingLyricHide.after = after;
        } else if (lyricDock != null && lyricDock.getVisibility() == View.VISIBLE) {
            lyricCommand("hide", after);
        } else if (after != null) after.run();
    }

    private void lyricCommand(String action, Runnable after) {
        try {
            // No new command is built while a hide awaits confirmation. The only effect is to
            // update what runs after it.
            if (pendingLyricHide != null) {
                if (after != null) pendingLyricHide.after = after;
                return;
            }
            // During IME composition only hide proceeds, and it discards the composing text, so
            // the hide carries no words.
            if (composingLyric()) {
                if (!"hide".equals(action)) return;
                lyrics.setText("");
            }
            // Delete acts as a local backspace while the input has text. Only an empty input sends
            // words as null to the page.
            if ("delete".equals(action) && lyrics.length() > 0) {
                lyrics.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                lyrics.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                return;
            }
            String buffer = lyrics.getText().toString();
            JSONObject payload = new JSONObject();
            if ("delete".equals(action)) {
                payload.put("words", JSONObject.NULL);
            } else {
                if (action != null) payload.put("action", action);
                // With flushPending set, a trailing unfinished English word is sent too.
                JSONArray words = lyricTokens(buffer, true).words;
                if (words.length() > 0) payload.put("words", words);
            }
            LyricCommand command = new LyricCommand(payload, buffer, "hide".equals(action), after);
            lyricCommands.add(command);
            // The input is cleared once its text is queued, and command.buffer keeps the text for
            // recovery.
            lyrics.setText("");
            if (command.hide) {
                pendingLyricHide = command;
                // Typing is blocked until the page confirms the hide.
                lyrics.setEnabled(false);
            }
            drainLyrics();
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    /**
     * Sends a tap target, with null mapped to JSON null, together with any buffered words. It is
     * skipped during IME composition.
     */
    private void lyricTapCommand(Object target) {
        try {
            if (composingLyric()) return;
            String buffer = lyrics.getText().toString();
            JSONObject payload = new JSONObject();
            payload.put("target", target == null ? JSONObject.NULL : target);
            JSONArray words = lyricTokens(buffer, true).words;
            if (words.length() > 0) payload.put("words", words);
            lyricCommands.add(new LyricCommand(payload, buffer, false, null));
            lyrics.setText("");
            drainLyrics();
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    // Retries a few times, since the keyboard may refuse to appear right after layout.
    private void focusLyricInput() {
        // Three attempts are made, at 0, 120 and 350ms after the call.
        int[] delays = new int[] {0, 120, 350};
        for (int delay : delays) {
            handler.postDelayed(() -> {
                // Each attempt re-checks the state, so attempts after the dock hides or the input
                // is disabled do nothing.
                if (isDestroyed() || lyricDock.getVisibility() != View.VISIBLE
                        || !lyrics.isEnabled()) return;
                if (!lyrics.hasFocus()) {
                    lyrics.requestFocus();
                    lyrics.setSelection(lyrics.length());
                }
                InputMethodManager keyboard = getSystemService(InputMethodManager.class);
                // Restarting the input reattaches the IME when it is not yet bound to this field.
                if (lyrics.hasFocus() && !keyboard.isActive(lyrics)) {
                    keyboard.restartInput(lyrics);
                }
                if (lyrics.hasFocus()) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        WindowInsetsController controller = lyrics.getWindowInsetsController();
                        if (controller != null) controller.show(WindowInsets.Type.ime());
                    }
                    keyboard.showSoftInput(lyrics, 0);
                }
            }, delay);
        }
    }

    // Non-English text becomes one word per character; English splits on whitespace and hyphens.
    private LyricTokens lyricTokens(String buffer, boolean flushPending) {
        LyricTokens tokens = new LyricTokens();
        if (!lyricEnglish) {
            buffer.codePoints()
                    .filter(codePoint -> codePoint != '\r' && codePoint != '\n')
                    .forEach(codePoint -> tokens.words.put(
                            Character.isWhitespace(codePoint) ? "" : new String(Character.toChars(codePoint))));
            return tokens;
        }
        StringBuilder pending = new StringBuilder();
        for (int index = 0; index < buffer.length(); index++) {
            char character = buffer.charAt(index);
            if (Character.isWhitespace(character)) {
                tokens.words.put(pending.toString());
                pending.setLength(0);
            } else if (character == '-') {
                tokens.words.put(pending + "-");
                pending.setLength(0);
            } else {
                pending.append(character);
            }
        }
        // With flushing, the example above also sends "st" and leaves pending empty.
        if (flushPending && pending.length() > 0) {
            tokens.words.put(pending.toString());
            pending.setLength(0);
        }
        tokens.pending = pending.toString();
        return tokens;
    }

    /**
     * A composing span start of 0 or more means the IME still holds uncommitted text, so callers
     * wait rather than split it.
     */
    private boolean composingLyric() {
        return BaseInputConnection.getComposingSpanStart(lyrics.getText()) >= 0;
    }

    /**
     * Streams finished words to the page as the user types and keeps only the unfinished tail in
     * the input.
     */
    private void lyricTyped() {
        if (lyricWriting || lyricDock.getVisibility() != View.VISIBLE
                || pendingLyricHide != null || composingLyric()) return;
        String buffer = lyrics.getText().toString();
        LyricTokens tokens = lyricTokens(buffer, false);
        if (tokens.words.length() == 0) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("words", tokens.words);
            lyricCommands.add(new LyricCommand(payload,
                    buffer.substring(0, buffer.length() - tokens.pending.length()), false, null));
            lyricWriting = true;
            lyrics.setText(tokens.pending);
            lyrics.setSelection(lyrics.length());
            lyricWriting = false;
            drainLyrics();
        } catch (Exception error) {
            // Resets the guard so that later typing is not ignored forever.
            lyricWriting = false;
            message(error.getMessage());
        }
    }

    private void lyricWords(String[] words) {
        try {
            JSONObject payload = new JSONObject();
            JSONArray snapped = new JSONArray();
            for (String word : words) snapped.put(word);
            payload.put("words", snapped);
            // On failure, recovery restores a single space for this command, not the words.
            lyricCommands.add(new LyricCommand(payload, " ", false, null));
            drainLyrics();
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    // Sends queued lyric commands to the page one at a time.
    private void drainLyrics() {
        // Only one command is ever in flight. peek leaves it at the head until it is confirmed.
        if (sendingLyrics || lyricCommands.isEmpty() || isDestroyed()) return;
        sendingLyrics = true;
        LyricCommand command = lyricCommands.peek();
        try {
            call("window.scoreNativeLyricCommand(" + command.payload + ")",
                    result -> finishLyricCommand(command, Boolean.TRUE.equals(result)),
                    () -> finishLyricCommand(command, false));
        } catch (RuntimeException failure) {
            finishLyricCommand(command, false);
            message(failure.getMessage());
        }
    }

    private void finishLyricCommand(LyricCommand command, boolean committed) {
        // Ignores callbacks for a command no longer at the head, for example after a failure has
        // cleared the queue.
        if (lyricCommands.peek() != command) return;
        sendingLyrics = false;
        if (committed) {
            lyricCommands.remove();
            // A confirmed hide unlocks the input again.
            if (command == pendingLyricHide) {
                pendingLyricHide = null;
                lyrics.setEnabled(true);
            }
            // after runs before the next queued command is sent.
            if (command.after != null) command.after.run();
            drainLyrics();
            return;
        }
        // On failure, put all unsent text back into the input.
        StringBuilder recovered = new StringBuilder();
        // Oldest text comes first, followed by the live input. Buffers "hel" and "lo " with input
        // "wor" restore "hello wor".
        for (LyricCommand queued : lyricCommands) recovered.append(queued.buffer);
        recovered.append(lyrics.getText());
        lyricCommands.clear();
        // The queue is dropped and any pending hide is forgotten, so the dock stays open for the
        // user to retry.
        pendingLyricHide = null;
        lyrics.setEnabled(true);
        lyrics.setText(recovered.toString());
        lyrics.setSelection(lyrics.length());
        if (lyricDock.getVisibility() == View.VISIBLE) lyrics.requestFocus();
    }
}
