/*
 * Builds and runs the score's basic-info sheet. It fetches the score's info as JSON through the
 * activity's script bridge and shows editable title, subtitle, author, key, transposition, tempo
 * and second-key controls, plus the linked original song, AI recognition, restore and an advanced
 * text editor. Edits stay in this instance's fields until Done. Then apply sends one metadata
 * patch through applyMeta, calls save, rebinds the original song if it changed, and only then
 * dismisses. The saving and applied flags and the list of locked controls stop a double tap or a
 * retry from sending the patch twice. Static key helpers parse "1=" strings and title text so the
 * sheet can warn when they disagree.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * One instance per opened sheet. It is built only through show, and its view fields are filled by
 * open before any listener can fire.
 */
final class ScoreInfoSheet {
    /**
     * Picker order of key names, one per semitone from C. Index i is i semitones above C, and the
     * sixth entry is spelled with a sharp.
     */
    private static final String[] KEYS = {"C", "bD", "D", "bE", "E", "F", "#F", "G", "bA", "A", "bB", "B"};
    /**
     * Same semitone order as KEYS, but index 6 is spelled as a flat. So a transposition that lands
     * there yields "bG" even though the key picker offers "#F".
     */
    private static final String[] TRANSPOSED_KEYS = {"C", "bD", "D", "bE", "E", "F", "bG", "G", "bA", "A", "bB", "B"};
    private final ScoreStudioActivity activity;
    private final JSONObject meta;
    /**
     * Taken from the info JSON. It is combined with activity.hasOriginal() in open to enable the
     * restore row.
     */
    private final boolean restorable;
    private final boolean legacy;
    private final String text;
    /**
     * Id of the song linked when the sheet opened. save compares it with sourceSong to decide
     * whether bindOriginal must run before dismissing.
     */
    private final String initialSourceId;
    private MusicStore.Song sourceSong;
    /**
     * Views disabled by lockControls. Only these are re-enabled when a failed save is unlocked, so
     * views that were already disabled stay disabled.
     */
    private final ArrayList<View> lockedControls = new ArrayList<>();
    private LinearLayout content;
    private EditText title;
    private EditText subtitle;
    private EditText author;
    private EditText bpm;
    private EditText freeTempo;
    private TextView keyValue;
    private TextView secondValue;
    private TextView originalValue;
    private TextView warning;
    private TextView error;
    private Dialog sheet;
    private TextView cancelButton;
    private TextView doneButton;
    /**
     * True when the stored tempo is not a plain "1/4=N". In that case the tempo is edited as text
     * in freeTempo, and bpm stays null.
     */
    private boolean free;
    private String keyChoice = "C";
    private boolean secondOn;
    /**
     * Semitone offset of the second key, always kept in 1..11. It keeps the default 2 when the
     * stored value is off, so turning the toggle on later starts at 2.
     */
    private int secondShift = 2;
    /**
     * Pending transposition in semitones, kept in 0..11 by floorMod. It is sent with the patch and
     * reset to 0 once applyMeta succeeds.
     */
    private int transpose;
    private TextView transposeValue;
    /**
     * Set once applyMeta has succeeded. After that, Done only retries save, so the key and
     * transposition are never applied twice.
     */
    private boolean applied;
    /**
     * True while a bridge call started by apply or save is pending. It guards apply against
     * re-entry.
     */
    private boolean saving;

    /**
     * Throws if the info JSON has no "meta" object. show reports that as a message instead of
     * opening the sheet.
     */
    private ScoreInfoSheet(ScoreStudioActivity activity, JSONObject info) throws Exception {
        this.activity = activity;
        this.meta = info.getJSONObject("meta");
        this.restorable = info.optBoolean("restorable");
        this.legacy = info.optBoolean("legacy");
        this.text = info.optString("text");
        this.sourceSong = activity.linkedSong();
        this.initialSourceId = sourceSong == null ? null : sourceSong.id;
        keyChoice = keyOf(meta.optString("K"));
        if (keyChoice == null) keyChoice = "C";
        // A shift of zero or less, or an unparsable value, means the second key is off. For
        // example, "S" = "3" turns it on with secondShift 3.
        int shift = ScoreStudioPreferences.secondKeyShift(meta.optString("S"));
        secondOn = shift > 0;
        if (secondOn) secondShift = shift;
        String tempo = meta.optString("Q");
        // Any tempo other than a plain quarter-note BPM is edited as free text.
        free = !tempo.isEmpty() && !tempo.matches("^1/4=\\d+$");
    }

    /**
     * The bridge answers asynchronously. By the time the callback runs the activity may be
     * finishing, or editing may no longer be allowed, so those are checked before building the
     * sheet.
     */
    static void show(ScoreStudioActivity activity) {
        activity.call("window.scoreStudioBridge.info()", value -> {
            try {
                if (!activity.canEditInfo() || activity.isFinishing() || activity.isDestroyed()) return;
                // The bridge value is expected to be a JSON string. A cast or parse failure lands
                // in the catch below and is shown with activity.message.
                new ScoreInfoSheet(activity, new JSONObject((String) value)).open();
            } catch (Exception e) {
                activity.message(e.getMessage());
            }
        });
    }

    /**
     * Returns the time signature for display and for the patch. It keeps only the first
     * space-separated token, so "3/4 extra" gives "3/4" and a blank "M" gives "4/4".
     */
    private String meter() {
        String value = meta.optString("M").trim();
        if (value.isEmpty()) return "4/4";
        int space = value.indexOf(' ');
        return space < 0 ? value : value.substring(0, space);
    }

    /**
     * Extracts the key from a "1=" string: "1=bE" gives "bE", while "1=" or "1= " gives null. Any
     * string not starting with "1=" also gives null, including the empty one.
     */
    static String keyOf(String value) {
        if (!value.startsWith("1=")) return null;
        String key = value.substring(2).trim();
        return key.isEmpty() ? null : key;
    }

    /**
     * Turns a key into a capital letter plus at most one following character, with the Unicode
     * flat and sharp mapped to "b" and "#". For example, "e♭" gives "Eb". Empty input, or a first
     * character outside A to G, gives null.
     */
    static String normalize(String value) {
        if (value.isEmpty() || "ABCDEFG".indexOf(Character.toUpperCase(value.charAt(0))) < 0) return null;
        String accidental = value.length() > 1 ? value.substring(1, 2) : "";
        if (accidental.equals("♭")) accidental = "b";
        else if (accidental.equals("♯")) accidental = "#";
        return Character.toUpperCase(value.charAt(0)) + accidental;
    }

    /**
     * Finds the first letter-plus-accidental that is directly followed, after optional spaces, by
     * the character 调 in a title. For example, "Song (D♭ 调)" gives "Db". With no such match it
     * returns null, which suppresses the warning.
     */
    static String titleKey(String title) {
        Matcher matcher = Pattern.compile("[A-G][b#♭♯]?(?=\\s*调)").matcher(title);
        return matcher.find() ? normalize(matcher.group()) : null;
    }

    /**
     * Normalizes the part after '=' so that keyChoice spellings can be compared with titleKey
     * output. For example, "1=bE" becomes "Eb" and "1=#F" becomes "F#".
     */
    static String keyName(String key) {
        int equals = key.indexOf('=');
        if (equals < 0) return null;
        String value = key.substring(equals + 1).trim();
        if (value.isEmpty()) return null;
        char first = value.charAt(0);
        // A leading accidental ("bE", "#F") is moved behind the letter.
        if ((first == 'b' || first == '#') && value.length() > 1) value = value.substring(1) + first;
        return normalize(value);
    }

    /**
     * Appends a 50dp label-and-input row to a card. It returns the row so callers can insert extra
     * views into it, as the tempo row does.
     */
    private LinearLayout field(LinearLayout parent, String label, EditText field) {
        LinearLayout row = ParityUi.row(activity);
        TextView caption = IosUi.text(activity, L10n.t(label), 17, IosUi.label(), false);
        caption.setPadding(activity.dp(16), 0, activity.dp(8), 0);
        caption.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(caption, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(50)));
        field.setSingleLine(true);
        field.setTextSize(17);
        field.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setPadding(activity.dp(8), 0, activity.dp(16), 0);
        row.addView(field, new LinearLayout.LayoutParams(0, activity.dp(50), 1));
        ScoreDialogs.addRow(parent, row);
        return row;
    }

    private EditText input(String value, String hint) {
        EditText field = new EditText(activity);
        field.setText(value);
        field.setHint(hint);
        return field;
    }

    private void refreshWarning() {
        String titleKey = titleKey(title.getText().toString());
        String key = keyName("1=" + keyChoice);
        if (titleKey != null && key != null && !titleKey.equals(key))
            warning.setText("⚠ " + L10n.t("标题标注为 {0} 调，但调号为 {1}，请对照原图确认。").replace("{0}", titleKey).replace("{1}", "1=" + keyChoice));
        else warning.setText("");
        warning.setVisibility(warning.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the whole sheet in order: the text card, the original-song card, the optional AI
     * card, the music card, notes, then the restore and advanced card. Finally it shows the sheet
     * with apply as the confirm action.
     */
    private void open() {
        content = ScoreDialogs.content(activity);
        LinearLayout core = ScoreDialogs.card(activity);
        content.addView(core, new LinearLayout.LayoutParams(-1, -2));
        title = input(meta.optString("T"), L10n.t("歌曲名称"));
        subtitle = input(meta.optString("T2"), "");
        author = input(meta.optString("C"), L10n.t("作词、作曲者"));
        field(core, "标题", title);
        field(core, "副标题", subtitle);
        field(core, "词曲作者", author);
        LinearLayout origin = ScoreDialogs.card(activity);
        LinearLayout.LayoutParams originParams = new LinearLayout.LayoutParams(-1, -2);
        originParams.topMargin = activity.dp(20);
        content.addView(origin, originParams);
        LinearLayout originRow = ParityUi.row(activity);
        TextView originTitle = IosUi.text(activity, L10n.t("原曲"), 17, IosUi.label(), false);
        originTitle.setPadding(activity.dp(16), 0, activity.dp(8), 0);
        originTitle.setGravity(Gravity.CENTER_VERTICAL);
        originRow.addView(originTitle, new LinearLayout.LayoutParams(-2, activity.dp(50)));
        originalValue = IosUi.text(activity, "", 17, IosUi.secondary(), false);
        originalValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        originalValue.setSingleLine(true);
        originalValue.setEllipsize(TextUtils.TruncateAt.END);
        originRow.addView(originalValue, new LinearLayout.LayoutParams(0, activity.dp(50), 1));
        originRow.addView(new IosUi.Sym(activity, "chevron.right", IosUi.tertiary()), pad(14, 14, 16, 8));
        ParityUi.action(originRow, L10n.t("原曲"), this::pickOriginal);
        ScoreDialogs.addRow(origin, originRow);
        refreshOriginal();
        // The AI recognition card and the job list are added only when the activity reports AI
        // support.
        if (activity.aiSupported()) {
            LinearLayout ai = ScoreDialogs.card(activity);
            LinearLayout.LayoutParams aiParams = new LinearLayout.LayoutParams(-1, -2);
            aiParams.topMargin = activity.dp(20);
            content.addView(ai, aiParams);
            ai.addView(ScoreAiDialogs.action(activity, "AI识谱", () -> ScoreAiDialogs.recognize(activity)));
            LinearLayout jobs = ParityUi.column(activity);
            content.addView(jobs);
            activity.aiJobCard(jobs);
        }
        LinearLayout music = ScoreDialogs.card(activity);
        LinearLayout.LayoutParams musicParams = new LinearLayout.LayoutParams(-1, -2);
        musicParams.topMargin = activity.dp(20);
        content.addView(music, musicParams);
        LinearLayout keyRow = ParityUi.row(activity);
        TextView keyTitle = IosUi.text(activity, L10n.t("调号"), 17, IosUi.label(), false);
        keyTitle.setPadding(activity.dp(16), 0, activity.dp(8), 0);
        keyTitle.setGravity(Gravity.CENTER_VERTICAL);
        keyRow.addView(keyTitle, new LinearLayout.LayoutParams(-2, activity.dp(50)));
        keyRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        keyValue = IosUi.text(activity, "1=" + keyChoice, 17, IosUi.accent(), false);
        keyValue.setGravity(Gravity.CENTER_VERTICAL);
        keyRow.addView(keyValue, new LinearLayout.LayoutParams(-2, activity.dp(50)));
        keyRow.addView(new IosUi.Sym(activity, "chevron.up.down", IosUi.accent()), pad(18, 18, 16, 8));
        ParityUi.action(keyRow, L10n.t("调号"), this::pickKey);
        ScoreDialogs.addRow(music, keyRow);
        // The transpose row must exist before the meter row. refreshTranspose fills
        // transposeValue, which this call creates.
        addTransposeRow(music);
        LinearLayout meterRow = ParityUi.row(activity);
        TextView meterTitle = IosUi.text(activity, L10n.t("拍号"), 17, IosUi.label(), false);
        meterTitle.setPadding(activity.dp(16), 0, activity.dp(8), 0);
        meterTitle.setGravity(Gravity.CENTER_VERTICAL);
        meterRow.addView(meterTitle, new LinearLayout.LayoutParams(-2, activity.dp(50)));
        meterRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // Meter is shown read-only. apply writes meter() back unchanged.
        TextView meterValue = IosUi.text(activity, meter(), 17, IosUi.secondary(), false);
        LinearLayout.LayoutParams meterValueParams = new LinearLayout.LayoutParams(-2, -2);
        meterValueParams.rightMargin = activity.dp(16);
        meterValue.setGravity(Gravity.CENTER_VERTICAL);
        meterValueParams.height = activity.dp(50);
        meterRow.addView(meterValue, meterValueParams);
        ScoreDialogs.addRow(music, meterRow);
        String tempo = meta.optString("Q");
        if (free) {
            freeTempo = input(tempo, "1/4=80");
            freeTempo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            field(music, "速度", freeTempo);
        } else {
            java.util.regex.Matcher matcher = Pattern.compile("^1/4=(\\d+)$").matcher(tempo);
            bpm = input(matcher.matches() ? matcher.group(1) : "", "80");
            bpm.setInputType(InputType.TYPE_CLASS_NUMBER);
            bpm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            // field returns the row with children [caption, bpm]. The inserts below rearrange it
            // to [caption, spacer, quarter-note label, bpm].
            LinearLayout tempoRow = field(music, "速度", bpm);
            TextView quarter = IosUi.text(activity, "♩ =", 17, IosUi.secondary(), false);
            quarter.setGravity(Gravity.CENTER_VERTICAL);
            // Inserting at index 1 shifts bpm to index 2, so the next line resizes the input to a
            // fixed 70dp instead of the weighted width.
            tempoRow.addView(quarter, 1, new LinearLayout.LayoutParams(-2, activity.dp(50)));
            tempoRow.getChildAt(2).setLayoutParams(new LinearLayout.LayoutParams(activity.dp(70), activity.dp(50)));
            // Inserted last on purpose. Inserting it earlier would change which child
            // getChildAt(2) returns.
            tempoRow.addView(new View(activity), 1, new LinearLayout.LayoutParams(0, 1, 1));
        }
        LinearLayout secondRow = ParityUi.row(activity);
        secondRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView secondTitle = IosUi.text(activity, L10n.t("第二调式"), 17, IosUi.label(), false);
        secondTitle.setPadding(activity.dp(16), 0, 0, 0);
        secondTitle.setGravity(Gravity.CENTER_VERTICAL);
        secondRow.addView(secondTitle, new LinearLayout.LayoutParams(0, activity.dp(50), 1));
        // The toggle only flips secondOn and shows or hides the second-key row. secondShift keeps
        // its value, so it comes back when the toggle is turned on again.
        ScoreDialogs.Toggle secondToggle = new ScoreDialogs.Toggle(activity, secondOn, L10n.t("第二调式"));
        LinearLayout.LayoutParams togglePad = new LinearLayout.LayoutParams(activity.dp(68), activity.dp(50));
        togglePad.rightMargin = activity.dp(9);
        secondRow.addView(secondToggle, togglePad);
        ScoreDialogs.addRow(music, secondRow);
        LinearLayout secondKey = ParityUi.row(activity);
        secondKey.setGravity(Gravity.CENTER_VERTICAL);
        TextView secondKeyTitle = IosUi.text(activity, L10n.t("第二调"), 17, IosUi.label(), false);
        secondKeyTitle.setPadding(activity.dp(16), 0, activity.dp(8), 0);
        secondKeyTitle.setGravity(Gravity.CENTER_VERTICAL);
        secondKey.addView(secondKeyTitle, new LinearLayout.LayoutParams(0, activity.dp(50), 1));
        secondValue = IosUi.text(activity, secondKeyLabel(), 17, IosUi.accent(), false);
        secondValue.setGravity(Gravity.CENTER_VERTICAL);
        secondKey.addView(secondValue, new LinearLayout.LayoutParams(-2, activity.dp(50)));
        secondKey.addView(new IosUi.Sym(activity, "chevron.up.down", IosUi.accent()), pad(18, 18, 16, 8));
        ParityUi.action(secondKey, L10n.t("第二调"), this::pickSecond);
        secondKey.setVisibility(secondOn ? View.VISIBLE : View.GONE);
        ScoreDialogs.addRow(music, secondKey);
        secondToggle.onChange(enabled -> {
            secondOn = enabled;
            secondKey.setVisibility(enabled ? View.VISIBLE : View.GONE);
        });
        warning = IosUi.text(activity, "", 13, 0xffff9500, false);
        error = IosUi.text(activity, "", 13, 0xFFFF3B30, false);
        TextView hint = IosUi.text(activity, L10n.t("更改调号只改变谱面标注；升降调会同时调整调号与和弦，点击“完成”后生效。已保存的 AI 作品不受影响。目前只支持 4/4 拍。"), 13, IosUi.secondary(), false);
        TextView secondHint = IosUi.text(activity, L10n.t("需要写升调后的和弦吗？"), 13, IosUi.secondary(), false);
        for (TextView view : new TextView[]{warning, error, hint, secondHint}) {
            view.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), 0);
            content.addView(view, new LinearLayout.LayoutParams(-1, -2));
        }
        // Runs once for the initial key and title. The watcher below reruns it on every title
        // edit.
        refreshWarning();
        error.setVisibility(View.GONE);
        title.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                refreshWarning();
            }
        });
        LinearLayout back = ScoreDialogs.card(activity);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(-1, -2);
        backParams.topMargin = activity.dp(20);
        content.addView(back, backParams);
        TextView restore = ScoreDialogs.destructive(activity, L10n.t("还原初次识别结果"), this::confirmRestore);
        // This local shadows the field. The restore row is enabled only when the info says
        // restorable and the activity still has an original to restore.
        boolean restorable = this.restorable && activity.hasOriginal();
        restore.setEnabled(restorable);
        restore.setAlpha(restorable ? 1f : 0.4f);
        ScoreDialogs.addRow(back, restore);
        ScoreDialogs.addRow(back, ScoreDialogs.row(activity, L10n.t("高级"), true, this::advanced));
        TextView advancedHint = IosUi.text(activity, L10n.t("高级：直接编辑谱子文本、检查小节拍数。"), 13, IosUi.secondary(), false);
        advancedHint.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), activity.dp(24));
        content.addView(advancedHint, new LinearLayout.LayoutParams(-1, -2));
        // Done calls apply, which may leave the sheet open. The sheet is dismissed only from save
        // or the restore callback.
        sheet = IosSheet.showEditable(activity, L10n.t("基本信息"), L10n.t("取消"), L10n.t("完成"), content, this::apply);
        // The sheet's buttons are looked up by tag after showing. setSaving enables and disables
        // them, and apply relabels cancelButton.
        View root = sheet.getWindow().getDecorView();
        cancelButton = root.findViewWithTag("sheet.cancel");
        doneButton = root.findViewWithTag("sheet.confirm");
    }

    /**
     * Adds a row with a "from → to" preview and minus and plus buttons. The buttons only change
     * the pending transpose value, which is sent with the patch on Done.
     */
    private void addTransposeRow(LinearLayout parent) {
        LinearLayout row = ParityUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(16), activity.dp(4), activity.dp(12), activity.dp(4));
        row.setTag("score.info.transpose");
        LinearLayout labels = ParityUi.column(activity);
        labels.addView(IosUi.text(activity, L10n.t("升降调"), 17, IosUi.label(), false));
        transposeValue = IosUi.text(activity, "", 13, IosUi.secondary(), false);
        labels.addView(transposeValue);
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addTransposeButton(row, "−", "降调", -1);
        addTransposeButton(row, "+", "升调", 1);
        ScoreDialogs.addRow(parent, row);
        refreshTranspose();
    }

    private void addTransposeButton(LinearLayout row, String glyph, String description, int delta) {
        TextView button = IosUi.text(activity, glyph, 22, IosUi.accent(), false);
        button.setGravity(Gravity.CENTER);
        ParityUi.action(button, L10n.t(description), () -> {
            // floorMod keeps the value in 0..11. For example, pressing minus at 0 gives 11, and
            // plus at 11 gives 0.
            transpose = Math.floorMod(transpose + delta, 12);
            refreshTranspose();
        });
        row.addView(button, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
    }

    /**
     * Computes the key that results from applying transpose to keyChoice. Nothing is applied here.
     * An unparsable key, or transpose 0, returns keyChoice as it is.
     */
    private String transposedKey() {
        String base = keyName("1=" + keyChoice);
        if (transpose == 0 || base == null) return keyChoice;
        // Semitone index of the natural letter, shifted by its accidental and the transpose amount.
        int index = Arrays.asList(KEYS).indexOf(base.substring(0, 1));
        int accidental = base.endsWith("#") ? 1 : base.endsWith("b") ? -1 : 0;
        // Example: keyChoice "bE" normalizes to "Eb", so index 4 for E, minus 1, plus transpose 2
        // gives 5, which is "F". Likewise "#F" with transpose 1 gives 5 + 1 + 1 = 7, which is "G".
        return TRANSPOSED_KEYS[Math.floorMod(index + accidental + transpose, 12)];
    }

    /**
     * Shows the current and resulting key. It is called whenever keyChoice or transpose changes,
     * and after the patch is applied.
     */
    private void refreshTranspose() {
        transposeValue.setText("1=" + keyChoice + " → 1=" + transposedKey());
    }

    private void refreshOriginal() {
        originalValue.setText(sourceSong == null ? L10n.t("未绑定") : sourceSong.name);
    }

    /**
     * Opens a searchable list of the store's songs. Choosing a song or unbinding only changes
     * sourceSong. The link itself is written by save through bindOriginal.
     */
    private void pickOriginal() {
        MusicStore.Song current = sourceSong;
        List<MusicStore.Song> songs = MusicStore.get(activity).songs();
        LinearLayout body = ScoreDialogs.content(activity);
        // One-element holder, because the row actions below must dismiss a dialog that is created
        // only at the end of this method.
        final Dialog[] picker = new Dialog[1];
        if (current != null) {
            LinearLayout unbind = ScoreDialogs.card(activity);
            ScoreDialogs.addRow(unbind, ScoreDialogs.destructive(activity, L10n.t("解除绑定"), () -> {
                sourceSong = null;
                refreshOriginal();
                picker[0].dismiss();
            }));
            body.addView(unbind, new LinearLayout.LayoutParams(-1, -2));
        }
        EditText search = input("", L10n.t("搜索歌曲"));
        search.setSingleLine(true);
        search.setBackground(IosUi.shape(activity, IosUi.cardBg(), 12));
        search.setPadding(activity.dp(14), 0, activity.dp(14), 0);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, activity.dp(44));
        // The search field gets a top gap only when the unbind card sits above it.
        searchParams.topMargin = activity.dp(current == null ? 0 : 20);
        body.addView(search, searchParams);
        LinearLayout results = ScoreDialogs.card(activity);
        LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(-1, -2);
        resultParams.topMargin = activity.dp(12);
        body.addView(results, resultParams);
        // Rebuilds the result rows from the snapshot of songs on every search change. Matching is
        // a case-insensitive substring test on the name using Locale.ROOT, and an empty query
        // lists every song.
        Runnable fill = () -> {
            results.removeAllViews();
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            int count = 0;
            for (MusicStore.Song song : songs) {
                if (!query.isEmpty() && !song.name.toLowerCase(Locale.ROOT).contains(query)) continue;
                // The check mark follows the song linked when this picker opened, not any later
                // choice.
                boolean selected = current != null && current.id.equals(song.id);
                ScoreDialogs.addRow(results, ScoreDialogs.row(activity, (selected ? "✓ " : "") + song.name, true, () -> {
                    sourceSong = song;
                    refreshOriginal();
                    picker[0].dismiss();
                }));
                count++;
            }
            // The empty-state text tells "no songs at all" apart from "no song matches the query".
            // Its row does nothing when tapped.
            if (count == 0) {
                ScoreDialogs.addRow(results, ScoreDialogs.row(activity, L10n.t(songs.isEmpty() ? "还没有歌曲" : "没有匹配的歌曲"), false, () -> {}));
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                fill.run();
            }
        });
        fill.run();
        picker[0] = IosSheet.show(activity, L10n.t("原曲"), L10n.t("取消"), null, body, true, null);
    }

    /**
     * Builds fixed-size layout params in dp. Trailing maps to the right margin and leading to the
     * left margin.
     */
    private LinearLayout.LayoutParams pad(int width, int height, int trailing, int leading) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(width), activity.dp(height));
        params.rightMargin = activity.dp(trailing);
        params.leftMargin = activity.dp(leading);
        return params;
    }

    /**
     * Shows the twelve picker keys. A stored key that is not among them, for example "Db", is
     * appended so that it can still be preselected and kept.
     */
    private void pickKey() {
        java.util.ArrayList<String> keys = new java.util.ArrayList<>(java.util.Arrays.asList(KEYS));
        if (!keys.contains(keyChoice)) keys.add(keyChoice);
        String[] labels = new String[keys.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = "1=" + keys.get(i);
        // Changing the key refreshes every view derived from keyChoice: the key label, the
        // transpose preview, the second-key label (its text depends on the key) and the title
        // warning.
        ScoreDialogs.list(activity, L10n.t("调号"), labels, keys.indexOf(keyChoice), index -> {
            keyChoice = keys.get(index);
            keyValue.setText("1=" + keyChoice);
            refreshTranspose();
            secondValue.setText(secondKeyLabel());
            refreshWarning();
        });
    }

    /**
     * Offers semitone shifts 1..11. The list index is the shift minus one, so secondShift 2
     * preselects index 1.
     */
    private void pickSecond() {
        String[] labels = new String[11];
        for (int shift = 1; shift <= 11; shift++) labels[shift - 1] = secondKeyLabel(shift);
        ScoreDialogs.list(activity, L10n.t("第二调"), labels, secondShift - 1, index -> {
            secondShift = index + 1;
            secondValue.setText(labels[index]);
        });
    }

    private String secondKeyLabel() {
        return secondKeyLabel(secondShift);
    }

    /**
     * The shift is filled into the localized template first. ScoreStudioPreferences then builds
     * the final label from keyChoice, the shift and that template.
     */
    private String secondKeyLabel(int shift) {
        String template = L10n.t("高 {0} 个半音").replace("{0}", String.valueOf(shift));
        return ScoreStudioPreferences.secondKeyLabel(keyChoice, shift, template);
    }

    /**
     * An empty message hides the error line. setSaving uses this to clear an old error when a save
     * starts.
     */
    private void fail(String message) {
        error.setText(message);
        error.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Validates the form and sends one patch, then saves. On any failure the sheet stays open with
     * an error, and the controls unlock only if the patch was not yet applied.
     */
    private void apply() {
        // Ignores Done while a bridge call is pending. Done is also disabled then, but this still
        // guards the path.
        if (saving) return;
        if (!activity.canEditInfo()) {
            fail(L10n.t("保存失败，请重试"));
            return;
        }
        // The patch already went through and only save failed, so only save is retried. Resending
        // the patch would apply the transposition again.
        if (applied) {
            setSaving(true);
            save();
            return;
        }
        try {
            String key = meta.optString("K");
            // The stored key string is kept as it is when its "1=" part still matches keyChoice.
            // Otherwise it is rebuilt. For example, stored "1=bE" with keyChoice "bE" is kept,
            // while keyChoice "D" writes "1=D".
            if (!keyChoice.equals(keyOf(key)) || key.isEmpty()) key = "1=" + keyChoice;
            String tempo;
            if (free) tempo = freeTempo.getText().toString().trim();
            else {
                String value = bpm.getText().toString().trim();
                // An empty BPM clears the tempo. The number is then checked to be in 30..300, so
                // "25" shows the range error and "120" becomes "1/4=120".
                if (value.isEmpty()) tempo = "";
                else {
                    // The input is limited to three digits. Any parse failure is caught below and
                    // shown as the error.
                    int number = Integer.parseInt(value);
                    if (number < 30 || number > 300) {
                        fail(L10n.t("速度需在 30–300 之间。"));
                        return;
                    }
                    tempo = "1/4=" + number;
                }
            }
            JSONObject patch = new JSONObject();
            patch.put("T", title.getText().toString());
            patch.put("T2", subtitle.getText().toString());
            patch.put("C", author.getText().toString());
            patch.put("K", key);
            patch.put("M", meter());
            patch.put("Q", tempo);
            // "0" marks the second key as off, the same way the constructor reads a non-positive
            // shift.
            patch.put("S", secondOn ? String.valueOf(secondShift) : "0");
            patch.put("transpose", String.valueOf(transpose));
            setSaving(true);
            // The patch JSON is quoted with JSONObject.quote so it reaches the bridge as a single
            // script string literal.
            activity.call("window.scoreStudioBridge.applyMeta(" + JSONObject.quote(patch.toString()) + ")", value -> {
                if (!bridgeSucceeded(value)) return;
                applied = true;
                // The bridge has now applied the transposition, so the resulting key becomes the
                // current key. Resetting transpose to 0 keeps a save retry from transposing again.
                keyChoice = transposedKey();
                transpose = 0;
                keyValue.setText("1=" + keyChoice);
                secondValue.setText(secondKeyLabel());
                refreshTranspose();
                refreshWarning();
                // Cancel becomes Close, since the metadata is already applied and closing no
                // longer discards it.
                cancelButton.setText(L10n.t("关闭"));
                IosUi.describe(cancelButton, L10n.t("关闭"));
                save();
            }, this::bridgeFailure);
        } catch (Exception e) {
            // Reached on a number parse or JSON build error. Unlocking happens here because
            // applied is still false.
            setSaving(false);
            fail(e.getMessage() == null ? L10n.t("保存失败，请重试") : e.getMessage());
        }
    }

    /**
     * Persists the score through the bridge. It dismisses the sheet only after success, and after
     * bindOriginal succeeds too when the linked song differs from the one at open time, including
     * unbinding to null.
     */
    private void save() {
        activity.call("window.scoreStudioBridge.save()", value -> {
            if (!bridgeSucceeded(value)) return;
            String sourceId = sourceSong == null ? null : sourceSong.id;
            if (Objects.equals(initialSourceId, sourceId)) sheet.dismiss();
            else activity.bindOriginal(sourceId, () -> sheet.dismiss(), this::bridgeFailure);
        }, this::bridgeFailure);
    }

    /**
     * The bridge reports success as an empty string. Any other string is a message passed through
     * L10n, and any other value falls back to the generic save error.
     */
    private boolean bridgeSucceeded(Object value) {
        if ("".equals(value)) return true;
        setSaving(false);
        fail(L10n.t(value instanceof String ? (String) value : "保存失败，请重试"));
        return false;
    }

    /**
     * Handles a failed bridge call: it unlocks through setSaving and shows the generic save error.
     */
    private void bridgeFailure() {
        setSaving(false);
        fail(L10n.t("保存失败，请重试"));
    }

    /**
     * Toggles the in-progress state. Before the patch is applied, form controls are locked and
     * later unlocked. After it is applied they stay locked, and only Cancel/Close and Done (now a
     * save retry) are re-enabled.
     */
    private void setSaving(boolean value) {
        saving = value;
        if (value) {
            fail("");
            if (!applied) lockControls(content);
        } else if (!applied) {
            for (View view : lockedControls) view.setEnabled(true);
            lockedControls.clear();
        }
        sheet.setCancelable(!value);
        cancelButton.setEnabled(!value);
        doneButton.setEnabled(!value);
    }

    // Disables every enabled interactive view in the tree and remembers it for re-enabling.
    private void lockControls(View view) {
        // Only views that are enabled and clickable or focusable are recorded. It still recurses
        // into every child regardless.
        if (view.isEnabled() && (view.isClickable() || view.isFocusable())) {
            lockedControls.add(view);
            view.setEnabled(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) lockControls(group.getChildAt(i));
        }
    }

    /**
     * Asks for confirmation before restoring the first recognition result. Legacy scores get an
     * extra notice that only a snapshot can be restored.
     */
    private void confirmRestore() {
        String message = (legacy
                ? L10n.t("这个旧版谱子没有保留初次识别结果，只能还原到升级时保存的快照。")
                : "")
                + L10n.t("将恢复初次识别的谱面与基本信息，并重新生成段落及默认演奏顺序。原图保留。此操作无法撤销。");
        new AlertDialog.Builder(activity)
                .setTitle(L10n.t("还原初次识别结果？"))
                .setMessage(message)
                .setNegativeButton(L10n.t("取消"), null)
                .setPositiveButton(L10n.t("确认还原"), (dialog, which) -> activity.call(
                        "window.scoreStudioBridge.restore()", value -> {
                            // Unlike bridgeSucceeded, this treats both an empty value and the text
                            // "null" as success. On success it also clears the AI recognition
                            // state before closing.
                            String error = value instanceof String ? (String) value : "";
                            if (!error.isEmpty() && !error.equals("null")) fail(L10n.t(error));
                            else {
                                activity.aiClearRecognition();
                                sheet.dismiss();
                            }
                        }))
                .create().show();
    }

    /**
     * Opens a second sheet with a beat checker and the score text loaded when this info sheet
     * opened. Its Apply button sends the edited text without closing the page.
     */
    private void advanced() {
        LinearLayout page = ScoreDialogs.content(activity);
        LinearLayout beat = ScoreDialogs.card(activity);
        page.addView(beat, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout row = ParityUi.row(activity);
        TextView caption = IosUi.text(activity, L10n.t("小节检查"), 17, IosUi.label(), false);
        caption.setPadding(activity.dp(16), 0, activity.dp(8), 0);
        caption.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(caption, new LinearLayout.LayoutParams(-2, activity.dp(50)));
        row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        TextView result = IosUi.text(activity, "", 17, IosUi.secondary(), false);
        LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(-2, -2);
        resultParams.rightMargin = activity.dp(16);
        row.addView(result, resultParams);
        // Each tap runs the bridge's beat check again, and the row shows whatever the bridge
        // returns, as text.
        ParityUi.action(row, L10n.t("小节检查"), () -> activity.call("window.scoreStudioBridge.beatCheck()", value -> result.setText(String.valueOf(value))));
        ScoreDialogs.addRow(beat, row);
        TextView checkHint = IosUi.text(activity, L10n.t("在谱面上标出拍数不足或超出的小节，再点一次跳到下一处。"), 13, IosUi.secondary(), false);
        checkHint.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), 0);
        page.addView(checkHint, new LinearLayout.LayoutParams(-1, -2));
        page.addView(ScoreDialogs.caption(activity, L10n.t("谱子文本")), new LinearLayout.LayoutParams(-1, -2));
        EditText editor = new EditText(activity);
        editor.setText(text);
        editor.setTypeface(android.graphics.Typeface.MONOSPACE);
        editor.setTextSize(13);
        editor.setMinLines(12);
        editor.setGravity(Gravity.TOP);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editor.setBackground(IosUi.shape(activity, IosUi.cardBg(), 16));
        editor.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        page.addView(editor, new LinearLayout.LayoutParams(-1, -2));
        TextView textHint = IosUi.text(activity, L10n.t("修改后点右上角“应用”。格式有误时不会改动谱子。"), 13, IosUi.secondary(), false);
        textHint.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), activity.dp(24));
        page.addView(textHint, new LinearLayout.LayoutParams(-1, -2));
        // Shown with its own Close and Apply buttons. Apply's click listener is replaced below so
        // that the page stays open and can show the result.
        Dialog advanced = IosSheet.show(activity, L10n.t("高级"), L10n.t("关闭"), L10n.t("应用"), page, true, null, IosUi.pageBg(), false, null);
        View apply = advanced.getWindow().getDecorView().findViewWithTag("sheet.confirm");
        // If no view carries the confirm tag, no handler is attached and the Apply button has no
        // effect here.
        if (apply != null) apply.setOnClickListener(view -> activity.call(
                "window.scoreStudioBridge.applyText(" + JSONObject.quote(editor.getText().toString()) + ")", outcome -> {
                    String error = outcome instanceof String ? (String) outcome : "";
                    // An empty or "null" outcome means the text was accepted. Any other string is
                    // shown in red in the hint line, and a later success restores the normal
                    // color.
                    if (!error.isEmpty() && !error.equals("null")) {
                        textHint.setText(L10n.t(error));
                        textHint.setTextColor(0xFFFF3B30);
                    } else {
                        textHint.setText(L10n.t("已应用。"));
                        textHint.setTextColor(IosUi.secondary());
                    }
                }));
    }
}
