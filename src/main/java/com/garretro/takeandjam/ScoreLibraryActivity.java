/*
 * Presents the user's scores as pages: a top level with entries for all scores, favorites,
 * importing and each playlist, and a list view for one collection narrowed by a search box. The
 * view depends on two strings, collection and query; build() recreates the page and fill() refills
 * its rows from files.listNotation() and the playlists array held in index. Playlist edits change
 * the index JSON in place and then pass it to files.collections(index), while score edits go
 * through files.commit. Choosing a score finishes with a result that carries its id and the ids of
 * the visible list as a queue.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScoreLibraryActivity extends PageActivity {
    private ScoreFiles files;
    private JSONObject index;
    private JSONArray playlists;
    private LinearLayout rows;
    /**
     * Empty means the top level; "all" and "favorites" are the fixed collections; any other value
     * is matched against playlist ids.
     */
    private String collection = "";
    private String query = "";
    /**
     * The rows currently listed, in display order; select() turns it into the queue, so fill()
     * must rebuild it each time.
     */
    private final ArrayList<JSONObject> shown = new ArrayList<>();
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // On API 33 and later back gestures reach navigateBack through this callback; older
        // versions arrive through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::navigateBack);
        try {
            files = new ScoreFiles(this);
            index = files.collections();
            playlists = index.getJSONArray("playlists");
            // Select-only callers open straight into all scores, but a saved state on the next
            // line still takes precedence.
            if (getIntent().getBooleanExtra("selectOnly", false)) collection = "all";
            if (state != null) { collection = state.getString("collection", ""); query = state.getString("query", ""); }
            build();
        } catch (Exception e) {
            page(L10n.t("我的乐谱"));
            add(body, text(L10n.t("播放列表无法读取，原文件已保留。"), 17, 0xff30271f), -2, 20);
        }
    }
    @Override public void onBackPressed() { navigateBack(); }
    /**
     * Each back step undoes one level: with query "ab" inside a playlist, the first back clears
     * the search, the second returns to the top level, the third finishes.
     */
    @Override protected void navigateBack() {
        if (!query.isEmpty()) { query = ""; build(); return; }
        // In select-only mode the collection is never cleared, so back goes from the search
        // straight to finish.
        if (!collection.isEmpty() && !getIntent().getBooleanExtra("selectOnly", false)) { collection = ""; build(); return; }
        finish();
    }
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("collection", collection); state.putString("query", query); super.onSaveInstanceState(state); }
    /**
     * Linear search by id; returns null for "", "all", "favorites" or an id that no longer exists.
     */
    private JSONObject playlist() { for (int i = 0; i < playlists.length(); i++) { JSONObject p = playlists.optJSONObject(i); if (p.optString("id").equals(collection)) return p; } return null; }
    private void build() {
        // A playlist id that is no longer found falls back to the top-level title.
        String title = collection.isEmpty() ? "我的乐谱" : collection.equals("all") ? "全部乐谱" :
                collection.equals("favorites") ? "我的收藏" : playlist() == null ? "我的乐谱" : playlist().optString("title");
        page(L10n.t(title));
        EditText search = new EditText(this);
        // The text is set before the listener is attached, so restoring a saved query does not
        // fire fill(); build() calls it once at the end.
        search.setSingleLine(); search.setHint(L10n.t("搜索乐谱")); search.setText(query); add(body, search, 48, 6);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // Every keystroke refilters the list immediately.
            public void onTextChanged(CharSequence text, int start, int before, int count) { query = text.toString(); fill(); }
            public void afterTextChanged(Editable text) {}
        });
        if (!collection.isEmpty() && !getIntent().getBooleanExtra("selectOnly", false)) {
            add(body, button("‹ " + L10n.t("我的乐谱"), () -> { collection = ""; query = ""; build(); }), 44, 6);
        }
        // rows is assigned before fill(), which returns early while rows is still null.
        rows = column(); add(body, rows, -2, 8); fill();
    }
    private void fill() {
        if (rows == null) return; rows.removeAllViews(); shown.clear();
        try {
            // files.collections(index) puts the store's listing into index as a new array.
            playlists = index.getJSONArray("playlists");
            ArrayList<JSONObject> all = files.listNotation();
            // The top-level menu appears only with no collection and no query; typing at the top
            // level falls through with a null playlist and searches every score.
            if (collection.isEmpty() && query.isEmpty()) {
                add(rows, button(L10n.t("全部乐谱") + " · " + all.size(), () -> openCollection("all")), -2, 0);
                add(rows, button(L10n.t("我的收藏"), () -> openCollection("favorites")), -2, 6);
                // Import is handed back to the caller as a result flag instead of being handled
                // here.
                add(rows, button(L10n.t("导入谱子"), () -> { setResult(Activity.RESULT_OK, new Intent().putExtra("import", true)); finish(); }), -2, 6);
                add(rows, text(L10n.t("播放列表"), 17, 0xff82776b), -2, 24);
                for (int i = 0; i < playlists.length(); i++) {
                    JSONObject p = playlists.getJSONObject(i); LinearLayout line = row();
                    // The count is the number of entries in the playlist's scores array, including
                    // ids that may match no listed score.
                    weight(line, button(p.optString("title") + " · " + p.getJSONArray("scores").length(), () -> openCollection(p.optString("id"))));
                    line.addView(button("•••", () -> listMenu(p)), new LinearLayout.LayoutParams(dp(52), dp(48)));
                    add(rows, line, -2, 6);
                }
                add(rows, button(L10n.t("新建播放列表"), () -> askName(L10n.t("新建播放列表"), "", value -> {
                    // A new playlist receives a random UUID id and an empty scores array before
                    // the index is saved.
                    try { playlists.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("title", value).put("scores", new JSONArray())); files.collections(index); fill(); }
                    catch (Exception error) { message(error.getMessage()); }
                }, true)), -2, 12);
                return;
            }
            JSONObject target = playlist(); JSONArray ids = target == null ? null : target.getJSONArray("scores");
            // A playlist keeps its own order rather than the store's; ids without a matching score
            // are skipped, and a repeated id appears twice.
            if (ids != null) { for (int i = 0; i < ids.length(); i++) for (JSONObject score : all) if (score.optString("id").equals(ids.getString(i))) shown.add(score); }
            else shown.addAll(all);
            // Favorites start from all scores and keep only those whose favorite flag is true.
            if (collection.equals("favorites")) shown.removeIf(score -> !score.optBoolean("favorite"));
            String needle = query.toLowerCase(Locale.ROOT);
            // A case-insensitive substring match on title or text; an empty needle matches every
            // score because contains("") is true.
            shown.removeIf(score -> !score.optString("title").toLowerCase(Locale.ROOT).contains(needle) &&
                    !score.optString("text").toLowerCase(Locale.ROOT).contains(needle));
            // Only a playlist view offers adding scores to it.
            if (ids != null) add(rows, button(L10n.t("添加乐谱"), () -> addToList(target, all)), -2, 6);
            if (shown.isEmpty()) add(rows, text(L10n.t("暂时没有乐谱"), 16, 0xff82776b), -2, 24);
            for (JSONObject score : shown) {
                LinearLayout line = row();
                TextView title = button(score.optString("title"), () -> select(score));
                title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); weight(line, title);
                // Toggling flips the flag on the shown object, commits it and redraws so the star
                // changes.
                TextView favorite = button(score.optBoolean("favorite") ? "★" : "☆", () -> {
                    try { score.put("favorite", !score.optBoolean("favorite")); files.commit(score); fill(); }
                    catch (Exception error) { message(error.getMessage()); }
                });
                favorite.setContentDescription(L10n.t("收藏")); line.addView(favorite, new LinearLayout.LayoutParams(dp(44), dp(52)));
                line.addView(button("•••", () -> scoreMenu(score)), new LinearLayout.LayoutParams(dp(44), dp(52)));
                add(rows, line, -2, 6);
            }
        } catch (Exception e) { message(e.getMessage()); }
    }
    /**
     * Switching collection always discards the search.
     */
    private void openCollection(String value) { collection = value; query = ""; build(); }
    private void select(JSONObject score) {
        // The queue follows the filtered, displayed order, so a search narrows what the caller
        // will play next.
        ArrayList<String> ids = new ArrayList<>(); for (JSONObject x : shown) ids.add(x.optString("id"));
        setResult(Activity.RESULT_OK, new Intent().putExtra("score", score.optString("id")).putStringArrayListExtra("queue", ids)); finish();
    }
    private void listMenu(JSONObject target) {
        new AlertDialog.Builder(this).setItems(L10n.labels(new String[]{"重命名", "删除播放列表"}), (dialog, which) -> {
            if (which == 0) askName(L10n.t("重命名"), target.optString("title"), value -> { try { target.put("title", value);
                files.collections(index); fill(); } catch (Exception e) { message(e.getMessage()); } }, true);
            else new AlertDialog.Builder(this).setMessage(L10n.t("删除播放列表？列表内的乐谱会保留。 ")).setNegativeButton(L10n.t("取消"), null)
                    .setPositiveButton(L10n.t("删除"), (x, y) -> { try { for (int i = 0; i < playlists.length(); i++)
                    if (playlists.getJSONObject(i) == target) { playlists.remove(i); break; } files.collections(index); fill(); }
                    catch (Exception e) { message(e.getMessage()); }}).show();
        }).show();
    }
    private void addToList(JSONObject target, ArrayList<JSONObject> all) {
        try {
            JSONArray ids = target.getJSONArray("scores");
            boolean[] selected = new boolean[all.size()]; String[] labels = new String[all.size()];
            for (int i = 0; i < all.size(); i++) { labels[i] = all.get(i).optString("title");
                // Rows start checked when the playlist already contains that score's id.
                for (int j = 0; j < ids.length(); j++) if (ids.getString(j).equals(all.get(i).optString("id"))) selected[i] = true; }
            new AlertDialog.Builder(this).setTitle(L10n.t("添加乐谱")).setMultiChoiceItems(labels, selected, (dialog, which, value) -> selected[which] = value)
                    .setNegativeButton(L10n.t("取消"), null).setPositiveButton(L10n.t("完成"), (dialog, which) -> {
                        try { JSONArray next = new JSONArray();
                            // Already checked rows keep their current relative order; rows
                            // checked for the first time are appended as a group.
                            for (int j = 0; j < ids.length(); j++) for (int i = 0; i < all.size(); i++)
                                if (selected[i] && all.get(i).optString("id").equals(ids.optString(j))) { next.put(ids.optString(j)); selected[i] = false; }
                            // Example: ids [b, a], all [a, b, c], with c newly checked gives [b,
                            // a, c]; unchecking a gives [b]. Ids whose score is absent from all
                            // are dropped.
                            for (int i = 0; i < all.size(); i++) if (selected[i]) next.put(all.get(i).optString("id"));
                            target.put("scores", next); files.collections(index); fill(); }
                        catch (Exception e) { message(e.getMessage()); }
                    }).show();
        } catch (Exception error) { message(error.getMessage()); }
    }
    private void scoreMenu(JSONObject score) {
        // The last three entries exist only inside a playlist, so which values 4 to 6 can only
        // arrive there.
        String[] items = playlist() == null ? new String[]{"加入播放列表", "重命名谱子", "创建副本", "删除乐谱"} :
                new String[]{"加入播放列表", "重命名谱子", "创建副本", "删除乐谱", "上移", "下移", "从列表移除"};
        new AlertDialog.Builder(this).setTitle(score.optString("title")).setItems(L10n.labels(items), (dialog, which) -> {
            try { if (which == 0) {
                    String[] lists = new String[playlists.length()]; for (int i = 0; i < lists.length; i++)
                        lists[i] = playlists.getJSONObject(i).optString("title");
                    new AlertDialog.Builder(this).setTitle(L10n.t("加入播放列表")).setItems(lists, (a, b) -> {
                        try { JSONArray ids = playlists.getJSONObject(b).getJSONArray("scores");
                            // A score already in the chosen playlist returns without saving.
                            for (int i = 0; i < ids.length(); i++) if (ids.getString(i).equals(score.optString("id"))) return;
                            ids.put(score.optString("id")); files.collections(index); fill(); } catch (Exception e) { message(e.getMessage()); }
                    }).show(); return; }
                // The renamed flag is set alongside the new title before committing.
                if (which == 1) { askName(L10n.t("重命名谱子"), score.optString("title"), value -> { try { score.put("title", value).put("renamed", true); files.commit(score); fill(); } catch (Exception e) { message(e.getMessage()); } }); return; }
                if (which == 2) { files.duplicate(score); fill(); return; }
                if (which == 3) { new AlertDialog.Builder(this).setMessage(L10n.t("删除乐谱？")).setNegativeButton(L10n.t("取消"), null).setPositiveButton(L10n.t("删除"), (x, y) -> {
                        // Deletion marks the score, then strips its id from every playlist so none
                        // keeps a dangling entry.
                        try { score.put("deleted", true); files.commit(score); for (int i = 0; i < playlists.length(); i++) remove(playlists.getJSONObject(i).getJSONArray("scores"), score.optString("id")); files.collections(index); fill(); } catch (Exception error) { message(error.getMessage()); } }).show(); return; }
                // Reached only for which 4 to 6; position ends at the last matching index, or -1
                // when the id is absent.
                JSONArray ids = playlist().getJSONArray("scores"); int position = -1; for (int i = 0; i < ids.length(); i++) if (ids.getString(i).equals(score.optString("id"))) position = i;
                if (which == 6 && position >= 0) ids.remove(position); else {
                    int target = position + (which == 4 ? -1 : 1);
                    // Example: ids [a, b, c], moving b up swaps positions 1 and 0 to give [b, a,
                    // c]; moving a up yields target -1 and nothing changes.
                    if (position >= 0 && target >= 0 && target < ids.length()) { Object value = ids.get(target); ids.put(target, ids.get(position)); ids.put(position, value); }
                }
                // The index is saved and redrawn even when no move took place.
                files.collections(index); fill();
            } catch (Exception e) { message(e.getMessage()); }
        }).show();
    }
    /**
     * Walking backwards keeps indices valid while removing, so every copy of the id is removed.
     */
    private void remove(JSONArray ids, String id) { for (int i = ids.length() - 1; i >= 0; i--) if (ids.optString(i).equals(id)) ids.remove(i); }
}
