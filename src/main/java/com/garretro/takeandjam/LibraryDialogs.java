/*
 * Builds the library's dialogs for three jobs: picking songs from a result list, applying a bulk
 * action to them, and reordering a playlist through an editable draft. The multi-choice selection
 * dialog passes the chosen ids to the action menu. That menu runs favorites, playlist add, removal
 * or trash through commit, so every change ends with the updated callback or an error alert. The
 * fields mirror whichever dialog is open, so saveState can write it into a Bundle and restoreState
 * can rebuild it with the same checks or draft order after the activity is recreated. close
 * dismisses any dialog still showing.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

final class LibraryDialogs {
	private final Activity activity;
	private final MusicStore store;
	private final Runnable updated;
	private ListView sortList;
	/**
	 * These hold the open dialog's inputs for saveState, so each one is assigned before its dialog
	 * is shown.
	 */
	private ArrayList<String> sortOriginal, sortDraft, batchScope, actionIds;
	private MusicStore.Playlist sortPlaylist, batchPlaylist;
	private boolean[] batchChecked;
	/**
	 * These are the last dialogs built; saveState and close only act on the ones still showing.
	 */
	private AlertDialog sorting, selection, action, confirmation;

	LibraryDialogs(Activity activity, MusicStore store, Runnable updated) {
		this.activity = activity;
		this.store = store;
		this.updated = updated;
	}

	/**
	 * Runs a store change and then the updated callback. A RuntimeException from either is shown
	 * as an alert whose text is the exception message passed through L10n.t. If the change itself
	 * throws, the callback never runs.
	 */
	void commit(Runnable change) {
		try {
			change.run();
			updated.run();
		} catch (RuntimeException e) {
			new AlertDialog.Builder(activity).setMessage(L10n.t(e.getMessage()))
					.setPositiveButton(L10n.t("确定"), null).show();
		}
	}

	/**
	 * Opens the selection dialog with no row checked.
	 */
	void batch(java.util.List<MusicStore.Song> rows, MusicStore.Playlist playlist) {
		batch(rows, playlist, new boolean[rows.size()]);
	}

	/**
	 * The checked array is shared by the dialog, both listeners and the batchChecked field, so
	 * every toggle is visible to saveState without copying. restoreState passes a saved array here
	 * to bring back earlier checks.
	 */
	private void batch(java.util.List<MusicStore.Song> rows, MusicStore.Playlist playlist, boolean[] checked) {
		ArrayList<String> ids = new ArrayList<>();
		String[] labels = new String[rows.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = L10n.songName(rows.get(i));
			ids.add(rows.get(i).id);
		}
		batchScope = ids;
		batchChecked = checked;
		batchPlaylist = playlist;
		selection = new AlertDialog.Builder(activity).setTitle(L10n.t("选择当前结果 · ") + labels.length + L10n.t(" 首"))
				.setMultiChoiceItems(labels, checked, (dialog, index, which) -> checked[index] = which)
				.setNegativeButton(L10n.t("取消"), null).setNeutralButton(L10n.t("全选"), null)
				.setPositiveButton(L10n.t("操作"), null).create();
		selection.show();
		// The action button starts disabled unless a restored array already has a check.
		selection.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(any(checked));
		// This replaces the dialog's own item click handling, so each row's state is read back
		// from the list view, whose multiple-choice mode has already toggled it. The action button
		// is then re-enabled or disabled to match.
		selection.getListView().setOnItemClickListener((parent, view, index, id) -> {
			checked[index] = selection.getListView().isItemChecked(index);
			selection.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(any(checked));
		});
		// The listener is set on the button after show so that clicking it does not dismiss the
		// dialog. It checks every row unless all rows are already checked, in which case it clears
		// them.
		selection.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
			boolean value = !all(checked);
			Arrays.fill(checked, value);
			for (int i = 0; i < checked.length; i++)
				selection.getListView().setItemChecked(i, value);
			selection.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(any(checked));
		});
		// Collects ids in row order; for example, checks {true, false, true} over ids a, b, c pass
		// [a, c] to actions.
		selection.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
			ArrayList<String> chosen = new ArrayList<>();
			for (int i = 0; i < checked.length; i++)
				if (checked[i])
					chosen.add(ids.get(i));
			selection.dismiss();
			actions(chosen, playlist);
		});
	}

	private static boolean any(boolean[] values) {
		for (boolean value : values)
			if (value)
				return true;
		return false;
	}

	/**
	 * An empty array counts as not all checked, so select-all on an empty list fills nothing.
	 */
	private static boolean all(boolean[] values) {
		for (boolean value : values)
			if (!value)
				return false;
		return values.length > 0;
	}

	/**
	 * Rows of the trash offer restore and purge, the same two actions as the trash bar; other rows
	 * get the ordinary action menu.
	 */
	void actions(java.util.List<String> ids, MusicStore.Playlist playlist, boolean trash) {
		if (!trash) { actions(ids, playlist); return; }
		actionIds = new ArrayList<>(ids);
		String[] options = { "恢复歌曲", "彻底删除" };
		action = new AlertDialog.Builder(activity).setTitle(L10n.t("已选择 ") + ids.size() + L10n.t(" 首"))
				.setItems(L10n.labels(options), (dialog, selected) -> {
					if (selected == 0) commit(() -> store.restore(ids));
					else confirmation = new AlertDialog.Builder(activity).setTitle(L10n.t("彻底删除"))
							.setMessage(L10n.t("永久删除所选私有文件，无法恢复。原始导入文件不受影响。"))
							.setNegativeButton(L10n.t("取消"), null)
							.setPositiveButton(L10n.t("确认"), (confirmationDialog, confirmed) -> commit(() -> store.purge(ids)))
							.show();
				}).setNegativeButton(L10n.t("取消"), null).show();
	}

	/**
	 * actionIds is a copy kept for saveState, while the handlers below use ids directly.
	 */
	void actions(java.util.List<String> ids, MusicStore.Playlist playlist) {
		actionIds = new ArrayList<>(ids);
		batchPlaylist = playlist;
		ArrayList<String> options = new ArrayList<>(
				Arrays.asList("收藏", "取消收藏", "加入播放列表"));
		// Removal from the current list is offered only when a playlist was given.
		if (playlist != null)
			options.add("从当前列表移除");
		// Deletion is offered only when no selected id resolves to a song with builtin set; ids
		// that no longer resolve do not block it.
		if (ids.stream().noneMatch(id -> store.song(id) != null && store.song(id).builtin))
			options.add("删除音乐");
		action = new AlertDialog.Builder(activity).setTitle(L10n.t("已选择 ") + ids.size() + L10n.t(" 首"))
				.setItems(L10n.labels(options.toArray(new String[0])), (dialog, selected) -> {
					String option = options.get(selected);
					switch (option) {
					case "收藏" -> commit(() -> store.favorites(ids, true));
					case "取消收藏" -> commit(() -> store.favorites(ids, false));
					case "加入播放列表" -> {
						ArrayList<MusicStore.Playlist> targets = store.playlists();
						String[] labels = new String[targets.size()];
						for (int i = 0; i < labels.length; i++)
							labels[i] = targets.get(i).name;
						// With no playlists, only a message appears and the target picker is never
						// created.
						if (targets.isEmpty()) {
							new AlertDialog.Builder(activity).setMessage(L10n.t("请先新建播放列表"))
									.setPositiveButton(L10n.t("确定"), null).show();
							return;
						}
						// Reassigning action to the picker lets saveState still see an action
						// dialog showing, so a recreate reopens the action menu with the same ids.
						action = new AlertDialog.Builder(activity).setTitle(L10n.t("加入播放列表"))
								.setItems(labels,
										(targetDialog, target) -> commit(
												() -> store.addTo(targets.get(target), ids)))
								.setNegativeButton(L10n.t("取消"), null).show();
					}
					// The two remaining options share one confirmation dialog. The removal option
					// calls removeFrom on the current playlist, and any other option trashes the
					// songs.
					default -> {
						boolean removing = option.equals("从当前列表移除");
						boolean delete = option.equals("删除音乐");
						confirmation = new AlertDialog.Builder(activity)
								.setTitle(delete
										? L10n.t("删除所选 {0} 项音乐？").replace("{0}", String.valueOf(ids.size()))
										: L10n.t(option))
								.setMessage(L10n.t(removing ? "从此列表移除，歌曲仍保留在音乐库。"
										: "将从所有页面和合集中删除音乐及其音频、歌谱、编配和分轨结果。"))
								.setNegativeButton(L10n.t("取消"), null)
								.setPositiveButton(L10n.t(delete ? "删除音乐" : "确认"),
										(confirmationDialog, confirmed) -> commit(() -> {
											if (removing)
												store.removeFrom(playlist, ids);
											else
												store.trashSongs(ids);
											// After trashing, the ids are also dropped from the
											// running playback service if there is one; a plain
											// removal leaves playback alone.
											if (!removing) {
												PlaybackService service = PlaybackService.current;
												if (service != null)
													service.removeAll(ids);
											}
										}))
								.show();
					}
					}
				}).setNegativeButton(L10n.t("取消"), null).show();
	}

	/**
	 * Starts a sort with two separate copies of the playlist ids, one as the baseline and one as
	 * the draft, and with no row selected.
	 */
	void sort(MusicStore.Playlist playlist) {
		sort(playlist, new ArrayList<>(playlist.ids), new ArrayList<>(playlist.ids), -1);
	}

	/**
	 * Only one dialog is saved, in this priority: sort first, then selection, then action or
	 * confirmation. Lists and arrays are copied so later edits do not change the Bundle.
	 */
	void saveState(Bundle state) {
		if (sorting != null && sorting.isShowing()) {
			state.putString("sortPlaylist", sortPlaylist.id);
			state.putStringArrayList("sortOriginal", new ArrayList<>(sortOriginal));
			state.putStringArrayList("sortDraft", new ArrayList<>(sortDraft));
			state.putInt("sortChecked", sortList.getCheckedItemPosition());
		} else if (selection != null && selection.isShowing()) {
			state.putStringArrayList("batchScope", new ArrayList<>(batchScope));
			state.putBooleanArray("batchChecked", batchChecked.clone());
			saveBatchTarget(state);
		} else if (actionIds != null && (action != null && action.isShowing()
				|| confirmation != null && confirmation.isShowing())) {
			state.putStringArrayList("batchActionIds", new ArrayList<>(actionIds));
			saveBatchTarget(state);
		}
	}

	private void saveBatchTarget(Bundle state) {
		// A null id is stored when the batch has no playlist; restoreState reads that as no
		// playlist, not as a deleted one.
		state.putString("batchPlaylist", batchPlaylist == null ? null : batchPlaylist.id);
	}

	/**
	 * Restores in the same order saveState wrote. When a sort key is present, nothing else is
	 * tried, and a sort whose playlist or lists are gone reopens nothing.
	 */
	void restoreState(Bundle state) {
		if (state == null)
			return;
		String sortId = state.getString("sortPlaylist");
		if (sortId != null) {
			ArrayList<String> original = state.getStringArrayList("sortOriginal");
			ArrayList<String> draft = state.getStringArrayList("sortDraft");
			if (original != null && draft != null)
				for (MusicStore.Playlist playlist : store.playlists())
					if (playlist.id.equals(sortId)) {
						sort(playlist, original, draft, state.getInt("sortChecked", -1));
						return;
					}
			return;
		}
		String playlistId = state.getString("batchPlaylist");
		MusicStore.Playlist playlist = null;
		// A null playlistId never matches any item, so playlist stays null.
		for (MusicStore.Playlist item : store.playlists())
			if (item.id.equals(playlistId))
				playlist = item;
		// A saved id with no match means the playlist was deleted in the meantime, so only a
		// notice is shown.
		if (playlistId != null && playlist == null) {
			new AlertDialog.Builder(activity).setMessage(L10n.t("播放列表已移除"))
					.setPositiveButton(L10n.t("确定"), null).show();
			return;
		}
		ArrayList<String> scope = state.getStringArrayList("batchScope");
		boolean[] checked = state.getBooleanArray("batchChecked");
		// The scope and the check array must be the same length, because batch indexes both by
		// row.
		if (scope != null && checked != null && scope.size() == checked.length) {
			ArrayList<MusicStore.Song> songs = new ArrayList<>();
			for (String id : scope) {
				MusicStore.Song song = store.song(id);
				// Ids whose song is gone become placeholder rows, so row indexes still line up
				// with the saved checks.
				if (song == null) {
					song = new MusicStore.Song();
					song.id = id;
					song.name = L10n.t("歌曲已移除");
				}
				songs.add(song);
			}
			batch(songs, playlist, checked);
			return;
		}
		if (state.containsKey("batchActionIds"))
			actions(state.getStringArrayList("batchActionIds"), playlist);
	}

	/**
	 * Dismisses every tracked dialog that is still showing; the fields keep their references.
	 */
	void close() {
		for (AlertDialog dialog : new AlertDialog[] { selection, action, confirmation, sorting })
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
	}

	/**
	 * original and draft are kept by reference in the fields and changed in place by the buttons,
	 * so saveState always sees the current order. checked is the row to reselect.
	 */
	private void sort(MusicStore.Playlist playlist, ArrayList<String> original, ArrayList<String> draft, int checked) {
		sortPlaylist = playlist;
		sortOriginal = original;
		sortDraft = draft;
		LinearLayout view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(activity);
		ArrayList<String> rows = new ArrayList<>();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice,
				rows);
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setContentDescription(L10n.t("顺序草稿，选择歌曲后上移或下移"));
		sortList = list;
		// Rebuilds every label from draft after each change and shows a placeholder for ids
		// missing from the store.
		Runnable show = () -> {
			rows.clear();
			for (String id : draft) {
				MusicStore.Song song = store.song(id);
				rows.add(song == null ? L10n.t("已移除歌曲") : L10n.songName(song));
			}
			adapter.notifyDataSetChanged();
		};
		show.run();
		view.addView(list,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (220 * activity.getResources().getDisplayMetrics().density)));
		LinearLayout buttons = new LinearLayout(activity);
		for (int delta : new int[] { -1, 1 }) {
			Button button = new Button(activity);
			button.setText(L10n.t(delta < 0 ? "上移" : "下移"));
			button.setOnClickListener(v -> {
				// Swaps the selected row with its neighbor; for example, with row 2 selected and
				// delta -1, rows 2 and 1 swap and row 1 stays selected. Nothing happens with no
				// selection or at either end of the list.
				int from = list.getCheckedItemPosition(), to = from + delta;
				if (from < 0 || to < 0 || to >= draft.size())
					return;
				Collections.swap(draft, from, to);
				show.run();
				list.setItemChecked(to, true);
			});
			buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		view.addView(buttons);
		sorting = new AlertDialog.Builder(activity).setTitle(L10n.t("播放列表顺序 · 草稿")).setView(view)
				.setNegativeButton(L10n.t("取消"), null).setNeutralButton(L10n.t("重新加载"), null)
				.setPositiveButton(L10n.t("保存"), null).create();
		sorting.show();
		// The restored row is checked after show, and only if it still lies within the draft.
		if (checked >= 0 && checked < draft.size())
			list.setItemChecked(checked, true);
		// Reload resets both the baseline and the draft to the playlist's current ids, discarding
		// edits. It keeps the same list objects that the fields reference.
		sorting.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
			original.clear();
			original.addAll(playlist.ids);
			draft.clear();
			draft.addAll(original);
			list.clearChoices();
			show.run();
		});
		// Saving passes the baseline and the draft to store.order, then sends the new order to a
		// running playback service. The dialog is dismissed only if neither call throws; otherwise
		// commit shows the error and the draft stays open.
		sorting.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> commit(() -> {
			store.order(playlist, original, draft);
			PlaybackService service = PlaybackService.current;
			if (service != null)
				service.reorder(playlist.id, draft);
			sorting.dismiss();
		}));
	}
}
