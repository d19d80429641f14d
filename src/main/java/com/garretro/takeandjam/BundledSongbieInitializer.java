/*
 * Installs a bundled example song and its one-page score image into the music and score libraries,
 * recording each finished step as a marker file under the state directory so it is skipped on
 * later launches. initializeApplication opens both stores and tolerates either being unavailable.
 * initialize runs the steps inside the project store's maintenance call while holding the music
 * store's monitor. The steps run in order: music, score, binding, then the image refresh. Every
 * failure is collected so later steps still run. Tombstone files at a library root record that the
 * example was deleted there, so it is never reinstalled.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class BundledSongbieInitializer {
	static final String SCORE_ID = "f1c25b3e-cd1d-4c20-8de8-8578a25728af";
	static final String SONG_ID = "6f3109c1-bda2-4a4b-9df0-7eed3b91451a";
	static final String SCORE_REVISION_ID = "30cb88b0-970f-4ea8-82fa-441049c762c0";
	static final String AUDIO_FILE = "songbie-example-"+SONG_ID+".m4a";
	static final String IMAGE_FILE = "songbie-example-"+SONG_ID+".jpg";
	static final String TITLE ="示例音乐·送别·作者自制(捂脸)";
	static final String AUDIO_ASSET = "examples/songbie/audio.m4a";
	static final String IMAGE_ASSET = "examples/songbie/score.jpg";
	/**
	 * Expected lowercase hex SHA-256 digests of the bundled assets; PREVIOUS_IMAGE_SHA identifies
	 * the older score image that install and refreshImage replace with the current one.
	 */
	private static final String AUDIO_SHA =
			"ebe63cf0f0a570973c53c6a00aa68d706d353a62abce805cf33930d26a23c13e";
	private static final String IMAGE_SHA =
			"08e5019a06d8d01f7c4c9a992bc02c5ef72371538566b85ea13dbee701abeb71";
	private static final String PREVIOUS_IMAGE_SHA =
			"05fc1082fdb596fbb62b948b667980dcab201a82c68e4a90247fc24806a2d9c6";
	private static final String MUSIC_TOMBSTONE = ".songbie-example-deleted";
	private static final String SCORE_TOMBSTONE = ".songbie-example-score-deleted";
	private final Context context;
	private final MusicStore music;
	private final ScoreFiles scores;
	private final File state;

	static void initializeApplication(Context context) {
		try {
			// Holds the music.done, score.done and binding.done markers; a missing marker makes
			// its step run again on the next launch.
			File state = new File(context.getFilesDir(), "bundled-examples/songbie-v1");
			MusicStore music;
			// A store that fails to open becomes null so the other library can still be set up;
			// the step needing it then throws and is logged.
			try {
				music = MusicStore.get(context);
			} catch (Exception error) {
				music = null;
				Log.w("BundledSongbie", "Music example initialization deferred", error);
			}
			ScoreFiles scores;
			try {
				scores = new ScoreFiles(context);
			} catch (Exception error) {
				scores = null;
				Log.w("BundledSongbie", "Score example initialization deferred", error);
			}
			new BundledSongbieInitializer(context, music, scores, state).initialize();
		} catch (Exception error) {
			Log.w("BundledSongbie", "Example initialization deferred", error);
		}
	}

	BundledSongbieInitializer(Context context, MusicStore music, ScoreFiles scores, File state) {
		// Only the application context is kept, and assets are read through it whatever Context
		// was passed.
		this.context = context.getApplicationContext();
		this.music = music;
		this.scores = scores;
		this.state = state;
	}

	void initialize() throws Exception {
		ProjectStore project = music == null ? null : music.projectStore();
		if (project == null) {
			initializeSilently();
			return;
		}
		// Holding the store's monitor serialises this work against any other code synchronizing on
		// the same MusicStore.
		synchronized (music) {
			project.maintenance(this::initializeSilently);
		}
	}

	private void initializeSilently() throws Exception {
		Exception failure = null;
		try {
			// Each step's exception is caught so the remaining steps still run.
			initializeMusic();
		} catch (Exception error) {
			failure = error;
		}
		try {
			initializeScore();
		} catch (Exception error) {
			if (failure == null) failure = error;
			else failure.addSuppressed(error);
		}
		try {
			initializeBinding();
		} catch (Exception error) {
			if (failure == null) failure = error;
			else failure.addSuppressed(error);
		}
		try {
			refreshImage(read(IMAGE_ASSET, 25_000_000), PREVIOUS_IMAGE_SHA);
		} catch (Exception error) {
			if (failure == null) failure = error;
			else failure.addSuppressed(error);
		}
		// The first failure is thrown, with any later ones attached as suppressed exceptions.
		if (failure != null) throw failure;
	}

	private void initializeMusic() throws Exception {
		if (music == null) throw new IOException("音乐库不可用");
		File done = new File(state, "music.done");
		if (done.isFile()) return;
		// A tombstone or an existing recording with SONG_ID counts as done, so a deleted or
		// already present example is not installed again.
		if (musicDeleted(music.directory)) {
			mark(done, "music-v1\n");
			return;
		}
		if (music.recordingByID(SONG_ID) != null) {
			mark(done, "music-v1\n");
			return;
		}
		File audio = new File(music.directory, AUDIO_FILE);
		File image = new File(music.directory, IMAGE_FILE);
		// Both files are verified and placed before adoptBundledExample. The marker is written
		// last, so a crash before it repeats the whole step.
		install(AUDIO_ASSET, AUDIO_SHA, audio);
		install(IMAGE_ASSET, IMAGE_SHA, image);
		music.adoptBundledExample(audio, image, TITLE, SONG_ID);
		mark(done, "music-v1\n");
	}

	private void initializeScore() throws Exception {
		if (scores == null) throw new IOException("乐谱库不可用");
		File done = new File(state, "score.done");
		if (done.isFile()) return;
		ProjectStore project = music == null ? null : music.projectStore();
		// The score is skipped if its tombstone exists or the project store reports the example
		// audio as retired.
		if (scoreDeleted(scores.root())
				|| (project != null && project.retired("audio", SONG_ID))) {
			mark(done, "score-v1\n");
			return;
		}
		// A library that already has any score document is left untouched, and the step is marked
		// done.
		if (scores.hasAnyDocumentFiles()) {
			mark(done, "score-v1\n");
			return;
		}
		byte[] bytes = read(IMAGE_ASSET, 25_000_000);
		if (!digest(bytes).equals(IMAGE_SHA)) throw new IOException("示例乐谱校验失败");
		scores.ensureImageOnly(SCORE_ID, SCORE_REVISION_ID, TITLE, SONG_ID,
				IMAGE_FILE, bytes);
		mark(done, "score-v1\n");
	}


	private void initializeBinding() throws Exception {
		if (music == null || scores == null) return;
		File done = new File(state, "binding.done");
		// Returns without a marker until the score document exists, so binding is retried on later
		// runs; a deleted score or a missing song also returns unmarked.
		if (done.isFile() || !scores.hasDocument(SCORE_ID)) return;
		JSONObject score = scores.load(SCORE_ID);
		if (score.optBoolean("deleted")) return;
		MusicStore.Song song = music.song(SONG_ID);
		if (song == null) return;
		music.initializeBundledScoreLink(song, score.optString("id"), score.optString("sourceImage"));
		mark(done, "binding-v1\n");
	}

	// Replaces copies of the older bundled score image (by hash) with the current one,
	// in both the score library and the song's cover image.
	void refreshImage(byte[] image, String previousHash) throws Exception {
		// The new image must match IMAGE_SHA before any score or cover file is touched.
		if (!digest(image).equals(IMAGE_SHA)) throw new IOException("示例乐谱校验失败");
		if (scores != null) for (JSONObject score : scores.list()) {
			if (!SCORE_ID.equals(score.optString("id")) &&
					!SONG_ID.equals(score.optString("sourceSongId"))) continue;
			// Only single-page scores linked to the example by id or sourceSongId are considered.
			if (ScoreFiles.pageCount(score) != 1) continue;
			byte[] old = scores.image(score, "original.jpg");
			if (old == null) continue;
			String oldHash = digest(old);
			// previous means original.jpg still holds the old image; candidate means it already
			// holds the new one while the pending flag remains from an interrupted run.
			boolean previous = oldHash.equals(previousHash);
			boolean candidate = oldHash.equals(IMAGE_SHA) && IMAGE_SHA.equals(
					score.optString("bundledImageUpgradePending"));
			if (!previous && !candidate) continue;
			String revision = score.optString("revision");
			// The revision names the directory written below, so it must be 36 hex digits and
			// hyphens.
			if (!revision.matches("[0-9a-fA-F-]{36}")) {
				throw new IOException("无效的乐谱版本编号");
			}
			// The pending flag is committed before original.jpg is overwritten. After the write,
			// the second commit clears sourceMap and the flag. A run stopped between the two
			// commits is finished later through the candidate branch.
			if (previous) {
				score.put("bundledImageUpgradePending", IMAGE_SHA);
				scores.commit(score);
				ScoreFiles.write(new File(new File(scores.root(), revision), "original.jpg"), image);
			}
			score.put("sourceMap", "");
			score.remove("bundledImageUpgradePending");
			scores.commit(score);
		}
		if (music == null) return;
		MusicStore.Song song = music.song(SONG_ID);
		if (song == null || song.image.isEmpty()) return;
		File file = new File(music.directory, song.image);
		// The cover is rewritten only when its canonical parent is the music directory itself, so
		// a song.image that names another directory is ignored. It must also still hash to
		// previousHash.
		if (!file.getCanonicalFile().getParentFile().equals(
				music.directory.getCanonicalFile()) || !file.isFile()) return;
		String current = digest(Files.readAllBytes(file.toPath()));
		if (current.equals(previousHash)) ScoreFiles.write(file, image);
	}

	private byte[] read(String asset, int maxBytes) throws IOException {
		try (InputStream input = context.getAssets().open(asset)) {
			// bounded caps the asset read at maxBytes.
			return ScoreStudioActivity.bounded(input, maxBytes);
		}
	}

	private void install(String asset, String hash, File target) throws Exception {
		// An existing target that already matches is kept. Only the score image holding the old
		// hash is overwritten; any other content is a conflict error.
		if (target.isFile()) {
			String current = digest(Files.readAllBytes(target.toPath()));
			if (current.equals(hash)) return;
			if (!IMAGE_ASSET.equals(asset) || !current.equals(PREVIOUS_IMAGE_SHA)) {
				throw new IOException("示例资源文件冲突："+target.getName());
			}
			byte[] image = read(asset, 25_000_000);
			if (!digest(image).equals(hash)) throw new IOException("示例资源校验失败");
			ScoreFiles.write(target, image);
			return;
		}
		byte[] bytes = read(asset, 25_000_000);
		if (!digest(bytes).equals(hash)) throw new IOException("示例资源校验失败");
		if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
			throw new IOException("无法创建示例资源目录");
		}
		// The temp file shares the target's directory so the atomic move can be used; the finally
		// delete only matters when the move did not happen.
		File temp = File.createTempFile("songbie-", ".pending", target.getParentFile());
		try {
			ScoreFiles.write(temp, bytes);
			Files.move(temp.toPath(), target.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		} finally {
			//noinspection ResultOfMethodCallIgnored
			temp.delete();
		}
	}

	private void mark(File file, String value) throws IOException {
		if (!state.isDirectory() && !state.mkdirs()) throw new IOException("无法保存示例初始化状态");
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		ScoreFiles.write(file, bytes);
		// The marker is read back and compared byte for byte before the step counts as done.
		if (!file.isFile() || !Arrays.equals(Files.readAllBytes(file.toPath()), bytes)) {
			throw new IOException("无法确认示例初始化状态");
		}
	}

	/**
	 * A tombstone is a file at the library root; only its presence matters.
	 */
	static boolean musicDeleted(File library) {
		return new File(library, MUSIC_TOMBSTONE).isFile();
	}

	static boolean scoreDeleted(File library) {
		return new File(library, SCORE_TOMBSTONE).isFile();
	}

	static void markMusicDeleted(File library) throws IOException {
		writeTombstone(new File(library, MUSIC_TOMBSTONE));
	}

	static void markScoreDeleted(File library) throws IOException {
		writeTombstone(new File(library, SCORE_TOMBSTONE));
	}

	private static void writeTombstone(File file) throws IOException {
		// An existing tombstone is kept. Otherwise a one-byte temp file is synced to disk and
		// atomically moved into place, and REPLACE_EXISTING covers a tombstone created in between.
		if (file.isFile()) return;
		File temp = File.createTempFile(file.getName(), ".pending", file.getParentFile());
		try (FileOutputStream stream = new FileOutputStream(temp)) {
			stream.write(1);
			stream.flush();
			stream.getFD().sync();
		}
		try {
			Files.move(temp.toPath(), file.toPath(),
					java.nio.file.StandardCopyOption.ATOMIC_MOVE,
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} finally {
			//noinspection ResultOfMethodCallIgnored
			temp.delete();
		}
	}

	private static String digest(byte[] bytes) throws Exception {
		StringBuilder result = new StringBuilder();
		for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
			// value & 255 turns a signed byte into 0–255, so byte -1 becomes "ff"; Locale.ROOT
			// keeps the hex digits ASCII.
			result.append(String.format(java.util.Locale.ROOT, "%02x", value & 255));
		}
		return result.toString();
	}
}
