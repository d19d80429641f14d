/*
 * Runs a batch import of shared content files, web links and NAS song links into the music
 * library, and keeps its progress in a job.json journal under files/imports/<id> so the batch
 * survives a restart. The static factories validate inputs, create the folder, save the journal
 * and register the session in the static active map. load rebuilds a session from the journal and
 * makes each item's state agree with what the library really holds. start works through the items
 * one at a time on a background thread: download or copy, validate, atomic move into the store
 * directory, then a commit through the Cancel object, and finally an optional playlist. The class
 * monitor guards active and the static paths, the instance monitor guards items and save, and the
 * shared prefs keys "album" and "last" point at sessions.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImportSession {
	/**
	 * Lets the resolver used by start be swapped out; the constructor defaults it to
	 * NasSongResolver::new, and start calls it once per run with the session folder, the current
	 * Cancel, the progress callback and the certificate setting.
	 */
	interface NasFactory {
		NasSongResolver create(
				File cache,
				UrlAudioImport.Cancel cancel,
				UrlAudioImport.Progress progress,
				boolean ignoreCertificates);
	}


	/**
	 * Limits the raw input count for the create paths (1 to 32); playlist and album sessions skip
	 * this check and allow up to 400 items, which load also enforces.
	 */
	static final int MAX_ITEMS = 32;
	/**
	 * One input of a session. The id is also the file stem in the store directory (id.audio,
	 * id.score) and the default song id; songID is filled only when the library song ends up with
	 * a different id. state takes the values waiting, downloading, committed, failed, skipped,
	 * links and scoreOnly.
	 */
	static final class Item {
		String id = UUID.randomUUID().toString();
		String input;
		String source;
		String target = "", songID = "", name = "", audioLabel = "", scoreLabel = "";
		/**
		 * These fields are volatile because the worker thread writes them while the UI reads them
		 * without holding the session lock.
		 */
		volatile String state = "waiting";
		volatile String error = "";
		volatile List<String> links = Collections.emptyList();
		Item(String input, String source) {
			this.input = input;
			this.source = source;
		}

		/**
		 * Returns an empty string until a manifest has set audioLabel; otherwise it joins both
		 * localized labels with a middle dot.
		 */
		String resourceSummary() {
			return audioLabel.isEmpty()
					? ""
					: L10n.t(audioLabel) + " \u00b7 " + L10n.t(scoreLabel);
		}

		/**
		 * The keys written here must match the ones load reads back; links is stored whole, but
		 * load keeps at most 32 entries.
		 */
		JSONObject json() throws JSONException {
			return new JSONObject().put("id", id).put("input", input).put("source", source)
					.put("target", target).put("songID", songID).put("name", name)
					.put("audioLabel", audioLabel).put("scoreLabel", scoreLabel)
					.put("state", state).put("error", error).put("links", new JSONArray(links));
		}
	}

	final Context context;
	final MusicStore store;
	final String id;
	final File folder;
	final List<Item> items = new ArrayList<>();
	/**
	 * Static registry keyed by session id, so that load and forAppLink hand back the live instance
	 * instead of a second copy; it is touched from static synchronized methods and from clearAlbum
	 * under the class lock.
	 */
	static final Map<String, ImportSession> active = new HashMap<>();
	String playlistTitle = "", playlistTarget = "";
	volatile String playlistResult = "";
	/**
	 * The size cap for content copies: 150,000,000 bytes by default, raised to 1,000,000,000 by
	 * createLocal; load rejects a journal that holds any other value.
	 */
	long localLimit = 150_000_000;
	volatile boolean running, certificatePrompt;
	volatile String fatal = "";
	/**
	 * Replaced as a whole immutable record rather than changed field by field, so one volatile
	 * read always gives a matching stage, byte count and total.
	 */
	private volatile StageProgress stageProgress;
	volatile long bytes, total;
	/**
	 * start replaces this with a fresh object for each run, so a cancel from an earlier run does
	 * not stop a new one.
	 */
	private UrlAudioImport.Cancel cancel;
	MusicStore.CommitIO journalIO;
	NasFactory nasFactory;
	JingbaiAlbumCache.Connections albumConnections;
	boolean albumImport;

	/**
	 * Only builds the object; the folder files/imports/<id> is created by the factory methods, and
	 * load expects it to exist already.
	 */
	private ImportSession(Context context, MusicStore store, String id) {
		this.context = context.getApplicationContext();
		this.store = store;
		this.id = id;
		stageProgress = new StageProgress(SongImportStage.FINDING_SONG, 0, -1);
		cancel = new UrlAudioImport.Cancel();
		journalIO = new MusicStore.CommitIO();
		nasFactory = NasSongResolver::new;
		albumConnections = JingbaiAlbumCache.HTTPS;
		folder = new File(this.context.getFilesDir(), "imports/" + id);
	}

	StageProgress progressSnapshot() {
		return stageProgress;
	}

	/**
	 * Repeating the current stage is a no-op, so the byte count carries on; a new stage resets it
	 * to 0 of unknown (-1).
	 */
	private void setStage(SongImportStage stage) {
		if (stageProgress.stage() == stage) return;
		bytes = 0;
		total = -1;
		stageProgress = new StageProgress(stage, 0, -1);
	}

	/**
	 * Byte counts only matter while a score or music download is in progress, so callbacks in the
	 * finding or validating stages are dropped and do not show stray numbers.
	 */
	private void progress(long bytes, long total) {
		SongImportStage stage = stageProgress.stage();
		if (stage != SongImportStage.DOWNLOADING_SCORE &&
				stage != SongImportStage.DOWNLOADING_MUSIC) return;
		this.bytes = bytes;
		this.total = total;
		stageProgress = new StageProgress(stage, bytes, total);
	}

	private void resetProgress() {
		bytes = 0;
		total = -1;
		stageProgress = new StageProgress(SongImportStage.FINDING_SONG, 0, -1);
	}

	/**
	 * Public entry for plain imports; target is empty, so every item imports audio rather than a
	 * score image.
	 */
	static synchronized ImportSession create(Context context, List<String> inputs, String source)
			throws Exception {
		return create(context, inputs, source, "");
	}

	/**
	 * Reuses a pending single-item, non-playlist session for the same source, so opening the same
	 * link twice while the first is still waiting or downloading returns the first session. An
	 * empty identity never matches, so such links always get a new session.
	 */
	static synchronized ImportSession forAppLink(Context context, String url) throws Exception {
		validate(url);
		String identity = MusicStore.sourceIdentity(url);
		for (ImportSession candidate : active.values()) {
			if (candidate.playlistTarget.isEmpty() && candidate.playlistTitle.isEmpty() &&
					candidate.items.size() == 1) {
				Item item = candidate.items.get(0);
				if ((candidate.running || item.state.equals("waiting") ||
						item.state.equals("downloading")) &&
						!identity.isEmpty() &&
						identity.equals(MusicStore.sourceIdentity(item.input))) {
					return candidate;
				}
			}
		}
		return create(context, Collections.singletonList(url), "");
	}

	/**
	 * The count check runs before duplicates are removed, so 33 inputs are rejected even if they
	 * contain only 5 distinct values, while 3 inputs with one repeat give 2 items in first-seen
	 * order. An empty source makes each item its own source. The journal is saved before the
	 * session is registered, so a failed mkdirs or save leaves nothing in active.
	 */
	private static ImportSession create(Context context, List<String> inputs, String source, String target)
			throws Exception {
		if (inputs.isEmpty() || inputs.size() > MAX_ITEMS) {
			throw new IOException("\u4e00\u6b21\u6700\u591a\u5bfc\u5165 32 \u4e2a\u6587\u4ef6\u6216\u94fe\u63a5");
		}
		ImportSession session = new ImportSession(
				context, MusicStore.get(context), UUID.randomUUID().toString()
		);
		for (String input : new LinkedHashSet<>(inputs)) {
			validate(input);
			Item item = new Item(input, source.isEmpty() ? input : source);
			item.target = target;
			session.items.add(item);
		}
		if (!session.folder.mkdirs()) throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5bfc\u5165\u8fdb\u5ea6");
		session.save();
		active.put(session.id, session);
		return session;
	}

	/**
	 * Accepts only content URIs, then raises the size cap and saves again so the journal records
	 * the 1,000,000,000 limit that load will accept.
	 */
	static synchronized ImportSession createLocal(Context context, List<String> inputs) throws Exception {
		for (String input : inputs) {
			if (!input.startsWith("content://")) {
				throw new IOException("\u4e0d\u652f\u6301\u7684\u5206\u4eab\u5185\u5bb9");
			}
		}
		ImportSession session = create(context, inputs, "", "");
		session.localLimit = 1_000_000_000L;
		session.save();
		return session;
	}

	static synchronized ImportSession createPlaylist(
			Context context, PlaylistPayload payload, String playlistTarget)
			throws Exception {
		return createPlaylist(context, payload.title, payload.urls, playlistTarget, false);
	}

	/**
	 * The "album" preference holds the id of the one album import that is still open; if that id
	 * loads as a non-album session, this throws instead of returning it.
	 */
	static synchronized ImportSession pendingAlbum(Context context) throws Exception {
		String id = context.getSharedPreferences("imports", Context.MODE_PRIVATE)
				.getString("album", "");
		if (id.isEmpty()) return null;
		ImportSession session = load(context, id);
		if (!session.albumImport) {
			throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u5bfc\u5165\u8fdb\u5ea6");
		}
		return session;
	}

	/**
	 * Matches only when the title and the full URL list, in the same order, are identical, so a
	 * reordered album counts as different.
	 */
	boolean matchesAlbum(AppAlbumLink album) {
		synchronized (this) {
			if (!albumImport || !playlistTitle.equals(album.title) ||
					items.size() != album.urls.size()) return false;
			for (int i = 0; i < items.size(); i++) {
				if (!items.get(i).input.equals(album.urls.get(i))) return false;
			}
			return true;
		}
	}

	/**
	 * Allows one album import at a time: reopening the same album resumes the pending session,
	 * while any other album throws until the pending one is cleared. The id is stored with commit
	 * so pendingAlbum finds it after a restart.
	 */
	static synchronized ImportSession createAlbum(
			Context context, AppAlbumLink album) throws Exception {
		ImportSession pending = pendingAlbum(context);
		if (pending != null) {
			if (!pending.matchesAlbum(album)) {
				throw new IOException(
						"\u5df2\u6709\u6b4c\u5355\u5bfc\u5165\u4efb\u52a1\uff0c\u8bf7\u5728\u6211\u7684\u97f3\u4e50\u4e2d\u5b8c\u6210\u6216\u7ed3\u675f\u540e\u91cd\u8bd5\u3002"
				);
			}
			return pending;
		}
		ImportSession session = createPlaylist(
				context, album.title, album.urls, "", true
		);
		if (!context.getSharedPreferences("imports", Context.MODE_PRIVATE)
				.edit().putString("album", session.id).commit()) {
			throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5bfc\u5165\u8fdb\u5ea6");
		}
		return session;
	}

	/**
	 * An album counts as finished once its playlist exists, or when it has at least one item and
	 * every item was skipped; an empty item list never counts.
	 */
	synchronized boolean albumFinished() {
		return albumImport &&
				(!playlistResult.isEmpty() ||
						(!items.isEmpty() && items.stream().allMatch(item ->
								item.state.equals("skipped"))));
	}

	/**
	 * Takes the class lock before the instance lock, the same order the static factories use when
	 * they call save, and refuses while a run is active. Each pref key is removed only if it
	 * points at this session; if commit fails, both keys are put back and the session stays
	 * registered with its files in place. After that the session is dropped from active and its
	 * flat files deleted; folder.delete only succeeds when nothing is left inside.
	 */
	void clearAlbum() throws Exception {
		synchronized (ImportSession.class) {
			synchronized (this) {
				if (!albumImport || running) {
					throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5bfc\u5165\u8fdb\u5ea6");
				}
				SharedPreferences prefs = context.getSharedPreferences(
						"imports", Context.MODE_PRIVATE
				);
				synchronized (prefs) {
					boolean wasPending = id.equals(prefs.getString("album", ""));
					boolean wasRecent = id.equals(prefs.getString("last", ""));
					SharedPreferences.Editor edit = prefs.edit();
					if (wasPending) edit.remove("album");
					if (wasRecent) edit.remove("last");
					if (!edit.commit()) {
						SharedPreferences.Editor rollback = prefs.edit();
						if (wasPending) rollback.putString("album", id);
						if (wasRecent) rollback.putString("last", id);
						rollback.commit();
						throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5bfc\u5165\u8fdb\u5ea6");
					}
				}
				active.remove(id);
				File[] files = folder.listFiles();
				if (files != null) {
					for (File file : files) if (file.isFile()) file.delete();
				}
				folder.delete();
			}
		}
	}

	/**
	 * Unlike create, this path does not remove duplicate URLs and allows up to 400, so a repeated
	 * URL becomes two items. A target playlist must still exist before anything is written.
	 */
	private static ImportSession createPlaylist(
			Context context, String title, List<String> urls,
			String playlistTarget, boolean albumImport)
			throws Exception {
		ImportSession session = new ImportSession(
				context, MusicStore.get(context), UUID.randomUUID().toString()
		);
		if (!playlistTarget.isEmpty() &&
				session.store.playlist(playlistTarget) == null) {
			throw new IOException("\u64ad\u653e\u5217\u8868\u5df2\u79fb\u9664");
		}
		if (urls.size() > 400) throw PlaylistPayload.invalid();
		session.playlistTitle = title;
		session.playlistTarget = playlistTarget;
		session.albumImport = albumImport;
		for (String url : urls) {
			validate(url);
			Item item = new Item(url, url);
			session.items.add(item);
		}
		if (!session.folder.mkdirs()) throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5bfc\u5165\u8fdb\u5ea6");
		session.save();
		active.put(session.id, session);
		return session;
	}

	/**
	 * Requires an existing playlist; each URL is parsed before create, which applies the 32-item
	 * limit. The title and target come from the playlist, and a second save stores them.
	 */
	static synchronized ImportSession createPlaylistURLs(Context context, List<String> urls, String id)
			throws Exception {
		if (id == null || id.isEmpty()) throw new IOException("\u672a\u6307\u5b9a\u64ad\u653e\u5217\u8868");
		MusicStore.Playlist playlist = MusicStore.get(context).playlist(id);
		if (playlist == null) throw new IOException("\u64ad\u653e\u5217\u8868\u5df2\u79fb\u9664");
		for (String url : urls) UrlAudioImport.uri(url);
		ImportSession session = create(context, urls, "");
		session.playlistTitle = playlist.name;
		session.playlistTarget = playlist.id;
		session.save();
		return session;
	}

	/**
	 * Playlist mode is keyed on the title alone; every playlist path sets a non-empty title.
	 */
	boolean isPlaylist() {
		return !playlistTitle.isEmpty();
	}

	/**
	 * Collects, in item order, the song id of each committed item whose song is still in the
	 * store, using item.id when songID is empty; songs deleted since the commit are left out.
	 */
	private List<String> committedSongIDs() {
		List<String> ids = new ArrayList<>();
		for (Item item : items) {
			if (!item.state.equals("committed") || store.song(item.songID.isEmpty() ? item.id : item.songID) == null) {
				continue;
			}
			ids.add(item.songID.isEmpty() ? item.id : item.songID);
		}
		return ids;
	}


	synchronized void finishPlaylist() throws Exception {
		savePlaylist(true);
	}

	/**
	 * The required form, used by finishPlaylist, refuses while the worker runs and writes
	 * directly. The worker's form goes through cancel.commit, the same gate the item commits use.
	 * With no committed songs nothing is written and the journal is not saved.
	 */
	private synchronized void savePlaylist(boolean required) throws Exception {
		if (!isPlaylist()) return;
		if (required && running) {
			throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5bfc\u5165\u8fdb\u5ea6");
		}
		List<String> ids = committedSongIDs();
		if (ids.isEmpty()) return;
		if (required) {
			playlistResult = store.importPlaylist(
					playlistTitle, ids, id, playlistTarget, albumImport
			).id;
		} else {
			cancel.commit(() -> {
				playlistResult = store.importPlaylist(
						playlistTitle, ids, id, playlistTarget, albumImport
				).id;
			});
		}
		save();
	}

	/**
	 * Used after a run stops with an error: only sessions aimed at an existing playlist get the
	 * songs committed so far, through the four-argument importPlaylist.
	 */
	synchronized void finishTargetPlaylistAfterStop() throws Exception {
		if (playlistTarget.isEmpty()) return;
		List<String> ids = committedSongIDs();
		if (ids.isEmpty()) return;
		playlistResult = store.importPlaylist(playlistTitle, ids, id, playlistTarget).id;
		save();
	}

	/**
	 * Content URIs need an authority and at most 8192 characters; any other input must pass
	 * UrlAudioImport.uri and NasSongResolver.fixedSongID, and an exception from either rejects it.
	 */
	static void validate(String input) throws IOException {
		if (input.startsWith("content://")) {
			if (Uri.parse(input).getAuthority() == null ||
					input.length() > 8192) {
				throw new IOException("\u4e0d\u652f\u6301\u7684\u5206\u4eab\u5185\u5bb9");
			}
		} else {
			UrlAudioImport.uri(input);
			NasSongResolver.fixedSongID(input);
		}
	}

	/**
	 * Creates a single-item session whose target is a recording id, so the copied content becomes
	 * that recording's score image instead of a new song.
	 */
	static synchronized ImportSession createImage(Context context, String uri, String target) throws Exception {
		if (!uri.startsWith("content://")) {
			throw new IOException("\u4e0d\u652f\u6301\u7684\u5206\u4eab\u5185\u5bb9");
		}
		return create(context, Collections.singletonList(uri), "", target);
	}

	/**
	 * Decides from the library rather than item.state. Audio items are looked up by song id in
	 * playlists, where the song's file must also exist, and by recordingByID otherwise. Image
	 * items count only when the target recording's image is exactly id.score and that file exists.
	 */
	boolean committed(Item item) {
		if (item.target.isEmpty()) {
			String persistedID = item.songID.isEmpty() ? item.id : item.songID;
			MusicStore.Song song = isPlaylist()
					? store.song(persistedID)
					: store.recordingByID(persistedID);
			return song != null && (!isPlaylist() || store.file(song).isFile());
		}
		MusicStore.Song song = store.recordingByID(item.target);
		return song != null && song.image.equals(item.id + ".score") &&
				new File(store.directory, song.image).isFile();
	}

	/**
	 * UUID.fromString throws on anything but a UUID, so only UUID-shaped ids reach the folder
	 * path. A registered instance is returned as is, so a running session is never rebuilt over
	 * itself.
	 */
	static synchronized ImportSession load(Context context, String id) throws Exception {
		UUID.fromString(id);
		ImportSession session = active.get(id);
		if (session != null) return session;
		session = new ImportSession(context, MusicStore.get(context), id);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(
				new File(session.folder, "job.json").toPath()), StandardCharsets.UTF_8));
		JSONArray list = json.getJSONArray("items");
		session.playlistTitle = json.optString("playlistTitle");
		session.playlistTarget = json.optString("playlistTarget");
		session.playlistResult = json.optString("playlistResult");
		session.localLimit = json.optLong("localLimit", 150_000_000);
		if (session.localLimit != 150_000_000 && session.localLimit != 1_000_000_000) {
			throw new IOException("Invalid size policy");
		}
		// The assignment inside the condition both restores albumImport and tests it; album
		// journals must have no target playlist and 1 to 100 items.
		if (session.albumImport = json.optBoolean("albumImport")) {
			session.playlistTitle = AppAlbumLink.title(session.playlistTitle);
			if (!session.playlistTarget.isEmpty() || list.length() < 1 ||
					list.length() > 100) {
				throw new IOException(
						"\u65e0\u6cd5\u8bfb\u53d6\u5bfc\u5165\u8fdb\u5ea6"
				);
			}
		} else if (session.isPlaylist()) {
			PlaylistPayload.title(session.playlistTitle);
		}
		if (session.isPlaylist()) {
			if (!session.playlistTarget.isEmpty()) UUID.fromString(session.playlistTarget);
			// importPlaylist is given the session id, so a playlist with that id shows the
			// playlist step already ran even if playlistResult was not saved.
			if (session.playlistTarget.isEmpty() && session.store.playlist(id) != null) {
				session.playlistResult = id;
			}
		}
		if (list.length() > 400) {
			throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u5bfc\u5165\u8fdb\u5ea6");
		}
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.getJSONObject(i);
			Item item = new Item(obj.getString("input"), obj.getString("source"));
			item.id = obj.getString("id");
			item.target = obj.optString("target");
			item.songID = obj.optString("songID");
			item.name = obj.optString("name");
			item.audioLabel = obj.optString("audioLabel");
			item.scoreLabel = obj.optString("scoreLabel");
			if (!item.songID.isEmpty()) UUID.fromString(item.songID);
			UUID.fromString(item.id);
			validate(item.input);
			if (session.albumImport) {
				AppAlbumLink.validateUrl(item.input);
				if (!item.source.equals(item.input) || !item.target.isEmpty()) {
					throw new IOException(
							"\u65e0\u6cd5\u8bfb\u53d6\u5bfc\u5165\u8fdb\u5ea6"
					);
				}
			}
			item.state = obj.getString("state");
			item.error = obj.optString("error");
			JSONArray linkArray = obj.optJSONArray("links");
			List<String> links = new ArrayList<>();
			if (linkArray != null) {
				// Keeps at most the first 32 links, whatever the journal holds.
				for (int j = 0; j < Math.min(32, linkArray.length()); j++) {
					links.add(linkArray.getString(j));
				}
			}
			item.links = Collections.unmodifiableList(new ArrayList<>(links));
			// Reconciles with the library: an item that really is in the library becomes committed
			// whatever its saved state was, and an image item then takes its target as songID.
			boolean committed = session.committed(item);
			File library = new File(
					session.store.directory,
					item.id + (item.target.isEmpty() ? ".audio" : ".score")
			);
			File pending = new File(session.folder, item.id + ".pending-score");
			if (committed) {
				item.state = "committed";
				if (!item.target.isEmpty()) {
					item.songID = item.target;
				}
			} else if (item.state.equals("waiting") || item.state.equals("downloading")) {
				item.state = session.albumImport ? "waiting" : "failed";
				item.error = session.albumImport
						? ""
						: "\u5bfc\u5165\u4e2d\u65ad\uff0c\u53ef\u91cd\u8bd5\u3002\u5df2\u5bfc\u5165\u7684\u6b4c\u66f2\u4ecd\u4fdd\u7559\u3002";
			} else if (item.state.equals("scoreOnly")) {
				if (library.isFile()) {
					if (pending.isFile()) library.delete();
					else Files.move(
							library.toPath(), pending.toPath(),
							StandardCopyOption.ATOMIC_MOVE
					);
				}
				item.target = "";
			}
			// Files left in the library by an uncommitted item are removed; scoreOnly items are
			// spared because their score is handled above.
			if (!committed && !item.state.equals("committed") &&
					!item.state.equals("scoreOnly") && library.isFile()) library.delete();
			if (!committed && item.target.isEmpty()) {
				new File(session.store.directory, item.id + ".score").delete();
			}
			// When a commit adopted a song under a different id, files named after item.id belong
			// to nobody and are deleted.
			if (item.target.isEmpty() && !item.songID.isEmpty() &&
					!item.id.equals(item.songID)) {
				library.delete();
				new File(session.store.directory, item.id + ".score").delete();
			}
			session.items.add(item);
		}
		// Temporary download files from an earlier run are always partial or orphaned at this
		// point, so they are removed before the session is registered.
		File[] temporary = session.folder.listFiles((folder, name) ->
				name.startsWith("url-import-") || name.startsWith("content-import-"));
		if (temporary != null) {
			for (File file : temporary) file.delete();
		}
		session.save();
		active.put(id, session);
		return session;
	}

	/**
	 * Writes a temp file in the same folder and hands it to journalIO.replace, so job.json is
	 * replaced in one step and never half written. The temp is deleted in finally in case replace
	 * did not consume it. The "last" pref then points at this session.
	 */
	synchronized void save() throws Exception {
		JSONArray array = new JSONArray();
		for (Item item : items) array.put(item.json());
		File temporary = File.createTempFile("job-", ".commit", folder);
		try {
			journalIO.write(temporary, new JSONObject().put("items", array)
					.put("playlistTitle", playlistTitle)
					.put("playlistTarget", playlistTarget)
					.put("playlistResult", playlistResult)
					.put("albumImport", albumImport)
					.put("localLimit", localLimit)
					.toString().getBytes(StandardCharsets.UTF_8));
			journalIO.replace(temporary, new File(folder, "job.json"));
		} finally {
			temporary.delete();
		}
		SharedPreferences prefs = context.getSharedPreferences("imports", Context.MODE_PRIVATE);
		synchronized (prefs) {
			prefs.edit().putString("last", id).commit();
		}
	}

	/**
	 * Failed items count as pending only when the caller asked for a retry.
	 */
	private static boolean pending(Item item, boolean retryFailures) {
		return item.state.equals("waiting") ||
				(retryFailures && item.state.equals("failed"));
	}

	/**
	 * Lists the distinct inputs still to import that the library does not already hold by source,
	 * for a single batch lookup in the album cache.
	 */
	private List<String> pendingAlbumSources(boolean retryFailures) {
		Set<String> sources = new LinkedHashSet<>();
		for (Item item : snapshot()) {
			if (pending(item, retryFailures) && store.bySource(item.input) == null) {
				sources.add(item.input);
			}
		}
		return new ArrayList<>(sources);
	}

	/**
	 * Does nothing while a run is active or once a playlist session has its result. The
	 * certificate setting is read once here, so changing it mid-run has no effect until the next
	 * start.
	 */
	synchronized void start(boolean retryFailed) {
		if (running || (isPlaylist() && !playlistResult.isEmpty())) return;
		AnalysisWork.cancelAll();
		running = true;
		cancel = new UrlAudioImport.Cancel();
		fatal = "";
		certificatePrompt = false;
		resetProgress();
		boolean ignoreCertificates =
				AppSettings.prefs(context).getBoolean(
						"ignoreDownloadCertificate", false
				);
		// A fresh single-thread executor per run, shut down in the outer finally once the run
		// ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			try {
				UrlAudioImport.Progress downloadProgress = this::progress;
				NasSongResolver nas = nasFactory.create(
						folder, cancel, downloadProgress, ignoreCertificates
				);
				nas.stages = this::setStage;
				JingbaiAlbumCache albumCache = albumImport
						? new JingbaiAlbumCache(
								folder, cancel, downloadProgress,
								albumConnections, this::setStage
						)
						: null;
				Map<String, JingbaiAlbumCache.CachedSong> cachedSongs =
						albumCache == null
								? Collections.emptyMap()
								: albumCache.lookup(pendingAlbumSources(retryFailed));
				cancel.check();
				// Walks by index because expanding a NAS share inserts items right after the
				// current one, and those are then handled in the following passes.
				for (int i = 0; i < items.size(); i++) {
					Item item = items.get(i);
					// The claim is made under the lock and saved at once, so the journal shows
					// which item was in progress if the process dies.
					synchronized (this) {
						if (!pending(item, retryFailed)) continue;
						item.state = "downloading";
						item.error = "";
						resetProgress();
						save();
					}
					File audio = null;
					File image = null;
					File library = null;
					File libraryScore = null;
					try {
						cancel.check();
						String fixedSongID = NasSongResolver.fixedSongID(item.input);
						// A whole NAS share expands into one item per selected song.
						if (NasSongResolver.supports(item.input) && fixedSongID == null &&
								NasSongResolver.selection(item.input) == null) {
							NasSongResolver.Listing listing =
									nas.inspect(item.input);
							List<NasSongResolver.Pair> selected =
									nas.selected(item.input, listing);
							String parent = item.input;
							synchronized (this) {
								// The expanded share replaces one item, hence the minus one: 10
								// items and 5 selected songs give 14, which is under the 400 cap.
								if (items.size() + selected.size() - 1 > 400) {
									throw new IOException(
											"NAS \u5206\u4eab\u6587\u4ef6\u8fc7\u591a\uff0c\u8bf7\u5206\u6210\u6bcf\u6b21\u4e0d\u8d85\u8fc7 100 \u9996\u6b4c\u66f2\u7684\u5206\u4eab\u3002"
									);
								}
								item.input = NasSongResolver.source(
										parent, selected.get(0).audio().path());
								item.source = item.input;
								for (int offset = 1;
										offset < selected.size(); offset++) {
									String child = NasSongResolver.source(
											parent, selected.get(offset).audio().path());
									items.add(i + offset, new Item(child, child));
								}
								save();
							}
						}
						// A song already in the library with the same source is committed without
						// downloading; songID is then set, so the finally block keeps no files for
						// this item.
						if (isPlaylist() || NasSongResolver.supports(item.input)) {
							if (!playlistTarget.isEmpty() &&
									store.playlist(playlistTarget) == null) {
								throw new IOException("\u64ad\u653e\u5217\u8868\u5df2\u79fb\u9664");
							}
							MusicStore.Song reused = store.bySource(item.input);
							if (reused != null) {
								cancel.commit(() -> {
									synchronized (this) {
										item.songID = reused.id;
										item.state = "committed";
										save();
									}
								});
								continue;
							}
						}
						String source = item.source;
						String name = "";
						String resolved = "";
						boolean fromAlbumCache = false;
						// Content copies are staged in the session folder; a content URI is not
						// kept as the song's source.
						if (item.input.startsWith("content://")) {
							setStage(item.target.isEmpty()
									? SongImportStage.DOWNLOADING_MUSIC
									: SongImportStage.DOWNLOADING_SCORE);
							audio = File.createTempFile("content-import-", ".audio", folder);
							name = copyContent(Uri.parse(item.input), audio, !item.target.isEmpty());
							if (source.startsWith("content://")) source = "";
						} else if (NasSongResolver.supports(item.input)) {
							// Fixed song ids try the album cache first; a cache hit skips audio
							// validation later, and a miss falls back to the resolver, which is
							// told it is in playlist mode when there is more than one item.
							if (fixedSongID != null) {
								NasSongResolver.FixedResult fixed = null;
								JingbaiAlbumCache.CachedSong cached = cachedSongs.get(
										item.input
								);
								if (cached != null) {
									fixed = albumCache.resolve(item.input, cached);
								}
								fromAlbumCache = fixed != null;
								boolean playlist = isPlaylist() || items.size() > 1;
								if (fixed == null) {
									fixed = nas.resolveFixed(item.input, playlist);
								}
								audio = fixed.audio();
								image = fixed.image();
								name = fixed.name();
								resolved = fixed.source();
								synchronized (this) {
									item.name = name;
									item.audioLabel = fixed.manifest().audioLabel();
									item.scoreLabel = fixed.manifest().scoreLabel();
									save();
								}
								if (audio == null) {
									// Score without audio: keep it aside until a song is chosen for it.
									if (albumImport) {
										throw new IOException(
												"NAS \u5206\u4eab\u4e2d\u6ca1\u6709\u53ef\u5bfc\u5165\u7684 MP3 \u6587\u4ef6\u3002"
										);
									}
									// The score is parked as id.pending-score, which is where
									// attachScore and load look for it.
									File pendingScore = new File(folder, item.id + ".pending-score");
									if (image == null) {
										throw new IOException(
												"\u6b4c\u66f2\u6e05\u5355\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u94fe\u63a5\u540e\u91cd\u8bd5\u3002"
										);
									}
									Files.move(image.toPath(), pendingScore.toPath(),
											StandardCopyOption.ATOMIC_MOVE,
											StandardCopyOption.REPLACE_EXISTING);
									image = null;
									synchronized (this) {
										item.state = "scoreOnly";
										save();
									}
									continue;
								}
								source = resolved;
							} else {
								SongLinkResolver.Song song = nas.resolve(item.input);
								audio = song.audio();
								image = song.image();
								name = song.name();
								source = song.source();
								resolved = source;
							}
						} else {
							// Plain links are capped at 150,000,000 bytes. A song page is resolved
							// into audio and score, any other page is kept as a list of links for
							// the user (an error inside playlists), and anything else is the
							// downloaded file itself.
							setStage(SongImportStage.DOWNLOADING_MUSIC);
							UrlAudioImport.Result result = UrlAudioImport.fetch(
									item.input, folder, cancel, downloadProgress,
									150_000_000L, ignoreCertificates
							);
							if (!result.songPage().isEmpty()) {
								SongLinkResolver.Song song = SongLinkResolver.resolve(
										result.resolved(), result.songPage(), folder,
										cancel, downloadProgress, ignoreCertificates,
										this::setStage
								);
								audio = song.audio();
								image = song.image();
								name = song.name();
								resolved = song.source();
							} else if (result.isPage()) {
								if (isPlaylist()) throw new IOException(
										"\u94fe\u63a5\u4e0d\u662f\u652f\u6301\u7684\u97f3\u9891\u6216\u9759\u6001\u7f51\u9875"
								);
								synchronized (this) {
									item.links = result.links();
									item.state = "links";
									save();
								}
								continue;
							} else {
								audio = result.file();
								name = UrlAudioImport.name(result.resolved());
								resolved = result.resolved();
							}
						}
						cancel.check();
						setStage(SongImportStage.VALIDATING);
						// Scores and album-cache hits skip the audio check; every other audio file
						// is checked before it enters the library.
						if (item.target.isEmpty() && !fromAlbumCache) {
							ImportAudioValidation.check(audio, cancel);
						}
						library = new File(
								store.directory, item.id + (item.target.isEmpty() ? ".audio" : ".score")
						);
						// Refuses to overwrite an existing library file with the same item id.
						if (library.exists()) {
							throw new IOException("\u5bfc\u5165\u6587\u4ef6\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u5f00\u68c0\u67e5");
						}
						Files.move(audio.toPath(), library.toPath(), StandardCopyOption.ATOMIC_MOVE);
						// Cleared after the move so the finally block no longer deletes it;
						// whether the moved file stays is decided there by committed(item).
						audio = null;
						cancel.check();
						if (image != null) {
							File score = new File(store.directory, item.id + ".score");
							libraryScore = score;
							if (score.exists()) {
								throw new IOException("\u5bfc\u5165\u6587\u4ef6\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u5f00\u68c0\u67e5");
							}
							Files.move(image.toPath(), score.toPath(), StandardCopyOption.ATOMIC_MOVE);
							image = null;
						}
						File committedAudio = library;
						File committedScore = libraryScore;
						String songName = name;
						String songSource = source;
						String songResolved = resolved;
						// Picks the adopt call: fixed tracks may resolve to an existing song and
						// then record its id in songID; otherwise audio with score, audio alone,
						// or a score image for the target recording.
						UrlAudioImport.Commit commitAction =
								() -> {
									if (fixedSongID != null && item.target.isEmpty()) {
										MusicStore.Song song = store.adoptFixedTrack(
												committedAudio, committedScore,
												songName, songSource, item.id
										);
										if (!item.id.equals(song.id)) {
											synchronized (this) { item.songID = song.id; }
										}
									} else if (committedScore != null) {
										store.adoptImport(committedAudio, committedScore, songName,
												songSource, songResolved, item.id);
									} else if (item.target.isEmpty()) {
										store.adoptImport(committedAudio, songName, songSource, songResolved, item.id);
									} else {
										store.adoptImage(committedAudio, item.target);
									}
								};
						cancel.commit(commitAction);
						synchronized (this) {
							item.state = "committed";
							save();
						}
					} catch (Exception e) {
						// A commit that finished before the exception still counts as committed.
						// Cancelled album items return to waiting. A certificate failure that
						// offers an ignore option sets the prompt flag. An exception whose message
						// equals the text checked below marks the item skipped instead of failed.
						synchronized (this) {
							if (committed(item)) {
								item.state = "committed";
							} else if (albumImport && cancel.isCancelled()) {
								item.state = "waiting";
								item.error = "";
							} else {
								DownloadCertificateException certificate =
									DownloadCertificateException.find(e);
								if (!cancel.isCancelled() &&
										certificate != null &&
										certificate.offersIgnore(
										AppSettings.prefs(context).getBoolean(
												"ignoreDownloadCertificate", false))) {
									certificatePrompt = true;
								}
								String message = e.getMessage();
								if ("\u5df2\u8df3\u8fc7\u4ec5\u6709\u6b4c\u8c31\u7684\u6b4c\u66f2\u3002"
										.equals(message)) {
									item.state = "skipped";
								} else {
									item.state = "failed";
									if (cancel.isCancelled()) {
										message = "\u5bfc\u5165\u5df2\u53d6\u6d88";
									} else if (DownloadCertificateException
											.isCertificateFailure(e)) {
										message = "\u4e0b\u8f7d\u670d\u52a1\u5668\u8bc1\u4e66\u6821\u9a8c\u5931\u8d25";
									} else if (e instanceof SSLException) {
										message = "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u94fe\u63a5";
									} else if (e instanceof SocketTimeoutException) {
										message = "\u4e0b\u8f7d\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5";
									} else if (!Arrays.asList(
											"\u65e0\u6cd5\u8bfb\u53d6 NAS \u5206\u4eab\uff0c\u8bf7\u786e\u8ba4\u94fe\u63a5\u6709\u6548\u3001\u65e0\u9700\u5bc6\u7801\u4e14\u5141\u8bb8\u4e0b\u8f7d\u3002",
											"NAS \u5206\u4eab\u4e2d\u6ca1\u6709\u53ef\u5bfc\u5165\u7684 MP3 \u6587\u4ef6\u3002",
											"\u5b58\u5728\u591a\u5f20\u540c\u540d\u6b4c\u8c31\uff0c\u8bf7\u6bcf\u9996\u6b4c\u66f2\u53ea\u4fdd\u7559\u4e00\u5f20\u540c\u540d\u56fe\u7247\u540e\u91cd\u8bd5\u3002",
											"NAS \u5206\u4eab\u6587\u4ef6\u8fc7\u591a\uff0c\u8bf7\u5206\u6210\u6bcf\u6b21\u4e0d\u8d85\u8fc7 100 \u9996\u6b4c\u66f2\u7684\u5206\u4eab\u3002",
											"\u6b4c\u66f2\u94fe\u63a5\u65e0\u6548\uff0c\u8bf7\u68c0\u67e5\u56fa\u5b9a\u6b4c\u66f2 ID\u3002",
											"\u6b4c\u66f2\u6e05\u5355\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u94fe\u63a5\u540e\u91cd\u8bd5\u3002",
											"\u6b4c\u66f2\u6e05\u5355\u5185\u5bb9\u65e0\u6548\uff0c\u672a\u5bfc\u5165\u4efb\u4f55\u6587\u4ef6\u3002",
											"\u6b4c\u66f2\u6587\u4ef6\u6821\u9a8c\u5931\u8d25\uff0c\u672a\u5bfc\u5165\u4efb\u4f55\u6587\u4ef6\u3002",
											"\u5bfc\u5165\u5df2\u53d6\u6d88", "\u6587\u4ef6\u8d85\u8fc7\u5927\u5c0f\u9650\u5236",
											"\u4e0b\u8f7d\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5",
											"\u94fe\u63a5\u91cd\u5b9a\u5411\u6b21\u6570\u8fc7\u591a",
											"\u94fe\u63a5\u54cd\u5e94\u65e0\u6548",
											"\u4e0d\u5141\u8bb8 HTTPS \u8df3\u8f6c\u5230 HTTP",
											"\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u94fe\u63a5",
											"\u94fe\u63a5\u4e0d\u662f\u652f\u6301\u7684\u97f3\u9891\u6216\u9759\u6001\u7f51\u9875",
											"\u4e0b\u8f7d\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5",
											"\u7f51\u9875\u6ca1\u6709\u53ef\u7528\u7684\u9759\u6001\u97f3\u9891\u94fe\u63a5",
											"\u4e0d\u652f\u6301\u6b64\u97f3\u9891\u7f16\u7801",
											"\u97f3\u9891\u65e0\u6cd5\u89e3\u7801",
											"\u6587\u4ef6\u4e0d\u542b\u53ef\u64ad\u653e\u7684\u97f3\u9891",
											"\u6b4c\u66f2\u5df2\u79fb\u9664",
											"\u65e0\u6cd5\u8bc6\u522b\u56fe\u7247\u683c\u5f0f"
											).contains(message)) {
										message = item.input.startsWith("content://")
												? "\u65e0\u6cd5\u8bfb\u53d6\u5206\u4eab\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u5206\u4eab\u6216\u9009\u62e9\u6587\u4ef6"
												: "\u5bfc\u5165\u5931\u8d25\uff0c\u539f\u97f3\u4e50\u5e93\u672a\u88ab\u8986\u76d6";
									}
								}
								item.error = message;
							}
							save();
						}
					} finally {
						if (audio != null) audio.delete();
						if (image != null) image.delete();
						// Library files stay only when they became this item's own song.
						if (!item.songID.isEmpty() || !committed(item)) {
							if (library != null) library.delete();
							if (libraryScore != null) libraryScore.delete();
						}
					}
					// Checked after every item, so a cancel during a commit still stops the loop
					// before the next item.
					cancel.check();
					// An album stops at the first certificate prompt so the user can decide before
					// the rest of the items are tried.
					if (albumImport && certificatePrompt) break;
				}
				cancel.check();
				// An album halted for a certificate prompt skips the playlist step until a later
				// run.
				if (!albumImport || !certificatePrompt) savePlaylist(false);
			} catch (Exception e) {
				// Album imports report a resumable pause when cancelled; anything else reports a
				// stop, and a target playlist still receives the songs committed so far.
				fatal = albumImport && cancel.isCancelled()
						? "\u5df2\u6682\u505c\uff0c\u5bfc\u5165\u8fdb\u5ea6\u5df2\u4fdd\u7559\u3002"
						: "\u5bfc\u5165\u5df2\u505c\u6b62\uff0c\u53ef\u91cd\u5f00\u68c0\u67e5\u6216\u91cd\u8bd5";
				try {
					finishTargetPlaylistAfterStop();
				} catch (Exception ignored) {
				}
			} finally {
				synchronized (this) {
					// Items still waiting or downloading are settled: back to waiting for albums,
					// failed with an error message otherwise. running is cleared last, after the
					// final save, so a new start cannot overlap this save.
					for (Item item : items) {
						if (item.state.equals("waiting") || item.state.equals("downloading")) {
							item.state = albumImport ? "waiting" : "failed";
							item.error = albumImport ? "" : "\u5bfc\u5165\u5df2\u53d6\u6d88";
						}
					}
					try {
						save();
					} catch (Exception ignored) {
						fatal = "\u65e0\u6cd5\u4fdd\u5b58\u5bfc\u5165\u8fdb\u5ea6";
					}
					running = false;
				}
				executor.shutdown();
			}
		});
	}

	/**
	 * Signals only the Cancel object of the current or latest run.
	 */
	void cancel() {
		cancel.cancel();
	}

	synchronized void attachScore(Item item, String scoreID) throws Exception {
		attachScore(item, scoreID, null, true);
	}

	/**
	 * Only a scoreOnly item of this session can take a score, and its pending file must exist
	 * while id.score must not. With intakeCheck false, a target that already has an image is
	 * rejected. The target is saved before the move so load can undo a half-done attach; if
	 * adoption fails, the file is moved back to pending.
	 */
	synchronized void attachScore(Item item, String scoreID, ProjectLibrary.Input jam,
			boolean intakeCheck)
			throws Exception {
		if (!items.contains(item) || !item.state.equals("scoreOnly")) {
			throw new IOException("\u56fe\u7247\u8c31\u5df2\u5904\u7406");
		}
		File source = new File(folder, item.id + ".pending-score");
		File committed = new File(store.directory, item.id + ".score");
		if (!source.isFile() || committed.exists()) {
			throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247\u8c31");
		}
		synchronized (store) {
			MusicStore.Song target = store.song(scoreID);
			if (target == null) throw new IOException("\u6b4c\u66f2\u5df2\u79fb\u9664");
			if (jam != null) store.requireProjects().checkJamInput(jam);
			if (!intakeCheck && !target.image.isEmpty()) {
				throw new IOException("\u97f3\u4e50\u5e93\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u540e\u4fdd\u5b58\u3002");
			}
			item.target = scoreID;
			save();
			Files.move(source.toPath(), committed.toPath(), StandardCopyOption.ATOMIC_MOVE);
			boolean adopted = false;
			try {
				store.adoptImage(committed, scoreID, jam);
				adopted = true;
				item.songID = scoreID;
				item.state = "committed";
				item.error = "";
				save();
			} catch (Exception e) {
				if (!adopted && committed.isFile()) {
					Files.move(committed.toPath(), source.toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				}
				throw e;
			}
		}
	}

	/**
	 * The display name loses its last extension: "song.mp3" gives "song", "a.b.c" gives "a.b"; a
	 * localized default is used when the provider has no name. The running count builds on bytes,
	 * which the caller's setStage or resetProgress sets to 0, and it only grows because progress
	 * is called while in a download stage. The cap is 25,000,000 bytes for images and localLimit
	 * for audio; the file is synced to disk before the audio signature check.
	 */
	String copyContent(Uri uri, File target, boolean image) throws Exception {
		String name = L10n.t("\u5bfc\u5165\u7684\u97f3\u4e50");
		try (Cursor cursor = context.getContentResolver().query(
				uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null
		)) {
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				name = cursor.getString(0).replaceFirst("\\.[^.]+$", "");
			}
		}
		try (InputStream input = context.getContentResolver().openInputStream(uri);
				FileOutputStream output = new FileOutputStream(target)) {
			if (input == null) throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u6587\u4ef6");
			cancel.input(input);
			byte[] buffer = new byte[32768];
			total = -1;
			int read;
			while ((read = input.read(buffer)) != -1) {
				cancel.check();
				long copied = bytes + read;
				progress(copied, -1);
				if (copied > (image ? 25_000_000 : localLimit)) {
					throw new IOException("\u6587\u4ef6\u8d85\u8fc7\u5927\u5c0f\u9650\u5236");
				}
				output.write(buffer, 0, read);
			}
			output.flush();
			output.getFD().sync();
		} finally {
			cancel.clearInput();
		}
		if (!image && !UrlAudioImport.signature(target)) {
			throw new IOException("\u94fe\u63a5\u4e0d\u662f\u652f\u6301\u7684\u97f3\u9891\u6216\u9759\u6001\u7f51\u9875");
		}
		return name;
	}

	/**
	 * A copy made under the lock, for callers that iterate while the worker may insert items.
	 */
	synchronized List<Item> snapshot() {
		return new ArrayList<>(items);
	}

	/**
	 * Immutable progress value; total is -1 while the size is unknown.
	 */
	record StageProgress(
			SongImportStage stage,
			long bytes,
			long total
	) {
	}

}
